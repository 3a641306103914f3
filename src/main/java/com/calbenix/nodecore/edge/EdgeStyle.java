/*
 * Holds the look shared by all edges of one style (colors, width, text and tip settings, line
 * shape and dash pattern) and sets up one reusable Paint from those values for each drawing mode.
 * A non-temporary style takes the next id from a static counter, while a temporary one gets -1.
 * copyFrom and sameAs cover the same format fields; the name can optionally be copied but is never
 * compared. getPaint changes and returns the same Paint object on every call, so a caller must
 * finish with one mode before asking for another. DragBuilder draws a preview of a style as a drag
 * shadow.
 */
package com.calbenix.nodecore.edge;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.FloatMath;
import android.view.View;

import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.NodeStyle;

/**
 * Represent visually distinct set of attributes
 * for an edge.
 */
public class EdgeStyle {
	/**
	 * Shared counter: each non-temporary style takes its current value and then increments it. For
	 * example, three new styles created while it is 0 get ids 0, 1 and 2.
	 */
	public static int nextId = 0;
	public int id;

	/**
	 * Edge line color
	 */
	public int color = 0xFF000000;

	/**
	 * Edge line width
	 */
	public float width = 2;

	/**
	 * Edge text color
	 */
	public int textColor = 0xFF000000;

	/**
	 * Edge text size
	 */
	public float textSize = 14f;

	public TextProps text = new TextProps();
	/**
	 * Index 0 is the start tip and 1 is the end tip. The constructor fills both slots, and
	 * copyFrom and sameAs rely on both being set.
	 */
	public TipProps[] tip = new TipProps[2];

	/**
	 * Index into Edge.shapes; getPaint asks that shape whether corners may be rounded.
	 */
	public int lineShape = EdgeShape.STRAIGHT;

	public float round = 0f; //corner rounding radius

	//controls how tips interact with node:
	//NOT_CENTER, START_CENTER, END_CENTER or BOTH_CENTER

	public int tipMode = 0;

	/**
	 * Values for tipMode. BOTH_CENTER equals START_CENTER | END_CENTER (1 | 2 = 3).
	 */
	public static final int NOT_CENTER = 0;
	public static final int START_CENTER = 1;
	public static final int END_CENTER = 2;
	public static final int BOTH_CENTER = 3;

	public int lineStyle = SOLID;

	public String name = "";

	/**
	 * Created only when addPaint is true; getPaint reconfigures and returns this same instance.
	 */
	Paint paint;

	/**
	 * Create set of painting properties
	 * for edges of a certain style, with a new id.
	 */

	public EdgeStyle() {
		this(false);
	}

	public EdgeStyle(EdgeStyle s) {
		// The copy gets its own new id, because this() runs first; the format and the name come
		// from s, but the id does not.
		this();
		copyFrom(s, true);
	}

	public EdgeStyle(boolean tmp) {
		this(tmp, true);
	}

	public EdgeStyle(boolean tmp, boolean addPaint) {
		if (addPaint) {
			paint = new Paint();
			paint.setLinearText(true);
		}
		tip[0] = new TipProps();
		tip[1] = new TipProps();
		// A temporary style leaves the shared counter untouched.
		if (!tmp) {
			id = nextId++;
		} else {
			id = -1;
		}
	}

	/**
	 * Tip and text settings are copied field by field into this style's own objects, so the two
	 * styles never share them. The id is never copied.
	 */
	public void copyFrom(EdgeStyle s, boolean nameToo) {
		color = s.color;
		width = s.width;
		textColor = s.textColor;
		textSize = s.textSize;

		lineShape = s.lineShape;
		lineStyle = s.lineStyle;
		tipMode = s.tipMode;
		round = s.round;

		tip[0].copyFrom(s.tip[0]);
		tip[1].copyFrom(s.tip[1]);
		text.copyFrom(s.text);
		if (nameToo) {
			name = s.name;
		}
	}

	/**
	 * Comparison of style for format (not name)
	 * @param s style to compare
	 * @return true if styles have same format
	 */

	public boolean sameAs(EdgeStyle s) {
		// Compares exactly the fields that copyFrom copies, except the name; floats are compared
		// with ==, so values must match exactly.
		return color == s.color && width == s.width
			&& textColor == s.textColor && textSize == s.textSize
			   && tip[0].sameAs(s.tip[0])
			   && tip[1].sameAs(s.tip[1])
			   && lineShape == s.lineShape
			   && lineStyle == s.lineStyle
			   && text.sameAs(s.text)
			   && tipMode == s.tipMode
			   && round == s.round;
	}

	public void luminanceInvert() {
		color = NodeStyle.luminanceInvertColor(color);
		textColor = NodeStyle.luminanceInvertColor(textColor);
	}

	/**
	 * Dash and dot lengths (on, off) in unscaled units; getPaint multiplies them by scale. For
	 * example, DASHED at scale 2 gives 16 on and 8 off.
	 */
	static float[] dashI = { 8, 4 };
	static float[] dotI = { 2, 2 };

	/**
	 * Create path effect for drawing based on
	 * stylistic choices in this style.
	 * @param mode the use of the paint
	 * @param scale line width scale
	 * @return paint to configure
	 */

	public Paint getPaint(Mode mode, float scale) {
		if (mode == Mode.FILL) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
		} else if (mode == Mode.PATH) {
			PathEffect spe = null;
			DashPathEffect dpe = null;
			CornerPathEffect cpe = null;
			paint.setStyle(Paint.Style.STROKE);
			// Width is rounded to whole pixels: width 2 at scale 1.3 gives 2.6, which becomes 3.
			paint.setStrokeWidth(Math.round(width * scale));
			paint.setColor(color);

			// When this performance flag is off, spe stays null, so setPathEffect below clears any
			// effect left from an earlier call.
			if (DiagramView.performance.PATH_EFFECT) {
				if (lineStyle == DASHED) {
					dpe = new DashPathEffect(new float[] {
						dashI[0] * scale, dashI[1] * scale }, 0f);
				} else if (lineStyle == DOTTED) {
					dpe = new DashPathEffect(new float[] {
						dotI[0] * scale, dotI[1] * scale }, 0f);
				}

				if (round > 0.001f
					&& Edge.shapes[lineShape].canRound()) {

					cpe = new CornerPathEffect(round * scale);
				}

				if (cpe != null && dpe != null) {
					// ComposePathEffect applies its inner effect (the corner rounding) first and
					// then dashes the result.
					spe = new ComposePathEffect(dpe, cpe);
				} else if (cpe != null) {
					spe = cpe;
				} else {
					spe = dpe;
				}
			}
			paint.setPathEffect(spe);
		} else if (mode == Mode.LINE) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.round(width * scale));
			paint.setColor(color);
			paint.setPathEffect(null);
		} else {
			// Any other mode, meaning TEXT, ends up here. The text size is floored: 14 at scale
			// 1.3 gives 18.2, which becomes 18.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0f);
			paint.setTextSize(FloatMath.floor(textSize * scale));
			paint.setColor(textColor);
			paint.setPathEffect(null);
		}

		// Anti-aliasing follows the global performance setting in every mode.
		paint.setAntiAlias(DiagramView.performance.AA);
		return paint;
	}

	public enum Mode {
		LINE, FILL, TEXT, PATH
	};

	public static final int SOLID = 0;
	public final static int DASHED = 1;
	public final static int DOTTED = 2;

	public static class TextProps {
		public TextProps() {
			fontId = 0;
			fontName = null;
			pos = OUT;
			rot = 0;
			justify = 1;
			place = 0;
		}

		public void copyFrom(TextProps t) {
			pos = t.pos;
			rot = t.rot;
			justify = t.justify;
			place = t.place;
			fontId = t.fontId;
			fontName = t.fontName;
		}

		/**
		 * Font selection - set only one.
		 */

		public int fontId;
		public String fontName;

		public int pos;
		public int rot; //0 = no rotation
		public int justify; //0 - left
		//1 - center
		//2 - right

		//text
		//0 - par placed
		//1 - perp placed

		public boolean sameAs(TextProps t) {
			return pos == t.pos && rot == t.rot
				   && justify == t.justify && place == t.place
				   && fontId == t.fontId
				   && (fontName == null ? t.fontName == null : fontName.equals(t.fontName));
		}

		public int place;

		/**
		 * Non-rotated
		 */

		public final static int OUT = 0;

		public final static int ABOVE = 1;

		public static final int BELOW = 2;

		public final static int CENTER = 0;

		public static final int IN = 1;

	}

	/**
	 * Properties of one tip of an edge.
	 */

	public static class TipProps {
		/**
		 * Passed as the offset to the node's getOffset when computing where this tip meets its
		 * node; the default is 1.
		 */
		public float offs;
		public float size;

		public static final float DEFAULT_SIZE = 5f;

		public int shape;

		public void copyFrom(TipProps t) {
			offs = t.offs;
			size = t.size;
			shape = t.shape;
		}

		public boolean sameAs(TipProps t) {
			return offs == t.offs && size == t.size
				   && shape == t.shape;
		}

		public TipProps() {
			offs = 1f;
			size = DEFAULT_SIZE;
			shape = 0;
		}
	}

	/**
	 * Only the start tip's size and offset are printed; for the end tip, only its shape is
	 * printed.
	 */
	@Override
	public String toString() {
		return String.format(
			"EStyle{%d:%s: col-%x txtCol-%x w:%f txtSz:%f tipSz:%f " +
			"offs:%f tipA-%d tipB-%d txtMode:%d line:%d}", id, name, color,
			textColor, width, textSize, tip[0].size,
			tip[0].offs, tip[0].shape,
			tip[1].shape,
			text.pos, lineShape);
	}

	@TargetApi(11)
	public static class DragBuilder extends View.DragShadowBuilder {
		private EdgeStyle es;
		private DiagramRenderer drender;
		private int w, h;
		private DiagramView.DrawContext draw;

		public DragBuilder(EdgeStyle es, DiagramRenderer drender, int w,
						   int h, float scale) {
			super();

			this.w = w;
			this.h = h;
			this.es = es;
			this.drender = drender;
			// The context starts with no canvas; onDrawShadow attaches one only for the length of
			// one draw.
			draw = new DiagramView.DrawContext(null, new ViewTransform(), 0);
			draw.viewXform.setScale(scale);
		}

		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			size.
				set(w, h);
			// The touch point is the shadow's center, using integer division: w = 101 gives 50.
			touch.
				set(w / 2, h /
									2);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			draw.canvas = canvas;
			drender.drawEdgeStyle(draw, es, 0, 0, w, h, draw.viewXform.scale());
			draw.canvas = null;
		}

	}

}
