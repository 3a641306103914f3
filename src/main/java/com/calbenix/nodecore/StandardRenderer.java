/*
 * Draws diagram nodes, edges, edge tips and their labels onto the DrawContext canvas, mapping
 * model coordinates to screen coordinates through the context's ViewTransform. The shape objects
 * draw outlines and paths first, and text is drawn over them; DiagramView.performance flags choose
 * between glyphs and plain boxes and switch text rotation, fills and tips on or off. The style
 * preview methods swap a private ViewTransform into the context, call drawNode or drawEdge and
 * drawEdgeText on scratch objects, then put the caller's transform back. The path, line info and
 * scratch objects are reused fields rather than fresh allocations, so calls on one instance must
 * not overlap.
 */
package com.calbenix.nodecore;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeShape;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.tip.Tip;

public class StandardRenderer extends DiagramRenderer {
    /**
     * Rebuilt by the edge's shape on every drawEdge call.
     */
    protected Path path = new Path();
    /**
     * Screen-space copy of an edge's line info, filled by drawEdge and drawEdgeText; drawEdgeStyle
     * reads its points after calling both.
     */
    protected Edge.LineInfo tlinfo = new Edge.LineInfo();

    /**
     * Receives the first two points (four floats) of a tip's ptCache after they are transformed to
     * screen space.
     */
    private float[] tmpCoords = {0, 0, 0, 0};
    /**
     * Used only for style previews, where it is swapped into the draw context for one call.
     */
    private ViewTransform tmpStyleVw = new ViewTransform();
    /**
     * Scratch node for previews of non-frame shapes; tmpFrame serves frame-only shapes and tedge
     * serves edge styles.
     */
    private Node tmpNode = new Node(true);
    private FrameNode tmpFrame = new FrameNode(true);
    private Edge tedge = new Edge(null, null, null, true);

    public StandardRenderer()
    {
    }

    @Override
    public void drawNode(DiagramView.DrawContext draw, Node n)
    {
        draw.viewXform.scale();
        RectF bbox = n.bbox;
        // Text anchor in model units: the box centre plus the node's tAnch offset. aMult then
        // shifts it by a share of the text width, e.g. aMult -0.5 with width 40 moves it 20 units
        // left before it is transformed.
        float aptX = n.tAnch.x + n.bbox.centerX();
        float aptY = n.tAnch.y + n.bbox.centerY();
        // A new RectF is built, so n.bbox itself stays in model coordinates.
        RectF bbt = draw.viewXform.transformed( n.bbox );
        float scale = draw.viewXform.scale();

        aptX += n.aMult * n.text.width;
        aptX = draw.viewXform.transformX(aptX);
        aptY = draw.viewXform.transformY(aptY);

        NodeStyle s = n.style;
        NodeShape shp = s.getShape();

        shp.draw(draw, bbt, n);

        Paint tp;

        // lineCache is a flat list of x1,y1,x2,y2 groups in model units; each group is transformed
        // and drawn with the border paint, so its length must be a multiple of 4.
        if (DiagramView.performance.DRAW_TEXT && n.lineCache != null)
        {
            tp = s.getPaint(NodeStyle.Mode.BORDER, scale);
            for (int i = 0; i < n.lineCache.length; i+=4)
                draw.canvas.drawLine(draw.viewXform.transformX( n.lineCache[i] ), draw.viewXform.transformY( n.lineCache[i+1] ), draw.viewXform.transformX( n.lineCache[i+2] ), draw.viewXform.transformY( n.lineCache[i+3] ), tp);
        }

        tp = s.getPaint(NodeStyle.Mode.TEXT, scale);

        // With fills off, the text colour is forced to the theme's text colour.
        if (!DiagramView.performance.DRAW_FILL)
            tp.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));

        if (DiagramView.performance.DRAW_TEXT)
        {
            boolean doRot = false;
            // tRot values of 0 and 2 leave text upright. A negative tRot turns it 1.5π (270
            // degrees), any other value π/2; r converts radians to degrees, e.g. π/2 gives 90. The
            // rotation pivots on the screen box centre, and the restore below pairs with this save
            // only when doRot is set.
            if (DiagramView.performance.ROT_TEXT && s.txtRotate && n.tRot != 0 && (n.tRot != 2))
            {
                float f = (n.tRot < 0) ? (float)(Math.PI * 1.5f) : (float)(Math.PI / 2);
                if (f > 0.001)
                {
                    doRot = true;
                    float r = 180 * f / (float) Math.PI;
                    draw.canvas.save();
                    draw.canvas.rotate(r, bbt.centerX(), bbt.centerY());
                }
            }

            n.text.fontId = n.style.fontId;

            // A background is painted behind the text only for shape class and id 0 with a visible
            // solid fill (type 0) while fills are drawn; it uses the fill colour and twice the
            // border width.
            if (s.shapeClass == 0 && s.shapeId == 0 &&
                DiagramView.performance.DRAW_FILL &&
                s.bgFill.isVisible() &&
                s.bgFill.type == 0)
                n.text.drawWBackground(draw.canvas, tp, aptX, aptY, s.bgFill.solidColor, s.borderWidth * 2, scale, false, s.padding);
            else
                n.text.draw(draw.canvas, tp, aptX, aptY, scale, s.padding);

            if (doRot)
                draw.canvas.restore();
        }
        else
        {
            // With text drawing off, only a stroked outline of the text box is drawn.
            tp.setStyle(Paint.Style.STROKE);
            n.text.drawBox(draw.canvas, aptX, aptY, scale, tp);
        }
    }

    @Override
    public void drawEdge(DiagramView.DrawContext draw, Edge e)
    {
        EdgeShape shp;
        // The line info is transformed before the path is built, so the path is already in screen
        // coordinates.
        e.lineInfo().transform(tlinfo, draw.viewXform);
        shp = e.getShape();
        shp.buildPath(path, tlinfo, e.style);

        draw.canvas.drawPath(path, e.style.getPaint(EdgeStyle.Mode.PATH, draw.viewXform.scale()));

        // With DRAW_FEDGE off, only the path is drawn and both tips are skipped.
        if (!DiagramView.performance.DRAW_FEDGE)
            return;

        // Tip shape 0 means no tip. A tip is also skipped where the attached node's style
        // suppresses joints; a loose end (null node) still gets its tip.
        if (e.tips[Edge.START].shape != 0)
        {
            if (e.start == null || !e.start.style.getIsJointSuppress()) {
                drawTip(draw, e, Edge.START);
            }
        }
        if (e.tips[Edge.END].shape != 0)
        {
            if (e.end == null || !e.end.style.getIsJointSuppress()) {
                drawTip(draw, e, Edge.END);
            }
        }
    }

    @Override
    public void drawEdgeText(DiagramView.DrawContext draw, Edge e)
    {
        // tlinfo is recomputed here, so this works without drawEdge having run first.
        e.lineInfo().transform(tlinfo, draw.viewXform);
        float scale = draw.viewXform.scale();

        if (DiagramView.performance.DRAW_FEDGE) {
            if (e.tips[Edge.START].hasText()) {
                drawTipText(draw, e, Edge.START);
            }
            if (e.tips[Edge.END].hasText()) {
                drawTipText(draw, e, Edge.END);
            }
        }

        // txtProps holds the label anchor x and y in screen space and, at index 2, the rotation in
        // degrees.
        float[] apt = tlinfo.txtProps;
        if (e.text.text.length() >= 1)
        {
            Paint tp = e.style.getPaint(EdgeStyle.Mode.TEXT, scale);
            float tpx = apt[0];
            float tpy = apt[1];

            // Rotation needs both ROT_TEXT and rot > 0, but the scaled txtOffs shift applies
            // whenever rot > 0. The save here and the restore below use the same test, so the
            // canvas state stays balanced.
            if (DiagramView.performance.ROT_TEXT && e.style.text.rot > 0)
            {
                draw.canvas.save();
                draw.canvas.rotate( apt[2], apt[0], apt[1] );
            }
            if (e.style.text.rot > 0)
            {
                tpx += e.txtOffs[0] * scale;
                tpy += e.txtOffs[1] * scale;
            }
            e.text.fontId = e.style.text.fontId;
            if (DiagramView.performance.DRAW_TEXT) {
                e.text.setAlign( e.style.text.justify );
                int bgCol = draw.bgColor;
                // The view's background colour fills behind the label, hiding the line underneath.
                e.text.drawWBackground(draw.canvas, tp, tpx, tpy, bgCol, Edge.settings.TEXT_PAD, scale, true, 0);
            } else {
                e.text.drawBox(draw.canvas, tpx, tpy, scale, tp);
            }
            if (DiagramView.performance.ROT_TEXT && e.style.text.rot > 0)
            {
                draw.canvas.restore();
            }
        }
    }

    private void drawTip(DiagramView.DrawContext draw, Edge e, int which)
    {
        Tip tip = e.tips[which];

        // Only four values are transformed, and the tip is drawn by the Tip.shapes entry indexed
        // by its shape number.
        draw.viewXform.transformList(tmpCoords, tip.ptCache, 4);
        Tip.shapes[tip.shape].draw(draw, tmpCoords, e.style, draw.viewXform.scale(), which);
    }

    private void drawTipText(DiagramView.DrawContext draw, Edge e, int which)
    {
        Tip tip = e.tips[which];
        float scale = draw.viewXform.scale();
        // The pivot is the tip's first cached point. txtCoords[0] and [1] are model-unit offsets,
        // scaled to screen units, and [2] is a rotation in degrees about the pivot.
        float pivotX = draw.viewXform.transformX( tip.ptCache[0] );
        float pivotY = draw.viewXform.transformY( tip.ptCache[1] );
        float x = pivotX + tip.txtCoords[0] * scale;
        float y = pivotY + tip.txtCoords[1] * scale;
        float rot = tip.txtCoords[2];

        if (DiagramView.performance.ROT_TEXT && rot != 0)
        {
            draw.canvas.save();
            draw.canvas.rotate( rot, pivotX, pivotY );
        }

        if (DiagramView.performance.DRAW_TEXT)
        {
            Paint pnt = e.style.getPaint(EdgeStyle.Mode.TEXT, scale);
            // Paint.descent() is a positive distance below the baseline, so subtracting it raises
            // the text until its descenders end at the anchor.
            y -= pnt.descent();
            tip.text.setAlign( tip.textProps.justify );
            tip.text.fontId = tip.textProps.fontId;
            int bgCol = draw.bgColor;
            tip.text.drawWBackground(draw.canvas, pnt, x, y, bgCol, Edge.settings.TEXT_PAD, scale, true, 0);
        }
        else
        {
            Paint pnt = e.style.getPaint(EdgeStyle.Mode.TEXT, scale);
            pnt.setStyle( Paint.Style.STROKE );
            tip.text.drawBox(draw.canvas, x, y, scale, pnt );
        }

        if (DiagramView.performance.ROT_TEXT && rot != 0)
        {
            draw.canvas.restore();
        }
    }

    @Override
    public void drawNodeStyle(DiagramView.DrawContext draw, NodeStyle ns, float x, float y, float w, float h, float scale)
    {
        // The requested zoom cap is kept to compare with the zoom focusBox actually picks.
        float inscale = scale;
        Node tmp;

        if (ns.getShape().isFrameOnly())
            tmp = tmpFrame;
        else
            tmp = tmpNode;

        tmp.setStyle(ns);
        tmp.setText(ns.name);
        // Only the frame is sized from its text and recalculated before its extrema are read.
        if (tmp == tmpFrame) {
            tmpFrame.setSizeFromText();
            tmpFrame.recalc(true);
        }

        tmpStyleVw.setWH(w, h);
        // Fits the node's extrema into w×h at no more than scale, then shifts the result to x,y.
        // For example, w = 100 and an extrema width of 200 give scale1 = 0.5.
        tmpStyleVw.focusBox(tmp.getExtrema(true), scale);
        float scale1 = tmpStyleVw.scale();
        tmpStyleVw.moveBy(x, y);
        // The caller's transform is restored after drawing, so its view is unchanged.
        ViewTransform orig = draw.viewXform;
        draw.viewXform = tmpStyleVw;
        drawNode(draw, tmp);
        draw.viewXform = orig;

        // the preview had to be scaled down to fit: mark the corner with a small cross
        if (inscale != scale1)
        {
            // Marks a shrunken preview: an 8*inscale square in the bottom-right corner is filled
            // with the background colour, and a plus of two strokes is drawn through its centre.
            Paint t = new Paint();
            t.setColor(draw.bgColor);
            t.setStrokeWidth(2 * inscale);
            t.setStyle(Paint.Style.FILL);
            draw.canvas.drawRect(x + w - 8*inscale, y+h-8*inscale, x+w, y+h, t);
            t.setStyle(Paint.Style.STROKE);
            t.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
            draw.canvas.drawLine(x + w - 8*inscale/2, y+h-8*inscale, x+w - 8*inscale/2, y+h, t);
            draw.canvas.drawLine(x + w - 8*inscale, y+h - 8*inscale/2, x+w, y+h - 8*inscale/2, t);
        }
    }

    @Override
    public void drawEdgeStyle(DiagramView.DrawContext draw, EdgeStyle es, float x, float y, float w, float h, float scale)
    {
        // The scratch edge runs from half the start tip's size to w,h less half the end tip's
        // size, divided by scale so the tips land inside the box once drawn at that scale; tip
        // size 10 at scale 2 puts the start at (2.5, 2.5).
        Edge.LineInfo linfo = tedge.getRawLineInfo();

        linfo.setNumPts(2);
        linfo.setPt(0, es.tip[0].size / 2f / scale, es.tip[0].size / 2f / scale);
        linfo.setPt(1, w / scale - es.tip[1].size / 2f / scale, h / scale - es.tip[1].size / 2f / scale);
        // The line shape computes the geometry from the two points before the text and tips are
        // recalculated from it.
        Edge.shapes[es.lineShape].calcLineInfo(linfo, es);

        tedge.style = es;
        tedge.text.set(es.name);
        tedge.recalcText(1);
        tedge.recalcTips(false);

        tmpStyleVw.setWH(w, h);
        tmpStyleVw.focusBox(tedge.getExtrema(true), scale);
        float scale1 = tmpStyleVw.scale();
        tmpStyleVw.moveBy(x, y);
        ViewTransform orig = draw.viewXform;
        draw.viewXform = tmpStyleVw;
        drawEdge(draw, tedge);
        drawEdgeText(draw, tedge);

        // For line shape 2, faint lines at a third of the alpha are drawn from tlinfo, which
        // drawEdgeText left in screen space: tipMode 1 or 3 draws a vertical at the first point's
        // x, and 2 or 3 draws one at the second point's x, each spanning both y values.
        if (es.lineShape == 2) {
            Paint p = es.getPaint(EdgeStyle.Mode.LINE, scale1);
            p.setAlpha(p.getAlpha() / 3);
            if (es.tipMode == 3 || es.tipMode == 1)
                draw.canvas.drawLine(tlinfo.pts[0], tlinfo.pts[1], tlinfo.pts[0], tlinfo.pts[3], p);
            if (es.tipMode == 3 || es.tipMode == 2)
                draw.canvas.drawLine(tlinfo.pts[2], tlinfo.pts[3], tlinfo.pts[2], tlinfo.pts[1], p);
        }

        // Restored only after the extra lines, which come from tlinfo in screen space.
        draw.viewXform = orig;
    }
}
