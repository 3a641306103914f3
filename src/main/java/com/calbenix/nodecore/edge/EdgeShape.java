package com.calbenix.nodecore.edge;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Rectangle;
import com.calbenix.nodecore.tip.Tip;

import java.util.ArrayList;

/**
 * Serves as both an
 * enumeration of available shapes and as a
 * set of functions for supporting the shape.
 */
public abstract class EdgeShape {

	// IMPLEMENTATION A: STRAIGHT - straight line
	public static final int STRAIGHT = 0;

	//IMPLEMENTATION B: QUADRATIC - quadratic bspline
	public static final int QUADRATIC = 1;

	//IMPLEMENTATION C: ZIGZAG - 2 straight line
	public static final int ZIGZAG = 2;

	//IMPLEMENTATION D: ARC - curved line
	public static final int ARC = 3;

	//IMPLEMENTATION E: ARCBACK - curved line that starts in reverse
	public static final int ARCBACK = 4;

	//IMPLEMENTATION F: CORNERBACK - sharp line that starts in reverse
	public static final int CORNERBACK = 5;

	//IMPLEMENTATION G: STRAIGHTLOOP - straight line loop
	public static final int STRAIGHTLOOP = 6;

	//IMPLEMENTATION H: QUADLOOP - quadratic line loop
	public static final int QUADLOOP = 7;

	//IMPLEMENTATION I: ARCBACKPROXY - curved loop
	public static final int ARCBACKPROXY = 8;

	//IMPLEMENTATION J: ZIGZAGLOOP - zigzag loop
	public static final int ZIGZAGLOOP = 9;

	//number of available shapes
	public static final int NUMSHAPES = 10;

	//TIP AXIS LOCKING FOR CTL PT MANIPULATING

	//x axis locked (can move vertically only)
	public static final int AXISLOCK_X = 1;
	//y axis locked (can move horizontally only)
	public static final int AXISLOCK_Y = 2;
	//no axis locked (can move anywhere)
	public static final int AXISLOCK_NONE = 0;

	/**
	 * Builds the outline from linfo.pts. The start contact is at [0..1], the end contact at
	 * [2..3], and any control points follow from [4] on.
	 */
	public abstract void buildPath(Path dst, Edge.LineInfo linfo,
								   EdgeStyle style);

	/**
	 * Init this line info from an existing edge.
	 * @param linfo info to init
	 * @param e edge to init from
	 */
	public abstract void calcLineInfo(Edge.LineInfo linfo, Edge e);

	/**
	 * Init this line info for a style preview; the first two
	 * points must already be set.
	 */
	public void calcLineInfo(Edge.LineInfo linfo, EdgeStyle style) {
		// Default shapes preview as a bare segment between the two preset points. Shapes with
		// control points override this to add them.
		linfo.setNumPts(2);
	}

	//
	//Bounding box of the edge, including its text
	//if withText is set.
	//@return bounding box
	//

	public abstract RectF getExtrema(Edge e, boolean withText);

	/**
	 * Get the 2 line segments that make up the 2
	 * arrow tips.
	 *@param dst tip line segments are stored in here
	 *@param tip - 0 for src, 1 for dst
	 */

	public abstract void getTip(float[] dst, int tip, Edge.LineInfo linfo, Edge e);

	/**
	 * Tip START reads point 0 and any other value reads point 1 (pts[2..3]), not the last stored
	 * point.
	 */
	public void getEndPt(float[] dst, int tip, Edge.LineInfo linfo) {
		if (tip == Edge.START) {
			dst[0] = linfo.pts[0];
			dst[1] = linfo.pts[1];
		} else {
			dst[0] = linfo.pts[2];
			dst[1] = linfo.pts[3];
		}
	}

	/**
	 * Compute barycoord of point on line shape.
	 * @param dst computed point
	 * @param s on scale [0, 1]
	 */

	public abstract void getPointAt(float[] dst, float s, Edge.LineInfo linfo);

	public abstract void getNormalAt(float[] norm, float s, float[] normI, Edge.LineInfo linfo);

	public abstract int numControlPts(Edge e);

	/**
	 *
	 * @param tmpPt5 output control pt
	 *@param id control id
	 */

	public abstract void getAttachmentPt(float[] tmpPt5, int id, Edge.LineInfo linfo);

	protected abstract void getHardCtlPt(float[] dst, int id, Edge e);

	public abstract float getControlPt(float[] dst, int id, Edge e);

	/**
	 * Collect the control points of an edge.
	 * @param ctlPts output list
	 * @param e edge to collect from
	 */

	public abstract void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e);

	public abstract void setControlPt(int id, float[] src, Edge e);

	public abstract void setControlPt(int id, float[] src, Edge e, EdgePoint cpt);

	public abstract EdgeShape getLoopShape(Edge e);

	//return ghost reset pt for specified ctl
	public abstract boolean getGhostResetPt(float[] dst, int id, Edge e);

	/**
	 * Shared scratch rects. The box returned by getTextBounds is one of these and is overwritten
	 * by the next call, so copy it before calling again.
	 */
	private static RectF tmpTxtBox1 = new RectF(), tmpTxtBox2 = new RectF();
	private static float[] calcTmpPt = { 0, 0 };

	/*
	 * Bounds of the edge text and the tip text, or null if
	 * there is none.
	 */

	public static RectF getTextBounds(Edge e) {
		// calcTextPos fills this with x, y and an angle in degrees.
		float[] txtpr = new float[3]; // x y ang
		e.calcTextPos(txtpr);
		RectF box = null;

		if (e.text.text.length() > 0) {
			e.text.getBox(tmpTxtBox1, txtpr[0], txtpr[1], 1);
			// Angles outside [-90, 90] are shifted by 180 so the text does not read upside down.
			// 135 becomes -45, and -135 becomes -315, which draws like 45.
			if (txtpr[2] > 90 || txtpr[2] < -90) {
				txtpr[2] -= 180;
			}

			if (e.style.text.rot > 0) {
				// mapRect yields the axis-aligned box around the rotated rect, so the bounds grow
				// with the angle.
				Matrix m = new Matrix();
				m.setRotate(txtpr[2], txtpr[0], txtpr[1]);
				m.mapRect(tmpTxtBox1);
			}
			box = tmpTxtBox1;
		}

		//then tip text
		for (int tip = 0; tip < 2; tip++) {
			Tip tp = e.tips[tip];

			if (tp.hasText()) {
				tp.calcTextPos(txtpr);
				tp.text.getBox(tmpTxtBox2, txtpr[0], txtpr[1], 1);

				if (txtpr[2] > 90 || txtpr[2] < -90) {
					txtpr[2] -= 180;

				}
				if (tp.textIsRotated()) {
					Matrix m = new Matrix();
					m.setRotate(txtpr[2], txtpr[0], txtpr[1]);
					m.mapRect(tmpTxtBox2);
				}

				if (box == null) {
					tmpTxtBox1.set(tmpTxtBox2);
					box = tmpTxtBox1;
				} else {
					box.union(tmpTxtBox2);
				}
			}
		}
		// Null when neither the edge nor either tip has text, so callers must check.
		return box;
	}

	/**
	 * Return true if edge should rotate its text based on current pos
	 * and rotation mode.
	 */

	public boolean isTextRotated(EdgeStyle style) {
		return style.text.rot > 0 || style.text.pos != EdgeStyle.TextProps.OUT;
	}

	/**
	 * Calculate the position of the automatic zero-offset point
	 * for the specified tip when using the linear connect system
	 * setups.
	 */

	public static void calcLinearAutoPt(float[] dst, Edge e, int tip,
										Edge.LineInfo linfo) {
		//get hit point on dest node
		if (tip == Edge.START) {
			// START aims at the end contact (pts[2..3]) and END aims at the start contact, so the
			// point aimed at must be stored before this call.
			e.start.
				getOffset(dst,
						  linfo.pts[2],
						  linfo.pts[3],
						  e.style.tip[tip].offs,
						  e.tips[tip].shift);
		} else {
			e.end.
				getOffset(dst, linfo.pts[0], linfo.pts[1],
						  e.style.tip[tip].offs,
						  e.tips[tip].shift);
		}
	}

	public void calcAutoPt(float[] dst, Edge e, int tip,
						   Edge.LineInfo linfo) {
		EdgePointMethods.LinearParallel.calcLinearAutoPt(dst, e, tip, linfo);
	}

	/**
	 * Compute the points where the edge touches its start and end nodes.
	 */

	protected void calcContactPts(Edge e, Edge.LineInfo linfo) {
		// Layout uses each node's visible connection. The real nodes are put back at the end so
		// the edge keeps its own endpoints.
		Node origStart = e.start, origEnd = e.end;
		e.start = e.start.visibleConnection();
		e.end = e.end.visibleConnection();

		boolean firstPassLocked = false;
		// First guess for the end is its terminal point, then its fixed offset toward the start
		// center, then its center. Only the first two are final.
		if (e.tips[Edge.END].atTerminal() &&
			e.end.getTerminalPt(calcTmpPt, e.tips[Edge.END].getTerminal())) {
			firstPassLocked = true;
		} else if (e.tips[Edge.END].isFixed()) {
			e.end.getOffset(calcTmpPt, e.start.x, e.start.y,
							e.style.tip[Edge.END].offs,
							e.tips[Edge.END].shift);
			firstPassLocked = true;
		} else {
			//have to use center
			calcTmpPt[0] = e.end.
				x;
			calcTmpPt[1] = e.end.
				y;
		}
		// This must be stored before the start is computed, because calcAutoPt for START aims at
		// pts[2..3].
		linfo.setPt(1, calcTmpPt);

		//ask src to connect to dst
		if (!e.tips[Edge.START].atTerminal() ||
			!e.start.getTerminalPt(calcTmpPt, e.tips[Edge.START].getTerminal())) {
			// Reached only when there is no terminal point. A successful terminal lookup has
			// already written calcTmpPt.
			calcAutoPt(calcTmpPt, e, Edge.START, linfo);
		}
		linfo.setPt(0, calcTmpPt);

		//ask dst to connect to src
		if (!firstPassLocked) {
			calcAutoPt(calcTmpPt, e, Edge.END, linfo);
			linfo.setPt(1, calcTmpPt);
		}
		e.start = origStart;
		e.end = origEnd;
	}

	public void initControlPts(Edge e) {
		e.updateControlPts();
		float[] halfwayPt = new float[2];
		float[] tmpPt5 = new float[2];
		// Control 0 goes halfway between the two points Rectangle.intersect gives on the start and
		// end boxes. For example, (0, 0) and (10, 4) give (5, 2).
		Rectangle.intersect(halfwayPt, e.start.bbox, e.end.
							x, e.end.
							y, e.start.
							x, e.start.
							y);
		Rectangle.intersect(tmpPt5, e.end.bbox, e.start.
							x, e.start.
							y, e.end.
							x, e.end.
							y);
		halfwayPt[0] = (halfwayPt[0] + tmpPt5[0]) / 2;
		halfwayPt[1] = (halfwayPt[1] + tmpPt5[1]) / 2;
		setControlPt(0, halfwayPt, e);
	}

	public int getControlPtAxisLock(Edge e, int id) {
		// 0 is AXISLOCK_NONE, so control points move freely unless a shape overrides this.
		return 0;
	}

	public abstract boolean contains(Edge e, float x, float y, float sqdist);

	/**
	 * When false, EdgeStyle adds no corner rounding for this shape, even if round is set.
	 */
	public boolean canRound() {
		return false;
	}

	public boolean canCenterTips() {
		return false;
	}

	public void reverseControlPoints(Edge e) {}

}
