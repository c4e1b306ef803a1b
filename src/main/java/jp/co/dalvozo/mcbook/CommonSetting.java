/*
 * Holds system-wide settings with built-in defaults: display brightness, auto-rotation, initial
 * orientation, whether instructions are shown, and tap-area tables for vertical and horizontal
 * modes. The two tap tables are twelve-entry int arrays filled by an instance initializer.
 * Getters, setters and set hand out and store the same array objects rather than copies, so a
 * change made through one reference shows through every holder.
 */
package jp.co.dalvozo.mcbook;

import java.util.Arrays;

/**
 * システムとして保持している汎用的な設定値を管理します。
 *
 */
//-------------------------------------------------------------------------
//-------------------------------------------------------------------------
public class CommonSetting {
	/**
	 * Defaults are used until set or set(CommonSetting) overwrites them.
	 */
	private int displayBrightness = 128;	// 画面輝度（未登録：128）
	private boolean sensorEnabled = true;	// 画面回転（自動回転 : 未登録：true）
	private int orientation = 1;			// 初期の画面表示形式
	private boolean instructionEnabled = true;	// 取扱説明表示（true:表示）
	
	// タップエリアの両側指定
	private int[] verticalTapArea;
	private int[] horizontalTapArea; 
	
	//-----------------------------------------------------------------------------------
	{
		// Indices 0 to 3 stay 0; each of indices 4 to 11 holds 1 or 2, and the horizontal table
		// swaps 1 and 2 at every one of those indices.
		verticalTapArea = new int[12];
		verticalTapArea[4] = 1;
		verticalTapArea[5] = 2;
		verticalTapArea[6] = 1;
		verticalTapArea[7] = 2;
		verticalTapArea[8] = 1;
		verticalTapArea[9] = 1;
		verticalTapArea[10] = 2;
		verticalTapArea[11] = 2;
		
		horizontalTapArea = new int[12];
		horizontalTapArea[4] = 2;
		horizontalTapArea[5] = 1;
		horizontalTapArea[6] = 2;
		horizontalTapArea[7] = 1;
		horizontalTapArea[8] = 2;
		horizontalTapArea[9] = 2;
		horizontalTapArea[10] = 1;
		horizontalTapArea[11] = 1;
	}

	//-------------------------------------------------------------------------
	/**
	 * 画面輝度を設定します。
	 * 
	 * @param brightness
	 */
	//-------------------------------------------------------------------------
	public void setDisplayBrightness(int brightness) {
		displayBrightness = brightness;
	}

	//-------------------------------------------------------------------------
	/**
	 * 画面輝度を得ます。
	 * 
	 * @return 画面輝度
	 */
	//-------------------------------------------------------------------------
	public int getDisplayBrightness() {
		return displayBrightness;
	}

	//-------------------------------------------------------------------------
	/**
	 * 画面回転設定を有効または無効に設定します。
	 * 
	 * @param enable
	 */
	//-------------------------------------------------------------------------
	public void setSensorEnable(boolean enable) {
		sensorEnabled = enable;
	}

	//-------------------------------------------------------------------------
	/**
	 * 画面回転設定の有効または無効を得ます。
	 * 
	 * @return true:有効　false:無効
	 */
	//-------------------------------------------------------------------------
	public boolean isSensorEnable() {
		return sensorEnabled;
	}

	//-------------------------------------------------------------------------
	/**
	 * 画面表示形式を設定します。
	 * 
	 * @param orientation
	 */
	//-------------------------------------------------------------------------
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	//-------------------------------------------------------------------------
	/**
	 * 画面表示形式を得ます。
	 * 
	 * @return 画面表示形式
	 */
	//-------------------------------------------------------------------------
	public int getOrientation() {
		return orientation;
	}
	
	//------------------------------------------------------------------------
	/**
	 * 取扱説明の表示可否を設定します。
	 * 
	 * @param enabled 可否
	 */
	//------------------------------------------------------------------------
	public void setInstructionEnabled(boolean enabled) {
		instructionEnabled = enabled;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * 取扱説明の表示可否を確認します。
	 * 
	 * @return 取扱説明の可否
	 */
	//-------------------------------------------------------------------------
	public boolean isInstructionEnabled() {
		return instructionEnabled;
	}
	
	//------------------------------------------------------------------------
	/**
	 * タップエリアを縦横分設定します。
	 *  
	 * @param vertical 縦モードで有効な両端のエリア
	 * @param horizontal 横モードで有効な両端のエリア
	 */
	//-------------------------------------------------------------------------
	public void setTapArea(int [] vertical, int [] horizontal) {
		// Stores the caller's arrays themselves, without a copy or length check, so later edits by
		// the caller change these settings.
		verticalTapArea = vertical;
		horizontalTapArea = horizontal;
	}

	/**
	 * 縦モードのタップエリア情報を返します。
	 * 
	 * @return 縦モードのタップエリア情報
	 */
	public int [] getVerticalTapArea() {
		// Returns the stored array, so writes to it change this setting directly.
		return verticalTapArea;
	}
	
	/**
	 * 横モードのタップエリア情報を返します。
	 * @return 横モードのタップエリア情報
	 */
	public int [] getHorizontalTapArea() {
		return horizontalTapArea;
	}
	
	//-------------------------------------------------------------------------
	/**
	 * パラメータを設定します。
	 * 
	 * @param src
	 */
	//-------------------------------------------------------------------------
	public void set(CommonSetting src) {
		displayBrightness = src.displayBrightness;
		sensorEnabled = src.sensorEnabled;
		orientation = src.orientation;
		instructionEnabled = src.instructionEnabled;
		// The tap arrays end up shared with src, while the other fields are copied by value.
		verticalTapArea = src.verticalTapArea;
		horizontalTapArea = src.horizontalTapArea;
	}
	
	@Override
	public String toString() {
		// Arrays.toString prints the tap tables element by element, or "null" for a null array.
		return String.format("brightness=%d, sensor=%b, ori=%d, inst=%b, vtap=%s, htap=%s",
				displayBrightness, sensorEnabled, orientation, instructionEnabled,
				Arrays.toString(verticalTapArea), Arrays.toString(horizontalTapArea));
	}
}
