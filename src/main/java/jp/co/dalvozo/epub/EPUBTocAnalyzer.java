/*
 * Builds a Toc from an EPUB table-of-contents file in NCX or NAV form. analyze checks its
 * arguments, reads the file as UTF-8 from the getConvMeltDir directory and runs EpubXmlReader with
 * this object as handler, returning null whenever the converter reports cancellation. The reader's
 * start, end and text callbacks keep elementStack as the chain of open elements below the ncx or
 * body root. They pass nodes to handleNcxElement or handleNavElement, which fill the Toc's id and
 * play-order maps with entry text and resolved paths. The Toc, stack, NAV flags and counter belong
 * to the instance and analyze does not reset them.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class EPUBTocAnalyzer
implements XmlHandler
{
	/**
	 * 内部クラス
	 * EPUB TOC(table of contents)データを保持するためのクラス
	 *
	 */
	public static class Toc
	{
		/**
		 * Values for tocKind; analyze throws for any other number.
		 */
		public static final int EPUB_TOC_KIND_NCX = 0;
		public static final int EPUB_TOC_KIND_NAV = 1;

		/**
		 * Set by analyze before parsing; the callbacks branch on tocKind and pass tocPath to
		 * resolveHref with each link.
		 */
		public int tocKind;
		public String tocPath;
		/**
		 * Id maps are keyed by navPoint id and keep insertion order, while play-order maps are
		 * sorted by number; only NCX parsing fills the id maps, and NAV fills the play-order maps
		 * using its own counter.
		 */
		public Map<String, String> idTextMap;
		public Map<String, String> idPathMap;
		public Map<Integer, String> playOrderTextMap;
		public Map<Integer, String> playOrderPathMap;

		public Toc()
		{
			tocKind = EPUB_TOC_KIND_NCX;
			tocPath = null;
			idTextMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
			idPathMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
			playOrderTextMap = Collections.synchronizedSortedMap(new TreeMap<Integer, String>());
			playOrderPathMap = Collections.synchronizedSortedMap(new TreeMap<Integer, String>());
		}
	}

	private final EPUBConverter converter;
	/**
	 * Chain of open elements starting at the ncx or body element; empty until that root is seen,
	 * so earlier elements are not tracked.
	 */
	private List<XmlNode> elementStack;
	private Toc toc;
	/**
	 * 1 inside a nav whose epub:type is "toc", 2 inside one with another type, 0 for a nav without
	 * epub:type or after a toc nav closes; entries are recorded only at 1.
	 */
	private int navType;
	/**
	 * True from an li start to an li end inside the toc nav; NAV text is recorded only while it is
	 * set.
	 */
	private boolean inListItem;
	/**
	 * Play-order key for NAV entries, incremented at each li in the toc nav so the first entry
	 * gets 1.
	 */
	private int playOrderCounter;

	public EPUBTocAnalyzer(EPUBConverter converter)
	{
		this.navType = 0;
		this.inListItem = false;
		this.playOrderCounter = 0;

		this.converter = converter;

		this.elementStack = Collections.synchronizedList(new ArrayList<XmlNode>());
		this.toc = new Toc();
	}

	/**
	 * TOCファイルの解析を行う
	 *
	 * @param tocKind 目次種別(NCX or NAV)
	 * @param tocPath TOCファイルのファイルパス
	 * @return 解析された目次データを保持するデータクラス
	 * @throws Exception
	 */
	public final Toc analyze(int tocKind, String tocPath) throws Exception
	{
		// Cancellation is checked before and after each step and gives null instead of the Toc.
		if (converter.isTaskCancelled())
		{
			return null;
		}

		// EPUBファイルのTOC(NCXまたはNAV)の解析
		if (tocKind != Toc.EPUB_TOC_KIND_NCX && tocKind != Toc.EPUB_TOC_KIND_NAV)
		{
			throw new Exception(String.format("Analysis error of NCX or the NAV file. - [%s]",
					String.format("Invalid tocKind. [%d]", tocKind)));
		}

		if (tocPath == null)
		{
			throw new Exception(String.format("Analysis error of NCX or the NAV file. - [%s]",
					"NCX or NAV file path is null."));
		}
		// Kind and path must be set before parsing, since every callback branches on tocKind and
		// links are resolved with tocPath.
		toc.tocKind = tocKind;
		toc.tocPath = tocPath;

		if (converter.isTaskCancelled())
		{
			return null;
		}

		// TOCファイルの読み込み
		String tocFilePath = EPUBConverter.getDocumentPath(converter.getEpubData().getConvMeltDir(), tocPath);
		String tocText = EPUBFileUtil.readText(tocFilePath, "UTF-8");

		if (converter.isTaskCancelled())
		{
			return null;
		}

		// TOCファイルの構文解析
		EpubXmlReader xmlReader = new EpubXmlReader(this);
		xmlReader.parse(tocText, "UTF-8");

		if (converter.isTaskCancelled())
		{
			return null;
		}

		return toc;
	}

	// NCX/NAVデータの解析処理では以下の構造のデータのみ解析し、それ以外に関しては無視する
	//
	// <!-- NCX data -->
	// <ncx>
	//   <navMap>
	//     <navPoint id="" playOrder="">
	//       <navLabel>
	//         <text>(string)</text>
	//       </navLabel>
	//       <content src="(path)#()" />
	//     </navPoint>
	//   </navMap>
	// </ncx>
	//
	// <!-- NAV data -->
	// <html>
	//   <body>
	//     <nav [epub:type="toc"]>
	//       <ol>
	//         <li><a href="(path)#()">(string)</a></li>
	//       </ol>
	//     </nav>
	//   </body>
	// </html>
	//

	@Override
	public final boolean onStartTag(XmlNode node) throws Exception
	{
		if (toc.tocKind == Toc.EPUB_TOC_KIND_NCX) // NCX
		{
			String name = node.getNodeName();
			// An ncx start tag resets the stack so the path is tracked from the root; tags before
			// it are neither handled nor pushed.
			if (name.equalsIgnoreCase("ncx")) // NCX start tag
			{
				elementStack.clear();
				elementStack.add(node);
			}
			else
			{
				// A handler runs only for the expected child of the expected parent, read from the
				// stack top before this node is pushed; for example content is handled only
				// directly under navPoint.
				if (elementStack.size() > 0)
				{
					XmlNode prevNode = elementStack.get(elementStack.size() - 1);
					if (prevNode.getNodeName().equalsIgnoreCase("ncx"))
					{
						if (name.equalsIgnoreCase("navMap")) // NCX navMap
						{
							handleNcxElement(node);
						}
					}
					else if (prevNode.getNodeName().equalsIgnoreCase("navMap"))
					{
						if (name.equalsIgnoreCase("navPoint")) // NCX navPoint
						{
							handleNcxElement(node);
						}
					}
					else if (prevNode.getNodeName().equalsIgnoreCase("navPoint"))
					{
						if (name.equalsIgnoreCase("navLabel") || // NCX navPoint/navLabel
							name.equalsIgnoreCase("content")) // NCX navPoint/content
						{
							handleNcxElement(node);
						}
					}
					else if (prevNode.getNodeName().equalsIgnoreCase("navLabel"))
					{
						if (name.equalsIgnoreCase("text")) // NCX navPoint/navLabel/text start tag
						{
							handleNcxElement(node);
						}
					}

					// Every element below the root is pushed, handled or not, so each end tag pops
					// the entry that matches it.
					elementStack.add(node);
				}
			}
		}
		else if (toc.tocKind == Toc.EPUB_TOC_KIND_NAV) // NAV
		{
			String name = node.getNodeName();
			// NAV entries are tracked from body; each element inside it goes to handleNavElement,
			// which filters by name and navType itself.
			if (name.equalsIgnoreCase("body")) // NAV body
			{
				elementStack.clear();
				elementStack.add(node);
			}
			else
			{
				if (elementStack.size() > 0)
				{
					handleNavElement(node);

					elementStack.add(node);
				}
			}
		}

		return true;
	}

	@Override
	public final boolean onEndTag(XmlNode node) throws Exception
	{
		if (toc.tocKind == Toc.EPUB_TOC_KIND_NCX) // NCX
		{
			;
		}
		else if (toc.tocKind == Toc.EPUB_TOC_KIND_NAV) // NAV
		{
			// NAV end tags are handled before the pop below; NCX end tags only need the pop.
			handleNavElement(node);
		}

		if (elementStack.size() > 0)
		{
			elementStack.remove(elementStack.size() - 1); // Remove Back Element
		}

		return true;
	}

	@Override
	public final boolean onText(XmlNode node) throws Exception
	{
		if (toc.tocKind == Toc.EPUB_TOC_KIND_NCX) // NCX
		{
			handleNcxElement(node);
		}
		else if (toc.tocKind == Toc.EPUB_TOC_KIND_NAV) // NAV
		{
			handleNavElement(node);
		}

		return true;
	}

	private void handleNcxElement(XmlNode node) throws Exception
	{
		MccBookImporter mccWrapper = converter.getMccWrapper();

		String name = node.getNodeName();
		// Node type 2 is a start tag and 4 or 6 a text node; the navMap, navPoint and navLabel
		// branches record nothing.
		if (node.getNodeType() == 2) // start tag node
		{
			if (name.equalsIgnoreCase("navMap")) // NCX navMap
			{
			}
			else if (name.equalsIgnoreCase("navPoint")) // NCX navPoint
			{
			}
			else if (name.equalsIgnoreCase("navLabel")) // NCX navPoint/navLabel
			{
			}
			else if (name.equalsIgnoreCase("content")) // NCX navPoint/content
			{
				String src = node.getAttribute("src");
				String path = mccWrapper.resolveHref(toc.tocPath, src).replaceAll("#", ""); // "#"を除去する
				int elementSize = elementStack.size();
				// The content node is not pushed yet, so the stack top is its parent; at least
				// three open elements with navPoint on top are required.
				if (elementSize >= 3)
				{
					XmlNode prevNode2 = elementStack.get(elementSize - 1);
					if (prevNode2.getNodeName().equalsIgnoreCase("navPoint")) // NCX navPoint
					{
						String id = prevNode2.getAttribute("id");
						if (id != null && path != null)
						{
							toc.idPathMap.put(id, path);
						}

						String playOrder = prevNode2.getAttribute("playOrder");
						// playOrder must be all digits before Integer.parseInt; a navPoint without
						// a numeric playOrder is kept only in the id map.
						if (playOrder != null && playOrder.matches("[0-9]+") && path != null)
						{
							toc.playOrderPathMap.put(Integer.parseInt(playOrder), path);
						}
					}
				}
			}
		}
		else if (node.getNodeType() == 4 ||
			node.getNodeType() == 6) // text node(s)
		{
			String text = node.getNodeValue();
			int elementSize = elementStack.size();
			// Text counts only when the three innermost open elements are navPoint, navLabel and
			// text, with at least two more below; a nested navPoint's label goes to its own id
			// because only the innermost three are checked.
			if (elementSize >= 5)
			{
				XmlNode prevNode3 = elementStack.get(elementSize - 3);
				XmlNode prevNode2 = elementStack.get(elementSize - 2);
				XmlNode prevNode1 = elementStack.get(elementSize - 1);
				if (prevNode3.getNodeName().equalsIgnoreCase("navPoint") && // NCX navPoint
					prevNode2.getNodeName().equalsIgnoreCase("navLabel") && // NCX navPoint/navLabel
					prevNode1.getNodeName().equalsIgnoreCase("text")) // NCX navPoint/navLabel/text
				{
					String id = prevNode3.getAttribute("id");
					if (id != null && text != null)
					{
						String curText = toc.idTextMap.get(id);
						// 既存のテキストがあれば追記する
						String newText = text;
						// Several text nodes inside one text element are joined in order, so
						// "Chapter " then "1" gives "Chapter 1".
						if (curText != null)
						{
							newText = new StringBuilder().append(curText)
								.append(text).toString();
						}
						toc.idTextMap.put(id, newText);
					}

					String playOrder = prevNode3.getAttribute("playOrder");
					if (playOrder != null && playOrder.matches("[0-9]+") && text != null)
					{
						int playOrderInt = Integer.parseInt(playOrder);

						// id must also be present, so a navPoint without id adds no play-order
						// text even with a valid playOrder.
						if (id != null && text != null)
						{
							String curText = toc.playOrderTextMap.get(playOrderInt);
							// 既存のテキストがあれば追記する
							if (curText != null)
							{
								text = new StringBuilder().append(curText)
									.append(text).toString();
							}
							toc.playOrderTextMap.put(playOrderInt, text);
						}
					}
				}
			}
		}
	}

	private void handleNavElement(XmlNode node) throws Exception
	{
		MccBookImporter mccWrapper = converter.getMccWrapper();

		String name = node.getNodeName();
		if (node.getNodeType() == 2) // start tag node
		{
			// epub:type "toc" sets 1, any other value 2 and no attribute 0, so only the toc nav's
			// list items are collected.
			if (name.equalsIgnoreCase("nav")) // NAV nav
			{
				String epubType = node.getAttribute("epub:type");
				if (epubType != null)
				{
					if (epubType.equalsIgnoreCase("toc"))
					{
						navType = 1; // toc
					}
					else
					{
						navType = 2; // others
					}
				}
				else
				{
					navType = 0; // null
				}
			}

			if (navType == 1) // toc
			{
				// Example: for <li><a href="c1.xhtml">One</a></li><li><a
				// href="c2.xhtml">Two</a></li> inside the toc nav, the counter keys "One" and the
				// resolved c1.xhtml under 1, and "Two" and c2.xhtml under 2.
				if (name.equalsIgnoreCase("li")) // NAV li
				{
					inListItem = true;
					playOrderCounter++;
				}
				else if (name.equalsIgnoreCase("a")) // NAV a href
				{
					String href = node.getAttribute("href");
					if (href != null)
					{
						String path = mccWrapper.resolveHref(toc.tocPath, href).replaceAll("#", ""); // "#"を除去する
						// Stored under the current li's counter, so a later link before the next
						// li replaces the earlier path.
						toc.playOrderPathMap.put(playOrderCounter, path);
					}
				}
			}
		}
		else if (node.getNodeType() == 3) // end tag node
		{
			if (navType == 1) // toc
			{
				if (name.equalsIgnoreCase("nav")) // NAV nav
				{
					navType = 0;
				}
				else if (name.equalsIgnoreCase("li")) // NAV li
				{
					inListItem = false;
				}
			}
		}
		else if (node.getNodeType() == 4 ||
			node.getNodeType() == 6) // text node(s)
		{
			String text = node.getNodeValue();
			if (text != null)
			{
				if (navType == 1) // toc
				{
					if (inListItem) // NAV a text
					{
						int playOrderInt = playOrderCounter;
						String curText = toc.playOrderTextMap.get(playOrderInt);
						// 既存のテキストがあれば追記する
						if (curText != null)
						{
							text = new StringBuilder().append(curText)
								.append(text).toString();
						}
						toc.playOrderTextMap.put(playOrderInt, text);
					}
				}
			}
		}
	}

	@Override
	public final String toString()
	{
		StringBuilder info = new StringBuilder();

		// Lists kind and path, then each map's entries with a 1-based count or [none] for an empty
		// map; trim drops the final newline.
		info.append(String.format("+ EPUBToc: tocKind=[%s] tocPath=[%s]",
			toc.tocKind, toc.tocPath))
			.append("\n");
		if (toc.idTextMap.size() > 0)
		{
			int count = 0;
			for (Map.Entry<String, String> entry : toc.idTextMap.entrySet())
			{
				String id = entry.getKey();
				String text = entry.getValue();
				info.append(String.format("++ idTextMap(%d) id=[%s] text=[%s]",
					++count, id, text))
					.append("\n");
			}
		}
		else
		{
			info.append("++ idTextMap=[none]")
				.append("\n");
		}
		if (toc.idPathMap.size() > 0)
		{
			int count = 0;
			for (Map.Entry<String, String> entry : toc.idPathMap.entrySet())
			{
				String id = entry.getKey();
				String path = entry.getValue();
				info.append(String.format("++ idPathMap(%d) id=[%s] path=[%s]",
					++count, id, path))
					.append("\n");
			}
		}
		else
		{
			info.append("++ idPathMap=[none]")
				.append("\n");
		}
		if (toc.playOrderTextMap.size() > 0)
		{
			int count = 0;
			for (Map.Entry<Integer, String> entry : toc.playOrderTextMap.entrySet())
			{
				Integer playOrder = entry.getKey();
				String text = entry.getValue();
				info.append(String.format("++ playOrderTextMap(%d) playOrder=[%s] text=[%s]",
					++count, playOrder, text))
					.append("\n");
			}
		}
		else
		{
			info.append("++ playOrderTextMap=[none]")
				.append("\n");
		}
		if (toc.playOrderPathMap.size() > 0)
		{
			int count = 0;
			for (Map.Entry<Integer, String> entry : toc.playOrderPathMap.entrySet())
			{
				Integer playOrder = entry.getKey();
				String path = entry.getValue();
				info.append(String.format("++ playOrderPathMap(%d) playOrder=[%s] path=[%s]",
					++count, playOrder, path))
					.append("\n");
			}
		}
		else
		{
			info.append("++ playOrderPathMap=[none]")
				.append("\n");
		}

		return info.toString().trim();
	}
}
