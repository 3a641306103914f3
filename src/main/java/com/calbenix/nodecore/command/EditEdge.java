/*
 * Sets an edge's label, the texts of its start and end tips, and its level. run saves the old
 * values first so undo can put them back.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.edge.Edge;

public class EditEdge extends Command {
	String origText;
	String origTipA;
	String origTipB;
	String newText;
	String newTipA;
	String newTipB;
	Edge edge = null;
	int origEdgeLevel;
	int newEdgeLevel;

	public EditEdge(Edge e, String text, String tipA, String tipB, int level) {
		super("EditEdge");
		this.newText = text;
		this.newTipA = tipA;
		this.newTipB = tipB;
		this.newEdgeLevel = level;
		this.edge = e;
	}
	
	public void undo() {
		edge.tips[Edge.START].setText(origTipA);
		edge.tips[Edge.END].setText(origTipB);
		edge.setText(origText);
		edge.level = origEdgeLevel;
	}
	
	public void redo() {
		edge.tips[Edge.START].setText(newTipA);
		edge.tips[Edge.END].setText(newTipB);
		edge.setText(newText);
		edge.level = newEdgeLevel;
	}
	
	public void run() {
		// The old texts are copied into new String objects before setText overwrites them.
		origText = new String(edge.text.text);
		origTipA = new String(edge.tips[Edge.START].getText());
		origTipB = new String(edge.tips[Edge.END].getText());
		origEdgeLevel = edge.level;
		
		edge.tips[Edge.START].setText(newTipA);
		edge.tips[Edge.END].setText(newTipB);
		edge.setText(newText);
		// Overwriting newEdgeLevel here makes redo keep the original level as well.
		if(edge.isOffset())
			newEdgeLevel = origEdgeLevel;		// Offset edges keep their current level.
		edge.level = newEdgeLevel;
	}	
}
