/*
 * Holds a node's appearance: border, background and child fills, text colour and size, padding,
 * anchor, line style, and defaults for text and size. The shape is not stored; getShape looks it
 * up by shapeClass and shapeId in the shared library on each call. Drawing code asks getPaint for
 * a mode, which reconfigures the one Paint the style owns, so a returned Paint is valid only until
 * the next call. copyFrom and tempCopy duplicate settings, luminanceInvert flips colour
 * brightness, and DragBuilder paints a style as a drag shadow.
 */
package com.calbenix.nodecore.node;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.view.View;

import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.shapes.ShapeLib;

public class NodeStyle {
	
	/**
	 * Non-temporary styles take the next id from a static counter that starts at 0. Temporary ones
	 * get -1 and leave the counter unchanged. Without addPaint the paint stays null, so getPaint
	 * cannot be used on such a style.
	 */
	public NodeStyle(boolean tmp, boolean addPaint) {
        if (addPaint) {
		    paint = new Paint();
		    paint.setLinearText(true);
        }
		if (!tmp) id = nextId++;
		else id = -1;
	}
	
	
	public NodeStyle() {
        this(false, true);
    }
	
	public NodeStyle(NodeStyle s) {
        this();
		copyFrom(s, true);
	}
	
	public NodeStyle(boolean tmp) {
        this(tmp, true);
    }
	
	public float borderWidth = 2f;
	public Fill bgFill = new Fill(); //background
	public int borderColor = 0xff000000;
	public int textColor = 0xff000000;
	public float textSize = 14;
	public float padding = 10;
	public int shapeClass = NodeShape.BASIC;
	public int shapeId = NodeShape.RECT;
	public String name = "";
	public int id = -1;
	public static int nextId = 0;
	public int anchor = NodeShape.CENTER;
    public boolean txtOutside = false;
	public int justify = 1;
    public int lineStyle = 0;
    public float round = 0;
    public int fontId = 0;
    public String fontName = null;
    public boolean txtRotate = false;

	public Fill childBgFill = new Fill(); //background
	public float childPadding = 10;
	
	public String defaultText = null;
	/**
	 * Falls back to the shape's default text, which is null until NodeShape.staticInit has run.
	 */
	public String getDefaultText() {
		return (defaultText == null) ? getShape().getDefaultText() : defaultText;
	}

    // replaces the last unescaped '#' with the given id and unescapes "\#"
    public String buildDefaultText(int id2replace) {
        String out = null;
        String customText = getDefaultText();
        int currInd = customText.length()-1;
        // Scans leftwards for a '#'. One preceded by an odd number of backslashes is escaped, so
        // the search resumes to its left. A '#' at index 0 has nothing before it and is taken as
        // is.
        do {
            int bsl = 0;
            int ind = currInd;
            currInd = customText.lastIndexOf('#', ind);

            if (currInd < 1) {
                break;
            }

            int j = currInd-1;
            while (j >= 0 && customText.charAt(j) == '\\') {j--; bsl++;}
            if (bsl%2 == 0) break;
            currInd--;
        } while (true);

        // With id 7, "Node #" becomes "Node 7" and "A\# #" becomes "A# 7". "A\#" has no unescaped
        // '#', so it only becomes "A#".
        if (currInd < 0) out = customText.replace("\\#", "#");
        else {
            StringBuilder b = new StringBuilder(customText);
            b.replace(currInd, currInd+1, String.valueOf(id2replace));
            out = b.toString().replace("\\#", "#");
        }
        return out;
    }


    public float[] defaultSize = null;
    public boolean defaultWrap = false;
    public boolean fixedAspect = false;
    public boolean defaultFrame = false;
    public boolean collapsible = false;


    public final float[] getDefaultSize() {
        return defaultSize;
    }

    /**
     * Width over height of the default size: {200, 100} gives 2, and with no default size the
     * aspect is 1.
     */
    public final float getAspect() {
        return (defaultSize == null) ? 1 : defaultSize[0]/defaultSize[1];
    }


    public final boolean isJoint() {
        return (shapeId == NodeShape.JOINT && shapeClass == NodeShape.BASIC);
    }

    public final boolean isTextOnly() {
        return (shapeId == NodeShape.NONE && shapeClass == NodeShape.BASIC);
    }

    public final boolean getIsJointSuppress() {
        return (shapeId == NodeShape.JOINT && shapeClass == NodeShape.BASIC
                && lineStyle > 0);
    }

    /**
     * Any positive line style, dashed or dotted, counts as suppressed.
     */
    public final boolean getSuppress() {
        return lineStyle > 0;
    }

    public static final int SOLID = 0, DASHED = 1, DOTTED = 2;
    public static float[] dashI = new float[]{8, 4}, dotI = new float[]{2, 2};
    /**
     * Builds a new dash effect on each call, with intervals scaled to the view: at scale 2 a
     * dashed line is 16 on and 8 off. Solid lines get null.
     */
    public final PathEffect getPathEffect(float scale) {
        int lStyle = lineStyle;
        PathEffect out = null;
        if (lStyle == DASHED) out = new DashPathEffect(new float[]{dashI[0]*scale, dashI[1]*scale}, 0);
        else if (lStyle == DOTTED) out = new DashPathEffect(new float[]{dotI[0]*scale, dotI[1]*scale}, 0);
        return out;
    }

    public final void setSuppress(boolean yes) {
        // Setting suppression keeps an existing dashed or dotted style and turns solid into
        // dashed. Clearing it always sets solid.
        if (!yes || lineStyle <= 0) lineStyle = (yes ? DASHED : SOLID);
    }

    public boolean textIsOutside() {
        // Anchors 0–8 place the text inside the node, with 8 being CENTER, so only values of 9 or
        // more put it outside.
        return anchor >= 9;
    }

	public static enum Mode {BG, BORDER, TEXT, CBG}
	/**
	 * Every mode mutates and returns the same Paint, so callers must finish with it before
	 * requesting another mode.
	 */
	public Paint getPaint(Mode mode, float scale) {
		switch (mode) {
		case BORDER:
            // When the border colour is fully transparent and fills are not being drawn, the
            // outline takes the fill's solid colour, or the theme text colour for image fills, so
            // the node stays visible.
            if ((borderColor & 0xff000000) == 0 && !DiagramView.performance.DRAW_FILL) {
                if (bgFill.isImage()) paint.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
                else paint.setColor(bgFill.solidColor);
            }
            else paint.setColor(borderColor);
			paint.setStyle(Paint.Style.STROKE);
			// Stroke width is rounded to whole pixels: a width of 2 at scale 1.5 gives 3.
			paint.setStrokeWidth(Math.round(borderWidth*scale));
            if (DiagramView.performance.PATH_EFFECT) paint.setPathEffect(getPathEffect(scale));
            else paint.setPathEffect(null);
			break;
		case TEXT:
			paint.setStrokeWidth(0);
			paint.setColor(textColor);
			paint.setStyle(Paint.Style.STROKE);
			// Text size is floored: 14 at scale 1.5 gives 21, and at scale 1.2 gives 16.
			paint.setTextSize((float)Math.floor(textSize*scale));
            paint.setPathEffect(null);
			break;
		case BG:
        case CBG:
			// No colour is set for fills here. Only the style and effect are reset, which clears
			// any dash left over from a border call.
			paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
		}
		paint.setAntiAlias(DiagramView.performance.AA);
		return paint;
	}
	
	public Paint paint;

	
	public void copyFrom(NodeStyle s, boolean nameToo) {

		// Copies settings but not id or paint, so the target keeps its own identity and Paint.
		// Fills are copied into the target's existing Fill objects, and the default size array is
		// cloned rather than shared.
		borderWidth = s.borderWidth;
		bgFill.copyFrom(s.bgFill);
		borderColor = s.borderColor;
		textColor = s.textColor;
		textSize = s.textSize;
		padding = s.padding;
		shapeClass = s.shapeClass;
		shapeId = s.shapeId;
        txtRotate = s.txtRotate;
		
		childBgFill.copyFrom(s.childBgFill);
		childPadding = s.childPadding;
		
		anchor = s.anchor;
		justify = s.justify;
        round = s.round;
        lineStyle = s.lineStyle;
        fontId = s.fontId;
        fontName = s.fontName;
        defaultSize = (float[])s.defaultSize == null ? null : (float[])s.defaultSize.clone();

        defaultText = s.defaultText; fixedAspect = s.fixedAspect; defaultWrap = s.defaultWrap;

		if (nameToo) name = new String(s.name);
    }

    public NodeShape getShape() {
        return ShapeLib.library.getShape(shapeClass, shapeId);
    }

	public NodeStyle tempCopy(boolean nameToo) {
		// The copy is temporary with id -1, so scratch copies do not consume ids.
		NodeStyle out = new NodeStyle(true);
		out.copyFrom(this, nameToo);
		return out;
	}

    public static int luminanceInvertColor(int srcC) {
        // linearize the HSV value (gamma 2.2), invert it, then re-encode
        float[] hsv = new float[]{0,0,0};
        Color.colorToHSV(srcC, hsv);
        // For example, V = 1 becomes 0, V = 0 becomes 1, and V = 0.5 becomes about 0.89. Hue,
        // saturation and alpha are kept.
        hsv[2] = (float)Math.pow(1 - (float)Math.pow(hsv[2], 2.2), 0.45454545454545453);
        return Color.HSVToColor(Color.alpha(srcC), hsv);
    }

    public void luminanceInvert() {
        bgFill.solidColor = luminanceInvertColor(bgFill.solidColor);
        childBgFill.solidColor = luminanceInvertColor(childBgFill.solidColor);
        borderColor = luminanceInvertColor(borderColor);
        textColor = luminanceInvertColor(textColor);
    }

    public static final int IMG_CLIP = 1;
    public static final int BG_COLOR = 0, BG_IMAGE = 1;
	
	/**
	 * Drag shadows rely on the drag API added in Android API level 11.
	 */
	@TargetApi(11)
	public static class DragBuilder extends View.DragShadowBuilder {

        private DiagramRenderer drender;
        private DiagramView.DrawContext draw;
        private int w, h;
        private NodeStyle ns;

		/**
		 * Builds its own DrawContext with a fresh transform at the given scale, so the shadow is
		 * drawn apart from the diagram view's transform.
		 */
		public DragBuilder(DiagramRenderer pt, NodeStyle ns, int w, int h, float scale) {
            this.w = w; this.h = h;
			draw = new DiagramView.DrawContext(null, new ViewTransform(), 0);
            draw.viewXform.setScale(scale);
            drender = pt;
            this.ns = ns;
        }


		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			size.set(w, h);
			// The touch point is the centre, so the shadow sits centred under the finger.
			touch.set(w/2, h/2);
		}


		@Override
		public void onDrawShadow(Canvas canvas) {
			draw.canvas = canvas;
            drender.drawNodeStyle(draw, ns, 0, 0, w, h, draw.viewXform.scale());
			// The canvas is attached only while drawing and cleared afterwards, so the context
			// keeps no reference to the shadow canvas.
			draw.canvas = null;
		}
		
	}

}
