/*
 * Static entry points for opening content in MainActivity and for deleting stored content data. A
 * path is resolved to a .mcc file Uri, either the file itself or the first .mcc file listed in a
 * directory. The Uri overload then checks contentId and contentVer and starts MainActivity for a
 * result, with the options passed as intent extras. Each method returns 0 when it proceeds and a
 * negative error constant otherwise.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public class MCBookViewer {

	public static final int ERROR_ILLEGAL_ARGUMENT = -1;
	public static final int ERROR_FILE_NOT_FOUND = -2;

	/**
	 * Accepts regular files whose name ends in .mcc in any letter case. For example, "Book.MCC"
	 * passes, while "a.mc" and directories fail.
	 */
	private static FilenameFilter mccFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			File file = new File(dir, filename);
			if (file.isFile()) {
				int len = filename.length();
				// names shorter than the extension cannot match
				if (len < 4) {
					return false;
				}
				// Takes the last four characters; for "book.mcc" (length 8) that is substring(4,
				// 8) = ".mcc".
				String ext = filename.substring(len - 4, len);
				return ext.equalsIgnoreCase(".mcc");
			}
			return false;
		}
	};
	
	/**
	 * Same as the full overload with compatMode 0.
	 */
	public static long showViewer(Context callerContext, int requestCode, String shopId,
			String mccFile, String contentId, String contentVer,
			boolean clearCache, boolean clearUserData, String reserved1,
			boolean readFromTop, int reserved2) {
		return showViewer(callerContext, requestCode, shopId, mccFile, contentId, contentVer,
				clearCache, clearUserData, reserved1, readFromTop, reserved2, 0);
	}
	
	public static long showViewer(Context callerContext, int requestCode, String shopId,
			String mccFile, String contentId, String contentVer,
			boolean clearCache, boolean clearUserData, String reserved1,
			boolean readFromTop, int reserved2, int compatMode) {
		long ret = 0;
		
		// A null or empty path returns ERROR_ILLEGAL_ARGUMENT.
		if (TextUtils.isEmpty(mccFile)) {
			ret = ERROR_ILLEGAL_ARGUMENT;
		}
		else {
			File file = new File(mccFile);
			if (!file.exists()) {
				ret = ERROR_FILE_NOT_FOUND;
			}
			else if (file.isDirectory()) {
				// listFiles returns null when the directory cannot be read. Its order is not
				// defined, so with several .mcc files the one chosen is not fixed.
				File[] files = file.listFiles(mccFilter);
				if (files == null || files.length == 0) {
					ret = ERROR_FILE_NOT_FOUND;
				}
				else {
					ret = showViewer(callerContext, requestCode, shopId, Uri.fromFile(files[0]),
							contentId, contentVer, clearCache, clearUserData, reserved1,
							readFromTop, reserved2, compatMode);
				}
			}
			else {
				ret = showViewer(callerContext, requestCode, shopId, Uri.fromFile(file),
						contentId, contentVer, clearCache, clearUserData, reserved1,
						readFromTop, reserved2, compatMode);
			}
		}
		
		return ret;
	}
	
	public static long showViewer(Context callerContext, int requestCode, String shopId,
			Uri mccFile, String contentId, String contentVer,
			boolean clearCache, boolean clearUserData, String reserved1,
			boolean readFromTop, int reserved2, int compatMode) {
		long ret = 0;
		
		if (TextUtils.isEmpty(contentId) || TextUtils.isEmpty(contentVer)) {
			ret = ERROR_ILLEGAL_ARGUMENT;
		}
		else {
			// callerContext must be an Activity, because it is cast to start MainActivity for a
			// result, and the result returns to it with requestCode.
			Intent intent = new Intent(callerContext, MainActivity.class);
			intent.setData(mccFile);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID", shopId);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID", contentId);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION", contentVer);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", readFromTop);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", clearCache);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", clearUserData);
			intent.putExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", compatMode);
			((Activity)callerContext).startActivityForResult(intent, requestCode);
		}
		
		return ret;
	}
	
	/**
	 * Deletes the content's cache directory and, when clearUserData is true, all of its data. It
	 * returns 0 without reporting whether the deletions succeeded.
	 */
	public static long clearCache(Context context, String contentId, boolean clearUserData) {
		long ret = 0;
		
		if (context == null || TextUtils.isEmpty(contentId)) {
			ret = ERROR_ILLEGAL_ARGUMENT;
		}
		else {
			ViewerUtils.deleteCacheDirectory(context, contentId);
			if (clearUserData) {
				ViewerUtils.deleteAllContentData(context, contentId);
			}
		}
		
		return ret;
	}
}
