/*
 * Runnable that calls the activity's showSnapshotOne each time it runs.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$5
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$5(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.showSnapshotOne();
  }
}
