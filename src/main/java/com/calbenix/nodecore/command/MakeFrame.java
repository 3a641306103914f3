/*
 * Wraps the current selection in a new frame node as an undoable command. run() snapshots frame
 * state in a FrameChange before adding the frame. It then sets the frame's box to the selection
 * bounds grown by one unit and recalculates membership and frames. undo removes the frame and
 * restores the snapshot, and redo re-adds it with the stored bounds.
 */
package com.calbenix.nodecore.command;

import android.graphics.RectF;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.NodeStyle;

public class MakeFrame extends Command {
  Diagram diagram;
  DiagramData data;
  FrameNode node = null;
  RectF selBounds = null;
  Selection selection = null;
  NodeStyle style = null;
  FrameChange frameChange;
  public MakeFrame(Diagram diagram, DiagramData level, Selection selection, NodeStyle style) {
    super("MakeFrame");
    this.diagram = diagram;
    this.data = level;
    this.selection = selection;
    this.style = style;
  }
  public MakeFrame(DiagramEditor editor) {
    this(editor.getDiagram(),editor.getEditLevel(),editor.getSelection(),editor.getDiagram().nodeStyles.get(editor.currNodeStyle));
  }

  @Override
  public void undo() {
    if(selection!=null) selection.remove(node);
    data.removeNode(node);
    frameChange.restore();
    data.updateFrames(false, false);
  }

  @Override
  public void redo() {
    data.addNode(node);
    // Redo uses the bounds saved by run(), not the current selection.
    node.bbox.set(this.selBounds);
    node.recalcMembers(data,null);
    data.updateFrames(false, false);
  }

  public void run() {
    frameChange = new FrameChange(diagram);
    node = new FrameNode(style);
    data.addNode(node);
    selBounds = new RectF(selection.bounds);
    // A negative inset grows the rectangle: bounds from 10 to 50 become 9 to 51 on each axis.
    selBounds.inset(-1, -1);
    node.bbox.set(selBounds);
    node.recalcMembers(data,null);
    node.setText(node.style.buildDefaultText(node.id));
    data.updateFrames(false,false);
    selection.select(node, Selection.Mode.REPLACE);
  }
}
