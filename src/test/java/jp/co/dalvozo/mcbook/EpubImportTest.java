package jp.co.dalvozo.mcbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import jp.co.dalvozo.epub.EPUBConverter;
import jp.co.dalvozo.epub.EPUBData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * EPUB import as a host app runs it: MCBookCacheManager.createCache (EPUBPreparationTask, then
 * EPUBConverter with the import stand-in) or the viewer's step 3 (FilePreparationTask) into
 * files/mor_cache/&lt;content id&gt;; the .mcc path of step 3.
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
			if (version == 2) {
				assertEquals(MCBookCacheManager.SUCCESS, createCache(new TinyEpub(version), id));
			} else {
				// The viewer's step 3 converts the book before the engine opens it.
				assertTrue(untilStep4(BehindCheck.epub(version), id).messageHandler.hasMessages(4));
			}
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

			for (String table : new String[] { "Fonts/font.tbl", "viewSetting.tbl", "formSetting.tbl", "compSetting.tbl",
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

	@Test
	public void createCacheAgainFindsTheConvertedBook() throws Exception {
		assertEquals(MCBookCacheManager.SUCCESS, createCache(new TinyEpub(3), "twice"));
		assertEquals(MCBookCacheManager.SUCCESS_EXISTS, createCache(new TinyEpub(3), "twice"));
		assertEquals(2, PreparationUtils.readCacheStatus(context, bookDir("twice")));
	}

	/** A book of many chapters, so that its conversion runs long enough to be cancelled. */
	private static TinyEpub longEpub() throws Exception {
		TinyEpub epub = new TinyEpub(2);
		StringBuilder items = new StringBuilder();
		StringBuilder refs = new StringBuilder();
		StringBuilder page = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			page.append("<p>Paragraph ").append(i).append(" of a long chapter.</p>");
		}
		for (int i = 0; i < 300; i++) {
			items.append("<item id=\"x" + i + "\" href=\"x" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
			refs.append("<itemref idref=\"x" + i + "\"/>");
			epub.put("OEBPS/x" + i + ".xhtml", text(epub, "OEBPS/ch2.xhtml").replace("<p>Last words.</p>", page));
		}
		return epub.put("OEBPS/content.opf", text(epub, "OEBPS/content.opf")
				.replace("</manifest>", items + "</manifest>").replace("</spine>", refs + "</spine>"));
	}

	private static String text(TinyEpub epub, String name) {
		return new String(epub.files.get(name), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the file is there (the conversion has begun). */
	private static void waitFor(File file) throws Exception {
		for (int i = 0; i < 6000 && !file.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(file.exists());
	}

	@Test
	public void cancelStopsTheConversion() throws Exception {
		// Through MCBookCacheManager: the listener hears 200.
		File book = longEpub().writeTo(new File(context.getCacheDir(), "long.epub"));
		final int[] result = { -1 };
		MCBookCacheManager manager = new MCBookCacheManager(context);
		manager.createCache(Uri.fromFile(book), "stop", r -> result[0] = r);
		waitFor(new File(bookDir("stop"), "tmp"));
		manager.cancel();
		for (int i = 0; i < 600 && result[0] == -1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(MCBookCacheManager.CANCELLED, result[0]);

		// Through the viewer's step 3: the user leaves with the back key while the book converts.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				BehindCheck.intent(book, "back", false)).setup();
		MainActivity activity = controller.get();
		waitFor(new File(bookDir("back"), "tmp"));
		AsyncTask<?, ?, ?> task = activity.fileTask;
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		controller.pause();
		assertTrue(task.isCancelled());
		for (int i = 0; i < 600 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());

		for (String id : new String[] { "stop", "back" }) {
			assertEquals(-1, PreparationUtils.readCacheStatus(context, bookDir(id)));
			assertFalse(new File(bookDir(id), "tmp").exists());
			// Stopped before the tables: nothing of a converted book is left.
			assertFalse(new File(bookDir(id), "contents.tbl").exists());
		}
	}

	/** The viewer started on the book and run until step 4 is due or an error sets its result. */
	private static MainActivity untilStep4(File book, String id) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, BehindCheck.intent(book, id, false)).setup().get();
		for (int i = 0; i < 6000 && !activity.messageHandler.hasMessages(4) && shadowOf(activity).getResultCode() == 0; i++) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		return activity;
	}

	/** The converted book as a .mcc zip, cachecheck.dat left out, extra entries added last. */
	private File mcc(String name, String... extra) throws Exception {
		File dir = bookDir("source");
		File file = new File(context.getCacheDir(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Path path : (Iterable<Path>) Files.walk(dir.toPath()).filter(Files::isRegularFile)::iterator) {
				String entry = dir.toPath().relativize(path).toString();
				if (!entry.equals("cachecheck.dat")) {
					zip.putNextEntry(new ZipEntry(entry));
					zip.write(Files.readAllBytes(path));
				}
			}
			for (String entry : extra) {
				zip.putNextEntry(new ZipEntry(entry));
			}
		}
		return file;
	}

	@Test
	public void theViewerExtractsAnMcc() throws Exception {
		assertEquals(MCBookCacheManager.SUCCESS, createCache(new TinyEpub(2), "source"));
		// Step 3 tries the .mcc as an EPUB, then extracts the entries the engine opens with.
		MainActivity activity = untilStep4(mcc("book.mcc", "extra/note.txt"), "mcc");
		File dir = bookDir("mcc");
		assertEquals(0, PreparationUtils.readCacheStatus(context, dir));
		for (String path : new String[] { "contents.tbl", "bookInfo.tbl", "0001/Text/aText.dat", "0001/Info/link_m.tbl",
				"0001/Info/link_h.tbl", "Fonts/font.tbl" }) {
			assertArrayEquals(path, Files.readAllBytes(new File(bookDir("source"), path).toPath()),
					Files.readAllBytes(new File(dir, path).toPath()));
		}
		assertFalse(new File(dir, "0001/Image/0001.png").exists());
		assertFalse(new File(dir, "extra/note.txt").exists());

		// Behind the licence check, step 8 extracts the rest.
		activity.messageHandler.removeMessages(4);
		BehindCheck.openEngine(activity);
		BehindCheck.settle();
		assertEquals(1, PreparationUtils.readCacheStatus(context, dir));
		assertTrue(new File(dir, "0001/Image/0001.png").exists());

		// An entry escaping the cache directory refuses the book: 201, the viewer's 102.
		activity = untilStep4(mcc("escape.mcc", "../escaped.txt"), "escape");
		assertFalse(activity.messageHandler.hasMessages(4));
		assertEquals(102, shadowOf(activity).getResultCode());
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		assertEquals(-1, PreparationUtils.readCacheStatus(context, bookDir("escape")));
	}

	private static byte[] image(int width, int height, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	@Test
	public void parserRules() throws Exception {
		TinyEpub epub = new TinyEpub(3);
		// OPF metadata: entities, language, the EBPAJ guide; a NAV and an NCX: the NAV item wins.
		epub.put("OEBPS/content.opf", text(epub, "OEBPS/content.opf")
				.replace("<dc:title>" + TinyEpub.TITLE, "<dc:title>Tom&nbsp;&amp;&nbsp;Jerry")
				.replace("<dc:language>en", "<meta property=\"ebpaj:guide-version\">1.1</meta><dc:language>ja")
				.replace("<spine ", "<spine toc=\"ncx\" ")
				.replace("</manifest>", "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>")
				// A spine item that is no page and whose fallback is missing is left out.
				.replace("media-type=\"image/png\"/>", "media-type=\"image/png\" fallback=\"gone\"/>")
				.replace("</spine>", "<itemref idref=\"dot\"/></spine>"));
		epub.put("OEBPS/toc.ncx", text(new TinyEpub(2), "OEBPS/toc.ncx").replace("Chapter One", "NCX label"));
		// CSS: an @import (with a cycle back), and a rule inside a comment in <style>.
		epub.put("OEBPS/style.css", "@import url(\"sub/more.css\");");
		epub.put("OEBPS/sub/more.css", "@import \"../style.css\";\nh1 { font-size: 1.5em }");
		epub.put("OEBPS/ch2.xhtml", text(epub, "OEBPS/ch2.xhtml")
				.replace("</head>", "<style type=\"text/css\"><!-- h2 { font-size: 2em } --></style></head>")
				.replace("Last words.", "Last&nbsp;words&hellip; <img src=\"images/a.jpg\"/><img src=\"images/c.gif\"/>"));
		// Image sizes: PNG and JPEG from their headers, GIF decoded.
		epub.files.put("OEBPS/images/a.jpg", image(5, 4, "jpg"));
		epub.files.put("OEBPS/images/c.gif", image(7, 6, "gif"));
		assertEquals(MCBookCacheManager.SUCCESS, createCache(epub, "rules"));
		File dir = bookDir("rules");

		assertTrue(rows(dir, "contents.tbl").containsKey("Tom\u00A0&\u00A0Jerry"));
		// Japanese, EBPAJ guide.
		assertEquals("0\t1", read(dir, "compSetting.tbl").split("\r\n")[2]);
		assertEquals("1", read(dir, "epubCompatibility.tbl").split("\r\n")[2]);
		Map<String, String[]> toc = rows(dir, "0001/Info/link_m.tbl");
		assertEquals("Chapter One", toc.get("OEBPS/ch1.xhtml")[2]);
		Map<String, String[]> styles = rows(dir, "paragStyle.tbl");
		assertEquals("150", styles.get("H1")[1]);
		assertEquals("200", styles.get("H2")[1]);

		String aText = read(dir, "0001/Text/aText.dat");
		assertTrue(aText.contains("Last\u00A0words\u2026"));
		for (String image : new String[] { "dot.png\" WIDTH=\"2\" HEIGHT=\"3", "a.jpg\" WIDTH=\"5\" HEIGHT=\"4",
				"c.gif\" WIDTH=\"7\" HEIGHT=\"6" }) {
			assertTrue(image, aText.contains("<IMG SRC=\"OEBPS/images/" + image + "\" />"));
		}

		// With no melt directory set, the converter unpacks into one it deletes, not the book's
		// (by default named after the file).
		EPUBData data = new EPUBData();
		data.setContentUri(new File(context.getCacheDir(), "rules.epub").toURI());
		data.setConvRootDir(bookDir("nomelt").getPath());
		new EPUBConverter(context).doConvert(data);
		assertTrue(data.isConverted());
		File converted = new File(bookDir("nomelt"), "rules");
		assertEquals(aText, read(converted, "0001/Text/aText.dat"));
		assertFalse(new File(converted, "tmp").exists());
	}
}
