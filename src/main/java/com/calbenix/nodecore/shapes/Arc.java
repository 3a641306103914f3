package com.calbenix.nodecore.shapes;

import android.graphics.RectF;
import android.util.FloatMath;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

public class Arc {

	public void Arc(){

	}

	/**
	 * Quadratic Bézier through ptA, control ctr and ptB. Example: t=0.5 gives 0.25·A + 0.5·ctr +
	 * 0.25·B.
	 */
	public void curvePt( final float[] out,final float[] ptA, final float[] ctr, final float[] ptB, final float t ){
		final float tn = 1.000f - t;
		out[0] = ( ptA[0]*tn + ctr[0]*t )*tn + ( ctr[0]*tn + ptB[0]*t )*t;
		out[1] = ( ptA[1]*tn + ctr[1]*t )*tn + ( ctr[1]*tn + ptB[1]*t )*t;
	}

	/**
	 * Scales y by rx/ry so the ellipse becomes a circle of radius rx. A point on the ellipse
	 * returns 1, and one at twice that distance returns 0.7.
	 */
	public float bla(Node n, float[] pt){
		final float
			rx = n.bbox.width()/2.0f,
			ry = n.bbox.height()/2.0f;
		final float
			dX = pt[0],
			dY = pt[1] * rx/ry,
			len = (float)Math.sqrt(dX*dX + dY*dY);
		return 1.0f - (1.0f - (rx / len)) * 0.60f;
	}

    /** Calculates intersections of parametrized ray with ellipse bounded by 'LT' and 'RB' over the angle range 'angs'.
     *
     * @param out 0-2 intersection points in form { Xa,Ya, Xb,Yb }
     * @param ray Ray to be intersected with ellipse
     * @param start Receives the arc's start point
     * @param dest Receives the arc's end point
     * @return Number of intersections
     */
	public static int intersections( final float[] out, final Ray ray, final float[] LT, final float[] RB, final float[] angs, final float[] start, final float[] dest ){
		// Scaling y by asp maps the ellipse onto a circle of radius r. Example: width 100 and
		// height 50 give r=50 and asp=2.
		final float
			r = (RB[0] - LT[0])/2.0f,
			asp = 2.0f*r / (RB[1]-LT[1]),
			cx = (LT[0] + RB[0])*0.5f,
			cy = (LT[1] + RB[1])*0.5f;
		float
			Ax = ray.origx - cx,
			Ay = (ray.origy - cy)*asp,
			dirx = ray.dirx,
			diry = asp*ray.diry;

		// The arc ends are filled in even when there are no intersections.
		start[0] = r*(float)FloatMath.cos(angs[0]) + cx;
		start[1] = r*(float)FloatMath.sin(angs[0]) / asp + cy;
		dest[0] = r*(float)FloatMath.cos(angs[0]+angs[1]) + cx;
		dest[1] = r*(float)FloatMath.sin(angs[0]+angs[1]) / asp + cy;

		// A unit direction makes i1 and i2 distances along the ray in stretched space.
		final float len = FloatMath.sqrt(dirx*dirx + diry*diry);
		dirx /= len; diry /= len;

		final float b = - (Ax*dirx + Ay*diry);
		float det = b*b - (Ax*Ax + Ay*Ay) + r*r; //"Discriminant"
		float i1, i2, Px, Py, P2x, P2y;
		double ang;
		int numIsect;
		if( det < 0.0f ) //Ray traverses entirely outside of circle?
			numIsect = 0;
		else {
			numIsect = 0;
			det = FloatMath.sqrt(det);
			// i1 is never greater than i2, so a valid nearer hit lands in out first.
			i1 = b - det; i2 = b + det;
			Px = dirx*i1 + Ax; Py = diry*i1 + Ay;
			P2x = dirx*i2 + Ax; P2y = diry*i2 + Ay;

			//Calculate angle range, checking for a split occurring at arc boundary
			double maxang = angs[0]+angs[1];
			boolean angsplit = false;
			// Angles are in radians. When the arc passes 2π the end wraps, and any angle at or
			// above the start or at or below the wrapped end counts. Example: start 5 with sweep 2
			// gives maxang≈0.717.
			if(maxang > Math.PI*2.0){
				maxang -= Math.PI*2.0;
				angsplit = true;
			}

			{
				//Test for intersection 1
				if( i1 >= 0.0f ) {
					boolean P2valid = true;
					ang = Math.atan2(Py,Px);
					// atan2 returns values in (-π, π], shifted here to [0, 2π) to compare with
					// angs.
					if(ang < 0) ang += Math.PI*2.0;
					if(angsplit) {
						if( ang < angs[0] && ang > maxang )
							P2valid = false;
					} else if( ang < angs[0] || ang > maxang )
						P2valid = false;
					if(P2valid){
						numIsect++;
						out[0] = Px + cx;
						out[1] = Py/asp + cy;
					}
				}


			}
			{
				//Test for intersection 2
				if( i2 >= 0.0f ) {
					boolean P2valid = true;
					ang = Math.atan2(P2y,P2x);
					if(ang < 0) ang += Math.PI*2.0;
					if(angsplit) {
						if( ang < angs[0] && ang > maxang )
							P2valid = false;
					} else if( ang < angs[0] || ang > maxang )
						P2valid = false;
					if(P2valid) {
						// Goes to slot 0 if the first hit was rejected.
						out[numIsect*2  ] = P2x + cx;
						out[numIsect*2+1] = P2y/asp + cy;
						numIsect++;
					}
				}
			}
		}

		return numIsect;
	}

    /**
     *
     * @param angs Angles {(start angle in rad, CCW from +x),(CCW angle from start)}
     */
	public static void getEndPt(final float[] LT, final float[] RB, final float[] angs, float[] dest){
		final float
			r = (RB[0] - LT[0])/2.0f,
			asp = 2.0f*r / (RB[1]-LT[1]),
			cx = (LT[0] + RB[0])*0.5f,
			cy = (LT[1] + RB[1])*0.5f;
		dest[0] = r*(float)FloatMath.cos(angs[0]+angs[1]) + cx;
		dest[1] = r*(float)FloatMath.sin(angs[0]+angs[1]) / asp + cy;
	}

    /**
     *
     * @param angS Start angle in rad, CCW from +x
     * @param angE CCW angle from start
     */
	public static void getEndPt(final float L, final float T, final float R, final float B,
			                    final float angS, final float angE, final float[] dest){
		final float
			r = (R - L)/2.0f,
			asp = 2.0f*r / (B-T),
			cx = (L + R)*0.5f,
			cy = (T + B)*0.5f;
		dest[0] = r*(float)FloatMath.cos(angS+angE) + cx;
		dest[1] = r*(float)FloatMath.sin(angS+angE) / asp + cy;
	}

    /**
     *
     * @param angS Starting angle, CCW from +x axis
     * @param angE Ending angle, CCW from starting angle
     * @param destS Destination start point
     * @param destE Destination end point
     */
	public static void getEndPts(RectF rect, final float angS, final float angE,
			final float[] destS, final float[] destE){
		final float
			r = rect.width()/2.0f,
			asp = 2.0f*r/rect.height(),
			cx = rect.centerX(),
			cy = rect.centerY();
		destS[0] = r*(float)FloatMath.cos(angS) + cx;
		destS[1] = r*(float)FloatMath.sin(angS) / asp + cy;
		destE[0] = r*(float)FloatMath.cos(angS+angE) + cx;
		destE[1] = r*(float)FloatMath.sin(angS+angE) / asp + cy;
	}

	/**
	 *
	 * @return Center point of circle and radius at [2], or null if collinear
	 */
	public static float[] centerRadius(final float ax,final float ay,
	                                   final float bx,final float by,
	                                   final float cx,final float cy){
		// Circumcenter from the two perpendicular-bisector equations. Example: (0,0),(2,0),(0,2)
		// gives c=8, center (1,1) and radius √2.
		float[] out, v1,v2;
		float a,b,c;
		v1 = new float[]{ bx - ax, by - ay };
		v2 = new float[]{ cx - ax, cy - ay };
		a = v1[0]*(ax + bx) + v1[1]*(ay + by);
		b = v2[0]*(ax + cx) + v2[1]*(ay + cy);
		c = 2.0f*(v1[0]*(cy - by) - v1[1]*(cx - bx));
		// A near-zero c means the points are close to collinear and no circle is returned.
		if(Math.abs(c) < 0.01f)
			out = null;
		else {
			out = new float[]{
					(v2[1]*a - v1[1]*b)/c,
					(v1[0]*b - v2[0]*a)/c,
					0f
			};
			a = ax - out[0]; b = ay - out[1];
			out[2] = (float)Math.sqrt(a*a + b*b);
		}
		return out;
	}

	/**
	 * Calculates arc angles for a line info
	 * @param linfo Input line info to provide geometry for calculations
	 * @return {Arc Starting angle CCW from +x axis, Arc CCW difference between beginning and ending}
	 */
	public static float[] calcAngles(final Edge.LineInfo linfo){
		// Returns degrees, unlike the radian angles used by intersections. The arc runs CCW from
		// start through pts[4..5] to the other endpoint.
		float[] t, cr = linfo.ctrRadius;
		if(cr == null)	return null;
		float angA, angB, angC;
		t = new float[]{ (linfo.pts[0] - cr[0]), (linfo.pts[1] - cr[1]) };
		angA = (float)Math.toDegrees(Math.atan2(t[1],t[0]));
		t[0] = (linfo.pts[2] - cr[0]);
		t[1] = (linfo.pts[3] - cr[1]);
		angB = (float)Math.toDegrees(Math.atan2(t[1],t[0]));
		t[0] = (linfo.pts[4] - cr[0]);
		t[1] = (linfo.pts[5] - cr[1]);
		angC = (float)Math.toDegrees(Math.atan2(t[1],t[0]));

		//Fix CCW angle ranges
		if(angA < 0) angA += 360;
		if(angB < 0) angB += 360;
		if(angC < 0) angC += 360;

		//Make sure B is CCW from A
		float BmA = angB - angA, CmA = angC - angA;
		if(BmA < 0) BmA += 360;
		if(CmA < 0) CmA += 360;

		// If B comes before C going CCW from A, the arc through C runs from B to A, so A and B
		// swap using angC as a temporary.
		if(BmA < CmA){ //B CCW from C
			angC = angB;
			angB = angA;
			angA = angC;
		}
		angC = angB - angA;
		if(angC < 0) angC += 360;

		return new float[]{ angA, angC };
	}
}
