/*
 * Creates an edge between two nodes as an undoable command. It runs directly after the full
 * constructors, or interactively: begin() picks the start node under the pointer, update() tracks
 * the dragged end point in lastPt with optional node snapping, drawProgress() draws the
 * rubber-band line, and finish() finds the end node and calls run(). In node-wire mode, finishing
 * over empty space first creates a node through a nested MakeNode, which is undone after the edge
 * and redone before it. The static scratch arrays are shared by every instance and overwritten on
 * each call.
 */
package com.calbenix.nodecore.command;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.SnapEngine;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Node;

public class MakeEdge extends Command {
  DiagramData level;
  Selection selection;
  public Node start = null;
  private Node end = null;
  int startTerm = 0;
  int endTerm = 0;
  EdgeStyle style = null;
  Edge edge = null;
  public MakeNode mkNodeCmd = null;
  public Node hover = null;
  public float[] lastPt = null;
  /**
   * Static scratch buffers, shared by all instances; their contents are only valid until the next
   * snapping or drawing call.
   */
  private static float[] tmpPt = new float[] { 0,0 };
  private static float[][] tmpDrawPts = new float[][] { {0,0}, {0,0}, {0,0} };

  public MakeEdge(DiagramData level, Selection selection) {
    super("MakeEdge");
    this.level = level;
    this.selection = selection;
  }
  public MakeEdge(DiagramEditor e) { this(e.getEditLevel(),e.getSelection()); }
  public MakeEdge(DiagramData level, Selection selection, Node start, int termStart,
         Node end, int termEnd, EdgeStyle style) {
    super("MakeEdge");
    this.level = level;
    this.selection = selection;
    this.start = start;
    this.end = end;
    this.startTerm = termStart;
    this.endTerm = termEnd;
    this.style = style;
  }
  public MakeEdge(DiagramEditor editor, Node start, int termStart, Node end, int termEnd) {
    this(editor,start,termStart,end,termEnd,null);
  }
  public MakeEdge(DiagramEditor editor, Node start, int termStart, Node end, int termEnd, EdgeStyle style) {
    this(editor.getEditLevel(),editor.getSelection(),start,termStart,end,termEnd,style);
    // With a null style, the editor's current edge style is used, so the five-argument constructor
    // always takes that style.
    if(style==null) this.style = editor.getDiagram().edgeStyles.get(editor.currEdgeStyle);
  }

  @Override
  public void undo() {
    if(selection!=null) selection.remove(edge);
    level.removeEdge(edge);
    if(mkNodeCmd!=null) mkNodeCmd.undo();
  }

  @Override
  public void redo() {
    // The node is re-added before the edge, so the edge's end node exists again when the edge
    // returns.
    if(mkNodeCmd!=null) mkNodeCmd.redo();
    level.addEdge(edge);
  }

  @Override
  public void run() {
    // Both endpoints are cleared after a successful run, so calling run() a second time becomes a
    // no-op instead of adding a duplicate edge.
    if(start==null||end==null) { noOp=true; return; }
    edge = new Edge(start,end,style);
    // A terminal index of zero or below leaves that end's terminal unset.
    if(startTerm>0) edge.setTerminal(Edge.START,startTerm);
    if(endTerm>0) edge.setTerminal(Edge.END,endTerm);
    edge.recalc(false);
    level.addEdge(edge);
    start=end=null;
    if(selection!=null) selection.select(edge, Selection.Mode.REPLACE);
  }

  public boolean begin(DiagramEventHandler.Event e) {
    SnapEngine snapEngine = e.editor().getSnapEngine();
    // The start hit radius is 0.24 of the terminal size, while update and finish use 0.34. For
    // example, with CTRL_RANGE 10 and scale 2, the terminal size is 10*3/2 = 15, giving radii of
    // 3.6 and 5.1.
    start = e.visibleData().findNodeOrFrame(e.x, e.y, 0.24f*getTermSize(e.xform()));
    if(start==null) { noOp=true; return false; }
    // lastPt starts at the node centre, so drawing before the first update gives a zero-length
    // line.
    lastPt = new float[] { start.x, start.y };
    startTerm = start.findTerminalAt(e.x, e.y, getTermSize(e.xform()));
    if(e.canSelect()) e.selection().clear();
    // Snapping starts from the node centre only when snapping, node snapping and node-wire mode
    // are all on.
    if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapNode && DiagramView.settings.WIRE_MODE_NODE)
      snapEngine.startNodeSnap(start.x,start.y);
    return true;
  }
  public void update(DiagramEventHandler.Event e) {
    SnapEngine snapEngine = e.editor().getSnapEngine();
    hover = e.visibleData().findNodeOrFrame(e.x, e.y, 0.34f*getTermSize(e.xform()));
    if(DiagramView.settings.WIRE_MODE_NODE) {
      // Hovering a node takes precedence, so snapping is only tried over empty space.
      if(hover==null && DiagramView.settings.SNAP_ON && DiagramView.settings.snapNode) {
        snapEngine.sContext.buffer.clear();
        // SNAP_DISTANCE is divided by the view scale to turn a screen distance into diagram units.
        if(snapEngine.nodeSnap(tmpPt, e.x, e.y, DiagramView.settings.SNAP_DISTANCE/e.xform().scale())) {
          lastPt[0] = tmpPt[0]; lastPt[1] = tmpPt[1];
        } else { lastPt[0] = e.x; lastPt[1] = e.y; }
        snapEngine.snapping=true;
      } else {
        snapEngine.snapping = false;
        lastPt[0] = e.x; lastPt[1] = e.y;
      }
    } else { lastPt[0] = e.x; lastPt[1] = e.y; }
  }
  public void drawProgress(Canvas canvas, ViewTransform xform) {
    // begin() sets noOp when no start node was found, which keeps a null start away from the
    // static draw below.
    if(noOp) return;
    drawProgress(canvas,xform,lastPt,start,startTerm,hover,true);
  }
  /**
   * Three times the screen control range, divided by scale, so the radius stays constant on screen
   * and shrinks in diagram units as the view zooms in.
   */
  public static final float getTermSize(ViewTransform view) {
    return ((float)DiagramView.settings.CTRL_RANGE) * 3 / view.scale();
  }
  public static void drawProgress(Canvas canvas, ViewTransform xform, float[] endPt, Node startN, int termStart, Node hover, boolean canMake) {
    int mode;
    float[] startPt = tmpDrawPts[0];
    // The start point comes from the chosen terminal, or from the node centre when there is none.
    // It is in diagram coordinates until the transform below.
    if(termStart>0) startN.getTerminalPt(startPt,termStart);
    else { startPt[0] = startN.x; startPt[1] = startN.y; }

    float p[] = tmpDrawPts[1];
    p[0] = endPt[0];
    p[1] = endPt[1];
    xform.transform(p,p);
    // A different theme paint is chosen depending on whether the pointer is over a node.
    mode = hover==null ? 8 : 9;
    xform.transform(startPt,startPt);
    Paint pnt = DiagramView.theme.getPaint(mode);
    canvas.drawLine(startPt[0],startPt[1],p[0],p[1],pnt);
    if(hover!=null) {
      // The terminal lookup uses the untransformed end point, because terminals are in diagram
      // coordinates.
      int term = hover.findTerminalAt(endPt[0], endPt[1],getTermSize(xform));
      // startPt is reused here to hold the screen position of the hovered target, and full-width
      // and full-height lock lines are drawn through it.
      if(term>0) { hover.getTerminalPt(tmpDrawPts[2], term); xform.transform(startPt, tmpDrawPts[2]); }
      else xform.transform(startPt,hover.x,hover.y);
      pnt = DiagramView.theme.getPaint(DiagramView.Theme.EDGE_LOCK);
      canvas.drawLine(0, startPt[1], xform.w, startPt[1], pnt);
      canvas.drawLine(startPt[0], 0, startPt[0], xform.h, pnt);
    } else if(DiagramView.settings.WIRE_MODE_NODE && canMake) {
      float scale = 1.0f * xform.scale();
      float[] ns = { startN.bw*scale/2.0f, startN.bh*scale/2.0f };
      canvas.drawRect(p[0]-ns[0],p[1]-ns[1],p[0]+ns[0],p[1]+ns[1],pnt);
    }
  }
  public void finish(DiagramEventHandler.Event e) {
    SnapEngine snapEngine = e.snapEngine();
    // Stays a no-op unless an edge is actually made below.
    noOp=true;
    if(start!=null) {
      end = e.visibleData().findNodeOrFrame(e.x,e.y, 0.34f*getTermSize(e.xform()));
      // Over empty space in node-wire mode, a node is made at the pointer, or at the snapped point
      // when node snapping applies. Its command runs now
      // and is undone and redone together with the edge.
      if(end==null && DiagramView.settings.WIRE_MODE_NODE) {
        float nx = e.x, ny = e.y;
        if(DiagramView.settings.SNAP_ON && DiagramView.settings.snapNode) {
          snapEngine.sContext.buffer.clear();
          if(snapEngine.nodeSnap(tmpPt, e.x, e.y, DiagramView.settings.SNAP_DISTANCE/e.xform().scale())) {
            nx = tmpPt[0]; ny = tmpPt[1];
          }
        }
        snapEngine.endNodeSnap();
        mkNodeCmd = new MakeNode(e.editor(),nx,ny);
        mkNodeCmd.run();
        end = mkNodeCmd.node;
      }
      if(end!=null) {
        noOp=false;
        endTerm = end.findTerminalAt(e.x, e.y, getTermSize(e.xform()));
        // The style is re-read from the editor at finish time, replacing any style set by a
        // constructor.
        style = e.diagram().edgeStyles.get(e.editor().currEdgeStyle);
        run();
        e.updateVisible();
        if(e.canSelect()) e.selection().select(edge, Selection.Mode.REPLACE);
      }
      // mkNodeCmd.run() selected the node and the edge selection then replaced it, so the node is
      // added back here and both end up selected.
      if(mkNodeCmd!=null && e.canSelect()) e.selection().select(mkNodeCmd.node, Selection.Mode.ADD);
    }
  }
}
