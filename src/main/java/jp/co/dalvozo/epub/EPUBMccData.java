/*
 * Accumulates the MCC output of one book: document paths in the order added, a byte buffer with a
 * running byte count, an href-to-position map, font tables keyed by name and by link id, five
 * setting and style tables held as strings, an image map and a full-to-short path map. Most
 * collections are final synchronized wrappers that their getters hand out live, so callers fill
 * them in place; only availableFontSets can be replaced. The sealed flag is a one-way switch.
 * toString renders every part except the raw bytes, the path map and the settings, with a
 * placeholder line for each empty part.
 */
package jp.co.dalvozo.epub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

final class EPUBMccData {

	private MCBookSettings mcBookSettings = null; 

	/**
	 * getLastDocPath reads the newest entry, so call it only after at least one addDocPath; on an
	 * empty list it throws IndexOutOfBoundsException.
	 */
	private final List<String> docList = Collections.synchronizedList(new ArrayList<String>());
	private final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	/**
	 * A running total of bytes passed to writeData. resetData clears the stream but not this
	 * count: writing 10 bytes, resetting and then writing 4 gives a data size of 4 and an offset
	 * of 14.
	 */
	private int dataOffset = 0;
	/**
	 * Only seal changes this, and nothing in this class checks it before writing, so writers must
	 * call isSealed themselves.
	 */
	private boolean sealed = false;
	private final Map<String, Integer> hrefPosMap = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	/**
	 * A TreeMap keyed by font-set name in natural string order. This field is not final, and
	 * setAvailableFontSets stores the passed map itself.
	 */
	private SortedMap<String, EPUBFontData> availableFontSets = Collections.synchronizedSortedMap(new TreeMap<String, EPUBFontData>());
	/**
	 * Sorted by ascending link id, which is the order toString lists the entries.
	 */
	private final SortedMap<Integer, EPUBFontData> mccFontMap = Collections.synchronizedSortedMap(new TreeMap<Integer, EPUBFontData>());
	private String viewSettingTbl = null;
	private String formSettingTbl = null;
	private String compSettingTbl = null;
	private String paragStyleTbl = null;
	private String charStyleTbl = null;
	/**
	 * Keyed by image path; putting the same path again replaces its ImageInfo but keeps its
	 * position.
	 */
	private final Map<String, ImageInfo> mccImageMap = Collections.synchronizedMap(new LinkedHashMap<String, ImageInfo>());
	private final Map<String, String> pathMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());

	public EPUBMccData() {
	}

	public final List<String> getDocList() {
		return docList;
	}

	public final void addDocPath(String docPath) {
		docList.add(docPath);
	}
	
	public final String getLastDocPath() {
		return docList.get(docList.size() - 1);
	}

	public final int getDataSize() {
		return dataStream.size();
	}

	/**
	 * ByteArrayOutputStream returns a fresh copy, so later writes do not change an array already
	 * returned.
	 */
	public final byte[] getData() {
		return dataStream.toByteArray();
	}

	public final void writeData(byte[] hrefBytes) throws Exception {
		dataStream.write(hrefBytes);
		
		dataOffset += hrefBytes.length;
	}

	public final void resetData() {
		dataStream.reset();
	}

	/**
	 * Closing a ByteArrayOutputStream has no effect, so the buffer can still be read and written
	 * afterwards.
	 */
	public final void closeData() {
		try {
			dataStream.close();
		} catch (IOException e) {
		}
	}

	public final boolean isSealed() {
		return sealed;
	}

	public final void seal() {
		sealed = true;
	}

	public final int getDataOffset() {
		return dataOffset;
	}

	public final Map<String, Integer> getHrefPosMap() {
		return hrefPosMap;
	}

	public final SortedMap<String, EPUBFontData> getAvailableFontSets() {
		return availableFontSets;
	}
	public final void setAvailableFontSets(SortedMap<String, EPUBFontData> availableFontSets) {
		this.availableFontSets = availableFontSets;
	}
	
	public final SortedMap<Integer, EPUBFontData> getMccFontMap() {
		return mccFontMap;
	}

	public final String getViewSettingTbl() {
		return viewSettingTbl;
	}

	public final void setViewSettingTbl(String viewSettingTbl) {
		this.viewSettingTbl = viewSettingTbl;
	}

	public final String getFormSettingTbl() {
		return formSettingTbl;
	}

	public final void setFormSettingTbl(String formSettingTbl) {
		this.formSettingTbl = formSettingTbl;
	}

	public final String getCompSettingTbl() {
		return compSettingTbl;
	}

	public final void setCompSettingTbl(String compSettingTbl) {
		this.compSettingTbl = compSettingTbl;
	}

	public final String getParagStyleTbl() {
		return paragStyleTbl;
	}

	public final void setParagStyleTbl(String paragStyleTbl) {
		this.paragStyleTbl = paragStyleTbl;
	}

	public final String getCharStyleTbl() {
		return charStyleTbl;
	}

	public final void setCharStyleTbl(String charStyleTbl) {
		this.charStyleTbl = charStyleTbl;
	}

	public final Map<String, ImageInfo> getMccImageMap() {
		return mccImageMap;
	}
	public final void putMccImage(String imagePath, ImageInfo imageInfo) {
		mccImageMap.put(imagePath, imageInfo);
	}

	public final Map<String, String> getPathMap() {
		return pathMap;
	}
	public final void putPath(String fullPath, String shortPath) {
		pathMap.put(fullPath, shortPath);
	}

	public final MCBookSettings getMcBookSettings() {
		return mcBookSettings;
	}

	public final void setMcBookSettings(MCBookSettings mcBookSettings) {
		this.mcBookSettings = mcBookSettings;
	}

	/**
	 * Each table is printed with its length and full text, and fonts and images are printed
	 * through their own toString. The final trim drops the trailing newline.
	 */
	@Override
	public final String toString() {
		StringBuilder buf = null;
		buf = new StringBuilder();
		buf.append("+ EPUBMccData: ").append("\n");
		if (docList.size() > 0) {
			int i = 0;
			for (String docPath : docList) {
				buf.append(String.format("++ docList(%d) docPath=[%s]", (++i), docPath)).append("\n");
			}
		} else {
			buf.append("++ docList[なし]").append("\n");
		}
		buf.append(String.format("++ mccDataOffset=[%d]", dataOffset)).append("\n");
		if (hrefPosMap.size() > 0) {
			int i = 0;
			for (Map.Entry<String, Integer> entry : hrefPosMap.entrySet()) {
				String hrefName = entry.getKey();
				Integer pos = entry.getValue();
				buf.append(String.format("++ hrefPosMap(%d) hrefName=[%s] pos=[%d]", (++i), hrefName, pos)).append("\n");
			}
		} else {
			buf.append("++ hrefPosMap[なし]").append("\n");
		}
		if (availableFontSets.size() > 0) {
			int i = 0;
			for (Map.Entry<String, EPUBFontData> entry : availableFontSets.entrySet()) {
				EPUBFontData epubFontData = entry.getValue();
				buf.append(String.format("++ availableFontSet(%d):", (++i))).append("\n");
				buf.append(epubFontData.toString()).append("\n");
			}
		} else {
			buf.append("++ availableFontSet[なし]").append("\n");
		}
		if (mccFontMap.size() > 0) {
			int i = 0;
			for (Map.Entry<Integer, EPUBFontData> entry : mccFontMap.entrySet()) {
				Integer linkId = entry.getKey();
				EPUBFontData epubFontData = entry.getValue();
				buf.append(String.format("++ mccFontMap(%d): id=[%d]", (++i), linkId)).append("\n");
				buf.append(epubFontData.toString()).append("\n");
			}
		} else {
			buf.append("++ mccFontMap=[なし]").append("\n");
		}
		if(viewSettingTbl != null) {
			buf.append(String.format("++ viewSettingTbl[%d][%s]", viewSettingTbl.length(), viewSettingTbl.toString())).append("\n");
		}
		else {
			buf.append("++ viewSettingTbl[なし]").append("\n");
		}
		if(formSettingTbl != null) {
			buf.append(String.format("++ formSettingTbl[%d][%s]", formSettingTbl.length(), formSettingTbl.toString())).append("\n");
		}
		else {
			buf.append("++ formSettingTbl[なし]").append("\n");
		}
		if(compSettingTbl != null) {
			buf.append(String.format("++ compSettingTbl[%d][%s]", compSettingTbl.length(), compSettingTbl.toString())).append("\n");
		}
		else {
			buf.append("++ compSettingTbl[なし]").append("\n");
		}
		if(paragStyleTbl != null) {
			buf.append(String.format("++ paragStyleTbl[%d][%s]", paragStyleTbl.length(), paragStyleTbl.toString())).append("\n");
		}
		else {
			buf.append("++ paragStyleTbl[なし]").append("\n");
		}
		if(charStyleTbl != null) {
			buf.append(String.format("++ charStyleTbl[%d][%s]", charStyleTbl.length(), charStyleTbl.toString())).append("\n");
		}
		else {
			buf.append("++ charStyleTbl[なし]").append("\n");
		}
		if (mccImageMap.size() > 0) {
			int i = 0;
			for (Map.Entry<String, ImageInfo> entry : mccImageMap.entrySet()) {
				ImageInfo imgInfo = entry.getValue();
				buf.append(String.format("++ mccImageMap(%d): ", (++i))).append("\n");
				buf.append(imgInfo.toString()).append("\n");
			}
		} else {
			buf.append("++ mccImageMap=[なし]").append("\n");
		}

		String retStr = buf.toString();
		retStr = retStr.trim();

		return retStr;
	}

	/**
	 * Holds six raw byte arrays with package-level access and no accessors, so code in the same
	 * package reads and assigns them directly; each stays null until assigned.
	 */
	public static class MCBookSettings {

		byte[] viewSettingBytes = null;
		byte[] formSettingBytes = null;
		byte[] compSettingBytes = null;
		byte[] paragStyleBytes = null;
		byte[] charStyleBytes = null;
		byte[] fontSetBytes = null;

	}

}
