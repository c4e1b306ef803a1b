/*
 * Drives the MeCLMagazineWrapper singleton on a temporary book holding one article of forty
 * identical lines. The viewer setting comes from a MeCLTables object. initializeMeCL opens the
 * book and updateMeCL selects content 0001 with the area and tables. Only after that does the test
 * check sheets, text by position, search, drawing into a Canvas, article sizing and bookform
 * changes. The wrapper keeps state between calls: getSheetNo reports the sheet last composed,
 * setFontType and setCharSize change later layouts, and a second updateMeCL with another setting
 * switches the direction. finalizeMeCL is called last.
 */
package jp.co.dalvozo.mecl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A host's magazine calls on a book directory it gives, through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeCLMagazineWrapperTest {
    private static final String TEXT = "吾輩は猫である。名前はまだ無い。\n";
    /**
     * Version line and column headers of the viewer setting table. Each test appends one
     * tab-separated data row.
     */
    private static final String VIEW = "2.0.400.200\r\n組方向\t段組モード\t段数\r\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { (byte) 0xFF, (byte) 0xFE });
            out.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
    }

    @Test
    public void magazineCallsWorkOnTheGivenBook() throws Exception {
        File book = tmp.newFolder("magazine");
        write(new File(book, "contents.tbl"), "2.0.400.200\r\nコンテンツ名\tディレクトリ名\r\n記事\t0001\r\n");
        // Forty NUL chars, each replaced by TEXT, give forty copies.
        write(new File(book, "0001/Text/aText.dat"), new String(new char[40]).replace("\0", TEXT));
        MeCLTables tables = new MeCLTables();
        tables.setViewerSetting(VIEW + "0\t0\t1\r\n");

        MeCLMagazineWrapper mag = MeCLMagazineWrapper.getInstance();
        assertTrue(mag.initializeMeCL(book.getPath(), 320, 480, 160, 1, tables));
        assertTrue(mag.updateMeCL("0001", 320, 480, tables));
        int sheets = mag.getSheetCount();
        assertTrue(sheets > 1);
        SheetInfo sheet = mag.getCompositeBySheetNo(1);
        // getSheetNo reports the sheet composed by the previous call.
        assertEquals(1, mag.getSheetNo());
        assertEquals(sheet.getTopTextNo(), mag.getTopTextPositionByPageIndex(1));
        assertEquals(sheet.getLastTextNo(), mag.getLastTextPositionByPageIndex(1));
        assertTrue(mag.getTextRangeStr(2, sheet.getLastTextNo()).startsWith(TEXT));
        assertEquals("吾輩は猫", mag.getTextByTextPosition(2, 4));
        // Positions 2 to 16 inclusive cover bytes 2, 4, … 16, which is eight characters.
        assertEquals("吾輩は猫である。", mag.getReadableText(2, 16, false));
        assertEquals(2, mag.getCompositeByTextPosition(mag.getTopTextPositionByPageIndex(2)).getSheetNo());

        // Search: every occurrence; from a position on towards the end, or towards the front
        // (前方, isSearchForward).
        assertEquals(40, mag.searchFullText("名前", new int[40], new int[40]));
        int[] found = new int[2];
        mag.findText("猫", 10, found, false, false, false);
        // "猫" is the fourth character of a line, at byte 2 + 3·2 = 8. Searching onward from 10
        // skips it and finds the next line's at 8 + 2·17 = 42.
        assertEquals(8 + 2 * TEXT.length(), found[0]);
        mag.findText("猫", 10, found, false, false, true);
        assertEquals(8, found[0]);

        // The composed sheet is drawn into the host's canvas.
        sheet = mag.getCompositeBySheetNo(1);
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // The new ARGB bitmap starts with all pixels 0, so any non-zero pixel was drawn by the
        // call.
        mag.drawCompositionCanvas(new Canvas(bitmap), sheet, 320, 480);
        int drawn = 0;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 320; x++) {
                drawn += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue(drawn > 0);

        // The size an article needs across its lines: more text, more lines.
        int[] sizes = new int[2];
        int eight = mag.fitArticleSize(200, 0, 2, 8, 0, sizes);
        assertEquals(200, sizes[0]);
        assertEquals(eight, sizes[1]);
        assertTrue(mag.fitArticleSize(200, 0, 2, 80, 0, sizes) > eight);
        // With the fifth argument 1, the slots swap: sizes[1] holds the given 200 and the returned
        // size moves, while the returned value stays the same.
        assertEquals(eight, mag.fitArticleSize(200, 0, 2, 8, 1, sizes));
        assertEquals(200, sizes[1]);

        // Bookform changes reach the layout; another viewer setting turns the text vertical.
        mag.setFontType(3);
        int[] fonts = new int[8];
        mag.getCompositeBySheetNo(1).getUsedFontNoList(fonts);
        // After setFontType(3), the list of used fonts counts font 3.
        assertTrue(fonts[3] > 0);
        mag.setCharSize(12);
        assertTrue(mag.getSheetCount() != sheets);
        MeCLTables vertical = new MeCLTables();
        vertical.setViewerSetting(VIEW + "1\t0\t1\r\n");
        mag.updateMeCL("0001", 320, 480, vertical);
        // The data row starting with 1 turns the text vertical, reported as direction 1.
        assertEquals(1, mag.getDirection());

        // Licence calls: the stand-in refuses them.
        assertNull(mag.decodeTimedProductKey("key"));
        assertNull(mag.encodeMCMagazineUID("uid"));
        mag.finalizeMeCL();
    }
}
