/*
 * Base class for a draggable handle with a fixed drag order: startMove records the start point,
 * sets moving and calls onMoveStart; updateMoveInput can pull a point toward that start by
 * getDamping; updateMove passes it to onMoveUpdate; endMove clears moving and returns onMoveEnd's
 * result. draw adds a guide while a damped move runs, then delegates to onDraw.
 */
package com.calbenix.nodecore;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.calbenix.nodecore.command.Command;

public abstract class ControlPoint
{
	public static final int EDGE_CTRL    = 0;
	public static final int NODE_CORNER  = 1;
	public static final int NODE_RESIZE  = 2;
	
	public static final int EDGE_TERM    = 3; 
	public static final int FRAME_CORNER = 4;
	public static final int FRAME_RESIZE = 5;
	
	public static final int NODE_MOVE_HANDLE = 6;
    public static final int FRAME_COLLAPSE = 7;

	public static final int DRAWABLE = 1;
	public static final int ACTABLE  = 2;
	public static final int FULL  = DRAWABLE | ACTABLE;

	private float[] start = new float[] {0,0};
	protected float[] input = new float[] {0,0};
	protected boolean moving = false;

	public abstract void getAbsPoint(float[] out, final float scale);
	public abstract int  getVisibility(final float r);
	public abstract void onMoveStart(final float[] pt);
	public abstract void onMoveUpdate(final float[] pt);
	public abstract boolean onMoveEnd();

    public void startMove(final float[] pt)
	{
		start[0] = pt[0]; start[1] = pt[1];
		moving = true;

		onMoveStart(pt);
	}

	/**
	 * Keeps the raw point in input for draw, then writes a blend back into pt: damping 0.25, start
	 * (0,0) and pt (100,40) give (75,30). The default damping of 0 leaves pt unchanged.
	 */
	public void updateMoveInput(final float[] pt)
	{
		float damping = getDamping();

		input[0] = pt[0]; input[1] = pt[1];
		pt[0] = pt[0]*(1 - damping) + start[0]*damping;
		pt[1] = pt[1]*(1 - damping) + start[1]*damping;
	}

	public void onTap(DiagramContext dc)
	{

	}

	public void updateMove(final float[] pt)
	{
		onMoveUpdate(pt);
	}

	public boolean endMove()
	{
		moving = false;
		return onMoveEnd();
	}

	public Command getSubCommand()
	{
		return null;
	}

	public float[] getSnapOffset()
	{
		return new float[] {0,0};
	}

	public float getDamping()
	{
		return 0f;
	}

	public abstract void onDraw(final Canvas canvas, final ViewTransform viewXform, final float range);

	private static float[] tmpPt = new float[] {0,0};
	/**
	 * While a damped move is running, draws a dot at the raw input and a line from it back to the
	 * start in view coordinates, through the shared tmpPt; onDraw runs every time.
	 */
	public void draw(final DiagramView.DrawContext draw)
	{
		if (moving && getDamping() > 0)
		{
			Paint p = DiagramView.theme.getPaint(DiagramView.Theme.CONTROL_PT);
			p.setStyle(Paint.Style.FILL);

			draw.viewXform.transform(tmpPt, input);
			draw.canvas.drawCircle(tmpPt[0], tmpPt[1], DiagramView.settings.CTRL_RANGE/3f, p);

			p.setStyle(Paint.Style.STROKE);
			draw.canvas.drawLine(draw.viewXform.transformX(start[0]),
								 draw.viewXform.transformY(start[1]),
								 tmpPt[0], tmpPt[1], p);
		}

		onDraw(draw.canvas, draw.viewXform, DiagramView.settings.CTRL_RANGE);
	}

	public abstract int type();

	public boolean usesEdges() { return false; }
	public boolean usesNodes() { return false; }

	public boolean usesActiveEdge() { return false; }
	public boolean usesActiveNode() { return false; }

	public boolean affectsParents() { return false; }

	public boolean moves() { return true; }
}
