/*
 * Measures as a FrameLayout, then enlarges the shorter side so the view becomes a square of the
 * larger measured dimension; 200 by 150 becomes 200 by 200.
 */
package com.lantetor.navmusic.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout
{

	public SquareLayout(final Context context)
	{
		super(context);
	}

	public SquareLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SquareLayout(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = this.getMeasuredWidth();
		final int height = this.getMeasuredHeight();
		// Children were measured with the original specs in super.onMeasure and are not measured
		// again for the enlarged size.
		final int size = width >= height ? width : height;
		this.setMeasuredDimension(size, size);
	}

}
