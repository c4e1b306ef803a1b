/*
 * Runs after table content has loaded: hides the processing indicator and, if the float window is
 * not VISIBLE (0), makes it visible with a 250 ms fade from transparent to opaque.
 */
package jp.co.dalvozo.mcbook;

import android.view.animation.AlphaAnimation;

final class MainActivity$42$1
  implements Runnable
{
  final MainActivity$42 parent;
  
  MainActivity$42$1(MainActivity$42 parent)
  {
    this.parent = parent;
  }
  
  @Override
  public final void run()
  {
    this.parent.activity.hideProcessing();
    if (this.parent.activity.floatWindow.getVisibility() != 0)
    {
      this.parent.activity.floatWindow.setVisibility(0);
      AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
      animation.setDuration(250L);
      this.parent.activity.floatWindow.startAnimation(animation);
    }
  }
}
