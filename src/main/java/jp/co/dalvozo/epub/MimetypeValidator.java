/*
 * Checks that an EPUB zip holds a "mimetype" entry whose trimmed text begins with
 * "application/epub+zip". validate returns false on cancellation, throws when readMimetype yields
 * null and otherwise returns true; readMimetype throws on other content and wraps IOException in
 * Exception.
 */
package jp.co.dalvozo.epub;

import java.io.IOException;

/**
 * EPUBファイルのmimetype判定
 *
 */
final class MimetypeValidator
{
	private final EPUBConverter converter;

	public MimetypeValidator(EPUBConverter converter)
	{
		this.converter = converter;
	}

	/**
	 * EPUBファイルのmimetype判定を行う
	 * mimetypeファイルの存在条件とその内容から判定する
	 *
	 * @param zipFilePath EPUBファイルのファイルパス
	 * @return 判定の結果問題無ければ本メソッドは戻り値真を返却する
	 * @throws Exception
	 */
	public final boolean validate(String zipFilePath) throws Exception
	{
		if (converter.isTaskCancelled())
		{
			return false;
		}

		String mimetypeText = readMimetype(zipFilePath, "mimetype");

		if (converter.isTaskCancelled())
		{
			return false;
		}

		// readMimetype returns null only when readZipText does.
		if (mimetypeText == null)
		{
			throw new Exception(String.format("Analysis error of EPUB file. - [%s]",
					"invalid mimetype."));
		}

		return true;
	}

	/**
	 * EPUBファイル(ZIPファイル)における"mimetype"ファイルの読み取りを行う
	 * ただし、読み取れない場合は戻り値NULLとする
	 *
	 * @param zipFilePath EPUBファイルのパス
	 * @param fileName mimetypeファイルの名称
	 * @return mimetypeファイル内の文字列
	 * @throws Exception
	 */
	private static String readMimetype(String zipFilePath, String fileName) throws Exception
	{
		String text = null;

		try
		{
			text = EPUBFileUtil.readZipText(zipFilePath, fileName);

			if (text != null)
			{
				// Trimming first lets a trailing newline or leading space pass the prefix check.
				text = text.trim();
				if (!text.startsWith("application/epub+zip"))
				{
					throw new Exception(String.format("Invalid EPUB mimetype. - [%s]", text));
				}
			}
		}
		catch (IOException e)
		{
			throw new Exception(e);
		}

		return text;
	}

	@Override
	public final String toString()
	{
		StringBuilder info = new StringBuilder();

		// The result is always an empty string.
		info.append("");

		return info.toString().trim();
	}
}
