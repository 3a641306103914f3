/*
 * Leaves fullscreen when a tap lands in the top half of the action-bar height while
 * auto-fullscreen is on. For example, with a bar of 56 only taps above sy 28 count.
 */
package com.calbenix.diagram.handlers;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.diagram.FdiaActivity;
import com.calbenix.nodecore.DiagramEventHandler;

public class UnFullscreenHandler extends DiagramEventHandler {
	private DiagramFragment parent;

	public UnFullscreenHandler(DiagramFragment parent) {
		super(4);
		this.parent = parent;
	}

	@Override
	public boolean onTap(Event event, boolean altClick) {
		if(DiagramApp.prefs.AUTO_FULLSCREEN && parent.isFullscreen() && event.sy < (FdiaActivity.ACTIONBAR_SIZE*0.5f)) {
			parent.unFullscreen();
			return true;
		}
		return false;
	}

}
