/*
 * Hosts the diagram editing screen for the document that DiagramApp.documents marks as current.
 * onActivityCreated builds a DiagramView with a fixed sequence of event handlers and places it,
 * with a StyleBrowser, inside the layout's TabDrawerLayout. Between onStart and onStop the
 * fragment is the document's diagram watcher and undo handler, so selection, command and history
 * callbacks refresh the view, the style browser and the options menu, and launch tutorial dialogs.
 * The style browser's size is clamped to preference limits and persisted through DiagramApp. Menu
 * actions save through the document or a FileBrowseFragment, and sharing writes an .nsd file and
 * sends its content URI.
 */
package com.calbenix.diagram;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbenix.diagram.handlers.DiagramDragDrop;
import com.calbenix.diagram.handlers.EdgeModeHandler;
import com.calbenix.diagram.handlers.EditHandler;
import com.calbenix.diagram.handlers.FullscreenHandler;
import com.calbenix.diagram.handlers.MenuOverlay;
import com.calbenix.diagram.handlers.MessageOverlay;
import com.calbenix.diagram.handlers.StyleBrowserHandle;
import com.calbenix.diagram.handlers.ToolBarOverlay;
import com.calbenix.diagram.handlers.UnFullscreenHandler;
import com.calbenix.nodecore.CopyBuffer;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramFile;
import com.calbenix.nodecore.DiagramManipulator;
import com.calbenix.nodecore.DiagramNavigation;
import com.calbenix.nodecore.DiagramSelector;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SelectModeHandler;
import com.calbenix.nodecore.TargetSnapModeHandler;
import com.calbenix.nodecore.command.Command;
import com.calbenix.nodecore.command.DelEdgeStyle;
import com.calbenix.nodecore.command.DelNodeStyle;
import com.calbenix.nodecore.command.DiagramCommander;
import com.calbenix.nodecore.command.MakeEdge;
import com.calbenix.nodecore.command.MakeFrame;
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.nodecore.command.NodeToFrame;
import com.calbenix.nodecore.command.PasteData;
import com.calbenix.nodecore.command.UndoStack;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.TabDrawerLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiagramFragment 
	extends 
		Fragment
	implements
		DiagramContext.DiagramWatcher, 
		TabDrawerLayout.Listener,
		UndoStack.UndoHandler
{
	DiagramCommander cmdr;
	public DiagramView dview;
	public EdgeModeHandler edgeMode;
	public SelectModeHandler selectMode;
	public TargetSnapModeHandler targetSnapMode;
	public ToolBarOverlay toolbar;
	public TabDrawerLayout tabDrawer;
	public StyleBrowser sbrowse;
	public DocumentManager.Document document;
	public StyleBrowserHandle sbrowseHandle;
	
	String filePath = null;
	
	// frame the whole diagram once the view has been posted
	private boolean reframe=false;
	
	// track process closing
	private boolean dontStash=false;
	/**
	 * Set only by willClose; once true, onPrepareOptionsMenu returns before touching the menu or
	 * the document.
	 */
	private boolean closing=false;

	/**
	 * Fragments re-created by the system use this no-argument constructor, so such an instance
	 * keeps reframe false and does not frame the whole diagram.
	 */
	public DiagramFragment ()  {
		;
	}
	
	/**
	 * With reframe true, the runnable posted in addDiagramView calls frameAll(10) once and then
	 * clears the flag.
	 */
	public DiagramFragment (boolean reframe) {
		this.reframe=reframe;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the host never calls onCreateOptionsMenu, onPrepareOptionsMenu or
		// onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);
		
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The document must be read before addDiagramView, which returns false when it is null.
		DocumentManager dm= DiagramApp.documents;
		document=dm.getCurrent();
		
		// getView() returns the layout inflated in onCreateView, which has already run when
		// onActivityCreated is called.
		if ( ! addDiagramView(getView())) {
			// a current document is expected to exist here
			throw new RuntimeException("omg");
		}
		
		DiagramApp.session.setCurrentDocId(dm.getCurrentId());
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_diagram, container,
				false);
		
		return rootView;
	}
	
	/**
	 * dview is created even when there is no document; the rest of the setup, including sbrowse
	 * and tabDrawer, happens only when document is non-null.
	 */
	protected boolean addDiagramView(View rootView) {
		
		dview=new DiagramView(getActivity());

		if (document == null) {
			return false;
		} 

		dview.setDiagramContext(document.getDiagramContext());
			
		// The three mode handlers start disabled, and the same instances are handed to
		// MessageOverlay, and edgeMode also to DiagramDragDrop, so those objects see the same mode
		// state.
		selectMode = new SelectModeHandler();
		selectMode.disable();
		edgeMode = new EdgeModeHandler(this);
		edgeMode.disable();
		targetSnapMode = new TargetSnapModeHandler();
		targetSnapMode.disable();
		sbrowseHandle = new StyleBrowserHandle(this);
			
		MenuOverlay menus = new MenuOverlay(this);
		toolbar = new ToolBarOverlay(this, menus);
		MessageOverlay msgs = new MessageOverlay(this, selectMode, edgeMode, targetSnapMode);
			
		dview.addEventHandler(new UnFullscreenHandler(this));
		dview.addEventHandler(new DiagramDragDrop(this, edgeMode));
		dview.addEventHandler(new DiagramSelector());
		dview.addEventHandler(new DiagramNavigation());
		dview.addEventHandler(menus);
		dview.addEventHandler(new EditHandler(this));
		dview.addEventHandler(selectMode);
		dview.addEventHandler(new DiagramManipulator());
		dview.addEventHandler(edgeMode);
		dview.addEventHandler(targetSnapMode);
		dview.addEventHandler(new FullscreenHandler(this));
		dview.addEventHandler(toolbar);
		dview.addEventHandler(sbrowseHandle);
		dview.addEventHandler(msgs);
		// The runnable runs later on the UI thread, after this method has returned, so sbrowse and
		// tabDrawer, which are assigned below, are already set when it reads them.
		dview.post(new Runnable() {
			public void run() {
				if (reframe) {
					dview.frameAll(10);
					reframe=false;
				}
				if (DiagramApp.isStyleBrowserHidden()) {
					sbrowse.setVisibility(View.GONE);
					tabDrawer.hideDrawer();
				} else {
					// The persisted size is applied first, then updateStyleBrowserSize clamps it
					// against the drawer's current width or height.
					tabDrawer.setDrawerSizePx(DiagramApp.getStyleBrowserSize());
					updateStyleBrowserSize();
				}
				// The fragment may be detached by the time the runnable runs, and then
				// getActivity() returns null.
				if (getActivity() != null) {
					Utils.hideSoftInput(getActivity());
				}
			}
		});
			
		sbrowse = new StyleBrowser(getActivity());
		sbrowse.setDiagramContext(dview.dc);
		sbrowse.setRenderer(dview.renderer);
		sbrowse.setParentActivity(getActivity());	
			
		tabDrawer = (TabDrawerLayout)rootView.findViewById(R.id.main);
		tabDrawer.setDrawerSide(DiagramApp.prefs.STYLE_BROWSE_POS);
			
		// The drawer starts hidden; the posted runnable later either keeps it hidden or applies
		// the stored size.
		tabDrawer.hideDrawer();
		tabDrawer.addView(dview);
		tabDrawer.addView(sbrowse);
		// Browser and handle use a vertical layout when the drawer sits beside the diagram.
		sbrowse.setVertical(tabDrawer.isSideBySide());
		sbrowseHandle.setVertical(tabDrawer.isSideBySide());
			
		tabDrawer.setListener(this);
		return true;
	}
	
	public void goFullscreen() {
		getParent().goFullscreen();
	}
	
	public void unFullscreen() {
		getParent().unFullscreen();
	}

	/**
	 * Casts the host activity, so this fragment must be attached to an FdiaActivity or a
	 * ClassCastException follows.
	 */
	protected FdiaActivity getParent() {
		return (FdiaActivity)getActivity();
	}
	
	public boolean isFullscreen() {
		// Fullscreen is inferred from the action bar being hidden.
		boolean f= ! getParent().getSupportActionBar().isShowing();
		return f;
	}
	
	@Override
	public void onDiagramSelectionChanged (DiagramContext ctx, boolean undoRedo) {
		sbrowse.onDiagramSelectionChanged(ctx, undoRedo);
		
		if (ctx.editor.getSelection().parents.size() > 0) {
			TutorialDialog.manager.launch(8, getActivity());
		}
		
		getActivity().supportInvalidateOptionsMenu();
		dview.invalidate();
	}
	
	@Override
	public void onDiagramCommand (DiagramContext ctx, Command cmd, boolean undoRedo) {
		dview.invalidate();
		
		// Only the first matching branch runs. When PROMPT_ON_NODE_CREATE is on, a MakeNode skips
		// this branch, matches none of the others, and reaches the tutorial 9 check.
		if ( ! DiagramApp.prefs.PROMPT_ON_NODE_CREATE && cmd.isType(MakeNode.class)) {
			TutorialDialog.manager.launch(3, getActivity());
		} else if (cmd.isType(MakeEdge.class)) {
			TutorialDialog.manager.launch(5, getActivity());
		} else if (cmd.isType(MakeFrame.class) || cmd.isType(NodeToFrame.class)) {
			TutorialDialog.manager.launch(7, getActivity());
		} else if (cmd.isType(DelEdgeStyle.class) || cmd.isType(DelNodeStyle.class) ) {
			sbrowse.refreshStyleSelection();
		} else if (TutorialDialog.notSeenYet(9, getActivity())) {
			// Tutorial 9 requires more than four nodes and frames, e.g. 5 passes and 4 does not.
			if (ctx.diagram.countNodesFrames()>4) {
				TutorialDialog.manager.launch(9, getActivity());
			}
		}
		
		// With AUTO_FULLSCREEN set, every command switches to fullscreen if it is not already
		// active.
		if (DiagramApp.prefs.AUTO_FULLSCREEN && ! isFullscreen()) {
			goFullscreen();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		document.setDiagramWatcher(this);
		document.history.setHandler(this);
		
		// Both views exist only when addDiagramView passed its null-document check.
		if (dview != null && sbrowse != null) {
			onUndoHistoryChanged();
		}
	}
	
	/**
	 * Does nothing after willClose has set dontStash or when there is no document.
	 */
	public synchronized void stash() {
		if ( ! dontStash && document != null) {
			document.stash();
		}
	}
	
	@Override
	public void onPause() {
		stash();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Undoes the registrations made in onStart, so callbacks stop while the fragment is not
		// started.
		document.clearDiagramWatcher();
		if (document.history != null) {
			document.history.clearHandler();
		}
		super.onStop();
	}
	
	public void willClose() {
		// Both flags are set before the view stops, so a later onPause skips stashing and menu
		// preparation returns early.
		closing=true;
		dontStash=true;
		dview.stop();
	}
	
	public DocumentManager.Document getDocument () {
		return document;
	}
	
	@Override
	public void onUndoHistoryChanged () {
		FdiaActivity parent=getParent();
		parent.setTitle(getDocument().getTitle());
		parent.mNavPanel.updateTitles();
		// Selection bounds and control points are recomputed before the view refreshes, so they
		// match the diagram after the history change.
		dview.getSelection().recalcBounds();
		dview.getSelection().refreshControlPoints();
		dview.refresh();
		sbrowse.refreshStyleSelection();
		sbrowse.refreshUI(false);
		getActivity().supportInvalidateOptionsMenu();
	}
	
	public void setDrawerSide (int side) {
		tabDrawer.setDrawerSide(side);
		sbrowse.setVertical(tabDrawer.isSideBySide());
		sbrowseHandle.setVertical(tabDrawer.isSideBySide());
		// The hidden flag is read before resizing, because updateStyleBrowserSize may set a drawer
		// size, and a hidden browser is then hidden again.
		boolean isHidden=DiagramApp.isStyleBrowserHidden();
		updateStyleBrowserSize();
		if (isHidden) {
			tabDrawer.hideDrawer();
		}
	}
	
	public void updateStyleBrowserSize() {
		// Clamps the drawer's side size between the preference minimum and a maximum of the drawer
		// dimension minus the handle's. E.g. width 1000 and handle 40 give a maximum of 960, so
		// 1200 becomes 960; with MINW 200, 150 becomes 200. The maximum is applied last, so it
		// wins if it is smaller than the minimum.
		int newSize=Math.round(tabDrawer.getSideSizePx());
		int start=newSize;
		if (tabDrawer.isSideBySide()) {
			if (newSize<DiagramApp.prefs.STYLE_BROWSER_MINW) 
				{newSize=DiagramApp.prefs.STYLE_BROWSER_MINW;}
			DiagramApp.prefs.STYLE_BROWSER_MAXW=
					(int)(tabDrawer.getWidth()-sbrowseHandle.getWidth());
			if (newSize>DiagramApp.prefs.STYLE_BROWSER_MAXW) 
				{newSize=DiagramApp.prefs.STYLE_BROWSER_MAXW;}
		} else {
			if (newSize<DiagramApp.prefs.STYLE_BROWSER_MINH) 
				{newSize=DiagramApp.prefs.STYLE_BROWSER_MINH;}
			DiagramApp.prefs.STYLE_BROWSER_MAXH=
					(int)(tabDrawer.getHeight()-sbrowseHandle.getHeight());
			if (newSize>DiagramApp.prefs.STYLE_BROWSER_MAXH) 
				{newSize=DiagramApp.prefs.STYLE_BROWSER_MAXH;}
		}
		
		// The clamped size is always persisted, but the drawer is resized only when clamping
		// changed the value.
		DiagramApp.setStyleBrowserSize(newSize);
		if (newSize != start) {
			tabDrawer.setDrawerSizePx(newSize);
		}
	}
	
	public void setStyleBrowserSplit (float splitPos) {
		// tabDrawer converts the split position to pixels before the shared size logic runs.
		setStyleBrowserSize(tabDrawer.transformSplitToSizePx(splitPos));
	}
	
	public void setStyleBrowserSize (float pxSz) {
		// A size below 90% of the minimum hides the browser, otherwise it is shown. E.g. with MINW
		// 200 the threshold is 180: 170 hides it, while 190 shows it and updateStyleBrowserSize
		// then raises it to 200.
		if ((tabDrawer.isSideBySide() && pxSz < DiagramApp.prefs.STYLE_BROWSER_MINW*0.9f) ||
			(tabDrawer.isOverUnder() && pxSz < DiagramApp.prefs.STYLE_BROWSER_MINH*0.9f)) 
		{
			if ( ! DiagramApp.isStyleBrowserHidden()) {
				toggleStyleBrowser();
			}
		} else { 
			if (DiagramApp.isStyleBrowserHidden()) {
				toggleStyleBrowser();
			}
		}
		if ( ! DiagramApp.isStyleBrowserHidden()) {
			tabDrawer.setDrawerSizePx(pxSz);
			updateStyleBrowserSize();
		}
	}
	
	public void toggleStyleBrowser () {
		// Showing restores the persisted size and launches tutorial 2; hiding keeps the stored
		// size for the next time it is shown.
		if (DiagramApp.isStyleBrowserHidden()) {
			sbrowse.setVisibility(View.VISIBLE);
			tabDrawer.setDrawerSizePx(DiagramApp.getStyleBrowserSize());
			DiagramApp.setStyleBrowserHidden(false);
			TutorialDialog.manager.launch(2, getActivity());
		} else {
			sbrowse.setVisibility(View.GONE);
			tabDrawer.hideDrawer();
			DiagramApp.setStyleBrowserHidden(true);
		}
	}
	
	@Override
	public void onTabDrawerChange (TabDrawerLayout drawer, Rect prevMain, Rect newMain, Rect prevSide, Rect newSide) {
		boolean needsMove=true;
		int side=drawer.getDrawerSide();
		// only drawer sides 0 and 1 shift the main view's origin
		if ((side!=0) &&
			(side!=1)) 
		{
			needsMove=false;
		}
		if (needsMove) {
			// Offsets the diagram transform by the change in the main area's origin, e.g. left
			// moving from 0 to 300 gives moveBy(-300, 0).
			dview.dc.viewXform.moveBy(prevMain.left-newMain.left, prevMain.top-newMain.top);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.diagram_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (closing) { return; }
		
		// Save is hidden when there is no document or its history reports saved. Copy, downstream
		// and internal-edge selection require selected nodes, and paste requires a copy buffer.
		if (document == null || document.history.isSaved()) {
			menu.findItem(R.id.save).setVisible(false);
		}
		
		menu.findItem(R.id.paste).setEnabled(DiagramApp.copyBuffer != null);
		
		boolean selNodes=DiagramApp.getActiveDiagram().editor.getSelection().hasNodes();
		menu.findItem(R.id.copy).setEnabled(selNodes);
		menu.findItem(R.id.downstrm).setEnabled(selNodes);
		menu.findItem(R.id.interedge).setEnabled(selNodes);
	}
	
	public UndoStack getHistory () {
		return document.history;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save:
				saveDiagram();
				return true;
			case R.id.save_as:
				saveDiagramAs();
				return true;
			case R.id.export:
				getParent().mNavPanel.showExport();
				return true;
			case R.id.props: {
				Intent intent=DocPropsDialog.buildIntent(getActivity());
				// The fragment's startActivityForResult sends the result to this fragment, whereas
				// settings below go through the activity, which receives that result itself.
				startActivityForResult( intent, Constants.REQUEST_DOC_PROPS );
				} return true;
			case R.id.settings: {
				Intent intent=PreferenceMultiActivity.buildIntent(getActivity(), null);
				getActivity().startActivityForResult( intent, Constants.REQUEST_PREFERENCES );
				} return true;
			case R.id.sharefile:
				shareDiagram();
				return true;
			case R.id.shareimage:
				getParent().mNavPanel.showShareExport();
				return true;
			case R.id.help: {
				Intent intent=HelpBrowser.buildIntent(getActivity());
				startActivity(intent);
				} return true;
			case R.id.imgman: {
				Intent intent=ImageBrowser.buildIntent(getActivity(), getResources().getString(R.string.images_), -1, true);
				startActivity(intent);
				} return true;
			case R.id.styleman: {
				Intent intent=StylePresetBrowser.buildIntent(getActivity(), false);
				startActivity(intent);
				} return true;
			case R.id.makestyleset: {
				Intent intent=StylePresetBrowser.buildIntent(getActivity(), true);
				startActivity(intent);
				} return true;
			case R.id.textsearch:
				TextSearchDialog tsd=new TextSearchDialog();
				tsd.show(getFragmentManager(), "DialogTextSearch");
				return true;
			case R.id.downstrm:
				Selectors.downstream();
				return true;
			case R.id.interedge:
				Selectors.internalEdges();
				return true;
			case R.id.copy: {
				// Stores the active diagram and its selection in the app-wide buffer, then
				// invalidates the menu so paste becomes enabled.
				DiagramApp.copyBuffer=new CopyBuffer(
						DiagramApp.getActiveDiagram().diagram,
						DiagramApp.getActiveDiagram().editor.getSelection());
				getActivity().supportInvalidateOptionsMenu();
				} return true;
			case R.id.paste:
				// Re-checks the buffer because the menu's enabled state can be stale; the paste is
				// run as a command on the active diagram context.
				if (DiagramApp.copyBuffer != null) {
					PasteData pdCmd = new PasteData(
							DiagramApp.getActiveDiagram().editor,
							DiagramApp.copyBuffer,
							DiagramApp.getActiveDiagram().viewXform);
					
					DiagramApp.getActiveDiagram().runCommand(pdCmd);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void saveDiagram() {
		// A valid backing file is saved in place with a null path; otherwise the user is asked for
		// a path.
		if (document.hasValidBackingFile()) {
			saveDiagram(null);
		} else {
			saveDiagramAs();
		}
	}
	
	public void saveDiagramAs() {
		String startPath = document.getPath();
		// A null, empty or temporary document path is replaced with the unnamed resource string as
		// the starting name.
		if (startPath == null || startPath.length() < 1 || document.isTemporary()) {
			startPath = getResources().getString(R.string.unnamed);
		}
		FileBrowseFragment fbf = (new FileBrowseFragment.Builder(getActivity()))
			.setSaveMode(true)
			.setMoreButtonVisible(false)
			.setPath(startPath)
			.setTitle(R.string.save_as)
			.setOkText(R.string.save)
			.buildFragment()
			.setHandler(fileBrowserSave);
		getParent().loadFragment(fbf, "SaveAsBrowse", true, true);
	}
	
    /**
     * Any browser action resets the back stack, which brings this screen back, and then saves to
     * the chosen path.
     */
    public FileBrowseFragment.Handler fileBrowserSave = 
        new FileBrowseFragment.Handler() {
			@Override
	        public void onFileBrowserAction(FileBrowseFragment f, FileBrowseFragment.ActionType type) {
	        	// The chosen path is read from the browser before the back stack is reset.
	        	String path = f.getFilePath();
	    		((FdiaActivity)f.getActivity()).resetBackStack();
	        	saveDiagram(path);
	        }
    };
	
	void saveDiagram (String path) {
		// Saves the current document of DiagramApp.documents. A nonzero code opens an error
		// dialog, zero refreshes the titles, and the code is logged in both cases.
		int error=DiagramApp.documents.getCurrent().save(path);
        if (error != 0) {
            MessageDialog.error(getActivity(), error);
        } else {
			FdiaActivity parent=getParent();
			parent.setTitle(getDocument().getTitle());
			parent.mNavPanel.updateTitles();
        }
        Log.i("Save file", String.valueOf(error));
	}
	
	protected String getProviderName () {
		return Constants.FILE_PROVIDER_NAME;
	}
	
	@SuppressWarnings("resource")
	public void shareDiagram () {	
		// The share name is the base name of the diagram's current file, or "diagram" when there
		// is none, plus ".nsd", e.g. "diagram.nsd".
		final Diagram d = dview.dc.diagram;
		String fname  = "diagram";
		if (d.currFile != null && d.currFile.length() > 0) {
			fname = FileUtils.getBaseName(d.currFile);
		}
		fname = fname + ".nsd";
		File shareFile = FileUtils.getShareFile(fname);
		FileOutputStream outStrm;
		try {
			outStrm = FileUtils.openShareFile(fname);
			int res = DiagramFile.save(d, outStrm, getActivity());
			outStrm.close();
			// Any save failure, whether a nonzero result or an exception, shows the same toast and
			// returns before any intent is built.
			if (res != 0) {
	            Toast.makeText(getActivity(), R.string.share_save_error, Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (FileNotFoundException e) {
            Toast.makeText(getActivity(), R.string.share_save_error, Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
            Toast.makeText(getActivity(), R.string.share_save_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The content URI comes from the FileProvider authority returned by getProviderName, and
		// the read-grant flag lets the receiving app open it.
		Uri uri = FileProvider.getUriForFile(getActivity(), getProviderName(), shareFile);

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Sent as a generic binary stream pointing at the share file's content URI.
		intent.setType("application/octet-stream");
		
		startActivity(Intent.createChooser(intent , getResources().getText(R.string.send_to)));
	}
}
