/*
 * Draws a stack of centered status messages at the top of the diagram view. It shows one line for
 * each enabled mode handler (select, edge, target snap), then a hint about the selection's parent,
 * then a note when the diagram is empty. drawMessage takes the running top offset and returns the
 * baseline it drew at, which becomes the top of the next message.
 */
package com.calbenix.diagram.handlers;

import android.graphics.Paint;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.diagram.FdiaActivity;
import com.calbenix.diagram.R;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.SelectModeHandler;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.TargetSnapModeHandler;

public class MessageOverlay extends DiagramEventHandler {
	DiagramFragment parent;
	SelectModeHandler selHandler;
	com.calbenix.nodecore.EdgeModeHandler edgeHandler;
	TargetSnapModeHandler targHandler;
	
	public MessageOverlay(DiagramFragment p, SelectModeHandler s, com.calbenix.nodecore.EdgeModeHandler e, TargetSnapModeHandler t) {
		super(513);
		parent=p;		
		selHandler=s;
		edgeHandler=e;
		targHandler=t;
	}
	@Override
	public void onViewSizeChanged(int w, int h) {
	}
	@Override
	public void onDraw(DiagramView.DrawContext draw, DiagramContext dc) {
		// The text starts below the action bar only when auto-fullscreen is on but the fragment is
		// not currently fullscreen; the theme's TEXT value is added either way.
		float top=0f;
		if(DiagramApp.prefs.AUTO_FULLSCREEN && !parent.isFullscreen())
			top=FdiaActivity.ACTIONBAR_SIZE;
		top += DiagramView.theme.getValue(DiagramView.Theme.TEXT);
		if(selHandler.enabled)
			top = drawMessage(draw, R.string.select_mode, top, DiagramView.theme.getColor(DiagramView.Theme.TEXT));
		if(edgeHandler.enabled)
			top = drawMessage(draw, R.string.edge_mode, top, DiagramView.theme.getColor(DiagramView.Theme.TEXT));
		if(targHandler.enabled)
			top = drawMessage(draw, R.string.targ_snap_mode, top, DiagramView.theme.getColor(DiagramView.Theme.TEXT));
		
		Selection sel = parent.dview.getSelection();
		int selMsgRes=0;
		// The parent hint appears only while select mode is off and the selection has parents: a
		// selection marked to change parent that holds nodes or an active edge gets the move-out
		// hint, and any other gets the keep-parent hint.
		if(sel.changeParent && (sel.hasNodes() || sel.activeEdge != null)) {
			if(!selHandler.enabled && sel.parents.size() > 0)
				selMsgRes=R.string.tap_to_move_out;
		} else {
			if(!selHandler.enabled && sel.parents.size() > 0)
				selMsgRes=R.string.tap_to_keep_parent;
		}
		// A value of 0 means no hint was chosen.
		if(selMsgRes != 0)
			top=drawMessage(draw, selMsgRes, top, DiagramView.theme.getColor(DiagramView.Theme.HOVER));
		if(dc.diagram.isEmpty()) {
			// This is the last message, so its returned offset is not needed.
			drawMessage(draw, R.string.nothing_yet, top, DiagramView.theme.getColor(DiagramView.Theme.HOVER));
		}
	}
	private float drawMessage(DiagramView.DrawContext draw, int res, float top, int color) {
		Paint pnt = DiagramView.theme.getPaint(DiagramView.Theme.TEXT);
		pnt.setTextAlign(Paint.Align.CENTER);
		pnt.setColor(color);
		// Line height is descent minus ascent, and ascent is negative: with top 40, ascent -30 and
		// descent 8, the baseline lands at 78.
		float bottom=top+(pnt.descent()-pnt.ascent());
		draw.canvas.drawText(parent.getResources().getString(res), draw.viewXform.w/2f, bottom, pnt);
		return bottom;
	}
}
