/*
 * Snaps the dragged end of an edge to candidate positions around the node that end is attached to,
 * and draws guide marks for the chosen snap. startSnap must run first: it caches the candidates as
 * offsets from the node origin (the default tip point, the last line point, the control point and
 * the opposite endpoint, the last two projected onto the node shape). snap then moves the cursor
 * onto the node perimeter and tests the candidates in a fixed priority order, then node terminals,
 * then alignment with the node's centre axes. The static flags switch candidates on or off for
 * every instance.
 */
package com.calbenix.nodecore.snappers;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.TermPoint;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;

public class BasicTipSnapper extends SnapEngine.Snapper {
	
	public static boolean snapCtrl = true;
	public static boolean snapEndPt = true;
	public static boolean snapNodeMid = true;
	public static boolean snapLastPt = false;
	public static boolean snapDefault = true;
	public static boolean snapTerminals = true;

	float startX;
	float startY;
	/**
	 * Candidate fields: zero, startN, cntr and other hold offsets from the node origin. otherPt
	 * keeps the opposite endpoint in absolute coordinates so the mode 6 guide line can reach it.
	 */
	float [] startN;
	float []cntr;
	float []other;
	float [] otherPt;
	float [] zero;
	
	boolean hasCntr;
	boolean hasOther;
	
	SnapEngine.SnapContext sc;
	public BasicTipSnapper(SnapEngine.SnapContext sContext) {
		sc = sContext;
		cntr = new float[2];
		other = new float[2];
		zero = new float[2];
	}

	@Override
	public void startSnap(float x, float y) {
		// The active control point must be a TermPoint, or this cast throws.
		TermPoint termPt = (TermPoint)sc.activeCpt;
		Edge e = termPt.edge;
		startX = x;
		startY = y;
		Edge.LineInfo linfo = e.lineInfo();
		hasCntr = true;
		hasOther = true;
		Node node;
		if(termPt.tip == 0){
			node = e.start;
		}
		else{
			node = e.end;
		}
		// compute the default tip point with the shift temporarily cleared
		float t = e.tips[termPt.tip].shift;
		e.tips[termPt.tip].shift = 0.0f;
		if(snapDefault){
			e.getShape().calcAutoPt(zero, e, termPt.tip, linfo);
		}
		e.tips[termPt.tip].shift = t;
		if(snapLastPt){
			// Tip 0 takes the first coordinate pair of linfo.pts and the other tip the second;
			// otherPt takes the opposite pair.
			startN = (termPt.tip == 0)?new float[]{linfo.pts[0], linfo.pts[1]}:new float[]{linfo.pts[2], linfo.pts[3]};
		}
		if(snapEndPt){
			otherPt = (termPt.tip == 0)?new float[]{linfo.pts[2], linfo.pts[3]}:new float[]{linfo.pts[0], linfo.pts[1]};
		}
		
		if(snapDefault){
			zero[0] -= node.x;
			zero[1] -= node.y;
		}
		if(snapLastPt){
			startN[0] -= node.x;
			startN[1] -= node.y;
		}
		if (snapCtrl && e.getShape().numControlPts(e) > 0) {
			cntr[0] = linfo.pts[4];
			cntr[1] = linfo.pts[5];
			// A control point inside the node's horizontal extent is projected with true, one
			// inside its vertical extent with false, and any other is dropped. Example: with bbox
			// left 0 and right 100, x = 40 takes the first branch whatever its y is.
			if(cntr[0] <= node.bbox.right && cntr[0] >= node.bbox.left){
				node.style.getShape().projectAxis(cntr, node, true);
			} else if(cntr[1] <= node.bbox.bottom && cntr[1] >= node.bbox.top){
				node.style.getShape().projectAxis(cntr, node, false);	
			} else {
				hasCntr = false;
			}
		} else {
			hasCntr = false;
		}
		if(snapEndPt){
			other[0] = otherPt[0];
			other[1] = otherPt[1];
			if(otherPt[0] <= node.bbox.right && otherPt[0] >= node.bbox.left){
				node.style.getShape().projectAxis(other, node, true);
			} else if(otherPt[1] <= node.bbox.bottom && otherPt[1] >= node.bbox.top){
				node.style.getShape().projectAxis(other, node, false);	
			} else {
				hasOther = false;
			}
			if(hasOther){
				other[0] -= node.x;
				other[1] -= node.y;
			}
		} else {
			hasOther = false;
		}
		// The node offset is subtracted only after projection, so projectAxis gets the point in
		// the same coordinates as linfo.pts.
		if(hasCntr){
			cntr[0] -= node.x;
			cntr[1] -= node.y;
		}
		
	}

	/**
	 * Projects pt onto the line through src and targ; if pt lies within thresh of that line, out
	 * becomes targ. A targ pointing away from pt as seen from the node (negative dot product)
	 * fails at once. Example: src (0,20), targ (0,10), pt (3,5) gives d = 1.5 and a foot at (0,5);
	 * the squared distance is 9, so a thresh of 4 snaps.
	 */
	public boolean snapProj(float [] out,
								float [] pt,
								float [] src,
								float [] targ,
								float thresh,
								SimpleDrawBuffer buf,
								Node n){
		boolean isSnap = false;
		if((pt[0]*targ[0] + pt[1]*targ[1]) < 0){
			return false;
		}
		float dx = targ[0]-src[0];
		float dy = targ[1]-src[1];
		out[0] = pt[0] - src[0];
		out[1] = pt[1] - src[1];
		float d = (out[0]*dx + out[1]*dy)/(dx*dx + dy*dy);
		dx = src[0] + dx*d;
		dy = src[1] + dy*d;
		out[0] = dx - pt[0];
		out[1] = dy - pt[1];
		d = (out[0]*out[0] + out[1]*out[1]);
		if(d < thresh*thresh){
			isSnap = true;
			out[0] = targ[0];
			out[1] = targ[1];
		}
		return isSnap;
		
	}
	/**
	 * On success out is targ. On failure out holds the vector from pt to targ, not a position.
	 * Example: pt (3,4), targ (0,0), thresh 6 gives 25 < 36, so it snaps.
	 */
	public boolean snapAdj(float [] out, 
			float [] pt, 
			float [] targ, 
			float thresh){
		boolean isSnap = true;
		out[0] = targ[0]-pt[0];
		out[1] = targ[1]-pt[1];
		float d = (out[0]*out[0] + out[1]*out[1]);
		if(d < thresh*thresh){
			out[0] = targ[0];
			out[1] = targ[1];
		} else {
			isSnap = false;
		}
		return isSnap;
	}
	/**
	 * Static scratch point shared by all instances. It holds terminal offsets and, later, screen
	 * coordinates.
	 */
	private static float [] tmpPt = {0.0f, 0.0f};
	@Override
	public float snap(float [] out, float x, float y, float thresh){
		ViewTransform view = sc.xform();
		SimpleDrawBuffer buffer = sc.buffer;
		if(!sc.snapped){
			// Widens or narrows the radius while no snap is held, so catching a snap and keeping
			// it use different radii.
			thresh *= SnapEngine.HYSTERESIS;
		}
		boolean isSnap = false;
		int mode = -1;
		float[] targ = new float[2];
		targ[0] = 0;
		targ[1] = 0;
		//find delta
		TermPoint termPt = (TermPoint)sc.activeCpt;
		Edge e = termPt.edge;
		Node n;
		if(termPt.tip == Edge.START){
			n = e.start;
		} else {
			n = e.end;
		}
		// Cursor offset from the node origin. perimeterPt then replaces it with the node's
		// perimeter point.
		float [] ctp = {x-n.x, y-n.y};
		float bz = Segment.length(ctp);

		if((ctp[0] == 0) && (ctp[1] == 0)){
			//too small to snap...
		} else {
			float mid = 0;
			//scale the threshold by how far the perimeter point is compared to the cursor
			n.style.getShape().perimeterPt(ctp, n);
			mid = Segment.length(ctp);
			// Ratio of perimeter distance to cursor distance, never below 0.5. Example: perimeter
			// 40, cursor 80 halves thresh; cursor 20 doubles it.
			thresh *= Math.max((mid/bz), 0.5f);
			
			float [] src = {x-n.x, y-n.y};
			// Each later check runs only while isSnap is false, so the first success wins: default
			// point, last point, terminals, control point, other endpoint, then the two axes.
			if(snapDefault){
				isSnap = snapAdj(out, ctp, zero, thresh);
				if(isSnap){
					mode = 5;
					targ[0] = zero[0];
					targ[1] = zero[1];
				}	
			}
			
			//try to snap to last point before end
			if(snapLastPt && !isSnap){				
				isSnap = snapAdj(out, ctp, startN, thresh);
				if(isSnap){
					mode = 1;
					targ[0] = startN[0];
					targ[1] = startN[1];
				}
			}
			//try to snap to "terminal" edge lines
			if(snapTerminals && !isSnap){
				src[0] = x-n.x; //absolute to relative
				src[1] = y-n.y;
				for(int i = 0; i < n.numTerminals(); i++){
					// Terminal indices passed to getTerminalPt start at 1.
					n.getTerminalPt(tmpPt, i+1);
					tmpPt[0] -= n.x;
					tmpPt[1] -= n.y;
					float vln = Segment.length(tmpPt);
					// Scales the radius by the terminal's distance relative to the perimeter.
					// Example: terminal 60 and perimeter 40 with thresh 4 gives 9.
					float tThresh = (vln/mid)*thresh*1.5f;
					isSnap = snapProj(out, ctp, src, tmpPt, tThresh, buffer, n);
					if(isSnap){
						mode = 7;
						targ[0] = tmpPt[0];
						targ[1] = tmpPt[1];
						break;
					}
				}
			}
			if(hasCntr && !isSnap){
				isSnap = snapAdj(out, ctp, cntr, thresh);
				if(isSnap){
					mode = 4;
					targ[0] = cntr[0];
					targ[1] = cntr[1];
				}
			} 
			if(hasOther && !isSnap){
				isSnap = snapAdj(out, ctp, other, thresh);
				if(isSnap){
					mode = 6;
					targ[0] = other[0];
					targ[1] = other[1];
				}
			}

			{
				float [] t;
				// Aligns with the node's vertical centre line by zeroing x (mode 3); the next
				// block aligns with the horizontal centre line (mode 2).
				if(!isSnap){
					t = new float[2];
					t[1] = ctp[1];
					t[0] = 0;	
					isSnap = snapAdj(out, ctp, t, thresh);
					mode = 3;
				}	
				
				if(!isSnap){
					t = new float[2];
					t[0] = ctp[0];
					t[1] = 0;
					isSnap = snapAdj(out, ctp, t, thresh);
					mode = 2;
					
				}
			}
			
			// The perimeter marker is drawn whether or not a snap was found.
			buffer.putCircle(view.transformX(ctp[0]+n.x), view.transformY(ctp[1]+n.y), DiagramView.settings.CTRL_RANGE*0.2f);
			if(!isSnap){
				return -1;
			} else {
				// out was an offset from the node origin; adding the node position makes it
				// absolute.
				out[0] += n.x;
				out[1] += n.y;
				// These modes snap to a point, so targ is made absolute for drawing; e.start or
				// e.end is the same node as n.
				if((mode == 1) || (mode == 5) || (mode == 6) || (mode == 7)){
					if(termPt.tip == Edge.START){
						targ[0] += e.start.x;
						targ[1] += e.start.y;
					} else {
						targ[0] += e.end.x;
						targ[1] += e.end.y;
					}
					if(mode != 7){
						buffer.putCircle(view.transformX(targ[0]), view.transformY(targ[1]), DiagramView.settings.CTRL_RANGE);
					}
					
				} else if(mode == 2){
					buffer.putLine(0, view.transformY(out[1]), view.w, view.transformY(out[1]));
				} else if(mode == 3){
					buffer.putLine(view.transformX(out[0]), 0, view.transformX(out[0]), view.h);
				}
				if(mode == 4){
					// Draws a guide from the snapped point to the control point at linfo.pts index
					// 4.
					view.transform(tmpPt, e.lineInfo().pts, 4);
					buffer.putLine(view.transformX(out[0]), view.transformY(out[1]), tmpPt[0], tmpPt[1]);
				}
				if(mode == 5){
					float ctrlRadius = DiagramView.settings.CTRL_RANGE*2.0f/3.0f;
					buffer.putCircle(view.transformX(targ[0]), view.transformY(targ[1]), ctrlRadius);
				}
				if(mode == 6){
					view.transform(tmpPt, otherPt);
					buffer.putLine(view.transformX(targ[0]), view.transformY(targ[1]), tmpPt[0], tmpPt[1]);
				}
				if(mode == 7){
					view.transform(tmpPt, out);
					float sz = DiagramView.settings.CTRL_RANGE*1.0f;
					putDiamond(tmpPt[0]-sz, tmpPt[1]-sz, tmpPt[0]+sz, tmpPt[1]+sz, buffer);
					sz = DiagramView.settings.CTRL_RANGE*0.6f;
					putDiamond(tmpPt[0]-sz, tmpPt[1]-sz, tmpPt[0]+sz, tmpPt[1]+sz, buffer);
				}
				if(mode >= 0){
					buffer.putLine(view.transformX(x),
							view.transformY(y),
							view.transformX(out[0]), 
							view.transformY(out[1]));
				}
				return 1.0f;
			}
			
		}
		
		return -1;
	}
		
	/**
	 * Draws a rhombus whose corners are the midpoints of the box's four sides.
	 */
	private void putDiamond(float l, float t, float r, float b, SimpleDrawBuffer buf){
		float cx = (l+r)/2.0f;
		float cy = (t+b)/2.0f;
		buf.putLine(l, cy, cx, t);
		buf.putLine(cx, t, r, cy);
		buf.putLine(r, cy, cx, b);
		buf.putLine(cx, b, l, cy);
	}
}
