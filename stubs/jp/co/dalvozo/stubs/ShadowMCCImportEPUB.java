package jp.co.dalvozo.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.dalvozo.mccimportepub.MCCImportEPUB;

/**
 * Stand-in for the native EPUB import library (libmccimportepub / libgnustl_shared) behind
 * jp.co.dalvozo.mccimportepub.MCCImportEPUB: turns the tags it is handed into the markup of
 * 0001/Text/aText.dat that the engine stand-in (ShadowMeCL) reads. Only the natives the EPUB
 * conversion reaches are here. The setting tables are made by ShadowMCCConvMeCLtoV2 from the state
 * kept here. Spec (also in /tmp/markup.md):
 *
 * aText.dat: UTF-16LE with BOM FF FE; positions are byte offsets from the file start (BOM and
 * markup counted; preProc emits a U+FEFF before the first document, which writeText turns into the
 * BOM, so the first document's anchors count it). A position resolves to the first drawn item at or
 * after it. Text: a backslash escapes the next char (\< \> \\). "\n" (U+000A) ends a paragraph: it
 * follows a block (p, div, hN, li, ...) that had content and precedes a block start that follows
 * content on the same line; in pre each source newline is a "\n". Tags (upper case, attributes
 * KEY="value", backslash escapes inside values):
 *   <PAGE />                      page break, at the start of every spine document but the first
 *   <BR />  <HR />                line break; a rule on a line of its own
 *   <H1>..</H1> .. <H6>..</H6>    heading (size percent in paragStyle.tbl)
 *   <A HREF="t">..</A>            link: "#key" internal (key = column 1 of link_h.tbl: "doc path"
 *                                 or "doc path_id"), "audio:path" (audio.tbl column 2), else web
 *   <IMG SRC="p" WIDTH="w" HEIGHT="h" />  image; p = image.tbl column 2, w x h its pixel size
 *   <RUBY>base<RT>reading</RT></RUBY>
 *   <TABLE><TR><TD>..</TD></TR></TABLE>  not nested, no "\n" inside
 */
@Implements(value = MCCImportEPUB.class, isInAndroidSdk = false)
public class ShadowMCCImportEPUB {

	/** One open import handle: what setCSS and preProc told it, and the state of the tag run. */
	static final class Import {
		final List<String> css = new ArrayList<>();
		final Map<String, Integer> fonts = new LinkedHashMap<>();
		final TreeSet<Integer> headings = new TreeSet<>();
		final ArrayDeque<Boolean> links = new ArrayDeque<>();
		int lang = 0;
		int guide = 0;
		/** Something drawn on the current line since the last break. */
		boolean dirty = false;
		int tableDepth = 0;
	}

	/** One bookform handle. imp is the import whose preProc last used it. */
	static final class Form {
		int dir = 0;
		int danNum = 1;
		Import imp = null;
	}

	static final Map<Integer, Import> IMPORTS = new HashMap<>();
	static final Map<Integer, Form> FORMS = new HashMap<>();
	private static int lastHandle = 0;

	private static final List<String> BLOCKS = Arrays.asList("p", "div", "h1", "h2", "h3", "h4", "h5",
			"h6", "li", "ul", "ol", "dl", "dt", "dd", "blockquote", "pre", "section", "article", "aside",
			"header", "footer", "nav", "figure", "figcaption", "address", "center", "main", "caption");

	static synchronized int newHandle() {
		return ++lastHandle;
	}

	@Implementation
	protected int nativeOpen(int[] options) {
		int h = newHandle();
		IMPORTS.put(h, new Import());
		return h;
	}

	@Implementation
	protected void nativeClose(int handle) {
		IMPORTS.remove(handle);
	}

	@Implementation
	protected int nativeSetCSS(int handle, String css) {
		Import imp = IMPORTS.get(handle);
		if (imp == null || css == null) {
			return -1;
		}
		imp.css.add(css);
		// Fonts the style rules name (not the @font-face declarations), ids from 1.
		Matcher m = Pattern.compile("font-family\\s*:\\s*([^;}]+)").matcher(
				stripComments(css).replaceAll("@font-face\\s*\\{[^}]*\\}", ""));
		while (m.find()) {
			String family = m.group(1).replace("!important", "").trim();
			if (family.length() > 0 && !imp.fonts.containsKey(family)) {
				imp.fonts.put(family, imp.fonts.size() + 1);
			}
		}
		return MCCImportEPUB.MECL_SUCCESS;
	}

	/** First pass: the start of each document becomes its page start. info[10] = 1 goes on. */
	@Implementation
	protected String nativePreProc(int handle, String utf8, String[] strParams, int[] info, int transOption) {
		Import imp = IMPORTS.get(handle);
		info[10] = MCCImportEPUB.MECL_SUCCESS;
		if (imp == null) {
			return "";
		}
		imp.lang = info[8];
		imp.guide = info[9];
		Form form = FORMS.get(info[0]);
		if (form != null) {
			form.imp = imp;
		}
		if (info[5] == 0) {
			return "";
		}
		return info[2] != 0 ? "\uFEFF" : "<PAGE />";
	}

	/** info: 0 skip, 1 preForm, 2 paragTop, 3 lineBreak, 4 needBreak, 5 hashira, 6 liveWhiteSpace, 7 result. */
	@Implementation
	protected String nativeConvTag(int handle, String nodeTag, String[] strParams, int[] info, int transOption) {
		Import imp = IMPORTS.get(handle);
		if (imp == null) {
			info[7] = -1;
			return "";
		}
		String name = nodeTag.substring(nodeTag.indexOf(':') + 1).toLowerCase();
		boolean start = transOption == 1 || transOption == 3;
		Map<String, String> attrs = new HashMap<>();
		for (int i = 0; strParams != null && i + 1 < strParams.length; i += 2) {
			attrs.put(strParams[i], strParams[i + 1]);
		}
		StringBuilder out = new StringBuilder();
		boolean block = BLOCKS.contains(name) || name.equals("body") || name.equals("table");
		if (name.equals("body") && start) {
			imp.dirty = false;
			imp.tableDepth = 0;
			imp.links.clear();
			info[0] = 0;
			info[1] = 0;
		}
		if (block && start && imp.dirty && imp.tableDepth == 0) {
			out.append('\n');
			imp.dirty = false;
		}
		String heading = name.matches("h[1-6]") ? name.toUpperCase() : null;
		if (heading != null) {
			imp.headings.add(name.charAt(1) - '0');
			out.append(start ? "<" : "</").append(heading).append(">");
		}
		switch (name) {
			case "table":
				if (start && imp.tableDepth++ == 0) {
					out.append("<TABLE>");
				} else if (!start && --imp.tableDepth == 0) {
					out.append("</TABLE>");
					imp.dirty = true;
				}
				break;
			case "tr":
				out.append(imp.tableDepth == 1 ? (start ? "<TR>" : "</TR>") : "");
				break;
			case "td":
			case "th":
				out.append(imp.tableDepth == 1 ? (start ? "<TD>" : "</TD>") : "");
				break;
			case "br":
				if (start) {
					out.append("<BR />");
					imp.dirty = false;
				}
				break;
			case "hr":
				if (start) {
					out.append("<HR />");
					imp.dirty = false;
				}
				break;
			case "a":
				if (start) {
					String href = attrs.get("href");
					imp.links.push(href != null);
					if (href != null) {
						out.append("<A HREF=\"").append(escape(href)).append("\">");
					}
				} else if (!imp.links.isEmpty() && imp.links.pop()) {
					out.append("</A>");
				}
				break;
			case "img":
			case "image":
				String src = attrs.get(name.equals("img") ? "src" : "xlink:href");
				if (start && src != null) {
					out.append("<IMG SRC=\"").append(escape(src))
							.append("\" WIDTH=\"").append(attrs.getOrDefault("-mor-epub-orgwidth", "0"))
							.append("\" HEIGHT=\"").append(attrs.getOrDefault("-mor-epub-orgheight", "0"))
							.append("\" />");
					imp.dirty = true;
				}
				break;
			case "ruby":
				out.append(start ? "<RUBY>" : "</RUBY>");
				break;
			case "rt":
				out.append(start ? "<RT>" : "</RT>");
				break;
			case "rp":
			case "script":
			case "style":
				info[0] = start ? 1 : 0;
				break;
			case "pre":
				info[1] = start ? 1 : 0;
				break;
			default:
				break;
		}
		if (block && !start && imp.dirty && imp.tableDepth == 0) {
			out.append('\n');
			imp.dirty = false;
		}
		info[2] = block ? 1 : 0;
		// Outside pre every text run asks paragBreak first, which tells this stand-in that text
		// is on the line (see nativeParagBreak).
		info[4] = info[1] != 0 ? 0 : 1;
		info[6] = imp.lang != 0 ? 1 : 0;
		info[7] = MCCImportEPUB.MECL_SUCCESS;
		return out.toString();
	}

	/**
	 * Called before a text run is appended (needBreak) and, in pre, for the newlines of a text
	 * node. Breaks are placed by the block tags, so outside pre this only notes that text follows.
	 */
	@Implementation
	protected String nativeParagBreak(int handle, int[] info) {
		Import imp = IMPORTS.get(handle);
		if (imp != null) {
			imp.dirty = true;
		}
		return info[1] != 0 ? "\n" : "";
	}

	@Implementation
	protected int nativeGetFontList(int handle, String[] fontFileNames, int[] fontIDs) {
		Import imp = IMPORTS.get(handle);
		if (imp == null) {
			return 0;
		}
		int i = 0;
		for (Map.Entry<String, Integer> e : imp.fonts.entrySet()) {
			if (fontFileNames != null && i < fontFileNames.length && i < fontIDs.length) {
				fontFileNames[i] = e.getKey();
				fontIDs[i] = e.getValue();
			}
			i++;
		}
		return fontFileNames == null ? i : Math.min(i, fontFileNames.length);
	}

	/** 1 when the converted text draws images and no text (markup, breaks and spaces aside). */
	@Implementation
	protected int nativeMeCLUtilCheckImageOnly(String str) {
		int images = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\') {
				return 0;
			} else if (c == '<') {
				int end = i + 1;
				while (end < str.length() && str.charAt(end) != '>') {
					end += str.charAt(end) == '\\' ? 2 : 1;
				}
				if (str.startsWith("<IMG ", i)) {
					images++;
				}
				i = end;
			} else if (c != '\uFEFF' && !Character.isWhitespace(c)) {
				return 0;
			}
		}
		return images > 0 ? 1 : 0;
	}

	/** 0 for Japanese, 1 for any other language tag, -1 when the code is not a language tag. */
	@Implementation
	protected int nativeMCCUtilAnalyzeLangCode(String unicode) {
		String code = unicode == null ? "" : unicode.trim().toLowerCase();
		if (!code.matches("[a-z]{2,8}(-[a-z0-9]{1,8})*")) {
			return -1;
		}
		String primary = code.split("-")[0];
		return primary.equals("ja") || primary.equals("jpn") ? 0 : 1;
	}

	@Implementation
	protected int nativeNewBookform() {
		int h = newHandle();
		FORMS.put(h, new Form());
		return h;
	}

	@Implementation
	protected void nativeReleaseBookform(int bookformHandle) {
		FORMS.remove(bookformHandle);
	}

	@Implementation
	protected void nativeSetBookformDirection(int bookformHandle, int dir) {
		Form form = FORMS.get(bookformHandle);
		if (form != null) {
			form.dir = dir;
		}
	}

	@Implementation
	protected int nativeGetDanNum(int bookformHandle) {
		Form form = FORMS.get(bookformHandle);
		return form != null ? form.danNum : 0;
	}

	/** Called as (destination, source, source length) by MccBookImporter.saveText: a plain copy. */
	@Implementation
	protected static int nativeMFSaveFileFromFile(String src, String dst, int cp) {
		try {
			Files.copy(new File(dst).toPath(), new File(src).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return MCCImportEPUB.MECL_SUCCESS;
		} catch (IOException e) {
			return -1;
		}
	}

	/** The DA2 settings file is a plain ZIP here: its bytes, or null when it can't be read. */
	@Implementation
	protected static byte[] nativeReadDa2FileBytes(byte[] src) {
		try {
			return Files.readAllBytes(new File(new String(src, StandardCharsets.UTF_8)).toPath());
		} catch (IOException e) {
			return null;
		}
	}

	static String stripComments(String css) {
		return css.replaceAll("(?s)/\\*.*?\\*/", "");
	}

	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace(">", "\\>");
	}
}
