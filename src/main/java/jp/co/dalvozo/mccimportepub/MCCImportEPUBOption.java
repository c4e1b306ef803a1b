package jp.co.dalvozo.mccimportepub;

/**
 * MCCImportEPUBOption
 *
 * MCCImportEPUB クラスの open メソッド引数の構造体
 *
 */
public class MCCImportEPUBOption
{
	/**
	 * Sent unchanged as options[0] to native open; no range check is done here.
	 */
	private int		dpi;
	private boolean	ignoreUnknownFont;

	/**
	 * @name コンストラクタ
	 */
	//@{
	//! デフォルトコンストラクタ
	public MCCImportEPUBOption() {
		// メンバ変数の初期化
		dpi = 160;
		// These defaults apply only when an option object is passed. open(null) sends no options
		// array at all.
		ignoreUnknownFont = true;
	}

	//! パラメータを指定する拡張コンストラクタ
	/*!
	@param		dpi					DPI
	@param		ignoreUnknownFont	未知のフォントを無視するか
	*/
	public MCCImportEPUBOption(int dpi, boolean ignoreUnknownFont)
	{
		setDpi(dpi);
		setIgnoreUnknownFont(ignoreUnknownFont);
	}
	//@}


	/**
	 * @name ゲッター/セッター
	 */

	//@{

	/**
	 * 解像度 DPI を取得します
	 * @return			解像度 DPI
	 */
	public int getDpi()
	{
		return dpi;
	}
	/**
	 * 解像度 DPI を設定します
	 * @param [in] dpi	解像度 DPI
	 */
	public void setDpi(int dpi)
	{
		this.dpi = dpi;
	}

	/**
	 * 未知のフォントを無視するかを取得します
	 * @return			未知のフォントを無視する場合は "true" 、しない場合は "false"
	 */
	public boolean isIgnoreUnknownFont()
	{
		return ignoreUnknownFont;
	}
	/**
	 * 未知のフォントを無視するかを設定します
	 * @param [in] ignoreUnknownFont	未知のフォントを無視する場合は "true" 、しない場合は "false"
	 */
	public void setIgnoreUnknownFont(boolean ignoreUnknownFont)
	{
		this.ignoreUnknownFont = ignoreUnknownFont;
	}

	//@}
};
