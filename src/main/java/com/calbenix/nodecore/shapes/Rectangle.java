/*
 * Finds where a line segment or a ray meets the boundary of an axis-aligned rectangle given by
 * left, top, right and bottom, and the range checks assume l <= r and t <= b. The array and RectF
 * overloads unpack their edges into the scalar versions, which do the work. Both scalar versions
 * split into near-vertical, near-horizontal and general cases, taking 0.01 as the threshold for a
 * zero direction component.
 */
package com.calbenix.nodecore.shapes;

import android.graphics.RectF;

public class Rectangle {

    float[] TL, BR;

    public Rectangle (float[] TL, float[] BR) {
        this.TL = TL;
        this.BR = BR;
    }

    public static final int intersections (float[] out, Ray ray, float[] TL, float[] BR) {
        return intersections(out, ray, TL[0], TL[1], BR[0], BR[1]);
    }

    public static final int intersections (float[] out, Ray ray, RectF rct) {
        return intersections(out, ray, rct.left, rct.top, rct.right, rct.bottom);
    }

    public static final boolean intersect (float[] out, RectF rct, float sx, float sy, float ex, float ey) {
        return intersect(out, rct.left, rct.top, rct.right, rct.bottom, sx, sy, ex, ey);
    }


    /**
     * Returns at most one boundary point, lying on the segment from s to e (parameter 0 to 1 along
     * it), in out[0] and out[1].
     */
    public static boolean intersect (float[] out, float l, float t, float r, float b, float sx, float sy, float ex, float ey) {
        float dX = ex - sx, dY = ey - sy, tmp;

        if (Math.abs(dX) < 0.01) { // vertical line
            if (sx < l || sx > r) // off to side
                return false;
            if (Math.abs(dY) < 0.01) {// is a point
                // A zero-length segment is accepted only within 0.01 of the top or bottom line.
                if (Math.abs(sy - t) < 0.01 || Math.abs(sy - b) < 0.01) { // on edge
                    out[0] = sx;
                    out[1] = sy;
                    return true;
                }
                return false;
            }

            float tT = (t - sy) / dY;
            float tB = (b - sy) / dY;
            // Sorting puts the smaller parameter first, so the hit nearer to s is taken; with the
            // box (0,0) to (10,10), s = (5,-5) and e = (5,5), tT = 0.5 and tB = 1.5, giving (5,
            // 0).
            if (tB < tT) {
                tmp = tB;
                tB = tT;
                tT = tmp;
            }
// tB >= tT always.
            if ((tT > 1 || tT < 0) && (tB > 1 || tB < 0)) {
                return false;
            }
            else if (tT <= 1 && tT >= 0) {
                out[0] = sx;
                out[1] = tT * dY + sy;
                return true;
            }
            else if (tB <= 1 && tB >= 0) {
                out[0] = sx;
                out[1] = tB * dY + sy;
                return true;
            }
        }
        else if (Math.abs(dY) < 0.01) { // horizontal.
            if (sy < t || sy > b) // above/below
                return false;

            // Same scheme as the vertical case, using the left and right lines.
            float tL = (l - sx) / dX;
            float tR = (r - sx) / dX;


            if (tR < tL) {
                tmp = tR;
                tR = tL;
                tL = tmp;
            }

            // now tL and tR are sorted from min to max.
            // now valid iff (tR <= 1 && tR >= 0) || (tL <= 1 && tL >= 0)
            if ((tL > 1 || tL < 0) && (tR > 1 || tR < 0)) {
                return false;
            }
            else if (tL <= 1 && tL >= 0) {
                out[0] = tL * dX + sx;
                out[1] = sy;
                return true;
            }
            else if (tR <= 1 && tR >= 0) {
                out[0] = tR * dX + sx;
                out[1] = sy;
                return true;
            }
        }
        else {
            float tT = (t - sy) / dY;
            float tB = (b - sy) / dY;
            // Keeps one candidate per axis: tB replaces tT when it is smaller and not behind s,
            // or when tT lies behind s.
            if (tT < 0 || (tB >= 0 && tB < tT)) tT = tB;
            float tL = (l - sx) / dX;
            float tR = (r - sx) / dX;
            if (tL < 0 || (tR >= 0 && tR < tL)) tL = tR;
            // A top/bottom hit must land between l and r, a side hit between t and b; the
            // top/bottom candidate is tried first and wins when both pass.
            if (tT >= 0 && tT <= 1 && (tmp = tT * dX + sx) >= l && tmp <= r) {
                out[0] = tmp;
                out[1] = tT * dY + sy;
                return true;
            }
            if (tL >= 0 && tL <= 1 && (tmp = (tL * dY + sy)) >= t && tmp <= b) {
                out[0] = tL * dX + sx;
                out[1] = tmp;
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike intersect, the ray has no far end, so every crossing with parameter >= 0 counts; the
     * direction need not be unit length.
     */
    public static int intersections (float[] out, Ray ray, float l, float t, float r, float b) {
        float dX = ray.dirx, dY = ray.diry, sx = ray.origx, sy = ray.origy;
        int nFound = 0;

        if (Math.abs(dX) < 0.01) { // vertical line
            if (sx < l || sx > r) // off to side
                return 0;
            if (Math.abs(dY) < 0.01) {// is a point
                if (Math.abs(sy - t) < 0.01 || Math.abs(sy - b) < 0.01) { // on edge
                    out[0] = sx;
                    out[1] = sy;
                    return 1;
                }
                return 0;
            }

            float tT = (t - sy) / dY;
            float tB = (b - sy) / dY;

            // The bottom hit is written before the top one here, and the right before the left in
            // the horizontal case, so output order follows the edge, not the distance.
            if (tB >= 0) {
                out[0] = sx;
                out[1] = tB * dY + sy;
                nFound++;
            }
            if (tT >= 0) {
                out[nFound * 2] = sx;
                out[nFound * 2 + 1] = tT * dY + sy;
                nFound++;
            }
        }
        else if (Math.abs(dY) < 0.01) { // horizontal.
            if (sy < t || sy > b) // above/below
                return 0;

            float tL = (l - sx) / dX;
            float tR = (r - sx) / dX;

            if (tR >= 0) {
                out[0] = tR * dX + sx;
                out[1] = sy;
                nFound++;
            }
            if (tL >= 0) {
                out[nFound * 2] = tL * dX + sx;
                out[nFound * 2 + 1] = sy;
                nFound++;
            }
        }
        else { // general case, not vertical or horizontal
            float tT = (t - sy) / dY;
            float tB = (b - sy) / dY;
            float tL = (l - sx) / dX;
            float tR = (r - sx) / dX;

            // test for intersection of top side
            float tmp;
            // base walks out in pairs alongside nFound and always equals twice it.
            int base = 0;
            if (tT >= 0 && (tmp = (tT * dX + sx)) >= l && tmp <= r) { // in range of left/right and positive direction so could be on segment
                out[base++] = tmp;
                out[base++] = tT * dY + sy;
                nFound++;
            }
            if (tB >= 0 && (tmp = (tB * dX + sx)) >= l && tmp <= r) {
                out[base++] = tmp;
                out[base++] = tB * dY + sy;
                nFound++;
            }
            // Side hits use strict bounds on y so a corner is counted once, by the top or bottom
            // test; a ray from (5,5) along (1,1) in the box (0,0) to (10,10) yields only (10,10).
            if (tL >= 0 && (tmp = (tL * dY + sy)) > t && tmp < b) {
                out[base++] = tL * dX + sx;
                out[base++] = tmp;
                nFound++;
            }
            if (tR >= 0 && (tmp = (tR * dY + sy)) > t && tmp < b) {
                out[base++] = tR * dX + sx;
                out[base++] = tmp;
                nFound++;
            }
        }
        return nFound;
    }
}
