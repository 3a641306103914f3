/*
 * Holds a DiagramContext, which setDiagramContext can replace; alignNodes returns null.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.DiagramContext;

public class DiagramCommander {
	DiagramContext dc;
	
	public DiagramCommander(DiagramContext dc) {
		this.dc = dc;
	}
	
	public void setDiagramContext(DiagramContext dc) {
		this.dc = dc;
	}
	
	public AlignNodes alignNodes() {
		return null;
	}
}
