/*
 * Moves nodes by a displacement as an undoable command. The Diagram constructor drives an
 * interactive drag through begin/update/finish. The raw-point constructor is finished through
 * finish with useRaw. The list constructor applies a fixed delta when run() calls redo(). total
 * holds the whole displacement, and undo/redo shift movedNodes by -total or +total while restoring
 * or reapplying the frame snapshot.
 */
package com.calbenix.nodecore.command;

import android.graphics.RectF;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;

public class MoveNode extends Command {
  Diagram diagram;
  ArrayList<Node> movedNodes = null;
  FrameChange frameChange = null;
  public float[] total = null;
  public float[] last = null;
  public float[] offs = null;

  public MoveNode(Diagram diagram) {
    super("MoveNode");
    this.diagram = diagram;
  }
  public MoveNode(Diagram diagram, float rawX, float rawY) {
    super("MoveNode");
    this.diagram = diagram;
    frameChange = new FrameChange(this.diagram);
    last = new float[]{ rawX, rawY };
    total = new float[] { 0,0 };
  }
  /**
   * Without a diagram or frame snapshot, undo and redo only move the nodes and skip edge and frame
   * refresh.
   */
  public MoveNode(ArrayList<Node> toMove, float dx, float dy) {
    super("MoveNode");
    movedNodes = toMove;
    frameChange = null;
    total = new float[] { dx,dy };
  }

  @Override
  public void undo() {
    for(int i=0; i<movedNodes.size(); i++)
      movedNodes.get(i).moveBy(-total[0],-total[1]);
    if(frameChange!=null) frameChange.restore();
    if(this.diagram!=null) {
      this.diagram.dirtyEdges();
      this.diagram.updateFrames(false, false);
    }
  }
  @Override
  public void redo() {
    for(int i=0; i<movedNodes.size(); i++)
      movedNodes.get(i).moveBy(total[0],total[1]);
    if(frameChange!=null) frameChange.reapplyChanges();
    if(this.diagram!=null) {
      this.diagram.dirtyEdges();
      this.diagram.updateFrames(false, false);
    }
  }
  @Override
  public void run() {
    redo();
  }

  public void begin(DiagramEventHandler.Event e) {
    frameChange = new FrameChange(this.diagram);
    last = new float[] { e.x, e.y };
    total = new float[] { 0,0 };
    RectF sel = e.selection().bounds;
    // The anchor is the active node's position when SNAP_ACTIVE applies, otherwise the selection
    // centre; offs is the pointer's distance from it.
    if(DiagramView.settings.SNAP_ACTIVE && e.selection().activeNode!=null)
      offs = new float[] { e.x-e.selection().activeNode.x, e.y-e.selection().activeNode.y };
    else offs = new float[] { e.x-sel.centerX(), e.y-sel.centerY() };
    if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapNode) {
      if(DiagramView.settings.SNAP_ACTIVE && e.selection().activeNode!=null)
        e.snapEngine().startNodeSnap(e.selection().activeNode.x,e.selection().activeNode.y);
      else e.snapEngine().startNodeSnap(sel.centerX(),sel.centerY());
    }
    hoverParents = new ArrayList<Node>();
  }
  ArrayList<Node> hoverParents = null;
  private static float[] p = new float[] {0,0};
  public void update(DiagramEventHandler.Event e) {
    p[0] = e.x; p[1] = e.y;
    if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapNode) {
      e.snapEngine().sContext.buffer.clear();
      // The anchor (pointer minus offs) is what snaps, and offs is then added back. For example,
      // with the centre at (50,50) and the pointer at (55,52), offs is (5,2); at pointer (71,69)
      // the anchor is (66,67), and if it snaps to (70,70), p becomes (75,72).
      boolean yes = e.snapEngine().nodeSnap(p, p[0]-offs[0], p[1]-offs[1], DiagramView.settings.SNAP_DISTANCE/e.xform().scale());
      if(yes) { p[0]+=offs[0]; p[1]+=offs[1]; }
    }
    // Each update moves the nodes only by the change since the last applied position, and total
    // adds up these steps.
    float movBy[] = new float[] {p[0]-last[0],p[1]-last[1]};
    total[0]+= movBy[0]; total[1] += movBy[1];
    for(Node n : e.selection().nodes)
      n.moveBy(movBy[0], movBy[1]);
    last[0] = p[0]; last[1] =  p[1];
    this.diagram.dirtyEdges();
    // Frames that the selection is leaving are recalculated before the new hover parents are set.
    if(e.selection().changeParent) {
      for(int i=0; i<e.selection().parents.size(); i++) {
        FrameNode fn = (FrameNode)e.selection().parents.get(i);
        fn.recalcBounds();
        fn.recalc(true);
      }
    }
    e.selection().setParents(hoverParents);
    this.diagram.dirtyEdges();
  }
  public void drawProgress(DiagramView.DrawContext draw) {
    if(noOp) return;
    if (hoverParents != null) {
      for(Node n: hoverParents) {
        float offs = -(n.style.borderWidth*draw.viewXform.scale());
        n.drawOutline(draw, offs, DiagramView.theme.getPaint(DiagramView.Theme.HOVER));
      }
    }
  }

  public void finish(DiagramEventHandler.Event e) {
    e.snapEngine().endNodeSnap();
    // Zero raw values are ignored because useRaw is false; the total from the drag is kept.
    finish(e.selection(),0,0,false);
  }
  public void finish(Selection selection, float rawX, float rawY, boolean useRaw) {
    hoverParents = null;
    if(useRaw) {
      // With the raw-point constructor, last holds the starting point, so total becomes the whole
      // displacement. The nodes are not moved here; redo() applies total.
      total[0] = rawX - last[0];
      total[1] = rawY - last[1];
    }
    // A total movement under 0.0001 counts as no change.
    if((Math.abs(total[0])+Math.abs(total[1]))<0.0001) noOp = true; //no change
    if(!noOp) {
      movedNodes = new ArrayList<Node>();
      // The selection's nodes are copied, so later selection changes do not alter what undo moves.
      movedNodes.addAll(selection.nodes);
      this.diagram.updateFrames(false, false);
    }
    this.diagram.dirtyEdges();
    if(!noOp) {
      selection.recalcBounds();
      // Recorded after updateFrames, so the snapshot holds the frames' final state.
      frameChange.recordChanges();
    }
  }
}
