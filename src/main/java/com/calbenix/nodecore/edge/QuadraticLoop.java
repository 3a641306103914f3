/*
 * Quadratic edge shape whose control points are handled node-relative: every control-point query,
 * update and auto point goes to one shared NodeRelative helper, passing numControlPts where the
 * helper needs the hard-point count. It returns itself as its loop shape.
 */
package com.calbenix.nodecore.edge;

import com.calbenix.nodecore.ControlPoint;

import java.util.ArrayList;

public class QuadraticLoop extends Quadratic
{
	static private EdgePointMethods.NodeRelative cptMethod = new EdgePointMethods.NodeRelative(1);
	
	@Override
	public boolean getGhostResetPt(float[] out, int cptId, Edge e)
	{
		int numHardPts = numControlPts(e);
		return cptMethod.getReghostPt(out, cptId, e, numHardPts);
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
	public EdgeShape getLoopShape(Edge e) 
	{
		return this;
	}
	
	@Override
	public void initControlPts(Edge e)
	{	
		e.updateControlPts();
		
		// Point 0 goes beyond the start box's top-right corner by 0.4 of its shorter side: a 100
		// by 60 box gives tmin 60, so the point sits 24 past right and 24 less than top.
		float tmin = Math.min(e.start.bbox.width(), e.start.bbox.height());
		float[] corner = {e.start.bbox.right+tmin*0.4f, e.start.bbox.top-tmin*0.4f};
		this.setControlPt(0, corner, e);
	}
}
