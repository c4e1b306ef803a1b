/*
 * Reads the OPF package document named by the container's content path and builds a Content tree
 * of metadata, manifest items and spine references. parse feeds the file text to an EpubXmlReader
 * that calls back onStartTag, onEndTag and onText. The start and end callbacks keep a stack of
 * open elements rooted at package, and the parent name and stack depth decide whether
 * parseMetadata, parseManifest or parseSpine handles a node. The spine handler reads the
 * manifest's item map, so the manifest element has to come before the spine. parse throws if any
 * of the three sections was never seen.
 */
package jp.co.dalvozo.epub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

final class EPUBContentAnalyzer implements XmlHandler {
    
    private Content content;
    /**
     * Open elements with package at index 0; it stays empty until a package tag appears, so
     * nothing before it is handled.
     */
    private List<XmlNode> nodeStack;
    private final EPUBConverter converter;
    
    public EPUBContentAnalyzer(EPUBConverter converter) {
        this.converter = converter;
        content = new Content();
        nodeStack = Collections.synchronizedList(new ArrayList<XmlNode>());
        // Null marks a section not yet seen; parse checks all three after parsing to report a
        // missing section.
        content.metadata = null;
        content.manifest = null;
        content.spine = null;
    }
    
    /**
     * epubPath is only checked for being non-empty; the file actually read is contentPath resolved
     * against the extraction directory. Each cancellation check returns null instead of a partly
     * filled Content.
     */
    public final Content parse(String epubPath, String contentPath) throws Exception {
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        if ((epubPath == null) || (epubPath.length() == 0)) {
            throw new Exception(String.format("Analysis error of content file. - [%s]", "EPUB file is null."));
        }
        
        if (contentPath == null) {
            throw new Exception(String.format("Analysis error of content file. - [%s]", "Content file path is null"));
        }
        // Stored before parsing because parseManifest resolves every item href against this path.
        content.contentPath = contentPath;
        
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        String xmlPath = EPUBConverter.getDocumentPath(converter.getEpubData().getConvMeltDir(), contentPath);
        String xmlText = EPUBFileUtil.readText(xmlPath, "UTF-8");
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        EpubXmlReader xr = new EpubXmlReader(this);
        xr.parse(xmlText, "UTF-8");
        if (converter.isTaskCancelled()) {
            return null;
        }
        
        if (content.metadata == null) {
            throw new Exception(String.format("Analysis error of content file. - [%s]", "Metadata is null."));
        }
        if (content.manifest == null) {
            throw new Exception(String.format("Analysis error of content file. - [%s]", "Manifest is null."));
        }
        if (content.spine == null) {
            throw new Exception(String.format("Analysis error of content file. - [%s]", "Spine is null."));
        }
        
        return content;
    }
    
    @Override
    public final boolean onStartTag(XmlNode node) throws Exception {
        String nodeName = node.getNodeName();
        
        if (nodeName.equalsIgnoreCase("package")) {
            nodeStack.clear();
            nodeStack.add(node);
        } else if (nodeStack.size() > 0) {
            XmlNode parentNode = nodeStack.get(nodeStack.size()-1);
            
            // Section elements directly under package create their holder objects, while deeper
            // elements are routed by their parent's name. Every element is then pushed whether it
            // was handled or not, so the stack mirrors the nesting for onEndTag and onText.
            if (parentNode.getNodeName().equalsIgnoreCase("package")) {
                if (nodeName.equalsIgnoreCase("metadata")) {
                    parseMetadata(node);
                } else if (nodeName.equalsIgnoreCase("manifest")) {
                    parseManifest(node);
                } else if (nodeName.equalsIgnoreCase("spine")) {
                    parseSpine(node);
                }
            } else if (parentNode.getNodeName().equalsIgnoreCase("metadata")) {
                // Every child of metadata is passed on; parseMetadata ignores names it has no
                // branch for.
                parseMetadata(node);
            } else if (parentNode.getNodeName().equalsIgnoreCase("manifest")) {
                if (nodeName.equalsIgnoreCase("item")) {
                    parseManifest(node);
                }
            } else if (parentNode.getNodeName().equalsIgnoreCase("spine")) {
                if (nodeName.equalsIgnoreCase("itemref")) {
                    parseSpine(node);
                }
            }
            
            nodeStack.add(node);
        }
        
        return true;
    }
    
    @Override
    public final boolean onEndTag(XmlNode node) throws Exception {
        if (nodeStack.size() > 0) {
            nodeStack.remove(nodeStack.size()-1);
        }
        return true;
    }
    
    @Override
    public final boolean onText(XmlNode node) throws Exception {
        // Depth 3 means the text sits directly inside a grandchild of package, e.g. stack
        // [package, metadata, title]. parseMetadata repeats the check that index 1 is metadata, so
        // text that passes here under another section changes nothing.
        if (nodeStack.size() == 3) {
            XmlNode parentNode = nodeStack.get(1);
            XmlNode childNode = nodeStack.get(2);
            
            if (parentNode.getNodeName().equalsIgnoreCase("metadata") ||
                (childNode.getNodeName().equalsIgnoreCase("title") ||
                 childNode.getNodeName().equalsIgnoreCase("creator") ||
                 childNode.getNodeName().equalsIgnoreCase("publisher")))
            {
                parseMetadata(node);
            }
        }
        
        return true;
    }
    
    private void parseMetadata(XmlNode node) {
        String nodeName = node.getNodeName();
        
        // Type 2 nodes act on element attributes. Types 4 and 6 carry a value that is added to the
        // open metadata child found at stack index 2.
        if (node.getNodeType() == 2) {
            if (nodeName.equalsIgnoreCase("metadata")) {
                content.metadata = new Content.Metadata();
            } else if (nodeName.equalsIgnoreCase("title") ||
                       nodeName.equalsIgnoreCase("creator") ||
                       nodeName.equalsIgnoreCase("publisher") ||
                       nodeName.equalsIgnoreCase("description"))
            {
                // 値はテキストノード側で処理する
            } else if (nodeName.equalsIgnoreCase("meta")) {
                String property = node.getAttribute("property");
                String name = node.getAttribute("name");
                // Either this meta property or a description element with id ebpaj-guide sets the
                // same flag.
                if (property != null && property.equalsIgnoreCase("ebpaj:guide-version")) {
                    content.metadata.ebpajCompatible = true;
                }
                if (name != null && name.equalsIgnoreCase("MCBookMaker")) {
                    content.metadata.mcbookCompatible = true;
                }
            } else if (nodeName.equalsIgnoreCase("link")) {
                String rel = node.getAttribute("rel");
                if (rel != null && rel.equalsIgnoreCase("mcbook:compositionsetting")) {
                    String href = node.getAttribute("href");
                    content.metadata.mcbookCompositionSetting = href;
                }
            }
        } else if ((node.getNodeType() == 4) ||
                   (node.getNodeType() == 6))
        {
            // The null check and the depth check guard the stack reads below, since text can
            // arrive at any depth.
            String nodeValue = node.getNodeValue();
            if (nodeValue != null && nodeStack.size() == 3) {
                XmlNode parentNode = nodeStack.get(1);
                XmlNode childNode = nodeStack.get(2);
                
                if (parentNode.getNodeName().equalsIgnoreCase("metadata")) {
                    if (childNode.getNodeName().equalsIgnoreCase("title")) {
                        // Text is appended, not assigned, so a title delivered in pieces "Foo" and
                        // "Bar" becomes "FooBar", and two title elements are joined the same way.
                        // contentName and title receive the same text.
                        content.metadata.contentName += nodeValue;
                        content.metadata.title += nodeValue;
                    } else if (childNode.getNodeName().equalsIgnoreCase("creator")) {
                        content.metadata.creator += nodeValue;
                    } else if (childNode.getNodeName().equalsIgnoreCase("publisher")) {
                        content.metadata.publisher += nodeValue;
                    } else if (childNode.getNodeName().equalsIgnoreCase("description")) {
                        String id = childNode.getAttribute("id");
                        if (id != null && id.equalsIgnoreCase("ebpaj-guide")) {
                            content.metadata.ebpajCompatible = true;
                        }
                    } else if (childNode.getNodeName().equalsIgnoreCase("language")) {
                        // The first non-empty language wins, whether it came from a language
                        // element or a dcterms:language meta; later values are ignored.
                        if (content.metadata.language == null || content.metadata.language.length() == 0) {
                            content.metadata.language = nodeValue;
                        }
                    } else if (childNode.getNodeName().equalsIgnoreCase("meta")) {
                        String property = childNode.getAttribute("property");
                        if (property != null && property.equalsIgnoreCase("dcterms:language")) {
                            if (content.metadata.language == null || content.metadata.language.length() == 0) {
                                content.metadata.language = nodeValue;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void parseManifest(XmlNode node) throws Exception {
        String nodeName = node.getNodeName();
        
        // The manifest element replaces any earlier Manifest with a new, empty map.
        if (node.getNodeType() == 2) {
            if (nodeName.equalsIgnoreCase("manifest")) {
                content.manifest = new Content.Manifest();
            } else if (nodeName.equalsIgnoreCase("item")) {
                Content.ManifestItem item = new Content.ManifestItem();
                
                item.id = node.getAttribute("id");
                item.href = node.getAttribute("href");
                // Items with a missing or empty href are dropped entirely. The href is then
                // rewritten relative to the package document's own path, so tocPath also ends up
                // as a resolved path.
                if (item.href != null && item.href.length() > 0) {
                    item.href = EPUBConverter.getDocumentPath(content.contentPath, item.href);
                    item.media_type = node.getAttribute("media-type");
                    item.properties = node.getAttribute("properties");
                    item.fallback = node.getAttribute("fallback");
                    // An item without an id still counts for the nav check below but cannot be
                    // looked up. A repeated id replaces the earlier item while keeping its first
                    // position in the LinkedHashMap.
                    if (item.id != null && item.id.length() > 0) {
                        content.manifest.itemMap.put(item.id, item);
                    }
                    // Matches only when the whole properties value equals nav, ignoring case.
                    if (item.properties != null && item.properties.equalsIgnoreCase("nav")) {
                        content.manifest.tocKind = Content.Manifest.EPUB_TOC_KIND_NAV;
                        content.manifest.tocPath = item.href;
                    }
                }
            }
        }
    }
    
    private void parseSpine(XmlNode node) {
        String nodeName = node.getNodeName();
        
        if (node.getNodeType() == 2) {
            if (nodeName.equalsIgnoreCase("spine")) {
                content.spine = new Content.Spine();
                
                // This reads content.manifest, so a spine that arrives before the manifest fails
                // here. The toc attribute is consulted only when no nav item was found. tocRef is
                // kept even when the id has no usable manifest entry, and in that case tocPath is
                // left as it was.
                if (content.manifest.tocKind != Content.Manifest.EPUB_TOC_KIND_NAV) {
                    String toc = node.getAttribute("toc");
                    if (toc != null && toc.length() > 0) {
                        content.spine.tocRef = toc;
                        Content.ManifestItem manifestItem = content.manifest.itemMap.get(toc);
                        if (manifestItem != null && manifestItem.href != null && manifestItem.href.length() > 0) {
                            content.manifest.tocKind = Content.Manifest.EPUB_TOC_KIND_NCX;
                            content.manifest.tocPath = manifestItem.href;
                        }
                    }
                }
                
                String pageProgressionDirection = node.getAttribute("page-progression-direction");
                // Values other than ltr or rtl, and a missing attribute, leave the default
                // direction.
                if (pageProgressionDirection != null && pageProgressionDirection.length() > 0) {
                    if (pageProgressionDirection.equalsIgnoreCase("ltr")) {
                        content.spine.pageProgressionDirection = Content.Spine.PAGE_PROGRESSION_DIRETION_LTR;
                    } else if (pageProgressionDirection.equalsIgnoreCase("rtl")) {
                        content.spine.pageProgressionDirection = Content.Spine.PAGE_PROGRESSION_DIRETION_RTL;
                    }
                }
            } else if (nodeName.equalsIgnoreCase("itemref")) {
                Content.Spine.ItemRef itemRef = new Content.Spine.ItemRef();
                
                String idref = node.getAttribute("idref");
                if (idref != null) {
                    itemRef.idref = idref;
                }
                
                // Missing or unrecognised linear values keep LINEAR_DEFAULT. Likewise properties
                // must equal a page-spread value as a whole string, or the spread stays at its
                // default.
                String linear = node.getAttribute("linear");
                if (linear != null) {
                    if (linear.equalsIgnoreCase("yes")) {
                        itemRef.linear = Content.Spine.ItemRef.LINEAR_YES;
                    } else if (linear.equalsIgnoreCase("no")) {
                        itemRef.linear = Content.Spine.ItemRef.LINEAR_NO;
                    }
                }
                
                String properties = node.getAttribute("properties");
                if (properties != null) {
                    if (properties.equalsIgnoreCase("page-spread-left")) {
                        itemRef.propertiesPageSpread = Content.Spine.ItemRef.PROPERTIES_PAGE_SPREAD_LEFT;
                    } else if (properties.equalsIgnoreCase("page-spread-right")) {
                        itemRef.propertiesPageSpread = Content.Spine.ItemRef.PROPERTIES_PAGE_SPREAD_RIGHT;
                    }
                }

                // Itemrefs without idref are dropped; the rest keep their document order in
                // itemRefList.
                if (itemRef.idref != null) {
                    content.spine.itemRefList.add(itemRef);
                }
            }
        }
    }
    
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(String.format("+ EPUBContent: contentPath=[%s]", content.contentPath));
        if (content.metadata != null) {
            sb.append("\n");
            sb.append("++ EPUBMetadata: \n");
            sb.append(String.format("+++ contentName=[%s]\n", content.metadata.contentName));
            sb.append(String.format("+++ title=[%s]\n", content.metadata.title));
            sb.append(String.format("+++ creator=[%s]\n", content.metadata.creator));
            sb.append(String.format("+++ publisher=[%s]\n", content.metadata.publisher));
        } else {
            sb.append("\n++ metadata=[なし]\n");
            sb.append("\n");
            if (content.manifest != null) {
                sb.append("\n++ EPUBManifest: \n");
                if (content.manifest.itemMap.size() > 0) {
                    // Manifest items are numbered from 1 because of the pre-increment, e.g. the
                    // first line reads itemMap(1).
                    int index = 0;
                    Set<Entry<String, Content.ManifestItem>> set = content.manifest.itemMap.entrySet();
                    for (Entry<String, Content.ManifestItem> entry: set) {
                        Content.ManifestItem item = entry.getValue();
                        sb.append(String.format("+++ itemMap(%d) id=[%s] href=[%s] media_type=[%s] properties=[%s] fallback=[%s]\n",
                                ++index, item.id, item.href, item.media_type, item.properties, item.fallback));
                    }
                } else {
                    sb.append("+++ itemMap=[none]\n");
                }
                sb.append(String.format("+++ tocKind=[%s] tocPath=[%s]\n", content.manifest.tocKind, content.manifest.tocPath));
            } else {
                sb.append("\n++ manifest=[なし]\n");
            }
            if (content.spine != null) {
                sb.append(String.format("\n++ EPUBSpine: tocRef=[%s]\n", content.spine.tocRef));
                if (content.spine.itemRefList.size() > 0) {
                    // Spine entries are numbered from 0 because of the post-increment, e.g. the
                    // first line reads idrefList(0).
                    int index = 0;
                    Iterator<Content.Spine.ItemRef> iter = content.spine.itemRefList.iterator();
                    while(iter.hasNext()){
                        Content.Spine.ItemRef itemRef = iter.next(); 
                        sb.append(String.format("+++ idrefList(%d) { idref=[%s], linear=[%d], propertiesPageSpread=[%d] }\n", index++, itemRef.idref, itemRef.linear, itemRef.propertiesPageSpread));
                    }
                } else {
                    sb.append("+++ itemrefList=[none]\n");
                }
            } else {
                sb.append("\n++ spine=[なし]\n");
            }
        }
        
        // trim removes the trailing newline left by the last appended line.
        return sb.toString().trim();
    }
    
    
    // Contentクラス (OPF)
    public static class Content {
        public String contentPath = null; //OEBPSコンテンツファイルパス
        public Metadata metadata = null; //Metadata
        public Manifest manifest = null; //Manifest
        public Spine spine = null; //Spine
        
        // Metadata
        public static class Metadata {
            /**
             * Text fields start empty rather than null, so the += appends in parseMetadata do not
             * begin with the text "null".
             */
            public String contentName = "";
            public String title = "";
            public String creator = "";
            public String publisher = "";
            public String language = "";
            public boolean ebpajCompatible = false;
            public boolean mcbookCompatible = false;
            public String mcbookCompositionSetting = "";
        }
        
        // Manifest
        public static class Manifest {
            /**
             * An insertion-ordered map from item id to item, so iteration in toString follows
             * manifest order.
             */
            public Map<String, ManifestItem> itemMap = Collections.synchronizedMap(new LinkedHashMap<String, ManifestItem>());
            public static final int EPUB_TOC_KIND_NCX = 0;   // NCX目次ファイル
            public static final int EPUB_TOC_KIND_NAV = 1;   // NAV目次ファイル
            /**
             * Defaults to NCX, so parseSpine goes on to check the spine toc attribute unless a nav
             * item has already set NAV.
             */
            public int tocKind = EPUB_TOC_KIND_NCX;             //目次タイプ (EPUB_TOC_KIND_***)
            /**
             * Null until a nav item or a toc reference with a usable href is found.
             */
            public String tocPath = null;               //ナビゲーションページ (目次) ファイルパス
        }
        
        // Manifest Item
        public static class ManifestItem {
            public String id = null;
            public String href = null;
            public String media_type = null;
            public String properties = null;
            public String fallback = null;
        }
        
        // Spine
        public static class Spine {
            /**
             * Set from the spine toc attribute even when no matching manifest item exists.
             */
            public String tocRef = null;   // Manifest上のNCX目次ファイルのID
            /**
             * Stays at DEFAULT unless the spine element says ltr or rtl.
             */
            public int pageProgressionDirection = PAGE_PROGRESSION_DIRETION_DEFAULT;
            public static final int PAGE_PROGRESSION_DIRETION_DEFAULT = 0; // 規定値
            public static final int PAGE_PROGRESSION_DIRETION_LTR = 1; // left-to-right
            public static final int PAGE_PROGRESSION_DIRETION_RTL = 2; // right-to-left
            
            public List<ItemRef> itemRefList = Collections.synchronizedList(new ArrayList<ItemRef>());
            
            // ItemRef
            public static class ItemRef {
                public String idref = null;
                /**
                 * Holds one of the three LINEAR constants below, with DEFAULT meaning the
                 * attribute was missing or unrecognised.
                 */
                public int linear = LINEAR_DEFAULT;
                public static final int LINEAR_DEFAULT = 0;     // 規定値
                public static final int LINEAR_YES = 1;         // yes
                public static final int LINEAR_NO = 2;          // no
                /**
                 * Holds one of the three PROPERTIES_PAGE_SPREAD constants below, with DEFAULT used
                 * for anything but an exact left or right spread value.
                 */
                public int propertiesPageSpread = PROPERTIES_PAGE_SPREAD_DEFAULT;
                public static final int PROPERTIES_PAGE_SPREAD_DEFAULT = 0;     // 規定値
                public static final int PROPERTIES_PAGE_SPREAD_LEFT = 1;        // left
                public static final int PROPERTIES_PAGE_SPREAD_RIGHT = 2;       // right
            }
        }
    }
    
}
