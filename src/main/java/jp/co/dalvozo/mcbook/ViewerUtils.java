/*
 * Static helpers for the viewer. Reflection probes check whether platform methods exist, and plain
 * field-by-field copies move values between ViewerInfo, AppConfig, SheetParams, the setting
 * objects and Content. File helpers copy, delete, list and hash files. Legacy migration reads
 * serialized objects from app-private files, converts their text positions in one
 * getV2TextPositionArray call, saves the results through the provider classes, and deletes each
 * source file only after its data is saved. Shared static state is the lazily built code maps, the
 * scale percentage and the initialized flag.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mcbook.provider.CommonSettings;
import jp.co.dalvozo.mcbook.provider.ContentSettings;
import jp.co.dalvozo.mcbook.provider.Contents;
import jp.co.dalvozo.mcbook.provider.Markers;
import jp.co.dalvozo.mcbook.provider.Memos;
import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mecl.ViewerInfo;

public class ViewerUtils
{

	/**
	 * MotionEvent#getX(int) / getY(int) の有無をチェック。<br>
	 */
	public static boolean useCheckMotionTwoDown() {
		// ret starts true and becomes false only if looking up getX(int) or getY(int) throws
		// SecurityException or NoSuchMethodException, so both lookups must resolve for true.
		boolean ret = true;
		try {
			MotionEvent.class.getMethod("getX", int.class);
			MotionEvent.class.getMethod("getY", int.class);
		} catch (SecurityException e) {
			ret = false;
		} catch (NoSuchMethodException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * WebView追加APIのチェック。 <br>
	 */
	public static boolean checkWebChromeClient() {
		// ret starts false and becomes true only when the no-argument getDefaultVideoPoster lookup
		// succeeds. Either caught exception leaves it false.
		boolean ret = false;
		try {
			WebChromeClient.class
					.getMethod("getDefaultVideoPoster");
			ret = true;
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return ret;
	}

	/**
	 * Both maps are built on the first call of mapUpgradeCode or mapDowngradeCode and reused
	 * afterwards.
	 */
	private static SparseIntArray upgradeMap = null;
	private static SparseIntArray downgradeMap = null;
	/**
	 * Used by scaleValue; at 100 it returns values unchanged until setScalePercent is called.
	 */
	private static int scalePercent = 100;
	/**
	 * Set only by markInitialized; nothing in this class clears it.
	 */
	private static boolean initialized = false;

	/*package*/ static void copyViewerInfoToConfig(ViewerInfo viewerInfo, AppConfig config) {
		// Each capability flag takes the matching validity flag from viewerInfo. The web search
		// value here is also written by copyContentSettingToConfig, so the later call wins.
		config.setDirectionChangeable(viewerInfo.isDirectionValidity());
		config.setRubyChangeable(viewerInfo.isRubyValidity());
		config.setOrientationEnabled(viewerInfo.isOrientationValidity());
		config.setCharactorFeedChangeable(viewerInfo.isJiokuriValidity());
		config.setBackgroundChangeable(viewerInfo.isBackgroundValidity());
		config.setAutoColumnChangeable(viewerInfo.isAutoColumnValidity());
		config.setBackgroundPlainEnabled(viewerInfo.isBgPlainValidity());
		config.setBackground1Enabled(viewerInfo.isBgImage1Validity());
		config.setBackground2Enabled(viewerInfo.isBgImage2Validity());
		config.setBackground3Enabled(viewerInfo.isBgImage3Validity());
		config.setBackgroundNegaEnabled(viewerInfo.isBgReverseValidity());
		config.setBackgroundCustomEnabled(viewerInfo.isBgCustomValidity());
		config.setMihirakiChangeable(viewerInfo.isMihirakiValidity());
		config.setWebSearch(viewerInfo.getSearchEngine());
	}

	/*package*/ static void copyViewerInfoToSheet(ViewerInfo viewerInfo, SheetParams params) {
		params.setDirection(viewerInfo.getDirection());
		params.setRuby(viewerInfo.getRuby());
		params.setAutoColumn(viewerInfo.getDanNum());
		params.setKanjiFont(viewerInfo.getFontIdKanji());
		params.setKanaFont(viewerInfo.getFontIdKana());
		params.setRomanFont(viewerInfo.getFontIdRoman());
		params.setCharactorSize(viewerInfo.getCharSize());
		params.setCharactorFeed(viewerInfo.getCharFeed());
		params.setLineFeed(viewerInfo.getLineFeed());
		params.setTextColor(viewerInfo.getCharColor());
		params.setDisableMihiraki(viewerInfo.getDisableMihiraki());
		
		// 背景
		int background = viewerInfo.getBackground();
		// Background code 4 is split into background 0 plus the negative flag; for example 4 gives
		// (0, true) and 2 gives (2, false).
		if (background == 4) {
			params.setBackground(0);
			params.setNega(true);
		} else {
			params.setBackground(background);
			params.setNega(false);
		}
		
		params.setPageEffect(viewerInfo.getPageEffect());
	}

	/*package*/ static void copyCommonSettingToConfig(CommonSetting setting, AppConfig config) {
		config.setBrightness(setting.getDisplayBrightness());
		config.setSensorEnabled(setting.isSensorEnable());
		config.setOrientation(setting.getOrientation());
		config.setInstructionEnabled(setting.isInstructionEnabled());
	}

	/*package*/ static void copyConfigToCommonSetting(AppConfig config, CommonSetting setting) {
		setting.setDisplayBrightness(config.getBrightness());
		setting.setSensorEnable(config.isSensorEnabled());
		setting.setOrientation(config.getOrientation());
		setting.setInstructionEnabled(config.isInstructionEnabled());
	}

	/*package*/ static void copyContentSettingToConfig(ContentSetting setting, AppConfig config) {
		config.setWebSearch(setting.getWebSearch());
	}

	/*package*/ static void copyConfigToContentSetting(AppConfig config, ContentSetting setting) {
		setting.setWebSearch(config.getWebSearch());
	}

	/*package*/ static void copyTapAreaToSheet(CommonSetting setting, SheetParams params) {
		params.setVerticalTapArea(setting.getVerticalTapArea());
		params.setHorizontalTapArea(setting.getHorizontalTapArea());
	}

	/*package*/ static void copyTapAreaToCommonSetting(SheetParams params, CommonSetting setting) {
		// Both tap areas go to the setting in a single call, mirroring the two separate setters in
		// copyTapAreaToSheet.
		setting.setTapArea(params.getVerticalTapArea(), params.getHorizontalTapArea());
	}

	/*package*/ static void copyContentSettingToSheet(ContentSetting setting, SheetParams params) {
		params.setCharactorSize(setting.getFontSize());
		params.setLineFeed(setting.getLineFeed());
		params.setCharactorFeed(setting.getCharFeed());
		params.setKanjiFont(setting.getKanjiFont());
		params.setKanaFont(setting.getKanaFont());
		params.setRomanFont(setting.getKanjiFont());
		params.setTextColor(setting.getTextColor());
		params.setDirection(setting.getDirection());
		params.setRuby(setting.getRuby());
		params.setAutoColumn(setting.getAutoColumn());
		params.setDisableMihiraki(setting.getDisableMihiraki());
		params.setBackground(setting.getBackground());
		params.setNega(setting.isNega());
		params.setPageEffect(setting.getPageEffect());
	}

	/*package*/ static void copySheetToContentSetting(SheetParams params, ContentSetting setting) {
		setting.setFontSize(params.getCharactorSize());
		setting.setLineFeed(params.getLineFeed());
		setting.setCharFeed(params.getCharactorFeed());
		setting.setKanjiFont(params.getKanjiFont());
		setting.setKanaFont(params.getKanaFont());
		setting.setTextColor(params.getTextColor());
		setting.setDirection(params.getDirection());
		setting.setRuby(params.getRuby());
		setting.setAutoColumn(params.getAutoColumn());
		setting.setDisableMihiraki(params.getDisableMihiraki());
		setting.setBackground(params.getBackground());
		setting.setNega(params.isNega());
		setting.setPageEffect(params.getPageEffect());
	}

	/*package*/ static void copyViewerInfoToContent(ViewerInfo viewerInfo, Content content) {
		content.setTitle(viewerInfo.getBIContentName());
		content.setTitleRuby(viewerInfo.getBIContentKana());
		content.setAuthor1(viewerInfo.getBIAuthor1());
		content.setAuthor1Ruby(viewerInfo.getBIAuthorKana1());
		content.setAuthor2(viewerInfo.getBIAuthor2());
		content.setAuthor2Ruby(viewerInfo.getBIAuthorKana2());
		content.setPublisher(viewerInfo.getBIPublisher());
		content.setPublisherRuby(viewerInfo.getBIPublisherKana());
		content.setKeyword(viewerInfo.getBIKeyWord());
		content.setTarget(viewerInfo.getBITarget());
		content.setGenre(viewerInfo.getBIGenre());
		// The flags are true only for a non-null, non-empty string, because TextUtils.isEmpty
		// treats null as empty.
		content.setCoverExists(!TextUtils.isEmpty(viewerInfo.getBICover()));
		content.setThumbnailExists(!TextUtils.isEmpty(viewerInfo.getBICoverThumbnail()));
	}

	/**
	 * ファイルコピー
	 * @param fromFile コピー元
	 * @param toFile コピー先
	 */
	/*package*/ static final boolean copyFile(File fromFile, File toFile) {
		// Returns true only after the whole source has been read and written. A null or missing
		// fromFile, or any open, read or write IOException, returns false, and the target may then
		// hold partial data.
		boolean ret = false;
		if (fromFile != null && fromFile.exists()) {
			// 親ディレクトリが存在しなければ作成
			File parent = toFile.getParentFile();
			// The mkdirs result is ignored. If the directory can't be created, opening toFile
			// throws FileNotFoundException and the method returns false.
			if (parent != null) parent.mkdirs();

			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(fromFile);
				fos = new FileOutputStream(toFile);
				// 1 MiB buffer; each pass writes exactly the size bytes read, and read returns -1
				// at end of stream.
				byte[] buf = new byte[1024*1024];	// 1MB
				int size = 0;
				while ((size = fis.read(buf)) != -1) {
					fos.write(buf, 0, size);
				}
				ret = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				// Each stream is closed in its own try, so a failure closing the input doesn't
				// prevent the output from being closed.
				try {
					if (fis != null) fis.close();
				} catch(IOException e) {
				}
				try {
					if (fos != null) fos.close();
				} catch(IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * ファイルまたはディレクトリ以下を再帰的に削除
	 * @param file ファイル or ディレクトリ
	 */
	/*package*/ static final void deleteRecursively(File file) {
		// A null or nonexistent file is ignored. A directory is emptied depth-first before its own
		// delete, because File.delete can't remove a non-empty directory. Delete results are not
		// checked.
		if (file != null && file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else {
				File[] list = file.listFiles();
				// listFiles returns null on an I/O error or for a non-directory; children are then
				// skipped, but delete is still attempted.
				if (list != null) {
					for (int i=0; i<list.length; i++) {
						deleteRecursively(list[i]);
					}
				}
				file.delete();
			}
		}
	}

	/*package*/ static void deleteCacheDirectory(Context context, String contentId) {
		// Resolves to <filesDir>/mor_cache/<contentId>, and that whole tree is removed.
		File baseDir = new File(context.getFilesDir(), "mor_cache");
		File contentDir = new File(baseDir, contentId);
		String cachePath = contentDir.getAbsolutePath();
		ViewerUtils.deleteRecursively(new File(cachePath));
	}

	/**
	 * コンテンツに紐づくデータを全削除
	 * @param context
	 * @param contentId
	 */
	/*package*/ static void deleteAllContentData(Context context, String contentId) {
		// Passed to deleteAllBookmark here as true, while migrateBookmarks passes false. Each
		// provider delete runs in turn, and no result is checked.
		final boolean active = true;

		// コンテンツ情報を削除
		Contents.deleteContentInfo(context, contentId);

		// 共有設定を削除
		CommonSettings.deleteCommonSettings(context, contentId);

		// コンテンツ設定を削除
		ContentSettings.deleteContentSettings(context, contentId);

		// しおりを削除
		Bookmarks.deleteAllBookmark(context, contentId, active);

		// マーカーを削除
		Markers.deleteAllMarker(context, contentId);

		// メモを削除
		Memos.deleteAllMemo(context, contentId);
	}
	
	/*package*/ static void migrateLegacySettings(Context context, MeCLWrapper mecl, String assetPath, String contentId, String contentPath) {
		// readObjectFile returns null on any caught failure, so the settings step is skipped.
		// Bookmark and marker migration below still run either way.
		Object settingsObj = readObjectFile(context, assetPath);
		if (settingsObj instanceof LegacySettings) {
			LegacySettings _setting = (LegacySettings)settingsObj;
			
			// (設定) テキスト位置を変換
			int[] v2TextPosArray = mecl.getV2TextPositionArray(new int[] { _setting.getTextPosition() });

			// (しおり) 自動しおりに変換
			Bookmark autoBookmark = new Bookmark();
			// The single legacy position goes through the converter as a one-element array, so
			// element 0 is its converted value.
			autoBookmark.setPosition( v2TextPosArray[0] );
			Bookmarks.saveAutoBookmark(context, contentId, contentPath, autoBookmark);

			// (設定) 共有設定に変換
			CommonSetting setting = new CommonSetting();
			setting.setDisplayBrightness(_setting.getDisplayBrightness());
			setting.setSensorEnable(_setting.isSensorEnable());
			setting.setOrientation(_setting.getOrientation());
			// Legacy integer flags count as true only when equal to 1; nega below follows the same
			// rule.
			setting.setInstructionEnabled(_setting.getInstruction() == 1);
			setting.setTapArea(_setting.getVerticalTapArea(), _setting.getHorizontalTapArea());

			// (設定) 共有設定をDBに保存
			CommonSettings.deleteCommonSettings(context, contentId);
			// Any stored common settings for contentId are deleted first, so the migrated values
			// replace them.
			CommonSettings.setCommonSettings(context, contentId, setting, false);

			// (設定) コンテンツ設定に変換
			ContentSetting contentSetting = new ContentSetting();
			contentSetting.setFontSize( _setting.getFontSize() );
			contentSetting.setLineFeed( _setting.getLineFeed() );
			contentSetting.setCharFeed( _setting.getCharFeed() );
			contentSetting.setKanjiFont( _setting.getKanjiFont() );
			contentSetting.setKanaFont( _setting.getKanaFont() );
			contentSetting.setTextColor( _setting.getTextColor() );
			contentSetting.setDirection( _setting.getDirection() );
			contentSetting.setRuby( _setting.getRuby() );
			contentSetting.setAutoColumn( _setting.getAutoColumn() );
			contentSetting.setBackground( _setting.getBackground() );
			contentSetting.setNega( _setting.getNega() == 1 );
			contentSetting.setPageEffect( _setting.getPageEffect() );
			contentSetting.setWebSearch( _setting.getWebSearch() );

			// (設定) コンテンツ設定をDBに保存
			ContentSettings.deleteContentSettings(context, contentId);
			ContentSettings.setContentSettings(context, contentId, contentSetting);

			// (設定) 設定ファイルを削除
			File file = new File(context.getFilesDir(), assetPath);
			file.delete();
		}

		// (しおり) しおりファイルを変換
		migrateBookmarks(context, mecl, assetPath, contentId, contentPath);

		// (マーカー) マーカーファイルを変換
		migrateMarkers(context, mecl, assetPath, contentId, contentPath);
	}

	private static void migrateBookmarks(Context context, MeCLWrapper mecl, String assetPath, String contentId, String contentPath) {
		// The bookmark file sits beside the settings file with the suffix "_bkf"; markers use
		// "_mkr".
		String bookmarkPath = assetPath + "_bkf";
		Object bookmarkObj = readObjectFile(context, bookmarkPath);
		if (bookmarkObj instanceof ArrayList<?>) {
			ArrayList<?> bookmarks = (ArrayList<?>) bookmarkObj;
			Bookmark[] newBookmarks = new Bookmark[bookmarks.size()];
			// Parallel to newBookmarks: slot i holds bookmark i's legacy position, and the
			// converted array is read back by the same index.
			int[] v1TextPos = new int[bookmarks.size()];

			int index = 0;
			for (Object v : bookmarks) {
				newBookmarks[index] = new Bookmark();

				// Every element is cast to Composition.LinkInfo; any other element type throws
				// ClassCastException, which this method doesn't catch.
				Composition.LinkInfo linkInfo = (Composition.LinkInfo) v;
				newBookmarks[index].setPosition(linkInfo.textPos);
				newBookmarks[index].setLabel(linkInfo.label);
				// Both dates take the migration time; only textPos and label come from the legacy
				// entry.
				newBookmarks[index].setUpdateDate(new Date());
				newBookmarks[index].setRegistrationDate(new Date());

				v1TextPos[index] = newBookmarks[index].getPosition();
				index++;
			}

			// (しおり) しおりのテキスト位置情報を変換
			int[] v2TextPos = mecl.getV2TextPositionArray(v1TextPos);

			// (しおり) DBのしおり情報を削除
			Bookmarks.deleteAllBookmark(context, contentId, false);

			// (しおり) しおり情報をDBに保存
			for (int i = 0; i < newBookmarks.length; i++) {
				// Relies on the converter returning one value per input, in the same order.
				newBookmarks[i].setPosition(v2TextPos[i]);
				
				Bookmarks.addBookmark(context, contentId, contentPath, newBookmarks[i]);
			}

			// (しおり) しおりファイルを削除
			File file = new File(context.getFilesDir(), bookmarkPath);
			file.delete();
		}
	}

	private static void migrateMarkers(Context context, MeCLWrapper mecl, String assetPath, String contentId, String contentPath)
	{
		String markerPath = assetPath + "_mkr";
		Object markerObj = readObjectFile(context, markerPath);
		if (markerObj instanceof ArrayList<?>) {
			ArrayList<?> markers = (ArrayList<?>) markerObj;
			Highlighter[] newMarkers = new Highlighter[markers.size()];
			// Two slots per marker: start at 2i, end at 2i+1. For example, marker 1 uses slots 2
			// and 3, and all positions convert in one call.
			int[] v1TextPos = new int[markers.size() * 2];

			int index = 0;
			for (Object v : markers) {
				newMarkers[index] = new Highlighter();

				Marker src = (Marker) v;
				newMarkers[index].setStartPosition(src.start);
				newMarkers[index].setEndPosition(src.end);
				newMarkers[index].setColor(src.color);
				newMarkers[index].setText(src.text);
				newMarkers[index].setUpdateDate(new Date());
				// Unlike bookmarks, the registration date keeps the legacy date; only the update
				// date is the migration time.
				newMarkers[index].setRegistrationDate(src.date);

				v1TextPos[index * 2] = newMarkers[index].getStartPosition();
				v1TextPos[index * 2 + 1] = newMarkers[index].getEndPosition();
				index++;
			}

			// (マーカー) マーカーのテキスト位置情報を変換
			int[] v2TextPos = mecl.getV2TextPositionArray(v1TextPos);

			// (マーカー) DBのマーカー情報を削除
			Markers.deleteAllMarker(context, contentId);

			// (マーカー) マーカー情報をDBに保存
			for (int i = 0; i < newMarkers.length; i++) {
				// Reads the converted positions back using the same 2i / 2i+1 layout as v1TextPos.
				newMarkers[i].setStartPosition(v2TextPos[i * 2]);
				newMarkers[i].setEndPosition(v2TextPos[i * 2 + 1]);
				
				Markers.addMarker(context, contentId, contentPath, newMarkers[i]);
			}

			// (マーカー) マーカーファイルを削除
			File file = new File(context.getFilesDir(), markerPath);
			file.delete();
		}
	}
	
	/**
	 * Deserializes one object from an app-private file. Stream, missing-file, I/O and
	 * unknown-class failures all yield null, which callers treat as nothing to migrate; exceptions
	 * of other types still propagate.
	 */
	private static Object readObjectFile(Context context, String path) {
		Object ret = null;
		
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(path);
			ois = new ObjectInputStream(fis);
			ret = ois.readObject();
		} catch (StreamCorruptedException e) {
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			try {
				// If the ObjectInputStream constructor failed, ois is null and only fis is closed.
				// An exception from ois.close skips fis.close in this try.
				if (ois != null) ois.close();
				if (fis != null) fis.close();
			} catch (IOException e) {}
		}
		
		return ret;
	}

	/*package*/ static String getFileName(String text) {
		String ret = text;
		
		// パス区切り文字で分割して最後をファイル名にする
		final String separator = "/";
		// For example, "a/b/c.txt" gives "c.txt", "c.txt" with no slash comes back unchanged, and
		// "a/b/" gives "". A null text throws NullPointerException.
		int pos = text.lastIndexOf(separator);
		if (0 <= pos) {
			ret = text.substring(pos + separator.length());
		}
		
		return ret;
	}

	/*package*/ static String computeMd5(final String fileName) {
		// Returns the digest as lowercase hex, 32 characters for MD5's 16 bytes, or null if the
		// file can't be opened or read or MD5 is unavailable.
		String ret = null;
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(fileName);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] dataBytes = new byte[4096];
			int nread = 0;
			// The loop ends only when read returns -1; a zero-length read just adds nothing to the
			// digest.
			while ((nread = fis.read(dataBytes, 0, dataBytes.length)) >= 0) {
				md5.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md5.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mdbytes.length; i++) {
				// & 0xff turns a negative byte into 0..255 (-1 becomes ff), and values below 0x10
				// get a leading zero (0x0a becomes "0a") so each byte yields exactly two digits.
				if ((mdbytes[i] & 0xff) < 0x10) {
					sb.append("0" + Integer.toHexString((mdbytes[i] & 0xff)));
				} else {
					sb.append(Integer.toHexString((mdbytes[i] & 0xff)));
				}
			}
			ret = sb.toString();
		} catch (FileNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {}
		}
		
		return ret;
	}

	/*package*/ static void collectFilePaths(File dir, ArrayList<String> filePaths) {
		// dir.list returns null for a non-directory or on I/O error, and nothing is added. Files
		// are appended depth-first; directories are descended into but never added themselves.
		String[] list = dir.list();
		if (list != null) {
			for (int j=0; j<list.length; j++) {
				File fp2 = new File(dir, list[j]);
				if (fp2.exists()) {
					if (fp2.isDirectory()) {
						collectFilePaths(fp2, filePaths);
					} else {
						filePaths.add(fp2.getPath());
					}
				}
			}
		}
	}

	/*package*/ static Integer mapUpgradeCode(Integer code) {
		// Maps 2→3, 6→7 and 7→8, one step only (6 gives 7, not 8). Unmapped codes return
		// SparseIntArray's default 0, boxed. A null code throws NullPointerException when unboxed.
		if (upgradeMap == null) {
			upgradeMap = new SparseIntArray();
			upgradeMap.put(2, 3);
			upgradeMap.put(6, 7);
			upgradeMap.put(7, 8);
		}
		return upgradeMap.get(code);
	}

	/*package*/ static Integer mapDowngradeCode(Integer code) {
		// Inverse of the upgrade map: 3→2, 7→6, 8→7. Any other code returns 0.
		if (downgradeMap == null) {
			downgradeMap = new SparseIntArray();
			downgradeMap.put(3, 2);
			downgradeMap.put(7, 6);
			downgradeMap.put(8, 7);
		}
		return downgradeMap.get(code);
	}

	/*package*/ static void setScalePercent(int percent) {
		scalePercent = percent;
	}

	/*package*/ static int scaleValue(int value) {
		// Multiplies before dividing so integer truncation happens once; for example 150 and 7
		// give 1050 / 100 = 10.
		return scalePercent * value / 100;
	}
	
	/*package*/ static void markInitialized() {
		initialized = true;
	}
	
	/*package*/ static boolean isInitialized() {
		return initialized;
	}

	/**
	 * The message text is the only sign of a full device; the platform may put more text around it.
	 */
	/*package*/ static boolean isNoSpaceLeft(IOException e) {
		// Matches the phrase anywhere in the message; a null message gives false.
		return e.getMessage() != null && e.getMessage().contains("No space left on device");
	}

	public static boolean isNetworkConnected(Context context) {
		boolean result = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which leaves result
		// false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) result = info.isConnected();

		return result;
	}
}
