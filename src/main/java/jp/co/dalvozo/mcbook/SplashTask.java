/*
 * Shows a sequence of splash images in the background of a launch. onPreExecute adds a
 * ViewerAnimator to the container. doInBackground decodes each SplashItem's image, reduced toward
 * the screen size, and publishes it as a frame, then holds for the frame's animation length plus
 * its delay. onProgressUpdate swaps each frame in with its own entry animation. When all items are
 * done, the splash is removed unless the completion listener returns true, in which case the
 * caller must call dismiss.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

final class SplashTask extends AsyncTask<SplashItem, SplashTask.SplashFrame, Void>
{
	private Context				context;
	private ViewGroup			container;

	/**
	 * Alpha stays at 1 to 1, so the outgoing frame remains fully visible while the incoming frame
	 * animates over it.
	 */
	private static final Animation holdAnimation = new AlphaAnimation(1.0f, 1.0f);
	private ViewerAnimator		animator;

	private OnCompletionListener completionListener = null;

	/*
	 * SplashFrame class
	 */
	static final class SplashFrame
	{
		private Bitmap	bitmap;
		private int		backgroundColor;
		private	Animation	animation;

		public SplashFrame(Bitmap bitmap, int backgroundColor, Animation animation)
		{
			this.bitmap = bitmap;
			this.backgroundColor = backgroundColor;
			this.animation = animation;
		}

		public final Bitmap getBitmap()
		{
			return this.bitmap;
		}

		public final int getBackgroundColor()
		{
			return this.backgroundColor;
		}

		public final Animation getAnimation()
		{
			return this.animation;
		}
	}

	/*
	 * OnCompletionListener interface
	 */
	public interface OnCompletionListener
	{
		// true to keep the splash view from being dismissed.
		public boolean onCompletion(SplashTask task);
	}

	public SplashTask(Context context, ViewGroup container)
	{
		this.context = context;
		this.container = container;
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();

		// With no container, no animator is created. Frames are then decoded and timed but never
		// shown, and dismiss does nothing.
		if (container != null)
		{
			animator = new ViewerAnimator(context);
			animator.setScaleType2(ImageView.ScaleType.FIT_CENTER);
			container.addView(animator);
		}
	}

	@Override
	protected final Void doInBackground(SplashItem... items)
	{
		// デバイスの画面サイズを取得
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		int i, length = items.length;

		for (i = 0; i < length; i++)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			// The first decode reads only the image's dimensions so the sampling factor can be
			// chosen before the full decode.
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			BitmapFactory.decodeResource(context.getResources(), items[i].getResId(), options);

			// 縮小倍率を決定
			int samplingSizeRatio  = (int)(options.outWidth  / metrics.widthPixels);
			int samplingSizeRatio2 = (int)(options.outHeight / metrics.heightPixels);

			options.inJustDecodeBounds = false;
			options.inSampleSize = Math.max(samplingSizeRatio, samplingSizeRatio2);
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), items[i].getResId(), options);
			// If the image fails to decode, a fallback drawable is shown instead, so a frame is
			// still published.
			if (bitmap == null)
			{
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mor_ng);
			}
			int backgroundColor = items[i].getBackgroundColor();
			Animation animation = AnimationUtils.loadAnimation(context, items[i].getAnimationResId());

			publishProgress(new SplashFrame(bitmap, backgroundColor, animation));

			// Holds this frame for its animation length plus its delay; a total of zero does not
			// wait, as wait(0) would wait until notified and nothing notifies.
			waitFor(animation.getDuration() + items[i].getDelay());
		}
		return null;
	}

	@Override
	protected final void onProgressUpdate(SplashFrame... progress)
	{
		super.onProgressUpdate(progress);

		if (animator != null)
		{
			// showBitmap keeps its own RGB_565 copy, which is why the decoded bitmap can be
			// recycled right after.
			Bitmap bitmap = progress[0].getBitmap();
			animator.showBitmap(bitmap);
			bitmap.recycle();
			animator.showBackgroundColor(progress[0].getBackgroundColor());
			animator.setInAnimation(progress[0].getAnimation());
			animator.setOutAnimation(holdAnimation);
			animator.showNext();
		}
	}

	@Override
	protected final void onPostExecute(Void result)
	{
		super.onPostExecute(null);

		// The view is dismissed when there is no listener or when the listener returns false.
		if (completionListener != null ? !completionListener.onCompletion(this) : true)
		{
			dismiss();
		}
	}

	/**
	 * The method is synchronized because wait needs this object's monitor. An interrupt is logged,
	 * and the loop moves on to the next frame early.
	 */
	private synchronized void waitFor(long time)
	{
		try
		{
			if (time > 0)
			{
				wait(time);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removes the splash and frees its bitmaps; animator is null afterwards, so a second call does
	 * nothing.
	 */
	public final void dismiss()
	{
		if (animator != null)
		{
			container.removeView(animator);
			animator.recycleBitmaps();
			animator = null;
		}
	}

	/**
	 * The listener must be set before the background work finishes, because it is read only in
	 * onPostExecute.
	 */
	public final void setOnCompletionListener(OnCompletionListener listener)
	{
		completionListener = listener;
	}
}
