/*
 * Shows the diagram's node styles and edge styles as tiles on two tabs, where the user can pick,
 * reorder, drag, edit or copy them. Construction inflates the layout, wires the tabs, buttons and
 * tile lists to this object, and sets up the label and buttons. setDiagramContext and setRenderer
 * must then supply the editor and renderer that the two nested providers use to count and draw
 * tiles. When the user picks a tile, that style is assigned to the diagram's selected items
 * through a command and becomes the editor's default. Diagram selection changes flow the other
 * way: they mark the selected items' styles in the lists and switch to the matching tab, and an OK
 * result from the edit activity refreshes those marks.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.command.AssignEdgeStyles;
import com.calbenix.nodecore.command.AssignNodeStyles;
import com.calbenix.nodecore.command.Command;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.ImageTextButton;
import com.calbenix.ui.widget.TileList;

import java.util.HashSet;

public class StyleBrowser extends FrameLayout implements View.OnClickListener, TabHost.OnTabChangeListener, 
	TileList.TileListHandler, DiagramContext.DiagramWatcher, ActivityResultProxy.Handler {

	/**
	 * Tab indexes, also used as indexes into lists and as the type argument of editStyle and
	 * assign.
	 */
	public final static int NSTYLE=0, ESTYLE=1;

	/**
	 * Index 0 is the edit button and index 1 the add/copy button; onClick tells them apart by
	 * identity.
	 */
	ImageTextButton buttons[] = new ImageTextButton[2];
	LinearLayout butbar;
	public TileList lists[] = null;
	TextView label;
	/**
	 * Background color last pushed to the label and lists, compared with the diagram's color so
	 * colors are reapplied only when it changes; starts at 0.
	 */
	int currBg;
	public Activity parent;
	public TabHost tabhost;
	TabWidget tabs;
	NodeStyleProvider nodeStyleProvider = null;
	EdgeStyleProvider edgeStyleProvider = null;
	public DiagramContext dc;
	float dscale;
	/**
	 * Request codes returned by the result proxy for the last launch of each editor; -1 until the
	 * first launch.
	 */
	int nodeStyleEditRequestCode = -1;
	int edgeStyleEditRequestCode = -1;

	public StyleBrowser(Context context) {
		super(context);
		init(context);
	}
	
	public StyleBrowser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setParentActivity(Activity parent) {
		this.parent = parent;
	}
	
	/**
	 * Order matters: the providers must exist before getUIStuff hands them to the lists, and the
	 * views must be found before initHandlers and refreshUI use them. dc is still null here, so
	 * refreshUI skips its color step.
	 */
	public void init(Context context) {

		lists = new TileList[2];
		nodeStyleProvider = new NodeStyleProvider();
		edgeStyleProvider = new EdgeStyleProvider();
		
		dscale = Utils.getDeviceScale(context);
		
		LayoutInflater layoutInflater = 
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.stylebrowse, this);

		getUIStuff(view);
		initHandlers();
		refreshUI(false);
	}
	
	/**
	 * Must run before anything that reads dc, such as refreshUIColors, refreshStyleSelection or a
	 * tile click; until it runs, both providers report zero tiles.
	 */
	public void setDiagramContext(DiagramContext dc) {
		this.dc = dc;
		nodeStyleProvider.setEditor(dc.editor);
		edgeStyleProvider.setEditor(dc.editor);
		refreshUIColors();
	}
	
	/**
	 * Both providers draw tiles and drag shadows through this renderer whenever an editor is set.
	 */
	public void setRenderer(DiagramRenderer r){
		nodeStyleProvider.setRenderer(r);
		edgeStyleProvider.setRenderer(r);
	}
	
	public void refreshUIColors() {
		// Text color comes from the shared theme, while the background follows the diagram, so the
		// previews appear on the same color as the canvas.
		if (currBg != dc.diagram.bgColor) {
			currBg = dc.diagram.bgColor;
			label.setTextColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
			label.setBackgroundColor(currBg);
			lists[0].setBgColor(currBg);
			lists[1].setBgColor(currBg);
		}
	}
	
	/**
	 * Rearranges the same child views by replacing their RelativeLayout params. With yes false,
	 * the button bar is a column on the right, the label runs along the bottom to its left, the
	 * tab host fills the rest, and the tiles scroll horizontally. With yes true, the button bar is
	 * a row at the bottom with the label above it, and the tiles are laid out vertically.
	 */
	public void setVertical(boolean yes) {
		if (!yes) {
			butbar.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	        		LayoutParams.WRAP_CONTENT,
	        		LayoutParams.MATCH_PARENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        butbar.setLayoutParams(lp);
	        
	        buttons[0].setVertical(true);
	        buttons[1].setVertical(true);

	        lp = new RelativeLayout.LayoutParams(
	        		LayoutParams.MATCH_PARENT,
	        		LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        lp.addRule(RelativeLayout.LEFT_OF, R.id.butbar);
			label.setLayoutParams(lp);
	        
	        lp = new RelativeLayout.LayoutParams(
	        		LayoutParams.MATCH_PARENT,
	        		LayoutParams.MATCH_PARENT);
	        lp.addRule(RelativeLayout.LEFT_OF, R.id.butbar);
	        lp.addRule(RelativeLayout.ABOVE, R.id.slabel);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tabhost.setLayoutParams(lp);
	        
			lists[0].setHorizontal(true);
			lists[1].setHorizontal(true);
		}
		else {
			butbar.setOrientation(LinearLayout.HORIZONTAL);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
	        		LayoutParams.MATCH_PARENT,
	        		LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        butbar.setLayoutParams(lp);
	        
	        lp = new RelativeLayout.LayoutParams(
	        		LayoutParams.MATCH_PARENT,
	        		LayoutParams.WRAP_CONTENT);
	        lp.addRule(RelativeLayout.ABOVE, R.id.butbar);
			label.setLayoutParams(lp);
	        
	        lp = new RelativeLayout.LayoutParams(
	        		LayoutParams.MATCH_PARENT,
	        		LayoutParams.MATCH_PARENT);
	        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        lp.addRule(RelativeLayout.ABOVE, R.id.slabel);
			tabhost.setLayoutParams(lp);
	        
			tabs.setOrientation(LinearLayout.HORIZONTAL);
	        
			lists[0].setHorizontal(false);
			lists[1].setHorizontal(false);
	        
	        buttons[0].setVertical(false);
	        buttons[1].setVertical(false);
		}
	}
	
	/**
	 * With stay true the tab widget is disabled; nothing in this class enables it again.
	 */
	public void setTab(int which, boolean stay) {
        tabhost.setCurrentTab(which);
        if (stay)
        	tabs.setEnabled(false);
        invalidate();
	}
	
	/**
	 * indices is null when nothing of that kind is selected and is passed unchanged to
	 * TileList.select.
	 */
	public void setSelection(int[] indices, int tab) {

		lists[tab].select(indices, 0);
		
	}
	
	public int getCurrentTab() {
		return tabhost.getCurrentTab();
	}
	
	/**
	 * Returns indexes of the selected nodes' styles, with the active node's style first and then
	 * the other distinct styles in HashSet order; null if no nodes are selected. Example: the
	 * active node uses style 2 and the others use 2, 5 and 5, which gives [2, 5]. In frame mode
	 * only the active frame's style is returned.
	 */
	public int[] getNodeStylesFromDiagram() {
		Selection selection = dc.editor.getSelection();
		Diagram diagram = dc.diagram;
		int activeIndex;
		if(selection.hasNodes()){
			if(selection.activeNode != null)
				activeIndex = diagram.nodeStyles.indexOf(selection.activeNode.style);
			else
				activeIndex = -1;
			int[] out;
			// The set drops duplicates and skips the active style, so that style appears only
			// once, at position 0.
			if(!selection.frameMode()){
				HashSet<Integer> otherIndices = new HashSet<Integer>();
				for(Node n : selection.nodes){
					int sIndex = diagram.nodeStyles.indexOf(n.style);
					if(sIndex != activeIndex)
						otherIndices.add(sIndex);
				}
				int pos;
				// With no active node activeIndex is -1, so no slot is reserved at the front.
				if(activeIndex < 0){
					pos = 0;
					out = new int[otherIndices.size()];
				}
				else{ 
					pos = 1;
					out = new int[otherIndices.size() + 1];
					out[0] = activeIndex;
				}
				for(Integer i : otherIndices){
					out[pos] = i;
					pos++;
				}
			}
			else{
				out = new int[]{diagram.nodeStyles.indexOf(selection.activeFrame.style)};
			}
			return out;
		}	
		
		return null;
	}
	
	/**
	 * Returns the distinct styles of the selected edges as indexes in HashSet order, so the order
	 * can differ between calls; null if no edges are selected.
	 */
	public int[] getEdgeStylesFromDiagram() {
		Selection selection = dc.editor.getSelection();
		if(selection.hasEdges()){
			HashSet<EdgeStyle> styles = new HashSet<EdgeStyle>();
			for(Edge e : dc.editor.getSelection().edges)
				styles.add(e.style);
			int[] out = new int[styles.size()];
			int pos = 0;
			for(EdgeStyle s : styles){
				out[pos] = dc.diagram.edgeStyles.indexOf(s);
				pos++;
			}
			return out;
		}
			
		return null;
	}
	
	/**
	 * Copies the styles of the canvas selection into the list's marks, so the tiles mirror what is
	 * selected in the diagram.
	 */
	public void updateSelection(int which) {
		int[] selection = null;

		if (which == NSTYLE) {
			selection = getNodeStylesFromDiagram();
		}
		else if (which == ESTYLE) {
			selection = getEdgeStylesFromDiagram();
		}

		setSelection(selection, which);
	}
	
	/**
	 * Clamps the editor's default indexes after the style lists shrink and clears that list's
	 * marks. Example: 4 edge styles with currEdgeStyle 6 gives 3; an empty style list gives -1.
	 */
	private void validateSelectionAndDefaults(){
		if(dc.diagram.edgeStyles.size() <= dc.editor.currEdgeStyle){
			dc.editor.currEdgeStyle = dc.diagram.edgeStyles.size() - 1;
			lists[ESTYLE].select(null, 0);
		}
		
		if(dc.diagram.nodeStyles.size() <= dc.editor.currNodeStyle){
			dc.editor.currNodeStyle = dc.diagram.nodeStyles.size() - 1;
			lists[NSTYLE].select(null, 0);
		}
	}

	@Override
	public void onDiagramSelectionChanged(DiagramContext dc, boolean fromUser) {
		refreshStyleSelection();
	}
	
	/**
	 * Defaults are clamped before the marks are rebuilt. The tab choice prefers an active node,
	 * then an active edge, then any selected nodes, then any selected edges; with nothing selected
	 * the current tab stays.
	 */
	public void refreshStyleSelection(){
		int currTab = getCurrentTab();
		validateSelectionAndDefaults();
		updateSelection(NSTYLE);
		updateSelection(ESTYLE);
        if (dc.editor.getSelection().activeNode != null)
        	currTab = NSTYLE;
        else if (dc.editor.getSelection().activeEdge != null)
        	currTab = ESTYLE;
        else if (dc.editor.getSelection().hasNodes()) {
        	currTab = NSTYLE;
        }
        else if (dc.editor.getSelection().hasEdges()) {
        	currTab = ESTYLE;
        }

        setTab(currTab, false);
	}

	/**
	 * Tab indexes follow the order of addTab, so the node tab must be added first to match NSTYLE
	 * 0 and ESTYLE 1. Both lists share the metrics from preferences and allow reordering and
	 * drag-and-drop.
	 */
	public void getUIStuff(View view) {
		
		tabhost = (TabHost)view.findViewById(R.id.tabhost);
		// A TabHost found by id rather than hosted by a TabActivity needs setup before tabs can be
		// added.
		tabhost.setup();
		tabs = tabhost.getTabWidget();
		tabhost.addTab(tabhost.newTabSpec("node").setIndicator(getResources().getString(R.string.node))
				.setContent(R.id.tab1));
        tabhost.addTab(tabhost.newTabSpec("edge").setIndicator(getResources().getString(R.string.edge))
				.setContent(R.id.tab2));
        lists[NSTYLE] = (TileList)view.findViewById(R.id.nodeList);
        lists[NSTYLE].setProvider(nodeStyleProvider);
        lists[NSTYLE].canReorder = true;
        lists[NSTYLE].setDragDrop(true);
        lists[NSTYLE].setMetrics(DiagramApp.prefs.styleBrowserMetrics);
        
        lists[ESTYLE] = (TileList)view.findViewById(R.id.edgeList);
        lists[ESTYLE].setProvider(edgeStyleProvider);
        lists[ESTYLE].canReorder = true;
        lists[ESTYLE].setDragDrop(true);
        lists[ESTYLE].setMetrics(DiagramApp.prefs.styleBrowserMetrics);
        
		label = (TextView)view.findViewById(R.id.slabel);
		buttons[0] = (ImageTextButton)view.findViewById(R.id.editbut);
		buttons[1] = (ImageTextButton)view.findViewById(R.id.addbut);
		butbar = (LinearLayout)view.findViewById(R.id.butbar);
	}
	
	public void initHandlers() {
        tabhost.setOnTabChangedListener(this);
        
        for (int i=0; i< buttons.length; i++) {
        	buttons[i].setOnClickListener(this);
        	buttons[i].setMinEms(3);
        }
        
        lists[NSTYLE].setTileListHandler(this);
        lists[ESTYLE].setTileListHandler(this);
	}
	
	/**
	 * After either action the current list is invalidated so its tiles redraw.
	 */
	public void onClick(View view) {

		if (view == buttons[0]) {
			editStyle(tabhost.getCurrentTab());
		}
		else if (view == buttons[1]) {
			addCopyStyle(tabhost.getCurrentTab());
		}
		
		lists[tabhost.getCurrentTab()].invalidate();
	}

	public void editStyle(int which) {
		editStyle(which, lists[which].getSelected(), false, false);
	}
	
	/**
	 * Opens the editor for a new style seeded from the marked styles. shapeFirst is true only on
	 * the node tab with zero or one mark: node tab with [3] gives true, node tab with [1, 4] gives
	 * false, and the edge tab always gives false.
	 */
	public void addCopyStyle(int which){
		int[] selection = lists[which].getSelected();
		editStyle(which, selection, which == 0 && selection.length <= 1, true);		
	}
	
	/**
	 * Launches the style editor activity through the shared proxy, which later calls
	 * handleActivityResult on this object; the request code it returns is stored per style type.
	 */
	public void editStyle(int type, int[] ids, boolean shapeFirst, boolean isNew) {
		if(type == NSTYLE){
			Intent intent = DiagramApp.appContext.buildNodeStyleEditIntent(parent, ids, shapeFirst, isNew);
			nodeStyleEditRequestCode = DiagramApp.activityResultProxy.startActivityForResult(parent, this, intent);
		}
		else if(type == ESTYLE){
			Intent intent = DiagramApp.appContext.buildEdgeStyleEditIntent(parent, ids, isNew);
			edgeStyleEditRequestCode = DiagramApp.activityResultProxy.startActivityForResult(parent, this, intent);
		}
	}
	
	/**
	 * Makes the first index yielded by the selected collection the default for new items; with no
	 * marks the default is left unchanged.
	 */
	public void setDefault(int tab) {
		if (lists[tab].selected.size() > 0) {
			if (tab == NSTYLE)
				dc.editor.currNodeStyle = (int)lists[tab].selected.iterator().next();
			else
				dc.editor.currEdgeStyle = (int)lists[tab].selected.iterator().next();
		}
	}

	@Override
	public void handleActivityResult(Activity caller, int requestCode, int resultCode, Intent data) {
		// Any OK result, from either editor, refreshes the marks and tab for both lists; other
		// results do nothing.
		if(resultCode == Activity.RESULT_OK){
			refreshStyleSelection();
		}
	}

	/**
	 * Resets the label, button images and counts for the tab now shown.
	 */
	public void onTabChanged(String tabid) {
		refreshUI(false);
	}
	
	/**
	 * Joins the names of the marked styles with ", " in the collection's iteration order. Example:
	 * marks 0 and 2, named A and C, give "A, C". No marks give an empty string.
	 */
	public String getNameString(int which) {
		String strn = "";
		int count = 0;
		for (int sId : lists[which].selected) {
			String name;
			if(which == NSTYLE)
				name = dc.diagram.nodeStyles.get(sId).name;
			else 
				name = dc.diagram.edgeStyles.get(sId).name;
			if (count ==0) {
				strn += name;
			}
			else {
				strn += ", " + name;
				
			}
			count++;
		}
		return strn;
	}

	/**
	 * reset clears both lists' marks and scroll positions and sets both defaults to 0; because
	 * that writes through dc, reset needs setDiagramContext to have run.
	 */
	public void refreshUI(boolean reset) {

		String butTxt = " ";
		
		if (reset) {
			lists[NSTYLE].selected.clear();
			lists[ESTYLE].selected.clear();
			dc.editor.currNodeStyle = 0;
			dc.editor.currEdgeStyle = 0;
			lists[NSTYLE].scroll = 0;
			lists[ESTYLE].scroll = 0;
		}
		
		int tab = tabhost.getCurrentTab();
		String labelText = getNameString(tab);
		// The edit button is enabled with one or more marks. The count suffix shows only for two
		// or more: 3 marks give " (3)", otherwise the text is a single space. Both buttons get the
		// same text.
		if (lists[tab].selected.size() > 1) {
			buttons[0].setEnabled(true);
			butTxt = " (" + String.valueOf(lists[tab].selected.size()) + ")";
		}
		else if (lists[tab].selected.size() > 0) {
			buttons[0].setEnabled(true);			
		}
		else {
			buttons[0].setEnabled(false);	
		}
		buttons[0].setText(butTxt);
		buttons[1].setText(butTxt);
		
		label.setText(labelText);		
		if (tab == 0) {
			buttons[0].setImage(R.drawable.editnstyle);
			buttons[1].setImage(R.drawable.newnstyle);
		}
		else {
			buttons[0].setImage(R.drawable.editestyle);			
			buttons[1].setImage(R.drawable.newestyle);			
		}
		
		// dc is null during construction, so colors are applied only once a context is set.
		if (dc != null) {
			if (dc.diagram.bgColor != currBg)
				refreshUIColors();
		}
	}

	/**
	 * Only user changes write to the diagram. A changed pick that is not the start of a drag
	 * assigns that style to the selected items, and the pick becomes the default. Changes made by
	 * the program only refresh the label and buttons.
	 */
	@Override //TileListHandler
	public void onTileSelectionChanged(
			TileList tlst, 
			boolean fromUser, 
			boolean dif,
			boolean dragStart) {
		
		if(fromUser){
			int tab = tabhost.getCurrentTab();
			
			if(dif && !dragStart)
				assign(tab, tlst.getSelectedOne());

			setDefault(tab);
			tlst.invalidate();
		}
		
		refreshUI(false);
	}

	@Override
	public void onTileReorderFinish() {
		
	}
	
	@Override //TileListHandler
	public boolean onTileLongClicked(int index) {
		return false;
	}

	
	/**
	 * A negative selection means no tile and does nothing. The style is applied through a command
	 * run by dc, not by changing the items directly.
	 */
	public void assign(int type, int selection) {
		if (selection >= 0)
			if (type == NSTYLE) {
				AssignNodeStyles ansCmd = new AssignNodeStyles(dc.editor, selection);	
				dc.runCommand(ansCmd);
			}
			else if (type == ESTYLE) {
				AssignEdgeStyles aesCmd = new AssignEdgeStyles(dc.editor, selection);
				dc.runCommand(aesCmd);
			}
	}

	/**
	 * Clears the canvas selection before a style tile is dragged out.
	 */
	@Override
	public void onTileBeforeDrag() {
		if(dc.editor != null)
			dc.editor.getSelection().clear();
	}

	/**
	 * A double click opens the editor only when at least one tile is marked.
	 */
	@Override
	public void onTileDoubleClicked() {
		if (lists[tabhost.getCurrentTab()].selected.size() > 0) {
			editStyle(tabhost.getCurrentTab());
		}
	}

	@Override
	public void onTileLongClickCancelled() {
		
	}
	
	@Override 
	public void onDiagramCommand(DiagramContext dc, Command cmd, boolean external) {}
	
	/**
	 * Feeds node-style tiles to a TileList. Count, drawing, the current index, reordering and drag
	 * shadows all read the editor's diagram and report nothing while no editor is set.
	 */
	public static class NodeStyleProvider implements TileList.TileProvider {
		
		DiagramEditor editor = null;
		DiagramRenderer renderer;
		/**
		 * One draw context is reused for every tile; the canvas is set before drawing and cleared
		 * after, so the context holds no canvas between calls.
		 */
		DiagramView.DrawContext draw = new DiagramView.DrawContext();
		
		public NodeStyleProvider(){
			draw.viewXform = new ViewTransform();
		}
		
		public void setEditor(DiagramEditor e){
			editor = e;
		}
		
		public void setRenderer(DiagramRenderer r){
			renderer = r;
		}

		@Override
		public int count() {
			return editor == null ? 0 : editor.getDiagram().nodeStyles.size();
		}

		@Override
		public void draw(Canvas canvas, int n, float x, float y, float w,
				float h, TileList parent) {
			if(editor != null){
				draw.canvas = canvas;
				draw.bgColor = parent.getBgColor();
		        // The view transform is given the tile's width and height before the style preview
		        // is drawn into it.
		        draw.viewXform.setWH(w, h);
		        renderer.drawNodeStyle(
		        		draw, 
		        		editor.getDiagram().nodeStyles.get(n),
		        		x, y, w, h, 
		        		parent.getScale());
		        draw.canvas = null;
			}
		}

		@Override
		public int getCurrent() {
			return editor == null ? -1 : editor.currNodeStyle;
		}

		/**
		 * Moves the style at from to position to by shifting the styles in between one slot.
		 * Example: [A,B,C,D] moved from 0 to 2 gives [B,C,A,D]. The moved style becomes the
		 * default. Nodes hold style objects, not indexes, so no node changes its style.
		 */
		@Override
		public boolean reorderItem(int from, int to) {
			if(editor != null) {
				Diagram diagram = editor.getDiagram();
				NodeStyle s = diagram.nodeStyles.get(from);
				if(to > from){
					for(int i = from; i < to; i++)
						diagram.nodeStyles.set(i, diagram.nodeStyles.get(i + 1));
				}
				else {
					for(int i = from; i > to; i--)
						diagram.nodeStyles.set(i, diagram.nodeStyles.get(i - 1));
				}
				diagram.nodeStyles.set(to, s);
				editor.currNodeStyle = to;
				return true;
			}
			return false;
		}
		
		@Override
		public void postDraw(View v, long start){

			// Keep redrawing while images referenced by the styles are still loading
			if(editor.getDiagram().imgStore.wasLoadingAt(start))
				v.postInvalidateDelayed(100);

		}

		/**
		 * The index is tagged with NSTYLE so a drop can tell node styles from edge styles.
		 */
		@Override
		public ClipData getDragData(TileList parent, int index) {
			return DiagramView.buildDragDataForStyle(NSTYLE, index);
		}
		
		@Override
		public DragShadowBuilder getDragShadowBuilder(int index, int w, int h, TileList tl){
			return editor == null ? null : new NodeStyle.DragBuilder(renderer, editor.getDiagram().nodeStyles.get(index), w, h, tl.getScale());
		}
	}
	
	/**
	 * Edge-style counterpart of NodeStyleProvider; it does not size the view transform before
	 * drawing and does no delayed redraw after it.
	 */
	public static class EdgeStyleProvider implements TileList.TileProvider {
		
		DiagramEditor editor = null;
		DiagramRenderer renderer;
		private DiagramView.DrawContext draw = new DiagramView.DrawContext();
		
		public EdgeStyleProvider(){
			draw.viewXform = new ViewTransform();
		}
		
		public void setEditor(DiagramEditor e){
			editor = e;
		}
		
		public void setRenderer(DiagramRenderer r){
			renderer = r;
		}

		@Override
		public int count() {
			return editor == null ? 0 : editor.getDiagram().edgeStyles.size();
		}

		@Override
		public void draw(Canvas canvas, int n, float x, float y, float w,
				float h, TileList parent) {
			if(editor != null){
				draw.canvas = canvas;
				draw.bgColor = parent.getBgColor();
		        renderer.drawEdgeStyle(
		        		draw, 
		        		editor.getDiagram().edgeStyles.get(n),
		        		x, y, w, h, 
		        		parent.getScale());
		        draw.canvas = null;
			}
		}

		@Override
		public int getCurrent() {
			return editor == null ? -1 : editor.currEdgeStyle;
		}

		/**
		 * Uses the same shifting move as node styles. Example: [A,B,C,D] moved from 3 to 1 gives
		 * [A,D,B,C], and the moved style becomes the default.
		 */
		@Override
		public boolean reorderItem(int from, int to) {
			if(editor == null)
				return false;

			Diagram diagram = editor.getDiagram();
			EdgeStyle s = diagram.edgeStyles.get(from);
			if(to > from){
				for(int i = from; i < to; i++)
					diagram.edgeStyles.set(i, diagram.edgeStyles.get(i + 1));
			}
			else {
				for(int i = from; i > to; i--)
					diagram.edgeStyles.set(i, diagram.edgeStyles.get(i - 1));
			}
			diagram.edgeStyles.set(to, s);
			editor.currEdgeStyle = to;
			return true;
		}
		
		@Override
		public void postDraw(View v, long start){}

		@Override
		public ClipData getDragData(TileList parent, int index) {
			return DiagramView.buildDragDataForStyle(ESTYLE, index);
		}
		
		/**
		 * Returns null while no editor is set; EdgeStyle.DragBuilder takes the style before the
		 * renderer, the reverse of the node-style builder.
		 */
		@Override
		public DragShadowBuilder getDragShadowBuilder(int index, int w, int h, TileList tl){
			return editor == null ? null : new EdgeStyle.DragBuilder(editor.getDiagram().edgeStyles.get(index), renderer, w, h, tl.getScale());
		}
		
	}

}
