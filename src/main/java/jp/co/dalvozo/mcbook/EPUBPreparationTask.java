/*
 * Runs an EPUB conversion on a background thread, writing the output under baseDir/fileName.
 * prepare checks the cache status first and skips conversion when it reads 2; otherwise it runs
 * EPUBConverter and then writes status 2. The result code reaches the listener on the UI thread
 * through onPostExecute, or as CANCELLED through onCancelled when the task was cancelled.
 * cancelConversion is the way to stop it, since it both tells the converter to stop and cancels
 * the task.
 */
package jp.co.dalvozo.mcbook;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import jp.co.dalvozo.epub.EPUBConverter;
import jp.co.dalvozo.epub.EPUBData;

/**
 * EPUBコンテンツの変換を行うタスク。
 */
final class EPUBPreparationTask extends AsyncTask<Object, String, Integer> {

	/** 変換タスクの終了通知を受け取るリスナ */
	OnCompletionListener completionListener;

	/** コンテキスト */
	private Context context = null;

	/** 電子書籍コンテンツ変換エンジン */
	private EPUBConverter converter = null;

	/**
	 * コンストラクタ。<br>
	 * このクラスのインスタンスを構築する。<br>
	 *
	 * @param context コンテキスト
	 * @param contentUri コンテンツURI
	 * @param baseDir 変換先ディレクトリ
	 * @param fileName 変換先ディレクトリ名
	 */
	public EPUBPreparationTask(final Context context, final Uri contentUri, final File baseDir, final String fileName) {
		this.context = context;
		this.contentUri = contentUri;
		this.baseDir = baseDir;
		this.fileName = fileName;

		// Created here so cancelConversion can reach the converter before or during
		// doInBackground.
		converter = new EPUBConverter(context);
	}

	/**
	 * 変換処理。
	 *
	 * @param params 使用しない
	 * @return 処理結果
	 */
	@Override
	protected Integer doInBackground(Object... params) {
		return prepare();
	}

	/**
	 * 変換前処理。
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * 進捗更新。
	 *
	 * @param values 進捗
	 */
	@Override
	protected void onProgressUpdate(final String... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * 変換のキャンセル時の処理。
	 * 本メソッド自体はUIスレッドから呼ばれる。
	 */
	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute once cancelled, so the listener hears
		// CANCELLED here whatever prepare returned.
		notifyCompletion(MCBookCacheManager.CANCELLED);

		super.onCancelled();
	}

	/**
	 * 変換処理の終了通知。
	 * 本メソッドはUIスレッドから呼ばれる。
	 *
	 * @param result
	 *            変換処理の結果
	 */
	@Override
	protected void onPostExecute(final Integer result) {
		notifyCompletion(result);

		super.onPostExecute(result);
	}

	/**
	 * 変換を中止し、タスクをキャンセルする。
	 */
	public final void cancelConversion() {
		if (converter != null) {
			converter.doCancel();
		}
		// false means the worker thread is not interrupted; stopping relies on converter.doCancel
		// and the isCancelled checks in prepare.
		super.cancel(false);
	}

	/**
	 * 電子書籍の変換処理。
	 *
	 * @return 処理結果
	 *      (200:キャンセル / 202:無効なファイル / 1:変換済み / 0:正常終了 / 203:IOエラー / 201:変換エラー)
	 */
	private Integer prepare() {
		// Every branch below assigns result, so the intValue call in notifyCompletion gets a
		// non-null value.
		Integer result = null;
		if (isCancelled()) {
			result = MCBookCacheManager.CANCELLED;
		}
		else if (TextUtils.isEmpty(fileName) == true) {
			result = MCBookCacheManager.ERROR_INVALID_CONTENT_ID;
		}
		else {
			File outDir = new File(baseDir.getAbsolutePath(), fileName);
			// A cache directory that cannot be prepared is reported the same way as an empty file
			// name.
			if (PreparationUtils.prepareCacheDirectory(outDir) == false) {
				result = MCBookCacheManager.ERROR_INVALID_CONTENT_ID;
			}
			else if (isCancelled()) {
				result = MCBookCacheManager.CANCELLED;
			}
			else {
				// Status 2 is what this task writes after a successful conversion, so a directory
				// that already reached it is reused as is.
				int status = PreparationUtils.readCacheStatus(context, outDir);
				// 変換済みの場合は変換を行わない
				if (status == 2) {
					result = MCBookCacheManager.SUCCESS_EXISTS;
				}
				else {
					try {
						EPUBData data = new EPUBData();
						data.setContentUri(new URI(contentUri.toString()));
						data.setConvRootDir(outDir.getAbsolutePath());
						data.setConvBookDir(null);
						data.setBookNameDir(false);
						// Intermediate files go to a tmp subdirectory of the output directory.
						data.setConvMeltDir(new File(outDir.getAbsolutePath(), "tmp").getPath());

						converter.doConvert(data);

						// A cancel during doConvert leaves the status unwritten, so the next run
						// converts again.
						if (isCancelled()) {
							result = MCBookCacheManager.CANCELLED;
						}
						else {
							status = PreparationUtils.writeCacheStatus(context, outDir, 2);
							// The return value of writeCacheStatus becomes the task result.
							result = status;
						}
					}
					catch (IOException e) {
						e.printStackTrace();
						result = MCBookCacheManager.ERROR_FILE_IO;
					}
					catch (Exception e) {
						e.printStackTrace();
						result = MCBookCacheManager.ERROR_INVALID_CONTENT;
					}
					catch (UnsatisfiedLinkError e) {
						result = MCBookCacheManager.ERROR_INVALID_CONTENT;
					}
				}
			}
		}
		return result;
	}

	/**
	 * コンテンツ追加の終了通知を行う。<br>
	 * 終了通知リスナが未登録の場合は何もしない。
	 *
	 * @param result
	 *            コンテンツ追加エンジンの処理結果
	 */
	private void notifyCompletion(final Integer result) {
		if (completionListener != null) {
			completionListener.onCompletion(this, result.intValue());
		}
	}

	/**
	 * コンテンツ追加終了通知リスナの登録を行う。
	 *
	 * @param listener
	 *            コンテンツ追加終了通知リスナ
	 */
	public final void setOnCompletionListener(final OnCompletionListener listener) {
		completionListener = listener;
	}

	/**
	 * コンテンツ追加終了通知リスナ
	 */
	public interface OnCompletionListener {
		/**
		 * コンテンツ追加処理終了通知。
		 *
		 * @param convertTask
		 *            コンテンツ変換タスク
		 * @param result
		 *            コンテンツ追加エンジンの処理結果
		 */
		public void onCompletion(final EPUBPreparationTask convertTask, final int result);
	}

	/**
	 * コンテンツURI
	 */
	private Uri contentUri;
	/**
	 * 出力ディレクトリ
	 */
	private File baseDir;
	/**
	 * ファイル名
	 */
	private String fileName;
}
