/*
 * Exposes the contents, common_settings, content_settings, bookmarks and markers tables to other
 * components as a ContentProvider; the memos table has no URI here. Each call matches the URI to a
 * code, getTableName turns the code into a table name, and the work goes to ContentDatabase, whose
 * handles onCreate opens. An even code means the URI ended in a row id, and query, update and
 * delete then add an _id condition to the caller's selection; insert ignores the id.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

//===================================================================================================================
public class MCBookProvider extends ContentProvider
{
	/**
	 * Each table has two codes: the odd code is the whole table and the even code is the same
	 * table with a numeric row id appended. getTableName, query, update and delete depend on this
	 * pairing.
	 */
	private static final UriMatcher URI_MATCHER;

	/**
	 * Markers.AUTHORITY holds the same authority string as the literals, so all ten URIs sit under
	 * one authority.
	 */
	static
	{
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "contents", 1);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "contents/#", 2);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "common_settings", 3);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "common_settings/#", 4);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "content_settings", 5);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "content_settings/#", 6);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "bookmarks", 7);
		URI_MATCHER.addURI("jp.co.dalvozo.mcbook.provider", "bookmarks/#", 8);
		URI_MATCHER.addURI(Markers.AUTHORITY, Markers.PATH, 9);
		URI_MATCHER.addURI(Markers.AUTHORITY, Markers.PATH + "/#", 10);
	}

	/**
	 * Set in onCreate; its methods are static, so calls made through it reach the process-wide
	 * handles.
	 */
	private ContentDatabase database;

	//===============================================================================================================
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int result;
		// An unknown URI removes nothing and returns 0 rather than throwing.
		final int uriType = URI_MATCHER.match(uri);
		if(uriType == UriMatcher.NO_MATCH)
		{
			result = 0;
		}
		else
		{
			if(uriType % 2 == 0)
			{
				// A "/#" URI acts on that row only, as query does; the caller's selection still applies.
				selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
			}
			// Every matched code from 1 to 10 maps to a table, so the name is never null here.
			result = this.database.delete(getTableName(uriType), selection, selectionArgs);
		}
		
		return result;
	}
	
	//===============================================================================================================
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri)
	{
		// No MIME type is reported for any URI.
		return null;
	}

	//===============================================================================================================
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result = null;
		final int uriType = URI_MATCHER.match(uri);
		if(uriType == UriMatcher.NO_MATCH)
		{
			// 何もしない
		}
		else
		{
			// A row-id URI inserts into the same table as its whole-table URI.
			long rowId = this.database.insert(getTableName(uriType), values);
			if(rowId > 0)
			{
				result = ContentUris.withAppendedId(uri, rowId);
			}
		}
		
		return result;
	}

	//===============================================================================================================
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate()
	{
		// getInstance returns a static instance that is never null, so this reports success unless
		// opening the database throws.
		this.database = ContentDatabase.getInstance(getContext());
		return this.database != null;
	}

	//===============================================================================================================
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query
	(
		Uri uri,
		String[] projection,
		String selection,
		String[] selectionArgs,
		String sortOrder
	)
	{
		Cursor result = null;
		final int uriType = URI_MATCHER.match(uri);
		if(uriType == UriMatcher.NO_MATCH)
		{
			// 何もしない
		}
		else
		{
			// Reads go through the readable handle, while update, insert and delete use the
			// writable one.
			final SQLiteDatabase db = this.database.getReadableDatabase();
			final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			switch(uriType)
			{
			// UriMatcher returns only the registered codes 1 to 10, or NO_MATCH, which is handled
			// above, so this branch is never reached.
			default:
				break;
				
			case 1:
			case 3:
			case 5:
			case 7:
			case 9:
				qb.setTables(getTableName(uriType));
				// Only the presence of the parameter counts: both ?distinct=true and ?distinct=
				// turn on SELECT DISTINCT.
				String distinctParameter = uri.getQueryParameter("distinct");
				if(distinctParameter != null)
				{
					qb.setDistinct(true);
				}
				break;

			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
				qb.setTables(getTableName(uriType));
				String distinctParameter2 = uri.getQueryParameter("distinct");
				if(distinctParameter2 != null)
				{
					qb.setDistinct(true);
				}
				// The id goes in as text rather than as a bind argument; the # pattern in
				// URI_MATCHER matches digits only. SQLiteQueryBuilder joins this condition with
				// the caller's selection by AND.
				qb.appendWhere(BaseColumns._ID + " = " + uri.getPathSegments().get(1));
				break;
			}
			
			// No GROUP BY or HAVING is used. The caller's selectionArgs bind only the caller's own
			// ? placeholders, since the id condition has none.
			result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		}
		
		return result;
	}

	//===============================================================================================================
	/* (非 Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update
	(
		Uri uri,
		ContentValues values,
		String selection,
		String[] selectionArgs
	)
	{
		int result;
		final int uriType = URI_MATCHER.match(uri);
		// An unknown URI changes nothing and returns 0.
		if(uriType == UriMatcher.NO_MATCH)
		{
			result = 0;
		}
		else
		{
			if(uriType % 2 == 0)
			{
				// A "/#" URI acts on that row only, as query does; the caller's selection still applies.
				selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getPathSegments().get(1) });
			}
			// Returns how many rows took the new values.
			result = this.database.update(getTableName(uriType), values, selection, selectionArgs);
		}
		
		return result;
	}

	//===============================================================================================================
	private static String getTableName(int uriType)
	{
		// Codes are paired, so that n and n+1 name the same table for odd n; an unknown code gives
		// null.
		String result = null;
		switch(uriType)
		{
		default:
			break;

		case 1:
		case 2:
			result = "contents";
			break;

		case 3:
		case 4:
			result = "common_settings";
			break;

		case 5:
		case 6:
			result = "content_settings";
			break;
			
		case 7:
		case 8:
			result = "bookmarks";
			break;

		case 9:
		case 10:
			// Markers.PATH is markers, the same table name used in createTables.
			result = Markers.PATH;
			break;
		}
		
		return result;
	}
}
