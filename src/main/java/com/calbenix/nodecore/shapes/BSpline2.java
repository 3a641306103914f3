/*
 * Samples a quadratic B-spline, given as a list of indices into a flat x,y array, and turns the
 * samples into bounds, a hit test, ray crossings or an android Path. Each public operation steps t
 * through every segment, asks curvePt for points and then works on the polyline they form. The
 * step size grows finer as the control point count drops, so short curves get more samples per
 * segment. The static scratch arrays are shared by every call.
 */
package com.calbenix.nodecore.shapes;

import android.graphics.Path;
import android.graphics.RectF;

public class BSpline2 {
    float[] pts;

    /**
     * Copies the x,y pairs from offset onward into a new array; pts.length minus offset must be
     * even, since each step also reads pts[i+1].
     */
    public BSpline2 (float[] pts, int offset) {
        this.pts = new float[pts.length - offset];
        for (int i = offset; i < pts.length; i += 2) {
            this.pts[i - offset] = pts[i];
            this.pts[i - offset + 1] = pts[i + 1];
        }
    }

    private static float[] tmpBoundPt = new float[2];
    public static RectF getBounds (float[] pts, int[] inds, int nPts) {
        RectF out = new RectF(pts[inds[0]], pts[inds[0]+1], pts[inds[0]], pts[inds[0]+1]);
        // nPts, not inds.length, sets the segment count here: n control points give n minus 2
        // segments.
        int nSegs = nPts - 2;
        // With 3 points (one segment) the step is 1/13; from 5 segments up it stays at 1/9.
        float incr = 1.0f / Math.max(9, 14 - nSegs);

        for (int j = 0; j < nSegs; j++) {
            // The 1.01 limit lets float drift still reach a sample near t = 1; t = 0 is skipped
            // because it equals the previous segment's end, or the seed point for segment 0.
            for (float ti = incr; ti < 1.01f; ti += incr) {
                curvePt(tmpBoundPt, pts, inds, j, ti);
                out.union(tmpBoundPt[0], tmpBoundPt[1]);
            }
        }
        return out;
    }

    private static float[] tmpPt = new float[2], tmpPt2 = new float[2];
    public static boolean contains (float x, float y, float[] pts, int[] inds, float sqdist) {
        int nSegs = inds.length - 2;
        float incr = 1.0f / Math.max(4, 9 - nSegs);
        float[] pt = new float[2], last = new float[2];
        last[0] = pts[inds[0]];
        last[1] = pts[inds[0]+1];


        for (int j = 0; j < nSegs; j++) {
            for (float ti = incr; ti < 1.01f; ti += incr) {
                curvePt(pt, pts, inds, j, ti);
                // Distance is measured to chords between consecutive samples, not to the exact
                // curve; sqdist is a squared distance and the first chord under it ends the
                // search.
                float dist = Segment.tanDist2(x, y, last, pt, true, null);
                if (dist < sqdist)
                    return true;
                last[0] = pt[0];
                last[1] = pt[1];
            }
        }
        return false;
    }

    private static float[] tmpPt3 = new float[2];
    public static int intersections(float[] out, Ray ray, float[] pts, int[] inds) {
        int nFound = 0;
        int nSegs = inds.length - 2;
        float incr = 1.0f / Math.max(9, 13 - nSegs);
        // tmpPt2 holds the previous sample, seeded with the first control point, so each test
        // covers one chord.
        tmpPt2[0] = pts[inds[0]];
        tmpPt2[1] = pts[inds[0]+1];

        for (int j = 0; j < nSegs; j++) {
            for (float ti = incr; ti < 1.01f; ti += incr) {
                curvePt(tmpPt, pts, inds, j, ti);
                if (Segment.intersect(tmpPt3, ray, tmpPt2, tmpPt)) {
                    out[nFound * 2] = tmpPt3[0];
                    out[nFound * 2 + 1] = tmpPt3[1];
                    nFound++;
                    // Stops after the second hit, so out needs room for four floats.
                    if (nFound > 1)
                        return nFound;
                }
                tmpPt2[0] = tmpPt[0];
                tmpPt2[1] = tmpPt[1];
            }
        }
        return nFound;
    }

    public static void makePath (Path out, float[] pts, int[] inds, int nPts) {
        out.rewind();
        // On the rewound path setLastPoint sets the start, so the first lineTo draws from the
        // first control point.
        out.setLastPoint(pts[inds[0]], pts[inds[0] + 1]);
        int nSegs = nPts - 2;

        float incr = 1.0f / Math.max(12, 17 - nSegs);

        for (int j = 0; j < nSegs; j++) {
            for (float ti = incr; ti < 1.01f; ti += incr) {
                curvePt(tmpPt, pts, inds, j, ti);
                out.lineTo(tmpPt[0], tmpPt[1]);
            }
        }
    }

    // Quadratic B-spline point on segment jStart; inner segments start/end at the
    // midpoints between neighbouring control points, the outer ones at the end points.
    public static void curvePt (float[] out, float[] pts, int[] inds, int jStart, float t) {
        float invT = 1.0f - t;
        float p = pts[inds[jStart+1]], pp;

        if (jStart == 0)
            pp = pts[inds[jStart]];
        else
            pp = (pts[inds[jStart]] + p) * 0.5f;

        float pn;
        // The end switches to the real control point only when jStart + 2 is the last index of
        // inds, whatever nPts a caller passed.
        if (jStart + 3 >= inds.length)
            pn = pts[inds[jStart + 2]];
        else
            pn = (pts[inds[jStart + 2]] + p) * 0.5f;
        // With control points (0,0), (10,0), (10,10), (20,10), segment 0 has pp, p, pn = 0, 10, 10
        // in x and 0, 0, 5 in y; at t = 0.5 this gives (7.5, 1.25).
        out[0] = ((pp * invT + p * t) * invT) + ((p * invT + pn * t) * t);

        // The same three terms again for y, read one slot after each x index.
        p = pts[inds[jStart + 1]+1];

        if (jStart == 0)
            pp = pts[inds[jStart]+1];
        else
            pp = (pts[inds[jStart]+1] + p) * 0.5f;

        if (jStart + 3 >= inds.length)
            pn = pts[inds[jStart + 2]+1];
        else
            pn = (pts[inds[jStart + 2]+1] + p) * 0.5f;
        out[1] = ((pp * invT + p * t) * invT) + ((p * invT + pn * t) * t);

    }
}
