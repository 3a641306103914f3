/*
 * Draws a hollow circle tip whose rim touches the edge's endpoint, on screen and as an SVG circle
 * element.
 */
package com.calbenix.nodecore.tip;

import android.graphics.Paint;
import android.util.FloatMath;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.utils.XmlOutput;

public class Circle extends Tip.Shape {
    @Override
    public void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp) {
        float ox, oy, len;
        float[] ptDir = e.tips[tip].ptCache;
        float tipr = e.style.tip[tip].size;
        ox = ptDir[2] - ptDir[0];
        oy = ptDir[3] - ptDir[1];

        // Place the circle's center one radius back from the endpoint, along the edge.
        len = FloatMath.sqrt(ox*ox + oy*oy);
        // With the endpoint at (0,0), the other point at (10,0) and radius 2, the centre lands at
        // (2,0), so the circle spans from the endpoint out to 4.
        ox = ox / len * tipr + ptDir[0];
        oy = oy / len * tipr + ptDir[1];

        XmlOutput.Attrs svgStyle = exp.getTagStyle(e.style, 7, null);
        out.startTag("circle")
                .attr("cx", exp.x(ox))
                .attr("cy", exp.y(oy))
                .attr("r", "" + exp.d(tipr))
                .append(svgStyle)
                .endTag();
    }

    @Override
    public void draw(DiagramView.DrawContext draw, float[] ptDir, EdgeStyle style, float scale, int tip) {
        // The radius is the tip size times the view scale. SVG uses the unscaled size and leaves
        // the mapping to exp.
        float tipr = style.tip[tip].size * scale;

        float ox, oy, len;
        ox = ptDir[2] - ptDir[0];
        oy = ptDir[3] - ptDir[1];

        // Place the circle's center one radius back from the endpoint, along the edge.
        len = FloatMath.sqrt(ox*ox + oy*oy);
        ox = ox / len * tipr + ptDir[0];
        oy = oy / len * tipr + ptDir[1];

        Paint p = style.getPaint(EdgeStyle.Mode.FILL, scale);
        int bgCol = draw.bgColor;

        // Fills the disc with the background colour in replace mode first, which hides the edge
        // line under it, then strokes the outline. The mode is cleared before the paint is fetched
        // again.
        p.setColor(bgCol);
        p.setXfermode(DiagramView.replaceMode);
        draw.canvas.drawCircle(ox, oy, tipr, p);
        p.setXfermode(null);
        p = style.getPaint(EdgeStyle.Mode.LINE, scale);
        draw.canvas.drawCircle(ox, oy, tipr, p);
    }

    @Override
    public float actualTipSize(float sz) {
        // The circle reaches twice its radius back from the endpoint.
        return 2*sz;
    }
}
