/*
 * Handles the unzip stage of a font download. On success it deletes the zip, creates a marker file
 * in destDir, registers the font, refreshes viewer font info, the config view and the sheet, shows
 * a long toast, clears both tasks and sets status 2. On failure it shows an alert unless the
 * result is 2, clears both tasks and hands the font to startFontDelete. Progress is a percentage
 * of the file count reported through onNotifyMax.
 */
package jp.co.dalvozo.mcbook;

import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jp.co.dalvozo.mcbook.widget.SheetParams;

final class MainActivity$51
  implements FileUnzipTask.OnFileUnzipEventListener
{
  final MainActivity activity;
  private final MainActivity.DownloadFontInfo fontInfo;
  private final String zipPath;
  private final String destDir;
  
  MainActivity$51(MainActivity activity, MainActivity.DownloadFontInfo fontInfo, String zipPath, String destDir)
  {
    this.activity = activity;
    this.fontInfo = fontInfo;
    this.zipPath = zipPath;
    this.destDir = destDir;
  }
  
  @Override
  public final void onFinish(int result)
  {
    if (result == 0)
    {
      File file = new File(this.zipPath);
      if (file.exists()) {
        file.delete();
      }
      try
      {
        // destDir is joined without a separator, so it must already end with one; font number 7
        // gives the name mor_007.
        new File(this.destDir + String.format("mor_%03d", new Object[] { Integer.valueOf(this.fontInfo.getFontNumber()) })).createNewFile();
      }
      catch (IOException e)
      {
        // the marker file is optional, a failure is ignored
      }
      this.activity.registerFont(this.fontInfo);
      this.activity.app.getMeclWrapper().getViewerInfo().updateFontInfo();
      // The config view is rebuilt only when it exists; its kanji and kana values are then reread
      // from the current sheet params after the display font list is recreated.
      if (this.activity.configView != null)
      {
        this.activity.configView.createDisplayFontView();
        SheetParams params = this.activity.sheetView.getController().getParams();
        this.activity.configView.updateFontKanjiValue(params.getKanjiFont());
        this.activity.configView.updateFontKanaValue(params.getKanaFont());
      }
      this.activity.sheetView.getController().forceUpdate();
      Toast.makeText(this.activity, String.format(this.activity.getString(R.string.mor_toast_download_font_done_format), new Object[] { this.fontInfo.getDisplayName() }), 1).show();
      this.fontInfo.setFileDownloadTask(null);
      this.fontInfo.setFileUnzipTask(null);
      this.fontInfo.setStatus(2);
      this.activity.updateDownloadButtons();
      return;
    }
    switch (result)
    {
    case 2: 
      break;
    case 5: 
      this.activity.showMessageDialog(this.activity.getString(R.string.mor_alert_error_no_space));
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
  public final void onNotifyMax(int max)
  {
    if (this.fontInfo != null) {
      this.fontInfo.setZipFileCount(max);
    }
  }
  
  @Override
  public final void onProgressUpdate(int progress)
  {
    if (this.fontInfo != null) {
      // Relies on onNotifyMax having set a nonzero count first; with 120 files, progress 30 gives
      // 30 * 100 / 120 = 25.
      this.activity.updateFontProgress(this.fontInfo, true, progress * 100 / this.fontInfo.getZipFileCount());
    }
  }
}
