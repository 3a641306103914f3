/*
 * Draws an image next to a button's text: to its left, or above it when vertical is set. onDraw
 * shifts the button's own drawing by half the image size, then paints the image in the space
 * freed, dimmed while the button is disabled. onMeasure grows the button across the layout axis so
 * the image plus padding fits. setImage must be called before the button is measured or drawn,
 * because both paths read the image's size.
 */
package com.calbenix.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ImageTextButton extends Button
{
	private Drawable img;
	boolean vertical = false;
	
	public ImageTextButton( Context context )
	{
		super( context );
	}

	public ImageTextButton( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public ImageTextButton( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}

	public void setImage( int resId )
	{
		// Bounds are set to the intrinsic size once, so drawing only needs a translate.
		img = getContext().getResources().getDrawable( resId );
		img.setBounds( 0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight() );
	}
	
	public void setVertical( boolean yes )
	{
		vertical = yes;
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		if ( vertical )
		{
			canvas.save();
			// Moving the text down by half the image height, with the image centred above it,
			// keeps the pair centred as a group.
			canvas.translate( 0, img.getIntrinsicHeight() / 2 );
			super.onDraw( canvas );
			canvas.restore();
			canvas.save();
			int heightOfText = 0;
			// Text height counts only when the text has more than one character. For a 100px-high
			// button with 20px text and a 40px image, top is (100 - 20) / 2 - 20 = 20.
			if ( getText().length() > 1 )
				heightOfText = (int) ( getPaint().descent() - getPaint().ascent() ); 
			int top = ( getHeight() - heightOfText ) / 2 - img.getIntrinsicHeight() / 2;
			// An alpha of 100 out of 255 dims the image while the button is disabled.
			if ( isEnabled() )
				img.setAlpha( 255 );
			else
				img.setAlpha( 100 );
			canvas.translate( ( getWidth() - img.getIntrinsicWidth() ) / 2, top );
			img.draw( canvas );
			canvas.restore();
		}
		else
		{
			canvas.save();
			canvas.translate( img.getIntrinsicWidth() / 2, 0 );
			super.onDraw( canvas );
			canvas.restore();
			canvas.save();
			int widthOfText = (int) getPaint().measureText( getText().toString() );
			// Centres image and text as a group: a width of 200, text of 80 and an image of 32
			// give (200 - 80) / 2 - 16 = 44.
			int left = ( getWidth() - widthOfText ) / 2 - img.getIntrinsicWidth() / 2;
			if ( isEnabled() )
				img.setAlpha( 255 );
			else
				img.setAlpha( 100 );
			canvas.translate( left, ( getHeight() - img.getIntrinsicHeight() ) / 2 );
			img.draw( canvas );
			canvas.restore();
		}
		
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		
		// Only the cross axis grows to fit the image with its padding; the layout axis keeps the
		// text's measurement.
		if ( vertical )
		{
			int width = getMeasuredWidth();
			width = Math.max( width, img.getIntrinsicWidth() + getPaddingRight() + getPaddingLeft() );
			setMeasuredDimension( width, getMeasuredHeight() );
		}
		else
		{
			int height = getMeasuredHeight();
			height = Math.max( height, img.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom() );
			setMeasuredDimension( getMeasuredWidth(), height );
		}
	}

}
