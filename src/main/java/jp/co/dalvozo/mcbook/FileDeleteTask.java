/*
 * Deletes a file or a whole directory tree on a background thread. collectFiles lists every file
 * depth-first, with each directory after its contents, so deleting in list order empties
 * directories before removing them. The listener gets the total through onNotifyMax, running
 * counts through progressRunnable posted to a Handler, and one onFinish with 0 for done, 1 for
 * failure or 2 for cancelled. The Handler binds to the thread that constructs the task, so that
 * thread needs a Looper.
 */
package jp.co.dalvozo.mcbook;

import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

/**
 * ファイル削除処理を非同期で行う<br>
 * ディレクトリ配下にある複数ファイルを対象とする
 */
final class FileDeleteTask extends AsyncTask<Object, Object, Integer> {

	/** 排他オブジェクト */
	private static Object lock = new Object();
	/** ファイル削除リスナへの参照 */
	private OnFileDeleteEventListener listener;
	/** 削除対象のパス */
	private String path;
	/** 削除したファイルの総数 */
	private int deletedCount = 0;
	/** 削除ファイルオブジェクト */
	private ArrayList<File> files;
	/** 作業用ハンドラ */
	private final Handler handler = new Handler();
	/** 進捗更新用ランナブルオブジェクト */
	private final Runnable progressRunnable = new Runnable() {
		/**
		 * プログレス更新
		 */
		@Override
		public final void run() {
			// Drops any still-queued copies of this runnable; since deletedCount is read when it
			// runs, fast deletions may report only the latest count.
			handler.removeCallbacks(progressRunnable);
			if (listener != null) {
				listener.onProgressUpdate(deletedCount);
			}
		}
	};
	/** バッファ */
	private byte[] buffer;

	/**
	 * 削除ファイル一覧とバッファを初期化する
	 */
	{
		files = new ArrayList<File>();
		buffer = new byte[8192];
	}

	/**
	 * 削除処理<br>
	 * 処理をスレッドを別に起動して実行
	 *
	 * @param params 処理の制御に使うパラメータ
	 *
	 * @return 処理結果 0 : 完了<br>
	 * 				   2 : キャンセル<br>
	 * 				   1 : 失敗<br>
	 *
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected final Integer doInBackground(Object... params) {
		if (isCancelled()) {
			return 2;
		}

		if (buffer == null) {
			buffer = new byte[8192];
		}

		if (isCancelled()) {
			return 2;
		}

		int r = deleteAll();
		// A run cancelled right after its last deletion still reports cancelled.
		if (r == 0 && isCancelled()) {
			return 2;
		}
		else {
			return r;
		}
	}

	/**
	 * 削除タスクオブジェクトを構築する<br>
	 * コンストラクタ
	 *
	 * @param path ディレクトリのパス
	 */
	FileDeleteTask(final String path) {
		this.path = path;
	}

	/**
	 * 削除前処理<br>
	 */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * ファイル削除処理<br>
	 *
	 * @return 処理結果 0 : 完了<br>
	 * 				   2 : キャンセル<br>
	 * 				   1 : 失敗<br>
	 */
	private int deleteAll() {
		try {
			// A missing path yields an empty list, so onNotifyMax(0) is sent and the result is 0.
			collectFiles(new File(path));
			if (listener != null) {
				listener.onNotifyMax(files.size());
			}
			int c = files.size();
			deletedCount = 0;
			for (int i = 0; i < c; i++) {
				if (isCancelled()) {
					return 2;
				}
				files.get(i).delete();
				// Counts each delete() call whether or not it returned true.
				deletedCount++;
				if (listener != null) {
					handler.post(progressRunnable);
				}
			}
		}
		catch (Exception e) {
			// Any exception, such as a SecurityException from the file checks, ends the run with
			// 1.
			return 1;
		}

		return 0;
	}

	/**
	 * 削除処理中断時の処理で<br>
	 * 削除処理完了（キャンセル）終了を通知
	 *
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected final void onCancelled() {
		notifyFinish(2);
		super.onCancelled();
	}

	/**
	 * 削除処理終了時に結果を通知する
	 *
	 * @see android.os.AsyncTask#onPostExecute()
	 */
	@Override
	protected final void onPostExecute(final Integer result) {
		notifyFinish(result);
	}

	/**
	 * 進捗プログレス更新時処理<br>
	 *
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected final void onProgressUpdate(final Object... values) {
	}

	/**
	 * 削除完了通知リスナを呼び出す
	 *
	 * @param result 実行結果
	 */
	private void notifyFinish(final Integer result) {
		final OnFileDeleteEventListener listener = this.listener;
		if (listener != null) {
			// A null result is reported as failure.
			int r = result != null ? result.intValue() : 1;
			listener.onFinish(r);
			// Cleared after the call so onFinish is delivered at most once per listener.
			this.listener = null;
		}
	}

	/**
	 * 削除するファイルの一覧を作成
	 *
	 * @param file 削除するファイル
	 */
	private void collectFiles(final File file) {
		if (file == null || !file.exists()) {
			return;
		}

		if (file.isFile()) {
			files.add(file);
		}
		else {
			File[] list = file.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					collectFiles(list[i]);
				}
			}
			// Added after its children so it is deleted only once it is empty.
			files.add(file);
		}
	}

	/**
	 * ファイル削除完了通知リスナの設定
	 *
	 * @param listener 削除完了通知リスナへの参照
	 */
	public final void setListener(final OnFileDeleteEventListener listener) {
		this.listener = listener;
	}

	/**
	 * ファイル削除時の通知イベントリスナ
	 */
	public interface OnFileDeleteEventListener {
		/**
		 * ファイル削除処理完了通知<br>
		 *
		 * @param result 結果
		 */
		void onFinish(final int result);

		/**
		 * ファイルの削除が進んだ際に削除済みファイル数を通知する
		 *
		 * @param value 処理ファイル数
		 */
		void onProgressUpdate(final int value);

		/**
		 * 削除処理開始時に削除対象ファイル数を通知する<br>
		 *
		 * @param maxValue 削除対象ファイル数
		 */
		void onNotifyMax(final int maxValue);
	}

}
