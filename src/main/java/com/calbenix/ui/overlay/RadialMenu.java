package com.calbenix.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.calbenix.ui.Theme;
import com.calbenix.ui.Utils;

import java.util.Arrays;
import java.util.Comparator;

// A class to deal with a single radial menu for the overlay.
// It is given a canvas and coordinates, and takes care of drawing itself.
//
public class RadialMenu {

	// Special layout parameters
	public static class Settings {
		float IN_RADIUS;		// Inner radius of pie segments; the outer radius is this plus MENU_HEIGHT
		float ANG_MARGIN;		// Angle margin to put in between sectors when you have more than one.
		float MENU_HEIGHT;		// The line height of the surrounding menu.
		float MENU_PLUS_HEIGHT;	// A reduced line height, 0.7 of MENU_HEIGHT.
		float PIC_SIZE;			// Half the size of an item's picture box.
		float ANNOTE_PADDING_X;	// Text annotation padding
		float ANNOTE_PADDING_Y;	// Text annotation padding
		

		
		public Settings() {
			setDefaults();
		}
		
		public void set(float in_radius, float item_height) {
			setMetrics(in_radius, item_height);
		}
		
		public void setDefaults() {
			set(32f,58f);
			ANG_MARGIN = 3;
			ANNOTE_PADDING_X = 4.0f;
			ANNOTE_PADDING_Y = 1.0f;
		}
		
		public void setDeviceScale(float factor) {
			// Resets to defaults first, so repeated calls don't compound; metrics set through
			// set() are replaced. ANG_MARGIN is in degrees and stays unscaled.
			setDefaults();
			ANNOTE_PADDING_X *= factor;
			ANNOTE_PADDING_Y *= factor;
			IN_RADIUS *= factor;
			MENU_HEIGHT *= factor;
			MENU_PLUS_HEIGHT *= factor;
			PIC_SIZE *= factor;
		}
		
		public void setMetrics(float in_radius, float item_height) {
			IN_RADIUS = in_radius;
			MENU_HEIGHT = item_height;
			MENU_PLUS_HEIGHT = 0.7f * item_height;
			// E.g. 58 / 2.6 = 22.3, floored to 22, giving a 44 pixel picture box.
			PIC_SIZE = (float) Math.floor(item_height / 2.6f);
		}

	}
	
	
	// a class to hold an item for this radial menu.
	public static class Item {
		protected String name;
		protected Bitmap pic;
		protected int id;

		
		// new with name, pic and id
		public Item(String name, Bitmap pic, int id) {
			this.name = name;
			this.pic = pic;
			this.id = id;
		}

		// set the id
		public void setId(int id) {
			this.id = id;
		}
		
		// get the id
		public int getId() {
			return this.id;
		}
		
		// get the name
		public String getName() {
			return this.name;
		}
		
		// set the name
		public void setName(String name) {
			this.name = name;
		}
		
		// get the picture
		public Bitmap getPic() {
			return this.pic;
		}
		
		// set the picture
		public void setPic(Bitmap pic) {
			this.pic = pic;
		}
		
	}
	
	// an internal class to hold information about each menu item.
	private static class MItem {
		public Item item;
		public float angle;			// in degrees. 0 = right, 90 = bottom
		public float startAngle, endAngle;
		public float maxSize;		// maximum size of this angle segment, in degrees; negative means the angle is set automatically
		public RectF picBox;		// box to render image into
		public Path shape;			// the shape of this menu slice
		
		public MItem(Item item, float angle, float maxSize) {
			this.item = item;
			this.angle = angle;
			this.maxSize = maxSize;
			this.picBox = new RectF();
			this.shape = new Path();
		}
		
		public boolean autoAngle() {
			return this.maxSize < 0;
		}
	}

	
	// does the arc from start to end contain angle?
	private boolean straddles(float start, float end, float angle) {

		// Unwraps end so it is never below start, then brings angle into start..start+360; e.g.
		// start 350, end 10, angle 5 become end 370, angle 365, which is inside.
		while(end < start)
			end += 360;
		while(angle > start + 360)
			angle -= 360;
		while(angle < start)
			angle += 360;
		
		return end >= angle;
	}
	
	// subtract two angles and return result as an angle
	private float angSub(float a, float b) {
		float out = a - b;
		// Only negative results are wrapped, so angSub(10, 350) gives 20; a difference of 360 or
		// more is returned unchanged.
		while(out < 0) {
			out += 360;
		}
		return out;
	}
	
	
	private Settings settings = null;			// our settings
	MItem[] items;								// menu items
	float cx, cy;								// position on screen
	MItem activeItem;							// the currently selected item.

	private Theme theme = null;
	private int THM_NORMAL = 0;				// color for a menu entry
	private int THM_ACTIVE = 0;				// color for the active item
	private int THM_TEXT = 0;				// color for the rendered text label
	private int THM_TEXTBG = 0;				// color to render underneath the text
	private int THM_ARROW = 0;				// color to render a little arrow next to the items
	
	float txtOffset;						// where we place text (above or below our fixed shape depending on location on the ring)
	RectF textBox;							// the rectangle where the text is rendered
	
	RectF circleBox;						// a rectangle which cicumscribes our outer circle (includes inner circle)
	RectF inCircle;							// another rectangle bound for the inner circle.

	private Path tpth = new Path();			// temporary path for rendering the little arrow thing.
	
	boolean faint = false;					// draw items faded
	
	
	public void setTheme(Theme t) {
		// getId is negative for a missing entry; existing entries are kept, so a theme passed in
		// retains its own colours.
		if((THM_NORMAL = t.getId("NormalBG")) < 0) {
			THM_NORMAL = t.addEntry("NormalBG", new Theme.Entry(0x99667788, 0, Paint.Style.FILL));
		}

		if((THM_ACTIVE = t.getId("ActiveBG")) < 0) {
			THM_ACTIVE = t.addEntry("ActiveBG", new Theme.Entry(0xBB66CCFF, 0, Paint.Style.FILL));
		}

		if((THM_TEXT = t.getId("Text")) < 0) {
			THM_TEXT = t.addEntry("Text", new Theme.TextEntry(0xFFFFFFFF, 20f));
		}

		if((THM_TEXTBG = t.getId("TextBG")) < 0) {
			THM_TEXTBG = t.addEntry("TextBG", new Theme.Entry(0xAA000000, 0, Paint.Style.FILL));
		}

		if((THM_ARROW = t.getId("MoreArrow")) < 0) {
			THM_ARROW = t.addEntry("MoreArrow", new Theme.Entry(0xFFFFFFFF, 0, Paint.Style.FILL));
		}
		this.theme = t;
	}
	
	public void setXY(float x, float y) {
		this.cx = x;
		this.cy = y;
	}
	
	public float getX() {
		return this.cx;
	}
	
	public float getY() {
		return this.cy;
	}

	public void addItem(Item cicon, float angle, float maxsize) {
		
		// insert sort.
		if(items != null) {
			MItem[] _items = items;
			items = new MItem[_items.length + 1];
			int place = 0;
			
			for(int i = 0; i < _items.length; i++) {
				// Auto-angle items are stepped over, and a fixed item is placed before the first
				// fixed item with a larger angle; an equal angle goes after the existing one.
				if(!_items[i].autoAngle() && angle < _items[i].angle)
					break;
				place++;
			}
			
			// slide in place
			System.arraycopy(_items, 0, items, 0, place);
			items[place] = new MItem(cicon, angle, maxsize);
			System.arraycopy(_items, place, items, place + 1, items.length - place - 1);
			
			// calcAngles runs after each insert into a non-empty list.
			calcAngles();
		} else {
			items = new MItem[1];
			items[0] = new MItem(cicon, angle, maxsize);
			calcAngles();
		}
		
	}
		
	

	// find angles which are not set, interpolate them, and compute the extent of every slice.
	public void calcAngles() {
		int i = 0;
		if(null != items) {
			// trivial case: 1 item, any autoAngle forces it to straight up.
			if(items.length == 1) {
				if(items[0].autoAngle()) {
					// Angles grow clockwise because screen y points down, so -90 is straight up.
					items[0].angle = -90;
				}
				float halfMax = items[0].maxSize / 2;
				// A maxSize of 0 (the two-argument addItem) or below falls back to a half-width of
				// 90, a 180 degree slice.
				if(items[0].maxSize <= 0) {
					halfMax = 90;
				}
				items[0].startAngle = items[0].angle - halfMax;
				items[0].endAngle = items[0].angle + halfMax;
				txtOffset = straddles(items[0].startAngle, items[0].endAngle, -90) ? 1 : (float) Math.max(0.3, Math.max(Math.sin(Math.toRadians(-items[0].startAngle)), Math.sin(Math.toRadians(-items[0].endAngle))));
				txtOffset *= (settings.IN_RADIUS + settings.MENU_HEIGHT);
				return;
			}
			
			int firstFixed = -1, lastFixed = -1;
			// find the first and last items with a fixed angle.
			for(i = 0; i < items.length; i++) {
				if(!items[i].autoAngle()) {
					if(firstFixed < 0)
						firstFixed = i;
					lastFixed = i;
				}
			}
			
			if(lastFixed < 0) {
				// none, do offsets of 360 / len, starting at -90 (straight up)
				for(i = 0; i < items.length; i++) {
					// E.g. 4 items give -90, 0, 90 and 180.
					items[i].angle = -90 + (360f / items.length) * i;
				}
			} else {
				// angle scanning
				for(i = 0; i < items.length; i++) {
					// when one is found, interpolate new angles
					if(items[i].autoAngle()) {
						// find past number for scaling and find future number
						int pastFixed = lastFixed, futureFixed = firstFixed;
						for(int j = i - 1; j >= 0; j--) {
							if(!items[j].autoAngle()) {
								pastFixed = j;
								break;
							}
						}
						
						for(int j = i + 1; j < items.length; j++) {
							if(!items[j].autoAngle()) {
								futureFixed = j;
								break;
							}
						}
						
						// Past and future default to the last and first fixed items, so an auto
						// item with no fixed item on one side links across the list end. E.g. 5
						// items, fixed index 1 at 0 and index 3 at 180: index 4 gets 180 + 60 =
						// 240 and index 0 gets 180 + 2*60 = 300.
						if(futureFixed > pastFixed) {
							// normal case: scale angles between past fixed and future fixed
							items[i].angle = ((items[futureFixed].angle - items[pastFixed].angle) / (futureFixed - pastFixed)) * (i - pastFixed) + items[pastFixed].angle;
						} else if(futureFixed < pastFixed) {
							// we wrapped around the end of the list
							items[i].angle = ((items[futureFixed].angle + 360f - items[pastFixed].angle) / (items.length + futureFixed - pastFixed)) * ((i > pastFixed) ? (i - pastFixed) : (items.length + i - pastFixed) ) + items[pastFixed].angle;
						} else {
							// only one fixed item, place 360f / items.length away from fixed, starting at offset of fixed (wrap)
							items[i].angle = ((i > pastFixed) ? (i - pastFixed) : (items.length + i - pastFixed) ) * (360f / items.length) + items[pastFixed].angle;
						}
	
					}
				}
			}
			
			// first pass: give every item an extent based on its neighbours
			for(i = 0; i < items.length; i++) {
				// Neighbours wrap: the first item's predecessor is the last one.
				int nbefore = (i > 0) ? i - 1 : (items.length - 1);
				int nafter = (i < items.length - 1) ? i + 1 : 0;
				
				float maxangle = items[i].maxSize / 2;
				if(maxangle <= 0) {
					maxangle = 90;
				}
				
				// Takes half the gap to the previous item; if that item has a fixed width narrower
				// than the half gap, this item may take the gap minus that item's half width. E.g.
				// gap 120, neighbour maxSize 40: 60 becomes 100.
				float before = angSub(items[i].angle, items[nbefore].angle) / 2;
				if((items[nbefore].maxSize > 0) && ((items[nbefore].maxSize / 2) < before)) {
					before *= 2;
					before -= items[nbefore].maxSize / 2;
				}
				
				float after = angSub(items[nafter].angle, items[i].angle) / 2;
				if((items[nafter].maxSize > 0) && ((items[nafter].maxSize / 2) < after)) {
					after *= 2;
					after -= items[nafter].maxSize / 2;
				}
				
				// The half-width is the smallest of the item's own limit and both neighbour
				// limits.
				maxangle = Math.min(maxangle, Math.min(before, after));
				
				items[i].startAngle = items[i].angle - maxangle;
				items[i].endAngle = items[i].angle + maxangle;
				
			}
			
			// sort the items by this angle and then make sure they fit together  (in case some had a maximum which was too big)
			MItem[] items1 = new MItem[items.length];
			System.arraycopy(items, 0, items1, 0, items.length);
			Arrays.sort(items1, new Comparator<MItem>() {

				@Override
				public int compare(MItem arg0, MItem arg1) {
					return ((arg0.angle - arg0.startAngle) < (arg1.angle - arg1.startAngle)) ? -1 : 1;
				}
				
			});
			
			// check to see if every adjacent one is overlapped and resize it if necessary.
			for(i = 0; i < items1.length; i++) {
				int nbefore = (i > 0) ? i - 1 : (items.length - 1);
				int nafter = (i < items.length - 1) ? i + 1 : 0;
				
				float maxangle = items[i].maxSize / 2;				
				if(maxangle <= 0) {
					maxangle = 90;
				}
				
				// Second pass stops each slice at the neighbour edges set in the first pass, so
				// slices don't overlap.
				float before = angSub(items[i].angle, items[nbefore].endAngle);
				
				float after = angSub(items[nafter].startAngle, items[i].angle);
				
				maxangle = Math.min(maxangle, Math.min(before, after));
				
				items[i].startAngle = items[i].angle - maxangle;
				items[i].endAngle = items[i].angle + maxangle;
			}
			

			
			// check for top-straddling and set text offset accordingly.
			txtOffset = (float) Math.max(0.3, Math.sin(Math.toRadians(-items[0].startAngle)));
			for(i = 0; i < items.length; i++) {
				if(straddles(items[i].startAngle, items[i].endAngle, -90)) {
					txtOffset = 1;
				} else {
					// instead, we take the offset sin of the greater of each endpoint
					txtOffset = (float) Math.max(txtOffset, Math.sin(Math.toRadians(-items[i].endAngle)));
					txtOffset = (float) Math.max(txtOffset, Math.sin(Math.toRadians(-items[i].startAngle)));
				}
			}
			// Converts the fraction to pixels on the outer radius; with the unscaled defaults 32 +
			// 58, an offset of 1 gives 90.
			txtOffset *= (settings.IN_RADIUS + settings.MENU_HEIGHT);
		}
	}
	
	public void addItem(Item cicon, float angle) {
		addItem(cicon, angle, 0);
	}
	
	public void addItem(Item cicon) {
		addItem(cicon, 0, -1);
	}
	
	
	private void init(Context ctx) {
		this.items = null;
		this.activeItem = null;
		this.circleBox = new RectF();
		this.textBox = new RectF();
		this.inCircle = new RectF();
		
		// If either the theme or the settings is created here, both are scaled by the device
		// factor.
		boolean dotscale = false;
		if(theme == null) {
			theme = new Theme();
			dotscale = true;
		}
		// Runs before setScale so the default entries exist when the theme is scaled.
		setTheme(theme);
		if(settings == null) {
			settings = new Settings();
			dotscale = true;
		}
		if(dotscale) {
			float factor = Utils.getDeviceScale(ctx);
			theme.setScale(factor);
			settings.setDeviceScale(factor);
		}
		clearmode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	}
	
	public RadialMenu(Context ctx) {
		init(ctx);
	}
	
	public RadialMenu(Context ctx, Settings s, Theme t) {
		this.settings = s;
		this.theme = t;
		init(ctx);
	}
	
	public void setFaint(boolean yes) {
		faint = yes;
	}
	
	// center the menu on x,y and lay out the slice shapes and picture boxes.
	public void begin(float x, float y) {
		if(null != items) {
			// Each begin clears the faded state and the selection.
			this.faint = false;

			this.activeItem = null;

			this.cx = x;
			this.cy = y;

			float off = settings.IN_RADIUS + settings.MENU_HEIGHT;
			this.circleBox.set(x - off, y - off, x + off, y + off);
			off = settings.IN_RADIUS;
			this.inCircle.set(x - off, y - off, x + off, y + off);
			int numPics = items.length;
			for(int i = 0; i < numPics; i++) {
				// lay out the pies
				float px = x + (settings.IN_RADIUS + (settings.MENU_HEIGHT / 2)) * (float) Math.cos(Math.toRadians((items[i].startAngle + items[i].endAngle) / 2));
				float py = y + (settings.IN_RADIUS + (settings.MENU_HEIGHT / 2)) * (float) Math.sin(Math.toRadians((items[i].startAngle + items[i].endAngle) / 2));

				items[i].picBox.set(px - settings.PIC_SIZE, py - settings.PIC_SIZE, px + settings.PIC_SIZE, py + settings.PIC_SIZE);

				items[i].shape.rewind();
				// Outer arc clockwise, then inner arc back; half of ANG_MARGIN is cut from each
				// end, leaving a gap between neighbouring slices.
				items[i].shape.arcTo(circleBox, items[i].startAngle + settings.ANG_MARGIN / 2, (items[i].endAngle - items[i].startAngle) - settings.ANG_MARGIN);
				items[i].shape.arcTo(inCircle, items[i].endAngle - settings.ANG_MARGIN / 2, -((items[i].endAngle - items[i].startAngle) - settings.ANG_MARGIN));

				items[i].shape.close();
				
			}
		}
	}
	
	public void update(float x, float y) {
		this.activeItem = _itemAt(x,y);
	}
	

	PorterDuffXfermode clearmode;
	
	private void buildArrow(Path pth, float angle, RectF where) {
		// ensure angle is between 0 and 360
		while(angle < 0)
			angle += 360;
		while(angle > 360)
			angle -= 360;

		pth.rewind();
		// Angles in 0..360 with 0 to 180 being the lower half of the screen, where the tab goes on
		// the bottom edge.
		float tabSize = (where.width() / 5);
		// angle is between 0 and 180, tab points down
		if(angle > 0 && angle < 180) {
			pth.moveTo(where.right - tabSize * 0.7f, where.bottom);
			pth.lineTo(where.right + tabSize * 0.3f, where.bottom + tabSize * 0.3f);
			pth.lineTo(where.right, where.bottom - tabSize * 0.7f);
			pth.close();
		} else {
			pth.moveTo(where.right - tabSize * 0.7f, where.top);
			pth.lineTo(where.right + tabSize * 0.3f, where.top - tabSize * 0.3f);
			pth.lineTo(where.right, where.top + tabSize * 0.7f);
			pth.close();
		}
	}
	
	// we're on the current canvas, draw away.
	public void draw(Canvas canvas) {
		if(null == items)
			return;
		
		int numItems = items.length;
		
		for(int i = 0; i < numItems; i++) {
			Paint p;
			if(items[i] == activeItem) {
				p = theme.getPaint(THM_ACTIVE);
			} else {
				if(faint) {
					p = theme.getTransparentPaint(THM_NORMAL, 1.0f/6.0f);
				} else {
					p = theme.getPaint(THM_NORMAL);
				}
			}

			canvas.drawPath(items[i].shape, p);

			
			if(items[i].item.pic != null) {
				// The paint's alpha sets the picture's opacity; 0x44 draws it faded.
				p.setColor(faint ? 0x44FFFFFF : 0xFFFFFFFF);
				canvas.drawBitmap(items[i].item.pic, null, items[i].picBox, p);
				
			} else {
				p.setColor(0xFF0000FF);
				canvas.drawRect(items[i].picBox, p);
			}
		}
		
		// now annotate
		if(activeItem != null) {
			float toff = txtOffset;
			Paint p = theme.getPaint(THM_TEXT);
			float tw = p.measureText(activeItem.item.name) / 2;
			float th = (p.descent() - p.ascent());
			// If the label would rise above the top of the canvas, it is placed below the centre
			// instead.
			if(cy - txtOffset - th < 0) {
				// place under
				toff  = -txtOffset - th - p.descent();
			}
			textBox.set(cx - tw - settings.ANNOTE_PADDING_X, cy - toff - th - settings.ANNOTE_PADDING_Y * 4, cx + tw + settings.ANNOTE_PADDING_X, cy - toff - settings.ANNOTE_PADDING_Y);
			canvas.drawRect(textBox, theme.getPaint(THM_TEXTBG));
			p = theme.getPaint(THM_TEXT);
			canvas.drawText(activeItem.item.name, cx - tw, cy - toff - settings.ANNOTE_PADDING_Y * 2 - p.descent(), p);
		}
		
	}

	// true if mx,my lies outside the outer circle scaled by slopFactor.
	public boolean contains(float mx, float my, float slopFactor) {
		float x = (mx - cx);
		float y = (my - cy);
		float inRadius = (settings.IN_RADIUS + settings.MENU_HEIGHT) * slopFactor;
		
		if(x*x + y*y > inRadius * inRadius) {
			return true;
		}
		
		return false;
	}
	
	public Item getActiveItem() {
		return this.activeItem != null ? this.activeItem.item : null;
	}
	
	public Item getItemInOrder(int idx) {
		// idx must lie within 0 to item count minus one, with at least one item added.
		return this.items[idx].item;
	}
	
	public MItem _itemAt(float mX, float mY) {
		MItem out = null;
		if(items != null) {
			// Squared distance, compared with squared radii; the inner edge is excluded and the
			// outer edge included.
			float x = (cy - mY) * (cy - mY) + (cx - mX) * (cx - mX);
			
			// if inside of the ring
			float rad = (settings.IN_RADIUS + settings.MENU_HEIGHT);
			if(x <= rad * rad && x > settings.IN_RADIUS * settings.IN_RADIUS) {
				// Inverting y and negating matches the slice convention where 90 is bottom; the
				// result is kept in 0..360 and straddles handles slices with negative starts.
				float a = (float)-Math.toDegrees(Math.atan2(cy - mY, mX - cx));
				// normalize to positive
				if(a < 0)
					a += 360;
				for(int i = 0; i < items.length; i++) {
					// The first matching slice in array order wins.
					if(items[i].item != null && straddles(items[i].startAngle, items[i].endAngle, a)) {
						out = items[i];
						break;
					}
				}
			}
		}
		return out;
	}
	
	
	public Item itemAt(float mX, float mY) {
		MItem it = _itemAt(mX, mY);
		if(it == null)
			return null;
		return it.item;
	}
	
}
