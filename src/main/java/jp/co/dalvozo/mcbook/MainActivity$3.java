/*
 * Backs the search widget's controller: hiding goes to the activity's hideSearch2, while full-text
 * search and text lookup by position go to the application-wide MeCL wrapper, each wrapper call
 * adding true as its last argument.
 */
package jp.co.dalvozo.mcbook;

import jp.co.dalvozo.mcbook.widget.SearchView;

final class MainActivity$3
  implements SearchView.SearchController
{
  final MainActivity activity;
  
  MainActivity$3(MainActivity activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void hide()
  {
    this.activity.hideSearch2();
  }
  
  @Override
  public final int searchFullText(String keyword, int[] starts, int[] ends)
  {
    return MCBookApplication.getInstance().getMeclWrapper().searchFullText(keyword, starts, ends, true);
  }
  
  @Override
  public final String getTextByTextPosition(int start, int end, int limit)
  {
    return MCBookApplication.getInstance().getMeclWrapper().getTextByTextPosition(start, end, limit, true);
  }
}
