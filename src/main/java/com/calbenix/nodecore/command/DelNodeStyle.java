/*
 * Deletes one node style by index and moves every node and frame that used it onto a neighbouring
 * style, then recomputes frames and marks edges dirty. The restyled nodes and a frame snapshot are
 * kept so that undo can reinsert the style at its index, restore the old style and restore the
 * frames. A negative index, or fewer than two node styles, makes the command a no-op.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

import java.util.ArrayList;

public class DelNodeStyle extends Command {
	Diagram diagram;
	Selection selection;
	Command.FrameChange frameChange = null;
	ArrayList<Node> nodes = null;
	
	public NodeStyle nodeStyle = null;
	public NodeStyle nodeReass = null;
	public int index;
			
	public DelNodeStyle(Diagram diagram, Selection selection, int id) {
		super("DelNodeStyle");
		this.diagram = diagram; 
		this.selection = selection;
		this.index = id;
		if(index < 0)
			this.noOp = true;
	}
	
	public void undo() {
		diagram.nodeStyles.add(this.index, this.nodeStyle);
		
		int i;
		for(i = 0; i < nodes.size(); i++)
			(nodes.get(i)).setStyle(nodeStyle);
		
		// Frames go back to the snapshot taken before any node was restyled, and are then
		// recomputed so they match the restored styles.
		frameChange.restore();
		
		diagram.updateFrames(false, false);
		diagram.dirtyEdges();
	}
	
	public void redo() {
		int i;
		for(i = 0; i < nodes.size(); i++)
			(nodes.get(i)).setStyle(nodeReass);
		diagram.nodeStyles.remove(nodeStyle);
		diagram.updateFrames(true, false);
		diagram.dirtyEdges();
	}
	
	public void run() {
		if(this.noOp) return;
		
		// The snapshot is taken before any node is restyled. It is taken even when the size check
		// below then marks the command as a no-op.
		frameChange = new Command.FrameChange(diagram);
		
		if(diagram.nodeStyles.size() >= 2) {
			// For example, deleting index 2 reassigns to style 1, and deleting index 0 reassigns
			// to style 1.
			int t = index - 1;
			if(index == 0)
				t = 1;
			nodeStyle = diagram.nodeStyles.get(index);
			nodeReass = diagram.nodeStyles.get(t);
			nodes = new ArrayList<Node>();
			// The scan uses allNodesFrames, so frames that use the deleted style are restyled as
			// well.
			for(Node n : diagram.allNodesFrames()) {
				if(n.style == nodeStyle) {
					nodes.add(n);
					n.setStyle(nodeReass);
				}
			}
		
			diagram.nodeStyles.remove(index);
		
			diagram.updateFrames(true, false);
			diagram.dirtyEdges();
		
			if(selection != null) {
				selection.recalcBounds();
				selection.setParents();
				selection.refreshControlPoints();
			}
			return;
		} else
			this.noOp = true;
	}
	
	public DelNodeStyle(DiagramEditor editor, int id) {
		this(editor.getDiagram(), editor.getSelection(), id);
	}
}
