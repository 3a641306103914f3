/*
 * A node whose geometry comes from an attached Edge: recalc rebuilds the bounding box from the
 * edge's start and end points, hit testing is handed to the edge, and it reports no terminals and
 * no control points. getOffset finds a point around the node through its style's shape, scales it
 * by a factor and shifts it back to the node position.
 */
package com.calbenix.nodecore.node;

import android.graphics.RectF;
import android.util.FloatMath;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;

import java.util.ArrayList;

public class EdgeNode extends Node {
    public Edge edge = null;

    public EdgeNode() {
        super();
    }

    public EdgeNode(Edge e) {
        super(null, true, false);
        edge = e;
    }

    public EdgeNode(Node n) {
        super(n);
        if (n instanceof EdgeNode) {
            EdgeNode e = (EdgeNode)n;
            edge = e.edge;
        }
    }

    @Override
    public int type() {
        return 3;
    }

    @Override
    public RectF getExtrema(boolean incPad) {
        return bbox;    // edge nodes don't need padding
    }

    @Override
    public int numTerminals() {
        return 0;
    }

    @Override
    public void recalc(boolean sizeDep, boolean aspectChanged) {
        // The edge must be set before recalc or contains runs; the no-argument constructor leaves
        // it null.
        bbox.set(edge.start.x, edge.start.y, edge.end.x, edge.end.y);
        bbox.sort();        // in case start/end x and/or y are flipped
    }

    @Override
    public boolean contains(float x, float y, float fuz) {
        // The tolerance is squared before it is passed on, so a fuz of 3 reaches edge.contains as
        // 9.
        return edge.contains(x, y, fuz*fuz);
    }

    @Override
    public void getControlPoints(ArrayList<ControlPoint> ctlPts, Diagram d, Selection selection) {
    }

    @Override
    public void getOffset(float[] out, float x, float y, float extra, float angle) {

        x -= this.x;
        y -= this.y;
        // When the angle's magnitude is at least pi, the relative position is replaced by the unit
        // vector (cos, sin) of the angle; an angle of pi gives (-1, 0).
        if (Math.abs(angle)>=(Math.PI)) {
            x = FloatMath.cos(angle);
            y = FloatMath.sin(angle);
        }

        style.getShape().offsetRadialPt(out, this, x, y);
        // The shape's offset is scaled by extra and translated back into diagram coordinates.
        out[0] = out[0]*extra+this.x;
        out[1] = out[1]*extra+this.y;
    }

}
