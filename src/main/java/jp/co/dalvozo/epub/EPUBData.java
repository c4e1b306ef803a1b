/*
 * Carries one conversion's inputs and results. The caller sets the content URI, output
 * directories, book-name flag and device fonts, and EPUBConverter fills in the container, content,
 * TOC and MCC results as each step finishes. Only the font map is wrapped for synchronization, and
 * it is a LinkedHashMap, so iteration follows insertion order. toRequestString renders the input
 * settings and the font map as multi-line text, but none of the analysis results.
 */
package jp.co.dalvozo.epub;

import android.util.DisplayMetrics;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EPUBData {

	private URI contentUri = null;
	private String convRootDir = null;
	private String convBookDir = null;
	/**
	 * Defaults to true, so doConvert adds a per-book subdirectory named from the EPUB file unless
	 * the caller turns this off.
	 */
	private boolean bookNameDir = true;
	/**
	 * When this is empty for a local file, doConvert fills in the book directory plus "tmp/". For
	 * a remote URI it becomes the empty string.
	 */
	private String convMeltDir = null;

	/**
	 * Keys are font paths and values are maximum weights. The getter hands out this live map, so
	 * callers share it and can change it.
	 */
	private final Map<String, Integer> deviceFontPathMap = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

	/**
	 * EPUBConverter sets this to true only when it reaches the end of doConvert with no cancel
	 * seen.
	 */
	private boolean converted = false;
	/**
	 * Starts at DisplayMetrics.DENSITY_DEFAULT, which is 160 dpi.
	 */
	private int displayDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
	private String mccZipFile = null;

	private EPUBContainerAnalyzer.Container epubContainerResult = null;
	private EPUBContentAnalyzer.Content epubContentResult = null;
	private EPUBTocAnalyzer.Toc epubTocResult = null;
	private EPUBMccData epubMccResult = null;

	/** コンテンツのURIのgetter */
	public URI getContentUri() {
		return contentUri;
	}

	/** コンテンツのURIをsetする */
	public void setContentUri(URI val) {
		contentUri = val;
	}

	/** mcc出力そうディレクトリのgetter */
	public String getConvRootDir() {
		return convRootDir;
	}

	/** mcc出力そうディレクトリのsetter */
	public void setConvRootDir(String val) {
		convRootDir = val;
	}

	/** mcc出力書籍ディレクトリのgetter */
	public String getConvBookDir() {
		return convBookDir;
	}

	/** mcc出力書籍ディレクトリのsetter */
	public void setConvBookDir(String val) {
		convBookDir = val;
	}

	/** 書籍名ディレクトリ生成フラグのgetter */
	public boolean isBookNameDir() {
		return bookNameDir;
	}

	/** 書籍名ディレクトリ生成フラグのsetter */
	public void setBookNameDir(boolean val) {
		bookNameDir = val;
	}

	/** メルト入力ディレクトリのgetter */
	public String getConvMeltDir() {
		return convMeltDir;
	}

	/** メルト入力ディレクトリのsetter */
	public void setConvMeltDir(String val) {
		convMeltDir = val;
	}

	/** デバイスフォントパスリストのgetter */
	public Map<String, Integer> getDeviceFontPathMap() {
		return deviceFontPathMap;
	}

	/** デバイスフォントパスをリストに追加する */
	public void addDeviceFontPath(String deviceFontPath, int maxWeight) {
		// Adding a path that is already present replaces its weight but keeps its original
		// position in the iteration order.
		deviceFontPathMap.put(deviceFontPath, maxWeight);
	}

	/** 変換済みフラグのgetter */
	public boolean isConverted() {
		return converted;
	}

	/** 変換済みフラグのsetter */
	public void setConverted(boolean val) {
		converted = val;
	}

	/** Container 解析結果のgetter */
	public EPUBContainerAnalyzer.Container getEpubContainerResult() {
		return epubContainerResult;
	}

	/** Container 解析結果のsetter */
	public void setEpubContainerResult(EPUBContainerAnalyzer.Container val) {
		epubContainerResult = val;
	}

	/** Content 解析結果のgetter */
	public EPUBContentAnalyzer.Content getEpubContentResult() {
		return epubContentResult;
	}

	/** Content 解析結果のsetter */
	public void setEpubContentResult(EPUBContentAnalyzer.Content val) {
		epubContentResult = val;
	}

	/** Toc 解析結果のgetter */
	public EPUBTocAnalyzer.Toc getEpubTocResult() {
		return epubTocResult;
	}

	/** Toc 解析結果のsetter */
	public void setEpubTocResult(EPUBTocAnalyzer.Toc val) {
		epubTocResult = val;
	}

	/** MCC変換結果のgetter */
	public EPUBMccData getEpubMccResult() {
		return epubMccResult;
	}

	/** MCC変換結果のsetter */
	public void setEpubMccResult(EPUBMccData val) {
		epubMccResult = val;
	}

	/**
	 * The font map section goes last and is trimmed, so the result has no trailing newline.
	 */
	public String toRequestString() {
		StringBuilder buf = null;
		buf = new StringBuilder();
		buf.append("EPUBData:" + "\n");
		buf.append("displayDensityDpi=[" + displayDensityDpi + "]").append("\n");
		buf.append("contentUri=[" + contentUri + "]").append("\n");
		buf.append("mccZipFile=[" + mccZipFile + "]").append("\n");
		buf.append("convRootDir=[" + convRootDir + "]").append("\n");
		buf.append("convBookDir=[" + convBookDir + "]").append("\n");
		buf.append("isBookNameDir=[" + bookNameDir + "]").append("\n");
		buf.append("convMeltDir=[" + convMeltDir + "]").append("\n");
		buf.append(toDeviceFontPathMap());

		return buf.toString();
	}

	/**
	 * Numbers entries from 1. For example, the single entry "/f/a.ttf" with weight 400 gives
	 * "deviceFontPathMap(1) dir=[/f/a.ttf] val=[400]", while an empty map gives
	 * "deviceFontPathMap=[none]".
	 */
	public String toDeviceFontPathMap() {
		StringBuilder buf = null;
		buf = new StringBuilder();
		if (deviceFontPathMap.size() > 0) {
			int i = 0;
			for (Map.Entry<String, Integer> entry : deviceFontPathMap.entrySet()) {
				String dir = entry.getKey();
				Integer val = entry.getValue();
				buf.append(String.format("deviceFontPathMap(%d) dir=[%s] val=[%d]", (++i), dir, val)).append("\n");
			}
		} else {
			buf.append("deviceFontPathMap=[none]").append("\n");
		}

		String retStr = buf.toString();
		retStr = retStr.trim();

		return retStr;
	}

	public int getDisplayDensityDpi() {
		return displayDensityDpi;
	}

	public void setDisplayDensityDpi(int displayDensityDpi) {
		this.displayDensityDpi = displayDensityDpi;
	}

	public String getMccZipFile() {
		return mccZipFile;
	}

	public void setMccZipFile(String mccZipFile) {
		this.mccZipFile = mccZipFile;
	}

}
