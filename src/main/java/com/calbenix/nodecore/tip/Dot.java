/*
 * Draws a filled dot centred on an edge's endpoint, on screen and as an SVG circle element.
 */
package com.calbenix.nodecore.tip;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.utils.XmlOutput;

public class Dot extends Tip.Shape {
    @Override
    public void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp) {
        float[] ptDir = e.tips[tip].ptCache;
        float tipr = e.style.tip[tip].size;
        XmlOutput.Attrs svgStyle = exp.getTagStyle(e.style, 2, null);
        out.startTag("circle")
                .attr("cx", exp.x(ptDir[0]))
                .attr("cy", exp.y(ptDir[1]))
                .attr("r", "" + exp.d(tipr))
                .append(svgStyle)
                .endTag();
    }

    @Override
    public void draw(DiagramView.DrawContext draw, float[] ptDir, EdgeStyle style, float scale, int tip) {
        float tipr = style.tip[tip].size * scale;
        // Centred on the tip point itself, unlike Circle, so ptDir[2] and ptDir[3] go unused. The
        // radius is the tip size times the scale.
        draw.canvas.drawCircle(ptDir[0], ptDir[1], tipr, style.getPaint(EdgeStyle.Mode.FILL, scale));
    }

    @Override
    public float actualTipSize(float sz) {
        // The dot reaches only one radius from the endpoint.
        return sz;
    }
}
