/*
 * Keeps one float value in step between an EditText and a SeekBar placed side by side, with the
 * field on the left at a fixed width in ems and the bar filling the rest. The value maps to bar
 * progress as (value-min)*res and back as progress/res+min. The field shows the value with
 * precision decimal places. Dragging the bar rewrites the field and typing into the field moves
 * the bar, and both report to the listener, while setValue updates both without reporting. The
 * mSetting and dragging flags keep each child's update from echoing back into the other.
 */
package com.calbenix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.calbenix.ui.R;

public class NumberSlider extends ViewGroup implements SeekBar.OnSeekBarChangeListener, TextWatcher, View.OnFocusChangeListener {

	/**
	 * Receives user edits from either child; fromUser is true in every call made here, and view is
	 * the slider itself.
	 */
	public interface OnValueChangeListener {
		public void onValueChanged(float value, boolean fromUser, View view);
	}
	
	/**
	 * res is steps per unit of value, not step size: min 0, max 100, res 2 gives a bar range of
	 * 200, so each bar step is 0.5.
	 */
	float min=0, max=100, res=1, value=0;
	/**
	 * fieldMin is applied as both the minimum and maximum width of the field in ems; precision is
	 * the number of decimal places shown.
	 */
	int fieldMin=3, precision=0;
	SeekBar bar;
	EditText field;
	OnValueChangeListener listener;
	/**
	 * Set while one child is being updated from the other, so the callback that update triggers
	 * returns at once.
	 */
	private boolean mSetting = false;
	String formatString = "%.0f";
	/**
	 * True between the bar's start and stop tracking callbacks, and briefly inside setValue; while
	 * it is set, text changes are ignored.
	 */
	boolean dragging = false;
	
	/**
	 * The properties are stored before init because init builds the children from them; value is
	 * assigned directly since the bar and field do not exist yet.
	 */
	public NumberSlider(Context context, float min, float max, float resolution, int fieldMinChar, int precision, float setValue ) {
		super(context);

		setProperties(min, max, resolution, fieldMinChar, precision);
		value = setValue;
		
		init(context);
	}

	public NumberSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_calbenix_ui_widget_NumberSlider);
		readProperties(a);
		a.recycle();
		
		init(context);
	}

	/**
	 * Must run after the properties are stored, since updateProperties pushes them into the new
	 * children. setPrecision is re-run first so formatString matches a precision that
	 * readProperties stored without rebuilding the format.
	 */
	public void init( Context context ) {
		setPrecision(precision);
		
		bar = new SeekBar(context);
		bar.setOnSeekBarChangeListener(this);
		
		field = new EditText(context);
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		field.setImeOptions(EditorInfo.IME_ACTION_DONE);
		field.setMaxLines(1);
		field.addTextChangedListener(this);
		field.setOnFocusChangeListener(this);
		
		updateProperties();
		
		addView(field, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		addView(bar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

    /**
     * The branches compare raw styleable indices, so reordering the styleable's attributes changes
     * which field each one fills. Attributes absent from XML keep their field defaults.
     */
    public void readProperties( TypedArray a ) {
		final int count = a.getIndexCount();

		// Styleable indices: min, max, res, fieldMin, precision, value
		for( int i = 0; i < count; i++ ) {
			final int attr  = a.getIndex(i);
			if( attr == 0 ) {
				min = a.getFloat(attr, 0);
			}
			else if( attr == 1 ) {
				max = a.getFloat(attr, 100);
			}
			else if( attr == 2 ) {
				res = a.getFloat(attr, 1);
			}
			else if( attr == 3 ) {
				fieldMin = a.getInt(attr, 3);
			}
			else if( attr == 4 ) {
				precision = a.getInt(attr, 0);
			}
			else if( attr == 5 ) {
				value = a.getFloat(attr, 0);
			}
		}
	}
    
    /**
     * Only stores the values; call updateProperties afterwards to apply them. It can run before
     * init because it touches no child.
     */
    public void setProperties( float vmin, float vmax, float vres, int charCnt, int prec ) {
		min = vmin;
		max = vmax;
		fieldMin = charCnt;
		res = vres;
		setPrecision(prec);
	}
	
	/**
	 * Needs bar and field to exist. The bar maximum is truncated: min 0, max 10, res 0.3 gives
	 * (int)3.0 = 3. It ends by re-applying value so the bar and the text match the new range and
	 * format.
	 */
	public void updateProperties() {
		bar.setMax( (int)((max-min)*res) );
		
		field.setMinEms(fieldMin);
		field.setMaxEms(fieldMin);
		
		setValue(value);
	}
	
	public void setOnValueChangeListener(OnValueChangeListener l) {
		listener = l;
	}
	
	public float getValue() {
		return value;
	}
	/**
	 * Updates both children without notifying the listener. The bar's resulting progress callback
	 * has fromUser false and is ignored, and the text change is skipped through the dragging flag.
	 * The value is not clamped to min..max.
	 */
	public void setValue(float val) {
		value = val;
		bar.setProgress( (int)((value-min)*res) );
		boolean orig = dragging;
		dragging = true;	// Keep the text watcher from reacting to this change
		field.setText(String.format(formatString,value));
		dragging = orig;
	}
	public void setPrecision(int places) {
		precision = places;
		// Builds the format from the place count, e.g. 2 gives "%.2f", so 3.14159 shows as 3.14.
		formatString = String.format("%%.%df",precision);
	}
	public int getIntValue() {
		// Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int)value;
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if( mSetting ) return;
		
		// Only a user change during a tracking gesture updates the value. Example with min 10 and
		// res 2: progress 7 gives 7/2+10 = 13.5.
		if( fromUser == true && dragging == true ) {
			// Makes the afterTextChanged triggered by setText below return without re-parsing the
			// text.
			mSetting = true;
			value = ((float)progress / res)+min;
			field.setText( String.format(formatString,value) );
			
			if( listener != null ) listener.onValueChanged(value,true,this);
			mSetting = false;
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		dragging = true;
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		dragging = false;
	}
	
	@Override
	public void afterTextChanged(Editable edit) {
		if( mSetting ) return;
		if( dragging ) return;
		
		mSetting = true;
		
		// Empty text falls back to min; the parse below then fails too and assigns min again.
		if( edit.toString().length() < 1 ) {
			value = min;
		}
		
		try {
			// Commas become dots, so text with a comma decimal separator such as "3,5" parses as
			// 3.5. Any text that does not parse gives min.
			value = Float.parseFloat(edit.toString().replace(',', '.'));
		}
		catch( Exception e ) {
			value = min;
		}
			
		// Uses the same mapping as setValue; the onProgressChanged this triggers has fromUser
		// false and is also stopped by mSetting.
		bar.setProgress( (int)((value-min)*res) );
		
		
		if( listener != null ) listener.onValueChanged(value,true,this);
		mSetting = false;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if( hasFocus == false ) {
			if( field.getText().toString().isEmpty() ) {
				// Leaving the field empty writes min, the value the text watcher already reported.
				setValue(min);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The field is measured first at its natural size, and the bar then gets the remaining
		// width in the same mode: an exact width of 400 with a 120px field gives the bar 280. The
		// height is the taller child plus padding.
		measureChild(field, widthMeasureSpec, heightMeasureSpec);

		int bwSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec)-field.getMeasuredWidth(), MeasureSpec.getMode(widthMeasureSpec));
		measureChild(bar, bwSpec, heightMeasureSpec);
		
		int w = 0, h = 0;
		h = Math.max(field.getMeasuredHeight(), bar.getMeasuredHeight());
		w += field.getMeasuredWidth() + bar.getMeasuredWidth();

		// Account for padding too
        w += getPaddingLeft() + getPaddingRight();
        h += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        h = Math.max(h, getSuggestedMinimumHeight());
        w = Math.max(w, getSuggestedMinimumWidth());
        
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int l1 = getPaddingLeft();
		int r1 = r - l - getPaddingRight();
		int t1 = getPaddingTop();
		int b1 = b - t - getPaddingBottom();
		
		int fwidth = field.getMeasuredWidth();
		// Centres each child vertically with an equal offset at top and bottom: an inner height of
		// 100 and a 60px field give 20 above and 20 below.
		int voffs = (b1-t1-field.getMeasuredHeight())/2;
		field.layout(l1, t1+voffs, l1+fwidth, b1-voffs);
		
		voffs = (b1-t1-bar.getMeasuredHeight())/2;
		// The bar spans from the field's right edge to the right padding.
		bar.layout(l1+fwidth, t1+voffs, r1, b1-voffs);
	}
	
	
    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the value is saved; the range and precision are set again by the constructor or XML
        // when the view is recreated.
        Parcelable p = super.onSaveInstanceState();
        SavedState s = new SavedState(p);
        s.val = getValue();
        return s;
    }

    static class SavedState extends BaseSavedState {
        float val;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            val = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(val);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            public SavedState[] newArray(int size) {return new SavedState[size];}
        };
    }
    
    @Override
    public void setEnabled( boolean yes ) {
    	// The container's own enabled flag is toggled along with the two children.
    	super.setEnabled(yes);
    	bar.setEnabled(yes);
    	field.setEnabled(yes);
    }
	
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if( !(state instanceof SavedState) ) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState s = (SavedState)state;
        super.onRestoreInstanceState(s.getSuperState());
        // Reapplies the saved value to both children without notifying the listener.
        setValue(s.val);
    }
}
