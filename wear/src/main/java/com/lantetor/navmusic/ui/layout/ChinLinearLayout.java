/*
 * Lays out children as a plain LinearLayout and records the bottom system-window inset it is
 * handed, exposing it through getChinSize once the system has dispatched insets.
 */
package com.lantetor.navmusic.ui.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class ChinLinearLayout extends LinearLayout
{
	/**
	 * Stays 0 until onApplyWindowInsets runs, and stays 0 on devices that report no bottom inset.
	 */
	private int	chin	= 0;

	public ChinLinearLayout(final Context context)
	{
		super(context);
	}

	public ChinLinearLayout(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ChinLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ChinLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public WindowInsets onApplyWindowInsets(final WindowInsets insets)
	{
		// super is not called, so View's default handling of these insets is skipped; the insets
		// are returned exactly as received.
		this.chin = insets.getSystemWindowInsetBottom();
		return insets;
	}

	public int getChinSize()
	{
		return this.chin;
	}
}
