/*
 * Base for painting a diagram. draw fills the background, then paints the layers listed in
 * dc.visibleData in a fixed order: frames, edges below nodes, nodes, the remaining edges, and edge
 * text last. Subclasses supply the per-element drawing primitives.
 */
package com.calbenix.nodecore;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

public abstract class DiagramRenderer {
    /**
     * SRC mode writes source pixels in place of what is on the canvas rather than blending with
     * it.
     */
    public static PorterDuffXfermode replaceMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    public void drawBackground(DiagramView.DrawContext draw) {
        // A fully transparent background skips the fill, leaving the canvas as it is.
        if (Color.alpha(draw.bgColor) > 0) draw.canvas.drawColor(draw.bgColor);
    }

    public void draw(DiagramView.DrawContext draw, DiagramContext dc) {
        drawBackground(draw);

        //draw frames
        for (Node n : dc.visibleData.frames) {
            drawNode(draw, n);
        }

        //draw edges that lie below the nodes
        for (Edge e : dc.visibleData.edges) {
            // Edges that are neither offset nor above nodes go under the nodes. The opposite test
            // in the later loop means each edge's line is drawn exactly once.
            if (!e.isOffset() && !e.aboveNodes()) {
                drawEdge(draw, e);
            }
        }

        //draw nodes
        for (Node n : dc.visibleData.nodes) {
            drawNode(draw, n);
        }

        //draw edges above the nodes, and all edge text
        for (Edge e : dc.visibleData.edges) {
            if (e.isOffset() || e.aboveNodes()) {
                drawEdge(draw, e);
            }
            // Text is drawn for every edge, whichever pass drew its line, after the nodes so
            // labels stay on top.
            drawEdgeText(draw, e);
        }
    }

    public abstract void drawNode(DiagramView.DrawContext draw, Node n);

    public abstract void drawEdge(DiagramView.DrawContext draw, Edge e);

    public abstract void drawNodeStyle(DiagramView.DrawContext draw, NodeStyle s, float x, float y, float w, float h, float outset);

    public abstract void drawEdgeStyle(DiagramView.DrawContext draw, EdgeStyle s, float x, float y, float w, float h, float outset);

    public abstract void drawEdgeText(DiagramView.DrawContext draw, Edge e);
}
