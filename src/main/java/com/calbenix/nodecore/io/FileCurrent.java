/*
 * Converts a diagram's document metadata, node and edge styles, nodes, edges, image entries and
 * embedded shape sets to and from key/value text through StringRepresentation. The shared lookup
 * state lives on the parent FileIO: image reference maps, the node, node-style and edge-style
 * maps, the embed-id table and the flags. Decoding depends on order. decodeShapes fills the
 * embed-id table that node-style decoding consults. Styles must be in the style maps before nodes
 * and edges look them up by id, and nodes must be in nodeMap before edges resolve their endpoints.
 * Every decoder raises the matching static nextId past the id it loaded.
 */
package com.calbenix.nodecore.io;

import android.util.Log;

import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.node.basics.EmbedWrap;
import com.calbenix.nodecore.node.basics.LibShape;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.nodecore.shapes.ShapeSet;
import com.calbenix.nodecore.tip.Tip;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.nodecore.utils.ResourcePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

public class FileCurrent {

	/**
	 * Owning FileIO, used for image references, id-to-object maps, the embed-id table and the save
	 * flags.
	 */
	FileIO parent;

	public FileCurrent(FileIO parent){
		this.parent = parent;
	}

	public static String getVersionString(){
		return "0.3";
	}

	public String encode(StringRepresentation sysMeta){
		return sysMeta.isEmpty() ? "" : sysMeta.toString();
	}

	public String encode(Metadata.Document docMeta){
		StringRepresentation sr = new StringRepresentation();
		if (docMeta.bgColor != 0) sr.addInt("bgcol", docMeta.bgColor);
		sr.addFloat("embedres", docMeta.maxEmbedRes);
		return sr.isEmpty() ? "" : sr.toString();
	}

	/**
	 * Looks at no more than four leading lines of the form "type:{...}". For the first line typed
	 * "smeta" or "meta", it parses the text from its '{' onward into sysMeta. The input comes back
	 * unchanged, so the caller still sees the whole text. Example: "node:{..}\nmeta:{..}" skips
	 * the node line and parses the meta body.
	 */
	public String decode(String in, StringRepresentation sysMeta){

		// Scan the leading lines for a metadata entry
		String tmp = in;
		String found = null;
		int lastLen = 0;
		for (int i=0; i<4; i++){
			// Stops when fewer than four characters remain, or when the last step made no
			// progress. That happens when no newline follows, because indexOf gives -1 and
			// substring(0) leaves tmp the same length.
			if (tmp.length() < 4 || lastLen == tmp.length()) break;
			lastLen = tmp.length();
			if (tmp.indexOf(':')<0) break;
			String type = tmp.substring(0,tmp.indexOf(':'));
			if (tmp.indexOf('{')<0) break;
			tmp = tmp.substring(tmp.indexOf('{'));
			if (type.equals("smeta") || type.equals("meta")){
				found = tmp;
				break;
			}
			// Advances past the first newline after the '{' just found.
			tmp = tmp.substring(tmp.indexOf('\n')+1);
		}

		if (found != null){
			sysMeta.clear();
			sysMeta.fromString(found);
		}
		return in;
	}

	public String decode(String in, Metadata.Document docMeta){
		StringRepresentation sr = new StringRepresentation();
		String out = sr.fromString(in);
		docMeta.bgColor = sr.getInt("bgcol");
		// embedres is only overwritten when present, so files without it keep the value docMeta
		// already holds.
		if (sr.has("embedres")) docMeta.maxEmbedRes = sr.getFloat("embedres");
		return out;
	}

	/**
	 * Type 0 stores a solid colour and type 1 stores an image reference from the parent, or an
	 * empty string when there is no image. Any other type writes only the type.
	 */
	protected void encodeFill(StringRepresentation sr, String pfix, Fill fill){
		sr.addInt(pfix + "Type", fill.type);
		if (fill.type == 0){
			sr.addInt(pfix + "Col", fill.solidColor);
		} else if (fill.type == 1){
			if (fill.img != null) sr.addString(pfix + "ImgPth", parent.getImageRef(fill.img));
			else sr.addString(pfix + "ImgPth", "");
		}
	}

	public String encode(NodeStyle ns){
		StringRepresentation sr = new StringRepresentation();
		sr.addString("name", ns.name);
		sr.addFloat("bwidth", ns.borderWidth);
		sr.addFloat("tsize", ns.textSize);
		sr.addFloat("pad", ns.padding);
		sr.addFloat("rnd", ns.round);
		sr.addInt("lstyle", ns.lineStyle);
		sr.addInt("id", ns.id);
		encodeFill(sr, "bg", ns.bgFill);

		// A shape from the embed group is written under its source group and source id, not under
		// its position in the embed group.
		if (ShapeLib.library.isEmbedGroup(ns.shapeClass)) {
			EmbedWrap eshp = (EmbedWrap)ns.getShape();
			sr.addString("shapeClass", eshp.origGroup.toString());
			sr.addInt("shapeId", eshp.origSid);
		} else {
			sr.addString("shapeClass", ShapeLib.library.group(ns.shapeClass).getId().toString());
			sr.addInt("shapeId", ns.shapeId);
		}

		sr.addInt("anchor", ns.anchor);
		sr.addInt("just", ns.justify);
		sr.addInt("bCol", ns.borderColor);
		sr.addInt("tCol", ns.textColor);
		sr.addInt("txtRotSw", ns.txtRotate ? 1 : 0);
		// The child background fill is only written for frame-only shapes.
		if (ns.getShape().isFrameOnly()) encodeFill(sr, "cbg", ns.childBgFill);
		if (ns.defaultText != null) sr.addString("defTxt", ns.defaultText);
		if (ns.defaultSize != null) sr.addFloatArray("defSz", ns.defaultSize, 2);
		sr.addInt("defWrap", ns.defaultWrap ? 1 : 0);
		sr.addInt("fixasp", ns.fixedAspect ? 1 : 0);
		sr.addFloat("cpad", ns.childPadding);
		return sr.toString();
	}

	/**
	 * The shape is resolved in this order: the embed-id table first, then the named library group
	 * if it is valid and holds the id, and otherwise a dummy placeholder for that group and id.
	 * Input without shapeClass uses the "shape" key in group 0.
	 */
	public String decode(String in, NodeStyle ns, ImageStore imgStore){
		StringRepresentation sr = new StringRepresentation();
		String out = sr.fromString(in);
		ns.borderWidth = sr.getFloat("bwidth");
		ns.textSize = sr.getFloat("tsize");
		ns.padding = sr.getFloat("pad");
		ns.round = sr.getFloat("rnd");
		ns.id = sr.getInt("id");
		ns.name = sr.getString("name");
		if (sr.has("shapeClass")) {
			int sid = sr.getInt("shapeId");
			ShapeSet.Identifier sclass = ShapeSet.Identifier.fromString(sr.getString("shapeClass"));
			int eid = parent.getEmbedId(sclass, sid);
			if (eid >= 0){
				ns.shapeClass = ShapeLib.EMBED_GROUP_ID;
				ns.shapeId = eid;
			} else {
				ns.shapeId = sid;
				ShapeSet grp = ShapeLib.library.group(sclass);
				if (grp != null && !grp.isValid()) grp = null;
				if (grp != null){
					// The group is loaded on demand so that has() can check the id against its
					// contents.
					if (!grp.isLoaded()) grp.load();
					if (grp.has(ns.shapeId)) {
						ns.shapeClass = ShapeLib.library.groupId(sclass);
					} else {
						ns.shapeClass = ShapeLib.library.dummyShape(sclass, ns.shapeId);
					}
				} else {
					ns.shapeClass = ShapeLib.library.dummyShape(sclass, ns.shapeId);
				}
			}
		} else {
			ns.shapeClass = 0;
			ns.shapeId = sr.getInt("shape");
		}
		ns.lineStyle = sr.getInt("lstyle");
		ns.anchor = sr.getInt("anchor");
		ns.justify = sr.getInt("just");
		decodeFill(ns.bgFill, "bg", sr, imgStore);
		ns.borderColor = sr.getInt("bCol");
		ns.textColor = sr.getInt("tCol");
		// The presence of cpad marks input that also carries txtRotSw and the child fill. Without
		// it, text is unrotated and the child padding copies the ordinary padding.
		if (sr.has("cpad")) {
			ns.txtRotate = sr.getInt("txtRotSw")>0;
			decodeFill(ns.childBgFill, "cbg", sr, imgStore);
			ns.childPadding = sr.getFloat("cpad");
		} else {
			ns.txtRotate = false;
			ns.childPadding = ns.padding;
		}
		if (sr.has("defTxt")) ns.defaultText = sr.getString("defTxt");
		else ns.defaultText = null;
		if (sr.has("defSz")) ns.defaultSize = sr.getFloatArray("defSz");
		else ns.defaultSize = null;
		if (sr.has("defWrap")) ns.defaultWrap = sr.getInt("defWrap")>0;
		else ns.defaultWrap = false;
		// When fixasp is absent, fixedAspect keeps whatever value ns already had.
		if (sr.has("fixasp")) ns.fixedAspect = sr.getInt("fixasp")<=0 ?false:true;
		// Keeps new style ids above every loaded one. For example, a loaded id of 7 with nextId at
		// 3 makes nextId 8.
		NodeStyle.nextId = Math.max(ns.id+1, NodeStyle.nextId);
		return out;
	}

	/**
	 * Both fields are cleared first, so a fill decoded as type 1 without an image ends with no
	 * image and colour 0. Input with no Type key is read as a solid fill with an optional colour.
	 * For images, ImgRef wins over ImgPth, an empty string means no image, and attaching the image
	 * is left to parent.addImageRef.
	 */
	protected void decodeFill(Fill out, String pfix, StringRepresentation sr, ImageStore imgStore){
		out.solidColor = 0;
		out.img = null;

		if (!sr.has(pfix + "Type")){
			out.type = 0;
			if (sr.has(pfix+"Col")) out.solidColor = sr.getInt(pfix+"Col");
		} else {
			out.type = sr.getInt(pfix + "Type");
			if (out.type == 0){
				out.solidColor = sr.getInt(pfix+"Col");
			} else if (out.type == 1){
				if (sr.has(pfix+"ImgRef")){
					String iref = sr.getString(pfix+"ImgRef");
					if (iref.length()>0) parent.addImageRef(out, iref);
				} else {
					String ipth = sr.getString(pfix+"ImgPth");
					if (ipth.length()>0) parent.addImageRef(out, ipth);
				}
			}
		}
	}

	/**
	 * Frames are written before the other nodes, and both use the "node:" prefix. Edges come last,
	 * after every node they refer to by id.
	 */
	public void encode(StringBuilder out, DiagramData data){
		int i;
		for (i=0; i<data.frames.size(); i++){
			out.append("node:" + encode(data.frames.get(i)) + "\n");
		}
		for (i=0; i<data.nodes.size(); i++){
			out.append("node:" + encode(data.nodes.get(i)) + "\n");
		}
		for (i=0; i<data.edges.size(); i++){
			out.append("edge:" + encode(data.edges.get(i)) + "\n");
		}
	}

	/**
	 * Width and height are stored only for frames (type 2) and for wrapping text. Together with x
	 * and y they describe a box centred on the node's position.
	 */
	public String encode(Node n){
		StringRepresentation sr = new StringRepresentation();
		sr.addString("text", n.text.text);
		sr.addFloat("x", n.x);
		sr.addFloat("y", n.y);
		sr.addFloat("px", n.px);
		sr.addFloat("py", n.py);
		sr.addInt("id", n.id);
		sr.addInt("type", n.type());
		sr.addInt("style", n.style.id);
		sr.addFloat("rot", n.rot);
		if (n.text.wrapping){
			sr.addInt("wrap", 1);
		}
		if (n.type() == 2 || n.text.wrapping){
			sr.addFloat("w", n.bbox.width());
			sr.addFloat("h", n.bbox.height());
		}
		if (n.type() == 2){
			sr.addInt("incE", ((FrameNode)n).fitEdges ? 1 : 0);
		}
		if (n.img != null) sr.addString("imgref", parent.getImageRef(n.img));
		return sr.toString();
	}

	public void decode(StringRepresentation sr, Node n, ImageStore imgStore){
		float w, h;
		n.id = sr.getInt("id");
		// The style is looked up by id in the parent's map, so node styles must be decoded first.
		n.style = parent.nodeStyleMap.get(sr.getInt("style"));
		n.x = sr.getFloat("x");
		n.y = sr.getFloat("y");
		n.px = sr.getFloat("px");
		n.py = sr.getFloat("py");

		if (sr.has("rot")) n.rot = sr.getFloat("rot");
		else n.rot = 0;

		if (n.type() == 2) {
			w = sr.getFloat("w");
			h = sr.getFloat("h");
			if (sr.has("incE")) ((FrameNode)n).fitEdges = sr.getInt("incE")>0;
			else ((FrameNode)n).fitEdges = false;
			// Rebuilds the box around the centre. With x=10 and w=4 it spans 8 to 12.
			n.bbox.set(n.x-w/2, n.y-h/2, n.x+w/2, n.y+h/2);
			n.text.wrapping = (!sr.has("wrap") || sr.getInt("wrap")<=0) ? false : true;
			n.text.set(sr.getString("text"));
			// The frame's shape cache is rebuilt after its box and text are set, because
			// updateCache receives the node.
			n.coordCache = n.style.getShape().updateCache(n, n.coordCache);
		} else {
			// Non-frame nodes read a saved box only when wrapping is on. The box and the wrapping
			// flag are in place before setText runs.
			if (sr.has("wrap") && sr.getInt("wrap")>0){
				w = sr.getFloat("w");
				h = sr.getFloat("h");
				n.bbox.set(n.x-w/2, n.y-h/2, n.x+w/2, n.y+h/2);
				n.text.wrapping = true;
				n.setText(sr.getString("text"));
			} else {
				n.setText(sr.getString("text"));
			}
		}

		// "imgref" takes precedence, and "imgpth" is read only when it is missing.
		if (sr.has("imgref")) parent.addImageRef(n, sr.getString("imgref"));
		else if (sr.has("imgpth")) parent.addImageRef(n, sr.getString("imgpth"));

		Node.nextId = Math.max(n.id+1, Node.nextId);
	}

	/**
	 * For an embedded image, if bit 1 of the parent flags is clear, the path is rebuilt without a
	 * zip file, with the ref name as the entry and the same backing path. If the bit is set, the
	 * existing zip-backed path is kept only when it actually has a zip file.
	 */
	public String encode(ImageStore.Image img){
		StringRepresentation sr = new StringRepresentation();
		sr.addString("ref", img.getRefName());
		ResourcePath rp = img.getPath();

		if (img.isEmbedded()) {

			if ((parent.flags&1) == 0) {
				rp = new ResourcePath((ZipFile) null, img.getRefName(), rp.getBackingPath());
			} else {
				if (img.getPath().getZipFile() == null) rp = new ResourcePath((ZipFile) null, img.getRefName(), rp.getBackingPath());
				else rp = img.getPath();
			}

		}

		sr.addString("path", rp.toString());
		return sr.toString();
	}

	/**
	 * Handles three layouts: "ref" plus an encoded path, registered under the ref name;
	 * "embedpath" plus "path", resolved inside zipFile; or a bare "path". The last two are
	 * registered under the backing path.
	 */
	public void decodeImage(StringRepresentation sr, ImageStore imgStore, ZipFile zipFile){
		ImageStore.Image img;
		if (sr.has("ref")){
			String ref = sr.getString("ref");
			img = imgStore.getImage(ResourcePath.decode(sr.getString("path"), zipFile), false);
			parent.imagesByImageRef.put(ref, img);
		} else if (sr.has("embedpath")) {
			String rpth = sr.getString("embedpath");
			String bpth = sr.getString("path");
			img = imgStore.getImage(new ResourcePath(zipFile, rpth, bpth));
			parent.imagesByImageRef.put(bpth, img);
		} else {
			String bpth = sr.getString("path");
			img = imgStore.getImage(new ResourcePath(bpth));
			parent.imagesByImageRef.put(bpth, img);
		}
	}

	public String encode(EdgeStyle es){
		StringRepresentation sr = new StringRepresentation();
		sr.addFloat("tipSzS", es.tip[Edge.START].size);
		sr.addFloat("tipSzE", es.tip[Edge.END].size);
		sr.addFloat("offsS", es.tip[Edge.START].offs);
		sr.addFloat("offsE", es.tip[Edge.END].offs);
		sr.addInt("tipTxInOut", es.text.place);
		sr.addFloat("txtSz", es.textSize);
		sr.addFloat("width", es.width);
		sr.addFloat("rnd", es.round);
		sr.addString("name", es.name);
		sr.addInt("id", es.id);
		sr.addInt("line", es.lineShape);
		sr.addInt("style", es.lineStyle);
		sr.addInt("col", es.color);
		sr.addInt("tCol", es.textColor);
		sr.addInt("stip", es.tip[Edge.START].shape);
		sr.addInt("etip", es.tip[Edge.END].shape);
		sr.addInt("just", es.text.justify);
		sr.addInt("tCtr", es.tipMode);
		sr.addInt("txtpos", es.text.pos);
		sr.addInt("txtrot", es.text.rot);
		return sr.toString();
	}

	public String decode(String in, EdgeStyle es){
		StringRepresentation sr = new StringRepresentation();
		String out = sr.fromString(in);
		es.tip[Edge.START].size = sr.getFloat("tipSzS");
		es.tip[Edge.END].size = sr.getFloat("tipSzE");
		es.textSize = sr.getFloat("txtSz");
		es.tip[Edge.START].offs = sr.getFloat("offsS");
		es.tip[Edge.END].offs = sr.getFloat("offsE");
		// tipTxPS is the fallback key, used when tipTxInOut is absent.
		if (sr.has("tipTxInOut")) es.text.place = sr.getInt("tipTxInOut");
		else es.text.place = sr.getInt("tipTxPS");
		es.width = sr.getFloat("width");
		es.round = sr.getFloat("rnd");
		es.id = sr.getInt("id");
		es.name = sr.getString("name");
		es.color = sr.getInt("col");
		es.textColor = sr.getInt("tCol");
		es.lineShape = sr.getInt("line");
		es.lineStyle = sr.getInt("style");
		es.tip[Edge.START].shape = sr.getInt("stip");
		es.tip[Edge.END].shape = sr.getInt("etip");
		es.tipMode = sr.getInt("tCtr");
		es.text.justify = sr.getInt("just");
		if (sr.has("txtpos")) {
			es.text.rot = sr.getInt("txtrot");
			es.text.pos = sr.getInt("txtpos");
		} else {
			int tmode = sr.getInt("trot"); // older format: rotation and position combined in one value
			// Examples: trot 0 gives rot 0 and pos 0, trot 1 gives rot 1 and pos 0, and trot 3
			// gives rot 1 and pos 2.
			es.text.rot = tmode>0 ? 1 : 0;
			es.text.pos = Math.max(0, tmode-1);
		}
		EdgeStyle.nextId = Math.max(es.id+1, EdgeStyle.nextId);
		return out;
	}

	/**
	 * Endpoints are stored as node ids. Control points are flattened x,y pairs, so numCtlPts*2
	 * floats are written.
	 */
	public String encode(Edge e){
		StringRepresentation sr = new StringRepresentation();
		sr.addString("text", e.text.text);
		sr.addInt("id", e.id);
		sr.addInt("a", e.start.id);
		sr.addInt("b", e.end.id);
		sr.addInt("above", e.level);
		sr.addFloatArray("cps", e.controlPts, e.numCtlPts*2);
		subEncode(e.tips[0], sr, "t0_");
		subEncode(e.tips[1], sr, "t1_");
		sr.addInt("style", e.style.id);
		return sr.toString();
	}

	public String decode(String in, Edge e){
		StringRepresentation sr = new StringRepresentation();
		String out = sr.fromString(in);
		e.id = sr.getInt("id");
		subDecode(e.tips[0], sr, "t0_");
		subDecode(e.tips[1], sr, "t1_");
		// The point count is derived as half the array length. Input without "cps" holds a single
		// control point in cx and cy.
		if (sr.has("cps")){
			e.controlPts = sr.getFloatArray("cps");
			if (e.controlPts != null) e.numCtlPts = e.controlPts.length / 2;
			else e.numCtlPts = 0;
		} else {
			e.controlPts = new float[2];
			e.numCtlPts = 1;
			e.controlPts[0] = sr.getFloat("cx");
			e.controlPts[1] = sr.getFloat("cy");
		}
		if (sr.has("above")) e.level = sr.getInt("above");
		// Endpoints and style are looked up in the parent's maps, so nodes and edge styles must
		// already be decoded. validate runs only after every field is set.
		e.setStart(parent.nodeMap.get(sr.getInt("a")));
		e.setEnd(parent.nodeMap.get(sr.getInt("b")));
		e.style = parent.edgeStyleMap.get(sr.getInt("style"));
		e.setText(sr.getString("text"));
		e.validate();
		Edge.nextId = Math.max(e.id+1, Edge.nextId);
		return out;
	}

	/**
	 * Each tip is stored under its own prefix (t0_ or t1_). The text key is written only when the
	 * tip has text.
	 */
	public void subEncode(Tip t, StringRepresentation sr, String pfix){
		sr.addInt(pfix + "t", t.getRawTerminal());
		sr.addFloat(pfix + "s", t.shift);
		sr.addInt(pfix + "sovr", t.shapeOvr);
		if (t.text != null){
			sr.addString(pfix + "txt", t.text.text);
		}
	}

	public void subDecode(Tip t, StringRepresentation sr, String pfix){
		t.setRawTerminal(sr.getInt(pfix + "t"));
		t.shift = sr.getFloat(pfix + "s");
		// When sovr is absent, shapeOvr keeps its current value.
		if (sr.has(pfix + "sovr")) t.shapeOvr = sr.getInt(pfix + "sovr");
		String ts = sr.getString(pfix + "txt");
		// A tip without stored text gets an empty string.
		if (ts != null){
			t.setText(sr.getString(pfix + "txt"));
		} else {
			t.setText("");
		}
	}

	/**
	 * Gathers the non-builtin shapes used by the styles into one ShapeSet per source group.
	 * Embed-group entries are filed under their original group and id, repeated ids are added
	 * once, and shapes that are not library shapes are skipped. Returns null when nothing
	 * qualifies. Otherwise each set is dumped under its group id with ':' replaced by '_'.
	 */
	public String encodeShapes(ArrayList<NodeStyle> styles){
		int i;
		int gid;
		int sid;
		ShapeSet grp;
		ShapeSet.Identifier grpid;
		HashMap<ShapeSet.Identifier, ShapeSet> embedSets = new HashMap<ShapeSet.Identifier, ShapeSet>();
		ShapeSet eset;
		NodeShape shp;
		EmbedWrap wrap;

		for (i=0; i<styles.size(); i++){
			gid = styles.get(i).shapeClass;
			if (ShapeLib.library.group(gid).isBuiltin()) continue;
			sid = styles.get(i).shapeId;
			grp = ShapeLib.library.group(gid);
			shp = grp.get(sid);

			if (gid == ShapeLib.EMBED_GROUP_ID){
				wrap = (EmbedWrap)ShapeLib.library.group(gid).get(sid);
				grpid = wrap.origGroup;
				sid = wrap.origSid;
			} else {
				grpid = grp.getId();
			}

			eset = embedSets.get(grpid);
			if (eset == null){
				eset = new ShapeSet(grpid);
				embedSets.put(grpid, eset);
			}

			if (eset.has(sid)) continue;
			if (!shp.isLibShape()) continue;

			eset.add(shp, sid);
		}

		if (embedSets.size() < 1) return null;
		StringRepresentation sr = new StringRepresentation();

		for (Map.Entry<ShapeSet.Identifier, ShapeSet> entry : embedSets.entrySet()){
			String data = ShapeIO.dumps(entry.getValue());
			sr.addString(entry.getKey().toString().replace(':','_'), data);
		}

		return sr.toString();
	}

	/**
	 * For each stored set, tries to use the matching library group, loading it if needed. Shapes
	 * identical to the library's are only counted. Shapes that differ, or that the group lacks,
	 * are wrapped into the embed group and recorded with addEmbedId, which the node-style decode
	 * then uses. Groups this call loaded are unloaded at the end if none of their shapes matched.
	 */
	public void decodeShapes(StringRepresentation sr){
		// One-element array that receives the group identifier read by readIntoList.
		ShapeSet.Identifier[] grpRef = new ShapeSet.Identifier[1];
		Log.e("DECODE Shapes", "Start");
		ShapeSet grp;
		ShapeSet.Identifier grpId;
		int i;
		int eid;
		LibShape shp;
		EmbedWrap eshape;
		ArrayList<LibShape> shapes;
		HashMap<ShapeSet.Identifier, Integer> groupCounts;
		groupCounts = new HashMap<ShapeSet.Identifier, Integer>();

		for (String skey : sr.getKeys()){
			Log.e("", " Examining Set: " + skey);

			Log.e("", " Reading in shapes");
			shapes = ShapeIO.readIntoList(sr.getString(skey), grpRef);
			grpId = grpRef[0];
			grp = ShapeLib.library.group(grpId);

			if (grp == null){
				Log.e("", "  Set doesn't exist");
			} else {
				if (!grp.isLoaded()){
					Log.e("", "  Set isn't loaded. trying to load...");
					grp.load();
					if (grp.isLoaded()) {
						// Only groups this call loads successfully are marked non-explicit and
						// given a count in groupCounts.
						grp.setExplicit(false);
						groupCounts.put(grpId, 0);
					}
				}

				// With grp set to null, every shape in this set goes into the embed group.
				if (!grp.isLoaded() || !grp.isValid()){
					Log.e("", "  Set won't load and isn't a valid set (just dummies)");
					grp = null;
				}
			}

			Log.e("", " Merging in Shapes");
			for (i=0; i<shapes.size(); i++){
				Log.e("", "  On Shape " + i);
				shp = shapes.get(i);
				if (grp != null && grp.has(shp.id)){
					if (grp.get(shp.id).sameAs(shp)){
						Log.e("", "   Found already existing shape");
						// Matches are counted only for groups that are in groupCounts and are
						// still non-explicit.
						if (!grp.isExplicit() && groupCounts.containsKey(grpId)){
							groupCounts.put(grpId, groupCounts.get(grpId).intValue() + 1);
						}
					} else {
						Log.e("", "   Matching shape-id found, but not same shape");
						eshape = new EmbedWrap(shp, grpId, shp.id);
						eid = ShapeLib.library.getEmbedGroup().add(eshape);
						ShapeLib.library.getEmbedGroup().setLoaded(true);
						parent.addEmbedId(grpId, shp.id, eid);
					}
				} else {
					Log.e("", "   Matching shape not found, creating an embedded version");
					eshape = new EmbedWrap(shp, grpId, shp.id);
					eid = ShapeLib.library.getEmbedGroup().add(eshape);
					ShapeLib.library.getEmbedGroup().setLoaded(true);
					parent.addEmbedId(grpId, shp.id, eid);
				}
			}
		}

		// Example: a group loaded here whose stored shapes all differed keeps a count of 0 and is
		// unloaded.
		for (Map.Entry<ShapeSet.Identifier, Integer> entry : groupCounts.entrySet()){
			if (entry.getValue().intValue() < 1){
				ShapeLib.library.group(entry.getKey()).unload();
			}
		}
	}
}
