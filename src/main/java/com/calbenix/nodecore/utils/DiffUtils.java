/*
 * Decides whether two node styles or two edge styles count as the same look. Each similar overload
 * compares discrete fields exactly, float fields within floatThresh and ARGB colors within
 * colorThresh, gathers any difference into one flag and returns its negation; the two-argument
 * overloads pass RGBDIFF and 0.1. An RGB-to-CIE L*a*b* conversion and distance sit alongside.
 */
package com.calbenix.nodecore.utils;

import android.graphics.Color;
import android.util.FloatMath;

import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.NodeStyle;

public class DiffUtils {
    private static float tmpA[] = new float[3];
    private static float tmpB[] = new float[3];

    public static float JND = 2.3f;
    /**
     * Default color tolerance in 0–255 channel units, applied to the RGB distance and to the alpha
     * difference separately.
     */
    public static float RGBDIFF = 5.0f;

    /**
     * Piecewise cube root of the L*a*b* conversion: above (6/29)^3 it returns t^(1/3), below it
     * the linear segment t/(3·(6/29)^2) + 4/29, which meets the cube root at the threshold.
     */
    private static float labNonlinear(float t) {
        return (t > FloatMath.pow(6f/29f, 3)) ?
                FloatMath.pow(t, 1f/3f) : (29f*29f/(6f*6f*3f)*t + 4f/29f);
    }

    /**
     * Writes L, a, b into lab[0..2] from the RGB channels, ignoring alpha: channels are scaled to
     * 0–1, mixed into XYZ and divided by a white point of 1 per axis, so white gives Y of 1.0 and
     * L of 100.
     */
    public static void RGBtoLAB(float lab[], int rgb) {
        float xn = 1.0f, yn = 1.0f, zn = 1.0f;

        float r = (float)Color.red(rgb);
        float g = (float)Color.green(rgb);
        float b = (float)Color.blue(rgb);

        r /= 255.0f;
        g /= 255.0f;
        b /= 255.0f;

        float x = (0.412453f*r + 0.357580f*g + 0.180423f*b) / xn;
        float y = (0.212671f*r + 0.715160f*g + 0.072169f*b) / yn;
        float z = (0.019334f*r + 0.119193f*g + 0.950227f*b) / zn;

        float fy = labNonlinear(y);
        lab[0] = 116f*fy - 16f;
        lab[1] = 500f*(labNonlinear(x) - fy);
        lab[2] = 200f*(fy - labNonlinear(z));
    }

    /**
     * Euclidean L*a*b* distance; each call overwrites the shared static tmpA and tmpB.
     */
    private static float colorDistanceLab(int A, int B) {
        RGBtoLAB(tmpA, A);
        RGBtoLAB(tmpB, B);
        float dx = tmpB[0] - tmpA[0];
        float dy = tmpB[1] - tmpA[1];
        float dz = tmpB[2] - tmpA[2];

        return FloatMath.sqrt(dx*dx+dy*dy+dz*dz);
    }

    private static float colorDistanceRGB(int A, int B) {
        float dx = Color.red(A) - Color.red(B);
        float dy = Color.green(A) - Color.green(B);
        float dz = Color.blue(A) - Color.blue(B);

        return FloatMath.sqrt(dx*dx+dy*dy+dz*dz);
    }

    private static float alphaDistance(int A, int B) {
        return Math.abs(Color.alpha(A) - Color.alpha(B));
    }

    private static boolean textDiff(String a, String b) {
        return ((a==null && a!=b) || (a!=null && !a.equals(b)));
    }

    private static boolean floatDiff(float a, float b, float thresh) {
        return (Math.abs(a - b) > thresh);
    }

    /**
     * Two nulls count as equal and exactly one null as different; otherwise only entries 0 and 1
     * are compared, so non-null arrays need at least two.
     */
    private static boolean sizeDiff(float[] a, float[] b, float floatThresh) {
        if (a == null && b == null)
            return false;

        if ((a==null && a!=b) || (a!=null && b==null))
            return true;

        return floatDiff(a[0], b[0], floatThresh) || floatDiff(a[1], b[1], floatThresh);
    }

    /**
     * With the default 5, a red difference of 3 and a green difference of 4 give distance 5, not
     * above 5, so the colors match, whereas an alpha gap of 6 alone already counts as different.
     */
    private static boolean colorDiff(int a, int b, float thresh) {
        float distRGB = colorDistanceRGB(a, b);
        float distAlph = alphaDistance(a, b);

        return distRGB > thresh || distAlph > thresh;
    }

    public static boolean similar(final NodeStyle A, final NodeStyle B) {
        return similar(A, B, RGBDIFF, 0.1f);
    }

    /**
     * result means "differs", so each clause only has to find one difference. Child fill and child
     * padding count only when A's shape is frame-only. The color clause checks A's fill type
     * alone, since differing types were caught earlier; image fills match when they are the same
     * object or have equal paths.
     */
    public static boolean similar(final NodeStyle A, final NodeStyle B, float colorThresh, float floatThresh) {
        boolean result = !(A.anchor == B.anchor && A.defaultWrap == B.defaultWrap && A.shapeClass == B.shapeClass
                && A.shapeId == B.shapeId && A.txtRotate == B.txtRotate && A.justify == B.justify
                && A.lineStyle == B.lineStyle && A.fontId == B.fontId && A.fixedAspect == B.fixedAspect);
        result = (result || A.bgFill.type != B.bgFill.type || (A.getShape().isFrameOnly() && A.childBgFill.type != B.childBgFill.type));

        // For example border widths 1.0 and 1.05 differ by 0.05, within the default 0.1, so they
        // do not make the styles differ.
        result = (result || floatDiff(A.borderWidth, B.borderWidth, floatThresh) || floatDiff(A.textSize, B.textSize, floatThresh)
                || floatDiff(A.padding, B.padding, floatThresh) || floatDiff(A.round, B.round, floatThresh)
                || sizeDiff(A.defaultSize, B.defaultSize, floatThresh)
                || (A.getShape().isFrameOnly() && floatDiff(A.childPadding, B.childPadding, floatThresh)));

        // fill type 0 is a solid color, type 1 an image
        result = (result || colorDiff(A.textColor, B.textColor, colorThresh) || colorDiff(A.borderColor, B.borderColor, colorThresh)
                || (A.bgFill.type == 0 &&
                        colorDiff(A.bgFill.solidColor, B.bgFill.solidColor, colorThresh))
                || (A.bgFill.type == 1 &&
                        !(A.bgFill.img == B.bgFill.img || (A.bgFill.img != null && B.bgFill.img != null && A.bgFill.img.getPath().equals(B.bgFill.img.getPath()))))
                || (A.getShape().isFrameOnly() && ((A.childBgFill.type == 0 &&
                        colorDiff(A.childBgFill.solidColor, B.childBgFill.solidColor, colorThresh))
                || (A.childBgFill.type == 1 &&
                        !(A.childBgFill.img == B.childBgFill.img || (A.childBgFill.img != null && B.childBgFill.img != null && A.childBgFill.img.getPath().equals(B.childBgFill.img.getPath())))))));

        return !result;
    }

    public static boolean similar(final EdgeStyle A, final EdgeStyle B) {
        return similar(A, B, RGBDIFF, 0.1f);
    }

    /**
     * Same pattern as the node-style version; tip[0] and tip[1] are both read, so tip needs at
     * least two entries, and text.pos, text.rot, text.justify, text.place and text.fontId must
     * match exactly.
     */
    public static boolean similar(final EdgeStyle A, final EdgeStyle B, float colorThresh, float floatThresh) {
        boolean result = !(A.lineShape == B.lineShape && A.lineStyle == B.lineStyle
                && A.tipMode == B.tipMode && A.text.pos == B.text.pos && A.text.rot == B.text.rot
                && A.text.justify == B.text.justify && A.text.place == B.text.place && A.text.fontId == B.text.fontId
                && A.tip[0].shape == B.tip[0].shape && A.tip[1].shape == B.tip[1].shape);

        result = (result || floatDiff(A.width, B.width, floatThresh)
                || floatDiff(A.textSize, B.textSize, floatThresh) || floatDiff(A.round, B.round, floatThresh)
                || floatDiff(A.tip[0].offs, B.tip[0].offs, floatThresh) || floatDiff(A.tip[0].size, B.tip[0].size, floatThresh)
                || floatDiff(A.tip[1].offs, B.tip[1].offs, floatThresh) || floatDiff(A.tip[1].size, B.tip[1].size, floatThresh));

        result = (result || (colorDiff(A.color, B.color, colorThresh)
                || colorDiff(A.textColor, B.textColor, colorThresh)));

        return !result;
    }
}
