package jp.co.dalvozo.mecl;

import android.graphics.Rect;

/**
 * Image placement on a sheet, in mil, plus optional caption line, rect, background and gaiji
 * records read from mecl during construction.
 */
public class SheetImgInfo {
	/**
	 * @brief ImgInfoを使用しない
	 */
	public static final int VIEW_MODE_SEPARATION = 0;

	/**
	 * @brief テキスト部分にIMG配置
	 */
	public static final int VIEW_MODE_INTEGRATION = 1;

	/**
	 * @brief 文字と同列にIMG配置
	 */
	public static final int VIEW_MODE_INLINE = 2;

	/**
	 * @brief IMG配置なし
	 */
	public static final int VIEW_POSITION_NONE = 0;

	/**
	 * @brief IMGを右に配置
	 */
	public static final int VIEW_POSITION_RIGHT = 1;

	/**
	 * @brief IMGを左に配置
	 */
	public static final int VIEW_POSITION_LEFT = 2;

	/**
	 * @brief IMG原図に合わせる(Resampling)
	 */
	public static final int FIT_MODE_NONE = 0;

	/**
	 * @brief ボックスのサイズにフィットさせる(Resampling)
	 */
	public static final int FIT_MODE_FULL = 1;

	/**
	 * @brief ボックスのサイズ以下に収める(Resampling)
	 */
	public static final int FIT_MODE_FULLIN = 2;

	/**
	 * @brief ボックスのサイズにフィットさせる(Resampling)
	 */
	public static final int FIT_MODE_FULLFIT = 3;

	/**
	 * @brief ページに合わせて表示(Resampling)
	 */
	public static final int FIT_MODE_PAGE = 4;

	/**
	 * @brief ページに収める(Resampling)
	 */
	public static final int FIT_MODE_PAGEIN = 5;

	/**
	 * @brief ページにぴったり表示(サイズ変更)
	 */
	public static final int FIT_MODE_PAGEFIT = 6;

	/**
	 * @brief ページ幅にぴったり表示(サイズ変更)
	 */
	public static final int FIT_MODE_LINEFIT = 7;

	/**
	 * @brief グループ分けしない
	 */
	public static final int GROUP_MODE_NONE = 0;

	/**
	 * @brief 縦横/横縦比率でグループ化
	 */
	public static final int GROUP_MODE_ASPECTRATIO = 1;

	/**
	 * @brief 画像解像度でグループ化
	 */
	public static final int GROUP_MODE_RESOLUTION = 2;

	/**
	 * @brief トランジション(つなぎ変え画像パターン)でグループ化
	 */
	public static final int GROUP_MODE_TRANSITION = 3;

	/**
	 * @brief 画像情報要素数
	 */
	public static final int IMG_INFO_MEMBER_NUM = 17;

	/**
	 * @brief MeCL
	 */
	private MeCL mecl = null;

	/**
	 * @brief 画像キャプション行数(0の時はキャプション無し)
	 */
	private int capLineCount = 0;

	/**
	 * @brief キャプション矩形数(0の時はキャプション無し)
	 */
	private int capRectCount = 0;

	/**
	 * @brief キャプション文字背景数(0の時はキャプション無し)
	 */
	private int capCharBgCount = 0;

	/**
	 * @brief 外字数(0の時はキャプション無し)
	 */
	private int capGaijiCount = 0;

	/**
	 * @brief キャプション文字列(プレーンテキスト)
	 */
	private String capString = null;

	/**
	 * @brief 画像キャプション行情報
	 */
	private SheetLineInfo[] lineInfos = null;

	/**
	 * @brief キャプション矩形情報
	 */
	private SheetRectInfo[] rectInfos = null;

	/**
	 * @brief キャプション文字背景情報
	 */
	private SheetBgInfo[] charBgInfos = null;

	/**
	 * @brief 外字情報
	 */
	private SheetGaijiInfo[] gaijiInfos = null;

	/**
	 * @brief 画像ファイル名
	 */
	private String imgFileName;

	/**
	 * @brief 所属文字テキストNo
	 */
	private int textNo;

	/**
	 * @brief 画像表示開始X座標(mil)
	 */
	private int imgX;

	/**
	 * @brief 画像表示開始Y座標(mil)
	 */
	private int imgY;

	/**
	 * @brief 画像表示幅(mil)
	 */
	private int imgWidth;

	/**
	 * @brief 画像表示高さ(mil)
	 */
	private int imgHeight;

	/**
	 * @brief 画像配置モード
	 */
	private int viewMode;

	/**
	 * @brief 画像拡張モード
	 */
	private int fitMode;

	/**
	 * @brief グループモード
	 */
	private int groupMode;

	/**
	 * @brief fitLarge属性(メディアクエリ)
	 */
	private int fitLarge;

	/**
	 *  @brief アンカーID
	 */
	private int anchorID;

	/**
	 * @brief キャプションブロック高さ(mil)
	 */
	private int capHeight;

	/**
	 * @brief キャプション文字列表示X座標(mil)
	 */
	private int capPosX;

	/**
	 * @brief キャプション文字列表示Y座標(mil)
	 */
	private int capPosY;

	/**
	 * @brief コンストラクタ
	 * @param sheetNo シートNo
	 * @param mecl MeCLオブジェクト
	 * @param imgFileName 画像ファイル名
	 * @param textNo テキストNo
	 * @param imgX 画像表示開始X座標(mil)
	 * @param imgY 画像表示開始Y座標(mil)
	 * @param imgWidth 画像表示幅(mil)
	 * @param imgHeight 画像表示高さ(mil)
	 * @param viewMode 画像配置モード
	 * @param fitMode 画像拡張モード
	 * @param groupMode グループモード
	 * @param fitLarge fitLarge属性(メディアクエリ)
	 * @param anchorID アンカーID
	 * @param capHeight キャプションブロック高さ(mil)
	 * @param capPosX キャプション開始X座標(mil)
	 * @param capPosY キャプション開始Y座標(mil)
	 * @param capLineCount キャプション行数(0の時はキャプション無し)
	 * @param capRectCount キャプション矩形数(0の時はキャプション無し)
	 * @param capCharBgCount キャプション文字背景数(0の時はキャプション無し)
	 * @param capGaijiCount キャプション外字数(0の時はキャプション無し)
	 * @param capString キャプション文字列(プレーンテキスト)
	 */
	public SheetImgInfo(int sheetNo, MeCL mecl, String imgFileName, int textNo, int imgX, int imgY,
			int imgWidth, int imgHeight, int viewMode, int fitMode, int groupMode, int fitLarge, int anchorID,
			int capHeight, int capPosX, int capPosY, int capLineCount, int capRectCount, int capCharBgCount, int capGaijiCount, String capString) {
		// mecl is used by the caption loading below, by getViewPosition and by the image getters,
		// so it must not be null for those.
		this.mecl = mecl;
		this.imgFileName = imgFileName;
		this.textNo = textNo;
		this.imgX = imgX;
		this.imgY = imgY;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
		this.viewMode = viewMode;
		this.fitMode = fitMode;
		this.groupMode = groupMode;
		this.fitLarge = fitLarge;
		this.anchorID = anchorID;
		this.capHeight = capHeight;
		this.capPosX = capPosX;
		this.capPosY = capPosY;

		this.capLineCount = capLineCount;
		this.capRectCount = capRectCount;
		this.capCharBgCount = capCharBgCount;
		this.capGaijiCount = capGaijiCount;
		this.capString = capString;

		// Each record kind is fetched as one flat int array sized count times stride: 9 for lines
		// and rects, 7 for backgrounds and gaiji. For example, 3 lines give 27 ints.
		if (this.capLineCount != 0) {
			int lineData[] = new int[this.capLineCount * 9];
			int ret = this.mecl.createLineInfo(sheetNo, lineData);
			// Parse only when createLineInfo returns 0. Any other result leaves lineInfos unset.
			if (ret == 0) {
				parseLines(lineData);
			}
		}
		if (this.capRectCount != 0) {
			int rectData[] = new int[this.capRectCount * 9];
			int ret = this.mecl.createRectInfo(sheetNo, rectData);
			if (ret == 0) {
				parseRects(rectData);
			}
		}
		if (this.capCharBgCount != 0) {
			int charBgData[] = new int[this.capCharBgCount * SheetBgInfo.BG_INFO_MEMBER_NUM];
			int ret = this.mecl.createCharBgInfo(sheetNo, charBgData);
			if (ret == 0) {
				parseCharBgs(charBgData);
			}
		}
		if (this.capGaijiCount != 0) {
			int gaijiData[] = new int[this.capGaijiCount * 7];
			int ret = this.mecl.createGaijiInfo(sheetNo, gaijiData);
			if (ret == 0) {
				parseGaiji(gaijiData);
			}
		}
	}

	/**
	 * @brief 所属文字テキストNo取得
	 * @return 所属文字テキストNo
	 */
	public int getTextNo() {
		return textNo;
	}

	/**
	 * @brief 画像矩形情報取得
	 * @return 画像矩形情報
	 */
	public Rect getImgRect() {
		// Converts origin plus size into edges. x 100, y 200, width 50, height 80 gives (100, 200,
		// 150, 280).
		return new Rect(imgX, imgY, imgX + imgWidth, imgY + imgHeight);
	}

	/**
	 * @brief 画像配置モード取得
	 * @return 画像配置モード
	 */
	public int getViewMode() {
		return viewMode;
	}

	/**
	 * @brief 画像拡張モード取得
	 * @return 画像拡張モード
	 */
	public int getFitMode() {
		return fitMode;
	}

	/**
	 * @brief グループ化モード取得
	 * @return グループ化モード
	 */
	public int getGroupMode() {
		return groupMode;
	}

	/**
	 * @brief fitLarge属性(メディアクエリ)取得
	 * @return fitLarge属性(メディアクエリ)
	 */
	public int getFitLarge() {
		return fitLarge;
	}

	/**
	 * @brief アンカーID取得
	 * @return アンカーID
	 */
	public int getAnchorID() {
		return anchorID;
	}

	/**
	 * @brief IMG配置取得
	 * @return IMG配置
	 */
	public int getViewPosition() {
		// Anything other than VIEW_MODE_INTEGRATION gives NONE. In integration mode the image goes
		// LEFT when its centre is left of the area's centre, otherwise RIGHT. With area width
		// 1000, x 300 and width 300, the centre is 450, which is under 500, so LEFT.
		int retPostion = VIEW_POSITION_RIGHT;

		if (getViewMode() != VIEW_MODE_INTEGRATION) {
			retPostion = VIEW_POSITION_NONE;
		} else {
			if (imgX + (imgWidth / 2) < this.mecl.getAreaWidth() / 2) {
				retPostion = VIEW_POSITION_LEFT;
			}
		}

		return retPostion;
	}

	/**
	 * @brief 画像ファイル名取得
	 * @return 画像ファイル名
	 */
	public String getImgFileName() {
		return imgFileName;
	}

	/**
	 * @brief キャプション取得
	 * @return キャプション
	 */
	public String getCapString() {
		return capString;
	}

	/**
	 * @brief イメージFILE取得
	 * @return イメージFILE
	 */
	public byte[] getImgFile() {
		// Index 0 of the group, whatever groupMode is.
		return getTransitionImgFile(0);
	}

	/**
	 * @brief トランジション枚数取得
	 * @return トランジション枚数(グループモードでない時、0を返す)
	 */
	public int getTransitionNum() {
		int num = 0;

		// Only the transition group mode asks mecl for a count; every other mode returns 0.
		if (groupMode == GROUP_MODE_TRANSITION) {
			num = this.mecl.getGroupImageCount(this.mecl.getDataSource(), imgFileName);
		}

		return num;
	}

	/**
	 * @brief 指定idxのイメージFILE取得
	 * @return 指定idxのイメージFILE
	 */
	public byte[] getTransitionImgFile(int idx) {
		byte[] file = null;

		// groupMode is passed through, so non-transition modes also resolve through getGroupImage.
		file = this.mecl.getGroupImage(this.mecl.getDataSource(), imgFileName, groupMode, idx);

		return file;
	}

	/**
	 * @brief キャプションブロック高さ(mil)取得
	 * @return キャプションブロック高さ(mil)[キャプションのない場合は、0を返す]
	 */
	public int getCapHeight() {
		return capHeight;
	}

	/**
	 * @brief キャプション開始X座標(mil)取得
	 * @return キャプション開始X座標(mil)
	 */
	public int getCapPosX() {
		return capPosX;
	}

	/**
	 * @brief キャプション開始Y座標(mil)取得
	 * @return キャプション開始Y座標(mil)
	 */
	public int getCapPosY() {
		return capPosY;
	}

	/**
	 * @brief キャプション行数取得
	 * @return キャプション行数[キャプションのない場合は、0を返す]
	 */
	public int getCapLineCount() {
		return capLineCount;
	}

	/**
	 * @brief 指定idx画像キャプション行情報取得
	 * @param idx インデックス
	 * @return 画像キャプション行情報
	 */
	public SheetLineInfo getCapLineInfo(int idx) {
		SheetLineInfo retInfo = null;

		// Only the upper bound is checked, so idx must not be negative.
		if (lineInfos != null && idx < capLineCount) {
			retInfo = lineInfos[idx];
		}

		return retInfo;
	}

	/**
	 * @brief 画像キャプション矩形数取得
	 * @return 画像キャプション矩形数[キャプションのない場合は、0を返す]
	 */
	public int getCapRectCount() {
		return capRectCount;
	}

	/**
	 * @brief 指定idx画像キャプション矩形情報取得
	 * @param idx インデックス
	 * @return 画像キャプション矩形情報
	 */
	public SheetRectInfo getCapRectInfo(int idx) {
		SheetRectInfo retInfo = null;

		if (idx < capRectCount) {
			retInfo = rectInfos[idx];
		}

		return retInfo;
	}

	/**
	 * @brief 画像キャプション文字背景数取得
	 * @return 画像キャプション文字背景数[キャプションのない場合は、0を返す]
	 */
	public int getCapCharBgCount() {
		return capCharBgCount;
	}

	/**
	 * @brief 指定idx画像キャプション文字背景情報取得
	 * @param idx インデックス
	 * @return 画像キャプション文字背景情報
	 */
	public SheetBgInfo getCapCharBgInfo(int idx) {
		SheetBgInfo retInfo = null;

		if (idx < capCharBgCount) {
			retInfo = charBgInfos[idx];
		}

		return retInfo;
	}

	/**
	 * @brief 画像キャプション外字数取得
	 * @return 画像キャプション外字数[キャプションのない場合は、0を返す]
	 */
	public int getCapGaijiCount() {
		return capGaijiCount;
	}

	/**
	 * @brief 指定idx画像キャプション外字情報取得
	 * @param idx インデックス
	 * @return 画像キャプション外字情報
	 */
	public SheetGaijiInfo getCapGaijiInfo(int idx) {
		SheetGaijiInfo retInfo = null;

		if (idx < capGaijiCount) {
			retInfo = gaijiInfos[idx];
		}

		return retInfo;
	}

	/**
	 * @brief SheetLineInfo生成(lineData解析→SheetLineInfo)
	 * @param lineData MeCLから取得したデータ
	 * @return 生成成功TRUE
	 */
	private boolean parseLines(int lineData[]) {

		boolean ret = false;

		int i = 0, idx = 0;

		// Null data or a zero count leaves no line array and still reports success.
		if (lineData == null) {
			lineInfos = null;
			return true;
		}

		if (capLineCount == 0) {
			lineInfos = null;
			return true;
		}

		lineInfos = new SheetLineInfo[capLineCount];

		if (lineInfos != null) {
			for (i = 0; i < capLineCount; i++) {
				// Java evaluates arguments left to right, so the idx++ calls take nine consecutive
				// ints in order. Record i starts at i * 9.
				lineInfos[i] = new SheetLineInfo(lineData[idx++],
						lineData[idx++], lineData[idx++], lineData[idx++],
						lineData[idx++], lineData[idx++], lineData[idx++],
						lineData[idx++], lineData[idx++]);
				if (lineInfos[i] == null) {
					return false;
				}
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * @brief SheetRectInfo生成(rectData解析→SheetRectInfo)
	 * @param rectData MeCLから取得したデータ
	 * @return 生成成功TRUE
	 */
	private boolean parseRects(int rectData[]) {

		boolean ret = false;

		int i = 0, idx = 0;

		// Cleared before the checks, so an early return leaves no array from a previous call.
		rectInfos = null;

		if (rectData == null) {
			return true;
		}

		if (capRectCount == 0) {
			return true;
		}

		rectInfos = new SheetRectInfo[capRectCount];

		if (rectInfos != null) {
			for (i = 0; i < capRectCount; i++) {
				rectInfos[i] = new SheetRectInfo(rectData[idx++],
						rectData[idx++], rectData[idx++], rectData[idx++],
						rectData[idx++], rectData[idx++], rectData[idx++],
						rectData[idx++], rectData[idx++]);
				if (rectInfos[i] == null) {
					return false;
				}
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * @brief SheetBgInfo生成(int→SheetBgInfo)
	 * @param charBgData MeCLから取得したデータ
	 * @return 生成成功TRUE
	 */
	private boolean parseCharBgs(int charBgData[]) {

		boolean ret = false;

		int i = 0, idx = 0;

		charBgInfos = null;

		if (charBgData == null) {
			return true;
		}

		if (capCharBgCount == 0) {
			return true;
		}

		charBgInfos = new SheetBgInfo[capCharBgCount];

		if (charBgInfos != null) {
			for (i = 0; i < capCharBgCount; i++) {
				// The seven ints map in order to textNo, left, top, right, bottom, color and
				// alpha. Record i starts at i * 7.
				charBgInfos[i] = new SheetBgInfo(charBgData[idx++],
						charBgData[idx++], charBgData[idx++],
						charBgData[idx++], charBgData[idx++],
						charBgData[idx++], charBgData[idx++]);
				if (charBgInfos[i] == null) {
					return false;
				}
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * @brief SheetGaijiInfo生成(int→SheetGaijiInfo)
	 * @param gaijiData MeCLから取得したデータ
	 * @return 生成成功TRUE
	 */
	private boolean parseGaiji(int gaijiData[]) {

		boolean ret = false;

		int i = 0, idx = 0;

		gaijiInfos = null;

		if (gaijiData == null) {
			return true;
		}

		if (capGaijiCount == 0) {
			return true;
		}

		gaijiInfos = new SheetGaijiInfo[capGaijiCount];

		if (gaijiInfos != null) {
			for (i = 0; i < capGaijiCount; i++) {

				// The file name is looked up by record index i, so the i-th name pairs with the
				// i-th seven-int record.
				String fileName = this.mecl.getGaijiFileName(i);

				gaijiInfos[i] = new SheetGaijiInfo(this.mecl, fileName,
						gaijiData[idx++], gaijiData[idx++], gaijiData[idx++],
						gaijiData[idx++], gaijiData[idx++], gaijiData[idx++],
						gaijiData[idx++]);
				if (gaijiInfos[i] == null) {
					return false;
				}
			}
			ret = true;
		}

		return ret;
	}

}
