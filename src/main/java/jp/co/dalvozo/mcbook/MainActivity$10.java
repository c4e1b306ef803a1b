/*
 * Dialog button handler that, whatever button was pressed, asks the owning MainActivity to finish
 * through finishActivity.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$10
  implements DialogInterface.OnClickListener
{
  final MainActivity activity;
  
  MainActivity$10(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.activity.finishActivity();
  }
}
