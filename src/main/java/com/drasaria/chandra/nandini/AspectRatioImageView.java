/*
 * Sizes an ImageView so that its drawable keeps its proportions while filling the space it is
 * offered. The constructor reads the XML attributes once into final fields: a bit mask of sides to
 * adjust, an optional ancestor id, and a width ratio and a height ratio. onMeasure first shrinks
 * the available size to a fraction of that ancestor's size. It then derives an exact width, height
 * or both from the drawable's intrinsic size and passes them to ImageView's own measure as EXACTLY
 * specs. With no drawable, no adjust bits, or a non-positive intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.drasaria.chandra.nandini;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	 
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle)
	{
		super(context, attrs, defaultStyle);

	    TypedArray styleAttrs = context.obtainStyledAttributes(attrs, ViewStyles.Styleable.AspectRatioImageView, defaultStyle, 0);

		// The adjust attribute is a bit mask. Bit 1 keeps the width and derives the height, bit 2
		// keeps the height and derives the width, and 3 fits the drawable inside both sides. The
		// default 0 leaves the normal measure.
		adjustWidth = ((styleAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((styleAttrs.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// -1 means no ancestor is given, and the whole limiting step in onMeasure is skipped.
		parentViewId = styleAttrs.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		// Both ratios default to 1. When both are 1, the ancestor is never searched for, even if
		// an id is set.
		widthRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Recycled only after every value has been copied out, since the TypedArray must not be
		// read afterwards.
		styleAttrs.recycle();
	}
	 
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		
		// The space inside the padding. Padding is added back onto the final sizes below.
		double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		
		// Limit the available size to a ratio of the given ancestor's size.
		if (parentViewId != -1)
		{
		    if (widthRatio != 1.0 || heightRatio != 1.0)
		    {
		    	// Walks up from the direct parent and stops at the first ancestor whose id
		    	// matches.
		    	View view = (View)getParent();
		    	ViewGroup.LayoutParams lp;
		    	
		    	while (view != null)
		    	{
		    		if (view.getId() == parentViewId)
		    		{
		    			lp = view.getLayoutParams();
		    			if (lp != null)
		    			{
			    			// Example: an ancestor layout width of 800, widthRatio 0.5 and padding
			    			// 20 give maxWidth 380. MATCH_PARENT and WRAP_CONTENT are not
			    			// positive, so the ancestor's last measured size is used, which is 0
			    			// before its first measure. A limit of 0 or less is ignored, and a
			    			// limit only ever shrinks the space.
			    			double maxWidth = lp.width > 0 ? lp.width * widthRatio - paddingW : (view.getMeasuredWidth() * widthRatio - paddingW);
			    			double maxHeight = lp.height > 0 ? lp.height * heightRatio - paddingH : (view.getMeasuredHeight() * heightRatio - paddingH);
			    			if (maxHeight > 0 && parentHeight > maxHeight)
			    			{
			    				parentHeight = maxHeight;
			    			}
			    			if (maxWidth > 0 && parentWidth > maxWidth)
			    			{
			    				parentWidth = maxWidth;
			    			}
		    			}
		    			// The search stops at the matching ancestor even when it has no layout
		    			// params.
		    			break;
		    		}
		    		// The window root's parent is not a View, so the search ends there.
		    		view = (view.getParent() instanceof View) ? (View)view.getParent() : null;
		    	}
		    }
		}
		
		Drawable d = getDrawable();
		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double dW = (double)d.getIntrinsicWidth();
				double dH = (double)d.getIntrinsicHeight();
				
				if (dW > 0 && dH > 0)
				{
					// The smaller scale fits both bounds. Example: 300x300 available, drawable
					// 200x100, min(1.5, 3) = 1.5 gives 300x150 plus padding. An unspecified side
					// (a scrolling list's height, say) sets no bound; with none set, the drawable
					// keeps its own size.
					double scaleW = (modeWidth == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(parentWidth / dW);
					double scaleH = (modeHeight == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(parentHeight / dH);
					double ratio = Math.min(scaleW, scaleH);
					// Both sides unspecified leaves no bound, so the drawable is drawn at its
					// intrinsic size.
					if (ratio == Double.MAX_VALUE)
					{
						ratio = 1;
					}
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel,
					// e.g. 149.6 becomes 150.
					int w = (int)((dW * ratio) + 0.5) + paddingW;
					int h = (int)((dH * ratio) + 0.5) + paddingH;
					w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(w, h);
				}
				else
				{
					// An intrinsic size of -1, as drawables without one report, falls back to the
					// default measure.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				double dW = (double)d.getIntrinsicWidth();
				if (dW > 0)
				{
					// Example: a width of 300 and a 200x100 drawable give a height of 150 plus
					// padding. The width spec passes on unchanged.
					int h = (int)((parentWidth * d.getIntrinsicHeight() / dW) + 0.5) + paddingH;
					h = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, h);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight)
			{
				double dH = (double)d.getIntrinsicHeight();
				if (dH > 0)
				{
					// Example: a height of 300 and a 200x100 drawable give a width of 600 plus
					// padding. The height spec passes on unchanged.
					int w = (int)((d.getIntrinsicWidth() * parentHeight / dH) + 0.5) + paddingW;
					w = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					super.onMeasure(w, heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// Do the default measure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			// Do the default measure
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
