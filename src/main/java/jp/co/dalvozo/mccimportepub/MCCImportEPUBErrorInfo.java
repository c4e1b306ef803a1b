/*
 * Holds one error or warning record (code, detail code and an extra string) as built by
 * MCCImportEPUB.getErrorInfo, and turns it into a message. code is the category: -1 to -3 are
 * errors and 1 to 3 are warnings. detail picks a fixed message when it matches one of the private
 * ECCRET constants, and otherwise a generic category text with detail in hex. isError looks only
 * at code.
 */
package jp.co.dalvozo.mccimportepub;

/**
 * The detail constants are a base plus an offset: CSS errors from 0xa0000000, CSS warnings from
 * 0x20000000 and XHTML warnings from 0x30000000. Within CSS errors, steps of 0x10000 group the
 * selector kinds, so ECCRET_CSS_E_PCLS_KAKKO is 0xa0000000 + 0x40004 = 0xa0040004. The error base
 * is a negative int, which the switch compares exactly as written.
 */
public class MCCImportEPUBErrorInfo {

	////////////////////////////////////////////////////////////////////////////
	// CSSパース時のみ使用されるエラーコード
	////////////////////////////////////////////////////////////////////////////
	// CSSパース時エラー
	private final static int	ECCRET_CSSALL_E_BASE	= 0xa0000000;
	// CSSパース時警告
	private final static int	ECCRET_CSSALL_W_BASE	= 0x20000000;
	// XHTML変換時警告
	private final static int	ECCRET_XHTMLALL_W_BASE	= 0x30000000;

	// 警告
	// 不明な属性名の属性セレクタ
	private final static int	ECCRET_CSS_W_UNKNOWNATTR		= ECCRET_CSSALL_W_BASE + 0x0001;
	// 不明な CSS プロパティ指定
	private final static int	ECCRET_CSS_W_UNKNOWNPROP		= ECCRET_CSSALL_W_BASE + 0x0002;
	// 不明な CSS 値指定
	private final static int	ECCRET_CSS_W_UNKNOWNVALUE		= ECCRET_CSSALL_W_BASE + 0x0003;
	// 対応していない種類の属性セレクタ
	private final static int	ECCRET_CSS_W_ATTRNOTSUPPORT	= ECCRET_CSSALL_W_BASE + 0x10001;
	// 疑似クラスセレクタには対応していません
	private final static int	ECCRET_CSS_W_PSEUDOCLASS		= ECCRET_CSSALL_W_BASE + 0x10002;
	// 疑似要素セレクタには対応していません
	private final static int	ECCRET_CSS_W_PSEUDOELEMENT		= ECCRET_CSSALL_W_BASE + 0x10003;

	// 不明な XHTML tag
	private final static int	ECCRET_XHTML_W_UNKNOWNTAG		= ECCRET_XHTMLALL_W_BASE + 0x0001;
	// 文字に対する回り込みはできません
	private final static int	ECCRET_XHTML_W_NOCFG			= ECCRET_XHTMLALL_W_BASE + 0x10001;

	// エラー
	// 構文が正しくありません
	private final static int	ECCRET_CSS_E_INVALIDSYNTAX	= ECCRET_CSSALL_E_BASE + 0x0000;

	// 記述誤り(セレクタの宣言がないまま、親子関係、複数セレクタ、ブロック開始が指定されています)
	private final static int ECCRET_CSS_E_DECLARATION				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x0001);
	// セレクタが正しく表記されていません
	private final static int ECCRET_CSS_E_SELECTOR					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x0002);
	// 不明なセレクタタイプの指定
	private final static int ECCRET_CSS_E_SELECTORTYPE				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x0003);
	// セレクタの結合方法が正しくありません
	private final static int ECCRET_CSS_E_COMBINATOR				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x0004);

	// ID セレクタの記述が正しくありません(ID の指定がありません)
	private final static int ECCRET_CSS_E_ID_NONE					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x10001);
	// ID セレクタの記述が正しくありません(ID の指定がなく、セレクタタイプの記述が連続しています)
	private final static int ECCRET_CSS_E_ID_DOUBLE					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x10002);

	// クラスセレクタの記述が正しくありません(クラス名の指定がありません)
	private final static int ECCRET_CSS_E_CLASS_NONE				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x20001);
	// クラスセレクタの記述が正しくありません(クラス名の指定がなく、セレクタタイプの記述が連続しています)
	private final static int ECCRET_CSS_E_CLASS_DOUBLE				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x20002);

	// 属性セレクタの記述が正しくありません(属性セレクタの直後に区切り文字以外を書いてはいけません)
	private final static int ECCRET_CSS_E_ATTR						= (ECCRET_CSS_E_INVALIDSYNTAX + 0x30001);

	// 疑似クラスセレクタの記述が正しくありません(引数の記述が正しくありません)
	private final static int ECCRET_CSS_E_PCLS_ARG					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x40001);
	// 疑似クラスセレクタの記述が正しくありません(クラス名の指定がありません)
	private final static int ECCRET_CSS_E_PCLS_CLASS				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x40002);
	// 疑似クラスセレクタの記述が正しくありません(引数内に多重の括弧があります)
	private final static int ECCRET_CSS_E_PCLS_NEST					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x40003);
	// 疑似クラスセレクタの記述が正しくありません(開き括弧がありません)
	private final static int ECCRET_CSS_E_PCLS_KAKKO				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x40004);

	// 疑似要素セレクタの記述が正しくありません(要素名の指定がありません)
	private final static int ECCRET_CSS_E_PELM_ARG					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x50001);
	// 疑似要素セレクタの記述が正しくありません(要素名の指定がなく、セレクタタイプの記述が連続しています)
	private final static int ECCRET_CSS_E_PELM_DOUBLE				= (ECCRET_CSS_E_INVALIDSYNTAX + 0x50002);

	// CSS プロパティの記述が正しくありません(プロパティ名だけで終了しています)
	private final static int ECCRET_CSS_E_PROPERTY					= (ECCRET_CSS_E_INVALIDSYNTAX + 0x60001);


    /** @brief  エラーコード */
	private int code;
    /** @brief  詳細コード */
    private int detail;
    /** @brief  追加情報文字列 */
    private String sup;


    /**
     * コンストラクタ
     * @param code エラーコード
     * @param detail 詳細コード
     * @param sup 追加情報文字列 
     */
	public MCCImportEPUBErrorInfo(int code, int detail, String sup)
	{
		// Values are kept as given; sup may be null, and getErrorString tests for that.
		this.code = code;
		this.detail = detail;
		this.sup = sup;
	}

    /**
     * エラーコードを取得します
     * @return エラーコード
     */
	public int getCode() { return code; }

    /**
     * 詳細コードを取得します
     * @return 詳細コード
     */
	public int getDetail() { return detail; }

    /**
     * 追加情報文字列を取得します
     * @return 追加情報文字列
     */
	public String getSup() { return sup; }


    /**
     * EPUB変換エラーがあるかどうかを取得します
     * @return "true"ならあり、"false"ならなし
     */
	public boolean isError()
	{
		boolean ret = false;
		
		// Only -1, -2 and -3 return true; warning codes 1 to 3 and any other value return false.
		switch(code)
		{
		case -1:
		case -2:
		case -3:
			ret = true;
			break;
		}
		
		return ret;
	}

	/**
	 * エラー文字列を取得します
	 * @param resPrefix 先頭に付加する文字列
	 * @return エラー文字列
	 */
	public String getErrorString(String resPrefix)
	{
		StringBuilder stb = new StringBuilder();

		// コード文字列
		switch( code ) {
		// 内部エラー
		case -1:
		// CSS 解析時エラー
		case -2:
		// XHTML 変換時エラー
		case -3:
			// Codes -1 to -3 start the text with "ERROR: " and codes 1 to 3 with "WARNING: "; any
			// other code adds no label.
			stb.append("ERROR: "); break;

		// 内部警告
		case 1:
		// CSS 解析時警告
		case 2:
		// XHTML 変換時警告
		case 3:
			stb.append("WARNING: "); break;
		}

		// 呼び出し元指定の文字列
		if( resPrefix != null && resPrefix.length() > 0 ) {
			// The caller's prefix and ", " are added only when the prefix is non-null and
			// non-empty.
			stb.append(resPrefix + ", ");
		}

		// エラー文字列
		switch( detail ) {
		// A detail that matches no case falls here and is printed as eight lowercase hex digits
		// after the category text; code 2 with detail 0x1f gives "CSS 解析時警告(0000001f)", and a
		// negative detail such as -1 prints as ffffffff. A code outside -3..-1 and 1..3 adds
		// nothing at this step.
		default:
			switch( code ) {
			case -1: stb.append(String.format("内部エラー(%08x)", detail)); break;
			case -2: stb.append(String.format("CSS 解析時エラー(%08x)", detail)); break;
			case -3: stb.append(String.format("XHTML 変換時エラー(%08x)", detail)); break;

			case 1: stb.append(String.format("内部警告(%08x)", detail)); break;
			case 2: stb.append(String.format("CSS 解析時警告(%08x)", detail)); break;
			case 3: stb.append(String.format("XHTML 変換時警告(%08x)", detail)); break;
			}
			break;

		// A matched detail gives its fixed text whatever the code is. A detail equal to the bare
		// syntax-error base 0xa0000000 has no case of its own and goes to default.
		case ECCRET_CSS_W_UNKNOWNPROP:		stb.append("CSS 解析時警告: 不明な CSS プロパティ指定"); break;
		case ECCRET_CSS_W_UNKNOWNVALUE:		stb.append("CSS 解析時警告: 不明な CSS 値指定"); break;
		case ECCRET_CSS_W_UNKNOWNATTR:		stb.append("CSS 解析時警告: 不明な属性名の属性セレクタ"); break;
		case ECCRET_CSS_W_ATTRNOTSUPPORT:	stb.append("CSS 解析時警告: 対応していない種類の属性セレクタ"); break;
		case ECCRET_CSS_W_PSEUDOCLASS:		stb.append("CSS 解析時警告: 疑似クラスセレクタには対応していません"); break;
		case ECCRET_CSS_W_PSEUDOELEMENT:	stb.append("CSS 解析時警告: 疑似要素セレクタには対応していません"); break;

		case ECCRET_CSS_E_SELECTOR:			stb.append("CSS 解析時エラー: セレクタが正しく表記されていません"); break;
		case ECCRET_CSS_E_SELECTORTYPE:		stb.append("CSS 解析時エラー: 不明なセレクタタイプの指定"); break;
		case ECCRET_CSS_E_COMBINATOR:		stb.append("CSS 解析時エラー: セレクタの結合方法が正しくありません"); break;
		case ECCRET_CSS_E_DECLARATION:		stb.append("CSS 解析時エラー: 記述誤り(セレクタの宣言がないまま、親子関係、複数セレクタ、ブロック開始が指定されています)"); break;

		case ECCRET_CSS_E_ID_DOUBLE:		stb.append("CSS 解析時エラー: ID セレクタの記述が正しくありません(ID の指定がなく、セレクタタイプの記述が連続しています)"); break;
		case ECCRET_CSS_E_ID_NONE:			stb.append("CSS 解析時エラー: ID セレクタの記述が正しくありません(ID の指定がありません)"); break;

		case ECCRET_CSS_E_CLASS_NONE:		stb.append("CSS 解析時エラー: クラスセレクタの記述が正しくありません(クラス名の指定がありません)"); break;
		case ECCRET_CSS_E_CLASS_DOUBLE:		stb.append("CSS 解析時エラー: クラスセレクタの記述が正しくありません(クラス名の指定がなく、セレクタタイプの記述が連続しています)"); break;

		case ECCRET_CSS_E_ATTR:				stb.append("CSS 解析時エラー: 属性セレクタの記述が正しくありません(属性セレクタの直後に区切り文字以外を書いてはいけません)"); break;

		case ECCRET_CSS_E_PCLS_NEST:		stb.append("CSS 解析時エラー: 疑似クラスセレクタの記述が正しくありません(引数内に多重の括弧があります)"); break;
		case ECCRET_CSS_E_PCLS_CLASS:		stb.append("CSS 解析時エラー: 疑似クラスセレクタの記述が正しくありません(クラス名の指定がありません)"); break;
		case ECCRET_CSS_E_PCLS_ARG:			stb.append("CSS 解析時エラー: 疑似クラスセレクタの記述が正しくありません(引数の記述が正しくありません)"); break;
		case ECCRET_CSS_E_PCLS_KAKKO:		stb.append("CSS 解析時エラー: 疑似クラスセレクタの記述が正しくありません(開き括弧がありません)"); break;

		case ECCRET_CSS_E_PELM_DOUBLE:		stb.append("CSS 解析時エラー: 疑似要素セレクタの記述が正しくありません(要素名の指定がなく、セレクタタイプの記述が連続しています)"); break;
		case ECCRET_CSS_E_PELM_ARG:			stb.append("CSS 解析時エラー: 疑似要素セレクタの記述が正しくありません(要素名の指定がありません)"); break;

		case ECCRET_CSS_E_PROPERTY:			stb.append("CSS 解析時エラー: CSS プロパティの記述が正しくありません(プロパティ名だけで終了しています)"); break;

		case ECCRET_XHTML_W_UNKNOWNTAG:		stb.append("XHTML 変換時警告: 不明な XHTML tag"); break;
		case ECCRET_XHTML_W_NOCFG:			stb.append("XHTML 変換時警告: 文字に対する回り込みはできません"); break;
		}
		
		// A non-empty sup is added in double quotes after a space. For example, code -2, prefix
		// "a.css", detail ECCRET_CSS_E_SELECTOR and sup "x" give: ERROR: a.css, CSS 解析時エラー:
		// セレクタが正しく表記されていません "x".
		if( null != sup && sup.length() > 0) {
			stb.append(" \"");
			stb.append(sup);
			stb.append("\"");
		}
		
		return stb.toString();
	}
}
