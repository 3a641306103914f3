/*
 * Stands in for a node whose shape cannot be resolved. It keeps Rectangle's inherited geometry but
 * draws its own fill and marker, and it writes no SVG.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

// placeholder for unknown shapes; draws its fill and a faint cross, no SVG output
public class NoSetShape extends Rectangle {

    @Override public String getName() { return "UNKNOWN"; }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {

    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {

        // Only the background fill is drawn; node images are not drawn here.
        if( n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL ) {
            Paint p = n.style.getPaint(NodeStyle.Mode.BG, draw.scale());
            n.style.bgFill.fillRect(draw.canvas, bbox, p);
        }
        if( n.style.borderWidth >= 0 ) {
            Paint p = n.style.getPaint(NodeStyle.Mode.BORDER, draw.scale());
            // Integer division cuts the alpha to one seventh while keeping the RGB values. For
            // example, alpha 255 becomes 36.
            p.setColor(Color.argb(Color.alpha(p.getColor())/7, Color.red(p.getColor()), Color.green(p.getColor()), Color.blue(p.getColor())));
            draw.canvas.drawLine(bbox.left,  bbox.top, bbox.right, bbox.bottom, p);
            draw.canvas.drawLine(bbox.left,  bbox.bottom, bbox.right, bbox.top, p);
        }

    }

}
