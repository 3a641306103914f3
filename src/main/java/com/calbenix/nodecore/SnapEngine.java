/*
 * Runs pluggable snappers that pull a dragged node or control point onto nearby targets. A start
 * call fills the shared SnapContext with candidate nodes and edges and calls startSnap on each
 * snapper for the drag type. Snap calls then ask the same snappers in order and return the first
 * valid position. A start call must come before its matching snap call; the end call clears the
 * snapping flag and the debug draw buffer.
 */
package com.calbenix.nodecore;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.snappers.BasicTipSnapper;
import com.calbenix.nodecore.snappers.ContextPointSnapper;
import com.calbenix.nodecore.snappers.EdgeAxisSnapper;
import com.calbenix.nodecore.snappers.EdgeCommonSnapper;
import com.calbenix.nodecore.snappers.EdgeGhostSnapper;
import com.calbenix.nodecore.snappers.NodeAxisSnapper;
import com.calbenix.nodecore.snappers.NodeCornerSnapper;
import com.calbenix.nodecore.snappers.NodeSizeSnapper;
import com.calbenix.nodecore.snappers.TipMultiSnapper;

import java.util.ArrayList;

public class SnapEngine {
    /**
     * Offered to snappers, which handle hysteresis themselves; nothing in this engine reads it.
     */
    public static float HYSTERESIS = 0.5f;

    public static abstract class Snapper {
        public abstract void startSnap(float x, float y);
        /* quick-relative distance to the snap. returns negative value if snap is invalid at those
         * coordinates. the snapped coordinates are written to out.
         * hysteresis is your responsibility; there is a constant available for this
         */
        public abstract float snap(float out[], float x, float y, float tolerance);
    }

    /**
     * A single instance is handed to every snapper when it is built and refilled at each start
     * call, so snappers see the current candidates without holding their own copies. Its accessors
     * go through dc, which starts null, so setDiagramContext must run before any start call.
     */
    public static class SnapContext {
        public SimpleDrawBuffer buffer; /* for things that you need to visualize for debugging */
        public DiagramContext dc;
        /* not using a HashSetMulti because each item in such a collection must also be a key, that is what makes them hashable, and it's a space waster to have the
         * k-v mapping for each item i want hashes for */
        public ArrayList<Node> nodes;
        public ArrayList<Edge> edges;
        public Edge activeEdge;
        public Node activeNode;
        public ControlPoint activeCpt;

        public boolean snapped;

        public SnapContext() {
            dc = null;
            buffer = new SimpleDrawBuffer();
            nodes = new ArrayList<>();
            edges = new ArrayList<>();
            activeEdge = null;
            activeNode = null;
            activeCpt = null;
            snapped = false;
        }

        public Selection selection() {
            return dc.editor.getSelection();
        }
        public DiagramEditor.NodeEdgeCache snapSession() { return dc.editor.snapSession; }
        /* not sure if i need this with the existence of snapSession */
        public DiagramData visible() {
            return dc.visibleData;
        }
        public ViewTransform xform() {
            return dc.viewXform;
        }
    }

    public SnapContext sContext;
    public boolean snapping;

    ArrayList<Snapper> nodeSnappers;
    /**
     * A list's position is the control point type it serves, so ctrlSnap and startCtrlSnap fail
     * with an index error for any type outside 0 to 6.
     */
    ArrayList<ArrayList<Snapper>> ctrlSnappers; // keyed by ControlPoint type

    public SnapEngine() {
        sContext = new SnapContext();

        initSnappers();
    }

    public void setDiagramContext(DiagramContext dc) {
        sContext.dc = dc;
    }

    public boolean isActive() { return snapping; }

    public void initSnappers() {
        nodeSnappers = new ArrayList<>();
        ctrlSnappers = new ArrayList<>();

        nodeSnappers.add(new ContextPointSnapper(sContext));
        nodeSnappers.add(new NodeAxisSnapper(sContext));

        // Add lists strictly in index order; inserting or reordering changes which control point
        // type maps to which snappers.
        ctrlSnappers.add(new ArrayList<Snapper>()); // 0
        ctrlSnappers.get(0).add(new EdgeGhostSnapper(sContext));
        ctrlSnappers.get(0).add(new EdgeCommonSnapper(sContext));
        ctrlSnappers.get(0).add(new EdgeAxisSnapper(sContext));
        ctrlSnappers.add(new ArrayList<Snapper>()); // 1
        ctrlSnappers.get(1).add(new NodeCornerSnapper(sContext));
        ctrlSnappers.add(new ArrayList<Snapper>()); // 2
        ctrlSnappers.get(2).add(new NodeSizeSnapper(sContext));
        ctrlSnappers.add(new ArrayList<Snapper>()); // 3
        ctrlSnappers.get(3).add(new BasicTipSnapper(sContext));
        ctrlSnappers.get(3).add(new TipMultiSnapper(sContext));
        ctrlSnappers.add(new ArrayList<Snapper>()); // 4
        // Types 4 and 5 reuse the very snapper objects of types 1 and 2, and type 6 reuses the
        // node snapper list, so state set by startSnap is shared among those types.
        ctrlSnappers.get(4).add(ctrlSnappers.get(1).get(0));
        ctrlSnappers.add(new ArrayList<Snapper>()); // 5
        ctrlSnappers.get(5).add(ctrlSnappers.get(2).get(0));
        ctrlSnappers.add(nodeSnappers); // 6
    }

    public void startNodeSnap(float x, float y) {
        sContext.snapped = false;
        Selection selection = sContext.selection();

        /* unless snapping to the active node is enabled, the active node is only used as
         * context when a single node is selected */
        if(!DiagramView.settings.SNAP_ACTIVE && selection.nodes.size() >= 2)
            sContext.activeNode = null;
        else
            sContext.activeNode = selection.activeNode;

        // Candidates come from the snap session when it is populated, otherwise from the visible
        // nodes and frames. The selected nodes are then removed, and their parent frames too when
        // changeParent is set, so the dragged content never snaps to itself or its enclosing
        // frames.
        sContext.nodes.clear();
        if(sContext.snapSession().populated) {
            sContext.nodes.addAll(sContext.snapSession().nodes);
        }
        else {
            sContext.nodes.addAll(sContext.visible().nodes);
            sContext.nodes.addAll(sContext.visible().frames);
        }
        sContext.nodes.removeAll(selection.nodes);
        if(selection.changeParent)
            sContext.nodes.removeAll(selection.parents);

        for(int i = 0; i < nodeSnappers.size(); i++)
        {
            nodeSnappers.get(i).startSnap(x,y);
        }

        snapping = true;
    }

    public boolean nodeSnap(float[] out, float x, float y, float dist) {
        float qdist;
        // 10e5f is 1,000,000. The loop stops at the first hit, so the first snapper in list order
        // with a distance from 0 up to 1,000,000 wins, not the nearest. Example: if
        // ContextPointSnapper returns 4 and NodeAxisSnapper would return 1, the context point
        // position is used.
        float best = 10e5f;
        float[] tmp = {0.0f, 0.0f};
        boolean snapped = false;

        for(int i = 0; i < nodeSnappers.size(); i++)
        {
            qdist = nodeSnappers.get(i).snap(tmp, x, y, dist);
            if(qdist >= 0.0f && qdist < best)
            {
                out[0] = tmp[0]; out[1] = tmp[1];
                snapped = true;
                break;
            }
        }

        // When no snapper succeeds, out keeps its incoming values and only the flag reports the
        // miss.
        sContext.snapped = snapped;
        return snapped;
    }

    public void endNodeSnap() {
        stopSnapping();
    }

    /* collects the snap context the control point's type asks for and starts the snappers
     * registered for that type */
    public void startCtrlSnap(ControlPoint cpt, float x, float y) {
        sContext.snapped = false;
        Selection selection = sContext.selection();

        // Each uses flag on the control point decides which parts of the context are rebuilt for
        // this drag.
        if(cpt.usesEdges()) {
            sContext.edges.clear();
            if(sContext.snapSession().populated) {
                sContext.edges.addAll(sContext.snapSession().edges);
            }
            else {
                sContext.edges.addAll(sContext.visible().edges);
            }
            sContext.edges.removeAll(selection.edges);
        }

        if(cpt.usesActiveEdge())
            sContext.activeEdge = selection.activeEdge;

        if(cpt.usesNodes()) {
            sContext.nodes.clear();
            if(sContext.snapSession().populated) {
                sContext.nodes.addAll(sContext.snapSession().nodes);
            }
            else {
                sContext.nodes.addAll(sContext.visible().nodes);
                sContext.nodes.addAll(sContext.visible().frames);
            }
            sContext.nodes.removeAll(selection.nodes);
            if(selection.changeParent)
                sContext.nodes.removeAll(selection.parents);
        }

        if(cpt.usesActiveNode()) {
            sContext.activeNode = selection.activeNode;
        }

        sContext.activeCpt = cpt;

        // The control point type picks the snapper list that startSnap runs on here and that
        // ctrlSnap later queries.
        ArrayList<Snapper> snappers = ctrlSnappers.get(cpt.type());

        for(int i = 0; i < snappers.size(); i++)
        {
            snappers.get(i).startSnap(x,y);
        }

        snapping = true;
    }

    public boolean ctrlSnap(float[] out, ControlPoint cpt, float x, float y, float dist) {
        float qdist;
        float best = 10e5f;
        boolean snapped = false;
        float[] tmp = {0.0f, 0.0f};

        ArrayList<Snapper> snappers = ctrlSnappers.get(cpt.type());

        for(int i = 0; i < snappers.size(); i++)
        {
            // Same first-valid-wins rule as nodeSnap, applied to the snappers for this control
            // point type.
            qdist = snappers.get(i).snap(tmp, x, y, dist);
            if(qdist >= 0.0f && qdist < best)
            {
                out[0] = tmp[0]; out[1] = tmp[1];
                snapped = true;
                break;
            }
        }

        sContext.snapped = snapped;
        return snapped;
    }


    public void endCtrlSnap() {
        stopSnapping();
    }

    public void stopSnapping() {
        snapping = false;
        // Clearing the buffer drops any debug shapes the snappers drew during the session.
        sContext.buffer.clear();
    }

    enum Side { NONE, TOP, RIGHT, BOTTOM, LEFT }
}
