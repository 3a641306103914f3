/*
 * Defines the base type for node shapes, which supply perimeter geometry, on-screen drawing and
 * SVG export, plus static helpers that draw or export a path using a node's style. Subclasses
 * implement the abstract geometry and rendering methods. The defaults here describe a shape with
 * no terminals, no rotation, no rounding and no cache. The canvas helpers paint fill, then image,
 * then border, so the outline sits on top, and afterwards restore the path effect on the style's
 * shared Paint. The static default text is null until staticInit runs with a Context.
 */
package com.calbenix.nodecore.node;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;

import com.calbenix.nodecore.BlockText;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.R;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.utils.SvgPath;
import com.calbenix.nodecore.utils.XmlOutput;

import java.util.ArrayList;

public abstract class NodeShape {

	public NodeShape() {}

	public int id = -1;

    public boolean defaultFixedAspect() {return false;}

    public float[] getDefaultSize() {
        return null;
    }
	
	public abstract void perimeterPt(float[] pts, Node n);

    /**
     * Overwrites pts through perimeterPt, then returns the angle of that vector in radians,
     * computed with atan2(y, x).
     */
    public float perimeterAngle(float[] pts, Node n) {
        perimeterPt(pts, n);
        return (float)Math.atan2(pts[1], pts[0]);
    }

	public abstract void projectAxis(float[] pts, Node n, boolean x);

    public boolean canRound() {
        return false;
    }

    /**
     * Returns the offset of (x, y) from the bounding-box centre divided by the box size, so for a
     * 100×50 box centred at 0,0 the point (50, 0) gives (0.5, 0).
     */
    public float[] getNormal(Node n, float x, float y, float dx, float dy) {
        return new float[] {
                (x- n.bbox.centerX())/n.bbox.width(),
                (y- n.bbox.centerY())/n.bbox.height()
        };
    }

	public abstract String getName();
	public String getDefaultText() {
		return _defaultText;
	}

	public boolean canRotate() {return false;}
    public boolean isLibShape() {return false;}

	public static void staticInit(Context context) {
		_defaultText = context.getResources().getString(R.string.node)+" #";
	}

	public abstract void draw(DiagramView.DrawContext dc, RectF dirtyzone, Node n);

	public abstract void renderSvg(SvgExport.SvgWriter out, Node n, SvgExport exp);

    public boolean isFrameOnly() {return false;}

	/**
	 * Returns per-side insets (left, top, right, bottom) rather than a rectangle, each starting at
	 * the style padding. Anchors at CENTER and above leave only the padding, while the lower
	 * anchors add room for the text on the side where it sits.
	 */
	public RectF childBoundsInset(FrameNode n) {
        NodeStyle style = n.style;
        BlockText text = n.text;
		RectF out = new RectF(n.style.padding,n.style.padding,n.style.padding,n.style.padding);
		if (style.anchor == CENTER) {
            //do nothing
        } else if (style.anchor > CENTER) {
            //do nothing
        } else {
			if (n.txtvertical) {
				boolean txtbot = style.anchor == TOP || style.anchor == TOP_LEFT ||
                        style.anchor == TOP_RIGHT;

                // With padding 10 and text 20 high, a TOP-anchored vertical layout gives a top
                // inset of 10 + 20 + 10 = 40, and 10 on the other sides.
                if (txtbot) out.top += text.height+style.padding;
                else out.bottom += text.height+style.padding;
			} else {
				boolean txtLeft = style.anchor == LEFT || style.anchor == TOP_LEFT ||
                        style.anchor == BOTTOM_LEFT;
				// Rotated text lies sideways, so its height is the horizontal space it takes.
				float tw = style.txtRotate ? text.height : text.width;
				if (txtLeft) out.left += style.padding+tw;
				else out.right += style.padding+tw;
			}
		}
		return out;
	}
    /**
     * By default a shape has no terminals: numTerminals gives 0 and getTerminalPt returns false.
     */
    public boolean getTerminalPt(float[] out, int ind, Node n) {return false;}

	public int numTerminals() {return 0;}

    public abstract void offsetRadialPt(float[] pt, Node n, float x, float y);

    public float[] updateCache(Node n, float[] cache) {return null;}
    public boolean sameAs(NodeShape b) {return this == b;}


    /**
     * The constants form several groups that reuse the same numbers (shape ids, shape classes,
     * draw modes and anchors), so RECT, IMAGE, STROKE_ONLY and LEFT are all 1. As a draw mode, 0
     * means fill and stroke. Anchors 0–7 are edge and corner positions and 8 is CENTER.
     */
    public static final int NONE = 0, RECT = 1, OVAL = 2,
            IMAGE = 1, CIRCLE = 3, DIAMOND = 4, JOINT = 5, BASIC = 0, BASIC_OTHER = 7,
            STROKE_ONLY = 1, FILL_ONLY = 2, FRAME = 2,
            TOP = 3, BOTTOM = 7, LEFT = 1, RIGHT = 5,
            TOP_LEFT = 2, TOP_RIGHT = 4, BOTTOM_LEFT = 0,
            BOTTOM_RIGHT = 6, CENTER = 8,
            TRIANGLE = 6,
            TEXT = 0;

    protected static Rect tmpClip = new Rect();

    /**
     * These overloads default the suffix to null, the box to the node's bbox and the fill to the
     * style's background fill.
     */
    public static final void renderPathSvg(SvgExport.SvgWriter out, Node n, SvgPath spth, int mode, SvgExport exp) {
        renderPathSvg(out, n, spth, mode, exp, null, n.bbox, n.style.bgFill);
    }

    public static final void renderPathSvg(SvgExport.SvgWriter out, Node n, SvgPath spth, int mode, SvgExport exp, String suf) {
        renderPathSvg(out, n, spth, mode, exp, suf, n.bbox, n.style.bgFill);
    }

    public static final void renderPathSvg(SvgExport.SvgWriter out, Node n, SvgPath spth, int mode, SvgExport exp, RectF bbox, Fill fill) {
        renderPathSvg(out, n, spth, mode, exp, null, bbox, fill);
    }

    public static final void renderPathSvg(SvgExport.SvgWriter out, Node n, SvgPath spth, int mode, SvgExport exp, String suf, RectF bbox, Fill fill) {
        // The path is converted to SVG tags once, and every pass below reuses those tags.
        ArrayList<XmlOutput.Tag> svdat = spth.toSVGData();

        boolean clipped = false;
        // An image background or a node image needs a clip built from the path. Otherwise the tags
        // take the style for the requested mode in a single pass.
        if ((n.img != null || fill.isImage()) && mode != STROKE_ONLY) {
            XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style, FILL_ONLY, suf);

            // For example, node 4 with suffix "_b" gets clip_4_b, and with no suffix it gets
            // clip_4.
            String clipname = "clip_"+n.id+(suf == null ? "" : suf);

            // The fill reports whether it has already emitted the clip. The image step then
            // defines the clip only if it is missing, and both steps refer to the same name.
            if (fill.isVisible()) clipped = fill.fillPathSvg(out, bbox, svdat, svgStyle, clipname, !clipped, exp);

            if (n.img != null) {
                if (!clipped) {
                    out.startClip(clipname);
                    // The clip receives clones carrying the fill style, so the original tags can
                    // still take the stroke style later.
                    for (XmlOutput.Tag s : svdat) out.append(s.addClone(svgStyle));
                    out.endClip();
                }
                exp.useImage(out, n.img, bbox, clipname);
            }

            // Mode 0 means fill and stroke, so the outline is appended after the image and sits
            // above it.
            if (mode == 0) {
                svgStyle = exp.getTagStyle(n.style, STROKE_ONLY, suf);
                for (XmlOutput.Tag s : svdat) out.append(s.add(svgStyle));
            }
        } else {
            XmlOutput.Attrs svgStyle = exp.getTagStyle(n.style, mode, suf);
            for (XmlOutput.Tag s : svdat) out.append(s.add(svgStyle));
        }
    }

	public static final void drawPath(Canvas canvas, Path path, float round, Node n, RectF dirtyzone, float scale) {
        drawPath(canvas, path, round, n, dirtyzone, scale, 0);
    }

	public static final void drawPath(Canvas canvas, Path path, float round, Node n, RectF dirtyzone, float scale, int flags) {
		Paint p = null;

        PathEffect orig = null;
        CornerPathEffect pthfct = null;
        // One corner-rounding effect is shared by fill and border. It is skipped when the
        // performance setting disables path effects or when round is 0.
        if (DiagramView.performance.PATH_EFFECT && round > 0) pthfct = new CornerPathEffect(round);
        
		if (flags != NodeShape.STROKE_ONLY && n.style.bgFill.isVisible() && DiagramView.performance.DRAW_FILL) {
            p = n.style.getPaint(NodeStyle.Mode.BG, scale);
            p.setPathEffect(pthfct);
            n.style.bgFill.fillPath(canvas, dirtyzone, path, p);
        }

		if (n.img != null && flags != STROKE_ONLY && DiagramView.performance.DRAW_IMAGE) {
            Fill.fillPathImg(canvas, n.img, dirtyzone, path);
        }

		if (flags != NodeShape.FILL_ONLY && n.style.borderWidth >= 0) {
			p = n.style.getPaint(NodeStyle.Mode.BORDER, scale);

            // The border paint may already hold a dash effect from getPaint, so the rounding is
            // composed with it rather than replacing it.
            orig = p.getPathEffect();
            if (orig == null) p.setPathEffect(pthfct);
            else if (pthfct != null) p.setPathEffect(new ComposePathEffect(orig, pthfct));
            canvas.drawPath(path, p);
		}
        // p is the style's shared Paint, so restoring its earlier effect keeps the rounding out of
        // later drawing. If only the fill ran, orig is null and the effect is cleared.
        if (p != null) p.setPathEffect(orig);
	}

    public static final void drawPath(Canvas canvas, Path path, RectF dirtzone, float round, Paint p, Fill fill) {
        // A fill paint takes only the rounding, while a stroke paint composes the rounding with
        // any dash effect it already has.
        boolean isFill = p.getStyle() == Paint.Style.FILL;
        PathEffect orig = null;
        CornerPathEffect pthfct = null;
        if (DiagramView.performance.PATH_EFFECT && round > 0) pthfct = new CornerPathEffect(round);

        if (pthfct != null) {
            orig = p.getPathEffect();
            if (isFill) {
                p.setPathEffect(pthfct);
            } else {
                if (orig == null) p.setPathEffect(pthfct);
                else if (pthfct != null) p.setPathEffect(new ComposePathEffect(orig, pthfct));
            }
        }            
                
        // The Fill draws the path only for fill paints that come with both a Fill and a dirty
        // zone. Otherwise the paint is drawn directly.
        if (isFill && fill != null && dirtzone != null) fill.fillPath(canvas, dirtzone, path, p);
        else canvas.drawPath(path, p);
        
        if (p != null && pthfct != null) p.setPathEffect(orig);
	}

	/**
	 * staticInit sets this to the localised node label followed by " #". The '#' marks where
	 * NodeStyle.buildDefaultText inserts the node id.
	 */
	public static String _defaultText = null;

    public int getCreationId() {
        return 0;
    }

}
