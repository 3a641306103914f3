/*
 * Draws a capsule node by keeping two prebuilt outlines, one for wide boxes and one for tall ones,
 * and pointing the inherited shape field at whichever fits the node's current box. Each drawing,
 * SVG export, perimeter, projection and cache method makes that choice first and then hands off to
 * the LibShape code, which reads shape, so the swap must come before every delegation. A box whose
 * width equals its height gets the vertical outline.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.ArbShape;
import com.calbenix.nodecore.utils.SvgPath;

public class Capsule extends LibShape {
    ArbShape horizontalShape;
    ArbShape verticalShape;

    public Capsule() {
        super(null);

        // Outline for boxes wider than tall; both outlines are built once per instance and reused,
        // so later methods only swap references.
        horizontalShape = new ArbShape.Builder()
            .moveTo(new ArbShape.Point(-0.5, 6, 0, 0))

            .arcTo(new ArbShape.Point(-1f, 6, 0, 0),
                   new ArbShape.Point(1f, 0, 1, 0),
                   new ArbShape.Point(4.71238898038469, Math.PI))

            .arcTo(new ArbShape.Point(0f, 0, 0, 0),
                   new ArbShape.Point(1f, 4, 1, 0),
                   new ArbShape.Point(1.5707963267948966, Math.PI))

            .close()
            .result();

        verticalShape = new ArbShape.Builder()
            .moveTo(new ArbShape.Point(0f, 0, 0.5, 4))

            .arcTo(new ArbShape.Point(0f, 0, 0, 0),
                   new ArbShape.Point(1f, 0, 1, 4),
                   new ArbShape.Point(Math.PI, Math.PI))

            .arcTo(new ArbShape.Point(0f, 0, -1, 6),
                   new ArbShape.Point(1f, 0, 1, 0),
                   new ArbShape.Point(0, Math.PI))

            .close()
            .result();

        horizontalShape.name.set("Capsule");
        verticalShape.name.set("Capsule");
        // Starts on the horizontal outline until a node's box is known, since every method below
        // reassigns it.
        shape = horizontalShape;
    }

    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        // The node's own box decides the outline; e.g. a 120x40 box takes the horizontal one and a
        // 40x40 box the vertical one.
        shape = (n.bbox.width() > n.bbox.height()) ? horizontalShape : verticalShape;

        SvgPath spth = new SvgPath(exp);
        spth.rewind();
        // Rounding is fixed at zero because the ends are already built from arcs; canRound reports
        // false to match.
        spth.setRound(0);

        shape.buildPath(spth, n.coordCache, n.bbox, 0);
        renderPathSvg(out, n, spth, 0, exp);
    }

    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        // Orientation follows n.bbox, while the path is built into the passed bbox, so the choice
        // tracks the node's model box even when the drawn box is scaled.
        shape = (n.bbox.width() > n.bbox.height()) ? horizontalShape : verticalShape;
        path.rewind();
        shape.buildPath(path, n.coordCache, bbox, 0, false);

        drawPath(draw.canvas, path, 0, n, bbox, draw.scale());
    }

    public boolean canRound() { return false; }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
        shape = (n.bbox.width() > n.bbox.height()) ? horizontalShape : verticalShape;
        super.projectAxis(pt, n, vertical);
    }

    @Override
    public void perimeterPt(float[] pt, Node n) {
        shape = (n.bbox.width() > n.bbox.height()) ? horizontalShape : verticalShape;
        super.perimeterPt(pt, n);
    }

    @Override
    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        shape = (node.bbox.width() > node.bbox.height()) ? horizontalShape : verticalShape;
        super.offsetRadialPt(pt, node, dX, dY);
    }

    @Override
    public float[] updateCache(Node n, float[] cache) {
        shape = (n.bbox.width() > n.bbox.height()) ? horizontalShape : verticalShape;

        // Rotation is cleared while the superclass fills the cache, so the cached coordinates
        // belong to the unrotated outline; the original angle is restored before returning.
        float trot = n.rot;
        n.rot = 0;

        float[] out = super.updateCache(n, cache);

        n.rot = trot;

        return out;
    }

    @Override
    public String getName() {
        return "Capsule";
    }
}
