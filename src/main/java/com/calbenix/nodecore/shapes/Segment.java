/*
 * Static 2D geometry on points held as two-element float arrays or separate x and y values:
 * distance to a line or segment, segment/segment and ray/segment intersection, squared and plain
 * lengths, unit vectors and linear interpolation. The curve and shape classes sample their
 * outlines into chords and call tanDist2 and the ray intersect here for hit tests and crossings.
 * Every method is static and works only on its arguments.
 */
package com.calbenix.nodecore.shapes;

import android.util.FloatMath;

public class Segment {

    float[] ptA;
    float[] ptB;

    public Segment(float[] ptA, float[] ptB) {
        this.ptA = ptA;
        this.ptB = ptB;
    }

    public static boolean samePoint (float[] from, float[] to) {
        // True when both coordinate differences are at most 0.0001.
        return !(Math.abs(to[0] - from[0]) > .0001 || Math.abs(to[1] - from[1]) > .0001);
    }

    /**
     * Projects (x,y) onto the line through from and to and returns the squared distance to the
     * projected point.
     */
    public static float tanDist2 (float x, float y, float[] from, float[] to, boolean inSegBounds, float[] outT) {
        float dx1 = x - from[0], dy1 = y - from[1];
        float dx2 = to[0] - from[0], dy2 = to[1] - from[1];

        float len2 = dx2 * dx2 + dy2 * dy2;

        // m is the fraction of the way from from to to, 0 at from and 1 at to; if the points are
        // equal, len2 is 0, m is NaN and so is the result, which fails any < test.
        float m = (dx1 * dx2 + dy1 * dy2) / len2; // m = scalar projection

        if (inSegBounds)
            m = Math.max(Math.min(m, 1), 0);

        if (null != outT) outT[0] = m;

        dx1 -= m * dx2; // now set dx/dy1 to pt at tan
        dy1 -= m * dy2;

        return dx1 * dx1 + dy1 * dy1; // return dist pt is from tan point
    }

    /**
     * Same computation with scalar coordinates, for callers without point arrays.
     */
    public static float tanDist2 (float x, float y, float fromX, float fromY, float toX, float toY, boolean inSegBounds, float[] outT) {

        float dx1 = x - fromX, dy1 = y - fromY;
        float dx2 = toX - fromX, dy2 = toY - fromY;

        float len2 = dx2 * dx2 + dy2 * dy2;

        float m = (dx1 * dx2 + dy1 * dy2) / len2; // m = scalar projection

        if (inSegBounds)
            m = Math.max(Math.min(m, 1), 0);


        if (null != outT) outT[0] = m;

        dx1 -= m * dx2; // now set dx/dy1 to pt at tan
        dy1 -= m * dy2;

        return dx1 * dx1 + dy1 * dy1; // return dist pt is from tan point
    }

    /**
     * Solves fromA + t*da = fromB + u*db with 2D cross products; both t and u must fall in [0, 1],
     * and the point is rebuilt from segment A.
     */
    public static boolean intersect (float[] out, float[] fromA, float[] toA, float[] fromB, float[] toB) {
        float dax = toA[0] - fromA[0];
        float day = toA[1] - fromA[1];

        float dbx = toB[0] - fromB[0];
        float dby = toB[1] - fromB[1];

        float daCrossdb = dax * dby - day * dbx;

        float dcax = fromB[0] - fromA[0];
        float dcay = fromB[1] - fromA[1];

        float t = (dcax * dby - dcay * dbx) / daCrossdb;
        float u = (dcax * day - dcay * dax) / daCrossdb;

        if (!(t < 0 || t > 1 || u < 0 || u > 1)) {
            out[0] = fromA[0] + t * dax;
            out[1] = fromA[1] + t * day;
            return true;
        }
        return false;
    }

    /**
     * Here t runs along the ray direction with no upper bound and only u is limited to [0, 1]; a
     * ray from (0,0) along (1,0) and the segment (5,-1) to (5,1) give t = 5, u = 0.5 and the hit
     * (5, 0).
     */
    public static boolean intersect (float[] out, Ray ray, float[] fromB, float[] toB) {
        float dax = ray.dirx;
        float day = ray.diry;

        float dbx = toB[0] - fromB[0];
        float dby = toB[1] - fromB[1];

        float daCrossdb = dax * dby - day * dbx;

        float dcax = fromB[0] - ray.origx;
        float dcay = fromB[1] - ray.origy;

        float t = (dcax * dby - dcay * dbx) / daCrossdb;

        if (!(t < 0)) {
            // u is computed only once the hit is known to be at or ahead of the origin.
            float u = (dcax * day - dcay * dax) / daCrossdb;

            if (!(u < 0 || u > 1)) {
                out[0] = ray.origx + t * dax;
                out[1] = ray.origy + t * day;
                return true;
            }
        }
        return false;
    }

    /**
     * Squared lengths skip the square root and suit comparisons such as those against sqdist.
     */
    public static float length2 (float[] from, float[] to) {
        float dx = to[0] - from[0];
        float dy = to[1] - from[1];
        return dx * dx + dy * dy;
    }

    public static float length2 (float[] from, float toX, float toY) {
        float dx = toX - from[0];
        float dy = toY - from[1];
        return dx * dx + dy * dy;
    }

    public static float length2 (float fromX, float fromY, float[] to) {
        float dx = to[0] - fromX;
        float dy = to[1] - fromY;
        return dx * dx + dy * dy;
    }

    public static float length2 (float fromX, float fromY, float toX, float toY) {
        float dx = toX - fromX;
        float dy = toY - fromY;
        return dx * dx + dy * dy;
    }

    public static float length (float[] from, float[] to) {
        float dx = to[0] - from[0];
        float dy = to[1] - from[1];
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    public static float length (float[] from, float toX, float toY) {
        float dx = toX - from[0];
        float dy = toY - from[1];
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    public static float length (float fromX, float fromY, float toX, float toY) {
        float dx = toX - fromX;
        float dy = toY - fromY;
        return FloatMath.sqrt(dx * dx + dy * dy);
    }

    public static float length (float[] v) { // where float is[x,y]
        return FloatMath.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    public static float length (float vx, float vy) {
        return FloatMath.sqrt(vx * vx + vy * vy);
    }

    public static float[] normalized (float x, float y) {
        float[] p = new float[2];
        // A zero vector gives NaN components.
        float len = (float) FloatMath.sqrt(x * x + y * y);
        p[0] = x / len;
        p[1] = y / len;
        return p;
    }

    public static void normalized (float[] out, float x, float y) {
        float len = (float) FloatMath.sqrt(x * x + y * y);
        out[0] = x / len;
        out[1] = y / len;
    }

    /**
     * t = 0 yields a, t = 1 yields b, and values outside [0, 1] extrapolate along the line.
     */
    public static void interpolate (float[] out, float ax, float ay, float bx, float by, float t) {
        out[0] = (1 - t) * ax + bx * t;
        out[1] = (1 - t) * ay + by * t;
    }

}
