/*
 * Applies a set of node properties to one node as an undoable command: rotation, text, wrapping
 * and image, plus fixed width, fixed height and edge fitting for frame nodes (type 2). run()
 * snapshots the node's current values into a Values object and stops as a no-op when nothing
 * differs. Otherwise it records the pivot and frame geometry and applies the new values, and
 * undo() and redo() reapply the old or new Values. For non-frame nodes each application keeps the
 * previous bounding box, adjusts the pivot in rotateBounds and recalculates the node before the
 * layer's frames and edges are refreshed.
 */
package com.calbenix.nodecore.command;

import android.graphics.RectF;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.utils.ImageStore;

public class EditNode extends Command {

	Command.FrameChange     frameChange = null;
	Selection               selection   = null;
    Diagram diagram = null;
	DiagramData             level       = null;
	Node                    node        = null;
	float                   newRot;
	float                   origRot;
	String                  newText;
	String                  origText;	
	Values					newVals = null;
	Values					origVals = null;
	float					origPx;
	float					origPy;

	public EditNode(Diagram diagram, DiagramData level, Selection selection, Node n, Values vals) {
		super("EditNode");
		this.node = n;
		this.newVals = vals;
        this.diagram = diagram;
		this.selection  = selection;
		this.level = level;
	}
    public EditNode(Diagram diagram, Selection selection, Node n, Values vals) {
        // The layer is looked up from the diagram when not given.
        this(diagram, diagram.findLayerFor(n), selection, n, vals);
    }
	
	@Override
	public void run() {
		origVals = new Values(node);

		// When the requested values equal the current ones, the command is marked a no-op and no
		// geometry is recorded.
		if (origVals.sameAs(newVals)) {
			noOp = true;
			return;
		}

		origPx = node.px;
		origPy = node.py;
		origRot = origVals.rot;
		newRot = newVals.rot;
		frameChange = new Command.FrameChange(level);
		
		// The box is copied before apply and put back for non-frame nodes, so rotateBounds works
		// from the box as it was before the values were applied.
		RectF tbox = new RectF(node.bbox);
		newVals.apply(node);
		if (node.type() != 2) {
			node.bbox.set(tbox);
			rotateBounds();
			node.recalc(true, false);
		}
		
		level.updateFrames(true, false);		
		level.dirtyEdges();
		selection.recalcBounds();
	}

	/**
	 * When the rotation changes by an odd number of quarter turns, resets the
	 * node's pivot to the centre of its swapped bounds, or to zero when it is
	 * within half a unit of the node's own centre.
	 */
	public void rotateBounds() {

		// Counts quarter turns between old and new rotation: going from 0 to π/2 gives 1 (odd,
		// pivot swapped), while 0 to π gives 2 (even, pivot unchanged).
		long numRots = Math.round(Math.abs(origRot - newRot) / (Math.PI / 2));		
		if ((numRots % 2) > 0) {		// switching from horiz to vert and vice versa
			node.px = node.bbox.height() / 2;
			node.py = node.bbox.width() / 2;			
			if (Math.abs(node.px - node.bw / 2) < 0.5f) node.px = 0;
			if (Math.abs(node.py - node.bh / 2) < 0.5f) node.py = 0;
		}
	}

	@Override
	public void undo() {
		RectF tbox = new RectF(node.bbox);
		// The pivot is restored explicitly before apply, since rotateBounds may have overwritten
		// it.
		node.px = origPx;
		node.py = origPy;
		origVals.apply(node);
		if (node.type() != 2) {
			node.bbox.set(tbox);
			rotateBounds();
			node.recalc(true, false);
		}
		// frameChange is only set in run() after the no-op check, so undo depends on run() having
		// applied a change.
		frameChange.restore();
		level.updateFrames(false, false);		
		level.dirtyEdges();
		if (selection != null) selection.recalcBounds();
	}

	@Override
	public void redo() {
		RectF tbox = new RectF(node.bbox);
		newVals.apply(node);
		if (node.type() != 2) {
			node.bbox.set(tbox);
			rotateBounds();
			node.recalc(true, false);
		}
		level.updateFrames(true, false);
		level.dirtyEdges();
		if (selection != null) selection.recalcBounds();
	}
	
	public static class Values {
		public float rot = 0;
		public String text;
		public boolean wrap;
		public boolean frameFixedW = false;
		public boolean frameFixedH = false;
		public boolean frameEdge = true;
		public ImageStore.Image img = null;

		
		public Values() {
			wrap = false;
		}
		/**
		 * Frame-specific flags are read only for frame nodes; other nodes keep the defaults (not
		 * fixed, frameEdge true).
		 */
		public Values(Node node) {
			wrap = node.text.wrapping;
			text = new String(node.text.text);
			rot = node.rot;
			if (node.type() == 2) {
				frameFixedW = ((FrameNode) node).fixedW();
				frameFixedH = ((FrameNode) node).fixedH();
				frameEdge = ((FrameNode) node).fitEdges;
			}
			img = node.img;
		}
		
		public void apply(Node node) {
			node.rot = rot;
			if (node.type() == 2) {
				((FrameNode) node).setFixedW(frameFixedW);
				((FrameNode) node).setFixedH(frameFixedH);
				((FrameNode) node).fitEdges = frameEdge;
			}
			node.text.wrapping = wrap;
			node.img = img;
			node.setText(text);
		}
		
		public boolean sameAs(Values v) {
			// Images are compared by reference and text with equals called on this object's text,
			// which is non-null for Values built from a node.
			return	(v.rot == rot) && 
					(text.equals(v.text)) &&
					(v.frameFixedW == frameFixedW) && 
					(v.frameFixedH == frameFixedH) &&
					(v.frameEdge == frameEdge) &&
					(v.img == img) &&
					(v.wrap == wrap);
		}
	}
}
