/*
 * File and network helpers for the EPUB code: reading, writing, copying, deleting, listing and
 * unzipping files, and tidying relative paths. Reads go through openStream, which opens a local
 * file or, once setBaseUri has set a base URI, sends an HTTP GET resolved against it. The static
 * fields baseUri, cookie and connection are shared by every caller. A cookie captured from one
 * response is sent with the next request. The current connection stays open until disconnect,
 * which readBytes, readZipText and copyFile call in their finally blocks.
 */
package jp.co.dalvozo.epub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class EPUBFileUtil {
	/**
	 * When non-null, openStream and readZipText fetch over HTTP relative to this URI instead of
	 * reading the file system.
	 */
	private static URI baseUri = null;

	/**
	 * Joined name=value pairs from the latest response that carried Set-Cookie; setBaseUri clears
	 * it whenever the base changes.
	 */
	private static String cookie = null;

	/**
	 * Connection opened by the latest remote openStream, held so disconnect can close it once the
	 * stream has been consumed.
	 */
	private static HttpURLConnection connection = null;

	/**
	 * 指定されたURIを返します。
	 *
	 * @return URI
	 */
	public static URI getBaseUri() {
		return baseUri;
	}

	/**
	 * URIを設定します。
	 *
	 * @param uri URI
	 */
	public static void setBaseUri(final URI uri) {
		baseUri = uri;

		cookie = null;
	}

	public static Map<String, File> findFiles(final String location, final String[] extensions) throws IOException {
		// Keys are paths with "/" separators, so entries come out sorted by path; a missing
		// location yields an empty map.
		final SortedMap<String, File> paths = Collections.synchronizedSortedMap(new TreeMap<String, File>());
		final File file = new File(location);
		if (file.exists()) {
			collectFiles(file, true, extensions, paths);
		}
		return paths;
	}

	private static void collectFiles(final File file, final boolean makeSubDir, final String[] extensions, final Map<String, File> paths) {
		if (file.exists()) {
			if (file.isDirectory()) {
				final File[] files = file.listFiles();

				if (files != null) {
					for (File _file : files) {
						// With makeSubDir false, subdirectories would be skipped while direct
						// files were still listed; findFiles always passes true.
						if ((_file.isDirectory() && makeSubDir) || _file.isFile()) {
							collectFiles(_file, makeSubDir, extensions, paths);
						}
					}
				}
			} else if (file.isFile()) {
				final String path = file.getPath().replaceAll("\\\\", "/");

				// A null extension array collects every file.
				if (extensions == null) {
					paths.put(path, file);
				} else {
					for (String extension : extensions) {
						//ファイルパスに指定文字列が含まれているものを対象
						if (path.contains(extension)) {
							paths.put(path, file);
						}
					}
				}
			}
		}
	}

	/**
	 * ファイル名を取得します。
	 *
	 * @param path ファイルパス
	 * @return ファイル名
	 */
	public static String getFileName(final String path) {
		return new File(path).getName();
	}

	/**
	 * 拡張子を取得します。
	 *
	 * @param path ファイルパス
	 * @return 拡張子
	 */
	public static String getExtension(final String path) {
		final int index = path.lastIndexOf(".");

		// Text after the last dot: "a.tar.gz" gives "gz", while "name." and "noext" both give "".
		return index != -1 && index + 1 < path.length() ? path.substring(index + 1) : "";
	}

	/**
	 * 指定されたファイルをテキストとして読み込みます。
	 *
	 * @param path ファイルパス
	 * @param charset 文字コード
	 * @return ファイルの内容
	 * @throws IOException ファイルの読み込みに失敗
	 */
	public static String readText(final String path, final String charset) throws IOException {
		final byte[] bytes = readBytes(path);
		// A null charset decodes with the platform default.
		return charset != null ? new String(bytes, charset) : new String(bytes);
	}

	/**
	 * 指定されたファイルをバイト配列として読み込みます。
	 *
	 * @param uri ファイルパス
	 * @return ファイルの内容
	 * @throws IOException ファイルの読み込みに失敗
	 */
	public static byte[] readBytes(final String uri) throws IOException {
		InputStream inputStream = null;

		try {
			inputStream = openStream(uri);
			return readAll(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			disconnect();
		}
	}

	private static byte[] readAll(final InputStream inputStream) throws IOException {
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;

		final byte[] buffer = new byte[8192];

		try {
			bis = new BufferedInputStream(inputStream, buffer.length);

			baos = new ByteArrayOutputStream();
			while (true) {
				final int bytesRead = bis.read(buffer);
				// read returns -1 only at end of stream; a short read just loops again.
				if (bytesRead < 0) {
					break;
				}
				baos.write(buffer, 0, bytesRead);
			}

			return baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (bis != null) {
				bis.close();
			}
		}
	}

	/**
	 * 指定されたバイト配列をファイルとして書き出します。
	 *
	 * @param path ファイルパス
	 * @param data ファイルの内容
	 * @param append 追記する場合は{@code true}
	 * @throws IOException ファイルの書き出しに失敗
	 */
	public static void writeBytes(final String path, final byte[] data, final boolean append) throws IOException {
		// ディレクトリを作成
		File file = new File(path);
		// Parent directories are made first so opening the stream does not fail on a missing
		// folder; append true writes after existing content.
		File dir = new File(file.getParent());

		if (!dir.exists()) {
			dir.mkdirs();
		}

		FileOutputStream fileOutputStream = new FileOutputStream(file, append);
		BufferedOutputStream bos = null;

		try {
			bos = new BufferedOutputStream(fileOutputStream, 8192);
			bos.write(data, 0, data.length);
			bos.flush();
		} finally {
			if (bos != null) {
				bos.close();
			}
		}
	}

	/**
	 * ZIPファイルを解凍します。
	 *
	 * @param zipFilePath ZIPファイルパス
	 * @param dstDir 解凍先のディレクトリ
	 * @return 解凍先ディレクトリ
	 * @throws Exception 解凍に失敗
	 */
	public static String unzip(final String zipFilePath, final String dstDir) throws Exception {
		// An empty destination returns null without opening the archive.
		if (dstDir.length() == 0) {
			return null;
		}

		String unzippedDir = null;

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;

		ZipFile zipFile = null;

		try {
			File parentDir = new File(dstDir);
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			// The returned path is absolute even when dstDir was relative.
			unzippedDir = parentDir.getAbsolutePath();

			zipFile = new ZipFile(new File(zipFilePath));
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();

				File file = new File(parentDir, entry.getName());

				// 解凍先ディレクトリの外を指すエントリは無視する
				if (!file.getCanonicalPath().startsWith(parentDir.getCanonicalPath() + File.separator)) {
					continue;
				}

				if (entry.isDirectory()) {
					if (!file.exists()) {
						file.mkdirs();
					}
				} else {
					try {
						bis = new BufferedInputStream(zipFile.getInputStream(entry), 8192);

						// An archive may list a file without its directory entry, so parents are
						// made per file.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}

						bos = new BufferedOutputStream(new FileOutputStream(file), 8192);

						while (true) {
							final byte[] internalBuffer = new byte[8192];
							final int bytesRead = bis.read(internalBuffer);

							if (bytesRead >= 0) {
								bos.write(internalBuffer, 0, bytesRead);
								bos.flush();
							} else {
								break;
							}
						}
					} finally {
						if (bis != null) {
							bis.close();
						}
						if (bos != null) {
							bos.close();
						}
					}
				}
			}
		} finally {
			if (zipFile != null) {
				zipFile.close();
			}
		}

		return unzippedDir;
	}

	/**
	 * OPFファイルなどテキストファイルを読み込みます。
	 *
	 * @param epubFilePath ファイルパス
	 * @param zipFileInsideFilePath ファイル名
	 * @return 読み込んだテキスト
	 * @throws IOException 読み込みに失敗
	 */
	public static String readZipText(final String epubFilePath, final String zipFileInsideFilePath) throws IOException {
		String text = null;

		InputStream inputStream = null;

		ZipFile zipFile = null;

		try {
			// With a base URI the epub path is not used and the entry path is fetched over HTTP;
			// otherwise the entry is read from the archive, and a missing entry leaves the result
			// null.
			if (baseUri != null) {
				zipFile = null;
			} else {
				zipFile = new ZipFile(epubFilePath);
			}

			// ZIPファイル内のファイルの内容をバイト配列として取得
			if (baseUri != null) {
				inputStream = openStream(zipFileInsideFilePath);
			} else if (zipFile != null) {
				ZipEntry zipEntry = zipFile.getEntry(zipFileInsideFilePath);

				if (zipEntry != null) {
					inputStream = zipFile.getInputStream(zipEntry);
				}
			}

			if (inputStream != null) {
				final byte[] bytes = readAll(inputStream);
				// Decoded with the platform default charset.
				text = new String(bytes);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (zipFile != null) {
				closeZip(zipFile);
			}
			disconnect();
		}

		return text;
	}

	public static void copyFile(final String src, final String dst) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			File file = new File(dst);
			File dir = new File(file.getParent());

			if (!dir.exists()) {
				dir.mkdirs();
			}

			// The source goes through openStream and may be remote; the destination is always a
			// local file, overwritten.
			inputStream = new BufferedInputStream(openStream(src));
			outputStream = new FileOutputStream(new File(dst));

			byte[] buffer = new byte[8192];
			int size;

			while (true) {
				size = inputStream.read(buffer);

				if (size == -1) {
					break;
				}

				outputStream.write(buffer, 0, size);
			}

		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
			disconnect();
		}
	}

	/**
	 * 指定したディレクトリまたはファイルを削除します。
	 *
	 * @param path ディレクトリまたはファイルパス
	 * @return 成功した場合は{@code true}、失敗した場合または存在しない場合は{@code false}
	 */
	public static boolean deleteRecursively(final File path) {
		// Depth-first: a directory is deleted only after every child was; one failed child leaves
		// the directory in place and gives false, and a path that does not exist also gives false.
		boolean deleted = false;
		boolean success = true;
		if (path.exists()) {
			if (path.isDirectory()) {
				final File[] children = path.listFiles();
				if (children != null) {
					for (File child : children) {
						if (!deleteRecursively(child)) {
							success = false;
						}
					}
				}
				if (success && !path.delete()) {
					return false;
				}
			} else {
				if (!path.delete()) {
					return false;
				}
			}
			deleted = success;
		}

		return deleted;
	}

	/**
	 * パスを整理します。
	 *
	 * @param path パス
	 * @return 整理後のパス
	 */
	public static synchronized String normalizePath(final String path) {
		// For example "a\\b\\..\\c.css" becomes "a/b/../c.css" and then "a/c.css".
		return relativePath(".", ".", path.replaceAll("\\\\", "/"));
	}

	/**
	 * パスを整理します。
	 *
	 * @param basePath 基準となるパス
	 * @param parentDir 基準となるパスの親ディレクトリ
	 * @param path 整理対象となるパス
	 * @return 整理後のパス
	 */
	public static String relativePath(String basePath, String parentDir, String path) {
		if (basePath == null) {
			basePath = ".";
		}
		if (parentDir == null) {
			parentDir = ".";
		}
		if (path == null) {
			path = ".";
		}

		// Worked out in "/", the working directory of an Android app, whatever this one's is; a
		// result from an absolute input keeps its leading "/" so it names the same file here too.
		URI baseUri = new File("/", basePath).toURI().normalize();
		URI dirUri = new File("/", parentDir).toURI();
		URI pathUri = new File(new File("/", parentDir), path).toURI();

		// Trace for (".", "OEBPS/css", "../img/a b.png"): the path URI is
		// file:/OEBPS/css/../img/a%20b.png, normalizing gives file:/OEBPS/img/a%20b.png, and
		// relativizing against file:/ gives "OEBPS/img/a%20b.png".
		URI _uri = dirUri.resolve(pathUri).normalize();

		//"%20" => " "
		String root = new File(parentDir).isAbsolute() || new File(path).isAbsolute() ? "/" : "";
		// Only %20 is turned back into a space; other escaped characters stay escaped.
		return root + baseUri.relativize(baseUri.resolve(_uri)).toString().replaceAll("%20", " ");
	}

	public static InputStream openStream(final String path) throws FileNotFoundException {
		InputStream inputStream = null;

		if (baseUri != null) {
			try {
				// Cookieがない場合はURIのクエリを付加して接続する
				if (cookie == null || cookie.length() <= 0) {
					//URIにクエリがある場合は付加する
					final String pathOption = baseUri.getQuery();
					// Without a cookie, the base URI's query string is appended to the resolved
					// path; once a cookie exists it is sent as a header instead and the query is
					// left off.
					final URL url = pathOption != null ? baseUri.resolve(path + "?" + pathOption).toURL() : baseUri.resolve(path).toURL();

					connection = (HttpURLConnection) url.openConnection();
				} else {
					connection = (HttpURLConnection) baseUri.resolve(path).toURL().openConnection();
					connection.setRequestProperty("Cookie", cookie);
				}

				try {
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(30 * 1000); // タイムアウト時間 30秒
					connection.setReadTimeout(30 * 1000);
					// An error status lands in the catch below, which logs the response body and
					// leaves inputStream null.
					inputStream = connection.getInputStream(); //Httpステータスがエラーの時、例外発生
				} catch (Exception e) {
					e.printStackTrace();

					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
						String line;
						while ((line = reader.readLine()) != null) {
							PlatformUtils.Log.e("EPUBFileUtil", line);
						}
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				} finally {
					try {
						// Runs in finally, so cookies from error responses are captured too; a
						// null result keeps the previous cookie.
						String extractCookies = extractCookies(connection.getHeaderFields());
						if (extractCookies != null) {
							cookie = extractCookies;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// A failed request is told as the local branch tells a missing file.
			if (inputStream == null) {
				throw new FileNotFoundException(path);
			}
		} else {
			// Without a base URI the path is opened as given on the file system.
			inputStream = new FileInputStream(path);
		}

		return inputStream;
	}

	private static String extractCookies(final Map<String, List<String>> headers) {
		// ヘッダの中からSet-Cookieヘッダ情報を取得します。
		List<String> headerList = null;
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			final String key = entry.getKey();
			// Only the first header whose name matches set-cookie, ignoring case, is used.
			if (key != null && key.equalsIgnoreCase("set-cookie")) {
				headerList = entry.getValue();
				break;
			}
		}

		if (headerList != null) {
			StringBuilder sb = new StringBuilder();

			for (String header : headerList) {
				// オプション情報
				int optionPos = header.indexOf(";");

				if (sb.length() > 0) {
					sb.append(";");
				}

				// Each value is cut at its first ";", dropping attributes: ["a=1; Path=/", "b=2"]
				// gives "a=1;b=2".
				if (optionPos >= 0) {
					sb.append(header.substring(0, optionPos).trim());
				} else {
					sb.append(header.trim());
				}
			}

			return sb.toString();
		}

		// Null when no Set-Cookie header is present, so openStream keeps its current cookie.
		return null;
	}

	public static void disconnect() {
		if (connection != null) {
			connection.disconnect();
			// Nulled so repeated calls do nothing.
			connection = null;
		}
	}

	private static void closeZip(final ZipFile zipFile) throws IOException {
		if (zipFile != null) {
			zipFile.close();
		}
	}
}
