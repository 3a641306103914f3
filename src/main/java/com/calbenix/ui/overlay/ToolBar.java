/*
 * Draws a touch-operated toolbar onto a host View's canvas and turns touches on it into button
 * activations. Buttons sit in a row or column anchored to one corner, each drawing itself with the
 * theme's paints, and the active button's text is shown in a label beside the bar. Touches reach
 * onTouchEvent, or begin/update/finish for callers that drive the gesture themselves; buttonUnder
 * keeps activeBut and engaged current, and a release reports the button to the handler and calls
 * its clicked. Hit-testing uses the bbox worked out by the last draw call.
 */
package com.calbenix.ui.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.calbenix.ui.Theme;
import com.calbenix.ui.Utils;

import java.util.ArrayList;

public class ToolBar {
	/**
	 * The theme ids are static, so every toolbar instance shares the ids from the latest setTheme
	 * call.
	 */
	private static int THM_BAR;
	private static int THM_BUTNOR;
	private static int THM_BUTDWN;
	private static int THM_LABELBG;
	private static int THM_TEXT;
	private static int THM_LINE;

	public void setTheme( Theme theme ) {
		// A negative id means the theme has no entry by that name, so a default entry is added and
		// its new id kept; entries already in the theme are left as they are.
		if( ( THM_BAR = theme.getId( "Bar" ) ) < 0 ) THM_BAR = theme.addEntry( "Bar", new Theme.Entry( 0x88888888, 0, Paint.Style.FILL ) ); 
		if( ( THM_BUTNOR = theme.getId( "ButtonNormal" ) ) < 0 ) THM_BUTNOR = theme.addEntry( "ButtonNormal", new Theme.Entry( 0xBB222222, 0, Paint.Style.FILL ) ); 
		if( ( THM_BUTDWN = theme.getId( "ButtonDown" ) ) < 0 ) THM_BUTDWN = theme.addEntry( "ButtonDown", new Theme.Entry( 0xFF2266AA, 0, Paint.Style.FILL ) );
		if( ( THM_LABELBG = theme.getId( "LabelBG" ) ) < 0 ) THM_LABELBG = theme.addEntry( "LabelBG", new Theme.Entry( 0x99000000, 0, Paint.Style.FILL ) ); 
		if( ( THM_TEXT = theme.getId( "LabelText" ) ) < 0 ) THM_TEXT = theme.addEntry( "LabelText", new Theme.TextEntry( 0xffffffff, 18 ) );
		if( ( THM_LINE = theme.getId( "Line" ) ) < 0 ) THM_LINE = theme.addEntry( "Line", new Theme.Entry( 0xffffffff, 2, Paint.Style.STROKE ) );
		this.theme = theme;
	}
	
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;

	public static interface ToolBarHandler {
		void toolbarButtonActivated(int buttonID, boolean alternate);
	}

	/**
	 * Being an inner class, each button reads the enclosing toolbar's theme and settings when it
	 * draws.
	 */
	public abstract class Button {
		public Bitmap icon;

		public abstract void clicked();

		public abstract String text();

		public void update() {
		}

		public boolean isSpace() {
			return false;
		}

		public void draw(Canvas canvas, RectF box, RectF iBox,
				boolean activated) {
			// update runs before painting so that subclasses can refresh their state just before
			// it is drawn.
			update();
			Paint pnt;
			if (activated)
				pnt = theme.getPaint(THM_BUTDWN);
			else
				pnt = theme.getPaint(THM_BUTNOR);

			canvas.drawRoundRect(box, settings.ROUNDING, settings.ROUNDING,
					pnt);
			canvas.drawBitmap(icon, null, iBox, null);
		}

		public boolean altClicked() {
			return false;
		}
	}
 
	public abstract class IconButton extends Button {
		public String txt;
		public IconButton(String text, Bitmap pic){
			icon = pic;
			txt = text;
		}
		public void draw(Canvas canvas, RectF box, RectF iBox,
				boolean activated) {
			Paint pnt;
			if (activated)
				pnt = theme.getPaint(THM_BUTDWN);
			else
				pnt = theme.getPaint(THM_BUTNOR);

			canvas.drawRoundRect(box, settings.ROUNDING, settings.ROUNDING,
					pnt);
			// The paint is set to opaque white so the paint's alpha does not fade the bitmap.
			pnt.setColor(0xffffffff);
			canvas.drawBitmap(icon, null, iBox, pnt);
		}
		public String text() {
		 return txt;	
		}
 
	}
	
	public abstract class IconToggleButton extends Button {
		boolean on;
		public Bitmap iconOff;
		public String textOn;
		public String textOff;
		
		abstract public boolean getState();
 
		public IconToggleButton(String textOn, String textOff, Bitmap iconOn, Bitmap iconOff) {
			icon = iconOn;
			this.iconOff = iconOff;
			this.textOn = textOn;
			this.textOff = textOff;
			on = false;
		}

		public void update() {
			on = getState();
		}

		@Override
		public void draw(Canvas canvas, RectF box, RectF iBox, boolean activated) {
			update();
			Paint pnt;
			if (activated)
				pnt = theme.getPaint(THM_BUTDWN);
			else
				pnt = theme.getPaint(THM_BUTNOR);

			canvas.drawRoundRect(box, settings.ROUNDING, settings.ROUNDING,
					pnt);
			pnt.setColor(0xffffffff);
			canvas.drawBitmap(on ? icon : iconOff, null, iBox, pnt);			

		}

		@Override
		public String text() {
			return on ? textOn : textOff;
		}
	}
	
	public abstract class CheckButton extends Button {
		String txtOn;
		String txtOff;
		boolean on;
		
		abstract public boolean getState();
		
		public static final int CHECK = 0;
		public static final int SIGN = 1;
		
		public int mode = CHECK;
		
		public CheckButton(String text, Bitmap icn) {
			icon = icn;
			txtOn = txtOff = text;
			on = false;
		}
		
		public CheckButton(String strOn, String strOff, Bitmap icn) {
			icon = icn;
			txtOn = strOn;
			txtOff = strOff;
			on = false;
		}
		
		@Override
		public void update() {
			on = getState();
		}

		public void draw(Canvas canvas, RectF box, RectF iBox,
				boolean activated) {
			update();
			Paint pnt;
			if (activated)
				pnt = theme.getPaint(THM_BUTDWN);
			else
				pnt = theme.getPaint(THM_BUTNOR);

			canvas.drawRoundRect(box, settings.ROUNDING, settings.ROUNDING,
					pnt);
			
			// The button colour is kept so the check box below can be filled with it after the
			// icon is drawn in white.
			int col = pnt.getColor();
			pnt.setColor(0xffffffff);
			canvas.drawBitmap(icon, null, iBox, pnt);
			
			// Interpolating at 0.55 and 0.86 gives a small box in the lower right of the button;
			// for a box from 0 to 40 it spans 22 to 34.4 on each axis.
			RectF cbox = new RectF( box.left * (1 - 0.55f) + box.right * 0.55f, box.top * (1 - 0.55f) + box.bottom * 0.55f, 
					box.left * (1 - 0.86f) + box.right * 0.86f, box.top * (1 - 0.86f) + box.bottom * 0.86f);
			pnt.setColor(col);
			canvas.drawRect(cbox, pnt);
			pnt = theme.getPaint(THM_LINE);
			if( mode == CHECK )
				drawCheck( canvas, cbox, pnt );
			else if( mode == SIGN )
				drawSign( canvas, cbox, pnt );
			
		}
		
		public void drawCheck( Canvas canvas, RectF box, Paint pnt ){
			canvas.drawRoundRect(box, settings.ROUNDING/4, settings.ROUNDING/4,
					pnt);
			if( on ) {
				// The tick starts on the left edge 30% down, drops to a point 40% across and 96%
				// down, then rises past the top right corner; for a 0–10 box the points are (0,3),
				// (4,9.6) and (11,-3.6).
				float tx = box.left * (1 - 0.4f) + box.right * 0.4f, ty = box.top * (1 - 0.96f) + box.bottom * 0.96f;
				canvas.drawLine(box.left, box.top * 0.7f + box.bottom * (1 - 0.7f), tx, ty, pnt);
				canvas.drawLine(tx, ty, box.left * -0.1f + box.right * (1.1f), box.top * (1.36f) + box.bottom * -0.36f, pnt);
			}			
		}

		public void drawSign( Canvas canvas, RectF box, Paint pnt ){
			// This insets the box it is given, which is the cbox local to draw, so no later
			// drawing uses the original size; a minus sign is drawn, and a vertical stroke makes
			// it a plus when on.
			box.inset( settings.ROUNDING/4, settings.ROUNDING/4 );
			canvas.drawLine(box.left, box.centerY(), box.right, box.centerY(), pnt);
			if( on ) {
				canvas.drawLine(box.centerX(), box.top, box.centerX(), box.bottom, pnt);
			}			
		}
		
		public String text() {
			return on ? txtOn : txtOff;
		}
	}
	
	public abstract class ExpandButton extends Button {
		public String txt;
		Path path = null;
		
		public ExpandButton(String text){
			txt = text;
			path = new Path();
		}
		
		public void draw(Canvas canvas, RectF box, RectF iBox,
				boolean activated) {
			Paint pnt;
			if (activated)
				pnt = theme.getPaint(THM_BUTDWN);
			else
				pnt = theme.getPaint(THM_BUTNOR);

			canvas.drawRoundRect(box, settings.ROUNDING, settings.ROUNDING,
					pnt);
			pnt.setColor(0xffffffff);
			pnt.setStyle( Paint.Style.STROKE );
			// All sizes follow the icon box width; with a width of 32, ins is 6.4, pnty is 7.68,
			// offs is -6.4 and the stroke is 1.92 thick.
			float offs = -iBox.width() * (  0.2f ),	ins = iBox.width() * 0.2f, pnty = iBox.width() * 0.24f;
			float ctrX = iBox.centerX(), ctrY = iBox.centerY(), thk = iBox.width() * 0.06f;
			
			pnt.setStrokeWidth( thk );
			
			// rewind empties the reused path so each frame starts from a fresh shape.
			path.rewind();
			// The chevron points down for a column anchored at the top and up for one anchored at
			// the bottom.
			if( settings.ORIENTATION == VERTICAL ) {
				if( settings.ANCHOR == BOTTOM_LEFT || settings.ANCHOR == BOTTOM_RIGHT ) { 
					pnty = -pnty;
					offs = -offs;
				}
				path.moveTo( iBox.left + ins, ctrY );
				path.lineTo( ctrX, ctrY + pnty );
				path.lineTo( iBox.right - ins, ctrY );
				
				// Two copies of the chevron are drawn, the second shifted by offs from the first;
				// with offs of -6.4 they land at +1.28 and -5.12 from the centre.
				path.offset( 0 , -offs * 0.2f  );
				canvas.drawPath( path, pnt );
				path.offset( 0 , offs  );
				canvas.drawPath( path, pnt );
			} else {
				// In a row the chevron points right for left anchors and left for right anchors.
				if( settings.ANCHOR == TOP_RIGHT  || settings.ANCHOR == BOTTOM_RIGHT ) { 
					pnty = -pnty;
					offs = -offs;
				}
				path.moveTo( ctrX, iBox.top + ins);
				path.lineTo( ctrX + pnty, ctrY );
				path.lineTo( ctrX, iBox.bottom - ins );

				path.offset( -offs * 0.2f , 0  );
				canvas.drawPath( path, pnt );
				path.offset( offs , 0  );
				canvas.drawPath( path, pnt );
			}
		}

		public String text() {
			return txt;
		}
	}

	/**
	 * A spacer takes up a slot in the layout but draws nothing, and buttonUnder never returns its
	 * index, so it can't be pressed.
	 */
	public class SpacerButton extends Button {
		public SpacerButton() {
		}

		public boolean isSpace() {
			return true;
		}

		public void draw(Canvas canvas, RectF box, RectF iBox,
				boolean activated) {
		}

		public String text() {
			return "";
		}

		public void clicked() {
		}

	}

	/**
	 * Sizes are in pixels, and PADDING plus BUTTON_SIZE is the side of one square cell.
	 */
	public static class Settings {
		public float PADDING;
		public float BUTTON_SIZE;
		public float ROUNDING;
		public int MOVE_THRESHOLD;
		/**
		 * ANCHOR defaults to 0, the same value as TOP_LEFT.
		 */
		public int ANCHOR = HORIZONTAL;
		public int ORIENTATION = VERTICAL;
		
		public Settings(){
			setDefaults();
		}
		
		public void setDefaults(){
			PADDING = 4f;
			BUTTON_SIZE = 40;
			ROUNDING = 4f;
			MOVE_THRESHOLD = 5;			
		}
		/**
		 * Defaults are restored first, so repeated calls don't compound the scaling.
		 */
		public void setDeviceScale( float scale ) {
			setDefaults();
			PADDING *= scale;
			BUTTON_SIZE *= scale;
			ROUNDING *= scale;
			// The compound assignment truncates to int; with scale 1.5 the threshold becomes 7.
			MOVE_THRESHOLD *= scale;
		}
		
	}
	
	/**
	 * activeBut is -1 when no button is under the pointer; hold stays true until the pointer moves
	 * past MOVE_THRESHOLD, and cancelAll makes the rest of the gesture be ignored.
	 */
	int activeBut = -1;
	boolean focus = false, hold = false, cancelAll = false, engaged = false;
	ToolBarHandler toolbarHandler = null;
	Theme theme;
	Settings settings;

	RectF bbox = new RectF(0, 0, 10, 10);
	float width, height;
	float downX, downY;
	private ArrayList<Button> buttons = new ArrayList<Button>();

	public void setToolBarHandler(ToolBarHandler handler) {
		toolbarHandler = handler;
	}

	public void updateSize(float w, float h) {
		width = w;
		height = h;
	}

	/**
	 * fromTop only moves top-anchored bars down; bottom anchors stay flush with the bottom edge,
	 * and an anchor outside 0–3 leaves bbox unchanged.
	 */
	public void updateBounds(float fromTop) {
		// Spacers count toward the length; five buttons with default settings give a horizontal
		// bar 220 wide and 44 tall.
		float bh = settings.BUTTON_SIZE + settings.PADDING, bw = bh;
		if (settings.ORIENTATION == HORIZONTAL) {
			bw *= buttons.size();
		} else {
			bh *= buttons.size();
		}
		switch (settings.ANCHOR) {
		case TOP_LEFT:
			bbox.set(0, fromTop, bw, bh + fromTop);
			break;
		case TOP_RIGHT:
			bbox.set(width - bw, fromTop, width, bh + fromTop);
			break;
		case BOTTOM_LEFT:
			bbox.set(0, height - bh, bw, height);
			break;
		case BOTTOM_RIGHT:
			bbox.set(width - bw, height - bh, width, height);
			break;
		}
	}

	public void draw(Canvas canvas, float fromTop) {
		updateBounds(fromTop);
		canvas.drawRoundRect(bbox, settings.ROUNDING, settings.ROUNDING, theme.getPaint(THM_BAR));

		// Each button is drawn one cell further along, stepping x for rows and y for columns.
		float offs = settings.BUTTON_SIZE + settings.PADDING, ox = 0, oy = 0;
		RectF tbox = new RectF(), tbit, textb = new RectF();

		// The button box is inset by half a padding from the bar and the icon box by a further
		// half.
		tbox.left = bbox.left + ((float) settings.PADDING) / 2;
		tbox.right = tbox.left + settings.BUTTON_SIZE;
		tbox.top = bbox.top + ((float) settings.PADDING) / 2;
		tbox.bottom = tbox.top + settings.BUTTON_SIZE;
		tbit = new RectF(tbox);
		// Only the label edges fixed by the bar's side are set here; the loop fills in the rest
		// once the active button's text width is known.
		tbit.inset(settings.PADDING/2, settings.PADDING/2);
		
		boolean left = ( settings.ANCHOR == TOP_LEFT || settings.ANCHOR == BOTTOM_LEFT );

		if ( settings.ORIENTATION == HORIZONTAL ) {
			ox = offs;
			if (activeBut >= 0)
			{
				Paint pnt = theme.getPaint(THM_TEXT);
				float th = pnt.descent() - pnt.ascent(); 
				// A row's label goes below the bar when anchored at the top and above it when
				// anchored at the bottom.
				if( settings.ANCHOR == TOP_LEFT || settings.ANCHOR == TOP_RIGHT ){
					textb.top = bbox.bottom + settings.PADDING;
					textb.bottom = textb.top + th + settings.PADDING;
				}
				else {
					textb.bottom = bbox.top - settings.PADDING;
					textb.top = textb.bottom - th - settings.PADDING;
				}
			}
		} else { 
			oy = offs;
			if (activeBut >= 0)
			{
				// A column's label goes to the right of a left-anchored bar and to the left of a
				// right-anchored one.
				if( left ){
					textb.left = bbox.right + settings.PADDING;
				}
				else {
					textb.right = bbox.left - settings.PADDING;
				}
			}
		}

		int numButs = buttons.size();
		for (int i = 0; i < numButs; ++i) {

			// A button is drawn pressed only while it is active and the pointer is still engaged.
			buttons.get(i).draw(canvas, tbox, tbit, activeBut == i && engaged );

			if (activeBut == i) {
				Paint pnt = theme.getPaint(THM_TEXT);
				float tw = pnt.measureText(buttons.get(i).text()), th = pnt.descent() - pnt.ascent();
				if( settings.ORIENTATION == HORIZONTAL ) {
					// The label is centred on the button and clamped to the view; a centre of 22
					// with text 60 wide and padding 4 gives 22 - 32 = -10, which is clamped to 0.
					textb.left =  Math.min( Math.max( tbox.centerX() - ( settings.PADDING + tw ) / 2 , 0 ), width - tw - settings.PADDING );
					textb.right = textb.left + tw + settings.PADDING;
				} else {
					if (left) {
						textb.right = textb.left + tw + settings.PADDING;
					} else {
						textb.left = textb.right - tw - settings.PADDING;
					}
					// The label is centred vertically on the button and clamped between 0 and the
					// view height.
					textb.top = Math.min( Math.max( tbox.centerY() - ( settings.PADDING + th ) / 2 , 0 ), height - th - settings.PADDING  );
					textb.bottom = textb.top + th + settings.PADDING;
				}

				pnt = theme.getPaint(THM_LABELBG);

				canvas.drawRoundRect(textb, ((float) settings.PADDING) / 2,
						((float) settings.PADDING) / 2, pnt);
				pnt = theme.getPaint(THM_TEXT);
				// The baseline sits half a padding plus the font descent above the label's bottom,
				// so descenders stay inside the background.
				canvas.drawText(buttons.get(i).text(), textb.left
						+ ((float) settings.PADDING) / 2, textb.bottom
						- ((float) settings.PADDING) / 2 - pnt.descent(), pnt);
			}
			tbox.offset(ox, oy);
			tbit.offset(ox, oy);
		}
	}

	public void clearButtons(){
		buttons.clear();		
	}

	
	public final int numButtons(){
		return buttons.size();
	}
	
	/**
	 * The returned index is the buttonID given to the handler, and it stays valid only while no
	 * earlier button is removed.
	 */
	public int addButton(Button button) {
		buttons.add(button);
		return buttons.size() - 1;
	}

	public void removeButton(Button button) {
		buttons.remove(button);
	}

	public boolean hasFocus() {
		return focus;
	}

	/**
	 * If either settings or theme is missing, a default is made and both are scaled to the device
	 * density; when both are supplied neither is scaled.
	 */
	public ToolBar(View parent, Settings props, Theme theme) {
		super();
		this.parent = parent;
		boolean calcScale = false;
		if( theme == null )  {
			theme = new Theme();
			calcScale = true;
		}
		if( props == null )  {
			props = new Settings();
			calcScale = true;
		}
		this.settings = props;
		setTheme(theme);
		if( calcScale ) {
			float dscale = Utils.getDeviceScale(parent.getContext());
			this.settings.setDeviceScale( dscale );
			this.theme.setScale( dscale );
		}
	}
	
	View parent;

	public ToolBar(View parent) {
		this(parent, null, null);
	}
 

	/**
	 * As a side effect this sets engaged, which decides whether a later release activates
	 * anything.
	 */
	public int buttonUnder(float x, float y) {
		int n = -1;
		float ox = (x - bbox.left), oy = (y - bbox.top);
		// the pointer stays engaged while within a margin around the bar
		if ( settings.ORIENTATION == HORIZONTAL ) {
			// Pointer positions left of or above the bar floor to a negative index, which callers
			// treat as no button.
			n = (int) Math.floor(ox / (settings.BUTTON_SIZE + settings.PADDING));
			engaged = !(oy > bbox.height() * 2.4f || oy < -bbox.height() * 1.4f);
		} else {
			n = (int) Math.floor(oy / (settings.BUTTON_SIZE + settings.PADDING));
			engaged = !(ox > bbox.width() * 2.4f || ox < -bbox.width() * 1.4f);
		}

		// An index beyond the last button, or one that lands on a spacer, is turned into -1.
		if( n >= buttons.size() ) n = -1; else
		if( n > -1 ) { 
			Button b = buttons.get( n );  
			if( b.isSpace() )
				n = -1;
		}
		return n;
	}

	/**
	 * This starts a gesture when the point is inside the bar or the toolbar already has focus, and
	 * it does not set focus itself.
	 */
	public boolean begin(float x, float y) {
		boolean res = false;
		if (bbox.contains(x, y) || focus) {
			cancelAll = false;
			activeBut = buttonUnder(x, y);
			if (activeBut >= 0)
				res = true;
		}
		return res;
	}

	public void update(float x, float y) {
		if (!cancelAll)
			activeBut = buttonUnder(x, y);
	}

	public boolean contains(float x, float y) {
		boolean res = false;
		if (bbox.contains(x, y) || focus) {
			activeBut = buttonUnder(x, y);
			if (activeBut >= 0)
				res = true;
		}
		return res;
	}

	/**
	 * After a cancel, finish leaves the state alone; otherwise it activates the button if engaged,
	 * then clears the selection.
	 */
	public void finish() {
		if (!cancelAll) {
			if (activeBut >= 0 && engaged) {
				activate(activeBut);
			}
			activeBut = -1;
			engaged = false;
		}
	}

	public void cancel() {
		cancelAll = true;
		activeBut = -1;
		engaged = false;
	}

	/**
	 * The selection is cleared only if the button handled the alternate click, so a refused one
	 * can still end with finish.
	 */
	public boolean finishAlt() {
		boolean res = false;
		if (activeBut >= 0 && engaged) {
			res = buttons.get( activeBut ).altClicked();
			if (res) {
				if (toolbarHandler != null)
					toolbarHandler.toolbarButtonActivated(activeBut, true);
				activeBut = -1;
				engaged = false;
			}
		}
		return res;
	}
	
	/**
	 * clicked runs before the handler is told, which is the reverse of the order on ACTION_UP.
	 */
	public void activate(int buttonId) {
		buttons.get(buttonId).clicked();
		if (toolbarHandler != null)
			toolbarHandler.toolbarButtonActivated(buttonId, false);
	}

	public boolean activateAlt( int buttonId ) {
		boolean res = buttons.get(buttonId).altClicked();
		if (res) {
			if (toolbarHandler != null)
				toolbarHandler.toolbarButtonActivated(buttonId, true);
		}
		return res;
	}

	/**
	 * This fires only while hold is still true, meaning the pointer has not moved past the
	 * threshold, and it sets cancelAll so that the following release does not also click.
	 */
	public boolean onLongClick() {
		if ( activeBut >= 0 && engaged && hold && buttons.get( activeBut ).altClicked() ) {
			if (toolbarHandler != null)
				toolbarHandler.toolbarButtonActivated(activeBut, true);
			cancelAll = true;
			activeBut = -1;
			return true;
		}
		return false;
	}

	/**
	 * Returns true while the event falls inside the bar or the toolbar holds focus from
	 * ACTION_DOWN, so a drag that leaves the bar keeps being tracked until release.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();

		// Focus is checked as well so that moves and the release outside the bar still reach the
		// gesture that began on it.
		if (bbox.contains(x, y) || focus) {

			switch (e.getAction()) {

			case MotionEvent.ACTION_DOWN:
				cancelAll = false;
				downX = x;
				downY = y;
				hold = true;
				activeBut = buttonUnder(x, y);
				parent.invalidate();
				focus = true;
				break;

			case MotionEvent.ACTION_MOVE:

				if (!cancelAll) {
					if (focus) {
						activeBut = buttonUnder(x, y);
						parent.invalidate();
					}
					if (hold) {
						float dx = Math.abs(x - downX), dy = Math.abs(y
								- downY);

						// For example, with a threshold of 5, a move of 6 pixels along either axis
						// clears hold and rules out a long click.
						if (Math.max(dx, dy) > settings.MOVE_THRESHOLD)
							hold = false;
					}
				}
				break;

			// ACTION_CANCEL is handled like a release, so it also activates an engaged button; the
			// handler is told before clicked runs.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!cancelAll) {
					if (activeBut >= 0 && engaged) {
						if (toolbarHandler != null)
							toolbarHandler.toolbarButtonActivated(activeBut,
									false);
						buttons.get(activeBut).clicked();
					}
				}

				activeBut = -1;
				focus = false;
				parent.invalidate();
				break;

			}
			return true;
		}
		return false;
	}
}
