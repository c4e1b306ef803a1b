/*
 * Runnable that calls the activity's showSnapshotAll each time it runs.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$6
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$6(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.showSnapshotAll();
  }
}
