/*
 * Edits the diagram by direct manipulation: dragging control points, moving nodes and rerouting
 * edges. A long press or a drag start creates one command object, drags update it, and drag end
 * finishes it and emits it as a command. The command fields are checked in the same order
 * everywhere (reroute, node move, control-point move), so only the first non-null one is drawn,
 * updated and finished. cancel drops the pending command without finishing or emitting it.
 */
package com.calbenix.nodecore;

import com.calbenix.nodecore.DiagramView.DrawContext;
import com.calbenix.nodecore.command.MoveControlPoint;
import com.calbenix.nodecore.command.MoveNode;
import com.calbenix.nodecore.command.RerouteEdge;
import com.calbenix.nodecore.edge.TermPoint;

public class DiagramManipulator extends DiagramEventHandler {

	RerouteEdge rerouteEdge = null;
	MoveNode moveNode = null;
	MoveControlPoint moveCtlPt = null;
	
	public DiagramManipulator() {
		// Mask 45 has no 0x200 bit, so this handler is not an overlay.
		super(45);
	}

	@Override
	public boolean onLongPress(LongPressEvent e) {
		ControlPoint p;
		float longRange;
		boolean result = false;
		
		// Dividing the screen range by the scale gives diagram units; a CTRL_RANGE of 20 at scale
		// 2 searches within 10.
		longRange = DiagramView.settings.CTRL_RANGE / e.xform().scale();
		p = e.selection().findControlPoint(e.x, e.y, longRange, e.xform().scale());
		
		if (p != null) {
			// Type 3 points are cast to TermPoint, so only edge terminals start a reroute.
			if (p.type() == 3) {
				rerouteEdge = new RerouteEdge(e.editor(), (TermPoint)p);
				result = rerouteEdge.begin(e);
			}
			else if (isCollapsePt(p)) {
				//collapse points have no long press action
			}
		}
		return result;
	}

	@Override
	public void onDraw(DrawContext draw, DiagramContext dc) {
		if (rerouteEdge != null) {
			rerouteEdge.drawProgress(draw.canvas, dc.viewXform);
		}
		else if (moveNode != null) {
			moveNode.drawProgress(draw);
		}
		else if (moveCtlPt != null) {
			moveCtlPt.drawProgress(draw);
		}
	}
	
	private boolean isResizeControlPt(ControlPoint cp, boolean isDefault) {
		// Types 2 and 4 count as resize points for either flag; types 1 and 5 count only when
		// isDefault is false.
		switch (cp.type()) {
			case 2:
			case 4:
				return true;
			case 1:
			case 5:
				return !isDefault;
			default:
				return false;
		}
	}
	
	private boolean isCollapsePt(ControlPoint cp) {
		return cp.type() == 7;
	}
	
	@Override
	public boolean onTap(Event e, boolean consecutive) {
		float longRange;
		ControlPoint p;

		longRange = DiagramView.settings.CTRL_RANGE / e.xform().scale();
		p = e.selection().findControlPoint(e.x, e.y, longRange, e.xform().scale());
		// Only a single tap is handled; the second tap of a consecutive pair falls through and
		// returns false.
		if (p != null && !consecutive) {
			if (isResizeControlPt(p, false)) {
				if (isResizeControlPt(p, true)) //default control pt
					DiagramView.settings.SYM_NODE_RESIZE = false; //switch from prop resize to free resize mode
				e.selection().refreshControlPoints();
				return true;
			}
			else if (isCollapsePt(p))
				p.onTap(e.dc());
		}
		
		return false;
	}

	@Override
	public boolean onDragStart(Event e, boolean consecutive) {
		boolean result = true;
		float longRange;
		ControlPoint p;
		
		// A reroute already started by a long press is restarted instead of searching for a new
		// target.
		if (rerouteEdge != null) {
			result = rerouteEdge.begin(e);
		} else {
			longRange = DiagramView.settings.CTRL_RANGE / e.xform().scale();
			p = e.selection().findControlPoint(e.x, e.y, longRange, e.xform().scale());
			// Control points take priority over node selection, and only points that report
			// moves() are dragged.
			if (p != null && p.moves()) {
				moveCtlPt = new MoveControlPoint(e.diagram(), e.selection(), p);
				moveCtlPt.begin(e);
				
				DiagramView.performance.interact(true);
			}
			else if (e.selection().updateActive(e.x, e.y, e.xform().scale())) {
				moveNode = new MoveNode(e.diagram());
				moveNode.begin(e);
				
				DiagramView.performance.interact(true);
			}
			else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onDrag(Event e) {
		if (rerouteEdge != null)
			rerouteEdge.update(e);
		else if (moveNode != null)
			moveNode.update(e);
		else if (moveCtlPt != null)
			moveCtlPt.update(e);
	}

	@Override
	public void onDragEnd(Event e) {
		// Each branch finishes the command, emits it and clears it, so a later drag starts from a
		// clean state.
		if (rerouteEdge != null) {
			rerouteEdge.finish(e);
			e.emitCommand(rerouteEdge);
			rerouteEdge = null;
		}
		else if (moveNode != null) {
			moveNode.finish(e);
			e.emitCommand(moveNode);
			moveNode = null;
		}
		else if (moveCtlPt != null) {
			moveCtlPt.finish(e);
			e.emitCommand(moveCtlPt);
			moveCtlPt = null;
		}
	}

	@Override
	public void cancel() {
		rerouteEdge = null;
		moveNode = null;
		moveCtlPt = null;
	}
	
	@Override
	public boolean allowsSecondaryDrag() {
		return true;
	}

}
