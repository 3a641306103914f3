/*
 * Detects a tap that follows the last recorded one within DOUBLE_TAP_TIME_MS and, for yes(x, y),
 * within doubleTapDist of its position. yes compares against the tap stored by the previous
 * update, so it must be asked before update records the current one.
 */
package com.calbenix.nodecore.utils;

import android.os.SystemClock;

// ============= Double Tap detection 

public class DoubleTapper {
    public static float DOUBLE_TAP_TIME_MS = 400.0f;
    
    long lastTap = 0;
    private float doubleTapDist = 10;
    private float _x = 0;
    private float _y = 0;
    
    public DoubleTapper() {
        lastTap = 0;
    }
    
    public DoubleTapper(float tapDist) {
        lastTap = 0;
        doubleTapDist = tapDist;
    }
    
    public void update(float x, float y) {
        lastTap = SystemClock.uptimeMillis();
        _x = x;
        _y = y;
    }
    
    public void update() {
        lastTap = SystemClock.uptimeMillis();
    }
    
    public boolean yes() {
        return SystemClock.uptimeMillis() < lastTap + (int)DOUBLE_TAP_TIME_MS;
    }
    
    public boolean yes(float x, float y) {
        float dx = _x - x;
        float dy = _y - y;
        
        // Squared distances avoid a square root; with the default 10, a tap 6 and 8 away lies
        // exactly 10 off and fails the strict test.
        return ((dx*dx + dy*dy) < (doubleTapDist*doubleTapDist))
                && SystemClock.uptimeMillis() < lastTap + (int)DOUBLE_TAP_TIME_MS;
    }
}
