/*
 * Keeps display and touch settings in the common_settings table, one row per content ID plus a
 * shared row whose content ID is written as an empty string. initialize inserts that shared row
 * with the defaults of a new CommonSetting when it is absent. setCommonSettings writes either a
 * content's row or the shared row, updating first and inserting only if nothing matched.
 * getCommonSettings reads a content's row and falls back to the shared row, filling the caller's
 * CommonSetting in place. Flags are stored as 1 or 0 and tap areas as byte arrays converted
 * through ProviderUtils.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import jp.co.dalvozo.mcbook.CommonSetting;

public final class CommonSettings {

	public static final String AUTHORITY = "jp.co.dalvozo.mcbook.provider";
	public static final String PATH = "common_settings";
	
	public static final Uri CONTENT_URI = ProviderUtils.buildContentUri(PATH);
	
	/**
	 * Column names used as ContentValues keys and in filters; BaseColumns adds _ID and _COUNT.
	 */
	public final class Columns implements BaseColumns {

		/** コンテンツID（TEXT型） */
		public static final String CONTENT_ID = "_content_id";

		/** 画面の明るさ（INTEGER型） */
		public static final String BRIGHTNESS = "_brightness";

		/** センサーの利用（TRUE:使用する　FALSE:使用しない）（INTEGER型） */
		public static final String SENSOR = "_sensor";

		/** 画面の向き */
		public static final String ORIENTATION = "_orientation";

		/** 操作説明画面 */
		public static final String INSTRUCTION = "_instruction";

		/** 縦向きタップエリア（BLOB型） */
		public static final String VERTICAL_TAP_AREA = "_vertical_tap_area";

		/** 横向きタップエリア（BLOB型） */
		public static final String HORIZONTAL_TAP_AREA = "_horizontal_tap_area";

	}
	
	public static void initialize(Context context) {
		String where = String.format("%s = \"%s\"", CommonSettings.Columns.CONTENT_ID, "");
		ContentDatabase.getInstance(context);
		Cursor cursor = ContentDatabase.query(PATH, where, (String)null);
		// A null cursor is handled like an empty one, so the default row is inserted in both
		// cases.
		if ((cursor == null) || (cursor.getCount() <= 0)) {
			if (cursor != null) {
				cursor.close();
			}
			CommonSetting commonSetting = new CommonSetting();
			ContentValues values = new ContentValues();
			values.put(Columns.CONTENT_ID, "");
			values.put(Columns.BRIGHTNESS, commonSetting.getDisplayBrightness());
			// Sensor is written as 1 or 0 and read back with == 1; the instruction flag uses the
			// Boolean overload of put, which Android stores as 1 or 0 as well.
			values.put(Columns.SENSOR, commonSetting.isSensorEnable() ? 1 : 0);
			values.put(Columns.ORIENTATION, commonSetting.getOrientation());
			values.put(Columns.INSTRUCTION, commonSetting.isInstructionEnabled());
			// Tap areas are int arrays stored as BLOBs through ProviderUtils.toByteArray;
			// getCommonSettings reverses this with toIntArray.
			values.put(Columns.VERTICAL_TAP_AREA, ProviderUtils.toByteArray(commonSetting.getVerticalTapArea()));
			values.put(Columns.HORIZONTAL_TAP_AREA, ProviderUtils.toByteArray(commonSetting.getHorizontalTapArea()));
			
			String whereClause = String.format("%s = \"%s\"", CommonSettings.Columns.CONTENT_ID, "");
			ContentDatabase.insert(PATH, values);
		} else {
			cursor.close();
		}
	}

	public static void setCommonSettings(Context context, String contentId, CommonSetting commonSetting, boolean isCommon) {
		ContentValues values = new ContentValues();
		// isCommon sends the write to the shared row and ignores contentId; the same choice builds
		// the filter below, so values and filter name the same row.
		values.put(CommonSettings.Columns.CONTENT_ID, isCommon ? "" : contentId);
		values.put(CommonSettings.Columns.BRIGHTNESS, commonSetting.getDisplayBrightness());
		values.put(CommonSettings.Columns.SENSOR, commonSetting.isSensorEnable() ? 1 : 0);
		values.put(CommonSettings.Columns.ORIENTATION, commonSetting.getOrientation());
		values.put(CommonSettings.Columns.INSTRUCTION, commonSetting.isInstructionEnabled());
		values.put(CommonSettings.Columns.VERTICAL_TAP_AREA, ProviderUtils.toByteArray(commonSetting.getVerticalTapArea()));
		values.put(CommonSettings.Columns.HORIZONTAL_TAP_AREA, ProviderUtils.toByteArray(commonSetting.getHorizontalTapArea()));
		
		String where = String.format("%s = %s", CommonSettings.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(isCommon ? "" : contentId)));
		ContentDatabase.getInstance(context);
		// Update first, insert when no row matched; neither result is reported to the caller.
		if (ContentDatabase.update(PATH, values, where, null) == 0) {
			ContentDatabase.insert(PATH, values);
		}
	}
	
	public static boolean getCommonSettings(Context context, String contentId, CommonSetting commonSetting) {
		boolean result = false;

		String where = String.format("%s = %s", CommonSettings.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		Cursor cursor = ContentDatabase.query(PATH, where, (String)null); 
		// No row for this content, so the shared row is tried next. Example: a content never saved
		// with isCommon false gets the shared values and the method still returns true.
		if ((cursor == null) || (cursor.getCount() == 0)) {
			if (cursor != null) {
				cursor.close();
			}
			where = String.format("%s = \"%s\"", CommonSettings.Columns.CONTENT_ID, "");
			cursor = ContentDatabase.query(PATH, where, (String)null); 
			// Neither row found: commonSetting is left untouched and false is returned.
			if ((cursor == null) || (cursor.getCount() == 0)) {
				if (cursor != null) {
					cursor.close();
				}
			} else {
				cursor.moveToFirst();
				commonSetting.setDisplayBrightness(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.BRIGHTNESS));
				commonSetting.setSensorEnable(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.SENSOR) == 1);
				commonSetting.setOrientation(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.ORIENTATION));
				commonSetting.setInstructionEnabled(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.INSTRUCTION) == 1);
				commonSetting.setTapArea(ProviderUtils.toIntArray(ProviderUtils.getBlobColumn(cursor, CommonSettings.Columns.VERTICAL_TAP_AREA)), ProviderUtils.toIntArray(ProviderUtils.getBlobColumn(cursor, CommonSettings.Columns.HORIZONTAL_TAP_AREA)));
				cursor.close();
				result = true;
			}
		} else {
			cursor.moveToFirst();
			commonSetting.setDisplayBrightness(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.BRIGHTNESS));
			commonSetting.setSensorEnable(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.SENSOR) == 1);
			commonSetting.setOrientation(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.ORIENTATION));
			commonSetting.setInstructionEnabled(ProviderUtils.getIntColumn(cursor, CommonSettings.Columns.INSTRUCTION) == 1);
			commonSetting.setTapArea(ProviderUtils.toIntArray(ProviderUtils.getBlobColumn(cursor, CommonSettings.Columns.VERTICAL_TAP_AREA)), ProviderUtils.toIntArray(ProviderUtils.getBlobColumn(cursor, CommonSettings.Columns.HORIZONTAL_TAP_AREA)));
			cursor.close();
			result = true;
		}
		
		return result;
	}
	
	public static boolean deleteCommonSettings(Context context, String contentId) {
		String where = String.format("%s = %s", CommonSettings.Columns.CONTENT_ID,
				DatabaseUtils.sqlEscapeString(String.valueOf(contentId)));
		ContentDatabase.getInstance(context);
		// Passing an empty string removes the shared row that getCommonSettings falls back to;
		// true when any row was deleted.
		return ContentDatabase.delete(PATH, where, (String[])null) > 0;
	}
}
