/*
 * Draws an edge as a circular arc through its start point, one control point and its end point,
 * falling back to a straight segment when ctrRadius holds no circle. calcLineInfo fills the line
 * info: endpoints in pts[0..3], control point in pts[4..5], and the circle as center x, center y,
 * radius. buildPath, getTip, getExtrema, contains and the text placement then read that info.
 * Control point storage and editing are delegated to a shared helper.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

public class Arc extends EdgeShape {
    // Shape of hard control points
    private static EdgePointMethods.JustOneParallel cptMethod = new EdgePointMethods.JustOneParallel();

    /**
     * Scratch point shared by every instance; calcLineInfo copies it into the line info right
     * after filling it.
     */
    private static float[] tmpPt = new float[] { 0, 0 };

    @Override
    public RectF getExtrema(Edge e, boolean withText) {
        Edge.LineInfo linfo = e.lineInfo();
        RectF box = new RectF(linfo.pts[0], linfo.pts[1], linfo.pts[2], linfo.pts[3]);
        box.sort();
        if (withText) { // Add text in, if requested
            RectF tbox = getTextBounds(e);
            if (tbox != null) box.union(tbox);
        }
        float[] angs = com.calbenix.nodecore.shapes.Arc.calcAngles(linfo);
        if (angs != null) {
            // Extend box in each direction for which axis lies in arc bounds
            float angmax = angs[0] + angs[1];
            // angs is the start angle and sweep in degrees used by Path.addArc; with y pointing
            // down, 90 is the circle's bottom, 180 its left, 270 its top and 360 its right. Each
            // of these points the arc passes lies beyond its endpoints, so it is added to the box.
            // The +360 tests catch wrapped sweeps: start 300 with sweep 200 ends at 500, past 450,
            // the bottom.
            if ((angs[0] < 90 && angmax > 90) || angmax > 450)
                box.union(linfo.ctrRadius[0], linfo.ctrRadius[1] + linfo.ctrRadius[2]);
            if ((angs[0] < 180 && angmax > 180) || angmax > 540)
                box.union(linfo.ctrRadius[0] - linfo.ctrRadius[2], linfo.ctrRadius[1]);
            if ((angs[0] < 270 && angmax > 270) || angmax > 630)
                box.union(linfo.ctrRadius[0], linfo.ctrRadius[1] - linfo.ctrRadius[2]);
            if ((angs[0] < 360 && angmax > 360))
                box.union(linfo.ctrRadius[0] + linfo.ctrRadius[2], linfo.ctrRadius[1]);
        }
        return box;
    }

    /**
     * out[0..1] gets the tip and out[2..3] a point that sets the head's direction; on a straight
     * edge that point is the opposite endpoint.
     */
    @Override
    public void getTip(float[] out, int tip, Edge.LineInfo linfo, Edge e) {
        if (linfo.ctrRadius == null) {
            // If line is straight, just copy the points in.
            if (tip == Edge.START) {
                System.arraycopy(linfo.pts, 0, out, 0, 4);
            } else {
                out[0] = linfo.pts[2];
                out[1] = linfo.pts[3];
                out[2] = linfo.pts[0];
                out[3] = linfo.pts[1];
            }
        } else {
            float[] t = new float[] { linfo.pts[2] - linfo.pts[0], linfo.pts[3] - linfo.pts[1] };
            float[] c = new float[] { linfo.pts[4] - linfo.pts[0], linfo.pts[5] - linfo.pts[1] };
            // c becomes the part of the start-to-control vector perpendicular to the chord,
            // pointing to the side the arc bulges toward. t is then reused as the radius turned 90
            // degrees, which is the tangent at the tip.
            float m = (c[0] * t[0] + c[1] * t[1]) / (t[0] * t[0] + t[1] * t[1]);
            c[0] -= t[0] * m;
            c[1] -= t[1] * m;
            if (tip == Edge.START) {
                t[0] = -(linfo.pts[1] - linfo.ctrRadius[1]);
                t[1] = linfo.pts[0] - linfo.ctrRadius[0];
                out[0] = linfo.pts[0];
                out[1] = linfo.pts[1];
            } else {
                t[0] = -(linfo.pts[3] - linfo.ctrRadius[1]);
                t[1] = linfo.pts[2] - linfo.ctrRadius[0];
                out[0] = linfo.pts[2];
                out[1] = linfo.pts[3];
            }
            // Point tangent vector inwards
            if (t[0] * c[0] + t[1] * c[1] < 0) {
                t[0] = -t[0];
                t[1] = -t[1];
            }
            // Scale along tangent vector so endpoint is behind
            // circle and heads will still be tangent
            float tipmult = Math.max(1 - e.style.tip[tip].size * 0.85f / linfo.ctrRadius[2], 0.7f);
            out[2] = t[0] + out[0] - linfo.ctrRadius[0];
            out[3] = t[1] + out[1] - linfo.ctrRadius[1];
            out[2] = out[2] * tipmult + linfo.ctrRadius[0];
            out[3] = out[3] * tipmult + linfo.ctrRadius[1];
        }
    }

    @Override
    public void buildPath(Path path, Edge.LineInfo linfo, EdgeStyle style) {
        path.rewind();
        float[] cr = linfo.ctrRadius;
        // Straight edges run from start to end; arcs are drawn on the circle's bounding square
        // from the start angle through the sweep.
        if (cr == null) {
            path.setLastPoint(linfo.pts[0], linfo.pts[1]);
            path.lineTo(linfo.pts[2], linfo.pts[3]);
        } else {
            float[] angs = com.calbenix.nodecore.shapes.Arc.calcAngles(linfo);
            RectF box = new RectF(cr[0] - cr[2], cr[1] - cr[2],
                    cr[0] + cr[2], cr[1] + cr[2]);
            path.addArc(box, angs[0], angs[1]);
        }
    }

    /**
     * txtProps gets the label position in [0..1] and, for rotated text, the chord angle in degrees
     * in [2]. On a curve the position moves onto the circle along the line through the center and
     * the chord midpoint. It goes toward the midpoint when the control point lies on the far side
     * of the chord from the center: center (0,0), radius 10, chord midpoint (0,6) and control
     * (0,10) give d = -24 and a label at (0,10).
     */
    private void calcTextCenter(Edge.LineInfo linfo,  EdgeStyle style) {
        float[] out = linfo.txtProps;
        out[0] = (linfo.pts[0] + linfo.pts[2]) / 2;
        out[1] = (linfo.pts[1] + linfo.pts[3]) / 2;
        if (isTextRotated(style)) {
            out[2] = (float)Math.toDegrees(Math.atan2(linfo.pts[3] - linfo.pts[1],
                    linfo.pts[2] - linfo.pts[0]));
        }
        if (linfo.ctrRadius != null) {
            float tx = linfo.ctrRadius[0] - out[0];
            float ty = linfo.ctrRadius[1] - out[1];
            float cx = linfo.pts[4] - out[0];
            float cy = linfo.pts[5] - out[1];
            float d = tx * cx + ty * cy;
            float tl = (float)Math.sqrt(tx * tx + ty * ty);
            if (d < 0) {
                out[0] = linfo.ctrRadius[0] - linfo.ctrRadius[2] * tx / tl;
                out[1] = linfo.ctrRadius[1] - linfo.ctrRadius[2] * ty / tl;
            } else {
                out[0] = linfo.ctrRadius[0] + linfo.ctrRadius[2] * tx / tl;
                out[1] = linfo.ctrRadius[1] + linfo.ctrRadius[2] * ty / tl;
            }
        }
    }

    @Override
    public void calcLineInfo(Edge.LineInfo linfo, Edge e) {
        // The hard control point goes into slot 2, read back as pts[4..5], before calcContactPts
        // runs; the circle is then fitted through start, control and end.
        linfo.setNumPts(3);
        getHardCtlPt(tmpPt, 0, e);
        linfo.setPt(2, tmpPt);
        calcContactPts(e, linfo);
        linfo.ctrRadius = com.calbenix.nodecore.shapes.Arc.centerRadius(linfo.pts[0], linfo.pts[1],
                linfo.pts[4], linfo.pts[5], linfo.pts[2], linfo.pts[3]);
        calcTextCenter(linfo, e.style);
    }
    @Override
    public void calcLineInfo(Edge.LineInfo linfo, EdgeStyle style) {
        // Without nodes the control point is a fixed blend of the endpoints: start (0,0) and end
        // (100,100) give (55,22), which lies off the chord, so the arc bends.
        linfo.setNumPts(3);
        // Calculate control point as if endpoints were Nodes
        linfo.pts[4] = linfo.pts[0] * .45f + linfo.pts[2] * .55f;
        linfo.pts[5] = linfo.pts[1] * .78f + linfo.pts[3] * .22f;
        linfo.ctrRadius = com.calbenix.nodecore.shapes.Arc.centerRadius(linfo.pts[0], linfo.pts[1],
                linfo.pts[4], linfo.pts[5], linfo.pts[2], linfo.pts[3]);
        calcTextCenter(linfo, style);
    }

    @Override
    public boolean contains(Edge e, float x, float y, float sqdist) {
        // sqdist is a squared tolerance. On an arc, the point must be that close to the circle and
        // on the control point's side of the chord line, which is where the drawn part lies.
        Edge.LineInfo linfo = e.lineInfo();
        float[] a = new float[] { linfo.pts[0], linfo.pts[1] };
        float[] b = new float[] { linfo.pts[2], linfo.pts[3] };
        boolean result;
        if (linfo.ctrRadius == null) {
            float dist = Segment.tanDist2(x, y, a, b, true, null);
            result = (dist < sqdist);
        } else {
            // Check distance from curve center
            float tx = x - linfo.ctrRadius[0];
            float ty = y - linfo.ctrRadius[1];
            float dst = (float)Math.sqrt(tx * tx + ty * ty);
            dst = linfo.ctrRadius[2] - dst;
            // Check arc segment
            if (dst * dst <= sqdist) {
                b[0] -= a[0];
                b[1] -= a[1];
                float[] c = new float[] { linfo.pts[4] - a[0], linfo.pts[5] - a[1] };
                float m = (c[0] * b[0] + c[1] * b[1]) / (b[0] * b[0] + b[1] * b[1]);
                c[0] -= b[0] * m;
                c[1] -= b[1] * m;
                a[0] = x - a[0];
                a[1] = y - a[1];
                result = a[0] * c[0] + a[1] * c[1] >= 0;
            } else result = false;
        }
        return result;
    }

    private void closestPointAndNormal(float[] ptnor, Edge e) {
        Edge.LineInfo linfo = e.lineInfo();
        float[] a = new float[]{ linfo.pts[0], linfo.pts[1] };
        float[] b = new float[]{ linfo.pts[2], linfo.pts[3] };
        if (linfo.ctrRadius == null) {
            Segment.tanDist2(ptnor[0], ptnor[1], a, b, true, null);
        } else {
            // Check distance from curve center
            float tx = ptnor[0] - linfo.ctrRadius[0];
            float ty = ptnor[1] - linfo.ctrRadius[1];
            float dist = (float) Math.sqrt(tx * tx + ty * ty);
            float radius = linfo.ctrRadius[2];
        }
    }
    /**
     * Quadratic Bézier built from two rounds of linear interpolation; t = 0.5 gives 0.25 ptA + 0.5
     * ctr + 0.25 ptB.
     */
    public void curvePt(float[] out, float[] ptA, float[] ctr, float[] ptB, float t) {
        float tn = 1 - t;
        out[0] = ( (ptA[0] * tn + ctr[0] * t) * tn +
                        (ctr[0] * tn + ptB[0] * t) * t );
        out[1] = ( (ptA[1] * tn + ctr[1] * t) * tn +
                        (ctr[1] * tn + ptB[1] * t) * t );
    }
    @Override
    public int numControlPts(Edge e) { return 1; }

    @Override
    public void getPointAt(float[] out, float param, Edge.LineInfo linfo) {

    }
    @Override
    public void getNormalAt(float[] out, float param, float[] bias, Edge.LineInfo linfo) {

    }
    /**
     * out starts at the control point. The tip's node then computes its offset from it, using the
     * style's tip offset and the edge's shift for that tip.
     */
    @Override
    public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo) {
        // TODO:  think about better automatic loops
        out[0] = linfo.pts[4];
        out[1] = linfo.pts[5];
        if (tip == Edge.START)
            e.start.getOffset(out, linfo.pts[4], linfo.pts[5], e.style.tip[tip].offs, e.tips[tip].shift);
        else
            e.end.getOffset(out, linfo.pts[4], linfo.pts[5], e.style.tip[tip].offs, e.tips[tip].shift);
    }

    @Override
    public void getAttachmentPt(float[] out, int id, Edge.LineInfo linfo) {

    }
    /**
     * Hard and editable control points go through the JustOneParallel helper, which is held
     * statically and shared by all Arc instances.
     */
    @Override
    public void getHardCtlPt(float[] out, int id, Edge e) {
        cptMethod.getHardCtlPt(out, id, e);
    }
    @Override
    public float getControlPt(float[] out, int id, Edge e) {
        return cptMethod.getControlPt(out, id, e, numControlPts(e));
    }
    @Override
    public void setControlPt(int id, float[] pt, Edge e) {
        cptMethod.setControlPt(id, pt, e);
    }
    @Override
    public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt) {
        int numHardPts = numControlPts(e);
        cptMethod.setControlPt(id, pt, e, cpt, numHardPts);
    }
    @Override
    public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e) {
        int numHardPts = numControlPts(e);
        cptMethod.getControlPoints(ctlPts, e, numHardPts);
    }

    /**
     * Loops switch to the shape stored at index 4 of Edge.shapes.
     */
    @Override
    public EdgeShape getLoopShape(Edge e) { return Edge.shapes[4]; }

    @Override
    public boolean getGhostResetPt(float[] out, int id, Edge e) {
        int numHardPts = numControlPts(e);
        return cptMethod.getReghostPt(out, id, e, numHardPts);
    }
}
