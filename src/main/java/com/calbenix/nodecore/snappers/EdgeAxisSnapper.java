/*
 * Aligns the active edge's dragged control point horizontally and vertically with reference
 * points: control points of other edges, same-axis-lock points on the active edge, its end nodes,
 * and the drag start. snap() tracks, per axis, the smallest offset from the cursor and the other
 * coordinate of the point that produced it. Each axis within its radius snaps and gets a
 * full-height or full-width guide. snapx and snapy carry between calls to pick each axis's radius.
 */
package com.calbenix.nodecore.snappers;

import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgePoint;

public class EdgeAxisSnapper extends SnapEngine.Snapper 
{
	public static boolean snapEdge = true;
	public static boolean snapNode = true;
	public static boolean snapSelf = true;
	public static boolean snapLocal = true;
	
	SnapEngine.SnapContext sc;
	
	float[] endTerm;
	float[] startTerm;
	
	private static float[] tmpPt = {0,0};
	
	float startX;
	float startY;
	
	boolean snapx;
	boolean snapy;
		
	public EdgeAxisSnapper( SnapEngine.SnapContext sContext )
	{
		sc = sContext;
		snapy = false;
		snapx = false;
	}
	
	public void startSnap( float x, float y )
	{
		startX = x;
		startY = y;
		snapy = false;
		snapx = false;
	}
	
	public float snap( float[] b, float x, float y, float dist )
	{	
		ViewTransform view = sc.xform(); 
		SimpleDrawBuffer buffer = sc.buffer;
		
		float xdist = dist; 
		float ydist = dist;
		if( !snapx )
		{
			xdist *= SnapEngine.HYSTERESIS;
		}
		if( !snapy )
		{
			ydist *= SnapEngine.HYSTERESIS;
		}
		if( !snapEdge && !snapNode && !snapSelf )
		{
			return -1;
		}
		
		float[] t = tmpPt;
		snapy = false; snapx = false;
	
		//best offset from source point
		b[0] = startX-x; b[1] = startY-y;
		// best[0] holds the y of the point that gave the x alignment and best[1] the x of the
		// point that gave the y alignment, so the marker sits on that point. The start position
		// seeds both.
		float[] best = { startY, startX };
				
		Edge te;
		EdgePoint ept;
		if( snapEdge )
		{
			int numSrch = sc.edges.size(); 
			for( int i = 0; i<numSrch; i++ )
			{
				te = sc.edges.get(i);
				if( te == sc.activeEdge ) continue;
				
				for( int j = 0; j<te.numCtlPts; j++ )
				{
					te.getControlPt( t, j );
					t[0] -= x; t[1] -= y; 
					// Example: cursor (100,50), start (103,200) gives b (3,150); a point (98,300)
					// gives t (-2,250), so b[0] becomes -2 and best[0] 300, and x snaps to 98 if 2
					// < xdist.
					if( Math.abs(b[0]) > Math.abs(t[0]) ){ b[0] = t[0]; best[0] = t[1]+y; }
					if( Math.abs(b[1]) > Math.abs(t[1]) ){ b[1] = t[1]; best[1] = t[0]+x; }
				}
			}
		}

		if( snapLocal )
		{
			// The cast requires the active control point to be an EdgePoint.
			ept = (EdgePoint)sc.activeCpt;
			int axis = ept.getAxisLock();
			for( int j = 0; j<sc.activeEdge.numCtlPts; j++ )
			{
				if( ept.id != j 
					&& sc.activeEdge.getShape().getControlPtAxisLock( sc.activeEdge, j ) == axis 
				)
				{
					sc.activeEdge.getControlPt( t, j );
					t[0] -= x; t[1] -= y; 
					if( Math.abs(b[0]) > Math.abs(t[0]) ){ b[0] = t[0]; best[0] = t[1]+y; }
					if( Math.abs(b[1]) > Math.abs(t[1]) ){ b[1] = t[1]; best[1] = t[0]+x; }
				}
			}
		}
		
		if( snapNode )
		{
			t[0] = sc.activeEdge.start.x;
			t[1] = sc.activeEdge.start.y;
			t[0] -= x; t[1] -= y; 
			if( Math.abs(b[0]) > Math.abs(t[0]) ){ b[0] = t[0]; best[0] = t[1]+y; }
			if( Math.abs(b[1]) > Math.abs(t[1]) ){ b[1] = t[1]; best[1] = t[0]+x; }
			t[0] = sc.activeEdge.end.x;
			t[1] = sc.activeEdge.end.y;
			t[0] -= x; t[1] -= y; 
			if( Math.abs(b[0]) > Math.abs(t[0]) ){ b[0] = t[0]; best[0] = t[1]+y; }
			if( Math.abs(b[1]) > Math.abs(t[1]) ){ b[1] = t[1]; best[1] = t[0]+x; }
		}
		
		if( Math.abs(b[0]) < xdist )
		{
			b[0] += x;
			view.transform( t, b[0], best[0] );
			if( snapEdge || snapNode ) 
			{
				buffer.putLine( t[0], 0, t[0], view.h );
				buffer.putCircle( t[0], t[1], view.scale() * 4 );
			}
			snapx = true;
		}
		if( Math.abs(b[1]) < ydist )
		{
			b[1] += y;
			view.transform( t, best[1], b[1] );
			if( snapEdge || snapNode ) 
			{
				buffer.putLine( 0, t[1], view.w, t[1] );
				buffer.putCircle( t[0], t[1], view.scale() * 4 );
			}
			snapy = true;
		}
		// An axis outside its radius keeps the cursor coordinate.
		if( !snapx ) b[0] = x;
		if( !snapy ) b[1] = y; 
		
		if( (snapEdge || snapNode) && (snapx || snapy) ) return 1.0f; 
		// Without edge or node snapping, a snap is reported only when both axes align.
		if( snapSelf && snapx && snapy ) return 1.0f;
		return -1.0f;
	}
}
