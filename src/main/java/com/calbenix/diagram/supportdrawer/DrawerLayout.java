package com.calbenix.diagram.supportdrawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The support library's DrawerLayout plus a filter that can stop the drawer peeking out while an
 * edge is held. Edge drags, the home button and lock modes work as in the base class.
 */
public class DrawerLayout extends android.support.v4.widget.DrawerLayout {

	public interface PeekCheckFilter {
		boolean allowDrawerPeek(MotionEvent ev);
	}

	private PeekCheckFilter peekCheckFilter;
	private boolean peekRefused = false;

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPeekCheckFilter(PeekCheckFilter filter) {
		this.peekCheckFilter = filter;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		peekRefused = peekCheckFilter != null && !peekCheckFilter.allowDrawerPeek(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		peekRefused = false;
		return handled;
	}

	// The base class schedules its peek from an edge touch through postDelayed while handling
	// that touch, so a refused touch drops the post.
	@Override
	public boolean postDelayed(Runnable action, long delayMillis) {
		return !peekRefused && super.postDelayed(action, delayMillis);
	}
}
