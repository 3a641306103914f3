/*
 * Snaps a dragged node corner while the node is resized, pulling it toward the drag's starting
 * point, the edges of the searched nodes, and positions that keep the node's aspect ratio.
 * startSnap records where the drag began and clears the per-axis lock flags. Each snap call fills
 * one shared static session with the pointer, thresholds and active corner, collects the smallest
 * offset per axis, then draws guide lines into the buffer and writes the snapped point into out.
 * Because snapx and snapy carry over between calls to apply hysteresis, startSnap must run before
 * each new drag. snapSquare repeats the snapAspect math with the ratio fixed at 1.
 */
package com.calbenix.nodecore.snappers;

import android.graphics.RectF;
import android.util.FloatMath;

import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.FCornerPoint;
import com.calbenix.nodecore.node.NCornerPoint;

/** Provides differential snapping for a dragged vertex.
 * 
 * Allows the user to snap to one of x, y, or both. 
 * x and y thresholds are independant (for non aspect snapping)
 * Also snaps to other rotations of selected aspect ratio*/
public class NodeCornerSnapper extends SnapEngine.Snapper{
	/**
	 * Supplies the view transform, draw buffer, active corner point and the list of nodes whose
	 * edges are snap targets.
	 */
	SnapEngine.SnapContext sc;
	
	public NodeCornerSnapper(SnapEngine.SnapContext sContext) {
		sc = sContext;
		snapy = false;
		snapx = false;
	}

	/**
	 * Pointer position at drag start; the snapSelf mode offers it as a target so a corner can
	 * return to where it began.
	 */
	float startX, startY;
	@Override
	public void startSnap(float x, float y){
		startX = x;
		startY = y;
		snapy = false;
		snapx = false;
	}
	
	/**
	 * Whether the previous snap call locked each axis; an unlocked axis has its threshold scaled
	 * by HYSTERESIS, so locking and releasing use different distances.
	 */
	boolean snapy, snapx;

	/**
	 * Static, so every instance shares this session and these scratch objects, and no objects are
	 * created per snap call.
	 */
	private static NodeSizeSnapper.SnapSession session = new NodeSizeSnapper.SnapSession ();
	private static float[][] tmpPts = { { 0.0f, 0.0f } };
	private static RectF tboxes[] = { new RectF ()};
	
	@Override
	public float snap(float[] out, float x, float y, float thresh) {
		ViewTransform view = sc.xform();
	
		SimpleDrawBuffer buffer = sc.buffer;
		
		NodeSizeSnapper.SnapSession s = session;
		s.x = x; s.y = y;
		s.buffer = buffer;
		s.npt = (NCornerPoint)sc.activeCpt;
		s.xthresh = s.ythresh = thresh;
		
		if(!snapx){
			s.xthresh *= SnapEngine.HYSTERESIS;
		}
		if(!snapy){
			s.ythresh *= SnapEngine.HYSTERESIS;
		}
		
		// Both axes may snap unless a type-4 corner's node reports otherwise through fixedH and
		// fixedW.
		s.fixH = s.fixW = true;
		
		// type 4: corner of a node with fixed size flags
		if(sc.activeCpt.type() == 4){
			FCornerPoint fnpt = (FCornerPoint) sc.activeCpt;
			s.fixH = fnpt.fnode.fixedH();
			s.fixW = fnpt.fnode.fixedW();
		}
		
		// With no snappable axis or no snap mode enabled, this returns -1 and leaves snapx and
		// snapy as they were.
		if((s.fixH || s.fixW) && (NodeSizeSnapper.snapSelf || NodeSizeSnapper.snapAxes || NodeSizeSnapper.snapAspect)){
 		
			snapx = false; snapy = false;
			
			RectF tbox = tboxes[0];
			// Offsets from the pointer, started far out so that any real candidate is nearer and
			// an untouched value fails the threshold tests below.
			s.bestx = 10000; s.besty = 10000;
			
			// type 1: plain node corner
			if(sc.activeCpt.type() == 1){
				
				tbox.set (s.npt.node.bbox);
	
				float tbestx, tbesty;
	
				if(s.npt.left){
					// For a left corner the candidate x is the right edge minus twice o[0]: right
					// 100, o[0] 20 gives 60, and a pointer at 58 gives bestx 2.
					tbestx = s.npt.node.bbox.right - s.npt.o[0]*2;
					tbox.left = tbestx;
				}else{
					tbestx = s.npt.node.bbox.left + s.npt.o[0]*2;
					tbox.right = tbestx;
				}
	
				if(s.npt.top){
					tbesty = s.npt.node.bbox.bottom - s.npt.o[1]*2;
					tbox.top = tbesty;
				}else{
					tbesty = s.npt.node.bbox.top + s.npt.o[1]*2;
					tbox.bottom = tbesty;
				}
	
				// Nodes with wrapping text skip this candidate, so the 10000 start value stays.
				if(!s.npt.node.text.wrapping){
					s.bestx = tbestx - x;
					s.besty = tbesty - y;
				}				
			}
			
			if(NodeSizeSnapper.snapSelf){
				if(s.fixW){
					// Offset that would put the corner back at its drag-start position on this
					// axis.
					s.testSetX(startX - x);
				}
				if(s.fixH){
					s.testSetY(startY - y);
				}
			}
			if(NodeSizeSnapper.snapAxes){
				int numSrchNodes = sc.nodes.size ();
				
				// Each searched node's left/right and top/bottom edges are offered as candidates
				// on the axes that may snap.
				for (int i = 0; i < numSrchNodes; i++) {
					tbox = sc.nodes.get (i).bbox;
					
					if(s.fixW){
						s.testSetX(tbox.left - x);
						s.testSetX(tbox.right - x);
					}
					
					if(s.fixH){
						s.testSetY(tbox.top - y);
						s.testSetY(tbox.bottom - y);
					}
				}
			}
				
			// snapAspect may turn on the diagonal guide and hide the axis line it replaces.
			s.show45 = false;
			s.showXAxis = true;
			s.showYAxis = true;
			
			float aspect = 1.0f;
			
			if(NodeSizeSnapper.snapAspect){
				aspect = s.npt.node.getAspect();
				snapAspect(s, aspect);
			}

			// An offset inside the threshold becomes an absolute coordinate, and a full-height
			// guide is drawn at its screen position.
			if(Math.abs(s.bestx) < s.xthresh){
				s.bestx = s.bestx + x;
				
				if (NodeSizeSnapper.snapAxes && s.showYAxis) {
					float t = view.transformX (s.bestx);
					buffer.putLine (t, 0, t, view.h);
				}
				snapx = true;
			}

			if(Math.abs(s.besty) < s.ythresh){
				s.besty = s.besty + y;
			
				if (NodeSizeSnapper.snapAxes && s.showXAxis) {
					float t = view.transformY (s.besty);
					buffer.putLine (0, t, view.w, t);
				}
				
				snapy = true;
			}
			
			float[] tmpPt = tmpPts[0];
			
			if(s.show45){
				view.transform (tmpPt, snapx ? s.bestx : x, snapy ? s.besty : y);
				
				// The largest distance from the point to any screen edge, so the guide reaches
				// past the view on both sides.
				float plus = Math.max (
							Math.max (Math.max (view.w - tmpPt[0], view.h - tmpPt[1]), tmpPt[0]),	tmpPt[1]);
				
				float dirX = plus, dirY = plus;
				
				// The diagonal is stretched along the longer side so its slope matches the aspect
				// ratio.
				if(aspect > 1){
					dirX = plus*aspect;
				}else{
					dirY = plus/aspect;
				}
				
				// Top-left and bottom-right corners share one diagonal direction; the other two
				// corners use the opposite slope.
				if(s.npt.left == s.npt.top){
					buffer.putLine (tmpPt[0]-dirX, tmpPt[1]-dirY, tmpPt[0]+dirX, tmpPt[1]+dirY);
				}else{
					buffer.putLine (tmpPt[0]-dirX, tmpPt[1]+dirY, tmpPt[0]+dirX, tmpPt[1]-dirY);
				}
			}
			
			// An axis that did not lock reports the raw pointer coordinate.
			if(!snapx){
				s.bestx = x;
			}
			if(!snapy){
				s.besty = y;
			}
			
			// Success needs an axis lock from the axes mode, or both axes locked by the self mode;
			// otherwise out is not written.
			if(((NodeSizeSnapper.snapAxes && (snapx || snapy)) || (NodeSizeSnapper.snapSelf && (snapx && snapy)))){
				out[0] = s.bestx;
				out[1] = s.besty;
				
				return 1.0f;
			}else{
				return -1.0f;
			}
	
		}else{
			return -1.0f;
		}
	}
	
	/**
	 * Picks one of five cases from which axes may snap and from which axis already has a
	 * candidate, and only replaces a best offset with one that is inside the threshold and nearer.
	 */
	void snapAspect(NodeSizeSnapper.SnapSession s, float aspect){
		float x45, y45;
		
		if(s.fixH && !s.fixW){
			
			// Only height may change, so the target height is width divided by aspect: width 200,
			// aspect 2 gives 100, and a top corner with bottom 300 targets y 200.
			x45 = s.npt.node.bbox.width ();
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - (x45) / aspect;
			}else{
				y45 = s.npt.node.bbox.top + (x45) / aspect;
			}
			y45 -= s.y;
			
			if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)){
				s.besty = y45;
				s.show45 = true;
				s.showXAxis = false;
			}
			
		}else if(s.fixW && !s.fixH){
			
			y45 = s.npt.node.bbox.height ();
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - (y45) * aspect;
			}else{
				x45 = s.npt.node.bbox.left + (y45) * aspect;
			}
			x45 -= s.x;
			
			if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)){
				s.bestx = x45;
				s.show45 = true;
				s.showYAxis = false;
			}
			
		}else if (s.fixH && (Math.abs (s.bestx) < Math.abs (s.besty)) && (Math.abs (s.bestx) < s.xthresh)) {/** Horizonatal snap*/
			
			// Both axes are free and an x candidate won, so the width implied by that snapped x
			// sets the matching y.
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - (s.bestx + s.x);
			}else{
				x45 = s.bestx + s.x - s.npt.node.bbox.left;
			}
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - x45 / aspect;
			}else{
				y45 = s.npt.node.bbox.top + x45 / aspect;
			}
			
			y45 -= s.y;
			
			if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)){
				s.besty = y45;
				s.show45 = true;
				s.showXAxis = false;
			}
			
		}else if (s.fixW && (Math.abs (s.besty) < s.ythresh)) {
			
			// Both axes are free and a y candidate is inside the threshold, so the snapped height
			// times aspect sets the matching x.
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - (s.besty + s.y);
			}else{
				y45 = s.besty + s.y - s.npt.node.bbox.top;
			}
			
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - y45*aspect;
			}else{
				x45 = s.npt.node.bbox.left + y45*aspect;
			}
			
			x45 -= s.x;
			
			if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)){
				s.bestx = x45;
				s.show45 = true;
				s.showYAxis = false;
			}
		
		}else{
			// project the corner offset onto the normalized aspect diagonal
			float norAspX = FloatMath.sqrt(aspect*aspect + 1.0f);
			// (norAspX, norAspY) is the unit vector along (aspect, 1); with aspect 1 it is about
			// (0.707, 0.707), and offsets (30, 10) give dot 28.28 and a projection of (20, 20).
			float norAspY = 1.0f / norAspX;
			norAspX = aspect / norAspX;
			
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - s.x;
			}else{
				x45 = s.x - s.npt.node.bbox.left;
			}
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - s.y;
			}else{
				y45 = s.y - s.npt.node.bbox.top;
			}
			
			float dot = x45*norAspX + y45*norAspY;
			
			x45 = dot * norAspX;
			y45 = dot * norAspY;
			
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - x45;
			}else{
				x45 = x45 + s.npt.node.bbox.left;
			}
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - y45;
			}else{
				y45 = y45 + s.npt.node.bbox.top;
			}
			
			
			x45 -= s.x;
			y45 -= s.y;
			
			// The squared distance to the projected point is compared against the product of the
			// two thresholds.
			if(x45*x45 + y45*y45 < s.xthresh * s.ythresh){
				s.bestx = x45;
				s.besty = y45;
				
				s.show45 = true;
				s.showXAxis = false;
				s.showYAxis = false;
			}
		}
	}
	
	/**
	 * Same cases as snapAspect with the ratio fixed at 1, except that the last case averages width
	 * and height and checks each axis against half its threshold.
	 */
	void snapSquare(NodeSizeSnapper.SnapSession s){
		float x45, y45;
		
		if(s.fixH && !s.fixW){
			x45 = s.npt.node.bbox.width ();
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - (x45);
			}else{
				y45 = s.npt.node.bbox.top + (x45);
			}
			
			y45 -= s.y;
			
			if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)){
				s.besty = y45;
				s.show45 = true;
				s.showXAxis = false;
			}
			
		}else if(s.fixW && !s.fixH){
			
			y45 = s.npt.node.bbox.height ();
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - (y45);
			}else{
				x45 = s.npt.node.bbox.left + (y45);
			}
			
			x45 -= s.x;
			
			if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)){
				s.bestx = x45;
				s.show45 = true;
				s.showYAxis = false;
			}
			
		}else if (s.fixH && (Math.abs (s.bestx) < Math.abs (s.besty)) && (Math.abs (s.bestx) < s.xthresh)) {
			
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - (s.bestx + s.x);
			}else{
				x45 = s.bestx + s.x - s.npt.node.bbox.left;
			}
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - x45;
			}else{
				y45 = s.npt.node.bbox.top + x45;
			}
			
			y45 -= s.y;
			
			if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)){
				s.besty = y45;
				s.show45 = true;
				s.showXAxis = false;
			}
			
		}else if (s.fixW && (Math.abs (s.besty) < s.ythresh)) {
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - (s.besty + s.y);
			}else{
				y45 = s.besty + s.y - s.npt.node.bbox.top;
			}
			
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - y45;
			}else{
				x45 = s.npt.node.bbox.left + y45;
			}
			
			x45 -= s.x;
			
			if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)){
				s.bestx = x45;
				s.show45 = true;
				s.showYAxis = false;
			}
		
		}else{
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - s.x;
			}else{
				x45 = s.x - s.npt.node.bbox.left;
			}
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - s.y;
			}else{
				y45 = s.y - s.npt.node.bbox.top;
			}
			
			// Averaging the two spans gives the nearest square: spans of 30 and 10 both become 20,
			// the same point the projection gives for aspect 1.
			x45 = (x45 + y45)/2.0f;
			
			
			if(s.npt.top){
				y45 = s.npt.node.bbox.bottom - x45;
			}else{
				y45 = s.npt.node.bbox.top + x45;
			}
			
			if(s.npt.left){
				x45 = s.npt.node.bbox.right - x45;
			}else{
				x45 = x45 + s.npt.node.bbox.left;
			}
			
			x45 -= s.x;
			y45 -= s.y;
			
			if(Math.abs(x45) < s.xthresh * 0.5f && Math.abs(y45) < s.ythresh * 0.5f){
				s.bestx = x45;
				s.besty = y45;
				
				s.show45 = true;
				s.showXAxis = false;
				s.showYAxis = false;
			}
		}
	}
}
