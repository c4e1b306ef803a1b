/*
 * Mutable holder for one font's details: source file, format, naming table and name records,
 * display name with aliases, glyph set type and related data file paths. Fields are public and set
 * directly by callers; toString prints them all on one line.
 */
package jp.co.dalvozo.epub;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

final class EPUBFontData {
	public int index = 0;

	public String fontFile = null;

	public int fontFormat = 0;

	public int location = 0;

	public boolean use = false;

	public FontFileAnalyzer.FontFile.NamingTable namingTable = null;

	public String fontDisplayName = null;

	/**
	 * Fixed two slots, both null until filled.
	 */
	public final FontFileAnalyzer.FontFile.NamingTable.NameRecord[] nameRecords = new FontFileAnalyzer.FontFile.NamingTable.NameRecord[2];

	/**
	 * Sorted set, so toString lists aliases in alphabetical order.
	 */
	public final Set<String> fontDisplayAliasNames = Collections.synchronizedSortedSet(new TreeSet<String>());

	public int glyphSetType = -1;

	public String fontDataFile = null;

	public String tmhDataFile = null;

	public String tmvDataFile = null;

	public String romanPichFile = null;

	public EPUBFontData() {
	}

	public EPUBFontData(final int index, final String fontDisplayName, final int glyphSetType) {
		// Sets location to 2 instead of the default 0; fields not passed in keep their defaults.
		location = 2;
		this.index = index;
		this.fontDisplayName = fontDisplayName;
		this.glyphSetType = glyphSetType;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("{EPUBFontData: index=%d, fontFile=%s, fontFormat=%d, location=%d, use=%s", index, fontFile, fontFormat, location, use));
		sb.append(String.format(", fontDisplayName=%s", fontDisplayName));
		sb.append(String.format(", fontDisplayAliasNameSet={"));
		int i = 0;
		for (String aliasName : fontDisplayAliasNames) {
			// A separator goes before every alias but the first, so two aliases print as {A, B}.
			sb.append(String.format("%s%s", i == 0 ? "" : ", ", aliasName));
			i++;
		}
		sb.append("}").append(String.format(", glyphSetType=%s", glyphSetType));
		sb.append(String.format(", fontDataFile=%s", fontDataFile)).append(String.format(", tmhDataFile=%s", tmhDataFile)).append(String.format(", tmvDataFile=%s", tmvDataFile))
				.append(String.format(", romanPichFile=%s", romanPichFile));
		sb.append("}");

		return sb.toString().trim();
	}

}
