/*
 * Provides an abstract Android view that pans and zooms a content area of
 * contentWidth×contentHeight pixels by drag, two-finger pinch and double tap, and draws fading
 * scrollbars over it. onTouchEvent changes scrollPos and the zoom state directly, then posts the
 * animator runnable. The animator steps in 40 ms frames to ease zoomScale toward destScale, carry
 * drag inertia, pull the view back inside the content edges and fade the scrollbars. Scale is
 * split into fitScale, which fits the whole content in the view, and zoomScale on top of it, and
 * the scale passed to onScroll is their product. Subclasses can claim touches first, handle taps
 * and long presses, and hear every position change through onScroll.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class FreeScrollView extends View {

    // スクロールバーの色など
    private static final int scrollbarStrokeColor = Color.argb(0x00, 0xC0, 0xC0, 0xC0);
    /**
     * Both scrollbar colours carry zero alpha so onDraw can OR in scrollbarAlpha shifted into the
     * top byte; alpha 0x80 gives a half-opaque bar of the same RGB.
     */
    private static final int scrollbarFillColor = Color.argb(0x00, 0x40, 0x40, 0x40);

    private GestureDetector gestureDetector = null;
    /**
     * Content size in unscaled pixels; setContentSize replaces these and re-derives the scale
     * limits.
     */
    private int contentWidth = 1024, contentHeight = 1024;
    /**
     * Offset of the view's top-left corner inside the content as drawn at getScale(), so screen
     * point (sx, sy) is scaled content point (sx + x, sy + y); it goes negative when small content
     * is centred.
     */
    private PointF scrollPos = new PointF();
    /**
     * fitScale fits the whole content in the view, zoomScale is the live zoom relative to that,
     * and maxScaleRate caps the overall scale, giving maxScale = maxScaleRate / fitScale in zoom
     * units.
     */
    private float fitScale = 1.0f, zoomScale = 1.0f, maxScaleRate = 1.0f;
    private float maxScale = 4.0f, minScale = 1.0f;
    /**
     * Zoom levels cycled by double tap, in zoomScale units; updateScaleLimits rewrites them as
     * fractions of maxScale.
     */
    private float[] scaleStages = {1.0f, 2.0f, 4.0f, 8.0f};
    private int animationTimeRemainder = 0; // アニメーションの更新に使う残り時間（msec）
    private long lastFrameTime = 0; // 最後にアニメーションの更新を行った時刻（msec）
    private PointF touchDownPos = new PointF();
    private float pinchDistance = 0.0f;
    /**
     * Last per-event drag delta in pixels; after release the animator keeps applying it while it
     * decays.
     */
    private PointF scrollVelocity = new PointF();
    /**
     * Zoom the animator eases zoomScale toward; pinch and double tap set it within [minScale,
     * maxScale].
     */
    private float destScale = 1.0f;
    /**
     * Point in scaled content coordinates that stays fixed on screen while zooming.
     */
    private PointF zoomFocus = new PointF();
    /**
     * dragStarted turns true once the finger passes the drag threshold; tapDown arms a double-tap
     * zoom that a drag cancels.
     */
    private boolean dragStarted = false, tapDown = false;
    private int touchState = 0; // 0:release, 1:drag, 2:pinch
    /**
     * Set when a repaint is needed; the animator clears it and calls invalidate.
     */
    private boolean redrawPending = false;
    /**
     * Milliseconds the scrollbars stay fully shown; refreshed to 0x32 on each scroll and reduced
     * by 40 per idle frame, so they hold two frames (50, 10, then -30) before fading.
     */
    private int scrollbarHoldTime = 0; // スクロールバーの自動非表示カウンタ
    private int scrollbarAlpha = 0;
    private Paint scrollbarPaint = new Paint();
    private RectF scrollbarRect = new RectF();

    public FreeScrollView(Context context) {
        super(context);
    }

    /**
     * スクロールを開始する前に呼び出される。
     * 
     * @param e タッチイベント
     * @return スクロールを行わない場合は true
     */
    public abstract boolean onOverrideTouchEvent(MotionEvent e);

    /**
     * コンテントサイズを設定する。
     * 
     * @param width コンテントの横幅
     * @param height コンテントの縦幅
     */
    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
        updateScaleLimits();
        // Re-clamp so the old position fits the new scaled content, or centres it if the content
        // now fits in the view.
        scrollPos.x = clampScroll(scrollPos.x, Math.round(contentWidth * (zoomScale * fitScale)), getWidth());
        scrollPos.y = clampScroll(scrollPos.y, Math.round(contentHeight * (zoomScale * fitScale)), getHeight());
    }

    /**
     * コンテントの横幅を取得する。
     * 
     * @return スクロールするもののサイズ
     */
    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * コンテントの縦幅を取得する。
     * 
     * @return スクロールするもののサイズ
     */
    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * スクロール位置を取得する。
     * 
     * @return 表示対象のスクロール位置
     */
    public PointF getScrollPos() {
        // Returns the field itself, so a caller that changes the point moves the view's scroll
        // state.
        return scrollPos;
    }

    /**
     * スクロール位置が変わったことを通知する。
     * 
     * @param x スクロール位置
     * @param y スクロール位置
     * @param scale 現在のスケール値
     */
    public abstract void onScroll(float x, float y, float scale);

    public float getScale() {
        return zoomScale * fitScale;
    }

    public float getDestScale() {
        return destScale * fitScale;
    }

    /**
     * Restarts the animator; redrawPending makes its next run call invalidate even when no frame
     * has elapsed.
     */
    public void setInvalidate() {
        redrawPending = true;
        removeCallbacks(animator);
        post(animator);
    }

    /**
     * 最大拡大率設定.
     * 
     */
    public void setMaxScaleRate(float aMax) {
        maxScaleRate = aMax;
        updateScaleLimits();
    }

    /**
     * 拡大率設定.
     * 
     */
    public void setScale(float aScale) {
        // aScale is an overall scale, so it is divided by fitScale: fitScale 0.5 and aScale 2 give
        // zoom 4. Setting zoomScale as well makes the change immediate, not animated.
        destScale = aScale / fitScale;
        zoomScale = destScale;
        if (destScale < minScale)
            destScale = minScale;
        else if (destScale > maxScale)
            destScale = maxScale;
        zoomScale = destScale;

        scrollbarHoldTime = 0x32;
        onScroll(scrollPos.x, scrollPos.y, zoomScale * fitScale);
        removeCallbacks(animator);
        post(animator);
    }

    /**
     * センター設定.
     * 
     */
    public void setCenter(int x, int y) {
        // x and y are unscaled content coordinates; they are scaled, shifted by half the view so
        // the point lands at the centre, then clamped.
        float pLeft = clampScroll(x * zoomScale * fitScale - getWidth() / 2, Math.round(contentWidth * (zoomScale
                * fitScale)), getWidth());
        float pTop = clampScroll(y * zoomScale * fitScale - getHeight() / 2, Math.round(contentHeight * (zoomScale
                * fitScale)), getHeight());
        scrollPos.set(pLeft, pTop);
        scrollbarHoldTime = 0x32;
        onScroll(scrollPos.x, scrollPos.y, zoomScale * fitScale);
        removeCallbacks(animator);
        post(animator);
    }

    /**
     * 拡大率の上下限を画面サイズ・画像サイズから計算する。
     */
    private void updateScaleLimits() {
        // Takes the smaller axis ratio so the whole content fits; a 1080×1920 view with 1024×1024
        // content gives about 1.055.
        fitScale = Math.min((float) getWidth() / contentWidth, (float) getHeight() / contentHeight);
        maxScale = maxScaleRate / fitScale;

        // Stages run from maxScale/8 to maxScale: maxScaleRate 4 with fitScale 0.5 gives maxScale
        // 8 and stages 1, 2, 4, 8. minScale is the first stage but never below 1, the fit-to-view
        // zoom.
        scaleStages[0] = maxScale / 8;
        scaleStages[1] = maxScale / 4;
        scaleStages[2] = maxScale / 2;
        scaleStages[3] = maxScale;
        if (scaleStages[0] < 1.0f) {
            minScale = 1.0f;
        }
        else {
            minScale = scaleStages[0];
        }
        setInvalidate();
    }

    public float getScaleStages(int aInd) {
        // Returns the stage as an overall scale; an index past the end falls back to fitScale.
        if (aInd < scaleStages.length) {
            return scaleStages[aInd] * fitScale;
        }
        else {
            return fitScale;
        }
    }

    /**
     * 座標値とコンテントサイズから、整合性のあるスクロール位置を計算する。
     * 
     * @param pos スクロール位置
     * @param contentSize 表示同対象のサイズ
     * @param displaySize 画面のサイズ
     * @return 整合性のあるスクロール位置
     */
    private static float clampScroll(float pos, int contentSize, int displaySize) {
        // Content smaller than the view is centred: content 500 in display 800 gives -150.
        // Otherwise pos stays in [0, contentSize - displaySize], so 1500 with 2000 and 800 becomes
        // 1200.
        if (contentSize < displaySize) {
            pos = contentSize / 2 - displaySize / 2;
        }
        else if (pos < 0.0f) {
            pos = 0.0f;
        }
        else if (pos > contentSize - displaySize) {
            pos = contentSize - displaySize;
        }
        return pos;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The limits depend on the view size, so they are recomputed before re-clamping the
        // position.
        updateScaleLimits();
        scrollPos.x = clampScroll(scrollPos.x, Math.round(contentWidth * (zoomScale * fitScale)), getWidth());
        scrollPos.y = clampScroll(scrollPos.y, Math.round(contentHeight * (zoomScale * fitScale)), getHeight());
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // When the subclass claims an event, no scroll, zoom or gesture handling runs, but the
        // event is still reported as consumed.
        if (onOverrideTouchEvent(e) == false) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchState = 1;
                    scrollVelocity.set(0.0f, 0.0f);
                    touchDownPos.set(e.getX(), e.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    touchState = 0;
                    dragStarted = false;
                    // Starts inertia, edge pull-back and any double-tap zoom; the posted run comes
                    // after the gesture detector below has handled this same event.
                    removeCallbacks(animator);
                    post(animator);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchState = 0;
                    dragStarted = false;
                    tapDown = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchState == 2) {
                        // ピンチズーム中
                        if (e.getPointerCount() >= 2) {
                            float dx = e.getX(0) - e.getX(1);
                            float dy = e.getY(0) - e.getY(1);
                            float d = FloatMath.sqrt(dx * dx + dy * dy);
                            // Ratio to the previous spacing, as pinchDistance is updated on each
                            // move: fingers going from 100 to 110 px apart give 1.1.
                            float zoom = d / pinchDistance;
                            // zoomScale is left unclamped so the pinch can overshoot; only
                            // destScale is clamped, and the animator eases back to it once the
                            // pinch ends.
                            zoomScale *= zoom;
                            destScale = zoomScale;

                            if (destScale < minScale)
                                destScale = minScale;
                            else if (destScale > maxScale)
                                destScale = maxScale;

                            // Focus is the finger midpoint in scaled content coordinates; zooming
                            // moves it from f to f*zoom, so shifting scroll by f*(zoom-1) keeps it
                            // under the fingers.
                            zoomFocus.x = (e.getX(0) + e.getX(1)) / 2.0f + scrollPos.x;
                            zoomFocus.y = (e.getY(0) + e.getY(1)) / 2.0f + scrollPos.y;
                            // スクロール位置も合わせて補正
                            scrollPos.x += zoomFocus.x * (zoom - 1.0f);
                            scrollPos.y += zoomFocus.y * (zoom - 1.0f);
                            scrollPos.x = clampScroll(scrollPos.x, Math.round(contentWidth * (zoomScale * fitScale)),
                                    getWidth());
                            scrollPos.y = clampScroll(scrollPos.y, Math.round(contentHeight * (zoomScale * fitScale)),
                                    getHeight());

                            pinchDistance = d;
                            scrollbarHoldTime = 0x32;
                            onScroll(scrollPos.x, scrollPos.y, zoomScale * fitScale);
                            removeCallbacks(animator);
                            post(animator);
                            redrawPending = true;
                        }
                        break;
                    }
                    else if (touchState == 1) {
                        // タッチ中
                        float dx = touchDownPos.x - e.getX();
                        // Deltas are previous minus current, so moving the finger left gives
                        // positive dx and advances toward the content's right side.
                        float dy = touchDownPos.y - e.getY();

                        // Below the threshold on both axes the touch may still be a tap; once
                        // passed, every move counts, and the first step includes the whole
                        // distance moved so far.
                        if (dragStarted
                                || Math.abs(dx) >= SheetPainter.applyScale(8)
                                || Math.abs(dy) >= SheetPainter.applyScale(8)) {
                            dragStarted = true;
                            tapDown = false;

                            // スクロール位置を移動
                            scrollVelocity.set(dx, dy);
                            // No clamping while dragging, so content can be pulled past its edges;
                            // the animator pulls it back only after release.
                            scrollPos.offset(scrollVelocity.x, scrollVelocity.y);
                            // Re-anchoring makes later deltas per-event, which is what
                            // scrollVelocity keeps.
                            touchDownPos.set(e.getX(), e.getY());

                            scrollbarHoldTime = 0x32;
                            onScroll(scrollPos.x, scrollPos.y, zoomScale * fitScale);
                            removeCallbacks(animator);
                            post(animator);
                            redrawPending = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_1_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    // ピンチ終了
                    touchState = 1;
                    // If the first pointer lifts, the survivor is index 1, otherwise index 0;
                    // anchoring to it lets dragging resume without a jump.
                    int keep = (e.getAction() == MotionEvent.ACTION_POINTER_1_UP) ? 1 : 0;
                    touchDownPos.set(e.getX(keep), e.getY(keep));
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    touchState = 2;

                    // ピンチの距離を計算
                    float dx = e.getX(0) - e.getX(1);
                    float dy = e.getY(0) - e.getY(1);
                    pinchDistance = FloatMath.sqrt(dx * dx + dy * dy);
                    break;
            }

            if (gestureDetector == null) {
                // Created on the first handled event and fed every event not claimed by
                // onOverrideTouchEvent.
                gestureDetector = new GestureDetector(gestureListener);
                gestureDetector.setOnDoubleTapListener(doubleTapListener);
            }
            gestureDetector.onTouchEvent(e);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ペイントを初期化
        scrollbarPaint.reset();
        int width = getWidth(), height = getHeight();

        // スクロールバーの描画に使うサイズ
        int sliderThickness = SheetPainter.applyScale(4);
        int sliderMargin = SheetPainter.applyScale(2);
        int sliderEdge = SheetPainter.applyScale(1);
        int sliderRadius = SheetPainter.applyScale(2);

        // スクロールバーを表示
        scrollbarPaint.setAntiAlias(true);
        scrollbarPaint.setStrokeWidth(SheetPainter.applyScale(1));
        // Bars are drawn only while visible, and only on axes where the scaled content exceeds the
        // view.
        if (scrollbarAlpha > 0) {
            float r;
            if (contentWidth * (zoomScale * fitScale) > width) {
                // r is the 0–1 share of the scroll range; it is clamped because a drag can push
                // scrollPos past the edges.
                r = scrollPos.x / (contentWidth * (zoomScale * fitScale) - width);
                if (r > 1.0f)
                    r = 1.0f;
                else if (r < 0.0f)
                    r = 0.0f;

                // Slider length is view²/content: view 800 over 3200 scaled content gives 200, but
                // never below the 24-unit minimum.
                int sliderWidth = Math.round(width * width / (contentWidth * (zoomScale * fitScale)));
                if (sliderWidth < SheetPainter.applyScale(24)) {
                    sliderWidth = SheetPainter.applyScale(24);
                }
                // Spreads r over the track left after margins and slider, so r 0.5 puts the slider
                // midway.
                int sliderOffset = Math.round(r * (width - sliderMargin * 2 - sliderWidth));
                scrollbarRect.set(sliderOffset + sliderMargin, height - (sliderEdge * 2 + sliderThickness),
                        sliderOffset + sliderMargin + sliderWidth, height - sliderEdge);
                scrollbarPaint.setStyle(Paint.Style.FILL);
                scrollbarPaint.setColor(scrollbarAlpha << 24 | scrollbarFillColor);
                canvas.drawRoundRect(scrollbarRect, sliderRadius, sliderRadius, scrollbarPaint);
                scrollbarPaint.setStyle(Paint.Style.STROKE);
                scrollbarPaint.setColor(scrollbarAlpha << 24 | scrollbarStrokeColor);
                canvas.drawRoundRect(scrollbarRect, sliderRadius, sliderRadius, scrollbarPaint);
            }

            if (contentHeight * (zoomScale * fitScale) > height) {
                r = scrollPos.y / (contentHeight * (zoomScale * fitScale) - height);
                if (r > 1.0f)
                    r = 1.0f;
                else if (r < 0.0f)
                    r = 0.0f;

                int sliderHeight = Math.round(height * height / (contentHeight * (zoomScale * fitScale)));
                if (sliderHeight < SheetPainter.applyScale(24)) {
                    sliderHeight = SheetPainter.applyScale(24);
                }
                int sliderMerker = Math.round(r * (height - sliderMargin * 2 - sliderHeight));
                scrollbarRect.set(width - (sliderEdge * 2 + sliderThickness), sliderMerker + sliderMargin, width
                        - sliderEdge, sliderHeight + sliderMerker + sliderMargin);
                scrollbarPaint.setStyle(Paint.Style.FILL);
                scrollbarPaint.setColor(scrollbarAlpha << 24 | scrollbarFillColor);
                canvas.drawRoundRect(scrollbarRect, sliderRadius, sliderRadius, scrollbarPaint);
                scrollbarPaint.setStyle(Paint.Style.STROKE);
                scrollbarPaint.setColor(scrollbarAlpha << 24 | scrollbarStrokeColor);
                canvas.drawRoundRect(scrollbarRect, sliderRadius, sliderRadius, scrollbarPaint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * アニメーションを行うためのランナブル。
     */
    private final Runnable animator = new Runnable() {
        public final void run() {
            // Elapsed time is banked and spent in whole 40 ms frames: 95 ms since the last run
            // gives two frames and keeps 15. A first run after idling gets exactly one frame.
            long now = System.currentTimeMillis();
            if (lastFrameTime == 0) {
                animationTimeRemainder = 40;
            }
            else {
                animationTimeRemainder += (int) (now - lastFrameTime);
            }
            int frameCount = animationTimeRemainder / 40;
            animationTimeRemainder %= 40;
            lastFrameTime = now;

            // A run too early to spend a frame still reschedules itself; otherwise the frames
            // decide whether to continue.
            boolean redraw = frameCount == 0;
            boolean scrolled = false, zoomed = false;
            for (int i = 0; i < frameCount; i++) {

                // ズーム
                if (touchState < 2 && Math.round(contentWidth * ((zoomScale - destScale) * fitScale)) != 0) {
                    // Runs only when no pinch is active and until the scaled width difference
                    // rounds to zero pixels; each frame covers 30% of the gap, so 1 toward 2 gives
                    // 1.3, then about 1.51.
                    float zoom_l = (destScale * 0.3f + zoomScale * 0.7f) / zoomScale;
                    scrollPos.x += zoomFocus.x * (zoom_l - 1.0f);
                    scrollPos.y += zoomFocus.y * (zoom_l - 1.0f);
                    zoomScale *= zoom_l;
                    // Scaling the focus with the content keeps the same screen point fixed on the
                    // next step.
                    zoomFocus.set(zoomFocus.x * zoom_l, zoom_l * zoomFocus.y);
                    zoomed = true;
                    scrolled = true;
                }

                // Inertia and edge pull-back run only with no finger down.
                if (touchState <= 0) {
                    // スクロールの慣性を反映する
                    scrollVelocity.x *= 0.85f;
                    scrollVelocity.y *= 0.85f;
                    // Velocity shrinks 15% per frame and stops moving the view once both axes fall
                    // below 0.01.
                    if (Math.abs(scrollVelocity.x) >= 0.01f || Math.abs(scrollVelocity.y) >= 0.01f) {
                        scrollPos.x += scrollVelocity.x;
                        scrollPos.y += scrollVelocity.y;
                        scrolled = true;
                    }

                    // 近づけるなら端に移動
                    float pLeft = clampScroll(scrollPos.x, Math.round(contentWidth * (zoomScale * fitScale)), getWidth());
                    float pTop = clampScroll(scrollPos.y, Math.round(contentHeight * (zoomScale * fitScale)),
                            getHeight());
                    // An out-of-range axis moves 30% toward its clamped value per frame, or snaps
                    // if a zoom step ran this run, and loses its velocity.
                    if (Math.round(pLeft - scrollPos.x) != 0) {
                        if (zoomed) {
                            scrollPos.x = pLeft;
                        }
                        else {
                            scrollPos.x = pLeft * 0.3f + scrollPos.x * 0.7f;
                        }
                        scrollVelocity.x = 0.0f;
                        scrolled = true;
                    }
                    if (Math.round(pTop - scrollPos.y) != 0) {
                        if (zoomed) {
                            scrollPos.y = pTop;
                        }
                        else {
                            scrollPos.y = pTop * 0.3f + scrollPos.y * 0.7f;
                        }
                        scrollVelocity.y = 0.0f;
                        scrolled = true;
                    }
                }

                if (scrolled) {
                    // スクロール位置が変わったことを通知する
                    onScroll(scrollPos.x, scrollPos.y, zoomScale * fitScale);
                    scrollbarHoldTime = 0x32;
                    redrawPending = true;
                    redraw = true;
                }

                // While held, alpha rises by 51 per frame, reaching 255 in five frames; the hold
                // only drains with no finger down, so bars stay up during a touch.
                if (scrollbarHoldTime > 0) {
                    // スクロールバーの自動非表示処理
                    if (touchState == 0) {
                        scrollbarHoldTime -= 40;
                    }
                    if (scrollbarAlpha < 0xFF) {
                        scrollbarAlpha += 51;
                        if (scrollbarAlpha > 0xFF) {
                            scrollbarAlpha = 0xFF;
                        }
                        redrawPending = true;
                    }
                    redraw = true;
                }
                else if (scrollbarAlpha > 0) {
                    // After the hold runs out, alpha falls by 51 per frame until the bars vanish.
                    scrollbarAlpha -= 51;
                    if (scrollbarAlpha < 0) {
                        scrollbarAlpha = 0;
                    }
                    redrawPending = true;
                    redraw = true;
                }
            }

            if (redrawPending) {
                redrawPending = false;
                invalidate();
            }

            // Continues while any frame did work; otherwise the clock resets so the next post
            // begins with one immediate frame.
            if (redraw) {
                postDelayed(animator, 40);
            }
            else {
                animationTimeRemainder = 0;
                lastFrameTime = 0;
            }
        }
    };

    /**
     * 基本的なジェスチャーを受け取るためのリスナ。
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        public final boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        public final void onShowPress(MotionEvent e) {
        }

        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        // Only long press is passed on; the other callbacks return false and leave movement to
        // onTouchEvent.
        public final void onLongPress(MotionEvent e) {
            FreeScrollView.this.onLongPress(e);
        }

        public final boolean onDown(MotionEvent e) {
            return false;
        }
    };

    /**
     * タップに関するジェスチャーを受け取るためのリスナ。
     */
    private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector calls this only after ruling out a double tap, so single taps reach the
            // subclass late.
            return onTap(e);
        }

        // Receives the second tap's events: the press arms tapDown, a drag in onTouchEvent disarms
        // it, and the release picks the next zoom stage.
        public final boolean onDoubleTapEvent(MotionEvent e) {
            boolean onDoubleTapEvent;
            onDoubleTapEvent = false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    tapDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!tapDown) {
                        break;
                    }
                    onDoubleTapEvent = true;
                    if (scaleStages != null) {
                        if (scaleStages.length > 0) {
                            float _scale = scaleStages[0];
                            for (int i = 1; i < scaleStages.length; i++) {
                                // Takes the first stage after index 0 clearly above the current
                                // target: with stages 1, 2, 4, 8 a target of 2 goes to 4, while 8
                                // finds none and wraps to 1.
                                if (destScale < 0.99f * scaleStages[i]) {
                                    _scale = scaleStages[i];
                                    break;
                                }
                            }
                            // minScale exceeds the first stage whenever that stage is below 1.
                            if (_scale < minScale) {
                                _scale = minScale;
                            }
                            destScale = _scale;
                        }
                        // Zoom centres on the tapped point in scaled content coordinates; the
                        // animator posted on release carries out the change.
                        zoomFocus.set(e.getX() + scrollPos.x, e.getY() + scrollPos.y);
                    }
                    tapDown = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tapDown = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                default:
                    onDoubleTapEvent = false;
                    break;
            }
            return onDoubleTapEvent;
        }

        public final boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    };

    /**
     * ロングタップを検出する。
     */
    public abstract boolean onLongPress(MotionEvent e);

    /**
     * シングルタップを検出する。
     */
    public abstract boolean onTap(MotionEvent e);
}
