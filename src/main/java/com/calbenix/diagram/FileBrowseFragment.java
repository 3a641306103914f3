/*
 * Lets the user pick a file to open or save through two tabs: a recent-files list built from the
 * app's recent paths, and a browser over the folder in currPath. The fragment reads its options
 * from the argument Bundle made by Builder and applies them in onCreateView, after the widgets are
 * bound. Listener keeps the name field, the selected rows, currPath and currRecFile in step across
 * both tabs, and re-checks the OK button after each edit. Results go out through Handler as an
 * ActionType; the caller then reads getFilePath and getAuxData.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbenix.ui.DoubleTapper;
import com.calbenix.ui.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowseFragment extends Fragment {
	/**
	 * Gets OK from doAction (after the overwrite prompt, when one is needed), CREATE from the new
	 * button and MORE from the "OK and more" button; obj is the fragment to query for the chosen
	 * path.
	 */
	public static interface Handler {
		public void onFileBrowserAction(FileBrowseFragment obj, ActionType action);
	}
	
	// constant values
	public static final String DEF_SAVE_DIR = "/NodeScape/";
	/**
	 * The first entry is the extension getFilePath appends, and the one used to pick the row icon.
	 */
	public static final List<String> DEF_FILE_EXTS = Arrays.asList(new String[]{".nsd", ".fdia"});
	public static final Map<String, Integer> fileIconResourceMap;
	static {
		Map<String, Integer> tmap;
		tmap = new HashMap<String, Integer>();
		tmap.put(".fdia", R.drawable.diagfile);
		tmap.put(".nsd", R.drawable.diagfile);
		tmap.put(".fds", R.drawable.diagshp);
		tmap.put(".nss", R.drawable.diagshp);
		tmap.put(".png", R.drawable.raster);
		tmap.put(".jpg", R.drawable.raster);
		tmap.put(".svg", R.drawable.vector);
		tmap.put(".dot", R.drawable.graphdat);
		fileIconResourceMap = Collections.unmodifiableMap(tmap);
	}
	public enum ActionType {OK, CREATE, MORE};
	/**
	 * These match the tab indices set up in initWidgets: tab 0 is recent and tab 1 is the browser.
	 */
	public static final int RECENT = 0;
	public static final int BROWSER = 1;


	/**
	 * One object serves every widget callback, so that all of them read and write the fragment's
	 * shared selection state.
	 */
	class Listener implements View.OnClickListener, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener, View.OnTouchListener, TextWatcher {
		@Override
		public void onClick(View v) {
			if (v == okBut) {
				String f = getFilePath();
				// askIfExists is set only in save mode, so only an overwrite asks for confirmation
				// first; askPrompt calls doAction on accept.
				if (askIfExists && (new File(f)).exists()) {
					askPrompt();
				}
				else {
					doAction();
				}
				
			} else if (v == okMoreBut) {
				if (handler != null)
					handler.onFileBrowserAction(FileBrowseFragment.this, ActionType.MORE);
				
			} else if (v == newBut) {
				if (handler != null)
					handler.onFileBrowserAction(FileBrowseFragment.this, ActionType.CREATE);
				
			} else if (v == newFolderBut) {
				launchFolderDialog();
			}
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (view == styleSpin) {

			} else if (tabhost.getCurrentTab() == 1) {
				// lastPos holds the row tapped before this one, so a quick second tap on the same
				// row acts as OK.
				if (doubleTap.yes() && pos == lastPos) {
					onClick(okBut);
					return;
				}
				File sel;
				// Row 0 is the "../" entry. It is ignored at a path shorter than 3 characters or
				// with no parent; for example, "/sdcard/NodeScape" moves up to "/sdcard".
				if (pos == 0) {
					if (currPath.getPath().length() < 3 || currPath.getParentFile() == null)
						return;
					else
						sel = currPath.getParentFile();
				}
				else {
					// Folder rows end in "/", which java.io.File drops when it builds the path.
					sel = new File(currPath, currFileList.get(pos));
				}
				
				if (sel.isDirectory()) {
					// The new folder changes where the typed name is resolved, so the OK state is
					// re-checked.
					currPath = FileUtils.getClosestExistingPath(sel);
					refreshFileList(true);
					updateOkBut(fileName.getText().toString());
				}
				else {
					// Setting the text fires afterTextChanged, which re-checks OK; update() arms
					// the double tap.
					fileName.setText(sel.getName());
					doubleTap.update();
				}
				
			} else if (tabhost.getCurrentTab() == 0) {
				if (doubleTap.yes() && pos == lastPos) {
					onClick(okBut);
					return;
				}
				// rawRecFiles and recFileList are parallel: the same index gives the full path and
				// the displayed name.
				String pth = rawRecFiles.get(pos);
				currRecFile = pos;
				fileName.setText(recFileList.get(pos));
				
				File tf = new File(pth);
				setPathText(recPathTxt, tf.getParent());
				// Moving currPath to the recent file's folder means the browser tab opens on that
				// folder.
				currPath = tf.getParentFile();
				
				doubleTap.update();
			}
			// The early returns above skip this, so lastPos keeps its old row in those cases.
			lastPos = pos;
		}

		@Override
		public void onTabChanged(String tabId) {
			if (tabhost.getCurrentTab() == 1) {
				// The listing is reloaded because currPath may have changed while the recent tab
				// was showing.
				refreshFileList(true);
				if (currRecFile >= 0 && rawRecFiles.size() > currRecFile) {
					String recFileName = (new File(rawRecFiles.get(currRecFile))).getName();
					int pos = currFileList.indexOf(recFileName);
					if (pos >= 0) {
						fileList.setSelection(pos);
						fileList.setItemChecked(pos, true);
						fileName.setText(recFileName);
					}
				}
				// The recent row is unchecked so that its highlight doesn't linger after the tab
				// switch.
				recFileListView.setItemChecked(currRecFile, false);
			}
			else if (tabhost.getCurrentTab() == 0) {
				fileList.setItemChecked(fileList.getCheckedItemPosition(), false);
				
				currRecFile = -1;
				// false skips the recent shortcut, so the path comes from currPath and the name
				// plus the default extension. For example, "plan" in "/x" becomes "/x/plan.nsd",
				// which can then match a stored recent path.
				String p = getFilePath(false);
				int pos = rawRecFiles.indexOf(p);
				if (pos >= 0) {
					currRecFile = pos;
					recFileListView.setSelection(pos);
					recFileListView.setItemChecked(pos, true);
					setPathText(recPathTxt, currPath.getPath());
					fileName.setText(FileUtils.getBaseName(p));
				}
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the EditText still handle the touch (cursor, keyboard) after it
			// takes focus.
			v.requestFocusFromTouch();
			return false;
		}





		@Override
		public void afterTextChanged(Editable s) {
			updateOkBut(s.toString());			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// ignored event
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// ignored event
			
		}
		
		/**
		 * An empty name always disables OK. In open mode, the recent tab needs a name equal to a
		 * recent base name; the chosen entry is kept if it matches, else the first match is
		 * selected. The browser tab needs the file to
		 * exist in currPath.
		 */
		public void updateOkBut(String nam) {

			if (nam.length() >= 1) {
				okBut.setEnabled(true);
			}
			else {
				okBut.setEnabled(false);
				return;
			}

			if (openMode) {
				boolean valid = false;
				
				if (tabhost.getCurrentTab() == 0) {
					// Base names can repeat across folders, so the entry already chosen is
					// preferred over indexOf's first hit.
					int rid = recFileList.indexOf(nam);
					if (currRecFile >= 0 && currRecFile < recFileList.size() && recFileList.get(currRecFile).equals(nam))
						rid = currRecFile;
					if (rid >= 0) {
						currRecFile = rid;
						recFileListView.setSelection(rid);
						recFileListView.setItemChecked(rid, true);
						setPathText(recPathTxt, new File(rawRecFiles.get(rid)).getParent());
						valid = true;
					}
				} else {
					File nf = new File(currPath, nam);
					// The name is checked as typed, with no extension added as in getFilePath;
					// "plan" fails even when "plan.nsd" exists.
					valid = nf.exists();
				}
				
				// In save mode this block is skipped, so any non-empty name leaves OK enabled.
				okMoreBut.setEnabled(valid);
				okBut.setEnabled(valid);
			}
		}
		
	}

	/**
	 * Collects options under string keys that applyArguments reads back; a key left unset falls
	 * back to the default there. Resources serve only to turn string ids into text when a setter
	 * is called.
	 */
	public static class Builder
	{
		private Resources r;
		private Bundle out;



		public Builder(Context ctx) {
			r  = ctx.getResources();
			out = new Bundle();
		}



		public Builder setPath(String pth) {
			out.putString("startPath", pth);
			return this;
		}

		public Builder setTitle(int res) {
			return setTitle(r.getString(res));
		}
		public Builder setTitle(String title) {
			out.putString("title", title);
			return this;
		}

		public Builder setTab(int which) {
			out.putInt("tab", which);
			return this;
		}

		public Builder setSaveMode(boolean yes) {
			out.putBoolean("save", yes);
			return this;
		}

		public Builder setMoreButtonVisible(boolean yes) {
			out.putBoolean("okMore", yes);
			return this;
		}

		/**
		 * A space-separated list of dotted extensions such as ".png .jpg"; the first one is the
		 * default.
		 */
		public Builder setExtensions(String extlst) {
			out.putString("exts", extlst);
			return this;
		}

		public Builder setOkText(int res) {
			return setOkText(r.getString(res));
		}
		public Builder setOkText(String txt) {
			out.putString("okTxt", txt);
			return this;
		}

		public Builder setCreateAreaVisible(boolean yes) {
			out.putBoolean("create", yes);
			return this;
		}

		/**
		 * Passed back unchanged through getAuxData so the handler can carry its own context.
		 */
		public Builder setAuxData(Bundle b) {
			out.putBundle("aux", b);
			return this;
		}

		/**
		 * The handler isn't part of the arguments and must be set with setHandler.
		 */
		public FileBrowseFragment buildFragment() {
			FileBrowseFragment fbf = new FileBrowseFragment();
			fbf.setArguments(out);
			return fbf;
		}
	}




	Listener listener;
	EditText fileName;
	ListView fileList;
	/**
	 * The layout is "../" first, then sorted folders ending in "/", then sorted matching files;
	 * onItemClick relies on these positions.
	 */
	ArrayList<String> currFileList;
	ArrayAdapter<String> currFiles;
	ArrayList<String> recFileList;
	ArrayList<String> rawRecFiles;
	ArrayAdapter<String> recFiles;
	Button okBut, okMoreBut, newBut, newFolderBut;
	Spinner modeSpin;
	ArrayAdapter<String> styleNames = null;
	ArrayList<String> styleNameList = null;
	LinearLayout createArea;
	Spinner styleSpin;
	TabWidget tabs;
	TextView pathTxt;
	TextView recPathTxt;
	TabHost tabhost;
	ListView recFileListView;
	FileUtils.DirFilter dirFilter;
	FileUtils.ExtFilter extFilter;
	List<String> exts;
	DoubleTapper doubleTap = new DoubleTapper();
	Handler handler = null;
	String title;
	File currPath;
	/**
	 * -1 means no recent entry is chosen.
	 */
	int currRecFile; // position in the recent files list
	private Bundle auxData = null;
	boolean showCreate;
	boolean showNewFold;
	boolean openMode = true;
	boolean askIfExists;
	int lastPos = -1;
	StylePresets stylepresets = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called for the fragment.
		setHasOptionsMenu(true);
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView;
		DiagramApp app = (DiagramApp) getActivity().getApplicationContext();
		if (app == null) {
			Log.e("File Browser", "Couldn't get app context");
			return null;
		}
		
		currRecFile = -1;
		// The start is the default save folder, or its closest existing ancestor; mkdir creates
		// just one level.
		currPath = FileUtils.getClosestExistingPath(new File(getDefaultSaveDir()));
		if (!currPath.isDirectory()) {
			currPath.mkdir();
		}
		
		if (!currPath.isDirectory()) {
			Log.e("Startup", "Unable to get write-access to storage. Will probably crash now.");
		}
		
		rootView = inflater.inflate(R.layout.filebrowse, container, false);

		listener = new Listener();
		// Folders with these names are kept out of the listing by DirFilter.
		String[] skips = new String[]{".shape_sets_", ".style_presets_", ".share_"};
		dirFilter = new FileUtils.DirFilter(skips);
		currFileList = new ArrayList<String>();
		// false skips notifyDataSetChanged and the path label, since neither currFiles nor pathTxt
		// exists yet.
		refreshFileList(false);
		recFileList = new ArrayList<String>();
		recFiles = new ArrayAdapter<String>(getActivity(), 
				R.layout.file_row, 
				recFileList);		
		// fileList gets its real adapter later, in setExtensions.
		initWidgets(rootView);

		setStartValues("");
		assignListener();
		// The arguments come after this, so their changes to the name go through the text watcher
		// that was just added.
		listener.updateOkBut(fileName.getText().toString());


		Bundle args = getArguments();
		applyArguments(args, rootView);
		return rootView;
	} 

	private void applyArguments(Bundle args, View rootV) {
		
		// input file extensions allowed
		setExtensions(args.getString("exts"));
				
		// starting file path
		String startPath = args.getString("startPath");
		if (startPath != null) {
			setPath(startPath);
		}
		
		// title
		String title = args.getString("title");
		if (title != null) {
			setTitle(title);
		}

		// text for ok button
		String okTxt = args.getString("okTxt");
		if (okTxt != null) {
			setOkText(okTxt);
		}
		
		// whether ok 'and more' button is present
		boolean okMore = args.getBoolean("okMore", true);
		setMoreButtonVisible(okMore);

		// whether in save mode
		boolean save = args.getBoolean("save", false);
		if (save) {
			setSaveMode(true, rootV);
		}

		// whether create area is visible
		boolean create = args.getBoolean("create", false);
		if (create) {
			setCreateAreaVisible(true);
		}

		// Built before setTab, because setTab checks whether the recent list has entries.
		refreshRecFileList();

		// which to open - the file browser or the recently-used file list
		int tab = args.getInt("tab", (save ? 1 : 0));
		setTab(tab);

		// auxiliary data from the client
		auxData = args.getBundle("aux");
	}
	
	/**
	 * Splits at the last '/'. For example, "/sdcard/NodeScape/plan.nsd" sets the name from
	 * getBaseName("plan.nsd") and currPath to the closest existing "/sdcard/NodeScape". A path
	 * with no slash changes only the name.
	 */
	private FileBrowseFragment setPath(String pth) {
		int splitPt = pth.lastIndexOf('/');
		String fname;
		if (splitPt < 0) {
			fname = pth;
		}
		else {
			fname = FileUtils.getBaseName(pth.substring(splitPt+1));
			currPath = FileUtils.getClosestExistingPath(new File(pth.substring(0, splitPt)));
		}
		fileName.setText(fname);
		refreshFileList(true);
		return this;
	}

	private void setTitle(String title) {
		if (title == null)
			title = "";
		getActivity().setTitle(title);
	}
	
	private void setTab(int which) {
		// The recent tab is used only when it has entries. Clicking row 0 runs the same listener
		// path as a user tap, which fills in the name and moves currPath.
		if (which == 0 && recFileList.size() > 0) {
			tabhost.setCurrentTab(0);
			recFileListView.performItemClick(
					recFileListView.getAdapter().getView(0, null, null), 0,  0);
		}
		else {
			tabhost.setCurrentTab(1);
		}
	}
	
	private void setMoreButtonVisible(boolean yes) {
		if (yes) {
			okMoreBut.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			okMoreBut.setVisibility(LinearLayout.GONE);
		}
	}
	
	private void setSaveMode(boolean yes, View rootV) {
		// openMode false skips the existence checks in updateOkBut; askIfExists turns on the
		// overwrite prompt.
		openMode = !yes;
		askIfExists = yes;
		showNewFold = yes;
		
		if (yes) {
			newFolderBut.setVisibility(LinearLayout.VISIBLE);

			getActivity().
			getWindow().
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							
			// The post queues the focus and keyboard request until the current setup has finished.
			rootV.post(new Runnable() {
				public void run() {
					fileName.selectAll();
					fileName.requestFocus();
					Utils.showSoftInput(getActivity());
				}
			});

			// Enabled here for any non-empty name because save mode accepts names that do not exist yet.
			okBut.setEnabled(fileName.getText().length() > 0);
		}
		else {
			newFolderBut.setVisibility(LinearLayout.GONE);
		}
	}
	
	private void setExtensions(String extlst) {
		if (extlst != null)
			exts = Arrays.asList(extlst.split(" "));
		else
			exts = DEF_FILE_EXTS;
		extFilter = new FileUtils.ExtFilter(exts);

		int iconRsrc = R.drawable.emptylist;
		// A first extension with no entry in the map gets the emptylist icon.
		if (fileIconResourceMap.containsKey(exts.get(0))) {
			iconRsrc = fileIconResourceMap.get(exts.get(0));
		}

		// Each call makes a new adapter over the same currFileList, so the list contents carry
		// over.
		currFiles = new FileListAdapter(	getActivity(),
				currFileList,
				iconRsrc);
		
		fileList.setAdapter(currFiles);
	}

	private void setOkText(String txt) {
		if (txt != null)
			okBut.setText(txt);
	}
	
	private void setCreateAreaVisible(boolean yes) {
		showCreate = yes;
	
		if (yes) {
			stylepresets = DiagramApp.appContext.stylePresets;
			
			if (stylepresets == null) {
				Log.e("File Browser", "Couldn't get style presets");
				return;
			}
			
			styleNameList = new ArrayList<String>();
			// The spinner lists the preset names that getSelectedPreset later reports.
			styleNameList.addAll(stylepresets.getNames(true));
			styleNames = new ArrayAdapter<String>(
					getActivity(), 
					R.layout.style_preset_spinner_item,
					styleNameList);
			styleSpin.setAdapter(styleNames);
			int[] sz = Utils.getAppSize(getActivity());
			// The create area is laid out in a row when the app is wider than it is tall, else in
			// a column.
			if (sz[0] > sz[1]) {
				createArea.setOrientation(LinearLayout.HORIZONTAL);
			}
			else {
				createArea.setOrientation(LinearLayout.VERTICAL);
			}
			createArea.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			createArea.setVisibility(LinearLayout.GONE);
		}
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		//Use the menu XML file to define the options
		inflater.inflate(R.menu.fbrowse_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		//Get the item the user selected
		int id = item.getItemId();
		boolean out = true;
		
		if (id == R.id.settings) {
			Intent i = PreferenceMultiActivity.buildIntent(getActivity(), null);
			// The activity starts the request, so the result goes to the activity's
			// onActivityResult.
			getActivity().startActivityForResult(i, Constants.REQUEST_PREFERENCES);
		}
		else if (id == R.id.help) {
			Intent i = HelpBrowser.buildIntent(getActivity());
			startActivity(i);
		}
		else if (id == R.id.styleman) {
		}
		else {
			out = super.onOptionsItemSelected(item);
		}
		
		return out;
	}






	/**
	 * An empty name resolves to currPath itself, which exists, so it shows the "name exists"
	 * error. On success the browser moves into the new folder.
	 */
	void createFolder(String name) {
		File nf = new File(currPath, name);
		if (nf.exists()) {
			MessageDialog.error(getActivity(), R.string.folder_name_exists);
		}
		else if (nf.mkdir()) {
			currPath = nf;
			// update folder contents
			refreshFileList(true);
		}
		else {
			MessageDialog.error(getActivity(), R.string.error_occurred);
		}
	}

	void launchFolderDialog()
	{
		AlertDialog.Builder prompt = new AlertDialog.Builder(getActivity());

		prompt.setTitle(getResources().getString(R.string.new_folder));
		prompt.setMessage(getResources().getString(R.string.name_));

		final EditText input = new EditText(getActivity());
		input.setText("");
		prompt.setView(input);

		prompt.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				createFolder(value);
			}
		});

		// The dialog is shown first because its window exists only after show().
		AlertDialog d = prompt.show();
		input.selectAll();
		input.requestFocus();
		Window wnd = d.getWindow();
		wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}






	/**
	 * Only accept goes on to doAction; reject and cancel leave the fragment unchanged.
	 */
	public void askPrompt() {
		ConfirmDialog dlg = new ConfirmDialog(
				R.string.file_exists_confirm,
				R.string.yes, 
				R.string.cancel,
				new ConfirmDialog.Handler() {
					public void onConfirmDialogReject(DialogFragment obj)		{/*ignored*/}
					public void onConfirmDialogCancel(DialogFragment obj)		{/*ignored*/}
					public void onConfirmDialogAccept(DialogFragment obj) {
						// go ahead with the action
						doAction();
					} 
				});
		dlg.go(getFragmentManager(), "BrowseActionConfirm");	
	}
	
	public void doAction() {
		// Without a handler, OK does nothing.
		if (handler != null)
			handler.onFileBrowserAction(this, ActionType.OK);
	}
	
	public static String getDefaultSaveDir() {
		return (Environment.getExternalStorageDirectory() + DEF_SAVE_DIR);
	}
	
	/**
	 * Rebuilds the recent list, then picks the tab as setTab(0) does, and re-checks OK against the
	 * new selection.
	 */
	public void refreshRecent() {
		refreshRecFileList();
		
		if (recFileList.size() < 1) {
			tabhost.setCurrentTab(1);
		}
		else {

			tabhost.setCurrentTab(0);
			recFileListView.performItemClick(
					recFileListView.getAdapter().getView(0, null, null), 0,  0);
		}
		listener.updateOkBut(fileName.getText().toString());

	}
	


	void assignListener() {
		okBut.setOnClickListener(listener);
		okMoreBut.setOnClickListener(listener);
		newBut.setOnClickListener(listener);
		fileList.setOnItemClickListener(listener);
		recFileListView.setOnItemClickListener(listener);
		tabhost.setOnTabChangedListener(listener);
		fileName.setOnTouchListener(listener);
		fileName.addTextChangedListener(listener);
		newFolderBut.setOnClickListener(listener);
	}



	void initWidgets(View vw) {

		fileName = (EditText) vw.findViewById(R.id.filename);
		newFolderBut = (Button) vw.findViewById(R.id.newfolder);

		fileList = (ListView) vw.findViewById(R.id.filelist);
		fileList.setAdapter(currFiles);
		okBut = (Button) vw.findViewById(R.id.okbut);
		okMoreBut = (Button) vw.findViewById(R.id.okmorebut);
		newBut = (Button) vw.findViewById(R.id.newbutton);

		createArea = (LinearLayout) vw.findViewById(R.id.createarea);
		styleSpin = (Spinner) vw.findViewById(R.id.stylespin);

		pathTxt = (TextView) vw.findViewById(R.id.pathtxt);

		tabhost = (TabHost) vw.findViewById(R.id.tabhost);
		// setup() is required before addTab on a TabHost found with findViewById. The order of the
		// two addTab calls sets the indices, 0 for recent and 1 for the browser.
		tabhost.setup();
		tabs = tabhost.getTabWidget();
		tabhost.addTab(tabhost.newTabSpec("recent").setIndicator(getResources().getString(R.string.recent)).setContent(R.id.tab1));
		tabhost.addTab(tabhost.newTabSpec("fs").setIndicator(getResources().getString(R.string.browse)).setContent(R.id.tab2));

		recFileListView = (ListView) vw.findViewById(R.id.recfilelist);
		recFileListView.setAdapter(recFiles);
		recPathTxt = (TextView) vw.findViewById(R.id.recpathtxt);
	}




	void setPathText(TextView field, String txt) {
		// Every path label ends in "/", so the folder "/sdcard" shows as "/sdcard/".
		field.setText(txt + "/");
	}

	void setStartValues(String startName) {
		fileName.setText(startName);
		setPathText(pathTxt, currPath.getPath());
		recPathTxt.setText("");
	}




	/**
	 * For example, a folder holding "b", "a", "x.nsd" and "y.png" with exts [".nsd"] gives ["../",
	 * "a/", "b/", "x.nsd"]. Folders and files are sorted separately.
	 */
	void refreshFileList(boolean txt) {
		currFileList.clear();
        String[] tmp = currPath.list(dirFilter);
        // list() returns null when currPath isn't a readable folder; this then leaves just "../".
        if (tmp == null)
        	tmp = new String[] {};
        if (tmp.length > 0)
        	Arrays.sort(tmp);
        currFileList.add("../");
        
        int i;
        for (i = 0; i < tmp.length; i++) {
        	currFileList.add(tmp[i] + '/');
        }
        
        tmp = currPath.list(extFilter);
        if (tmp != null) {
	        Arrays.sort(tmp);
	        
	        for (i = 0; i < tmp.length; i++) {
	        	currFileList.add(tmp[i]);
	        }
        }

		// txt false leaves the adapter and the label alone, for use before the widgets exist.
		if (txt) {
			setPathText(pathTxt, currPath.getPath());
			currFiles.notifyDataSetChanged();
		}
	}
	

	void refreshRecFileList() {
		recFileList.clear();
		if (rawRecFiles == null)
			rawRecFiles = new ArrayList<String>();
		else
			rawRecFiles.clear();
		DiagramApp app = (DiagramApp) getActivity().getApplication();
		ArrayList<String> ta = app.recentFiles;
		List<String> removals = null;
		
		// The app's list is read from its last element to its first. Paths whose extension isn't
		// in exts are left out.
		for (int i = ta.size() - 1; i >= 0; i--) {
			if (exts.contains(FileUtils.getExt(ta.get(i)))) {
				
				// A path that is no longer a file still shows this time, but it is dropped from
				// the app's list and the change is saved.
				if (!FileUtils.isFile(ta.get(i))) {
					if (removals == null)
						removals = new ArrayList<String>();
					removals.add(ta.get(i));
				}
				
				rawRecFiles.add(ta.get(i));
				recFileList.add(FileUtils.getBaseName(ta.get(i)));
			}
		}

		if (removals != null && removals.size() > 0) {
			for (String s : removals) {
				app.removeRecentFile(s);
			}
			app.writePersistant();
		}
		
	}


	public String getSelectedPreset() {
		return styleSpin.getSelectedItem().toString();
	}

	public int getMode() {
		return (int) modeSpin.getSelectedItemId();
	}

	public Bundle getAuxData() {
		return auxData;
	}

	public String getFilePath() {
		return getFilePath(true);
	}

	/**
	 * On the recent tab with a valid selection, the stored full path is returned as is. Otherwise
	 * the name is joined to currPath, and exts.get(0) is appended when FileUtils.getExt of the
	 * result isn't in exts. For example, "plan" becomes ".../plan.nsd", while "plan.fdia" is kept
	 * as typed.
	 */
	private String getFilePath(boolean includeRecent) {
		String out;
		if (includeRecent && tabhost.getCurrentTab() == 0 && currRecFile >= 0 && currRecFile < rawRecFiles.size())
			return rawRecFiles.get(currRecFile);
		else {
			File nf = new File(currPath, fileName.getText().toString());
			out = nf.getPath();
			if (!exts.contains(FileUtils.getExt(out))) {
				out += exts.get(0);
			}
			return out;
		}
	}
	
	
	/**
	 * Returns this, so the call can be chained after buildFragment.
	 */
	public FileBrowseFragment setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}


	public static class FileListAdapter extends ArrayAdapter<String>
	{
		private final int res;
		
		public FileListAdapter(Context ctx, ArrayList<String> vals, int fres) {
			super(ctx, R.layout.file_row, vals);
			this.res = fres;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View out = super.getView(position, convertView, parent);
			// "../" also ends in "/", so it gets the folder icon too.
			if (getItem(position).endsWith("/")) { // for folders
				((TextView) out).setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder, 0, 0, 0);
			}
			else {
				((TextView) out).setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
			}
			return out;
		}
	}
}
