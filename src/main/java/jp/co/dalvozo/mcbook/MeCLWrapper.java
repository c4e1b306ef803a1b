/*
 * Wraps one MeCL engine so that threads reach it one at a time: every instance method that touches
 * the engine does so inside synchronized (this), and release() drops the engine so that
 * isEnabled() turns false. Most query and setter methods check isEnabled() first and engine again
 * under the lock, and return a fixed default once the engine is gone; the others call the engine
 * directly and expect release() not to have run yet. The display size given at construction is
 * kept for initializeDoc(), and the static methods pass straight through to static members of
 * MeCL.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Rect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;

import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.UnsupportedVersionException;
import jp.co.dalvozo.mecl.ViewerInfo;

public class MeCLWrapper
{
	/**
	 * Result codes of initializeDoc(): the document loaded, the engine reported a non-zero result,
	 * or reading threw an IOException.
	 */
	public static final int SUCCESS = 0;
	public static final int ERROR_INVALID_CONTENT = 1;
	public static final int ERROR_STORAGE = 2;
	
	private MeCL engine;
	private String contentDir;
	/**
	 * Set by each constructor when an AssetManager is passed; getExtraDir() then treats contentDir
	 * as relative to the app's files directory.
	 */
	private boolean hasAssetManager = false;
	/**
	 * Display size and density used by the no-argument initializeDoc(); the three-argument
	 * overload replaces them, while updateDisplaySize() only forwards to the engine and leaves
	 * them as they are.
	 */
	private int displayWidth;
	private int displayHeight;
	private int displayDensity;
	/**
	 * Built on first use by getViewerInfo() and getBookform() and kept from then on; nothing in
	 * this class sets them back to null.
	 */
	private ViewerInfo viewerInfo;
	private Bookform bookform;
	
	/**
	 * Creates the engine at once; an InvalidKeyException, IOException or
	 * UnsupportedVersionException from the MeCL constructor leaves the caller with no wrapper.
	 */
	public MeCLWrapper(String contentDir, AssetManager assetManager, int displayWidth, int displayHeight, int displayDensity) throws InvalidKeyException, IOException, UnsupportedVersionException
	{
		this.contentDir = contentDir;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.displayDensity = displayDensity;
		if (assetManager != null) {
			hasAssetManager = true;
		}
		engine = new MeCL(contentDir, assetManager, displayWidth, displayHeight, displayDensity);
	}
	/**
	 * Same steps as the first constructor, with folioLogin passed on to the MeCL constructor.
	 */
	public MeCLWrapper(String contentDir, AssetManager assetManager, int displayWidth, int displayHeight, int displayDensity, String folioLogin) throws InvalidKeyException, IOException, UnsupportedVersionException
	{
		this.contentDir = contentDir;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.displayDensity = displayDensity;
		if (assetManager != null) {
			hasAssetManager = true;
		}
		engine = new MeCL(contentDir, assetManager, displayWidth, displayHeight, displayDensity, folioLogin);
	}
	/**
	 * Same again, passing both folioLogin and isCall on to the MeCL constructor.
	 */
	public MeCLWrapper(String contentDir, AssetManager assetManager, int displayWidth, int displayHeight, int displayDensity, String folioLogin, boolean isCall) throws InvalidKeyException, IOException, UnsupportedVersionException
	{
		this.contentDir = contentDir;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.displayDensity = displayDensity;
		if (assetManager != null) {
			hasAssetManager = true;
		}
		engine = new MeCL(contentDir, assetManager, displayWidth, displayHeight, displayDensity, folioLogin, isCall);
	}
	
	public boolean isEnabled() {
		// Reads engine under the same lock that release() writes it under, so a thread sees false
		// as soon as release() has finished.
		synchronized (this) {
			return engine != null;
		}
	}
	
	/**
	 * No isEnabled() check here, so a call after release() throws NullPointerException; the same
	 * goes for getSheetCount, getTopTextNoFromSheetNo, getLastTextNoFromSheetNo,
	 * getSheetNoFromTextNo, getContentSubstring, getTableTextNoFromPos, expandPaperSize,
	 * rasterizeSingleChar, getImage, addStorageFont, addRawFont and setAvailableFontFlag.
	 */
	public void setCompatibilityMode(int mode) {
		synchronized (this) {
			engine.setCompatibilityMode(mode);
		}
	}
	
	/**
	 * Static passthrough to MeCL's static state, not to this instance's engine, and it takes no
	 * lock; finalizeClass, getEncryptFileBytes, decodeStreamToFile, unicodeToEUCJP and freePointer
	 * below work the same way.
	 */
	public static void setResources(Resources resources) {
		MeCL.setResources(resources);
	}
	
	/**
	 * Stores the new size before loading, so later calls to the no-argument initializeDoc() reuse
	 * it.
	 */
	public int initializeDoc (int width, int height, int density) {
		displayWidth = width;
		displayHeight = height;
		displayDensity = density;
		return initializeDoc();
	}
	
	public int initializeDoc() {
		synchronized (this) {
			int ret = SUCCESS;
			try {
				// Any non-zero engine result becomes ERROR_INVALID_CONTENT, so its exact value is
				// not passed on; only IOException is turned into ERROR_STORAGE, and any other
				// exception still reaches the caller.
				if (engine.initializeDoc(displayWidth, displayHeight, displayDensity) != 0) {
					ret = ERROR_INVALID_CONTENT;
				}
			} catch (IOException e) {
				ret = ERROR_STORAGE;
			}
			return ret;
		}
	}
	
	public int getSheetCount() {
		synchronized (this) {
			return engine.getSheetCount();
		}
	}
	
	public void updateBookform(Bookform f) {
		// The first check skips the lock once released; engine is tested again under the lock
		// because release() can run between the two. The methods below that start with isEnabled()
		// follow the same pattern.
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.updateBookform(f); }
		}
	}
	
	public void setLinkColors(int normal, int normal_pressed, int invisible) {
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.setLinkColors(normal, normal_pressed, invisible); }
		}
	}
	
	public void setDisableMihiraki(int disableMihiraki) {
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.setDisableMihiraki(disableMihiraki); }
		}
	}
	
	public void setDataSource(String srcDir) throws FileNotFoundException {
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.setDataSource(srcDir); }
		}
	}
	
	public void setDataSource(String srcFile, int offset, int length) throws FileNotFoundException
	{
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.setDataSource(srcFile, offset, length); }
		}
	}
	
	public void setDataSourceText(String srcJsonText, String srcDir) throws FileNotFoundException {
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.setDataSourceText(srcJsonText, srcDir); }
		}
	}
	
	public void updateDisplaySize(int screenWidth, int screenHeight) {
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.updateDisplaySize(screenWidth, screenHeight); }
		}
	}
	
	public void updateAreaSize(int areaWidth, int areaHeight) {
		if (isEnabled() == false) {
			return;
		}
		synchronized (this) {
			if (engine != null) { engine.updateAreaSize(areaWidth, areaHeight); }
		}
	}
	
	public SheetInfo compositeBySheetNo(int sheetNo)
			throws IllegalStateException {
		
		if (isEnabled() == false) {
			// When released this returns null, so callers must handle a missing SheetInfo; the
			// other guarded methods return null for objects, 0 from searchFullText, findText and
			// getCharPos, and -1 from getTextNoFromPos and getLinkPosFromLabel.
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.compositeBySheetNo(sheetNo) : null;
		}
	}
	
	public SheetInfo compositeByTextNo(int textNo)
			throws IllegalStateException {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.compositeByTextNo(textNo) : null;
		}
	}
	
	public int searchFullText(String target, int[] spans,
			int[] out_infos, boolean isLinear) {
		
		if (isEnabled() == false) {
			return 0;
		}
		synchronized (this) {
			return engine != null ? engine.searchFullText(target, spans, out_infos, isLinear) : 0;
		}
	}
	
	public int findText(String key, int fromTextNo,
			int[] findedPos, boolean isSearchPrev,
			boolean isReadableText, boolean excludeRuby)
					throws IllegalStateException {
		
		if (isEnabled() == false) {
			return 0;
		}
		synchronized (this) {
			return engine != null ? engine.findText(key, fromTextNo, findedPos, isSearchPrev, isReadableText, excludeRuby) : 0;
		}		
	}
	
	public int getCharPos(int sheetNo, int textPos)
			throws IllegalStateException {
		
		if (isEnabled() == false) {
			return 0;
		}
		synchronized (this) {
			return engine != null ? engine.getCharPos(sheetNo, textPos) : 0;
		}
	}
	
	public int getTextNoFromPos(int sheetNo, int spot) {
		
		if (isEnabled() == false) {
			return -1;
		}
		synchronized (this) {
			return engine != null ? engine.getTextNoFromPos(sheetNo, spot) : -1;
		}
	}
	
	public Rect[] getTextRangeArea(int from, int to, int[] pos_flg) {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getTextRangeArea(from, to, pos_flg, null) : null;
		}
	}
	
	public String getTextByTextPosition(int sheetNo, int textNo, int charPos, boolean isNextText) {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getTextByTextPosition(sheetNo, textNo, charPos, isNextText) : null;
		}
	}
	
	/**
	 * 指定された範囲の文字列を返します。
	 * @param	startpos	開始位置
	 * @param	endpos		終了位置
	 * @return	指定された文字列
	 */
	public String getTextRangeStr(int startpos, int endpos) {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getTextRangeStr(startpos, endpos) : null;
		}
	}
	
	/**
	 * 引数で指定された範囲の読みテキストを返します。
	 */
	public String getReadableText(int startpos, int endpos, boolean overText) {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getReadableText(startpos, endpos, overText) : null;
		}
	}
	
	public AnchorInfo getAnchorInfo(int sheetNo, int spot) {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getAnchorInfo(sheetNo, spot) : null;
		}
	}
	
	public int getLinkPosFromLabel(String key) throws IllegalStateException {
		
		if (isEnabled() == false) {
			return -1;
		}
		synchronized (this) {
			return engine != null ? engine.getLinkPosFromLabel(key) : -1;
		}
	}
	
	public boolean isMihiraki() {
		
		if (isEnabled() == false) {
			// Unlike the other guarded methods, this reports true when there is no engine.
			return true;
		}
		synchronized (this) {
			return engine == null || engine.isMihiraki();
		}
	}
	
	public int[] getV2TextPositionArray(int[] offsets) {
		
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getV2TextPositionArray(offsets) : null;
		}
	}
	
	public int getTopTextNoFromSheetNo(int sheetNo) {
		
		synchronized (this) {
			return engine.getTopTextNoFromSheetNo(sheetNo);
		}
	}
	
	public int getLastTextNoFromSheetNo(int sheetNo) {
		
		synchronized (this) {
			return engine.getLastTextNoFromSheetNo(sheetNo);
		}
	}
	
	public int getSheetNoFromTextNo(int textNo) {
		
		synchronized (this) {
			return engine.getSheetNoFromTextNo(textNo);
		}
	}
	
	/**
	 * コンテンツの一部を返します。
	 */
	public String getContentSubstring(int startPos, int endPos) {
		synchronized (this) {
			return engine.getContentSubstring(startPos, endPos);
		}
	}
	
	public int[] getTableTextNoFromPos(int sheetNo, int x, int y, int[] textNoAndPos) {
		synchronized (this) {
			return engine.getTableTextNoFromPos(sheetNo, x, y, textNoAndPos);
		}
	}
	
	public int expandPaperSize() {
		synchronized (this) {
			return engine.expandPaperSize();
		}
	}
	
	public void release() 
	{
		synchronized(this) {
			// A second call finds engine already null and only stores null again.
			if (engine != null) {
				engine.release();
			}
			engine = null;
		}
	}
	
	public static void finalizeClass() {
		MeCL.finalizeClass();
	}
	
	public int rasterizeSingleChar(int[] buffer, int cjk_font_index, int[] size, int col, int code) {
		// size[0] * size[1] is the glyph's pixel count, so size needs at least two elements; a 24
		// by 24 glyph needs buffer.length of at least 576, and a shorter buffer returns -1 without
		// reaching the engine.
		if (buffer.length < (size[0] * size[1])) {
			return -1;
		}
		else {
			synchronized (this) {
				return engine.rasterizeSingleChar(buffer, cjk_font_index, size, col, code);
			}
		}
	}
	
	public ViewerInfo getViewerInfo() {
		// The ViewerInfo is built from the engine as it is at the first call and then returned
		// unchanged by every later call, even after release().
		if (viewerInfo == null) {
			synchronized (this) {
				viewerInfo = new ViewerInfo(engine);	
			}
		}
		return viewerInfo;
	}
	
	public Bookform getBookform() {
		// Cached the same way as viewerInfo; updateBookform() sends a form to the engine but does
		// not replace this cached object.
		if (bookform == null) {
			synchronized (this) {
				bookform = new Bookform(engine);	
			}
		}
		return bookform;
	}
	
	public String getOriginalName(String type, String category, String content) 
	{
		if (isEnabled() == false) {
			return null;
		}
		synchronized (this) {
			return engine != null ? engine.getOriginalName(type, category, content) : null;
		}
	}
	
	public static byte[] getEncryptFileBytes(String srcDir, int position)
	{
		return MeCL.GetEncryptFileBytes(srcDir, position);
	}
	
	/**
	 * ストリームのデータを復号して指定されたファイルに保存します。
	 */
	public static int decodeStreamToFile(InputStream stream, String filename, int callback) {
		return MeCL.decodeStreamToFile(stream, filename, callback);
	}
	
	public byte[] getImage(String path) {
		synchronized (this) {
			return engine.getImage(path);
		}
	}
	
	public int addStorageFont(String familyName, String sanSerifTypFace,
			int fontType, int fontFace, int fontStyle,
			int locale, int codePoint,
			int startPos, int endPos) {
		synchronized (this) {
			return engine.addStorageFont(familyName, sanSerifTypFace, fontType, fontFace,
					fontStyle, locale, codePoint, startPos, endPos);
		}
	}
	
	public int addRawFont(String fontData, int[] data,
			int fontType, int fontFace, int fontStyle,
			int lacale, int codePoint,
			int startPos, int endPos) {
		synchronized (this) {
			return engine.addRawFont(fontData, data, fontType, fontFace, 
					fontStyle, lacale, codePoint, startPos, endPos);
		}
	}
	
	/**
	 * 利用可能フォントのフラグを設定します。
	 */
	public void setAvailableFontFlag(int i) {
		synchronized (this) {
			engine.setAvailableFontFlag(i);
		}
	}
	
	public String getExtraDir(Context context) {
		StringBuilder builder = new StringBuilder();
		// With an AssetManager, contentDir is joined to the files directory: files directory
		// /x/files and contentDir book give /x/files/book. Without one, contentDir is returned as
		// given.
		if (hasAssetManager) {
			builder.append(context.getFilesDir().getAbsolutePath())
					.append(File.separator);
		}
		builder.append(contentDir);
		return builder.toString();
	}
	
	public static byte[] unicodeToEUCJP(String str) {
		return MeCL.unicodeToEUCJP(str);
	}
	
	public static void freePointer(int ptr) {
		MeCL.freePointer(ptr);
	}
	
}
