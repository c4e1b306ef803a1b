/*
 * Keeps the UI in step with read-aloud playback: start, pause and stop refresh the menu's
 * read-aloud controller, position updates highlight the spoken range, and stop clears the
 * highlight with -1, -1. Range updates move the sheet to the page holding the range end.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mecl.SheetInfo;

final class MainActivity$9
  implements ReadAloudListener
{
  final MainActivity activity;
  
  MainActivity$9(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onReadAloudPause()
  {
    if (this.activity.menuView != null) {
      this.activity.menuView.updateReadAloudController();
    }
  }
  
  @Override
  public final void onReadAloudPosition(int start, int end)
  {
    this.activity.sheetView.getController().selectReadAloudText(start, end);
  }
  
  @Override
  public final void onReadAloudRange(int start, int end)
  {
    MeCLWrapper wrapper = MCBookApplication.getInstance().getMeclWrapper();
    int sheetNo = wrapper.getSheetNoFromTextNo(end);
    // If end lies past the last text of the sheet found for it, the next sheet is used; for
    // example end 510 on a sheet ending at 500 moves to sheetNo + 1.
    if (end > wrapper.compositeBySheetNo(sheetNo).getLastTextNo()) {
      sheetNo += 1;
    }
    SheetInfo sheetInfo = wrapper.compositeBySheetNo(sheetNo);
    // addHistory2 is called with start before the jump and with end after it.
    this.activity.addHistory2(start);
    this.activity.sheetView.getController().jumpByTextPosition(sheetInfo.getTopTextNo());
    this.activity.addHistory2(end);
  }
  
  @Override
  public final void onReadAloudStart()
  {
    if (this.activity.menuView != null) {
      this.activity.menuView.updateReadAloudController();
    }
  }
  
  @Override
  public final void onReadAloudStop()
  {
    if (this.activity.menuView != null) {
      this.activity.menuView.updateReadAloudController();
    }
    this.activity.sheetView.getController().selectReadAloudText(-1, -1);
  }
}
