/*
 * Wraps one CurlCurrentPageView as its only child and satisfies PageFlipper by forwarding each
 * call to it, so callers only deal with the PageFlipper side. Bitmaps, drag points and turn
 * requests go straight down to the child, and its boolean results come straight back. Animation
 * events travel the other way. The child reports to a fixed inner listener created in the
 * constructor, which relays them to whichever listener was last given to setAnimationListener, so
 * that listener can be set or replaced at any time after construction.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * <h1>ページめくりコントロールブリッジクラス</h1> 
 * <p>
 * このクラスは {@link CurlCurrentPageView} を他のビュー内へ埋め込む際のブリッジとしての役割を持ちます。
 * <p>
 * なお、このクラスは内部実装用のクラスで本パッケージの外側からの参照はできません。
 *
 */
final class CurlPageLayout
  extends RelativeLayout
  implements PageFlipper {
    private CurlCurrentPageView curlView;       // オリジナルカール処理コントロール
    private SheetView.PageAnimationListener animationListener;
    /**
     * Starts false and no method in this class changes it, so the relay's log lines stay off.
     */
    private boolean debugLogging = false;

    /**
     * コンストラクター
     *
     * @param context オーナー {@link Context} オブジェクト
     * @param side
     */
    public CurlPageLayout(Context context, int side) {
        super(context);
        // The side value is passed through unchanged, and the child also receives a reference to
        // this layout.
        curlView = new CurlCurrentPageView(context, side, this);
        addView(curlView);
        curlView.setPageAnimationListener(new SheetView.PageAnimationListener() {
            @Override
            public void onUpdatePage(int r) {
                if (1 == r) {
                    if(debugLogging) 
                        Log.d("CallBack", "NextPage");
                    if(animationListener != null)
                        animationListener.onUpdatePage(1);
                }
                else if (2 == r) {
                    if(debugLogging) 
                        Log.d("CallBack", "BackPage"); 
                    if(animationListener != null)
                        animationListener.onUpdatePage(2);
                }
                else if (0 == r) {
                    if(debugLogging) Log.d("CallBack", "CurrentPage");
                    if(animationListener != null)
                        animationListener.onUpdatePage(0);
                }
                else if (3 == r) {
                    if(animationListener != null)
                        animationListener.onUpdatePage(3);
                }
            }

            @Override
            public void onStartEffect() {
                if(animationListener != null)
                    animationListener.onStartEffect();
            }

            @Override
            public void onEndEffect(boolean finished) {
                if(animationListener != null)
                    animationListener.onEndEffect(finished);
            }
        });
    }

    @Override
    public final void setOnTouchListener(OnTouchListener listener) {
        curlView.setOnTouchListener(listener);
    }

    @Override
    public final void setInteractive(boolean interactive) {
        // setInteractive maps onto the child's two-page mode flag, passed through as is.
        curlView.setTwoPageMode(interactive);
    }

    @Override
    public final void setPageIndex(int index) {
        curlView.setPageSide(index);
    }

    @Override
    public final void setPageBitmap(Bitmap bitmap) {
        curlView.setNextPage(bitmap);
    }

    @Override
    public final boolean changePage() {
        return curlView.flipToNextPage();
    }

    @Override
    public final void setBackPageBitmap(Bitmap bitmap) {
        // This is the only bitmap setter that calls invalidate here, so the layout redraws right
        // after the back bitmap changes; the other setters request no redraw in this class.
        curlView.setCurrentBitmap(bitmap);
        invalidate();
    }

    @Override
    public final void setFrontPageBitmap(Bitmap bitmap) {
        curlView.setLeftBitmap(bitmap);
    }

    @Override
    public final void setNextPageBitmap(Bitmap bitmap) {
        curlView.setRightBitmap(bitmap);
    }

    @Override
    public final void setLooped(boolean looped) {
        curlView.setSpineFree(looped);
    }

    @Override
    public final boolean turnPrevious() {
        return curlView.turnPageBackward();
    }

    @Override
    public final boolean turnNext() {
        return curlView.turnPageForward();
    }

    @Override
    public final boolean isPointInPage(float x, float y) {
        // Answers by calling the child's startDrag at the point and returning its result, so
        // asking this question also issues startDrag; dragTo and releaseDrag are forwarded the
        // same way.
        return curlView.startDrag(x, y);
    }

    @Override
    public final boolean dragTo(float x, float y) {
        return curlView.dragTo(x, y);
    }

    @Override
    public final boolean releaseDrag() {
        return curlView.finishFlip();
    }

	@Override
	public final void setPrevPageBitmap(Bitmap bitmap) {
		curlView.setOverlayBitmap(bitmap);
	}

	@Override
	public final void setAnimationListener(SheetView.PageAnimationListener listener) {
		// Only stored. The relay built in the constructor reads this field on every event, so
		// passing null stops forwarding.
		animationListener = listener;
	}
}
