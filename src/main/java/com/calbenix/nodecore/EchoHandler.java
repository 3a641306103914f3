/*
 * Logs every callback it receives, tagged with its name, and returns true from each boolean
 * callback. Registering several of these makes the order in which the dispatcher delivers events
 * visible in the log.
 */
package com.calbenix.nodecore;

import android.util.Log;

/**
 * This is used to test the DiagramInputDispatch mechanism.  Don't use it
 * in production apps.
 */
public class EchoHandler extends DiagramEventHandler {
    public String name;
    public EchoHandler(String name) {
        super(1022);
        this.name = name;
    }
    
    private void say(String what) {
        // Logged at error level under a fixed tag, with the handler name in front.
        Log.e("EchoHandler", name+": "+what);
    }

    public boolean onLongPress(Event event) {
        say("onLongPress");
        return true;
    }
    @Override
    public boolean onTouch(Event oev, boolean fwd) {
        // The "dbl:" label prints the boolean argument passed with the event.
        say("onTouch "+"dbl:"+fwd);
        return true;
    }

    @Override
    public boolean onTap(Event event, boolean fwd) {
        say("onTap "+"dbl:"+fwd);
        return true;
    }
    @Override
    public boolean onTwoFingerDragStart(Event event, float dx, boolean secondary) {
        // Here the printed flag is the secondary argument.
        say("onTwoFingerDragStart "+"dbl:"+secondary);
        return true;
    }
    @Override
    public void onTwoFingerDrag(Event event, float dx) {
        say("onTwoFingerDrag");
    }
    @Override
    public void onTwoFingerDragEnd(Event event, float dx) {
        say("onTwoFingerDragEnd");
    }
    @Override
    public boolean acceptsSecondaryDrag() {
        // Both secondary-drag checks answer true, so this handler never refuses one.
        return true;
    }
    @Override
    public boolean allowsSecondaryDrag() {
        return true;
    }
    @Override
    public boolean onDragStart(Event event, boolean secondary) {
        say("onDragStart "+"dbl:"+secondary);
        return true;
    }
    @Override
    public void onDrag(Event event) {
        say("onDrag");
    }
    @Override
    public void onDragEnd(Event event) {
        say("onDragEnd");
    }
    @Override
    public boolean onScrollWheel(Event event, boolean up) {
        say("onScrollWheel");
        return true;
    }
    
    @Override
    public void onViewSizeChanged(int w, int h) {
        say("onViewSizeChanged");
    }
}
