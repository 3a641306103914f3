/*
 * Defines the base for pluggable diagram input handlers. A subclass declares the input kinds it
 * wants through a bit mask, can be switched on and off, and overrides only the callbacks it needs,
 * since every callback here does nothing or returns false. Each callback receives an Event that
 * converts the screen point into diagram coordinates and exposes the shared DiagramContext with
 * its editor, selection and visible data. Emitting a command through an event also invalidates the
 * view so it redraws.
 */
package com.calbenix.nodecore;

import android.content.ClipData;

import com.calbenix.nodecore.command.Command;

public abstract class DiagramEventHandler {

    /**
     * Each input kind has its own bit, so a handler's mask can combine several with bitwise OR and
     * be tested with AND.
     */
    public static final int DRAW = 1 << 0;
    public static final int DOWN = 1 << 1;
    public static final int TAP = 1 << 2;
    public static final int DRAG = 1 << 3;
    public static final int DOUBLE_DRAG = 1 << 4;
    public static final int LONG_PRESS = 1 << 5;


    public static final int RESIZE = 1 << 6;
    public static final int SCROLL_WHEEL = 1 << 7;
    public static final int OVERLAY = 1 << 9;
    public static final int DRAGNDROP = 1 << 8;
    /**
     * TOUCH combines the four touch bits DOWN, TAP, DRAG and DOUBLE_DRAG, that is 2 + 4 + 8 + 16 =
     * 30.
     */
    public static final int TOUCH = DOWN | TAP | DRAG | DOUBLE_DRAG;
    /**
     * ALL sets every input bit above except DRAW, so a handler built with ALL still has bit value
     * 1 clear.
     */
    public static final int ALL = TOUCH | LONG_PRESS | RESIZE |
                                    DRAGNDROP | SCROLL_WHEEL | OVERLAY;

    /**
     * These values form a flag set separate from the input bits. DRAG_DROP_NODESTYLE has the same
     * value 1 as DRAW, so the two cannot be told apart if combined in one int.
     */
    public static final int DRAG_DROP_NODESTYLE = 1;
    public static final int DRAG_DROP_EDGESTYLE = 1 << 1;
    public int mask = 0;
    public boolean enabled = true;

    public DiagramEventHandler( int mask_ ){
        mask = mask_;
    }

    /**
     * Holds both coordinate spaces of one input point: x and y are in diagram space, while sx and
     * sy keep the raw screen position.
     */
    public static class Event{
        public DiagramView dv = null;
        private DiagramContext dc = null;
        public float x = 0.0f;
        public float y = 0.0f;
        public float sx = 0.0f;
        public float sy = 0.0f;

        public Event( DiagramView tv, float _scrnX, float _scrnY ){
            dv = tv;
            // The context is captured once at construction, so the accessors below read whatever
            // that context holds when they are called.
            dc = dv.dc;
            // Undoes the view's transform, so hit tests against diagram objects can use x and y
            // directly.
            x = dc.viewXform.unTransformX( _scrnX );
            y = dc.viewXform.unTransformY( _scrnY );
            sx = _scrnX;
            sy = _scrnY;
        }

        public final DiagramData visibleData(){
            return dc.visibleData;
        }

        public final Diagram diagram(){
            return dc.diagram;
        }

        public final ViewTransform xform(){
            return dc.viewXform;
        }

        public final DiagramEditor editor(){
            return dc.editor;
        }

        /**
         * Dereferences the editor, so callers check canSelect or canEdit first when the context
         * may have no editor.
         */
        public final Selection selection(){
            return dc.editor.getSelection();
        }

        public final SnapEngine snapEngine(){
            return dc.editor.getSnapEngine();
        }

        public final boolean canEdit(){
            return dc.editor != null;
        }

        public final boolean canSelect(){
            return dc.editor != null;
        }

        public final DiagramContext dc() {
            return dc;
        }

        public final void updateVisible(){
            dc.updateVisible();
        }

        public final void emitCommand( Command cmd ) {
            dc.emitCommand(cmd);
            // Invalidating after the command is emitted makes the view redraw with the command's
            // result.
            dv.invalidate();
        }
    }

    public static class LongPressEvent extends Event{
        public boolean vibrate = true;
        public LongPressEvent( DiagramView tv, float x_, float y_ ){
            super( tv, x_, y_ );
        }
    }

    public void disable(){ enabled = false; }
    public void enable(){ enabled = true; }
    public void setEnabled( boolean yes ){ enabled = yes; }

    //draw
    public void onDraw( DiagramView.DrawContext draw, DiagramContext dc ){}

    //long press
    public boolean onLongPress(LongPressEvent e){ return false; }

    //touch down
    public boolean onTouch( Event e, boolean touchedOnce ){ return false; }

    //tap
    public boolean onTap( Event e, boolean tapCount ){ return false; }

    //two finger drags
    public boolean onTwoFingerDragStart( Event e, float yDiff, boolean dragCount ){ return false; }
    public void onTwoFingerDrag( Event e, float yDiff ){}
    public void onTwoFingerDragEnd( Event e, float yDiff ){}
    public void cancel(){}

    public boolean acceptsSecondaryDrag(){ return false; }
    public boolean allowsSecondaryDrag(){ return false; }
    //drags
    public boolean onDragStart( Event e, boolean canActivateRegardless ){ return false; }
    public void onDrag( Event e ){}
    public void onDragEnd( Event e ){}

    //scroll wheel
    public boolean onScrollWheel(Event e, boolean dir_up) { return false; }

    //resize
    public void onViewSizeChanged( int w, int h ){}

    //drag and drop
    public boolean onDragEnter( Event e, int which ){ return false; }
    public void onDragCancel( Event e ){}
    public void onDragDrop( Event e, ClipData clipData ){}
    public void onDragHover(Event e){}


}
