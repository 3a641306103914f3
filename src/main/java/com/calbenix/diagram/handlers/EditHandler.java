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
		Object hit = findItem(e);
		Intent in = null;
		if(hit instanceof Edge) {
			if(e.selection().contains((Edge)hit))
				in = DiagramApp.appContext.buildEdgeEditIntent(parent.getActivity(), false);
		} else if(hit != null && e.selection().contains((Node)hit)) {
			in = DiagramApp.appContext.buildNodeEditIntent(parent.getActivity(), false);
		}
		if(in == null)
			return false;
		parent.getActivity().startActivity(in);
		return true;
	}

	/**
	 * The edge or node under the event, in DiagramSelector's order: edges above nodes, the node,
	 * then edges below when no node or a frame was hit. Null when nothing is there.
	 */
	static Object findItem(Event e) {
		float edgeSlop = DiagramView.settings.EDGE_RANGE * DiagramView.settings.EDGE_RANGE / (e.xform().scale() * e.xform().scale());
		Node n = null;
		Edge edge = e.editor().findEdge(e.x, e.y, edgeSlop, Edge.Z_ABOVE);
		if(edge == null)
			n = e.editor().findNode(e.x, e.y, 0f);
		if((n == null || n.type() == 2) && edge == null)
			edge = e.editor().findEdge(e.x, e.y, edgeSlop, Edge.Z_BELOW);
		return edge != null ? edge : n;
	}

}
