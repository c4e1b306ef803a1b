package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.MCCHashiraInfo;
import jp.co.dalvozo.mcbook.Note;

/**
 * 全文検索ビュー
 * Holds what the activity hands over for a full-text search: the search word, the listener
 * that jumps to a chosen hit, the controller that searches the text, the reader's controller,
 * the running heads, the main and note section ranges and the note.
 */
public class SearchView extends FrameLayout {
    /**
     * 検索結果の選択を受け取るリスナー
     */
    public interface SearchListener {
        void onSelectSearchResult(int textPosition, int endPosition);
    }

    /**
     * 検索を行うコントローラ
     */
    public interface SearchController {
        void hide();

        int searchFullText(String keyword, int[] starts, int[] ends);

        String getTextByTextPosition(int start, int end, int limit);
    }

    /**
     * The reader's position, for a PositionLineView that shows where the hits lie.
     */
    public interface OnSearchListener {
        boolean onResetSize(int sizeW, int sizeH);

        boolean onJumpToPage(int page);

        boolean onJumpToPercent(float percent);

        boolean onJumpToPosition(int position);

        int getCurrentPage();

        int getMaxPages();

        int getCurrentPercentage();

        int getCurrentPosition();

        int getMaxPosition();
    }

    private SearchListener searchListener;
    private SearchController searchController;
    private ISheetController sheetController;
    private MCCHashiraInfo hashiraInfo;
    private int mainSectionStart = -1;
    private int mainSectionEnd = -1;
    private int noteSectionStart = -1;
    private int noteSectionEnd = -1;
    private Note note;
    private String searchWord;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public void setSearchController(SearchController controller) {
        searchController = controller;
    }

    public void setSheetController(ISheetController controller) {
        sheetController = controller;
    }

    /**
     * 検索用ワードをリセット
     */
    public void reset() {
        searchWord = null;
    }

    public void setHashiraInfo(MCCHashiraInfo info) {
        hashiraInfo = info;
    }

    public void setMainSectionRange(int start, int end) {
        mainSectionStart = start;
        mainSectionEnd = end;
    }

    public void setNoteSectionRange(int start, int end) {
        noteSectionStart = start;
        noteSectionEnd = end;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    /**
     * Takes the word the view is opened with.
     */
    public void updateStatus(String word) {
        searchWord = word;
    }
}
