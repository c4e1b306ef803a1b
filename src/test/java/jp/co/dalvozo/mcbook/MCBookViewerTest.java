/*
 * Drives MCBookViewer's static entry points from a plain Robolectric activity and checks what they
 * leave behind. showViewer must start MainActivity for a result, with the book as the Intent data
 * and its options as prefixed extras, or return an error code and start nothing. clearCache must
 * remove one content's folder under mor_cache and, only when asked, that content's bookmark,
 * marker and memo rows, leaving other contents alone.
 */
package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mcbook.provider.Markers;
import jp.co.dalvozo.mcbook.provider.Memos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The host calls of MCBookViewer: showViewer (path and Uri forms) and clearCache. */
@RunWith(RobolectricTestRunner.class)
public class MCBookViewerTest {
	/**
	 * Prefix joined to each key name to read the extras MainActivity receives.
	 */
	private static final String EXTRA = "jp.co.dalvozo.mcbook.intent.extra.";
	/**
	 * A fresh caller per test, since JUnit builds a new instance for each; its shadow records the
	 * activities started from it.
	 */
	private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Parent folders are made first so nested names such as "sub.mcc/b.txt" work; the file is
	 * created empty.
	 */
	private File file(File dir, String name) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	@Test
	public void showViewerStartsMainActivityForResultOnTheDirectorysMcc() throws Exception {
		File dir = new File(caller.getFilesDir(), "download");
		file(dir, "cover.jpg");
		// The folder also holds cover.jpg, yet the Intent data must be this file, so the .mcc is
		// found by extension whatever its case.
		File mcc = file(dir, "BOOK.MCC");
		assertEquals(0, MCBookViewer.showViewer(caller, 7, "shop1", dir.getPath(), "c1", "2",
				true, false, null, true, 0));
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(7, started.requestCode);
		Intent intent = started.intent;
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(mcc), intent.getData());
		assertEquals("shop1", intent.getStringExtra(EXTRA + "SHOP_ID"));
		assertEquals("c1", intent.getStringExtra(EXTRA + "CONTENT_ID"));
		assertEquals("2", intent.getStringExtra(EXTRA + "CONTENT_VERSION"));
		assertTrue(intent.getBooleanExtra(EXTRA + "READ_FROM_TOP", false));
		assertTrue(intent.getBooleanExtra(EXTRA + "CLEAR_CACHE", false));
		// The default is true here, so the check proves the extra was put as false rather than
		// left out; the -1 default below does the same for the mode.
		assertFalse(intent.getBooleanExtra(EXTRA + "CLEAR_USER_DATA", true));
		assertEquals(0, intent.getIntExtra(EXTRA + "COMPATIBILITY_MODE", -1));

		// The Uri form passes the Uri through as data even when it is not a file, and its extra
		// final argument reaches COMPATIBILITY_MODE.
		Uri book = Uri.parse("content://host.books/c2.epub");
		assertEquals(0, MCBookViewer.showViewer(caller, 8, null, book, "c2", "1", false, true, null, false, 0, 1));
		intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(book, intent.getData());
		assertTrue(intent.getBooleanExtra(EXTRA + "CLEAR_USER_DATA", false));
		assertEquals(1, intent.getIntExtra(EXTRA + "COMPATIBILITY_MODE", -1));
	}

	@Test
	public void showViewerRefusesBadArgumentsAndMissingBooks() throws Exception {
		File mcc = file(caller.getFilesDir(), "a.mcc");
		File noMcc = new File(caller.getFilesDir(), "nomcc");
		file(noMcc, "a.txt");
		file(noMcc, "sub.mcc/b.txt");
		// An empty path, an empty content id or a null version is refused as an illegal argument.
		assertEquals(MCBookViewer.ERROR_ILLEGAL_ARGUMENT, MCBookViewer.showViewer(caller, 1, null, "", "c1", "1", false, false, null, false, 0));
		assertEquals(MCBookViewer.ERROR_ILLEGAL_ARGUMENT, MCBookViewer.showViewer(caller, 1, null, mcc.getPath(), "", "1", false, false, null, false, 0));
		assertEquals(MCBookViewer.ERROR_ILLEGAL_ARGUMENT, MCBookViewer.showViewer(caller, 1, null, Uri.fromFile(mcc), "c1", null, false, false, null, false, 0, 0));
		assertEquals(MCBookViewer.ERROR_FILE_NOT_FOUND, MCBookViewer.showViewer(caller, 1, null, mcc.getPath() + "x", "c1", "1", false, false, null, false, 0));
		// A folder whose only ".mcc" entry is itself a folder counts as having no book.
		assertEquals(MCBookViewer.ERROR_FILE_NOT_FOUND, MCBookViewer.showViewer(caller, 1, null, noMcc.getPath(), "c1", "1", false, false, null, false, 0));
		assertNull(shadowOf(caller).getNextStartedActivityForResult());
	}

	@Test
	public void clearCacheDeletesTheCacheAndWithUserDataTheRows() throws Exception {
		// Each content's cache lives in a subfolder of mor_cache named by its content id.
		File cache = new File(caller.getFilesDir(), "mor_cache");
		file(cache, "cc1/0001/Text/aText.dat");
		File other = file(cache, "cc2/contents.tbl");
		Bookmarks.addBookmark(caller, "cc1", "root", new Bookmark(10, "one"));
		Bookmarks.addBookmark(caller, "cc2", "root", new Bookmark(20, "two"));
		Markers.addMarker(caller, "cc1", "root", new Highlighter(0, 8, 1));
		Memos.addMemo(caller, "cc1", "root", new Memo(0, 8, "text", "label", "comment"));

		// With false only cc1's files go; its rows remain.
		assertEquals(0, MCBookViewer.clearCache(caller, "cc1", false));
		assertFalse(new File(cache, "cc1").exists());
		assertTrue(other.exists());
		assertNotNull(Bookmarks.getBookmarks(caller, "cc1", "root"));

		// With true, cc1's rows are gone, while cc2's bookmark at 20 is untouched.
		assertEquals(0, MCBookViewer.clearCache(caller, "cc1", true));
		assertNull(Bookmarks.getBookmarks(caller, "cc1", "root"));
		assertNull(Markers.getMarkers(caller, "cc1", "root"));
		assertNull(Memos.getMemos(caller, "cc1", "root"));
		assertEquals(20, Bookmarks.getBookmarks(caller, "cc2", "root").get(0).getPosition());

		// A null context or an empty id is refused before anything is deleted, so cc2's file
		// stays.
		assertEquals(MCBookViewer.ERROR_ILLEGAL_ARGUMENT, MCBookViewer.clearCache(null, "cc2", true));
		assertEquals(MCBookViewer.ERROR_ILLEGAL_ARGUMENT, MCBookViewer.clearCache(caller, "", true));
		assertTrue(other.exists());
	}
}
