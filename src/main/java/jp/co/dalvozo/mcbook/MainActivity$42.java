/*
 * Runnable holding five arguments for loadTableContent: when run it calls that method with them in
 * constructor order, then posts MainActivity$42$1 to the activity's messageHandler so the float
 * window is shown only after loading returns.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$42
  implements Runnable
{
  final MainActivity activity;
  private final int fourth;
  private final int[] values;
  private final int first;
  private final int second;
  private final int third;
  
  MainActivity$42(MainActivity activity, int first, int second, int third, int[] values, int fourth)
  {
    this.activity = activity;
    this.first = first;
    this.second = second;
    this.third = third;
    this.values = values;
    this.fourth = fourth;
  }
  
  @Override
  public final void run()
  {
    this.activity.loadTableContent(first, second, third, values, fourth);
    this.activity.messageHandler.post(new MainActivity$42$1(this));
  }
}
