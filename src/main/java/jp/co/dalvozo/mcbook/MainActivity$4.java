/*
 * Runnable that calls showInfo on the stored activity each time it runs.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$4
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$4(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.showInfo();
  }
}
