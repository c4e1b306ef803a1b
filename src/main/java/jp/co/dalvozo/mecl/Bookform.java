/*
 * Holds a page layout of 74 int settings that moves to and from a flat int array in one fixed
 * order: setValues reads the array and toIntArray writes it. Both constructors and set(Bookform)
 * load every field through setValues, so the field initializers are always replaced at
 * construction. Most accessors store or return the raw value. Character size, jiOkuri and gyoOkuri
 * instead convert between the caller's unit and the stored units on each call, and the jiOkuri
 * conversion depends on jiOkuriAdjust as last loaded from an array.
 */
package jp.co.dalvozo.mecl;

public class Bookform {
	private int		paperSizeH;
	private int		paperSizeW;
	private int		mihiraki = 0;
	private int		paperDirection = 1;
	private int		textDir = 1;
	private int		danNum = 1;
	private int		kanjiFontNo = 1;
	private int		kanaFontNo = 1;
	private int		romanFontNo = 1;
	private int		fontType = 1;
	private int		kinsokuMode = 1;
	private int		lineCount = 1;
	private int		pageMode = 1;
	private int		gridMode = 1;
	private int		charSizeHUnits = 45861;
	private int		charSizeWUnits = 45861;
	private int		charColor = 0;
	private int		jiOkuriUnits = 10000;
	private int		gyoOkuriUnits = 17000;
	private int		kinsokuLevel = 17000;
	private int		akiTop = 20000;
	private int		akiBottom = 20000;
	private int		akiLIn = 20000;
	private int		akiROut = 20000;
	private int		lineSpacing = 25;
	private int		spaceMode = 0;
	private int		colorMode = 1;
	private int		shadowMode = 1;
	private int		outlineMode = 1;
	private int		boldMode = 1;
	private int		italicMode = 1;
	private int		underlineMode = 1;
	private int		strikeMode = 1;
	private int		blinkMode = 1;
	private int		indentMode = 0;
	private int		tabMode = 0;
	private int		placeHashira = 1;
	private int		placeNombre = 2;
	private int		crossMode = 0;
	private int		gridSizeH = 28222;
	private int		gridSizeW = 28222;
	private int		lineGapMode = 0;
	private int		charSpacing = 0;

	private int		ruleOffset = 10000;
	private int		ruleWidth = 30000;
	private int		ruleHeight = 30000;
	private int		ruleMarginL = 30000;
	private int		ruleMarginR = 30000;
	private int		outputMode = 0;
	private int		outputFlag = 0;
	private int		outputType = 0;
	private int		outputLevel = 0;
	private int		outputExtra = 0;
	private int		hyphenMode = 1;
	private int		boldFont = 1;
	private int		italicFont = 1;
	private int		ruby = 1;
	private int		dropCap = 1;
	private int		pageNumMode = 1;
	private int		guideMode = 1;
	private int		sheetMode = 1;
	private int		sheetCount = 1;
	private int		sheetFlag = 1;
	private int		sheetOffset = 0;

	private int		viewPosMode = 1;
	private int		viewCount = 2;
	private int		viewFlag1 = 0;
	private int		viewFlag2 = 0;
	private int		viewFlag3 = 0;

	private int		logicHyphen = 0;

	private int		extraFlag1 = 0;
	private int		extraFlag2 = 0;
	private int		extraFlag3 = 0;

	/**
	 * Index 73, the last element; when it is 1, setJiOkuri and getJiOkuri shift the stored value
	 * by 10000 units.
	 */
	private int		jiOkuriAdjust = 0;

	// コンストラクタ
	public Bookform(MeCL mecl) {
		// Takes its array from mecl.getBookform(); a null mecl throws NullPointerException before
		// any field is set.
		setValues(mecl.getBookform());
	}

	public Bookform(int[] format) {
		setValues(format);
	}

	public void set(Bookform bf) {
		// Copies bf by round-tripping its fields through toIntArray and setValues, so the two
		// objects share no array afterwards; a null bf throws NullPointerException.
		setValues(bf.toIntArray());
	}

	/**
	 * Reads indices 0 to 73 in the same order toIntArray writes them, and ignores any extra
	 * elements. An array shorter than 74 throws ArrayIndexOutOfBoundsException partway through,
	 * after the earlier fields are already overwritten. A null array throws NullPointerException
	 * before any field changes.
	 */
	private void setValues(int[] format) {
		paperSizeH = format[0];
		paperSizeW = format[1];
		mihiraki = format[2];
		paperDirection = format[3];
		textDir = format[4];
		danNum = format[5];
		kanjiFontNo = format[6];
		kanaFontNo = format[7];
		romanFontNo = format[8];
		fontType = format[9];
		kinsokuMode = format[10];
		lineCount = format[11];
		pageMode = format[12];
		gridMode = format[13];
		charSizeHUnits = format[14];
		charSizeWUnits = format[15];
		charColor = format[16];
		jiOkuriUnits = format[17];
		gyoOkuriUnits = format[18];
		kinsokuLevel = format[19];
		akiTop = format[20];
		akiBottom = format[21];
		akiLIn = format[22];
		akiROut = format[23];
		lineSpacing = format[24];
		spaceMode = format[25];
		colorMode = format[26];
		shadowMode = format[27];
		outlineMode = format[28];
		boldMode = format[29];
		italicMode = format[30];
		underlineMode = format[31];
		strikeMode = format[32];
		blinkMode = format[33];
		indentMode = format[34];
		tabMode = format[35];
		placeHashira = format[36];
		placeNombre = format[37];
		crossMode = format[38];
		gridSizeH = format[39];
		gridSizeW = format[40];
		lineGapMode = format[41];
		charSpacing = format[42];
		ruleOffset = format[43];
		ruleWidth = format[44];
		ruleHeight = format[45];
		ruleMarginL = format[46];
		ruleMarginR = format[47];
		outputMode = format[48];
		outputFlag = format[49];
		outputType = format[50];
		outputLevel = format[51];
		outputExtra = format[52];
		hyphenMode = format[53];
		boldFont = format[54];
		italicFont = format[55];
		ruby = format[56];
		dropCap = format[57];
		pageNumMode = format[58];
		guideMode = format[59];
		sheetMode = format[60];
		sheetCount = format[61];
		sheetFlag = format[62];
		sheetOffset = format[63];
		viewPosMode = format[64];
		viewCount = format[65];
		viewFlag1 = format[66];
		viewFlag2 = format[67];
		viewFlag3 = format[68];
		logicHyphen = format[69];
		extraFlag1 = format[70];
		extraFlag2 = format[71];
		extraFlag3 = format[72];
		jiOkuriAdjust = format[73];
	}

	final int[] toIntArray() {
		// Returns a new 74-element array on each call. Adding or moving a field means changing
		// this list and setValues at the same position, or loaded values land in the wrong fields.
		return new int[] {
				paperSizeH,
				paperSizeW,
				mihiraki,
				paperDirection,
				textDir,
				danNum,
				kanjiFontNo,
				kanaFontNo,
				romanFontNo,
				fontType,
				kinsokuMode,
				lineCount,
				pageMode,
				gridMode,
				charSizeHUnits,
				charSizeWUnits,
				charColor,
				jiOkuriUnits,
				gyoOkuriUnits,
				kinsokuLevel,
				akiTop,
				akiBottom,
				akiLIn,
				akiROut,
				lineSpacing,
				spaceMode,
				colorMode,
				shadowMode,
				outlineMode,
				boldMode,
				italicMode,
				underlineMode,
				strikeMode,
				blinkMode,
				indentMode,
				tabMode,
				placeHashira,
				placeNombre,
				crossMode,
				gridSizeH,
				gridSizeW,
				lineGapMode,
				charSpacing,
				ruleOffset,
				ruleWidth,
				ruleHeight,
				ruleMarginL,
				ruleMarginR,
				outputMode,
				outputFlag,
				outputType,
				outputLevel,
				outputExtra,
				hyphenMode,
				boldFont,
				italicFont,
				ruby,
				dropCap,
				pageNumMode,
				guideMode,
				sheetMode,
				sheetCount,
				sheetFlag,
				sheetOffset,
				viewPosMode,
				viewCount,
				viewFlag1,
				viewFlag2,
				viewFlag3,
				logicHyphen,
				extraFlag1,
				extraFlag2,
				extraFlag3,
				jiOkuriAdjust
		};
	}

	//------------------- set function ----------------
	public void setPaperSizeH(int height){
		paperSizeH = height;
	}

	//------------------- get function ----------------
	public int getPaperSizeH(){
		return paperSizeH;
	}

	//------------------- set function ----------------
	public void setPaperSizeW(int width){
		paperSizeW = width;
	}

	//------------------- get function ----------------
	public int getPaperSizeW(){
		return paperSizeW;
	}


	//------------------- set Font Size ----------------
	public void setCharSizeH(int pAwFontSize){
		// Multiplies by 0.352778 and by 1000, then truncates: 12 gives 4233.336, stored as 4233.
		charSizeHUnits = (int)(pAwFontSize * 0.352778 * 1000.0);
	}


	//------------------- get Font Size ----------------
	public int getCharSizeH() {
		int pSize;
		// Reverses setCharSizeH and rounds by adding 0.5 before truncating. 4233 gives about
		// 11.999, plus 0.5 is 12.499, so 12 comes back and a set-then-get round trip returns the
		// value that was set.
		pSize = (int)(charSizeHUnits / 0.352778 / 1000.0 + 0.5);
		return	pSize;
	}

	//------------------- set Font Size ----------------
	public void setCharSizeW(int pAwFontSize){
		// Same conversion as setCharSizeH, applied to the width field.
		charSizeWUnits = (int)(pAwFontSize * 0.352778 * 1000.0);
	}



	//------------------- get Font Size ----------------
	public int getCharSizeW() {
		int pSize;
		// Same rounding as getCharSizeH, applied to charSizeWUnits.
		pSize = (int)(charSizeWUnits / 0.352778 / 1000.0 + 0.5);
		return	pSize;
	}

	//------------------- set jiokuri ----------------
	public void setJiOkuri(int pAwJiOkuri){
		// With jiOkuriAdjust at 1 the stored value is offset by minus 10000, so 10 stores 0;
		// otherwise 10 stores 10000. The mode comes from the last array loaded, so loading a new
		// array later can change how an already stored value reads back.
		if(jiOkuriAdjust == 1){
			jiOkuriUnits = (pAwJiOkuri * 1000) - 10000;
		}else{
			jiOkuriUnits = (pAwJiOkuri * 1000);
		}
	}

	//------------------- get function ----------------
	public int getJiOkuri() {
		int pJiOkuri;
		if(jiOkuriAdjust == 1){
			// Undoes the offset, then integer division truncates: with the adjust mode 0 reads
			// back as 10, and without it 17500 reads as 17.
			pJiOkuri = (jiOkuriUnits + 10000) / 1000;
		}else{
			pJiOkuri = (jiOkuriUnits / 1000);
		}
		return pJiOkuri;
	}


	//------------------- set function ----------------
	public void setKanjiFontNo( int pAwFontNumber ){
		kanjiFontNo = pAwFontNumber;
    }

	//------------------- get function ----------------
	public int getKanjiFontNo(){
		return kanjiFontNo;
	}

	//------------------- set function ----------------
	public void setKanaFontNo( int pAwFontNumber ){
		kanaFontNo = pAwFontNumber;
	}

	//------------------- get function ----------------
	public int getKanaFontNo(){
		return kanaFontNo;
	}

	//------------------- set function ----------------
	public void setRomanFontNo( int pAwFontNumber ){
		romanFontNo = pAwFontNumber;
	}

	//------------------- get function ----------------
	public int getRomanFontNo() {
		return romanFontNo;
	}


	//------------------- set gyokuri ----------------
	public void setGyoOkuri(int pAwGyoOkuri){
		// Stores the argument times 1000 with no offset, unlike setJiOkuri.
		gyoOkuriUnits = (pAwGyoOkuri * 1000);
	}

	//------------------- get function ----------------
	public int getGyoOkuri() {
		int pGyoOkuri;
		// Integer division drops any remainder, so 17999 units read as 17. Values set through
		// setGyoOkuri come back unchanged as long as the times-1000 product fits in an int.
		pGyoOkuri = (gyoOkuriUnits / 1000);
		return pGyoOkuri;
	}

	//------------------- set function ----------------
	public void setTextDir(int textDir){
		this.textDir = textDir;
	}
	//------------------- get function ----------------
	public int getTextDir() {
		return textDir;
	}

	//------------------- set function ----------------
	public void setRuby(int ruby){
		this.ruby = ruby;
	}
	//------------------- get function ----------------
	public int getRuby() {
		return ruby;
	}

	//------------------- set function ----------------
	public void setDanNum(int pAwGyoSuu) {
		danNum =  pAwGyoSuu;
	}
	//------------------- get function ----------------
	public int getDanNum() {
		return danNum;
	}


	//------------------- set function ----------------
	public void setMihiraki(int pAwmihiraki){
		mihiraki = pAwmihiraki;
    }

	//------------------- get function ----------------
	public int getMihiraki() {
		return mihiraki;
    }

	//------------------- set function ----------------
	public void setCharColor(int pAwCharColor){
		charColor = pAwCharColor;
	}
	//------------------- get function ----------------
	public int getCharColor() {
		return charColor;
	}

	//------------------- set function ----------------
	public void setPlaceHashira(int pAwPlaceHashira){
		// placeHashira, placeNombre and logicHyphen have setters but no getters here; their values
		// leave the object only through toIntArray.
		placeHashira = pAwPlaceHashira;
	}

	//------------------- set function ----------------
	public void setPlaceNombre(int pAwPlaceNombre){
		placeNombre = pAwPlaceNombre;
	}

	//------------------- set function ----------------
	public void setLogicHyphen(int pAwHyphen){
		logicHyphen = pAwHyphen;
	}


	//------------------- get function ----------------
	public int getAkiTop(){
		// The aki getters return the stored units as they are, with none of the conversion done by
		// the character-size getters.
		return this.akiTop;
	}

	//------------------- get function ----------------
	public int getAkiBottom(){
		return this.akiBottom;
	}
	//------------------- get function ----------------
	public int getAkiL_In(){
		return this.akiLIn;
	}
	//------------------- get function ----------------
	public int getAkiR_Out(){
		return this.akiROut;
	}

}
