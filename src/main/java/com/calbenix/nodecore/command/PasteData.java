/*
 * Pastes copied diagram content as one undoable command, taking it either from a copy buffer or
 * from a file. The constructors build the pasted nodes, frames and edges. Any existing diagram
 * style that DiffUtils judges similar is reused, and styles with no match are collected in
 * newNodeStyles and newEdgeStyles. Run lays out the pasted frames, takes a frame snapshot for the
 * merging modes, then calls redo, which adds the styles and content and selects the content. Undo
 * removes those same objects again, either from each target layer or by removing whole layers.
 */
package com.calbenix.nodecore.command;

import com.calbenix.nodecore.CopyBuffer;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramEditor;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.FileIO;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.DiffUtils;
import com.calbenix.nodecore.utils.ImageStore.Image;

import java.util.ArrayList;
import java.util.HashMap;

public class PasteData extends Command {

  Selection selection;
  Diagram diagram;
  /**
   * Indexed like the source layers; the copy-buffer constructor stores null for any layer that
   * ended up empty.
   */
  ArrayList<DiagramData> newData;
  ArrayList<EdgeStyle> newEdgeStyles;
  ArrayList<NodeStyle> newNodeStyles;
  /**
   * Snapshot of the diagram's frames taken in run before redo merges anything. It is only created
   * for the two merging modes, and only their undo restores it.
   */
  FrameChange frameChange = null;
  
  public enum LayerMode { NEW_LAYERS, JOIN_LAYERS, MERGE_INTO_ACTIVE }
  LayerMode mode = LayerMode.MERGE_INTO_ACTIVE;
  /**
   * The edit layer's index; NEW_LAYERS mode counts its added layers from here.
   */
  int mergeLayer = 0;
  
  public void undo() {
    selection.clear();
    // Both merging modes take the same path: pasted layer l is removed from diagram layer l,
    // skipping the null or empty entries that redo also skipped.
    if (mode == LayerMode.MERGE_INTO_ACTIVE || mode == LayerMode.JOIN_LAYERS) {
      for (int l = 0; l < newData.size(); ++l) {
        DiagramData newD = newData.get(l);
        if (newD != null && !newD.isEmpty()) {
          DiagramData mlvl = diagram.layer(l);
          mlvl.removeNodes(newD.nodes);
          mlvl.removeFrames(newD.frames);
          mlvl.removeEdges(newD.edges);
        }
      }
      frameChange.restore();
    } else {
      // Example: with mergeLayer 2 and three pasted layers, this removes layer 4, then 3, then 2.
      for (int i = mergeLayer + newData.size() - 1; i >= mergeLayer; --i) {
        diagram.removeLayer(i);
      }
    }
    diagram.nodeStyles.removeAll(newNodeStyles);
    diagram.edgeStyles.removeAll(newEdgeStyles);
  }

  public void redo() {
    selection.clear();
    // Styles are added before any content here, and undo takes them out only after the content is
    // gone.
    diagram.nodeStyles.addAll(newNodeStyles);
    diagram.edgeStyles.addAll(newEdgeStyles);
    if (mode == LayerMode.MERGE_INTO_ACTIVE || mode == LayerMode.JOIN_LAYERS) {
      for (int l = 0; l < newData.size(); ++l) {
        DiagramData newD = newData.get(l);
        if (newD != null && !newD.isEmpty()) {
          DiagramData mlvl = diagram.layer(l);
          // The same instances held in newData are selected, and undo later passes these very
          // lists to the remove calls.
          mlvl.copyFrom(newD, false);
          selection.addNodes(newD.nodes, false);
          selection.addNodes(newD.frames, false);
          selection.addEdges(newD.edges, false);
        }
      }
    } else {
      for (int i = mergeLayer; i < mergeLayer + newData.size(); ++i) {
        DiagramData newD = newData.get(i - mergeLayer);
        diagram.addLayer(newD);
        selection.addNodes(newD.nodes, false);
        selection.addNodes(newD.frames, false);
        selection.addEdges(newD.edges, false);
      }
    }
    selection.recalcBounds();
  }

  public void run() {
    // Frames inside each pasted layer are laid out once here, so redo only has to re-add content
    // whose layout is already done.
    for (int l = 0; l < newData.size(); ++l)
      if (newData.get(l) != null) newData.get(l).updateFrames(false, true);
    if (mode == LayerMode.MERGE_INTO_ACTIVE || mode == LayerMode.JOIN_LAYERS)
      frameChange = new FrameChange(diagram);
    redo();
  }

  /**
   * Each source image is imported into the diagram's image store at most once; later references to
   * it get the cached import from oldNewImg.
   */
  private Image getLocalDuplicate(Image img, HashMap<Image, Image> oldNewImg) {
    Image out = oldNewImg.get(img);
    if (out == null) {
      out = diagram.imgStore.importImage(img);
      oldNewImg.put(img, out);
    }
    return out;
  }

  /**
   * Order of resolution: reuse a style already mapped, else an existing diagram style that
   * DiffUtils.similar matches, else a copy. A copy is recorded as new, its background image is
   * re-imported, and for frame-only shapes so is the child background image.
   */
  private NodeStyle getLocalDuplicate(NodeStyle ns, HashMap<NodeStyle, NodeStyle> oldNewStyle, HashMap<Image, Image> oldNewImg) {
    NodeStyle out = oldNewStyle.get(ns);
    if (out == null) {
      NodeStyle n = findCompatible(ns);
      if (n != null) {
        oldNewStyle.put(ns, n);
        out = n;
      } else {
        NodeStyle nn = new NodeStyle(ns);
        oldNewStyle.put(ns, nn);
        newNodeStyles.add(nn);
        if (nn.bgFill.isImage() && nn.bgFill.img != null)
          nn.bgFill.img = getLocalDuplicate(nn.bgFill.img, oldNewImg);
        if (nn.getShape().isFrameOnly() && nn.childBgFill.isImage() && nn.childBgFill.img != null)
            nn.childBgFill.img = getLocalDuplicate(nn.childBgFill.img, oldNewImg);
        out = nn;
      }
    }
    return out;
  }

  private Node makeLocalDuplicate(Node n, HashMap<Image, Image> oldNewImg, HashMap<NodeStyle, NodeStyle> oldNewStyle) {
    Node out = new Node(n);
    if (out.img != null)
      out.img = getLocalDuplicate(n.img, oldNewImg);
    out.style = getLocalDuplicate(n.style, oldNewStyle, oldNewImg);
    return out;
  }

  private FrameNode makeLocalDuplicate(FrameNode n, HashMap<Image, Image> oldNewImg, HashMap<NodeStyle, NodeStyle> oldNewStyle) {
    FrameNode out = new FrameNode(n);
    if (out.img != null)
      out.img = getLocalDuplicate(n.img, oldNewImg);
    out.style = getLocalDuplicate(n.style, oldNewStyle, oldNewImg);
    return out;
  }

  private EdgeStyle getLocalDuplicate(EdgeStyle es, HashMap<EdgeStyle, EdgeStyle> oldNewStyle) {
    EdgeStyle out = oldNewStyle.get(es);
    if (out == null) {
      EdgeStyle e = findCompatible(es);
      if (e != null) {
        oldNewStyle.put(es, e);
        out = e;
      } else {
        EdgeStyle ne = new EdgeStyle(es);
        oldNewStyle.put(es, ne);
        newEdgeStyles.add(ne);
        out = ne;
      }
    }
    return out;
  }

  /**
   * Returns null when either endpoint is not among the copied nodes or frames, so such an edge is
   * left out of the paste.
   */
  private Edge makeLocalDuplicate(Edge e, HashMap<Node, Node> oldNewNodes, HashMap<EdgeStyle, EdgeStyle> oldNewStyle) {
    Node startNode = oldNewNodes.get(e.start);
    Node endNode = oldNewNodes.get(e.end);
    Edge out;
    if (startNode == null || endNode == null) {
      out = null;
    } else {
      out = new Edge(e, startNode, endNode);
      out.style = getLocalDuplicate(e.style, oldNewStyle);
    }
    return out;
  }

  /**
   * The first similar style in the diagram's list wins; returns null when none is similar.
   */
  private NodeStyle findCompatible(NodeStyle newStyle) {
    NodeStyle out = null;
    for (NodeStyle s : diagram.nodeStyles) {
      if (DiffUtils.similar(newStyle, s)) {
        out = s;
        break;
      }
    }
    return out;
  }

  private EdgeStyle findCompatible(EdgeStyle newStyle) {
    EdgeStyle out = null;
    for (EdgeStyle s : diagram.edgeStyles) {
      if (DiffUtils.similar(newStyle, s)) {
        out = s;
        break;
      }
    }
    return out;
  }

  public PasteData(DiagramEditor editor, CopyBuffer buf, ViewTransform view) {
    super("PasteData");
    diagram = editor.getDiagram();
    selection = editor.getSelection();
    // The edit level's layer id may be negative, in which case the paste targets layer 0.
    mergeLayer = diagram.layerId(editor.getEditLevel());
    if (mergeLayer < 0) mergeLayer = 0;
    newData = new ArrayList<DiagramData>();
    newEdgeStyles = new ArrayList<EdgeStyle>();
    newNodeStyles = new ArrayList<NodeStyle>();
    HashMap<Image, Image> oldNewImg = new HashMap<Image, Image>();
    HashMap<NodeStyle, NodeStyle> oldNewNStyle = new HashMap<NodeStyle, NodeStyle>();
    HashMap<EdgeStyle, EdgeStyle> oldNewEStyle = new HashMap<EdgeStyle, EdgeStyle>();
    HashMap<Node, Node> oldNewNodes = new HashMap<Node, Node>();
    int n;

    // Two passes: the first copies the nodes and frames of every layer and fills oldNewNodes, so
    // that edges copied in the second pass can find their endpoints even on another layer.
    for (int l = 0; l < buf.data.length; ++l) {
      newData.add(new DiagramData());
      ArrayList<Node> nlst = newData.get(l).nodes;
      ArrayList<FrameNode> flst = newData.get(l).frames;
      DiagramData lyr = buf.data[l];
      // A null source layer still gets an empty DiagramData so the indices stay aligned; the loop
      // below then turns it into null.
      if (lyr == null) continue;
      for (n = 0; n < lyr.nodes.size(); ++n) {
        Node nn = makeLocalDuplicate(lyr.nodes.get(n), oldNewImg, oldNewNStyle);
        oldNewNodes.put(lyr.nodes.get(n), nn);
        nlst.add(nn);
      }
      for (n = 0; n < lyr.frames.size(); ++n) {
        FrameNode nf = makeLocalDuplicate(lyr.frames.get(n), oldNewImg, oldNewNStyle);
        oldNewNodes.put(lyr.frames.get(n), nf);
        flst.add(nf);
      }
    }

    for (int l = 0; l < buf.data.length; ++l) {
      ArrayList<Edge> elst = newData.get(l).edges;
      DiagramData lyr = buf.data[l];
      if (lyr == null) continue;
      for (int e = 0; e < lyr.edges.size(); ++e) {
        Edge nedg = makeLocalDuplicate(lyr.edges.get(e), oldNewNodes, oldNewEStyle);
        if (nedg != null) elst.add(nedg);
      }
    }

    for (int l = 0; l < newData.size(); ++l) {
      if (newData.get(l).isEmpty()) newData.set(l, null);
    }

    // Shifts the pasted nodes and frames so the buffer's bounds center lands on the view center.
    // With view center (500, 300) and buffer center (120, 80), every node moves by (380, 220).
    if (view != null) {
      float vx = view.view.centerX();
      float vy = view.view.centerY();
      float px = buf.getBounds().centerX();
      float py = buf.getBounds().centerY();
      ArrayList<Node> allNodes = new ArrayList<Node>();
      for (int l = 0; l < newData.size(); ++l) {
        if (newData.get(l) == null) continue;
        allNodes.addAll(newData.get(l).nodes);
        allNodes.addAll(newData.get(l).frames);
      }
      MoveNode mnCmd = new MoveNode(allNodes, vx - px, vy - py);
      mnCmd.run();
    }

  }

  public PasteData(DiagramEditor editor, String srcFile) {
    super("PasteData");
    diagram = editor.getDiagram();
    selection = editor.getSelection();
    newData = new ArrayList<DiagramData>();
    ArrayList<EdgeStyle> edgeStyles;
    ArrayList<NodeStyle> nodeStyles;
    newEdgeStyles = new ArrayList<EdgeStyle>();
    newNodeStyles = new ArrayList<NodeStyle>();
    edgeStyles = new ArrayList<EdgeStyle>();
    nodeStyles = new ArrayList<NodeStyle>();
    newData.add(new DiagramData());
    mergeLayer = diagram.layerId(editor.getEditLevel());
    if (mergeLayer < 0) mergeLayer = 0;

    FileIO fio = new FileIO(srcFile, 0);
    // The file's styles are read into separate lists and its images straight into the diagram's
    // image store, and no document metadata is kept.
    fio.read(newData.get(0), nodeStyles, edgeStyles, null, diagram.imgStore, null);

    // A file style that has a similar existing style is swapped out on every node and frame that
    // uses it. Otherwise the file's own style is kept and recorded as new, and edge styles are
    // handled the same way below.
    for (NodeStyle ns : nodeStyles) {
      NodeStyle match = findCompatible(ns);
      if (match == null) {
        newNodeStyles.add(ns);
      } else {
        for (Node n : newData.get(0).nodes)
          if (n.style == ns) n.style = match;
        for (FrameNode f : newData.get(0).frames)
          if (f.style == ns) f.style = match;
      }
    }
    
    for (EdgeStyle es : edgeStyles) {
      EdgeStyle match = findCompatible(es);
      if (match == null) {
        newEdgeStyles.add(es);
      } else {
        for (Edge e : newData.get(0).edges)
          if (e.style == es) e.style = match;
      }
    }
    
  }

}
