/*
 * Stores and reads descriptive metadata in the contents table, keyed by content ID: title, authors
 * and publisher with their ruby readings, keyword, target, genre, and cover and thumbnail flags.
 * setContentInfo updates the row for the ID and inserts only when nothing matched, adding the
 * registration time only on insert. getContentInfo builds a new Content from the row or returns
 * null, and deleteContentInfo removes the row.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Date;

import jp.co.dalvozo.mcbook.Content;

public final class Contents {

	public static final String AUTHORITY = "jp.co.dalvozo.mcbook.provider";
	public static final String PATH = "contents";

	public static final Uri CONTENT_URI = ProviderUtils.buildContentUri(PATH);

	/**
	 * データベースのカラム定義リスト
	 */
	public final class Columns implements BaseColumns {

		/** コンテンツID */
		public static final String CONTENT_ID = "_content_id";

		/** リビジョン */
		public static final String REVISION = "_revision";

		/** タイトル */
		public static final String TITLE = "_title";

		/** タイトルルビ */
		public static final String TITLE_RUBY = "_title_ruby";

		/** 著者 */
		public static final String AUTHOR1 = "_author1";

		/** 著者ルビ */
		public static final String AUTHOR1_RUBY = "_author1_ruby";

		/** 著者2 */
		public static final String AUTHOR2 = "_author2";

		/** 著者2ルビ */
		public static final String AUTHOR2_RUBY = "_author2_ruby";

		/** 発売社 */
		public static final String PUBLISHER = "_publisher";

		/** 発売社ルビ */
		public static final String PUBLISHER_RUBY = "_publisher_ruby";

		/** 検索キーワード */
		public static final String KEYWORD = "_keyword";

		/** 対象読者 */
		public static final String TARGET = "_target";

		/** ジャンル */
		public static final String GENRE = "_genre";

		/** 表紙有無 */
		public static final String COVER = "_cover";

		/** サムネイル有無 */
		public static final String THUMBNAIL = "_thumbnail";

		/** 最終更新日時 */
		public static final String UPDATE_DATE = "_update_date";

		/** 登録日時 */
		public static final String REGISTRATION_DATE = "_registration_date";

	}

	/**
	 * コンテンツ情報を保存する
	 */
	public static boolean setContentInfo(Context context, String contentId, Content content) {
		boolean result = false;

		ContentValues values = new ContentValues();
		values.put(Contents.Columns.CONTENT_ID, contentId);
		values.put(Contents.Columns.REVISION, content.getRevision());
		values.put(Contents.Columns.TITLE, content.getTitle());
		values.put(Contents.Columns.TITLE_RUBY, content.getTitleRuby());
		values.put(Contents.Columns.AUTHOR1, content.getAuthor1());
		values.put(Contents.Columns.AUTHOR1_RUBY, content.getAuthor1Ruby());
		values.put(Contents.Columns.AUTHOR2, content.getAuthor2());
		values.put(Contents.Columns.AUTHOR2_RUBY, content.getAuthor2Ruby());
		values.put(Contents.Columns.PUBLISHER, content.getPublisher());
		values.put(Contents.Columns.PUBLISHER_RUBY, content.getPublisherRuby());
		values.put(Contents.Columns.KEYWORD, content.getKeyword());
		values.put(Contents.Columns.TARGET, content.getTarget());
		values.put(Contents.Columns.GENRE, content.getGenre());
		// Cover and thumbnail flags go through the Boolean overload of put and are read back as
		// true only when the stored value is 1.
		values.put(Contents.Columns.COVER, content.isCoverExists());
		values.put(Contents.Columns.THUMBNAIL, content.isThumbnailExists());

		// One timestamp feeds both dates on insert, so a new row starts with equal update and
		// registration times.
		long now = new Date().getTime();
		values.put(Contents.Columns.UPDATE_DATE, now);

		String where = String.format("%s = %s", Contents.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));

		ContentDatabase.getInstance(context);
		// Example: a first save at T1 inserts with both dates T1; a save at T2 updates the row,
		// setting the update date to T2 and keeping registration at T1. Returns true on a matched
		// update or on an insert that did not return -1.
		if (ContentDatabase.update(Contents.PATH, values, where, null) == 0) {
			values.put(Contents.Columns.REGISTRATION_DATE, now);
			if (ContentDatabase.insert(Contents.PATH, values) != -1) {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * コンテンツ情報を取得する
	 */
	public static Content getContentInfo(Context context, String contentId) {
		Content content = null;

		String where = String.format("%s = %s", Contents.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		// No sort order is given, so if several rows share the ID, which one comes first is up to
		// the database.
		Cursor cursor = ContentDatabase.query(Contents.PATH, where, (String) null);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				cursor.moveToFirst();

				content = new Content();
				// The CONTENT_ID column is not copied onto the Content; only revision through
				// registration date are set.
				content.setRevision(ProviderUtils.getStringColumn(cursor, Contents.Columns.REVISION));
				content.setTitle(ProviderUtils.getStringColumn(cursor, Contents.Columns.TITLE));
				content.setTitleRuby(ProviderUtils.getStringColumn(cursor, Contents.Columns.TITLE_RUBY));
				content.setAuthor1(ProviderUtils.getStringColumn(cursor, Contents.Columns.AUTHOR1));
				content.setAuthor1Ruby(ProviderUtils.getStringColumn(cursor, Contents.Columns.AUTHOR1_RUBY));
				content.setAuthor2(ProviderUtils.getStringColumn(cursor, Contents.Columns.AUTHOR2));
				content.setAuthor2Ruby(ProviderUtils.getStringColumn(cursor, Contents.Columns.AUTHOR2_RUBY));
				content.setPublisher(ProviderUtils.getStringColumn(cursor, Contents.Columns.PUBLISHER));
				content.setPublisherRuby(ProviderUtils.getStringColumn(cursor, Contents.Columns.PUBLISHER_RUBY));
				content.setKeyword(ProviderUtils.getStringColumn(cursor, Contents.Columns.KEYWORD));
				content.setTarget(ProviderUtils.getStringColumn(cursor, Contents.Columns.TARGET));
				content.setGenre(ProviderUtils.getStringColumn(cursor, Contents.Columns.GENRE));
				content.setCoverExists(ProviderUtils.getIntColumn(cursor, Contents.Columns.COVER) == 1);
				content.setThumbnailExists(ProviderUtils.getIntColumn(cursor, Contents.Columns.THUMBNAIL) == 1);
				content.setUpdateDate(new Date(ProviderUtils.getLongColumn(cursor, Contents.Columns.UPDATE_DATE)));
				content.setRegistrationDate(new Date(ProviderUtils.getLongColumn(cursor, Contents.Columns.REGISTRATION_DATE)));

				cursor.close();
			}
		}

		// null when the cursor is null or no row matched.
		return content;
	}

	/**
	 * コンテンツ情報を削除する
	 */
	public static boolean deleteContentInfo(Context context, String contentId) {
		String where = String.format("%s = %s", Contents.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		// true when at least one row was deleted; only the contents table is touched, so bookmarks
		// and settings of the same content stay until their own delete methods run.
		return ContentDatabase.delete(Contents.PATH, where, (String[]) null) != 0;
	}

}
