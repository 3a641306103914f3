package com.calbenix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.Button;

/**
 * Draws a simple color swatch rectangle.
 */
public class ColorButton extends Button
{
	/**
	 * These are shared by every instance, so onDraw sets their colours right before each use.
	 */
	private static Paint BORDER_PAINT;
	private static Paint FILL_PAINT;

	int _color = 0;

	/**
	 * Some internal painting offset.
	 */
	public int pad = 2;

	/**
	 * True to show the button's default text.
	 */
	public boolean textVisible = true;

	private int tlCol = 0;
	private int brCol = 0;

	/**
	 * Calculates the gray-scale brightness of an <b>ARGB</b> color.
	 * @param col The color.
	 * @param nonVisibleBrightness What you want the brightness to be if the color is fully transparent.
	 * @return A representation of the perceptual brightness, between 0 and 1.
	 */
	public static float calcBrightness(int col, float nonVisibleBrightness)
	{
		// The weights sum to 1.0, so white gives 1 and black gives 0. Pure red gives sqrt(.241),
		// about 0.49.
		float br = FloatMath.sqrt(Color.red(col) * Color.red(col) * .241f + Color.green(col) * Color.green(col) * .691f + Color.blue(col) * Color.blue(col) * .068f) / 255;
		float alph = Color.alpha(col) / 255f;
		// Alpha blends toward the fallback. At alpha 0 the result is exactly nonVisibleBrightness.
		return alph * br + (1 - alph) * nonVisibleBrightness;
	}

	static
	{
		BORDER_PAINT = new Paint();
		BORDER_PAINT.setColor(Color.WHITE);
		BORDER_PAINT.setStyle(Paint.Style.STROKE);
		BORDER_PAINT.setStrokeWidth(1);
		FILL_PAINT = new Paint();
		FILL_PAINT.setStyle(Paint.Style.FILL);
	}

	/**
	 * Creates by code constructor.
	 * @param ctx This application's context.
	 */
	public ColorButton(Context ctx)
	{
		super(ctx);
		init();
	}

	/**
	 * Creates a new button using XML attributes.
	 * @param ctx This application's context.
	 * @param attrs The XML tag.
	 */
	public ColorButton(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		init();
	}

	/**
	 * Creates a new button using XML attributes.
	 * @param ctx This application's context.
	 * @param attrs The XML tag.
	 */
	public ColorButton(Context ctx, AttributeSet attrs, int defStyle)
	{
		super(ctx, attrs, defStyle);
		init();
	}

	private void init()
	{
		setBackgroundColor(Color.TRANSPARENT); //no background like normal buttons
	}

	/**
	 * <em>VERY LIKELY INTERNAL CALL</em> 
	 * 
	 * For drawing the button's swatch. Clip region is not considered. Intended for (indirect) painting instantiation by Android OS.
	 * @param c Canvas to paint on.
	 * 
	 */
	@Override
	protected void onDraw(Canvas c)
	{
		int w = getWidth(), h = getHeight();
		int p = pad;

		FILL_PAINT.setColor(_color);
		// The fill is inset by pad on every side. With pad 0 it covers the whole view.
		c.drawRect(p, p, w - p, h - p, FILL_PAINT);

		BORDER_PAINT.setColor(tlCol);
		c.drawLine(p, p, w - p - 1, p, BORDER_PAINT); // top
		c.drawLine(p, p, p, h - p - 1, BORDER_PAINT); // left
		BORDER_PAINT.setColor(brCol);
		// Equal left and right edges make this a one-pixel vertical stroke.
		c.drawRect(w - p - 1, p + 1, w - p - 1, h - p - 1, BORDER_PAINT); // right
		c.drawRect(p, h - p - 1, w - p - 1, h - p - 1, BORDER_PAINT); // bottom

		if (textVisible)
		{
			super.onDraw(c);
		}
	}

	/**
	 * Sets button's color (including transparency).
	 * @param color The new color.
	 */
	public void setColor(int color)
	{
		_color = color;
		// border color
		int light = 127;
		// light source
		tlCol = Color.rgb(Color.red(color) / 2 + light, Color.green(color) / 2 + light, Color.blue(color) / 2 + light);
		// dark shadow
		brCol = Color.rgb(Color.red(tlCol) / 4, Color.green(tlCol) / 4, Color.blue(tlCol) / 4);

		// The fallback .1 means a fully transparent colour counts as dark and gets white text.
		if (ColorButton.calcBrightness(color, .1f) < .5) // choose a contrasting text color
		{
			setTextColor(Color.WHITE);
		}
		else
		{
			setTextColor(Color.BLACK);
		}
		invalidate(); // redraw with the new color
	}
}
