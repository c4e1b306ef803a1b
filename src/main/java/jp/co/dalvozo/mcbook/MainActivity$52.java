/*
 * Delete-task listener that, once deletion finishes with any result, resets the font status to 0,
 * refreshes the download buttons and hides the processing indicator; max and progress notices are
 * ignored.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$52
  implements FileDeleteTask.OnFileDeleteEventListener
{
  final MainActivity activity;
  private final MainActivity.DownloadFontInfo fontInfo;
  
  MainActivity$52(MainActivity activity, MainActivity.DownloadFontInfo fontInfo)
  {
    this.activity = activity;
    this.fontInfo = fontInfo;
  }
  
  @Override
  public final void onFinish(int result)
  {
    this.fontInfo.setStatus(0);
    this.activity.updateDownloadButtons();
    this.activity.hideProcessing();
  }
  
  @Override
  public final void onNotifyMax(int max) {}
  
  @Override
  public final void onProgressUpdate(int progress) {}
}
