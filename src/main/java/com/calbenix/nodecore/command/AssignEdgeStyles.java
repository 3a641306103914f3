package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;

import java.util.ArrayList;

/**
 * With fromIds null, every selected edge gets toIds[0]. Otherwise, an edge whose style is
 * fromIds[k] gets toIds[k].
 */
public class AssignEdgeStyles extends Command {
	Selection selection = null;
	Diagram diagram = null;
	Edge edges[] = null;
	float edgePts[][] = null;
	int[] toIds;
	int[] fromIds;
	ArrayList<EdgeStyle> fromEStyles = null;
	ArrayList<EdgeStyle> toEStyles = null;
	EdgeStyle origStyles[] = null;
	boolean substitute = false;
	
	/**
	 * A static scratch point shared by every instance.
	 */
	private static float tmpPt[] = new float[2];
	
	public AssignEdgeStyles(DiagramEditor editor, int toId) {
		this(editor.getDiagram(), editor.getSelection(), null, new int[] {toId});
	}
	
	public AssignEdgeStyles(Diagram aDiagram, Selection select, int[] fromStyleIds, int[] toStyleIds) {
		super("AssignEdgeStyles");
		diagram = aDiagram;
		fromIds = fromStyleIds;
		toIds = toStyleIds;
		selection = select;
	}
	
	@Override
	public void undo() {
		if (substitute) {
			for (int i = 0; i < edges.length; i++) {
				Edge e = edges[i];
				// Each edge gets back the style it had when the command was run.
				assignEdge(e, origStyles[i], edgePts[i], true);
			}
		} else {
			for (int i = 0; i < edges.length; i++) {
				// In this mode fromEStyles holds each edge's own previous style, in edge order.
				assignEdge(edges[i], fromEStyles.get(i), edgePts[i], true);
			}
		}
		if (selection != null) {
			selection.recalcBounds();
			selection.setParents();
		}
	}
	
	@Override
	public void redo() {
		if (substitute) {
			for (Edge e : edges) {
				// An edge carrying one of the from-styles gets the replacement at the matching
				// index; other edges keep their style.
				int k = fromEStyles.indexOf(e.style);
				if (k >= 0) {
					assignEdge(e, toEStyles.get(k), null, false);
				}
			}
		} else {
			for (Edge e : edges) {
				assignEdge(e, toEStyles.get(0), null, false);
			}
		}
		if (selection != null) {
			selection.recalcBounds();
			selection.setParents();
		}
	}
	
	public void assignEdge(Edge te, EdgeStyle style, float[] pts, boolean undo) {
		EdgeStyle origStyle = te.style;
		te.style = style;
		if (undo) {
			// A null entry records an edge that had no control points.
			if (pts == null) {
				te.setNumControlPts(0);
			} else {
				te.setNumControlPts(pts.length / 2);
				System.arraycopy(pts, 0, te.controlPts, 0, pts.length);
			}
		} else {
			//Line shape 2 is the asymmetric spline
			boolean styleAsym = style.lineShape == 2;
			boolean origAsym = origStyle.lineShape == 2;
			//Do not allow switching between asymmetric and any other shape
			//src and dest tip point elements at the end of controlPts will
			//cause incorrect behavior when switching back and forth
			if (styleAsym != origAsym) {
				// When switching to asymmetric, more than one control point is cut to one and
				// reinitialised by the shape.
				if (styleAsym && te.numCtlPts > 1) {
					te.setNumControlPts(1);
					te.getShape().initControlPts(te);
				} else {
					//Asym to symmetric or symmetric to asym
					int numPts = te.numCtlPts;
					for (int j = 0; j < numPts; j++) {
						// Line info points are read from index 4 onward, two floats per point, so
						// j = 0 reads [4] and [5].
						tmpPt[0] = te.lineInfo().pts[j * 2 + 4];
						tmpPt[1] = te.lineInfo().pts[j * 2 + 5];
						te.setControlPt(j, tmpPt);
					}
				}
			}
		}
		te.recalc(true);
	}
	
	@Override
	public void run() {
		if (!selection.hasEdges()) {
			noOp = true;
			return;
		}
		
		Edge[] selEdges = new Edge[selection.edges.size()];
		edges = selEdges;
		edgePts = new float[edges.length][];
		origStyles = new EdgeStyle[edges.length];
		
		fromEStyles = new ArrayList<EdgeStyle>();
		toEStyles = new ArrayList<EdgeStyle>();
	
		substitute = fromIds != null;
		
		// The array is sized to the selection, so toArray fills it in place.
		edges = selection.edges.toArray(edges);
		//Store control points so undo can restore them
		for (int i = 0; i < edges.length; i++) {
			Edge e = edges[i];
			origStyles[i] = e.style;
			if (e.numCtlPts < 1) {
				edgePts[i] = null;
				continue;
			}
			float[] pts = new float[e.numCtlPts * 2];
			System.arraycopy(e.controlPts, 0, pts, 0, pts.length);
			edgePts[i] = pts;
		}
		
		if (substitute) {
			for (int i = 0, fromlen = fromIds.length; i < fromlen; i++) {
				fromEStyles.add(diagram.edgeStyles.get(fromIds[i]));
				// toIds is indexed by fromIds positions, so it must be at least as long.
				toEStyles.add(diagram.edgeStyles.get(toIds[i]));
			}
		} else {
			for (int i = 0, fromlen = edges.length; i < fromlen; i++) {
				fromEStyles.add(edges[i].style);
			}
			
			toEStyles.add(diagram.edgeStyles.get(toIds[0]));
		}
		
		redo();
	}
	
	public AssignEdgeStyles(Diagram aDiagram, Selection select, int toStyleId) {
		this(aDiagram, select, null, new int[] {toStyleId});
	}
	
	public AssignEdgeStyles(DiagramEditor editor, int[] fromIds, int[] toIds) {
		this(editor.getDiagram(), editor.getSelection(), fromIds, toIds);
	}
}
