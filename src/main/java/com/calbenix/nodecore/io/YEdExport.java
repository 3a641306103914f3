/*
 * Serializes a Diagram to a GraphML file that uses the y: graphics namespace, writing frame nodes
 * as nested graphs and plain nodes and edges with their geometry, fill, border, label and arrow
 * styles. write() renders every layer into a separate YEdWriter buffer through
 * render(DiagramData), which walks frames first, then nodes, then edges. Node rendering records
 * each nested child's prefixed id in subNames, so edges rendered afterwards can point at nodes
 * inside frames. The visited set and subNames are rebuilt for each layer. The constructor sets
 * GRP_FLOWCHART and fills flowchartMap, which beginShapeNode and shapeTag read later.
 */
package com.calbenix.nodecore.io;

import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.edge.CornerBack;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.edge.ZigZag;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.nodecore.shapes.ShapeSet;
import com.calbenix.nodecore.utils.FileUtils;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.nodecore.utils.XmlOutput;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/*
 * yEd graphml export.
 */

public class YEdExport {

	/** Class ID of Flowchart shape group. */
	public static int GRP_FLOWCHART = -1;
	
	/** Indentation string. */
	public String indent;
	
	/** Mapping of flowchart shapes to yEd names. */
	SparseArray<String> flowchartMap;
	
	/**
	 * Maps shape ids within the flowchart group to configuration suffixes. Ids absent here, such
	 * as 14, fall back to "process" in beginShapeNode, and ids 1 and 11 both map to document.
	 */
	private void buildFlowchartMap() {
		
		flowchartMap = new SparseArray<String>();
		
		flowchartMap.append( 0	, "data" );
		flowchartMap.append( 1	, "document" );
		flowchartMap.append( 2	, "card" );
		flowchartMap.append( 3	, "paperType" );
		flowchartMap.append( 4	, "manualInput" );
		flowchartMap.append( 5	, "dataBase" );
		flowchartMap.append( 6	, "internalStorage" );
		flowchartMap.append( 7	, "directData" );
		flowchartMap.append( 8	, "storedData" );
		flowchartMap.append( 9	, "preparation" );

		flowchartMap.append( 10	, "predefinedProcess" );
		flowchartMap.append( 11	, "document" );
		flowchartMap.append( 12	, "loopLimit" );
		flowchartMap.append( 13	, "manualOperation" );
		
		flowchartMap.append( 17	, "annotation" );
		flowchartMap.append( 18	, "offPageReference" );
		
		flowchartMap.append( 20	, "sequentialData" );
		flowchartMap.append( 21	, "display" );
		flowchartMap.append( 22	, "delay" );
		
	}
	
	// Coordinate and dimension formatting
	
	public String x( float val ) {
		return num( val );
	}
	
	public String y( float val ) {
		return num( val );
	}
	
	
	public String d( float val ) {
		return num( val );
	}
	
	/**
	 * Always formats with one decimal and a period, whatever the device locale, so 12.345f becomes
	 * "12.3"; Locale.US keeps locales that use a comma separator from changing the output.
	 */
	private static final String num( float val ) {
		return String.format( Locale.US, "%.1f", val );
	}
	
	/**
	 * Truncates toward zero instead of rounding, so 7.9f gives "7" and -2.5f gives "-2".
	 */
	private static final String inum( float val ) {
		return "" + (int) val;
	}
	
	private static final String bool( boolean val ) {
		return val ? "true" : "false";
	}
	
	String filename;
	Diagram diagram;
	Metadata metadata;
	
	/**
	 * Maps a node id to its prefixed GraphML id for nodes rendered through renderGroup; edge
	 * rendering reads it and falls back to "n" plus the id for root-level nodes.
	 */
	SparseArray<String> subNames;
	RectF extents;
	
	/**
	 * Keyed by image, each value is a requested width and height pair that renderImages enlarges
	 * and clamps in place; write() replaces the map on every call.
	 */
	HashMap<ImageStore.Image,int[]> usedImages;
	
	public YEdExport( String filename, Diagram diagram ) {
		this( filename, diagram, null );
	}
	
	public YEdExport( String filename, Diagram diagram, Metadata metadata ) {

		// GRP_FLOWCHART is static, so each construction overwrites the value that every instance
		// sees; without the Flowchart group it becomes -1 and flowchartMap is not built.
		if ( ShapeLib.library.hasGroup( new ShapeSet.Identifier( "Flowchart", 0 ) ) ) {
			GRP_FLOWCHART = ShapeLib.library.groupId( new ShapeSet.Identifier( "Flowchart", 0 ) );
			buildFlowchartMap();
		} else { GRP_FLOWCHART = -1; }
		
		this.diagram = diagram;
		this.filename = filename;
		this.metadata = metadata;
		indent = "";
		
	}

	/**
	 * Returns two flags: the first is true only when the file was written, the second reports an
	 * OutOfMemoryError while appending the image buffer; an IOException returns both false.
	 */
	public boolean[] write() {
		
		YEdWriter out = new YEdWriter();
		YEdWriter content = new YEdWriter();
		YEdWriter imgs = new YEdWriter();
		
		usedImages = new HashMap<ImageStore.Image,int[]>();
		
		out.beginGraph();
		for ( int i = 0; i < diagram.layerCount(); ++i )
			render( content, diagram.layer( i ) );
		
		boolean oom = false;
		
		try {
			out.append( imgs, true );
		} catch( OutOfMemoryError e ) {
			oom = true;
		}
		
		// Indentation is off only while the pre-rendered content buffer is copied in, then turned
		// back on before the closing graph and graphml tags are written.
		out.enableIndent( false ).append( content, true ).enableIndent( true );
		out.endGraph();
			
		BufferedWriter fwrite = null;
		try {
			// FileWriter encodes with the platform default charset.
			fwrite = new BufferedWriter( new FileWriter( filename ) );
			fwrite.write( out.toString() );
			fwrite.flush(); fwrite.close();
		} catch( IOException e ) { 
			Log.e( "Write", "Error writing file", e );
			if ( fwrite != null ) {
				try { fwrite.close(); } catch( IOException e2 ) { }
			}
			return new boolean[2];
		}

		return new boolean[] { true, oom };
		
	}
	
	/** Render embedded images as resource symbols. */
	public boolean renderImages( YEdWriter out, int imgMode ) {
		
		boolean res = true;
		
		if ( usedImages.size() < 1 ) {
			// no images in use
		} else {
			
			for ( ImageStore.Image img: usedImages.keySet() ) {
				
				int sz[] = usedImages.get( img );
				// Sizes grow to match the aspect ratio, then scale by 150% and clamp to the image
				// pixels; for example [100,40] with aspect() 2.0 gives [100,50], then [150,75],
				// and a 120 by 300 image clamps this to [120,75]. The int compound assignment
				// truncates the scaled values.
				sz[0] = Math.max( sz[0], (int)(sz[1] * img.aspect()) );
				sz[1] = Math.max( sz[1], (int)(sz[0] / img.aspect()) );
				sz[0] *= 1.5; sz[1] *= 1.5; // 150%
				sz[0] = Math.min( sz[0], img.width() );
				sz[1] = Math.min( sz[1], img.height() );
						
				StringBuilder sb = new StringBuilder();
				FileUtils.StringBuilderOutputStream sbstrm = new FileUtils.StringBuilderOutputStream( sb );
				
				boolean ires = false;
				
				try {
					ires = FileUtils.writeBase64Image( img, sbstrm, sz[0], sz[1] );
				} catch( IOException e ) { }
				
				// If encoding fails or throws, a fixed placeholder data URI replaces the image and
				// the method result becomes false, but the symbol is still written.
				if ( !ires ) {
					res = false;
					sb = new StringBuilder();
					sb.append( "data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==" );
				}
				
				// Each image becomes a symbol whose id is the image's reference name and whose
				// viewBox equals its final pixel size, with aspect ratio preservation turned off.
				out.startTag( "symbol" )
				.attr( "id", img.getRefName() )
				.attr( "viewBox", "0 0 " + sz[0] + " " + sz[1] )
				.attr( "preserveAspectRatio", "none" )
				.openTag();

				out.startTag( "image" ).attr( "x", "0" ).attr( "y", "0" )
				.attr( "width", sz[0] + "" ).attr( "height", sz[1] + "" );
				out.attr( "preserveAspectRatio", "none" );
				out.attr( "xlink:href", sb.toString() ).endTag();
				out.closeTag( "symbol" );
				
			}
			
		}
		
		return res;
	}
	
	HashSet<Node> visited;
	
	/**
	 * Frames are rendered before loose nodes, so their children are marked visited and are not
	 * emitted again at root level; a node listed twice is written once.
	 */
	public void render( YEdWriter out, DiagramData data ) {
			
			visited = new HashSet<Node>();
			subNames = new SparseArray<String>();
			
			// Render frame nodes and their children prior to root-level nodes and edges.
			for ( Node n: data.frames ) {
				if ( !visited.contains( n ) ) {
					render( out, n, "" );
					visited.add( n );
				}
			}
			
			for ( Node n: data.nodes ) {
				if ( !visited.contains( n ) ) {
					render( out, n, "" );
					visited.add( n );
				}
			}
			
			// Edges are written last, once subNames holds the prefixed id of every nested node in
			// this layer.
			for ( Edge e: data.edges ) {
				render( out, e, false );
			}
		
	}

	public String textAnchor( int justify ) {
		// Any value other than 1 or 2, including 0, gives "start".
		return justify == 1 ? "middle" : justify == 2 ? "end" : "start";
	}
	
	
	public String styleHeader( String name ) {
		return "." + name + " {\n"; 
	}
	
	public String styleFooter() { return "}\n"; }
	
	public String styleLine( String key, Object val ) {
		return key + ": " + val + ";\n";
	}
	
	public String hexify( int color ) {
		// An alpha of 254 or 255 gives a six-digit colour; any lower alpha is appended as two more
		// digits, so 0x80FF0000 becomes #FF000080.
		return Color.alpha( color ) > 253 ? 
				String.format( "#%06X", 0xFFFFFF & color ) :
				String.format( "#%06X%02X", 0xFFFFFF & color, Color.alpha( color ) );
	}

	public String getDashList( int style ) {
		return style == 0 ? "none" :
			style == 1 ? NodeStyle.dashI[0] + "," + NodeStyle.dashI[1] :
			style == 2 ? NodeStyle.dotI[0] + "," + NodeStyle.dotI[1] :
			"none";
	}
	
	public String getStyleName( NodeStyle ns, String suff ) {
		// For example, style id 3 with suffix "h" gives "ns3_h", and a null suffix gives "ns3".
		return "ns" + ns.id + ( suff == null ? "" : "_" + suff );
	}

	public String getStyleName( EdgeStyle es, String suff ) {
		return "es" + es.id + ( suff == null ? "" : "_" + suff );
	}
	
	public String justify( int just ) {
		// Any value other than 0 or 1 gives "right".
		return just == 0 ? "left" : just == 1 ? "center" : "right";
	}
	
	public String shape( NodeStyle ns ) {

		// Only class 0 maps ids 2 and 4 to ellipse and diamond; every other shape is a rectangle,
		// rounded only when the shape supports rounding and round exceeds 2.0.
		if ( ns.shapeClass == 0 ) {
			if ( ns.shapeId == 2 ) return "ellipse";
			else if ( ns.shapeId == 4 ) return "diamond";
		}
		
		return ns.getShape().canRound() && ns.round > 2.0f 
				? "roundrectangle"
				: "rectangle";
		
	}
	
	private void shapeTag( YEdWriter out, NodeStyle ns ) {
		
		// Skipped for exactly the cases that beginShapeNode writes as a GenericNode, which names
		// its shape through the configuration attribute instead.
		if ( ns.shapeClass == GRP_FLOWCHART || ( ns.shapeClass == 0 && ns.shapeId == 3 ) ) {
			// generic nodes carry their shape in the configuration
		} else { out.startTag( "y:Shape" ).attr( "type", shape( ns ) ).endTag(); }
		
	}
	
	public String lineType( int lineStyle ) {
		return lineStyle == 0 ? "line" : lineStyle == 1 ? "dashed" :
			lineStyle == 2 ? "dotted" : "line";
	}
	
	public String arrow( int shape ) {
		return shape == 1 ? "standard" :
			shape == 2 ? "plain" : shape == 3 ? "circle" : 
			shape == 4 ? "transparent_circle" :
			shape == 5 ? "white_delta" : 
			shape == 6 ? "white_diamond" :
			shape == 7 ? "diamond" : "none";
	}
	
	/**
	 * @param anch Anchor, 0 - 8.
	 * @return YGraph string representation of anchor.
	 */
	public String anchor( int anch ) {
		// Values outside 0 to 8 fall back to the centre position, the same as 8.
		return anch == 0 ? "bl" : anch == 1 ? "l" : anch == 2 ? "tl" :
			anch == 3 ? "t" : anch == 4 ? "tr" :
			anch == 5 ? "r" : anch == 6 ? "br" : anch == 7 ? "b" :
			anch == 8 ? "c" : "c";
	}
	
	public void renderNodeStyle( YEdWriter out, Node n, boolean closed ) {
		
		// The closed variant is a fixed 50 by 50 box at the node's x and y; the open variant takes
		// size and top-left corner from the bounding box.
		if ( closed ) {
			out.startTag( "y:Geometry" )
			.attr( "height", d( 50.0f ) )
			.attr( "width", d( 50.0f ) )
			.attr( "x", x( n.x ) ).attr( "y", y( n.y ) ).endTag();
		} else {
			out.startTag( "y:Geometry" )
			.attr( "height", d( n.bbox.height() ) )
			.attr( "width", d( n.bbox.width() ) )
			.attr( "x", x( n.bbox.left ) ).attr( "y", y( n.bbox.top ) ).endTag();
		}
		
		Fill bgfill;
		// Frame-only frame shapes fill their body with the child background and move bgFill onto
		// the label's backgroundColor further down.
		if ( n.type() == 2 && n.style.getShape().isFrameOnly() ) {
			bgfill = n.style.childBgFill;
		} else bgfill = n.style.bgFill;

		out.startTag( "y:Fill" ).attr( "color", hexify( bgfill.solidColor ) ).attr( "transparent", "false" ).endTag();
		
		out.startTag( "y:BorderStyle" ).attr( "color", hexify( n.style.borderColor ) )
		.attr( "type", lineType( n.style.lineStyle ) ).attr( "width", num( n.style.borderWidth ) ).endTag();
		
		float apt[] = { n.tAnch.x + n.bbox.centerX(), n.tAnch.y + n.bbox.centerY() };
		
		apt[0] += n.aMult * n.text.width;
		
		// Padding is truncated to an integer and used for all four label insets.
		String tpad = inum( n.style.padding );
		
		out.startTag( "y:NodeLabel" ).attr( "alignment", justify( n.style.justify ) ).attr( "borderDistance", "0" )
		.attr( "bottomInset", tpad ).attr( "leftInset", tpad ).attr( "rightInset", tpad ).attr( "topInset", tpad )
		.attr( "modelName", "internal" ).attr( "modelPosition", anchor( n.style.anchor ) )
		.attr( "fontSize", inum( n.style.textSize ) ).attr( "textColor", hexify( n.style.textColor ) );
		
		if ( n.type() == 2 && n.style.getShape().isFrameOnly() ) {
			out.attr( "backgroundColor", hexify( n.style.bgFill.solidColor ) );
			// For frame-only shapes, anchors 1 and 5, which anchor() writes as "l" and "r", size
			// the label to the node height; every other anchor sizes it to the node width.
			if ( n.style.anchor == 1 || n.style.anchor == 5 ) {
				out.attr( "autoSizePolicy", "node_height" );
			} else out.attr( "autoSizePolicy", "node_width" );
		} else if ( n.text.wrapping ) {
			out.attr( "autoSizePolicy", "node_width" ).attr( "configuration", "CroppingLabel" );
		}
		
		// An empty label is written as a self-closed tag with hasText false; otherwise the escaped
		// display text becomes the element body.
		if ( n.text.displayText.length() > 0 ) {
			out.openTag().append( XmlOutput.escape( n.text.getDisplayText( true ) ), true ).closeTag( "y:NodeLabel" );
		} else { out.attr( "hasText", "false" ).endTag(); }

		if ( n.type() == 2 ) {
			
			// Frame insets are written twice, as truncated integers and as one-decimal floats;
			// frame-only shapes use childPadding instead of padding.
			String pad = inum( n.style.padding ), padF = num( n.style.padding );
			
			if ( n.style.getShape().isFrameOnly() ) {
				pad = inum( n.style.childPadding );
				padF = num( n.style.childPadding );
			}
			
			out.startTag( "y:Insets" )
			.attr( "bottom", pad ).attr( "bottomF", padF )
			.attr( "left", pad ).attr( "leftF", padF )
			.attr( "right", pad ).attr( "rightF", padF )
			.attr( "top", pad ).attr( "topF", padF ).endTag();

			out.startTag( "y:State" ).attr( "closed", bool( closed ) )
			.attr( "closedHeight", "50.0" ).attr( "closedWidth", "50.0" )
			.attr( "innerGraphDisplayEnabled", "false" ).endTag();
			
			out.startTag( "y:Shape" ).attr( "type", shape( n.style ) ).endTag();
			
		} else {
			shapeTag( out, n.style );
		}

	}
	
	public void renderGroup( YEdWriter out, Collection<? extends Node> blob, String gprefix ) {
		
		// Group nodes first
		for ( Node n: blob ) {
			// Nested frames are written before plain children. Ids take the prefix passed in, so
			// child 7 of root frame 3 becomes n3::n7, and children of a frame 5 inside it become
			// n3::n5::nX.
			if ( n.type() == 2 && !visited.contains( n ) ) {
				render( out, n, gprefix );
				visited.add( n );
				// SparseArray.append with a key lower than existing ones behaves like put, so a
				// repeated id replaces the earlier entry.
				subNames.append( n.id, gprefix + "n" + n.id );
			}
		}
		
		for ( Node n: blob ) {
			if ( n.type() != 2 && !visited.contains( n ) ) {
				render( out, n, gprefix );
				visited.add( n );
				subNames.append( n.id, gprefix + "n" + n.id );
			}
		}
		
	}
	
	private String beginShapeNode( YEdWriter out, Node n ) {
		// Returns the opened tag name so the caller closes the matching element; class 0 shape 3
		// is written as a terminator GenericNode.
		if ( n.style.shapeClass == GRP_FLOWCHART ) {
			out.startTag( "y:GenericNode" )
			.attr( "configuration", "com.yworks.flowchart." + flowchartMap.get( n.style.shapeId, "process" ) ).startGroup();
			return "y:GenericNode";
		} else if ( n.style.shapeClass == 0 && n.style.shapeId == 3 ) {
			out.startTag( "y:GenericNode" )
			.attr( "configuration", "com.yworks.flowchart.terminator" ).startGroup();
			return "y:GenericNode";
		} else {
			out.startTag( "y:ShapeNode" ).startGroup();
			return "y:ShapeNode";
		}
	}
	
	public void render( YEdWriter out, Node n, String gprefix ) {

		// Frames become a ProxyAutoBoundsNode with two GroupNode realizers, the expanded one first
		// at active index 0 and then the collapsed one, followed by a nested graph whose id ends
		// in ":".
		boolean isFrame = n.type() == 2;
		
		out.startTag( "node" )
		.attr( "id", gprefix + "n" + n.id ).startGroup();

		out.startTag( "data" ).attr( "key", "d6" ).startGroup();
		
		if ( isFrame ) {
			
			out.startTag( "y:ProxyAutoBoundsNode" ).startGroup();
			out.startTag( "y:Realizers" ).attr( "active", "0" ).startGroup();
			
			out.startTag( "y:GroupNode" ).startGroup();
			renderNodeStyle( out, n, false );
			out.endGroup( "y:GroupNode" );
		
			out.startTag( "y:GroupNode" ).startGroup();
			renderNodeStyle( out, n, true );
			out.endGroup( "y:GroupNode" );
		
			out.endGroup( "y:Realizers" ).endGroup( "y:ProxyAutoBoundsNode" );
			
			// The data element closes before the nested graph opens, so graph sits beside data
			// inside the node element.
			out.endGroup( "data" );
			
			out.startTag( "graph" )
			.attr( "edgedefault", "directed" )
			.attr( "id", gprefix + "n" + n.id + ":" ).startGroup();

			renderGroup( out, ((FrameNode)n).getChildNodes(), gprefix + "n" + n.id + "::" );
			out.endGroup( "graph" );
			
		} else {
			String nodeType = beginShapeNode( out, n );
			renderNodeStyle( out, n, false );
			out.endGroup( nodeType );
			out.endGroup( "data" );
		}
		
		out.endGroup( "node" );
		
	}
	
	private String edgeShapeTag( YEdWriter out, int shp, Edge e ) {

		// Self-loops with fewer than two control points become arcs for line shapes 0, 6, 1 and 7;
		// shapes 1 and 7 otherwise become quadratic curves with straightness 0, shapes 3 and 4 are
		// always arcs, and all others are polylines.
		switch( shp ) {
		case 0:
		case 6:
			
			if ( e.start == e.end && e.getShape().numControlPts( e ) < 2 ) {
				out.startTag( "y:ArcEdge" ); return "y:ArcEdge";
			} else {
				out.startTag( "y:PolyLineEdge" ); return "y:PolyLineEdge";
			}
			
		case 1:
		case 7:
			
			if ( e.start == e.end && e.getShape().numControlPts( e ) < 2 ) {
				out.startTag( "y:ArcEdge" ); return "y:ArcEdge";
			} else {
				out.startTag( "y:QuadCurveEdge" ).attr( "straightness", "0.0" ); 
				return "y:QuadCurveEdge";
			}
			
		case 3:
		case 4:
			out.startTag( "y:ArcEdge" ); return "y:ArcEdge";
		default:
			out.startTag( "y:PolyLineEdge" ); return "y:PolyLineEdge";
		}
		
	}
	
	public void render( YEdWriter out, Edge e, boolean text ) {
		
		// Source and target come from subNames for nested nodes and default to "n" plus the id for
		// root nodes, so they match the ids written by node rendering.
		out.startTag( "edge" )
		.attr( "id", "e" + e.id ) 
		.attr( "source", subNames.get( e.start.id, "n" + e.start.id ) )
		.attr( "target", subNames.get( e.end.id, "n" + e.end.id ) ).startGroup();
		
		out.startTag( "data" ).attr( "key", "d10" ).startGroup();

		// startGroup opens the shape element returned by edgeShapeTag so the path, style, arrows
		// and label become its children.
		String shapeTag = edgeShapeTag( out, e.style.lineShape, e ); out.startGroup();
		
		out.startTag( "y:Path" );
		Edge.LineInfo linfo = e.lineInfo();
		
		// A fixed tip is written as an offset from the node's x and y; a free tip is written as
		// 0,0.
		if ( e.tips[ Edge.START ].isFixed() ) {
			out.attr( "sx", d( linfo.pts[0] - e.start.x ) ).attr( "sy", d( linfo.pts[1] - e.start.y ) );
		} else out.attr( "sx", "0.0" ).attr( "sy", "0.0" );		
		
		if ( e.tips[ Edge.END ].isFixed() ) {
			out.attr( "tx", d( linfo.pts[2] - e.end.x ) ).attr( "ty", d( linfo.pts[3] - e.end.y ) );
		} else out.attr( "tx", "0.0" ).attr( "ty", "0.0" );
		
		// Zigzag shapes 2 and 9 export only their inner corner points, skipping the first and last
		// coordinate pairs; six floats yield one y:Point built from indices 2 and 3.
		if ( e.style.lineShape == 2 || e.style.lineShape == 9 ) {
			float zzPts[];
			if ( e.start == e.end && e.getShape().numControlPts( e ) < 2 ) {
				zzPts = CornerBack.getAsPoints( linfo ); 
			} else {
				zzPts = ZigZag.getAsPoints( linfo );
			}
			
			out.startGroup();
			for ( int i = 2; i < zzPts.length - 2; i += 2 ) {
				out.startTag( "y:Point" ).attr( "x", x( zzPts[i] ) ).attr( "y", y( zzPts[i+1] ) ).endTag();
			}
			out.endGroup( "y:Path" );
		} else if ( linfo.getNumPts() > 2 ) {
			out.startGroup();
			float tcpt[] = new float[2];
			for ( int i = 2; i < linfo.getNumPts(); ++i ) {
				e.getControlPt( tcpt, i - 2 );
				out.startTag( "y:Point" ).attr( "x", x( tcpt[0] ) ).attr( "y", y( tcpt[1] ) ).endTag();
			}
			out.endGroup( "y:Path" );
		} else out.endTag();
		
		out.startTag( "y:LineStyle" ).attr( "color", hexify( e.style.color ) )
		.attr( "type", lineType( e.style.lineStyle ) )
		.attr( "width", num( e.style.width ) ).endTag();
		
		out.startTag( "y:Arrows" ).attr( "source", arrow( e.tips[ Edge.START ].shape ) )
		.attr( "target", arrow( e.tips[ Edge.END ].shape ) ).endTag();
		
		// The label element is written only when the display text is non-empty.
		String midTxt = e.text.getDisplayText( true );
		if ( midTxt.length() > 0 ) {
			out.startTag( "y:EdgeLabel" ).attr( "alignment", justify( e.style.text.justify ) )
			.attr( "configuration", "AutoFlippingLabel" ).attr( "distance", "0.0" )
			.attr( "fontSize", inum( e.style.textSize ) ).attr( "modelName", "three_center" )
			.attr( "modelPosition", "centr" ).attr( "textColor", hexify( e.style.textColor ) ).openTag();
			out.append( XmlOutput.escape( midTxt ), true ).closeTag( "y:EdgeLabel" );
		}
		
		// Closes the shape element using the tag name returned by edgeShapeTag.
		out.endGroup( shapeTag );
		out.endGroup( "data" ).endGroup( "edge" );
		
	}
	
	public static class YEdWriter extends XmlOutput.Writer {

		/**
		 * Leaves graphml and the top-level graph G open; endGraph must follow and closes them in
		 * reverse order.
		 */
		public YEdWriter beginGraph() {
			
			writeHeader();
			
			startTag( "graphml" )
			.attr( "xmlns", "http://graphml.graphdrawing.org/xmlns" )
			.attr( "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance" )
			.attr( "xmlns:y", "http://www.yworks.com/xml/graphml" )
			.attr( "xmlns:yed", "http://www.yworks.com/xml/yed/3" )
			.attr( "xsi:schemaLocation", 
					"http://graphml.graphdrawing.org/xmlns" + 
					" http://www.yworks.com/xml/schema/graphml/1.1/ygraphml.xsd" );
			startGroup();
		
			// Ids d6 and d10 are the keys that node and edge rendering use in their data elements.
			startTag( "key" ).attr( "for", "graphml" ).attr( "id", "d0" ).attr( "yfiles.type", "resources" ).endTag();
			startTag( "key" ).attr( "for", "node" ).attr( "id", "d6" ).attr( "yfiles.type", "nodegraphics" ).endTag();
			startTag( "key" ).attr( "for", "edge" ).attr( "id", "d10" ).attr( "yfiles.type", "edgegraphics" ).endTag();
		
			startTag( "graph" ).attr( "edgedefault", "directed" ).attr( "id", "G" );
			startGroup();
			
			return this;
			
		}

		public YEdWriter endGraph() {
			
			endGroup( "graph" );
			endGroup( "graphml" );
			return this;
			
		}
		
	}
	
}
