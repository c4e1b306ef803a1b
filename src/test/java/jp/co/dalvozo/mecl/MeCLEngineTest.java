/*
 * Builds a small UTF-16LE book in a temporary folder and drives the MeCL layout engine over it
 * under Robolectric with native graphics. writeBook lays out the book: a contents table mapping
 * one content to directory 0001, a book-info table holding the title, and 0001/Text/aText.dat with
 * forty copies of one line. The layout test reads the tables through ViewerInfo, then calls
 * initializeDoc, updateBookform and setDataSource before asking for sheets. It checks the first
 * sheet, the last sheet and that sheet 1 has drawn pixels. The other test expects the six-argument
 * constructor to throw InvalidKeyException whether the shop id is null or set.
 */
package jp.co.dalvozo.mecl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The layout engine behind the licence check: built with MeCL's test constructor it reads a tiny
 * book and lays it out; the normal constructors are refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeCLEngineTest {
    /**
     * 17 chars: two eight-character sentences and a newline.
     */
    private static final String TEXT = "吾輩は猫である。名前はまだ無い。\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testEngineLaysOutTheBook() throws Exception {
        File book = writeBook();
        MeCL mecl = new MeCL(book.getPath(), null, 320, 480, 160, 1, null, null, null, null, null, null, null);

        ViewerInfo info = new ViewerInfo(mecl);
        assertEquals(1, info.getContentCount());
        assertEquals("0001", info.getContentDir(0));
        assertEquals("猫の本", info.getBIContentName());

        // The same 320 by 480 area given to the constructor.
        mecl.initializeDoc(320, 480, 160);
        mecl.updateBookform(new Bookform(mecl));
        mecl.setDataSource(info.getContentDir(0));
        int sheets = mecl.getSheetCount();
        assertTrue(sheets > 1);

        SheetInfo sheet = mecl.compositeBySheetNo(1);
        assertEquals(1, sheet.getSheetNo());
        // Text numbers are byte offsets in the file, so the first character after the two-byte BOM
        // is at 2.
        assertEquals(2, sheet.getTopTextNo());
        // trim drops the trailing newline, which a sheet's text need not end on.
        assertTrue(mecl.getTextRangeStr(sheet.getTopTextNo(), sheet.getLastTextNo()).startsWith(TEXT.trim()));
        // A sheet number of -1 asks for the last sheet.
        assertEquals(sheets, mecl.compositeBySheetNo(-1).getSheetNo());
        assertTrue(mecl.compositeBySheetNo(-1).isLastPage());

        sheet = mecl.compositeBySheetNo(1);
        // One int per pixel of the area. Any non-zero value shows something was drawn there.
        int[] pixels = new int[320 * 480];
        sheet.getPixels(pixels);
        int drawn = 0;
        for (int p : pixels) {
            drawn += p != 0 ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void testNormalConstructorIsRefused() throws Exception {
        File book = writeBook();
        for (String shopId : new String[] { null, "shop" }) {
            try {
                new MeCL(book.getPath(), null, 320, 480, 160, shopId);
                fail();
            } catch (InvalidKeyException expected) {
            }
        }
    }

    private File writeBook() throws IOException {
        File book = tmp.newFolder("book");
        // Rows are CRLF-separated and columns tab-separated: a version line, a header row, then
        // one content whose directory is 0001.
        writeUtf16(new File(book, "contents.tbl"), "2.0.400.200\r\nコンテンツ名\tディレクトリ名\r\n本文\t0001\r\n");
        writeUtf16(new File(book, "bookInfo.tbl"), "2.0.400.200\r\n書籍名\t書籍名よみがな\r\n猫の本\tねこのほん");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append(TEXT);
        }
        writeUtf16(new File(book, "0001/Text/aText.dat"), text.toString());
        return book;
    }

    private static void writeUtf16(File file, String text) throws IOException {
        // Creates the folders on the path, such as 0001/Text, before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The UTF-16LE byte order mark comes before the text. It is why text positions start
            // at 2.
            out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
            out.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
    }
}
