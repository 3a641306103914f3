/*
 * Turns a selection of nodes and edges into a normalized ArbShape and files the result in a
 * ShapeLib. Layout hints in the text of each node and edge are parsed into int arrays (nodeProps,
 * edgeProps). The selection's bounds are then measured, and the edges are split into closed loops
 * by a scored depth-first search and into open chains by a longest-walk search. buildShape feeds
 * rect and oval nodes, numbered terminals, the loops, the chains and any leftover edges to an
 * ArbShape.Builder, mapping every coordinate relative to the bounds through getPointFor. The prop
 * arrays and bounds are instance state that buildShape must fill before getPointFor,
 * getContourness or connectEdge run, and a static Diagnostics log records each step and is written
 * to a file at the end.
 */
package com.calbenix.nodecore.shapes;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.util.FloatMath;
import android.util.Log;
import android.util.SparseArray;

import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.basics.LibShape;
import com.calbenix.nodecore.shapes.ArbShape.Point;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class ShapeDev {
	
	public static final boolean SUPERDEV = false;
	
	public ShapeLib shapelib;
	
	public ShapeDev(ShapeLib library){
		// diag is static, so the first ShapeDev creates it and all instances share it; every build
		// clears and appends to the same log.
		if( diag==null )	diag = new Diagnostics();
		
		nodeProps = new SparseArray<int[]>();
		edgeProps = new SparseArray<int[]>();
		// bounds stays null until buildShape measures the selection, and -1 in devGroup means no
		// working group has been chosen yet.
		bounds = null;
		devGroup = -1;
		this.shapelib = library;
	}
	
	public LibShape createShape(Selection sel, boolean includeAAedges){
		ArbShape sh = buildShape(sel, includeAAedges);
		
		// Marks the shape roundable only when the extra anti-aliasing points were built, which
		// appendPolyline and connectEdge add only under canAA.
		sh.roundable = includeAAedges;
		LibShape lib = new LibShape(sh);
		return lib;
	}
	
	/**
	 * A non-negative id overrides the shape's own id. The creation id starts from a freshly
	 * generated value and is bumped until the embed group holds no shape with this id and creation
	 * id. The target group is marked dirty and remembered in devGroup, where makeShape starts
	 * looking.
	 */
	public void installShape(LibShape lib, int group, int id){
		if( id>=0 )	lib.id = id;
		int creationId = LibShape.genNewCreationId();
		while( shapelib.getEmbedGroup().hasEmbedShape(lib.id, creationId) )		creationId++;
		
		lib.setCreationId(creationId);
		shapelib.group(group).add(lib);
		shapelib.group(group).setDirty(true);
		devGroup = group;
	}
	
	/**
	 * Four cases. With no group change (newGroup negative or equal to oldGroup), the shape moves
	 * only when it gets a different non-negative id. A move into the embed group goes straight
	 * through. A move between two non-embed groups also marks the old group dirty. A move out of
	 * the embed group into another group performs no move. In every case newGroup is marked dirty
	 * afterwards.
	 */
	public void updateShape(LibShape lib, int newGroup, int newId, int oldGroup){
		if( newGroup<0 || newGroup==oldGroup ){
			if( newId!=lib.id && newId>=0 )	shapelib.moveShape(oldGroup, lib.id, newGroup, newId);
		}else{
			if( newGroup==ShapeLib.EMBED_GROUP_ID ){
				shapelib.moveShape(oldGroup, lib.id, newGroup, newId);
			}else{
				if( oldGroup!=ShapeLib.EMBED_GROUP_ID ){
					shapelib.moveShape(oldGroup, lib.id, newGroup, newId);
					shapelib.group(oldGroup).setDirty(true);
				}
			}
		}
		
		shapelib.group(newGroup).setDirty(true);
	}
	
	public void deleteShape(Activity act, int groupId, int shapeId){
		
	}
	
	
	public static final String SHAPE_EXTS = ".nss .fds";
	int devGroup;
	
	/**
	 * Clamps devGroup to at least 1 and at most lib.size()-1. If that group is not valid, editable
	 * and loaded, it scans the user sets and keeps the last one that passes all three checks and
	 * is not the embed group; with none found, devGroup ends as -1.
	 */
	public void makeShape(){
		if( devGroup<1 )	devGroup = 1;
		if( devGroup>=shapelib.lib.size() )	devGroup = shapelib.lib.size()-1;
		
		ShapeSet grp = shapelib.group(devGroup);
		if( !grp.isValid() || !grp.isEditable() || !grp.isLoaded() ){
			devGroup = -1;
			for( int i=0; i<shapelib.userSets.size(); i++ ){
				ShapeSet g = shapelib.userSets.get(i);
				if( g==null )	continue;
				int tGroup = shapelib.groupId(g.getId());
				if( tGroup==ShapeLib.EMBED_GROUP_ID )	continue;
				
				if( g.isValid() && g.isEditable() && g.isLoaded() ){
					devGroup = tGroup;
				}
			}
		}
		
		if( devGroup<1 )	return;
	}
	
	
	public static final int EDGE_XSPACE = 0;	//char: x  coordinate space of the x position
	public static final int EDGE_YSPACE = 1;	//char: y  coordinate space of the y position
	
	public static final int EDGE_AHEMI  = 2;	//char: h  arc is drawn as a half ellipse (default is plain arc)
	public static final int EDGE_OUTBOUNDS = 3; //char: o  edge is left out of the shape bounds
	
	/**
	 * Keyed by node or edge id, refilled by each buildShape and read by getPointFor and getBounds.
	 */
	SparseArray<int[]> nodeProps;
	SparseArray<int[]> edgeProps;
	RectF bounds;
	
	/**
	 * Packs style into border flag bits: 4 for line style 2, 1 for a width under 2, 2 for a color
	 * alpha under 127. For example, a 1-wide opaque style-0 line gives 1. getLikelyContour passes
	 * these bits to ArbShape.B_DRAW.
	 */
	public static int getBorderFlags(EdgeStyle es){
		int bType = 0;
		if( es.lineStyle==2 )			bType |= 4;
		if( es.width<2 )			bType |= 1;
		if( Color.alpha(es.color)<127 )	bType |= 2;
		return bType;
	}
	
	/**
	 * Same bit layout as the edge version, except bit 1 is tested only when the line style is not
	 * 2, so a style-2 border gets 4 without 1 whatever its width.
	 */
	public static int getBorderFlags(Node n){
		int bType = 0;
		if( n.style.lineStyle==2 )		bType |= 4;
		else if( n.style.borderWidth<2 )		bType |= 1;
		if( Color.alpha(n.style.borderColor)<127 )		bType |= 2;
		return bType;
	}
	
	/**
	 * An edge whose color has a red component above 127 counts as outer, and getContourness gives
	 * it a fixed score of 20.
	 */
	public static boolean isEdgeOuter(EdgeStyle es){
		return Color.red(es.color)>127;
	}
	
	/**
	 * Reads a ';'-separated hint list from the edge text into {x space, y space, hemi flag,
	 * out-of-bounds flag}; e.g. "xf-;h" gives {6,0,1,0}. Empty text gives all zeros. A token
	 * starting with any other letter discards everything parsed so far: the result is null when
	 * stopOnError is set, and a zero array otherwise.
	 */
	public static int[] parseProps(Edge e, boolean stopOnError){
		int[] props = new int[4];
		
		if( e.text.text.length()<1 )	return props;
		String[] dat = e.text.text.split(";");
		
		for( String s : dat ){
			if( s.length()<1 )	continue;
			switch( s.charAt(0) ){
			case 'o':	props[3] = 1;	break;
			case 'x':	props[0] = parseCsys(s);	break;
			case 'y':	props[1] = parseCsys(s);	break;
			case 'h':	props[2] = 1;	break;
			default:	if( stopOnError )	return null;
				props = new int[4];
				return props;
			}
		}
		
		return props;
	}
	
	/**
	 * Encodes a space token by its second and third characters. 'f' gives 4 and 'a' gives 16, each
	 * plus 2 for a following '-' or plus 1 for a following 'c'. A lone 'c' gives 5, the same as
	 * "fc". Shorter tokens or any other second character give 0, the plain fractional space. For
	 * example, "yf-" gives 4|2 = 6.
	 */
	static int parseCsys(String sub){
		int out = 0;
		if( sub.length()<2 ){
			return 0;
		}
		
		if( sub.charAt(1) == 'f' ){
			out = 4;
			if( sub.length()>2 ){
				if( sub.charAt(2) == '-' ){
					out |= 2;
				}else if( sub.charAt(2) == 'c' ){
					out |= 1;
				}
			}
		}else if( sub.charAt(1) == 'a' ){
			out = 16;
			if( sub.length()>2 ){
				if( sub.charAt(2) == '-' )			out |= 2;
				else if( sub.charAt(2) == 'c' )	out |= 1;
			}
		}else if( sub.charAt(1) == 'c' ){
			out = 5;
		}
		return out;
	}
	
	public static final int NODE_XSPACE = 0;			//char: x  coordinate space of the x position
	public static final int NODE_YSPACE = 1;			//char: y  coordinate space of the y position
	public static final int NODE_TIPSNAP = 2;		//char: t <1-indexed terminal number>, -1 if unnumbered
	public static final int NODE_NODESNAP = 3;		//char: n
	public static final int NODE_XSPACE2 = 4;		//char: r  coordinate space of the right side
	public static final int NODE_YSPACE2 = 5;		//char: b  coordinate space of the bottom side

	public static final int NODE_OUTBOUNDS = 6;		//char: o  node is left out of the shape bounds
	
	/**
	 * Works like the edge parser, but tokens may be split by ':' or ';' and the seven slots are
	 * indexed by the NODE_ constants. A 't' token reads one or two digits: "t7" gives 7, "t12"
	 * gives 12, and further characters are ignored. A bare "t" or "t0" stores -1, a terminal
	 * without a number.
	 */
	static int[] parseProps(Node n, boolean stopOnError){
		int[] props = new int[7];
		
		if( n.text.text.length()<1 )	return props;
		String[] dat = n.text.text.split("[:;]");
		
		for( String e : dat ){
			if( e.length()<1 )	continue;
			switch( e.charAt(0) ){
			case 't':
				int id = 0;
				if( e.length()>1 ){
					id = (e.charAt(1)-'0')*1;
					if( e.length()>2 ){
						id = (e.charAt(1)-'0')*10 + (e.charAt(2)-'0');
					}
				}
				props[NODE_TIPSNAP]  =  (id<1)?-1:id;
				break;
				
			case 'r':	props[NODE_XSPACE2] = parseCsys(e);	break;
			case 'b':	props[NODE_YSPACE2] = parseCsys(e);	break;
			case 'x':	props[NODE_XSPACE]  = parseCsys(e);	break;
			case 'y':	props[NODE_YSPACE]  = parseCsys(e);	break;
			case 'n':	props[NODE_NODESNAP] = 1;	break;
			case 'o':	props[NODE_OUTBOUNDS] = 1;	break;
			default:	if( stopOnError )	return null;
				props = new int[7];
				return props;
			}
		}

		return props;
	}
	
	/**
	 * Line-based text log with a prefix of two spaces per indent level. indent(0) resets the
	 * level, and other values add to it, clamped at zero.
	 */
	public static class Diagnostics {
		String diag;
		String indentStr;
		int indentLevel;
		
		public Diagnostics(){
			indentLevel = 0;
			indentStr = "";
			diag = "";
		}
		
		public void indent(int i){
			if( i==0 ){
				indentStr = "";
				indentLevel = 0;
				return;
			}
			indentLevel += i;
			indentStr = "";
			if( indentLevel<0 ){
				indentLevel = 0;
			}
			for( int d=0; d<indentLevel; d++ ){
				indentStr += "  ";
			}
		}
		
		public void line(String str){
			diag += indentStr + str + "\n";
		}
		
		public void clear(){
			diag = "";
			indentStr = "";
			indentLevel = 0;
		}
		
		/**
		 * Writes the whole buffer to a ".log" file in a NodeScape folder under external storage,
		 * replacing any earlier file of that name. A write failure is only logged, and the buffer
		 * is left as it was.
		 */
		public void dumpToFile(String name){
			File outfil = new File(Environment.getExternalStorageDirectory() + "//NodeScape//" + name + ".log");
			
			try{
				FileWriter fw = new FileWriter(outfil);
				try{
					fw.write(diag);
				}finally{
					fw.close();
				}
			}catch( IOException e ){
				Log.e("err", "couldn't write file for some reason", e);
			}
		}
	}
	
	static Diagnostics diag;
	
	/**
	 * Averages a per-edge score. An outer edge adds 20; any other edge adds its midpoint's
	 * distance from the bounds center, measured in half-widths and half-heights, so a midpoint on
	 * the bounds border scores 1. With bounds 0..100 by 0..50, a midpoint at (100,25) maps to
	 * (1,0) and adds 1. Needs bounds set and a non-empty list.
	 */
	public float getContourness(ArrayList<Edge> contour){
		final float[] tmp = new float[2];
		float sum = 0f;
		
		for( Edge e : contour ){
			if( isEdgeOuter(e.style) ){
				sum += 20f;
				continue;
			}
			
			e.getMidPt(tmp);
			tmp[0] = (tmp[0] - bounds.centerX()) / (bounds.width()/2f);
			tmp[1] = (tmp[1] - bounds.centerY()) / (bounds.height()/2f);
			float len = FloatMath.sqrt(tmp[0]*tmp[0] + tmp[1]*tmp[1]);
			
			sum += len;
		}
		
		return sum/contour.size();
	}
	
	//pass null for currPath, nodeCurr, nodeLast and set on the first call
	public ArrayList<Edge> getLikelyContour(Edge startEdge, Collection<Edge> edges, ArrayList<Edge> currPath, Node nodeCurr, Node nodeLast, Collection<Node> set){
		// Depth-first search for a closed loop through startEdge. nodeCurr is the node the loop
		// must return to, and nodeLast is the node being extended. Each step copies the path and
		// visited set, so sibling branches stay independent. Deeper results are ranked by
		// getContourness, then by length. For edges A-B, B-C, C-A starting on A-B, the walk
		// reaches C, the nested call finds C-A landing on A, and all three edges come back. Null
		// means no loop closes.
		ArrayList<Edge> maxPath = null;
		float maxFactor = 0f;
		
		// First call only: undrawn start edges give null, and nodeCurr is deliberately not marked
		// visited so that a later edge can land on it.
		if( nodeCurr==null ){
			int bType = getBorderFlags(startEdge.style);
			if( !ArbShape.B_DRAW(bType) )	return null;
			nodeCurr = startEdge.start;
			nodeLast = startEdge.end;
			currPath = new ArrayList<Edge>();
			set = new HashSet<Node>();
			currPath.add(startEdge);
			set.add(nodeLast);
		}
		
		for( Edge e : edges ){
			if( currPath.contains(e) )	continue;
			int bType = getBorderFlags(e.style);
			if( !ArbShape.B_DRAW(bType) )	continue;
			if( e.start!=nodeLast && e.end!=nodeLast )	continue;
			
			Node dangle = null;
			if( e.start==nodeLast ) dangle = e.end;
			else                    dangle = e.start; 
			
			
			diag.line( String.format("Edge: %d, Next: %d, Last: %d", e.id, dangle.id, nodeLast.id));
			String dtmp = "Visited:";
			for( Node n : set ){
				dtmp += String.format(" %d", n.id);
			}
			diag.line(dtmp);
			
			// Checked before the closing test, so an edge into a visited node is dropped, while
			// nodeCurr, never in the set, stays reachable.
			if( set.contains(dangle) )	continue;
			if( e.start==nodeCurr || e.end==nodeCurr ){
				ArrayList<Edge> maybe = new ArrayList<Edge>();
				maybe.addAll(currPath);
				maybe.add(e);
				// Direct closes are ranked only by length and leave maxFactor unchanged. A deeper
				// result with a higher score, or with an equal score and more edges, can still
				// replace them.
				if( maxPath==null || maybe.size() > maxPath.size() ){
					maxPath = maybe;
				}
				continue;
			}
			
			ArrayList<Edge> ctemp = new ArrayList<Edge>();
			ctemp.addAll(currPath);
			ctemp.add(e);
			
			HashSet<Node> btemp = new HashSet<Node>();
			btemp.addAll(set);
			btemp.add(dangle);
			
			diag.indent(1);
			// e is passed only to fill the start-edge slot; since nodeCurr is not null, the
			// seeding block is skipped.
			ArrayList<Edge> maybe = getLikelyContour(e, edges, ctemp, nodeCurr, dangle, btemp);
			diag.indent(-1);
			if( maybe==null )	continue;
			float curr = getContourness(maybe);
			
			if( maxPath==null ){
				maxPath = maybe;
				maxFactor = curr;
			}else if( curr > maxFactor ){
				maxPath = maybe;
				maxFactor = curr;
			}else if( curr==maxFactor && (maybe.size() > maxPath.size()) ){
				maxPath = maybe;
				maxFactor = curr;
			}
		}
		return maxPath;
	}
	
	/**
	 * Finds the longest chain from an edge with exactly one free end. With edgeStart null, it
	 * picks the first edge whose one endpoint touches no other edge while the other does, and
	 * walks from the connected end. Each recursion extends through firstNode by every unused edge
	 * and keeps the longest branch. Results therefore hold at least two edges. Null means no such
	 * start edge exists, e.g. only isolated edges or only closed loops remain.
	 */
	public ArrayList<Edge> getNextPolyline(Collection<Edge> edges, Edge edgeStart, ArrayList<Edge> curr, Node firstNode){
		ArrayList<Edge> maxPath = null;
		
		if( edgeStart==null ){
			for( Edge e : edges ){
				boolean aSolo = true;
				boolean bSolo = true;
				
				for( Edge t : edges ){
					if( t==e )	continue;
					if( t.start==e.start || t.end==e.start )	aSolo = false;
					if( t.start==e.end   || t.end==e.end   )	bSolo = false;
				}
					
				if( aSolo && bSolo )		continue;
				if( !aSolo && !bSolo )	continue;
				
				edgeStart = e;
				curr = new ArrayList<Edge>();
				curr.add(e);
				
				if( aSolo )		firstNode = e.end;
				else                   firstNode = e.start; 
				break;
			}
		}
		
		if( edgeStart==null )	return null;
		
		for( Edge e : edges ){
			// Only edges already in the chain are excluded, so a walk may pass through a node it
			// has visited before.
			if( curr.contains(e) )	continue;
			if( firstNode!=e.start  &&  firstNode!=e.end )	continue;
			
			ArrayList<Edge> maybe = new ArrayList<Edge>();
			maybe.addAll(curr);
			maybe.add(e);
			
			Node tnext = null;
			if( e.start==firstNode ){
				tnext = e.end;
			}else{
				tnext = e.start;
			}
			
			ArrayList<Edge> branch = getNextPolyline(edges, e, maybe, tnext);
			// A nested call returns null when nothing continues from its end node; the one-step
			// extension maybe is then kept if it beats the best so far.
			if( branch!=null && (maxPath==null || branch.size() > maxPath.size()) ){
				maxPath = branch;
			}else if( maxPath==null || maybe.size() > maxPath.size() ){
				maxPath = maybe;
			}
		}
		
		return maxPath;
	}
	
	/**
	 * Lists chain points as "(x y)" pairs with one decimal, starting at the first edge's start
	 * node and then each edge's far end, so n edges give n+1 points. Used only for the log.
	 */
	String coordString(ArrayList<Edge> out, boolean isCont){
		Edge te = out.get(0);
		String str = "";
		
		if( !isCont ){
			Node open;
			if( te.start == out.get(1).start  ||  te.start == out.get(1).end ){
				open = te.end;
			}else{
				open = te.start;
			}
		}
		
		Node last = te.start;
		str += String.format("(%.1f %.1f)", last.x, last.y);
		
		for( int i=0; i<out.size(); i++ ){
			te = out.get(i);
			
			if( last == te.start ){
				last = te.end;
			}else{
				last = te.start;
			}
			str += String.format(" (%.1f %.1f)", last.x, last.y);
		}
		return str;
	}
	
	public ArbShape buildShape(Selection selection, boolean canAA){
		diag.clear();
		
		// Adds every edge endpoint to the caller's selection.nodes, so endpoints outside the
		// original node selection also get props, bounds and terminal handling.
		for( Edge e : selection.edges ){
			selection.nodes.add(e.start);
			selection.nodes.add(e.end);
		}
		
		nodeProps.clear();
		for( Node n : selection.nodes ){
			// Only joint nodes and rect/oval nodes (shape class 0, id 1 or 2) get a prop array;
			// other nodes fall back to the plain fractional mapping in getPointFor.
			if( !n.style.isJoint() && !(n.style.shapeClass==0 && (n.style.shapeId==1 || n.style.shapeId==2)) )	continue;
			int[] vals = parseProps(n, false);
			nodeProps.put(n.id, vals);
		}
		edgeProps.clear();
		for( Edge e : selection.edges ){
			int[] vals = parseProps(e, false);
			if( vals!=null )	edgeProps.put(e.id, vals);
		}
		
		//separate edges into closed contours and open polylines
		ArrayList<ArrayList<Edge>> contours = new ArrayList<ArrayList<Edge>>();
		HashSet<Edge> set = new HashSet<Edge>();
		set.addAll(selection.edges);
		
		// Must run after the props are parsed, since getBounds reads the 'o' flags, and before any
		// scoring or point mapping, which divide by the bounds.
		bounds = getBounds(selection);
		diag.line("------------------------------");
		diag.line(String.format("bounds: %f %f   %f %f\n", bounds.left, bounds.top, bounds.right, bounds.bottom));

		// Each pass tries every remaining edge as a loop start, keeps the best loop and removes
		// its edges. Passes stop when no edge starts a loop or no edges remain.
		do{
			ArrayList<Edge> attempt = null;
			float thee = 0f;
			for( Edge e : set ){
				ArrayList<Edge> contour = getLikelyContour(e, set, null, null, null, null);
				if( contour==null )	continue;
				
				// Divides the averaged score by the edge count again, so at similar placement a
				// shorter loop ranks higher; exact ties prefer the longer loop.
				float fact = getContourness(contour) / contour.size();
				if( attempt==null ){
					attempt = contour;
					thee = fact;
				}else if( fact > thee ){
					attempt = contour;
					thee = fact;
				}else if( fact==thee && (contour.size()>attempt.size()) ){
					attempt = contour;
					thee = fact;
				}
			}
			if( attempt==null )	break;
			contours.add(attempt);
			
			diag.line( "Adding Contour:");
			diag.indent(1);
			String dtmp = "edges:";
			for( Edge e : attempt ){
				dtmp += String.format(" %d(%d-%d)", e.id, e.start.id, e.end.id);
			}
			diag.line( dtmp );
			dtmp = "pts: " + coordString(attempt, true);
			diag.line( dtmp );
			diag.indent(-1);
			
			set.removeAll(attempt);
		}while( set.size()>=1 );
		
		ArrayList<ArrayList<Edge>> polylines = new ArrayList<ArrayList<Edge>>();
		// Chains are peeled from the edges the loops left, each the longest walk from the first
		// start edge found. Whatever neither step takes stays in set and is drawn edge by edge
		// below.
		while(true){
			ArrayList<Edge> polyline = getNextPolyline(set, null, null, null);
			if( polyline==null )	break;
			polylines.add(polyline);

			diag.line( "Adding Polyline:");
			diag.indent(1);
			String dtmp = "edges:";
			for( Edge e : polyline ){
				dtmp += String.format(" %d(%d-%d)", e.id, e.start.id, e.end.id);
			}
			diag.line( dtmp );
			dtmp = "pts: " + coordString(polyline, false);
			diag.line( dtmp );
			diag.indent(-1);
			
			set.removeAll(polyline);
			if( set.size()<1 )	break;
		}
		
		ArbShape.Builder builder = new ArbShape.Builder();
		
		// Rect and oval nodes become builder primitives from their bounding boxes. The
		// bottom-right corner is mapped with sizeProps, so it uses the node's 'r' and 'b' spaces
		// instead of 'x' and 'y'.
		for( Node n : selection.nodes ){
			if( n.style.shapeClass != 0 )	continue;
			int bType = getBorderFlags(n);
			
			if( n.style.shapeId == 1 ){
				builder.rect(getPointFor(n, n.bbox.left,  n.bbox.top) , getPointFor(n, n.bbox.right, n.bbox.bottom, true), bType);
			}else if( n.style.shapeId == 2 ){
				builder.oval(getPointFor(n, n.bbox.left,  n.bbox.top) , getPointFor(n, n.bbox.right, n.bbox.bottom, true), bType);
			}
		}
		
		// Terminal slots keyed by number. A numbered joint claims its key, moving any node that
		// holds the key only as a fallback to the first free key. A second node asking for a
		// number already claimed, and every unnumbered 't' node, takes the first free key. Joints
		// without 't' are skipped. E.g. P "t2", Q "t", R "t2" in that order end as Q 1, P 2, R 3.
		SparseArray<Node> terms = new SparseArray<Node>();
		for( Node n : selection.nodes ){
			if( !n.style.isJoint() )	continue;
			int[] vals = nodeProps.get(n.id);
			int tval = vals[NODE_TIPSNAP];
			
			if( tval > 0 ){
				if(terms.get(tval) == null ){
					terms.put(tval, n);
				}else{
					int[] vcmp = nodeProps.get(terms.get(tval).id);
					
					if( vcmp[NODE_TIPSNAP]==tval ){
						addFirstAvailable(terms, n);
					}else{
						Node old = terms.get(tval);
						terms.put(tval, n);
						addFirstAvailable(terms, old);
					}
				}
			}else if( tval < 0 ){
				addFirstAvailable(terms, n);
			}
		}
		// After compression the keys run 1..size, which get(i+1) below relies on.
		compressArray(terms);
		for( int i=0; i<terms.size(); i++ ){
			builder.addTerminal(getPointFor(terms.get(i+1)));
		}

		for( ArrayList<Edge> ctr : contours ){
			diag.line( "Adding Contour to builder");
			diag.indent(1);
			appendPolyline(builder, ctr, true, canAA);
			diag.indent(-1);
		}
		for( ArrayList<Edge> pln : polylines ){
			diag.line( "Adding Polyline to builder");
			diag.indent(1);
			appendPolyline(builder, pln, false, canAA);
			diag.indent(-1);
		}
		// Leftover edges are drawn singly as a move plus one segment; self-loop edges with both
		// ends on one node are skipped.
		for( Edge lastJunk : set ){
			if( lastJunk.start==lastJunk.end )	continue;
			diag.line( String.format("Solo Edge: %d(%d-%d)  (%f %f) (%f %f)", lastJunk.id, lastJunk.start.id, lastJunk.end.id, lastJunk.start.x, lastJunk.start.y, lastJunk.end.x, lastJunk.end.y ));
			diag.indent(1);
			builder.moveTo(getPointFor(lastJunk.start));
			connectEdge(builder, lastJunk, lastJunk.end, null, canAA);
			diag.indent(-1);
		}
		
		// The log file is written on every build, replacing the previous one.
		ArbShape outShape = builder.result();
		diag.dumpToFile("shapebuild");
		return outShape;
	}
	

	/**
	 * Only keys 1 to 99 are searched; if all are taken the node is not stored.
	 */
	public void addFirstAvailable(SparseArray<Node> terms, Node n){
		for( int i=1; i<100; i++){
			if( terms.get(i)==null ){
				terms.put(i, n);
				break;
			}
		}
	}
	
	/**
	 * Largest key present, or 0 for an empty array.
	 */
	public int maxKey(SparseArray<Node> terms){
		int max = 0;
		for( int i=0; i<terms.size(); i++ ){
			max = Math.max(terms.keyAt(i), max);
		}
		return max;
	}

	/**
	 * Fills each missing key from 1 up to the entry count by moving the current largest key into
	 * it, so keys become 1..n with the count unchanged. For example, keys {2,5} become {1,2} as 5
	 * moves to 1, which puts that entry ahead of the one at 2.
	 */
	public void compressArray(SparseArray<Node> terms){
		for( int i=1; i<=terms.size(); i++ ){
			if( terms.get(i)!=null )	continue;
			int topkey = maxKey(terms);
			Node tn = terms.get(topkey);
			terms.delete(topkey);
			terms.put(i, tn);
		}
	}
	
	public Point getPointFor(Node n){
		return getPointFor(nodeProps.get(n.id), n.x, n.y, false);
	}
	
	public Point getPointFor(Node n, float px, float py){
		return getPointFor(nodeProps.get(n.id), px, py, false);
	}
	
	/**
	 * Edge props, when present, take precedence over the node's for points owned by the edge, such
	 * as a quadratic control point.
	 */
	public Point getPointFor(Node n, Edge e, float px, float py){
		int[] props = edgeProps.get(e.id);
		if( props==null )	props = nodeProps.get(n.id);
		return getPointFor(props, px, py, false);
	}
	
	public Point getPointFor(Node n, float px, float py, boolean sizeProps){
		return getPointFor(nodeProps.get(n.id), px, py, sizeProps);
	}
	
	/**
	 * Maps a point relative to bounds, per axis. In the plain space it gives the fraction across
	 * the bounds. In space 4 ('f') it gives the offset from the anchored side or center divided by
	 * the smaller bounds side. In space 16 ('a') it gives the offset divided by a third of the
	 * bounds height. With bounds 0..200 by 0..100 and x = 150, plain gives 0.75, and flags 6 give
	 * (150-200)/100 = -0.5. The raw flags are stored in the Point beside each value.
	 */
	public Point getPointFor(int[] props, float px, float py, boolean sizeProps){
		String dtmp = String.format("Remap: (%f %f) -->", px, py);
		
		int iset = sizeProps?NODE_XSPACE2:NODE_XSPACE;
		int iset2 = sizeProps?NODE_YSPACE2:NODE_YSPACE;
		
		int xsp = 0;
		int ysp = 0;
		if( props != null ){
			xsp = props[iset];
			ysp = props[iset2];
		}
		
		// bits 0x14 select the space kind, bits 0x3 the anchor (1 center, 2 right/bottom, else left/top)
		boolean fixedAspect =		(xsp&0x14) == 4;
		boolean absTextAspect =	(xsp&0x14) == 16;
		int anch1 =	xsp&3;
		
		float np1 = 0f;
		if( fixedAspect ){
			float off = 0f;
			if(   anch1==1                   ){
				off = px - bounds.centerX();
			}else if( anch1==2 ){
				off = px - bounds.right;
			}else{
				off = px - bounds.left;
			}
			
			float fact = Math.min(bounds.width(), bounds.height());
			np1 = off/fact;
		}else if( absTextAspect ){
			float off = 0f;
			if(   anch1==1                   ){
				off = px - bounds.centerX();
			}else if( anch1==2 ){
				off = px - bounds.right;
			}else{
				off = px - bounds.left;
			}
			float fact = bounds.height() / 3f;
			np1 = off/fact;
		}else{
			np1 = (px-bounds.left)/bounds.width();
		}
		
		// The y axis repeats the three cases with top, center Y and bottom as anchors.
		fixedAspect =		(ysp&0x14) == 4;
		absTextAspect =	(ysp&0x14) == 16;
		anch1 =	ysp&3;
		
		float np2 = 0f;
		if( fixedAspect ){
			float off = 0f;
			if(   anch1==1                   ){
				off = py - bounds.centerY();
			}else if( anch1==2 ){
				off = py - bounds.bottom;
			}else{
				off = py - bounds.top;
			}
			float fact = Math.min(bounds.width(), bounds.height());
			np2 = off/fact;
		}else if( absTextAspect ){
			float off = 0f;
			if(   anch1==1                   ){
				off = py - bounds.centerY();
			}else if( anch1==2 ){
				off = py - bounds.bottom;
			}else{
				off = py - bounds.top;
			}
			float fact = bounds.height() / 3f;
			np2 = off/fact;
		}else{
			np2 = (py-bounds.top)/bounds.height();
		}
		
		dtmp += String.format(" (%f %d   %f %d)", np1, xsp, np2, ysp);
		diag.line( dtmp );
		
		return new Point(np1, xsp, np2, ysp);
	}
	
	
	/**
	 * Unions joint positions, rect/oval boxes and edge extents. It skips nodes marked 'o' and
	 * edges marked 'o' either themselves or at either endpoint. Returns null if nothing qualifies.
	 * Reads edgeProps for every selected edge, so the edge props must be parsed first.
	 */
	public RectF getBounds(Selection selection){
		RectF bound = null;
		
		for( Node n : selection.nodes ){
			if( nodeProps.get(n.id)!=null && nodeProps.get(n.id)[NODE_OUTBOUNDS]>0 )	continue;
			if( n.style.isJoint() ){
				if( bound==null ){
					bound = new RectF(n.x, n.y, n.x, n.y);
				}else{
					bound.union(n.x, n.y);
				}
				
			}else if( n.style.shapeClass==0 && (n.style.shapeId==1 || n.style.shapeId==2) ){
				if( bound==null ){
					bound = new RectF(n.bbox);
				}else{
					bound.union(n.bbox);
				}
			}
		}
		for( Edge e : selection.edges ){
			int aIn = nodeProps.get(e.start.id)==null ? 0 : nodeProps.get(e.start.id)[NODE_OUTBOUNDS];
			int bIn = nodeProps.get(e.end.id)==null ? 0 : nodeProps.get(e.end.id)[NODE_OUTBOUNDS];
			if( (aIn+bIn)>0 || edgeProps.get(e.id)[EDGE_OUTBOUNDS]>0 ){
				continue;
			}
			
			if( bound==null ){
				bound = new RectF(e.getExtrema(false));
			}else{
				bound.union(e.getExtrema(false));
			}
		}

		return bound;
	}
	
	/**
	 * Emits one chain as a moveTo at the first node and then one connectEdge per edge, each
	 * starting from the previous edge's far end. A loop's walk begins just after its first
	 * straight edge, so that edge is drawn last and closes the path with a straight segment; e.g.
	 * [quad, straight, quad] is drawn in the order 2, 0, 1. Anti-aliasing extras are requested
	 * only for the final edge.
	 */
	public void appendPolyline(ArbShape.Builder abuild, ArrayList<Edge> edges, boolean closed, boolean canAA){
		int start = 0;
		Node first = null;
		if( closed ){
			for( int i=0; i<edges.size(); i++ ){
				if( edges.get(i).style.lineShape == 0 ){
					start = (i+1) % edges.size();
					break;
				}
			}
			first = edges.get(start).start;
			
			// A loop's first node must be the one shared with the preceding edge, so the start
			// edge's end is used when its start is not on that edge. With start 0 the check is
			// skipped; getLikelyContour leaves the return node at the first edge's start.
			if( start>0 && edges.get(start-1).start!=first && edges.get(start-1).end!=first ){
				first = edges.get(start).end;
			}
		}else{
			first = edges.get(start).start;
			
			// An open chain begins at the end of its first edge not shared with the second edge.
			// This needs at least two edges, which getNextPolyline results always have.
			if( edges.get(1).start==first || edges.get(1).end==first ){
				first = edges.get(start).end;
			}
		}
		
		Node last = first;
		diag.line( String.format("Start at: %d   Total: %d   First Node: %d", start, edges.size(), first.id) );
		
		diag.line( "Move to start");
		abuild.moveTo(getPointFor(last));
		
		for( int ir = start; ir<(edges.size()+start); ir ++ ){
			int i = ir % edges.size();
			Edge e = edges.get(i);
			Node dangle = null;
			if( e.start==last ) dangle = e.end;
			else                    dangle = e.start; 
			
			diag.line(  String.format("%d:   Edge %d(%d %d)   Target Node %d", i, e.id, e.start.id, e.end.id, dangle.id) );
			
			diag.indent(1);
			// first is passed only for loops, letting connectEdge close the path on arrival.
			connectEdge(abuild, e, dangle, closed?first:null, canAA && (ir==(edges.size()+start-1)));
			diag.indent(-1);
			last = dangle;
		}
		if( !closed && canAA ){
			diag.line( "Making end-duplicate for rounding");
			abuild.lineTo(getPointFor(last));
		}
	}
	
	/**
	 * Draws one edge from the pen position to target. A straight edge becomes a line, or a close
	 * when target is the loop's first node. A quadratic edge uses pts[4], pts[5] as the control
	 * point. An arc edge uses the stored center and radius, or a half ellipse when marked 'h', and
	 * falls back to a straight line when no center is stored.
	 */
	public void connectEdge(ArbShape.Builder builder, Edge e, Node target, Node first, boolean canAA){
		int bType = getBorderFlags(e.style);
		// lineShape: 0 straight, 1 quadratic, 3 arc
		boolean gotoTarg = e.style.lineShape==0;
		if( e.style.lineShape==1 ){
			diag.line("Quadratic");
			builder.quadTo(getPointFor(e.start, e, e.lineInfo().pts[4], e.lineInfo().pts[5]), getPointFor(target), bType);
			
		}else if( e.style.lineShape==3 ){
			diag.line("Arc:");
			diag.indent(1);

			int[] props = edgeProps.get(e.id);
			float[] cr = e.lineInfo().ctrRadius;
			if( cr==null ){
				gotoTarg = true;
			}else{
				RectF rf;
				float[] angs;
				if( props!=null && props[EDGE_AHEMI]>0 ){
					diag.line("marked as hemi");
					rf = new RectF();
					angs = new float[] {0f, 0f};
					squashArc(e, angs, rf, target);
				}else{
					rf = new RectF(cr[0]-cr[2], cr[1]-cr[2], cr[0]+cr[2], cr[1]+cr[2]);
					angs = Arc.calcAngles(e.lineInfo());
					
					diag.line( String.format("Deg: %f %f", angs[0], angs[1]) );
					angs[0] *= (Math.PI/180.0);
					angs[1] *= (Math.PI/180.0);
					diag.line( String.format("Rad: %f %f", angs[0], angs[1]) );
					
					// Angle of target about the arc center, moved into 0..2π to match the
					// calculated start angle.
					float endAng = (float)Math.atan2(target.y - cr[1], target.x - cr[0]);
					if( endAng < 0f ){
						endAng += Math.PI*2.0;
					}
					
					// tMaxAng is where the calculated sweep ends, wrapped once into range.
					float tMaxAng = angs[0] + angs[1];
					if( tMaxAng > Math.PI*2 ){
						tMaxAng -= (Math.PI*2);
					}
					
					diag.line( String.format("End: %f   Max: %f", endAng, tMaxAng) );
					// When target lies nearer the calculated start than the calculated end, the
					// arc is traversed backwards. It starts at the far end with the sweep negated,
					// so drawing ends on target.
					if( Math.abs(endAng-angs[0]) < Math.abs(endAng-tMaxAng) ){
						angs[0] = tMaxAng;
						angs[1] = -angs[1];
					}
				}
				
				// The box corners are mapped with the start node's props, not the edge's.
				builder.arcTo(getPointFor(e.start, rf.left, rf.top), getPointFor(e.start, rf.right, rf.bottom),
						new Point(angs[0], angs[1]), bType);
				
				diag.indent(-1);
				diag.line( String.format("Angles: %f %f", angs[0], angs[1]) );
			}
		} 
		
		if( gotoTarg ){
			if( target == first ){
				diag.line( "Close");
				builder.close(bType);
			}else{
				diag.line( "Line");
				float[] cont = {target.x, target.y};
				// With canAA, a point 99.6% of the way to target is added first, mapped with
				// target's props; e.g. target (100,0) with the other end at (0,0) gives (99.6,0).
				if( canAA ){
					Node dangle=null;
					if( e.start==target )	dangle = e.end;
					else                         dangle = e.start; 
					
					// extra point just short of the target, toward the other end of the edge
					final float prop = 0.996f;
					cont[0] *= prop;
					cont[1] *= prop;
					cont[0] += dangle.x*0.004f;
					cont[1] += dangle.y*0.004f;
					
					builder.lineTo(getPointFor(target, cont[0], cont[1]));
				}
				builder.lineTo(getPointFor(target), bType);
			}
		}
		
		// Arcs skip the line branch, so closing on the first node happens here.
		if( target==first && !gotoTarg ){
			diag.line( "Closing (not on line)");
			builder.close(bType);
		}
	}
	
	/**
	 * Builds a half ellipse for an arc marked 'h', writing its box into rf and its start angle and
	 * sweep, in radians, into angs. pts[0..1] and pts[2..3] are read as the two end pairs, and
	 * pts[4..5] as the third point, which sets the box depth. When the ends are farther apart
	 * horizontally, the flat side lies on a horizontal hinge line; otherwise the same steps run
	 * vertically.
	 */
	public void squashArc(Edge e, float[] angs, RectF rf, Node target){
		Edge.LineInfo linfo = e.lineInfo(); 
		Node other;
		if( e.start==target ){
			other = e.end;
		}else{
			other = e.start;
		}
		
		angs[0] = Math.abs(linfo.pts[2] - linfo.pts[0]);
		angs[1] = Math.abs(linfo.pts[3] - linfo.pts[1]);
		
		float hinge;
		if( angs[0]>angs[1] ){
			hinge = (linfo.pts[3] + linfo.pts[1])/2f;
			if( linfo.pts[5]>hinge ){
				angs[0] = (float)Math.PI;
				angs[1] = (float)-Math.PI;
				hinge = Math.max(linfo.pts[3], linfo.pts[1]);
			}else{
				angs[0] = (float)Math.PI;
				angs[1] = (float)Math.PI;
				hinge = Math.min(linfo.pts[3], linfo.pts[1]);
			}
			// For example, ends (0,10) and (100,10) with pts[5] = 40 give hinge 10, start π, sweep
			// -π and, after sort, box (0,-20,100,40).
			rf.set(linfo.pts[0], linfo.pts[5], linfo.pts[2], 2f*hinge - linfo.pts[5]);
			rf.sort();
			// When the other end lies to the right, the sweep is reversed from its far end; e.g. π
			// and -π become 0 and π.
			if( other.x > target.x ){
				angs[0] += angs[1];
				angs[1] = -angs[1];
			}
		}else{
			hinge = (linfo.pts[2] + linfo.pts[0])/2f;
			if( linfo.pts[4]>hinge ){
				angs[0] = (float)(Math.PI*1.5);
				angs[1] = (float)Math.PI;
				hinge = Math.max(linfo.pts[2], linfo.pts[0]);
			}else{
				angs[0] = (float)(Math.PI*1.5);
				angs[1] = (float)-Math.PI;
				hinge = Math.min(linfo.pts[2], linfo.pts[0]);
			}
			rf.set(linfo.pts[4], linfo.pts[1], 2f*hinge - linfo.pts[4], linfo.pts[3]);
			rf.sort();
			// The same reversal applies when the other end has the larger y.
			if( other.y > target.y ){
				angs[0] += angs[1];
				angs[1] = -angs[1];
			}
		}
	}
	
}
