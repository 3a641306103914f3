/*
 * Gives a node the geometry of a straight segment that draws nothing itself: it spans the box's
 * width when horizontal and its height when vertical, with the orientation read from the node's
 * rotation. The perimeter, projection, normal and radial-offset methods each call isHorizontal
 * first and then flatten points onto that one axis through the box centre. Rotation is allowed but
 * rounding is not.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;

public class EdgeWrap extends NodeShape {
    /**
     * Both render methods are empty, so the node has no visible output of its own.
     */
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {}
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {}

    /**
     * Horizontal when rot < pi/4 (negatives included), 3pi/4 <= rot < 5pi/4 or rot >= 7pi/4; every
     * other value is vertical.
     */
    public boolean isHorizontal(Node n) {
        // Example: rot 0.5 is below pi/4 and horizontal, rot 2.0 lies between pi/4 and 3pi/4 and
        // is vertical, rot 3.0 lies between 3pi/4 and 5pi/4 and is horizontal again.
        return (n.rot < Math.PI/4)
                ? true : (n.rot < 3*(Math.PI/4)) ? false : (n.rot < 5*(Math.PI/4)) ? true : (n.rot >= Math.PI*1.75);
    }

    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        boolean horiz = isHorizontal(node);

        if (horiz) {
            float nw = node.bbox.width() / 2f;
            // Pushing dY away from zero by half the width shrinks the ratio for steep directions.
            // Example: width 100, dX 30, dY 10 gives dY 60 and a ratio of 0.5, so the point lands
            // at x = 25; a |dY| of 1 or less is left as is, and dY 0 gives an infinite ratio that
            // lands on the segment's end.
            if (dY > 1f) dY += nw;
            else if (dY < -1f) dY -= nw;
            float absasp = Math.abs(dX/dY); //absolute aspect ratio

            pt[1] = 0;
            if (absasp >= 1f) {
                pt[0] = (dX > 0) ? nw : -nw;
            }
            else {
                pt[0] = (dX>0) ? nw*absasp : -nw*absasp;
            }
        }
        else {
            float nh = node.bbox.height() / 2f;
            if (dX > 1f) dX += nh;
            else if (dX < -1f) dX -= nh;
            float absasp = Math.abs(dY/dX); //absolute aspect ratio

            pt[0] = 0;
            if (absasp >= 1f) {
                pt[1] = (dY > 0) ? nh : -nh;
            }
            else {
                pt[1] = (dY>0) ? nh*absasp : -nh*absasp;
            }
        }

    }

    @Override
    public float[] getNormal(Node n, float cx, float cy, float dx, float dy) {
        boolean horiz = isHorizontal(n);
        // Keeps only the component across the line: dy for a horizontal segment, dx for a vertical
        // one.
        return (horiz) ? new float[] {0, dy} : new float[] {dx, 0};
    }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
        boolean horiz = isHorizontal(n);

        // When the projection axis matches the segment's direction both coordinates go to the
        // centre; otherwise only the projected coordinate moves.
        if (vertical) {
            pt[1] = n.bbox.centerY();

            if (!horiz)
                pt[0] = n.bbox.centerX();
        }
        else {
            pt[0] = n.bbox.centerX();

            if (horiz)
                pt[1] = n.bbox.centerY();
        }
    }

    @Override
    public float perimeterAngle(float[] pt, Node n) {
        float out;

        if (isHorizontal(n)) {
            // The x offset is divided by half the width plus |y|, so points far off the line map
            // closer to the centre. Example: width 100 and pt (50, 50) give mult 0.5, a point at x
            // 25 and an angle of atan2(50, 25).
            float mult = pt[0] / (n.bbox.width()/2f + Math.abs(pt[1]));
            out = (float)Math.atan2(n.bbox.width()/2f, n.bbox.width()/2f * mult);
            pt[0] = n.bbox.width()*mult/2f;
            pt[1] = 0;
        }
        else {
            float mult = pt[1] / (n.bbox.height()/2f + Math.abs(pt[0]));
            out = (float)Math.atan2(n.bbox.height()/2f * mult, n.bbox.height()/2f);
            pt[1] = n.bbox.height()*mult/2f;
            pt[0] = 0;
        }

        return out;
    }

    public void perimeterPt(float[] pt, Node n) {
        if (isHorizontal(n)) {
            // Same mapping as perimeterAngle, without computing the angle.
            float mult = pt[0] / (n.bbox.width()/2f + Math.abs(pt[1]));
            pt[0] = n.bbox.width()*mult/2f;
            pt[1] = 0;
        }
        else {
            float mult = pt[1] / (n.bbox.height()/2f + Math.abs(pt[0]));
            pt[1] = n.bbox.height()*mult/2f;
            pt[0] = 0;
        }
    }

    public boolean canRound() { return false; }

    @Override
    public boolean canRotate() {
        return true;
    }

    @Override
    public String getName() {
        return "Line";
    }
}
