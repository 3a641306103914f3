/*
 * Edits a Fill that is either a solid colour (type 0) or an image (type 1), shown as a type
 * spinner followed by either a colour swatch or an image button with its description. The types
 * allowed are a bit mask built from a feature string. enforceTypes moves the fill to the first
 * allowed type, then updateWidgets pushes the fill into the children and refreshUI sets which ones
 * are visible. Changes from the spinner or swatch reach the listener with userChange true,
 * programmatic ones with false. Picking an image is delegated: the image button asks the listener
 * for a path, and the caller answers through setImage.
 */
package com.calbenix.diagram.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbenix.diagram.R;
import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.node.Fill;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.ColorField;

public class FillPicker extends ViewGroup implements AdapterView.OnItemSelectedListener, View.OnClickListener, ColorField.OnColorPickListener {
    /**
     * onFillChanged fires after the picker's own fill object changes. onRequestImagePath passes
     * the current image id, or -1 when there is none.
     */
    public interface OnFillChangeListener {
        void onFillChanged(Fill f, boolean userChange, View sender);

        void onRequestImagePath(int imgId, View sender);
    }

    OnFillChangeListener listener;

    Spinner typeSpin;
    ImageButton imgButton;
    TextView imgText;
    ColorField solidField;

    /**
     * Owned by the picker. setFill copies into it and getFill returns this same instance, so a
     * caller holding it sees later edits.
     */
    Fill fill;

    /**
     * Set only by setImage and null until then; onRestoreInstanceState passes it to
     * Fill.restoreInstanceState.
     */
    Diagram diagram = null;

    /**
     * Bit i stands for fill type i, so (1 << type) tests whether a type is allowed.
     */
    protected static final int ALLOW_COLOR = 1;
    protected static final int ALLOW_IMAGE = 2;


    int allowedTypes = ALLOW_COLOR | ALLOW_IMAGE;

    public FillPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_calbenix_ui_widget_NumberSlider);
        readProperties(a);
        a.recycle();
    }

    public FillPicker(Context context, String features) {
        super(context);

        init(context);

        setFeatures(features);
    }

    public void init(Context context) {
        fill = new Fill();

        typeSpin = new Spinner(context);
        imgButton = new ImageButton(context);
        imgText = new TextView(context);
        imgText.setMaxLines(3);
        solidField = new ColorField(context);

        // The swatch size comes from the Color_Swatch_Bg style's layout width and height, falling
        // back to 60 by 36 pixels.
        TypedArray a = context.getTheme().obtainStyledAttributes(R.style.Color_Swatch_Bg, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        int colorW = a.getDimensionPixelSize(0, 60);
        int colorH = a.getDimensionPixelSize(1, 36);
        a.recycle();

        // Children are added once and only shown or hidden afterwards; onMeasure and onLayout
        // place them in a row.
        addView(typeSpin, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(imgButton, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(imgText, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(solidField, colorW, colorH);

        // Spinner positions double as fill types, since onItemSelected stores the position as
        // fill.type.
        Utils.bindSpinner(typeSpin, R.array.bg_col_types, context);
        typeSpin.setOnItemSelectedListener(this);
        imgButton.setOnClickListener(this);
        solidField.setOnColorPickListener(this);
    }

    public void readProperties(TypedArray a) {
        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);

            switch (attr) {
                // feature string attribute
                case 0:
                    setFeatures(a.getString(attr));
                    break;
            }
        }
    }

    /**
     * Each 'c' allows colour and each 'i' allows image, and other characters are ignored, so "ci"
     * allows both and "x" allows none. The widgets are reloaded and the listener told only when
     * enforceTypes had to change the fill's type.
     */
    public void setFeatures(String features) {
        allowedTypes = 0;
        for (int i = 0; i < features.length(); i++) {
            if (features.charAt(i) == 'c') allowedTypes |= ALLOW_COLOR;
            else if (features.charAt(i) == 'i') allowedTypes |= ALLOW_IMAGE;
        }
        boolean changed = enforceTypes();
        if (changed)updateWidgets();
        refreshUI();

        if (changed && listener != null) listener.onFillChanged(fill, false, this);
    }

    /**
     * Returns true only when the current type is disallowed and another type is allowed. With
     * allowedTypes 2 and type 0, 1 & 2 is 0, so the loop skips i = 0 and picks i = 1. With no bits
     * set, nothing changes and the result is false.
     */
    public boolean enforceTypes() {
        if (((1 << fill.type) & allowedTypes) == 0) {
            for (int i = 0; i < 2; i++) {
                if (((1 << i) & allowedTypes) != 0) {
                    fill.type = i;
                    return true;
                }
            }
        }
        return false;
    }

    public void setOnFillChangeListener(OnFillChangeListener fillListener) {
        listener = fillListener;
    }

    public Fill getFill() {
        return fill;
    }

    /**
     * Copies the values, so the caller's Fill stays separate. A forced type change is reported
     * before the widgets refresh.
     */
    public void setFill(Fill fill) {
        this.fill.copyFrom(fill);
        if (enforceTypes() && listener != null) listener.onFillChanged(this.fill, false, this);
        updateWidgets();
        refreshUI();
    }

    /**
     * A negative imgId clears the image; any other id is looked up in the diagram's image store.
     * The listener is told in both cases, with userChange false.
     */
    public void setImage(Diagram diagram, int imgId) {
        this.diagram = diagram;
        if (imgId < 0) {
            fill.img = null;
        } else {
            fill.img = diagram.imgStore.findImageById(imgId);
        }
        updateWidgets();

        if (listener != null) listener.onFillChanged(fill, false, this);
    }

    /**
     * Only the widgets of the current type are loaded; the other type's widgets keep their old
     * contents until that type is selected.
     */
    private void updateWidgets() {
        typeSpin.setSelection(fill.type);
        // type 0: solid color, type 1: image
        if (fill.type == 0) {
            solidField.setColor(fill.solidColor);
        } else if (fill.type == 1) {
            if (fill.img != null) {
                imgText.setText(fill.img.getPath().getDescription());
                imgButton.setImageResource(R.drawable.pickimg);
            } else {
                imgText.setText("");
                imgButton.setImageResource(R.drawable.picknewimg);
            }
        }
        invalidate();
    }

    /**
     * The spinner is hidden when exactly one type is allowed. A type other than 0 or 1 hides every
     * value widget.
     */
    public void refreshUI() {
        if (Integer.bitCount(allowedTypes) == 1) {
            typeSpin.setVisibility(View.GONE);
        } else {
            typeSpin.setVisibility(View.VISIBLE);
        }

        if (fill.type == 0) {
            imgButton.setVisibility(View.GONE);
            imgText.setVisibility(View.GONE);
            solidField.setVisibility(View.VISIBLE);
        } else if (fill.type == 1) {
            imgButton.setVisibility(View.VISIBLE);
            imgText.setVisibility(View.VISIBLE);
            solidField.setVisibility(View.GONE);
        } else {
            imgButton.setVisibility(View.GONE);
            imgText.setVisibility(View.GONE);
            solidField.setVisibility(View.GONE);
        }

        invalidate();
    }

    /**
     * Only the solid swatch is handled. Its current colour is stored in the fill and reported as a
     * user change.
     */
    public void onColorPicked(View view, int color) {
        if (view == solidField) {
            fill.solidColor = solidField.getColor();
            if (listener != null) listener.onFillChanged(fill, true, this);
        }
    }

    public void onClick(View v) {
        if (v == imgButton && listener != null) {
            listener.onRequestImagePath(fill.img != null?fill.img.getId():-1, this);
        }
    }

    /**
     * The chosen position becomes the fill type, then the widgets are reloaded and the change is
     * reported as user-made.
     */
    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        if (parent == typeSpin) {
            fill.type = pos;
            updateWidgets();
            refreshUI();
            if (listener != null) listener.onFillChanged(fill, true, this);
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * Measures the children as one row: the width is the sum of the visible children and the
     * height is the tallest. The description text gets only the width left after the spinner and
     * button. E.g. a 400 px AT_MOST width with a 120 px spinner and an 80 px button gives the text
     * a 200 px limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;

        if (typeSpin.getVisibility() != GONE) {
            measureChild(typeSpin, widthMeasureSpec, heightMeasureSpec);

            maxWidth = typeSpin.getMeasuredWidth();
            maxHeight = typeSpin.getMeasuredHeight();
        }
        if (fill.type == 0) {
            measureChild(solidField, widthMeasureSpec, heightMeasureSpec);

            maxWidth += solidField.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, solidField.getMeasuredHeight());
        } else if (fill.type == 1) {
            measureChild(imgButton, widthMeasureSpec, heightMeasureSpec);
            maxWidth += imgButton.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, imgButton.getMeasuredHeight());

            int txtWSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - maxWidth, MeasureSpec.getMode(widthMeasureSpec));
            measureChild(imgText, txtWSpec, heightMeasureSpec);
            maxWidth += imgText.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, imgText.getMeasuredHeight());
        }

        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    /**
     * Places the spinner, then either the swatch or the image button and its text, left to right
     * from the left padding, each stretched to the full padded height. Widths come from onMeasure,
     * so both methods must branch on fill.type the same way.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int leftPos = getPaddingLeft();
        int parentTop = getPaddingTop();
        int parentBottom = bottom - top - getPaddingBottom();
        int currLeft = leftPos, currRight;

        if (typeSpin.getVisibility() != GONE) {
            currRight = leftPos + typeSpin.getMeasuredWidth();
            typeSpin.layout(currLeft, parentTop, currRight, parentBottom);
            currLeft = currRight;
        }
        if (fill.type == 0) {
            currRight = currLeft + solidField.getMeasuredWidth();
            solidField.layout(currLeft, parentTop, currRight, parentBottom);
        } else if (fill.type == 1) {
            currRight = currLeft + imgButton.getMeasuredWidth();
            imgButton.layout(currLeft, parentTop, currRight, parentBottom);
            currLeft = currRight;

            currRight = currLeft + imgText.getMeasuredWidth();
            imgText.layout(currLeft, parentTop, currRight, parentBottom);
        }
    }

    /**
     * Fill wraps the parent state together with its own values.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable out = super.onSaveInstanceState();
        return fill.saveInstanceState(out);
    }

    /**
     * Passes the enabled flag to the spinner, the swatch and the image button.
     */
    public void setEnabled(boolean yes) {
        typeSpin.setEnabled(yes);
        solidField.setEnabled(yes);
        imgButton.setEnabled(yes);
    }

    /**
     * The state first passes through fill.restoreInstanceState, mirroring onSaveInstanceState, and
     * the result goes to the superclass. The widgets are then reloaded from the restored fill.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(fill.restoreInstanceState(state, diagram));

        updateWidgets();
        refreshUI();
    }
}
