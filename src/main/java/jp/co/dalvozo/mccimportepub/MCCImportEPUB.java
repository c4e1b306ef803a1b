/*
 * Java front end over a native EPUB import library, built around two handles. open starts the
 * import session and also opens an MCCConvMeCLtoV2 converter, succeeding only if both open, and
 * close ends both. A separate bookform handle from newBookform, freed by releaseBookform, feeds
 * preProc, the bookform accessors and the convMeCLtoV2 conversions. preProc, convTag and
 * paragBreak pack status objects into int arrays, and preProc and convTag copy results back from
 * them. getFontList and getErrorInfo call native twice: once with null arrays to learn the count,
 * then with arrays of that size.
 */
package jp.co.dalvozo.mccimportepub;

import java.io.UnsupportedEncodingException;

public class MCCImportEPUB
{
	/** @name 戻り値 */
	//@{
	//! 成功(メッセージなし)
	public static final int	MECL_SUCCESS = 1;
	//@}

	/** @name スプレッド左右位置定数 */
	//@{
	public static final int	MCCIMPEPUB_SPREAD_NONE	= 0;
	public static final int MCCIMPEPUB_SPREAD_LEFT	= 1;
	public static final int MCCIMPEPUB_SPREAD_RIGHT	= 2;
	//@}

	/** @name 禁則処理ガイド種類 */
	//@{
	public static final int	MCCIMPEPUB_DEPENDGUIDE_NONE		= 0;
	public static final int	MCCIMPEPUB_DEPENDGUIDE_EBPAJ	= 1;
	public static final int	MCCIMPEPUB_DEPENDGUIDE_MCBOOK	= 2;
	//@}

	/** @name 縦中横用制御タグ種類 */
	//@{
	//! 縦中横有効
	public static final int	MCCIMPEPUB_TAGSUP_OPEN			= 1;
	//! 段落テキスト内に漢字・半角数字が存在する場合だけ縦中横有効
	public static final int	MCCIMPEPUB_TAGSUP_EXISTCHAR		= 2;
	//@}

	private int	handle = 0;
	/**
	 * Zero until newBookform succeeds and again after releaseBookform; the methods that pass it do
	 * not check it first.
	 */
	private int	bookformHandle = 0;

	/**
	 * Both start at zero, nothing in this class changes them, and they are passed as the mode to
	 * updateParagStyles and updateCharStyles.
	 */
	private int	paragStyleMode = 0;
	private int	charStyleMode = 0;

	/**
	 * Created in the constructor, so open and close can call it without a null check.
	 */
	private MCCConvMeCLtoV2 convMeCL = null;

	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("mccimportepub");
	}

	public MCCImportEPUB()
	{
		convMeCL = new MCCConvMeCLtoV2();
	}

	//! 使用開始
	public boolean open(MCCImportEPUBOption opt)
	{
		// A second open on an open instance returns false and leaves both sessions untouched.
		if(handle == 0) {
			int[] options = null;
			if( null != opt ) {
				// Layout is [0] dpi and [1] flag bits, with 0x0001 set when unknown fonts are
				// ignored; a null opt passes a null array instead.
				options = new int[2];
				options[0] = opt.getDpi();
				options[1] = (opt.isIgnoreUnknownFont()? 0x0001: 0x0000);
			}
			handle = nativeOpen(options);
			if( handle != 0 ) {
				if( convMeCL.open() ) {
					return true;
				} else {
					// If the converter fails, close releases the import handle just obtained, so
					// no half-open state remains; its convMeCL.close call does nothing because the
					// converter handle is still zero.
					close();
				}
			}
		}
		return false;
	}

	//! 使用終了
	public void close() {
		if(handle != 0) {
			nativeClose(handle);
			handle = 0;

			// The converter is closed only when this instance held an import handle.
			convMeCL.close();
		}
	}

	//! ユーザー指定する CSS を設定します
	public int setCSS(String css) {
		return nativeSetCSS(handle, css);
	}

	//! 事前の文字列調整を実行します
	public String preProc(String utf8, MCCImportEPUBStrPair[] strPairArray, MCCImportEPUBPreProcStatus status, int transOption)
	{
		String retStr = "";

		// Slots 0 to 9 carry inputs, with booleans sent as 1 or 0. After the call, slot 1
		// (internal state) and slot 10 (the return value) are read back. Slot 10 is never written
		// beforehand, so it starts at 0.
		int[] info = new int[11];
		info[ 0] = bookformHandle;
		info[ 1] = status.getInternal();
		info[ 2] = (status.isFirstPage()? 0x0001: 0x0000);
		info[ 3] = (status.isImagePage()? 0x0001: 0x0000);
		info[ 4] = status.getSpreadPosition();
		info[ 5] = (status.isStartProc()? 0x0001: 0x0000);
		info[ 6] = (status.isDependFirstPage()? 0x0001: 0x0000);
		info[ 7] = (status.isSpreadNoneToOdd()? 0x0001: 0x0000);
		info[ 8] = status.getLang();
		info[ 9] = status.getDependGuide();

		String[] strParams = null;
		// Each pair becomes two adjacent entries, so pairs (a,b),(c,d) give [a,b,c,d]; a null
		// array is passed on as null.
		if( null != strPairArray ) {
			strParams = new String[strPairArray.length*2];
			for( int i = 0; i < strPairArray.length; i++ ) {
				strParams[2*i  ] = strPairArray[i].getStr1();
				strParams[2*i+1] = strPairArray[i].getStr2();
			}
		}

		retStr = nativePreProc(handle, utf8, strParams, info, transOption);

		// Only the internal state and the return value go back into status; the other status
		// fields are not updated.
		status.setInternal(info[1]);
		status.setReturnValue(info[10]);

		return retStr;
	}

	public String convTag(String nodeTag, MCCImportEPUBStrPair[] strPairArray, MCCImportEPUBStatus status, int transOption)
	{
		String newTag = "";

		// Slots 0 to 6 carry status in. All eight slots are read back after the call, and slot 7
		// holds the return value.
		int[] info = new int[8];
		info[0] = (status.isSkip()? 0x0001: 0x0000);
		info[1] = (status.isPreForm()? 0x0001: 0x0000);
		info[2] = (status.isParagTop()? 0x0001: 0x0000);
		info[3] = (status.isLineBreak()? 0x0001: 0x0000);
		info[4] = (status.isNeedBreak()? 0x0001: 0x0000);
		info[5] = (status.isHashira()? 0x0001: 0x0000);
		info[6] = status.getLiveWhiteSpace();

		String[] strParams = null;
		if( null != strPairArray ) {
			strParams = new String[strPairArray.length*2];
			for( int i = 0; i < strPairArray.length; i++ ) {
				strParams[2*i  ] = strPairArray[i].getStr1();
				strParams[2*i+1] = strPairArray[i].getStr2();
			}
		}

		newTag = nativeConvTag(handle, nodeTag, strParams, info, transOption);

		status.setSkip(info[0] != 0x0000);
		status.setPreForm(info[1] != 0x0000);
		status.setParagTop(info[2] != 0x0000);
		status.setLineBreak(info[3] != 0x0000);
		status.setNeedBreak(info[4] != 0x0000);
		status.setHashira(info[5] != 0x0000);
		status.setLiveWhiteSpace(info[6]);
		status.setReturnValue(info[7]);

		return newTag;
	}

	public String paragBreak(MCCImportEPUBStatus status) {
		String newStr = "";

		// Packed the same way as in convTag, but nothing from info is copied back, so status is
		// read here and not updated.
		int[] info = new int[8];
		info[0] = (status.isSkip()? 0x0001: 0x0000);
		info[1] = (status.isPreForm()? 0x0001: 0x0000);
		info[2] = (status.isParagTop()? 0x0001: 0x0000);
		info[3] = (status.isLineBreak()? 0x0001: 0x0000);
		info[4] = (status.isNeedBreak()? 0x0001: 0x0000);
		info[5] = (status.isHashira()? 0x0001: 0x0000);
		info[6] = status.getLiveWhiteSpace();

		newStr = nativeParagBreak(handle, info);

		return newStr;
	}

	//! フォント一覧を取得します(フォントファイル名とフォントIDのペアの配列)
	public MCCImportEPUBFontInfo[] getFontList()
	{
		MCCImportEPUBFontInfo[] fontInfos = null;
		// The null arrays make this call only report the count. A count of zero or less returns
		// null rather than an empty array.
		int num = nativeGetFontList(handle, null, null);
		if(num > 0) {
			String[] fontFileNames = new String[num];
			int[] fontIDs = new int[num];
			// The result length comes from this second count, not the first.
			num = nativeGetFontList(handle, fontFileNames, fontIDs);
			fontInfos = new MCCImportEPUBFontInfo[num];
			for(int i=0; i<num; i++) {
				fontInfos[i] = new MCCImportEPUBFontInfo(fontFileNames[i], fontIDs[i]);
			}
		}
        return fontInfos;
	}

	//! 段落スタイルを更新します
	public int updateParagStyles() {
		return nativeUpdateParagStyles(handle, paragStyleMode);
	}

	//! 文字スタイルを更新します
	public int updateCharStyles() {
		return nativeUpdateCharStyles(handle, charStyleMode);
	}

	//! 表示設定を V2 形式に変換して返します
	public String convMeCLtoV2ViewSetting(int flag)
	{
		return convMeCL.getViewSetting(bookformHandle, flag);
	}

	public String convMeCLtoV2FormSetting()
	{
		return convMeCL.getFormSetting(bookformHandle);
	}

	public String convMeCLtoV2CompSetting()
	{
		return convMeCL.getCompSetting(bookformHandle);
	}

	public String convMeCLtoV2ParagStyle()
	{
		// The two style conversions also pass this instance's import handle; the other conversions
		// pass only bookformHandle.
		return convMeCL.getParagStyle(handle, bookformHandle);
	}

	public String convMeCLtoV2CharStyle()
	{
		return convMeCL.getCharStyle(handle, bookformHandle);
	}

	public int meclUtilCheckImageOnly(String str) {
		return nativeMeCLUtilCheckImageOnly(str);
	}

	public int mccUtilAnalyzeLangCode(String code) {
		return nativeMCCUtilAnalyzeLangCode(code);
	}

	//! 構造体を新規生成
	public boolean newBookform()
	{
		// This replaces any earlier handle without releasing it; releaseBookform is the only place
		// a bookform is freed.
		bookformHandle = nativeNewBookform();
		if( bookformHandle != 0 ) {
			return true;
		}
		return false;
	}

	//! 構造体を開放
	public void releaseBookform()
	{
		if( bookformHandle != 0 ) {
			nativeReleaseBookform(bookformHandle);
			bookformHandle = 0;
		}
	}

	public void setBookformDirection(int dir)
	{
		nativeSetBookformDirection(bookformHandle, dir);
	}

	public int getDanNum()
	{
		return nativeGetDanNum(bookformHandle);
	}

	//! 返されたエラー/警告情報を列挙して、配列として返します
	public MCCImportEPUBErrorInfo[] getErrorInfo() {
		MCCImportEPUBErrorInfo[] errors = null;

		// This uses the same count-then-fill pattern as getFontList. The native method is static,
		// so the handle is passed in explicitly.
		int num = nativeGetErrorInfo(handle, null, null, null);
		if( num > 0 ) {
			int[] codes = new int[num];
			int[] details = new int[num];
			String[] sups = new String[num];

			num = nativeGetErrorInfo(handle, codes, details, sups);

			errors = new MCCImportEPUBErrorInfo[num];
			for( int i = 0; i <  errors.length; i++ ) {
				errors[i] = new MCCImportEPUBErrorInfo(codes[i], details[i], sups[i]);
			}
		}

		return errors;
	}

	//! Da2 ファイルをバイナリデータで取得します
	public static byte[] readDa2FileBytes(String path) {
		byte[] bytes = null;
		try {
			// The path goes to native code as UTF-8 bytes. Every Java platform must support UTF-8,
			// so the catch is not expected to run; only then would bytes stay null here.
			bytes = nativeReadDa2FileBytes(path.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// 発生しない
		}
		return bytes;
	}


	// native methods
	private native int nativeOpen(int[] options);

	private native void nativeClose(int handle);

	private native int nativeSetCSS(int handle, String css);
	private native String nativePreProc(int handle, String utf8, String[] strParams, int[] info, int transOption);
	private native String nativeConvTag(int handle, String nodeTag, String[] strParams, int[] info, int transOption);
	private native String nativeParagBreak(int handle, int[] info);
	private native int nativeGetFontList(int handle, String[] fontFileNames, int[] fontIDs);
	private native int nativeUpdateParagStyles(int handle, int mode);
	private native int nativeUpdateCharStyles(int handle, int mode);
	private native int nativeMeCLUtilCheckImageOnly(String str);
	private native int nativeMCCUtilAnalyzeLangCode(String unicode);
	private native int nativeNewBookform();
	private native void nativeReleaseBookform(int bookformHandle);
	private native void nativeSetBookformDirection(int bookformHandle, int dir);
	private native int nativeGetDanNum(int bookformHandle);
	private static native int nativeGetErrorInfo(int handle, int[] codes, int[] details, String[] sups);
	protected static native int nativeMFSaveFileFromFile(String src, String dst, int cp);
	private static native byte[] nativeReadDa2FileBytes(byte[] src);
}
