/*
 * Persists Memo objects in the memos table through ContentDatabase's shared handles; each memo is
 * a text range with its text, label and comment. Content id, sub-content id and registration time
 * in milliseconds together pick out a row. addMemo sets that time on the Memo, getMemos reads it
 * back from the row, and updateMemo and deleteMemo use it as the key. CONTENT_URI is built here,
 * but MCBookProvider registers no code for memos.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.mcbook.Memo;

//===================================================================================================================
public final class Memos
{
	public static final String AUTHORITY = "jp.co.dalvozo.mcbook.provider";
	public static final String PATH = "memos";
	public static final Uri CONTENT_URI = ProviderUtils.buildContentUri(PATH);
	/**
	 * Sorts by registration time in ascending order, so getMemos lists the oldest memo first.
	 */
	public static final String DEFAULT_SORT_ORDER = Columns.REGISTRATION_DATE;

	//===============================================================================================================
	public final class Columns implements BaseColumns
	{
		/**
		 * Column names of the memos table as created in ContentDatabase, with _ID inherited from
		 * BaseColumns.
		 */
		public static final String CONTENT_ID = "_content_id";
		public static final String SUB_CONTENT_ID = "_sub_content_id";
		public static final String START_POSITION = "_start_position";
		public static final String END_POSITION = "_end_position";
		public static final String TEXT = "_text";
		public static final String LABEL = "_label";
		public static final String COMMENT = "_comment";
		public static final String UPDATE_DATE = "_update_date";
		public static final String REGISTRATION_DATE = "_registration_date";
	}

	//===============================================================================================================
	public static boolean addMemo
	(
		final Context context,
		final String contentId,
		final String subContentId,
		final Memo memo
	)
	{
		// True if an existing row took the values or a new row was inserted; false only when the
		// insert returned -1.
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put(Columns.CONTENT_ID, contentId);
		values.put(Columns.SUB_CONTENT_ID, subContentId);
		values.put(Columns.START_POSITION, memo.getStartPosition());
		values.put(Columns.END_POSITION, memo.getEndPosition());
		values.put(Columns.TEXT, memo.getText());
		values.put(Columns.LABEL, memo.getLabel());
		values.put(Columns.COMMENT, memo.getComment());
		// The same instant becomes both the update and the registration date, in the row and on
		// the Memo. The registration time later serves as the lookup key.
		Date now = new Date();
		memo.setUpdateDate(now);
		values.put(Columns.UPDATE_DATE, now.getTime());
		memo.setRegistrationDate(now);
		values.put(Columns.REGISTRATION_DATE, now.getTime());
		// Only the two ids are bind arguments; the millisecond value is joined into the SQL text.
		String selection =
		(
				Columns.CONTENT_ID + " = ? AND " +
				Columns.SUB_CONTENT_ID + " = ? AND " +
				Columns.REGISTRATION_DATE + " = " + now.getTime()
		);
		// String.valueOf turns a null id into the text "null", while put stored it as SQL NULL, so
		// this key does not match such a row.
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// Matches a row only when one with these ids was registered in this very millisecond. In
		// the usual case nothing matches, and the insert follows.
		if(database.update("memos", values, selection, selectionArgs) != 0)
		{
			result = true;
		}
		// 既存の行がなければ新規に追加する
		else if(database.insert("memos", values) != -1)
		{
			result = true;
		}
		
		return result;
	}

	//===============================================================================================================
	public static boolean updateMemo
	(
		final Context context,
		final String contentId,
		final String subContentId,
		final Memo memo
	)
	{
		boolean result = false;
		
		ContentValues values = new ContentValues();
		values.put(Columns.CONTENT_ID, contentId);
		values.put(Columns.SUB_CONTENT_ID, subContentId);
		values.put(Columns.START_POSITION, memo.getStartPosition());
		values.put(Columns.END_POSITION, memo.getEndPosition());
		values.put(Columns.TEXT, memo.getText());
		values.put(Columns.LABEL, memo.getLabel());
		values.put(Columns.COMMENT, memo.getComment());
		Date now = new Date();
		// No registration date is put, so the row keeps its key, and the Memo's own update date
		// stays unchanged.
		values.put(Columns.UPDATE_DATE, now.getTime());
		// The Memo must carry a registration date, from addMemo or getMemos; a null date throws
		// here.
		String selection =
		(
				Columns.CONTENT_ID + " = ? AND " +
				Columns.SUB_CONTENT_ID + " = ? AND " +
				Columns.REGISTRATION_DATE + " = " + memo.getRegistrationDate().getTime()
		);
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// This method never inserts, so a Memo with no saved row returns false.
		if(database.update("memos", values, selection, selectionArgs) != 0)
		{
			result = true;
		}
		
		return result;
	}

	//===============================================================================================================
	public static boolean deleteMemo
	(
		final Context context,
		final String contentId,
		final String subContentId,
		final Memo memo
	)
	{
		boolean result = false;

		String selection =
		(
				Columns.CONTENT_ID + " = ? AND " +
				Columns.SUB_CONTENT_ID + " = ? AND " +
				Columns.REGISTRATION_DATE + " = " + memo.getRegistrationDate().getTime()
		);
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// Returns true when at least one row with that key was deleted.
		if(database.delete("memos", selection, selectionArgs) != 0)
		{
			result = true;
		}
		
		return result;
	}

	//===============================================================================================================
	public static int deleteAllMemo
	(
		final Context context,
		final String contentId
	)
	{
		// Ignores the sub-content id and removes every memo of the content id. Returns the count,
		// which is 0 if there were none.
		String selection = (Columns.CONTENT_ID + " = ?");
		String[] selectionArgs = { String.valueOf(contentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		int result = database.delete("memos", selection, selectionArgs);
		
		return result;
	}

	//===============================================================================================================
	public static ArrayList<Memo> getMemos
	(
		final Context context,
		final String contentId,
		final String subContentId
	)
	{
		ArrayList<Memo> result = null;
		
		String selection =
			Columns.CONTENT_ID + " = ? AND " +
			Columns.SUB_CONTENT_ID + " = ?";
		String[] selectionArgs = { String.valueOf(contentId), String.valueOf(subContentId) };
		ContentDatabase database = ContentDatabase.getInstance(context);
		// Uses SQLiteDatabase.query with bind arguments, which ContentDatabase.query cannot pass.
		Cursor cursor = database.getReadableDatabase().query("memos", null, selection, selectionArgs, null, null, DEFAULT_SORT_ORDER);
		if(cursor != null)
		{
			// An empty result gives null, not an empty list.
			if(cursor.getCount() != 0)
			{
				cursor.moveToFirst();
				result = new ArrayList<Memo>();
				while(cursor.isAfterLast() == false)
				{
					Memo memo = new Memo();
					// ProviderUtils returns -1 or null for a column absent from the cursor. The
					// _id and the two ids are left out of the Memo.
					memo.setStartPosition(ProviderUtils.getIntColumn(cursor, Columns.START_POSITION));
					memo.setEndPosition(ProviderUtils.getIntColumn(cursor, Columns.END_POSITION));
					memo.setText(ProviderUtils.getStringColumn(cursor, Columns.TEXT));
					memo.setLabel(ProviderUtils.getStringColumn(cursor, Columns.LABEL));
					memo.setComment(ProviderUtils.getStringColumn(cursor, Columns.COMMENT));
					memo.setUpdateDate(new Date(ProviderUtils.getLongColumn(cursor, Columns.UPDATE_DATE)));
					memo.setRegistrationDate(new Date(ProviderUtils.getLongColumn(cursor, Columns.REGISTRATION_DATE)));
					
					result.add(memo);
					
					cursor.moveToNext();
				}
			}
			
			// The cursor is closed on both the empty path and the filled path.
			cursor.close();
		}
		
		return result;
	}
}
