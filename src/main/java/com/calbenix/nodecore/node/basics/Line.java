/*
 * A straight line through the centre of the node's box, lying horizontally or vertically according
 * to the rotation bucket from isHorizontal. Drawing, SVG export, axis projection and perimeter
 * lookups all use the same bucket, so connection points are collapsed onto that single segment.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.XmlOutput;

public class Line extends NodeShape {

    /**
     * rot below π/4, in [3π/4, 5π/4) or from 7π/4 up counts as horizontal. Every other value
     * counts as vertical.
     */
    public boolean isHorizontal(Node n) {
        if( n.rot < Math.PI/4 ) return true;
        if( n.rot < Math.PI*0.75 ) return false;
        if( n.rot < Math.PI*1.25 ) return true;
        return n.rot >= Math.PI*1.75;
    }

    // adjust endpoints to line's angle along lines radial plane
    @Override
    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        // A dY beyond ±1 is pushed out by the half-width, which lowers |dX/dY|. The result lies on
        // the line at ±nw times min(|dX/dY|,1). For example, with nw=50 and d=(30,20): dY becomes
        // 70, the ratio is ≈0.43 and pt=(21.4,0). When dY is 0 the ratio is infinite, so the
        // result is ±nw.
        boolean horiz = isHorizontal(node);
        if( horiz ) {
            float nw = node.bbox.width() / 2;
            if( dY > 1f ) dY += nw;
            else if( dY < -1f ) dY -= nw;
            float absasp = Math.abs(dX/dY);
            pt[1] = 0;
            if( absasp >= 1f ) pt[0] = dX > 0 ? nw : -nw;
            else pt[0] = dX > 0 ? nw*absasp : -nw*absasp;
        }
        else {
            float nh = node.bbox.height() / 2;
            if( dX > 1f ) dX += nh;
            else if( dX < -1f ) dX -= nh;
            float absasp = Math.abs(dY/dX);
            pt[0] = 0;
            if( absasp >= 1f ) pt[1] = dY > 0 ? nh : -nh;
            else pt[1] = dY > 0 ? nh*absasp : -nh*absasp;
        }
    }

    @Override
    public boolean canRound() { return false; }

    @Override
    public boolean canRotate() { return true; }

    @Override
    public String getName() { return "Line"; }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        XmlOutput.Attrs a = exp.getTagStyle(n.style, 1, null);
        float x1,y1,x2,y2;
        // The endpoints span the box through its centre along the chosen axis, matching what draw
        // renders.
        if( isHorizontal(n) ) {
            x1 = n.bbox.left;
            y1 = n.bbox.centerY();
            x2 = n.bbox.right;
            y2 = n.bbox.centerY();
        }
        else {
            x1 = n.bbox.centerX();
            y1 = n.bbox.top;
            x2 = n.bbox.centerX();
            y2 = n.bbox.bottom;
        }
        out.startTag("line")
            .attr("x1",exp.x(x1)).attr("y1",exp.y(y1))
            .attr("x2",exp.x(x2)).attr("y2",exp.y(y2)).append(a)
            .endTag();
    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        // Only the border paint is used; a line has no fill or image.
        Paint p = n.style.getPaint(NodeStyle.Mode.BORDER, draw.scale());
        if( isHorizontal(n) ) {
            draw.canvas.drawLine(bbox.left, bbox.centerY(), bbox.right, bbox.centerY(), p);
        }
        else {
            draw.canvas.drawLine(bbox.centerX(), bbox.top, bbox.centerX(), bbox.bottom, p);
        }
    }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
        boolean horiz = isHorizontal(n);
        // A vertical projection moves the point onto the centre row, and for a vertical line also
        // onto the centre column. A horizontal projection does the reverse.
        if( vertical ) {
            pt[1] = n.bbox.centerY();
            if( !horiz ) pt[0] = n.bbox.centerX();
        }
        else {
            pt[0] = n.bbox.centerX();
            if( horiz ) pt[1] = n.bbox.centerY();
        }
    }

    @Override
    public float perimeterAngle(float[] pt, Node n) {
        float out;
        if(isHorizontal(n)) {
            //rectangular
            float mult = pt[0] / (n.bbox.width()/2+Math.abs(pt[1]));
            out = (float) Math.atan2(n.bbox.width()/2, n.bbox.width()/2 * mult);
            pt[0] = n.bbox.width() * mult / 2f;
            pt[1] = 0;
        }
        else {
            //rectangular
            float mult = pt[1] / (n.bbox.height()/2+Math.abs(pt[0]));
            out = (float) Math.atan2(n.bbox.height()/2 * mult, n.bbox.height()/2);
            pt[1] = n.bbox.height() * mult / 2f;
            pt[0] = 0;
        }
        return out;
    }

    @Override
    public void perimeterPt(float[] pt, Node n) {
        if(isHorizontal(n)) {
            //rectangular
            float mult = pt[0] / (n.bbox.width() / 2 + Math.abs(pt[1]));
            pt[0] = n.bbox.width() * mult / 2f;
            pt[1] = 0;
        }
        else {
            // This is the same reduction as perimeterAngle's vertical branch, without computing an
            // angle.
            float mult = pt[1] / (n.bbox.height() / 2 + Math.abs(pt[0]));
            pt[1] = n.bbox.height() * mult / 2f;
            pt[0] = 0;
        }
    }
}
