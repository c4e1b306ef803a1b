/*
 * Keeps each former setting in its own field and returns it unchanged from a getter. The class
 * declares no constructor or setters, so values arrive only through Java deserialization.
 */
package jp.co.dalvozo.mcbook;

import java.io.Serializable;

/**
 * Settings as the former viewer serialized them; ViewerUtils.migrateLegacySettings reads them
 * once and moves them into CommonSetting and ContentSetting.
 */
class LegacySettings implements Serializable {
	/**
	 * A field absent from the serialized stream keeps its Java default of 0, false or null.
	 */
	private int textPosition;
	private int displayBrightness;
	private boolean sensorEnable;
	private int orientation;
	private int instruction;
	/**
	 * The two tap-area arrays get no length check here; callers receive whatever length was
	 * serialized.
	 */
	private int[] verticalTapArea;
	private int[] horizontalTapArea;
	private int fontSize;
	private int lineFeed;
	private int charFeed;
	private int kanjiFont;
	private int kanaFont;
	private int textColor;
	private int direction;
	private int ruby;
	private int autoColumn;
	private int background;
	private int nega;
	private int pageEffect;
	private int webSearch;

	public int getTextPosition() {
		return textPosition;
	}

	public int getDisplayBrightness() {
		return displayBrightness;
	}

	public boolean isSensorEnable() {
		return sensorEnable;
	}

	public int getOrientation() {
		return orientation;
	}

	/** 1 when the instruction is shown. */
	public int getInstruction() {
		return instruction;
	}

	/**
	 * The stored array itself is returned, not a copy, so writing into it changes this object's
	 * state.
	 */
	public int[] getVerticalTapArea() {
		return verticalTapArea;
	}

	public int[] getHorizontalTapArea() {
		return horizontalTapArea;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getLineFeed() {
		return lineFeed;
	}

	public int getCharFeed() {
		return charFeed;
	}

	public int getKanjiFont() {
		return kanjiFont;
	}

	public int getKanaFont() {
		return kanaFont;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getDirection() {
		return direction;
	}

	public int getRuby() {
		return ruby;
	}

	public int getAutoColumn() {
		return autoColumn;
	}

	public int getBackground() {
		return background;
	}

	/** 1 when the page is shown negative. */
	public int getNega() {
		return nega;
	}

	public int getPageEffect() {
		return pageEffect;
	}

	public int getWebSearch() {
		return webSearch;
	}
}
