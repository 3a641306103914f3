/*
 * Lays out a scrolling set of blocks into side-by-side columns, where each block is a header view
 * plus a vertical container of items. Callers add blocks with addBlock and fill them by block
 * index with addItem; a new block sits in column 0 until the next measure pass. onMeasure picks
 * the column count and assigns each visible block to the column holding the fewest items so far,
 * dropping columns while the summed widths overflow. It then rebuilds the column views when the
 * count changed or mDirty is set. dispatchDraw paints pinned headers and column separators over
 * the children.
 */
package com.calbenix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbenix.ui.Utils;

import java.util.ArrayList;

/**
 * A ColumnList is a list of table-like objects which will be automatically laid out in one or more side-by-side columns.
 * Most notably, it works well for laying out several tables of varying sizes without large empty spaces in the middle of
 * the display, without smaller tables having to be lined up next to flat dead space at the bottom of the screen.
 */
public class ColumnList extends ScrollView
{

	/**
	 * Same value as the framework's MATCH_PARENT layout constant.
	 */
	private static int MATCH_PARENT = -1;

	/**
	 * ARGB background for default menu items; the pressed colour below is shown while an item is
	 * pressed.
	 */
	public static int DEFAULT_ITEM_BG = 0xCC000000;
	public static int DEFAULT_ITEM_PRESSED = 0xFF004499;
	

	/**
	 * One header plus its item container. column is the index assigned by the last measure pass,
	 * and visible decides whether the block takes part in layout and in pinned-header drawing.
	 */
	private class Block
	{
		View header;
		LinearLayout container;
		int column;
		boolean visible = true;
	}
	/**
	 * Shared by every instance: the one-pixel grey stroke for the lines between columns.
	 */
	private static Paint SEP_PAINT = new Paint();
	static
	{
		SEP_PAINT.setStyle( Paint.Style.STROKE );
		SEP_PAINT.setStrokeWidth( 1 );
		SEP_PAINT.setColor( 0xFF999999 );
	}

	/**
	 * Scratch rectangle shared by all instances, reused in dispatchDraw to hold a header's clip
	 * bounds without allocating each frame.
	 */
	private static Rect tclip = new Rect();
	
	private boolean mShowHeaders = true;
	private boolean mHeadersStick = true;

	private boolean mFixedColumnCount = false;
	private int mMaxColumns = 0;
	private int mNumColumns = 1;
	/**
	 * When positive, onMeasure uses this as the width size and keeps the parent's mode.
	 */
	private int mReferenceWidth = 0;

	ArrayList<Block> blocks;
	ArrayList<LinearLayout> columns;
	LinearLayout columnLayout;

	/**
	 * Set whenever blocks, items, headers or column settings change; it makes onMeasure rebuild
	 * the column views even when the column count stays the same.
	 */
	private boolean mDirty = false;

	/**
	 * Per-column item totals and widths for the balancing pass; onMeasure grows them when more
	 * columns are needed and never shrinks them.
	 */
	int[] colCount = new int[2];
	int[] colWidths = new int[2];
	
	public ColumnList( Context context )
	{
		super( context );
		init( context );
	}

	public ColumnList( Context context, AttributeSet attrSet )
	{
		super( context, attrSet );
		init( context );
	}	

	public ColumnList( Context context, AttributeSet attrSet, int theme )
	{
		super( context, attrSet, theme );
		init( context );
	}	

	/**
	 * Builds one vertical column per mNumColumns (1 at construction) inside a horizontal row, and
	 * that row becomes the scroll view's single child.
	 */
	private void init( Context ctx )
	{
		columns = new ArrayList<LinearLayout>();
		blocks = new ArrayList<ColumnList.Block>();
		columnLayout = new LinearLayout( ctx );
		columnLayout.setOrientation( LinearLayout.HORIZONTAL );

		for ( int i=0; i < mNumColumns; i++ )
		{
			LinearLayout colLayout = new LinearLayout( getContext() );
			colLayout.setOrientation( LinearLayout.VERTICAL );
			columns.add( colLayout );
			columnLayout.addView( colLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		}

		
		addView( columnLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );

		mDirty = true;
	}
	
	/**
	 * If the column count is variable, this sets the maximum number of columns that will be used. A value of zero
	 * means no maximum; column count will vary freely with width. This is the default mode.
	 * 
	 * @param count the maximum number of columns, or zero for no maximum
	 */
	public void setMaxColumns( int count )
	{
		// Also seeds the working column count; in auto mode onMeasure recomputes it.
		mMaxColumns = count;
		mNumColumns = count;
		mDirty = true;
		requestLayout();
	}

	public void setFixedColumns( int count )
	{
		// Zero returns to automatic mode and keeps the current count until the next measure. Any
		// other value pins the count and turns off the overflow shrinking in onMeasure.
		if ( count == 0 )
			mFixedColumnCount = false;
		else
		{
			mNumColumns = count;
			mFixedColumnCount = true;
		}
		mDirty = true;
		requestLayout();
	}

	public void setAutoColumns()
	{
		// Takes effect at the next measure pass; no layout is requested here.
		mMaxColumns = 0;
		mFixedColumnCount = false;
		mDirty = true;
	}

	/**
	 * Set a logical width to use in place of the measured width when calculating column count.
	 * @param width the reference width
	 */
	public void setReferenceWidth( int width )
	{
		// Applied at the next onMeasure, where it sets both the width used to measure children and
		// the overflow threshold.
		mReferenceWidth = width;
	}

	
	public void setHeadersVisible( boolean yes )
	{
		// Headers count toward column widths, and are attached to columns, only while this is set.
		mShowHeaders = yes;
		mDirty = true;
		requestLayout();
	}
	
	public void setHeadersSticky( boolean yes )
	{
		// Only dispatchDraw reads this; layout is unchanged.
		mHeadersStick = yes;
	}

	
	public View defaultHeader( int resId )
	{
		return defaultHeader( getContext().getResources().getString( resId ) );
	}
	
	public View defaultHeader( String name )
	{
		TextView tv = new TextView( getContext() );
		tv.setText( name );
		tv.setBackgroundColor( 0xFF444444 );
		tv.setTextColor( 0xFFEEEEEE );
		tv.setPadding( 0, Utils.sp2pxI( 4f, this ), 0, Utils.sp2pxI( 4f, this ) );
		tv.setGravity( Gravity.CENTER );
		return tv;
	}
	
	/**
	 * A block's index for addItem and setBlockVisible is its position in addition order, starting
	 * at 0.
	 */
	public void addBlock( View header )
	{
		Block newBlock = new Block();
		newBlock.header = header;
		newBlock.container = new LinearLayout( getContext() );
		newBlock.container.setOrientation( LinearLayout.VERTICAL );
		newBlock.column = 0;
		newBlock.visible = true;
		blocks.add( newBlock );

		// Placed in column 0 for now; the next measure pass moves it to its balanced column.
		if ( mShowHeaders )
			columns.get( 0 ).addView( newBlock.header, MATCH_PARENT, LayoutParams.WRAP_CONTENT );

		columns.get( 0 ).addView( newBlock.container, MATCH_PARENT, LayoutParams.WRAP_CONTENT );

		mDirty = true;
	}

	public void setBlockVisible( int idx, boolean yes )
	{
		// Hiding uses GONE so the views leave the layout, and onMeasure skips the block when
		// balancing and rebuilding.
		Block blk = blocks.get( idx );
		blk.visible = yes;
		if ( yes )
		{
			blk.container.setVisibility( View.VISIBLE );
			blk.header.setVisibility( View.VISIBLE );
		}
		else
		{
			blk.container.setVisibility( View.GONE );
			blk.header.setVisibility( View.GONE );
		}
		mDirty = true;
		requestLayout();
		invalidate();
	}
	
	private StateListDrawable buildMenuItemDrawable()
	{
		// The pressed state is added first because a StateListDrawable uses the first entry that
		// matches, and the wildcard matches every state. Both colours are inset by 1sp at the
		// bottom, which leaves a gap between stacked items.
		StateListDrawable bg = new StateListDrawable();
		bg.addState( new int[] { android.R.attr.state_pressed }, new InsetDrawable( new ColorDrawable( DEFAULT_ITEM_PRESSED ), 0, 0, 0, Utils.sp2pxI( 1f, this ) ) );
		bg.addState( StateSet.WILD_CARD, new InsetDrawable( new ColorDrawable( DEFAULT_ITEM_BG ), 0, 0, 0, Utils.sp2pxI( 1f, this ) ) );
		
		return bg;
	}
	
	/**
	 * This variant builds a TextView with 18sp text and 6sp/8sp padding. The String variant builds
	 * a Button with its default text size and padding.
	 */
	public View defaultMenuItem( int resId )
	{
		TextView tb = new TextView( getContext() );
		tb.setText( resId );
		tb.setTextSize( 18 );
		tb.setBackgroundDrawable( buildMenuItemDrawable() );
		tb.setTextColor( 0xFFEEEEEE );
		int px = Utils.sp2pxI( 6f, this );
		int py = Utils.sp2pxI( 8f, this );
		tb.setPadding( px, py, px, py );
		tb.setGravity( Gravity.CENTER ); 
		return tb;
	}

	public View defaultMenuItem( String name )
	{
		Button tb = new Button( getContext() );
		tb.setText( name );
		tb.setBackgroundDrawable( buildMenuItemDrawable() );
		tb.setTextColor( 0xFFEEEEEE );
		tb.setGravity( Gravity.CENTER );
		return tb;
	}

	public void addItem( View item, int block )
	{
		// block is the index from addBlock order. The items in a block count toward its column's
		// share when onMeasure balances columns.
		Block blk = blocks.get( block );
		blk.container.addView( item, MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		mDirty = true;
	}

	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		if ( mReferenceWidth > 0 )
		{
			widthMeasureSpec = MeasureSpec.makeMeasureSpec( mReferenceWidth, MeasureSpec.getMode( widthMeasureSpec ) );
		}
		
		final int count = getChildCount();

		int maxWidth = 0;
		int maxHeight = 0;

		// Measures the current arrangement first, so each block's container and header have a
		// measured width for the balancing pass below.
		for ( int i = 0; i < count; i++ )
		{
			View child = getChildAt( i );

			if ( child.getVisibility() != GONE )
			{
				measureChildWithMargins( child, widthMeasureSpec, 0, heightMeasureSpec, 0 );

				maxWidth = Math.max( maxWidth, child.getMeasuredWidth() );
				maxHeight = Math.max( maxHeight, child.getMeasuredHeight() );
			}
		}
		
		
		boolean finished = false;
		int prevNumColumns = mNumColumns;
		
		int calcWidth = 0;
		
		int numVisibleBlocks = 0;
		for ( int i=0; i< blocks.size(); i++ )
			if ( blocks.get( i ).visible )
				numVisibleBlocks++;
		
		// In auto mode the count starts at one column per visible block, capped by mMaxColumns
		// when that is positive; for example, 5 visible blocks with a maximum of 3 give 3 columns.
		// With no visible blocks the count becomes 0.
		if ( !mFixedColumnCount )
		{
			if ( mMaxColumns > 0 )
				mNumColumns = Math.min( numVisibleBlocks, mMaxColumns );
			else
				mNumColumns = numVisibleBlocks;
		}
		

		// Repeats the assignment with fewer columns until the columns fit the available width or
		// only one column is left.
		while ( !finished )
		{

			if ( mNumColumns > colCount.length )
				colCount = new int[mNumColumns];
			if ( mNumColumns > colWidths.length )
				colWidths = new int[mNumColumns];
			
			for ( int i=0; i < mNumColumns; i++ )
			{
				colCount[i] = 0;
				colWidths[i] = 0;
			}
			
			finished = true;
			
			// Determine balanced columns
			for ( int i=0; i< blocks.size(); i++ )
			{
				Block blk = blocks.get( i );
				
				if ( blk.visible )
				{
					int col = 0;
					
					// Picks the column with the fewest items so far, taking the lowest index on
					// ties; counts [3, 1, 1] choose column 1.
					for ( int c=0; c < mNumColumns; c++ )
					{
						if ( colCount[ c ] < colCount[ col ] )
						{
							col = c;
						}
					}
					colWidths[ col ] = Math.max( colWidths[ col ], blk.container.getMeasuredWidth() );
					if ( mShowHeaders )
					{
						colWidths[ col ] = Math.max( colWidths[ col ], blk.header.getMeasuredWidth() );
					}
	
					calcWidth = 0;
					for ( int c=0; c < mNumColumns; c++ )
					{
						calcWidth += colWidths[ c ];
					}
					int thresholdWidth = MeasureSpec.getSize( widthMeasureSpec );
					
	
					// Only a constrained width in auto mode with more than one column can shrink
					// the count. The new count is the chosen column's index, with a minimum of 1:
					// overflowing while placing into column 2 of 3 leaves 2 columns, and
					// overflowing at column 0 leaves 1.
					if ( ( MeasureSpec.getMode( widthMeasureSpec ) != MeasureSpec.UNSPECIFIED ) && ( calcWidth > thresholdWidth ) && mNumColumns > 1 && !mFixedColumnCount )
					{
						mNumColumns = Math.max( 1, col );
						finished = false;
						break;
					}
		
					// Columns are balanced by number of items, not by pixel height.
					colCount[ col ] += blk.container.getChildCount();
					blk.column = col;
				}
				else
				{
					// Hidden blocks get column 0, an index that exists whenever at least one
					// column does.
					blk.column = 0;
				}
			}
		}
		
		// calcWidth is the summed column width from the last, accepted pass.
		maxWidth = Math.max( calcWidth, maxWidth );
		
		if ( prevNumColumns != mNumColumns || mDirty )
		{
			
			mDirty = false;
			
			for ( int i=0; i < columns.size(); i++ )
			{
				if ( i < columns.size() && columns.get( i ) != null )
				{
					// removeAllViewsInLayout detaches views without requesting another layout,
					// which matters because this runs inside measure.
					columns.get( i ).removeAllViewsInLayout();
				}
			}
			
			columnLayout.removeAllViewsInLayout();

			
			// Reuses existing column views by index and creates more as needed; columns beyond the
			// count stay in the list but are not attached.
			for ( int i=0; i< mNumColumns; i++ )
			{
				LinearLayout colLayout;
				
				if ( i >= columns.size() )
				{
					colLayout = new LinearLayout( getContext() );
					colLayout.setOrientation( LinearLayout.VERTICAL );
					columns.add( colLayout );
				}
				else
				{
					colLayout = columns.get( i );
				}
				columnLayout.addView( colLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			}
			

			for ( int i=0; i< blocks.size(); i++ )
			{
				Block blk = blocks.get( i );
				
				if ( blk.visible )
				{
					if ( mShowHeaders )
					{
						// Blocks are attached in their original order, so within a column they
						// keep the order in which they were added.
						columns.get( blk.column ).addView( blk.header, MATCH_PARENT, LayoutParams.WRAP_CONTENT );
					}
					
					columns.get( blk.column ).addView( blk.container, MATCH_PARENT, LayoutParams.WRAP_CONTENT );
				}
				
			}
			
			// Remeasures after rebuilding so that the reported size matches the new arrangement
			// rather than the one measured above.
			measureChildWithMargins( columnLayout, widthMeasureSpec, 0, heightMeasureSpec, 0 );

			maxWidth = columnLayout.getMeasuredWidth();
			maxHeight = columnLayout.getMeasuredHeight();
		}
		
		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		maxHeight = Math.max( maxHeight, getSuggestedMinimumHeight() );
		maxWidth = Math.max( maxWidth, getSuggestedMinimumWidth() );

		// The foreground drawable's minimum size also bounds the result.
		Drawable drawable = getForeground();
		if ( drawable != null )
		{
			maxHeight = Math.max( maxHeight, drawable.getMinimumHeight() );
			maxWidth = Math.max( maxWidth, drawable.getMinimumWidth() );
		}

		setMeasuredDimension( resolveSize( maxWidth, widthMeasureSpec ), resolveSize( maxHeight, heightMeasureSpec ) );

	}


	/**
	 * Override of ViewGroup.dispatchDraw so we can draw our headers and column separators.
	 */
	@Override
	public void dispatchDraw( Canvas canvas )
	{
		// Children are drawn first so that pinned headers and separators paint on top of them.
		super.dispatchDraw( canvas );
		
		// A header is redrawn pinned when its container's top has scrolled to within one header
		// height of the visible top and the container's bottom is still below that top.
		if ( mHeadersStick )
		{
			for ( int i=0; i < blocks.size(); i++ )
			{
				Block blk = blocks.get( i );
				if ( blk.visible &&
					 blk.container.getTop() - getScrollY() < blk.header.getHeight() &&
					 blk.container.getBottom() - getScrollY() > 0 )
				{
					int left = columns.get( blk.column ).getLeft();
					// Pins the header at the scroll position, but never lower than the container's
					// bottom minus the header height, so it slides up as the block leaves. For
					// example, scrollY 500, container bottom 520 and header height 40 give top
					// 480.
					int top = Math.min( blk.container.getBottom() - blk.header.getHeight(), getScrollY()  );
					blk.header.getDrawingRect( tclip );
					// The translate happens before save, so restore only drops the clip, and the
					// explicit reverse translate undoes the offset.
					canvas.translate( left, top );
					canvas.save();
					canvas.clipRect( tclip );
					blk.header.draw( canvas );
					canvas.restore();
					canvas.translate( -left, -top );
				}
			}
		}


		// Separators span the height of the tallest column. One is drawn
		// at the left edge of every column after the first.
		int height = 0;
		for ( int i=0; i < mNumColumns && i < columns.size(); i++ )
		{
			height = Math.max( height, columns.get( i ).getHeight() );
		}
		
		for ( int i=1; i < mNumColumns && i < columns.size(); i++ )
		{
			int left = columns.get( i ).getLeft();
			canvas.drawLine( left, 0, left, height, SEP_PAINT );
		}
		
	}
	
}
