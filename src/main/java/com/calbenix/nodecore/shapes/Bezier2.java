/*
 * Quadratic Bezier helpers that approximate the curve by a fixed number of straight chords: bounds
 * from 16 samples, hit testing on 8 chords and ray crossings on 12. Every sample comes from
 * curvePt. contains and intersections walk the chords by carrying the previous sample forward, and
 * the constructor only keeps references to the three given arrays.
 */
package com.calbenix.nodecore.shapes;

import android.graphics.RectF;

public class Bezier2 {
    float[] ptA;
    float[] ptB;
    float[] ptC;

    public Bezier2 (float[] ptA, float[] ptB, float[] ptC) {
        this.ptA = ptA;
        this.ptB = ptB;
        this.ptC = ptC;
    }

    public static RectF getBounds (float[] ptA, float[] ptB, float[] ptC) {
        // Starts from the two end points, sorted so left <= right and top <= bottom before union
        // grows it; ptB itself is never added, only curve samples.
        RectF out = new RectF(ptA[0], ptA[1], ptC[0], ptC[1]);
        out.sort();

        float incr = 1/16f;
        float[] pt = new float[2];
        float[] last = new float[2];
        last[0] = ptA[0];
        last[1] = ptA[1];

        for (float t = incr; t < 1.01f; t += incr) {
            curvePt(pt, ptA, ptB, ptC, t);
            out.union(pt[0], pt[1]);
            last[0] = pt[0];
            last[1] = pt[1];
        }
        return out;

    }

    public static boolean contains (float x, float y, float[] ptA, float[] ptB, float[] ptC, float sqdist) {
        float incr = 1/8f;
        float[] pt = new float[2];
        float[] last = new float[2];
        last[0] = ptA[0];
        last[1] = ptA[1];

        for (float t = incr; t < 1.01f; t += incr) {
            curvePt(pt, ptA, ptB, ptC, t);
            // Returns on the first chord whose squared distance is under sqdist.
            float dist = Segment.tanDist2(x, y, last, pt, true, null);
            if (dist < sqdist)
                return true;
            last[0] = pt[0];
            last[1] = pt[1];
        }
        return false;
    }

    private static float[] tmpPt = new float[2], tmpPt2 = new float[2], tmpPt3 = new float[2];
    public static int intersections(float[] out, Ray ray, float[] ptA, float[] ptB, float[] ptC) {
        int nFound = 0;
        float incr = 1/12f;
        tmpPt2[0] = ptA[0];
        tmpPt2[1] = ptA[1];

        for (float t = incr; t < 1.01f; t += incr) {
            curvePt(tmpPt, ptA, ptB, ptC, t);
            // Chords run from tmpPt2, the previous sample, to tmpPt; at most two hits are stored,
            // so out needs four floats.
            if (Segment.intersect(tmpPt3, ray, tmpPt2, tmpPt)) {
                out[nFound * 2] = tmpPt3[0];
                out[nFound * 2 + 1] = tmpPt3[1];
                nFound++;
                if (nFound > 1)
                    return nFound;
            }
            tmpPt2[0] = tmpPt[0];
            tmpPt2[1] = tmpPt[1];
        }
        return nFound;
    }

    public static void curvePt (float[] out, float[] ptA, float[] ptB, float[] ptC, float t) {
        float invT = 1.0f - t;
        // Blends A-B and B-C by t, then blends those two by t again; with A (0,0), B (10,20), C
        // (20,0) and t = 0.5 the point is (10, 10).
        out[0] = ((ptA[0] * invT + ptB[0] * t) * invT) + ((ptB[0] * invT + ptC[0] * t) * t);
        out[1] = ((ptA[1] * invT + ptB[1] * t) * invT) + ((ptB[1] * invT + ptC[1] * t) * t);
    }
}
