/*
 * Shows a book one sheet at a time from a MeCLWrapper layout engine. It draws each composed sheet
 * into off-screen bitmaps and hands them to a page-turn animator. Startup runs through the
 * handler's messages 0, 1, 3 and 4: the document is initialized on a worker thread, the data
 * source is set, and the first sheet is composed; scheduleComposite does nothing until viewState
 * reaches 5. Later compositions run on worker threads, gated by busy and animating. The animator's
 * onUpdatePage callback drives onUpdatePageImpl, which moves currentSheet, notifies listeners and
 * pre-renders neighbouring sheets into the four-slot PageBuffer. Touch input covers text
 * selection, pinch font sizing, fast-forward seeking and page dragging, and results go to the
 * registered listener interfaces.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import jp.co.dalvozo.mcbook.AppConfig;
import jp.co.dalvozo.mcbook.AudioSync;
import jp.co.dalvozo.mcbook.Composition;
import jp.co.dalvozo.mcbook.Highlighter;
import jp.co.dalvozo.mcbook.History;
import jp.co.dalvozo.mcbook.IMediaController;
import jp.co.dalvozo.mcbook.IPanelController;
import jp.co.dalvozo.mcbook.MCCHashiraInfo;
import jp.co.dalvozo.mcbook.MeCLWrapper;
import jp.co.dalvozo.mcbook.Memo;
import jp.co.dalvozo.mcbook.Note;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.ReadAloudController;
import jp.co.dalvozo.mcbook.SharedBuffer;
import jp.co.dalvozo.mcbook.ViewerUtils;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.Bookform;
import jp.co.dalvozo.mecl.RangeColor;
import jp.co.dalvozo.mecl.SheetImgInfo;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetLineInfo;
import jp.co.dalvozo.mecl.SheetWPageInfo;
import jp.co.dalvozo.mecl.ViewerInfo;

/**
 * The view is its own GestureDetector listener for both single gestures and double taps, and it is
 * the finish listener of the zoom layer, so that layer's onFinish ends zoom mode here.
 */
public class SheetView extends FrameLayout
        implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        SeparationImageView.OnFinishListener {
    /**
     * Read once when the class loads. When it is false, pinchScale returns -1 for every event, so
     * a pinch never starts and the font size can only change through the controller.
     */
    private static final boolean motionTwoDownEnabled = ViewerUtils.useCheckMotionTwoDown();
    
    // 組版の種類
    private static final int COMPOSITE_BY_SHEET_NO = 1;
    /**
     * Composes the sheet that contains jumpTextPosition. It is the only kind whose request is
     * saved in reservedTextPos when blocked, and the only kind that sets
     * compositingByPageSelector.
     */
    private static final int COMPOSITE_BY_TEXT_NO = 4;
    /**
     * Re-lays out the text around jumpTextPosition after a change in parameters, size or
     * read-aloud range. composite() does no work for this kind when none of those changed and no
     * forced update is pending.
     */
    private static final int COMPOSITE_REFLOW = 5;
    
    /**
     * Startup and mode state: 0 at first, 1 while the document initializes, 3 once the data source
     * is set, 4 while a pre-draw listener holds the first composite, 5 when sheets can be composed
     * and tapped, and 7 while the zoom layer is open. scheduleComposite returns early unless the
     * value is 5, and requestRefresh needs at least 5.
     */
    private int viewState = 0;
    
    private IPanelController panelController;
    private IMediaController mediaController;
    
    MeCLWrapper meclWrapper;
    Bookform bookform;
    
    private SheetInfo currentSheet = null;
    /**
     * Slot roles after each rotation: the "next" slot holds the sheet on screen, the "prev" slot
     * holds the following sheet (number + 1), the "spare" slot holds the preceding sheet (number −
     * 1), and the "current" slot is scratch space for the next render. The names describe slot
     * positions, not reading order.
     */
    PageBuffer sheetBuffers = new PageBuffer();
    /**
     * Set on the UI thread by scheduleComposite and cleared when the composed page has been
     * rendered. While it is set, further composites are refused, page moves and drags are blocked,
     * and neighbour pre-rendering is skipped.
     */
    boolean busy = false;
    
    
    private GestureDetector gestureDetector = null;
    private int backgroundType = 0;
    
    /**
     * The parameters the current sheet was composed with. requestedParams holds the parameters
     * wanted next, and composite() copies them over.
     */
    private SheetParams sheetParams = new SheetParams();
    /**
     * Size used for the last composition and for every page bitmap. sizeChanged() compares it with
     * viewWidth/viewHeight to decide whether a reflow must resize the engine.
     */
    private int sheetWidth = 0;
    private int sheetHeight = 0;
    /**
     * Copied into sheetParams at the start of each real composition. Until then, differences
     * between the two make needsRecomposition() true.
     */
    SheetParams requestedParams = new SheetParams();
    
    private int viewWidth = 0;
    private int viewHeight = 0;
    
    /**
     * Default density, replaced in the constructor by the device values from AppConfig. These
     * values turn pixel distances into inches for the tap-move threshold and the pinch distance.
     */
    float dpiX = 160.0f;
    private float dpiY = 160.0f;
    
    /**
     * The sheet number to compose or turn to. It is -1 until the first composite, raised to at
     * least 1 before the startup composite, set by movePage to the target sheet, and reset by
     * setCurrentSheet to the composed sheet.
     */
    private int pageNumber = -1;
    /**
     * The sheet number reported as the old page in page-change notifications. It is updated after
     * each notification.
     */
    private int lastPageNumber = 0;
    /**
     * The text position that text-number and reflow composites centre on. setCurrentSheet resets
     * it to the middle of the composed sheet. A value below 0 at startup makes the first composite
     * use the sheet number instead.
     */
    int jumpTextPosition = -1;
    
    /**
     * A selection waiting for a jump composite to finish. onUpdatePageImpl applies it and resets
     * both values to -1 once no further redraw was started. clearSelectionAndMenus keeps its
     * highlight visible in the meantime.
     */
    private int pendingSelectStart = -1;
    private int pendingSelectEnd = -1;
    
    /**
     * The kind of the last composition. onUpdatePageImpl uses it to choose between page-changed
     * and reflowed notifications.
     */
    private int updateKind = 0;
    
    /**
     * テキスト範囲選択中
     */
    private boolean draggingSelection = false;
    
    /**
     * テキスト範囲選択中でかつ、ロングプレス開始処理の途中
     */
    private boolean longPressSelecting = true;
    
    /**
     * Where the long press that began the selection landed. Dragging starts moving the selection
     * end only after the finger leaves this point by more than TAP_MOVE_THR.
     */
    private PointF dragStartPoint = null;
    
    /**
     * Null means there is no selection. When it is non-null, onTouchEvent checks the selection
     * ends for handle grabs and single taps open or close the select menu.
     */
    private Rect[] selectedRects = null;
    
    /**
     * A one-element array so that the anonymous menu listeners always read the latest selected
     * text without copying it.
     */
    private String[] selectedText = new String [1];
    
    /**
     * The selected text range in section-local positions, kept in ascending order by
     * selectTextRange.
     */
    private int[] selectedRange = new int [2];
    
    /**
     * The selection anchor. -1 means none, and selectTextRange refuses to select while the anchor
     * is negative.
     */
    private int selectionStart = -1;
    private int selectionEnd = 0;
    
    /**
     * The read-aloud range asked for by the controller. readAloudStart/readAloudEnd hold the range
     * last drawn; any difference marks the shown page as stale for renderPendingPage and for
     * reflow composites.
     */
    private int[] readAloudRange = new int[] { -1, -1 };
    
    /**
     * Pinch state: the start distance is in inches, and font sizes are in the units shown to the
     * user, which are CharactorSize divided by 10.
     */
    private boolean pinching = false;
    private float pinchStartDistance = 1.0f;
    private int pinchStartFontSize = 0;
    private int pinchFontSize = 0;
    
    private boolean scrolling = false;
    
    /**
     * Makes the next reflow composite run even when the parameters, the size and the read-aloud
     * range are unchanged.
     */
    private boolean pendingForceUpdate = false;
    
    /**
     * Cleared when the down event closed a select menu, so the single tap that follows only
     * dismisses the menu and turns no page.
     */
    private boolean tapEnabled = true;
    
    private View.OnTouchListener externalTouchListener;
    
    private Toast toast = null;
    
    /**
     * Set when showDirectionGuide runs before any sheet exists. The guide is then shown at the end
     * of the next update that starts no redraw.
     */
    private boolean pendingDirectionGuide = false;
    
    /**
     * Marker and memo lists use whole-content positions. Every lookup subtracts sectionOffset
     * before asking the engine for screen areas.
     */
    private ArrayList<Highlighter> markers = null;
    private ArrayList<Memo> memos = null;
    /**
     * Maps each on-screen rectangle of a marker or memo to its item, for tap hit-testing.
     * setCurrentSheet rebuilds both maps for each composed sheet; rectangles equal to one already
     * stored replace its item.
     */
    private HashMap<Rect, Highlighter> markerRects = new HashMap<Rect, Highlighter>();
    private HashMap<Rect, Memo> memoRects = new HashMap<Rect, Memo>();
    
    private SheetCaptionLayer sheetBitmapView = null;
    private SearchHighlightView selectionView = null;
    private GestureGuideView directionGuide = null;
    
    private FastForwardView fastForwardView = null;
    
    private PinchFontSizeView pinchFontSizeView = null;
    
    private TopLayerView topLayerView = null;
    
    private CurlPageLayout pageFlipView;
    
    private SimpleAnimator simpleAnimator;
    
    PageFlipper pageAnimator;
    
    PageProgressBar pageIndicator = null;
    
    /**
     * Startup state machine run on the thread that created the view. Each case sets viewState and
     * either continues with the next message or waits for a worker thread to send it.
     */
    final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // Sent by start(). The document is initialized off the UI thread because the engine
            // call can be slow; initializeDocument sends message 1 only on success.
            case 0:
                viewState = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initializeDocument();
                    }
                }).start();
                
                invalidate();
                break;
                
            // Points the engine at the content directory, limited to the section range when one is
            // set. The page indicator's maximum becomes the section length or the whole content
            // size. A missing file is only logged, and message 3 is still sent whenever the engine
            // is enabled.
            case 1:
                viewState = 3;
                if (meclWrapper.isEnabled()) {
                    try {
                        String contentDir = meclWrapper.getViewerInfo().getContentDir(contentId);
                        meclWrapper.setDataSource(contentDir, sectionStart, sectionEnd);
                        
                        if (pageIndicator != null) {
                            if (sectionStart >= 0 && sectionEnd >= 0) {
                                pageIndicator.setMax(sectionEnd - sectionStart);
                            } else {
                                pageIndicator.setMax(contentLastTextPosition());
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(3);
                }
                break;
                
            // A pre-draw listener that returns true leaves the view at state 4, and no composite
            // starts here. Otherwise message 4 follows at once.
            case 3:
                if (preDrawListener != null && preDrawListener.onPreDraw(SheetView.this)) {
                    viewState = 4;
                } else {
                    handler.sendEmptyMessage(4);
                }
                break;
                
            // Entering state 5 is what lets scheduleComposite run. applyPageEffect comes first so
            // that pageAnimator exists when the composite callback starts the first page change.
            case 4:
                viewState = 5;
                
                int kind = COMPOSITE_BY_TEXT_NO;
                if (jumpTextPosition < 0) {
                    kind = COMPOSITE_BY_SHEET_NO;
                }
                if (pageNumber <= 0) {
                    pageNumber = 1;
                }
                
                applyPageEffect(requestedParams);
                scheduleComposite(kind, new Runnable() {
                    @Override
                    public void run() {
                        animating = true;
                        pageAnimator.changePage();
                        showDirectionGuide();
                    }
                });
                break;
                
            default:
                break;
            }
        }
    };
    
    private int contentId = -1;
    private History history = null;
    private Note note = null;
    private boolean popup = false;
    private Bitmap ngBitmap = null;
    private boolean drawingPending = false;
    private int readAloudStart = -1;
    private int readAloudEnd = -1;
    private Bitmap imageMarkLeft;
    private Bitmap imageMarkRight;
    
    /**
     * Posted 200 ms after the last pinch step, so that only the final size triggers a relayout. It
     * multiplies by 10 to return to CharactorSize units, and update() reflows only if the size
     * really differs.
     */
    private final Runnable fontSizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (meclWrapper.isEnabled()) {
                SheetParams params = sheetController.getParams();
                params.setCharactorSize(pinchFontSize * 10);
                sheetController.update(params);
            }
        }
    };
    
    /**
     * touchDown and touchDownX/Y are set by the second down of a double tap. Dragging from there
     * beyond TAP_MOVE_THR starts fast-forward seeking.
     */
    private boolean touchDown = false;
    private boolean fastForwarding = false;
    private float fastForwardSpeed = 0;
    private float fastForwardPosition = 0;
    private long fastForwardTime = 0;
    private float touchDownX = 0;
    private float touchDownY = 0;
    
    /**
     * Posts itself again every 100 ms until ACTION_UP removes it. It adds speed (sheets per
     * second) times the elapsed time to a fractional position and turns whole units into a sheet
     * step. For example, at 31.6 sheets/s a 100 ms tick adds 3.16: three sheets are skipped and
     * 0.16 is kept. The target is clamped to the range from 1 to the sheet count.
     */
    private final Runnable fastForwardRunnable = new Runnable() {
        @Override
        public void run() {
            if (meclWrapper.isEnabled()) {
                long currentTime = System.currentTimeMillis();
                if (currentTime != fastForwardTime) {
                    fastForwardPosition += fastForwardSpeed * (currentTime - fastForwardTime) / 1000.0f;
                    fastForwardTime = currentTime;
                }
                
                int sheets = 0;
                
                while (fastForwardPosition >= 1) {
                    fastForwardPosition -= 1;
                    sheets++;
                }
                while (fastForwardPosition <= -1) {
                    fastForwardPosition += 1;
                    sheets--;
                }
                
                if (sheets != 0) {
                    int pos = currentSheet.getTopTextNo();
                    int page = currentSheet.getSheetNo() + sheets;
                    if (page <= 0) {
                        page = 1;
                    }
                    int maxPage = meclWrapper.getSheetCount();
                    if (page > maxPage) {
                        page = maxPage;
                    }
                    // Composing the target sheet is only a way to read its first text position.
                    // currentSheet is then recomposed at its own position so the engine matches
                    // the sheet on screen until jumpByTextPosition replaces it.
                    synchronized (meclWrapper) {
                        int offset = meclWrapper.compositeBySheetNo(page).getTopTextNo();
                        currentSheet = meclWrapper.compositeByTextNo(pos);
                        pos = offset;
                    }
                    jumpByTextPosition(pos);
                }
                
                postDelayed(this, 100);
            }
        }
    };

    private long lastTrackballTime = 0;
    private ArrayList<PageItem> inlineImages = new ArrayList<PageItem>();
    private ArrayList<PageItem> floatingImages = new ArrayList<PageItem>();
    
    private ReadAloudController readAloudController = null;
    
    private OnPageReflowedListener pageReflowedListener = null;
    private OnPageUpdatedListener pageUpdatedListener = null;
    private OnSheetEventListener sheetEventListener = null;
    private OnTextEventListener textEventListener = null;
    private OnTouchPageListener touchPageListener = null;
    private OnPreDrawListener preDrawListener = null;
    private int pageEffect = 0;
    private boolean skipPageUpdate = false;
    private boolean pageNotifySuppressed = false;
    
    /**
     * Installed on the animator views so their touches reach this view. An external listener gets
     * first refusal, and the event counts as consumed either way.
     */
    private View.OnTouchListener internalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (externalTouchListener == null || !externalTouchListener.onTouch(SheetView.this, event)) {
                onTouchEvent(event);
            }
            return true;
        }
    };
    
    /**
     * The facade that panels and overlays use to drive this view. Most calls forward to view
     * methods, and the media calls do nothing while no media controller is set.
     */
    ISheetController sheetController = new ISheetController() {
        
        @Override
        public void refresh() {
            requestRefresh(true, null);
        }
        
        @Override
        public void update(SheetParams params) {
            applyParams(params);
        }

        @Override
        public void forceUpdate() {
            forceRecomposition();
        }
        
        // Returns a copy, so a caller can change it and hand it back through update() without
        // touching the live parameters.
        @Override
        public SheetParams getParams() {
            return new SheetParams(sheetParams);
        }
        
        // Reads currentSheet directly, so it needs a sheet to have been composed first, unlike the
        // head/tail getters, which return 0 without one.
        @Override
        public int getPageNumber() {
            return currentSheet.getSheetNo();
        }
        
        @Override
        public int getLastTextPosition() {
            return contentLastTextPosition();
        }
        
        @Override
        public int getTextPositionHead() {
            return (currentSheet != null) ? currentSheet.getTopTextNo() : 0;
        }
        
        @Override
        public int getTextPositionTail() {
            return (currentSheet != null) ? currentSheet.getLastTextNo() : 0;
        }
        
        @Override
        public boolean isLastPage() {
            return currentSheet.isLastPage();
        }
        
        @Override
        public void jumpByTextPosition(int textPosition) {
            SheetView.this.jumpByTextPosition(textPosition);
        }
        
        @Override
        public void jumpByTextPositionAndSelect(int startPosition, int endPosition) {
            SheetView.this.jumpByTextPositionAndSelect(startPosition, endPosition);
        }

        @Override
        public int selectReadAloudText(int startPosition, int endPosition) {
            return SheetView.this.selectReadAloudText(startPosition, endPosition);
        }

        @Override
        public boolean nextPage() {
            return movePage(1);
        }
        
        @Override
        public boolean prevPage() {
            return movePage(-1);
        }
        
        // Direction 1 is the vertical layout (see the selection handle code), where the next page
        // lies to the left. In the other direction, left means the previous page.
        @Override
        public boolean moveLeftPage() {
            if (getParams().getDirection() == 1) {
                return nextPage();
            }
            return prevPage();
        }
        
        @Override
        public boolean moveRightPage() {
            if (getParams().getDirection() == 1) {
                return prevPage();
            }
            return nextPage();
        }
        
        @Override
        public Composition.HeadlineInfo[] getHeadlineInfo() {
            return null;
        }
        
        // Returns a fresh copy of the selected text, or null when nothing is selected.
        @Override
        public String getSelectedText() {
            String internal = readSelectedText(null);
            return (internal != null) ? new String(internal) : null;
        }
        
        @Override
        public String getSelectedText(int[] range) {
            return readSelectedText(range);
        }
        
        @Override
        public boolean isMihiraki() {
            return currentSheet.isMihiraki();
        }

        @Override
        public ArrayList<PageItem> getSheetImages() {
            return inlineImages;
        }

        @Override
        public void addOnPageChangedListener(ISheetController.OnPageChangedListener listener) {
            pageChangedListeners.add(listener);
        }

        @Override
        public void removeOnPageChangedListener(ISheetController.OnPageChangedListener listener) {
            pageChangedListeners.remove(listener);
        }
        
        @Override
        public void addOnParamsUpdatedListener(ISheetController.OnParamsUpdatedListener listener) {
            paramsListeners.add(listener);
        }

        @Override
        public void removeOnParamsUpdatedListener(ISheetController.OnParamsUpdatedListener listener) {
            paramsListeners.remove(listener);
        }
        
        @Override
        public void addOnErrorListener(ISheetController.OnErrorListener listener) {
            errorListeners.add(listener);
        }

        @Override
        public void removeOnErrorListener(ISheetController.OnErrorListener listener) {
            errorListeners.remove(listener);
        }
        
        @Override
        public void startAudio(String extraId) {
            if (mediaController != null) {
                mediaController.startAudio(extraId);
            }
        }

        @Override
        public void pauseAudio() {
            if (mediaController != null) {
                mediaController.pauseAudio();
            }
        }

        @Override
        public void stopAudio() {
            if (mediaController != null) {
                mediaController.stopAudio();
            }
        }

        @Override
        public void startOrPauseSound() {
            if (mediaController != null) {
                mediaController.startOrPauseSound();
            }
        }

        @Override
        public void stopSound() {
            if (mediaController != null) {
                mediaController.stopSound();
            }
        }

        @Override
        public void startVideo(String extraId) {
            if (mediaController != null) {
                mediaController.startVideo(extraId);
            }
        }

        // Records the current jumpTextPosition before the jump and the link target after it, so
        // the history can step back to the starting point. The jump itself may be deferred if a
        // composite or animation is running.
        @Override
        public void jumpByLinkLabel(String label) {
            int pos = meclWrapper.getLinkPosFromLabel(label);
            // history
            getController().addHistory(jumpTextPosition);
            jumpByTextPosition(pos);
            getController().addHistory(pos);
        }
        
        @Override
        public void addHistory(int textPos) {
            if (history != null) {
                history.add(textPos);
            }
        }
        
        @Override
        public boolean canBackHistory() {
            if (history == null) {
                return false;
            }
            return history.canBack();
        }
        
        @Override
        public boolean canForwardHistory() {
            if (history == null) {
                return false;
            }
            return history.canForward();
        }
        
        @Override
        public void backHistory() {
            if (history != null) {
                history.back();
            }
        }
        
        @Override
        public void forwardHistory() {
            if (history != null) {
                history.forward();
            }
        }
    };
    /**
     * Copy-on-write sets let a listener add or remove listeners while a notification loop runs.
     * Adding the same listener twice has no effect.
     */
    private Set<ISheetController.OnPageChangedListener> pageChangedListeners = new CopyOnWriteArraySet<ISheetController.OnPageChangedListener>();
    private Set<ISheetController.OnParamsUpdatedListener> paramsListeners = new CopyOnWriteArraySet<ISheetController.OnParamsUpdatedListener>();
    Set<ISheetController.OnErrorListener> errorListeners = new CopyOnWriteArraySet<ISheetController.OnErrorListener>();
    /**
     * The latest text jump asked for while a composite or animation was running. It is replayed in
     * onUpdatePageImpl after a full-change update, and -1 means none.
     */
    private int reservedTextPos = -1;
    /**
     * True from the start of a text-number composite until the next notified page update. Callers
     * read it through isCompositingByPageSelector.
     */
    private boolean compositingByPageSelector = false;
    /**
     * Set before every changePage, turnNext or turnPrevious call and cleared when onUpdatePageImpl
     * begins. While it is set, composites are deferred and refreshes only set wPageNeedsRefresh.
     */
    boolean animating = false;
    /**
     * True while a page render is queued on the UI thread. Drags and page moves wait until it
     * clears.
     */
    private boolean preparingPage = false;
    /**
     * Every callback is reposted to the view's message queue, so page state changes only on the UI
     * thread. Each one rechecks that the engine is still enabled, because it may have been
     * disabled in the meantime.
     */
    private PageAnimationListener pageAnimationListener = new PageAnimationListener() {
        @Override
        public void onUpdatePage(final int kind) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (meclWrapper.isEnabled()) {
                        onUpdatePageImpl(kind);
                    }
                }
            });
        }
        
        // The caption layer and the bitmap changer are hidden for the length of the effect.
        // onEndEffect brings them back only when the effect succeeded.
        @Override
        public void onStartEffect() {
            post(new Runnable() {
                @Override
                public void run() {
                    if (meclWrapper.isEnabled()) {
                        if (sheetBitmapView != null) {
                            sheetBitmapView.hide();
                        }
                    
                        if (topLayerView != null) {
                            topLayerView.setBitmapChangerVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
        
        @Override
        public void onEndEffect(final boolean success) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (meclWrapper.isEnabled() && success) {
                        if (sheetBitmapView != null) {
                            sheetBitmapView.show();
                        }
                        
                        if (topLayerView != null) {
                            topLayerView.setBitmapChangerVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };
    /**
     * Set by requestRefresh and consumed by the very next update. A full-change update caused by a
     * silent refresh then skips re-rendering the neighbouring sheets.
     */
    private boolean pendingNoRedraw = false;
    /**
     * Records a refresh asked for during an animation or drag. It is replayed by the next
     * no-change or full-change update.
     */
    private boolean wPageNeedsRefresh = false;
    /**
     * Section bounds in whole-content positions; -1 means no section. sectionOffset converts the
     * engine's section-local positions to the positions reported to listeners and stored in
     * markers and memos.
     */
    private int sectionStart = -1;
    private int sectionEnd = -1;
    private int sectionOffset = 0;
    private SeparationImageView separationView;
    
    /**
     * Runs on the UI thread after each animator update. It moves currentSheet, notifies listeners,
     * rotates the page buffers and hands neighbour bitmaps to the animator. Then it either starts
     * another composite or pre-renders the missing neighbours.
     */
    private void onUpdatePageImpl(int kind) {
        if (!meclWrapper.isEnabled()) {
            return;
        }
        
        animating = false;
        
        boolean silentSkip = pendingNoRedraw;
        pendingNoRedraw = false;
        
        // The animator reports that no page changed. Only a deferred refresh is replayed or web
        // content shown again; buffers and listeners are left untouched.
        if (kind == PageAnimationListener.UPDATE_KIND_NONCHANGE) {
            if (wPageNeedsRefresh) {
                requestRefresh(true, null);
            } else if (currentSheet.getWPageCount() > 0) {
                showWebLayout();
            }
            return;
        }
        
        // Set when applyPageEffect fed a freshly installed animator the current bitmaps. That
        // animator's first update is swallowed once, so it does not move the page.
        if (skipPageUpdate) {
            skipPageUpdate = false;
            return;
        }
        
        inlineImages.size();
        
        // After a turn, currentSheet moves by one sheet through a sheet-number composite. A full
        // change keeps the composed sheet but still runs setCurrentSheet, which rebuilds the hit
        // rectangles and jumpTextPosition.
        if (kind == PageAnimationListener.UPDATE_KIND_NEXT) {
            seekSheet(1);
        } else if (kind == PageAnimationListener.UPDATE_KIND_PREVIOUS) {
            seekSheet(-1);
        } else if (kind == PageAnimationListener.UPDATE_KIND_CHANGE) {
            seekSheet(0);
        }
        
        // requestRefresh suppresses this so that a redraw of the same page is not reported as a
        // page change. The flag is cleared below either way.
        if (!pageNotifySuppressed) {
            SheetInfo sheet = currentSheet;
            int sheetNo = sheet.getSheetNo();
            int textPos = sheet.getTopTextNo();
            // A page turn is always reported as a sheet-number change, whatever kind the last
            // composite was.
            if (kind == PageAnimationListener.UPDATE_KIND_NEXT || kind == PageAnimationListener.UPDATE_KIND_PREVIOUS) {
                updateKind = COMPOSITE_BY_SHEET_NO;
            }
            
            switch (updateKind) {
            case COMPOSITE_BY_SHEET_NO:
            case COMPOSITE_BY_TEXT_NO:
                if (pageUpdatedListener != null) {
                    pageUpdatedListener.onPageUpdated(this, sheetNo, lastPageNumber, textPos);
                }
                int oldPage = lastPageNumber;
                ISheetController controller = getController();
                for (ISheetController.OnPageChangedListener listener : pageChangedListeners) {
                    listener.onPageChanged(controller, sheetNo, oldPage, textPos);
                }
                // The caption layer reads the sheet while holding the engine lock, because worker
                // threads compose on the same engine.
                synchronized (meclWrapper) {
                    sheetBitmapView.setSheet(currentSheet, sheetParams.isNega());
                    sheetBitmapView.show();
                }
                lastPageNumber = sheetNo;
                break;
            case COMPOSITE_REFLOW:
                if (pageReflowedListener != null) {
                    pageReflowedListener.onPageReflowed(this, sheetNo, textPos);
                }
                // Parameter listeners are told only when the new parameters are in effect. If
                // another reflow is still needed, the full-change branch below starts it.
                if (!needsRecomposition()) {
                    notifyParamsUpdated(sheetParams);
                }
                break;
            default:
                break;
            }
            compositingByPageSelector = false;
        }

        // advanceBuffers makes the pre-rendered following sheet the one on screen, and the
        // previous screen sheet becomes the preceding one. The cleared slot then waits for
        // prepareNextPage. Retreating mirrors this.
        pageNotifySuppressed = false;
        if (kind == PageAnimationListener.UPDATE_KIND_NEXT) {
            sheetBuffers.advanceBuffers();
        } else if (kind == PageAnimationListener.UPDATE_KIND_PREVIOUS) {
            sheetBuffers.retreatBuffers();
        }
        
        // A null bitmap tells the animator that no neighbour is ready in that direction yet.
        if (sheetBuffers.prevSheet() != null) {
            pageAnimator.setFrontPageBitmap(sheetBuffers.prevBitmap());
        } else {
            pageAnimator.setFrontPageBitmap(null);
        }
        
        if (sheetBuffers.spareSheet() != null) {
            pageAnimator.setNextPageBitmap(sheetBuffers.spareBitmap());
        } else {
            pageAnimator.setNextPageBitmap(null);
        }
        
        SheetInfo sheet = currentSheet;
        int sheetNo = sheet.getSheetNo();
        int topTextNo = sheet.getTopTextNo();
        // The same midpoint setCurrentSheet stores. If jumpTextPosition no longer equals it, a
        // jump was asked for after this sheet was composed. For example, a sheet spanning 100 to
        // 199 gives 149.
        int midTextPos = (sheet.getLastTextNo() + topTextNo) / 2;
        boolean redrawStarted;
        
        // Only a full change can chain into another composite. The checks run in priority order: a
        // different target sheet, a pending text jump, outstanding reflow parameters, and finally
        // a jump reserved while the view was busy.
        if (kind == PageAnimationListener.UPDATE_KIND_CHANGE) {
            if (sheetNo != pageNumber) {
                requestComposite(COMPOSITE_BY_SHEET_NO);
                redrawStarted = true;
            } else if (midTextPos != jumpTextPosition) {
                requestComposite(COMPOSITE_BY_TEXT_NO);
                redrawStarted = true;
            } else if (needsRecomposition()) {
                requestComposite(COMPOSITE_REFLOW);
                redrawStarted = true;
            } else if (reservedTextPos != -1) {
                jumpTextPosition = reservedTextPos;
                reservedTextPos = -1;
                requestComposite(COMPOSITE_BY_TEXT_NO);
                redrawStarted = true;
            } else {
                redrawStarted = false;
            }
        } else {
            redrawStarted = false;
        }
        
        // No further composite is coming, so the page is final. Web content is shown or removed,
        // and a pending selection from jumpByTextPositionAndSelect is applied now that its sheet
        // is on screen.
        if (!redrawStarted) {
            if (currentSheet.getWPageCount() > 0) {
                showWebLayout();
            } else if (webLayout != null) {
                post(new SheetView$4(this));
            }
            if (pendingSelectStart != -1 && pendingSelectEnd != -1) {
                clearSelection();
                selectionStart = pendingSelectStart;
                selectTextRange(pendingSelectEnd, true);
                pendingSelectStart = -1;
                pendingSelectEnd = -1;
            }
        }

        if (pageIndicator != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    updatePageIndicator();
                }
            });
        }
        
        // Keeps the fast-forward overlay's position, total and page number current while seeking
        // jumps between sheets.
        if (fastForwarding) {
            int contentSize = (sectionStart >= 0 && sectionEnd >= 0) ? sectionEnd - sectionStart : sheetController.getLastTextPosition();
            fastForwardView.setProgress(sheetController.getTextPositionTail(), contentSize, sheetController.getPageNumber());
        }
        // Pre-rendering fills only the neighbour slot that is empty. After a forward turn that is
        // the following sheet, after a backward turn the preceding one, and after a full change
        // both in turn, unless the change came from a silent refresh.
        if (!redrawStarted) {
            if (wPageNeedsRefresh) {
                wPageNeedsRefresh = false;
                
                // A refresh deferred during the animation is replayed for no-change and
                // full-change updates, and the method returns because that refresh starts another
                // update cycle. After a turn the flag is only cleared.
                if (kind != PageAnimationListener.UPDATE_KIND_NEXT && kind != PageAnimationListener.UPDATE_KIND_PREVIOUS) {
                    requestRefresh(true, null);
                    return;
                }
            }
            if (kind == PageAnimationListener.UPDATE_KIND_NEXT) {
                prepareNextPage(null);
            } else if (kind == PageAnimationListener.UPDATE_KIND_PREVIOUS) {
                preparePreviousPage();
            } else if (kind == PageAnimationListener.UPDATE_KIND_CHANGE && !silentSkip) {
                prepareNextPage(new Runnable() {
                    @Override
                    public void run() {
                        preparePreviousPage();
                    }
                });
            }
            if (pendingDirectionGuide) {
                showDirectionGuide();
            }
        }
    }
    
    public SheetView(Context context) {
        this(context, null, 0);
    }
    
    public SheetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the overlay children and input handling. The page animator view is added later by
     * applyPageEffect.
     */
    public SheetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Density as a percentage; for example, a density of 1.5 gives 150.
        // SheetPainter.applyScale uses it to size overlays.
        SheetPainter.setScalePercent(Math.round(context.getResources().getDisplayMetrics().density * 100));
        
        try {
            // setLayerType(LAYER_TYPE_SOFTWARE, null) を利用可能な場合のみ呼び出す
            Method setLayerTypeMethod = this.getClass().getMethod("setLayerType", int.class, Paint.class);
            // Looked up by reflection so the constructor still works where the method does not
            // exist. Every failure is ignored, and the view then keeps its default layer type.
            Object[] args = new Object[2];
            args[0] = 1;
            setLayerTypeMethod.invoke(this, args);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        
        // FrameLayout draws children in the order they are added, so these overlays stack in this
        // order. The page animator is later inserted at index 0, beneath them all, while web and
        // zoom layers are added on top.
        sheetBitmapView = new SheetCaptionLayer(context);
        addView(sheetBitmapView);
        
        selectionView = new SearchHighlightView(context);
        addView(selectionView);
        
        directionGuide = new GestureGuideView(context, null, 0);
        directionGuide.setVisibility(View.INVISIBLE);
        addView(directionGuide, SheetPainter.applyScale(180), SheetPainter.applyScale(180));
        
        // fastforward
        fastForwardView = (FastForwardView)inflate(context, R.layout.mor_fast_forward, null);
        addView(fastForwardView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // pinch font size
        pinchFontSizeView = (PinchFontSizeView) inflate(context, R.layout.mor_pinch_font_size, null);
        FrameLayout.LayoutParams fslp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fslp.gravity = Gravity.TOP | Gravity.LEFT;
        addView(pinchFontSizeView, fslp);
        
        // top layer
        topLayerView = new TopLayerView(context, attrs, defStyle);
        addView(topLayerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        topLayerView.setSheetController(sheetController);
        // The top layer draws sheet content through drawSheet instead of painting it itself, so
        // both share the same rendering path and lock.
        topLayerView.setSheetDrawController(new SheetDrawController() {
            @Override
            public void draw(Canvas canvas, SheetInfo sheetInfo, int width, int height, int offsetX, int offsetY, int scale,
                    boolean checkImage) {
                drawSheet(canvas, sheetInfo, width, height, offsetX, offsetY, scale, checkImage);
            }
        });
        
        // フォーカス
        setFocusable(true);
        requestFocus();
        setFocusableInTouchMode(true);
        requestFocusFromTouch();
        
        // 解像度指定
        float[] dpi = new float[2];
        AppConfig.getDeviceDpi(getContext(), dpi);
        dpiX = dpi[0];
        dpiY = dpi[1];
        
        // This constructor also registers the view as the double-tap listener because the view
        // implements OnDoubleTapListener. Single taps therefore arrive only through
        // onSingleTapConfirmed.
        gestureDetector = new GestureDetector(this);
        
        SheetPainter.setResources(getResources());
    }
    
    /**
     * Optional: each use of pageIndicator checks for null, so a view without this call simply has
     * no progress bar.
     */
    public void initPageIndicator() {
        pageIndicator = new PageProgressBar(getContext());
        
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, SheetPainter.applyScale(6));
        lp.gravity = Gravity.BOTTOM;
        addView(pageIndicator, lp);
    }
    
    public void setHashiraInfo(MCCHashiraInfo hashiraInfo, List<AudioSync.SoundInfo> soundList) {
        if (fastForwardView != null) {
            fastForwardView.setHashiraInfo(hashiraInfo, soundList);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
    
    /*
     * シートを表示するための最低限の準備を行います
     */
    public void start() {
        // The worker started by message 0 reads getWidth()/getHeight() and the engine, so call
        // this after layout and after setMeCLWrapper and setContent.
        handler.sendEmptyMessage(0);
    }

    public void setPanelController(IPanelController panelController) {
        this.panelController = panelController;
    }
    
    public void setMediaController(IMediaController mediaController) {
        this.mediaController = mediaController;
    }
    
    /**
     * The pinch preview view needs the engine to draw sample characters at candidate sizes.
     */
    public void setMeCLWrapper(MeCLWrapper meclWrapper) {
        this.meclWrapper = meclWrapper;
        if (pinchFontSizeView != null) {
            pinchFontSizeView.setEngine(this.meclWrapper);
        }
    }

    public void setHistory(History history) {
        this.history = history;
    }

    public void setNote(Note note) {
        this.note = note;
    }
    
    public Note getNote() {
        return note;
    }
    
    /**
     * Without immediate, the parameters are only stored, and the startup composite (handler
     * message 4) picks them up. With immediate, they pass through applyParams as a live change.
     */
    public void setSheetParams(SheetParams params, boolean immediate) {
        requestedParams.set(params);
        if (immediate) {
            applyParams(params);
        }
    }

    public void setContent(int contentId) {
        this.contentId = contentId;
    }
    
    public void setPopup(boolean popup) {
        this.popup = popup;
        if (fastForwardView != null) {
            fastForwardView.setBarHidden(popup);
        }
    }
    
    /*
     * ドキュメントを初期化し、使用フォントを決定します
     */
    private void initializeDocument() {
        // Runs on the worker thread started by message 0. Error listeners are therefore called off
        // the UI thread, and on an error message 1 is never sent, so the view stays at state 1.
        int kanaFont = 0;
        if (meclWrapper.isEnabled()) {
            bookform = meclWrapper.getBookform();
            int result = meclWrapper.initializeDoc(getWidth(), getHeight(), (int) dpiX);
            // A nonzero result is an engine error code, passed unchanged to every error listener.
            if (result != 0) {
                ISheetController controller = getController();
                for (ISheetController.OnErrorListener listener : errorListeners) {
                    listener.onError(controller, result);
                }
                return;
            }
            ViewerInfo viewerInfo = meclWrapper.getViewerInfo();
            int fontCount = viewerInfo.getFontCount();
            int kanjiFont = 0;
            // For kanji (type 0), the first font listed is taken and then replaced by the
            // requested one if it appears. For kana (type 1), only the requested font is taken,
            // otherwise 0. Example: with kanji fonts 3 and 5, kana font 7, a request for kanji 5
            // and kana 9 gives kanji 5 and kana 0.
            for (int i = 0; i < fontCount; i++) {
                ViewerInfo.ViewerFontInfo fontInfo = viewerInfo.getFontInfo(i);
                if (fontInfo.getFontType() == 0) {
                    if (fontInfo.getFontNo() == requestedParams.getKanjiFont() || kanjiFont == 0) {
                        kanjiFont = fontInfo.getFontNo();
                    }
                } else if (fontInfo.getFontType() == 1 && fontInfo.getFontNo() == requestedParams.getKanaFont()) {
                    kanaFont = fontInfo.getFontNo();
                }
            }
            // The Roman font follows the chosen kanji font, whatever Roman font was requested.
            requestedParams.setKanjiFont(kanjiFont);
            requestedParams.setKanaFont(kanaFont);
            requestedParams.setRomanFont(kanjiFont);
            handler.sendEmptyMessage(1);
        }
    }
    
    /**
     * Re-renders the sheet on screen without composing. Once the bitmap is ready, a silent page
     * change shows it; if an animation or drag is running, wPageNeedsRefresh replays the refresh
     * later. The listener is posted in every case once the render finishes, and nothing happens
     * before state 5.
     */
    private void requestRefresh(final boolean noRedraw, final Runnable listener) {
        if (viewState >= 5) {
            prepareCurrentPage(new Runnable() {
                @Override
                public void run() {
                    if (meclWrapper.isEnabled()) {
                        if (pageAnimator != null && !animating && !scrolling) {
                            pageNotifySuppressed = true;
                            pendingNoRedraw = noRedraw;
                            animating = true;
                            pageAnimator.changePage();
                        } else if (animating || scrolling) {
                            wPageNeedsRefresh = true;
                        }
                        if (listener != null) {
                            post(listener);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Hit-tests view-mode 2 images of the current sheet first, then the floating images collected
     * by updateSheetImages. Coordinates are truncated to whole pixels, and null means no image is
     * under the point.
     */
    private PageItem findImageAt(float x, float y) {
        SheetInfo sheet = currentSheet;
        int imgCount = sheet.getImgCount();
        for (int i = 0; i < imgCount; i ++) {
            SheetImgInfo img = sheet.getImgInfo(i);
            if (img.getViewMode() == 2) {
                Rect pos = img.getImgRect();
                if (pos.contains((int) x, (int) y)) {
                    return new PageItem(img);
                }
            }
        }

        for (PageItem it : floatingImages) {
            Rect pos = it.getImageRect();
            if (pos.contains((int) x, (int) y)) {
                return it;
            }
        }
        return null;
    }
    
    /**
     * Created anew for every sheet that has web pages and removed before a replacement is added.
     */
    SheetWebLayout webLayout;
    
    /**
     * Posted to the view's handler so that it runs after the current update. The old layout is
     * always removed first, so each sheet gets a fresh web layout rooted in the content's Html
     * directory under the engine's Temporary folder.
     */
    private void showWebLayout() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!meclWrapper.isEnabled()) {
                    return;
                }
                
                if (currentSheet.getWPageCount() == 0) {
                    return;
                }

                if (webLayout != null) {
                    removeView(webLayout);
                    webLayout = null;
                }
                if (webLayout == null) {
                    webLayout = new SheetWebLayout(getContext());
                }
                ViewerInfo vi = meclWrapper.getViewerInfo();
                webLayout.setBasePath(meclWrapper.getExtraDir(getContext()) +
                        "/Temporary/" + vi.getContentDir(contentId) + "/Html/");
                webLayout.setSheetInfo(currentSheet);
                webLayout.setSheetController(sheetController);
                webLayout.setPanelController(panelController);
                webLayout.setOnDoubleTapListener(SheetView.this);
                addView(webLayout);
                // loadWebViews is posted once more so that it runs after addView has attached the
                // layout.
                post(new Runnable() {
                    @Override
                    public void run() {
                        webLayout.loadWebViews();
                    }
                });
            }
        });
    }

    /**
     * シートを描画する
     * @param curView 描画先
     * @param sheet 描写対象シート
     * @param cachedImages インライン画像にキャッシュ済みの一覧を使うか
     */
    private synchronized void drawSheet(Canvas curView, SheetInfo sheet, int width, int height, int offsetX, int offsetY, int scale, boolean cachedImages) {
        // Synchronized on the view because the UI thread and renderPendingPage's worker both draw.
        // Layers go in this order: background, spread overlay, frame backgrounds, images, lines
        // with draw order 1, character backgrounds, memo and marker fills, gaiji, the rasterized
        // text, then lines with draw order 0, rectangles, memo icons and image marks.
        boolean nega = sheetParams.isNega();

        // Popup sheets get a flat page colour and never load a background image.
        if (popup) {
            if (sheetParams.isNega()) {
                curView.drawColor(Color.BLACK);
            } else {
                curView.drawColor(Color.WHITE);
            }
        } else {
            // Inverted (nega) display always uses background 4, which is plain black.
            int back = sheetParams.getBackground();
            if (sheetParams.isNega()) {
                back = 4;
            }
            
            /*
             * 背景画像を読み込む
             */
            Bitmap bg = SheetPainter.getBackground();
            // The decoded background is shared through SheetPainter. When the wanted type differs,
            // it is detached from the animator before being recycled, so no recycled bitmap is
            // drawn. backgroundType then records the new type.
            if (bg != null) {
                if (backgroundType != back) {
                    SheetPainter.setBackground(null);
                    
                    if (pageAnimator != null) {
                        pageAnimator.setPrevPageBitmap(null);
                    }
                    
                    bg.recycle();
                    bg = null;
                    backgroundType = back;
                }
            }
            switch (back) {
            case 4:
                curView.drawColor(Color.BLACK);
                break;
                
            case 1:
            case 2:
            case 3:
            case 5:
                if (bg == null) {
                    try {
                        // Sampled to the larger sheet dimension on both axes, so the image covers
                        // the page in either orientation.
                        int max = Math.max(sheetWidth, sheetHeight);
                        if (back != 5) {
                            int rid = R.drawable.mor_mcbvbg1;
                            if (back == 2) {
                                rid = R.drawable.mor_mcbvbg2;
                            } else if (back == 3) {
                                rid = R.drawable.mor_mcbvbg3;
                            }
                            bg = SheetPainter.decodeSampledResource(getResources(), rid, max, max);
                        } else {
                            // Type 5 uses the book's own background image. If the book has none,
                            // bg stays null.
                            byte[] buf = meclWrapper.getViewerInfo().getBackgroundImage();
                            if (buf != null) {
                                bg = SheetPainter.decodeSampledBytes(buf, buf.length, max, max);
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        /* 何もしない */
                    }
                    // After an OutOfMemoryError, or when the book has no image, bg is stored as
                    // null, so decoding is tried again on the next draw.
                    SheetPainter.setBackground(bg);
                    if (pageAnimator != null) {
                        pageAnimator.setPrevPageBitmap(bg);
                    }
                }
                SheetPainter.drawBackground(curView, sheetWidth, sheetHeight, offsetX, offsetY, scale);
                break;
                
            default:
                curView.drawColor(Color.WHITE);
                break;
            }
        }
        
        // Spread (mihiraki) layouts get the centre overlay, loaded once and cached in
        // SheetPainter.
        if (meclWrapper.isMihiraki()) {
            if (SheetPainter.getOverlay() == null) {
                SheetPainter.setOverlay(BitmapFactory.decodeResource(getResources(), R.drawable.mor_mcbvbg_nodo));
            }
            SheetPainter.drawOverlay(curView, sheetWidth, sheetHeight, nega, offsetX, scale);
        }

        int fbgCount = sheet.getFrameBgCount();
        for(int i = 0; i < fbgCount; i ++) {
            SheetPainter.drawSheetBackground(curView, sheet.getFrameBgInfo(i), nega, offsetX, offsetY, scale);
        }
        
        // Cached mode draws the inline images that updateSheetImages collected for currentSheet,
        // not for the sheet argument. Uncached mode reads the view-mode 1 images from the sheet
        // being drawn. A failed draw shows the NG mark in the image's place.
        if (cachedImages) {
            if (inlineImages.size() > 0) {
                for (PageItem page : inlineImages) {
                    if (!SheetPainter.drawPicture(
                            curView, page, width, height,
                            sheetWidth, sheetHeight, currentSheet.isMihiraki(),
                            offsetX, offsetY, scale)) {
                        drawNgMark(curView, page.getImageRect(), offsetX, offsetY, scale);
                    }
                }
            }
        } else {
            int imgCount1 = sheet.getImgCount();
            for (int i = 0; i < imgCount1; i ++) {
                SheetImgInfo img = sheet.getImgInfo(i);
                if (img.getViewMode() == 1) {
                    PageItem page = new PageItem(img);
                    if (!SheetPainter.drawPicture(
                            curView, page, width, height,
                            sheetWidth, sheetHeight, currentSheet.isMihiraki(),
                            offsetX, offsetY, scale)) {
                        drawNgMark(curView, page.getImageRect(), offsetX, offsetY, scale);
                    }
                }
            }
        }
        // View-mode 2 images are always read from the sheet itself, in both modes, and are drawn
        // after the inline images.
        int imgCount2 = sheet.getImgCount();
        for (int i = 0; i < imgCount2; i ++) {
            SheetImgInfo img = sheet.getImgInfo(i);
            if (img.getViewMode() == 2) {
                PageItem page = new PageItem(img);
                if (!SheetPainter.drawPicture(
                        curView, page, width, height,
                        sheetWidth, sheetHeight, currentSheet.isMihiraki(),
                        offsetX, offsetY, scale)) {
                    drawNgMark(curView, page.getImageRect(), offsetX, offsetY, scale);
                }
            }
        }

        // Lines with draw order 1 go beneath the text, and drawBackLines adds those with draw
        // order 0 after the text.
        int lineCount = sheet.getLineCount();
        for (int i = 0; i < lineCount; i ++) {
            SheetLineInfo info = sheet.getLineInfo(i);
            if (info.getDrawOrder() == 1) {
                SheetPainter.drawSheetLine(curView, info, nega, offsetX, offsetY, scale);
            }
        }

        int cbgCount = sheet.getCharBgCount();
        for (int i = 0; i < cbgCount; i ++) {
            SheetPainter.drawSheetBackground(curView, sheet.getCharBgInfo(i), nega, offsetX, offsetY, scale);
        }

        /*
         * メモ描画
         */
        if (memos != null) {
            // Memo spans are filled here, beneath the text, and their icons are added by drawMemos
            // after the text. Spans not on this sheet produce no areas and are skipped.
            for (Memo item : memos) {
                Rect[] areas = meclWrapper.getTextRangeArea(item.getStartPosition() - sectionOffset, item.getEndPosition() - sectionOffset, null);
                if (areas != null) {
                    SheetPainter.drawSelection(curView, areas, offsetX, offsetY, scale);
                }
            }
        }
        
        /*
         * マーカー描画
         */
        if (markers != null) {
            for (Highlighter item : markers) {
                Rect[] areas = meclWrapper.getTextRangeArea(item.getStartPosition() - sectionOffset, item.getEndPosition() - sectionOffset, null);
                if (areas != null) {
                    SheetPainter.drawHighlight(curView, item, areas, nega, offsetX, offsetY, scale);
                }
            }
        }
        
        // gaiji描画
        int gaijiCount = sheet.getGaijiCount();
        for (int i = 0; i < gaijiCount; i ++) {
            SheetPainter.drawGaiji(curView, sheet.getGaijiInfo(i), width, height, nega, offsetX, offsetY, scale);
        }

        // 読み上げ範囲の色
        RangeColor[] rangeColors = new RangeColor [] { new RangeColor() };
        // The read-aloud range uses the last copied range, not the live request, so the drawing
        // matches hasReadAloudChange's view of what is on screen.
        rangeColors[0].mStart = readAloudStart;
        rangeColors[0].mEnd = readAloudEnd;
        rangeColors[0].mColor = 0x0080ff;
        // In nega mode the colour is flipped with XOR, matching the inverting colour filter
        // applied when the pixels are drawn below.
        if (sheetParams.isNega()) {
            for (int i = 0; i < rangeColors.length; i ++) {
                rangeColors[i].mColor ^= 0xffffff;
            }
        }
        
        boolean rasterized = true;
        // The singleton raster buffer may be shared with other views, so it is held for both
        // filling and drawing. It is requested at width × height ints.
        SharedBuffer sharedBuffer = SharedBuffer.getInstance();
        synchronized (sharedBuffer) {
            int[] pixels = sharedBuffer.getRasterizeBuffer(width * height);

            try {
                sheet.getPixels(pixels, width, height, offsetX, offsetY, scale, rangeColors, false);
            } catch (OutOfMemoryError e) {
                ISheetController sheetController = getController();
                for (ISheetController.OnErrorListener listener : errorListeners) {
                    listener.onError(sheetController, 2);
                }
                rasterized = false;
            }

            if (rasterized) {
                Paint paint = null;
                if (nega) {
                    paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(SheetPainter.INVERT_MATRIX));
                }
                curView.drawBitmap(pixels, 0, width, 0, 0, width, height, true, paint);
            }
        }
        
        // After a successful raster, the fonts used are reported until the listener accepts them.
        // Only its true return marks SheetPainter ready and stops further reports.
        if (rasterized && !SheetPainter.isReady()) {
            int [] fonts = SheetPainter.getPercentTable();
            sheet.getUsedFontNoList(fonts);
            if (sheetEventListener.onNotifyUsedFontList(fonts)) {
                SheetPainter.markReady();
            }
        }
        
        drawBackLines(curView, sheet, nega, offsetX, offsetY, scale);
        drawRects(curView, sheet, nega, offsetX, offsetY, scale);
        
        drawMemos(curView, offsetX, offsetY, scale);
        
        drawImageMarks(curView, sheet);
    }

    /**
     * Draws memo icons at the end of each memo span, sized from the character size. For example,
     * size 120 gives 120 × 160 / 1440 = 13, which is then scaled by density.
     */
    private void drawMemos(Canvas curView, int offsetX, int offsetY, int scale) {
        if (memos != null) {
            int base = sheetController.getParams().getCharactorSize();
            int size = SheetPainter.applyScale(base * 160 / 1440);
            for (Memo item : memos) {
                Rect[] areas = meclWrapper.getTextRangeArea(item.getStartPosition() - sectionOffset, item.getEndPosition() -sectionOffset, null);
                if (areas != null) {
                    SheetPainter.drawMemo(curView, item, areas, size, sheetParams.getDirection(), offsetX, offsetY, scale);
                }
            }
        }
    }
    
    /**
     * A square NG mark centred on the failed image. Its side is the smallest of the image's width,
     * its height and the mark bitmap's width, and the result is scaled by scale/256 and offset.
     * For example, a 200 × 100 image centred at (300, 400) with a 64-pixel mark gives (268,
     * 368)–(332, 432) at scale 256.
     */
    private void drawNgMark(Canvas curView, Rect imgRect, int offsetX, int offsetY, int scale) {
        if (ngBitmap == null) {
            ngBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mor_ng);
        }
        
        int ngSize = Math.min(Math.min(imgRect.width(), imgRect.height()), ngBitmap.getWidth());
        Rect ngSrc = new Rect(0, 0, ngBitmap.getWidth(), ngBitmap.getHeight());
        Rect ngDst = new Rect(
                ((imgRect.centerX() - ngSize / 2) * scale / 256),
                ((imgRect.centerY() - ngSize / 2) * scale / 256),
                ((imgRect.centerX() - ngSize / 2 + ngSize) * scale / 256),
                ((imgRect.centerY() - ngSize / 2 + ngSize) * scale / 256)
        );
        ngDst.offset(offsetX, offsetY);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        curView.drawBitmap(ngBitmap, ngSrc, ngDst, paint);
    }

    /**
     * Lines with draw order 0 are drawn here, after the rasterized text, so they sit above it.
     */
    private static void drawBackLines(Canvas curView, SheetInfo sheet, boolean nega, int offsetX, int offsetY, int scale) {
        int lineCount = sheet.getLineCount();
        for (int i = 0; i < lineCount; i ++) {
            SheetLineInfo info = sheet.getLineInfo(i);
            if (info.getDrawOrder() == 0) {
                SheetPainter.drawSheetLine(curView, info, nega, offsetX, offsetY, scale);
            }
        }
    }
    
    private static void drawRects(Canvas curView, SheetInfo sheet, boolean nega, int offsetX, int offsetY, int scale) {
        int rectCount = sheet.getRectCount();
        for (int i = 0; i < rectCount; i ++) {
            SheetPainter.drawSheetRect(curView, sheet.getRectInfo(i), nega, offsetX, offsetY, scale);
        }
    }
    
    /**
     * Places a badge in the top-right corner, unscaled and ignoring the draw offsets. The
     * floating-image badge takes priority, so at most one badge is drawn. Both bitmaps are decoded
     * once and cached.
     */
    private void drawImageMarks(Canvas curView, SheetInfo sheet) {
        boolean hasImageMark = false;
        boolean hasRefMark = false;
        
        if (sheet.getRefIndex() != -1) {
            hasRefMark = true;
        }
        
        int imgCount = sheet.getImgCount();
        for (int i = 0; i < imgCount; i++) {
            if (sheet.getImgInfo(i).getViewMode() == 0) {
                hasImageMark = true;
                break;
            }
        }
        
        if (hasImageMark || hasRefMark) {
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            
            if (hasImageMark) {
                if (imageMarkLeft == null) {
                    imageMarkLeft = BitmapFactory.decodeResource(getResources(), R.drawable.mor_mcbvimgmark);
                }
                int x = sheetWidth - imageMarkLeft.getWidth();
                curView.drawBitmap(imageMarkLeft, x, 0, paint);
            } else if (hasRefMark) {
                if (imageMarkRight == null) {
                    imageMarkRight = BitmapFactory.decodeResource(getResources(), R.drawable.mor_mcbvimgmark2);
                }
                int x = sheetWidth - imageMarkRight.getWidth();
                curView.drawBitmap(imageMarkRight, x, 0, paint);
            }
        }
    }

    /**
     * Images without data never open the zoom layer.
     */
    private void showImage(PageItem image, int direction) {
        if (image.getImageData() != null) {
            showSeparationImages(new PageItem[] { image }, direction);
        }
    }
    
    /**
     * Does nothing while a zoom layer is already open. Multi-page items are flattened, with their
     * page counts summed first to size the array. Direction 1 (double tap on an image) copies the
     * page background; direction 0 (the corner tap) uses black with an entry animation.
     */
    private void showSeparationImages(PageItem[] images, int direction) {
        if (separationView == null) {
            separationView = new SeparationImageView(getContext());
            separationView.setOnFinishListener(this);
            separationView.setReverseDirection();
            separationView.setFitMode(direction);
            separationView.setFitWidth(meclWrapper.isMihiraki());
            int count = 0;
            for (int i = 0; i < images.length; i ++) {
                count += images[i].getPageCount();
            }
            PageItem[] items = new PageItem [count];
            count = 0;
            for (int i = 0; i < images.length; i ++) {
                int max = images[i].getPageCount();
                for (int p = 0; p < max; p ++) {
                    items[count ++] = new PageItem(images[i].getImageData(p), images[i].getName(), images[i].getCaption());
                }
            }
            separationView.setPages(items);
            if (direction == 1) {
                View layer = separationView;
                boolean nega = sheetParams.isNega();
                if (nega) {
                    layer.setBackgroundColor(Color.BLACK);
                } else {
                    int back = sheetParams.getBackground();
                    switch (back) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                        Bitmap bg = SheetPainter.getBackground();
                        if (bg != null) {
                            // A copy, so recycling the shared background in drawSheet or release()
                            // leaves this layer's drawable intact.
                            layer.setBackgroundDrawable(new BitmapDrawable(bg.copy(Bitmap.Config.RGB_565, false)));
                        }
                        break;
                        
                    default:
                        layer.setBackgroundColor(Color.WHITE);
                        break;
                    }
                }
            } else {
                separationView.setBackgroundColor(Color.BLACK);
            }
            addView(separationView);
            separationView.requestFocus();
            
            if (direction == 0) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.mor_zoom_image_enter);
                separationView.startAnimation(anim);
            }
            
            showMessage(R.string.mor_zoom_mode_start_pop);
            // State 7 makes single taps close zoom mode and lets onKeyUp swallow the menu and
            // search keys.
            viewState = 7;
        }
    }
    
    /**
     * Shows jumpTextPosition, the middle of the sheet, against the maximum set at startup, which
     * is the section length or the content size.
     */
    private void updatePageIndicator() {
        pageIndicator.setFillMode(sheetController.getParams().getDirection());
        pageIndicator.setProgress(jumpTextPosition);
        pageIndicator.fadeOut();
    }

    /**
     * Deferred until a sheet exists. The guide appears for pages that have images but no text, and
     * for popup pages that are not the last. It sits on the left in vertical layout and on the
     * right otherwise, fades in over 300 ms and fades out from 1300 ms.
     */
    public void showDirectionGuide() {
        if (currentSheet == null) {
            pendingDirectionGuide = true;
        } else {
            pendingDirectionGuide = false;
            
            boolean show = false;
            if (currentSheet != null) {
                if (currentSheet.getCharCount() == 0 && currentSheet.getImgCount() > 0) {
                    show = true;
                }
            }
            if (popup) {
                if (!currentSheet.isLastPage()) {
                    show = true;
                }
            }
    
            if (show) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) directionGuide.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                int m = 1;
                if (sheetParams.getDirection() == 1) {
                    lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                } else {
                    m = 4;
                    lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                }
                directionGuide.setInfo("次ページ", m, m);
                directionGuide.setLayoutParams(lp);
                AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
                in.setDuration(300);
                AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
                out.setStartOffset(1300);
                out.setDuration(300);
                
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(in);
                set.addAnimation(out);
                directionGuide.startAnimation(set);
            }
        }
    }
    
    @Override
    public void onFinish() {
        closeZoomMode();
    }

    /**
     * The page is refreshed first, and the zoom layer is removed only in the refresh callback, so
     * the redrawn sheet is ready underneath. separationView is checked again because the callback
     * runs later.
     */
    private void closeZoomMode() {
        if (separationView != null) {
            requestRefresh(true, new Runnable() {
                @Override
                public void run() {
                    if (meclWrapper.isEnabled()) {
                        if (separationView != null) {
                            topLayerView.refresh(sheetController);
                            
                            removeView(separationView);
                            separationView = null;
                            
                            showMessage(R.string.mor_zoom_mode_end_pop);
                            
                            viewState = 5;
                            
                            showDirectionGuide();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Cancels the previous toast so quick messages replace each other instead of queuing.
     */
    private void showMessage(int res) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getContext(), getContext().getString(res), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        toast.show();
    }
    
    /**
     * Redraws the shown page in place on a worker thread when the read-aloud range changed, one
     * pass at a time. The worker draws only if the shown slot still holds the same bitmap and
     * sheet, so a page turn in between is never overwritten. 50 ms after invalidating it checks
     * again for a newer range.
     */
    private void renderPendingPage() {
        if (!drawingPending && hasReadAloudChange()) {
            drawingPending = true;
            final Bitmap bitmap = sheetBuffers.nextBitmap();
            final SheetInfo sheet = sheetBuffers.nextSheet();
            if (bitmap == null || sheet == null) {
                drawingPending = false;
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (meclWrapper) {
                        if (!meclWrapper.isEnabled()) {
                            return;
                        }
                        // A running composite or animation will render the new range itself, so
                        // this pass draws nothing.
                        if (!animating && !busy) {
                            if (bitmap.equals(sheetBuffers.nextBitmap()) && sheet.equals(sheetBuffers.nextSheet())) {
                                copyReadAloudRange();
                                
                                synchronized (bitmap) {
                                    Canvas canvas = new Canvas(bitmap);
                                    drawSheet(canvas, sheet, sheetWidth, sheetHeight, 0, 0, 256, true);
                                }
                            }
                        }
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (meclWrapper.isEnabled()) {
                                invalidate();
                                
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        drawingPending = false;
                                        renderPendingPage();
                                    }
                                }, 50);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Marks the live request as drawn. hasReadAloudChange then stays false until
     * selectReadAloudText stores a different range.
     */
    private void copyReadAloudRange() {
        readAloudStart = readAloudRange[0];
        readAloudEnd = readAloudRange[1];
    }

    private boolean hasReadAloudChange() {
        return readAloudStart != readAloudRange[0] || readAloudEnd != readAloudRange[1];
    }
    
    /**
     * With an existing selection, the end nearer the finger is the one that moves. If the start is
     * nearer, the old end becomes the anchor, and the selection then extends to the character
     * under the finger. Without a selection, only the anchor is set.
     */
    private void updateSelectionAt(float x, float y) {
        if (topLayerView != null) {
            topLayerView.setDirection(sheetParams.getDirection());
        }
        if (selectedRects != null) {
            Rect[] s = meclWrapper.getTextRangeArea(selectionStart, selectionStart, null);
            Rect[] e = meclWrapper.getTextRangeArea(selectionEnd, selectionEnd, null);
            float ds = 0;
            float de = 0;
            
            // Squared distances are compared, which gives the same order as true distances. If
            // either end has no on-screen area, both stay 0 and the anchor is kept.
            if (s != null && s.length > 0 && e != null && e.length > 0) {
                ds = (float) (Math.pow(x - s[0].centerX(), 2) + Math.pow(y - s[0].centerY(), 2));
                de = (float) (Math.pow(x - e[0].centerX(), 2) + Math.pow(y - e[0].centerY(), 2));
            }
            if (ds < de) {
                selectionStart = selectionEnd;
            }
            
            selectTextRange(meclWrapper.getTextNoFromPos((int) x, (int) y), false);
        } else {
            selectionStart = meclWrapper.getTextNoFromPos((int) x, (int) y);
        }
    }
    
    private boolean selectTextAt(int posX, int posY) {
        return selectTextRange(meclWrapper.getTextNoFromPos(posX, posY), false);
    }

    /**
     * Returns false when the anchor or the requested end is negative, for example when no
     * character lies under the point. The engine fills selectedRange, which is put into ascending
     * order when the drag runs backwards.
     */
    private boolean selectTextRange(int end, boolean poped) {
        if ((selectionStart < 0) || (end < 0)) {
            return false;
        }
        
        selectionEnd = end;
        
        selectedRects = meclWrapper.getTextRangeArea(selectionEnd, selectionStart, selectedRange);
        
        if (selectedRange[0] > selectedRange[1]) {
            int tmp = selectedRange[0];
            selectedRange[0] = selectedRange[1];
            selectedRange[1] = tmp;
        }

        selectedText[0] = meclWrapper.getTextRangeStr(selectedRange[0], selectedRange[1]);
        
        // The selection overlays update only when the top layer exists, but the range and text
        // above are stored either way.
        if (topLayerView != null) {
            topLayerView.setSelectedArea(selectedRects);
            topLayerView.setSelectionInfo(selectedRange[0], selectedRange[1], selectedRects,
                    sheetWidth, sheetHeight, currentSheet, 0, 0, 256);
            selectionView.setHighlight(selectedRange[0], selectedRange[1], selectedRects,
                    sheetWidth, sheetHeight, currentSheet, poped);
        }
        return true;
    }
    
    private synchronized void clearSelection() {
        selectionStart = -1;
        selectionEnd = -1;
        selectedRects = null;
        topLayerView.setSelectedArea(null);
        selectionView.setHighlight(-1, -1, null, 0, 0, null, false);
    }
    
    /**
     * Converts the anchor rectangle from view coordinates to screen coordinates when the view is
     * visible. Read-aloud is offered only while nothing is playing and the controller can play the
     * range. Bookmark, memo and marker actions add sectionOffset, while the audio actions pass
     * section-local positions.
     */
    private void showSelectMenu(Rect rect, boolean magnify) {
        Rect local;
        if (!magnify) {
            if (selectionView.isHighlighted()) {
                topLayerView.hideIndicator();
            } else {
                topLayerView.showIndicator();
            }
        }

        boolean playable = false;
        if (readAloudController != null) {
            if (!readAloudController.isPlaying()) {
                playable = readAloudController.canPlay(selectedRange[0], selectedRange[1]);
            }
        }
        if (sheetEventListener != null) {
            Rect absolute;
            if (rect != null) {
                absolute = new Rect();
                if (getGlobalVisibleRect(absolute)) {
                    local = new Rect(rect);
                    local.offset(absolute.left, absolute.top);
                } else {
                    local = rect;
                }
            } else {
                local = rect;
            }
            sheetEventListener.onSelectMenuShowEvent(local, magnify, playable, sheetParams.getDirection(), sheetParams.isNega(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == R.id.mor_select_menu_bookmark) {
                        if (textEventListener != null) {
                            textEventListener.onAddBookmark(selectedRange[0] + sectionOffset);
                        }
                    } else if (id == R.id.mor_select_menu_marker) {
                        showMarkerMenu(null, -1, false);
                    } else if (id == R.id.mor_select_menu_memo) {
                        editMemo(-1, false);
                    } else if (id == R.id.mor_select_menu_honbun) {
                        if (textEventListener != null) {
                            textEventListener.onTextSearch(selectedText[0]);
                        }
                    } else if (id == R.id.mor_select_menu_web) {
                        if (textEventListener != null) {
                            textEventListener.onWebSearch(selectedText[0]);
                        }
                    } else if (id == R.id.mor_select_menu_audiobook) {
                        if (textEventListener != null) {
                            textEventListener.onStartSoundByTextSelection(selectedRange[0], selectedRange[1], true);
                            // A range of one point or none is cleared once playback has been asked
                            // for.
                            if (selectedRange[0] >= selectedRange[1]) {
                                clearSelection();
                            }
                        }
                    } else if (id == R.id.mor_select_menu_audiobook_here) {
                        if (textEventListener != null) {
                            textEventListener.onStartSoundByTextSelection(selectedRange[0], selectedRange[1], false);
                            if (selectedRange[0] >= selectedRange[1]) {
                                clearSelection();
                            }
                        }
                    }
                }
            }, true);
        }
    }
    
    /**
     * With poped set, an existing memo at index is edited; otherwise a new memo is added for the
     * current selection in whole-content positions.
     */
    private void editMemo(int index, boolean poped) {
        if (textEventListener != null) {
            if (poped) {
                textEventListener.onChangeMemo(index);
            } else {
                textEventListener.onAddMemo(selectedText[0], selectedRange[0] + sectionOffset, selectedRange[1] + sectionOffset);
            }
        }
    }
    
    /**
     * index is -1 for a new marker on the current selection, and onSelectColor adds it. For an
     * existing marker, index is passed to the change and delete actions.
     */
    private void showMarkerMenu(Rect rect, final int index, boolean showCursor) {
        if (sheetEventListener != null) {
            Rect absolute;
            Rect local;
            if (rect != null) {
                absolute = new Rect();
                if (getGlobalVisibleRect(absolute)) {
                    local = new Rect(rect);
                    local.offset(absolute.left, absolute.top);
                } else {
                    local = rect;
                }
            } else {
                local = rect;
            }
            sheetEventListener.onMarkerMenuShowEvent(local, showCursor, sheetParams.getDirection(), sheetParams.isNega(), new TopLayerView.OnMarkerMenuClickListener() {
                @Override
                public void onSelectColor(int color) {
                    if (textEventListener != null) {
                        textEventListener.onAddMarker(selectedText[0], selectedRange[0] + sectionOffset, selectedRange[1] + sectionOffset, color);
                    }
                }
                
                @Override
                public void onChangeColor(int color) {
                    if (textEventListener != null) {
                        textEventListener.onChangeMarker(index, color);
                    }
                }
                
                @Override
                public void onDeleteMarker() {
                    if (textEventListener != null) {
                        textEventListener.onDeleteMarker(index);
                    }
                }
            }, true);
        }
    }
    
    /**
     * Opening the magnifier also hides the select menu and the selection indicators so they do not
     * cover the drag point.
     */
    private void showMagnifier(int x, int y) {
        if (topLayerView != null) {
            topLayerView.setMagnifyingPoint(x, y);
            topLayerView.setMagnifyingGlass(true);
        }
        
        // 上の左右移動するメニュー消す
        if (sheetEventListener != null) {
            sheetEventListener.onSelectMenuHideEvent(true);
        }
        // 選択時の印(右左)消す
        topLayerView.hideIndicator();
    }
    
    private void moveMagnifier(int x, int y) {
        if (topLayerView != null) {
            topLayerView.setMagnifyingPoint(x, y);
        }
    }
    
    private void hideMagnifier() {
        if (topLayerView != null) {
            topLayerView.setMagnifyingGlass(false);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        draggingSelection = false;
        hideMagnifier();
        
        switch (keyCode) {
        // Turns pages by screen side, respecting the reading direction.
        case KeyEvent.KEYCODE_DPAD_LEFT:
            sheetController.moveLeftPage();
            break;
        
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            sheetController.moveRightPage();
            break;
            
        // In zoom mode the menu and search keys are consumed here; otherwise they fall through to
        // the default handling.
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
            if (viewState == 7) {
                break;
            }
            // fall through
        default:
            handled = super.onKeyUp(keyCode, event);
            break;
        }
        
        return handled;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only records the new size. The reflow composite notices sizeChanged() and resizes the
        // engine. Before state 5 the request is dropped, and the startup composite uses the
        // recorded size.
        if (w != oldw || h != oldh) {
            viewWidth = w;
            viewHeight = h;
            requestComposite(COMPOSITE_REFLOW);
        }
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            draggingSelection = false;
            hideMagnifier();
        }
    }
    
    /**
     * Distance between the first two pointers in inches, or -1 when pinching is disabled or fewer
     * than two pointers are down. For example, a 320-pixel horizontal gap at 160 dpi gives 2.0.
     */
    private float pinchScale(MotionEvent e) {
        float distance = -1;
        
        if (motionTwoDownEnabled) {
            if (e.getPointerCount() >= 2) {
                // 2つ以上のポインターが接触している場合、2点間距離（インチ）を計測
                float x = TouchDeltas.getDeltaX(e) / dpiX;
                float y = TouchDeltas.getDeltaY(e) / dpiY;
                distance = FloatMath.sqrt(x * x + y * y);
            }
        }
        
        return distance;
    }

    /**
     * At 160 dpi the threshold is about 9.6 pixels.
     */
    private static final float TAP_MOVE_THR = 0.06f; //移動量算定用の閾値（固定値：0.06インチ）
    /**
     * In milliseconds: a fling classified as direction 0 that lasts less than this counts as a tap
     * in the region where it started.
     */
    private static final int SWIPE_FAST_RANGE = 200; 

    /**
     * Handling order: menu dismissal on down, the gesture detector, an active page drag,
     * fast-forward, pinch, selection drag, then grabbing a handle of an existing selection. Each
     * stage that claims the event returns early.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            tapEnabled = true;
            if (sheetEventListener != null) {
                if (sheetEventListener.onSelectMenuHideEvent(true)) {
                    tapEnabled = false;
                }
            }
        }
        // ここでは、フリック、ダブルタップ、ロングプレスの処理
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        
        // スクロール
        if (scrolling) {
            // While dragging a page, lifting the finger or leaving the view's bounds releases the
            // drag, so the animator settles on one side. The event is never passed further.
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (pageAnimator != null) {
                    pageAnimator.releaseDrag();
                }
                scrolling = false;
                break;
            }
            
            // 画面外に出たら中断
            if (event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight()) {
                if (pageAnimator != null) {
                    pageAnimator.releaseDrag();
                }
            }
            return false;
        }
        
        switch (event.getAction()) {
        // Lifting the finger stops the seek loop and fades the fast-forward overlay.
        case MotionEvent.ACTION_UP:
            touchDown = false;
            if (fastForwarding) {
                removeCallbacks(fastForwardRunnable);
                fastForwarding = false;
                fastForwardView.fadeOut();
            }
            break;
            
        case MotionEvent.ACTION_MOVE:
            // Fast-forward starts when the finger that made the second tap of a double tap moves
            // beyond TAP_MOVE_THR, and not while pinching. The first tick is posted right away.
            if (touchDown) {
                if (!fastForwarding && scaledDistance(touchDownX, touchDownY, event.getX(), event.getY(), dpiX, dpiY) > TAP_MOVE_THR && !pinching) {
                    removeCallbacks(fastForwardRunnable);
                    fastForwarding = true;
                    fastForwardSpeed = 0;
                    fastForwardPosition = 0;
                    fastForwardTime = System.currentTimeMillis();
                    
                    fastForwardView.setDirection(sheetParams.getDirection());
                    fastForwardView.setNega(sheetParams.isNega());
                    fastForwardView.setSeek(0, true);
                    int last = (sectionStart >= 0 && sectionEnd >= 0) ? sectionEnd - sectionStart : sheetController.getLastTextPosition();
                    fastForwardView.setProgress(sheetController.getTextPositionTail(), last, sheetController.getPageNumber());
                    fastForwardView.fadeIn();
                    
                    post(fastForwardRunnable);
                    
                    return true;
                }
                // The finger's x sets the seek speed. The left half gives speeds from 1 up to
                // 10^2.5 ≈ 316 sheets/s at the edge, the right half the same backwards, and a band
                // of ±gap around the centre stops. For example, with sw = 1000 and gap = 15, x =
                // 242 gives 10^(2.5 − 2.5 × 242 / 485) ≈ 18 sheets/s.
                if (fastForwarding) {
                    int x = Math.round(event.getX());
                    
                    int sw = sheetWidth;
                    int gap = SheetPainter.applyScale(10);
                    
                    // タッチ位置のスライダー値を算出
                    if (x < 0) {
                        fastForwardSpeed = (float) Math.pow(10.0, 2.5);
                    } else if (x < sw / 2 - gap) {
                        fastForwardSpeed = (float) Math.pow(10.0, 1.5 - x * 2.5 / (sw / 2 - gap) + 1.0);
                    } else if (x > sw) {
                        fastForwardSpeed = -(float) Math.pow(10.0, 2.5);
                    } else if (x > sw / 2 + gap) {
                        fastForwardSpeed = -(float) Math.pow(10.0, (x - sw / 2 - gap) * 2.5 / (sw / 2 - gap) + -1.0 + 1.0);
                    } else {
                        fastForwardSpeed = 0;
                    }
                    
                    // 表示用のノブのYを算出
                    float displaySeek;
                    // The knob offset is log10(|speed|) / 2.5, from 0 to 1, and negative for
                    // forward speed. For example, 316 sheets/s gives −1.0.
                    if (fastForwardSpeed > 0) {
                        displaySeek = -(float) Math.log10(fastForwardSpeed) / 2.5f;
                    } else if (fastForwardSpeed < 0) {
                        displaySeek = (float) Math.log10(-fastForwardSpeed) / 2.5f;
                    } else {
                        displaySeek = 0;
                    }
                    
                    // In direction 0 the sign is flipped, so the left half seeks backwards there.
                    // The overlay's second argument is computed after this flip.
                    if (sheetController.getParams().getDirection() == 0) {
                        fastForwardSpeed *= -1;
                    }
                    fastForwardView.setSeek(displaySeek, fastForwardSpeed >= 0);
                    
                    return true;
                }
            }
            break;
            
        case MotionEvent.ACTION_POINTER_2_DOWN:
            // A second finger starts the pinch preview unless fast-forward or a selection drag is
            // running.
            if (!fastForwarding && !draggingSelection) {
                float scale = pinchScale(event);
                if (scale > 0) {
                    int fontSize = sheetController.getParams().getCharactorSize() / 10;
                    pinching = true;
                    pinchStartFontSize = fontSize;
                    pinchFontSize = fontSize;
                    
                    pinchFontSizeView.setParams(sheetParams);
                    int range[] = new int[2];
                    // When "あ" is not found from the text start, the preview sample falls back to
                    // the sheet's first character code. A first code of 1 is replaced by the
                    // second character's code, and by 1 again if that code is negative.
                    if (meclWrapper.findText("あ", 0, range, false, false, true) < 0) {
                        SheetInfo sheet = currentSheet;
                        if (sheet != null) {
                            int charCode = sheet.getSheetCharCID(0);
                            if (charCode == 1) {
                                charCode = sheet.getSheetCharCID(1);
                                if (charCode < 0) {
                                    charCode = 1;
                                }
                            }
                            pinchFontSizeView.setCharCode(charCode);
                        }
                    }
                    pinchFontSizeView.setSizes(pinchStartFontSize, pinchFontSize, sheetWidth, sheetHeight);
                    pinchFontSizeView.fadeIn();
                    
                    pinchStartDistance = scale;
                }
            }
            return true;
            
        default:
            break;
        }
        
        if (pinching) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                pinching = false;
                pinchFontSizeView.fadeOut();
                break;
                
            case MotionEvent.ACTION_MOVE:
                float scale = pinchScale(event);
                if (scale > 0) {
                    // The size changes by 4 steps per inch of pinch distance and is clamped to the
                    // range 8 to 16. For example, starting at 12 and spreading 0.5 inch further
                    // gives 12 + 2 = 14.
                    int fontSize = (int) ((scale - pinchStartDistance) * 100 / 25) + pinchStartFontSize;
                    
                    if (fontSize > 16) {
                        fontSize = 16;
                    } else if (fontSize < 8) {
                        fontSize = 8;
                    }
                    // Pinching back to the size already applied changes nothing further.
                    if (fontSize == sheetController.getParams().getCharactorSize() / 10) {
                        return true;
                    }
                    // Each new size restarts the 200 ms delay, so fontSizeRunnable applies only
                    // the size held last.
                    if (fontSize != pinchFontSize) {
                        pinchFontSize = fontSize;
                        pinchFontSizeView.setSizes(pinchStartFontSize, pinchFontSize, sheetWidth, sheetHeight);
                        removeCallbacks(fontSizeRunnable);
                        postDelayed(fontSizeRunnable, 200);
                    }
                }
                break;

            default:
                break;
            }
            
            return true;
        }

        // 範囲選択移動中
        if (draggingSelection) {
            // Lifting the finger fixes the selection end at the last point and opens the menu. It
            // opens in magnifier mode when the finger never left the long-press point.
            switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                int posX = (int) event.getX();
                int posY = (int) event.getY();
                draggingSelection = false;
                dragStartPoint = null;
                selectTextAt(posX, posY);
                hideMagnifier();
                if (selectedRects != null && selectedRects.length > 0) {
                    showSelectMenu(selectedRects[selectedRects.length - 1], longPressSelecting);
                }
                return true;
            }
                
            case MotionEvent.ACTION_MOVE: {
                int posX = (int) event.getX();
                int posY = (int) event.getY();
                // Small movement right after the long press is ignored, so the one-character
                // selection survives jitter. Once the finger moves past TAP_MOVE_THR, this becomes
                // a normal drag.
                if (longPressSelecting) {
                    if (dragStartPoint == null) {
                        return true;
                    }
                    if (scaledDistance(dragStartPoint.x, dragStartPoint.y, posX, posY, dpiX, dpiY) <= TAP_MOVE_THR) {
                        return true;
                    }
                    longPressSelecting = false;
                }
                // The magnifier follows the finger only while some text is selected under it.
                selectTextAt(posX, posY);
                if (selectedRects != null) {
                    if (topLayerView.getMagnifyingGlass()) {
                        moveMagnifier(posX, posY);
                    } else {
                        showMagnifier(posX, posY);
                    }
                } else {
                    hideMagnifier();
                }
                return true;
            }
                
            default:
                break;
            }
        } else if (selectedRects != null) {
            //範囲選択済
            switch (event.getAction()) {
            // Starting on either end of an existing selection begins a handle drag. Handles are
            // bands 45 pixels deep, not scaled by density.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int posX = (int) event.getX();
                int posY = (int) event.getY();
                
                boolean drag = false;

                // drag開始か判定（選択範囲の端の上にのっているかを見る）
                if (selectedRects != null) {
                    Rect start = selectedRects[0];
                    Rect end = selectedRects[selectedRects.length - 1];
                    
                    // In vertical layout the handles sit on the top edge of the first rectangle
                    // and the bottom edge of the last. In horizontal layout they sit on the left
                    // edge of the first and the right edge of the last. For example, start.left =
                    // 100 accepts x from 56 to 144.
                    if (sheetParams.getDirection() == 1) {
                        // 縦組みの設定となる
                        if ((start.left <= posX && posX <= start.right && ((start.top - 45) < posY && posY < (start.top + 45)))
                                || (end.left <= posX && posX <= end.right && ((end.bottom - 45) < posY) && posY < (end.bottom + 45))) {
                            drag = true;
                        }
                    } else {
                        // 横組みの設定となる
                        if ((start.left - 45 < posX && posX < start.left + 45 && start.top <= posY && posY <= start.bottom)
                                || (end.right - 45 < posX && posX < end.right + 45 && end.top <= posY && posY <= end.bottom)) {
                            drag = true;
                        }
                    }
                    
                }
                
                if (drag) {
                    draggingSelection = true;
                    longPressSelecting = false;
                    if (topLayerView.getMagnifyingGlass()) {
                        moveMagnifier(posX, posY);
                    } else {
                        updateSelectionAt(posX, posY);
                        showMagnifier(posX, posY);
                    }
                    return true;
                }
                break;
                
            default:
                break;
            }
        }
        
        return result;
    }
    
    /**
     * ダブルタップ時の処理
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }
    
    /**
     * Distance in inches using separate horizontal and vertical densities. For example, 16 pixels
     * across at 160 dpi gives 0.1.
     */
    private static float scaledDistance(float x0, float y0, float x1, float y1, float dpiX, float dpiY) {
        float dx = (x1 - x0) / dpiX;
        float dy = (y1 - y0) / dpiY;
        return FloatMath.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Receives the events of the second tap of a double tap. The down records the point for
     * fast-forward. The up, if no seeking happened, opens an image under the finger in zoom mode,
     * else reports a table cell, else runs the tap region's page action. It returns true only when
     * the up was handled.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        boolean result = true;
        
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDown = true;
            touchDownX = event.getX();
            touchDownY = event.getY();
            break;
        
        case MotionEvent.ACTION_UP:
            touchDown = false;
            if (!fastForwarding) {
                PageItem page = findImageAt(event.getX(), event.getY());
                if (page != null) {
                    clearSelection();
                    showImage(page, 1);
                    return result;
                }
                int row[] = new int [2];
                // row receives the cell's row and column from the engine. The text position passed
                // on is converted to whole-content numbering.
                int cell[] = meclWrapper.getTableTextNoFromPos(currentSheet.getSheetNo(), (int) event.getX(), (int) event.getY(), row);
                if (cell != null) {
                    int textNo = meclWrapper.getTextNoFromPos((int) event.getX(), (int) event.getY());
                    if (sheetEventListener != null) {
                        if (sheetEventListener.onTableEvent(row[0], row[1], textNo + sectionOffset, cell)) {
                            return result;
                        }
                    }
                }
                if (handleTapAction(tapRegion(event))) {
                    return result;
                }
            }
            break;
            
        default:
            break;
        }
        
        return false;
    }
    
    /**
     * シングルタップ時の処理
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // With a selection, a tap inside it reopens the select menu and a tap outside clears it.
        // Either way nothing else, such as a page turn, happens.
        if (selectedRects != null) {
            // 選択範囲内のタップでメニューを表示
            for (int i = 0; i < selectedRects.length; i++) {
                if (selectedRects[i].contains((int) event.getX(), (int) event.getY())) {
                    if (selectedRects != null && selectedRects.length > 0) {
                        showSelectMenu(selectedRects[selectedRects.length - 1], false);
                    }
                    return true;
                }
            }
            clearSelection();

            return true;
        }
        // This tap closed a menu on its down event, so it does nothing more.
        if (!tapEnabled) {
            // シングルタップ無効になっている場合、選択を解除する
            if (selectedRects != null) {
                clearSelection();
            }
            return true;
        }

        // A marker hit opens that marker's menu at the end of its span. Memos are checked only
        // when no marker menu opened.
        if (markers != null && markers.size() > 0) {
            /* マーカー印 */
            int posX = (int) event.getX();
            int posY = (int) event.getY();
            int index = -1;
           
            if (markers != null && markerRects.size() > 0) {
                for (Rect rect : markerRects.keySet()) {
                    if (rect.contains(posX, posY)) {
                        int i = markers.indexOf(markerRects.get(rect));
                        // When rectangles of several markers contain the point, the item with the
                        // highest list index wins. For example, if markers 0 and 2 are hit, index
                        // 2 is chosen.
                        if (index <= i) {
                            index = i;
                        }
                    }
                }
            }

            if (index >= 0) {
                Highlighter marker = markers.get(index);
                Rect[] areas = meclWrapper.getTextRangeArea(marker.getStartPosition() - sectionOffset, marker.getEndPosition() -sectionOffset, null);
                if (areas != null && areas.length > 0) {
                    showMarkerMenu(areas[areas.length - 1], index, true);
                    return true;
                }
            }
        }

        if (memos != null && memos.size() > 0) {
            /* メモ */
            int posX = (int) event.getX();
            int posY = (int) event.getY();
            int index = -1;
           
            if (memos != null && memoRects.size() > 0) {
                for (Rect rect : memoRects.keySet()) {
                    if (rect.contains(posX, posY)) {
                        int i = memos.indexOf(memoRects.get(rect));
                        if (index <= i) {
                            index = i;
                        }
                    }
                }
            }

            if (index >= 0) {
                editMemo(index, true);
                return true;
            }
        }

        // Anchors, corner images and page actions respond only in normal reading state. In zoom
        // state the tap closes the zoom layer instead.
        if (viewState == 5) {
            /* 画像 / ページ送り */
            int tapRegion = tapRegion(event);
            int tapAction = tapActionFor(tapRegion);

            PageItem image = findImageAt(event.getX(), event.getY());
            int vm = -1;
            if (image != null) {
                SheetImgInfo info = image.getImgInfo();
                if (info != null && info.getAnchorID() >= 0) {
                    vm = info.getViewMode();
                }
            }
            // A tap on an anchored inline image (view mode 1) that falls in the outer 20% band,
            // where the region also has a tap action, turns the page instead of following the
            // anchor. For example, with width 1000, x ≤ 200 or x ≥ 800 counts as the band. Every
            // other anchor opens.
            AnchorInfo anchor = getAnchorInfo((int) event.getX(), (int) event.getY());
            if (anchor != null) {
                boolean opening;
                switch (vm) {
                case 1:
                    if (tapAction != 0
                            && ((int) event.getX() <= (getWidth() * 2 / 10)
                            || (int) event.getX() >= (getWidth() * 8 / 10)
                            || (int) event.getY() <= (getHeight() * 2 / 10)
                            || (int) event.getY() >= (getHeight() * 8 / 10))) {
                        opening = false;
                        break;
                    }
                    // fall through
                default:
                    opening = true;
                    break;
                    
                case 2:
                    opening = true;
                    break;
                }
               
                if (opening) {
                    if (sheetEventListener != null) {
                        sheetEventListener.onAnchorEvent(anchor);
                    }
                    return true;
                }
            }
           
            // Region -1 is the centre of the screen and goes to the page touch listener. Region 3,
            // the top-right cell, is kept for image badges and never turns pages.
            if (tapRegion == -1) {
                if (touchPageListener != null) {
                    touchPageListener.onTouchPage(this, (int) event.getX(), (int) event.getY());
                }
            } else if (tapRegion == 3) {
                SheetInfo sheet = currentSheet;
                boolean hasImage = false;
                if (sheet.getRefIndex() >= 0) {
                    hasImage = true;
                } else {
                    int imgCount = sheet.getImgCount();
                    for (int i = 0; i < imgCount; i++) {
                        if (sheet.getImgInfo(i).getViewMode() == 0) {
                            hasImage = true;
                            break;
                        }
                    }
                }

                if (hasImage) {
                    // Only taps in the top-right fifth of the height and beyond 80% of the width
                    // open images. Floating images take priority over the sheet's reference
                    // images.
                    if ((int) event.getX() > getWidth() * 8 / 10 && (int) event.getY() < getHeight() / 5) {
                        if (floatingImages.size() > 0) {
                            showSeparationImages(floatingImages.toArray(new PageItem [floatingImages.size()]), 0);
                        } else {
                            sheet = currentSheet;
                            if (sheet.getRefIndex() >= 0) {
                                String title = sheet.getRefImageTitle();
                                String caption = sheet.getRefImageCaption();
                                int count = sheet.getRefGroupImageCount();
                                // A reference group opens all its images as pages. Otherwise the
                                // single reference image opens on its own.
                                if (count > 0) {
                                    PageItem[] pages = new PageItem [count];
                                    for (int i = 0; i < count; i ++) {
                                        byte[] data = sheet.getRefGroupImageBytes(i);
                                        pages[i] = new PageItem(data, title, caption);
                                    }
                                    showSeparationImages(pages, 0);
                                    return true;
                                }

                                byte[] data = sheet.getRefImageBytes();
                                showImage(new PageItem(data, title, caption), 0);
                            }
                        }
                    }
                }
            } else {
                handleTapAction(tapRegion);
            }
        } else if (viewState == 7) {
            // ズーム状態を解除
            closeZoomMode();
        }

        return true;
    }
    
    /**
     * Looks up the action for a region in the tap table for the current direction. Region -1 or a
     * region past the table's end gives 0, which means no action. handleTapAction treats 1 as next
     * page and 2 as previous.
     */
    private int tapActionFor(int tapRegion) {
        int[] taps;
        if (sheetParams.getDirection() == 1) {
            taps = sheetParams.getVerticalTapArea();
        } else {
            taps = sheetParams.getHorizontalTapArea();
        }
        return (tapRegion != -1) && (tapRegion < taps.length) ? taps[tapRegion] : 0;
    }
    
    private boolean handleTapAction(int tapRegion) {
        int action = tapActionFor(tapRegion);
        switch (action) {
        case 1:
            sheetController.nextPage();
            return true;
            
        case 2:
            sheetController.prevPage();
            return true;
        }
        return false;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    /**
     * フリック時の判定
     */
    @Override
    public boolean onFling(MotionEvent e0, MotionEvent e1, float velocityX, float velocityY) {
        // Flings are ignored during pinch, fast-forward and selection drags. Direction 1 turns to
        // the right page and direction 2 to the left page. A quick direction-0 fling acts as a
        // tap, and any other result leaves the event unconsumed.
        boolean consumed = true;
        
        if (!(e0 == null || e1 == null)) {
            if (!pinching && !fastForwarding && !draggingSelection) {
                //四方の流れを検知する
                switch (SheetPainter.swipeDirection(velocityX, velocityY, e1.getX() - e0.getX(), e1.getY() - e0.getY())) {
                case 0:
                    if (e1.getEventTime() - e0.getEventTime() < SWIPE_FAST_RANGE) {
                        return handleTapAction(tapRegion(e0));
                    }
                    break;
                    
                case 1:
                    sheetController.moveRightPage();
                    return consumed;
                    
                case 2:
                    sheetController.moveLeftPage();
                    return consumed;
                    
                default:
                    break;
                }
                consumed = false;
            } else {
                consumed = false;
            }
        } else {
            consumed = false;
        }
        
        return consumed;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // Ignored while a double-tap finger is down or during a pinch. The long press starts a
        // selection drag; with no selection yet, it anchors at the point and selects that one
        // character, opening the menu in magnifier mode.
        if (!touchDown && !pinching) {
            draggingSelection = true;

            int posX = (int) event.getX();
            int posY = (int) event.getY();

            updateSelectionAt(posX, posY);
            
            if (selectedRects == null) {
                dragStartPoint = new PointF(posX, posY);
                longPressSelecting = true;
                
                if (selectTextAt(posX, posY) && (selectedRects != null) && (selectedRects.length > 0)) {
                    showSelectMenu(selectedRects[selectedRects.length - 1], true);
                }
            }
        }
    }

    /**
     * スクロール時の判定メソッド
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A drag may start only when no composite, animation, page render or pinch is running. The
        // side of the screen where it begins decides the direction. It returns false so
        // onTouchEvent keeps seeing the move events, and its scrolling branch handles release.
        boolean scrollOk = (e1 != null && e2 != null && !pinching && !busy && !animating && !preparingPage);
        
        if (scrollOk && pageAnimator != null) {
            boolean go;
            // In vertical layout, a drag from the left half turns forward (unless this is the last
            // page) and a drag from the right half turns back (only past sheet 1). Horizontal
            // layout swaps the halves.
            if (sheetParams.getDirection() == 1) {
                if (e1.getX() < (getWidth() / 2)) {
                    go = !currentSheet.isLastPage();
                } else {
                    go = pageNumber > 1;
                }
            } else {
                if (e1.getX() < (getWidth() / 2)) {
                    go = pageNumber > 1;
                } else {
                    go = !currentSheet.isLastPage();
                }
            }

            if (go) {
                if (!scrolling) {
                    // The drag takes hold only if it begins on the page area the animator reports,
                    // and the selection and menus are cleared first.
                    if (pageAnimator.isPointInPage(e1.getX(), e1.getY())) {
                        clearSelectionAndMenus();
                        scrolling = true;
                    }
                }
                if (scrolling) {
                    pageAnimator.dragTo(e2.getX(), e2.getY());
                }
            }
        }
        return false;
    }
    
    @Override
    public void onShowPress(MotionEvent event) {
    }
    
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
    
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Only clearly horizontal trackball motion counts, and at most one page turns per 500
            // ms of event time.
            if (event.getEventTime() - lastTrackballTime > 500) {
                float tx = event.getX();
                float ty = event.getY();
                int key = 0;
                if (Math.abs(ty) < Math.abs(tx)) {
                    if (tx < 0) {
                        key = KeyEvent.KEYCODE_DPAD_LEFT;
                    } else if (tx > 0) {
                        key = KeyEvent.KEYCODE_DPAD_RIGHT;
                    }
                }
                switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    sheetController.moveLeftPage();
                    lastTrackballTime = event.getEventTime();
                    break;
                    
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    sheetController.moveRightPage();
                    lastTrackballTime = event.getEventTime();
                    break;
                }
            }
            break;
        }
        return true;
    }
    
    /**
     * Splits the view into a 4 × 4 grid of quarters. The top row is regions 0 to 3, the middle
     * rows use only their outer cells (4/5 and 6/7), the bottom row is 8 to 11, and inner middle
     * cells return -1. For example, at 800 × 1200, (700,100) gives 3, (100,500) gives 4, (400,700)
     * gives -1 and (300,1000) gives 9.
     */
    private int tapRegion(MotionEvent event) {
        int region;
        
        if ((int) event.getX() < getWidth() / 4) region = 0;
        else if ((int) event.getX() < getWidth() / 2) region = 1;
        else if ((int) event.getX() < getWidth() * 3 / 4) region = 2;
        else
                region = 3;
        
        if ((int) event.getY() >= getHeight() / 4) {
            if ((int) event.getY() < getHeight() / 2) {
                switch (region) {
                case 0:
                    region = 4;
                    break;
                    
                case 3:
                    region = 5;
                    break;
                    
                default:
                    region = -1;
                    break;
                }
            }
            else {
                if ((int) event.getY() < getHeight() * 3 / 4) {
                    switch (region) {
                    case 0:
                        region = 6;
                        break;
                        
                    case 3:
                        region = 7;
                        break;
                        
                    default:
                        region = -1;
                        break;
                    }
                }
                else {
                    switch (region) {
                    case 1:
                        region = 9;
                        break;
                        
                    case 2:
                        region = 10;
                        break;
                        
                    case 3:
                        region = 11;
                        break;
                        
                    default:
                        region = 8;
                        break;
                    }
                }
            }
        }
        
        return region;
    }
    
    /**
     * Floating images (view mode 0) open from the corner badge, and inline images (view mode 1)
     * are drawn from this cache. View-mode 2 images are read straight from the sheet wherever they
     * are needed.
     */
    private void updateSheetImages(SheetInfo sheet) {
        inlineImages.clear();
        floatingImages.clear();
        
        if (sheet != null) {
            int imgCount = sheet.getImgCount();
            for (int i = 0; i < imgCount; i ++) {
                SheetImgInfo info = sheet.getImgInfo(i);
                switch (info.getViewMode()) {
                case 0:
                    floatingImages.add(new PageItem(info));
                    break;
                    
                case 1:
                    inlineImages.add(new PageItem(info));
                    break;
                }
            }
        }
    }
    
    /**
     * True while requested parameters would change the layout, or while the view size differs from
     * the size last composed.
     */
    private boolean needsRecomposition() {
        return sheetParams.isReComposition(requestedParams) || sizeChanged();
    }
    
    private boolean sizeChanged() {
        return (sheetWidth != viewWidth || sheetHeight != viewHeight);
    }
    
    private String readSelectedText(int[] range) {
        if (selectedRects == null) {
            return null;
        }
        
        // Copies the ordered range only into an array large enough to hold it, and returns null
        // when nothing is selected.
        if (range != null && range.length >= selectedRange.length) {
            for (int i = 0; i < selectedRange.length; i ++) {
                range[i] = selectedRange[i];
            }
        }
        
        return new String(selectedText[0]);
    }
    
    /**
     * The shown page comes from the "next" slot. The copy is RGB_565, and the result is null
     * before the first render.
     */
    public Bitmap getCurrentPageImage() {
        Bitmap bitmap = sheetBuffers.nextBitmap();
        return (bitmap != null) ? bitmap.copy(Bitmap.Config.RGB_565, false) : null;
    }
    
    public void jumpByTextPosition(int position) {
        jumpTextPosition = position;
        requestComposite(COMPOSITE_BY_TEXT_NO);
    }
    
    /**
     * If the target is on the sheet already shown, the range is selected at once. While another
     * pending selection waits, it is replaced instead. Otherwise the range waits in pendingSelect
     * until the jump composite has put its sheet on screen.
     */
    public void jumpByTextPositionAndSelect(int startPosition, int endPosition) {
        jumpTextPosition = startPosition;
        if (jumpTextPosition >= sheetController.getTextPositionHead() && jumpTextPosition <= sheetController.getTextPositionTail()) {
            if ((pendingSelectStart != -1) && (pendingSelectEnd != -1)) {
                pendingSelectStart = startPosition;
                pendingSelectEnd = endPosition;
            } else {
                clearSelection();
                selectionStart = startPosition;
                selectTextRange(endPosition, true);
            }
        } else {
            pendingSelectStart = startPosition;
            pendingSelectEnd = endPosition;
            requestComposite(COMPOSITE_BY_TEXT_NO);
        }
    }
    
    public void setReadAloudController(ReadAloudController controller) {
        readAloudController = controller;
    }
    
    /**
     * Composes around the end of the range, so the position being read is on screen.
     */
    public void jumpByTextPositionAndSelectReadAloud(int startPosition, int endPosition) {
        jumpTextPosition = endPosition;
        requestComposite(COMPOSITE_BY_TEXT_NO);
    }
    
    /**
     * Acts only on a change. A valid range redraws the shown page in place and jumps ahead when
     * its end lies on a later sheet than pageNumber. A negative range forces a reflow, which
     * clears the drawn highlight. The result is always 0.
     */
    public int selectReadAloudText(int startPosition, int endPosition) {
        int result = 0;
        
        if (readAloudRange[0] != startPosition || readAloudRange[1] != endPosition) {
            readAloudRange[0] = startPosition;
            readAloudRange[1] = endPosition;
            
            if (startPosition >= 0 && endPosition >= 0) {
                renderPendingPage();
                
                int nextSheet = meclWrapper.getSheetNoFromTextNo(endPosition);
                if (pageNumber < nextSheet) {
                    jumpByTextPositionAndSelectReadAloud(startPosition, endPosition);
                }
            } else {
                forceRecomposition();
            }
        }

        return result;
    }
    
    /**
     * Advances the end in steps of 2 positions until the engine returns an area for the range, and
     * repeats this length − 1 times. If the scan passes textEnd, startPosition is returned. A
     * textEnd before the start is replaced by start + 1000. For example, length 3 returns at least
     * start + 4.
     */
    public int getTextPositionFromTextLength(int startPosition, int length, int textEnd) {
        if (textEnd < startPosition) {
            // 終了位置が開始位置より前の場合、開始位置から1000文字のところを終了位置とする
            textEnd = startPosition + 1000;
        }
        int currentOffset = 0;
        for (int i = 1; i < length; i ++) {
            currentOffset += 2;
            for (; meclWrapper.getTextRangeArea(startPosition, startPosition + currentOffset, null) == null; currentOffset += 2) {
                if (startPosition + currentOffset > textEnd) {
                    return startPosition;
                }
            }
        }
        return startPosition + currentOffset;
    }
    
    /**
     * 0 when no engine is set; otherwise the content size that the page indicator and fast-forward
     * overlay use as their total.
     */
    private int contentLastTextPosition() {
        return (meclWrapper == null) ? 0 : meclWrapper.getViewerInfo().getContentSize(contentId);
    }
    
    public int getLastPageNumber() {
        int textNo = currentSheet.getTopTextNo();
        SheetInfo lastSheet;
        synchronized (meclWrapper) {
            // Composing with -1 moves the engine away from the current sheet. It is recomposed at
            // its top text position so that hit-testing and drawing match the screen again.
            lastSheet = meclWrapper.compositeBySheetNo(-1);
            currentSheet = meclWrapper.compositeByTextNo(textNo);
        }
        
        return lastSheet.getSheetNo();
    }
    
    /**
     * Null while a composite is running, because the engine's layout may be between sheets.
     */
    public AnchorInfo getAnchorInfo(int x, int y) {
        return busy ? null : meclWrapper.getAnchorInfo(x, y);
    }
    
    /**
     * Markers and memos need a full refresh, not a silent one, so that the neighbouring pages are
     * re-rendered with them too.
     */
    public void setMarker(ArrayList<Highlighter> list) {
        markers = list;
        markerRects.clear();
        clearSelection();
        requestRefresh(false, null);
    }

    /**
     * Clears markers and the selection and only invalidates the view, so the page bitmaps are not
     * re-rendered here.
     */
    public void resetAllMarkers() {
        markers = null;
        markerRects.clear();
        clearSelection();
        postInvalidate();
    }

    public void setMemo(ArrayList<Memo> list) {
        memos = list;
        memoRects.clear();
        clearSelection();
        requestRefresh(false, null);
    }
    
    public void resetAllMemos() {
        memos = null;
        memoRects.clear();
        clearSelection();
        postInvalidate();
    }
    
    public void setOnPageReflowedListener(OnPageReflowedListener listener) {
        pageReflowedListener = listener;
    }
    
    public void setOnPageUpdatedListener(OnPageUpdatedListener listener) {
        pageUpdatedListener = listener;
    }
    
    public OnPageUpdatedListener getOnPageUpdatedListener() {
        return pageUpdatedListener;
    }
    
    public void setOnSheetEventListener(OnSheetEventListener listener) {
        sheetEventListener = listener;
    }
    
    public void setOnTextEventListener(OnTextEventListener listener) {
        textEventListener = listener;
    }
    
    public void setOnTouchPageListener(OnTouchPageListener listener) {
        touchPageListener = listener;
    }
    
    public void setOnPreDrawListener(OnPreDrawListener listener) {
        preDrawListener = listener;
    }
    
    public ISheetController getController() {
        return sheetController;
    }
    
    private void applyParams(SheetParams params) {
        // Equal parameters do nothing. The page effect and tap areas apply at once. A difference
        // that affects layout becomes the request for a reflow; otherwise the requested parameters
        // are reset to the current ones and listeners are told right away.
        if (!sheetParams.equals(params)) {
            sheetParams.setPageEffect(params.getPageEffect());
            sheetParams.setVerticalTapArea(params.getVerticalTapArea());
            sheetParams.setHorizontalTapArea(params.getHorizontalTapArea());
            
            applyPageEffect(params);
            
            if (sheetParams.isReComposition(params)) {
                requestedParams.set(params);
                requestComposite(COMPOSITE_REFLOW);
            } else {
                requestedParams.set(sheetParams);
                notifyParamsUpdated(sheetParams);
            }
        }
    }

    /**
     * The next reflow must run even with unchanged parameters, for example to clear a read-aloud
     * highlight.
     */
    private void forceRecomposition() {
        pendingForceUpdate = true;
        requestComposite(COMPOSITE_REFLOW);
    }
    
    /**
     * With the same effect and an existing animator, only its direction, colour inversion flag and
     * spread looping are updated. A different effect swaps the animator: effect 3 uses the curl
     * layout, and every other effect uses the simple animator in that mode.
     */
    private void applyPageEffect(SheetParams params) {
        int effect = params.getPageEffect();
        if (pageAnimator != null && pageEffect == effect) {
            pageAnimator.setPageIndex(params.getDirection());
            pageAnimator.setInteractive(params.isNega());
            SheetInfo sheet = currentSheet;
            if (sheet != null) {
                pageAnimator.setLooped(sheet.isMihiraki());
            }
        } else {
            pageEffect = effect;
            
            ViewGroup pageView;
            
            if (effect == 3) {
                if (simpleAnimator != null) {
                    removeView(simpleAnimator);
                    simpleAnimator = null;
                }

                if (pageFlipView == null) {
                    pageFlipView = new CurlPageLayout(getContext(), params.getDirection());
                    pageFlipView.setOnTouchListener(internalTouchListener);
                }
                pageView = pageFlipView;
                pageAnimator = pageFlipView;
            } else {
                if (pageFlipView != null) {
                    removeView(pageFlipView);
                    pageFlipView = null;
                }
                
                if (simpleAnimator == null) {
                    simpleAnimator = new SimpleAnimator(getContext());
                    simpleAnimator.setOnTouchListener(internalTouchListener);
                }
                simpleAnimator.setAnimationMode(pageEffect);
                
                pageView = simpleAnimator;
                pageAnimator = simpleAnimator;
            }
            
            pageAnimator.setPageIndex(params.getDirection());
            pageAnimator.setInteractive(params.isNega());
            pageAnimator.setAnimationListener(pageAnimationListener);
            
            SheetInfo sheet = currentSheet;
            if (sheet != null) {
                pageAnimator.setLooped(sheet.isMihiraki());
            }
            // A newly installed animator gets the bitmaps already rendered: the shown page as its
            // back page (and its first update is then skipped), the following page unless this is
            // the last sheet, the preceding page past sheet 1, and the background. It goes in at
            // index 0, below every overlay.
            if (indexOfChild(pageView) == -1) {
                if (sheetBuffers.nextBitmap() != null) {
                    skipPageUpdate = true;
                    pageAnimator.setBackPageBitmap(sheetBuffers.nextBitmap());
                }

                Bitmap nextBitmap = (sheet != null && !sheet.isLastPage()) ? sheetBuffers.prevBitmap() : null;
                pageAnimator.setFrontPageBitmap(nextBitmap);
                nextBitmap = (sheet != null && sheet.getSheetNo() > 1) ? sheetBuffers.spareBitmap() : null;
                pageAnimator.setNextPageBitmap(nextBitmap);
                pageAnimator.setPrevPageBitmap(SheetPainter.getBackground());
                
                removeView(pageFlipView);
                removeView(simpleAnimator);
                addView(pageView, 0);
            }
        }
    }
    
    /**
     * The listener is also stored so that touches on the animator views are offered to it first.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
        externalTouchListener = listener;
    }
    
    private void notifyParamsUpdated(SheetParams params) {
        ISheetController sheetController = getController();
        for (ISheetController.OnParamsUpdatedListener listener : paramsListeners) {
            listener.onParamsUpdated(sheetController, params);
        }
        
        // The caption layer is refreshed under the engine lock, as in onUpdatePageImpl.
        synchronized (meclWrapper) {
            sheetBitmapView.setSheet(currentSheet, sheetParams.isNega());
            sheetBitmapView.show();
        }
    }
    
    /**
     * Recycles the shared background so its memory is freed right away. The next draw will decode
     * it again.
     */
    public void release() {
        Bitmap backgroundImage = SheetPainter.getBackground();
        if (backgroundImage != null) {
            SheetPainter.setBackground(null);
            backgroundImage.recycle();
        }
    }

    @Override
    public void finalize() {
    }
    
    public int getReservedCompositionTextPos() {
        return reservedTextPos;
    }

    public boolean isCompositingByPageSelector() {
        return compositingByPageSelector;
    }
    
    /**
     * After composition, a full page change is started only if nothing else is running by then.
     */
    private void requestComposite(final int kind) {
        scheduleComposite(kind, new Runnable() {
            @Override
            public void run() {
                if (meclWrapper.isEnabled() && !busy && pageAnimator != null && !animating) {
                    animating = true;
                    pageAnimator.changePage();
                }
            }
        });
    }
    
    /**
     * Runs on the UI thread. Requests made during an animation or composite are dropped, except
     * that a text jump keeps the latest position in reservedTextPos. busy is set before the worker
     * starts, so a second call cannot start a parallel composite.
     */
    private void scheduleComposite(final int kind, final Runnable callback) {
        if (viewState != 5) {
            return;
        }
        
        if (animating) {
            if (kind == COMPOSITE_BY_TEXT_NO) {
                reservedTextPos = jumpTextPosition;
            }
            return;
        }
        if (busy) {
            if (kind == COMPOSITE_BY_TEXT_NO) {
                reservedTextPos = jumpTextPosition;
            }
            return;
        }
        busy = true;
        
        if (kind == COMPOSITE_BY_TEXT_NO) {
            compositingByPageSelector = true;
        }
        // Any selection belongs to the old layout, so it and its menus are cleared before the
        // sheet changes.
        clearSelectionAndMenus();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (meclWrapper.isEnabled()) {
                    composite(kind, callback);
                }
            }
        }).start();
    }
    
    /**
     * Runs on the worker thread. A reflow with no changes only clears busy and does not run the
     * callback. Otherwise the requested parameters are applied, the engine is resized if needed,
     * the sheet is composed under the engine lock, and it is rendered on the UI thread before busy
     * clears and the callback runs.
     */
    private void composite(int kind, final Runnable callback) {
        if (kind == COMPOSITE_REFLOW && !needsRecomposition() && !hasReadAloudChange() && !pendingForceUpdate) {
            busy = false;
        } else {
            pendingForceUpdate = false;
            sheetParams.set(requestedParams);

            // The new page will be drawn with the current read-aloud range, so it is marked as
            // drawn here.
            copyReadAloudRange();

            if (sizeChanged()) {
                sheetWidth = viewWidth;
                sheetHeight = viewHeight;
                meclWrapper.updateDisplaySize(sheetWidth, sheetHeight);
            }
            
            meclWrapper.setDisableMihiraki(sheetParams.getDisableMihiraki());
            SheetPainter.applySheetParams(sheetParams, bookform);

            meclWrapper.updateBookform(bookform);
        
            SheetInfo newSheet;
            synchronized (meclWrapper) {
            switch (kind) {
            case COMPOSITE_BY_TEXT_NO:
            case COMPOSITE_REFLOW:
                newSheet = meclWrapper.compositeByTextNo(jumpTextPosition);
                break;
                
            default:
                newSheet = meclWrapper.compositeBySheetNo(pageNumber);
                break;
            }
            setCurrentSheet(newSheet);
            updateSheetImages(newSheet);
            }
            
            if (pageAnimator != null) {
                pageAnimator.setLooped(newSheet.isMihiraki());
            }
            
            // Recorded for onUpdatePageImpl, which chooses page-changed or reflowed notifications
            // from it.
            updateKind = kind;
            
            prepareCurrentPage(new Runnable() {
                @Override
                public void run() {
                    busy = false;
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }
    }

    /**
     * A null sheet leaves all state unchanged. Otherwise the jump position becomes the sheet's
     * midpoint, for example 149 for positions 100 to 199, and the hit rectangles for markers and
     * memos are rebuilt for this sheet.
     */
    private void setCurrentSheet(SheetInfo newSheet) {
        if (newSheet != null) {
            currentSheet = newSheet;
            jumpTextPosition = (newSheet.getTopTextNo() + newSheet.getLastTextNo()) / 2;
            pageNumber = newSheet.getSheetNo();
            
            markerRects.clear();
            if (markers != null) {
                for (Highlighter item : markers) {
                    Rect[] areas = meclWrapper.getTextRangeArea(item.getStartPosition() - sectionOffset, item.getEndPosition() -sectionOffset, null);
                    if (areas != null) {
                        for (int i = 0; i < areas.length; i ++) {
                            markerRects.put(areas[i], item);
                        }
                    }
                }
            }
                    
            memoRects.clear();
            if (memos != null) {
                for (Memo item : memos) {
                    Rect[] areas = meclWrapper.getTextRangeArea(item.getStartPosition() - sectionOffset, item.getEndPosition() -sectionOffset, null);
                    if (areas != null) {
                        for (int i = 0; i < areas.length; i ++) {
                            memoRects.put(areas[i], item);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A step of ±1 composes the neighbouring sheet by number and refreshes the image lists. A step
     * of 0 keeps currentSheet but still runs setCurrentSheet.
     */
    private void seekSheet(int verticalDelta) {
        SheetInfo newSheet;
        if (verticalDelta != 0) {
            int pageNo = currentSheet.getSheetNo();
            newSheet = meclWrapper.compositeBySheetNo(pageNo + verticalDelta);
            updateSheetImages(newSheet);
        } else {
            newSheet = currentSheet;
        }
        
        setCurrentSheet(newSheet);
    }
    
    private boolean movePage(int delta) {
        boolean moved;
        // Forward moves stop at the last sheet and backward moves at sheet 1. A move is allowed
        // when nothing is running, or during a drag, where it completes the drag.
        if (delta != 0 && (delta <= 0 || !currentSheet.isLastPage()) && (delta >= 0 || pageNumber > 1)) {
            if ((pageAnimator != null && !animating && !preparingPage && !busy) || scrolling) {
                clearSelectionAndMenus();
                
                // The target is the shown sheet ± 1. The turn happens only if that neighbour has
                // already been pre-rendered. For example, with sheet 5 shown, a forward move needs
                // sheet 6 in the "prev" slot; otherwise it returns false, although pageNumber
                // already holds the target.
                SheetInfo shownSheet = sheetBuffers.nextSheet();
                if (shownSheet != null) {
                    int sheetNo = shownSheet.getSheetNo();
                    if (delta > 0) {
                        sheetNo++;
                    } else {
                        sheetNo--;
                    }
                    pageNumber = sheetNo;
                    if (delta > 0) {
                        SheetInfo nextSheet = sheetBuffers.prevSheet();
                        if (nextSheet != null && nextSheet.getSheetNo() == pageNumber) {
                            pageAnimator.turnNext();
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else {
                        SheetInfo prevSheet = sheetBuffers.spareSheet();
                        if (prevSheet != null && prevSheet.getSheetNo() == pageNumber) {
                            pageAnimator.turnPrevious();
                            moved = true;
                        } else {
                            moved = false;
                        }
                    }
                } else {
                    moved = false;
                }
                
                // The caption and bitmap changer are hidden as soon as the turn starts;
                // onEndEffect shows them again.
                if (moved) {
                    animating = true;
                    if (sheetBitmapView != null) {
                        sheetBitmapView.hide();
                    }
                    if (topLayerView != null) {
                        topLayerView.setBitmapChangerVisibility(View.INVISIBLE);
                    }
                }
            } else {
                moved = false;
            }

            // A drag always ends here, and if the page did not turn, the animator is told to let
            // go.
            if (scrolling) {
                if (!moved && pageAnimator != null) {
                    pageAnimator.releaseDrag();
                }
                scrolling = false;
            }
        } else {
            moved = false;
        }
        return moved;
    }
    
    private void clearSelectionAndMenus() {
        selectionStart = -1;
        selectionEnd = -1;
        draggingSelection = false;
        hideMagnifier();
        // While a selection waits for a jump, its highlight stays visible without rectangles;
        // otherwise the selection is cleared.
        if ((pendingSelectStart != -1) && (pendingSelectEnd != -1)) {
            selectionView.setHighlight(pendingSelectStart, pendingSelectEnd, null,
                    sheetWidth, sheetHeight, currentSheet, selectionView.isHighlighted());
        } else {
            clearSelection();
        }

        // Any video playing in the web layout is stopped before the page changes.
        if (indexOfChild(webLayout) != -1) {
            post(new Runnable() {
                @Override
                public void run() {
                    webLayout.stopVideo();
                }
            });
        }
        
        if (sheetEventListener != null) {
            sheetEventListener.onSelectMenuHideEvent(true);
        }
        topLayerView.hideIndicator();
    }
    
    /*
     * 現在のページを描画する
     */
    private void prepareCurrentPage(final Runnable callback) {
        // Renders currentSheet into the scratch slot, then swaps it into the shown slot so the old
        // shown bitmap becomes the next scratch. Sheets with web pages get loading placeholders
        // drawn over them. The callback is posted instead of run directly.
        preparingPage = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!meclWrapper.isEnabled()) {
                    return;
                }
                SheetInfo sheet = currentSheet;
                Bitmap prepareBitmap = renderSheet(sheetBuffers.currentBitmap(), sheet, true);
                int webPageCount = currentSheet.getWPageCount();
                if (webPageCount == 0) {
                    sheetBuffers.setCurrent(prepareBitmap, sheet);
                    sheetBuffers.swapWithNext();
                    if (pageAnimator != null) {
                        pageAnimator.setPageBitmap(prepareBitmap);
                    }
                } else {
                    // Loadingの画像を表示
                    Bitmap loadingBitmap = drawWebPageLoading(prepareBitmap, sheet, webPageCount);
                    sheetBuffers.setCurrent(loadingBitmap, sheet);
                    sheetBuffers.swapWithNext();
                    if (pageAnimator != null) {
                        pageAnimator.setPageBitmap(loadingBitmap);
                    }
                }
                preparingPage = false;
                
                if (callback != null) {
                    post(callback);
                }
            }
        });
    }
    
    /*
     * 次ページの準備
     */
    private void prepareNextPage(final Runnable callback) {
        // Renders the following sheet into the scratch slot, and rotateToPrev makes it the "prev"
        // slot the animator turns to. Composing it moves the engine, so currentSheet is recomposed
        // afterwards. On the last sheet the animator is given no front page.
        if (busy) {
            return;
        }
        
        preparingPage = true;
        
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap loadingBitmap = null;
                int webPageCount = 0;
                if (!meclWrapper.isEnabled()) {
                    return;
                }
                // A composite began after this was queued, so its own render takes over. Only the
                // flag is cleared, and the callback still runs.
                if (busy) {
                    preparingPage = false;
                    if (callback != null) {
                        post(callback);
                    }
                } else {  
                    SheetInfo oldSheet = currentSheet;
                    if (oldSheet != null) {
                        Bitmap newBackImage;
                        if (!oldSheet.isLastPage()) {
                            synchronized (meclWrapper) {
                                int pageNo = oldSheet.getSheetNo();
                                SheetInfo nextSheet = meclWrapper.compositeBySheetNo(pageNo + 1);
                                
                                newBackImage = renderSheet(sheetBuffers.currentBitmap(), nextSheet, false);
                                webPageCount = nextSheet.getWPageCount();
                                if (webPageCount == 0) {
                                    sheetBuffers.setCurrent(newBackImage, nextSheet);
                                } else {
                                    loadingBitmap = drawWebPageLoading(newBackImage, nextSheet, webPageCount);
                                    sheetBuffers.setCurrent(loadingBitmap, nextSheet);
                                }
                                sheetBuffers.rotateToPrev();
                                // The result is a new sheet object for the same sheet, which keeps
                                // hit-testing and drawing on the sheet on screen.
                                currentSheet = meclWrapper.compositeBySheetNo(pageNo);
                            }
                        } else {
                            newBackImage = null;
                        }
                    
                        if (pageAnimator != null) {
                            if (webPageCount == 0) {
                                pageAnimator.setFrontPageBitmap(newBackImage);
                            } else {
                                pageAnimator.setFrontPageBitmap(loadingBitmap);
                            }
                        }
                        
                        preparingPage = false;
                        if (callback != null) {
                            post(callback);
                        }
                    }
                }
            }
        });
    }

    /*
     * 前ページの準備
     */
    final void preparePreviousPage() {
        // Mirrors prepareNextPage for the preceding sheet, using the spare slot. At sheet 1 the
        // animator is given no preceding page.
        if (busy) {
            return;
        }
        
        preparingPage = true;
        
        post(new Runnable() {
            @Override
            public void run() {
                Bitmap loadingBitmap = null;
                int webPageCount = 0;
                if (!meclWrapper.isEnabled()) {
                    return;
                }
                if (busy) {
                    preparingPage = false;
                } else {
                    SheetInfo oldSheet = currentSheet;
                    if (oldSheet != null) {
                        int pageNo = oldSheet.getSheetNo();
                        Bitmap newBackImage;
                        if (pageNo > 1) { 
                            synchronized (meclWrapper) {
                                SheetInfo prevSheet = meclWrapper.compositeBySheetNo(pageNo - 1);
                                
                                newBackImage = renderSheet(sheetBuffers.currentBitmap(), prevSheet, false);
                                webPageCount = prevSheet.getWPageCount();
                                if (webPageCount == 0) {
                                    sheetBuffers.setCurrent(newBackImage, prevSheet);
                                } else {
                                    loadingBitmap = drawWebPageLoading(newBackImage, prevSheet, webPageCount);
                                    sheetBuffers.setCurrent(loadingBitmap, prevSheet);
                                }
                                sheetBuffers.rotateSpare();
                                currentSheet = meclWrapper.compositeBySheetNo(pageNo);
                            }
                        } else {
                            newBackImage = null;
                        }
                    
                        if (pageAnimator != null) {
                            if (webPageCount == 0) {
                                pageAnimator.setNextPageBitmap(newBackImage);
                            } else {
                                pageAnimator.setNextPageBitmap(loadingBitmap);
                            }
                        }
                        
                        preparingPage = false;
                    }
                }
            }
        });
    }
    
    /*
     * ウェブページの位置にLoadingの画像を描画する
     */
    private Bitmap drawWebPageLoading(Bitmap bitmap, SheetInfo sheet, int webPageCount) {
        // Draws on the given bitmap in place and returns it. The loading image is decoded for each
        // call and recycled before returning.
        Canvas webCanvas = new Canvas(bitmap);
        Bitmap b = BitmapFactory.decodeResource(getResources(), (sheetParams.isNega() ? R.drawable.mor_wpageloading_nega : R.drawable.mor_wpageloading));
        for (int i = 0; i < webPageCount; i++) {
            SheetWPageInfo info = sheet.getWPageInfo(i);
            String page2 = info.getWPageFileName2();

            // Without a second file name, a page gets a placeholder only if its "_android" variant
            // exists under the content's Html directory. For example, "page.html" becomes
            // "page_android.html". Names without a dot are skipped.
            if (page2 == null || page2.length() == 0) {
                // Android用のファイル（xxx_android.ext）がなければ描画しない
                String fileName = info.getWPageFileName();
                int dot = fileName.lastIndexOf(".");
                if (dot == -1) {
                    continue;
                }
                String androidName = fileName.substring(0, dot) + "_android" + fileName.substring(dot);
                StringBuilder pageB = new StringBuilder();
                pageB.append(meclWrapper.getExtraDir(getContext())).append("/Temporary/").append(meclWrapper.getViewerInfo().getContentDir(contentId)).append("/Html/").append(androidName);
                if (!new File(pageB.toString()).exists()) {
                    continue;
                }
            }

            // 配置方法の実装
            switch (info.getPlaceWPage()) {
                // Placement 1 centres the image in the left half and 2 in the right half; any
                // other value centres it on the whole sheet. For example, with width 1000 and an
                // image 100 wide, x is 200, 700 or 450.
                case 1:
                    // 左ページ
                    webCanvas.drawBitmap(b, (sheetWidth - b.getWidth() * 2) / 4, (sheetHeight - b.getHeight()) / 2, null);
                    break;
                case 2:
                    // 右ページ
                    webCanvas.drawBitmap(b, sheetWidth / 2 + (sheetWidth - b.getWidth() * 2) / 4, (sheetHeight - b.getHeight()) / 2, null);
                    break;
                default:
                    // 見ひらきの場合
                    webCanvas.drawBitmap(b, (sheetWidth - b.getWidth()) / 2, (sheetHeight - b.getHeight()) / 2, null);
                    break;
            }
        }
        
        b.recycle();
        return bitmap;
    }

    /*
     * ページを描画する
     * 描画ページの背景画像生成用
     */
    private Bitmap renderSheet(Bitmap renderedPage, SheetInfo sheet, boolean postV) {
        // Reuses the given bitmap only when its size matches the sheet; otherwise a new one is
        // made. A null sheet returns the bitmap untouched.
        if(sheet != null) {
            if(renderedPage == null || renderedPage.getWidth() != sheetWidth || renderedPage.getHeight() != sheetHeight) {
                // Over 800,000 pixels (for example 1280 × 800 = 1,024,000), RGB_565 is used.
                // Low-memory and popup views use ARGB_4444. Otherwise ARGB_8888 is tried, and if
                // memory runs out it falls back to ARGB_4444 and marks memory as low for later
                // pages.
                if ((sheetWidth * sheetHeight) > 800000) {
                    // 画像サイズが大きい場合はRGB_565で作成
                    renderedPage = Bitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.RGB_565);
                } else {
                    if (SheetPainter.isLowMemory() || popup) {
                        renderedPage = Bitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.ARGB_4444);
                    } else {
                        try{
                            renderedPage = Bitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.ARGB_8888);
                        } catch(OutOfMemoryError e){
                            renderedPage = Bitmap.createBitmap(sheetWidth, sheetHeight, Bitmap.Config.ARGB_4444);
                            SheetPainter.markLowMemory();
                        }
                    }
                }
            }
            
            // The engine lock is taken before the bitmap lock, in the same order as
            // renderPendingPage. The last argument selects the cached inline-image list.
            synchronized (meclWrapper) {
                synchronized (renderedPage) {
                    Canvas canvas = new Canvas(renderedPage);
                    drawSheet(canvas, sheet, sheetWidth, sheetHeight, 0, 0, 256, postV);
                }
            }
        }
        return renderedPage;
    }

    /**
     * The offset is set only when both bounds are valid; otherwise positions are whole-content and
     * the offset is 0.
     */
    public void setSectionRange(int start, int end) {
        sectionStart = start;
        sectionEnd = end;
        
        if (sectionStart >= 0 && sectionEnd >= 0) {
            sectionOffset = sectionStart;
        } else {
            sectionOffset = 0;
        }
    }

    public int getSectionRangeStart() {
        return sectionStart;
    }

    public int getSectionRangeEnd() {
        return sectionEnd;
    }
    
    /**
     * Four bitmap and sheet slots addressed by role indices. Rotations swap the indices, not the
     * bitmaps, so bitmaps are reused as scratch space. Every method is synchronized because
     * renderPendingPage reads the shown slot from a worker thread.
     */
    final class PageBuffer {
        private Bitmap[] bitmaps = new Bitmap [4];
        private SheetInfo[] sheets = new SheetInfo [4];
        
        private int currentIndex = 0;
        private int nextIndex = 1;
        private int prevIndex = 2;
        private int spareIndex = 3;
        
        public final synchronized Bitmap currentBitmap() {
            return bitmaps[currentIndex];
        }
        
        public final synchronized void setCurrent(Bitmap b, SheetInfo s) {
            bitmaps[currentIndex] = b;
            sheets[currentIndex] = s;
        }
        
        public final synchronized Bitmap nextBitmap() {
            return bitmaps[nextIndex];
        }
        
        public final synchronized SheetInfo nextSheet() {
            return sheets[nextIndex];
        }
        
        /**
         * The freshly rendered scratch slot becomes the shown slot.
         */
        public final synchronized void swapWithNext() {
            int tmp = nextIndex;
            nextIndex = currentIndex;
            currentIndex = tmp;
        }
        
        public final synchronized Bitmap prevBitmap() {
            return bitmaps[prevIndex];
        }
        
        public final synchronized SheetInfo prevSheet() {
            return sheets[prevIndex];
        }
        
        /**
         * The freshly rendered scratch slot becomes the following-sheet slot.
         */
        public final synchronized void rotateToPrev() {
            int tmp = prevIndex;
            prevIndex = currentIndex;
            currentIndex = tmp;
        }
        
        public final synchronized Bitmap spareBitmap() {
            return bitmaps[spareIndex];
        }
        
        public final synchronized SheetInfo spareSheet() {
            return sheets[spareIndex];
        }
        
        /**
         * The freshly rendered scratch slot becomes the preceding-sheet slot.
         */
        public final synchronized void rotateSpare() {
            int tmp = spareIndex;
            spareIndex = currentIndex;
            currentIndex = tmp;
        }

        /**
         * After a forward turn, the old shown slot becomes the preceding slot, the old following
         * slot becomes shown, and the old preceding slot becomes the following slot with its sheet
         * cleared. Its bitmap is kept for reuse. For example, indices next 1, prev 2, spare 3
         * become spare 1, next 2, prev 3.
         */
        public final synchronized void advanceBuffers() {
            int tmp = spareIndex;
            spareIndex = nextIndex;
            nextIndex = prevIndex;
            prevIndex = tmp;
            sheets[prevIndex] = null;
        }
        
        /**
         * The mirror of advanceBuffers for a backward turn, clearing the sheet in the new
         * preceding slot.
         */
        public final synchronized void retreatBuffers() {
            int tmp = prevIndex;
            prevIndex = nextIndex;
            nextIndex = spareIndex;
            spareIndex = tmp;
            sheets[spareIndex] = null;
        }
    }

    public interface OnPageReflowedListener {
        void onPageReflowed(SheetView sheetView, int sheetNo, int textPos);
    }

    public interface OnPageUpdatedListener {
        void onPageUpdated(SheetView sheetView, int sheetNo, int lastPageNo, int textPos);
    }

    public interface OnPreDrawListener {
        boolean onPreDraw(SheetView sheetView);
    }
    
    public interface OnSheetEventListener {
        boolean onAnchorEvent(AnchorInfo anchor);
        boolean onMarkerMenuShowEvent(Rect rect, boolean delete, int vertical, boolean nega, TopLayerView.OnMarkerMenuClickListener listener, boolean intercept);
        boolean onNotifyUsedFontList(int[] fonts);
        boolean onSelectMenuHideEvent(boolean intercept);
        boolean onSelectMenuShowEvent(Rect rect, boolean magnify, boolean hasMusic, int vertical, boolean nega, View.OnClickListener listener, boolean intercept);
        boolean onTableEvent(int row, int col, int start, int[] cell);
    }
    
    public interface OnTextEventListener {
        void onAddBookmark(int textPos);
        void onAddMarker(String text, int startPosition, int endPosition, int color);
        void onAddMemo(String text, int startPosition, int endPosition);
        void onChangeMarker(int index, int color);
        void onChangeMemo(int index);
        void onDeleteMarker(int index);
        void onStartSoundByTextSelection(int startPosition, int endPosition, boolean copy);
        void onTextSearch(String text);
        void onWebSearch(String text);
    }
    
    public interface OnTouchPageListener {
        boolean onTouchPage(SheetView sheetView, int x, int y);
    }

    /**
     * Kinds passed to onUpdatePage: 0 means no change, 1 a forward turn, 2 a backward turn and 3 a
     * full change to a newly composed page.
     */
    public interface PageAnimationListener {
        
        int UPDATE_KIND_CHANGE = 3;
        int UPDATE_KIND_NEXT = 1;
        int UPDATE_KIND_NONCHANGE = 0;
        int UPDATE_KIND_PREVIOUS = 2;
        
        void onEndEffect(boolean success);
        void onStartEffect();
        void onUpdatePage(int updateKind);
        
    }

    /**
     * Lets other layers render a sheet through drawSheet at any offset and scale, where 256 means
     * actual size.
     */
    public interface SheetDrawController {
        public void draw(Canvas canvas, SheetInfo sheetInfo, int width, int height, int offsetX, int offsetY, int scale, boolean checkImage);
    }
}
