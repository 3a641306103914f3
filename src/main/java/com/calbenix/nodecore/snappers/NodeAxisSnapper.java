/*
 * Finds where to snap a dragged node or selection by lining it up, on each axis separately, with
 * the drag start, the centres and box edges of the search nodes, and positions that keep the
 * node's fixed edges straight. startSnap must run first to reset the axis flags and gather edge
 * targets. snap then runs the enabled phases in order, and each phase competes with the best
 * offset found so far. Guide lines and boxes for the winners go into the shared draw buffer.
 */
package com.calbenix.nodecore.snappers;

import android.graphics.RectF;
import android.util.FloatMath;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;
import com.calbenix.nodecore.utils.FloatNDynArray;

//snap using extent of node being moved, and match any found
//nodes along an axis.

//preprocess with snap so that if this is active, it can determine which is best
//to snap to.

public class NodeAxisSnapper extends SnapEngine.Snapper {

	/**
	 * Switches shared by all instances; snap returns -1 at once when all four are off.
	 */
	public static boolean snapAxes = true;
	public static boolean snapSelf = true;
	public static boolean snapBounds = true;
	public static boolean snapStraight = true;
	
	
	/**
	 * Static, so all instances share one set of best-so-far results, which snap resets on each
	 * call.
	 */
	private static SnapSession session = new SnapSession();

	Node node;		// The node we are snapping, if applicable
	SnapEngine.SnapContext sc; 
	/**
	 * Four floats per entry from recordPtMatch: a target pointer position, then the tip end point
	 * used for the guide line.
	 */
	FloatNDynArray srchEdgeEnds;
	float startX;
	float startY;
	/**
	 * Whether each axis snapped on the last call; an axis that did not snap gets its threshold
	 * scaled by HYSTERESIS.
	 */
	boolean snapy;
	boolean snapx;
	
	public NodeAxisSnapper(SnapEngine.SnapContext pSc) {
		sc = pSc;
		srchEdgeEnds = new FloatNDynArray(4);
		snapx = snapy = false;
	}
	
	@Override
	public void startSnap(float x, float y) {
		startX = x;
		startY = y;
		snapx = snapy = false;
		
		node = sc.activeNode;
		
		srchEdgeEnds.clear();
		
		if (node != null && node.edges != null) {
			for (Edge e : node.edges) {
				// Only edges whose far node is among the search nodes are kept.
				if (sc.nodes.contains(e.start == node ? e.end : e.start)) {
					recordPtMatch(e, node);
				}
			}
		}
	}
	
	//record a match to our lists of potential line snap targets
	public void recordPtMatch(Edge e, Node n) {
		// tip is 1 when the snapped node is the edge's start, else 0; other is the opposite end
		// index.
		int tip = e.start == node ? 1 : 0;
		int other = tip == 1 ? 0 : 1;
		
		// Skips the edge unless each tip is fixed or sits on a joint-style node.
		if (!e.tips[0].isFixed() && !e.start.style.isJoint()) return;	
		if (!e.tips[1].isFixed() && !e.end.style.isJoint()) return;
		
		float[] pt = srchEdgeEnds.add();
		
		e.getShape().getEndPt(pt, other, e.lineInfo());
		float ox = pt[0] - n.x;
		float oy = pt[1] - n.y;
		
		e.getShape().getEndPt(pt, tip, e.lineInfo());
		pt[2] = pt[0];
		pt[3] = pt[1];
		// Shifts the tip point by the other end's offset from n. Example: other end at (50,0), n
		// at (40,0) and tip end at (100,20) give ox 10 and the entry (90,20,100,20).
		pt[0] -= ox;
		pt[1] -= oy;
	}
	
	/**
	 * True when test*(sqrt(testDist)+1) < best*(sqrt(bestDist)+1), so each offset is weighted by
	 * its distance plus one, with distances passed in squared. Example: offset 2 at squared
	 * distance 9 costs 8 and loses to offset 5 at 0, which costs 5.
	 */
	public boolean weightedCompare(float test, float testDist, float best, float bestDist) {
		return (best / (FloatMath.sqrt(testDist) + 1)) > (test / (FloatMath.sqrt(bestDist) + 1));
	}
	
	
	private static class State {
		public float offs;
		public float dist;
		public Node node;
		public float thresh;
		
		public void reset() {
			// Large sentinels, so the first candidate within thresh replaces them; thresh is left
			// untouched.
			offs = 100000;
			dist = 1000000;
			node = null;
		}
	}
	
	private static class SnapSession {
		State bestx = new State();
		State besty = new State();
		float x = 0;
		float y = 0;
		float linex = 0;
		float liney = 0;
	}
	
	//Test offset n to see if its closer to zero than the one we have.
	private int testSet(float n, float dist, Node nd, State best) {
		int res = 0;
		
		// Offsets beyond thresh are rejected before weighing; returning 1 on replacement lets
		// callers record the matching guide line.
		if (!(Math.abs(n) > best.thresh) && weightedCompare(Math.abs(n), dist, Math.abs(best.offs), best.dist)) {
			best.offs = n;
			best.node = nd;
			best.dist = dist;
			res = 1;
		}
		
		return res;
	}
	
	private int testSetM(float n, float dist, Node nd, State best, float mult) {
		int res = 0;
		
		// mult scales the incumbent's distance, and 0.5 lowers its weighted cost, so an existing
		// in-range snap is harder to displace.
		if (!(Math.abs(n) > best.thresh) && weightedCompare(Math.abs(n), dist, Math.abs(best.offs), best.dist * mult)) {
			best.offs = n;
			best.node = nd;
			best.dist = dist;
			res = 1;
		}
		
		return res;
	}	
	
	private void doSnapAxes(SnapSession s) {
		int numSrchNodes = sc.nodes.size();
		
		for (int i = 0; i < numSrchNodes; ++i) {
			Node tn = sc.nodes.get(i);
			float tdist = Segment.length2(tn.x, tn.y, s.x, s.y);
						
			if (testSet(tn.x - s.x, tdist, tn, s.bestx) > 0) {
				s.linex = tn.x;
			}
			
			if (testSet(tn.y - s.y, tdist, tn, s.besty) > 0) {
				s.liney = tn.y;
			}
		}
	}
	
	private void doSnapBounds(SnapSession s) {
		int numSrchNodes = sc.nodes.size();
		RectF nbox;
		
		// Without an active node, the moving box takes the selection bounds' size; either way it
		// is centred on the pointer.
		if (node == null) {
			nbox = new RectF(
					s.x - sc.selection().bounds.width()/2,
					s.y - sc.selection().bounds.height()/2,
					s.x + sc.selection().bounds.width()/2,
					s.y + sc.selection().bounds.height()/2
			);
		} else {
			nbox = new RectF(node.bbox);
			nbox.offsetTo(
					s.x - nbox.width() / 2.0f,
					s.y - nbox.height() / 2.0f
			);
		}
		
		// 0.5 when an earlier phase already found an in-range x offset.
		float xmult = Math.abs(s.bestx.offs) < s.bestx.thresh ? 0.5f : 1.0f;
		float ymult = Math.abs(s.besty.offs) < s.besty.thresh ? 0.5f : 1.0f;
		
		for (int i = 0; i < numSrchNodes; ++i) {
			Node tn = sc.nodes.get(i);
			float tdist = Segment.length2(tn.x, tn.y, s.x, s.y);
			
			RectF obox = tn.bbox;

			// Each edge of the other box is tried against both edges of the moving box. The offset
			// moves the pointer so those edges coincide, and the guide goes at the other box's
			// edge.
			if (testSetM(obox.right - nbox.right, tdist, tn, s.bestx, xmult) + testSetM(obox.right - nbox.left, tdist, tn, s.bestx, xmult) > 0) {
				s.linex = obox.right;
			}
			
			if (testSetM(obox.left - nbox.right, tdist, tn, s.bestx, xmult) + testSetM(obox.left - nbox.left, tdist, tn, s.bestx, xmult) > 0) {
				s.linex = obox.left;
			}
			
			if (testSetM(obox.top - nbox.top, tdist, tn, s.besty, ymult) + testSetM(obox.top - nbox.bottom, tdist, tn, s.besty, ymult) > 0) {
				s.liney = obox.top;
			}
			
			if (testSetM(obox.bottom - nbox.top, tdist, tn, s.besty, ymult) + testSetM(obox.bottom - nbox.bottom, tdist, tn, s.besty, ymult) > 0) {
				s.liney = obox.bottom;
			}
		}
	}

	private void doSnapStraights(SnapSession s) {
		int numEdgeEnds = srchEdgeEnds.size();
		
		if (numEdgeEnds < 1) return;
		
		float xmult = Math.abs(s.bestx.offs) < s.bestx.thresh ? 0.5f : 1.0f;
		float ymult = Math.abs(s.besty.offs) < s.besty.thresh ? 0.5f : 1.0f;
		
		for (int i = 0; i < numEdgeEnds; ++i) {
			float[] pt = srchEdgeEnds.get(i);
			float tdist = Segment.length2(pt[0], pt[1], s.x, s.y);
			
			// The offset leads to the stored pointer target and the guide goes at the tip end
			// point; there is no node, so no box is drawn.
			if (testSetM(pt[0] - s.x, tdist, null, s.bestx, xmult) > 0) {
				s.linex = pt[2];
			}
			
			if (testSetM(pt[1] - s.y, tdist, null, s.besty, ymult) > 0) {
				s.liney = pt[3];
			}
		}
	}
	

	
	
	@Override
	public float snap(float[] out, float x, float y, float thresh) {
		final ViewTransform view = sc.xform();
		final SimpleDrawBuffer buffer = sc.buffer;
		
		if (!snapSelf && !snapAxes && !snapBounds && !snapStraight) return -1;

		State bestx = session.bestx;

		session.besty.thresh = thresh;
		bestx.thresh = thresh;
		// Thresholds are set on each call before the reset, since reset does not touch thresh.
		if (!snapx) session.bestx.thresh *= SnapEngine.HYSTERESIS;		
		if (!snapy) session.besty.thresh *= SnapEngine.HYSTERESIS;

		session.x = x;
		session.y = y;
		
		snapx = snapy = false;
		
		session.bestx.reset();
		session.besty.reset();

		if (snapSelf) {
			// Seeding with the offset back to the start point makes later phases compete against
			// staying on the start axes; this seed meets thresh only in the clean-up step.
			session.bestx.offs = startX - x;
			session.bestx.dist = Segment.length2(startX, startY, x, y);
			
			session.besty.offs = startY - y;
			session.besty.dist = session.bestx.dist;

			session.linex = startX;
			session.liney = startY;
		}
		
		if (snapAxes)
			doSnapAxes(session);
		
		if (snapBounds)
			doSnapBounds(session);
		
		if (snapStraight)
			doSnapStraights(session);
		
		
		// --- clean up
		

		if (Math.abs(session.bestx.offs) < session.bestx.thresh) {
			// Turns the relative offset into the absolute x the pointer snaps to.
			session.bestx.offs += x;
			
			if (snapAxes || snapBounds) {
				float t = view.transformX(session.linex);
				// The guide spans the whole view height in screen coordinates; guides from
				// snapStraight alone are drawn only when axes or bounds are also on.
				buffer.putLine(t, 0, t, view.h);
				
				if (session.bestx.node != null) {
					RectF nbox = view.transformed(session.bestx.node.bbox);
					// A negative inset grows the box by half of SNAP_DISTANCE on each side.
					nbox.inset(-DiagramView.settings.SNAP_DISTANCE / 2, -DiagramView.settings.SNAP_DISTANCE / 2);
					buffer.putRect(nbox);
				}
			}
			
			snapx = true;
		}
		
		if (Math.abs(session.besty.offs) < session.besty.thresh) {
			session.besty.offs += y;
			
			if (snapAxes || snapBounds) {
				float t = view.transformY(session.liney);
				buffer.putLine(0, t, view.w, t);
				
				if (session.besty.node != null) {
					RectF nbox = view.transformed(session.besty.node.bbox);
					nbox.inset(-DiagramView.settings.SNAP_DISTANCE / 2, -DiagramView.settings.SNAP_DISTANCE / 2);
					buffer.putRect(nbox);
				}
			}
			
			snapy = true;
		}

		
		// An axis that did not snap keeps the raw pointer coordinate.
		if (!snapx) session.bestx.offs = x;
		if (!snapy) session.besty.offs = y;
		
		// Fails when axes and bounds are both off or no axis snapped, unless snapSelf held both
		// axes.
		if ((!snapAxes && !snapBounds || (!snapx && !snapy)) && !(snapSelf && snapx && snapy)) {
			return -1;
		} else {
			out[0] = session.bestx.offs;
			out[1] = session.besty.offs;

			// The score is the smaller of the two axes' recorded squared distances.
			return Math.min(session.bestx.dist, session.besty.dist);
		}
	}

}
