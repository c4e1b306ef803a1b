/*
 * Inflates the reader's menu overlay and drives its buttons, sub-menus, slide-out extension panel
 * and page slider from the state of an ISheetController. init must run first, because it stores
 * the activity, config and controller that nearly every other method dereferences, and it
 * registers this view for controller parameter updates. Those updates flow through onParamsUpdated
 * and onUpdatePosition into the page selector and the section and percentage labels. The
 * brightness, help, snapshot and speed sub-menus are kept mutually exclusive through hideSubMenus.
 * The extension panel's expanded or collapsed state lives in exLayoutShifted and is shared by the
 * arrow clicks and collapseExLayout.
 */
package jp.co.dalvozo.mcbook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import jp.co.dalvozo.mcbook.AppConfig;
import jp.co.dalvozo.mcbook.AudioSync;
import jp.co.dalvozo.mcbook.MCCHashiraInfo;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.ReadAloudController;

/**
 * One instance serves as click, checked-change, controller-update and position listener; onClick
 * and onCheckedChanged tell the sources apart only by view id.
 */
public class MenuView extends FrameLayout implements View.OnClickListener, CheckedImageView.OnCheckedChangeListener, ISheetController.OnParamsUpdatedListener,
	PageControlLayout.OnUpdatePositionListener {
	private AppConfig appConfig = null;
	private View inflatedView = null;
	/**
	 * Supplies text positions, history and audio actions, and is assigned only in init, so methods
	 * that use it without a null check must not run before init.
	 */
	private ISheetController sheetController;
	private MCCHashiraInfo hashiraInfo = null;
	private Animation blinkAnimation = null;
	private ReadAloudController readAloudController = null;
	/**
	 * The three runnables are invoked by onClick when non-null; a click with no runnable set does
	 * nothing.
	 */
	private Runnable infoButtonRunnable = null;
	private Runnable snapshotOneRunnable = null;
	private Runnable snapshotAllRunnable = null;
	private OnBrightnessChangedListener brightnessListener = null;
	private TextView sectionTextView = null;
	private TextView positionTextView = null;
    private PageSelector pageSelector = null;
    private List<AudioSync.SoundInfo> soundInfos = null;
    /**
     * Both bounds at -1 (or either negative) means no section: slider max and percentage then use
     * the controller's last text position instead of sectionEnd - sectionStart.
     */
    private int sectionStart = -1;
    private int sectionEnd = -1;
    /**
     * True means the extension panel is collapsed; starting true makes the first collapseExLayout
     * skip its slide animation.
     */
    private boolean exLayoutShifted = true;
    /**
     * Counters stored by setDownloadFontCount and only read when updateDownloadFontProgress
     * formats its text.
     */
    private int downloadFontDone = 0;
    private int downloadFontTotal = 0;
    private Activity activity = null;
    
	/**
	 * コンストラクタ
	 */
	public MenuView(Context context) {
		this(context, null);
	}

	/**
	 * コンストラクタ
	 * @param attrs
	 */
	public MenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The layout is inflated without a root and then added as the sole child, so every later
		// findViewById searches this inflated tree.
		inflatedView = inflate(getContext(), R.layout.mor_menu, null);
		addView(inflatedView);
	}	
	
	/**
	 * サイドバー初期化
	 * @param sheetController シート制御
	 * @param onClickConfig コンフィグボタンのonClickリスナー
	 * @param showSnapshot スナップショットボタンの表示有無
	 */
	public void init(Activity activity, AppConfig config, ISheetController sheetController, OnClickListener onClickConfig, SeekBar.OnSeekBarChangeListener onChangePageSelector, boolean showSnapshot) {
		// Every field saved here is needed later by orientation, brightness and position code, so
		// init must precede those calls.
		this.activity = activity;
		this.appConfig = config;
		this.sheetController = sheetController;

        // Initialize listeners
		findViewById(R.id.mor_btn_brightness).setOnClickListener(this);
		findViewById(R.id.mor_btn_help_parent).setOnClickListener(this);
		findViewById(R.id.mor_btn_version).setOnClickListener(this);
		findViewById(R.id.mor_btn_snapshot).setOnClickListener(this);
		findViewById(R.id.mor_btn_snapshot_one).setOnClickListener(this);
		findViewById(R.id.mor_btn_snapshot_all).setOnClickListener(this);

		// Snapshot
		if(showSnapshot) {
			// The snapshot button is only ever made visible here; passing false leaves its
			// visibility as the layout defines it.
			findViewById(R.id.mor_btn_snapshot).setVisibility(VISIBLE);
		}
		
		// Orientation
		((CheckedImageView)findViewById(R.id.mor_ib_orientation)).setOnCheckedChangeListener(this);
		
		// Bottom menu
		pageSelector =(PageSelector)findViewById(R.id.mor_page_selector);
		sectionTextView = (TextView)findViewById(R.id.mor_menu_section_text);

	    // Ex menu
		positionTextView = (TextView)findViewById(R.id.mor_menu_position_text);
		findViewById(R.id.mor_menu_ex_arrow_right).setOnClickListener(this);
		findViewById(R.id.mor_menu_ex_arrow_left).setOnClickListener(this);
		findViewById(R.id.mor_bottom_menu_page_controll_back).setOnClickListener(this);
		findViewById(R.id.mor_bottom_menu_page_controll_forward).setOnClickListener(this);
		findViewById(R.id.mor_btn_audio_stop).setOnClickListener(this);

		// Initialize read-aloud controller
		findViewById(R.id.mor_btn_read_aloud_play_pause).setOnClickListener(this);
		findViewById(R.id.mor_btn_read_aloud_stop).setOnClickListener(this);
		((CheckedImageView)findViewById(R.id.mor_btn_read_aloud_speed)).setOnCheckedChangeListener(this);

		// Brightness
		applyBrightness(appConfig.getBrightness());
		// applyBrightness above has already moved this seek bar to the configured value and, if a
		// listener was set before init, notified it.
		SeekBar seekBar = (SeekBar)findViewById(R.id.mor_menu_brightness_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are handled, so the programmatic setProgress inside
				// applyBrightness does not feed back into another notification.
				if(fromUser) {
					applyBrightness(progress);
				}
			}
		});
		
		// AudioBook Speed
		double speedDouble = readAloudController != null ? readAloudController.getSpeed() : 1.0;
		// Maps a speed to a slider level as round(speed*10 - 5), the inverse of setAudioBookSpeed:
		// 1.0 gives 5, 1.5 gives 10, 0.5 gives 0. Without a controller yet the default 1.0 is
		// used.
		speedDouble = speedDouble * 10 - 5;
		int speedLevel = (int)Math.round(speedDouble);
		setAudioBookSpeed(speedLevel, false);
		seekBar = (SeekBar)findViewById(R.id.mor_menu_audiobook_speed_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The new speed is pushed to the controller only when the drag ends;
				// onProgressChanged below updates just the slider and label while dragging.
				setAudioBookSpeed(seekBar.getProgress(), true);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					setAudioBookSpeed(seekBar.getProgress(), false);
				}
			}
		});
		
		// Menu View
		setOnClickListener(this);
		
		// Register ViewController event
		this.sheetController.removeOnParamsUpdatedListener(this);
		// Removing before adding keeps a repeated init from registering this view twice.
		this.sheetController.addOnParamsUpdatedListener(this);
		
		// Initialize orientation
		CheckedImageView image = (CheckedImageView)findViewById(R.id.mor_ib_orientation);
		// Restoring the saved sensor flag reapplies it, either releasing orientation to the sensor
		// or locking the activity to its current orientation and saving that.
		boolean sensorEnabled = appConfig.isSensorEnabled();
		image.setChecked(sensorEnabled);
		if(sensorEnabled) {
			enableSensorOrientation();
		} else {
			disableSensorOrientation();
		}

		// Page Selector
		pageSelector.setOnSeekBarChangeListener(onChangePageSelector);
		
		// Configure listeners
		View configButton = findViewById(R.id.mor_btn_config);
		// The config button's listener comes from the caller rather than this view.
		configButton.setOnClickListener(onClickConfig);
		
		// ネガポジ反転
		if(!config.isBackgroundChangeable() || !config.isBackgroundNegaEnabled()) {
			((ImageButton)findViewById(R.id.mor_btn_reverse)).setVisibility(GONE);
		}
		
		// Orientation locked?
		if(!appConfig.isOrientationEnabled()) {
			((CheckedImageView)findViewById(R.id.mor_ib_orientation)).setVisibility(GONE);
		}
		
		// Download-font progress view
		findViewById(R.id.mor_menu_download_font_layout).setOnClickListener(onClickConfig);
	}

	/**
	 * 必要な表示を更新する
	 */
	public void update() {
		// Reuses the controller-update path with the controller's current params to refresh the
		// slider and labels on demand.
		onParamsUpdated(sheetController, sheetController.getParams());
	}
	
	/**
	 * 柱情報セット
	 * @param hashiraInfo
	 */
	public void setHashiraInfo(MCCHashiraInfo hashiraInfo) {
		this.hashiraInfo = hashiraInfo;
	}
		
	/**
	 * 輝度設定反映
	 * @param brightness
	 */
	private void applyBrightness(int brightness) {
		((SeekBar)findViewById(R.id.mor_menu_brightness_seekbar)).setProgress(brightness);
		// Sets the slider even when called from the slider itself, then notifies the listener if
		// one is registered.
		if(brightnessListener != null) {
			brightnessListener.onBrightnessChanged((int)brightness);
		}
	}
	
	/**
	 * 読み上げの再生速度を変更する
	 * @param speedLevel 再生速度
	 * @param propagate コントローラへの反映 true:する / false:しない
	 */
	final void setAudioBookSpeed(int speedLevel, boolean propagate) {
		((SeekBar)findViewById(R.id.mor_menu_audiobook_speed_seekbar)).setProgress(speedLevel);
		// Level to speed: 0.5 + level*0.1, so level 7 yields 1.2 and the label reads "1.2x".
		double speed = 0.5 + speedLevel * 0.1;
		if(propagate && readAloudController != null) {
			readAloudController.setSpeed(speed);
		}
		
		TextView textView = (TextView)findViewById(R.id.mor_menu_audiobook_speed_value);
		if(textView != null) {
			// The label is optional; when the layout has no such view, only the slider is updated.
			textView.setText(String.format("%3.1fx", speed));
		}
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Clicks on views not currently shown are ignored.
		if(!v.isShown()) {
			return;
		}
		
		int id = v.getId();
		if(id == R.id.mor_btn_brightness) {
			// 輝度設定メニュー表示
			if(findViewById(R.id.mor_menu_brightness_layout).getVisibility() != VISIBLE) {
				hideSubMenus(true);
				View brightnessView = (View)findViewById(R.id.mor_menu_brightness_layout);
				if(brightnessView.getVisibility() != VISIBLE) {
					brightnessView.setVisibility(VISIBLE);
					AlphaAnimation anime= new AlphaAnimation(0.0f, 1.0f);
					anime.setDuration(200);
					brightnessView.startAnimation(anime);
				}
			}
			else {
				hideBrightnessMenu(true);
			}
		}
		else if(id == R.id.mor_btn_help_parent) {
			// ヘルプメニュー表示
			if(findViewById(R.id.mor_menu_help_layout).getVisibility() != VISIBLE) {
				hideSubMenus(true);
				View helpView = (View)findViewById(R.id.mor_menu_help_layout);
				if(helpView.getVisibility() != VISIBLE) {
					helpView.setVisibility(VISIBLE);
					AlphaAnimation anime= new AlphaAnimation(0.0f, 1.0f);
					anime.setDuration(200);
					helpView.startAnimation(anime);
				}
			}
			else {
				hideHelpMenu(true);
			}
		}
		else if(id == R.id.mor_btn_version) {
			// バージョン情報表示
			if(infoButtonRunnable != null) {
				infoButtonRunnable.run();
			}
		}
		else if(id == R.id.mor_btn_snapshot) {
			// スナップショットメニュー表示
			if(findViewById(R.id.mor_menu_snapshot_layout).getVisibility() != VISIBLE) {
				hideSubMenus(true);
				View snapshotView = (View)findViewById(R.id.mor_menu_snapshot_layout);
				if(snapshotView.getVisibility() != VISIBLE) {
					snapshotView.setVisibility(VISIBLE);
					AlphaAnimation anime= new AlphaAnimation(0.0f, 1.0f);
					anime.setDuration(200);
					snapshotView.startAnimation(anime);
				}
			}
			else {
				hideSnapshotMenu(true);
			}
		}
		else if(id == R.id.mor_btn_snapshot_one) {
			// スナップショット(1ページ)
			if(snapshotOneRunnable != null) {
				snapshotOneRunnable.run();
			}
		}
		else if(id == R.id.mor_btn_snapshot_all) {
			// スナップショット(有効範囲)
			if(snapshotAllRunnable != null) {
				snapshotAllRunnable.run();
			}
		}
		// 拡張機能表示
		else if(id == R.id.mor_menu_ex_arrow_right) {
			// Expands the panel: swaps the arrows and re-anchors the panel to the right of the
			// bottom layout instead of the parent's right edge.
			View exLayout = (View)findViewById(R.id.mor_menu_ex_layout);
			findViewById(R.id.mor_menu_ex_arrow_right).setVisibility(GONE);
			findViewById(R.id.mor_menu_ex_arrow_left).setVisibility(VISIBLE);

			// 配置調整
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)exLayout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.mor_menu_bottom_layout);
			// A negative right margin equal to this view's width lets the widened panel extend
			// past the right edge without being squeezed.
			params.setMargins(SheetPainter.applyScale(-34), 0, -getWidth(), SheetPainter.applyScale(4));
			exLayout.setLayoutParams(params);
			
			// アニメーション設定
			if(exLayoutShifted) {
				// The panel slides in from the left by the content width less 2 scaled pixels, and
				// only when it was collapsed, so repeated taps do not replay the slide.
				int width = (int)findViewById(R.id.mor_menu_ex_content_layout).getWidth() + SheetPainter.applyScale(-2);
				TranslateAnimation anime = new android.view.animation.TranslateAnimation(-width, 0, 0, 0);
				anime.setDuration(200);
				exLayout.startAnimation(anime);
			}
			exLayoutShifted = false;
		}
		else if(id == R.id.mor_menu_ex_arrow_left) {
			// 拡張機能折り畳み
			collapseExLayout();
		}
		// 移動戻る
		else if(id == R.id.mor_bottom_menu_page_controll_back) {
			// History and audio buttons forward straight to the controller; their enabled state is
			// refreshed by updateHistoryController.
			sheetController.backHistory();
		}
		else if(id == R.id.mor_bottom_menu_page_controll_forward) {
			sheetController.forwardHistory();
		}
		else if(id == R.id.mor_btn_audio_stop) {
			sheetController.stopAudio();
		}
		else if(id == R.id.mor_btn_read_aloud_play_pause) {
			sheetController.startOrPauseSound();
		}
		else if(id == R.id.mor_btn_read_aloud_stop) {
			sheetController.stopSound();
		}
	}

	/**
	 * 履歴移動ボタンの状態を更新する
	 */
	public void updateHistoryController() {
		// Enables each history button only if the controller can move that way; disabled buttons
		// are drawn at half alpha (128 of 255).
		ImageButton imageButton;

		// Back
		imageButton = (ImageButton)findViewById(R.id.mor_bottom_menu_page_controll_back);
		if(sheetController.canBackHistory()) {
			imageButton.setEnabled(true);
			imageButton.setAlpha(255);
		}
		else {
			imageButton.setEnabled(false);
			imageButton.setAlpha(128);
		}

		// Forward
		imageButton = (ImageButton)findViewById(R.id.mor_bottom_menu_page_controll_forward);
		if(sheetController.canForwardHistory()) {
			imageButton.setEnabled(true);
			imageButton.setAlpha(255);
		}
		else {
			imageButton.setEnabled(false);
			imageButton.setAlpha(128);
		}
	}
	
	/**
	 * ReadAloudControllerをセットする
	 * @param readAloudController
	 */
	public void setReadAloudController(ReadAloudController readAloudController) {
		// A non-null controller reveals the audiobook section of the extension panel; passing null
		// clears the field but leaves already shown views as they are.
		this.readAloudController = readAloudController;
		if(this.readAloudController != null) {
			showAudioBookLayout();
		}

		// 再生速度設定
		View brightnessView = (View)findViewById(R.id.mor_btn_read_aloud_speed);
		if(this.readAloudController != null && brightnessView != null) {
			// When speed control is available, the speed toggle appears and the slider is synced
			// to the controller's current speed without pushing it back to the controller.
			if(this.readAloudController.isSpeedControlEnabled()) {
				brightnessView.setVisibility(VISIBLE);
				double speedDouble = (readAloudController != null ? readAloudController.getSpeed() : 1.0);
				speedDouble = speedDouble * 10 - 5;
				int speedLevel = (int)Math.round(speedDouble);
				setAudioBookSpeed(speedLevel, false);
			}
			else {
				brightnessView.setVisibility(GONE);
			}
		}
	}

	/**
	 * ReadAloudControllerを更新する
	 */
	public void updateReadAloudController() {
		// Without a read-aloud controller this refresh is skipped entirely.
		if(readAloudController == null) {
			return;
		}
		
		// 再生ボタン
		boolean blinkTextView = false;
		ImageButton imageButton = (ImageButton)findViewById(R.id.mor_btn_read_aloud_play_pause);
		if(imageButton != null) {
			// A busy controller disables play/pause with a dimmed play icon. While playing, a
			// pause icon appears only if pausing is possible, otherwise a dimmed play icon. When
			// stopped or paused, a full play icon appears, and paused also sets the blink flag.
			if(readAloudController.isBusy()) {
				imageButton.setEnabled(false);
				imageButton.setImageResource(R.drawable.mor_btn_media_play);
				imageButton.setAlpha(128);
			}
			else {
				imageButton.setEnabled(true);
				if(readAloudController.isPlaying()) {
					if(readAloudController.canPause()) {
						imageButton.setImageResource(R.drawable.mor_btn_media_pause);
						imageButton.setAlpha(255);
					}
					else {
						imageButton.setImageResource(R.drawable.mor_btn_media_play);
						imageButton.setAlpha(128);
					}
				}
				else {
					imageButton.setImageResource(R.drawable.mor_btn_media_play);
					imageButton.setAlpha(255);
					if(readAloudController.isPaused()) {
						blinkTextView = true;
					}
				}
			}
			
			if(blinkTextView) {
			    // The blink animation is created and started only once; a non-null blinkAnimation
			    // marks it as running, and it is cleared as soon as the paused state ends.
			    if(blinkAnimation == null) {
				    blinkAnimation = new AlphaAnimation(1.0f, 0.25f);
				    blinkAnimation.setInterpolator(new AccelerateInterpolator());
	                blinkAnimation.setDuration(1000);
	                blinkAnimation.setRepeatCount(Animation.INFINITE);
	                blinkAnimation.setRepeatMode(AlphaAnimation.REVERSE);
				    imageButton.startAnimation(blinkAnimation);
			    }
			}
			else if(blinkAnimation != null) {
                blinkAnimation = null;
				imageButton.clearAnimation();
			}
		}

        // 停止ボタン
		imageButton = (ImageButton)findViewById(R.id.mor_btn_read_aloud_stop);
		if(imageButton != null) {
			if(readAloudController.isBusy()) {
				imageButton.setEnabled(false);
				imageButton.setAlpha(128);
			}
			else {
				imageButton.setEnabled(true);
				imageButton.setAlpha(255);
			}
		}
		
		// 読み上げ状態テキストの切替
		TextView textView1 = (TextView)findViewById(R.id.mor_read_aloud_text);
		TextView textView2 = (TextView)findViewById(R.id.mor_read_aloud_text_paused);
		// The paused caption replaces the normal one only when the controller is paused and not
		// busy.
		if(!readAloudController.isPaused() || readAloudController.isBusy()) {
			textView1.setVisibility(VISIBLE);
			textView2.setVisibility(INVISIBLE);
		}
		else {
			textView1.setVisibility(INVISIBLE);
			textView2.setVisibility(VISIBLE);
		}
		
		// ボタンの表示
		View brightnessView = (View)findViewById(R.id.mor_btn_read_aloud_speed);
		if(brightnessView != null) {
			if(readAloudController.isSpeedControlEnabled()) {
				brightnessView.setVisibility(VISIBLE);
			}
			else {
				brightnessView.setVisibility(GONE);
			}
		}
	}

	public void setRunnableOnClickInfoButton(Runnable runnable) {
		this.infoButtonRunnable = runnable;
	}
	
	public void setRunnableOnClickSnapshotOneButton(Runnable runnable) {
		this.snapshotOneRunnable = runnable;
	}
	
	public void setRunnableOnClickSnapshotAllButton(Runnable runnable) {
		this.snapshotAllRunnable = runnable;
	}
	
	/**
	 * Receives the brightness slider value from 0 up to the slider's maximum whenever
	 * applyBrightness runs.
	 */
	public interface OnBrightnessChangedListener {
		public void onBrightnessChanged(int value);
	}
	
	public void setOnBrightnessChangedListener(OnBrightnessChangedListener onBrightnessChangedListener) {
		this.brightnessListener = onBrightnessChangedListener;
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.dalvozo.mcbook.widget.ISheetController.OnParamsUpdatedListener#onParamsUpdated(jp.co.dalvozo.mcbook.widget.ISheetController, jp.co.dalvozo.mcbook.widget.SheetParams)
	 */
	@Override
	public void onParamsUpdated(ISheetController controller, SheetParams params) {
		// The slider's maximum is the section length when both section bounds are set, otherwise
		// the last text position; progress is the controller's tail position, then the labels
		// follow via onUpdatePosition.
		pageSelector.setDirection(sheetController.getParams().getDirection());
		if(sectionStart >= 0 && sectionEnd >= 0) {
			pageSelector.setMax(sectionEnd - sectionStart);
		}
		else {
			pageSelector.setMax(sheetController.getLastTextPosition());
		}
		pageSelector.setProgress(sheetController.getTextPositionTail());
		onUpdatePosition();
	}
	
	public void setSoundInfo(List<AudioSync.SoundInfo> soundInfos) {
	    this.soundInfos = soundInfos;
	}
	
	/**
	 * Set section range with text position mode.
	 * @param begin
	 * @param end
	 */
	public void setSectionRange(int begin, int end) {
	    // Stores the range only; slider max and percentage change at the next onParamsUpdated or
	    // updatePositionInfo call.
	    sectionStart = begin;
	    sectionEnd = end;
	}
	
	/**
	 * 「見返し機能」表示
	 */
	public void showHistoryLayout() {
		// Reveals the history section and the panel, then posts a collapse so the panel starts
		// folded once the visibility change has been queued.
		findViewById(R.id.mor_menu_ex_history_layout).setVisibility(VISIBLE);
		findViewById(R.id.mor_menu_ex_layout).setVisibility(VISIBLE);
		post(new Runnable() {
			@Override
			public void run() {
				collapseExLayout();
			}
		});

		// Fades the history section in only when the whole menu is visible, so a hidden menu shows
		// no stale animation.
		if(this.getVisibility() == VISIBLE) {
			// フェードイン
			AlphaAnimation anime= new AlphaAnimation(0.0f, 1.0f);
			anime.setDuration(200);
			(findViewById(R.id.mor_menu_ex_history_layout)).startAnimation(anime);
		}
	}
	
	/**
	 * 「読み上げ」表示
	 */
	public void showAudioLayout() {
		findViewById(R.id.mor_menu_ex_audio_layout).setVisibility(VISIBLE);
		findViewById(R.id.mor_menu_ex_layout).setVisibility(VISIBLE);
		post(new Runnable() {
			@Override
			public void run() {
				collapseExLayout();
			}
		});

		if(this.getVisibility() == VISIBLE) {
			// フェードイン
			AlphaAnimation anime= new AlphaAnimation(0.0f, 1.0f);
			anime.setDuration(200);
			(findViewById(R.id.mor_menu_ex_audio_layout)).startAnimation(anime);
		}
	}
	
	/**
	 * 「読み上げ」非表示
	 */
	public void hideAudioLayout() {
		// The whole panel becomes INVISIBLE, keeping its layout space, only once none of the
		// history, audio and audiobook sections is visible.
		findViewById(R.id.mor_menu_ex_audio_layout).setVisibility(GONE);
		if(findViewById(R.id.mor_menu_ex_history_layout).getVisibility() != VISIBLE &&
		   findViewById(R.id.mor_menu_ex_audio_layout).getVisibility() != VISIBLE &&
		   findViewById(R.id.mor_menu_ex_audiobook_layout).getVisibility() != VISIBLE) {
			findViewById(R.id.mor_menu_ex_layout).setVisibility(INVISIBLE);
		}
	}

	/**
	 * 「読み上げ」表示
	 */
	public void showAudioBookLayout() {
		// Same as the other show methods but without a fade-in; it is also triggered by
		// setReadAloudController.
		findViewById(R.id.mor_menu_ex_audiobook_layout).setVisibility(VISIBLE);
		findViewById(R.id.mor_menu_ex_layout).setVisibility(VISIBLE);
		post(new Runnable() {
			@Override
			public void run() {
				collapseExLayout();
			}
		});
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.dalvozo.mcbook.widget.CheckedImageView.OnCheckedChangeListener#onCheckedChanged(boolean, android.view.View, boolean)
	 */
	@Override
	public boolean onCheckedChanged(boolean bRet, View v, boolean checked) {
		// Ignores toggles on hidden views or when bRet is false, returning false; otherwise bRet
		// is returned unchanged at the end.
		if(!v.isShown() || !bRet) {
			// ターゲットが表示されていない場合はスルー
			return false;
		}
		
		int id = v.getId();
		if(id == R.id.mor_ib_orientation) {
			// ステータス直接反映
			if(checked) {
				enableSensorOrientation();
			}
			else {
				disableSensorOrientation();
			}
		}
		else if(id == R.id.mor_btn_read_aloud_speed) {
			// 再生速度設定
			if(findViewById(R.id.mor_menu_audiobook_speed_layout).getVisibility() != VISIBLE) {
				// Opens the speed menu exclusively, like the brightness menu in onClick, or closes
				// it if already open.
				hideSubMenus(true);
				View audiobookSpeedView = (View)findViewById(R.id.mor_menu_audiobook_speed_layout);
				if(audiobookSpeedView.getVisibility() != VISIBLE) {
					audiobookSpeedView.setVisibility(VISIBLE);
					AlphaAnimation anime= new AlphaAnimation(0.0f, 1.0f);
					anime.setDuration(200);
					audiobookSpeedView.startAnimation(anime);
				}
			}
			else {
				hideAudioBookSpeedMenu(true);
			}
		}
		
		return bRet;
	}

	/**
	 * サブメニュー非表示
	 */
	public void hideSubMenus(boolean fade) {
		// Closes the brightness, help, speed and snapshot menus; the show code calls this so at
		// most one of them is open.
		hideBrightnessMenu(fade);
		hideHelpMenu(fade);
		hideAudioBookSpeedMenu(fade);
		hideSnapshotMenu(fade);
	}
	
	/**
	 * A no-op when the menu is not visible; fade decides whether a 200 ms fade-out animation is
	 * started on it.
	 */
	private void hideBrightnessMenu(boolean fade) {
		View brightnessView = (View)findViewById(R.id.mor_menu_brightness_layout);
		if(brightnessView.getVisibility() == VISIBLE) {
			brightnessView.setVisibility(GONE);
			if(fade) {
				AlphaAnimation anime= new AlphaAnimation(1.0f, 0.0f);
				anime.setDuration(200);
				brightnessView.startAnimation(anime);
			}
		}
	}
	
	private void hideHelpMenu(boolean fade) {
		View brightnessView = (View)findViewById(R.id.mor_menu_help_layout);
		if(brightnessView.getVisibility() == VISIBLE) {
			brightnessView.setVisibility(GONE);
			if(fade) {
				AlphaAnimation anime= new AlphaAnimation(1.0f, 0.0f);
				anime.setDuration(200);
				brightnessView.startAnimation(anime);
			}
		}
	}

	private void hideSnapshotMenu(boolean fade) {
		View snapshotView = (View)findViewById(R.id.mor_menu_snapshot_layout);
		if(snapshotView.getVisibility() == VISIBLE) {
			snapshotView.setVisibility(GONE);
			if(fade) {
				AlphaAnimation anime= new AlphaAnimation(1.0f, 0.0f);
				anime.setDuration(200);
				snapshotView.startAnimation(anime);
			}
		}
	}
	
	/**
	 * 「ex Menu」折り畳み
	 */
	private void collapseExLayout() {
		// Collapses the panel: swaps the arrows, re-anchors it to the parent's right edge and
		// drops the RIGHT_OF rule set on expansion.
		View exLayout = (View)findViewById(R.id.mor_menu_ex_layout);
		findViewById(R.id.mor_menu_ex_arrow_right).setVisibility(VISIBLE);
		findViewById(R.id.mor_menu_ex_arrow_left).setVisibility(GONE);
		
		// 配置調整
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)exLayout.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		params.addRule(RelativeLayout.RIGHT_OF, 0);
		// A -8 scaled right margin is used here instead of the expansion's margin of minus the
		// full width.
		params.setMargins(0, 0, SheetPainter.applyScale(-8), SheetPainter.applyScale(4));
		exLayout.setLayoutParams(params);

		// アニメーション設定
		if(!exLayoutShifted) {
			// When coming from the expanded state, slides the panel in from the right by the
			// content width less 2 scaled pixels; the flag is set afterwards so a second collapse
			// does not animate.
			int width = (int)findViewById(R.id.mor_menu_ex_content_layout).getWidth() + SheetPainter.applyScale(-2);
			TranslateAnimation anime = new android.view.animation.TranslateAnimation(width, 0, 0, 0);
			anime.setDuration(200);
			exLayout.startAnimation(anime);
		}
		exLayoutShifted = true;
	}
	
	/**
	 * 再生速度設定非表示
	 */
	private void hideAudioBookSpeedMenu(boolean fade) {
		View audiobookSpeedView = (View)findViewById(R.id.mor_menu_audiobook_speed_layout);
		if(audiobookSpeedView.getVisibility() == VISIBLE) {
			audiobookSpeedView.setVisibility(GONE);
			if(fade) {
				AlphaAnimation anime= new AlphaAnimation(1.0f, 0.0f);
				anime.setDuration(200);
				audiobookSpeedView.startAnimation(anime);
			}
		}
	}

	/**
	 * The counts are only stored; the text changes at the next updateDownloadFontProgress call.
	 */
	public void setDownloadFontCount(int currentCount, int totalCount) {
		downloadFontDone = currentCount;
		downloadFontTotal = totalCount;
	}
	
	/**
	 * Shows the progress bar and fills the format string with done, total and percent, in that
	 * order.
	 */
	public void updateDownloadFontProgress(int percent) {
		findViewById(R.id.mor_menu_download_font_layout).setVisibility(VISIBLE);
		String format;
		
		format = getResources().getString(R.string.mor_menu_download_font_format);
		format = String.format(format, downloadFontDone, downloadFontTotal, percent);
		((TextView)findViewById(R.id.mor_menu_download_font_text)).setText(format);
	}
	
	/**
	 * The fade-out lasts 400 ms, twice the sub-menu fades, and starts only if the bar was visible.
	 */
	public void hideDownloadFontProgress() {
		View downloadFontView = (View)findViewById(R.id.mor_menu_download_font_layout);
		if(downloadFontView.getVisibility() == VISIBLE) {
			downloadFontView.setVisibility(GONE);
			AlphaAnimation anime= new AlphaAnimation(1.0f, 0.0f);
			anime.setDuration(400);
			downloadFontView.startAnimation(anime);
		}
	}
	
	private void enableSensorOrientation() {
		// Hands orientation to the sensor and saves the flag in the config.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		appConfig.setSensorEnabled(true);
	}
	
	private void disableSensorOrientation() {
		// Locks the activity to whatever orientation it has now; any value other than portrait or
		// landscape leaves the requested orientation untouched but is still saved.
		int orientation = getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
        
		// ロック完了
        appConfig.setSensorEnabled(false);
        appConfig.setOrientation(orientation);
	}
	
	/**
	 * Returns the sensor flag as it was before locking, so the caller can pass it to
	 * unlockOrientation to restore the previous state.
	 */
	public boolean lockOrientation() {
		boolean sensorEnabled = appConfig.isSensorEnabled();
		if(sensorEnabled) {
			disableSensorOrientation();			
			CheckedImageView image = (CheckedImageView)findViewById(R.id.mor_ib_orientation);
			image.setChecked(false);
		}
		
		return sensorEnabled;
	}
	
	public void unlockOrientation(boolean sensorEnabled) {
		// Only re-enables the sensor when the earlier lockOrientation call had found it enabled.
		if(sensorEnabled) {
			enableSensorOrientation();
			CheckedImageView image = (CheckedImageView)findViewById(R.id.mor_ib_orientation);
			image.setChecked(true);
		}
	}

	public void refreshPageSelector() {
		// The refresh runs 50 ms later on the UI thread through the view's message queue.
		postDelayed(pageSelectorRefresher, 50);
	}

	private final Runnable pageSelectorRefresher = new Runnable() {
		/*
		 * (非 Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
		// Guards against a delayed run before init has set the controller or the slider.
		if(sheetController == null || pageSelector == null) {
				return;
			}
		    // 位置を一旦ずらしてから末尾位置を再設定する
		    pageSelector.setProgress(sheetController.getTextPositionTail() - 1);
		    pageSelector.setProgress(sheetController.getTextPositionTail());
		    onUpdatePosition();
		}		
	};

	/**
	 * While the user holds the page selector, onUpdatePosition leaves the slider and labels alone
	 * so the drag is not overridden.
	 */
	private boolean touchingPageSelector = false;
	
	public void setTouchingPageSelector(boolean touchingPageSelector) {
		this.touchingPageSelector = touchingPageSelector;
	}
	
	/*
	 * (非 Javadoc)
	 * @see jp.co.dalvozo.mcbook.widget.PageControlLayout.OnUpdatePositionListener#onUpdatePosition()
	 */
	@Override
	public void onUpdatePosition() {
		if(touchingPageSelector) {
			return;
		}
		if(sheetController == null) {
			return;
		}
	
		// The controller supplies head and tail separately; note that updatePositionInfo takes
		// them in tail, head order.
		int textPositionTail = sheetController.getTextPositionTail();
		int textPositionHead = sheetController.getTextPositionHead();
	    pageSelector.setProgress(textPositionTail);
	    updatePositionInfo(textPositionTail, textPositionHead);
	}

	public void updatePositionInfo(int textPositionTail, int textPositionHead) {
		// Update section text
	    CharSequence text = SheetPainter.getHashiraLabel(textPositionHead, textPositionTail, hashiraInfo, soundInfos);
        sectionTextView.setText(text);

        // Update position text
        float pos = 0.0f;
        if(sectionStart >= 0 && sectionEnd >= 0) {
            // Percentage of the tail position over the section length or the last position, for
            // example tail 250 over a length of 1000 gives 25.0. A zero denominator gives Infinity
            // or NaN in float arithmetic rather than an exception.
            pos = textPositionTail * 100.0f / (sectionEnd - sectionStart);
        }
        else {
            pos = textPositionTail * 100.0f / sheetController.getLastTextPosition();
        }
        text = getContext().getString(R.string.mor_top_menu_current_position, Float.valueOf(pos));
        positionTextView.setText(text);
	}
	
	/*
	 * (非 Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that reach this view itself are never consumed, so they go back to the parent's
		// handling; child buttons still receive their own touches.
		return false;
	}

}
