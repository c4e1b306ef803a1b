/*
 * Keeps per-content text layout and display settings in the content_settings table, keyed by
 * content ID. setContentSettings copies a ContentSetting into ContentValues and updates the
 * matching row, inserting when nothing matched. When that update throws, it adds the
 * DISABLE_MIHIRAKI column and tries once more. getContentSettings copies a stored row back into a
 * caller-supplied ContentSetting and reports whether a row existed; deleteContentSettings removes
 * it.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import jp.co.dalvozo.mcbook.ContentSetting;

public final class ContentSettings {
	
	public static final String AUTHORITY = "jp.co.dalvozo.mcbook.provider";
	public static final String PATH = "content_settings";
	
	public static final Uri CONTENT_URI = ProviderUtils.buildContentUri(PATH);
	
	/**
	 * Column names shared by the writer, the reader and the filters; BaseColumns adds _ID and
	 * _COUNT. Every setting below is read back with getIntColumn.
	 */
	public final class Columns implements BaseColumns {

		/** コンテンツID（TEXT型） */
		public static final String CONTENT_ID = "_content_id";

		/** フォントサイズの種類 */
		public static final String FONT_SIZE = "_font_size";

		/** 行送り */
		public static final String LINE_FEED = "_line_feed";

		/** 字送り */
		public static final String CHAR_FEED = "_char_feed";

		/** 漢字フォント */
		public static final String KANJI_FONT = "_kanji_font";

		/** かなフォント */
		public static final String KANA_FONT = "_kana_font";

		/** 文字色 */
		public static final String TEXT_COLOR = "_text_color";

		/** 組方向 */
		public static final String DIRECTION = "_direction";

		/** ルビ */
		public static final String RUBY = "_ruby";

		/** 段組 */
		public static final String COLUMN = "_column";

		/** ミヒラキ無効 */
		public static final String DISABLE_MIHIRAKI = "_disable_mihiraki";

		/** 背景 */
		public static final String BACKGROUND = "_background";

		/** ネガ／ポジ */
		public static final String NEGATIVE_COLOR = "_negative_color";

		/** ページ効果 */
		public static final String PAGE_EFFECT = "_page_effect";

		/** 検索エンジン */
		public static final String SEARCH_ENGINE = "_search_engine";

	}
	
	public static void setContentSettings(Context context, String contentId, ContentSetting contentSetting) {
		ContentValues values = new ContentValues();
		values.put(ContentSettings.Columns.CONTENT_ID, contentId);
		values.put(ContentSettings.Columns.FONT_SIZE, contentSetting.getFontSize());
		values.put(ContentSettings.Columns.LINE_FEED, contentSetting.getLineFeed());
		values.put(ContentSettings.Columns.CHAR_FEED, contentSetting.getCharFeed());
		values.put(ContentSettings.Columns.KANJI_FONT, contentSetting.getKanjiFont());
		values.put(ContentSettings.Columns.KANA_FONT, contentSetting.getKanaFont());
		values.put(ContentSettings.Columns.TEXT_COLOR, contentSetting.getTextColor());
		values.put(ContentSettings.Columns.DIRECTION, contentSetting.getDirection());
		values.put(ContentSettings.Columns.RUBY, contentSetting.getRuby());
		// The COLUMN column holds the value of getAutoColumn and is restored with setAutoColumn.
		values.put(ContentSettings.Columns.COLUMN, contentSetting.getAutoColumn());
		values.put(ContentSettings.Columns.DISABLE_MIHIRAKI, contentSetting.getDisableMihiraki());
		values.put(ContentSettings.Columns.BACKGROUND, contentSetting.getBackground());
		// isNega goes through the Boolean overload of put and reads back as true only when the
		// stored value is 1.
		values.put(ContentSettings.Columns.NEGATIVE_COLOR, contentSetting.isNega());
		values.put(ContentSettings.Columns.PAGE_EFFECT, contentSetting.getPageEffect());
		values.put(ContentSettings.Columns.SEARCH_ENGINE, contentSetting.getWebSearch());
		
		// IDs are quoted with sqlEscapeString; a null contentId becomes the text null in the
		// filter while the CONTENT_ID value itself is stored as null.
		String where = String.format("%s = %s", ContentSettings.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		// count stays 0 if both update attempts throw, so the code goes on to an insert.
		int count = 0;
		try {
			count = ContentDatabase.update(PATH, values, where, null);
		} catch (Exception e) {
			// 古いテーブルにはミヒラキ無効の列が無いため追加して再試行する
			ContentDatabase.addColumn(PATH, Columns.DISABLE_MIHIRAKI, "INTEGER");
			// Any exception from the first update leads to the column add, whatever its cause; an
			// exception from this second update is caught and ignored.
			try {
				count = ContentDatabase.update(PATH, values, where, null);
			} catch (Exception e1) {
			}
		}
		// No row updated: a new row is inserted with all fifteen values, and the insert result is
		// not checked.
		if (count == 0) {
			ContentDatabase.insert(PATH, values);
		}
	}
	
	public static boolean getContentSettings(Context context, String contentId, ContentSetting contentSetting) {
		boolean result = false;
		
		String where = String.format("%s = %s", ContentSettings.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		Cursor cursor = ContentDatabase.query(PATH, where, (String)null);
		// Null cursor or no row: contentSetting is left as passed in and false is returned.
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				// If more than one row matched, only the first is used.
				cursor.moveToFirst();
				contentSetting.setFontSize(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.FONT_SIZE));
				contentSetting.setLineFeed(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.LINE_FEED));
				contentSetting.setCharFeed(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.CHAR_FEED));
				contentSetting.setKanjiFont(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.KANJI_FONT));
				contentSetting.setKanaFont(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.KANA_FONT));
				contentSetting.setTextColor(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.TEXT_COLOR));
				contentSetting.setDirection(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.DIRECTION));
				contentSetting.setRuby(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.RUBY));
				contentSetting.setAutoColumn(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.COLUMN));
				contentSetting.setDisableMihiraki(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.DISABLE_MIHIRAKI));
				contentSetting.setBackground(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.BACKGROUND));
				contentSetting.setNega(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.NEGATIVE_COLOR) == 1);
				contentSetting.setPageEffect(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.PAGE_EFFECT));
				contentSetting.setWebSearch(ProviderUtils.getIntColumn(cursor, ContentSettings.Columns.SEARCH_ENGINE));
				cursor.close();
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean deleteContentSettings(Context context, String contentId) {
		String where = String.format("%s = %s", ContentSettings.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		// true when at least one row was deleted.
		return ContentDatabase.delete(PATH, where, (String[])null) > 0;
	}
}
