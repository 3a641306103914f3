package com.calbenix.diagram.handlers;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.nodecore.DiagramEventHandler;

/**
 * Counterpart of UnFullscreenHandler: with auto fullscreen on, a touch on the diagram hides the
 * action bar. The touch is never consumed, so the handlers below still get it.
 */
public class FullscreenHandler extends DiagramEventHandler {
	private DiagramFragment parent;

	public FullscreenHandler(DiagramFragment parent) {
		super(DOWN);
		this.parent = parent;
	}

	@Override
	public boolean onTouch(Event event, boolean touchedOnce) {
		if(DiagramApp.prefs.AUTO_FULLSCREEN && !parent.isFullscreen())
			parent.goFullscreen();
		return false;
	}

}
