/*
 * Converts each XHTML document of an EPUB spine into importer text by parsing it twice. First a
 * TextCollector pass builds a prefix string and fills the pre-process status. Then this class
 * handles the same parse events, passing body tags and text through the importer's convertTag and
 * appendText while it tracks spaces, images and line breaks. The two results are joined, checked
 * for image-only content and written; an image-only page is converted once more with the
 * image-page flag set. Style sheets go to the importer only when a document's CSS differs from the
 * last CSS applied.
 */
package jp.co.dalvozo.epub;

import jp.co.dalvozo.mccimportepub.MCCImportEPUBPreProcStatus;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBStatus;

final class EpubPageConverter implements XmlHandler {
    private final EPUBConverter converter;
    private FontResolver context;
    /**
     * Parses each document's style sheets; one instance serves every document of the book.
     */
    private CssCollector textFilter;
    private TextCollector collector;
    private MCCImportEPUBStatus importStatus;
    private boolean needsHeader;
    /**
     * Set after an img tag and after any appended text outside hashira, and cleared at a paragraph
     * top; while it is set, a leading space of the next text can be kept.
     */
    private boolean afterImage;
    boolean afterBr;
    /**
     * True when the last text given to appendText ended in a space.
     */
    private boolean endsWithSpace;
    /**
     * A trailing space held back; it is written only before the next non-empty text or, with live
     * white space, before a tag that follows an image.
     */
    private boolean pendingSpace;
    /**
     * The CSS string last applied to the importer; null until the first document.
     */
    private String lastKey;
    /**
     * These two track whether parsing has entered html and then body; only body content is
     * converted.
     */
    private boolean inHtml;
    private boolean inBody;

    public EpubPageConverter(final EPUBConverter converter, final FontResolver context) {
        this.importStatus = new MCCImportEPUBStatus();
        this.inHtml = false;
        this.inBody = false;
        this.afterBr = false;
        this.converter = converter;
        this.context = context;
        this.textFilter = new CssCollector(this.converter, this.context);
        this.needsHeader = false;
        this.afterImage = false;
        this.afterBr = false;
        this.endsWithSpace = false;
        this.pendingSpace = false;
        this.lastKey = null;
    }

    /**
     * Returns at once if cancelled. A cancel during the loop ends the current attempt and skips
     * the remaining documents.
     */
    public final void convertPages() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }
        final MccBookImporter mccWrapper = this.converter.getMccWrapper();
        // A fresh collector per call, sharing the importer.
        this.collector = new TextCollector(mccWrapper);
        final EPUBContentAnalyzer.Content epubContentResult = this.converter.getEpubData().getEpubContentResult();
        final EPUBContentAnalyzer.Content.Metadata metadata = epubContentResult.metadata;
        final EPUBContentAnalyzer.Content.Manifest manifest = epubContentResult.manifest;
        final EPUBContentAnalyzer.Content.Spine spine = epubContentResult.spine;
        final MCCImportEPUBPreProcStatus mccImportEPUBPreProcStatus = new MCCImportEPUBPreProcStatus();
        mccImportEPUBPreProcStatus.setFirstPage(true);
        mccImportEPUBPreProcStatus.setImagePage(false);
        mccImportEPUBPreProcStatus.setSpreadPosition(0);
        mccImportEPUBPreProcStatus.setStartProc(true);
        mccImportEPUBPreProcStatus.setDependFirstPage(false);
        mccImportEPUBPreProcStatus.setSpreadNoneToOdd(false);
        mccImportEPUBPreProcStatus.setLang(0);
        // ebpajCompatible wins when both flags are set, giving 1; mcbookCompatible alone gives 2,
        // and neither gives 0.
        if (metadata.ebpajCompatible) {
            mccImportEPUBPreProcStatus.setDependGuide(1);
        }
        else if (metadata.mcbookCompatible) {
            mccImportEPUBPreProcStatus.setDependGuide(2);
        }
        else {
            mccImportEPUBPreProcStatus.setDependGuide(0);
        }
        // Direction 1 and any unlisted value map to book direction 0, and 2 maps to 1; only the
        // unlisted case marks the first page as dependent.
        switch (spine.pageProgressionDirection) {
            case 1: {
                mccWrapper.setBookformDirection(0);
                break;
            }
            case 2: {
                mccWrapper.setBookformDirection(1);
                break;
            }
            default: {
                mccWrapper.setBookformDirection(0);
                mccImportEPUBPreProcStatus.setDependFirstPage(true);
                break;
            }
        }
        // The language stays 0 when the metadata has none or the importer returns a negative code.
        if (metadata.language != null && metadata.language.length() != 0) {
            final int mccUtilAnalyzeLangCode = mccWrapper.mccUtilAnalyzeLangCode(metadata.language);
            if (mccUtilAnalyzeLangCode >= 0) {
                mccImportEPUBPreProcStatus.setLang(mccUtilAnalyzeLangCode);
            }
        }
        for (final EPUBContentAnalyzer.Content.Spine.ItemRef itemRef : spine.itemRefList) {
            if (this.converter.isTaskCancelled()) {
                break;
            }
            // Spine entries whose idref has no manifest item are skipped.
            EPUBContentAnalyzer.Content.ManifestItem manifestItem = manifest.itemMap.get(itemRef.idref);
            if (manifestItem == null) {
                continue;
            }
            // follow the fallback chain until an XHTML item is found
            while (manifestItem != null && (manifestItem.media_type == null || !manifestItem.media_type.equalsIgnoreCase("application/xhtml+xml"))) {
                if (manifestItem.fallback == null || manifestItem.fallback.length() <= 0) {
                    break;
                }
                manifestItem = manifest.itemMap.get(manifestItem.fallback);
            }
            // A chain that ends at a missing id, or at a non-XHTML item with no fallback, skips
            // the entry; an image item whose fallback names an XHTML item converts that XHTML item
            // instead.
            if (manifestItem == null || manifestItem.media_type == null) {
                continue;
            }
            if (!manifestItem.media_type.equalsIgnoreCase("application/xhtml+xml")) {
                continue;
            }
            // The item is added before any text is produced; the anchor recorded later is taken
            // from mccWrapper.lastItem().
            mccWrapper.addItem(manifestItem.href);
            switch (itemRef.propertiesPageSpread) {
                case 1: {
                    mccImportEPUBPreProcStatus.setSpreadPosition(1);
                    break;
                }
                case 2: {
                    mccImportEPUBPreProcStatus.setSpreadPosition(2);
                    break;
                }
                default: {
                    mccImportEPUBPreProcStatus.setSpreadPosition(0);
                    break;
                }
            }
            // Read once; both passes and both attempts reuse this text.
            final String readText = EPUBFileUtil.readText(EPUBConverter.getDocumentPath(this.converter.getEpubData().getConvMeltDir(), manifestItem.href), "UTF-8");
            // Each document starts as a non-image page.
            mccImportEPUBPreProcStatus.setImagePage(false);
            final String href = manifestItem.href;
            final int linear = itemRef.linear;
            // the document is converted again as an image page when the first result holds only images
            while (true) {
                // The loop runs at most twice: on the retry isImagePage is already set, so the
                // image-only test is skipped and the else branch breaks.
                mccWrapper.clearText();
                mccWrapper.setOffset(0);
                // Cleared once the anchor is recorded at the first appended text; if no text was
                // appended, the anchor is recorded when the page is written.
                this.needsHeader = true;
                if (this.converter.isTaskCancelled()) {
                    break;
                }
                // CSS is parsed again on each attempt but applied only when its string differs
                // from the last one applied, so consecutive chapters sharing one stylesheet apply
                // it once.
                this.textFilter.parseStylesheets(readText);
                final String css = this.textFilter.getCss();
                if (this.lastKey == null || !this.lastKey.equals(css)) {
                    mccWrapper.applyCss(this.textFilter.getCssWithImports(href));
                    this.lastKey = css;
                }
                // begin resets the collector and sets startProc so that the first forwarded tag is
                // flagged.
                this.collector.begin(mccImportEPUBPreProcStatus);
                new EpubXmlReader(this.collector).parse(readText, "UTF-8");
                final String result = this.collector.getResult();
                // The offset is the prefix length times two: a 10-character prefix gives 20, or 56
                // on a non-linear text page.
                int textOffset = result.length() * 2;
                if (linear == 2 && !mccImportEPUBPreProcStatus.isImagePage()) {
                    // length of the two separators added around non-linear content
                    textOffset += 36;
                }
                mccWrapper.setOffset(textOffset);
                // Reset before the second pass so flags from an earlier attempt do not affect
                // leading spaces; endsWithSpace and pendingSpace are not reset here.
                this.afterImage = false;
                this.afterBr = false;
                this.inBody = false;
                this.inHtml = false;
                new EpubXmlReader(this).parse(readText, "UTF-8");
                final String text = mccWrapper.getText();
                // The image-only test sees the prefix and body without the non-linear separators.
                final String pageText = new StringBuilder(result.length() + text.length()).append(result).append(text).toString();
                // Only the first attempt can switch to an image page; the retry always reaches the
                // write branch.
                if (!mccImportEPUBPreProcStatus.isImagePage() && mccWrapper.meclUtilCheckImageOnly(pageText) > 0) {
                    mccImportEPUBPreProcStatus.setImagePage(true);
                }
                else {
                    if (this.needsHeader) {
                        mccWrapper.recordAnchor(mccWrapper.lastItem());
                        this.needsHeader = false;
                    }
                    String pageOutput;
                    // Non-linear text pages get the body framed by two separators; image pages
                    // never do.
                    if (!mccImportEPUBPreProcStatus.isImagePage() && linear == 2) {
                        pageOutput = new StringBuilder(result.length() + text.length() + 36).append(result).append("<BR /><HR /><BR />").append(text).append("<BR /><HR /><BR />").toString();
                    }
                    else {
                        pageOutput = pageText;
                    }
                    mccWrapper.writeText(pageOutput);
                    break;
                }
            }
            if (this.converter.isTaskCancelled()) {
                return;
            }
            // Cleared only after a document has been converted, so skipped entries leave the next
            // document as the first page.
            mccImportEPUBPreProcStatus.setFirstPage(false);
        }
    }

    /**
     * Forwards the html start, the body start once inside html, and every tag inside body; tags in
     * head or outside html are dropped. Always returns true.
     */
    @Override
    public final boolean onStartTag(final XmlNode xmlNode) throws Exception {
        boolean passOn = false;
        final String nodeName = xmlNode.getNodeName();
        if (this.inBody) {
            passOn = true;
        }
        else if (this.inHtml) {
            if (nodeName.equalsIgnoreCase("body")) {
                this.inBody = true;
                passOn = true;
            }
        }
        else if (nodeName.equalsIgnoreCase("html")) {
            this.inHtml = true;
            passOn = true;
        }
        if (passOn) {
            this.appendNode(xmlNode);
        }
        return true;
    }

    /**
     * While in body every end tag is forwarded, including the body end that leaves it; after that
     * only the html end is forwarded.
     */
    @Override
    public final boolean onEndTag(final XmlNode xmlNode) throws Exception {
        boolean passOn = false;
        final String nodeName = xmlNode.getNodeName();
        if (this.inBody) {
            if (nodeName.equalsIgnoreCase("body")) {
                this.inBody = false;
                passOn = true;
            }
            else {
                passOn = true;
            }
        }
        else if (this.inHtml && nodeName.equalsIgnoreCase("html")) {
            this.inHtml = false;
            passOn = true;
        }
        if (passOn) {
            this.appendNode(xmlNode);
        }
        return true;
    }

    /**
     * Text outside body, such as a title in head, is ignored.
     */
    @Override
    public final boolean onText(final XmlNode xmlNode) throws Exception {
        if (this.inBody) {
            this.appendNode(xmlNode);
        }
        return true;
    }

    private void appendNode(final XmlNode xmlNode) throws Exception {
        final MccBookImporter mccWrapper = this.converter.getMccWrapper();
        // Type 2, which XmlNode.toString labels through XmlPullParser.TYPES as a start tag.
        if (xmlNode.getNodeType() == 2) {
            final String convertedTag = mccWrapper.convertTag(xmlNode, this.afterImage, this.importStatus);
            // The status read here is the one just passed to convertTag; at a paragraph top all
            // spacing state starts over.
            if (this.importStatus.isParagTop()) {
                this.afterImage = false;
                this.afterBr = false;
                this.pendingSpace = false;
            }
            // A space held from text before an image is written ahead of the next tag only when
            // white space is live and no br came after the image.
            if (this.importStatus.getLiveWhiteSpace() != 0 && this.afterImage && !this.afterBr && this.pendingSpace) {
                this.pendingSpace = false;
                mccWrapper.appendText(" ");
            }
            // Without live white space, a held space is dropped.
            if (this.importStatus.getLiveWhiteSpace() == 0) {
                this.pendingSpace = false;
            }
            if (convertedTag != null) {
                mccWrapper.appendText(convertedTag);
            }
            if (xmlNode.getNodeName().equalsIgnoreCase("img")) {
                this.afterImage = true;
                this.afterBr = false;
            }
            if (xmlNode.getNodeName().equalsIgnoreCase("br")) {
                this.afterBr = true;
            }
        }
        else if (xmlNode.getNodeType() == 3) {
            // End tag (type 3); here the paragraph-top reset comes after the output, unlike for
            // start tags.
            final String convertedTag = mccWrapper.convertTag(xmlNode, this.afterImage, this.importStatus);
            if (convertedTag != null) {
                mccWrapper.appendText(convertedTag);
            }
            if (this.importStatus.isParagTop()) {
                this.afterImage = false;
                this.afterBr = false;
            }
        }
        else if ((xmlNode.getNodeType() == 4 || xmlNode.getNodeType() == 6 || xmlNode.getNodeType() == 5) && !this.importStatus.isSkip()) {
            final String nodeValue = xmlNode.getNodeValue();
            if (nodeValue != null && nodeValue.length() > 0) {
                // Backslashes are escaped first so those added for angle brackets are not doubled:
                // a<b\c becomes a\<b\\c.
                final String escaped = nodeValue.replaceAll("\\\\", "\\\\\\\\").replaceAll("<", "\\\\<").replaceAll(">", "\\\\>");
                final String normalized;
                if (this.importStatus.isPreForm()) {
                    final String paragBreak = mccWrapper.paragBreak(this.importStatus);
                    // In preformatted text CRLF is replaced before a lone LF, so one line end
                    // gives one break; tabs become four spaces.
                    normalized = escaped.replaceAll("\\r\\n", paragBreak).replaceAll("\\t", "    ").replaceAll("\\n", paragBreak);
                }
                else {
                    // Elsewhere each tab, CR, LF and space becomes a space and runs then collapse,
                    // so "a", space, newline, tab, "b" ends as "a b".
                    normalized = escaped.replaceAll("(\\t|\\r|\\n| )", " ");
                }
                final String collapsed = this.importStatus.isPreForm() ? normalized : normalized.replaceAll(" +", " ");
                // A leading space is sent on its own so that appendText can keep or drop it apart
                // from the rest.
                if (collapsed.startsWith(" ")) {
                    this.appendText(" ");
                    final String withoutLeadingSpace = collapsed.replaceAll("^ ", "");
                    if (withoutLeadingSpace.length() > 0) {
                        this.appendText(withoutLeadingSpace);
                    }
                }
                else {
                    this.appendText(collapsed);
                }
            }
        }
    }

    private void appendText(String text) {
        final MccBookImporter mccWrapper = this.converter.getMccWrapper();
        // Empty text only clears endsWithSpace.
        if (text == null || text.length() <= 0) {
            this.endsWithSpace = false;
            return;
        }
        // This is the space pending from earlier text; it is written before this text, while this
        // text's own trailing space becomes the new pending one.
        final boolean pendingSpace = this.pendingSpace;
        // A leading space is dropped at a line or paragraph start (afterImage clear or afterBr
        // set), or when a space is already pending and more text follows; a lone space after text
        // is kept and becomes pending below.
        if (text.startsWith(" ") && (!this.afterImage || this.afterBr || (pendingSpace && text.length() > 1))) {
            text = text.replaceAll("^ ", "");
        }
        // A trailing space is held back: "foo " then "bar" writes foo, and then a space and bar.
        if (text.length() > 0 && text.endsWith(" ")) {
            // A lone space right after text that already ended in a space sets no new pending
            // space.
            if (!this.endsWithSpace || text.length() > 1) {
                this.pendingSpace = true;
            }
            this.endsWithSpace = true;
            text = text.replaceAll(" $", "");
        }
        else {
            this.endsWithSpace = false;
            this.pendingSpace = false;
        }
        if (text.length() > 0) {
            // needBreak in the status puts a paragraph break before the text.
            if (this.importStatus.isNeedBreak()) {
                mccWrapper.appendText(mccWrapper.paragBreak(this.importStatus));
            }
            // Hashira text does not set afterImage, so it does not count as preceding text for
            // later spaces.
            if (!this.importStatus.isHashira()) {
                this.afterImage = true;
                this.afterBr = false;
            }
            if (this.needsHeader) {
                mccWrapper.recordAnchor(mccWrapper.lastItem());
                this.needsHeader = false;
            }
            if (pendingSpace) {
                mccWrapper.appendText(" ");
            }
            mccWrapper.appendText(text);
        }
    }
}
