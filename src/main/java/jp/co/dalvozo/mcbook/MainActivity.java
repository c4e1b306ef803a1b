/*
 * Runs the reading screen. A chain of messages on messageHandler drives startup: it locates the
 * content, opens it with MeCLWrapper, loads layered settings, shows an optional content list or
 * cover, prepares files and wires the SheetView; any failure goes to one error dialog that
 * finishes the activity. The application singleton holds the state each step reads and writes: the
 * main and second wrappers, the app config, and the first and second sheet params; saveSettings
 * writes it back on pause. Once the first page draws, the activity answers sheet events for
 * overlays, bookmarks, markers, memos, links, notes and tables in a floating popup, audio,
 * read-aloud and downloadable fonts.
 */
package jp.co.dalvozo.mcbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.dalvozo.mcbook.provider.Bookmarks;
import jp.co.dalvozo.mcbook.provider.CommonSettings;
import jp.co.dalvozo.mcbook.provider.ContentSettings;
import jp.co.dalvozo.mcbook.provider.Contents;
import jp.co.dalvozo.mcbook.provider.Markers;
import jp.co.dalvozo.mcbook.provider.Memos;
import jp.co.dalvozo.mcbook.widget.ColorIconView;
import jp.co.dalvozo.mcbook.widget.ColorPickerView;
import jp.co.dalvozo.mcbook.widget.ConfigView;
import jp.co.dalvozo.mcbook.widget.FloatWindowView;
import jp.co.dalvozo.mcbook.widget.ISheetController;
import jp.co.dalvozo.mcbook.widget.IndexListView;
import jp.co.dalvozo.mcbook.widget.MediaPlayController;
import jp.co.dalvozo.mcbook.widget.MenuView;
import jp.co.dalvozo.mcbook.widget.PageControlLayout;
import jp.co.dalvozo.mcbook.widget.SearchView;
import jp.co.dalvozo.mcbook.widget.SelectMenuView;
import jp.co.dalvozo.mcbook.widget.SheetParams;
import jp.co.dalvozo.mcbook.widget.SheetView;
import jp.co.dalvozo.mcbook.widget.TableView;
import jp.co.dalvozo.mcbook.widget.TapAreaSettingView;
import jp.co.dalvozo.mcbook.widget.TopLayerView;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.UnsupportedVersionException;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * メインアクティビティ
 *
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
														ISheetController.OnErrorListener, ISheetController.OnParamsUpdatedListener,
														MediaPlayController.OnMediaCompListener, MediaPlayController.OnMediaPlayListener,
														MenuView.OnBrightnessChangedListener,
														SheetView.OnPageUpdatedListener, SheetView.OnPreDrawListener,
														SheetView.OnSheetEventListener, SheetView.OnTextEventListener,
														SheetView.OnTouchPageListener {

	/**
	 * エラーコード
	 */
	private static final int ERROR_CONTENT_ID			= 101;
	/**
	 * Error codes 101 to 106 travel as arg1 of message 0xff through postError. showErrorDialog
	 * then uses them both as the activity result and to pick the alert text. Code 105 finishes at
	 * once with no dialog.
	 */
	private static final int ERROR_INVALID_KEY			= 102;
	private static final int ERROR_CONTENT_NOT_FOUND	= 103;
	private static final int ERROR_NO_STORAGE			= 104;
	private static final int ERROR_UNSUPPORTED_VERSION	= 105;
	private static final int ERROR_BOOKFORM				= 106;

	/**
	 * 終了メッセージ
	 */
	private static final int RESULT_FINISH = 254;
	/**
	 * Stays 0 until showErrorDialog records an error code. onPause saves settings and the reading
	 * position only while it is still 0, so a start that failed does not write back half-loaded
	 * settings.
	 */
	private int resultCode = 0;

	/**
	 * アプリケーションシングルトン
	 */
	MCBookApplication	app;

	/**
	 * スプラッシュタスク
	 */
	private SplashTask	splashTask		= null;

	/**
	 * 表示コンテンツ
	 */
	int					contentIndex	= -1;

	/**
	 * コンテンツIDとコンテンツのパス
	 */
	private String		contentId		= null;
	/**
	 * Either the literal "assets" in assets mode or the absolute path of mor_cache/<contentId>
	 * under the app files directory. setupContentPath sets it, and every MeCLWrapper built in this
	 * class receives it.
	 */
	String				contentPath		= null;

	/**
	 * シートビュー
	 */
	private PageControlLayout pageControlLayout	= null;
	/**
	 * The main page view, taken from pageControlLayout in onCreate. Most handlers below use it
	 * without a null check, so they only work once onCreate has got past the intent check.
	 */
	SheetView				sheetView			= null;

	/**
	 * ポップアップシート
	 */
	private SheetView		popupSheetView		= null;

	/**
	 * 表
	 */
	TableView				tableView			= null;

	/**
	 * メニュー
	 */
	MenuView				menuView			= null;

	/**
	 * 検索
	 */
	SearchView				searchView			= null;

	/**
	 * 操作設定レイアウト
	 */
	private FrameLayout		configLayout		= null;

	/**
	 * 操作設定
	 */
	ConfigView				configView			= null;

	/**
	 * タップエリア設定
	 */
	private TapAreaSettingView		tapAreaView		= null;

	/**
	 * 選択メニュー
	 */
	private SelectMenuView			selectMenu		= null;

	/**
	 * マーカーメニュー
	 */
	private SelectMenuView			markerMenu;

	/**
	 * Null until onPreDraw loads it from storage. After that the add and delete handlers change
	 * this list and storage together, and IndexListView deletes by index into it.
	 */
	private ArrayList<Bookmark> bookmarks;

	/**
	 * リンク
	 */
	private LinkInfo[]				linkInfos		= null;
	/**
	 * Content index the link list was last built for. The initial -1 never equals a real index, so
	 * the first call to getLinkInfos builds the list.
	 */
	private int						linkInfosContent= -1;

	/**
	 * 注釈
	 */
	private Note					note			= null;

	/**
	 * セクションエントリ(本文)
	 */
	PageIndexReader.Entry			mainSection		= null;

	/**
	 * セクションエントリ(注釈)
	 */
	private PageIndexReader.Entry	noteSection		= null;

	/**
	 * 読み上げ(AudioSync)のコントローラ
	 */
	private ReadAloudController		readAloudController	= null;
	/**
	 * At most one of these two stays non-null after setupSheetViews. AudioSync is tried first, and
	 * ReadAloudPlayer only when AudioSync is not enabled; readAloudController points at whichever
	 * one survived.
	 */
	private AudioSync				audioSync			= null;
	private ReadAloudPlayer			readAloud			= null;

	/**
	 * ダウンロードフォント情報
	 */
	private ArrayList<DownloadFontInfo>	downloadFonts = null;

	/**
	 * マーカー
	 */
	ArrayList<Highlighter>					markers		= null;

	/**
	 * メモ
	 */
	ArrayList<Memo>					memos		= null;

	/**
	 * 履歴
	 */
	private History					history			= null;


	/**
	 * Set when the assets-mode preparation task reports completion, whatever its error code.
	 */
	boolean							contentLoaded	= false;

	/**
	 * 提供データ取り込みタスク
	 */
	AsyncTask<?, ?, ?>		fileTask;


	/**
	 * 電源状態
	 */
	private PowerManager.WakeLock			wakeLock		= null;


	/**
	 * メディアプレーヤー
	 */
	private MediaPlayerController	mediaPlayer	= null;

	/**
	 * ダイアログ
	 */
	private Dialog				dialog				= null;


	/**
	 * トースト
	 */
	private Toast					toast				= null;


	/**
	 * 選択メニューアンカー
	 */
	private Rect					anchorRect			= new Rect();

	/**
	 * 選択メニューの表示状態
	 */
	private boolean					selectMenuShown		= false;
	/**
	 * The shown flags record that a show was requested. The positioning runnables posted by the
	 * show methods check them, so a hide issued before the runnable runs keeps the menu from
	 * appearing.
	 */
	private boolean					markerMenuShown		= false;


	/**
	 * True from setupSheetViews until the first onPageUpdated. While it is true, the 3-second
	 * timeout reports ERROR_BOOKFORM, and the back key is left unconsumed instead of finishing.
	 */
	boolean			pendingPageDraw	= false;

	/**
	 * waitingForResult marks a multi-content book whose content list was requested.
	 * contentListOpened stops ContentListActivity from being started twice, and onActivityResult
	 * clears it. Together they let the back key reopen the list instead of finishing.
	 */
	private boolean	waitingForResult = false;
	private boolean	contentListOpened = false;
	/**
	 * Set by finishActivity right after finish(). messageHandler drops every message once this
	 * flag or isFinishing() is true.
	 */
	private boolean finishing = false;

	/**
	 * メニューを閉じる
	 */
	final Runnable hideMenuRunnable = new Runnable() {
		// onMediaPlayListener posts this 1200 ms after media starts, so the audio-only menu closes
		// by itself. showMenu2 removes it when the user asks for a bar.
		public final void run() {
			hideMenu2();
		}
	};


	/**
	 * Next startup step held back while the splash is still running; -1 means none.
	 * handlePendingState posts it when message 2 arrives.
	 */
	private int pendingState = -1;


	/**
	 * メッセージハンドラ
	 */
	final Handler messageHandler = new Handler() {
		// Each what value runs one startup step, and each step posts the next, so the steps run
		// strictly in order on the main thread. The order is 1 setupContentPath, 3
		// prepareContentData (file mode only), 4 openMeclWrapper, 5 loadSettings, then 6 the
		// content list or 7 the cover, then 8 file preparation and 9 sheet setup. Message 2
		// releases a step parked during the splash, 254 finishes, and 0xff shows the error dialog
		// for arg1.
		public final void handleMessage(Message msg) {
			// Steps or errors that arrive after finish(), such as the delayed ERROR_BOOKFORM
			// timeout, are ignored here instead of touching views that are being torn down.
			if (isFinishing() || finishing) {
				return;
			}

			switch (msg.what) {
				case 1:
					setupContentPath();
					break;

				case 2:
					handlePendingState();
					break;

				case 3:
					prepareContentData();
					break;

				case 4:
					openMeclWrapper();
					break;

				case 5:
					loadSettings();
					break;

				case 6:
					openContentList();
					break;

				case 7:
					showCover();
					break;

				case 8:
					startFilePreparation();
					break;

				case 9:
					setupSheetViews();
					break;

				case RESULT_FINISH:
					finishActivity();
					break;

				case 0xff:
					showErrorDialog(msg.arg1);
					break;

				default:
					break;
			}
		}
	};

	private final Object lock = new Object();

	/**
	 * ページが描画済みか
	 */
	private boolean pageShown = false;


	/**
	 * アクティビティが生成された時に呼び出される
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The display density is stored as a whole percentage: density 1.5 gives 150, and 2.625
		// gives 262.5, which Math.round turns into 263.
		ViewerUtils.setScalePercent(Math.round(getResources().getDisplayMetrics().density * 100));

		// シングルトン生成
		app = MCBookApplication.getInstance();
		// The singleton is initialized first because every later step reads its config, wrappers
		// and sheet params.
		app.initialize(this);

		// An intent without a data URI means assets mode. Otherwise the URI and both the
		// CONTENT_ID and CONTENT_VERSION extras are required; if any is missing, startup ends with
		// ERROR_CONTENT_ID.
		if (!isAssetsMode()) {
			Intent intent = getIntent();

			if ((intent.getData() == null)							||
				(intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID")		== null) ||
				(intent.getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION")== null)) {

				// Returns before setContentView and before postStep(1), so no view field is set
				// and no startup step runs; only the error dialog follows.
				postError(ERROR_CONTENT_ID);
				return;
			}
		}


		// 画面の構成
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.mor_main);

		// Resources are handed to MeCLWrapper before any wrapper is constructed in
		// openMeclWrapper.
		MeCLWrapper.setResources(getResources());

		FrameLayout layout = (FrameLayout)findViewById(R.id.mor_root_layout);
		AppConfig config = app.getAppConfig();

		// Splash items are queued in order, the viewer splash first and then the publisher splash.
		// If the viewer splash is off, the processing overlay is shown at once instead.
		ArrayList<SplashItem> splashs = new ArrayList<SplashItem>();
		if (config.isMCBookSplashEnabled()) {
			int color = config.getMCBookSplashBackgroundColor();
			splashs.add(new SplashItem(R.drawable.mor_splash_m, color, R.anim.mor_show_splash_m));
		} else {
			showProcessing();
		}

		if (config.isPublisherSplashEnabled()) {
			int color = config.getPublisherSplashBackgroundColor();
			splashs.add(new SplashItem(R.drawable.mor_splash_p, color, R.anim.mor_show_splash_p));
		}

		// SplashTask only runs when at least one splash is enabled. When none is, splashTask stays
		// null and loadSettings posts its next step directly.
		if (splashs.size() > 0) {
			splashTask = new SplashTask(this, layout);
			splashTask.setOnCompletionListener(new MainActivity$54(this));

			splashTask.execute(splashs.toArray(new SplashItem[splashs.size()]));
		}

		// The sheet view lives inside pageControlLayout, which reports page updates to this
		// activity and position updates to menuView.
		pageControlLayout = (PageControlLayout)findViewById(R.id.mor_text_view);
		pageControlLayout.setOnPageUpdatedListener(this);

		sheetView = pageControlLayout.getSheetView();
		sheetView.initPageIndicator();


		menuView = (MenuView)findViewById(R.id.mor_menu);
		menuView.setOnBrightnessChangedListener(this);


		searchView = (SearchView)findViewById(R.id.mor_search);
		searchView.setSearchListener(new MainActivity$2(this));
		searchView.setSearchListener(new MainActivity.SearchPositionListener());
		searchView.setSearchController(new MainActivity$3(this));
		searchView.setSheetController(sheetView.getController());

		pageControlLayout.setOnUpdatePositionListener(menuView);


		// 戻るボタン
		if (isAssetsMode()) {
			// In assets mode the back icon is hidden, although the click listener is still
			// attached to it below.
			menuView.findViewById(R.id.mor_menu_icon_back).setVisibility(View.GONE);
		}
		menuView.findViewById(R.id.mor_menu_icon_back).setOnClickListener(this);
		menuView.findViewById(R.id.mor_btn_show_index).setOnClickListener(this);
		menuView.findViewById(R.id.mor_btn_help).setOnClickListener(this);
		menuView.findViewById(R.id.mor_btn_reverse).setOnClickListener(this);
		menuView.findViewById(R.id.mor_btn_search).setOnClickListener(this);
		menuView.findViewById(R.id.mor_btn_add_bookmark).setOnClickListener(this);

		// インフォ
		menuView.setRunnableOnClickInfoButton(new Runnable() {
			public final void run() {
				showInfo();
			}
		});

		// スナップショット１
		menuView.setRunnableOnClickSnapshotOneButton(new Runnable() {
			public final void run() {
				showSnapshotOne();
			}
		});

		// スナップショットオール
		menuView.setRunnableOnClickSnapshotAllButton(new Runnable() {
			public final void run() {
				showSnapshotAll();
			}
		});


		// 同梱フォントのサイズを確認
		InputStream is = getResources().openRawResource(R.raw.mor_001_000_dat);
		// Measures the bundled font resource by skipping through it 4096 bytes at a time until
		// skip returns 0. For a 10000-byte resource that is 4096, 4096 and 1808, giving 10000. Any
		// positive total marks ViewerUtils as initialized, which enables the bundled font in
		// setupSheetViews.
		long fileSize = 0;
		try {
			while (true) {
				long len = is.skip(4096);
				if (len > 0) {
					fileSize += len;
				} else {
					break;
				}
			}
			is.close();
		} catch (IOException e) {
			try {
				is.close();
			} catch (IOException ex) {}
		}

		// With a zero size the flag stays unset, and setupSheetViews then starts the sheet only if
		// the content brings its own fonts.
		if (fileSize > 0) {
			ViewerUtils.markInitialized();
		}


		// Starts the startup chain. Step 1 runs on a later pass of the main loop, after onCreate
		// has returned and the views exist.
		postStep(1);
	}

	/**
	 * Assets mode depends only on the intent having no data URI, and nearly every step branches on
	 * it.
	 */
	final boolean isAssetsMode() {
		return getIntent().getData() == null;
	}

	/**
	 * Posts a startup step as an empty message, so it runs after whatever is already queued.
	 */
	void postStep(int state) {
		messageHandler.sendEmptyMessage(state);
	}

	/**
	 * The error code rides in arg1 of message 0xff, so it is reported on the main thread through
	 * the same queue as the startup steps.
	 */
	void postError(int code) {
		messageHandler.sendMessage(messageHandler.obtainMessage(0xff, code, 0));
	}

	private void setupContentPath() {
		// In assets mode the package name serves as the content ID, and startup jumps straight to
		// step 4, skipping the cache and user-data handling.
		if (isAssetsMode()) {
			contentId	= getPackageName();
			contentPath	= "assets";

			postStep(4);
		} else {
			contentId	= getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_ID");

			File	rootDir		= getFilesDir();
			File	cacheDir	= new File(rootDir, "mor_cache");
			File	contentDir	= new File(cacheDir, contentId);
			// The content ID from the intent is joined into a path. The canonical-path check
			// rejects any ID that resolves outside mor_cache, such as one with ".." segments, and
			// also one that resolves to mor_cache itself.
			if (!isInsideDirectory(cacheDir, contentDir)) {
				postError(ERROR_CONTENT_ID);
				return;
			}
			contentPath	= contentDir.getAbsolutePath();

			postStep(3);
		}
	}

	/**
	 * Compares canonical paths with a separator appended to the base. So /f/mor_cache2/x is not
	 * inside /f/mor_cache, and neither is the base itself. Any IOException while resolving counts
	 * as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File target) {
		try {
			String basePath		= baseDir.getCanonicalPath();
			String targetPath	= target.getCanonicalPath();
			return targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * If loadSettings parked a step because the splash was still running, that step is posted now
	 * and cleared. Otherwise startup has not reached that point yet, so only the processing
	 * overlay is shown.
	 */
	private void handlePendingState() {
		if (pendingState > 0) {
			postStep(pendingState);
			pendingState = -1;
		} else {
			showProcessing();
		}
	}

	private void prepareContentData() {
		// Assets mode has no cache or user data to manage, so it goes straight to opening the
		// wrapper.
		if (isAssetsMode()) {
			postStep(4);
		} else {
			// 自動しおりを削除
			if (getIntent().getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.READ_FROM_TOP", false)) {
				// Deleting the auto bookmark means onPreDraw finds none and starts reading at text
				// position 0.
				Bookmarks.deleteAutoBookmark(this, contentId);
			}

			// キャッシュを削除
			boolean clearCache = getIntent().getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_CACHE", false);

			// コンテンツバージョンを比較
			String contentVersion = getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION");
			// The cache is cleared when the stored revision differs from CONTENT_VERSION, when the
			// stored revision is empty, or when no content info is stored yet. For example, stored
			// "3" and intent "4" clears it, and equal strings keep it. An empty CONTENT_VERSION
			// skips the comparison, so only the CLEAR_CACHE extra decides.
			if (!TextUtils.isEmpty(contentVersion)) {
				Content info = Contents.getContentInfo(this, contentId);
				boolean needClearCache = false;
				if (info != null) {
					String oldVersion = info.getRevision();
					if (!TextUtils.isEmpty(contentVersion) && !TextUtils.isEmpty(oldVersion)) {
						needClearCache = !oldVersion.equals(contentVersion);
					} else {
						needClearCache = true;
					}
				} else {
					needClearCache = true;
				}

				if (needClearCache) {
					clearCache = true;
				}
			}

			// Deleting the content directory makes the following preparation pass rebuild it from
			// the intent's data.
			if (clearCache) {
				File contentDir = new File(contentPath);
				ViewerUtils.deleteRecursively(contentDir);
			}


			// ユーザーデータ削除
			boolean deleteUserData = getIntent().getBooleanExtra("jp.co.dalvozo.mcbook.intent.extra.CLEAR_USER_DATA", false);
			// CLEAR_USER_DATA removes everything stored for this content ID before the files are
			// prepared.
			if (deleteUserData) {
				ViewerUtils.deleteAllContentData(this, contentId);
			}

			// ファイル用意
			prepareFiles(true, new MainActivity$45(this));
		}
	}

	/**
	 * Opens the content with MeCLWrapper at full display size and maps each construction failure
	 * to an error code. It then stores the viewer info and the intent's version as the content
	 * info before posting step 5. That stored revision is what prepareContentData compares against
	 * on the next launch.
	 */
	private void openMeclWrapper() {
		AssetManager assets = null;
		// An AssetManager is passed only in assets mode; in file mode null goes along with the
		// cache path.
		if (isAssetsMode()) {
			assets = getAssets();
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float[] dpi = new float[2];
		// Only the first dpi value is passed on to the wrapper.
		AppConfig.getDeviceDpi(this, dpi);

		MeCLWrapper wrapper = null;

		try {
			String shopId = getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID");
			// Without a SHOP_ID extra the constructor without a shop ID is used.
			if (TextUtils.isEmpty(shopId)) {
				wrapper = new MeCLWrapper(contentPath, assets, metrics.widthPixels, metrics.heightPixels, (int)dpi[0]);
			} else {
				wrapper = new MeCLWrapper(contentPath, assets, metrics.widthPixels, metrics.heightPixels, (int)dpi[0], shopId);
			}

		} catch (InvalidKeyException e) {
			// Each failure returns before app.setMeclWrapper, so no wrapper is stored and later
			// steps never run.
			postError(ERROR_INVALID_KEY);
			return;
		} catch (IOException e) {
			postError(ERROR_NO_STORAGE);
			return;
		} catch (UnsupportedVersionException e) {
			postError(ERROR_UNSUPPORTED_VERSION);
			return;
		}

		// COMPATIBILITY_MODE defaults to 0 when the extra is absent.
		wrapper.setCompatibilityMode(getIntent().getIntExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", 0));
		wrapper.updateDisplaySize(metrics.widthPixels, metrics.heightPixels);
		app.setMeclWrapper(wrapper);


		// コンテンツを保存
		ViewerInfo viewerInfo = wrapper.getViewerInfo();
		Content info = new Content();
		ViewerUtils.copyViewerInfoToContent(viewerInfo, info);

		// The revision is the intent's version string, which may be empty in file mode and is null
		// in assets mode.
		info.setRevision(getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.CONTENT_VERSION"));

		Contents.setContentInfo(this, contentId, info);

		postStep(5);
	}

	/**
	 * Builds the effective config and first sheet params in layers: viewer info first, then stored
	 * common settings, then stored per-content settings. When a stored set is missing, a fresh
	 * object is filled from the current values instead. Both objects are kept in the singleton, so
	 * saveSettings always has something to write back.
	 */
	private void loadSettings() {
		CommonSettings.initialize(this);

		ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();

		File contentDir = new File(contentPath);
		// Legacy settings are migrated before they are read below. They are keyed by the content
		// directory name and the content ID.
		ViewerUtils.migrateLegacySettings(this, app.getMeclWrapper(), contentDir.getName(), contentId, viewerInfo.getContentDir(0));

		AppConfig appConfig = app.getAppConfig();
		ViewerUtils.copyViewerInfoToConfig(viewerInfo, appConfig);

		SheetParams params = app.getFirstSheetParams();
		ViewerUtils.copyViewerInfoToSheet(viewerInfo, params);

		CommonSetting commonSetting = new CommonSetting();
		// Stored common settings override the config and the tap area. When none are stored, the
		// new object is filled from the tap area and the config.
		if (CommonSettings.getCommonSettings(this, contentId, commonSetting)) {
			ViewerUtils.copyCommonSettingToConfig(commonSetting, appConfig);
			ViewerUtils.copyTapAreaToSheet(commonSetting, params);
		} else {
			ViewerUtils.copyTapAreaToCommonSetting(params, commonSetting);
			ViewerUtils.copyConfigToCommonSetting(appConfig, commonSetting);
		}

		app.setCommonSetting(commonSetting);

		ContentSetting contentSetting = new ContentSetting();
		// Per-content settings are applied after the common ones, so their values win where both
		// set the same field.
		if (ContentSettings.getContentSettings(this, contentId, contentSetting)) {
			ViewerUtils.copyContentSettingToSheet(contentSetting, params);
			ViewerUtils.copyContentSettingToConfig(contentSetting, appConfig);
		} else {
			ViewerUtils.copySheetToContentSetting(params, contentSetting);
			ViewerUtils.copyConfigToContentSetting(appConfig, contentSetting);
		}

		app.setContentSetting(contentSetting);


		// マルチコンテンツの場合はコンテンツ一覧を表示
		int nextState = 0;
		// A book with several contents goes to the content list (step 6). A single content fixes
		// contentIndex at 0 and goes to the cover step (7), which shows no cover in that case.
		if (app.getMeclWrapper().getViewerInfo().getContentCount() > 1) {
			nextState = 6;
		} else {
			contentIndex = 0;
			nextState = 7;
		}

		// While the splash is still running, the next step is parked in pendingState and message 2
		// releases it later. When the splash has finished or never ran, the step is posted now.
		if ((splashTask != null) && (splashTask.getStatus() != AsyncTask.Status.FINISHED)) {
			pendingState = nextState;
		} else {
			postStep(nextState);
		}
	}

	/**
	 * waitingForResult stays true after the list returns, so a later back key can reopen the list
	 * through step 6.
	 */
	private void openContentList() {
		waitingForResult = true;

		// Guards against starting the list twice if step 6 is posted again while the list is still
		// open.
		if (!contentListOpened) {
			contentListOpened = true;

			Intent	intent = new Intent(this, ContentListActivity.class);
			intent.putExtra("CONTENT_ID", contentId);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Clears the search word because a different content may have been chosen from the list.
	 */
	private void showCover() {
		// 検索用ワードをリセット
		searchView.reset();

		// 表紙を表示
		if (app.getMeclWrapper().getViewerInfo().getContentCount() > 1) {
			// The cover is only shown for books with several contents. Its image is the book's
			// cover image; if that is missing or does not decode, a splash drawable is used
			// instead. When both splashes are enabled, the publisher splash and its background
			// color win. With a real cover image the background stays black.
			int bkColor = Color.BLACK;

			// The decoded bitmap is kept in coverBitmap, so returning from the content list reuses
			// it.
			if (coverBitmap == null) {
				byte[] cover = app.getMeclWrapper().getViewerInfo().getCoverImage();
				if (cover != null) {
					coverBitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
				}
				if (coverBitmap == null) {
					AppConfig config = app.getAppConfig();

					int resId	= 0;
					if (config.isMCBookSplashEnabled()) {
						resId	= R.drawable.mor_splash_m;
						bkColor	= config.getMCBookSplashBackgroundColor();
					}
					if (config.isPublisherSplashEnabled()) {
						resId	= R.drawable.mor_splash_p;
						bkColor	= config.getPublisherSplashBackgroundColor();
					}
					coverBitmap = BitmapFactory.decodeResource(getResources(), resId);
				}
			}

			if (coverView == null) {
				coverView = new ImageView(this);
			}

			// coverShown keeps the view from being added twice. onPageUpdated fades the cover out
			// and removes it once the first page is drawn.
			if (!coverShown) {
				coverView.setBackgroundColor(bkColor);
				coverView.setImageBitmap(coverBitmap);

				FrameLayout	layout	= (FrameLayout)findViewById(R.id.mor_root_layout);
				coverShown = true;

				// The cover is inserted just below the processing overlay when that overlay is
				// attached, so the overlay stays on top. Otherwise the cover goes on top of the
				// root layout.
				int		index	= layout.indexOfChild(processingView);
				if (index >= 0) {
					layout.addView(coverView, index);
				} else {
					layout.addView(coverView);
				}

				fadeInAnimation.setDuration(150);
				coverView.startAnimation(fadeInAnimation);
			}
		}

		// Every path, with or without a cover, continues to file preparation.
		postStep(8);
	}

	/**
	 * ファイルの準備
	 */
	private void startFilePreparation() {
		// Assets mode prepares data from the APK assets into the files directory with
		// AssetsPreparationTask. File mode runs FilePreparationTask again with EPUB conversion
		// off. Both paths end in the same completion listener, which receives the task's error
		// code.
		showProcessing();

		final CompletionListener completion = new MainActivity$53(this);

		// アセットモード
		if (isAssetsMode()) {
			File cacheDir = getFilesDir();

			AssetsPreparationTask	task = new AssetsPreparationTask(getAssets(), app.getMeclWrapper(), contentPath, cacheDir, "assets");
			task.setOnCompletionListener(new AssetsPreparationTask.OnCompletionListener() {
				public final void onCompletion(AssetsPreparationTask task, int errorCode) {
					// fileTask is cleared because onPause cancels any task it still holds when the
					// activity is finishing.
					contentLoaded = true;
					fileTask = null;

					completion.onCompletion2(errorCode);
				}
			});

			fileTask = task;
			task.execute("");
		} else {
			prepareFiles(false, completion);
		}
	}

	/**
	 * Wires this activity as the listener for drawing, touches, text and sheet events, then binds
	 * the wrapper, params and content index. Running heads, sections, notes, read-aloud and fonts
	 * are attached next. sheetView.start runs only at the end, once all of these are in place.
	 */
	private void setupSheetViews() {
		showProcessing();

		// Skips everything if no sheet view exists, which leaves pendingPageDraw false and no
		// timeout scheduled.
		if (sheetView != null) {
			sheetView.setOnPreDrawListener(this);
			sheetView.setOnTouchPageListener(this);
			sheetView.setOnTextEventListener(this);
			sheetView.setOnSheetEventListener(this);
			sheetView.setOnTouchListener(this);
			sheetView.getController().addOnParamsUpdatedListener(this);
			sheetView.getController().addOnErrorListener(this);

			sheetView.setPanelController(new PanelControl());
			sheetView.setMediaController(new MediaControl());

			SheetParams params = app.getFirstSheetParams();
			sheetView.setMeCLWrapper(app.getMeclWrapper());
			sheetView.setSheetParams(params, false);
			sheetView.setContent(contentIndex);

			menuView.init(this, app.getAppConfig(), sheetView.getController(), this, this, false);

			// タイムアウト時間をセット(約3秒)
			pendingPageDraw = true;
			// If no page has been drawn after 3000 ms, onPageUpdated has not cleared
			// pendingPageDraw yet, and the content is reported invalid with ERROR_BOOKFORM.
			messageHandler.postDelayed(new Runnable() {
				public void run() {
					if (pendingPageDraw) {
						postError(ERROR_BOOKFORM);
					}
				}
			}, 3000);


			// 履歴を有効にする
			history = new History(app.getMeclWrapper());
			// The sheet gets a History bound to the main wrapper; addHistory2 and the seek
			// handlers feed it positions through the controller.
			history.setOnHistoryActionListener(new MainActivity$8(this));
			sheetView.setHistory(history);


			// 柱
			MCCHashiraInfo hashiraInfo = null;
			// Running heads come from Info/hashira.tbl in the content's directory. In assets mode
			// the file is read from assets; otherwise it is read from the wrapper's extra
			// directory, and only if it exists and is readable. A missing file leaves hashiraInfo
			// null and neither view gets one.
			try {
				InputStream is = null;
				ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();

				// アセットモード
				if (isAssetsMode()) {

					AssetManager as = getResources().getAssets();
					is = as.open("assets/" + viewerInfo.getContentDir(contentIndex) + "/Info/hashira.tbl");
				} else {

					StringBuilder path = new StringBuilder();
					path.append(app.getMeclWrapper().getExtraDir(this));
					path.append(File.separator);
					path.append(viewerInfo.getContentDir(contentIndex));
					path.append("/Info/hashira.tbl");

					File file = new File(path.toString());
					if (file.isFile() && file.canRead()) {
						is = new FileInputStream(file);
					}
				}

				if (is != null) {
					hashiraInfo = new MCCHashiraInfo(is);
				}

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (hashiraInfo != null) {
				menuView.setHashiraInfo(hashiraInfo);
				searchView.setHashiraInfo(hashiraInfo);
			}


			// セクション
			PageIndexReader reader = null;
			// The section table is located and read the same way as the running heads.
			try {
				InputStream is = null;
				ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();

				// アセットモード
				if (isAssetsMode()) {

					AssetManager as = getResources().getAssets();
					is = as.open("assets/" + viewerInfo.getContentDir(contentIndex) + "/Info/section.tbl");
				} else {

					StringBuilder path = new StringBuilder();
					path.append(app.getMeclWrapper().getExtraDir(this));
					path.append(File.separator);
					path.append(viewerInfo.getContentDir(contentIndex));
					path.append("/Info/section.tbl");

					File file = new File(path.toString());
					if (file.isFile() && file.canRead()) {
						is = new FileInputStream(file);
					}
				}

				if (is != null) {
					reader = new PageIndexReader(is);
				}

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (reader != null) {
				ArrayList<PageIndexReader.Entry>	sections	= reader.getEntries();
				if (sections != null) {
					int numSections	= sections.size();
					// Only a table with at least two entries is used: entry 0 is the main text
					// range and entry 1 the notes range. With fewer entries mainSection stays
					// null, and positions elsewhere in this class are used without a section
					// offset.
					if (numSections > 1) {
						mainSection	= sections.get(0);
						sheetView.setSectionRange(mainSection.getCharStart(), mainSection.getCharEnd());
						menuView.setSectionRange(mainSection.getCharStart(), mainSection.getCharEnd());

						searchView.setMainSectionRange(mainSection.getCharStart(), mainSection.getCharEnd());

						noteSection	= sections.get(1);
						searchView.setNoteSectionRange(noteSection.getCharStart(), noteSection.getCharEnd());
					}
				}
			}

			// 注釈
			try {
				// The notes table is read the same way. A missing file leaves note null, so
				// note-label anchors do nothing and note-range jumps open nothing.
				InputStream is = null;
				ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();

				// アセットモード
				if (isAssetsMode()) {

					AssetManager as = getResources().getAssets();
					is = as.open("assets/" + viewerInfo.getContentDir(contentIndex) + "/Info/note.tbl");
				} else {

					StringBuilder path = new StringBuilder();
					path.append(app.getMeclWrapper().getExtraDir(this));
					path.append(File.separator);
					path.append(viewerInfo.getContentDir(contentIndex));
					path.append("/Info/note.tbl");

					File file = new File(path.toString());
					if (file.isFile() && file.canRead()) {
						is = new FileInputStream(file);
					}
				}

				if (is != null) {
					note = new Note(is);
				}

			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Both views receive the notes object even when it is null.
			sheetView.setNote(note);
			searchView.setNote(note);

			// 読み上げ
			{
				ViewerInfo viewerInfo = MCBookApplication.getInstance().getMeclWrapper().getViewerInfo();

				// AudioSync is tried first. If it is not enabled, ReadAloudPlayer is tried and
				// limited to the main section range when one exists. If neither is ready,
				// readAloudController stays null, and the select menu then hides its audio
				// buttons.
				audioSync = new AudioSync(this, viewerInfo.getContentDir(contentIndex), isAssetsMode());
				if (audioSync.isEnabled()) {
					readAloudController = audioSync;
				} else {
					audioSync = null;

					readAloud = new ReadAloudPlayer(this, viewerInfo.getContentDir(contentIndex), isAssetsMode());
					if (readAloud.isReady()) {
						if (mainSection != null) {
							readAloud.setRange(mainSection.getCharStart(), mainSection.getCharEnd());
						}

						readAloudController = readAloud;
					} else {
						readAloud = null;
					}
				}

				// One listener is shared by whichever controller was chosen.
				if (readAloudController != null) {
					readAloudController.setReadAloudListener(new MainActivity$9(this));
				}

				sheetView.setReadAloudController(readAloudController);

				// Sound info only exists with AudioSync; otherwise null goes to the menu and to
				// the running-head setup.
				List<AudioSync.SoundInfo>	sndinfo	= null;
				if (audioSync != null) {
					sndinfo	= audioSync.getSoundInfoList();
				}

				menuView.setSoundInfo(sndinfo);
				sheetView.setHashiraInfo(hashiraInfo, sndinfo);
			}



			// フォント追加
			if (!isAssetsMode() && ViewerUtils.isInitialized()) {
				// The bundled font is added only in file mode, and only when onCreate found a
				// non-empty font resource.
				MeCLWrapper wrapper = MCBookApplication.getInstance().getMeclWrapper();

				// Each of the 231 rows of fontRawResources is registered with the range i*100 to
				// (i+1)*100-1. Row 2 gets 200–299, and the last row, 230, gets 23000–23099.
				for (int i = 0; i < fontRawResources.length; i++) {
					wrapper.addRawFont("リュウミン L",
										fontRawResources[i],
										R.raw.mor_001_tmh,
										R.raw.mor_001_tmv,
										R.raw.mor_001_pit,
										0, 1, i * 100, ((i + 1) * 100) - 1);
				}

				// ダウンロードフォント
				downloadFonts = new ArrayList<DownloadFontInfo>();
				// Font 1 has no URL and stands for the bundled font. The other entries each carry
				// a URL, a checksum, a byte size, an estimated unpacked size and a type.
				// downloadFontListener uses that type to find the partner font.
				downloadFonts.add(new DownloadFontInfo(1, "リュウミン L", null, null, 0, 0, 0,
													R.raw.mor_001_tmh, R.raw.mor_001_tmv, R.raw.mor_001_pit));
				downloadFonts.add(new DownloadFontInfo(6, "中ゴシック BBB", "http://fonts.example/Fonts/mor_006.zip",
													"90023436bcfe5c1ef50891f43d35d81f", 5456057, 8000000, 0,
													R.raw.mor_006_tmh, R.raw.mor_006_tmv, R.raw.mor_006_pit));
				downloadFonts.add(new DownloadFontInfo(51, "リュウミン B", "http://fonts.example/Fonts/mor_051.zip",
													"18d46a6e6bcf422bc416b008a614e574", 8814328, 12200000, 3,
													R.raw.mor_051_tmh, R.raw.mor_051_tmv, R.raw.mor_051_pit));
				downloadFonts.add(new DownloadFontInfo(7, "太ゴ B101", "http://fonts.example/Fonts/mor_007.zip",
													"c6545534c4a01142b3da03f77cea71f1", 7337676, 10100000, 3,
													R.raw.mor_007_tmh, R.raw.mor_007_tmv, R.raw.mor_007_pit));

				// フォントがダウンロード済みかチェック
				int numDownloadFonts = downloadFonts.size();
				for (int i = 0; i < numDownloadFonts; i++) {
					DownloadFontInfo fontInfo = downloadFonts.get(i);

					// URLが無いものは同梱なのでスキップする
					if (fontInfo.getDownloadURL() == null) {
						// Entries without a URL are marked embedded and skipped; they are never
						// checked on disk or registered here.
						fontInfo.setStatus(DownloadFontInfo.STATUS_EMBEDDED);
						continue;
					}

					// ファイル存在チェック
					String	rootDir	= getFontDirectory(fontInfo.getFontNumber());
					// When the path built from the font directory exists, the font is marked done
					// and registered with the wrapper. In either case the wrapper is then told
					// that this font number is available.
					File	f		= new File(rootDir + String.format("mor_%03d", fontInfo.getFontNumber()));
					if (f.exists()) {
						fontInfo.setStatus(DownloadFontInfo.STATUS_DONE);
						registerFont(fontInfo);
					}

					// ダウンロード可能なフォントを設定する
					wrapper.setAvailableFontFlag(fontInfo.getFontNumber());
				}



				// フォントを再スキャン
				ViewerInfo playInfo = app.getMeclWrapper().getViewerInfo();
				// Font info is refreshed after the fonts above were added and before getFontCount
				// is checked below.
				playInfo.updateFontInfo();
			}


			// Viewerの準備がOKなら読み進める
			ViewerInfo viewerInfo	= app.getMeclWrapper().getViewerInfo();
			// The sheet starts if the bundled font was found or the content carries its own fonts;
			// otherwise startup ends with ERROR_BOOKFORM.
			if (ViewerUtils.isInitialized() || (viewerInfo.getFontCount() > 0)) {
				sheetView.start();
			} else {
				postError(ERROR_BOOKFORM);
			}
		}
	}

	/**
	 * The code is stored both as resultCode, which stops onPause from saving settings, and as the
	 * activity result. An unsupported version finishes silently. Every other code shows a single
	 * non-cancelable alert whose only button finishes the activity.
	 */
	private void showErrorDialog(int errorCode) {
		resultCode = errorCode;
		setResult(errorCode);

		int	resId = 0;
		switch (errorCode) {
			case ERROR_CONTENT_ID:
				resId	= R.string.mor_alert_invalid_param;
				break;

			case ERROR_INVALID_KEY:
				resId	= R.string.mor_alert_invalid_content;
				break;

			case ERROR_CONTENT_NOT_FOUND:
				resId	= R.string.mor_alert_content_not_found;
				break;

			case ERROR_NO_STORAGE:
				resId	= R.string.mor_alert_no_storage;
				break;

			case ERROR_UNSUPPORTED_VERSION:
				finishActivity();
				return;

			case ERROR_BOOKFORM:
				resId	= R.string.mor_alert_invalid_content;
				break;

			default:
				break;
		}

		String msg = getResources().getString(resId);
		MainActivity.OnConfirmFinishListener confirmListener = new MainActivity.OnConfirmFinishListener();

		AlertDialog.Builder	builder	= new AlertDialog.Builder(this);

		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.mor_alert_button_confirm, confirmListener);

		builder.create().show();
	}

	/**
	 * Directory name of the current content. Together with contentId it keys bookmarks, markers
	 * and memos, so each content of a multi-content book keeps its own set.
	 */
	private String getContentDir2() {
		ViewerInfo viewerInfo	= app.getMeclWrapper().getViewerInfo();
		return viewerInfo.getContentDir(contentIndex);
	}

	/**
	 * Copies or converts the intent's data URI into mor_cache/<contentId> on a background task.
	 * convertEpub is true for the first pass from prepareContentData and false for the pass from
	 * startFilePreparation. The listener receives the task's error code before fileTask is
	 * cleared. This method always returns 0.
	 */
	private int prepareFiles(boolean convertEpub, final CompletionListener listener) {
		File cacheDir	= getFilesDir();
		FilePreparationTask task = new FilePreparationTask(this, app.getMeclWrapper(), getIntent().getData(), new File(cacheDir, "mor_cache"), contentId);
		task.setConvertEpub(convertEpub);
		task.setOnCompletionListener(new FilePreparationTask.OnCompletionListener() {
			@Override
			public final void onCompletion(FilePreparationTask task, int errorCode) {
				if (listener != null) {
					listener.onCompletion2(errorCode);
				}

				fileTask = null;
			}
		});

		fileTask = task;
		task.execute("");

		return 0;
	}



	/**
	 * Hides the soft keyboard only when some view has focus, because the window token comes from
	 * that view.
	 */
	public void imeoff() {
		InputMethodManager imm;
		imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * アクティビティが中断した時に呼び出される
	 *
	 */
	@Override
	protected void onPause() {
		super.onPause();


		// 電源解放
		if (wakeLock != null) {
			// The wake lock taken in onResume is released, so the screen can dim and sleep
			// normally while the activity is in the background.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}


		// Media playback and read-aloud stop on every pause, not only when finishing.
		if (mediaPlayer != null) {
			mediaPlayer.asPlayController().stopMedia();
		}

		// 読み上げを停止
		if ((readAloudController != null) && (readAloudController.isPlaying() || readAloudController.isPaused())) {
			// Read-aloud is stopped whether it is playing or paused.
			readAloudController.stop();
		}

		// ファイル準備タスクを止める
		if (isFinishing() && (fileTask != null) && !fileTask.isCancelled()) {
			// The preparation task is cancelled only when the activity is finishing. A pause for
			// another activity, such as the content list, lets it keep running.
			fileTask.cancel(false);
		}


		// Settings and the auto bookmark are saved only when no error code has been recorded.
		if (resultCode == 0) {
			saveSettings();
		}

		// Menu and search are closed only when the activity is merely pausing.
		if (!isFinishing()) {
			hideMenu2();
			hideSearch2();
		}

		// スナップショットタスクを止める
		if (snapshotTask != null) {
			// A running snapshot task is cancelled, which also unlocks the orientation through its
			// cancel listener.
			snapshotTask.cancel();
		}
	}

	/**
	 * アクティビティが前面に来た時に呼び出される
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();


		// 電源取得
		if (wakeLock != null) {
			// Any old lock is released first, so repeated resumes never hold two locks.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}

		// A fresh SCREEN_DIM wake lock keeps the screen on, possibly dimmed, while the activity is
		// in front.
		PowerManager PM = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = PM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MCBookViewer");
		wakeLock.acquire();
	}

	/**
	 * アクティビティが見えなくなった時に呼び出される
	 *
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * アクティビティが終了する時に呼び出される
	 *
	 */
	@Override
	protected void onDestroy() {
		// Read-aloud resources are released first. Then both MeCL wrappers and the wrapper's
		// class-level state are released.
		readAloudController = null;
		if (audioSync != null) {
			audioSync.release();
			audioSync = null;
		}
		if (readAloud != null) {
			readAloud.close();
			readAloud = null;
		}

		if (app.getMeclWrapper() != null) {
			app.getMeclWrapper().release();
		}
		if (app.getSecondMeclWrapper() != null) {
			app.getSecondMeclWrapper().release();
		}
		MeCLWrapper.finalizeClass();

		// Downloaded fonts that the user marked for deletion are removed only now. Until then they
		// stay registered with the wrapper for the rest of the session.
		if (downloadFonts != null) {
			int numDownloadFonts = downloadFonts.size();
			for (int i = 0; i < numDownloadFonts; i++) {
				DownloadFontInfo fontInfo = downloadFonts.get(i);
				if (fontInfo.isDeleteWithFinish()) {
					String	rootDir	= getFontDirectory(fontInfo.getFontNumber());
					File	f		= new File(rootDir);
					if (f.exists()) {
						ViewerUtils.deleteRecursively(f);
					}
				}
			}
		}

		// This is the Temporary directory under which startAudioByAnchor looks up anchor audio
		// files.
		MeCLWrapper wrapper	= app.getMeclWrapper();
		if (wrapper != null) {
			File tempDir	= new File(wrapper.getExtraDir(this), "Temporary");
			ViewerUtils.deleteRecursively(tempDir);
		}

		super.onDestroy();
		// The process is killed after super.onDestroy, so no static state, such as the shared
		// animations or the ViewerUtils flags, carries over to the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/**
	 * トースト表示
	 *
	 * キューを使わずすぐに表示する
	 *
	 * @param text 表示するテキスト
	 */
	private void showToast(String text) {
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void showToastResource(int resId) {
		showToast(getText(resId).toString());
	}



	/**
	 * メニューを開く
	 *
	 */
	void showMenu2(boolean showInfo, boolean showIcon) {
		// Returns early if the menu is already on screen, so switching which bars are visible
		// requires a hide first.
		if ((menuView == null) || menuView.isShown()) {
			return;
		}


		// 検索ビューを閉じる
		hideSearch2();


		// showInfo controls the top bar and showIcon the bottom bar. onMediaPlayListener passes
		// false for both, so only the audio layout shows.
		if (showInfo) {
			menuView.findViewById(R.id.mor_menu_top_layout).setVisibility(View.VISIBLE);
		} else {
			menuView.findViewById(R.id.mor_menu_top_layout).setVisibility(View.INVISIBLE);
		}
		if (showIcon) {
			menuView.findViewById(R.id.mor_menu_bottom_layout).setVisibility(View.VISIBLE);
		} else {
			menuView.findViewById(R.id.mor_menu_bottom_layout).setVisibility(View.INVISIBLE);
		}

		// A request for either bar cancels any pending auto-hide, so the menu the user asked for
		// stays open.
		if (showInfo || showIcon) {
			messageHandler.removeCallbacks(hideMenuRunnable);
		}


		// メニューを表示
		if (menuView.getVisibility() != View.VISIBLE) {
			// Each time the menu appears, its submenus are collapsed and it receives the current
			// read-aloud controller before refreshing.
			menuView.hideSubMenus(false);
			menuView.setVisibility(View.VISIBLE);


			// アニメーション
			AlphaAnimation	anim	= new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(400);
			menuView.startAnimation(anim);

			menuView.setReadAloudController(readAloudController);
			menuView.update();
		}
	}

	/**
	 * メニューを閉じる
	 *
	 * @return メニューが開いていたら true 、 開いていなかったら false
	 */
	private boolean hideMenu2() {
		// Returns whether the menu was actually visible and hidden. onTouch uses this to decide
		// whether to consume a touch.
		boolean	hidden	= false;

		if ((menuView != null) && (menuView.getVisibility() == View.VISIBLE)) {
			menuView.setVisibility(View.GONE);
			hidden	= true;


			// アニメーション
			AlphaAnimation	anim	= new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(400);
			menuView.startAnimation(anim);
		}

		return hidden;
	}

	/**
	 * 検索ビューを開く
	 *
	 */
	private void showSearch2(String searchWord) {
		// メニューを閉じる。
		hideMenu2();

		// ヒストリーを追加
		addHistory2(sheetView.getController().getTextPositionHead());


		// The position before searching is already in history; hideSearch2 records the position
		// again when the search closes. The word may be null or empty.
		searchView.updateStatus(searchWord);

		if (searchView.getVisibility() != View.VISIBLE) {
			searchView.setVisibility(View.VISIBLE);

			// アニメーション
			AlphaAnimation	anim	= new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(400);
			searchView.startAnimation(anim);
		}
	}

	/**
	 * 検索ビューを閉じる
	 *
	 * @return 検索ビューが開いていたなら true 、開いていなかったなら false 。
	 */
	final boolean hideSearch2() {
		// Like hideMenu2, returns whether anything was hidden, and it also records the current
		// position in history.
		boolean	hidden	= false;

		if ((searchView != null) && (searchView.getVisibility() == View.VISIBLE)) {
			searchView.setVisibility(View.GONE);
			hidden	= true;


			// アニメーション
			AlphaAnimation	anim	= new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(400);
			searchView.startAnimation(anim);

			// ヒストリーを追加
			addHistory2(sheetView.getController().getTextPositionHead());
		}

		return hidden;
	}

	/**
	 * isShown also requires the parents to be visible, unlike the getVisibility check in
	 * hideSearch2.
	 */
	private boolean isSearchShown2() {
		return (searchView != null) && searchView.isShown();
	}



	/**
	 * アクティビティ実行後に呼び出される
	 *
	 * @param requestCode リクエストコード
	 * @param resultCode 実行結果
	 * @param data インテント
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1, the content list, is handled. RESULT_OK takes the chosen content index
		// (0 if the extra is missing) and goes to the cover step. Any other result posts 254,
		// which finishes the activity.
		switch (requestCode) {
		case 1:
			// コンテンツが選択された
			if (resultCode == Activity.RESULT_OK) {
				contentIndex = data.getIntExtra("content", 0);
				postStep(7);
			} else {
				postStep(254);	// 閉じる
			}
			contentListOpened = false;
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Used for the sheet, the popup sheet and the float window. A touch while the menu or
		// search is open only closes them and is consumed; otherwise it passes through to the
		// view.
		boolean processed = false;

		if (menuView.isShown()) {
			hideMenu2();
			processed = true;
		}

		if (isSearchShown2()) {
			hideSearch2();
			processed = true;
		}

		return processed;
	}

	// メニュー表示
	@Override
	public boolean onTouchPage(SheetView view, int x, int y) {
		// 領域中央をタッチしたらメニューを表示
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The middle 60% of the screen opens the menu, leaving a 20% margin on each side. On a
		// 1080x1920 screen dx is 324 and dy is 576, so x must lie strictly between 324 and 756 and
		// y between 576 and 1344.
		int dx = (int)((metrics.widthPixels  * 0.6) / 2);
		int dy = (int)((metrics.heightPixels * 0.6) / 2);
		if ((x > dx) && (x < (metrics.widthPixels - dx)) &&
		    (y > dy) && (y < (metrics.heightPixels - dy)))
		{
			showMenu2(true, true);
			hideSearch2();
			return true;
		}



		return false;
	}

	/**
	 * キーアップ
	 *
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys other than back, search and menu fall through to the default handling.
		boolean processed = true;

		switch (keyCode) {
		// 戻るボタン
		case KeyEvent.KEYCODE_BACK:
		{
			// Back closes overlays first. Config, menu, tap area and search are each checked in
			// turn; only if none was open are the float window and then read-aloud tried. Closing
			// the tap area reopens config.
			boolean handled = false;

			// 設定が表示されている場合
			if ((configLayout != null) && configLayout.isShown()) {

				// When onBackKey returns true, the panel stays open. Either way the key counts as
				// handled.
				if ((configView != null) && !configView.onBackKey()) {
					// 設定を閉じる
					hideConfig();

					// 誘導を再開
					sheetView.showDirectionGuide();
				}
				handled = true;
			}
			if ((menuView != null) && menuView.isShown()) {
				hideMenu2();
				handled = true;
			}
			if ((tapAreaView != null) && tapAreaView.isShown()) {
				hideTapArea();

				// 設定を表示
				showConfig();
				handled = true;
			}
			if ((searchView != null) && searchView.isShown()) {
				hideSearch2();
				handled = true;
			}
			if (!handled) {
				if (floatWindow != null) {
					if (floatWindow.isShown()) {
						hideFloatWindow(-1, -1, null);
						handled = true;
					}
				}
			}
			if (!handled) {
				if ((readAloudController != null) && (readAloudController.isPlaying() || readAloudController.isPaused())) {
					readAloudController.stop();
					handled = true;
				}
			}
			// A handled back, or one arriving before the first page has drawn, returns false. The
			// event is then not consumed and nothing finishes.
			if (pendingPageDraw || handled) {
				processed = false;
				break;
			}
			if (!isFinishing()) {
				// For a multi-content book, back returns to the content list instead of finishing,
				// unless the list is already open.
				if (waitingForResult && !contentListOpened) {
					postStep(6);
					break;
				}
			}

			finishActivity();
		}
			break;

		// 虫眼鏡
		case KeyEvent.KEYCODE_SEARCH:
			// The search key does nothing while config or tap-area settings are on screen.
			if ((configLayout != null) && configLayout.isShown()) {
				break;
			}
			if ((tapAreaView != null) && tapAreaView.isShown()) {
				break;
			}
			if (isSearchShown2()) {
				hideSearch2();
			} else {
				showSearch2(null);
			}
			break;

		// メニューボタン
		case KeyEvent.KEYCODE_MENU:
			// The menu key only works after the first page has been drawn, and not while config or
			// tap-area settings are on screen.
			if ((menuView != null) && pageShown) {
				// 設定が開いていたら何もしない
				if ((configLayout != null) && configLayout.isShown()) {
					break;
				}
				if ((tapAreaView != null) && tapAreaView.isShown()) {
					break;
				}


				if (menuView.isShown()) {
					hideMenu2();
				} else {
					showMenu2(true, true);
				}
			}
			break;

		default:
			processed = super.onKeyUp(keyCode, event);
			break;
		}

		return processed;
	}

	/**
	 * Configurationが変更されたとき呼ばれる
	 *
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);


		Resources res = getResources();
		// The resources' configuration is updated in place before the page layout is told about
		// the change.
		res.getConfiguration().updateFrom(newConfig);


		// ページコントロールレイアウトの方向を変更
		if (pageControlLayout != null) {
			pageControlLayout.onConfigurationChanged(newConfig);
		}

		// 説明を再描画
		if (isShowingInitInstruction()) {
			// The instruction dialog is dismissed and shown again, so it is inflated for the new
			// configuration.
			finishInitInstruction();
			showInitInstruction();
		}
	}


	/**
	 * リンク情報を取得する
	 *
	 * @return リンク情報
	 */
	private LinkInfo[] getLinkInfos() {
		LinkInfo[] linkInfos = null;

		// Builds the link list when the content index has changed or nothing is held. Each entry
		// pairs a link's text position with the title at the same index. Returns null when the
		// content has no links.
		if ((linkInfosContent != contentIndex) || (this.linkInfos == null)) {
			linkInfosContent = contentIndex;

			ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();
			int[] linkPos = viewerInfo.getLinkPositions(viewerInfo.getContentDir(contentIndex));

			if (linkPos != null) {
				int numLinks = linkPos.length;
				linkInfos = new LinkInfo[numLinks];
				for (int i = 0; i < numLinks; i++) {
					linkInfos[i] = new LinkInfo(linkPos[i], viewerInfo.getLinkTitle(viewerInfo.getContentDir(contentIndex), i));
				}
			}
		} else {
			linkInfos = this.linkInfos;
		}

		return linkInfos;
	}


	/**
	 * 設定メニューを表示する
	 *
	 */
	public void showConfig() {
		hideMenu2();

		// The config panel is built once and then reused. Later calls only return it to its root
		// page and refresh its values.
		if (configLayout == null) {
			configLayout = new FrameLayout(this);
			configLayout.setBackgroundColor(Color.argb(64, 0, 0, 0));
			// Touching the dimmed backdrop outside the panel closes it and resumes the direction
			// guide.
			configLayout.setOnTouchListener(new View.OnTouchListener() {
				public final boolean onTouch(View v, MotionEvent event) {
					hideConfig();
					sheetView.showDirectionGuide();
					return true;
				}
			});


			MCBookApplication app	= MCBookApplication.getInstance();

			// The click listener only reacts to the tap-area entry, which swaps the config panel
			// for the tap-area editor.
			configView = new ConfigView(this, app.getAppConfig(), sheetView.getController(), app.getMeclWrapper().getViewerInfo(), new View.OnClickListener() {
				public final void onClick(View v) {
					// タップエリアの設定
					if (v.getId() == R.id.mor_config_taparea) {
						// 設定を閉じる
						hideConfig();

						// タップエリアを表示
						showTapArea();
					}
				}
			});

			ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();
			if (viewerInfo.getColophoneText(viewerInfo.getContentDir(contentIndex)) != null) {
				String colophon = viewerInfo.getColophoneText(viewerInfo.getContentDir(contentIndex));
				configView.setColophonText(colophon);
			}

			// Font download entries and the download listener are attached once, when the panel is
			// first built.
			configView.setDownloadFontInfo(downloadFonts);
			configView.setOnDownloadFontListener(downloadFontListener);


			configLayout.setVisibility(View.GONE);


			// 設定画面のサイズ
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			int minLength = Math.min(width, height);
			int maxLength = ( ( width > height ) ? width : height );

			// 幅は短辺の90%、最大480
			int margins = 0;
			// Width is 90% of the short side, capped at scaleValue(480). If the short side exceeds
			// scaleValue(640), the height is fixed to that value. Otherwise the panel fills the
			// height minus a margin of 5% of the long side at top and bottom. With 720x1280 below
			// both caps, the width is 648 and each margin 64.
			int display_width = Math.min( minLength * 9/10, ViewerUtils.scaleValue(480) );
			int display_hight = ViewGroup.LayoutParams.MATCH_PARENT;
			// 短辺が640より大きい場合は高さ640、それ以外は長辺の5%を余白とする
			if (minLength > ViewerUtils.scaleValue(640)) {
				display_hight = ViewerUtils.scaleValue(640);
			} else {
				margins = maxLength * 5 / 100;
			}


			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					display_width, display_hight );

			lp.setMargins(0, margins, 0, margins);
			lp.gravity = Gravity.CENTER;
			configLayout.addView(configView, lp);

			FrameLayout layout	= (FrameLayout)findViewById(R.id.mor_root_layout);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layout.addView(configLayout, params);
		}

		// Runs on every call, so the panel always opens at its root page with current values.
		configView.showRootView();
		configView.updateValues();

		if (configLayout.getVisibility() != View.VISIBLE) {
			configLayout.setVisibility(View.VISIBLE);
			AlphaAnimation	alpha  = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(400);
			configLayout.startAnimation(alpha);
		}
	}

	/**
	 * 設定メニューを閉じる
	 *
	 * @return 設定メニューが表示されていたら true 、表示されていなかったら false 。
	 */
	public boolean hideConfig() {
		boolean	hidden	= false;

		if ((configLayout != null) && (configLayout.getVisibility() == View.VISIBLE)) {
			configLayout.setVisibility(View.GONE);

			AlphaAnimation	alpha  = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(400);
			configLayout.startAnimation(alpha);

			hidden	= true;
		}

		return hidden;
	}

	/**
	 * 目次リストを表示
	 *
	 */
	public void showIndexList() {
		hideMenu2();

		// ダイアログ表示されているなら表示しない
		if ((dialog == null) || !dialog.isShowing()) {
			// Position and size are measured within the main section when one exists: the tail
			// position minus the section start, against the section length. A section of
			// 1000–51000 with tail 26000 gives 25000 of 50000.
			int		contentSize;
			int		currentPos;
			if (mainSection != null) {
				currentPos	= sheetView.getController().getTextPositionTail() - mainSection.getCharStart();
				contentSize	= mainSection.getCharEnd() - mainSection.getCharStart();
			} else {
				ViewerInfo viewerInfo = app.getMeclWrapper().getViewerInfo();
				currentPos	= sheetView.getController().getTextPositionTail();
				contentSize	= viewerInfo.getContentSize(contentIndex);
			}

			// Stored in the shared dialog field, which showInfo, showHelp, showAddBookmark and the
			// memo dialogs check so that only one opens at a time.
			dialog = new Dialog(this, R.style.Dalvozo_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			IndexListView indexList;
			indexList = new IndexListView(this, currentPos, contentSize, getLinkInfos(), note, bookmarks, markers, memos);
			indexList.setOnSelectIndexListener(new IndexListView.IndexListListener() {
				// Choosing an entry goes through the note-aware jump, so an entry in the notes
				// opens the popup instead of moving the page.
				public final void onSelectTextPosition(int pos) {
					jumpByTextPositionWithNote(pos, -1);
					dialog.dismiss();
				}

				public final void onSelectMemoIndex(int index) {
					onChangeMemo(index);
				}

				public final void onSelectDeleteBookmark(int index) {
					// The index refers to this activity's list, which IndexListView received
					// above, so storage and memory drop the same bookmark.
					Bookmark bookmark = bookmarks.get(index);

					Bookmarks.deleteBookmark(MainActivity.this, contentId, getContentDir2(), bookmark);
					bookmarks.remove(index);
					showToastResource(R.string.mor_remove_bookmark_completed);
				}

				public final void onSelectDeleteMarker(int index) {
					Highlighter marker = markers.get(index);
					// The range is read before the marker is removed, so the redraw covers where
					// it used to be.
					int charStart	= marker.getStartPosition();
					int charEnd		= marker.getEndPosition();

					deleteMarker(marker);
					markers.remove(index);
					showToastResource(R.string.mor_remove_marker_completed);

					refreshMarkers(charStart, charEnd);
				}

				public final void onSelectDeleteMemo(int index) {
					deleteMemoAt(index);
				}
			});

			dialog.setContentView(indexList);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}

	/**
	 * タップエリアを表示
	 *
	 */
	public void showTapArea() {
		// The tap-area view is created and added to the root layout once, hidden, then reused.
		if (tapAreaView == null) {
			tapAreaView	= new TapAreaSettingView(this);
			tapAreaView.setOnTapAreaSettingEventListener(new TapAreaSettingView.OnTapAreaSettingEventListener() {
				public final void onChangeDirection(int direction) {
					// Direction changes are applied to the sheet at once. The tap-area sizes are
					// applied only on back, which also saves settings and returns to config.
					SheetParams params = sheetView.getController().getParams();
					params.setDirection(direction);
					sheetView.getController().update(params);
				}

				public final void onBack() {
					hideTapArea();


					// Saving here writes the new tap areas into both common and per-content
					// settings without waiting for onPause.
					SheetParams params = sheetView.getController().getParams();
					params.setVerticalTapArea(tapAreaView.getVerticalTapArea());
					params.setHorizontalTapArea(tapAreaView.getHorizontalTapArea());
					sheetView.getController().update(params);

					saveSettings();

					// 設定を表示
					showConfig();
				}
			});

			tapAreaView.setVisibility(View.GONE);
			((FrameLayout)findViewById(R.id.mor_root_layout)).addView(tapAreaView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}

		SheetParams params = sheetView.getController().getParams();
		tapAreaView.setTapArea(params.getVerticalTapArea(), params.getHorizontalTapArea());
		tapAreaView.setDirection(params.getDirection());

		if (tapAreaView.getVisibility() != View.VISIBLE) {
			tapAreaView.setVisibility(View.VISIBLE);
			AlphaAnimation	alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(400);
			tapAreaView.startAnimation(alpha);
		}
	}

	/**
	 * タップエリアを閉じる
	 *
	 */
	public void hideTapArea() {
		if ((tapAreaView != null) && (tapAreaView.getVisibility() == View.VISIBLE)) {
			tapAreaView.setVisibility(View.GONE);

			AlphaAnimation	alpha = new AlphaAnimation(1.0f, 0.0f);
			alpha.setDuration(400);
			tapAreaView.startAnimation(alpha);
		}
	}

	public void showSelectMenu(Rect rect, boolean hiragana, boolean showAudio, int direction, boolean nega, View.OnClickListener listener, boolean animation) {
		final Rect		anchor		= rect;
		final boolean	anim_shown	= animation;
		final int		popup_mode	= direction;

		// The select menu is inflated once into the menu layout, hidden until its position is
		// known.
		if (selectMenu == null) {
			selectMenu = (SelectMenuView)View.inflate(this, R.layout.mor_select_menu, null);
			selectMenu.setVisibility(View.INVISIBLE);

			((RelativeLayout)findViewById(R.id.mor_menu_layout)).addView(selectMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}


		selectMenu.findViewById(R.id.mor_select_menu_bookmark).setOnClickListener(listener);
		selectMenu.findViewById(R.id.mor_select_menu_marker).setOnClickListener(listener);
		selectMenu.findViewById(R.id.mor_select_menu_memo).setOnClickListener(listener);
		selectMenu.findViewById(R.id.mor_select_menu_honbun).setOnClickListener(listener);
		selectMenu.findViewById(R.id.mor_select_menu_web).setOnClickListener(listener);
		selectMenu.findViewById(R.id.mor_select_menu_audiobook).setOnClickListener(listener);
		selectMenu.findViewById(R.id.mor_select_menu_audiobook_here).setOnClickListener(listener);

		selectMenu.setNega(nega);

		selectMenu.clearAnimation();


		// Audio buttons are shown only when a read-aloud controller exists.
		boolean	showSoundButton	= (readAloudController != null);

		// When hiragana is true, the compact one-row layout is used: bookmark, memo and an
		// optional read-from-here button. Otherwise two rows are used, with bookmark, marker and
		// memo on top and the remaining buttons below. showAudio dims and disables whichever audio
		// button is shown.
		if (hiragana) {
			RelativeLayout.LayoutParams params;

			View w = selectMenu.findViewById(R.id.mor_select_menu_bookmark_layout);
			w.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			w.setLayoutParams(params);

			w = selectMenu.findViewById(R.id.mor_select_menu_marker_layout);
			w.setVisibility(View.GONE);

			w = selectMenu.findViewById(R.id.mor_select_menu_memo_layout);
			w.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_select_menu_bookmark_layout);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			w.setLayoutParams(params);

			w = selectMenu.findViewById(R.id.mor_select_menu_honbun_layout);
			w.setVisibility(View.GONE);

			w = selectMenu.findViewById(R.id.mor_select_menu_web_layout);
			w.setVisibility(View.GONE);

			w = selectMenu.findViewById(R.id.mor_select_menu_audiobook_layout);
			w.setVisibility(View.GONE);

			w = selectMenu.findViewById(R.id.mor_select_menu_audiobook_here_layout);
			w.setVisibility(showSoundButton ? View.VISIBLE : View.GONE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_select_menu_memo_layout);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			w.setLayoutParams(params);



			// Alpha 128 is half-transparent, showing the button as disabled.
			ImageButton btn = (ImageButton)selectMenu.findViewById(R.id.mor_select_menu_audiobook_here);
			if (showAudio) {
				btn.setEnabled(true);
				btn.setAlpha(255);
			} else {
				btn.setEnabled(false);
				btn.setAlpha(128);
			}
		} else {
			RelativeLayout.LayoutParams params;

			View w = selectMenu.findViewById(R.id.mor_select_menu_bookmark_layout);
			w.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			w.setLayoutParams(params);

			w = selectMenu.findViewById(R.id.mor_select_menu_marker_layout);
			w.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_select_menu_bookmark_layout);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			w.setLayoutParams(params);

			w = selectMenu.findViewById(R.id.mor_select_menu_memo_layout);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_select_menu_marker_layout);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			w.setVisibility(View.VISIBLE);

			w = selectMenu.findViewById(R.id.mor_select_menu_honbun_layout);
			w.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.BELOW, R.id.mor_select_menu_bookmark_layout);
			w.setLayoutParams(params);

			w = selectMenu.findViewById(R.id.mor_select_menu_web_layout);
			w.setVisibility(View.VISIBLE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_select_menu_honbun_layout);
			params.addRule(RelativeLayout.BELOW, R.id.mor_select_menu_bookmark_layout);
			w.setLayoutParams(params);

			w = selectMenu.findViewById(R.id.mor_select_menu_audiobook_layout);
			w.setVisibility(showSoundButton ? View.VISIBLE : View.GONE);
			params = (RelativeLayout.LayoutParams)w.getLayoutParams();
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_select_menu_web_layout);
			params.addRule(RelativeLayout.BELOW, R.id.mor_select_menu_bookmark_layout);
			w.setLayoutParams(params);

			ImageButton btn = (ImageButton)selectMenu.findViewById(R.id.mor_select_menu_audiobook);
			if (showAudio) {
				btn.setEnabled(true);
				btn.setAlpha(255);
			} else {
				btn.setEnabled(false);
				btn.setAlpha(128);
			}

			w = selectMenu.findViewById(R.id.mor_select_menu_audiobook_here_layout);
			w.setVisibility(View.GONE);
		}



		// A null anchor keeps the previous anchor rectangle.
		if (anchor != null) {
			anchorRect.set(anchor);
		}

		// Positioning is posted because the menu's width and height are only known after layout.
		// The runnable returns early if hideSelectMenu ran before it.
		messageHandler.post(new Runnable() {
			public final void run() {
				if ((selectMenu == null) || !selectMenuShown) {
					return;
				}


				int	w = selectMenu.getWidth();
				int	h = selectMenu.getHeight();

				Point pt = computePopupPosition(w, h, anchorRect, popup_mode);

				RelativeLayout.LayoutParams	params	= (RelativeLayout.LayoutParams)selectMenu.getLayoutParams();
				params.setMargins(pt.x, pt.y, -pt.x, -pt.y);
				selectMenu.setLayoutParams(params);

				if (selectMenu.getVisibility() != View.VISIBLE) {
					selectMenu.setVisibility(View.VISIBLE);
					selectMenu.clearAnimation();

					if (anim_shown) {
						AlphaAnimation	alpha = new AlphaAnimation(0.0f, 1.0f);
						alpha.setDuration(400);
						selectMenu.startAnimation(alpha);
					}
				}
			}
		});

		// Set after posting. The runnable runs later on the main thread, so it sees true unless a
		// hide came in between.
		selectMenuShown = true;
	}

	public boolean hideSelectMenu(boolean animation) {
		boolean	hidden	= false;

		// INVISIBLE keeps the select menu laid out, unlike the GONE used for the marker menu.
		// Either way selectMenuShown is cleared, even if the menu was never visible, which cancels
		// a pending positioning.
		if (selectMenu != null) {
			if (selectMenu.getVisibility() == View.VISIBLE) {
				selectMenu.setVisibility(View.INVISIBLE);
				selectMenu.clearAnimation();

				if (animation) {
					AlphaAnimation	alpha = new AlphaAnimation(1.0f, 0.0f);
					alpha.setDuration(400);
					selectMenu.startAnimation(alpha);
				}

				hidden	= true;
			}

			selectMenuShown = false;
		}

		return hidden;
	}

	public void showMarkerMenu(Rect rect, boolean strEdit, int direction, boolean nega, final TopLayerView.OnMarkerMenuClickListener listener, boolean animation) {
		final Rect		anchor		= rect;
		final boolean	anim_shown	= animation;
		final boolean	editable	= strEdit;
		final int		popup_mode	= direction;

		// Opening the marker menu always closes the select menu first.
		hideSelectMenu(anim_shown);

		if (markerMenu == null) {
			markerMenu = (SelectMenuView)View.inflate(this, R.layout.mor_marker_menu, null);
			markerMenu.setVisibility(View.INVISIBLE);

			((RelativeLayout)findViewById(R.id.mor_menu_layout)).addView(markerMenu);
		}


		markerMenu.setNega(nega);


		// 編集時は削除ボタンを表示
		if (editable) {
			// Edit mode shows the edit title and the delete button; a new marker shows the plain
			// title and no delete.
			markerMenu.findViewById(R.id.mor_marker_menu_title).setVisibility(View.INVISIBLE);
			markerMenu.findViewById(R.id.mor_marker_menu_title_edit).setVisibility(View.VISIBLE);
			markerMenu.findViewById(R.id.mor_marker_menu_delete).setVisibility(View.VISIBLE);
		} else {
			markerMenu.findViewById(R.id.mor_marker_menu_title).setVisibility(View.VISIBLE);
			markerMenu.findViewById(R.id.mor_marker_menu_title_edit).setVisibility(View.INVISIBLE);
			markerMenu.findViewById(R.id.mor_marker_menu_delete).setVisibility(View.GONE);
		}

		View	w = markerMenu.findViewById(R.id.mor_marker_menu_delete);
		if (listener != null) {
			if (w != null) {
				w.setOnClickListener(new View.OnClickListener() {
					public final void onClick(View v) {
						listener.onDeleteMarker();
					}
				});
			}
		}


		// The color picker is looked up in the activity's view tree. In edit mode a picked color
		// changes the existing marker; otherwise it is the color for a new marker.
		ColorPickerView colorPicker = (ColorPickerView)findViewById(R.id.mor_color_picker);
		if (listener != null) {
			if (colorPicker != null) {
				colorPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (view instanceof ColorIconView) {
							int color = ((ColorIconView)view).getColor();

							if (editable) {
								listener.onChangeColor(color);
							} else {
								listener.onSelectColor(color);
							}
						}
					}
				});
			}
		}


		// Shares anchorRect with the select menu, since only one of the two is shown at a time.
		if (anchor != null) {
			anchorRect.set(anchor);
		}

		messageHandler.post(new Runnable() {
			public final void run() {
				if ((markerMenu == null) || !markerMenuShown) {
					return;
				}


				int	w = markerMenu.getWidth();
				int	h = markerMenu.getHeight();

				Point pt = computePopupPosition(w, h, anchorRect, popup_mode);

				RelativeLayout.LayoutParams	params	= (RelativeLayout.LayoutParams)markerMenu.getLayoutParams();
				params.setMargins(pt.x, pt.y, -pt.x, -pt.y);
				markerMenu.setLayoutParams(params);


				if (markerMenu.getVisibility() != View.VISIBLE) {
					markerMenu.setVisibility(View.VISIBLE);
					markerMenu.clearAnimation();

					if (anim_shown) {
						AlphaAnimation	alpha = new AlphaAnimation(0.0f, 1.0f);
						alpha.setDuration(400);
						markerMenu.startAnimation(alpha);
					}
				}
			}
		});

		// The positioning runnable checks this flag, as with the select menu.
		markerMenuShown = true;
	}

	public boolean hideMarkerMenu(boolean animation) {
		boolean	hidden	= false;

		if (markerMenu != null) {
			if (markerMenu.getVisibility() == View.VISIBLE) {
				// GONE drops the marker menu from layout; its size is measured again when it is
				// next shown.
				markerMenu.setVisibility(View.GONE);
				markerMenu.clearAnimation();

				if (animation) {
					AlphaAnimation	alpha = new AlphaAnimation(1.0f, 0.0f);
					alpha.setDuration(400);
					markerMenu.startAnimation(alpha);
				}

				hidden	= true;
			}

			markerMenuShown = false;
		}

		return hidden;
	}

	public boolean isMarkerMenuShown() {
		return (markerMenu != null) && (markerMenu.getVisibility() == View.VISIBLE);
	}


	/**
	 * Returns the popup's top-left corner in root-layout coordinates, given its size and the
	 * anchor rectangle.
	 */
	private Point computePopupPosition(int w, int h, Rect anchor, int popup_mode) {
		// レイアウト
		View layout = findViewById(R.id.mor_root_layout);
		int layout_width  = layout.getWidth();
		int layout_height = layout.getHeight();

		int tx;
		int ty;

		// Mode 0 puts the popup below the anchor, or above it if it does not fit below. If it fits
		// neither way, it is pinned to the bottom of the layout and shifted beside the anchor
		// instead of starting at its center. For a 1080x1920 layout, a 400x300 popup and an anchor
		// of (100,1700)-(300,1760): below leaves only 160, so ty becomes 1400 and tx the anchor
		// center 200.
		if (popup_mode == 0) {


			// ポップアップのY座標
			// アンカーの下
			boolean upper_screen = false;
			// Below the anchor is tried first.
			ty = anchor.bottom;
			if ((layout_height - ty) < h) {
				ty = anchor.top - h;
				if (ty < 0) {
					ty = layout_height - h;
					upper_screen = true;
				}
			}


			// ポップアップのX座標
			if (upper_screen == false) {
				// アンカーの中央基準
				tx = anchor.centerX();
				if ((layout_width - tx) < w) {
					tx = layout_width - w;
				}
			} else {
				// アンカーの右下基準
				tx = anchor.right;
				if ((layout_width - tx) < w) {
					tx = anchor.left - w;
					if (tx < 0) {
						tx = 0;
					}
				}
			}

		} else {

			// ポップアップのX座標
			// アンカーの左
			boolean upper_screen = false;
			// Other modes put the popup left of the anchor, or right of it if the left side is too
			// narrow. If neither side fits, it starts at x 0 and is placed below or above the
			// anchor, clamped at 0, instead of at the anchor's vertical center.
			tx = anchor.left  - w;
			if (tx < 0) {
				tx = anchor.right;
				if ((layout_width - tx) < w) {
					upper_screen = true;
					tx = 0;
				}
			}


			// ポップアップのY座標
			if (upper_screen == false) {
				// カーソルの真ん中
				ty = anchor.centerY();
				// Keeps the popup's bottom edge inside the layout.
				if ((layout_height - ty) < h) {
					ty = layout_height - h;
				}
			} else {
				// カーソルの下
				ty = anchor.bottom;
				if ((layout_height - ty) < h) {
					ty = anchor.top - h;
					if (ty < 0) {
						ty = 0;
					}
				}
			}

		}

		// Neither coordinate is clamped against a popup larger than the layout itself.
		return new Point(tx, ty);
	}



	/**
	 * 情報ダイアログを表示
	 *
	 */
	public void showInfo() {
		hideMenu2();

		// ダイアログ表示されているなら表示しない
		if ((dialog == null) || !dialog.isShowing()) {
			// The info layout is built fresh on each call.
			ViewGroup root = (ViewGroup)findViewById(R.id.mor_info_root);
			View view = getLayoutInflater().inflate(R.layout.mor_info, root);


			ViewerInfo	viewerInfo	= app.getMeclWrapper().getViewerInfo();


			PackageManager	packageManager	= getPackageManager();

			// The title is the app label formatted with the version name. If the package lookup
			// fails, the label is empty; without a version, the bare label is shown.
			String appName		= null;
			String appVersion	= null;
			try {
				PackageInfo	infos	= packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
				appName		= packageManager.getApplicationLabel(infos.applicationInfo).toString();
				appVersion	= infos.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}


			// 製品名
			if (appName == null) {
				appName = "";
			}
			if (appVersion != null) {
				appName = String.format(getString(R.string.mor_application_name_format), appName, appVersion);
			}

			TextView tv = (TextView)view.findViewById(R.id.mor_info_title);
			tv.setText(appName);


			// システムバージョン
			String version = getString(R.string.mor_system_version);
			tv = (TextView)view.findViewById(R.id.mor_info_system_version);
			tv.setText(version);


			// ビューワーバージョン
			version = String.format("%s", getString(R.string.mor_viewer_version));
			tv = (TextView)view.findViewById(R.id.mor_info_viewer_version);
			tv.setText(version);


			// The user ID is zero-padded to eight digits, so 1234 shows as 00001234.
			String userId = String.format("%s %08d", getString(R.string.mor_user_id), viewerInfo.getUserId());
			tv = (TextView)view.findViewById(R.id.mor_info_user_id);
			tv.setText(userId);


			// ライセンス表示
			view.findViewById(R.id.mor_info_license).setOnClickListener(new View.OnClickListener() {
				public final void onClick(View view) {
					View	license		= View.inflate(MainActivity.this, R.layout.mor_license, null);
					String	ftlLicense	= null;


					BufferedReader reader = null;
					// The license text is read one character at a time. If reading fails,
					// ftlLicense stays null and the text view is set to null.
					try {
						reader = new BufferedReader(new InputStreamReader(MainActivity.this.getResources().openRawResource(R.raw.mor_ftl_license)));

						StringBuilder ret = new StringBuilder();
						while (true) {

							int	cc	= reader.read();
							if (cc == -1) {
								break;
							}

							ret.append((char)cc);
						}

						ftlLicense = ret.toString();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
					}


					// FreeType license
					TextView	ftlText	= (TextView)license.findViewById(R.id.mor_license_freetype_license);
					ftlText.setText(ftlLicense);


					new AlertDialog.Builder(MainActivity.this).setView(license).show();
				}
			});


			// Stored in the shared dialog field, so other dialogs are refused while the info
			// dialog is showing.
			dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.mor_alert_button_close, null).setView(view).show();
		}
	}


	/**
	 * スナップショットを表示する
	 *
	 */
	public void showSnapshotOne() {
	}

	public void doSnapshotOne() {
		// The drawing cache is copied into a new bitmap before it is disabled, since disabling it
		// discards the cached bitmap.
		sheetView.setDrawingCacheEnabled(true);


		// Duplicate bitmap
		Bitmap bitmap = Bitmap.createBitmap(sheetView.getDrawingCache());
		sheetView.setDrawingCacheEnabled(false);


		// Save file
		if (bitmap != null) {
			// Images go to mcbookshot on external storage, named by five-digit page number: page
			// 42 becomes 00042.png. An existing file with that name is replaced.
			String	saveDir		= Environment.getExternalStorageDirectory().toString() + "/" + "mcbookshot";
			String	saveFile	= String.format("%05d.png", sheetView.getController().getPageNumber());

			try {
				File dir = new File(saveDir);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File file = new File(saveDir, saveFile);
				if (file.exists()) {
					file.delete();
				}

				// The PNG is written at quality 100. Any failure is only logged.
				if (file.createNewFile()) {
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				}
			} catch (Exception e) {
				Log.e("ERR", e.toString());
			}
		}
	}

	/**
	 * スナップショット
	 *
	 */
	SnapshotTask snapshotTask;
	public void showSnapshotAll() {
	}

	public void doSnapshotAll() {
		// 撮影中は画面の向きを固定する
		final boolean locked = menuView.lockOrientation();

		// Orientation is locked during capture and unlocked with the saved flag on both completion
		// and cancel. onPause cancels a running task.
		snapshotTask = new SnapshotTask(this, sheetView, getResources().getConfiguration().orientation);
		snapshotTask.setOnCompletionListener(new SnapshotTask.OnCompletionListener() {
			@Override
			public final void onCompletion(SnapshotTask task) {
				snapshotTask = null;
				menuView.unlockOrientation(locked);
			}
		});

		snapshotTask.setOnCancelListener(new SnapshotTask.OnCancelListener() {
			@Override
			public final void onCancel(SnapshotTask task) {
				snapshotTask = null;
				menuView.unlockOrientation(locked);
			}
		});

		snapshotTask.start2();
	}


	/**
	 * Do click action
	 *
	 * @param view
	 *            View
	 */
	@Override
	public void onClick(View view) {
		// The bookmark button bookmarks the head position of the current page.
		int id = view.getId();

		// 虫眼鏡
		if (id == R.id.mor_btn_search) {
			showSearch2("");
		} else if (id == R.id.mor_btn_add_bookmark) {
			showAddBookmark(sheetView.getController().getTextPositionHead());
		}
		// ヘルプ
		else if (id == R.id.mor_btn_help) {
			showHelp();
		}
		// 目次
		else if (id == R.id.mor_btn_show_index) {
			showIndexList();
		}
		// 白黒反転
		else if (id == R.id.mor_btn_reverse) {
			AppConfig appConfig = app.getAppConfig();
			// Negative display toggles only when the config allows background changes and nega
			// mode. The new params go through the controller, which reports back through
			// onParamsUpdated.
			if (appConfig.isBackgroundChangeable() && appConfig.isBackgroundNegaEnabled()) {
				ISheetController sheetController = sheetView.getController();
				SheetParams params = sheetController.getParams();
				params.setNega(!params.isNega());
				sheetController.update(params);
			}
		}
		// 戻る
		else if (id == R.id.mor_menu_icon_back) {
			finishActivity();
		}
		// 設定
		else if (id == R.id.mor_btn_config) {
			showConfig();
		} else if (id == R.id.mor_menu_download_font_layout) {
			showConfig();
			if (configView != null) {
				configView.showFontDownloadView();
			}
		}
	}

	/**
	 * 各種設定の保存
	 *
	 */
	private void saveSettings() {
		// Needs a content ID and the main wrapper, which are both missing when startup failed
		// early.
		if ((contentId == null) || (app.getMeclWrapper() == null)) {
			return;
		}


		// しおり
		String	id = contentId;
		MCBookApplication app2 = app;

		if (sheetView != null) {
			// The head text position becomes the auto bookmark that onPreDraw jumps to next time.
			// A negative position is not saved.
			int position = sheetView.getController().getTextPositionHead();
			if (position >= 0) {
				Bookmark bookmark = new Bookmark();
				bookmark.setPosition(position);
				Bookmarks.saveAutoBookmark(this, id, getContentDir2(), bookmark);
			}
		}


		// 設定を保存
		AppConfig config = app2.getAppConfig();

		SheetParams params = app2.getFirstSheetParams();

		// コンテンツ
		ContentSetting contentSetting = app2.getContentSetting();
		// The current sheet params and config are copied into the setting objects created in
		// loadSettings and written back, first per content and then as common settings.
		if (contentSetting != null) {
			ViewerUtils.copySheetToContentSetting(params, contentSetting);
			ViewerUtils.copyConfigToContentSetting(config, contentSetting);
			ContentSettings.setContentSettings(this, id, contentSetting);
		}

		// 共通
		CommonSetting commonSetting = app2.getCommonSetting();
		// The tap area is saved with the common settings and also inside the per-content copy
		// above.
		if (commonSetting != null) {
			ViewerUtils.copyConfigToCommonSetting(config, commonSetting);
			ViewerUtils.copyTapAreaToCommonSetting(params, commonSetting);
			CommonSettings.setCommonSettings(this, id, commonSetting, false);
		}
	}



	/**
	 * 表紙
	 */
	private Bitmap		coverBitmap	= null;
	/**
	 * Created in showCover and dropped after its fade-out in onPageUpdated; coverShown tracks
	 * whether it is currently attached.
	 */
	ImageView			coverView	= null;
	boolean				coverShown	= false;

	/**
	 * 描画イベント
	 *
	 * 描画された時に呼ばれます。
	 *
	 * @param view 自身
	 * @param pageIndex ページ番号
	 * @param totalCount 総ページ数
	 */
	@Override
	public void onPageUpdated(SheetView view, int pageIndex, int totalCount, int addIndex) {
		// The first update shows the sheet and dismisses the splash. Every update clears
		// pendingPageDraw, which stops the 3-second timeout from reporting an error, and removes
		// the cover and the processing overlay.
		if (sheetView != null) {
			// 表示
			if (!pageShown) {
				sheetView.setVisibility(View.VISIBLE);

				// スプラッシュをフェードアウト
				if (splashTask != null) {
					splashTask.dismiss();
					splashTask = null;
				}
			}

			// pageShown enables the menu key.
			pendingPageDraw	= false;
			pageShown		= true;


			// カバーをＯＦＦ
			if ((coverView != null) && coverShown) {
				// When the fade ends the cover is hidden, and its removal from the layout is
				// posted instead of done inside onAnimationEnd.
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						coverView.setVisibility(View.GONE);
						coverShown = false;


						FrameLayout	layout	= (FrameLayout)findViewById(R.id.mor_root_layout);
						layout.post(new Runnable() {
							public final void run() {
								FrameLayout	layout	= (FrameLayout)findViewById(R.id.mor_root_layout);
								layout.removeView(coverView);
								coverView	= null;
							}
						});
					}
				});

				fadeOutAnimation.setDuration(150);
				coverView.startAnimation(fadeOutAnimation);
			}


			hideProcessing();
		}
	}

	/**
	 * プリ描画イベント
	 *
	 * 描画される直前に呼ばれます。
	 *
	 * @param view 自身
	 * @return 描画をキャンセル
	 */
	@Override
	public boolean onPreDraw(SheetView view) {
		// Runs before drawing. It jumps to the saved auto bookmark, or to position 0, then loads
		// bookmarks, markers and memos for this content. Returning false lets drawing continue.
		ISheetController controller = sheetView.getController();

		// 自動しおり
		Bookmark bookmark = Bookmarks.loadAutoBookmark(this, contentId, getContentDir2());
		if (bookmark != null) {
			controller.jumpByTextPosition(bookmark.getPosition());
		} else {
			controller.jumpByTextPosition(0);
		}

		// しおり
		bookmarks = Bookmarks.getBookmarks(this, contentId, getContentDir2());
		// Null results from storage become empty lists, so later handlers can call size, get and
		// add without checks.
		if (bookmarks == null) {
			bookmarks = new ArrayList<Bookmark>(10);
		}


		// マーカ連携
		markers = Markers.getMarkers(this, contentId, getContentDir2());
		if (markers == null) {
			markers = new ArrayList<Highlighter>(50);
		}


		// メモ
		memos	= Memos.getMemos(this, contentId, getContentDir2());
		if (memos == null) {
			memos	= new ArrayList<Memo>(100);
		}


		// Markers and memos are pushed to the sheet before the first draw.
		sheetView.setMarker(markers);
		sheetView.setMemo(memos);


		showInitInstruction();

		return false;
	}

	/**
	 * マーカーを削除する
	 *
	 * @param marker マーカー
	 */
	private void deleteMarker(Highlighter marker) {
		Markers.deleteMarker(MainActivity.this, contentId, getContentDir2(), marker);
	}

	public void showAddBookmark(int position2) {
		hideMenu2();

		final int position = position2;


		// ダイアログ表示されているなら表示しない
		if ((dialog == null) || !dialog.isShowing()) {
			// しおりの最大数
			final int MAX_BOOKMARK_COUNT = 10;

			// A content holds at most 10 bookmarks. At the limit a toast shows the maximum instead
			// of opening the dialog.
			if (bookmarks.size() < MAX_BOOKMARK_COUNT) {
				final EditText input = new EditText(MainActivity.this);
				input.setSingleLine();

				// The label is limited to 20 characters and pre-filled with the current date in
				// the resource format.
				InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(20) };		// 20 char
				input.setFilters(filters);

				Date	date	= new Date();
				String	format	= getString(R.string.mor_bookmark_date_format);
				input.setText(new SimpleDateFormat(format).format(date));

				dialog = new AlertDialog.Builder(this).setTitle(R.string.mor_alert_regist_bookmark_title).setView(input).setPositiveButton(R.string.mor_alert_button_save, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
						// Saving adds the bookmark to the list and to storage. The label may be
						// left empty.
						Bookmark bookmark = new Bookmark(position, input.getText().toString());
						bookmarks.add(bookmark);
						Bookmarks.addBookmark(MainActivity.this, contentId, getContentDir2(), bookmark);

						showToastResource(R.string.mor_regist_bookmark_completed);
					}
				}).setNegativeButton(R.string.mor_alert_button_cancel, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
				// Touches outside do not close the dialog; only its buttons do.
				dialog.setCanceledOnTouchOutside(false);
			} else {
				String msg = String.format(getText(R.string.mor_regist_bookmark_max).toString(), Integer.valueOf(MAX_BOOKMARK_COUNT));
				showToast(msg);
			}
		}
	}

	/**
	 * ヘルプを表示
	 *
	 */
	public void showHelp() {
		hideMenu2();

		// Like the other dialogs, help is refused while the shared dialog is showing.
		if ((dialog == null) || !dialog.isShowing()) {
			dialog	= new Dialog(this);
			dialog.setTitle("操作説明");

			View help = View.inflate(this, R.layout.mor_help, null);

			ViewGroup.LayoutParams	params	= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			dialog.addContentView(help, params);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}


	/**
	 * Kept separately from the shared dialog field, so onConfigurationChanged can find and rebuild
	 * it.
	 */
	private AlertDialog initInstructionDialog;

	public boolean isShowingInitInstruction() {
		if (initInstructionDialog != null) {
			return initInstructionDialog.isShowing();
		} else {
			return false;
		}
	}

	public void finishInitInstruction() {
		if ((initInstructionDialog != null) && initInstructionDialog.isShowing()) {
			initInstructionDialog.dismiss();
		}
	}

	public void showInitInstruction() {
		AppConfig appConfig = app.getAppConfig();
		// When instructions are enabled, the direction guide starts only after the dialog is
		// closed or cancelled. When they are disabled, it starts at once.
		if (appConfig.isInstructionEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.mor_init_instruction, null);

			builder.setView(view);


			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.mor_init_instruction_checkbox);
			builder.setPositiveButton(R.string.mor_init_instruction_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A ticked checkbox turns the instruction off in the app config.
					if (checkBox.isChecked()) {
						AppConfig config = app.getAppConfig();
						config.setInstructionEnabled(false);
					}

					sheetView.showDirectionGuide();
				}
			});


			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					sheetView.showDirectionGuide();
				}
			});


			initInstructionDialog = builder.create();
			initInstructionDialog.setCanceledOnTouchOutside(false);
			initInstructionDialog.show();
		} else {
			sheetView.showDirectionGuide();
		}
	}


	/**
	 * onBrightnessChanged
	 */
	@Override
	public void onBrightnessChanged(int brightness) {
		setBrightness(brightness);
	}


	/**
	 * ツマミがドラッグによって動かされた時に呼び出されます。
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags move the page. For direction 1 the bar is mirrored, so with a max of
		// 50000 a progress of 10000 means position 40000.
		if (fromUser) {
			SheetParams params = sheetView.getController().getParams();
			if (params.getDirection() == 1) {
				progress = seekBar.getMax() - progress;
			}

			seekPosition = progress;

			// Each change reschedules seekRunnable 200 ms ahead, so a fast drag jumps only once,
			// to its last value.
			messageHandler.removeCallbacks(seekRunnable);
			messageHandler.postDelayed(seekRunnable, 200);

			if (menuView != null) {
				menuView.updatePositionInfo(progress, progress);
			}
		}
	}

	/**
		* ユーザーがタッチしたときに呼び出されます。
		*/
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// マークをセット
		if (menuView != null) {
			menuView.setTouchingPageSelector(true);
		}

		// The position before dragging goes into history.
		addHistory2(sheetView.getController().getTextPositionHead());
	}

	/**
		* ユーザーがタッチを離したときに呼び出されます。
		*/
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// マークを削除
		if (menuView != null) {
			menuView.setTouchingPageSelector(false);
		}

		// The released value is mirrored and shifted the same way as in seekRunnable, then
		// recorded in history as the destination.
		int position = seekBar.getProgress();

		// 右綴じの場合は逆転させる
		if (sheetView.getController().getParams().getDirection() == 1) {
			position = seekBar.getMax() - position;
		}

		if (mainSection != null) {
			position = (position + mainSection.getCharStart());
		}

		addHistory2(position);
	}


	private int seekPosition	= 0;
	/**
	 * Adds the main section start to the value from the bar. With a section starting at 1000, a
	 * value of 5000 jumps to 6000.
	 */
	private final Runnable seekRunnable = new Runnable() {
		public final void run() {

			int position = 0;
			if (mainSection != null) {
				position = (seekPosition + mainSection.getCharStart());
			} else {
				position = seekPosition;
			}

			sheetView.jumpByTextPosition(position);
		}
	};


	/**
	 * テキスト位置へジャンプする。注釈の範囲ならポップアップで表示する。
	 *
	 * @param pos テキスト位置
	 * @param temporaryPos 選択終了位置(負数なら選択しない)
	 */
	public void jumpByTextPositionWithNote(int pos, int temporaryPos) {
		// Positions inside the note section never move the main sheet: if a note item covers the
		// position it opens in the popup, otherwise nothing happens. Positions outside close any
		// open popup. Without a note section every position jumps normally.
		boolean normalJump = true;


		// 注釈の場合はポップアップで表示する
		if (noteSection != null) {
			// The range test is half-open: the start position is in the notes and the end position
			// is not.
			if (pos >= noteSection.getCharStart() && pos < noteSection.getCharEnd()) {

				if (note != null) {
					Note.NoteItem item = note.findByTextPosition(pos);
					if (item != null) {
						jumpToNote(pos, temporaryPos, item);
					}
				}

				normalJump = false;
			} else {
				hideFloatWindow(-1, -1, null);
			}
		}


		if (normalJump) {
			// Both the origin and the destination go into history, so back navigation can return
			// to either.
			addHistory2(sheetView.getController().getTextPositionHead());

			if (temporaryPos >= 0) {
				sheetView.jumpByTextPositionAndSelect(pos, temporaryPos);
			} else {
				sheetView.jumpByTextPosition(pos);
			}

			addHistory2(pos);
		}
	}

	/**
	 * 履歴を追加する。
	 *
	 * @param pos テキスト位置
	 */
	void addHistory2(int pos) {
		// Goes through the main sheet's controller even when the event came from the popup or a
		// table.
		sheetView.getController().addHistory(pos);
	}





	@Override
	public boolean onAnchorEvent(AnchorInfo info) {
		boolean processed = true;

		// Returns false only for attribute types without a case here, leaving them to the caller.
		switch (info.getAttrType()) {
		// 内部リンク
		case 1:
			jumpByTextPositionWithNote(info.getTextPos(), -1);
			break;

		// URL
		case 2:
			final String url = info.getAttrText();
			// URL, mail and phone anchors each ask for confirmation first. The prompt shows the
			// address without its scheme, while the action receives the original string.
			final String message = String.format(getString(R.string.mor_alert_connect_to_site).toString(), url);

			showConfirmDialog(message, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface arg0, int arg1) {
					openUri(url);
				}
			});
			break;

		// メール
		case 3:
			{
				String mail = info.getAttrText();
				final String mailto = mail;
				// "mailto:" is 7 characters and "tel:" is 4, which is why those substring offsets
				// are used.
				if (mail.startsWith("mailto:")) {
					mail = mail.substring(7);
				}

				String msg = String.format(getString(R.string.mor_alert_create_new_mail).toString(), mail);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface arg0, int arg1) {
						composeMail(mailto);
					}
				});
			}
			break;

		// 電話
		case 4:
			{
				String tel = info.getAttrText();
				final String tel2 = tel;

				if (tel.startsWith("tel:")) {
					tel = tel.substring(4);
				}

				String msg = String.format(getString(R.string.mor_alert_dial_the_number).toString(), tel);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface arg0, int arg1) {
						dialNumber(tel2);
					}
				});
			}
			break;

		// 音声
		case 6:
			// Only "audio:" anchors play; others are ignored in startAudioByAnchor.
			startAudioByAnchor(info.getAttrText());
			break;

		// 注釈
		case 7:
			// A note label opens its note at the note's own start position.
			if (note != null) {
				Note.NoteItem item = note.findByLabel(info.getAttrText());
				if (item != null) {
					jumpToNote(item.startPointer, -1, item);
				}
			}
			break;

		default:
			processed = false;
			break;
		}

		return processed;
	}

	@Override
	public boolean onTableEvent(int tagPos, int contentLength, int direction, int[] width) {
		// A table opens only when no float window exists; otherwise the event is still reported as
		// handled. The table text is loaded on a separate thread after the views are built.
		if (floatWindow == null) {

		showProcessing();
		DisplayMetrics	metrics	= getResources().getDisplayMetrics();
		// The window side is 90% of the short screen side: 1080 by 1920 gives 972.
		int	length	= (Math.min(metrics.widthPixels, metrics.heightPixels) * 9) / 10;

		// ウィンドウ
		floatWindow = new FloatWindowView(this);
		floatWindow.setVisibility(View.INVISIBLE);
		floatWindow.setFloatWindowEventListener(new FloatWindowView.FloatWindowEventListener() {
			public final void onClickFloatWindowClose() {
				hideFloatWindow(-1, -1, null);
			}
		});
		floatWindow.setOnTouchListener(this);

		floatWindow.setSize(length, length);

		((FrameLayout)findViewById(R.id.mor_main_float_window_layer)).addView(floatWindow, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		floatWindow.setTitle(getResources().getString(R.string.mor_table_title));


		// 表
		tableView = new TableView(this);
		// The table view gets the float window's content layout plus a TopLayerView, which is
		// handed to the table view.
		tableView.setOnSheetEventListener(new MainActivity$49(this));

		tableView.setOnTextEventListener(this);

		FrameLayout layout	= floatWindow.getContentLayout();
		if (layout != null) {
			FrameLayout.LayoutParams params	= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layout.addView(tableView, params);

			TopLayerView	topLayer	= new TopLayerView(this);
			layout.addView(topLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			tableView.setTopLayerView(topLayer);
		}

		// The window and table follow the main sheet's negative setting.
		SheetParams params = app.getFirstSheetParams();

		floatWindow.setNega(params.isNega());
		tableView.setNega(params.isNega());


		final int	fTagPos		= tagPos;
		final int	fContentLen	= contentLength;
		final int	fDirection	= direction;
		final int[]	fWidth		= width;
		final int	fLength		= length;

		// Loading runs off the main thread with copies of the event values and the window size.
		new Thread(new MainActivity$42(this, fTagPos, fContentLen, fDirection, fWidth, fLength)).start();

		}
		return true;
	}


	/**
	 * その他・イベントデリゲート
	 */
	@Override
	public boolean onSelectMenuShowEvent(Rect anchor, boolean isFuriganaExists, boolean canPlayAudio, int popupDirection, boolean nega, View.OnClickListener listener, boolean animation) {
		showSelectMenu(anchor, isFuriganaExists, canPlayAudio, popupDirection, nega, listener, animation);
		return true;
	}

	@Override
	public boolean onMarkerMenuShowEvent(Rect anchor, boolean editable, int popupDirection, boolean nega, TopLayerView.OnMarkerMenuClickListener listener, boolean animation) {
		showMarkerMenu(anchor, editable, popupDirection, nega, listener, animation);
		return true;
	}

	@Override
	public boolean onSelectMenuHideEvent(boolean animation) {
		// Both hide calls run before the results are combined, so both menus close even when the
		// first was open.
		boolean hidden1	= hideSelectMenu(animation);
		boolean hidden2	= hideMarkerMenu(animation);
		return hidden1 || hidden2;
	}

	@Override
	public boolean onNotifyUsedFontList(int[] arrayLength) {
		// arrayLength is indexed by font number, and a positive entry means the text uses that
		// font. Each downloadable font that is not yet downloaded, not yet notified and not
		// carried by the content gets one alert on the main thread. The alert offers a download
		// when online and explains the situation when offline.
		boolean	processed	= false;


		final int[] fArrayLength = arrayLength;
		final ViewerInfo viewerInfo = MCBookApplication.getInstance().getMeclWrapper().getViewerInfo();
		int numContentFonts = viewerInfo.getFontCount();

		if (downloadFonts != null) {

			// ダウンロードが必要なフォントをチェック
			int numDownloadFonts = downloadFonts.size();
			for (int i = 0; i < numDownloadFonts; i++) {
				final DownloadFontInfo fontInfo = downloadFonts.get(i);

				// 未ダウンロードでないか通知済みならスキップ
				if ((fontInfo.status != DownloadFontInfo.STATUS_NOT) || fontInfo.notified) {
					// A font in any state but NOT, or one already alerted, is skipped.
					continue;
				}


				// コンテンツにフォントがあるならスキップ
				boolean	hasInContents = false;
				int fontNo = fontInfo.getFontNumber();
				// A font the content carries itself needs no download.
				for (int j = 0; j < numContentFonts; j++) {
					if (fontNo == viewerInfo.getFontInfo(j).getFontNo()) {
						hasInContents = true;
						break;
					}
				}
				if (hasInContents) {
					continue;
				}


				// 本文でフォントが使われているかチェック
				if ((fontNo >= 0) && (fontNo < fArrayLength.length) && (fArrayLength[fontNo] > 0)) {
					// notified is set before posting, so a second notification cannot queue a
					// second alert for the same font.
					fontInfo.notified = true;

					// メインスレッドでアラートを表示する
					messageHandler.post(new Runnable() {
						public final void run() {
							// ネットワーク状態チェック
							// パーミッションが無い場合は例外となる
							boolean isOnline = true;
							// If isNetworkConnected throws a SecurityException, isOnline keeps its
							// default of true.
							try {
								isOnline = ViewerUtils.isNetworkConnected(MainActivity.this.getApplicationContext());
							} catch (SecurityException e) {
							}


							// メッセージ
							AlertDialog.Builder	builder	= new AlertDialog.Builder(MainActivity.this);
							builder.setTitle(R.string.mor_alert_title_additional_font);
							// オンライン
							if (isOnline) {
								builder.setMessage(String.format(getString(R.string.mor_alert_font_is_downloadable_format), fontInfo.getDisplayName()));
								builder.setPositiveButton(R.string.mor_alert_button_download, new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface dlg, int button) {
										startFontDownload(fontInfo);

										// ダウンロード開始を伝える
										Toast.makeText(MainActivity.this, String.format(getString(R.string.mor_toast_download_font_start_format), fontInfo.getDisplayName()), Toast.LENGTH_LONG).show();
									}
								});
								builder.setNegativeButton(R.string.mor_alert_button_cancel, null);

							// オフライン
							} else {
								builder.setMessage(String.format(getString(R.string.mor_alert_font_is_downloadable_offline_format), fontInfo.getDisplayName()));
								builder.setPositiveButton(R.string.mor_alert_button_ok, null);
							}
							AlertDialog dialog = builder.create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();

						}
					});
				}

				// Reached for each font that passed both skip checks, whether or not the text uses
				// it.
				processed = true;
			}

		}

		// Returns false once any font reached the end of the loop body.
		return !processed;
	}









	/**
	 * URI を開く
	 *
	 * @param uriString URI
	 */
	private void openUri(String uriString) {
		// Any failure to start an activity, such as no app for the scheme, shows a toast instead
		// of crashing.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		try {
			startActivity(i);
		} catch (Exception e) {
			showToastResource(R.string.mor_error_not_supported);
		}
	}

	/**
	 * 電話を発信する
	 *
	 * @param number 電話番号
	 */
	private void dialNumber(String number) {
		// Adds "tel:" only when it is missing, so 12345 and tel:12345 both become tel:12345.
		// ACTION_DIAL opens the dialer without calling.
		String uriString = "tel:";
		if (!number.startsWith("tel:")) {
			uriString = "tel:";
		} else {
			uriString = "";
		}

		uriString = uriString + number;

		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(uriString));
		try {
			startActivity(i);
		} catch (Exception e) {
			showToastResource(R.string.mor_error_not_supported);
		}
	}

	/**
	 * メールを作成する
	 *
	 * @param mail メールアドレス
	 */
	private void composeMail(String mail) {
		// Adds "mailto:" only when it is missing, as dialNumber does with "tel:".
		String uriString	= "mailto:";
		if (!mail.startsWith("mailto:")) {
			uriString	= "mailto:";
		} else {
			uriString	= "";
		}

		uriString = uriString + mail;

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
		try {
			startActivity(i);
		} catch (Exception e) {
			showToastResource(R.string.mor_error_not_supported);
		}
	}

	/**
	 * アンカーから音声を開始する
	 *
	 * @param url アンカーURL
	 */
	public void startAudioByAnchor(String url) {
		// The part after the 6-character "audio:" prefix is a file name under the
		// Temporary/<content dir>/Audio directory of the wrapper's extra directory. "audio:a.mp3"
		// becomes <extra>/Temporary/<dir>/Audio/a.mp3.
		if (url.startsWith("audio:")) {
			MeCLWrapper	meclWrapper	= app.getMeclWrapper();
			ViewerInfo	viewerInfo	= meclWrapper.getViewerInfo();

			String path	= meclWrapper.getExtraDir(this) + "/Temporary/" + viewerInfo.getContentDir(contentIndex) + "/Audio/" + url.substring(6);

			playAudio(path);
		}
	}

	/**
	 * 音声を再生する
	 *
	 * @param path パス
	 */
	private void playAudio(String path) {
		// Playing the file that is already loaded resumes it. A different file stops the current
		// player if it is playing and replaces it with a new controller.
		if ((mediaPlayer != null) && mediaPlayer.isPlayingFile(path)) {
			mediaPlayer.resumeMedia();
		} else {
			if (mediaPlayer != null) {
				if (mediaPlayer.getPlayOrStop()) {
					mediaPlayer.stopMedia();
				}

				mediaPlayer.removeView(mediaPlayer);
			}

			mediaPlayer	= new MediaPlayerController(this);
			mediaPlayer.setOnMediaPlayListener(this);
			mediaPlayer.setOnMediaCompListener(this);
			mediaPlayer.playFile(path);
		}
	}

	/**
	 * 確認ダイアログを表示する
	 *
	 * @param message メッセージ
	 * @param listener OnClickListener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
		// The dialog cannot be cancelled by back or by touching outside; only Yes runs the
		// listener.
		AlertDialog.Builder	dialog	= new AlertDialog.Builder(this);

		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(android.R.string.yes, listener);
		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog	alert	= dialog.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * メッセージダイアログを表示する
	 *
	 * @param message メッセージ
	 */
	void showMessageDialog(String message) {
		// The title is null, so only the message and the OK button show.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.mor_alert_button_ok, null);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}



	/**
	 * Shared completion callback for both preparation paths; the error code comes straight from
	 * the task.
	 */
	interface CompletionListener {
		void onCompletion2(int errorCode);
	}


	/**
	 * Shared static animations; showCover and onPageUpdated set their duration, and the fade-out
	 * also gets its listener, each time they are used.
	 */
	private static Animation	fadeInAnimation		= new AlphaAnimation(0.0f, 1.0f);
	private static Animation	fadeOutAnimation		= new AlphaAnimation(1.0f, 0.0f);


	/**
	 * 終了確認リスナー
	 */
	private class OnConfirmFinishListener implements AlertDialog.OnClickListener {
		/**
		 * Used by the error dialog; its only button finishes the activity.
		 */
		@Override
		public void onClick(DialogInterface dlg, int button) {
			// アプリケーションを終了
			finishActivity();
		}
	};

	/**
	 * 231 rows, indexes 0 to 230, each a pair of raw resources. setupSheetViews registers row i
	 * for the range i*100 to i*100+99. registerFont splits downloaded fonts into the same 231
	 * parts.
	 */
	private static final int[][]	fontRawResources	= {
		{ R.raw.mor_001_000_dat, R.raw.mor_001_000_dat__ }, { R.raw.mor_001_001_dat, R.raw.mor_001_001_dat__ },
		{ R.raw.mor_001_002_dat, R.raw.mor_001_002_dat__ }, { R.raw.mor_001_003_dat, R.raw.mor_001_003_dat__ },
		{ R.raw.mor_001_004_dat, R.raw.mor_001_004_dat__ }, { R.raw.mor_001_005_dat, R.raw.mor_001_005_dat__ },
		{ R.raw.mor_001_006_dat, R.raw.mor_001_006_dat__ }, { R.raw.mor_001_007_dat, R.raw.mor_001_007_dat__ },
		{ R.raw.mor_001_008_dat, R.raw.mor_001_008_dat__ }, { R.raw.mor_001_009_dat, R.raw.mor_001_009_dat__ },
		{ R.raw.mor_001_010_dat, R.raw.mor_001_010_dat__ }, { R.raw.mor_001_011_dat, R.raw.mor_001_011_dat__ },
		{ R.raw.mor_001_012_dat, R.raw.mor_001_012_dat__ }, { R.raw.mor_001_013_dat, R.raw.mor_001_013_dat__ },
		{ R.raw.mor_001_014_dat, R.raw.mor_001_014_dat__ }, { R.raw.mor_001_015_dat, R.raw.mor_001_015_dat__ },
		{ R.raw.mor_001_016_dat, R.raw.mor_001_016_dat__ }, { R.raw.mor_001_017_dat, R.raw.mor_001_017_dat__ },
		{ R.raw.mor_001_018_dat, R.raw.mor_001_018_dat__ }, { R.raw.mor_001_019_dat, R.raw.mor_001_019_dat__ },
		{ R.raw.mor_001_020_dat, R.raw.mor_001_020_dat__ }, { R.raw.mor_001_021_dat, R.raw.mor_001_021_dat__ },
		{ R.raw.mor_001_022_dat, R.raw.mor_001_022_dat__ }, { R.raw.mor_001_023_dat, R.raw.mor_001_023_dat__ },
		{ R.raw.mor_001_024_dat, R.raw.mor_001_024_dat__ }, { R.raw.mor_001_025_dat, R.raw.mor_001_025_dat__ },
		{ R.raw.mor_001_026_dat, R.raw.mor_001_026_dat__ }, { R.raw.mor_001_027_dat, R.raw.mor_001_027_dat__ },
		{ R.raw.mor_001_028_dat, R.raw.mor_001_028_dat__ }, { R.raw.mor_001_029_dat, R.raw.mor_001_029_dat__ },
		{ R.raw.mor_001_030_dat, R.raw.mor_001_030_dat__ }, { R.raw.mor_001_031_dat, R.raw.mor_001_031_dat__ },
		{ R.raw.mor_001_032_dat, R.raw.mor_001_032_dat__ }, { R.raw.mor_001_033_dat, R.raw.mor_001_033_dat__ },
		{ R.raw.mor_001_034_dat, R.raw.mor_001_034_dat__ }, { R.raw.mor_001_035_dat, R.raw.mor_001_035_dat__ },
		{ R.raw.mor_001_036_dat, R.raw.mor_001_036_dat__ }, { R.raw.mor_001_037_dat, R.raw.mor_001_037_dat__ },
		{ R.raw.mor_001_038_dat, R.raw.mor_001_038_dat__ }, { R.raw.mor_001_039_dat, R.raw.mor_001_039_dat__ },
		{ R.raw.mor_001_040_dat, R.raw.mor_001_040_dat__ }, { R.raw.mor_001_041_dat, R.raw.mor_001_041_dat__ },
		{ R.raw.mor_001_042_dat, R.raw.mor_001_042_dat__ }, { R.raw.mor_001_043_dat, R.raw.mor_001_043_dat__ },
		{ R.raw.mor_001_044_dat, R.raw.mor_001_044_dat__ }, { R.raw.mor_001_045_dat, R.raw.mor_001_045_dat__ },
		{ R.raw.mor_001_046_dat, R.raw.mor_001_046_dat__ }, { R.raw.mor_001_047_dat, R.raw.mor_001_047_dat__ },
		{ R.raw.mor_001_048_dat, R.raw.mor_001_048_dat__ }, { R.raw.mor_001_049_dat, R.raw.mor_001_049_dat__ },
		{ R.raw.mor_001_050_dat, R.raw.mor_001_050_dat__ }, { R.raw.mor_001_051_dat, R.raw.mor_001_051_dat__ },
		{ R.raw.mor_001_052_dat, R.raw.mor_001_052_dat__ }, { R.raw.mor_001_053_dat, R.raw.mor_001_053_dat__ },
		{ R.raw.mor_001_054_dat, R.raw.mor_001_054_dat__ }, { R.raw.mor_001_055_dat, R.raw.mor_001_055_dat__ },
		{ R.raw.mor_001_056_dat, R.raw.mor_001_056_dat__ }, { R.raw.mor_001_057_dat, R.raw.mor_001_057_dat__ },
		{ R.raw.mor_001_058_dat, R.raw.mor_001_058_dat__ }, { R.raw.mor_001_059_dat, R.raw.mor_001_059_dat__ },
		{ R.raw.mor_001_060_dat, R.raw.mor_001_060_dat__ }, { R.raw.mor_001_061_dat, R.raw.mor_001_061_dat__ },
		{ R.raw.mor_001_062_dat, R.raw.mor_001_062_dat__ }, { R.raw.mor_001_063_dat, R.raw.mor_001_063_dat__ },
		{ R.raw.mor_001_064_dat, R.raw.mor_001_064_dat__ }, { R.raw.mor_001_065_dat, R.raw.mor_001_065_dat__ },
		{ R.raw.mor_001_066_dat, R.raw.mor_001_066_dat__ }, { R.raw.mor_001_067_dat, R.raw.mor_001_067_dat__ },
		{ R.raw.mor_001_068_dat, R.raw.mor_001_068_dat__ }, { R.raw.mor_001_069_dat, R.raw.mor_001_069_dat__ },
		{ R.raw.mor_001_070_dat, R.raw.mor_001_070_dat__ }, { R.raw.mor_001_071_dat, R.raw.mor_001_071_dat__ },
		{ R.raw.mor_001_072_dat, R.raw.mor_001_072_dat__ }, { R.raw.mor_001_073_dat, R.raw.mor_001_073_dat__ },
		{ R.raw.mor_001_074_dat, R.raw.mor_001_074_dat__ }, { R.raw.mor_001_075_dat, R.raw.mor_001_075_dat__ },
		{ R.raw.mor_001_076_dat, R.raw.mor_001_076_dat__ }, { R.raw.mor_001_077_dat, R.raw.mor_001_077_dat__ },
		{ R.raw.mor_001_078_dat, R.raw.mor_001_078_dat__ }, { R.raw.mor_001_079_dat, R.raw.mor_001_079_dat__ },
		{ R.raw.mor_001_080_dat, R.raw.mor_001_080_dat__ }, { R.raw.mor_001_081_dat, R.raw.mor_001_081_dat__ },
		{ R.raw.mor_001_082_dat, R.raw.mor_001_082_dat__ }, { R.raw.mor_001_083_dat, R.raw.mor_001_083_dat__ },
		{ R.raw.mor_001_084_dat, R.raw.mor_001_084_dat__ }, { R.raw.mor_001_085_dat, R.raw.mor_001_085_dat__ },
		{ R.raw.mor_001_086_dat, R.raw.mor_001_086_dat__ }, { R.raw.mor_001_087_dat, R.raw.mor_001_087_dat__ },
		{ R.raw.mor_001_088_dat, R.raw.mor_001_088_dat__ }, { R.raw.mor_001_089_dat, R.raw.mor_001_089_dat__ },
		{ R.raw.mor_001_090_dat, R.raw.mor_001_090_dat__ }, { R.raw.mor_001_091_dat, R.raw.mor_001_091_dat__ },
		{ R.raw.mor_001_092_dat, R.raw.mor_001_092_dat__ }, { R.raw.mor_001_093_dat, R.raw.mor_001_093_dat__ },
		{ R.raw.mor_001_094_dat, R.raw.mor_001_094_dat__ }, { R.raw.mor_001_095_dat, R.raw.mor_001_095_dat__ },
		{ R.raw.mor_001_096_dat, R.raw.mor_001_096_dat__ }, { R.raw.mor_001_097_dat, R.raw.mor_001_097_dat__ },
		{ R.raw.mor_001_098_dat, R.raw.mor_001_098_dat__ }, { R.raw.mor_001_099_dat, R.raw.mor_001_099_dat__ },
		{ R.raw.mor_001_100_dat, R.raw.mor_001_100_dat__ }, { R.raw.mor_001_101_dat, R.raw.mor_001_101_dat__ },
		{ R.raw.mor_001_102_dat, R.raw.mor_001_102_dat__ }, { R.raw.mor_001_103_dat, R.raw.mor_001_103_dat__ },
		{ R.raw.mor_001_104_dat, R.raw.mor_001_104_dat__ }, { R.raw.mor_001_105_dat, R.raw.mor_001_105_dat__ },
		{ R.raw.mor_001_106_dat, R.raw.mor_001_106_dat__ }, { R.raw.mor_001_107_dat, R.raw.mor_001_107_dat__ },
		{ R.raw.mor_001_108_dat, R.raw.mor_001_108_dat__ }, { R.raw.mor_001_109_dat, R.raw.mor_001_109_dat__ },
		{ R.raw.mor_001_110_dat, R.raw.mor_001_110_dat__ }, { R.raw.mor_001_111_dat, R.raw.mor_001_111_dat__ },
		{ R.raw.mor_001_112_dat, R.raw.mor_001_112_dat__ }, { R.raw.mor_001_113_dat, R.raw.mor_001_113_dat__ },
		{ R.raw.mor_001_114_dat, R.raw.mor_001_114_dat__ }, { R.raw.mor_001_115_dat, R.raw.mor_001_115_dat__ },
		{ R.raw.mor_001_116_dat, R.raw.mor_001_116_dat__ }, { R.raw.mor_001_117_dat, R.raw.mor_001_117_dat__ },
		{ R.raw.mor_001_118_dat, R.raw.mor_001_118_dat__ }, { R.raw.mor_001_119_dat, R.raw.mor_001_119_dat__ },
		{ R.raw.mor_001_120_dat, R.raw.mor_001_120_dat__ }, { R.raw.mor_001_121_dat, R.raw.mor_001_121_dat__ },
		{ R.raw.mor_001_122_dat, R.raw.mor_001_122_dat__ }, { R.raw.mor_001_123_dat, R.raw.mor_001_123_dat__ },
		{ R.raw.mor_001_124_dat, R.raw.mor_001_124_dat__ }, { R.raw.mor_001_125_dat, R.raw.mor_001_125_dat__ },
		{ R.raw.mor_001_126_dat, R.raw.mor_001_126_dat__ }, { R.raw.mor_001_127_dat, R.raw.mor_001_127_dat__ },
		{ R.raw.mor_001_128_dat, R.raw.mor_001_128_dat__ }, { R.raw.mor_001_129_dat, R.raw.mor_001_129_dat__ },
		{ R.raw.mor_001_130_dat, R.raw.mor_001_130_dat__ }, { R.raw.mor_001_131_dat, R.raw.mor_001_131_dat__ },
		{ R.raw.mor_001_132_dat, R.raw.mor_001_132_dat__ }, { R.raw.mor_001_133_dat, R.raw.mor_001_133_dat__ },
		{ R.raw.mor_001_134_dat, R.raw.mor_001_134_dat__ }, { R.raw.mor_001_135_dat, R.raw.mor_001_135_dat__ },
		{ R.raw.mor_001_136_dat, R.raw.mor_001_136_dat__ }, { R.raw.mor_001_137_dat, R.raw.mor_001_137_dat__ },
		{ R.raw.mor_001_138_dat, R.raw.mor_001_138_dat__ }, { R.raw.mor_001_139_dat, R.raw.mor_001_139_dat__ },
		{ R.raw.mor_001_140_dat, R.raw.mor_001_140_dat__ }, { R.raw.mor_001_141_dat, R.raw.mor_001_141_dat__ },
		{ R.raw.mor_001_142_dat, R.raw.mor_001_142_dat__ }, { R.raw.mor_001_143_dat, R.raw.mor_001_143_dat__ },
		{ R.raw.mor_001_144_dat, R.raw.mor_001_144_dat__ }, { R.raw.mor_001_145_dat, R.raw.mor_001_145_dat__ },
		{ R.raw.mor_001_146_dat, R.raw.mor_001_146_dat__ }, { R.raw.mor_001_147_dat, R.raw.mor_001_147_dat__ },
		{ R.raw.mor_001_148_dat, R.raw.mor_001_148_dat__ }, { R.raw.mor_001_149_dat, R.raw.mor_001_149_dat__ },
		{ R.raw.mor_001_150_dat, R.raw.mor_001_150_dat__ }, { R.raw.mor_001_151_dat, R.raw.mor_001_151_dat__ },
		{ R.raw.mor_001_152_dat, R.raw.mor_001_152_dat__ }, { R.raw.mor_001_153_dat, R.raw.mor_001_153_dat__ },
		{ R.raw.mor_001_154_dat, R.raw.mor_001_154_dat__ }, { R.raw.mor_001_155_dat, R.raw.mor_001_155_dat__ },
		{ R.raw.mor_001_156_dat, R.raw.mor_001_156_dat__ }, { R.raw.mor_001_157_dat, R.raw.mor_001_157_dat__ },
		{ R.raw.mor_001_158_dat, R.raw.mor_001_158_dat__ }, { R.raw.mor_001_159_dat, R.raw.mor_001_159_dat__ },
		{ R.raw.mor_001_160_dat, R.raw.mor_001_160_dat__ }, { R.raw.mor_001_161_dat, R.raw.mor_001_161_dat__ },
		{ R.raw.mor_001_162_dat, R.raw.mor_001_162_dat__ }, { R.raw.mor_001_163_dat, R.raw.mor_001_163_dat__ },
		{ R.raw.mor_001_164_dat, R.raw.mor_001_164_dat__ }, { R.raw.mor_001_165_dat, R.raw.mor_001_165_dat__ },
		{ R.raw.mor_001_166_dat, R.raw.mor_001_166_dat__ }, { R.raw.mor_001_167_dat, R.raw.mor_001_167_dat__ },
		{ R.raw.mor_001_168_dat, R.raw.mor_001_168_dat__ }, { R.raw.mor_001_169_dat, R.raw.mor_001_169_dat__ },
		{ R.raw.mor_001_170_dat, R.raw.mor_001_170_dat__ }, { R.raw.mor_001_171_dat, R.raw.mor_001_171_dat__ },
		{ R.raw.mor_001_172_dat, R.raw.mor_001_172_dat__ }, { R.raw.mor_001_173_dat, R.raw.mor_001_173_dat__ },
		{ R.raw.mor_001_174_dat, R.raw.mor_001_174_dat__ }, { R.raw.mor_001_175_dat, R.raw.mor_001_175_dat__ },
		{ R.raw.mor_001_176_dat, R.raw.mor_001_176_dat__ }, { R.raw.mor_001_177_dat, R.raw.mor_001_177_dat__ },
		{ R.raw.mor_001_178_dat, R.raw.mor_001_178_dat__ }, { R.raw.mor_001_179_dat, R.raw.mor_001_179_dat__ },
		{ R.raw.mor_001_180_dat, R.raw.mor_001_180_dat__ }, { R.raw.mor_001_181_dat, R.raw.mor_001_181_dat__ },
		{ R.raw.mor_001_182_dat, R.raw.mor_001_182_dat__ }, { R.raw.mor_001_183_dat, R.raw.mor_001_183_dat__ },
		{ R.raw.mor_001_184_dat, R.raw.mor_001_184_dat__ }, { R.raw.mor_001_185_dat, R.raw.mor_001_185_dat__ },
		{ R.raw.mor_001_186_dat, R.raw.mor_001_186_dat__ }, { R.raw.mor_001_187_dat, R.raw.mor_001_187_dat__ },
		{ R.raw.mor_001_188_dat, R.raw.mor_001_188_dat__ }, { R.raw.mor_001_189_dat, R.raw.mor_001_189_dat__ },
		{ R.raw.mor_001_190_dat, R.raw.mor_001_190_dat__ }, { R.raw.mor_001_191_dat, R.raw.mor_001_191_dat__ },
		{ R.raw.mor_001_192_dat, R.raw.mor_001_192_dat__ }, { R.raw.mor_001_193_dat, R.raw.mor_001_193_dat__ },
		{ R.raw.mor_001_194_dat, R.raw.mor_001_194_dat__ }, { R.raw.mor_001_195_dat, R.raw.mor_001_195_dat__ },
		{ R.raw.mor_001_196_dat, R.raw.mor_001_196_dat__ }, { R.raw.mor_001_197_dat, R.raw.mor_001_197_dat__ },
		{ R.raw.mor_001_198_dat, R.raw.mor_001_198_dat__ }, { R.raw.mor_001_199_dat, R.raw.mor_001_199_dat__ },
		{ R.raw.mor_001_200_dat, R.raw.mor_001_200_dat__ }, { R.raw.mor_001_201_dat, R.raw.mor_001_201_dat__ },
		{ R.raw.mor_001_202_dat, R.raw.mor_001_202_dat__ }, { R.raw.mor_001_203_dat, R.raw.mor_001_203_dat__ },
		{ R.raw.mor_001_204_dat, R.raw.mor_001_204_dat__ }, { R.raw.mor_001_205_dat, R.raw.mor_001_205_dat__ },
		{ R.raw.mor_001_206_dat, R.raw.mor_001_206_dat__ }, { R.raw.mor_001_207_dat, R.raw.mor_001_207_dat__ },
		{ R.raw.mor_001_208_dat, R.raw.mor_001_208_dat__ }, { R.raw.mor_001_209_dat, R.raw.mor_001_209_dat__ },
		{ R.raw.mor_001_210_dat, R.raw.mor_001_210_dat__ }, { R.raw.mor_001_211_dat, R.raw.mor_001_211_dat__ },
		{ R.raw.mor_001_212_dat, R.raw.mor_001_212_dat__ }, { R.raw.mor_001_213_dat, R.raw.mor_001_213_dat__ },
		{ R.raw.mor_001_214_dat, R.raw.mor_001_214_dat__ }, { R.raw.mor_001_215_dat, R.raw.mor_001_215_dat__ },
		{ R.raw.mor_001_216_dat, R.raw.mor_001_216_dat__ }, { R.raw.mor_001_217_dat, R.raw.mor_001_217_dat__ },
		{ R.raw.mor_001_218_dat, R.raw.mor_001_218_dat__ }, { R.raw.mor_001_219_dat, R.raw.mor_001_219_dat__ },
		{ R.raw.mor_001_220_dat, R.raw.mor_001_220_dat__ }, { R.raw.mor_001_221_dat, R.raw.mor_001_221_dat__ },
		{ R.raw.mor_001_222_dat, R.raw.mor_001_222_dat__ }, { R.raw.mor_001_223_dat, R.raw.mor_001_223_dat__ },
		{ R.raw.mor_001_224_dat, R.raw.mor_001_224_dat__ }, { R.raw.mor_001_225_dat, R.raw.mor_001_225_dat__ },
		{ R.raw.mor_001_226_dat, R.raw.mor_001_226_dat__ }, { R.raw.mor_001_227_dat, R.raw.mor_001_227_dat__ },
		{ R.raw.mor_001_228_dat, R.raw.mor_001_228_dat__ }, { R.raw.mor_001_229_dat, R.raw.mor_001_229_dat__ },
		{ R.raw.mor_001_230_dat, R.raw.mor_001_230_dat__ }
	}; // fontRawResources[][]


	/**
	 * 検索ビューのリスナー
	 */
	private class SearchPositionListener implements SearchView.OnSearchListener {
		/**
		 * Search results are positions only: the page and percent callbacks report nothing and
		 * refuse to jump.
		 */
		public final boolean onResetSize(int sizeW, int sizeH) {
			return false;
		}

		public final boolean onJumpToPage(int page) {
			return false;
		}

		public final boolean onJumpToPercent(float percent) {
			return false;
		}

		/**
		 * Hits go through the note-aware jump, so a hit inside the notes opens the popup.
		 */
		public final boolean onJumpToPosition(int position) {
			jumpByTextPositionWithNote(position, -1);
			return true;
		}

		public int getCurrentPage() {
			return 0;
		}

		public int getMaxPages() {
			return 0;
		}

		public int getCurrentPercentage() {
			return 0;
		}

		/**
		 * The head position is absolute, with no section offset.
		 */
		public final int getCurrentPosition() {
			return sheetView.getController().getTextPositionHead();
		}

		/**
		 * The maximum is the main section length when sections exist, otherwise the whole content
		 * size.
		 */
		public final int getMaxPosition() {
			if (mainSection != null) {
				return	(mainSection.getCharEnd() - mainSection.getCharStart());
			} else {
				return app.getMeclWrapper().getViewerInfo().getContentSize(contentIndex);
			}
		}
	}


	/**
	 * Keeps the singleton's first sheet params equal to the controller's. saveSettings writes
	 * these, and popups copy them.
	 */
	@Override
	public void onParamsUpdated(ISheetController controller, SheetParams params) {
		// 設定を保存
		app.setFirstSheetParams(params);
	}


	/**
	 * Controller error 2 maps to ERROR_NO_STORAGE, and every other value to ERROR_INVALID_KEY. The
	 * popup's controller also reports here.
	 */
	@Override
	public void onError(ISheetController controller, int error) {
		if (error == 2) {
			// 空き容量無し
			postError(ERROR_NO_STORAGE);
		} else {
			postError(ERROR_INVALID_KEY);
		}
	}

	/**
	 * 処理中ビュー
	 */
	private View		processingView	= null;
	private boolean		processingShown	= false;

	/**
	 * The overlay consumes every touch, blocking input while it is attached.
	 */
	final void showProcessing() {
		if (processingView == null) {
			processingView = View.inflate(this, R.layout.mor_processing, null);
			processingView.setOnTouchListener(new View.OnTouchListener() {
				public final boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		// processingShown stops the overlay from being added twice.
		if (!processingShown) {
			FrameLayout	layout	= (FrameLayout)findViewById(R.id.mor_root_layout);

			processingShown = true;
			layout.addView(processingView);
		}
	}

	/**
	 * Drops the view entirely, so the next showProcessing inflates a new one.
	 */
	final void hideProcessing() {
		if (processingView != null) {
			FrameLayout	layout	= (FrameLayout)findViewById(R.id.mor_root_layout);
			layout.removeView(processingView);

			processingView	= null;
			processingShown	= false;
		}
	}



	/**
	 * Black overlay used by setBrightness; brightnessShown tracks whether it is attached to the
	 * top layer.
	 */
	private View		brightnessView	= null;
	private boolean		brightnessShown	= false;

	/**
	 * 明るさを変更する
	 *
	 * @param value 明るさ
	 */
	public void setBrightness(int value) {
		// The value is stored in the app config before the overlay is applied.
		app.getAppConfig().setBrightness(value);


		// Brightness is simulated with a black overlay. A value below 128 gives alpha 128 minus
		// the value, so 28 gives alpha 100 out of 255. A value of 128 or more removes the overlay.
		int alpha = 0;
		if (value < 128) {
			alpha = 128 - value;
		}


		if (alpha != 0) {
			if (brightnessView == null) {
				brightnessView	= new View(this);
			}
			brightnessView.setBackgroundColor(Color.argb((int)alpha, 0, 0, 0));


			if (!brightnessShown) {
				RelativeLayout	rootLayout	= (RelativeLayout)findViewById(R.id.mor_main_top_layer);

				brightnessShown = true;
				rootLayout.addView(brightnessView);
			}
		} else {
			if (brightnessView != null) {
				RelativeLayout	rootLayout	= (RelativeLayout)findViewById(R.id.mor_main_top_layer);
				rootLayout.removeView(brightnessView);

				brightnessView	= null;
				brightnessShown	= false;
			}
		}
	}


	/**
	 * finishing is set so messageHandler drops any step still queued.
	 */
	final void finishActivity() {
		finish();
		finishing	= true;
	}





	@Override
	public void onAddMarker(String str, int charStart, int charEnd, int color) {
		// Both menus close before the marker is added.
		hideSelectMenu(true);
		hideMarkerMenu(true);

		// マーカー
		int		markerCount	= markers.size();
		// A content holds at most 50 markers. At the limit a toast shows the maximum.
		int		maxCount	= 50;

		if (markerCount < maxCount) {
			Highlighter newMarker = new Highlighter(charStart, charEnd, color, str);
			Markers.addMarker(MainActivity.this, contentId, getContentDir2(), newMarker);
			markers.add(newMarker);

			// 完了メッセージを表示
			String msg = String.format(getText(R.string.mor_regist_marker_completed).toString(), str);
			showToast(msg);

			refreshMarkers(charStart, charEnd);
		} else {
			String msg = String.format(getText(R.string.mor_regist_marker_max).toString(), Integer.valueOf(maxCount));
			showToast(msg);
		}
	}

	/**
	 * index is an index into markers, as supplied by the text event source.
	 */
	@Override
	public void onChangeMarker(int index, int color) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		// カラー変更
		Highlighter marker = markers.get(index);
		// The color changes in memory and in storage, and only that marker's range is redrawn.
		marker.setColor(color);
		Markers.updateMarker(MainActivity.this, contentId, getContentDir2(), marker);
		showToastResource(R.string.mor_change_marker_color);


		refreshMarkers(marker.getStartPosition(), marker.getEndPosition());
	}

	@Override
	public void onDeleteMarker(int index) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		Highlighter marker = markers.get(index);
		int charStart	= marker.getStartPosition();
		int charEnd		= marker.getEndPosition();

		// Storage is updated before the list entry is removed, while the marker object is still at
		// hand.
		deleteMarker(marker);
		markers.remove(index);
		showToastResource(R.string.mor_remove_marker_completed);

		refreshMarkers(charStart, charEnd);
	}

	@Override
	public void onAddBookmark(int innerCode) {
		// Same bookmark dialog as the menu button, but at the position passed in.
		hideSelectMenu(true);
		hideMarkerMenu(true);

		showAddBookmark(innerCode);
	}

	@Override
	public void onAddMemo(final String str, final int charStart, final int charEnd) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		// Nothing happens while another dialog from this activity is showing.
		if (!((dialog != null) && dialog.isShowing())) {

		int memoCount	= memos.size();
		int maxCount	=100;
		// A content holds at most 100 memos.
		if (memoCount < maxCount) {
			// 既にこの位置に登録されているか
			for (int i = 0; i < memoCount; i++) {
				// A memo that already starts at charStart offers editing that memo instead of
				// adding a second one.
				if (memos.get(i).getStartPosition() == charStart) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("");
					builder.setMessage(R.string.mor_alert_duplicate_memo_position);

					final int index = i;
					builder.setPositiveButton(R.string.mor_alert_button_yes, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							onChangeMemo(index);
						}
					});
					builder.setNegativeButton(R.string.mor_alert_button_no, null);
					builder.setCancelable(true);
					builder.show();
					return;
				}
			}


			// Labels are limited to 20 characters and comments to 140; the label defaults to the
			// current date.
			final int defaultLabelMaxLength	= 20;
			final int defaultMemoMaxLength	= 140;

			InputFilter[] labelFilters		= new InputFilter[] { new InputFilter.LengthFilter(defaultLabelMaxLength) };
			InputFilter[] memoFilters		= new InputFilter[] { new InputFilter.LengthFilter(defaultMemoMaxLength) };

			Date	date			= new Date();
			String	format			= getString(R.string.mor_bookmark_date_format);
			String	defaultLabel	= new SimpleDateFormat(format).format(date);

			// 割合
			StringBuilder percString = new StringBuilder();
			// The position is shown as a percentage of the whole content to one decimal: 12345 of
			// 100000 gives "12.3%". Positions at or past the end of the main section show the
			// notes label instead.
			if (mainSection != null) {

				if (charStart >= mainSection.getCharEnd()) {
					percString.append("注釈");
				} else {
					percString.append(String.format("%3.1f%%", (float)charStart / app.getMeclWrapper().getViewerInfo().getContentSize(contentIndex) * 100));
				}
			} else {
				percString.append(String.format("%3.1f%%", (float)charStart / app.getMeclWrapper().getViewerInfo().getContentSize(contentIndex) * 100));
			}


			// リスト表示
			final View memoView = getLayoutInflater().inflate(R.layout.mor_memo_dialog, null);

			// ラベル
			((EditText)memoView.findViewById(R.id.mor_memo_dialog_label)).setText(defaultLabel);
			((EditText)memoView.findViewById(R.id.mor_memo_dialog_label)).setFilters(labelFilters);

			// 割合
			((TextView)memoView.findViewById(R.id.mor_memo_dialog_percentage)).setText(percString.toString());

			// テキスト(str)
			((TextView)memoView.findViewById(R.id.mor_memo_dialog_text)).setText(str);

			// メモ
			((EditText)memoView.findViewById(R.id.mor_memo_dialog_comment)).setFilters(memoFilters);

			AlertDialog.Builder	alertDialog	= new AlertDialog.Builder(this);

			alertDialog.setTitle(R.string.mor_alert_regist_memo_title);
			alertDialog.setView(memoView);
			alertDialog.setPositiveButton(R.string.mor_alert_button_save, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int button) {
					String	memoLabel	= ((EditText)memoView.findViewById(R.id.mor_memo_dialog_label)).getText().toString();
					String	memoText	= ((EditText)memoView.findViewById(R.id.mor_memo_dialog_comment)).getText().toString();

					// テキストが何も入力されていない場合のアラート対応
					if (TextUtils.isEmpty(memoLabel) || TextUtils.isEmpty(memoText)) {
						// An empty label or comment shows an alert. Its OK reopens the memo dialog
						// held in the dialog field, with the typed text still in place.
						AlertDialog.Builder	builder	= new AlertDialog.Builder(MainActivity.this);

						if (TextUtils.isEmpty(memoLabel)) {
							builder.setMessage(R.string.mor_title_is_empty);
						} else {
							builder.setMessage(R.string.mor_memo_contents_is_empty);
						}
						// MainActivity.this.dialog is the memo dialog stored at the end of this
						// method, which the button press had closed.
						builder.setPositiveButton(R.string.mor_alert_button_ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int button) {
								if (MainActivity.this.dialog != null) {
									MainActivity.this.dialog.show();
								}
							}
						});

						AlertDialog alertDialog	= builder.show();
						alertDialog.setCanceledOnTouchOutside(false);
					} else {
						// The memo stores both ends of the selection, the selected text and the
						// two inputs. It is added to storage and to the list before the views
						// redraw.
						Memo memo	= new Memo(charStart, charEnd, str, memoLabel, memoText);
						Memos.addMemo(MainActivity.this, contentId, getContentDir2(), memo);
						memos.add(memo);


						// Report
						String msg = String.format(getText(R.string.mor_regist_memo_completed).toString(), ((TextView)memoView.findViewById(R.id.mor_memo_dialog_text)).getText().toString());
						showToast(msg);
						refreshMemos(charStart, charEnd);
					}
				}
			});

			alertDialog.setNegativeButton(R.string.mor_alert_button_cancel, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int id) {
				}
			});


			// Kept in the shared dialog field, so other dialogs are refused while it is open and
			// the empty-field alert can reopen it.
			dialog	= alertDialog.show();
			dialog.setCanceledOnTouchOutside(false);
		} else {
			String msg = String.format(getText(R.string.mor_regist_memo_max).toString(), Integer.valueOf(maxCount));
			showToast(msg);
		}

		}
	}

	@Override
	public void onChangeMemo(final int index) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		// Same guard as onAddMemo: no second dialog while one is showing.
		if (!((dialog != null) && dialog.isShowing())) {

		Memo	memo		= memos.get(index);
		int		charStart	= memo.getStartPosition();
		final String	str	= memo.getText();

		final int defaultLabelMaxLengh	= 20;
		final int defaultMemoMaxLength	= 140;

		InputFilter[] labelFilters		= new InputFilter[] { new InputFilter.LengthFilter(defaultLabelMaxLengh) };
		InputFilter[] memoFilters		= new InputFilter[] { new InputFilter.LengthFilter(defaultMemoMaxLength) };

		// The existing label and comment pre-fill the fields.
		String	defaultLabel	= memo.getLabel();

		// 割合
		StringBuilder	percString	= new StringBuilder();
		if (mainSection != null) {

			if (charStart >= mainSection.getCharEnd()) {
				percString.append("注釈");
			} else {
				percString.append(String.format("%3.1f%%", (float)charStart / app.getMeclWrapper().getViewerInfo().getContentSize(contentIndex) * 100));
			}
		} else {
			percString.append(String.format("%3.1f%%", (float)charStart / app.getMeclWrapper().getViewerInfo().getContentSize(contentIndex) * 100));
		}


		// リスト表示
		final View memoView = getLayoutInflater().inflate(R.layout.mor_memo_dialog, null);

		// ラベル
		((EditText)memoView.findViewById(R.id.mor_memo_dialog_label)).setText(defaultLabel);
		((EditText)memoView.findViewById(R.id.mor_memo_dialog_label)).setFilters(labelFilters);

		// 割合
		((TextView)memoView.findViewById(R.id.mor_memo_dialog_percentage)).setText(percString.toString());

		// 文字列
		((TextView)memoView.findViewById(R.id.mor_memo_dialog_text)).setText(str);

		// メモ
		((EditText)memoView.findViewById(R.id.mor_memo_dialog_comment)).setText(memo.getComment());
		((EditText)memoView.findViewById(R.id.mor_memo_dialog_comment)).setFilters(memoFilters);

		AlertDialog.Builder	alertDialog	= new AlertDialog.Builder(this);

		alertDialog.setTitle(R.string.mor_alert_edit_memo_title);
		alertDialog.setView(memoView);
		alertDialog.setPositiveButton(R.string.mor_alert_button_save, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int button) {
				String	memoLabel	= ((EditText)memoView.findViewById(R.id.mor_memo_dialog_label)).getText().toString();
				String	memoText	= ((EditText)memoView.findViewById(R.id.mor_memo_dialog_comment)).getText().toString();

				// Dialog
				if (TextUtils.isEmpty(memoLabel) || TextUtils.isEmpty(memoText)) {
					AlertDialog.Builder	builder	= new AlertDialog.Builder(MainActivity.this);

					if (TextUtils.isEmpty(memoLabel)) {
						builder.setMessage(R.string.mor_title_is_empty);
					} else {
						builder.setMessage(R.string.mor_memo_contents_is_empty);
					}
					builder.setPositiveButton(R.string.mor_alert_button_ok, new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int button) {
							if (MainActivity.this.dialog != null) {
								MainActivity.this.dialog.show();
							}
						}
					});

					AlertDialog alertDialog	= builder.show();
					alertDialog.setCanceledOnTouchOutside(false);
				} else {
					// The memo is fetched again by index at save time, then updated in place and
					// in storage.
					Memo memo	= memos.get(index);

					memo.setLabel(memoLabel);
					memo.setComment(memoText);

					Memos.updateMemo(MainActivity.this, contentId, getContentDir2(), memo);


					// report
					String msg = String.format(getText(R.string.mor_regist_memo_completed).toString(), str);
					showToast(msg);
					refreshMemos(memo.getStartPosition(), memo.getEndPosition());
				}
			}
		});
		// Remove asks for confirmation. Yes deletes the memo; No reopens the edit dialog.
		alertDialog.setNeutralButton(R.string.mor_alert_button_remove, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dlg, int button) {
				AlertDialog.Builder	dialog	= new AlertDialog.Builder(MainActivity.this);
				dialog.setTitle("");
				dialog.setMessage(R.string.mor_alert_confirm_remove_memo);
				dialog.setPositiveButton(R.string.mor_alert_button_yes, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dlg, int button) {
						deleteMemoAt(index);
					}
				});
				// Reopens the edit dialog stored in the dialog field, which the Remove button had
				// closed.
				dialog.setNegativeButton(R.string.mor_alert_button_no, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dlg, int button) {
						if (MainActivity.this.dialog != null) {
							MainActivity.this.dialog.show();
						}
					}
				});

				dialog.create().show();
			}
		});

		alertDialog.setNegativeButton(R.string.mor_alert_button_cancel, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {
			}
		});


		dialog	= alertDialog.show();
		dialog.setCanceledOnTouchOutside(false);

		}
	}

	/**
	 * Storage is updated before the list entry is removed, and the old range is redrawn
	 * afterwards.
	 */
	private void deleteMemoAt(int index) {
		Memo	memo		= memos.get(index);
		int		charStart	= memo.getStartPosition();
		int		charEnd		= memo.getEndPosition();

		Memos.deleteMemo(MainActivity.this, contentId, getContentDir2(), memo);
		memos.remove(index);

		showToastResource(R.string.mor_remove_memo_completed);

		refreshMemos(charStart, charEnd);
	}

	/**
	 * Sends the current list to every view that may show markers: the main sheet, the note popup
	 * and the table. The table also redraws only the changed range.
	 */
	private void refreshMarkers(int charStart, int charEnd) {
		sheetView.setMarker(markers);

		if (popupSheetView != null) {
			popupSheetView.setMarker(markers);
		}

		if (tableView != null) {
			tableView.setMarker(markers);
			tableView.invalidateTextRange(charStart, charEnd, false);
		}
	}

	/**
	 * Same as refreshMarkers for memos; the table's redraw call passes true for memos.
	 */
	private void refreshMemos(int charStart, int charEnd) {
		sheetView.setMemo(memos);

		if (popupSheetView != null) {
			popupSheetView.setMemo(memos);
		}

		if (tableView != null) {
			tableView.setMemo(memos);
			tableView.invalidateTextRange(charStart, charEnd, true);
		}
	}

	@Override
	public void onTextSearch(String str) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		showSearch2(str);
	}

	@Override
	public void onWebSearch(String str) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		String lineString = str;
		if (lineString == null) {
			lineString = "";
		}

		// Text longer than 100 characters is refused with a toast giving both the limit and the
		// actual length.
		int maxLength = 100;

		if (lineString.length() > maxLength) {
			String msg = getString(R.string.mor_error_web_search_length, Integer.valueOf(maxLength), Integer.valueOf(lineString.length()));
			showToast(msg);
		} else {
			try {
				AppConfig appConfig = app.getAppConfig();
				// The text is URL-encoded as UTF-8, so a space becomes "+", and inserted into the
				// URL template for the selected search engine.
				String urlString = String.format(appConfig.getSearchURL(appConfig.getWebSearch()), URLEncoder.encode(lineString, "UTF-8"));
				openUri(urlString);
			} catch (UnsupportedEncodingException e) {
				showToastResource(R.string.mor_error_not_searchable);
			}
		}
	}


	@Override
	public void onStartSoundByTextSelection(int start, int end, boolean pauseRequested) {
		hideSelectMenu(true);
		hideMarkerMenu(true);

		// Without a read-aloud controller the request is ignored.
		if (readAloudController != null) {
			readAloudController.play(start, end, pauseRequested);
		}
	}


	/**
	 * MediaController
	 */

	private final class MediaControl implements IMediaController {

		@Override
		public final void startAudio(String path) {
			// Plays through the same single media player as anchor audio.
			playAudio(path);
		}

		@Override
		public final void pauseAudio() {
			if (MainActivity.this.mediaPlayer != null) {
				MainActivity.this.mediaPlayer.asPlayController().pauseMedia();
			}
		}

		@Override
		public final void stopAudio() {
			if (MainActivity.this.mediaPlayer != null) {
				MainActivity.this.mediaPlayer.asPlayController().stopMedia();
			}
		}

		@Override
		public final void startOrPauseSound() {
			// Pauses when playing; otherwise plays from the head to the tail of the visible page.
			if (MainActivity.this.readAloudController != null) {
				if (MainActivity.this.readAloudController.isPlaying()) {
					MainActivity.this.readAloudController.pause();
				} else {
					MainActivity.this.readAloudController.play(sheetView.getController().getTextPositionHead(),
												sheetView.getController().getTextPositionTail(), false);
				}
			}
		}

		@Override
		public final void stopSound() {
			if (MainActivity.this.readAloudController != null) {
				MainActivity.this.readAloudController.stop();
			}
		}

		@Override
		public final void startVideo(String url) {
			// Video plays in a separate activity given the URL as its data.
			Intent	intent	= new Intent(MainActivity.this, SimpleVideoActivity.class);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		}
	}


	/**
	 * PanelController
	 */
	private final class PanelControl implements IPanelController {

		@Override
		public final boolean isMenuShown() {
			// Gives the sheet view access to the menu and search overlays through this activity's
			// own show and hide methods.
			return (MainActivity.this.menuView != null) && MainActivity.this.menuView.isShown();
		}

		@Override
		public final void showMenu() {
			showMenu2(true, true);
		}

		@Override
		public final void hideMenu() {
			hideMenu2();
		}

		@Override
		public final boolean isSearchShown() {
			return isSearchShown2();
		}

		@Override
		public final void showSearch() {
			showSearch2(null);
		}

		@Override
		public final void hideSearch() {
			hideSearch2();
		}
	}


	@Override
	public void onMediaCompListener() {
		// Media completion hides the audio controls in the menu.
		menuView.hideAudioLayout();
	}

	@Override
	public void onMediaPlayListener() {
		// While media plays only the audio controls show, and hideMenuRunnable closes the menu
		// 1200 ms later.
		menuView.showAudioLayout();
		showMenu2(false, false);
		messageHandler.postDelayed(hideMenuRunnable, 1200);
	}



	private void jumpToNote(int pos, int temporaryPos, Note.NoteItem noteItem) {
		// Without a note section the popup never opens.
		if (noteSection == null) {
			return;
		}

		// Shows a note in the float window with its own MeCLWrapper and popup sheet sized to the
		// window. If another note, or a table, is open, the window is closed first. This call then
		// runs again from hideFloatWindow after the fade-out, using the pending fields.
		boolean show = false;


		// ウィンドウ表示
		if (floatWindow == null) {
			// show is true only when no float window exists. When the same note is already
			// visible, the code just jumps within it below.
			show = true;
		} else if ((popupSheetView == null) || (floatWindow.getVisibility() != View.VISIBLE) ||
							(noteItem.startPointer != popupSheetView.getSectionRangeStart()) ||
							(noteItem.endPointer != popupSheetView.getSectionRangeEnd())) {
			// 表示中の注釈と異なる場合は一旦閉じてから表示し直す
			hideFloatWindow(pos, temporaryPos, noteItem);

			// The replay in hideFloatWindow takes over from here.
			return;
		}
		if (show) {
			floatWindow = new FloatWindowView(this);
			floatWindow.setVisibility(View.INVISIBLE);
			floatWindow.setFloatWindowEventListener(new FloatWindowView.FloatWindowEventListener() {
				public final void onClickFloatWindowClose() {
					hideFloatWindow(-1, -1, null);
				}
			});
			floatWindow.setOnTouchListener(this);
			DisplayMetrics	metrics = getResources().getDisplayMetrics();
			// The window side is 90% of the short screen side, as for tables.
			int	length	= (Math.min(metrics.widthPixels, metrics.heightPixels) * 9) / 10;

			floatWindow.setSize(length, length);

			FrameLayout layout	= (FrameLayout)findViewById(R.id.mor_main_float_window_layer);
			layout.addView(floatWindow, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			floatWindow.setTitle(noteItem.title);


			// The second wrapper opens the same content as the main one, at the window size.
			final AssetManager assets = (isAssetsMode()) ? getAssets() : null;
			final int fLength = length;
			float[] dpi = new float[2];
			AppConfig.getDeviceDpi(this, dpi);

			MeCLWrapper wrapper = null;

			// On failure an error is posted and no popup sheet is created.
			try {
				String shopId = getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID");
				if (TextUtils.isEmpty(shopId)) {
					wrapper = new MeCLWrapper(contentPath, assets, fLength, fLength, (int)dpi[0], null, false);
				} else {
					wrapper = new MeCLWrapper(contentPath, assets, fLength, fLength, (int)dpi[0], shopId, false);
				}
			} catch (InvalidKeyException e) {
				postError(ERROR_INVALID_KEY);
			} catch (IOException e) {
				postError(ERROR_NO_STORAGE);
			} catch (UnsupportedVersionException e) {
				postError(ERROR_UNSUPPORTED_VERSION);
			}

			// The new wrapper goes into the singleton's second-wrapper slot, which hideFloatWindow
			// releases.
			if (wrapper != null) {
				wrapper.setCompatibilityMode(getIntent().getIntExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", 0));
				wrapper.updateDisplaySize(fLength, fLength);
				app.setSecondMeclWrapper(wrapper);

				Bookform bkform = wrapper.getBookform();
				bkform.setPlaceNombre(0);

				// The second params start as a copy of the main sheet's params and follow the
				// popup controller afterwards.
				SheetParams params = app.getSecondSheetParams();
				params.set(app.getFirstSheetParams());

				popupSheetView = new SheetView(this);
				FrameLayout layout2	= floatWindow.getContentLayout();
				if (layout2 != null) {
					FrameLayout.LayoutParams params2	= new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					layout2.addView(popupSheetView, params2);
				}
				popupSheetView.initPageIndicator();
				popupSheetView.setPopup(true);
				popupSheetView.setVisibility(View.INVISIBLE);
				popupSheetView.setOnTouchListener(this);
				popupSheetView.setOnPageUpdatedListener(new SheetView.OnPageUpdatedListener() {
					public final void onPageUpdated(SheetView view, int pageIndex, int pageCount, int addIndex) {
						if (popupSheetView != null) {
							popupSheetView.setVisibility(View.VISIBLE);
						}
					}
				});
				popupSheetView.setOnTextEventListener(this);
				popupSheetView.setOnSheetEventListener(this);
				popupSheetView.getController().addOnParamsUpdatedListener(new ISheetController.OnParamsUpdatedListener() {
					public void onParamsUpdated(ISheetController controller, SheetParams params) {
						if (popupSheetView != null) {
							app.getSecondSheetParams().set(params);
						}
					}
				});
				popupSheetView.getController().addOnErrorListener(this);
				popupSheetView.setContent(contentIndex);
				popupSheetView.setMarker(markers);
				popupSheetView.setMemo(memos);
				// The section range limits the popup to this note's text.
				popupSheetView.setSectionRange(noteItem.startPointer, noteItem.endPointer);
				popupSheetView.setMeCLWrapper(app.getSecondMeclWrapper());
				popupSheetView.start();
				popupSheetView.showDirectionGuide();


				// ポップアップ表示後に設定値を変更する
				if (popupSheetView != null) {
					// After start the params are copied again. The character size last used in the
					// popup, saved by hideFloatWindow, is restored, and page effects are switched
					// off before applying.
					params	= app.getFirstSheetParams();

					SheetParams sheetParams = app.getSecondSheetParams();
					sheetParams.set(params);
					// savedCharSize stays -1 until a popup has been closed once, so the first
					// popup uses the main sheet's size.
					if (savedCharSize > 0) {
						sheetParams.setCharactorSize(savedCharSize);
					}
					sheetParams.setPageEffect(0);
					popupSheetView.setSheetParams(sheetParams, true);

					floatWindow.setNega(sheetParams.isNega());
				}
			}
		}

		// Popup positions are p minus the note's start pointer plus 2: a note starting at 50000
		// with pos 50010 gives 12.
		if (popupSheetView != null) {
			// 注釈の先頭２文字を除いた位置に設定
			int	defOffset	= -(noteItem.startPointer) + 2;

			// A non-negative temporaryPos selects up to that position, with the same offset.
			if (temporaryPos >= 0) {
				popupSheetView.jumpByTextPositionAndSelect(pos + defOffset, temporaryPos + defOffset);
			} else {
				popupSheetView.jumpByTextPosition(pos + defOffset);
			}
		}

		// The window fades in over 250 ms only if it is not visible yet.
		if (floatWindow.getVisibility() != View.VISIBLE) {
			floatWindow.setVisibility(View.VISIBLE);

			AlphaAnimation	anim	= new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(250);
			floatWindow.startAnimation(anim);
		}
	}

	/**
	 * The pending fields hold the note request to replay after a closing window has been removed;
	 * -1 and null mean none.
	 */
	private Note.NoteItem		pendingNoteItem	= null;
	private int pendingPosition					= -1;
	private int pendingSelectEnd				= -1;
	/**
	 * Character size of the last popup, restored when the next popup opens; -1 means none saved
	 * yet.
	 */
	private int	savedCharSize					= -1;

	final void hideFloatWindow(int position, int temporaryPos, Note.NoteItem noteItem) {
		// The replay request is recorded before hiding. Passing -1 and null clears any request.
		if (floatWindow != null) {
			hideSelectMenu(true);
			hideMarkerMenu(true);

			pendingPosition	= position;
			pendingSelectEnd= temporaryPos;
			pendingNoteItem	= noteItem;

			if (floatWindow.getVisibility() == View.VISIBLE) {
				// The popup's current character size is saved while its params are still set.
				SheetParams params = app.getSecondSheetParams();
				if (params != null) {
					savedCharSize	= params.getCharactorSize();
				}

				floatWindow.setVisibility(View.INVISIBLE);

				AlphaAnimation	anim	= new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(250);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public final void onAnimationStart(Animation anim) {
					}

					public final void onAnimationRepeat(Animation anim) {
					}

					public final void onAnimationEnd(Animation anim) {
						// Removal is posted after the 250 ms fade. The window and its popup and
						// table references are dropped, and the second wrapper is released before
						// a pending note opens a new one.
						messageHandler.post(new Runnable() {
							public final void run() {
								FrameLayout	layout	= (FrameLayout)findViewById(R.id.mor_main_float_window_layer);
								layout.removeView(floatWindow);

								floatWindow		= null;
								popupSheetView	= null;
								tableView		= null;

								MeCLWrapper	wrapper	= app.getSecondMeclWrapper();
								if (wrapper != null) {
									wrapper.release();
									app.setSecondMeclWrapper(null);
								}

								// 保留中の注釈があれば表示する
								if ((pendingPosition >= 0) && (pendingNoteItem != null)) {
									// The pending note opens only after the old wrapper is gone.
									jumpToNote(pendingPosition, pendingSelectEnd, pendingNoteItem);
								}
							}
						});
					}
				});
				floatWindow.startAnimation(anim);
			}
		}
	}

	/**
	 * Shared by notes and tables; null means neither is open.
	 */
	FloatWindowView		floatWindow		= null;



	/**
	 * Returns at once if the table view is gone. It builds a second wrapper at the table window
	 * size and gives the table the raw text from tagPos, contentLength characters long, closed
	 * with an end tag, plus a Bookform made from the column widths.
	 */
	void loadTableContent(final int tagPos, final int contentLength, final int direction, final int[] width, final int length) {
		if (tableView == null) {
			return;
		}

		AssetManager assets	= null;
		if (isAssetsMode()) {
			assets = getAssets();
		}

		float[] dpi = new float[2];
		AppConfig.getDeviceDpi(this, dpi);
		int dpi2 = (int)dpi[0];

		MeCLWrapper wrapper	= null;

		try {
			String shopId = getIntent().getStringExtra("jp.co.dalvozo.mcbook.intent.extra.SHOP_ID");
			if (TextUtils.isEmpty(shopId)) {
				wrapper = new MeCLWrapper(contentPath, assets, length, length, dpi2, null, false);
			} else {
				wrapper = new MeCLWrapper(contentPath, assets, length, length, dpi2, shopId, false);
			}
		} catch (InvalidKeyException e) {
			postError(ERROR_INVALID_KEY);
			return;
		} catch (IOException e) {
			postError(ERROR_NO_STORAGE);
			return;
		} catch (UnsupportedVersionException e) {
			postError(ERROR_UNSUPPORTED_VERSION);
			return;
		}

		wrapper.setCompatibilityMode(getIntent().getIntExtra("jp.co.dalvozo.mcbook.intent.extra.COMPATIBILITY_MODE", 0));
		wrapper.updateDisplaySize(length, length);
		app.setSecondMeclWrapper(wrapper);

		// The column widths from the table event define the table's layout.
		Bookform bkform	= new Bookform(width);
		String tableContent = app.getMeclWrapper().getContentSubstring(tagPos, contentLength);
		// A null substring gives an empty source without the closing tag.
		if (tableContent == null) {
			tableContent = "";
		} else {
			tableContent += "</TABLE>";
		}

		String contentDir	= wrapper.getViewerInfo().getContentDir(contentIndex);
		tableView.setMeCLWrapper(wrapper);

		// The start position is shifted by the main section start and then moved back 2: tagPos
		// 300 with section start 1000 gives 1298.
		int charPos = tagPos;
		if (mainSection != null) {
			charPos = (charPos + mainSection.getCharStart());
		}
		tableView.setTableSource(contentDir, tableContent, charPos - 2, direction, bkform, dpi2);
		tableView.setMarker(markers);
		tableView.setMemo(memos);
	}


	/**
	 * Tracks one optional font. status moves from NOT to DURING when a download starts; DONE marks
	 * files found on disk and EMBEDDED the bundled font. progress -1 keeps a font out of the batch
	 * count, notified allows one missing-font alert, added stops double registration, and
	 * deleteWithFinish makes onDestroy delete the font's directory.
	 */
	public class DownloadFontInfo {
		public static final int STATUS_NOT      = 0;
		public static final int STATUS_DURING   = 1;
		public static final int STATUS_DONE     = 2;
		public static final int STATUS_EMBEDDED = 3;

		private int		fontNumber				= 0;
		private String	displayName				= "";
		private String	downloadUrl				= "";
		private String	md5						= "";
		private int		sizeInByte				= 0;
		private int		estimatedUnzippedSize	= 0;
		private int		type					= 0;
		private int		idTmh					= 0;
		private int		idTmv					= 0;
		private int		idPit					= 0;
		private FileDownloadTask	fileDownloadTask	= null;
		private FileUnzipTask		fileUnzipTask		= null;
		/**
		 * The outer class reads status, notified, type and displayName directly as well as through
		 * the accessors.
		 */
		private int						status				= STATUS_NOT;
		private int						progress			= -1;
		private boolean					notified			= false;
		private boolean					added				= false;
		private boolean					deleteWithFinish	= false;
		private int						zipFileCount		= 0;


		DownloadFontInfo(int fontNumber, String displayName, String downloadUrl, String md5,
								int sizeInByte, int estimatedUnzippedSize, int type, int idTmh, int idTmv, int idPit)
		{
			this.fontNumber				= fontNumber;
			this.displayName			= displayName;
			this.downloadUrl			= downloadUrl;
			this.md5					= md5;
			this.sizeInByte				= sizeInByte;
			this.estimatedUnzippedSize	= estimatedUnzippedSize;
			this.type					= type;
			this.idTmh					= idTmh;
			this.idTmv					= idTmv;
			this.idPit					= idPit;
		}


		public int getFontNumber() {
			return fontNumber;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getDownloadURL() {
			return downloadUrl;
		}

		public String getMD5() {
			return md5;
		}

		public int getSizeInByte() {
			return sizeInByte;
		}

		public int getEstimatedUnzippedSizeInByte() {
			return estimatedUnzippedSize;
		}

		public int getType() {
			return type;
		}

		public int getIdTmh() {
			return idTmh;
		}

		public int getIdTmv() {
			return idTmv;
		}

		public int getIdPit() {
			return idPit;
		}


		public int getStatus() {
			return status;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}


		public boolean isAdded() {
			return added;
		}

		public void setAdded(boolean added) {
			this.added = added;
		}

		public boolean isDeleteWithFinish() {
			return deleteWithFinish;
		}

		public void setDeleteWithFinish(boolean deleteWithFinish) {
			this.deleteWithFinish = deleteWithFinish;
		}

		public int getZipFileCount() {
			return zipFileCount;
		}

		public void setZipFileCount(int zipFileCount) {
			this.zipFileCount = zipFileCount;
		}

		public FileDownloadTask getFileDownloadTask() {
			return fileDownloadTask;
		}

		public void setFileDownloadTask(FileDownloadTask fileDownloadTask) {
			this.fileDownloadTask = fileDownloadTask;
		}

		public FileUnzipTask getFileUnzipTask() {
			return fileUnzipTask;
		}

		public void setFileUnzipTask(FileUnzipTask fileUnzipTask) {
			this.fileUnzipTask = fileUnzipTask;
		}
	}



	/**
	 * Linear search by font number; returns null when none matches.
	 */
	private DownloadFontInfo findDownloadFont(int fontNumber) {
		if (downloadFonts != null) {
			int numDownloadFonts = downloadFonts.size();
			for (int i = 0; i < numDownloadFonts; i++) {
				DownloadFontInfo fontInfo = downloadFonts.get(i);
				if (fontInfo.getFontNumber() == fontNumber) {
					return fontInfo;
				}
			}
		}

		return null;
	}

	private String getFontDirectory(int fontNumber) {
		// Example: font 6 gives <external storage>/Android/data/<package>/mor_data/mor_006/, with
		// a trailing slash, so file names can be appended directly.
		return String.format("%s/Android/data/%s/mor_data/mor_%03d/", Environment.getExternalStorageDirectory(), getPackageName(), fontNumber);
	}

	private void startFontDownload(DownloadFontInfo fontInfo) {
		// Ignores null and any font that already has a download task stored. The archive is saved
		// in the font's directory under the file name taken from its URL.
		if ((fontInfo != null) && (fontInfo.getFileDownloadTask() == null)) {
			final DownloadFontInfo fInfo = fontInfo;

			String rootDir = getFontDirectory(fontInfo.fontNumber);
			String localfile = rootDir + ViewerUtils.getFileName(fontInfo.getDownloadURL());
			final String fFilePath = localfile;
			final String fRootDir = rootDir;

			// The download task receives the URL, two fixed labels and the local target path.
			FileDownloadTask	task = new FileDownloadTask(fontInfo.getDownloadURL(), "mcbook", "epubx", localfile);
			task.setListener(new MainActivity$50(this, fInfo, fFilePath, fRootDir));
			task.execute();

			fontInfo.setFileDownloadTask(task);
			fontInfo.setStatus(DownloadFontInfo.STATUS_DURING);

			updateDownloadButtons();
			updateFontProgress(fontInfo, false, 0);
		}
	}

	void startFontUnzip(final DownloadFontInfo fontInfo, final String zipFilePath, final String rootDir) {
		String	zipFile	= zipFilePath;
		String	path	= rootDir;

		// Unzips the archive into the font's directory and keeps the task on the font record so
		// onClickCancel can stop it.
		FileUnzipTask task = new FileUnzipTask(zipFile, path);
		task.setEventListener(new MainActivity$51(this, fontInfo, zipFilePath, rootDir));
		task.execute();

		fontInfo.setFileUnzipTask(task);
		updateDownloadButtons();
	}

	void startFontDelete(final DownloadFontInfo fontInfo, String path) {
		String	path2	= path;

		// The processing overlay blocks input while the delete task runs.
		FileDeleteTask task = new FileDeleteTask(path2);
		task.setListener(new MainActivity$52(this, fontInfo));
		task.execute();

		showProcessing();
	}

	void updateFontProgress(DownloadFontInfo fontInfo, boolean isUnzip, int progress) {
		// The config view gets both download and unzip progress.
		if (configView != null) {
			configView.updateDownloadFontProgress(fontInfo.getFontNumber(), isUnzip, progress);
		}


		// Only download progress is stored on the font and shown in the menu.
		if (!isUnzip) {
			fontInfo.setProgress(progress);

			if (menuView != null) {
				menuView.updateDownloadFontProgress(progress);
			}
		}
	}

	final void updateDownloadButtons() {
		if (configView != null) {
			configView.updateFontDownloadValue();
		}

		if (downloadFonts != null) {
			// Counts fonts in the current batch, meaning progress of 0 or more or status DURING,
			// and how many of them reached 100. While any is DURING, the menu shows doneCount+1 of
			// total, capped at total: with 1 of 3 done it shows 2 of 3.
			boolean	isDuring	= false;
			int			doneCount	= 0;
			int			totalCount	= 0;

			int	numDownloadFonts = downloadFonts.size();
			for (int i = 0; i < numDownloadFonts; i++) {
				DownloadFontInfo fontInfo = downloadFonts.get(i);
				if ((fontInfo.getProgress() >= 0) || (fontInfo.getStatus() == DownloadFontInfo.STATUS_DURING)) {
					totalCount++;
					if (fontInfo.getProgress() == 100) {
						doneCount++;
					}
				}

				if (fontInfo.getStatus() == DownloadFontInfo.STATUS_DURING) {
					isDuring = true;
				}
			}

			// ダウンロード終了
			if (!isDuring) {
				// With nothing in progress, every font's progress returns to -1 and the menu hides
				// its progress display.
				if (downloadFonts != null) {
					int numFonts = downloadFonts.size();
					for (int i = 0; i < numFonts; i++) {
						DownloadFontInfo fontInfo = downloadFonts.get(i);
						fontInfo.setProgress(-1);
					}
				}

				if (menuView != null) {
					menuView.hideDownloadFontProgress();
				}
			} else {
				if (menuView != null) {
					// The cap keeps the count from exceeding the total when all fonts have reached
					// 100.
					menuView.setDownloadFontCount(Math.min(doneCount + 1, totalCount), totalCount);
				}
			}
		}
	}

	void registerFont(DownloadFontInfo fontInfo) {
		// Registers the 231 files mor_NNN_000.dat to mor_NNN_230.dat from the font directory,
		// using the same ranges as the bundled font: for font 51, file 2 is mor_051_002.dat with
		// 200–299. added makes later calls do nothing.
		if (!fontInfo.isAdded()) {
			MeCLWrapper wrapper	= MCBookApplication.getInstance().getMeclWrapper();

			String rootDir = getFontDirectory(fontInfo.getFontNumber());
			// The count 231 matches the rows of fontRawResources.
			for (int i = 0; i < 231; i++) {
				String fileName = String.format("mor_%03d_%03d.dat", fontInfo.getFontNumber(), i);

				wrapper.addStorageFont(fontInfo.getDisplayName(), rootDir + fileName,
										fontInfo.getIdTmh(), fontInfo.getIdTmv(), fontInfo.getIdPit(),
										fontInfo.getType(), fontInfo.getFontNumber(), i * 100, ((i + 1) * 100) - 1);
			}

			fontInfo.setAdded(true);
		}
	}

	private final ConfigView.OnDownloadFontListener	downloadFontListener = new ConfigView.OnDownloadFontListener() {
		// Expects number to belong to a listed font.
		public final void onClickDownload(int number) {
			DownloadFontInfo fontInfo = findDownloadFont(number);

			// 対になる書体(通常/太字)を探す
			DownloadFontInfo otherFontInfo = null;
			// For type 0 or 1 the partner comes from mapUpgradeCode, or else number+50. For other
			// types it comes from mapDowngradeCode, or else number-50.
			if ((fontInfo.type == 0) || (fontInfo.type == 1)) {
				Integer boldNumber = ViewerUtils.mapUpgradeCode(number);
				if (boldNumber != null) {
					otherFontInfo = findDownloadFont(boldNumber.intValue());
				}
				if (otherFontInfo == null) {
					otherFontInfo = findDownloadFont(number + 50);
				}
			} else {
				Integer boldNumber = ViewerUtils.mapDowngradeCode(number);
				if (boldNumber != null) {
					otherFontInfo = findDownloadFont(boldNumber.intValue());
				}
				if (otherFontInfo == null) {
					otherFontInfo = findDownloadFont(number - 50);
				}
			}

			// A partner that is not downloaded is offered as an extra download. A partner that is
			// downloaded and has type 0 or 1 only triggers a notice. In every case this font's
			// download starts right away, without waiting for the dialog.
			if (otherFontInfo != null) {
				// 対になる書体をダウンロードしていない
				if (otherFontInfo.status == DownloadFontInfo.STATUS_NOT) {
					// 対になる書体が通常書体
					if ((otherFontInfo.type == 0) || (otherFontInfo.type == 1)) {
						AlertDialog.Builder alertDialog	= new AlertDialog.Builder(MainActivity.this);
						alertDialog.setTitle(fontInfo.displayName);

						String fmt = getString(R.string.mor_alert_download_font_start_confirm_no_pair_non_bold_font_format);
						alertDialog.setMessage(String.format(fmt, otherFontInfo.displayName, otherFontInfo.displayName));

						final DownloadFontInfo otherFontInfo2 = otherFontInfo;
						alertDialog.setPositiveButton(R.string.mor_alert_button_yes, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								startFontDownload(otherFontInfo2);
							}
						});

						alertDialog.setNegativeButton(R.string.mor_alert_button_no, null);

						AlertDialog alert	= alertDialog.create();
						alert.setCanceledOnTouchOutside(false);
						alert.show();
					}

					// 対になる書体が太字書体
					else {
						AlertDialog.Builder alertDialog	= new AlertDialog.Builder(MainActivity.this);
						alertDialog.setTitle(fontInfo.displayName);

						String fmt = getString(R.string.mor_alert_download_font_start_confirm_no_pair_bold_font_format);
						alertDialog.setMessage(String.format(fmt, otherFontInfo.displayName, otherFontInfo.displayName));

						final DownloadFontInfo otherFontInfo2 = otherFontInfo;
						alertDialog.setPositiveButton(R.string.mor_alert_button_yes, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								startFontDownload(otherFontInfo2);
							}
						});
						alertDialog.setNegativeButton(R.string.mor_alert_button_no, null);

						alertDialog.create().show();
					}
				} else {
					// 通常書体をダウンロードしている
					if ((otherFontInfo.type == 0) || (otherFontInfo.type == 1)) {
						AlertDialog.Builder alertDialog	= new AlertDialog.Builder(MainActivity.this);
						alertDialog.setTitle(fontInfo.displayName);

						String fmt = getString(R.string.mor_alert_download_font_start_confirm_bold_font_format);
						alertDialog.setMessage(String.format(fmt, otherFontInfo.displayName, otherFontInfo.displayName));
						alertDialog.setPositiveButton(R.string.mor_alert_button_ok, null);

						alertDialog.create().show();
					}
				}
			}

			// Starts whether or not a pairing dialog was shown.
			startFontDownload(fontInfo);
		}

		public final void onClickDelete(int number) {
			// Deleting only marks the font; onDestroy removes its directory when the activity
			// ends.
			AlertDialog.Builder alertDialog	= new AlertDialog.Builder(MainActivity.this);
			alertDialog.setMessage(R.string.mor_alert_download_font_delete_confirm);

			final int fontNo = number;
			alertDialog.setPositiveButton(R.string.mor_alert_button_yes, new DialogInterface.OnClickListener() {
				public final void onClick(DialogInterface dialog, int which) {
					DownloadFontInfo info = findDownloadFont(fontNo);
					if (info != null) {
						// The buttons are refreshed so the config view reflects the mark.
						info.setDeleteWithFinish(true);
						updateDownloadButtons();
					}
				}
			});
			alertDialog.setNegativeButton(R.string.mor_alert_button_no, null);

			AlertDialog alert	= alertDialog.create();
			alert.show();
		}

		public final void onClickCancel(int number) {
			// Cancels both the download and unzip tasks when present and resets the archive count.
			// Status and the stored tasks are left as they are here.
			DownloadFontInfo info = findDownloadFont(number);
			if (info != null) {
				FileDownloadTask	dtask	= info.getFileDownloadTask();
				if (dtask != null) {
					dtask.cancel(false);
				}

				FileUnzipTask	utask	= info.getFileUnzipTask();
				if (utask != null) {
					utask.cancel(false);
				}

				// The count is reset even when neither task existed.
				info.setZipFileCount(0);
			}
		}
	};
}
