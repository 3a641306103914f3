/*
 * Deletes the selected nodes, frames and edges from every layer of the diagram. It first adds to
 * the selection every edge whose start or end node is selected, so that those edges go with their
 * nodes. For each layer, a Layer record keeps the removed edges, the removed nodes with their
 * original positions, and a frame snapshot; only layers that lost something are kept. Undo
 * reinserts the nodes at their positions and re-adds the edges; redo removes them again from the
 * selection and the layer.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;

public class DeleteSelected extends Command {
	Diagram diagram;
	Selection selection;
	ArrayList<Layer> layers;
	
	public DeleteSelected(Diagram diagram, Selection selection) {
		super("DeleteSelected");
		this.diagram = diagram;
		this.selection = selection;
	}
	
	/**
	 * orders runs parallel to nodes and holds each node's former index in the layer's node list,
	 * with -1 for a frame taken from the frames list.
	 */
	private static class Layer {
		int id;
		ArrayList<Edge> edges = null;
		ArrayList<Node> nodes = null;
		ArrayList<Integer> orders = null;
		Command.FrameChange frameChange = null;
		
		Layer(int id) { this.id = id; }
	}
	
	public void undo() {
		for(Layer lyr : layers) {
			DiagramData level = diagram.layer(lyr.id);
			if(lyr.nodes != null && lyr.nodes.size() > 0) {
				// Nodes were collected from the highest index down, so walking the list back to
				// front reinserts the lowest position first and keeps the later positions valid.
				// For example, removals at 5 and 2 are stored as [5, 2], and undo inserts at 2 and
				// then at 5.
				for(int i = lyr.nodes.size() - 1; i >= 0; i--)
					level.addNode(lyr.orders.get(i).intValue(), lyr.nodes.get(i));
			}
			if(lyr.edges != null && lyr.edges.size() > 0)
				level.addEdges(lyr.edges);
			lyr.frameChange.restore();
			level.updateFrames(false, false);
		}
	}
		
	public void redo() {
		for(Layer lyr : layers) {
			DiagramData level = diagram.layer(lyr.id);
			// Items are taken out of the selection before they are removed from the layer.
			if(selection != null)
				selection.removeAll(lyr.nodes, lyr.edges);
			if(lyr.edges != null && lyr.edges.size() > 0) 
				level.removeEdges(lyr.edges);
			if(lyr.nodes != null && lyr.nodes.size() > 0) 
				for(Node n : lyr.nodes)
					level.removeNode(n);
			level.updateFrames(false, false);
		}
	}
	
	public void run() {
		// An empty selection makes the command a no-op, and layers stays null.
		if(selection.empty()) { this.noOp = true; return; }
		this.layers = new ArrayList<Layer>();
		// An edge attached to a selected node joins the selection, so it is deleted in every layer
		// together with its node.
		for(Edge te :  diagram.allEdges())
			if(this.selection.contains(te.start) || this.selection.contains(te.end)) 
				this.selection.add(te);
		for(int l = 0; l < this.diagram.layerCount(); l++) {
			Layer delLyr = new Layer(l);
			if(this.selection.hasEdges()) {
				ArrayList<Edge> edges = new ArrayList<Edge>();
				for(Edge te :  this.diagram.layer(l).edges)
					if(selection.contains(te))
						edges.add(te);
				this.diagram.layer(l).removeEdges(edges);
				delLyr.edges = edges;
			}
			if(selection.hasNodes()) {
				ArrayList<Node> lyrNodes = this.diagram.layer(l).nodes;
				delLyr.nodes = new ArrayList<Node>();
				delLyr.orders = new ArrayList<Integer>();
				// The descending scan records the positions that undo replays in reverse.
				for(int n = lyrNodes.size() - 1; n >= 0; n--) {
					if(selection.contains(lyrNodes.get(n))) {
						delLyr.nodes.add(lyrNodes.get(n));
						delLyr.orders.add(n);
					}
				}
				this.diagram.layer(l).removeNonFrameNodes(delLyr.nodes);
				ArrayList<FrameNode> frmNodes = this.diagram.layer(l).frames;
				// Frames are removed by index while the scan walks downward, so each removal
				// leaves the indices still to visit unchanged.
				for(int n = frmNodes.size() - 1; n >= 0; n--) {
					if(selection.contains(frmNodes.get(n))) {
						delLyr.nodes.add(frmNodes.get(n));
						delLyr.orders.add(-1);
						this.diagram.layer(l).frames.remove(n);
					}
				}
			}
			if((delLyr.nodes != null && delLyr.nodes.size() > 0) || (delLyr.edges != null && delLyr.edges.size() > 0)) {
				// The frame snapshot is taken after the items are removed but before the frames
				// are recomputed; undo restores the snapshot after putting the items back.
				delLyr.frameChange = new Command.FrameChange(this.diagram.layer(l));
				this.diagram.layer(l).updateFrames(false, false);
				this.layers.add(delLyr);
			}
		}
		// The selection is cleared because all of its items are now gone from the diagram.
		this.selection.clear();
	}
	
	public DeleteSelected(DiagramEditor editor) {
		this(editor.getDiagram(), editor.getSelection());
	}
}
