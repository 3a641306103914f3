/*
 * Snapshots the selected nodes, frames and edges of a diagram into per-layer copies, together with
 * copies of their styles, one per style id, and the set of images they reference. The constructor
 * walks the layers in order and copies each layer's nodes and frames before its edges. Each node
 * or frame copy is recorded in a map from original to copy, so the edges visited afterwards can be
 * rebuilt between the copied endpoints. Every copied element is then pointed at the shared style
 * copy. getBounds lazily unions the extents of the filled layer slots.
 */
package com.calbenix.nodecore;

import android.graphics.RectF;
import android.util.SparseArray;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.ImageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CopyBuffer {

    /**
     * One slot per diagram layer, indexed like the diagram's layers at copy time; a slot stays
     * null when no node or frame of that layer was selected.
     */
    public DiagramData[] data;
    /**
     * Style copies in the order they are first met during the walk; each distinct original style
     * id appears here once.
     */
    public ArrayList<NodeStyle> nodeStyles;
    public ArrayList<EdgeStyle> edgeStyles;
    /**
     * Images used by copied nodes, frames or node-style fills; being a set, an image shared by
     * several elements is held once.
     */
    public HashSet<ImageStore.Image> imgs;
    /**
     * Filled on the first getBounds call and not reset afterwards.
     */
    private RectF bounds = null;

    public CopyBuffer(Diagram d, Selection s) {
        data = new DiagramData[d.layerCount()];
        nodeStyles = new ArrayList<>();
        edgeStyles = new ArrayList<>();
        imgs = new HashSet<>();

        // Keyed by the original style id, so elements sharing a style end up with one copy; for
        // example, three selected nodes with style id 4 produce a single NodeStyle copy.
        SparseArray<NodeStyle> nodeStyleMap = new SparseArray<>();
        SparseArray<EdgeStyle> edgeStyleMap = new SparseArray<>();
        // Original to copy, filled with nodes and frames before the same layer's edges are
        // visited; edges resolve their endpoints through it.
        HashMap<Node, Node> nodeMap = new HashMap<>();
        Node repl;
        FrameNode repl2;
        Edge replEdge;
        NodeStyle reps;
        EdgeStyle reps2;
        for (int l = 0; l < d.layerCount(); l++) {
            for (Node n : d.layer(l).nodes) {
                if (s.contains(n)) {
                    // The layer slot is created only once something in this layer is selected.
                    if (data[l] == null) {
                        data[l] = new DiagramData();
                    }
                    repl = store(n);
                    data[l].nodes.add(repl);
                    nodeMap.put(n, repl);
                    if (nodeStyleMap.get(n.style.id) == null) {
                        reps = store(n.style);
                        nodeStyleMap.put(n.style.id, reps);
                        nodeStyles.add(reps);
                    }
                    // Point the copy at the shared style copy rather than at the original style.
                    repl.style = nodeStyleMap.get(n.style.id);
                }
            }
            // Frames use the same nodeMap and nodeStyleMap as plain nodes, so a frame and a node
            // with the same style id share one style copy.
            for (FrameNode n : d.layer(l).frames) {
                if (s.contains(n)) {
                    if (data[l] == null) {
                        data[l] = new DiagramData();
                    }
                    repl2 = store(n);
                    data[l].frames.add(repl2);
                    nodeMap.put(n, repl2);
                    if (nodeStyleMap.get(n.style.id) == null) {
                        reps = store(n.style);
                        nodeStyleMap.put(n.style.id, reps);
                        nodeStyles.add(reps);
                    }
                    repl2.style = nodeStyleMap.get(n.style.id);
                }
            }
            for (Edge e : d.layer(l).edges) {
                // The edge, its start and its end must all be selected; endpoints are then looked
                // up in nodeMap, which at this point holds the copied nodes and frames of this
                // layer and all earlier ones.
                if (s.contains(e) && s.contains(e.start) && s.contains(e.end)) {
                    replEdge = store(e, nodeMap);
                    data[l].edges.add(replEdge);
                    if (edgeStyleMap.get(e.style.id) == null) {
                        reps2 = store(e.style);
                        edgeStyleMap.put(e.style.id, reps2);
                        edgeStyles.add(reps2);
                    }
                    replEdge.style = edgeStyleMap.get(e.style.id);
                }
            }
        }
    }

    /**
     * Copies the node through its copy constructor and records its image in imgs when it has one.
     */
    private Node store(Node n) {
        Node out = new Node(n);
        if (out.img != null) {
            imgs.add(out.img);
        }
        return out;
    }

    private FrameNode store(FrameNode n) {
        FrameNode out = new FrameNode(n);
        if (out.img != null) {
            imgs.add(out.img);
        }
        return out;
    }

    /**
     * The background image is collected only when the fill is image-type and has an image set; the
     * child background image is collected under the same test, and only for frame-only shapes.
     */
    private NodeStyle store(NodeStyle ns) {
        NodeStyle out = new NodeStyle(ns);
        if (out.bgFill.isImage() && out.bgFill.img != null) {
            imgs.add(out.bgFill.img);
        }
        if (out.getShape().isFrameOnly() && out.childBgFill.isImage() && out.childBgFill.img != null) {
            imgs.add(out.childBgFill.img);
        }
        return out;
    }

    /**
     * Endpoints are swapped for their copies from nodeMap; HashMap.get gives null for an endpoint
     * that has no entry.
     */
    private Edge store(Edge e, HashMap<Node, Node> nodeMap) {
        Edge out = new Edge(e, nodeMap.get(e.start), nodeMap.get(e.end));

        return out;
    }

    private EdgeStyle store(EdgeStyle es) {
        EdgeStyle out = new EdgeStyle(es);
        return out;
    }

    /**
     * Computed once and cached. The first non-null layer's extents object becomes the cache and is
     * grown in place by union, so every call returns that same RectF, and changing it changes the
     * cache. The result is null when every slot is null.
     */
    public RectF getBounds() {
        if (bounds == null) {
            for (int l = 0; l < data.length; l++) {
                if (data[l] != null) {
                    if (bounds == null) {
                        bounds = data[l].getExtents(0, false);
                    } else {
                        bounds.union(data[l].getExtents(0, false));
                    }
                }
            }
            return bounds;
        } else {
            return bounds;
        }
    }
}
