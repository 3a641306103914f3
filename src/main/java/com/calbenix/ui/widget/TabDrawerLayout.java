/*
 * Splits the view into a main area and a drawer along its width or its height. The first visible
 * child goes in the main area and the second in the drawer, and any further children are ignored.
 * split is the fraction of the size, measured from the left or top edge, where the divider sits,
 * whichever side the drawer is on. Each change to side, split or size goes through recalcSplit,
 * which recomputes both rectangles, reports the old and new ones to the listener and requests a
 * layout. onMeasure and onLayout then use those rectangles.
 */
package com.calbenix.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TabDrawerLayout extends ViewGroup {

	public interface Listener {
		/**
		 * The four rectangles are this layout's own fields and are reused on every recalculation,
		 * so a listener that keeps them sees them change later; copy them to hold their values.
		 */
		public void onTabDrawerChange(TabDrawerLayout layout, Rect lastMain, Rect currentMain, Rect lastDrawer, Rect currentDrawer );
	}

	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;


	protected int drawerSide = RIGHT;
	
	/**
	 * 0.7 with the drawer on the right gives the drawer the last 30% of the width.
	 */
	protected float split = 0.7f;
	
	/**
	 * Previous and current main and drawer rectangles in this view's coordinates, with padding not
	 * taken into account.
	 */
	protected Rect lastM, currM, lastD, currD;
	
	protected Listener listener;

	public TabDrawerLayout(Context context) {
		super(context);
		init(context);
	}

	public TabDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx) {
		lastM = new Rect();
		currM = new Rect();
		lastD = new Rect();
		currD = new Rect();
	}

	public void setDrawerSide(int side) {
		setDrawerSide(side,true);
	}

	public void setDrawerSide( int side, boolean preserveSideSize ) {
		if( side != drawerSide ) {

			if( preserveSideSize ) {
				// Moving between the left/top group and the right/bottom group flips the fraction
				// so the drawer keeps its share: right with 0.7 (drawer 30%) becomes left with
				// 0.3, still 30%. Right to bottom keeps 0.7, now applied to the height.
				boolean oldLeftOrTop = (drawerSide == LEFT || drawerSide == TOP) ? true : false;
				boolean newLeftOrTop = (side == LEFT || side == TOP) ? true : false;
				if( newLeftOrTop != oldLeftOrTop )
					split = 1.0f - split;
			}

			drawerSide = side;
			recalcSplit();
		}
	}

	public int getDrawerSide() {
		return drawerSide;
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		// Recomputes from the new size when it changes; split stays a fraction, so both areas
		// scale with the view.
		if(w != ow || h != oh) {
			recalcSplit( w, h );
		}
	}

	public void recalcSplit() {
		recalcSplit( getWidth(), getHeight() );
	}

	public void recalcSplit(int w, int h) {
		// The old rectangles are copied before being overwritten so the listener can compare them.
		// A side value other than the four constants leaves the current rectangles unchanged.
		lastM.set(currM);
		lastD.set(currD);

		int div;
		switch( drawerSide ) {
		case LEFT:
			div = (int)(split * (float)w);
			currM.set(div, 0, w, h);
			currD.set(0, 0, div, h);
			break;
		case RIGHT:
			// Width 1000 and split 0.7 put the divider at 700: main 0..700, drawer 700..1000.
			div = (int)(split * (float)w);
			currM.set(0, 0, div, h);
			currD.set(div, 0, w, h);
			break;
		case TOP:
			div = (int)(split * (float)h);
			currM.set(0, div, w, h);
			currD.set(0, 0, w, div);
			break;
		case BOTTOM:
			div = (int)(split * (float)h);
			currM.set(0, 0, w, div);
			currD.set(0, div, w, h);
			break;
		}

		if( listener != null ) {
			listener.onTabDrawerChange( this, lastM, currM, lastD, currD );
		}
		requestLayout();
	}

	public void setListener(Listener listen) {
		listener = listen;
	}

	/* Set split location (in pixels) based on view width (LEFT or RIGHT) or height (TOP/BOTTOM)
	 * Result is in "factor" format.
	 */
	public void setSplitPx(float px) {
		// Example: width 800 and px 200 give split 0.25.
		if( isSideBySide() ) 
			split = px / getWidth();
		else
			split = px / getHeight();
		recalcSplit();
	}

	/* Set the size of the drawer in pixels.
	 */
	public void setDrawerSizePx(float px) {
		if( isSideBySide() ) 
			split = px / getWidth();
		else
			split = px / getHeight();

		
		// A right or bottom drawer lies after the divider, so the fraction is inverted: width 800
		// and a 200px drawer give split 0.75, drawer 600..800.
		if( drawerSide == TabDrawerLayout.RIGHT || drawerSide == TabDrawerLayout.BOTTOM ) {
			split = 1.0f-split;
		}

		recalcSplit();
	}

	public void hideDrawer() {
		
		// Moves the divider to the drawer's outer edge so the drawer rectangle has zero size and
		// the main area fills the view.
		if( drawerSide == TabDrawerLayout.RIGHT || drawerSide == TabDrawerLayout.BOTTOM ) {
			split = 1.0f;
		}
		else {
			split = 0f;
		}

		recalcSplit();
	}
	
	/* Returns split factor. This is always in "factor" format */
	public float getSplitFactor() {
		return split;
	}

	/* Returns split location (in pixels) based on view width (LEFT or RIGHT) or height (TOP/BOTTOM)
	 * Result is in "pixel" format.
	 */
	public float getSplitPx() {
		if( isSideBySide() ) 
			return split * getWidth();
		else
			return split * getHeight();
	}

	public void setSplitFactor(float factor) {
		split = factor;
		recalcSplit();
	}

	public float getSideSizePx() {
		float ret = 0f;
		// For right or bottom the drawer is the part after the divider: split 0.75 of width 800
		// gives 200.
		switch( drawerSide ) {
		case LEFT:
			ret = (split * getWidth());
			break;
		case RIGHT:
			ret = ((1-split) * getWidth());
			break;
		case TOP:
			ret = (split * getHeight());
			break;
		case BOTTOM:
			ret = ((1-split) * getHeight());
			break;
		}
		return ret;
	}
	
	
	/* Transform a split location/factor into a drawer size.
	 */
	public float transformSplitToSizePx(float px) {
		// Turns a divider position into a drawer size: with a right drawer, width 800 and divider
		// 600 give 200. Left and top return the position unchanged.
		switch( drawerSide ) {
		case LEFT:
			break;
		case RIGHT:
			px = getWidth() - px;
			break;
		case TOP:
			break;
		case BOTTOM:
			px = getHeight() - px;
			break;
		}
		return px;
	}
	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wspec = widthMeasureSpec;
		int hspec = heightMeasureSpec;

		int wspecD = widthMeasureSpec;
		int hspecD = heightMeasureSpec;
		// Each child is offered its rectangle's size along the split axis in the parent's mode,
		// and the full parent spec across it.
		if( isSideBySide() ) {
			wspec  = MeasureSpec.makeMeasureSpec(currM.width(),MeasureSpec.getMode(widthMeasureSpec));
			wspecD = MeasureSpec.makeMeasureSpec(currD.width(),MeasureSpec.getMode(widthMeasureSpec));
		}
		else {
			hspec = MeasureSpec.makeMeasureSpec(currM.height(), MeasureSpec.getMode(heightMeasureSpec));
			hspecD = MeasureSpec.makeMeasureSpec(currD.height(),MeasureSpec.getMode(heightMeasureSpec));
		}

        // Measure main and drawer child views
        View vMain = null;
        View vDrawer = null;
        int cCount = getChildCount();
        // Picks the first two non-GONE children in order as main and drawer; onLayout repeats this
        // same selection, so the two loops must stay in step.
        for( int i = 0; i < cCount; i++ ) {
        	View v = getChildAt(i);
        	if( v.getVisibility() != View.GONE ) {
        		if( vMain != null)
        			vDrawer = v;
        		else
        			vMain = v;
        		if(vDrawer != null) break;
        	}
        }

        int w=0, h=0, wd=0, hd=0;
        if( vMain != null ) {
            measureChild(vMain,wspec,hspec);
            w = vMain.getMeasuredWidth();
            h = vMain.getMeasuredHeight();
        }

        if( vDrawer != null ) {
        	measureChild(vDrawer,wspecD,hspecD);
        	wd = vDrawer.getMeasuredWidth();
        	hd = vDrawer.getMeasuredHeight();
        }


        int maxWidth  = 0;
        int maxHeight = 0;
        // The desired size adds the children along the split axis and takes the larger one across
        // it.
        if( isSideBySide() ) {
        	maxWidth   = wd + w;
        	maxHeight  = Math.max(hd,h);
        }
        else {
        	maxHeight  = hd + h;
        	maxWidth   = Math.max(wd,w);
        }


        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),resolveSize(maxHeight, heightMeasureSpec));
	}
	
	public boolean isSideBySide() {
		return (drawerSide == LEFT || drawerSide == RIGHT) ? true : false;
	}
	public boolean isOverUnder() {
		return (drawerSide == TOP || drawerSide == BOTTOM) ? true : false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View vMain = null;
		View vDrawer = null;
        int cCount = getChildCount();
        for( int i = 0; i < cCount; i++ ) {
        	View v = getChildAt(i);
        	if( v.getVisibility() != View.GONE ) {
        		if( vMain != null)
        			vDrawer = v;
        		else
        			vMain = v;
        		
        		if(vDrawer != null) break;
        	}
        }
		
        // Children are placed at the precomputed rectangles, not at their measured sizes.
        if( vMain != null )   vMain.layout(currM.left,  currM.top,  currM.right,  currM.bottom);
        if( vDrawer != null ) vDrawer.layout(currD.left,currD.top,currD.right,currD.bottom);
	}
	
}
