package com.calbenix.nodecore;

import android.graphics.RectF;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Tracks the selected nodes and edges of one diagram, the box around the nodes, the active node,
 * edge and frame, and the control points of whichever item is active. Node type 2 is handled as a
 * frame throughout.
 */
public class Selection {
    public enum Mode {
        /* selects the node/edge */
        ADD,
        /* replaces the current selection set with the node/edge */
        REPLACE,
        /* replaces the current selection set with the node/edge if it hasn't been selected */
        REPLACE_IF_NEW,
        /* removes the node/edge from the selection set if it's part of it */
        SUB,
        /* adds the node/edge to the set if it's not selected, otherwise removes it */
        TOGGLE
    }

    /**
     * This reads and resets the flag, so a second call returns false unless something changed in
     * between.
     */
    public boolean hasChanged() {
        boolean out = changed;
        changed = false;
        return out;
    }
    private boolean changed = false;
    /* the diagram we are selecting from */
    Diagram diagram = null;
    // only 1 node within the selection set can be active at a time. The active node in this set is
    // the one under the mouse cursor
    public Node activeNode = null;
    public Edge activeEdge = null;
    // frames can work both as a region of nodes and an actual Node onto themselves so they operate
    // separately from the group of nodes
    public FrameNode activeFrame = null;

    /* nodes that are the "common parent" of the selected contents. for now the only nodes we care
     * about at this level of parenthood are frame nodes, so nodes that have more than 1 parent
     * have that recorded here as well */
    public ArrayList<Node> parents = null;
    /**
     * Set to true each time parents is rebuilt. SnapEngine drops parents from its snap targets
     * only while this is true.
     */
    public boolean changeParent = true;

    /**
     * Clears so that nothing selected from the previous diagram carries over.
     */
    public void setDiagram(Diagram diagram) {
        this.diagram = diagram;
        clear();
    }

    public boolean frameMode() {
        return activeFrame != null;
    }

    /**
     * One list is shared by whichever item is active, so setting or clearing any active item
     * replaces its contents.
     */
    ArrayList<ControlPoint> controlPoints = null;

    /* selected content from the diagram; the currently active node within this set has all of its
     * control points collected */
    public RectF bounds;
    public HashSet<Node>  nodes;
    public HashSet<Edge>  edges;
    private HashSet<Node> parentTmp;

    /**
     * A null diagram leaves the field null, so setDiagram must come before anything that walks
     * layers or collects control points.
     */
    public Selection(Diagram diagram) {
        if(diagram != null)
            this.diagram = diagram;
        bounds    = new RectF();
        nodes     = new HashSet<>();
        edges     = new HashSet<>();
        parents   = new ArrayList<>();
        controlPoints = new ArrayList<>();
        parentTmp = new HashSet<>();
    }

    public final boolean hasNodes() {
        return nodes.size() > 0;
    }
    public final boolean hasEdges(){ return edges.size() > 0; }
    public final boolean empty()   {
        return nodes.size() < 1 && edges.size() < 1;
    }

    public void clear() {
        nodes.clear();
        edges.clear();
        parents.clear();
        controlPoints.clear();
        activeFrame = null;
        activeNode = null;
        activeEdge = null;
        bounds.set(0,0,0,0);
        changed = true;
    }

    public final boolean contains(float x, float y){ return bounds.contains(x,y); }
    public final boolean contains(Node n) { return (nodes.contains(n)); }
    public final boolean contains(Edge e) { return (edges.contains(e)); }

    public void add(Node n) {
        add(n,true,true);
    }
    public void add(Node n, boolean children) {
        add(n, children, true);
    }
    /**
     * When nothing is selected yet, bounds is set rather than unioned, so whatever it held before
     * is discarded. A frame becomes the active frame only when it is the first node selected.
     */
    private void add(Node n, boolean children, boolean isSingle) {
        if(nodes.size() == 0) { // first node being selected
            bounds.set(n.bbox);
            if(n.type() == 2) // frame node
                setActiveFrame((FrameNode)n);
        } else {
            bounds.union(n.bbox);
        }

        // Nodes and edges found inside the frame's box are added without widening bounds.
        if(children && n.type() == 2) {
            diagram.findLayerFor(n).elementsContainedIn(n.bbox, nodes, nodes, edges, null, n, false);
        }
        nodes.add(n);

        if(isSingle) { // avoid this option when adding many nodes, otherwise you get a lot of spurious calls to setParents()
            setActiveNode(n);
            setParents();
        }

        changed = true;
    }

    /**
     * The active node is the first in the given collection's iteration order, which is arbitrary
     * for a hash set. Frames are not made active frames here. An empty collection returns without
     * setting changed.
     */
    public void addNodes(Collection<? extends Node> nodes, boolean active) {
        if(nodes.size() < 1)
            return;

        for(Node n : nodes) {
            if(this.nodes.size() == 0) { // first node being selected
                bounds.set(n.bbox);
            } else {
                bounds.union(n.bbox);
            }
            this.nodes.add(n);
        }
        if(active)
            setActiveNode(nodes.iterator().next());
        setParents();
        changed = true;
    }

    /**
     * Edges never widen bounds. setParents runs only when active is true, by way of setActiveEdge.
     */
    public void addEdges(Collection<Edge> edges, boolean active) {
        if(edges.size() < 1)
            return;

        this.edges.addAll(edges);
        if(active)
            setActiveEdge(edges.iterator().next());
        changed = true;
    }

    /* doesn't change parentage */
    public void setActiveNode(Node n) {
        // Points are collected only when the node differs from the current one, so setting the
        // same node again keeps the old list. Null the field first to force a rebuild.
        if(n != null && n != activeNode) {
            controlPoints.clear();
            n.getControlPoints(controlPoints, diagram, this);
        }
        else if(n == null)
            controlPoints.clear();

        activeNode = n;
        changed = true;
    }
    /* right now active frames still call getControlPoints(), as opposed to refreshing */
    public void setActiveFrame(Node n) {
        // Same rule as setActiveNode. n must be a FrameNode or the cast throws.
        if(n != null && n != activeFrame) {
            controlPoints.clear();
            ((FrameNode)n).getControlPoints(controlPoints, diagram, this);
        }
        else if(n == null)
            controlPoints.clear();

        activeFrame = (FrameNode)n;
        changed = true;
    }
    public void setActiveEdge(Edge e) {
        // Setting the same edge again keeps the current points; the edge's own are collected only
        // if the list is empty.
        if(e != null && e != activeEdge)
            controlPoints.clear();
        else if(e == null)
            controlPoints.clear();

        activeEdge = e;
        if(e != null) {
            if (controlPoints.size() < 1)
                e.getControlPoints(controlPoints);
            // This replaces parents with the frames around this edge, dropping those found for the
            // selected nodes.
            setParents(e);
        }

        changed = true;
    }

    /* rebuild the control points of the active item */
    public void refreshControlPoints() {
        controlPoints.clear();
        // Precedence: a non-frame active node, then the active edge, then a frame active node,
        // then the active frame.
        if(activeNode != null && activeNode.type() != 2) {
            activeNode.getControlPoints(controlPoints, diagram, this);
        }
        else if(activeEdge != null) {
            activeEdge.getControlPoints(controlPoints);
        }
        else if(activeNode != null) {
            activeNode.getControlPoints(controlPoints, diagram, this);
        }
        else if(activeFrame != null) {
            activeFrame.getControlPoints(controlPoints,diagram,this);
        }
    }
    public void clearActiveNode() {
        activeNode = null;
        controlPoints.clear();
        changed = true;
    }
    public void clearActiveFrame() {
        activeFrame = null;
        controlPoints.clear();
        changed = true;
    }
    public void clearActiveEdge() {
        activeEdge = null;
        controlPoints.clear();
        changed = true;
    }

    public void removeAll(Collection<? extends Node> nodes, Collection<Edge> edges) {
        if(nodes != null) {
            this.nodes.removeAll(nodes);

            // The active node is cleared even if it was not among the removed nodes.
            clearActiveNode();
        }
        if(edges != null) {
            this.edges.removeAll(edges);

            clearActiveEdge();
        }

        activeFrame = null;

        // With no nodes left, bounds keeps its old value.
        recalcBounds();

        changed = true;
    }

    /**
     * Bounds are not recomputed here; select() calls recalcBounds after it.
     */
    public void remove(Node n) {
        nodes.remove(n);

        clearActiveNode();
        activeFrame = null;

        changed = true;
    }

    public void remove(Edge e) {
        edges.remove(e);

        clearActiveEdge();
        activeFrame = null;

        changed = true;
    }

    /* select just an active frame node but don't select its contents */
    public void isolateFrame() {
        edges.clear();
        clearActiveEdge();

        nodes.clear();
        nodes.add(activeFrame);
        /* too lazy to muck with child frames that should be selected */
        FrameNode f = activeFrame;
        // Nulling the field makes setActiveFrame see a new frame, so it collects the frame's
        // points again.
        activeFrame = null;
        setActiveFrame(f);

        changed = true;
    }

    public void deselectFrame() {
        nodes.remove(activeFrame);

        // This empties the shared points before the active node's points are collected again.
        clearActiveFrame();
        if(activeNode != null) {
            // re-set the active node so its control points get collected again
            Node t = activeNode;
            // Without this, setActiveNode would see the same node and skip collection.
            activeNode = null;
            setActiveNode(t);
        }

        recalcBounds();

        changed = true;
    }

    public void setParents() {
        setParents(parents);
        changeParent = true;
    }

    /* the active frame is never recorded as a parent */
    public void setParents(ArrayList<Node> buffer) {
        // NEED HELP: a solution to this. if you're moving a bunch of frames, all of the contents of
        // said frames moves despite their not-being-selectedness. In this case, all of the content
        // should also by extension be moved to keep the association with the movement patterns
        // inside. we could do that here, or do that in startMove() in DiagramEditor
        buffer.clear();
        parentTmp.clear();

        // The first pass gathers every frame containing a selected node's box into a set, so a
        // frame around several selected nodes is kept once. Every node of every layer is visited.
        for(int l = diagram.layerCount() - 1; l >= 0; l--) {
            DiagramData lyr = diagram.layer(l);

            for(int i = lyr.nodes.size() - 1; i >= 0; i--) {
                Node n = lyr.nodes.get(i);

                if(nodes.contains(n)) {
                    lyr.framesContaining(n.bbox, parentTmp, n,false);
                }
            }
        }

        if(activeFrame != null)
            parentTmp.remove(activeFrame);

        // just traverse the layers in order instead of asking each node to make sure that the frame
        // appears on a level above it
        for(int l = diagram.layerCount() - 1; l >= 0; l--) {
            // The second pass emits frames in layer order, top layer first and last-listed first,
            // so the result does not depend on hash order.
            ArrayList<FrameNode> lyrFrames = diagram.layer(l).frames;

            for(int i = lyrFrames.size() - 1; i >= 0; i--) {
                if(parentTmp.contains(lyrFrames.get(i)))
                    buffer.add(lyrFrames.get(i));
            }
        }
    }

    public void setParents(Edge e) {
        setParents(parents, e);
        changeParent = true;
    }

    public void setParents(ArrayList<Node> buffer, Edge e) {
        buffer.clear();
        parentTmp.clear();

        // Only the edge's own layer is searched for containing frames, but the output pass still
        // walks all layers.
        DiagramData lyr = diagram.findLayerFor(e);
        lyr.framesContaining(e, parentTmp);
        if(activeFrame != null) // hack
            parentTmp.remove(activeFrame);

        for(int l = diagram.layerCount() - 1; l >= 0; l--) {
            ArrayList<FrameNode> lyrFrames = diagram.layer(l).frames;

            for(int i = lyrFrames.size() - 1; i >= 0; i--) {
                if(parentTmp.contains(lyrFrames.get(i)))
                    buffer.add(lyrFrames.get(i));
            }
        }
    }


    /**
     * An empty selection returns early and leaves bounds as they were.
     */
    public void recalcBounds() {
        if(nodes.size() < 1)
            return;
        Iterator<Node> it = nodes.iterator();
        Node n = it.next();
        bounds.set(n.bbox);
        while(it.hasNext()) {
            n = it.next();
            bounds.union(n.bbox);
        }
    }

    public void add(Edge e) {
        add(e, true);
    }
    /**
     * Edges do not affect bounds.
     */
    public void add(Edge e, boolean active) {
        edges.add(e);
        if(active)
            setActiveEdge(e);

        changed = true;
    }

    /* none of these methods are meant to enforce "one thing part of one and only one selection"
     * for instance, you can select a frame and a grandchild node */
    public void select(Node node, Mode mode) {
        // With a null node, only REPLACE clears everything, while the other modes only drop the
        // active node.
        if(node == null) {
            // clear all, or clear just the active node
            if(mode == Mode.REPLACE)
                clear();
            clearActiveNode();
        } else {
            // ADD pulls in a frame's contents. TOGGLE adds the node without them, though it still
            // becomes active.
            if(mode == Mode.ADD)
                add(node);
            else if(mode == Mode.TOGGLE) {
                if(contains(node)) {
                    remove(node);
                    recalcBounds();
                } else {
                    add(node, false);
                }
            } else if(mode == Mode.SUB) {
                remove(node);
                recalcBounds();
            } else if(mode == Mode.REPLACE)
            {
                clear();
                add(node);
            }
            else if(!contains(node))
            {
                // Reached by REPLACE_IF_NEW. A node that is already selected keeps the set and
                // only becomes active.
                clear();
                add(node);
            } else
                setActiveNode(node);
        }
    }
    public void select(Edge edge, Mode mode) {
        // With a null edge, only REPLACE clears the set; REPLACE_IF_NEW just drops the active
        // edge.
        if(edge == null) {
            // clear all, or clear just the active edge
            if(mode == Mode.REPLACE)
                clear();
            clearActiveEdge();
        } else  {
            if(mode == Mode.ADD)
                add(edge);
            else if(mode == Mode.TOGGLE) {
                if(contains(edge)) {
                    remove(edge);
                } else
                    add(edge);
            } else if(mode == Mode.REPLACE)
            {
                clear();
                add(edge);
            }
            else {
                if(!contains(edge))
                {
                    clear();
                    add(edge);
                }
                // sets the active edge even when it's already selected
                setActiveEdge(edge);
            }
        }
    }

    /**
     * cptDist is divided by scale, so 24 at scale 2 gives 12; overflow is used as given. The
     * active node is tested first, together with its control points, which may lie outside it, so
     * it wins over overlapping nodes. The method returns the node hit, not the active one.
     */
    public Node findNode(float x, float y, float cptDist, float overflow, float scale, boolean deactivate) {
        if(!hasNodes())
            return null;

        Node tn;
        cptDist /= scale;
        if(activeNode != null) {
            if (activeNode.contains(x, y, overflow))
                return activeNode;
            if(findControlPoint(x, y, cptDist, scale) != null)
                return activeNode;
        } else if(nodes.size() == 1) {
            if(findControlPoint(x, y, cptDist, scale) != null) {
                setActiveNode(nodes.iterator().next());
                return activeNode;
            }
        }
        tn = DiagramData.findNode(x, y, nodes, 0.0f);
        // With deactivate set, a miss also nulls the active node.
        if(tn != null || deactivate) {
            // clearing out both active items; if needed, could just set them to be themselves when they're not null
            if(tn != null)
                clearActiveEdge();
            setActiveNode(tn);
        }
        return tn;
    }

    /**
     * dist arrives squared from updateActive, the same form in which findAny passes its edge range
     * to DiagramData.findEdge.
     */
    public Edge findEdge(float x, float y, float dist, float cptDist, float scale, boolean deactivate) {
        if(!hasEdges())
            return null;

        Edge te;
        if(scale != 1.0f) {
            dist /= scale * scale;
            cptDist /= scale;
        }
        if(activeEdge != null) {
            if (activeEdge.contains(x, y, dist))
                return activeEdge;
            if(findControlPoint(x, y, cptDist, scale) != null)
                return activeEdge;
        } else if(edges.size() == 1) {
            if(findControlPoint(x, y, cptDist, scale) != null) {
                setActiveEdge(edges.iterator().next());
                return activeEdge;
            }
        }
        te = DiagramData.findEdge(x, y, edges, dist);
        // not actually sure i should step on the node for this case; it's for simplifying the
        // hoveredFrame stuff but isn't necessarily restricted to it
        if (te != null || deactivate) {
            // clearing out both active items; if needed, could just set them to be themselves when they're not null
            if(te != null)
                clearActiveNode();
            setActiveEdge(te);
        }
        return te;
    }

    /* nodes take precedence unless none is found or the found node is a frame; doesn't change
     * the active items */
    public Object findAny(float x, float y, float nodeRange, float edgeRange) {
        Node n = DiagramData.findNode(x, y, nodes, nodeRange);

        if(n == null || n.type() == 2) {
            Object o = DiagramData.findEdge(x, y, edges, edgeRange * edgeRange);
            if(o != null) {
                return o;
            }
        }

        return n;
    }

    /**
     * The first visible point within range in list order wins, not the nearest. Distance is
     * compared squared, with no square root, and strictly: with dist 10, an offset of (6,8) gives
     * 100 and misses.
     */
    public ControlPoint findControlPoint(float x, float y, float dist, float scale) {
        ControlPoint c;
        float[] t = {0.0f, 0.0f};

        for(int i = 0; i < controlPoints.size(); i++)
        {
            c = controlPoints.get(i);

            // Points whose visibility at this scale lacks bit 2 cannot be hit.
            if((c.getVisibility(scale) & 2) == 0)
                continue;

            c.getAbsPoint(t, scale);
            t[0] = x - t[0];
            t[1] = y - t[1];
            if (t[0] * t[0] + t[1] * t[1] < dist * dist)
                return c;
        }
        return null;
    }

    /**
     * Returns true only when a node is under the point; an edge hit alone gives false.
     */
    public boolean updateActive(float x, float y, float scale) {
        float t = DiagramView.settings.EDGE_RANGE;
        float c = DiagramView.settings.CTRL_RANGE;

        /* order here is important (edge should have priority over node so you can add edges to nodes) */
        findEdge(x, y, t*t, c, scale, false);
        Node hoverNode = findNode(x, y, c, DiagramView.settings.SELECT_SLOP, scale, false);

        return hoverNode != null;
    }
}
