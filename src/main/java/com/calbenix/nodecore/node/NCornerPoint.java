/*
 * Drags one corner of a node's bounding box to resize the node, or, for SYM, a point tracked
 * relative to the node center to resize it evenly on both sides. onMoveStart records the node's
 * half-size in o and the handle's current position. onMoveUpdate then rewrites the node's px/py
 * and x/y from each drag point and calls node.recalc. onMoveEnd clears the moving flag. While
 * moving is true, getAbsPoint reports currPos, the drag-derived point taken before aspect
 * correction, rather than the recomputed bbox corner, so the drawn handle stays under the finger.
 */
package com.calbenix.nodecore.node;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;

/**
 * Resize handle at a corner of a node.
 */
public class NCornerPoint extends ControlPoint {
    public static float DAMPING = 0.5f; // damping for this control point
    public static int TL = 0, TR = 1, BR = 2, BL = 3, SYM = -1; // corners, starting upper left, going clockwise; SYM resizes around the center

    /**
     * Scratch buffer shared by every instance's onDraw, so drawing a handle allocates nothing.
     */
    private static float[] tmpPt = {0, 0};

    public Node node;
    public boolean left; // which side of the bbox this corner is on
    public boolean top;
    public boolean symmetric;

    /**
     * o holds the node's half-size (bw/2, bh/2) from the latest recalc and is compared against new
     * px/py; oc holds the node center at drag start.
     */
    public float[] o = {0, 0};
    public float[] oc = {0, 0};
    float[] last = {0, 0};
    /**
     * Position reported while dragging; it is set from the drag point, not from the bbox that
     * recalc produces.
     */
    private float[] currPos = {0, 0};

    private boolean moving = false;

    public NCornerPoint(Node n, int corner) {
        node = n;
        // SYM leaves left and top false, so when idle the symmetric handle sits on the bbox
        // bottom-right corner.
        if (corner == SYM) {
            left = false;
            top = false;
            symmetric = true;
        } else {
            left = corner == TL || corner == BL;
            top = corner == TL || corner == TR;
            symmetric = false;
        }
    }

    @Override
    public void onMoveStart(float[] pt) {
        o[0] = node.bw / 2;
        o[1] = node.bh / 2;
        oc[0] = node.x;
        oc[1] = node.y;
        last[0] = pt[0];
        last[1] = pt[1];
        // Runs while moving is still false, so currPos starts at the real bbox corner.
        getAbsPoint(currPos, 1.0f);
        moving = true;
    }

    @Override
    public void onMoveUpdate(float[] pt) {
        last[0] = pt[0];
        last[1] = pt[1];

        if (symmetric) { // resize symmetrically around the node center
            // The half-size is the drag offset from the center, floored at 1; dragging left of or
            // above the center collapses that axis to 1 instead of flipping it.
            node.px = Math.max(pt[0] - node.x, 1);
            node.py = Math.max(pt[1] - node.y, 1);
            currPos[0] = node.px + node.x; // moving with no limits, so just set up position
            currPos[1] = node.py + node.y;
            // With fixedAspect, the axis that is too short is grown to match. For example,
            // styleAsp 2 with px 30 and py 10 gives currAsp 3 > 2, so py becomes 15.
            if (node.style.fixedAspect) {
                float currAsp = node.px / node.py;
                float styleAsp = node.style.getAspect();
                // Vertical nodes use the reciprocal aspect, so width and height swap roles.
                if (node.isVertical()) styleAsp = 1 / styleAsp;
                if (currAsp > styleAsp) {
                    node.py = node.px / styleAsp;
                } else {
                    node.px = node.py * styleAsp;
                }
            }
        } else { // opposite corner of the bbox stays fixed
            if (left) {
                // Half the span from the fixed right edge to the drag x. For example, bbox.right
                // 100 and pt[0] 40 give px 30, x 70, and currPos[0] 40.
                node.px = Math.max((node.bbox.right - pt[0]) / 2, 1);
                node.x = node.bbox.right - node.px; // node.x + node.px = bbox.right
                currPos[0] = node.x - node.px; // we were on left side
            } else {
                node.px = Math.max((pt[0] - node.bbox.left) / 2, 1);
                node.x = node.bbox.left + node.px; // node.x - node.px = bbox.left
                currPos[0] = node.x + node.px; // we were on right side
            }
            if (top) {
                node.py = Math.max((node.bbox.bottom - pt[1]) / 2, 1);
                node.y = node.bbox.bottom - node.py; // node.y + node.py = bbox.bottom
                currPos[1] = node.y - node.py; // we were on top side
            } else {
                node.py = Math.max((pt[1] - node.bbox.top) / 2, 1);
                node.y = node.bbox.top + node.py; // node.y - node.py = bbox.top
                currPos[1] = node.y + node.py; // we were on bottom side
            }
            // The aspect fix changes only one axis, and it recomputes that axis's center so the
            // edge opposite the dragged corner stays where it was.
            if (node.style.fixedAspect) {
                float currAsp = node.px / node.py;
                float styleAsp = node.style.getAspect();
                if (node.isVertical()) styleAsp = 1 / styleAsp;
                if (currAsp > styleAsp) {
                    node.py = node.px / styleAsp;
                    node.y = (top) ? node.bbox.bottom - node.py // top corner: keep bottom edge fixed
                            : node.bbox.top + node.py;
                } else {
                    node.px = node.py * styleAsp;
                    node.x = (left) ? node.bbox.right - node.px // left corner: keep right edge fixed
                            : node.bbox.left + node.px;
                }
            }
        }
        // A size within 0.5 of the previous half-size is set to 0 before recalc; o is refreshed
        // after every update, so this compares against the last step rather than the drag start.
        if (!node.text.wrapping) {
            // without text wrapping, reset a size that barely changed
            if (Math.abs(node.px - o[0]) < 0.5f) {
                node.px = 0;
            }
            if (Math.abs(node.py - o[1]) < 0.5f) {
                node.py = 0;
            }
        }

        // o must be refreshed after recalc so the next update's comparison uses the size recalc
        // actually produced.
        node.recalc(true, false);
        o[0] = node.bw / 2;
        o[1] = node.bh / 2;
    }

    @Override
    public boolean onMoveEnd() {
        moving = false;
        return true;
    }

    @Override
    public void getAbsPoint(float[] out, float scale) {
        if (moving) {
            out[0] = currPos[0];
            out[1] = currPos[1];
        } else {
            // When idle, the handle is read straight from the bbox corner chosen by left/top.
            out[0] = left ? node.bbox.left : node.bbox.right;
            out[1] = top ? node.bbox.top : node.bbox.bottom;
        }
    }

    @Override
    public int type() {
        // Symmetric handles report type 2 and corner handles report type 1.
        return (symmetric) ? 2 : 1;
    }

    @Override
    public boolean usesNodes() {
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

    @Override
    public void onDraw(Canvas canvas, ViewTransform view, float size) {
        // The circle radius is 2/3 of size; hsize makes the white diagonal roughly size long (2 ·
        // hsize · √2 ≈ size), with short ticks at each end forming arrowheads.
        float[] pt = tmpPt;
        getAbsPoint(pt, view.scale());
        view.transform(pt, pt);
        Paint p = DiagramView.theme.getPaint(DiagramView.Theme.CONTROL_PT);
        p.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pt[0], pt[1], size * 2 / 3, p);
        int alpha = p.getAlpha();
        p.setColor(Color.WHITE);
        p.setAlpha(alpha);
        p.setStrokeWidth(p.getStrokeWidth() * 1.5f);
        float hsize = 1.0f * size / 2 * 0.707f;
        // TL, BR and SYM (left == top) draw '\'; TR and BL draw '/'.
        if (left == top) {
            // '\' in paint coords
            canvas.drawLine(pt[0] - hsize, pt[1] - hsize, pt[0] + hsize, pt[1] + hsize, p);
            canvas.drawLine(pt[0] - hsize, pt[1] - hsize, pt[0], pt[1] - hsize, p);
            canvas.drawLine(pt[0] - hsize, pt[1] - hsize, pt[0] - hsize, pt[1], p);
            canvas.drawLine(pt[0] + hsize, pt[1] + hsize, pt[0], pt[1] + hsize, p);
            canvas.drawLine(pt[0] + hsize, pt[1] + hsize, pt[0] + hsize, pt[1], p);
        } else {
            // '/' in paint coords
            canvas.drawLine(pt[0] + hsize, pt[1] - hsize, pt[0] - hsize, pt[1] + hsize, p);
            canvas.drawLine(pt[0] + hsize, pt[1] - hsize, pt[0], pt[1] - hsize, p);
            canvas.drawLine(pt[0] + hsize, pt[1] - hsize, pt[0] + hsize, pt[1], p);
            canvas.drawLine(pt[0] - hsize, pt[1] + hsize, pt[0], pt[1] + hsize, p);
            canvas.drawLine(pt[0] - hsize, pt[1] + hsize, pt[0] - hsize, pt[1], p);
        }
    }

    @Override
    public int getVisibility(float scale) {
        int visibility = 3;
        // Visibility is 3 while dragging or when zoomed to within 0.1 of SCALE_LIMIT.
        if (moving || (scale >= (ViewTransform.SCALE_LIMIT-0.1f))) {
            // do nothing, must be visible
        } else {
            float sz = Math.max(node.bbox.width(), node.bbox.height());
            // Otherwise the handle is hidden when the node's larger on-screen side is under twice
            // CTRL_RANGE. For example, a 20-unit bbox at scale 1 with CTRL_RANGE 15 gives 20 < 30,
            // so visibility is 0.
            if (sz * scale < DiagramView.settings.CTRL_RANGE * 2) {
                visibility = 0;
            }
        }
        return visibility;
    }
}
