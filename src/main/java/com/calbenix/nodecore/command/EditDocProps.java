/*
 * Applies new document metadata to the diagram and adapts the view theme to the background colour.
 * run snapshots the current values from the diagram so undo can apply them again.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.Metadata;

public class EditDocProps extends Command {
	Metadata.Document origVals;
	Metadata.Document newVals;
	Diagram diagram;

	public EditDocProps(Diagram diagram, Metadata.Document vals) {
		super("EditDocProps");
		this.newVals = vals;
		this.diagram = diagram;
	}
	
	public void undo() {
		origVals.apply(diagram);
		DiagramView.theme.adaptToBgColor(origVals.bgColor);
	}
	
	public void redo() {
		newVals.apply(diagram);
		DiagramView.theme.adaptToBgColor(newVals.bgColor);
	}
	
	public void run() {
		origVals = new Metadata.Document(this.diagram);
		// Only bgColor and maxEmbedRes are compared; when both are unchanged, the command is a
		// no-op and nothing is applied.
		if(origVals.bgColor == this.newVals.bgColor && origVals.maxEmbedRes == this.newVals.maxEmbedRes)
			this.noOp = true;
		else
			redo();
	}
}
