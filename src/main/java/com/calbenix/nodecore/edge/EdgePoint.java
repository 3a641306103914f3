/*
 * Provides a draggable handle for one control point of an edge, linked with its sibling handles in
 * a doubly linked chain. A drag writes the new position into the edge through its shape and marks
 * the edge dirty, so the geometry is rebuilt the next time line info is requested. Drawing
 * converts the world position to screen space, chooses a circle or an axis-lock marker, and for
 * most line shapes adds dashed guides to the neighbouring handles or the edge ends. Links with a
 * negative id are skipped when finding neighbours, and ghost handles are hidden when their segment
 * is too short on screen.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;

public class EdgePoint extends ControlPoint {
    public static float DAMPING = 0.5f;

    Edge edge;
    public int id;
    public boolean ghost;

    /** Previous knot */
    EdgePoint prev;
    /** Next knot */
    EdgePoint next;

    /**
     * True only between onMoveStart and onMoveEnd, so the handle stays fully visible while it is
     * being dragged.
     */
    boolean active;
    /**
     * Kept in world units and refreshed from the shape each time the position is read.
     */
    float segmentLength = 1000f;

    /**
     * Setting prev.next and next.prev makes both neighbours point back, so passing two adjacent
     * handles splices this one between them.
     */
    public EdgePoint(Edge e, int id, boolean ghost, EdgePoint prev, EdgePoint next) {
        edge = e;
        this.id = id;
        this.ghost = ghost;
        this.prev = prev;
        if (prev != null) prev.next = this;
        this.next = next;
        if (next != null) next.prev = this;
    }

    @Override
    public int type() {
        return 0;
    }

    @Override
    public boolean usesEdges() {
        return true;
    }

    @Override
    public boolean usesActiveEdge() {
        return true;
    }

    @Override
    public boolean affectsParents() {
        return true;
    }

    @Override
    public float getDamping() {
        return DAMPING;
    }

    public int getAxisLock() {
        return edge.getShape().getControlPtAxisLock(edge, id);
    }

    /**
     * segmentLength times the view scale gives a screen length to compare with the threshold. For
     * example, with CTRL_RANGE 10, scale 2 and segmentLength 12, the result is 24 < 28, so there
     * is not enough space.
     */
    private boolean notEnoughSpace(float scale) {
        float thresh;

        if ((edge.start == edge.end) && (edge.style.lineShape == 2)) {
            thresh = DiagramView.settings.CTRL_RANGE*2.4f;
        } else {
            thresh = DiagramView.settings.CTRL_RANGE*2.8f;
        }
        return segmentLength * scale < thresh;
    }

    @Override
    public int getVisibility(float scale) {
        // Returns a bit mask: 3 while dragged or for normal handles, and 0 for negative ids. A
        // ghost with too short a segment clears bit 2 and gets 1.
        int out;
        if (active) {
            out = 3;
        } else if (id < 0) {
            out = 0;
        } else {
            out = 3;
            if (ghost) {
                // The square root of the value the shape returns is stored as the segment length,
                // as a side effect of the visibility check.
                segmentLength = FloatMath.sqrt(edge.getControlPt(tmpPt, id));
                if (notEnoughSpace(scale)) {
                    out &= ~2;
                }
            }
        }
        return out;
    }

    @Override
    public void onMoveStart(float[] pt) {
        active = true;
    }

    @Override
    public void onMoveUpdate(float[] pt) {
        // Negative ids are placeholder links, so they never move the edge.
        if (id >= 0) {
            edge.setControlPt(id, pt, this);
            edge.setDirty();
        }
    }

    @Override
    public boolean onMoveEnd() {
        active = false;
        return true;
    }

    @Override
    public void getAbsPoint(float out[], float scale) {
        // The scale is ignored. out receives world coordinates, and segmentLength is updated as a
        // side effect.
        segmentLength = FloatMath.sqrt(edge.getControlPt(out, id));

    }

    public boolean getGhostResetPt(float out[]) {
        if (ghost) {
            // A ghost reports true without writing out.
            return true;
        } else {
            return edge.getShape().getGhostResetPt(out, id, edge);
        }
    }

    private EdgePoint getEffectivePrevious() {
        // Recurses past negative-id links and returns null when the chain ends.
        return (prev != null && prev.id < 0)?prev.getEffectivePrevious():prev;
    }

    private EdgePoint getEffectiveNext() {
        return (next != null && next.id < 0)?next.getEffectiveNext():next;
    }

    private static Path tmpPth = new Path();
    /**
     * Builds a six-sided marker stretched along the locked axis: points 1.4*sz from the centre,
     * shoulders at 0.6*sz, half-width 0.9*sz. The static path is rewound first so earlier shapes
     * are discarded.
     */
    private void drawAxisShape(Canvas c, float x, float y, float sz, Paint p, boolean vertical) {
        tmpPth.rewind();

        float tpoff = sz*1.4f;
        float boff = sz*0.6f;
        float wid = sz*0.9f;
        float bwid = sz*0.5f;

        if (vertical) {
            tmpPth.moveTo(x, y - tpoff);
            tmpPth.lineTo(x + wid, y - boff);
            tmpPth.lineTo(x + wid, y + boff);
            tmpPth.lineTo(x, y + tpoff);
            tmpPth.lineTo(x - wid, y + boff);
            tmpPth.lineTo(x - wid, y - boff);

        } else {
            tmpPth.moveTo(x - tpoff, y);
            tmpPth.lineTo(x - boff, y + wid);
            tmpPth.lineTo(x + boff, y + wid);
            tmpPth.lineTo(x + tpoff, y);
            tmpPth.lineTo(x + boff, y - wid);
            tmpPth.lineTo(x - boff, y - wid);
        }
        tmpPth.close();
        c.drawPath(tmpPth, p);
    }

    private static float tmpPt[] = {0,0};
    @Override
    public void onDraw(Canvas c, ViewTransform view, float size) {
        if (id >= 0) {
            Paint p;

            float scale = view.scale();
            // tmpPt is filled in world coordinates and then overwritten in place with screen
            // coordinates.
            getAbsPoint(tmpPt, scale);
            view.transform(tmpPt, tmpPt);

            p = DiagramView.theme.getPaint(DiagramView.Theme.CONTROL_PT);

            if (ghost) {
                p.setStyle(Paint.Style.STROKE);
            } else {
                p.setStyle(Paint.Style.FILL);
            }

            // Axis lock 0 draws a circle, 1 draws a horizontal marker, and any other value draws a
            // vertical one.
            if (!ghost || !notEnoughSpace(scale)) {
                int axis = getAxisLock();
                if (axis == 0) {
                    c.drawCircle(tmpPt[0], tmpPt[1], size/3f, p);
                } else if (axis == 1) {
                    drawAxisShape(c, tmpPt[0], tmpPt[1], size/3f, p, false);
                } else {
                    drawAxisShape(c, tmpPt[0], tmpPt[1], size/3f, p, true);
                }
            }


            // corner and zig-zag shapes get no dashed guide lines
            if ((edge.style.lineShape != 5) &&
                (edge.style.lineShape != 2) &&
                (edge.style.lineShape != 9)) {
                p.setStyle(Paint.Style.STROKE);
                // Dash intervals are multiplied by the view scale so the dashes scale with the
                // zoom.
                p.setPathEffect(new DashPathEffect(new float[]{EdgeStyle.dashI[0]*scale, EdgeStyle.dashI[1]*scale}, 0f));

                float tpt[] = new float[2];
                // lineInfo recalculates the edge first if a drag marked it dirty.
                Edge.LineInfo linfo = edge.lineInfo();


                EdgePoint tep = getEffectivePrevious();
                if (tep == null) {
                    // With no effective previous handle, the guide starts at the edge start point
                    // held in pts[0..1].
                    tpt = view.transform(tpt, linfo.pts[0], linfo.pts[1]);
                } else {
                    tep.getAbsPoint(tpt, scale);
                    view.transform(tpt, tpt);
                }
                c.drawLine(tpt[0], tpt[1], tmpPt[0], tmpPt[1], p);

                // Only the last effective handle draws a second guide, to the edge end in
                // pts[2..3].
                if (getEffectiveNext() == null) {
                    tpt[0] = linfo.pts[2];
                    tpt[1] = linfo.pts[3];
                    view.transform(tpt, tpt);

                    c.drawLine(tpt[0], tpt[1], tmpPt[0], tmpPt[1], p);
                }

                // Clears the dash so the theme paint is not left dashed for later drawing.
                p.setPathEffect(null);
            }
        }
    }

    /**
     * Two passes from the chain head: first every link, then only non-negative ids with their
     * effective neighbours. "g" marks a ghost and "_" marks a missing neighbour.
     */
    public String printChain() {
        EdgePoint st;
        st = this;
        while (st.prev != null) st = st.prev;
        String out = "";

        while(st != null) {
            out += "(" + ((st.prev==null)?"_":(st.prev.id)) + ">" + (st.ghost?"g":"") +
                    st.id + ">" + ((st.next==null)?"_":(st.next.id)) + ") ";
            st = st.next;
        }
        out += "\n";

        st=this;
        while (st.prev != null) st = st.prev;
        while(st != null) {
            if (st.id < 0) {
                st = st.next;
                continue;
            }

            EdgePoint tprv = st.getEffectivePrevious();
            EdgePoint tnxt = st.getEffectiveNext();

            out += "(" + ((tprv==null)?"_":(tprv.id)) + ">" + (st.ghost?"g":"") +
                    st.id + ">" + ((tnxt==null)?"_":(tnxt.id)) + ") ";
            st = st.next;
        }
        return out;
    }
}
