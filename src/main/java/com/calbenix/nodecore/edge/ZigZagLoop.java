/*
 * Works out where a zig-zag self-loop meets its own node's border, and places the loop's first
 * control point when the loop is created. calcAutoPt takes the control point next to the requested
 * tip. The shared cptMethod decides whether that segment is vertical. The tip then goes on the
 * top/bottom or left/right border, either centred or spread sideways in proportion to the loop's
 * size, and getOffset applies the style offset and the tip shift. Every instance shares one static
 * point-method object, which the constructor installs.
 */
package com.calbenix.nodecore.edge;

import com.calbenix.nodecore.node.Node;

public class ZigZagLoop extends ZigZag{
    private static EdgePointMethods.ZigZagLoop baseCptMethod = new EdgePointMethods.ZigZagLoop();

    @Override
    public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo){
        // The start tip uses control point 0 and the end tip uses numPts-3. In both cases
        // pts[cpt*2+4] and pts[cpt*2+5] are the x and y of the point at index cpt+2, which this
        // code compares against the node centre.
        int cpt = (tip == Edge.START) ? 0 : (linfo.getNumPts() - 3);
        Node to = e.start;
        float dx = e.start.bbox.width();
        float dy = e.start.bbox.height();

        float len;
        //Vertical segment: the tip sits on the top or bottom border
        if(cptMethod.isVertical(e, cpt)){
            // tipMode 3 or 1 pins the tip to the centre of the top or bottom border. Any other
            // mode spreads it sideways, by an amount set by len.
            if(e.style.tipMode != 3 && e.style.tipMode != 1){

                // A stored control-point y outside the range -0.5 to 0.5 selects the two-segment
                // length measure.
                if(e.controlPts[cpt*2 + 1] < -.5f || e.controlPts[cpt*2 + 1] > 0.5f){
                    //2 segment loop
                    len = dx + Math.abs(linfo.pts[cpt*2 + 5] - to.y);
                } else{
                    //1 segment loop
                    len = (float) Math.sqrt(dx*dx + dy*dy);
                }

                // If the neighbouring point lies below the centre (larger y), the tip goes on the
                // bottom border; otherwise it goes on the top.
                out[1] = linfo.pts[cpt*2 + 5]  > to.y ? to.bbox.bottom : to.bbox.top;

            } else{
                out[1] = linfo.pts[cpt*2 + 5]  > to.y ? to.bbox.bottom : to.bbox.top;
                out[0] = to.x;
                to.getOffset(out, out[0], out[1], e.style.tip[tip].offs, e.tips[tip].shift);
                return;
            }

            // Example: width 40, height 30, one-segment loop gives len 50 and dx/len 0.8, so x =
            // centre ± 0.8*20*SPREAD. The sign is negative when the neighbouring point lies left
            // of the centre.
            if(linfo.pts[cpt*2 + 4] < to.x){
                dx = -dx;
            }
            out[0] = (dx/len)*to.bbox.width()*0.5f* SPREAD + to.x;

            //Otherwise, make it horizontal and base off of its horz length
        } else{

            // Horizontal mirror of the branch above: tipMode 3 or 2 centres the tip on the left or
            // right border.
            if(e.style.tipMode != 3 && e.style.tipMode != 2){

                if(e.controlPts[cpt*2 + 1] < -.5f || e.controlPts[cpt*2 + 1] > 0.5f){
                    //2 segment loop
                    len = dy + Math.abs(linfo.pts[cpt*2 + 4] - to.x);
                } else{
                    //1 segment loop
                    len = (float) Math.sqrt(dx*dx + dy*dy);
                }

                out[0] = linfo.pts[cpt*2 + 4] > to.x ? to.bbox.right : to.bbox.left;

            } else{
                out[0] = linfo.pts[cpt*2 + 4] > to.x ? to.bbox.right : to.bbox.left;
                out[1] = to.y;
                to.getOffset(out, out[0], out[1], e.style.tip[tip].offs, e.tips[tip].shift);
                return;
            }

            if(linfo.pts[cpt*2 + 5] < to.y){
                dy = -dy;
            }
            // The y offset is spread along the side border in the same way as x is in the vertical
            // branch.
            out[1] = (dy/len)*to.bbox.height()*0.5f* SPREAD + to.y;
        }
        to.getOffset(out, out[0], out[1], e.style.tip[tip].offs, e.tips[tip].shift);
    }

    public ZigZagLoop(){
        // Overrides the inherited point method with the shared static instance, so no allocation
        // happens per object.
        cptMethod = baseCptMethod;
    }
    @Override
    public EdgeShape getLoopShape(Edge e){
        return this;
    }

    @Override
    public void initControlPts(Edge e){
        float tmin = Math.min(e.start.bbox.width(), e.start.bbox.height());
        // Puts the control point up and to the right of the node's top-right corner, by 0.4 of the
        // smaller side. Example: a 40x30 box gives tmin 30, so the point sits 12 right of the
        // right edge and 12 above the top.
        float[] corner = new float[]{e.start.bbox.right + tmin*0.4f , e.start.bbox.top - 0.4f*tmin};
        setControlPt(0, corner, e);
    }
}
