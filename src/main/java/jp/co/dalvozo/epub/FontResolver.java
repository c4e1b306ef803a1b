/*
 * Collects the fonts a conversion can use and maps requested font names onto them. The constructor
 * indexes a fixed table of known Japanese typefaces under three names each, then parses every
 * .otf/.ttf file under the given directories. parseFontFaces records @font-face blocks per CSS
 * path, so CSS must be fed in before loadFromManifest for those fonts to count; loadFromManifest
 * then parses the font files named by the manifest and by those blocks. Each parsed font is kept
 * under its file path in a sorted map and under every name taken from its naming table or its CSS
 * in a second map. assignFontInfos searches that second map for each entry of the import settings,
 * and falls back to guessing from the name's wording; every step checks the converter's
 * cancellation flag.
 */
package jp.co.dalvozo.epub;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import jp.co.dalvozo.epub.FontFileAnalyzer.FontFile.NamingTable.NameRecord;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBFontInfo;

/**
 * EPUB 内のフォント情報を収集して保持するクラス
 */
final class FontResolver
{
	/**
	 * 既知フォントのリスト (PostScript 名、英名、和名と 2 つの数値)
	 */
	private static final String[][] fontTable =
	{
			{"RyuminPr6N-Light", "A-OTF Ryumin Pr6N L-KL", "リュウミン L", Integer.toString(0), Integer.toString(2)},
			{"FutoMinA101Pr6N-Bold", "A-OTF Futo Min A101 Pr6N Bold", "太ミンA101 Bold", Integer.toString(0), Integer.toString(2)},
			{"MidashiMinPr6N-MA31", "A-OTF Midashi Mi MA31 Pr6N MA31", "見出ミンMA31", Integer.toString(0), Integer.toString(2)},
			{"ShinGoPr6N-Light", "A-OTF Shin Go Pr6N L", "新ゴ L", Integer.toString(0), Integer.toString(2)},
			{"GothicMB101Pr6N-Light", "A-OTF Gothic MB101 Pr6N L", "ゴシックMB101 L", Integer.toString(0), Integer.toString(2)},
			{"GothicBBBPr6N-Medium", "A-OTF Gothic BBB Pr6N Medium", "中ゴシックBBB Med", Integer.toString(0), Integer.toString(2)},
			{"FutoGoB101Pr6N-Bold", "A-OTF Futo Go B101 Pr6N Bold", "太ゴB101 Bold", Integer.toString(0), Integer.toString(2)},
			{"MidashiGoPr6N-MB31", "A-OTF Midashi Go MB31 Pr6N MB31", "見出ゴMB31", Integer.toString(0), Integer.toString(2)},
			{"ShinMGoPr6N-Light", "A-OTF Shin Maru Go Pr6N L", "新丸ゴ L", Integer.toString(0), Integer.toString(2)},
			{"RyuminStd-Light-KS", "A-OTF Ryumin Std L-KS", "リュウミン 小がなL", Integer.toString(1), Integer.toString(2)},
			{"RyuminStd-Light-KO", "A-OTF Ryumin Std L-KO", "リュウミン オールドがなL", Integer.toString(1), Integer.toString(2)},
			{"AntiqueStd-ANL", "A-OTF Antique Std AN L", "アンチック AN L", Integer.toString(1), Integer.toString(2)},
			{"GotMB101Std-Lig-KS", "A-OTF Gothic MB101 Std L-KS", "ゴシックMB101 小がなL", Integer.toString(1), Integer.toString(2)},
			{"NtodayStd-Light-KL", "A-OTF Neotoday Std L-KL", "ネオツデイ 大がな L", Integer.toString(1), Integer.toString(2)},
			{"NtodayStd-Light-KS", "A-OTF Neotoday Std L-KS", "ネオツデイ 小がな L", Integer.toString(1), Integer.toString(2)},
			{"MaruTodayStd-Light", "A-OTF Maru Today Std L", "丸ツデイ L", Integer.toString(1), Integer.toString(2)},
			{"MaruAntiStd-Light", "A-OTF Maru Antique Std L", "丸アンチック L", Integer.toString(1), Integer.toString(2)},
			{"LalapopStd-Light", "A-OTF LalapopStd L", "ららぽっぷ L", Integer.toString(1), Integer.toString(2)}
	};

	/**
	 * 既知フォントの情報を名前で引くためのマップ (Key:フォント名 / Value:既知フォントのリストの行)
	 */
	private Map<String, String[]> fontNameIndex;

	/**
	 * フォント ディレクトリ パスと配置先の対応
	 */
	private final Map<String, Integer> fontIndexes;

	/**
	 * EPUB コンバータ インスタンス
	 */
	private final EPUBConverter converter;

	/**
	 * 取り込み設定データ
	 */
	private MccBookImporter settings;

	/**
	 * MCC データ
	 */
	private EPUBMccData mccData;

	/**
	 * フォントデータを検出するファイル解析インスタンス
	 */
	private FontFileAnalyzer fileAnalyzer;

	/**
	 * @font-face 定義 (CSS ファイル パス別)
	 */
	private Map<String, List<FontFaceData>> fontFacesByCss;

	/**
	 * フォントデータ (フォント名別)
	 */
	private Map<String, EPUBFontData> fontsByKey;

	/**
	 * フォントデータ (フォント ファイル パス別)
	 */
	private SortedMap<String, EPUBFontData> fontsBySortedName;

	/**
	 * 解析済みのファイルパスリスト
	 */
	private Set<String> checkedPaths;

	/**
	 * 処理済みの HREF リスト
	 */
	private Set<String> processedHrefs;

	/**
	 * 処理済みのフォント名リスト
	 */
	private Set<String> processedLocals;

	/**
	 * 使用可能なフォントの拡張子リスト
	 */
	public static final String[] fontExtensions = { ".otf", ".ttf" };

	/**
	 * フォント データ クラス インスタンス
	 * 
	 * @param converter 親インスタンス
	 * @param fontIndexes フォント ディレクトリ パスと配置先の対応
	 * @throws Exception 処理中にエラーが発生したときに送出
	 */
	public FontResolver(EPUBConverter converter, Map<String, Integer> fontIndexes) throws Exception
	{
		// The constructor runs the whole directory scan. The maps and the name index must exist
		// before scanFontDirectories, because registering a font goes through buildFontName and
		// localName, and both read fontNameIndex.
		this.converter = converter;
		this.fontIndexes = fontIndexes;

		// 初期状態とする
		this.settings = null;
		this.mccData = null;
		// fontFacesByCss keeps @font-face entries per CSS path in insertion order. fontsByKey maps
		// every alias to its font. fontsBySortedName holds one font per file path, sorted by path,
		// and is the set later handed to the MCC data.
		this.fontFacesByCss = Collections.synchronizedMap(new LinkedHashMap<String, List<FontFaceData>>());
		this.fontsByKey = Collections.synchronizedMap(new LinkedHashMap<String, EPUBFontData>());
		this.fontsBySortedName = Collections.synchronizedSortedMap(new TreeMap<String, EPUBFontData>());
		// checkedPaths stops a path from being parsed twice, even after a failure. processedHrefs
		// and processedLocals make the first @font-face that claims an href or a name win over
		// later ones.
		this.checkedPaths = Collections.synchronizedSet(new HashSet<String>());
		this.processedHrefs = Collections.synchronizedSet(new HashSet<String>());
		this.processedLocals = Collections.synchronizedSet(new HashSet<String>());

		// 既知フォントの名前リストを構築
		buildNameIndex();

		// フォント解析クラスを作成
		this.fileAnalyzer = new FontFileAnalyzer();

		// フォント ディレクトリ内のすべてのフォントを解析
		scanFontDirectories();
	}

	/**
	 * 既知フォントの名前リストを構築
	 */
	private void buildNameIndex()
	{
		// 既知フォントの名前リストを作成してマップに登録
		if (fontNameIndex == null)
		{
			// Each table row is stored under its PostScript, English and Japanese names, so all
			// three keys share the same array; a name repeated across rows would keep the later
			// row.
			fontNameIndex = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());

			for (int i = 0; i < fontTable.length; i++)
			{
				// PostScript 名、英名、和名 をインデックスに追加
				String nameA = fontTable[i][0];
				String nameB = fontTable[i][1];
				String nameC = fontTable[i][2];

				// 連続する半角空白は常に単一の半角空白に変換する
				nameA = nameA.replaceAll("[ ]+", " ");
				// localName normalizes lookups the same way, so "A-OTF  Ryumin Pr6N L-KL" with a
				// double space still finds its row.
				nameB = nameB.replaceAll("[ ]+", " ");
				nameC = nameC.replaceAll("[ ]+", " ");

				fontNameIndex.put(nameA, fontTable[i]);
				fontNameIndex.put(nameB, fontTable[i]);
				fontNameIndex.put(nameC, fontTable[i]);
			}
		}
	}

	/**
	 * フォント名称をフォント テーブルより検索
	 * 
	 * @param fontName フォント名称
	 * @return 検索したフォントの和名
	 */
	private String localName(String fontName)
	{
		// Returns column 2 of the matched row, or null when the name is null or not in the table.
		// Only runs of ASCII spaces are collapsed, so case must match exactly: "ShinGoPr6N-Light"
		// is found, "shingopr6n-light" is not.
		String name = null;

		if (fontName != null)
		{
			// 連続する半角空白は常に単一の半角空白に変換する
			fontName = fontName.replaceAll("[ ]+", " ");

			// 名前をインデックスで引いてフォント情報を取得
			String[] fontInfo = fontNameIndex.get(fontName);

			if (fontInfo != null)
			{
				// フォント情報配列より和名を取得
				name = fontInfo[2];
			}
		}

		return name;
	}

	/**
	 * フォント ディレクトリ内のすべてのフォントファイルを解析して保持
	 */
	private void scanFontDirectories()
	{
		// フォント ディレクトリをスキャン
		if (fontIndexes != null && fontIndexes.size() > 0)
		{
			// Each directory's Integer value becomes the location of its fonts; analyzeFontFile
			// gives the value 3 special treatment as a path inside the extracted EPUB.
			for (Map.Entry<String, Integer> entry : fontIndexes.entrySet())
			{
				// 変換処理が取消されたかを確認
				if (converter.isTaskCancelled())
				{
					break;
				}

				// フォント ディレクトリを列挙
				String fontDirPath = entry.getKey();
				Integer fontDirIndex = entry.getValue();

				// An exception while listing or reading one directory skips only the rest of that
				// directory; the remaining directories are still scanned.
				try
				{
					// フォントファイル パスを列挙
					Map<String, File> fontFilePathList = EPUBFileUtil.findFiles(fontDirPath, fontExtensions);

					for (Map.Entry<String, File> element : fontFilePathList.entrySet())
					{
						// 変換処理が取消されたかを確認
						if (converter.isTaskCancelled())
						{
							return;
						}

						// フォント ファイルを解析
						File file = element.getValue();
						EPUBFontData fontData = null;

						// Only regular files are analyzed. A null result, from an unparsable file
						// or a path already tried, registers nothing.
						if (file.isFile())
						{
							fontData = analyzeFontFile(file.getAbsolutePath(), fontDirIndex);
							if (fontData != null)
							{
								// フォントを保持
								registerFont(fontData);
							}
						}
					}
				}
				catch (Exception exception)
				{
					// エラーがあっても次のディレクトリを処理
				}
			}
		}
	}

	/**
	 * CSS の font-family の値をフォント名として解析
	 * 
	 * @param value font-family の値
	 * @return フォント名の配列
	 */
	private static ArrayList<String> parseFontNames(String value)
	{
		// Splits on commas, then strips whitespace and one quote at each end of every item,
		// dropping items that end up empty: "'A', B ,," gives ["A", "B"].
		ArrayList<String> nameList = new ArrayList<String>();
		String[] itemList = value.split(",");

		if (itemList != null)
		{
			for (String item : itemList)
			{
				item = stripQuotes(item);
				if (item.length() > 0)
				{
					nameList.add(item);
				}
			}
		}
		else
		{
			value = stripQuotes(value);
			if (value.length() > 0)
			{
				nameList.add(value);
			}
		}

		return nameList;
	}

	/**
	 * 文字列の前後から引用符、空白文字を除去
	 * 
	 * @param value 処理する文字列
	 * @return 処理後の文字列
	 */
	private static String stripQuotes(String value)
	{
		// Trims first, then removes at most one leading and one trailing quote independently.
		// Mismatched quotes also go ("'Foo\"" gives Foo), while spaces inside the quotes stay ("'
		// Foo '" gives " Foo ").
		String string = value.trim();

		if (string.startsWith("\"") || string.startsWith("'"))
		{
			// 引用符を除去
			string = string.substring(1, string.length());
		}
		if (string.endsWith("\"") || string.endsWith("'"))
		{
			// 引用符を除去
			string = string.substring(0, string.length() - 1);
		}

		return string;
	}

	/**
	 * マニフェストに基づいてフォントを保持
	 * 
	 * @param manifest マニフェスト データ
	 * @param settings 取り込み設定値データ
	 * @throws Exception 処理中にエラーが発生したときに送出
	 */
	public final void loadFromManifest(EPUBContentAnalyzer.Content.Manifest manifest, MccBookImporter settings) throws Exception
	{
		// 変換処理が取消されたかを確認
		if (converter.isTaskCancelled())
		{
			// 残りの処理を省略して制御を戻す
			return;
		}

		// MCC データ
		this.settings = settings;
		// settings and mccData stay null until this point, and assignFontInfos reads both, so it
		// may only run after this assignment.
		this.mccData = settings.getMccData();

		// 変換処理が取消されたかを確認
		if (converter.isTaskCancelled() == false)
		{
			// マニフェストに基づいてフォント ファイルを解析して保持
			for (Map.Entry<String, EPUBContentAnalyzer.Content.ManifestItem> entry : manifest.itemMap.entrySet())
			{
				// 変換処理が取消されたかを確認
				if (converter.isTaskCancelled())
				{
					// Cancelling breaks out of a phase instead of returning. assignFontInfos and
					// the final hand-over of fontsBySortedName to mccData therefore still run, and
					// assignFontInfos checks the flag again itself.
					break;
				}

				// After lowercasing, the whole media type must match the pattern, as
				// "application/x-font-ttf" and "application/font-woff" do. Each matching href is
				// analyzed as location 3 and marked processed whether or not analysis succeeds.
				EPUBContentAnalyzer.Content.ManifestItem manifestItem = entry.getValue();

				// フォント MIME を判定
				if (manifestItem.media_type != null &&
						manifestItem.media_type.toLowerCase().matches("application/(.)*font(.)*") &&
						processedHrefs.contains(manifestItem.href) == false)
				{
					// href のファイル パスに対応するフォント データを解析
					EPUBFontData fontData = analyzeFontFile(manifestItem.href, 3);

					if (fontData != null)
					{
						// フォント データを保持
						fontData.use = true;
						// When analyzeFontFile finds the href among registered fonts it returns
						// that stored instance, so use is set on the shared entry.
						registerFont(fontData);
					}

					// 参照済み
					processedHrefs.add(manifestItem.href);
				}
			}
		}

		// 変換処理が取消されたかを確認
		if (converter.isTaskCancelled() == false)
		{
			// @font-face に基づいてフォント ファイルを解析して保持
			for (Map.Entry<String, List<FontFaceData>> entry : fontFacesByCss.entrySet())
			{
				// 変換処理が取消されたかを確認
				if (converter.isTaskCancelled())
				{
					break;
				}

				// @font-face のリストを取得
				List<FontFaceData> fontFaceList = entry.getValue();

				// Entries from blocks that lacked a font-family or any src function carry a null
				// srcMap and are skipped by the check below.
				for (FontFaceData fontFace : fontFaceList)
				{
					// 変換処理が取消されたかを確認
					if (converter.isTaskCancelled())
					{
						break;
					}

					// src を処理
					Map<String, Set<String>> srcMap = fontFace.srcMap;

					if (srcMap != null)
					{
						// 有効な url を処理
						Set<String> urlSet = srcMap.get("url");

						if (urlSet != null)
						{
							// Each url becomes an href through EPUBFileUtil.relativePath, using
							// the CSS file's parent directory. That href is analyzed as location 3
							// and then recorded in processedHrefs, successful or not, so a later
							// @font-face naming the same file adds none of its own names.
							for (String urlValue : urlSet)
							{
								// 変換処理が取消されたかを確認
								if (converter.isTaskCancelled())
								{
									break;
								}

								// フォントの場所を取得
								String href = EPUBFileUtil.relativePath(".", new File(fontFace.cssPath).getParent(), urlValue);

								// 参照済み
								if (processedHrefs.contains(href) == false)
								{
									// href のファイル パスに対応するフォント データを解析
									EPUBFontData fontData = analyzeFontFile(href, 3);

									// Only a font file that parsed gets the block's local() names
									// and font-family names as extra keys. A name claimed by an
									// earlier block keeps pointing at the earlier font, because
									// both kinds of name share processedLocals.
									if (fontData != null)
									{
										// フォント データを保持
										fontData.use = true;
										registerFont(fontData);

										// 各フォント名をキーとして自身も追加
										Set<String> localNameSet = srcMap.get("local");

										if (localNameSet != null)
										{
											for (String localNameValue : localNameSet)
											{
												// 参照済み
												if (processedLocals.contains(localNameValue) == false)
												{
													// フォント データを保持
													fontData.use = true;
													addNameKey(localNameValue, fontData);

													// 参照済み
													processedLocals.add(localNameValue);
												}
											}
										}

										// フォント名
										ArrayList<String> fontFamilyList = fontFace.fontFamilies;

										if (fontFamilyList != null)
										{
											// 各フォント名をキーとして自身も追加
											for (String fontFamily : fontFamilyList)
											{
												// 参照済み
												if (processedLocals.contains(fontFamily) == false)
												{
													// フォント データを保持
													fontData.use = true;
													addNameKey(fontFamily, fontData);

													// 参照済み
													processedLocals.add(fontFamily);
												}
											}
										}
									}

									// 参照済み
									processedHrefs.add(href);
								}
							}
						}
					}
				}
			}
		}

		// フォントの割り当て情報を割り当て
		assignFontInfos();

		// 利用可能として収集されたフォントデータを MCC データ に設定
		mccData.setAvailableFontSets(fontsBySortedName);
	}

	/**
	 * フォントの割り当て情報を割り当て
	 * 
	 * @throws Exception 処理中にエラーが発生したときに送出
	 */
	private void assignFontInfos() throws Exception
	{
		// 変換処理が取消されたかを確認
		if (converter.isTaskCancelled())
		{
			return;
		}

		// フォントの割り当て情報を割り当てる
		MCCImportEPUBFontInfo[] fontInfos = settings.fontList();

		if (fontInfos != null && fontInfos.length > 0)
		{
			// The map obtained from the MCC data is filled in place, keyed by each setting's
			// index.
			Map<Integer, EPUBFontData> map = mccData.getMccFontMap();

			for (MCCImportEPUBFontInfo gaijiInfo : fontInfos)
			{
				// 変換処理が取消されたかを確認
				if (converter.isTaskCancelled())
				{
					break;
				}

				// フォントID とフォント名一覧を取得
				int id = gaijiInfo.getIndex();
				// A setting's name may list several comma-separated candidates in priority order;
				// the first candidate that resolves wins, and an empty list goes straight to the
				// default.
				ArrayList<String> nameList = parseFontNames(gaijiInfo.getName());

				boolean found = false;

				// 検索基準となるフォント名の優先順位に従って処理
				for (String nameItem : nameList)
				{
					// 変換処理が取消されたかを確認
					if (converter.isTaskCancelled())
					{
						return;
					}

					// フォント名で検索
					EPUBFontData fontData = findFont(nameItem, null);
					// An exact key in fontsByKey, from a naming table or from CSS, is tried first.
					// The matching font gets the setting's index stored on itself as well as in
					// the map.
					if (fontData != null)
					{
						// フォント データを設定
						fontData.index = id;
						map.put(id, fontData);

						found = true;
						break;
					}

					// フォント名が一致するフォントがない場合
					// フォント名称から種別とウェイトを分析して推定
					fontData = identifyByName(nameItem);
					// Failing an exact match, the same candidate is guessed from its wording
					// before the next candidate is tried, so an early guess beats a later exact
					// name: "Foo Mincho, MyFont" maps to the Mincho default even if MyFont is
					// registered. The guessed instance is new, and its index field is not assigned
					// here.
					if (fontData != null)
					{
						// フォント データを設定
						map.put(id, fontData);

						found = true;
						break;
					}
				}

				if (found == false)
				{
					// 既定のフォントとしてリュウミン L を設定
					EPUBFontData fontData = identifyByName("リュウミン");
					// When no candidate resolves, "リュウミン" is guessed. The text after that marker
					// is empty, so no weight marker matches and the "リュウミン L" entry is used.
					if (fontData != null)
					{
						// フォント データを設定
						map.put(id, fontData);
					}
				}
			}
		}
	}

	/**
	 * フォント名称から種別とウェイトを分析して推定
	 * 
	 * @param fontName フォント名称
	 * @return フォントデータ クラスインスタンス
	 */
	static EPUBFontData identifyByName(String fontName)
	{
		// Lowercases the name once and tests families in a fixed order, returning at the first
		// family found. Weight is judged only on the text after the family marker, and null comes
		// back when nothing applies.
		EPUBFontData fontData = null;

		// 判定用に小文字に置換
		final String name = fontName.toLowerCase();

		int index;

		// リュウミンが含まれているかを判定
		if ((index = indexAfterIgnoreCase(name, "リュウミン")) < 0 &&
				(index = indexAfterIgnoreCase(name, "Ryumin")) < 0)
		{
			// 未該当の場合は次の判定
			index = -1;
		}
		// With "RyuminPr6N-Light", the rest is "pr6n-light". The "h" inside "light" touches
		// letters, so containsWeight rejects it, no heavy or bold marker is found, and the L entry
		// results. "Ryumin Pr6N B" has a standalone "b" and gives the B entry.
		if (index >= 0)
		{
			// リュウミン・どのウェイトか残りの文字列から判定
			String rest = name.substring(index);

			// Heavier groups are tested first, so the first group whose marker appears in the rest
			// wins.
			if (containsWeight(rest, "U") || containsIgnoreCase(rest, "Ultra") ||
					containsWeight(rest, "EH") || containsIgnoreCase(rest, "ExHeavy") ||
					containsWeight(rest, "H") || containsIgnoreCase(rest, "Heavy"))
			{
				fontData = new EPUBFontData(53, "リュウミン U", 2);
			}
			else if (containsWeight(rest, "EB") || containsIgnoreCase(rest, "ExBold") ||
					containsWeight(rest, "B") || containsIgnoreCase(rest, "Bold") ||
					containsWeight(rest, "M") || containsIgnoreCase(rest, "Medium"))
			{
				fontData = new EPUBFontData(51, "リュウミン B", 2);
			}
			else
			{
				fontData = new EPUBFontData(1, "リュウミン L", 0);
			}

			return fontData;
		}

		// 太ミンA101 を判定
		if (containsIgnoreCase(name, "A101") && (containsIgnoreCase(name, "太ミン") || containsIgnoreCase(name, "FutoMin")))
		{
			fontData = new EPUBFontData(2, "太ミンA101", 0);

			return fontData;
		}

		// 見出ミンMA31 を判定
		if (containsIgnoreCase(name, "MA31") && (containsIgnoreCase(name, "見出ミン") || containsIgnoreCase(name, "MidashiMin")))
		{
			fontData = new EPUBFontData(3, "見出ミンMA31", 0);

			return fontData;
		}

		// 新ゴが含まれていて、どのウェイトか残りの文字列から判定
		if ((index = indexAfterIgnoreCase(name, "新ゴ")) < 0 &&
				(index = indexAfterIgnoreCase(name, "ShinGo")) < 0)
		{
			// 未該当の場合は次の判定
			index = -1;
		}
		// Every weight from medium up, DB included, maps to the M entry and anything else to L.
		// "ShinGoPr6N-Light" leaves "pr6n-light" and gives L.
		if (index >= 0)
		{
			// 新ゴ・どのウェイトか残りの文字列から判定
			String rest = name.substring(index);

			if (containsWeight(rest, "U") || containsIgnoreCase(rest, "Ultra") ||
					containsWeight(rest, "EH") || containsIgnoreCase(rest, "ExHeavy") ||
					containsWeight(rest, "H") || containsIgnoreCase(rest, "Heavy") ||
					containsWeight(rest, "EB") || containsIgnoreCase(rest, "ExBold") ||
					containsWeight(rest, "B") || containsIgnoreCase(rest, "Bold") ||
					containsWeight(rest, "DB") ||
					containsWeight(rest, "M") || containsIgnoreCase(rest, "Medium"))
			{
				fontData = new EPUBFontData(54, "新ゴ M", 2);
			}
			else
			{
				fontData = new EPUBFontData(4, "新ゴ L", 0);
			}

			return fontData;
		}

		// ゴシックMB101 を判定
		if (containsIgnoreCase(name, "MB101") && (containsIgnoreCase(name, "ゴシック") || containsIgnoreCase(name, "Gothic")))
		{
			// Weight is read after "MB101". "GothicMB101Pr6N-Medium" leaves "pr6n-medium": the
			// lone-letter tests fail because the letters touch others, and "Medium" selects the M
			// entry.
			index = indexAfterIgnoreCase(name, "MB101");

			if (index >= 0)
			{
				// ゴシックMB101・どのウェイトか残りの文字列から判定
				String rest = name.substring(index);

				if (containsWeight(rest, "U") || containsIgnoreCase(rest, "Ultra") ||
						containsWeight(rest, "H") || containsIgnoreCase(rest, "Heavy") ||
						containsWeight(rest, "B") || containsWeight(rest, "Bold"))
				{
					fontData = new EPUBFontData(58, "ゴシックMB101 B", 2);
				}
				else if (containsWeight(rest, "DB") || containsIgnoreCase(rest, "DeBold") ||
						containsWeight(rest, "M") || containsIgnoreCase(rest, "Medium"))
				{
					fontData = new EPUBFontData(55, "ゴシックMB101 M", 2);
				}
				else
				{
					fontData = new EPUBFontData(5, "ゴシックMB101 L", 0);
				}

				return fontData;
			}
		}

		// 中ゴシックBBB を判定
		if (containsIgnoreCase(name, "BBB") && (containsIgnoreCase(name, "中ゴシック") || containsIgnoreCase(name, "Gothic")))
		{
			// This test runs after the MB101 one, so a name such as "A-OTF Gothic BBB Pr6N Medium"
			// lands here.
			fontData = new EPUBFontData(6, "中ゴシックBBB", 0);

			return fontData;
		}

		// 太ゴB101 を判定
		if (containsIgnoreCase(name, "B101") && (containsIgnoreCase(name, "太ゴ") || containsIgnoreCase(name, "FutoGo")))
		{
			fontData = new EPUBFontData(7, "太ゴB101", 0);

			return fontData;
		}

		// 見出ゴMB31 を判定
		if (containsIgnoreCase(name, "MB31") && (containsIgnoreCase(name, "見出ゴ") || containsIgnoreCase(name, "MidashiGo")))
		{
			fontData = new EPUBFontData(8, "見出ゴMB31", 0);

			return fontData;
		}

		// 新丸ゴが含まれていて、どのウェイトか残りの文字列から判定
		if ((index = indexAfterIgnoreCase(name, "新丸ゴ")) < 0 &&
				(index = indexAfterIgnoreCase(name, "ShinMGo")) < 0)
		{
			// 未該当の場合は次の判定
			index = -1;
		}
		// "shinmgo" does not contain "shingo", and "新丸ゴ" does not contain "新ゴ", so rounded names
		// reach this branch despite the earlier 新ゴ test.
		if (index >= 0)
		{
			// 新丸ゴ・どのウェイトか残りの文字列から判定
			String rest = name.substring(index);

			if (containsWeight(rest, "U") || containsIgnoreCase(rest, "Ultra") ||
					containsWeight(rest, "H") || containsIgnoreCase(rest, "Heavy") ||
					containsWeight(rest, "B") || containsIgnoreCase(rest, "Bold") ||
					containsWeight(rest, "DB") || containsIgnoreCase(rest, "DeBold") ||
					containsWeight(rest, "M") || containsIgnoreCase(rest, "Medium"))
			{
				fontData = new EPUBFontData(59, "新丸ゴ M", 2);
			}
			else
			{
				fontData = new EPUBFontData(9, "新丸ゴ L", 0);
			}

			return fontData;
		}

		// 名前にゴシックや sans が含まれていれば既定のゴシック体にマップ
		if (containsIgnoreCase(name, "ゴシック") || containsIgnoreCase(name, "Gothic") || containsIgnoreCase(name, "sans"))
		{
			// This generic test runs before the serif one, so "sans-serif" maps to the gothic
			// default rather than the Mincho default.
			fontData = new EPUBFontData(6, "中ゴシックBBB", 0);

			return fontData;
		}

		// 名前に明朝や serif が含まれていれば既定の明朝体にマップ
		if (containsIgnoreCase(name, "明朝") || containsIgnoreCase(name, "Mincho") || containsIgnoreCase(name, "serif"))
		{
			fontData = new EPUBFontData(1, "リュウミン L", 0);

			return fontData;
		}

		// Null when no rule applies, e.g. for "cursive".
		return fontData;
	}

	/**
	 * 文字列の中に比較文字列が含まれるかを判定
	 * 
	 * @param string 検索文字列
	 * @param cmp 比較文字列
	 * @return 文字列の中に比較文字列が含まれる場合は true、含まれない場合は false
	 */
	private static boolean containsIgnoreCase(String string, String cmp)
	{
		// A plain substring test, so "Bold" is also found inside "ExBold" or "SemiBold".
		String caseLow = string.toLowerCase();
		String cmpLow = cmp.toLowerCase();

		return caseLow.indexOf(cmpLow) >= 0;
	}

	/**
	 * 文字列の中に英字と接しない比較文字列が含まれるかを判定
	 * 
	 * @param string 検索文字列
	 * @param cmp 比較文字列
	 * @return 含まれる場合は true、含まれない場合は false
	 */
	private static boolean containsWeight(String string, String cmp)
	{
		// The match ignores case, and is rejected when an ASCII letter touches either end.
		String regex = "(?<![a-z])" + Pattern.quote(cmp.toLowerCase()) + "(?![a-z])";
		// "b" matches in " pr6n b", "pr6n-b" and "リュウミンb", since digits, punctuation and Japanese
		// characters are not a-z. It does not match in "bold" or "light".
		return Pattern.compile(regex).matcher(string.toLowerCase()).find();
	}

	/**
	 * 文字列の中の比較文字列の後のインデックス
	 * 
	 * @param string 検索文字列
	 * @param cmp 比較文字列
	 * @return 文字列の中の比較文字列の後のインデックス
	 */
	private static int indexAfterIgnoreCase(String string, String cmp)
	{
		String caseLow = string.toLowerCase();
		String cmpLow = cmp.toLowerCase();

		int index = caseLow.indexOf(cmpLow);

		// Returns the index just past the first match, or -1: "ryuminpr6n" searched for "Ryumin"
		// gives 6.
		return index >= 0 ? index + cmp.length() : index;
	}

	/**
	 * ファイルパスに対応するフォント データを解析
	 * 
	 * @param filePathText フォント ファイル パス文字列
	 * @param location フォント ファイルの配置先
	 * @return フォントデータ クラスインスタンス
	 */
	private EPUBFontData analyzeFontFile(String filePathText, int location)
	{
		// Returns the font already registered under this exact path text if there is one;
		// otherwise the file is parsed only if the path was never tried before. Every
		// non-cancelled call adds the path to checkedPaths, so a file that failed to parse returns
		// null on later calls.
		EPUBFontData fontData = null;

		// 変換処理が取消されたかを確認
		if (converter.isTaskCancelled() == false)
		{
			// ファイルパスで検索
			fontData = findFont(null, filePathText);

			// 既にパースを試したかを確認
			boolean parsed = checkedPaths.contains(filePathText);

			// 見つからず且つパースずみでなければ新規にフォントの解析を試みる
			if (fontData == null && parsed == false)
			{
				// Exceptions from reading or parsing are swallowed and leave fontData null.
				try
				{
					// フォントデータをファイルから取得
					FontFileAnalyzer.FontFile fontFile = null;

					// Location 3 paths are resolved against the conversion's Melt directory via
					// EPUBConverter.getDocumentPath, and other locations are used as given; the
					// analyzer receives 3 in both cases.
					if (location == 3)
					{
						// EPUB 内のファイルである場合は Melt パス を参照
						String pathText = EPUBConverter.getDocumentPath(converter.getEpubData().getConvMeltDir(), filePathText);

						// フォントデータを取得
						fontFile = fileAnalyzer.analyze(pathText, 3);
					}
					else
					{
						// EPUB 外のファイルである場合
						fontFile = fileAnalyzer.analyze(filePathText, 3);
					}
					// New entries get glyphSetType 11 and the caller's location; registering them
					// is left to the caller.
					if (fontFile != null)
					{
						// 解析結果からフォントデータを作成
						fontData = new EPUBFontData();
						fontData.fontFile = fontFile.fontFile;
						fontData.fontFormat = fontFile.fontFileFormat;
						fontData.namingTable = fontFile.nameTable;
						fontData.glyphSetType = 11;
						fontData.location = location;
					}
				}
				catch (Exception exception)
				{
					// エラーがあっても処理は継続
				}
			}

			// パースずみに登録
			checkedPaths.add(filePathText);
		}

		return fontData;
	}

	/**
	 * フォント データを検索
	 * 
	 * @param fontKey フォント キー
	 * @param fontFile フォント ファイル パス
	 * @return フォントデータ クラス インスタンス
	 */
	private EPUBFontData findFont(String fontKey, String fontFile)
	{
		// A non-null fontKey is looked up among aliases and fontFile is then ignored. Only a null
		// key leads to the path map, and two nulls give null.
		EPUBFontData fontData = null;

		// 別名で探す
		if (fontKey != null)
		{
			fontData = fontsByKey.get(fontKey);
		}
		// 実際のファイル名で探す
		else if (fontFile != null)
		{
			fontData = fontsBySortedName.get(fontFile);
		}

		return fontData;
	}

	/**
	 * フォントデータを保持
	 * 
	 * @param fontData フォントデータ クラス インスタンス
	 */
	private void registerFont(EPUBFontData fontData)
	{
		// 既に見つかっているかを確認
		if (findFont(null, fontData.fontFile) == null)
		{
			// A font whose file path is already registered is ignored, so its names are not added
			// again.
			if (fontData.namingTable != null)
			{
				// Name IDs follow the OpenType name table: 1 family, 2 subfamily, 4 full name, 6
				// PostScript name, 16/17 typographic family and subfamily. The registration order
				// matters because buildFontName uses the record behind the current display name to
				// decide whether a later name may replace it.
				Map<Integer, List<NameRecord>> nameMap = fontData.namingTable.nameRecordMap;

				// フォント名 (ID 1/2)
				registerNameRecords(fontData, nameMap.get(1), nameMap.get(2));

				// フォント名 (ID 4)
				registerNameRecords(fontData, nameMap.get(4), null);

				// フォント名 (ID 6)
				registerNameRecords(fontData, nameMap.get(6), null);

				// フォント名 (ID 16/17)
				registerNameRecords(fontData, nameMap.get(16), nameMap.get(17));
			}
			// 登録
			fontsBySortedName.put(fontData.fontFile, fontData);
		}
	}

	/**
	 * フォント名を登録
	 * 
	 * @param fontData フォントデータ クラス インスタンス
	 * @param nameList1 フォント名 (第1)
	 * @param nameList2 フォント名 (第2)
	 */
	private void registerNameRecords(EPUBFontData fontData, List<NameRecord> nameList1, List<NameRecord> nameList2)
	{
		// For each record in the first list, its own name is registered, then its combination with
		// each second-list record. Combinations across different platform, encoding or language
		// IDs come back null and are skipped.
		if (nameList1 != null)
		{
			for (NameRecord nameRecord1 : nameList1)
			{
				// 変換処理が取消されたかを確認
				if (converter.isTaskCancelled())
				{
					break;
				}

				// 第1 のフォント名を登録
				String fontName = buildFontName(fontData, nameRecord1, null);
				addNameKey(fontName, fontData);

				if (nameList2 != null)
				{
					for (NameRecord nameRecord2 : nameList2)
					{
						// 変換処理が取消されたかを確認
						if (converter.isTaskCancelled())
						{
							break;
						}

						// 第1・第2 のフォント名を連結して登録
						fontName = buildFontName(fontData, nameRecord1, nameRecord2);
						if (fontName != null)
						{
							addNameKey(fontName, fontData);
						}
					}
				}
			}
		}
	}

	/**
	 * フォント データ保持リスト (フォント名別) にフォント データを登録
	 * 
	 * @param fontName フォント名
	 * @param data フォントデータ クラス インスタンス
	 */
	private void addNameKey(String fontName, EPUBFontData data)
	{
		// A later font registering the same name replaces the earlier one in fontsByKey, while
		// each font's alias collection keeps the names it was given.
		data.fontDisplayAliasNames.add(fontName);
		fontsByKey.put(fontName, data);
	}

	/**
	 * フォント名を生成して表示用名称を更新
	 * 
	 * @param fontData フォントデータ クラス インスタンス
	 * @param nameRecord1 フォント名 (第1)
	 * @param nameRecord2 フォント名 (第2)
	 * @return 書式化したフォント名
	 */
	private String buildFontName(EPUBFontData fontData, NameRecord nameRecord1, NameRecord nameRecord2)
	{
		// Returns nameRecord1's value alone, "value1 value2" when both records share platform,
		// encoding and language IDs, or null when they do not. Along the way it may change
		// fontData's display name and the records it came from.
		String fontName = null;

		if (nameRecord1 != null)
		{
			fontName = nameRecord1.nameValue;

			int nameId = nameRecord1.nameID;
			int platformId = nameRecord1.platformID;
			int encodingId = nameRecord1.encodingID;
			int languageId = nameRecord1.languageID;

			if (nameRecord2 != null)
			{
				if (platformId == nameRecord2.platformID &&
						encodingId == nameRecord2.encodingID &&
						languageId == nameRecord2.languageID)
				{
					// For example, family "Foo" and subfamily "Bold" on the same platform and
					// language give "Foo Bold".
					fontName = String.format("%s %s", nameRecord1.nameValue, nameRecord2.nameValue);
				}
				else
				{
					// プラットフォームが異なるときは連結しない
					fontName = null;
				}
			}

			if (fontName != null)
			{
				// 連結したフォント名なら 2、単独なら 1
				int count = 1;

				if (nameRecord2 != null)
				{
					count = 2;
				}

				// フォント名称をテーブルより検索
				String localName = localName(fontName);

				// テーブルにて検索できない名称の場合
				boolean useThis = false;

				// A name found in the known-font table skips the priority checks, and its Japanese
				// form becomes the display name directly.
				if (localName == null)
				{
					// The first unknown name seen for a font becomes its display name.
					if (fontData.fontDisplayName == null)
					{
						useThis = true;
					}
					else
					{
						// 登録している表示用データのフォント名称をテーブルより検索
						localName = this.localName(fontData.fontDisplayName);

						// When the current display name is itself a table name, localName stays
						// non-null. The display name then keeps its table value, while nameRecords
						// take the records now being processed.
						if (localName == null)
						{
							// 現在の表示用名称の元になった Name レコード
							int nameId_0 = fontData.nameRecords[0].nameID;
							// nameRecords[0] is the record behind the current display name; this
							// method assigns it together with fontDisplayName.
							int platformId_0 = fontData.nameRecords[0].platformID;
							int encodingId_0 = fontData.nameRecords[0].encodingID;
							int languageId_0 = fontData.nameRecords[0].languageID;

							// Name ID の優先順位から表示用名称を置き換えるかを判定
							boolean isConcat;

							// Decides whether this record may replace the current display name.
							// Take a font with ID 1 "Foo", ID 2 "Bold" and IDs 16/17 "Foo"/"Bold".
							// "Foo" from ID 1 alone becomes the name. "Foo Bold" from 1+2 replaces
							// it because the current ID is not 16. The ID 4 and 6 names are
							// refused because the current ID is 1. "Foo" from ID 16 alone is
							// refused because the current name is not a lone ID 16. "Foo Bold"
							// from 16+17 always replaces.
							if (nameId == 16 && count == 2)
							{
								isConcat = true;
							}
							else if (nameId == 16 && count == 1)
							{
								if (nameId_0 == 16 && fontData.nameRecords[1] == null)
								{
									isConcat = true;
								}
								else
								{
									isConcat = false;
								}
							}
							else if (nameId == 1 && count == 2)
							{
								if (nameId_0 != 16)
								{
									isConcat = true;
								}
								else
								{
									isConcat = false;
								}
							}
							else if (nameId == 1 && count == 1)
							{
								if (nameId_0 != 16 && nameId_0 == 1 && fontData.nameRecords[1] == null)
								{
									isConcat = true;
								}
								else
								{
									isConcat = false;
								}
							}
							else if (nameId == 4)
							{
								// 現在の名称が ID 16/1/4 の場合は置き換えない
								if (nameId_0 != 16 && nameId_0 != 1 && nameId_0 != 4)
								{
									isConcat = true;
								}
								else
								{
									isConcat = false;
								}
							}
							else if (nameId == 6)
							{
								// 現在の名称が ID 16/1/4/6 の場合は置き換えない
								if (nameId_0 != 16 && nameId_0 != 1 && nameId_0 != 4 && nameId_0 != 6)
								{
									isConcat = true;
								}
								else
								{
									isConcat = false;
								}
							}
							else
							{
								// それ以外の組み合わせは無い
								isConcat = false;
							}

							// プラットフォーム (種類・言語) をチェック
							boolean chkPlatform;

							if (platformId == 3 && languageId == 1041)
							{
								// Windows 日本語の名称で、現在の名称が Windows の日本語以外の場合
								if (platformId_0 == 3 && languageId_0 != 1041)
								{
									chkPlatform = true;
								}
								else
								{
									chkPlatform = false;
								}
							}
							else if (platformId == 1 && languageId == 11)
							{
								if (platformId_0 == 3 && languageId_0 != 1041 &&
										platformId_0 == 1 && languageId_0 != 11)
								{
									chkPlatform = true;
								}
								else
								{
									chkPlatform = false;
								}
							}
							else
							{
								if (platformId_0 == 3 && languageId_0 != 1041 &&
										platformId_0 == 1 && languageId_0 != 11)
								{
									chkPlatform = true;
								}
								else
								{
									chkPlatform = false;
								}
							}

							if (isConcat && chkPlatform)
							{
								useThis = true;
							}
							else if (isConcat && chkPlatform == false)
							{
								useThis = true;
							}
						}
					}
				}

				// テーブルにて検索できなかった場合は
				// 登録しようとしている文字列を使用
				if (localName == null && useThis)
				{
					// Only an unknown name that passed the checks above is used as it is.
					// Otherwise an unknown name changes nothing, but it is still returned for
					// registration.
					localName = fontName;
				}

				// 表示用名称に設定
				if (localName != null)
				{
					// The display name and the records it came from are replaced together. The
					// second slot is null for a single-record name, and the ID 16 and ID 1 rules
					// read it back.
					fontData.fontDisplayName = localName;
					fontData.nameRecords[0] = nameRecord1;
					fontData.nameRecords[1] = nameRecord2;
				}
			}
		}

		return fontName;
	}

	/**
	 * CSS 関数の引数を抽出
	 * <P>
	 * 
	 * <pre>
	 * 例) name = "url", cssText = "url(\"fonts/webfont.eot\")" の場合は 「fonts/webfont.eot」
	 * 	name = "local", cssText = "local(\"Neue Helvetica Pro\")" の場合は 「Neue Helvetica Pro」 を抽出
	 * </pre>
	 * 
	 * @param cssText CSS テキスト
	 * @param command 関数名 (url, local, format)
	 * @return 抽出された文字列または null
	 */
	private static String extractCssFunctionArg(String cssText, String command)
	{
		// Finds the first occurrence of command anywhere in the text and takes what lies between
		// the next "(" and the ")" after it. A quoted argument yields the text between the first
		// pair of matching quotes, so url("fonts/a.woff") gives fonts/a.woff. An unquoted one
		// loses all spaces, so url( fonts/a.otf ) gives fonts/a.otf. Returns null when the name,
		// "(" or ")" is missing.
		String extractText = null;

		int pos;
		int offset;

		int openPos;
		int closePos;

		// "src: url(" というように url( を探す
		pos = cssText.indexOf(command);
		offset = command.length();

		// 見つかったあとの ( を検索
		if (pos >= 0 && (openPos = cssText.indexOf("(", pos + offset)) >= 0)
		{
			// 検出した ( から後ろの ) を検索
			if ((closePos = cssText.indexOf(")", openPos + 1)) >= 0)
			{
				// ( から ) の中身を抽出
				String funcText = cssText.substring(openPos + 1, closePos);
				String[] tokens;

				// 抽出した文字列を引用符 (「"」または「'」) で分解
				if ((tokens = funcText.split("\"")).length > 1)
				{
					// 例) url("fonts/webfont.woff")
					extractText = tokens[1];
				}
				else if ((tokens = funcText.split("'")).length > 1)
				{
					// 例) url('fonts/webfont.woff')
					extractText = tokens[1];
				}
				else
				{
					// 引用符がなければ空白を除去して全体を抽出
					extractText = funcText.replaceAll(" ", "");
				}
			}
		}

		return extractText;
	}

	/**
	 * @font-face 定義を取得
	 * 
	 * @param cssText CSS テキスト
	 * @param cssPath CSS ファイル パス
	 */
	final void parseFontFaces(String cssText, String cssPath)
	{
		// For each "@font-face", takes the text between the next "{" and the first "}" after it,
		// so a block ends at its first closing brace. The next search starts just past the
		// keyword, not past the block.
		if (cssText != null)
		{
			final String AT_SYMBOL_FONTFACE = "@font-face";

			int fontFacePos = cssText.indexOf(AT_SYMBOL_FONTFACE);
			int tokenOffset = AT_SYMBOL_FONTFACE.length();

			while (fontFacePos >= 0)
			{
				int openPos, closePos;

				openPos = cssText.indexOf("{", fontFacePos + tokenOffset);
				if (openPos >= 0)
				{
					closePos = cssText.indexOf("}", openPos + 1);
					if (closePos >= 0)
					{
						FontFaceData fontFace = null;

						String content = cssText.substring(openPos + 1, closePos);

						if (content != null && content.length() > 0)
						{
							// 改行を除去して分解する
							String[] lines = content.replaceAll("\t|\r|\n", "").split(";");

							ArrayList<String> extractFontFamilyList = null;
							// srcMap groups the arguments of url(), local() and format() under
							// those keys, and the sets drop repeated values.
							Map<String, Set<String>> srcMap = Collections.synchronizedMap(new LinkedHashMap<String, Set<String>>());

							// フォント スタイルの定義値をパース
							for (int i = 0; i < lines.length; i++)
							{
								String valueText = lines[i];
								// The first colon splits property from value, so any later colons
								// stay in the value. Property names lose their spaces but keep
								// their case when compared.
								int valueOffset = valueText.indexOf(":");

								if (valueOffset >= 0)
								{
									String name = valueText.substring(0, valueOffset).replaceAll(" ", "");
									String value = valueText.substring(valueOffset + 1, valueText.length());

									// プロパティごとに抽出
									if (name.equals("font-family"))
									{
										String fontFamilyText = null;

										// 「"」または「'」で分解して
										// 最初の定義のみ利用
										String tokens[];

										// Only the first quoted name is kept: font-family: "My
										// Font", serif gives ["My Font"]. Without quotes all
										// spaces go and the commas split, so font-family: My Font,
										// serif gives ["MyFont", "serif"].
										if ((tokens = value.split("\"")).length > 1)
										{
											fontFamilyText = tokens[1];
										}
										else if ((tokens = value.split("'")).length > 1)
										{
											fontFamilyText = tokens[1];
										}
										else
										{
											// 空白を除去してそのまま利用
											fontFamilyText = value.replaceAll(" ", "");
										}

										// font-family を分解 (「,」で分解)
										if (fontFamilyText != null && fontFamilyText.length() > 0)
										{
											extractFontFamilyList = parseFontNames(fontFamilyText);
										}
									}
									else if (name.equals("src"))
									{
										String[] srcList;

										// URL、名前、書式で分解
										if ((srcList = value.split(",")).length > 0)
										{
											// Each comma-separated src entry is checked for all
											// three functions, so url(a.otf) format("opentype")
											// adds to both the url and the format sets.
											for (int j = 0; j < srcList.length; j++)
											{
												String srcText = srcList[j];
												String extractText;

												// URL 名前 書式 の順に抽出
												if ((extractText = extractCssFunctionArg(srcText, "url")) != null)
												{
													Set<String> urlSet = srcMap.get("url");
													if (urlSet == null)
													{
														urlSet = Collections.synchronizedSet(new HashSet<String>());
														srcMap.put("url", urlSet);
													}
													urlSet.add(extractText);
												}

												if ((extractText = extractCssFunctionArg(srcText, "local")) != null)
												{
													Set<String> nameSet = srcMap.get("local");
													if (nameSet == null)
													{
														nameSet = Collections.synchronizedSet(new HashSet<String>());
														srcMap.put("local", nameSet);
													}
													nameSet.add(extractText);
												}

												if ((extractText = extractCssFunctionArg(srcText, "format")) != null)
												{
													Set<String> formatSet = srcMap.get("format");
													if (formatSet == null)
													{
														formatSet = Collections.synchronizedSet(new HashSet<String>());
														srcMap.put("format", formatSet);
													}
													formatSet.add(extractText);
												}
											}
										}
									}
								}
							}

							// A block becomes usable only with a font-family and at least one src
							// function. Otherwise an entry holding just cssPath is still stored,
							// and loadFromManifest skips it because its srcMap is null.
							if (extractFontFamilyList != null && srcMap.size() > 0)
							{
								fontFace = new FontFaceData();
								fontFace.fontFamilies = extractFontFamilyList;
								fontFace.srcMap = srcMap;
							}
						}

						// フォント スタイル定義の有無にかかわらず
						// どの CSS ファイルで定義された値かを保持する
						if (fontFace == null)
						{
							fontFace = new FontFaceData();
						}
						fontFace.cssPath = cssPath;

						// フォントスタイルをリストに登録
						List<FontFaceData> fontFaceList = fontFacesByCss.get(cssPath);
						// Entries accumulate per CSS path, and calling again with the same path
						// appends to them; repeated urls are skipped later through processedHrefs.
						if (fontFaceList == null)
						{
							fontFaceList = Collections.synchronizedList(new ArrayList<FontFaceData>());
							fontFacesByCss.put(cssPath, fontFaceList);
						}
						fontFaceList.add(fontFace);
					}
				}

				// @font-face を次に検索
				fontFacePos = cssText.indexOf(AT_SYMBOL_FONTFACE, fontFacePos + tokenOffset);
			}
		}
	}

	/**
	 * フォントスタイル定義
	 */
	private static final class FontFaceData
	{
		/** CSS ファイル パス */
		public String cssPath;

		/** フォントファミリーリスト */
		public ArrayList<String> fontFamilies;

		/** @font-face の src 定義 */
		public Map<String, Set<String>> srcMap;

		/**
		 * フォントスタイル定義のインスタンスの生成
		 */
		private FontFaceData()
		{
			// All fields start null, and parseFontFaces fills fontFamilies and srcMap only
			// together.
			this.cssPath = null;
			this.fontFamilies = null;
			this.srcMap = null;
		}

		/**
		 * フォントスタイル定義の文字列化して取得
		 * 
		 * @return フォントスタイル定義の文字列化した String
		 */
		@Override
		public final String toString()
		{
			// Builds a multi-line debug view listing cssPath, each font family and each src key
			// with its values. Null parts print as "[null]", and the result is trimmed.
			StringBuilder stringer;
			int index;

			stringer = new StringBuilder();
			stringer.append(String.format("(FontFaceData){\n" + "  cssPath=[%s]\n", cssPath));

			if (fontFamilies != null)
			{
				stringer.append(String.format("  fontFamilyList(%d)={\n", fontFamilies.size()));
				index = 0;

				for (String string : fontFamilies)
				{
					stringer.append(String.format("    String[%d]=[%s]\n", index, string));
					index += 1;
				}

				stringer.append("  }\n");
			}
			else
			{
				stringer.append("  fontFamilyList=[null]\n");
			}

			if (srcMap != null)
			{
				stringer.append(String.format("  srcMap(%d)={\n", srcMap.size()));

				for (Map.Entry<String, Set<String>> entry : srcMap.entrySet())
				{
					String key = entry.getKey();
					Set<String> strings = entry.getValue();

					stringer.append(String.format("   [%s](%d)={\n", key, strings.size()));
					index = 0;

					for (String string : strings)
					{
						stringer.append(String.format("    String[%d]=[%s]\n", index, string));
						index += 1;
					}

					stringer.append(String.format("   }\n"));
				}

				stringer.append("  }\n");
			}
			else
			{
				stringer.append("  srcList=[null]\n");
			}

			stringer.append("}\n");
			return stringer.toString().trim();
		}
	}
}
