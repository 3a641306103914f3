/*
 * Models a frame: a node whose outline encloses other nodes and, optionally, the edges between
 * them, drawn and hit-tested as a ring around an inner child area. recalcMembers gathers the
 * elements inside the frame's box and fits childBounds around them, setting membersChanged; the
 * following recalc then grows the box from childBounds plus the shape's inset, or derives
 * childBounds from the box on any axis with a fixed size or no members. recalc also places the
 * label, choosing its rotation and anchor, and rebuilds the text line cache. CollapseState shrinks
 * the frame to its label while hiding its members through a shared Dependency, and on expand
 * restores the size and moves the members along.
 */
package com.calbenix.nodecore.node;

import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/*
 * Frame nodes form a hierarchical structure, containing other nodes in their bounding boxes.
 */
public class FrameNode extends Node {

    /**
     * Shared by every frame; EXTRA_EDGE is the ring thickness added around the child area and must
     * be set before any frame is drawn, hit-tested or sized.
     */
    public static Settings settings;
    /**
     * When true, edges connecting the members are collected and counted in childBounds;
     * contains(Edge) also reports false while it is off.
     */
    public boolean fitEdges = true;
    public CollapseState collapseState = null;
    public boolean collapsed = false;
    public boolean txtvertical = true;
    /**
     * Inner area holding the members, kept in diagram coordinates and moved together with bbox.
     */
    public RectF childBounds;
    ArrayList<Node> childNodes;
    ArrayList<Edge> childEdges;
    /**
     * Set by recalcMembers and recalcBounds, read and cleared by recalc; while set, move leaves
     * childBounds alone and recalc refits the box on axes that are not fixed.
     */
    boolean membersChanged = false;

    public FrameNode(NodeStyle style) {
        super(style, false, false);
        childBounds = new RectF();
        childNodes = new ArrayList<Node>();
        childEdges = new ArrayList<Edge>();
    }

    public FrameNode() {
        super(null, false, false);
        childBounds = new RectF();
        childNodes = new ArrayList<Node>();
        childEdges = new ArrayList<Edge>();
    }

    /**
     * Turning an existing node into a frame keeps its size: both axes become fixed and the child
     * area starts as the node's box.
     */
    public FrameNode(Node n) {
        super(n);
        setFixedW(true);
        setFixedH(true);
        childBounds = new RectF(n.bbox);
        childNodes = new ArrayList<Node>();
        childEdges = new ArrayList<Edge>();
    }

    /**
     * Copies geometry and fitEdges but starts with empty member lists, so recalcMembers must run
     * before the copy knows its contents.
     */
    public FrameNode(FrameNode n) {
        super(n);
        childBounds = new RectF(n.childBounds);
        childNodes = new ArrayList<Node>();
        childEdges = new ArrayList<Edge>();
        fitEdges = n.fitEdges;
    }

    // construct temporary node
    public FrameNode(boolean tmp) {
        super(tmp);
        childBounds = new RectF();
        childNodes = new ArrayList<Node>();
        childEdges = new ArrayList<Edge>();
    }

    // construct temporary node with a style
    public FrameNode(NodeStyle style, boolean tmp) {
        super(style, tmp, false);
        childBounds = new RectF();
        childNodes = new ArrayList<Node>();
        childEdges = new ArrayList<Edge>();
    }

    @Override
    public int type() {
        return 2;
    }

    @Override
    public void drawSelect(DiagramView.DrawContext draw, Paint paint) {
        if (RectF.intersects(bbox, draw.viewXform.view)) {
            RectF bbt = draw.viewXform.transformed(bbox);
            RectF cb = draw.viewXform.transformed(childBounds);

            // The screen-space child area shrinks by the scaled ring width, so the filled band is
            // wider than the plain gap between bbox and childBounds.
            cb.inset(settings.EXTRA_EDGE * draw.scale(), settings.EXTRA_EDGE * draw.scale());
            paint.setStyle(Paint.Style.STROKE);
            draw.canvas.drawRect(bbt, paint);
            paint.setStyle(Paint.Style.FILL);
            // Top and bottom bands span the full width; the side bands run only between cb.top and
            // cb.bottom, so the four fills do not overlap.
            draw.canvas.drawRect(bbt.left, bbt.top, bbt.right, cb.top, paint);
            draw.canvas.drawRect(bbt.left, cb.bottom, bbt.right, bbt.bottom, paint);
            draw.canvas.drawRect(bbt.left, cb.top, cb.left, cb.bottom, paint);
            draw.canvas.drawRect(cb.right, cb.top, bbt.right, cb.bottom, paint);
        }
    }

    public boolean childrenLocked() {
        return false;
    }

    @Override
    public boolean contains(float x, float y, float dist) {
        RectF tr = new RectF(childBounds);
        RectF tb = bbox;
        if (dist > 0.2f) {
            tb = new RectF(bbox);
            tb.inset(-dist, -dist);
        }
        tr.inset(settings.EXTRA_EDGE + dist, settings.EXTRA_EDGE + dist);
        return tb.contains(x, y) && !tr.contains(x, y);
    }

    public boolean contains(Edge e) {
        return fitEdges && childEdges.contains(e);
    }

    public boolean hasMembers() {
        return childNodes.size() > 0;
    }

    @Override
    public void moveBy(float dx, float dy) {
        childBounds.offset(dx, dy);
        bbox.offset(dx, dy);
        super.moveBy(dx, dy);
    }

    @Override
    public void move(float x, float y) {
        // The offset is measured from the current box centre, not from the old x and y, so the box
        // ends up centred exactly on the new point.
        this.x = x;
        this.y = y;
        // Recentres bbox and moves the child area along, unless members were just recalculated and
        // recalc refits it.
        float dx = x - bbox.centerX();
        float dy = y - bbox.centerY();
        bbox.offset(dx, dy);
        if (!membersChanged)
            childBounds.offset(dx, dy);
        recalc(false, false);
    }

    public void recalcMembers(DiagramData data, HashSet<Node> subset) {
        // Membership is rebuilt from scratch on every call, so a node that left the box is
        // dropped.
        childNodes.clear();
        childEdges.clear();
        data.elementsContainedIn(bbox, childNodes, childNodes, null, subset, this,
                false);
        if (childNodes.size() > 0) {
            // Emptied first so the extents that follow grow only from the members' own boxes and
            // edges.
            childBounds.setEmpty();
            if (fitEdges) {
                data.edgesConnecting(childEdges, childNodes, true);
                data.calcEdgeExtents(childBounds, childEdges, 0, true);
            }
            data.calcNodeExtents(childBounds, childNodes, 0, true);
        } else {
            // With no members the child area becomes a square around the centre with half-side
            // padding plus EXTRA_EDGE; for padding 5 and EXTRA_EDGE 10 at (100,100) that is
            // (85,85)-(115,115).
            childBounds.set(x - style.padding - settings.EXTRA_EDGE,
                    y - style.padding - settings.EXTRA_EDGE,
                    x + style.padding + settings.EXTRA_EDGE,
                    y + style.padding + settings.EXTRA_EDGE);
        }
        membersChanged = true;
    }

    /**
     * Refits childBounds to the current members without re-querying the diagram; a frame fixed on
     * both axes is left untouched.
     */
    public void recalcBounds() {
        if (!fixedW() || !fixedH()) {
            childBounds.setEmpty();
            DiagramData.calcNodeExtents(childBounds, childNodes, 0, true);
            if (fitEdges)
                DiagramData.calcEdgeExtents(childBounds, childEdges, 0, true);
            membersChanged = true;
        }
    }

    /**
     * Fixed sizing is stored in px and py as 1 or 0; any value above 0.001 counts as fixed.
     */
    public boolean fixedW() {
        return px > 0.001;
    }

    public boolean fixedH() {
        return py > 0.001;
    }

    public void setFixedW(boolean yes) {
        px = (yes ? 1 : 0);
    }

    public void setFixedH(boolean yes) {
        py = (yes ? 1 : 0);
    }

    /**
     * Rotates an inset's four sides in steps of a quarter turn; with sides (left 1, top 2, right
     * 3, bottom 4), r = -1 gives (2,3,4,1), r = 1 gives (4,1,2,3) and r = 2 gives (3,4,1,2); any
     * other r leaves it unchanged.
     */
    public static void rotateInset(RectF rct, int r) {
        if (r == 0) {
            return;
        }
        if (r == -1) {
            rct.set(rct.top, rct.right, rct.bottom, rct.left);
        } else if (r == 1) {
            rct.set(rct.bottom, rct.left, rct.top, rct.right);
        } else if (r == 2) {
            rct.set(rct.right, rct.bottom, rct.left, rct.top);
        }
    }

    /**
     * Box placed at the origin, sized to the label plus twice padding, childPadding and
     * EXTRA_EDGE; text 60 by 20 with padding 5, childPadding 3 and EXTRA_EDGE 10 gives 96 by 56,
     * the same size CollapseState uses for collapsing.
     */
    public void setSizeFromText() {
        bbox.set(0, 0, text.width + (style.padding + style.childPadding + settings.EXTRA_EDGE) * 2,
                text.height + (style.padding + style.childPadding + settings.EXTRA_EDGE) * 2);
    }

    public void recalc(boolean txt) {
        recalc(txt, false);
    }

    public int getCollapseAnchorPos() {
        // Undoes the text rotation so the result names a side of the frame itself; when tRot is 2
        // the anchor was already turned back at the end of recalc and is returned as is.
        return (tRot == 2 ? tAnch.pos : getRotAnchor(tAnch.pos, -tRot));
    }

    @Override
    public void recalc(boolean txt, boolean aspect) {
        if (txt) {
            Paint tp = style.getPaint(NodeStyle.Mode.TEXT, 1);
            text.wrapping = false;
            text.calculate(tp, style.padding, bbox.width() - style.padding * 2);

            // The label lies horizontally for anchors 1 and 5, or when it is taller than wide
            // unless the anchor is 3, 7 or 8; every other case keeps it vertical.
            if (style.anchor == 1 || style.anchor == 5 ||
                    (text.width < text.height &&
                            !(style.anchor == 3 || style.anchor == 7 || style.anchor == 8)
                    )) {
                txtvertical = false;
            } else {
                txtvertical = true;
            }
            tRot = (style.txtRotate ? getRot(rot) : 0);
            tAnch.pos = style.anchor;
            //rotate anchor to be horizontal
            if (!txtvertical && style.txtRotate) {
                if (style.anchor == 1 || style.anchor == 0 || style.anchor == 2) {
                    tAnch.pos = getRotAnchor(style.anchor, -1);
                    tRot--;
                } else {
                    tAnch.pos = getRotAnchor(style.anchor, 1);
                    tRot++;
                }
            }
            //correct rotation value for displaying
            if (tRot < -1) {
                tRot += 4;
            } else if (tRot > 2) {
                tRot -= 4;
            }
            //rotate the anchor back in case upside down
            tAnch.pos = (!style.txtRotate || (tRot != 2) ? tAnch.pos : getRotAnchor(tAnch.pos, 2));
        }
        //update child bounds
        if (txt || membersChanged) {
            // The shape decides how far the child area sits inside the outline; when the text
            // rotates, the inset rotates with it so the label side keeps its extra room.
            RectF inset = style.getShape().childBoundsInset(this);
            if (style.txtRotate)
                FrameNode.rotateInset(inset, FrameNode.getRot(rot));
            // Per axis, a fixed size or an empty frame keeps the box and derives the child area
            // from it; otherwise the box grows from the child area. With childBounds left 50,
            // right 150 and inset left 20, right 10, the box spans 30 to 160 and x becomes 95.
            if (fixedW() || !hasMembers()) {
                x = bbox.centerX();
                childBounds.left = bbox.left + inset.left;
                childBounds.right = bbox.right - inset.right;
            } else {
                bbox.left = childBounds.left - inset.left;
                bbox.right = childBounds.right + inset.right;
                x = bbox.centerX();
            }
            if (fixedH() || !hasMembers()) {
                y = bbox.centerY();
                childBounds.top = bbox.top + inset.top;
                childBounds.bottom = bbox.bottom - inset.bottom;
            } else {
                bbox.top = childBounds.top - inset.top;
                bbox.bottom = childBounds.bottom + inset.bottom;
                y = bbox.centerY();
            }
        }
        if (txt || membersChanged) {
            calcTextAnchor();
            coordCache = style.getShape().updateCache(this, coordCache);
        }

        // Line guides exist only when the text supplied line offsets; otherwise any old cache is
        // dropped.
        if (text.hlineCache != null) {
            buildLineCache();
        } else {
            lineCache = null;
        }
        membersChanged = false;
    }

    /**
     * Scratch point shared by all frames, holding values only within a single buildLineCache call.
     */
    static private float[] tmpPt = new float[]{0, 0};
    @Override
    protected void buildLineCache() {
        // Anchor 8 uses the plain node layout for its line guides.
        if (style.anchor == 8) {
            super.buildLineCache();
            return;
        }
        //regenerate line_cache
        int numHlines = 0;
        RectF box = bbox;
        NodeShape shp = style.getShape();
        int curr;
        // Only quarter-turned labels give vertical guide lines; tRot -1 or 1 also sets which way
        // the offsets run from the centre.
        boolean lineVertical = style.txtRotate && (tRot == -1 || tRot == 1);
        if (DiagramView.performance.ROT_TEXT && lineVertical) {
            for (int i = 0; i < text.hlineCache.length; i++) {
                // Each line offset is mirrored by tRot along x; only lines strictly inside the box
                // are kept, and this first pass just counts them so the array can be sized.
                float ypos = box.centerX() - tRot * (tAnch.y + text.hlineCache[i]);
                if (ypos > box.left && ypos < box.right) {
                    numHlines++;
                }
            }
            if (numHlines < 1) {
                lineCache = null;
                return;
            }
            // The cache holds four floats per line (x0, y0, x1, y1) and is reused when the count
            // is unchanged.
            if (lineCache == null || lineCache.length != numHlines * 4) {
                lineCache = new float[numHlines * 4];
            }
            curr = 0;
            for (int i = 0; i < text.hlineCache.length; i++) {
                float ypos = box.centerX() - tRot * (tAnch.y + text.hlineCache[i]);
                if (ypos > box.left && ypos < box.right) {
                    // project the line ends onto the shape outline
                    tmpPt[0] = ypos;
                    // Both ends start one unit beyond the top or bottom edge and are pulled onto
                    // the shape's outline along the vertical axis.
                    tmpPt[1] = box.top - 1;
                    shp.projectAxis(tmpPt, this, true);
                    lineCache[curr * 4 + 0] = ypos;
                    lineCache[curr * 4 + 1] = tmpPt[1];
                    tmpPt[0] = ypos;
                    tmpPt[1] = box.bottom + 1;
                    shp.projectAxis(tmpPt, this, true);
                    lineCache[curr * 4 + 2] = ypos;
                    lineCache[curr * 4 + 3] = tmpPt[1];
                    curr++;
                }
            }
            return;
        }

        for (int i = 0; i < text.hlineCache.length; i++) {
            float ypos = box.centerY() + (tAnch.y + text.hlineCache[i]);
            if (ypos > box.top && ypos < box.bottom) {
                numHlines++;
            }
        }
        if (numHlines < 1) {
            lineCache = null;
            return;

        }
        if (lineCache == null || lineCache.length != numHlines * 4) {
            lineCache = new float[numHlines * 4];
        }
        // Anchors 0, 1 and 2 put the label at the left side.
        boolean lleft = tAnch.pos == 1 || tAnch.pos == 2 || tAnch.pos == 0;
        curr = 0;
        for (int i = 0; i < text.hlineCache.length; i++) {
            float ypos = box.centerY() + (tAnch.y + text.hlineCache[i]);
            if (ypos > box.top && ypos < box.bottom) {
                tmpPt[0] = box.left;
                tmpPt[1] = ypos;
                // A rotated, vertical or left-anchored label has its left end projected onto the
                // outline; for a right-anchored horizontal label the line starts where the text
                // block begins, the label width plus twice padding in from the right edge.
                if (style.txtRotate || txtvertical || lleft) {
                    shp.projectAxis(tmpPt, this, false);
                } else {
                    tmpPt[0] = box.right - (text.width + style.padding * 2);
                }
                lineCache[curr * 4 + 0] = tmpPt[0];
                lineCache[curr * 4 + 1] = ypos;
                tmpPt[0] = box.right;
                tmpPt[1] = ypos;
                // The mirror case: for a left-anchored horizontal label the line stops at the end
                // of the text block instead of reaching the right outline.
                if (style.txtRotate || txtvertical || !lleft) {
                    shp.projectAxis(tmpPt, this, false);
                } else {
                    tmpPt[0] = box.left + (text.width + style.padding * 2);
                }
                lineCache[curr * 4 + 2] = tmpPt[0];
                lineCache[curr * 4 + 3] = ypos;
                curr++;
            }
        }
    }

    @Override
    public void getControlPoints(ArrayList<ControlPoint> ctlPts, Diagram d, Selection s) {
        // Symmetric resizing gives four corner handles; otherwise a single symmetric corner point
        // is added.
        if (DiagramView.settings.SYM_NODE_RESIZE) {
            for (int i = 0; i < 4; i++) {
                ctlPts.add(new FCornerPoint(this, i));
            }
        } else {
            ctlPts.add(new FCornerPoint(this, NCornerPoint.SYM));
            DiagramView.settings.SYM_NODE_RESIZE = true;
        }
        if (DiagramView.settings.SHOW_MOVE_HANDLE) {
            ctlPts.add(new NMoveHandle(this, d, s));
        }
        // Every frame gets a collapse handle, whatever the settings.
        ctlPts.add(new FCollapsePoint(this));
    }

    public Collection<Node> getChildNodes() {
        return childNodes;
    }

    @Override
    public String toString() {
        return String.format("FrameNode{%d:\"%s\",%d: type:%d (%f,%f)}",id,text,style.id,type(),x,y);
    }

    public static class CollapseState {

        public Dependency dep;
        public boolean oFixW, oFixH;
        public float ow, oh, cw, ch;
        public int offsAnchor;

        public CollapseState(FrameNode frame) {
            dep = new Dependency(frame);
            oFixW = frame.fixedW();
            oFixH = frame.fixedH();
            // Collapsed size is the label size plus twice padding, childPadding and EXTRA_EDGE,
            // matching setSizeFromText.
            cw = frame.text.width + (frame.style.padding + frame.style.childPadding + settings.EXTRA_EDGE) * 2;
            ch = frame.text.height + (frame.style.padding + frame.style.childPadding + settings.EXTRA_EDGE) * 2;
        }

        /**
         * Must run before expand: it records the size, fixed flags, centre and anchor that expand
         * depends on.
         */
        public void collapse() {
            FrameNode parent = (FrameNode) dep.parent;
            oFixW = parent.fixedW();
            oFixH = parent.fixedH();
            ow = parent.bbox.width();
            oh = parent.bbox.height();
            dep.origX = parent.x;
            dep.origY = parent.y;

            // shrink towards the side the text anchor sits on
            offsAnchor = parent.getCollapseAnchorPos();
            // Anchors 0, 1, 2 and 9 keep the left edge, 4, 5, 6 and 11 keep the right, others
            // shrink evenly; shrinking 200 wide to cw 80 evenly insets 60 from each side.
            if (offsAnchor == 1 || offsAnchor == 9 || offsAnchor == 2 || offsAnchor == 0) {
                parent.bbox.right = parent.bbox.left + cw;
            } else if (offsAnchor == 5 || offsAnchor == 11 || offsAnchor == 4 || offsAnchor == 6) {
                parent.bbox.left = parent.bbox.right - cw;
            } else {
                parent.bbox.inset((ow - cw) / 2, 0);
            }

            // Same rule vertically: 2, 3, 4 and 10 keep the top, 0, 6, 7 and 12 keep the bottom,
            // others shrink about the middle.
            if (offsAnchor == 3 || offsAnchor == 10 || offsAnchor == 2 || offsAnchor == 4) {
                parent.bbox.bottom = parent.bbox.top + ch;
            } else if (offsAnchor == 7 || offsAnchor == 12 || offsAnchor == 0 || offsAnchor == 6) {
                parent.bbox.top = parent.bbox.bottom - ch;
            } else {
                parent.bbox.inset(0, (oh - ch) / 2);
            }

            // Both axes are fixed so a later recalc does not refit the box to the hidden members.
            parent.setFixedW(true);
            parent.setFixedH(true);

            dep.visible = false;
            // Every member shares this dependency, which expand uses to find the nodes to move and
            // release.
            for (Node n : ((FrameNode) dep.parent).childNodes)
                n.dep = dep;
            ((FrameNode) dep.parent).collapsed = true;
        }

        public void expand(DiagramData level) {
            FrameNode parent = (FrameNode) dep.parent;
            // The current size is read again because the collapsed frame may have been resized; a
            // negative half-difference in inset then grows the box back.
            cw = parent.bbox.width();
            ch = parent.bbox.height();
            // Uses the anchor saved at collapse, so the same edge stays in place as the frame
            // grows back.
            if (offsAnchor == 1 || offsAnchor == 9 || offsAnchor == 2 || offsAnchor == 0) {
                parent.bbox.right = parent.bbox.left + ow;
            } else if (offsAnchor == 5 || offsAnchor == 11 || offsAnchor == 4 || offsAnchor == 6) {
                parent.bbox.left = parent.bbox.right - ow;
            } else {
                parent.bbox.inset((cw - ow) / 2, 0);
            }

            if (offsAnchor == 3 || offsAnchor == 10 || offsAnchor == 2 || offsAnchor == 4) {
                parent.bbox.bottom = parent.bbox.top + oh;
            } else if (offsAnchor == 7 || offsAnchor == 12 || offsAnchor == 0 || offsAnchor == 6) {
                parent.bbox.top = parent.bbox.bottom - oh;
            } else {
                parent.bbox.inset(0, (ch - oh) / 2);
            }

            parent.x = parent.bbox.centerX();
            parent.y = parent.bbox.centerY();
            // Restores the fixed flags from before collapsing.
            parent.setFixedW(oFixW);
            parent.setFixedH(oFixH);

            RectF inset = parent.style.getShape().childBoundsInset(parent);

            if (parent.style.txtRotate) {
                FrameNode.rotateInset(inset, FrameNode.getRot(parent.rot));
            }

            // Both axes of the child area are derived from the restored box, whatever the fixed
            // flags now say.
            parent.childBounds.left = parent.bbox.left + inset.left;
            parent.childBounds.right = parent.bbox.right - inset.right;
            parent.childBounds.top = parent.bbox.top + inset.top;
            parent.childBounds.bottom = parent.bbox.bottom - inset.bottom;

            //move the nodes and frames hidden by this collapse along with the frame and release them
            float offsX = parent.x - dep.origX;
            float offsY = parent.y - dep.origY;
            for (Node n : level.nodes) {
                if (n.dep == dep) {
                    n.dep = null;
                    n.moveBy(offsX, offsY);
                }
            }
            // Nested frames hidden by this collapse are released the same way as plain nodes.
            for (Node n : level.frames) {
                if (n.dep == dep) {
                    n.dep = null;
                    n.moveBy(offsX, offsY);
                }
            }
            ((FrameNode) dep.parent).collapsed = false;

            dep.visible = true;
        }
    }

    public static class Settings {

        /**
         * Ring thickness around the child area, in diagram units.
         */
        public float EXTRA_EDGE;

        public Settings() {
            setDefaults();
        }

        public void setDefaults() {
            // Default of 10 units.
            EXTRA_EDGE = 10;
        }

        /**
         * The scale argument is not applied; every call restores the defaults.
         */
        public void setDeviceScale(float scale) {
            setDefaults();
        }
    }
}
