package jp.co.dalvozo.mcbook;

import android.text.TextUtils;

final class MainActivity$50
  implements FileDownloadTask.OnFileDownloadEventListener
{
  final MainActivity activity;
  private final MainActivity.DownloadFontInfo fontInfo;
  private final String zipPath;
  private final String destDir;
  
  MainActivity$50(MainActivity activity, MainActivity.DownloadFontInfo fontInfo, String zipPath, String destDir)
  {
    this.activity = activity;
    this.fontInfo = fontInfo;
    this.zipPath = zipPath;
    this.destDir = destDir;
  }
  
  @Override
  public final void onFinish(int result)
  {
    // A finished download is accepted only if the zip's MD5 matches the expected one; on mismatch
    // an alert is shown, the task is cleared and startFontDelete is called with the font and destination.
    if (result == 0)
    {
      if (TextUtils.equals(ViewerUtils.computeMd5(this.zipPath), this.fontInfo.getMD5()))
      {
        this.activity.startFontUnzip(this.fontInfo, this.zipPath, this.destDir);
        return;
      }
      this.activity.showMessageDialog(this.activity.getString(R.string.mor_alert_error_md5));
      this.fontInfo.setFileDownloadTask(null);
      this.activity.startFontDelete(this.fontInfo, this.destDir);
      return;
    }
    switch (result)
    {
    // Result 2 shows no alert; every failure still clears both tasks before startFontDelete.
    case 2: 
      break;
    case 5: 
      this.activity.showMessageDialog(this.activity.getString(R.string.mor_alert_error_no_space));
      break;
    case 6: 
    case 7: 
      this.activity.showMessageDialog(this.activity.getString(R.string.mor_alert_error_invalid_network));
      break;
    default: 
      this.activity.showMessageDialog(String.format(this.activity.getString(R.string.mor_alert_error_unknown_format), new Object[] { Integer.valueOf(result) }));
      break;
    }
    this.fontInfo.setFileDownloadTask(null);
    this.fontInfo.setFileUnzipTask(null);
    this.activity.startFontDelete(this.fontInfo, this.destDir);
  }
  
  @Override
  public final void onProgressUpdate(int progress)
  {
    // Percent is progress * 100 / getSizeInByte in integer math, so 512 of 2048 gives 25.
    this.activity.updateFontProgress(this.fontInfo, false, (int) ((long) progress * 100 / this.fontInfo.getSizeInByte()));
  }
}
