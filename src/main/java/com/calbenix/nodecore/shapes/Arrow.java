/*
 * Builds a closed seven-point arrow outline inside a rectangle, pointing in one of four
 * directions. buildArrow rotates each PTS point by the matrix for dir, shifts it from the centred
 * unit square into 0..1, then scales and offsets it into bounds, so dir must be 0 to 3.
 */
package com.calbenix.nodecore.shapes;

import android.graphics.Path;
import android.graphics.RectF;

public class Arrow {

    static public final float BASE = 0.0f;
    static public final float INSET = 0.2f;

    /**
     * Matrices {a,b,c,d} map (x,y) to (ax+by, cx+dy); dir 1 sends the tip (0.5,0) to (0,-0.5), the
     * top middle.
     */
    public static float mats[][] = {
        { 1,0 , 0,1 },
        { 0,1 , -1,0 },
        { -1,0 , 0,-1 },
        { 0,-1 , 1,0 }
    };

    public static final float
        PTS[] = {
            0.5f,0,
            0,-0.5f,
            0,-.3f,
            -0.5f,-.3f,
            -0.5f,.3f,
            0,.3f,
            0,0.5f
        };

    public static final int NUM_PTS_VALS = PTS.length;

    public static void buildArrow(final Path out, final int dir, final RectF bounds){
        int i = 2;
        float[] mat = mats[dir];
        final float
            w = bounds.width(), h = bounds.height(),
            lft = bounds.left, top = bounds.top;
        out.rewind();
        out.moveTo( w*(PTS[0]*mat[0] + PTS[1]*mat[1] + 0.5f) + lft,
                    h*(PTS[0]*mat[2] + PTS[1]*mat[3] + 0.5f) + top );
        for(; i < NUM_PTS_VALS; i += 2)
            out.lineTo(w*(PTS[i]*mat[0] + PTS[i+1]*mat[1] + 0.5f) + lft,
                    h*(PTS[i]*mat[2] + PTS[i+1]*mat[3] + 0.5f) + top);
        out.close();
    }
}
