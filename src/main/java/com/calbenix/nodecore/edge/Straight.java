/*
 * Draws, bounds and hit-tests an edge as a polyline from the start contact point through each
 * control point to the end contact point. Every method reads one LineInfo layout: start in
 * pts[0..1], end in pts[2..3], control point i in pts[4+2i..5+2i]. calcLineInfo fills that layout
 * and the label position, and the other geometry methods only read it. Control-point editing goes
 * to a shared LinearParallel helper.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

public class Straight extends EdgeShape
{
	/**
	 * Private, so a subclass wanting another point scheme must override every method that uses it.
	 */
	static private EdgePointMethods.LinearParallel cptMethod = new EdgePointMethods.LinearParallel(0);
	/**
	 * Scratch segment lengths shared by calcTextCenter and getPointAt across all instances; grown
	 * on demand, never shrunk.
	 */
	static private float[] tmpLens = new float[3];
	static private float[] tmpPt = new float[] {0, 0};
	
	@Override
	public RectF getExtrema(Edge e, boolean withText)
	{
		Edge.LineInfo linfo = e.lineInfo();
		
		RectF box = new RectF(linfo.pts[0], linfo.pts[1], linfo.pts[2], linfo.pts[3]);
		// The endpoints can come in any order; sort makes left <= right and top <= bottom before
		// the unions.
		box.sort();
		
		if (withText)
		{
			RectF tbox = getTextBounds(e);
			if (tbox != null)
				box.union(tbox);
		}
		
		// Control points widen the box so bends beyond the endpoints are covered.
		int numCtl = numControlPts(e);
		for (int i = 0; i < numCtl; ++i)
			box.union(linfo.pts[4+i*2], linfo.pts[4+i*2+1]);
		
		return box;
	}
	
	@Override
	public void getTip(float[] out, int tip, Edge.LineInfo linfo, Edge e)
	{
		// out[0..1] gets the tip and out[2..3] its polyline neighbour, the nearest control point
		// or the other endpoint when there are none, giving the direction of the end segment.
		if (tip == Edge.START)
		{
			out[0] = linfo.pts[0];
			out[1] = linfo.pts[1];
			if (linfo.getNumPts() > 2)
			{
				out[2] = linfo.pts[4];
				out[3] = linfo.pts[5];
			}
			else
			{
				out[2] = linfo.pts[2];
				out[3] = linfo.pts[3];
			}
		}
		else
		{
			out[0] = linfo.pts[2];
			out[1] = linfo.pts[3];
			if (linfo.getNumPts() > 2)
			{
				// With n points the last control point starts at index 2n-2; n = 4 gives 6.
				int lastId = linfo.getNumPts()*2 - 2;
				out[2] = linfo.pts[lastId];
				out[3] = linfo.pts[lastId+1];
			}
			else
			{
				out[2] = linfo.pts[0];
				out[3] = linfo.pts[1];
			}
		}
	}
	
	@Override
	public void buildPath(Path path, Edge.LineInfo linfo, EdgeStyle style)
	{
		path.rewind();
		path.setLastPoint(linfo.pts[0], linfo.pts[1]);
		
		int maxVal = linfo.getNumPts() * 2;
		for (int i = 4; i < maxVal; i += 2)
			path.lineTo(linfo.pts[i], linfo.pts[i+1]);
		
		path.lineTo(linfo.pts[2], linfo.pts[3]);
		
		// Rounded lines get a tiny extra segment past the end point.
		if (style.round > 0.01)
			path.lineTo(linfo.pts[2] + 0.01f, linfo.pts[3] + 0.01f);
	}
	
	/**
	 * Puts the label at the arc-length midpoint: sum segment lengths, find the segment holding
	 * half the total, interpolate inside it. out[2] is written only when the style rotates text.
	 */
	private void calcTextCenter(Edge.LineInfo linfo, EdgeStyle style)
	{
		float[] out = linfo.txtProps;
		int numPts = linfo.getNumPts();
		if (numPts >= 3)
		{
			if (numPts-1 > tmpLens.length)
				tmpLens = new float[numPts-1];
			
			// Segment 0 runs from start to the first control point, middle ones join consecutive
			// control points, and the last runs to the end point.
			tmpLens[0] = Segment.length(linfo.pts[0], linfo.pts[1], linfo.pts[4], linfo.pts[5]);
			for (int i = 1; i < numPts - 2; ++i)
				tmpLens[i] = Segment.length(linfo.pts[i*2+2], linfo.pts[i*2+3], 
						linfo.pts[i*2+4], linfo.pts[i*2+5]);
			tmpLens[numPts-2] = Segment.length(linfo.pts[numPts*2-2], linfo.pts[numPts*2-1], 
					linfo.pts[2], linfo.pts[3]);
			
			float total = tmpLens[0];
			for (int i = 1; i < numPts - 1; ++i)
				total += tmpLens[i];
			
			float currSum = 0.0f;
			int which;
			// On break, currSum becomes the fraction into segment which. Example: lengths 30 and
			// 10, half of 40 is 20, inside segment 0, so t = 20/30, about 0.67.
			for (which = 0; which < numPts-1; ++which)
			{
				if (total*0.5f <= currSum + tmpLens[which])
				{
					currSum = (((total*0.5f) - currSum) / tmpLens[which]);
					break;
				}
				else
					currSum += tmpLens[which];
			}
			
			// The first and last segments touch an endpoint slot, so their indices differ from the
			// middle formula.
			if (which == 0)
			{
				interpolateTextCtr(out, linfo.pts[0], linfo.pts[1],
					linfo.pts[4], linfo.pts[5], currSum, style);
			}
			else if (which >= numPts-2)
			{
				interpolateTextCtr(out, linfo.pts[numPts*2-2], linfo.pts[numPts*2-1],
					linfo.pts[2], linfo.pts[3], currSum, style);
			}
			
			else
				interpolateTextCtr(out, linfo.pts[which*2+2], linfo.pts[which*2+3],
					linfo.pts[which*2+4], linfo.pts[which*2+5], currSum, style);
		}
		else
		{
			out[0] = (linfo.pts[0] + linfo.pts[2])/2;
			out[1] = (linfo.pts[1] + linfo.pts[3])/2;
			
			if (isTextRotated(style))
				out[2] = (float)Math.toDegrees(Math.atan2(linfo.pts[3] - linfo.pts[1], linfo.pts[2] - linfo.pts[0]));
		}
	}
	
	private void interpolateTextCtr(float[] out, float ax, float ay, float bx, float by, float t, EdgeStyle style)
	{
		out[0] = (1-t)*ax + t*bx;
		out[1] = (1-t)*ay + t*by;
		
		if (isTextRotated(style))
			out[2] = (float)Math.toDegrees(Math.atan2(by - ay, bx - ax));
	}

	@Override
	public boolean contains(Edge e, float x, float y, float sqdist)
	{
		// Returns true at the first segment, walked from start through each control point to end,
		// whose tanDist2 result falls below sqdist.
		Edge.LineInfo linfo = e.lineInfo();
		
		int numPts = linfo.getNumPts();
		if (numPts >= 3)
		{
			float[] last = new float[] {linfo.pts[0], linfo.pts[1]};
			float[] nxt = new float[] {linfo.pts[4], linfo.pts[5]};
			boolean isClosed = true;
			for (int i = 4; i < numPts*2; i += 2)
			{
				nxt[0] = linfo.pts[i];
				nxt[1] = linfo.pts[i+1];
				float dist = Segment.tanDist2(x, y, last, nxt, isClosed, null);
				
				if (dist < sqdist)
					return true;
				
				last[0] = nxt[0];
				last[1] = nxt[1];
			}
			nxt[0] = linfo.pts[2];
			nxt[1] = linfo.pts[3];
			float dist = Segment.tanDist2(x, y, last, nxt, isClosed, null);
			
			if (dist < sqdist)
				return true;
			
			return false;
		}
		else
		{
			float[] ptB = new float[] {linfo.pts[2], linfo.pts[3]};
			// linfo.pts serves as the first point because its first two entries are the start
			// point.
			float dist = Segment.tanDist2(x, y, linfo.pts, ptB, /*segment*/true, null);
			
			if (dist < sqdist)
				return true;
			
			return false;
		}
	}
	
	@Override
	public void calcLineInfo(Edge.LineInfo linfo, Edge e)
	{
		// Control points are stored, then calcContactPts runs, and the label comes last since it
		// reads endpoints and control points alike.
		int numCtl = numControlPts(e);
		linfo.setNumPts(2 + numCtl);
		
		for (int i = 0; i < numCtl; ++i)
		{
			// Virtual call, so StraightLoop's node-relative points land here.
			getHardCtlPt(tmpPt, i, e);
			linfo.setPt(2 + i, tmpPt);
		}
		
		calcContactPts(e, linfo);
		this.calcTextCenter(linfo, e.style);
	}
	
	@Override
	public void calcLineInfo(Edge.LineInfo linfo, EdgeStyle style)
	{
		// With no edge, only the two endpoints already in linfo are used.
		linfo.setNumPts(2);
		this.calcTextCenter(linfo, style);
	}
	
	@Override
	public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo)
	{
		// Asks the tip's node for its offset point aimed at the neighbouring polyline point, with
		// the style's tip offset and the tip's shift; without control points it aims at the other
		// endpoint's current value in linfo.
		if (tip == Edge.START)
		{
			if (linfo.getNumPts() > 2) // If there's at least one control point.
			{
				e.start.getOffset(out, linfo.pts[4], linfo.pts[5], 
					e.style.tip[tip].offs, e.tips[tip].shift);
			}
			else
			{
				e.start.getOffset(out, linfo.pts[2], linfo.pts[3], 
					e.style.tip[tip].offs, e.tips[tip].shift);
			}
		}
		else
		{
			if (linfo.getNumPts() > 2) // If there's at least one control point.
			{
				int lastId = linfo.getNumPts()*2 - 2;
				e.end.getOffset(out, linfo.pts[lastId], linfo.pts[lastId+1], 
					e.style.tip[tip].offs, e.tips[tip].shift);
			}
			else
			{
				e.end.getOffset(out, linfo.pts[0], linfo.pts[1], 
					e.style.tip[tip].offs, e.tips[tip].shift);
			}
		}
	}

	@Override
	public int numControlPts(Edge e)
	{
		// A null array counts as zero whatever numCtlPts holds.
		return e.controlPts == null ? 0 : e.numCtlPts;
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
		
	}

	@Override
	public boolean canRound()
	{
		return true;
	}

	@Override
	public EdgeShape getLoopShape(Edge e) 
	{
		return numControlPts(e) > 1 ? Edge.shapes[6] : Edge.shapes[8];
	}

	@Override
	public boolean getGhostResetPt(float[] out, int id, Edge e)
	{
		int numHardPts = numControlPts(e);
		return cptMethod.getReghostPt(out, id, e, numHardPts);
	}

	@Override
	public void getPointAt(float[] out, float param, Edge.LineInfo linfo)
	{
		// Same walk as calcTextCenter with param in place of 0.5, so param is a fraction of total
		// length, not a segment index.
		int numPts = linfo.getNumPts();
		if (numPts >= 3)
		{
			if (numPts-1 > tmpLens.length)
				tmpLens = new float[numPts-1];
			
			tmpLens[0] = Segment.length(linfo.pts[0], linfo.pts[1], linfo.pts[4], linfo.pts[5]);
			for (int i = 1; i < numPts - 2; ++i)
				tmpLens[i] = Segment.length(linfo.pts[i*2+2], linfo.pts[i*2+3], 
						linfo.pts[i*2+4], linfo.pts[i*2+5]);
			tmpLens[numPts-2] = Segment.length(linfo.pts[numPts*2-2], linfo.pts[numPts*2-1], 
					linfo.pts[2], linfo.pts[3]);
			
			float total = tmpLens[0];
			for (int i = 1; i < numPts - 1; ++i)
				total += tmpLens[i];
			
			float currSum = 0.0f;
			int which;
			for (which = 0; which < numPts-1; ++which)
			{
				if (total*param <= currSum + tmpLens[which])
				{
					// Example: lengths 30 and 10, param 0.25 targets 10, inside segment 0, giving
					// a point a third of the way to the first control point.
					currSum = (((total*param) - currSum) / tmpLens[which]);
					break;
				}
				else
					currSum += tmpLens[which];
			}
			
			if (which == 0)
			{
				out[0] = (1-currSum)*linfo.pts[0] + currSum*linfo.pts[4];
				out[1] = (1-currSum)*linfo.pts[1] + currSum*linfo.pts[5];
			}
			else if (which >= numPts-2)
			{
				out[0] = (1-currSum)*linfo.pts[numPts*2-2] + currSum*linfo.pts[2];
				out[1] = (1-currSum)*linfo.pts[numPts*2-1] + currSum*linfo.pts[3];
			}
			
			else
			{
				out[0] = (1-currSum)*linfo.pts[which*2+2] + currSum*linfo.pts[which*2+4];
				out[1] = (1-currSum)*linfo.pts[which*2+3] + currSum*linfo.pts[which*2+5];
			}
				
		}
		
		else
		{
			// Here param is not clamped, so values outside 0 to 1 extrapolate along the line.
			out[0] = (1-param)*linfo.pts[0] + param*linfo.pts[2];
			out[1] = (1-param)*linfo.pts[1] + param*linfo.pts[3];
		}
	}
	
	@Override
	public void getAttachmentPt(float[] out, int id, Edge.LineInfo linfo)
	{
		
	}
	
	@Override
	public void getNormalAt(float[] out, float param, float[] bias, Edge.LineInfo linfo)
	{
		
	}
}
