/*
 * Reworks the active diagram's selection and then signals the change through emitSelectionChange.
 * One routine replaces the selection with what Tree.getDownstream collects from each selected
 * node; the other keeps the selection and adds every diagram edge whose start and end are both
 * selected.
 */
package com.calbenix.diagram;

import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.structure.Tree;

import java.util.ArrayList;
import java.util.HashSet;

public class Selectors {
	
	public static void downstream() {
		DiagramContext dc = DiagramApp.getActiveDiagram();
		HashSet<Node> nodes = new HashSet<Node>();
		HashSet<Edge> edges = new HashSet<Edge>();
		
		Selection selection = dc.editor.getSelection(); 
		for(Node node : selection.nodes) {
			Tree.getDownstream(node, nodes, edges, -1);
		}

		// The selection is cleared only after every selected node has been walked, because the
		// loop above reads selection.nodes as its starting points.
		selection.clear();
		selection.addEdges(edges, false);
		selection.addNodes(nodes, true);
		
		dc.emitSelectionChange();
	}
	
	public static void internalEdges() {
		DiagramContext dc = DiagramApp.getActiveDiagram();
		ArrayList<Edge> edges = new ArrayList<Edge>();

		Selection selection = dc.editor.getSelection(); 
		for(Edge edge : dc.diagram.allEdges()) {
			if(selection.contains(edge.start) && selection.contains(edge.end)) {
				edges.add(edge);
			}
		}
		
		// The selection is extended only when at least one edge qualifies, but listeners are
		// notified either way.
		if(edges.size() > 0) {
			selection.addEdges(edges, false);
		}
		dc.emitSelectionChange();
	}
	
}
