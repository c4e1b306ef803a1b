package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UTFDataFormatException;
import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.dalvozo.epub.EPUBConverter;
import jp.co.dalvozo.epub.EPUBData;

/**
 * Prepares a book in a per-book cache directory on a background thread, by EPUB conversion or by
 * reading a zip and decoding its encoded entries. Result codes: 0 done, 200 cancelled, 201 cannot
 * convert or bad entry name, 202 cache directory not created, 203 file or I/O error, 204 device
 * full.
 */
final class FilePreparationTask extends AsyncTask<Object, Object, Integer> {

	/**
	 * This is the listener that is called when the preparation finishes.
	 */
	OnCompletionListener listener;
	/**
	 * This is the app context.
	 */
	private Context context = null;
	/**
	 * This is the MECL library wrapper.
	 */
	private MeCLWrapper meclWrapper;
	/**
	 * Whether the EPUB should be converted.
	 */
	private boolean convertEpub = false;
	/**
	 * This is the EPUB converter.
	 */
	private EPUBConverter epubConverter = null;
	/**
	 * This is the book content URI.
	 */
	private Uri contentUri;
	/**
	 * This is the book cache directory.
	 */
	private File targetDir;
	/**
	 * This is the book filename in the cache directory.
	 */
	private String fileName;

	/* Patterns for targeting all files */
	private static final String[] bookFilePatterns = {
		"^\\d{4}/Audio/audio.tbl",
		"^\\d{4}/Html/html_files.tbl",
		"^\\d{4}/Html/html.tbl",
		"^\\d{4}/Sound/sound.tbl",
		"^\\d{4}/Info/.+",
		"^\\d{4}/Text/.+",
		"Fonts/font.tbl",
		"[^/]+"
	};

	/* Patterns for targeting encoded files */
	private static final String[] encodedFilePatterns = {
		"^\\d{4}/Audio/.+\\.dat[_]*",
		"^\\d{4}/Audio/.+\\.da2",
		"^\\d{4}/Html/.+\\.dat[_]*",
		"^\\d{4}/Html/.+\\.da2",
		"^\\d{4}/Sound/.+\\.dat[_]*",
		"^\\d{4}/Sound/.+\\.da2"
	};

	/* Patterns for audio files copied to the temporary directory */
	private static final String[] audioFilePatterns = {
		"^\\d{4}/Audio/.+"
	};

	/**
	 * Creates a task that prepares the given book content in the target directory.
	 */
	public FilePreparationTask(Context context, MeCLWrapper meclWrapper, Uri contentUri, File targetDir, String fileName) {
		super();

		this.context = context;
		this.contentUri = contentUri;
		this.targetDir = targetDir;
		this.fileName = fileName;
		this.meclWrapper = meclWrapper;

		// Created in the constructor; its stage checks also see this task's cancel, so a cancel
		// stops a conversion that is running.
		epubConverter = new EPUBConverter(context) {
			@Override
			public boolean isTaskCancelled() {
				return super.isTaskCancelled() || FilePreparationTask.this.isCancelled();
			}
		};
	}

	/**
	 * Sets whether the epub should be converted during running the file preparation task.
	 */
	public final void setConvertEpub(boolean convertEpub) {
		this.convertEpub = convertEpub;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * AsyncTask runs this instead of onPostExecute after a cancel, so the listener gets no result
	 * for a cancelled task.
	 */
	@Override
	protected final void onCancelled() {
		if (epubConverter != null) {
			epubConverter.doCancel();
		}
		super.onCancelled();
	}

	@Override
	protected final Integer doInBackground(Object... params) {
		return prepareBook();
	}

	/**
	 * Runs on the UI thread with the code returned by prepareBook.
	 */
	@Override
	protected final void onPostExecute(Integer result) {
		super.onPostExecute(result);

		if (listener != null) {
			listener.onCompletion(this, result);
		}
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		super.onProgressUpdate((String[])values);
	}

	/**
	 * Cancellation is checked before the cache directory, before the cache status and after each
	 * step that writes. Cache status written: 2 after conversion, 0 after the EPUB zip pass, 1
	 * after plain extraction.
	 */
	private Integer prepareBook() {
		int result = 0;
		if (this.isCancelled()) {
			/* When task is cancelled. */
			return 200;
		}

		File targetRootDir = new File(targetDir.getAbsolutePath(), fileName);
		if (!PreparationUtils.prepareCacheDirectory(targetRootDir)) {
			/* Failed to create cache directory of the book */
			return 202;
		}

		if (this.isCancelled()) {
			/* When task is cancelled. */
			return 200;
		}

		int cacheStatus = PreparationUtils.readCacheStatus(context, targetRootDir);
		if (convertEpub) {
			// Any status other than -1 counts as prepared, whichever route wrote it.
			if (cacheStatus != -1) {
				/* Already prepared */
				return 0;
			}

			if (ViewerUtils.isInitialized()) {
				/* Convert and decode EPUB */
				try {
					EPUBData data = new EPUBData();

					// The Android Uri is parsed again as a java.net.URI. A syntax error lands in
					// the catch below and is handled like a failed conversion.
					data.setContentUri(new URI(this.contentUri.toString()));
					data.setConvRootDir(targetRootDir.getAbsolutePath());
					data.setConvBookDir(null);
					data.setBookNameDir(false);
					File convMeltDir = new File(targetRootDir.getAbsolutePath(), "tmp");
					data.setConvMeltDir(convMeltDir.getPath());

					epubConverter.doConvert(data);

					// Status 2 is written only when the converter reports success; otherwise
					// control falls through to the zip pass.
					if (data.isConverted()) {
						result = PreparationUtils.writeCacheStatus(context, targetRootDir, 2);

						if (result != 0) {
							return result;
						} else if (isCancelled()) {
							/* When task is cancelled. */
							return 200;
						} else {
							return 0;
						}
					}
				} catch (Exception e) {
				} catch (UnsatisfiedLinkError e) {
				}

				if (isCancelled()) {
					/* When task is cancelled. */
					return 200;
				}

				// Cleared so that a later cancel no longer reaches a converter that has already
				// finished.
				epubConverter = null;

				// The zip pass opens contentUri.getPath() with a FileInputStream, so only file
				// URIs can fall back to it. When ViewerUtils is not initialized, no conversion is
				// tried and the zip pass runs directly.
				if (!this.contentUri.getScheme().equals("file")) {
					/* Cannot convert to MCBook */
					return 201;
				}
			}
		} else {
			// Status 2 means the cache already holds converted output. Audio files are copied
			// again into Temporary under their original names instead of reading the archive.
			if (cacheStatus == 2) {
				/* Already converted and decoded */
				Pattern pattern = PreparationUtils.buildAlternationPattern(audioFilePatterns);

				ArrayList<String> fileList = new ArrayList<String>();
				ViewerUtils.collectFilePaths(targetRootDir, fileList);

				// Relative paths use '/'. For example, root /c/book and file
				// /c/book/0001/Audio/a.dat give "0001/Audio/a.dat".
				URI rootUri = targetRootDir.toURI();
				int count = fileList.size();
				for (int i = 0; i < count; i++) {
					File file = new File(fileList.get(i));
					URI uri = rootUri.relativize(file.toURI());
					String path = uri.getPath();

					Matcher matcher = pattern.matcher(path);
					// find() plus the equality check means the first match has to span the whole
					// path; a path matched only in part is skipped.
					if (!matcher.find()) {
						continue;
					} else if (!path.equals(matcher.group())) {
						continue;
					}

					String[] regi = path.split("/");
					// Needs at least folder, subfolder and name. For example, "0001/Audio/a.dat"
					// splits into 3 parts; shorter paths have no dir1/dir2.
					if (regi.length <= 2) {
						continue;
					}

					String dir1 = regi[0];
					String dir2 = regi[1];

					file = new File(path);
					String fileName = file.getName();

					/* Convert encrypted filename to unencrypted filename */
					String origName = meclWrapper.getOriginalName(dir1, dir2, fileName);
					// Names the wrapper cannot map give null or empty, and that file is not
					// copied.
					if (TextUtils.isEmpty(origName)) {
						continue;
					}

					File destDir = new File(targetRootDir, dir1);
					destDir = new File(destDir, dir2);

					File destFile = new File(destDir, origName);

					File dir = destFile.getParentFile();
					dir.mkdirs();

					String destPath = destFile.getPath();

					File srcFile = new File(fileList.get(i));

					// Temporary dir
					dir = new File(targetRootDir, "Temporary");
					dir = new File(dir, dir1);
					dir = new File(dir, dir2);
					destFile = new File(dir, origName);

					ViewerUtils.copyFile(srcFile, destFile);
				}

				return 0;
			}
		}

		Pattern allPattern = null;
		if (convertEpub) {
			allPattern = PreparationUtils.buildAlternationPattern(bookFilePatterns);
		}
		Pattern encodePattern = PreparationUtils.buildAlternationPattern(encodedFilePatterns);

		ZipInputStream zis = null;
		FileOutputStream fileos = null;
		RandomAccessFile file = null;

		String origName = null;
		String path = null;
		// One 1024-byte buffer is reused for every entry copy.
		byte[] buf = new byte[1024];
		byte[] data = buf;
		Matcher matcher = null;
		String fileName = "";
		String[] regi = null;
		File dir = null;

		try {
			zis = new ZipInputStream(new FileInputStream(contentUri.getPath()));

			for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {
				File filename = new File(targetRootDir, ze.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" refuses the
				// book (201) instead of being written beside the cache.
				if (!isWithinDirectory(targetRootDir, filename)) {
					/* Entry resolves outside the cache directory */
					return 201;
				}
				dir = filename.getParentFile();
				if (dir != null) {
					dir.mkdirs();
				}

				if (!ze.isDirectory()) {
					path = ze.getName();

					if (convertEpub) {
						// In EPUB mode only entries matching bookFilePatterns are written; the
						// others are skipped without decoding.
						matcher = allPattern.matcher(path);
						if (!matcher.find()) {
							/* Does not convert this file */
							continue;
						} else if (!path.equals(matcher.group())) {
							/* Does not convert this file */
							continue;
						}
					} else {
						matcher = encodePattern.matcher(path);
						// An entry is decoded only when its whole path matches an encoded pattern.
						// Other entries fall through to the plain copy below.
						if (matcher.find() && path.equals(matcher.group())) {
							/* Encoded audio, HTML or sound file */
							/* Decode this file */
							regi = path.split("/");
							if (regi.length > 2) {
								String dir1 = regi[0];
								String dir2 = regi[1];

								File entryFile = new File(path);
								fileName = entryFile.getName();

								/* Convert encrypted filename to unencrypted filename */
								origName = meclWrapper.getOriginalName(dir1, dir2, fileName);
								if (!TextUtils.isEmpty(origName)) {
									dir = new File(targetRootDir, "Temporary");
									dir = new File(dir, dir1);
									dir = new File(dir, dir2);
									filename = new File(dir, origName);
									// The final name comes from the wrapper, so the resulting path
									// is checked again against the cache root.
									if (!isWithinDirectory(targetRootDir, filename)) {
										zis.closeEntry();
										continue;
									}

									dir = filename.getParentFile();
									dir.mkdirs();

									path = filename.getPath();

									fileName = ze.getName();

									// The patterns also accept ".dat" followed by underscores.
									// Those entries take the raw copy branch, not the decoder.
									if (fileName.endsWith(".dat") || fileName.endsWith(".da2")) {
										if (fileName.endsWith(".da2")) {
											MeCLWrapper.decodeStreamToFile(zis, path, 4);
										} else {
											MeCLWrapper.decodeStreamToFile(zis, path, 1);
										}
									} else {
										/* Copy the data after the first 128 bytes */
										file = new RandomAccessFile(filename, "rw");
										// Entry bytes are written from offset 128 onward; the
										// first 128 bytes of the output are not written here.
										file.seek(128);

										boolean isReaded = true;
										while (isReaded) {
											int len = zis.read(data);
											if (len != -1) {
												file.write(data, 0, len);
											} else {
												file.close();
												file = null;
												isReaded = false;
											}
										}
									}

									// Goes back to the loop head without the cancellation check
									// below.
									zis.closeEntry();
									continue;// Next item
								}
							}
						}
					}

					/* Write a copy of file if the copy does not exist */
					if (!filename.exists() && cacheStatus != 1) {
						// An existing file is never overwritten. With status 1 no plain copy is
						// made at all; only encoded entries are decoded again.
						fileos = new FileOutputStream(filename);
						boolean isReaded = true;

						while (isReaded) {
							int len = zis.read(data);
							if (len != -1) {
								fileos.write(data, 0, len);
							} else {
								isReaded = false;
							}
						}

						fileos.close();
						fileos = null;
					} else {
						// getNextEntry closes the current entry itself, so skipping closeEntry
						// here is harmless.
						continue;
					}
				} else {
					/* Create folder */
					filename.mkdirs();
				}

				zis.closeEntry();

				// Checked only after an entry or directory was handled. Returning from inside try
				// still runs the finally that closes the stream.
				if (isCancelled()) {
					/* When task is cancelled. */
					return 200;
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before its superclass IOException; this also covers a missing archive.
			result = 203;
		} catch (UTFDataFormatException e) {
			// ZipInputStream throws this for an entry name it cannot decode.
			result = 201;
		} catch (IOException e) {
			// The message text is the only sign of a full device. Any other IOException, including
			// one from the canonical path check, becomes 203.
			if (ViewerUtils.isNoSpaceLeft(e)) {
				result = 204;
			} else {
				result = 203;
			}
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					/* Ignore */
				}
				zis = null;
			}
			if (fileos != null) {
				try {
					fileos.close();
				} catch (IOException e) {
					/* Ignore */
				}
				fileos = null;
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					/* Ignore */
				}
				file = null;
			}
		}

		if (result == 0) {
			if (convertEpub) {
				/* Update cache status when finished preparing */
				if (cacheStatus != 0) {
					// The status is rewritten only when it differs, so a rerun on a prepared cache
					// does no extra write.
					result = PreparationUtils.writeCacheStatus(context, targetRootDir, 0);
				}
			} else {
				if (cacheStatus != 1) {
					/* Update cache status when finished extracting */
					result = PreparationUtils.writeCacheStatus(context, targetRootDir, 1);
				}
			}

			if (result != 0) {
				return result;
			} else if (isCancelled()) {
				/* When task is cancelled. */
				return 200;
			} else {
				return 0;
			}
		} else {
			return result;
		}
	}

	/**
	 * Accepts baseDir itself or anything under it. The separator is appended so that base /c/book
	 * does not admit /c/book2/x.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Sets the on complete listener
	 */
	public final void setOnCompletionListener(OnCompletionListener listener) {
		this.listener = listener;
	}

	public interface OnCompletionListener {
		void onCompletion(FilePreparationTask task, int result);
	}
}
