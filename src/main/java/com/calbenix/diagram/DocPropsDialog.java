/*
 * Activity that edits the active diagram's background colour and maximum embedded image
 * resolution, then applies both as one EditDocProps command when OK is pressed. onCreate loads the
 * current values, and an unchecked limit box means no limit, sent as -1. The slider value counts
 * millions of pixels, and onValueChanged shows the matching square size.
 */
package com.calbenix.diagram;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.command.EditDocProps;
import com.calbenix.nodecore.io.Metadata;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.ui.widget.ColorField;
import com.calbenix.ui.widget.NumberSlider;

public class DocPropsDialog 
	extends
		Activity
	implements 
		View.OnClickListener,
		NumberSlider.OnValueChangeListener
{
	Button okBut;
	ColorField bgColBut;
	CheckBox imgResCheck;
	TextView imgResFeedback;
	NumberSlider imgRes;

	
	public static Intent buildIntent (Activity parent) {
		Intent out = new Intent(parent, DocPropsDialog.class);
		return out;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.document_properties));
		setContentView(R.layout.docprops);
		Diagram diagram=DiagramApp.getActiveDiagram().diagram;
		
		okBut=(Button)findViewById(R.id.okbut);
		bgColBut=(ColorField)findViewById(R.id.bgcol);
		bgColBut.setAllowAlpha(false);
		imgResCheck=(CheckBox)findViewById(R.id.maximgreslbl);
		imgRes=(NumberSlider)findViewById(R.id.maximgres);
		imgResFeedback=(TextView)findViewById(R.id.imgsampsize);
		
		bgColBut.setColor(diagram.bgColor);
		// A non-positive stored value means no limit, so the slider is disabled and preset to the
		// display maximum divided by one million.
		if (diagram.maxImgEmbedRes <= 0) {
			imgResCheck.setChecked(false);
			imgRes.setEnabled(false);
			imgRes.setValue((float)ImageStore.MAX_IMG_DISPLAY_RES/1000000f);
		} else {
			imgResCheck.setChecked(true);
			imgRes.setEnabled(true);
			imgRes.setValue((float)diagram.maxImgEmbedRes);
		}
		// Called once so the size label matches the initial slider value before any user change.
		onValueChanged(imgRes.getValue(), false, imgRes);
		
		imgResCheck.setOnClickListener(this);
		imgRes.setOnValueChangeListener(this);
		okBut.setOnClickListener(this);
				
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	
	// implements View.OnClickListener interface
	@Override
	public void onClick(View v) {
		if (v == okBut) {
			Metadata.Document vals = new Metadata.Document();
			vals.bgColor = bgColBut.getColor();
			// An unchecked box gives -1, which onCreate later reads back as no limit through its
			// non-positive check.
			vals.maxEmbedRes = imgResCheck.isChecked() ? imgRes.getValue() : -1;
			DiagramContext dc=DiagramApp.getActiveDiagram();
			EditDocProps edpcmd = new EditDocProps(dc.diagram, vals);
			dc.runCommand(edpcmd);
			
			Intent intent=new Intent();
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else if (v == imgResCheck) {
			// Only enables or disables the slider and keeps its value.
			imgRes.setEnabled(imgResCheck.isChecked());
		}
	}
	
	@Override
	public void onValueChanged (float value, boolean fromUser, View v) {
		// E.g. a value of 4 gives sqrt(4,000,000) = 2000, shown as "~ 2000x2000".
		int dim=(int)Math.sqrt(value*1000000f);
		imgResFeedback.setText("~ "+dim+"x"+dim);
	}
}
