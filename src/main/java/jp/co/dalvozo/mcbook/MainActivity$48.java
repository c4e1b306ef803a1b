/*
 * Float window listener that handles the close button by calling MainActivity.access$7500 on the
 * owning activity.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.FloatWindowView;

final class MainActivity$48
  implements FloatWindowView.FloatWindowEventListener
{
  final MainActivity activity;
  
  MainActivity$48(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClickFloatWindowClose()
  {
    MainActivity.access$7500(this.activity);
  }
}
