/*
 * Draws an open arrowhead as two strokes meeting at an edge's endpoint, both on screen through an
 * Android Path and in SVG export through SvgPath, with one shared geometry routine.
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

public class Arrow extends Tip.Shape {
    /**
     * (x, y) is the tip and (ox, oy) a point back along the edge. u is the unit vector toward that
     * point and (uy, -ux) is its perpendicular. Each stroke starts size along u and
     * size*TRIANGLE_WIDTH to one side. With the tip at (0,0), the other point at (10,0), tip size
     * 2 and scale 1, size is 5 and the strokes start at (5, -5W) and (5, 5W).
     */
    private static void arrowhead(Path pth, float x, float y, float ox, float oy, float scale, EdgeStyle style, int tip) {
        pth.rewind();
        float dx = ox - x;
        float dy = oy - y;
        float len = FloatMath.sqrt(dx*dx + dy*dy);
        float ux = dx/len;
        float uy = dy/len;
        float size = scale * (style.tip[tip].size * 2.5f);

        pth.moveTo(x + size*(ux + Tip.settings.TRIANGLE_WIDTH*uy),
                y + size*(uy - Tip.settings.TRIANGLE_WIDTH*ux));
        pth.lineTo(x, y);
        pth.moveTo(x + size*(ux - Tip.settings.TRIANGLE_WIDTH*uy),
                y + size*(uy + Tip.settings.TRIANGLE_WIDTH*ux));
        pth.lineTo(x, y);
    }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp) {
        SvgPath spth = new SvgPath(exp);

        spth.setRound(0);
        float[] ptDir = e.tips[tip].ptCache;
        // Export uses the cached tip points and a scale of 1.
        arrowhead(spth, ptDir[0], ptDir[1], ptDir[2], ptDir[3], 1, e.style, tip);
        renderPathSvg(out, e.style, spth, 1, exp);
    }

    @Override
    public void draw(DiagramView.DrawContext draw, float[] ptDir, EdgeStyle style, float scale, int tip) {
        Paint pnt;

        arrowhead(path, ptDir[0], ptDir[1], ptDir[2], ptDir[3], scale, style, tip);
        pnt = style.getPaint(EdgeStyle.Mode.LINE, scale);
        // Clears any path effect, such as dashing, so the head is drawn solid.
        pnt.setPathEffect(null);
        draw.canvas.drawPath(path, pnt);
    }

    @Override
    public float actualTipSize(float sz) {
        return 2.5f * sz;
    }
}
