/*
 * Static helpers for the provider package. They build content URIs under the app's authority and
 * read a named column from the current cursor row, with a fallback when the column is absent. They
 * also convert int arrays to byte arrays and back, element by element.
 */
package jp.co.dalvozo.mcbook.provider;

import android.database.Cursor;
import android.net.Uri;

final class ProviderUtils
{
	public static Uri buildContentUri(String path)
	{
		return Uri.parse("content://jp.co.dalvozo.mcbook.provider/" + path);
	}
	
	public static String getStringColumn(Cursor cursor, String columnName)
	{
		String result = null;
		
		// getColumnIndex returns -1 for a column the cursor lacks, which leaves the default. The
		// int and long readers default to -1, so a stored -1 looks the same as a missing column.
		int index = cursor.getColumnIndex(columnName);
		if(index >= 0)
		{
			result = cursor.getString(index);
		}
		
		return result;
	}
	
	public static int getIntColumn(Cursor cursor, String columnName)
	{
		int result = -1;

		int index = cursor.getColumnIndex(columnName);
		if(index >= 0)
		{
			result = cursor.getInt(index);
		}
		
		return result;
	}
	
	public static long getLongColumn(Cursor cursor, String columnName)
	{
		long result = -1;
		
		int index = cursor.getColumnIndex(columnName);
		if(index >= 0)
		{
			result = cursor.getLong(index);
		}
		
		return result;
	}
	
	public static byte[] getBlobColumn(Cursor cursor, String columnName)
	{
		byte[] result = null;

		int index = cursor.getColumnIndex(columnName);
		if(index >= 0)
		{
			result = cursor.getBlob(index);
		}
		
		return result;
	}

	public static byte[] toByteArray(int[] array)
	{
		byte[] result = null;
		// A null array gives null, and an empty array gives an empty one.
		if(array != null)
		{
			final int length = array.length;
			result = new byte[length];
			for(int index = 0;index < length;index++)
			{
				// Keeps only the low 8 bits: 200 becomes -56, and 256 becomes 0.
				result[index] = (byte)array[index];
			}
		}
		
		return result;
	}
	
	public static int[] toIntArray(byte[] array)
	{
		int[] result = null;
		if(array != null)
		{
			final int length = array.length;
			result = new int[length];
			for(int index = 0;index < length;index++)
			{
				// Sign-extends, so a 200 passed through toByteArray comes back as -56; only values
				// from -128 to 127 survive the round trip unchanged.
				result[index] = (int)array[index];
			}
		}
		
		return result;
	}
}
