/*
 * Forwards sheet view events to the activity: anchor, marker menu, and select menu show and hide
 * events pass every argument to the MainActivity method of the same name and return its boolean.
 * Font list and table events are not forwarded and return false.
 */
package jp.co.dalvozo.mcbook;

import android.graphics.Rect;
import android.view.View;

import jp.co.dalvozo.mcbook.widget.SheetView;
import jp.co.dalvozo.mcbook.widget.TopLayerView;
import jp.co.dalvozo.mecl.AnchorInfo;

final class MainActivity$49
  implements SheetView.OnSheetEventListener
{
  final MainActivity activity;
  
  MainActivity$49(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final boolean onAnchorEvent(AnchorInfo anchorInfo)
  {
    return this.activity.onAnchorEvent(anchorInfo);
  }
  
  @Override
  public final boolean onMarkerMenuShowEvent(Rect rect, boolean vertical, int color, boolean editable, TopLayerView.OnMarkerMenuClickListener listener, boolean animate)
  {
    return this.activity.onMarkerMenuShowEvent(rect, vertical, color, editable, listener, animate);
  }
  
  /**
   * Returns false without reading fontIds, so the used-font notice has no effect here.
   */
  @Override
  public final boolean onNotifyUsedFontList(int[] fontIds)
  {
    return false;
  }
  
  @Override
  public final boolean onSelectMenuHideEvent(boolean animate)
  {
    return this.activity.onSelectMenuHideEvent(animate);
  }
  
  @Override
  public final boolean onSelectMenuShowEvent(Rect rect, boolean vertical, boolean canMark, int color, boolean canCopy, View.OnClickListener listener, boolean animate)
  {
    return this.activity.onSelectMenuShowEvent(rect, vertical, canMark, color, canCopy, listener, animate);
  }
  
  /**
   * Ignores action, coordinates and data, and returns false.
   */
  @Override
  public final boolean onTableEvent(int action, int x, int y, int[] data)
  {
    return false;
  }
}
