/*
 * Reacts to history navigation: back and forward both jump the sheet view to the given text
 * position, refresh the menu's page selector and update its history controller. The first time
 * back or forward history becomes available, onUpdate marks content as loaded, shows the history
 * layout and may briefly show the menu.
 */
package jp.co.dalvozo.mcbook;

final class MainActivity$8
  implements History.OnHistoryActionListener
{
  final MainActivity activity;
  
  MainActivity$8(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onBack(int textPosition)
  {
    this.activity.sheetView.jumpByTextPosition(textPosition);
    this.activity.menuView.refreshPageSelector();
    if (this.activity.menuView != null) {
      this.activity.menuView.updateHistoryController();
    }
  }
  
  @Override
  public final void onForward(int textPosition)
  {
    this.activity.sheetView.jumpByTextPosition(textPosition);
    this.activity.menuView.refreshPageSelector();
    if (this.activity.menuView != null) {
      this.activity.menuView.updateHistoryController();
    }
  }
  
  @Override
  public final void onUpdate()
  {
    if ((!this.activity.contentLoaded) && ((this.activity.sheetView.getController().canForwardHistory()) || (this.activity.sheetView.getController().canBackHistory())))
    {
      this.activity.contentLoaded = true;
      this.activity.menuView.showHistoryLayout();
      if ((this.activity.menuView.getVisibility() != 0) && (this.activity.searchView.getVisibility() != 0))
      {
        this.activity.showMenu2(false, false);
        // The menu is shown only when neither the menu nor the search view was visible, and
        // hideMenuRunnable hides it again 1200 ms later.
        this.activity.messageHandler.postDelayed(this.activity.hideMenuRunnable, 1200L);
      }
    }
    if (this.activity.menuView != null) {
      this.activity.menuView.updateHistoryController();
    }
  }
}
