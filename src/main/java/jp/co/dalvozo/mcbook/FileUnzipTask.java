package jp.co.dalvozo.mcbook;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every zip entry under outputDir on a background thread and reports progress and a
 * result code: 0 done, 1 unexpected error, 2 cancelled, 3 file not found, 4 other I/O, 5 device
 * full.
 */
final class FileUnzipTask extends AsyncTask<Object, Object, Integer> {

	/**
	 * This is the listener for receiving the unzip events.
	 */
	private FileUnzipTask.OnFileUnzipEventListener listener;
	/**
	 * This is the lock object.
	 */
	private static Object lock = new Object();

	/**
	 * This is the zip file path.
	 */
	private String zipPath = null;
	/**
	 * This is the output directory.
	 */
	private String outputDir = null;
	/**
	 * This keeps the count from extracting.
	 */
	private int extractedCount = 0;
	/**
	 * This is the handler for updating the progress.
	 */
	private final Handler handler = new Handler();
	/**
	 * Buffer allocated when the task starts.
	 */
	private byte[] buffer = new byte[8192];

	/**
	 * This is the runnable for updating the current progress.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Removing pending posts of this runnable merges a burst of posts into one callback
			// that reads the latest count.
			handler.removeCallbacks(progressRunnable);
			if (listener != null) {
				listener.onProgressUpdate(extractedCount);
			}
		}
	};

	FileUnzipTask(String zipPath, String outputDir) {
		super();
		this.zipPath = zipPath;
		this.outputDir = outputDir;
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onCancelled() {
		// AsyncTask runs this instead of onPostExecute after a cancel, so the listener sees 2
		// whatever doInBackground returned.
		notifyFinish(2);
		super.onCancelled();
	}

	@Override
	protected final Integer doInBackground(Object... params) {
		if (this.isCancelled()) {
			return 2;// When task is cancelled.
		}
		if (buffer == null) {
			buffer = new byte[8192];
		}
		if (this.isCancelled()) {
			return 2;// When task is cancelled.
		}

		/* Create the parent folder of the output folder */
		File parentDir = new File(outputDir).getParentFile();
		if (parentDir != null) {
			parentDir.mkdirs();
		}

		if (this.isCancelled()) {
			return 2;// When task is cancelled.
		}

		/* Extract the zip to the output folder */
		int result = extractArchive();
		// Only success is replaced by 2; a failure code from extraction is kept.
		if (result == 0 && this.isCancelled()) {
			return 2;// When task is cancelled.
		} else {
			return result;
		}
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
	}

	@Override
	protected final void onPostExecute(Integer result) {
		notifyFinish(result);
	}

	private int extractArchive() {
		ZipFile zipFile = null;

		try {
			File destDir = new File(outputDir);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}

			zipFile = new ZipFile(new File(zipPath));
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			if (listener != null) {
				// size() counts every entry, including directories and skipped ones, so the final
				// count can stay below this maximum.
				final int maxProgress = zipFile.size();
				listener.onNotifyMax(maxProgress);
			}

			extractedCount = 0;
			byte[] buf = new byte[8192];
			while (entries.hasMoreElements()) {
				if (this.isCancelled()) {
					return 2;// When task is cancelled.
				}

				final ZipEntry entry = entries.nextElement();
				final File extractedFile = new File(destDir, entry.getName());
				// Entries whose canonical path leaves destDir are skipped and not counted.
				if (!isWithinDirectory(destDir, extractedFile)) {
					continue;
				}

				if (!entry.isDirectory()) {
					BufferedInputStream bufferedInputStream = null;
					BufferedOutputStream bufferedOutputStream = null;

					try {
						bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry), 8192);

						if (!extractedFile.getParentFile().exists()) {
							extractedFile.getParentFile().mkdirs();
						}
						bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(extractedFile), 8192);

						while (true) {
							int len = bufferedInputStream.read(buf, 0, 8192);
							if (len < 0) {
								break;
							}
							bufferedOutputStream.write(buf, 0, len);
						}

						// Flushing inside try makes a late write error surface as an IOException
						// and map to a result code.
						bufferedOutputStream.flush();
					} finally {
						if (bufferedInputStream != null) {
							bufferedInputStream.close();
						}
						if (bufferedOutputStream != null) {
							bufferedOutputStream.close();
						}
					}
				} else {
					if (!extractedFile.exists()) {
						extractedFile.mkdirs();
					}
				}

				extractedCount++;

				/* Notify user of the current progress */
				if (listener != null) {
					// Each entry posts, and the runnable removes duplicates still pending, so the
					// UI thread is not flooded.
					handler.post(progressRunnable);
				}
			}

			return 0;
		} catch (FileNotFoundException e) {
			return 3;
		} catch (IOException e) {
			// A full device is recognized only by the message text.
			if (ViewerUtils.isNoSpaceLeft(e)) {
				return 5;
			} else {
				return 4;
			}
		} catch (Exception e) {
			return 1;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
	}

	/**
	 * Accepts baseDir itself or anything under it. The separator is appended so that base /c/out
	 * does not admit /c/out2/x.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * The listener is cleared after the first call, so onFinish fires at most once. A null result
	 * maps to 1.
	 */
	private void notifyFinish(Integer integer) {
		if (listener != null) {
			int result = integer != null ? integer.intValue() : 1;
			listener.onFinish(result);
			listener = null;
		}
	}

	/**
	 * This interface defines the operations that can listen for the unzip events.
	 */
	public interface OnFileUnzipEventListener {

		/**
		 * Updates the current progress.
		 * @param current    the current progress
		 */
		void onProgressUpdate(int current);
		/**
		 * Sets the maximum value for unzipping.
		 * @param max    the maximum progress
		 */
		void onNotifyMax(int max);
		/**
		 * Notifies the result of unzipping.
		 * @param result    the result code
		 */
		void onFinish(int result);
	}

	/**
	 * Sets the event listener.
	 */
	public final void setEventListener(OnFileUnzipEventListener listener) {
		this.listener = listener;
	}
}
