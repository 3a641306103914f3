/*
 * Implements a color swatch button that opens a picker dialog, together with the reusable picker
 * panel ColorView. Clicking the field lazily builds one panel and one Dialog, loads the field's
 * color into them, and wires the panel back to the field and its listener. The panel's OK button
 * then writes the picked color into the field and closes the dialog. Inside the panel, updateUI
 * keeps the RGB, HSV and alpha sliders in sync. A static pasteColor serves every panel as a
 * clipboard, and SavedState lets the color and alpha flag survive view recreation.
 */
package com.calbenix.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbenix.ui.R;

/**
 * A modification of ColorButton that provides support to show a popup menu when clicked, and the ability to manually set RGB values.
 * @see NumberSlider
 */
public class ColorField extends ColorButton {
	/**
	 * Shared by all ColorView instances: copy writes it and paste reads it, so a copied color can
	 * be pasted into any later picker.
	 */
	public static int pasteColor = 0;
	private ColorView popupView = null;
	OnColorPickListener listener = null;
	private Dialog dlog = null;
	int color = 0;
	boolean alpha = true;

	public static class ColorView extends LinearLayout implements NumberSlider.OnValueChangeListener, View.OnClickListener {
		NumberSlider rbar;
		NumberSlider gbar;
		NumberSlider bbar;
		NumberSlider hbar;
		NumberSlider sbar;
		NumberSlider vbar;
		NumberSlider abar;
		ColorButton okBut;
		ColorButton pasteBut;
		Button copyBut;
		TextView atxt;

		ColorField cRef = null;

		public int color = 0;
		/**
		 * True while updateUI moves the sliders, so onValueChanged ignores change events raised
		 * during that self-update instead of recomputing color from half-updated sliders.
		 */
		boolean setting = false;
		boolean allowAlpha = true;
		/**
		 * Bit flags that tell updateUI which slider groups to refresh; ALL is 1|2|4.
		 */
		private static final int RGB = 1;
		private static final int HSV = RGB << 1;
		private static final int ALPHA = RGB << 2;
		private static final int ALL = 7;
		Dialog dlg;
		OnColorPickListener listener;

		public ColorView(Context ctx) {
			super(ctx);
			build(ctx);
		}

		public ColorView(Context ctx, AttributeSet attrs) {
			super(ctx, attrs);
			build(ctx);
		}

		public ColorView(Context ctx, AttributeSet attrs, int defStyle) {
			super(ctx, attrs, defStyle);
			build(ctx);
		}

		/**
		 * Registers this panel as the listener, so that every slider reports its changes to
		 * onValueChanged.
		 */
		private NumberSlider getSlider(int id) {
			NumberSlider out = (NumberSlider) findViewById(id);
			out.setOnValueChangeListener(this);
			return out;
		}

		public void build(Context ctx) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			inflater.inflate(R.layout.color_field, this, true);

			rbar = this.getSlider(R.id.rbar);
			gbar = this.getSlider(R.id.gbar);
			bbar = this.getSlider(R.id.bbar);

			hbar = this.getSlider(R.id.hbar);
			sbar = this.getSlider(R.id.sbar);
			vbar = this.getSlider(R.id.vbar);

			atxt = (TextView) findViewById(R.id.alphatxt);
			abar = this.getSlider(R.id.abar);

			okBut = (ColorButton) findViewById(R.id.okbut);
			okBut.setOnClickListener(this);
			pasteBut = (ColorButton) findViewById(R.id.pastebut);
			pasteBut.setOnClickListener(this);
			copyBut = (Button) findViewById(R.id.copybut);
			copyBut.setOnClickListener(this);
		}

		public void setDialog(Dialog d) {
			dlg = d;
		}

		public void setButton(boolean yes) {
			if (yes) {
				okBut.setVisibility(View.VISIBLE);
			}
			else {
				okBut.setVisibility(View.GONE);
			}
		}

		public void onClick(View v) {
			if (v == okBut) {
				// cRef and listener stay null unless showPopup set them, so each is checked before
				// use.
				if (cRef != null) {
					cRef.setColor(color);
				}
				if (listener != null) {
					listener.onColorPicked(cRef, color);
				}

				dlg.dismiss();
			}
			else {
				if (v == pasteBut) {
					// With alpha disabled, Color.rgb rebuilds the pasted color with alpha 255, so
					// 0x80FF0000 pastes as 0xFFFF0000.
					if (allowAlpha)
						color = pasteColor;
					else
						color = Color.rgb(Color.red(pasteColor), Color.green(pasteColor), Color.blue(pasteColor));

					this.updateUI(ALL);
				}
				else if (v == copyBut) {
					ColorField.pasteColor = color;
					pasteBut.setColor(color);
				}
			}
		}

		public void onValueChanged(float val, boolean changed, View v) {
			if (setting) return;

			if (v == hbar || v == sbar || v == vbar) {
				// The saturation and value sliders hold percentages (updateUI writes hsv[1]*100),
				// so they are scaled back to the 0 to 1 range that Color.HSVToColor expects. Alpha
				// is taken from abar.
				float[] hsv = new float[] { hbar.getValue(), sbar.getValue() / 100, vbar.getValue() / 100 };

				color = Color.HSVToColor(abar.getIntValue(), hsv);

				this.updateUI(RGB | ALPHA);
			}
			else if (v == abar) {
				color = Color.argb(abar.getIntValue(), rbar.getIntValue(), gbar.getIntValue(), bbar.getIntValue());

				// Only alpha changed, so no slider needs refreshing; updateUI(0) still recolors
				// the OK swatch.
				this.updateUI(0);
			}
			else {
				color = Color.argb(abar.getIntValue(), rbar.getIntValue(), gbar.getIntValue(), bbar.getIntValue());

				// An RGB slider changed, so the HSV sliders follow the new color.
				this.updateUI(HSV | ALPHA);
			}
		}

		void updateUI(int flags) {
			setting = true;

			if ((flags & RGB) > 0) {
				rbar.setValue(Color.red(color));
				gbar.setValue(Color.green(color));
				bbar.setValue(Color.blue(color));
			}
			if ((flags & ALPHA) > 0) {
				abar.setValue(Color.alpha(color));
			}
			// For 0xFF336699, colorToHSV gives hue 210, saturation 0.667 and value 0.6, so the
			// sliders read 210, 66.7 and 60.
			if ((flags & HSV) > 0) {
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				hbar.setValue(hsv[0]);
				sbar.setValue(hsv[1] * 100);
				vbar.setValue(hsv[2] * 100);
			}

			okBut.setColor(color);

			setting = false;
		}

		/**
		 * When alpha is off, the color is made opaque, so the hidden alpha slider holds 255 and
		 * later RGB or HSV edits, which read abar, stay opaque.
		 */
		public void init(int col, boolean alpha) {
			allowAlpha = alpha;

			if (alpha)
				color = col;
			else
				color = Color.rgb(Color.red(col), Color.green(col), Color.blue(col));

			pasteBut.setColor(pasteColor);
			updateUI(ALL);

			if (alpha) {
				atxt.setVisibility(View.VISIBLE);
				abar.setVisibility(View.VISIBLE);
			}
			else {
				atxt.setVisibility(View.GONE);
				abar.setVisibility(View.GONE);
			}
		}

		public void setOnColorPickListener(OnColorPickListener listener) {
			this.listener = listener;
		}
	}

	public interface OnColorPickListener
	{
		public void onColorPicked(View v, int value);
	}

	/**
	 * Creates a new button from code.
	 * @param ctx This application's context.
	 */
	public ColorField(Context ctx) {
		super(ctx);
		this.init();
	}

	/**
	 * Creates a new button using XML attributes.
	 * @param ctx This application's context.
	 * @param attrs The XML tag.
	 */
	public ColorField(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.init();
	}

	/**
	 * Creates a new button using XML attributes.
	 * @param ctx This application's context.
	 * @param attrs The XML tag.
	 */
	public ColorField(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		this.init();
	}

	/**
	 * A field shows only its swatch, with no inset and no button text, so the numeric text set by
	 * setColor is never drawn.
	 */
	private void init() {
		pad = 0;
		textVisible = false;
	}

	/**
	 * The panel and the dialog are created once and reused; each call reloads the current color
	 * and rebinds the dialog, the owner and the listener before showing.
	 */
	public void showPopup() {
		if (popupView == null) {
			popupView = new ColorView(getContext());
		}

		popupView.init(color, alpha);

		if (dlog == null) {
			dlog = new Dialog(getContext());
			dlog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlog.setContentView(popupView);
			dlog.setCancelable(true);
		}

		popupView.setDialog(dlog);

		popupView.cRef = this; //set reference for popup!
		popupView.setOnColorPickListener(listener); //pass events down
		dlog.show();

		// Set after show so that the picker opens with the soft keyboard hidden.
		dlog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean performClick() {
		// show the contents of the popup
		boolean res = super.performClick();
		// super.performClick runs any click listener first; the popup opens whatever its result.
		this.showPopup();

		return res;
	}

	public void setOnColorPickListener(OnColorPickListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.setColor(color, alpha);
	}

	/**
	 * Stores the value and alpha flag, then lets ColorButton recompute the border and text colors.
	 * The alpha flag only takes effect the next time the popup loads this color.
	 */
	public void setColor(int color, boolean alpha) {
		this.color = color;
		this.alpha = alpha;

		super.setColor(color);

		// The decimal text, such as -65536 for 0xFFFF0000, is not shown, because init turned
		// textVisible off.
		this.setText(String.valueOf(color));
	}

	public void setAllowAlpha(boolean yes) {
		alpha = yes;
	}

	/**
	 * Carries the color and alpha flag across view recreation. The Parcel constructor must read
	 * the fields in the same order writeToParcel writes them.
	 */
	static class SavedState extends BaseSavedState {
		int color;
		boolean alpha;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			color = in.readInt();
			alpha = in.readInt() > 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(color);
			// The flag is written as 1 or 0 because it is read back with readInt() > 0.
			out.writeInt(alpha ? 1 : 0);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	public Parcelable onSaveInstanceState() {
		//begin boilerplate code so parent classes can save state
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		//end

		ss.color = color;
		ss.alpha = alpha;

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State that this class did not save is handed to the parent unchanged.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// setColor is used rather than a plain field assignment so that the swatch colors are
		// recomputed and redrawn.
		this.setColor(ss.color, ss.alpha);
	}

}
