/*
 * Lines up the selected non-frame nodes along one axis as an undoable command. run sorts the nodes
 * along the chosen axis and saves their positions. It then computes and applies new positions and
 * records the resulting frame bounds in frameChange. undo and redo replay the saved positions and
 * the frame snapshot, so they depend on run having filled those lists.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlignNodes extends Command {
	/**
	 * A mode is one orientation bit OR'ed with an optional distribute flag. NONE and HORIZONTAL
	 * are both zero, so a mode without VERTICAL aligns horizontally and keeps the existing
	 * spacing.
	 */
	public static final int NONE = 0x0;
	public static final int HORIZONTAL = 0x0;
	public static final int VERTICAL = 0x1;
	public static final int MASK_ORIENT = 0x1;
	public static final int EQUAL_DIST = 0x2;
	public static final int EQUAL_SPACE = 0x4;
	public static final int MASK_DISTRIBUTE = 0x6;
	
	Diagram diagram = null;
	int type;
	
	/**
	 * These lists run in parallel: entry i of origPos and newPos holds the x,y of movedNodes entry
	 * i, in sorted order.
	 */
	ArrayList<Node> movedNodes = null;
	ArrayList<float[]> origPos = null;
	ArrayList<float[]> newPos = null;
	Command.FrameChange frameChange = null;
	
	Selection selection = null;
	
	public AlignNodes(Diagram aDiagram, Selection select, int mode) {
		super("AlignNodes");
		diagram = aDiagram;
		selection = select;
		type = mode;
	}
	
	@Override
	public void undo() {
		for (int i = 0; i < movedNodes.size(); i++) {
			movedNodes.get(i).move(origPos.get(i)[0], origPos.get(i)[1]);
		}
		frameChange.restore();
		diagram.updateFrames(false, false);
		diagram.dirtyEdges();
	}
	
	@Override
	public void redo() {
		for (int i = 0; i < movedNodes.size(); i++) {
			movedNodes.get(i).move(newPos.get(i)[0], newPos.get(i)[1]);
		}
		// Frame bounds are replayed from the snapshot taken at the end of run instead of being
		// recomputed, so redo matches the first run exactly.
		frameChange.reapplyChanges();
		diagram.updateFrames(false, false);
		diagram.dirtyEdges();
	}
	
	public static class CmpPosition implements Comparator<Node> {
		private boolean vertical = false;
		
		public CmpPosition (boolean isVertical) {
			vertical = isVertical;
		}
		
		@Override
		public int compare(Node a, Node b) {
			if (vertical) {
				return (int)(a.y - b.y);
			} else {
				return (int)(a.x - b.x);
			}
		}
	}
	
	@Override
	public void run() {
		frameChange = new Command.FrameChange(diagram);
		
		movedNodes = new ArrayList<Node>();
		origPos = new ArrayList<float[]>();
		newPos = new ArrayList<float[]>();
		
		//Frame nodes (type 2) are not moved
		for (Node n : selection.nodes) {
			if (n.type() != 2) {
				movedNodes.add(n);
			}
		}
		//Need at least two nodes for any of these operations to work
		if (movedNodes.size() < 2) {
			noOp = true;
			return;
		}
		
		//Ensure that we have nodes sorted by their position relative
		//to the other nodes - this allows computing the "end" positions
		//for equal spacing, and also guarantees that equal position spacing
		//places the nodes in a predictable order
		CmpPosition posCmp = new CmpPosition((type & MASK_ORIENT) > 0);
		Collections.sort(movedNodes, posCmp);
		
		int i;
		for (i = 0; i < movedNodes.size(); i++) {
			origPos.add(new float[] {movedNodes.get(i).x, movedNodes.get(i).y});
			newPos.add(new float[] {0f, 0f});
		}
		
		//Get index for positional dimension based on orientation
		//and get index for perpendicular dimension
		int dir = (type & MASK_ORIENT), perp;
		if (dir > 0) {
			perp = 0;
		} else {
			perp = 1;
		}
		
		float avg = 0f;
		
		//Compute average
		for (i = 0; i < origPos.size(); i++) {
			avg += origPos.get(i)[perp];
		}
		avg /= (float)origPos.size();
		
		//Compute repositioning scheme if distribute mode is enabled
		if ((type & EQUAL_DIST) > 0) {
			// The first and last nodes stay put and the rest are spread evenly between them. For
			// example, positions 0, 3 and 12 give range 12, step 6, and new positions 0, 6 and 12.
			// If both distribute flags are set, this branch takes precedence.
			float range = origPos.get(origPos.size() - 1)[dir] - origPos.get(0)[dir];
			for (i = 0; i < origPos.size(); i++) {
				newPos.get(i)[dir] =
					origPos.get(0)[dir] +
					(range / (origPos.size() - 1)) * i;
			}
		} else if ((type & EQUAL_SPACE) > 0) {
			// space becomes the mean gap between neighbouring bounding boxes. For example, boxes
			// [0,10], [15,25] and [40,50] have gaps 5 and 15, so space is 10.
			float space = 0f;
			for (i = 1; i < movedNodes.size(); i++) {
				space += dir  > 0 ?
					movedNodes.get(i).bbox.top - movedNodes.get(i - 1).bbox.bottom :
					movedNodes.get(i).bbox.left - movedNodes.get(i - 1).bbox.right;
			}
			space /= (float)(movedNodes.size() - 1);
			
			newPos.get(0)[dir] = origPos.get(0)[dir];
			float lastTail = dir > 0 ? movedNodes.get(0).bbox.bottom : movedNodes.get(0).bbox.right;
			float offs;
			// Each middle node is shifted so its gap to the already-shifted previous box equals
			// space, and lastTail tracks that shifted trailing edge. In the example, node 1 has
			// offs 5, so it moves by +5 to [20,30]. lastTail becomes 30, which leaves a gap of 10
			// to the last box.
			for (i = 1; i < movedNodes.size() - 1; i++) {
				if (dir > 0) {
					offs = movedNodes.get(i).bbox.top - lastTail;
					lastTail = movedNodes.get(i).bbox.bottom;
				} else {
					offs = movedNodes.get(i).bbox.left - lastTail;
					lastTail = movedNodes.get(i).bbox.right;
				}
				lastTail = lastTail - offs + space;
				newPos.get(i)[dir] = origPos.get(i)[dir] - offs + space;
			}
			newPos.get(movedNodes.size() - 1)[dir] = origPos.get(movedNodes.size() - 1)[dir];
		} else {
			for (i = 0; i < origPos.size(); i++) {
				newPos.get(i)[dir] = origPos.get(i)[dir];
			}
		}
		
		//Set perpendicular positions to their average value
		for (i = 0; i < origPos.size(); i++) {
			newPos.get(i)[perp] = avg;
		}
		
		for (i = 0; i < movedNodes.size(); i++) {
			movedNodes.get(i).move(newPos.get(i)[0], newPos.get(i)[1]);
		}
		
		// Frame bounds are recorded only after the frames are updated, so redo restores the state
		// after alignment.
		diagram.updateFrames(true, false);
		diagram.dirtyEdges();
		selection.recalcBounds();
		frameChange.recordChanges();
	}
	
	public AlignNodes(DiagramEditor editor, int mode) {
		this(editor.getDiagram(), editor.getSelection(), mode);
	}
}
