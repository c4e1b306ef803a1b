/*
 * Process-wide singleton holding shared viewer state: an AppConfig, parameters for a first and a
 * second sheet, common and content settings, and two MeCLWrapper instances. getAppConfig returns
 * null until initialize has run with a Context. Sheet parameters and settings are passed to set on
 * objects this class owns, not stored by reference. The wrapper setters keep the caller's
 * reference.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;

import java.io.InputStream;

import jp.co.dalvozo.mcbook.widget.SheetParams;

public final class MCBookApplication {
	
	private static final MCBookApplication instance = new MCBookApplication();
	
	public static MCBookApplication getInstance() {
		return instance;
	}
	
	private AppConfig appConfig;
	/**
	 * Both sheet parameter objects are created up front, so their getters never return null.
	 */
	private SheetParams firstSheetParams = new SheetParams();
	private SheetParams secondSheetParams = new SheetParams();
	private CommonSetting commonSetting;
	private ContentSetting contentSetting;
	private MeCLWrapper meclWrapper;
	private MeCLWrapper secondMeclWrapper;
	
	public final void initialize(Context context) {
		// Loads the configuration from the raw resource mor_config as a stream handed to
		// AppConfig.
		InputStream zipFile = context.getResources().openRawResource(R.raw.mor_config);
		appConfig = new AppConfig(zipFile);
	}
	
	protected final AppConfig getAppConfig() {
		return appConfig;
	}
	
	protected final void setFirstSheetParams(SheetParams params) {
		firstSheetParams.set(params);
	}
	
	protected final SheetParams getFirstSheetParams() {
		return firstSheetParams;
	}
	
	protected final void setSecondSheetParams(SheetParams params) {
		secondSheetParams.set(params);
	}
	
	protected final SheetParams getSecondSheetParams() {
		return secondSheetParams;
	}
	
	protected final void setCommonSetting(CommonSetting setting) {
		// The settings objects are created on first set, so getCommonSetting and getContentSetting
		// return null before their setters are called.
		if (commonSetting == null) {
			commonSetting = new CommonSetting();
		}
		commonSetting.set(setting);
	}
	
	protected final CommonSetting getCommonSetting() {
		return commonSetting;
	}
	
	protected final void setContentSetting(ContentSetting setting) {
		if (contentSetting == null) {
			contentSetting = new ContentSetting();
		}
		contentSetting.set(setting);
	}
	
	protected final ContentSetting getContentSetting() {
		return contentSetting;
	}
	
	protected final void setMeclWrapper(MeCLWrapper meclWrapper) {
		this.meclWrapper = meclWrapper;
	}
	
	protected final MeCLWrapper getMeclWrapper() {
		return this.meclWrapper;
	}
	
	protected final void setSecondMeclWrapper(MeCLWrapper meclWrapper) {
		this.secondMeclWrapper = meclWrapper;
	}
	
	protected final MeCLWrapper getSecondMeclWrapper() {
		return this.secondMeclWrapper;
	}
}
