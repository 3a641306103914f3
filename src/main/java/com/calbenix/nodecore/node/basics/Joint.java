/*
 * Draws a joint node as a filled dot whose diameter equals the border width, plus a faint outline
 * of the box in interactive views. Every geometric query collapses to the node's centre: radial
 * offsets and perimeter points become (0, 0), and projections return (n.x, n.y), so attached lines
 * meet at a single point.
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

public class Joint extends NodeShape {
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        // The radius below is half the border width, e.g. width 6 gives r 3, matching the dot
        // drawn on screen.
        XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style, 0, null);

        out.startTag("circle")
                .attr("cx",exp.x(n.bbox.centerX()))
                .attr("cy",exp.y(n.bbox.centerY()))
                .attr("r","" + exp.d(n.style.borderWidth * 0.5f))
                .append(svgStyle)
            .endTag();
    }

    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        float scale = draw.scale();

        Paint p;

        // A border colour of 0 skips the dot; the background paint is recoloured with the border
        // colour so the dot is filled rather than stroked.
        if (n.style.borderColor != 0) {
            p = n.style.getPaint(NodeStyle.Mode.BG, scale);
            p.setColor(n.style.borderColor);
            draw.canvas.drawCircle(bbox.centerX(), bbox.centerY(), n.style.borderWidth / 2f * scale, p);
        }

        // The box outline at alpha 60 appears only in interactive drawing, so it never reaches
        // non-interactive output.
        if (draw.interactive) {
            p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);
            p.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
            p.setAlpha(60);
            p.setStrokeWidth(scale);
            draw.canvas.drawOval(bbox, p);
        }
    }

    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        pt[0] = 0;
        pt[1] = 0;
    }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
        pt[0] = n.x;
        pt[1] = n.y;
    }

    @Override
    public float[] getNormal(Node n, float cx, float cy, float dx, float dy) {
        // The normal is the incoming direction unchanged, since a single point has no surface to
        // orient it.
        return new float[] {dx, dy};
    }
    @Override
    public String getDefaultText() {
        return "";
    }

    public void perimeterPt(float[] pt, Node n) {
        pt[0] = 0;
        pt[1] = 0;
    }

    @Override
    public String getName() {
        return "Joint";
    }
}
