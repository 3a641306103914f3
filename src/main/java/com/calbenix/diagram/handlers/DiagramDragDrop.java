package com.calbenix.diagram.handlers;

import android.content.ClipData;

import com.calbenix.diagram.DiagramFragment;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.EdgeModeHandler;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.command.AssignEdgeStyles;
import com.calbenix.nodecore.command.AssignNodeStyles;
import com.calbenix.nodecore.edge.Edge;

/**
 * Takes a style tile dragged out of the style browser. While hovering, the node (node style) or
 * edge (edge style) under the pointer becomes the selection; the drop assigns the style to it.
 */
public class DiagramDragDrop extends DiagramEventHandler {
	private DiagramFragment parent;
	private int which = 0;

	/**
	 * edgeMode is what DiagramFragment passes; dropping a style does not depend on it.
	 */
	public DiagramDragDrop(DiagramFragment parent, EdgeModeHandler edgeMode) {
		super(DRAGNDROP);
		this.parent = parent;
	}

	@Override
	public boolean onDragEnter(Event e, int which) {
		if((which != DRAG_DROP_NODESTYLE && which != DRAG_DROP_EDGESTYLE) || !e.canEdit())
			return false;
		this.which = which;
		setDragging(e, true);
		return true;
	}

	/**
	 * Hit-tests as DiagramSelector does and makes the hit the whole selection, or clears it when
	 * nothing of the dragged kind is under the pointer.
	 */
	@Override
	public void onDragHover(Event e) {
		Selection sel = e.selection();
		if(which == DRAG_DROP_NODESTYLE) {
			sel.select(e.editor().findNode(e.x, e.y, 0f), Selection.Mode.REPLACE);
			return;
		}
		Object hit = EditHandler.findItem(e);
		if(hit instanceof Edge)
			sel.select((Edge)hit, Selection.Mode.REPLACE);
		else
			sel.clear();
	}

	@Override
	public void onDragCancel(Event e) {
		which = 0;
		setDragging(e, false);
	}

	/**
	 * Item 0 of the clip is the style index. The last hover made the target the selection; after a
	 * hover over nothing it is empty, so the command is a no-op and records no undo step.
	 */
	@Override
	public void onDragDrop(Event e, ClipData clipData) {
		int style = Integer.parseInt(clipData.getItemAt(0).getText().toString());
		if(which == DRAG_DROP_NODESTYLE)
			e.dc().runCommand(new AssignNodeStyles(e.editor(), style));
		else
			e.dc().runCommand(new AssignEdgeStyles(e.editor(), style));
		onDragCancel(e);
	}

	private void setDragging(Event e, boolean yes) {
		e.editor().dragndropping = yes;
		parent.dview.dragndropping = yes;
	}

}
