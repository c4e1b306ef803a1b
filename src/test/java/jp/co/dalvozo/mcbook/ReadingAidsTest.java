/*
 * Robolectric tests that drive MainActivity on a small EPUB with simulated touches, button clicks
 * and dialog presses, then check the rows stored through Bookmarks, Markers and Memos, the toasts
 * shown, and pixels drawn on the sheet view. Each test calls start first; it fills the controller,
 * activity, sheet and engine fields that every helper after it reads. Text positions count two per
 * character: "Chapter One" starts at 10, so h is 12 and e is 20. Gesture helpers reset downTime so
 * that all events of one gesture share it, and they settle the looper before the test checks
 * anything.
 */
package jp.co.dalvozo.mcbook;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mcbook.provider.Markers;
import jp.co.dalvozo.mcbook.provider.Memos;
import jp.co.dalvozo.mcbook.widget.ISheetController;
import jp.co.dalvozo.mcbook.widget.SheetView;
import jp.co.dalvozo.mcbook.widget.TableView;
import jp.co.dalvozo.mcbook.widget.TopLayerView;
import jp.co.dalvozo.mecl.Bookform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Selection, bookmarks, markers, memos, the index list, history and the auto bookmark, behind the
 * licence check, on the tiny EPUB 2 book (horizontal): "Chapter One" runs from position 10 to 30
 * (h at 12, e at 20, O at 26), the link "the section" starts at 114, and the section at 318 is on
 * sheet 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingAidsTest {
	/**
	 * Content directory passed to every provider call and to the table source; the same value must
	 * be used for writes and reads or the lookups find nothing.
	 */
	private static final String DIR = "0001";
	/**
	 * Colour of the rows addRows writes; picker item 2 draws this same colour, as the marker test
	 * checks.
	 */
	private static final int MARKER_COLOR = 0xFFF4E767;
	/**
	 * Colour a selected character is drawn in, sampled through pixel.
	 */
	private static final int SELECTION_COLOR = 0xFF0060FF;


	/** ContentDatabase keeps its handles in statics, so rows outlive a test: each test uses its own id. */
	private final String id = "aids" + System.nanoTime();
	/**
	 * Set again by each start call; the pause test starts three activities one after another on
	 * these same fields.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SheetView sheet;
	private MeCLWrapper engine;
	/**
	 * Down time shared by every event of the current gesture; touch adds its offset to this value.
	 */
	private long downTime;

	// ---- jobs ----

	@Test
	public void longPressSelectsDraggingTheEndShowsTheFullMenuAndATapOutsideClears() throws Exception {
		// A long press on one character offers bookmark and memo only; marker, honbun and web need
		// a range, which dragEnd makes.
		start(BehindCheck.epub(2), false);
		longPress(12);
		assertTrue(shown(R.id.mor_select_menu_bookmark) && shown(R.id.mor_select_menu_memo));
		assertFalse(shown(R.id.mor_select_menu_marker) || shown(R.id.mor_select_menu_honbun));
		dragEnd(12, 20);
		for (int id : new int[] { R.id.mor_select_menu_bookmark, R.id.mor_select_menu_marker, R.id.mor_select_menu_memo,
				R.id.mor_select_menu_honbun, R.id.mor_select_menu_web }) {
			assertTrue(shown(id));
		}
		// Position 16 (p) lies inside the range 12–20, so its pixel is drawn in the selection
		// colour.
		assertEquals(SELECTION_COLOR, pixel(16));
		// A tap away from the text clears the selection: the menu hides and the pixel at 16 is
		// back to white.
		tap(160, 420);
		assertFalse(shown(R.id.mor_select_menu_bookmark));
		assertEquals(0xFFFFFFFF, pixel(16));
	}

	@Test
	public void longPressInTheTableWindowSelectsAtTheTablesPositionInTheBook() throws Exception {
		start(book("ch1", "<h1>Chapter One</h1><table><tr><td>Alpha</td><td>Beta</td></tr></table>"), false);
		// The engine counts two positions per character, so the character index of "Alpha" times 2
		// gives its position in the book.
		int alpha = 2 * engine.getContentSubstring(0, 200).indexOf("Alpha");
		int[] range = new int[2];
		// Fills range with the start and end of the table's source in the book text; the returned
		// cell is wrapped in a Bookform below.
		int[] cell = engine.getTableTextNoFromPos(1, area(alpha).centerX(), area(alpha).centerY(), range);
		// What onTableEvent and loadTableContent build, with an engine made behind the check.
		TableView table = new TableView(activity);
		// Listener class used as it stands; the activity itself takes text events so the selection
		// menu can open.
		table.setOnSheetEventListener(new MainActivity$49(activity));
		table.setOnTextEventListener(activity);
		FrameLayout frame = new FrameLayout(activity);
		((FrameLayout) activity.findViewById(R.id.mor_main_float_window_layer)).addView(frame, new FrameLayout.LayoutParams(288, 288));
		frame.addView(table, new FrameLayout.LayoutParams(288, 288));
		TopLayerView top = new TopLayerView(activity);
		frame.addView(top, new FrameLayout.LayoutParams(288, 288));
		table.setTopLayerView(top);
		activity.tableView = table;
		MeCLWrapper tableEngine = BehindCheck.wrapper(activity.contentPath, 288, 288, 160);
		tableEngine.updateDisplaySize(288, 288);
		table.setMeCLWrapper(tableEngine);
		// The table markup is cut at range and closed with "</TABLE>"; range[0] - 2 is the offset
		// used to map table positions back to book positions.
		table.setTableSource(DIR, engine.getContentSubstring(range[0], range[1]) + "</TABLE>", range[0] - 2, alpha, new Bookform(cell), 160);
		BehindCheck.settle();
		// Inverse of that offset: a book position alpha becomes alpha - range[0] + 2 in the table
		// engine, e.g. alpha 120 with range[0] 100 gives 22.
		Rect r = tableEngine.getTextRangeArea(alpha - range[0] + 2, alpha - range[0] + 2, null)[0];
		// Engine coordinates are scaled by the table's zoom and shifted by its scroll to give view
		// coordinates for the touch.
		float x = r.centerX() * table.getScale() - table.getScrollPos().x;
		float y = r.centerY() * table.getScale() - table.getScrollPos().y;
		downTime = SystemClock.uptimeMillis();
		touch(table, MotionEvent.ACTION_DOWN, x, y, 0);
		// Holding the finger down for 1000 ms of looper time lets the long-press timeout fire
		// before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(table, MotionEvent.ACTION_UP, x, y, 1000);
		BehindCheck.settle();
		assertTrue(shown(R.id.mor_select_menu_bookmark));
		click(R.id.mor_select_menu_bookmark);
		press(dialog(), BUTTON_POSITIVE);
		// The bookmark is stored at the book position alpha, not at the table-local position,
		// which shows the offset was mapped back.
		assertEquals(alpha, Bookmarks.getBookmarks(activity, id, DIR).get(0).getPosition());
	}

	@Test
	public void bookmarksAreAddedFromTheMenuAtThePageHeadAndFromTheSelection() throws Exception {
		start(BehindCheck.epub(2), false);
		click(R.id.mor_btn_add_bookmark);
		EditText label = input(dialog());
		// The default label is the current date and time as digits in yyyy/MM/dd HH:mm form.
		assertTrue(label.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		press(dialog(), BUTTON_POSITIVE);
		longPress(26);
		click(R.id.mor_select_menu_bookmark);
		input(dialog()).setText("two");
		press(dialog(), BUTTON_POSITIVE);
		assertEquals("しおりを登録しました", ShadowToast.getTextOfLatestToast());
		List<Bookmark> rows = Bookmarks.getBookmarks(activity, id, DIR);
		assertEquals(2, rows.size());
		// The menu bookmark takes the page head, 10; the selection bookmark takes the pressed
		// character, 26 (O).
		assertEquals(10, rows.get(0).getPosition());
		assertEquals(26, rows.get(1).getPosition());
		assertEquals("two", rows.get(1).getLabel());
	}

	@Test
	public void markerIsPickedDrawnRecolouredAndDeleted() throws Exception {
		start(BehindCheck.epub(2), false);
		longPress(12);
		dragEnd(12, 20);
		click(R.id.mor_select_menu_marker);
		assertFalse(shown(R.id.mor_marker_menu_delete));
		// Picking a colour for a new selection creates the marker; its stored text "hapte" covers
		// positions 12 through 20 inclusive.
		pickColour(2);
		Highlighter row = Markers.getMarkers(activity, id, DIR).get(0);
		assertEquals(12, row.getStartPosition());
		assertEquals(20, row.getEndPosition());
		assertEquals("hapte", row.getText());
		assertEquals(MARKER_COLOR, pixel(14));
		// Tapping an existing marker reopens the colour menu, now with delete; picking colour 4
		// then recolours instead of adding.
		tapAt(14);
		assertTrue(shown(R.id.mor_marker_menu_delete));
		pickColour(4);
		assertEquals("マーカーの色を変更しました", ShadowToast.getTextOfLatestToast());
		assertEquals(0xFF8DC6F3, Markers.getMarkers(activity, id, DIR).get(0).getColor());
		assertEquals(0xFF8DC6F3, pixel(14));
		tapAt(14);
		click(R.id.mor_marker_menu_delete);
		// With its last row gone the provider returns null, not an empty list.
		assertNull(Markers.getMarkers(activity, id, DIR));
		assertEquals(0xFFFFFFFF, pixel(14));
	}

	@Test
	public void memoIsAddedDrawnEditedFromASecondMemoAndRemovedAfterConfirmation() throws Exception {
		start(BehindCheck.epub(2), false);
		longPress(12);
		dragEnd(12, 20);
		click(R.id.mor_select_menu_memo);
		assertEquals("hapte", ((TextView) dialog().findViewById(R.id.mor_memo_dialog_text)).getText().toString());
		((EditText) dialog().findViewById(R.id.mor_memo_dialog_comment)).setText("first");
		press(dialog(), BUTTON_POSITIVE);
		Memo row = Memos.getMemos(activity, id, DIR).get(0);
		assertEquals("hapte", row.getText());
		assertEquals("first", row.getComment());
		int mark = pixel(14);
		// The memo mark is bluish: the blue channel must exceed the red channel by more than 0x40.
		assertTrue((mark & 0xFF) > ((mark >> 16) & 0xFF) + 0x40);

		// A second memo at the same position first asks about the duplicate; confirming opens the
		// existing memo, so the edit replaces its comment and the count stays 1.
		longPress(12);
		click(R.id.mor_select_menu_memo);
		assertEquals(activity.getString(R.string.mor_alert_duplicate_memo_position), shadowOf(dialog()).getMessage());
		press(dialog(), BUTTON_POSITIVE);
		assertEquals("first", ((EditText) dialog().findViewById(R.id.mor_memo_dialog_comment)).getText().toString());
		((EditText) dialog().findViewById(R.id.mor_memo_dialog_comment)).setText("second");
		press(dialog(), BUTTON_POSITIVE);
		assertEquals(1, Memos.getMemos(activity, id, DIR).size());
		assertEquals("second", Memos.getMemos(activity, id, DIR).get(0).getComment());

		// Tapping the memo opens it; negative closes it, while neutral asks to confirm removal,
		// and only positive on that question deletes the row.
		tapAt(14);
		press(dialog(), BUTTON_NEGATIVE);
		tapAt(14);
		press(dialog(), BUTTON_NEUTRAL);
		assertEquals(activity.getString(R.string.mor_alert_confirm_remove_memo), shadowOf(dialog()).getMessage());
		press(dialog(), BUTTON_NEGATIVE);
		assertNotNull(Memos.getMemos(activity, id, DIR));
		press(dialog(), BUTTON_NEUTRAL);
		press(dialog(), BUTTON_POSITIVE);
		assertNull(Memos.getMemos(activity, id, DIR));
		assertEquals(0xFFFFFFFF, pixel(14));
	}

	@Test
	public void indexListMarksTheCurrentEntryJumpsAndDeletesOnLongPress() throws Exception {
		// Writes bookmarks at 10 and 12, markers 12–14 and 16–18, and memos m0 at 10 and m1 at 12
		// before the activity starts.
		addRows(2, 2, 2);
		start(BehindCheck.epub(2), false);
		TabHost tabs = openIndex();
		// The tabs are used as contents (0), bookmarks (1), markers (2) and memos (3).
		assertEquals(4, tabs.getTabWidget().getTabCount());
		ListView toc = list(tabs, 0);
		assertEquals(2, toc.getCount());
		// Only the entry holding the current page carries the "now" key.
		assertTrue(((Map<?, ?>) toc.getItemAtPosition(0)).containsKey("now"));
		assertFalse(((Map<?, ?>) toc.getItemAtPosition(1)).containsKey("now"));
		shadowOf(toc).performItemClick(1);
		assertFalse(tabs.isShown());
		assertEquals(2, engine.getSheetNoFromTextNo(sheet.getController().getTextPositionHead()));

		tabs = openIndex();
		// Item 1 of a bookmark's context menu deletes it; removing row 1 leaves b0, and the shown
		// list shrinks to one row.
		contextItem(list(tabs, 1), 1, 1);
		assertEquals("しおりを削除しました", ShadowToast.getTextOfLatestToast());
		List<Bookmark> rows = Bookmarks.getBookmarks(activity, id, DIR);
		assertEquals(1, rows.size());
		assertEquals("b0", rows.get(0).getLabel());
		assertEquals(1, list(tabs, 1).getCount());

		// Item 0 of a marker's menu jumps; the marker at 12 is on the first sheet, whose head is
		// 10.
		contextItem(list(tabs, 2), 0, 0);
		assertFalse(tabs.isShown());
		assertEquals(10, sheet.getController().getTextPositionHead());

		tabs = openIndex();
		// Moving away to 318 on sheet 2 first shows that the memo click jumps back to 10 as well
		// as opening m1's dialog.
		sheet.getController().jumpByTextPosition(318);
		BehindCheck.settle();
		shadowOf(list(tabs, 3)).performItemClick(1);
		assertEquals(10, sheet.getController().getTextPositionHead());
		assertEquals("m1", ((EditText) dialog().findViewById(R.id.mor_memo_dialog_label)).getText().toString());
	}

	@Test
	public void linkSearchAndSliderAddHistoryThatBackAndForwardWalk() throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			lines.append("<p>Line ").append(i).append(".</p>");
		}
		// Forty lines make the second chapter span several sheets, so each move below lands on a
		// different sheet.
		start(book("ch2", "<h1>Chapter Two</h1><h2 id=\"sec\">Section</h2>" + lines), false);
		View back = activity.findViewById(R.id.mor_bottom_menu_page_controll_back);
		View forward = activity.findViewById(R.id.mor_bottom_menu_page_controll_forward);
		// Position 116 falls inside the link "the section" (from 114), which jumps to the section
		// on sheet 2.
		tapAt(116);
		assertEquals(2, sheetNo());
		// A tap near the right edge turns forward to sheet 3; the centre tap that follows comes
		// before the search button is clicked.
		tap(310, 235);
		assertEquals(3, sheetNo());
		tap(160, 235);
		click(R.id.mor_btn_search);
		assertTrue(shown(R.id.mor_search));
		// Jumps to the book's end while search is shown; the two BACK events then close search and
		// leave the page there.
		sheet.getController().jumpByTextPosition(sheet.getController().getLastTextPosition());
		BehindCheck.settle();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		BehindCheck.settle();
		assertFalse(shown(R.id.mor_search));
		int last = sheetNo();
		tap(160, 235);
		View slider = activity.findViewById(R.id.mor_page_selector);
		downTime = SystemClock.uptimeMillis();
		// A short first move, then a drag to the slider's left end, picks sheet 1.
		touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2, slider.getHeight() / 2, 0);
		touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() / 2 - 20, slider.getHeight() / 2, 50);
		touch(slider, MotionEvent.ACTION_MOVE, 0, slider.getHeight() / 2, 80);
		touch(slider, MotionEvent.ACTION_UP, 0, slider.getHeight() / 2, 100);
		BehindCheck.settle();
		assertEquals(1, sheetNo());
		// Back visits the earlier sheets in reverse, the last sheet, 3, 2, then 1, and is disabled
		// after that; forward returns to 2.
		for (int expected : new int[] { last, 3, 2, 1 }) {
			assertTrue(back.isEnabled());
			click(back.getId());
			assertEquals(expected, sheetNo());
		}
		assertFalse(back.isEnabled());
		click(forward.getId());
		assertEquals(2, sheetNo());
	}

	@Test
	public void pageHeadIsSavedOnPauseAndRestoredUnlessReadFromTop() throws Exception {
		File book = BehindCheck.epub(2);
		start(book, false);
		sheet.getController().jumpByTextPosition(318);
		BehindCheck.settle();
		controller.pause().stop().destroy();
		// Pausing saves the page head, not the jumped-to position: 318 is on the sheet that starts
		// at 258.
		assertEquals(258, Bookmarks.loadAutoBookmark(activity, id, DIR).getPosition());
		start(book, false);
		assertEquals(258, sheet.getController().getTextPositionHead());
		controller.pause().stop().destroy();
		// Reading from the top ignores the saved auto bookmark and opens at 10.
		start(book, true);
		assertEquals(10, sheet.getController().getTextPositionHead());
	}

	// ---- rules ----

	@Test
	public void atMostTenBookmarksAndFiftyMarkers() throws Exception {
		// Fills both lists to their limits: 10 bookmarks and 50 markers.
		addRows(10, 50, 0);
		start(BehindCheck.epub(2), false);
		Dialog before = ShadowDialog.getLatestDialog();
		click(R.id.mor_btn_add_bookmark);
		// At the limit no bookmark dialog opens (the latest dialog is unchanged); a toast is shown
		// and the counts stay at 10 and 50.
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertEquals("しおりは10件まで登録できます", ShadowToast.getTextOfLatestToast());
		longPress(12);
		dragEnd(12, 20);
		click(R.id.mor_select_menu_marker);
		pickColour(0);
		assertEquals("マーカーは50件まで登録できます", ShadowToast.getTextOfLatestToast());
		assertEquals(10, Bookmarks.getBookmarks(activity, id, DIR).size());
		assertEquals(50, Markers.getMarkers(activity, id, DIR).size());
	}

	@Test
	public void labelsAndCommentsAreCutToTheirLengthsAndAnEmptyCommentIsRefused() throws Exception {
		start(BehindCheck.epub(2), false);
		// Two hundred x characters, longer than either field allows.
		String longText = new String(new char[200]).replace('\0', 'x');
		click(R.id.mor_btn_add_bookmark);
		EditText label = input(dialog());
		label.setText(longText);
		// The fields cut input to 20 characters for labels and 140 for the comment.
		assertEquals(20, label.length());
		press(dialog(), BUTTON_NEGATIVE);
		assertNull(Bookmarks.getBookmarks(activity, id, DIR));
		longPress(12);
		click(R.id.mor_select_menu_memo);
		AlertDialog memo = dialog();
		EditText memoLabel = (EditText) memo.findViewById(R.id.mor_memo_dialog_label);
		EditText comment = (EditText) memo.findViewById(R.id.mor_memo_dialog_comment);
		memoLabel.setText(longText);
		comment.setText(longText);
		assertEquals(20, memoLabel.length());
		assertEquals(140, comment.length());
		comment.setText("");
		// An empty comment brings an alert instead of saving, so no memo row exists.
		press(memo, BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.mor_memo_contents_is_empty), shadowOf(dialog()).getMessage());
		assertNull(Memos.getMemos(activity, id, DIR));
	}

	@Test
	public void indexListDeletesMarkersAndMemosByTheirIndex() throws Exception {
		// With addRows(0, 2, 2), deleting marker row 0 leaves the one at 16 and deleting memo row
		// 1 leaves m0.
		addRows(0, 2, 2);
		start(BehindCheck.epub(2), false);
		TabHost tabs = openIndex();
		contextItem(list(tabs, 2), 0, 1);
		contextItem(list(tabs, 3), 1, 1);
		assertEquals(1, Markers.getMarkers(activity, id, DIR).size());
		assertEquals(16, Markers.getMarkers(activity, id, DIR).get(0).getStartPosition());
		assertEquals(1, Memos.getMemos(activity, id, DIR).size());
		assertEquals("m0", Memos.getMemos(activity, id, DIR).get(0).getLabel());
	}

	@Test
	public void historyKeepsOnlyPositionsOnAnotherSheetAndMovesBetweenSheets() throws Exception {
		start(BehindCheck.epub(2), false);
		ISheetController history = sheet.getController();
		// Positions 10 and 20 are both on sheet 1, so no back step exists yet; 318 and 330 are on
		// sheet 2.
		history.addHistory(10);
		history.addHistory(20);
		assertFalse(history.canBackHistory());
		history.addHistory(318);
		history.addHistory(330);
		history.backHistory();
		BehindCheck.settle();
		assertEquals(1, sheetNo());
		// Only one step back is possible: entries on the same sheet are not kept apart.
		assertFalse(history.canBackHistory());
		history.forwardHistory();
		BehindCheck.settle();
		assertEquals(2, sheetNo());
		history.backHistory();
		// Adding 12, on the sheet already shown, keeps the forward entry; adding 330 on another
		// sheet drops it.
		history.addHistory(12);
		assertTrue(history.canForwardHistory());
		history.addHistory(330);
		assertFalse(history.canForwardHistory());
	}

	// ---- helpers ----

	private void start(File book, boolean readFromTop) throws Exception {
		// The intent carries the book, the per-test id and whether to read from the top.
		controller = BehindCheck.start(BehindCheck.intent(book, id, readFromTop));
		activity = controller.get();
		sheet = activity.sheetView;
		engine = MCBookApplication.getInstance().getMeclWrapper();
		// The first-run instruction dialog, if shown, is dismissed so later dialog lookups find
		// the test's own dialogs.
		if (activity.isShowingInitInstruction()) {
			press(dialog(), BUTTON_POSITIVE);
		}
	}

	/** The tiny EPUB 2 book with the chapter's body replaced. */
	private static File book(String chapter, String body) throws Exception {
		// Written to the cache under the chapter name, so a later call with the same name replaces
		// the file.
		return new TinyEpub(2).put("OEBPS/" + chapter + ".xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head><body>" + body + "</body></html>")
				.writeTo(new File(RuntimeEnvironment.getApplication().getCacheDir(), chapter + ".epub"));
	}

	/** Rows as the viewer writes them: bookmarks b0.., markers on 12+4i, memos m0.. on 10+2i. */
	private void addRows(int bookmarks, int markers, int memos) throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Loops up to the largest count and writes each kind only while its own count lasts; the 2
		// ms sleep keeps each iteration's rows apart in time.
		for (int i = 0; i < Math.max(bookmarks, Math.max(markers, memos)); i++) {
			Thread.sleep(2);
			if (i < bookmarks) {
				Bookmarks.addBookmark(context, id, DIR, new Bookmark(10 + 2 * i, "b" + i));
			}
			if (i < markers) {
				Markers.addMarker(context, id, DIR, new Highlighter(12 + 4 * i, 14 + 4 * i, MARKER_COLOR, "k" + i));
			}
			if (i < memos) {
				Memos.addMemo(context, id, DIR, new Memo(10 + 2 * i, 12 + 2 * i, "t" + i, "m" + i, "c" + i));
			}
		}
	}

	private int sheetNo() {
		// Sheet number of the current page head, as the engine maps text to sheets.
		return engine.getSheetNoFromTextNo(sheet.getController().getTextPositionHead());
	}

	private Rect area(int position) {
		return engine.getTextRangeArea(position, position, null)[0];
	}

	private void touch(View view, int action, float x, float y, long at) {
		// Event time is downTime plus the offset, so the gesture's timing is exact regardless of
		// the real clock.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, x, y, 0));
	}

	private void longPress(int position) throws Exception {
		Rect r = area(position);
		downTime = SystemClock.uptimeMillis();
		touch(sheet, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
		// The long-press timeout fires within this idle while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(sheet, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 1000);
		BehindCheck.settle();
	}

	/** Drags the selection's end from the right edge of from to the character at to. */
	private void dragEnd(int from, int to) throws Exception {
		Rect e = area(from);
		Rect t = area(to);
		downTime = SystemClock.uptimeMillis();
		// Pressing at the right edge of the start character grabs the selection's end; a 5-pixel
		// move starts the drag before it goes to the target.
		touch(sheet, MotionEvent.ACTION_DOWN, e.right, e.centerY(), 0);
		touch(sheet, MotionEvent.ACTION_MOVE, e.right + 5, e.centerY(), 30);
		touch(sheet, MotionEvent.ACTION_MOVE, t.centerX(), t.centerY(), 60);
		touch(sheet, MotionEvent.ACTION_UP, t.centerX(), t.centerY(), 90);
		BehindCheck.settle();
	}

	private void tap(int x, int y) throws Exception {
		downTime = SystemClock.uptimeMillis();
		touch(sheet, MotionEvent.ACTION_DOWN, x, y, 0);
		touch(sheet, MotionEvent.ACTION_UP, x, y, 50);
		// Advances the looper 400 ms after the release so that work the tap posts with a delay
		// runs before settling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		BehindCheck.settle();
	}

	private void tapAt(int position) throws Exception {
		tap(area(position).centerX(), area(position).centerY());
	}

	/** The sheet view's pixel at the top middle of the character at position. */
	private int pixel(int position) {
		Bitmap bitmap = Bitmap.createBitmap(sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
		sheet.draw(new Canvas(bitmap));
		Rect r = area(position);
		return bitmap.getPixel(r.centerX(), r.top + 3);
	}

	private boolean shown(int id) {
		View view = activity.findViewById(id);
		// Null when the id is not in the current layout, which counts as not shown.
		return view != null && view.isShown();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		BehindCheck.settle();
	}

	private void pickColour(int index) throws Exception {
		GridView picker = (GridView) activity.findViewById(R.id.mor_color_picker);
		assertTrue(picker.isShown());
		// Clicks the picker's child at index, passing index as both position and id.
		picker.performItemClick(picker.getChildAt(index), index, index);
		BehindCheck.settle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialog's text field (the bookmark label's has no id). */
	private static EditText input(AlertDialog dialog) {
		// Searches the dialog's view tree, since the bookmark label field can't be found by id.
		return (EditText) find(dialog.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first EditText met, or null when the tree has none.
	 */
	private static View find(View view) {
		if (view instanceof EditText) {
			return view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = find(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void press(AlertDialog dialog, int button) throws Exception {
		dialog.getButton(button).performClick();
		BehindCheck.settle();
	}

	private TabHost openIndex() throws Exception {
		click(R.id.mor_btn_show_index);
		Dialog index = ShadowDialog.getLatestDialog();
		assertTrue(index.isShowing());
		// The index dialog hosts a TabHost under the standard tabhost id.
		return (TabHost) index.findViewById(android.R.id.tabhost);
	}

	/** Shows the tab (as a tap on it does) and returns its list. */
	private static ListView list(TabHost tabs, int tab) throws Exception {
		tabs.getTabWidget().getChildTabViewAt(tab).performClick();
		BehindCheck.settle();
		// The list is looked up in the tab's current view, so the tab must be shown first.
		return (ListView) tabs.getCurrentView().findViewById(R.id.list);
	}

	/** Long-presses the list's row and picks the item of the context menu it offers. */
	private static void contextItem(ListView list, int row, int item) throws Exception {
		Dialog index = ShadowDialog.getLatestDialog();
		// The long press must be handled, and the dialog it opens must differ from the index
		// dialog, or no context menu appeared.
		assertTrue(list.getChildAt(row).performLongClick());
		AlertDialog menu = dialog();
		assertNotEquals(index, menu);
		shadowOf(menu.getListView()).performItemClick(item);
		BehindCheck.settle();
	}
}
