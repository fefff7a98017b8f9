/*
 * Applies the wearable curved-list layout to each row, then reacts to how far the row's center
 * lies from the vertical middle of the list. Rows holding the shuffle artwork scroll it and, on
 * round screens, slide left; other rows shrink.
 */
package com.lantetor.navmusic.ui.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.wear.widget.CurvingLayoutCallback;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;

public class SongChildLayoutManager extends CurvingLayoutCallback
{
	/**
	 * Caps the distance, so the scale never drops below 1 - 0.7 / 1.75 = 0.6.
	 */
	private static final float	MAX_ICON_PROGRESS	= 0.7f;

	public SongChildLayoutManager(final Context context)
	{
		super(context);
	}

	@Override
	public void adjustAnchorOffsetXY(final View child, final float[] anchorOffsetXY)
	{
		super.adjustAnchorOffsetXY(child, anchorOffsetXY);
	}

	@Override
	public void onLayoutFinished(final View child, final RecyclerView parent)
	{
		super.onLayoutFinished(child, parent);

		// Gives the row's center as a fraction of the list height. An 80 px row at y 200 in a 320
		// px list gives 0.75, so yRelativeToCenterOffset is 0.25 and progress is 0.25.
		final float centerOffset = ((child.getHeight() / 2.0f) / parent.getHeight()) + (child.getY() / parent.getHeight());
		final float yRelativeToCenterOffset = centerOffset - 0.5f;

		final float progressToCenter = Math.abs(yRelativeToCenterOffset);
		final float progress = Math.min(progressToCenter, MAX_ICON_PROGRESS);

		final FrameLayout layout = ((FrameLayout) child.findViewById(R.id.layout));
		final ImageView img = (ImageView) child.findViewById(R.id.shuffle_background);
		// Rows with the layout view and a drawable on shuffle_background get the artwork
		// treatment; any other row is scaled instead.
		if ((layout != null) && (img.getDrawable() != null))
		{
			final int width = layout.getWidth();
			final ScrollView scroll = (ScrollView) child.findViewById(R.id.shuffle_scroll);

			// With a layout width of 300 and progress 0.25, the art scrolls down 38 px (37.5
			// rounded).
			scroll.scrollTo(0, Math.round(width * progress * 0.5f));
			if (App.getAppContext().getResources().getConfiguration().isScreenRound())
			{
				layout.setTranslationX(-(width * progress / 2.5f));
				layout.setTranslationY(progress);
			}
		} else
		{
			// Progress 0.25 gives a scale of about 0.857.
			child.setScaleX(1.0f - (progress / 1.75f));
			child.setScaleY(1.0f - (progress / 1.75f));
		}

	}
}
