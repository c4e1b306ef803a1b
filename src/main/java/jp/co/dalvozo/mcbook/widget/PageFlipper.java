package jp.co.dalvozo.mcbook.widget;

import android.graphics.Bitmap;

/**
 * ページめくり制御の為のインターフェース
 */
interface PageFlipper {
    /**
     * Setters hand over the bitmaps and options for a page turn; isPointInPage starts a drag at a
     * point on the page, and the other methods turn, drag and release the page.
     */
    public abstract void      setPageIndex(int index);
    public abstract void      setPageBitmap(Bitmap pageBitmap);
    public abstract void      setAnimationListener(SheetView.PageAnimationListener listener);
    public abstract void      setInteractive(boolean interactive);
    public abstract boolean   changePage();
    public abstract boolean   isPointInPage(float x, float y);
    public abstract void      setBackPageBitmap(Bitmap bitmap);
    public abstract void      setLooped(boolean looped);
    public abstract boolean   turnPrevious();
    public abstract boolean   dragTo(float x, float y);
    public abstract void      setFrontPageBitmap(Bitmap bitmap);
    public abstract boolean   turnNext();
    public abstract void      setNextPageBitmap(Bitmap bitmap);
    public abstract boolean   releaseDrag();
    public abstract void      setPrevPageBitmap(Bitmap bitmap);
}
