/*
 * Saves every page of a SheetView as a PNG inside one zip archive in a mcbookshot folder on
 * external storage, with a progress dialog and a result dialog. start2 takes over the view's
 * page-updated callback, turns the page effect off and starts a worker that checks storage, opens
 * the zip and jumps to text position 0. Each page update then passes through handler messages: 2
 * captures and writes the page, 3 reports progress and picks 4 (next page) or 5 (finish). Message
 * 5 closes and renames the archive, restores the view and shows the result. OK in the result
 * dialog fires the cancel or completion listener.
 */
package jp.co.dalvozo.mcbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mcbook.widget.SheetView;

/*package*/ final class SnapshotTask implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, SheetView.OnPageUpdatedListener
{
	/**
	 * Indexed by errorCode. The codes are set as follows: 1 when the zip file cannot be opened, 2
	 * when storage is not mounted, 3 when the path exists but is not a folder, 4 when mkdirs
	 * fails, 5 on any zip write or close failure, and 6 when the final rename fails.
	 */
	private static final String messages[] =
	{
		"正常終了しました",
		"予期しないエラーが発生しました。",
		"SDカードを認識できません。\nSDカードが挿入されているか確認して下さい。",
		"SDカード直下にある mcbookshot がフォルダではありません。\n削除するかフォルダとして作成し直して下さい。",
		"mcbookshot フォルダの作成に失敗しました。\nSDカードの空き容量を確認して下さい。",
		"SDカードに空き容量が無いため途中で終了します。\n空き容量を確保してから再度実行して下さい。",
		"ファイル名の変更に失敗しました。",
	};

	private Context					context;
	private ProgressDialog			progressDialog;
	/*package*/ SheetView			sheetView;
	/**
	 * This value is only written into description.xml, as Landscape or Portrait.
	 */
	private int						orientation;

	/*package*/ File 				shotDir;
	/*package*/ String				savedFileName;
	/*package*/ ZipOutputStream		zipStream;

	/**
	 * Holds the view's previous listener while this task listens in its place. Message 3 keeps
	 * forwarding page updates to it, and message 5 reinstalls it.
	 */
	private SheetView.OnPageUpdatedListener	pageUpdatedListener;

	private boolean					busy         = false;
	/*package*/ boolean				cancelled    = false;
	/*package*/ int					errorCode    = 0;
	private long					startTime    = 0;
	private long					endTime      = 0;
	/**
	 * Holds the page effect that was in force before start2 set it to 0. Message 5 restores it.
	 */
	private int						savedPageEffect = 0;

	private OnCompletionListener	completionListener = null;
	private OnCancelListener		cancelListener     = null;

	/*package*/ Handler handler = new Handler()
	{
		// The handler is built with the no-argument constructor, so all five cases run on the
		// thread that constructed the task, and that thread needs a Looper.
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// ショット対象(全)ページ数画面更新
				case 1:
					if (progressDialog != null)
					{
						// arg1 carries the total page count that the worker read at start. Until
						// this message arrives, the bar stays indeterminate with a max of 0.
						progressDialog.setMax(msg.arg1);
						progressDialog.setIndeterminate(false);
					}
					break;

				// スナップショット取得
				case 2:
					final PageUpdate update = (PageUpdate)msg.obj;

					// The cached bitmap is taken here, right after invalidating. Only the PNG
					// compression is moved to a separate thread.
					sheetView.invalidate();
					final Bitmap snapshot = sheetView.getDrawingCache();

					// Only one writer thread runs at a time, because the next page is requested
					// only after this page's message 3 arrives. This keeps the zip entries in page
					// order without any locking.
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							// キャンセル
							if (cancelled)
							{
								// After a cancel nothing is written, but message 3 is still sent.
								// Message 3 sees the cancel and routes the run to message 5.
								handler.sendMessage(handler.obtainMessage(3, update));
							}
							else  // キャンセル以外
							{
								//ＺＩＰへ直接書き込み版
								String fileName = String.format("%05d.png", update.getPage());
								ZipEntry entry = new ZipEntry(fileName);
								try
								{
									zipStream.putNextEntry(entry);
								}
								catch (IOException e)
								{
									// A write failure goes straight to message 5 and skips message
									// 3, so no further page is requested.
									setErrorCode(5);
									handler.sendEmptyMessage(5);
									return;
								}
								if (!snapshot.compress(Bitmap.CompressFormat.PNG, 100, zipStream))
								{
									setErrorCode(5);
									handler.sendEmptyMessage(5);
									return;
								}
								handler.sendMessage(handler.obtainMessage(3, update));
							}
						}
					}).start();
					break;

				// ＵＩ更新など
				case 3:
					PageUpdate update3 = (PageUpdate)msg.obj;
					SheetView view  = update3.getView();
					int       page  = update3.getPage();
					int       row   = update3.getRow();
					int       col   = update3.getColumn();
					// The progress uses the page number itself. The bar is therefore full when the
					// last page's number equals the total read at start.
					progressDialog.setProgress(page);

					// クライアントのページ表示コールバック
					if (pageUpdatedListener != null)
					{
						pageUpdatedListener.onPageUpdated(view, page, row, col);
					}

					// 次ページへ進める
					if (view.getController().isLastPage() || cancelled)
					{
						handler.sendEmptyMessage(5);
					}
					else
					{
						handler.sendEmptyMessage(4);
					}
					break;

				// 現在ページ画面更新完了待ち→次ページへ
				case 4:
					// 次ページへ進める
					if (!sheetView.getController().nextPage())
					{
						// キャンセル
						if (cancelled)
						{
							handler.sendEmptyMessage(5);
						}
						else  // キャンセル以外
						{
							// A false result from nextPage is retried every 100 ms until it
							// succeeds or a cancel is seen. After a successful call, the run
							// continues only when the view reports the new page through
							// onPageUpdated, which starts message 2 again.
							handler.sendEmptyMessageDelayed(4, 100);
						}
					}
					break;

				// ZIPファイルクローズ
				case 5:
					// The label lets a failed putNextEntry skip the description write and still
					// reach the close below. zipStream is null here when the worker stopped before
					// opening the file.
					writeDescription:
					if (zipStream != null) {
						String fileName = String.format("description.xml");
						ZipEntry entry = new ZipEntry(fileName);
						try
						{
							zipStream.putNextEntry(entry);
						}
						catch (IOException e)
						{
							setErrorCode(5);
							// 書き込みを中止してクローズ処理へ進む
							break writeDescription;
						}
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						String currentDate = df.format(new Date());
						// Z formats an offset such as +0900. Inserting a colon before its last two
						// characters gives +09:00.
						currentDate = new StringBuilder(
								currentDate.substring(0, currentDate.length() - 2)).append(":").append(currentDate.substring(currentDate.length() - 2)).toString();
						String description = String.format(
							"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"  +
							"<description>\n"                               +
							"\t<device>%s</device>\n"                       +
							"\t<orientation>%s</orientation>\n"             +
							"\t<date>%s</date>\n"                           +
							"</description>",
							android.os.Build.MODEL, (orientation == Configuration.ORIENTATION_LANDSCAPE) ? "Landscape" : "Portrait", currentDate);
						try
						{
							zipStream.write(description.getBytes());
						}
						catch (IOException e)
						{
							e.printStackTrace();
							setErrorCode(5);
						}
					}

					if (zipStream != null)
					{
						try
						{
							zipStream.flush();
							zipStream.close();
							// Setting the stream to null makes both zip blocks skip themselves if
							// message 5 runs again.
							zipStream = null;
						}
						catch (IOException e)
						{
							setErrorCode(5);
							// This second close is a best effort, and its own failure is ignored.
							try
							{
								zipStream.close();
							}
							catch (IOException e2)
							{}
							zipStream = null;
						}
					}

					// ファイル名の'incomplete'を完了時日時へ置換
					if (!cancelled && errorCode == 0)
					{
						// Only a finished run with no error is renamed from the incomplete name to
						// one carrying the completion time. If the rename fails, code 6 is set and
						// savedFileName keeps the incomplete name.
						File file = new File(shotDir, savedFileName);
						String renamedFileName = buildFileName(true);
						if (file.renameTo(new File(shotDir, renamedFileName)))
						{
							savedFileName = renamedFileName;
						}
						else
						{
							setErrorCode(6);
						}
					}
					// オリジナルの状況へ復旧
					SheetParams params = sheetView.getController().getParams();
					params.setPageEffect(savedPageEffect);
					sheetView.getController().update(params);
					sheetView.setOnPageUpdatedListener(pageUpdatedListener);
					sheetView.setDrawingCacheEnabled(false);
					// busy is cleared before the result dialog appears, so start2 may run again
					// while that dialog is still showing.
					setBusy(false);

					// 結果を表示
					endTime = System.currentTimeMillis();
					if (cancelled)
					{
						showResult("キャンセルされました");
					}
					else
					{
						// errorCode indexes messages directly, so any new code needs a matching
						// entry there.
						showResult(messages[errorCode]);
					}
					break;
				default:
					break;
			}
		}
	};

	public SnapshotTask(Context context, SheetView sheetView, int orientation)
	{
		this.context = context;
		this.sheetView = sheetView;
		this.orientation = orientation;
	}

	/*
	 * PageUpdate class
	 */
	/*package*/ final class PageUpdate
	{
		private SheetView	view;
		private int			page;
		private int			row;
		private int			column;

		/**
		 * Carries one onPageUpdated call's arguments through messages 2 and 3, so message 3 can
		 * report that same page to the client listener.
		 */
		public PageUpdate(SheetView view, int page, int row, int column)
		{
			this.view = view;
			this.page = page;
			this.row = row;
			this.column = column;
		}

		public final SheetView getView()
		{
			return this.view;
		}

		public final int getPage()
		{
			return this.page;
		}

		public final int getRow()
		{
			return this.row;
		}

		public final int getColumn()
		{
			return this.column;
		}
	}

	/*
	 * OnPageUpdatedListener (SheetView.OnPageUpdatedListener) method
	 */
	@Override
	public final void onPageUpdated(SheetView view, int page, int row, int column)
	{
		// ＵＩスレッドに対するメッセージ
		handler.sendMessage(handler.obtainMessage(2, new PageUpdate(view, page, row, column)));
	}

	/*
	 * OnCompletionListener interface
	 */
	public interface OnCompletionListener
	{
		/**
		 * Called from the result dialog's OK button when the run was not cancelled. This includes
		 * runs that ended with an error code.
		 */
		public void onCompletion(SnapshotTask task);
	}

	/*
	 * OnCancelListener interface
	 */
	public interface OnCancelListener
	{
		/**
		 * Called from the result dialog's OK button only when the run was cancelled.
		 */
		public void onCancel(SnapshotTask task);
	}

	/*
	 * setOnCompletionListener method
	 */
	public final void setOnCompletionListener(OnCompletionListener listener)
	{
		completionListener = listener;
	}

	/*
	 * setOnCancelListener method
	 */
	public final void setOnCancelListener(OnCancelListener listener)
	{
		cancelListener = listener;
	}

	/*
	 * start2 method
	 */
	public final void start2()
	{
		// A call made while a run is in progress does nothing. The cancelled flag is reset so that
		// an earlier cancel does not end the new run.
		if (!busy)
		{
			setBusy(true);
			setCancelled(false);

			// ＵＩイベントの差し替え
			pageUpdatedListener = sheetView.getOnPageUpdatedListener();
			sheetView.setOnPageUpdatedListener(this);

			// 見開き効果＝なし
			SheetParams params = sheetView.getController().getParams();
			savedPageEffect = params.getPageEffect();
			params.setPageEffect(0);
			sheetView.getController().update(params);

			// The drawing cache must be on for message 2's getDrawingCache. Message 5 turns it off
			// again.
			sheetView.setDrawingCacheEnabled(true);

			if (progressDialog == null)
			{
				progressDialog = new ProgressDialog(context);
			}
			progressDialog.setMessage("スナップショット保存中...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// The same dialog object is reused across runs, so its max, progress and indeterminate
			// state are reset here until message 1 supplies the page count.
			progressDialog.setMax(0);
			progressDialog.setProgress(0);
			progressDialog.incrementProgressBy(0);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// Cancelling the dialog reaches cancel() through onCancel. That only sets the flag,
			// and the run stops at its next message 2, 3 or 4.
			progressDialog.setOnCancelListener(this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();

			// endTime is set in message 5, and showResult shows the difference between the two
			// times.
			startTime = System.currentTimeMillis();
			endTime = startTime;

			// スナップショット開始
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// 開始時の総ページ数を取得し画面更新指示
					int totalPages = sheetView.getLastPageNumber();
					handler.sendMessage(handler.obtainMessage(1, totalPages, 0));

					// 外部ストレージがなければメッセージを出して終了
					if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					{
						setErrorCode(2);
						handler.sendEmptyMessage(5);
					}
					// 外部ストレージがある場合
					else
					{
						// 全部のスナップショットが入ったzipファイルをＳＤカード直下に作成する機能版
						shotDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/mcbookshot");
						if (!shotDir.exists())
						{
							if (!shotDir.mkdirs())
							{
								setErrorCode(4);
							}
						}
						else if (!shotDir.isDirectory())
						{
							setErrorCode(3);
						}

						// フォルダ作成・削除に失敗ならメッセージを出して終了
						if (errorCode != 0)
						{
							handler.sendEmptyMessage(5);
						}
						else  // フォルダ作成・削除に成功
						{
							// 新規の保存ファイル名を作成
							String fileName = buildFileName(false);
							try
							{
								zipStream = new ZipOutputStream(new FileOutputStream(new File(shotDir, fileName)));
							}
							catch (FileNotFoundException e)
							{
								setErrorCode(1);
								handler.sendEmptyMessage(5);
								return;
							}
							savedFileName = fileName;
							zipStream.setMethod(ZipOutputStream.DEFLATED);
							// Capture starts at text position 0. From here, the run advances only
							// through page updates that reach onPageUpdated.
							sheetView.jumpByTextPosition(0);
						}
					}
				}
			}).start();
		}
	}

	/*
	 * cancel method
	 */
	public final void cancel()
	{
		// Only the flag is set here, and no I/O is interrupted. Calls made while idle are ignored.
		if (busy)
		{
			setCancelled(true);
		}
	}

	/*
	 * buildFileName method
	 */
	private String buildFileName(boolean complete)
	{
		// Takes the segment before the last dot of the package name. For a.b.c this gives b and
		// the name shot_b_incomplete.zip; a name with no dot is used whole. When complete is true,
		// the time is month, day, hour and minute digits.
		String packageName = context.getPackageName();
		int startIndex = 0;
		int endIndex = packageName.lastIndexOf('.');
		if (endIndex == -1)
		{
			endIndex = packageName.length();
		}
		else
		{
			startIndex = packageName.lastIndexOf('.', endIndex - 1) + 1;
		}
		String time;
		if (complete)
		{
			DateFormat dateFormat = new SimpleDateFormat("MMddHHmm");
			time = dateFormat.format(new Date());
		}
		else
		{
			time = "incomplete";
		}
		return String.format("shot_%s_%s.zip", packageName.subSequence(startIndex, endIndex) , time);
	}

	/*
	 * setter methods
	 */
	private synchronized void setBusy(boolean flag)
	{
		busy = flag;
	}

	private synchronized void setCancelled(boolean flag)
	{
		cancelled = flag;
	}

	private synchronized void setErrorCode(int code)
	{
		errorCode = code;
	}

	/*
	 * DialogInterface.OnCancelListener method
	 */
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		cancel();
	}

	/*
	 * showResult method
	 */
	private void showResult(String status)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		long time = endTime - startTime;
		// An elapsed time of 3723004 ms splits into h=1, m=2, s=3 and l=4, which is shown as
		// 1:02:03.004.
		long h = time / 3600000;
		long m = time % 3600000 / 60000;
		long s = time %   60000 /  1000;
		long l = time %    1000;
		String message = String.format("%s\n処理時間：%d:%02d:%02d.%03d", status, h, m, s, l, savedFileName );
		// The file-name line is added only after a zip file was opened. That never happens on
		// storage or folder errors, since savedFileName stays null.
		if (savedFileName == null || savedFileName.length() <= 0)
		{
			builder.setMessage(message);
		}
		else
		{
			message += String.format("\n保存ファイル名：\n%s", savedFileName);
			builder.setMessage(message);
		}
		builder.setCancelable(false);
		// The OK button is handled by this task's onClick.
		builder.setPositiveButton(android.R.string.ok, this);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/*
	 * DialogInterface.OnClickListener method
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// 結果表示ダイアログのOKボタン押下
		progressDialog.dismiss();
		// The progress dialog stays open behind the result until OK is pressed. The cancelled flag
		// decides which listener is told.
		if (cancelled)
		{
			if (cancelListener != null)
			{
				cancelListener.onCancel(SnapshotTask.this);
			}
		}
		else
		{
			if (completionListener != null)
			{
				completionListener.onCompletion(SnapshotTask.this);
			}
		}
	}
}
