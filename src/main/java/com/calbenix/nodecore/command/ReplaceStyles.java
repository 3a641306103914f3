/*
 * Replaces the diagram's node and edge style lists and its metadata with those read from a file,
 * and can undo the replacement. run reads the file, captures the frames, the old styles and every
 * edge's control points, and then builds two-way maps between old and new styles. reassignStyles
 * uses one direction of those maps to point each node, frame and edge at a style from the active
 * list. undo and redo rely on the state captured by a successful run, and a failed read marks the
 * command as a no-op.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.FileIO;
import com.calbenix.nodecore.io.Metadata;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplaceStyles extends Command
{
    String path;
    Diagram diagram;
    /**
     * Saved control points for each edge, indexed like edgesInOrder; null for an edge that had no
     * control points.
     */
    ArrayList<float[]> edgePts;

    ArrayList<EdgeStyle> origEdgeStyles;
    ArrayList<NodeStyle> origNodeStyles;
    Metadata.Document origMeta;

    ArrayList<EdgeStyle> newEdgeStyles;
    ArrayList<NodeStyle> newNodeStyles;
    Metadata.Document newMeta;

    /**
     * Edges in the order recorded by run, so edgePts.get(i) belongs to edgesInOrder.get(i).
     */
    ArrayList<Edge> edgesInOrder;

    FrameChange frameChange;

    HashMap<NodeStyle, NodeStyle> origToNewNodes;
    HashMap<EdgeStyle, EdgeStyle> origToNewEdges;
    HashMap<NodeStyle, NodeStyle> newToOrigNodes;
    HashMap<EdgeStyle, EdgeStyle> newToOrigEdges;

    @Override
    public void undo()
    {
        // Styles and control points go back first, then the frames, then the old metadata, and
        // finally a frame update.
        reassignStyles(diagram, origNodeStyles, origEdgeStyles, newToOrigNodes, newToOrigEdges, true);
        frameChange.restore();
        origMeta.apply(diagram);
        diagram.updateFrames(false, false);
    }

    @Override
    public void redo()
    {
        reassignStyles(diagram, newNodeStyles, newEdgeStyles, origToNewNodes, origToNewEdges, false);
        diagram.updateFrames(true, false);
        newMeta.apply(diagram);
    }

    /**
     * Pairs each old style with a new one by name, falling back to the new style at the same index
     * and then to the first new style. In the reverse direction, any new style left unmatched maps
     * back to the first old style. Example: old [Default, Box] and new [Default, Round] map
     * Default to Default by name and Box to Round by index, with both reverse entries set.
     */
    void buildMapping()
    {
        HashMap<String, NodeStyle> stringNode = new HashMap<>();
        HashMap<String, EdgeStyle> stringEdge = new HashMap<>();

        origToNewNodes = new HashMap<>();
        origToNewEdges = new HashMap<>();
        newToOrigNodes = new HashMap<>();
        newToOrigEdges = new HashMap<>();

        int i;
        for (i = 0; i < newNodeStyles.size(); ++i)
        {
            // A later new style with the same name replaces an earlier one in this lookup.
            stringNode.put(newNodeStyles.get(i).name, newNodeStyles.get(i));
        }

        for (i = 0; i < newEdgeStyles.size(); ++i)
        {
            stringEdge.put(newEdgeStyles.get(i).name, newEdgeStyles.get(i));
        }

        NodeStyle match;
        for (i = 0; i < origNodeStyles.size(); ++i)
        {
            match = stringNode.get(origNodeStyles.get(i).name);
            if (match == null && i < newNodeStyles.size())
                match = newNodeStyles.get(i);

            if (match != null)
            {
                origToNewNodes.put(origNodeStyles.get(i), match);
                // When several old styles reach the same new style, the last one written becomes
                // the reverse entry.
                newToOrigNodes.put(match, origNodeStyles.get(i));
            }
            else
                origToNewNodes.put(origNodeStyles.get(i), newNodeStyles.get(0));
        }

        EdgeStyle eMatch;
        for (i = 0; i < origEdgeStyles.size(); ++i)
        {
            eMatch = stringEdge.get(origEdgeStyles.get(i).name);
            if (eMatch == null && i < newEdgeStyles.size())
                eMatch = newEdgeStyles.get(i);

            if (eMatch != null)
            {
                origToNewEdges.put(origEdgeStyles.get(i), eMatch);
                newToOrigEdges.put(eMatch, origEdgeStyles.get(i));
            }
            else
                origToNewEdges.put(origEdgeStyles.get(i), newEdgeStyles.get(0));
        }

        // Runs after the forward loops, so only new styles that no old style matched get the
        // fallback.
        for(i = 0; i < newNodeStyles.size(); ++i)
        {
            if(!newToOrigNodes.containsKey(newNodeStyles.get(i)))
                newToOrigNodes.put(newNodeStyles.get(i), origNodeStyles.get(0));
        }

        for(i = 0; i < newEdgeStyles.size(); ++i)
        {
            if(!newToOrigEdges.containsKey(newEdgeStyles.get(i)))
                newToOrigEdges.put(newEdgeStyles.get(i), origEdgeStyles.get(0));
        }
    }

    /**
     * Shared scratch point used to pass coordinates to setControlPt.
     */
    private static float[] tmpPt = new float[2];

    /**
     * Sets the edge's style and adjusts its control points. On undo it restores the saved copy
     * exactly; otherwise it rebuilds the points only when the edge enters or leaves line shape 2.
     * In every case it finishes with recalc.
     */
    public void assignEdge(Edge te, EdgeStyle style, float[] pts, boolean undo)
    {
        EdgeStyle origStyle = te.style;

        te.style = style;

        if(undo)
        {
            if(pts == null)
            {
                te.setNumControlPts(0);
            }
            else
            {
                te.setNumControlPts(pts.length/2);
                System.arraycopy(pts, 0, te.controlPts, 0, pts.length);
            }
        }
        else
        {
            // line shape 2 changed on or off: rebuild the control points
            if ((style.lineShape == 2) != (origStyle.lineShape == 2))
            {
                // Entering shape 2 with two or more points cuts the edge to one point and lets the
                // shape place it. In every other changing case, each existing point is taken from
                // the edge's computed line points.
                if (style.lineShape == 2 && te.numCtlPts > 1)
                {
                    te.setNumControlPts(1);
                    te.getShape().initControlPts(te);
                }
                else
                {
                    int numPts = te.numCtlPts;

                    for (int j = 0; j < numPts; ++j)
                    {
                        // Point j is read from floats j*2+4 and j*2+5, skipping the first four
                        // floats; for example, point 0 uses indices 4 and 5, and point 1 uses 6
                        // and 7.
                        tmpPt[0] = te.lineInfo().pts[j * 2 + 4];
                        tmpPt[1] = te.lineInfo().pts[j * 2 + 5];

                        te.setControlPt(j, tmpPt);
                    }
                }
            }
        }

        te.recalc(true);
    }

    /**
     * Installs the given lists as the diagram's styles, then remaps every node and frame and each
     * recorded edge through the given maps. On undo it also hands each edge its saved control
     * points.
     */
    void reassignStyles(Diagram diagram, ArrayList<NodeStyle> nodeStyles, ArrayList<EdgeStyle> edgeStyles, HashMap<NodeStyle, NodeStyle> nodeStyleMap, HashMap<EdgeStyle, EdgeStyle> edgeStyleMap, boolean undo)
    {
        diagram.nodeStyles = nodeStyles;
        diagram.edgeStyles = edgeStyles;

        for(Node n : diagram.allNodesFrames())
        {
            n.setStyle(nodeStyleMap.get(n.style));
        }

        float pts[];
        for(int i = 0; i < edgesInOrder.size(); ++i)
        {
            if(undo)
                pts = edgePts.get(i);
            else
                pts = null;

            assignEdge(edgesInOrder.get(i), edgeStyleMap.get(edgesInOrder.get(i).style), pts, undo);
        }
    }


    @Override
    public void run()
    {
        FileIO fio = new FileIO(path, 0);

        // The old lists are kept by reference. reassignStyles gives the diagram the newly read
        // lists, so these stay as they were.
        origNodeStyles = diagram.nodeStyles;
        origEdgeStyles = diagram.edgeStyles;
        origMeta = new Metadata.Document(diagram);

        newNodeStyles = new ArrayList<>();
        newEdgeStyles = new ArrayList<>();
        newMeta = new Metadata.Document(diagram);

        // Fills the new lists and newMeta from the file at path. A false result skips every change
        // below and marks the command as a no-op.
        boolean success = fio.read(null, newNodeStyles, newEdgeStyles, newMeta, diagram.imgStore, null);

        if(success)
        {
            // Captured before any change, so undo can restore the frames as they were.
            frameChange = new FrameChange(diagram);

            newMeta.apply(diagram);

            buildMapping();

            edgesInOrder = new ArrayList<>();
            edgePts = new ArrayList<>();
            // Control points are copied because undo writes the saved values back into each edge's
            // own controlPts array.
            for(Edge e : diagram.allEdges()) {
                edgesInOrder.add(e);

                if(e.numCtlPts < 1)
                    edgePts.add(null);
                else {
                    float[] na = new float[e.numCtlPts * 2];
                    System.arraycopy(e.controlPts, 0, na, 0, na.length);

                    edgePts.add(na);
                }
            }

            reassignStyles(diagram, newNodeStyles, newEdgeStyles, origToNewNodes, origToNewEdges, false);
            diagram.updateFrames(true, false);
        }
        else
        {
            noOp = true;
        }
    }

    public ReplaceStyles(Diagram diagram, String srcPath)
    {
        super("ReplaceStyles");
        path = srcPath;
        this.diagram = diagram;
    }
}
