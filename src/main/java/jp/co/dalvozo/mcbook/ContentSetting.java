package jp.co.dalvozo.mcbook;

import android.graphics.Color;

/**
 * 表示環境を保持するクラス
 */
public class ContentSetting {

	/* デフォルト値 */
	private static final int FONT_SIZE = 120;
	/**
	 * These are the values a new instance starts with. set() and the setters replace them.
	 */
	private static final int LINE_FEED = 10;
	private static final int CHAR_FEED = 10;
	private static final int KANJI_FONT = 0;
	private static final int KANA_FONT = -1;
	private static final int TEXT_COLOR = Color.BLACK;
	private static final boolean NEGA = false;
	private static final int BACKGROUND = 0;
	private static final int DIRECTION = 1;
	private static final int AUTO_COLUMN = 1;
	private static final int RUBY = 1;
	private static final int PAGE_EFFECT = 1;
	private static final int WEB_SEARCH = 0;
	private static final int DISABLE_MIHIRAKI = 0;

	/** サイズ */
	private int fontSize = FONT_SIZE;
	/** 行間 */
	private int lineFeed = LINE_FEED;
	/** 字間 */
	private int charFeed = CHAR_FEED;
	/** 漢字フォント */
	private int kanjiFont = KANJI_FONT;
	/** 仮名フォント */
	private int kanaFont = KANA_FONT;
	/** 文字色 */
	private int textColor = TEXT_COLOR;
	/** 縦書き横書き指定 */
	private int direction = DIRECTION;
	/** ルビ出力設定 */
	private int ruby = RUBY;
	/** 自動段組み設定 */
	private int autoColumn = AUTO_COLUMN;
	/** 見開き禁止解除設定 */
	private int disableMihiraki = DISABLE_MIHIRAKI;
	/** 背景色 */
	private int background = BACKGROUND;
	/** ネガポジ反転設定 */
	private boolean nega = NEGA;
	/** ページ送り演出 */
	private int pageEffect = PAGE_EFFECT;
	/** WEB検索 */
	private int webSearch = WEB_SEARCH;

	/**
	 * 値設定
	 * @param	src	ContentSettingクラスインスタンス
	 * @return	（void）なし
	 */
	public void set(
		final ContentSetting src
	) {
		// Every field is copied here. A field added to this class must be added here and in
		// toString as well, or set() will leave it unchanged.
		this.fontSize        = src.fontSize;
		this.lineFeed        = src.lineFeed;
		this.charFeed        = src.charFeed;
		this.kanjiFont       = src.kanjiFont;
		this.kanaFont        = src.kanaFont;
		this.textColor       = src.textColor;
		this.direction       = src.direction;
		this.ruby            = src.ruby;
		this.autoColumn      = src.autoColumn;
		this.disableMihiraki = src.disableMihiraki;
		this.background      = src.background;
		this.nega            = src.nega;
		this.pageEffect      = src.pageEffect;
		this.webSearch       = src.webSearch;
	}

	/**
	 * サイズ設定
	 * @param	param	サイズ
	 * @return	（void）なし
	 */
	public void setFontSize(
		final int param
	) {
		// The value is stored as given, with no range check. The same holds for every setter
		// below.
		this.fontSize = param;
	}

	/**
	 * サイズ取得
	 * @param	なし
	 * @return	サイズ
	 */
	public int getFontSize() {
		return (this.fontSize);
	}

	/**
	 * 行間設定
	 * @param	param	行間
	 * @return	（void）なし
	 */
	public void setLineFeed(
		final int param
	) {
		this.lineFeed = param;
	}

	/**
	 * 行間取得
	 * @param	なし
	 * @return	行間
	 */
	public int getLineFeed() {
		return (this.lineFeed);
	}

	/**
	 * 字間設定
	 * @param	param	字間
	 * @return	（void）なし
	 */
	public void setCharFeed(
		final int param
	) {
		this.charFeed = param;
	}

	/**
	 * 字間取得
	 * @param	なし
	 * @return	字間
	 */
	public int getCharFeed() {
		return (this.charFeed);
	}

	/**
	 * 漢字フォント設定
	 * @param	param	漢字フォント
	 * @return	（void）なし
	 */
	public void setKanjiFont(
		final int param
	) {
		this.kanjiFont = param;
	}

	/**
	 * 漢字フォント取得
	 * @param	なし
	 * @return	漢字フォント
	 */
	public int getKanjiFont() {
		return (this.kanjiFont);
	}

	/**
	 * 仮名フォント設定
	 * @param	param	仮名フォント
	 * @return	（void）なし
	 */
	public void setKanaFont(
		final int param
	) {
		this.kanaFont = param;
	}

	/**
	 * 仮名フォント取得
	 * @param	なし
	 * @return	仮名フォント
	 */
	public int getKanaFont() {
		return (this.kanaFont);
	}

	/**
	 * 文字色設定
	 * @param	param	文字色
	 * @return	（void）なし
	 */
	public void setTextColor(
		final int param
	) {
		// The colour is kept as a packed ARGB int, as android.graphics.Color uses.
		this.textColor = param;
	}

	/**
	 * 文字色取得
	 * @param	なし
	 * @return	文字色
	 */
	public int getTextColor() {
		return (this.textColor);
	}

	/**
	 * 縦書き横書き指定設定
	 * @param	param	縦書き横書き指定
	 * @return	（void）なし
	 */
	public void setDirection(
		final int param
	) {
		this.direction = param;
	}

	/**
	 * 縦書き横書き指定取得
	 * @param	なし
	 * @return	縦書き横書き指定
	 */
	public int getDirection() {
		return (this.direction);
	}

	/**
	 * ルビ出力設定設定
	 * @param	param	ルビ出力設定
	 * @return	（void）なし
	 */
	public void setRuby(
		final int param
	) {
		this.ruby = param;
	}

	/**
	 * ルビ出力設定取得
	 * @param	なし
	 * @return	ルビ出力設定
	 */
	public int getRuby() {
		return (this.ruby);
	}

	/**
	 * 自動段組み設定
	 * @param	param	自動段組み
	 * @return	（void）なし
	 */
	public void setAutoColumn(
		final int param
	) {
		this.autoColumn = param;
	}

	/**
	 * 自動段組み取得
	 * @param	なし
	 * @return	自動段組み
	 */
	public int getAutoColumn() {
		return (this.autoColumn);
	}

	/**
	 * 見開き禁止解除設定設定
	 * @param	param	見開き禁止解除設定
	 * @return	（void）なし
	 */
	public void setDisableMihiraki(
		final int param
	) {
		this.disableMihiraki = param;
	}

	/**
	 * 見開き禁止解除設定取得
	 * @param	なし
	 * @return	見開き禁止解除設定
	 */
	public int getDisableMihiraki() {
		return (this.disableMihiraki);
	}

	/**
	 * 背景色設定
	 * @param	param	背景色
	 * @return	（void）なし
	 */
	public void setBackground(
		final int param
	) {
		this.background = param;
	}

	/**
	 * 背景色取得
	 * @param	なし
	 * @return	背景色
	 */
	public int getBackground() {
		return (this.background);
	}

	/**
	 * ネガポジ反転設定
	 * @param	param	ネガポジ反転設定
	 * @return	（void）なし
	 */
	public void setNega(
		final boolean param
	) {
		this.nega = param;
	}

	/**
	 * ネガポジ反転設定取得
	 * @param	なし
	 * @return	ネガポジ反転設定
	 */
	public boolean isNega() {
		return (this.nega);
	}

	/**
	 * ページ送り演出設定
	 * @param	param	ページ送り演出
	 * @return	（void）なし
	 */
	public void setPageEffect(
		final int param
	) {
		this.pageEffect = param;
	}

	/**
	 * ページ送り演出取得
	 * @param	なし
	 * @return	ページ送り演出
	 */
	public int getPageEffect() {
		return (this.pageEffect);
	}

	/**
	 * webサーチ設定
	 * @param	param	webサーチ
	 * @return	（void）なし
	 */
	public void setWebSearch(
		final int param
	) {
		this.webSearch = param;
	}

	/**
	 * webサーチ取得
	 * @param	なし
	 * @return	webサーチ
	 */
	public int getWebSearch() {
		return (this.webSearch);
	}

	/**
	 * このクラスのオブジェクトを文字列に変換する。
	 * @param	なし
	 * @return 文字列に変換されたこのクラスのオブジェクト
	 */
	@Override
	public String toString() {
		// Color is printed with %x, so the default Color.BLACK shows as ff000000. All other int
		// fields print in decimal.
		return String.format(
			"size=%d, lf=%d, cf=%d, kanji=%d, kana=%d, color=%x, dir=%d, ruby=%d, autocol=%d, disableMihiraki=%d, bg=%d, nega=%b, effect=%d, web=%d",
			this.fontSize,
			this.lineFeed,
			this.charFeed,
			this.kanjiFont,
			this.kanaFont,
			this.textColor,
			this.direction,
			this.ruby,
			this.autoColumn,
			this.disableMihiraki,
			this.background,
			this.nega,
			this.pageEffect,
			this.webSearch
			);
	}

}
