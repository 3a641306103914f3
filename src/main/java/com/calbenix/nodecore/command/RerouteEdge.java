/*
 * Moves one end of an edge to another node and terminal, either directly when the target is given
 * or through a drag that ends in finish. run records the node at the moved tip, both tips' raw
 * terminals, a copy of the control points and the frame state, and then rerouteNew attaches the
 * tip to the target; undo puts those recorded values back. During a drag, begin, update and
 * drawProgress use oldNode and origTermStart for the fixed end of the edge. finish then calls run,
 * which overwrites both fields with the values undo needs.
 */
package com.calbenix.nodecore.command;

import android.graphics.Canvas;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.TermPoint;
import com.calbenix.nodecore.node.Node;

public class RerouteEdge extends Command
{
    /**
     * Drag form: the target node and terminal are found later, by finish.
     */
    public RerouteEdge(DiagramData level, Selection selection, Edge e, int startTip)
    {
        super("rerouteEdge");
        this.level = level;
        edge = e;
        tip = startTip;
        this.selection = selection;
    }

    public RerouteEdge(DiagramData level, Selection selection, Edge e, int tip, Node dest, int destTerm)
    {
        super("RerouteEdge");

        this.level = level;
        edge = e;
        this.tip = tip;
        newNode = dest;
        newTerm = destTerm;
        this.selection = selection;
    }

    Node oldNode = null;
    Node newNode = null;
    Edge edge = null;
    int origTermStart;
    int origTermEnd;
    float[] origCtrlPts;
    int tip = 0;
    Selection selection = null;

    FrameChange frameChange;
    DiagramData level;
    int newTerm;

    /**
     * Current pointer position in diagram coordinates during a drag.
     */
    public float[] end = {0.0f, 0.0f};

    @Override
    public void undo()
    {
        if(tip == Edge.START)
            edge.setStart(oldNode);
        else
            edge.setEnd(oldNode);

        edge.tips[Edge.START].setRawTerminal(origTermStart);
        edge.tips[Edge.END].setRawTerminal(origTermEnd);

        // Copies into the edge's existing array, using the length that was saved.
        if(origCtrlPts != null)
            System.arraycopy(origCtrlPts, 0, edge.controlPts, 0, origCtrlPts.length);

        edge.recalc(true);

        frameChange.restore();
        level.updateFrames(false, false);
    }

    @Override
    public void redo()
    {
        rerouteNew();
        level.updateFrames(false, false);
    }

    @Override
    public void run()
    {
        if(tip == Edge.START)
            oldNode = edge.start;
        else
            oldNode = edge.end;

        // Dropping the tip on the node it already uses is a no-op, even when the terminal would
        // differ.
        if(newNode == null || newNode == oldNode)
            noOp = true;
        else
        {
            if(edge.controlPts == null)
            {
                origCtrlPts = null;
            }
            else
            {
                // A copy, so later changes to the edge's own array do not alter what undo
                // restores.
                origCtrlPts = edge.controlPts.clone();
            }

            origTermStart = edge.tips[Edge.START].getRawTerminal();
            origTermEnd = edge.tips[Edge.END].getRawTerminal();

            frameChange = new FrameChange(level);

            rerouteNew();
        }
    }

    public RerouteEdge(DiagramData level, Selection selection, TermPoint pt)
    {
        this(level, selection, pt.edge, pt.tip);
    }

    public RerouteEdge(DiagramEditor editor, TermPoint pt)
    {
        this(editor.getDiagram().findLayerFor(pt.edge), editor.getSelection(), pt.edge, pt.tip);
    }

    public RerouteEdge(DiagramData level, Selection selection, TermPoint pt, Node dest, int destTerm)
    {
        this(level, selection, pt.edge, pt.tip, dest, destTerm);
    }

    public RerouteEdge(DiagramEditor editor, TermPoint pt, Node dest, int destTerm)
    {
        this(editor.getDiagram().findLayerFor(pt.edge), editor.getSelection(), pt.edge, pt.tip, dest, destTerm);
    }

    public RerouteEdge(DiagramEditor editor, Edge e, int tip, Node dest, int destTerm)
    {
        this(editor.getDiagram().findLayerFor(e), editor.getSelection(), e, tip, dest, destTerm);
    }

    void rerouteNew()
    {
        boolean wasSame = false;
        if(edge.start == edge.end)
            wasSame = true;

        if(tip == Edge.START)
            edge.setStart(newNode);
        else
            edge.setEnd(newNode);

        // Control points are reset when the edge becomes a self-loop (both tips on one node) or
        // stops being one; otherwise the existing points are kept.
        if(edge.start == edge.end)
        {
            edge.setTerminal(tip, newTerm);
            edge.getShape().initControlPts(edge);
        }
        else
        {
            edge.setTerminal(tip, newTerm);

            if(wasSame)
                edge.getShape().initControlPts(edge);
        }

        edge.recalc(true);
    }

    public boolean begin(DiagramEventHandler.Event e)
    {
        // Stores the end that stays fixed, not the moving one, so drawProgress can draw from it.
        if(tip == Edge.START)
            oldNode = edge.end;
        else
            oldNode = edge.start;

        // Terminal of the fixed end. run later overwrites this field with the start tip's raw
        // terminal for undo.
        origTermStart = edge.tips[tip == Edge.START ? Edge.END : Edge.START].getTerminal();

        end[0] = e.x;
        end[1] = e.y;

        return true;
    }

    public void update(DiagramEventHandler.Event e)
    {
        end[0] = e.x;
        end[1] = e.y;

        // Hit test with zero tolerance; null when nothing is under the pointer.
        newNode = e.visibleData().findNodeOrFrame(end[0], end[1], 0.0f);
    }

    public void drawProgress(Canvas canvas, ViewTransform xform)
    {
        MakeEdge.drawProgress(canvas, xform, end, oldNode, origTermStart, newNode, false);
    }

    public void finish(DiagramEventHandler.Event e)
    {
        newNode = e.visibleData().findNodeOrFrame(e.x, e.y, 0.0f);
        if(newNode != null)
        {
            // The terminal is found with a hit size derived from the view transform.
            newTerm = newNode.findTerminalAt(e.x, e.y, MakeEdge.getTermSize(e.xform()));
            run();
        }
        else
            noOp = true;
    }

    /**
     * Moves the drawn end without a hit test, so newNode is unchanged.
     */
    public void update(float x, float y)
    {
        end[0] = x;
        end[1] = y;
    }
}
