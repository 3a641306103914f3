/*
 * Draggable handle for one tip of an edge. A drag turns the pointer, taken relative to the tip's
 * node center, into a perimeter shift on the tip and snaps to a terminal lying on the ray from
 * center through pointer, then recalculates the edge and marks it dirty. Drawing uses view-space
 * line info: an X, plus a diamond at a terminal or a circle for a fixed tip.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.Node;

public class TermPoint extends ControlPoint
{
	public Edge edge;
	public int tip;
	public float[] last;
	
	private static float[] tmpTermPt = new float[] {0, 0};
	private static float[] tmpPt = new float[]{0,0};
	
	private static float[] diamondPts = new float[16];
	
	public TermPoint(Edge edge, int tip)
	{
		super();
		this.edge = edge;
		this.tip = tip;
		last = new float[2];
	}
	
	@Override
	public void onMoveStart(float[] pt)
	{
	}
	
	/**
	 * Scales y by w/h to turn the oval into a circle of radius w/2, solves |A + s·k|² = r² for s,
	 * and writes back the point at the larger root with y unscaled; a missed circle gives NaN.
	 */
	public void isectOvalPt(float[] pt, float[] offsC, float w, float h)
	{
		float aspect = w/h;
		float[] k = {pt[0], pt[1]*aspect};
		float r = w/2;
		float[] A = offsC;
		float[] O = {0, 0};
		float a = k[0]*k[0]+k[1]*k[1];
		float[] AmO = {A[0] - O[0], A[1] - O[1]};
		float b = 2*(k[0]*AmO[0] + k[1]*AmO[1]);
		float c = (AmO[0]*AmO[0] + AmO[1]*AmO[1]) - r*r;
		float rad = (float)Math.sqrt(b*b - 4*a*c);
		float vA = (-b+rad)/(2*a);
		float vB = (-b-rad)/(2*a);
		float mult = Math.max(vA, vB);
		pt[0] = A[0] + k[0]*mult;
		pt[1] = (A[1] + k[1]*mult)/aspect;
	}
	
	/**
	 * Returns the point at distance w along the y-scaled direction, on an ellipse with semi-axes w
	 * and h: w 4, h 2, input (0, 1) gives (0, 2).
	 */
	public float[] closestPointOnOval(float x, float y, float w, float h)
	{
		float aspect = w/h;
		y *= aspect;
		float len = (float)Math.sqrt(x*x + y*y);
		return new float[] {(x/len)*w, (y/len)*w/aspect};
	}
	
	@Override
	public void onMoveUpdate(float[] pt)
	{
		last[0] = pt[0];
		last[1] = pt[1];
		
		// Cleared and recalculated so linfo holds the default contact point to compare against.
		edge.tips[tip].shift = 0.0f;
		edge.recalc(true);
		
		Edge.LineInfo linfo = edge.lineInfo();
		
		Node n;
		float[] t ;
		//Find the vector from the node center to the endpoint.
		if (tip == Edge.START)
		{
			n = edge.start;
			t = new float[] {linfo.pts[0] - edge.start.x, linfo.pts[1] - edge.start.y};
		}
		else
		{
			n = edge.end;
			t = new float[] {linfo.pts[2] - edge.end.x, linfo.pts[3] - edge.end.y};
		}
		
		float[] pp = new float[] {pt[0] - n.x, pt[1] - n.y};
		
		if (Math.abs(pt[0] - n.x - t[0]) + Math.abs(pt[1] - n.y - t[1]) > 0.0001f)
		{
			float ang = n.style.getShape().perimeterAngle(pp, n);
			
			// The else branch uses 0 for no shift; adding 2π keeps an angle of 0 distinct from it.
			edge.tips[tip].shift = 2*(float)Math.PI + ang;
		}
		else
			edge.tips[tip].shift = 0.0f;
		
		/* **** Check if we need to attach to a terminal **** */
		int updateTerm = 0;
		for (int i = 0; i < n.numTerminals(); ++i)
		{
			n.getTerminalPt(tmpTermPt, i+1);
			tmpTermPt[0] -= n.x;
			tmpTermPt[1] -= n.y;
			
			// A negative dot product puts the terminal behind the center, so it is skipped.
			float m = (tmpTermPt[0]*pp[0] + tmpTermPt[1]*pp[1]);
			if (m < 0)
				continue;
			
			m /= (pp[0]*pp[0]+pp[1]*pp[1]);
			// Gap from the terminal to its projection on the pointer ray. Example: terminal (10,
			// 0), pointer (20, 0.05) gives a gap of about (0, 0.025), squared 0.000625 < 0.001, so
			// it snaps. A pointer on the center gives 0/0, and NaN fails the test.
			tmpTermPt[0] = m*pp[0] - tmpTermPt[0];
			tmpTermPt[1] = m*pp[1] - tmpTermPt[1];
			float distSq = tmpTermPt[0]*tmpTermPt[0] + tmpTermPt[1]*tmpTermPt[1];
			if (distSq < 0.001f)
			{
				updateTerm = i+1;
				break;
			}
		}
		
		if (updateTerm != 0)
		{
			edge.setTerminal(tip, updateTerm);
		}
		
		else
		{
			edge.setTerminal(tip, 0);
		}
		
		
		edge.setDirty();
	}
	
	@Override
	public void getAbsPoint(float[] out, float scale)
	{
		Edge.LineInfo linfo = edge.lineInfo();
		
		if (tip == Edge.START)
		{
			out[0] = linfo.pts[0];
			out[1] = linfo.pts[1];
		}
		else
		{
			out[0] = linfo.pts[2];
			out[1] = linfo.pts[3];
		}
	}
	
	@Override
	public boolean affectsParents()
	{
		return true;
	}

	@Override
	public int getVisibility(float scale)
	{
		if (scale >= ViewTransform.SCALE_LIMIT-0.1f)
			return 3;
		
		// Example: CTRL_RANGE 20 makes thresh 48; a 100 by 60 node at scale 0.5 averages 40 on
		// screen, so the result is 0.
		float thresh = DiagramView.settings.CTRL_RANGE * 2.4f;
		
		if (this.tip == Edge.START)
		{
			if ((edge.start.bbox.height()+edge.start.bbox.width())*0.5f * scale < thresh)
				return 0;
		}
		
		else
		{
			if ((edge.end.bbox.height()+edge.end.bbox.width())*0.5f * scale < thresh)
				return 0;
		}
		
		return 3;
	}

	@Override
	public boolean onMoveEnd()
	{
		return true;
	}

	@Override
	public int type()
	{
		return 3;
	}

	@Override
	public boolean usesEdges()
	{
		return false;
	}

	@Override
	public boolean usesActiveEdge()
	{
		return true;
	}
	
	@Override
	public void onDraw(Canvas canvas, ViewTransform view, float size)
	{
		edge.lineInfo().transform(Edge.tlinfo, view);
		Edge.LineInfo linfo = Edge.tlinfo;
		
		float[] t;
		if (tip == Edge.START)
		{
			// The start is the first two entries of pts, so the array is used as is; last is in
			// model space, so it alone is transformed below.
			t = linfo.pts;
		}
		else
		{
			t = tmpPt;
			t[0] = linfo.pts[2];
			t[1] = linfo.pts[3];
		}
		
		Paint p = DiagramView.theme.getPaint(DiagramView.Theme.CONTROL_PT);
		p.setAlpha(255);
		
		//If we're currently moving this point, draw the short alignment line.
		if (this.moving)
			canvas.drawLine(view.transformX(last[0]), view.transformY(last[1]), t[0], t[1], p);
		
		p.setStrokeWidth(p.getStrokeWidth() * 2);
		float rng = size/2;
		
		//Draw an X
		canvas.drawLine(t[0] - rng, t[1] - rng, t[0] + rng, t[1] + rng, p);
		canvas.drawLine(t[0] - rng, t[1] + rng, t[0] + rng, t[1] - rng, p);
		
		//Draw a diamond if we're attached to a terminal, otherwise draw a circle if we're freeformed.
		if (edge.tips[tip].atTerminal())
		{
			//The diamond lines are kept in a shared array; every four values make one line.
			float[] dmnd = this.populateDiamond(t, rng);
			canvas.drawLines(dmnd, p);
		}
		
		else if (edge.tips[tip].isFixed())
			canvas.drawCircle(t[0], t[1], rng, p);
		
	}
	
	private float[] populateDiamond(float[] pt, float range)
	{
		diamondPts[0] = diamondPts[14] = pt[0];
		diamondPts[1] = diamondPts[15] = pt[1] - range;
		diamondPts[2] = diamondPts[4] = pt[0] + range;
		diamondPts[3] = diamondPts[5] = pt[1];
		diamondPts[6] = diamondPts[8] = pt[0];
		diamondPts[7] = diamondPts[9] = pt[1] + range;
		diamondPts[10] = diamondPts[12] = pt[0] - range;
		diamondPts[11] = diamondPts[13] = pt[1];
		
		return diamondPts;
	}
}
