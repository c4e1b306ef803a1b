package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.SearchView;

final class MainActivity$2
  implements SearchView.SearchListener
{
  final MainActivity activity;
  
  MainActivity$2(MainActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Passes the chosen search hit, as its start and end text positions, to the activity's jump.
   */
  @Override
  public final void onSelectSearchResult(int textPosition, int endPosition)
  {
    this.activity.jumpByTextPositionWithNote(textPosition, endPosition);
  }
}
