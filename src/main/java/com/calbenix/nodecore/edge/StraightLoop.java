/*
 * Straight polyline geometry with node-relative control points. Inherited calcLineInfo calls the
 * virtual numControlPts and getHardCtlPt, so the points kept here feed the drawn path, bounds and
 * hit test. Since Straight's helper field is private, each control-point method is overridden to
 * reach the NodeRelative helper.
 */
package com.calbenix.nodecore.edge;

import com.calbenix.nodecore.ControlPoint;

import java.util.ArrayList;

public class StraightLoop extends Straight
{
	static private EdgePointMethods.NodeRelative cptMethod = new EdgePointMethods.NodeRelative(1);
	
	@Override
	public int numControlPts(Edge e)
	{
		// At least one point even before control storage exists, so calcLineInfo always lays out
		// one control point.
		return e.controlPts != null ? Math.max(e.numCtlPts, 1) : 1;
	}
	
	@Override
	public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo)
	{
		cptMethod.calcAutoPoint(out, e, tip, linfo);
	}
	
	@Override
	public void getHardCtlPt(float[] out, int id, Edge e)
	{
		cptMethod.getHardCtlPt(out, id, e);
	}
	
	@Override
	public float getControlPt(float[] out, int id, Edge e)
	{
		return cptMethod.getControlPt(out, id, e, numControlPts(e));
	}
	
	@Override
	public void setControlPt(int id, float[] pt, Edge e)
	{
		cptMethod.setControlPt(id, pt, e);
	}
	
	@Override
	public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt)
	{
		int numHardPts = numControlPts(e);
		cptMethod.setControlPt(id, pt, e, cpt, numHardPts);
	}
	
	@Override
	public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e)
	{
		int numHardPts = numControlPts(e);
		cptMethod.getControlPoints(ctlPts, e, numHardPts);
	}
	
	@Override
	public void initControlPts(Edge e)
	{
		e.updateControlPts();
		
		// Same placement as QuadraticLoop: 0.4 of the start box's shorter side past its right edge
		// and that much less than its top.
		float tmin = Math.min(e.start.bbox.width(), e.start.bbox.height());
		float[] corner = {e.start.bbox.right+tmin*0.4f, e.start.bbox.top-tmin*0.4f};
		this.setControlPt(0, corner, e);
	}

	@Override
	public boolean canRound()
	{
		return true;
	}
	
	@Override
	public EdgeShape getLoopShape(Edge e) 
	{
		return this;
	}

	@Override
	public boolean getGhostResetPt(float[] out, int cptId, Edge e)
	{
		int numHardPts = numControlPts(e);
		return cptMethod.getReghostPt(out, cptId, e, numHardPts);
	}
}
