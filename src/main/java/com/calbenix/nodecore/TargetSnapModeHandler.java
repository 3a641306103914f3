package com.calbenix.nodecore;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

public class TargetSnapModeHandler extends DiagramEventHandler {
    boolean rectAdd = true;

    public TargetSnapModeHandler()
    {
        super(4);
    }

    @Override
    public boolean onTap(Event e, boolean dbl)
    {
        float edgeSlop = DiagramView.settings.EDGE_RANGE;
        // EDGE_RANGE is squared here while SELECT_SLOP is not, so it is divided by the squared scale.
        edgeSlop = (edgeSlop * edgeSlop) / (e.xform().scale() * e.xform().scale());
        float nodeSlop = DiagramView.settings.SELECT_SLOP / e.xform().scale();

        Edge ed = null;
        Node n = null;

        // edges drawn above nodes first, then nodes and frames, then edges below
        ed = e.visibleData().findEdge(e.x, e.y, edgeSlop, Edge.Z_ABOVE);

        if (ed == null)
            n = e.visibleData().findNodeOrFrame(e.x, e.y, nodeSlop);

        if (n != null)
            e.editor().snapSession.toggle(n);
        else if (ed == null)
            ed = e.visibleData().findEdge(e.x, e.y, edgeSlop, Edge.Z_BELOW);

        if (ed != null)
            e.editor().snapSession.toggle(ed);

        // A tap that hits nothing clears the whole snap selection and leaves this mode.
        if (n == null && ed == null)
        {
            e.editor().snapSession.clear();
            disable();
        }

        return true;
    }
}
