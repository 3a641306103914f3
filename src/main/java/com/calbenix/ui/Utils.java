/*
 * Static helpers for Android UI code: binding string-array resources to spinners, converting
 * between scale-independent pixels and pixels, caching display density and DPI, reading the
 * display size, and showing or hiding the soft keyboard. Density and DPI are read once by
 * calcDevice and kept in static fields shared by every caller, with getDeviceScale and getDpi
 * filling them on first use. The keyboard-hiding overloads all end in the window-token version.
 */
package com.calbenix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class Utils {
	
	/**
	 * With SRC, drawing replaces the destination pixels, alpha included, instead of blending with
	 * them.
	 */
	public final static PorterDuffXfermode replaceMode = new PorterDuffXfermode( PorterDuff.Mode.SRC );
	
	/**
	 * Negative starting values mean "not yet computed"; the getters test for values of zero or
	 * less before calling calcDevice.
	 */
	private static float DEVICE_SCALE = -1; 
	private static float DPI = -160;
	
	/** 
	 * Returns the given spinner, after setting its adapter.
	 */
	public static Spinner bindSpinner( int spinnerId, int array, Activity parent ) {
		// The cast fails with ClassCastException if the id names a view that is not a Spinner.
		Spinner out = (Spinner)parent.findViewById( spinnerId );
		bindSpinner( out, array, parent );
		return out;
	}
	
    public static void bindSpinner( Spinner s, int array, Context ctx ) {
        // The items come from a string-array resource, shown with the platform's simple item
        // layout for the closed spinner and its dropdown layout for the open list.
        ArrayAdapter<CharSequence> tadapt = ArrayAdapter.createFromResource(
                ctx, array, android.R.layout.simple_spinner_item);
        tadapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(tadapt);
    }
    
    /**
     * 
     * @param val SP size
     * @param ctx context used for the display metrics
     */
    public static float sp2px( float val, Context ctx ) {
        return TypedValue.applyDimension( 
                TypedValue.COMPLEX_UNIT_SP, val, 
                ctx.getResources().getDisplayMetrics());
    }
    
    public static int sp2pxI( float val, Context ctx ) {
        // The cast truncates toward zero: at a scaledDensity of 1.5, 11sp gives 16.5, which
        // becomes 16.
        return (int)TypedValue.applyDimension( 
                TypedValue.COMPLEX_UNIT_SP, val, 
                ctx.getResources().getDisplayMetrics());
    }
    
    public static float px2sp( int px, Context ctx ) {
    	// This is the inverse of sp2px, using scaledDensity, which includes the user's font scale;
    	// at 1.5, 30px gives 20sp.
    	float scaledDensity = ctx.getResources().getDisplayMetrics().scaledDensity;
        return ((float)px)/scaledDensity;
    }
    
    public static float sp2px( float val, View vw ) {
        return TypedValue.applyDimension( 
                TypedValue.COMPLEX_UNIT_SP, val, 
                vw.getResources().getDisplayMetrics());
    }
    
    public static int sp2pxI( float val, View vw ) {
        return (int)TypedValue.applyDimension( 
                TypedValue.COMPLEX_UNIT_SP, val, 
                vw.getResources().getDisplayMetrics());
    }
    
    public static float px2sp( int px, View vw ) {
    	float scaledDensity = vw.getResources().getDisplayMetrics().scaledDensity;
        return ((float)px)/scaledDensity;
    }
    
    
    
	public static float getDeviceScale( Context ctx ) {
		if( DEVICE_SCALE <= 0 )
			calcDevice(ctx);
		return DEVICE_SCALE;
	}
	
	public static float getDpi( Context ctx ) {
		if( DPI <= 0 )
			calcDevice(ctx);
		return DPI;
	}
	
	/**
	 * Both cached values are overwritten on each call, so calling this directly refreshes them.
	 */
	public static void calcDevice( Context ctx ) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		DEVICE_SCALE = metrics.density;
		DPI = metrics.densityDpi;
	}
	
	/**
	 * 0: x, 1: y
	 */
	public static int[] getAppSize( Context ctx ) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		return getAppSize(wm);
	}
	
	@SuppressLint("NewApi")
	public static int[] getAppSize( WindowManager wm ) {
        int[] out = {10,10};
		// On API 13 and newer, Display.getSize fills a Point; older versions use getWidth and
		// getHeight. The SuppressLint covers the newer call that this check guards.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
        	Point outsz = new Point();
        	wm.getDefaultDisplay().getSize(outsz); 
        	out[0] = outsz.x;
        	out[1] = outsz.y;
        } else {
            out[0] = wm.getDefaultDisplay().getWidth() ;
            out[1] = wm.getDefaultDisplay().getHeight();
        }
		return out;
	}
	
	
    public static void showSoftInput( Activity act ) {
	    InputMethodManager inputManager = (InputMethodManager)
	            act.getSystemService(Context.INPUT_METHOD_SERVICE); 
	    inputManager.showSoftInput(act.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }
    
	public static void hideSoftInput( Activity act ) {
    	View v = act.getCurrentFocus();
    	// If nothing has focus, there is no window token, so nothing is hidden.
    	if( v != null )
    		hideSoftInput( act, v.getWindowToken() );
    }
    
    public static void hideSoftInput( Context ctx, View view ) {
    	if( view != null ) {
        	hideSoftInput( ctx, view.getWindowToken() );
    	}
	}
    
    public static void hideSoftInput( Context ctx, IBinder wintoken ) {
    	InputMethodManager inputManager = (InputMethodManager)
                ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        inputManager.hideSoftInputFromWindow( wintoken, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    
}
