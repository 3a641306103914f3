/*
 * Replaces a frame node with an ordinary node built from it as an undoable command, moving each
 * edge end attached to the frame onto the new node. run() creates the node, adds it at position 0,
 * removes the frame, updates frames and relinks edges. undo() swaps the frame back, restores the
 * saved frame geometry and relinks edges, and redo() repeats the swap with the same node object.
 * The selection follows whichever of the two objects is in the layer.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

public class FrameToNode extends Command {

	Command.FrameChange     frameChange = null;
	DiagramData                 level       = null;
    FrameNode frame;
    Node newNode;
    Selection selection = null;

    public FrameToNode(DiagramData level, Selection selection, FrameNode fn) {
        super("FrameToNode");
        this.level = level;
        this.frame = fn;
        this.selection = selection;
    }

	public FrameToNode(DiagramData level, Selection selection) {
        // The selection's active frame is the frame to replace.
        this(level, selection, selection.activeFrame);
	}

    public FrameToNode(DiagramEditor editor) {
        this(editor.getDiagram().findLayerFor(editor.getSelection().activeFrame), editor.getSelection());
    }

	@Override
	public void run() {
		frameChange = new Command.FrameChange(level);
        newNode = new Node(frame);

        // The pivot is set to the frame's centre, so a 100 by 60 box gives (50, 30).
        newNode.px = frame.bbox.width()/2;
        newNode.py = frame.bbox.height()/2;
        level.addNode(0, newNode);
        level.removeNode(frame);
        selection.clear();

        level.updateFrames(true, false);

        // Only this layer's edges are scanned; an edge with both ends on the frame has both moved.
        for (int i=0; i < level.edges.size(); i++) {
            Edge e = level.edges.get(i);
            if (e.start == frame)
                e.setStart(newNode);
            if (e.end == frame)
                e.setEnd(newNode);
        }
        level.dirtyEdges();
        if (selection != null) {
            selection.add(newNode);
            selection.recalcBounds();
        }
	}

	@Override
	public void undo() {
		// The frame is re-added with no position argument, unlike the new node, which run() adds
		// at 0.
		level.addNode(frame);
        level.removeNode(newNode);
        frameChange.restore();

        for (int i=0; i < level.edges.size(); i++) {
            Edge e = level.edges.get(i);
            if (e.start == newNode)
                e.setStart(frame);
            if (e.end == newNode)
                e.setEnd(frame);
        }
        level.dirtyEdges();
        if (selection != null) {
            // The selection is swapped only when it held the replaced node, leaving other selected
            // items alone.
            if (selection.contains(newNode)) {
                selection.remove(newNode);
                selection.add(frame);
            }
            selection.recalcBounds();
        }
	}

	@Override
	public void redo() {
		// Reuses the node built in run(), so edges and the selection refer to the same object
		// across undo and redo.
		level.addNode(0, newNode);
        level.removeNode(frame);
        level.updateFrames(true, false);

        for (int i=0; i < level.edges.size(); i++) {
            Edge e = level.edges.get(i);
            if (e.start == frame)
                e.setStart(newNode);
            if (e.end == frame)
                e.setEnd(newNode);
        }
        level.dirtyEdges();
        if (selection != null) {
            if (selection.contains(frame)) {
                selection.remove(frame);
                selection.add(newNode);
            }
            selection.recalcBounds();
        }
	}
}
