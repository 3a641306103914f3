/*
 * Lets the user manage the saved style presets held by the application's StylePresets. A list
 * shows their names newest first, and buttons close the screen, save the current diagram as a new
 * preset, and delete or rename the checked one; a menu item reinstalls the built-in sets. Every
 * change goes through app.stylePresets and is followed by refreshList and refreshButtons, so the
 * rows and the enabled state of Delete and Rename match the stored presets. Deleting, restoring
 * and saving over an existing name first pass through a yes/no dialog whose positive button does
 * the work.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

public class StylePresetBrowser extends Activity{
	public static final int MENU_RESTORE = Menu.FIRST;
	/**
	 * When createOnLaunch is true, onCreate opens the new-preset name dialog as soon as the screen
	 * is built.
	 */
	public static Intent buildIntent(Activity parent,boolean createOnLaunch){
		Intent out = new Intent(parent,StylePresetBrowser.class);
		out.putExtra("create", createOnLaunch);
		return out;
	}
	DiagramApp app;
	Button okBut;
	Button delBut;
	Button renameBut;
	Button newBut;
	ListView setList;
	ArrayAdapter<String> styleNames = null;
	/**
	 * Holds the names in the same order as the list rows, so a checked position indexes straight
	 * into it.
	 */
	ArrayList<String> styleNameList = null;
	
	/**
	 * Order matters here: the adapter must exist before initWidgets attaches it, the listener
	 * before assignListener hands it out, and the widgets before refreshButtons reads the checked
	 * row.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		boolean doCreate = data.getBooleanExtra("create", false);
		app = (DiagramApp) getApplicationContext();
		setContentView(R.layout.stylepresetbrowse);
		listener = new Listener();
		styleNameList = app.stylePresets.getNames(true);
		styleNames = new ArrayAdapter<String>(this,R.layout.file_row,styleNameList);
		initWidgets();
		assignListener();
		refreshButtons();
		if(doCreate) launchNameDialog(false);
		TutorialDialog.manager.launch(2,this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Resources r = getResources();
		menu.add(0,MENU_RESTORE,0,r.getString(R.string.restore_builtin_styles));
		return true;
	}
	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch(item.getItemId()){
		case MENU_RESTORE:
			restoreCheck();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	void assignListener(){
		okBut.setOnClickListener(listener);
		newBut.setOnClickListener(listener);
		delBut.setOnClickListener(listener);
		renameBut.setOnClickListener(listener);
		setList.setOnItemClickListener(listener);
	}
	void initWidgets(){
		setList = (ListView) findViewById(R.id.setlist);
		setList.setAdapter(styleNames);
		okBut = (Button) findViewById(R.id.okbut);
		newBut = (Button) findViewById(R.id.newbut);
		delBut = (Button) findViewById(R.id.delbut);
		renameBut = (Button) findViewById(R.id.renamebut);
	}
	/**
	 * Clearing the checked row first means that after any change nothing is selected, so
	 * refreshButtons disables Delete and Rename. The adapter still wraps the list it was built
	 * with, so that list is emptied and refilled while styleNameList takes the fresh copy in the
	 * same order.
	 */
	void refreshList(){
		setList.clearChoices();
		styleNameList = app.stylePresets.getNames(true);
		styleNames.clear();
		for(int i=0;i<styleNameList.size();i++){
			styleNames.add(styleNameList.get(i));
		}
		styleNames.notifyDataSetChanged();
		setList.invalidate();
	}
	Listener listener;
	/**
	 * One instance serves all four buttons, told apart by identity, and the list, where a tap only
	 * re-evaluates which buttons are usable.
	 */
	class Listener implements View.OnClickListener,AdapterView.OnItemClickListener{
		@Override
		public void onClick(View v){
			if(v == okBut)
				finish();
			else if(v==newBut)
				launchNameDialog(false);
			else if(v==delBut)
				deleteCheck();
			else if(v==renameBut)
				launchNameDialog(true);
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			refreshButtons();
		}
	}
	/**
	 * Returns -1 when no row is checked, which is what disables Delete and Rename.
	 */
	int getSelected(){
		return setList.getCheckedItemPosition();
	}
	void refreshButtons(){
		boolean enabled = (getSelected()>=0);
		delBut.setEnabled(enabled);
		renameBut.setEnabled(enabled);
	}
	/**
	 * A rename to any name already in use only shows an alert, and with no checked row it does
	 * nothing. A new name that already exists asks before overwriting; otherwise the current
	 * diagram is saved under it.
	 */
	void applyName(String name,boolean rename){
		if(rename){
			int pos = getSelected();
			if(pos>=0){
				if(app.stylePresets.hasName(name))
					makeAlert(R.string.name_already_taken);
				else {
					app.stylePresets.rename(styleNameList.get(pos), name);
					refreshList();
					refreshButtons();
				}
			}
		}else{
			if(app.stylePresets.hasName(name)){
				overwriteCheck(name);
			}else{
				addPreset(name);
			}
		}
	}
	/**
	 * StylePresets.add drops any preset with the same name before saving, which is how overwriting
	 * works.
	 */
	void addPreset(String name){
		app.stylePresets.add(name);
		refreshList();
		refreshButtons();
	}
	/**
	 * The checked row is read again when Yes is pressed; if nothing is checked by then, nothing is
	 * removed.
	 */
	void doDelete(){
		int pos = getSelected();
		if(pos>=0){
			app.stylePresets.remove(styleNameList.get(pos));
			refreshList();
			refreshButtons();
		}
	}
	/**
	 * Shared by New and Rename. The field starts with the current document's base title, and Ok
	 * passes the text to applyName with the same flag. There is no cancel button, so dismissing
	 * the dialog discards the input.
	 */
	void launchNameDialog(final boolean rename){
		AlertDialog.Builder prompt = new AlertDialog.Builder(this);
		prompt.setTitle(rename ? getResources().getString(R.string.rename_styleset) : getResources().getString(R.string.new_styleset_from));
		prompt.setMessage(getResources().getString(R.string.name_));

		final EditText input = new EditText(this);
		input.setText(DiagramApp.documents.getCurrent().getBaseTitle());
		prompt.setView(input);
		prompt.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				applyName(value,rename);
			}
		});
		// Done after show so the dialog opens with the prefilled title selected and the keyboard
		// up, ready to be typed over.
		AlertDialog d = prompt.show();
		input.selectAll();
		input.requestFocus();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	public void deleteCheck(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.delete));
		alert.setMessage(getResources().getString(R.string.del_confirm));
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id){
				doDelete();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.no),null);
		alert.show();
	}
	public void doRestore(){
		app.stylePresets.loadBuiltins();
		refreshList();
		refreshButtons();
	}
	/**
	 * The message lists the built-in names in place of its <LIST> marker. Accepting reinstalls
	 * every built-in, overwriting any preset that carries a built-in's name.
	 */
	public void restoreCheck(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.restore_builtin_styles));
		alert.setMessage(getResources().getString(R.string.restore_styles_confirm).replace("<LIST>",app.stylePresets.getBuiltinsStr(", ")));
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id){
				doRestore();
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.no),null);
		alert.show();
	}
	/**
	 * Yes saves the current diagram under the existing name, replacing that preset; No leaves it
	 * untouched.
	 */
	public void overwriteCheck(final String name){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.overwrite)+" "+name);
		alert.setMessage(getResources().getString(R.string.overwrite_confirm));
		alert.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id){
				addPreset(name);
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.no),null);
		alert.show();
	}
	public void makeAlert(int resId){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(resId));
		alert.setNeutralButton(getResources().getString(R.string.ok), null);
		alert.show();
	}
}
