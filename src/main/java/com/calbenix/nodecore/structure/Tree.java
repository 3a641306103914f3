/*
 * Builds a spanning forest over a diagram's nodes and edges, either breadth-first (update) or
 * depth-first (updateDFS), and stores the trees in roots. Both methods take as roots either the
 * given custom root or every node that no other node points into. They mark all roots visited up
 * front, then attach each unvisited neighbour under the first node that reaches it, so each node
 * sits in at most one tree. Edges are followed forward only, or both ways when flexible is set,
 * and children are kept ordered by ascending y. dump and getDepth read the built trees, while
 * getDownstream is a separate static reachability walk.
 */
package com.calbenix.nodecore.structure;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class Tree {

    /**
     * One position in a tree: the diagram node, its parent (null for a root), the edge it was
     * reached through (null for a root), and its children, which stay null until a first child is
     * added.
     */
    public static class TreeNode {
        public Node node = null;
        public TreeNode parent = null;
        public Edge inEdge = null;
        public ArrayList<TreeNode> children = null;

        /**
         * Returns the number of edge levels below this node: 0 for a leaf, otherwise one more than
         * its deepest child. For a root whose one child has one leaf child, the leaf gives 0, the
         * child 1 and the root 2.
         */
        public int getDepth() {
            if (children == null || children.size() < 1)
                return 0;
            int maxm = 1;
            for (int i = 0; i < children.size(); i++) {
                maxm = Math.max(maxm, children.get(i).getDepth() + 1);
            }
            return maxm;
        }
    };

    public TreeNode[] roots;
    /**
     * Written only by update. It stays true unless a custom root was given and some node or frame
     * was left unreached.
     */
    boolean fullCoverage = false;
    Diagram diagram;

    public Tree(Diagram d) {
        diagram = d;
    }

    /**
     * Needs roots to have been built by update or updateDFS first.
     */
    public String dump() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < roots.length; i++) {
            dump(out, roots[i], 0);
        }
        return out.toString();
    }

    /**
     * Writes one line per node, its id prefixed by one ">>" per level, and recurses into children
     * in their stored order. A root R with children A and B gives "R", ">>A", ">>B".
     */
    private void dump(StringBuilder out, TreeNode n, int lvl) {
        int i;
        for (i = 0; i < lvl; i++) {
            out.append(">>");
        }
        out.append(n.node.id);
        out.append("\n");
        if (n.children != null && n.children.size() > 0) {
            for (i = 0; i < n.children.size(); i++)
                dump(out, n.children.get(i), lvl + 1);
        }
    }

    public void updateDFS(boolean flexible, Node custRoot) {
        ArrayList<Node> troots = new ArrayList<Node>();

        // A custom root replaces automatic root detection entirely.
        if (custRoot != null) {
            troots.add(custRoot);
        } else {
            for (Node n : diagram.allNodes()) {
                boolean ok = true;
                if (n.edges != null)
                    for (Edge e : n.edges) {
                        // A node is a root when no edge ends at it from another node, and
                        // self-loops don't count. Nodes on a cycle that nothing outside enters are
                        // never roots.
                        if (e.end == n && e.start != n) {
                            ok = false;
                            break;
                        }
                    }
                if (ok)
                    troots.add(n);
            }
        }
        roots = new TreeNode[troots.size()];
        HashSet<Node> visited = new HashSet<Node>();
        // All roots are marked visited before any tree is built, so a root reachable from an
        // earlier root stays its own tree instead of becoming a child.
        visited.addAll(troots);
        for (int i = 0; i < troots.size(); i++) {
            TreeNode root = buildSubtreeDFS(troots.get(i), visited, flexible);

            roots[i] = root;
        }
    }

    public boolean includesAllNodes() {
        return fullCoverage;
    }

    /**
     * Collects into nodes every node reachable from top by following edges whose end isn't the
     * current node, up to maxDepth levels counting top itself; a negative maxDepth never reaches 0
     * and so sets no limit. Returns false when top was already collected or the depth ran out. An
     * edge goes into edges (when that set isn't null) only if its end was newly collected through
     * it. With maxDepth 1, only top is added and no edges are.
     */
    public static boolean getDownstream(Node top, Set<Node> nodes, Set<Edge> edges, int maxDepth) {
        if (nodes.contains(top) || maxDepth == 0)
            return false;
        nodes.add(top);
        if (top.edges != null)
            for (Edge e : top.edges) {
                if (e.end == top)
                    continue;
                if (getDownstream(e.end, nodes, edges, maxDepth - 1)) {
                    if (edges != null)
                        edges.add(e);
                }
            }
        return true;
    }

    public void update(boolean flexible, Node custRoot) {
        ArrayList<Node> troots = new ArrayList<Node>();

        // Assumed true here and cleared below, but only in the custom-root case.
        fullCoverage = true;
        if (custRoot != null) {
            troots.add(custRoot);
        } else {
            for (Node n : diagram.allNodes()) {
                boolean ok = true;
                if (n.edges != null)
                    for (Edge e : n.edges) {
                        if (e.end == n && e.start != n) {
                            ok = false;
                            break;
                        }
                    }
                if (ok)
                    troots.add(n);
            }
        }
        HashSet<Node> visited = new HashSet<Node>();
        visited.addAll(troots);

        roots = new TreeNode[troots.size()];

        // FIFO queue for the breadth-first walk. Nodes are marked visited when they are attached,
        // so no node is attached twice.
        LinkedList<TreeNode> fringe = new LinkedList<TreeNode>();
        int i;

        for (i = 0; i < troots.size(); i++) {
            roots[i] = new TreeNode();
            roots[i].node = troots.get(i);
            visited.add(roots[i].node);
            fringe.add(roots[i]);
        }

        while (fringe.size() > 0) {
            TreeNode ctn = fringe.remove();

            if (ctn.node.edges != null) {
                for (Edge e : ctn.node.edges) {
                    // Without flexible, only outgoing edges are followed. With it, an incoming
                    // edge leads to its start node instead.
                    if (e.start == ctn.node || flexible) {
                        Node next = e.end;

                        if (flexible && e.end == ctn.node) {
                            next = e.start;
                        }
                        // A self-loop leads back to the already visited node itself and is skipped
                        // here.
                        if (!visited.contains(next)) {
                            visited.add(next);
                            TreeNode tn = new TreeNode();
                            tn.node = next;
                            tn.parent = ctn;

                            if (ctn.children == null)
                                ctn.children = new ArrayList<TreeNode>();

                            // keep children sorted by y
                            for (i = 0; i < ctn.children.size(); i++) {
                                // Stops at the first child strictly lower than next, so equal y
                                // values keep their discovery order. With children at y 10 and 30,
                                // a node at y 20 goes in at index 1.
                                if (ctn.children.get(i).node.y > next.y)
                                    break;
                            }
                            ctn.children.add(i, tn);
                            tn.inEdge = e;
                        }
                    }
                }
                // Children are queued only after every edge of this node has been scanned, and
                // they are queued in their sorted order.
                if (ctn.children != null)
                    fringe.addAll(ctn.children);
            }
        }
        // Coverage is checked only for a custom root, and frames from allFrames must be reached as
        // well as nodes.
        if (custRoot != null) {
            for (Node n : diagram.allNodes()) {
                if (!visited.contains(n)) {
                    fullCoverage = false;
                    break;
                }
            }
            if (fullCoverage) {
                for (Node n : diagram.allFrames()) {
                    if (!visited.contains(n)) {
                        fullCoverage = false;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Recursive depth-first counterpart of the loop in update. next is marked visited before
     * recursing so deeper calls can't claim it. The finished subtree is then inserted among the
     * children in y order before its parent and inEdge are set.
     */
    private TreeNode buildSubtreeDFS(Node n, HashSet<Node> visited, boolean flexible) {
        TreeNode tn = new TreeNode();
        tn.node = n;
        if (n.edges != null) {
            for (Edge e : n.edges) {
                if (e.start == n || flexible) {
                    Node next = e.end;

                    if (flexible && e.end == n) {
                        next = e.start;
                    }
                    if (!visited.contains(next)) {
                        visited.add(next);
                        TreeNode c = buildSubtreeDFS(next, visited, flexible);
                        int i;
                        if (tn.children == null)
                            tn.children = new ArrayList<TreeNode>();
                        // keep children sorted by y
                        for (i = 0; i < tn.children.size(); i++) {
                            if (tn.children.get(i).node.y > next.y)
                                break;
                        }
                        tn.children.add(i, c);
                        c.inEdge = e;
                        c.parent = tn;
                    }
                }
            }
        }
        return tn;
    }
}
