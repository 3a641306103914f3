/*
 * Moves a set of nodes to new positions within each layer's node list, and can undo the move. The
 * outer command splits the given nodes by layer, builds one Layer for each layer that holds any of
 * them, and runs, undoes and redoes those layers together. Each Layer computes the original and
 * target index of every selected node once, in its constructor. Its redo and undo then replay list
 * removals and insertions from those two arrays, in an order that keeps the indices still to be
 * processed valid.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class ReOrder extends Command
{
    /**
     * Reorders the selected nodes inside one DiagramData's node list. nodes[i], origPos[i] and
     * destPos[i] describe the same node, and the arrays are sorted by original index.
     */
    public static class Layer extends Command
    {
        DiagramData data = null;
        Node[] nodes = null;
        int[] origPos = null;
        int[] destPos = null;
        /**
         * True when redo must walk the arrays from last to first and undo from first to last,
         * which is the case for moves toward the end; moves toward the front use the opposite
         * directions.
         */
        boolean reverse = false;

        @Override
        public void undo()
        {
            if(reverse)
            {
                // Example: [A,B,C,D,E] with B and D sent to the end gives origPos [1,3] and
                // destPos [3,4], and redo leaves [A,C,E,B,D]. Undoing B first (remove 3, insert at
                // 1) and then D (remove 4, insert at 3) restores [A,B,C,D,E].
                for (int i = 0; i < nodes.length; ++i)
                {
                    data.nodes.remove(destPos[i]);
                    data.nodes.add(origPos[i], nodes[i]);
                }
            }
            else
            {
                for (int i = nodes.length - 1; i >= 0; --i)
                {
                    data.nodes.remove(destPos[i]);
                    data.nodes.add(origPos[i], nodes[i]);
                }
            }
        }

        @Override
        public void redo()
        {
            if(reverse)
            {
                // Walking from the highest original index down means each removal and insertion
                // happens at or above the indices still to be processed, so the lower origPos
                // values stay valid.
                for (int i = nodes.length - 1; i >= 0; --i)
                {
                    data.nodes.remove(origPos[i]);
                    data.nodes.add(destPos[i], nodes[i]);
                }
            }
            else
            {
                // For moves toward the front the lowest entries go first, so the later, higher
                // origPos values are untouched. For example, [A,B,C,D,E] with B and D moved to the
                // beginning (destPos [0,1]) becomes [B,A,C,D,E] and then [B,D,A,C,E].
                for (int i = 0; i < nodes.length; ++i)
                {
                    data.nodes.remove(origPos[i]);
                    data.nodes.add(destPos[i], nodes[i]);
                }
            }
        }

        @Override
        public void run() { redo(); }

        public Layer(DiagramData level, Collection<Node> nodes, int delta)
        {
            super("ReOrderLayer");

            data = level;

            // count nodes whose type is not 2 (frames)
            int numNonFrame = 0;
            for(Node n : nodes)
            {
                if(n.type() != 2)
                {
                    ++numNonFrame;
                }
            }

            this.nodes = new Node[numNonFrame];
            origPos = new int[numNonFrame];
            destPos = new int[numNonFrame];

            reverse = false;
            int currIdx = 0;
            int i;
            // Any delta at least the list size means send to the end: the selected nodes keep
            // their relative order in the last numNonFrame slots.
            if(delta >= data.nodes.size())
            {        // to end
                reverse = true;
                int nextDest = data.nodes.size() - numNonFrame;
                for(i = 0; i < data.nodes.size(); ++i)
                {
                    if(nodes.contains(data.nodes.get(i)))
                    {
                        this.nodes[currIdx] = data.nodes.get(i);
                        origPos[currIdx] = i;
                        destPos[currIdx] = nextDest;
                        ++currIdx;
                        ++nextDest;
                    }
                }
            }
            else if(delta == 0)
            {    // to beginning
                // A delta of exactly zero is not a request to stay put: it packs the selected
                // nodes at indices 0, 1, 2 and so on, in their current order.
                reverse = false;
                int nextDest = 0;
                for(int srcIdx = 0; srcIdx < data.nodes.size(); ++srcIdx)
                {
                    if(nodes.contains(data.nodes.get(srcIdx)))
                    {
                        this.nodes[currIdx] = data.nodes.get(srcIdx);
                        origPos[currIdx] = srcIdx;
                        destPos[currIdx] = nextDest;
                        ++currIdx;
                        ++nextDest;
                    }
                }
            }
            else if(delta < 0)
            {
                reverse = false;
                int lowest = 0;
                for(int srcIdx = 0; srcIdx < data.nodes.size(); ++srcIdx)
                {
                    if(nodes.contains(data.nodes.get(srcIdx)))
                    {
                        this.nodes[currIdx] = data.nodes.get(srcIdx);
                        origPos[currIdx] = srcIdx;
                        destPos[currIdx] = srcIdx + delta;

                        // Nodes pushed below the front are stacked in order from index 0 upward.
                        // For example, delta -2 on nodes at 0 and 2 gives destination 0 for the
                        // first (clamped, and lowest becomes 1) and destination 1 for the second
                        // (because 0 is below lowest).
                        if(srcIdx + delta < lowest)
                        {
                            destPos[currIdx] = lowest;
                            ++lowest;
                        }

                        ++currIdx;
                    }
                }
            }
            else //delta > 0
            {
                reverse = true;
                int highest = data.nodes.size() - 1;
                // Filled from the back because the scan runs from the highest index down, so the
                // arrays still end up sorted by original index.
                currIdx = nodes.size() - 1;
                for(i = highest; i >= 0; --i)
                {
                    if(nodes.contains(data.nodes.get(i)))
                    {
                        this.nodes[currIdx] = data.nodes.get(i);
                        origPos[currIdx] = i;
                        destPos[currIdx] = i + delta;

                        // Mirror of the negative case: nodes pushed past the last index take the
                        // last slots, working downward. For example, delta 3 in a five-node list
                        // on nodes 2 and 4 gives destination 4 for node 4 (clamped, and highest
                        // becomes 3) and destination 3 for node 2.
                        if(i + delta > highest)
                        {
                            destPos[currIdx] = highest;
                            --highest;
                        }

                        --currIdx;
                    }
                }
            }

            // If every node would land where it already is, the layer is marked as a no-op.
            boolean same = true;
            for(i = 0; i < destPos.length; ++i)
            {
                if(origPos[i] != destPos[i])
                {
                    same = false;
                    break;
                }
            }

            if(same)
                noOp = true;
        }
    }

    /**
     * One entry per layer that contains at least one requested node; null when there are none.
     */
    Layer[] layers = null;

    @Override
    public void undo()
    {
        for (int i = 0; i < layers.length; ++i)
        {
            layers[i].undo();
        }
    }

    @Override
    public void redo()
    {
        for (int i = 0; i < layers.length; ++i)
        {
            layers[i].redo();
        }
    }

    @Override
    public void run()
    {
        // noOp here is set only when no layer held a requested node. A Layer whose positions are
        // all unchanged still runs, removing and reinserting each node at its own index.
        if(!noOp)
        {
            for (int i = 0; i < layers.length; ++i)
            {
                layers[i].run();
            }
        }
    }

    public ReOrder(Diagram diagram, Collection<Node> nodes, int delta)
    {
        super("ReOrder");

        ArrayList<Layer> lyrBuild = new ArrayList<>();
        // Reused for every layer. Layer only reads this set inside its constructor and copies the
        // nodes into its own array, so clearing the set for the next layer does not affect layers
        // already built.
        HashSet<Node> lyrNodes = new HashSet<>();

        for(int l = 0; l < diagram.layerCount(); ++l)
        {
            DiagramData lyr = diagram.layer(l);
            lyrNodes.clear();
            for(int n = 0; n < lyr.nodes.size(); ++n)
            {
                if(nodes.contains(lyr.nodes.get(n)))
                {
                    lyrNodes.add(lyr.nodes.get(n));
                }
            }

            if(lyrNodes.size() >= 1)
            {
                Layer roLyr = new Layer(lyr, lyrNodes, delta);
                lyrBuild.add(roLyr);
            }
        }

        if(lyrBuild.size() < 1)
        {
            noOp = true;
            layers = null;
        }
        else
            layers = lyrBuild.toArray(new Layer[lyrBuild.size()]);
    }
}
