/*
 * Copies the selected nodes, frames and edges within one level, moves the copies by (dx, dy) and
 * makes them the new selection. Each original node or frame is mapped to its copy, so a copied
 * edge connects to the copies wherever they exist. A frame snapshot is taken before anything is
 * added and recorded after everything has moved; undo restores it and redo reapplies it.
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
import java.util.HashMap;

public class Duplicate extends Command {
	Diagram diagram;
	DiagramData level;
	Command.FrameChange frameChange = null;
	float offsX, offsY;
	ArrayList<Node> newNodes = null;
	ArrayList<FrameNode> newFrames = null;
	ArrayList<Edge> newEdges = null;
	Selection selection = null;
	
	public Duplicate(Diagram diagram, DiagramData data, Selection selection, float dx, float dy) {
		super("Duplicate");
		this.diagram = diagram;
		this.selection = selection;
		this.level = data;
		this.offsX = dx;
		this.offsY = dy;
	}
	
	/**
	 * Copies leave the selection first; the level then drops edges before nodes and frames.
	 */
	public void undo() {
		if(selection != null)
			selection.removeAll(this.newNodes, this.newEdges);
		level.removeEdges(this.newEdges);
		level.removeNonFrameNodes(this.newNodes);
		level.removeFrames(this.newFrames);
		frameChange.restore();
	}
	
	public void redo() {
		// Redo re-adds the same copy objects, which are already at their offset positions.
		level.addNodes(this.newNodes);
		level.addNodes(this.newFrames);
		level.addEdges(this.newEdges);
		frameChange.reapplyChanges();
	}
	
	public void run() {
		// Frames are captured before any copy is added; undo restores them and redo reapplies them.
		frameChange = new Command.FrameChange(this.level);
		this.newNodes = new ArrayList<Node>();
		this.newFrames = new ArrayList<FrameNode>();
		this.newEdges = new ArrayList<Edge>();
		HashMap<Node, Node> oldNewMap = new HashMap<Node, Node>();
		Node tn, tn2;
		Edge te;
		boolean manip;
		Node activeNode = null;
		Node activeFrame = null;
		Edge activeEdge = null;
		
		for(Node n : this.level.nodes) {
			if(this.selection.contains(n)) {
				tn = new Node(n);
				this.newNodes.add(tn);
				if(n == this.selection.activeNode)
					activeNode = tn;
				oldNewMap.put(n, tn);	// Map old node to new one so edge duplicates will point to correct start and end nodes
			}
		}
		this.level.addNodes(this.newNodes);
		
		for(FrameNode f : this.level.frames) {
			if(this.selection.contains(f)) {
				tn = new FrameNode(f);
				this.newFrames.add((FrameNode) tn);
				if(f == this.selection.activeFrame)
					activeFrame = tn;
				oldNewMap.put(f, tn);
			}
		}
		this.level.addNodes(this.newFrames);
		
		float ang;
		for(Edge e : this.selection.edges) {
			tn = oldNewMap.get(e.start);
			tn2 = oldNewMap.get(e.end);
			manip = false;
			// When neither end was copied, the edge is duplicated between the same two nodes, and
			// its tips are fanned out below so it does not lie on top of the original.
			if(tn == null && tn2 == null)
				manip = true;
			// If only one end was copied, the other end of the new edge stays on the original
			// node.
			if(tn == null)
				tn = e.start;
			if(tn2 == null)
				tn2 = e.end;
			te = new Edge(e, tn, tn2);
			if(manip) {
				// The start tip angle is raised by 0.3 and the end tip angle is lowered by 0.3,
				// with 2π subtracted when the value goes above 3π. For example, a start shift of
				// 1.0 becomes 1.3.
				ang = e.calculateShift(Edge.START);
				ang += 0.3f;
				if(ang > (Math.PI * 3f)) ang -= Math.PI * 2;
				te.tips[Edge.START].shift = ang;
				ang = e.calculateShift(Edge.END);
				ang -= 0.3f;
				if(ang > (Math.PI * 3f)) ang -= Math.PI * 2;
				te.tips[Edge.END].shift = ang;
			}
			if(e == this.selection.activeEdge)
				activeEdge = te;
			this.level.addEdge(te);
			this.newEdges.add(te);
		}
		
		this.selection.clear();
		this.selection.addNodes(this.newNodes, false);
		this.selection.addNodes(this.newFrames, false);
		this.selection.addEdges(this.newEdges, false);
		this.selection.changeParent = false;
		
		// The active item goes to the copy of the active node first, then of the active frame,
		// then of the active edge.
		if(activeNode != null)
			this.selection.setActiveNode(activeNode);
		else if(activeFrame != null)
			this.selection.setActiveFrame(activeFrame);
		else if(activeEdge != null)
			this.selection.setActiveEdge(activeEdge);
		this.selection.clearActiveFrame();
		
		// The selection now holds only the copies, so only the copies are moved.
		for(Node n : this.selection.nodes)
			n.moveBy(this.offsX, this.offsY);
		for(FrameNode fr : this.newFrames) {
			// Frame copies recompute their members from the moved selection before they recompute
			// their own geometry.
			fr.recalcMembers(this.level, this.selection.nodes);
			fr.recalc(true);
		}
		
		for(Edge edge : this.newEdges)
			edge.recalc(true);
		
		// Changes are recorded after every move and recompute, so redo can reapply the final frame
		// state.
		frameChange.recordChanges();
		this.selection.recalcBounds();
		this.selection.refreshControlPoints();
	}
	
	public Duplicate(DiagramEditor editor, float dx, float dy) {
		this(editor.getDiagram(), editor.getEditLevel(), editor.getSelection(), dx, dy);
	}
}
