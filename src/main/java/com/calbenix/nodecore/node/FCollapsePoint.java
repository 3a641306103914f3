/*
 * A fixed control point on a frame node that toggles it between collapsed and expanded. A tap runs
 * an ExpandFrame or CollapseFrame command through the diagram context, chosen by the frame's
 * collapsed flag. Its position is picked from the frame's bounding box by the frame's collapse
 * anchor position and text orientation. onDraw maps that point through the view transform and
 * draws a filled circle there, and getVisibility hides the point when the frame appears too small
 * on screen.
 */
package com.calbenix.nodecore.node;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.command.CollapseFrame;
import com.calbenix.nodecore.command.ExpandFrame;

public class FCollapsePoint extends ControlPoint {
    public FrameNode fnode;
    /**
     * Scratch buffer shared by every instance and reused by onDraw, so drawing allocates no array.
     */
    private static float[] tmpPt = new float[] {0f, 0f};
    public FCollapsePoint(FrameNode fnode) {
        this.fnode = fnode;
    }

    @Override
    public int type() {
        return 7;
    }

    @Override
    public boolean moves() {
        return false;
    }

    @Override
    public void onTap(DiagramContext dc) {
        if (fnode.collapsed) {
            ExpandFrame ef = new ExpandFrame(dc, fnode);
            dc.runCommand(ef);
        } else {
            CollapseFrame cf = new CollapseFrame(dc, fnode);
            dc.runCommand(cf);
        }
    }

    @Override
    public void onMoveStart(float[] pt) {
        // Not used
    }

    @Override
    public void onMoveUpdate(float[] pt) {
        // Not used
    }

    @Override
    public boolean onMoveEnd() {
        // Not used
        return false;
    }

    @Override
    public void getAbsPoint(float[] out, float scale) {
        // CTRL_RANGE is divided by scale, so the inset stays the same size on screen; CTRL_RANGE
        // 20 at scale 2 gives 20 diagram units.
        float ptOffset = DiagramView.settings.CTRL_RANGE/scale*2f;
        int ap = fnode.getCollapseAnchorPos();
        boolean tv = fnode.txtvertical;

        // A tRot of -1 or 1 inverts tv. Each axis is then chosen on its own: the bbox edge, the
        // edge inset by ptOffset, or the centre.
        if (fnode.tRot==-1 || fnode.tRot==1) tv = !tv;

        // Calculate y
        if (ap==12 || ap==7 || (tv && (ap==0 || ap==6)))
            out[1] = fnode.bbox.bottom;
        else if (ap==10 || ap==3 || (tv && (ap==2 || ap==4)) || ap==8)
            out[1] = fnode.bbox.top;
        else if (ap==0 || ap==6)
            out[1] = fnode.bbox.bottom - ptOffset;
        else if (ap==2 || ap==4)
            out[1] = fnode.bbox.top + ptOffset;
        else
            out[1] = fnode.bbox.centerY();

        // Calculate x
        if (ap==11 || ap==5 || (!tv && (ap==4 || ap==6)))
            out[0] = fnode.bbox.right;
        else if (ap==9 || ap==1 || (!tv && (ap==2 || ap==0)))
            out[0] = fnode.bbox.left;
        else if (ap==2 || ap==0)
            out[0] = fnode.bbox.left + ptOffset;
        else if (ap==4 || ap==6)
            out[0] = fnode.bbox.right - ptOffset;
        else
            out[0] = fnode.bbox.centerX();
    }

    @Override
    public void onDraw(Canvas canvas, ViewTransform view, float size) {
        float[] pt = tmpPt;
        getAbsPoint(pt, view.scale());
        // Source and destination are the same array, so the point is converted to screen
        // coordinates in place.
        view.transform(pt, pt);

        Paint p = DiagramView.theme.getPaint(DiagramView.Theme.CONTROL_PT);
        p.setStyle(Paint.Style.FILL);
        // The radius is two thirds of the size passed in.
        canvas.drawCircle(pt[0], pt[1], size*2f/3f, p);
    }

    @Override
    public int getVisibility(float scale) {
        // At or within 0.1 of SCALE_LIMIT the point is always visible.
        if (scale >= ViewTransform.SCALE_LIMIT - 0.1f) {
            return 3;
        } else {
            // Hide when the node is too small on screen
            float sz = Math.max(fnode.bbox.width(), fnode.bbox.height());
            // Below that, it is hidden when the frame's larger side on screen is under twice
            // CTRL_RANGE; a 30-unit frame at scale 1 with CTRL_RANGE 20 gives 30 < 40, so 0.
            return ((sz * scale < DiagramView.settings.CTRL_RANGE * 2f) ?
                    0 : 3);
        }
    }

}
