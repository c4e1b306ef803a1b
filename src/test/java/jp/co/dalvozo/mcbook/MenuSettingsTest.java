/*
 * Exercises MainActivity's menu, settings panels and stored preferences under Robolectric with
 * native graphics, so the page can be drawn to a bitmap and compared pixel by pixel. Each test
 * opens a viewer on a generated EPUB through start. start keeps the intent so that restart can
 * destroy the viewer and open the same content again. Pausing is what writes settings, and row
 * reads them back through MCBookProvider. Input helpers come in two kinds: plain clicks that only
 * drain the main looper, and reflow clicks that also wait for the page to be composed again. Tests
 * assert on SheetParams, AppConfig, view visibility and drawn pixels.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mcbook.provider.CommonSettings;
import jp.co.dalvozo.mcbook.provider.ContentSettings;
import jp.co.dalvozo.mcbook.provider.MCBookProvider;
import jp.co.dalvozo.mcbook.provider.Markers;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.GestureGuideView;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mcbook.widget.SheetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Behind the licence check: the menu and BACK, ConfigView, the tap-area editor,
 * brightness/rotation/invert, info and licence, help and the first-run instruction, and the
 * settings kept across starts (with the legacy migration).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuSettingsTest {

	/**
	 * Kept so that restart can open the same content again with the same extras.
	 */
	private Intent intent;
	/**
	 * Null until the first start; restart tears the previous viewer down through it.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The viewer under test; it is replaced on each restart, so references taken earlier point at
	 * the old viewer.
	 */
	private MainActivity a;

	// ---- starting, driving and reading ----

	/** A book whose first chapter has the given body (no link, so a tap reaches the page). */
	private static File book(String body) throws Exception {
		// Each call derives a new file name from uptimeMillis, so books from different tests get
		// their own files in the shared cache folder.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "books");
		dir.mkdirs();
		return new TinyEpub(3).put("OEBPS/ch1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head><body>" + body + "</body></html>")
				.writeTo(new File(dir, "book" + SystemClock.uptimeMillis() + ".epub"));
	}

	private void start(File book, String contentId) throws Exception {
		intent = BehindCheck.intent(book, contentId, false);
		restart();
	}

	/** Ends the running viewer (if any) and starts the same content again. */
	private void restart() throws Exception {
		// Pausing, stopping and destroying the old viewer first lets it save its settings and auto
		// bookmark before the new one reads them.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		controller = BehindCheck.start(intent);
		a = controller.get();
	}

	private static void idle() {
		// Runs every task already due on the main looper, so work posted by a click or key has
		// finished before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void closeInstruction(boolean never) {
		// Takes the latest dialog to be the first-run instruction, so this must be called right
		// after a start that shows it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (never) {
			// Ticking the checkbox turns the instruction off for later starts; the persistence
			// test relies on this to see no new dialog after restart.
			dialog.findViewById(R.id.mor_init_instruction_checkbox).performClick();
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private View view(int id) {
		return a.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	/** A click that changes the layout: then the page is composed again in the background. */
	private void reflow(int id) throws Exception {
		view(id).performClick();
		BehindCheck.settle();
	}

	private void clickText(ViewGroup group, String text) throws Exception {
		// Only the first TextView child whose text matches exactly is clicked; when none matches,
		// the test fails, naming the missing text.
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView && text.equals(((TextView) group.getChildAt(i)).getText().toString())) {
				group.getChildAt(i).performClick();
				BehindCheck.settle();
				return;
			}
		}
		throw new AssertionError("no " + text);
	}

	private void tab(int index) {
		a.configView.getTabWidget().getChildTabViewAt(index).performClick();
		idle();
	}

	/** A finger down and up at (x, y) of the view. */
	private static void tap(View target, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The up event comes 50 ms after the down with the same downTime, so it counts as a tap;
		// settle then waits for any page turn or reflow it caused.
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		BehindCheck.settle();
	}

	private void tapPage(float x, float y) throws Exception {
		// Taps go to the decor view, so they pass through whatever panel is on top, as a finger
		// would.
		tap(a.getWindow().getDecorView(), x, y);
	}

	private void key(int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	private SheetParams params() {
		return a.sheetView.getController().getParams();
	}

	private int head() {
		// The text position at the top of the page; tests compare it before and after a tap to
		// tell whether a page turned.
		return a.sheetView.getController().getTextPositionHead();
	}

	/** The page as drawn: its pixels. */
	private int[] page() {
		// Draws the sheet into a fresh ARGB_8888 bitmap of its own size; in native graphics mode
		// this is real drawing, so the pixels change when the layout or colours change.
		Bitmap bitmap = Bitmap.createBitmap(a.sheetView.getWidth(), a.sheetView.getHeight(), Bitmap.Config.ARGB_8888);
		a.sheetView.draw(new Canvas(bitmap));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	private int pixel(int x, int y) {
		// Pixels are row-major, so (x, y) sits at index y × width + x; for (2, 2) on a view 320
		// pixels wide, that is index 642.
		return page()[y * a.sheetView.getWidth() + x];
	}

	/** A stored settings value, read through the viewer's provider as a host would. */
	private int row(Uri table, String contentId, String column) {
		// The provider is created under the Bookmarks authority before each query so that the
		// resolver can reach it.
		Robolectric.buildContentProvider(MCBookProvider.class).create(Bookmarks.AUTHORITY);
		try (Cursor cursor = a.getContentResolver().query(table, new String[] { column }, "_content_id = ?", new String[] { contentId }, null)) {
			// Fails with the column and content id when there is no row, rather than reading from
			// an empty cursor.
			assertTrue(column + " has no row for " + contentId, cursor.moveToFirst());
			return cursor.getInt(0);
		}
	}

	private void writeUtf16(String path, String text) throws Exception {
		File file = new File(a.contentPath, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The leading U+FEFF encodes as the bytes FF FE in UTF-16LE, marking the byte order of
			// the table files the viewer reads.
			out.write(("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE));
		}
	}

	private static int drawableRes(View view) {
		// Returns the resource id the background drawable was created from, which is how a
		// tap-area cell shows its current action.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	// ---- job 1: menu and BACK ----

	@Test
	public void menuOpensOnCentreTapOrMenuKeyAndBackClosesPanelsInOrder() throws Exception {
		start(book("<h1>Chapter One</h1><p>Plain words.</p>"), "menu");
		closeInstruction(false);
		// Saved so the test can show that centre taps open and close the menu without turning the
		// page.
		int head = head();

		tapPage(160, 235);
		assertTrue(a.menuView.isShown());
		tapPage(160, 235);
		assertFalse(a.menuView.isShown());
		assertEquals(head, head());

		key(KeyEvent.KEYCODE_MENU);
		assertTrue(a.menuView.isShown());
		click(R.id.mor_btn_config);
		assertFalse(a.menuView.isShown());
		tab(0);
		click(R.id.mor_config_char);
		// The first BACK only leaves the character sub-panel, and the second closes ConfigView, so
		// panels close innermost first.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(a.configView.isShown());
		assertTrue(view(R.id.mor_config_char).isShown());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(a.configView.isShown());

		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_search);
		assertTrue(a.searchView.isShown());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(a.searchView.isShown());
		key(KeyEvent.KEYCODE_MENU);
		// With the menu open, BACK only closes it; a BACK with nothing open is what finishes the
		// activity.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(a.menuView.isShown());
		assertFalse(a.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backIconFinishesIsHiddenInAssetsModeAndBackReturnsToTheContentList() throws Exception {
		start(BehindCheck.epub(3), "icon");
		closeInstruction(false);
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_menu_icon_back);
		assertTrue(a.isFinishing());

		// A contents table with two entries makes the next start open ContentListActivity for a
		// result instead of the book.
		writeUtf16("contents.tbl", "2.0.400.200\r\nコンテンツ名\tディレクトリ名\r\nOne\t0001\r\nTwo\t0001\r\n");
		restart();
		Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ContentListActivity.class.getName(), list.getComponent().getClassName());
		// The list answers with content index 1, which the viewer must load as the second entry.
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("content", 1));
		BehindCheck.settle();
		assertEquals(1, a.contentIndex);
		// In list mode, BACK goes back to the list instead of finishing.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(a.isFinishing());
		assertEquals(ContentListActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// An intent without BehindCheck's extras starts assets mode, where the back icon is GONE;
		// create alone is enough to build the menu.
		MainActivity assets = Robolectric.buildActivity(MainActivity.class, new Intent(a, MainActivity.class)).create().get();
		assertEquals(View.GONE, assets.findViewById(R.id.mor_menu_icon_back).getVisibility());
	}

	// ---- job 2: ConfigView ----

	@Test
	public void configChangesReflowThePageAreSavedAndComeBackOnTheNextStart() throws Exception {
		start(BehindCheck.epub(3), "cfg");
		closeInstruction(false);
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_config);
		tab(0);
		// The book allows spreads, so the option shows and switches them.
		assertEquals(View.VISIBLE, view(R.id.mor_config_disable_mihiraki_layout).getVisibility());
		// (The application's sheet params outlive a viewer in this sandbox, so the test toggles.)
		int disabled = params().getDisableMihiraki();
		reflow(R.id.mor_config_disable_mihiraki);
		assertEquals(1 - disabled, params().getDisableMihiraki());

		// A pixel snapshot from before the direction change, used to prove that the page really
		// redrew.
		int[] before = page();
		reflow(R.id.mor_config_direction_horizontal);
		assertEquals(0, params().getDirection());
		assertFalse(Arrays.equals(before, page()));
		reflow(R.id.mor_config_ruby);
		assertEquals(0, params().getRuby());
		reflow(R.id.mor_config_autocolumn);
		assertEquals(1, params().getAutoColumn());

		click(R.id.mor_config_char);
		before = page();
		for (int id : new int[] { R.id.mor_config_char_size_seekbar, R.id.mor_config_char_linefeed_seekbar, R.id.mor_config_char_pitch_seekbar }) {
			// Tapping each seekbar at its last pixel drives it to its maximum, which gives the
			// values asserted below.
			tap(view(id), view(id).getWidth() - 1, view(id).getHeight() / 2f);
		}
		assertEquals(160, params().getCharactorSize());
		assertEquals(30, params().getLineFeed());
		assertEquals(20, params().getCharactorFeed());
		// The line feed is kept in tenths: 30 is shown as 3.0.
		assertEquals("3.0字", ((TextView) view(R.id.mor_config_char_linefeed_value)).getText().toString());
		assertFalse(Arrays.equals(before, page()));
		key(KeyEvent.KEYCODE_BACK);

		click(R.id.mor_config_background);
		assertEquals("背景2", ((TextView) view(R.id.mor_config_background_2)).getText().toString());
		reflow(R.id.mor_config_background_2);
		assertEquals(2, params().getBackground());
		// Background 2 makes the corner pixel something other than white. Nega then makes it
		// black, and choosing background 3 turns nega off again.
		assertNotEquals(Color.WHITE, pixel(2, 2));
		reflow(R.id.mor_config_background_nega);
		assertTrue(params().isNega());
		assertEquals(Color.BLACK, pixel(2, 2));
		reflow(R.id.mor_config_background_3);
		assertEquals(3, params().getBackground());
		assertFalse(params().isNega());
		key(KeyEvent.KEYCODE_BACK);

		tab(1);
		// The colophon entry stays hidden while the book has no colophon file; it appears once one
		// is written below.
		assertEquals(View.GONE, view(R.id.mor_config_colophon_layout).getVisibility());
		click(R.id.mor_config_pageeffect);
		click(R.id.mor_config_pageeffect_curl);
		assertEquals(3, params().getPageEffect());
		key(KeyEvent.KEYCODE_BACK);
		click(R.id.mor_config_search);
		click(R.id.mor_config_search_yahoo);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(a.getString(R.string.mor_config_search_yahoo), ((TextView) view(R.id.mor_config_search_value)).getText().toString());

		// Pausing writes the settings. The expected values follow the last choices made:
		// horizontal 0, ruby off, auto column on, the three seekbar maxima, background 3 with nega
		// cleared, curl as effect 3 and search engine 1.
		controller.pause();
		String[] columns = { "_direction", "_ruby", "_column", "_font_size", "_line_feed", "_char_feed", "_background", "_negative_color", "_page_effect", "_search_engine" };
		int[] stored = { 0, 0, 1, 160, 30, 20, 3, 0, 3, 1 };
		for (int i = 0; i < columns.length; i++) {
			assertEquals(columns[i], stored[i], row(ContentSettings.CONTENT_URI, "cfg", columns[i]));
		}

		// The book gains a colophon and a font table (as an MCC book has them); then the next start.
		writeUtf16("0001/Info/aColophone.txt", "奥付です");
		writeUtf16("Fonts/font.tbl", "2.0.400.200\r\nフォント名\tフォントファイルパス\t横組\t縦組\t欧文\t種類\t書体番号\r\n"
				+ "明朝\t\t\t\t\t0\t1\r\nゴシック\t\t\t\t\t0\t2\r\nかな\t\t\t\t\t1\t3\r\n");
		// The restarted viewer must load every stored value, including the search engine held in
		// AppConfig, before any panel is opened.
		restart();
		SheetParams p = params();
		assertArrayEquals(stored, new int[] { p.getDirection(), p.getRuby(), p.getAutoColumn(), p.getCharactorSize(), p.getLineFeed(),
				p.getCharactorFeed(), p.getBackground(), p.isNega() ? 1 : 0, p.getPageEffect(), a.app.getAppConfig().getWebSearch() });
		closeInstruction(false);
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_config);
		tab(0);
		assertTrue(((RadioButton) view(R.id.mor_config_direction_horizontal)).isChecked());
		assertFalse(((CheckedTextView) view(R.id.mor_config_ruby)).isChecked());

		click(R.id.mor_config_font);
		// The kanji and kana fonts are chosen in separate radio groups, and each choice waits for
		// the page to reflow.
		clickText((ViewGroup) view(R.id.mor_config_font_kanji_radio), "ゴシック");
		clickText((ViewGroup) view(R.id.mor_config_font_kana_radio), "かな");
		assertEquals(2, params().getKanjiFont());
		assertEquals(3, params().getKanaFont());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("ゴシック", ((TextView) view(R.id.mor_config_font_value)).getText().toString());

		tab(1);
		click(R.id.mor_config_colophon);
		assertEquals("奥付です", ((TextView) view(R.id.mor_config_colophon_text)).getText().toString());
		controller.pause();
		assertEquals(2, row(ContentSettings.CONTENT_URI, "cfg", "_kanji_font"));
		assertEquals(3, row(ContentSettings.CONTENT_URI, "cfg", "_kana_font"));
	}

	// ---- job 3: tap-area editor ----

	@Test
	public void tapAreaEditorCyclesCellsAndItsMapTurnsThePages() throws Exception {
		start(book("<h1>Chapter One</h1><p>Plain words.</p>"), "tap");
		closeInstruction(false);
		int head = head();
		// Before any editing, a tap near the top-left corner does not turn the page.
		tapPage(20, 20);
		assertEquals(head, head());

		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_config);
		tab(1);
		click(R.id.mor_config_taparea);
		assertFalse(a.configView.isShown());
		View cell = view(R.id.mor_tap_area_01_layout);
		// Each click on the first cell moves it to its next action. The expected sequence is next,
		// previous, none, then next again, so four clicks prove that the cycle wraps.
		int[] cycle = { R.drawable.mor_tap_area_roundrect_next, R.drawable.mor_tap_area_roundrect_previous, R.drawable.mor_tap_area_roundrect_none, R.drawable.mor_tap_area_roundrect_next };
		for (int res : cycle) {
			click(R.id.mor_tap_area_01_layout);
			assertEquals(res, drawableRes(cell));
		}
		click(R.id.mor_tap_area_help);
		assertEquals(View.VISIBLE, view(R.id.mor_tap_area_help_image).getVisibility());
		click(R.id.mor_tap_area_help_image);
		assertEquals(View.INVISIBLE, view(R.id.mor_tap_area_help_image).getVisibility());

		// Horizontal and vertical keep separate maps: after switching to horizontal, the first
		// cell shows none although it was just set to next in vertical.
		reflow(R.id.mor_tap_area_horizontal);
		assertEquals(0, params().getDirection());
		assertEquals(R.drawable.mor_tap_area_roundrect_none, drawableRes(cell));
		click(R.id.mor_tap_area_01_layout);
		// Initialize resets the horizontal map after the cell was changed, while the vertical map
		// keeps its next when switched back.
		click(R.id.mor_tap_area_initialize);
		assertEquals(R.drawable.mor_tap_area_roundrect_none, drawableRes(cell));
		reflow(R.id.mor_tap_area_vertical);
		assertEquals(1, params().getDirection());
		assertEquals(R.drawable.mor_tap_area_roundrect_next, drawableRes(cell));

		click(R.id.mor_tap_area_back);
		assertFalse(view(R.id.mor_tap_area_back).isShown());
		assertTrue(a.configView.isShown());
		// The stored common settings hold 1 for the vertical first cell, left at next, and 0 for
		// the horizontal one after initialize.
		CommonSetting stored = new CommonSetting();
		CommonSettings.getCommonSettings(a, "tap", stored);
		assertEquals(1, stored.getVerticalTapArea()[0]);
		assertEquals(0, stored.getHorizontalTapArea()[0]);

		click(R.id.mor_config_taparea);
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(view(R.id.mor_tap_area_back).isShown());
		assertTrue(a.configView.isShown());
		key(KeyEvent.KEYCODE_BACK);
		// With the vertical first cell now set to next, the same corner tap that did nothing at
		// the start turns the page.
		tapPage(20, 20);
		assertNotEquals(head, head());
	}

	// ---- job 4: brightness, rotation lock, invert ----

	@Test
	public void brightnessRotationLockAndInvertFromTheMenu() throws Exception {
		start(BehindCheck.epub(3), "light");
		closeInstruction(false);
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_brightness);
		View bar = view(R.id.mor_menu_brightness_seekbar);
		// A tap a quarter of the way along the bar gives a brightness between 1 and 63.
		tap(bar, bar.getWidth() / 4f, bar.getHeight() / 2f);
		int brightness = a.app.getAppConfig().getBrightness();
		assertTrue(brightness > 0 && brightness < 64);
		ViewGroup overlay = (ViewGroup) view(R.id.mor_main_top_layer);
		// The overlay dims the page with black at alpha 128 minus brightness; a brightness of 40
		// would give alpha 88.
		assertEquals(Color.argb(128 - brightness, 0, 0, 0), ((ColorDrawable) overlay.getChildAt(0).getBackground()).getColor());
		tap(bar, bar.getWidth() - 1, bar.getHeight() / 2f);
		// At the right end the brightness reaches 128, where the alpha would be 0, and the overlay
		// child is removed altogether.
		assertEquals(128, a.app.getAppConfig().getBrightness());
		assertEquals(0, overlay.getChildCount());
		// Going back to the quarter position means the stored value should equal the brightness
		// read after the first tap.
		tap(bar, bar.getWidth() / 4f, bar.getHeight() / 2f);

		View rotation = view(R.id.mor_ib_orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
		// The rotation button locks the screen to portrait and turns the sensor setting off, which
		// is stored as 0 in _sensor.
		tap(rotation, rotation.getWidth() / 2f, rotation.getHeight() / 2f);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertFalse(a.app.getAppConfig().isSensorEnabled());

		reflow(R.id.mor_btn_reverse);
		assertTrue(params().isNega());
		assertEquals(Color.BLACK, pixel(2, 2));
		key(KeyEvent.KEYCODE_MENU);
		// The second press returns to positive colours, and the corner pixel goes back to white.
		reflow(R.id.mor_btn_reverse);
		assertFalse(params().isNega());
		assertEquals(Color.WHITE, pixel(2, 2));

		controller.pause();
		assertEquals(brightness, row(CommonSettings.CONTENT_URI, "light", "_brightness"));
		assertEquals(0, row(CommonSettings.CONTENT_URI, "light", "_sensor"));
	}

	// ---- job 5: info and licence ----

	@Test
	public void infoShowsTheVersionsTheUserIdAndTheLicence() throws Exception {
		start(BehindCheck.epub(3), "info");
		closeInstruction(false);
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_help_parent);
		click(R.id.mor_btn_version);
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		String[] lines = { "MCBookビューワ バージョン 1.0", "システムバージョン 1.0", "ビューワバージョン 1.0", "ユーザーID -0000001" };
		int[] ids = { R.id.mor_info_title, R.id.mor_info_system_version, R.id.mor_info_viewer_version, R.id.mor_info_user_id };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(lines[i], ((TextView) info.findViewById(ids[i])).getText().toString());
		}

		info.findViewById(R.id.mor_info_license).performClick();
		Dialog license = ShadowDialog.getLatestDialog();
		// The licence opens as a second dialog, and its text must equal the raw resource read as
		// UTF-8.
		assertNotEquals(info, license);
		try (InputStream in = a.getResources().openRawResource(R.raw.mor_ftl_license)) {
			assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
					((TextView) license.findViewById(R.id.mor_license_freetype_license)).getText().toString());
		}
	}

	// ---- job 6: help and the first-run instruction ----

	@Test
	public void helpDialogAndTheFirstRunInstruction() throws Exception {
		// A book holding only an image; the first start shows the instruction dialog along with
		// the gesture guide.
		start(book("<p><img src=\"images/dot.png\" alt=\"\"/></p>"), "help");
		Dialog instruction = ShadowDialog.getLatestDialog();
		assertTrue(instruction.isShowing());
		View guide = null;
		// Keeps the last GestureGuideView among the sheet's children; guide stays null if there is
		// none.
		for (int i = 0; i < a.sheetView.getChildCount(); i++) {
			guide = a.sheetView.getChildAt(i) instanceof GestureGuideView ? a.sheetView.getChildAt(i) : guide;
		}
		Animation shown = guide.getAnimation();
		instruction.findViewById(R.id.mor_init_instruction_checkbox).performClick();
		((AlertDialog) instruction).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs only the next queued task, so the guide's new animation can be seen before idle
		// runs the rest and closes the dialog.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertNotNull(guide.getAnimation());
		assertNotSame(shown, guide.getAnimation());
		idle();
		assertFalse(instruction.isShowing());
		// The ticked checkbox turned the instruction off, and pausing stores that as 0 in
		// _instruction.
		assertFalse(a.app.getAppConfig().isInstructionEnabled());

		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_help_parent);
		click(R.id.mor_btn_help);
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("操作説明", shadowOf(help).getTitle());
		// The message text is the first child of the first child of the dialog's content frame.
		assertEquals(a.getString(R.string.mor_help_message), ((TextView) ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getText().toString());

		controller.pause();
		assertEquals(0, row(CommonSettings.CONTENT_URI, "help", "_instruction"));
	}

	// ---- job 7: persistence and the legacy migration ----

	@Test
	public void settingsAreSavedOnPauseAndLoadedOnTheNextStart() throws Exception {
		start(BehindCheck.epub(3), "keep");
		closeInstruction(true);
		// A tap at the left edge turns the page, so the saved head is not the book's first
		// position.
		tapPage(10, 300);
		int head = head();
		key(KeyEvent.KEYCODE_MENU);
		click(R.id.mor_btn_brightness);
		View bar = view(R.id.mor_menu_brightness_seekbar);
		tap(bar, bar.getWidth() / 4f, bar.getHeight() / 2f);
		int brightness = a.app.getAppConfig().getBrightness();
		View rotation = view(R.id.mor_ib_orientation);
		tap(rotation, rotation.getWidth() / 2f, rotation.getHeight() / 2f);

		controller.pause();
		// After pausing, the auto bookmark for 0001 holds the head, and the common and content
		// settings rows hold the choices just made.
		assertEquals(head, Bookmarks.loadAutoBookmark(a, "keep", "0001").getPosition());
		assertEquals(brightness, row(CommonSettings.CONTENT_URI, "keep", "_brightness"));
		assertEquals(0, row(CommonSettings.CONTENT_URI, "keep", "_sensor"));
		assertEquals(0, row(CommonSettings.CONTENT_URI, "keep", "_instruction"));
		assertEquals(0, row(ContentSettings.CONTENT_URI, "keep", "_disable_mihiraki"));
		assertEquals(1, row(ContentSettings.CONTENT_URI, "keep", "_direction"));

		Dialog instruction = ShadowDialog.getLatestDialog();
		restart();
		// No new dialog appears after the restart, because the instruction was turned off.
		assertEquals(instruction, ShadowDialog.getLatestDialog());
		assertEquals(head, head());
		assertEquals(brightness, a.app.getAppConfig().getBrightness());
		// The restored brightness rebuilds the dimming overlay with the same alpha as before.
		assertEquals(Color.argb(128 - brightness, 0, 0, 0),
				((ColorDrawable) ((ViewGroup) view(R.id.mor_main_top_layer)).getChildAt(0).getBackground()).getColor());
		assertFalse(a.app.getAppConfig().isSensorEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
	}

	/**
	 * Sets a private field by name through reflection; getDeclaredField finds only fields declared
	 * on the target's own class, not inherited ones.
	 */
	private static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static void writeObject(String name, Object value) throws Exception {
		// Serializes one object into the app's private files folder under the given name; mode 0
		// is MODE_PRIVATE.
		try (ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput(name, 0))) {
			out.writeObject(value);
		}
	}

	@Test
	public void legacySettingsAreConvertedAndStoredOnce() throws Exception {
		LegacySettings legacy = new LegacySettings();
		// Field names and values in pairs, applied two at a time by the loop below; textPosition
		// 258 must end up as the auto bookmark and the first position of the shown page.
		Object[] values = { "textPosition", 258, "displayBrightness", 60, "orientation", 2, "instruction", 0,
				"verticalTapArea", new int[] { 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2 }, "horizontalTapArea", new int[] { 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 },
				"fontSize", 140, "lineFeed", 18, "charFeed", 11, "direction", 0, "ruby", 1, "autoColumn", 1, "background", 3,
				"nega", 1, "pageEffect", 2, "webSearch", 1 };
		for (int i = 0; i < values.length; i += 2) {
			set(legacy, (String) values[i], values[i + 1]);
		}
		// The three files old, old_bkf and old_mkr share the base name old with the content id
		// started below, which is where the conversion is expected to find them.
		writeObject("old", legacy);
		ArrayList<Composition.LinkInfo> bookmarks = new ArrayList<>();
		bookmarks.add(new Composition.LinkInfo(120, "mark"));
		writeObject("old_bkf", bookmarks);
		Marker marker = new Marker();
		marker.start = 10;
		marker.end = 20;
		marker.color = 3;
		marker.text = "Chap";
		marker.date = new Date(0);
		ArrayList<Marker> markers = new ArrayList<>();
		markers.add(marker);
		writeObject("old_mkr", markers);

		start(BehindCheck.epub(3), "old");
		// No instruction dialog appears, because the migrated instruction value is 0.
		assertNull(ShadowDialog.getLatestDialog());
		SheetParams p = params();
		assertArrayEquals(new int[] { 140, 18, 11, 0, 1, 1, 3, 1, 2, 1 }, new int[] { p.getCharactorSize(), p.getLineFeed(), p.getCharactorFeed(),
				p.getDirection(), p.getRuby(), p.getAutoColumn(), p.getBackground(), p.isNega() ? 1 : 0, p.getPageEffect(), a.app.getAppConfig().getWebSearch() });
		assertEquals(258, Bookmarks.loadAutoBookmark(a, "old", "0001").getPosition());
		// Maps the head to its sheet and back: the shown page is the one containing position 258,
		// and 258 is its first position.
		assertEquals(258, a.app.getMeclWrapper().getTopTextNoFromSheetNo(a.app.getMeclWrapper().getSheetNoFromTextNo(head())));
		assertEquals(60, a.app.getAppConfig().getBrightness());
		assertEquals(2, p.getVerticalTapArea()[4]);
		assertEquals(1, p.getHorizontalTapArea()[0]);
		Bookmark bookmark = Bookmarks.getBookmarks(a, "old", "0001").get(0);
		assertEquals(120, bookmark.getPosition());
		assertEquals("mark", bookmark.getLabel());
		Highlighter highlighter = Markers.getMarkers(a, "old", "0001").get(0);
		assertArrayEquals(new int[] { 10, 20, 3 }, new int[] { highlighter.getStartPosition(), highlighter.getEndPosition(), highlighter.getColor() });
		assertEquals("Chap", highlighter.getText());
		// Every legacy file is gone after the conversion, so a later start finds nothing to
		// migrate again.
		for (String name : new String[] { "old", "old_bkf", "old_mkr" }) {
			assertFalse(name, new File(a.getFilesDir(), name).exists());
		}
		// The converted values also reach the provider tables, not only the live viewer.
		assertEquals(140, row(ContentSettings.CONTENT_URI, "old", "_font_size"));
		assertEquals(60, row(CommonSettings.CONTENT_URI, "old", "_brightness"));
	}

	// ---- the rule: what AppConfig (the book's validity) hides ----

	@Test
	public void appConfigHidesWhatTheBookDoesNotAllow() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// An AppConfig built from null allows nothing, so every optional layout and the menu's
		// reverse and orientation buttons start hidden.
		AppConfig config = new AppConfig(null);
		SheetView sheet = new SheetView(activity);
		int[] layouts = { R.id.mor_config_direction_layout, R.id.mor_config_ruby_layout, R.id.mor_config_autocolumn_layout,
				R.id.mor_config_disable_mihiraki_layout, R.id.mor_config_background_layout };
		ConfigView none = new ConfigView(activity, config, sheet.getController(), null, null);
		for (int id : layouts) {
			assertEquals(View.GONE, none.findViewById(id).getVisibility());
		}
		MenuView menu = new MenuView(activity);
		menu.init(activity, config, sheet.getController(), null, null, false);
		assertEquals(View.GONE, menu.findViewById(R.id.mor_btn_reverse).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.mor_ib_orientation).getVisibility());

		config.setDirectionChangeable(true);
		config.setBackgroundChangeable(true);
		config.setBackground2Enabled(true);
		config.setBackground3Enabled(true);
		config.setBackgroundNegaEnabled(true);
		config.setOrientationEnabled(true);
		// Fresh views are built after the config changes, and only those views are checked.
		ConfigView some = new ConfigView(activity, config, sheet.getController(), null, null);
		assertEquals(View.VISIBLE, some.findViewById(R.id.mor_config_direction_layout).getVisibility());
		// Ruby stays hidden, since none of the setters above enabled it.
		assertEquals(View.GONE, some.findViewById(R.id.mor_config_ruby_layout).getVisibility());
		some.findViewById(R.id.mor_config_background).performClick();
		int[] shown = { R.id.mor_config_background_2, R.id.mor_config_background_3, R.id.mor_config_background_nega };
		int[] hidden = { R.id.mor_config_background_none, R.id.mor_config_background_1, R.id.mor_config_background_custom };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(View.VISIBLE, some.findViewById(shown[i]).getVisibility());
			assertEquals(View.GONE, some.findViewById(hidden[i]).getVisibility());
		}
		// With backgrounds none, 1 and custom hidden, the view for background 2 reads 背景1 and the
		// one for background 3 reads 背景2. In the book test, background 2 reads 背景2.
		assertEquals("背景1", ((TextView) some.findViewById(R.id.mor_config_background_2)).getText().toString());
		assertEquals("背景2", ((TextView) some.findViewById(R.id.mor_config_background_3)).getText().toString());
		menu = new MenuView(activity);
		menu.init(activity, config, sheet.getController(), null, null, false);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.mor_btn_reverse).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.mor_ib_orientation).getVisibility());
	}
}
