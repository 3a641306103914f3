/*
 * Snaps the dragged end of an edge to positions around the node it is attached to. Candidates are
 * the endpoints of that node's other edges, the point midway between the two tips that bound the
 * cursor's angle, and points that continue the spacing of a neighbouring pair. startSnap collects
 * the other tips once per drag, in node-relative coordinates sorted by angle. updatePoints
 * rebuilds the equal-spacing candidates only when the cursor's angle leaves the cached range. snap
 * projects the cursor onto the node's offset perimeter, picks the closest candidate within a
 * scaled threshold through the static Session, and draws guides for whichever kind won.
 */
package com.calbenix.nodecore.snappers;

import android.util.FloatMath;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.TermPoint;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;
import com.calbenix.nodecore.utils.FloatNDynArray;

public class TipMultiSnapper extends SnapEngine.Snapper {

    public static boolean snapAdjascentTip = true;      // snap to other tips of target node
    public static boolean snapEqualSpacing = true;      // snap to equally spaced tip positions

    // PUBLIC ENGINE INTERFACE METHODS

    public TipMultiSnapper(SnapEngine.SnapContext sContext) {
        // otherPts rows hold x and y relative to the node plus the angle; equiPoints rows hold x
        // and y only.
        sc = sContext;
        equiPoints = new FloatNDynArray(2);
        equiRange = new float[2];
        otherPts = new FloatNDynArray(3);
        rangeIds = new int[2];
    }

    /**
     * hasMidpt and hasExtStart tell snap which leading entries of the packed equiPoints list
     * exist: [midpoint?][start extension?][end extension?].
     */
    boolean hasMidpt = false;
    boolean hasExtStart = false;
    int[] rangeIds; // indices of the tips bounding the current range
    /**
     * equiRange holds the angles of the two bounding tips; equiRange[0] > equiRange[1] marks a
     * range that wraps across ±π.
     */
    float[] equiRange;
    FloatNDynArray otherPts, equiPoints;

    public void startSnap(float ax, float ay) {

        // Requires the active control point to be a TermPoint; the node is whichever end of its
        // edge is being dragged.
        final TermPoint termPt = (TermPoint)sc.activeCpt;
        Edge e = termPt.edge;

        final Node node = termPt.tip == Edge.START ? e.start : e.end;

        // build node tip point map with stationary points
        otherPts.clear();
        for (Edge te : node.edges) {
            // The dragged edge is skipped so its own tip is never a candidate.
            if (te == e)
                continue;

            int i = te.start == node ? Edge.START : Edge.END;

            float[] tf = otherPts.add();
            te.getShape().getEndPt(tf, i, te.lineInfo());
            tf[0] -= node.x;
            tf[1] -= node.y;
            tf[2] = getShiftAngle(node, tf);
        }
        otherPts.sort(2);

        equiPoints.clear();

        // A negative rangeIds[0] forces the next updatePoints call to rebuild the range.
        rangeIds[0] = -1; // hack to flag no range
        hasMidpt = false;
    }

    public void updatePoints(Edge e, int tip, float[] pt) {

        // With fewer than two other tips there is no range, so equiPoints stays as last built,
        // which is empty after startSnap.
        if(otherPts.size() < 2) return;

        final Node n = tip == Edge.START ? e.start : e.end;

        float currShift = getShiftAngle(n, pt);

        // check to see if snap range is still valid
        // if so, continue
        if(rangeIds[0] >= 0 && ((equiRange[0] < equiRange[1] && currShift >= equiRange[0] && currShift <= equiRange[1]) ||
            (equiRange[0] > equiRange[1] && (currShift >= equiRange[0] || currShift <= equiRange[1]))))
            return;

        // The cached range is kept while the angle stays inside it; otherwise this loop finds the
        // first tip with a larger angle. Example: tip angles -2, 0, 1.5 and angle 0.5 give range
        // (1, 2). Angle 2.5 or -2.5 runs off an end and gives the wrapping range (2, 0).
        int i;
        for (i = 0; i < otherPts.size(); i++) {
            if (otherPts.get(i)[2] > currShift)
                break;
        }

        if (i == 0 || i == otherPts.size()) {
            rangeIds[0] = otherPts.size() - 1;
            rangeIds[1] = 0;
        } else {
            rangeIds[0] = i - 1;
            rangeIds[1] = i;
        }

        equiRange[0] = otherPts.get(rangeIds[0])[2];
        equiRange[1] = otherPts.get(rangeIds[1])[2];


        equiPoints.clear();

        // A slot is kept only by appending the next one after a success. A failed search therefore
        // leaves its slot for reuse, and the final end-extension slot is popped if that search
        // fails.
        float[] t = equiPoints.add();
        boolean res = findMidpoint(t, n, otherPts.get(rangeIds[0]), otherPts.get(rangeIds[1]));
        if (res) {
            t = equiPoints.add();
        }
        hasMidpt = res;

        // Extends the gap between the previous tip and the range start beyond the start; posMod
        // wraps index -1 to the last tip.
        hasExtStart = findExtend(t, n, otherPts.get(posMod(rangeIds[0] - 1, otherPts.size())), otherPts.get(rangeIds[0]));
        if (hasExtStart) {
            t = equiPoints.add();
        }
        if (!findExtend(t, n, otherPts.get((rangeIds[1] + 1) % otherPts.size()), otherPts.get(rangeIds[1]))) {
            equiPoints.pop();
        }
    }

    /**
     * Wraps i into [0, d) for i from -d upward; with d = 3, -1 gives 2.
     */
    private final int posMod(int i, int d) {
        return (i + d) % d;
    }

    /**
     * Counter-clockwise distance from a to b, adding full turns to b until it is not below a; e.g.
     * a = 2, b = -2 gives about 2.28.
     */
    private float angDist(float a, float b) {
        while (a > b) {
            b += Math.PI * 2;
        }
        return b - a;
    }

    private float getAngle(float x, float y) {
        return (float)Math.atan2(y, x);
    }

    /**
     * Searches the offset perimeter for a point equidistant from tips a and b, seeded at their
     * chord midpoint. Each round blends a and b by aweight, projects the blend radially onto the
     * perimeter, and shifts the weight by half the ratio error. It gives up when the gap from a to
     * b is π or more, when the error stops shrinking, or after 20 rounds.
     */
    public boolean findMidpoint(float[] out, Node n, float[] a, float[] b) {
        final float epsilon = 0.01f;
        if (!(angDist(a[2], b[2]) < Math.PI)) {
            return false;
        }

        float delta = 1000000.0f;
        float aweight = 0.5f; // weight range 0.0f to 1.0f
        for (int i = 0; i < 20; i++) {
            // get a point on the line from the two found points in the weighted ratio specified by aweight
            out[0] = a[0] * aweight + b[0] * (1 - aweight);
            out[1] = a[1] * aweight + b[1] * (1 - aweight);

            // move the point onto the node's offset perimeter along its angle
            n.style.getShape().offsetRadialPt(out, n, out[0], out[1]);

            // compute ratio of distance to first node to total distance
            final float dstA = Segment.length(out, a);
            final float dstB = Segment.length(out, b);

            final float prevDelta = delta;
            // delta is 0 when the point is equidistant and positive when it is farther from a; a
            // positive delta raises aweight and pulls the next blend toward a.
            delta = dstA / (dstA + dstB) - 0.5f;
            if (Math.abs(delta) < epsilon) {    // found solution: equal distance
                return true;
            }

            if (Math.abs(delta) >= Math.abs(prevDelta)) {   // prevent solution thrashing
                return false;
            }

            // modify weight to attempt to reduce error towards equal distance
            aweight += 0.5f * delta;
        }

        return false;   // iteration limit reached
    }

    /**
     * Finds a perimeter point beyond b whose distance from b equals |a - b|, seeded at the angle
     * that mirrors a about b. Each round projects the point onto the perimeter and scales it about
     * b toward the target distance. It uses the same stopping rules as findMidpoint.
     */
    public boolean findExtend(float[] out, Node n, float[] a, float[] b) {
        final float epsilon = 0.01f;

        final float targDist = Segment.length(a, b);

        // The mirrored angle is normalised into [0, 2π]; only its direction matters because the
        // seed point is projected next.
        float ang = b[2] + (b[2] - a[2]);
        while (ang < 0)
            ang += Math.PI * 2;
        while (ang > Math.PI * 2)
            ang -= Math.PI * 2;

        out[0] = FloatMath.cos(ang);
        out[1] = FloatMath.sin(ang);

        float delta = 100000.0f;
        for (int i = 0; i < 20; i++) {
            n.style.getShape().offsetRadialPt(out, n, out[0], out[1]);

            final float dst = Segment.length(out, b);

            final float prevDelta = delta;
            delta = dst - targDist;
            if (Math.abs(delta) < epsilon) {    // found solution: equal distance
                return true;
            }

            if (Math.abs(delta) >= Math.abs(prevDelta)) {   // prevent solution thrashing
                return false;
            }

            // rescale the point around b towards the target distance
            out[0] = b[0] + (out[0] - b[0]) * (targDist / dst);
            out[1] = b[1] + (out[1] - b[1]) * (targDist / dst);
        }

        return false;
    }

    /**
     * Angle of a node-relative point from atan2, in [-π, π]; this is the value stored in column 2
     * of otherPts.
     */
    public float getShiftAngle(Node n, float[] pt) {
        return getAngle(pt[0], pt[1]);
    }

    /**
     * Returns 1 with the snapped point in diagram coordinates in out. Returns -1 when the cursor
     * sits exactly on the node position or no candidate lies within range.
     */
    public float snap(float[] out, float ax, float ay, float thresh) {

        final ViewTransform view = sc.xform();
        final SimpleDrawBuffer buffer = sc.buffer;
        int i;

        // use higher threshold for un-snap hysteresis
        if (!sc.snapped)
            thresh *= SnapEngine.HYSTERESIS;

        final TermPoint termPt = (TermPoint)sc.activeCpt;
        final Edge e = termPt.edge;

        final Node n = termPt.tip == Edge.START ? e.start : e.end;

        session.reset();
        // target is the cursor relative to the node; at (0,0) there is no angle or radial
        // projection.
        session.target[0] = ax - n.x;
        session.target[1] = ay - n.y;

        // make sure point is not center (invalid)
        if (session.target[0] == 0 && session.target[1] == 0)
            return -1;

        // compute threshold in node local space
        session.currThresh = Segment.length(session.target);
        // currThresh first holds the cursor's distance from the node. The ratio of the projected
        // point's distance to it, floored at 0.5, then scales thresh; e.g. cursor 40 away and
        // projection 20 away give 0.5 * thresh. The result is squared because testAdj compares
        // squared distances.
        n.style.getShape().perimeterPt(session.target, n);
        n.style.getShape().offsetRadialPt(session.target, n, session.target[0], session.target[1]);
        session.currThresh = Math.max(
                Segment.length(session.target) / session.currThresh, 0.5f) * thresh;
        session.currThresh *= session.currThresh;

        // session.target now holds the projected point, so the range lookup and every candidate
        // test use the perimeter position rather than the raw cursor.
        updatePoints(e, termPt.tip, session.target);

        boolean drawBox = false;
        boolean equi = false;

        int[] linePts = new int[2];

        if (snapAdjascentTip) {

            // testAdj lowers currThresh to each accepted distance, so a later candidate wins only
            // when strictly closer. drawBox, equi and linePts are overwritten by each win to
            // describe the final choice.
            for (i = 0; i < otherPts.size(); i++) {
                boolean res = session.testAdj(otherPts.get(i));
                if (res)
                    drawBox = true;
            }
        }

        if (snapEqualSpacing) {

            // curr walks the packed equiPoints list using hasMidpt and hasExtStart; any entry left
            // after them is the end extension.
            int curr = 0;

            if(hasMidpt && equiPoints.size() > curr) {
                if(session.testAdj(equiPoints.get(curr))) {
                    equi = true;
                    drawBox = false;
                }
                curr++;
            }

            if(hasExtStart && equiPoints.size() > curr) {      // extension from start to prev
                if(session.testAdj(equiPoints.get(curr))) {
                    linePts[0] = posMod(rangeIds[0] - 1, otherPts.size());
                    linePts[1] = rangeIds[0];
                    drawBox = false;
                    equi = false;
                }
                curr++;
            }

            if(equiPoints.size() > curr) {      // extension from end to next
                if(session.testAdj(equiPoints.get(curr))) {
                    linePts[0] = (rangeIds[1] + 1) % otherPts.size();
                    linePts[1] = rangeIds[1];
                    drawBox = false;
                    equi = false;
                }
            }
        }

        if (!session.found)
            return -1;

        out[0] = session.bestOffs[0];
        out[1] = session.bestOffs[1];

        // bestOffs is node-relative, so adding the node position gives diagram coordinates.
        out[0] += n.x;
        out[1] += n.y;

        float tr;
        // draw line and point or square
        if (drawBox) {

            // An existing tip won, and two nested squares around it mark the match.
            view.transform(tmpPt, out);

            tr = DiagramView.settings.CTRL_RANGE * 0.7f;
            buffer.putRect(tmpPt[0] - tr, tmpPt[1] - tr,
                           tmpPt[0] + tr, tmpPt[1] + tr);

            tr = DiagramView.settings.CTRL_RANGE * 0.4f;
            buffer.putRect(tmpPt[0] - tr, tmpPt[1] - tr,
                           tmpPt[0] + tr, tmpPt[1] + tr);

        } else if(equi) {
            // The midpoint won, so a ticked line from each bounding tip to the snapped point shows
            // the two equal distances.
            nodeXform(tmpPt, otherPts.get(rangeIds[0]), view, n);
            view.transform(tmpPt2, out);
            putEquiLine(tmpPt, tmpPt2, buffer);

            nodeXform(tmpPt, otherPts.get(rangeIds[1]), view, n);
            putEquiLine(tmpPt, tmpPt2, buffer);
        } else {
            // An extension won, so the neighbouring pair's segment and the segment from the shared
            // tip to the snapped point are both ticked to show equal length.
            nodeXform(tmpPt, otherPts.get(linePts[0]), view, n);
            nodeXform(tmpPt2, otherPts.get(linePts[1]), view, n);
            putEquiLine(tmpPt, tmpPt2, buffer);
            view.transform(tmpPt, out);
            putEquiLine(tmpPt, tmpPt2, buffer);
        }

        // line from cursor to snapped point
        buffer.putLine(view.transformX(ax), view.transformY(ay),
                       view.transformX(out[0]), view.transformY(out[1]));

        return 1;
    }

    /**
     * Converts a node-relative point to view coordinates.
     */
    private void nodeXform(float[] out, float[] pt, ViewTransform view, Node n) {
        out[0] = pt[0] + n.x;
        out[1] = pt[1] + n.y;
        view.transform(out, out);
    }

    /**
     * Draws the segment plus a perpendicular tick through its midpoint reaching SNAP_DISTANCE to
     * each side. Example: a (0,0) and b (10,0) give perpendicular (0,10), scaled to (0,
     * SNAP_DISTANCE), so the tick runs from (5, SNAP_DISTANCE) to (5, -SNAP_DISTANCE).
     */
    private void putEquiLine(float[] a, float[] b, SimpleDrawBuffer buff) {
        buff.putLine(a[0], a[1], b[0], b[1]);

        final float mx = (a[0] + b[0]) / 2;
        final float my = (a[1] + b[1]) / 2;

        float px =-(b[1] - a[1]);
        float py = b[0] - a[0];

        float len = 1 / Segment.length(px, py) * DiagramView.settings.SNAP_DISTANCE;
        px *= len;
        py *= len;

        buff.putLine(mx + px, my + py, mx - px, my - py);
    }

    SnapEngine.SnapContext sc;

    /**
     * Static scratch points for view-space conversions while drawing.
     */
    public static float[] tmpPt = {0,0};
    public static float[] tmpPt2 = {0,0};

    /**
     * Per-call search state held in one static instance. reset clears only found, and snap
     * recomputes currThresh before any test.
     */
    private static class Session {

        // data members
        float[] target = {0,0};     // in offset node space
        float[] bestOffs = {0,0};   // in offset node space
        boolean found = false;
        float currThresh = 10000;

        public void reset() {
            found = false;
        }

        /**
         * Accepts pt when its squared distance to target is below currThresh, then lowers
         * currThresh to that distance.
         */
        public boolean testAdj(float[] pt) {
            float dx = target[0] - pt[0];
            float dy = target[1] - pt[1];

            float d = dx * dx + dy * dy;
            if(d < currThresh) {
                bestOffs[0] = pt[0];
                bestOffs[1] = pt[1];
                currThresh = d;
                found = true;
                return true;
            }
            return false;
        }
    }

    public static Session session = new Session();

}
