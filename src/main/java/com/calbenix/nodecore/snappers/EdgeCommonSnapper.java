/*
 * Snaps the dragged point to the active edge's midpoint and draws the edge's straight line as a
 * guide. startSnap computes the midpoint once per drag, and snap() compares the cursor with that
 * stored value, so the midpoint stays fixed while dragging.
 */
package com.calbenix.nodecore.snappers;

import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeShape;

public class EdgeCommonSnapper extends SnapEngine.Snapper 
{
	public static boolean snapMidpoint = true;
	
	SnapEngine.SnapContext sc;
	
	float[] midPt;
	
	private static float[] tmpPt = {0,0};
	
	float startX;
	float startY;	
	
	public EdgeCommonSnapper( SnapEngine.SnapContext sContext )
	{
		this.midPt = new float[2];
		midPt[0] = 0; midPt[1] = 0;
		sc = sContext;
	}
	
	public void startSnap( float x, float y )
	{
		startX = x;
		startY = y;
		
		if( snapMidpoint )
		{
			Edge e;
			e = sc.activeEdge;
			Edge.LineInfo linfo;
			linfo = e.lineInfo();
			
			float sx, sy, ex, ey;
			// A fixed tip uses its lineInfo position. A free tip opposite a fixed one uses
			// calcLinearAutoPt, and with no fixed tip the node positions are used.
			if( e.tips[Edge.START].isFixed() && e.tips[Edge.END].isFixed() )
			{
				sx = linfo.pts[0];
				sy = linfo.pts[1];
				ex = linfo.pts[2];
				ey = linfo.pts[3];
			}
			else if( e.tips[Edge.START].isFixed() )
			{
				sx = linfo.pts[0];
				sy = linfo.pts[1];
				EdgeShape.calcLinearAutoPt( tmpPt, e, Edge.END, linfo );
				ex = tmpPt[0];
				ey = tmpPt[1];
			}
			else if( e.tips[Edge.END].isFixed() )
			{
				ex = linfo.pts[2];
				ey = linfo.pts[3];
				EdgeShape.calcLinearAutoPt( tmpPt, e, Edge.START, linfo );
				sx = tmpPt[0];
				sy = tmpPt[1];
			}
			else
			{
				sx = e.start.x;
				sy = e.start.y;
				ex = e.end.x;
				ey = e.end.y;				
			}
			
			midPt[0] = (sx + ex)*0.5f;
			midPt[1] = (sy + ey)*0.5f;
		}
	}
	
	public float snap( float[] b, float x, float y, float dist )
	{	
		ViewTransform view = sc.xform(); 
		SimpleDrawBuffer buffer = sc.buffer;
		
		if( !sc.snapped )
		{
			dist *= SnapEngine.HYSTERESIS;
		}
		
		Edge e = sc.activeEdge;
		if( e == null ) return -1;
		Edge.LineInfo linfo = e.lineInfo();
		float dx = (midPt[0] - x);
		float dy = (midPt[1] - y);
		if( snapMidpoint )
		{
			// Compares squared lengths to avoid a square root; the guide uses the edge's current
			// lineInfo while midPt keeps its startSnap value.
			if( dx*dx + dy*dy < dist*dist )
			{
				buffer.putLine( 
						view.transformX( linfo.pts[0] ), view.transformY( linfo.pts[1] ), 
						view.transformX( linfo.pts[2] ), view.transformY( linfo.pts[3] )
				);
				b[0] = midPt[0]; b[1] = midPt[1];
				return 1.0f;
			}			
		}
		return -1.0f;
	}
}
