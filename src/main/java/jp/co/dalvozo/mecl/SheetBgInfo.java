package jp.co.dalvozo.mecl;

/**
 * BG_INFO_MEMBER_NUM matches the seven int constructor parameters. SheetImgInfo uses it as the
 * stride when it unpacks flat background data.
 */
public class SheetBgInfo {
	/**
	 * @brief 文字背景情報要素数
	 */
	public static final int BG_INFO_MEMBER_NUM = 7;
	
	/**
	 * @brief 所属文字テキストNo
	 */
	private int textNo;
	
	/**
	 * @brief 文字背景の左端座標
	 */
	private int left;
	
	/**
	 * @brief 文字背景の上端座標
	 */
	private int top;
	
	/**
	 * @brief 文字背景の右端座標
	 */
	private int right;
	
	/**
	 * @brief 文字背景の下端座標
	 */
	private int bottom;
	
	/**
	 * @brief 文字背景色設定(装飾などの色設定)
	 */
	private int bgColor;

	/**
	 * @brief コンストラクタ
	 * @param textNo テキストNo
	 * @param left 左端座標
	 * @param top 上端座標
	 * @param right 右端座標
	 * @param bottom 下端座標
	 * @param color 色
	 * @param alpha アルファ値(1000基準)
	 */
	public SheetBgInfo(int textNo, int left, int top, int right, int bottom, int color,
			int alpha) {
		this.textNo = textNo;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		// alpha is on a 0 to 1000 scale and is mapped to 0 to 255 in the top byte. For example,
		// 500 gives 127, or 0x7F000000. color is ORed in, so it should only use the low 24 bits.
		this.bgColor = ((alpha * 255 / 1000) << 24) | color;
	}

	/**
	 * @brief 所属文字テキストNo取得
	 * @return 所属文字テキストNo
	 */
	public int getTextNo() {
		return textNo;
	}

	/**
	 * @brief 文字背景の左端座標取得
	 * @return 文字背景の左端座標
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * @brief 文字背景の上端座標取得
	 * @return 文字背景の上端座標
	 */
	public int getTop() {
		return top;
	}

	/**
	 * @brief 文字背景の右端座標取得
	 * @return 文字背景の右端座標
	 */
	public int getRight() {
		return right;
	}

	/**
	 * @brief 文字背景の下端座標取得
	 * @return 文字背景の下端座標
	 */
	public int getBottom() {
		return bottom;
	}

	/**
	 * @brief 文字背景色設定取得
	 * @return 文字背景色設定
	 */
	public int getBgColor() {
		return bgColor;
	}

}
