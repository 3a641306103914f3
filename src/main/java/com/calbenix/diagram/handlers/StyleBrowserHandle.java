/*
 * Draws and handles touches for a tab-shaped handle that toggles and resizes the style browser
 * drawer. Settings holds sizes scaled by the device scale, and setVertical picks which of its two
 * dimensions is the handle's width and which its height. onDraw draws a separator along the
 * drawer's side and places the handle in a corner of the view, and contains hit-tests that same
 * corner. The touch, tap, drag and long-press callbacks claim events only inside it: a tap toggles
 * the browser, a drag moves the split, and a touch elsewhere can auto-hide the browser.
 */
package com.calbenix.diagram.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.DiagramFragment;
import com.calbenix.diagram.R;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.DiagramEventHandler;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.ui.Utils;

public class StyleBrowserHandle extends DiagramEventHandler {
	public static class Settings {
		public float LG_DIM;
		public float SM_DIM;
		public float SEPARATOR_WIDTH;
		public float OUTLINE_WIDTH;
		public int SEPARATOR_COLOR;
		public Settings() {
			setDefaults();
		}
		public void setDefaults() {
			this.LG_DIM=60f;
			this.SM_DIM=45f;
			this.SEPARATOR_WIDTH=2f;
			this.OUTLINE_WIDTH=3f;
			this.SEPARATOR_COLOR=0xFF000000;
		}
		/**
		 * Resets to the defaults before scaling, so repeated calls don't compound; a scale of 2
		 * gives LG_DIM 120 and SM_DIM 90, and SEPARATOR_COLOR is never scaled.
		 */
		public void setDeviceScale(float scale) {
			setDefaults();
			this.LG_DIM*=scale;
			this.SM_DIM*=scale;
			this.SEPARATOR_WIDTH*=scale;
			this.OUTLINE_WIDTH*=scale;
		}
	}
	Settings settings;
	DiagramFragment parent;
	RectF handle, iconBox;
	float hw,hh,w,h;
	private Paint pnt = new Paint();
	/**
	 * Decoded on the first constructor call and then shared by every instance.
	 */
	private static Bitmap styleIcon = null;
	
	public StyleBrowserHandle(DiagramFragment p) {
		super(527);
		parent=p;		
		settings = new Settings();
		settings.setDeviceScale(Utils.getDeviceScale(parent.getActivity()));
		handle = new RectF();
		iconBox = new RectF();
		
		if (StyleBrowserHandle.styleIcon == null)
			StyleBrowserHandle.styleIcon = BitmapFactory.decodeResource(parent.getResources(), R.drawable.selstyle);
	}
	/**
	 * Until this is called, hw and hh are 0, and onDraw and contains both use them as the handle
	 * size.
	 */
	public void setVertical(boolean vert) {
		if(vert) {
			hw=settings.SM_DIM;
			hh=settings.LG_DIM;					
		}
		else {
			hw=settings.LG_DIM;					
			hh=settings.SM_DIM;
		}
	}
	public float getWidth() {
		return hw;
	}
	public float getHeight() {
		return hh;
	}
	@Override
	public void onDraw(DiagramView.DrawContext draw, DiagramContext dc) {
		pnt.setColor(settings.SEPARATOR_COLOR);
		pnt.setStrokeWidth(settings.SEPARATOR_WIDTH);
		handle.set(0f,0f,hw,hh);
		final float dw = parent.dview.getWidth();
		final float dh = parent.dview.getHeight();
		// Shrinks the rect by half the outline width; iconBox is copied from this smaller rect,
		// and the inset is reversed before the handle is drawn, so the stroke is centered on the
		// edge of the full hw by hh box.
		handle.inset(settings.OUTLINE_WIDTH/2f,settings.OUTLINE_WIDTH/2f);
		float round = settings.SM_DIM/3f; 
		
		// drawer side: 0 left, 1 top, 2 right, 3 bottom
		switch(parent.tabDrawer.getDrawerSide()) {
		// Each case draws the separator along the drawer's edge and moves the handle to its
		// corner: top-left for a left drawer, top-right for top or right, bottom-right for bottom.
		// The side facing the drawer is then pushed past the view edge, so only the far corners
		// appear rounded.
		case 0:
			draw.canvas.drawLine(0, 0, 0, dh, pnt);
			iconBox.set(handle);
			handle.left -= round;  // round out left corners
			break;
		case 1:
			draw.canvas.drawLine(0, 0, dw, 0, pnt);
			handle.offset(dw-handle.right,0f);
			iconBox.set(handle);
			handle.top -= round;  // round out top corners
			break;
		case 2:
			draw.canvas.drawLine(dw, 0, dw, dh, pnt);
			handle.offset(dw-handle.right,0f);
			iconBox.set(handle);
			handle.right += round;  // round out right corners
			break;
		case 3:
			draw.canvas.drawLine(0, dh, dw, dh, pnt);
			handle.offset(dw-handle.right,dh-handle.bottom);
			iconBox.set(handle);
			handle.bottom += round;  // round out bottom corners
			break;
		}
		
		// draw the handle
		pnt.setColor(0xAA444444);
		handle.inset(-settings.OUTLINE_WIDTH/2f,-settings.OUTLINE_WIDTH/2f);
		pnt.setStrokeWidth(settings.OUTLINE_WIDTH);
		pnt.setStyle(Paint.Style.FILL);
		draw.canvas.drawRoundRect(handle, round, round, pnt);
		pnt.setColor(0xAA666666);
		pnt.setStyle(Paint.Style.STROKE);
		draw.canvas.drawRoundRect(handle, round, round, pnt);
		
		pnt.setColor(Color.WHITE);
		// This makes the icon box square. With defaults, iconBox is 57 by 42, round is 15 and dif
		// is 7.5, so the insets are 11.25 horizontally and 3.75 vertically, giving 34.5 by 34.5.
		float dif = (iconBox.width()-iconBox.height())/2f;
		if(dif > 0f)
			iconBox.inset(round/4f+dif, round/4f);
		else
			iconBox.inset(round/4f, round/4f-dif);
		draw.canvas.drawBitmap(styleIcon, null, iconBox, pnt);
	}
	/**
	 * Hit-tests the same corner that onDraw uses: for a top or bottom drawer, x must be within hw
	 * of the right edge and y within hh of that edge; for a left or right drawer, y must be at
	 * most hh and x within hw of that side.
	 */
	boolean contains(float x, float y) {
		boolean result=false;
	
		int pos=parent.tabDrawer.getDrawerSide();
		if(pos != 2 && pos != 0) {
			if(!(x < parent.dview.getWidth()-hw)) {
				if(pos==1) {
					if(y < hh)
						result=true;
				} else {
					if(y > parent.dview.getHeight()-hh)
						result=true;
				}
			}
		} else {
			if(!(y > hh)) {
				if(pos==2) {
					if(x > parent.dview.getWidth()-hw)
						result=true;
				}
				else {
					if(x < hw) {
						result=true;
					}
				}
			}
		}
		return result;
	}
	@Override
	public boolean onTouch(Event e, boolean singleTap) {
		boolean result;
		if(contains(e.sx, e.sy)) {
			result=true;
		} else {
			// A touch outside the handle hides a visible style browser when autohide is on, and
			// returns false so the touch is not claimed.
			if(DiagramApp.prefs.STYLE_BROWSE_AUTOHIDE && !DiagramApp.isStyleBrowserHidden())
				parent.toggleStyleBrowser();
			result=false;
		}
		
		return result;
	}
	@Override
	public boolean onDragStart(Event e, boolean longPress) {
		return contains(e.sx, e.sy);
	}
	@Override
	public void onDrag(Event e) {
		// The view's left or top offset is added to the event position before it is passed as the
		// split; side-by-side layouts take the x position and others take the y position.
		if(parent.tabDrawer.isSideBySide()) {
			parent.setStyleBrowserSplit(e.sx + parent.dview.getLeft());
		} else {
			parent.setStyleBrowserSplit(e.sy + parent.dview.getTop());
		}
	}
	@Override
	public void onDragEnd(Event e) {
		
	}
	@Override
	public boolean onTap(Event e, boolean singleTap) {
		boolean result;
		if(contains(e.sx, e.sy)) {
			parent.toggleStyleBrowser();
			result=true;
		}
		else
			result=false;
	
		return result;
	}
	@Override
	public boolean onLongPress(LongPressEvent e) {
		boolean result=false;
		if(contains(e.sx, e.sy)) {
			e.vibrate = false;   // disable vibration
			result=true;
		}
		return result;
	}
}
