/*
 * Runs as an AsyncTask: it walks the asset tree under a base path recursively and keeps content
 * files below a four-digit top directory, leaving out the table files. It then writes each kept
 * file into a Temporary tree under the cache directory, named by the wrapper's lookup. Split files
 * ending in 00 are joined with their numbered parts into one stream before writing. The
 * cancellation state is checked between phases, and listAssets and prepareAssets share
 * prefixLength, which prepareAssets sets before the walk.
 */
package jp.co.dalvozo.mcbook;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies or decodes book assets under assetsBasePath into a cache directory in the background. The
 * result code goes to the completion listener: 0 when done, 200 when cancelled, 202 when the cache
 * directory can't be prepared, 204 when the device is full and 203 for another I/O error.
 */
final class AssetsPreparationTask extends AsyncTask
{
	public interface OnCompletionListener
	{
		void onCompletion(AssetsPreparationTask task, int result);
	}
	
	/**
	 * Relative paths that listAssets may descend into. Only the first is anchored at both ends;
	 * the others are prefix matches, so subpaths below Audio, Html or Sound are also allowed.
	 */
	private static final String[] directoryPatterns = {
		"^\\d{4}$",
		"^\\d{4}/Audio",
		"^\\d{4}/Html",
		"^\\d{4}/Sound",
	};
	
	/**
	 * Matched with find() and then required to equal the whole relative path, so only complete
	 * paths under the three content directories qualify.
	 */
	private static final String[] contentPatterns = {
		"^\\d{4}/Audio/.+",
		"^\\d{4}/Html/.+",
		"^\\d{4}/Sound/.+",
	};
	
	/**
	 * Relative paths matching these are left out even when they match a content pattern.
	 */
	private static final String[] tableFilePatterns = {
		"^\\d{4}/Audio/audio.tbl",
		"^\\d{4}/Html/html_files.tbl",
		"^\\d{4}/Html/html.tbl",
		"^\\d{4}/Sound/sound.tbl",
	};
	
	private AssetManager assetManager;
	private String assetsBasePath;
	private File targetDir;
	private String fileName;
	private MeCLWrapper wrapper;

	
	private Pattern directoryPattern = null;
	/**
	 * Length of the base path plus one separator. For example, "books" gives 6, turning
	 * "books/1234/Html/a.dat" into "1234/Html/a.dat".
	 */
	int prefixLength = 0;
	
	OnCompletionListener completionListener;
	
	@Override
	protected final Object doInBackground(Object... arg0) {
		return prepareAssets();
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (completionListener!=null) {
			// The cast holds because prepareAssets returns an Integer on every path.
			completionListener.onCompletion(this, (Integer)result);
		}
	}
	
	@Override
	protected final void onProgressUpdate(Object[] values) {
		super.onProgressUpdate((String[])values);
	}
	
	public AssetsPreparationTask(AssetManager assetManager, MeCLWrapper wrapper, String assetsBasePath, File targetDir, String fileName) {
		super();
		this.assetManager = assetManager;
		this.assetsBasePath = assetsBasePath;
		this.targetDir = targetDir;
		this.fileName = fileName;
		this.wrapper = wrapper;
		
		// Built here because listAssets reads it during the walk.
		directoryPattern = PreparationUtils.buildAlternationPattern(directoryPatterns);
	}
	
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
	
	private Integer prepareAssets() {
		if (isCancelled()) {
			return 200;
		}
		
		File appCacheDir = new File(targetDir.getAbsolutePath(), fileName);
		if (!PreparationUtils.prepareCacheDirectory(appCacheDir)) {
			return 202;
		}

		if (isCancelled()) {
			return 200;
		}
		
		final AssetManager am = this.assetManager;
		final String basePath = this.assetsBasePath;
		
		final Pattern contentPattern = PreparationUtils.buildAlternationPattern(contentPatterns);
		final Pattern tablePattern = PreparationUtils.buildAlternationPattern(tableFilePatterns);
		final ArrayList<String> paths = new ArrayList<String>();
		prefixLength  = (basePath.endsWith(File.separator) ? basePath : basePath + File.separator).length();
		// Each leaf path is reported through the callback, and only its relative form is kept.
		listAssets(am, basePath, new AssetPathCallback()
		{
			@Override
			public void onAssetPath(String path) {
				final String tmpPath = path.substring(prefixLength);
				
				final Matcher targetMatcher = contentPattern.matcher(tmpPath);
				final Matcher tableMatcher = tablePattern.matcher(tmpPath);
				if (targetMatcher.find() && tmpPath.equals(targetMatcher.group()) && !tableMatcher.find()) {
					paths.add(tmpPath);
				}
			}
		});

		if (isCancelled()) {
			return 200;
		}
		
		final Iterator<String> iter = paths.iterator();
		final byte[] buffer = new byte[1024];
		final ArrayList<InputStream> additionalInputStream = new ArrayList<InputStream>();
		InputStream is = null;
		try {
			while (iter.hasNext()) {
				String str = iter.next();
				
				int n = -1;
				
				try {
					is = am.open(assetsBasePath + File.separator + str);
					
					// A name ending in two digits other than 00 is a later part, so n > 0 and it
					// is skipped below. A name ending in non-digits throws NumberFormatException
					// and keeps n at -1.
					if (str.length() > 2) {
						try {
							n = Integer.parseInt(str.substring(str.length()-2));
							if (n == 0) {
								str = str.substring(0, str.length()-2);
								
								// For example, "1234/Html/a.dat00" becomes "1234/Html/a.dat", and
								// parts a.dat01, a.dat02, ... are appended until opening one
								// throws FileNotFoundException, which ends the loop with the parts
								// read so far.
								for (int i=1; i<100; ++i) {
									String tmpPath = String.format("%s/%s%02d", assetsBasePath, str, i);
									InputStream tmpInputStream = am.open(tmpPath);
									is = new SequenceInputStream(is, tmpInputStream);
									// The parts are also kept separately so the finally blocks can
									// close each one.
									additionalInputStream.add(tmpInputStream);
								}
							}
						} catch (NumberFormatException e) {
							// Ignore
						} catch (FileNotFoundException e) {
							// Ignore
						}
					}
					
					if (n <= 0)
					{
						// The loop runs once; each break skips writing this file.
						do
						{
							final String dirs[] = str.split("/");
							// Paths need at least a four-digit directory, a subdirectory and a
							// name.
							if (dirs.length <= 2) break;
							
							final String cid = dirs[0];
							final String hid = dirs[1];
							final String name = new File(str).getName();
							
							// An empty or null result means there is no output name, so the file
							// is skipped.
							final String dec = wrapper.getOriginalName(cid, hid, name);
							if (TextUtils.isEmpty(dec)) break;
							
							File outputDir = new File(appCacheDir, "Temporary");
							outputDir = new File(outputDir, cid);
							outputDir = new File(outputDir, hid);
							
							final File outputFile = new File(outputDir, dec);
							final File parentFile = outputFile.getParentFile();
							// The decoded name may contain subdirectories, so the whole parent
							// chain is created.
							parentFile.mkdirs();
							
							final String outputPath = outputFile.getPath();
							
							final boolean isDatFile = str.endsWith(".dat");
							final boolean isDa2File = str.endsWith(".da2");

							if (!isDatFile && !isDa2File)
							{
								// Copied as is, after the first 128 bytes of the output file
								final RandomAccessFile fp = new RandomAccessFile(outputFile, "rw");
								try {
									fp.seek(128);
									for (int len = -1; (len = is.read(buffer)) != -1;)
									{
										fp.write(buffer, 0, len);
									}
								} finally {
									fp.close();
								}
							}
							else if (isDa2File)
							{
								// The da2 and dat branches differ only in the last argument passed
								// to the decoder.
								MeCLWrapper.decodeStreamToFile(is, outputPath, 4);
							}
							else // isDatFile
							{
								MeCLWrapper.decodeStreamToFile(is, outputPath, 1);
							}
						} while (false);
					}
				} catch(IOException e) {
					// The finally blocks still close the streams.
					return ViewerUtils.isNoSpaceLeft(e) ? 204 : 203;
				}
				finally {
					try {
						if( is!=null ) {
							is.close();
						}
						// The list is cleared after closing so the next path starts with no parts.
						for (int i=0, len=additionalInputStream.size(); i<len; ++i) {
							InputStream tmpInputStream = additionalInputStream.get(i);
							if (tmpInputStream != null) {
								tmpInputStream.close();
							}
						}
						additionalInputStream.clear();
					} catch (IOException e) {
					}
				}
			}
		}
		finally {
			try {
				if( is!=null ) {
					is.close();
				}
				for (int i=0, len=additionalInputStream.size(); i<len; ++i) {
					InputStream tmpInputStream = additionalInputStream.get(i);
					if (tmpInputStream != null) {
						tmpInputStream.close();
					}
				}
				additionalInputStream.clear();
			} catch (IOException e) {
			}
		}
		
		if (isCancelled()) {
			return 200;
		}
		
		return 0;
	}
	

	/**
	 * Recursive depth-first walk. The base path itself, which is no longer than prefixLength, is
	 * always entered, while deeper paths must match directoryPattern or are ignored with their
	 * whole subtree.
	 */
	private void listAssets(AssetManager am, String path,
			AssetPathCallback c) {
		if (isCancelled() || c == null)	return;
		
		try
		{
			boolean create = true;
			if (path.length() > prefixLength) {
				String tmpStr = path.substring(prefixLength);
				Matcher directoryMatcher = directoryPattern.matcher(tmpStr);
				create = directoryMatcher.find();
			}
			
			if (create)
			{
				boolean isFile = true;
				
				try
				{
					// A path that opens is a file. A directory fails to open and is then listed.
					InputStream is = am.open(path);
					if (is != null)
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
						}
					}
					else
					{
						isFile = false;
					}
				}
				catch (IOException e)
				{
					isFile = false;
				}
				
				String[] entries = isFile ? null : am.list(path);
				// A file, or a directory with no entries, is reported as a leaf path.
				if (entries == null || entries.length <= 0)
				{
					c.onAssetPath(path);
				}
				else
				{
					for (String s : entries)
					{
						listAssets(am, path + File.separator + s, c);
						if (isCancelled()) break;
					}
				}
			}
		}
		catch (IOException e)
		{
			// A listing error ends only this branch of the walk; paths found so far are kept.
			e.printStackTrace();
		}
	}
	
	interface AssetPathCallback {
		void onAssetPath(String path);
	}
	
	/**
	 * Must be set before the task finishes for onPostExecute to deliver the result; a null
	 * listener drops it.
	 */
	public final void setOnCompletionListener(OnCompletionListener listener) {
		this.completionListener = listener;
	}

}
