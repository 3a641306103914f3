/*
 * Draws a toolbar over the diagram view and routes touches to it. Buttons are created once, but on
 * every draw the visible set is cleared and added again based on history, selection, snap
 * settings, the parent fragment's modes and preferences. Clicks flip the shared
 * DiagramView.settings flags, switch modes on the parent fragment, or forward to radial menu items
 * through MenuAdapterButton. Touch, drag, tap and long-press events feed the toolbar's begin,
 * update and finish sequence, and toolbarButtonActivated then applies auto-hide and
 * auto-fullscreen using the indices recorded during the last draw.
 */
package com.calbenix.diagram.handlers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.diagram.FdiaActivity;
import com.calbenix.diagram.R;
import com.calbenix.diagram.SnapChooser;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.ui.overlay.RadialMenu;
import com.calbenix.ui.overlay.ToolBar;

public class ToolBarOverlay extends DiagramEventHandler implements ToolBar.ToolBarHandler {
	private ToolBar toolBar;
	DiagramView dv;
	boolean hidden = false;
	DiagramFragment parent;
	ToolBar.IconToggleButton modeBut;
	ToolBar.CheckButton selModeBut;
	ToolBar.CheckButton snapBut;
	ToolBar.CheckButton snapSessBut;
	ToolBar.CheckButton targSnapBut;
	ToolBar.IconToggleButton selSnapBut;
	ToolBar.Button undoBut, redoBut, unhideBut, toolbarExpandBut;
	MenuAdapterButton selectModeBut, addEdgeBut,addNodeBut,editNStyleBut,editEStyleBut,duplicateBut,delBut,revEdgeBut,miscNodeBut,frameBut;
	ToolBar.SpacerButton spacerBut;

	private MenuOverlay menus = null;
	/**
	 * Index the show-title button got in the last draw, or -1 when it was not added;
	 * toolbarButtonActivated compares against it so that pressing this button does not switch to
	 * fullscreen.
	 */
	int showTitleBut = -1;
	/**
	 * Index of the expand button in the last draw, or -1; a click on this index is exempt from
	 * auto-hide.
	 */
	int expandToolbarBut = -1;
	SnapChooser snapChooser = null;

	/**
	 * Builds every button at once; when menus is null the menu-adapter buttons stay unset until
	 * setMenuOverlay supplies an overlay.
	 */
	public ToolBarOverlay(DiagramFragment dview, MenuOverlay menus) {
		super(559);

		this.parent = dview;
		this.dv = dview.dview;

		toolBar = new ToolBar(dv,DiagramApp.prefs.toolbarSettings,DiagramApp.prefs.toolbarTheme);
		toolBar.setToolBarHandler(this);

		this.menus = menus;

		buildButtons(dview.getActivity());

	}

	public void updateSize(int width, int height) {
		toolBar.updateSize(width, height);
	}

	@Override
	public void onViewSizeChanged(int width, int height) {
		toolBar.updateSize(width, height);
	}

	private void buildButtons(Context context) {
		// Create Buttons

		Resources r = context.getResources();
		BitmapFactory.Options bitOpts = new BitmapFactory.Options();


		// Each getState reads live editor or settings state instead of keeping its own flag, so
		// the button follows changes made anywhere else.
		modeBut =  toolBar.new IconToggleButton(r.getString(R.string.unseteditmode),r.getString(R.string.seteditmode),BitmapFactory.decodeResource(r, R.drawable.edit,bitOpts),BitmapFactory.decodeResource(r, R.drawable.nav,bitOpts)) {
			@Override
			public void clicked() {
				dv.getEditor().toggleEditMode();
			}

			@Override
			public boolean getState() {
				return dv.getEditor().inEditMode();
			}
		};
		snapBut =  toolBar.new CheckButton(r.getString(R.string.disablesnap),r.getString(R.string.enablesnap),BitmapFactory.decodeResource(r, R.drawable.snap,bitOpts)) {
			@Override
			public void clicked() {
				DiagramView.settings.SNAP_ON = !DiagramView.settings.SNAP_ON;
			}

            @Override
            public boolean altClicked() {
                launchSnapPicker();
                return true;
            }

			@Override
			public boolean getState() {
				return DiagramView.settings.SNAP_ON;
			}
		};
		snapSessBut = toolBar.new CheckButton(r.getString(R.string.endsnapsess),r.getString(R.string.startsnapsess),BitmapFactory.decodeResource(r, R.drawable.snapsess,bitOpts)) {
			@Override
			public void clicked() {
				// While target snapping is on, this button ends it; otherwise it clears the snap
				// session.
				if(parent.targetSnapMode.enabled)
					parent.targetSnapMode.disable();
				else
					dv.getEditor().snapSession.clear();

			}

			@Override
			public boolean getState() {
				// Shows as checked only for a populated session outside target-snap mode.
				return !parent.targetSnapMode.enabled && dv.getEditor().snapSession.populated;
			}
		};
		targSnapBut = toolBar.new CheckButton(r.getString(R.string.endtargsnap),r.getString(R.string.starttargsnap),BitmapFactory.decodeResource(r, R.drawable.targsnap,bitOpts)) {
			@Override
			public void clicked() {
				// Leaving target-snap mode also clears the snap session.
				if(parent.targetSnapMode.enabled) {
					parent.targetSnapMode.disable();
					dv.getEditor().snapSession.clear();
				}
				else
					parent.targetSnapMode.enable();

			}

			@Override
			public boolean getState() {
				return parent.targetSnapMode.enabled;
			}
		};

		selSnapBut =  toolBar.new IconToggleButton(r.getString(R.string.snapselect),r.getString(R.string.snapactive),BitmapFactory.decodeResource(r, R.drawable.snapactive,bitOpts),BitmapFactory.decodeResource(r, R.drawable.snapsel,bitOpts)) {
			@Override
			public void clicked() {
				DiagramView.settings.SNAP_ACTIVE = !DiagramView.settings.SNAP_ACTIVE;
			}

			@Override
			public boolean getState() {
				return DiagramView.settings.SNAP_ACTIVE;
			}
		};

		selModeBut =  toolBar.new CheckButton(r.getString(R.string.selectremove),r.getString(R.string.selectadd),BitmapFactory.decodeResource(r, R.drawable.select,bitOpts)) {
			@Override
			public void clicked() {
				DiagramView.settings.SELECT_ADD = !DiagramView.settings.SELECT_ADD;
			}

			@Override
			public boolean getState() {
				return DiagramView.settings.SELECT_ADD;
			}
		};


		unhideBut = toolBar.new IconButton(r.getString(R.string.show_titlebar),BitmapFactory.decodeResource(r, R.drawable.showtitle,bitOpts)) {
			@Override
			public void clicked() {
				parent.unFullscreen();
			}
		};

		undoBut = toolBar.new IconButton(r.getString(R.string.undo),BitmapFactory.decodeResource(parent.getResources(), R.drawable.undo,bitOpts)) {
			@Override
			public void clicked() {
				parent.getHistory().undo(false);
			}
		};

		redoBut = toolBar.new IconButton(r.getString(R.string.redo),BitmapFactory.decodeResource(parent.getResources(), R.drawable.redo,bitOpts)) {
			@Override
			public void clicked() {
				parent.getHistory().redo();
			}
		};

		// Only clears the hidden flag; the next draw then adds the full button set again.
		toolbarExpandBut = toolBar.new ExpandButton(r.getString(R.string.expand_toolbar)) {
			@Override
			public void clicked() {

				hidden = false;
			}
		};

		selModeBut.mode = 1;

		// These additions do not last: onDraw calls clearButtons and rebuilds the list on every
		// frame.
		if(DiagramApp.prefs.ENABLE_EDITMODE)
			toolBar.addButton(modeBut);
		toolBar.addButton(snapBut);

		if (menus != null) {
			buildMenuButtons();
		}

	}

	private void buildMenuButtons() {
		// Each adapter mirrors one item of a radial menu, chosen by its position in that menu's
		// order, so the numbers depend on how those menus order their items.
		selectModeBut = new MenuAdapterButton(menus.mainMenu,2);
		addEdgeBut = new MenuAdapterButton(menus.mainMenu,1);
		addNodeBut = new MenuAdapterButton(menus.mainMenu,0);
		editNStyleBut = new MenuAdapterButton(menus.nodeMenu,1);
		editEStyleBut = new MenuAdapterButton(menus.edgeMenu,1);
		duplicateBut = new MenuAdapterButton(menus.selectMenu,1);
		delBut = new MenuAdapterButton(menus.selectMenu,2);
		miscNodeBut = new MenuAdapterButton(menus.nodeMenu,4);
		frameBut = new MenuAdapterButton(menus.selectMenu,0);
		revEdgeBut = new MenuAdapterButton(menus.edgeMenu,2);
		spacerBut = toolBar.new SpacerButton();
	}

	/**
	 * Rebuilds the adapter buttons against the new overlay; with null, the buttons built earlier
	 * stay in place.
	 */
	public void setMenuOverlay(MenuOverlay menuOverlay) {
		this.menus = menuOverlay;

		if (menus != null) {
			buildMenuButtons();
		}
	}

	public boolean isAutohide() {
		return DiagramApp.prefs.TOOLBAR_AUTOHIDE;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean hasMenuAdapter() {
		return DiagramApp.prefs.TOOLBAR_MENU;
	}

	public void setHidden(boolean yes) {
		hidden = yes;
	}

	public class MenuAdapterButton extends ToolBar.Button {
		String txt;
		RadialMenu.Item itm;
		RadialMenu menu;

		/**
		 * The icon is copied from the item once, while text() asks the item for its name on each
		 * call.
		 */
		public MenuAdapterButton(RadialMenu mnu, int index) {
			toolBar.super();
			itm = mnu.getItemInOrder(index);
			icon = itm.getPic();
			menu = mnu;
		}

		@Override
		public String text() {
			return itm.getName();
		}

		@Override
		public void clicked() {
			// Places the menu at the centre of the view before activating the item, as if it had
			// been opened there.
			menu.setXY(dv.getWidth()/2,dv.getHeight()/2);
			menus.activate(itm,menu);
		}

		@Override
		public void draw(Canvas can, RectF box, RectF iBox, boolean mouseon) {
			super.draw(can,box,iBox,mouseon);
		}

		@Override
		public boolean altClicked() {
			return false;
		}
	}

	private Path tpth = new Path();
	private Paint tpnt = new Paint();
	RectF tmpDrawRect = new RectF();

	@Override
	public void onDraw(DiagramView.DrawContext drawContext,DiagramContext dc) {
        // Top offset handed to the toolbar; non-zero only for anchor 0 or 1 while auto-fullscreen
        // is on and the fragment is not yet fullscreen.
        float titleHeight = 0;

        // Keep the toolbar clear of the title bar while it is visible
        if ((DiagramApp.prefs.toolbarSettings.ANCHOR == 0 || DiagramApp.prefs.toolbarSettings.ANCHOR == 1)
                && DiagramApp.prefs.AUTO_FULLSCREEN && !parent.isFullscreen()) {
            if (DiagramApp.prefs.STYLE_BROWSE_POS == 1 && !DiagramApp.isStyleBrowserHidden()) {
                // Example: with an action bar of 56 and a style browser of 40 the offset is 16; a
                // browser taller than the bar gives 0 through the max.
                titleHeight = Math.max(0, FdiaActivity.ACTIONBAR_SIZE -DiagramApp.getStyleBrowserSize());
            } else {
                titleHeight = FdiaActivity.ACTIONBAR_SIZE;
            }
        }

        // Because the list is rebuilt every frame, indices returned by addButton are valid only
        // until the next draw.
        toolBar.clearButtons();

		// A hidden auto-hide toolbar shows nothing but the expand button.
		if(isAutohide()&&isHidden()) {
            expandToolbarBut = toolBar.addButton(toolbarExpandBut);
            showTitleBut = -1;
        } else {
            expandToolbarBut = -1;

            if(parent.isFullscreen()) { showTitleBut = toolBar.addButton(unhideBut); } else { showTitleBut = -1; }
            if(DiagramApp.prefs.ENABLE_EDITMODE)
                toolBar.addButton(modeBut);
            if(parent.getHistory().hasUndos()) toolBar.addButton(undoBut);
			if(parent.getHistory().hasRedos()) toolBar.addButton(redoBut);
			if (parent.selectMode.enabled) {
				toolBar.addButton(selModeBut);
			}
			Selection selection = dv.getSelection();
			// The snap toggle appears outside edge mode when something is selected or edit mode is
			// on; the selection-snap toggle also needs more than one selected node and snapping
			// on.
			if(!parent.edgeMode.enabled&&(!selection.empty()|| dv.getEditor().inEditMode())) {
				toolBar.addButton(snapBut);
				if (selection.nodes.size() > 1 && DiagramView.settings.SNAP_ON) toolBar.addButton(selSnapBut);
			}
			if(DiagramView.settings.SNAP_ON) {
				if(!selection.empty()) toolBar.addButton(targSnapBut);
				if (dv.dc.editor.snapSession.populated || parent.targetSnapMode.enabled) toolBar.addButton(snapSessBut);
			}

			if (hasMenuAdapter()) {
				// The spacer separates the state buttons from the menu buttons and is skipped when
				// nothing comes before it.
				if(toolBar.numButtons() > 0) toolBar.addButton(spacerBut);

				if(!parent.selectMode.enabled&&!parent.edgeMode.enabled) toolBar.addButton(selectModeBut);
				// An empty selection offers the add buttons; otherwise duplicate and delete come
				// first, followed by node and edge buttons as the selection allows.
				if (selection.empty()) {
					toolBar.addButton(addNodeBut);
					toolBar.addButton(addEdgeBut);
				} else {
					toolBar.addButton(duplicateBut);
					toolBar.addButton(delBut);
					if (selection.hasNodes()) {
						toolBar.addButton(frameBut);

						if (selection.activeNode != null || selection.activeFrame != null)
							toolBar.addButton(editNStyleBut);

						if(selection.nodes.size() >= 1)
							toolBar.addButton(miscNodeBut);

					}

					if (selection.hasEdges()) {
						toolBar.addButton(revEdgeBut);
						// Edge style editing is offered only when the active item is an edge, with
						// no active node or frame.
						if (selection.activeEdge != null && selection.activeNode == null&& selection.activeFrame == null)
							toolBar.addButton(editEStyleBut);
					}
				}
			}
		}

		toolBar.draw(drawContext.canvas,titleHeight);
	}

	@Override
	public boolean onDragStart(Event e,boolean use4) {
		return toolBar.begin(e.sx, e.sy);
	}

	@Override
	public void onDrag(Event e) {
		toolBar.update(e.sx,e.sy);
	}

	@Override
	public void onDragEnd(Event e) {
		toolBar.finish();
	}

	public boolean contains(float x, float y) {
		return toolBar.contains(x,y);
	}

	@Override
	public void cancel() {
		toolBar.cancel();
	}

	@Override
	public boolean onTap(Event event, boolean b) {
		// A tap is a begin followed at once by finish at the same point; a tap that misses the
		// toolbar returns false.
		if(toolBar.begin(event.sx, event.sy)) {
			toolBar.finish();
			return true;
		}

		return false;
	}

	public boolean hasFocus() {
		return toolBar.hasFocus();
	}

	@Override
	public boolean onLongPress(LongPressEvent e) {
		// A long press on the toolbar runs the button's alternate action and is consumed either
		// way; when finishAlt returns false, the event's vibration is switched off.
		if(toolBar.begin(e.sx, e.sy)) {
			if(!toolBar.finishAlt()) {
				e.vibrate = false;
			}
			return true;
		}

		return false;
	}

    /**
     * The chooser is created on first use and reused; popup 1 is for an active node, 2 for an
     * active edge when no node is active, and 3 otherwise.
     */
    public void launchSnapPicker() {
        if(snapChooser == null) {
            snapChooser = new SnapChooser(dv.getContext());
        }
        if(dv.getSelection().activeNode != null) {
            snapChooser.showPopup(1);
        } else if(dv.getSelection().activeEdge != null) {
            snapChooser.showPopup(2);
        } else {
            snapChooser.showPopup(3);
        }
    }

	@Override
	public void toolbarButtonActivated(int index, boolean altClicked) {
		//If the toolbar is set to autohide then hide it when any button is clicked
        if(isAutohide() && index != expandToolbarBut) { setHidden(true); }

        // Click on anything but the show title bar button, switch to fullscreen mode if autoFullscreen=true.
        if(index != showTitleBut && DiagramApp.prefs.AUTO_FULLSCREEN && !parent.isFullscreen()) {
            parent.goFullscreen();
        }

		// After an alternate click the toolbar's current interaction is cancelled.
		if(altClicked) {
			cancel();
		}
	}

    @Override
	public boolean onTouch(Event event,boolean b) {
		// A touch outside the toolbar returns false and, with auto-hide on, sets hidden so the
		// next draw shows only the expand button.
		boolean hovering = true;

		if(!toolBar.begin(event.sx, event.sy)) {
			hovering = false;
			if(DiagramApp.prefs.TOOLBAR_AUTOHIDE)
				hidden = true;
		}

		return hovering;
	}
}
