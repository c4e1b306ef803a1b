/*
 * Groups six string settings, each starting as an empty string, and can copy itself with clone.
 * The copy is shallow and points at the same String objects, but those cannot change, so setting a
 * field on one copy leaves the other as it was.
 */
package jp.co.dalvozo.mecl;

public class MeCLTables implements Cloneable {

	private String	viewerSetting;
	private String	formSetting;
	private String	compSetting;
	private String	paragStyle;
	private String	charStyle;
	private String	font;

	public MeCLTables() {
		// Empty strings rather than null, so the getters return non-null values until a setter
		// stores null.
		viewerSetting = "";
		formSetting = "";
		compSetting = "";
		paragStyle = "";
		charStyle = "";
		font = "";
	}

	/* ===============================================
	 * Setter & Getter
	 * =============================================== */
	public String getViewerSetting() {
		return viewerSetting;
	}
	public void setViewerSetting(String viewerSetting) {
		this.viewerSetting = viewerSetting;
	}
	public String getFormSetting() {
		return formSetting;
	}
	public void setFormSetting(String formSetting) {
		this.formSetting = formSetting;
	}
	public String getCompSetting() {
		return compSetting;
	}
	public void setCompSetting(String compSetting) {
		this.compSetting = compSetting;
	}
	public String getParagStyle() {
		return paragStyle;
	}
	public void setParagStyle(String paragStyle) {
		this.paragStyle = paragStyle;
	}
	public String getCharStyle() {
		return charStyle;
	}
	public void setCharStyle(String charStyle) {
		this.charStyle = charStyle;
	}
	public String getFont() {
		return font;
	}
	public void setFont(String font) {
		this.font = font;
	}

	/* ===============================================
	 * VM Additional Method
	 * =============================================== */
	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			// Since the class implements Cloneable, Object.clone returns a field-by-field copy.
			// The catch turns the checked exception into InternalError, so no
			// CloneNotSupportedException escapes despite the declared throws.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

}
