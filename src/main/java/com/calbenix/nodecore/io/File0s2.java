/*
 * Reads edges in the 0.2 format. It decodes them with the current-format reader, then adjusts
 * their control points. Straight edges between two different nodes get zero control points.
 * Zig-zag self-loops convert their stored node-relative point into control space through a shared
 * ZigZagLoop point method, using the tmpPt scratch array that File0s1 also uses.
 */
package com.calbenix.nodecore.io;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgePointMethods;

public class File0s2 extends FileCurrent{

    public static String getVersionString(){
        return "0.2";
    }

    public File0s2(FileIO parent){
        super(parent);
    }

    protected EdgePointMethods.ZigZagLoop zzl = new EdgePointMethods.ZigZagLoop();
    /**
     * Reused scratch array for one absolute point; it is overwritten on every self-loop edge.
     */
    protected float[] tmpPt = new float[2];

    @Override
    public String decode(String in, Edge e){
        String out = super.decode(in, e);
        if(e.style.lineShape == 0 && e.start != e.end){
            e.numCtlPts = 0;
        } else if(e.start == e.end && (e.style.lineShape == 2)){
            //Convert the stored point, relative to the node's size, to control space
            tmpPt[0] = e.controlPts[0]*e.start.bbox.width()  + e.start.x;
            tmpPt[1] = e.controlPts[1]*e.start.bbox.height() + e.start.y;
            zzl.absSpaceToCtl(e.controlPts, tmpPt[0], tmpPt[1], e);
        }
        return out;
    }
}
