/*
 * Draws the diagram in edit mode. It fills the background, then draws layers in order: frames,
 * edges below nodes, nodes, and finally offset or above-node edges with all edge text. Selection
 * highlights go between these layers, so an edge's highlight lands under or over nodes depending
 * on where its tips sit. After the content it adds parent hover outlines, a selection-bounds box,
 * the active node or frame outline, visible control points, terminal crosses and snap guides. The
 * static scratch objects and the inherited tlinfo, path and replaceMode are reused on every call,
 * so calls must not overlap.
 */
package com.calbenix.nodecore;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

public class EditingRenderer extends StandardRenderer {
    /**
     * Scratch rectangle shared by all instances; its contents are meaningful only right after the
     * method that filled it.
     */
    private static RectF tmpRect = new RectF();
    /**
     * Scratch point as {x, y}, filled in diagram coordinates and then overwritten in place with
     * view coordinates.
     */
    private static float[] tmpTermPt = new float[]{0f,0f};

    //Selection drawing
    public void drawNodeSelect(DiagramView.DrawContext draw, Node n) {
        // Culls nodes whose diagram-space box misses the visible region before doing any transform
        // or drawing.
        if (RectF.intersects(n.bbox, draw.viewXform.view)) {
            tmpRect = draw.viewXform.transformed(n.bbox);
            // The negative inset grows the box outward by the scaled border plus a fixed padding;
            // e.g. border 2 at scale 1.5 with padding 4 gives offs -7, widening each side by 7
            // pixels.
            float offs = -(n.style.borderWidth * draw.scale() + DiagramView.theme.SELECT_PADDING);
            tmpRect.inset(offs, offs);

            Paint p = DiagramView.theme.getPaint(DiagramView.Theme.SELECTED_NODE);
            draw.canvas.drawRect(tmpRect, p);

            // For type 2 nodes, handled as FrameNode, the band between the outer highlight and the
            // child area is also filled.
            if (n.type() == 2) {
                FrameNode fn = (FrameNode)n;
                RectF cb = draw.viewXform.transformed(fn.childBounds);
                // A positive inset shrinks the child area, so the filled band reaches EXTRA_EDGE
                // times scale pixels into the child bounds.
                cb.inset(FrameNode.settings.EXTRA_EDGE*draw.scale(), FrameNode.settings.EXTRA_EDGE*draw.scale());

                p = DiagramView.theme.getPaint(DiagramView.Theme.SELECTED_FRAME);
                p.setStyle(Paint.Style.FILL);
                // Four strips form a ring: the top and bottom strips span the full width, while
                // the left and right strips cover only the child area's height, so corners are
                // painted once.
                draw.canvas.drawRect(tmpRect.left,tmpRect.top,tmpRect.right,cb.top, p);
                draw.canvas.drawRect(tmpRect.left,cb.bottom,tmpRect.right,tmpRect.bottom, p);

                draw.canvas.drawRect(tmpRect.left,cb.top,cb.left,cb.bottom, p);
                draw.canvas.drawRect(cb.right,cb.top,tmpRect.right,cb.bottom, p);
            }

            p.setPathEffect(null);
        }
    }

    /**
     * Transforms the node box into tmpRect and grows it by offset pixels per side; a negative
     * offset shrinks it.
     */
    public void drawOutline(DiagramView.DrawContext draw, Node n, float offset, Paint paint) {
        if (RectF.intersects(n.bbox, draw.viewXform.view)) {
            draw.viewXform.transform(tmpRect, n.bbox);
            tmpRect.inset(-offset, -offset);
            draw.canvas.drawRect(tmpRect, paint);
        }
    }

    /**
     * Draws a halo by stroking the edge path wide in the selection colour, then repainting the
     * centre in the background colour. The edge is drawn if either end node's box is visible.
     */
    public void drawEdgeSelect(DiagramView.DrawContext draw, Edge e) {
        ViewTransform view = draw.viewXform;
        if (RectF.intersects(e.start.bbox, view.view) || RectF.intersects(e.end.bbox, view.view)) {
            Paint p = DiagramView.theme.getPaint(DiagramView.Theme.SELECTED_EDGE);

            float origwidth = p.getStrokeWidth();
            // The halo width is the edge width plus the paint's own width, scaled; e.g. width 2,
            // paint width 3 and scale 2 give 10 pixels.
            p.setStrokeWidth((e.style.width + origwidth) * view.scale());
            e.lineInfo().transform(tlinfo, view);
            e.getShape().buildPath(path, tlinfo, e.style);
            draw.canvas.drawPath(path, p);
            // The second pass uses the edge's own scaled width, so the cut-out matches the edge
            // line and only the rim stays coloured.
            p.setStrokeWidth(e.style.width * view.scale());

            int bgCol = draw.bgColor;
            p.setColor(bgCol);
            p.setXfermode(replaceMode);
            draw.canvas.drawPath(path, p);
            // Resets the transfer mode so later draws with this paint composite normally.
            p.setXfermode(null);
        }
    }

    /**
     * Shows the snap engine's buffer while snapping is active. When snapping is enabled and the
     * session has candidates, it also outlines each candidate node and overlays each candidate
     * edge.
     */
    public void drawSnaps(DiagramView.DrawContext draw, DiagramContext dc) {
        if (dc.editor.getSnapEngine().snapping) {
            dc.editor.getSnapEngine().sContext.buffer.draw(draw.canvas, DiagramView.theme.getPaint(DiagramView.Theme.SNAP));
        }

        if (DiagramView.settings.SNAP_ON && dc.editor.snapSession.populated) {
            Paint pnt = DiagramView.theme.getPaint(DiagramView.Theme.SNAP);

            for (Node n : dc.editor.snapSession.nodes) {
                tmpRect.set(n.bbox);
                draw.viewXform.transform(tmpRect);

                // A positive inset shrinks each candidate outline by half the snap distance on
                // every side.
                tmpRect.inset(DiagramView.settings.SNAP_DISTANCE/2.f,DiagramView.settings.SNAP_DISTANCE/2.f);

                draw.canvas.drawRect(tmpRect, pnt);
            }

            for (Edge e : dc.editor.snapSession.edges) {
                pnt = DiagramView.theme.getPaint(DiagramView.Theme.SELECTED_EDGE);
                pnt.setColor(DiagramView.theme.getColor(DiagramView.Theme.SNAP));
                pnt.setStrokeWidth(pnt.getStrokeWidth()*2);
                drawEdgeOverlay(draw.canvas, draw.viewXform, e, pnt);
            }
        }
    }

    /**
     * Uses the same visibility rule as drawEdgeSelect and builds the path into the inherited
     * scratch objects.
     */
    private void drawEdgeOverlay(Canvas canvas, ViewTransform view, Edge e, Paint paint) {
        if (RectF.intersects(e.start.bbox, view.view) || RectF.intersects(e.end.bbox, view.view)) {
            e.lineInfo().transform(tlinfo, view);
            e.getShape().buildPath(path, tlinfo, e.style);
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Marks each terminal, numbered 1 to num, with an X; nodes with no terminals draw nothing.
     */
    public static void drawNodeTerminals(Canvas canvas, ViewTransform xform, Node n) {
        int num = n.numTerminals();
        if (num >= 1) {
            Paint p = DiagramView.theme.getPaint(DiagramView.Theme.SNAP);
            p.setColor(DiagramView.theme.getColor(DiagramView.Theme.HOVER));

            // The arm length is in screen pixels and does not follow zoom; e.g. CTRL_RANGE 40
            // gives sz 10, so each X spans 20 pixels square.
            float sz = DiagramView.settings.CTRL_RANGE*.25f;
            int i;
            for (i = 1; i < num+1; ++i) {
                n.getTerminalPt(tmpTermPt, i);
                xform.transform(tmpTermPt, tmpTermPt);
                canvas.drawLine(tmpTermPt[0]-sz, tmpTermPt[1]-sz, tmpTermPt[0]+sz, tmpTermPt[1]+sz, p);
                canvas.drawLine(tmpTermPt[0]-sz, tmpTermPt[1]+sz, tmpTermPt[0]+sz, tmpTermPt[1]-sz, p);
            }
        }
    }

    public static void drawTerminals(Canvas canvas, ViewTransform xform, DiagramContext dc) {
        int i;
        for (i = 0; i < dc.visibleData.nodes.size(); ++i) {
            drawNodeTerminals(canvas, xform, dc.visibleData.nodes.get(i));
        }

        for (i = 0; i < dc.visibleData.frames.size(); ++i) {
            drawNodeTerminals(canvas, xform, dc.visibleData.frames.get(i));
        }
    }

    @Override
    public void draw(DiagramView.DrawContext draw, DiagramContext dc) {
        Selection selection = dc.editor.getSelection();
        int i;

        // Fills only a background with nonzero alpha; a fully transparent one leaves the canvas as
        // it was.
        if (Color.alpha(draw.bgColor) > 0) {
            draw.canvas.drawColor(draw.bgColor);
        }

        //draw node frames
        for (Node n : dc.visibleData.frames) {
            drawNode(draw, n);
        }

        //pre-draw edge selection
        if (selection != null) {
            // Halos drawn here sit under the nodes drawn later, so nodes cover them.
            for (Edge e : selection.edges) {
                //only edges whose tips both sit at the ends are highlighted below the nodes
                if (!(e.style.tip[Edge.START].offs < 0.99) && !(e.style.tip[Edge.END].offs < 0.99)) {
                    drawEdgeSelect(draw, e);
                }
            }
        }

        //draw edges below nodes
        for (Edge e : dc.visibleData.edges) {
            // This test and the one in the later edge loop are complements, so each visible edge
            // is drawn once.
            if (!e.isOffset() && !e.aboveNodes()) {
                drawEdge(draw, e);
            }
        }

        //draw nodes
        for (Node n : dc.visibleData.nodes) {
            drawNode(draw, n);
        }

        //highlight selected nodes and edges over top
        if (selection != null) {
            for (Node n : selection.nodes) {
                drawNodeSelect(draw, n);
            }

            for (Edge e : selection.edges) {
                //edges with a tip away from the end are highlighted above the nodes
                if (!(e.style.tip[Edge.START].offs >= 0.99) || !(e.style.tip[Edge.END].offs >= 0.99)) {
                    drawEdgeSelect(draw, e);
                }
            }
        }

        //draw offset edges + edges above nodes
        for (Edge e : dc.visibleData.edges) {
            if (e.isOffset() || e.aboveNodes()) {
                drawEdge(draw, e);
            }
            // Text for every visible edge is drawn after that edge's line, in the last edge layer.
            drawEdgeText(draw, e);
        }

        //parents
        if (selection.changeParent && (selection.hasNodes() || selection.activeEdge != null)) {
            for (Node pn : selection.parents) {
                // The negative offset grows each parent's outline by its scaled border width.
                float offs = -(pn.style.borderWidth* draw.viewXform.scale());
                pn.drawOutline(draw, offs, DiagramView.theme.getPaint(DiagramView.Theme.HOVER));
            }
        }

        //draw selection bounds
        if (selection.nodes.size() > 0) {
            RectF t = draw.viewXform.transformed(selection.bounds);
            Paint p = DiagramView.theme.getPaint(DiagramView.Theme.SELECTION);
            // Pads the transformed selection bounds by four stroke widths on each side.
            float f = p.getStrokeWidth() * 4;
            t.inset(-f,-f);
            draw.canvas.drawRect(t, p);
        }

        //active node
        if (selection.frameMode()) {
            drawOutline(draw, selection.activeFrame, 0, DiagramView.theme.getPaint(DiagramView.Theme.ACTIVE));
        } else if (selection.activeNode != null) {
            float offs = -(selection.activeNode.style.borderWidth * draw.viewXform.scale() + DiagramView.theme.SELECT_PADDING);
            drawOutline(draw, selection.activeNode, offs, DiagramView.theme.getPaint(DiagramView.Theme.ACTIVE));
        }

        //controls
        if (selection.controlPoints.size() > 0) {
            for(i = 0; i < selection.controlPoints.size(); ++i) {
                // Bit 0 of the visibility flags decides whether a control point shows at the
                // current scale.
                if ((selection.controlPoints.get(i).getVisibility(draw.viewXform.scale()) & 1) != 0) {
                    selection.controlPoints.get(i).draw(draw);
                }
            }
        }

        if (selection.hasEdges()) {
            drawTerminals(draw.canvas, draw.viewXform, dc);
        }

        // Snap guides are drawn last, so they sit above everything else.
        drawSnaps(draw, dc);
    }
}
