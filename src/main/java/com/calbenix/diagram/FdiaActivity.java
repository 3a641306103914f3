/*
 * Hosts the diagram editor's navigation drawer and fragment container. It restores saved documents
 * on creation and opens any content or file intent once the activity resumes. onCreate tells a
 * cold start from a recreated instance, and explicitLaunch and ignoreIntent then steer
 * onPostResume, which either selects the current document, shows the start screen, or reconnects
 * handlers on restored fragments. Back presses first undo editor modes, fullscreen and the drawer,
 * then prompt for unsaved documents or shapes. onPause stashes the visible diagram and writes the
 * session manifest that a later onCreate reads back.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.calbenix.diagram.supportdrawer.ActionBarDrawerToggle;
import com.calbenix.diagram.supportdrawer.DrawerLayout;
import com.calbenix.nodecore.DiagramFile;
import com.calbenix.nodecore.shapes.ShapeLib;

import java.io.InputStream;

public class FdiaActivity extends ActionBarActivity {

	/**
	 * True only between a cold onCreate and the first onPostResume, which uses it to run
	 * first-launch selection or the start screen and then clears it.
	 */
	private boolean      explicitLaunch = false;
	/**
	 * Set once the current intent has been handed to openIntent, so later resumes don't reopen it;
	 * it is saved across recreation and reset by onNewIntent.
	 */
	private boolean      ignoreIntent   = false;
	
	public NavPanel mNavPanel;
	/**
	 * Static and filled from the current theme by acquireActionBarHeight during onCreate, then
	 * read to size both spacer views.
	 */
	public static int       ACTIONBAR_SIZE;
	private ActionBarDrawerToggle mDrawerToggle;
	public DrawerLayout mMainLayout;
    
	//tells the drawer to never peek
	private DrawerLayout.PeekCheckFilter peekCheckFilter = new DrawerLayout.PeekCheckFilter(){
		@Override
		public boolean allowDrawerPeek(MotionEvent ev) {
			return false;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	//load/reload save data
    	if(savedInstanceState == null){
        	// Fresh launch: documents are restored only when readManifest reports a saved session,
        	// and any exception discards the session so startup proceeds empty.
        	DiagramApp.appContext.onStartup(true);
        	
	        try{
	            boolean restored = DiagramApp.session.readManifest();
	            if(restored)
	            	DiagramApp.documents.restoreFromSession();
	        } catch(Exception e){
	        	DiagramApp.session.clear();
	        }
    	} else {
    		// Recreated instance: onStartup reports whether in-memory app state survived; if it
    		// didn't, documents are reloaded from the manifest without checking its result.
    		boolean retained = DiagramApp.appContext.onStartup();
    		// Restores whether the intent was already consumed, so recreating the activity doesn't
    		// reopen the same file.
    		ignoreIntent = savedInstanceState.getBoolean("intentConsumed", false);
    		if(!retained) {
                try{
                	DiagramApp.session.readManifest();
                	DiagramApp.documents.restoreFromSession();
                }catch(Exception e){
                	DiagramApp.session.clear();
                }
    		}
        }
    	
    	// Must run before the spacers below are sized, because it sets ACTIONBAR_SIZE.
    	acquireActionBarHeight();
    	setContentView(R.layout.activity_test);
    	mMainLayout = (DrawerLayout)findViewById(R.id.main_layout);
    	mNavPanel   = (NavPanel)findViewById(R.id.nav_panel);
    	mNavPanel.setParent(this);
        
        //========
        //drawer stuff
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Both drawer callbacks are empty; the toggle still serves as the drawer listener and is
        // kept for syncState and configuration changes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mMainLayout, R.drawable.ic_navigation_drawer, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }
        };
        mMainLayout.setDrawerListener(mDrawerToggle);
        mMainLayout.setPeekCheckFilter(peekCheckFilter);
        
    	// Read in onPostResume to tell a first launch from a restore.
    	explicitLaunch = savedInstanceState==null;
        getSupportFragmentManager().addOnBackStackChangedListener(backStackChanged);
        
        //size the action bar spacers
        findViewById(R.id.navabarspace).getLayoutParams().height = ACTIONBAR_SIZE;
    	// Reassigning the same params object after changing its height makes the view request a
    	// new layout.
    	findViewById(R.id.navabarspace).setLayoutParams(findViewById(R.id.navabarspace).getLayoutParams());
    	
    	findViewById(R.id.abarspace).getLayoutParams().height = ACTIONBAR_SIZE;
    	findViewById(R.id.abarspace).setLayoutParams(findViewById(R.id.abarspace).getLayoutParams());
    	
        //setup error handler
        crashHandler = new CrashHandler(DiagramApp.appContext);
        // Installed as the default handler for the whole process, so uncaught exceptions from any
        // thread that has no handler of its own reach it.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }
    
    private CrashHandler crashHandler;
    
    @Override
    public void onPostResume(){
    	super.onPostResume();
    	
    	// Intent handling happens here, after resume, so the nav panel exists; ignoreIntent is set
    	// even when opening fails, so the same intent isn't tried again.
    	boolean wasOpenIntent = false;
    	if(!ignoreIntent) {
        	wasOpenIntent = openIntent(getIntent());
        	ignoreIntent = true;
    	}
    	
    	if(explicitLaunch){
    	    //App FIRST Launch
	    	if(!wasOpenIntent){
		    	// A restored session with a valid current document reselects it; otherwise the
		    	// start screen shows, leftover share files are deleted, and tutorials 0 and 12 are
		    	// queued, launched only if startupTests returns false.
		    	if(DiagramApp.documents.count()>0 && DiagramApp.documents.getCurrentId()>=0){
		    		mNavPanel.forceSelect(DiagramApp.documents.getCurrentId());
		    		DiagramApp.appContext.startupTests(this);
		    	} else {
		    		//this is a clean start
		    		mNavPanel.showStart();
		    		FileUtils.clearShareFiles();
		    		TutorialDialog.manager.addToQueue(0);
		    		TutorialDialog.manager.addToQueue(12);
		    		
		    		if(!DiagramApp.appContext.startupTests(this))
		    		    TutorialDialog.manager.launch(this);
		    	}
	    	}
    	    explicitLaunch = false;
    	} else {
    		//this is a data restore
    		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
			
    		// On a restore the fragment in the container has lost its handler, so it is
    		// reconnected by tag: open browsing to the nav panel, export browsing to the
    		// ExportDiagram fragment if present, and save-as to the close-document handler when
    		// aux data has a docId, else to the diagram's save handler.
    		if(f!=null){
    			String tag = f.getTag();
    			if("OpenBrowse".equals(tag))
    		        ((FileBrowseFragment)f).handler = mNavPanel.fileBrowserOpen;
    			else if("ExportBrowse".equals(tag)) {
    		        ExportSetFragment ef = (ExportSetFragment)getSupportFragmentManager().findFragmentByTag("ExportDiagram");
    		        if(ef!=null)
                        ((FileBrowseFragment)f).handler = ef;
    			} else if("SaveAsBrowse".equals(tag)) {
    				Bundle aux = ((FileBrowseFragment)f).getAuxData();
    				((FileBrowseFragment)f).handler = aux!=null && aux.containsKey("docId") ? mNavPanel.saveAndCloseDocument
    				        : ((DiagramFragment)getSupportFragmentManager().findFragmentByTag("Diagram")).fileBrowserSave;
    			} else if("Diagram".equals(tag)) {
                    // A restored diagram only needs a redraw.
                    f.getView().invalidate();
    			}
    		}
    	}
    }
    
    @Override
    public void onRestoreInstanceState(Bundle outState){
    	super.onRestoreInstanceState(outState);
    }
    
    @Override
    public void onNewIntent(Intent i){
    	super.onNewIntent(i);
    	
    	// Replacing the stored intent and clearing ignoreIntent makes the next onPostResume open
    	// the new intent.
    	setIntent(i);
    	ignoreIntent = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    	
    	//it's good to know when we need to fake a resume
    	outState.putBoolean("intentConsumed", ignoreIntent);
    }
    
    
    /**
     * Only content and file schemes are accepted. Returns true only if a document opened.
     * Any exception shows the open error and returns false.
     */
    public boolean openIntent(Intent i){
    	//open Intents
    	if(i==null || i.getScheme()==null || (!i.getScheme().equals("content") && !i.getScheme().equals("file")))
    		return false;
    	
    	try {
		    // A share intent carries its URI in EXTRA_STREAM and is opened by path; a content URI
		    // is read as a stream through the resolver, while a file URI is opened by its path.
		    if(Intent.ACTION_SEND.equals(i.getAction())){
			    Bundle extras = i.getExtras();
			    String pth = null;
			    if(extras!=null){
			    	Uri sd = (Uri)extras.get(Intent.EXTRA_STREAM);
			    	pth = sd.getPath();
			    }
			    if(pth!=null){
				    return mNavPanel.openDiagram(pth);
			    }
		    }else if(i.getScheme().equals("content")){
				InputStream inStream = getContentResolver().openInputStream(i.getData());
				//read file
				return mNavPanel.openDiagram(inStream);
			} else if(i.getScheme().equals("file")){
				Uri sd = i.getData();
				String pth = sd.getPath();
				return mNavPanel.openDiagram(pth);
			}
    	}catch(Exception e){
    		MessageDialog.error(this, R.string.error_open);
    	}
		// Reached when opening fails, and for a share intent with no extras or no path.
		return false;
    }
    
    //sensitive to theme, so can't be static
    private void acquireActionBarHeight(){
    	// Resolves the theme's actionBarSize attribute to pixels, giving 0 when it is absent; the
    	// array is recycled after the read.
    	TypedArray styledAttributes = getTheme().obtainStyledAttributes(
    		new int[] { R.attr.actionBarSize }
    	);
    	
		ACTIONBAR_SIZE = (int)styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
    }
    
    public DiagramFragment getCurrentDiagramFragment(){
    	DiagramFragment out = (DiagramFragment)getSupportFragmentManager().findFragmentByTag("Diagram");
    	// Null unless the Diagram fragment exists and is visible, so callers don't act on an
    	// editor hidden behind another fragment.
    	return out==null||!out.isVisible()?null:out;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// For the preferences screen, two settings are saved, preferences are reinterpreted, and
    	// only changed values are applied; e.g. if AUTO_FULLSCREEN went from false to true, the
    	// action bar is hidden at once. Other request codes go to the shared result proxy.
    	if(requestCode == Constants.REQUEST_PREFERENCES){
    		//update user prefs
    		int oldBrowsePos = DiagramApp.prefs.STYLE_BROWSE_POS;
    		boolean oldAutoFullscreen = DiagramApp.prefs.AUTO_FULLSCREEN;
    		
    		Preferences.INTERPRET();
    		
    		if(oldBrowsePos != DiagramApp.prefs.STYLE_BROWSE_POS && getCurrentDiagramFragment()!=null)
    			getCurrentDiagramFragment().setDrawerSide(DiagramApp.prefs.STYLE_BROWSE_POS);
    		
    		if(oldAutoFullscreen != DiagramApp.prefs.AUTO_FULLSCREEN){
    			if(DiagramApp.prefs.AUTO_FULLSCREEN)
    				goFullscreen();
    			else
    				unFullscreen();
    		}
    	}else{
    	    //pass it on
    		DiagramApp.activityResultProxy.dispatch(this, requestCode, resultCode, data);
    	}
    }
    
    /**
     * Returns true only when an earlier run is known (stored LAST_VERSION above 0, or tutorial 0
     * already seen) and the current version is higher, then shows the changelog. In either case
     * LAST_VERSION is set to the current version and persisted; e.g. stored 5 and current 6 shows
     * it once, and the next call sees 6 and shows nothing.
     */
    public static boolean testUpgradePrompt(Activity parent){
        try {
        	int ver = DiagramApp.getVersion();
        	boolean upgraded = DiagramApp.LAST_VERSION > 0
        			            || !TutorialDialog.notSeenYet(0, parent); //is not first run
        	
        	upgraded = upgraded && ver > DiagramApp.LAST_VERSION;
        	if(upgraded){
        		TutorialDialog.manager.forceLaunch("changelog", parent);
        		DiagramApp.LAST_VERSION = ver;
        		DiagramApp.appContext.writePersistant();
        		return true;
        	}else{
        		DiagramApp.LAST_VERSION = ver;
        		DiagramApp.appContext.writePersistant();
        	}
        } catch (Exception e){
        	Log.e("UpdateDetect", "Unable to detect update.");
        }
        return false;
    }

    /* 
     * Shows the action bar and its spacer, or falls back
     * to fullscreen when auto fullscreen is enabled.
     * */
    
    public void setForceUnFullscreen(boolean yes){
    	// True always shows the bar and its spacer; false hides them again only when auto
    	// fullscreen is on, and otherwise leaves the bar as it is.
    	if(yes){
    		unFullscreen();
    		findViewById(R.id.abarspace).setVisibility(View.VISIBLE);
    	} else if(DiagramApp.prefs.AUTO_FULLSCREEN) {
    		goFullscreen();
    	}
    }
    
    public void goFullscreen(){
    	getSupportActionBar().hide();
    	findViewById(R.id.navabarspace).setVisibility(View.GONE);
    	findViewById(R.id.abarspace).setVisibility(View.GONE);
    }
    
    /**
     * The abarspace spacer is left unchanged here; only setForceUnFullscreen(true) makes it
     * visible again.
     */
    public void unFullscreen(){
    	getSupportActionBar().show();
    	findViewById(R.id.navabarspace).setVisibility(View.VISIBLE);
    }
    
    /**
     * This is a quicker way to announce you're moving away from the Diagram Fragment
     * */
    public void loadFragment(Fragment f, String tag, boolean backstack, boolean openActionBar){
    	// With backstack false the replaced fragment can't be returned to with back; openActionBar
    	// true keeps the action bar shown for the new screen.
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    	if(backstack)
    		ft.addToBackStack(null);
        ft.replace(R.id.container, f, tag);
        ft.commit();
        
    	setForceUnFullscreen(openActionBar);
    }
    
    /**
     * When this is the root screen, the diagram gets willClose, and the session and download cache
     * are cleared before default back handling runs, so the next launch doesn't restore this
     * session.
     */
    public void superOnBackPressed(){
    	if(!hasBackStack()){
    		DiagramFragment f = getCurrentDiagramFragment();
    		if(f!=null){ f.willClose(); }
    		
    		//clear the session and download cache
    		DiagramApp.session.clear();
    		DiagramFile.clearDownloadCache(this);
    	}
    	super.onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
    	//close drawer if open
    	if(mMainLayout.isDrawerOpen(Gravity.LEFT)){
    		mMainLayout.closeDrawers();
    		return;
    	}
    	
    	// In the diagram, each press undoes one layer in this order: re-enter auto fullscreen,
    	// edge mode, select mode, then the style browser; back continues only when none of them
    	// applies.
    	if("Diagram".equals(mNavPanel.currentFragmentTag())){
    		//goBack through fullscreen
            DiagramFragment df = (DiagramFragment)mNavPanel.currentFragment();
            if(DiagramApp.prefs.AUTO_FULLSCREEN && !df.isFullscreen()){
                //hide toolbar
                goFullscreen();
                return;
            }
	        
	        if(df.edgeMode.enabled){
		        df.edgeMode.cancel();
		        df.edgeMode.disable();
		        df.dview.invalidate();
		        return;
	        }
	        if(df.selectMode.enabled){
	        	df.selectMode.cancel();
	        	df.selectMode.disable();
	        	df.dview.invalidate();
	        	return;
	        }
	        if(!DiagramApp.isStyleBrowserHidden()){
	        	df.toggleStyleBrowser();
	        	return;
	        }
    	}
    	//check for unsaved changes
    	if(!hasBackStack() && DiagramApp.documents.anyUnsaved()){
    		// Unsaved documents are checked only at the root; the dialog pops the back stack and
    		// exits when it finishes. Dirty shapes get a save-or-discard prompt where only discard
    		// goes on to exit.
    		SaveExitDialog dlg = new SaveExitDialog(new SaveExitDialog.Handler(){
				@Override
				public void onSaveExitFinish() {
					resetBackStack();
					superOnBackPressed();
				}
    		});
    		dlg.go(getSupportFragmentManager(), "SaveExitDialog");
    	} else if(ShapeLib.library.isDirty()){
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(R.string.shapes);
    		alert.setMessage(R.string.save_shapes_confirm_exit);
    		alert.setPositiveButton(R.string.save_shapes, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id){
    				ShapeLib.library.saveAll();
    			}
    		});
    		alert.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id){
    				superOnBackPressed();
    			}
    		});
    		alert.show();
    	} else {
        	superOnBackPressed();
    	}
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key brings the action bar back while auto fullscreen keeps it hidden.
        if (keyCode == KeyEvent.KEYCODE_MENU && DiagramApp.prefs.AUTO_FULLSCREEN) {
    		unFullscreen();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	
    	// The home button toggles the left drawer instead of navigating up.
    	if(item.getItemId() == android.R.id.home){
    		if(mMainLayout.isDrawerOpen(Gravity.LEFT))
    			mMainLayout.closeDrawer(Gravity.LEFT);
    		else
    			mMainLayout.openDrawer(Gravity.LEFT);
    		result = true;
    	}else{
    		//pass other clicks
    		result = super.onOptionsItemSelected(item);
    	}
        
        return result;
    }
    
    public void resetBackStack(){
    	// Pops every entry, including the first, right away, so hasBackStack is false when
    	// superOnBackPressed checks it.
    	if(hasBackStack())
	    	getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
    
    public boolean hasBackStack(){
    	return getSupportFragmentManager().getBackStackEntryCount()>0;
    }
    
    /**
     * Runs after each back stack change: the diagram gets the current document's title and may
     * re-enter auto fullscreen, every other screen forces the action bar visible, and export also
     * sets its own title.
     */
    private FragmentManager.OnBackStackChangedListener backStackChanged = new FragmentManager.OnBackStackChangedListener(){
        @Override
        public void onBackStackChanged(){
            //handle location swapping
        	String currTag = mNavPanel.currentFragmentTag();
        	//lock the drawer closed while the save/exit dialog is up
        	if("SaveExitDialog".equals(currTag))
                mMainLayout.setDrawerLockMode(1);
        	else
        		mMainLayout.setDrawerLockMode(0);
        	
            if("Diagram".equals(currTag)){
                setTitle(DiagramApp.documents.getCurrent().getTitle());
                setForceUnFullscreen(false);
            } else
                setForceUnFullscreen(true);
                
            if("ExportDiagram".equals(currTag))
                setTitle(R.string.export);
        }
    };
    
    @Override
    public void onPause(){
    	// Stashing the diagram and writing the manifest on each pause keeps the session that
    	// onCreate restores up to date.
    	DiagramFragment f = getCurrentDiagramFragment();
    	
    	if(f!=null){
    		f.stash();
    	}
    	
    	if(DiagramApp.isPersistantDataDirty()){
            //save app data
        	DiagramApp.appContext.writePersistant();
    	}
    	
    	DiagramApp.session.writeManifest();
    	
    	super.onPause();
    }
    
	@Override 
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle indicator in line with the drawer state once restoration has run.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
}
