/*
 * Dialog click handler that keeps a message string from construction and, on any button press,
 * passes it with the activity to MainActivity.access$5800.
 */
package jp.co.dalvozo.mcbook;

import android.content.DialogInterface;

final class MainActivity$31
  implements DialogInterface.OnClickListener
{
  final MainActivity activity;
  private final String message;
  
  MainActivity$31(MainActivity activity, String message)
  {
    this.activity = activity;
    this.message = message;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    MainActivity.access$5800(this.activity, this.message);
  }
}
