/*
 * Deletes one edge style by index and moves every edge that used it onto a neighbouring style. The
 * affected edges are recorded so that undo can put the style back at its old index and restyle
 * those edges. A negative index, or a diagram with fewer than two edge styles, makes the command a
 * no-op.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;

import java.util.ArrayList;

public class DelEdgeStyle extends Command {
	Diagram diagram;
	Selection selection;
	Command.FrameChange frameChange = null;
	ArrayList<Edge> edges = null;
	
	public EdgeStyle edgeStyle = null;
	public EdgeStyle edgeReass = null;
	public int index;
			
	public DelEdgeStyle(Diagram diagram, Selection selection, int id) {
		super("DelEdgeStyle");
		this.diagram = diagram; 
		this.selection = selection;
		this.index = id;
		if(index < 0)
			this.noOp = true;
	}
	
	public void undo() {
		// The style is reinserted at its original index, so the order of the list matches the
		// order before the deletion.
		diagram.edgeStyles.add(this.index, edgeStyle);
		
		int i;
		for(i = 0; i < edges.size(); i++)
			(edges.get(i)).setStyle(edgeStyle);
	}
	
	public void redo() {
		int i;
		for(i = 0; i < edges.size(); i++)
			(edges.get(i)).setStyle(edgeReass);
		// Redo removes the style by object, not by the stored index.
		diagram.edgeStyles.remove(edgeStyle);
	}
	
	public void run() {
		if(this.noOp) return;
		
		frameChange = new Command.FrameChange(diagram);
		
		// At least two styles are required, so that a replacement style remains after the
		// deletion.
		if(diagram.edgeStyles.size() >= 2) {
			// The replacement is the previous style, or style 1 when index 0 is deleted. For
			// example, deleting index 3 reassigns to 2, and deleting index 0 reassigns to 1.
			int t = index - 1;
			if(index == 0)
				t = 1;
			edgeStyle = diagram.edgeStyles.get(index);
			edgeReass = diagram.edgeStyles.get(t);
			edges = new ArrayList<Edge>();
			for(Edge e : diagram.allEdges()) {
				// Edges are matched by identity with the style object, not by name.
				if(e.style == edgeStyle) {
					edges.add(e);
					e.setStyle(edgeReass);
				}
			}
		
			diagram.edgeStyles.remove(index);
		
			if(selection != null) {
				selection.recalcBounds();
				selection.setParents();
				selection.refreshControlPoints();
			}
			return;
		} else
			this.noOp = true;
	}
	
	public DelEdgeStyle(DiagramEditor editor, int id) {
		this(editor.getDiagram(), editor.getSelection(), id);
	}
}
