package com.calbenix.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.util.ArrayList;
import java.util.HashMap;

/** 
 * A Theme object precomputes the drawing tools (mostly Paints) used by
 * custom drawing code, looked up by name or by the id returned from addEntry.
 * <br/><br/>
 * Theme objects can be scaled for device resolutions.
 */
public class Theme {
	
	/**
	 * Keeps the unscaled width in _baseWidth and the scaled one in width, so every rescale starts
	 * from the base value.
	 */
	public static class Entry {
		protected int color;
		protected float width;
		protected float _baseWidth;
		
		Style style;
		
		public Entry( int color, float width ) {
			this.color = color;
			this.width = width;
			this._baseWidth = width;
			style = Paint.Style.STROKE;
		}
		
		public Entry( int color, float width, Style style ) {
			this.color = color;
			this.width = width;
			this._baseWidth = width;
			this.style = style;
		}
		
		public Paint updatePaint( Paint paint ) {
			paint.setStyle( style );
			paint.setColor(color);
			// Clears any dash effect a DashedEntry left on a reused Paint.
			paint.setPathEffect( null );
			// FILL paints skip the stroke width; TextEntry relies on this and sets the text size
			// instead.
			if( style != Style.FILL ) {
				paint.setStrokeWidth(width);
			}
			
			return paint;
		}
		
		protected float getScale() {
			// With a zero base width the scale cannot be recovered, so 1 is assumed.
			return _baseWidth == 0 ? 1 : width/_baseWidth;
		}
		
		public int getColor() { return color; }
		
		public float getWidth() { return width; }
		
		public float getRawWidth() { return _baseWidth; }
		
		public Style getStyle() { return style; }
		
		public void setValue( float val ){
			// Keeps the current scale: base 2, width 4, then setValue(3) gives width 6.
			float mul = getScale();
			_baseWidth = val;
			width = val*mul;
		}
		
		public void scale( float mul ) {
			this.width = _baseWidth*mul;
		}

		public void setAlpha(int alpha) {
			this.color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
		}
	}
	
	public static class TextEntry extends Entry {
		public TextEntry( int color, float size ) {
			super(color, size,Paint.Style.FILL);
		}
		
		public Paint updatePaint( Paint paint ) {
			super.updatePaint(paint);
			paint.setTextSize(width);
			return paint;
		}
		
		public float getSize() { return width; }
		
		public float getRawSize() { return _baseWidth; }
		
		public void setSize( float val ) { this.setValue(val); }
	}
	
	public static class DashedEntry extends Entry {
		protected float[] pattern;
		protected float[] _basePattern;
		
		protected DashPathEffect effect;
		
		public DashedEntry( int color, float width, float[] dashPattern ) {
			super(color, width);
			// Copies the array so later changes to the caller's array do not alter the dashes.
			_basePattern = dashPattern.clone();
			pattern = dashPattern.clone();
			effect = new DashPathEffect( pattern, -2 );
		}
		
		public DashedEntry( int color, float width, float dashOff, float dashOn ) {
			super(color, width);
			pattern = new float[] { dashOff, dashOn };
			_basePattern = pattern.clone();
			effect = new DashPathEffect( pattern, -2 );
		}
		
		public Paint updatePaint( Paint paint ) {
			super.updatePaint(paint);
			paint.setPathEffect(effect);
			return paint;
		}
		
		public void scale( float mul ) {
			super.scale(mul);
			for( int i=0; i<_basePattern.length; i++ ) {
				// Dash lengths are rounded to whole pixels: base {3, 5} at 1.5 gives {5, 8}.
				pattern[i] = Math.round(_basePattern[i]*mul);
			}
			effect = new DashPathEffect( pattern, -2*mul );
		}
		
		public DashPathEffect getEffect() { return effect; }
		
		/**
		 * Returns the live base array; edits take effect only after the next scale or setPattern.
		 */
		public float[] getPattern() { return _basePattern; }
		
		public void setPattern( float[] dashPattern ) {
			_basePattern = dashPattern.clone();
			pattern = new float[dashPattern.length];
			float mul = getScale();
			for( int i=0; i<_basePattern.length; i++ ) {
				pattern[i] = Math.round(_basePattern[i]*mul);
			}
			effect = new DashPathEffect( pattern, -2*mul );
		}
	}
	
	float scale = 1;
	private boolean aa = false;
	
	Paint paint = new Paint();
	HashMap<String,Integer> idmap = new HashMap<String,Integer>();
	ArrayList<Entry> entries = new ArrayList<Entry>();		
	
	
	public Theme() {
		
	}
	
	public Theme( Context ctx ) {
		this();
		setScale(Utils.getDeviceScale(ctx)); 
	}
	
	/**
	 * Creates a new entry with the given ID name, and returns the int reference for faster
	 * lookup.  The object should be likewise saved and reused instead of creating it again
	 * and again.
	 */
	public int addEntry( String name, Entry e ) {
		// Ids are list positions and stay valid because entries are never removed. Reusing a name
		// repoints it, but the old id still reaches the old entry.
		int out = entries.size();
		idmap.put( name, out );
		entries.add(e);
		
		//scale the entry to the theme's current scale:
		e.scale( scale );
		return out;		
	}
	
	public boolean has( String name ) {
		return idmap.containsKey( name );
	}
	
	public float getScale() { return scale; }
	
	public void setAA( boolean on ) {
		this.aa = on;
	}
	
	public boolean getAA() { return aa; }
	
	/**
	 * Uses the hash table to determine the ID from the key.  Caller should
	 * save this value for future reference.
	 * @return the entry id, or -1 if there is no entry with that name
	 */
	public int getId( String name ) {
		Integer out = idmap.get(name);
		return out != null ? (int)out : -1;
	}
	
	/**
	 * Updates the input paint to match the entry requested, and returns it.
	 */
	public Paint getPaint( int id, Paint p ) {
		p.setAntiAlias(aa);
		// An id of -1 from getId makes entries.get throw IndexOutOfBoundsException.
		return entries.get(id).updatePaint(p);
	}
	
	/**
	 * The returned Paint is shared with getTransparentPaint and is overwritten by the next call.
	 * Pass your own Paint to keep one.
	 */
	public Paint getPaint( int id ) {
        paint.setAntiAlias(aa);
		return entries.get(id).updatePaint(paint);
	}
	
	public Paint getTransparentPaint( int id, float opacity ) {
        paint.setAntiAlias(aa);
		
		entries.get(id).updatePaint(paint);
		int col = entries.get(id).color;
		// Opacity scales the entry's own alpha (200 at 0.5 gives 100) without changing the entry.
		col = Color.argb(
			(int)(Color.alpha(col)*opacity),
			Color.red(col), 
			Color.green(col), 
			Color.blue(col)
		);
		paint.setColor( col );
		
		return paint;
	}
	
	public Entry getEntry( int id ) { return entries.get(id); }
	
	public void setScale( float scale ) {
		this.scale = scale;
		// Each entry scales from its base width, so setScale(2) then setScale(3) yields 3x, not
		// 6x.
		for( int i=0; i<entries.size(); i++ ) {
			entries.get(i).scale( scale );
		}
	}
	
	
	
}
