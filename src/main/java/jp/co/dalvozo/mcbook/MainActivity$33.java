/*
 * Animation listener that acts only when the animation ends: it removes the activity's coverView
 * from the mor_root_layout frame, then calls access$6200 and access$6300 on the activity in that
 * order.
 */
package jp.co.dalvozo.mcbook;

import android.view.animation.Animation;
import android.widget.FrameLayout;

final class MainActivity$33
  implements Animation.AnimationListener
{
  final MainActivity activity;
  
  MainActivity$33(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onAnimationEnd(Animation animation)
  {
    ((FrameLayout)this.activity.findViewById(R.id.mor_root_layout)).removeView(this.activity.coverView);
    MainActivity.access$6200(this.activity);
    MainActivity.access$6300(this.activity);
  }
  
  @Override
  public final void onAnimationRepeat(Animation animation) {}
  
  @Override
  public final void onAnimationStart(Animation animation) {}
}
