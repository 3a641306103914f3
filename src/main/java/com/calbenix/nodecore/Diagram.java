/*
 * Holds a layered diagram: an ordered list of DiagramData layers, shared node and edge style
 * lists, an image store and a background color. Bulk operations such as frame updates, edge
 * dirtying, recalculation, emptiness checks and extents are handed to each layer in turn. Adding
 * or removing a layer notifies an optional LayerChangeListener with the old and new indices. Inner
 * iterators walk edges, nodes, frames, or nodes then frames, in layer order and skip empty lists.
 * NodeEdgeCache is a standalone toggleable list of nodes and edges.
 */
package com.calbenix.nodecore;

import android.graphics.RectF;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.ImageStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Diagram {

    public static final int NODE_STYLE = 0;
    public static final int EDGE_STYLE = 1;

    public static final int NODE = 0;
    public static final int EDGE = 1;
    // settings
    public static int DEFAULT_BGCOLOR = 0xFFFFFFFF;
    public float maxImgEmbedRes = -1;

    public String currFile = "";

    // backend data
    public int bgColor;
    /**
     * The constructor and reset each leave exactly one empty layer here, and the iterators below
     * read data.get(0) when they are created.
     */
    private ArrayList<DiagramData> data = new ArrayList<>();
    public ArrayList<NodeStyle> nodeStyles;
    public ArrayList<EdgeStyle> edgeStyles;
    public ImageStore imgStore;
    // watchers

    private LayerChangeListener layerChangeListener = null;

    /**
     * Appends the style and returns its index in nodeStyles; for example, it returns 2 when two
     * styles were already there.
     */
    public int add(NodeStyle ns) {
        nodeStyles.add(ns);
        return nodeStyles.size() - 1;
    }

    public int add(EdgeStyle es) {
        edgeStyles.add(es);
        return edgeStyles.size() - 1;
    }
    public Diagram() {
        data.add(new DiagramData());
        nodeStyles = new ArrayList<>();
        edgeStyles = new ArrayList<>();
        initDefaultStyles();
        bgColor = DEFAULT_BGCOLOR;
        maxImgEmbedRes = -1;
        imgStore = new ImageStore();
    }

    /**
     * Clears both lists first, so ensureOneStyle puts back exactly one default style in each.
     */
    public void initDefaultStyles() {
        nodeStyles.clear();
        edgeStyles.clear();
        ensureOneStyle();
    }

    /**
     * A list is filled only when it is null or empty, so existing styles are kept. The default
     * edge style gets shape 1 on its END tip, and both defaults are named "Basic".
     */
    public void ensureOneStyle() {
        if (nodeStyles == null || nodeStyles.isEmpty()) {
            if (nodeStyles == null) {
                nodeStyles = new ArrayList<>();
            }
            nodeStyles.add(new NodeStyle());
            nodeStyles.get(0).name = "Basic";
        }
        if (edgeStyles == null || edgeStyles.isEmpty()){
            if (edgeStyles == null) {
                edgeStyles = new ArrayList<>();
            }
            edgeStyles.add(new EdgeStyle());
            edgeStyles.get(0).tip[Edge.END].shape = 1;
            edgeStyles.get(0).name = "Basic";
        }
    }

    /**
     * Layers are updated from last to first.
     */
    public void updateFrames(boolean updateAll, boolean textOnly) {
        for (int i = data.size() - 1; i >= 0; i--) {
            data.get(i).updateFrames(updateAll, textOnly);
        }
    }

    public void dirtyEdges() {
        for (int i = data.size() - 1; i >= 0; i--) {
            data.get(i).dirtyEdges();
        }
    }


    /**
     * Only the plain nodes of each layer are recalculated; frames and edges are left as they are,
     * unlike in recalcAll.
     */
    public void recalcNodes(boolean txt, boolean aspect) {
        DiagramData d;
        for (int i = 0; i < data.size(); i++) {
            d = data.get(i);
            for (Node node : d.nodes) {
                node.recalc(txt, aspect);
            }
        }
    }

    /**
     * Within each layer, nodes are recalculated with text on, then frames are recalculated, then
     * every edge is marked dirty.
     */
    public void recalcAll(boolean aspect) {
        DiagramData d;

        for (int i = 0; i < data.size(); i++) {
            d = data.get(i);
            for (Node n : d.nodes) {
                n.recalc(true, aspect);
            }
            for (Node n : d.frames) {
                ((FrameNode)n).recalc(true);
            }
            for (Edge e : d.edges) {
                e.setDirty();
            }
        }
    }

    /**
     * Delegates to the image store.
     */
    public boolean wasLoadingAt(long time) {
        return imgStore.wasLoadingAt(time);
    }

    /**
     * Layers, current file name, both style lists and the image store are always cleared. When
     * errase is false, both style lists stay empty until ensureOneStyle or add fills them. The
     * background color returns to the default in both cases.
     */
    public void reset(boolean errase) {
        data.clear();
        data.add(new DiagramData());
        currFile = "";
        nodeStyles.clear();
        edgeStyles.clear();
        imgStore.reset();
        if (errase) {
            initDefaultStyles();
        }

        bgColor = DEFAULT_BGCOLOR;
    }

    /**
     * True only when every layer reports empty.
     */
    public boolean isEmpty() {
        for (int i = data.size() - 1; i >= 0; i--) {
            if (!data.get(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each layer is asked for its extents with zero padding, and the results are unioned into the
     * first non-null one. The padding is applied once to the union, outward on every side; a union
     * spanning 0 to 10 with padding 2 becomes -2 to 12. The result is null when no layer has
     * extents.
     */
    public RectF getExtents(float padding, boolean relFrames) {
        RectF out = null, curr;
        for (int i = data.size() - 1; i >= 0; i--) {
            curr = data.get(i).getExtents(0, relFrames);
            if (curr != null) {
                if (out == null) {
                    out = curr;
                } else {
                    out.union(curr);
                }
            }
        }
        if (out == null) {
            out = null;
        } else {
            out.inset(-padding, -padding);
        }
        return out;
    }

    public interface LayerChangeListener {
        void onDiagramLayerChanged(int oldLayer, int newLayer);
    }

    /**
     * Holds a single listener; a new call replaces the old one, and null turns notifications off.
     */
    public void setLayerChangeListener(LayerChangeListener l) {
        layerChangeListener = l;
    }

    // returns ID of the new layer
    public int addLayer(DiagramData layerData) {
        // The listener gets -1 as the old index and the new layer's index, which is always the
        // last, as the new one.
        data.add(layerData);
        if (layerChangeListener != null) {
            layerChangeListener.onDiagramLayerChanged(-1, data.size() - 1);
        }
        return data.size() - 1;
    }

    public void removeLayer(int lid) {
        // Later layers shift down by one index; the listener gets lid as the old index and -1 as
        // the new one.
        data.remove(lid);
        if (layerChangeListener != null) {
            layerChangeListener.onDiagramLayerChanged(lid, -1);
        }
    }

    public DiagramData layer(int lid) {
        return data.get(lid);
    }

    public int layerCount() {
        return data.size();
    }

    public int layerId(DiagramData layer) {
        // Gives -1 when the layer is not in this diagram.
        return data.indexOf(layer);
    }

    public DiagramData findLayerFor(Node n) {
        // Searched from the last layer to the first; returns the first layer whose nodes or frames
        // list contains n, or null when none does.
        for (int l = data.size() - 1; l >= 0; l--) {
            if (data.get(l).nodes.contains(n)) {
                return data.get(l);
            }
            if (data.get(l).frames.contains(n)) {
                return data.get(l);
            }
        }
        return null;
    }

    public DiagramData findLayerFor(Edge e) {
        for (int l = data.size() - 1; l >= 0; l--) {
            if (data.get(l).edges.contains(e)) {
                return data.get(l);
            }
        }
        return null;
    }

    public int countNodesFrames() {
        // Counts nodes and frames across all layers; edges are not counted.
        int total = 0;
        int numLayers = data.size();
        for (int l = numLayers - 1; l >= 0; l--) {
            total += data.get(l).nodes.size();
            total += data.get(l).frames.size();
        }
        return total;
    }

    public Iterable<Edge> allEdges() {
        return new Iterable<Edge>() {
            @Override
            public Iterator<Edge> iterator() {
                // A fresh iterator is built on every iterator() call, so the Iterable can be
                // looped over more than once.
                return new AllEdgeIterator();
            }
        };
    }

    /**
     * Keeps a layer index and a position within that layer's edge list. The layer count and each
     * layer's size are read when the iterator starts or enters that layer.
     */
    public class AllEdgeIterator implements Iterator<Edge> {
        private int currLyr = 0, currIdx = 0, numLyrs, lyrSize;
        private ArrayList<Edge> currEdges = null;

        public AllEdgeIterator() {
            this.numLyrs = data.size();
            this.lyrSize = data.get(0).edges.size();
            this.currEdges = data.get(0).edges;
            // Skips leading empty layers, so hasNext is correct before the first next call.
            validateNext();
        }

        /**
         * Moves forward to the next layer that has edges; when none is left, currLyr ends equal to
         * numLyrs, which hasNext treats as the end. For example, with edge counts [0, 0, 3], the
         * constructor's call lands on layer 2 at index 0.
         */
        private void validateNext() {
            while (currIdx >= lyrSize) {
                currLyr++;
                if (currLyr < numLyrs) {
                    currEdges = data.get(currLyr).edges;
                    lyrSize = currEdges.size();
                    currIdx = 0;
                } else {
                    break;
                }
            }
        }
        @Override
        public Edge next() {
            Edge out = currEdges.get(currIdx);
            currIdx++;
            // Advancing right after a layer's last element keeps currLyr pointing at a real
            // element or past the end, which is all hasNext checks.
            if (currIdx >= lyrSize) {
                validateNext();
            }
            return out;
        }

        @Override
        public boolean hasNext() {
            return currLyr < numLyrs;
        }

        /**
         * Does nothing, so removing through the iterator leaves the layer lists unchanged.
         */
        @Override
        public void remove() {

        }
    }

    public Iterable<Node> allNodes() {
        return new Iterable<Node>() {
            @Override
            public Iterator<Node> iterator() {
                return new AllNodeIterator();
            }
        };
    }

    public Iterable<FrameNode> allFrames() {
        return new Iterable<FrameNode>() {
            @Override
            public Iterator<FrameNode> iterator() {
                return new AllFrameIterator();
            }
        };
    }

    /**
     * Same scheme as AllEdgeIterator, over each layer's nodes list.
     */
    public class AllNodeIterator implements Iterator<Node> {
        private int currLyr = 0, currIdx = 0, numLyrs, lyrSize;
        private ArrayList<Node> currNodes = null;

        public AllNodeIterator() {
            this.numLyrs = data.size();
            this.lyrSize = data.get(0).nodes.size();
            this.currNodes = data.get(0).nodes;
            validateNext();
        }

        private void validateNext() {
            while (currIdx >= lyrSize) {
                currLyr++;
                if (currLyr < numLyrs) {
                    currNodes = data.get(currLyr).nodes;
                    lyrSize = currNodes.size();
                    currIdx = 0;
                } else {
                    break;
                }
            }
        }
        @Override
        public Node next() {
            Node out = currNodes.get(currIdx);
            currIdx++;
            if (currIdx >= lyrSize) {
                validateNext();
            }
            return out;
        }

        @Override
        public boolean hasNext() {
            return currLyr < numLyrs;
        }

        @Override
        public void remove() {

        }
    }

    /**
     * Same scheme as AllEdgeIterator, over each layer's frames list.
     */
    public class AllFrameIterator implements Iterator<FrameNode> {
        private int currLyr = 0, currIdx = 0, numLyrs, lyrSize;
        private ArrayList<FrameNode> currNodes = null;

        public AllFrameIterator() {
            this.numLyrs = data.size();
            this.lyrSize = data.get(0).frames.size();
            this.currNodes = data.get(0).frames;
            validateNext();
        }

        private void validateNext() {
            while (currIdx >= lyrSize) {
                currLyr++;
                if (currLyr < numLyrs) {
                    currNodes = data.get(currLyr).frames;
                    lyrSize = currNodes.size();
                    currIdx = 0;
                } else {
                    break;
                }
            }
        }
        @Override
        public FrameNode next() {
            FrameNode out = currNodes.get(currIdx);
            currIdx++;
            if (currIdx >= lyrSize) {
                validateNext();
            }
            return out;
        }

        @Override
        public boolean hasNext() {
            return currLyr < numLyrs;
        }

        @Override
        public void remove() {

        }
    }



    // Iterates each layer's nodes, then its frames, layer by layer.
    public Iterable<Node> allNodesFrames() {
        return new Iterable<Node>() {
            @Override
            public Iterator<Node> iterator() {
                return new AllNodeFrameIterator();
            }
        };
    }

    /**
     * Visits each layer in two phases, its nodes list and then its frames list; onNodes tells
     * which list currNodes points at.
     */
    public class AllNodeFrameIterator implements Iterator<Node> {
        private int currLyr = 0, currIdx = 0, numLyrs, lyrSize;
        private boolean onNodes = true;
        private ArrayList<? extends Node> currNodes = null;

        public AllNodeFrameIterator() {
            this.numLyrs = data.size();
            this.lyrSize = data.get(0).nodes.size();
            this.currNodes = data.get(0).nodes;
            validateNext();
        }

        /**
         * currLyr advances only after the frames phase, so a layer's frames are visited even when
         * it has no nodes. For example, if layer 0 has no nodes and 2 frames, the constructor's
         * call switches to layer 0's frames at index 0, and after both frames the iterator moves
         * on to layer 1's nodes.
         */
        private void validateNext() {
            while (currIdx >= lyrSize) {
                if (onNodes) {
                    onNodes = false;
                    currNodes = data.get(currLyr).frames;
                    lyrSize = currNodes.size();
                    currIdx = 0;
                } else {
                    onNodes = true;
                    currLyr++;
                    if (currLyr < numLyrs) {
                        currNodes = data.get(currLyr).nodes;
                        lyrSize = currNodes.size();
                        currIdx = 0;
                    } else {
                        break;
                    }
                }

            }
        }

        @Override
        public Node next() {
            Node out = currNodes.get(currIdx);
            currIdx++;
            if (currIdx >= lyrSize) {
                validateNext();
            }
            return out;
        }

        @Override
        public boolean hasNext() {
            // The end is reached only once both phases of the last layer are done.
            return currLyr < numLyrs;
        }

        @Override
        public void remove() {

        }
    }

    /**
     * A standalone list of nodes and edges with a populated flag; it keeps no link to a diagram.
     */
    public static class NodeEdgeCache {
        public ArrayList<Node> nodes = new ArrayList<>();
        public ArrayList<Edge> edges = new ArrayList<>();
        public boolean populated = false;

        /**
         * Replaces the contents with the elements of both collections and sets populated even when
         * both are empty.
         */
        public void set(Collection<Node> ns, Collection<Edge> es) {
            nodes.clear();
            edges.clear();
            nodes.addAll(ns);
            edges.addAll(es);
            populated = true;
        }

        public void clear() {
            populated = false;
            nodes.clear();
            edges.clear();
        }

        public void toggle(Node node) {
            // Adds the node when absent and removes its first occurrence when present; populated
            // is then true whenever either list still holds something.
            int nid = nodes.indexOf(node);
            if (nid < 0) {
                nodes.add(node);
            } else {
                nodes.remove(nid);
            }
            populated = (!nodes.isEmpty() || !edges.isEmpty());
        }

        public void toggle(Edge edge) {
            int eid = edges.indexOf(edge);
            if (eid < 0) {
                edges.add(edge);
            } else {
                edges.remove(eid);
            }
            populated = (!nodes.isEmpty() || !edges.isEmpty());
        }
    }
}
