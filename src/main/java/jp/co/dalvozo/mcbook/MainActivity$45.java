/*
 * Maps an assets completion code to the activity's next action: 0 posts step 4, 201 posts error
 * 102, and any other code posts error 104.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$45
  implements MainActivity.CompletionListener
{
  final MainActivity activity;
  
  MainActivity$45(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onCompletion2(int result)
  {
    if (result == 0)
    {
      this.activity.postStep(4);
      return;
    }
    switch (result)
    {
    case 201: 
      this.activity.postError(102);
      return;
    default: 
      this.activity.postError(104);
      return;
    }
  }
}
