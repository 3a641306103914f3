/*
 * Draws a solid triangular arrowhead at an edge's endpoint, with one geometry routine shared by
 * screen drawing and SVG export.
 */
package com.calbenix.nodecore.tip;

import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.utils.SvgPath;

public class FilledArrow extends Tip.Shape {
    /**
     * Traces a closed triangle: from the tip to a base corner size along the edge and
     * size*TRIANGLE_WIDTH to one side, across to the mirrored corner, and back. For a tip at
     * (0,0), the other point at (0,10), tip size 2 and scale 1, size is 5 and the corners are (5W,
     * 5) and (-5W, 5).
     */
    private static void triangle(Path pth, float x, float y, float ox, float oy, float scale, EdgeStyle style, int tip) {
        pth.rewind();
        float dx = ox - x;
        float dy = oy - y;
        float len = FloatMath.sqrt(dx*dx + dy*dy);
        float ux = dx/len;
        float uy = dy/len;
        float size = scale * (style.tip[tip].size * 2.5f);

        pth.moveTo(x, y);
        pth.lineTo(x + size*(ux + Tip.settings.TRIANGLE_WIDTH*uy),
                y + size*(uy - Tip.settings.TRIANGLE_WIDTH*ux));
        pth.lineTo(x + size*(ux - Tip.settings.TRIANGLE_WIDTH*uy),
                y + size*(uy + Tip.settings.TRIANGLE_WIDTH*ux));
        pth.lineTo(x, y);
    }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp) {
        SvgPath spth = new SvgPath(exp);

        spth.setRound(0);
        float[] ptDir = e.tips[tip].ptCache;
        triangle(spth, ptDir[0], ptDir[1], ptDir[2], ptDir[3], 1, e.style, tip);
        renderPathSvg(out, e.style, spth, 0, exp);
    }

    @Override
    public void draw(DiagramView.DrawContext draw, float[] ptDir, EdgeStyle style, float scale, int tip) {
        Paint pnt;

        triangle(path, ptDir[0], ptDir[1], ptDir[2], ptDir[3], scale, style, tip);
        // The line paint is switched to fill-and-stroke so the triangle is filled in the edge's
        // line colour. Dashing is cleared first so the outline stays solid.
        pnt = style.getPaint(EdgeStyle.Mode.LINE, scale);
        pnt.setPathEffect(null);
        pnt.setStyle(Paint.Style.FILL_AND_STROKE);
        draw.canvas.drawPath(path, pnt);
    }

    @Override
    public float actualTipSize(float sz) {
        return 2.5f * sz;
    }
}
