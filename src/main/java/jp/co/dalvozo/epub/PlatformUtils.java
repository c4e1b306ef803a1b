package jp.co.dalvozo.epub;

import android.util.Xml;

/**
 * Logの出力などAndroid OSプラットフォーム固有の処理を集めたクラス
 *
 */
final class PlatformUtils
{
	/**
	 * RELAXEDモードを示すフラグ
	 */
	public static final String RELAXED_FEATURE = Xml.FEATURE_RELAXED;

	/**
	 * Android標準のログ出力
	 *
	 */
	public static class Log
	{
		/**
		 * Androidのログ出力(debugレベル)
		 * @param tag TAG文字列
		 * @param text ログ文字列
		 */
		public static int d(String tag, String text)
		{
			// Each method hands its arguments straight to android.util.Log and returns its result.
			return android.util.Log.d(tag, text);
		}

		/**
		 * Androidのログ出力(debugレベル)
		 * @param tag TAG文字列
		 * @param text ログ文字列
		 * @param throwable 例外クラス
		 */
		public static int d(String tag, String text, Throwable throwable)
		{
			return android.util.Log.d(tag, text, throwable);
		}

		/**
		 * Androidのログ出力(errorレベル)
		 * @param tag TAG文字列
		 * @param text ログ文字列
		 */
		public static int e(String tag, String text)
		{
			return android.util.Log.e(tag, text);
		}
	}
}
