/*
 * Writes a diagram to an SVG file. write() renders every layer into a content buffer first, and
 * that pass fills the sets of node styles, edge styles and images in use. Only then are a CSS
 * style block for those styles and one image symbol per image produced, and all of it is joined
 * into one document in the order styles, image symbols, content. Coordinates are shifted by the
 * export extents so that their top-left corner becomes the origin. Shapes and tips receive this
 * exporter along with the writer.
 */
package com.calbenix.nodecore.io;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.calbenix.nodecore.BlockText;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.Edge.LineInfo;
import com.calbenix.nodecore.edge.EdgeShape;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.edge.EdgeStyle.Mode;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.tip.Tip;
import com.calbenix.nodecore.utils.FileUtils;
import com.calbenix.nodecore.utils.FileUtils.StringBuilderOutputStream;
import com.calbenix.nodecore.utils.ImageStore.Image;
import com.calbenix.nodecore.utils.SvgPath;
import com.calbenix.nodecore.utils.XmlOutput;
import com.calbenix.nodecore.utils.XmlOutput.Attrs;
import com.calbenix.nodecore.utils.XmlOutput.Tag;
import com.calbenix.nodecore.utils.XmlOutput.Writer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SvgExport {
	/**
	 * Suffixes appended to a style's class name for its text and alternate-fill variants, so node
	 * style 5 gets the classes ns5, ns5_text and ns5_alt.
	 */
	public static final String SUF_TXT = "text";
	public static final String SUF_ALT = "alt";

	/**
	 * Mode values for getTagStyle. The node version compares them by equality, where 1 means no
	 * fill and 2 means no stroke. The edge version masks the low two bits, where 1 means no fill
	 * and 3 means the diagram background fill.
	 */
	public static final int BACKDROP = 1;
	public static final int NO_FILL = 1;
	public static final int NO_STROKE = 2;
	public static final int BG_FILL = 3;

	/**
	 * Text mode bit that adds a halo in the node's background colour; it lies above bits 1 to 8,
	 * which getTextOvrs reads.
	 */
	public static final int TEXT_BGCOLOR = 32;

	public static final int NORMAL = 0;

	/**
	 * Edge-mode bit that turns dashing off for a single tag.
	 */
	public static final int NO_DASH = 4;

	/**
	 * Values of imgMode in renderImages: a path relative to the SVG file, or base64 data inside
	 * the file.
	 */
	public static final int IMG_MODE_RELATIVE = 0;
	public static final int IMG_MODE_EMBED = 1;
	public String indent;

	/**
	 * Keeps the largest drawn width and height seen for each image, so a drawing at 100x40
	 * followed by one at 80x60 stores 100x60. renderImages later builds one symbol at that size,
	 * and each placement is a <use> pointing at it.
	 */
	public void useImage(SvgWriter out, Image img, RectF bbox, String clipPath) {
		if (usedImages.containsKey(img)) {
			int[] dims = usedImages.get(img);
			dims[0] = Math.max((int) bbox.width(), dims[0]);
			dims[1] = Math.max((int) bbox.height(), dims[1]);
		} else {
			usedImages.put(img, new int[] {
					(int) bbox.width(), (int) bbox.height()
			});
		}

		// The clip path name should be an id defined with startClip; it is applied through a
		// wrapping group.
		if (clipPath != null) {
			out.startTag("g").attr("style", "clip-path: url(#"+clipPath+");").startGroup();
		}
		out.startTag("use");
		out.attr("xlink:href", "#"+img.getRefName());
		out.attr("x", x(bbox.left)).attr("y", y(bbox.top));
		out.attr("width", d(bbox.width())).attr("height", d(bbox.height()));
		out.endTag();
		if (clipPath != null) {
			out.endGroup("g");
		}
	}

	/**
	 * Translates into the exported frame: with extents.left 50, an input of 120 gives "70.0". It
	 * relies on extents, which write sets.
	 */
	public String x(float val) {
		return num(val-extents.left);
	}

	public String y(float val) {
		return num(val-extents.top);
	}

	/**
	 * Lengths are not offset, unlike x and y.
	 */
	public String d(float val) {
		return ""+val;
	}

	public String cssnum(float val) {
		return val+"px";
	}

	private final static String num(float val) {
		return ""+val;
	}

	Diagram diagram;
	String filename;
	/**
	 * Filled while content is rendered and recreated by each call to write; renderStyles emits one
	 * CSS class per entry.
	 */
	HashSet<NodeStyle> usedNodeStyles, usedAltStyles, usedNodeTextStyles;
	HashSet<EdgeStyle> usedEdgeStyles, usedEdgeTextStyles;
	/**
	 * Maps each image to its {maxWidth, maxHeight} across all placements.
	 */
	HashMap<Image, int[]> usedImages;
	Metadata metadata;
	/**
	 * When set, CSS leaves out font size and text anchor; render instead moves x itself by line
	 * widths and writes font-size and fill on each text element.
	 */
	boolean textCompatMode;
	RectF extents;

	//*** Constructors
	//====================================================
	public SvgExport(String filename, Diagram diagram, Metadata metadata) {
		this.diagram = diagram;
		this.filename = filename;
		this.metadata = metadata;
		this.indent = "";
	}

	public SvgExport(String filename, Diagram diagram) {
		this(filename, diagram, null);
	}

	//*** Entry Point
	//====================================================
	public boolean[] write(RectF extents, int imgMode, boolean txtCompat) {
		// Returns {written, imageProblem}. An IOException gives {false, false}, and the second
		// flag is set when image embedding failed or ran out of memory.
		this.textCompatMode = txtCompat;
		SvgWriter out = new SvgWriter();
		// Content and images go into separate buffers because the style block must come first, yet
		// it is only known once content has been rendered.
		SvgWriter content = new SvgWriter(), imgs = new SvgWriter();

		usedNodeStyles = new HashSet<NodeStyle>();
		usedAltStyles = new HashSet<NodeStyle>();
		usedNodeTextStyles = new HashSet<NodeStyle>();
		usedEdgeStyles = new HashSet<EdgeStyle>();
		usedEdgeTextStyles = new HashSet<EdgeStyle>();
		usedImages = new HashMap<Image, int[]>();

		this.extents = extents;
		out.beginSvg(extents);

		// This pass must run before renderStyles and renderImages, since it is what fills the used
		// sets they read.
		for (int i = 0; i < diagram.layerCount(); i++) {
			render(content, diagram.layer(i));
		}

		renderStyles(out);
		boolean oom = false;
		try {
			if (!renderImages(imgs, imgMode)) { oom = true; }
		} catch(OutOfMemoryError e) { oom = true; }

		try {
			out.append(imgs, true);
		} catch (OutOfMemoryError e) { oom = true; }

		// Indentation is off while content is appended so that no whitespace ends up inside text
		// elements.
		out.enableIndent(false).append(content, true).enableIndent(true);

		out.endSvg();

		try {
			BufferedWriter fwrite = new BufferedWriter(new FileWriter(filename));
			try {
				fwrite.write(out.toString());

				fwrite.flush();
			} finally {
				fwrite.close();
			}

		} catch (IOException e) {
			Log.e("Write", "Error writing file", e);
			return new boolean[2];
		}

		return new boolean[]{true, oom};
	}


	/**
	 * Grows each stored size to fit the image aspect, then scales it by 1.5 and caps it at the
	 * source pixels. Stored 100x40 with aspect 2: the width stays max(100, 80) = 100, the height
	 * becomes max(40, 50) = 50, and after scaling it is 150x75 before the cap.
	 */
	public boolean renderImages(SvgWriter out, int imgMode) {
		boolean status = true;
		if (usedImages.size() < 1) { return status; }
		for (Image img : usedImages.keySet()) {
			int[] sz = usedImages.get(img);
			sz[0] = (int) Math.max(sz[0], (sz[1]*img.aspect()));
			sz[1] = (int) Math.max(sz[1], (sz[0]/img.aspect()));
			sz[0] = (int) (sz[0]*1.5);
			sz[1] = (int) (sz[1]*1.5);
			sz[0] = Math.min(sz[0], img.width());
			sz[1] = Math.min(sz[1], img.height());

			StringBuilder sb = new StringBuilder();
			// If embedding returns false or throws, the data is replaced by a fixed inline
			// placeholder image and the method reports false.
			if (imgMode == IMG_MODE_EMBED) {
				StringBuilderOutputStream sbstrm = new StringBuilderOutputStream(sb);
				boolean res = false;
				try { res = FileUtils.writeBase64Image(img, sbstrm, sz[0], sz[1]); } catch (IOException e) {}
				if (res == false) {
					status = false;
					sb = new StringBuilder();
					sb.append("data:image/gif;base64,R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
				}
			} else {
				// The link is the image's backing path made relative to the SVG file's location.
				sb.append(FileUtils.getRelativePath(filename, img.getPath().getBackingPath()));
			}

			// The viewBox matches the symbol's pixel size, and preserveAspectRatio "none" lets
			// each <use> stretch it to that placement's width and height.
			out.startTag("symbol").attr("id", img.getRefName()).attr("viewBox", "0 0 "+sz[0]+" "+sz[1])
			.attr("preserveAspectRatio", "none").openTag();
			out.startTag("image").attr("x", "0").attr("y", "0")
			.attr("width", ""+sz[0]).attr("height", ""+sz[1]);
			out.attr("preserveAspectRatio", "none");
			out.attr("xlink:href", sb.toString()).endTag();
			out.closeTag("symbol");
		}

		return status;
	}

	/**
	 * Type 0 writes a solid colour with its alpha, type 1 writes no fill, and any other type
	 * writes no fill rule at all.
	 */
	private void renderFill(SvgWriter out, Fill fill) {
		if (fill.type == 0) {
			out.append(styleLine("fill", hexify(fill.solidColor)));
			// Alpha becomes 0 to 1: an alpha of 255 gives 1.0 and 0 gives 0.0.
			out.append(styleLine("fill-opacity", Color.alpha(fill.solidColor)/255f));
		} else if (fill.type == 1) {
			out.append(styleLine("fill", "none"));
		}
	}

	public void renderStyles(SvgWriter out) {
		out.startTag("style").attr("type", "text/css")
		.startGroup().startCDATA();
		for (NodeStyle ns : usedNodeStyles) {
			out.append(styleHeader(getStyleName(ns, null))).indent();
			// Joint nodes are filled with their border colour and get no stroke rules.
			if (ns.isJoint()) {
				out.append(styleLine("fill", hexify(ns.borderColor)));
				out.append(styleLine("fill-opacity", Color.alpha(ns.borderColor)/255f));
			} else {
				renderFill(out, ns.bgFill);
				out.append(styleLine("stroke", hexify(ns.borderColor)));
				out.append(styleLine("stroke-width", ns.borderWidth));
				out.append(styleLine("stroke-opacity", Color.alpha(ns.borderColor)/255f));
				out.append(styleLine("stroke-dasharray", getDashList(ns.lineStyle)));
			}
			out.outdent().append(styleFooter());
		}
		// Alternate classes take their fill from childBgFill but use the same border settings.
		for (NodeStyle ns : usedAltStyles) {
			out.append(styleHeader(getStyleName(ns, "alt"))).indent();
			renderFill(out, ns.childBgFill);
			out.append(styleLine("stroke", hexify(ns.borderColor)));
			out.append(styleLine("stroke-width", ns.borderWidth));
			out.append(styleLine("stroke-opacity", Color.alpha(ns.borderColor)/255f));
			out.append(styleLine("stroke-dasharray", getDashList(ns.lineStyle)));

			out.outdent().append(styleFooter());
		}
		for (NodeStyle ns : usedNodeTextStyles) {
			out.append(styleHeader(getStyleName(ns, "text"))).indent();
			out.append(styleLine("font-family", "arial, sans-serif"));
			// In compat mode render writes these per element, so the class leaves them out.
			if (!textCompatMode) {
				out.append(styleLine("font-size", cssnum(ns.textSize)));
				out.append(styleLine("text-anchor", textAnchor(ns.justify)));
			}
			out.append(styleLine("fill", hexify(ns.textColor)));
			out.append(styleLine("fill-opacity", Color.alpha(ns.textColor)/255f));

			out.outdent().append(styleFooter());
		}
		// Fill and stroke both use the edge colour. Path tags use BACKDROP, which turns the fill
		// off inline.
		for (EdgeStyle es : usedEdgeStyles) {
			out.append(styleHeader(getStyleName(es, null))).indent();
			out.append(styleLine("fill", hexify(es.color)));
			out.append(styleLine("fill-opacity", Color.alpha(es.color)/255f));
			out.append(styleLine("stroke", hexify(es.color)));
			out.append(styleLine("stroke-width", es.width));
			out.append(styleLine("stroke-opacity", Color.alpha(es.color)/255f));
			out.append(styleLine("stroke-dasharray", getDashList(es.lineStyle)));

			out.outdent().append(styleFooter());
		}
		for (EdgeStyle es : usedEdgeTextStyles) {
			out.append(styleHeader(getStyleName(es, "text"))).indent();
			out.append(styleLine("font-family", "sans-serif"));
			out.append(styleLine("fill", hexify(es.textColor)));
			if (!textCompatMode) {
				out.append(styleLine("font-size", cssnum(es.textSize)));
				out.append(styleLine("text-anchor", textAnchor(es.text.justify)));
			}
			out.append(styleLine("fill-opacity", Color.alpha(es.textColor)/255f));

			out.outdent().append(styleFooter());
		}
		out.endCDATA().endGroup("style");
	}

	private void gstart(SvgWriter out) { out.startTag("g").startGroup(); }
	private void gend(SvgWriter out) { out.endGroup("g"); }

	/**
	 * Fixes the stacking order: frames, then edges that are neither offset nor above nodes (lines
	 * only), then nodes, then the remaining edge lines together with every edge's text. As a
	 * result, edge labels always sit above nodes.
	 */
	public void render(SvgWriter out, DiagramData data) {
		for (Node n : data.frames) { gstart(out); render(out, n); gend(out); }
		for (Edge e : data.edges) {
			if (e.isOffset() || e.aboveNodes()) { continue; }
			gstart(out);
			render(out, e, false); gend(out);
		}
		for (Node n : data.nodes) { gstart(out); render(out, n); gend(out); }
		for (Edge e : data.edges) {
			if (e.isOffset() || e.aboveNodes()) {
				gstart(out);
				render(out, e, false); render(out, e, true); gend(out);
			} else {
				gstart(out);
				render(out, e, true); gend(out);
			}
		}
	}

	/**
	 * 1 gives middle, 2 gives end, and any other value gives start.
	 */
	public String textAnchor(int justify) {
		return justify == 1 ? "middle" : (justify == 2 ? "end" : "start");
	}

	public String styleHeader(String name) {
		return "."+name+" {\n";
	}

	public String styleFooter() {
		return "}\n";
	}

	public String styleLine(String key, Object val) {
		return key+": "+val+";\n";
	}

	/**
	 * Drops the alpha byte, so 0x80FF0000 becomes "#FF0000"; opacity is written as a separate
	 * rule.
	 */
	public String hexify(int color) {
		return String.format("#%06X", (0xFFFFFF&color));
	}

	/**
	 * 1 gives dashes and 2 gives dots from NodeStyle's patterns; 0 and unknown styles give "none".
	 */
	public String getDashList(int style) {
		return style == 0 ? "none" :
			(style == 1 ? NodeStyle.dashI[0]+","+NodeStyle.dashI[1] :
				(style == 2 ? NodeStyle.dotI[0]+","+NodeStyle.dotI[1] : "none"));
	}

	/**
	 * Turns mode bits into inline CSS. Bit 1 adds a stroke halo in the diagram background colour
	 * with width TEXT_PAD, bit 2 adds bold, bit 4 italic and bit 8 underline. Mode 6 gives
	 * "font-weight:bold;font-style:italic;".
	 */
	private String getTextOvrs(int mode) {
		String out = "";
		if ((mode&1) > 0) {
			out += "fill:none; stroke-width:"+Edge.settings.TEXT_PAD+";";
			out += "stroke:"+hexify(diagram.bgColor)+";";
		}
		if ((mode&2) > 0) {
			out += "font-weight:bold;";
		}
		if ((mode&4) > 0) {
			out += "font-style:italic;";
		}
		if ((mode&8) > 0) {
			out += "text-decoration:underline;";
		}
		return out;
	}

	/**
	 * Besides building the class attribute, this records the style in the matching used set; that
	 * record is what makes renderStyles emit the class later.
	 */
	public Attrs getTagStyle(NodeStyle ns, int mode, String suffix) {
		Attrs out = new Attrs().attr("class", getStyleName(ns, suffix));
		if (suffix != null && suffix.equals(SUF_TXT)) {
			usedNodeTextStyles.add(ns);
			String tovr = getTextOvrs(mode);
			// The halo is twice the border width and uses the node's solid background colour.
			if ((mode&TEXT_BGCOLOR) > 0) {
				tovr += "fill:none;stroke-width:"+(ns.borderWidth*2)+";";
				tovr += "stroke:"+hexify(ns.bgFill.solidColor)+";";
			}
			if (tovr.length() > 0) {
				out.attr("style", tovr);
			}
		} else {
			if (suffix != null && suffix.equals(SUF_ALT)) {
				usedAltStyles.add(ns);
			} else {
				usedNodeStyles.add(ns);
			}

			// These are equality tests, so a mode that combines bits matches neither branch.
			if (mode == BACKDROP) {
				out.attr("style", "fill: none;");
			} else if (mode == NO_STROKE) {
				out.attr("style", "stroke: none;");
			}
		}
		return out;
	}

	/**
	 * Edge styles are recorded in the same way. Text modes go through getTextOvrs, while line
	 * modes use the low two bits plus NO_DASH.
	 */
	public Attrs getTagStyle(EdgeStyle es, int mode, String suffix) {
		Attrs out = new Attrs().attr("class", getStyleName(es, suffix));
		if (suffix != null && suffix.equals(SUF_TXT)) {
			usedEdgeTextStyles.add(es);
			String tovr = getTextOvrs(mode);
			if (tovr.length() > 0) {
				out.attr("style", tovr);
			}
		} else {
			if ((mode&3) == BACKDROP) {
				out.attr("style", "fill: none;");
			} else if ((mode&3) == BG_FILL) {
				out.attr("style", "fill: "+hexify(diagram.bgColor)+";");
			}
			if ((mode&NO_DASH) > 0) {
				out.attr("stroke-dasharray", "none");
			}
			usedEdgeStyles.add(es);
		}
		return out;
	}

	public String getStyleName(NodeStyle ns, String suff) {
		return "ns" + ns.id + (suff == null ? "" : "_"+suff);
	}

	public String getStyleName(EdgeStyle es, String suff) {
		return "es" + es.id + (suff == null ? "" : "_"+suff);
	}

	/**
	 * The text anchor is the bbox centre plus the node's anchor offset, then shifted by aMult
	 * times the text width. The shape is drawn before the text so the text lies on top.
	 */
	public void render(SvgWriter out, Node n) {
		float[] apt = new float[2];
		apt[0] = n.tAnch.x+n.bbox.centerX();
		apt[1] = n.tAnch.y+n.bbox.centerY();
		apt[0] += n.aMult*n.text.width;
		n.style.getShape().renderSvg(out, n, this);
		if (n.text.displayText.length() >= 1) {
			boolean doRot = false;
			// Rotation happens only when the global flag and the style allow it and tRot is
			// neither 0 nor 2. A negative tRot gives 270 degrees and any other value 90, both
			// turning about the bbox centre.
			if (DiagramView.performance.ROT_TEXT && n.style.txtRotate
					&& n.tRot != 0 && n.tRot != 2) {
				float f = n.tRot < 0 ? ((float)Math.PI*3/2) : ((float)Math.PI/2);
				if (f > 0.001) {
					doRot = true;
					float r = (f*180/(float)Math.PI);
					out.startTag("g").attr("transform", "rotate("+r+" "+x(n.bbox.centerX())+" "+y(n.bbox.centerY())+")")
					.startGroup();
				}
			}
			// lineCache holds four floats per segment (x1, y1, x2, y2), drawn with the node class
			// and mode 1 so they are not filled.
			if (n.lineCache != null) {
				Attrs svgStyle = getTagStyle(n.style, 1, null);
				for (int i = 0; i < n.lineCache.length; i += 4) {
					out.startTag("line").attr("x1", x(n.lineCache[i])).attr("y1", y(n.lineCache[i+1]))
					.attr("x2", x(n.lineCache[i+2])).attr("y2", y(n.lineCache[i+3]))
					.append(svgStyle).endTag();
				}
			}
			// Text-only nodes draw a background-coloured halo behind their text, since there is no
			// shape behind it.
			if (n.style.isTextOnly()) {
				renderWbg(out, n.text, apt, n.style);
			} else {
				Attrs svgStyle = getTagStyle(n.style, NORMAL, SUF_TXT);
				render(out, n.text, svgStyle, apt, n.style.padding, n.style.justify, n.style.textSize, n.style.textColor);
			}
			if (doRot) {
				out.endGroup("g");
			}
		}
	}

	/**
	 * When text is false, this draws the path and end tips; when true, it draws tip labels and the
	 * main label. The caller makes two calls to get both.
	 */
	public void render(SvgWriter out, Edge e, boolean text) {
		SvgPath spth = new SvgPath(this);
		LineInfo linfo = e.lineInfo();
		if (text == false) {
			EdgeShape shp = e.getShape();
			e.getShape().canRound();
			// The corner radius is passed to the path only for shapes that support rounding.
			if (shp.canRound()) {
				spth.setRound(e.style.round);
			}

			shp.buildPath(spth, linfo, e.style);
			ArrayList<Tag> svdat = spth.toSVGData();
			// BACKDROP turns the fill off, so the path tags show only their stroke.
			Attrs svgStyle = getTagStyle(e.style, BACKDROP, null);
			for (Tag s : svdat) {
				out.append(s.add(svgStyle));
			}

			// Tip shape 0 means no tip. A tip is also left out when the attached node's style
			// suppresses joints.
			if (e.tips[Edge.START].shape != 0 && ((e.start == null || !e.start.style.getIsJointSuppress()))) {
				Tip.shapes[e.tips[Edge.START].shape].renderSvg(out, e, Edge.START, this);
			}

			if (e.tips[Edge.END].shape != 0 && ((e.end == null || !e.end.style.getIsJointSuppress()))) {
				Tip.shapes[e.tips[Edge.END].shape].renderSvg(out, e, Edge.END, this);
			}
		} else {
			float[] pt = new float[2];
			for (int ti = 0; ti < 2; ti++) {
				Tip tip = e.tips[ti];
				if (!tip.hasText()) { continue; }
				float pivotX = tip.ptCache[0]; float pivotY = tip.ptCache[1];
				pt[0] = tip.txtCoords[0]+pivotX;
				pt[1] = tip.txtCoords[1]+pivotY;
				// txtCoords holds the label offset from the tip point and a rotation in degrees
				// about that point.
				if (tip.txtCoords[2] != 0) {
					out.startTag("g").attr("transform", "rotate("+tip.txtCoords[2]+" "+x(pivotX)+" "+y(pivotY)+")")
					.startGroup();
				}
				Paint pnt = e.style.getPaint(Mode.TEXT, 1);
				// Subtracting the paint's descent lifts the baseline by that amount.
				pt[1] -= pnt.descent();
				renderWbg(out, tip.text, pt, e.style);

				if (tip.txtCoords[2] != 0) {
					out.endGroup("g");
				}
			}
			if (e.text.text.length() < 1) { return; }
			pt[0] = linfo.txtProps[0]; pt[1] = linfo.txtProps[1];
			// For rotated labels the stored offset is added inside the rotated group, so it
			// follows the label's own axes.
			if (e.style.text.rot > 0) {
				out.startTag("g").attr("transform", "rotate("+linfo.txtProps[2]+" "+x(pt[0])+" "+y(pt[1])+")")
				.startGroup();
				pt[0] += e.txtOffs[0];
				pt[1] += e.txtOffs[1];
			}
			renderWbg(out, e.text, pt, e.style);
			if (e.style.text.rot > 0) {
				out.endGroup("g");
			}
		}
	}

	/**
	 * Draws the text twice: first with BACKDROP, which gives a round-joined background-colour halo
	 * through getTextOvrs bit 1, then normally on top of it.
	 */
	public void renderWbg(SvgWriter out, BlockText text, float[] pt, EdgeStyle es) {
		Attrs svgStyle = getTagStyle(es, BACKDROP, SUF_TXT);
		svgStyle.attr("stroke-linejoin", "round");
		render(out, text, svgStyle, pt, 0, es.text.justify, es.textSize, es.textColor);

		svgStyle = getTagStyle(es, NORMAL, SUF_TXT);
		render(out, text, svgStyle, pt, 0, es.text.justify, es.textSize, es.textColor);
	}

	/**
	 * The node version's halo comes from TEXT_BGCOLOR, so it uses the node fill colour and twice
	 * the border width.
	 */
	public void renderWbg(SvgWriter out, BlockText text, float[] pt, NodeStyle ns) {
		Attrs svgStyle = getTagStyle(ns, TEXT_BGCOLOR, SUF_TXT);
		svgStyle.attr("stroke-linejoin", "round");
		render(out, text, svgStyle, pt, ns.padding, ns.justify, ns.textSize, ns.textColor);

		svgStyle = getTagStyle(ns, NORMAL, SUF_TXT);
		render(out, text, svgStyle, pt, ns.padding, ns.justify, ns.textSize, ns.textColor);
	}

	/**
	 * parts holds segment boundaries into displayText and types holds flags for each segment. Bit
	 * 1 starts a line, bit 0x40 starts a line when wrapping is on, and bit 0x10 adds 2*linePad
	 * below. Each non-empty segment becomes a tspan, and the first tspan on each line gets x and y
	 * = pt[1] + lineH*(line+1) + offsets; with lineH 20 and pt[1] 100, the second line sits at
	 * 140.
	 */
	public void render(SvgWriter out, BlockText text, Attrs svgStyle, float[] pt, float linePad, int justify,
			float fontsize, int color) {
		float tx = pt[0];
		// Compat mode has no text-anchor, so x is shifted left by half or all of the width.
		if (textCompatMode) {
			if (justify == 1) {
				tx = pt[0]-(text.width/2f);
			} else if (justify == 2) {
				tx = pt[0]-text.width;
			}
		}
		out.startTag("text").attr("x", x(tx)).attr("y", y(pt[1]))
		.append(svgStyle);
		if (textCompatMode) {
			out.attr("font-size", num(fontsize));
			out.attr("fill", hexify(color));
		}
		out.startGroup().enableIndent(false);
		// parts has one more entry than there are segments, which is why part i spans parts[i] to
		// parts[i+1].
		int numParts = text.parts.length-1;
		int currLine = 0;
		int currLineOffs = 0;
		boolean needNewLine = true;
		for (int i = 0; i < numParts; i++) {
			if ((text.types[i]&1) > 0) {
				currLine++;
				needNewLine = true;
			} else if (text.wrapping && (text.types[i]&0x40) > 0) {
				currLine++;
				needNewLine = true;
			}
			if ((text.types[i]&0x10) > 0) {
				currLineOffs += 2*linePad;
			}
			// Empty segments still count their line breaks and padding above, but produce no
			// tspan.
			if (text.parts[i+1]-text.parts[i] < 1) { continue; }
			out.startTag("tspan");
			if (needNewLine) {
				if (textCompatMode) {
					if (justify == 1) {
						tx = pt[0]-(text.lws[currLine]/2f);
					} else if (justify == 2) {
						tx = pt[0]-text.lws[currLine];
					}
				}
				out.attr("x", x(tx));
				out.attr("y", y(pt[1]+text.lineH*(currLine+1)+currLineOffs));
				needNewLine = false;
			}
			// Masking off 0x31 removes the line-break, padding and 0x20 bits, leaving bold, italic
			// and underline for getTextOvrs.
			out.attr("xml:space", "preserve")
			.attr("style", getTextOvrs(text.types[i]&(~0x31)))
			.openTag();
			out.append(XmlOutput.escape(text.displayText.substring(text.parts[i], text.parts[i+1])));
			out.closeTag("tspan");
		}
		out.enableIndent(true).endGroup("text");
	}

	/**
	 * Adds SVG root and clip-path helpers on top of the generic XML writer.
	 */
	public static class SvgWriter extends Writer {
		public SvgWriter beginSvg(RectF extents) {
			startTag("svg").attr("xmlns", "http://www.w3.org/2000/svg").attr("xmlns:xlink", "http://www.w3.org/1999/xlink").attr("version", "1.1");
			attr("width", num(extents.width())).attr("height", num(extents.height()));
			startGroup();
			return this;
		}

		public SvgWriter endSvg() {
			endGroup("svg");
			return this;
		}

		/**
		 * Opens a defs/clipPath block with the given id; endClip must follow to close it and undo
		 * the indent.
		 */
		public SvgWriter startClip(String name) {
			buffer.append(idt()+"<defs><clipPath id=\""+name+"\">\n");
			indent();
			return this;
		}

		public SvgWriter endClip() {
			outdent();
			buffer.append(idt()+"</clipPath></defs>\n");
			return this;
		}
	}
}
