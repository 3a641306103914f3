/*
 * Edits one font pack, made of a name plus a regular and a bold font file, and writes it back to
 * FontStore on OK. The id in the launching intent picks the mode: above 0 edits a copy of an
 * existing pack, and below 0 starts empty and opens the file picker at once. Picker results build
 * or update the working pack. updateUI mirrors that pack into the previews and the read-only path
 * fields. OK copies the working pack into the store and returns the id.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calbenix.nodecore.utils.FontStore;
import com.calbenix.nodecore.utils.ResourcePath;

public class FontEditDialog extends Activity
	implements View.OnClickListener, TextWatcher {
	
	Button norBrowseBut, boldBrowseBut, okBut;
	TextView norPreview, boldPreview;
	EditText nameField, norPathField, boldPathField;
	
	
	public static Intent buildIntent(Activity parent, int fontId) {
		Intent out = new Intent(parent, FontEditDialog.class);
		out.putExtra("id", fontId);
		return out;
	}
	
	FontStore.FontPack fontPack;
	int fontId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_font_edit);
		
		nameField = (EditText)findViewById(R.id.namefield);
		norPathField = (EditText)findViewById(R.id.norpath);
		boldPathField = (EditText)findViewById(R.id.boldpath);
		
		// The path fields are made non-focusable and non-editable so they only change through the
		// picker results that updateUI shows.
		boldPathField.setFocusable(false);
		boldPathField.setKeyListener(null);
		norPathField.setFocusable(false);
		norPathField.setKeyListener(null);
		
		norPreview = (TextView)findViewById(R.id.norpreview);
		boldPreview = (TextView)findViewById(R.id.boldpreview);
		
		norBrowseBut = (Button)findViewById(R.id.norbrowse);
		boldBrowseBut = (Button)findViewById(R.id.boldbrowse);
		okBut = (Button)findViewById(R.id.okbut);
		
		norBrowseBut.setOnClickListener(this);
		boldBrowseBut.setOnClickListener(this);
		okBut.setOnClickListener(this);
		
		norPathField.addTextChangedListener(this);
		boldPathField.addTextChangedListener(this);
		
		fontId = getIntent().getIntExtra("id", -1);
		// Editing works on a copy, so the stored pack only changes when OK is pressed. An id of
		// exactly 0 takes neither branch, which leaves fontPack null until a file is picked.
		if (fontId > 0) {
			fontPack = new FontStore.FontPack(FontStore.getFontPack(fontId));
			updateUI();
		} else if (fontId < 0) {
			fontPack = null;
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.setType("file/*");
			startActivityForResult(intent, Constants.REQUEST_PICK_FONT);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled picker changes nothing; for a new pack that leaves fontPack null, and OK
	    // then returns RESULT_CANCELED.
	    if (resultCode == RESULT_OK) {
	        Uri uri = data.getData();
	        String ttfPath = com.calbenix.nodecore.utils.FileUtils.getPathFromUri(uri, this);
	        
	        ResourcePath rpath = new ResourcePath(ttfPath);
	        if (requestCode == Constants.REQUEST_PICK_FONT) {
		        if (fontPack == null) {
		        	// The first file both creates the pack and names it after the file's base
		        	// name; later picks only replace variant 0.
		        	fontPack = new FontStore.FontPack(rpath.getBaseName(), rpath);
		        } else {
		        	fontPack.setVariant(0, rpath);
		        }
	        } else if (requestCode == Constants.REQUEST_PICK_BOLD_FONT) {
	        	if (fontPack == null) {
	        		// Picking a bold file before any regular one creates the pack with that file
	        		// as its regular variant too, and then also sets it as bold.
	        		fontPack = new FontStore.FontPack(rpath.getBaseName(), rpath);
	        	}
	        	fontPack.setVariant(FontStore.BOLD, rpath);
	        }
	        updateUI();
	    }
	}
	
	private void updateUI() {
		if (fontPack != null) {
			norPreview.setTypeface(fontPack.getTypeface(0));
			boldPreview.setTypeface(fontPack.getTypeface(FontStore.BOLD));
			// A variant without a path keeps whatever its field already showed.
			if(fontPack.getResourcePath(0) != null)
				norPathField.setText(fontPack.getResourcePath(0).getDescription());
			if(fontPack.getResourcePath(FontStore.BOLD) != null)
				boldPathField.setText(fontPack.getResourcePath(FontStore.BOLD).getDescription());
			nameField.setText(fontPack.getName());
		}
	}
	
	private void done(boolean ok) {
		Intent result = new Intent();
		if (ok) {
			result.putExtra("id", fontId);
			setResult(RESULT_OK, result);
		} else {
			setResult(RESULT_CANCELED, result);
		}
		finish();
	}
	
	@Override
	public void onClick(View v) {
		if (v == okBut) {
			if (fontPack != null) {
				fontPack.setName(nameField.getText().toString());
				// A copy is stored rather than the working object, and fontId becomes the id
				// addFontPack returns, which done then sends back.
				if (fontId < 0) {
					fontId = FontStore.addFontPack(new FontStore.FontPack(fontPack));
				} else {
					FontStore.fontPacks.get(fontId).copyFrom(fontPack);
				}
				done(true);
			} else {
				done(false);
			}
		} else if (v == norBrowseBut) {
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.setType("file/*");
			startActivityForResult(intent, Constants.REQUEST_PICK_FONT);
		} else if (v == boldBrowseBut) {
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		    intent.setType("file/*");
			startActivityForResult(intent, Constants.REQUEST_PICK_BOLD_FONT);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
