/*
 * Buffers lines, circles and rectangles and then draws them all with a single paint in one draw
 * call. Rectangles go into a list of RectF objects that outlives clear(), so later puts overwrite
 * existing objects in place instead of allocating new ones.
 */
package com.calbenix.nodecore;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.utils.FloatNDynArray;

import java.util.ArrayList;

/* buffered lines, circles and rects, drawn in one go; rects are reused between clears */
public class SimpleDrawBuffer {
    FloatNDynArray lines;
    FloatNDynArray circles;
    ArrayList<RectF> rects;
    /**
     * Count of live rectangles at the front of rects; entries past this index are spare objects
     * kept for reuse, and draw() never reaches them.
     */
    int numRects = 0;

    public SimpleDrawBuffer() {
        lines = new FloatNDynArray(4);
        circles = new FloatNDynArray(3);
        rects = new ArrayList<>();
    }

    public void draw(Canvas c, Paint p) {
        for(int i = 0; i < lines.size(); i++) {
            // Each stored array holds one segment as start x, start y, end x, end y, so every
            // drawLines call draws one line.
            c.drawLines(lines.get(i),p);
        }
        for(int i = 0; i < circles.size(); i++) {
            float[] t = circles.get(i);
            c.drawCircle(t[0],t[1],t[2],p);
        }
        for(int i = 0; i < numRects; i++) {
            c.drawRect(rects.get(i),p);
        }
    }

    public void putLine(float sx, float sy, float ex, float ey) {
        float[] t = lines.add();
        t[0] = sx; t[1] = sy; t[2] = ex; t[3] = ey;
    }

    public void putCircle(float cx, float cy, float r) {
        float[] t = circles.add();
        t[0] = cx; t[1] = cy; t[2] = r;
    }

    public void putRect(RectF r) {

        // Example: 3 rects stored and numRects reset to 0 by clear(), so the next put overwrites
        // index 0 and numRects becomes 1; only when all stored rects are in use is a copy
        // appended.
        if(numRects >= rects.size()) {
            rects.add(new RectF(r));
            numRects = rects.size();
        } else {
            rects.get(numRects).set(r);
            numRects++;
        }
    }

    public void putRect(float left, float top, float right, float bottom) {
        if(numRects >= rects.size()) {
            rects.add(new RectF(left, top, right, bottom));
            numRects = rects.size();
        } else {
            rects.get(numRects).set(left,top,right,bottom);
            numRects++;
        }
    }

    /**
     * The rect list itself is kept so later puts can overwrite its objects.
     */
    public void clear() {
        circles.clear();
        lines.clear();
        numRects = 0;
    }
}
