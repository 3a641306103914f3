/*
 * Lets the user browse the shape library one group per tab and pick a shape, or manage which shape
 * sets are loaded. In pick mode, a tap on a tile reaches the activity's BrowserEventHandler, which
 * returns the group and shape id as the activity result and finishes. BrowserView owns the tabs
 * and the tile list, and keeps two maps between tab index and group id so both directions can be
 * resolved. ShapeProvider draws the tiles for whichever group rebuildList last gave it. Because
 * the tab set depends on it, manage mode must be set before setShapeLib builds the tabs.
 */
package com.calbenix.diagram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.StandardRenderer;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.nodecore.shapes.ShapeSet;
import com.calbenix.ui.widget.TileList;

/**
 * Activity to let user choose a shape from the libraries
 *
 */
public class ShapeSelector extends Activity {


	public static final int MNG_NONE = 0;
	public static final int MNG_SETS = 1;
	public static final int MNG_ALL = 2;
	/**
	 * Taken from the shared ShapeLib.library in onCreate and handed to the view.
	 */
	protected ShapeLib library;


	/**
	 * Create an intent to start ShapeSelector.
	 * @param parent activity launching the selector.
	 * @param gid initial group id to go to in selector.
	 * @param sid initial shape id to go to in selector.
	 * @param manage to enable shape manage features.
	 * @param lockTabs to disable the ability to switch tabs in picker.
	 * @param showOk to show the "ok" button below node list.
	 * @return intent that can be used to launch ShapeSelector activity.
	 */
	public static Intent buildIntent(Activity parent, int gid, int sid, boolean manage, boolean lockTabs, boolean showOk) {
		// Negative ids and false flags are left out, so onCreate's defaults (-1 and false) apply
		// to them.
		Intent out = new Intent(parent,ShapeSelector.class);
		if (gid>=0) out.putExtra("grp",gid);
		if (sid>=0) out.putExtra("id", sid);
		if (manage) out.putExtra("mng", manage);
		if (lockTabs) out.putExtra("lock", lockTabs);
		if (showOk) out.putExtra("showok", showOk);
		return out;
	}



	public BrowserView v;


	public BrowserView newBrowserView() {
		return new BrowserView(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		library = ShapeLib.library;
		v = newBrowserView();
		setContentView(v);
		setTitle(getResources().getString(R.string.shape_manager));
		Intent intent = getIntent();
		int gid = intent.getIntExtra("grp", -1);
		int sid = intent.getIntExtra("id", -1);
		boolean manage = intent.getBooleanExtra("mng", false);
		boolean lockTabs = intent.getBooleanExtra("lock", false);
		boolean showOk = intent.getBooleanExtra("showok", false);

		// Manage mode installs no handler, so choosing a tile never ends the activity.
		if (manage) {
			v.setManageMode(BrowserView.MODE_ALL);
		} else {
			v.setHandler(new BrowserEventHandler() {
				@Override
				public void onSelect(int grp, int sel) {
					Intent intent = new Intent();
					intent.putExtra("grp", grp);
					intent.putExtra("id", sel);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			v.setManageMode(BrowserView.MODE_NONE);
		}

		// Must come after setManageMode, because createTabs only shows unloaded groups when the
		// mode is not MODE_NONE.
		v.setShapeLib(library);

		int spos;
		// An unknown group falls back to group 0 with no selection (-1). Otherwise the shape id is
		// turned into its position in that group's list.
		if (!library.groupIsValid(gid)) {
			gid = 0;
			spos = -1;
		} else {
			spos = v.shapeProvider.lib.group(gid).shapePos(sid);
		}

		if (showOk)
			v.setOkVisible(true);
		
		v.setTabsEnabled(!lockTabs);
		// Runs before setGroup and setSelection so the selection set below is not cleared
		// afterwards.
		v.refreshUI(false);
		v.setGroup(gid);
		v.setSelection(spos);
	}

	// menu
	public Menu shapeMenu;

	//option menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	protected boolean baseOnCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Always returns true, so the menu is shown whatever the superclass returns.
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	protected boolean baseOnPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean ret = false;
		if (id == R.id.showunload) {
			// Toggles between showing only loaded sets and showing set options; MODE_ALL also
			// switches back to MODE_NONE.
			if (v.manageMode == BrowserView.MODE_NONE) {
				v.setManageMode(BrowserView.MODE_SETS);
			} else {
				v.setManageMode(BrowserView.MODE_NONE);
			}
			// The tab count can change with the mode, so tabs are added or hidden and the list is
			// rebuilt, and the selection and scroll are reset.
			v.updateTabs(true);
			v.refreshUI(true);
			v.nodeLst.invalidate();
			ret = true;
		}
		// Reports the item as handled if either the superclass or this method handled it.
		return super.onOptionsItemSelected(item) || ret;
	}

	protected boolean baseOnOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}



	public static class BrowserView extends FrameLayout
								 implements View.OnClickListener,
								 			TabHost.OnTabChangeListener,
								 			TileList.TileListHandler {
		public TabHost tabhost;
		TabWidget tabs;
		LinearLayout tablayout;    
		public TileList nodeLst;
		public Button okBut;
		public ShapeLib lib;
		public ShapeProvider shapeProvider;
		TextView label;
		/**
		 * Tab index to group id; the reverse map is grpTabMap. SparseIntArray.get returns 0 for a
		 * missing key, so unmapped lookups fall back to tab 0 or group 0.
		 */
		SparseIntArray tabGrpMap;
		SparseIntArray grpTabMap;
		BrowserEventHandler handler;
		boolean okVis = false;

		protected LinearLayout shapeListContainer;
		protected LinearLayout shapeListLabel;
		protected RelativeLayout setOpts;
		protected ToggleButton loadSetBut;

		private DiagramContext dc;

		public BrowserView(Context context) {
			super(context);
			init(context);
			// No ShapeProvider exists yet, so this first refresh hides the shape list and label,
			// and leaves the set options hidden because gid stays 0.
			refreshUI(false);
		}

		public void init(Context context) {
			tabGrpMap = new SparseIntArray();
			grpTabMap = new SparseIntArray();
			dc = DiagramApp.getActiveDiagram();
			LayoutInflater layoutInflater =
					(LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(R.layout.shapeselector, this);
			getUIStuff(v);
			initHandlers();
		}
		

		private static final int MODE_NONE = 0;		// show loaded shape sets only
		private static final int MODE_SETS = 1;		// show shape set options
		private static final int MODE_ALL = 2;

		protected int manageMode = MODE_NONE;


		public void setOkVisible(boolean yes) {
			okVis = yes;
			if (yes)
				okBut.setVisibility(View.VISIBLE);
			else
				okBut.setVisibility(View.GONE);
		}




		public void setGroup(int gid) {
			// A group with no tab maps to tab 0.
			setTab(grpTabMap.get(gid));
		}

		public void setTab(int which) {
			tabhost.setCurrentTab(which);
			tablayout.invalidate();
		}

		public void setManageMode(int mode) {
			manageMode = mode;
		}

		public void setTabsEnabled(boolean yes) {
			tabs.setEnabled(yes);
		}

		public int getManageMode() {
			return manageMode;
		}

		public void setSelection(int index) {
			nodeLst.select(index,TileList.SelectMode.REPLACE);
		}

		public void setHandler(BrowserEventHandler h) {
			this.handler = h;
		}


		public void setShapeLib(ShapeLib lib) {
			this.lib = lib; 
			shapeProvider = new ShapeProvider(lib);
			shapeProvider.setRenderer(new StandardRenderer());
			nodeLst.setProvider(shapeProvider);
			rebuildList();
			createTabs(lib);
			// Overrides the tab 1 that createTabs may have selected.
			tabhost.setCurrentTab(0);
		}




		/**
		 * Existing tab views are reused by rewriting their titles, new tabs are added only when
		 * more are needed, and surplus tabs are hidden rather than removed. Example: 5 tabs exist
		 * and 3 groups now qualify, so tabs 3 and 4 become GONE and a current tab of 3 or 4 resets
		 * to 0. If the count grows, the last tab is selected.
		 */
		public void updateTabs(boolean changeCount) {
			int currTab = tabhost.getCurrentTab();
			TabWidget widg = tabhost.getTabWidget();
			int numTabs = widg.getTabCount();
			int currTabCount = 0;
			// Passes every group index to groupIsValid, so gaps in the id range are skipped.
			for (int i=0;i<lib.numGroups(false);i++) {
				if (lib.groupIsValid(i)) {
					ShapeSet grp = lib.group(i);
					if (manageMode != MODE_NONE || grp.isLoaded()) {
						View tabvw;
						if (currTabCount>=numTabs) {
							createTab(currTabCount,lib, i);
							tabvw = widg.getChildTabViewAt(currTabCount);
						} else {
							tabvw = widg.getChildTabViewAt(currTabCount);
							TextView tv = (TextView) tabvw.findViewById(android.R.id.title);
							tv.setText(getDisplayName(lib,i));
						}
						tabvw.setVisibility(View.VISIBLE);
						tabGrpMap.put(currTabCount, i);
						grpTabMap.put(i, currTabCount);
						currTabCount++;
					}
				}
			}
			if (changeCount) {
				if (numTabs > currTabCount) {
					if (currTab>=currTabCount)
						tabhost.setCurrentTab(0);
					for (int i=currTabCount;i<numTabs;i++)
						widg.getChildTabViewAt(i).setVisibility(View.GONE);
				} else if (numTabs < currTabCount) {
					tabhost.setCurrentTab(currTabCount-1);
				}
				rebuildList();
			}
		}


		private String getDisplayName(ShapeLib lib, int gid) {
			ShapeSet set = lib.group(gid);
			// Dirty sets are marked with a leading star, for example "Basic" becomes "*Basic".
			return set.isDirty()?"*"+set.getLabel():set.getLabel();
		}

		@SuppressLint("NewApi")
		private void createTab(int ind, ShapeLib lib, int gid) {
			// Every tab shares the single R.id.tab1 content layout; only the group shown in the
			// tile list changes.
			tabhost.addTab(tabhost.newTabSpec(
					lib.group(gid).getLabel())
					.setIndicator(getDisplayName(lib, gid))
					.setContent(R.id.tab1));
			// setAllCaps needs API 14. The title of the tab just added is the last child of the
			// widget.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				int i = tabhost.getTabWidget().getTabCount();
				TextView np = (TextView)tabhost.getTabWidget().getChildAt(i-1).findViewById(android.R.id.title);
				np.setAllCaps(false);
			}
			tabGrpMap.put(ind, gid);
			grpTabMap.put(gid, ind);

		}

		public void createTabs(ShapeLib lib) {

			int currTabCount = 0;
			for (int i=0;i<lib.numGroups(false);i++) {
				if (lib.groupIsValid(i)) {
					ShapeSet grp = lib.group(i);
					if (manageMode != MODE_NONE || grp.isLoaded()) {
						createTab(currTabCount,lib, i);
						currTabCount++;
					}
				}
			}
			// With more than one tab, the second tab is selected.
			if (currTabCount>1)
				tabhost.setCurrentTab(1);
		}

		public void getUIStuff(View v) {
			tabhost = (TabHost)v.findViewById(R.id.tabhost);
			tabhost.setup();
			tabs = tabhost.getTabWidget();
			tablayout = (LinearLayout) v.findViewById(R.id.tab1);
			nodeLst = (TileList)v.findViewById(R.id.nodeList);
			nodeLst.setDragDrop(false);
			label = (TextView)v.findViewById(R.id.slabel);
			label.setTextColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
			label.setBackgroundColor(DiagramApp.getActiveDiagram().diagram.bgColor);
			okBut = (Button)v.findViewById(R.id.okbut);
			// These four views are looked up on the frame itself, which already holds the inflated
			// layout.
			loadSetBut = (ToggleButton) findViewById(R.id.loadsetbut);
			setOpts = (RelativeLayout) findViewById(R.id.setops);
			shapeListLabel = (LinearLayout) findViewById(R.id.shapetab);
			shapeListContainer = (LinearLayout) findViewById(R.id.shapelst);
		}

		public void initHandlers() {
			tabhost.setOnTabChangedListener(this);
			nodeLst.setTileListHandler(this);
			okBut.setOnClickListener(this);
			loadSetBut.setOnClickListener(this);
		}

		@Override
		public void onClick(View vw) {
			if (vw == okBut) {
				// A tap on ok with a selection goes through the same path as a user tile tap.
				// Without a selection it just disables the button.
				int index = nodeLst.getSelectedOne();
				if (index>=0)
					onTileSelectionChanged(nodeLst,true,false,false);
				else 
					okBut.setEnabled(false);
			} else if (vw == loadSetBut) {
				int gid = getGroupId();
				if (loadSetBut.isChecked()) {
					lib.group(gid).load();
				} else {
					// A set the active diagram still uses is not unloaded. The refresh below sets
					// the toggle back to the real loaded state.
					if (lib.groupIsInUse(gid, dc.diagram)) {
						Toast.makeText(getContext(), R.string.cant_unload, Toast.LENGTH_SHORT).show();
					} else {
						lib.group(gid).unload();
					}
				}
				refreshUI(false);
			}
			nodeLst.invalidate();
		}

		public int getGroupId() {
			// Returns group 0 until setShapeLib has created the provider.
			return shapeProvider==null?0:shapeProvider.getCurrGroup();
		}



		public void rebuildList() {
			int tabId = tabhost.getCurrentTab();
			// Before any tab is mapped, this resolves to group 0.
			int currGrp = tabGrpMap.get(tabId);
			shapeProvider.setGroup(currGrp);
			nodeLst.invalidate();
		}

		@Override
		public void onTabChanged(String tab) {
			// Switching tabs clears the selection and scroll, because positions refer to the
			// previous group.
			refreshUI(true);
		}



		public void refreshUI(boolean reset) {
			String labl = "";

			if (reset) {
				nodeLst.selected.clear();
				nodeLst.scroll = 0;
			}

			int index = nodeLst.getSelectedOne();
			if (index>=0) {
				labl = shapeProvider.getNodeStyle(index).name;
			}

			label.setText(labl);

			ShapeSet grp = null;
			int gid = 0;
			if (shapeProvider !=null) {
				rebuildList();
				gid = getGroupId();
				grp = lib.group(gid);
			}


			// The shape list and its name label are shown only for loaded groups.
			if (shapeProvider !=null && grp.isLoaded()) {
				shapeListLabel.setVisibility(View.VISIBLE);
				shapeListContainer.setVisibility(View.VISIBLE);
				label.setVisibility(View.VISIBLE);
			} else {
				shapeListLabel.setVisibility(View.GONE);
				shapeListContainer.setVisibility(View.GONE);
				label.setVisibility(View.GONE);
			}

			// Group 0 and the embedded group get no load or unload option. The toggle mirrors the
			// current load state.
			if (manageMode == MODE_SETS
					&& gid != 0
					&& gid != ShapeLib.EMBED_GROUP_ID) {
				setOpts.setVisibility(View.VISIBLE);
				loadSetBut.setChecked(grp.isLoaded());

				if (grp.isLoaded()) {
					shapeListLabel.setVisibility(View.VISIBLE);
				}
			} else {
				setOpts.setVisibility(View.GONE);
				shapeListLabel.setVisibility(View.GONE);
			}

			// When the ok button is shown, it is enabled only while a tile is selected.
			if (okVis){
				if(index>=0) okBut.setEnabled(true);
				else okBut.setEnabled(false);
			}
		}

		@Override
		public void onTileSelectionChanged(TileList tlst, boolean fromUser, boolean different, boolean dragStart) {
			int index = tlst.getSelectedOne();
			if (index >= 0)
			{
				// Only user taps report a choice, and only when a handler is set, which is pick
				// mode. The tile position is turned into the shape id through the group's
				// ordering.
				if (handler != null && fromUser) {
					int tab = tabhost.getCurrentTab();
					int grp = tabGrpMap.get(tab);
					handler.onSelect(grp,shapeProvider.lib.group(grp).getShapeId(index));
					nodeLst.invalidate();

				}
				refreshUI(false);
			}
		}

		@Override
		public void onTileBeforeDrag() {
		}

		@Override
		public boolean onTileLongClicked(int pos) {
			return false;
		}

		@Override
		public void onTileReorderFinish() {
		}

		@Override
		public void onTileDoubleClicked() {
		}


		@Override
		public void onTileLongClickCancelled() {
		}
	}

	/**
	 * Tile provider to show shapes of a library group.  Shapes will be shown in library order.
	 */
	public static class ShapeProvider implements TileList.TileProvider {
		public ShapeLib lib;
		public int currGroup = 0;
		/**
		 * A single style object is refilled by each getNodeStyle call, so a returned style is only
		 * valid until the next call.
		 */
		public NodeStyle repStyle;
		private DiagramView.DrawContext draw;
		DiagramRenderer renderer;

		public ShapeProvider(ShapeLib lib) {
			this.lib = lib;
			repStyle = new NodeStyle(true);
			draw = new DiagramView.DrawContext();
			// One draw context with its own transform is reused for every tile.
			draw.viewXform = new ViewTransform();
		}

		public void setRenderer(DiagramRenderer r) {
			renderer = r;
		}

		@Override
		public ClipData getDragData(TileList parent, int index) {
			// Null drag data, reorderItem returning false and getCurrent returning -1 keep the
			// list free of drag, reorder and current-item marking.
			return null;
		}

		@Override
		public View.DragShadowBuilder getDragShadowBuilder(int index, int w, int h,
				TileList parent) {
			return null;
		}
		
		public int getCurrGroup() {
			return currGroup;
		}

		public void setGroup(int g) {
			currGroup = g;
		}

		@Override
		public int count() {
			return lib.numShapesInGroup(currGroup);
		}

		@Override
		public int getCurrent() {
			return -1;
		}

		/**
		 * Return the style to render for given position in the tile list
		 * @param i position in tile list
		 * @return NodeStyle at given position
		 */
		public NodeStyle getNodeStyle(int i) {
			NodeShape ls;
			// Fills the shared style from the shape at position i in library order, including its
			// name and default size.
			repStyle.shapeClass = currGroup;
			ls = lib.group(currGroup).getInOrder(i);
			repStyle.shapeId = ls.id;
			repStyle.name = ls.getName();
			if (ls.isFrameOnly())
				repStyle.anchor = 3;
			else
				repStyle.anchor = 8;
			repStyle.defaultSize = repStyle.getShape().getDefaultSize();
			return repStyle;
		}

		@Override
		public boolean reorderItem(int from, int to) {
			return false;
		}


		/** draw at grid position */
		@Override
		public void draw(Canvas canvas, int index, float x, float y,
				float w, float h, TileList t) {
			draw.bgColor = t.getBgColor();
			// The canvas is set only for this call and cleared afterwards, so the reused context
			// keeps no reference to it.
			draw.canvas = canvas;

			if (currGroup == ShapeLib.EMBED_GROUP_ID) {
				renderer.drawNodeStyle(draw, getNodeStyle(index), x, y, w, h, t.getScale());
			}
			else
				renderer.drawNodeStyle(draw, getNodeStyle(index), x, y, w, h, t.getScale());
			draw.canvas = null;
		}


		@Override
		public void postDraw(View v, long l) {
		}

	}




	public static interface BrowserEventHandler {
		/**
		 * Called when a shape is selected; shape group and id are passed.
		 * @param grp shape group id
		 * @param id shape id
		 */
		public void onSelect(int grp, int id);

	}

}
