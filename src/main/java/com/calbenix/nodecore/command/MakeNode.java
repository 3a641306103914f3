/*
 * Creates one node at a point as an undoable command. run() snapshots frame state first, builds a
 * FrameNode when the style's shape is frame-only and a plain Node otherwise, gives it default text
 * from its id, moves it to (x,y) and refreshes frames. undo removes the node and restores the
 * snapshot; redo re-adds the same node object, so its text and position carry over.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;

public class MakeNode extends Command {
  Diagram diagram;
  DiagramData level;
  Selection selection = null;
  float x,y;
  public Node node = null;
  NodeStyle style = null;
  FrameChange frameChange = null;

  public MakeNode(Diagram diagram, DiagramData level, Selection selection, float x, float y, NodeStyle style) {
    super("MakeNode");
    this.diagram = diagram;
    this.level = level;
    this.selection = selection;
    this.x = x;
    this.y = y;
    this.style = style;
  }
  public MakeNode(DiagramEditor editor,float x,float y) {
    this(editor,x,y,null);
  }
  public MakeNode(DiagramEditor editor,float x,float y,NodeStyle style) {
    this(editor.getDiagram(),editor.getEditLevel(),editor.getSelection(), x, y, style);
    // A null style falls back to the editor's current node style.
    if(this.style==null) this.style = editor.getDiagram().nodeStyles.get(editor.currNodeStyle);
  }

  public void undo() {
    if(selection!=null) selection.remove(node);
    level.removeNode(node);
    frameChange.restore();
    level.updateFrames(false, false);
  }
  public void redo() {
    level.addNode(node);
    level.updateFrames(false,false);
  }
  public void run() {
    frameChange = new FrameChange(diagram);
    if(style.getShape().isFrameOnly())
      node = new FrameNode(style);
    else node = new Node(style);
    level.addNode(node);
    String txt = style.buildDefaultText(node.id);
    node.setText(txt);
    // When type() reports 2, the node is treated as a FrameNode and sized from its text before it
    // is placed.
    if(node.type()==2)
      ((FrameNode)node).setSizeFromText();
    // The node is moved after sizing, so the final size is in place when it reaches (x,y).
    node.move(x, y);
    level.updateFrames(false,false);
    if(selection!=null) selection.select(node, Selection.Mode.REPLACE);
  }
}
