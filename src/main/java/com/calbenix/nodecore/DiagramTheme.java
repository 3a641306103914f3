/*
 * Keeps a color and a numeric value for each highlight kind, indexed by the int constants, plus
 * dash patterns. getPaint reconfigures one shared Paint for a requested kind, so callers must
 * finish with it before the next call. setDeviceScale rebuilds the defaults, scales them, and is
 * what creates the dash effects, which stay null until it runs. A new background color flips the
 * text color so text stays readable.
 */
package com.calbenix.nodecore;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

public class DiagramTheme {
    public static final int DEFAULT_BG  = 0;
    public static final int SELECTED_FRAME = 1;
    public static final int SELECT_MODE = 2;
    public static final int SELECTED_NODE = 3;
    public static final int SELECTED_EDGE = 4;
    public static final int ACTIVE = 5;
    public static final int CONTROL_PT = 6;
    public static final int HOVER = 7;
    public static final int EDGE_PRV = 8;
    public static final int EDGE_LOCK = 9;
    public static final int SNAP = 10;
    public static final int TEXT = 11;
    public static final int SELECTION = 12;

    /**
     * Sizes both arrays. A new kind needs an index below this count and this value raised.
     */
    public static final int NUM_FIELDS = 13;

    public float SELECT_PADDING;
    public float[] selectNodeDash = new float[2];
    public float[] hoverDash = new float[2];

    private int[] colors;
    private float[] values;

    public DashPathEffect selectNodeEffect;
    public DashPathEffect hoverEffect;

    /**
     * Reused on every getPaint call. Style, path effect, antialiasing, color and size are all
     * overwritten each time.
     */
    Paint paint;

    public DiagramTheme() {
        paint = new Paint();
        setDefaults();
    }

    public void setDefaults() {
        SELECT_PADDING = 1f;
        selectNodeDash[0] = 16f;
        selectNodeDash[1] = 8f;
        hoverDash[0] = 12f;
        hoverDash[1] = 12f;

        // New arrays discard earlier setAlpha or setDefaultBgColor changes. Since setDeviceScale
        // calls this method, scaling resets them as well.
        colors = new int[NUM_FIELDS];
        values = new float[NUM_FIELDS];

        colors[DEFAULT_BG] = 0xffffffff;
        values[DEFAULT_BG] = 0f;

        colors[SELECTED_FRAME] = 0x33ffee00;
        values[SELECTED_FRAME] = 4f;

        colors[SELECT_MODE] = 0x55ffee00;
        values[SELECT_MODE] = 4f;

        colors[SELECTED_NODE] = 0x99eecc00;
        values[SELECTED_NODE] = 3f;

        colors[SELECTED_EDGE] = 0x99eecc00;
        values[SELECTED_EDGE] = 4f;

        colors[ACTIVE] = 0xffff6600;
        values[ACTIVE] = 1f;

        colors[CONTROL_PT] = 0xffff6600;
        values[CONTROL_PT] = 1f;

        colors[HOVER] = 0xff00aaff;
        values[HOVER] = 2f;

        colors[EDGE_PRV] = 0x99003366;
        values[EDGE_PRV] = 2f;

        colors[EDGE_LOCK] = 0xbb00eeaa;
        values[EDGE_LOCK] = 2f;

        colors[SNAP] = 0xaa88ff00;
        values[SNAP] = 1.5f;

        colors[TEXT] = 0xFF000000;
        values[TEXT] = 14f;

        colors[SELECTION] = 0xffffcc22;
        values[SELECTION] = 1f;
    }

    public void setDefaultBgColor(int color) {
        colors[DEFAULT_BG] = color;
        adaptToBgColor(color);
    }

    public void adaptToBgColor(int color) {
        float[] c = new float[3];
        Color.colorToHSV(color, c);
        // HSV value is brightness from 0 to 1. For example, a background at value 0.3 gives white
        // text, and one at 0.8 gives black.
        if (c[2] < .5f) {
          colors[TEXT] = 0xFFFFFFFF;
        } else {
            colors[TEXT] = 0xFF000000;
        }
    }

    public void setAlpha(int which, int alpha) {
        int c = colors[which];
        // Keeps the RGB channels and replaces only alpha, which Color.argb takes as 0 to 255.
        colors[which] = Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c));
    }

    public Paint getPaint(int mode) {
        if (mode == DEFAULT_BG || mode == SELECTED_FRAME || mode == SELECT_MODE) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else if (mode == TEXT)  {
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        // Dashes are used only when performance allows path effects. Otherwise any previous effect
        // is cleared, so dashes from an earlier kind don't carry over.
        if (mode == SELECTED_NODE  && DiagramView.performance.PATH_EFFECT) {
            paint.setPathEffect(selectNodeEffect);
        } else if (mode == HOVER  && DiagramView.performance.PATH_EFFECT) {
            paint.setPathEffect(hoverEffect);
        } else {
            paint.setPathEffect(null);
        }

        paint.setAntiAlias(DiagramView.performance.AA);

        paint.setColor(colors[mode]);

        // The same value slot means text size for TEXT and stroke width for every other kind.
        if (mode == TEXT) {
            paint.setTextSize(values[mode]);
        } else {
            paint.setStrokeWidth(values[mode]);
        }

        return paint;
    }

    public int getColor(int mode) { return colors[mode]; }

    public float getValue(int mode) { return values[mode]; }

    public void setDeviceScale(float scale) {
        // Resetting first keeps scaling from compounding: calling with scale 2 twice still gives
        // 2x, not 4x.
        setDefaults();

        SELECT_PADDING *= scale;

        selectNodeDash[0] = selectNodeDash[0] * scale;
        selectNodeDash[1] = selectNodeDash[1] * scale;
        hoverDash[0] = hoverDash[0] * scale;
        hoverDash[1] = hoverDash[1] * scale;

        selectNodeEffect = new DashPathEffect(selectNodeDash, 0f);
        // The negative phase shifts where the hover dash pattern starts, by 2 pixels per unit of
        // scale.
        hoverEffect = new DashPathEffect(hoverDash, -2f * scale);

        for (int i = 0; i < values.length; i++) {
            // Values are rounded to whole pixels. For example, SNAP 1.5 at scale 1 becomes 2, and
            // TEXT 14 at scale 1.5 becomes 21. SELECT_PADDING and the dash lengths are not
            // rounded.
            values[i] = Math.round(values[i] * scale);
        }
    }
}
