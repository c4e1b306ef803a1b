/*
 * Keeps one writable and one readable SQLite handle for the whole process in static fields. Both
 * are opened on the first getInstance call, through a helper that builds or migrates the schema at
 * version 3. The other static methods pass deletes, inserts, queries, updates and column additions
 * straight to those handles, so getInstance must have run at least once before any of them is
 * called. The returned instance holds no state of its own; it only gives callers such as the
 * provider an object to keep.
 */
package jp.co.dalvozo.mcbook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//===================================================================================================================
final class ContentDatabase
{
	/**
	 * Created eagerly and never reassigned, so getInstance never returns null.
	 */
	private static ContentDatabase instance = new ContentDatabase();
	private static SQLiteDatabase readableDb = null;
	private static SQLiteDatabase writableDb = null;
	
	//===============================================================================================================
	public synchronized static ContentDatabase getInstance(Context context)
	{
		// The method is synchronized on the class, so two threads cannot both find a null handle
		// and build a helper at once. The helper is built only when a handle is missing, and both
		// handles come from that same helper.
		if((writableDb == null) || (readableDb == null))
		{
			DatabaseHelper helper = new DatabaseHelper(context, "mor_mcbook");
			if(writableDb == null)
			{
				writableDb = helper.getWritableDatabase();
			}
			
			if(readableDb == null)
			{
				readableDb = helper.getReadableDatabase();
			}
		}
		
		return instance;
	}

	//===============================================================================================================
	@Override
	protected final void finalize()
	{
		// Closes whichever of the two handles exists and is still open.
		if(writableDb != null)
		{
			if(writableDb.isOpen())
			{
				writableDb.close();
			}
		}

		if(readableDb != null)
		{
			if(readableDb.isOpen())
			{
				readableDb.close();
			}
		}
	}

	//===============================================================================================================
	public static SQLiteDatabase getReadableDatabase()
	{
		// Stays null until getInstance has opened the database.
		return readableDb;
	}
	
	//===============================================================================================================
	public static int delete(String table, String whereClause, String[] whereArgs)
	{
		// Returns the number of rows removed; with a null whereClause, Android's delete removes
		// every row in the table.
		return writableDb.delete(table, whereClause, whereArgs);
	}

	//===============================================================================================================
	public static long insert(String table, ContentValues values)
	{
		// Returns the new row id, or -1 when SQLite rejects the row; with a null nullColumnHack,
		// an empty ContentValues cannot be inserted.
		return writableDb.insert(table, null, values);
	}

	//===============================================================================================================
	public static Cursor query(String table, String selection, String sortOrder)
	{
		// Selects every column and passes no bind arguments, so selection must be complete SQL
		// text without ? placeholders.
		return readableDb.query(table, null, selection, null, null, null, sortOrder);
	}
	
	//===============================================================================================================
	public static int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		// Returns the count of rows changed, which is 0 when the where clause matches nothing.
		return writableDb.update(table, values, whereClause, whereArgs);
	}

	//===============================================================================================================
	public static void addColumn(String table, String column, String type)
	{
		try
		{
			// The pieces are joined as raw SQL. Adding a column that already exists makes SQLite
			// throw, and the catch only prints the error, so the caller cannot tell whether the
			// column was added.
			writableDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	//===============================================================================================================
	private static final class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Set true in the constructor, before SQLiteOpenHelper can call onCreate or onUpgrade, so
		 * the checks on it always pass.
		 */
		private final boolean created;
		
		public DatabaseHelper(Context context, String name)
		{
			// Version 3 is the level onUpgrade migrates to. Opening a file at a lower version runs
			// onUpgrade, and a new file runs onCreate.
			super(context, name, null, 3);
			this.created = true;
		}

		@Override
		public final void onCreate(SQLiteDatabase db)
		{
			if(this.created)
			{
				createTables(db);
			}
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrades that end at version 2 or 3 from a lower version keep the data: createTables
			// adds only the tables that are missing and leaves existing tables and their columns
			// as they are. For example, 2 to 3 and 1 to 3 take the second branch. Any other pair
			// drops all six tables and recreates them empty.
			if((oldVersion == 1) && (newVersion == 2))
			{
				if(this.created)
				{
					createTables(db);
				}
			}
			else if((oldVersion < 3) && (newVersion == 3))
			{
				if(this.created)
				{
					createTables(db);
				}
			}
			else
			{
				// No table declares a foreign key, so the order of the drops does not matter;
				// every stored row is lost here.
				db.execSQL("drop table if exists contents");
				db.execSQL("drop table if exists common_settings");
				db.execSQL("drop table if exists content_settings");
				db.execSQL("drop table if exists bookmarks");
				db.execSQL("drop table if exists markers");
				db.execSQL("drop table if exists memos");
				
				if(this.created)
				{
					createTables(db);
				}
			}
		}

		private static void createTables(final SQLiteDatabase db)
		{
			// Every table gets an autoincrement _id and a _content_id text column. IF NOT EXISTS
			// lets onUpgrade call this on a database that already holds some of the tables.
			db.execSQL("CREATE TABLE IF NOT EXISTS contents (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_revision TEXT,_title TEXT,_title_ruby TEXT,_author1 TEXT,_author1_ruby TEXT,_author2 TEXT,_author2_ruby TEXT,_publisher TEXT,_publisher_ruby TEXT,_keyword TEXT,_target TEXT,_genre TEXT,_cover INTEGER,_thumbnail INTEGER,_update_date INTEGER,_registration_date INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS common_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sensor INTEGER,_brightness INTEGER,_orientation INTEGER,_instruction INTEGER,_vertical_tap_area BLOB,_horizontal_tap_area BLOB);");
			db.execSQL("CREATE TABLE IF NOT EXISTS content_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_font_size INTEGER,_line_feed INTEGER,_char_feed INTEGER,_kanji_font INTEGER,_kana_font INTEGER,_text_color INTEGER,_direction INTEGER,_ruby INTEGER,_column INTEGER,_background INTEGER,_negative_color INTEGER,_page_effect INTEGER,_search_engine INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sub_content_id TEXT,type INTEGER,_position INTEGER,_label TEXT,_update_date INTEGER,_registration_date INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS markers (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sub_content_id TEXT,_start_position INTEGER,_end_position INTEGER,_color INTEGER,_text TEXT,_update_date INTEGER,_registration_date INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS memos (_id INTEGER PRIMARY KEY AUTOINCREMENT,_content_id TEXT,_sub_content_id TEXT,_start_position INTEGER,_end_position INTEGER,_text TEXT,_label TEXT,_comment TEXT,_update_date INTEGER,_registration_date INTEGER);");
		}
	}
}
