package jp.co.dalvozo.mccimportepub;

/**
 * One font the import library registered: the CSS font-family list it was asked for and the font
 * id it assigned. Built by MCCImportEPUB.getFontList.
 */
public class MCCImportEPUBFontInfo {
	
	private String name;
	private int index;
	
	public MCCImportEPUBFontInfo(String fontFamilyList, int fontId) {
		this.name = fontFamilyList;
		this.index = fontId;
	}
	
	//! font-familyの一覧(CSSの記述順、カンマ区切り)
	public String getName() {
		return name;
	}
	
	//! フォントID
	public int getIndex() {
		return index;
	}
	
}
