/*
 * Crossfades bitmaps between two ImageViews held inside a ViewAnimator. Callers first load the
 * hidden view with showBitmap and showBackgroundColor, set the in and out animations, then call
 * showNext to bring that view in. Each view keeps its own copy of its bitmap, so the caller's
 * bitmap can be recycled. recycleBitmaps frees both copies.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewAnimator;

class ViewerAnimator extends FrameLayout
{
	private ViewAnimator animator;
	/**
	 * The view at index i gets id i. nextIndex relies on those ids, not on child order, because
	 * showNext reorders the children.
	 */
	private ImageView[]  imageViews = new ImageView[2];
	private Bitmap[]     bitmaps    = new Bitmap[2];

	public ViewerAnimator(Context context)
	{
		this(context, null, 0);
	}

	public ViewerAnimator(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ViewerAnimator(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		animator = new ViewAnimator(context, attrs);
		for (int i = 0; i < imageViews.length; i++)
		{
			imageViews[i] = new ImageView(context, attrs, 0);
			imageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews[i].setId(i);
			animator.addView(imageViews[i]);
		}
		addView(animator);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * Returns the slot after the displayed view, wrapping around. With two views this always picks
	 * the hidden one: id 0 gives 1, and id 1 gives 0.
	 */
	private int nextIndex()
	{
		int nextIndex = animator.getCurrentView().getId();
		if (nextIndex < imageViews.length - 1)
		{
			nextIndex++;
		}
		else
		{
			nextIndex = 0;
		}
		return nextIndex;
	}

	public final void showBitmap(Bitmap bitmap)
	{
		int nextIndex = nextIndex();
		if (this.bitmaps[nextIndex] != null)
		{
			this.bitmaps[nextIndex].recycle();
			this.bitmaps[nextIndex] = null;
		}
		// The slot's previous copy is recycled first. The new copy is made as RGB_565 and is not
		// mutable.
		this.bitmaps[nextIndex] = bitmap.copy(Bitmap.Config.RGB_565, false);
		imageViews[nextIndex].setImageBitmap(this.bitmaps[nextIndex]);
	}

	public final void showBackgroundColor(int color)
	{
		int nextIndex = nextIndex();
		imageViews[nextIndex].setBackgroundColor(color);
	}

	public final void setInAnimation(Animation animation)
	{
		animator.setInAnimation(animation);
	}

	public final void setOutAnimation(Animation animation)
	{
		animator.setOutAnimation(animation);
	}

	public final void showNext()
	{
		int childCount = animator.getChildCount();
		int lastChildIndex = childCount - 1;
		// When the last child is displayed, the first child is moved to the end before advancing.
		// The children's order rotates instead of showNext wrapping back to index 0.
		if (animator.getDisplayedChild() >= lastChildIndex)
		{
			View view = animator.getChildAt(0);
			animator.removeViewAt(0);
			animator.addView(view);
		}
		animator.showNext();
	}

	/**
	 * Replaces the FIT_XY scale type set in the constructor on both views.
	 */
	public final void setScaleType2(ImageView.ScaleType scaleType)
	{
		for (int i = 0; i < imageViews.length; i++)
		{
			imageViews[i].setScaleType(scaleType);
		}
	}

	/**
	 * Both slots are set to null after recycling, so calling this again or calling showBitmap
	 * afterwards does not recycle a bitmap twice.
	 */
	public final void recycleBitmaps()
	{
		if (this.bitmaps != null)
		{
			for (int i = 0; i < this.bitmaps.length; i++)
			{
				if (bitmaps[i] != null)
				{
					bitmaps[i].recycle();
					bitmaps[i] = null;
				}
			}
		}
	}

	@Override
	public void finalize()
	{}
}
