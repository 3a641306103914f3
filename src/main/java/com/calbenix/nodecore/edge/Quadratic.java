/*
 * Lays out and draws a quadratic B-spline edge. LineInfo.pts stores the start point at 0–1, the
 * end point at 2–3, and the control points from index 4 on, while the curve runs start, then
 * controls, then end. calcLineInfo first fetches the control points from the shared LinearParallel
 * helper, then the contact points, then the text center; bounds and hit tests hand BSpline2 an
 * index table in curve order. Control-point editing is passed to the same helper along with the
 * count from numControlPts. The helper and the scratch point are static, so all instances share
 * them.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.shapes.BSpline2;

import java.util.ArrayList;

public class Quadratic extends EdgeShape {
	private static EdgePointMethods.LinearParallel cptMethod =
		new EdgePointMethods.LinearParallel(1);
	private static int[] tmpIds = new int[6];
	/**
	 * Scratch point reused by calcLineInfo for each control point.
	 */
	private static float[] tmpPt = new float[] { 0, 0 };

	/**
	 * Bounds of the spline, optionally including the text.
	 */

	@Override
	public RectF getExtrema(Edge e, boolean withText) {
		Edge.LineInfo linfo = e.lineInfo();
		// Maps curve order to offsets in pts. For 4 points, ids = {0, 4, 6, 2}: start, both
		// controls, end.
		int ids[] = new int[linfo.getNumPts()];
		ids[0] = 0;
		ids[linfo.getNumPts() - 1] = 2;
		for (int i = 1; i < linfo.getNumPts() - 1; i++) {
			ids[i] = 2 * i + 2;
		}

		RectF box = BSpline2.getBounds(linfo.pts, ids, linfo.getNumPts());

		if (withText) {
			RectF tbox = getTextBounds(e);
			if (tbox != null) {
				// getTextBounds returns a shared static box, so it is merged into box rather than
				// kept.
				box.union(tbox);
			}
		}
		return box;
	}

	public Quadratic() {

	}

	@Override
	public void getTip(float[] dst, int id, Edge.LineInfo linfo, Edge e) {
		// Each tip segment runs from its endpoint toward the nearest control point. With 3 points,
		// lastId is 4, so both tips aim at the single control point.
		if (id == Edge.START) {
			dst[0] = linfo.pts[0];
			dst[1] = linfo.pts[1];
			dst[2] = linfo.pts[4];
			dst[3] = linfo.pts[5];
		} else {
			int lastId = linfo.getNumPts() * 2 - 2;
			dst[0] = linfo.pts[2];
			dst[1] = linfo.pts[3];
			dst[2] = linfo.pts[lastId];
			dst[3] = linfo.pts[lastId + 1];
		}
	}

	@Override
	public void buildPath(Path dst, Edge.LineInfo linfo, EdgeStyle style) {
		dst.rewind();

		// On the just-rewound path, setLastPoint acts as moveTo to the start point.
		dst.setLastPoint(linfo.pts[0], linfo.pts[1]);
		int maxVal = linfo.getNumPts() * 2;
		// Each interior control point gives one quad ending halfway to the next control point,
		// which keeps the joints smooth. With 3 points, maxVal - 2 is 4, so this loop is skipped
		// and only the final quad, start to control to end, is drawn.
		for (int i = 4; i < maxVal - 2; i += 2) {
			dst.quadTo(linfo.pts[i], linfo.pts[i + 1],
					   (linfo.pts[i + 2] + linfo.pts[i]) * .5f,
					   (linfo.pts[i + 3] + linfo.pts[i + 1]) * .5f);
		}
		dst.
			quadTo(linfo.pts[maxVal - 2], linfo.pts[maxVal - 1], linfo.pts[2],
				   linfo.pts[3]);
	}

	/**
	 * Writes x, y and, only when text is rotated, the angle in degrees into txtProps; otherwise
	 * out[2] is left as it was.
	 */
	public void calcTextCenter(Edge.LineInfo linfo, EdgeStyle style) {
		float[] out = linfo.txtProps;
		int numPts = linfo.getNumPts();

		if (numPts == 3) {
			float ax = (linfo.pts[4] + linfo.pts[0]) / 2;
			float ay = (linfo.pts[5] + linfo.pts[1]) / 2;
			float bx = (linfo.pts[4] + linfo.pts[2]) / 2;
			float by = (linfo.pts[5] + linfo.pts[3]) / 2;

			// The average of the two chord midpoints is the curve's point at t = 0.5. For start
			// (0,0), control (4,8) and end (8,0), this gives a = (2,4), b = (6,4), out = (4,4),
			// and the angle is 0.
			out[0] = (ax + bx) / 2;
			out[1] = (ay + by) / 2;

			if (isTextRotated(style)) {
				out[2] = (float) Math.toDegrees(Math.atan2(by - ay, bx - ax));
			}
		} else if (numPts % 2 != 0) {
			//odd number of pts -> single middle control pt
			//numPts>=5
			int base = numPts / 2;
			// For 5 points, base is 4 and the middle control is at pts[6]. The result 0.125·prev +
			// 0.75·mid + 0.125·next is the midpoint of that control's span.
			base *= 2;
			//0.75*p2 + .25*p0
			float ax = linfo.pts[base + 2] * .75f + linfo.pts[base] * .25f,
				ay = linfo.pts[base + 3] * .75f + linfo.pts[base + 1] * .25f,

				bx = linfo.pts[base + 2] * .75f + linfo.pts[base + 4] * .25f,
				by = linfo.pts[base + 3] * .75f + linfo.pts[base + 5] * .25f;
			out[0] = (ax + bx) / 2;
			out[1] = (ay + by) / 2;
			if (isTextRotated(style)) {
				out[2] = (float) Math.toDegrees(Math.atan2(by - ay, bx - ax));
			}
		} else {
			// With an even count the center is the joint between the two middle control points.
			// For 4 points, base is 4, so the midpoint of pts[4..5] and pts[6..7] is used.
			int base = numPts;
			out[0] = (linfo.pts[base] + linfo.pts[base + 2]) * .5f;
			out[1] = (linfo.pts[base + 1] + linfo.pts[base + 3]) * .5f;
			if (isTextRotated(style)) {
				out[2] = (float) Math.toDegrees(Math.atan2(linfo.pts[base + 3] -
														   linfo.pts[base + 1],
														   linfo.pts[base + 2] -
														   linfo.pts[base]));
			}
		}
	}

	/**
	 * Recalculate the edge shape and text positions.
	 */

	@Override
	public void calcLineInfo(Edge.LineInfo linfo, Edge e) {
		int numCtl = numControlPts(e);
		linfo.setNumPts(numCtl + 2);

		for (int i = 0; i < numCtl; i++) {
			getHardCtlPt(Quadratic.tmpPt, i, e);
			// Control points are stored first. Text centering has to come after calcContactPts,
			// because it reads the endpoints at 0–3.
			linfo.setPt(i + 2, Quadratic.tmpPt);
		}

		calcContactPts(e, linfo);
		calcTextCenter(linfo, e.style);
	}

	@Override
	public void calcLineInfo(Edge.LineInfo linfo, EdgeStyle style) {
		linfo.setNumPts(3);

		// Preview control point for the two given endpoints: x moves 55% toward the end but y only
		// 22%, so the curve bows. For (0,0) to (100,100) it is (55,22).
		linfo.pts[4] = linfo.pts[0] * .45f + linfo.pts[2] * .55f;
		linfo.pts[5] = linfo.pts[1] * .78f + linfo.pts[3] * .22f;

		calcTextCenter(linfo, style);
	}

	@Override
	public boolean contains(Edge e, float x, float y, float sqdist) {
		Edge.LineInfo linfo = e.lineInfo();
		int numPts = linfo.getNumPts();
		int ids[] = new int[numPts];
		ids[0] = 0;
		ids[numPts - 1] = 2;
		for (int i = 1; i < numPts - 1; i++) {
			ids[i] = 2 * i + 2;
		}

		boolean res = BSpline2.contains(x, y, linfo.pts, ids, sqdist);
		return res;
	}

	/**
	 * @param e
	 * @return number of control pts that the user can manipulate,
	 * at least one.
	 */

	@Override
	public int numControlPts(Edge e) {
		// Always at least 1, even when controlPts is null or numCtlPts is 0.
		return e.controlPts != null ? Math.max(e.numCtlPts, 1) : 1;
	}

	@Override
	public void getHardCtlPt(float[] dst, int id, Edge e) {
		cptMethod.getHardCtlPt(dst, id, e);
	}

	@Override
	public float getControlPt(float[] dst, int id, Edge e) {
		return cptMethod.getControlPt(dst, id, e, numControlPts(e));
	}

	@Override
	public void setControlPt(int id, float[] src, Edge e) {
		cptMethod.setControlPt(id, src, e);
	}

	@Override
	public void setControlPt(int id, float[] src, Edge e, EdgePoint cpt) {
		int numHardPts = numControlPts(e);
		cptMethod.setControlPt(id, src, e, cpt, numHardPts);
	}

	@Override
	public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e) {
		int numHardPts = numControlPts(e);
		cptMethod.getControlPoints(ctlPts, e, numHardPts);
	}

	@Override
	public EdgeShape getLoopShape(Edge e) {

		// More than one control point selects QUADLOOP; otherwise ARCBACKPROXY.
		return numControlPts(e) > 1 ? Edge.shapes[QUADLOOP] : Edge.shapes[ARCBACKPROXY];
	}

	@Override
	public boolean getGhostResetPt(float[] dst, int id, Edge e) {
		int numHardPts = numControlPts(e);

		return cptMethod.getReghostPt(dst, id, e, numHardPts);
	}

	@Override
	public void getNormalAt(float[] norm, float t, float[] normI, Edge.LineInfo linfo) {
	}

	@Override
	public void getPointAt(float[] dst, float t, Edge.LineInfo linfo) {

	}

	@Override
	public void getAttachmentPt(float[] dst, int id, Edge.LineInfo linfo) {

	}

}
