package com.calbenix.diagram;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Starts activities for result with request codes taken from a fixed range and
 * routes each result back to the handler registered for its request code.
 *
 */
public class ActivityResultProxy {

	/**
	 * Only defaults; the constructor always overwrites both bounds.
	 */
	private int requestCodeMin = 10;
	private int requestCodeMax = 600;

	public interface Handler {

		public void handleActivityResult(Activity parent,int requestCode, int resultCode, Intent data);
	}

	public ActivityResultProxy(int minCode,int maxCode) {
		this.requestCodeMin = minCode;
		this.requestCodeMax = maxCode;
		nextCode = minCode;
	}

	/**
	 * Field initializers run before the constructor body, so this first takes the default 10 and
	 * the constructor then resets it to minCode.
	 */
	private int nextCode = requestCodeMin;

	private SparseArray<Handler> handlers = new SparseArray<Handler>();

	/**
	 * Start an Activity with a given subset of the global request code space
	 * and handle the results by passing them to the provided handler.
	 * 
	 * Important Note: This does not handle the Activity.startActivityForResult
	 * scheme fully, only the startup part.  It is still important to implement
	 * the Proxy API by passing results by hand to the Application resource manager!
	 * 
	 * @param activity	source Activity, usually from the parent view
	 * @param handler	method callback object 
	 * @param in		Intent to start the Activity
	 * @return returns used request code (automatic iteration over safe space)
	 */
	public int startActivityForResult(Activity activity, Handler handler, Intent in) {
		int rcode = nextCode;
		nextCode++;

		// Codes run from min to max inclusive and then wrap, e.g. min 17, max 77 gives 17..77,
		// then 17 again. A code still pending when reused has its handler replaced.
		if(nextCode>requestCodeMax) nextCode = requestCodeMin;
		this.handlers.put(rcode, handler);

		activity.startActivityForResult(in,rcode);
		
		return rcode;
	}
	
	/**
	 * Handle the complete responder actions (list removal).  This must be passed
	 * the completion results via the Activity code!
	 * 
	 * @param caller		Passed up from Activity - source Activity that started the responder (sync)
	 * @param requestCode	Passed up from Activity - responder code
	 * @param resultCode	Passed up from Activity - result code
	 * @param data			Passed up from Activity - data code (return value)
	 * @return true if the code was handled, false otherwise
	 */
	public boolean dispatch(Activity caller, int requestCode, int resultCode, Intent data) {
		Handler h = handlers.get(requestCode);
		if(h==null) return false;
		// Removed before the callback, so each handler runs at most once and can safely start
		// another activity.
		handlers.remove(requestCode);
		
		h.handleActivityResult(caller, requestCode, resultCode, data);
		
		return true;
	}
}
