/*
 * Exercises the bookmarks content provider the way another app would, only through the app's
 * ContentResolver under Robolectric. Before each test the provider is registered for the bookmarks
 * authority. The tests check four things: bookmarks saved by the Bookmarks helpers come back from
 * a query; each of five table URIs supports insert, query, update and delete both as a table and
 * as a single row; a "distinct" query parameter folds identical rows; and unknown paths give null
 * or 0 instead of failing.
 */
package jp.co.dalvozo.mcbook.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.dalvozo.mcbook.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MCBookProvider as a host app reaches it through its ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class MCBookProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	// ContentDatabase keeps its handles in statics, so rows outlive a test: each test uses its own ids.

	@Before
	public void register() {
		// Registers the provider under Bookmarks.AUTHORITY so that every resolver call for that
		// authority reaches it.
		Robolectric.buildContentProvider(MCBookProvider.class).create(Bookmarks.AUTHORITY);
	}

	/**
	 * Runs the query with no sort order and returns the row count, closing the cursor. It
	 * dereferences the cursor without a check, so it is only used on paths the provider answers.
	 */
	private int count(Uri uri, String[] projection, String selection, String... args) {
		Cursor cursor = resolver.query(uri, projection, selection, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void hostReadsTheBookmarksTheViewerSaved() {
		// Checks that the package manager resolves the authority to this provider class, which is
		// how a host app finds it.
		assertEquals(MCBookProvider.class.getName(),
				context.getPackageManager().resolveContentProvider(Bookmarks.AUTHORITY, 0).name);
		Bookmarks.addBookmark(context, "host1", "/books/host1", new Bookmark(120, "chapter 1"));
		Bookmarks.saveAutoBookmark(context, "host1", "/books/host1", new Bookmark(300, null));
		// Sorting by TYPE puts the auto bookmark first, so the test expects TYPE_AUTO_BOOKMARK to
		// sort before the manual bookmark's type.
		Cursor cursor = resolver.query(Bookmarks.CONTENT_URI, null, Bookmarks.Columns.CONTENT_ID + " = ?",
				new String[] { "host1" }, Bookmarks.Columns.TYPE);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(Bookmarks.TYPE_AUTO_BOOKMARK, cursor.getInt(cursor.getColumnIndexOrThrow(Bookmarks.Columns.TYPE)));
		assertEquals(300, cursor.getInt(cursor.getColumnIndexOrThrow(Bookmarks.Columns.POSITION)));
		cursor.moveToNext();
		assertEquals(120, cursor.getInt(cursor.getColumnIndexOrThrow(Bookmarks.Columns.POSITION)));
		assertEquals("chapter 1", cursor.getString(cursor.getColumnIndexOrThrow(Bookmarks.Columns.LABEL)));
		// The second argument given to the Bookmarks helpers is stored as SUB_CONTENT_ID.
		assertEquals("/books/host1", cursor.getString(cursor.getColumnIndexOrThrow(Bookmarks.Columns.SUB_CONTENT_ID)));
		cursor.close();
	}

	@Test
	public void insertQueryUpdateDeleteOnEachTableAndRow() {
		// The same cycle runs on all five tables, each of which accepts a _content_id column.
		for (Uri table : new Uri[] { Contents.CONTENT_URI, CommonSettings.CONTENT_URI, ContentSettings.CONTENT_URI,
				Bookmarks.CONTENT_URI, Markers.CONTENT_URI }) {
			ContentValues values = new ContentValues();
			values.put("_content_id", "t1");
			Uri row = resolver.insert(table, values);
			long id = ContentUris.parseId(row);
			// insert returns the table URI with the new row id appended.
			assertEquals(ContentUris.withAppendedId(table, id), row);
			resolver.insert(table, values);
			assertEquals(2, count(table, null, "_content_id = ?", "t1"));
			// The table now holds two t1 rows, but the row URI narrows the query to one, and the
			// selection still applies: t2 matches nothing there.
			assertEquals(1, count(row, null, "_content_id = ?", "t1"));
			assertEquals(0, count(row, null, "_content_id = ?", "t2"));

			values.put("_content_id", "t2");
			assertEquals(1, resolver.update(table, values, "_id = ?", new String[] { String.valueOf(id) }));
			assertEquals(1, count(row, null, "_content_id = ?", "t2"));
			assertEquals(1, resolver.delete(table, "_content_id = ?", new String[] { "t2" }));
			// With no selection, the deleted row's URI finds nothing, while the second t1 row from
			// the repeated insert remains.
			assertEquals(0, count(row, null, null));
			assertEquals(1, count(table, null, "_content_id = ?", "t1"));
			// A row URI updates and deletes that row only, the caller's selection applying as well.
			row = resolver.insert(table, values);
			assertEquals(1, resolver.update(row, values, null, null));
			// The values now carry t2, so the new row is t2 and a t1 selection leaves nothing to
			// update or delete.
			assertEquals(0, resolver.update(row, values, "_content_id = ?", new String[] { "t1" }));
			assertEquals(0, resolver.delete(row, "_content_id = ?", new String[] { "t1" }));
			assertEquals(1, resolver.delete(row, null, null));
			assertEquals(1, count(table, null, "_content_id = ?", "t1"));
		}
	}

	@Test
	public void distinctParameterFoldsDuplicateRows() {
		ContentValues values = new ContentValues();
		values.put(Markers.Columns.CONTENT_ID, "d1");
		resolver.insert(Markers.CONTENT_URI, values);
		resolver.insert(Markers.CONTENT_URI, values);
		String[] projection = { Markers.Columns.CONTENT_ID };
		// Both rows are identical in the one-column projection, so only "distinct" can reduce them
		// to one.
		assertEquals(2, count(Markers.CONTENT_URI, projection, "_content_id = ?", "d1"));
		assertEquals(1, count(Markers.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "").build(), projection, "_content_id = ?", "d1"));
		// Both an empty value and "true" for the parameter give the folded result.
		assertEquals(1, count(Markers.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(), projection, "_content_id = ?", "d1"));
	}

	@Test
	public void unknownPathsAreNotAnswered() {
		// "memos" is a path the provider does not know.
		Uri memos = ProviderUtils.buildContentUri("memos");
		ContentValues values = new ContentValues();
		values.put("_content_id", "c1");
		assertNull(resolver.query(memos, null, null, null, null));
		// A non-numeric row segment under bookmarks is not matched either.
		assertNull(resolver.query(ProviderUtils.buildContentUri("bookmarks/x"), null, null, null, null));
		assertNull(resolver.insert(memos, values));
		// update and delete report 0 rows instead of throwing.
		assertEquals(0, resolver.update(memos, values, null, null));
		assertEquals(0, resolver.delete(memos, null, null));
	}
}
