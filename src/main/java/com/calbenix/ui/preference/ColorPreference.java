/*
 * Stores one int ARGB color as a dialog preference, edited in an embedded ColorField.ColorView
 * whose own OK button is hidden so that the dialog's buttons decide the outcome. The color field
 * carries the value through the dialog: onBindDialogView loads it into the view, and onDismiss
 * copies the view's color back before the platform calls onDialogClosed. onDialogClosed then
 * either persists it through setValue or reloads the stored value.
 */
package com.calbenix.ui.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.calbenix.ui.R;
import com.calbenix.ui.widget.ColorField;

public class ColorPreference extends DialogPreference 
{
	ColorField.ColorView cview;
	private int color;	
	boolean allowAlpha = true;
	
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.com_calbenix_ui_preference_ColorPreference);
		readProperties(attributes);
		attributes.recycle();
	}
	
	public void readProperties(TypedArray attributes)
	{
		int count = attributes.getIndexCount();
		for(int x = 0; x < count; x++)
		{
			int index = attributes.getIndex(x);
			// allowAlpha attribute
			if(index == 0)
			{
				allowAlpha = attributes.getBoolean(index, true);
			}
		}
	}
	
	@Override
	protected View onCreateDialogView()
	{
		cview = new ColorField.ColorView(this.getContext());
		cview.setDialog(this.getDialog());
		cview.setButton(false);
		return cview;
	}

	@Override
	public void onDismiss(DialogInterface dlog)
	{
		// This must run before super.onDismiss, which triggers onDialogClosed; otherwise that
		// method would still see the previous color.
		color = cview.color;
		
		super.onDismiss(dlog);
	}

	@Override
	protected void onBindDialogView(final View view)
	{
		super.onBindDialogView(view);
		
		cview.init(color, allowAlpha);
	}

	/**
	 * Parsing goes through long because an 8-digit ARGB such as FF00FF00 is 4278255360, which is
	 * beyond int range; the cast keeps the low 32 bits as 0xFF00FF00. A 6-digit RGB leaves alpha
	 * at 0.
	 */
	@Override
	protected Object onGetDefaultValue(final TypedArray attributes, final int index)
	{
		// default value is a hex string 
		//note the format of hex string value must be RGB or ARGB without 0x or #
		return (int)Long.parseLong(attributes.getString(index), 16);	
	}

	@Override
	protected void onSetInitialValue(final boolean usePersisted, final Object initialValue)
	{
		if (usePersisted)
			setValue(getPersistedInt(-1));
		else
			setValue(((Number) initialValue).intValue());
	}

	@Override
	protected void onDialogClosed(final boolean positive)
	{
		super.onDialogClosed(positive);
		
		final int newValue = color;
				
		// A cancelled or rejected edit reloads the stored color, falling back to the current one
		// when nothing is stored.
		if (positive && callChangeListener(newValue))
			setValue(newValue);
		else
			color = getPersistedInt(color);
	}

	void setValue(final int newValue)
	{
		// Always persist and notify
		persistInt(newValue);
		notifyDependencyChange(false);
		color = newValue;
	}
}
