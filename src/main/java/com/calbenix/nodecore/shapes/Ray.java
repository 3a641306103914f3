/*
 * Mutable 2D ray made of an origin plus a direction that is stored as given, not normalised, so
 * after setStartThrough its length equals the distance to the through point. Setters that return
 * this can be chained. The fields are public and read directly by Segment, Rectangle and Oval.
 */
package com.calbenix.nodecore.shapes;

public class Ray {

    public float origx = 0, origy = 0;
    public float dirx = 0, diry = 0;

    public Ray setStartThrough (float[] start, float[] through) {
        origx = start[0];
        origy = start[1];
        dirx = through[0] - start[0];
        diry = through[1] - start[1];
        return this;
    }

    public void setOrigin (float inX, float inY) {
        origx = inX;
        origy = inY;
    }

    public void setDir (float inDirX, float inDirY) {
        dirx = inDirX;
        diry = inDirY;
    }

    @Override
    public String toString() {
        return "(" + origx + ", " + origy + ") -> (" + dirx + ", " + diry + ")";
    }

    public Ray setStartThrough (float sx, float sy, float tx, float ty) {
        origx = sx;
        origy = sy;
        dirx = tx - sx;
        diry = ty - sy;
        return this;
    }

    public Ray setOrigDir (float[] orig, float[] dir) {
        origx = orig[0];
        origy = orig[1];
        dirx = dir[0];
        diry = dir[1];
        return this;
    }


}
