/*
 * Replaces one node in a diagram layer with a frame built from that node, and moves every edge
 * endpoint and the selection over to the frame. Run records the node's position in the node list
 * and a frame snapshot before it changes anything. Undo and redo rely on those saved values to
 * swap the two objects back and forth, so run must happen first.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;

public class NodeToFrame extends Command {

  FrameChange frameChange;
  FrameNode newFrame;
  int nodeOrder;
  DiagramData level;
  Selection selection;
  Node node;

  public void undo() {
    // Putting the node back at its saved index restores its original place in the node list.
    level.addNode(nodeOrder, node);
    level.removeNode(newFrame);
    // Restores the frame state captured in run before the swap; the edges are then pointed back at
    // the node.
    frameChange.restore();
    for (int i = 0; i < level.edges.size(); ++i) {
      Edge e = level.edges.get(i);
      if (e.start == newFrame) e.setStart(node);
      if (e.end == newFrame) e.setEnd(node);
    }
    level.dirtyEdges();
    level.updateFrames(false, false);
    if (selection != null) {
      if (selection.contains(newFrame)) {
        selection.remove(newFrame);
        selection.add(node);
      }
      selection.recalcBounds();
    }
  }

  public void redo() {
    level.addNode(newFrame);
    level.removeNode(node);
    level.updateFrames(true, false);
    for (int i = 0; i < level.edges.size(); ++i) {
      Edge e = level.edges.get(i);
      if (e.start == node) e.setStart(newFrame);
      if (e.end == node) e.setEnd(newFrame);
    }
    level.dirtyEdges();
    if (selection != null) {
      if (selection.contains(node)) {
        selection.remove(node);
        selection.add(newFrame);
      }
      selection.recalcBounds();
    }
  }

  public void run() {
    // Saved before removal, because once the node has left the list indexOf would return -1.
    nodeOrder = level.nodes.indexOf(node);
    frameChange = new FrameChange(level);
    newFrame = new FrameNode(node);
    level.addNode(newFrame);
    level.removeNode(node);
    if (selection != null) selection.clear();
    // Layout runs once before the frame's fixed width and height flags are cleared, then runs
    // again with the first flag true, as redo also does.
    level.updateFrames(false, false);
    newFrame.setFixedW(false);
    newFrame.setFixedH(false);
    level.updateFrames(true, false);
    for (int i = 0; i < level.edges.size(); ++i) {
      Edge e = level.edges.get(i);
      if (e.start == node) e.setStart(newFrame);
      if (e.end == node) e.setEnd(newFrame);
    }
    level.dirtyEdges();
    if (selection != null) {
      selection.add(newFrame);
      selection.recalcBounds();
    }
  }

  public NodeToFrame(DiagramData level, Selection selection, Node nd) {
    super("NodeToFrame");
    this.level = level;
    this.selection = selection;
    node = nd;
  }

  public NodeToFrame(DiagramData level, Selection selection) {
    // Converts the selection's active node.
    this(level, selection, selection.activeNode);
  }

  public NodeToFrame(DiagramEditor editor) {
    // The target layer is the one the diagram reports as holding the selection's active node.
    this(editor.getDiagram().findLayerFor(editor.getSelection().activeNode), editor.getSelection());
  }


}
