/*
 * Draws an outlined triangular arrowhead whose inside is blanked to the view background, on screen
 * and in SVG export.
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

public class HollowArrow extends Tip.Shape {
    /**
     * Traces the same closed triangle as the filled arrowhead: tip, then two base corners size
     * along the edge and size*TRIANGLE_WIDTH to either side, then back to the tip.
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
        renderPathSvg(out, e.style, spth, 3, exp);
    }

    @Override
    public void draw(DiagramView.DrawContext draw, float[] ptDir, EdgeStyle style, float scale, int tip) {
        Paint pnt;
        triangle(path, ptDir[0], ptDir[1], ptDir[2], ptDir[3], scale, style, tip);
        pnt = style.getPaint(EdgeStyle.Mode.FILL, scale);
        pnt.setPathEffect(null);
        int bgCol = draw.bgColor;
        // The first pass fills the triangle in the background colour with replace mode, covering
        // the edge line under it. The mode is cleared before the outline is stroked with the line
        // paint.
        pnt.setColor(bgCol);
        pnt.setXfermode(DiagramView.replaceMode);
        draw.canvas.drawPath(path, pnt);
        pnt.setXfermode(null);
        pnt = style.getPaint(EdgeStyle.Mode.LINE, scale);
        // Dashing is cleared on the line paint as well, so the outline is solid.
        pnt.setPathEffect(null);
        draw.canvas.drawPath(path, pnt);
    }

    @Override
    public float actualTipSize(float sz) {
        // The head reaches 2.5 times the tip size back from the endpoint, as in triangle.
        return 2.5f * sz;
    }
}
