/*
 * Adds the nodes and edges inside a rectangle to the editor's selection, or removes them, across
 * every editable layer. The rectangle comes either from the constructor's corner values or from a
 * drag, where begin sets one corner, update sets the other and finish applies it through run.
 * drawProgress draws guide lines and the rectangle while dragging. undo and redo do nothing, so
 * the selection change is not reverted.
 */
package com.calbenix.nodecore.command;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;

public class SelectRect extends Command
{
    public SelectRect(DiagramEditor editor, boolean add)
    {
        super("SelectRect");
        this.editor = editor;
        this.add = add;
    }

    /**
     * Sets both corners directly, for use without a drag.
     */
    public SelectRect(DiagramEditor editor, boolean add, float l, float t, float r, float b)
    {
        this(editor, add);
        startX = l;
        startY = t;
        endX = r;
        endY = b;
    }

    DiagramEditor editor;

    private static ArrayList<Node> tmpNodeBuf = null;
    private static ArrayList<Edge> tmpEdgeBuf = null;
    /**
     * Shared between run, which fills it with diagram coordinates, and drawProgress, which fills
     * it with screen coordinates.
     */
    private static RectF tmpRect = new RectF();

    private float startX, startY, endX, endY;

    /**
     * True adds the found elements to the selection; false removes them.
     */
    public boolean add = true;

    @Override
    public void undo() { }

    @Override
    public void redo() { }

    @Override
    public void run()
    {
        // sort swaps sides so that left and top hold the smaller values whatever the drag
        // direction. A drag from (50,80) to (10,20) and one from (10,20) to (50,80) both give left
        // 10, top 20, right 50, bottom 80.
        tmpRect.set(endX, endY, startX, startY);
        tmpRect.sort();

        tmpNodeBuf = new ArrayList<>();
        tmpEdgeBuf = new ArrayList<>();

        int layerCount = editor.getDiagram().layerCount();

        Selection selection = editor.getSelection();

        for(int l = 0; l < layerCount; ++l)
        {
            // Layers the editor reports as not editable are skipped entirely.
            if(editor.isLayerEditable(l))
            {
                DiagramData level = editor.getDiagram().layer(l);
                // The same node list is passed in two argument positions, so both of those results
                // go into tmpNodeBuf.
                level.elementsContainedIn(tmpRect, tmpNodeBuf, tmpNodeBuf, tmpEdgeBuf, null, null, false);

                if (!add)
                {
                    // Removal is followed by setParents; the add path does not call it.
                    selection.removeAll(tmpNodeBuf, tmpEdgeBuf);
                    selection.setParents();
                }
                else
                {
                    selection.addEdges(tmpEdgeBuf, false);
                    selection.addNodes(tmpNodeBuf, true);
                }
            }
        }
    }

    public boolean begin(DiagramEventHandler.Event e)
    {
        startX = e.x;
        startY = e.y;

        return true;
    }

    public void finish(DiagramEventHandler.Event e) { run(); }

    public void update(DiagramEventHandler.Event e)
    {
        endX = e.x;
        endY = e.y;
    }

    public void drawProgress(Canvas canvas, ViewTransform vt)
    {
        float sx = vt.transformX(startX);
        float sy = vt.transformY(startY);
        float ex = vt.transformX(endX);
        float ey = vt.transformY(endY);

        // Guide lines span the whole canvas through each corner, in screen coordinates taken from
        // the view transform.
        canvas.drawLine(ex, 0, ex, canvas.getHeight(), DiagramView.theme.getPaint(DiagramView.Theme.SELECTION));
        canvas.drawLine(sx, 0, sx, canvas.getHeight(), DiagramView.theme.getPaint(DiagramView.Theme.SELECTION));

        canvas.drawLine(0, ey, canvas.getWidth(), ey, DiagramView.theme.getPaint(DiagramView.Theme.SELECTION));
        canvas.drawLine(0, sy, canvas.getWidth(), sy, DiagramView.theme.getPaint(DiagramView.Theme.SELECTION));

        tmpRect.set(ex, ey, sx, sy);
        tmpRect.sort();

        canvas.drawRect(tmpRect, DiagramView.theme.getPaint(DiagramView.Theme.SELECT_MODE));
    }
}
