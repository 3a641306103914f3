/*
 * Command that flips the direction of the selected edges. run saves the selected edges with each
 * one's control point count and a copy of its control points, then calls redo, which reverses and
 * recalculates every edge. undo reverses them back and writes the saved count and points in again.
 * Each pass ends by refreshing the selection's bounds and control handles.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;

/**
 * Reverses the direction of every selected edge. The edges and their control points are saved on
 * run, since the selection changes later.
 */
public class ReverseEdges extends Command {
	Selection selection = null;
	Edge edges[] = null;
	float edgePts[][] = null;
	int numPts[] = null;
	
	public ReverseEdges(Selection select) {
		super("ReverseEdges");
		selection = select;
	}
	
	@Override
	public void undo() {
		for (int i = 0; i < edges.length; i++) {
			Edge e = edges[i];
			e.reverse();
			e.setNumControlPts(numPts[i]);
			if (edgePts[i] != null) {
				System.arraycopy(edgePts[i], 0, e.controlPts, 0, edgePts[i].length);
			}
			e.recalc(true);
		}
		refreshSelection();
	}
	
	@Override
	public void redo() {
		for (Edge e : edges) {
			e.reverse();
			e.recalc(true);
		}
		refreshSelection();
	}
	
	@Override
	public void run() {
		// With no selected edges the command is marked noOp and nothing is saved.
		if (!selection.hasEdges()) {
			noOp = true;
			return;
		}
		
		edges = selection.edges.toArray(new Edge[selection.edges.size()]);
		edgePts = new float[edges.length][];
		numPts = new int[edges.length];
		for (int i = 0; i < edges.length; i++) {
			Edge e = edges[i];
			numPts[i] = e.numCtlPts;
			if (e.controlPts != null) {
				edgePts[i] = e.controlPts.clone();
			}
		}
		
		redo();
	}
	
	void refreshSelection() {
		selection.recalcBounds();
		selection.refreshControlPoints();
	}
}
