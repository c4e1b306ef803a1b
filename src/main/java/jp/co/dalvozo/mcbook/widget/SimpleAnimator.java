/*
 * Shows book pages in a FrameLayout holding two stacked ImageViews that trade places on each page
 * turn. Bitmaps are queued first through setFrontPageBitmap, setNextPageBitmap or setPageBitmap.
 * turnNext or turnPrevious then puts the queued bitmap into the view not at currentIndex and runs
 * an out-animation and an in-animation, chosen by the animation mode and the stored direction.
 * When the in-animation ends, a shared listener gives both views the shown bitmap, flips
 * currentIndex and reports the update type. changePage and setBackPageBitmap replace the page
 * without animation and report type 3 from a posted runnable.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dalvozo.mcbook.R;

class SimpleAnimator extends FrameLayout implements PageFlipper {

    public interface AnimationCallback {
        public void onAnimated(int reason);
    }

    private int animationMode = 1;

    /**
     * nextIndex alternates between 0 and 1, and which view sits at currentIndex changes after
     * every finished turn.
     */
    private ImageView[] pageViews = new ImageView[2];

    private int currentIndex;

    private Bitmap currentBitmap = null;

    /**
     * Set by setPageBitmap, setBackPageBitmap and changePage; the end listener clears it only for
     * type 3.
     */
    private Bitmap pendingBitmap = null;

    private Bitmap forwardBitmap = null;

    private Bitmap backwardBitmap = null;

    /**
     * Set by startAnimation2 before the animation starts and by the runnable posted from
     * setBackPageBitmap; read by the end listener.
     */
    private int pageUpdateType;

    /**
     * Value from setPageIndex; startAnimation2 compares it only against 0 and 1.
     */
    private int direction;

    private SheetView.PageAnimationListener pageListener;

    private Animation slideInLeftToRight = null;

    private Animation slideOutLeftToRight = null;

    private Animation slideInRightToLeft = null;

    private Animation slideOutRightToLeft = null;

    private Animation fadeInAnimation;

    private Animation holdAnimation;

    private Animation holdNoDelayAnimation;

    private Animation instantFadeOutAnimation;

    private Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(Animation animation) {
            // Detached because the Animation objects are shared fields; startAnimation2 attaches
            // it again to the next in-animation, so it fires once per turn.
            animation.setAnimationListener(null);
            // 1: forward page shown, 2: backward page shown, 3: pending page shown
            if (pageUpdateType == 1) {
                // The view at currentIndex just played the out-animation, and giving it the new
                // bitmap leaves both views on the same page. Example: with currentIndex 0,
                // turnNext shows the forward bitmap in view 1; here view 0 receives it and stays
                // visible, view 1 is hidden, and currentIndex becomes 1.
                pageViews[currentIndex].setImageBitmap(forwardBitmap);
                currentBitmap = forwardBitmap;
                // Cleared so that a second turnNext without a new setFrontPageBitmap loads null
                // into the incoming view, which then draws no image.
                forwardBitmap = null;
            } else if (pageUpdateType == 2) {
                pageViews[currentIndex].setImageBitmap(backwardBitmap);
                currentBitmap = backwardBitmap;
                backwardBitmap = null;
            } else if (pageUpdateType == 3) {
                currentBitmap = pendingBitmap;
                pendingBitmap = null;
            }
            pageViews[currentIndex].setVisibility(View.VISIBLE);
            pageViews[currentIndex].invalidate();
            pageViews[nextIndex()].setVisibility(View.INVISIBLE);
            currentIndex = nextIndex();
            if (pageListener != null) {
                pageListener.onUpdatePage(pageUpdateType);
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SimpleAnimator(Context context) {
        this(context, null, 0);
    }

    public SimpleAnimator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleAnimator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    private void initViews(Context context) {

        slideInLeftToRight = loadAnimation(R.anim.mor_slide_in_from_left_to_right);
        slideOutLeftToRight = loadAnimation(R.anim.mor_slide_out_from_left_to_right);
        slideInRightToLeft = loadAnimation(R.anim.mor_slide_in_from_right_to_left);
        slideOutRightToLeft = loadAnimation(R.anim.mor_slide_out_from_right_to_left);

        // Mode 2 and type 3 pair these, so the old page holds full alpha for 180 ms while the new
        // one fades in over it.
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setDuration(180l);

        holdAnimation = new AlphaAnimation(1f, 1f);
        holdAnimation.setDuration(180l);

        // Zero-duration pair used when no mode matches; the animation still ends and runs the end
        // listener, so the bitmap swap and listener call happen as for an animated turn.
        holdNoDelayAnimation = new AlphaAnimation(1f, 1f);
        holdNoDelayAnimation.setDuration(0l);

        instantFadeOutAnimation = new AlphaAnimation(1f, 0f);
        instantFadeOutAnimation.setDuration(0l);

        for (int i = 0; i < pageViews.length; i++) {
            // Draws nothing until setImageBitmap receives a non-null bitmap, and holds that
            // bitmap's lock while drawing, so code synchronizing on the same Bitmap cannot run
            // during the draw.
            pageViews[i] = new ImageView(context) {
                private Bitmap imageBitmap = null;

                @Override
                public final void onDraw(Canvas canvas) {
                    if (imageBitmap != null) {
                        synchronized (imageBitmap) {
                            super.onDraw(canvas);
                        }
                    }
                }

                @Override
                public final void setImageBitmap(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    super.setImageBitmap(bitmap);
                }
            };
            pageViews[i].setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews[i].setId(i);
        }

        // currentIndex is still 0 here, so view 0 is added visible and view 1 is added hidden on
        // top of it.
        addView(pageViews[currentIndex]);
        pageViews[nextIndex()].setVisibility(View.INVISIBLE);
        addView(pageViews[nextIndex()]);
    }

    private Animation loadAnimation(int resId) {
        return AnimationUtils.loadAnimation(getContext(), resId);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * With two views, 0 gives 1 and 1 gives 0.
     */
    private int nextIndex() {
        return (currentIndex + 1 >= pageViews.length) ? 0 : currentIndex + 1;
    }

    private void startAnimation2(int pageUpdateType) {

        Animation outAnim = this.instantFadeOutAnimation;
        Animation inAnim = this.holdNoDelayAnimation;

        // animation mode 1 slides, 2 fades, any other switches instantly
        switch (animationMode) {
        case 1:
            // Example: direction 0 with turnNext (type 1), or direction 1 with turnPrevious (type
            // 2), slides right to left. Every other pairing, including direction values other than
            // 0 and 1, slides left to right.
            if ((direction == 0 && pageUpdateType == 1)
                    || (direction == 1 && pageUpdateType == 2)) {
                outAnim = slideOutRightToLeft;
                inAnim = slideInRightToLeft;
            } else {
                outAnim = slideOutLeftToRight;
                inAnim = slideInLeftToRight;
            }
            // Type 3 fades even in slide mode, replacing the choice above.
            if (pageUpdateType == 3) {
                outAnim = holdAnimation;
                inAnim = fadeInAnimation;
            }
            break;
        case 2:
            outAnim = holdAnimation;
            inAnim = fadeInAnimation;
            break;
        default:
            break;
        }

        // Stored before starting, because the end listener reads it to decide which queued bitmap
        // to commit.
        this.pageUpdateType = pageUpdateType;

        inAnim.setAnimationListener(animationEndListener);

        // The incoming view is raised above the outgoing one so its animation draws on top, and
        // both must be visible for either animation to be seen.
        pageViews[nextIndex()].bringToFront();
        pageViews[currentIndex].setVisibility(View.VISIBLE);
        pageViews[nextIndex()].setVisibility(View.VISIBLE);
        pageViews[currentIndex].invalidate();
        pageViews[nextIndex()].invalidate();

        pageViews[currentIndex].startAnimation(outAnim);
        pageViews[nextIndex()].startAnimation(inAnim);
    }

    /**
     * startAnimation2 reads the mode at each turn, so a change applies from the next turn; the
     * initial value 1 means sliding.
     */
    public final void setAnimationMode(int mode) {
        animationMode = mode;
    }

    @Override
    public void finalize() {
    }

    @Override
    public final void setPageIndex(int index) {
        direction = index;
    }

    /**
     * This method and the drag and loop members below return false or ignore their arguments, so
     * this flipper never reacts to touch dragging.
     */
    @Override
    public final boolean isPointInPage(float x, float y) {
        return false;
    }

    @Override
    public final boolean dragTo(float x, float y) {
        return false;
    }

    @Override
    public final void setAnimationListener(SheetView.PageAnimationListener listener) {
        this.pageListener = listener;
    }

    @Override
    public final void setLooped(boolean isLoop) {
    }

    @Override
    public final void setInteractive(boolean isInteractive) {
    }

    @Override
    public final boolean releaseDrag() {
        return false;
    }

    @Override
    public final void setPrevPageBitmap(Bitmap bitmap) {

    }

    @Override
    public final void setPageBitmap(Bitmap bitmap) {
        pendingBitmap = bitmap;
    }

    /**
     * Loads the pending bitmap into the hidden view without showing it, then shows it at once in
     * the current view through setBackPageBitmap; always returns true.
     */
    @Override
    public final boolean changePage() {
        pageViews[nextIndex()].setImageBitmap(pendingBitmap);
        pageViews[nextIndex()].setVisibility(View.INVISIBLE);
        setBackPageBitmap(pendingBitmap);
        return true;
    }

    @Override
    public final void setBackPageBitmap(Bitmap bitmap) {
        pendingBitmap = bitmap;
        currentBitmap = bitmap;
        pageViews[currentIndex].setImageBitmap(currentBitmap);
        pageViews[currentIndex].setVisibility(View.VISIBLE);
        pageViews[currentIndex].invalidate();

        // Posted so the listener hears about type 3 after this call returns, on a later pass of
        // the message queue. It also sets pageUpdateType to 3, overwriting the value the last turn
        // stored.
        post(new Runnable() {
            @Override
            public final void run() {
                pageUpdateType = 3;
                if (pageListener != null) {
                    pageListener.onUpdatePage(pageUpdateType);
                }
            }
        });
    }

    /**
     * Kept for turnPrevious, which shows it as update type 2.
     */
    @Override
    public final void setNextPageBitmap(Bitmap bitmap) {
        backwardBitmap = bitmap;
    }

    /**
     * Kept for turnNext, which shows it as update type 1.
     */
    @Override
    public final void setFrontPageBitmap(Bitmap bitmap) {
        forwardBitmap = bitmap;
    }

    /**
     * Animates the setNextPageBitmap bitmap in as type 2 and returns true even when nothing was
     * queued, in which case the incoming view gets null.
     */
    @Override
    public final boolean turnPrevious() {
        pageViews[nextIndex()].setImageBitmap(backwardBitmap);
        startAnimation2(2);
        return true;
    }

    @Override
    public final boolean turnNext() {
        pageViews[nextIndex()].setImageBitmap(forwardBitmap);
        startAnimation2(1);
        return true;
    }
}
