package jp.co.dalvozo.mecl;

/**
 * <p>
 * ページスタイルのうち、見開きの情報についてのクラスです。
 * </p>
 */
public class SheetWPageInfo {
    /**
     * SheetInfo reads only this one int per page; the file names come from separate MeCL calls.
     */
    public static final int WPAGE_INFO_MEMBER_NUM   = 1;		// wpageの配置位置
    public static final int PLACE_ONE_PAGE          = 0;		// １ページの画像
    public static final int PLACE_MIHIRAKI_LEFT     = 1;	    // 左の見開き画像
    public static final int PLACE_MIHIRAKI_RIGHT    = 2;		// 右の見開き画像
    public static final int PLACE_MIHIRAKI          = 3;	 	// 見開き画像

	/**
	 * <p>
	 * 見開き画像の挿入位置を設定する。
	 * </p>
	 * <ul>
	 * <li>PLACE_ONE_PAGE: 1ページのときの表紙</li>
	 * <li>PLACE_MIHIRAKI_LEFT: 見開き表紙（左側）</li>
	 * <li>PLACE_MIHIRAKI_RIGHT: 見開き表紙（右側）</li>
	 * </ul>
	 */
    public int mPlaceWPage;

	/**
	 * <p>
	 * 見開き画像、もしくはMeCL指定のメイン画像パス
	 * </p>
	 */
	public String mSrcString;

	/**
	 * <p>
	 * 代替となる画像のパス
	 * </p>
	 */
	public String mSrc2String;

	/**
	 * <p>
	 * 従来
	 * </p>
	 */
    public SheetWPageInfo(int placeWPage, String aSrcString) {
        // This constructor leaves mSrc2String null, so getWPageFileName2 returns null for such
        // objects.
        mPlaceWPage = placeWPage;
        mSrcString = aSrcString;
    }

	/**
	 * <p>
	 * コンストラクタ
	 * </p>
	 */
    public SheetWPageInfo(int placeWPage, String aSrcString, String aSrcString2) {
    	mPlaceWPage = placeWPage;
    	mSrcString = aSrcString;
    	mSrc2String = aSrcString2;
    }

    /** 
	 * <p>
	 * ファイル名取得
	 * </p>
	 * 
	 * @return ファイル名
	 */
    public String getWPageFileName() {
    	 return (mSrcString);
    }

	/**
	 * <p>
	 * 代替画像のファイル名取得
	 * </p>
	 * 
	 * @return ファイル名
	 */
     public String getWPageFileName2() {
     	 // Null when the two-argument constructor was used.
     	 return (mSrc2String);
     }

    /**
	 * <p>
	 * １ページ、左、右、の配置情報
	 * </p>
	 * 
	 * @return 情報
	 */
     public int getPlaceWPage() {
    	 // The fields are public, so this returns whatever value was last assigned, not
    	 // necessarily the one passed to the constructor.
    	 return (mPlaceWPage);
     }
}
