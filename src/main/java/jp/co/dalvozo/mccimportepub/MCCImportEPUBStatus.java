/*
 * Holds the running state passed through the EPUB import: six boolean flags, a white-space mode
 * and a result code. The six-argument constructor sets only the booleans, leaving liveWhiteSpace
 * at 0, which equals MCCIMPEPUB_SPACE_TRIM, and returnValue at 0. Any caller may read and change
 * every flag, but returnValue can be written only from this package.
 */
package jp.co.dalvozo.mccimportepub;

public class MCCImportEPUBStatus {
	
	/* ホワイトスペース処理 */
	public static final int MCCIMPEPUB_SPACE_TRIM = 0;	// トリムする(デフォルト)
	public static final int MCCIMPEPUB_SPACE_COLLAPSE = 1;	// 半角スペースの圧縮
	
	private boolean	skip = false;
	private boolean	preForm = false;
	private boolean	paragTop = false;
	private boolean lineBreak = false;
	private boolean needBreak = false;
	private boolean	hashira = false;
	/**
	 * Meant to hold one of the MCCIMPEPUB_SPACE_ constants; setLiveWhiteSpace stores any int
	 * without checking it against them.
	 */
	private int		liveWhiteSpace = 0;
	
	private int		returnValue = 0;
	
	public MCCImportEPUBStatus() {
	}
	
	public MCCImportEPUBStatus(boolean skip, boolean preForm, boolean paragTop, boolean lineBreak,
			boolean needBreak, boolean hashira) {
		setSkip(skip);
		setPreForm(preForm);
		setParagTop(paragTop);
		setLineBreak(lineBreak);
		setNeedBreak(needBreak);
		setHashira(hashira);
	}
	
	public boolean isSkip() {
		return skip;
	}
	
	public void setSkip(boolean skip) {
		this.skip = skip;
	}
	
	public boolean isPreForm() {
		return preForm;
	}
	
	public void setPreForm(boolean preForm) {
		this.preForm = preForm;
	}
	
	public boolean isParagTop() {
		return paragTop;
	}
	
	public void setParagTop(boolean paragTop) {
		this.paragTop = paragTop;
	}
	
	public boolean isLineBreak() {
		return lineBreak;
	}
	
	public void setLineBreak(boolean lineBreak) {
		this.lineBreak = lineBreak;
	}
	
	public boolean isNeedBreak() {
		return needBreak;
	}
	
	public void setNeedBreak(boolean needBreak) {
		this.needBreak = needBreak;
	}
	
	public boolean isHashira() {
		return hashira;
	}
	
	public void setHashira(boolean hashira) {
		this.hashira = hashira;
	}
	
	public int getLiveWhiteSpace() {
		return liveWhiteSpace;
	}
	
	public void setLiveWhiteSpace(int liveWhiteSpace) {
		this.liveWhiteSpace = liveWhiteSpace;
	}
	
	public int getReturnValue() {
		return returnValue;
	}
	
	/**
	 * Package-private, so callers outside the package can read a result code but cannot change it.
	 */
	final void setReturnValue(int returnValue) {
		this.returnValue = returnValue;
	}
	
}
