/*
 * Stores and reads bookmarks in the bookmarks table through ContentDatabase's static update,
 * insert, query and delete calls. Rows are keyed by content ID, sub content ID and a type. The
 * type separates the automatic bookmark kept per pair from user bookmarks, which are told apart by
 * their registration time in milliseconds. Save methods try an update first and insert only when
 * no row matched, so a registration date is written once and then kept. Readers turn cursor rows
 * into Bookmark objects and return null, not an empty result, when nothing matches.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.mcbook.Bookmark;

public final class Bookmarks {

	/**
	 * Stored in the TYPE column; every filter below includes it except deleteAllBookmark with
	 * allDelete set, so automatic and user rows are otherwise handled apart.
	 */
	public static final int TYPE_AUTO_BOOKMARK = 0;
	public static final int TYPE_USER_BOOKMARK = 1;

	public static final String AUTHORITY = "jp.co.dalvozo.mcbook.provider";
	public static final String PATH = "bookmarks";
	public static final Uri CONTENT_URI = ProviderUtils.buildContentUri(PATH);

	/**
	 * Ascending by registration time, SQL's default direction, so lists come back oldest first and
	 * loadAutoBookmark reads the oldest matching row.
	 */
	public static final String DEFAULT_SORT_ORDER = Columns.REGISTRATION_DATE;

	/**
	 * Column names used as ContentValues keys and in every filter; BaseColumns adds _ID and
	 * _COUNT.
	 */
	public final class Columns implements BaseColumns {

		/** コンテンツID（TEXT型） */
		public static final String CONTENT_ID = "_content_id";

		/** サブコンテンツID（TEXT型） */
		public static final String SUB_CONTENT_ID = "_sub_content_id";

		/** ブックマーク種別（INTEGER型） */
		public static final String TYPE = "type";

		/** ブックマークの位置（INTEGER型） */
		public static final String POSITION = "_position";

		/** ブックマークのラベル（TEXT型） */
		public static final String LABEL = "_label";

		/** 最終更新日時（INTEGER型） */
		public static final String UPDATE_DATE = "_update_date";

		/** 登録日時（INTEGER型） */
		public static final String REGISTRATION_DATE = "_registration_date";

	}

	/**
	 * 自動ブックマークを保存する
	 */
	public static boolean saveAutoBookmark(Context context, String contentId, String rootId, Bookmark bookmark) {
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(Bookmarks.Columns.CONTENT_ID, contentId);
		values.put(Bookmarks.Columns.SUB_CONTENT_ID, rootId);
		values.put(Bookmarks.Columns.TYPE, Bookmarks.TYPE_AUTO_BOOKMARK);
		values.put(Bookmarks.Columns.POSITION, bookmark.getPosition());
		values.put(Bookmarks.Columns.LABEL, bookmark.getLabel());

		long now = new Date().getTime();
		values.put(Bookmarks.Columns.UPDATE_DATE, now);

		// sqlEscapeString quotes each ID and doubles inner quotes, e.g. O'Neil becomes 'O''Neil';
		// String.valueOf turns a null ID into the text null before quoting.
		String where = String.format("%s = %s AND %s = %s AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.SUB_CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(rootId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_AUTO_BOOKMARK);
		// getInstance is called ahead of the static ContentDatabase calls on every path in this
		// class; its return value is not used.
		ContentDatabase.getInstance(context);
		// An existing row gets new position, label and update time while its registration date
		// stays; only when no row matched is the registration date added and a row inserted.
		// Example: a first save at T1 stores T1 in both dates, and a later save at T2 changes only
		// the update date. An insert counts as success unless it returns -1.
		if (ContentDatabase.update(Bookmarks.PATH, values, where, null) == 0) {
			values.put(Bookmarks.Columns.REGISTRATION_DATE, now);
			if (ContentDatabase.insert(Bookmarks.PATH, values) != -1) {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * 自動ブックマークを取得する
	 */
	public static Bookmark loadAutoBookmark(Context context, String contentId, String rootId) {
		Bookmark bookmark = null;

		String where = String.format("%s = %s AND %s = %s AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.SUB_CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(rootId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_AUTO_BOOKMARK);
		ContentDatabase.getInstance(context);
		Cursor cursor = ContentDatabase.query(Bookmarks.PATH, where, Bookmarks.DEFAULT_SORT_ORDER);
		// A null cursor or an empty result leaves bookmark null, telling the caller no automatic
		// bookmark exists.
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				bookmark = new Bookmark();
				bookmark.setPosition(ProviderUtils.getIntColumn(cursor, Bookmarks.Columns.POSITION));
				bookmark.setLabel(ProviderUtils.getStringColumn(cursor, Bookmarks.Columns.LABEL));
				bookmark.setUpdateDate(new Date(ProviderUtils.getLongColumn(cursor, Bookmarks.Columns.UPDATE_DATE)));
				bookmark.setRegistrationDate(new Date(ProviderUtils
						.getLongColumn(cursor, Bookmarks.Columns.REGISTRATION_DATE)));
				cursor.close();
			}
		}

		return bookmark;
	}

	/**
	 * 自動ブックマークを削除する
	 */
	public static boolean deleteAutoBookmark(Context context, String contentId) {
		// No sub content filter: automatic bookmarks of every sub content under this content ID
		// are removed; true when at least one row went.
		String where = String.format("%s = %s AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_AUTO_BOOKMARK);
		ContentDatabase.getInstance(context);
		return ContentDatabase.delete(Bookmarks.PATH, where, (String[]) null) != 0;
	}

	/**
	 * しおりを追加する
	 */
	public static boolean addBookmark(Context context, String contentId, String rootId, Bookmark bookmark) {
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(Bookmarks.Columns.CONTENT_ID, contentId);
		values.put(Bookmarks.Columns.SUB_CONTENT_ID, rootId);
		values.put(Bookmarks.Columns.TYPE, Bookmarks.TYPE_USER_BOOKMARK);
		values.put(Bookmarks.Columns.POSITION, bookmark.getPosition());
		values.put(Bookmarks.Columns.LABEL, bookmark.getLabel());

		// One timestamp serves as both dates and is written back onto the caller's bookmark,
		// because the registration time is what later identifies this row to updateBookmark and
		// deleteBookmark.
		Date date = new Date();

		bookmark.setUpdateDate(date);
		values.put(Bookmarks.Columns.UPDATE_DATE, date.getTime());

		bookmark.setRegistrationDate(date);
		values.put(Bookmarks.Columns.REGISTRATION_DATE, date.getTime());

		// The filter includes the new registration time, so it matches only a row added in the
		// same millisecond for the same content and sub content; that row is overwritten,
		// otherwise a new row is inserted.
		String where = String.format("%s = %s AND %s = %s AND %s = %d AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.SUB_CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(rootId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_USER_BOOKMARK, Bookmarks.Columns.REGISTRATION_DATE, date.getTime());
		ContentDatabase.getInstance(context);
		if (ContentDatabase.update(Bookmarks.PATH, values, where, null) != 0) {
			result = true;
		} else {
			if (ContentDatabase.insert(Bookmarks.PATH, values) != -1) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * しおりを更新する
	 */
	public static boolean updateBookmark(Context context, String contentId, String rootId, Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put(Bookmarks.Columns.CONTENT_ID, contentId);
		values.put(Bookmarks.Columns.SUB_CONTENT_ID, rootId);
		values.put(Bookmarks.Columns.TYPE, Bookmarks.TYPE_USER_BOOKMARK);
		values.put(Bookmarks.Columns.POSITION, bookmark.getPosition());
		values.put(Bookmarks.Columns.LABEL, bookmark.getLabel());

		long currrent = new Date().getTime();
		values.put(Bookmarks.Columns.UPDATE_DATE, currrent);

		// The bookmark must carry the registration date set by addBookmark or getBookmarks; if no
		// row has that date, the method returns false without inserting.
		long registration = bookmark.getRegistrationDate().getTime();

		String where = String.format("%s = %s AND %s = %s AND %s = %d AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.SUB_CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(rootId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_USER_BOOKMARK, Bookmarks.Columns.REGISTRATION_DATE, registration);
		ContentDatabase.getInstance(context);
		// Only the stored row gets the new update time; the bookmark object passed in keeps its
		// old one.
		return ContentDatabase.update(Bookmarks.PATH, values, where, (String[]) null) != 0;
	}

	/**
	 * しおりを削除する
	 */
	public static boolean deleteBookmark(Context context, String contentId, String rootId, Bookmark bookmark) {
		// Finds the row by registration time, as updateBookmark does; true when a row was removed.
		long registration = bookmark.getRegistrationDate().getTime();

		String where = String.format("%s = %s AND %s = %s AND %s = %d AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.SUB_CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(rootId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_USER_BOOKMARK, Bookmarks.Columns.REGISTRATION_DATE, registration);
		ContentDatabase.getInstance(context);
		return ContentDatabase.delete(Bookmarks.PATH, where, (String[]) null) != 0;
	}

	/**
	 * しおり・自動ブックマークを全削除する
	 */
	public static int deleteAllBookmark(Context context, String contentId, boolean allDelete) {
		String where = null;

		// With allDelete set, every row of the content goes, automatic and user alike; otherwise
		// only user bookmarks go. The number of deleted rows is returned, 0 when none matched.
		if (allDelete) {
			where = String.format("%s = %s", Bookmarks.Columns.CONTENT_ID,
					DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		} else {
			where = String.format("%s = %s AND %s = %d", Bookmarks.Columns.CONTENT_ID,
					DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.TYPE,
					Bookmarks.TYPE_USER_BOOKMARK);
		}
		ContentDatabase.getInstance(context);
		return ContentDatabase.delete(Bookmarks.PATH, where, (String[]) null);
	}

	/**
	 * しおり一覧を取得する
	 */
	public static ArrayList<Bookmark> getBookmarks(Context context, String contentId, String rootId) {
		ArrayList<Bookmark> bookmarks = null;

		String where = String.format("%s = %s AND %s = %s AND %s = %d", Bookmarks.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)), Bookmarks.Columns.SUB_CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(rootId)), Bookmarks.Columns.TYPE,
				Bookmarks.TYPE_USER_BOOKMARK);
		ContentDatabase.getInstance(context);
		Cursor cursor = ContentDatabase.query(Bookmarks.PATH, where, Bookmarks.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();
				bookmarks = new ArrayList<Bookmark>();
				while (!cursor.isAfterLast()) {
					Bookmark bookmark = new Bookmark();
					bookmark.setPosition(ProviderUtils.getIntColumn(cursor, Bookmarks.Columns.POSITION));
					bookmark.setLabel(ProviderUtils.getStringColumn(cursor, Bookmarks.Columns.LABEL));
					bookmark.setUpdateDate(new Date(ProviderUtils.getLongColumn(cursor, Bookmarks.Columns.UPDATE_DATE)));
					bookmark.setRegistrationDate(new Date(ProviderUtils
							.getLongColumn(cursor, Bookmarks.Columns.REGISTRATION_DATE)));
					bookmarks.add(bookmark);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}

		// null rather than an empty list when the cursor is null or there are no user bookmarks.
		return bookmarks;
	}
}
