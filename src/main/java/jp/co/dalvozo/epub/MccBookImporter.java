/*
 * Turns a converted EPUB into a book directory of UTF-16LE tables, text and media files by driving
 * the inherited import engine. A caller opens the engine with openBook, feeds parsed XML nodes
 * through preProcess and convertTag, and streams converted text through writeText while anchor
 * positions are recorded. It then finishes with writeV2Settings, writeTables and writeSettings
 * before closeBook. All of this shares one EPUBMccData, which collects text bytes, anchor
 * positions, image, audio and font maps, and setting tables for the final write. Almost every
 * public step first asks the converter whether the task is cancelled and returns early if it is.
 */
package jp.co.dalvozo.epub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.dalvozo.mccimportepub.MCCImportEPUB;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBFontInfo;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBOption;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBPreProcStatus;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBStatus;
import jp.co.dalvozo.mccimportepub.MCCImportEPUBStrPair;

/*
 * Converts EPUB content to MCC book data through the MCCImportEPUB import library.
 */
final class MccBookImporter extends MCCImportEPUB {
    /**
     * Sixteen fixed bytes that writeTables stores as user.dat when the settings read by
     * readSettingsZip supplied no user.dat entry.
     */
    private static final byte[] DEFAULT_USER_DATA = new byte[] {
        77, 57, 5, 30, 17, 21, 55, -106, -117, -45, -53, -1, -99, -32, -92, 87
    };

    /**
     * Location of the EPUB archive; packBook unzips its path into meltDir.
     */
    private URI contentUri;
    /**
     * Root directory of the output book; writeBinaryFile resolves every entity name below it.
     */
    private String bookDir;
    /**
     * Directory that packBook extracts into; image sizes and audio paths are resolved below it.
     */
    private String meltDir;
    /**
     * Accumulator shared by every step: text bytes, anchor positions, document list, image, audio
     * and font maps, and setting tables.
     */
    private EPUBMccData mccData;

    private final EPUBConverter converter;
    /**
     * Pending text not yet passed to writeText; null means nothing is pending, and recordAnchor
     * counts its characters as two bytes each.
     */
    private StringBuilder textBuffer = null;
    /**
     * Extra byte position that recordAnchor adds to the data offset.
     */
    private int offset = 0;
    private ArrayList<String> itemList = null;
    /**
     * When false, writeTables skips the TTS parameter files entirely.
     */
    private boolean ttsEnabled = true;
    /**
     * Controls whether a default TTS table is written when settings were read but carry no TTS
     * parameters.
     */
    private boolean ttsFallback = false;

    /**
     * The URI and the two directory paths are read from the converter's EPUB data once here, so
     * the fields keep the values present at construction time.
     */
    public MccBookImporter(EPUBConverter converter) {
        super();

        this.converter = converter;
        this.contentUri = this.converter.getEpubData().getContentUri();
        this.bookDir = this.converter.getEpubData().getConvBookDir();
        this.meltDir = this.converter.getEpubData().getConvMeltDir();
        this.mccData = new EPUBMccData();
    }

    /*
     * Initialize the engine and open a converted EPUB book.
     */
    public final void openBook() throws Exception {
        // On cancel the engine is never opened, and the later steps that check cancellation do
        // nothing as well.
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Builds the engine option, with the DPI taken from the display density, before the engine
        // is opened.
        MCCImportEPUBOption option = new MCCImportEPUBOption();
        option.setIgnoreUnknownFont(false);
        this.converter.getEpubData();
        option.setDpi(DisplayInfo.getDensityDpi());
        // newBookform is called only after open reports success; a failed open ends the import
        // with an exception.
        if (this.open(option)) {
            this.newBookform();
        } else {
            throw new Exception(String.format("Conversion error of import library. - [%s]", "Could not open import library."));
        }
    }

    /*
     * Close the converted EPUB book and terminate the engine.
     */
    public final void closeBook() {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Undoes openBook in reverse order: the engine is closed first, then the book form is
        // released.
        this.close();
        this.releaseBookform();
    }

    /*
     * Set the CSS to convert an EPUB data to an MCC.
     */
    public final void applyCss(String css) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // A null or empty CSS string is not passed on, so the engine keeps whatever CSS it already
        // had.
        if (css != null && css.length() > 0) {
            this.setCSS(css);
        }
    }

    /*
     * Pre-process the given tag through the import library.
     */
    public final String preProcess(XmlNode node, MCCImportEPUBPreProcStatus lastDoc, int flag) throws Exception {
        // Unlike the other steps, this one has no cancellation check; values is null when the node
        // has no attributes, and preProc receives that null.
        MCCImportEPUBStrPair[] values = buildPairs(node, 0);
        return this.preProc(node.getNodeName(), values, lastDoc, flag);
    }

    /*
     * Convert the given tag through the import library.
     */
    public final String convertTag(XmlNode node, boolean isEmptyTag, MCCImportEPUBStatus status) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return null;
        }

        // Only start tags (type 2) and end tags (type 3) reach the engine; any other node type
        // returns null without calling convTag.
        final int type = node.getNodeType();
        if (type != 2
                && type != 3) {
            return null;
        }

        boolean isTagConverted = true;
        int flag = 0;
        MCCImportEPUBStrPair[] values = null;
        String name = node.getNodeName();

        // Start tag
        if (type == 2) {
            // Flag values sent to convTag: 3 for a self-closing start tag and 1 for an ordinary
            // one; end tags below use 2 and 0.
            flag = isEmptyTag ? 3 : 1;

            String originHref;
            String originSrc;
            String originXlinkHref;
            ImageInfo imageInfo;
            String fullPath;
            String pathKey;

            // The anchor key is "<last document path>_<id>", recorded before the tag is converted.
            // Example: document "OEBPS/c1.xhtml" and id "s2" give key "OEBPS/c1.xhtml_s2", at the
            // current byte position.
            String id = node.getAttribute("id");
            if (id != null) {
                this.recordAnchor(String.format("%s_%s", this.mccData.getLastDocPath(), id));
            }

            originHref = node.getAttribute("href");
            if (originHref != null) {
                // resolveHref rewrites links to manifest documents as "#path" or "#path_anchor",
                // which matches the anchor keys recorded above; other hrefs come back unchanged.
                originHref = this.resolveHref(this.mccData.getLastDocPath(), originHref);

                // Only hrefs rewritten to internal form are examined; relativePath is everything
                // after the leading '#'.
                if (originHref.startsWith("#")) {
                    String relativePath = originHref.substring(1);

                    fullPath = EPUBConverter.getDocumentPath(this.converter.getEpubData().getConvMeltDir(), relativePath);
                    pathKey = relativePath;

                    // The suffix test is case-sensitive and checks only "wav" and "mp3". A match
                    // is rewritten to "audio:<path>", and its melt-directory path is registered so
                    // writeAudioTable copies and lists the file.
                    switch (relativePath.endsWith("wav") || relativePath.endsWith("mp3") ? 1 : 0) {
                        // Audio
                        case 1:
                            originHref = String.format("%s:%s", "audio", relativePath);
                            this.mccData.putPath(pathKey, fullPath);
                            break;
                    }
                }

                // The rewritten value is written back to the node so that buildPairs passes it to
                // the engine.
                node.putAttribute("href", originHref);
            }

            // src is resolved against the current document; the resolved path is also the key of
            // the image cache, and a null key rules out the img branch below.
            originSrc = node.getAttribute("src");
            if (originSrc != null) {
                fullPath = EPUBConverter.getDocumentPath(this.mccData.getLastDocPath(), originSrc);
                pathKey = fullPath;

                node.putAttribute("src", fullPath);
            } else {
                fullPath = null;
                pathKey = null;
            }

            // The SVG xlink:href attribute is resolved the same way and serves as the image key
            // for the "image" element.
            originXlinkHref = node.getAttribute("xlink:href");
            if (originXlinkHref != null) {
                originXlinkHref = EPUBConverter.getDocumentPath(this.mccData.getLastDocPath(), originXlinkHref);

                node.putAttribute("xlink:href", originXlinkHref);
            }

            // An img reaches this branch only when it has a src attribute, so its attribute map is
            // not empty and buildPairs returns an array.
            if (name.equalsIgnoreCase("img") && pathKey != null) {
                imageInfo = this.loadImageInfo(pathKey);
                // If the cached size has a zero side, 320x320 is set first and then replaced by
                // the size read from the file.
                if (imageInfo.getWidth() == 0 || imageInfo.getHeight() == 0) {
                    imageInfo.setWidth(320);
                    imageInfo.setHeight(320);

                    int[] wh = ImageSizeReader.readImageDimensions(
                            EPUBConverter.getDocumentPath(this.converter.getEpubData().getConvMeltDir(), pathKey));
                    imageInfo.setWidth(wh[0]);
                    imageInfo.setHeight(wh[1]);
                }

                // Two extra slots carry the original image size. Example: an img with 3 attributes
                // gets an array of length 5, with width in index 3 and height in index 4.
                values = buildPairs(node, 2);
                values[values.length - 2] = new MCCImportEPUBStrPair("-mor-epub-orgwidth", Integer.toString(imageInfo.getWidth()));
                values[values.length - 1] = new MCCImportEPUBStrPair("-mor-epub-orgheight", Integer.toString(imageInfo.getHeight()));
            } else if (name.equalsIgnoreCase("image") && originXlinkHref != null) {
                // Same sizing and extra-pair handling as the img branch, keyed by the resolved
                // xlink:href.
                imageInfo = this.loadImageInfo(originXlinkHref);
                if (imageInfo.getWidth() == 0 || imageInfo.getHeight() == 0) {
                    imageInfo.setWidth(320);
                    imageInfo.setHeight(320);

                    int[] wh = ImageSizeReader.readImageDimensions(
                            EPUBConverter.getDocumentPath(this.converter.getEpubData().getConvMeltDir(), originXlinkHref));
                    imageInfo.setWidth(wh[0]);
                    imageInfo.setHeight(wh[1]);
                }

                values = buildPairs(node, 2);
                values[values.length - 2] = new MCCImportEPUBStrPair("-mor-epub-orgwidth", Integer.toString(imageInfo.getWidth()));
                values[values.length - 1] = new MCCImportEPUBStrPair("-mor-epub-orgheight", Integer.toString(imageInfo.getHeight()));
            } else {
                // Any other start tag passes only its own attributes, or null when it has none.
                values = buildPairs(node, 0);
            }
        }
        // End tag
        else if (type == 3) {
            // End tags send no attributes; values stays null.
            flag = isEmptyTag ? 2 : 0;
        } else {
            isTagConverted = false;
        }

        // Pass values to the engine
        return isTagConverted ? convTag(name, values, status, flag) : null;
    }

    /*
     * Returns the used font information array registered in the engine.
     */
    public final MCCImportEPUBFontInfo[] fontList() {
        // Callers get null instead of an empty array when the task is cancelled.
        return this.converter.isTaskCancelled() ? null : this.getFontList();
    }

    /*
     * Convert the MCC data to MCC V2.0 formatted data.
     */
    public final void writeV2Settings() {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // The argument is 0 when getDanNum() returns 1, and 2 otherwise. Example: 1 gives 0, and 3
        // gives 2.
        String viewSettingTbl = this.convMeCLtoV2ViewSetting(this.getDanNum() != 1 ? 2 : 0);
        // A null result is not stored, so any table already held by mccData stays; writeSettings
        // later writes these tables unless binary settings replace them.
        if (viewSettingTbl != null) {
            this.mccData.setViewSettingTbl(viewSettingTbl);
        }

        // Cancellation is checked between conversions, so a cancel stops the remaining tables but
        // keeps those already stored.
        if (this.converter.isTaskCancelled()) {
            return;
        }

        String formSettingTbl = this.convMeCLtoV2FormSetting();
        if (formSettingTbl != null) {
            this.mccData.setFormSettingTbl(formSettingTbl);
        }

        if (this.converter.isTaskCancelled()) {
            return;
        }

        String compSettingTbl = this.convMeCLtoV2CompSetting();
        if (compSettingTbl != null) {
            this.mccData.setCompSettingTbl(compSettingTbl);
        }

        if (this.converter.isTaskCancelled()) {
            return;
        }

        String paragStyleTbl = this.convMeCLtoV2ParagStyle();
        if (paragStyleTbl != null) {
            this.mccData.setParagStyleTbl(paragStyleTbl);
        }

        if (this.converter.isTaskCancelled()) {
            return;
        }

        String charStyleTbl = this.convMeCLtoV2CharStyle();
        if (charStyleTbl != null) {
            this.mccData.setCharStyleTbl(charStyleTbl);
        }
    }

    /*
     * Create an array from the attributes of the given node, with extra empty slots at the end.
     */
    private static MCCImportEPUBStrPair[] buildPairs(XmlNode node, int extraItemCount) {
        // Returns null rather than an empty array when the node has no attributes. The extra slots
        // at the end are left null for the caller to fill, and pair order follows the map's
        // iteration order.
        MCCImportEPUBStrPair[] values = null;

        Map<String, String> map = node.getAttributes();
        if (map.size() > 0) {
            values = new MCCImportEPUBStrPair[map.size() + extraItemCount];

            int i = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                values[i] = new MCCImportEPUBStrPair(key, value);
                i++;
            }
        }

        return values;
    }

    /*
     * Convert an href of an EPUB file to an internal anchor reference.
     */
    public final String resolveHref(String base, String relativePath) throws Exception {
        // A leading '#' (p == 0) refers to the same document. Example: base "OEBPS/a.xhtml" and
        // "#n1" give "#OEBPS/a.xhtml_n1". A null href gives "".
        if (relativePath != null) {
            String fileName;
            String anchor;
            String fullPath;

            int p = relativePath.indexOf("#");
            if (p != 0) {
                // With no '#', the whole href is the file name and there is no anchor; otherwise
                // the href is split at the first '#'.
                if (p == -1) {
                    fileName = relativePath;
                    anchor = "";
                } else {
                    fileName = relativePath.substring(0, p);
                    anchor = relativePath.substring(p + 1, relativePath.length());
                }

                fullPath = EPUBConverter.getDocumentPath(base, fileName);

                // The list of manifest hrefs is rebuilt by scanning the whole manifest on every
                // call, and membership is exact string equality with the resolved path.
                final ArrayList<String> hrefList = new ArrayList<>();
                for (Map.Entry<String, EPUBContentAnalyzer.Content.ManifestItem> entry : this.converter.getEpubData().getEpubContentResult().manifest.itemMap.entrySet()) {
                    EPUBContentAnalyzer.Content.ManifestItem item = entry.getValue();
                    if (item.href != null) {
                        hrefList.add(item.href);
                    }
                }

                // Only paths found in the manifest are rewritten; anything else, such as an
                // external link, is returned exactly as given.
                if (hrefList.contains(fullPath)) {
                    if (p == -1) {
                        relativePath = String.format("#%s", fullPath);
                    } else {
                        relativePath = String.format("#%s_%s", fullPath, anchor);
                    }
                }
            } else {
                relativePath = String.format("#%s_%s", base, relativePath.substring(p + 1, relativePath.length()));
            }
        } else {
            relativePath = "";
        }

        return relativePath;
    }

    /*
     * Write a text to the MCC data, flushing it to the text file when the buffer gets full.
     */
    public final void writeText(String text) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Empty text writes nothing and adds no byte order mark.
        if (text.length() == 0) {
            return;
        }

        boolean need = true;
        char c = text.charAt(0);
        // A leading byte order mark character is dropped, so only encodeUtf16 decides where a mark
        // appears.
        if (c == '\uFEFF' || c == '\uFFFE') { // UTF-16 BE or UTF-16 LE
            text = text.substring(1, text.length());
        }
        // The byte order mark is requested only while the data offset is still 0, that is, for the
        // very first bytes of the text stream.
        if (this.mccData.getDataOffset() != 0) {
            need = false;
        }

        byte[] buffer = encodeUtf16(text, need);
        // Pending bytes are flushed before this chunk whenever the total would exceed 0x2000
        // (8192) bytes. Example: 8000 bytes pending plus 200 characters (400 bytes) gives 8400, so
        // a flush happens first. A single chunk larger than 8192 bytes is still written whole.
        if (this.mccData.getDataSize() + buffer.length > 0x2000) {
            // The first flush creates the text file; after saveText seals the data, later flushes
            // append to it.
            this.saveText(this.mccData.isSealed(), false);
        }

        this.mccData.writeData(buffer);
    }

    /*
     * Append a string to a temporary buffer (text buffer).
     */
    public final void appendText(String text) {
        // Created lazily, sized to the first appended string.
        if (textBuffer == null) {
            textBuffer = new StringBuilder(text.length());
        }

        textBuffer.append(text);
    }

    /*
     * Returns a string in a temporary buffer (text buffer) held by this object.
     */
    public final String getText() {
        // Returns "" when nothing has been appended since the last clear.
        return textBuffer != null ? textBuffer.toString() : "";
    }

    /*
     * Clears a temporary buffer (text buffer) held by this object.
     */
    public final void clearText() {
        // Drops the buffer, so recordAnchor no longer counts any pending characters.
        textBuffer = null;
    }

    /*
     * Set a position to this object.
     */
    public final void setOffset(int offset) {
        this.offset = offset;
    }

    /*
     * Record the text position of an anchor.
     */
    public final void recordAnchor(String anchor) {
        // The position is a byte count: data offset plus offset plus two bytes per pending UTF-16
        // char. Example: data offset 100, offset 0 and pending "abc" give 106. A duplicate key
        // overwrites the earlier position.
        int pos = this.mccData.getDataOffset() + this.offset;

        // Get a position
        if (textBuffer != null) {
            pos += textBuffer.length() * 2;
        }

        this.mccData.getHrefPosMap().put(anchor, pos);
    }

    /*
     * Get a path to the last document file.
     */
    public final String lastItem() {
        // Requires at least one addItem call first; on an empty list, get(-1) throws
        // IndexOutOfBoundsException.
        return this.mccData.getDocList().get(this.mccData.getDocList().size() - 1);
    }

    /*
     * Store a path to the document file.
     */
    public final void addItem(String path) {
        this.mccData.addDocPath(path);
    }

    /*
     * Get the size of an image file and store the value.
     */
    private ImageInfo loadImageInfo(String src) {
        // Results are cached per src in the image map, so each image is measured once and the map
        // order later sets its output file number.
        ImageInfo imageInfo = this.mccData.getMccImageMap().get(src);
        if (imageInfo == null) {
            String path;
            try {
                // If the path cannot be resolved, null is returned and nothing is cached.
                path = EPUBConverter.getDocumentPath(this.converter.getEpubData().getConvMeltDir(), src);
            } catch (Exception e) {
                return null;
            }

            try {
                imageInfo = ImageHeaderParser.readImageInfo(path);
                imageInfo.setImageSrc(src);
                // A zero width or height counts as unreadable, and the next stage is tried.
                if (imageInfo.getWidth() * imageInfo.getHeight() == 0) {
                    imageInfo = null;
                }
            } catch (Exception e) {
                imageInfo = null;
            }

            if (imageInfo == null) {
                try {
                    // Second stage: placeholder values (320x320 at 72 DPI) are overwritten by the
                    // dimensions read directly from the file.
                    imageInfo = new ImageInfo();

                    imageInfo.setImageFile(path);
                    imageInfo.setImageSrc(src);
                    imageInfo.setWidth(320);
                    imageInfo.setHeight(320);
                    imageInfo.setDpiX(72);
                    imageInfo.setDpiY(72);

                    int[] wh = ImageSizeReader.readImageDimensions(path);
                    imageInfo.setWidth(wh[0]);
                    imageInfo.setHeight(wh[1]);

                    if (imageInfo.getWidth() * imageInfo.getHeight() == 0) {
                        imageInfo = null;
                    }
                } catch (Exception e) {
                    imageInfo = null;
                }
            }

            if (imageInfo == null) {
                // Final fallback, so every cached entry has a file path, a non-zero size and a DPI
                // of 72.
                imageInfo = new ImageInfo();

                imageInfo.setImageFile(path);
                imageInfo.setImageSrc(src);
                imageInfo.setWidth(320);
                imageInfo.setHeight(320);
                imageInfo.setDpiX(72);
                imageInfo.setDpiY(72);
            }

            this.mccData.putMccImage(src, imageInfo);
        }

        return imageInfo;
    }

    /*
     * Extract the EPUB content into the melt directory.
     */
    public final void packBook() throws Exception {
        // Image sizes and audio copies later read files below the melt directory that this
        // extraction fills.
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Extract the ZIP file
        EPUBFileUtil.unzip(this.contentUri.getPath(), this.meltDir);
    }

    /*
     * Write and save the table data to an MCC.
     */
    public final void writeTables(EPUBContentAnalyzer.Content content, EPUBTocAnalyzer.Toc toc) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Contents
        String danName = content.metadata.contentName;
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // A single content row whose directory is always "0001", the folder used by every
        // per-content path below.
        this.writeTextFile("contents.tbl",
                "2.0.400.200\r\n"
                        + "コンテンツ名\tディレクトリ名\r\n"
                        + String.format("%s\t%s\r\n", danName, "0001"),
                true);

        // Book title
        String title = content.metadata.title;
        String creator = content.metadata.creator;
        String publisher = content.metadata.publisher;
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Title, creator and publisher each fill both their name and reading columns; the
        // remaining columns are blank or fixed, and this row has no trailing CRLF.
        this.writeTextFile("bookInfo.tbl",
                "2.0.400.200\r\n"
                        + "書籍名\t書籍名よみがな\t著者名1\t著者名1よみがな\t著者名2\t著者名2よみがな\t出版社名\t出版社名よみがな\tキーワード\tターゲット\t"
                        + "ジャンル\t表紙画像ファイル名\tサムネイル画像ファイル名\r\n"
                        + String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s", title, title,
                                creator, creator, "", "", publisher, publisher, "", "一般", "その他", "", ""),
                true);

        // Save text
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // The final flush with finish true moves the text into aText.dat, so no text should be
        // written after this.
        this.saveText(this.mccData.isSealed(), true);

        // Write an anchor table
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Table-of-contents rows are built from the same anchor positions that the headings table
        // lists next.
        this.writeLinkMapTable(toc);

        // Write a table of anchors
        if (this.converter.isTaskCancelled()) {
            return;
        }

        this.writeLinkHeadings();

        // Image
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // The referenced-image table is written with its header only and no rows.
        this.writeTextFile(
                String.format("%s/%s", "0001", "Info/refImage.tbl"),
                "2.0.400.200\r\n"
                        + "組版テキストのバイト数\tファイル名\tタイトル\tキャプション\r\n",
                true);

        // Image
        this.writeImageTable();

        // Font
        this.writeFontTable();

        // Audio
        this.writeAudioTable();

        // TTS
        if (this.ttsEnabled && !this.converter.isTaskCancelled()) {
            // If settings were read and include TTS parameters, the raw bytes are copied, plus the
            // user dictionary when present. Settings without TTS parameters lead to a default
            // table only when ttsFallback is set. No settings at all always lead to the default
            // table.
            boolean makeDummy = false;

            EPUBMccData.MCBookSettings settingBytes = this.mccData.getMcBookSettings();
            if (settingBytes != null) {
                if (settingBytes.charStyleBytes != null) {
                    this.writeBinaryFile(
                            String.format("%s/%s/%s", "0001", "Sound", "tts_param.tbl"),
                            settingBytes.charStyleBytes,
                            false);

                    if (settingBytes.fontSetBytes != null) {
                        this.writeBinaryFile(
                                String.format("%s/%s/%s", "0001", "Sound", "tts_userDic.dat"),
                                settingBytes.fontSetBytes,
                                false);
                    }
                } else if (this.ttsFallback) {
                    makeDummy = true;
                }
            } else {
                makeDummy = true;
            }

            if (makeDummy) {
                // In every device locale, this formats as
                // "1.0\t1.0\t1.0\t1200\t".
                String dummy = String.format(Locale.ROOT, "%.1f\t%.1f\t%.1f\t%d\t%s\r\n", 1f, 1f, 1f, 1200, "");

                this.writeTextFile(
                        String.format("%s/%s/%s", "0001", "Sound", "tts_param.tbl"),
                        "2.0.400.200\r\n"
                                + "Speed\tPitch\tVolume\tEndPause\tUserDic\r\n"
                                + dummy,
                        true);
            }
        }

        // EBPAJ
        boolean ebpajCompatible = content.metadata.ebpajCompatible;
        // The compatibility flag is written as 1 or 0 from the EPUB metadata; this table and the
        // next two files are written without a cancellation check.
        StringBuilder sb = new StringBuilder();
        sb.append("2.0.400.200\r\n");
        sb.append("EBPAJ 互換組版\r\n");
        sb.append(String.format("%d\r\n", ebpajCompatible ? 1 : 0));
        this.writeTextFile(String.format("%s", "epubCompatibility.tbl"), sb.toString(), true);

        // User data
        EPUBMccData.MCBookSettings settingBytes = this.mccData.getMcBookSettings();
        // A user.dat from the read settings takes priority over the built-in default bytes.
        if (settingBytes != null && settingBytes.paragStyleBytes != null) {
            this.writeBinaryFile("user.dat", settingBytes.paragStyleBytes, false);
        } else {
            this.writeBinaryFile("user.dat", DEFAULT_USER_DATA, false);
        }

        // An empty array still reaches writeBytes, because writeBinaryFile only skips null data.
        this.writeBinaryFile("shopID.dat", new byte[0], false);

        // Font alias
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // The font alias table comes last, after writeFontTable has assigned the font indexes.
        this.writeFontAliasTable();
    }

    /*
     * Commit all settings to an MCC.
     */
    public final void writeSettings() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        String text;

        EPUBMccData.MCBookSettings settingBytes = this.mccData.getMcBookSettings();

        // A binary table read by readSettingsZip replaces the converted text table of the same
        // name.
        if (settingBytes != null && settingBytes.viewSettingBytes != null) {
            this.writeBinaryFile("viewSetting.tbl", settingBytes.viewSettingBytes, false);
        } else {
            text = this.mccData.getViewSettingTbl();
            if (text != null && text.length() > 0) {
                this.writeTextFile("viewSetting.tbl", text, false);
            }
        }

        // The field names are crossed: readSettingsZip stores formSetting.tbl in compSettingBytes
        // and compSetting.tbl in formSettingBytes. Each entry is therefore written back under the
        // name it was read from, and changing one side alone would swap the two files.
        if (settingBytes != null && settingBytes.compSettingBytes != null) {
            this.writeBinaryFile("formSetting.tbl", settingBytes.compSettingBytes, false);
        } else {
            text = this.mccData.getFormSettingTbl();
            if (text != null && text.length() > 0) {
                this.writeTextFile("formSetting.tbl", text, false);
            }
        }

        if (settingBytes != null && settingBytes.formSettingBytes != null) {
            this.writeBinaryFile("compSetting.tbl", settingBytes.formSettingBytes, false);
        } else {
            text = this.mccData.getCompSettingTbl();
            if (text != null && text.length() > 0) {
                this.writeTextFile("compSetting.tbl", text, false);
            }
        }

        // The paragraph and character style tables have no binary override and are written only
        // when non-empty.
        text = this.mccData.getParagStyleTbl();
        if (text != null && text.length() > 0) {
            this.writeTextFile("paragStyle.tbl", text, false);
        }

        text = this.mccData.getCharStyleTbl();
        if (text != null && text.length() > 0) {
            this.writeTextFile("charStyle.tbl", text, false);
        }

        // The version file is the only table in this method written with a byte order mark.
        this.writeTextFile("versionInfo.txt", "2.0.400", true);
    }

    /*
     * Read user settings (ZIP data) from a DA2 file.
     */
    public final void readSettingsZip(String dat) {
        // A null path leaves the settings untouched. Any other path installs a new, empty settings
        // object even if reading fails, which changes how writeTables handles TTS and user.dat.
        if (dat == null) {
            return;
        }

        EPUBMccData.MCBookSettings settingBytes = new EPUBMccData.MCBookSettings();
        this.mccData.setMcBookSettings(settingBytes);

        // Unpack the ZIP file
        byte[] data = MCCImportEPUB.readDa2FileBytes(dat);
        // When no bytes come back, the settings object installed above stays empty.
        if (data != null) {
            ByteArrayOutputStream out = null;
            ZipInputStream zis = null;

            byte[] buffer = null;

            try {
                zis = new ZipInputStream(new ByteArrayInputStream(data));
                ZipEntry e;
                while ((e = zis.getNextEntry()) != null) {
                    // Directory entries carry no data; a file entry is read to its end in
                    // 1024-byte blocks.
                    if (e.isDirectory()) {
                        buffer = null;
                    } else {
                        // Make source data
                        out = null;
                        try {
                            out = new ByteArrayOutputStream();
                            byte[] block = new byte[1024];
                            int n;
                            while ((n = zis.read(block)) != -1) {
                                out.write(block, 0, n);
                            }
                            buffer = out.toByteArray();
                        } catch (IOException ex) {
                            // A broken entry is stored as no data
                            buffer = null;
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }

                    // Set data
                    String filePath = e.getName();
                    // Names are compared exactly, so an entry inside a subfolder is ignored.
                    // Unlisted names are dropped, and a repeated name overwrites the earlier
                    // bytes.
                    if (filePath != null) {
                        if (filePath.equals("viewSetting.tbl")) {
                            settingBytes.viewSettingBytes = buffer;
                            buffer = null;
                        } else if (filePath.equals("compSetting.tbl")) {
                            settingBytes.formSettingBytes = buffer;
                            buffer = null;
                        } else if (filePath.equals("formSetting.tbl")) {
                            settingBytes.compSettingBytes = buffer;
                            buffer = null;
                        } else if (filePath.equals("user.dat")) {
                            settingBytes.paragStyleBytes = buffer;
                            buffer = null;
                        } else if (filePath.equals("tts_param.tbl")) {
                            settingBytes.charStyleBytes = buffer;
                            buffer = null;
                        } else if (filePath.equals("tts_userDic.dat")) {
                            settingBytes.fontSetBytes = buffer;
                            buffer = null;
                        } else {
                            buffer = null;
                        }
                    }
                }
            } catch (IOException e) {
                // The settings could not be read
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /*
     * Save the contents of a text to an MCC.
     */
    private void saveText(boolean append, boolean finish) throws Exception {
        // append comes from isSealed, so the text file is created on the first write and appended
        // to afterwards.
        if (this.converter.isTaskCancelled()) {
            return;
        }

        String entityName;

        // Get raw text data
        byte[] data = this.mccData.getData();

        // Save the contents of a text to an MCC.
        entityName = String.format("%s/%s", "0001", "Text/aText.txt");

        // Save the contents of a text to an MCC.
        if (data.length > 0) {
            this.writeBinaryFile(entityName, data, append);
            this.mccData.seal();
        }

        // Reset data
        if (!finish) {
            // Not finishing clears the pending bytes so that writeText can fill the next chunk.
            this.mccData.resetData();
        } else {
            // Finishing passes the whole aText.txt file, with its length, to the native save
            // routine as aText.dat, then deletes the text file.
            this.mccData.closeData();

            // Save text
            String sourcePath = String.format("%s/%s", this.bookDir, String.format("%s/%s",
                    "0001", "Text/aText.txt"));
            String destPath = String.format("%s/%s", this.bookDir, String.format("%s/%s",
                    "0001", "Text/aText.dat"));

            sourcePath = EPUBFileUtil.normalizePath(sourcePath);
            destPath = EPUBFileUtil.normalizePath(destPath);

            File f = new File(sourcePath);

            nativeMFSaveFileFromFile(destPath, sourcePath, (int) f.length());

            f.delete();
        }
    }

    /*
     * Write an anchor table to an MCC.
     */
    private void writeLinkMapTable(EPUBTocAnalyzer.Toc toc) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Rows follow the iteration order of the play-order map, and a missing label becomes "".
        Map<Integer, String> pathMap = toc.playOrderPathMap;
        Map<Integer, String> labelMap = toc.playOrderTextMap;
        Map<String, Integer> refPosMap = this.mccData.getHrefPosMap();

        StringBuilder sbMapTable = new StringBuilder();

        sbMapTable.append("2.0.400.200\r\n");
        sbMapTable.append("ラベル名\t組版テキストのバイト数\tタイトル\r\n");

        for (Map.Entry<Integer, String> entry : pathMap.entrySet()) {
            if (this.converter.isTaskCancelled()) {
                return;
            }

            Integer key = entry.getKey();
            String relativePath = entry.getValue();
            String label = labelMap.get(key);
            if (label == null) {
                label = "";
            }

            // Entries whose path has no recorded anchor position are left out. Example: play order
            // 3 with path "OEBPS/c.xhtml_top" at byte 512 and label "Ch 3" gives the row
            // "OEBPS/c.xhtml_top", 512, "Ch 3" separated by tabs.
            Integer pos = refPosMap.get(relativePath);
            if (pos != null) {
                String s = String.format("%s\t%d\t%s\r\n", EPUBFileUtil.normalizePath(relativePath), pos, label);
                sbMapTable.append(s);
            }
        }

        this.writeTextFile(String.format("%s/%s", "0001", "Info/link_m.tbl"), sbMapTable.toString(), true);
    }

    /*
     * Write a table of anchors to an MCC.
     */
    private void writeLinkHeadings() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        Map<String, Integer> refPosMap = this.mccData.getHrefPosMap();

        StringBuilder sbRefTable = new StringBuilder();

        sbRefTable.append("2.0.400.200\r\n");
        sbRefTable.append("ラベル名\t組版テキストのバイト数\tタイトル\r\n");

        // Every recorded anchor becomes a row with an empty title, in the map's iteration order.
        for (Map.Entry<String, Integer> entry : refPosMap.entrySet()) {
            if (this.converter.isTaskCancelled()) {
                return;
            }

            String relativePath = entry.getKey();
            Integer pos = entry.getValue();

            String s = String.format("%s\t%d\t%s\r\n", EPUBFileUtil.normalizePath(relativePath), pos, "");
            sbRefTable.append(s);
        }

        this.writeTextFile(String.format("%s/%s", "0001", "Info/link_h.tbl"), sbRefTable.toString(), true);
    }

    /*
     * Write an image table to an MCC.
     */
    private void writeImageTable() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        StringBuilder sbImageTable = new StringBuilder();
        sbImageTable.append("2.0.400.200\r\n");
        sbImageTable.append("MCC内のファイル名\t元のファイル名\tDPI\r\n");

        StringBuilder sbGaijiTable = new StringBuilder();
        sbGaijiTable.append("2.0.400.200\r\n");
        sbGaijiTable.append("MCC内のファイル名\t元のファイル名\r\n");

        String s;

        // Output names are numbered in image-map order with four digits and the source extension.
        // Example: a first entry from "p.png" becomes "0001.png".
        int fileNo = 1;
        for (Map.Entry<String, ImageInfo> entry : this.mccData.getMccImageMap().entrySet()) {
            ImageInfo imageInfo = entry.getValue();
            String newFileName = String.format("%04d.%s", fileNo++, EPUBFileUtil.getExtension(imageInfo.getImageFile()));
            // The DPI column holds the smaller of the two axes. Example: 72 horizontal and 96
            // vertical give 72.
            s = String.format("%s\t%s\t%d\r\n", newFileName, imageInfo.getImageSrc(), Math.min(imageInfo.getDpiX(), imageInfo.getDpiY()));
            sbImageTable.append(s);
            // The same image is also listed in the gaiji table, as the relative path
            // "../Image/<name>".
            s = String.format("%s\t%s\r\n", String.format("../%s/%s", "Image", newFileName), imageInfo.getImageSrc());
            sbGaijiTable.append(s);

            String sourcePath = imageInfo.getImageFile();
            String destPath = String.format("%s/%s/%s", this.bookDir, "0001", String.format("%s/%s", "Image", newFileName));
            EPUBFileUtil.copyFile(sourcePath, destPath);
        }

        this.writeTextFile(String.format("%s/%s", "0001", "Image/image.tbl"), sbImageTable.toString(), true);
        this.writeTextFile(String.format("%s/%s", "0001", "Gaiji/gaiji.tbl"), sbGaijiTable.toString(), true);
    }

    /*
     * Write a font table to an MCC.
     */
    private void writeFontTable() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        boolean done;

        StringBuilder sbFontTable = new StringBuilder();
        sbFontTable.append("2.0.400.200\r\n");
        sbFontTable.append("フォント名\tフォントファイルパス\t横組かな詰めテーブルパス\t縦組かな詰めテーブルパス\t欧文ピッチテーブルパス\t種類\t書体番号\r\n");

        Map<String, EPUBFontData> fontTable = this.mccData.getAvailableFontSets();

        SortedMap<Integer, EPUBFontData> refFontMap = this.mccData.getMccFontMap();
        // New font numbers continue after the highest key in the font map. Example: last key 5 and
        // two unresolved fonts give 6 and 7; a null or empty map starts at 1.
        int termFontNo = refFontMap != null && refFontMap.size() > 0 ? refFontMap.lastKey() : 0;

        // Determine the book form number of a font
        for (Map.Entry<String, EPUBFontData> entry : fontTable.entrySet()) {
            if (this.converter.isTaskCancelled()) {
                return;
            }

            EPUBFontData metrics = entry.getValue();
            // A font still numbered 0 takes the index of the first alias name that FontResolver
            // recognizes.
            if (metrics.index == 0 && metrics.fontDisplayAliasNames != null) {
                for (String displayName : metrics.fontDisplayAliasNames) {
                    EPUBFontData newMetrics = FontResolver.identifyByName(displayName);
                    if (newMetrics != null) {
                        metrics.index = newMetrics.index;
                        break;
                    }
                }
            }

            if (metrics.index == 0) {
                metrics.index = ++termFontNo;
            }
        }

        // Write
        for (Map.Entry<String, EPUBFontData> entry : fontTable.entrySet()) {
            if (this.converter.isTaskCancelled()) {
                return;
            }

            EPUBFontData metrics = entry.getValue();
            // The second pass writes rows only for fonts marked as used; any exception in a row
            // skips that row silently.
            if (!metrics.use) {
                continue;
            }

            try {
                done = false;

                // Leaving the block with done false skips the font's row; done true adds it.
                label1:
                {
                    if (this.converter.isTaskCancelled()) {
                        done = false;
                        break label1;
                    }

                    FontFileAnalyzer analyzer = new FontFileAnalyzer();

                    // Location 2 fonts get a row without any file copying, using whatever file
                    // fields they already have.
                    if (metrics.location == 2) {
                        done = true;
                        break label1;
                    }

                    int location = metrics.location;
                    String targetFontFile = metrics.fontFile;
                    // If the font file cannot be analyzed, no row is written for it.
                    FontFileAnalyzer.FontFile fontFile = analyzer.analyze(targetFontFile, -1);
                    if (fontFile == null) {
                        done = false;
                        break label1;
                    }

                    if (this.converter.isTaskCancelled()) {
                        done = false;
                        break label1;
                    }

                    // Get the binary data from the font file.
                    byte[] fontData = this.readFontFile(fontFile);
                    if (fontData != null && fontData.length > 0) {
                        String fileName = EPUBFileUtil.getFileName(targetFontFile);
                        // Keeps everything after the first dot. Example: "Foo.otf" gives "otf",
                        // and index 7 gives "Fonts/007.otf"; "a.b.ttf" gives "b.ttf", and a name
                        // without a dot is kept whole.
                        fileName = fileName.substring(fileName.indexOf(".") + 1);
                        String relativePath = String.format("Fonts/%03d.%s", metrics.index, fileName);

                        String outFontFile = String.format("%s/%s", this.bookDir, relativePath);
                        EPUBFileUtil.writeBytes(outFontFile, fontData, false);

                        metrics.fontDataFile = EPUBFileUtil.normalizePath(relativePath);
                    } else {
                        metrics.fontDataFile = "";
                    }

                    if (this.converter.isTaskCancelled()) {
                        done = false;
                        break label1;
                    }

                    this.converter.isTaskCancelled();

                    // The horizontal and vertical kana spacing columns are always written as empty
                    // file names.
                    metrics.tmhDataFile = "";

                    if (this.converter.isTaskCancelled()) {
                        done = false;
                        break label1;
                    }

                    this.converter.isTaskCancelled();

                    metrics.tmvDataFile = "";

                    if (this.converter.isTaskCancelled()) {
                        done = false;
                        break label1;
                    }

                    // Build a PIT table
                    byte[] pitData = this.buildPitTable(fontFile);
                    if (pitData != null && pitData.length > 0) {
                        String relativePath = String.format("Fonts/%03d.pit", metrics.index);

                        String outFontFile = String.format("%s/%s", this.bookDir, relativePath);
                        EPUBFileUtil.writeBytes(outFontFile, pitData, false);

                        metrics.romanPichFile = EPUBFileUtil.normalizePath(relativePath);
                    } else {
                        metrics.romanPichFile = "";
                    }

                    done = true;
                }

                if (!done) {
                    continue;
                }

                String fullPath = metrics.fontFile;
                if (metrics.location != 1 && metrics.location != 2 && metrics.location == 3) {
                    EPUBFileUtil.normalizePath(fullPath.replaceFirst(this.converter.getEpubData().getConvMeltDir(), ""));
                }

                // Only bare file names go into the path columns, followed by the glyph set type
                // and the assigned index.
                String s = String.format("%s\t%s\t%s\t%s\t%s\t%d\t%d\r\n",
                        metrics.fontDisplayName,
                        EPUBFileUtil.getFileName(metrics.fontDataFile),
                        EPUBFileUtil.getFileName(metrics.tmhDataFile),
                        EPUBFileUtil.getFileName(metrics.tmvDataFile),
                        EPUBFileUtil.getFileName(metrics.romanPichFile),
                        metrics.glyphSetType,
                        metrics.index);
                sbFontTable.append(s);
            } catch (Exception e) {
            }
        }

        if (!this.converter.isTaskCancelled()) {
            // The font table lives at the book root, not under "0001".
            this.writeTextFile("Fonts/font.tbl", sbFontTable.toString(), true);
        }
    }

    /*
     * Write an audio table to an MCC.
     */
    private void writeAudioTable() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        StringBuilder sbAudioTable = new StringBuilder();
        sbAudioTable.append("2.0.400.200\r\n");
        sbAudioTable.append("MCC内のファイル名\t元のファイル名\r\n");

        // Entries come from the audio hrefs registered by convertTag: the key is the original
        // relative path, the value the melt-directory path. Example: the first "x.mp3" becomes
        // "0001.mp3".
        int fileNo = 1;
        for (Map.Entry<String, String> entry : this.mccData.getPathMap().entrySet()) {
            String oldFileName = entry.getKey();
            String srcDocPath = entry.getValue();
            String newFileName = String.format("%04d.%s", fileNo++, EPUBFileUtil.getExtension(srcDocPath));

            String s = String.format("%s\t%s\r\n", newFileName, oldFileName);
            sbAudioTable.append(s);

            String sourcePath;
            String destPath;

            sourcePath = srcDocPath;
            destPath = String.format("%s/%s/%s", this.bookDir, "0001", String.format("%s/%s",  "Audio", newFileName));
            EPUBFileUtil.copyFile(sourcePath, destPath);

            sourcePath = srcDocPath;
            destPath = String.format("%s/%s/%s", this.bookDir, "0001", String.format("%s/%s",  "Audio", newFileName));
            EPUBFileUtil.copyFile(sourcePath, destPath);
        }

        this.writeTextFile(String.format("%s/%s", "0001", "Audio/audio.tbl"), sbAudioTable.toString(), true);
    }

    /*
     * Read a font file.
     */
    private byte[] readFontFile(FontFileAnalyzer.FontFile fontFile) {
        // Reads the whole font file; returns null on cancel or on any read failure.
        byte[] data = null;

        try {
            if (this.converter.isTaskCancelled()) {
                data = null;
            } else {
                data = EPUBFileUtil.readBytes(fontFile.fontFile);
            }
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /*
     * Build a PIT table.
     */
    private byte[] buildPitTable(FontFileAnalyzer.FontFile f) {
        byte[] src = null;

        if (this.converter.isTaskCancelled()) {
            return src;
        }

        int wx;
        int gid;
        int unit;

        int[][] hMetrics = f.hmtxTable.hMetrics;
        if (hMetrics == null || hMetrics.length <= 0) {
            src = null;
        } else {
            // 1478 codes times 2 bytes gives the 2956-byte table.
            byte[] DST = new byte[2956];

            unit = f.headTable.unitsPerEm;
            for (int code = 0; code < 1478; code++) {
                if (this.converter.isTaskCancelled()) {
                    return null;
                }

                // Each code is turned into a glyph id by adding the offset of the first range that
                // contains it; codes outside the first three ranges use the fourth range's offset.
                if (code >= CharRangeTable.firstRange[0] && code <= CharRangeTable.firstRange[1]) {
                    gid = CharRangeTable.firstRange[2] + code;
                } else if (code >= CharRangeTable.secondRange[0] && code <= CharRangeTable.secondRange[1]) {
                    gid = CharRangeTable.secondRange[2] + code;
                } else if (code >= CharRangeTable.thirdRange[0] && code <= CharRangeTable.thirdRange[1]) {
                    gid = CharRangeTable.thirdRange[2] + code;
                } else {
                    gid = CharRangeTable.fourthRange[2] + code;
                }

                // One glyph id beyond the metrics table drops the whole pitch table.
                if (gid >= hMetrics.length) {
                    return null;
                }

                wx = hMetrics[gid][0];
                // Advance widths are scaled to 1000 units per em. Example: 2048 units and a width
                // of 1024 give 500.
                wx = unit == 1000f ? wx : (int) (wx * (1000f / unit));

                // Stored as little-endian 16 bits, so only the low 16 bits are kept. Example: 500
                // gives the bytes 0xF4, 0x01.
                DST[code * 2] = (byte) (wx & 0x00FF);
                DST[code * 2 + 1] = (byte) ((wx & 0xFF00) >> 8);
            }

            src = DST;
        }

        return src;
    }

    /*
     * Write a font alias table to an MCC.
     */
    private void writeFontAliasTable() throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        StringBuilder sbFontAlias = new StringBuilder();
        sbFontAlias.append("2.0.320.200\r\n");
        sbFontAlias.append("元書体番号\tエイリアスタイプ\t書体番号\tPS名\r\n");

        String fullPath;

        int refIndex;
        int aliasType;
        int fontIndex;
        for (Map.Entry<Integer, EPUBFontData> entry : this.mccData.getMccFontMap().entrySet()) {
            if (this.converter.isTaskCancelled()) {
                return;
            }

            EPUBFontData metrics = entry.getValue();
            // Location 1 fonts alias to a file path with alias type 1 and font index 0. A path
            // without a URI scheme gains a leading "/": "fonts/a.otf" becomes "/fonts/a.otf".
            if (metrics.location == 1) {
                fullPath = metrics.fontFile;

                URI uri = new URI(fullPath);
                String scheme = uri.getScheme();
                if (scheme == null && !fullPath.startsWith("/")) {
                    fullPath = "/" + fullPath;
                }

                refIndex = entry.getKey();
                fontIndex = 0;
                aliasType = 1;
            } else if (metrics.location == 2) {
                refIndex = entry.getKey();
                fontIndex = metrics.index;
                fullPath = "";
                aliasType = 0;
            } else { // Others
                continue;
            }

            String s = String.format("%d\t%d\t%d\t%s\r\n", refIndex, aliasType, fontIndex, fullPath);
            sbFontAlias.append(s);
        }

        this.writeTextFile("fontAlias.tbl", sbFontAlias.toString(), true);
    }

    /*
     * Write a text file in an MCC as UTF-16LE, optionally with a byte order mark.
     */
    private void writeTextFile(String entityName, String text, boolean bom) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // UTF-16LE
        byte[] buffer = encodeUtf16(text, bom);
        if (buffer != null) {
            this.writeBinaryFile(entityName, buffer, false);
        }
    }

    /*
     * Write a binary file in an MCC.
     */
    private void writeBinaryFile(String entityName, byte[] data, boolean append) throws Exception {
        if (this.converter.isTaskCancelled()) {
            return;
        }

        // Null data writes nothing; entity names are paths relative to bookDir and are normalized
        // before writing.
        if (data == null) {
            return;
        }

        entityName = String.format("%s/%s", this.bookDir, entityName);
        entityName = EPUBFileUtil.normalizePath(entityName);

        EPUBFileUtil.writeBytes(entityName, data, append);
    }

    /*
     * Encode text.
     */
    private static byte[] encodeUtf16(String text, boolean bom) throws Exception {
        // getBytes with a charset name declares UnsupportedEncodingException, which is why this
        // method throws Exception.
        byte[] buffer = text.getBytes("UTF-16LE");

        if (bom) {
            // Decoding FF FE as UTF-16LE yields U+FEFF, and encoding it again gives the same two
            // bytes. Example: "A" with a mark becomes FF FE 41 00.
            byte[] BOM = new byte[2];
            BOM[0] = (byte) 0xFF;
            BOM[1] = (byte) 0xFE;

            String s = new String(BOM, "UTF-16LE");
            BOM = s.getBytes("UTF-16LE");

            byte[] work = new byte[buffer.length + BOM.length];
            System.arraycopy(BOM, 0, work, 0, BOM.length);
            System.arraycopy(buffer, 0, work, BOM.length, buffer.length);

            buffer = work;
        }

        return buffer;
    }

    /*
     * Get an MCC data object.
     */
    public final EPUBMccData getMccData() {
        // Returns the shared accumulator itself, so callers read and change the same state as this
        // importer.
        return this.mccData;
    }

    /*
     * Set whether the TTS parameter files are written.
     */
    public final void setTtsEnabled(boolean ttsEnabled) {
        // Read only by writeTables, so it must be set before that call to take effect.
        this.ttsEnabled = ttsEnabled;
    }

    /*
     * Set whether a default TTS parameter table is written when the settings have no TTS parameters.
     */
    public final void setTtsFallback(boolean ttsFallback) {
        // Read only by writeTables when settings were read but hold no TTS parameters.
        this.ttsFallback = ttsFallback;
    }

    public static void initialize() {
    }
}
