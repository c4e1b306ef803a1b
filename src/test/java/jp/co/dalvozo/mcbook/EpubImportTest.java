package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * EPUB import as a host app runs it: MCBookCacheManager.createCache (EPUBPreparationTask, then
 * EPUBConverter with the import stand-in) into files/mor_cache/&lt;content id&gt;.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubImportTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private int createCache(TinyEpub epub, String id) throws Exception {
		File file = epub.writeTo(new File(context.getCacheDir(), id + ".epub"));
		final int[] result = { -1 };
		new MCBookCacheManager(context).createCache(Uri.fromFile(file), id, r -> result[0] = r);
		for (int i = 0; i < 600 && result[0] == -1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	private File bookDir(String id) {
		return new File(context.getFilesDir(), "mor_cache/" + id);
	}

	private static String read(File dir, String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_16LE);
	}

	/** Rows of a .tbl keyed by their first column. */
	private static Map<String, String[]> rows(File dir, String path) throws Exception {
		Map<String, String[]> rows = new HashMap<>();
		for (String line : read(dir, path).replace("\uFEFF", "").split("\r\n")) {
			String[] cols = line.split("\t", -1);
			rows.put(cols[0], cols);
		}
		return rows;
	}

	/** The drawn text from a byte position of aText.dat on, markup and breaks left out. */
	private static String textAt(String aText, int pos) {
		return aText.substring(pos / 2).replaceAll("<[^>]*>|\n", "");
	}

	@Test
	public void convertsEpub2AndEpub3IntoTheCache() throws Exception {
		for (int version : new int[] { 2, 3 }) {
			String id = "book" + version;
			assertEquals(MCBookCacheManager.SUCCESS, createCache(new TinyEpub(version), id));
			File dir = bookDir(id);
			assertEquals(2, PreparationUtils.readCacheStatus(context, dir));
			assertFalse(new File(dir, "tmp").exists());

			assertEquals("0001", rows(dir, "contents.tbl").get(TinyEpub.TITLE)[1]);
			String[] info = rows(dir, "bookInfo.tbl").get(TinyEpub.TITLE);
			assertEquals(TinyEpub.AUTHOR, info[2]);
			assertEquals(TinyEpub.PUBLISHER, info[6]);

			byte[] bytes = Files.readAllBytes(new File(dir, "0001/Text/aText.dat").toPath());
			assertEquals((byte) 0xFF, bytes[0]);
			assertEquals((byte) 0xFE, bytes[1]);
			String aText = new String(bytes, StandardCharsets.UTF_16LE);
			assertTrue(aText.indexOf("Chapter One") < aText.indexOf("the section"));
			assertTrue(aText.indexOf("the section") < aText.indexOf("Chapter Two"));
			assertTrue(aText.indexOf("Chapter Two") < aText.indexOf("Last words."));

			// TOC and anchors: byte positions into aText.dat that land on the headings.
			Map<String, String[]> toc = rows(dir, "0001/Info/link_m.tbl");
			assertEquals("Chapter One", toc.get("OEBPS/ch1.xhtml")[2]);
			assertTrue(textAt(aText, Integer.parseInt(toc.get("OEBPS/ch1.xhtml")[1])).startsWith("Chapter One"));
			assertEquals("Section", toc.get("OEBPS/ch2.xhtml_sec")[2]);
			assertTrue(textAt(aText, Integer.parseInt(toc.get("OEBPS/ch2.xhtml_sec")[1])).startsWith("Section"));
			Map<String, String[]> anchors = rows(dir, "0001/Info/link_h.tbl");
			assertTrue(textAt(aText, Integer.parseInt(anchors.get("OEBPS/ch2.xhtml_sec")[1])).startsWith("Section"));
			assertTrue(textAt(aText, Integer.parseInt(anchors.get("OEBPS/ch1.xhtml_c1")[1])).startsWith("Chapter One"));
			assertTrue(aText.contains("#OEBPS/ch2.xhtml_sec"));

			assertEquals("OEBPS/images/dot.png", rows(dir, "0001/Image/image.tbl").get("0001.png")[1]);
			assertArrayEquals(new TinyEpub(version).files.get("OEBPS/images/dot.png"),
					Files.readAllBytes(new File(dir, "0001/Image/0001.png").toPath()));

			for (String table : new String[] { "viewSetting.tbl", "formSetting.tbl", "compSetting.tbl",
					"paragStyle.tbl", "charStyle.tbl", "epubCompatibility.tbl", "fontAlias.tbl" }) {
				assertTrue(table, new File(dir, table).isFile());
			}
			// The EPUB 3 book is right-to-left: its view setting says vertical.
			assertEquals(version == 3 ? "1" : "0", read(dir, "viewSetting.tbl").split("\r\n")[2].split("\t")[0]);
		}
	}

	@Test
	public void refusesBrokenEpubs() throws Exception {
		assertEquals(MCBookCacheManager.ERROR_INVALID_CONTENT,
				createCache(new TinyEpub(2).put("mimetype", "application/zip"), "badmime"));
		assertEquals(MCBookCacheManager.ERROR_INVALID_CONTENT, createCache(new TinyEpub(3).put(
				"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
						+ "<rootfiles/></container>"), "norootfile"));
		assertEquals(MCBookCacheManager.ERROR_FILE_IO,
				createCache(new TinyEpub(2).remove("OEBPS/ch2.xhtml"), "nospinedoc"));
		for (String id : new String[] { "badmime", "norootfile", "nospinedoc" }) {
			assertEquals(-1, PreparationUtils.readCacheStatus(context, bookDir(id)));
			assertFalse(new File(bookDir(id), "tmp").exists());
		}
	}
}
