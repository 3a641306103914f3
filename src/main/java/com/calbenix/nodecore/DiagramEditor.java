/*
 * Holds editor state around a DiagramContext: the current Selection, an edit layer, per-layer
 * visibility flags, sticky style indexes and a snap engine with a NodeEdgeCache session.
 * Hit-testing reads dc.visibleData, so results depend on what that holds. select feeds the hit
 * into the Selection. setDiagram resets the edit layer to layer 0 and points the selection, snap
 * engine and layer flags at the new diagram.
 */
package com.calbenix.nodecore;

import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;
import java.util.Collection;

public class DiagramEditor{
	
	enum Mode{
		NONE, NODE, VIEW, EDGE, HOLD, MENU, SELECT, CTRL_PT, STYLEBROWSE
	}
	
	private static Paint pnt = new Paint();
	private static RectF tmpDrawRect = new RectF();
	
	private DiagramContext dc;
	
	private Selection selection;
	private DiagramData editLevel = null;
	private boolean editMode = false;

	//Are we in middle of drag and drop?
	public boolean dragndropping=false;
	
	//Sticky style settings
	public int currNodeStyle = 0;
	public int currEdgeStyle = 0;
	
	//Snapping engine
	private SnapEngine snapEngine;
	public NodeEdgeCache snapSession;
	
	private ArrayList<Boolean> layersVisible;	

	public static interface DiagramSelectionWatcher{
		public void onDiagramSelectionChanged(DiagramView view, boolean selectionType);
	}

	/**
	 * Cached collection of nodes and edges
	 */
	public static class NodeEdgeCache{
		
		public ArrayList<Node> nodes;
		public ArrayList<Edge> edges;
		
		/**
		 * True while the cache holds anything it was given. set always makes it true, clear false,
		 * and toggle recomputes it from the lists.
		 */
		public boolean populated; 
		
		public NodeEdgeCache(){
			nodes = new ArrayList<Node>();
			edges = new ArrayList<Edge>();
			populated = false;
		}
		
		public void set(Collection<Node> nodes, Collection<Edge> edges){
			this.nodes.clear();
			this.edges.clear();
			this.nodes.addAll(nodes);
			this.edges.addAll(edges);
			populated = true;
		}
		
		public void clear(){
			populated = false;
			nodes.clear();
			edges.clear();			
		}

		/**
		 * Adds the node if absent, removes it if present. Toggling the same node twice on an empty
		 * cache leaves it empty and not populated.
		 */
		public void toggle(Node node){
			int nid = nodes.indexOf(node);
			if(nid < 0)
				nodes.add(node);
			else
				nodes.remove(nid);

			populated = !nodes.isEmpty() || !edges.isEmpty();
		}
		
		public void toggle(Edge edge){
			int eid = edges.indexOf(edge);
			if(eid < 0)
				edges.add(edge);
			else
				edges.remove(eid);
			populated = !nodes.isEmpty() || !edges.isEmpty();
		}
		
	}	
	
	public DiagramEditor(DiagramContext dc){
		
	    this.dc = dc;			
		editLevel = null;
		selection = new Selection(dc.diagram);
		snapEngine = new SnapEngine();
		snapSession = new NodeEdgeCache();
		layersVisible = new ArrayList<>();
		rebuildLayerVis();
	}

	//For subclassers
	
	public void onDiagramLayerChanged(int src, int dest){
		
	}

	/**
	 * One true entry per layer, so indexes match layers. The constructor and setDiagram call it.
	 * An index outside that range makes the ArrayList accessors throw.
	 */
	private void rebuildLayerVis(){
		layersVisible.clear();
		if(dc.diagram != null){
			for(int i = 0; i < dc.diagram.layerCount(); ++i)
				layersVisible.add(true);
		}
	}

	public boolean isLayerVisible(int idx){
		return layersVisible.get(idx);
	}

	public boolean isLayerEditable(int idx){
		return layersVisible.get(idx);
	}
		
	public void setLayerVisible(int idx, boolean yes){
		layersVisible.set(idx, yes);
	}
	
	public void setDiagram(Diagram diagram){
		editLevel = diagram.layer(0);
		selection.setDiagram(diagram);
		snapEngine.setDiagramContext(dc);
		rebuildLayerVis();
	}
	
	
	public SnapEngine getSnapEngine(){
		return snapEngine;
	}
		
	public Selection getSelection(){
		return selection;
	}
	
	public Diagram getDiagram(){
		return dc.diagram;
	}
	
	public DiagramData getEditLevel(){
		// Falls back to layer 0 of the current diagram when no edit level has been set.
		return editLevel == null ? dc.diagram.layer(0): editLevel;
	}
	
//	_____________________ Editor events func ____________
	
	public void toggleEditMode(){
		editMode = !editMode;
	}

	public boolean inEditMode(){
		return editMode;
	}
	
	/**
	 * Visible nodes are searched first; visible frames only when no node is within dist.
	 */
	public Node findNode(float x, float y, float dist){
		
		Node n = DiagramData.findNode(x,y,dc.visibleData.nodes,dist);
		if(n == null)
			n = DiagramData.findNode(x, y, dc.visibleData.frames, dist);
		return n;
		
	}
	
	public Edge findEdge(float x, float y, float dist, int ztypes){
		return DiagramData.findEdge(x, y, dc.visibleData.edges, dist, ztypes);
	}
	
	/**
	 * @return Selected Node or Edge at the point (or null if off target). A selected node wins unless it is a
	 * frame (type 2), in which case a selected edge at the point takes precedence.
	 */
	public Object getSelectedAt(float x, float y, float nodeSlop, float edgeSlop){
		Object o = DiagramData.findNode(x, y, selection.nodes, nodeSlop);
		Node n = null;
		if(o != null)
			  n = (Node)o;
		// n is non-null whenever o is, so n.type() is reached only after a node was found.
		if(o == null || n.type() == 2){
			o = DiagramData.findEdge(x, y, selection.edges, edgeSlop);
			if(o != null)
				return o;
		}

		return n;
	}
	
	public boolean select(float x, float y, float edgeSlop, Selection.Mode mode){
		Node n = null;
		
		// Edges drawn above nodes win outright. Otherwise a node exactly under the point is tried.
		// Edges drawn below are tried only if no node or just a frame was hit, so they beat frames
		// but not ordinary nodes.
		Edge e = findEdge(x, y, edgeSlop, Edge.Z_ABOVE);
		if(e == null)
			n = findNode(x,y, 0);
		
		if((n == null || n.type() == 2 ) && e == null)
			e = findEdge(x, y, edgeSlop, Edge.Z_BELOW);
		// Passes null as the node when an edge was hit; the edge is then selected separately
		// below.
		selection.select(e == null ? n : null, mode);
			
		if(e != null){
			n = null;
			selection.select(e, mode);		
		}else
			if(n == null)
				selection.clearActiveEdge();
		
		return n != null || e != null;		
	}

	public void toggleSelect(){ //has to do with parents. . .
		// In frame mode, a pending parent change with parents present is cancelled first. If the
		// active node is not the active frame, the frame is deselected. If it is, several selected
		// nodes lead to isolateFrame, while a single one leaves just the active frame selected.
		if(selection.frameMode()){
			if(selection.activeNode != selection.activeFrame){
				if(selection.changeParent && selection.parents.size() > 0)
					selection.changeParent = false;				
				else
					selection.deselectFrame();
			}else{
				if(selection.changeParent && selection.parents.size() > 0)
					selection.changeParent = false;
				else
					if(selection.nodes.size() > 1)
						selection.isolateFrame();
					else{
						Node n = selection.activeFrame;				
						selection.clear();
						selection.add(n);
					}
			}
		}else{
			// Outside frame mode, changeParent flips only when nodes are selected, and setParents
			// runs whenever it ends up true.
			if(selection.hasNodes())
				selection.changeParent = !selection.changeParent;
			if(selection.changeParent)
				selection.setParents();
		}
	}
	
	public void reset(){
		selection.clear();
		currNodeStyle = 0;
		currEdgeStyle = 0;
	}
	
	/**
	 * Calls luminanceInvert on every node style and every edge style of the current diagram.
	 */
	public void luminanceInvertStyles(){
		for(int i = 0; i < dc.diagram.nodeStyles.size(); i++)
			dc.diagram.nodeStyles.get(i).luminanceInvert();
		for(int i = 0; i < dc.diagram.edgeStyles.size(); i++)
			dc.diagram.edgeStyles.get(i).luminanceInvert();		
	}
	
}
