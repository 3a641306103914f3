/*
 * Lets the user edit one or more edge styles of the active diagram in a form, working on a static
 * copy, style, loaded from the first selected style. Each widget event runs setFromWidgets, which
 * writes every widget into that copy, lets Diffs record which properties now differ from the first
 * style, recolors those labels and redraws the preview. On OK, a CopyEdgeStyles command (new
 * styles) or an EditEdgeStyles command (existing ones) brackets the change: the first style
 * receives the whole copy and every other selected style receives only the flagged properties. The
 * delete button removes the first style through DelEdgeStyle, or only cancels when the styles are
 * new.
 */
package com.calbenix.diagram.edge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbenix.diagram.Constants;
import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.FontEditDialog;
import com.calbenix.diagram.R;
import com.calbenix.diagram.node.NodeStyleEdit;
import com.calbenix.diagram.widget.FontField;
import com.calbenix.diagram.widget.StylePreview;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.command.CopyEdgeStyles;
import com.calbenix.nodecore.command.DelEdgeStyle;
import com.calbenix.nodecore.command.EditEdgeStyles;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.ColorField;
import com.calbenix.ui.widget.NumberSlider;

public class EdgeStyleEdit extends Activity {

	/**
	 * Label color for a property that differs from the first selected style; shared with the node
	 * style editor.
	 */
	public static final int CHANGED_COLOR = NodeStyleEdit.CHANGED_COLOR;
	/**
	 * Color for unchanged labels; initWidgets overwrites it with the label's own default text
	 * color, so white holds only until the first layout is bound.
	 */
	public static int NORMAL_COLOR = Color.WHITE;
	
	static float SCALE = 2;
	/**
	 * Working copy that every widget writes into and the preview draws. Because it is static it
	 * outlives a recreated activity, which lets onCreate keep unsaved edits when reuseStyle is
	 * set.
	 */
	static EdgeStyle style = new EdgeStyle(true);
	/**
	 * Set once the working copy holds a loaded style; if the process restarts it is false again,
	 * so a restored instance reloads instead of reusing the blank default.
	 */
	static boolean styleLoaded = false;
	/**
	 * Live style in the diagram at styleIds[0]: the reference Diffs compares against and the
	 * target of the full copy on OK.
	 */
	EdgeStyle actualStyle;
	
	/**
	 * Diagram indices of the styles being edited; on OK for new styles they are overwritten with
	 * the indices of the copies.
	 */
	int[] styleIds = null;
	/**
	 * True when the selected styles are to be duplicated on OK rather than edited in place.
	 */
	boolean isNew = false;

	DiagramContext dc;
	
	EditText nameField;
	TextView nameLock;
	NumberSlider lineSlide;
	NumberSlider txtSlide;
	NumberSlider roundSlide;
	CheckBox txtRotCheck;
	FontField fontField;
	NumberSlider tipSlide;
	NumberSlider offsSlide;
	Spinner lshapeSpin;
	Spinner lstyleSpin;
	Spinner tipSSpin;
	Spinner tipESpin;
	Spinner tipModeSpin;
	Spinner justSpin;
	Spinner txtPosSpin;
	Spinner tipTxtPosSpin;
	ColorField lineCol;
	ColorField txtCol;
	Button delBut;
	Button okBut;
	StylePreview preview;
	
	LinearLayout rndLayout;
	LinearLayout tipLayout;
	
   Listener listener;
   /**
    * Change flags; a fresh instance is made in each onCreate, so after recreation no label is
    * marked until the next widget event.
    */
   Diffs diffs;
   
	/** Tracks which properties were changed, so they can be applied to further selected styles. */
	static public class Diffs {
		boolean lcolor = false;
		boolean round = false;
		boolean lwidth = false;
		boolean tipMode = false;
		boolean lstyle = false;
		boolean lshape = false;
		boolean txtCol = false;
		boolean txtSize = false;
		boolean justify = false;
		boolean txtRot = false;
		boolean txtPos = false;
		boolean txtFont;
		boolean tipTxtInOut = false;
		boolean tipOffset = false;
		boolean tipSize = false;
		boolean endTip = false;
		boolean startTip = false;
		
		TextView lshapeLabel;
		TextView lstyleLabel;
		TextView tipModeLabel;
		TextView lwidthLabel;
		TextView roundLabel;
		TextView lcolorLabel;
		TextView txtPosLabel;
		TextView justifyLabel;
		TextView txtSizeLabel;
		TextView txtColLabel;
		TextView txtFontLabel;
		TextView startTipLabel;
		TextView endTipLabel;
		TextView tipSizeLabel;
		TextView tipOffsetLabel;
		TextView tipTxtInOutLabel;

		CheckBox txtRotLabel;
		
		
		/**
		 * Needs initWidgets to have filled every label field first, otherwise the first call
		 * dereferences null. txtRotLabel is the rotation checkbox itself, so its own text gets
		 * recolored.
		 */
		public void updateColors()
		{
			
			lshapeLabel.setTextColor(lshape ? CHANGED_COLOR : NORMAL_COLOR);
			lstyleLabel.setTextColor(lstyle ? CHANGED_COLOR : NORMAL_COLOR);
			tipModeLabel.setTextColor(tipMode ? CHANGED_COLOR : NORMAL_COLOR);
			lwidthLabel.setTextColor(lwidth ? CHANGED_COLOR : NORMAL_COLOR);
			roundLabel.setTextColor(round ? CHANGED_COLOR : NORMAL_COLOR);
			lcolorLabel.setTextColor(lcolor ? CHANGED_COLOR : NORMAL_COLOR);
			txtPosLabel.setTextColor(txtPos ? CHANGED_COLOR : NORMAL_COLOR);
			txtRotLabel.setTextColor(txtRot ? CHANGED_COLOR : NORMAL_COLOR);
			justifyLabel.setTextColor(justify ? CHANGED_COLOR : NORMAL_COLOR);
			txtSizeLabel.setTextColor(txtSize ? CHANGED_COLOR : NORMAL_COLOR);
			txtColLabel.setTextColor(txtCol ? CHANGED_COLOR : NORMAL_COLOR);
			txtFontLabel.setTextColor(txtFont ? CHANGED_COLOR : NORMAL_COLOR);
			startTipLabel.setTextColor(startTip ? CHANGED_COLOR : NORMAL_COLOR);
			endTipLabel.setTextColor(endTip ? CHANGED_COLOR : NORMAL_COLOR);
			tipSizeLabel.setTextColor(tipSize ? CHANGED_COLOR : NORMAL_COLOR);
			tipOffsetLabel.setTextColor(tipOffset ? CHANGED_COLOR : NORMAL_COLOR);
			tipTxtInOutLabel.setTextColor(tipTxtInOut ? CHANGED_COLOR : NORMAL_COLOR);
		}
		
		
		/**
		 * Copies into to only the flagged properties and leaves the rest of that style unchanged.
		 * A font change copies the font id and clears fontName. Tip size is copied for both ends,
		 * while the offset is copied for the start tip only.
		 */
		public void apply(EdgeStyle from, EdgeStyle to)
		{
			if (lshape )
				to.lineShape = from.lineShape;
			if (lstyle)
				to.lineStyle = from.lineStyle;
			if (tipMode)
				to.tipMode = from.tipMode;
			if (lwidth)
				to.width = from.width;
			if (round)
				to.round = from.round;
			if (lcolor)
				to.color = from.color;
			if (txtPos)
				to.text.pos = from.text.pos;
			if (txtRot)
				to.text.rot = from.text.rot;
			if (justify)
				to.text.justify = from.text.justify;
			if (txtSize)
				to.textSize = from.textSize;
			if (txtCol)
				to.textColor = from.textColor;
			if (txtFont) {
				to.text.fontId = from.text.fontId;
				to.text.fontName = null;
			}
			if (startTip)
				to.tip[Edge.START].shape = from.tip[Edge.START].shape;
			if (endTip)
				to.tip[Edge.END].shape = from.tip[Edge.END].shape;
			if (tipSize) {
				to.tip[Edge.START].size = from.tip[Edge.START].size;
				to.tip[Edge.END].size = from.tip[Edge.END].size;
			}
			if (tipOffset)
				to.tip[Edge.START].offs = from.tip[Edge.START].offs;
			if (tipTxtInOut)
			{
				to.text.place = from.text.place;
				to.text.place = from.text.place;
			}

		}
		
		/**
		 * Flags are sticky: each is ORed with the new comparison, so a property changed and later
		 * set back stays flagged, e.g. width 2 to 3 to 2 keeps lwidth true. Tip size and offset
		 * are compared at the start tip only, as setFromWidgets mirrors the end size and fixes the
		 * end offset. With widths 2 and 5 selected, choosing 2 matches the first style and is not
		 * flagged, so the second stays 5.
		 */
		public void update(EdgeStyle orig, EdgeStyle changed)
		{
			lshape = lshape || orig.lineShape != changed.lineShape;
			lstyle = lstyle || orig.lineStyle != changed.lineStyle;
			tipMode = tipMode || orig.tipMode != changed.tipMode;
			lwidth = lwidth || orig.width != changed.width;
			round = round || orig.round != changed.round;
			lcolor = lcolor || orig.color != changed.color;
			txtPos = txtPos || orig.text.pos != changed.text.pos;
			txtRot = txtRot || orig.text.rot != changed.text.rot;
			justify = justify || orig.text.justify != changed.text.justify;
			txtSize = txtSize || orig.textSize != changed.textSize;
			txtCol = txtCol || orig.textColor != changed.textColor;
			txtFont = txtFont || orig.text.fontId != changed.text.fontId;
			startTip = startTip || orig.tip[Edge.START].shape != changed.tip[Edge.START].shape;
			endTip = endTip || orig.tip[Edge.END].shape != changed.tip[Edge.END].shape;
			tipSize = tipSize || orig.tip[Edge.START].size != changed.tip[Edge.START].size;
			tipOffset = tipOffset || orig.tip[Edge.START].offs != changed.tip[Edge.START].offs;
			tipTxtInOut = tipTxtInOut || orig.text.place != changed.text.place;
		}
			
	}
	
	
	
	
	/**
	 * Asks before deleting; only the positive button deletes and closes with RESULT_OK, while
	 * cancel leaves the form open with its edits.
	 */
	public void confirmDelPrompt() {
		final Resources r = this.getResources();
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(r.getString(R.string.del_confirm));
		alert.setPositiveButton(r.getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) { 
						doDelete();
						finish(true);
					}
				});
		alert.setNegativeButton(r.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		alert.show();
	}
		
	private void finish( boolean ok ) {
		if (ok)
			setResult(RESULT_OK);
		else
			setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * The id array is added only when given; without it onCreate falls back to the editor's
	 * current edge style, e.g. buildIntent(a, null, false) edits that style.
	 */
	public static Intent buildIntent(Activity parent, int styleIds[], boolean isNew) {
		Intent out = new Intent(parent, EdgeStyleEdit.class);
		if (styleIds != null)
			out.putExtra("ids", styleIds);
		out.putExtra("isNew", isNew);			
		return out;
	}
		
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		

		diffs = new Diffs();
		
		dc = DiagramApp.getActiveDiagram();
		
		Intent intent = getIntent();
		styleIds = intent.getIntArrayExtra("ids");
		isNew = intent.getBooleanExtra("isNew", false);
		// A missing or empty selection becomes the editor's current edge style, so styleIds has at
		// least one entry from here on.
		if (styleIds == null || styleIds.length < 1)
			styleIds = new int[] { dc.editor.currEdgeStyle };

		if (styleIds.length < 2)
		{
			setTitle((String)getResources().getString(R.string.edge) + " " + (String)getResources().getString(R.string.style));					
		}
		else
		{
			setTitle(String.valueOf(styleIds.length) + " " + (String)getResources().getString(R.string.edge) + " " + (String)getResources().getString(R.string.styles));			
		}

		actualStyle = dc.diagram.edgeStyles.get(styleIds[0]);

		boolean reuseStyle = false;
		
		// reuseStyle is true only when state saved by onSaveInstanceState is restored.
		if (savedInstanceState != null)
			reuseStyle = savedInstanceState.getBoolean("reuseStyle");

		// Reloads the working copy from the first style on a fresh start, or when the static copy
		// was never filled in this process; otherwise the pending edits are kept.
		if (!reuseStyle || !styleLoaded) {
			style.copyFrom(actualStyle, true);
			styleLoaded = true;
		}

		// The layout must be inflated before initWidgets looks up its views.
		setContentView(R.layout.edgestyle);
		
		listener = new Listener();
		
		// The listener is attached last, after the views are bound and filled from the working
		// copy.
		initWidgets();
		setStartValues();
		assignListener();
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a successful font pack edit is handled; a negative or missing id leaves the font
		// field unchanged.
		if (resultCode == RESULT_OK) {
			if(requestCode == Constants.REQUEST_EDIT_FONTPACK) {
					int id = data.getIntExtra("id", -1);
					if (id >= 0)
						fontField.setFontId(id);
			}
		}
	}
	
	/**
	 * Deletes only the first selected style. The button is disabled for several existing styles,
	 * so this is reached with a single one; the command runs through dc.runCommand.
	 */
	private void doDelete()	{
		int id = styleIds[0];
		if (id >= 0)
		{
			DelEdgeStyle dcmd = new DelEdgeStyle(dc.editor, id);
			dc.runCommand(dcmd);
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Tells the next onCreate to keep the static working copy instead of reloading it.
		outState.putBoolean("reuseStyle", true);
	}
	
	
	/**
	 * One Listener object serves every widget, so all value changes end in the same setFromWidgets
	 * pass.
	 */
	void assignListener() {
	
		nameField.addTextChangedListener(listener);
		lineSlide.setOnValueChangeListener(listener);
		txtSlide.setOnValueChangeListener(listener);
		roundSlide.setOnValueChangeListener(listener);
		txtRotCheck.setOnClickListener(listener);
		tipSlide.setOnValueChangeListener(listener);
		offsSlide.setOnValueChangeListener(listener);
		tipSSpin.setOnItemSelectedListener(listener);
		tipESpin.setOnItemSelectedListener(listener);
		tipModeSpin.setOnItemSelectedListener(listener);
		tipTxtPosSpin.setOnItemSelectedListener(listener);
		lshapeSpin.setOnItemSelectedListener(listener);
		lstyleSpin.setOnItemSelectedListener(listener);
		justSpin.setOnItemSelectedListener(listener);
		txtPosSpin.setOnItemSelectedListener(listener);
		lineCol.setOnColorPickListener(listener);
		txtCol.setOnColorPickListener(listener);
		fontField.setOnFontPickListener(listener);
		okBut.setOnClickListener(listener);
		delBut.setOnClickListener(listener);
	}
	
	
	/**
	 * Routes widget callbacks into setFromWidgets, apart from the OK and delete buttons and the
	 * request to add a font.
	 */
	class Listener implements 
		View.OnClickListener,
		NumberSlider.OnValueChangeListener,
		AdapterView.OnItemSelectedListener,
		TextWatcher,			
		ColorField.OnColorPickListener,
		FontField.OnFontPickListener
	{
		@Override
		public void onClick(View v) {
			// For new styles nothing has been created yet, so delete just closes with
			// RESULT_CANCELED.
			if (v == delBut)
			{
				if (isNew)				
					finish( false );
				 else {
					if (DiagramApp.prefs.ASK_ON_DEL)
						confirmDelPrompt();
					else {
						doDelete();
						finish( true );
					}
				}
			}
			else if (v == okBut)
			{
				// Captures the latest widget state before committing.
				setFromWidgets();
				EditEdgeStyles eesCmd = null;
				CopyEdgeStyles cesCmd = null ;
				// For new styles the copies are made first and styleIds is overwritten with their
				// indices, so every later edit lands on the copies and not the originals. This
				// needs cesCmd.indices to hold at least styleIds.length entries.
				if (isNew) {
					cesCmd = new CopyEdgeStyles(dc.editor, styleIds);
					cesCmd.begin();
					System.arraycopy(cesCmd.indices, 0, styleIds, 0, styleIds.length);
					actualStyle = dc.diagram.edgeStyles.get(styleIds[0]);
					
				}
				else {				
					eesCmd = new EditEdgeStyles(dc.editor, styleIds);
					eesCmd.begin();
				}
			
				// The first style takes the whole working copy; each other style gets only the
				// flagged properties through Diffs.apply.
				actualStyle.copyFrom(style, false);				
				// With several styles the names stay as they were, since the name field is hidden;
				// a single style also takes the edited name.
				if (styleIds.length > 1) {
					for (int i = 1; i < styleIds.length; i++) {
						diffs.apply(style, dc.diagram.edgeStyles.get(styleIds[i]));						
					}
				}
				else
					actualStyle.name = style.name;
				
				// begin and finish bracket the edits made in between, and the finished command is
				// handed to dc.emitCommand before closing with RESULT_OK.
				if (isNew) {
					cesCmd.finish();
					dc.emitCommand(cesCmd);
				}
				else {
					eesCmd.finish();
					dc.emitCommand(eesCmd);
				}
				finish( true );
			}
			else
				setFromWidgets();
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			setFromWidgets();
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
		@Override
		public void onColorPicked(View v, int color) {
			setFromWidgets();
		}
		@Override
		public void onValueChanged(float value, boolean fromUser, View v) {
			setFromWidgets();			
		}
		@Override
		public void afterTextChanged(Editable s) {
			setFromWidgets();			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void onFontPicked(View view, int fontId) {
			setFromWidgets();
		}
		
		/**
		 * Opens the font dialog; the chosen id comes back through onActivityResult.
		 */
		@Override
		public void onFontAddPicked(View view) {
			Intent intent = FontEditDialog.buildIntent( EdgeStyleEdit.this, -1 );
			startActivityForResult(intent, Constants.REQUEST_EDIT_FONTPACK);
		}
	}

	/**
	 * Binds all views and adapters; must run before setStartValues or Diffs.updateColors, which
	 * use these fields.
	 */
	void initWidgets() {		
	
		diffs.lshapeLabel = (TextView) findViewById(R.id.lshapelbl);
		diffs.lstyleLabel = (TextView) findViewById(R.id.lstylelbl);
		diffs.tipModeLabel = (TextView) findViewById(R.id.tpmodelbl);
		diffs.lwidthLabel = (TextView) findViewById(R.id.lwidthlbl);
		diffs.roundLabel = (TextView) findViewById(R.id.roundlbl);
		diffs.lcolorLabel = (TextView) findViewById(R.id.lcolorlbl);
		diffs.txtPosLabel = (TextView) findViewById(R.id.txtposlbl);
		diffs.justifyLabel = (TextView) findViewById(R.id.justifylbl);
		diffs.txtSizeLabel = (TextView) findViewById(R.id.txtsizelbl);
		diffs.txtColLabel = (TextView) findViewById(R.id.tcolorlbl);
		diffs.txtFontLabel = (TextView) findViewById(R.id.txtfntlbl);
		diffs.startTipLabel = (TextView) findViewById(R.id.starttiplbl);
		diffs.endTipLabel = (TextView) findViewById(R.id.endtiplbl);
		diffs.tipSizeLabel = (TextView) findViewById(R.id.tipsizelbl);
		diffs.tipOffsetLabel = (TextView) findViewById(R.id.offsetlbl);
		diffs.tipTxtInOutLabel = (TextView) findViewById(R.id.tiptextposlbl);

		diffs.txtRotLabel = (CheckBox) findViewById(R.id.txtrot);

		// Takes the theme's default label color before any label is recolored.
		NORMAL_COLOR = diffs.lshapeLabel.getCurrentTextColor();
		
		lshapeSpin = Utils.bindSpinner(R.id.lshape, R.array.edge_lshapes, 
				this);
		
		// One adapter feeds both the start and end tip spinners.
		ArrayAdapter<CharSequence> etips = 
			ArrayAdapter.createFromResource(this,
					R.array.edge_tips, android.R.layout.simple_spinner_item);
		etips.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<CharSequence> tpmodes = 
			ArrayAdapter.createFromResource(this,
					R.array.edge_tip_modes, android.R.layout.simple_spinner_item);
		tpmodes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		ArrayAdapter<CharSequence> justif = 
				ArrayAdapter.createFromResource(this,
						R.array.text_justify, android.R.layout.simple_spinner_item);
		justif.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<CharSequence> txtposs = 
				ArrayAdapter.createFromResource(this,
						R.array.edge_txtposs, android.R.layout.simple_spinner_item);
		txtposs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		ArrayAdapter<CharSequence> lstyles = 
				ArrayAdapter.createFromResource(this,
						R.array.line_styles, android.R.layout.simple_spinner_item);
		lstyles.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		ArrayAdapter<CharSequence> tipTxtPoss = 
				ArrayAdapter.createFromResource(this,
						R.array.tip_text_pos, android.R.layout.simple_spinner_item);
		tipTxtPoss.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		nameLock = (TextView) findViewById(R.id.namelock);
		nameField = (EditText) findViewById(R.id.name);
		lineSlide = (NumberSlider) findViewById(R.id.lwidth);
		txtSlide = (NumberSlider) findViewById(R.id.txtsize);		
		tipSlide = (NumberSlider) findViewById(R.id.tipsize);
		offsSlide = (NumberSlider) findViewById(R.id.offset);
		roundSlide = (NumberSlider) findViewById(R.id.round);
		tipSSpin = (Spinner) findViewById(R.id.starttip);
		tipSSpin.setAdapter(etips);
		tipESpin = (Spinner) findViewById(R.id.endtip);
		tipESpin.setAdapter(etips);
		tipModeSpin = (Spinner) findViewById(R.id.tpmode);
		tipModeSpin.setAdapter(tpmodes);
		tipTxtPosSpin = (Spinner) findViewById(R.id.tiptextpos);
		tipTxtPosSpin.setAdapter(tipTxtPoss);
		justSpin = (Spinner) findViewById(R.id.justify);
		justSpin.setAdapter(justif);
		txtPosSpin = (Spinner) findViewById(R.id.txtpos);
		txtPosSpin.setAdapter(txtposs);
		lstyleSpin = (Spinner) findViewById(R.id.lstyle);
		lstyleSpin.setAdapter(lstyles);
		txtRotCheck = diffs.txtRotLabel;
		lineCol = (ColorField) findViewById(R.id.lcolor);
		txtCol = (ColorField) findViewById(R.id.tcolor);
		fontField = (FontField)findViewById(R.id.txtfnt);
		okBut = (Button) findViewById(R.id.okbut);
		delBut = (Button) findViewById(R.id.delbut);
		// For new styles the delete button becomes cancel. Otherwise it is disabled for several
		// selected styles, and when the diagram has fewer than two edge styles, so the last one
		// cannot be deleted.
		if (isNew)
			delBut.setText( R.string.cancel );
		else {
			if (styleIds.length > 1)
				delBut.setEnabled(false);
			if (dc.diagram.edgeStyles.size() < 2)
				delBut.setEnabled(false);
		}
		
		rndLayout = (LinearLayout)findViewById(R.id.rndlayout);
		tipLayout = (LinearLayout)findViewById(R.id.tplayout);

		preview = (StylePreview) findViewById(R.id.prev);
		// The preview draws the shared working copy, so preview.invalidate in setFromWidgets is
		// enough to show edits.
		preview.setStyle(style);
	}

	
	/**
	 * Fills the widgets from the working copy; only the name comes from the live first style.
	 */
	void setStartValues() {
		int tnumids = styleIds.length;		

		// With several styles the name cannot be edited: a read-only line lists the first name, a
		// bar, then the others, e.g. A, B, C give "A | B, C".
		if (tnumids > 1)
		{
			String lst = actualStyle.name + " | ";
			
			lst += dc.diagram.edgeStyles.get(styleIds[1]).name;
			for (int i = 2; i < tnumids; i++)
				lst += ", " + dc.diagram.edgeStyles.get(styleIds[i]).name;
			nameLock.setText(lst);
			nameLock.setVisibility(View.VISIBLE);
			nameField.setVisibility(View.GONE);
		}
		else
			nameField.setText(actualStyle.name);

		lineSlide.setValue(style.width);
		txtSlide.setValue(style.textSize);		
		tipSlide.setValue(style.tip[Edge.START].size);
		offsSlide.setValue(style.tip[Edge.START].offs);
		roundSlide.setValue(style.round);
		// Spinner positions are the stored integer codes, so each code must be a valid index into
		// its array resource.
		tipSSpin.setSelection(style.tip[Edge.START].shape);
		tipESpin.setSelection(style.tip[Edge.END].shape);
		tipModeSpin.setSelection(style.tipMode);
		tipTxtPosSpin.setSelection(style.text.place);
		justSpin.setSelection(style.text.justify);
		lshapeSpin.setSelection(style.lineShape);
		lstyleSpin.setSelection(style.lineStyle);
		txtPosSpin.setSelection(style.text.pos);
		// Any positive rotation shows as checked; setFromWidgets writes it back as 1 or 0.
		txtRotCheck.setChecked(style.text.rot > 0);
		lineCol.setColor(style.color);
		txtCol.setColor(style.textColor);
		fontField.setFontId(style.text.fontId);
		refreshVisibility();
	}
	
		
	/**
	 * Shows the rounding and tip rows only when the current line shape, looked up by lineShape in
	 * Edge.shapes, supports them. The font field and its label are hidden in every case.
	 */
	void refreshVisibility() {
		if ( Edge.shapes[style.lineShape].canRound() )
			rndLayout.setVisibility(View.VISIBLE);
		else
			rndLayout.setVisibility(View.GONE);
		if ( Edge.shapes[style.lineShape].canCenterTips() )
			tipLayout.setVisibility(View.VISIBLE);
		else
			tipLayout.setVisibility(View.GONE);
		
		fontField.setVisibility(View.GONE);
		diffs.txtFontLabel.setVisibility(View.GONE);
	}
	
	void setFromWidgets() {
		// The name is read only for a single style, matching the hidden field for several.
		if (styleIds.length < 2)
			style.name = nameField.getText().toString();
		style.width = lineSlide.getValue();
		style.round = roundSlide.getValue();
		style.textSize = txtSlide.getValue();
		style.tip[Edge.START].size = tipSlide.getValue();
		// The end tip always mirrors the start tip's size, and its offset is fixed at 1.
		style.tip[Edge.END].size = style.tip[Edge.START].size; 
		style.tip[Edge.START].offs = offsSlide.getValue();
		style.tip[Edge.END].offs = 1;
		// For the spinners backed by ArrayAdapter, getSelectedItemId returns the position, which
		// is stored as the code.
		style.tip[Edge.START].shape = (int)tipSSpin.getSelectedItemId();  
		style.text.place = (int)tipTxtPosSpin.getSelectedItemId();
		style.text.place = (int)tipTxtPosSpin.getSelectedItemId();
		style.tipMode = (int)tipModeSpin.getSelectedItemId();
		style.text.justify = (int)justSpin.getSelectedItemId(); 		
		style.tip[Edge.END].shape = (int)tipESpin.getSelectedItemId();
		style.text.pos = (int)txtPosSpin.getSelectedItemId();
		style.text.rot = txtRotCheck.isChecked() ? 1 : 0;
		style.color = lineCol.getColor();
		style.textColor = txtCol.getColor();
		style.text.fontId = fontField.getFontId();
		style.lineShape = (int)lshapeSpin.getSelectedItemId();
		style.lineStyle = (int)lstyleSpin.getSelectedItemId();

		
		// Then refreshes flags against the first style, recolors labels, re-evaluates the rows for
		// a possibly new line shape and redraws the preview.
		diffs.update(actualStyle, style);
		diffs.updateColors();
		refreshVisibility();
		preview.invalidate();
	}

	
}
