/*
 * Holds two independent strings; both stay null after the no-argument constructor, and the
 * two-argument form stores them through the setters.
 */
package jp.co.dalvozo.mccimportepub;

public class MCCImportEPUBStrPair {
	
	private String str1;
	private String str2;
	
	public MCCImportEPUBStrPair() {
	}
	
	public MCCImportEPUBStrPair(String str1, String str2) {
		setStr1(str1);
		setStr2(str2);
	}
	
	public String getStr1() {
		return str1;
	}
	
	public void setStr1(String str1) {
		this.str1 = str1;
	}
	
	public String getStr2() {
		return str2;
	}
	
	public void setStr2(String str2) {
		this.str2 = str2;
	}
	
}
