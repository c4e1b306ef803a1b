/*
 * Converts one EPUB, described by an EPUBData holding its content URI and output directories, into
 * MCC book output through a fixed chain of steps run by doConvert. It first checks the input file
 * and rewrites the root, book and melt directory paths so each ends in a slash. It then validates
 * the mimetype, packs the book, analyzes the container, package content and table of contents, and
 * imports pages and fonts through MccBookImporter between openBook and closeBook. Each step stores
 * its result in the shared EPUBData, which later steps and the helper classes read back through
 * getEpubData and getMccWrapper. A volatile cancel flag is checked before each step, and once
 * conversion starts a non-empty melt directory is deleted in a finally block.
 */
package jp.co.dalvozo.epub;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import jp.co.dalvozo.mccimportepub.MCCImportEPUBErrorInfo;

public class EPUBConverter {

	/**
	 * Passed to MccBookImporter only when the book is packed, so these must be set before
	 * doConvert; ttsForced is forwarded as the TTS fallback flag.
	 */
	private boolean ttsEnabled = true;
	private boolean ttsForced = false;
	/**
	 * Only ever forces the parsed metadata flag to true; false leaves whatever the content parser
	 * produced.
	 */
	private boolean ebpajCompatible = false;
	private String userId = null;

	/**
	 * Volatile so a doCancel from another thread is seen by the converting thread. Only the
	 * constructor sets it to false, so once cancelled an instance stays cancelled.
	 */
	private volatile boolean cancelled;
	private MCCImportEPUBErrorInfo[] mccErrorInfos = null;
	private ArrayList<String> errorInfoFilePaths = null;

	/**
	 * Both stay null until doConvert reaches them, so helpers that call the getters before then
	 * see null.
	 */
	private EPUBData epubData;
	private MccBookImporter mccWrapper;

	/**
	 * Passes the context to DisplayInfo through a static method, so it is set before any
	 * conversion runs.
	 */
	public EPUBConverter(Context context) {
		DisplayInfo.setContext(context);

		cancelled = false;

		mccWrapper = null;
		epubData = null;
	}

	/**
	 * The running doConvert finishes its current step and skips the rest; results already stored
	 * in EPUBData stay there, and converted stays false.
	 */
	public void doCancel() {
		cancelled = true;
	}

	/**
	 * Requires a content URI that carries a scheme, since getScheme is compared without a null
	 * check. Setup problems are thrown as exceptions whose messages begin with "Invalid argument",
	 * and any step failure is rethrown after the melt directory cleanup.
	 */
	public void doConvert(EPUBData epubData) throws Exception {
		if (!isTaskCancelled()) {
			Exception exception = null;
			try {
				URI contentUri = epubData.getContentUri();
				// The base URI is static in EPUBFileUtil, so it is reset on every run; only file
				// URIs clear it, and that is what enables the local-file checks below.
				if (!contentUri.getScheme().equals("file")) {
					EPUBFileUtil.setBaseUri(contentUri);
				} else {
					EPUBFileUtil.setBaseUri((URI)null);
				}

				if (!isTaskCancelled()) {
					String contentPath = contentUri.getPath();
					if (EPUBFileUtil.getBaseUri() == null) {
						if (contentPath == null || contentPath.length() == 0) {
							throw new Exception(String.format("Invalid argument. - [%s]", "EPUB file is null."));
						}

						File contentFile = new File(contentPath);
						if (!contentFile.exists()) {
							throw new Exception(String.format("Invalid argument. - [%s]", "EPUB file is not exist. [" + contentPath + "]"));
						}
						if (!contentFile.isFile() || !contentFile.canRead()) {
							throw new Exception(String.format("Invalid argument. - [%s]", "EPUB file can not read. [" + contentPath + "]"));
						}
					}

					String convRootDir = epubData.getConvRootDir();
					if (convRootDir == null || convRootDir.length() == 0) {
						throw new Exception(String.format("Invalid argument. - [%s]", "Dest path is null."));
					} else {
						// The trailing slash matters because later paths are built by plain string
						// concatenation, such as the book directory plus "tmp/".
						if (!convRootDir.endsWith("/")) {
							convRootDir += "/";
						}

						File convRootDirFile = new File(convRootDir);
						// An existing directory must be writable, and a missing one is created
						// together with any missing parents.
						if (convRootDirFile.exists()) {
							if (convRootDirFile.isFile()) {
								throw new Exception(String.format("Invalid argument. - [%s]", "Dest path is not directory. [" + convRootDir + "]"));
							}
							if (!convRootDirFile.canWrite()) {
								throw new Exception(String.format("Invalid argument. - [%s]", "Dest path can not write. [" + convRootDir + "]"));
							}
						} else {
							if (!convRootDirFile.mkdirs()) {
								throw new Exception(String.format("Invalid argument. - [%s]", "Dest path can not create. [" + convRootDir + "]"));
							}
						}
					}

					epubData.setConvRootDir(convRootDir);

					String convBookDir = epubData.getConvBookDir();
					if (convBookDir == null || convBookDir.length() == 0) {
						convBookDir = convRootDir;
					}

					if (!convBookDir.endsWith("/")) {
						convBookDir += "/";
					}

					epubData.setConvBookDir(convBookDir);

					// Cuts the file name at the first dot, not the last. For example, with content
					// path "/sd/a.b.epub" and book dir "/out/", the name "a.b.epub" becomes "a",
					// giving "/out/a/".
					if (epubData.isBookNameDir()) {
						if (contentPath != null) {
							String bookName = new File(contentPath).getName();
							if (bookName != null) {
								int dotIndex = bookName.indexOf(".");
								if (dotIndex != -1) {
									bookName = bookName.substring(0, dotIndex);
								}

								convBookDir += String.format("%s/", bookName);
							}
						}
					}

					if (!convBookDir.endsWith("/")) {
						convBookDir += "/";
					}

					epubData.setConvBookDir(convBookDir);

					// Remote content gets an empty melt directory, so the finally block deletes
					// nothing for it.
					if (EPUBFileUtil.getBaseUri() != null) {
						epubData.setConvMeltDir("");
					} else {
						String convMeltDir = epubData.getConvMeltDir();
						if (convMeltDir == null || convMeltDir.length() == 0) {
							// The finally block deletes the melt dir recursively, so the default
							// is a tmp directory inside the book directory, not the book directory.
							convMeltDir = convBookDir + "tmp/";
							epubData.setConvMeltDir(convMeltDir);
						}

						if (!convMeltDir.endsWith("/")) {
							convMeltDir = convMeltDir + "/";
						}

						epubData.setConvMeltDir(convMeltDir);
					}
				}

				// Assigned only after the directories are normalized, so the helpers constructed
				// below with this converter read the final paths.
				this.epubData = epubData;

				if (!isTaskCancelled()) {
					if (!isTaskCancelled()) {
						String contentPath = epubData.getContentUri().getPath();

						{
							// Runs before anything is packed; an exception here aborts the run
							// before MccBookImporter is created.
							MimetypeValidator validator = new MimetypeValidator(this);
							validator.validate(contentPath);
						}

						if (!isTaskCancelled()) {
							mccWrapper = new MccBookImporter(this);

							mccWrapper.setTtsEnabled(ttsEnabled);
							mccWrapper.setTtsFallback(ttsForced);

							// The static initialize runs before packBook on every conversion.
							MccBookImporter.initialize();
							mccWrapper.packBook();

							if (!isTaskCancelled()) {
								EPUBContainerAnalyzer analyzer = new EPUBContainerAnalyzer(this);
								// The container result supplies the package document path that the
								// content parser needs next.
								EPUBContainerAnalyzer.Container container = analyzer.analyze();

								epubData.setEpubContainerResult(container);

								if (!isTaskCancelled()) {
									EPUBContentAnalyzer parser = new EPUBContentAnalyzer(this);
									String contentPath2 = container.contentPath;
									EPUBContentAnalyzer.Content content = parser.parse(contentPath, contentPath2);
									if (ebpajCompatible) {
										content.metadata.ebpajCompatible = true;
									}

									epubData.setEpubContentResult(content);
								}
							}
						}
					}

					// Because the cancel flag never returns to false, reaching here means every
					// earlier step ran, so the content result is set.
					if (!isTaskCancelled()) {
						if (!isTaskCancelled()) {
							EPUBContentAnalyzer.Content content = epubData.getEpubContentResult();

							int tocType = content.manifest.tocKind;
							String tocFilePath = content.manifest.tocPath;
							String contentDirPath = content.contentPath;

							EPUBTocAnalyzer analyzer = new EPUBTocAnalyzer(this);
							EPUBTocAnalyzer.Toc toc = analyzer.analyze(tocType, tocFilePath);

							epubData.setEpubTocResult(toc);
						}

						if (!isTaskCancelled()) {
							// Needs both the content and the TOC results stored above.
							importMcc();
						}
					}

					if (!isTaskCancelled()) {
						if (!isTaskCancelled()) {
							EPUBContentAnalyzer.Content content = epubData.getEpubContentResult();
							EPUBTocAnalyzer.Toc toc = epubData.getEpubTocResult();

							{
								// The settings zip path is resolved relative to the directory that
								// holds the package document inside the melt directory. For
								// example, melt "/out/a/tmp/" and content path "OEBPS/book.opf"
								// give the directory "/out/a/tmp/OEBPS".
								String mcbookCompositionSetting = content.metadata.mcbookCompositionSetting;
								if (mcbookCompositionSetting != null && mcbookCompositionSetting.length() > 0) {
									String opfPath = ".";

									String contentDirPath = new File(epubData.getConvMeltDir(), content.contentPath).getParent();
									String path = EPUBFileUtil.relativePath(opfPath, contentDirPath, content.metadata.mcbookCompositionSetting);
									mccWrapper.readSettingsZip(path);
								}
							}

							// Tables are written before settings, and the settings write is
							// skipped if a cancel arrives in between.
							mccWrapper.writeTables(content, toc);
							if (!isTaskCancelled()) {
								mccWrapper.writeSettings();
							}
						}
					}

					if (!isTaskCancelled()) {
						epubData.setConverted(true);
					}
				}

				exception = null;
			} catch (Exception e) {
				exception = e;
				throw e;
			} finally {
				// Runs on success, failure and cancel alike, but only for a non-empty path that
				// exists on disk.
				if (epubData.getConvMeltDir() != null && epubData.getConvMeltDir().length() > 0) {
					File mediaDir = new File(epubData.getConvMeltDir());
					if (mediaDir.exists()) {
						EPUBFileUtil.deleteRecursively(mediaDir);
					}
				}

				if (exception == null) {
					isTaskCancelled();
				}
			}
		}
	}

	/**
	 * The isOpen flag makes closeBook run only when openBook returned normally, and it runs even
	 * when a later step throws. Pages are converted before fonts are loaded from the manifest, and
	 * the MCC data is stored only after the V2 settings are written.
	 */
	private void importMcc() throws Exception {
		if (!isTaskCancelled()) {
			Map<String, Integer> deviceFontPathMap = epubData.getDeviceFontPathMap();
			EPUBContentAnalyzer.Content epubContentResult = epubData.getEpubContentResult();

			boolean isOpen = false;
			try {
				if (!isTaskCancelled()) {
					mccWrapper.openBook();
					isOpen = true;
				}

				if (!isTaskCancelled()) {
					// One resolver, built from the caller's device font map, is shared by page
					// conversion and manifest font loading.
					FontResolver fontResolver = new FontResolver(this, deviceFontPathMap);
					if (!isTaskCancelled()) {
						new EpubPageConverter(this, fontResolver).convertPages();
						if (!isTaskCancelled()) {
							fontResolver.loadFromManifest(epubContentResult.manifest, mccWrapper);
							if (!isTaskCancelled()) {
								mccWrapper.writeV2Settings();
								if (!isTaskCancelled()) {
									EPUBMccData epubMccResult = mccWrapper.getMccData();
									epubData.setEpubMccResult(epubMccResult);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (isOpen) {
					mccWrapper.closeBook();
				}
			}
		}
	}

	/**
	 * An href containing a colon is treated as absolute: http, https and file URLs are normalized
	 * and decoded, and other schemes are returned unchanged. Any other href is resolved against
	 * the directory of base. href must not be null, and a null base counts as empty. The method is
	 * static synchronized, so all calls are serialized on the class.
	 */
	public static synchronized String getDocumentPath(String base, String href) throws Exception {
		if (base == null) {
			base = "";
		}

		int colonIndex = href.indexOf(':');
		if (colonIndex >= 0) {
			if (href.startsWith("http://") || href.startsWith("https://") || href.startsWith("file://")) {
				URL url = new URL(href);

				// Rebuilding the URI drops the user info and fragment of the URL. Decoding
				// happens after normalizing, so "%20" comes back as a space.
				URI uri = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
				// The plus sign is escaped first so URLDecoder keeps it literal. For example,
				// "a+b.html" becomes "a%2Bb.html" and then decodes back to "a+b.html" instead of
				// "a b.html".
				href = URLDecoder.decode(uri.normalize().toString().replace("+", "%2B"), "UTF-8");
			} else if (href.startsWith("audio:")) {
			}
		} else {
			// Trims base to its directory, so "OEBPS/ch1.xhtml" becomes "OEBPS/"; a base without a
			// slash is used whole.
			int index = base.lastIndexOf('/');
			if (index >= 0) {
				base = base.substring(0, index + 1);
			}

			href = EPUBFileUtil.relativePath(".", base, href);
		}

		return href;
	}

	/**
	 * dateTime is epoch milliseconds, which DateFormat accepts as a Number. A new formatter is
	 * built on each call, and an invalid pattern throws IllegalArgumentException.
	 */
	public static synchronized String getDateStr(long dateTime, String dateFormat) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		String dateStr = dateFormatter.format(dateTime);
		return dateStr;
	}

	public void notifyProgress(int max, Object infos) {
		if (cancelled) {
		}
	}

	public void notifyProgressInfo(String progressInfo) {
		notifyProgress(0, "→" + progressInfo);
	}

	/**
	 * Helper classes constructed with this converter can poll the same flag.
	 */
	public boolean isTaskCancelled() {
		return cancelled;
	}

	public EPUBData getEpubData() {
		return epubData;
	}

	public MccBookImporter getMccWrapper() {
		return mccWrapper;
	}

	public void setTTSEnabled(boolean val) {
		this.ttsEnabled = val;
	}

	public void setTTSForced(boolean val) {
		this.ttsForced = val;
	}

	public void setEBPAJCompatible(boolean val) {
		this.ebpajCompatible = val;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	public MCCImportEPUBErrorInfo[] getErrorInfos() {
		return mccErrorInfos;
	}

	public ArrayList<String> getErrorInfoFilePathList() {
		return errorInfoFilePaths;
	}

}
