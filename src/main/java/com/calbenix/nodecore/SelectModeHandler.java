/*
 * Turns selection-mode input into selection changes. A tap picks the edge or node under the point
 * and toggles it; if nothing is hit, the mode is disabled. A drag creates a SelectRect in
 * onDragStart, feeds it each move, and finishes it in onDragEnd. selectRect is non-null only
 * between drag start and end or cancel, and onDraw draws its progress only then.
 */
package com.calbenix.nodecore;

import com.calbenix.nodecore.command.SelectRect;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

public class SelectModeHandler extends DiagramEventHandler {
    SelectRect selectRect = null;
    /**
     * Overwritten from SELECT_ADD at every drag start, so setRectAdd lasts only until the next
     * drag.
     */
    boolean rectAdd = true;

    public SelectModeHandler() {
        super(13);
    }

    public void setRectAdd(boolean yes) {
        rectAdd = yes;
    }

    @Override
    public boolean onTap(Event e, boolean secondary)
    {
        if (!select(e.x, e.y, e, Selection.Mode.TOGGLE))
        {
            disable();
        }
        return true;
    }

    /**
     * Searches in order: edges above nodes, then nodes, then edges below only if no node or a type
     * 2 node was hit. A found edge wins over any node. Returns true when something was hit.
     */
    public boolean select(float x, float y, Event ev, Selection.Mode mode) {
        // A squared screen range divided by squared scale gives a diagram-space squared slop; e.g.
        // EDGE_RANGE 20 at scale 2 gives 100.
        float edgeSlop = (DiagramView.settings.EDGE_RANGE*DiagramView.settings.EDGE_RANGE)/(ev.xform().scale()*ev.xform().scale());
        Node n = null;
        Edge e = ev.editor().findEdge(x, y, edgeSlop, Edge.Z_ABOVE);
        if (e == null) {
            n = ev.editor().findNode(x, y, 0);
        }

        if ((n == null || n.type() == 2) && e == null) {
            e = ev.editor().findEdge(x, y, edgeSlop, Edge.Z_BELOW);
        }
        // When an edge was found the node slot gets null, so a frame lying under that edge is not
        // selected.
        ev.selection().select(e == null ? n : null, mode);

        if (e != null) {
            n = null;
            ev.selection().select(e, mode);
        } else if (n == null) { ev.selection().clearActiveEdge(); }

        return n != null || e != null;
    }

    @Override
    public boolean onDragStart(Event e, boolean secondary) {
        rectAdd = DiagramView.settings.SELECT_ADD;
        selectRect = new SelectRect(e.editor(), rectAdd);
        DiagramView.performance.interact(true);

        //begin selection
        selectRect.begin(e);
        return true;
    }

    @Override
    public void onDrag(Event e) {
        if (selectRect != null) selectRect.update(e);
    }

    @Override
    public void onDragEnd(Event e) {
        //finish
        if (selectRect != null) selectRect.finish(e);
        // Clearing the reference ends progress drawing in onDraw.
        selectRect = null;
    }

    /**
     * Drops the rectangle without calling finish; onDraw then stops drawing it.
     */
    @Override
    public void cancel() {
        //cancel all interaction
        selectRect = null;
    }

    @Override
    public boolean allowsSecondaryDrag() {
        return true; //we can drag rects with a secondary touch
    }

    @Override
    public void onDraw(DiagramView.DrawContext draw, DiagramContext dc) {
        if (selectRect != null) {
            selectRect.drawProgress(draw.canvas, dc.viewXform);
        }
    }
}
