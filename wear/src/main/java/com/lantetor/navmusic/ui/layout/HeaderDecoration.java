package com.lantetor.navmusic.ui.layout;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.lantetor.navmusic.App;
import com.lantetor.navmusic.R;

import net.vrallev.android.cat.Cat;

/**
 * Allows a recyclerview to have a fixed header drawn behind its first item, with optional artwork and a title.
 */
public class HeaderDecoration extends RecyclerView.ItemDecoration
{
	private final View			mView;											// the fixed view over the list top
	private final float			mParallax		= 0.5f;						// what scrollspeed ratio between the list and header
	private final float			mShadowSize		= 2;							// thickness of the drawn dropshadow
	private final Paint			mShadowPaint;									// pre-built paint for the bottom shadow
	private boolean				addOffset		= false;						// whether to reserve space for the header and draw the art
	private int					imgWidth		= -1, imgHeight = -1;			// size of the art
	private TouchyRecyclerView	recyclerView;									// for buttons
	private ImageView			shuffleButton;									// view for the shuffle button
	private Bitmap				bitmap;											// the header art
	private String				label;											// text to draw over the header

	public HeaderDecoration(final View view, final TouchyRecyclerView recyclerView)
	{
		this.mView = view;
		this.recyclerView = recyclerView;
		this.shuffleButton = (ImageView) this.mView.findViewById(R.id.shuffle_button);
		this.mShadowPaint = new Paint();
		// The gradient runs upward from y = mShadowSize (alpha 55, held to halfway) to y = 0
		// (alpha 3). CLAMP holds the end colours outside that band.
		this.mShadowPaint.setShader(new LinearGradient(0.0F, this.mShadowSize, 0.0F, 0.0F,
				new int[] { Color.argb(55, 0, 0, 0), Color.argb(55, 0, 0, 0), Color.argb(3, 0, 0, 0) }, new float[] { 0.0F, 0.5F, 1.0F }, Shader.TileMode.CLAMP));

	}

	/**
	 * Draws the header background (artwork or plain color) above the first item, moves the header view with a parallax
	 * offset, reports the shuffle button position and draws the shadow and the optional title.
	 */
	@Override
	public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state)
	{
		super.onDraw(c, parent, state);

		// The header is sized to the whole list's height. Only the part above the first item
		// shows, through the clip below.
		final int headerHeight = parent.getMeasuredHeight();
		Cat.e("Header Height: " + parent.getHeight());
		this.mView.layout(parent.getLeft(), 0, parent.getRight(), headerHeight);

		for (int i = 0; i < parent.getChildCount(); i++)
		{
			final View child = parent.getChildAt(i);

			if (parent.getChildAdapterPosition(child) == 0)
			{
				c.save();
				// Clipping to the first item's top keeps the background and header inside the gap
				// above item 0.
				c.clipRect(parent.getLeft(), parent.getTop(), parent.getRight(), child.getTop());
				final Paint background = new Paint();
				background.setColor(ContextCompat.getColor(App.getAppContext(), R.color.primary_dark));
				background.setStyle(Paint.Style.FILL);

				// Recorded on every draw while item 0 is on screen. Both stay -1 until then.
				this.imgWidth = parent.getRight();
				this.imgHeight = parent.getBottom();

				if ((this.addOffset) && (this.bitmap != null))
				{
					final int w = this.bitmap.getWidth();
					final int h = this.bitmap.getHeight();
					final Rect src = new Rect(0, 0, w, h);
					// Scales the art to the list width and keeps its aspect ratio. For example, a
					// 200x100 bitmap with right at 400 gives scale 2 and a 200 px tall
					// destination.
					final float scaleratioh = parent.getRight() / (float) this.bitmap.getWidth();

					final Rect dst = new Rect(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getTop() + Math.round(scaleratioh * this.bitmap.getHeight()));
					c.drawBitmap(this.bitmap, src, dst, background);

				} else
					c.drawRect(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom(), background);

				// Half-speed parallax. With headerHeight 400 and the child top at 300, tempOff is
				// -50, so the header rises 50 while the list has moved 100.
				final float tempOff = (child.getTop() - headerHeight) * this.mParallax;
				c.translate(0.0f, tempOff);
				this.mView.draw(c);
				// Reports the button with the same parallax shift as the drawn header, so touches
				// match where it appears.
				this.recyclerView.updateButtonPos(this.shuffleButton.getWidth(), this.shuffleButton.getHeight(), Math.round(this.shuffleButton.getX()), Math.round(this.shuffleButton.getY() + tempOff));
				// Net translation is now child.getTop() - mShadowSize. With the parent top at 0,
				// the shadow band ends exactly at the first item's top.
				c.translate(0.0f, child.getTop() - tempOff - this.mShadowSize);
				c.drawRect(parent.getLeft(), parent.getTop(), parent.getRight(), this.mShadowSize, this.mShadowPaint);

				// The title bar spans 26dp either side of that line, but the clip hides everything
				// below the item top. The text baseline sits 7dp above it.
				if (this.label != null)
				{
					// draw the headertext
					c.drawRect(0, -getPixelsFromDip(26), parent.getRight(), getPixelsFromDip(26), background);
					final Paint tempPaint = new Paint();
					tempPaint.setColor(Color.WHITE);
					tempPaint.setTextSize(getPixelsFromDip(14));
					tempPaint.setAntiAlias(true);
					c.drawText(this.label, getPixelsFromDip(8), -getPixelsFromDip(7), tempPaint);
				}
				c.restore();
				// Only adapter position 0 carries the header.
				break;
			}
		}
	}

	/**
	 * Reserves the header's height above the top element of the rv when addOffset is true; no space otherwise.
	 */
	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
	{
		// Positions below 1 include NO_POSITION (-1), so a view with no adapter position is also
		// treated as the top item.
		if (parent.getChildAdapterPosition(view) < 1)
		{
			// Measured lazily, at most the list's size. A list that has not been measured yet
			// gives 0, and the next call measures again.
			if (this.mView.getMeasuredHeight() <= 0)
				this.mView.measure(View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.AT_MOST));

			if (this.addOffset)
				outRect.set(0, this.mView.getMeasuredHeight(), 0, 0);
			else
				outRect.set(0, 0, 0, 0);

		} else
			outRect.setEmpty();
	}

	public void useOffset(final boolean offset)
	{
		this.addOffset = offset;
	}

	public View getView()
	{
		return this.mView;
	}

	public int getImgWidth()
	{
		return this.imgWidth;
	}

	public int getImgHeight()
	{
		return this.imgHeight;
	}

	public void setBitmap(final Bitmap bitmap)
	{
		this.bitmap = bitmap;
		// setTitle does not invalidate, so a new label shows only on the next redraw.
		this.recyclerView.invalidate();
	}

	public void setTitle(final String s)
	{
		this.label = s;
	}

	public static float getPixelsFromDip(final float dip)
	{
		// Uses the system display metrics, not those of a particular context.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics());
	}
}
