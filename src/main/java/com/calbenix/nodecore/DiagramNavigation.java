/*
 * Turns drags, pinches and scroll-wheel steps into pan and zoom changes on the event's view
 * transform. A drag start chooses between panning and zooming and stores the choice in zoomOnly,
 * which every later onDrag reads. Two-finger drags pan and zoom together from finger distance.
 * Each update is followed by updateVisible, and zoom paths also report the new scale to
 * performance.
 */
package com.calbenix.nodecore;

public class DiagramNavigation extends DiagramEventHandler {
    /**
     * Set on each drag start and reset by two-finger start, so a drag keeps the mode it began
     * with.
     */
    boolean zoomOnly = false;

    public DiagramNavigation() {
        super(152);
    }

    @Override
    public boolean acceptsSecondaryDrag() {return true;}

    @Override
    public boolean allowsSecondaryDrag() {return false;}

    @Override
    public boolean onDragStart(Event e, boolean dbl) {
        DiagramView.performance.interact(true);
        // A single drag pans, as does a double-tap drag while the editor is in edit mode; only
        // other double-tap drags zoom.
        if (!dbl || (e.canEdit() && e.editor().inEditMode())) {
            zoomOnly = false;
            e.xform().startMove(e.sx,e.sy);
        } else {
            zoomOnly = true;
            e.xform().startZoom(e.sx, e.sy);
        }
        return true;
    }

    @Override
    public boolean onTwoFingerDragStart(Event e, float dist, boolean dbl) {
        DiagramView.performance.interact(true);
        zoomOnly = false;
        e.xform().startMoveZoom(e.sx, e.sy, dist);
        return true;
    }

    @Override
    public void onTwoFingerDrag(Event e, float dist) {
        e.xform().updateMoveZoom(e.sx, e.sy, dist);
        e.updateVisible();
        DiagramView.performance.zoom(e.xform().scale());
    }

    @Override
    public void onTwoFingerDragEnd(Event e, float dist) {}

    @Override
    public void onDrag(Event e) {
        if (zoomOnly){
            e.xform().updateZoom(e.sx, e.sy);
            e.updateVisible();
            DiagramView.performance.zoom(e.xform().scale());
        } else {
            e.xform().updateMove(e.sx, e.sy);
            e.updateVisible();
        }
    }

    @Override
    public void onDragEnd(Event e) {
    }

    @Override
    public boolean onScrollWheel(Event e, boolean scrollUp) {
        float amnt = -1.5f;
        if (scrollUp) amnt = 1.5f;

        // Simulates a pinch whose distance goes from 10 to 11.5 (scroll up) or 8.5 (down), so each
        // wheel step changes the zoom by the same amount.
        e.xform().startMoveZoom(e.sx, e.sy, 10f);
        e.xform().updateMoveZoom(e.sx, e.sy, 10f + amnt);

        e.updateVisible();

        DiagramView.performance.zoom(e.xform().scale());

        return true;
    }
}
