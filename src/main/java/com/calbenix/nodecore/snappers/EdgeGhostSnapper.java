/*
 * Snaps a dragged edge control point to its ghost target and draws a cross marker at that target
 * in screen space. The target is the point's own absolute position when it is a ghost, or
 * otherwise its ghost reset point.
 */
package com.calbenix.nodecore.snappers;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.EdgePoint;
import com.calbenix.nodecore.shapes.Segment;

public class EdgeGhostSnapper extends SnapEngine.Snapper {
	public static boolean snapLocal = true;
	
	SnapEngine.SnapContext sc; 
	float startX;
	float startY;
	boolean snapped = false;
	
	float[] startTerm;
	float[] endTerm;
	
	/**
	 * Static scratch point shared by all instances; it holds the ghost target in diagram
	 * coordinates, then its screen position.
	 */
	private static float[] tmpPt = new float[] { 0, 0 };
	
	public EdgeGhostSnapper(SnapEngine.SnapContext sContext) {
		sc = sContext;
		snapped = false;
	}
	
	
	@Override
	public void startSnap(float x, float y) {
		startX = x;
		startY = y;
		snapped = false;
	}
	
	@Override
	public float snap(float[] out, float x, float y, float thresh) {
		final ViewTransform view = sc.xform();
		final SimpleDrawBuffer buffer = sc.buffer;
		
		// thresh is scaled by HYSTERESIS only when the previous call did not snap.
		if (!snapped) thresh *= SnapEngine.HYSTERESIS;
		
		snapped = false;
		EdgePoint cpt = (EdgePoint) sc.activeCpt;
		
		// For a ghost point the || stops early, so getGhostResetPt is not called and the next step
		// fills tmpPt instead.
		if (cpt.ghost || cpt.getGhostResetPt(tmpPt)) {
			float cr = DiagramView.settings.CTRL_RANGE * 0.4f;
			
			if (cpt.ghost) cpt.getAbsPoint(tmpPt, 1.0f);
			if (Segment.length(tmpPt, x, y) <= thresh) {
				snapped = true;
				out[0] = tmpPt[0];
				out[1] = tmpPt[1];
				// A snapped target gets a cross seven times larger.
				cr *= 7;
			}
			
			view.transform(tmpPt, tmpPt[0], tmpPt[1]);
			buffer.putLine(tmpPt[0] - cr, tmpPt[1] - cr, tmpPt[0] + cr, tmpPt[1] + cr);
			buffer.putLine(tmpPt[0] + cr, tmpPt[1] - cr, tmpPt[0] - cr, tmpPt[1] + cr);
		}
		
		return !snapped ? -1 : 1.0f;
	}

}
