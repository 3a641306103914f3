/*
 * Adapts a parametric ArbShape so a node can draw itself, export SVG, resolve connection points
 * and report terminals. updateCache evaluates the shape's points from node metrics that are
 * normalised to the bounding box. Drawing, projection, perimeter and terminal lookups read
 * n.coordCache and the node's bbox. The static path, tmpPts and tmpRay are scratch objects shared
 * by every instance, so each call overwrites what the previous call left in them.
 */
package com.calbenix.nodecore.node.basics;

import android.graphics.Path;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.shapes.ArbShape;
import com.calbenix.nodecore.shapes.Ray;
import com.calbenix.nodecore.utils.SvgPath;

import java.util.Random;

public class LibShape extends NodeShape {

    /**
     * init sets this to two floats per shape parameter, which is the same length updateCache
     * allocates. For example, 5 params give 10; the copy constructor carries the value over
     * unchanged.
     */
    public int termCacheOffset = 0;
    public ArbShape shape;

    /**
     * Scratch path reused by every draw call. It is rewound before and between passes, so a new
     * pass never appends to an old one.
     */
    static Path path = new Path();
    private static float[][] tmpPts = {{0,0},{0,0}};
    private static Ray tmpRay = new Ray();

    private static Random random = new Random();
    /**
     * The id is a plain random int with no check against existing ids, so two calls may return the
     * same value.
     */
    public static int genNewCreationId() {return random.nextInt(); }
    public int getCreationId() { return shape.creationId; }
    public void setCreationId(int cid) { shape.creationId = cid; }
    @Override public boolean isLibShape() { return true; }
    @Override public String getName() { return shape.name.get(); }

    /**
     * A shallow copy shares the ArbShape instance, so later edits to that shape show through both
     * copies. A deep copy gives this copy its own ArbShape.
     */
    public LibShape(LibShape src, boolean deep) {
        if( deep ) shape = new ArbShape(src.shape);
        else shape = src.shape;
        termCacheOffset = src.termCacheOffset;
    }
    public LibShape(ArbShape s) { init(s); }
    public void init(ArbShape s) {
        shape = s;
        // With a null shape, termCacheOffset keeps its previous value.
        if( s != null ) termCacheOffset = s.numParams() * 2;
    }

    public boolean isEmbedded() { return false; }

    public float[] updateCache(Node n, float[] cache) {

        // The passed cache is reused when it is long enough; otherwise a new array is made.
        // Callers must keep the returned array. For example, 4 params need 8 floats, so a 6-float
        // cache is replaced.
        int cacheSize = shape.numParams() * 2;
        if( cache == null || cache.length < cacheSize ) {
            cache = new float[cacheSize];
        }

        float w = n.bbox.width();
        float h = n.bbox.height();

        // Text position and size are divided by the box size, aspect ratios are capped at 1, and
        // rotation is passed only when the node can rotate. For example, with w=200 and h=100,
        // min(h/w,1)=0.5 and min(w/h,1)=1.
        ArbShape.NodeMetrics metrics = new ArbShape.NodeMetrics(
            (n.tAnch.x + n.aMult * n.text.width) / w, n.tAnch.y / h, n.text.width / w, n.text.height / h,
            Math.min(h / w, 1f), Math.min(w / h, 1f), Math.min(n.text.height / n.text.width, 1f), Math.min(n.text.width / n.text.height, 1f),
            n.style.textSize / w, n.style.textSize / h, n.canRotate() ? n.rot : 0f
        );

        shape.evalPoints(cache, metrics);

        return cache;
    }

    @Override
    public boolean canRound() { return shape.roundable; }
    @Override
    public boolean canRotate() { return shape.rotates; }

    @Override
    public String getDefaultText() { return shape.defaultText == null ? _defaultText : shape.defaultText.get(); }
    @Override
    public float[] getDefaultSize() { return shape.defaultSize; }
    @Override
    public boolean defaultFixedAspect() { return shape.fixedAspect; }

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp) {
        SvgPath spth = new SvgPath(exp);
        float f = 0;
        if( shape.roundable ) f = n.style.round;

        spth.rewind();
        spth.setRound(f);
        if( n.style.bgFill.isVisible() || n.img != null ) {
            shape.buildPath(spth, n.coordCache, n.bbox, 2);
            if( !spth.isEmpty() ) {
                renderPathSvg(out, n, spth, 2, exp);
                spth.rewind();
            }
        }

        shape.buildPath(spth, n.coordCache, n.bbox, 0);
        if( !spth.isEmpty() ) {
            renderPathSvg(out, n, spth, 0, exp);
            spth.rewind();
        }
        // The border pass needs a non-negative width and a non-zero alpha byte in the ARGB border
        // colour.
        if( n.style.borderWidth >= 0 && (n.style.borderColor & 0xff000000) != 0 ) {
            shape.buildPath(spth, n.coordCache, n.bbox, 1);
            if( !spth.isEmpty() ) {
                renderPathSvg(out, n, spth, 1, exp);
            }
        }
    }

    @Override
    public void draw(DiagramView.DrawContext draw, RectF bbox, Node n) {
        float scale = draw.scale();
        float round = 0;
        // The radius is scaled to screen units. buildPath is asked to round only when the scaled
        // radius exceeds 1 pixel.
        if( shape.roundable ) round = n.style.round * scale;

        path.rewind();
        // Unlike renderSvg, the fill pass here is also gated on the DRAW_FILL performance flag.
        if( (n.style.bgFill.isVisible() || n.img != null) && DiagramView.performance.DRAW_FILL ) {
            shape.buildPath(path, n.coordCache, bbox, 2, round > 1);
            if( !path.isEmpty() ) {
                drawPath(draw.canvas, path, round, n, bbox, scale, 2);
                path.rewind();
            }
        }

        shape.buildPath(path, n.coordCache, bbox, 0, round > 1);
        if( !path.isEmpty() ) {
            drawPath(draw.canvas, path, round, n, bbox, scale, 0);
            path.rewind();
        }
        if( n.style.borderWidth >= 0 && (n.style.borderColor & 0xff000000) != 0 ) {
            shape.buildPath(path, n.coordCache, bbox, 1, round > 1);
            if( !path.isEmpty() ) {
                drawPath(draw.canvas, path, round, n, bbox, scale, 1);
            }
        }

    }
    @Override
    public float[] getNormal(Node n, float cx, float cy, float dx, float dy) {

        float[] normal;

        // The node position is converted to box fractions, and the axis whose distance from the
        // centre is larger wins; a tie picks the vertical axis. For example, fx=0.9 and fy=0.6
        // give (0.8,0). The vector is not unit length.
        if( shape.rectangular ) {
            float fx = (cx - n.bbox.left) / n.bbox.width();
            float fy = (cy - n.bbox.top) / n.bbox.height();
            if( Math.abs(fx - 0.5) > Math.abs(fy - 0.5) )
                normal = new float[]{(fx-0.5f)*2,0};
            else
                normal = new float[]{0,(fy-0.5f)*2};
        }
        else {
            normal = super.getNormal(n, cx, cy, dx, dy);
        }

        return normal;
    }

    @Override
    public void projectAxis(float[] pt, Node n, boolean vertical) {
        float nw = n.bbox.width();
        float nh = n.bbox.height();
        Ray ray = tmpRay;
        // The ray starts at the point in unit box coordinates and runs along the axis toward the
        // far side. For example, origy=0.7 aims up with (0,-1).
        ray.setOrigin((pt[0] - n.bbox.left) / nw, (pt[1] - n.bbox.top) / nh);
        if( vertical ) {
            if( ray.origy > 0.5f ) ray.setDir(0,-1);
            else ray.setDir(0,1);
        }
        else {
            if( ray.origx > 0.5f ) ray.setDir(-1,0);
            else ray.setDir(1,0);
        }
        float[] res = tmpPts[0];
        boolean success = shape.intersect(res, ray, n.coordCache);
        // On a hit only the projected coordinate is written back, scaled into node space. The
        // other coordinate is kept.
        if( success ) {
            if( vertical ) pt[1] = res[1] * nh + n.bbox.top;
            else pt[0] = res[0] * nw + n.bbox.left;
        }
        else if( vertical ) {
            // When the shape is missed, this falls back to an ellipse filling the box. For
            // example, with nw=100, nh=50 and x offset 30: t=0.6, sqrt(0.64)*50=40, and 40/2=20,
            // so y becomes n.y±20.
            float r = nw/2f;
            float t = Math.abs(pt[0] - n.x) / r;
            t = (float) Math.sqrt(1f - t * t) * r;
            t /= nw/nh;
            if( pt[1] > n.y ) pt[1] = n.y + t;
            else pt[1] = n.y - t;
        }
        else {
            float r = nh/2f;
            float t = Math.abs(pt[1] - n.y) / r;
            t = (float) Math.sqrt(1f - t * t) * r;
            t /= nh/nw;
            if( pt[0] > n.x ) pt[0] = n.x + t;
            else pt[0] = n.x - t;
        }
    }

    @Override
    public void perimeterPt(float[] pt, Node n) {

        float w = n.bbox.width();
        float h = n.bbox.height();
        // The excess beyond the other axis widens the divisor, and tx and ty are then clamped to
        // ±1. For example, with w=100, h=50 and pt=(80,10): ry=30, tx clamps to 1, ty=10/55. That
        // gives (50,≈4.5) as the direction for offsetMeta.
        float rx = Math.max(Math.abs(pt[1]) - h/2,0);
        float ry = Math.max(Math.abs(pt[0]) - w/2,0);

        float tx = pt[0] / (w/2+rx);
        float ty = pt[1] / (h/2+ry);

        if( tx > 1f ) tx = 1f;
        else if( tx < -1f ) tx = -1f;
        if( ty > 1f ) ty = 1f;
        else if( ty < -1f ) ty = -1f;

        pt[0] = tx * w/2;
        pt[1] = ty * h/2;

        offsetMeta(pt, n, pt[0], pt[1]);
    }


    public void offsetMeta(float[] pt, Node node, float dX, float dY) {

        float nw = node.bbox.width()/2;
        float nh = node.bbox.height()/2;

        // The ray is cast from the box centre in unit coordinates. mul scales the offset so its
        // largest component reaches past the half-extent by 1/0.95. For example, with nw=50, nh=25
        // and d=(50,4.5), mul≈1.053 and the direction is ≈(1.05,0.19).
        float mul = Math.max(nw,nh) / (Math.max(Math.abs(dX),Math.abs(dY)) * 0.95f);
        float[] hit = tmpPts[0];
        tmpRay.setOrigin(.5f,.5f);
        tmpRay.setDir(dX/nw * mul, dY/nh * mul);
        boolean success = shape.intersect(hit, tmpRay, node.coordCache);
        if( success ) {
            // The hit is converted from unit box coordinates back to an offset from the centre in
            // node units.
            pt[0] = (hit[0] - 0.5f) * nw * 2f;
            pt[1] = (hit[1] - 0.5f) * nh * 2f;
        }
        else {
            // The fallback places the point on the ellipse with radii nw and nh in the given
            // direction, as Oval.offsetRadialPt does.
            float t = dY * (nw/nh);
            float len = (float) Math.sqrt(dX*dX + t*t);
            pt[0] = nw * (dX/len);
            pt[1] = nh * (t/len);
        }
    }

    @Override
    public void offsetRadialPt(float[] pt, Node node, float dX, float dY) {
        offsetMeta(pt, node, dX, dY);
    }

    @Override
    public boolean sameAs(NodeShape b) {
        // Equal only when the other shape is also a LibShape and the two wrapped ArbShapes compare
        // equal.
        return b.isLibShape() && shape.sameAs(((LibShape)b).shape);
    }

    @Override
    public boolean getTerminalPt(float[] out, int id, Node n) {
        return shape.getTerminalPt(out, id, n.coordCache, n.bbox);
    }

    @Override
    public int numTerminals() { return shape.numTerminals(); }

}
