/*
 * Keeps shared tuning state in static singletons (Settings, Theme, Performance) that initSettings
 * builds once and calcDevice scales to the screen density. Each constructor calls init, which runs
 * that setup only while settings is still null, then creates a renderer, a DiagramContext holding
 * the diagram, view transform and editor, and an input dispatcher. Touch, generic motion, drag and
 * size events all go to the dispatcher. onDraw fills a reused DrawContext, lets the renderer draw,
 * stacks status lines at the top centre, adds the dispatcher's overlay and, during drag-and-drop,
 * outlines the whole view.
 */
package com.calbenix.nodecore;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.nodecore.tip.Tip;
import com.calbenix.nodecore.utils.FontStore;
import com.calbenix.nodecore.utils.ImageStore;

/**
 * This is the main UI element associated with a diagram.
 * 
 * Diagram itself is just a data structure.  This UI element handles user
 * input and is responsible for drawing all the graphical elements.
 */
public class DiagramView extends View 
{
    /**
     * PorterDuff SRC makes drawn pixels replace the destination pixels, alpha included, instead of
     * blending over them.
     */
    public static final PorterDuffXfermode replaceMode = 
        new PorterDuffXfermode(PorterDuff.Mode.SRC);

    // android-specific    
    public static int DPI = 160;  

    /**
     * Interaction distances; after setDeviceScale they are in device pixels rather than
     * density-independent units.
     */
    public static class Settings 
    {
        /**
         * Seven flags, all on by default; setDefaults leaves them untouched.
         */
        public boolean [] snapCtrl = new boolean[] 
            { true,true,true,true, true,true,true };

        public float MOVE_THRESHOLD, CTRL_RANGE, MOVE_HANDLE_DIST; // device pixels
        public float EDGE_RANGE, SNAP_DISTANCE; // device pixels
        public float DRAG_HILITE_WIDTH, SELECT_SLOP; // device pixels  
        public boolean snapNode = true;
        public boolean SNAP_ON = true, SNAP_ACTIVE = false, SELECT_ADD=true; 
        public boolean SYM_NODE_RESIZE = true, WIRE_MODE_NODE = true, SHOW_MOVE_HANDLE=true;
        /**
         * setDiagram and frameAll use this as the starting view scale, so a fresh diagram opens at
         * the density factor.
         */
        public float DEVICE_SCALE = 1f;
        
        public Settings() { setDefaults(); }
        
        /**
         * Restores only the fields listed here; snapNode, SYM_NODE_RESIZE, snapCtrl and
         * DEVICE_SCALE keep whatever they hold.
         */
        public void setDefaults() 
        {   
            MOVE_THRESHOLD = 5;
            EDGE_RANGE = 10;
            CTRL_RANGE = 12; 
            MOVE_HANDLE_DIST = 40; 
            SNAP_DISTANCE = 10;   
            DRAG_HILITE_WIDTH = 8;
            SELECT_SLOP = 10;

            SNAP_ON = true;
            SNAP_ACTIVE = false;
            SELECT_ADD = true;
            WIRE_MODE_NODE = true;    
            SHOW_MOVE_HANDLE = true;         
        }

        /**
         * Starts from the defaults so repeated calls do not compound. With cdpi 0.75, EDGE_RANGE
         * 7.5 is raised to the floor of 8 and CTRL_RANGE 9 to 10, while MOVE_THRESHOLD becomes
         * 3.75 with no floor. With cdpi 2, EDGE_RANGE is 20, CTRL_RANGE 24 and MOVE_HANDLE_DIST
         * 80.
         */
        public void setDeviceScale(float cdpi)
        {
            setDefaults();
            DEVICE_SCALE = cdpi;
            MOVE_THRESHOLD *= cdpi;
            EDGE_RANGE = Math.max(EDGE_RANGE*cdpi,8);
            CTRL_RANGE = Math.max(CTRL_RANGE*cdpi,10);
            MOVE_HANDLE_DIST = Math.max(MOVE_HANDLE_DIST*cdpi,14);
            SNAP_DISTANCE *= cdpi;
            SELECT_SLOP *= cdpi;
            DRAG_HILITE_WIDTH *= cdpi;
        }
    }
    /**
     * Stays null until initSettings runs; theme and performance below follow the same rule.
     */
    public static Settings settings = null;

    /**
     * Colour and size table indexed by the constants below, plus one Paint that getPaint
     * reconfigures for each index.
     */
    public static class Theme 
    {
        public static final int SELECTION=0, SELECTED_FRAME=1, SELECT_MODE=2;
        public static final int SELECTED_NODE=3, SELECTED_EDGE=4;
        public static final int ACTIVE=5, CONTROL_PT=6, HOVER=7;
        public static final int EDGE_PRV=8, EDGE_LOCK=9, SNAP=10, TEXT=11;

        /**
         * Must match the count of indices above (0 to 11), since it sizes both arrays.
         */
        public static final int NUM_FIELDS=12;     

        private int[] colors;
        private float[] values;
        public float SELECT_PADDING; // device pixels
        /**
         * getPaint returns this same object each time, so a caller's changes last until the next
         * getPaint. getPaint never resets text alignment, so a CENTER set in onDraw persists for
         * every later caller.
         */
        Paint paint = new Paint();
        public float [] selectNodeDash = new float[2];
        public float [] hoverDash = new float[2];
        /**
         * Null until setDeviceScale builds them; a null effect makes getPaint draw solid lines.
         */
        public DashPathEffect selectNodeEffect, hoverEffect;    

        public Theme() { setDefaults(); }

        /**
         * Allocates fresh arrays, so earlier setAlpha or adaptToBgColor changes are lost. The TEXT
         * entry is a text size; all other values are stroke widths.
         */
        public void setDefaults() 
        {
            SELECT_PADDING = 1;            
            selectNodeDash[0]=16; selectNodeDash[1]=8;
            hoverDash[0]=12; hoverDash[1]=12;

            colors = new int[NUM_FIELDS];
            values = new float[NUM_FIELDS];

            colors[SELECTED_FRAME] = 0x33ffee00;
            values[SELECTED_FRAME] = 4;
            colors[SELECT_MODE] = 0x55ffee00;
            values[SELECT_MODE] = 4;
            colors[SELECTED_NODE] = 0x99eecc00;
            values[SELECTED_NODE] = 3;
            colors[SELECTED_EDGE] = 0x99eecc00;
            values[SELECTED_EDGE] = 4;
            colors[ACTIVE] = 0xffff6600;
            values[ACTIVE] = 1;
            colors[CONTROL_PT] = 0xffff6600;
            values[CONTROL_PT] = 1;
            colors[HOVER] = 0xff00aaff;
            values[HOVER] = 2;
            colors[EDGE_PRV] = 0x99003366;
            values[EDGE_PRV] = 2;
            colors[EDGE_LOCK] = 0xbb00eeaa;
            values[EDGE_LOCK] = 2;
            colors[SNAP] = 0xaa88ff00;
            values[SNAP] = 1.5f;
            colors[SELECTION] = 0xffffcc22;  
            values[SELECTION] = 1;        
            colors[TEXT] = 0xff000000;
            values[TEXT] = 14.0f;
        }

        /**
         * Uses the HSV brightness of the background: 0xff202020 has brightness about 0.13, so text
         * turns white. Only the TEXT colour changes.
         */
        public void adaptToBgColor(int bg)
        {
            float[] hsv = new float[3];
            Color.colorToHSV(bg, hsv);
            if (hsv[2] < 0.5f)
                // dark bg, use light contrast color
                colors[TEXT] = 0xffffffff;                             
            else
                // light bg, use dark contrast color
                colors[TEXT] = 0xff000000;      
        }

        /**
         * Keeps the RGB channels and swaps in the new alpha, 0 to 255.
         */
        public void setAlpha(int cleid, int alpha)
        {
            int clr = colors[cleid];
            colors[cleid] = Color.argb(alpha, Color.red(clr), Color.green(clr), Color.blue(clr));
        }

        /**
         * SELECTED_FRAME and SELECT_MODE are filled and stroked, TEXT is filled, and every other
         * index is stroked only. Reads DiagramView.performance, so initSettings must have run
         * first.
         */
        public Paint getPaint(int cleid)
        {
            if (cleid == SELECTED_FRAME || cleid == SELECT_MODE)
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            else 
            if (cleid == TEXT) 
                paint.setStyle(Paint.Style.FILL);
            else 
                paint.setStyle(Paint.Style.STROKE);

            if (cleid == Theme.SELECTED_NODE && 
                DiagramView.performance.PATH_EFFECT)
                paint.setPathEffect(selectNodeEffect);
            else
            if (cleid == Theme.HOVER && 
                DiagramView.performance.PATH_EFFECT)
                paint.setPathEffect(hoverEffect);
            else
                paint.setPathEffect(null);
            paint.setAntiAlias(performance.AA);
            paint.setColor(colors[cleid]);
            // The same values slot is a text size for TEXT and a stroke width otherwise.
            if (cleid == TEXT)
                paint.setTextSize(values[cleid]);                
            else
                paint.setStrokeWidth(values[cleid]);
            return paint;
        }

        public int getColor(int cleid) { return colors[cleid]; }
        public float getValue(int cleid) { return values[cleid]; } 
        /**
         * Because setDefaults runs first, this also resets the colours, including an
         * adaptToBgColor result. calcDevice therefore has to run before a diagram's background is
         * applied, which init guarantees by initialising settings first.
         */
        public void setDeviceScale(float cdpi)
        {
            setDefaults();

            SELECT_PADDING *= cdpi;
            selectNodeDash[0]*=cdpi;selectNodeDash[1]*=cdpi;
            hoverDash[0]*=cdpi;hoverDash[1]*=cdpi;
            selectNodeEffect = new DashPathEffect(selectNodeDash, 0);            
            // The negative phase shifts where the hover dash pattern starts.
            hoverEffect = new DashPathEffect(hoverDash, 
                -2*cdpi);
            // Rounds to whole pixels: SNAP 1.5 at cdpi 1.5 gives 2.25, stored as 2, and TEXT 14 at
            // cdpi 2 becomes 28.
            for (int a=0;a<values.length;a++)
                values[a]=Math.round(values[a]*cdpi);
        }
    }
    public static Theme theme = null;

    /**
     * Flags that let costly drawing steps be turned off while the user is interacting.
     */
    public static class Performance 
    {
        /**
         * Static and rewritten per density; at density 2 it becomes 0.46.
         */
        static float ZOOM_THRESH = 0.23f;

        public boolean DRAW_TEXT=true, AA=true, DRAW_FEDGE=true, ROT_TEXT=true, PATH_EFFECT=true;
        public boolean DRAW_FILL=true, INTERACT=false;
        public boolean DRAW_IMAGE=true, SMALL_TXT=true;       

        public boolean INTERACT_TXT=true, INTERACT_EDGE=true;
        public boolean INTERACT_TXT_ROT=true, INTERACT_PATH=true, INTERACT_AA=true;
        public boolean INTERACT_FILL=true, INTERACT_IMAGE=true;

        public float czoom = 1;

        /**
         * While interacting, each drawing flag takes the value of its INTERACT_ counterpart;
         * otherwise it is true. With all INTERACT_ defaults true, nothing changes until one of
         * them is cleared. DRAW_TEXT also needs SMALL_TXT or a stored zoom above ZOOM_THRESH.
         */
        public void interact(boolean i) 
        {
            INTERACT = i;
            DRAW_TEXT = (INTERACT_TXT || !i) && (SMALL_TXT || czoom > ZOOM_THRESH);
            DRAW_IMAGE = INTERACT_IMAGE || !i;            
            ROT_TEXT = INTERACT_TXT_ROT || !i;
            DRAW_FEDGE = INTERACT_EDGE || !i;
            PATH_EFFECT = INTERACT_PATH || !i;
            AA = INTERACT_AA || !i;
            DRAW_FILL = INTERACT_FILL || !i;             
        }

        /**
         * Can only turn DRAW_TEXT off; a later interact call recomputes it from the stored czoom.
         */
        public void zoom(float zoom) 
        {
            czoom = zoom; 
            DRAW_TEXT = DRAW_TEXT && (SMALL_TXT || zoom > ZOOM_THRESH);
        }

        /**
         * An instance method that sets the shared static threshold.
         */
        public void setDeviceScale(float cdpi) { ZOOM_THRESH = 0.23f * cdpi; }
    }
    public static Performance performance = null;

    /**
     * Per-frame bundle handed to the renderer and to event handlers' onDraw.
     */
    public static class DrawContext
    {
        public Canvas canvas;
        public ViewTransform viewXform;
        public int bgColor;
        public boolean interactive;

        public DrawContext()
        {
            this.canvas = null;
            this.viewXform = null;
            this.bgColor = 0xffffffff;
            this.interactive = true;
        }

        public DrawContext(Canvas canvas, ViewTransform viewXform, int bgColor)
        {
            this.canvas = canvas;
            this.bgColor = bgColor;
            this.viewXform = viewXform;
            this.interactive = true;
        }

        public void setInteractive(boolean i) { this.interactive = i; }
        /**
         * Needs viewXform to be set; onDraw assigns it before each render.
         */
        public final float scale() { return (viewXform._scale); }
    }

    /**
     * Android's density is densityDpi / 160, so a 320 dpi screen gives dscale 2. All six settings
     * objects must already exist, which initSettings ensures.
     */
    public static void calcDevice(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float dscale = metrics.density;
        DPI = metrics.densityDpi;

        settings.setDeviceScale(dscale);
        theme.setDeviceScale(dscale);
        performance.setDeviceScale(dscale);
        Edge.settings.setDeviceScale(dscale);
        Tip.settings.setDeviceScale(dscale);
        FrameNode.settings.setDeviceScale(dscale);
    }

    /**
     * Runs once per process, because settings becomes non-null on the first call. The objects are
     * created before calcDevice, which dereferences every one of them.
     */
    public static void initSettings(Context ctx) {
        if (settings == null) {
            settings = new Settings();
            theme = new Theme();
            performance = new Performance();
            Edge.settings = new Edge.Settings();
            Tip.settings = new Tip.Settings();
            FrameNode.settings = new FrameNode.Settings();

            Edge.initShapes();
            ShapeLib.init(ctx);
            Tip.initShapes();
            ImageStore.staticInit(ctx);
            FontStore.staticInit(ctx);

            calcDevice(ctx);
        }
    }
    public DiagramView(Context context) {
        super(context);
        init(context);
    }

    public DiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiagramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DiagramEditor getEditor() { return dc.editor; } 
    /**
     * The transform is reset and rescaled before updateVisible, so visibility is computed for the
     * new view.
     */
    public void setDiagram(Diagram diagram) 
    {
        dc.setDiagram(diagram);
        dc.viewXform.reset();
        dc.viewXform.setScale(settings.DEVICE_SCALE);
        dc.updateVisible();
        theme.adaptToBgColor(diagram.bgColor);
        invalidate();
    }
    public Diagram getDiagram() { return dc.diagram; }
    /**
     * Replaces the whole context, editor and transform included, without resetting the transform;
     * dctx.diagram must be non-null.
     */
    public void setDiagramContext(DiagramContext dctx) 
    {
        dc = dctx;
        theme.adaptToBgColor(dc.diagram.bgColor);
        dc.updateVisible();
        invalidate();
    }    

    /**
     * Falls back to the density scale when there are no extents or both sides are at most 22
     * units, so a single 20×20 box is not blown up to fill the screen. recalc must run before
     * updateVisible, which depends on the transform.
     */
    public void frameAll(float padPct) 
    {
        RectF ext = dc.diagram.getExtents(padPct, true);
        if (ext != null && (ext.width() > 22 || ext.height() > 22)) 
            dc.viewXform.focusBox(ext, 4);
        else 
            dc.viewXform._scale = settings.DEVICE_SCALE;
        dc.viewXform.recalc();
        dc.updateVisible();
        invalidate();
    }

    public Selection getSelection() { return dc.editor.getSelection(); }
    public ViewTransform getViewTransform() { return dc.viewXform; }

    public DiagramRenderer renderer;    
    public DiagramContext dc;
    private DiagramInputDispatch inputDispatch;

    /**
     * Settings come first because NodeShape setup and later drawing read them. The editor is built
     * last because it is given the finished context. The dispatcher also serves as the long-click
     * listener.
     */
    protected void init(Context context)
    {                
        if (settings == null) initSettings(context);        
        if (NodeShape._defaultText == null) 
            NodeShape.staticInit(context);

        renderer = new EditingRenderer();
        dc = new DiagramContext();
        draw = new DrawContext();
        inputDispatch = new DiagramInputDispatch(this);
        this.setOnLongClickListener(inputDispatch);
        dc.editor = new DiagramEditor(dc);
    }    

    public void addEventHandler(DiagramEventHandler eh)
    { this.inputDispatch.addEventHandler(eh); }
    
    public void removeEventHandler(DiagramEventHandler eh)
    { this.inputDispatch.removeEventHandler(eh); }

    private DrawContext draw;

    /**
     * Set from outside this class; while true, onDraw outlines the whole view.
     */
    public boolean dragndropping = false;

    /**
     * Each is drawn on its own line only when non-empty.
     */
    String message = "", selmsg = "";


    @Override public void onSizeChanged(int w, int h, int oldw, int oldh)
    {                
        super.onSizeChanged(w,h,oldw,oldh);       
        inputDispatch.onSizeChanged(w,h,oldw,oldh);
    }

    /**
     * Nothing in this class sets it back to false.
     */
    private boolean stopped  =false;
    
    public void stop() { stopped=true; }
    
    @SuppressLint("WrongCall") 
    @Override public void onDraw(Canvas canvas) 
    {
        // Nothing is drawn after stop() or before a diagram exists.
        if (stopped || dc.diagram == null) return;
        
        draw.canvas = canvas;
        draw.viewXform = dc.viewXform;
        draw.bgColor = dc.diagram.bgColor;

        // The timestamp is taken before rendering. When diagram.wasLoadingAt(dstart) is true,
        // another redraw is posted 100 ms later, so frames repeat while that check holds.
        long dstart = SystemClock.uptimeMillis();
        renderer.draw(draw,dc);
        if (dc.diagram.wasLoadingAt(dstart))
            postInvalidateDelayed(100);       


        // The first baseline sits one text size down, and each drawn line advances by ascent plus
        // descent. With size 28 and a line height of 33, baselines fall at 61 and 94.
        float txtPos = theme.getValue(Theme.TEXT);
        if (message.length() > 0) {
            Paint p = theme.getPaint(Theme.TEXT);
            p.setTextAlign(Paint.Align.CENTER);
            txtPos += (p.descent()-p.ascent());
            canvas.drawText(message, dc.viewXform.w/2.0f, txtPos, p);
        }
        if (selmsg.length() > 0) {
            Paint p = theme.getPaint(Theme.TEXT);
            p.setTextAlign(Paint.Align.CENTER);
            // Set after getPaint, which had just applied the TEXT colour.
            p.setColor(theme.getColor(Theme.HOVER));
            txtPos += (p.descent()-p.ascent());
            canvas.drawText(selmsg, dc.viewXform.w/2.0f, txtPos, p);
        }
        if (dc.diagram.isEmpty()) {
            Paint p = theme.getPaint(Theme.TEXT);
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(theme.getColor(Theme.HOVER));
            txtPos += (p.descent()-p.ascent());
            canvas.drawText(getResources().getString(R.string.nothing_yet), 
                dc.viewXform.w/2.0f, txtPos, p);  
        }
        // Drawn after the status text so the dispatcher's overlay appears on top of it.
        inputDispatch.onDraw(draw);
        
        if (dragndropping) {
            Paint p = theme.getPaint(Theme.HOVER);
            p.setStrokeWidth(settings.DRAG_HILITE_WIDTH);
            // Reuses one rectangle instead of allocating one each frame; half the stroke falls
            // outside the view.
            tmpDrawRect.set(0, 0, dc.viewXform.w, dc.viewXform.h);
            canvas.drawRect(tmpDrawRect, p);
        }

        // Drops the canvas so the reused context does not hold it between frames.
        draw.canvas = null;
    }   

    /**
     * Does not invalidate; callers must request a redraw. performance is told the reset scale so
     * the text-zoom check matches it.
     */
    public void reset() 
    {
        dc.diagram.reset(true);
        dc.viewXform.reset();
        if (dc.editor != null)
            dc.editor.reset();
        performance.zoom(dc.viewXform.scale());
    }
    public void refresh() 
    {
        dc.updateVisible();
        invalidate();
    }

    /* 
     * Input Handling
     */
    @Override public boolean onTouchEvent(MotionEvent e)
    {    	 
    	  // Lets View process the event so the long-click listener from init still fires; its
    	  // return value is ignored.
    	  super.onTouchEvent(e);
          return inputDispatch.onTouchEvent(e);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) 
    {
        // Falls back to View's handling only when the dispatcher declines the event.
        if (inputDispatch.onGenericMotionEvent(event)) 
			return true;
		else
    		return super.onGenericMotionEvent(event);
    }
    
    /**
     * Label prefix that marks drag data created by buildDragDataForStyle.
     */
    public static final String DRAG_PREFIX = "NOP_dgram:";
    
    /**
     * Builds drag data that identifies the desired style.
     * 
     * clazz - 0 for a node style, anything else for an edge style
     * id - index of the style
     * 
     */
    @TargetApi(11) 
    public static ClipData buildDragDataForStyle(int clazz, int id) {
    	// clazz 0 with id 3 gives the label "NOP_dgram:NodeStyle" and item text "3", typed as
    	// text/plain.
    	ClipData.Item item = new ClipData.Item(Integer.toString(id));
    	String label = DRAG_PREFIX + (clazz == 0 ? "NodeStyle" : "EdgeStyle");
    	return new ClipData(label, new String[] {"text/plain"}, item);
    }
    
    private RectF tmpDrawRect = new RectF();
    
    @Override
    public boolean onDragEvent(DragEvent event) {
    	return inputDispatch.onDragEvent(event);
    }    
}
