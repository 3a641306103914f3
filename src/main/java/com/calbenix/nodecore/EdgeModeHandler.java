/*
 * Holds at most one MakeEdge command in progress. A tap either starts one (begin, then update) or
 * finishes the pending one and emits it. A drag begins the command on drag start, updates it while
 * moving and finishes it on drag end. onDraw shows the edge in progress along with node terminals,
 * and cancel drops any pending edge.
 */
package com.calbenix.nodecore;

import com.calbenix.nodecore.command.MakeEdge;

/**
 * This allows the user to draw a new edge.
 */
public class EdgeModeHandler extends DiagramEventHandler {
    protected MakeEdge makeEdge = null;
    
    public EdgeModeHandler() {
        super(525);
    }
    
    @Override
    public boolean onTap(Event e, boolean nc) {
        if (makeEdge != null) {
            makeEdge.finish(e);
            // A tap-finished edge is emitted only when it changed something; onDragEnd emits
            // unconditionally.
            if (!makeEdge.noOp) {
                e.emitCommand(makeEdge);
            }
            makeEdge = null; 
        } else {
            makeEdge = new MakeEdge(e.editor());
            if (makeEdge.begin(e)) {
                makeEdge.update(e);
            } else {
                makeEdge = null;
                // If begin fails on a tap, the handler switches itself off.
                disable();
            }
        }
        return true;
    }

    @Override
    public boolean onDragStart(Event e, boolean secondary) {
        if (makeEdge == null) {
            makeEdge = new MakeEdge(e.editor());
            if (makeEdge.begin(e)) {
            	// Switches drawing to interaction quality for the drag; this handler never
            	// switches it back.
            	DiagramView.performance.interact(true);
                return true;
            } else
                makeEdge = null;
        }
        // Returns false when a tap-started edge is already pending or begin fails, leaving the
        // drag to others.
        return false;
    }

    @Override
    public void onDrag(Event e) {
        if (makeEdge != null)
            makeEdge.update(e);
    }
    
    protected void onNodeCreated() {
    }

    @Override
    public void onDragEnd(Event e) {
        if (makeEdge != null) {
            makeEdge.finish(e);
            e.emitCommand(makeEdge);
            if (makeEdge.mkNodeCmd != null) {
                // Hook for subclasses; it runs only when the finished command also made a node.
                onNodeCreated();
            }
            makeEdge = null;
        }
    }

    @Override
    public void cancel() {
        makeEdge = null;
    }

    @Override
    public boolean allowsSecondaryDrag() {
        return true;
    }
    
    @Override
    public void onDraw(DiagramView.DrawContext draw, DiagramContext dc) {
        if (makeEdge != null)
            makeEdge.drawProgress(draw.canvas, dc.viewXform);
        
        // Terminals show while drawing an edge, or when the selection holds no edges.
        if (makeEdge != null ||
            !dc.editor.getSelection().hasEdges())
        
            // show terminals while in edge mode
            EditingRenderer.drawTerminals(draw.canvas,dc.viewXform, dc);
    }
}
