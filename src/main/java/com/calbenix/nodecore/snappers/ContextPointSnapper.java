/*
 * Snaps a dragged point to geometry implied by nodes met under the cursor. For a pair of nodes it
 * tries their midpoint, each node mirrored through the other, and the line through both; with
 * three nodes it also tries their centroid and each node mirrored across the line through the
 * other two. snap() collects nodes into ctxPts, then runs test2Pt and test3Pt, which move the
 * point and record view-space guide lines into a static scratch buffer. keepTmpBuf commits the
 * best candidate's guides, discardTmpBuf drops the rest, and applyToBuffer draws what was
 * committed.
 */
package com.calbenix.nodecore.snappers;

import android.graphics.RectF;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

public class ContextPointSnapper extends SnapEngine.Snapper 
{
	/**
	 * Global switches read on every test; being static, they apply to all instances at once.
	 */
	public static boolean snapExtensions = true;
	public static boolean snapReflections = true;
	public static boolean snapMidpoints = true;

	/**
	 * Each line takes four floats, so 16 floats hold four lines, which is the most one test2Pt
	 * call records; test3Pt records at most three. These buffers are static and shared by all
	 * instances.
	 */
	private static float[] tmpBufLines = new float[16]; 
	private static int tmpNumBufLines = 0; 
	private static float[] bufferLines = new float[16];
	private static int numBufLines = 0;
	private static Node[] tmpBufNodes = new Node[3];
	private static int tmpNumBufNodes = 0; 
	private static Node[] bufferNodes = new Node[3];
	private static int numBufNodes = 0;
	
	/**
	 * Up to three distinct nodes met during this drag; pos is the slot the next new node
	 * overwrites once the list is full.
	 */
	ArrayList<Node> ctxPts; 
	ArrayList<Node> usedNodes; 
	SnapEngine.SnapContext sc;
	
	private ViewTransform view = null;
	int pos;
	
	public ContextPointSnapper( SnapEngine.SnapContext sContext )
	{
		sc = sContext;
		ctxPts = new ArrayList<Node>();
	}	
	
	public void startSnap( float x, float y )
	{
		ctxPts.clear(); 
		pos = 0;
	}
	
	/**
	 * Projects pt onto the infinite line through a and b, writes the foot into proj and returns
	 * the squared perpendicular distance. Example: pt (3,4), a (0,0), b (10,0) gives len2 100, m
	 * 0.3, proj (3,0), normal (0,4) and result 16.
	 */
	public float tanDist2( float[] pt, float ax, float ay, float bx, float by, float[] proj )
	{
		//vector from a to pt
		float tx = pt[0] - ax; 
		float ty = pt[1] - ay;
		
		//start->end
		float ex = bx - ax; 
		float ey = by - ay;
		
		//squared length of start->end
		float len2 = ex*ex + ey*ey; 

		//dot product / (len of end squared)
		float m = (tx*ex + ty*ey) / len2; 
		
		//scale by projection length to tangent pt
		proj[0] = (m*ex) + ax; 
		proj[1] = (m*ey) + ay; 
		
		//remove projected pt distance from original vector to find normal
		//since n' = A - U*dot(U,A) where U is the unit vector and m*ex,m*ey is its scaled length
		tx = tx - (m*ex); 
		ty = ty - (m*ey);
		
		//get distance squared
		return ( tx*tx + ty*ty );
	}
	
	public void recordTmpBufNode( Node node )
	{
		tmpBufNodes[tmpNumBufNodes] = node;
		++tmpNumBufNodes;
	}
	
	public void recordTmpBufLine( float ax, float ay, float bx, float by )
	{
		tmpBufLines[tmpNumBufLines] = ax;
		tmpBufLines[tmpNumBufLines+1] = ay;
		tmpBufLines[tmpNumBufLines+2] = bx;
		tmpBufLines[tmpNumBufLines+3] = by;
		
		tmpNumBufLines += 4; 
	}
	
	/**
	 * Swaps the arrays instead of copying them, so the old committed array becomes the next
	 * scratch; earlier committed lines are replaced, not appended to.
	 */
	public void keepTmpBuf()
	{
		//swap
		Node[] tn = bufferNodes; 
		bufferNodes = tmpBufNodes; 
		tmpBufNodes = tn;
		numBufNodes = tmpNumBufNodes;
		tmpNumBufNodes = 0;
		
		float[] t = bufferLines; 
		bufferLines = tmpBufLines;
		tmpBufLines = t;
		
		numBufLines = tmpNumBufLines; 
		tmpNumBufLines = 0;
	}
	
	/**
	 * Only the counts are reset; the next records overwrite the old contents.
	 */
	public void discardTmpBuf()
	{
		tmpNumBufLines = 0;
		tmpNumBufNodes = 0;
	}

	/**
	 * A negative inset enlarges the rect, so each node's view-space box grows by half the snap
	 * distance on every side. Both committed counts are emptied once drawn.
	 */
	public void applyToBuffer( SimpleDrawBuffer buffer )
	{
		for( int i = 0; i<numBufLines; i+=4 )
		{
			buffer.putLine( bufferLines[i], bufferLines[i+1], bufferLines[i+2], bufferLines[i+3] );
		}
		numBufLines = 0;
		
		float d = -DiagramView.settings.SNAP_DISTANCE/2;
		for( int i = 0; i < numBufNodes; ++i )
		{
			RectF tr = view.transformed( bufferNodes[i].bbox );
			tr.inset( d,d );
			buffer.putRect( tr );
		}
		numBufNodes = 0;
	}

	/**
	 * Each check runs only if the previous one missed: midpoint, n1 mirrored through n2, n2
	 * mirrored through n1, then the foot on the line through both. On a hit within dist, b moves
	 * to the candidate and guides are recorded; a miss returns 2*dist² and leaves b unchanged.
	 * Line hits come back negated so the caller can rank them below exact snaps.
	 */
	public float test2Pt( float[] b, Node n1, Node n2, float dist )
	{
		float dist2 = dist*dist;
		float[] avg = {0,0};
		float[] ta = {0,0};
		float[] tb = {0,0};
		float[] fs = {0,0};
		float[] t = {0,0};
		// Starts above the threshold so the first enabled check always runs.
		float res = dist2*2;
		boolean midp = false; 
		boolean isTan = false;
		int refl = 0;
		if( res >= dist2 )
		{
			if( snapMidpoints )
			{
				avg[0] = (n1.x + n2.x)/2;
				avg[1] = (n1.y + n2.y)/2;
				// Example: n1 (0,0), n2 (10,0), b (5,1), dist 2 gives avg (5,0) and res 1, under
				// 4, so the midpoint wins.
				res = ptDist( b, avg ); 
				if( res < dist2 )
				{	
					midp = true;
				}
			}
		}
		if( res >= dist2 )
		{
			if( snapReflections )
			{
				// Example: n1 (0,0), n2 (10,0) gives (20,0) here and (-10,0) in the opposite
				// reflection below.
				avg[0] = n2.x + (n2.x - n1.x);
				avg[1] = n2.y + (n2.y - n1.y);
				res = ptDist( b, avg );
				if( res < dist2 )
				{
					refl = 1;
				}
			}
		}
		if( res >= dist2 )
		{
			if( snapReflections )
			{
				avg[0] = n1.x + (n1.x - n2.x);
				avg[1] = n1.y + (n1.y - n2.y);
				res = ptDist( b, avg );
				if( res < dist2 )
				{
					refl = -1;
				}
			}
		}
		if( res >= dist2 )
		{
			if( snapExtensions )
			{
				res = tanDist2( b, n1.x, n1.y, n2.x, n2.y, avg );
				isTan = true;
			}
		}
		if( res < dist2 )
		{
			//snapped point in model coordinates
			b[0] = avg[0]; 
			b[1] = avg[1];

			//guide lines in view coordinates
			view.transform( avg, avg );

			ta[0] = n1.x; 
			ta[1] = n1.y;
			view.transform( ta, ta );
			recordTmpBufLine( ta[0], ta[1], avg[0], avg[1] );
			
			tb[0] = n2.x; 
			tb[1] = n2.y;
			view.transform( tb, tb );		
			
			recordTmpBufLine( ta[0], ta[1], tb[0], tb[1] );
			
			// Unit normal of the base segment in view space, scaled by SNAP_DISTANCE to size the
			// tick marks.
			float[] perp = Segment.normalized( -(tb[1]-ta[1]), tb[0]-ta[0] );		
			perp[0] *= DiagramView.settings.SNAP_DISTANCE;
			perp[1] *= DiagramView.settings.SNAP_DISTANCE;

			// Ticks mark the centres of the two equal segments, n1 to midpoint and midpoint to n2.
			if( midp )
			{
				t[0] = (ta[0] + avg[0])/2; 
				t[1] = (ta[1] + avg[1])/2; 
				recordTmpBufLine( t[0]+perp[0], t[1]+perp[1], t[0]-perp[0], t[1]-perp[1] );
				t[0] = (tb[0] + avg[0])/2; 
				t[1] = (tb[1] + avg[1])/2; 
				recordTmpBufLine( t[0]+perp[0], t[1]+perp[1], t[0]-perp[0], t[1]-perp[1] );
			}
			else if( refl > 0 )
			{
				// n2 lies between n1 and the target, so the ticks mark n1 to n2 and n2 to the
				// target.
				t[0] = (ta[0] + tb[0])/2; 
				t[1] = (ta[1] + tb[1])/2; 
				recordTmpBufLine( t[0]+perp[0], t[1]+perp[1], t[0]-perp[0], t[1]-perp[1] );
				t[0] = (tb[0] + avg[0])/2; 
				t[1] = (tb[1] + avg[1])/2; 
				recordTmpBufLine( t[0]+perp[0], t[1]+perp[1], t[0]-perp[0], t[1]-perp[1] );
			}
			else if( refl < 0 )
			{
				// n1 lies between the target and n2, so the ticks mark the target to n1 and n1 to
				// n2.
				t[0] = (ta[0] + avg[0])/2; 
				t[1] = (ta[1] + avg[1])/2; 
				recordTmpBufLine( t[0]+perp[0], t[1]+perp[1], t[0]-perp[0], t[1]-perp[1] );
				t[0] = (tb[0] + ta[0])/2;
				t[1] = (tb[1] + ta[1])/2; 
				recordTmpBufLine( t[0]+perp[0], t[1]+perp[1], t[0]-perp[0], t[1]-perp[1] );
			}
			
			// Line hits record just the two lines above, with no ticks.
			if( isTan ) res = -res;
		}
		else res = dist2*2;
		return res;
	}
	
	public float ptDist( float[] a, float[] b )
	{
		//squared distance
		float t = b[0] - a[0];
		float tt = b[1] - a[1];
		return t*t + tt*tt; 
	}
	
	/**
	 * Needs exactly three context points. It snaps to their centroid when near it and draws spokes
	 * to each node. Otherwise it stops at the first reflection within range, not the closest one,
	 * and returns 2*dist² if none is.
	 */
	public float test3Pt( float[] b, float dist )
	{
		float[] n = { 
				ctxPts.get( 0 ).x, ctxPts.get( 0 ).y, 
				ctxPts.get( 1 ).x, ctxPts.get( 1 ).y, 
				ctxPts.get( 2 ).x, ctxPts.get( 2 ).y 
		};
		float[] avg = {
				(n[0] + n[2] + n[4])/3, 
				(n[1] + n[3] + n[5])/3 
		};
		float f = dist*dist;
		float f2 = f*2;
		float res = ptDist( b, avg );
		if( res < f && snapMidpoints )
		{
			b[0] = avg[0];
			b[1] = avg[1];
			
			//model to view
			view.transform( avg, avg );
			view.transform( n, n );
			recordTmpBufLine( avg[0], avg[1], n[0], n[1] );
			n[0] = n[2];
			n[1] = n[3];
			view.transform( n, n );
			recordTmpBufLine( avg[0], avg[1], n[0], n[1] );
			n[0] = n[4];
			n[1] = n[5];
			view.transform( n, n );
			recordTmpBufLine( avg[0], avg[1], n[0], n[1] );				
		} 
		else
		{
			float[] refl = {0,0};
			if( snapReflections )
			{
				// Point k sits at n[2k] and n[2k+1]; for i = 0 the axis runs from point 2 to point
				// 1 and point 0 is mirrored.
				for( int i = 0; i < 3; ++i )
				{
					//reflection axis through the other two points
					refl[0] = n[((i+1)%3)<<1] - n[(((i+2)%3))<<1];
					refl[1] = n[(((i+1)%3)<<1)+1] - n[(((i+2)%3)<<1)+1];
					
					//vector from the axis base to the point
					avg[0] = (n[i<<1] - n[(((i+2)%3))<<1]);
					avg[1] = (n[(i<<1)+1] - n[(((i+2)%3)<<1)+1]);

					//project point onto b (reflection axis)
					float dot = (refl[0] * avg[0]) + (refl[1] * avg[1]);
					dot /= (refl[0] * refl[0]) + (refl[1] * refl[1]);
					
					//mirror the point, add pt for absolute reflection coordinates
					avg[0] = n[i<<1] + 2*(refl[0]*dot - avg[0]);
					avg[1] = n[(i<<1)+1] + 2*(refl[1]*dot - avg[1]);
					
					res = ptDist( b, avg );
					if( res < f )
					{
						// Guides drawn: axis base to the foot of the perpendicular, the point to
						// its mirror, then the axis itself.
						b[0] = n[((i+2)%3)<<1];
						b[1] = n[(((i+2)%3)<<1)+1];
						refl[0] = refl[0]*dot + n[((i+2)%3)<<1];
						refl[1] = refl[1]*dot + n[(((i+2)%3)<<1)+1];
						
						//model to view
						view.transform( b, b );
						view.transform( refl, refl );
						recordTmpBufLine( b[0], b[1], refl[0], refl[1] ); 
						
						b[0] = avg[0];
						b[1] = avg[1];
						refl[0] = n[i<<1];
						refl[1] = n[(i<<1)+1];
						
						//model to view
						view.transform( avg, avg );
						view.transform( refl, refl );
						recordTmpBufLine( avg[0], avg[1], refl[0], refl[1] ); 
						
						avg[0] = n[((i+1)%3)<<1];
						avg[1] = n[(((i+1)%3)<<1)+1];
						refl[0] = n[((i+2)%3)<<1];
						refl[1] = n[(((i+2)%3)<<1)+1];
						//model to view
						view.transform( avg, avg );
						view.transform( refl, refl );
						recordTmpBufLine( avg[0], avg[1], refl[0], refl[1] ); 
						return res;
					}
				}
			}
			res = f2;
		}
		return res;
	}
	
	/**
	 * Keeps the nearest exact snap among the pair and triple tests. Line hits are kept only while
	 * no exact snap has been found, and a later exact snap replaces their guides. Returns 1 on a
	 * snap; otherwise -1, with b possibly left at x,y.
	 */
	@Override
	public float snap(float[] b, float x, float y, float dist ) 
	{		
		// Must be set before any test, since all of them read the view field.
		view = sc.xform(); 
		SimpleDrawBuffer buffer = sc.buffer;
		
		if( !sc.snapped )
		{
			dist *= SnapEngine.HYSTERESIS;
		}
		
		Node n = DiagramData.findNode( x, y, sc.nodes, 0 ); 
		
		if( n != null )
		{
			if( !ctxPts.contains( n ) )
			{
				// A new node overwrites slot pos, which cycles 0,1,2, so the oldest is replaced:
				// after A, B and C, node D replaces A and then E replaces B.
				if( ctxPts.size() >= 3 )
				{
					ctxPts.set( pos, n );
					pos = (pos+1) % 3;
				}
				else ctxPts.add( n );
			}
		}
		
		//show ctxPt's
		float[] t = {0,0};
		for( int i = 0; i < ctxPts.size(); ++ i )
		{
			t[0] = ctxPts.get(i).x; 
			t[1] = ctxPts.get(i).y;
			view.transform( t, t );
			buffer.putCircle( t[0], t[1], view.scale() * 8 );			
		}
		
		//need at least 2 ctx pts
		if( ctxPts.size() <= 1 )
		{
			return -1;
		}
		
		float[] tmp = new float[2];
		b[0] = x; 
		b[1] = y;
		boolean found = false;
		
		// test2Pt returns line hits only below dist², so any of them beats the starting bestTan.
		float best = dist*dist;
		float bestTan = best*2;
		then: {
			if( ctxPts.size() == 2 )
			{
				tmp[0] = x; tmp[1] = y;				
				float res = test2Pt( tmp, ctxPts.get(0), ctxPts.get(1), dist );
				// With only two points, a line hit ranks like any other snap.
				if( res < 0 ) res = -res;
				if( res < best )
				{
					found = true; best = res;
					keepTmpBuf();
					b[0] = tmp[0]; b[1] = tmp[1];
				}
				// Scratch is emptied after every test, whether kept or not, so the next test stays
				// within the 16-float capacity.
				discardTmpBuf();
			}
			else if( ctxPts.size() == 3 )
			{
				float res;
				tmp[0] = x; tmp[1] = y;				
				res = test3Pt( tmp, dist );
				if( res < best )
				{
					found = true; best = res;
					keepTmpBuf();
					b[0] = tmp[0]; b[1] = tmp[1];				
				}
				discardTmpBuf();
				
				tmp[0] = x; tmp[1] = y;
				res = test2Pt( tmp, ctxPts.get(0), ctxPts.get(1), dist );
				if( res < 0 )
				{
					if( -res < bestTan && !found ) //no real snap yet
					{
						bestTan = -res;
						keepTmpBuf();
						b[0] = tmp[0]; b[1] = tmp[1];
					}
				}
				else if( res < best )
				{
					found = true; best = res;
					keepTmpBuf();
					b[0] = tmp[0]; b[1] = tmp[1];
				}
				discardTmpBuf();
				tmp[0] = x; tmp[1] = y;
				res = test2Pt( tmp, ctxPts.get(1), ctxPts.get(2), dist );
				if( res < 0 )
				{
					if( -res < bestTan && !found )
					{
						bestTan = -res;
						keepTmpBuf();
						b[0] = tmp[0]; b[1] = tmp[1];
					}
				}
				else if( res < best )
				{
					found = true; best = res;
					keepTmpBuf();
					b[0] = tmp[0]; b[1] = tmp[1];					
				}
				discardTmpBuf();
				tmp[0] = x; tmp[1] = y;				
				res = test2Pt( tmp, ctxPts.get(2), ctxPts.get(0), dist );
				if( res < 0 )
				{
					if( -res < bestTan && !found )
					{
						bestTan = -res;
						keepTmpBuf();
						b[0] = tmp[0]; b[1] = tmp[1];
					}
				}
				else if( res < best )
				{
					found = true; best = res;
					keepTmpBuf();
					b[0] = tmp[0]; b[1] = tmp[1];					
				}
				discardTmpBuf();
			}		
		}

		// A kept line hit leaves bestTan under dist², so it counts as found when no exact snap
		// lowered best further.
		if( bestTan < best )
		{
			found = true;
		}

		if( found )
		{
			applyToBuffer( buffer );
			return 1.0f;
		}
		return -1.0f;
	}
}
