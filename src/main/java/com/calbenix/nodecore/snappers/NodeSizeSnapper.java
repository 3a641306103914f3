/*
 * Snaps the cursor while a node is being resized by one of its corner points. For each axis it
 * picks the smallest offset among several candidates: the node's current size, the drag start
 * point, the edges of every node in the context, and a diagonal that matches the node's aspect
 * ratio. startSnap records the drag origin and clears the per-axis snapped state. Each snap call
 * then fills one static SnapSession, lets every enabled rule offer offsets through
 * testSetX/testSetY or snapAspect, draws guides into the context's draw buffer and writes the
 * result to out. The snapped flags left by one call scale the next call's thresholds through
 * SnapEngine.HYSTERESIS.
 */
package com.calbenix.nodecore.snappers;

import android.graphics.RectF;
import android.util.FloatMath;

import com.calbenix.nodecore.SimpleDrawBuffer;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.FCornerPoint;
import com.calbenix.nodecore.node.NCornerPoint;

public class NodeSizeSnapper extends SnapEngine.Snapper {

    /**
     * Static flags shared by every instance. snap checks all four together for its early return,
     * and snapAxes, snapSelf and snapAspect also gate their own rules.
     */
    public static boolean snapAxes = true;
    public static boolean snapSelf = true;

    public static boolean snapAuto = true;
    public static boolean snapAspect = true;

    // PUBLIC ENGINE INTERFACE METHODS

    private static SnapSession session = new SnapSession();
    /**
     * Both snapped flags start false, so the first snap call scales both thresholds by
     * SnapEngine.HYSTERESIS.
     */
    public NodeSizeSnapper(SnapEngine.SnapContext sContext) {
        sc = sContext;
        // we're not sure what happened last drag
        snapy = false;
        snapx = false;
    }

    /**
     * Stores the drag start, which the self snap uses as its target.
     */
    public void startSnap(float ax, float ay) {
        startX = ax;
        startY = ay;

        // we're not sure what happened last drag
        snapy = false;
        snapx = false;
    }

    /**
     * Static scratch buffers reused on every snap call. tboxes[0] holds the node's rectangle in
     * diagram space and tboxes[1] its view-space copy.
     */
    private static float[][] tmpPts = { { 0, 0 }, { 0, 0 } };
    private static RectF[] tboxes = { new RectF(), new RectF() };

    /**
     * Returns 1 and writes the snapped point to out when a snap applies; otherwise it returns -1
     * and leaves out unchanged. bestx/besty hold offsets from the cursor until the guide step
     * turns matched ones into absolute coordinates.
     */
    public float snap(float[] out, float ax, float ay, float thresh) {

        final ViewTransform view = sc.xform();
        final SimpleDrawBuffer buffer = sc.buffer;

        SnapSession s = session;
        s.buffer = buffer;
        s.x = ax;
        s.y = ay;
        s.npt = (NCornerPoint)sc.activeCpt;

        s.xthresh = thresh;
        s.ythresh = thresh;
        // An axis that did not snap on the previous call gets its threshold scaled by
        // SnapEngine.HYSTERESIS, so entering and leaving a snap use different distances.
        if(!snapx) s.xthresh *= SnapEngine.HYSTERESIS;
        if(!snapy) s.ythresh *= SnapEngine.HYSTERESIS;

        s.fixH = true;
        s.fixW = true;
        // Only a type 5 corner point is read for fixed sizes through its fnode; any other corner
        // point is treated as affecting both width and height.
        if(sc.activeCpt.type() == 5) {
            final FCornerPoint fnpt = (FCornerPoint)sc.activeCpt;
            // determine which sizes are being affected
            s.fixH = (fnpt).fnode.fixedH();
            s.fixW = (fnpt).fnode.fixedW();
        }

        // PREPARE & THROW OUT QUICK
        if( (!s.fixH && !s.fixW) ||                                 // no size is being affected
            !(snapAuto || snapSelf || snapAxes || snapAspect) )     // all snaps disabled
            return -1;

        // set undecided snap weight (none)
        snapy = false;
        snapx = false;

        RectF origRect = tboxes[0];
        // The rectangle spans oc minus o to oc plus o, so o acts as half extents around oc; its
        // view-space copy is outlined as a guide.
        origRect.set(s.npt.oc[0] - s.npt.o[0],
                     s.npt.oc[1] - s.npt.o[1],
                     s.npt.oc[0] + s.npt.o[0],
                     s.npt.oc[1] + s.npt.o[1]);

        RectF tbox = tboxes[1];
        tbox.set(origRect);
        view.transform(tbox);
        buffer.putRect(tbox);

        // Without wrapping, the first candidate is the offset that keeps the current right/bottom
        // edge, e.g. right 120 and cursor x 115 give bestx 5. With wrapping, MAX_VALUE lets any
        // later candidate win; if none does, the axis fails the threshold test below.
        if(!s.npt.node.text.wrapping) {
            // PUBLIC AUTO-FIT SNAP
            s.bestx = origRect.right - s.x;
            s.besty = origRect.bottom - s.y;
        } else {
            s.bestx = Float.MAX_VALUE;
            s.besty = Float.MAX_VALUE;
        }

        // INTERNAL SELF SNAP
        if(snapSelf) {
            // Offsets toward the drag start let the corner return to where it began.
            if(s.fixW) s.testSetX(startX - s.x);
            if(s.fixH) s.testSetY(startY - s.y);
        }

        boolean flipXline = false;
        boolean flipYline = false;
        float flipX=0.0f, flipY=0.0f;

        // EDGE NODE SNAP (search for nodes)
        if (snapAxes) {
            // flipX/flipY mirror the cursor through node.x/node.y so the opposite side can align
            // to another node's edge; moving the cursor by -(edge - flipX) lands the mirrored
            // point on that edge. Example: node.x 50 and cursor 80 give flipX 20, and an edge at
            // 18 yields offset 2, putting the cursor at 82.
            flipX = 2.0f * s.npt.node.x - s.x;
            flipY = 2.0f * s.npt.node.y - s.y;

            int numSrchNodes = sc.nodes.size();
            for (int i = 0; i < numSrchNodes; i++) {

                // tbox is repointed at each node's own bbox, which is only read here.
                tbox = sc.nodes.get(i).bbox;

                // testSetX replaces bestx only on a strictly smaller offset, so the last flip flag
                // set always describes the candidate currently held in bestx.
                if (s.fixW) {
                    // non-flipped point is tested first, so it wins ties
                    if (s.testSetX(tbox.right - s.x) + s.testSetX(tbox.left - s.x) > 0)
                        flipXline = false;
                    if (s.testSetX(-(tbox.right - flipX)) + s.testSetX(-(tbox.left - flipX)) > 0)
                        flipXline = true;
                }
                if (s.fixH) {
                    // non-flipped point is tested first, so it wins ties
                    if (s.testSetY(tbox.bottom - s.y) + s.testSetY(tbox.top - s.y) > 0)
                        flipYline = false;
                    if (s.testSetY(-(tbox.bottom - flipY)) + s.testSetY(-(tbox.top - flipY)) > 0)
                        flipYline = true;
                }
            }
        }

        // ASPECT NODE SNAP (default 45 degree)
        s.show45 = false;

        // Both axis guides default to visible; an aspect snap hides the one its diagonal replaces.
        s.showXAxis = true;
        s.showYAxis = true;

        float aspect = 1.0f;

        if(snapAspect) {

            aspect = s.npt.node.getAspect();

            snapAspect(s, aspect);
        }

        float t;

        // t is the guide position in view space. For a mirrored match that is the mirrored edge,
        // not the cursor's new x. After this step bestx is absolute, e.g. cursor 100 with offset
        // -3 gives 97.
        if (Math.abs(s.bestx) < s.xthresh) {
            t = view.transformX(flipXline ? flipX - s.bestx : s.x + s.bestx);
            s.bestx += s.x;
            if (snapAxes)
                if(s.showYAxis) buffer.putLine(t, 0, t, view.h);
            snapx = true;
        }
        if (Math.abs(s.besty) < s.ythresh) {
            t = view.transformY(flipYline ? flipY - s.besty : s.y + s.besty);
            s.besty += s.y;
            if (snapAxes)
                if(s.showXAxis) buffer.putLine(0, t, view.w, t);
            snapy = true;
        }

        // Draws the aspect diagonal from the node position in view space. Both direction
        // components are at least maxSide, so the line reaches the farther of the view's right and
        // bottom edges.
        if(s.show45) {
            float[] tmpPt = tmpPts[0];
            view.transform(tmpPt, s.npt.node.x, s.npt.node.y);

            float maxSide = Math.max(view.w - tmpPt[0], view.h - tmpPt[1]);

            float dirX, dirY;
            if(aspect > 1) {
                dirX = maxSide * aspect;
                dirY = maxSide;
            } else {
                dirX = maxSide;
                dirY = maxSide / aspect;
            }

            buffer.putLine(tmpPt[0], tmpPt[1], tmpPt[0] + dirX, tmpPt[1] + dirY);
        }

        // UNDO UNMATCHED SNAPS
        if(!snapx) s.bestx = s.x;
        if(!snapy) s.besty = s.y;

        // SNAP ONLY IF NO DOUBLE UNDO
        if( (snapAxes && (snapx || snapy)) ||               // edge node snapping
            (snapSelf && snapx && snapy)) {                 // internal self snapping

            // With snapAxes off, a result is reported only when snapSelf is on and both axes
            // matched; otherwise any adjusted bestx/besty is discarded.
            out[0] = s.bestx;
            out[1] = s.besty;
            return 1;
        }

        // FAILED TO APPLY ANY SNAP CHANGES
        return -1;
    }

    /**
     * Offers an offset that puts the cursor on the line through the node position whose slope is
     * set by aspect. With one size affected it solves the free axis from the cursor. With both
     * affected it solves from whichever axis already snapped, and otherwise falls back to the
     * nearest point on the diagonal. It replaces a candidate only when strictly closer, and hides
     * the axis guide the diagonal replaces.
     */
    void snapAspect(SnapSession s, float aspect) {

        if(s.fixH && !s.fixW) {
            // T-SQUARE X TO Y
            float y45 = (s.npt.node.y + (s.x - s.npt.node.x) / aspect) - s.y;
            // Example: node at (0,0), aspect 2, cursor (40,18) gives y45 = 20 - 18 = 2, moving the
            // cursor to (40,20).
            if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)) {
                s.besty = y45;
                s.show45 = true;
                s.showXAxis = false;
            }
        } else if(s.fixW && !s.fixH) {
            // T-SQUARE Y TO X
            float x45 = (s.npt.node.x + (s.y - s.npt.node.y) * aspect) - s.x;
            if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)) {
                s.bestx = x45;
                s.show45 = true;
                s.showYAxis = false;
            }
        } else if(s.fixH && Math.abs(s.bestx) < Math.abs(s.besty) && Math.abs(s.bestx) < s.xthresh) {
            // T-SQUARE X TO Y (package relative)
            float y45 = (s.npt.node.y + (s.bestx + s.x - s.npt.node.x) / aspect) - s.y;
            // bestx + x is the already snapped x, so the diagonal is solved from the aligned
            // position rather than the raw cursor.
            if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)) {
                s.besty = y45;
                s.show45 = true;
                s.showXAxis = false;
            }
        } else if(s.fixW && Math.abs(s.besty) < s.ythresh) {
            // T-SQUARE Y TO X (package relative)
            float x45 = (s.npt.node.x + (s.besty + s.y - s.npt.node.y) * aspect) - s.x;
            if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)) {
                s.bestx = x45;
                s.show45 = true;
                s.showYAxis = false;
            }
        } else {
            // CENTERED ASPECT SNAP (fallback)
            float norAspX = FloatMath.sqrt(aspect * aspect + 1);
            // (norAspX, norAspY) becomes the unit vector (aspect, 1)/sqrt(aspect²+1), and dot
            // projects the cursor's offset from the node onto it. Example: aspect 1 and offset
            // (10,6) give dot 11.31, nearest point (8,8), offsets (-2,2) and squared distance 8.
            float norAspY = 1 / norAspX;
            norAspX = aspect / norAspX;

            float dot = (s.x - s.npt.node.x) * norAspX + (s.y - s.npt.node.y) * norAspY;

            float x45 = norAspX * dot + s.npt.node.x - s.x;
            float y45 = norAspY * dot + s.npt.node.y - s.y;
            // Squared distance is compared with the product of both thresholds, and a match
            // replaces both axes regardless of earlier candidates.
            if (x45 * x45 + y45 * y45 < s.xthresh * s.ythresh) {
                s.bestx = x45;
                s.besty = y45;
                s.show45 = true;
                s.showXAxis = false;
                s.showYAxis = false;
            }
        }
    }

    /**
     * Same case structure as snapAspect with the ratio fixed at 1, so the free axis comes from
     * adding or subtracting offsets instead of dividing or multiplying by aspect.
     */
    void snapSquare(SnapSession s) {
        if(s.fixH && !s.fixW) {
            // T-SQUARE X TO Y
            float y45 = s.npt.node.y + s.x - s.npt.node.x - s.y;
            if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)) {
                s.besty = y45;
                s.show45 = true;
                s.showXAxis = false;
            }
        } else if(s.fixW && !s.fixH) {
            // T-SQUARE Y TO X
            float x45 = s.npt.node.x + s.y - s.npt.node.y - s.x;
            if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)) {
                s.bestx = x45;
                s.show45 = true;
                s.showYAxis = false;
            }
        } else if(s.fixH && Math.abs(s.bestx) < Math.abs(s.besty) && Math.abs(s.bestx) < s.xthresh) {
            // T-SQUARE X TO Y (package relative)
            float y45 = s.npt.node.y + s.bestx + s.x - s.npt.node.x - s.y;
            if(Math.abs(y45) < s.ythresh && Math.abs(y45) < Math.abs(s.besty)) {
                s.besty = y45;
                s.show45 = true;
                s.showXAxis = false;
            }
        } else if(s.fixW && Math.abs(s.besty) < s.ythresh) {
            // T-SQUARE Y TO X (package relative)
            float x45 = s.npt.node.x + s.besty + s.y - s.npt.node.y - s.x;
            if(Math.abs(x45) < s.xthresh && Math.abs(x45) < Math.abs(s.bestx)) {
                s.bestx = x45;
                s.show45 = true;
                s.showYAxis = false;
            }
        } else {
            // CENTERED SQUARE SNAP (fallback)
            float x45 = (s.x - s.npt.node.x + (s.y - s.npt.node.y)) / 2;
            // The fallback averages the two offsets from the node: cursor offset (10,6) gives 8 on
            // each axis, hence cursor offsets (-2,2), each compared with half its threshold.
            float y45 = s.npt.node.y + x45;
            x45 += s.npt.node.x;

            x45 -= s.x;
            y45 -= s.y;
            if (x45 < s.xthresh * 0.5f && y45 < s.ythresh * 0.5f) {
                s.bestx = x45;
                s.besty = y45;
                s.show45 = true;
                s.showXAxis = false;
                s.showYAxis = false;
            }
        }
    }

    /**
     * Per-call working state; one static instance is shared by all NodeSizeSnapper objects and
     * overwritten on each snap call.
     */
    static class SnapSession {

        SimpleDrawBuffer buffer;

        NCornerPoint npt = null;

        // data members
        float x=0.0f, y=0.0f; // cursor position
        float bestx=0.0f, besty=0.0f; // snap values
        float xthresh=0.0f, ythresh=0.0f; // threshold
        boolean fixW = true, fixH = true; // affected sizes

        boolean showXAxis = true;
        boolean showYAxis = true;
        boolean show45 = true;

        /**
         * Keeps the smaller absolute offset, and ties keep the existing value so earlier
         * candidates win. It returns 1 on replacement so callers can add results.
         */
        public int testSetX(float n) {
            if (Math.abs(bestx) > Math.abs(n)) {
                bestx = n;
                return 1;
            }
            return 0;
        }

        public int testSetY(float n) {
            if (Math.abs(besty) > Math.abs(n)) {
                besty = n;
                return 1;
            }
            return 0;
        }
    }

    /**
     * sc supplies the active corner point, node list, draw buffer and view transform. snapx/snapy
     * below record whether each axis matched on the last snap call and set the next call's
     * thresholds.
     */
    SnapEngine.SnapContext sc;

    // same point drag weight
    boolean snapy, snapx;

    // same point drag context
    float startX, startY;
}
