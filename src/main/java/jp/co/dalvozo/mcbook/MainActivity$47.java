/*
 * Whenever a sheet controller reports new parameters, stores them on the activity's app through
 * setSecondSheetParams; the controller argument is not used.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.ISheetController;
import jp.co.dalvozo.mcbook.widget.SheetParams;

final class MainActivity$47
  implements ISheetController.OnParamsUpdatedListener
{
  final MainActivity activity;
  
  MainActivity$47(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void onParamsUpdated(final ISheetController controller, final SheetParams params)
  {
    this.activity.app.setSecondSheetParams(params);
  }
}
