/*
 * Passes an assets preparation result to an optional CompletionListener, skipped when null, then
 * calls MainActivity.access$1600 on the activity whatever the result, after the listener has run.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$55
  implements AssetsPreparationTask.OnCompletionListener
{
  final MainActivity activity;
  private final MainActivity.CompletionListener completionListener;
  
  MainActivity$55(MainActivity activity, MainActivity.CompletionListener completionListener)
  {
    this.activity = activity;
    this.completionListener = completionListener;
  }
  
  @Override
  public final void onCompletion(final AssetsPreparationTask task, final int result)
  {
    if (this.completionListener != null) {
      this.completionListener.onCompletion2(result);
    }
    MainActivity.access$1600(this.activity);
  }
}
