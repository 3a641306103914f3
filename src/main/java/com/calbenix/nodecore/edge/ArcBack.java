/*
 * An Arc whose single control point is handled by a node-relative helper instead of Arc's. Arc's
 * line and drawing code reach this point through the overridden getHardCtlPt. Loops keep this same
 * shape, and ghost reset never yields a point.
 */
package com.calbenix.nodecore.edge;

import com.calbenix.nodecore.ControlPoint;

import java.util.ArrayList;

public class ArcBack extends Arc {
    // Shape of control points
    private static EdgePointMethods.NodeRelative cptMethod = new EdgePointMethods.NodeRelative(1);

    @Override
    public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo) {
        cptMethod.calcAutoPoint(out, e, tip, linfo); }
    @Override
    public void getHardCtlPt(float[] out, int id, Edge e) {
        cptMethod.getHardCtlPt(out, id, e);
    }
    @Override
    public float getControlPt(float[] out, int id, Edge e) {
        return cptMethod.getControlPt(out, id, e, numControlPts(e)); }
    @Override
    public void setControlPt(int id, float[] pt, Edge e) {
        cptMethod.setControlPt(id, pt, e);
    }

    @Override
    public void initControlPts(Edge e) {
        e.updateControlPts();
        // Places the control point up and to the right of the start node's box, offset by 0.4 of
        // its shorter side: a 50 by 30 box puts it 12 right of the right edge and 12 above the
        // top.
        float tmin = Math.min(e.start.bbox.width(), e.start.bbox.height());
        float[] corner = new float[] { e.start.bbox.right + tmin * 0.4f,
                e.start.bbox.top - 0.4f * tmin };
        setControlPt(0, corner, e);
    }

    @Override
    public EdgeShape getLoopShape(Edge e) { return this; }

    @Override
    public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt) {
        int numHardPts = numControlPts(e);
        cptMethod.setControlPt(id, pt, e, cpt, numHardPts);
    }
    @Override
    public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e) {
        // Exposes one control point, id 0, built directly rather than through the helper.
        EdgePoint prev = new EdgePoint(e, 0, false, null, null);
        ctlPts.add(prev);
    }

    @Override
    public boolean getGhostResetPt(float[] out, int id, Edge e) { return false; }
}
