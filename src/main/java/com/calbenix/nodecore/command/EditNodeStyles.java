/*
 * Records edits to node styles, picked by index, as an undoable command. begin() snapshots each
 * named style into nsOld. After the caller edits the live styles, finish() snapshots them into
 * nsNew, caches the sizes of every node whose style has a fixed aspect ratio, and recalculates
 * nodes, edges and frames. undo() writes the old snapshots back and restores cached sizes and
 * frame geometry, while redo() writes the new snapshots and recalculates. Calls must go begin(),
 * finish(), then undo or redo.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

import java.util.ArrayList;

public class EditNodeStyles extends Command {
	
	Command.FrameChange     frameChange     = null;
	public ArrayList<NodeStyle> nodeStyles      = null;
	public ArrayList<Node>      origNodes       = null;
	public float[]           origNodeSizes   = null;
	NodeStyle[]                 nsOld           = null;
	NodeStyle[]					nsNew			= null;
	public int[] styleIds = null;

	Diagram    diagram     = null;
	Selection   selection   = null;

	public EditNodeStyles(Diagram diagram, Selection selection, int[] ids) {
		super("EditNodeStyles");
		this.diagram = diagram;
		this.selection = selection;
        this.styleIds = ids.clone();
	}
	
	public EditNodeStyles(DiagramEditor editor, int[] ids) {
		this(editor.getDiagram(), editor.getSelection(), ids);
	}

    /*
    * records original style settings so we can undo later if need be
    * */
	public void begin() {

        int idlen = styleIds.length;

        nodeStyles = new ArrayList<>();
        nsOld = new NodeStyle[idlen];

        for (int i = 0; i < idlen; i++) {
            // The live style object is kept, so writing a snapshot into it reaches every node that
            // references it.
            nodeStyles.add( diagram.nodeStyles.get(styleIds[i]) );
            nsOld[i] = new NodeStyle(true, false);
            nsOld[i].copyFrom(nodeStyles.get(i), true);
        }
    }
	
	@Override
	public void run() { }

	@Override
	public void undo() {     
		for (int i = 0; i < nodeStyles.size(); i++) nodeStyles.get(i).copyFrom(nsOld[i], true); 
		// Sizes are restored only when finish() found nodes with fixed-aspect styles.
		if (origNodes != null)
			DiagramData.applyNodeSizeCache(origNodes, origNodeSizes);
		
		// frameChange is created in finish(), so undo needs finish() to have run.
		frameChange.restore();
		diagram.recalcNodes(true, true);
		diagram.dirtyEdges();
		diagram.updateFrames(false, false);
	}

	@Override
	public void redo() {
		for (int i = 0; i < nodeStyles.size(); i++) nodeStyles.get(i).copyFrom(nsNew[i], true); 
		diagram.recalcNodes(true, true);
		diagram.dirtyEdges();
		diagram.updateFrames(true, false);
	}

	public void finish() {
		frameChange = new Command.FrameChange(diagram);

		nsNew = new NodeStyle[nodeStyles.size()];
        origNodes = new ArrayList<>();
        for (int i = 0; i < nodeStyles.size(); i++) {
        	nsNew[i] = new NodeStyle(true, false);
        	nsNew[i].copyFrom(nodeStyles.get(i), true);

        	// Compute list of nodes that will be affected by this change
        	// if there are changes related to the size of object (fixed aspect ratio)
            if (nsNew[i].fixedAspect) {
                for (Node n : diagram.allNodes()) {
                    // Nodes are matched by identity with the live style object.
                    if (n.style == nodeStyles.get(i))
                        origNodes.add(n);
                }
            }
        }
        
        // An empty list is replaced by null so that undo() skips the size restore.
        if (origNodes.size() > 0)
            origNodeSizes = DiagramData.buildNodeSizeCache(origNodes);
        else
            origNodes = null;
        
        diagram.recalcNodes(true, true);
		diagram.dirtyEdges();
		diagram.updateFrames(true, false);
		if (selection != null) {
			selection.recalcBounds();
			selection.setParents();
			selection.refreshControlPoints();			
		}
	}

};
