package jp.co.dalvozo.stubs;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MeCL;
import jp.co.dalvozo.mecl.SheetWPageInfo;
import jp.co.dalvozo.mecl.UnsupportedVersionException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native layout and rendering engine libmecl.so, the natives of
 * jp.co.dalvozo.mecl.MeCL (with MeclText, which reads the composition text, and MeclLayout, which
 * lays it out).
 *
 * <p>Licence: the stand-in knows no licensee. nativeCheckShopId refuses every shop id (null
 * included) and nativeGetUserId answers -1, so MeCL's normal constructors throw
 * InvalidKeyException; only the 13-argument test constructor gives a usable engine.
 * nativeDecodeTimedProductKey and nativeEncodeMCMagazineUID answer null.
 *
 * <p>Files: the root path handed to nativeInitializeRootPath is the book directory; files are read
 * from it (through the AssetManager when one is given). "Encoded" files are plain: decoding is a
 * copy. Tables (contents.tbl, bookInfo.tbl, NNNN/Info/link_m.tbl ...) are UTF-16LE, CRLF lines,
 * a version line and a header line, then tab-separated rows.
 *
 * <p>Book settings: viewSetting.tbl row "dir, danMode, danNum"; formSetting.tbl row "textDir,
 * danNum, charSizeUnits (pt x 352.778), jiOkuriUnits (pt x 1000), gyoOkuriUnits (pt x 1000)";
 * paragStyle.tbl rows "H1, percent". The Java side keeps Bookform's character size in tenths of
 * a point (ViewerInfo's 80..160, times 352.778) and its pitches in tenths of the character size
 * (times 1000), so the book's values are converted to those scales when the bookform is loaded.
 *
 * <p>Composition text NNNN/Text/aText.dat (the markup ShadowMCCImportEPUB writes, its spec):
 * UTF-16LE with BOM; text positions are byte offsets into the file as it lies on disk (BOM and
 * markup counted), and a position stands for the first drawn item (character or image) at or
 * after it. A backslash escapes the next character; \n ends a paragraph. Tags:
 * &lt;PAGE /&gt; (new sheet), &lt;BR /&gt; (new line), &lt;HR /&gt; (a rule line),
 * &lt;H1&gt;..&lt;/H6&gt; (heading, size from paragStyle.tbl), &lt;A HREF="t"&gt;..&lt;/A&gt; (link:
 * "#key" from NNNN/Info/link_h.tbl, "audio:path" from NNNN/Audio/audio.tbl, mailto:, tel:, sms:,
 * "note:label" a note of NNNN/Info/note.tbl, else web), &lt;IMG SRC="p" WIDTH="w" HEIGHT="h" /&gt; (image, file name from
 * NNNN/Image/image.tbl), &lt;RUBY&gt;base&lt;RT&gt;reading&lt;/RT&gt;&lt;/RUBY&gt;,
 * &lt;TABLE&gt;&lt;TR&gt;&lt;TD&gt;..&lt;/TD&gt;&lt;/TR&gt;&lt;/TABLE&gt; (one row a line, cells boxed);
 * other tags are skipped.
 *
 * <p>Fonts: the font list is Fonts/font.tbl's fonts, then those addRawFont/addStorageFont took (a
 * bundled chunk resource or a chunk file that can be read). Font numbers set by
 * setAvailableFontFlag may be used by the layout, installed or not, and getSheetUsedFontNoList
 * reports them. Glyphs are drawn with Android's typefaces whatever the font.
 *
 * <p>Layout: a simple grid (see MeclLayout) from the bookform's character size (at the dpi given
 * to initializeDoc), pitches, direction (vertical right-to-left when textDir is 1) and the area
 * size. Sheets are numbered from 1; every int slot is written as the Java readers (SheetInfo,
 * ViewerInfo, Bookform, SheetImgInfo, SheetLineInfo, SheetRectInfo, AnchorInfo) read it. Glyphs
 * are drawn with android.graphics and Android's own typefaces. Ranges of text positions include
 * both ends. A section (setDataSource with a start and an end) is laid out alone, its positions
 * counted from its start. The table window's engine gets the table's markup as its whole text
 * (setDataSourceText) and its area sized to fit it on one sheet (expandPaperSize).
 *
 * <p>Spreads (mihiraki): the bookform asks for them (slot 2, which loadBookform sets; the table
 * window's form does not), and unless the viewer disables them (setDisableMihiraki) a landscape
 * area holds two pages a sheet, the first on the right for vertical text, else on the left.
 *
 * <p>Further tables a book may carry (read at each composition): NNNN/Info/refImage.tbl (position,
 * file, title, caption): a sheet's reference index is its first row whose position lies on the
 * sheet; NNNN/Html/html.tbl (position, file, alternative file): the web pages of the sheet holding
 * the position, placed on the whole sheet or, in a spread, on the page holding it; image groups:
 * the rows of NNNN/Image/image.tbl sharing an original name are the pages of one image, in table
 * order. Backgrounds, gaiji and image captions are not made.
 */
@Implements(value = MeCL.class, isInAndroidSdk = false)
public class ShadowMeCL {
    /** Bookform slots (see Bookform.setValues). */
    private static final int BF_MIHIRAKI = 2;
    private static final int BF_TEXT_DIR = 4;
    private static final int BF_DAN_NUM = 5;
    private static final int BF_KANJI_FONT = 6;
    private static final int BF_KANA_FONT = 7;
    private static final int BF_ROMAN_FONT = 8;
    private static final int BF_CHAR_SIZE_H = 14;
    private static final int BF_CHAR_SIZE_W = 15;
    private static final int BF_CHAR_COLOR = 16;
    private static final int BF_JI_OKURI = 17;
    private static final int BF_GYO_OKURI = 18;
    private static final int BF_RUBY = 56;
    private static final int BF_JI_OKURI_ADJUST = 73;
    /** Units of a tenth of a point in Bookform's character size slots. */
    private static final double UNITS_PER_TENTH_PT = 352.778;

    private static int lastHandle = 0;
    /** The resources the bundled font chunks are read from (nativeSetResources). */
    private static Resources resources;

    private int handle;
    private String rootPath;
    private AssetManager assets;
    private int displayWidth;
    private int displayHeight;
    private int areaWidth;
    private int areaHeight;
    private int dpi = 160;
    private int[] bookform;
    private int linkColor = 0x0000FF;
    private int disableMihiraki;

    @RealObject
    private MeCL real;
    private String contentDir;
    private MeclText text = new MeclText(new byte[0], null);
    /** Text positions given to and answered by the Java side are relative to base. */
    private int base;
    /** The end of the section (excluded), -1 for the whole content. */
    private int sectionEnd = -1;
    private MeclLayout layout;
    /** The composed sheet and the layout it belongs to (kept when a new layout is due). */
    private MeclLayout composed;
    private MeclLayout.Sheet sheet;
    private List<Rect> cellRects = new ArrayList<Rect>();
    private List<Integer> cellPositions = new ArrayList<Integer>();
    /** Fonts taken by addRawFont/addStorageFont: (type, number) pairs and labels, in order. */
    private List<int[]> addedFonts = new ArrayList<int[]>();
    private List<String> addedLabels = new ArrayList<String>();
    /** Font numbers setAvailableFontFlag allowed the layout to use. */
    private Set<Integer> availableFonts = new HashSet<Integer>();

    // ---- start, licence and files ----

    @Implementation
    protected static void nativeClassInit() {
        // Nothing to set up: the stand-in holds no native class data.
    }

    /** The bundled font chunks that addRawFont takes are read from these resources. */
    @Implementation
    protected static void nativeSetResources(Resources resources) {
        ShadowMeCL.resources = resources;
    }

    @Implementation
    protected static void nativeFinalizeClass() {
    }

    /**
     * fontDir is the book's root directory (files are read from it, or through assets when an
     * AssetManager is given). Returns a new nonzero handle. Throws FileNotFoundException when the
     * directory is missing (without an AssetManager), and UnsupportedVersionException when the
     * book's versionInfo.txt names a major version above 2, the MCC format the importer writes
     * (2.0.400) and this engine reads.
     */
    @Implementation
    protected int nativeInitializeRootPath(String fontDir, AssetManager assets, int displaySizeType,
            int bufferNum, int bufferSize, String rootFont, String reserveFont1,
            String reserveFont2, String reserveFont3, String bk1FontFlagPath,
            String gb3FontFlagPath) throws IOException, UnsupportedVersionException {
        if (assets == null && (fontDir == null || !new File(fontDir).isDirectory())) {
            throw new FileNotFoundException(fontDir);
        }
        this.rootPath = fontDir;
        this.assets = assets;
        String version = nativeGetUtf16Text(0, "versionInfo.txt");
        if (version != null && toInt(version.split("\\.")[0], 0) > 2) {
            throw new UnsupportedVersionException();
        }
        synchronized (ShadowMeCL.class) {
            handle = ++lastHandle;
        }
        return handle;
    }

    /** No shop is licensed: every shop id, null included, is refused. */
    @Implementation
    protected int nativeCheckShopId(int handle, String userId) {
        return -1;
    }

    /** No licensed user. */
    @Implementation
    protected int nativeGetUserId(int handle) {
        return -1;
    }

    /** Product keys are licence data: none is decoded. */
    @Implementation
    protected static String nativeDecodeTimedProductKey(String inputProductKey) {
        return null;
    }

    /** Magazine user ids are licence data: none is made. */
    @Implementation
    protected static String nativeEncodeMCMagazineUID(String baseUID) {
        return null;
    }

    @Implementation
    protected void nativeRelease(int nPointer) {
        handle = 0;
        rootPath = null;
        assets = null;
        text = new MeclText(new byte[0], null);
        layout = null;
        sheet = null;
    }

    /** "Decoding" is a plain copy of the stream into the file. Returns 0, or -1 on failure. */
    @Implementation
    protected static int nativeDecodeStreamToFile(InputStream inputStream, String outputFilePath,
            int byteSize) {
        try (OutputStream out = new FileOutputStream(outputFilePath)) {
            copy(inputStream, out);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** A plain file copy. Returns 0, or -1 on failure. */
    @Implementation
    protected static int nativeDecodeFileToFile(String targetFilePath, String outputFilePath,
            int byteSize) {
        try (InputStream in = new FileInputStream(targetFilePath);
             OutputStream out = new FileOutputStream(outputFilePath)) {
            copy(in, out);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The file's bytes as they lie on disk, or null when it cannot be read. */
    @Implementation
    protected static byte[] nativeGetEncryptFileBytes(String filePath, int fileByteSize) {
        try (InputStream in = new FileInputStream(filePath)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- book information ----

    @Implementation
    protected int nativeGetContentNum(int handle) {
        return table("contents.tbl").size();
    }

    @Implementation
    protected String nativeGetContentName(int handle, int contentId) {
        return cell(table("contents.tbl"), contentId, 0);
    }

    @Implementation
    protected String nativeGetContentDir(int handle, int contentId) {
        return cell(table("contents.tbl"), contentId, 1);
    }

    /** The byte length of the content's composition text: its last text position. */
    @Implementation
    protected int nativeGetContentSize(int handle, int contentId) {
        String dir = nativeGetContentDir(handle, contentId);
        byte[] data = dir == null ? null : readFile(dir + "/Text/aText.dat");
        return data == null ? 0 : data.length;
    }

    /** Column type (0 title ... 12 thumbnail file) of bookInfo.tbl. */
    @Implementation
    protected String nativeGetBookInfo(int handle, int type) {
        return cell(table("bookInfo.tbl"), 0, type);
    }

    /** Every viewer setting may be changed. */
    @Implementation
    protected int[] nativeGetViewerValidity(int handle) {
        int[] validity = new int[13];
        Arrays.fill(validity, 1);
        return validity;
    }

    /** The 22 viewer defaults in ViewerInfo's order, from the book's settings. */
    @Implementation
    protected int[] nativeGetViewerDefaultValue(int handle) {
        int[] form = loadBookform();
        int[] view = number(table("viewSetting.tbl"), 3);
        int sizeOption = clamp((form[BF_CHAR_SIZE_H] / UNITS_PER_TENTH_PT - 80) / 20, 0, 4);
        return new int[] {
            view[0] >= 0 ? view[0] : form[BF_TEXT_DIR],  // direction
            1,                                          // ruby
            0, 0, 0,                                    // background, page effect, search engine
            1, 0, 0, 0,                                 // kanji, kana, roman, ruby font ids
            sizeOption, sizeOption, sizeOption,         // character size per display size type
            clamp(form[BF_JI_OKURI] / 1000 - 10, 0, 4),   // character pitch option
            clamp(form[BF_GYO_OKURI] / 1000 - 15, 0, 4),  // line pitch option
            0,                                          // line mode
            form[BF_CHAR_COLOR],                        // character colour
            0x0000FF, 0x800080, 0x0000FF,               // link, url and other colours
            0,                                          // disable spreads
            view[1] >= 0 ? view[1] : 1,                 // column mode
            view[2] >= 0 ? view[2] : form[BF_DAN_NUM],  // fixed column count
        };
    }

    /**
     * The defaults, with the direction of the viewer setting handed over (the text of a
     * viewSetting.tbl, as MeCLMagazineWrapper.updateMeCL passes it first) where it gives one.
     */
    @Implementation
    protected int[] nativeGetViewerOverrideValue(int handle, String userFontFlag, String userMojiFlag) {
        int[] values = nativeGetViewerDefaultValue(handle);
        String[] lines = userFontFlag == null ? new String[0] : userFontFlag.replace("\uFEFF", "").split("\r?\n");
        values[0] = lines.length > 2 ? toInt(lines[2].split("\t")[0], values[0]) : values[0];
        return values;
    }

    /** Links are drawn in linkColor. */
    @Implementation
    protected void nativeSetLinkColors(int handle, int linkColor, int jumpedLinkColor,
            int jumpedTimeInMillis) {
        this.linkColor = linkColor & 0xFFFFFF;
    }

    /**
     * The fonts of Fonts/font.tbl, then those taken by addRawFont/addStorageFont (each number
     * once): the count in fontInfo[0], then (type, number) pairs.
     */
    @Implementation
    protected int[] nativeGetFontInfo(int handle, int[] fontInfo) {
        List<int[]> fonts = fonts(new ArrayList<String>());
        int[] pairs = new int[fonts.size() * 2];
        for (int i = 0; i < fonts.size(); i++) {
            pairs[2 * i] = fonts.get(i)[0];
            pairs[2 * i + 1] = fonts.get(i)[1];
        }
        fontInfo[0] = fonts.size();
        return pairs;
    }

    /** The label of the fontId-th font of getFontInfo. */
    @Implementation
    protected String nativeGetFontLabel(int handle, int fontId) {
        List<String> labels = new ArrayList<String>();
        fonts(labels);
        return fontId >= 0 && fontId < labels.size() ? labels.get(fontId) : null;
    }

    /** A UTF-16LE text file of the book (e.g. NNNN/Info/aColophone.txt), null when missing. */
    @Implementation
    protected String nativeGetUtf16Text(int handle, String textId) {
        byte[] data = readFile(textId);
        return data == null ? null : new String(data, StandardCharsets.UTF_16LE).replace("\uFEFF", "");
    }

    /** The font number fontFlag may be used by the layout (see getSheetUsedFontNoList). */
    @Implementation
    protected void nativeSetAvailableFontFlag(int handle, int fontFlag) {
        availableFonts.add(fontFlag);
    }

    /**
     * Takes one chunk file of a font. The callers pass (label, chunk file path, tmh, tmv and pit
     * table ids, type, font number, first and last code of the chunk); the parameter names here
     * are MeCL's. Returns 0, or -1 when the chunk file cannot be read. Glyphs are still drawn with
     * Android's typefaces.
     */
    @Implementation
    protected int nativeAddStorageFont(int handle, String fontDir, String fontLabel, int iFontNo,
            int iCMapNo0, int iCFileNo, int iCMapNo1, int isMonospace, int nFontType, int isCaption) {
        File chunk = new File(fontLabel);
        return chunk.isFile() && chunk.canRead() ? addFont(fontDir, iCMapNo1, isMonospace) : -1;
    }

    /**
     * Takes one bundled chunk of a font: as addStorageFont, with the chunk's raw resource ids in
     * fontBuff (read through nativeSetResources' resources). Returns -1 when it cannot be opened.
     */
    @Implementation
    protected int nativeAddRawFont(int handle, String fontPath, int[] fontBuff, int iFontNo,
            int iCMapNo0, int iCFileNo, int iCMapNo1, int isMonospace, int nFontType, int isCaption) {
        try (InputStream in = resources.openRawResource(fontBuff[0])) {
            return addFont(fontPath, iCMapNo1, isMonospace);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** File names in the stand-in's books are not encrypted: a name is its own original. */
    @Implementation
    protected String nativeGetOrgFileName(int handle, String strStartDirName,
            String strTargetFileName, String strTargetUrl) {
        return strTargetUrl;
    }

    /** The stand-in's text positions have one numbering: old positions are the new ones. */
    @Implementation
    protected int[] nativeGetV2TextPositionArray(int handle, int[] outWidthMat) {
        return outWidthMat == null ? null : outWidthMat.clone();
    }

    /** The bookform's 74 slots (Bookform.setValues order): the book's settings on the defaults. */
    @Implementation
    protected int[] nativeLoadBookform(int handle, int compatibilityMode) {
        return loadBookform().clone();
    }

    @Implementation
    protected int nativeSetBookform(int handle, int[] bookform) {
        if (!Arrays.equals(bookform, this.bookform)) {
            this.bookform = bookform.clone();
            layout = null;
        }
        return 0;
    }

    // ---- document, layout and composition ----

    @Implementation
    protected int nativeInitializeDoc(int handle, int displayWidth, int displayHeight, int dpi) {
        nativeUpdateDisplaySize(handle, displayWidth, displayHeight);
        if (dpi > 0) {
            this.dpi = dpi;
        }
        return 0;
    }

    @Implementation
    protected void nativeUpdateDisplaySize(int handle, int displayWidth, int displayHeight) {
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        nativeUpdateAreaSize(handle, displayWidth, displayHeight);
    }

    @Implementation
    protected void nativeUpdateAreaSize(int handle, int areaWidth, int areaHeight) {
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        layout = null;
    }

    /**
     * Reads path/Text/aText.dat (path relative to the root). With both textNo and iSheetNo at 0 or
     * more, only the section from textNo up to iSheetNo is laid out, and positions are counted
     * from textNo. Returns 0, or -1 when the text cannot be read.
     */
    @Implementation
    protected int nativeSetTargetContent(int handle, String path, int textNo, int iSheetNo) {
        byte[] data = path == null ? null : readFile(path + "/Text/aText.dat");
        if (data == null) {
            return -1;
        }
        contentDir = path;
        text = new MeclText(data, headingSizes());
        boolean section = textNo >= 0 && iSheetNo >= 0;
        base = section ? textNo : 0;
        sectionEnd = section ? iSheetNo : -1;
        layout = null;
        sheet = null;
        return 0;
    }

    /**
     * Lays out the given text (a table from getContentSubstring, as the table window hands it
     * over) as a content of its own, its first character at position 2 as if after a BOM. The
     * book's tables (links ...) are read from the content directory that setDataSourceText kept.
     */
    @Implementation
    protected int nativeSetTargetContentText(int handle, String text) {
        if (text == null) {
            return -1;
        }
        contentDir = ReflectionHelpers.getField(real, "dataSource");
        this.text = new MeclText(("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE), headingSizes());
        base = 0;
        sectionEnd = -1;
        layout = null;
        sheet = null;
        return 0;
    }

    /** The magazine form of nativeSetTargetContent: the whole content at path. */
    @Implementation
    protected int nativeSetTargetContentMag(int handle, String path) {
        return nativeSetTargetContent(handle, path, -1, -1);
    }

    /**
     * Called as MeCLMagazineWrapper.fitArticleSize(side, alignment, start, count, direction,
     * sizes): lays count drawn items from text position start (all that follow when count is 0
     * or less) on lines side pixels long (margins included), vertical when direction is 1, and
     * returns the size across the lines that they need; sizes receives the block's width and
     * height. The stand-in's lines start at their edge whatever the alignment.
     */
    @Implementation
    protected int nativeSizeThatFits(int handle, int side, int alignment, int start, int count,
            int direction, int[] sizes) {
        int end = sectionEnd;
        for (MeclText.Unit u : text.units) {
            if (count > 0 && u.pos >= start + base && MeclText.drawn(u) && count-- == 1) {
                end = u.pos + 1;
            }
        }
        int[] form = bookform != null ? bookform : loadBookform();
        int charSize = Math.max(4, (int) Math.round(form[BF_CHAR_SIZE_H] / UNITS_PER_TENTH_PT / 10.0 * dpi / 72.0));
        boolean vertical = direction == 1;
        MeclLayout l = new MeclLayout(text.units, start + base, end, vertical ? 1 << 20 : side, vertical ? side : 1 << 20,
                charSize, Math.max(1, charSize * (form[BF_JI_OKURI] + (form[BF_JI_OKURI_ADJUST] == 1 ? 10000 : 0)) / 10000),
                Math.max(charSize, charSize * form[BF_GYO_OKURI] / 10000), vertical, form[BF_RUBY] != 0);
        sizes[0] = vertical ? l.extent : side;
        sizes[1] = vertical ? side : l.extent;
        return l.extent;
    }

    /**
     * Sizes the area across the lines (its width for vertical text, else its height) to what the
     * whole content needs to fit on sheet 1, and returns that size in 1/254000 inch.
     */
    @Implementation
    protected int nativeExpandPaperSize(int handle) {
        int[] form = bookform != null ? bookform : loadBookform();
        boolean vertical = form[BF_TEXT_DIR] == 1;
        nativeUpdateAreaSize(handle, vertical ? 1 << 20 : areaWidth, vertical ? areaHeight : 1 << 20);
        int size = layout().extent;
        nativeUpdateAreaSize(handle, vertical ? size : areaWidth, vertical ? areaHeight : size);
        return (int) ((long) size * 254000 / dpi);
    }

    /**
     * For a point in a table cell of the composed sheet: the bookform for the table window (the
     * current one, its paper at the area size in 1/254000 inch, asking for no spread), with the table's range (the position of its &lt;TABLE&gt; and of its &lt;/TABLE&gt;) in range;
     * null elsewhere. The call site passes the sheet number, then x and y.
     */
    @Implementation
    protected int[] nativeGetTableTextNoFromPos(int handle, int sheetNo, int x, int y, int[] range) {
        MeclLayout.Item item = sheet == null ? null : composed.charAt(sheet, x, y, false);
        if (item == null || item.unit.cell < 0) {
            return null;
        }
        int start = text.chars.lastIndexOf("<TABLE>", item.unit.cell / 2);
        int end = text.chars.indexOf("</TABLE>", item.unit.cell / 2);
        range[0] = 2 * start - base;
        range[1] = (end < 0 ? text.raw.length : 2 * end) - base;
        int[] form = (bookform != null ? bookform : loadBookform()).clone();
        form[BF_MIHIRAKI] = 0;
        form[0] = (int) ((long) areaHeight * 254000 / dpi);
        form[1] = (int) ((long) areaWidth * 254000 / dpi);
        return form;
    }

    @Implementation
    protected int nativeGetSheetCount(int handle) {
        return layout().sheets.size();
    }

    /** 1 when the sheets are spreads (see layout()). */
    @Implementation
    protected int nativeGetMihiraki(int handle) {
        return layout().spread ? 1 : 0;
    }

    /** Nonzero: single pages even where the bookform asks for spreads. */
    @Implementation
    protected void nativeSetDisableMihiraki(int handle, int nCapAllImage) {
        if (disableMihiraki != nCapAllImage) {
            disableMihiraki = nCapAllImage;
            layout = null;
        }
    }

    /** Fills the 15 SheetInfo slots for the sheet; -2 when there is no such sheet. */
    @Implementation
    protected int nativeCompositionBySheetNo(int handle, int sheetNo, int[] cInfo) {
        MeclLayout l = layout();
        if (sheetNo < 1 || sheetNo > l.sheets.size()) {
            return -2;
        }
        composed = l;
        sheet = l.sheets.get(sheetNo - 1);
        cellRects = new ArrayList<Rect>();
        cellPositions = new ArrayList<Integer>();
        int chars = 0;
        for (MeclLayout.Item item : sheet.chars) {
            if (!item.ruby) {
                chars++;
                int cell = item.unit.cell;
                if (cell >= 0 && !cellPositions.contains(cell)) {
                    for (Rect r : MeclLayout.rects(sheet, Integer.MIN_VALUE, Integer.MAX_VALUE, cell, null)) {
                        cellRects.add(r);
                        cellPositions.add(cell);
                    }
                }
            }
        }
        Arrays.fill(cInfo, 0);
        cInfo[0] = chars;
        cInfo[1] = sheet.rules.size();
        cInfo[3] = cellRects.size();
        cInfo[6] = sheet.images.size();
        cInfo[8] = wPages(sheet).size();
        cInfo[9] = sheetNo;
        cInfo[10] = sheet.top - base;
        cInfo[11] = sheet.last - base;
        cInfo[12] = refIndex(sheet);
        cInfo[13] = sheetNo == l.sheets.size() ? 1 : 0;
        cInfo[14] = l.spread ? 1 : 0;
        return 0;
    }

    /** The sheet's rules, nine ints each (SheetLineInfo order). Image captions have none. */
    @Implementation
    protected int nativeCreateLineInfo(int handle, int nIndex, int[] outData) {
        if (nIndex != -1 || sheet == null) {
            return -1;
        }
        int i = 0;
        for (MeclLayout.Item rule : sheet.rules) {
            Rect r = rule.rect;
            int[] line = { Math.max(1, composed.charSize / 16), rule.unit.pos - base,
                    r.left, r.top, r.right, r.bottom, charColor(), 0, 0 };
            System.arraycopy(line, 0, outData, i, 9);
            i += 9;
        }
        return 0;
    }

    /** The boxes of the table cells on the sheet, nine ints each (SheetRectInfo order). */
    @Implementation
    protected int nativeCreateRectInfo(int handle, int nBit, int[] resultData) {
        if (nBit != -1 || sheet == null) {
            return -1;
        }
        int pad = Math.max(1, composed.charSize / 8);
        for (int i = 0; i < cellRects.size(); i++) {
            Rect r = cellRects.get(i);
            int[] rect = { 1, cellPositions.get(i) - base, r.left - pad, r.top - pad,
                    r.right + pad, r.bottom + pad, charColor(), 0, 15 };
            System.arraycopy(rect, 0, resultData, 9 * i, 9);
        }
        return 0;
    }

    /**
     * The sheet's images, 17 ints each (SheetImgInfo order), placed in the text; an image whose
     * group (see group) holds more than one file has group mode 3 (its files are its pages).
     */
    @Implementation
    protected int nativeCreateImgInfo(int handle, int[] outData) {
        if (sheet == null) {
            return -1;
        }
        for (int i = 0; i < sheet.images.size(); i++) {
            MeclLayout.Item img = sheet.images.get(i);
            Rect r = img.rect;
            int groupMode = group(contentDir, nativeGetImgFileName(handle, i)).size() > 1 ? 3 : 0;
            int[] info = { img.unit.pos - base, r.left, r.top, r.width(), r.height(),
                    1, 0, groupMode, 0, img.unit.link, 0, 0, 0, 0, 0, 0, 0 };
            System.arraycopy(info, 0, outData, 17 * i, 17);
        }
        return 0;
    }

    /** The image's file name under NNNN/Image/ (image.tbl column 1 for its SRC). */
    @Implementation
    protected String nativeGetImgFileName(int handle, int nIndex) {
        if (sheet == null || nIndex < 0 || nIndex >= sheet.images.size()) {
            return null;
        }
        String src = sheet.images.get(nIndex).unit.text;
        for (String[] row : table(contentDir + "/Image/image.tbl")) {
            if (row.length > 1 && row[1].equals(src)) {
                return row[0];
            }
        }
        return src;
    }

    /** Images carry no caption in the markup. */
    @Implementation
    protected String nativeGetCapString(int handle, int nCharId) {
        return null;
    }

    /** The nUiIndex-th file of baseFileName's group under folderName/Image/, size-then-fill. */
    @Implementation
    protected int nativeGetGroupImage(int handle, String folderName, String baseFileName,
            int pageNo, byte[] buffer, int nUiIndex) {
        List<String> files = group(folderName, baseFileName);
        return nUiIndex >= 0 && nUiIndex < files.size()
                ? fill(readFile(folderName + "/Image/" + files.get(nUiIndex)), buffer) : 0;
    }

    @Implementation
    protected int nativeGetGroupImageCount(int handle, String folderName, String baseFileName) {
        return group(folderName, baseFileName).size();
    }

    /**
     * Row nUiIndex (SheetInfo's reference index) of strFileName/Info/refImage.tbl: its file, title
     * and caption into outList. Returns 0, or -1 when there is no such row.
     */
    @Implementation
    protected int nativeGetRefImageInfo(int handle, String strFileName, int nUiIndex, String[] outList) {
        List<String[]> rows = table(strFileName + "/Info/refImage.tbl");
        if (nUiIndex < 0 || nUiIndex >= rows.size()) {
            return -1;
        }
        for (int i = 0; i < outList.length && i < 3; i++) {
            outList[i] = cell(rows, nUiIndex, i + 1);
        }
        return 0;
    }

    /**
     * The web page placements of the composed sheet (SheetWPageInfo's PLACE_*): the whole sheet,
     * or in a spread the page holding the web page's position.
     */
    @Implementation
    protected int nativeCreateWPageInfo(int handle, int[] outWPage) {
        if (sheet == null) {
            return -1;
        }
        List<String[]> pages = wPages(sheet);
        for (int i = 0; i < pages.size() && i < outWPage.length; i++) {
            boolean first = toInt(pages.get(i)[0], -1) <= sheet.firstLast;
            outWPage[i] = !composed.spread ? SheetWPageInfo.PLACE_ONE_PAGE
                    : first == composed.vertical ? SheetWPageInfo.PLACE_MIHIRAKI_RIGHT : SheetWPageInfo.PLACE_MIHIRAKI_LEFT;
        }
        return 0;
    }

    /** The file of the composed sheet's index-th web page (html.tbl column 2). */
    @Implementation
    protected String nativeGetWPageFileName(int handle, int index) {
        List<String[]> pages = sheet == null ? new ArrayList<String[]>() : wPages(sheet);
        return index >= 0 && index < pages.size() ? pages.get(index)[1] : null;
    }

    /** Its alternative file (html.tbl column 3), null when there is none. */
    @Implementation
    protected String nativeGetWPageFileName2(int handle, int index) {
        List<String[]> pages = sheet == null ? new ArrayList<String[]>() : wPages(sheet);
        return index >= 0 && index < pages.size() && pages.get(index).length > 2 ? pages.get(index)[2] : null;
    }

    /** A root-relative file, size-then-fill: its size for a null buffer, else the bytes copied. */
    @Implementation
    protected int nativeGetImage(int handle, String fileName, byte[] buffer) {
        return fill(readFile(fileName), buffer);
    }

    /**
     * Draws the composed sheet's characters into pixels (width x height, ARGB, transparent where
     * nothing is drawn), scaled by scale/256 and moved by (left, top). lineRange holds (start,
     * end, colour) triples that colour characters; with flag set only those characters are drawn.
     */
    @Implementation
    protected int nativeRasterizeChar(int handle, int[] pixels, int width, int height, int left,
            int top, int scale, int[] lineRange, int flag) {
        if (sheet == null || width <= 0 || height <= 0) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = newPaint();
        for (MeclLayout.Item item : sheet.chars) {
            int color = item.unit.link >= 0 ? linkColor : charColor();
            boolean ranged = false;
            for (int i = 0; lineRange != null && i + 2 < lineRange.length; i += 3) {
                int pos = item.unit.pos - base;
                if (pos >= lineRange[i] && pos <= lineRange[i + 1]) {
                    color = lineRange[i + 2];
                    ranged = true;
                }
            }
            if (flag != 0 && !ranged) {
                continue;
            }
            Rect r = item.rect;
            Rect cell = new Rect(r.left * scale / 256 + left, r.top * scale / 256 + top,
                    r.right * scale / 256 + left, r.bottom * scale / 256 + top);
            if (composed.vertical && "、。，．".contains(item.unit.text)) {
                // Vertical commas and full stops sit in the upper right of their cell.
                cell.offset(cell.width() * 3 / 5, -cell.height() * 3 / 5);
            }
            drawGlyph(canvas, paint, item.unit.text, cell, item.size * scale / 256, color);
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return 0;
    }

    /**
     * Draws one character, size[0] pixels square, in colour into pixels at (0, 0), rows at the
     * area width apart (the caller's row stride). code is a code point; Adobe-Japan1 CIDs of
     * hiragana (842..924, as the preview's default 0x034B for "あ") are mapped to theirs.
     */
    @Implementation
    protected int nativeRasterizeSingleChar(int handle, int[] pixels, int code, int[] size,
            int color, int font) {
        int side = size[0];
        int stride = areaWidth >= side ? areaWidth : side;
        if (side <= 0 || (side - 1) * stride + side > pixels.length) {
            return -1;
        }
        int cp = (code >= 842 && code <= 924) ? 0x3041 + code - 842 : code;
        if (!Character.isValidCodePoint(cp)) {
            return -1;
        }
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        drawGlyph(new Canvas(bitmap), newPaint(), new String(Character.toChars(cp)),
                new Rect(0, 0, side, side), side, color);
        bitmap.getPixels(pixels, 0, stride, 0, 0, side, side);
        return 0;
    }

    /**
     * Per font number, how many of the composed sheet's characters use it. The markup carries no
     * character styles, so the book's font is the first one its style sheet names
     * (fontAlias.tbl's first row of alias type 0, a font number); all characters use it when
     * setAvailableFontFlag allowed that number (installed or not). Otherwise kana take the
     * bookform's kana font (when set), Latin-1 its roman font, the rest its kanji font. Returns
     * the number of fonts used.
     */
    @Implementation
    protected int nativeGetSheetUsedFontNoList(int handle, int[] outBuffer) {
        int[] form = bookform != null ? bookform : loadBookform();
        int bookFont = -1;
        for (String[] row : table("fontAlias.tbl")) {
            if (bookFont < 0 && row.length > 2 && row[1].equals("0")) {
                bookFont = toInt(row[2], -1);
            }
        }
        Arrays.fill(outBuffer, 0);
        int used = 0;
        for (MeclLayout.Item item : sheet == null ? new ArrayList<MeclLayout.Item>() : sheet.chars) {
            int c = item.unit.text.codePointAt(0);
            boolean kana = c >= 0x3040 && c <= 0x30FF;
            int font = availableFonts.contains(bookFont) ? bookFont
                    : kana && form[BF_KANA_FONT] > 0 ? form[BF_KANA_FONT]
                    : c < 0x100 ? form[BF_ROMAN_FONT] : form[BF_KANJI_FONT];
            if (font >= 0 && font < outBuffer.length) {
                used += outBuffer[font]++ == 0 ? 1 : 0;
            }
        }
        return used;
    }

    /** The code point of the sheet's nIndex-th character, -1 when there is none. */
    @Implementation
    protected int nativeGetSheetCharCID(int handle, int nIndex) {
        List<MeclLayout.Item> chars = sheet == null ? new ArrayList<MeclLayout.Item>() : baseChars(sheet);
        return nIndex >= 0 && nIndex < chars.size() ? chars.get(nIndex).unit.text.codePointAt(0) : -1;
    }

    // ---- positions and text ----

    @Implementation
    protected int nativeGetTopTextNoFromSheetNo(int handle, int nSheetNo) {
        MeclLayout l = layout();
        return nSheetNo >= 1 && nSheetNo <= l.sheets.size() ? l.sheets.get(nSheetNo - 1).top - base : -1;
    }

    @Implementation
    protected int nativeGetLastTextNoFromSheetNo(int handle, int nSheetNo) {
        MeclLayout l = layout();
        return nSheetNo >= 1 && nSheetNo <= l.sheets.size() ? l.sheets.get(nSheetNo - 1).last - base : -1;
    }

    @Implementation
    protected int nativeGetSheetNoFromTextNo(int handle, int posId) {
        return layout().sheetOf(posId + base);
    }

    /** The text position of the composed sheet's character nearest to (xpos, ypos), or -1. */
    @Implementation
    protected int nativeTextNoFromPos(int handle, int xpos, int ypos) {
        MeclLayout.Item item = sheet == null ? null : composed.charAt(sheet, xpos, ypos, true);
        return item == null ? -1 : item.unit.pos - base;
    }

    /**
     * The position of the character count readable characters (as getReadableText counts them)
     * after textNo; the last one when the text ends first.
     */
    @Implementation
    protected int nativeGetCharPos(int handle, int textNo, int count) {
        List<Integer> positions = new ArrayList<Integer>();
        text.text(textNo + base, last(), true, positions);
        if (positions.isEmpty()) {
            return textNo;
        }
        return positions.get(Math.max(0, Math.min(count, positions.size() - 1))) - base;
    }

    /**
     * One rectangle per line for the composed sheet's characters from startCursor to endCursor
     * (either order, both included). Returns their count, writes the covered range into
     * outCursor and, when outRect is given, left, top, right, bottom per rectangle.
     */
    @Implementation
    protected int nativeGetTextRangeRect(int handle, int startCursor, int endCursor,
            int[] outCursor, int[] outRect) {
        if (sheet == null) {
            return 0;
        }
        int[] range = { -1, -1 };
        List<Rect> rects = MeclLayout.rects(sheet, Math.min(startCursor, endCursor) + base,
                Math.max(startCursor, endCursor) + base, -2, range);
        if (outCursor != null && outCursor.length >= 2 && !rects.isEmpty()) {
            outCursor[0] = range[0] - base;
            outCursor[1] = range[1] - base;
        }
        for (int i = 0; outRect != null && i < rects.size() && 4 * i + 3 < outRect.length; i++) {
            Rect r = rects.get(i);
            outRect[4 * i] = r.left;
            outRect[4 * i + 1] = r.top;
            outRect[4 * i + 2] = r.right;
            outRect[4 * i + 3] = r.bottom;
        }
        return rects.size();
    }

    /** The drawn text from startCursor to endCursor (both included), null when there is none. */
    @Implementation
    protected String nativeGetTextRangeStr(int handle, int startCursor, int endCursor) {
        String s = text.text(Math.min(startCursor, endCursor) + base, Math.max(startCursor, endCursor) + base, false, null);
        return s.isEmpty() ? null : s;
    }

    /**
     * The drawn text from startCursor to endCursor (a negative end runs to the end of the
     * content), only its first line when bit 0 of blType is set, at most mode characters when
     * mode is above 0.
     */
    @Implementation
    protected String nativeGetTextByTextPosition(int handle, int startCursor, int endCursor,
            int mode, int blType) {
        String s = text.text(startCursor + base, endCursor < 0 ? -1 : endCursor + base, false, null);
        if ((blType & 1) != 0 && s.indexOf('\n') >= 0) {
            s = s.substring(0, s.indexOf('\n'));
        }
        return mode > 0 && s.length() > mode ? s.substring(0, mode) : s;
    }

    /**
     * The text to read aloud from startCursor to endCursor (both included; a negative end runs to
     * the end of the content): ruby bases are replaced by their readings.
     */
    @Implementation
    protected String nativeGetReadableText(int handle, int startCursor, int endCursor, int bForce) {
        return text.text(startCursor + base, endCursor < 0 ? last() : endCursor + base, true, null);
    }

    /** The composition text as it lies in the file, markup included, from startP up to endP. */
    @Implementation
    protected String nativeGetContentSubstring(int handle, int startP, int endP) {
        int from = Math.max(0, (startP + base) / 2);
        int to = Math.min(text.chars.length(), (endP + base) / 2);
        return from < to ? text.chars.substring(from, to) : null;
    }

    /**
     * Every occurrence of strSearch in the drawn text of the whole content (beyond a section
     * too, its positions still counted from the section's start): start positions into
     * outTextPos and the positions of their last characters into outCursorPos, as far as the
     * arrays reach. Returns the number of occurrences.
     */
    @Implementation
    protected int nativeSearchFullText(int handle, String strSearch, int[] outTextPos,
            int[] outCursorPos, int nBit) {
        if (strSearch == null || strSearch.isEmpty()) {
            return 0;
        }
        List<Integer> positions = new ArrayList<Integer>();
        String s = text.text(0, -1, false, positions);
        int count = 0;
        for (int i = s.indexOf(strSearch); i >= 0; i = s.indexOf(strSearch, i + 1)) {
            if (outTextPos != null && count < outTextPos.length) {
                outTextPos[count] = positions.get(i) - base;
            }
            if (outCursorPos != null && count < outCursorPos.length) {
                outCursorPos[count] = positions.get(i + strSearch.length() - 1) - base;
            }
            count++;
        }
        return count;
    }

    /**
     * The first occurrence of strSearch from iStartPos on (before it when nPrev is set): its first
     * and last positions go into outCursorPos, and the position after it is returned (the end of
     * the content when nothing follows), or -1 when there is none.
     */
    @Implementation
    protected int nativeFindText(int handle, String strSearch, int iStartPos, int[] outCursorPos,
            int nWid, int nCase1, int nPrev) {
        List<Integer> positions = new ArrayList<Integer>();
        String s = text.text(base, last(), false, positions);
        if (strSearch == null || strSearch.isEmpty()) {
            return -1;
        }
        if (nWid != 0) {
            s = s.toLowerCase(Locale.ROOT);
            strSearch = strSearch.toLowerCase(Locale.ROOT);
        }
        int from = 0;
        while (from < positions.size() && positions.get(from) < iStartPos + base) {
            from++;
        }
        int i = nPrev != 0 ? s.lastIndexOf(strSearch, from - 1) : s.indexOf(strSearch, from);
        if (i < 0 || s.length() != positions.size()) {
            // (also when lower-casing changed the text's length)
            return -1;
        }
        int end = i + strSearch.length();
        outCursorPos[0] = positions.get(i) - base;
        outCursorPos[1] = positions.get(end - 1) - base;
        return (end < positions.size() ? positions.get(end) : (sectionEnd >= 0 ? sectionEnd : text.raw.length)) - base;
    }

    // ---- links ----

    /**
     * The link under (pageX, pageY) on the composed sheet: its target, with the type
     * (AnchorInfo's constants), the target's text position (internal links: as link_h.tbl holds
     * it, like the table of contents, since the target may lie outside a section) and the link's
     * index in outArg; null when there is no link there.
     */
    @Implementation
    protected String nativeGetAnchorInfo(int handle, int pageX, int pageY, int[] outArg) {
        if (sheet == null) {
            return null;
        }
        MeclLayout.Item item = composed.charAt(sheet, pageX, pageY, false);
        for (MeclLayout.Item img : sheet.images) {
            if (item == null && img.rect.contains(pageX, pageY)) {
                item = img;
            }
        }
        if (item == null || item.unit.link < 0) {
            return null;
        }
        String href = text.links.get(item.unit.link).href;
        int type = AnchorInfo.HTTP;
        int pos = -1;
        if (href.startsWith("#")) {
            href = href.substring(1);
            type = AnchorInfo.NO_SUPPORT;
            for (String[] row : table(contentDir + "/Info/link_h.tbl")) {
                if (row.length > 1 && row[0].equals(href)) {
                    type = AnchorInfo.LABEL;
                    pos = toInt(row[1], 0);
                }
            }
        } else if (href.startsWith("audio:")) {
            type = AnchorInfo.AUDIO;
            for (String[] row : table(contentDir + "/Audio/audio.tbl")) {
                if (row.length > 1 && row[1].equals(href.substring(6))) {
                    href = "audio:" + row[0];
                }
            }
        } else if (href.startsWith("mailto:")) {
            type = AnchorInfo.EMAIL;
        } else if (href.startsWith("tel:")) {
            type = AnchorInfo.TEL;
        } else if (href.startsWith("sms:")) {
            type = AnchorInfo.SMS;
        } else if (href.startsWith("note:")) {
            type = AnchorInfo.NOTE;
        }
        outArg[0] = type;
        outArg[1] = pos;
        outArg[2] = item.unit.link;
        return href;
    }

    /** The positions of labelName/Info/link_m.tbl (the table of contents), count in sheetNo[0]. */
    @Implementation
    protected int[] nativeGetLinkPos(int handle, String labelName, int[] sheetNo) {
        List<String[]> rows = table(labelName + "/Info/link_m.tbl");
        if (rows.isEmpty()) {
            return null;
        }
        int[] positions = new int[rows.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = toInt(cell(rows, i, 1), 0);
        }
        sheetNo[0] = positions.length;
        return positions;
    }

    @Implementation
    protected String nativeGetLinkTitle(int handle, String labelName, int nIndex) {
        return cell(table(labelName + "/Info/link_m.tbl"), nIndex, 2);
    }

    /** Real EUC-JP, null when the text cannot be encoded. */
    @Implementation
    protected static byte[] nativeUnicodeToEUCJP(String rawEncodingText) {
        if (rawEncodingText == null || !Charset.forName("EUC-JP").newEncoder().canEncode(rawEncodingText)) {
            return null;
        }
        return rawEncodingText.getBytes(Charset.forName("EUC-JP"));
    }

    // ---- helpers ----

    /** Adds a taken font (once per number). Returns 0. */
    private int addFont(String label, int type, int number) {
        for (int[] font : addedFonts) {
            if (font[1] == number) {
                return 0;
            }
        }
        addedFonts.add(new int[] { type, number });
        addedLabels.add(label);
        return 0;
    }

    /** Fonts/font.tbl's (type, number) rows, then the taken fonts whose numbers it lacks; their labels go into labels. */
    private List<int[]> fonts(List<String> labels) {
        List<String[]> rows = table("Fonts/font.tbl");
        List<int[]> fonts = new ArrayList<int[]>();
        List<Integer> numbers = new ArrayList<Integer>();
        for (int i = 0; i < rows.size(); i++) {
            fonts.add(new int[] { toInt(cell(rows, i, 5), 0), toInt(cell(rows, i, 6), 0) });
            numbers.add(fonts.get(i)[1]);
            labels.add(cell(rows, i, 0));
        }
        for (int i = 0; i < addedFonts.size(); i++) {
            if (!numbers.contains(addedFonts.get(i)[1])) {
                fonts.add(addedFonts.get(i));
                labels.add(addedLabels.get(i));
            }
        }
        return fonts;
    }

    private MeclLayout layout() {
        if (layout == null) {
            int[] form = bookform != null ? bookform : loadBookform();
            double points = form[BF_CHAR_SIZE_H] / UNITS_PER_TENTH_PT / 10.0;
            int charSize = Math.max(4, (int) Math.round(points * dpi / 72.0));
            int ji = form[BF_JI_OKURI] + (form[BF_JI_OKURI_ADJUST] == 1 ? 10000 : 0);
            List<MeclText.Unit> units = text != null ? text.units : new ArrayList<MeclText.Unit>();
            boolean spread = form[BF_MIHIRAKI] != 0 && disableMihiraki == 0 && areaWidth > areaHeight;
            layout = new MeclLayout(units, base, sectionEnd, spread ? areaWidth / 2 : areaWidth, areaHeight, charSize,
                    Math.max(1, charSize * ji / 10000), Math.max(charSize, charSize * form[BF_GYO_OKURI] / 10000),
                    form[BF_TEXT_DIR] == 1, form[BF_RUBY] != 0);
            if (spread) {
                layout.pairPages(areaWidth / 2);
            }
        }
        return layout;
    }

    /**
     * The bookform: Bookform's own initial values, the paper at the display size (in 1/254000
     * inch, as TableView reads it), and the book's
     * formSetting.tbl (direction, columns, character size, pitches) in the Java side's scales.
     */
    private int[] loadBookform() {
        int[] form = {
            displayHeight * 254000 / dpi, displayWidth * 254000 / dpi, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 45861, 45861, 0,
            10000, 17000, 17000, 20000, 20000, 20000, 20000, 25, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0,
            1, 2, 0, 28222, 28222, 0, 0, 10000, 30000, 30000, 30000, 30000, 0, 0, 0, 0, 0, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] book = number(table("formSetting.tbl"), 5);
        int[] view = number(table("viewSetting.tbl"), 1);
        form[BF_TEXT_DIR] = book[0] >= 0 ? book[0] : (view[0] >= 0 ? view[0] : 1);
        if (book[1] > 0) {
            form[BF_DAN_NUM] = book[1];
        }
        double points = book[2] > 0 ? book[2] / UNITS_PER_TENTH_PT : 10.0;
        form[BF_CHAR_SIZE_H] = form[BF_CHAR_SIZE_W] = (int) (points * 10 * UNITS_PER_TENTH_PT);
        form[BF_JI_OKURI] = book[3] > 0 ? (int) Math.round(book[3] / points / 100.0) * 1000 : 10000;
        form[BF_GYO_OKURI] = book[4] > 0 ? (int) Math.round(book[4] / points / 100.0) * 1000 : 17000;
        return form;
    }

    /**
     * The files of baseFileName's group: the files of the rows of folderName/Image/image.tbl that
     * share its row's original name (column 2), in table order; the file alone otherwise.
     */
    private List<String> group(String folderName, String baseFileName) {
        List<String[]> rows = table(folderName + "/Image/image.tbl");
        String original = null;
        for (String[] row : rows) {
            if (original == null && row.length > 1 && row[0].equals(baseFileName)) {
                original = row[1];
            }
        }
        List<String> files = new ArrayList<String>();
        for (String[] row : rows) {
            if (original != null && row.length > 1 && row[1].equals(original)) {
                files.add(row[0]);
            }
        }
        if (files.isEmpty()) {
            files.add(baseFileName);
        }
        return files;
    }

    /** The first row of NNNN/Info/refImage.tbl whose position lies on the sheet, -1 when none. */
    private int refIndex(MeclLayout.Sheet s) {
        List<String[]> rows = table(contentDir + "/Info/refImage.tbl");
        for (int i = 0; i < rows.size(); i++) {
            int pos = toInt(rows.get(i)[0], -1);
            if (pos >= s.top && pos <= s.last) {
                return i;
            }
        }
        return -1;
    }

    /** The rows of NNNN/Html/html.tbl (position, file, alternative file) on the sheet. */
    private List<String[]> wPages(MeclLayout.Sheet s) {
        List<String[]> pages = new ArrayList<String[]>();
        for (String[] row : table(contentDir + "/Html/html.tbl")) {
            int pos = toInt(row[0], -1);
            if (row.length > 1 && pos >= s.top && pos <= s.last) {
                pages.add(row);
            }
        }
        return pages;
    }

    /** Heading sizes in percent for H1..H6 from paragStyle.tbl, 100 where absent. */
    private int[] headingSizes() {
        int[] headings = new int[6];
        Arrays.fill(headings, 100);
        for (String[] row : table("paragStyle.tbl")) {
            if (row.length > 1 && row[0].matches("H[1-6]")) {
                headings[row[0].charAt(1) - '1'] = toInt(row[1], 100);
            }
        }
        return headings;
    }

    /** The last position of the section (included), -1 for the end of the content. */
    private int last() {
        return sectionEnd >= 0 ? sectionEnd - 1 : -1;
    }

    private int charColor() {
        int[] form = bookform != null ? bookform : loadBookform();
        return form[BF_CHAR_COLOR] & 0xFFFFFF;
    }

    private static List<MeclLayout.Item> baseChars(MeclLayout.Sheet sheet) {
        List<MeclLayout.Item> chars = new ArrayList<MeclLayout.Item>();
        for (MeclLayout.Item item : sheet.chars) {
            if (!item.ruby) {
                chars.add(item);
            }
        }
        return chars;
    }

    private static Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.SERIF);
        return paint;
    }

    /** Draws s centred in cell at size pixels, in colour (RGB, made opaque). */
    private static void drawGlyph(Canvas canvas, Paint paint, String s, Rect cell, int size, int color) {
        paint.setColor(0xFF000000 | color);
        paint.setTextSize(Math.max(1, size));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float x = cell.left + (cell.width() - paint.measureText(s)) / 2;
        float y = cell.top + (cell.height() - (fm.descent - fm.ascent)) / 2 - fm.ascent;
        canvas.drawText(s, x, y, paint);
    }

    /** Size-then-fill: the data's length for a null buffer, else the bytes copied; 0 without data. */
    private static int fill(byte[] data, byte[] buffer) {
        if (data == null) {
            return 0;
        }
        if (buffer == null) {
            return data.length;
        }
        int n = Math.min(data.length, buffer.length);
        System.arraycopy(data, 0, buffer, 0, n);
        return n;
    }

    /** A file of the book, by path relative to the root (or absolute); null when unreadable. */
    private byte[] readFile(String path) {
        if (rootPath == null) {
            return null;
        }
        try (InputStream in = assets != null ? assets.open(rootPath + "/" + path)
                : new FileInputStream(new File(path).isAbsolute() ? new File(path) : new File(rootPath, path))) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The tab-separated rows of a table, after its version and header lines. */
    private List<String[]> table(String path) {
        List<String[]> rows = new ArrayList<String[]>();
        byte[] data = readFile(path);
        if (data != null) {
            String[] lines = new String(data, StandardCharsets.UTF_16LE).replace("\uFEFF", "").split("\r?\n");
            for (int i = 2; i < lines.length; i++) {
                if (!lines[i].isEmpty()) {
                    rows.add(lines[i].split("\t", -1));
                }
            }
        }
        return rows;
    }

    private static String cell(List<String[]> rows, int row, int column) {
        return row >= 0 && row < rows.size() && column >= 0 && column < rows.get(row).length
                ? rows.get(row)[column] : null;
    }

    /** The first row's first n columns as numbers, -1 where there is none. */
    private static int[] number(List<String[]> rows, int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = toInt(cell(rows, 0, i), -1);
        }
        return values;
    }

    private static int toInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int clamp(double value, int min, int max) {
        return (int) Math.max(min, Math.min(max, Math.round(value)));
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }
}
