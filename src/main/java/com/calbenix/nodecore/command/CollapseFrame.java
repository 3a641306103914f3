/*
 * Collapses a frame node within the diagram layer that holds it and clears the editor selection.
 * undo expands the frame again and recomputes its members and the layer's frames.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.node.FrameNode;

public class CollapseFrame extends Command {
	DiagramContext dc = null;
	FrameNode frame = null;
	DiagramData level = null;
	FrameChange frameChange = null;
	
	@Override
	public void undo() {
		frame.collapseState.expand(level);
		
		frame.recalcMembers(level, null);
		
		level.updateFrames(true, false);
		dc.diagram.dirtyEdges();
	}
	
	@Override
	public void redo() {
		// The collapse state is created on the first collapse and reused afterwards, so undo can
		// expand the same state.
		if (frame.collapseState == null) {
			frame.collapseState = new FrameNode.CollapseState(frame);
		}
		
		frame.collapseState.collapse();
		dc.editor.getSelection().clear();
		
		level.updateFrames(false, false);
		dc.diagram.dirtyEdges();
	}
	
	@Override
	public void run() {
		frameChange = new FrameChange(level);
		redo();
	}
	
	public CollapseFrame(DiagramContext context, FrameNode frameNode) {
		super("CollapseFrame");
		
		// The layer is looked up once, at construction, and reused by every run, undo and redo.
		level = context.diagram.findLayerFor(frameNode);
		dc = context;
		frame = frameNode;
	}
}
