/*
 * Shows a two-button alert whose message comes from a literal HTML string or a string resource,
 * and reports the chosen button to a Handler as accept, reject or cancel. go() stamps each showing
 * with an id from a static counter before showing it. The id, message and button resources are
 * saved in the instance state and restored in onCreate, but the handler is not, so an instance
 * rebuilt through the no-argument constructor makes no callbacks.
 */
package com.calbenix.diagram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;

public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public interface Handler {
		public void onConfirmDialogAccept(DialogFragment sender);
		public void onConfirmDialogReject(DialogFragment sender);
		public void onConfirmDialogCancel(DialogFragment sender);
	}
	
	/**
	 * Stays -1 until go() runs; a restore without a saved value also gives -1.
	 */
	protected int id = -1;
	
	/**
	 * Shared by all instances and never reset, so the first go() returns 1 and the next returns 2.
	 */
	private static int nextId = 1;
	public ConfirmDialog() {
	}
	
	public ConfirmDialog(int msgRes,int okRes,int cancelRes,Handler handler) {
		this.msgRes = msgRes;
		this.ok = okRes;
		this.cancl = cancelRes;
		this.handler = handler;
	}
	
	public ConfirmDialog(String msg,int okRes,int cancelRes,Handler handler) {
		this.msg = msg;
		this.ok = okRes;
		this.cancl = cancelRes;
		this.handler = handler;
	}
	
	protected Handler handler = null;

	private int msgRes;
	
	private int ok;
	private int cancl;
	private String msg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null) {
			this.id = savedInstanceState.getInt("id", -1);
			this.msgRes = savedInstanceState.getInt("msgRes");
			this.ok = savedInstanceState.getInt("ok");
			this.cancl = savedInstanceState.getInt("cancl");
			this.msg = savedInstanceState.getString("msg");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("id", id);
		outState.putInt("msgRes", msgRes);
		outState.putInt("ok", ok);
		outState.putInt("cancl", cancl);
		outState.putString("msg", msg);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The resource is resolved once and the text kept, so later saves store the string; msgRes
		// must be a valid string resource when no literal was given.
		if(msg==null) msg = getActivity().getResources().getString(this.msgRes);
		
		builder.setMessage(Html.fromHtml(msg))
		.setPositiveButton(ok, this)
		.setNegativeButton(cancl, this)
		.setCancelable(true)
		.setOnCancelListener(this);
		return builder.create();
	}
	
	/**
	 * Show the Dialog, return the request ID
	 */
	public int go(FragmentManager fragmentManager,String tag) {
		this.id = nextId;
		nextId++;
		show(fragmentManager,tag);
		return this.id;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The positive button maps to accept, the negative to reject, and any other button value
		// to cancel.
		if(handler!=null) {
			if(which == Dialog.BUTTON_POSITIVE) handler.onConfirmDialogAccept(this);
			else if(which == Dialog.BUTTON_NEGATIVE) handler.onConfirmDialogReject(this);
			else handler.onConfirmDialogCancel(this);
		}
		this.dismiss();
	}
	
	@Override
	public void onDismiss (DialogInterface dialog) {
		if(handler!=null) handler.onConfirmDialogCancel(this);
		super.onDismiss(dialog);
	}
}
