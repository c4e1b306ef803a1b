/*
 * Drives MainActivity through its start-up from a host's intent and checks each result: a dialog
 * with a result code, a finish, files on disk, provider rows, or a drawn first page. The intent
 * helper launches the viewer through MCBookViewer.showViewer and takes the intent it recorded.
 * userStart then runs the main looper in step with real time until a dialog shows or the activity
 * finishes. untilStep4 instead runs one task at a time and stops while step 4 is still queued, so
 * a test can delete the book or run the engine open itself. Books are built in code as EPUB files
 * (BehindCheck) or as .mcc archives written through TinyEpub.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mcbook.provider.CommonSettings;
import jp.co.dalvozo.mcbook.provider.ContentSettings;
import jp.co.dalvozo.mcbook.provider.Contents;
import jp.co.dalvozo.mcbook.provider.Markers;
import jp.co.dalvozo.mcbook.provider.Memos;
import jp.co.dalvozo.mcbook.widget.ISheetController;
import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mecl.ViewerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * MainActivity's start-up steps (messageHandler 1-9) as a host starts the viewer: content path,
 * step 3's options, file preparation and engine errors, and, behind the licence check
 * (BehindCheck), settings, content list, cover and first page; assets mode and the resume.
 * ContentDatabase keeps its handles in statics, so each test uses its own content ids.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {
	/**
	 * Prefix of the extra names, used to overwrite CONTENT_VERSION or CONTENT_ID with null after
	 * showViewer has filled them in.
	 */
	private static final String X = "jp.co.dalvozo.mcbook.intent.extra.";
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh host activity. It is the
	 * context for every provider call, the starter that showViewer records, and the owner of the
	 * cache directory where fixtures are written.
	 */
	private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Robolectric records the start instead of launching anything, and getNextStartedActivity
	 * takes that intent off the recorded queue, so each call returns the intent of its own
	 * showViewer call.
	 */
	private Intent intent(Uri book, String id, String version, boolean clearCache, boolean clearUserData, boolean readFromTop) {
		MCBookViewer.showViewer(caller, 1, "shop", book, id, version, clearCache, clearUserData, null, readFromTop, 0, 0);
		return shadowOf(caller).getNextStartedActivity();
	}

	/** Runs the main looper at the pace of real time (background tasks keep up) until done. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Sleeping 10 ms of real time before advancing the looper clock 10 ms lets background
		// threads finish work that a posted delay waits on. The 60-second deadline turns a hang
		// into a failed assertion.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The message of the alert the activity shows, null when there is none. */
	private static String dialogMessage(Activity activity) {
		// A test may start several viewers, and the shown-dialog list can also hold closed
		// dialogs. Only a showing dialog with a message view whose base context is this activity
		// counts; the dialog's own context wraps the activity, which is why the comparison unwraps
		// it first.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = dialog.findViewById(android.R.id.message);
			if (dialog.isShowing() && message != null && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) {
				return message.getText().toString();
			}
		}
		return null;
	}

	/** Starts the viewer as its users do and runs it until it shows a dialog or finishes. */
	private MainActivity userStart(Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start, postCreate, resume and visible before
		// the looper is run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		until(() -> dialogMessage(activity) != null || activity.isFinishing());
		return activity;
	}

	/** Runs the viewer task by task until step 4 (opening the engine) is next. */
	private static MainActivity untilStep4(MainActivity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Running a single task per pass means the loop ends as soon as message 4 is posted and
		// before the looper can run it. When the queue is empty it sleeps, so background work can
		// post the next step.
		while (!activity.messageHandler.hasMessages(4)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(10);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		return activity;
	}

	/**
	 * Builds the activity with a full setup(), then stops when step 4 is queued.
	 */
	private static MainActivity untilStep4(Intent intent) throws InterruptedException {
		return untilStep4(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
	}

	/**
	 * Assets mode (no data) behind the licence check: its step 1 goes straight on to step 4, which
	 * setup() would run, so step 4 is taken off the queue after onCreate and step 5 runs at once.
	 */
	private ActivityController<MainActivity> startAssetsMode() throws Exception {
		// Only create() runs here; the caller finishes the lifecycle later, as the splash test
		// does with start().postCreate(null).resume().visible().
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(caller, MainActivity.class)).create();
		MainActivity activity = untilStep4(controller.get());
		activity.messageHandler.removeMessages(4);
		BehindCheck.openEngine(activity);
		// Step 5 may already be queued when openEngine returns; running tasks until it is gone
		// leaves the activity just past step 5.
		while (activity.messageHandler.hasMessages(5)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return controller;
	}

	private static byte[] utf16(String text) {
		// A byte order mark comes first, so "A" becomes the bytes FF FE 41 00.
		return ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE);
	}

	private static String table(String... rows) {
		// Rows follow a fixed header line, each ending in CRLF: table("a", "b") gives the header,
		// then "a\r\nb\r\n".
		return "2.0.400.200\r\n" + String.join("\r\n", rows) + "\r\n";
	}

	/** A .mcc archive of the given book files (path, then text written UTF-16LE with a BOM, or bytes). */
	private File mcc(String name, Object... entries) throws Exception {
		// The EPUB entries are cleared, so the archive holds only the pairs given here; it has no
		// mimetype entry, and writeTo stores every entry compressed. An odd number of arguments
		// fails on entries[i + 1], and a value that is neither a String nor a byte[] fails the
		// cast.
		TinyEpub zip = new TinyEpub(2);
		zip.files.clear();
		for (int i = 0; i < entries.length; i += 2) {
			zip.files.put((String) entries[i], entries[i + 1] instanceof String ? utf16((String) entries[i + 1]) : (byte[]) entries[i + 1]);
		}
		return zip.writeTo(new File(caller.getCacheDir(), name + ".mcc"));
	}

	private File mcc1(String name, Object... more) throws Exception {
		// The base book is a one-row content table that maps "Only" to directory 0001, plus that
		// directory's text. Extra pairs come after it, so an extra with the same path replaces the
		// base value in the map but keeps its place.
		Object[] entries = { "contents.tbl", table("コンテンツ名\tディレクトリ名", "Only\t0001"), "0001/Text/aText.dat", "A short story.\n" };
		Object[] all = Arrays.copyOf(entries, entries.length + more.length);
		System.arraycopy(more, 0, all, entries.length, more.length);
		return mcc(name, all);
	}

	/** The first page is drawn: step 9 composed a sheet and onPageUpdated came. */
	private static boolean pageDrawn(MainActivity activity) {
		// A tail above 0 shows that a sheet was laid out; pendingPageDraw false shows that the
		// draw callback has arrived.
		return activity.sheetView.getController().getTextPositionTail() > 0 && !activity.pendingPageDraw;
	}

	/** The text of the page the viewer shows. */
	private static String pageText(MainActivity activity) {
		ISheetController page = activity.sheetView.getController();
		// Asks the engine for the text between the shown sheet's head and tail positions.
		return MCBookApplication.getInstance().getMeclWrapper().getTextRangeStr(page.getTextPositionHead(), page.getTextPositionTail());
	}

	private static byte[] png(int color, int width, int height) {
		// The image has one colour throughout, so getPixel(0, 0) on the decoded bitmap tells the
		// test which file the view shows.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static Bitmap bitmap(ImageView view) {
		// Gives null for a missing drawable too, since instanceof is false on null.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static void key(Activity activity, int keyCode) {
		// Down, then up, then idle(), so that anything posted by the key handling has run before
		// the caller checks.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertRefused(MainActivity activity, int result, int message) {
		// The refusal check pairs a dialog text with a result code: 101 goes with invalid_param,
		// 102 with invalid_content and 104 with no_storage in these tests.
		assertEquals(activity.getString(message), dialogMessage(activity));
		assertEquals(result, shadowOf(activity).getResultCode());
	}

	@Test
	public void splashShowsTheConfiguredItemsThenReleasesTheHeldStep() throws Exception {
		ActivityController<MainActivity> controller = startAssetsMode();
		MainActivity activity = controller.get();
		// Idling here runs only queued work. The assertion below shows that step 7's file task has
		// not started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("step 5 holds step 7 back while the splash runs", activity.fileTask);
		FrameLayout root = activity.findViewById(R.id.mor_root_layout);
		// The splash is the last child of the root. views counts every other child, so the later
		// equality checks show that the splash left and nothing else was removed.
		ViewerAnimator splash = (ViewerAnimator) root.getChildAt(root.getChildCount() - 1);
		int views = root.getChildCount() - 1;
		// The splash frames only start to change once the rest of the lifecycle has run.
		controller.start().postCreate(null).resume().visible();
		ViewAnimator frames = (ViewAnimator) splash.getChildAt(0);
		// R.raw.mor_config enables the MCBook splash (on white), then the publisher's (on #333333).
		until(() -> frames.getCurrentView().getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) frames.getCurrentView().getBackground()).getColor() == 0xFF333333);
		// The frames hold two children, so 1 minus the displayed index picks the one not showing,
		// the first splash.
		ImageView first = (ImageView) frames.getChildAt(1 - frames.getDisplayedChild());
		assertEquals(Color.WHITE, ((ColorDrawable) first.getBackground()).getColor());
		assertNotNull(first.getDrawable());
		assertNotNull(((ImageView) frames.getCurrentView()).getDrawable());
		// Step 2 releases step 7; the splash stays until the first page takes it and the processing view away.
		until(() -> splash.getParent() == null);
		assertTrue(pageDrawn(activity));
		assertEquals(views, root.getChildCount());

		// A listener that dismisses the splash itself and returns false: the task's own dismiss finds it gone.
		SplashTask task = new SplashTask(activity, root);
		task.setOnCompletionListener(t -> {
			t.dismiss();
			return false;
		});
		// Both callbacks are called directly on this thread, with no execute(), so their order is
		// fixed.
		task.onPreExecute();
		task.onPostExecute(null);
		assertEquals(views, root.getChildCount());
	}

	@Test
	public void contentIdOutsideTheCacheOrMissingExtrasAreRefused() throws Exception {
		File epub = BehindCheck.epub(3);
		// With the cache at filesDir/mor_cache/<id>, the id "../escape" would resolve to
		// filesDir/escape; the next two assertions check the refusal and that this folder was
		// never made.
		MainActivity activity = userStart(intent(Uri.fromFile(epub), "../escape", "1", false, false, false));
		assertRefused(activity, 101, R.string.mor_alert_invalid_param);
		assertFalse(new File(activity.getFilesDir(), "escape").exists());
		// button1 is the dialog's positive button; pressing it and idling must finish the viewer.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// Putting a null value under the same key replaces the version that showViewer set.
		Intent noVersion = intent(Uri.fromFile(epub), "noversion", "1", false, false, false).putExtra(X + "CONTENT_VERSION", (String) null);
		assertRefused(userStart(noVersion), 101, R.string.mor_alert_invalid_param);
		Intent noId = intent(Uri.fromFile(epub), "noid", "1", false, false, false).putExtra(X + "CONTENT_ID", (String) null);
		assertRefused(userStart(noId), 101, R.string.mor_alert_invalid_param);
	}

	@Test
	public void stepThreeClearsCacheAndUserDataAndTheAutoBookmarkAsAsked() throws Exception {
		Uri epub = Uri.fromFile(BehindCheck.epub(3));
		String id = "options";
		// Seeds each kind of stored data under one id, so each later start can show which kinds a
		// flag clears.
		Content content = new Content();
		content.setRevision("1");
		Contents.setContentInfo(caller, id, content);
		CommonSetting common = new CommonSetting();
		common.setDisplayBrightness(7);
		CommonSettings.setCommonSettings(caller, id, common, false);
		ContentSettings.setContentSettings(caller, id, new ContentSetting());
		Bookmarks.addBookmark(caller, id, "0001", new Bookmark(40, "user"));
		Bookmarks.saveAutoBookmark(caller, id, "0001", new Bookmark(60, null));
		Markers.addMarker(caller, id, "0001", new Highlighter(2, 8, 1));
		Memos.addMemo(caller, id, "0001", new Memo(2, 8));

		// A host asking to resume keeps the auto bookmark; one asking for the top loses it, not the user's.
		MainActivity activity = userStart(intent(epub, id, "1", false, false, false));
		assertRefused(activity, 102, R.string.mor_alert_invalid_content);
		assertEquals(60, Bookmarks.loadAutoBookmark(caller, id, "0001").getPosition());
		// The planted marker file shows whether a start cleared the cache directory.
		File cache = new File(activity.getFilesDir(), "mor_cache/" + id);
		File marker = new File(cache, "marker");
		assertTrue(marker.createNewFile());
		// readFromTop true with the same version: the auto bookmark goes, while the user bookmark
		// and the cache remain.
		userStart(intent(epub, id, "1", false, false, true));
		assertNull(Bookmarks.loadAutoBookmark(caller, id, "0001"));
		assertNotNull(Bookmarks.getBookmarks(caller, id, "0001"));
		assertTrue("same version: the cache stays", marker.exists());

		// clearCache true removes the marker, but the book is unpacked again, so its text file is
		// back.
		userStart(intent(epub, id, "1", true, false, false));
		assertFalse(marker.exists());
		assertTrue(new File(cache, "0001/Text/aText.dat").exists());
		assertTrue(marker.createNewFile());
		// Version 2 with clearUserData true: the cache goes along with every kind of user data
		// seeded above.
		userStart(intent(epub, id, "2", false, true, false));
		assertFalse("a new version clears the cache", marker.exists());
		assertNull(Contents.getContentInfo(caller, id));
		common = new CommonSetting();
		CommonSettings.getCommonSettings(caller, id, common);
		// The brightness of 7 stored before is no longer the value read back.
		assertFalse(common.getDisplayBrightness() == 7);
		assertFalse(ContentSettings.getContentSettings(caller, id, new ContentSetting()));
		assertNull(Bookmarks.getBookmarks(caller, id, "0001"));
		assertNull(Markers.getMarkers(caller, id, "0001"));
		assertNull(Memos.getMemos(caller, id, "0001"));
	}

	@Test
	public void filePreparationErrorsReachTheDialogMapped() throws Exception {
		// Step 3: a book that cannot be converted (201) is invalid content; a missing file (203) is storage.
		MainActivity activity = userStart(intent(Uri.parse("content://nobody/book.epub"), "unreadable", "1", false, false, false));
		assertRefused(activity, 102, R.string.mor_alert_invalid_content);
		// The book never converted, so no cachecheck.dat was written for it.
		assertFalse(new File(activity.getFilesDir(), "mor_cache/unreadable/cachecheck.dat").exists());
		assertRefused(userStart(intent(Uri.fromFile(new File(caller.getCacheDir(), "gone.epub")), "gone", "1", false, false, false)),
				104, R.string.mor_alert_no_storage);

		// Step 8: the .mcc is read again; deleted meanwhile, it is storage too.
		File book = mcc1("deleted");
		// At this point step 3 has unpacked the book, and the archive is only read again at step
		// 8, so deleting it now targets that read.
		MainActivity step8 = untilStep4(intent(Uri.fromFile(book), "deleted", "1", false, false, false));
		assertTrue(book.delete());
		// Takes step 4 off the queue and runs the engine open directly, as startAssetsMode does.
		step8.messageHandler.removeMessages(4);
		BehindCheck.openEngine(step8);
		until(() -> dialogMessage(step8) != null);
		assertRefused(step8, 104, R.string.mor_alert_no_storage);
	}

	@Test
	public void engineOpenRefusalsAreReported() throws Exception {
		// The licence check refuses every start: invalid content, after step 3 prepared the book.
		MainActivity activity = userStart(intent(Uri.fromFile(BehindCheck.epub(2)), "licence", "1", false, false, false));
		assertRefused(activity, 102, R.string.mor_alert_invalid_content);
		// cachecheck.dat shows that step 3 had finished before the licence refusal came.
		assertTrue(new File(activity.getFilesDir(), "mor_cache/licence/cachecheck.dat").exists());

		// The book gone from storage before the engine opens it (IOException).
		MainActivity gone = untilStep4(intent(Uri.fromFile(mcc1("storage")), "storage", "1", false, false, false));
		// Removes the prepared content folder while step 4 is still queued, so opening it fails.
		ViewerUtils.deleteRecursively(new File(gone.contentPath));
		until(() -> dialogMessage(gone) != null);
		assertRefused(gone, 104, R.string.mor_alert_no_storage);

		// A book of a newer MCC version than the engine reads finishes without a dialog.
		activity = userStart(intent(Uri.fromFile(mcc1("newer", "versionInfo.txt", "3.0.100")), "newer", "1", false, false, false));
		assertTrue(activity.isFinishing());
		assertEquals(105, shadowOf(activity).getResultCode());
		assertNull(dialogMessage(activity));
	}

	@Test
	public void settingsComeFromTheBookUnlessStoredAndTheFirstPageIsDrawn() throws Exception {
		File epub = BehindCheck.epub(3);
		MainActivity activity = BehindCheck.start(BehindCheck.intent(epub, "defaults", false)).get();
		until(() -> pageDrawn(activity));
		// The test reads this same SheetParams object after the second start, so it expects the
		// second start to update it.
		SheetParams params = MCBookApplication.getInstance().getFirstSheetParams();
		ViewerInfo book = MCBookApplication.getInstance().getMeclWrapper().getViewerInfo();
		// epub(3) is the right-to-left EPUB 3 book; here the direction is 1, and the sheet
		// direction matches it.
		assertEquals(1, book.getDirection());
		assertEquals(book.getDirection(), params.getDirection());
		assertEquals(book.getCharSize(), params.getCharactorSize());
		assertEquals(params.getCharactorSize(), MCBookApplication.getInstance().getContentSetting().getFontSize());
		assertTrue(pageText(activity).startsWith("Chapter One"));
		// The 3-second bookform timer does not fire once the page is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(activity.isFinishing());
		assertEquals(0, shadowOf(activity).getResultCode());

		// The stored direction 0, font size 160 and brightness 50 must win over the values the
		// book gives.
		ContentSetting stored = new ContentSetting();
		stored.setDirection(0);
		stored.setFontSize(160);
		ContentSettings.setContentSettings(caller, "stored", stored);
		CommonSetting common = new CommonSetting();
		common.setDisplayBrightness(50);
		CommonSettings.setCommonSettings(caller, "stored", common, false);
		MainActivity again = BehindCheck.start(BehindCheck.intent(epub, "stored", false)).get();
		until(() -> pageDrawn(again));
		assertEquals(0, params.getDirection());
		assertEquals(160, params.getCharactorSize());
		assertEquals(50, MCBookApplication.getInstance().getAppConfig().getBrightness());
	}

	@Test
	public void twoContentBookListsItsContentsAndOpensTheChosenOne() throws Exception {
		// Two contents, plus a book title, a 30x40 blue cover, and a description and red image for
		// the first content only.
		File book = mcc("two", "contents.tbl", table("コンテンツ名\tディレクトリ名", "First\t0001", "Second\t0002"),
				"bookInfo.tbl", table("タイトル", "Two Stories"), "aCover.dat", png(0xFF2050A0, 30, 40),
				"0001/Text/aText.dat", "The first story.\n", "0001/Info/aDescription.txt", "How it began",
				"0001/Info/aContent.dat", png(0xFFA02020, 12, 16), "0002/Text/aText.dat", "The story goes on.\n");
		// Only content 0002 has an auto bookmark, so its row shows a position while the first row
		// shows the unread text.
		Bookmarks.saveAutoBookmark(caller, "two", "0002", new Bookmark(10, null));
		MainActivity activity = BehindCheck.start(BehindCheck.intent(book, "two", false)).get();
		// Removes the list intent from the recorded starts; it is replayed below so the result can
		// be delivered.
		Intent listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ContentListActivity list = Robolectric.buildActivity(ContentListActivity.class, listIntent).setup().get();
		assertEquals(30, bitmap(list.findViewById(R.id.mor_content_cover)).getWidth());
		assertEquals("Two Stories", ((TextView) list.findViewById(R.id.mor_content_name)).getText().toString());
		ListView rows = list.findViewById(R.id.mor_content_list);
		// The second row's description is empty because 0002 has no Info files.
		String[][] expected = { { "First", "未読", "How it began" }, { "Second", "位置：25.0%", "" } };
		int[] ids = { R.id.mor_content_item_name, R.id.mor_content_item_size, R.id.mor_content_item_description };
		for (int row = 0; row < 2; row++) {
			for (int i = 0; i < 3; i++) {
				assertEquals(expected[row][i], ((TextView) rows.getChildAt(row).findViewById(ids[i])).getText().toString());
			}
		}
		assertEquals(0xFFA02020, bitmap(rows.getChildAt(0).findViewById(R.id.mor_content_item_cover)).getPixel(0, 0));

		// A tap returns the row's index; the viewer shows the book's cover, then the chosen content.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		assertTrue(list.isFinishing());
		shadowOf(activity).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// Runs step 7 one task at a time, so the cover can be checked before the first page
		// replaces it.
		while (activity.messageHandler.hasMessages(7)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(activity.coverShown);
		assertEquals(0xFF2050A0, bitmap(activity.coverView).getPixel(0, 0));
		// The first page being drawn and coverView being null together show that the cover step
		// has ended.
		until(() -> pageDrawn(activity) && activity.coverView == null);
		assertEquals(1, activity.contentIndex);
		assertEquals("The story goes on.", pageText(activity).trim());

		// Back while reading opens the list again; back on the list finishes the viewer.
		key(activity, KeyEvent.KEYCODE_BACK);
		// The back key opened the list again, recorded as a new start.
		listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		list = Robolectric.buildActivity(ContentListActivity.class, listIntent).setup().get();
		// Back on the list returns its result without a chosen row, and delivering that result
		// finishes the viewer.
		key(list, KeyEvent.KEYCODE_BACK);
		assertTrue(list.isFinishing());
		shadowOf(activity).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void assetsModeReadsTheBookFromTheApk() throws Exception {
		ActivityController<MainActivity> controller = startAssetsMode();
		MainActivity activity = controller.start().postCreate(null).resume().visible().get();
		until(() -> pageDrawn(activity));
		// In assets mode the content path is the word "assets", not a folder.
		assertEquals("assets", activity.contentPath);
		assertTrue(activity.contentLoaded);
		// The back icon is hidden in this mode.
		assertEquals(View.GONE, activity.findViewById(R.id.mor_menu_icon_back).getVisibility());
		assertEquals("This book ships inside the app.", pageText(activity).trim());
	}

	@Test
	public void pauseSavesThePositionAndASecondStartResumesThere() throws Exception {
		File epub = BehindCheck.epub(3);
		ActivityController<MainActivity> controller = BehindCheck.start(BehindCheck.intent(epub, "resume", false));
		MainActivity activity = controller.get();
		until(() -> pageDrawn(activity));
		// Reading holds a wake lock; the pause below must release it.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		activity.sheetView.requestFocus();
		// The sheet needs focus for the key to reach it. The wait below accepts the new page only
		// once the head position is past 2.
		key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		until(() -> pageDrawn(activity) && activity.sheetView.getController().getTextPositionHead() > 2);
		int position = activity.sheetView.getController().getTextPositionHead();

		// Pausing saves the current head as the auto bookmark for content 0001 and writes content
		// settings.
		controller.pause();
		assertFalse(lock.isHeld());
		assertEquals(position, Bookmarks.loadAutoBookmark(caller, "resume", "0001").getPosition());
		assertTrue(ContentSettings.getContentSettings(caller, "resume", new ContentSetting()));
		// The engine is taken before destroy so the test can check that destroy disabled it.
		MeCLWrapper engine = MCBookApplication.getInstance().getMeclWrapper();
		controller.stop().destroy();
		assertFalse(engine.isEnabled());

		MainActivity second = BehindCheck.start(BehindCheck.intent(epub, "resume", false)).get();
		until(() -> pageDrawn(second));
		// The second start, with no readFromTop, opens at the saved position.
		assertEquals(position, second.sheetView.getController().getTextPositionHead());
	}
}
