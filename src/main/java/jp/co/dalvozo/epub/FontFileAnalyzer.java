/*
 * Reads a font file into memory and decodes selected OpenType structures from it into a FontFile
 * object made of public fields. analyze loads the bytes and hands them to parse, which checks the
 * four-byte signature and accepts only the OTTO form. parse then reads the offset table and table
 * directory, and for each bit set in tableKind it finds the table through the directory map and
 * reads its fixed fields with readUnsigned and readString. Every multi-byte value is assembled
 * big-endian by toUnsigned, and every read goes through the bounds check in readBytes. The hmtx
 * reader uses the hhea and maxp results already stored in fontData, so parse reads those tables
 * first; toString and the nested classes render the result using the shared lookupTables.
 */
package jp.co.dalvozo.epub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * OpenType フォントファイル解析をおこなうクラス。
 */
final class FontFileAnalyzer {

	/**
	 * 解析中のフォントファイルの解析情報。
	 */
	private FontFile fontData;

	/**
	 * フォント解析のルックアップテーブル。
	 */
	public static OpenTypeTables lookupTables;

	/**
	 * オブジェクトを生成します。
	 */
	public FontFileAnalyzer() {
		// The lookup tables are static, so they are built the first time any analyzer is
		// constructed and then shared by every instance and by the nested toString methods, which
		// reach them without an analyzer reference.
		if (FontFileAnalyzer.lookupTables == null)
			FontFileAnalyzer.lookupTables = new OpenTypeTables();
		this.fontData = null;
	}

	/**
	 * フォントファイルの構造を解析します。
	 * 
	 * @param fontFile
	 *            フォントファイル。
	 * @param tableKind
	 *            テーブル種類。<br>
	 *            解析対象とするテーブル種類を tableKind 属で指定します。<br>
	 *            tableKind 属には複数の指定ができ、OR 演算子「 | 」で連結してください。 <br>
	 *            <br>
	 *            tableKind ======= <br>
	 *            1 NAME テーブル。<br>
	 *            2 POST テーブル。<br>
	 *            4 CMAP テーブル。<br>
	 *            8 HEAD テーブル。<br>
	 *            16 HHEA テーブル。<br>
	 *            32 HMTX テーブル。<br>
	 *            64 MAXP テーブル。<br>
	 *            ======= <br>
	 *            1 + 64 (NAME と MAXP) 例)フォントファイルの NAME テーブルと MAXP テーブルの構造を解析しクラスに設定します。
	 * @return フォントファイル解析情報。
	 * @throws Exception
	 *             フォントファイルの解析例外。
	 */
	public final FontFile analyze(final String fontFile, int tableKind)
			throws Exception {
		byte[] fontDataBytes;
		ByteBuffer byteBuffer = null;
		// A zero mask would select no table, so it is rejected before any file I/O; any nonzero
		// value proceeds, including bits that match no table, which simply read nothing beyond the
		// header and directory.
		if (tableKind == 0)
			throw new Exception(String.format("Invalid table kind. - [%s]",
					tableKind));
		// An empty or null result is rejected here, so parse can assume at least one byte; shorter
		// files still fail later in readBytes when the four-byte signature is read.
		fontDataBytes = EPUBFileUtil.readBytes(fontFile);
		if (fontDataBytes == null || fontDataBytes.length == 0)
			throw new Exception(String.format("Font data is null. - [%s]",
					fontFile));
		byteBuffer = ByteBuffer.wrap(fontDataBytes);
		if (byteBuffer.order() != ByteOrder.BIG_ENDIAN) {
			byteBuffer.order(ByteOrder.BIG_ENDIAN);
			fontDataBytes = byteBuffer.array();
		}
		// Each call replaces fontData with a fresh FontFile, so a FontFile returned earlier is not
		// changed by a later call, while toString reports only the most recent one.
		fontData = new FontFile();
		fontData.fontFile = fontFile;
		// parse fills fontData in place; if it throws, the partly filled object is not returned to
		// the caller.
		parse(fontDataBytes, tableKind);
		return fontData;
	}

	/**
	 * sfnt 形式のフォントデータを解析します。
	 * PostScript ベースの OpenType フォント (OTTO) のみ解析し、それ以外の形式では例外を投げます。
	 * 
	 * @param fontDataBytes
	 *            フォント情報を含むバイト配列。ビッグエンディアンに変換しておくこと。
	 * @param tableKind
	 *            テーブル種類。<br>
	 *            解析対象とするテーブル種類を tableKind 属で指定します。<br>
	 *            tableKind 属には複数の指定ができ、OR 演算子「 | 」で連結してください。 <br>
	 *            <br>
	 *            tableKind ======= <br>
	 *            1 NAME テーブル。<br>
	 *            2 POST テーブル。<br>
	 *            4 CMAP テーブル。<br>
	 *            8 HEAD テーブル。<br>
	 *            16 HHEA テーブル。<br>
	 *            32 HMTX テーブル。<br>
	 *            64 MAXP テーブル。<br>
	 *            ======= <br>
	 *            1 + 64 (NAME と MAXP) 例)フォントファイルの NAME テーブルと MAXP テーブルの構造を解析しクラスに設定します。
	 * @throws Exception
	 *             解析例外。
	 */
	private void parse(final byte[] fontDataBytes, final int tableKind)
			throws Exception {

		// skip is the absolute read cursor, reused across every section below; stbl holds the
		// absolute start of the table currently being read, so skip minus stbl gives that table's
		// byte count.
		FontFile.OffsetTable offsetTable = new FontFile.OffsetTable();
		long stbl = 0;
		long skip = 0;

		// ///////////////////////////
		// OffsetTable
		// ///////////////////////////
		byte[] offsetData = readBytes(fontDataBytes, 0, stbl, 4);
		// This is the sfnt version value that marks TrueType outlines; it is compared with the
		// first four bytes read as an unsigned big-endian number.
		long fontVersion = 0x00010000;
		long sVer = toUnsigned(offsetData);
		// フォントファイル識別子を調査。
		if (sVer == fontVersion) {
			// TrueType 形式は未対応
			if (fontData.fontFile.toLowerCase().lastIndexOf(".ttf") != -1) {
				// The format code is stored before throwing, but because analyze does not return
				// fontData on failure, only the exception message reaches the caller.
				fontData.fontFileFormat = 1;
				throw new Exception(String.format(
						"Not supported fontfile kind. - [%s]",
						toHex(offsetData)));
			} else {
				// 拡張子が .ttf 以外の場合も未対応
				fontData.fontFileFormat = 2;
				throw new Exception(String.format(
						"Not supported fontfile kind. - [%s]",
						toHex(offsetData)));
			}
		} else {
			String tag = null;
			try {
				// ISO-8859-1 maps each byte to exactly one char, so four bytes always give a
				// four-char tag that can be compared with OTTO or ttcf.
				tag = new String(offsetData, "ISO-8859-1");
			} catch (Exception e) {
				// The fallback uses the platform default charset, which may not map bytes one to
				// one, so a match is less certain on this path.
				tag = new String(offsetData);
			}
			// フォントファイル識別子を調査。
			if (tag.equalsIgnoreCase("OTTO")) {
				// PostScript ベースの OpenType フォントを解析
				fontData.fontFileFormat = 3;
				// skip is still 0 here, so version re-reads the same four signature bytes as a
				// number; the whole offset table is 4 + 2 + 2 + 2 + 2 = 12 bytes.
				offsetTable.version = (int) readUnsigned(fontDataBytes, skip,
						4);
				skip = skip + 4;
				offsetTable.numTables = (int) readUnsigned(fontDataBytes, skip,
						2);
				skip = skip + 2;
				offsetTable.searchRange = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				offsetTable.entrySelector = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				offsetTable.rangeShift = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				// This records 12, the size of the offset table, which is also where the table
				// directory begins.
				offsetTable.tableBytes = (int) skip;
				fontData.offsetTable = offsetTable;
			} else if (tag.equalsIgnoreCase("ttcf")) {
				// TrueType コレクションフォントは未対応
				fontData.fontFileFormat = 4;
				throw new Exception(String.format(
						"Not supported fontfile kind. - [%s]",
						toHex(offsetData)));
			} else {
				throw new Exception(String.format(
						"Invalid fontfile kind. - [%s]", toHex(offsetData)));
			}
		}

		// ///////////////////////////
		// Table Directory
		// ///////////////////////////
		FontFile.TableDirectory tableDirectory = null;
		FontFile.TableDirectory setDirectory = null;
		long ldir = skip;
		// Each directory record is 16 bytes (tag, checksum, offset, length, four bytes each); with
		// numTables = 10 the directory spans bytes 12 through 171.
		for (int cnt = 0; cnt < offsetTable.numTables; cnt++) {
			tableDirectory = new FontFile.TableDirectory();
			tableDirectory.tag = readString(fontDataBytes, 0L, skip, 4,
					"ISO-8859-1");
			skip = skip + 4;
			tableDirectory.checkSum = readUnsigned(fontDataBytes, skip, 4);
			skip = skip + 4;
			tableDirectory.offset = (int) readUnsigned(fontDataBytes, skip, 4);
			skip = skip + 4;
			tableDirectory.length = (int) readUnsigned(fontDataBytes, skip, 4);
			skip = skip + 4;
			// ldir marks the start of the current record, so this is 16 for every record; adding
			// it to ldir moves ldir to the next record.
			tableDirectory.tableBytes = (int) (skip - ldir);
			ldir += tableDirectory.tableBytes;
			// The map is keyed by tag, so a repeated tag replaces the earlier record's value while
			// the linked map keeps the position of the first insertion.
			fontData.tableDirectoryMap.put(tableDirectory.tag, tableDirectory);
		}
		// ///////////////////////////
		// NAME TABLE
		// ///////////////////////////
		if ((tableKind & 0x01) != 0) {
			setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
					.get("name");
			if (setDirectory != null) {
				FontFile.NamingTable nameTable = new FontFile.NamingTable();
				// Directory offsets count from the start of the file, so stbl and skip become
				// absolute positions in fontDataBytes.
				stbl = 0 + setDirectory.offset;
				skip = stbl;
				nameTable.formatSelector = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				nameTable.numNameRecord = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				// This header field is the start of the string storage area, measured from the
				// start of the name table rather than the file.
				nameTable.offset = (int) readUnsigned(fontDataBytes, skip, 2);
				skip = skip + 2;
				FontFile.NamingTable.NameRecord nameRecord;
				// nlen is the absolute start of string storage; for example, a name table at 1000
				// with a storage offset of 54 gives 1054, and each record's own offset is added to
				// that value.
				long nlen = setDirectory.offset + nameTable.offset;
				for (int cnt = 0; cnt < nameTable.numNameRecord; cnt++) {
					// readNameRecord reads one 12-byte record starting at skip and reports 12 in
					// tableBytes, so skip moves to the next record whether or not the string
					// decoded.
					nameRecord = readNameRecord(fontDataBytes, skip, nlen);
					skip = skip + nameRecord.tableBytes;
					// Records whose string could not be decoded come back with a null nameValue
					// and are left out of the map, so the map can hold fewer records than
					// numNameRecord.
					if (nameRecord.nameValue != null) {
						// Records are grouped by nameID in a sorted map; records sharing an ID
						// keep their file order within the list.
						if (nameTable.nameRecordMap.get(nameRecord.nameID) == null) {
							nameTable.nameRecordMap.put(nameRecord.nameID,
									Collections
											.<FontFile.NamingTable.NameRecord> synchronizedList(new ArrayList<FontFile.NamingTable.NameRecord>()));
						}
						nameTable.nameRecordMap.get(nameRecord.nameID).add(
								nameRecord);
					}
				} // for
				Set<Map.Entry<Integer, List<FontFile.NamingTable.NameRecord>>> entries = nameTable.nameRecordMap
						.entrySet();
				// The string lengths of the kept records are added to skip, so tableBytes counts 6
				// header bytes, 12 bytes per record read and the text of kept records only; two
				// kept records with lengths 10 and 20 give 6 + 24 + 30 = 60.
				for (Map.Entry<Integer, List<FontFile.NamingTable.NameRecord>> entry : entries) {
					List<FontFile.NamingTable.NameRecord> nrecs = entry
							.getValue();
					for (FontFile.NamingTable.NameRecord rec : nrecs) {
						skip = skip + rec.length;
					}
				}
				nameTable.tableBytes = (int) (skip - stbl);
				fontData.nameTable = nameTable;
			}
		}
		// ///////////////////////////
		// CMAP TABLE
		// ///////////////////////////
		if ((tableKind & 0x04) != 0) {
			// Bit 0x04 selects cmap; the helper returns null when the directory has no cmap entry,
			// so cmapTable is null in that case.
			FontFile.CmapTable CmapTable = readCmapTable(fontDataBytes);
			fontData.cmapTable = CmapTable;
		}
		// ///////////////////////////
		// HEAD TABLE
		// ///////////////////////////
		if ((tableKind & 0x08) != 0) {
			setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
					.get("head");
			// headTable is assigned even when no head entry exists, leaving it null in that case.
			FontFile.FontHeader fontHeader = null;
			if (setDirectory != null) {
				fontHeader = new FontFile.FontHeader();
				stbl = 0 + setDirectory.offset;
				skip = stbl;
				// The head fields read below take 54 bytes in total: four 4-byte fields, two
				// 2-byte fields, two 8-byte dates, four 2-byte bounds and five more 2-byte fields.
				fontHeader.version = (int) readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				fontHeader.fontRevision = (int) readUnsigned(fontDataBytes,
						skip, 4);
				skip = skip + 4;
				fontHeader.checkSumAdjustment = readUnsigned(fontDataBytes,
						skip, 4);
				skip = skip + 4;
				fontHeader.magicNumber = readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				fontHeader.flags = (int) readUnsigned(fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.unitsPerEm = (int) readUnsigned(fontDataBytes, skip,
						2);
				skip = skip + 2;
				// The 8-byte value fills a whole long, so a value with its top bit set would read
				// as negative.
				fontHeader.created = readUnsigned(fontDataBytes, skip, 8);
				skip = skip + 8;
				fontHeader.modified = readUnsigned(fontDataBytes, skip, 8);
				skip = skip + 8;
				// The short cast reinterprets the low 16 bits as a signed value, so the bytes FF
				// F6 read as 65526 and become -10.
				fontHeader.xMin = (short) readUnsigned(fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.yMin = (short) readUnsigned(fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.xMax = (short) readUnsigned(fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.yMax = (short) readUnsigned(fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.macStyle = (int) readUnsigned(fontDataBytes, skip,
						2);
				skip = skip + 2;
				fontHeader.lowestRecPPEM = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				fontHeader.fontDirectionHint = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.indexToLocFormat = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				fontHeader.glyphDataFormat = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				// For a complete head table this evaluates to 54.
				fontHeader.tableBytes = (int) (skip - stbl);
			}
			fontData.headTable = fontHeader;
		}

		// ///////////////////////////
		// MAXP TABLE
		// ///////////////////////////
		if ((tableKind & 0x40) != 0
				|| (tableKind & 0x20) != 0) {
			setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
					.get("maxp");
			FontFile.MaximumProfile maximumProfile = null;
			if (setDirectory != null) {
				maximumProfile = new FontFile.MaximumProfile();
				stbl = 0 + setDirectory.offset;
				skip = stbl;
				maximumProfile.version = (int) readUnsigned(fontDataBytes,
						skip, 4);
				skip = skip + 4;
				maximumProfile.numGlyphs = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				// Only two version values are recognized: 0x00005000 stops after numGlyphs and
				// 0x00010000 reads thirteen more 2-byte fields; any other version also stops after
				// numGlyphs.
				if (maximumProfile.version == 0x00005000) {
					// version 0.5 は numGlyphs のみ
				} else if (maximumProfile.version == 0x00010000) {
					maximumProfile.maxPoints = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxContours = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxCompositePoints = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxCompositeContours = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxZones = (int) readUnsigned(fontDataBytes,
							skip, 2);
					skip = skip + 2;
					maximumProfile.maxTwilightPoints = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxStorage = (int) readUnsigned(fontDataBytes,
							skip, 2);
					skip = skip + 2;
					maximumProfile.maxFunctionDefs = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxInstructionDefs = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxStackElements = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxSizeOfInstructions = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxComponentElements = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
					maximumProfile.maxComponentDepth = (int) readUnsigned(
							fontDataBytes, skip, 2);
					skip = skip + 2;
				}
				// This comes to 6 for version 0.5 or an unrecognized version and 6 + 13 × 2 = 32
				// for version 1.0.
				maximumProfile.tableBytes = (int) (skip - stbl);
			}
			fontData.maxpTable = maximumProfile;
		}
		// ///////////////////////////
		// HHEA TABLE
		// ///////////////////////////
		if ((tableKind & 0x10) != 0
				|| (tableKind & 0x20) != 0) {
			setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
					.get("hhea");
			FontFile.HorizontalHeader horizantalHeader = null;
			if (setDirectory != null) {
				horizantalHeader = new FontFile.HorizontalHeader();
				stbl = 0 + setDirectory.offset;
				skip = stbl;
				// The fields read below lie at fixed positions: 4 bytes of version, ten 2-byte
				// fields, 8 reserved bytes, then metricDataFormat and numberOfHMetrics.
				horizantalHeader.version = (int) readUnsigned(fontDataBytes,
						skip, 4);
				skip = skip + 4;
				horizantalHeader.ascender = (short) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				horizantalHeader.descender = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.lineGap = (short) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				horizantalHeader.advanceWidthMax = (int) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.minLeftSideBearing = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.minRightSideBearing = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.xMaxExtent = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.caretSlopeRise = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.caretSlopeRun = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.caretOffset = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				// 予約領域 (2 バイト x 4) を読み飛ばす
				skip = skip + 2;
				skip = skip + 2;
				skip = skip + 2;
				skip = skip + 2;
				horizantalHeader.metricDataFormat = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				horizantalHeader.numberOfHMetrics = (int) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				// For a complete hhea table this evaluates to 4 + 20 + 8 + 4 = 36.
				horizantalHeader.tableBytes = (int) (skip - stbl);
			}
			fontData.hheaTable = horizantalHeader;
		}
		// ///////////////////////////
		// HMTX TABLE
		// ///////////////////////////
		if ((tableKind & 0x20) != 0) {
			// When hmtx is requested and the file has an hmtx entry, both the hhea and maxp
			// entries must also exist, because the helper dereferences their parsed tables.
			FontFile.HorizontalMetrics horizontalMetrics = readHorizontalMetrics(fontDataBytes);
			fontData.hmtxTable = horizontalMetrics;
		}
		// ///////////////////////////
		// POST TABLE
		// ///////////////////////////
		if ((tableKind & 0x02) != 0) {
			setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
					.get("post");
			FontFile.PostScript postScript = null;
			if (setDirectory != null) {
				postScript = new FontFile.PostScript();
				stbl = 0 + setDirectory.offset;
				skip = stbl;
				postScript.version = (int) readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				// The long-to-int cast keeps the low 32 bits, so a 32-bit angle with its top bit
				// set becomes a negative int.
				postScript.italicAngle = (int) readUnsigned(fontDataBytes,
						skip, 4);
				skip = skip + 4;
				postScript.underlinePosition = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				postScript.underlineThickness = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				// The five 4-byte fields from here on are kept as unsigned long values, so none of
				// them turns negative.
				postScript.isFixedPitch = readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				postScript.minMemType42 = readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				postScript.maxMemType42 = readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				postScript.minMemType1 = readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				postScript.maxMemType1 = readUnsigned(fontDataBytes, skip, 4);
				skip = skip + 4;
				// For a complete post header this evaluates to 4 + 4 + 2 + 2 + 5 × 4 = 32;
				// glyph-name data after the header is not read.
				postScript.tableBytes = (int) (skip - stbl);
			}
			fontData.postTable = postScript;
		}
	}

	/**
	 * NAME テーブルの NameRecord 属をバイト配列から解析し読み取ります。
	 * 
	 * @param fontDataBytes
	 *            フォントデータのバイト配列。
	 * @param baseOffset
	 *            NameRecord の開始位置。
	 * @param libOffset
	 *            名前文字列格納領域の開始位置。
	 * @return NAME テーブルの NameRecord 属。
	 */
	private static FontFile.NamingTable.NameRecord readNameRecord(
			final byte[] fontDataBytes, final long baseOffset,
			final long libOffset) {
		// skip is relative to baseOffset here, so after the six 2-byte fields it equals 12, the
		// size of one record.
		long skip = 0;
		FontFile.NamingTable.NameRecord nameRecord = null;
		nameRecord = new FontFile.NamingTable.NameRecord();
		nameRecord.platformID = (int) readUnsigned(fontDataBytes, baseOffset
				+ skip, 2);
		skip = skip + 2;
		nameRecord.encodingID = (int) readUnsigned(fontDataBytes, baseOffset
				+ skip, 2);
		skip = skip + 2;
		nameRecord.languageID = (int) readUnsigned(fontDataBytes, baseOffset
				+ skip, 2);
		skip = skip + 2;
		nameRecord.nameID = (int) readUnsigned(fontDataBytes, baseOffset + skip,
				2);
		skip = skip + 2;
		nameRecord.length = (int) readUnsigned(fontDataBytes, baseOffset + skip,
				2);
		skip = skip + 2;
		nameRecord.offset = (int) readUnsigned(fontDataBytes, baseOffset + skip,
				2);
		skip = skip + 2;
		String[] nameEncoding = null;
		String encodingDefault = null;
		try {
			// The platform ID picks which lookup map gives the charset; any platform outside 0 to
			// 3, or an encoding ID missing from its map, leaves encodingDefault null.
			if (nameRecord.platformID == 0) {
				nameEncoding = (String[]) FontFileAnalyzer.lookupTables
						.getUnicodeEncodings().get(nameRecord.encodingID);
				if (nameEncoding != null && nameEncoding.length >= 3) {
					// Element 2 of a lookup entry holds a charset name, and the literal text null
					// in that slot is treated as having no charset.
					encodingDefault = "null".equalsIgnoreCase(nameEncoding[2]) ? null
							: nameEncoding[2];
				}
			} else if (nameRecord.platformID == 1) {
				nameEncoding = (String[]) FontFileAnalyzer.lookupTables
						.getMacScripts().get(nameRecord.encodingID);
				if (nameEncoding != null && nameEncoding.length >= 3) {
					encodingDefault = "null".equalsIgnoreCase(nameEncoding[2]) ? null
							: nameEncoding[2];
				}
			} else if (nameRecord.platformID == 2) {
				nameEncoding = (String[]) FontFileAnalyzer.lookupTables
						.getIsoEncodings().get(nameRecord.encodingID);
				if (nameEncoding != null && nameEncoding.length >= 3) {
					encodingDefault = "null".equalsIgnoreCase(nameEncoding[2]) ? null
							: nameEncoding[2];
				}
			} else if (nameRecord.platformID == 3) {
				nameEncoding = (String[]) FontFileAnalyzer.lookupTables
						.getWindowsEncodings().get(nameRecord.encodingID);
				if (nameEncoding != null && nameEncoding.length >= 3) {
					encodingDefault = "null".equalsIgnoreCase(nameEncoding[2]) ? null
							: nameEncoding[2];
				}
			}
			// The string lies at libOffset plus the record's offset and spans length bytes; with a
			// null charset, readString still checks bounds and then returns null, so the caller
			// drops the record.
			nameRecord.nameValue = readString(fontDataBytes, libOffset,
					nameRecord.offset, nameRecord.length, encodingDefault);
		} catch (final Exception e) {
			nameRecord.nameValue = null;
		}
		// Always 12, which the caller adds to its cursor to reach the next record.
		nameRecord.tableBytes = (int) skip;
		return nameRecord;
	}

	/**
	 * CMAP テーブルを取得します。
	 * 
	 * @param fontDataBytes
	 *            フォントデータのバイト配列。
	 * @return フォント解析情報のCMap テーブルエントリ。
	 */
	private FontFile.CmapTable readCmapTable(final byte[] fontDataBytes) {
		long stbl = 0;
		long skip = 0;
		FontFile.CmapTable cmapTable = null;
		FontFile.CmapTable.CmapEncodingRecord encodingRecord = null;
		FontFile.TableDirectory setDirectory = null;
		// ///////////////////////////
		// CMAP TABLE
		// ///////////////////////////
		setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
				.get("cmap");
		// Without a cmap directory entry the method returns null and reads nothing.
		if (setDirectory != null) {
			cmapTable = new FontFile.CmapTable();
			stbl = 0 + setDirectory.offset;
			skip = stbl;
			// The cmap header is 4 bytes (version and subtable count), followed by 8-byte encoding
			// records.
			cmapTable.version = (int) readUnsigned(fontDataBytes, skip, 2);
			skip = skip + 2;
			cmapTable.numTables = (int) readUnsigned(fontDataBytes, skip, 2);
			skip = skip + 2;
			for (int cnt = 0; cnt < cmapTable.numTables; cnt++) {
				// recordStart marks where this record begins, so tableBytes below is 2 + 2 + 4 =
				// 8.
				long recordStart = skip;
				encodingRecord = new FontFile.CmapTable.CmapEncodingRecord();
				encodingRecord.platformID = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				encodingRecord.encodingID = (int) readUnsigned(fontDataBytes,
						skip, 2);
				skip = skip + 2;
				encodingRecord.offset = (int) readUnsigned(fontDataBytes, skip,
						4);
				skip = skip + 4;
				encodingRecord.tableBytes = (int) (skip - recordStart);
				// Records are grouped by platformID in a sorted map; several encodings of one
				// platform share a list in file order.
				if (cmapTable.cmapEncodingRecordMap
						.get(encodingRecord.platformID) == null) {
					cmapTable.cmapEncodingRecordMap
							.put(encodingRecord.platformID,
									Collections
											.<FontFile.CmapTable.CmapEncodingRecord> synchronizedList(new ArrayList<FontFile.CmapTable.CmapEncodingRecord>()));
				}
				cmapTable.cmapEncodingRecordMap.get(encodingRecord.platformID)
						.add(encodingRecord);
			} // for
			// Only the header and encoding records are counted, so three records give 4 + 3 × 8 =
			// 28; the subtables that the record offsets point to are not read.
			cmapTable.tableBytes = (int) (skip - stbl);
		}
		return cmapTable;
	}

	/**
	 * HMTX テーブルの hMetrics テーブル配列を読み取ります。
	 * 
	 * @param fontDataBytes
	 *            フォントデータのバイト配列。
	 * @return フォントファイル解析情報のHMTX テーブルエントリ。
	 */
	private FontFile.HorizontalMetrics readHorizontalMetrics(
			final byte[] fontDataBytes) {
		long stbl = 0;
		long skip = 0;
		FontFile.HorizontalMetrics horizontalMetrics = null;
		FontFile.TableDirectory setDirectory = null;
		setDirectory = FontFileAnalyzer.this.fontData.tableDirectoryMap
				.get("hmtx");
		if (setDirectory != null) {
			horizontalMetrics = new FontFile.HorizontalMetrics();
			stbl = 0 + setDirectory.offset;
			skip = stbl;
			// hheaTable must already be parsed here; its numberOfHMetrics sets how many width and
			// bearing pairs follow.
			int nHMetric = fontData.hheaTable.numberOfHMetrics;
			// Each row holds one pair: index 0 is the advance width and index 1 is the left side
			// bearing.
			horizontalMetrics.hMetrics = new int[nHMetric][2];
			for (int cnt = 0; cnt < nHMetric; cnt++) {
				horizontalMetrics.hMetrics[cnt][0] = (int) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
				// The bearing is signed, so it goes through a short cast before being widened to
				// int; the advance width stays unsigned.
				horizontalMetrics.hMetrics[cnt][1] = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
			}
			// Glyphs past the last pair have only a 2-byte bearing; for 100 glyphs and 90 metrics,
			// 10 are read, and Math.max gives 0 when numGlyphs is not larger.
			int nLeftSideBearing = Math.max(0, fontData.maxpTable.numGlyphs
					- nHMetric);
			horizontalMetrics.leftSideBearing = new short[nLeftSideBearing];
			for (int cnt = 0; cnt < nLeftSideBearing; cnt++) {
				horizontalMetrics.leftSideBearing[cnt] = (short) readUnsigned(
						fontDataBytes, skip, 2);
				skip = skip + 2;
			}
			// With 90 pairs and 10 extra bearings this is 90 × 4 + 10 × 2 = 380.
			horizontalMetrics.tableBytes = (int) (skip - stbl);
		}
		return horizontalMetrics;
	}

	/**
	 * バイト配列からバイト配列を読み取ります。
	 * 
	 * @param srcBytes
	 *            バイト配列。
	 * @param srcOffset
	 *            バイト配列のオフセットバイト数。
	 * @param libOffset
	 *            追加のオフセットバイト数。
	 * @param tagLen
	 *            バイト配列の読み込み固定長。
	 * @return 読み取り結果のバイト配列。
	 */
	private static byte[] readBytes(final byte[] srcBytes,
			final long srcOffset, final long libOffset, final long tagLen) {
		// The sum and the check use long, so a large offset cannot wrap around to a small int
		// index before it is tested against the array length.
		long start = srcOffset + libOffset;
		if (tagLen < 0 || start < 0 || start + tagLen > srcBytes.length)
			throw new ArrayIndexOutOfBoundsException(String.format(
					"Invalid offset. - [%d:%d]", start, tagLen));
		// The casts to int follow the check, so both values fit within the array's int length; a
		// length of 0 returns an empty array.
		int offset = (int) start;
		byte[] tagArray = new byte[(int) tagLen];
		for (int cnt = 0; cnt < tagArray.length; cnt++)
			tagArray[cnt] = srcBytes[offset + cnt];
		return tagArray;
	}

	/**
	 * バイト配列からバイト配列の buffer[srcOffset...srcOffset+fieldLen] をアンシャインド long
	 * 値として取得します。
	 * 
	 * @param srcBytes
	 *            アンシャインド long 値に変換したいバイト配列。
	 * @param srcOffset
	 *            アンシャインド long 値に変換したい最上位バイトのインデックスを指定する オフセットバイト数。
	 * @param buf
	 *            アンシャインド long 値のフィールドの大きさ (バイト単位)。
	 * @return アンシャインド long 値。
	 * @throws ArrayIndexOutOfBoundsException
	 *             buffer の長さが十分でない場合に発生します。
	 */
	private static long readUnsigned(final byte[] srcBytes,
			final long srcOffset, final long buf) {
		// The whole absolute offset goes in as the second offset with 0 as the first, so this
		// reads buf bytes starting at srcOffset.
		return toUnsigned(readBytes(srcBytes, 0, srcOffset, buf));
	}

	/**
	 * バイト配列からアンシャインド long 値を取得します。
	 * 
	 * @param val
	 *            アンシャインド long 値に変換したいバイト配列。
	 * @return アンシャインド long 値。
	 */
	private static long toUnsigned(final byte[] val) {
		// Bytes are folded most significant first, so {0x01, 0x02} gives 0x0102 = 258; masking
		// with 0xff keeps bytes such as 0xF6 from sign-extending to a negative value.
		long result = 0;
		for (int cnt = 0; cnt < val.length; cnt++) {
			result <<= 8;
			result |= val[cnt] & 0xff;
		}
		return result;
	}

	/**
	 * バイト配列から文字列値を取得します。
	 * 
	 * @param srcbuffer
	 *            文字列に変換したいバイト配列。
	 * @param srcOffset
	 *            文字列に変換したい最上位バイトのインデックスを指定する オフセットバイト数。
	 * @param libOffset
	 *            追加のオフセットバイト数。
	 * @param tagLen
	 *            文字列のフィールドの大きさ (バイト単位)。
	 * @param charsetName
	 *            文字列変換に使用する文字セット名。「java」の場合は既定の文字セットを使用します。
	 * @return 文字列値。文字セット名が null の場合は null。
	 * @throws Exception
	 *             サポートされていない文字セットが指定された場合。
	 */
	private static String readString(final byte[] srcbuffer,
			final long srcOffset, final long libOffset, final long tagLen,
			final String charsetName) throws Exception {
		String result = null;
		byte[] buffer = readBytes(srcbuffer, srcOffset, libOffset, tagLen);
		// The bytes are read and bounds-checked before the null-charset test, so an out-of-range
		// string still throws even when no decoding would happen.
		if (buffer == null || charsetName == null) {
			return result;
		}
		// The name java selects the platform default charset; the comparison ignores case.
		if (charsetName.equalsIgnoreCase("java")) {
			result = new String(buffer);
		} else {
			// An unknown charset name throws UnsupportedEncodingException, which readNameRecord
			// catches and turns into a null nameValue.
			result = new String(buffer, charsetName);
		}
		return result;
	}

	/**
	 * バイト配列から 16進数形式文字列値を取得します。
	 * 
	 * @param srcbuffer
	 *            文字列に変換したいバイト配列。
	 * @return 16進数形式の文字列値。
	 */
	private static String toHex(final byte[] srcbuffer) {
		// Bytes are written as two lowercase hex digits separated by single spaces, so {0x00,
		// 0xab} becomes 00 ab, and an empty array gives an empty string.
		StringBuilder builder = new StringBuilder();
		for (int cnt = 0; cnt < srcbuffer.length; cnt++) {
			builder.append(String.format("%02x", (srcbuffer[cnt] & 0xff)));
			if (cnt != srcbuffer.length - 1)
				builder.append(" ");
		}
		return builder.toString();
	}

	/**
	 * フォント解析情報の概要を取得します。
	 * 
	 * @return フォントファイルの概要。
	 */
	@Override
	public final String toString() {
		// fontData must be non-null, so analyze has to have been called on this instance before
		// toString.
		final String LF = "\n";
		StringBuilder result = new StringBuilder();
		result.append(LF);
		result.append("+ FontFileData: ");
		// Element 1 of a format entry is the readable name; a missing entry or a shorter array
		// prints an empty name.
		String[] formatArray = (String[]) lookupTables.getFontFormats().get(
				fontData.fontFileFormat);
		String format = null;
		if (formatArray != null && formatArray.length >= 2) {
			format = formatArray[1];
		} else {
			format = "";
		}
		result.append(String.format(
				"fontFile=[%s] fontFileFormat=[%d][%s]" + LF, fontData.fontFile,
				fontData.fontFileFormat, format));
		// offsetTable is set only for OTTO files, so it is non-null only after a successful parse
		// of that form.
		if (fontData.offsetTable != null) {
			result.append(String.format(
					"OffsetTable: "
							+ "version=[%d][0x%08x] numTables=[%d] searchRange=[%d] "
							+ "entrySelector=[%d] rangeShift=[%d] tableBytes=[%d]" + LF,
					fontData.offsetTable.version,
					fontData.offsetTable.version,
					fontData.offsetTable.numTables,
					fontData.offsetTable.searchRange,
					fontData.offsetTable.entrySelector,
					fontData.offsetTable.rangeShift,
					fontData.offsetTable.tableBytes));
		} else {
			result.append("++ offsetTable=[null]" + LF);
		}
		// The directory map keeps insertion order, so tables are listed in the order they appear
		// in the file, each numbered from 1.
		if (fontData.tableDirectoryMap.size() > 0) {
			Set<Map.Entry<String, FontFile.TableDirectory>> entries = fontData.tableDirectoryMap
					.entrySet();
			int cntTables = 0;
			for (Map.Entry<String, FontFile.TableDirectory> entry : entries) {
				FontFile.TableDirectory table = entry.getValue();
				result.append(String.format("++ tableDirectoryMap(%d) " + LF,
						++cntTables));
				result.append(String
						.format("TableDirectory: "
								+ "tag=[%s] checkSum=[%d] offset=[%d] length=[%d] tableBytes=[%d]"
								+ LF, table.tag, table.checkSum, table.offset,
								table.length, table.tableBytes));
			}
		} else {
			result.append("++ tableDirectoryMap=[none]" + LF);
		}
		if (fontData.nameTable != null) {
			result.append(String.format(
					"NamingTable: "
							+ "formatSelector=[%d] numNameRecord=[%d] offset=[%d] tableBytes=[%d]"
							+ LF, fontData.nameTable.formatSelector,
					fontData.nameTable.numNameRecord,
					fontData.nameTable.offset, fontData.nameTable.tableBytes));
			// Records are printed in ascending nameID order with one running counter across all
			// lists, so the numbers count records rather than IDs.
			if (fontData.nameTable.nameRecordMap.size() > 0) {
				int cntNameRecord = 0;
				Set<Map.Entry<Integer, List<FontFile.NamingTable.NameRecord>>> entries = fontData.nameTable.nameRecordMap
						.entrySet();
				for (Map.Entry<Integer, List<FontFile.NamingTable.NameRecord>> entry : entries) {
					List<FontFile.NamingTable.NameRecord> nameRecords = entry
							.getValue();
					if (nameRecords != null && nameRecords.size() > 0) {
						for (int cnt = 0; cnt < nameRecords.size(); cnt++) {
							FontFile.NamingTable.NameRecord nrec = nameRecords
									.get(cnt);
							result.append(String.format("--nameRecordMap(%d): "
									+ "%s" + LF, ++cntNameRecord, nrec
									.toString()));
						}
					} else {
						result.append(String
								.format("--nameRecordMap(%d): List<NameRecord>=[none]"
										+ LF, ++cntNameRecord));
					}
				}
			} else {
				result.append("--nameRecordMap=[none]" + LF);
			}
		} else {
			result.append("++ nameTable=[null]" + LF);
		}
		if (fontData.postTable != null) {
			result.append(String
					.format("PostScript: "
							+ "version=[%d][0x%08x] italicAngle=[%d][0x%08x] "
							+ "underlinePosition=[%d] underlineThickness=[%d] isFixedPitch=[%d] "
							+ "minMemType42=[%d] maxMemType42=[%d] minMemType1=[%d] maxMemType1=[%d] "
							+ "tableBytes=[%d]" + LF, fontData.postTable.version,
							fontData.postTable.version,
							fontData.postTable.italicAngle,
							fontData.postTable.italicAngle,
							fontData.postTable.underlinePosition,
							fontData.postTable.underlineThickness,
							fontData.postTable.isFixedPitch,
							fontData.postTable.minMemType42,
							fontData.postTable.maxMemType42,
							fontData.postTable.minMemType1,
							fontData.postTable.maxMemType1,
							fontData.postTable.tableBytes));
		} else {
			result.append("++ postTable=[null]" + LF);
		}
		if (fontData.cmapTable != null) {
			result.append(String.format("CmapTable: "
					+ "version=[%d] numTables=[%d] tableBytes=[%d]" + LF,
					fontData.cmapTable.version, fontData.cmapTable.numTables,
					fontData.cmapTable.tableBytes));
			// Encoding records are listed by ascending platformID, numbered with one running
			// counter across all platforms.
			if (fontData.cmapTable.cmapEncodingRecordMap.size() > 0) {
				int cntCmapEncodingRecord = 0;
				Set<Map.Entry<Integer, List<FontFile.CmapTable.CmapEncodingRecord>>> entries = fontData.cmapTable.cmapEncodingRecordMap
						.entrySet();
				for (Map.Entry<Integer, List<FontFile.CmapTable.CmapEncodingRecord>> entry : entries) {
					List<FontFile.CmapTable.CmapEncodingRecord> cmapEncodingRecords = entry
							.getValue();
					if (cmapEncodingRecords != null
							&& cmapEncodingRecords.size() > 0) {
						for (int cnt = 0; cnt < cmapEncodingRecords.size(); cnt++) {
							FontFile.CmapTable.CmapEncodingRecord crec = cmapEncodingRecords
									.get(cnt);
							result.append(String
									.format("--cmapEncodingRecordMap(%d): "
											+ "%s" + LF, ++cntCmapEncodingRecord,
											crec.toString()));
						}
					} else {
						result.append(String
								.format("--cmapEncodingRecordMap(%d): List<CmapEncodingRecord>=[none]"
										+ LF, ++cntCmapEncodingRecord));
					}
				}
			} else {
				result.append("--cmapEncodingRecordMap=[none]" + LF);
			}
		} else {
			result.append("++ cmapTable=[null]" + LF);
		}
		// The remaining tables delegate to their own toString, with a placeholder line for each
		// table that was not read.
		result.append(fontData.headTable != null ? fontData.headTable
				.toString() : "++ headTable=[null]");
		result.append(LF);
		// maxp
		result.append(fontData.maxpTable != null ? fontData.maxpTable
				.toString() : "++ maxpTable=[null]");
		result.append(LF);
		// hhea
		result.append(fontData.hheaTable != null ? fontData.hheaTable
				.toString() : "++ hheaTable=[null]");
		result.append(LF);
		// hmtx
		result.append(fontData.hmtxTable != null ? fontData.hmtxTable
				.toString() : "++ hmtxTable=[null]");
		result.append(LF);
		// trim removes the leading line feed added at the start and the trailing one added after
		// hmtx.
		return result.toString().trim();
	}

	/**
	 * フォントファイル解析情報格納クラス。
	 */
	public static class FontFile {

		/**
		 * フォント解析情報：フォントファイルフォーマット種別。
		 */
		public int fontFileFormat;
		/**
		 * The path given to analyze; parse also checks its extension when it rejects TrueType
		 * files.
		 */
		public String fontFile;
		/**
		 * Set only when the signature is OTTO; stays null otherwise.
		 */
		public FontFile.OffsetTable offsetTable;
		/**
		 * Keyed by the four-character tag, such as name or head, and used by every table reader to
		 * find the table's absolute offset.
		 */
		public Map<String, TableDirectory> tableDirectoryMap;
		/**
		 * This and the table fields below stay null unless their bit was requested and the
		 * directory had a matching entry.
		 */
		public FontFile.NamingTable nameTable;
		public FontFile.PostScript postTable;
		public FontFile.CmapTable cmapTable;
		public FontFile.FontHeader headTable;
		public FontFile.MaximumProfile maxpTable;
		public FontFile.HorizontalHeader hheaTable;
		public FontFile.HorizontalMetrics hmtxTable;

		/**
		 * オブジェクトを生成します。
		 */
		public FontFile() {
			fontFile = null;
			fontFileFormat = 0;
			offsetTable = null;
			// A linked map keeps directory entries in file order for toString; the synchronized
			// wrapper guards single calls, not iteration.
			tableDirectoryMap = Collections
					.synchronizedMap(new LinkedHashMap<String, TableDirectory>());
			nameTable = null;
			postTable = null;
			cmapTable = null;
			headTable = null;
			maxpTable = null;
			hheaTable = null;
			hmtxTable = null;
		}

		/**
		 * フォント解析情報：TableDirectory 要素。
		 */
		public static class TableDirectory extends TableBase {

			/**
			 * Decoded with ISO-8859-1, so each of the four bytes becomes one char.
			 */
			public String tag;
			public long checkSum;
			/**
			 * Absolute byte position of the table from the start of the file; every reader starts
			 * its cursor here.
			 */
			public long offset;
			public long length;

			public TableDirectory() {
				super();
				tag = null;
				checkSum = 0;
				offset = 0;
				length = 0;
			}
		}

		/**
		 * フォント解析情報：Horizontal Metrics (" hmtx ") 要素。
		 */
		public static class HorizontalMetrics extends TableBase {
			/**
			 * One row per long metric: index 0 is the unsigned advance width and index 1 the
			 * signed left side bearing.
			 */
			public int[][] hMetrics;
			/**
			 * Bearings for the glyphs that follow the last long metric; its length is numGlyphs
			 * minus numberOfHMetrics, or 0.
			 */
			public short[] leftSideBearing;

			public HorizontalMetrics() {
				super();
				hMetrics = null;
				leftSideBearing = null;
			}

			/**
			 * フォント解析情報の概要 (hMetrics) を取得します。
			 * 
			 * @return フォント解析情報の概要 (hMetrics)。
			 */
			private String getHMetricsInfo() {
				final String LF = "\n";
				StringBuilder result = new StringBuilder();
				if (hMetrics != null) {
					result.append(String.format(
							"--hMetrics.length=[%d]" + LF, hMetrics.length));
					for (int cnt = 0; cnt < hMetrics.length; cnt++) {
						// The short cast limits the hex form to 16 bits, so a bearing of -10
						// prints as fff6 rather than eight hex digits.
						result.append(String.format("--hMetrics(%d): "
								+ "advanceWidth=[%d][0x%04x] leftSideBearing=[%d][0x%04x]" + LF, cnt,
								hMetrics[cnt][0], (short) hMetrics[cnt][0],
								hMetrics[cnt][1], (short) hMetrics[cnt][1]));
					}
				} else {
					result.append("--hMetrics=[none]" + LF);
				}
				return result.toString();
			}

			/**
			 * フォント解析情報の概要 (leftSideBearing) を取得します。
			 * 
			 * @return フォント解析情報の概要 (leftSideBearing)。
			 */
			private String getLeftSideBearingInfo() {
				final String LF = "\n";
				StringBuilder result = new StringBuilder();
				if (leftSideBearing != null) {
					result.append(String.format("--leftSideBearing.length=[%d]",
							leftSideBearing.length));
					for (int cnt = 0; cnt < leftSideBearing.length; cnt++) {
						result.append(String.format(
								"--leftSideBearing(%d)=[%d][0x%04x]" + LF, cnt,
								leftSideBearing[cnt], leftSideBearing[cnt]));
					}
				} else {
					result.append("--leftSideBearing=[none]" + LF);
				}
				return result.toString();
			}

			/**
			 * Joins the header line with the pair and bearing listings, then trims the final line
			 * feed.
			 */
			@Override
			public String toString() {
				final String LF = "\n";
				StringBuilder result = new StringBuilder();
				result.append(String.format("HorizontalMetrics: "
						+ "tableBytes=[%d]" + LF, tableBytes));
				result.append(getHMetricsInfo());
				result.append(getLeftSideBearingInfo());
				return result.toString().trim();
			}
		}

		/**
		 * フォント解析情報：Horizontal Header (" hhea ") 要素。
		 */
		public static class HorizontalHeader extends TableBase {
			public int version;
			public short ascender;
			public short descender;
			public short lineGap;
			public int advanceWidthMax;
			public short minLeftSideBearing;
			public short minRightSideBearing;
			public short xMaxExtent;
			public short caretSlopeRise;
			public short caretSlopeRun;
			public short caretOffset;
			public short metricDataFormat;
			/**
			 * readHorizontalMetrics uses this as the number of 4-byte pairs in the hmtx table.
			 */
			public int numberOfHMetrics;

			public HorizontalHeader() {
				super();
				version = 0;
				ascender = 0;
				descender = 0;
				lineGap = 0;
				advanceWidthMax = 0;
				minLeftSideBearing = 0;
				minRightSideBearing = 0;
				xMaxExtent = 0;
				caretSlopeRise = 0;
				caretSlopeRun = 0;
				caretOffset = 0;
				metricDataFormat = 0;
				numberOfHMetrics = 0;
			}

			/**
			 * Produces a single line of all fields, printing the version both in decimal and as
			 * eight hex digits.
			 */
			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append(String.format("HorizontalHeader: "
						+ "version=[%d][0x%08x] ascender=[%d] descender=[%d] lineGap=[%d] "
						+ "advanceWidthMax=[%d] minLeftSideBearing=[%d] minRightSideBearing=[%d] "
						+ "xMaxExtent=[%d] caretSlopeRise=[%d] caretSlopeRun=[%d] "
						+ "caretOffset=[%d] metricDataFormat=[%d] numberOfHMetrics=[%d] "
						+ "tableBytes=[%d]", version, version, ascender,
						descender, lineGap, advanceWidthMax,
						minLeftSideBearing, minRightSideBearing, xMaxExtent,
						caretSlopeRise, caretSlopeRun, caretOffset,
						metricDataFormat, numberOfHMetrics, tableBytes));
				return result.toString();
			}
		}

		/**
		 * フォント解析情報：Maximum Profile (" maxp ") 要素。
		 */
		public static class MaximumProfile extends TableBase {
			public int version;
			/**
			 * readHorizontalMetrics subtracts numberOfHMetrics from this to size the extra bearing
			 * array.
			 */
			public int numGlyphs;
			public int maxPoints;
			public int maxContours;
			public int maxCompositePoints;
			public int maxCompositeContours;
			public int maxZones;
			public int maxTwilightPoints;
			public int maxStorage;
			public int maxFunctionDefs;
			public int maxInstructionDefs;
			public int maxStackElements;
			public int maxSizeOfInstructions;
			public int maxComponentElements;
			public int maxComponentDepth;

			public MaximumProfile() {
				super();
				version = 0;
				numGlyphs = 0;
				maxPoints = 0;
				maxContours = 0;
				maxCompositePoints = 0;
				maxCompositeContours = 0;
				maxZones = 0;
				maxTwilightPoints = 0;
				maxStorage = 0;
				maxFunctionDefs = 0;
				maxInstructionDefs = 0;
				maxStackElements = 0;
				maxSizeOfInstructions = 0;
				maxComponentElements = 0;
				maxComponentDepth = 0;
			}

			/**
			 * Mirrors the version branches in parse, so the thirteen extra fields are printed only
			 * for version 0x00010000.
			 */
			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append(String.format("MaximumProfile: version=[%d][0x%08x] numGlyphs=[%d] ",
						version, version, numGlyphs));
				if (version == 0x00005000) {
					// version 0.5 は numGlyphs のみ
				} else if (version == 0x00010000) {
					result.append(String.format(
							"maxPoints=[%d] maxContours=[%d] maxCompositePoints=[%d] maxCompositeContours=[%d] ",
							 maxPoints, maxContours, maxCompositePoints, maxCompositeContours));
					result.append(String.format(
							"maxZones=[%d] maxTwilightPoints=[%d] maxStorage=[%d] maxFunctionDefs=[%d] ",
							 maxZones, maxTwilightPoints, maxStorage, maxFunctionDefs));
					result.append(String.format(
							"maxInstructionDefs=[%d] maxStackElements=[%d] maxSizeOfInstructions=[%d] maxComponentElements=[%d] maxComponentDepth=[%d] ",
							 maxInstructionDefs, maxStackElements, maxSizeOfInstructions,
							maxComponentElements, maxComponentDepth));
				}
				result.append(String.format("tableBytes=[%d]", tableBytes));
				return result.toString();
			}
		}

		/**
		 * フォント解析情報：Font Header (" head ") 要素。
		 */
		public static class FontHeader extends TableBase {
			/**
			 * version and fontRevision keep the 4-byte bit pattern in an int, so values with the
			 * top bit set are negative.
			 */
			public int version;
			public int fontRevision;
			public long checkSumAdjustment;
			public long magicNumber;
			public int flags;
			public int unitsPerEm;
			/**
			 * created and modified hold the full 8-byte values as read, without conversion.
			 */
			public long created;
			public long modified;
			public short xMin;
			public short yMin;
			public short xMax;
			public short yMax;
			public int macStyle;
			public int lowestRecPPEM;
			public short fontDirectionHint;
			public short indexToLocFormat;
			public short glyphDataFormat;

			public FontHeader() {
				super();
				version = 0;
				fontRevision = 0;
				checkSumAdjustment = 0;
				magicNumber = 0;
				flags = 0;
				unitsPerEm = 0;
				created = 0;
				modified = 0;
				xMin = 0;
				yMin = 0;
				xMax = 0;
				yMax = 0;
				macStyle = 0;
				lowestRecPPEM = 0;
				fontDirectionHint = 0;
				indexToLocFormat = 0;
				glyphDataFormat = 0;
			}

			/**
			 * Prints most fields both in decimal and in hex, with widths matching each field's
			 * size in the table.
			 */
			@Override
			public String toString() {
				StringBuilder result = new StringBuilder();
				result.append(String.format("FontHeader: "
						+ "version=[%d][0x%08x] fontRevision=[%d][0x%08x] checkSumAdjustment=[%d][0x%08x] "
						+ "magicNumber=[%d][0x%08x] flags=[%d][0x%04x] unitsPerEm=[%d] "
						+ "created=[%d][0x%016x] modified=[%d][0x%016x] xMin=[%d] yMin=[%d] "
						+ "xMax=[%d] yMax=[%d] macStyle=[%d][0x%04x] lowestRecPPEM=[%d] "
						+ "fontDirectionHint=[%d] indexToLocFormat=[%d] glyphDataFormat=[%d]  "
						+ "tableBytes=[%d]", version, version,
						fontRevision, fontRevision, checkSumAdjustment,
						checkSumAdjustment, magicNumber,
						magicNumber, flags, flags,
						unitsPerEm, created, created, modified,
						modified, xMin, yMin, xMax, yMax, macStyle,
						macStyle, lowestRecPPEM, fontDirectionHint,
						indexToLocFormat, glyphDataFormat,
						tableBytes));
				return result.toString();
			}
		}

		/**
		 * OpenType フォント情報：CMAP テーブル。
		 */
		public static class CmapTable extends TableBase {
			public int version;
			public int numTables;
			/**
			 * Sorted by platformID; each list holds that platform's encoding records in file
			 * order.
			 */
			public final Map<Integer, List<FontFile.CmapTable.CmapEncodingRecord>> cmapEncodingRecordMap;

			public CmapTable() {
				super();
				version = 0;
				numTables = 0;
				cmapEncodingRecordMap = Collections
						.synchronizedSortedMap(new TreeMap<Integer, List<FontFile.CmapTable.CmapEncodingRecord>>());
			}

			/**
			 * OpenType フォント情報：CMAP テーブルエントリのデータ格納クラス。
			 */
			public static class CmapEncodingRecord extends TableBase {

				public int platformID;
				public int encodingID;
				/**
				 * The subtable offset exactly as read; the parser stores it but does not follow
				 * it.
				 */
				public int offset;

				public CmapEncodingRecord() {
					super();
					platformID = 0;
					encodingID = 0;
					offset = 0;
				}

				/**
				 * Resolves readable platform and encoding names through the shared lookup tables,
				 * printing empty names when an entry is missing.
				 */
				@Override
				public String toString() {
					String[] platformsArray = (String[]) lookupTables
							.getPlatforms().get(platformID);
					String platform = null;
					if (platformsArray != null && platformsArray.length >= 2) {
						platform = platformsArray[1];
					} else {
						platform = "";
					}
					String[] encodingArray = null;
					if (this.platformID == 0) {
						encodingArray = (String[]) lookupTables
								.getUnicodeEncodings().get(this.encodingID);
					} else if (this.platformID == 1) {
						encodingArray = (String[]) lookupTables
								.getMacScripts().get(this.encodingID);
					} else if (this.platformID == 2) {
						encodingArray = (String[]) lookupTables
								.getIsoEncodings().get(this.encodingID);
					} else if (this.platformID == 3) {
						encodingArray = (String[]) lookupTables
								.getWindowsEncodings().get(this.encodingID);
					}
					String encoding = null;
					if (encodingArray != null && encodingArray.length >= 2) {
						encoding = encodingArray[1];
					} else {
						encoding = "";
					}
					return String.format("CmapEncodingRecord: "
							+ "platformID=[%d][%s] encodingID=[%d][%s] " + "offset=[%d] tableBytes=[%d]",
							this.platformID, platform, this.encodingID,
							encoding, this.offset, this.tableBytes);
				}
			}
		}

		/**
		 * フォント情報：PostScript テーブル。
		 */
		public static class PostScript extends TableBase {
			/**
			 * OpenType uses an isFixedPitch of zero for a proportionally spaced font; this
			 * constant names that value.
			 */
			public static final int POSTSCRIPT_PROPORTIONAL = 0;
			public int version;
			public int italicAngle;
			public short underlinePosition;
			public short underlineThickness;
			/**
			 * Stored as the unsigned 4-byte value; OpenType treats any nonzero value as fixed
			 * pitch.
			 */
			public long isFixedPitch;
			public long minMemType42;
			public long maxMemType42;
			public long minMemType1;
			public long maxMemType1;

			public PostScript() {
				super();
				version = 0;
				italicAngle = 0;
				underlinePosition = 0;
				underlineThickness = 0;
				isFixedPitch = 0;
				minMemType42 = 0;
				maxMemType42 = 0;
				minMemType1 = 0;
				maxMemType1 = 0;
			}
		}

		/**
		 * フォント解析情報：Naming テーブル。
		 */
		public static class NamingTable extends TableBase {

			public int formatSelector;
			public int numNameRecord;
			/**
			 * The string storage offset relative to the start of the name table; parse adds the
			 * table's file offset to it.
			 */
			public int offset;
			/**
			 * Sorted by nameID and holds only the records whose string decoded, so its total can
			 * be smaller than numNameRecord.
			 */
			public final SortedMap<Integer, List<FontFile.NamingTable.NameRecord>> nameRecordMap;

			public NamingTable() {
				super();
				formatSelector = 0;
				numNameRecord = 0;
				offset = 0;
				nameRecordMap = Collections
						.synchronizedSortedMap(new TreeMap<Integer, List<FontFile.NamingTable.NameRecord>>());
			}

			/**
			 * OpenType フォント情報：Naming テーブルのエントリ
			 */
			public static class NameRecord extends TableBase {

				public int platformID;
				public int encodingID;
				public int languageID;
				public int nameID;
				public int length;
				public int offset;
				/**
				 * Null when the charset was unknown or decoding failed; such records never reach
				 * nameRecordMap.
				 */
				public String nameValue;

				public NameRecord() {
					super();
					platformID = 0;
					encodingID = 0;
					languageID = 0;
					nameID = 0;
					length = 0;
					offset = 0;
					nameValue = null;
				}

				/**
				 * Language names are looked up only for platforms 1 and 3; for other platforms the
				 * language prints as empty.
				 */
				@Override
				public String toString() {
					String[] platformArray = (String[]) lookupTables
							.getPlatforms().get(this.platformID);
					String platform = null;
					if (platformArray != null && platformArray.length >= 2) {
						platform = platformArray[1];
					} else {
						platform = "";
					}
					String[] encodingArray = null;
					if (this.platformID == 0) {
						encodingArray = (String[]) lookupTables
								.getUnicodeEncodings().get(this.encodingID);
					} else if (this.platformID == 1) {
						encodingArray = (String[]) lookupTables
								.getMacScripts().get(this.encodingID);
					} else if (this.platformID == 2) {
						encodingArray = (String[]) lookupTables
								.getIsoEncodings().get(this.encodingID);
					} else if (this.platformID == 3) {
						encodingArray = (String[]) lookupTables
								.getWindowsEncodings().get(this.encodingID);
					}
					String encoding = null;
					if (encodingArray != null && encodingArray.length >= 2) {
						encoding = encodingArray[1];
					} else {
						encoding = "";
					}
					String[] languageArray = null;
					if (this.platformID == 0) {
						// 指定なし
					} else if (this.platformID == 1) {
						languageArray = (String[]) lookupTables
								.getMacLanguages().get(this.languageID);
					} else if (this.platformID == 2) {
						// 指定なし
					} else if (this.platformID == 3) {
						languageArray = (String[]) lookupTables
								.getWindowsLanguages().get(this.languageID);
					}
					String language = null;
					if (languageArray != null && languageArray.length >= 2) {
						language = languageArray[1];
					} else {
						language = "";
					}
					String[] nameIDArray = (String[]) lookupTables.getNameIds()
							.get(this.nameID);
					String name = null;
					if (nameIDArray != null && nameIDArray.length >= 2) {
						name = nameIDArray[1];
					} else {
						name = "";
					}
					return String.format("NameRecord: "
							+ "platformID=[%d][%s] encodingID=[%d][%s] "
							+ "languageID=[%d][0x%04x][%s] "
							+ "nameID=[%d][%s] " + "length=[%d] offset=[%d] "
							+ "nameValue=[%s] tableBytes=[%d]",
							this.platformID, platform, this.encodingID,
							encoding, this.languageID,
							this.languageID, language, this.nameID,
							name, this.length, this.offset,
							this.nameValue, this.tableBytes);
				}
			}
		}

		/**
		 * OpenType フォント情報：Offset テーブル。
		 */
		public static class OffsetTable extends TableBase {
			public int version;
			/**
			 * The directory loop in parse runs this many times, reading 16 bytes per entry.
			 */
			public int numTables;
			public int searchRange;
			public int entrySelector;
			public int rangeShift;

			public OffsetTable() {
				super();
				version = 0;
				numTables = 0;
				searchRange = 0;
				entrySelector = 0;
				rangeShift = 0;
			}
		}

		/**
		 * OpenType フォント情報：フォントテーブル共通のテーブルバイト数を格納するクラス。
		 */
		public static class TableBase {
			/**
			 * Bytes the parser stepped over for this structure, counted from its start; for the
			 * name table it includes only the strings of kept records.
			 */
			public int tableBytes;

			public TableBase() {
				tableBytes = 0;
			}

			/**
			 * PostScript and OffsetTable do not override this, so they print only their byte count
			 * here; the analyzer's toString formats their fields itself.
			 */
			@Override
			public String toString() {
				return String.format("TableBase: tableBytes=[%d]", tableBytes);
			}
		}
	}
}
