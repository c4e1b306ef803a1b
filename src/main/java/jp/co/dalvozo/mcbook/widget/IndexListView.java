/*
 * Builds a tabbed index panel for a text reader: a contents page with note entries, then lists of
 * bookmarks, highlighter markers and memos. The constructor inflates the tab layout into this
 * host, creates each page, gives it a fixed view id from 1 to 4 and registers a tab whose content
 * is that id. Row taps and context-menu choices go to the IndexListListener set through
 * setOnSelectIndexListener. After a removal request, the matching refresh method rebuilds that
 * page from the list this view holds. Positions are shown as percentages of textLength, and
 * offsets at or past textLength are shown as note positions.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.Bookmark;
import jp.co.dalvozo.mcbook.Highlighter;
import jp.co.dalvozo.mcbook.LinkInfo;
import jp.co.dalvozo.mcbook.Memo;
import jp.co.dalvozo.mcbook.Note;
import jp.co.dalvozo.mcbook.R;

public class IndexListView extends TabHost {

	/**
	 * Callbacks to the host. onSelectTextPosition receives a text offset. The delete and
	 * memo-index callbacks receive the row index, which equals the index in the matching list
	 * because rows are built one per element in list order.
	 */
	public interface IndexListListener {
		public void onSelectTextPosition(int position);
		public void onSelectDeleteBookmark(int position);
		public void onSelectDeleteMarker(int position);
		public void onSelectDeleteMemo(int position);

        public void onSelectMemoIndex(int index);
    }

	private Context context = null;
	/**
	 * Static, so the last tab picked is shared by every instance and reselected when the next
	 * panel is built; the tab-change listener at the end of the constructor updates it.
	 */
	private static String currentTabTag = null;
	/**
	 * Reading offset in the same units as textLength and the entry offsets; used only to place the
	 * current-position marker in the contents list.
	 */
	private int currentPosition = -1;
	/**
	 * Divisor for every percentage shown. In the bookmark, marker and memo lists, offsets at or
	 * past it are looked up as note positions instead.
	 */
	private int textLength = -1;
	private LinkInfo[] tocEntries = null;
	private Note note = null;
	/**
	 * The lists are kept by reference, not copied here, so each refresh shows whatever the owner
	 * has changed in them.
	 */
	private ArrayList<Bookmark> bookmarks = null;
	private ArrayList<Highlighter> highlighters = null;
	private ArrayList<Memo> memos = null;
	private IndexListListener listener = null;
	
	public IndexListView(Context context, int currentPosition, int textLength,
			LinkInfo[] tocEntries, Note note,
			ArrayList<Bookmark> bookmarks, ArrayList<Highlighter> highlighters,
			ArrayList<Memo> memos) {
		super(context, null);

		this.context = context;
		this.currentPosition = currentPosition;
		this.textLength = textLength;
		this.tocEntries = tocEntries;
		this.note = note;
		this.bookmarks = bookmarks;
		this.highlighters = highlighters;
		this.memos = memos;

		// Inflating with this as root attaches the layout's children to this host and returns this
		// same view, so tabHost and this are one object; setup() must run before any addTab.
		TabHost tabHost = (TabHost)inflate(this.context, R.layout.mor_index_list_tab, this);

		tabHost.setId(android.R.id.tabhost);
		tabHost.setup();
		
		FrameLayout tabContent = (FrameLayout)tabHost.findViewById(android.R.id.tabcontent);
		
		// TOC
		{
			// Null when there are no TOC entries; then no contents tab is added and the bookmark
			// tab becomes the first.
			View tocView = createTocView();
			if( tocView != null ) {
				tabContent.addView(tocView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

				TabHost.TabSpec spec = tabHost.newTabSpec("toc");
				spec.setIndicator(this.context.getResources().getString(R.string.mor_index_title), null);
				// The integer content is a view id looked up inside tabcontent, so it must match
				// contentsView.setId(1) in createTocView.
				spec.setContent(1);

				tabHost.addTab(spec);
			}
		}
		
		// Bookmark
		{
			View bookmarkView = inflate(this.context, R.layout.mor_index_list, null);

			ListView listView = (ListView)bookmarkView.findViewById(R.id.list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					if( listener != null ) {
						// The row position indexes bookmarks directly because the adapter rows are
						// built one per bookmark in list order.
						listener.onSelectTextPosition(bookmarks.get(position).getPosition());
					}
				}
			});
			listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
				{
					menu.setHeaderTitle(R.string.mor_bookmark_title);
					BookmarkMenuListener listener = new BookmarkMenuListener();
					menu.add(Menu.NONE, 0, Menu.NONE, R.string.mor_bookmark_context_open).setOnMenuItemClickListener(listener);
					menu.add(Menu.NONE, 1, Menu.NONE, R.string.mor_bookmark_context_remove).setOnMenuItemClickListener(listener);
				}
			});

			TextView textView = (TextView)bookmarkView.findViewById(R.id.text);
			textView.setText(this.context.getString(R.string.mor_bookmark_isnot_exist));

			// Ids 2, 3 and 4 serve both as tab content ids and as the keys the context-menu
			// listeners use to find the page again for a refresh.
			bookmarkView.setId(2);
			// This first refresh either fills the adapter or shows the empty message that was just
			// set in R.id.text.
			refreshBookmarks(bookmarkView);

			if( bookmarkView != null ) {
				tabContent.addView(bookmarkView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
				TabHost.TabSpec spec = tabHost.newTabSpec("bookmark");
				spec.setIndicator(this.context.getResources().getString(R.string.mor_bookmark_title), null);
				spec.setContent(2);
				
				tabHost.addTab(spec);
			}
		}
			
		// Highlighter
		{
			View highlighterView = inflate(this.context, R.layout.mor_index_list, null);

			ListView listView = (ListView)highlighterView.findViewById(R.id.list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					if( listener != null ) {
						listener.onSelectTextPosition(highlighters.get(position).getStartPosition());
					}
				}
			});
			listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
				{
					menu.setHeaderTitle(R.string.mor_marker_context_title);
					HighlighterMenuListener listener = new HighlighterMenuListener();
					menu.add(Menu.NONE, 0, Menu.NONE, R.string.mor_marker_context_open).setOnMenuItemClickListener(listener);
					menu.add(Menu.NONE, 1, Menu.NONE, R.string.mor_marker_context_remove).setOnMenuItemClickListener(listener);
				}
			});
			
			TextView textView = (TextView)highlighterView.findViewById(R.id.text);
			textView.setText(this.context.getString(R.string.mor_marker_isnot_exist));
			
			highlighterView.setId(3);
			refreshHighlighters(highlighterView);
			
			if( highlighterView != null ) {
				tabContent.addView(highlighterView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				
				TabHost.TabSpec spec = tabHost.newTabSpec("highlighter");
				spec.setIndicator(this.context.getResources().getString(R.string.mor_marker_title), null);
				spec.setContent(3);
				
				tabHost.addTab(spec);
			}
		}

		// Memo
		{
			View memoView = inflate(this.context, R.layout.mor_index_list, null);
			ListView listView = (ListView)memoView.findViewById(R.id.list);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if( listener != null ) {
                        listener.onSelectTextPosition(memos.get(position).getStartPosition());
                        // A memo tap reports both the start offset and the row index, in that
                        // order.
                        listener.onSelectMemoIndex(position);
                    }
				}
			});
			listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				@Override
				public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
				{
					menu.setHeaderTitle(R.string.mor_memo_context_title);
					MemoMenuListener listener = new MemoMenuListener();
					menu.add(Menu.NONE, 0, Menu.NONE, R.string.mor_memo_context_open).setOnMenuItemClickListener(listener);
					menu.add(Menu.NONE, 1, Menu.NONE, R.string.mor_memo_context_remove).setOnMenuItemClickListener(listener);
				}
			});

			TextView textView = (TextView)memoView.findViewById(R.id.text);
			textView.setText(this.context.getString(R.string.mor_memo_isnot_exist));

			memoView.setId(4);
			refreshMemos(memoView);

			if( memoView != null ) {
				tabContent.addView(memoView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

				TabHost.TabSpec spec = tabHost.newTabSpec("memo");
				spec.setIndicator(this.context.getResources().getString(R.string.mor_memo_title), null);
				spec.setContent(4);

				tabHost.addTab(spec);
			}
		}

		TabWidget tabWidget = tabHost.getTabWidget();
		int count = tabWidget.getTabCount();
		for (int i = 0; i < count; ++i) {
			View tab = tabWidget.getChildTabViewAt(i);
			if (tab != null) {
				ViewGroup.LayoutParams lp = tab.getLayoutParams();

				// Each tab indicator gets a fixed height of 64, scaled through
				// SheetPainter.applyScale.
				lp.height = SheetPainter.applyScale(64);
				tab.setLayoutParams(lp);
			}

			View textView = tab.findViewById(android.R.id.title);
			if (textView != null) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
				// Passing 0 removes the ALIGN_PARENT_BOTTOM rule, so the title is centered instead
				// of sitting at the bottom of the indicator.
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);

				textView.setLayoutParams(lp);
			}
		}

		// Restores the tab picked in an earlier panel, before the listener that records new
		// choices is attached.
		if( currentTabTag != null ) {
			tabHost.setCurrentTabByTag(currentTabTag);
		}
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) 
			{
				currentTabTag = tabId;
			}
		});
	}
	
	/**
	 * Builds the contents page: one row per TOC entry with its percentage, then one row per
	 * visible note item, plus a click handler that maps row positions back to either list. Returns
	 * null when tocEntries is null or empty.
	 */
	private View createTocView()
	{
		View contentsView = null;

		if (tocEntries != null && tocEntries.length > 0) {
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			// Example: currentPosition 500 and textLength 2000 give 25.0, shown as 25.0% by the
			// %3.1f format.
			float now = (float)currentPosition/(float)textLength*100;
			String nowStr = null;
			int nowInd = -1;

			for (int i = 0; i < tocEntries.length; ++i) {
				Map<String, String> map = new HashMap<String, String>();
				float pos = (float)tocEntries[i].textPos/(float)textLength*100;

				map.put("label", new String(tocEntries[i].label != null ? tocEntries[i].label : ""));
				map.put("position", String.format("%3.1f%%", pos));

				// The marker goes on entry i when its offset is at most currentPosition and the
				// next entry's offset is greater, or on the last entry when its offset is at most
				// currentPosition. With offsets 0, 400, 800 and currentPosition 500, entry 1 gets
				// it. Nothing is marked if currentPosition is before the first entry, and once
				// nowInd is set no later row is checked.
				if (nowInd == -1 && tocEntries[0].textPos <= currentPosition) {
					if (i + 1 >= tocEntries.length) {
						if (tocEntries[i].textPos <= currentPosition) {
							nowStr = String.format(" [いま：%3.1f%%]", now);
							map.put("now", nowStr);
							nowInd = i;
						}
					} else if (tocEntries[i].textPos <= currentPosition && (tocEntries[i + 1].textPos) > currentPosition) {
						nowStr = String.format(" [いま：%3.1f%%]", now);
						map.put("now", nowStr);
						nowInd = i;
					}
				}

				list.add(map);
			}

			// 注釈
			if (null != note) {
				// Note rows come after all TOC rows, so row p at or past tocEntries.length refers
				// to note item p - tocEntries.length; the click handler below relies on this
				// order.
				ArrayList<Note.NoteItem> noteList = note.getVisibleNoteList();
				int totalNote = noteList.size();

				for (int i = 0; i < totalNote; ++i) {
					Note.NoteItem note = noteList.get(i);
					Map<String, String> map = new HashMap<String, String>();

					map.put("label", (note.title != null ? note.title : ""));
					map.put("position", "注釈");

					list.add(map);
				}
			}

			contentsView = inflate(context, R.layout.mor_index_list, null);
			ListView listView = (ListView)contentsView.findViewById(R.id.list);
			// Rows without a now key get an empty text in that field, because SimpleAdapter binds
			// a missing value as an empty string.
			listView.setAdapter(new SimpleAdapter(context, list, R.layout.mor_index_list_item_toc,
						new String[]{"label", "position", "now"},
						new int[]{R.id.mor_contents_item_label, R.id.mor_contents_item_position, R.id.mor_contents_item_now}));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					if( listener != null ) {
						if (position < tocEntries.length) {
							listener.onSelectTextPosition(tocEntries[position].textPos);
						} else if (null != note) {
							ArrayList<Note.NoteItem> noteList = note.getVisibleNoteList();
							// The visible note list is fetched again at click time, and the bounds
							// check skips rows that have no matching item.
							if ((position - tocEntries.length) < noteList.size()) {
								Note.NoteItem noteItem = noteList.get(position - tocEntries.length); 
								listener.onSelectTextPosition(noteItem.startPointer);
							}
						}
					}
				}
			});
			if (nowInd >= 0) {
				// Scrolls so the marked entry sits at the top of the list.
				listView.setSelectionFromTop(nowInd, 0);
			}

			contentsView.setId(1);
		}

		return contentsView;
	}
	
	/**
	 * Rebuilds the bookmark page from bookmarks and keeps the scroll position, or shows the empty
	 * message when the list is empty. Called once from the constructor and again after each
	 * removal request.
	 */
	private void refreshBookmarks(View view) 
	{
		ListView listView = (ListView)view.findViewById(R.id.list);
		TextView textView = (TextView)view.findViewById(R.id.text);
		if( !bookmarks.isEmpty() ) {
			int pos = 0, top = 0;
			// Captures the first visible row and its pixel offset before the adapter is replaced,
			// so setSelectionFromTop can put the list back where it was; on the first call there
			// are no children and the list starts at the top.
			if( listView.getChildCount() > 0 ) {
				pos = listView.getFirstVisiblePosition();
				top = listView.getChildAt(0).getTop();
			}
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for( Bookmark bookmark : bookmarks ) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", bookmark.getLabel());
				int textPosition = bookmark.getPosition();
				// Offsets below textLength are in the main text and show a percentage with the
				// enclosing TOC label. Other offsets show the note title, or an empty title when
				// no note is found.
				if( textPosition < this.textLength ) {
					float position = (float) textPosition / (float) this.textLength * 100.0f;
					map.put("position", String.format("%3.1f%%", position));

					if (null != tocEntries) {
						int i = 0;
						// Advances past every entry whose offset is at most the bookmark, then
						// steps back one to the last such entry. With offsets 0, 400, 800 and a
						// bookmark at 500, the loop stops at 2 and entry 1's label is used; a
						// bookmark before the first entry ends at -1 and gets an empty label.
						while (i < tocEntries.length && bookmark.getPosition() >= tocEntries[i].textPos)
							++i;

						--i;
						if (i >= 0 && i < tocEntries.length) {
							map.put("text", tocEntries[i].label);
						} else {
							map.put("text", "");
						}
					} else {
						map.put("text", "");
					}
				} else {
					String label = "";
					if( this.note != null ) {
						Note.NoteItem noteItem = this.note.findByTextPosition(textPosition);
						if( noteItem != null ) {
							label = noteItem.title;
						}
					}
					map.put("position", "注釈：" + label);
					map.put("text", "");
				}
				list.add(map);
			}
			listView.setAdapter(new SimpleAdapter(this.context, list, R.layout.mor_index_list_item_bookmark,
					new String[] { "title", "position", "text" },
					new int[] { R.id.mor_bookmark_item_title, R.id.mor_bookmark_item_position, R.id.mor_bookmark_item_text }));
			listView.setSelectionFromTop(pos, top);
			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		} else {
			listView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same scroll-keeping rebuild as refreshBookmarks, for markers, with a color swatch, the
	 * marked text and the position in each row.
	 */
	private void refreshHighlighters(View view) 
	{
		ListView listView = (ListView)view.findViewById(R.id.list);
		TextView textView = (TextView)view.findViewById(R.id.text);
		if( !highlighters.isEmpty() ) {
			int pos = 0, top = 0;
			if( listView.getChildCount() > 0 ) {
				pos = listView.getFirstVisiblePosition();
				top = listView.getChildAt(0).getTop();
			}
			// Values are Objects so the color stays an Integer for the view binder instead of
			// being turned into text.
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for( Highlighter highlighter : highlighters ) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("color", highlighter.getColor());
				map.put("text", highlighter.getText());
				int textPosition = highlighter.getStartPosition();
				if( textPosition < this.textLength ) {
					float position = (float) textPosition / (float) this.textLength * 100.0f;
					map.put("position", String.format("%3.1f%%", position));
				} else {
					String label = "";
					if( this.note  != null ) {
						Note.NoteItem noteItem = this.note.findByTextPosition(textPosition);
						if( noteItem != null ) {
							label = noteItem.title;
						}
					}
					map.put("position", "注釈：" + label);
				}
				list.add(map);
			}
			SimpleAdapter adapter = new SimpleAdapter(this.context, list, R.layout.mor_index_list_item_marker,
					new String[] { "color", "text", "position" },
					new int[] { R.id.mor_marker_item_color, R.id.mor_marker_item_text, R.id.mor_marker_item_position});
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation) 
				{
					boolean isHandled = false;
					switch( view.getId() ) {
					case R.id.mor_marker_item_color:
						// Returns true for the color view even when this check fails, so
						// SimpleAdapter never applies its own binding to it. Every other id
						// returns false and is bound as text by SimpleAdapter.
						if( data instanceof Integer && view instanceof ColorIconView ) {
							ColorIconView iconView = (ColorIconView)view;
							iconView.setColor(((Integer)data).intValue());
						}
						isHandled = true;
						break;
						
					default:
						break;
					}
					return isHandled;
				}
			});
			listView.setAdapter(adapter);
			listView.setSelectionFromTop(pos, top);
			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		} else {
			listView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same scroll-keeping rebuild as refreshBookmarks, for memos, with label, comment, position
	 * and text in each row and no TOC lookup.
	 */
	private void refreshMemos(View view)
	{
		ListView listView = (ListView)view.findViewById(R.id.list);
		TextView textView = (TextView)view.findViewById(R.id.text);
		if( !memos.isEmpty() ) {
			int pos = 0, top = 0;
			if( listView.getChildCount() > 0 ) {
				pos = listView.getFirstVisiblePosition();
				top = listView.getChildAt(0).getTop();
			}
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for( Memo memo : memos ) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", memo.getLabel());
				map.put("content", memo.getComment());
				int textPosition = memo.getStartPosition();
				if( textPosition < this.textLength ) {
					float position = (float) textPosition / (float) this.textLength * 100.0f;
					map.put("position", String.format("%3.1f%%", position));
				} else {
					String label = "";
					if( this.note != null ) {
						Note.NoteItem noteItem = this.note.findByTextPosition(textPosition);
						if( noteItem != null ) {
							label = noteItem.title;
						}
					}
					map.put("position", "注釈：" + label);
				}
				map.put("text", memo.getText());
				list.add(map);
			}
			listView.setAdapter(new SimpleAdapter(this.context, list, R.layout.mor_index_list_item_memo,
					new String[] { "title", "content", "position", "text" },
					new int[] { R.id.mor_memo_item_title, R.id.mor_memo_item_content, R.id.mor_memo_item_position, R.id.mor_memo_item_text }));
			listView.setSelectionFromTop(pos, top);
			listView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.INVISIBLE);
		} else {
			listView.setVisibility(View.INVISIBLE);
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Until this is called, taps and menu choices are ignored, apart from the page refresh after a
	 * removal.
	 */
	public void setOnSelectIndexListener(IndexListListener listener) 
	{
		this.listener = listener;
	}
	
	/**
	 * Handles the bookmark context menu: item 0 jumps to the bookmark, and item 1 asks the
	 * listener to delete it and then rebuilds the page. menuInfo.position is the long-pressed row,
	 * which equals the bookmark index.
	 */
	private final class BookmarkMenuListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public final boolean onMenuItemClick(MenuItem item)
		{
			boolean isHandled = true;
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch( item.getItemId() ) {
			case 0:
			{
				if( listener != null ) {
					listener.onSelectTextPosition(bookmarks.get(menuInfo.position).getPosition());
				}
			}
				break;

			case 1:
			{
				if( listener != null ) {
					listener.onSelectDeleteBookmark(menuInfo.position);
				}
				// The page is found by id 2 under tabcontent. The rebuild reads this.bookmarks, so
				// the row disappears only if the listener removed it from that same list.
				View parentView = findViewById(android.R.id.tabcontent);
				if( parentView != null ) {
					View bookmarkView = parentView.findViewById(2);
					if( bookmarkView != null ) {
						refreshBookmarks(bookmarkView);
					}
				}
			}
				break;

			default:
				break;
			}
			return isHandled;
		}
	}
	
	/**
	 * Same two choices as BookmarkMenuListener, for markers; removal refreshes the page with id 3.
	 */
	private final class HighlighterMenuListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public final boolean onMenuItemClick(MenuItem item)
		{
			boolean isHandled = true;
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			switch( item.getItemId() ) {
			case 0:
			{
				if( listener != null ) {
					listener.onSelectTextPosition(highlighters.get(menuInfo.position).getStartPosition());
				}
			}
				break;

			case 1:
			{
				if( listener != null ) {
					listener.onSelectDeleteMarker(menuInfo.position);
				}
				View parentView = findViewById(android.R.id.tabcontent);
				if( parentView != null ) {
					View highlighterView = parentView.findViewById(3);
					if( highlighterView != null ) {
						refreshHighlighters(highlighterView);
					}
				}
			}
				break;

			default:
				break;
			}
			return isHandled;
		}
	}

    /**
     * Opening a memo reports the start offset and then the memo index, like a row tap; removal
     * refreshes the page with id 4.
     */
    private final class MemoMenuListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public final boolean onMenuItemClick(MenuItem item)
        {
            boolean isHandled = true;
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            switch( item.getItemId() ) {
                case 0:
                {
                    if( listener != null ) {
                        listener.onSelectTextPosition(memos.get(menuInfo.position).getStartPosition());
                        listener.onSelectMemoIndex(menuInfo.position);
                    }
                }
                    break;
                case 1:
                {
                    if( listener != null ) {
                        listener.onSelectDeleteMemo(menuInfo.position);
                    }
                    View parentView = findViewById(android.R.id.tabcontent);
                    if( parentView != null ) {
                        View memoView = parentView.findViewById(4);
                        if( memoView != null ) {
                            refreshMemos(memoView);
                        }
                    }
                }
                    break;
                default:
                    break;
            }
            return isHandled;
        }
    }
}
