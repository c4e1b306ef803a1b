package jp.co.dalvozo.mcbook;

/**
 * One splash screen: the image, its background colour and the animation that shows it.
 */
final class SplashItem
{
	private int		resId;
	private int		backgroundColor;
	private int		animationResId;

	public SplashItem(int resId, int backgroundColor, int animationResId)
	{
		this.resId = resId;
		this.backgroundColor = backgroundColor;
		this.animationResId = animationResId;
	}

	public final int getResId()
	{
		return this.resId;
	}

	public final int getBackgroundColor()
	{
		return this.backgroundColor;
	}

	public final int getAnimationResId()
	{
		return this.animationResId;
	}

	/**
	 * No hold after the animation: the frame stays for the animation's length only.
	 */
	public final long getDelay()
	{
		return 0;
	}
}
