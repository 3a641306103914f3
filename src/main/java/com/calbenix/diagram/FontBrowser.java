/*
 * Lists font packs and lets the user add one, edit the selected one or confirm deleting it. Add
 * launches FontEditDialog with id -1 and Edit launches it with the list's selection, both for a
 * result. Whatever the editor returns, onActivityResult reloads the list. Item clicks only
 * re-evaluate which buttons are enabled.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.calbenix.diagram.widget.FontList;

public class FontBrowser  extends FragmentActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener {

	FontList fontList;
	Button editBut, delBut, addBut;

	public void onClick(View v) {
		if (v == addBut) {
			// -1 tells FontEditDialog to start a new pack and open the file picker at once.
			Intent intent = FontEditDialog.buildIntent(this, -1);
			startActivityForResult(intent, Constants.REQUEST_EDIT_FONTPACK);
		} else if (v == delBut) {
			deleteCheck();
		} else if (v == editBut) {
			int idx = fontList.getSelected();
			Intent intent = FontEditDialog.buildIntent(this, idx);
			startActivityForResult(intent, Constants.REQUEST_EDIT_FONTPACK);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		refreshButtons();
	}


	public static Intent buildIntent(Activity parent, boolean createOnLaunch) {
		Intent out = new Intent(parent, FontBrowser.class);
		out.putExtra("create", createOnLaunch);
		return out;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.font_browser);

		addBut = (Button)findViewById(R.id.addbut);
		editBut = (Button)findViewById(R.id.editbut);
		delBut = (Button)findViewById(R.id.delbut);
		
		fontList = (FontList)findViewById(R.id.fontlist);
		fontList.setOnItemClickListener(this);
		
		addBut.setOnClickListener(this);
		editBut.setOnClickListener(this);
		delBut.setOnClickListener(this);
	}
	
	void refreshList() {
		fontList.refresh();
	}
	
	int getSelected() {
		return fontList.getCheckedItemPosition();
	}
	
	void refreshButtons() {
		// Position 0 and no selection (-1) both leave Edit and Delete disabled, so only rows from
		// 1 up can be edited or deleted here.
		boolean en = getSelected() >= 1;
		delBut.setEnabled(en);
		editBut.setEnabled(en);
	}
	
	void doDelete() {
		int pos = getSelected();
		// Nothing happens without a checked row; otherwise the list is reloaded and the button
		// state recomputed from the new selection.
		if (pos >= 0) {
			refreshList();
			refreshButtons();
		}
	}

	public void deleteCheck() {
		// Only Accept goes on to doDelete; Cancel and Reject close the dialog with no change.
		new ConfirmDialog(R.string.del_confirm, R.string.yes, R.string.no, new ConfirmDialog.Handler() {
			@Override
			public void onConfirmDialogCancel(DialogFragment dialog) {
			}
			
			@Override
			public void onConfirmDialogReject(DialogFragment dialog) {
			}
			
			@Override
			public void onConfirmDialogAccept(DialogFragment dialog) {
				doDelete();
			}
		}).go(getSupportFragmentManager(), "DeleteDiagramConfirm");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for every request and result code, so a cancelled edit also triggers a reload.
		refreshList();
	}
}
