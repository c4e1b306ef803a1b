/*
 * Shows the current page bitmap stretched over the view and turns it with a curl animation, driven
 * by touch or by the turn methods. startDrag picks an origin from a touch near an edge, dragTo
 * moves dragPoint, and finishFlip decides whether the page turns and sets the end point. Meanwhile
 * a Timer posts refreshTask every 20 ms. Each advanceFlip smooths toward dragPoint, recomputes the
 * fold in the shared CurlPageFlip, and on its first step adds CurlPageView and BehindPageView
 * overlays to the container. When smoothing stops after the finish, resetFlip stops the timer,
 * swaps the left, right and saved bitmaps and reports the outcome.
 */
package jp.co.dalvozo.mcbook.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;

import jp.co.dalvozo.mcbook.widget.CurlPageFlip.MCBVPageFlipFixedSpine;
import jp.co.dalvozo.mcbook.widget.CurlPageFlip.PageFlipOrigin;
import jp.co.dalvozo.mcbook.widget.SheetView.PageAnimationListener;

final class CurlCurrentPageView extends View {

    /**
     * Chosen from pageSide: 0 gives LeftCloseType and any other value gives RightCloseType. It
     * decides which drag origins fold the right bitmap and which fold the left one.
     */
    private enum PageFlipCloseType {
        LeftCloseType,
        RightCloseType
    }

    /**
     * Life cycle of one flip: None when idle, Begin set by startDrag, Flipping after the first
     * advanceFlip adds the overlays, then Completed or Cancelled from finishFlip until smoothing
     * stops and resetFlip returns it to None.
     */
    public enum PageFlipCurrentState {
        PageFlipCurrentStateNone,
        PageFlipCurrentStateBegin,
        PageFlipCurrentStateFlipping,
        PageFlipCurrentStateCancelled,
        PageFlipCurrentStateCompleted,
        PageFlipCurrentStateReady
    }

    /**
     * Passed to new overlays and to setLightShadow. It is separate from spineFixed, which alone
     * sets pageFlip.twoPage.
     */
    private boolean twoPageMode;
    private CurlPageFlip pageFlip;
    private RectF pageBounds;
    /**
     * Copied into pageFlip.twoPage by updatePageFlip; true unless setSpineFree(true) was called.
     */
    private boolean spineFixed;
    /**
     * Target that the smoothing in advanceFlip moves toward: the finger while dragging, then the
     * end point from computeEndPoint after finishFlip. It stays null until the first startDrag
     * that lands in an edge band.
     */
    private PointF dragPoint;
    /**
     * Outcome read by showLeftBitmap and showRightBitmap when resetFlip swaps bitmaps: true moves
     * to the neighbouring page, false puts savedBitmap back.
     */
    private boolean flipCompleted;
    /**
     * Set by startDrag and nulled only by resetFlip. A non-null timer is also how resetFlip knows
     * that a bitmap swap and a notification are due.
     */
    private Timer timer;
    private CurlPageView frontView;
    private BehindPageView backView;
    private PageFlipCurrentState currentState;
    private Activity activity;
    /**
     * 0 selects the left close type and, with a fixed spine, the left spine; any other value
     * selects the right.
     */
    private int pageSide;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    /**
     * The bitmap that onDraw stretches over this view; createReverseOverlays may replace it while
     * a flip runs.
     */
    private Bitmap displayBitmap;
    private PageFlipCloseType closeType;
    /**
     * displayBitmap as it was when a flip or fade began. It is restored on cancel or moved into
     * the opposite slot when a flip completes.
     */
    private Bitmap savedBitmap;

    /**
     * Fading copy of the previous page that flipToNextPage lays over the container; null when no
     * fade is running.
     */
    private ImageView flipImageView;
    private RelativeLayout container;

    /**
     * Given to each CurlPageView created later and pushed to the current one by setOverlayBitmap.
     */
    private Bitmap overlayBitmap = null;
    
    /**
     * Reused by onDraw so that drawing allocates nothing per frame.
     */
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Paint paint = new Paint();

    // Posted to the UI thread by the refresh timer.
    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            advanceFlip();
        }
    };
    
    /**
     * The bitmap flipToNextPage fades to. It is not cleared after use, so a later call shows it
     * again unless it is replaced.
     */
    private Bitmap nextPage;

    public void setNextPage(Bitmap nextPage) {
        this.nextPage = nextPage;
    }

    private Animation.AnimationListener fadeListener;
    
    /**
     * Length of the fade-out in milliseconds.
     */
    private final int flipDuration = 120;
    
    /**
     * Takes one of three paths. While any flip is in progress it cancels the flip, removes the
     * overlays, reports 3 after resetFlip's own report and returns false without fading. With
     * nextPage set it shows nextPage at once and lays an ImageView of the old page over it that
     * fades out over flipDuration; fadeListener then removes it and reports 3. Otherwise it
     * reports 0 and returns false.
     */
    public boolean flipToNextPage() {
        
        if (currentState != PageFlipCurrentState.PageFlipCurrentStateNone) {
            // Makes resetFlip put savedBitmap back instead of turning the page.
            flipCompleted = false;
            resetFlip();
            removeOverlays();
            invalidate();
            
            notifyUpdatePage(3);
            
            return false;
        } else if (nextPage != null) {
            
            // Kept for the fading copy. displayBitmap is replaced before the fade, so the new page
            // shows through as the old one fades.
            savedBitmap = displayBitmap;
            displayBitmap = nextPage;
            invalidate();
            
            // A fade still running from an earlier call is stopped and its view removed before the
            // new one is added, so at most one fading copy sits in the container.
            if (flipImageView != null) {
                ImageView previous = flipImageView;
                flipImageView = null;
                previous.clearAnimation();
                container.removeView(previous);
            }
            
            flipImageView = new ImageView(getContext());
            flipImageView.setImageBitmap(savedBitmap);
            flipImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            
            // Added last, so it draws above this view and shows the old page until it has faded.
            container.addView(flipImageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            
            AlphaAnimation fout = new AlphaAnimation(1.0f, 0.0f);
            fout.setAnimationListener(fadeListener);
            fout.setDuration(flipDuration);
            
            flipImageView.startAnimation(fout);
            
            return true;
        } else {
            notifyUpdatePage(0);
            return false;
        }
    }
    
    /**
     * The current CurlPageView gets the bitmap at once; overlays created later receive it in their
     * constructor.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        
        if (frontView != null) {
            frontView.setOverlayBitmap(bitmap);
        }
    }
    
    /**
     * Does nothing until pageFlip exists, which lets the constructor call setSpineFree and
     * setPageBounds before it creates pageFlip.
     */
    private void updatePageFlip() {
        if (pageFlip != null) {
            pageFlip.twoPage = spineFixed;
            pageFlip.setPageRect(pageBounds);
            updateFixedSpine();
        }
    }

    private PageAnimationListener pageAnimationListener;

    public void setPageAnimationListener(PageAnimationListener L) {
        pageAnimationListener = L;
    }

    /**
     * Codes used here: 0 means no page change, 1 the left bitmap became current, 2 the right
     * bitmap became current. 3 is sent after displayBitmap was replaced directly, after a fade
     * ends, or after flipToNextPage cancels a flip.
     */
    private void notifyUpdatePage(int typeid) {
        if (pageAnimationListener != null)
            pageAnimationListener.onUpdatePage(typeid);
    }

    /**
     * Passing true frees the spine, so pageFlip.twoPage becomes false; passing false fixes the
     * spine to the side given by pageSide.
     */
    public void setSpineFree(boolean spineFree) {
        if (spineFree) {
            spineFixed = false;
        } else {
            spineFixed = true;
        }
        updatePageFlip();
    }

    private void setPageBounds(RectF newRect) {
        pageBounds = newRect;
        updatePageFlip();
    }

    /**
     * The close type changes at once, but the spine side changes only on the next updatePageFlip
     * or startDrag.
     */
    public void setPageSide(int pageSide) {
        this.pageSide = pageSide;
        updateCloseType(this.pageSide);
    }

    private void updateCloseType(int pageSide) {
        if (pageSide == 0) {
            closeType = PageFlipCloseType.LeftCloseType;
        } else {
            closeType = PageFlipCloseType.RightCloseType;
        }
    }

    public void setLeftBitmap(Bitmap bitmap) {
        leftBitmap = bitmap;
    }

    public void setRightBitmap(Bitmap bitmap) {
        rightBitmap = bitmap;
    }

    /**
     * Replaces the shown page without animation and reports 3.
     */
    public void setCurrentBitmap(Bitmap bitmap) {
        displayBitmap = bitmap;
        invalidate();

        notifyUpdatePage(3);
    }

    /**
     * Only existing overlays are updated here; new ones take twoPageMode in their constructor.
     * frontView and backView are always created and removed together, so checking one of them is
     * enough.
     */
    public void setTwoPageMode(boolean twoPage) {
        twoPageMode = twoPage;

        if (frontView != null) {
            frontView.setLightShadow(twoPage);
            backView.setLightShadow(twoPage);
        }
    }

    /**
     * The context must be an Activity, or the cast throws. Page bounds start at the full display
     * size and are replaced by the view size in onSizeChanged.
     */
    public CurlCurrentPageView(Context context, int pageSide,
            RelativeLayout container) {
        super(context);

        activity = (Activity) this.getContext();
        updateCloseType(pageSide);
        twoPageMode = false;
        // Runs before pageFlip exists, so only spineFixed changes here; that value then goes into
        // the CurlPageFlip constructor.
        this.setSpineFree(false);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RectF rect = new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);
        this.setPageBounds(rect);
        pageFlip = new CurlPageFlip(rect, spineFixed);
        this.pageSide = pageSide;
        this.container = container;

        frontView = null;
        backView = null;
        currentState = PageFlipCurrentState.PageFlipCurrentStateNone;

        displayBitmap = null;
        leftBitmap = null;
        rightBitmap = null;

        fadeListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (flipImageView != null) {
                    // Detached first: a view removed with its animation still set stays drawn
                    // by the container as a disappearing child.
                    flipImageView.clearAnimation();
                    CurlCurrentPageView.this.container.removeView(flipImageView);
                    flipImageView = null;
                    notifyUpdatePage(3);
                }
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        RectF rect = new RectF(0, 0, w, h);
        setPageBounds(rect);
    }

    /**
     * Stretches the whole bitmap over the whole view without keeping its aspect ratio, for example
     * 600x800 into 1080x1920. Locking the bitmap object keeps this draw from overlapping any other
     * code that synchronizes on the same Bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (displayBitmap != null) {
            synchronized (displayBitmap) {
                srcRect.set(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());
                dstRect.set(0, 0, getWidth(), getHeight());
                
                // Reset first so the reused Paint carries no state from earlier draws; filtering
                // smooths the scaling.
                paint.reset();
                paint.setFilterBitmap(true);
                
                canvas.drawBitmap(displayBitmap, srcRect, dstRect, paint);
            }
        }
    }

    /**
     * With a fixed spine the spine follows pageSide (0 gives left, anything else right); otherwise
     * the spine is free. When getSide reports the plain edge on the spine's side, origin is
     * narrowed to that edge, dropping any corner.
     */
    private void updateFixedSpine() {

        pageFlip.fixedSpine = pageFlip.twoPage ? (pageSide == 0 ? MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft
                : MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight)
                : MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineFree;

        if (pageFlip.fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight
                && pageFlip.getSide() == PageFlipOrigin.PageFlipFromRight)
            pageFlip.origin = PageFlipOrigin.PageFlipFromRight;

        if (pageFlip.fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft
                && pageFlip.getSide() == PageFlipOrigin.PageFlipFromLeft)
            pageFlip.origin = PageFlipOrigin.PageFlipFromLeft;
    }

    /**
     * Classifies the touch by the curl band: a strip pageWidth*curlFactor wide along the left and
     * right edges and pageHeight*curlFactor tall along the top and bottom. For example, pageRect
     * 0..800 wide with pageWidth 800 and curlFactor 0.1 puts x<80 on the left and x>720 on the
     * right. Left is tested before right and corners before plain edges. Returns true only when a
     * flip starts; without a displayBitmap nothing happens.
     */
    public boolean startDrag(float x, float y) {
        PointF pos = this.clampToView(x, y);
        x = pos.x;
        y = pos.y;

        boolean dragging = false;

        if (displayBitmap != null) {
            PointF point = new PointF(x, y);
            boolean isFromLeft = false;
            boolean isFromRight = false;
            boolean isFromTop = false;
            boolean isFromBottom = false;
            PageFlipOrigin origin;

            isFromLeft = (point.x < pageFlip.pageRect.left + pageFlip.pageWidth
                    * pageFlip.curlFactor);
            isFromRight = (point.x > pageFlip.pageRect.right - pageFlip.pageWidth
                    * pageFlip.curlFactor);

            isFromTop = point.y < pageFlip.pageRect.top + pageFlip.pageHeight
                    * pageFlip.curlFactor;
            isFromBottom = (point.y > pageFlip.pageRect.bottom
                    - pageFlip.pageHeight * pageFlip.curlFactor);

            if (isFromLeft && isFromTop)
                origin = PageFlipOrigin.PageFlipFromLeftTop;

            else if (isFromLeft && isFromBottom)
                origin = PageFlipOrigin.PageFlipFromLeftBottom;

            else if (isFromLeft)
                origin = PageFlipOrigin.PageFlipFromLeft;

            else if (isFromRight && isFromTop)
                origin = PageFlipOrigin.PageFlipFromRightTop;

            else if (isFromRight && isFromBottom)
                origin = PageFlipOrigin.PageFlipFromRightBottom;

            else if (isFromRight)
                origin = PageFlipOrigin.PageFlipFromRight;

            else
                origin = PageFlipOrigin.PageFlipFromNowhere;

            // A touch in the middle during a drag cancels that drag outright; a touch in the
            // middle in any other state is ignored.
            if (currentState == PageFlipCurrentState.PageFlipCurrentStateFlipping
                    && origin == PageFlipOrigin.PageFlipFromNowhere) {
                
                flipCompleted = false;
                this.resetFlip();
                this.removeOverlays();
                this.invalidate();
            } else if (origin != PageFlipOrigin.PageFlipFromNowhere) {
                dragPoint = point;
                // Runs before origin is overwritten, so a flip that is still animating is finished
                // with its own origin and its bitmaps are swapped.
                this.resetFlip();

                pageFlip.origin = origin;
                updateFixedSpine();

                // The anchor, last and smoothed points all start at the touch, so smoothing begins
                // with no motion.
                pageFlip.fixedPoint = new PointF(dragPoint.x, dragPoint.y);
                pageFlip.lastPoint = new PointF(dragPoint.x, dragPoint.y);
                pageFlip.smoothedPoint = new PointF(dragPoint.x,
                        dragPoint.y);
                pageFlip.advanceSmoothing(dragPoint,
                        currentState == PageFlipCurrentState.PageFlipCurrentStateFlipping);

                if (timer != null) {
                    resetFlip();
                }

                // Begin makes the next advanceFlip create and add the overlays.
                currentState = PageFlipCurrentState.PageFlipCurrentStateBegin;

                if (pageAnimationListener != null)
                    pageAnimationListener.onStartEffect();

                this.advanceFlip();

                // Timer(true) runs as a daemon thread. The Handler binds to the calling thread,
                // which is where advanceFlip will run. The first tick runs at once, then one every
                // 20 ms.
                if (timer == null) {
                    timer = new Timer(true);
                    Handler handler = new Handler();
                    timer.schedule(new RefreshTimerTask(this, handler), 0, 20);
                }

                dragging = true;
            }
        }

        return dragging;
    }

    /**
     * Clamps into 0..width and 0..height; for example (-5, 2000) on a 1080x1920 view becomes (0,
     * 1920).
     */
    private PointF clampToView(float x, float y) {
        PointF pos = new PointF(x, y);

        if (0.0f > x)
            pos.x = 0.0f;
        else if (this.getWidth() < x)
            pos.x = this.getWidth();

        if (0.0f > y)
            pos.y = 0.0f;
        else if (this.getHeight() < y)
            pos.y = this.getHeight();

        return pos;
    }

    /**
     * Returns true for every event so the view keeps getting the rest of the gesture after
     * ACTION_DOWN. Lifting or cancelling ends only a flip that is in the Flipping state.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        PointF pos = this.clampToView(event.getX(), event.getY());
        float x = pos.x;
        float y = pos.y;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.startDrag(x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                this.dragTo(x, y);
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (currentState == PageFlipCurrentState.PageFlipCurrentStateFlipping)
                    this.finishFlip();
                break;
            }
        }

        return true;
    }

    /**
     * Only moves the target; the timer's next advanceFlip moves the page. Ignored unless the state
     * is Flipping.
     */
    public boolean dragTo(float x, float y) {
        PointF pos = this.clampToView(x, y);
        x = pos.x;
        y = pos.y;

        boolean dragging = false;

        if (currentState == PageFlipCurrentState.PageFlipCurrentStateFlipping) {
            dragPoint = new PointF(x, y);
            dragging = true;
        }

        return dragging;
    }

    /**
     * With leftBitmap set, a completed flip moves the old page into the right slot, makes the left
     * bitmap current, empties the left slot and returns 1; a cancelled flip puts savedBitmap back
     * and returns 0. Without leftBitmap nothing changes. The emptied slot must be filled again
     * before the next turn in that direction.
     */
    private int showLeftBitmap() {
        int page = 0;

        if (this.leftBitmap != null) {
            if (flipCompleted) {
                rightBitmap = savedBitmap;
                displayBitmap = leftBitmap;
                leftBitmap = null;
                page = 1;
            } else {
                displayBitmap = savedBitmap;
            }
        }

        return page;
    }

    /**
     * Mirror of showLeftBitmap: a completed flip moves the old page into the left slot, shows the
     * right bitmap, empties the right slot and returns 2.
     */
    private int showRightBitmap() {
        int page = 0;

        if (this.rightBitmap != null) {
            if (flipCompleted) {

                leftBitmap = savedBitmap;
                displayBitmap = rightBitmap;
                rightBitmap = null;
                page = 2;
            } else {
                displayBitmap = savedBitmap;
            }
        }

        return page;
    }

    /**
     * Decides whether the page turns, then sets dragPoint to the end point so the running timer
     * animates to it. A drag from a left origin completes once lastPoint.x passes pageRect.left +
     * pageWidth/4; any other origin completes once it falls below pageRect.right - pageWidth/4.
     * With pageRect 0..800 and pageWidth 800 the limits are 200 and 600. A fixed spine that is
     * neither left nor right completes only when the point never moved.
     */
    public boolean finishFlip() {
        // No movement since the drag began counts as completed.
        if (pageFlip.fixedPoint.equals(pageFlip.lastPoint)) {
            flipCompleted = true;
        } else {
            if (pageFlip.twoPage) {
                if (pageFlip.fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
                    switch (pageFlip.origin) {
                        case PageFlipFromLeftTop:
                        case PageFlipFromLeft:
                        case PageFlipFromLeftBottom: {
                            float boundary = pageFlip.pageRect.left + pageFlip.pageWidth / 4;
                            flipCompleted = pageFlip.lastPoint.x > boundary;
                            break;
                        }
                        default:
                        {
                            float boundary = pageFlip.pageRect.left + pageFlip.pageRect.width() - pageFlip.pageWidth / 4;
                            flipCompleted = pageFlip.lastPoint.x < boundary;
                            break;
                        }
                    }
                }
                else if (pageFlip.fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
                    switch (pageFlip.origin) {
                        case PageFlipFromLeftTop:
                        case PageFlipFromLeft:
                        case PageFlipFromLeftBottom: {
                            float boundary = pageFlip.pageRect.left + pageFlip.pageWidth / 4;
                            flipCompleted = pageFlip.lastPoint.x > boundary;
                            break;
                        }
                        default:
                        {
                            float boundary = pageFlip.pageRect.left + pageFlip.pageRect.width() - pageFlip.pageWidth / 4;
                            flipCompleted = pageFlip.lastPoint.x < boundary;
                            break;
                        }
                    }
                }
                else {
                    flipCompleted = false;
                }
            }
            else {
                switch (pageFlip.origin) {
                    case PageFlipFromLeftTop:
                    case PageFlipFromLeft:
                    case PageFlipFromLeftBottom: {
                        float boundary = pageFlip.pageRect.left + pageFlip.pageWidth / 4;
                        flipCompleted = pageFlip.lastPoint.x > boundary;
                        break;
                    }
                    default:
                    {
                        float boundary = pageFlip.pageRect.left + pageFlip.pageRect.width() - pageFlip.pageWidth / 4;
                        flipCompleted = pageFlip.lastPoint.x < boundary;
                        break;
                    }
                }
            }
        }

        // A plain edge origin becomes a corner for the return animation: top if the smoothed point
        // ended below the anchor (larger y), otherwise bottom. In two-page mode only the edge away
        // from the fixed spine is converted.
        boolean reverseDirection = false;

        if (pageFlip.twoPage) {
            if (pageFlip.fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineLeft) {
                switch (pageFlip.origin) {
                    case PageFlipFromRight: {
                        if (pageFlip.smoothedPoint.y > pageFlip.fixedPoint.y) {
                            pageFlip.origin = PageFlipOrigin.PageFlipFromRightTop;
                        } else {
                            pageFlip.origin = PageFlipOrigin.PageFlipFromRightBottom;
                        }

                        reverseDirection = true;
                        break;
                    }
                }
            } else if (pageFlip.fixedSpine == MCBVPageFlipFixedSpine.MCBVPageFlipFixedSpineRight) {
                switch (pageFlip.origin) {
                    case PageFlipFromLeft: {
                        if (pageFlip.smoothedPoint.y > pageFlip.fixedPoint.y) {
                            pageFlip.origin = PageFlipOrigin.PageFlipFromLeftTop;
                        } else {
                            pageFlip.origin = PageFlipOrigin.PageFlipFromLeftBottom;
                        }

                        reverseDirection = true;
                        break;
                    }
                }
            }
        } else {
            switch (pageFlip.origin) {
                case PageFlipFromLeft: {
                    if (pageFlip.smoothedPoint.y > pageFlip.fixedPoint.y) {
                        pageFlip.origin = PageFlipOrigin.PageFlipFromLeftTop;
                    } else {
                        pageFlip.origin = PageFlipOrigin.PageFlipFromLeftBottom;
                    }

                    reverseDirection = true;
                    break;
                }
                case PageFlipFromRight: {
                    if (pageFlip.smoothedPoint.y > pageFlip.fixedPoint.y) {
                        pageFlip.origin = PageFlipOrigin.PageFlipFromRightTop;
                    } else {
                        pageFlip.origin = PageFlipOrigin.PageFlipFromRightBottom;
                    }

                    reverseDirection = true;
                    break;
                }
            }
        }

        // The return starts from the current folded corner, frontRegion.p1, so the animation
        // continues from where the page is drawn.
        if (reverseDirection) {
            pageFlip.fixedPoint = new PointF(pageFlip.frontRegion.p1.x,
                    pageFlip.frontRegion.p1.y);
            pageFlip.lastPoint = new PointF(pageFlip.frontRegion.p1.x,
                    pageFlip.frontRegion.p1.y);
            pageFlip.smoothedPoint = new PointF(pageFlip.frontRegion.p1.x,
                    pageFlip.frontRegion.p1.y);
        }

        // The timer keeps running; advanceFlip calls resetFlip once smoothing toward this point
        // stops.
        dragPoint = pageFlip.computeEndPoint(flipCompleted);
        currentState = flipCompleted ? PageFlipCurrentState.PageFlipCurrentStateCompleted
                : PageFlipCurrentState.PageFlipCurrentStateCancelled;

        if (pageAnimationListener != null) {
            pageAnimationListener.onEndEffect(
                    currentState == PageFlipCurrentState.PageFlipCurrentStateCancelled);
        }

        return flipCompleted;
    }

    /**
     * Always returns the state to None, but stops the timer, swaps bitmaps and notifies only when
     * a timer was running, so a second call only resets the state. With the right close type a
     * right origin shows the right bitmap and any other origin the left; the left close type
     * reverses this. The single-page and two-page branches make the same choice.
     */
    private void resetFlip() {
        currentState = PageFlipCurrentState.PageFlipCurrentStateNone;

        // Purge and cancel stop the timer from posting further steps.
        if (timer != null) {
            timer.purge();
            timer.cancel();

            this.invalidate();

            timer = null;

            int page = 0;

            if (!pageFlip.twoPage) {
                if (PageFlipCloseType.RightCloseType == closeType) {
                    if (pageFlip.origin == PageFlipOrigin.PageFlipFromRightTop
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromRight
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromRightBottom) {
                        page = showRightBitmap();
                    } else {
                        page = showLeftBitmap();
                    }
                }
                // else left close type
                else {
                    if (pageFlip.origin == PageFlipOrigin.PageFlipFromLeftTop
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromLeft
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromLeftBottom) {
                        page = showRightBitmap();
                    } else {
                        page = showLeftBitmap();
                    }
                }
            }
            // two page mode
            else {
                if (PageFlipCloseType.RightCloseType == closeType) {
                    if (pageFlip.origin == PageFlipOrigin.PageFlipFromRightTop
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromRight
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromRightBottom) {
                        page = showRightBitmap();
                    } else {
                        page = showLeftBitmap();
                    }
                } else if (PageFlipCloseType.LeftCloseType == closeType) {
                    if (pageFlip.origin == PageFlipOrigin.PageFlipFromLeftTop
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromLeft
                            || pageFlip.origin == PageFlipOrigin.PageFlipFromLeftBottom) {
                        page = showRightBitmap();
                    } else {
                        page = showLeftBitmap();
                    }
                }
            }

            // 0: no page change, 1: the left bitmap became current,
            // 2: the right bitmap became current.
            notifyUpdatePage(page);
        }
    }

    /**
     * One animation step, run on the UI thread. Once smoothing stops in Completed or Cancelled, it
     * ends the flip. Otherwise the Begin step saves the page and builds overlays, and every step
     * recomputes the fold from the smoothed point and stores the regions and shadows in pageFlip,
     * the object the overlays were given.
     */
    private void advanceFlip() {
        boolean isAdvance = pageFlip.advanceSmoothing(dragPoint, currentState == PageFlipCurrentState.PageFlipCurrentStateFlipping);

        if (!isAdvance && (currentState == PageFlipCurrentState.PageFlipCurrentStateCompleted || currentState == PageFlipCurrentState.PageFlipCurrentStateCancelled)) {
            resetFlip();
            removeOverlays();
            invalidate();
        }
        
        else {
            if (currentState == PageFlipCurrentState.PageFlipCurrentStateBegin) {
                removeOverlays();
                // Saved before createReverseOverlays can replace displayBitmap, so resetFlip can
                // restore the original page or move it.
                savedBitmap = displayBitmap;

                // In single-page mode an origin on the close type's side shows the right bitmap
                // and any other origin the left. Two-page mode instead curls the right page over
                // the current one from the close side, or the current page over the left one from
                // the other side, and only if that neighbour exists.
                if (!pageFlip.twoPage) {
                    if (PageFlipCloseType.RightCloseType == closeType) {
                        if (pageFlip.origin != PageFlipOrigin.PageFlipFromRightTop
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromRight
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromRightBottom) {
                            createLeftOverlays();
                        } else {
                            createRightOverlays();
                        }
                    }
                    // else left close type
                    else if (PageFlipCloseType.LeftCloseType == closeType) {
                        if (pageFlip.origin != PageFlipOrigin.PageFlipFromLeftTop
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromLeft
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromLeftBottom) {
                            createLeftOverlays();
                        } else {
                            createRightOverlays();
                        }
                    }
                } else {
                    if (PageFlipCloseType.RightCloseType == closeType) {
                        if (pageFlip.origin != PageFlipOrigin.PageFlipFromRightTop
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromRight
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromRightBottom) {
                            if (this.leftBitmap != null) {
                                createCrossOverlays();
                            }
                        } else {
                            if (this.rightBitmap != null) {
                                createReverseOverlays();
                            }
                        }
                    } else if (PageFlipCloseType.LeftCloseType == closeType) {
                        if (pageFlip.origin != PageFlipOrigin.PageFlipFromLeftTop
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromLeft
                                && pageFlip.origin != PageFlipOrigin.PageFlipFromLeftBottom) {
                            if (this.leftBitmap != null) {
                                createCrossOverlays();
                            }
                        } else {
                            if (this.rightBitmap != null) {
                                createReverseOverlays();
                            }
                        }
                    }
                }

                // Back is added before front so the curling page draws on top. If no overlay was
                // made, the flip still animates with none.
                if (backView != null && frontView != null) {
                    container.addView(backView);
                    container.addView(frontView);
                }

                currentState = PageFlipCurrentState.PageFlipCurrentStateFlipping;
            }

            pageFlip.verticalFlip = false;
            pageFlip.horizontalFlip = false;

            PointF finger = pageFlip.smoothedPoint;
            PointF anchor = pageFlip.fixedPoint;
            PageFlipOrigin origin = pageFlip.origin;

            // The fold point is measured from fpoint, which is the bottom-left corner in two-page
            // mode or the bottom corner at pageWidth in single mode. Each component is then
            // clamped to the point at distance pageWidth along the same angle. For example,
            // pageWidth 400 and an offset of (500, 0) give angle 0 and clamp x to 400.
            PointF foldPoint = pageFlip.computeFoldPoint(finger, anchor, origin);
            PointF fpoint;
            if (pageFlip.twoPage)
                fpoint = new PointF(pageFlip.pageRect.left, pageFlip.pageRect.top + pageFlip.pageHeight);
            else
                fpoint = new PointF(pageFlip.pageRect.left + pageFlip.pageWidth, pageFlip.pageRect.top + pageFlip.pageHeight);
            PointF fcpoint = CurlPageFlip.subtractFlipY(foldPoint, fpoint);
            float falpha = (float) Math.atan2(fcpoint.y, fcpoint.x);
            PointF fcproject = new PointF(pageFlip.pageWidth * FloatMath.cos(falpha), pageFlip.pageWidth * FloatMath.sin(falpha));
            
            if (Math.abs(fcpoint.x) > Math.abs(fcproject.x)) {
                fcpoint.x = fcproject.x;
            }
            
            if (Math.abs(fcpoint.y) > Math.abs(fcproject.y)) {
                fcpoint.y = fcproject.y;
            }
            
            PointF fproject = CurlPageFlip.addFlipY(fcpoint, fpoint);
            
            // When the offset's y is negative, it is also clamped component-wise to the point one
            // page diagonal from the top corner in the same direction. pageWidth 300 and
            // pageHeight 400 give a diagonal of 500.
            if (fcpoint.y < 0) {
                PointF dir;
                if (pageFlip.twoPage) {
                    dir = new PointF(pageFlip.pageRect.left, pageFlip.pageRect.top);
                } else {
                    dir = new PointF(pageFlip.pageRect.left + pageFlip.pageWidth, pageFlip.pageRect.top);
                }
                
                float dist = FloatMath.sqrt(pageFlip.pageWidth * pageFlip.pageWidth + pageFlip.pageHeight * pageFlip.pageHeight);
                PointF point1 = CurlPageFlip.subtractFlipY(fproject, dir);
                float alpha = (float)Math.atan2(point1.y, point1.x);
                float length1 = dist * FloatMath.cos(alpha);
                float length2 = dist * FloatMath.sin(alpha);
                PointF a = new PointF(length1, length2);
                PointF b = CurlPageFlip.addFlipY(a, dir);
                
                PointF c = CurlPageFlip.subtractFlipY(b, fpoint);
                
                if (Math.abs(fcpoint.x) > Math.abs(c.x)) {
                    fcpoint.x = c.x;
                }
                
                if (Math.abs(fcpoint.y) > Math.abs(c.y)) {
                    fcpoint.y = c.y;
                }
                
                fproject = CurlPageFlip.addFlipY(fcpoint, fpoint);
            }
            
            // gpoint is the bottom-right corner of pageRect and gfcpoint is half of fproject's
            // offset from it. gx + gy equals (x²+y²)/x, the point where the perpendicular bisector
            // of that offset crosses its zero-y axis. For offset (-200, -100): half is (-100,
            // -50), gy is 2500/-100 = -25, and the crossing is -125, which is 125 from both ends.
            // fproject2 is the midpoint and fproject3 the crossing.
            PointF gpoint = new PointF(pageFlip.pageRect.left + pageFlip.pageRect.width(), pageFlip.pageRect.top + pageFlip.pageRect.height());
            PointF gfproject = CurlPageFlip.subtractFlipY(fproject, gpoint);
            PointF gfcpoint = new PointF(gfproject.x / 2, gfproject.y / 2);
            float gx = gfcpoint.x;
            // A half-offset with x equal to 0 has no crossing, so gy is taken as 0 rather than
            // dividing by zero.
            float gy = gfcpoint.x == 0.0f ? 0 : gfcpoint.y * gfcpoint.y / gfcpoint.x;
            PointF gfkpoint = new PointF(gx + gy, 0);
            PointF fproject2 = CurlPageFlip.addFlipY(gfcpoint, gpoint);
            PointF fproject3 = CurlPageFlip.addFlipY(gfkpoint, gpoint);
            
            // hpoint lies pageHeight from fproject, at a right angle to the line from fproject3 to
            // fproject; subtracting π/2 from beta makes that quarter turn.
            PointF ffproject3 = CurlPageFlip.subtractFlipY(fproject, fproject3);
            float beta = (float)Math.atan2(ffproject3.y, ffproject3.x);
            beta = (float)(beta - Math.PI / 2);
            float hx = fproject.x + pageFlip.pageHeight * FloatMath.cos(beta);
            float hy = fproject.y - pageFlip.pageHeight * FloatMath.sin(beta);
            PointF hpoint = new PointF(hx, hy);
            
            // m1 is the rise of the line through fproject3 and fproject2 over the run from gpoint
            // to fproject3, which places j2 above gpoint. nx is that line's run over a rise of
            // pageHeight, which places d and e on the top edge on either side of fproject3. Each
            // is 0 when its divisor is 0.
            PointF g2fproject2 = CurlPageFlip.subtractFlipY(fproject2, fproject3);
            PointF g2gfcpoint = CurlPageFlip.subtractFlipY(fproject3, gpoint);
            float m1 = Math.abs(g2fproject2.x) == 0 ? 0 : Math.abs(g2gfcpoint.x) * Math.abs(g2fproject2.y) / Math.abs(g2fproject2.x);
            PointF j = new PointF(0.0f, m1);
            PointF j2 = CurlPageFlip.addFlipY(j, gpoint);
            
            float nx = g2fproject2.y == 0 ? 0 : Math.abs(g2fproject2.x) * pageFlip.pageHeight / Math.abs(g2fproject2.y);
            PointF d = new PointF(fproject3.x - nx, pageFlip.pageRect.top);
            PointF e = new PointF(fproject3.x + nx, pageFlip.pageRect.top);
            
            int page = 0;
            
            // If hpoint passes the right edge, the front region is the triangle fproject,
            // fproject3, j2, with p4 repeating p1 and page set to 1. If hpoint is above the top
            // edge, the fourth corner is e; otherwise it is d.
            if (hpoint.x > pageFlip.pageRect.left + pageFlip.pageRect.width()) {
                page = 1;
                pageFlip.frontRegion.p1 = fproject;
                pageFlip.frontRegion.p2 = fproject3;
                pageFlip.frontRegion.p3 = j2;
                pageFlip.frontRegion.p4 = fproject;
            }
            else if (hpoint.y < pageFlip.pageRect.top) {
                pageFlip.frontRegion.p1 = fproject;
                pageFlip.frontRegion.p2 = fproject3;
                pageFlip.frontRegion.p3 = e;
                pageFlip.frontRegion.p4 = hpoint;
            }
            else {
                pageFlip.frontRegion.p1 = fproject;
                pageFlip.frontRegion.p2 = fproject3;
                pageFlip.frontRegion.p3 = d;
                pageFlip.frontRegion.p4 = hpoint;
            }
            
            pageFlip.frontRegion.angle = 2 * Math.PI - (beta - Math.PI / 2);
            pageFlip.frontRegion.offset = new PointF(0, -pageFlip.pageHeight);
            pageFlip.frontRegion.anchorPoint = new PointF(0.0f, 1.0f);
            
            // controlPoint is the midpoint between the point built from p1 toward p2 and the point
            // built from p3 toward p4; in the triangle case the p3-to-p4 part is zero.
            PointF p2p1 = CurlPageFlip.subtractFlipY(pageFlip.frontRegion.p2, pageFlip.frontRegion.p1);
            PointF p4p3 = page == 1 ? new PointF(0.0f, 0.0f) : CurlPageFlip.subtractFlipY(pageFlip.frontRegion.p4, pageFlip.frontRegion.p3);

            PointF isAcProj = CurlPageFlip.addFlipY(p2p1, pageFlip.frontRegion.p1);
            PointF osAcProj = CurlPageFlip.addFlipY(p4p3, pageFlip.frontRegion.p3);
            PointF cp1 = CurlPageFlip.subtractFlipY(osAcProj, isAcProj);
            
            PointF p = new PointF(cp1.x / 2, cp1.y / 2);
            pageFlip.frontRegion.controlPoint = CurlPageFlip.addFlipY(p, isAcProj);
            
            // The back region shares the fold edge p2–p3 with the front and starts at the
            // bottom-right corner. Its p4 repeats that corner for a triangle and is the top-right
            // corner otherwise.
            pageFlip.backRegion.angle = 0.0f;
            pageFlip.backRegion.offset = new PointF();
            pageFlip.backRegion.anchorPoint = new PointF();
            pageFlip.backRegion.p1 = new PointF(pageFlip.pageRect.left + pageFlip.pageRect.width(), pageFlip.pageRect.top + pageFlip.pageRect.height());
            pageFlip.backRegion.p2 = pageFlip.frontRegion.p2;
            pageFlip.backRegion.p3 = pageFlip.frontRegion.p3;
            
            if (page == 1) {
                pageFlip.backRegion.p4 = pageFlip.backRegion.p1;
            }
            else {
                pageFlip.backRegion.p4 = new PointF(pageFlip.pageRect.left + pageFlip.pageRect.width(), pageFlip.pageRect.top);
            }
            
            PointF p2p1back = CurlPageFlip.subtractFlipY(pageFlip.backRegion.p2, pageFlip.backRegion.p1);
            PointF p4p3back = page == 1 ? new PointF(0.0f, 0.0f) : CurlPageFlip.subtractFlipY(pageFlip.backRegion.p4, pageFlip.backRegion.p3);
            PointF isAcProjBack = CurlPageFlip.addFlipY(p2p1back, pageFlip.backRegion.p1);
            PointF osAcProjBack = CurlPageFlip.addFlipY(p4p3back, pageFlip.backRegion.p3);
            PointF cp1back = CurlPageFlip.subtractFlipY(osAcProjBack, isAcProjBack);
            PointF pback = new PointF(cp1back.x / 2, cp1back.y / 2);
            pageFlip.backRegion.controlPoint = CurlPageFlip.addFlipY(pback, isAcProjBack);
            
            // Both shadows start at fproject2, the fold midpoint: the back shadow reaches half way
            // to fproject and the front shadow a quarter of the way.
            PointF gfproject3Proj = CurlPageFlip.subtractFlipY(fproject, fproject2);
            gfproject3Proj.x /= 2;
            gfproject3Proj.y /= 2;
            PointF p5 = CurlPageFlip.addFlipY(gfproject3Proj, fproject2);
            pageFlip.backShadow.from = fproject2;
            pageFlip.backShadow.to = p5;
            
            pageFlip.frontShadow.from = fproject2;
            PointF p1p2 = CurlPageFlip.subtractFlipY(fproject, fproject2);
            p1p2.x /= 4;
            p1p2.y /= 4;
            PointF tp = CurlPageFlip.addFlipY(p1p2, fproject2);
            pageFlip.frontShadow.to = tp;
            
            // Mirroring applies only if the flags were set again after being cleared above. It
            // moves every region and shadow point, including foldShadow, which this method does
            // not otherwise set.
            if (pageFlip.horizontalFlip) {
                pageFlip.frontRegion.offset.x -= pageFlip.pageWidth;
                pageFlip.frontRegion.anchorPoint.x++;
                pageFlip.frontRegion.angle = 2 * Math.PI - pageFlip.frontRegion.angle;
            }
            
            if (pageFlip.verticalFlip) {
                pageFlip.frontRegion.offset.y = 0.0f;
                pageFlip.frontRegion.anchorPoint.y = 0.0f;
                pageFlip.frontRegion.angle = 2 * Math.PI - pageFlip.frontRegion.angle;
            }
            
            if (pageFlip.verticalFlip || pageFlip.horizontalFlip) {
                pageFlip.frontRegion.p1 = pageFlip.mirrorPoint(pageFlip.frontRegion.p1, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.frontRegion.p2 = pageFlip.mirrorPoint(pageFlip.frontRegion.p2, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.frontRegion.p3 = pageFlip.mirrorPoint(pageFlip.frontRegion.p3, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.frontRegion.p4 = pageFlip.mirrorPoint(pageFlip.frontRegion.p4, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.frontRegion.controlPoint = pageFlip.mirrorPoint(pageFlip.frontRegion.controlPoint, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                
                pageFlip.backRegion.p1 = pageFlip.mirrorPoint(pageFlip.backRegion.p1, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.backRegion.p2 = pageFlip.mirrorPoint(pageFlip.backRegion.p2, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.backRegion.p3 = pageFlip.mirrorPoint(pageFlip.backRegion.p3, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.backRegion.p4 = pageFlip.mirrorPoint(pageFlip.backRegion.p4, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.backRegion.controlPoint = pageFlip.mirrorPoint(pageFlip.backRegion.controlPoint, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                
                pageFlip.backShadow.from = pageFlip.mirrorPoint(pageFlip.backShadow.from, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.backShadow.to = pageFlip.mirrorPoint(pageFlip.backShadow.to, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.frontShadow.from = pageFlip.mirrorPoint(pageFlip.frontShadow.from, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.frontShadow.to = pageFlip.mirrorPoint(pageFlip.frontShadow.to, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.foldShadow.from = pageFlip.mirrorPoint(pageFlip.foldShadow.from, pageFlip.verticalFlip, pageFlip.horizontalFlip);
                pageFlip.foldShadow.to = pageFlip.mirrorPoint(pageFlip.foldShadow.to, pageFlip.verticalFlip, pageFlip.horizontalFlip);
            }
            
            this.invalidate();
        }
    }

    /**
     * Each overlay that is already null is skipped.
     */
    private void removeOverlays() {
        if (frontView != null) {
            container.removeView(frontView);
            frontView = null;
        }

        if (backView != null) {
            container.removeView(backView);
            backView = null;
        }
    }

    /**
     * Without leftBitmap no overlay is made, and the fields stay null as removeOverlays left them
     * in the Begin step.
     */
    private void createLeftOverlays() {
        if (leftBitmap != null) {
            frontView = new CurlPageView(this.getContext(), pageBounds, pageFlip, leftBitmap, twoPageMode, overlayBitmap);
            backView = new BehindPageView(this.getContext(), pageBounds, pageFlip, leftBitmap, twoPageMode);
        }
    }

    private void createRightOverlays() {
        if (rightBitmap != null) {
            frontView = new CurlPageView(this.getContext(), pageBounds, pageFlip, rightBitmap, twoPageMode, overlayBitmap);
            backView = new BehindPageView(this.getContext(), pageBounds, pageFlip, rightBitmap, twoPageMode);
        }
    }

    /**
     * The current page curls on the front while the left page shows behind it; displayBitmap is
     * unchanged.
     */
    private void createCrossOverlays() {
        frontView = new CurlPageView(this.getContext(), pageBounds, pageFlip, displayBitmap, twoPageMode, overlayBitmap);
        backView = new BehindPageView(this.getContext(), pageBounds, pageFlip, leftBitmap, twoPageMode);
    }

    /**
     * The right page curls on the front over the current page. displayBitmap becomes rightBitmap,
     * so this view already shows that page under the overlays, while savedBitmap keeps the old
     * page for resetFlip.
     */
    private void createReverseOverlays() {
        frontView = new CurlPageView(this.getContext(), pageBounds, pageFlip, rightBitmap, twoPageMode, overlayBitmap);
        backView = new BehindPageView(this.getContext(), pageBounds, pageFlip, displayBitmap, twoPageMode);
        displayBitmap = rightBitmap;
    }

    /**
     * Plays a turn toward the left bitmap without touch. It starts a drag in the middle of the
     * bottom corner band, on the right edge for the left close type and on the left edge
     * otherwise, then moves a quarter page inward and one pixel up, takes one step and finishes.
     * With pageWidth 800 and curlFactor 0.1 the start is 40 px in and the move is 200 px. Returns
     * false only when there is no leftBitmap, after reporting 0.
     */
    public boolean turnPageForward()
    {
        boolean result = false;
        
        if (leftBitmap == null)
        {
            notifyUpdatePage(0);
        }
        else
        {
            float cd = pageFlip.pageWidth * pageFlip.curlFactor;
            float ch = pageFlip.pageHeight * pageFlip.curlFactor;
            
            float slide = (pageFlip.pageWidth / 4);
            PointF startPoint = new PointF();
            if (PageFlipCloseType.LeftCloseType == closeType) {
                startPoint.x = pageBounds.right - (cd / 2);
                startPoint.y = pageBounds.bottom - (ch / 2);
            }
            else {
                startPoint.x = pageBounds.left + (cd / 2);
                startPoint.y = pageBounds.bottom - (ch / 2);
            }
            
            try {
                // A flip that is already animating is reused: its dragPoint is moved instead of
                // starting a new drag.
                if (timer == null)
                    startDrag(startPoint.x, startPoint.y);
                
                if (PageFlipCloseType.LeftCloseType == closeType) {
                    dragPoint.x -= slide;
                }
                else {
                    dragPoint.x += slide;
                }
                dragPoint.y -= 1;
                
                advanceFlip();
                // If the single step leaves lastPoint at fixedPoint, finishFlip's no-movement rule
                // counts the turn as completed.
                finishFlip();
                
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                
                finishFlip();
                resetFlip();
                
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Same as turnPageForward but toward the right bitmap: it needs rightBitmap, starts from the
     * opposite edge and moves the other way.
     */
    public boolean turnPageBackward()
    {
        boolean result = false;
        
        if (rightBitmap == null)
        {
            notifyUpdatePage(0);
        }
        else
        {
            float cd = pageFlip.pageWidth * pageFlip.curlFactor;
            float ch = pageFlip.pageHeight * pageFlip.curlFactor;
            
            float slide = (pageFlip.pageWidth / 4);
            PointF startPoint = new PointF();
            if (PageFlipCloseType.LeftCloseType == closeType) {
                startPoint.x = pageBounds.left + (cd / 2);
                startPoint.y = pageBounds.bottom - (ch / 2);
            }
            else {
                startPoint.x = pageBounds.right - (cd / 2);
                startPoint.y = pageBounds.bottom - (ch / 2);
            }
            
            try {
                if (timer == null)
                    startDrag(startPoint.x, startPoint.y);
                
                if (PageFlipCloseType.LeftCloseType == closeType) {
                    dragPoint.x += slide;
                }
                else {
                    dragPoint.x -= slide;
                }
                dragPoint.y -= 1;
                
                advanceFlip();
                finishFlip();
                
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                
                finishFlip();
                resetFlip();
                
                result = true;
            }
        }
        
        return result;
    }
}
