/*
 * Resizes a frame node from one of its corners while keeping the frame's child bounds at fixed
 * margins from the frame edges. onMoveStart must run first: it records the current margins and the
 * minimum size they allow. onMoveUpdate then moves the dragged edges, or in symmetric mode both
 * sides about the centre, never below that minimum, and recalcs the frame.
 */
package com.calbenix.nodecore.node;

public class FCornerPoint extends NCornerPoint {
    public static float DAMPING = 0.25f;
    public FrameNode fnode;
    public float[] coffs = new float[] {0f, 0f, 0f, 0f}; // Child bounds offsets from left, right, top, bottom
    public float[] cdif = new float[] {0f, 0f};     // Minimum frame width and height

    public FCornerPoint(Node fnode, int corner) {
        super(fnode, corner);
        // The cast fails with ClassCastException unless the node is a FrameNode.
        this.fnode = (FrameNode) fnode;
    }

    @Override
    public int type() {
        return symmetric? 5 : 4;
    }

    @Override
    public float getDamping() {
        return DAMPING;
    }

    @Override
    public void onMoveStart(float[] pt) {
        // Offsets between the frame edges and its contents
        coffs[0] = fnode.childBounds.left - fnode.bbox.left;
        coffs[1] = fnode.bbox.right - fnode.childBounds.right;
        coffs[2] = fnode.childBounds.top - fnode.bbox.top;
        coffs[3] = fnode.bbox.bottom - fnode.childBounds.bottom;
        // For example, margins of 5 on the left and 7 on the right give a minimum frame width of
        // 13.
        cdif[0] = coffs[0] + coffs[1] + 1f; // +1 onto horiz and vert as after move min width is 1
        cdif[1] = coffs[2] + coffs[3] + 1f;
        last[0] = pt[0];
        last[1] = pt[1];
    }

    @Override
    public void onMoveUpdate(float[] pt) {
        last[0] = pt[0];
        last[1] = pt[1];
        if (symmetric) {
            // The half-width is the pointer's distance from the current centre, clamped to half
            // the minimum. Dragging past the centre (centre 100, pointer 90, giving -10) therefore
            // cannot invert the frame.
            float d = Math.max(pt[0] - fnode.bbox.centerX(), cdif[0]/2f);
            float c = fnode.bbox.centerX();
            fnode.bbox.left = c - d;
            fnode.bbox.right = c + d;
            // The child bounds follow the frame edges at the margins recorded when the move
            // started.
            fnode.childBounds.left = fnode.bbox.left + coffs[0];
            fnode.childBounds.right = fnode.bbox.right - coffs[1];

            d = Math.max(pt[1] - fnode.bbox.centerY(), cdif[1]/2f);
            c = fnode.bbox.centerY();
            fnode.bbox.top = c - d;
            fnode.bbox.bottom = c + d;
            fnode.childBounds.top = fnode.bbox.top + coffs[2];
            fnode.childBounds.bottom = fnode.bbox.bottom - coffs[3];
        } else {
            if (left) {
                // Only the dragged edges move, and each is clamped to stay at least the minimum
                // size from the opposite edge; with right at 200 and cdif 13, left can go no
                // further right than 187.
                fnode.bbox.left = Math.min(pt[0], fnode.bbox.right - cdif[0]);
                fnode.childBounds.left = fnode.bbox.left + coffs[0];
            } else {
                fnode.bbox.right = Math.max(pt[0], fnode.bbox.left + cdif[0]);
                fnode.childBounds.right = fnode.bbox.right - coffs[1];
            }
            if (top) {
                fnode.bbox.top = Math.min(pt[1], fnode.bbox.bottom - cdif[1]);
                fnode.childBounds.top = fnode.bbox.top + coffs[2];
            } else {
                fnode.bbox.bottom = Math.max(pt[1], fnode.bbox.top + cdif[1]);
                fnode.childBounds.bottom = fnode.bbox.bottom - coffs[3];
            }
        }
        // Recalc runs once, after both axes are updated.
        fnode.recalc(true);
    }
}
