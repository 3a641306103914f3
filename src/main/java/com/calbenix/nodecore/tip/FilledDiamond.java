/*
 * Draws a solid diamond tip at an edge's endpoint, for screen and for SVG export.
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

public class FilledDiamond extends Tip.Shape {
    /**
     * The diamond runs size along the edge from the tip, with its side corners at the midpoint,
     * set 0.6*size*TRIANGLE_WIDTH to each side. For a tip at (0,0), the other point at (10,0), tip
     * size 2 and scale 1, size is 7 and the corners are (3.5, -4.2W), (7, 0) and (3.5, 4.2W).
     */
    private static void diamond(Path pth, float x, float y, float ox, float oy, float scale, EdgeStyle style, int tip) {
        pth.rewind();
        float dx = ox - x;
        float dy = oy - y;
        float len = FloatMath.sqrt(dx*dx + dy*dy);
        float ux = dx/len;
        float uy = dy/len;
        float size = scale * (style.tip[tip].size * 3.5f);

        pth.moveTo(x, y);
        pth.lineTo(x + size*(ux + 1.2f*Tip.settings.TRIANGLE_WIDTH*uy)/2,
                y + size*(uy - 1.2f*Tip.settings.TRIANGLE_WIDTH*ux)/2);
        pth.lineTo(x + size*ux, y + size*uy);
        pth.lineTo(x + size*(ux - 1.2f*Tip.settings.TRIANGLE_WIDTH*uy)/2,
                y + size*(uy + 1.2f* Tip.settings.TRIANGLE_WIDTH*ux)/2);
        pth.lineTo(x, y);
    }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp) {
        SvgPath spth = new SvgPath(exp);

        spth.setRound(0);
        float[] ptDir = e.tips[tip].ptCache;
        diamond(spth, ptDir[0], ptDir[1], ptDir[2], ptDir[3], 1, e.style, tip);
        renderPathSvg(out, e.style, spth, 3, exp);
    }

    @Override
    public void draw(DiagramView.DrawContext draw, float[] ptDir, EdgeStyle style, float scale, int tip) {
        Paint pnt;
        diamond(path, ptDir[0], ptDir[1], ptDir[2], ptDir[3], scale, style, tip);
        // Uses the style's fill paint rather than its line paint, set to fill-and-stroke so the
        // outline adds to the filled area.
        pnt = style.getPaint(EdgeStyle.Mode.FILL, scale);
        pnt.setPathEffect(null);
        pnt.setStyle(Paint.Style.FILL_AND_STROKE);
        draw.canvas.drawPath(path, pnt);
    }

    @Override
    public float actualTipSize(float sz) {
        return 3.5f * sz;
    }
}
