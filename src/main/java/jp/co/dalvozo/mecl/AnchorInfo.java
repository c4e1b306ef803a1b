package jp.co.dalvozo.mecl;

public class AnchorInfo {
	/**
	 * @brief 異常終了あるいは未サポート
	 */
	public static final int NO_SUPPORT = 0;

	/**
	 * @brief リンクラベル
	 */
	public static final int LABEL = 1;

	/**
	 * @brief ウェブリンク
	 */
	public static final int HTTP = 2;

	/**
	 * @brief メール送信
	 */
	public static final int EMAIL = 3;

	/**
	 * @brief 電話
	 */
	public static final int TEL = 4;

	/**
	 * @brief ショートメッセージ
	 */
	public static final int SMS = 5;

	/**
	 * @brief 音声・動画
	 */
	public static final int AUDIO = 6;

	/**
	 * @brief 注釈
	 */
	public static final int NOTE = 7;

	/**
	 * @brief アンカー属性(URL or Label or TEXT_POSITION(Text Position))
	 */
	private String attrText;

	/**
	 * @brief アンカー属性種別
	 */
	private int attrType;

	/**
	 * @brief アンカーテキストポジションNo
	 */
	private int textPos;

	/**
	 * @brief AnchorInfo要素数
	 */
	public static final int ANCHOR_INFO_MEMBER_NUM = 3;

	/**
	 * @brief テキスト→アンカーポイント属性
	 */
	public static final int TEXT_POSITION = 101;

	/**
	 * @brief コンストラクタ
	 * @param attrText URL or Label or TEXT_POSITION(Text Position)
	 * @param values [0]アンカー属性種別, [1]テキストポジション
	 */
	public AnchorInfo(String attrText, int[] values) {
		// values needs at least two entries: [0] is the attribute type, [1] the text position. A
		// shorter array throws ArrayIndexOutOfBoundsException; extra entries are ignored.
		this.attrText = attrText;
		// One of the type constants above, or TEXT_POSITION (101).
		this.attrType = values[0];
		this.textPos = values[1];
	}

	/**
	 * @brief アンカー属性取得
	 * @return URL or Label or TEXT_POSITION(Text Position)
	 */
	public String getAttrText() {
		return attrText;
	}

	/**
	 * @brief アンカー属性種別取得
	 * @return アンカー属性種別
	 */
	public int getAttrType() {
		return attrType;
	}

	/**
	 * @brief アンカーテキストポジションNo取得
	 * @return アンカーテキストポジションNo
	 */
	public int getTextPos() {
		return textPos;
	}
}
