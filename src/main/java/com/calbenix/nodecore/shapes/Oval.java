/*
 * Intersects a ray with the axis-aligned ellipse inscribed in the box LT to RB, writing up to two
 * hit points and returning how many lie at or ahead of the ray origin.
 */
package com.calbenix.nodecore.shapes;

import android.util.FloatMath;

public class Oval {
    // Scales the ellipse to a circle of radius r and intersects the ray with it.
    public static int intersections (float[] out, Ray ray, float[] LT, float[] RB) {
        int nFound = 0;
        float r = (RB[0] - LT[0]) / 2;
        // asp is width over height; multiplying y offsets by it turns the ellipse into a circle of
        // radius r.
        float asp = 2 * r / (RB[1] - LT[1]);
        float cx = (LT[0] + RB[0]) * .5f;
        float cy = (LT[1] + RB[1]) * .5f;
        float Ax = ray.origx - cx;
        float Ay = (ray.origy - cy) * asp;
        float dirx = ray.dirx;
        float diry = ray.diry * asp;
        float len = FloatMath.sqrt(dirx * dirx + diry * diry);
        // Normalising the scaled direction makes t a distance in the scaled space, so the
        // quadratic reduces to t = b plus or minus sqrt(det).
        dirx /= len;
        diry /= len;
        float b = -((Ax * dirx) + (Ay * diry));
        float det = (b * b) - (Ax * Ax + Ay * Ay) + (r * r);

        if (det < 0.0) {
            return 0;
        } else {
            det = FloatMath.sqrt(det);
            float tNear = b - det;
            float tFar = b + det;
            // The far hit is stored first, then the near one; for the box (0,0) to (20,10) and a
            // ray from the centre along +x, tFar = 10 gives (20, 5) and tNear = -10 is dropped,
            // returning 1.
            if (tFar >= 0) {
                out[0] = ((dirx * tFar) + Ax) + cx;
                out[1] = ((diry * tFar) + Ay) / asp + cy;
                nFound++;
            }
            if (tNear >= 0) {
                out[nFound * 2] = ((dirx * tNear) + Ax) + cx;
                out[nFound * 2 + 1] = ((diry * tNear) + Ay) / asp + cy;
                nFound++;
            }
            return nFound;
        }
    }

}
