/*
 * Runnable that calls MainActivity.access$2200 with the stored activity each time it runs.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$7
  implements Runnable
{
  final MainActivity activity;
  
  MainActivity$7(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    MainActivity.access$2200(this.activity);
  }
}
