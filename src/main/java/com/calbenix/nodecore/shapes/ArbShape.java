/*
 * Describes a node outline as a small command language and turns it into drawable paths, cached
 * coordinates and ray hits. A Builder collects move, line, curve, arc, rect, oval and close
 * commands, each stored as a (command, flags) pair of ints with its Points, and sorts finished
 * sections into three PathDesc slots: closed sections (0), open strokes (1) and fill-only sections
 * (2). evalPoints must run first: it maps every Point, then every terminal, into one flat float
 * cache in slot order, two floats per Point, applying node and text metrics and quarter-turn
 * rotation. buildPath, intersect and getTerminalPt then read that cache with the same layout,
 * scaling by a bounding box where needed.
 */
package com.calbenix.nodecore.shapes;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.utils.LocaleString;
import com.calbenix.nodecore.utils.SvgPath;

import java.util.ArrayList;
import java.util.Random;

/*
Paths:
+0 normal sections
+1 open strokes
+2 fill-only sections
*/

public class ArbShape {

    /**
     * Per-command flag bits stored as the second int of each instruction pair; they are separate
     * from the Point sx/sy bits below even where values coincide, such as 1 here and REL_CTR.
     */
    public static final int B_NO_ISECT=1,B_NO_LINE=2,B_NO_FILL=4;
    /**
     * Drawn unless both NO_FILL and NO_LINE are set: flags 6 gives false, flags 2 or 4 gives true.
     */
    public static boolean B_DRAW(int prm) { return ((prm&B_NO_FILL)==0 || (prm&B_NO_LINE)==0); }
    public static boolean B_ISECT(int prm) { return ((prm&B_NO_ISECT)==0); }
    /**
     * True only when fill is allowed and line is suppressed, i.e. bit 2 set and bit 4 clear;
     * Builder routes such closed sections into slot 2.
     */
    public static boolean B_FILL_ONLY(int prm) { return ((prm&B_NO_FILL)==0 && (prm&B_NO_LINE)>0); }
    /**
     * Bit 32, the same value as SHARP; the buildPath methods use it to mark sharp corners.
     */
    public static boolean B_SHARP(int prm) { return ((prm&32)!=0); }


    /**
     * Shape-relative coordinate whose x and y meaning is set by the per-axis flag words sx and sy,
     * decoded in evalPoint.
     */
    public static class Point {
        public Point(){}

        public Point(Point src){ x=src.x; y=src.y; sx=src.sx; sy=src.sy; }

        /**
         * Both axes get flags 0: box space, stretched, left/top anchored, so evalPoint returns x
         * and y unchanged.
         */
        public Point(double Ax, double Ay) { x=(float)Ax; y=(float)Ay; sx=0; sy=0; }
        public Point(double Ax, double Ay, int S) { x=(float)Ax; y=(float)Ay; sx=S; sy=S; }
        /**
         * Lets each axis carry its own flag word, e.g. x in text space while y stays in box space.
         */
        public Point(double Ax, int Sx, double Ay, int Sy) { x=(float)Ax; y=(float)Ay; sx=Sx; sy=Sy; }

        public float x,y; public int sx,sy;
    }

    /**
     * Point flag bit 3 selects text-box space instead of node-box space; SPACE_SEL and SPACE_TXT
     * share the value 8.
     */
    public static final int SPACE_NODE=0, SPACE_SEL=8, SPACE_TXT=8;
    /**
     * Bits 2 and 4 choose scaling; ASP_SEL masks both, and only an exact match of 4 or 16 selects
     * fixed or absolute-text scaling, so a word with both bits set falls back to stretch.
     */
    public static final int ASP_STRETCH=0,ASP_FIXED=4,ASP_ABS_TXT=16,ASP_SEL=4|16;
    /**
     * The low two bits pick the anchor an offset is added to: 0 left/top, 1 center, 2
     * right/bottom.
     */
    public static final int REL_LT=0,REL_CTR=1,REL_BR=2,REL_SEL=1|2;
    public static final int SHARP=32;

    /**
     * Params consumed per command, which every cache walker relies on: MOVE_TO 1, LINE_TO 1,
     * CURVE_TO 2 (control, end), ARC_TO 3 (oval corners, then angles as x=start, y=sweep in
     * radians), RECT 2, OVAL 2, CLOSE 0.
     */
    public static final int MOVE_TO=0, LINE_TO=1, CURVE_TO=2, ARC_TO=3, RECT=4, OVAL=5, CLOSE=6, CMDS=7;

    /**
     * Flat command list: instr holds (command, flags) pairs, so its length is twice the command
     * count, and params holds the Points those commands consume in order.
     */
    public static class PathDesc {
        public PathDesc() { }
        /**
         * Deep copy: the int array is cloned and each Point duplicated, so edits to the copy do
         * not reach the source's Points.
         */
        public PathDesc(PathDesc src) { instr = src.instr!=null ? src.instr.clone() : null;
            if (src.params!=null)
            { params = new Point[src.params.length]; for (int i=0; i<params.length; ++i) params[i]=new Point(src.params[i]); } }
        public int[] instr = null;
        public Point[] params = null;
    }

    /**
     * Slot indexes follow the header comment: 0 closed sections, 1 open strokes, 2 fill-only
     * sections; a slot with no commands stays null.
     */
    public static final int NUM_PATHS=3;
    public PathDesc paths[];
    /**
     * Connection points in node-box terms, evaluated after all path params into the same cache;
     * null when none were added.
     */
    public Point[] terminals;
    /**
     * Cache index where terminals start; valid only after evalPoints has filled the cache being
     * read.
     */
    int termCacheOffset = 0;

    /**
     * Collects commands for the pending section in currInstr/currParams and moves them into one of
     * three destination lists when the section ends; result() freezes those lists into an
     * ArbShape.
     */
    public static class Builder {

        ArrayList<Integer> instrNor = new ArrayList<>(); ArrayList<Point> paramsNor = new ArrayList<>();
        ArrayList<Integer> instrStk = new ArrayList<>(); ArrayList<Point> paramsStk = new ArrayList<>();
        ArrayList<Integer> instrFill = new ArrayList<>(); ArrayList<Point> paramsFill = new ArrayList<>();
        ArrayList<Integer> currInstr = new ArrayList<>(); ArrayList<Point> currParams = new ArrayList<>();
        ArrayList<Point> terms = new ArrayList<>();
        /**
         * Copied into ArbShape.roundable by result().
         */
        boolean canround = true;

        /**
         * Returns pth unchanged (null for a new shape) when no commands were recorded, which keeps
         * unused slots null. The Point objects are stored by reference, not copied.
         */
        public ArbShape.PathDesc copyRes(ArbShape.PathDesc pth, ArrayList<Integer> instr, ArrayList<Point> params) {
            if (instr.size()<=0) return pth;

            if (pth==null) pth = new ArbShape.PathDesc();
            pth.instr = new int[instr.size()]; pth.params = new Point[params.size()];
            for (int i=0; i<instr.size(); ++i) pth.instr[i]=instr.get(i); for (int i=0; i<params.size(); ++i) pth.params[i]=params.get(i);

            return pth;
        }

        public ArbShape result() {

            // A section still open when building ends has no close, so it is filed as an open
            // stroke, as moveTo does.
            if (currInstr.size()>0) { instrStk.addAll(currInstr); paramsStk.addAll(currParams); currInstr.clear(); currParams.clear(); }

            ArbShape out = new ArbShape();
            out.paths[0]=copyRes(out.paths[0], instrNor, paramsNor);
            out.paths[1]=copyRes(out.paths[1], instrStk, paramsStk);
            out.paths[2]=copyRes(out.paths[2], instrFill, paramsFill);
            out.roundable = canround;

            if (terms.size()>0) {
                out.terminals = new Point[terms.size()];
                for (int i=0; i<terms.size(); ++i) out.terminals[i] = terms.get(i);
            }

            // Primes the cached param count now that paths and terminals are set.
            out.numParams();
            return out;
        }

        //Terminals are relative to the node box; evalPoints caches them after the path parameters.

        public ArbShape.Builder addTerminal(ArbShape.Point p) { terms.add(p); return this; }

        //Build sequential-like command paths like svg or postscript.

        public ArbShape.Builder setRound(boolean yes) { canround=yes; return this; }

        public ArbShape.Builder moveTo(ArbShape.Point p) { return moveTo(p, 0); }

        /**
         * Starting a new contour ends any pending one as an open stroke (slot 1), because only
         * close, rect and oval send a section to slots 0 or 2. Example: moveTo, lineTo, moveTo
         * leaves the first move/line pair in the stroke list.
         */
        public ArbShape.Builder moveTo(ArbShape.Point p, int flags){

            if (currInstr.size()>0) endSection(1);

            currInstr.add(MOVE_TO); currInstr.add(flags);
            currParams.add(p);
            return this;
        }

        public ArbShape.Builder lineTo(ArbShape.Point p) { return lineTo(p, 0); }

        public ArbShape.Builder lineTo(ArbShape.Point p, int flags) {

            currInstr.add(LINE_TO); currInstr.add(flags);
            currParams.add(p);
            return this;
        }

        public ArbShape.Builder quadTo(ArbShape.Point m, ArbShape.Point d) { return quadTo(m,d,0); }

        /**
         * The control point m is stored before the end point d; cache walkers read the end from
         * the second pair.
         */
        public ArbShape.Builder quadTo(ArbShape.Point m, ArbShape.Point d, int flags) {

            currInstr.add(CURVE_TO); currInstr.add(flags);
            currParams.add(m); currParams.add(d);
            return this;
        }

        public ArbShape.Builder arcTo(ArbShape.Point ovalLT, ArbShape.Point ovalRB, ArbShape.Point ang) { return arcTo(ovalLT,ovalRB,ang,0); }

        /**
         * ang is not a position: evaluation treats ang.x as start angle and ang.y as sweep, both
         * in radians.
         */
        public ArbShape.Builder arcTo(ArbShape.Point ovalLT, ArbShape.Point ovalRB, ArbShape.Point ang, int flags) {

            currInstr.add(ARC_TO); currInstr.add(flags);
            currParams.add(ovalLT); currParams.add(ovalRB); currParams.add(ang);
            return this;
        }

        public ArbShape.Builder rect(ArbShape.Point rLT, ArbShape.Point rRB) { return rect(rLT,rRB,0); }

        public ArbShape.Builder rect(ArbShape.Point rLT, ArbShape.Point rRB, int flags) {

            // A rect is a self-contained section: pending open commands are flushed to strokes
            // first, then the rect alone goes to slot 0, or slot 2 when its flags are fill-only.
            if (currInstr.size()>0) endSection(1);

            currInstr.add(RECT); currInstr.add(flags);
            currParams.add(rLT); currParams.add(rRB);

            endSection(B_FILL_ONLY(flags) ? 2 : 0);
            return this;
        }

        public ArbShape.Builder oval(ArbShape.Point ovalLT, ArbShape.Point ovalRB) { return oval(ovalLT, ovalRB, 0); }

        public ArbShape.Builder oval(ArbShape.Point ovalLT, ArbShape.Point ovalRB, int flags) {

            // Same routing as rect: an oval is its own closed section.
            if (currInstr.size()>0) endSection(1);

            currInstr.add(OVAL); currInstr.add(flags);
            currParams.add(ovalLT); currParams.add(ovalRB);

            endSection(B_FILL_ONLY(flags) ? 2 : 0);
            return this;
        }

        public ArbShape.Builder close() { return close(0); }

        public ArbShape.Builder close(int flags) {

            // Only the flags on the close decide where the whole section goes, slot 2 for
            // fill-only and slot 0 otherwise; earlier commands' flags play no part in this choice.
            currInstr.add(CLOSE); currInstr.add(flags);

            endSection(B_FILL_ONLY(flags) ? 2 : 0);
            return this;
        }

        public void endSection(int mode) {

            // Mode 0 normal, 1 stroke, 2 fill; any other value behaves like 0.
            if (mode==0) { instrNor.addAll(currInstr); paramsNor.addAll(currParams); }
            else if (mode==1) { instrStk.addAll(currInstr); paramsStk.addAll(currParams); }
            else if (mode==2) { instrFill.addAll(currInstr); paramsFill.addAll(currParams); }
            else { instrNor.addAll(currInstr); paramsNor.addAll(currParams); }

            // Clearing keeps a section from being appended twice.
            currInstr.clear(); currParams.clear();
        }
    }

    /**
     * paths starts with three null slots; Builder.result fills the non-empty ones.
     */
    public ArbShape() {
        name = new LocaleString();
        creationId = 0;
        paths = new ArbShape.PathDesc[NUM_PATHS];
    }

    public ArbShape(ArbShape src) {
        name = new LocaleString();
        creationId = 0;

        paths = new ArbShape.PathDesc[NUM_PATHS];
        // Each PathDesc and terminal Point is copied deeply, while name and defaultText end up
        // shared by reference because name is overwritten with src.name below.
        for (int i=0; i<NUM_PATHS; ++i) paths[i] = src.paths[i]==null ? null : new PathDesc(src.paths[i]);

        if (src.terminals!=null) { terminals = new Point[src.terminals.length]; for (int i=0; i<terminals.length; ++i) terminals[i]=new Point(src.terminals[i]); }
        termCacheOffset = src.termCacheOffset;
        name = src.name;
        roundable=src.roundable; rectangular=src.rectangular; rotates=src.rotates; fixedAspect=src.fixedAspect;
        // defaultSize is cloned so the two shapes' arrays are independent.
        defaultSize = src.defaultSize!=null ? src.defaultSize.clone() : null; defaultText = src.defaultText; creationId=src.creationId;
    }

    /**
     * Compares only flags and creationId, not path geometry or terminals.
     */
    public boolean sameAs(ArbShape s) {
        return roundable==s.roundable &&
                rotates==s.rotates &&
                fixedAspect==s.fixedAspect &&
                creationId==s.creationId &&
                rectangular==s.rectangular &&
                fixedAspect==s.fixedAspect;
    }

    protected static Random random = new Random();

    public LocaleString name;
    public boolean roundable = true;
    public boolean rectangular;
    public boolean rotates;
    public boolean fixedAspect;
    public float defaultSize[];
    public int creationId;

    public LocaleString defaultText;

    /**
     * Counts Points across all non-null slots plus terminals; twice this is the float cache size
     * evalPoints fills. A count of 0 is not cached and is recomputed on every call, while a
     * positive count does not follow later changes to paths.
     */
    public int numParams() {//computed once, then cached
        if (paramCount>0) return paramCount; else paramCount=0;
        for (int i=0; i<NUM_PATHS; ++i) if (paths[i]!=null) paramCount+=paths[i].params.length;
        if (terminals!=null) paramCount += terminals.length;

        return paramCount;
    }

    //output: empty or set
    public boolean getTerminalPt(float out[], int id, float[] cache, RectF bbox){

        // Terminal ids start at 1, so id 1 reads the first cached pair.
        int ind=id-1;

        if (terminals!=null && ind<terminals.length) {
            // Reads box-relative values written by evalPoints and scales them into bbox: cached
            // (0.5, 1.0) with bbox left 10, top 20, width 100, height 40 gives (60, 60).
            out[0] = cache[termCacheOffset + ind*2];
            out[1] = cache[termCacheOffset + ind*2+1];
            out[0] = out[0]*bbox.width() + bbox.left;
            out[1] = out[1]*bbox.height() + bbox.top;
            return true;
        }

        return false;
    }

    //----- path evaluation & special cache support

    public int numTerminals() { return terminals==null ? 0 : terminals.length; }

    /**
     * Per-node inputs for evalPoint: text box origin and size, aspect factors for box and text
     * space, absolute text point scales, and rotation in radians.
     */
    public static class NodeMetrics {
        public float txtX,txtY,txtW,txtH,aspX,aspY,txtAspX,txtAspY,txtPtsX,txtPtsY;
        public NodeMetrics(float txtx, float txty, float txtw, float txth, float aspx, float aspy, float asptx, float aspty, float ptsx, float ptsy, float r) { txtX=txtx; txtY=txty; txtW=txtw; txtH=txth; aspX=aspx; aspY=aspy; txtAspX=asptx; txtAspY=aspty; txtPtsX=ptsx; txtPtsY=ptsy; rot=r; }
        public float rot;
    }

    //get scaled point from box & txtbox
    public static void evalPoint(float out[], int idx, Point p, NodeMetrics metrics){

        // X and Y are decoded independently from sx and sy, so one axis can be text-relative while
        // the other is box-relative.
        boolean isTxtSpace = (p.sx&SPACE_TXT)>0;
        boolean isFixedAspect = (p.sx&ASP_SEL)==ASP_FIXED;
        boolean isTxtAbsAspect = (p.sx&ASP_SEL)==ASP_ABS_TXT;
        int relativeTo = (p.sx&REL_SEL);

        //----X

        if (isTxtSpace) {
            out[idx] = metrics.txtX;
                 // Text space starts at text left, adds the anchor offset within the text width,
                 // then the scaled offset. Example: txtX 0.1, txtW 0.4, REL_CTR, fixed aspect, p.x
                 // 0.5, txtAspX 1 gives 0.1 + 0.2 + 0.2 = 0.5.
                 if (isFixedAspect) { if (relativeTo==REL_CTR) out[idx]+=metrics.txtW/2; else if (relativeTo==REL_BR) out[idx]+=metrics.txtW; out[idx]+=p.x*metrics.txtW*metrics.txtAspX; }
            else if (isTxtAbsAspect) { if (relativeTo==REL_CTR) out[idx]+=metrics.txtW/2; else if (relativeTo==REL_BR) out[idx]+=metrics.txtW; out[idx]+=p.x*metrics.txtPtsX; }
            else out[idx] = metrics.txtX + metrics.txtW*p.x;
        } else {
                 // Box space is a unit square: anchors are 0, 0.5 or 1 and a stretched point is
                 // returned as-is. Example: REL_BR, fixed aspect, p.x -0.1, aspX 0.5 gives 1 -
                 // 0.05 = 0.95.
                 out[idx] = 0;
                 if (isFixedAspect) { if (relativeTo==REL_CTR) out[idx]=0.5f; else if (relativeTo==REL_BR) out[idx]=1; out[idx]+=p.x*metrics.aspX; }
            else if (isTxtAbsAspect) { if (relativeTo==REL_CTR) out[idx]=0.5f; else if (relativeTo==REL_BR) out[idx]=1; out[idx]+=p.x*metrics.txtPtsX; }
            else out[idx] = p.x;
        }

        // Y repeats the X logic with sy, txtY/txtH and the Y factors.
        isTxtSpace = (p.sy&SPACE_TXT)>0;
        isFixedAspect = (p.sy&ASP_SEL)==ASP_FIXED;
        isTxtAbsAspect = (p.sy&ASP_SEL)==ASP_ABS_TXT;
        relativeTo = (p.sy&REL_SEL);

        //----Y

        if (isTxtSpace) {
            out[idx+1] = metrics.txtY;
                 if (isFixedAspect) { if (relativeTo==REL_CTR) out[idx+1]+=metrics.txtH/2; else if (relativeTo==REL_BR) out[idx+1]+=metrics.txtH; out[idx+1]+=p.y*metrics.txtH*metrics.txtAspY; }
            else if (isTxtAbsAspect) { if (relativeTo==REL_CTR) out[idx+1]+=metrics.txtH/2; else if (relativeTo==REL_BR) out[idx+1]+=metrics.txtH; out[idx+1]+=p.y*metrics.txtPtsY; }
            else out[idx+1] = metrics.txtY + metrics.txtH*p.y;
        } else {
                 out[idx+1] = 0;
                 if (isFixedAspect) { if (relativeTo==REL_CTR) out[idx+1]=0.5f; else if (relativeTo==REL_BR) out[idx+1]=1; out[idx+1]+=p.y*metrics.aspY; }
            else if (isTxtAbsAspect) { if (relativeTo==REL_CTR) out[idx+1]=0.5f; else if (relativeTo==REL_BR) out[idx+1]=1; out[idx+1]+=p.y*metrics.txtPtsY; }
            else out[idx+1] = p.y;
        }
    }

    /**
     * Clears the right/bottom anchor bit: 2 (REL_BR) becomes 0 (REL_LT) and 3 becomes 1 (REL_CTR);
     * other values pass through.
     */
    public int flipSpace(int flags) { return (flags&REL_BR)>0 ? (flags&~REL_BR) : flags; }

    public void evalRotate(float out[], int idx, Point p, NodeMetrics metrics, Point tmp) {

        // Rounds rotation to the nearest quarter turn: π/2 gives 1, π gives 2, 2π wraps to 0, so
        // positions are only ever turned in quarter steps.
        int rid = ((int)Math.round(metrics.rot/(Math.PI/2)))%4;



        // Odd quarter turns swap the axes, including each axis's flag word, before evaluation; tmp
        // is caller scratch so no Point is allocated per call.
        if ((rid%2)>0) {
            tmp.x=p.y; tmp.y=p.x; tmp.sx=p.sy; tmp.sy=p.sx; }
        else {
            tmp.x=p.x; tmp.y=p.y; tmp.sx=p.sx; tmp.sy=p.sy;
        }

        evalPoint(out, idx, tmp, metrics);

        // Mirroring in the unit box completes the turn. Example: rid 1 with p (0.2, 0) and flags 0
        // evaluates (0, 0.2) and flips y to give (0, 0.8).
        if (rid==2 || rid==3) out[idx]=1-out[idx];
        if (rid==2 || rid==1) out[idx+1]=1-out[idx+1];
    }

    /**
     * Orders a corner pair at dat[id..id+3] so left <= right and top <= bottom, needed after
     * mirroring turns a top-left corner into a bottom-right one.
     */
    public void rectify(float[] dat, int id) {
        if (dat[id]>dat[id+2]) { float temp=dat[id]; dat[id]=dat[id+2]; dat[id+2]=temp; }
        if (dat[id+1]>dat[id+3]) { float temp=dat[id+1]; dat[id+1]=dat[id+3]; dat[id+3]=temp; }
    }

    //get traversal mapped for rotation & box/txtbox scale.

    public void evalPoints(float cache[], NodeMetrics metrics) {

        //---- box traversal

        int offs=0;

        // Rotations at or below 0.001 rad take the plain branch; otherwise each command's params
        // are walked so rect, oval and arc corners can be reordered.
        if (metrics.rot>0.001) {
            Point rpt = new Point();

            for (int p=0; p<NUM_PATHS; ++p) if (paths[p]!=null) {

                Point params[] = paths[p].params;
                int instr[] = paths[p].instr;
                int m=0, k;

                // m counts floats within this slot, so params[m/2] is the Point for the next pair.
                // The per-command param counts here must match Builder's, or later Points are read
                // from the wrong place.
                for (int i=0, ln=instr.length; i<ln; i+=2){

                    if (instr[i]==ArbShape.CLOSE) continue;
                    evalRotate(cache, offs+m, params[m/2], metrics, rpt); m+=2;

                    // Single-point commands stop here.
                    if (instr[i]==ArbShape.MOVE_TO || instr[i]==ArbShape.LINE_TO) continue;
                    evalRotate(cache, offs+m, params[m/2], metrics, rpt); m+=2;

                    //---- could end up reversed
                    if (instr[i]==ArbShape.CURVE_TO) continue;
                    // k points at the two pairs just written, which for RECT, OVAL and the oval of
                    // ARC_TO are corners.
                    k=m-4; rectify(cache, offs+k);
                    if (instr[i]==ArbShape.RECT || instr[i]==ArbShape.OVAL) continue;

                    // The ARC_TO angle pair is not a position: its start angle is shifted back by
                    // the rotation and its sweep copied unchanged.
                    cache[offs+m+0] = params[m/2].x - (float)metrics.rot;
                    cache[offs+m+1] = params[m/2].y;
                    m+=2;
                }

                // Advancing by the slot's full param count keeps slot offsets the same as in the
                // unrotated branch and in buildPath.
                offs+=paths[p].params.length*2;
            }
        } else {
            for (int p=0; p<NUM_PATHS; ++p) if (paths[p]!=null) {

                Point params[] = paths[p].params;

                // Unrotated, every Point, arc angle Points included, goes through evalPoint; with
                // flags 0 that returns x and y unchanged.
                int s = params.length*2;
                for (int i=0; i<s; i+=2) evalPoint(cache, offs+i, params[i/2], metrics);
                offs+=s;
            }
        }

        //---- terminals traversal

        if (terminals!=null) {

            int tn = terminals.length * 2;
            // Terminals follow the last non-null slot; getTerminalPt reads from this offset.
            termCacheOffset = offs;

            if (metrics.rot>0.001) {
                Point rpt = new Point();
                for (int i=0; i<tn; i+=2) evalRotate(cache, offs+i, terminals[i/2], metrics, rpt);
            }
            else {
                for (int i=0; i<tn; i+=2) {
                    evalPoint(cache, offs+i, terminals[i/2], metrics);
                }
            }
        }
    }

    /**
     * Tests a ray against every command whose flags allow intersection, in the cache's unit-box
     * space (no bbox scaling). Among all hits it keeps the one with the greatest Segment.length2
     * from the ray origin, writes it to out[0..1] and returns whether any hit was found.
     */
    public boolean intersect(float[] out, Ray ray, float[] cache) {
        boolean didIsect=false;
        float bDist = 0;
        // currArg runs across all slots without reset, matching the cache layout.
        int currArg=0;

        // Shared static scratch arrays, reused across calls and instances.
        float[] startPt=tmpPt, lastPt=tmpPt2;
        float[][] pt=tmpPts;
        float[] res=tmp2Pt, res2=tmpPt3;

        for (int p=0; p<NUM_PATHS; ++p) if (paths[p]!=null) {

            int[] instr = paths[p].instr;
            int numInstr=instr.length;

            for (int i=0; i<numInstr; i+=2) {

                int currCmd=instr[i];

                boolean calcIsect = B_ISECT(instr[i+1]);
                int isuccess;

                float dst;

                switch (currCmd){
                    case ArbShape.MOVE_TO:

                        // MOVE_TO starts a contour; startPt is kept for CLOSE.
                        lastPt[0]=cache[currArg]; lastPt[1]=cache[currArg+1];
                        startPt[0]=lastPt[0]; startPt[1]=lastPt[1]; currArg+=2;
                        break;

                    case ArbShape.LINE_TO:

                        if (calcIsect){
                            pt[0][0]=cache[currArg]; pt[0][1]=cache[currArg+1];
                            if (Segment.intersect(res, ray, lastPt, pt[0])) {
                                dst=Segment.length2(ray.origx,ray.origy, res);
                                // Strict > with bDist starting at 0 means a hit at distance 0 is
                                // not recorded.
                                if (dst>bDist) { out[0]=res[0]; out[1]=res[1]; bDist=dst; didIsect=true; }
                            }
                        }
                        lastPt[0]=cache[currArg]; lastPt[1]=cache[currArg+1]; currArg+=2;
                        break;

                    case ArbShape.CURVE_TO:

                        if (calcIsect){
                            pt[0][0]=cache[currArg]; pt[0][1]=cache[currArg+1]; pt[1][0]=cache[currArg+2]; pt[1][1]=cache[currArg+3];
                            isuccess = Bezier2.intersections(res, ray, lastPt, pt[0], pt[1]);
                            if (isuccess>0){
                                for (int j = 0; j<isuccess; ++j){
                                    dst=Segment.length2(ray.origx,ray.origy, res[j*2],res[j*2+1]);
                                    if (dst>bDist) { out[0]=res[j*2]; out[1]=res[j*2+1]; bDist=dst; didIsect=true; }
                                }
                            }
                        }
                        // The current point becomes the curve's end point, not its control point.
                        lastPt[0]=cache[currArg+2]; lastPt[1]=cache[currArg+3]; currArg+=4;
                        break;

                    case ArbShape.ARC_TO:

                        // Arc params are read even when not intersecting, because the end point is
                        // still needed to track the current point.
                        pt[2][0]=cache[currArg]; pt[2][1]=cache[currArg+1];
                        pt[0][0]=cache[currArg+2]; pt[0][1]=cache[currArg+3];
                        pt[1][0]=cache[currArg+4]; pt[1][1]=cache[currArg+5];
                        if (calcIsect){
                            // A negative sweep is normalised: start moves back by the sweep and
                            // the sweep turns positive, with one wrap into positive radians.
                            // Example: start 0.5, sweep -1.0 becomes start about 5.78, sweep 1.0;
                            // pt[3] and pt[4] are passed in swapped order for this case.
                            if (pt[1][1]<0) { pt[1][0]+=pt[1][1]; pt[1][1]=-pt[1][1];
                                if (pt[1][0]<0) pt[1][0]=(float)(pt[1][0]+Math.PI*2);
                                isuccess = Arc.intersections(res, ray, pt[2], pt[0], pt[1], pt[4], pt[3]);
                            }
                            else isuccess = Arc.intersections(res, ray, pt[2], pt[0], pt[1], pt[3], pt[4]);
                            // After the call, pt[3] is compared with the current point; when they
                            // differ, the line from lastPt to pt[3] is tested too, and pt[4] then
                            // becomes the current point.
                            if (!Segment.samePoint(pt[3],lastPt)){ if (Segment.intersect(res2, ray,lastPt, pt[3])) {
                                    dst=Segment.length2(ray.origx,ray.origy, res2);
                                    if (dst>bDist) { out[0]=res2[0]; out[1]=res2[1]; bDist=dst; didIsect=true; }
                                }}
                            lastPt[0]=pt[4][0]; lastPt[1]=pt[4][1];
                            if (isuccess>0){
                                for (int j = 0; j<isuccess; ++j){
                                    dst=Segment.length2(ray.origx,ray.origy, res[j*2],res[j*2+1]);
                                    if (dst>bDist) { out[0]=res[j*2]; out[1]=res[j*2+1]; bDist=dst; didIsect=true; }
                                }
                            }
                        }
                        else { Arc.getEndPt(pt[2], pt[0], pt[1], lastPt); }
                        currArg+=6;
                        break;

                    // Rectangles and ovals are self-contained and leave lastPt and startPt
                    // unchanged.
                    case ArbShape.RECT:

                        if (calcIsect){

                            pt[0][0]=cache[currArg];   pt[0][1]=cache[currArg+1]; pt[1][0]=cache[currArg+2]; pt[1][1]=cache[currArg+3];
                            isuccess = Rectangle.intersections(res, ray, pt[0], pt[1]);
                            if (isuccess>0){
                                for (int j=0; j<isuccess; ++j){
                                    dst=Segment.length2(ray.origx,ray.origy, res[j*2],res[j*2+1]);
                                    if (dst>bDist) { out[0]=res[j*2]; out[1]=res[j*2+1]; bDist=dst; didIsect=true; }
                                }
                            }

                        }
                        currArg+=4;
                        break;

                    case ArbShape.OVAL:

                        if (calcIsect){

                            pt[0][0]=cache[currArg];   pt[0][1]=cache[currArg+1]; pt[1][0]=cache[currArg+2]; pt[1][1]=cache[currArg+3];
                            isuccess = Oval.intersections(res, ray, pt[0], pt[1]);
                            if (isuccess>0){
                                for (int j=0; j<isuccess; ++j){
                                    dst=Segment.length2(ray.origx,ray.origy, res[j*2],res[j*2+1]);
                                    if (dst>bDist) { out[0]=res[j*2]; out[1]=res[j*2+1]; bDist=dst; didIsect=true; }
                                }
                            }

                        }
                        currArg+=4;
                        break;

                    case ArbShape.CLOSE:

                        if (calcIsect){
                            if (Segment.intersect(res, ray, lastPt, startPt)){
                                dst=Segment.length2(ray.origx,ray.origy, res);
                                if (dst>bDist) { out[0]=res[0]; out[1]=res[1]; bDist=dst; didIsect=true; }
                            }
                        }
                        // After a close, the current point returns to the contour start.
                        lastPt[0]=startPt[0]; lastPt[1]=startPt[1];
                        break;
                }
            }
        }

        return didIsect;
    }

    /**
     * 0 means not yet counted.
     */
    private int paramCount=0;
    private static float tmpPt[] = new float[2];
    private static float tmpPt2[] = new float[2];
    /**
     * Five 2-float slots: 0 to 2 hold command inputs, 3 and 4 are handed to Arc.intersections.
     */
    private static float tmpPts[][] = {{0,0},{0,0},{0,0},{0,0},{0,0}};
    /**
     * Four floats hold up to two hit points from the intersection helpers.
     */
    private static float[] tmp2Pt = new float[4];
    private static float[] tmpPt3 = new float[2];

    private static RectF tmpRectF = new RectF();

    /**
     * Draws one slot (mode 0, 1 or 2) into an Android Path. Cache values are unit-box fractions,
     * so each is mapped as x*width+left and y*height+top; evalPoints must have filled cache first.
     */
    public void buildPath(Path out, float cache[], RectF bbox, int mode, boolean rnd) {

        if (paths[mode]==null) return;

        //prepare path & parameter lists

        int instr[] = paths[mode].instr;
        int currArg=0;
        // Cache index of the latest MOVE_TO, used by a sharp CLOSE.
        int lastClose=0;
        // Skips the floats of earlier non-null slots, reproducing the offsets evalPoints used.
        for (int i=0; i<mode; ++i) if (paths[i]!=null) { currArg += paths[i].params.length * 2; }

        //evaluate path instructions

        out.rewind();

        int i;
        // Offset in path units added to x at sharp corners.
        float big = 0.001f;
        float x,y,w=bbox.width(),h=bbox.height();
        int currCmd, numInstr=instr.length;
        boolean doDraw;

        for (i=0; i<numInstr; i+=2){

            currCmd = instr[i];
            doDraw = B_DRAW(instr[i+1]);

            switch (currCmd){
                case ArbShape.MOVE_TO: //move command

                    x=cache[currArg]; y=cache[currArg+1];
                    out.moveTo(x*w+bbox.left,y*h+bbox.top); lastClose=currArg; currArg+=2;
                    break;

                case ArbShape.LINE_TO: //line command

                    x=cache[currArg]; y=cache[currArg+1];

                    // Undrawn lines still move the pen: setLastPoint replaces the path's last
                    // point instead of adding a segment.
                    if (doDraw)
                    {
                        // When rnd and the sharp bit are both set, a point 0.001 to the right of
                        // the target is added before the target itself, giving a near-zero segment
                        // at that corner.
                        if (rnd && B_SHARP(instr[i+1])) out.lineTo(x*w+bbox.left+big,y*h+bbox.top);
                        out.lineTo(x*w+bbox.left,y*h+bbox.top);
                    }
                    else out.setLastPoint(x*w+bbox.left,y*h+bbox.top);
                    currArg+=2;
                    break;

                case ArbShape.CURVE_TO: //curve command

                    if (doDraw) out.quadTo(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                    else out.setLastPoint(cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                    currArg+=4; break;

                case ArbShape.ARC_TO: //arc command

                    if (doDraw)
                    { tmpRectF.set(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                        // Angles are stored in radians and converted to degrees for Path.arcTo:
                        // π/2 becomes 90.
                        out.arcTo(tmpRectF,cache[currArg+4]/(float)Math.PI*180, cache[currArg+5]/(float)Math.PI*180); }
                    else {
                        // A hidden arc still moves the pen to its computed end point.
                        Arc.getEndPt(cache[currArg],cache[currArg+1],cache[currArg+2],cache[currArg+3],cache[currArg+4],cache[currArg+5],tmpPt);
                        out.setLastPoint(tmpPt[0]*w+bbox.left,tmpPt[1]*h+bbox.top);
                    }
                    currArg+=6; break;

                case ArbShape.RECT: //rect command

                    // Rect and oval are added as separate clockwise contours; unlike lines they
                    // never set the last point when hidden.
                    if (doDraw) out.addRect(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top, Path.Direction.CW);
                    currArg+=4; break;

                case ArbShape.OVAL: //oval command

                    if (doDraw) { tmpRectF.set(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                        out.addOval(tmpRectF, Path.Direction.CW); }
                    currArg+=4; break;

                case ArbShape.CLOSE: //close command

                    if (doDraw) {
                        // A sharp close adds a point 0.001 right of the contour start before
                        // closing.
                        if (rnd && B_SHARP(instr[i+1])) out.lineTo(cache[lastClose]*w+bbox.left+big,cache[lastClose+1]*h+bbox.top);
                        out.close(); }

                    break;
            }
        }
    }

    /**
     * Scans forward from the command after idx: true if a CLOSE comes before the next MOVE_TO,
     * RECT or OVAL, false otherwise or at the end. Example: [MOVE_TO,0, LINE_TO,0, CLOSE,0] with
     * idx 0 gives true.
     */
    public boolean testClosed (int[] instr, int idx) //test for closing bounds for this region (close, rect, or oval)
    {for (int i=idx+2; i<instr.length; i+=2){ if(instr[i]==ArbShape.CLOSE) return true;
        switch (instr[i]){ case ArbShape.MOVE_TO: case ArbShape.RECT: case ArbShape.OVAL: return false; }} return false; }

    /**
     * Same walk as the Path version but for SvgPath: sharpness is passed to lineTo and
     * moveToClosed instead of adding offset points, and a MOVE_TO that begins a closed contour per
     * testClosed uses moveToClosed.
     */
    public void buildPath(SvgPath out, float cache[], RectF bbox, int mode) {

        if (paths[mode]==null) return;

        //----- prepare path & parameter lists

        int instr[] = paths[mode].instr;
        int currArg=0;
        // Same slot offset as in the Path version.
        for (int i=0; i<mode; ++i) if (paths[i]!=null) { currArg += paths[i].params.length * 2; }

        //----- evaluate path instructions

        out.rewind();

        int i;
        float x,y,w=bbox.width(),h=bbox.height();
        int currCmd, numInstr=instr.length;
        boolean doDraw;

        for (i=0; i<numInstr; i+=2){

            currCmd = instr[i];
            doDraw = B_DRAW(instr[i+1]);

            switch (currCmd){
                case ArbShape.MOVE_TO: //move command

                    x=cache[currArg]; y=cache[currArg+1];

                    // testClosed rescans forward from each MOVE_TO.
                    if ( testClosed(instr, i) ) out.moveToClosed(x*w+bbox.left,y*h+bbox.top, B_SHARP(instr[i+1]));
                    else out.moveTo(x*w+bbox.left,y*h+bbox.top);

                    currArg+=2;
                    break;

                case ArbShape.LINE_TO: //line command

                    x=cache[currArg]; y=cache[currArg+1];

                    if (doDraw)
                    {
                        out.lineTo(x*w+bbox.left,y*h+bbox.top, B_SHARP(instr[i+1]));
                    }
                    else out.setLastPoint(x*w+bbox.left,y*h+bbox.top);
                    currArg+=2;
                    break;

                case ArbShape.CURVE_TO: //curve command

                    if (doDraw) out.quadTo(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                    else out.setLastPoint(cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                    currArg+=4; break;

                case ArbShape.ARC_TO: //arc command

                    if (doDraw)
                    { tmpRectF.set(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                        out.arcTo(tmpRectF,cache[currArg+4]/(float)Math.PI*180, cache[currArg+5]/(float)Math.PI*180);  }
                    else {
                        Arc.getEndPt(cache[currArg],cache[currArg+1],cache[currArg+2],cache[currArg+3],cache[currArg+4],cache[currArg+5],tmpPt);
                        out.setLastPoint(tmpPt[0]*w+bbox.left,tmpPt[1]*h+bbox.top);
                    }
                    currArg+=6; break;

                case ArbShape.RECT: //rect command

                    if (doDraw) out.addRect(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top, Path.Direction.CW);
                    currArg+=4; break;

                case ArbShape.OVAL: //oval command

                    if (doDraw) { tmpRectF.set(cache[currArg]*w+bbox.left,cache[currArg+1]*h+bbox.top,cache[currArg+2]*w+bbox.left,cache[currArg+3]*h+bbox.top);
                        out.addOval(tmpRectF, Path.Direction.CW);
                    }

                    currArg+=4; break;

                case ArbShape.CLOSE: //close command

                    // CLOSE consumes no params, so currArg stays put.
                    if (doDraw) { out.close(); }

                    break;
            }
        }
    }

}
