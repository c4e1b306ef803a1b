/*
 * Saves, changes, removes and loads text highlights, held as Highlighter objects, in the markers
 * table, going straight to ContentDatabase rather than through the provider. A row is found by its
 * content id, sub-content id and registration time in milliseconds. addMarker stamps that time
 * onto the Highlighter, and updateMarker and deleteMarker later read it back from the Highlighter
 * to reach the same row. getMarkers rebuilds Highlighters from rows, including that time, so a
 * loaded marker can also be changed or deleted.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.mcbook.Highlighter;

//===================================================================================================================
public final class Markers
{
	public static final String AUTHORITY = "jp.co.dalvozo.mcbook.provider";
	public static final String PATH = "markers";
	public static final Uri CONTENT_URI = ProviderUtils.buildContentUri(PATH);
	/**
	 * Sorts by registration time in ascending order, so markers load oldest first.
	 */
	public static final String DEFAULT_SORT_ORDER = Columns.REGISTRATION_DATE;

	//===============================================================================================================
	public final class Columns implements BaseColumns
	{
		/**
		 * These names match the markers columns created in ContentDatabase; _ID comes from
		 * BaseColumns.
		 */
		public static final String CONTENT_ID = "_content_id";
		public static final String SUB_CONTENT_ID = "_sub_content_id";
		public static final String START_POSITION = "_start_position";
		public static final String END_POSITION = "_end_position";
		public static final String COLOR = "_color";
		public static final String TEXT = "_text";
		public static final String UPDATE_DATE = "_update_date";
		public static final String REGISTRATION_DATE = "_registration_date";
	}
	
	//===============================================================================================================
	public static boolean addMarker
	(
		final Context context,
		final String contentId,
		final String subContentId,
		final Highlighter highlighter
	)
	{
		// Returns true when a row was updated or inserted, and false when SQLite rejected the
		// insert. The Highlighter's dates are set even on failure.
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put(Columns.CONTENT_ID, contentId);
		values.put(Columns.SUB_CONTENT_ID, subContentId);
		values.put(Columns.START_POSITION, highlighter.getStartPosition());
		values.put(Columns.END_POSITION, highlighter.getEndPosition());
		values.put(Columns.COLOR, highlighter.getColor());
		values.put(Columns.TEXT, highlighter.getText());
		// One Date feeds both dates, so they are equal on a new row, and the registration time
		// becomes the row's key.
		Date now = new Date();
		highlighter.setUpdateDate(now);
		values.put(Columns.UPDATE_DATE, now.getTime());
		highlighter.setRegistrationDate(now);
		values.put(Columns.REGISTRATION_DATE, now.getTime());
		// The time goes into the SQL text as a literal number; only the two ids are bound.
		String selection =
		(
				Columns.CONTENT_ID + " = ? AND " +
				Columns.SUB_CONTENT_ID + " = ? AND " +
				Columns.REGISTRATION_DATE + " = " + now.getTime()
		);
		// String.valueOf turns a null id into the text "null", which does not match the SQL NULL
		// that put stores for a null id.
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// The update matches only a row with the same ids registered in the same millisecond;
		// otherwise the values become a new row.
		if(database.update("markers", values, selection, selectionArgs) != 0)
		{
			result = true;
		}
		// 既存の行がなければ新規に追加する
		else if(database.insert("markers", values) != -1)
		{
			result = true;
		}
		
		return result;
	}

	//===============================================================================================================
	public static boolean updateMarker
	(
		final Context context,
		final String contentId,
		final String subContentId,
		final Highlighter highlighter
	)
	{
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put(Columns.CONTENT_ID, contentId);
		values.put(Columns.SUB_CONTENT_ID, subContentId);
		values.put(Columns.START_POSITION, highlighter.getStartPosition());
		values.put(Columns.END_POSITION, highlighter.getEndPosition());
		values.put(Columns.COLOR, highlighter.getColor());
		values.put(Columns.TEXT, highlighter.getText());
		Date now = new Date();
		// The registration date is left out of the values, so the key stays the same. Only the
		// row's update date changes, and the Highlighter's own update date is not touched.
		values.put(Columns.UPDATE_DATE, now.getTime());
		// getRegistrationDate must be non-null, as set by addMarker or getMarkers, or this line
		// throws.
		String selection =
		(
				Columns.CONTENT_ID + " = ? AND " +
				Columns.SUB_CONTENT_ID + " = ? AND " +
				Columns.REGISTRATION_DATE + " = " + highlighter.getRegistrationDate().getTime()
		);
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// False means no row had that key, for example a marker that was never saved; nothing is
		// inserted in that case.
		if(database.update("markers", values, selection, selectionArgs) != 0)
		{
			result = true;
		}
		
		return result;
	}

	//===============================================================================================================
	public static boolean deleteMarker
	(
		final Context context,
		final String contentId,
		final String subContentId,
		final Highlighter highlighter
	)
	{
		boolean result = false;

		String selection =
		(
				Columns.CONTENT_ID + " = ? AND " +
				Columns.SUB_CONTENT_ID + " = ? AND " +
				Columns.REGISTRATION_DATE + " = " + highlighter.getRegistrationDate().getTime()
		);
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// Removes every row that shares the key, and reports true when at least one was removed.
		if(database.delete("markers", selection, selectionArgs) != 0)
		{
			result = true;
		}
		
		return result;
	}

	//===============================================================================================================
	public static int deleteAllMarker
	(
		final Context context,
		final String contentId
	)
	{
		// Matches all sub-content ids, so it clears every marker of the content. Returns the
		// number removed, which is 0 when there were none.
		String selection = (Columns.CONTENT_ID + " = ?");
		String[] selectionArgs = { String.valueOf(contentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		int result = database.delete("markers", selection, selectionArgs);
		
		return result;
	}

	//===============================================================================================================
	public static ArrayList<Highlighter> getMarkers
	(
		final Context context,
		final String contentId,
		final String subContentId
	)
	{
		ArrayList<Highlighter> result = null;
		
		String selection =
			Columns.CONTENT_ID + " = ? AND " +
			Columns.SUB_CONTENT_ID + " = ?";
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// Queries the readable handle directly so that the ids can be bound, which
		// ContentDatabase.query does not allow.
		Cursor cursor = database.getReadableDatabase().query("markers", null, selection, selectionArgs, null, null, DEFAULT_SORT_ORDER);
		if(cursor != null)
		{
			// With no rows the method returns null, not an empty list, so callers must check for
			// null.
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				result = new ArrayList<Highlighter>();
				while(cursor.isAfterLast() == false)
				{
					Highlighter highlighter = new Highlighter();
					// A column missing from the cursor yields -1 or null from ProviderUtils. The
					// row's _id and the two ids are not copied into the Highlighter.
					highlighter.setStartPosition(ProviderUtils.getIntColumn(cursor, Columns.START_POSITION));
					highlighter.setEndPosition(ProviderUtils.getIntColumn(cursor, Columns.END_POSITION));
					highlighter.setColor(ProviderUtils.getIntColumn(cursor, Columns.COLOR));
					highlighter.setText(ProviderUtils.getStringColumn(cursor, Columns.TEXT));
					highlighter.setUpdateDate(new Date(ProviderUtils.getLongColumn(cursor, Columns.UPDATE_DATE)));
					highlighter.setRegistrationDate(new Date(ProviderUtils.getLongColumn(cursor, Columns.REGISTRATION_DATE)));
					
					result.add(highlighter);
					
					cursor.moveToNext();
				}
			}
			
			// Closed before returning; the Highlighters hold copied values and do not need the
			// cursor.
			cursor.close();
		}
		
		return result;
	}
}
