package com.calbenix.nodecore.node.basics;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.utils.SvgPath;

/**
 * Diamond formed by four points
 * Supports rounded corners
 */
public class Diamond extends NodeShape {
    /**
     * Shared by every Diamond instance; makeDiamond rewinds and rebuilds it on each draw.
     */
    static Path path = new Path();

    /**
     * Builds the outline from the top point through right, bottom and left. With selfRound set,
     * the path must be an SvgPath, or the cast throws ClassCastException.
     */
    public static void makeDiamond(RectF bbox, Path path, boolean selfRound) {
        path.rewind();

        float cx = bbox.centerX();
        float cy = bbox.centerY();

        if (selfRound)
            ((SvgPath)path).moveToClosed(cx, bbox.top, false);
        else
            path.moveTo(cx, bbox.top);

        path.lineTo(bbox.right, cy);
        path.lineTo(cx, bbox.bottom);
        path.lineTo(bbox.left, cy);
        path.close();
    }

    @Override
    public boolean canRound() {
        return true;
    }

    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        // Export uses the unscaled roundness; draw multiplies it by the view scale first.
        float r = getR(n.style.round, n.bbox.width() / 2, n.bbox.height() / 2);

        SvgPath spth = new SvgPath(exp);
        spth.setRound(r);

        makeDiamond(n.bbox, spth, true);
        renderPathSvg(out, n, spth, 0, exp);
    }

    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        float r = getR(n.style.round * draw.scale(), bbox.width() / 2, bbox.height() / 2);

        makeDiamond(bbox, path, false);
        drawPath(draw.canvas, path, r, n, bbox, draw.scale());
    }

    public float getR(float initR, float w, float h) {
        float r = 0;
        //Roundness > 0.01: This is a hint to the radius used, its upper limit
        if (initR > 0.01f) {
            // w and h are half sizes, so the cap is one edge length. A 100 x 60 box allows at most
            // about 58.3.
            r = (float)Math.min(initR, Math.sqrt((w*w) + (h*h)));
        }
        return r;
    }

    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        float rx = node.bbox.width();
        float ry = node.bbox.height();

        // Scaling dY keeps the direction dY/dX, and dividing by the L1 length puts the point on
        // the diamond edge. If dX and dY are both zero, the result is NaN.
        dY *= (rx / ry);
        float len = Math.abs(dX) + Math.abs(dY);

        //Mult by size to get correct perimeter point!
        //dX, dY is a radial per unit length, so we need to scale it to the specific
        //x or y radius, giving us the length along the cartesian axis, and not the radius
        pt[0] = ((dX / len) * rx) / 2f;
        pt[1] = ((dY / len) * ry) / 2f;
    }

    public void projectAxis(float[] pt, Node n, boolean vertical) {
        if (vertical) {
            //scale the y coord by the x axis
            pt[1] = n.bbox.height() / 2f * (1f - Math.abs((pt[0] - n.x)) / (n.bbox.width() / 2f));
            pt[1] = (pt[1] > 0) ? n.y+pt[1] : n.y-pt[1];
        }
        else {
            pt[0] = n.bbox.width() / 2f * (1f - Math.abs((pt[1] - n.y)) / (n.bbox.height() / 2f));
            pt[0] = (pt[0] > 0) ? n.x+pt[0] : n.x-pt[0];
        }
    }

    public void perimeterPt(float[] pt, Node n) {
        float dX = pt[0], dY = pt[1];

        float len = Math.abs(dX) + Math.abs(dY);
        if (len < 0.001f)
            return;

        float dst = (n.bbox.width() / 2f) * Math.abs(dX) / len + (n.bbox.height() / 2f) * Math.abs(dY) / len;
        dst = Math.max(len - dst, 0f);

        // A 100 x 100 box and offset (100, 0) give len 100, dst 50 and result (50, 0), the right
        // corner.
        pt[0] = (dX / (n.bbox.width() / 2f + dst)) * n.bbox.width() / 2f;
        pt[1] = (dY / (n.bbox.height() / 2f + dst)) * n.bbox.height() / 2f;
    }

    @Override
    public String getName() {
        return "Diamond";
    }
}
