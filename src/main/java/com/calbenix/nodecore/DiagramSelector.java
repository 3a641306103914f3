package com.calbenix.nodecore;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

public class DiagramSelector extends DiagramEventHandler {
    public DiagramSelector() {
        super(4);
    }

    @Override
    public boolean onTap(Event e, boolean dbl) {
        boolean res =  select(e.x, e.y, e, Selection.Mode.REPLACE_IF_NEW);
        // A tap that hits nothing clears the whole selection.
        if (!res) e.selection().clear();
        return res;
    }

    public boolean select(float x, float y, Event ev, Selection.Mode mode) {
        //find the edge, if one is near the touch
        float edgeSlop = DiagramView.settings.EDGE_RANGE * DiagramView.settings.EDGE_RANGE / (ev.xform().scale() * ev.xform().scale());

        Node n = null;
        // Lookup order is: edges above nodes, then the node under the point, then edges below
        // nodes when no node or a type 2 node was hit. Any edge hit wins over the node.
        Edge e = ev.editor().findEdge(x, y, edgeSlop, Edge.Z_ABOVE);

        if (e == null) {
            n = ev.editor().findNode(x, y, 0f);
        }

        if ((n == null || n.type() == 2) && e == null) {
            e = ev.editor().findEdge(x, y, edgeSlop, Edge.Z_BELOW);
        }
        if (e != null) n = null;

        //if we are toggling selection on (tapping twice on the same node)
        boolean nWasInSelection = ev.selection().contains(n);

        ev.selection().select(n, mode);

        //the node was tapped again while selected, so toggle the selection mode
        if (n != null && nWasInSelection) {
            toggleSelect(ev.selection());
        }

        //set the active edge if we have one
        if (e != null) {
            ev.selection().select(e, mode);
        } else if (n == null) {
            //nothing selected, clear the active edge
            ev.selection().clearActiveEdge();
        }

        return n != null || e != null;
    }

    /**
     * In frame mode, a pending parent change is cancelled first; otherwise the frame is dropped or
     * isolated. Outside frame mode, the change-parent flag flips only when nodes are selected, and
     * parents are recomputed when it turns on.
     */
    public void toggleSelect(Selection selection) {
        if (selection.frameMode()) {
            if (selection.activeNode != selection.activeFrame) {
                if (selection.changeParent && selection.parents.size() > 0) {
                    selection.changeParent = false;
                } else {
                    selection.deselectFrame();
                }
            } else {
                if (selection.changeParent && selection.parents.size() > 0) {
                    selection.changeParent = false;
                } else {
                    if (selection.nodes.size() > 1) {
                        // When other nodes are selected too, the frame is isolated. Otherwise the
                        // selection is reset to just that frame.
                        selection.isolateFrame();
                    } else {
                        //frame is the only active node
                        Node n = selection.activeFrame;
                        selection.clear();
                        selection.add(n);
                    }
                }
            }
        } else {
            if (selection.hasNodes()) selection.changeParent = !selection.changeParent;
            if (selection.changeParent) {
                selection.setParents();
            }
        }
    }
}
