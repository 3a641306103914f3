/*
 * Draws an edge as a right-angled route from the start tip to the end tip, bending around a single
 * control point, with three or four straight legs. calcLineInfo stores the two tips and the
 * control point in linfo.pts as x,y pairs: indexes 0-1 are the start, 2-3 the end, and 4-5 the
 * control point. It also sets two flags that choose the route: startVertical for the first leg and
 * corner for the last leg. buildPath, getAsPoints, getTip and contains all walk this same set of
 * bends. Control point storage is handed to a shared ZigZagLoop helper, and both tips are placed
 * against the start node.
 */
package com.calbenix.nodecore.edge;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

public class CornerBack extends EdgeShape {

    /**
     * One helper instance is shared by every CornerBack; the methods that read, set or look up the
     * control point forward to it.
     */
    private static EdgePointMethods.ZigZagLoop cptMethod = new EdgePointMethods.ZigZagLoop();
    public static float SPREAD = 0.96f;
    /**
     * Scratch buffer reused on each calcLineInfo call, so its contents are only valid until the
     * next call.
     */
    private static float[] tmpPt = {0.0f, 0.0f};


    @Override
    public RectF getExtrema(Edge e, boolean withText) {
        // Every bend takes its x from pts 0, 2 or 4 and its y from pts 1, 3 or 5, so the box
        // around the three points covers the whole route.
        Edge.LineInfo linfo = e.lineInfo();
        RectF box = new RectF(linfo.pts[0], linfo.pts[1], linfo.pts[2], linfo.pts[3]);
        // sort() swaps the edges so that left <= right and top <= bottom even when the end tip
        // lies above or left of the start.
        box.sort();

        if (withText) {
            RectF tbox = getTextBounds(e);
            if (tbox != null) {
                box.union(tbox);
            }
        }

        box.union(linfo.pts[4], linfo.pts[5]);
        return box;
    }

    @Override
    public void getTip(float[] out, int tip, Edge.LineInfo linfo, Edge e) {
        if (tip == Edge.START) {
            out[0] = linfo.pts[0];
            out[1] = linfo.pts[1];
            if (linfo.startVertical) {
                out[2] = linfo.pts[0];
                out[3] = linfo.pts[5];
            } else {
                out[2] = linfo.pts[4];
                out[3] = linfo.pts[1];
            }
        } else {
            out[0] = linfo.pts[2];
            out[1] = linfo.pts[3];
            if (linfo.corner) {
                out[2] = linfo.pts[2];
                out[3] = linfo.pts[5];
            } else {
                out[2] = linfo.pts[4];
                out[3] = linfo.pts[3];
            }
        }

    }


    public boolean canRound() { return true; }
    public boolean canCenterTips() { return true; }


    @Override
    public void calcLineInfo(Edge.LineInfo linfo, Edge e) {
        // Reserves three points; the control point goes in slot 2, which is read back below as
        // pts[4] and pts[5].
        linfo.setNumPts(3);
        getHardCtlPt(tmpPt, 0, e);
        linfo.setPt(2, tmpPt);

        // A control x inside the start node's horizontal span gives a vertical first leg and a
        // horizontal last leg: three legs, with the bend on the control y.
        if (linfo.pts[4] < e.start.bbox.right && linfo.pts[4] > e.start.bbox.left) {  //ctrl pt is above or below the start node
            linfo.corner = true;
            linfo.startVertical = true;
        } else if (linfo.pts[5] < e.start.bbox.bottom && linfo.pts[5] > e.start.bbox.top) { //ctrl pt is left or right of the start node
            linfo.corner = false;
            linfo.startVertical = false;
        } else {    //Otherwise, start and corner depend on start tip's bias
            if (e.tips[Edge.START].verticalBias()) {
                linfo.startVertical = true;
                linfo.corner = false;
            } else {
                linfo.startVertical = false;
                linfo.corner = true;
            }
        }

        // Contact points and text position come last because they read the flags set above.
        calcContactPts(e, linfo);
        calcTextCenter(linfo, e.style);
    }

    @Override
    public void buildPath(Path path, Edge.LineInfo linfo, EdgeStyle style) {
        float[] pts = linfo.pts;
        path.rewind();

        path.setLastPoint(pts[0], pts[1]);  //Start at the start tip

        if (linfo.startVertical) {
            path.lineTo(pts[0], pts[5]);
        } else {
            path.lineTo(pts[4], pts[1]);
        }
        // The flags differ only in the four-leg case, which is the only case that needs a bend at
        // the control point.
        if (linfo.corner != linfo.startVertical) {
            path.lineTo(pts[4], pts[5]);
        }
        if (linfo.corner) {
            path.lineTo(pts[2], pts[5]);
        } else {
            path.lineTo(pts[4], pts[3]);
        }
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[2], pts[3]);
    }

    /**
     * Returns 4 vertices (8 floats) or 5 vertices (10 floats). For example, startVertical=true and
     * corner=false gives start, (x0,y5), (x4,y5), (x4,y3), end.
     */
    public static float[] getAsPoints(Edge.LineInfo linfo) {    //Returns the corner points of the line as a flat x,y array
        float[] pts = linfo.pts;
        float[] out;
        if (linfo.corner != linfo.startVertical) {
            out = new float[10];
        } else {
            out = new float[8];
        }
        out[0] = pts[0];
        out[1] = pts[1];
        if (linfo.startVertical) {
            out[2] = pts[0];
            out[3] = pts[5];
        } else {
            out[2] = pts[4];
            out[3] = pts[1];
        }
        int offs = 0;
        if (linfo.corner != linfo.startVertical) {
            out[4] = pts[4];
            out[5] = pts[5];
            // Moves the remaining entries two slots later so that they follow the extra vertex.
            offs = 2;
        }
        if (linfo.corner) {
            out[offs + 4] = pts[2];
            out[offs + 4 + 1] = pts[5];
        } else {
            out[offs + 4] = pts[4];
            out[offs + 4 + 1] = pts[3];
        }
        out[offs + 6] = pts[2];
        out[offs + 6 + 1] = pts[3];

        return out;
    }

    /**
     * txtProps holds the text centre in [0..1] and a rotation in degrees in [2]. The rotation is
     * written only when the text sits on a vertical leg and rotation is on.
     */
    public void calcTextCenter(Edge.LineInfo linfo, EdgeStyle style) {
        float[] crPt = linfo.txtProps;

        if (linfo.startVertical == linfo.corner) {  //Easy case, no extra segment through the control point
            if (linfo.startVertical) {
                crPt[0] = (linfo.pts[2] + linfo.pts[0]) / 2;    //Halfway along top rail
                crPt[1] = linfo.pts[5];
            } else {
                crPt[0] = linfo.pts[4];
                crPt[1] = (linfo.pts[3] + linfo.pts[1]) / 2;    //Halfway along right rail
                if (isTextRotated(style)) {
                    // Reads as 90 when the vertical leg lies right of the start tip and as 270
                    // when it lies left.
                    crPt[2] = (linfo.pts[4] > linfo.pts[0]) ? 90 : 270;
                }
            }
        } else {    //Hard case. Put the text on the longer of the two rails meeting at the control point. Does not consider the width of the text.
            if (linfo.startVertical) {  //Starting vertical
                // Compares the horizontal leg at the control y with the vertical leg at the
                // control x. For example, x0=0, x4=100, y5=-50, y3=20 gives 100 > 70, so the
                // centre goes to (50,-50).
                if (Math.abs(linfo.pts[4] - linfo.pts[0]) > Math.abs(linfo.pts[5] - linfo.pts[3])) {
                    crPt[0] = (linfo.pts[4] + linfo.pts[0]) / 2;
                    crPt[1] = linfo.pts[5];
                } else {
                    crPt[0] = linfo.pts[4];
                    crPt[1] = (linfo.pts[5] + linfo.pts[3]) / 2;
                    if (isTextRotated(style)) {
                        crPt[2] = (linfo.pts[4] > linfo.pts[2]) ? 90 : 270;
                    }
                }
            } else {    //Starting horizontal
                if (Math.abs(linfo.pts[4] - linfo.pts[2]) > Math.abs(linfo.pts[5] - linfo.pts[1])) {
                    crPt[0] = (linfo.pts[4] + linfo.pts[2]) / 2;
                    crPt[1] = linfo.pts[5];
                } else {
                    crPt[0] = linfo.pts[4];
                    crPt[1] = (linfo.pts[5] + linfo.pts[1]) / 2;
                    if (isTextRotated(style)) {
                        crPt[2] = (linfo.pts[4] > linfo.pts[0]) ? 90 : 270;
                    }
                }
            }
        }
    }

    @Override
    public boolean contains(Edge e, float x, float y, float sqdist) {
        Edge.LineInfo linfo = e.lineInfo();
        float[] pts = linfo.pts;
        float lx = pts[0], ly = pts[1];

        float tx, ty;
        if (linfo.startVertical) {
            tx = pts[0];
            ty = pts[5];
        } else {
            tx = pts[4];
            ty = pts[1];
        }
        float dist = Segment.tanDist2(x, y, tx, ty, lx, ly, true, null);
        if (dist < sqdist) {
            return true;
        } else {
            lx = tx;
            ly = ty;
        }
        if (linfo.corner != linfo.startVertical) {
            tx = pts[4];
            ty = pts[5];
            dist = Segment.tanDist2(x, y, tx, ty, lx, ly, true, null);
            if (dist < sqdist) {
                return true;
            } else {
                lx = tx;
                ly = ty;
            }
        }
        if (linfo.corner) {
            tx = pts[2];
            ty = pts[5];
        } else {
            tx = pts[4];
            ty = pts[3];
        }
        dist = Segment.tanDist2(x, y, tx, ty, lx, ly, true, null);
        if (dist < sqdist) {
            return true;
        } else {
            lx = tx;
            ly = ty;
        }
        tx = pts[2];
        ty = pts[3];
        dist = Segment.tanDist2(x, y, tx, ty, lx, ly, true, null);

        return dist < sqdist;
    }

    public float ellipseScale(Node n, float[] pt) {
        float rx = n.bbox.width() / 2;
        float ry = n.bbox.height() / 2;
        float dX = pt[0];
        // Scales y by rx/ry so that the ellipse becomes a circle of radius rx. For example, a
        // 100x50 box with pt (10,10) gives dY=20, len=500 and a result of 3125/500=6.25.
        float dY = pt[1] * rx / ry;
        float len = dX * dX + dY * dY;
        return (rx * rx + ry * ry) / len;
    }

    @Override
    public void calcAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo) {
        // Both tips are placed against the start node, so the edge loops back to the node it
        // starts from.
        Node n = e.start;
        // The control point is taken relative to the node centre.
        float mx = linfo.pts[4] - n.x;
        float my = linfo.pts[5] - n.y;
        float mult;
        if (tip == Edge.START) {
            if (linfo.startVertical) {
                out[0] = (linfo.pts[4] > n.bbox.right) ? n.bbox.left : n.bbox.right;
                out[1] = (linfo.pts[5] > n.bbox.bottom) ? n.bbox.bottom : n.bbox.top;
                // mult is the node's half-size divided by how far the control point lies from the
                // centre. It grows as the control point nears the node and is unbounded when my is
                // 0 and the height is positive.
                mult = n.bbox.height() * 0.5f / Math.abs(my);
            } else {
                out[0] = (linfo.pts[4] > n.bbox.right) ? n.bbox.right : n.bbox.left;
                out[1] = (linfo.pts[5] > n.bbox.bottom) ? n.bbox.top : n.bbox.bottom;
                mult = n.bbox.width() * 0.5f / Math.abs(mx);
            }
        } else {
            if (linfo.corner) {
                out[0] = (linfo.pts[4] < n.bbox.left) ? n.bbox.right : n.bbox.left;
                out[1] = (linfo.pts[5] > n.bbox.bottom) ? n.bbox.bottom : n.bbox.top;
                mult = n.bbox.height() * 0.5f / Math.abs(my);
            } else {
                out[0] = (linfo.pts[4] > n.bbox.right) ? n.bbox.right : n.bbox.left;
                out[1] = (linfo.pts[5] < n.bbox.top) ? n.bbox.bottom : n.bbox.top;
                mult = n.bbox.width() * 0.5f / Math.abs(mx);
            }
        }
        // Clamps the control offset into the node box so that the blend stays near the node.
        mx = Math.min(Math.max(mx, n.bbox.left - n.x), n.bbox.right - n.x);
        my = Math.min(Math.max(my, n.bbox.top - n.y), n.bbox.bottom - n.y);
        out[0] -= n.x;
        out[1] -= n.y;
        // For example, a height of 40 and my=-80 give 0.25, then 0.35. The tip then lies 35% of
        // the way toward the clamped control point and 65% toward the chosen box corner.
        mult = Math.min(1.0f, 0.1f + mult);
        out[0] = mult * mx + (1 - mult) * out[0];
        out[1] = mult * my + (1 - mult) * out[1];
        out[0] += n.x;
        out[1] += n.y;
        // Applies the style's tip offset and the tip's own shift relative to the node.
        n.getOffset(out, out[0], out[1], e.style.tip[tip].offs, e.tips[tip].shift);
    }

    @Override
    public int numControlPts(Edge e) {
        return 1;
    }

    @Override
    public void getHardCtlPt(float[] out, int id, Edge e) {
        cptMethod.getHardCtlPt(out, id, e);
    }

    @Override
    public boolean getGhostResetPt(float[] out, int id, Edge e) {
        return false;
    }

    @Override
    public float getControlPt(float[] out, int id, Edge e) {
        return cptMethod.getControlPt(out, id,e, numControlPts(e));
    }

    @Override
    public void initControlPts(Edge e) {
        float tmin = Math.min(e.start.bbox.width(), e.start.bbox.height());
        // Puts the control point above and to the right of the start node by 0.4 of its smaller
        // side: a 100x60 box gives (right+24, top-24). Because this point is off both spans,
        // calcLineInfo chooses the route from the tip bias.
        float[] corner = { e.start.bbox.right + 0.4f * tmin, e.start.bbox.top - 0.4f * tmin};
        setControlPt(0, corner, e);
    }

    @Override
    public void setControlPt(int id, float[] pt, Edge e) {
        cptMethod.setControlPt( id, pt, e);
    }

    @Override
    public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e) {
        Edge.LineInfo linfo = e.lineInfo();
        // The three-leg case exposes only hard point 0.
        if (linfo.corner == linfo.startVertical) {  //Single control point, no extra segment through it
            EdgePoint prev = new EdgePoint(e, 0, false, null, null);
            ctlPts.add(prev);
        } else {
            // In the four-leg case, hard point 0 sits between two extra points with ids 1 and 2.
            // Each point is chained to the one before it through prev.
            int hardCount = numControlPts(e);
            EdgePoint prev = new EdgePoint(e, hardCount, true, null, null);
            ctlPts.add(prev);
            prev = new EdgePoint(e, 0, false, prev, null);
            ctlPts.add(prev);
            prev = new EdgePoint(e, hardCount + 1, true, prev, null);
            ctlPts.add(prev);
        }
    }

    @Override
    public EdgeShape getLoopShape(Edge e) {
        return this;
    }

    @Override
    public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt) {
        cptMethod.setControlPt(id, pt, e, cpt, numControlPts(e));
    }

    @Override
    public void getPointAt(float[] out, float param, Edge.LineInfo linfo) {

    }

    @Override
    public void getNormalAt(float[] out, float param, float[] bias, Edge.LineInfo linfo) {

    }

    @Override
    public void getAttachmentPt(float[] out, int id, Edge.LineInfo linfo) {

    }
}
