/*
 * On each page update, makes the sheet view VISIBLE (0) if it is not already; the sheet, count and
 * text numbers are ignored.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.SheetView;

final class MainActivity$46
  implements SheetView.OnPageUpdatedListener
{
  final MainActivity activity;
  
  MainActivity$46(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onPageUpdated(SheetView view, int sheetNo, int sheetCount, int textNo)
  {
    if (view.getVisibility() != 0) {
      view.setVisibility(0);
    }
  }
}
