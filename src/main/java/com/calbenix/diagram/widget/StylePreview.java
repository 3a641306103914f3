/*
 * Renders one node style or one edge style as a sample, on the active diagram's background colour
 * and inside padding taken from a static Settings. The first StylePreview built creates that
 * Settings from the device scale, and NodeSizeField.Preview reads it too. The view redraws every
 * 100 ms for as long as the diagram's image store reports loading at the draw's start time.
 */
package com.calbenix.diagram.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.StandardRenderer;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.ui.Utils;

public class StylePreview extends View
{
    public static class Settings
    {
        public float STYLE_PADDING = 5;
        public float SCALE = 2;

        /**
         * SCALE is at least 1, and the padding is multiplied by it: scale 3 gives SCALE 3 and
         * padding 15. A second call multiplies the padding again, so call this once.
         */
        public void setDeviceScale(float scale)
        {
            SCALE = Math.max(1, scale);
            STYLE_PADDING *= SCALE;
        }
    }

    public static Settings settings = null;

    DiagramView.DrawContext draw = null;
    DiagramRenderer rend = null;
    NodeStyle ns;
    EdgeStyle es;
    float W;
    float H;

    public StylePreview(Context context, AttributeSet attr)
    {
        super(context, attr);
        rend = new StandardRenderer();
        draw = new DiagramView.DrawContext(null, new ViewTransform(), 0);

        if (settings == null)
        {
            settings = new Settings();
            settings.setDeviceScale(Utils.getDeviceScale(context));
        }
    }

    /**
     * Setting one kind of style clears the other, so onDraw draws at most one. Neither setter
     * invalidates the view.
     */
    public void setStyle(NodeStyle ns)
    {
        es = null;
        this.ns = ns;
    }

    public void setStyle(EdgeStyle es)
    {
        ns = null;
        this.es = es;
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        if (w != ow || h != oh)
        {
            // Drawing area inside the padding; the view transform is given the same size.
            W = w - settings.STYLE_PADDING * 2;
            H = h - settings.STYLE_PADDING * 2;
            draw.viewXform.setWH(W, H);
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        long start = SystemClock.uptimeMillis();

        Diagram dgram = DiagramApp.getActiveDiagram().diagram;
        int bgCol = dgram.bgColor;

        canvas.drawColor(bgCol);
        draw.bgColor = bgCol;
        draw.canvas = canvas;
        if (ns != null)
        {
            rend.drawNodeStyle(draw, ns, settings.STYLE_PADDING, settings.STYLE_PADDING, W, H, settings.SCALE);
        }
        else if (es != null)
        {
            rend.drawEdgeStyle(draw, es, settings.STYLE_PADDING, settings.STYLE_PADDING, W, H, settings.SCALE);
        }


        // Redraw again shortly while images are still loading
        if(dgram.imgStore.wasLoadingAt(start))
        {
            // Redraws repeat until the image store no longer reports loading.
            postInvalidateDelayed(100);
        }

        // The canvas is released after each frame.
        draw.canvas = null;
    }
}
