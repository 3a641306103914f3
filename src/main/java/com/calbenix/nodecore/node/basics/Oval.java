/*
 * An ellipse inscribed in the node's box. draw layers the fill, then the image, then the border;
 * SVG export writes one pass-0 path. perimeterPt clamps a point into the box and hands the
 * direction to offsetRadialPt, which places it on the ellipse.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.SvgPath;

public class Oval extends NodeShape {

    @Override
    public String getName() { return "Oval"; }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        SvgPath spth = new SvgPath(exp);
        spth.rewind();
        spth.addOval(n.bbox, Path.Direction.CW);
        // SVG output is always one pass-0 path, whatever the fill and border settings.
        renderPathSvg(out, n, spth, 0, exp);
    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {

        if( n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL ) {
            n.style.bgFill.fillOval(draw.canvas, bbox, n.style.getPaint(NodeStyle.Mode.BG, draw.scale()));
        }
        // The image is drawn after the fill and before the border, so the border stays on top.
        if( n.img != null && DiagramView.performance.DRAW_IMAGE )
            Fill.fillOvalImg(draw.canvas, n.img, bbox);
        if( n.style.borderWidth >= 0 )
            draw.canvas.drawOval(bbox, n.style.getPaint(NodeStyle.Mode.BORDER, draw.scale()));
    }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
        if(vertical) {
            float r = n.bbox.width()/2;
            // Solves the ellipse for the other coordinate. For example, with w=100, h=50 and an x
            // offset of 30: t=0.6, sqrt(0.64)*50=40, and 40/2=20, so y becomes n.y±20.
            float t = Math.abs(pt[0] - n.x) / r;
            t = (float) Math.sqrt(1f - t*t) * r;
            t /= n.bbox.width()/n.bbox.height();
            if( pt[1] > n.y ) pt[1] = n.y + t;
            else pt[1] = n.y - t;
        }
        else {
            float r = n.bbox.height()/2;
            float t = Math.abs(pt[1] - n.y) / r;
            t = (float) Math.sqrt(1f - t*t) * r;
            t /= n.bbox.height()/n.bbox.width();
            if( pt[0] > n.x ) pt[0] = n.x + t;
            else pt[0] = n.x - t;
        }
    }

    @Override
    public void perimeterPt(float[] pt, Node n) {
        float w = n.bbox.width();
        float h = n.bbox.height();
        // The excess beyond the other axis widens the divisor before tx and ty are clamped to ±1,
        // in the same way as LibShape.perimeterPt.
        float rx = Math.max(Math.abs(pt[1]) - h/2,0);
        float ry = Math.max(Math.abs(pt[0]) - w/2,0);

        float tx = pt[0] / (w/2+rx);
        float ty = pt[1] / (h/2+ry);
        if( tx > 1f ) tx = 1f;
        else if( tx < -1f ) tx = -1f;
        if( ty > 1f ) ty = 1f;
        else if( ty < -1f ) ty = -1f;
        pt[0] = tx * w/2;
        pt[1] = ty * h/2;

        offsetRadialPt(pt, n, pt[0], pt[1]);
    }

    @Override
    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        float rx = node.bbox.width() / 2;
        float ry = node.bbox.height() / 2;
        // dY is stretched by rx/ry, the vector is normalised and then scaled by the radii. For
        // example, with rx=50, ry=25 and d=(30,10): t=20, len≈36.06 and pt≈(41.6,13.9), which lies
        // on the ellipse.
        float t = dY * (rx/ry);
        float len = (float) Math.sqrt(dX*dX + t*t);
        pt[0] = rx * (dX/len);
        pt[1] = ry * (t/len);
    }

}
