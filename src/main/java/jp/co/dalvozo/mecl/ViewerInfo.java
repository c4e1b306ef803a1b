/*
 * Caches a book's viewer settings, flags and content list taken from a MeCL instance, and forwards
 * metadata, image, text and link lookups to it on each call. The constructor snapshots content
 * sizes, builds the font list, reads the validity flags and the default-value array, works out the
 * column count and then passes the link colors back to MeCL. Getters for char size, char feed and
 * line feed turn stored option indices into concrete values. updateFontInfo can be called again
 * later to rebuild the font list from MeCL.
 */
package jp.co.dalvozo.mecl;

public class ViewerInfo {

	public static final int VIEWER_DEFAULT_VALUE_NUM = 21;
	/**
	 * Number of validity flags the constructor reads, at positions 0 to 12 of the array from
	 * getViewerValidity.
	 */
	public static final int VIEWER_INFO_VALIDITY_NUM = 13;

	private MeCL			mecl = null;
	/**
	 * Replaced as a whole by updateFontInfo; fontCount always holds its length.
	 */
	private ViewerFontInfo	fontInfos[] = null;
	private int				fontCount = 0;
	/**
	 * The starting values here are overwritten in the constructor by MeCL's defaults.
	 * charSizeOption0 to 2, charFeed and lineFeed hold option indices, not sizes, and are mapped
	 * to values by their getters.
	 */
	private int				direction = 1;
	private int				ruby = 1;
	private int				background = 0;
	private int				pageEffect = 0;
	private int				searchEngine = 0;
	private int				fontIdKanji = 1;
	private int				fontIdKana = 0;
	private int				fontIdRoman = 0;
	private int				fontIdRuby = 0;
	private int				charSizeOption0 = 2;
	private int				charSizeOption1 = 2;
	private int				charSizeOption2 = 2;
	private int				charFeed = 0;
	private int				lineFeed = 0;
	private int				lineMode = 0;
	private int				charColor = 0;
	private int				linkColor = 0;
	private int				urlColor = 0;
	private int				otherColor = 0;
	private int				disableMihiraki = 0;
	/**
	 * Column count worked out from the default dan mode in the constructor: 0, 1, or a fixed
	 * number greater than 1.
	 */
	private int				danNum = 1;

	/**
	 * Content count and sizes are read once at construction, so the index checks and
	 * getContentSize use this snapshot rather than asking MeCL again.
	 */
	private int contentCount;
	private int[] contentSizes;

	private boolean directionValidity;
	private boolean rubyValidity;
	private boolean jiokuriValidity;
	private boolean orientationValidity;
	private boolean backgroundValidity;
	private boolean autoColumnValidity;
	private boolean bgPlainValidity;
	private boolean bgImage1Validity;
	private boolean bgImage2Validity;
	private boolean bgImage3Validity;
	private boolean bgReverseValidity;
	private boolean bgCustomValidity;
	private boolean mihirakiValidity;


	public ViewerInfo(MeCL mecl) {

		this.mecl = mecl;

		contentCount = this.mecl.getContentNum();

		contentSizes = new int [contentCount];
		for(int i=0; i < contentCount; i++) {
			this.contentSizes[i] = this.mecl.getContentSize(i);
		}

		// Builds the font list and flags each font number as available in MeCL before the defaults
		// are read.
		updateFontInfo();

		// Each position maps in fixed order to one flag; any nonzero value counts as true.
		int[] validity = this.mecl.getViewerValidity();

		this.directionValidity = (validity[0] != 0? true: false);
		this.rubyValidity = (validity[1] != 0? true: false);
		this.jiokuriValidity = (validity[2] != 0? true: false);
		this.orientationValidity = (validity[3] != 0? true: false);
		this.backgroundValidity = (validity[4] != 0? true: false);
		this.autoColumnValidity = (validity[5] != 0? true: false);
		this.bgPlainValidity = (validity[6] != 0? true: false);
		this.bgImage1Validity = (validity[7] != 0? true: false);
		this.bgImage2Validity = (validity[8] != 0? true: false);
		this.bgImage3Validity = (validity[9] != 0? true: false);
		this.bgReverseValidity = (validity[10] != 0? true: false);
		this.bgCustomValidity = (validity[11] != 0? true: false);
		this.mihirakiValidity = (validity[12] != 0? true: false);

		// Positions 0 to 21 map in fixed order to the settings below; the last two only feed the
		// column count and are not stored.
		int[] viewerDefVal = this.mecl.getViewerDefaultValue();

		this.direction = viewerDefVal[0];
		this.ruby = viewerDefVal[1];
		this.background = viewerDefVal[2];
		this.pageEffect = viewerDefVal[3];
		this.searchEngine = viewerDefVal[4];
		this.fontIdKanji = viewerDefVal[5];
		this.fontIdKana = viewerDefVal[6];
		this.fontIdRoman = viewerDefVal[7];
		this.fontIdRuby = viewerDefVal[8];
		this.charSizeOption0 = viewerDefVal[9];
		this.charSizeOption1 = viewerDefVal[10];
		this.charSizeOption2 = viewerDefVal[11];
		this.charFeed = viewerDefVal[12];
		this.lineFeed = viewerDefVal[13];
		this.lineMode = viewerDefVal[14];
		this.charColor = viewerDefVal[15];
		this.linkColor = viewerDefVal[16];
		this.urlColor = viewerDefVal[17];
		this.otherColor = viewerDefVal[18];
		this.disableMihiraki = viewerDefVal[19];
		int danMode = viewerDefVal[20];
		int danFixNum = viewerDefVal[21];

		// Mode 0 and unknown modes give 0, mode 1 gives 1, mode 2 takes the fixed number only when
		// it is above 1. For example mode 2 with 3 gives 3, but mode 2 with 1 gives 0.
		switch (danMode)
		{
		case 0:
			this.danNum = 0;
			break;
		case 1:
			this.danNum = 1;
			break;
		case 2:
			if( danFixNum > 1 )
			{
				this.danNum = danFixNum;
			}
			else
			{
				this.danNum = 0;
			}
			break;
		default:
			this.danNum = 0;
			break;
		}

		// Hands the three link colors just read from the defaults back to MeCL.
		this.mecl.setLinkColors(linkColor, urlColor, otherColor);
	}

	public void updateFontInfo() {
		int index = 0;

		int[] tmpfontInfo = new int [1];
		// The font count comes back through the one-element array, while the returned array is
		// flat with two ints per font, type then number.
		int[] fontInfo = this.mecl.getFontInfo(tmpfontInfo);
		fontCount = tmpfontInfo[0];

		fontInfos = new ViewerFontInfo[fontCount];

		for(int i=0; i < fontCount; i++) {
			// Java evaluates arguments left to right, so for font i the first index++ reads the
			// type at 2i and the second reads the number at 2i+1; with two fonts the indices run
			// 0,1 then 2,3.
			this.fontInfos[i] = new ViewerFontInfo(fontInfo[index++], fontInfo[index++], this.mecl.getFontLabel(i));
			// Reads the nested class's private fontNo directly, which the enclosing class is
			// allowed to do.
			this.mecl.setAvailableFontFlag(this.fontInfos[i].fontNo);
		}
	}

	public String getMccVersion() {
		return this.mecl.getMccVersion();
	}

	public int getUserId() {
		return this.mecl.getUserId();
	}

	/**
	 * The book info getters ask MeCL each time by a fixed index from 0 to 12; nothing is cached.
	 */
	public String getBIContentName() {
		return this.mecl.getBookInfo(0);
	}

	public String getBIContentKana() {
		return this.mecl.getBookInfo(1);
	}

	public String getBIAuthor1() {
		return this.mecl.getBookInfo(2);
	}

	public String getBIAuthorKana1() {
		return this.mecl.getBookInfo(3);
	}

	public String getBIAuthor2() {
		return this.mecl.getBookInfo(4);
	}

	public String getBIAuthorKana2() {
		return this.mecl.getBookInfo(5);
	}

	public String getBIPublisher() {
		return this.mecl.getBookInfo(6);
	}

	public String getBIPublisherKana() {
		return this.mecl.getBookInfo(7);
	}

	public String getBIKeyWord() {
		return this.mecl.getBookInfo(8);
	}

	public String getBITarget() {
		return this.mecl.getBookInfo(9);
	}

	public String getBIGenre() {
		return this.mecl.getBookInfo(10);
	}

	public String getBICover() {
		return this.mecl.getBookInfo(11);
	}

	public String getBICoverThumbnail() {
		return this.mecl.getBookInfo(12);
	}

	public int getContentCount() {
		return contentCount;
	}

	public String getContentName(int index) {
		// Only the upper bound is checked; an index at or past the count gives null.
		if (index < this.contentCount)
			return this.mecl.getContentName(index);
		else
			return null;
	}

	public String getContentDir(int index) {
		if (index < this.contentCount)
			return this.mecl.getContentDir(index);
		else
			return null;
	}

	public int getContentSize(int index) {
		// Returns the cached size, or 0 for an index at or past the count.
		if (index < this.contentCount)
			return this.contentSizes[index];
		else
			return 0;
	}

	public boolean isDirectionValidity() {
		return directionValidity;
	}

	public boolean isRubyValidity() {
		return rubyValidity;
	}

	public boolean isJiokuriValidity() {
		return jiokuriValidity;
	}

	public boolean isOrientationValidity() {
		return orientationValidity;
	}

	public boolean isBackgroundValidity() {
		return backgroundValidity;
	}

	public boolean isAutoColumnValidity() {
		return autoColumnValidity;
	}

	public boolean isBgPlainValidity() {
		return bgPlainValidity;
	}

	public boolean isBgImage1Validity() {
		return bgImage1Validity;
	}

	public boolean isBgImage2Validity() {
		return bgImage2Validity;
	}

	public boolean isBgImage3Validity() {
		return bgImage3Validity;
	}

	public boolean isBgReverseValidity() {
		return bgReverseValidity;
	}

	public boolean isBgCustomValidity() {
		return bgCustomValidity;
	}

	public boolean isMihirakiValidity() {
		return mihirakiValidity;
	}

	public int getDirection() {
		return direction;
	}

	public int getRuby() {
		return ruby;
	}

	public int getBackground() {
		return background;
	}

	public int getPageEffect() {
		return pageEffect;
	}

	public int getSearchEngine() {
		return searchEngine;
	}

	public int getFontIdKanji() {
		return fontIdKanji;
	}

	public int getFontIdKana() {
		return fontIdKana;
	}

	public int getFontIdRoman() {
		return fontIdRoman;
	}

	public int getFontIdRuby() {
		return fontIdRuby;
	}

	/**
	 * Picks the option set for the current display size type, falling back to option 0 for unknown
	 * types, then maps option 0 to 4 to 80 to 160 in steps of 20. An unknown option keeps 120. For
	 * example type 1 with charSizeOption1 set to 3 gives 140.
	 */
	public int getCharSize() {
		int charSize = 120;
		int charSizeOption = charSizeOption0;
		
		// the size option depends on the display size type
		switch (this.mecl.getDisplaySizeType())
		{
		case 0:
			charSizeOption = charSizeOption0;
			break;
		case 1:
			charSizeOption = charSizeOption1;
			break;
		case 2:
			charSizeOption = charSizeOption2;
			break;
		default:
			charSizeOption = charSizeOption0;
			break;
		}

		switch(charSizeOption) {
			case 0:
				charSize = 80;
				break;
			case 1:
				charSize = 100;
				break;
			case 2:
				charSize = 120;
				break;
			case 3:
				charSize = 140;
				break;
			case 4:
				charSize = 160;
				break;
			default:
				break;
		}
		return charSize;
	}

	/**
	 * Maps charFeed 0 to 4 to 10 to 14; any other value gives 10. For example 2 gives 12.
	 */
	public int getCharFeed() {
		int charFeedInfo = 10;

		switch(charFeed) {
			case 0:
				charFeedInfo = 10;
				break;
			case 1:
				charFeedInfo = 11;
				break;
			case 2:
				charFeedInfo = 12;
				break;
			case 3:
				charFeedInfo = 13;
				break;
			case 4:
				charFeedInfo = 14;
				break;
			default:
				break;
		}
		return charFeedInfo;
	}

	/**
	 * Maps lineFeed 0 to 4 to 15 to 19; any other value gives 15.
	 */
	public int getLineFeed() {
		int lineFeedInfo = 15;

		switch(lineFeed) {
			case 0:
				lineFeedInfo = 15;
				break;
			case 1:
				lineFeedInfo = 16;
				break;
			case 2:
				lineFeedInfo = 17;
				break;
			case 3:
				lineFeedInfo = 18;
				break;
			case 4:
				lineFeedInfo = 19;
				break;
			default:
				break;
		}
		return lineFeedInfo;
	}

	public int getLineMode() {
		return lineMode;
	}


	public int getCharColor() {
		return this.charColor;
	}

	public int getLinkColor() {
		return this.linkColor;
	}

	public int getUrlColor() {
		return this.urlColor;
	}

	public int getOtherColor() {
		return this.otherColor;
	}

	public int getDisableMihiraki() {
		return this.disableMihiraki;
	}

	public int getDanNum() {
		return this.danNum;
	}


	/**
	 * Book-wide images are read by fixed names each call; per-content files below sit under the
	 * given dir plus "/Info/".
	 */
	public byte[] getCoverImage() {
		return this.mecl.getImage("aCover.dat");
	}

	public byte[] getThumbnailImage() {
		return this.mecl.getImage("aThumbnail.dat");
	}

	public byte[] getBackgroundImage() {
		return this.mecl.getImage("aBackImage.dat");
	}

	public byte[] getContentImage(String dir) {
		return this.mecl.getImage(dir + "/Info/aContent.dat");
	}

	public String getColophoneText(String dir) {
		return this.mecl.getUtf16Text(dir + "/Info/aColophone.txt");
	}

	public String getDescriptionText(String dir) {
		return this.mecl.getUtf16Text(dir + "/Info/aDescription.txt");
	}


	/**
	 * The count comes through the out array, but it is used only when getLinkPos returns an array;
	 * a null result gives 0.
	 */
	public int getLinkCount(String dir) {

		int linkCount = 0;
		int[] tempCount = new int [1];
		int[] linkPos = this.mecl.getLinkPos(dir, tempCount);
		if(linkPos != null)
		{
			linkCount = tempCount[0];
		}

		return linkCount;
	}

	/**
	 * The count written to the out array is discarded, so callers use the returned array's length.
	 */
	public int[] getLinkPositions(String dir) {

		int[] tempCount = new int [1];

		return this.mecl.getLinkPos(dir, tempCount);
	}

	public String getLinkTitle(String dir, int index) {

		return this.mecl.getLinkTitle(dir, index);
	}

	/**
	 * Returns the title of the last link whose position is at or before target. The scan stops at
	 * the first greater position, so it relies on positions being in ascending order. With
	 * positions {10, 50, 90}, target 60 stops at index 2 and gives title 1, while target 5 stops
	 * at 0 and gives null.
	 */
	public String getLinkTitleFromTextPos(String dir, int target) {

		int[] linkPos = getLinkPositions(dir);

		if(linkPos != null) {
			int index = 0;
			while( (index < linkPos.length) && (linkPos[index] <= target) ) {
				index++;
			}
			if( index == 0 )
			{
				return null;
			}
			else
			{
				return this.mecl.getLinkTitle(dir, index-1);
			}
		} else {
			return null;
		}
	}


	public int getFontCount() {
		return fontCount;
	}

	public ViewerFontInfo getFontInfo(int index) {
		// Only the upper bound is checked; an index at or past the count gives null.
		if(index < this.fontCount) {
			return this.fontInfos[index];
		} else {
			return null;
		}
	}


	/**
	 * Holds one font's type, number and label, set once by the constructor. FONT_INFO_MEMBER_NUM
	 * matches the two ints per font that updateFontInfo consumes, and KANJI and KANA are values
	 * for fontType.
	 */
	public static class ViewerFontInfo {

		public static final int FONT_INFO_MEMBER_NUM	= 2;

		public static final int KANJI					= 0;
		public static final int KANA					= 1;

		private int fontType;
		private int fontNo;
		private String fontLabel;

		public ViewerFontInfo(int fontType, int fontNo, String fontLabel) {
			this.fontType = fontType;
			this.fontNo = fontNo;
			this.fontLabel = fontLabel;
		}

		public int getFontType() {
			return this.fontType;
		}

		public int getFontNo() {
			return this.fontNo;
		}

		public String getFontLabel() {
			return this.fontLabel;
		}
	}
}
