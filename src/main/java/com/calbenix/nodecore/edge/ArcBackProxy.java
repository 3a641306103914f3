/*
 * An Arc driven by the same node-relative helper and initial placement as ArcBack, and it also
 * loops onto itself. Unlike ArcBack, it lists its control points and reports ghost reset points
 * through the helper. Arc's geometry reaches the helper through the overridden getHardCtlPt.
 */
package com.calbenix.nodecore.edge;

import com.calbenix.nodecore.ControlPoint;

import java.util.ArrayList;

public class ArcBackProxy extends Arc {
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
        // The control point starts beyond the start node box's right edge and above its top,
        // offset by 0.4 of its shorter side; a 50 by 30 box gives an offset of 12 on each axis.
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
    /**
     * Restates Arc's count of one, and each helper call below receives this count as the number of
     * hard points.
     */
    @Override
    public int numControlPts(Edge e) { return 1; }
    @Override
    public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e) {
        int numHardPts = numControlPts(e);
        cptMethod.getControlPoints(ctlPts, e, numHardPts);
    }
    @Override
    public boolean getGhostResetPt(float[] out, int id, Edge e) {
        int numHardPts = numControlPts(e);
        return cptMethod.getReghostPt(out, id, e, numHardPts);
    }
}
