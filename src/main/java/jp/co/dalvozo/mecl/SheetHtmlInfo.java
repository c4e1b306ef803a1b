package jp.co.dalvozo.mecl;

public class SheetHtmlInfo {
	/**
	 * @brief HTML情報要素数
	 */
	public static final int HTML_INFO_MEMBER_NUM = 1;

	/**
	 * @brief HTMLソース文字列
	 */
	private String srcString;

	/**
	 * @brief 配置ページ数
	 */
	private int placeWPage;

	/**
	 * @brief コンストラクタ
	 * @param placeWPage 配置ページ数
	 */
	public SheetHtmlInfo(int placeWPage) {
		// Only placeWPage is set. srcString is never assigned here, so getSrcString returns null.
		this.placeWPage = placeWPage;
	}

	/**
	 * @brief HTMLソース文字列取得
	 * @return HTMLソース文字列
	 */
	public String getSrcString() {
		return srcString;
	}

	/**
	 * @brief 配置ページ数取得
	 * @return 配置ページ数
	 */
	public int getPlaceWPage() {
		return placeWPage;
	}

}
