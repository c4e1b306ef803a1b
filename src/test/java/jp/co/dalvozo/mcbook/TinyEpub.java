/*
 * Builds the book entry by entry in its constructor and keeps the entries in an insertion-ordered
 * map. put and remove edit the map by path, and each returns this so calls can be chained. Callers
 * such as StartupTest.mcc also edit the map directly. writeTo writes the entries to a zip in map
 * order; mimetype stays first only while it is never removed and put back, because a re-added key
 * goes last.
 */
package jp.co.dalvozo.mcbook;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * A tiny two-chapter EPUB made in code: EPUB 2 (OPF + NCX) or EPUB 3 (OPF + NAV, right-to-left),
 * a heading per chapter, a link from chapter 1 to an anchor in chapter 2, a 2x3 PNG and a
 * stylesheet. Entries can be replaced or dropped before writing.
 */
final class TinyEpub {
	static final String TITLE = "Tiny Book";
	static final String AUTHOR = "A. Writer";
	static final String PUBLISHER = "Small Press";

	final Map<String, byte[]> files = new LinkedHashMap<>();

	TinyEpub(int version) throws IOException {
		// Any version other than 3 gives the EPUB 2 form.
		boolean v3 = version == 3;
		put("mimetype", "application/epub+zip");
		put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
				+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
				+ "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		// The manifest gets a nav item for EPUB 3 or an NCX item for EPUB 2; the spine is
		// right-to-left for EPUB 3, while for EPUB 2 it names the NCX as its table of contents.
		put("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + (v3 ? "3.0" : "2.0") + "\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">tiny-1</dc:identifier>"
				+ "<dc:title>" + TITLE + "</dc:title><dc:creator>" + AUTHOR + "</dc:creator>"
				+ "<dc:publisher>" + PUBLISHER + "</dc:publisher><dc:language>en</dc:language></metadata><manifest>"
				+ (v3 ? "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
						: "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>")
				+ "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
				+ "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>"
				+ "<item id=\"dot\" href=\"images/dot.png\" media-type=\"image/png\"/></manifest>"
				+ (v3 ? "<spine page-progression-direction=\"rtl\">" : "<spine toc=\"ncx\">")
				+ "<itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>");
		if (v3) {
			// Both tables of contents point their second entry at the same ch2.xhtml#sec anchor.
			put("OEBPS/nav.xhtml", page("Contents", "<nav epub:type=\"toc\"><ol>"
					+ "<li><a href=\"ch1.xhtml\">Chapter One</a></li>"
					+ "<li><a href=\"ch2.xhtml#sec\">Section</a></li></ol></nav>"));
		} else {
			put("OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
					+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
					+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Section</text></navLabel><content src=\"ch2.xhtml#sec\"/></navPoint>"
					+ "</navMap></ncx>");
		}
		// The link and the image path are relative to OEBPS and resolve to the ch2 heading with id
		// "sec" and to the PNG added below.
		put("OEBPS/ch1.xhtml", page("One", "<h1 id=\"c1\">Chapter One</h1>\n"
				+ "<p>See <a href=\"ch2.xhtml#sec\">the section</a>.</p>\n<p><img src=\"images/dot.png\" alt=\"dot\"/></p>"));
		put("OEBPS/ch2.xhtml", page("Two", "<h1>Chapter Two</h1>\n<h2 id=\"sec\">Section</h2>\n<p>Last words.</p>"));
		put("OEBPS/style.css", "body { font-size: 12pt; line-height: 1.5 }\nh1 { font-size: 1.5em; font-family: serif }\n");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new BufferedImage starts with all pixels zero, so the image is a black 2x3 PNG; it is
		// added as bytes, not through put.
		ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		files.put("OEBPS/images/dot.png", png.toByteArray());
	}

	/**
	 * The title and body go into the page without escaping, so callers must pass well-formed
	 * XHTML.
	 */
	private static String page(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" "
				+ "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>" + title + "</title>"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head>\n<body>\n" + body + "\n</body></html>";
	}

	TinyEpub put(String name, String text) {
		files.put(name, text.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	TinyEpub remove(String name) {
		files.remove(name);
		return this;
	}

	/** Writes the EPUB, mimetype first and stored uncompressed. */
	File writeTo(File file) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				ZipEntry entry = new ZipEntry(e.getKey());
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream rejects it. Every other entry uses the default DEFLATED method.
				if (e.getKey().equals("mimetype")) {
					CRC32 crc = new CRC32();
					crc.update(e.getValue());
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(e.getValue().length);
					entry.setCrc(crc.getValue());
				}
				zip.putNextEntry(entry);
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		return file;
	}
}
