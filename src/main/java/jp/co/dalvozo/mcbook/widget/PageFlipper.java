package jp.co.dalvozo.mcbook.widget;

import android.graphics.Bitmap;

/**
 * ページめくり制御の為のインターフェース
 */
interface PageFlipper {
    /**
     * Setters hand over the bitmaps and options for a page turn; the is- methods report its state
     * and hit-test a point against the page or its corner.
     */
    public abstract void      setPageIndex(int index);
    public abstract void      setPageBitmap(Bitmap pageBitmap);
    public abstract void      setAnimationListener(SheetView.PageAnimationListener listener);
    public abstract void      setInteractive(boolean interactive);
    public abstract boolean   isTurning();
    public abstract boolean   isPointInPage(float x, float y);
    public abstract void      setBackPageBitmap(Bitmap bitmap);
    public abstract void      setLooped(boolean looped);
    public abstract boolean   isReversed();
    public abstract boolean   isPointInCorner(float x, float y);
    public abstract void      setFrontPageBitmap(Bitmap bitmap);
    public abstract boolean   isCurling();
    public abstract void      setNextPageBitmap(Bitmap bitmap);
    public abstract boolean   isFinished();
    public abstract void      setPrevPageBitmap(Bitmap bitmap);
}
