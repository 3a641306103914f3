/*
 * Draws an oval node with a second oval inset inside it, both on the canvas and in SVG export. The
 * inset grows with border width as width times 1.4 plus 2, so a 5-unit border gives 9 units on
 * each side. One reusable scratch rectangle holds the inner box between the steps of each call.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.SvgPath;
import com.calbenix.nodecore.utils.XmlOutput;

public class DoubleOval extends Oval {
    /**
     * Scratch box for the inner oval, overwritten on every draw or export call rather than
     * allocated each time.
     */
    RectF tbox = new RectF();

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        SvgPath spth = new SvgPath(exp);
        spth.rewind();
        spth.addOval(n.bbox, Path.Direction.CW);
        renderPathSvg(out, n, spth, 0, exp);

        // The outer oval goes through the inherited path renderer, then the inner oval is written
        // as its own oval tag.
        float inset = n.style.borderWidth*1.4f+2;
        XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style, 1, null);

        //Inner oval, inset from the outer one
        tbox.set(n.bbox);
        tbox.inset(inset, inset);

        XmlOutput.Tag s = SvgPath.ovalTag(tbox, exp);
        out.append(s.add(svgStyle));
    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        Canvas canvas = draw.canvas;

        float scale = draw.scale();

        if (n.style.borderWidth >= 0) {
            // The inset is multiplied by the view scale so the gap between the rings keeps its
            // proportion at any zoom.
            float inset = n.style.borderWidth*1.4f+2;
            inset *= scale;

            tbox.set(bbox);
            tbox.inset(inset, inset);

            // Fill and image go into the inner oval only, leaving the ring between the two ovals
            // unfilled; both outlines use the same border paint.
            if (n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL) {
                n.style.bgFill.fillOval(canvas, tbox, n.style.getPaint(NodeStyle.Mode.BG, scale));
            }

            if (n.img != null && DiagramView.performance.DRAW_IMAGE) {
                Fill.fillOvalImg(canvas, n.img, tbox);
            }

            Paint p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);
            canvas.drawOval(bbox, p);
            canvas.drawOval(tbox, p);
        }
        else {
            if (n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL) {
                n.style.bgFill.fillOval(canvas, bbox, n.style.getPaint(NodeStyle.Mode.BG, scale));
            }

            if (n.img != null && DiagramView.performance.DRAW_IMAGE) {
                Fill.fillOvalImg(canvas, n.img, bbox);
            }

            Paint p= n.style.getPaint(NodeStyle.Mode.BORDER, scale);
            canvas.drawOval(bbox, p);
        }
    }

    @Override
    public String getName() {
        return "Oval x2";
    }
}
