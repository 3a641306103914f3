/*
 * Draws, measures and hit-tests an edge between two nodes whose route uses only horizontal and
 * vertical legs. calcLineInfo fills linfo.pts with the start (0–1), the end (2–3) and the control
 * points from index 4, and sets the startVertical, corner and bracket flags; buildPath,
 * getAsPoints, contains, calcTextCenter and getTip all read what it leaves there. With more than
 * one control point ("hard" mode) the legs change axis at each control point, starting on the axis
 * that cptMethod gives for the first point. With one control point the flags choose between a
 * two-leg corner and a three-leg route through the control point. Control-point storage and axis
 * decisions go through cptMethod, and tip contact points sit on the side of each node's bounding
 * box that faces the route.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

public class ZigZag extends EdgeShape {
	/**
	 * Default point-handling strategy shared by every instance; cptMethod starts as this object
	 * and can be replaced per instance.
	 */
	private static EdgePointMethods.ZigZag baseCptMethod = new EdgePointMethods.ZigZag();
	/**
	 * Fraction of a node's half width or half height over which calcContactPt and calcAutoPt slide
	 * a contact point away from the side's centre; at 0.96 a fully sideways direction stops just
	 * short of the box corner.
	 */
	public static float SPREAD = 0.96f;
	public EdgePointMethods.ZigZag cptMethod = baseCptMethod;
	/**
	 * Static scratch buffers shared by all instances: tmpPt carries one control point in
	 * calcLineInfo and tmpPts holds up to four corner points in calcTextCenter, so their contents
	 * only matter within a single call.
	 */
	private static float[] tmpPt = {0,0};
	private static float[] tmpPts = new float[8];

	/**
	 * Bounding box from the two end points, grown by the text bounds when asked and then by each
	 * control point; every corner of the route reuses coordinates of these points.
	 */
	@Override public RectF getExtrema(Edge e, boolean withText) {
		final Edge.LineInfo linfo = e.lineInfo();
		RectF box = new RectF(linfo.pts[0], linfo.pts[1], linfo.pts[2], linfo.pts[3]);
		// sort swaps values so that left <= right and top <= bottom, because the end can lie in
		// any direction from the start.
		box.sort();
		if(withText) {
			RectF tbox = getTextBounds(e);
			if(tbox != null)
				box.union(tbox);
		}
		int numCtl = numControlPts(e);
		for(int i=0; i<numCtl; i++)
			box.union(linfo.pts[i*2 + 4], linfo.pts[i*2 + 5]);
		return box;
	}

	/**
	 * Writes the tip point into out[0..1] and a second point into out[2..3] that lies on the leg
	 * leaving that tip, so the pair gives the tip's direction.
	 */
	@Override public void getTip(float[] out, int tip, Edge.LineInfo linfo, final Edge e) {
		// Hard mode: the neighbouring control point is the first (index 0) for the start or the
		// last (numPts − 3) for the end, and only its coordinate along the leg's axis is taken, so
		// the direction stays exactly horizontal or vertical.
		if(linfo.getNumPts() > 3) {
			// IS HARD
			int cpt;
			if(tip == Edge.START) {
				cpt = 0;
				out[0] = linfo.pts[0]; out[1] = linfo.pts[1];
			} else {
				cpt = linfo.getNumPts() - 3;
				out[0] = linfo.pts[2]; out[1] = linfo.pts[3];
			}
			if(cptMethod.isVertical(e, cpt)) {
				out[2] = out[0];
				out[3] = linfo.pts[cpt * 2 + 5];
			} else {
				out[2] = linfo.pts[cpt * 2 + 4];
				out[3] = out[1];
			}
			return;
		} else if(tip == Edge.START){
			out[0] = linfo.pts[0];
			out[1] = linfo.pts[1];
			out[2] = linfo.pts[2];
			out[3] = linfo.pts[3];
			if(linfo.bracket && linfo.startVertical)
				out[3] = linfo.pts[5];
			else if(linfo.bracket)
				out[2] = linfo.pts[4];

			if(linfo.startVertical)
				out[2] = linfo.pts[0];
			else
				out[3] = linfo.pts[1];
		} else {
			out[0] = linfo.pts[2];
			out[1] = linfo.pts[3];
			out[2] = linfo.pts[0];
			out[3] = linfo.pts[1];
			// Axis of the end leg: with a corner the route turns once, so this leg runs across the
			// start axis; without one the route has three legs and the last is parallel to the
			// first, e.g. startVertical true and corner false give vert true.
			boolean vert = (linfo.startVertical && !linfo.corner) || (!linfo.startVertical && linfo.corner);
			if(linfo.bracket && vert)
				out[3] = linfo.pts[5];
			else if(linfo.bracket)
				out[2] = linfo.pts[4];
			if(vert)
				out[2] = linfo.pts[2];
			else
				out[3] = linfo.pts[3];
		}
	}

	@Override public boolean canRound() {
		return true;
	}

	@Override public boolean canCenterTips() {
		return true;
	}

	/**
	 * Stores numCtl+2 points with the control points from point index 2 (pts[4] onward), then sets
	 * the route flags; contact points and the text centre are computed last because they read
	 * those points and flags.
	 */
	@Override public void calcLineInfo(Edge.LineInfo linfo, final Edge e) {
		// CALCULATE FIXED CONTROL CONSTANTS
		int numCtl = numControlPts(e);
		linfo.setNumPts(numCtl+2);
		int i;
		for(i=0; i<numCtl; i++) {
			getHardCtlPt(tmpPt, i, e);
			linfo.setPt(i+2, tmpPt);
		}
		// Several control points: only the first leg's axis is set here and the rest alternate
		// from it, so corner and bracket are not worked out on this branch.
		if(numCtl > 1) {
			linfo.startVertical = cptMethod.isVertical(e, 0);
			for(i=2; i<numCtl; i++) {
				getHardCtlPt(tmpPt, i, e);
				linfo.setPt(i + 2, tmpPt);
			}
		} else {
			// ptC is a local copy, so the clamping below only steers the flag choice while
			// linfo.pts keeps the control point as given.
			float[] ptC = {linfo.pts[4], linfo.pts[5]};

			boolean vertStart = false, vertEnd = false, horizStart = false, horizEnd = false;
			// A bracket is a route whose control point lies beyond both nodes on one axis: right
			// of both right sides, left of both left sides, or likewise below or above both.
			linfo.bracket = false;

			// TEST WHICH WAYS POINTS ARE OUT OF BOUNDS
			// HORIZONTALLY OUT
			if((ptC[0] > e.start.bbox.right && ptC[0] > e.end.bbox.right)
					||
					(ptC[0] < e.start.bbox.left && ptC[0] < e.end.bbox.left)) {
				linfo.bracket = true;
				horizStart = true;
				horizEnd = true;
			}
			if((ptC[1] > e.start.bbox.bottom && ptC[1] > e.end.bbox.bottom)
					||
					(ptC[1] < e.start.bbox.top && ptC[1] < e.end.bbox.top)) {
				linfo.bracket = true;
				vertStart = true;
				vertEnd = true;
			}

			// ADJUST CONTROL TO MINIMUM BOX
			RectF edgeBox = new RectF(e.start.x, e.start.y, e.end.x, e.end.y);
			// edgeBox spans the two node centres; sort normalises it because the end can lie left
			// of or above the start.
			edgeBox.sort();

			if(linfo.bracket) {
				// Beyond both nodes on both axes, the axis on which the control point lies farther
				// from the box centre is kept. Example: centre (50,50) and control (200,70) give
				// 150 against 20, so horizStart stays and the route starts horizontally.
				if(horizStart && vertStart) {
					if(Math.abs(ptC[0] - edgeBox.centerX()) < Math.abs(ptC[1] - edgeBox.centerY()))
						horizStart = false;
				}
				// The chosen axis fixes startVertical and the other coordinate is clamped into the
				// centres' span; corner is cleared, so a bracket is drawn as three legs.
				if(horizStart) {
					ptC[1] = ptC[1] > edgeBox.top ? ptC[1] : edgeBox.top;
					ptC[1] = ptC[1] < edgeBox.bottom ? ptC[1] : edgeBox.bottom;
					linfo.startVertical = false;
				} else {
					ptC[0] = ptC[0] > edgeBox.left ? ptC[0] : edgeBox.left;
					ptC[0] = ptC[0] < edgeBox.right ? ptC[0] : edgeBox.right;
					linfo.startVertical = true;
				}
				linfo.corner = false;
			} else {
				// Not a bracket: clamp the control point into the centres' box, then mark each
				// node whose horizontal or vertical span it falls strictly inside.
				ptC[0] = ptC[0] > edgeBox.left ? ptC[0] : edgeBox.left;
				ptC[0] = ptC[0] < edgeBox.right ? ptC[0] : edgeBox.right;
				ptC[1] = ptC[1] > edgeBox.top ? ptC[1] : edgeBox.top;
				ptC[1] = ptC[1] < edgeBox.bottom ? ptC[1] : edgeBox.bottom;

				// DECIDE STARTING DIRECTION
				if(ptC[0] < e.start.bbox.right && ptC[0] > e.start.bbox.left)
					vertStart = true;
				if(ptC[0] < e.end.bbox.right && ptC[0] > e.end.bbox.left)
					vertEnd = true;
				if(ptC[1] < e.start.bbox.bottom && ptC[1] > e.start.bbox.top)
					horizStart = true;
				if(ptC[1] < e.end.bbox.bottom && ptC[1] > e.end.bbox.top)
					horizEnd = true;
				// Example: start centred at (0,0) with box −10..10, end at (100,100) with box
				// 90..110, control (5,100). x 5 is inside the start's span and y 100 inside the
				// end's, so vertStart and horizEnd make a corner, and with horizStart false
				// startVertical is true: down to the end's height, then across.
				linfo.corner = (vertStart && horizEnd) || (horizStart && vertEnd);

				if(!horizStart && (!horizEnd || linfo.corner)) {
					linfo.startVertical = true;
				} else {
					linfo.startVertical = false;
				}
				// A control point lying strictly inside one node's box on both axes also forces a
				// corner.
				if((vertStart && horizStart) || (vertEnd && horizEnd)) {
					linfo.corner = true;
				}
			}
		}
		calcContactPts(e, linfo);
		calcTextCenter(linfo, e.style);
	}

	/**
	 * Node-free variant: with the end points already in pts[0..3], the control point goes to their
	 * midpoint and the three-leg vertical-first route is used, e.g. (0,0) to (100,40) runs down to
	 * y 20, across to x 100, then down to 40.
	 */
	@Override public void calcLineInfo(Edge.LineInfo linfo, final EdgeStyle style) {
		// CALCULATE FIXED CONTROL CONSTANTS
		linfo.setNumPts(3);
		linfo.pts[4] = (linfo.pts[0] + linfo.pts[2]) / 2;
		linfo.pts[5] = (linfo.pts[1] + linfo.pts[3]) / 2;
		linfo.startVertical = true;
		linfo.corner = false;
		linfo.bracket = false;

		calcTextCenter(linfo, style);
	}

	/**
	 * Hard mode changes one coordinate per leg, taken from the next control point, so the legs
	 * alternate between vertical and horizontal in the same order as getAsPoints and contains.
	 */
	@Override public void buildPath(Path path, Edge.LineInfo linfo, EdgeStyle style) {
		float cx, cy;
		if(linfo.getNumPts() > 3) {
			boolean isVert = linfo.startVertical;
			cx = linfo.pts[0]; cy = linfo.pts[1];
			// rewind empties the path, and on an empty path setLastPoint acts as the first moveTo.
			path.rewind();
			path.setLastPoint(cx, cy);
			for(int i=2; i<linfo.getNumPts(); i++) {
				if(isVert) {
					cy = linfo.pts[i * 2 + 1];
				} else {
					cx = linfo.pts[i * 2];
				}
				path.lineTo(cx, cy);
				if(isVert)
					isVert = false;
				else
					isVert = true;
			}
			// After the last control point the route squares off to the end in two legs on the
			// axis that comes next; the extra 0.01 step leaves a tiny final segment pointing the
			// same way as the last leg.
			if(isVert) {
				cy = linfo.pts[3];
				path.lineTo(cx, cy);
				cx = linfo.pts[2];
				path.lineTo(cx, cy);
				path.lineTo(cx + (float)0.01, cy);
			} else {
				cx = linfo.pts[2];
				path.lineTo(cx, cy);
				cy = linfo.pts[3];
				path.lineTo(cx, cy);
				path.lineTo(cx, cy + (float)0.01);
			}
			return;
		}
		float[] pts = linfo.pts;
		path.rewind();
		cx = pts[0]; cy = pts[1];
		path.setLastPoint(cx, cy);
		// One control point: a corner is two legs meeting at (end x, start y) or (start x, end y);
		// otherwise three legs pass through the control point's x for a horizontal start or its y
		// for a vertical start.
		if(!linfo.startVertical) {
			if(linfo.corner) {
				cx = pts[2]; cy = pts[1];
			} else {
				cx = pts[4]; cy = pts[1];
			}
			path.lineTo(cx, cy);
			path.lineTo(cx, pts[3]);
			// Without a corner the last leg stops 0.01 short of the end and then steps onto it;
			// with a corner it is extended 0.01 past the end along the same axis.
			if(!linfo.corner) {
				path.lineTo(pts[2] - (float)0.01, pts[3]);
				path.lineTo(pts[2], pts[3]);
			} else {
				path.lineTo(cx , pts[3] + (float)0.01);
			}
		} else {
			if(linfo.corner) {
				cx = pts[0]; cy = pts[3];
			} else {
				cx = pts[0]; cy = linfo.pts[5];
			}
			path.lineTo(cx, cy);
			path.lineTo(pts[2], cy);
			if(!linfo.corner) {
				path.lineTo(pts[2], pts[3] - (float)0.01);
				path.lineTo(pts[2], pts[3]);
			} else {
				path.lineTo(pts[2] + (float)0.01, cy);
			}
		}
	}

	/**
	 * Corners of the route as a flat x,y array in drawing order, matching buildPath without the
	 * 0.01 steps. Hard mode returns numPts+1 points: the start, one per control point, and two
	 * more to reach the end; e.g. two control points (numPts 4) give 5 points.
	 */
	public static float[] getAsPoints(Edge.LineInfo linfo) {
		float[] out;
		float cx, cy;
		int numPts = linfo.getNumPts();
		if(numPts > 3) {
			out = new float[linfo.getNumPts() * 2 + 2];
			boolean isVert = linfo.startVertical;
			cx = linfo.pts[0]; cy = linfo.pts[1];
			out[0] = cx; out[1] = cy;
			for(int i=2; i<linfo.getNumPts(); i++) {
				if(isVert) {
					cy = linfo.pts[i * 2 + 1];
				} else {
					cx = linfo.pts[i * 2];
				}
				out[i*2 - 2] = cx;
				out[i*2 - 1] = cy;
				if(isVert)
					isVert = false;
				else
					isVert = true;
			}
			if(isVert) {
				cy = linfo.pts[3];
				out[numPts*2 - 2] = cx;
				out[numPts*2 - 1] = cy;
				cx = linfo.pts[2];
				out[numPts*2] = cx;
				out[numPts*2 + 1] = cy;
			} else {
				cx = linfo.pts[2];
				out[numPts*2 - 2] = cx;
				out[numPts*2 - 1] = cy;
				cy = linfo.pts[3];
				out[numPts*2] = cx;
				out[numPts*2 + 1] = cy;
			}
			return out;
		}

		// One control point: a corner gives 3 points (6 floats) and the three-leg route gives 4
		// points (8 floats).
		if(linfo.corner)
			out = new float[linfo.getNumPts() * 2];
		else
			out = new float[linfo.getNumPts() * 2 + 2];
		float[] pts = linfo.pts;
		cx = pts[0]; cy = pts[1];
		out[0] = cx;
		out[1] = cy;
		if(!linfo.startVertical) {
			if(linfo.corner) {
				cx = pts[2]; cy = pts[1];
			} else {
				cx = pts[4]; cy = pts[1];
			}
			out[2] = cx;
			out[3] = cy;
			out[4] = cx;
			out[5] = pts[3];
			if(!linfo.corner) {
				out[6] = pts[2];
				out[7] = pts[3];
			}
		} else {
			if(linfo.corner) {
				cx = pts[0]; cy = pts[3];
			} else {
				cx = pts[0]; cy = linfo.pts[5];
			}
			out[2] = cx;
			out[3] = cy;
			out[4] = pts[2];
			out[5] = cy;
			if(!linfo.corner) {
				out[6] = pts[2];
				out[7] = pts[3];
			}
		}
		return out;
	}

	/**
	 * Writes the text centre x and y and a rotation of 0, 90 or 270 into linfo.txtProps; text
	 * turns only when isTextRotated(style) holds and the chosen leg is vertical, using 90 when the
	 * end lies below the start.
	 */
	public void calcTextCenter(Edge.LineInfo linfo, EdgeStyle style) {
		int currPt;
		float[] crPt;
		boolean isVert;
		final int numPts = linfo.getNumPts();
		if(numPts > 3) {
			// IS HARD
			crPt = linfo.txtProps; // XY center plus text angle

			// seg is half the control point count. With an odd count the text sits on the leg
			// through the middle control point; with an even count there is no single middle leg,
			// so the two legs around the middle are compared and the longer one is used.
			int seg = (numPts - 2) / 2;
			isVert = linfo.startVertical;
			// Flipping isVert when seg is even makes it give the axis of the leg chosen for the
			// text rather than the axis of the first leg.
			if(seg % 2 == 0) {
				if(isVert)
					isVert = false;
				else
					isVert = true;
			}
			// Example: two control points give seg 1, base 0 and end 2; when vertical, |start x −
			// second control x| is compared with |end y − first control y|.
			if(numPts % 2 == 0) {
				int base = numPts <= 4
						? 0
						: seg*2 - 4 + 4;
				int end = numPts <= 4
						? 2
						: seg*2 + 2 + 4;
				if(isVert) {
					// IS VERTICAL AT CENTER, FIND BIGGEST HALF
					final float alen = Math.abs(linfo.pts[base] - linfo.pts[seg * 2 + 4]);
					final float blen = Math.abs(linfo.pts[end+1] - linfo.pts[seg * 2 + 3]);
					if(alen > blen) {
						crPt[0] = (linfo.pts[base] + linfo.pts[seg * 2 + 4]) * 0.5f; crPt[1] = linfo.pts[seg * 2 + 3];
						crPt[2] = 0.0f;
					} else {
						crPt[0] = linfo.pts[seg * 2 + 4]; crPt[1] = (linfo.pts[end+1] + linfo.pts[seg * 2 + 3]) * 0.5f;
						if(isTextRotated(style)) {
							crPt[2] = linfo.pts[3] > linfo.pts[1] ? 90 : 270;
						} else {
							crPt[2] = 0.0f;
						}
					}
				} else {
					// IS HORIZONTAL AT CENTER, FIND BIGGEST HALF
					final float alen = Math.abs(linfo.pts[base+1] - linfo.pts[seg * 2 + 5]);
					final float blen = Math.abs(linfo.pts[end] - linfo.pts[seg * 2 + 2]);
					if(alen > blen) {
						crPt[0] = linfo.pts[seg * 2 + 2]; crPt[1] = (linfo.pts[base+1] + linfo.pts[seg * 2 + 5]) * 0.5f;
						if(isTextRotated(style)) {
							crPt[2] = linfo.pts[3] > linfo.pts[1] ? 90 : 270;
						} else {
							crPt[2] = 0.0f;
						}
					} else {
						crPt[0] = (linfo.pts[end] + linfo.pts[seg * 2 + 2]) * 0.5f; crPt[1] = linfo.pts[seg * 2 + 5];
						crPt[2] = 0.0f;
					}
				}
			} else {
				// PRINCIPAL POINT AT CENTER
				crPt[2] = 0.0f;
				if (isTextRotated(style) && isVert) {
					crPt[2] = linfo.pts[3] > linfo.pts[1] ? 90 : 270;
				}
				if (isVert) {
					crPt[0] = linfo.pts[seg * 2 + 4];
					crPt[1] = (linfo.pts[seg * 2 + 3] + linfo.pts[seg * 2 + 7]) * 0.5f;
				} else {
					crPt[0] = (linfo.pts[seg * 2 + 2] + linfo.pts[seg * 2 + 6]) * 0.5f;
					crPt[1] = linfo.pts[seg * 2 + 5];
				}
			}
		} else {
			// IS SOFT
			crPt = linfo.txtProps;

			// FIND DIRECTION
			tmpPts[0] = linfo.pts[0];
			tmpPts[1] = linfo.pts[1];
			// Soft mode rebuilds the 3- or 4-point corner list of getAsPoints in tmpPts, and
			// currPt ends as the float count, 6 or 8.
			if (!linfo.startVertical) {
				if (linfo.corner) {
					tmpPts[2] = linfo.pts[2];
					tmpPts[3] = linfo.pts[1];
					currPt = 4;
				} else {
					tmpPts[2] = linfo.pts[4];
					tmpPts[3] = linfo.pts[1];
					tmpPts[4] = tmpPts[2];
					tmpPts[5] = linfo.pts[3];
					currPt = 6;
				}
			} else {
				if (linfo.corner) {
					tmpPts[2] = linfo.pts[0];
					tmpPts[3] = linfo.pts[3];
					currPt = 4;
				} else {
					tmpPts[2] = linfo.pts[0];
					tmpPts[3] = linfo.pts[5];
					tmpPts[4] = linfo.pts[2];
					tmpPts[5] = tmpPts[3];
					currPt = 6;
				}
			}
			tmpPts[currPt] = linfo.pts[2];
			tmpPts[currPt + 1] = linfo.pts[3];
			currPt += 2; // currPt now counts all stored coordinates

			// FIND BIGGEST NORMAL
			int ctrId = currPt / 2;

			// ctrId starts as the point count. With three points the two legs are compared and the
			// longer is taken; with four the middle leg (index 1) is taken. It is then doubled
			// into a float index, e.g. three points with legs of 30 and 80 give ctrId 1 and index
			// 2, so the text sits mid-way between points 1 and 2.
			int seg = (ctrId / 2 - 1) * 2;
			if (ctrId % 2 > 0) {
				// find longest side going into
				float len1 = Math.abs(tmpPts[seg + 2] - tmpPts[seg]) + Math.abs(tmpPts[seg + 3] - tmpPts[seg + 1]);
				seg += 2;
				float len2 = Math.abs(tmpPts[seg + 2] - tmpPts[seg]) + Math.abs(tmpPts[seg + 3] - tmpPts[seg + 1]);
				if (len1 > len2)
					ctrId = ctrId / 2 - 1;
				else
					ctrId = ctrId / 2;
			} else {
				ctrId = ctrId / 2 - 1;
			}
			ctrId *= 2;

			crPt[2] = 0.0f;
			if (isTextRotated(style)) {
				float xlen = Math.abs(tmpPts[ctrId + 2] - tmpPts[ctrId]);
				float ylen = Math.abs(tmpPts[ctrId + 3] - tmpPts[ctrId + 1]);
				// If the chosen leg has no length (|dx|+|dy| under 0.0001), the whole edge's
				// extents decide whether the text turns.
				if (xlen + ylen < 0.0001f) {
					xlen = Math.abs(linfo.pts[2] - linfo.pts[0]);
					ylen = Math.abs(linfo.pts[3] - linfo.pts[1]);
				}
				if (xlen < ylen) {
					crPt[2] = linfo.pts[3] > linfo.pts[1] ? 90 : 270;
				}
			}
			crPt[0] = (tmpPts[ctrId] + tmpPts[ctrId + 2]) * 0.5f;
			crPt[1] = (tmpPts[ctrId + 1] + tmpPts[ctrId + 3]) * 0.5f;
		}
	}

	/**
	 * True when (x,y) lies within squared distance sqdist of any leg; legs are tested with
	 * Segment.tanDist2 in drawing order, and the first hit returns at once.
	 */
	@Override public boolean contains(final Edge e, float x, float y, float sqdist) {
		final Edge.LineInfo linfo = e.lineInfo();
		if(linfo.getNumPts() > 3) {
			float cx, cy, ci1;
			boolean isVert = linfo.startVertical;
			cx = linfo.pts[0]; cy = linfo.pts[1];
			for(int i=2; i<linfo.getNumPts(); i++) {
				if(isVert) {
					ci1 = linfo.pts[i * 2 + 1];
					if(Segment.tanDist2(x, y, cx, cy, cx, ci1, true, null) < sqdist)
						return true;
					cy = ci1;
				} else {
					ci1 = linfo.pts[i * 2];
					if(Segment.tanDist2(x, y, cx, cy, ci1, cy, true, null) < sqdist)
						return true;
					cx = ci1;
				}
				if(isVert)
					isVert = false;
				else
					isVert = true;
			}
			// The two closing legs to the end, as in buildPath but without the 0.01 step.
			if(isVert) {
				ci1 = linfo.pts[3];
				if(Segment.tanDist2(x, y, cx, cy, cx, ci1, true, null) < sqdist)
					return true;
				cy = ci1;
				ci1 = linfo.pts[2];
				if(Segment.tanDist2(x, y, cx, cy, ci1, cy, true, null) < sqdist)
					return true;
			} else {
				ci1 = linfo.pts[2];
				if(Segment.tanDist2(x, y, cx, cy, ci1, cy, true, null) < sqdist)
					return true;
				cx = ci1;
				ci1 = linfo.pts[3];
				if(Segment.tanDist2(x, y, cx, cy, cx, ci1, true, null) < sqdist)
					return true;
			}
		} else {
			float[] pointB, crPt;
			float dist;
			float[] pts = linfo.pts;

			pointB = new float[2];
			pointB[0] = pts[2]; pointB[1] = pts[3];

			crPt = new float[2];
			crPt[0] = 0; crPt[1] = 0;
			// crPt holds the first corner and mpt the second; the leg from mpt to the end exists
			// only without a corner, since with one mpt already equals the end.
			if(!linfo.startVertical) {
				if(linfo.corner) {
					crPt[0] = pointB[0]; crPt[1] = pts[1];
				} else {
					crPt[0] = pts[4]; crPt[1] = pts[1];
				}
				dist = Segment.tanDist2(x,y, pts, crPt, true, null);
				if(dist < sqdist) {
					return true;
				}
				float[] mpt = {crPt[0], pointB[1]};
				if(Segment.tanDist2(x, y, crPt, mpt, true, null) < sqdist)
					return true;
				if(!linfo.corner)
					if(Segment.tanDist2(x, y, mpt, pointB, true, null) < sqdist)
						return true;
			} else {
				if(linfo.corner) {
					crPt[0] = pts[0]; crPt[1] = pointB[1];
				} else {
					crPt[0] = pts[0]; crPt[1] = pts[5];
				}
				dist = Segment.tanDist2(x,y, pts, crPt, true, null);
				if(dist < sqdist) {
					return true;
				}
				float[] mpt = {pointB[0], crPt[1]};
				if(Segment.tanDist2(x, y, crPt, mpt, true, null) < sqdist)
					return true;
				if(!linfo.corner)
					if(Segment.tanDist2(x, y, mpt, pointB, true, null) < sqdist)
						return true;
			}
		}
		return false;
	}

// CONTACT POINTS

	public void calcCtrContactPt(float[] out, Edge e, Node from, Node to, final Edge.LineInfo linfo, boolean vertical, float offs) {
		// Contact at the middle of the side of to's box that faces the route: for a vertical leg x
		// is to's centre and y is the bottom or top, picked by the control point's y for a bracket
		// and otherwise by from's y.
		if(vertical) {
			out[0] = to.x;
			if(linfo.bracket)
				out[1] = linfo.pts[5] > to.y ? to.bbox.bottom : to.bbox.top;
			else
				out[1] = from.y > to.y ? to.bbox.bottom : to.bbox.top;
		} else {
			if(linfo.bracket)
				out[0] = linfo.pts[4] > to.x ? to.bbox.right : to.bbox.left;
			else
				out[0] = from.x > to.x ? to.bbox.right : to.bbox.left;
			out[1] = to.y;
		}
	}

	public void calcContactPt(float[] out, Edge e, Node from, Node to, final Edge.LineInfo linfo, boolean vertical, float offs) {
		// Slides the contact along the side by the direction towards from. Example: from (100,30),
		// to (0,0), width 40, vertical: dx 100, len ≈ 104.4, so x ≈ 100/104.4 · 20 · 0.96 ≈ 18.4
		// and y is the bottom side; a bracket uses a sum of axis distances for len instead.
		float dx = from.x - to.x;
		float dy = from.y - to.y;
		float len;
		if(linfo.bracket) {
			if(vertical)
				len = Math.abs(dx) + Math.abs(linfo.pts[5] - to.y);
			else
				len = Math.abs(dy) + Math.abs(linfo.pts[4] - to.x);
		} else {
			len = (float) Math.sqrt((dx * dx) + (dy * dy));
		}
		if(vertical) {
			out[0] = (dx / len * to.bbox.width() * 0.5f * SPREAD) + to.x;
			if(linfo.bracket)
				out[1] = linfo.pts[5] > to.y ? to.bbox.bottom : to.bbox.top;
			else
				out[1] = from.y > to.y ? to.bbox.bottom : to.bbox.top;
		} else {
			if(linfo.bracket)
				out[0] = linfo.pts[4] > to.x ? to.bbox.right : to.bbox.left;
			else
				out[0] = from.x > to.x ? to.bbox.right : to.bbox.left;
			out[1] = (dy / len * to.bbox.height() * 0.5f * SPREAD) + to.y;
		}
	}

	/**
	 * tipMode 3 centres both tips, 1 only the start and 2 only the end; any other mode slides the
	 * point as calcContactPt does. The result then goes through the node's getOffset with the
	 * style's tip offset and the tip's shift.
	 */
	@Override public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo) {
		if(linfo.getNumPts() > 3) {
			// IS HARD AUTO TIP CALC, FIGURE OUT WHICH CONTROL POINT WE'RE NEAR
			Node from, to;
			int cpt;
			if(tip == Edge.START) {
				from = e.end;
				to = e.start;
				cpt = 0;
			} else {
				from = e.start;
				to = e.end;
				cpt = linfo.getNumPts() - 3;
			}
			// Hard mode measures from the other node's centre, and the control point next to the
			// tip picks the side: bottom or top for a vertical leg, right or left for a horizontal
			// one.
			float dx = Math.abs(from.x - to.x);
			float dy = Math.abs(from.y - to.y);
			float len;
			if(cptMethod.isVertical(e, cpt)) {
				// VERTICAL
				if(e.style.tipMode != 3 && e.style.tipMode != (tip == Edge.START ? 1 : 2)) {
					// When controlPts[cpt*2+1] lies outside −0.5..0.5, len adds axis distances as
					// a bracket does; otherwise it is the straight centre distance. dx is an
					// absolute value, so its sign is set from which side of to the control point
					// lies on.
					if(e.controlPts[cpt * 2 + 1] < -0.5f || e.controlPts[cpt * 2 + 1] > 0.5f)
						len = dx + Math.abs(linfo.pts[(cpt * 2) + 5] - to.y);
					else
						len = (float)Math.sqrt((dx * dx) + (dy * dy));
					out[1] = linfo.pts[(cpt * 2) + 5] > to.y ? to.bbox.bottom : to.bbox.top;
					if(linfo.pts[(cpt * 2) + 4] < to.x)
						dx = -dx;
					out[0] = ((dx / len) * to.bbox.width() * 0.5f * SPREAD) + to.x;
				} else {
					out[1] = linfo.pts[(cpt * 2) + 5] > to.y ? to.bbox.bottom : to.bbox.top;
					out[0] = to.x;
				}
			} else {
				// HORIZONTAL
				if(e.style.tipMode != 3 && e.style.tipMode != (tip == Edge.START ? 1 : 2)) {
					if(e.controlPts[cpt * 2 + 1] < -0.5f || e.controlPts[cpt * 2 + 1] > 0.5f)
						len = dy + Math.abs(linfo.pts[(cpt * 2) + 4] - to.x);
					else
						len = (float)Math.sqrt((dx * dx) + (dy * dy));
					out[0] = linfo.pts[(cpt * 2) + 4] > to.x ? to.bbox.right : to.bbox.left;
					if(linfo.pts[(cpt * 2) + 5] < to.y)
						dy = -dy;
					out[1] = ((dy / len) * to.bbox.height() * 0.5f * SPREAD) + to.y;
				} else {
					out[0] = linfo.pts[(cpt * 2) + 4] > to.x ? to.bbox.right : to.bbox.left;
					out[1] = to.y;
				}
			}
			to.getOffset(out, out[0], out[1], e.style.tip[tip].offs, e.tips[tip].shift);
		} else if(tip == Edge.START) {
			boolean vert = linfo.startVertical;

			if(e.style.tipMode != 3 && e.style.tipMode != 1)
				calcContactPt(out, e, e.end, e.start, linfo, vert, e.style.tip[tip].offs);
			else
				calcCtrContactPt(out, e, e.end, e.start, linfo, vert, e.style.tip[tip].offs);

			e.start.getOffset(out, out[0], out[1], e.style.tip[tip].offs , e.tips[tip].shift);
		} else {
			boolean vert = (linfo.startVertical && !linfo.corner) || (!linfo.startVertical && linfo.corner);

			if(e.style.tipMode != 3 && e.style.tipMode != 2)
				calcContactPt(out, e, e.start, e.end, linfo, vert, e.style.tip[tip].offs);
			else
				calcCtrContactPt(out, e, e.start, e.end, linfo, vert, e.style.tip[tip].offs);

			e.end.getOffset(out, out[0], out[1], e.style.tip[tip].offs, e.tips[tip].shift);
		}
	}

	/**
	 * At least one control point is reported even when controlPts is null or numCtlPts is 0, so
	 * calcLineInfo always stores a point at pts[4..5].
	 */
	@Override public int numControlPts(final Edge e) {
		return (e.controlPts != null) ? Math.max(e.numCtlPts, 1) : 1;
	}

	@Override public void getHardCtlPt(float[] out, int id, final Edge e) {
		cptMethod.getHardCtlPt(out, id, e);
	}

	@Override public void getAttachmentPt(float[] out, int id, final Edge.LineInfo linfo) {
	}

	@Override
	public float getControlPt(float[] out, int id, final Edge e) {
		return cptMethod.getControlPt(out, id, e, numControlPts(e));
	}

	@Override public void setControlPt(int id, float[] pt, Edge e) {
		cptMethod.setControlPt(id, pt, e);
	}

	@Override public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt) {
		int numHardPts = numControlPts(e);
		cptMethod.setControlPt(id, pt, e, cpt, numHardPts);
	}

	@Override public void reverseControlPoints(Edge e) {
		cptMethod.reverseCtlPts(e);
	}

	@Override public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e) {
		int numHardPts = numControlPts(e);
		cptMethod.getControlPoints(ctlPts, e, numHardPts);
	}

	/**
	 * Chooses between two entries of Edge.shapes depending on whether the edge has more than one
	 * hard control point.
	 */
	@Override public EdgeShape getLoopShape(final Edge e) {
		return numControlPts(e) > 1 ? Edge.shapes[9] : Edge.shapes[5];
	}

	@Override public boolean getGhostResetPt(float[] out, int id, final Edge e) {
		int numHardPts = numControlPts(e);
		return cptMethod.getReghostPt(out, id, e, numHardPts);
	}

	@Override public void getPointAt(float[] out, float param, final Edge.LineInfo linfo) {
	}

	@Override public void getNormalAt(float[] out, float param, float[] bias, final Edge.LineInfo linfo) {
	}

	/**
	 * With one hard point, id 0 gets 0 and other ids get 1 when startVertical, else 2. With
	 * several, ids below numHardPts get 2 when cptMethod calls that point vertical and 1
	 * otherwise; ids from numHardPts up to twice that use the opposite mapping on id − numHardPts;
	 * higher ids use the last hard point with the first mapping.
	 */
	@Override public int getControlPtAxisLock(final Edge e, int id) {
		int numHardPts = numControlPts(e);
		int code;
		if(numHardPts < 2) {
			if(id == 0)
				code = 0;
			else if(e.lineInfo().startVertical)
				code = 1;
			else
				code = 2;
		} else {
			if(id >= numHardPts) {
				if(id - numHardPts < numHardPts) {
					if(cptMethod.isVertical(e, id - numHardPts))
						code = 1;
					else
						code = 2;
				} else {
					if(cptMethod.isVertical(e, numHardPts - 1))
						code = 2;
					else
						code = 1;
				}
			} else {
				if(cptMethod.isVertical(e, id))
					code = 2;
				else
					code = 1;
			}
		}
		return code;
	}
}
