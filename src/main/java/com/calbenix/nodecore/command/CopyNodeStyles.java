/*
 * Copies the node styles at the given source indices, appends each copy to the diagram and then
 * runs an AssignNodeStyles sub-command built from the source indices and the new ones. run is
 * begin followed by finish. begin consumes srcIds by setting it to null, so it can run only once
 * per command. Undo undoes the assignment and then removes the copies; redo re-adds the same copy
 * objects and then redoes the assignment.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.NodeStyle;

import java.util.regex.Pattern;

public class CopyNodeStyles extends Command {
	Diagram diagram;
	Selection selection;
	public int[] indices = null;
	NodeStyle[] nodeStyles = null;
	AssignNodeStyles subAssignCmd = null;
	int[] srcIds = null;
	
	public CopyNodeStyles(Diagram diagram, Selection selection, int[] srcs) {
		super("CopyNodeStyles");
		this.diagram = diagram;
		this.selection = selection; 
		this.srcIds = srcs.clone();
	}
	
	public void undo() {
		if(subAssignCmd != null)
			subAssignCmd.undo();
		int numNodeStyles = nodeStyles.length;
		for(int i = 0; i < numNodeStyles; i++) 
			diagram.nodeStyles.remove(nodeStyles[i]);
	}
	
	public void redo() {
		int numNodeStyles = nodeStyles.length;
		// Indices are refilled from what diagram.add returns on this pass, and the assignment is
		// redone only after every copy is back in the list.
		indices = new int[numNodeStyles];
		for(int i = 0; i < numNodeStyles; i++) 
			indices[i] = diagram.add(nodeStyles[i]);
		if(subAssignCmd != null)
			subAssignCmd.redo();
	}
	
	public static final Pattern isInt = Pattern.compile("[0-9]+");
	
	/**
	 * If the text after the last space is all digits, that number is replaced by ind; otherwise a
	 * space and ind are appended. For example, "Box 2" with 5 gives "Box 5", "Box" gives "Box 5",
	 * and "Box2" gives "Box2 5".
	 */
	private static String getDupName(String start, int ind) {
		int space = start.lastIndexOf(' ');
		if(space >= 0) {
			String lastSect = start.substring(space + 1);
			if(isInt.matcher(lastSect).matches())
				return start.substring(0, space + 1) + String.valueOf(ind);
		}
		return start + " " + String.valueOf(ind);
	}
	
	public void run() {
		begin();
		finish();
	}
	
	public void begin() {
		indices = new int[srcIds.length];
		int srclen = srcIds.length;
		nodeStyles = new NodeStyle[srclen];
		NodeStyle tmpsrc;
		for(int i = 0; i < srclen; i++) {
			tmpsrc = diagram.nodeStyles.get(srcIds[i]);
			nodeStyles[i] = new NodeStyle();
			// The copy is added before it is named, because its name is built from the index that
			// diagram.add returns.
			indices[i] = diagram.add(nodeStyles[i]);
			nodeStyles[i].name = getDupName(tmpsrc.name, indices[i]);
			nodeStyles[i].copyFrom(tmpsrc, false);
		}
		subAssignCmd = new AssignNodeStyles(this.diagram, this.selection, this.srcIds, this.indices);
		srcIds = null;
	}
	
	public void finish() {
		subAssignCmd.run();
		// When the assignment changed nothing, the sub-command is dropped, so undo and redo skip
		// it.
		if(subAssignCmd.noOp)
			subAssignCmd = null;
	}
	
	public CopyNodeStyles(DiagramEditor editor, int[] srcs) {
		this(editor.getDiagram(), editor.getSelection(), srcs);
	}
}
