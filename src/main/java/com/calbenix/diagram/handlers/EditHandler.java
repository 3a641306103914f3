package com.calbenix.diagram.handlers;

import android.content.Intent;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

/**
 * A double tap on a node or edge that is already selected opens its editor. Any other tap passes
 * on to DiagramSelector.
 */
public class EditHandler extends DiagramEventHandler {
	private DiagramFragment parent;

	public EditHandler(DiagramFragment parent) {
		super(4);
		this.parent = parent;
	}

	@Override
	public boolean onTap(Event e, boolean dbl) {
		if(!dbl)
			return false;
		// Same lookup order as DiagramSelector: edges above nodes, the node, edges below.
		float edgeSlop = DiagramView.settings.EDGE_RANGE * DiagramView.settings.EDGE_RANGE / e.xform().scale();
		Node n = null;
		Edge edge = e.editor().findEdge(e.x, e.y, edgeSlop, Edge.Z_ABOVE);
		if(edge == null)
			n = e.editor().findNode(e.x, e.y, 0f);
		if((n == null || n.type() == 2) && edge == null)
			edge = e.editor().findEdge(e.x, e.y, edgeSlop, Edge.Z_BELOW);

		Intent in = null;
		if(edge != null) {
			if(e.selection().contains(edge))
				in = DiagramApp.appContext.buildEdgeEditIntent(parent.getActivity(), false);
		} else if(n != null && e.selection().contains(n)) {
			in = DiagramApp.appContext.buildNodeEditIntent(parent.getActivity(), false);
		}
		if(in == null)
			return false;
		parent.getActivity().startActivity(in);
		return true;
	}

}
