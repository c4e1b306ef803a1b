/*
 * Reads a CSS file into a string and extracts the stylesheets its @import rules pull in. readFile
 * decodes a stream from EPUBFileUtil.openStream and ends every path with EPUBFileUtil.disconnect.
 * parseImports removes block comments and tab, CR and LF characters. It then cuts out each @import
 * statement up to its semicolon, stopping at one preceded by text that is not an at-rule. The
 * statement body goes to parseImportTarget, which recognizes the quoted, url() and bare forms and
 * returns the path only when matchesAllMedia accepts the media list after it.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * CSS内のインポート先ファイルパスの解析を行う
 *
 */
final class CssImportParser
{
	/**
	 * 指定ファイルパスのCSSファイルを読み込む
	 *
	 * @param filePath CSSファイルのファイルパス
	 * @return ファイル内のCSS文字列
	 */
	static String readFile(String filePath)
	{
		// Returns null when the file is missing or cannot be read, and those errors are swallowed.
		// The reader decodes the file as UTF-8.
		String text = null;

		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(EPUBFileUtil.openStream(filePath), "UTF-8"));
			StringBuilder buffer = new StringBuilder();

			// Characters are read in chunks of up to 1,048,576 and appended, so a file larger than
			// one chunk is assembled over several reads.
			final int BUF_LEN = 1048576;
			char[] charBuf = new char[BUF_LEN];
			int charCount = -1;

			while ((charCount = reader.read(charBuf)) != -1)
			{
				buffer.append(charBuf, 0, charCount);
			}

			text = buffer.toString();
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
		finally
		{
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch (IOException e) {}

			// Runs after the close attempt on every path, including when the stream could not be
			// opened.
			EPUBFileUtil.disconnect();
		}

		return text;
	}

	/**
	 * メディアの種別が"all"またはそれを含むか把握する
	 *
	 * @param mediaList メディア種別が記述された文字列
	 * @return "all"を含む場合には本メソッドは戻り値真を返却する
	 */
	private static boolean matchesAllMedia(String mediaList)
	{
		// メディア種別が空白文字のみの場合
		if (mediaList == null || mediaList.length() == 0)
		{
			// A missing or empty media list counts as all media, so an @import with no media query
			// is kept.
			return true;
		}

		// Removing spaces lets "screen, all" split into "screen" and "all"; a list of only spaces
		// becomes empty and is accepted like an absent one.
		String squeezed = mediaList.replaceAll(" ", "");
		if (squeezed == null || squeezed.length() == 0)
		{
			return true;
		}

		// メディア種別が"all"であるか調べる
		String[] mediaArray = squeezed.split(",");
		for (String mediaType : mediaArray)
		{
			// Matching ignores case, so "ALL" is accepted, while a list holding only other entries
			// such as "print" leads to false.
			if (mediaType.equalsIgnoreCase("all"))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * CSS内の@import文の解析を行う
	 * メディア指定文字列が無いか"all"の場合のみ、インポート先ファイル名を返却する
	 *
	 * 本メソッドでは以下のような構文解析を行う
	 *
	 * <ul>
	 * <li>"styles.css"</li>
	 * <li>url( styles.css)</li>
	 * <li>url("styles.css")</li>
	 * <li>url('styles.css')</li>
	 * <li>url("styles.css"all)</li>
	 * <li>styles.css all</li>
	 * <li>url(styles.css ) all </li>
	 * <li> url(styles.css screen, handled, proyector)</li>
	 * <li>url('styles.css')aural</li>
	 * <li>url( "styles.css"   all)   </li>
	 * </ul>
	 *
	 * @param cssText CSS文字列
	 * @return @importに記載されたファイル名(またはパス)
	 */
	private static String parseImportTarget(String cssText)
	{
		// Stays null for blank input or a media list that is not all; otherwise receives the
		// substring chosen at the end.
		String target = null;

		// targetIndex is where the path starts and targetCount its length; until a terminator is
		// found, targetIndex + targetCount equals the text length, so the default path runs to the
		// end. targetIndex becomes -1 to mark a rejected media list.
		int targetIndex = 0;
		int targetCount = cssText.length();

		// 先頭の空白文字を読み飛ばす
		while (cssText.indexOf(" ", targetIndex) == targetIndex)
		{
			// Each skipped leading space moves the start forward and shortens the length by one;
			// input made only of spaces returns null.
			targetIndex++;
			targetCount--;
			if (targetIndex >= cssText.length() || targetCount == 0)
			{
				return target;
			}
		}

		if (cssText.indexOf("url(", targetIndex) == targetIndex)
		{
			/// "url(" 利用記述
			targetIndex += 4;
			targetCount -= 4;
			if (targetIndex >= cssText.length() || targetCount == 0)
			{
				return target;
			}

			// 後続のトークンに")"があるか調べる
			int tokenIndex = cssText.indexOf(")", targetIndex);
			// Without a ')' the last character serves as the end of the url( token, so quotes are
			// still searched for before it.
			if (tokenIndex < 0)
			{
				// ")"がなければ末尾を終端とみなす
				tokenIndex = cssText.length() - 1;
			}

			// The quote must come before the end of the url( token, so a quote found later in the
			// text is not taken for an opening one.
			int paramIndex = cssText.indexOf("\"", targetIndex);
			if (paramIndex >= 0 && paramIndex < tokenIndex)
			{
				/// "url("styles.css") 若しくは "url("styles.css" all)

				// "\"の直後のキャラクタを参照する
				targetIndex = paramIndex + 1;
				targetCount = cssText.length() - targetIndex;
				if (targetIndex >= cssText.length() || targetCount == 0)
				{
					return target;
				}

				// 閉じる"\""があるか調べる
				int mediaIndex = cssText.indexOf("\"", targetIndex);
				if (mediaIndex >= 0)
				{
					/// "url("styles.css" all)

					// "\"までをファイル文字列とする
					targetCount = mediaIndex - targetIndex;

					// メディア文字列を取得する
					int mediaListIndex = cssText.indexOf(")", targetIndex);
					// Only text after the first ')' is tested as media, so url("a.css"all) gives
					// an empty media string and keeps the path, while url("a.css") print gives
					// "print" and null.
					if (mediaListIndex >= 0)
					{
						String mediaString = cssText.substring(mediaListIndex + 1, cssText.length());

						boolean xxx = matchesAllMedia(mediaString);
						if (xxx == false)
						{
							targetIndex = -1;
						}
					}
				}
				else
				{
					/// 閉じる"\""が無い場合

					// ")"があるか調べる
					int mediaListIndex = cssText.indexOf(")", targetIndex);
					if (mediaListIndex >= 0)
					{
						// ")"までをファイル文字列とする
						targetCount = mediaListIndex - targetIndex;

						// メディア文字列を取得する
						String mediaString = cssText.substring(mediaListIndex + 1, cssText.length());

						boolean xxx = matchesAllMedia(mediaString);
						if (xxx == false)
						{
							targetIndex = -1;
						}
					}
				}
			}
			else
			{
				paramIndex = cssText.indexOf("'", targetIndex);
				if (paramIndex >= 0 && paramIndex < tokenIndex)
				{
					/// "url('styles.css') 若しくは "url('styles.css' all)

					// "'"の直後のキャラクタを参照する
					targetIndex = paramIndex + 1;
					targetCount = cssText.length() - targetIndex;
					if (targetIndex >= cssText.length() || targetCount == 0)
					{
						return target;
					}

					// 閉じる"'"があるか調べる
					int mediaIndex = cssText.indexOf("'", targetIndex);
					if (mediaIndex >= 0)
					{
						/// "url('styles.css' all)

						// "'"までをファイル文字列とする
						targetCount = mediaIndex - targetIndex;

						// メディア文字列を取得する
						int mediaListIndex = cssText.indexOf(")", targetIndex);
						if (mediaListIndex >= 0)
						{
							String mediaString = cssText.substring(mediaListIndex + 1, cssText.length());

							boolean xxx = matchesAllMedia(mediaString);
							if (xxx == false)
							{
								targetIndex = -1;
							}
						}
					}
					else
					{
						/// 閉じる"'"が無い場合

						// ")"があるか調べる
						int mediaListIndex = cssText.indexOf(")", targetIndex);
						if (mediaListIndex >= 0)
						{
							// ")"までをファイル文字列とする
							targetCount = mediaListIndex - targetIndex;

							// メディア文字列を取得する
							String mediaString = cssText.substring(mediaListIndex + 1, cssText.length());

							boolean xxx = matchesAllMedia(mediaString);
							if (xxx == false)
							{
								targetIndex = -1;
							}
						}
						else
						{
							// With neither a closing quote nor a ')', the length becomes zero and
							// the result is an empty string rather than null.
							targetCount = 0;
						}
					}
				}
				else
				{
					/// "url(styles.css) 若しくは "url(styles.css all)

					// ")"があるか調べる
					int mediaIndex = cssText.indexOf(")", targetIndex);
					// Unquoted url: the path is everything between "url(" and the first ')',
					// spaces included, so "url( a.css)" gives " a.css".
					if (mediaIndex >= 0)
					{
						// ")"までをファイル文字列とする
						targetCount = mediaIndex - targetIndex;

						// メディア文字列を取得する
						String mediaString = cssText.substring(mediaIndex + 1, cssText.length());

						boolean xxx = matchesAllMedia(mediaString);
						if (xxx == false)
						{
							targetIndex = -1;
						}
					}
				}
			}
		}
		else
		{
			/// "url(" を使わない記述

			// "\""が続いているか調べる
			if (cssText.indexOf("\"", targetIndex) == targetIndex)
			{
				/// <literal>"</literal> 利用記述

				targetIndex += 1;
				// Quoted form without url(: the path ends at the next double quote and all text
				// after that quote is the media list; without a closing quote the path runs to the
				// end.
				targetCount -= 1;
				if (targetIndex >= cssText.length() || targetCount == 0)
				{
					return target;
				}

				// "\""をファイル名の末端とみなす
				int nameIndex = cssText.indexOf("\"", targetIndex);
				if (nameIndex >= 0)
				{
					// ファイル文字列を取得する
					targetCount = nameIndex - targetIndex;

					// "\""の後に続くメディア文字列を取得する
					String mediaString = cssText.substring(nameIndex + 1, cssText.length());
					boolean xxx = matchesAllMedia(mediaString);
					if (xxx == false)
					{
						targetIndex = -1;
					}
				}
			}
			else if (cssText.indexOf("'", targetIndex) == targetIndex)
			{
				/// "'" 利用記述

				targetIndex += 1;
				targetCount -= 1;
				if (targetIndex >= cssText.length() || targetCount == 0)
				{
					return target;
				}

				// "'"をファイル名の末端とみなす
				int nameIndex = cssText.indexOf("'", targetIndex);
				if (nameIndex >= 0)
				{
					// ファイル文字列を取得する
					targetCount = nameIndex - targetIndex;

					// "'"の後に続くメディア文字列を取得する
					String mediaString = cssText.substring(nameIndex + 1, cssText.length());
					boolean xxx = matchesAllMedia(mediaString);
					if (xxx == false)
					{
						targetIndex = -1;
					}
				}
			}
			else
			{
				/// ファイル名を直接記述

				// 空白文字をファイル名の末端とみなす
				int nameIndex = cssText.indexOf(" ", targetIndex);
				// Bare form: the first space ends the name and the rest is the media list; "a.css
				// all" gives "a.css", "a.css print" gives null, and a name with no space is
				// returned whole.
				if (nameIndex >= 0)
				{
					// ファイル文字列を取得する
					targetCount = nameIndex - targetIndex;

					// CSSにメディア指定文字列があるか調べる
					int mediaListIndex = cssText.indexOf(" ", targetIndex);
					if (mediaListIndex >= 0)
					{
						// メディア文字列を参照する
						String mediaString = cssText.substring(mediaListIndex + 1, cssText.length());
						boolean xxx = matchesAllMedia(mediaString);
						if (xxx == false)
						{
							targetIndex = -1;
						}
					}
				}
			}
		}

		// The bounds check turns the -1 rejection marker into a null result.
		if (targetIndex >= 0 && targetIndex < cssText.length())
		{
			target = cssText.substring(targetIndex, targetIndex + targetCount);
		}

		return target;
	}

	/**
	 * CSS内の@import文の解析を行う
	 * メディア指定文字列が無いか"all"の場合のみ、インポート先ファイル名を戻り値配列に追加する
	 *
	 * 本メソッドでは以下のような構文解析を行う
	 *
	 * <ul>
	 * <li>@import styles.css</li>
	 * <li>@import url( styles.css)</li>
	 * <li>@import url("styles.css")</li>
	 * <li>@import url('styles.css')</li>
	 * <li>@import url("styles.css"all)</li>
	 * <li>@import styles.css all</li>
	 * <li>@import url(styles.css ) all </li>
	 * <li>@import url(styles.css screen, handled, proyector)</li>
	 * <li>@import url('styles.css')aural</li>
	 * <li>@import url( "styles.css"   all)   </li>
	 * </ul>
	 *
	 * @param cssText CSS文字列
	 * @return @importに記載されたファイル名(またはパス)の配列
	 */
	static ArrayList<String> parseImports(String cssText)
	{
		// Stays null for null or empty input and is reset to null when nothing is found, so
		// callers never receive an empty list.
		ArrayList<String> cssList = null;

		if (cssText == null || cssText.length() == 0)
		{
			return cssList;
		}

		String text = null;
		int commentIndex = cssText.indexOf("/*");
		if (commentIndex >= 0)
		{
			StringBuilder builder = new StringBuilder();
			int prevIndex = 0;

			while (commentIndex >= 0)
			{
				builder.append(cssText.substring(prevIndex, commentIndex));

				// 続く"*/"にまでコメント文字列が続くと解釈し、これを除去する
				int startIndex = commentIndex + 2;
				commentIndex = cssText.indexOf("*/", startIndex);
				if (commentIndex >= 0)
				{
					commentIndex += 2;
					prevIndex = commentIndex;
					commentIndex = cssText.indexOf("/*", commentIndex);
					if (commentIndex < 0)
					{
						builder.append(cssText.substring(prevIndex));
					}
				}
				else
				{
					break;
				}
			}

			text = builder.toString();
		}
		else
		{
			text = cssText;
		}

		// Removing tabs and line breaks lets a statement split over lines read as one; spaces stay
		// because parseImportTarget uses them as separators.
		text = text.replaceAll("[\t\r\n]", "");
		if (text != null && text.length() != 0)
		{
			cssList = new ArrayList<String>();
			String importTarget = null;

			// "@import"フレーズが含まれているか検索
			int importIndex = text.indexOf("@import");

			// スキャン開始位置(offset)
			int offset = 0;
			while (importIndex >= 0)
			{
				// "@import"の直前の文字列が"@"で始まらない場合は解析を終了する
				String previousText = text.substring(offset, importIndex).replaceAll(" ", "");
				// Non-space text before an @import that does not begin with "@" stops the scan, so
				// imports after an ordinary rule are not collected; "body{} @import a.css;" yields
				// null.
				if (previousText != null && previousText.length() > 0)
				{
					if (previousText.indexOf("@") != 0)
					{
						break;
					}
				}

				// 後続のトークンに";"があるか調べる
				offset = importIndex + 7;
				// offset is the character right after "@import", and the body starts one character
				// later, skipping the separating space: for "@import url(a.css);" offset is 7 and
				// parseImportTarget receives "url(a.css)".
				int tokenIndex = text.indexOf(";", offset + 1);
				if (tokenIndex >= 0)
				{
					// 取り出されたimport文からpathの解析を行う
					importTarget = parseImportTarget(text.substring(offset + 1, tokenIndex));
					if (importTarget != null)
					{
						cssList.add(importTarget);
					}
				}

				// 次の@import文の直前の文字列を調べる開始位置
				offset = tokenIndex + 1;

				// 現在の"@import"の後ろから次の"@import"フレーズを検索
				importIndex = text.indexOf("@import", importIndex + 7);
			}

			if (cssList.size() <= 0)
			{
				cssList = null;
			}
		}

		return cssList;
	}
}
