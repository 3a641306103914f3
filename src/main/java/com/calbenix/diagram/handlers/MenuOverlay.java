/*
 * Turns long presses, taps and drags on the diagram into radial context menus and the editing
 * commands behind their items. getMenu picks one of four menus from what lies under the touch (a
 * node, an edge, the inside of a selection, or empty space), and it may update the selection
 * first; onLongPress, onTouch or onDragStart then opens that menu at the screen point and stores
 * the start event. onDrag tracks the pointer, and when a drag moves on from the node or main menu
 * with no item highlighted, it starts a MakeEdge or SelectRect command from that start event.
 * onDragEnd either finishes that command or runs the highlighted item, and then clears all gesture
 * state. The misc items open a MiscMenu, and its layout number is kept in currMisc so that
 * onMiscMenuItemSelected can map a category back to its string array.
 */
package com.calbenix.diagram.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import com.calbenix.diagram.ConfirmDialog;
import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.diagram.MiscMenu;
import com.calbenix.diagram.R;
import com.calbenix.diagram.TutorialDialog;
import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.EditingRenderer;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.command.AlignNodes;
import com.calbenix.nodecore.command.DeleteSelected;
import com.calbenix.nodecore.command.Duplicate;
import com.calbenix.nodecore.command.FrameToNode;
import com.calbenix.nodecore.command.MakeEdge;
import com.calbenix.nodecore.command.MakeFrame;
import com.calbenix.nodecore.command.MakeNode;
import com.calbenix.nodecore.command.NodeToFrame;
import com.calbenix.nodecore.command.ReOrder;
import com.calbenix.nodecore.command.ReverseEdges;
import com.calbenix.nodecore.command.SelectRect;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;
import com.calbenix.ui.overlay.RadialMenu;

/** Radial context menus for the diagram editor. Dragging out of the node
 * menu creates an edge; dragging out of the main menu selects a rectangle.
 */
public class MenuOverlay extends DiagramEventHandler implements MiscMenu.Callback {
    public RadialMenu callingMenu;

    /**
     * Item ids are given to RadialMenu.Item and read back with getId() in the activate* switches.
     * activate dispatches on the menu before the id, so an id only has to be unique within its own
     * menu.
     */
    public static final int RM_MAIN_NODE= 0;
    public static final int RM_MAIN_EDGE= 1;
    public static final int RM_MAIN_SELECT= 2;

    public static final int RM_NODE_PICK_STYLE= 3;
    public static final int RM_NODE_EDIT_STYLE= 4;

    public static final int RM_NODE_DUP= 5;
    public static final int RM_NODE_DEL= 6;

    public static final int RM_NODE_MISC= 7;
    public static final int RM_MAIN_SELMISC= 16;

    public static final int RM_EDGE_PICK_STYLE= 8;
    public static final int RM_EDGE_EDIT_STYLE= 9;
    public static final int RM_EDGE_REVERSE= 10;
    public static final int RM_EDGE_DEL= 11;

    public static final int RM_SELN_FRAME= 12;
    public static final int RM_SELN_DUP= 13;
    public static final int RM_SELN_DEL= 14;

    public static final int RM_SELN_MISC= 15;

    /**
     * Gesture state: currMenu is the menu open for the current gesture and is null between
     * gestures. At most one of mkEdgeCmd and selRectCmd is set in a gesture, because the first
     * belongs to nodeMenu and the second to mainMenu.
     */
    public RadialMenu nodeMenu,edgeMenu;

    RadialMenu mainMenu,selectMenu;
    RadialMenu currMenu= null;
    MakeEdge mkEdgeCmd= null;
    SelectRect selRectCmd= null;
    /**
     * The event where the menu opened. Drag commands begin from it and not from the first drag
     * event.
     */
    Event startPt= null;
    MiscMenu miscMenu;
    /**
     * String resource ids for the MiscMenu groups. The handlers in onMiscMenuItemSelected pair
     * index 0 with the second string of each array; for example, orderMisc index 0 runs
     * bring-to-front.
     */
    int[] selectMisc,nodeMisc,orderMisc,frameMisc,edgeMisc,alignHorizMisc,alignVertMisc;
    // which misc menu layout is showing (see showMiscMenu)
    int currMisc= -1;

    DiagramView dv;
    DiagramFragment parent;

    public MenuOverlay(DiagramFragment parent){
        super(43); // event mask

        this.parent= parent;
        // dv is cached from parent.dview and used for every command below, so the fragment's view
        // must already exist when this overlay is constructed.
        dv= parent.dview;

        buildMenus(dv.getContext());
    }

    // draw any menus currently displayed
    @Override
    public void onDraw(DiagramView.DrawContext draw,DiagramContext dc){
        // While an edge is being dragged, the preview and the node terminals are drawn. The menu
        // is drawn after the previews so that it sits on top of them.
        if(mkEdgeCmd!=null){
            mkEdgeCmd.drawProgress(draw.canvas,dc.viewXform);
            EditingRenderer.drawTerminals(draw.canvas,dc.viewXform,dc);
        }else if(selRectCmd!=null){
            selRectCmd.drawProgress(draw.canvas,dc.viewXform);
        }

        if(currMenu!=null){
            currMenu.draw(draw.canvas);
        }
    }

    /**
     * Secondary drags are allowed only while an edge or selection-rectangle command is in
     * progress.
     */
    @Override
    public boolean allowsSecondaryDrag(){
        return mkEdgeCmd!=null || selRectCmd!=null;
    }

    // onPress begins the menu, since it may need to
    // be drawn even if no drag motion occurs after
    // this
    @Override
    public boolean onLongPress(LongPressEvent e){
        // Unlike onTouch, the menu opens at full strength and not faint, and getMenu may replace
        // the selection.
        currMenu= getMenu(e);
        currMenu.begin(e.sx,e.sy); // sx,sy: touch pt in screen coords
        startPt= e; // we've already decided start pt unlike dragStart
        return true;
    }

    @Override
    public boolean onTouch(Event e,boolean dbl){
        boolean consumed= false;
        // Menus open only in edit mode when none of the parent's target-snap, select or edge modes
        // is on. Otherwise the touch is not consumed. In edit mode the touch is consumed even when
        // no menu opens.
        if(e.canEdit() && e.editor().inEditMode()
                && !parent.targetSnapMode.enabled
                && !parent.selectMode.enabled
                && !parent.edgeMode.enabled
        ){
            consumed= true;
            boolean menughost= true;

            // no menu while touching a control point
            float ctl_range_scr= DiagramView.settings.CTRL_RANGE;
            // CTRL_RANGE is in screen pixels, and dividing by the scale converts it to diagram
            // units. For example, a 30-pixel range at scale 2 covers 15 units.
            float ctl_range= ctl_range_scr/e.xform().scale();
            ControlPoint cptOver= e.selection().findControlPoint(e.x,e.y,ctl_range,e.xform().scale());
            if(cptOver!=null){
                menughost= false;
            }else{
                // This getMenu call may change the selection before the active-node test below.
                currMenu= getMenu(e);
            }

            // touching inside the active node doesn't open the node menu either
            if(menughost && currMenu==nodeMenu
                    && e.selection().activeNode!=null
                    && e.selection().activeNode.contains(e.x,e.y,0)
            ){
                menughost= false;
            }

            // A tap shows the menu faintly. startPt is stored so that a drag that follows still
            // has a start point.
            if(menughost){
                currMenu.begin(e.sx,e.sy); // sx,sy: touch pt in screen coords
                currMenu.setFaint(true);
                startPt= e;
            }else{
                // Clearing currMenu keeps onDraw from drawing a menu for this touch.
                currMenu= null;
            }
        }

        return consumed;
    }


    /** Opens the menu at the drag start point when editing.
     */
    @Override
    public boolean onDragStart(Event e,boolean dbl){
        boolean consumed= false;
        if(e.canEdit() && e.editor().inEditMode() && !dbl){ // double suppresses
            // This replaces any menu and startPt left by an earlier onTouch with the menu for the
            // drag's start point.
            currMenu= getMenu(e);

            currMenu.begin(e.sx,e.sy); // sx,sy: touch pt in screen coords
            startPt= e;
            consumed= true;
        }
        return consumed;
    }

    @Override
    public void onDrag(Event e){
        // currMenu must have been set by onDragStart or onLongPress for this gesture. The menu is
        // updated on every drag event so it can track the highlighted item.
        currMenu.update(e.sx,e.sy);
        if(e.canEdit()){
            // Edge creation is tried only from the node menu while no item is highlighted.
            if(currMenu==nodeMenu && currMenu.getActiveItem()==null){
                // Once a MakeEdge has begun and is not a no-op, it follows the pointer wherever it
                // goes. While it is missing or a no-op, a fresh MakeEdge is created only while
                // contains(sx,sy,1.3f) holds.
                if(mkEdgeCmd!=null && !mkEdgeCmd.noOp){
                    mkEdgeCmd.update(e);
                }else if(currMenu.contains(e.sx,e.sy,1.3f)){ // TODO: get a SEMANTIC test for this kind of thing
                    // The edge command works on the editor's current edit level and the event's
                    // selection, and begins at the stored start event.
                    mkEdgeCmd= new MakeEdge(e.editor().getEditLevel(),e.selection());
                    if(mkEdgeCmd.begin(startPt)){
                        DiagramView.performance.interact(true);
                        mkEdgeCmd.update(e);
                    }
                }
            }else if(currMenu==mainMenu && currMenu.getActiveItem()==null){
                // Unlike the edge case, a started SelectRect gets updates with no no-op check.
                if(selRectCmd!=null){
                    selRectCmd.update(e);
                }else if(currMenu.contains(e.sx,e.sy,1.3f)){ // TODO: get a SEMANTIC test for this kind of thing
                    selRectCmd= new SelectRect(e.editor(),true);
                    selRectCmd.begin(startPt);
                    DiagramView.performance.interact(true);
                }
            }
        }
    }

    /** if edge ok, emit
     */
    @Override
    public void onDragEnd(Event e){
        // With no highlighted item, an active drag command is finished. Otherwise the item is run;
        // activate ignores a null item, so releasing over nothing does nothing.
        RadialMenu.Item sel= currMenu.getActiveItem();
        if(sel==null && mkEdgeCmd!=null){
            mkEdgeCmd.finish(e);
            if(!mkEdgeCmd.noOp){
                e.emitCommand(mkEdgeCmd);
                // The node editor is launched only when the edge command also created a node and
                // the create prompt is enabled.
                if(mkEdgeCmd.mkNodeCmd!=null && DiagramApp.prefs.PROMPT_ON_NODE_CREATE){
                    Intent in= DiagramApp.appContext
                        .buildNodeEditIntent(
                                parent.getActivity(),
                                true);
                    parent.getActivity().startActivity(in);
                }
            }
        }else if(sel==null && selRectCmd!=null){
            selRectCmd.finish(e);
        }else{
            activate(sel);
        }
        // The state is reset on every path, so the next gesture starts with no menu or command.
        mkEdgeCmd= null;
        selRectCmd= null;
        startPt= null;
        currMenu= null;
    }

    @Override
    public void cancel(){
        // The same reset as onDragEnd, but any in-progress command is dropped without finish or
        // emit.
        mkEdgeCmd= null;
        selRectCmd= null;
        startPt= null;
        currMenu= null;
    }

    private void buildMenus(Context ctx){
        Resources r= ctx.getResources();
        // One Options object is reused for every decode in this method.
        BitmapFactory.Options bitOpts= new BitmapFactory.Options();

        mainMenu= new RadialMenu(ctx,DiagramApp.prefs.radialMenuSettings,DiagramApp.prefs.radialMenuTheme);
        Bitmap icons[]= {
            BitmapFactory.decodeResource(r,R.drawable.create_node,bitOpts),
            BitmapFactory.decodeResource(r,R.drawable.make_edge,bitOpts),
            BitmapFactory.decodeResource(r,R.drawable.select,bitOpts)
        };
        mainMenu.addItem(new RadialMenu.Item(r.getString(R.string.new_node),icons[0],RM_MAIN_NODE),-180);
        mainMenu.addItem(new RadialMenu.Item(r.getString(R.string.make_edge),icons[1],RM_MAIN_EDGE),-90);
        mainMenu.addItem(new RadialMenu.Item(r.getString(R.string.select),icons[2],RM_MAIN_SELECT),0);

        nodeMenu= new RadialMenu(ctx,DiagramApp.prefs.radialMenuSettings,DiagramApp.prefs.radialMenuTheme);
        // The icons array is reassigned here. edgeMenu and selectMenu reuse its entries by index
        // (0 pick style, 1 edit style, 2 duplicate, 3 trash, 4 misc), so reordering it changes
        // their icons too.
        icons= new Bitmap[]{
            BitmapFactory.decodeResource(r,R.drawable.selstyle,bitOpts),
            BitmapFactory.decodeResource(r,R.drawable.editstyle,bitOpts),
            BitmapFactory.decodeResource(r,R.drawable.duplicate,bitOpts),
            BitmapFactory.decodeResource(r,R.drawable.trash,bitOpts),
            BitmapFactory.decodeResource(r,R.drawable.misc,bitOpts)
        };
        nodeMenu.addItem(new RadialMenu.Item(r.getString(R.string.pickstyle),icons[0],RM_NODE_PICK_STYLE),-207.5f);
        nodeMenu.addItem(new RadialMenu.Item(r.getString(R.string.editstyle),icons[1],RM_NODE_EDIT_STYLE),-152.5f);
        nodeMenu.addItem(new RadialMenu.Item(r.getString(R.string.duplicate),icons[2],RM_NODE_DUP),-85);
        nodeMenu.addItem(new RadialMenu.Item(r.getString(R.string.delete),icons[3],RM_NODE_DEL),0);
        nodeMenu.addItem(new RadialMenu.Item(r.getString(R.string.misc),icons[4],RM_NODE_MISC),85f);

        edgeMenu= new RadialMenu(ctx,DiagramApp.prefs.radialMenuSettings,DiagramApp.prefs.radialMenuTheme);
        Bitmap rev_icon= BitmapFactory.decodeResource(r,R.drawable.rev_edge,bitOpts);
        edgeMenu.addItem(new RadialMenu.Item(r.getString(R.string.pickstyle),icons[0],RM_EDGE_PICK_STYLE),-207.5f);
        edgeMenu.addItem(new RadialMenu.Item(r.getString(R.string.editstyle),icons[1],RM_EDGE_EDIT_STYLE),-152.5f);
        edgeMenu.addItem(new RadialMenu.Item(r.getString(R.string.reverse),rev_icon,RM_EDGE_REVERSE),-85);
        edgeMenu.addItem(new RadialMenu.Item(r.getString(R.string.delete),icons[3],RM_EDGE_DEL),0);

        selectMenu= new RadialMenu(ctx,DiagramApp.prefs.radialMenuSettings,DiagramApp.prefs.radialMenuTheme);
        Bitmap frame_icon= BitmapFactory.decodeResource(r,R.drawable.frame,bitOpts);
        selectMenu.addItem(new RadialMenu.Item(r.getString(R.string.frame),frame_icon,RM_SELN_FRAME),-180f);
        selectMenu.addItem(new RadialMenu.Item(r.getString(R.string.duplicate),icons[2],RM_SELN_DUP),-90f);
        selectMenu.addItem(new RadialMenu.Item(r.getString(R.string.delete),icons[3],RM_SELN_DEL),0f);
        selectMenu.addItem(new RadialMenu.Item(r.getString(R.string.misc),icons[4],RM_SELN_MISC),90f);

        miscMenu= new MiscMenu(dv.getContext());
        selectMisc= new int[]{R.string.selection,R.string.frame,R.string.align_nodes};
        nodeMisc= new int[]{R.string.node,R.string.to_frame};
        orderMisc= new int[]{R.string.node_order,R.string.bring_front,R.string.send_back};
        frameMisc= new int[]{R.string.frame,R.string.to_node};
        alignHorizMisc= new int[]{R.string.horizontal,R.string.only_align,R.string.equal_distance,R.string.equal_spacing};
        alignVertMisc= new int[]{R.string.vertical,R.string.only_align,R.string.equal_distance,R.string.equal_spacing};
        frameMisc= new int[]{R.string.frame,R.string.to_node};
        edgeMisc= new int[]{R.string.edge};
    }


    // picks the contextual menu for the touch point, updating the selection
    RadialMenu getMenu(Event e){
        // Always lets the selection be updated.
        return getMenu(e,true);
    }

    // select param allows not modifying selection, since getMenu might be tested more globally than selection
    RadialMenu getMenu(Event e,boolean sel){
        // When the event cannot edit, the main menu is returned and the selection is not touched.
        RadialMenu rv;
        if(!e.canEdit()){
            rv= mainMenu;
        }else{
            float edge_range_scr= DiagramView.settings.EDGE_RANGE;
            // The screen edge range is converted to diagram units, and then SELECT_SLOP is added.
            // For example, an EDGE_RANGE of 20 at scale 0.5 gives 40 plus the slop.
            float edge_range= edge_range_scr/e.xform().scale() + DiagramView.settings.SELECT_SLOP;

            // an item found under the touch point picks its menu directly
            Object emult= e.selection().findAny(e.x,e.y,DiagramView.settings.SELECT_SLOP,edge_range);
            // These early returns skip the select call below, so the selection stays as it was. An
            // object that is neither a Node nor an Edge falls through to the selection tests.
            if(emult!=null){
                if(emult instanceof Node){
                    return nodeMenu;
                }else if(emult instanceof Edge){
                    return edgeMenu;
                }
            }
            // The checks that follow give priority to an active node, then an active edge, then a
            // point inside the selection, and otherwise the main menu.
            if(sel){
                e.editor().select(e.x,e.y,edge_range,Selection.Mode.REPLACE_IF_NEW); // doInvalidate implied
            }

            if(e.selection().activeNode!=null){
                rv= nodeMenu;
            }else if(e.selection().activeEdge!=null){
                rv= edgeMenu;
            }else if(e.selection().contains(e.x,e.y)){
                rv= selectMenu;
            }else{
                rv= mainMenu;
            }
        }
        return rv;
    }

    // id: 0 single node, 1 single frame, 2 multiple selection, 3 edge, 4 alignment
    void showMiscMenu(int id,float x,float y){
        // currMisc is set before the menu is shown so that the selection callback can interpret
        // the category numbers.
        currMisc= id;
        int lst[][]= null;
        switch(id){
        case 0: lst= new int[][]{selectMisc,orderMisc,nodeMisc}; break;
        case 1: lst= new int[][]{selectMisc,frameMisc}; break;
        case 2: lst= new int[][]{selectMisc,orderMisc}; break;
        case 3: lst= new int[][]{edgeMisc}; break;
        case 4: lst= new int[][]{alignHorizMisc,alignVertMisc}; break;
        }
        miscMenu.showMenu(dv,lst,this,(int)x,(int)y);
    }

    private void activateMainMenu(RadialMenu.Item itm){
        switch(itm.getId()){
        case RM_MAIN_NODE:
            ViewTransform vp= dv.getViewTransform();
            // The menu's screen centre is converted back to diagram coordinates, so the new node
            // lands where the menu was opened.
            MakeNode ncmd= new MakeNode(dv.getEditor(),vp.unTransformX(mainMenu.getX()),vp.unTransformY(mainMenu.getY()));
            dv.dc.runCommand(ncmd);
            // The editor prompt needs the preference on and the new node's display text to be
            // non-empty after trimming.
            if(DiagramApp.prefs.PROMPT_ON_NODE_CREATE && ncmd.node.text.displayText.trim().length()>0){
                Intent in= DiagramApp.appContext
                    .buildNodeEditIntent(
                            parent.getActivity(),
                            true);
                parent.getActivity().startActivity(in);
            }
            break;
        case RM_MAIN_EDGE:
            parent.edgeMode.enable();
            TutorialDialog.manager.launch(4,parent.getActivity());
            break;
        case RM_MAIN_SELECT:
            parent.selectMode.enable();
            TutorialDialog.manager.launch(6,parent.getActivity());
            break;
        }
    }

    private void activateNodeMenu(RadialMenu.Item itm){
        int[] ids;
        switch(itm.getId()){
        case RM_NODE_PICK_STYLE:
            // The style browser is opened only if it is hidden. Tab 0 is used here and tab 1 in
            // the edge menu, matching the which values 0 and 1 passed to styleEditAddDialog.
            if(DiagramApp.isStyleBrowserHidden()) {
                parent.toggleStyleBrowser();
            }
            parent.sbrowse.setTab(0,false);
            break;
        case RM_NODE_EDIT_STYLE:
            ids= parent.sbrowse.getNodeStylesFromDiagram();
            // The dialog is skipped when the diagram gives no node style ids.
            if(ids!=null && ids.length>0){
                styleEditAddDialog(0,ids);
            }
            break;
        case RM_NODE_DUP:
            {
                Duplicate dcmd= new Duplicate(dv.getEditor(),20,20);
                dv.dc.runCommand(dcmd);
            }
            break;
        case RM_NODE_DEL:
            askDelete();
            break;
        case RM_NODE_MISC:
            Selection selection= dv.getSelection();
            // Layout choice: exactly one selected node gives 1 if there is an active frame and 0
            // if not. Any other count, for example three nodes, gives 2.
            if(selection.nodes.size()==1){
                if(selection.activeFrame!=null){
                    showMiscMenu(1,nodeMenu.getX(),nodeMenu.getY());
                }else{
                    showMiscMenu(0,nodeMenu.getX(),nodeMenu.getY());
                }
            }else{
                showMiscMenu(2,nodeMenu.getX(),nodeMenu.getY());
            }
            break;
        }
    }

    private void activateEdgeMenu(RadialMenu.Item itm){
        int[] ids;
        switch(itm.getId()){
        case RM_EDGE_PICK_STYLE:
            if(DiagramApp.isStyleBrowserHidden()) {
                parent.toggleStyleBrowser();
            }
            parent.sbrowse.setTab(1,false);
            break;
        case RM_EDGE_EDIT_STYLE:
            ids= parent.sbrowse.getEdgeStylesFromDiagram();
            if(ids!=null && ids.length>0){
                styleEditAddDialog(1,ids);
            }
            break;
        case RM_EDGE_REVERSE:
            // Every edge in the current selection is reversed in one command.
            ReverseEdges recmd= new ReverseEdges(dv.getSelection());
            dv.dc.runCommand(recmd);
            break;
        case RM_EDGE_DEL:
            askDelete();
            break;
        }
    }

    private void activateSelectedAreaMenu(RadialMenu.Item itm){
        switch(itm.getId()){
        case RM_SELN_FRAME:
            MakeFrame fcmd= new MakeFrame(dv.getEditor());
            dv.dc.runCommand(fcmd);
            // Unlike the main-menu node, the frame prompt depends only on the preference and not
            // on any text.
            if(DiagramApp.prefs.PROMPT_ON_NODE_CREATE){
                Intent in= DiagramApp.appContext
                    .buildNodeEditIntent(
                            parent.getActivity(),
                            true);
                parent.getActivity().startActivity(in);
            }
            break;
        case RM_SELN_DUP:
            {
                Duplicate dcmd= new Duplicate(dv.getEditor(),20,20);
                dv.dc.runCommand(dcmd);
            }
            break;
        case RM_SELN_DEL:
            askDelete();
            break;
        case RM_SELN_MISC:
            // The selection misc menu always uses the multiple-selection layout.
            showMiscMenu(2,selectMenu.getX(),selectMenu.getY());
            break;
        }
    }

    private void askDelete(){
        // When ASK_ON_DEL is set, deletion runs only on accept, while reject and cancel do
        // nothing. Without the preference, deletion runs at once.
        if(DiagramApp.prefs.ASK_ON_DEL){
            ConfirmDialog dlg= new ConfirmDialog(R.string.del_confirm,R.string.delete,R.string.cancel,new ConfirmDialog.Handler(){
                @Override
                public void onConfirmDialogAccept(DialogFragment dialog) {
                    DeleteSelected dscmd= new DeleteSelected(dv.getEditor());
                    dv.dc.runCommand(dscmd);
                }
                @Override public void onConfirmDialogReject(DialogFragment dialog) {}
                @Override public void onConfirmDialogCancel(DialogFragment dialog) {}
            });
            dlg.go(parent.getFragmentManager(),"ConfirmNodeDelete");
        }else{
            DeleteSelected dscmd= new DeleteSelected(dv.getEditor());
            dv.dc.runCommand(dscmd);
        }
    }
    void activate(RadialMenu.Item itm){
        // This depends on currMenu, so onDragEnd calls it before clearing the gesture state.
        activate(itm,currMenu);
    }
    void activate(RadialMenu.Item itm,RadialMenu menu){
        if(itm==null) return;

        if(menu==mainMenu){
            activateMainMenu(itm);
        }else if(menu==nodeMenu){
            activateNodeMenu(itm);
        }else if(menu==edgeMenu){
            activateEdgeMenu(itm);
        }else if(menu==selectMenu){
            activateSelectedAreaMenu(itm);
        }
    }

    @Override
    public boolean onMiscMenuItemSelected(int category,int index){
        int[] grouping= null;
        // Category numbers are interpreted through the layout stored in currMisc. Layout 3 (edge)
        // has no entry here, so grouping stays null and only the invalidate below runs.
        if(currMisc==(0)){
            if(category==(0)) grouping= selectMisc;
            else if(category==(1)) grouping= orderMisc;
            else if(category==(2)) grouping= nodeMisc;
        }else if(currMisc==(1)){
            if(category==(0)) grouping= selectMisc;
            else if(category==(1)) grouping= frameMisc;
        }else if(currMisc==(2)){
            if(category==(0)) grouping= selectMisc;
            else if(category==(1)) grouping= orderMisc;
        }else if(currMisc==(4)){
            if(category==(0)) grouping= alignHorizMisc;
            else if(category==(1)) grouping= alignVertMisc;
        }
        
        // Groupings are compared by array reference, not by content.
        if(grouping==selectMisc){
            if(index==0){
                dv.dc.runCommand(new MakeFrame(dv.getEditor()));
            }else if(index==1){
                // This opens the alignment layout at the selection menu's position, and
                // showMiscMenu sets currMisc to 4.
                showMiscMenu(4,selectMenu.getX(),selectMenu.getY());
            }
        }else if(grouping==nodeMisc){
            if(index==0){
                dv.dc.runCommand(new NodeToFrame(dv.getEditor()));
            }
        }else if(grouping==orderMisc){
            if(index==0){
                dv.dc.runCommand(new ReOrder(dv.getDiagram(),dv.getSelection().nodes,2147483646)); // to front
            }else if(index==1){
                dv.dc.runCommand(new ReOrder(dv.getDiagram(),dv.getSelection().nodes,0)); // to back
            }
        }else if(grouping==frameMisc){
            if(index==0){
                dv.dc.runCommand(new FrameToNode(dv.getEditor()));
            }
        }else if(grouping==alignHorizMisc || grouping==alignVertMisc){
            // bit 0: vertical; higher bits: spacing mode
            int type= 0;
            // Worked example: vertical with index 2 gives 1|4 = 5, while horizontal with index 0
            // gives 0.
            if(grouping==alignVertMisc) type= 1;
            if(index==1){
                type|= 2;
            }else if(index==2){
                type|= 4;
            }
            dv.dc.runCommand(new AlignNodes(dv.getEditor(),type));
        }

        // The view is redrawn after any selection, whether or not a command ran, and the event is
        // always reported as handled.
        dv.invalidate();
        return true;
    }

    public void styleEditAddDialog(final int which,final int[] inds){
        // With the prompt disabled, the style is edited directly and the last argument is false.
        if(!DiagramApp.prefs.PROMPT_EDIT_ADD_STYLE){
            parent.sbrowse.editStyle(which,inds,false,false);
        }else{
            Resources r= dv.getResources();
            AlertDialog.Builder alert= new AlertDialog.Builder(parent.getActivity());

            final CheckBox cb= new CheckBox(dv.getContext());
            cb.setText(r.getString(R.string.dont_show_again));

            // The multi-effect message is shown only for node styles (which 0) when more than one
            // id is given.
            if(inds.length>1 && which==0){
                alert.setMessage(r.getString(R.string.style_edit_multi_effect));
            }else{
                alert.setMessage(r.getString(R.string.style_edit_effect));
            }
            alert.setView(cb);
            alert.setPositiveButton(r.getString(R.string.edit),new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int id){
                    // When the box is ticked, the in-memory preference is cleared and "styledup"
                    // is stored as false, so later calls skip this dialog. commit() writes
                    // synchronously.
                    if(cb.isChecked()){
                        DiagramApp.prefs.PROMPT_EDIT_ADD_STYLE= false;
                        SharedPreferences prefs= DiagramApp.getPrefs();
                        prefs.edit().putBoolean("styledup",false).commit();
                    }
                    parent.sbrowse.editStyle(which,inds,false,false);
                }
            });
            alert.setNegativeButton(r.getString(R.string.make_duplicate),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    if(cb.isChecked()){
                        DiagramApp.prefs.PROMPT_EDIT_ADD_STYLE= false;
                        SharedPreferences prefs= DiagramApp.getPrefs();
                        prefs.edit().putBoolean("styledup",false).commit();
                    }
                    // The duplicate button differs from the edit button only in passing true as
                    // the last argument.
                    parent.sbrowse.editStyle(which,inds,false,true);
                }
            });
            alert.show();
        }
    }
}
