/*
 * Records edits to a set of edge styles, picked by index, so they can be undone and redone.
 * begin() snapshots each named style into esOld, and the caller then edits the live styles.
 * finish() snapshots them again into esNew, and for each style whose line shape changed it saves
 * the control points of every edge using it before rebuilding them. undo() and redo() copy a
 * snapshot back into the same live style objects, and recalcEdges restores or regenerates the edge
 * control points. Calls must go begin(), finish(), then undo or redo, because each one reads
 * arrays that the one before fills.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;

import java.util.ArrayList;

public class EditEdgeStyles extends Command {

	/**
	 * Scratch pair reused for every control point passed to setControlPt; because it is static,
	 * all instances share it.
	 */
	private static float[]  tmpPt    = new float[2];

	Command.FrameChange     frameChange     = null;
	public ArrayList<EdgeStyle> edgeStyles = null;
	EdgeStyle[]                 esOld      = null;
	EdgeStyle[]                 esNew      = null;
	public ArrayList<Edge>      changedEdges    = null;
	public ArrayList<float[]>   changedEdgePts  = null;
    public int[] styleIds = null;

	Diagram     diagram     = null;
	Selection   selection   = null;

	public EditEdgeStyles(Diagram diagram, Selection selection, int[] ids) {
		super("EditEdgeStyles");
		this.diagram = diagram;
		this.selection = selection;
        this.styleIds = ids.clone();
	}
    public EditEdgeStyles(DiagramEditor editor, int[] ids) {
        this(editor.getDiagram(), editor.getSelection(), ids);
    }

    public void begin() {
        int idlen = styleIds.length;

        edgeStyles = new ArrayList<>();
        esOld = new EdgeStyle[idlen];

        for (int i = 0; i < idlen; i++) {
            edgeStyles.add( diagram.edgeStyles.get(styleIds[i]) );
            // Each snapshot is a separate EdgeStyle filled by copyFrom, holding the pre-edit
            // values that undo() writes back.
            esOld[i] = new EdgeStyle(true, false);
            esOld[i].copyFrom(edgeStyles.get(i), true);
        }
    }

	@Override
	public void run() { }

	@Override
	public void undo() {

		for (int i = 0; i < edgeStyles.size(); i++) {
			edgeStyles.get(i).copyFrom(esOld[i], true);
        }

		recalcEdges(true);

		if (selection != null)
			selection.refreshControlPoints();
	}

	@Override
	public void redo() {
		for (int i = 0; i < edgeStyles.size(); i++) {
			edgeStyles.get(i).copyFrom(esNew[i], true);
        }

		recalcEdges(false);

		if (selection != null)
			selection.refreshControlPoints();
	}

	void recalcEdges(boolean undoing) {

		// changedEdges is only created when finish() sees a line-shape change, so otherwise there
		// is nothing to adjust.
		if (changedEdges == null) return;

		if (undoing) {
			for (int i = 0; i < changedEdges.size(); i++) {
				Edge e = changedEdges.get(i);
				// A null entry marks an edge that had no control points when finish() ran.
				if (changedEdgePts.get(i) == null)
					e.setNumControlPts(0);
				else {
					// Saved arrays hold x,y pairs, so 6 floats restore 3 control points.
					e.setNumControlPts(changedEdgePts.get(i).length / 2);
					System.arraycopy(changedEdgePts.get(i), 0, e.controlPts, 0, changedEdgePts.get(i).length);
				}
			}
		}
		else {
			for (int i = 0; i < changedEdges.size(); i++) {
				Edge e = changedEdges.get(i);

				if ((e.style.lineShape == 2) && (e.numCtlPts > 1)) {
					// line shape 2 keeps a single control point
					e.setNumControlPts(1);
					e.getShape().initControlPts(e);
					continue;
				}

				// Otherwise control points come from the computed line points minus the first two
				// pairs: 10 floats (5 points) give 3 control points, read from indices 4 to 9.
				int numPts = e.lineInfo().pts.length/2 - 2;
				e.setNumControlPts(numPts);
				for (int j = 0; j < numPts; j++) {
					tmpPt[0] = e.lineInfo().pts[j * 2 + 4];
					tmpPt[1] = e.lineInfo().pts[j * 2 + 5];
					e.setControlPt(j, tmpPt);
				}
			}
		}
	}

	public void finish() {
		frameChange = new Command.FrameChange(diagram);

		esNew = new EdgeStyle[edgeStyles.size()];
		for (int i = 0; i < edgeStyles.size(); i++) {
			esNew[i] = new EdgeStyle(true, false);
			esNew[i].copyFrom(edgeStyles.get(i), true);

			// See if this change affected the line shape
			// If so, we'll need to save affected edge control point info
			// for undo purposes
			if (esOld[i].lineShape != esNew[i].lineShape) {
				// Edges are matched by identity with the live style object.
				for (Edge e : diagram.allEdges()) {
					if (e.style == edgeStyles.get(i)) {

						if (changedEdges == null) {
							changedEdges = new ArrayList<>();
							changedEdgePts = new ArrayList<>();
						}
						changedEdges.add(e);
						// A null entry keeps changedEdgePts index-aligned with changedEdges.
						if (e.numCtlPts < 1) {
							changedEdgePts.add(null);
							continue;
						}
						float[] tmp = new float[e.numCtlPts*2];
						System.arraycopy(e.controlPts, 0, tmp, 0, tmp.length);
						changedEdgePts.add(tmp);
					}
				}
			}

			recalcEdges(false);
			diagram.recalcAll(false);
		}

		if (selection != null) {
			selection.recalcBounds();
			selection.setParents();
			selection.refreshControlPoints();
		}
	}

}
