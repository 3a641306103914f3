/*
 * Holds one layer of diagram content in three lists: ordinary nodes, frames (node type 2) and
 * edges. Edges are registered with their endpoint nodes as they are added and removed. Static
 * helpers hit-test points against nodes and edges and compute bounding extents. Instance methods
 * filter the lists by rectangle or membership into caller-supplied buffers. Frame list order
 * matters: sortFrames orders it with the shared largestFirst comparator, updateFrames sorts before
 * recalculating, findFrame returns the first-listed hit, and framesContaining walks from the end.
 */
package com.calbenix.nodecore;

import android.graphics.RectF;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class DiagramData {

	public static int NODES_FRAMES = 0;
	public static int NODES_ONLY = 1;
	public static int FRAMES_ONLY = 2;

	/**
	 * One comparator is shared by every instance; the first constructor call creates it and
	 * sortFrames uses it.
	 */
	public static Node.LargestFirst largestFirst = null;
	
	public ArrayList<Node> nodes;
	public ArrayList<FrameNode> frames;
	public ArrayList<Edge> edges;
	
	public DiagramData(){
    	nodes = new ArrayList<Node>();
    	frames = new ArrayList<FrameNode>();
    	edges = new ArrayList<Edge>();
    	if(largestFirst == null)
    	    largestFirst = new Node.LargestFirst();
	}

	/**
	 * Adds references to the same node, frame and edge objects held by d. Unlike addEdges, this
	 * does not call addEdge on the endpoint nodes.
	 */
	public void copyFrom(DiagramData d, boolean clear){
		if(clear)
			clear();
		nodes.addAll(d.nodes);
		frames.addAll(d.frames);
		edges.addAll(d.edges);
	}
	
	//Node type 2 is a frame
	public Node addNode(Node n){
		// Type 2 marks a frame, which is cast and kept in frames; every other type goes to nodes.
		if(n.type() == 2)
			frames.add((FrameNode)n);
		else
			nodes.add(n);
		return n;
	}

	public Node addNode(int indx, Node n){
		if(n.type() == 2)
			frames.add((FrameNode)n);
		else
			nodes.add(indx,n);
		return n;
	}

	public void addNodes(Collection<? extends Node> nodes) {
		for(Node n: nodes){
			if(n.type() == 2)
				frames.add((FrameNode)n);
			else	
				this.nodes.add(n);
		}		
	}	

	public void removeNode(Node n) {
		if(n.type() == 2)
			frames.remove(n);
		else
			nodes.remove(n);
	}
	
	public void removeNonFrameNodes(Collection<Node> nodes) {
		this.nodes.removeAll(nodes);
	}	
	
	public void removeFrames(Collection<FrameNode> nodes) {
		this.frames.removeAll(nodes);
	}	

	/**
	 * Removes from both lists whatever each element's type, so a mixed collection can be passed.
	 */
	public void removeNodes(Collection<? extends Node> nodes) {
		this.nodes.removeAll(nodes);
		this.frames.removeAll(nodes);
	}	

	/**
	 * Registers the edge with each non-null endpoint so the nodes know their edges, then appends
	 * it to edges.
	 */
	public void addEdge(Edge e) {
		if(e.start != null)
			e.start.addEdge(e);
		if(e.end != null)
			e.end.addEdge(e);
		edges.add(e);
	}

	public void addEdges(Collection<Edge> edges){
		for(Edge e:edges){
			if(e.start != null)
				e.start.addEdge(e);
			if(e.end != null)
				e.end.addEdge(e);			
			this.edges.add(e);
		}
	}	
	
	public void removeEdge(Edge e) {
		if(e.start != null)
			e.start.removeEdge(e);
		if(e.end != null)
			e.end.removeEdge(e);
		edges.remove(e);
	}	
	
	/**
	 * Unregisters each edge from its endpoints first, then drops all of them from edges in one
	 * removeAll.
	 */
	public void removeEdges(Collection<Edge> edges){
		for(Edge e:edges){
			if(e.start != null)
				e.start.removeEdge(e);
			if(e.end != null)
				e.end.removeEdge(e);
		}
		this.edges.removeAll(edges);
	}


	public void getFrames(ArrayList<FrameNode> out){
		out.addAll(frames);
	}	
	
	public void getFrames(ArrayList<FrameNode> out, boolean recursive){
		out.addAll(frames);
	}	
	
	/**
	 * Packs px,py pairs in list order: node i goes to slots 2i and 2i+1, so 3 nodes give 6 floats.
	 * applyNodeSizeCache reads the same layout back.
	 */
	public static float[] buildNodeSizeCache(ArrayList<Node> nodeLst){
	    float[] out = new float[nodeLst.size()*2];
	    for(int i = 0; i < nodeLst.size(); i++){
	    	out[i*2] = nodeLst.get(i).px;
	    	out[i*2+1] = nodeLst.get(i).py;
	    }
	    return out;
	}
	
	/**
	 * sizes must hold at least 2 floats per node, in the same order the cache was built from.
	 */
	public static void applyNodeSizeCache(ArrayList<Node> nodeLst, float[] sizes){
	    for(int i = 0; i < nodeLst.size(); i++){
	    	nodeLst.get(i).px = sizes[i*2];
	    	nodeLst.get(i).py = sizes[i*2+1];
	    }	
	}
	
	/**
	 * Among nodes whose contains(x,y,dist) is true, picks the one with the smallest
	 * Segment.length2 from the point to the node's x,y. Ties keep the first one in iteration
	 * order, because the test is strict.
	 */
	public static Node findNode(float x, float y, Collection<? extends Node> blob, float dist){		
		float best = Float.MAX_VALUE;
		Node out = null;

		for(Node n: blob)
			if(n.contains(x,y,dist)){
				float tdist = Segment.length2(x,y,n.x,n.y);
				if(tdist< best){
					out = n;
					best = tdist;
				}
			}
		return out;
	}

	/**
	 * Same choice as the Collection overload, but walks the list from the end, so on equal
	 * distance the later-listed node wins. Java picks this overload only for an ArrayList<Node>.
	 * An ArrayList<FrameNode> goes to the Collection overload.
	 */
	public static Node findNode(float x, float y, ArrayList<Node> blob, float dist){
		float best = Float.MAX_VALUE;
		Node out = null;

		for(int i = blob.size()-1; i>=0; i--)
			if(blob.get(i).contains(x,y,dist)){
				float tdist = Segment.length2(x,y,blob.get(i).x,blob.get(i).y);
				if(tdist< best){
					out = blob.get(i);
					best = tdist;
				}
			}
		return out;
	}

	/**
	 * Returns the last-listed node containing the point with no slop, not the nearest one.
	 */
	public Node findNode(float x, float y){
		int numNodes = nodes.size();
		for(int j = numNodes-1; j>=0; j--)
			if(nodes.get(j).contains(x,y,0))
				return nodes.get(j);
		return null;
	}	
	
	public Node findNode(float x, float y, float dist){
		return findNode(x,y,nodes,dist);
	}

	/**
	 * Nodes take priority: frames are searched only when no ordinary node is within dist.
	 */
	public Node findNodeOrFrame(float x, float y, float dist){
		Node n = findNode(x,y,dist);
		if(n == null)
			n = findFrame(x,y,dist);
		return n;
	}
	
	/**
	 * Scans from index 0, so the first-listed containing frame is returned. After sortFrames that
	 * is the first in largestFirst order.
	 */
	public FrameNode findFrame(float x, float y){
		int numFrames = frames.size();
		for(int j = 0; j < numFrames; j++)
			if(frames.get(j).contains(x,y,0))
				return frames.get(j);
		return null;
	}
	
	public FrameNode findFrame(float x, float y, float dist){
		// frames is an ArrayList<FrameNode>, so this resolves to the Collection overload; the cast
		// is therefore always to a frame.
		return (FrameNode)findNode(x,y, frames, dist);
	}
	
	public static Edge findEdge(float x, float y, Collection<Edge> blob, float dist){
		for(Edge e:blob)
			if(e.contains(x, y, dist))
				return e;
		return null;
	}

	/**
	 * ztypes is a bit mask: an edge qualifies only if its Z category shares at least one bit with
	 * it.
	 */
	public static Edge findEdge(float x, float y, Collection<Edge> blob, float dist, int ztypes){
		for(Edge e:blob)
			if((e.getZCategory() & ztypes) > 0 && e.contains(x, y, dist))
				return e;
		return null;
	}
	
	public Edge findEdge(float x, float y, float dist){
		int numEdges = edges.size();
		for(int i = 0; i < numEdges; i++)
			if(edges.get(i).contains(x, y, dist))
				return edges.get(i);
		return null;
	}

	public Edge findEdge(float x, float y, float dist, int ztypes){
		int numEdges = edges.size();
		for(int i = 0; i < numEdges; i++){
			Edge e = edges.get(i);
			if((e.getZCategory() & ztypes) > 0 && e.contains(x, y, dist))
				return e;
		}
		return null;
	}	
	
	/**
	 * Appends into out without clearing it. Visibility is always required, but an element in
	 * include skips the rectangle test.
	 */
	public void updateVisible(DiagramData out, RectF rect, Selection include){
		int count = nodes.size();
		
		for(int i=0; i < count; ++i){
			Node t = nodes.get(i);
			if(t.isVisible() && ((include != null && include.contains(t)) || RectF.intersects(t.bbox,rect)))
				out.nodes.add(t);
		}
		count = frames.size();		
		for(int i=0; i < count; ++i){
			Node t = frames.get(i);
			if(t.isVisible() && ((include != null && include.contains(t)) || RectF.intersects(t.bbox,rect)))
				out.frames.add((FrameNode)t);
		}
		count = edges.size();		
		for(int i=0; i < count; ++i){
			Edge e = edges.get(i);
			if(e.isVisible() && ((include != null && include.contains(e)) || edgeInside(rect,e)))
				out.edges.add(e);
		}
	}
	
	public void appendAllInto(Collection<Node> nodeBuffer, Collection<Node> frameBuffer, Collection<Edge> edgeBuffer){
		if(nodeBuffer != null)
			nodeBuffer.addAll(nodes);
		if(frameBuffer != null)
			frameBuffer.addAll(frames);
		if(edgeBuffer != null)
			edgeBuffer.addAll(edges);
	}
	
	public void removeAllFrom(Collection<Node> nodeBuffer, Collection<Node> frameBuffer, Collection<Edge> edgeBuffer){
		if(nodeBuffer != null)
			nodeBuffer.removeAll(nodes);
		if(frameBuffer != null)
			frameBuffer.removeAll(frames);
		if(edgeBuffer != null)
			edgeBuffer.removeAll(edges);	
	}	
	
	/**
	 * Scratch objects shared by all instances; edgeInside and edgeContainedIn overwrite them on
	 * each call.
	 */
	private static  RectF tmpRect = new RectF();
	private static float[] tmpPt = {0,0};
	/**
	 * Collects the nodes, frames and edges (including their control points) lying entirely within the given rectangle.
	 * @param nodeBuffer - any nodes included get added here
	 * @param frameBuffer - any frames included get added here
	 * @param edgeBuffer - any edges included get added here
	 * @param subset - if not null, only nodes and frames in this set are considered
	 * @param ignore - node or frame left out of the result
	 * @param includeHidden - whether hidden elements are included
	 */
	public void elementsContainedIn(RectF rect, Collection<Node> nodeBuffer, Collection<Node> frameBuffer, Collection<Edge> edgeBuffer,
			 HashSet<Node> subset, Node ignore, boolean includeHidden){
		// ignore and subset filter only nodes and frames; edges are tested by visibility and
		// rectangle alone.
		if(nodeBuffer != null){
			int numNodes = nodes.size();
			for(int i=0; i < numNodes; ++i){
				Node t = nodes.get(i);
				if(t != ignore && (includeHidden ||t.isVisible()) && (subset == null || subset.contains(t)) && rect.contains(t.bbox)) nodeBuffer.add(t);
			}
		}
		if(frameBuffer != null){
			int numFrames = frames.size();
			for(int i=0; i < numFrames; ++i){
				Node t = frames.get(i);
				if(t != ignore && (includeHidden ||t.isVisible()) && (subset == null || subset.contains(t)) && rect.contains(t.bbox)) frameBuffer.add(t);
			}
		}
		if(edgeBuffer != null){
			int numEdges = edges.size();
			for(int i=0; i < numEdges; ++i){
				Edge e = edges.get(i);
				if((includeHidden || e.isVisible()) && edgeContainedIn(rect,e)){
					edgeBuffer.add(e);
				}
			}			
		}
	}

	/**
	 * Builds the edge's bounding box from its endpoints and control points. sort() puts left
	 * before right and top before bottom when end lies left of or above start. The box then only
	 * has to overlap rect.
	 */
	public boolean edgeInside(RectF rect, Edge e){
		tmpRect.set(e.start.x, e.start.y, e.end.x, e.end.y);
		tmpRect.sort();
		for(int j = 0; j < e.numCtlPts; j++){
			e.getControlPt(tmpPt, j);
			tmpRect.union(tmpPt[0],tmpPt[1]);
		}
		return RectF.intersects(tmpRect, rect);
	}	
	
	/**
	 * Same bounding box as edgeInside, but rect must enclose all of it.
	 */
	public boolean edgeContainedIn(RectF rect, Edge e){
		tmpRect.set(e.start.x, e.start.y, e.end.x, e.end.y);
		tmpRect.sort();
		for(int j = 0; j < e.numCtlPts; j++){
			e.getControlPt(tmpPt, j);
			tmpRect.union(tmpPt[0],tmpPt[1]);
		}
		return rect.contains(tmpRect);
	}	
	
	/**
	 * With full, an edge needs both endpoints in nodes; otherwise either is enough. For nodes {A},
	 * edge A-B is added only when full is false.
	 */
	public void edgesConnecting(Collection<Edge> buffer, Collection<Node> nodes, boolean full){
		int numEdges = edges.size();	
		if(full)
			for(int i=0; i < numEdges; ++i){
				Edge e = edges.get(i);
				if(nodes.contains(e.start) && nodes.contains(e.end)) buffer.add(e);
			}
		else
			for(int i=0; i < numEdges; ++i){
				Edge e = edges.get(i);
				if(nodes.contains(e.start) || nodes.contains(e.end)) buffer.add(e);
			}
	}
	
	/**
	 * A frame qualifies only if its bbox encloses the whole of rect; clear empties buffer first.
	 */
	public void framesContaining(RectF rect, Collection<Node> buffer, Node ignore, boolean clear){
		if(clear)
			buffer.clear();
		int numFrames = frames.size();
		for(int i=0; i < numFrames; ++i){
			Node t = frames.get(i);
			if(t != ignore &&  t.bbox.contains(rect)) buffer.add(t);
		}
	}		
	
	private static RectF tmpFERect  = new RectF();
	//Adds the last-listed frame enclosing the edge, then every earlier frame enclosing that frame's bounds
	public void framesContaining(Edge e, Collection<Node> buffer){
		// After the first frame that contains the edge is found, later tests switch to that
		// frame's bbox stored in tmpFERect.
		boolean useRect = false;
		int numFrames = frames.size();		
		//Note: frames should be sorted largest to smallest already (but we want smallest to largest, for the sake of elevation (frame with smallest area and containing edge)
		for(int i=numFrames-1; i >= 0; --i){
			FrameNode t = frames.get(i);
			if(useRect){
				if(t.bbox.contains(tmpFERect)) buffer.add(t);				
			}else{
				if(t.contains(e)){
					buffer.add(t);
					tmpFERect.set(t.bbox);
					useRect = true;
				}
			}
		}
		
	}		
	
	public Node nearest(Node node){
	    return null;
	}

	/**
	 * Grows out to cover every node's extrema, then pads each side by padding. For example,
	 * extents from 0 to 10 with padding 2 become -2 to 12. An empty blob leaves out untouched and
	 * unpadded.
	 */
	public static void calcNodeExtents(RectF out, Collection<? extends Node> blob, float padding, boolean accurate){
	    if(blob.size() < 1) return;
	    
	    // An empty out is seeded from the first element so the union starts from real content.
	    if(out.isEmpty())
	    	out.set(blob.iterator().next().getExtrema(accurate));	 	

		for(Node n: blob){
			RectF tt = n.getExtrema(accurate);
			out.union(tt);
		}
		out.inset(-padding,-padding); 
	}

	public static void calcEdgeExtents(RectF out, Collection<Edge> blob, float padding, boolean accurate){
	    if(blob.size() < 1) return;
	    
	    if(out.isEmpty())
	    	out.set(blob.iterator().next().getExtrema(accurate));
	 	
		for(Edge e: blob){
			RectF tt = e.getExtrema(accurate);
			out.union(tt);
		}
		out.inset(-padding,-padding); 
	}	
	
	/**
	 * Accumulates all three lists into one rectangle with zero padding, then pads once at the end.
	 * Returns null when nothing produced a non-empty rectangle.
	 */
	public RectF getExtents(float padding, boolean accurate){ 
		RectF out = new RectF(0,0,0,0);
		calcNodeExtents(out, nodes, 0, accurate);
		calcNodeExtents(out, frames, 0, accurate);
		calcEdgeExtents(out, edges, 0, accurate);
		if(out.isEmpty())			
		    return null;
		else
		    out.inset(-padding,-padding);
		return out;
	}
	
	public boolean isEmpty(){
		// Edges are not counted: a layer holding only edges reports empty.
		return nodes.size() < 1 && frames.size() < 1;
	}
	
	public void sortFrames(){
		Collections.sort(frames, largestFirst);			
	}
	
	public void clear(){
		nodes.clear();
		frames.clear();
		edges.clear(); 
	}
	
	/**
	 * With adjustBounds, each frame's bounds are recalculated first. The list is then sorted and
	 * walked in reverse of sorted order, recomputing members against this data before
	 * recalc(text).
	 */
	public void updateFrames(boolean adjustBounds, boolean text){		
		int numFrames = frames.size();
		
		if(adjustBounds)
			for(int i = 0; i < numFrames; ++i){
				FrameNode f = frames.get(i);
				f.recalcBounds();	
				f.recalc(true);
			}
		sortFrames();		
		for(int i = numFrames-1; i >=0 ; --i){
			FrameNode f = frames.get(i);
			f.recalcMembers(this,null);
			f.recalc(text);
		}		
	}

	/**
	 * Marks every edge dirty.
	 */
	public void dirtyEdges(){
		int numEdges = edges.size();	
		
		for(int i=0; i < numEdges; ++i)
			edges.get(i).setDirty();
	}
	
	
	/**
	 * Applies the same text transform to each node and frame label, each edge label and both tip
	 * labels; edge and tip texts are skipped when null.
	 */
	public void obfuscate(){
		for(Node n:nodes)
			n.text.obfuscate();
		for(Node n:frames)
			n.text.obfuscate();
		for(Edge e:edges){
			if(e.text != null)
				e.text.obfuscate();
			if(e.tips[0].text != null)
				e.tips[0].text.obfuscate();
			if(e.tips[1].text != null)
				e.tips[1].text.obfuscate();
		}
	}
	
}
