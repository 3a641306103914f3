/*
 * Edits one or more node styles of the active diagram through a form, working on the static
 * `style` copy rather than the diagram's own objects. onCreate loads the first selected style into
 * `style`, binds the widgets, fills them with setStartValues, and only then attaches the
 * listeners. Nearly every widget change calls setFromWidgets, which writes all widgets back into
 * `style` and then refreshes the Diffs flags, the label colours, the visibility and the preview.
 * On OK the first style receives a full copy of `style`. Any other selected style receives only
 * the fields that Diffs has flagged, all inside an EditNodeStyles or CopyNodeStyles command.
 */
package com.calbenix.diagram.node;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbenix.diagram.Constants;
import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.FontEditDialog;
import com.calbenix.diagram.ImageBrowser;
import com.calbenix.diagram.R;
import com.calbenix.diagram.ShapeSelector;
import com.calbenix.diagram.TutorialDialog;
import com.calbenix.diagram.widget.AnchorField5;
import com.calbenix.diagram.widget.BlockEditText;
import com.calbenix.diagram.widget.FillPicker;
import com.calbenix.diagram.widget.FontField;
import com.calbenix.diagram.widget.NodeSizeField;
import com.calbenix.diagram.widget.StylePreview;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.command.CopyNodeStyles;
import com.calbenix.nodecore.command.DelNodeStyle;
import com.calbenix.nodecore.command.EditNodeStyles;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.nodecore.node.NodeShape;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.nodecore.shapes.ShapeLib;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.ColorField;
import com.calbenix.ui.widget.NumberSlider;

public class NodeStyleEdit extends FragmentActivity {

   /**
    * Text colour for the label of a field whose value differs from the stored style; rgb(255, 255,
    * 0) is opaque yellow.
    */
   public static final int CHANGED_COLOR = Color.rgb(255, 255, 0);

   /**
    * Text colour for unchanged labels. It starts as -1, which is opaque white as an Android colour
    * int, until initWidgets reads the shape label's own colour.
    */
   static int NORMAL_COLOR = -1;

   static float SCALE = 2;
   /**
    * Working copy that every widget edits. Being static, it outlives a recreated activity, so
    * edits in progress survive a rotation.
    */
   static NodeStyle style = new NodeStyle(true);
   /**
    * Marks that `style` already holds a loaded copy. onCreate may reuse it only when this is true.
    */
   static boolean styleLoaded = false;

   /**
    * The diagram's style at styleIds[0]. On OK for a new style it is replaced by the copy that
    * CopyNodeStyles creates.
    */
   NodeStyle actualStyle;

   /**
    * Tracks which fields have changed against actualStyle, and holds the labels that get
    * highlighted.
    */
   Diffs diffs;

   EditText nameField;
   /**
    * Shows the list of style names instead of nameField when more than one style is edited.
    */
   TextView nameLock;
   NumberSlider bwidth, txtsize, padding, roundness, childPad;
   LinearLayout bgBox, bordBox, suppressBox, rndLayout;
   ColorField txtCol, bordCol;
   FontField fontField;
   Spinner justify, lstyle;
   TextView shapeName, aspectField;
   CheckBox fixAspectCheck;
   AnchorField5 anchor;

   BlockEditText defTextField;
   CheckBox defTextCheck;
   NodeSizeField defSizeField;
   CheckBox defSizeCheck;
   CheckBox wrapCheck;

   CheckBox suppressCheck;
   FillPicker bgFill, childBgFill;
   CheckBox txtRotCheck;
   StylePreview prev;

   Button custShapeBut;
   
   LinearLayout framePadding;
   
   /**
    * Watches the default-text field separately from `listener`, so typing there does not trigger a
    * full setFromWidgets pass.
    */
   DefaultTextEditWatcher defWatch;

   Button okBut, delBut;

   DiagramContext dc;

   /**
    * The FillPicker that last asked for an image, so the REQUEST_IMAGE_BROWSE result can be
    * delivered back to it.
    */
   private FillPicker imageRequester = null;

   /**
    * True when the ids name styles that should be copied into new styles on OK instead of being
    * edited in place.
    */
   boolean isNew = false;

   /**
    * Shows, hides and relabels controls to suit the kind of shape now in `style`, choosing among
    * joint, text-only and other shapes. It reads `style`, not the widgets, so it must run after
    * `style` is updated.
    */
   void refreshVisibility(){
      // The rounding controls appear only for shapes whose library entry reports canRound.
      if (ShapeLib.library.getShape(style.shapeClass, style.shapeId).canRound())
         rndLayout.setVisibility(View.VISIBLE);
      else
         rndLayout.setVisibility(View.GONE);
      // For joints the outline slider is labelled as a size and the border colour as a plain
      // colour. The line-style spinner gives way to the suppress box, and the background fill is
      // hidden.
      if (style.isJoint()){
         diffs.outlineLabel.setText(this.getString(R.string.size_));
         diffs.bordLabel.setText(this.getString(R.string.color_));
         lstyle.setVisibility(View.GONE);
         diffs.bordstyleLabel.setVisibility(View.GONE);
         suppressBox.setVisibility(View.VISIBLE);
         bgBox.setVisibility(View.GONE);
         bordBox.setVisibility(View.VISIBLE);
         diffs.bgLabel.setText(this.getString(R.string.background_));
         // Joints and text-only shapes pass the feature string "c", while other shapes pass "ci".
         bgFill.setFeatures("c");
      } else if(style.isTextOnly()) {
         diffs.outlineLabel.setText(this.getString(R.string.outline_));
         bgBox.setVisibility(View.VISIBLE);
         diffs.bgLabel.setText(this.getString(R.string.color_));
         bgFill.setFeatures("c");
         bordBox.setVisibility(View.GONE);
         suppressBox.setVisibility(View.GONE);
      } else {
         diffs.outlineLabel.setText(this.getString(R.string.outline_));
         diffs.bordLabel.setText(this.getString(R.string.border_));
         bgBox.setVisibility(View.VISIBLE);
         bordBox.setVisibility(View.VISIBLE);
         diffs.bordstyleLabel.setVisibility(View.VISIBLE);
         lstyle.setVisibility(View.VISIBLE);
         suppressBox.setVisibility(View.GONE);
         diffs.bgLabel.setText(this.getString(R.string.background_));
         bgFill.setFeatures("ci");
      }
      
      // The default text and size fields are editable only while their checkboxes are ticked.
      defTextField.setEnabled(defTextCheck.isChecked());
      defSizeField.setEnabled(defSizeCheck.isChecked());
      
      // The frame padding settings are shown only for frame-only shapes; setFromWidgets links the
      // two paddings for these shapes.
      if(style.getShape().isFrameOnly()) {
         framePadding.setVisibility(View.VISIBLE);
      } else {
         framePadding.setVisibility(View.GONE);
      }
      
      // The font field and its label are hidden for every shape.
      fontField.setVisibility(View.GONE);
      diffs.textFontLabel.setVisibility(View.GONE);
   }

   /**
    * Looks up every widget by id and stores the highlightable labels in diffs. It therefore needs
    * setContentView to have run and diffs to exist.
    */
   void initWidgets() {
      nameField = (EditText) this.findViewById(R.id.name);
      nameLock = (TextView) findViewById(R.id.namelock);
      bwidth = (NumberSlider) this.findViewById(R.id.bwidth);
      txtsize = (NumberSlider) this.findViewById(R.id.txtsize);
      padding = (NumberSlider) this.findViewById(R.id.padding);
      childPad = (NumberSlider) this.findViewById(R.id.cpadding);
      roundness = (NumberSlider) this.findViewById(R.id.round);
      shapeName = (TextView) this.findViewById(R.id.custshape);

      diffs.outlineLabel = (TextView) this.findViewById(R.id.outlnlbl);
      diffs.bgLabel = (TextView) this.findViewById(R.id.bglbl);
      diffs.cbgLabel = (TextView) this.findViewById(R.id.cbglbl);
      diffs.cpadLabel = (TextView ) this.findViewById(R.id.cpadlbl);
      diffs.bordLabel = (TextView) this.findViewById(R.id.bordlbl);
      diffs.bordstyleLabel = (TextView) this.findViewById(R.id.lstylelbl);
      // Several checkboxes serve as both the control and the label that Diffs colours, so the same
      // view is stored in two fields.
      diffs.suppressLabel = (CheckBox) findViewById(R.id.suppress);
      diffs.txtRotLabel = (CheckBox) findViewById(R.id.txtrot);
      diffs.shapeLabel = (TextView) findViewById(R.id.shapelbl);
      // Captured here, before updateColors has coloured anything, so it is the layout's unchanged
      // text colour.
      NORMAL_COLOR = diffs.shapeLabel.getCurrentTextColor();
      diffs.roundLabel = (TextView) findViewById(R.id.rndlbl);
      diffs.anchorLabel = (TextView) findViewById(R.id.anchorlbl);
      diffs.justifyLabel = (TextView) findViewById(R.id.justifylbl);
      diffs.textSizeLabel = (TextView) findViewById(R.id.tsizelbl);
      diffs.paddingLabel = (TextView) findViewById(R.id.padlbl);
      diffs.textColLabel = (TextView) findViewById(R.id.tcollbl);
      diffs.textFontLabel = (TextView) findViewById(R.id.txtfntlbl);

      bgBox = (LinearLayout) findViewById(R.id.bgbox);
      bordBox = (LinearLayout) findViewById(R.id.bordbox);
      suppressBox = (LinearLayout) findViewById(R.id.suppressbox);
      suppressCheck = diffs.suppressLabel;
      txtRotCheck = diffs.txtRotLabel;
      
      fixAspectCheck = diffs.fixAspectLabel = (CheckBox) findViewById(R.id.faspect);
      aspectField = (TextView) findViewById(R.id.aspectlbl);
      
      defTextCheck = diffs.defTextLabel =  (CheckBox) findViewById(R.id.deftxtchk);
      defTextField = (BlockEditText) findViewById(R.id.deftxt);
      defSizeCheck = diffs.defSizeLabel = (CheckBox) findViewById(R.id.defsizechk);
      defSizeField = (NodeSizeField) findViewById(R.id.defsize);
      // The size field is bound to the shared working style.
      defSizeField.setStyle(style, true);
      wrapCheck = diffs.wrapLabel = (CheckBox) findViewById(R.id.wrapchk);

      anchor = (AnchorField5) findViewById(R.id.anchsel);
      justify = Utils.bindSpinner(R.id.justify, R.array.text_justify, this);
      lstyle = Utils.bindSpinner(R.id.lstyle, R.array.line_styles, this);

      bgFill = (FillPicker) findViewById(R.id.bgfill);
      txtCol = (ColorField) findViewById(R.id.tcolor);
      fontField = (FontField) findViewById(R.id.txtfnt);
      bordCol = (ColorField) findViewById(R.id.bordcol);
      childBgFill = (FillPicker) findViewById(R.id.cbgfill);

      custShapeBut = (Button) findViewById(R.id.custbrowse);

      okBut = (Button) findViewById(R.id.okbut);
      delBut = (Button) findViewById(R.id.delbut);
      // For a new style the delete button acts as cancel.
      if (isNew) delBut.setText(R.string.cancel);
      else {
         // Delete is disabled when the diagram has fewer than two node styles, or when several
         // styles are being edited at once.
         if (dc.diagram.nodeStyles.size() < 2) delBut.setEnabled(false);
         if (styleIds.length > 1) delBut.setEnabled(false);
      }
      prev = (StylePreview) findViewById(R.id.prev);
      prev.setStyle(style);

      rndLayout = (LinearLayout) findViewById(R.id.rndlayout);
      
      framePadding = (LinearLayout) findViewById(R.id.framesets);
   }

   
   /**
    * Deletes only the style at styleIds[0], and only when its id is not negative.
    */
   private void doDelete() {
      int id = styleIds[0];
      if(id >= 0) {
         DelNodeStyle dcmd = new DelNodeStyle(dc.editor, id);
         dc.runCommand(dcmd);
      }
   }

   /**
    * Opens the shape picker on the current shape class and id. Its result arrives in
    * onActivityResult under REQUEST_SHAPE_PICKER.
    */
   public void shapeBrowser(boolean style){
      Intent i = ShapeSelector.buildIntent(this, NodeStyleEdit.style.shapeClass, NodeStyleEdit.style.shapeId, false, false, style);
      startActivityForResult(i, Constants.REQUEST_SHAPE_PICKER);
   }

   /**
    * Asks before deleting. Only the positive button deletes and closes with RESULT_OK, while the
    * negative button just dismisses the dialog.
    */
   public void confirmDelPrompt(){
      Resources r = this.getResources();
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage(r.getString(R.string.del_confirm));
      alert.setPositiveButton(r.getString(R.string.delete), new DialogInterface.OnClickListener(){
         @Override
         public void onClick(DialogInterface dialog, int id) {
            doDelete();
            NodeStyleEdit.this.finish(true);
         }
      });
      alert.setNegativeButton(r.getString(R.string.cancel), new DialogInterface.OnClickListener(){
         @Override
         public void onClick(DialogInterface dialog, int id) {

         }
      });
      alert.show();
   }

   /**
    * Builds the launch intent with the "ids", "shapef" and "isNew" extras that onCreate reads. A
    * null id array is left out, and onCreate then falls back to the editor's current style.
    */
   public static Intent buildIntent(Activity parent, int []styleIds, boolean shapeFirst, boolean isnew){
      Intent out = new Intent(parent, NodeStyleEdit.class);
      if(styleIds != null) out.putExtra("ids", styleIds);
      out.putExtra("shapef", shapeFirst);
      out.putExtra("isNew", isnew);
      return out;
   }

   /**
    * Sets RESULT_OK or RESULT_CANCELED before closing, so the caller can tell a commit from a
    * cancel.
    */
   private void finish(boolean commit) {
      if(commit) setResult(Activity.RESULT_OK);
      else setResult(Activity.RESULT_CANCELED);
      finish();
   }

   /**
    * Indices into the diagram's nodeStyles. Element 0 is the primary style, and it is always set
    * once onCreate has run.
    */
   int styleIds[] = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      dc = DiagramApp.getActiveDiagram();

      Intent intent = getIntent();

      styleIds = intent.getIntArrayExtra("ids");
      isNew = intent.getBooleanExtra("isNew", false);
      boolean shapeFirst = intent.getBooleanExtra("shapef", false);
      if(styleIds == null || styleIds.length < 1) {
         styleIds = new int[]{dc.editor.currNodeStyle}; //default to current style only
      }

      // A single style gets the node and style strings as its title. Several get a count first;
      // three ids, for example, give "3" followed by the node and styles strings.
      if(styleIds.length < 2) {
         setTitle(this.getResources().getString(R.string.node) + " " + this.getResources().getString(R.string.style));
      }else {
         setTitle(String.valueOf(styleIds.length) + " " + this.getResources().getString(R.string.node) + " " + this.getResources().getString(R.string.styles));
      }

      actualStyle = dc.diagram.nodeStyles.get(styleIds[0]);

      //Determine whether to reuse the static style object, or build a new one on top of it.
      boolean reuseStyle = false;
      if(savedInstanceState != null) {
         reuseStyle = savedInstanceState.getBoolean("reuseStyle");
      }
      // Loads afresh on every new launch. It reuses the static copy only when this is a recreation
      // that saved "reuseStyle" and the copy was loaded earlier in this process.
      if(!reuseStyle || !styleLoaded) {
         style.copyFrom(actualStyle, true);
         styleLoaded = true;
      }

      // Must come before initWidgets, because every findViewById there needs the inflated layout.
      setContentView(R.layout.nodestyle);

      defWatch = new DefaultTextEditWatcher();

      // Created before initWidgets, which stores label views into it.
      diffs = new Diffs();

      initWidgets();
      setStartValues();

      // Listeners are attached only after setStartValues. Filling the widgets therefore does not
      // fire setFromWidgets or mark fields as changed.
      listener = new Listener();
      assignListener();

      // Opens the shape picker straight away only on first creation, not again after a
      // configuration change.
      if(shapeFirst && savedInstanceState == null) {
         shapeBrowser(true);
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // Tells the recreated activity to keep the in-progress static style instead of reloading it
      // from the diagram.
      savedInstanceState.putBoolean("reuseStyle", true);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only successful results are handled. A cancelled picker leaves the style untouched.
      if(resultCode == Activity.RESULT_OK) {
         if(requestCode == Constants.REQUEST_SHAPE_PICKER) {
            int grp = data.getIntExtra("grp", -1);
            int id = data.getIntExtra("id", -1);
            // Negative values, including the -1 used when an extra is missing, mean no shape was
            // picked.
            if(grp >= 0 && id >= 0) {
               
               
               // Captured before shapeClass and shapeId are overwritten, so it still describes the
               // previous shape when its defaults are compared below.
               NodeShape origshp = style.getShape();
               style.shapeClass = grp;
               style.shapeId = id;
               shapeName.setText(ShapeLib.library.getDisplayName(grp, id));
               
               boolean showTut = false;
               
               NodeShape shp = style.getShape();
               // The fixed-aspect setting is reset to the new shape's default rather than kept
               // from the old shape.
               if(shp.defaultFixedAspect()) {
                  style.fixedAspect = true;
                  showTut = true;
               }else style.fixedAspect = false;
               fixAspectCheck.setChecked(style.fixedAspect);
               
               // Default text counts as automatic if it is unset or equal to the old shape's
               // default, and only then is it replaced. For example, text left at the old shape's
               // default follows the new shape, but text the user typed is kept.
               boolean textWasAutoSet = style.defaultText == null || origshp.getDefaultText().equals(style.defaultText);
               if(textWasAutoSet) {
                  // A new shape whose default equals the generic NodeShape._defaultText stores
                  // null, so no custom default text remains.
                  if(shp.getDefaultText().equals(NodeShape._defaultText)) {
                     style.defaultText = null;
                  }
                  else {
                     style.defaultText = shp.getDefaultText();
                     showTut = true;
                  }
               }
               defTextCheck.setChecked(style.defaultText != null);
               defTextField.setText(style.getDefaultText());
               
               float shpDefSize[] = shp.getDefaultSize();
               float origShpDefSize[] = origshp.getDefaultSize();
               // Same rule for the default size, with a tolerance of 0.1 per axis. For example,
               // {40, 20} against an old shape default of {40.05, 20} counts as automatic and is
               // replaced by the new shape's size or cleared.
               boolean wasLikelyAutoSet = style.defaultSize == null || (origShpDefSize != null && ptEq(style.defaultSize, origShpDefSize));
               if(wasLikelyAutoSet) {
                  if(shpDefSize != null) {
                     defSizeField.setNodeSize(shpDefSize);
                     defSizeCheck.setChecked(true);
                     style.defaultSize = shpDefSize;
                     showTut = true;
                  }
                  else {
                     style.defaultSize = null;
                     defSizeCheck.setChecked(false);
                  }
               }
               
               // Formats the aspect to two decimals, so 1.5 shows as "1.50".
               aspectField.setText(String.format("%.2f", style.getAspect()));
               
               // The tutorial is shown only when the new shape brought a fixed aspect, a default
               // text or a default size.
               if(showTut) {
                  TutorialDialog.manager.launch(13, this);
               }
               
               // A shape change does not pass through setFromWidgets, so the diffs, colours,
               // visibility and preview are refreshed here directly.
               diffs.update(actualStyle, style);
               diffs.updateColors();
               refreshVisibility();
               prev.invalidate();
            }
         }
         else if(requestCode == Constants.REQUEST_IMAGE_BROWSE) {
            if(imageRequester != null) {
               int id = data.getIntExtra("id", -1);
               // The chosen image id, or -1 when the extra is missing, goes to the picker that
               // made the request.
               imageRequester.setImage(dc.diagram, id);
            }
         }else if(requestCode == Constants.REQUEST_EDIT_FONTPACK) {
            int id = data.getIntExtra("id", -1);
            // Only a non-negative font id from the font editor replaces the current font.
            if(id >= 0) {
               fontField.setFontId(id);
            }
         }
      }
   }

   Listener listener;

   /**
    * Routes every control's change event to the one shared Listener. The default-text field is the
    * only exception and uses defWatch.
    */
   void assignListener() {
      nameField.addTextChangedListener(listener);
      bwidth.setOnValueChangeListener(listener);
      txtsize.setOnValueChangeListener(listener);
      txtRotCheck.setOnClickListener(listener);
      padding.setOnValueChangeListener(listener);
      childPad.setOnValueChangeListener(listener);
      roundness.setOnValueChangeListener(listener);
      bgFill.setOnFillChangeListener(listener);
      txtCol.setOnColorPickListener(listener);
      fontField.setOnFontPickListener(listener);
      bordCol.setOnColorPickListener(listener);
      anchor.setOnAnchorChangeListener(listener);
      justify.setOnItemSelectedListener(listener);
      lstyle.setOnItemSelectedListener(listener);
      okBut.setOnClickListener(listener);
      delBut.setOnClickListener(listener);
      custShapeBut.setOnClickListener(listener);
      suppressCheck.setOnClickListener(listener);
      fixAspectCheck.setOnClickListener(listener);
      defTextCheck.setOnClickListener(listener);
      defTextField.addTextChangedListener(defWatch);
      defSizeCheck.setOnClickListener(listener);
      defSizeField.setOnNodeSizeChangeListener(listener);
      wrapCheck.setOnClickListener(listener);
      childBgFill.setOnFillChangeListener(listener);
   }

   /**
    * Tolerance comparison at 0.1. For example, 5.0 and 5.05 are equal, while 5.0 and 5.2 are not.
    */
   public static boolean floatEq(float one, float two) {
      return Math.abs(one - two) < 0.1;
   }
   
   /**
    * Compares only the first two elements of each array, with the same 0.1 tolerance, so both
    * arrays need at least two elements.
    */
   public static boolean ptEq(float a[], float b[]) {
      return Math.abs(a[0]-b[0]) < 0.1 && Math.abs(a[1]-b[1]) < 0.1;
   }
   
   /**
    * Fills every widget from `style`, and the style names from the diagram, then adjusts
    * visibility. It runs before listeners are attached.
    */
   void setStartValues() {
      if(styleIds.length > 1) {
         // For several styles the locked label lists the primary name, a bar, then the rest joined
         // by commas. Names A, B and C, for example, give "A | B, C".
         String lst = actualStyle.name + " | ";
         lst += dc.diagram.nodeStyles.get(styleIds[1]).name;
         for(int i = 2; i < styleIds.length; ++i) {
            lst += ", " + dc.diagram.nodeStyles.get(styleIds[i]).name;
         }
         nameLock.setText(lst);
         nameLock.setVisibility(View.VISIBLE);
         nameField.setVisibility(View.GONE);
      }else nameField.setText(actualStyle.name);
      bwidth.setValue(style.borderWidth);
      txtsize.setValue(style.textSize);
      padding.setValue(style.padding);
      roundness.setValue(style.round);
      shapeName.setText(ShapeLib.library.getDisplayName(style.shapeClass, style.shapeId));
      childPad.setValue(style.childPadding);
      txtRotCheck.setChecked(style.txtRotate);
      childBgFill.setFill(style.childBgFill);
      anchor.setAnchor(style.anchor);
      justify.setSelection(style.justify);
      lstyle.setSelection(style.lineStyle);
      suppressCheck.setChecked(style.getSuppress());

      bgFill.setFill(style.bgFill);

      txtCol.setColor(style.textColor);
      fontField.setFontId(style.fontId);
      bordCol.setColor(style.borderColor);
      
      fixAspectCheck.setChecked(style.fixedAspect);
      aspectField.setText(String.format("%.2f", style.getAspect()));
      
      defTextCheck.setChecked(style.defaultText != null);
      defTextField.setText(style.getDefaultText());
      
      defSizeCheck.setChecked(style.defaultSize != null);
      defSizeField.setNodeSize(style.getDefaultSize());
      
      wrapCheck.setChecked(style.defaultWrap);

      refreshVisibility();
   }

   /**
    * Copies every widget value into `style`, then recomputes the change flags against actualStyle
    * and updates the labels, visibility and preview. Almost every listener callback calls it.
    */
   void setFromWidgets() {
      // The name is taken only when a single style is edited; nameField is hidden otherwise.
      if(styleIds.length < 2) style.name = nameField.getText().toString();
      style.borderWidth = bwidth.getValue();
      style.textSize = txtsize.getValue();
      if(style.getShape().isFrameOnly()) {
         // Worked example: padding and child padding both 4, then the child slider moves to 6.
         // origPad is 4, which differs from 6 and equals the padding, so the padding becomes 6 as
         // well. Had the padding been 3, the padding slider's own value would be kept.
         float origPad = style.childPadding;
         style.childPadding = childPad.getValue();
         // Padding follows the child padding while the two were equal
         if(!floatEq(origPad, style.childPadding) && floatEq(style.padding, origPad)) {
            style.padding = style.childPadding;
            padding.setValue(style.padding);
            padding.invalidate();
         }else {
            style.padding = padding.getValue();
         }
      }
      else {
         style.padding = padding.getValue();
      }
      style.txtRotate = txtRotCheck.isChecked();
      style.round = roundness.getValue();
      style.anchor = anchor.getAnchor();
      style.justify = (int)justify.getSelectedItemId();
      // A joint takes the suppress checkbox and leaves the line-style spinner unread. Diffs
      // detects either change through lineStyle.
      if(style.isJoint()) style.setSuppress(suppressCheck.isChecked());
      else style.lineStyle = (int)lstyle.getSelectedItemId();
      // The fills are copied into the style's existing fill objects rather than replacing the
      // references.
      style.bgFill.copyFrom(bgFill.getFill());
      style.childBgFill.copyFrom(childBgFill.getFill());
      style.textColor = txtCol.getColor();
      style.fontId = fontField.getFontId();
      style.borderColor = bordCol.getColor();
      style.fixedAspect = fixAspectCheck.isChecked();
      if(defTextCheck.isChecked()) {
         style.defaultText = defTextField.getText().toString();
      }else {
         style.defaultText = null;
      }
      if(defSizeCheck.isChecked()) {
         style.defaultSize = defSizeField.getNodeSize();
      }else {
         style.defaultSize = null;
      }
      // The aspect is shown again because fixedAspect or defaultSize may have just changed.
      aspectField.setText(String.format("%.2f", style.getAspect()));
      style.defaultWrap = wrapCheck.isChecked();

      diffs.update(actualStyle, style);
      diffs.updateColors();
      refreshVisibility();
      prev.invalidate();
   }

   /**
    * One handler for every widget event. Most callbacks just resync `style` through
    * setFromWidgets, while the buttons, image requests and font-add requests have their own paths.
    */
   class Listener implements View.OnClickListener, 
   NumberSlider.OnValueChangeListener, 
   TextWatcher, 
   AdapterView.OnItemSelectedListener, 
   ColorField.OnColorPickListener, 
   NodeSizeField.OnNodeSizeChangeListener, 
   AnchorField5.OnAnchorChangeListener, 
   FillPicker.OnFillChangeListener, 
   FontField.OnFontPickListener{

      @Override
      public void onClick(View v) {
         // Delete cancels a new style. For an existing style it deletes directly, or asks first
         // when the ASK_ON_DEL preference is set.
         if(v == delBut) {
            if(isNew) {
               NodeStyleEdit.this.finish(false);
            }else {
               if(DiagramApp.prefs.ASK_ON_DEL){
                  confirmDelPrompt();
               }
               else{
                  doDelete();
                  NodeStyleEdit.this.finish(true);
               }
            }
         } else if(v == okBut) {
            // Pulls in the latest widget values before anything is written to the diagram.
            setFromWidgets();
            
            EditNodeStyles ensCmd = null;
            CopyNodeStyles cnsCmd = null;
            // For a new style the selected styles are copied first. styleIds is then overwritten
            // with the copies' indices, so the writes below land on the new styles.
            if(isNew) {
               cnsCmd = new CopyNodeStyles(dc.editor, styleIds);
               cnsCmd.begin();
               System.arraycopy(cnsCmd.indices, 0, styleIds, 0, styleIds.length);
               actualStyle = dc.diagram.nodeStyles.get(styleIds[0]);
            }
            else {
               ensCmd = new EditNodeStyles(dc.editor, styleIds);
               ensCmd.begin();
            }
            
            // The primary style takes the whole working copy, while the other styles take only the
            // fields flagged in diffs. Their individual settings and names stay intact.
            actualStyle.copyFrom(style, false);
            if(styleIds.length > 1) {
               for(int i = 1; i < styleIds.length; ++i) {
                  diffs.apply(style, dc.diagram.nodeStyles.get(styleIds[i]));
               }
            }else actualStyle.name = style.name;
            
            // The same command that was begun above is finished and emitted, so the changes to
            // every affected style are handled as one command.
            if(isNew) {
               cnsCmd.finish();
               dc.emitCommand(cnsCmd);
            }
            else {
               ensCmd.finish();
               dc.emitCommand(ensCmd);
            }

            NodeStyleEdit.this.finish(true);
         }
         else if(v == custShapeBut) {
            shapeBrowser(false);
         }else if(v == defSizeCheck || v == defTextCheck || v == fixAspectCheck){
            TutorialDialog.manager.launch(13, NodeStyleEdit.this);
            setFromWidgets();
         } else {
            setFromWidgets();
         }
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         boolean doset = true;
         if(doset) setFromWidgets();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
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

      /**
       * Ignores changes that are not from the user, such as setNodeSize calls made in code, so
       * only user edits resync the style.
       */
      @Override
      public void onNodeSizeChanged(float w, float h, View v, boolean fromUser) {
         if(fromUser) setFromWidgets();
      }

      @Override
      public void onAnchorChanged(int anchor, View v, boolean fromUser) {
         if(fromUser) setFromWidgets();
         
      }

      @Override
      public void onFillChanged(Fill fill, boolean fromUser, View v) {
         setFromWidgets();
      }

      /**
       * Remembers which fill picker asked for an image, so onActivityResult can hand the chosen
       * image id back to it.
       */
      @Override
      public void onRequestImagePath(int currImg, View v) {
         imageRequester = (FillPicker)v;
         Intent intent = ImageBrowser.buildIntent(NodeStyleEdit.this, 
            NodeStyleEdit.this.getResources().getString(R.string.image_), 
            currImg);
         NodeStyleEdit.this.startActivityForResult(intent, Constants.REQUEST_IMAGE_BROWSE);			
      }

      @Override
      public void onFontPicked(View view, int fontId) {
         setFromWidgets();
      }

      @Override
      public void onFontAddPicked(View view) {
         // Opens the font editor with id -1. A non-negative id returned under
         // REQUEST_EDIT_FONTPACK becomes the selected font.
         Intent i = FontEditDialog.buildIntent(NodeStyleEdit.this, -1);
         NodeStyleEdit.this.startActivityForResult(i, Constants.REQUEST_EDIT_FONTPACK);
      }
   }

   /**
    * Writes the default text straight into `style` while its checkbox is ticked. It does not
    * refresh the diffs or the preview; the next setFromWidgets call does that.
    */
   class DefaultTextEditWatcher implements TextWatcher {
      @Override
      public void afterTextChanged(Editable s) {
         if(defTextCheck.isChecked()) {
            style.defaultText = s.toString();
         }
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
         int after) {}
      @Override
      public void onTextChanged(CharSequence s, int start, int before,
         int count) {}
   }
   
   /**
    * Change flags for each group of style fields, plus the labels that show them. The flags only
    * ever turn on, so a field stays marked even if its value is later set back.
    */
   public static class Diffs {
      boolean bordStyle = false;
      boolean bg = false;
      boolean bordCol = false;
      boolean round = false;
      boolean outline = false;
      boolean cpadding = false;
      boolean cbg = false;
      boolean suppress = false;
      boolean shape = false;
      boolean txtFont = false;
      boolean textCol = false;
      boolean padding = false;
      boolean textSize = false;
      boolean justify = false;
      boolean anchor = false;
      boolean txtrot = false;
      boolean wrap = false, fixAspect = false;
      boolean defSize = false;
      boolean defText = false;
      
      TextView outlineLabel, bgLabel, cpadLabel, cbgLabel;
      CheckBox suppressLabel;
      TextView shapeLabel;
      CheckBox txtRotLabel;
      TextView textFontLabel;
      TextView textColLabel;
      TextView paddingLabel;
      TextView textSizeLabel;
      TextView justifyLabel;
      TextView anchorLabel;
      TextView bordstyleLabel, bordLabel, roundLabel;
      CheckBox fixAspectLabel;
      CheckBox defTextLabel, defSizeLabel, wrapLabel;
      
      /**
       * Colours each field's label yellow when its flag is set, and in the captured normal colour
       * otherwise.
       */
      public void updateColors(){
         shapeLabel.setTextColor(shape ? CHANGED_COLOR : NORMAL_COLOR);
         suppressLabel.setTextColor(suppress ? CHANGED_COLOR : NORMAL_COLOR);
         bordLabel.setTextColor(bordCol ? CHANGED_COLOR : NORMAL_COLOR);
         outlineLabel.setTextColor(outline ? CHANGED_COLOR : NORMAL_COLOR);
         bordstyleLabel.setTextColor(bordStyle ? CHANGED_COLOR : NORMAL_COLOR);
         roundLabel.setTextColor(round ? CHANGED_COLOR : NORMAL_COLOR);
         cbgLabel.setTextColor(cbg ? CHANGED_COLOR : NORMAL_COLOR);
         cpadLabel.setTextColor(cpadding ? CHANGED_COLOR : NORMAL_COLOR);
         bgLabel.setTextColor(bg ? CHANGED_COLOR : NORMAL_COLOR);
         defTextLabel.setTextColor(defText ? CHANGED_COLOR : NORMAL_COLOR);
         defSizeLabel.setTextColor(defSize ? CHANGED_COLOR : NORMAL_COLOR);
         fixAspectLabel.setTextColor(fixAspect ? CHANGED_COLOR : NORMAL_COLOR);
         wrapLabel.setTextColor(wrap ? CHANGED_COLOR : NORMAL_COLOR);
         anchorLabel.setTextColor(anchor ? CHANGED_COLOR : NORMAL_COLOR);
         justifyLabel.setTextColor(justify ? CHANGED_COLOR : NORMAL_COLOR);
         textSizeLabel.setTextColor(textSize ? CHANGED_COLOR : NORMAL_COLOR);
         paddingLabel.setTextColor(padding ? CHANGED_COLOR : NORMAL_COLOR);
         textColLabel.setTextColor(textCol ? CHANGED_COLOR : NORMAL_COLOR);
         txtRotLabel.setTextColor(txtrot ? CHANGED_COLOR : NORMAL_COLOR);
         textFontLabel.setTextColor(txtFont ? CHANGED_COLOR : NORMAL_COLOR);
      }
      
      /**
       * Copies from `from` into `to` only the fields whose flags are set. When several styles are
       * edited, each keeps its own value in every untouched field.
       */
      public void apply(NodeStyle from, NodeStyle to) {
         if(shape) {
            to.shapeClass = from.shapeClass;
            to.shapeId = from.shapeId;
         }
         if(outline) {
            to.borderWidth = from.borderWidth;
         }
         if(round) {
            to.round = from.round;
         }
         if(bordCol) {
            to.borderColor = from.borderColor;
         }
         if(bg) {
            to.bgFill.copyFrom(from.bgFill);
         }
         if(defText) {
            to.defaultText = from.defaultText;
         }
         if(defSize) {
            // The array is cloned so the target does not share the size array with the working
            // style.
            to.defaultSize = from.defaultSize == null ? null : from.defaultSize.clone();
         }
         if(fixAspect) {
            to.fixedAspect = from.fixedAspect;
         }
         if(wrap) {
            to.defaultWrap = from.defaultWrap;
         }
         // lineStyle is copied according to whether the target is a joint. A suppress change
         // reaches only joints, and a border-style change reaches only other shapes.
         if(suppress && to.isJoint()) {
            to.lineStyle = from.lineStyle;
         }
         if(bordStyle && !to.isJoint()) {
            to.lineStyle = from.lineStyle;
         }
         if(anchor) {
            to.anchor = from.anchor;
         }
         if(justify) {
            to.justify = from.justify;
         }
         if(textSize) {
            to.textSize = from.textSize;
         }
         if(padding) {
            to.padding = from.padding;
         }
         if(textCol) {
            to.textColor = from.textColor;
         }
         if(cbg) {
            to.childBgFill.copyFrom(from.childBgFill);
         }
         if(cpadding) {
            to.childPadding = from.childPadding;
         }
         if(txtrot) {
            to.txtRotate = from.txtRotate;
         }
         if(txtFont) {
            // Clears fontName alongside the id, so the target is left with only the new font id.
            to.fontId = from.fontId;
            to.fontName = null;
         }
      }
      
      /**
       * Unequal when exactly one side is null or the strings differ. Two nulls, or the same
       * reference, count as equal.
       */
      private boolean defTextDiff(NodeStyle orig, NodeStyle changed) {
         return orig.defaultText != changed.defaultText &&
            (orig.defaultText == null 
            || changed.defaultText == null 
            || !orig.defaultText.equals(changed.defaultText));
      }
      
      /**
       * The same null rules as defTextDiff, but the sizes are compared with ptEq's 0.1 tolerance,
       * so {40, 20} and {40.05, 20} count as equal.
       */
      private boolean defSizeDiff(NodeStyle orig, NodeStyle changed) {
         return orig.defaultSize != changed.defaultSize &&
            (orig.defaultSize == null 
            || changed.defaultSize == null 
            || !ptEq(orig.defaultSize, changed.defaultSize));
      }
      
      /**
       * ORs each comparison into its flag, so a flag stays set once any update has seen a
       * difference.
       */
      public void update(NodeStyle orig, NodeStyle changed) {
         shape = shape || orig.shapeClass != changed.shapeClass || orig.shapeId != changed.shapeId;
         outline = outline || orig.borderWidth != changed.borderWidth;
         round = round || orig.round != changed.round;
         bordCol = bordCol || orig.borderColor != changed.borderColor;
         // && binds before ||, so suppress is set only when lineStyle changed on a joint.
         // bordStyle is set only when lineStyle changed on a non-joint.
         suppress = suppress || orig.lineStyle != changed.lineStyle && changed.isJoint();
         bordStyle = bordStyle || orig.lineStyle != changed.lineStyle && !changed.isJoint();
         // Fills are compared with equals rather than by reference, because setFromWidgets copies
         // into the existing fill objects.
         cbg = cbg || !orig.childBgFill.equals(changed.childBgFill);
         cpadding = cpadding || orig.childPadding != changed.childPadding;
         bg = bg || !orig.bgFill.equals(changed.bgFill);
         defText = defText || defTextDiff(orig, changed);
         defSize = defSize || defSizeDiff(orig, changed);
         fixAspect = fixAspect || orig.fixedAspect != changed.fixedAspect;
         wrap = wrap || orig.defaultWrap != changed.defaultWrap;
         anchor = anchor || orig.anchor != changed.anchor;
         justify = justify || orig.justify != changed.justify;
         textSize = textSize || orig.textSize != changed.textSize;
         padding = padding || orig.padding != changed.padding;
         textCol = textCol || orig.textColor != changed.textColor;
         txtrot = txtrot || orig.txtRotate != changed.txtRotate;
         txtFont = txtFont || orig.fontId != changed.fontId;
      }

   }
}
