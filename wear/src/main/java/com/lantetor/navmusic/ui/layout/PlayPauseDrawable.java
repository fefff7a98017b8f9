/*
 * Draws a two-bar pause icon that morphs into a play triangle as progress goes from 0 to 1, and
 * animates between the two. setPlay, setPause and togglePlayPause drive an ObjectAnimator through
 * the PROGRESS property. Each frame calls setProgress, which stores the value and invalidates, so
 * draw rebuilds both bar paths from it. isPlaySet flips as soon as an animation is built, while
 * isPlay flips only when the animator ends, which is why draw reads isPlay to choose the rotation.
 */
package com.lantetor.navmusic.ui.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Property;
import android.view.animation.DecelerateInterpolator;

import com.lantetor.navmusic.R;

/**
 * Drawable which morphs play button to pause and also works vice versa.
 */
public class PlayPauseDrawable extends Drawable
{
	private static final long					PLAY_PAUSE_ANIMATION_DURATION	= 250L;

	/**
	 * Rewound and rebuilt on every draw; each path holds one bar, which becomes one half of the
	 * triangle at progress 1.
	 */
	private final Path							leftPauseBar					= new Path();
	private final Path							rightPauseBar					= new Path();
	private final Paint							paint							= new Paint();

	/**
	 * Read once from dimension resources. pauseBarHeight also sets the triangle's size, since each
	 * bar grows to pauseBarHeight / 1.75 wide.
	 */
	private final float							pauseBarWidth;
	private final float							pauseBarHeight;
	private final float							pauseBarDistance;

	/**
	 * Kept from the last bounds with both sides positive, so draw can center the shape; 0 until
	 * bounds are set.
	 */
	private float								width;
	private float								height;

	/**
	 * 0 shows the pause bars, 1 the play triangle.
	 */
	private float								progress;

	private Animator							animator;
	/**
	 * isPlaySet is the state last asked for; isPlay is the state reached. Both start false with
	 * progress 0, so a new drawable shows pause.
	 */
	private boolean								isPlaySet;
	private boolean								isPlay;

	/**
	 * Lets ObjectAnimator drive the private progress accessors without a public setter.
	 */
	private static final Property<PlayPauseDrawable, Float>	PROGRESS								= new Property<PlayPauseDrawable, Float>(
																																						Float.class, "progress")
																																				{
																																					@Override
																																					public Float get(
																																							@NonNull final PlayPauseDrawable d)
																																					{
																																						return d.getProgress();
																																					}

																																					@Override
																																					public void set(
																																							@NonNull final PlayPauseDrawable d,
																																							final Float value)
																																					{
																																						d.setProgress(value);
																																					}
																																				};

	public PlayPauseDrawable(@NonNull final Context context)
	{
		final Resources resources = context.getResources();

		this.paint.setAntiAlias(true);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(Color.WHITE);

		this.pauseBarWidth = resources.getDimensionPixelSize(R.dimen.pause_bar_width);
		this.pauseBarHeight = resources.getDimensionPixelSize(R.dimen.pause_bar_height);
		this.pauseBarDistance = resources.getDimensionPixelSize(R.dimen.pause_bar_distance);

	}

	@NonNull
	private Animator getPausePlayAnimator()
	{
		// Flipped before animating, so a repeated setPlay or setPause during the animation sees
		// the target state and does not start another.
		this.isPlaySet = !this.isPlaySet;

		// Runs from the resting state: progress goes 1 to 0 when isPlay is true, otherwise 0 to 1.
		final Animator animator = ObjectAnimator.ofFloat(this, PlayPauseDrawable.PROGRESS, this.isPlay ? 1 : 0, this.isPlay ? 0 : 1);
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(final Animator animation)
			{
				// Runs on normal end and also on cancel, because Animator.cancel calls
				// onAnimationEnd.
				PlayPauseDrawable.this.isPlay = !PlayPauseDrawable.this.isPlay;
			}
		});

		return animator;
	}

	@Override
	public void draw(@NonNull final Canvas canvas)
	{
		this.leftPauseBar.rewind();
		this.rightPauseBar.rewind();

		// the gap closes and the bars widen as the pause bars morph into a triangle
		final float barDistance = lerp(this.pauseBarDistance, 0, this.progress);
		// For example, with pause_bar_width 6, height 14 and distance 4 px, progress 0.5 gives
		// barDistance 2 and barWidth 7, and barWidth reaches 8 (14 / 1.75) at progress 1.
		float barWidth = lerp(this.pauseBarWidth, this.pauseBarHeight / 1.75f, this.progress);
		// At the end of the morph the width snaps to a whole pixel; a height of 15 gives 8.57,
		// drawn as 9.
		if (this.progress == 1)
			barWidth = Math.round(barWidth);

		// Moving firstBarX from 0 to barWidth slants the left bar until its top corners meet,
		// making a triangle half; thirdBarX does the same for the right bar from the other side.
		final float firstBarX = lerp(0, barWidth, this.progress);
		final float secondBarX = barWidth + barDistance;
		final float secondBarY = 0;
		final float thirdBarX = lerp(2 * barWidth + barDistance, barWidth + barDistance, this.progress);
		final float thirdBarY = secondBarY;

		// Bars are drawn upward from y = 0, with their tops at -pauseBarHeight.
		this.leftPauseBar.moveTo(0, 0);
		this.leftPauseBar.lineTo(firstBarX, -this.pauseBarHeight);
		this.leftPauseBar.lineTo(barWidth, -this.pauseBarHeight);
		this.leftPauseBar.lineTo(barWidth, 0);
		this.leftPauseBar.close();

		this.rightPauseBar.moveTo(secondBarX, secondBarY);
		this.rightPauseBar.lineTo(secondBarX, -this.pauseBarHeight);
		this.rightPauseBar.lineTo(thirdBarX, thirdBarY - this.pauseBarHeight);
		this.rightPauseBar.lineTo(2 * barWidth + barDistance, thirdBarY);
		this.rightPauseBar.close();

		final int saveCount = canvas.save();

		// Shift the shape slightly right as it becomes a triangle
		final float translateX = lerp(0, this.pauseBarHeight / 8f, this.progress);
		canvas.translate(translateX, 0);

		// Canvas rotation is clockwise, so the upright triangle points right at 90 degrees. Toward
		// play the angle runs 0 to 90. Back from play it runs 90 to 180, so the bars end upside
		// down, which looks the same as upright.
		final float startingAngle = this.isPlay ? 90 : 0;
		canvas.rotate(lerp(startingAngle, startingAngle + 90, this.isPlay ? 1 - this.progress : this.progress), this.width / 2f, this.height / 2f);
		// The total width 2 * barWidth + barDistance is centered on width / 2. The baseline sits
		// pauseBarHeight / 2 below height / 2, so the bars straddle the vertical center.
		final float translateX2 = Math.round(this.width / 2f - ((barWidth * 2) + barDistance) / 2f);
		final float translateY2 = Math.round((this.height / 2f) + (this.pauseBarHeight / 2f));
		canvas.translate(translateX2, translateY2);

		// Draw the left then right pause bars
		canvas.drawPath(this.leftPauseBar, this.paint);
		canvas.drawPath(this.rightPauseBar, this.paint);

		canvas.restoreToCount(saveCount);
	}

	@Override
	protected void onBoundsChange(@NonNull final Rect bounds)
	{
		super.onBoundsChange(bounds);

		// To prevent checking if width and height are zero on every draw, we do that only on bounds change
		if ((bounds.width() > 0) && (bounds.height() > 0))
		{
			this.width = bounds.width();
			this.height = bounds.height();
		}
	}

	/**
	 * Sets progress for animation
	 * 
	 * @param progress value between 0 and 1 representing animation progress
	 */
	private void setProgress(final float progress)
	{
		this.progress = progress;
		// Invalidating on every change is what makes each animator frame redraw.
		invalidateSelf();
	}

	private float getProgress()
	{
		return this.progress;
	}

	@Override
	public void setAlpha(final int alpha)
	{
		this.paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter)
	{
		this.paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		// Only the shape is painted, so the rest of the bounds stays transparent.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Interpolation function
	 * 
	 * @param a first position
	 * @param b second position
	 * @param t interpolation value between 0 - 1
	 * @return interpolated value
	 */
	private static float lerp(final float a, final float b, final float t)
	{
		return a + ((b - a) * t);
	}

	/**
	 * animate chooses animation. true animates to play unless already headed there; false cancels any
	 * running animation and jumps straight to the play shape.
	 */
	public void setPlay(final boolean animate)
	{
		if (animate)
		{
			// Checks isPlaySet, the target, so a call made while already heading to play does
			// nothing.
			if (!this.isPlaySet)
				togglePlayPause();
		} else
		{
			// Cancelling fires the old listener, which flips isPlay, so both flags are assigned
			// after the cancel.
			if (this.animator != null)
				this.animator.cancel();
			this.isPlaySet = true;
			this.isPlay = true;
			setProgress(1);
		}
	}

	public void setPause(final boolean animate)
	{
		if (animate)
		{
			// Animates only if play was the last state asked for; otherwise the icon already shows
			// pause or is heading there.
			if (this.isPlaySet)
				togglePlayPause();
		} else
		{
			if (this.animator != null)
				this.animator.cancel();
			this.isPlaySet = false;
			this.isPlay = false;
			setProgress(0);
		}
	}

	public void togglePlayPause()
	{
		// Cancelling first lets the old animator's listener flip isPlay before
		// getPausePlayAnimator reads it to pick the direction.
		if (this.animator != null)
			this.animator.cancel();

		this.animator = getPausePlayAnimator();
		this.animator.setInterpolator(new DecelerateInterpolator());
		this.animator.setDuration(PlayPauseDrawable.PLAY_PAUSE_ANIMATION_DURATION);
		this.animator.start();
	}
}
