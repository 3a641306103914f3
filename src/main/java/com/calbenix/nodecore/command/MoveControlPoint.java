/*
 * Drags a single control point as an undoable command. begin() records the point's absolute start
 * position and the pointer offset, then starts the move and optional snapping. update() moves the
 * point by the pointer minus that offset, snaps it, and refreshes hover parents. finish() ends the
 * move, discards drags that changed nothing, and records frame changes. run() does nothing; undo
 * and redo either replay the move between end and start or delegate to a sub-command supplied by
 * the control point.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;

public class MoveControlPoint extends Command {
  DiagramData level;
  Selection selection;
  ControlPoint ctrlPt = null;
  FrameChange frameChange = null;
  public float[] start = new float[]{0,0};
  public float[] snapOffs = new float[]{0,0};
  public float[] end = new float[]{0,0};
  public float[] offs = new float[]{0,0};
  Command subCommand = null;

  public MoveControlPoint(Diagram diagram, Selection selection, ControlPoint cpt) {
    super("MoveControlPoint");
    this.selection = selection;
    // The layer comes from the active node, then the active edge, then the active frame; with none
    // of them, level stays null.
    if(this.selection.activeNode!=null) this.level = diagram.findLayerFor(this.selection.activeNode);
    else if(this.selection.activeEdge!=null) this.level = diagram.findLayerFor(this.selection.activeEdge);
    else if(this.selection.activeFrame!=null) this.level = diagram.findLayerFor(this.selection.activeFrame);
    this.ctrlPt = cpt;
  }

  @Override
  public void undo() {
    // A sub-command from the control point takes over undo completely instead of the replayed
    // move.
    if(this.subCommand!=null) { this.subCommand.undo(); return; }
    // The move is replayed backwards, from the end position to the start.
    this.ctrlPt.startMove(this.end);
    this.ctrlPt.updateMove(this.start);
    this.ctrlPt.endMove();
    // frameChange exists only if the point affected parents when begin() ran.
    if(this.ctrlPt.affectsParents() && this.frameChange!=null) {
      this.frameChange.restore();
      this.level.updateFrames(false, false);
    }
    if(this.selection!=null) this.selection.refreshControlPoints();
    this.level.dirtyEdges();
  }

  @Override
  public void redo() {
    if(this.subCommand!=null) { this.subCommand.redo(); return; }
    this.ctrlPt.startMove(this.start);
    this.ctrlPt.updateMove(this.end);
    this.ctrlPt.endMove();
    if(this.ctrlPt.affectsParents() && this.frameChange!=null) {
      this.frameChange.reapplyChanges();
      this.level.updateFrames(false, false);
    }
    if(this.selection!=null) this.selection.refreshControlPoints();
    this.level.dirtyEdges();
  }

  @Override
  public void run() { }

  public void begin(DiagramEventHandler.Event e) {
    this.ctrlPt.getAbsPoint(this.start, e.xform().scale());
    this.snapOffs = this.ctrlPt.getSnapOffset();
    this.end[0] = this.start[0]; this.end[1] = this.start[1];
    // The offset stops the point jumping to the pointer. For example, with the point at (100,50)
    // and the pointer at (104,47), offs is (4,-3); moving the pointer to (120,60) puts the point
    // at (116,63).
    this.offs[0] = e.x-this.start[0]; this.offs[1] = e.y-this.start[1];
    this.ctrlPt.startMove(this.start);
    if(this.ctrlPt.affectsParents()) {
      hoverParents = new ArrayList<Node>();
      this.frameChange = new FrameChange(this.level);
    }
    if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapCtrl[ctrlPt.type()]) {
      e.snapEngine().startCtrlSnap(ctrlPt, this.start[0]+this.snapOffs[0], this.start[1]+this.snapOffs[1]);
    }
  }
  ArrayList<Node> hoverParents = null;
  private static float[] p = new float[] {0,0};

  public void update(DiagramEventHandler.Event e) {
    p[0] = e.x-offs[0]; p[1] = e.y-offs[1];
    // The raw, unsnapped position is passed before snapping changes p.
    ctrlPt.updateMoveInput(p);
    if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapCtrl[ctrlPt.type()]) {
      e.snapEngine().sContext.buffer.clear();
      // The snap uses the point plus its snap offset; on success the result is written into p and
      // the offset is subtracted to return to control-point coordinates.
      boolean yes = e.snapEngine().ctrlSnap(p, ctrlPt, p[0]+snapOffs[0], p[1]+snapOffs[1], DiagramView.settings.SNAP_DISTANCE/e.xform().scale());
      if(yes) { p[0]-=snapOffs[0]; p[1]-=snapOffs[1]; }
    }
    end[0] = p[0]; end[1] = p[1];
    ctrlPt.updateMove(p);
    if(ctrlPt.affectsParents()) {
      // When the selection changes parent, the frames it is leaving have their bounds and layout
      // recalculated.
      if(e.selection().changeParent)
      for(Node n : e.selection().parents) {
        ((FrameNode)n).recalcBounds();
        n.recalc(false,false);
      }
      // hoverParents is passed to setParents, and drawProgress outlines it.
      e.selection().setParents(hoverParents);
    }
    level.dirtyEdges();
  }

  public void drawProgress(DiagramView.DrawContext draw) {
    if(noOp) return;
    if (hoverParents != null) {
      for(Node n: hoverParents) {
        // A negative offset of one border width in screen pixels.
        float offs = -(n.style.borderWidth*draw.viewXform.scale());
        n.drawOutline(draw, offs, DiagramView.theme.getPaint(DiagramView.Theme.HOVER));
      }
    }
  }

  public void finish(DiagramEventHandler.Event e) {
    hoverParents = null;
    // endMove() reporting false marks the drag as a no-op.
    noOp = !ctrlPt.endMove();
    if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapCtrl[ctrlPt.type()]) {
      e.snapEngine().endCtrlSnap();
    }
    // A total movement under 0.0001 (summed over x and y) counts as no change.
    if(!noOp && (Math.abs(end[0]-start[0])+Math.abs(end[1]-start[1]))<0.0001) //no change
      noOp=true;
    if(noOp) return;

    subCommand = ctrlPt.getSubCommand();
    level.updateFrames(false, false);
    e.selection().recalcBounds();
    e.selection().refreshControlPoints();
    // Changes are recorded after updateFrames, so redo reapplies the final frame state.
    if(ctrlPt.affectsParents()) frameChange.recordChanges();
    level.dirtyEdges();

  }
}
