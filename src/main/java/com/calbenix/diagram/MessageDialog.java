/*
 * Shows an alert titled with the generic error string and the given message resource; its OK
 * button has no listener, so it only dismisses the alert.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.content.Context;

public class MessageDialog {
	public static void error(Context ctx, int msgResource) {
	       AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

	        alert.setTitle(ctx.getResources().getString(R.string.error_occurred));
	        alert.setMessage(ctx.getResources().getString(msgResource));

	        alert.setNeutralButton(ctx.getResources().getString(R.string.ok), null);

	        alert.show();
	}
}
