package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mcbook.widget.SheetView;
import jp.co.dalvozo.mcbook.widget.TableView;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Links, note popups and the table window on a small .mcc book with a main and a note
 * section. The popup and the table window build their engines through the licence check, which
 * refuses them (result 102); behind it the tests hand those views an engine made by MeCL's test
 * constructor, as jumpToNote and loadTableContent do past the check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkNoteTableTest {
	static final String TEXT = "\uFEFF<H1>Links</H1>\nGo <A HREF=\"#target\">there</A>.\n"
			+ "Site <A HREF=\"http://example.com/\">web</A>.\nMail <A HREF=\"mailto:me@example.com\">write</A>.\n"
			+ "Call <A HREF=\"tel:0123456789\">phone</A>.\nNote<A HREF=\"note:n1\">*1</A> <A HREF=\"#n2\">see 2</A>.\n"
			+ "<TABLE><TR><TD>Cell A</TD><TD>Cell B</TD></TR><TR><TD>Cell C<A HREF=\"note:n2\">*2</A></TD><TD><A HREF=\"http://example.com/d\">Cell D</A>"
			+ "</TD></TR><TR><TD><A HREF=\"#target\">Cell E</A></TD></TR></TABLE>\n<PAGE />Target here.\n<PAGE />*1 The note text, <A HREF=\"note:n2\">more</A>.\n*2 Other note.\n";
	static final int NOTE1 = pos("<PAGE />*1"), NOTE2 = pos("*2 Other"), END = 2 * TEXT.length();

	MainActivity activity;
	MeCLWrapper main;

	/** Byte position of s in aText.dat. */
	static int pos(String s) {
		return 2 * TEXT.indexOf(s);
	}

	/** The try book: a .mcc zip with the text, its anchors, sections and notes. */
	static File book() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "try" + SystemClock.uptimeMillis() + ".mcc");
		String[][] tables = {
			{ "contents.tbl", "name\tdir\r\nTry\t0001\r\n" },
			{ "bookInfo.tbl", "title\r\nTry" },
			{ "viewSetting.tbl", "d\tm\tn\r\n0\t0\t1\r\n" },
			{ "0001/Info/link_h.tbl", "l\tp\tt\r\ntarget\t" + pos("Target") + "\t\r\nn2\t" + NOTE2 + "\t\r\n" },
			{ "0001/Info/section.tbl", "l\ts\te\r\nmain\t0\t" + (NOTE1 - 2) + "\r\nnote\t" + (NOTE1 - 2) + "\t" + (END - 2) + "\r\n" },
			{ "0001/Info/note.tbl", "l\ts\te\tt\tv\r\nn1\t" + NOTE1 + "\t" + NOTE2 + "\tNote 1\t0\r\nn2\t" + NOTE2 + "\t" + END + "\tNote 2\t0\r\n" },
			{ "0001/Text/aText.dat", null } };
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String[] t : tables) {
				zip.putNextEntry(new ZipEntry(t[0]));
				zip.write((t[1] == null ? TEXT : "\uFEFF2.0.400.200\r\n" + t[1]).getBytes(StandardCharsets.UTF_16LE));
			}
		}
		return file;
	}

	void start() throws Exception {
		activity = BehindCheck.start(BehindCheck.intent(book(), "try", false)).get();
		main = MCBookApplication.getInstance().getMeclWrapper();
	}

	/** The box of the first character of s on the main sheet (positions relative to the main section). */
	Rect box(String s) {
		int p = pos(s) - activity.mainSection.getCharStart();
		return main.getTextRangeArea(p, p, null)[0];
	}

	/** A touch event at the time t ms from now, with a pointer at each (x, y). */
	static void touch(View view, long t, int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		t += SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A tap (or a double tap), then the time a single tap waits to be confirmed. */
	static void tap(View view, float x, float y, boolean twice) {
		for (int i = 0; i < (twice ? 2 : 1); i++) {
			touch(view, 100 * i, MotionEvent.ACTION_DOWN, x, y);
			touch(view, 100 * i + 30, MotionEvent.ACTION_UP, x, y);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	void tap(String s) {
		tap(activity.sheetView, box(s).centerX(), box(s).centerY(), false);
	}

	/** Clicks a button of the latest dialog. */
	static void click(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	static TextView title(FloatWindowView window) {
		return (TextView) ((ViewGroup) ((ViewGroup) window.getChildAt(0)).getChildAt(0)).getChildAt(0);
	}

	/** A test engine for the float window, sized as jumpToNote and onTableEvent size the window. */
	MeCLWrapper secondEngine() throws Exception {
		int side = Math.min(activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels) * 9 / 10;
		MeCLWrapper wrapper = BehindCheck.wrapper(activity.contentPath, side, side, 160);
		wrapper.updateDisplaySize(side, side);
		MCBookApplication.getInstance().setSecondMeclWrapper(wrapper);
		return wrapper;
	}

	/** Counts the opaque pixels of the view, drawn a few times while its background work goes on: white and others. */
	static int[] pixels(View view) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++) {
			bitmap.eraseColor(0);
			view.draw(new Canvas(bitmap));
			Thread.sleep(150);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int[] counts = new int[2];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int c = bitmap.getPixel(x, y);
				counts[c == 0xFFFFFFFF ? 0 : 1] += (c >>> 24) == 0xFF ? 1 : 0;
			}
		}
		return counts;
	}

	@Test
	public void internalLinkJumpsToItsTargetAndAddsHistory() throws Exception {
		start();
		assertFalse(activity.sheetView.getController().canBackHistory());
		tap("there");
		BehindCheck.settle();
		SheetView sheet = activity.sheetView;
		assertEquals(2, sheet.getController().getPageNumber());
		assertTrue(main.getTextRangeStr(sheet.getController().getTextPositionHead(), sheet.getController().getTextPositionTail()).startsWith("Target"));
		assertTrue(sheet.getController().canBackHistory());
	}

	@Test
	public void urlMailAndPhoneAskThenStartTheirIntents() throws Exception {
		start();
		String[][] links = { { "web", "http://example.com/ に接続しますか？", Intent.ACTION_VIEW, "http://example.com/" },
			{ "write", "me@example.com 宛てにメールを作成しますか？", Intent.ACTION_VIEW, "mailto:me@example.com" },
			{ "phone", "0123456789 に電話をかけますか？", Intent.ACTION_DIAL, "tel:0123456789" } };
		for (String[] link : links) {
			tap(link[0]);
			assertEquals(link[1], message());
			click(DialogInterface.BUTTON_POSITIVE);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[2], intent.getAction());
			assertEquals(link[3], intent.getDataString());
		}
		tap("web");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Nothing handles the Intent: the toast says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap("phone");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("この操作に対応するアプリがありません", ShadowToast.getTextOfLatestToast());
	}

	/** Whether a progress overlay shows under the view. */
	static boolean processing(View view) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (processing(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return view instanceof ProgressBar && view.isShown();
	}

	/** Past the check, what jumpToNote does with the popup's engine: a SheetView on the note's range in the window. */
	SheetView popup(FloatWindowView window, int start, int end) throws Exception {
		SheetView popup = new SheetView(activity);
		window.getContentLayout().addView(popup, new FrameLayout.LayoutParams(-1, -1));
		popup.initPageIndicator();
		popup.setPopup(true);
		popup.setOnTextEventListener(activity);
		popup.setOnSheetEventListener(activity);
		popup.setContent(0);
		popup.setSectionRange(start, end);
		popup.setMeCLWrapper(secondEngine());
		popup.start();
		SheetParams params = MCBookApplication.getInstance().getSecondSheetParams();
		params.set(MCBookApplication.getInstance().getFirstSheetParams());
		params.setPageEffect(0);
		popup.setSheetParams(params, true);
		popup.jumpByTextPosition(2);
		BehindCheck.settle();
		return popup;
	}

	@Test
	public void noteLinkOpensItsPopupWhichClosesOrGivesWayToAnotherNote() throws Exception {
		start();
		tap("*1");
		FloatWindowView window = activity.floatWindow;
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals("Note 1", title(window).getText().toString());
		// As users run it, the popup's engine is refused by the licence check.
		assertEquals(102, shadowOf(activity).getResultCode());
		assertEquals(activity.getString(R.string.mor_alert_invalid_content), message());
		dialog().dismiss();

		SheetView popup = popup(window, NOTE1, NOTE2);
		MeCLWrapper engine = MCBookApplication.getInstance().getSecondMeclWrapper();
		assertEquals("*1 The note text, more.", engine.getTextRangeStr(popup.getController().getTextPositionHead(), popup.getController().getTextPositionTail()));
		assertTrue(pixels(popup)[1] > 100);
		// A note link in the note: the popup gives way to the other note.
		Rect more = engine.getTextRangeArea(pos("more") - NOTE1, pos("more") - NOTE1, null)[0];
		tap(popup, more.centerX(), more.centerY(), false);
		BehindCheck.settle();
		assertEquals("Note 2", title(activity.floatWindow).getText().toString());
		assertNull(MCBookApplication.getInstance().getSecondMeclWrapper());

		// Closed by its close button, a touch outside, BACK.
		((ViewGroup) ((ViewGroup) activity.floatWindow.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
		BehindCheck.settle();
		assertNull(activity.floatWindow);
		tap("*1");
		tap(activity.floatWindow, 2, 2, false);
		BehindCheck.settle();
		assertNull(activity.floatWindow);
		tap("*1");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		BehindCheck.settle();
		assertNull(activity.floatWindow);
		assertFalse(activity.isFinishing());
	}

	/** Double-taps the table's cell B; then, past the check, what loadTableContent does with the window's engine. */
	TableView openTable() throws Exception {
		Rect cell = box("Cell B");
		tap(activity.sheetView, cell.centerX(), cell.centerY(), true);
		BehindCheck.settle();
		TableView table = activity.tableView;
		int[] range = new int[2];
		int[] form = main.getTableTextNoFromPos(1, cell.centerX(), cell.centerY(), range);
		String source = main.getContentSubstring(range[0], range[1]) + "</TABLE>";
		assertEquals(TEXT.substring(pos("<TABLE>") / 2, pos("\n<PAGE />Target") / 2), source);
		MeCLWrapper engine = secondEngine();
		table.setMeCLWrapper(engine);
		table.setTableSource(engine.getViewerInfo().getContentDir(0), source, range[0] + activity.mainSection.getCharStart() - 2,
				pos("Cell B"), new Bookform(form), 160);
		table.setMarker(activity.markers);
		table.setMemo(activity.memos);
		BehindCheck.settle();
		return table;
	}

	/** The centre of the first character of s in the table window, in view coordinates. */
	static float[] at(TableView table, String s) {
		int offset = pos("<TABLE>") - 2;
		Rect r = table.mMeCLWrapper.getTextRangeArea(pos(s) - offset, pos(s) - offset, null)[0];
		return new float[] { r.centerX() * table.getScale() - table.getScrollPos().x, r.centerY() * table.getScale() - table.getScrollPos().y };
	}

	@Test
	public void doubleTapOnATableOpensTheTableWindow() throws Exception {
		start();
		TableView table = openTable();
		FloatWindowView window = activity.floatWindow;
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals("表", title(window).getText().toString());
		assertEquals(window.getContentLayout(), table.getParent());
		assertFalse(processing(activity.getWindow().getDecorView()));
		// As users run it, the table window's engine is refused by the licence check.
		assertEquals(102, shadowOf(activity).getResultCode());
		// Behind it, the window holds the table's text and draws it.
		assertEquals("Cell ACell B\nCell C*2Cell D\nCell E", table.mMeCLWrapper.getTextRangeStr(0, END).trim());
		int[] pixels = pixels(table);
		assertTrue(pixels[0] > 1000 && pixels[1] > 100);
		// An internal link in the table jumps the main page to its target, as on the page.
		float[] p = at(table, "Cell E");
		tap(table, p[0], p[1], false);
		BehindCheck.settle();
		assertEquals(2, activity.sheetView.getController().getPageNumber());
		assertNull(activity.floatWindow);
	}

	@Test
	public void tableWindowZoomsScrollsAndTakesTapsAndSelection() throws Exception {
		start();
		TableView table = openTable();
		// Link, marker, memo and note taps go through MainActivity$49 to the activity.
		float[] p = at(table, "Cell D");
		tap(table, p[0], p[1], false);
		assertEquals("http://example.com/d に接続しますか？", message());
		click(DialogInterface.BUTTON_NEGATIVE);
		activity.markers.add(new Highlighter(pos("Cell A"), pos("Cell A") + 10, 1));
		table.setMarker(activity.markers);
		p = at(table, "Cell A");
		tap(table, p[0], p[1], false);
		assertTrue(activity.findViewById(R.id.mor_marker_menu_delete).isShown());
		tap(table, p[0], p[1], false);
		activity.memos.add(new Memo(pos("Cell C"), pos("Cell C") + 10, "Cell C", "label", "comment"));
		table.setMemo(activity.memos);
		p = at(table, "Cell C");
		tap(table, p[0], p[1], false);
		assertTrue(dialog().isShowing());
		dialog().dismiss();
		// A long press selects and shows the select menu.
		p = at(table, "Cell B");
		touch(table, 0, MotionEvent.ACTION_DOWN, p[0], p[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(table, 0, MotionEvent.ACTION_UP, p[0], p[1]);
		assertTrue(activity.findViewById(R.id.mor_select_menu_bookmark).isShown());
		tap(table, p[0], p[1], false);
		// Double tap zooms in, a drag scrolls, a pinch zooms out.
		float scale = table.getScale();
		tap(table, p[0], p[1], true);
		BehindCheck.settle();
		assertTrue(table.getScale() > scale * 1.5f);
		float x = table.getScrollPos().x;
		touch(table, 0, MotionEvent.ACTION_DOWN, 100, 100);
		touch(table, 20, MotionEvent.ACTION_MOVE, 150, 100);
		touch(table, 40, MotionEvent.ACTION_UP, 150, 100);
		BehindCheck.settle();
		assertTrue(table.getScrollPos().x < x - 40);
		scale = table.getScale();
		touch(table, 0, MotionEvent.ACTION_DOWN, 100, 100);
		touch(table, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100);
		touch(table, 20, MotionEvent.ACTION_MOVE, 130, 100, 170, 100);
		touch(table, 30, MotionEvent.ACTION_POINTER_UP | (1 << 8), 130, 100, 170, 100);
		touch(table, 40, MotionEvent.ACTION_UP, 130, 100);
		BehindCheck.settle();
		assertTrue(table.getScale() < scale * 0.9f);
		// A note link in the table: the table window gives way to the note.
		p = at(table, "*2");
		tap(table, p[0], p[1], false);
		BehindCheck.settle();
		assertEquals("Note 2", title(activity.floatWindow).getText().toString());
		assertNull(activity.tableView);
	}

	@Test
	public void linkTypesNoteSectionAndTableBounds() throws Exception {
		start();
		// Unknown and unhandled link types are left to the caller; an unknown note opens nothing.
		assertFalse(activity.onAnchorEvent(new AnchorInfo("x", new int[] { AnchorInfo.NO_SUPPORT, -1 })));
		assertFalse(activity.onAnchorEvent(new AnchorInfo("sms:1", new int[] { AnchorInfo.SMS, -1 })));
		assertTrue(activity.onAnchorEvent(new AnchorInfo("note:n9", new int[] { AnchorInfo.NOTE, -1 })));
		assertNull(activity.floatWindow);
		// A double tap off any table opens no table window.
		Rect heading = box("Links");
		assertNull(main.getTableTextNoFromPos(1, heading.centerX(), heading.centerY(), new int[2]));
		tap(activity.sheetView, heading.centerX(), heading.centerY(), true);
		BehindCheck.settle();
		assertNull(activity.floatWindow);
		// A jump into the note section (from its start up to its end, excluded) opens the note there.
		tap("see 2");
		assertEquals("Note 2", title(activity.floatWindow).getText().toString());
		activity.jumpByTextPositionWithNote(NOTE1, -1);
		BehindCheck.settle();
		assertEquals("Note 1", title(activity.floatWindow).getText().toString());
		activity.jumpByTextPositionWithNote(END, -1);
		BehindCheck.settle();
		assertNull(activity.floatWindow);
		activity.jumpByTextPositionWithNote(pos("Go"), -1);
		BehindCheck.settle();
		assertEquals(1, activity.sheetView.getController().getPageNumber());
		activity.jumpByTextPositionWithNote(NOTE1 - 2, -1);
		BehindCheck.settle();
		assertNull(activity.floatWindow);
		assertEquals(2, activity.sheetView.getController().getPageNumber());
	}
}
