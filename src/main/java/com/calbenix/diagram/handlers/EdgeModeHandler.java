package com.calbenix.diagram.handlers;

import android.content.Intent;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;

/**
 * Edge mode of the diagram screen. An edge drawn onto empty space that made a new end node opens
 * the node editor for it, as the node menu's edge drag does.
 */
public class EdgeModeHandler extends com.calbenix.nodecore.EdgeModeHandler {
	private DiagramFragment parent;

	public EdgeModeHandler(DiagramFragment parent) {
		super();
		this.parent = parent;
	}

	@Override
	protected void onNodeCreated() {
		if(DiagramApp.prefs.PROMPT_ON_NODE_CREATE) {
			// null in shape mode
			Intent in = DiagramApp.appContext.buildNodeEditIntent(parent.getActivity(), true);
			if(in != null)
				parent.getActivity().startActivity(in);
		}
	}
}
