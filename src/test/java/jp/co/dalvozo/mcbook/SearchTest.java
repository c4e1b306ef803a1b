/*
 * Tests, under Robolectric with native graphics, full-text search in the book and web search of a
 * selection, each starting the reader through BehindCheck. tryBook imports a small EPUB and writes
 * section, note and running-head tables keyed by byte positions in the composed UTF-16LE text. It
 * then shows the content again through onActivityResult so the tables apply. search fills the
 * panel's field and fires the keyboard's search action, and select long-presses and drags over the
 * start of the text to make a selection. The tests check the hit list, the jumps, the note popup,
 * the reset on a newly shown content, and the URLs sent to the browser.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Full-text search in the book (SearchView) and web search of a selection, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	/**
	 * Format template for the default engine: %s receives the URL-encoded selection, and the tests
	 * compare the started intent's data with it.
	 */
	private static final String GOOGLE = "http://www.google.co.jp/m/search?q=%s&ie=UTF-8&oe=UTF-8&hl=ja";

	/**
	 * "cat" twice in the main text (under the running heads "One" and "Two", a page apart) and once
	 * in the note after it; section.tbl, note.tbl and hashira.tbl are written from the imported text,
	 * then the content is shown again as a content list's choice shows it.
	 */
	private static MainActivity tryBook() throws Exception {
		// %s receives each chapter's body markup.
		String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>%s</body></html>";
		File books = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books");
		books.mkdirs();
		// new char[40] holds 40 NUL characters, so the replace yields "Zz " 40 times, 120
		// characters of filler. The filler puts the second "cat" on page 2, which the jump check
		// (page i + 1) relies on.
		File book = new TinyEpub(3).put("OEBPS/ch1.xhtml", String.format(page, "<h1>One</h1><p>A cat sat.</p><p>"
				+ new String(new char[40]).replace("\0", "Zz ") + "</p><h2>Two</h2><p>The cat ran.</p>"))
				.put("OEBPS/ch2.xhtml", String.format(page, "<p id=\"sec\">Note: a cat is an animal.</p>")).writeTo(new File(books, "try.epub"));
		MainActivity activity = BehindCheck.start(BehindCheck.intent(book, "try", false)).get();
		File info = new File(activity.contentPath, "0001/Info");
		String text = new String(Files.readAllBytes(new File(activity.contentPath, "0001/Text/aText.dat").toPath()), StandardCharsets.UTF_16LE);
		// Positions are bytes, two per UTF-16LE character. If the marker stood at character 100,
		// note would be 200, and the main section would end at 198, the last character before the
		// marker.
		int note = 2 * text.indexOf("<PAGE />");
		table(new File(info, "section.tbl"), "main\t0\t" + (note - 2), "note\t" + (note - 2) + "\t" + (2 * text.length() - 2));
		// The note row gives name, start, end, headline and a trailing 0; the headline appears in
		// the hit list as "注釈：Cat".
		table(new File(info, "note.tbl"), "n1\t" + note + "\t" + 2 * text.length() + "\tCat\t0");
		// The heads start at the composed heading tags, so hits before <H2> show "One" and later
		// ones "Two".
		table(new File(info, "hashira.tbl"), "One\t" + 2 * text.indexOf("<H1>"), "Two\t" + 2 * text.indexOf("<H2>"));
		// Request code 1 with content 0 shows the content again, as a content list's choice does,
		// after the tables were written.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("content", 0));
		BehindCheck.settle();
		return activity;
	}

	private static void table(File file, String... rows) throws Exception {
		// A BOM, the version line and a single header line come before the rows, each ended by
		// CRLF.
		Files.write(file.toPath(), ("\uFEFF2.0.400.200\r\nlabel\r\n" + String.join("\r\n", rows) + "\r\n").getBytes(StandardCharsets.UTF_16LE));
	}

	/** Types the word into the panel and presses the keyboard's search key. */
	private static ListView search(MainActivity activity, String word) throws Exception {
		TextView field = activity.findViewById(R.id.mor_search_word);
		field.setText(word);
		// The list is returned unsettled; callers settle before reading its rows.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return activity.findViewById(R.id.mor_search_result_list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Long-presses the book's first character and drags to the end of its line: the select menu shows. */
	private static String select(MainActivity activity) throws Exception {
		// The first rectangle of text positions 0 to 40; the touch runs down its centre column, 5
		// pixels inside its top and bottom.
		Rect r = MCBookApplication.getInstance().getMeclWrapper().getTextRangeArea(0, 40, null)[0];
		long t = SystemClock.uptimeMillis();
		// Settling after the down lets the posted long-press work run before the move, which is
		// stamped 1.1 s after the down.
		activity.sheetView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.top + 5, 0));
		BehindCheck.settle();
		activity.sheetView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, r.centerX(), r.bottom - 5, 0));
		activity.sheetView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, r.centerX(), r.bottom - 5, 0));
		BehindCheck.settle();
		return activity.sheetView.getController().getSelectedText();
	}

	@Test
	public void searchListsEveryHitAndJumpsToTheChosenOne() throws Exception {
		MainActivity activity = tryBook();
		activity.findViewById(R.id.mor_btn_search).performClick();
		ListView list = search(activity, "cat");
		BehindCheck.settle();
		assertTrue(activity.searchView.isShown());
		// The count line reads "3件見つかりました": two hits in the main text and one in the note.
		assertEquals("3件見つかりました", text(activity, R.id.mor_search_hit_count));
		assertTrue(activity.findViewById(R.id.mor_search_distribution).isShown());
		// Each row shows its index, its running head (or the note label) and a preview starting at
		// the hit.
		String[][] shown = { { "1", "One", "cat sat." }, { "2", "Two", "cat ran." }, { "3", "注釈：Cat", "cat is an animal." } };
		for (int i = 0; i < 3; i++) {
			View item = list.getChildAt(i);
			assertArrayEquals(shown[i], new String[] { text(item, R.id.mor_search_result_list_item_index),
					text(item, R.id.mor_search_result_list_item_headline), text(item, R.id.mor_search_result_list_item_preview) });
		}
		// Hit 2 comes first and hit 1 second, so the second jump has to go back a page.
		for (int i : new int[] { 1, 0 }) {
			Map<?, ?> hit = (Map<?, ?>) list.getItemAtPosition(i);
			list.performItemClick(list.getChildAt(i), i, i);
			BehindCheck.settle();
			int[] range = new int[2];
			assertEquals("cat", activity.sheetView.getController().getSelectedText(range));
			// The selection covers exactly the start and end stored in the hit's map.
			assertArrayEquals(new int[] { (Integer) hit.get("start"), (Integer) hit.get("end") }, range);
			assertEquals(i + 1, activity.sheetView.getController().getPageNumber());
			// The search key reopens the panel with the last results still listed.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
			assertEquals(3, list.getCount());
		}
		// The note's hit opens the note popup, whose own engine the licence check refuses.
		list.performItemClick(list.getChildAt(2), 2, 2);
		BehindCheck.settle();
		assertTrue(activity.floatWindow.isShown());
		assertEquals(102, shadowOf(activity).getResultCode());

		activity.findViewById(R.id.mor_btn_search).performClick();
		// With no hit, the distribution bar is hidden. An empty word leaves the count line blank
		// rather than showing "0件".
		assertEquals(0, search(activity, "dog").getCount());
		assertEquals("0件見つかりました", text(activity, R.id.mor_search_hit_count));
		assertFalse(activity.findViewById(R.id.mor_search_distribution).isShown());
		assertEquals(0, search(activity, "").getCount());
		assertEquals("", text(activity, R.id.mor_search_hit_count));
	}

	@Test
	public void aContentShownResetsTheSearchOpenedFromASelection() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(BehindCheck.epub(3), "id", false)).get();
		String selected = select(activity);
		// The "honbun" item searches the body for the selected text and fills the field with it.
		activity.findViewById(R.id.mor_select_menu_honbun).performClick();
		assertTrue(activity.searchView.isShown());
		assertEquals(selected, text(activity, R.id.mor_search_word));
		ListView list = activity.findViewById(R.id.mor_search_result_list);
		assertTrue(list.getCount() > 0);
		// Showing a content clears the word and empties the same list instance read earlier.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("content", 0));
		BehindCheck.settle();
		assertEquals("", text(activity, R.id.mor_search_word));
		assertEquals(0, list.getCount());
	}

	@Test
	public void webSearchOpensTheSelectionInTheBrowser() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(BehindCheck.epub(3), "id", false)).get();
		String selected = select(activity);
		// The drag selects these ten characters from the first line.
		assertEquals("Chapter On", selected);
		activity.findViewById(R.id.mor_select_menu_web).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(String.format(GOOGLE, URLEncoder.encode(selected, "UTF-8")), intent.getDataString());
	}

	@Test
	public void webSearchTakesUpTo100CharactersIntoTheChosenEngine() throws Exception {
		MainActivity activity = BehindCheck.start(BehindCheck.intent(BehindCheck.epub(3), "id", false)).get();
		// 100 copies of one character, exactly at the limit, so this search is still sent.
		String word = new String(new char[100]).replace("\0", "猫");
		activity.onWebSearch(word);
		String encoded = URLEncoder.encode(word, "UTF-8");
		assertEquals(String.format(GOOGLE, encoded), shadowOf(activity).getNextStartedActivity().getDataString());
		// Switching the configured engine changes the URL template, while the encoding stays the
		// same.
		MCBookApplication.getInstance().getAppConfig().setWebSearch(AppConfig.WEB_SEARCH_YAHOO);
		activity.onWebSearch(word);
		assertEquals("http://search.yahoo.co.jp/search?ei=UTF-8&p=" + encoded, shadowOf(activity).getNextStartedActivity().getDataString());
		// At 101 characters no activity starts, and the toast names the limit and the selection's
		// length.
		activity.onWebSearch(word + "猫");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("検索できるのは100文字までです（選択は101文字）", ShadowToast.getTextOfLatestToast());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
