/*
 * Exports a diagram as Graphviz DOT text and saves it to a file. write stores the export options
 * in fields and builds the text in a DotWriter: a header and graph-wide defaults, then render,
 * then the background colour and the closing brace. It then writes the whole buffer to the file at
 * once, returning false on an IOException. render declares nodes, then frames as nested cluster
 * subgraphs, then edges, and then re-declares nodes with their style attributes. Attrs gathers
 * name=value pairs. DotWriter keeps an indent that beginSubgraph raises and endSubgraph lowers, so
 * those two calls must be paired.
 */
package com.calbenix.nodecore.io;

import android.util.Log;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class DotExport {

    Diagram diagram;
    String filename;
    boolean directed;
    boolean includeFrames;
    boolean includeStyling;

    /**
     * A non-zero shapeClass always maps to box. Otherwise shapeId is mapped, and a fixed aspect
     * strictly between 0.95 and 1.05 picks the symmetric variant. Example: shapeId 2 with fixed
     * aspect 1.0 gives circle, while aspect 1.2 gives oval. Ids not listed fall back to box.
     */
    public String getShapeFor(NodeStyle ns) {
        String shp;
        if(ns.shapeClass != 0){
            shp = "box";
        } else{

            switch(ns.shapeId){
                case 0:
                    shp = "plaintext";
                    break;
                case 1:
                    if(ns.fixedAspect && ns.getAspect() < 1.05 && ns.getAspect() > .95){
                        shp = "square";
                    } else{
                        shp = "box";
                    }
                    break;
                case 2:
                    if(ns.fixedAspect && ns.getAspect() < 1.05 && ns.getAspect() > .95){
                        shp = "circle";
                    } else{
                        shp = "oval";
                    }
                    break;
                case 5:
                    shp = "point";
                    break;
                case 9:
                    if(ns.fixedAspect && ns.getAspect() < 1.05 && ns.getAspect() > .95){
                        shp = "doublecircle";
                    } else{
                        shp = "oval";
                    }
                    break;
                case 8:
                    shp = "underline";
                    break;
                case 4:
                    shp = "diamond";
                    break;
                default:
                    shp = "box";
                    break;
            }
        }
        return shp;
    }

    public String getLineStyle(int lineStyle){
        // Returns null for solid (0) and any unlisted value, so callers add no style entry.
        String out = null;
        if(lineStyle == 1){
            out = "dashed";
        } else if(lineStyle == 2){
            out = "dotted";
        }
        return out;
    }

    public Attrs getStyleSpec(NodeStyle ns){
        String stylestr = "";
        Attrs out = new Attrs();
        out.attr("shape", getShapeFor(ns));
        // Frame-only shapes take their fill from childBgFill instead of bgFill. Image fills and
        // invisible fills emit no fill, because DOT needs a solid colour here.
        if(ns.getShape().isFrameOnly()){
            if(ns.childBgFill.isVisible() && !ns.childBgFill.isImage()){
                // The style value is a comma-joined list, and the first entry gets no leading
                // comma. Example: filled plus rounded plus dashed gives "filled,rounded,dashed".
                stylestr = stylestr + ((stylestr.length()>0) ? "," : "") + "filled";
                out.strAttr("fillcolor", hexify(ns.childBgFill.solidColor));
            }
        } else if(ns.bgFill.isVisible() && !ns.bgFill.isImage()){
            stylestr = stylestr + ((stylestr.length()>0) ? "," : "") + "filled";
            out.strAttr("fillcolor", hexify(ns.bgFill.solidColor));
        }
        out.strAttr("color", hexify(ns.borderColor));
        // Only a corner radius above 1.0 counts as rounded.
        if(ns.round > 1.0f){
            stylestr += ((stylestr.length()>0) ? "," : "") + "rounded";
        }
        out.attr("penwidth", num(ns.borderWidth));
        out.strAttr("fontcolor", hexify(ns.textColor));
        out.attr("fontsize", num(ns.textSize));
        String lsty = getLineStyle(ns.lineStyle);
        if(lsty != null) stylestr += ((stylestr.length()>0) ? "," : "") + lsty;
        if(stylestr.length() > 0) out.strAttr("style", stylestr);
        return out;
    }

    public String num(float v){
        // Uses Java's float-to-string form, so 12f becomes "12.0" and 2.5f becomes "2.5".
        return ""+v;
    }

    //Graphviz arrow names by tip shape id; null means no arrow
    private static String[] arrowMap = new String[]{
            null,
            "",
            "vee",
            "dot",
            "odot",
            "onormal",
            "odiamond"
    };

    public String getArrow(int tipId){
        // Tip ids at or past the end of the table map to entry 1, the empty name, which means an
        // arrow with Graphviz's default head.
        if(tipId < arrowMap.length){
            return arrowMap[tipId];
        }
        return arrowMap[1];
    }

    public Attrs getStyleSpec(EdgeStyle es){
        String stylestr = "";
        Attrs out = new Attrs();
        out.strAttr("color", hexify(es.color));
        out.strAttr("fontcolor", hexify(es.textColor));
        out.strAttr("fontsize", num(es.textSize));
        out.attr("penwidth", num(es.width));

        String lsty = getLineStyle(es.lineStyle);
        if(lsty != null) stylestr += ((stylestr.length()>0) ? "," : "") + lsty;

        // A null name means no arrow at that end. An empty name means an arrow with the default
        // head, so it affects dir but adds no arrowtail or arrowhead attribute.
        String startArrow = getArrow(es.tip[Edge.START].shape);
        String endArrow = getArrow(es.tip[Edge.END].shape);

        if(startArrow == null && endArrow == null){
            out.attr("dir", "none");
        } else{
            // The arrow size comes only from the end tip's size, scaled by 1/5; for example, size
            // 5 gives arrowsize 1.0.
            out.attr("arrowsize", num(es.tip[Edge.END].size/5.0f));
            // With only an end arrow, no dir attribute is written and the DOT default forward
            // direction applies. Start only gives back, and both ends give both.
            if(startArrow != null){
                if(endArrow == null){
                    out.attr("dir", "back");
                } else{
                    out.attr("dir", "both");
                }
            }
            if(startArrow != null && startArrow.length() > 0){
                out.attr("arrowtail", startArrow);
            }
            if(endArrow != null && endArrow.length() > 0){
                out.attr("arrowhead", endArrow);
            }
        }

        if(stylestr.length() > 0) out.strAttr("style", stylestr);
        return out;
    }

    public void render(DotWriter out){

        Iterable<Node> nodes;
        Iterable<Edge> edges;

        nodes = diagram.allNodes();
        out.addComment("Declare Nodes", true);
        // Every node is declared once here with only its label. Its style is added at the end of
        // render by a later statement for the same node name.
        for(Node n : diagram.allNodes()){
            render(out, n);
        }

        if(includeFrames){
            // Collects frame ids already emitted, including nested frames reached by recursion, so
            // each cluster is written exactly once.
            HashSet<Integer> doneFrames = new HashSet<>();

            for(FrameNode f : diagram.allFrames()){
                if(!doneFrames.contains(f.id)){
                    doneFrames.add(f.id);
                    render(out, f, doneFrames);
                }
            }
        }

        edges = diagram.allEdges();
        if(includeStyling){
            //Organize edges by style into subgraphs
            ArrayList<com.calbenix.nodecore.edge.EdgeStyle> estyles = diagram.edgeStyles;
            for(int i=0; i<estyles.size(); i++){
                // The subgraph is opened only when the first edge with this style appears, so
                // styles without edges produce no output.
                boolean started = false;
                com.calbenix.nodecore.edge.EdgeStyle es = estyles.get(i);
                for(Edge e : edges){
                    if(e.style == es){
                        if(!started){
                            out.addComment("Edges with style: "+es.name.replace('\n', ' '), true);
                            out.beginSubgraph(null);
                            // An anonymous subgraph with an edge default line makes the style
                            // apply to every edge inside it, without repeating attributes on each
                            // edge.
                            out.addLine("edge", getStyleSpec(es).forInline());
                            started = true;
                        }
                        render(out, e);
                    }
                }
                if(started){
                    out.endSubgraph();
                }
            }
        } else{
            for(Edge e : edges){
                render(out, e);
            }
        }

        //If styling is used, declare it now
        if(includeStyling){
            ArrayList<com.calbenix.nodecore.node.NodeStyle> nstyles = diagram.nodeStyles;
            for(int i=0; i<nstyles.size(); i++){
                boolean started = false;
                com.calbenix.nodecore.node.NodeStyle ns = nstyles.get(i);
                // The attribute string is built once per style and reused for every node that has
                // that style.
                String tmp = getStyleSpec(ns).forInline();
                for(Node n : nodes){
                    if(n.style == ns){
                        if(!started){
                            out.addComment("Apply node style: "+ns.name.replace('\n', ' '), true);
                            started = true;
                        }
                        out.addLine(getNodeName(n), tmp);
                    }
                }
            }
        }
    }

    public String escape(String s){
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. Example: a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
                .replace("\"", "\\\"");
    }

    public String getNodeName(Node n){
        return "n" + n.id;
    }

    public String getFrameName(Node f){
        // Graphviz draws subgraphs whose names start with "cluster" as boxed groups, which is why
        // frames use this prefix.
        return "cluster" + f.id;
    }

    public String getFrameDummyName(Node f){
        return "f" + f.id;
    }

    public void render(DotWriter out, Node n){
        Attrs na = new Attrs();
        // Labels are escaped before quoting, because strAttr wraps the value in quotes without
        // escaping it.
        na.strAttr("label", escape(n.text.getDisplayText(true)));
        out.addLine(getNodeName(n), na.forInline());
    }

    public void render(DotWriter out, FrameNode f, HashSet<Integer> done){
        // Child frames become nested cluster subgraphs, and they are marked in done so the
        // top-level loop in render skips them. Other children are listed together,
        // space-separated, on one statement.
        Collection<Node> childs = f.getChildNodes();
        out.beginSubgraph(getFrameName(f));
        if(childs.size() > 0){
            StringBuilder childList = new StringBuilder();
            for(Node n : childs){
                // A type of 2 is treated as a frame and cast to FrameNode.
                if(n.type() == 2){
                    FrameNode cf = (FrameNode)n;
                    if(!done.contains(cf.id)){
                        done.add(cf.id);
                        render(out, cf, done);
                    }
                } else{
                    if(childList.length() > 0) childList.append(" ");
                    childList.append(getNodeName(n));
                }
            }
            if(childList.length() > 0){
                out.addLine(childList.toString(), null);
            }
        } else{
            //Must add a dummy invisible node
            out.addLine(getFrameDummyName(f), "label=\"\",shape=point,style=invis");
        }
        Attrs na;
        if(includeStyling){
            // When styling is on, the frame's own style attributes are written into the cluster
            // body, followed by its label.
            na = getStyleSpec(f.style);
        } else {
            na = new Attrs();
        }
        na.strAttr("label", escape(f.text.getDisplayText(true)));
        out.addLines(na.forSubgraph(), false);
        out.endSubgraph();
    }

    /** Get graphviz name of target node to begin x-cluster edge */
    public String getFrameTarget(FrameNode f){
        // Walks down to a real node inside the frame. It takes the first child that is not a
        // frame; otherwise it recurses into the first child frame; and an empty frame yields its
        // dummy node. Example: children [frame B, node 7] give n7, and only [frame B] where B
        // holds node 3 gives n3.
        Collection<Node> fchilds = f.getChildNodes();
        if(fchilds.size() > 0){
            FrameNode firstf = null;
            for(Node n : fchilds){
                if (n.type() != 2) {
                    return getNodeName(n);
                } else if(firstf == null){
                    firstf = (FrameNode)n;
                }
            }
            if(firstf == null){
                return getFrameDummyName(f);
            } else{
                return getFrameTarget(firstf);
            }
        } else{
            return getFrameDummyName(f);
        }
    }

    public void render(DotWriter out, Edge e){
        String txt;
        //Choose display text
        if(e.text != null){
            txt = e.text.getDisplayText(false);
        } else{
            txt = null;
        }
        if(txt == null || txt.length() <= 0){
            if(e.tips[Edge.START].text != null){
                txt = e.tips[Edge.START].text.getDisplayText(false);
            } else{
                txt = null;
            }
            if(txt == null || txt.length() <= 0){
                if(e.tips[Edge.END].text != null){
                    txt = e.tips[Edge.END].text.getDisplayText(false);
                } else{
                    txt = null;
                }
                if(txt == null || txt.length() <= 0){
                    txt = null;
                } else{
                    txt = e.tips[Edge.END].text.getDisplayText(true);
                }
            } else{
                txt = e.tips[Edge.START].text.getDisplayText(true);
            }
        } else{
            txt = e.text.getDisplayText(true);
        }
        Attrs ea = new Attrs();
        if(txt != null && txt.length() > 0){
            ea.strAttr("label", escape(txt));
        }

        String startNode = getNodeName(e.start);
        String endNode = getNodeName(e.end);
        // An edge that touches a frame is drawn to a node inside the cluster, and ltail/lhead clip
        // it at the cluster border; this relies on compound=true from write. Without frames in the
        // export, such edges are skipped.
        if(e.start.type() == 2){
            if(includeFrames){
                startNode = getFrameTarget((FrameNode)e.start);
                ea.attr("ltail", getFrameName(e.start));
            } else{
                return;
            }
        }
        if(e.end.type() == 2){
            if(includeFrames){
                endNode = getFrameTarget((FrameNode)e.end);
                ea.attr("lhead", getFrameName(e.end));
            } else{
                return;
            }
        }

        // The edge operator must match the header: write uses digraph whenever directed or styling
        // is on, and DOT rejects -> in an undirected graph.
        if(directed || includeStyling){
            //Export is directed
            out.addLine(startNode + " -> " + endNode, ea.forInline());
        } else {
            //Export is undirected
            out.addLine(startNode + " -- " + endNode, ea.forInline());
        }
    }

    public DotExport(String filename, Diagram diagram){
        this.diagram = diagram;
        this.filename = filename;
    }

    public boolean write(boolean doFrames, boolean useStyles, boolean directed){
        // These fields must be set before render, because render and its helpers read them.
        includeFrames = doFrames;
        includeStyling = useStyles;
        this.directed = directed;

        DotWriter out = new DotWriter();
        out.writeHeader(directed || useStyles);
        if(useStyles){
            out.addLine("node", "fontname=sans");
            out.addLine("edge", "fontname=sans");
            // compound=true is needed for the ltail and lhead attributes that render(Edge) adds to
            // frame edges.
            out.addLine("graph", "fontname=sans,compound=true");
        } else if(doFrames){
            out.addLine("graph", "compound=true");
        }
        render(out);

        if(useStyles) out.addLine("bgcolor = \""+hexify(diagram.bgColor)+"\"", null);

        out.writeFooter();

        // try-with-resources closes the writer even if write throws, and an IOException is logged
        // and reported as false.
        try(BufferedWriter fwrite = new BufferedWriter(new FileWriter(filename))){
            fwrite.write(out.toString());
            fwrite.flush();
            fwrite.close();
            return true;
        } catch(IOException e){
            Log.e("WriteDot", "Error writing file", e);
            return false;
        }
    }

    public String hexify(int color){
        // Converts ARGB to Graphviz #RRGGBBAA by moving alpha to the end. Example: 0x80FF0000
        // becomes "#FF000080".
        return String.format("#%06X", 0xFFFFFF & color) + String.format("%02X", (color >>> 24) & 0xFF);
    }

    /**
     * Ordered list of DOT attribute assignments. attr writes the value raw, while strAttr wraps it
     * in double quotes.
     */
    public static class Attrs{
        ArrayList<String> dats;

        public Attrs(){
            dats = new ArrayList<>();
        }
        public Attrs attr(String name, String value){
            dats.add(name + "=" + value);
            return this;
        }
        public Attrs strAttr(String name, String value){
            dats.add(name + "=\"" + value + "\"");
            return this;
        }
        public String forSubgraph(){
            // Joins the entries as separate statements for a subgraph body, with no trailing
            // separator; returns null when there are no entries.
            if(dats.size() > 0){
                StringBuilder out = new StringBuilder();
                for(int i=0; i<dats.size(); i++){
                    if(i > 0) out.append(";\n");
                    out.append(dats.get(i));
                }
                return out.toString();
            }
            return null;
        }

        public String forInline(){
            // Joins the entries with commas for use inside [ ]; returns null when there are no
            // entries, so addLine prints no bracket.
            if(dats.size() > 0){
                StringBuilder out = new StringBuilder();
                for(int i=0; i<dats.size(); i++){
                    if(i > 0) out.append(",");
                    out.append(dats.get(i));
                }
                return out.toString();
            }
            return null;
        }
    }

    //Helper class for doting
    public static class DotWriter{

        String indnt;
        boolean indtOn;
        StringBuilder buffer;

        /**
         * The indent text is kept even while indentation is switched off, so turning it back on
         * restores the current depth.
         */
        private String idt(){
            return indtOn ? indnt : "";
        }


        public DotWriter(){
            indnt = "";
            indtOn = true;
            buffer = new StringBuilder();
        }

        public DotWriter indent(){
            indnt += "  ";
            return this;
        }
        public DotWriter outdent(){
            // Removes one two-space level and stops at zero, so an extra outdent call cannot fail.
            indnt = indnt.substring(0, Math.max(0, indnt.length()-2));
            return this;
        }

        public DotWriter enableIndent(boolean yes){
            indtOn = yes;
            return this;
        }

        public DotWriter writeHeader(boolean directed){
            if(directed){
                buffer.append("digraph G {\n");
            } else {
                buffer.append("graph G {\n");
            }
            return this;
        }
        public DotWriter writeFooter(){
            buffer.append("}\n");
            return this;
        }

        /**
         * Ends every element with ";\n" and adds a bracketed attribute list only when props is
         * non-empty.
         */
        public DotWriter addLine(String elem, String props){
            buffer.append(idt() + elem);
            if(props != null && props.length() > 0){
                buffer.append(" [");
                buffer.append(props);
                buffer.append("]");
            }
            buffer.append(";\n");
            return this;
        }

        public DotWriter addLines(String lines, boolean verbatim){

            if(verbatim){
                buffer.append(lines);
            } else{
                // Each newline-terminated piece gets the current indent as a prefix. A final piece
                // with no newline is also indented, but no newline is added after it.
                int curr = 0;
                int nxt = lines.indexOf("\n", curr);
                while(nxt >= 0){
                    buffer.append(idt() + lines.substring(curr, nxt + 1));
                    curr = nxt + 1;
                    nxt = lines.indexOf("\n", curr);
                }
                if(curr < lines.length()){
                    buffer.append(idt() + lines.substring(curr));
                }
            }
            return this;
        }

        public DotWriter addComment(String cmnt, boolean padTop){

            if(padTop){
                buffer.append(idt() + "\n");
            }

            //Note: When indenting, we indent by 2 spaces. When writing a multiline
            //comment, we actually indent inwards by 3 to accommodate the
            //comment marker and keep an exact alignment
            String origIndnt;
            // For a multi-line comment, the indent is raised by three while its lines are written
            // and then restored, so the wrapper leaves the outer indent unchanged.
            if(cmnt.indexOf('\n')<0){
                //Not multiline
                buffer.append(idt() + "// " + cmnt + "\n");

            } else{
                origIndnt = indnt;
                indnt += "   ";
                buffer.append(origIndnt + "/* ");
                addLines(cmnt, false);
                buffer.append(" */\n");
                indnt = origIndnt;
            }

            return this;
        }

        public DotWriter beginSubgraph(String name){
            // A null or empty name produces an anonymous subgraph. The indent grows afterwards, so
            // the statements inside are nested.
            buffer.append(idt() + "subgraph");

            if(name != null && name.length()>0){
                buffer.append(" " + name);
            }

            buffer.append(" {\n");
            indent();
            return this;
        }
        public DotWriter endSubgraph(){
            // The indent shrinks before the brace is written, undoing the indent from
            // beginSubgraph.
            outdent();
            buffer.append("}\n");
            return this;
        }

        public String toString(){
            return buffer.toString();
        }

        public FileUtils.StringBuilderOutputStream getOutputStream(){
            // The stream is built on this writer's own buffer rather than a copy.
            return new FileUtils.StringBuilderOutputStream(buffer);
        }
    }


}
