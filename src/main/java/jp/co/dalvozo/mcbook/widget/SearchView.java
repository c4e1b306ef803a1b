package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.MCCHashiraInfo;
import jp.co.dalvozo.mcbook.Note;
import jp.co.dalvozo.mcbook.R;

/**
 * 全文検索ビュー
 * Holds what the activity hands over for a full-text search: the search word, the listener
 * that jumps to a chosen hit, the controller that searches the text, the reader's controller,
 * the running heads, the main and note section ranges and the note.
 * The panel (R.layout.mor_search) searches the word typed in, lists every hit with its place and
 * snippet, shows where the hits lie, and hands the chosen hit's start and end to the listener.
 * Hits are placed by their text positions as the engine gives them, as the activity's jumps take them.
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

    /** The most hits asked for, and the most characters of a hit's snippet. */
    private static final int MAX_HITS = 1000;
    private static final int PREVIEW_LENGTH = 40;

    private SearchListener searchListener;
    private OnSearchListener onSearchListener;
    private SearchController searchController;
    private ISheetController sheetController;
    private MCCHashiraInfo hashiraInfo;
    private int mainSectionStart = -1;
    private int mainSectionEnd = -1;
    private int noteSectionStart = -1;
    private int noteSectionEnd = -1;
    private Note note;
    private String searchWord;
    private final EditText wordView;
    private final TextView hitCountView;
    private final PositionLineView distributionView;
    private final List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
    private final SimpleAdapter hitAdapter;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.mor_search, this);
        wordView = (EditText) findViewById(R.id.mor_search_word);
        hitCountView = (TextView) findViewById(R.id.mor_search_hit_count);
        distributionView = (PositionLineView) findViewById(R.id.mor_search_distribution);
        hitAdapter = new SimpleAdapter(context, hits, R.layout.mor_search_result_list_item,
                new String[] { "index", "place", "preview" }, new int[] { R.id.mor_search_result_list_item_index,
                        R.id.mor_search_result_list_item_headline, R.id.mor_search_result_list_item_preview });
        ListView list = (ListView) findViewById(R.id.mor_search_result_list);
        list.setAdapter(hitAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> hit = hits.get(position);
                distributionView.setPosition((Integer) hit.get("start"));
                if (searchController != null) {
                    searchController.hide();
                }
                if (searchListener != null) {
                    searchListener.onSelectSearchResult((Integer) hit.get("start"), (Integer) hit.get("end"));
                }
            }
        });
        wordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.mor_search_return).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (searchController != null) {
                    searchController.hide();
                }
            }
        });
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public void setSearchListener(OnSearchListener listener) {
        onSearchListener = listener;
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
        wordView.setText("");
        search(null);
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
     * Takes the word the view is opened with and searches it; null keeps the last search.
     */
    public void updateStatus(String word) {
        if (word != null) {
            wordView.setText(word);
            search(word);
        }
    }

    /**
     * Lists every hit of the word with its place (the note when it lies in the note section, else
     * the running head) and its snippet, and marks where they lie; an empty word searches nothing.
     */
    private void search(String word) {
        searchWord = word;
        hits.clear();
        hitCountView.setText("");
        distributionView.setVisibility(View.GONE);
        if (word != null && word.length() > 0 && searchController != null) {
            int[] starts = new int[MAX_HITS];
            int[] ends = new int[MAX_HITS];
            int count = Math.min(MAX_HITS, searchController.searchFullText(word, starts, ends));
            for (int i = 0; i < count; i++) {
                String place;
                if (noteSectionStart >= 0 && starts[i] >= noteSectionStart && starts[i] < noteSectionEnd) {
                    Note.NoteItem item = (note != null) ? note.findByTextPosition(starts[i]) : null;
                    place = getContext().getString(R.string.mor_localsearch_position_note, (item != null) ? item.title : "");
                } else {
                    place = SheetPainter.getHashiraLabel(0, starts[i], hashiraInfo, null);
                }
                Map<String, Object> hit = new HashMap<String, Object>();
                hit.put("index", String.valueOf(i + 1));
                hit.put("place", place);
                hit.put("preview", searchController.getTextByTextPosition(starts[i], -1, PREVIEW_LENGTH));
                hit.put("start", starts[i]);
                hit.put("end", ends[i]);
                hits.add(hit);
            }
            hitCountView.setText(getContext().getString(R.string.mor_localsearch_format_hit_count, count));
            if ((onSearchListener != null) && (count > 0)) {
                distributionView.setMaxValue(onSearchListener.getMaxPosition());
                distributionView.setMarkPositions(Arrays.copyOf(starts, count));
                distributionView.rebuildBitmaps();
                distributionView.setVisibility(View.VISIBLE);
            }
        }
        hitAdapter.notifyDataSetChanged();
    }
}
