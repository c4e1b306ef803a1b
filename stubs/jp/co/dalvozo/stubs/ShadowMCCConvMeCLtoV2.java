package jp.co.dalvozo.stubs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native MeCL-to-V2 settings converter (libmccimportepub) behind
 * jp.co.dalvozo.mccimportepub.MCCConvMeCLtoV2. Each call returns one setting table, built from the
 * bookform and import state that ShadowMCCImportEPUB keeps; MccBookImporter writes them (UTF-16LE,
 * no BOM, CRLF) and the engine stand-in reads them back. Spec: /tmp/markup.md section 3:
 *
 *   viewSetting.tbl  組方向\t段組モード\t段数       dir (0 horizontal, 1 vertical), the flag argument
 *                                                   (ViewerInfo danMode), the bookform's column count
 *   formSetting.tbl  組方向\t段数\t文字サイズ\t字送り\t行送り   Bookform slots 4, 5, 14/15 (0.001 mm),
 *                    17 and 18 (points x 1000); size from the CSS font-size of html/body in pt or px
 *                    (else 10 pt), pitch = size, line feed = size x line-height of html/body (else 1.7)
 *   compSetting.tbl  言語\t禁則ガイド            0 Japanese / 1 other; 0 none, 1 EBPAJ, 2 MCBook
 *   paragStyle.tbl   スタイル名\t文字サイズ(%)     one row per heading level used: H1..H6 and the
 *                    percent from the CSS font-size of hN in em or % (else 100)
 *   charStyle.tbl    フォントID\tフォント名        the font-family values the CSS names (getFontList)
 * Every table: line 1 "2.0.400.200", line 2 the column names, then the rows.
 */
@Implements(className = "jp.co.dalvozo.mccimportepub.MCCConvMeCLtoV2", isInAndroidSdk = false)
public class ShadowMCCConvMeCLtoV2 {

	private static final String VERSION = "2.0.400.200\r\n";
	private static final Set<Integer> OPEN = new HashSet<>();

	@Implementation
	protected int nativeOpen() {
		int h = ShadowMCCImportEPUB.newHandle();
		OPEN.add(h);
		return h;
	}

	@Implementation
	protected void nativeClose(int handle) {
		OPEN.remove(handle);
	}

	@Implementation
	protected String nativeConvViewSetting(int handle, int bookformHandle, int flag) {
		ShadowMCCImportEPUB.Form form = form(handle, bookformHandle);
		return form == null ? null : VERSION + "組方向\t段組モード\t段数\r\n"
				+ form.dir + "\t" + flag + "\t" + form.danNum + "\r\n";
	}

	@Implementation
	protected String nativeConvFormSetting(int handle, int bookformHandle) {
		ShadowMCCImportEPUB.Form form = form(handle, bookformHandle);
		if (form == null) {
			return null;
		}
		float size = 10f;
		float lineHeight = 1.7f;
		for (String[] decl : declarations(form.imp, "html|body")) {
			Matcher m = Pattern.compile("([0-9.]+)(pt|px|%|em)?").matcher(decl[1]);
			if (!m.matches()) {
				continue;
			}
			float v = Float.parseFloat(m.group(1));
			String unit = m.group(2);
			if (decl[0].equals("font-size") && "pt".equals(unit)) {
				size = v;
			} else if (decl[0].equals("font-size") && "px".equals(unit)) {
				size = v * 0.75f;
			} else if (decl[0].equals("line-height") && !"pt".equals(unit) && !"px".equals(unit)) {
				lineHeight = "%".equals(unit) ? v / 100f : v;
			}
		}
		return VERSION + "組方向\t段数\t文字サイズ\t字送り\t行送り\r\n"
				+ form.dir + "\t" + form.danNum + "\t" + (int) (size * 352.778f) + "\t"
				+ (int) (size * 1000) + "\t" + (int) (size * lineHeight * 1000) + "\r\n";
	}

	@Implementation
	protected String nativeConvCompSetting(int handle, int bookformHandle) {
		ShadowMCCImportEPUB.Form form = form(handle, bookformHandle);
		if (form == null) {
			return null;
		}
		int lang = form.imp != null ? form.imp.lang : 0;
		int guide = form.imp != null ? form.imp.guide : 0;
		return VERSION + "言語\t禁則ガイド\r\n" + lang + "\t" + guide + "\r\n";
	}

	@Implementation
	protected String nativeConvParagStyle(int handle, int importHandle, int bookformHandle) {
		ShadowMCCImportEPUB.Import imp = ShadowMCCImportEPUB.IMPORTS.get(importHandle);
		if (!OPEN.contains(handle) || imp == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(VERSION + "スタイル名\t文字サイズ(%)\r\n");
		for (int level : imp.headings) {
			int percent = 100;
			for (String[] decl : declarations(imp, "h" + level)) {
				Matcher m = Pattern.compile("([0-9.]+)(r?em|%)").matcher(decl[1]);
				if (decl[0].equals("font-size") && m.matches()) {
					float v = Float.parseFloat(m.group(1));
					percent = Math.round(m.group(2).equals("%") ? v : v * 100);
				}
			}
			sb.append("H").append(level).append("\t").append(percent).append("\r\n");
		}
		return sb.toString();
	}

	@Implementation
	protected String nativeConvCharStyle(int handle, int importHandle, int bookformHandle) {
		ShadowMCCImportEPUB.Import imp = ShadowMCCImportEPUB.IMPORTS.get(importHandle);
		if (!OPEN.contains(handle) || imp == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(VERSION + "フォントID\tフォント名\r\n");
		for (Map.Entry<String, Integer> e : imp.fonts.entrySet()) {
			sb.append(e.getValue()).append("\t").append(e.getKey()).append("\r\n");
		}
		return sb.toString();
	}

	private static ShadowMCCImportEPUB.Form form(int handle, int bookformHandle) {
		return OPEN.contains(handle) ? ShadowMCCImportEPUB.FORMS.get(bookformHandle) : null;
	}

	/**
	 * The declarations (lower-case name, value) of the CSS rules whose selector list has an entry
	 * ending in one of the given element names, in CSS order.
	 */
	private static List<String[]> declarations(ShadowMCCImportEPUB.Import imp, String elements) {
		List<String[]> list = new ArrayList<>();
		if (imp == null) {
			return list;
		}
		Pattern selector = Pattern.compile("(.*[\\s>+~])?(" + elements + ")");
		for (String css : imp.css) {
			Matcher rule = Pattern.compile("([^{}]+)\\{([^{}]*)\\}").matcher(ShadowMCCImportEPUB.stripComments(css));
			while (rule.find()) {
				boolean hit = false;
				for (String s : rule.group(1).split(",")) {
					hit |= selector.matcher(s.trim().toLowerCase()).matches();
				}
				for (String d : hit ? rule.group(2).split(";") : new String[0]) {
					int colon = d.indexOf(':');
					if (colon > 0) {
						list.add(new String[] { d.substring(0, colon).trim().toLowerCase(),
								d.substring(colon + 1).replace("!important", "").trim().toLowerCase() });
					}
				}
			}
		}
		return list;
	}
}
