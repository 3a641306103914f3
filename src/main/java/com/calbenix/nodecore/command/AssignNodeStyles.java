/*
 * Gives the selected nodes, or the active frame in frame mode, new node styles as an undoable
 * command. It can set one target style on every node, or substitute by index, where each
 * from-style id maps to the to-style id at the same position. run collects the nodes and styles,
 * snapshots frame bounds and, when needed, node sizes, then calls redo. undo reverses the style
 * mapping and restores the saved sizes and frame bounds.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

import java.util.ArrayList;

public class AssignNodeStyles extends Command {
	Selection selection = null;
	Diagram diagram = null;
	ArrayList<Node> nodes = null;
	int[] toIds;
	int[] fromIds;
	ArrayList<NodeStyle> fromNStyles = null;
	ArrayList<NodeStyle> toNStyles = null;
	boolean substitute = false;
	FrameChange frameChange = null;
	/**
	 * Holds the node sizes from before the change. It is filled only when a target style has
	 * fixedAspect set, and is null otherwise.
	 */
	public float origNodeSizes[] = null;
	
	public AssignNodeStyles(DiagramEditor editor, int toId) {
		this(editor.getDiagram(), editor.getSelection(), null, new int[] {toId});
	}
	
	public AssignNodeStyles(Diagram aDiagram, Selection select, int[] fromStyleIds, int[] toStyleIds) {
		super("AssignNodeStyles");
		diagram = aDiagram;
		fromIds = fromStyleIds;
		toIds = toStyleIds;
		selection = select;
	}
	
	@Override
	public void undo() {
		if (origNodeSizes != null) {
			DiagramData.applyNodeSizeCache(nodes, origNodeSizes);
		}
		
		if (substitute) {
			for (Node n : nodes) {
				// Reverse lookup for substitution. For example, with from ids [3,5] and to ids
				// [7,8], redo maps style 5 to 8, and undo finds 8 at index 1 and returns 5.
				n.setStyle(fromNStyles.get(toNStyles.indexOf(n.style)));
			}
		} else {
			for (int i = 0; i < nodes.size(); i++) {
				// In single-target mode, fromNStyles is parallel to nodes, so each node gets back
				// its own earlier style.
				nodes.get(i).setStyle(fromNStyles.get(i));
			}
		}
		
		frameChange.restore();
		diagram.updateFrames(false, false);
		diagram.dirtyEdges();
		
		if (selection != null) {
			selection.recalcBounds();
			selection.setParents();
		}
	}
	
	@Override
	public void redo() {
		if (substitute) {
			for (Node n : nodes) {
				n.setStyle(toNStyles.get(fromNStyles.indexOf(n.style)));
			}
		} else {
			for (Node n : nodes) {
				n.setStyle(toNStyles.get(0));
			}
		}
		
		diagram.updateFrames(true, false);
		diagram.dirtyEdges();
		
		if (selection != null) {
			selection.recalcBounds();
			selection.setParents();
		}
	}
	
	@Override
	public void run() {
		if (!selection.hasNodes()) {
			noOp = true;
			return;
		}
		
		nodes = new ArrayList<Node>();
		fromNStyles = new ArrayList<NodeStyle>();
		toNStyles = new ArrayList<NodeStyle>();
	
		substitute = fromIds != null;
		
		// In frame mode, only the active frame is restyled, not the selected nodes.
		if (selection.frameMode()) {
			nodes.add(selection.activeFrame);
		} else {
			nodes.addAll(selection.nodes);
		}
		
		// The frame snapshot is taken before redo changes any styles, so undo can restore the
		// earlier frame bounds.
		frameChange = new FrameChange(diagram);
		
		if (substitute) {
			for (int i = 0, fromlen = fromIds.length; i < fromlen; i++) {
				fromNStyles.add(diagram.nodeStyles.get(fromIds[i]));
				toNStyles.add(diagram.nodeStyles.get(toIds[i]));
			}
			
			// Only nodes carrying one of the from-styles take part in the substitution.
			for (int i = nodes.size() - 1; i >= 0; i--) {
				if (!fromNStyles.contains(nodes.get(i).style)) {
					nodes.remove(i);
				}
			}
		} else {
			for (int i = 0, fromlen = nodes.size(); i < fromlen; i++) {
				fromNStyles.add(nodes.get(i).style);
			}
			
			toNStyles.add(diagram.nodeStyles.get(toIds[0]));
		}
		
		boolean storeSize = false;
		// The size cache is built only if some target style has fixedAspect set; undo then applies
		// it before restoring the styles.
		for (int i = 0; i < toNStyles.size(); i++) {
			if (toNStyles.get(i).fixedAspect) {
				storeSize = true;
				break;
			}
		}
		
		//Build cache if neccessary
		if (storeSize) {
			origNodeSizes = DiagramData.buildNodeSizeCache(nodes);
		} else {
			origNodeSizes = null;
		}
		
		redo();
	}
	
	public AssignNodeStyles(Diagram aDiagram, Selection select, int toStyleId) {
		this(aDiagram, select, null, new int[] {toStyleId});
	}
	
	public AssignNodeStyles(DiagramEditor editor, int[] fromIds, int[] toIds) {
		this(editor.getDiagram(), editor.getSelection(), fromIds, toIds);
	}
}
