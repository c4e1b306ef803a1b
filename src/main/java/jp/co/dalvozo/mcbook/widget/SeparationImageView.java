package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 画像拡大表示ビュー
 * Shows the pages handed to setPages one at a time, panned and zoomed by FreeScrollView, with the
 * page's title (and its number among several) above and its caption below. A horizontal swipe
 * while the page is no wider than the view steps to the next or previous page, and a single tap
 * or the back key ends the view through the OnFinishListener.
 */
final class SeparationImageView extends FreeScrollView {
    /**
     * Told when the user closes the view; the owner removes it.
     */
    interface OnFinishListener {
        void onFinish();
    }

    private OnFinishListener onFinishListener;
    private PageItem[] pages = new PageItem[0];
    private int pageIndex = 0;
    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Without it a swipe to the left shows the next page; with it a swipe to the right does.
     */
    private boolean reverse = false;
    /**
     * 0 starts with the whole image in the view; any other value starts with the view filled.
     */
    private int fitMode = 0;
    /**
     * Starts with the image's width fitted to the view's; wins over fitMode.
     */
    private boolean fitWidth = false;
    private float touchDownX;

    public SeparationImageView(Context context) {
        super(context);
        // Lets the owner's requestFocus take focus from the page below, in touch mode too, so that
        // the back key comes here.
        setFocusable(true);
        setFocusableInTouchMode(true);
        textPaint.setTextSize(SheetPainter.applyScale(16));
    }

    public void setOnFinishListener(OnFinishListener listener) {
        onFinishListener = listener;
    }

    public void setReverseDirection() {
        reverse = true;
    }

    public void setFitMode(int mode) {
        fitMode = mode;
    }

    public void setFitWidth(boolean fit) {
        fitWidth = fit;
    }

    public void setPages(PageItem[] items) {
        pages = items;
        showPage(0);
    }

    /**
     * Out-of-range indexes are ignored. A page that cannot be decoded shows nothing.
     */
    private void showPage(int index) {
        if (index < 0 || index >= pages.length) {
            return;
        }
        pageIndex = index;
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        byte[] data = pages[index].getImageData();
        if (data != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                SheetPainter.markLowMemory();
            }
        }
        if (bitmap != null) {
            setContentSize(bitmap.getWidth(), bitmap.getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // setScale keeps the scale within FreeScrollView's limits, at most the image's own pixel
        // size.
        if (fitWidth) {
            setScale((float) w / getContentWidth());
        } else if (fitMode != 0) {
            setScale(Math.max((float) w / getContentWidth(), (float) h / getContentHeight()));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            PointF pos = getScrollPos();
            float scale = getScale();
            canvas.save();
            canvas.translate(-pos.x, -pos.y);
            canvas.scale(scale, scale);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.restore();
        }
        if (pages.length > 0) {
            String title = pages[pageIndex].getName();
            if (pages.length > 1) {
                title = (title != null ? title + "  " : "") + (pageIndex + 1) + "/" + pages.length;
            }
            drawLabel(canvas, title, true);
            drawLabel(canvas, pages[pageIndex].getCaption(), false);
        }
        // scroll bars
        super.onDraw(canvas);
    }

    /**
     * One line of white text on a dark band along the top or the bottom edge; nothing for an empty
     * text.
     */
    private void drawLabel(Canvas canvas, String text, boolean top) {
        if (text == null || text.length() == 0) {
            return;
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int pad = SheetPainter.applyScale(6);
        float height = fm.descent - fm.ascent + pad * 2;
        float y = top ? 0 : getHeight() - height;
        textPaint.setColor(Color.argb(160, 0, 0, 0));
        canvas.drawRect(0, y, getWidth(), y + height, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(text, pad, y + pad - fm.ascent, textPaint);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && onFinishListener != null) {
            onFinishListener.onFinish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOverrideTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = e.getX();
            break;
        case MotionEvent.ACTION_UP:
            float dx = e.getX() - touchDownX;
            // Rounded: zooming back out eases the scale to within a pixel of the fit.
            if (Math.round(getContentWidth() * getScale()) <= getWidth() && Math.abs(dx) >= SheetPainter.applyScale(40)) {
                showPage((dx < 0) != reverse ? pageIndex + 1 : pageIndex - 1);
            }
            break;
        }
        // The event still goes on to the scrolling.
        return false;
    }

    @Override
    public void onScroll(float x, float y, float scale) {
        invalidate();
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTap(MotionEvent e) {
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        }
        return true;
    }
}
