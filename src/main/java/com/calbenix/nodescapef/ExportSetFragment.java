/*
 * Export settings screen whose rendering adds a watermark to every exported bitmap. setSizeText
 * shows the output pixel size and adds a note when the area exceeds BIGLIMIT. render scales and
 * pads the diagram extents, draws the diagram into a bitmap that has a strip for the corner
 * watermark along its bottom, and then calls renderWatermark. Above BIGLIMIT, renderWatermark also
 * draws a large translucent mark over the centre. drawBackedText draws every watermark string as a
 * white-haloed black label on the shared Paint.
 */
package com.calbenix.nodescapef;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.StandardRenderer;
import com.calbenix.nodecore.ViewTransform;

public class ExportSetFragment extends com.calbenix.diagram.ExportSetFragment {
       
    public static final long BIGLIMIT = 1000000;
    private static final int WATERMARK_W = 240;
    private static final int WATERMARK_H = 60;
    private static final int WATERMARK_PAD = 10;
    private static final float BIGWATER_SCALE = 0.45f;
    
    public ExportSetFragment() { super(); }
    
    @Override
    public void setSizeText(float scale) {
        String post = "";
        // Example: sX=400, sY=300, mPadding=10. At scale 2 this gives 820 x 620 = 508400, so no
        // note. At scale 3 it gives 1220 x 920 = 1122400, which is over the limit, so the note is
        // appended.
        if(((sX * scale) + (mPadding * 2.0f)) * ((sY * scale) + (mPadding * 2.0f)) > BIGLIMIT) {
            post = " " + getResources().getString(R.string.extra_watermark);
        }
        sizeinfo.setText(String.format("%d x %d" + post,
                (int)((sX * scale) + (mPadding * 2.0f)),
                (int)((sY * scale) + (mPadding * 2.0f))));
    }
    
    @Override
    public Bitmap render(float scale, boolean transpBG, RectF extents, float padding) {
        DiagramRenderer dr = new StandardRenderer();
        
        // Mutates the caller's RectF into scaled pixel space, then grows it by padding on every
        // side.
        extents.left *= scale;
        extents.top *= scale;
        extents.right *= scale;
        extents.bottom *= scale;
        extents.inset(-padding, -padding);
        
        // The transform is 2 units larger than the padded extents and shifted by one extra unit on
        // each axis.
        ViewTransform tmp = new ViewTransform((extents.width() + 2.0f), (extents.height() + 2.0f));
        tmp.setScale(scale);
        tmp.moveTo(-extents.left - 1.0f, -extents.top - 1.0f);
        
        // Example: extents 0..100 by 0..50 at scale 2 with padding 10 gives 220 x 120. The width
        // rises to the 260 minimum that fits the corner mark, and the height becomes 120 + 60 + 10
        // = 190.
        Bitmap out = Bitmap.createBitmap(Math.max(WATERMARK_W + (WATERMARK_PAD * 2), (int)extents.width()),
                                         (int)extents.height() + WATERMARK_H + WATERMARK_PAD,
                                         Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        
        int col = dc.diagram.bgColor;
        // Clears only the alpha byte, keeping the RGB. The original colour is saved in col and
        // restored after drawing.
        if(transpBG) dc.diagram.bgColor &= 0x00FFFFFF;
        c.drawColor(dc.diagram.bgColor);
        // The visible set is recomputed for the export transform before drawing, then again with
        // the no-argument form once drawing is done.
        dc.updateVisible(tmp);
        DiagramView.DrawContext draw = new DiagramView.DrawContext(c, tmp, dc.diagram.bgColor);
        draw.setInteractive(false);
        dr.draw(draw, dc);
        if(transpBG) dc.diagram.bgColor = col;
        dc.updateVisible();
        
        renderWatermark(scale, c, extents);
        
        return out;
    }
    
    public void renderWatermark(float scale, Canvas c, RectF extents) {
        BitmapFactory.Options bitOpts = new BitmapFactory.Options();
        Resources r = com.calbenix.diagram.DiagramApp.appContext.getResources();
        Bitmap pic = BitmapFactory.decodeResource(r, R.drawable.wmarkcorner, bitOpts);
        
        // Places the mark in the strip below the diagram, right-aligned with a 10-pixel margin.
        RectF wmarkRect = new RectF(extents.width() - WATERMARK_W - WATERMARK_PAD,
                                    extents.height(), 
                                    extents.width() - WATERMARK_PAD,
                                    extents.height() + WATERMARK_H);
        
        // For narrow images the mark is shifted right to keep the left margin. Example: width 220
        // gives left -30, which becomes 10, and right 250, fitting the 260-wide bitmap.
        if(wmarkRect.left < WATERMARK_PAD) {
            float offs = WATERMARK_PAD - wmarkRect.left;
            wmarkRect.left = WATERMARK_PAD;
            wmarkRect.right += offs;
        }
        
        // The icon is a square as tall as the strip. The text area starts 6 pixels to its right
        // and 6 pixels lower.
        RectF iconRect = new RectF(wmarkRect.left, wmarkRect.top, wmarkRect.left + wmarkRect.height(), wmarkRect.bottom);
        RectF txtRect = new RectF(wmarkRect.left + iconRect.width() + 6.0f, wmarkRect.top + 6.0f, wmarkRect.right, wmarkRect.bottom);
        float txbord = 4.0f;
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(txtRect.height() * 0.35f);
        p.setTextAlign(Paint.Align.LEFT);
        drawBackedText(c, r.getString(R.string.made_with), txtRect.left, txtRect.top + (txtRect.height() * 0.35f) - p.descent(), p, txbord, 0xFF);
        
        p.setTextSize(txtRect.height() * 0.6f);
        drawBackedText(c, r.getString(R.string.app_name), txtRect.left, txtRect.bottom - p.descent(), p, txbord, 0xFF);
        
        // Opaque white resets the paint alpha left by drawBackedText, so the icon bitmap is drawn
        // at full opacity.
        p.setColor(Color.WHITE);
        c.drawBitmap(pic, null, iconRect, p);
        
        if((extents.width() * extents.height()) > BIGLIMIT) {
            float cx = extents.width() / 2.0f;
            float cy = extents.height() / 2.0f;

            float w = extents.width() * BIGWATER_SCALE;
            float h = extents.height() * BIGWATER_SCALE;

            // The centre mark is clamped towards a square. Example: 2000 x 1000 gives 900 x 450, a
            // ratio of 2, so w becomes 450. 3000 x 500 gives 1350 x 225, a ratio of 6, so w
            // becomes 225 x 3.6 = 810.
            if(w > h) {
                if((w / h) > 2.4f) {
                    w = h * ((w / h) - 2.4f);
                } else {
                    w = h;
                }
            } else {
                if((h / w) > 2.4f) {
                    h = w * ((h / w) - 2.4f);
                } else {
                    h = w;
                }
            }

            wmarkRect.set(cx - (w / 2.0f),
                          cy - (h / 2.0f),
                          cx + (w / 2.0f),
                          cy + (h / 2.0f));
            // Halo width and text gap grow with the mark's height past 200 and 300 pixels, and
            // never shrink below their base values.
            txbord *= Math.max(wmarkRect.height() / 200.0f, 1.0f);
            
            final float PIC_PROP = 0.56f;
            float secpad = 6.0f;
            secpad *= Math.max(1, wmarkRect.height() / 300.0f);
            // The icon takes 56% of the width, centred, and the top 56% of the height. The text
            // sits below it.
            iconRect.set(wmarkRect.left + (wmarkRect.width() * ((1.0f - PIC_PROP) / 2.0f)),
                         wmarkRect.top,
                         wmarkRect.right - (wmarkRect.width() * ((1.0f - PIC_PROP) / 2.0f)),
                         wmarkRect.top + (wmarkRect.height() * PIC_PROP));
            txtRect.set(wmarkRect.centerX(),
                        wmarkRect.top + (wmarkRect.height() * PIC_PROP) + secpad,
                        wmarkRect.right,
                        wmarkRect.bottom);
            
            pic.recycle();
            pic = BitmapFactory.decodeResource(r, R.drawable.wmarkoverlay, bitOpts);
            // The paint alpha of 0x24 makes the overlay bitmap faint.
            p.setColor(Color.argb(0x24, 0xFF, 0xFF, 0xFF));
            c.drawBitmap(pic, null, iconRect, p);
            
            p.setTextSize(txtRect.height() * 0.6f);
            // Stretches the glyphs horizontally by the mark's aspect ratio. The text is centred,
            // so txtRect.left is the mark's centre x.
            p.setTextScaleX(wmarkRect.width() / wmarkRect.height());
            p.setTextAlign(Paint.Align.CENTER);
            drawBackedText(c, r.getString(R.string.app_name), txtRect.left, txtRect.top + (txtRect.height() * 0.6f) - p.descent(), p, txbord, 0x18);
            
            p.setTextSize(txtRect.height() * 0.35f);
            p.setTextScaleX(wmarkRect.width() / wmarkRect.height());
            drawBackedText(c, r.getString(R.string.free), txtRect.left, txtRect.bottom - p.descent(), p, txbord, 0x18);
        }
    }
    
    /**
     * Leaves the paint with FILL style, zero stroke width and a black colour at the given alpha,
     * which later callers overwrite as needed.
     */
    public void drawBackedText(Canvas c, String txt, float x, float y, Paint p, float size, int alpha) {
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        
        p.setColor(Color.argb(alpha, 0xFF, 0xFF, 0xFF));
        p.setStrokeWidth(size);
        c.drawText(txt, x, y, p);
        
        p.setStrokeWidth(0.0f);
        p.setColor(Color.argb(alpha, 0x00, 0x00, 0x00));
        p.setStyle(Paint.Style.FILL);
        c.drawText(txt, x, y, p);
    }
    
}
