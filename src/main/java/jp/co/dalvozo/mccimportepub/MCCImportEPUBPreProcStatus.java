/*
 * Carries the inputs and results of one pre-processing step of the EPUB import. Public setters
 * fill firstPage, imagePage, spreadPosition, startProc, dependFirstPage, spreadNoneToOdd, lang and
 * dependGuide. The matching getters, except isImagePage, are package-private and final, as are
 * internal and setReturnValue. So outside the package only imagePage and returnValue can be read
 * back, and only package code can set returnValue.
 */
package jp.co.dalvozo.mccimportepub;

public class MCCImportEPUBPreProcStatus {
	
	/**
	 * Has no public accessor. toString prints it as eight zero-padded hex digits, so 255 shows as
	 * 000000ff.
	 */
	private int		internal = 0;
	private boolean	firstPage = false;
	private boolean	imagePage = false;
	private int		spreadPosition = 0;
	private boolean	startProc = false;
	private boolean	dependFirstPage = false;
	private boolean	spreadNoneToOdd = false;
	private int		lang = 0;
	private int		dependGuide = 0;

	private int		returnValue = 0;
	
	final int getInternal() {
		return internal;
	}
	
	final void setInternal(int internal) {
		this.internal = internal;
	}
	
	final boolean isFirstPage() {
		return firstPage;
	}
	
	public void setFirstPage(boolean firstPage) {
		this.firstPage = firstPage;
	}
	
	public boolean isImagePage() {
		return imagePage;
	}
	
	public void setImagePage(boolean imagePage) {
		this.imagePage = imagePage;
	}
	
	final int getSpreadPosition() {
		return spreadPosition;
	}
	
	public void setSpreadPosition(int spreadPosition) {
		this.spreadPosition = spreadPosition;
	}
	
	final boolean isStartProc() {
		return startProc;
	}
	
	public void setStartProc(boolean startProc) {
		this.startProc = startProc;
	}
	
	final boolean isDependFirstPage() {
		return dependFirstPage;
	}
	
	public void setDependFirstPage(boolean dependFirstPage) {
		this.dependFirstPage = dependFirstPage;
	}
	
	final boolean isSpreadNoneToOdd() {
		return spreadNoneToOdd;
	}
	
	public void setSpreadNoneToOdd(boolean spreadNoneToOdd) {
		this.spreadNoneToOdd = spreadNoneToOdd;
	}
	
	final int getLang() {
		return lang;
	}
	
	public void setLang(int lang) {
		this.lang = lang;
	}
	
	final int getDependGuide() {
		return dependGuide;
	}
	
	public void setDependGuide(int dependGuide) {
		this.dependGuide = dependGuide;
	}
	
	public int getReturnValue() {
		return returnValue;
	}
	
	final void setReturnValue(int returnValue) {
		this.returnValue = returnValue;
	}
	
	@Override
	public String toString() {
		// dependGuide and returnValue are left out of the text; spreadPosition and lang print as
		// decimals and the flags as true or false.
		return String.format("(MCCImportEPUBPreProcStatus){internal=%08x, firstPage=%s, imagePage=%s, spreadPosition=%d, startProc=%s, dependFirstPage=%s, spreadNoneToOdd=%s, lang=%d}",
				internal, firstPage, imagePage, spreadPosition, startProc, dependFirstPage, spreadNoneToOdd, lang);
	}

}
