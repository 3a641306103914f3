/*
 * Builds and queries a three-vertex node shape whose corners are chosen by quarter-turn rotation
 * so the apex sits on one side of the bounding box. updateCache stores the corner offsets in the
 * node's coordCache, and makeTri turns them into a closed path for both canvas drawing and SVG
 * export, so the cache must be filled before either runs. The geometric queries cast a segment
 * from a start point toward a target and keep the triangle edge hit nearest the start. They
 * overwrite the caller's point only when some edge is hit.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.shapes.Segment;
import com.calbenix.nodecore.utils.SvgPath;

public class Triangle extends NodeShape {

	/**
	 * Shared by every Triangle for canvas drawing; makeTri rewinds it on each call, so its
	 * contents hold only until the next draw.
	 */
	static android.graphics.Path path = new android.graphics.Path();

	/**
	 * Scratch points shared across calls: slot 0 receives the chosen hit and slot 1 receives each
	 * raw edge hit inside bestIsect, so the two never overlap.
	 */
	private static float[][] tmpPts = { {0,0}, {0,0} };


	public static void makeTri(final Node n, final float scale, final RectF bbox, final android.graphics.Path path, boolean selfRound){
		final float
			rx = bbox.left,
			ry = bbox.top;
		path.rewind();
		// This branch casts the path to SvgPath, so selfRound may be true only when an SvgPath is
		// passed, as renderSvg does.
		if(selfRound)
			((SvgPath)path).moveToClosed(rx + n.coordCache[0] * scale, ry + n.coordCache[1] * scale,false);
		else
			path.moveTo(rx + n.coordCache[0] * scale, ry + n.coordCache[1] * scale);
		path.lineTo(rx + n.coordCache[2]*scale, ry + n.coordCache[3]*scale);
		path.lineTo(rx + n.coordCache[4]*scale, ry + n.coordCache[5]*scale);
		path.close();
	}


	@Override
	public void renderSvg(final SvgExport.SvgWriter out, final Node n, final SvgExport exp){
		final float r = n.style.round;
		SvgPath spth = new SvgPath(exp);
		spth.setRound(r);
		makeTri(n,1F,n.bbox,spth,true);
		renderPathSvg(out,n,spth,0,exp);
	}

	@Override
	public void draw(final DiagramView.DrawContext draw, final RectF bbox, final Node n) {
		final float scale = draw.scale();
		makeTri(n,scale,bbox,path,false);
		drawPath(draw.canvas,path,n.style.round*scale,n,bbox,scale);
	}


	@Override
	public float[] updateCache(final Node node, final float[] cache){
		// Reuses the caller's array when it holds at least six values and allocates otherwise;
		// offsets are unscaled and relative to the bbox top-left.
		float[] tmp = cache;
		if(tmp == null || tmp.length < 6)
			tmp = new float[6];
		final float
			w = node.bbox.width(),
			h = node.bbox.height();

		// Each branch covers the next pi/2 of rot in radians. Rot from 5pi/4 up to 7pi/4 takes
		// the last branch; at or above 7pi/4 it wraps to the first.
		if(node.rot < Math.PI/4.0 || node.rot >= Math.PI*7.0/4){
			// Example at rot 0 with w=100, h=60: corners (0,0), (100,30), (0,60), so the apex is
			// at the middle of the right side.
			tmp[0] = 0;	tmp[1] = 0;
			tmp[2] = w;	tmp[3] = h/2;
			tmp[4] = 0;	tmp[5] = h;
		} else if(node.rot < Math.PI*3.0/4){
			tmp[0] = 0;	tmp[1] = h;
			tmp[2] = w/2; tmp[3] = 0;
			tmp[4] = w;	tmp[5] = h;
		} else if(node.rot < Math.PI*5.0/4){
			tmp[0] = w;	tmp[1] = h;
			tmp[2] = 0; tmp[3] = h/2;
			tmp[4] = w;	tmp[5] = 0;
		} else{
			tmp[0] = w;	tmp[1] = 0;
			tmp[2] = w/2; tmp[3] = h;
			tmp[4] = 0;	tmp[5] = 0;
		}
		return tmp;
	}

	@Override
	public void offsetRadialPt(final float[] pt, final Node node, final float dX, final float dY){
		final float[] zero = { 0,0 };
		// Subtracting half the size makes the vertices relative to the bbox centre, the same frame
		// as dX, dY and the zero start point.
		final float[][] tN = buildVerts(node.coordCache,-node.bbox.width()/2,-node.bbox.height()/2);
		final float nw = node.bbox.width()/2f, nh = node.bbox.height()/2f;
		// Scales the direction so its larger component equals max(nw,nh)/0.95, past the bbox edge,
		// so the segment from the centre reaches the outline. Example: w=100, h=60, dX=10, dY=5
		// gives mul=50/9.5≈5.26 and dir≈(52.6,26.3), beyond the right edge at x=50.
		final float mul = Math.max(nw,nh) / (0.95f*Math.max(Math.abs(dX),Math.abs(dY)));
		final float[] dir = { dX*mul, dY*mul };
		final float[] res = tmpPts[0];
		boolean success = bestIsect(res,tN,zero,dir);
		if(success) {
			pt[0] = res[0];
			pt[1] = res[1];
		}
	}

	float[][] buildVerts(final float[] cache, final float xo, final float yo){
		return new float[][]{
				{ cache[0]+xo, cache[1]+yo	},
				{ cache[2]+xo, cache[3]+yo },
				{ cache[4]+xo, cache[5]+yo }
		};
	}

	/**
	 * Keeps the hit nearest a. Hits with squared distance from a of
	 * 1000000 or more are ignored.
	 */
	boolean bestIsect(final float[] out, final float[][] verts, final float[] a, final float[] b) {
		float[] res = tmpPts[1];
		boolean found = false;
		float tf, bst = 1000000;
		for(int i=0; i<3; i++)
			if( Segment.intersect( res, a,b, verts[i],verts[(i+1)%3] ) ) {
				tf = (res[0]-a[0])*(res[0]-a[0]) + (res[1]-a[1])*(res[1]-a[1]);
				if( tf < bst ) {
					bst = tf;
					found = true;
					out[0] = res[0];
					out[1] = res[1];
				}
			}
		return found;
	}

	@Override
	public void projectAxis(final float[] pt, final Node n, final boolean vertical){
		// The clone keeps the segment start apart from pt, which is overwritten with the hit.
		float[] zero = pt.clone();
		float[][] tN = buildVerts(n.coordCache,n.bbox.left,n.bbox.top);
		// Vertical moves the start onto the centre row at pt's x, so the segment runs vertically
		// from the centre line to pt; otherwise it runs horizontally from the centre column.
		if(vertical)
			zero[1] = n.bbox.centerY();
		else
			zero[0] = n.bbox.centerX();
		float[] res = tmpPts[0];
		boolean success = bestIsect( res, tN, zero, pt );
		if( success ) {
			pt[0] = res[0];
			pt[1] = res[1];
		}
	}

	@Override
	public void perimeterPt(final float[] pt, final Node n){
		final float w = n.bbox.width(), h = n.bbox.height();
		// pt is centre-relative; rx is how far |y| exceeds half the height and ry how far |x|
		// exceeds half the width. Example: w=100, h=60, pt=(80,10) gives rx=0, ry=30, tx=1.6
		// clamped to 1, ty=10/60≈0.17, so (50,5) before the radial projection onto the triangle.
		final float rx = Math.max(Math.abs(pt[1])-h/2.0f,0f), ry = Math.max(Math.abs(pt[0])-w/2,0f);
		float tx = pt[0] / ((w/2) + rx), ty = pt[1] / ((h/2) + ry);
		if( tx > 1.0f ) tx = 1.0f; else if( tx < -1.0f ) tx = -1.0f;
		if( ty > 1.0f ) ty = 1.0f; else if( ty < -1.0f ) ty = -1.0f;
		pt[0] = tx*w/2.0f;
		pt[1] = ty*h/2.0f;
		offsetRadialPt(pt,n,pt[0],pt[1]);
	}

	@Override public boolean canRound() { return true; }

	@Override public boolean canRotate() { return true; }

	@Override public String getName(){ return "Triangle"; }
}
