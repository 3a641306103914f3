/*
 * Drags every node in the selection by the same screen-independent delta and records the drag in a
 * MoveNode command. onMoveStart creates the command at the touch point. Each onMoveUpdate moves
 * all selected nodes by the offset from the previous point. onMoveEnd finishes the command with
 * the final point and reports whether anything changed. onDraw places the handle a fixed screen
 * distance below the node, or above it near the view's bottom edge, and draws a connector line and
 * a four-arrow cross there.
 */
package com.calbenix.nodecore.node;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.command.Command;
import com.calbenix.nodecore.command.MoveNode;

/**
 * Handle for moving the selected nodes.
 */
public class NMoveHandle extends ControlPoint {
    public static float DAMPING = 0.0f; // damping for this control point

    private static float[] tmpPt = {0, 0};

    public Node node;
    Selection selection;

    public Path path;
    public float[] ns = {0, 0};
    /**
     * last is the previous drag point; each update moves nodes by the difference from it and then
     * overwrites it.
     */
    float[] last = {0, 0};
    /**
     * mainOffs is the handle's offset from the node center, and nodeTouch is where the connector
     * line meets the node; both are recomputed in onDraw only while moving is false.
     */
    float[] mainOffs = {0, 0};
    float[] nodeTouch = {0, 0};
    /**
     * Screen position the path was last offset to; it starts at the origin, matching where
     * buildPath creates the path.
     */
    float[] lastPthPos = {0, 0};

    MoveNode mcmd = null;
    Diagram diagram;

    public NMoveHandle(Node n, Diagram d, Selection sel) {
        node = n;
        selection = sel;
        diagram = d;
        path = null;
    }

    @Override
    public void onMoveStart(float[] pt) {
        last[0] = pt[0];
        last[1] = pt[1];
        // A new command per drag, so getSubCommand returns the command for the most recent drag.
        mcmd = new MoveNode(diagram, pt[0], pt[1]);
    }

    @Override
    public void onMoveUpdate(float[] pt) {
        // last is all we need;
        // other parts of selection will maintain their offsets to main node/handle
        float mx = pt[0] - last[0];
        // Moving by incremental deltas keeps every selected node's offset to the others unchanged.
        float my = pt[1] - last[1];
        for (Node n : selection.nodes) {
            n.moveBy(mx, my);
        }
        last[0] = pt[0];
        last[1] = pt[1];
    }

    @Override
    public boolean onMoveEnd() {
        boolean changed = false;
        if (mcmd != null) {
            // The command is finished with the last recorded drag point; changed is true only when
            // it reports a real move.
            mcmd.finish(selection, last[0], last[1], true);
            if (!mcmd.noOp) changed = true;
        }

        return changed;
    }

    @Override
    public Command getSubCommand() {
        return mcmd;
    }

    @Override
    public void getAbsPoint(float[] out, float scale) {
        // The handle sits at the node center plus mainOffs, so it follows the node as the node
        // moves.
        out[0] = node.x + mainOffs[0];
        out[1] = node.y + mainOffs[1];
    }

    @Override
    public float[] getSnapOffset() {
        // The negated offset maps the handle point back to the node center.
        return new float[]{-mainOffs[0], -mainOffs[1]};
    }

    @Override
    public int type() {
        return 6;
    }

    @Override
    public boolean usesNodes() {
        return true;
    }

    @Override
    public boolean usesActiveNode() {
        return true;
    }

    @Override
    public boolean affectsParents() {
        return true;
    }

    @Override
    public float getDamping() {
        return DAMPING;
    }

    public void buildPath(float fullSize) {
        path = new Path();
        // Arrowhead legs run from each arm tip at 45°; for fullSize 10, arrowSize is about 3.5.
        float arrowSize = 0.5f * fullSize * 0.707f;
        path.moveTo(0, -fullSize); path.lineTo(0, fullSize); // vert
        path.moveTo(-fullSize, 0); path.lineTo(fullSize, 0); // horiz
        path.moveTo(-arrowSize, -fullSize+arrowSize); path.lineTo(0, -fullSize); path.lineTo(arrowSize, -fullSize+arrowSize); // U
        path.moveTo(-arrowSize, fullSize-arrowSize); path.lineTo(0, fullSize); path.lineTo(arrowSize, fullSize-arrowSize); // D
        path.moveTo(-fullSize+arrowSize, -arrowSize); path.lineTo(-fullSize, 0); path.lineTo(-fullSize+arrowSize, arrowSize); // L
        path.moveTo(fullSize-arrowSize, -arrowSize); path.lineTo(fullSize, 0); path.lineTo(fullSize-arrowSize, arrowSize); // R
    }

    @Override
    public void onDraw(Canvas canvas, ViewTransform view, float size) {
        float scale = view.scale();

        if (!moving) {
            // MOVE_HANDLE_DIST is divided by scale so the gap below the node stays constant in
            // screen pixels at any zoom.
            mainOffs[1] = node.bbox.height() / 2 + (DiagramView.settings.MOVE_HANDLE_DIST / scale);
            mainOffs[0] = 0;
            nodeTouch[0] = 0;
            nodeTouch[1] = node.bbox.height() / 2;

            // flip the handle above the node when it would fall off the bottom of the view
            if (view.transformY(node.y + mainOffs[1]) > (view.h - DiagramView.settings.CTRL_RANGE * 2)) {
                // The connector endpoint flips with the handle so the line leaves the node's top
                // edge instead of its bottom.
                mainOffs[1] = -mainOffs[1];
                nodeTouch[1] = -nodeTouch[1];
            }
        }

        float[] pt = tmpPt;
        getAbsPoint(pt, scale);
        view.transform(pt, pt);
        float[] npt = view.transform(new float[2], nodeTouch[0] + node.x, nodeTouch[1] + node.y);
        Paint p = DiagramView.theme.getPaint(DiagramView.Theme.CONTROL_PT);
        canvas.drawLine(npt[0], npt[1], pt[0], pt[1], p);
        p.setStyle(Paint.Style.FILL);

        canvas.drawCircle(pt[0], pt[1], 0.82f * size, p);
        p.setStyle(Paint.Style.STROKE);
        float origSw = p.getStrokeWidth();
        p.setStrokeWidth(4.5f * origSw);
        p.setStrokeCap(Paint.Cap.ROUND);

        // The path is built once at the first draw's size and is not rebuilt if size later
        // changes.
        if (path == null) {
            buildPath(0.64f * size);
        }
        // The path is shifted by the change since the last draw, which moves it from its
        // origin-centered shape to the current handle position without rebuilding it.
        path.offset(pt[0] - lastPthPos[0], pt[1] - lastPthPos[1]);
        lastPthPos[0] = pt[0];
        lastPthPos[1] = pt[1];

        p.setStrokeWidth(2.0f * origSw);
        int alpha = p.getAlpha();
        p.setColor(Color.WHITE);
        p.setAlpha(alpha);
        canvas.drawPath(path, p);
    }

    @Override
    public int getVisibility(float scale) {
        return 3;
    }

}
