package com.calbenix.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.calbenix.ui.R;

/**
 * Children are label/field pairs: even indexes are labels and odd ones are fields, so the child
 * count is expected to be even. Labels share one column as wide as the widest label; fields fill
 * the rest.
 */
public class FormLayout extends ViewGroup
{

	/**
	 * Row numbers before which an extra gap of mSpacerSize is inserted. Only the next entry is
	 * checked, so the numbers must be ascending.
	 */
	private int[] mSpacers = null;
	private int mSpacerSize = 0;
	private int mLabelWidth;
	private int mFieldWidth;

	public FormLayout( Context context )
	{
		super( context );
		init( context, null );
	}

	public FormLayout( Context context, AttributeSet attrSet )
	{
		super( context, attrSet );
		init( context, attrSet );
	}

	public FormLayout( Context context, AttributeSet attrSet, int theme )
	{
		super( context, attrSet, theme );
		init( context, attrSet );
	}

	private void init( Context ctx, AttributeSet attrs )
	{

		if ( attrs != null )
		{
			TypedArray typedArray = ctx.obtainStyledAttributes( attrs, R.styleable.com_calbenix_ui_widget_FormLayout );
			// Attribute 1 is the spacer size and attribute 0 the comma-separated spacer list.
			// Entries go to Integer.parseInt unchanged, so each must be a bare integer with no
			// spaces.
			mSpacerSize = typedArray.getDimensionPixelSize( 1, mSpacerSize );
			String tspc = typedArray.getString( 0 );
			typedArray.recycle();
			if ( tspc != null )
			{
				final String[] spl = tspc.split( "," );
				mSpacers = new int[spl.length];
				for ( int i = 0; i < spl.length; i++ )
				{
					mSpacers[i] = Integer.parseInt( spl[i] );
				}
			}
		}

	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{

		final int count = getChildCount();

		int maxWidth = 0;
		int maxHeight = 0;

		mLabelWidth = 0;

		// Scan the children for maximum label width; apply this to all labels 
		// for alignment.

		for ( int i = 0; i < count; i += 2 )
		{
			View child = getChildAt( i );

			if ( child.getVisibility() != GONE )
			{
				measureChildWithMargins( child, widthMeasureSpec, 0, heightMeasureSpec, 0 );

				mLabelWidth = Math.max( mLabelWidth, child.getMeasuredWidth() );
			}
		}

		// Now scan all the fields to see how their width compares with the 
		// maximum measure for labels, and total them up so we know the entire
		// grid's height.

		int nextSpacer = -1;
		int currSpacer = 0;
		if ( mSpacers != null )
			nextSpacer = mSpacers[0] * 2;

		mFieldWidth = 0;
		for ( int i = 1; i < count; i += 2 )
		{

			// i is the field here, so its label index i-1 is the one compared.
			if ( nextSpacer >= 0 && ( i - 1 == nextSpacer ) )
			{
				maxHeight += mSpacerSize;
				currSpacer += 1;
				if ( currSpacer >= mSpacers.length )
					nextSpacer = -1;
				else
					nextSpacer = mSpacers[currSpacer] * 2;
			}

			View field = getChildAt( i );
			int currH = 0;

			if ( field.getVisibility() != GONE )
			{
				// The label column and the rows measured so far count as used space.
				measureChildWithMargins( field, widthMeasureSpec, mLabelWidth, heightMeasureSpec, maxHeight );
				mFieldWidth = Math.max( mFieldWidth, field.getMeasuredWidth() );
				currH = field.getMeasuredHeight();
			}

			View label = getChildAt( i - 1 );
			if ( label.getVisibility() != GONE )
			{
				currH = Math.max( currH, label.getMeasuredHeight() );
			}

			maxHeight += currH;
		}

		// The widest label plus the widest field.
		maxWidth = mLabelWidth + mFieldWidth;

		maxWidth += getPaddingLeft() + getPaddingRight();
		maxHeight += getPaddingTop() + getPaddingBottom();

		maxHeight = Math.max( maxHeight, getSuggestedMinimumHeight() );
		maxWidth = Math.max( maxWidth, getSuggestedMinimumWidth() );

		setMeasuredDimension( resolveSize( maxWidth, widthMeasureSpec ), resolveSize( maxHeight, heightMeasureSpec ) );

	}


	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{

		final int leftPos = getPaddingLeft();
		final int rightPos = r - l - getPaddingRight();

		final int parentTop = getPaddingTop();

		int fieldLeft = leftPos + mLabelWidth;

		int currTop = parentTop;

		int nextSpacer = -1;
		int currSpacer = 0;
		if ( mSpacers != null )
			nextSpacer = mSpacers[0] * 2;

		final int count = getChildCount();
		for ( int i = 0; i < count; i += 2 )
		{
			if ( nextSpacer >= 0 && i == nextSpacer )
			{
				currTop += mSpacerSize;
				currSpacer += 1;
				if ( currSpacer >= mSpacers.length )
					nextSpacer = -1;
				else
					nextSpacer = mSpacers[currSpacer] * 2;
			}

			int lh = 0, fh = 0;

			View label = getChildAt( i );
			View field = getChildAt( i + 1 );

			if ( label.getVisibility() != GONE )
			{
				lh = label.getMeasuredHeight();
			}

			if ( field.getVisibility() != GONE )
			{
				fh = field.getMeasuredHeight();
			}

			int mh = Math.max( lh, fh );

			int tp;

			// Each child is centered in the row height: mh 40 and lh 20 give tp 10, so the label
			// runs from 10 to 30. Fields stretch to the right padding.
			tp = ( mh - lh ) / 2;
			label.layout( leftPos, currTop + tp, fieldLeft, currTop + mh - tp );

			tp = ( mh - fh ) / 2;
			field.layout( fieldLeft, currTop + tp, rightPos, currTop + mh - tp );

			currTop += mh;
		}


	}


	@Override
	public LayoutParams generateLayoutParams( AttributeSet attrs )
	{
		return new LayoutParams( getContext(), attrs );
	}

	/**
	 * Returns a set of layout parameters with a width and height of
	 * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT}.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
	}

	/**
	 * Returns a safe set of layout parameters based on the supplied layout params.
	 * When a ViewGroup is passed a View whose layout params do not pass the test of 
	 * {@link #checkLayoutParams(android.view.ViewGroup.LayoutParams)}, this method 
	 * is invoked.
	 * 
	 * <p>
	 * This method should return a new set of layout params suitable for this ViewGroup, 
	 * possibly by copying the appropriate attributes from the specified set of layout params.
	 * </p>
	 * @param p the layout params to convert
	 * @return a new set of FormLayout layout params
	 */
	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams( android.view.ViewGroup.LayoutParams p )
	{
		return new LayoutParams( p );
	}

	@Override
	protected boolean checkLayoutParams( android.view.ViewGroup.LayoutParams p )
	{
		// Other params are converted by generateLayoutParams(p); measureChildWithMargins needs
		// MarginLayoutParams.
		return p instanceof FormLayout.LayoutParams;
	}

	public static class LayoutParams extends MarginLayoutParams
	{

		public LayoutParams( Context context, AttributeSet attrs )
		{
			super( context, attrs );
		}

		public LayoutParams( int width, int height )
		{
			super( width, height );

		}

		public LayoutParams( android.view.ViewGroup.LayoutParams source )
		{
			super( source );
		}
	}

}
