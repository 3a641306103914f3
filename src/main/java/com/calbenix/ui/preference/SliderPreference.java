/*
 * Stores one float as a dialog preference, edited with a NumberSlider inflated from the
 * slider_preference layout. Slider limits are read from XML into props once, at construction, and
 * are applied each time the dialog view is created. The value field carries the number through the
 * dialog: onBindDialogView shows it, and onDismiss reads it back before the platform calls
 * onDialogClosed. onDialogClosed then persists it or restores the stored float.
 */
package com.calbenix.ui.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.calbenix.ui.R;
import com.calbenix.ui.widget.NumberSlider;

public class SliderPreference extends DialogPreference {
	/**
	 * Holds, in order, min, max, step, precision and an int flag, matching the argument order of
	 * NumberSlider.setProperties.
	 */
	float[] props;
	private NumberSlider slider;
	private float value;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.com_calbenix_ui_preference_SliderPreference);
		readProperties(attributes);
		attributes.recycle();
		
		setDialogLayoutResource(R.layout.slider_preference);
	}
	
	public void readProperties(TypedArray attributes)
	{
		// slider props: min, max, step, precision, isInt
		props = new float[5];
		
		int count = attributes.getIndexCount();
		for(int x = 0; x < count; x++)
		{
			// Only attributes present in the XML are visited, so an omitted one leaves its slot at
			// 0 rather than taking the fallback passed to the getter. The index is the attribute's
			// position in the styleable array.
			int index = attributes.getIndex(x);
			if(index == 0)
			{
				props[0] = attributes.getFloat(index, 0);
			}
			else if(index == 1)
			{
				props[1] = attributes.getFloat(index, 100);
			}
			else if(index == 2)
			{
				props[2] = attributes.getFloat(index, 1);
			}
			else if(index == 3)
			{
				// Precision and the int flag are stored as floats here and cast back to int in
				// onCreateDialogView.
				props[3] = attributes.getInt(index, 3);
			}
			else if(index == 4)
			{
				props[4] = attributes.getInt(index, 0);
			}
		}
	}

	@Override
	protected View onCreateDialogView()
	{
		final View view = super.onCreateDialogView();
		
		slider = (NumberSlider) view.findViewById(R.id.num);
		// The properties are applied on every view creation, so each new dialog starts with the
		// XML limits.
		slider.setProperties(props[0], props[1], props[2], (int)props[3], (int)props[4]);
		slider.updateProperties();
		
		//create text explanation at top
		TextView t = (TextView) view.findViewById(R.id.txt);
		t.setText(this.getDialogMessage());

		return view;
	}

	public void show()
	{
		this.showDialog(null);
	}

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
		// The slider value is captured before super.onDismiss, because that call triggers
		// onDialogClosed, which reads value.
		value = slider.getValue();
		
		super.onDismiss(dialog);
	}

	@Override
	protected void onBindDialogView(final View view)
	{
		super.onBindDialogView(view);
		
		slider.setValue(value);
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray attributes, final int index)
	{
		return Float.parseFloat(attributes.getString(index));
		
	}

	@Override
	protected void onSetInitialValue(final boolean usePersisted, final Object initialValue)
	{
		if (usePersisted)
			setValue(getPersistedFloat(0f));
		else
			setValue(((Number) initialValue).floatValue());
	}

	@Override
	protected void onDialogClosed(final boolean positive)
	{
		super.onDialogClosed(positive);

		final float newValue = value;
		
		// On cancel or listener rejection, value falls back to the persisted float, so the next
		// dialog opens on the stored number.
		if (positive && callChangeListener(newValue))
			setValue(newValue);
		else
			value = getPersistedFloat(value);
	}

	void setValue(final float newValue)
	{
		// Always persist and notify
		persistFloat(newValue);
		notifyDependencyChange(false);
		
		value = newValue;
	}
}
