package com.calbenix.diagram;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.calbenix.diagram.edge.EdgeStyleEdit;
import com.calbenix.diagram.edge.EditDialog;
import com.calbenix.diagram.node.NodeStyleEdit;
import com.calbenix.nodecore.CopyBuffer;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.command.UndoStack;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.ui.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application singleton that holds the global document, preference and persistent state.
 */
public class DiagramApp extends Application {

    public static boolean READ_ONLY = false;
    
	/**
	 * Set in onCreate; the static helpers below need onCreate to have run.
	 */
	public static DiagramApp appContext = null;
	public static DocumentManager documents = new DocumentManager();

	public static SessionStorage session;
	
	public static int LAST_VERSION = 0;
	
	public static Preferences prefs = null;
	
	public static CopyBuffer copyBuffer = null;

	public boolean running = false;
	
	public boolean intentPrompted = false;
	public boolean waitForCreate = false;
	
	private int styleBrowserSize = 0;
	private boolean styleBrowserHidden = true; //hidden is the initial state
	private boolean persistantDataDirty = false;
	
	public static final boolean DISABLE_SHAPE = true;
	public static final boolean DISABLE_FONT = true;
	
	public static final boolean FORCE_DPI = false;
	
	public static final String prefFile = "nodescape_prefs";
	
	public static UndoStack getActiveUndoStack() {
		DocumentManager.Document d = documents.getCurrent();
		return d==null ? null : d.history;
	}
	
	public static DiagramContext getActiveDiagram() {
		DocumentManager.Document d = documents.getCurrent();
		return d==null ? null : d.getDiagramContext();
	}

	/**
	 * Set number of undo levels
	 * 
	 * @param num	number of undos
	 */
	public static void setUndoLevels(int num) {
		prefs.UNDO_LEVELS = num;
		documents.setUndoLevels(num);
	}

	/**
	 * Set the size of the style browser; values below 2 use a third of the app width
	 *
	 * @param sz	size to set
	 */
	public static void setStyleBrowserSize(int sz) {
		// Values 0 and 1 fall back to a third of the app width, e.g. 1080 px gives 360.
		if(sz<2) {
			int[] wh = Utils.getAppSize(appContext);
			sz = wh[0] / 3;
		}
		
		// Marked dirty only when the size actually changes; only a successful writePersistant
		// clears it.
		appContext.persistantDataDirty |= sz!=appContext.styleBrowserSize;
		
		appContext.styleBrowserSize = sz;
	}
	
	/**
	 * Get the size of the style browser
	 * @return size of the style browser
	 */
	public static int getStyleBrowserSize() {
		return appContext.styleBrowserSize;
	}
	
	/**
	 * Get whether the style browser is hidden
	 * @return	true if hidden
	 */
	public static boolean isStyleBrowserHidden() {
		return appContext.styleBrowserHidden;
	}
	
	/**
	 * Set whether the style browser is hidden
	 * @param yes	true to hide
	 */
	public static void setStyleBrowserHidden(boolean yes) {
		appContext.styleBrowserHidden = yes;
	}
	
	public static boolean isPersistantDataDirty() {
		return appContext.persistantDataDirty;
	}
	
	public static ActivityResultProxy activityResultProxy;
	
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		session = new SessionStorage(this);
		setStyleBrowserSize(0); //init default
		// Reserves 60 codes after the fixed ones: 17 to 77 with the fixed codes ending at 16.
		int start = Constants.REQUEST_BASE;
		Constants.REQUEST_BASE+=60;
		activityResultProxy = new ActivityResultProxy(start,Constants.REQUEST_BASE);
	}
	
	/**
	 * Run startup code.
	 * 
	 * @param clearAll If true, clear all open documents - this is used when uncertain about state / if crashing needs to be prevented.
	 * @return true if we are probably okay, false if we should probably run a fix (load a file or start one anew)
	 */
	public boolean onStartup(boolean clearAll) {
		boolean out = false;
		if(!clearAll) {
			try {
				// Probe only. A missing current document or history throws, the documents are
				// cleared, and the method returns false.
				documents.getCurrent().history.hasUndos();
				documents.getCurrent().history.hasRedos();
				out = true;
			} catch(Exception ex) {
				documents.clear();
			}
		} else {
			documents.clear();
		}
			
		if(DiagramView.performance==null) DiagramView.initSettings(this);
		
		 // stylePresets must exist before readPersistant, which calls readManifest on it.
		 if(stylePresets == null) stylePresets = new StylePresets(this);
		 
		 // Persistent data is read only once, when prefs is first created.
		 if(DiagramApp.prefs == null) {
			 DiagramApp.prefs = new Preferences(this);
			 Preferences.INTERPRET();

			 readPersistant();
		 }
		 
		return out;
	}
	
	public boolean onStartup() {
		return onStartup(false);
	}
	
	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(DiagramApp.appContext);
	}
	
	public static int addDiagramContext(DiagramContext d) {
		return documents.addDiagramContext(d);
	}
	
	public void resetTutorials() {
		// Length 15 must match the padding in readPersistantMap.
		tutorials = new boolean[15];
		for(int i=0;i<tutorials.length;i++) tutorials[i] = true;
	}
	
	 /**
	  * Write persistants - recents, tutorial progress, shape sets, last version, style browser size, style presets
	  */
	 public void writePersistant() {
		 String storageFile = "persistant";
		 try {
				FileOutputStream outstream = openFileOutput(storageFile,MODE_PRIVATE);

		        ObjectOutputStream out = new ObjectOutputStream(outstream);
		        HashMap<String,Object> dat = buildPersistantMap();

				out.writeObject(dat);
				out.close();
				// Cleared only when the write succeeds; the style preset manifest is written
				// either way.
				persistantDataDirty = false;
			} catch (Exception e) {
				Log.e("Persist","Error writing persistant data",e);
			} 
		 stylePresets.writeManifest();
	 }
	 
	 public HashMap<String,Object> buildPersistantMap() {
		HashMap<String,Object> dat = new HashMap<String,Object>();
		// Keys must match those read in readPersistantMap.
		dat.put("recent", recentFiles);
		dat.put("tuts", tutorials);
		dat.put("shapesets", shapeSets);
		dat.put("lastVer", LAST_VERSION);
		dat.put("sbrowsesize", styleBrowserSize);
		return dat;
	 }
	 
	 public void readPersistantMap(HashMap<?,?> dat) {
		// Cleared so a read replaces the lists instead of appending.
		if(recentFiles==null) recentFiles = new ArrayList<String>(); else recentFiles.clear();
		if(shapeSets==null) shapeSets = new ArrayList<String>(); else shapeSets.clear();
		
		ArrayList<?> rFiles; /* generic compatibility */
		
		if(dat.containsKey("recent")) {
			rFiles = (ArrayList<?>)dat.get("recent");
			for(int i=0;i<rFiles.size();i++) {
				String s = (String)rFiles.get(i);
				File tf = new File(s);
				// Recents whose file no longer exists are dropped on load.
				if(tf.exists()) {
					recentFiles.add(s);
				}
			}
		}
		if(dat.containsKey("shapesets")) {
			rFiles = (ArrayList<?>)dat.get("shapesets");
			for(int i=0;i<rFiles.size();i++) {
				String s = (String)rFiles.get(i);
				shapeSets.add(s);
			}
		}
		if(dat.containsKey("lastVer")) {
			DiagramApp.LAST_VERSION = (Integer)dat.get("lastVer");
		}

		if(dat.containsKey("tuts")) {
			tutorials = (boolean[])dat.get("tuts");
			// Older, shorter arrays are padded with true, e.g. 10 saved entries gives indices 10
			// to 14 true. Longer arrays are kept as they are.
			if(tutorials.length<15) {
				boolean[] old = tutorials;
				tutorials = new boolean[15];
				System.arraycopy(old, 0, tutorials, 0, old.length);
				for(int i=old.length;i<tutorials.length;i++) {
					tutorials[i] = true;
				}
			}
		} else resetTutorials();
		
		if(dat.containsKey("sbrowsesize")) {
			setStyleBrowserSize((Integer)dat.get("sbrowsesize"));
		} else setStyleBrowserSize(styleBrowserSize);
	 }
	 
	 /**
	  * Read persistants - recents, tutorial progress, shape sets, last version, style browser size
	  */
	 public void readPersistant() {
		 String storageFile = "persistant";
		 try {
				FileInputStream instream = openFileInput(storageFile);

		        ObjectInputStream in;
		        try {
		        	in = new ObjectInputStream(instream);
		        } catch(Exception ex) {
		        	instream.close();
		        	throw ex;
		        }
		        HashMap<?,?> dat;
		        try {
		        	dat = (HashMap<?,?>)in.readObject();
		        } catch(Exception ex) { //if we fail here, close the stream and fall back to defaults below
		        	// Closed before rethrowing so the outer catch falls back to defaults.
		        	in.close();
		        	throw ex;
		        }

		        in.close();
		        
		        readPersistantMap(dat);
			} catch (Exception e) { //if we fail here, just treat the persistant data as empty
				Log.e("Persist","Error loading persistant data, using defaults",e);
				this.recentFiles = new ArrayList<String>();
				this.shapeSets = new ArrayList<String>();
				this.resetTutorials();
			} 
		// Runs whether or not loading succeeded; shapeSets is non-null by then.
		stylePresets.readManifest();
		ShapeLib.checkManifestOrder(shapeSets);
		ShapeLib.library.loadManifest(shapeSets);
	 }
	 
	 public ArrayList<String> recentFiles = null;
	 public ArrayList<String> shapeSets = null;
	 public boolean[] tutorials = null;
	 
	 public StylePresets stylePresets = null;
	 
	 public void addRecentFile(String s) {
		 String squashed = FileUtils.squashExternalPath(s);
		 if(squashed==null) squashed = s;
		 
		 // Entries are compared in squashed form, falling back to the raw path when squashing
		 // gives null. A match is removed so the path moves to the end.
		 for(int i=0;i<recentFiles.size();i++) {
			 String rs = recentFiles.get(i);
			 String rsquash = FileUtils.squashExternalPath(rs);
			 if(rsquash==null) rsquash = rs;
			 
			 if(rsquash.equals(squashed)) {
				 recentFiles.remove(i);
				 break;
			 }
		 }
		 
		 // Holds at most 40 entries: the oldest, at index 0, goes first, and the newest is last.
		 if(recentFiles.size()>39)
			 recentFiles.remove(0);
		 recentFiles.add(squashed);
	 }
	
	 public void removeRecentFile(String s) {
		 // Matches the exact string, with no squashing.
		 this.recentFiles.remove(s);
	 }
	 
	 public void cullBadRecentFiles() {
		 // Iterates backwards so removals don't shift entries not yet checked.
		 for(int i=recentFiles.size()-1;i>=0;i--) {
			 File tf = new File(recentFiles.get(i));
			 
				if(!tf.exists()) {
					recentFiles.remove(i);
			 }
		 }
	 }
	 
	 public static int getVersion() {
		 int i;
		 try {
			i = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(),0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 stands for an unknown version.
			i = 0;
		}
		 return i;
	 }
	 
	 /**
	  * Perform any tests deemed necessary
	  */
	 public boolean startupTests(Activity act) {
		 boolean out = false;
		 
		 if(FdiaActivity.testUpgradePrompt(act)) out = true;
		 
		 return out;
	 }
	 
	 /**
	  * Build edge edit dialog intent
	  * 
	  * @param parent caller
	  * @param onNew	create a new object instead of editing always
	  * @return intent
	  */
	 public Intent buildEdgeEditIntent(Activity parent, boolean onNew) {
		 // Returns null in shape mode, and callers must handle that. A current document must
		 // exist.
		 return documents.getCurrent().shapeMode ? null : EditDialog.buildIntent(parent,onNew);
	 }
	 
	 /**
	  * Build edge style edit dialog intent
	  * 
	  * @param parent		caller
	  * @param ids			affected edges, if applicable to editing
	  * @param newStyle		whether a new style is to be created
	  * @return				the Intent
	  */
	 public Intent buildEdgeStyleEditIntent(Activity parent, int[] ids, boolean newStyle) {
		 return documents.getCurrent().shapeMode ? null : EdgeStyleEdit.buildIntent(parent, ids, newStyle);
	 }
	 
	 /**
	  * Build node style edit dialog intent
	  * 
	  * @param parent		caller
	  * @param ids			affected nodes, if applicable to editing
	  * @param shapeFirst	shape mode, show shape/shape style first
	  * @param newStyle		whether a new style is to be created
	  * @return				the Intent
	  */
	 public Intent buildNodeStyleEditIntent(Activity parent, int[] ids, boolean shapeFirst,boolean newStyle) {
		 return documents.getCurrent().shapeMode ? null : NodeStyleEdit.buildIntent(parent,ids,shapeFirst,newStyle);
	 }
	 
	 /**
	  * Build node edit dialog intent
	  * 
	  * @param parent caller
	  * @param onNew	create a new object instead of editing always
	  * @return intent
	  */
	 public Intent buildNodeEditIntent(Activity parent, boolean onNew) {
		 return documents.getCurrent().shapeMode ? null : com.calbenix.diagram.node.EditDialog.buildIntent(parent, onNew);
	 }
	 
	 public DiagramFragment newDiagramFragment(boolean reframe) {
		 return new DiagramFragment(reframe);
	 }
	 
	 public ExportSetFragment newExportSetFragment() {
		 return new ExportSetFragment();
	 }
}
