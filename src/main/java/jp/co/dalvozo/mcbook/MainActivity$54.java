/*
 * When the splash task completes, posts step 2 to the activity and returns true.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$54
  implements SplashTask.OnCompletionListener
{
  final MainActivity activity;
  
  MainActivity$54(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final boolean onCompletion(SplashTask task)
  {
    this.activity.postStep(2);
    return true;
  }
}
