package com.calbenix.ui;

import android.os.SystemClock;

/**
 * Detects a second tap by time, and optionally by distance, against the last update. It holds only
 * one previous tap, so each update replaces it.
 */
public class DoubleTapper {
	
	/**
	 * Default double tap time (in ms).
	 */
	public static float DOUBLE_TAP_TIME_MS = 400;
	long lastTap = 0;
	private float doubleTapDist = 10;
	
	private float _x = 0;
	private float _y = 0;
	
	public DoubleTapper() {
		lastTap = 0;
	}

	/**
	 * Creates and initializes a DoubleTapper with the given double tap distance.  This is the max distance
	 * that the two taps can be separated by, in pixels.
	 * @param tapDist distance in pixels that the user can move between two taps
	 */
	public DoubleTapper( float tapDist ) {
		lastTap = 0;
		this.doubleTapDist = tapDist;
	}
	
	/**
	 * Updates the double tapper with the given (x,y)location. 
	 * @param x motion event X coordinate (note this is the event value, not relative to the view)
	 * @param y motion event Y coordinate 
	 */
	public void update( float x, float y ) {
		long t = SystemClock.uptimeMillis();
		lastTap = t;
		_x = x;
		_y = y;
	}
	
	/**
	 * Updates the double tapper.  This method will not perform distance checking,
	 * so use it with caution.  The other update function should generally be used.
	 */
	public void update() {
		// Leaves _x and _y from the last update(x, y), or (0, 0) if there was none, so a later
		// yes(x, y) measures against that older point.
		long t = SystemClock.uptimeMillis();
		lastTap = t;
	}
	
	/**
	 * Returns true if the current time is within the double tap interval
	 * of the DoubleTapper's last update.  That is, if update() is called,
	 * the double tap interval has not yet elapsed.
	 * @return true if currently a double tap
	 */
	public boolean yes() {
		// The float limit is cast to int, so 400.9 acts as 400. The test is strict, so a call
		// exactly DOUBLE_TAP_TIME_MS after the update is not a double tap.
		return SystemClock.uptimeMillis() < lastTap + (int)DOUBLE_TAP_TIME_MS;
	}
	
	/**
	 * Returns true if the current time is within the double tap interval
	 * AND the distance between the previous update and the current location
	 * is less than the double tap distance specified on DoubleTapper creation.
	 * That is, if update(x0,y0) is called, and then yes(x1,y1) is called, 
	 * the distance between (x0,y0) and (x1,y1) is less than the double tap
	 * distance and the double tap interval has not yet elapsed.
	 * @param x X coordinate of the new tap
	 * @param y Y coordinate of the new tap
	 * @return true if the new tap is a double tap of the previous point.
	 */
	public boolean yes( float x, float y ) {
		float xd = this._x-x;
		float yd = this._y-y;
		// Squared distances avoid a square root. With tapDist 10, offsets (6, 8) give 100, which
		// is not below 100, so the taps count as separate.
		return (xd*xd+yd*yd) < doubleTapDist*doubleTapDist &&
		SystemClock.uptimeMillis() < lastTap + (int)DOUBLE_TAP_TIME_MS;
	}
	
}
