package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;

import jp.co.dalvozo.mcbook.widget.FreeScrollView;
import jp.co.dalvozo.mcbook.widget.GestureGuideView;
import jp.co.dalvozo.mcbook.widget.ISheetController;
import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mcbook.widget.SheetView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading behind the licence check: the first page drawn by the engine stand-in, page
 * turns with every gesture and effect, the slider, fast-forward, pinch, the direction guide, image
 * zoom, web page sheets and spreads, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private View root;
	private ISheetController sheet;

	private void start(File book) throws Exception {
		start(book, null);
	}

	private void start(File book, Consumer<File> prepare) throws Exception {
		controller = BehindCheck.start(BehindCheck.intent(book, book.getName(), false), prepare);
		activity = controller.get();
		root = activity.getWindow().getDecorView();
		sheet = activity.sheetView.getController();
	}

	/**
	 * A longer book: chapter one with a page-sized picture (page 2, an image-only page), chapter
	 * two of many paragraphs.
	 */
	static File longBook() throws Exception {
		StringBuilder text = new StringBuilder("<h1>Chapter Two</h1>\n<h2 id=\"sec\">Section</h2>\n");
		for (int i = 0; i < 30; i++) {
			text.append("<p>Paragraph ").append(i).append(" of the long chapter, with words enough to fill a line.</p>\n");
		}
		TinyEpub epub = new TinyEpub(3);
		epub.files.put("OEBPS/images/dot.png", png(240, 360, Color.GRAY));
		epub.put("OEBPS/ch2.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
				+ "<head><title>Two</title></head><body>" + text + "</body></html>");
		File dir = new File(activityFilesDir(), "books");
		dir.mkdirs();
		return epub.writeTo(new File(dir, "long" + SystemClock.uptimeMillis() + ".epub"));
	}

	/** The byte position of the first occurrence of s in the book's composition text. */
	static int pos(File bookDir, String s) throws Exception {
		byte[] data = Files.readAllBytes(new File(bookDir, "0001/Text/aText.dat").toPath());
		return 2 * new String(data, UTF_16LE).indexOf(s);
	}

	/** Writes a book table (UTF-16LE, BOM, version and header lines, tab-separated rows). */
	static void table(File file, String... rows) throws Exception {
		file.getParentFile().mkdirs();
		StringBuilder text = new StringBuilder("\uFEFF2.0.400.200\r\n");
		for (String row : rows) {
			text.append(row).append("\r\n");
		}
		Files.write(file.toPath(), text.toString().getBytes(UTF_16LE));
	}

	/**
	 * What the long book carries besides its text: running heads, a reference figure of two pages
	 * on page 1 (red, green), a second page (blue) for the picture of page 2, and a web page on a
	 * page of chapter two.
	 */
	static void extras(File dir) {
		try {
			table(new File(dir, "0001/Info/hashira.tbl"), "label\tpos", "Chapter One\t" + pos(dir, "Chapter One"),
					"Chapter Two\t" + pos(dir, "Chapter Two"));
			table(new File(dir, "0001/Info/refImage.tbl"), "pos\tfile\ttitle\tcaption", pos(dir, "See") + "\t0002.png\tFigure\tTwo views");
			table(new File(dir, "0001/Image/image.tbl"), "file\torig\tdpi", "0001.png\tOEBPS/images/dot.png\t72",
					"0002.png\tfig\t72", "0003.png\tfig\t72", "0004.png\tOEBPS/images/dot.png\t72");
			Files.write(new File(dir, "0001/Image/0002.png").toPath(), png(640, 940, Color.RED));
			Files.write(new File(dir, "0001/Image/0003.png").toPath(), png(640, 940, Color.GREEN));
			Files.write(new File(dir, "0001/Image/0004.png").toPath(), png(240, 360, Color.BLUE));
			table(new File(dir, "0001/Html/html.tbl"), "pos\tfile", pos(dir, "Paragraph 9") + "\tpage.html");
			new File(dir, "Temporary/0001/Html").mkdirs();
			Files.write(new File(dir, "Temporary/0001/Html/page.html").toPath(), "<p>web</p>".getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static File activityFilesDir() {
		return RuntimeEnvironment.getApplication().getCacheDir();
	}

	static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private void touch(int action, float x, float y, long down) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap at (x, y) in fractions of the page's width and height. */
	private int tap(float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x * root.getWidth(), y * root.getHeight(), down);
		touch(MotionEvent.ACTION_UP, x * root.getWidth(), y * root.getHeight(), down);
		BehindCheck.settle();
		return sheet.getPageNumber();
	}

	/** A quick horizontal swipe across the middle of the page, from x0 to x1 (fractions). */
	private int fling(float x0, float x1) throws Exception {
		long down = SystemClock.uptimeMillis();
		float y = root.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, x0 * root.getWidth(), y, down);
		for (int i = 1; i <= 4; i++) {
			SystemClock.sleep(10);
			touch(MotionEvent.ACTION_MOVE, (x0 + (x1 - x0) * i / 4) * root.getWidth(), y, down);
		}
		touch(MotionEvent.ACTION_UP, x1 * root.getWidth(), y, down);
		BehindCheck.settle();
		return sheet.getPageNumber();
	}

	private int key(int code) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		BehindCheck.settle();
		return sheet.getPageNumber();
	}

	private void setEffect(int effect) throws Exception {
		SheetParams params = sheet.getParams();
		params.setPageEffect(effect);
		sheet.update(params);
		BehindCheck.settle();
	}

	private static Bitmap shot(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/** The bounds (left, top, right, bottom) of the dark pixels of the screen, then the count of blue ones. */
	private int[] ink() {
		Bitmap shot = shot(root);
		int[] box = { shot.getWidth(), shot.getHeight(), -1, -1, 0 };
		for (int y = 0; y < shot.getHeight(); y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int c = shot.getPixel(x, y);
				box[4] += Color.blue(c) > 200 && Color.red(c) < 100 ? 1 : 0;
				if (Color.red(c) + Color.green(c) + Color.blue(c) < 300) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return box;
	}

	@Test
	public void firstPageShowsTheFirstChapterInTheBookformsDirection() throws Exception {
		// EPUB 3 with a right-to-left spine: vertical columns from the right edge.
		start(BehindCheck.epub(3));
		assertEquals(1, sheet.getPageNumber());
		assertEquals(1, sheet.getParams().getDirection());
		assertTrue(activity.app.getMeclWrapper().getSheetCount() > 1);
		int[] box = ink();
		assertTrue(box[2] > root.getWidth() * 8 / 10 && box[0] > root.getWidth() / 4);
		assertTrue(box[3] > root.getHeight() / 2);
		assertTrue(box[4] > 50); // the link, in the book's link colour
		// The page indicator was shown, its thumb near the start of the book: on the right for vertical text.
		View indicator = child(activity.sheetView, "PageProgressBar");
		assertFalse(shadowOf(indicator).getAnimations().isEmpty());
		Bitmap bar = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bar));
		int thumb = 0;
		for (int x = 0; x < bar.getWidth(); x++) {
			thumb = Color.alpha(bar.getPixel(x, bar.getHeight() - 3)) > 200 ? x : thumb;
		}
		assertTrue(thumb > bar.getWidth() * 6 / 10);

		// EPUB 2: horizontal lines from the top left.
		start(BehindCheck.epub(2));
		assertEquals(1, sheet.getPageNumber());
		assertEquals(0, sheet.getParams().getDirection());
		box = ink();
		assertTrue(box[0] < root.getWidth() / 5 && box[2] > root.getWidth() / 2);
		assertTrue(box[1] < root.getHeight() / 5 && box[3] < root.getHeight() / 2);
	}

	@Test
	public void turnsPagesWithTapsFlingsDragsAndKeysUnderEveryEffect() throws Exception {
		start(longBook());
		// Vertical text: the left side goes on, the right side back; nothing before page 1.
		assertEquals(1, tap(0.9f, 0.4f));
		assertEquals(2, tap(0.1f, 0.4f));
		assertEquals(3, fling(0.2f, 0.8f));
		assertEquals(2, fling(0.8f, 0.2f));
		root.restoreDefaultFocus(); // as the first key press leaving touch mode does
		assertEquals(3, key(KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(2, key(KeyEvent.KEYCODE_DPAD_RIGHT));
		for (int effect = 1; effect <= 3; effect++) {
			setEffect(effect);
			assertEquals(3, tap(0.1f, 0.6f));
			assertEquals(2, tap(0.9f, 0.6f));
		}
		// A curl dragged from the left edge, held still (no fling) and released past a quarter of the page turns it.
		long down = SystemClock.uptimeMillis();
		float y = root.getHeight() * 0.9f;
		touch(MotionEvent.ACTION_DOWN, 5, y, down);
		for (int i = 1; i <= 12; i++) {
			hold(60);
			touch(MotionEvent.ACTION_MOVE, 5 + Math.min(i, 8) * root.getWidth() / 10f, y - 8, down);
		}
		touch(MotionEvent.ACTION_UP, 5 + root.getWidth() * 0.8f, y - 8, down);
		BehindCheck.settle();
		assertEquals(3, sheet.getPageNumber());
		// Nothing after the last page.
		activity.sheetView.jumpByTextPosition(sheet.getLastTextPosition());
		BehindCheck.settle();
		int last = activity.app.getMeclWrapper().getSheetCount();
		assertEquals(last, sheet.getPageNumber());
		assertEquals(last, tap(0.1f, 0.4f));
		assertEquals(last - 1, tap(0.9f, 0.4f));
	}

	@Test
	public void tapAreasTurnByTheDirectionsTableAndTheMiddleOpensTheMenu() throws Exception {
		start(longBook());
		assertEquals(2, tap(0.1f, 0.4f));
		// Quarters of the page: x, y, then the page change for vertical and for horizontal text.
		float[][] areas = { { 0.1f, 0.1f, 0, 0 }, { 0.9f, 0.1f, 0, 0 }, { 0.1f, 0.4f, 1, -1 }, { 0.9f, 0.6f, -1, 1 },
				{ 0.1f, 0.9f, 1, -1 }, { 0.4f, 0.9f, 1, -1 }, { 0.6f, 0.9f, -1, 1 }, { 0.9f, 0.9f, -1, 1 } };
		for (int direction = 1; direction >= 0; direction--) {
			if (direction == 0) {
				SheetParams params = sheet.getParams();
				params.setDirection(0);
				sheet.update(params);
				BehindCheck.settle();
				assertEquals(0, sheet.getParams().getDirection());
				tap(0.9f, 0.4f);
				tap(0.9f, 0.4f);
			}
			for (float[] area : areas) {
				assertEquals(sheet.getPageNumber() + (int) area[3 - direction], tap(area[0], area[1]));
			}
		}
		assertEquals(View.GONE, activity.menuView.getVisibility());
		tap(0.5f, 0.5f);
		assertEquals(View.VISIBLE, activity.menuView.getVisibility());
	}

	@Test
	public void pageSliderJumpsReversedForVerticalTextAndShowsTheRunningHead() throws Exception {
		start(longBook(), ReadingTest::extras);
		setEffect(3);
		key(KeyEvent.KEYCODE_MENU);
		SeekBar slider = activity.menuView.findViewById(R.id.mor_page_selector);
		TextView head = activity.menuView.findViewById(R.id.mor_menu_section_text);
		TextView percent = activity.menuView.findViewById(R.id.mor_menu_position_text);
		assertEquals("Chapter One", head.getText().toString());
		// Vertical text: the slider runs from the right, so a touch near its left end goes near the end.
		slide(slider, 0.1f);
		int last = activity.app.getMeclWrapper().getSheetCount();
		assertTrue(sheet.getPageNumber() > last * 8 / 10);
		assertEquals("Chapter Two", head.getText().toString());
		assertTrue(percent.getText().toString().matches("(8|9)\\d\\.\\d%"));
		// Under the curl effect the screen shows the page jumped to, as it does under no effect.
		Bitmap curl = shot(activity.sheetView);
		setEffect(0);
		assertTrue(curl.sameAs(shot(activity.sheetView)));
		// Horizontal text: from the left.
		SheetParams params = sheet.getParams();
		params.setDirection(0);
		sheet.update(params);
		BehindCheck.settle();
		slide(slider, 0.05f);
		assertTrue(sheet.getPageNumber() <= activity.app.getMeclWrapper().getSheetCount() / 4);
		assertTrue(percent.getText().toString().matches("1?\\d\\.\\d%"));
	}

	/** A touch on the slider at a fraction of its track. */
	private void slide(SeekBar slider, float at) throws Exception {
		int[] xy = new int[2];
		slider.getLocationInWindow(xy);
		float x = xy[0] + slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * at;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, xy[1] + slider.getHeight() / 2f, down);
		touch(MotionEvent.ACTION_UP, x, xy[1] + slider.getHeight() / 2f, down);
		BehindCheck.settle();
	}

	/** Runs the main looper for about ms milliseconds of real time (the finger held down). */
	private void doubleTap(float x, float y) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		touch(MotionEvent.ACTION_UP, x, y, down);
		hold(60);
		down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		touch(MotionEvent.ACTION_UP, x, y, down);
		BehindCheck.settle();
	}

	private static void hold(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	@Test
	public void fastForwardDoubleTapHoldAndDragMovesSeveralSheets() throws Exception {
		start(longBook());
		float x = root.getWidth() * 0.45f;
		float y = root.getHeight() * 0.7f;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		hold(50);
		touch(MotionEvent.ACTION_UP, x, y, down);
		hold(60);
		down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, down);
		// Dragged into the left half: forward for vertical text, faster the further left.
		touch(MotionEvent.ACTION_MOVE, x * 0.7f, y, down);
		touch(MotionEvent.ACTION_MOVE, x * 0.6f, y, down);
		View ring = activity.sheetView.findViewById(R.id.mor_fast_forward_page);
		hold(1500);
		assertEquals(View.VISIBLE, ((View) ring.getParent().getParent().getParent()).getVisibility());
		assertTrue(((TextView) ring).getText().toString().matches("([4-9]|\\d\\d)ページ"));
		touch(MotionEvent.ACTION_UP, x * 0.6f, y, down);
		BehindCheck.settle();
		int page = sheet.getPageNumber();
		assertTrue(page > 3 && page < activity.app.getMeclWrapper().getSheetCount());
		assertEquals(View.INVISIBLE, ((View) ring.getParent().getParent().getParent()).getVisibility());
	}

	/** A two-finger event: the first finger at x0, the second at x1, both at y. */
	private void pinch(int action, float x0, float x1, float y, long down) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
		}
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void pinchingOutPreviewsAndAppliesALargerCharacterSize() throws Exception {
		start(longBook());
		int pages = activity.app.getMeclWrapper().getSheetCount();
		assertEquals(120, sheet.getParams().getCharactorSize());
		float y = root.getHeight() * 0.7f;
		float inch = activity.getResources().getDisplayMetrics().xdpi;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, y, down);
		pinch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 150, y, down);
		pinch(MotionEvent.ACTION_MOVE, 100 - inch / 2, 150 + inch / 2, y, down);
		hold(100);
		View preview = null;
		for (int i = 0; i < activity.sheetView.getChildCount(); i++) {
			if (activity.sheetView.getChildAt(i).getClass().getSimpleName().equals("PinchFontSizeView")) {
				preview = activity.sheetView.getChildAt(i);
			}
		}
		assertEquals(View.VISIBLE, preview.getVisibility());
		Bitmap shot = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(shot));
		int white = 0;
		for (int x = 0; x < preview.getWidth() / 2; x++) {
			for (int yy = preview.getHeight() / 4; yy < preview.getHeight() * 6 / 10; yy++) {
				white += shot.getPixel(x, yy) == Color.WHITE ? 1 : 0;
			}
		}
		assertTrue(white > 20);
		pinch(MotionEvent.ACTION_POINTER_2_UP, 100 - inch / 2, 150 + inch / 2, y, down);
		touch(MotionEvent.ACTION_UP, 100 - inch / 2, y, down);
		BehindCheck.settle();
		assertEquals(View.INVISIBLE, preview.getVisibility());
		assertEquals(160, sheet.getParams().getCharactorSize());
		assertTrue(activity.app.getMeclWrapper().getSheetCount() > pages);
	}

	/** The sheet view's direction guide when it has been shown (an animation was started on it). */
	private static View guideShown(SheetView view) {
		for (int i = 0; i < view.getChildCount(); i++) {
			View child = view.getChildAt(i);
			if (child instanceof GestureGuideView
					&& !shadowOf(child).getAnimations().isEmpty()) {
				return child;
			}
		}
		return null;
	}

	@Test
	public void directionGuideShowsOnImageOnlyPagesAndInNotePopups() throws Exception {
		start(longBook());
		assertNull(guideShown(activity.sheetView));

		TinyEpub comic = new TinyEpub(3);
		comic.files.put("OEBPS/images/dot.png", png(240, 360, Color.GRAY));
		comic.put("OEBPS/ch1.xhtml", "<?xml version=\"1.0\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>1</title></head>"
				+ "<body><p><img src=\"images/dot.png\"/></p></body></html>");
		start(comic.writeTo(new File(activityFilesDir(), "comic.epub")));
		View guide = guideShown(activity.sheetView);
		// Vertical text goes on to the left: the guide stands at the left edge.
		assertEquals(Gravity.CENTER_VERTICAL | Gravity.LEFT,
				((FrameLayout.LayoutParams) guide.getLayoutParams()).gravity);

		// A note popup shows it on every page but the last; here a popup of the whole long book and one of a word.
		start(longBook());
		int word = pos(new File(activity.contentPath), "Paragraph 3");
		for (int end : new int[] { -1, word + 18 }) {
			SheetView popup = new SheetView(activity);
			((ViewGroup) activity.findViewById(R.id.mor_main_float_window_layer)).addView(popup,
					new FrameLayout.LayoutParams(200, 200));
			popup.initPageIndicator();
			popup.setPopup(true);
			popup.setOnSheetEventListener(activity);
			popup.setContent(0);
			popup.setSectionRange(end < 0 ? -1 : word, end);
			popup.setMeCLWrapper(BehindCheck.wrapper(activity.contentPath, 200, 200, 160));
			popup.start();
			popup.setSheetParams(sheet.getParams(), true);
			BehindCheck.settle();
			assertEquals(end < 0, guideShown(popup) != null);
		}
	}

	private int color(View view, float x, float y) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel((int) (x * view.getWidth()), (int) (y * view.getHeight()));
	}

	private View child(ViewGroup group, String className) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getClass().getSimpleName().equals(className)) {
				return group.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void zoomShowsTheReferenceFigurePagesAndInlinePicturesStepTheirPages() throws Exception {
		start(longBook(), ReadingTest::extras);
		// The mark in the top right corner of page 1 opens its reference figure.
		tap(0.95f, 0.05f);
		FreeScrollView zoom = (FreeScrollView) child(activity.sheetView, "SeparationImageView");
		assertEquals(activity.getString(R.string.mor_zoom_mode_start_pop), ShadowToast.getTextOfLatestToast());
		assertEquals(Color.RED, color(zoom, 0.5f, 0.5f));
		assertTrue(Color.red(color(zoom, 0.5f, 0.01f)) < 160); // the title's band
		assertTrue(Color.red(color(zoom, 0.5f, 0.99f)) < 160); // the caption's band
		// Double tap zooms in, a drag pans, and a double tap goes back to the whole figure.
		float fit = zoom.getScale();
		float cx = root.getWidth() / 2f;
		float cy = root.getHeight() / 2f;
		doubleTap(cx, cy);
		assertEquals(2 * fit, zoom.getScale(), 0.01f);
		float panX = zoom.getScrollPos().x;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, cx, cy, down);
		touch(MotionEvent.ACTION_MOVE, cx - 40, cy, down);
		touch(MotionEvent.ACTION_MOVE, cx - 80, cy, down);
		touch(MotionEvent.ACTION_UP, cx - 80, cy, down);
		BehindCheck.settle();
		assertTrue(zoom.getScrollPos().x > panX + 60);
		// Back at the whole figure, right to left: a swipe to the right shows its next page.
		doubleTap(cx, cy);
		assertEquals(fit, zoom.getScale(), 0.01f);
		fling(0.2f, 0.8f);
		assertEquals(Color.GREEN, color(zoom, 0.5f, 0.5f));
		assertEquals(1, sheet.getPageNumber());
		// Back closes it (onFinish) and taps turn pages again.
		key(KeyEvent.KEYCODE_BACK);
		assertNull(child(activity.sheetView, "SeparationImageView"));
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.mor_zoom_mode_end_pop), ShadowToast.getTextOfLatestToast());
		tap(0.95f, 0.05f);
		tap(0.5f, 0.5f);
		assertNull(child(activity.sheetView, "SeparationImageView"));

		// Page 2's picture has two pages (grey, blue): the changer's left button steps forward for vertical text.
		assertEquals(2, tap(0.1f, 0.4f));
		assertEquals(Color.GRAY, color(root, 0.5f, 0.5f));
		View changer = child(activity.sheetView, "TopLayerView");
		View left = changer.findViewById(R.id.mor_btn_imagechg_left);
		View right = changer.findViewById(R.id.mor_btn_imagechg_right);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertFalse(right.isEnabled());
		left.performClick();
		BehindCheck.settle();
		assertEquals(Color.BLUE, color(root, 0.5f, 0.5f));
		assertFalse(left.isEnabled());
		right.performClick();
		BehindCheck.settle();
		assertEquals(Color.GRAY, color(root, 0.5f, 0.5f));
	}

	@Test
	public void aSheetWithAWebPageShowsItAndLeavingTheSheetRemovesIt() throws Exception {
		start(longBook(), ReadingTest::extras);
		sheet.jumpByTextPosition(pos(new File(activity.contentPath), "Paragraph 9"));
		BehindCheck.settle();
		ViewGroup web = (ViewGroup) child(activity.sheetView, "SheetWebLayout");
		assertEquals(1, web.getChildCount());
		WebView page = (WebView) web.getChildAt(0);
		assertEquals("file://" + activity.contentPath + "/Temporary/0001/Html/page.html",
				shadowOf(page).getLastLoadedUrl());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().width);
		// A link to a video in the page starts the video screen.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///sdcard/v.mp4"));
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(SimpleVideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("file:///sdcard/v.mp4", video.getDataString());
		tap(0.1f, 0.4f);
		assertNull(child(activity.sheetView, "SheetWebLayout"));
		tap(0.9f, 0.4f);
		assertNotNull(child(activity.sheetView, "SheetWebLayout"));
		// In a spread it takes the half of the page holding it.
		rotate("+land");
		sheet.jumpByTextPosition(pos(new File(activity.contentPath), "Paragraph 9"));
		BehindCheck.settle();
		web = (ViewGroup) child(activity.sheetView, "SheetWebLayout");
		FrameLayout.LayoutParams half = (FrameLayout.LayoutParams) web.getChildAt(0).getLayoutParams();
		assertEquals(root.getWidth() / 2, half.width);
		assertTrue(half.gravity == Gravity.LEFT || half.gravity == Gravity.RIGHT);
	}

	private void rotate(String orientation) throws Exception {
		RuntimeEnvironment.setQualifiers(orientation);
		controller.configurationChange(activity.getResources().getConfiguration());
		BehindCheck.settle();
	}

	@Test
	public void landscapeShowsSpreadsUnlessDisabledAndARotationReLaysThePage() throws Exception {
		start(longBook());
		int portrait = activity.app.getMeclWrapper().getSheetCount();
		assertFalse(sheet.isMihiraki());
		rotate("+land");
		assertTrue(root.getWidth() > root.getHeight());
		assertTrue(sheet.isMihiraki());
		assertNotEquals(portrait, activity.app.getMeclWrapper().getSheetCount());
		// Two pages and the gutter between them: chapter one starts on the right page and goes on on the left.
		int[] box = ink();
		assertTrue(box[0] < root.getWidth() / 2 - 40 && box[2] > root.getWidth() - 60);
		assertEquals(Color.WHITE, color(root, 0.45f, 0.97f));
		assertNotEquals(Color.WHITE, color(root, 0.5f, 0.97f));
		int spreads = activity.app.getMeclWrapper().getSheetCount();
		// Disabled in the settings: single pages, no gutter.
		SheetParams params = sheet.getParams();
		params.setDisableMihiraki(1);
		sheet.update(params);
		BehindCheck.settle();
		assertFalse(sheet.isMihiraki());
		assertTrue(activity.app.getMeclWrapper().getSheetCount() < spreads);
		assertEquals(Color.WHITE, color(root, 0.5f, 0.97f));
		rotate("+port");
		assertEquals(portrait, activity.app.getMeclWrapper().getSheetCount());
		assertEquals(1, sheet.getPageNumber());
	}
}
