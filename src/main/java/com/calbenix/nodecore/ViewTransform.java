/*
 * Maps model coordinates to screen coordinates with a uniform scale and then a translation, screen
 * = model * _scale + (x, y); the unTransform methods invert this. w and h are the screen size, and
 * recalc derives view, the model-space rectangle now visible; the methods that change scale,
 * offset or size call it, except moveTo with recalc false. Gestures work in two steps: a start
 * method records the pointer position and the current offset and scale, and the matching update
 * method computes new values from those records, so each update needs its own start first.
 * focusBox fits a rectangle to the screen.
 */
package com.calbenix.nodecore;

import android.graphics.RectF;

public class ViewTransform {
    /**
     * Static and shared by all instances; only the gesture updates apply it, while setScale and
     * focusBox do not.
     */
    static public float SCALE_LIMIT = 6;
    public float w, h;
    /**
     * x,y is the screen position of the model origin, and _scale is screen pixels per model unit;
     * every inverse divides by _scale.
     */
    float x, y, _scale;
    public RectF view = new RectF();
    /**
     * Recorded by the start methods and read by the matching update.
     */
    float startX, startY, startScale;
    float origX, origY, origScale;

    public ViewTransform()
    {
        this(10, 10);
    }

    public ViewTransform(float w, float h)
    {
        this.w = w;
        this.h = h;
        _scale = 1;
        x = y = 0;
        recalc();
    }

    public void reset()
    {
        _scale = 1;
        x = y = 0;
        recalc();
    }

    public void setWH( float w, float h )
    {
        this.w = w;
        this.h = h;
        recalc();
    }

    public void setScale( float s )
    {
        _scale = s;
        recalc();
    }

    public float getX() { return x; }
    public float getY() { return y; }

    public float[] transform( float[] out, float x, float y )
    {
        // model to view coordinates
        out[0] = _scale * x + this.x;
        out[1] = _scale * y + this.y;
        return out;
    }

    /**
     * Returns a new array of num floats, where num counts floats, not points (4 means two points);
     * list is left unchanged.
     */
    public float[] transformedList( float[] list, int num, boolean crap )
    {
        float[] out = new float[num];
        transformList(out, list, num);

        for (int i = 0; i < num; i += 2) {
            out[i] = list[i] * _scale + x;
            out[i + 1] = list[i + 1] * _scale + y;
        }
        return out;
    }

    /**
     * num must be even. out may be the same array as list, because each slot is read before it is
     * written.
     */
    public void transformList( float[] out, float[] list, int num )
    {
        for (int i = 0; i < num; i += 2) {
            out[i] = list[i] * _scale + x;
            out[i + 1] = list[i + 1] * _scale + y;
        }
    }
    
    public float transformX( float x )
    {
        return _scale * x + this.x;
    }

    public float transformY( float y )
    {
        return _scale * y + this.y;
    }

    public float[] transform( float[] out, float[] pt )
    {
        out[0] = pt[0] * _scale + x;
        out[1] = pt[1] * _scale + y;
        return out;
    }

    public float[] transform( float[] out, float[] pts, int offs )
    {
        out[0] = pts[offs] * _scale + x;
        out[1] = pts[offs+1] * _scale + y;
        return out;
    }

    /**
     * E.g. with scale 2 and x = 10, screen x 30 maps back to model x 10.
     */
    public float[] unTransform( float x, float y)
    {
        float[] out = { (x - this.x) / _scale, (y - this.y) / _scale };
        return out;
    }

    public float unTransformX( float x )
    {
        return (x - this.x) / _scale;
    }

    public float unTransformY( float y )
    {
        return (y - this.y) / _scale;
    }

    /**
     * Works in place, while unTransformed returns a new array.
     */
    public float[] unTransform( float[] p )
    {
        p[0] = (p[0] - x) / _scale;
        p[1] = (p[1] - y) / _scale;
        return p;
    }

    public float[] unTransformed( float[] p )
    {
        return new float[] { (p[0] - x) / _scale, (p[1] - y) / _scale };
    }

    /**
     * Returns a new rectangle; the void overloads below write in place or into out.
     */
    public RectF transformed( RectF rect )
    {
        return new RectF(
                rect.left * _scale + x,
                rect.top * _scale + y,
                rect.right * _scale + x,
                rect.bottom * _scale + y );
    }

    public void transform( RectF rect )
    {
        rect.left = rect.left * _scale + x;
        rect.top = rect.top * _scale + y;
        rect.right = rect.right * _scale + x;
        rect.bottom = rect.bottom * _scale + y;
    }

    public void transform( RectF out, RectF rect )
    {
        out.left = rect.left * _scale + x;
        out.top = rect.top * _scale + y;
        out.right = rect.right * _scale + x;
        out.bottom = rect.bottom * _scale + y;
    }

    public void unTransform( RectF rect )
    {
        rect.left = (rect.left - x) / _scale;
        rect.top = (rect.top - y) / _scale;
        rect.right = (rect.right - x) / _scale;
        rect.bottom = (rect.bottom - y) / _scale;
    }

    public float scale() {
        return _scale;
    }
    /**
     * view is in model units, so rect must be too.
     */
    public boolean contains( RectF rect )
    {
        return view.contains( rect );
    }

    public void startMove( float x, float y )
    {
        startX = x;
        startY = y;
        origX = this.x;
        origY = this.y;
    }

    /**
     * Offset = original offset + finger displacement, so the content follows the finger one to
     * one.
     */
    public void updateMove( float x, float y ) {

        float nx = x - startX + origX;
        float ny = y - startY + origY;
        moveTo(nx, ny);
    }


    public void startMoveZoom( float x, float y, float dist )
    {
        origScale = _scale;
        startScale = dist;
        startX = x;
        startY = y;
        origX = this.x;
        origY = this.y;
    }

    public void startZoom( float x, float y )
    {
        origScale = _scale;
        startX = x;
        startY = y;
        origX = this.x;
        origY = this.y;
    }

    /**
     * Vertical-drag zoom with ref = 20% of height: dragging up by diff multiplies scale by
     * 1+|diff|/ref, dragging down divides it by 1+diff/ref. With h = 1000, 200 px up gives ×2 and
     * 200 px down ×0.5. The offset is rescaled about the screen centre, so the centre point stays
     * fixed.
     */
    public void updateZoom( float x, float y )
    {
        float ref = h * 0.2f;
        float diff = y - startY;
        float scaleFact = diff / ref;

        if (scaleFact < 0)
            scaleFact = -scaleFact + 1;
        else
            scaleFact = 1 / ( scaleFact + 1 );

        _scale = Math.min(SCALE_LIMIT, origScale * scaleFact);
        this.x = w / 2 + (origX - w / 2) * _scale / origScale;
        this.y = h / 2 + (origY - h / 2) * _scale / origScale;
        recalc();
    }

    public void moveBy(float x, float y)
    {
        moveTo( this.x + x, this.y + y );
    }

    /**
     * Scale is the smaller fit ratio, capped by maxZoom, and the offset centres the box. For
     * w=100, h=50 and a 200×50 box: min(0.5, 1) = 0.5. A zero-width side gives an infinite ratio,
     * so the other side or maxZoom decides.
     */
    public void focusBox( RectF box, float maxZoom )
    {
        _scale = Math.min(w / box.width(), h / box.height());
        if (_scale > maxZoom) _scale = maxZoom;

        x = w / 2 - _scale * box.centerX();
        y = h / 2 - _scale * box.centerY();
        recalc();
    }

    public void focusBox( float l, float t, float r, float b, float maxZoom )
    {
        _scale = Math.min(w / (r - l), h / (b - t));
        if (_scale > maxZoom) _scale = maxZoom;

        x = w / 2 - _scale * (l + r) * 0.5f;
        y = h / 2 - _scale * (t + b) * 0.5f;
        recalc();
    }

    public static void setScaleLimit(float limit )
    {
        SCALE_LIMIT = limit;
    }

    /**
     * Scale follows the ratio of the current finger distance to the starting one, so 100 growing
     * to 200 doubles it. The model point under the start position is kept under the current
     * position x,y.
     */
    public void updateMoveZoom( float x, float y, float val )
    {
        // val is set against the dist given to startMoveZoom
        _scale = Math.min(SCALE_LIMIT, val / startScale * origScale );

        this.x = (origX - startX) * _scale / origScale + x;
        this.y = (origY - startY) * _scale / origScale + y;
        recalc();
    }

    public void moveTo(float nx, float ny) {
        moveTo( nx, ny, true );
    }

    /**
     * With recalc false, view stays stale until recalc runs.
     */
    public void moveTo(float nx, float ny, boolean recalc) {
        x = nx;
        y = ny;
        if (recalc)
            recalc();
    }

    /**
     * view is the model rectangle seen between screen corners (0,0) and (w,h).
     */
    public void recalc()
    {
        view.left = -x / _scale;
        view.right = (-x + w) / _scale;
        view.top = -y / _scale;
        view.bottom = (-y + h) / _scale;
    }
}
