/*
 * Expands a collapsed frame as an undoable command, using the frame's collapse state in both
 * directions.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.node.FrameNode;

public class ExpandFrame extends Command {

	FrameNode					frame;
	DiagramContext             dc         = null;
	DiagramData                 level      = null;
	Command.FrameChange         frameChange = null;

	public ExpandFrame(DiagramContext dc, FrameNode fn) {
		super("ExpandFrame");
		// The layer holding the frame is found once here and used by every step.
		this.level = dc.diagram.findLayerFor(fn);
		this.dc = dc;
		this.frame = fn;
	}

	@Override
	public void run() {
		// Frame geometry is captured before expanding, for undo to restore. redo() dereferences
		// frame.collapseState, so it must be set before run().
		frameChange = new Command.FrameChange(level);
		redo();
	}

	@Override
	public void undo() {
		// A collapse state is created if the frame has none, so undo can always collapse.
		if (frame.collapseState == null)
			frame.collapseState = new FrameNode.CollapseState(frame);

		frame.collapseState.collapse();
		frameChange.restore();
		dc.editor.getSelection().clear();
		level.updateFrames(false, false);
		dc.diagram.dirtyEdges();
	}

	@Override
	public void redo() {
		frame.collapseState.expand(level);
		// After expanding, the frame's members are recalculated before frames update and edges are
		// marked dirty.
		frame.recalcMembers(level, null);
		level.updateFrames(true, false);
		dc.diagram.dirtyEdges();
	}
}
