/*
 * A small view that shows one of thirteen anchor ids as a filled box, offset inside a grid, with a
 * triangle in the corner. A click opens a popup that holds an AnchorView picker: a 3×3 grid of
 * cells plus four boxes outside its sides. When the touch is released in the picker, its region is
 * mapped back to an anchor id. PopupView.apply then stores that id here, redraws, closes the popup
 * and tells the listener with fromUser true. setAnchor tells the listener with fromUser false. The
 * anchor survives a state save and restore through SavedState.
 */
package com.calbenix.diagram.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.ui.Utils;

public class AnchorField5 extends View{

	private OnAnchorChangeListener mAnchorListener = null;
	/**
	 * Built once and reused; each showPopup call wraps it in a new PopupWindow.
	 */
	private PopupView popupView = null;
	private Dialog dlog = null;
	/**
	 * Used as an index into AnchorView.anchorToRegion, so it must be between 0 and 12.
	 */
	private int anchor = 0;
	
	public AnchorField5(Context context) {
		super(context);
		init();
	}

	public AnchorField5(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AnchorField5(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	public void setOnAnchorChangeListener(OnAnchorChangeListener l){
		mAnchorListener = l;
	}
	
	private void init(){
		// Makes the view clickable so that performClick, and with it the popup, fires on tap.
		setClickable(true);
	}
	
	public int getAnchor(){
		return anchor;
	}
	
	public void setAnchor(int anchor){
		this.anchor = anchor;
		// A change made from code tells the listener with fromUser false and redraws the view.
		if(mAnchorListener != null)mAnchorListener.onAnchorChanged(this.anchor, this, false);
		invalidate();
	}
	
	public void showPopup(){
		if(popupView == null){
			popupView = new PopupView(getContext());
		}else popupView.init();
		// The popup is 300×225 sp, the same as AnchorView's default measured size.
		PopupWindow popupWindow = new PopupWindow(popupView, Utils.sp2pxI(300f, this), Utils.sp2pxI(225f, this));
		popupView.setPopupWin(popupWindow);
		popupWindow.showAsDropDown(this);
	}
	
	@Override
	public boolean performClick(){
		boolean res = super.performClick();
		showPopup();
		return res;
	}
	
	/**
	 * These are shared by every instance; onDraw resets the style and colour it needs before each
	 * use.
	 */
	private static Paint drawPnt = new Paint();
	private static Path drawPth = new Path();
	@Override
	protected void onDraw(Canvas canvas){
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		// The anchor preview uses width fw; the strip of width h/3 on the right holds the
		// triangle. For example, w=168 and h=108 give fw=132.
		int fw = w - h * 1/3;
		float sw = Utils.sp2px(4f, this);
		
		DiagramApp appContext = DiagramApp.appContext;
		int bgCol = DiagramApp.getActiveDiagram().diagram.bgColor;
		
		canvas.drawColor(bgCol);
		
		canvas.save();
		canvas.clipRect(0, 0, fw , h);
		
		int region = AnchorView.anchorToRegion[anchor];
		
		boolean fillout = false;
		// An outer side region is drawn as an inner cell with a translucent fill: 9→5, 10→7, 11→3,
		// 12→1.
		if(region >= 9){
			if(region == 9)region = 5;
			else if(region == 10)region = 7;
			else if(region == 11)region = 3;
			else region = 1;
			fillout = true;
		}
		
		// Shifts the centre-third box by one eighth of the field away from the anchor's column and
		// row. For example, region 0 gives +fw/8 and +h/8, and region 4 gives no shift.
		float xoffs = -(float)((region % 3) - 1) / 8 * fw;
		float yoffs = -(float)((region / 3) - 1) / 8 * h;
		
		drawPnt.setStyle(Paint.Style.FILL);
		drawPnt.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
		canvas.drawRect(fw / 3 + xoffs, h / 3 + yoffs, fw * 2 / 3 + xoffs, h * 2 / 3 + yoffs, drawPnt);
		
		drawPnt.setStyle(Paint.Style.STROKE);
		drawPnt.setStrokeWidth(sw);
		
		// The 3fw×3h rectangle is placed so that the field shows its cell (region%3, region/3).
		// Only the edges on the anchor's side fall inside the clip; for region 4 none do.
		xoffs = -(float)(region % 3) * fw + xoffs;
		yoffs = -(float)(region / 3) * h + yoffs;
		
		if(fillout){
			drawPnt.setStyle(Paint.Style.FILL);
			drawPnt.setAlpha(100);
			canvas.drawRect(xoffs, yoffs, fw * 3 + xoffs, h * 3 + yoffs, drawPnt);
			// setColor replaces the alpha of 100 set above, so the triangle is drawn with the
			// plain text colour.
			drawPnt.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
		}else{
			canvas.drawRect(xoffs + sw, yoffs + sw, fw * 3 - sw + xoffs, h * 3 - sw + yoffs, drawPnt);
		}
		
		// Dropping the clip lets the triangle draw in the right strip.
		canvas.restore();
		
		// The triangle sits in the bottom-right corner; h=108 gives the points (w−6,72), (w−6,102)
		// and (w−36,102).
		drawPth.rewind();
		drawPth.moveTo(w - h/18, h * 12/18);
		drawPth.lineTo(w - h/18, h * 17/18);
		drawPth.lineTo(w - h * 6/18, h * 17/18);
		drawPth.close();
		
		drawPnt.setStyle(Paint.Style.FILL);
		canvas.drawPath(drawPth, drawPnt);
	}

	@Override
	public void onMeasure(int wspec, int hspec){
		// The size defaults to 56×36 sp. An EXACTLY spec overrides it, and an AT_MOST spec caps
		// it.
		int tw = 56, th = 36;
		tw = Utils.sp2pxI(tw, this);
		th = Utils.sp2pxI(th, this);
		
		if(MeasureSpec.getMode(wspec) == MeasureSpec.EXACTLY){
			tw = MeasureSpec.getSize(wspec);
		}else if(MeasureSpec.getMode(wspec) == MeasureSpec.AT_MOST){
			tw = Math.min(tw, MeasureSpec.getSize(wspec));
		}
		
		if(MeasureSpec.getMode(hspec) == MeasureSpec.EXACTLY){
			th = MeasureSpec.getSize(hspec);
		}else if(MeasureSpec.getMode(hspec) == MeasureSpec.AT_MOST){
			th = Math.min(th, MeasureSpec.getSize(hspec));
		}
		
		setMeasuredDimension(tw, th);
	}
	
	public static interface OnAnchorChangeListener{
		public void onAnchorChanged(int anchor, View v, boolean fromUser);
	}
	
	/**
	 * Keeps the picked id in aanchor and applies it as soon as the picker reports a release.
	 */
	public class PopupView extends LinearLayout implements AnchorView.OnAnchorChangeListener{
		
		PopupWindow win;
		AnchorView pview;
		int aanchor;
		
		public PopupView(Context context) {
			super(context);
			this.build(context);
			init();
		}
		
		public void setPopupWin(PopupWindow pwin){
			win = pwin;
			BitmapDrawable bg = new BitmapDrawable(getResources());
			bg.setAlpha(255);
			pwin.setBackgroundDrawable(bg);
			pwin.setOutsideTouchable(true);
		}
		
		public void init(){
			
		}
		
		public void build(Context ctx){
			setOrientation(VERTICAL);
			
			pview = new AnchorView(ctx);
			addView(pview, -1, -1);
			// The picker starts from the field's anchor as it was when the view was built.
			aanchor = AnchorField5.this.anchor;
			pview.setAnchor(aanchor);
			
			
			pview.setOnAnchorChangeListener(this);
		}
		
		/**
		 * Stores the id, redraws the field and dismisses the popup, and only then tells the
		 * listener with fromUser true.
		 */
		public void apply(){
			AnchorField5.this.anchor = aanchor;
			AnchorField5.this.invalidate();
			win.dismiss();
			if(AnchorField5.this.mAnchorListener != null)
				AnchorField5.this.mAnchorListener.onAnchorChanged(aanchor, AnchorField5.this, true);
		}
		
		@Override
		public void anchorChanged(View v, int id){
			aanchor = id;
			apply();
		}
		
	}
	
	
	public static class AnchorView extends View{
	
		// Maps anchor ids to picker regions (0-8 inner grid, 9-12 outer sides) and back
		public static final int anchorToRegion[]
				= {6, 3, 0, 1, 2, 5, 8, 7, 4, 9, 10, 11, 12};
		
		/**
		 * The inverse of anchorToRegion: anchor 0 → region 6 → anchor 0.
		 */
		public static final int regionToAnchor[]
				= {2, 3, 4, 1, 8, 5, 0, 7, 6, 9, 10, 11, 12};
		
		/**
		 * A single Paint is shared by all pickers; init and onDraw reset it to the text colour.
		 */
		public static Paint p = new Paint();
		
		OnAnchorChangeListener listener = null;
		/**
		 * 0–8 are the inner cells in row-major order, and 9–12 are the left, top, right and bottom
		 * boxes.
		 */
		int currRegion = 0;
		
		float W = 10.0f;
		float H = 10.0f;
		float iW = 10.0f;
		float iH = 10.0f;
		float iX = 10.0f;
		float iY = 10.0f;
		
		public AnchorView(Context context) {
			super(context);
			init();
		}
		
		public AnchorView(Context context, AttributeSet attr){
			super(context, attr);
			init();
		}
		
		public void init(){
			p.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
			p.setStyle(Paint.Style.FILL);
			p.setAntiAlias(true);
		}
		
		public void setOnAnchorChangeListener(OnAnchorChangeListener l){
			listener = l;
		}
		
		public interface OnAnchorChangeListener{
			public void anchorChanged(View v, int anchor);
		}
		
		@Override
		public void onSizeChanged(int w, int h, int ow, int oh){
			super.onSizeChanged(w, h, ow, oh);
			W = w;
			H = h;
			
			// The inner grid is inset 17% on each side, e.g. W=300 gives iX=51 and iW=198.
			iX = 0.17f * W;
			iY = 0.17f * H;
			iW = W - iX * 2f;
			iH = H - iY * 2f;
		}
		
		@Override
		public void onMeasure(int wspec, int hspec){
			int tw = 300, th = 225;
			tw = Utils.sp2pxI(tw, this);
			th = Utils.sp2pxI(th, this);
			
			if(MeasureSpec.getMode(wspec) == MeasureSpec.EXACTLY){
				tw = MeasureSpec.getSize(wspec);
			}else if(MeasureSpec.getMode(wspec) == MeasureSpec.AT_MOST){
				tw = Math.min(tw, MeasureSpec.getSize(wspec));
			}
			
			if(MeasureSpec.getMode(hspec) == MeasureSpec.EXACTLY){
				th = MeasureSpec.getSize(hspec);
			}else if(MeasureSpec.getMode(hspec) == MeasureSpec.AT_MOST){
				th = Math.min(th, MeasureSpec.getSize(hspec));
			}
			
			setMeasuredDimension(tw, th);
		}
		
		public void setAnchor(int anchor){
			currRegion = anchorToRegion[anchor];
		}
		
		/**
		 * Outside the inner rectangle, top and bottom are tested first, so corner touches map to
		 * 10 or 12. Inside, the column and row are clamped to 0–2. For example, with iX=51 and
		 * iW=198, x=150 gives 99/66 = 1.5, so column 1.
		 */
		private int getRegion(float x, float y){
			int i;
			if(x < iX || x > iX + iW || y < iY || y > iY + iH){
				if(y < iY)i = 10;
				else if(y > iY + iH)i = 12;
				else if(x < iX)i = 9;
				else i = 11;
			}else{
				x -= iX;
				y -= iY;
				int c = (int)Math.floor(x/(iW/3f));
				c = Math.max(0, Math.min(2, c));
				int r = (int)Math.floor(y/(iH/3f));
				r = Math.max(0, Math.min(2, r));
				i = c + r * 3;
			}
			return i;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent e){
			// Returning true for every event keeps the move and up events coming after the down.
			super.onTouchEvent(e);
			switch(e.getAction()){
			case MotionEvent.ACTION_DOWN:
				currRegion = getRegion(e.getX(0), e.getY(0));
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				currRegion = getRegion(e.getX(0), e.getY(0));
				invalidate();
				break;
			// A cancel also commits the last region the touch passed over.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(listener != null){
					listener.anchorChanged(this, regionToAnchor[currRegion]);
				}
				break;
			}
			return true;
		}
		
		/**
		 * Fills the middle third of the box; a selected box also gets a full outline in the
		 * selection colour, after which the paint goes back to text fill.
		 */
		private void drawBox(Canvas canvas, float l, float t, 
				float r, float b, boolean sel){
			canvas.drawRect(l + (r - l) / 3, t + (b - t) / 3, 
					r - (r - l) / 3, b - (b - t) / 3, p);
			if(sel){
				p.setColor(DiagramView.theme.getColor(DiagramView.Theme.SELECTED_NODE));
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(DiagramView.theme.getValue(DiagramView.Theme.SELECTED_NODE));
				canvas.drawRect(l, t, r, b, p);
				p.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
				p.setStyle(Paint.Style.FILL);
			}
		}
		
		@Override
		public void onDraw(Canvas canvas){
			
			DiagramApp appContext = DiagramApp.appContext;
			int bgCol = DiagramApp.getActiveDiagram().diagram.bgColor;
			
			canvas.drawColor(bgCol);
			
			p.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
			p.setStyle(Paint.Style.STROKE);
			float sw = Utils.sp2px(4, this);
			p.setStrokeWidth(sw);
			canvas.drawRect(iX + 2*sw, iY + 2*sw, 
					iX + iW-2*sw, iY + iH-2*sw, p);
			
			p.setStyle(Paint.Style.FILL);
			
			// Each cell's index r*3+c matches the numbering in getRegion.
			for(int r = 0; r < 3; r++)
				for(int c = 0; c < 3; c++)
					drawBox(canvas, iX + (c/3f)*iW, iY + (r/3f)*iH, 
							iX + ((c+1)/3f)*iW, iY + ((r+1)/3f)*iH, 
							(r * 3 + c) == currRegion);
			// The side boxes for regions 9–12 are left, top, right and bottom.
			drawBox(canvas, 0, H/3f, iX, H*2f/3f, 
					currRegion == 9);
			drawBox(canvas, W/3f, 0, W*2f/3f, iY, 
					currRegion == 10);
			drawBox(canvas, iX + iW, H/3f, W, H*2f/3f, 
					currRegion == 11);
			drawBox(canvas, W/3f, iY + iH, W*2f/3f, H, 
					currRegion == 12);
		}
	}
	
	/**
	 * The parcel holds the superclass state followed by the anchor; the reading constructor must
	 * keep that order.
	 */
	static class SavedState extends BaseSavedState{
		SavedState(Parcelable superState){
			super(superState);
		}
		
		private SavedState(Parcel in){
			super(in);
			anchor = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags){
			super.writeToParcel(out, flags);
			out.writeInt(anchor);
		}
		
		int anchor;
		
		public static final Parcelable.Creator<SavedState> CREATOR
			= new Parcelable.Creator<SavedState>() {
				@Override
				public SavedState createFromParcel(Parcel in){
					return new SavedState(in);
				}
				@Override
				public SavedState[] newArray(int size){
					return new SavedState[size];
				}
			};
	}
	
	@Override
	public Parcelable onSaveInstanceState(){
		Parcelable out = super.onSaveInstanceState();
		SavedState s = new SavedState(out);
		s.anchor = anchor;
		return s;
	}
	
	/**
	 * Restoring goes through setAnchor, so the listener hears the restored id with fromUser false.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable p){
		if(p instanceof SavedState){
			SavedState s = (SavedState)p;
			super.onRestoreInstanceState(s.getSuperState());
			setAnchor(s.anchor);
		}else{
			super.onRestoreInstanceState(p);
		}
	}

}
