/*
 * Scans the head of an EPUB content document for stylesheet links and inline style blocks, then
 * returns their CSS either as one joined string or with @import targets expanded. parseStylesheets
 * resets the collector and runs EpubXmlReader, which calls back onStartTag, onText and onEndTag.
 * Those callbacks send head nodes to processTag, which fills stylesheetPaths and inlineStyles.
 * getCss and getCssWithImports read those two collections afterwards, so parseStylesheets must run
 * first. getCssWithImports also passes every CSS text, imported ones included, to the FontResolver
 * through appendCss.
 */
package jp.co.dalvozo.epub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * CSSを取得するクラス
 */
final class CssCollector implements XmlHandler {

	/**
	 * Linked stylesheet paths, resolved to package paths, kept in first-seen order; a path linked
	 * twice is stored once.
	 */
	private Set<String> stylesheetPaths;

	/**
	 * Texts of inline style blocks in document order; identical texts are stored once (see
	 * isDuplicateStyle).
	 */
	private List<StringBuilder> inlineStyles;

	/**
	 * inHead decides whether processTag sees a node, inStyle decides whether text is appended, and
	 * currentStyle buffers the open style element.
	 */
	private boolean inHead = false;
	private boolean inStyle = false;
	private StringBuilder currentStyle = null;

	private final EPUBConverter converter;
	private FontResolver handler;

	/**
	 * コンストラクタ
	 *
	 * @param converter 変換処理
	 * @param handler CSSを受け取るハンドラ
	 */
	public CssCollector(final EPUBConverter converter, final FontResolver handler) {
		this.converter = converter;
		this.handler = handler;
	}

	/**
	 * CSSの情報を解析します。
	 *
	 * @param opfPath 解析するファイルのパス
	 * @throws Exception 解析に失敗
	 */
	public final void parseStylesheets(final String opfPath) throws Exception {
		// When the task is already cancelled nothing is reset, so the collections keep their
		// previous contents or stay null.
		if (!converter.isTaskCancelled()) {
			inHead = false;
			inStyle = false;

			// New collections on each parse, so results from an earlier document never mix with
			// this one.
			stylesheetPaths = Collections.synchronizedSet(new LinkedHashSet<String>());
			inlineStyles = Collections.synchronizedList(new ArrayList<StringBuilder>());
			currentStyle = null;

			EpubXmlReader reader = new EpubXmlReader(this);
			reader.parse(opfPath, "UTF-8");
		}
	}

	@Override
	public final boolean onStartTag(final XmlNode xmlNode) throws Exception {
		boolean result = true;

		final String nodeName = xmlNode.getNodeName();

		// A style tag sets inStyle even outside head, but only inHead decides whether processTag
		// handles the node.
		if (nodeName.equalsIgnoreCase("head")) {
			inHead = true;
		} else if (nodeName.equalsIgnoreCase("style")) {
			inStyle = true;
		} else if (nodeName.equalsIgnoreCase("body")) {
			// The false result on body is passed back to the reader; the head flags are left
			// unchanged.
			result = false;
		}

		// Checked after the flags are set, so the head start tag and any style start tag inside
		// head both reach processTag.
		if (inHead) {
			processTag(xmlNode);
		}

		return result;
	}

	@Override
	public final boolean onEndTag(final XmlNode xmlNode) throws Exception {
		final String nodeName = xmlNode.getNodeName();

		if (inHead) {
			// processTag runs before the flags are cleared, so the closing style tag is still
			// handled and its buffered text stored.
			processTag(xmlNode);

			if (nodeName.equalsIgnoreCase("head")) {
				inHead = false;
			}

			if (inStyle && nodeName.equalsIgnoreCase("style")) {
				inStyle = false;
			}
		}

		return true;
	}

	@Override
	public final boolean onText(final XmlNode xmlNode) throws Exception {
		if (inHead) {
			processTag(xmlNode);
		}

		return true;
	}

	/**
	 * タグを処理します。
	 *
	 * @param xmlNode ノード
	 * @throws Exception 処理に失敗
	 */
	private void processTag(final XmlNode xmlNode) throws Exception {
		final MccBookImporter mccWrapper = converter.getMccWrapper();

		final String nodeName = xmlNode.getNodeName();

		// link・styleタグの開始
		if (xmlNode.getNodeType() == 2) {
			if (nodeName.equalsIgnoreCase("link")) {
				final String rel = xmlNode.getAttribute("rel");
				final String href = xmlNode.getAttribute("href");
				final String type = xmlNode.getAttribute("type");

				if (rel != null && href != null) {
					// A link counts when rel is stylesheet and type is text/css or absent; for
					// example rel="stylesheet" href="css/a.css" with no type is kept.
					if (rel.equalsIgnoreCase("stylesheet") && ((type != null && type.equalsIgnoreCase("text/css")) || type == null)) {
						String packagePath;

						packagePath = EPUBConverter.getDocumentPath(mccWrapper.lastItem(), href);

						stylesheetPaths.add(packagePath);
					}
				}
			} else if (nodeName.equalsIgnoreCase("style")) {
				currentStyle = new StringBuilder();
			}
		// styleタグの終了
		} else if (xmlNode.getNodeType() == 3) {
			if (nodeName.equalsIgnoreCase("style")) {
				if (currentStyle != null) {
					final String styleString = currentStyle.toString();
					// Empty style blocks are dropped.
					if (styleString != null && styleString.length() > 0) {
						if (!isDuplicateStyle(styleString)) {
							inlineStyles.add(currentStyle);
						}
					}

					// Cleared so text that arrives before the next style start tag has no buffer
					// to go into.
					currentStyle = null;
				}
			}
		// styleタグ内の内容
		} else if (xmlNode.getNodeType() == 4 || xmlNode.getNodeType() == 6 || xmlNode.getNodeType() == 5
				|| xmlNode.getNodeType() == 9) {
			// Text outside a style element is ignored, as is text when no buffer is open.
			if (inStyle) {
				final String nodeValue = xmlNode.getNodeValue();

				if (nodeValue != null && nodeValue.length() > 0) {
					if (currentStyle != null) {
						currentStyle.append(nodeValue);
					}
				}
			}
		}
	}

	/**
	 * 重複したスタイルか判定します。
	 *
	 * @param styleString スタイル
	 * @return 重複は{@code true}、非重複は{@code false}
	 */
	private boolean isDuplicateStyle(final String styleString) {
		// Linear scan that compares content, so two style blocks that both read "p{margin:0}" are
		// stored once.
		boolean duplicates = false;

		for (StringBuilder value : inlineStyles) {
			if (value.toString().contentEquals(styleString)) {
				duplicates = true;
				break;
			}
		}

		return duplicates;
	}

	/**
	 * スタイルを連結して返します。
	 *
	 * @return スタイルを連結した文字列
	 */
	public final String getCss() {

		StringBuilder cssBuilder = new StringBuilder();

		// Linked files come first in link order, then inline blocks; an unreadable file adds
		// nothing, and cancellation returns what was built so far.
		for (String cssRelativePath : stylesheetPaths) {
			if (converter.isTaskCancelled()) {
				break;
			}

			try {
				final String cssPath = EPUBConverter.getDocumentPath(converter.getEpubData().getConvMeltDir(), cssRelativePath);
				final String css = EPUBFileUtil.readText(cssPath, "UTF-8");
				cssBuilder.append(css);
			} catch (Exception e) {
				// 読み込めないCSSは無視する
			}
		}

		for (StringBuilder builder : inlineStyles) {
			if (converter.isTaskCancelled()) {
				break;
			}

			cssBuilder.append(builder);
		}

		return cssBuilder.toString();
	}

	public final String getCssWithImports(String xhtmlPath) {
		StringBuilder result = new StringBuilder();

		for (String cssRelativePath : stylesheetPaths) {
			if (converter.isTaskCancelled()) {
				break;
			}

			try {
				final String cssPath = EPUBConverter.getDocumentPath(converter.getEpubData().getConvMeltDir(), cssRelativePath);
				final String css = EPUBFileUtil.readText(cssPath, "UTF-8");
				// Each linked file starts a chain holding only itself; appendCss extends a copy of
				// it per import level, both to resolve relative imports and to detect cycles.
				List<String> from = Collections.synchronizedList(new ArrayList<String>());
				from.add(cssRelativePath);
				appendCss(css, result, from);
			} catch (Exception e) {
				// 読み込めないCSSは無視する
			}
		}

		for (StringBuilder builder : inlineStyles) {
			if (converter.isTaskCancelled()) {
				break;
			}

			List<String> from = Collections.synchronizedList(new ArrayList<String>());
			// Because the chain root is the XHTML path, imports inside an inline block resolve
			// against the XHTML file's directory.
			from.add(xhtmlPath); //inlineStyleのfromはXHTMLファイルのパスとする
			appendCss(builder.toString(), result, from);
		}

		return result.toString();
	}

	private void appendCss(String css, StringBuilder buff, List<String> from) {
		if (css != null) {
			//importに記述されているcssファイルのパスは
			//fromの末尾(要素数-1)のディレクトリからの相対パスとして扱う
			String lastHit = from.get(from.size() - 1);
			//lastHitファイルの親ディレクトリを取得
			String dirName = new File(lastHit).getParent();
			// A bare file name has no parent, so its imports resolve from the top of the melt
			// directory.
			if (dirName == null) {
				dirName = "";
			}
			//@importで指定されたCSSのパスを取得
			ArrayList<String> imports = CssImportParser.parseImports(css);

			if (imports != null && imports.size() > 0) {
				//fromに同じファイル名がないかチェック
				int fsz = imports.size();
				//fsz=ファイル数
				for (int i = 0; i < fsz; i++) {
					//インポートファイルの指定パス
					final String inport = imports.get(i);
					// For example, in "OEBPS/css/a.css" the directory is "OEBPS/css", and the
					// import "../fonts.css" becomes "OEBPS/fonts.css".
					String filepath = EPUBFileUtil.relativePath(".", dirName, inport);
					boolean checked = false;
					// Only the ancestors in this chain are compared, ignoring case, so a.css
					// importing b.css importing a.css stops at the second a.css; siblings get
					// separate chain copies, so a file reached through two branches is appended
					// once per branch.
					for (String hit : from) {
						if (filepath.equalsIgnoreCase(hit)) {
							checked = true;
							break;
						}
					}
					File importedFile = new File(converter.getEpubData().getConvMeltDir(), filepath);
					File meltDir = new File(converter.getEpubData().getConvMeltDir(), ".");
					// A skipped import, whether a cycle or outside the melt directory, adds
					// nothing, but the importing file's own text is still appended below.
					if (!checked && isInsideDirectory(meltDir, importedFile)) {
						//インポートしたファイルを別のリストとして渡す
						List<String> nextFrom = new ArrayList<String>(from);
						nextFrom.add(filepath);
						String importedCss = CssImportParser.readFile(importedFile.getPath());
						appendCss(importedCss, buff, nextFrom);
					}
				}
			}
			// Imports are appended before the text that imports them, so a.css importing b.css
			// yields b's text and then a's.
			buff.append(css);

			// The path given is the one this text's imports were resolved from.
			handler.parseFontFaces(css, lastHit);
		}
	}

	private static boolean isInsideDirectory(final File dir, final File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/x/melt2/a.css" from passing as
			// inside "/x/melt".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			// A path that cannot be made canonical counts as outside, so its import is skipped.
			return false;
		}
	}

}
