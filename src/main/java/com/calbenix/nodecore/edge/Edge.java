package com.calbenix.nodecore.edge;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.BlockText;
import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.tip.Tip;

import java.util.ArrayList;

/**
 * The object representing an edge of the network
 */
public class Edge {

    /**
     * Global settings for all edges
     */
    public static class Settings {
        /** The padding between the edge and its text */
        public float TEXT_PAD;

        /** Size of triangle tips */
        float TRIANGLE_WIDTH = 0.3f;

        /** Construct the default settings */
        public Settings() {
            setDefaults();
        }

        public void setDefaults() {
            TEXT_PAD = 4f;
        }

        public void setDeviceScale(float scale) {
            setDefaults();
        }

    }

    /** The global edge settings */
    public static Settings settings;

    /** Class holds the termination and text data for the edge
     */
    public static class LineInfo {
        /** x and y coordinates of edge endpoints, and
         * control points */
        public float pts[] = null;

        /** Number of values in the array (not elements) */
        int numVals = 0;

        /** Space for shapes to store a centre and radius */
        public float ctrRadius[] = null;

        public boolean flag = false;
        public boolean startVertical = true;

        public boolean corner = false;
        public boolean bracket = false;

        /** Text properties - x, y, and rotation */
        public float txtProps[] = {0, 0, 0};

        /** Default constructor does nothing */
        public LineInfo() {
        }

        /**
         * Ensure that pts is long enough to hold the
         * indicated number of points
         * @param num the number of points
         */
        public void setNumPts(int num) {
            // The array only grows, and growing keeps the first numVals values. numVals is always
            // reset, so shrinking just hides the trailing values.
            if (pts == null) {
                pts = new float[num * 2];
            } else if (num * 2 > pts.length) {
                float npts[] = new float[num * 2];
                System.arraycopy(pts, 0, npts, 0, numVals);
                pts = npts;
            }
            numVals = num * 2;
        }

        public void copyFrom(LineInfo l) {
            // l.pts must be non-null. The whole source array is copied, not just numVals, so pts
            // is at least as long as l.pts.
            if ((pts == null) || (pts.length < l.pts.length)) {
                pts = new float[l.pts.length];
            }
            System.arraycopy(l.pts, 0, pts, 0, l.pts.length);
            numVals = l.numVals;
            System.arraycopy(l.txtProps, 0, txtProps, 0, 3);
            flag = l.flag;
            startVertical = l.startVertical;
            corner = l.corner;
            bracket = l.bracket;
            // A null ctrRadius in the source is mirrored, so shapes without a centre and radius do
            // not inherit stale values.
            if (l.ctrRadius != null) {
                if (ctrRadius == null) {
                    ctrRadius = new float[3];
                }
                System.arraycopy(l.ctrRadius, 0, ctrRadius, 0,3 );
            } else {
                ctrRadius = null;
            }
        }

        public int getNumPts() {
            return numVals / 2;
        }

        public void setPt(int id, float x, float y) {
            pts[id * 2] = x;
            pts[id * 2 + 1] = y;
        }

        public void setPt(int id, float pt[]) {
            pts[id * 2] = pt[0];
            pts[id * 2 + 1] = pt[1];
        }

        /**
         * Writes into out, reusing its arrays when they are long enough.
         */
        public void transform(LineInfo out, ViewTransform trans) {
            out.numVals = numVals;
            if ((out.pts == null) || (out.pts.length < numVals)) {
                out.pts = new float[numVals];
            }
            trans.transformList(out.pts, pts, numVals);
            trans.transform(out.txtProps, txtProps);
            // Only the x and y of txtProps are transformed. The rotation is taken unchanged from
            // the source.
            out.txtProps[2] = txtProps[2];
            out.flag = flag;
            out.startVertical = startVertical;
            out.corner = corner;
            out.bracket = bracket;
            if (ctrRadius != null) {
                if (out.ctrRadius == null) {
                    out.ctrRadius = new float[3];
                }
                System.arraycopy(ctrRadius, 0, out.ctrRadius, 0, 3);
                // The centre is transformed in place and the radius is scaled separately. For
                // example, radius 10 at view scale 2 becomes 20.
                trans.transform(out.ctrRadius, out.ctrRadius);
                out.ctrRadius[2] *= trans.scale();
            } else {
                out.ctrRadius = null;
            }
        }
    }

    /** Current edge id. Next id that will be generated  **/
    public static int nextId = 0;
    /** Pseudo-ID by which the start node is referenced */
    public static int START = 0;
    /** Pseudo-ID by which the end node is referenced */
    public static int END = 1;

    /** Constant indicating that an edge is in the upper
     * level of edges
     */
    public static int Z_ABOVE = 1;

    /** Constant indicating that an edge is in the lower
     * level of edges
     */
    public static int Z_BELOW = 2;

    /** Constant indicating that an edge is in both
     * levels
     */
    public static int Z_BOTH = 3;

    public static EdgeShape shapes[];

    /** The starting node of the edge */
    public Node start;
    /** The ending node of the edge */
    public Node end;

    /** Location on endpoint objects */
    public Tip tips[] = new Tip[2];

    /** The style of the edge */
    public EdgeStyle style;

    /** The unique edge id */
    public int id;

    /** The number of control points on this edge */
    public int numCtlPts;
    /** Array of control coordinates */
    public float[] controlPts;

    /** The edge's text */
    public BlockText text;

    /**
     * The level of the edge. 0 indicates a lower level
     * edge. 1 indicates an odd edge that renders above the
     * nodes.
     */
    public int level;

    private LineInfo _lineinfo;

    public boolean dirty;

    /**
     * Index order must match style.lineShape values: getShape indexes this array directly, and
     * EdgePoint treats 2, 5 and 9 as the zig-zag, corner and zig-zag-loop shapes. Must run before
     * any edge calls getShape.
     */
    public static void initShapes() {
        shapes = new EdgeShape[10];
        shapes[0] = new Straight();
        shapes[1] = new Quadratic();
        shapes[2] = new ZigZag();
        shapes[3] = new Arc();
        shapes[4] = new ArcBack();
        shapes[5] = new CornerBack();
        shapes[6] = new StraightLoop();
        shapes[7] = new QuadraticLoop();
        shapes[8] = new ArcBackProxy();
        shapes[9] = new ZigZagLoop();
    }

    /** Construct with nodes
     * @param n1 the starting node
     * @param n2 the ending node
     */
    public Edge(Node n1, Node n2) {
        this(n1, n2, null);
    }

    public Edge(Node n1, Node n2, EdgeStyle style) {
        this(n1,n2,style,false);
    }

    /**
     * With noid the edge gets id -1 and nextId is not advanced.
     */
    public Edge(Node n1, Node n2, EdgeStyle style, boolean noid) {
        start = n1;
        end = n2;
        if (n1 != null) n1.addEdge(this);
        if (n2 != null) n2.addEdge(this);

        this.style = style;

        controlPts = null;
        numCtlPts = 0;

        text = new BlockText();
        text.setAlign(1);

        level = 0;

        if (noid) {
            id = -1;
        } else {
            id = nextId++;
        }

        // Control points are only initialised when a start node exists.
        if (n1 != null) {
            updateControlPts();
            getShape().initControlPts(this);
        }

        tips[START] = new Tip();
        tips[END] = new Tip();
        // Besides setting the start terminal, this forces the two tips to have opposite vertical
        // bias.
        setTerminal(START, 0);

        _lineinfo = new LineInfo();

        // Geometry is only computed when both ends are present.
        if ((n1 != null) && (n2 != null)) recalc(false);
    }

    public LineInfo getRawLineInfo() {
        return _lineinfo;
    }

    /** Copy-constructor. The edge is linked to its nodes.
     * It is assigned a new id
     * @param e the copied edge
     * @param n1 start node of the new edge
     * @param n2 end node of the new edge
     */
    public Edge(Edge e, Node n1, Node n2) {
        // level is not copied. dirty is set, so geometry is computed lazily by the first
        // lineInfo() call.
        start = n1;
        end = n2;
        if (n1 != null) n1.addEdge(this);
        if (n2 != null) n2.addEdge(this);

        style = e.style;

        controlPts = null;
        if (e.controlPts != null) {
            controlPts = e.controlPts.clone();
        }
        numCtlPts = e.numCtlPts;

        // New Tip objects are filled by copyFrom, so the copy shares no tip state with e.
        tips[0] = new Tip();
        tips[1] = new Tip();
        tips[START].copyFrom(e.tips[START]);
        tips[END].copyFrom(e.tips[END]);

        text = new BlockText(e.text);

        id = nextId++;

        _lineinfo = new LineInfo();

        dirty = true;
    }

    public void setStart(Node n) {
        // For a loop the old node is kept registered, because it is still this edge's end.
        if ((start != null) && (end != start)) start.removeEdge(this);
        start = n;
        if (n != null) n.addEdge(this);
    }

    public void setEnd(Node n) {
        if ((end != null) && (end != start)) end.removeEdge(this);
        end = n;
        if (n != null) n.addEdge(this);
    }

    public void setTerminal(int tip, int termId) {
        // Only the end tip is adjusted. The start tip's bias always wins.
        if (tips[START].verticalBias() == tips[END].verticalBias()) {
            tips[END].setVerticalBias(!tips[START].verticalBias());
        }
        tips[tip].setTerminal(termId);
    }

    public void validate() {
        if (tips[START].verticalBias() == tips[END].verticalBias()) {
            tips[END].setVerticalBias(!tips[START].verticalBias());
        }
    }

    /**
     * With DRAW_FEDGE off every edge is drawn straight, whatever its style. Otherwise style must
     * be non-null, and loops use the shape's loop variant.
     */
    public EdgeShape getShape() {
        if (!DiagramView.performance.DRAW_FEDGE) {
            return shapes[0];
        } else if (start != null && start == end) {
            return shapes[style.lineShape].getLoopShape(this);
        } else {
            return shapes[style.lineShape];
        }
    }

    public boolean isVisible() {
        Node vc1 = start.visibleConnection();
        Node vc2 = end.visibleConnection();

        // Visible when the ends resolve to different visible nodes. It is also visible when both
        // resolve to themselves, which only happens for a loop on a visible node.
        if (vc1 != vc2) {
            return true;
        } else if ((vc1 == start) && (vc2 == end)){
            return true;
        } else {
            return false;
        }
    }

    /** Calculate the shift value for the endpoint by finding
     * the direction from the line end to the shifted endpoint.
     *
     * @param tip the tip index (START or END)
     * @return shift angle
     */
    public float calculateShift(int tip) {
        if (tips[tip].isFixed()) {
        return tips[tip].shift;
        } else {
            // lineInfo() may trigger a full recalc. Line endpoints sit at pts[0..1] (start) and
            // pts[2..3] (end).
            LineInfo linfo = lineInfo();
            Node n;
            if (tip == START) {
                n = start;
            tmpPt[0] = linfo.pts[0] - start.x;
            tmpPt[1] = linfo.pts[1] - start.y;
            } else {
                n = end;
            tmpPt[0] = linfo.pts[2] - end.x;
            tmpPt[1] = linfo.pts[3] - end.y;
            }
            float ang = n.style.getShape().perimeterAngle(tmpPt, n);

            // The result is one full turn above the perimeter angle. For example, 0 gives about
            // 6.283.
            return ang + 2f * (float)Math.PI;
        }
    }

    public boolean isOffset() {
        // Either tip's offset below 0.99 counts as offset.
        return (style.tip[START].offs < 0.99) || (style.tip[END].offs < 0.99);
    }

    /** Get the z-level. Odd is in front of the nodes, even
     * is behind.
     * @return whether to draw above the nodes
     */
    public boolean aboveNodes() {
        return (level & 1) > 0;
    }

    /** Assign a new style to the edge object
     * @param style the new style
     */
    public void setStyle(EdgeStyle style) {
        this.style = style;
        recalc(true);
    }

    /** Get the minimum and maximum extent of the edge
     * in world coordinates
     *
     * @param withText whether to incorporate text into the extremes
     * @return the rectangular bounds (in world coordinates)
     */
    public RectF getExtrema(boolean withText) {
        return getShape().getExtrema(this, withText);
    }

    /**
     * Shared scratch objects. tmpPt is written by both calculateShift and recalcText.
     */
    static LineInfo tlinfo = new LineInfo();
    private static float tmpPt[] = {0f,0f};
    static Path path = new Path();


    public void calcTextPos(float out[]) {
        out[0] = _lineinfo.txtProps[0];
        out[1] = _lineinfo.txtProps[1];
        out[2] = _lineinfo.txtProps[2];

        // Rotated text keeps its offset separately in txtOffs. Unrotated text already has it
        // folded into txtProps by recalcText.
        if (style.text.rot > 0) {
            out[0] += txtOffs[0];
            out[1] += txtOffs[1];
        }
    }

    /** Offset of rotated text from its anchor point */
    public float txtOffs[] = {0,0};

    public void getMidPt(float out[]) {
        out[0] = _lineinfo.txtProps[0];
        out[1] = _lineinfo.txtProps[1];
    }

    /** Set the text of the edge. */
    public void setText(String txt) {
        text.set(txt);
        recalc(true);
    }

    public void reverse() {
        // Positions are captured before the ends swap and reverseControlPoints rearranges storage.
        // They are then reapplied in reverse order. For example, with 3 points, new point 0 gets
        // old point 2.
        float tfa[][] = new float[numCtlPts][2];
        int i;
        for (i=0;i<numCtlPts;i++) {
            getControlPt(tfa[i], i);
        }

        Node tn = start;
        start = end;
        end = tn;
        Tip tt = tips[START];
        tips[START] = tips[END];
        tips[END] = tt;

        getShape().reverseControlPoints(this);

        for (i=0;i<numCtlPts;i++) {
            setControlPt(i, tfa[(numCtlPts-i-1)]);
        }
    }

    /** Check whether a point intersects the edge
     * @param pt the world coordinates of the point
     * @param sqdist the squared clearance distance
     */
    public boolean contains(float[] pt, float sqdist) {
        return contains(pt[0], pt[1], sqdist);
    }

    /** Check whether a point intersects the edge
     * @param x x-coordinate of touch
     * @param y y-coordinate of touch
     * @param sqdist the squared clearance distance
     */
    public boolean contains(float x, float y, float sqdist) {
        return getShape().contains(this, x, y, sqdist);
    }


    /**
     * Get the location of a control point.
     *
     * @param id The id of the control point.
     * @param out Location of the point (must be an array of at least 2 floats).
     * @return the value computed by the edge shape for this point
     */
    public float getControlPt(float out[], int id) {
        return getShape().getControlPt(out, id, this);
    }


    /**
     * Appends to an array list all the views representing control points of this edge.
     * @param ctlPts The list to which control points shall be append.
     */
    public void getControlPoints(ArrayList<ControlPoint> ctlPts) {
        // Shape points come first, then the START and END terminal points, in that order. With
        // edgeMode false, both terminals are always added.
        getShape().getControlPoints(ctlPts, this);

        boolean edgeMode = false;
        if (!edgeMode || !start.style.isJoint()) ctlPts.add(new TermPoint(this, START));
        if (!edgeMode || !end.style.isJoint())   ctlPts.add(new TermPoint(this, END));
    }
    /** Get the line data, recalculating it if it is out of date.
     *
     * @return the line info
     */
    public LineInfo lineInfo() {
        if (dirty) recalc(true);
        return _lineinfo;
    }

    /** Force recalculation of cached geometry */
    public final void setDirty() {
        dirty = true;
    }

    /** Update the number of control points of an edge. The
     * number varies based on the line style.
     */
    public void updateControlPts() {
        int nctl = getShape().numControlPts(this);
        setNumControlPts(nctl);
    }

    /** Set the number of control points for an edge. This is
     * only called for dynamic number of points
     */
    public void setNumControlPts(int num) {
        // The array only grows, and existing values are kept. For example, going from 2 to 3
        // points copies 4 floats into a new 6-float array. A count of 0 or less leaves the array
        // untouched.
        if (num > 0) {
            if (controlPts == null) {
                controlPts = new float[num*2];
            } else if (num > numCtlPts) {
                float tmp[] = new float[num*2];
                System.arraycopy(controlPts, 0, tmp, 0, numCtlPts*2);
                controlPts = tmp;
            }
        }
        numCtlPts = num;
    }

    /** Adds a control point to an edge. Increases the
     * number of control points by 1
     *
     * @param idx the id at which to add control point;
     *            all higher ones are moved up
     * @param x x ordinate, in world coordinates
     * @param y y ordinate, in world coordinates
     */
    public void insertControlPt(int idx, float x, float y) {
        // idx must be between 0 and numCtlPts. A null array gets exactly this one point, and idx
        // is ignored.
        if (controlPts == null) {
            controlPts = new float[]{x,y};
        } else {
            float[] tmp;
            int maxPts;

            if (numCtlPts*2+2>controlPts.length) {
                // resize array
                tmp = new float[controlPts.length + 2];
                maxPts = controlPts.length;
            } else {
                // reuse array
                tmp = controlPts;
                // Spare capacity is reused. System.arraycopy handles the overlapping in-place
                // shift, and the last 2 floats of the array are dropped.
                maxPts = controlPts.length - 2;
            }

            // copy pts from start to idx then insert
            System.arraycopy(controlPts, 0, tmp, 0, idx*2);
            // copy pts from idx to (length-idx)
            System.arraycopy(controlPts, idx*2, tmp, idx*2 + 2, maxPts - idx*2);

            tmp[idx*2] = x;
            tmp[idx*2+1] = y;
            controlPts = tmp;
        }
        numCtlPts++;
    }

    /** Remove a control point from the edge
     *
     * @param idx the id of the control point to remove
     */
    public void removeControlPt(int idx) {
        if (controlPts != null) {
            // move segment from end to idx
            System.arraycopy(controlPts, idx*2+2, controlPts, idx*2, controlPts.length - idx*2 - 2);
            numCtlPts--;
        }
    }

    /** Recalculate line data and position. This must be called after operations
     * which alter the line shape
     */
    public void recalc(boolean txt) {
        // The count must be current before calcLineInfo reads the control points. Tips come after,
        // because they read the fresh line info.
        updateControlPts();
        getShape().calcLineInfo(_lineinfo, this);

        if (txt) recalcText(1f);

        recalcTips(txt);

        dirty = false;
    }

    public void recalcTips(boolean txt) {
        recalcTips(txt, _lineinfo);
    }

    private void recalcTips(boolean txt, LineInfo linfo) {
        tips[0].recalc(this, START, txt, linfo);
        tips[1].recalc(this, END, txt, linfo);
    }

    public void recalcText(float scale) {
        recalcText(_lineinfo, scale);
    }

    /** Recalculate the text position */
    private void recalcText(LineInfo linfo, float scale) {
        Paint tp = style.getPaint(EdgeStyle.Mode.TEXT, 1f);
        text.fontId = style.text.fontId;
        text.calculate(tp, 0,0);

        float txtOffset = 0;
        // Rotated text at pos 1 is lifted by its full height, at pos 0 by half, and at pos 2 not
        // at all. Unrotated text is always lifted by half.
        if (style.text.rot > 0) {
            if (style.text.pos == 1) {
                txtOffset = text.height;
            } else if (style.text.pos == 0) {
                txtOffset = text.height / 2f;
            } else if (style.text.pos == 2) {
                txtOffset = 0;
            }
        } else {
            txtOffset = text.height / 2f;
        }

        // Calculate alignment along x axis
        float aMult;
        // For example, with a width of 40, justify 0 moves the anchor by -20, justify 2 by +20,
        // and any other value leaves it unchanged.
        if (style.text.justify == 0) {
            aMult = -0.5f;
        } else if (style.text.justify == 2) {
            aMult = 0.5f;
        } else {
            aMult = 0f;
        }

        float apt[] = linfo.txtProps;

        if (style.text.rot > 0) {
            // normalize angle
            if ((apt[2] >90.0001) && (apt[2]<269.9999)) {
                apt[2] -= 180f;
            } else if (apt[2] < -90.0001) {
                apt[2] += 180f;
            }
        }

        if (style.text.rot > 0) {
            txtOffs[0] = text.width  * aMult;
            // Paint.descent() is positive below the baseline, so subtracting it moves the text up.
            txtOffs[1] = - (tp.descent() + txtOffset);
        } else {
            apt[0] += text.width  * aMult * scale;
            apt[1] -= (tp.descent() + txtOffset) * scale;

            // offset the text away from the line
            if (style.text.pos != 0) {
                // tmpPt becomes the unit direction of the line. For example, 90 degrees gives (0,
                // 1).
                float ang = apt[2] / 180f * (float)Math.PI;
                tmpPt[0] = (float)Math.cos(ang);
                tmpPt[1] = (float)Math.sin(ang);
                text.offsetFromLine(tmpPt, tmpPt, style.text.pos);
                apt[0] += tmpPt[0]*scale;
                apt[1] += tmpPt[1]*scale;
            }
        }
    }

    public int getZCategory() {
        // Only the start tip is considered, so Z_BOTH is never returned.
        return (style.tip[START].offs < 0.99) ? Z_ABOVE : Z_BELOW;
    }

    /** Set the location of a control point
     * @param id The control point id
     * @param pt The location of the control point 
     */
    public void setControlPt(int id, float[] pt) {
        getShape().setControlPt(id, pt, this);
    }

    /** Set the location of a control point
     * @param id The control point id
     * @param pt The location of the control point 
     */
    public void setControlPt(int id, float[] pt, EdgePoint cpt) {
        getShape().setControlPt(id, pt, this, cpt);
    }

    /** Debug string */
    @Override
    public String toString() {
        // style, start and end must all be non-null.
        return String.format("Edge{%d:\"%s\",%d: [%d,%d]}", id, text.text, style.id, start.id, end.id);
    }

}
