/*
 * Duplicates the chosen edge styles under numbered names. It then substitutes each copy for its
 * source style on the selected edges through a nested AssignEdgeStyles. run calls begin, which
 * creates and adds the copies, then finish, which runs the nested command. undo reverts the edges
 * before removing the copies.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.EdgeStyle;

import java.util.regex.Pattern;

public class CopyEdgeStyles extends Command {
	/**
	 * Matches a name section made only of digits.
	 */
	public static final Pattern isInt = Pattern.compile("[0-9]+");
	public int[] indices = null;
	Diagram diagram = null;
	EdgeStyle[] edgeStyles = null;
	int[] srcIds = null;
	AssignEdgeStyles subAssignCmd = null;
	Selection selection = null;
	
	public CopyEdgeStyles(DiagramEditor editor, int[] srcStyleIds) {
		this(editor.getDiagram(), editor.getSelection(), srcStyleIds);
	}
	
	public CopyEdgeStyles(Diagram diag, Selection select, int[] srcStyleIds) {
		super("CopyEdgeStyles");
		
		diagram = diag;
		selection = select;
		
		// The ids are copied so that later changes to the caller's array have no effect.
		srcIds = srcStyleIds.clone();
	}
	
	@Override
	public void undo() {
		if (subAssignCmd != null) {
			subAssignCmd.undo();
		}
		for (int i = 0, numEdgeStyles = edgeStyles.length; i < numEdgeStyles; i++) {
			diagram.edgeStyles.remove(edgeStyles[i]);
		}
	}
	
	@Override
	public void redo() {
		int numEdgeStyles = edgeStyles.length;
		// Indices are refreshed, because diagram.add returns the position at which each style is
		// re-added.
		indices = new int[numEdgeStyles];
		for (int i = 0; i < numEdgeStyles; i++) {
			indices[i] = diagram.add(edgeStyles[i]);
		}
		if (subAssignCmd != null) {
			subAssignCmd.redo();
		}
	}
	
	//Replaces a trailing number in the name, or appends one
	private static String getDupName(String start, int ind) {
		// For example, with ind 7, "Thin 2" becomes "Thin 7", while "Thin" and "Thin 2a" get " 7"
		// appended.
		int space = start.lastIndexOf(' ');
		if (space >= 0) {
			String lastSect = start.substring(space + 1);
			if (isInt.matcher(lastSect).matches()) {
				return start.substring(0, space + 1) + String.valueOf(ind);
			}
		}
		return start + " " + String.valueOf(ind);
	}
	
	@Override
	public void run() {
		begin();
		finish();
	}
	
	public void begin() {
		indices = new int[srcIds.length];
		
		int srclen = srcIds.length;
		edgeStyles = new EdgeStyle[srclen];
		
		for (int i = 0; i < srclen; i++) {
			EdgeStyle tmpsrc = diagram.edgeStyles.get(srcIds[i]);
			
			edgeStyles[i] = new EdgeStyle();
			// Each copy is added before it is named, so its name carries the index it received.
			indices[i] = diagram.add(edgeStyles[i]);
			edgeStyles[i].name = getDupName(tmpsrc.name, indices[i]);
			edgeStyles[i].copyFrom(tmpsrc, false);
		}
		
		subAssignCmd = new AssignEdgeStyles(diagram, selection, srcIds, indices);
		// srcIds is cleared after use, so begin can run only once per command.
		srcIds = null;
	}
	
	public void finish() {
		subAssignCmd.run();
		// If no edges are selected, the nested command is dropped, and undo and redo then only
		// remove or add the copied styles.
		if (subAssignCmd.noOp) {
			subAssignCmd = null;
		}
	}
}
