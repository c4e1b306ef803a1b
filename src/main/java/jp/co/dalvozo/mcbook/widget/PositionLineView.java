/*
 * Draws a strip of white vertical tick marks, one per mark position scaled against maxValue, plus
 * a red cursor line when the current position lands on a mark. The ticks are pre-rendered into two
 * cached bitmaps, one left-to-right and one mirrored, and onDraw picks between them by the
 * reversed flag that setMode or setChecked sets. The setters only store values. The tick cache is
 * rebuilt when onDraw sees a width change or when rebuildBitmaps is called, so callers that change
 * marks or maxValue must call it themselves.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

class PositionLineView extends View implements Checkable {
    private final String tag = "PositionLineView";

    /**
     * Reversed state used for mode 0; other modes use its negation.
     */
    private final boolean reversedDefault = false;

    private int[] markPositions = null;
    private int maxValue = -1;
    private float contentWidth = -1;
    
    private Bitmap normalBitmap = null;
    private Bitmap reversedBitmap = null;
    private Bitmap cursorBitmap = null;
    /**
     * Width and height the cached bitmaps were built for; -1 forces a build on the first draw.
     */
    private int cachedWidth;
    private int cachedHeight;
    
    private int position = -1;
    private int mode = 1;
    private boolean reversed = false;

    public PositionLineView(Context context) {
        super(context);

        maxValue = -1;
        markPositions = null;
        normalBitmap = null;
        reversedBitmap = null;
        position = -1;
        cachedWidth = -1;
        cachedHeight = -1;
        mode = 1;
        reversed = false;
    }

    public PositionLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        maxValue = -1;
        markPositions = null;
        normalBitmap = null;
        reversedBitmap = null;
        position = -1;
        cachedWidth = -1;
        cachedHeight = -1;
        mode = 1;
        reversed = false;
    }

    public PositionLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        maxValue = -1;
        markPositions = null;
        normalBitmap = null;
        reversedBitmap = null;
        position = -1;
        cachedWidth = -1;
        cachedHeight = -1;
        mode = 1;
        reversed = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float topPos = 0;
        float bottomPos = getHeight();
        final float paddingLeft = getPaddingLeft();
        final float paddingRight = getPaddingRight();
        float leftPos = 0;

        // Only width is compared, so a change in height alone keeps the old tick bitmaps.
        if (reversed) {
            if (getWidth() != cachedWidth) {
                rebuildBitmaps();
            }
            if (reversedBitmap != null) {
                canvas.drawBitmap(reversedBitmap, 0, 0, null);
            }
        } else {
            if (getWidth() != cachedWidth) {
                rebuildBitmaps();
            }
            if (normalBitmap != null) {
                canvas.drawBitmap(normalBitmap, 0, 0, null);
            }
        }

        if (cursorBitmap != null) {
            cursorBitmap = null;
        }
        
        final float bitmapWidth = getWidth();
        final float bitmapHeight = getHeight();
        // The cursor layer is allocated again on every draw at the view's current size.
        cursorBitmap = Bitmap.createBitmap((int)bitmapWidth, (int)bitmapHeight, Bitmap.Config.ARGB_8888);
        
        Canvas cursorCanvas = new Canvas(cursorBitmap);

        if (markPositions != null && markPositions.length > 0) {
            leftPos = paddingLeft;
            contentWidth = bitmapWidth - paddingLeft - paddingRight;

            Paint p = new Paint();
            p.setColor(0xFFFF0000);

            float lineX = 0;
            // A cursor appears only when position is within maxValue and equals one of the mark
            // positions; otherwise the layer stays transparent.
            if (position <= maxValue) {
                for (int i = 0; i < markPositions.length; i++) {
                    // The x offset scales position to the content width: maxValue 200, content
                    // width 400 and position 50 give 100, mirrored to 300 when reversed.
                    if (markPositions[i] == position) {
                        //トンボの位置ではなく現在位置（Pos）をカーソルとする
                        lineX = (position * 100.0f / (float)(maxValue) * (float)contentWidth / 100.0f);
                        if (reversed) {
                            lineX = contentWidth - lineX;
                        }
                        cursorCanvas.drawLine(leftPos + lineX, topPos, leftPos + lineX, bottomPos, p);
                        // Setting i past the end stops the search after the first match.
                        i = markPositions.length;
                    }
                }
            }
        } else {
            invalidate();
        }
        if (cursorBitmap != null) {
            canvas.drawBitmap(cursorBitmap, 0, 0, null);
        }
    }

    /**
     * Drops both caches and draws them again at the current size. A zero width or height leaves
     * them null but still records that size, so the next draw at a real size rebuilds them.
     */
    public final void rebuildBitmaps() {
        if (normalBitmap != null) {
            normalBitmap = null;
        }
        if (reversedBitmap != null) {
            reversedBitmap = null;
        }

        cachedWidth = getWidth();
        cachedHeight = getHeight();

        if (cachedWidth == 0 || cachedHeight == 0) {
            return;
        }

        normalBitmap = Bitmap.createBitmap(cachedWidth, cachedHeight, Bitmap.Config.ARGB_8888);
        reversedBitmap = Bitmap.createBitmap(cachedWidth, cachedHeight, Bitmap.Config.ARGB_8888);

        Canvas normalCanvas = new Canvas(normalBitmap);
        Canvas reversedCanvas = new Canvas(reversedBitmap);

        float topPos = 0;
        float bottomPos = cachedHeight;
        float paddingLeft = 0;
        float paddingRight = 0;
        float leftPos = 0;

        if (markPositions != null && markPositions.length > 0) {
            paddingLeft = getPaddingLeft();
            paddingRight = getPaddingRight();
            leftPos = paddingLeft;
            // Padding is applied only when there are marks; the content width leaves it out, so
            // ticks span from the left padding to the right padding.
            contentWidth = cachedWidth - paddingLeft - paddingRight;

            Paint p = new Paint();
            p.setColor(0xFFFFFFFF);

            float lineX = 0;
            for (int i = 0; i < markPositions.length; i++) {
                // Marks past maxValue are skipped; each kept mark is drawn in both bitmaps,
                // mirrored within the content width in the reversed one.
                if (markPositions[i] <= maxValue) {
                    lineX = (markPositions[i] * 100.0f / (float)(maxValue) * (float)contentWidth / 100.0f);
                    normalCanvas.drawLine(leftPos + lineX, topPos, leftPos + lineX, bottomPos, p);
                    lineX = contentWidth - lineX;
                    reversedCanvas.drawLine(leftPos + lineX, topPos, leftPos + lineX, bottomPos, p);
                }
            }
        } else {
            invalidate();
        }
    }

    public final void setMaxValue(int count) {
        maxValue = count;
    }

    public final void setMarkPositions(int[] positions) {
        markPositions = positions;
    }

    public final void setPosition(int pos) {
        position = pos;
    }

    /**
     * Mode 0 gives left-to-right ticks and any other value gives the mirrored ones.
     */
    public final void setMode(int set) {
        mode = set;
        if (mode == 0) {
            setChecked(reversedDefault);
        } else {
            setChecked(!reversedDefault);
        }
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void setChecked(boolean checked) {
        reversed = checked;
        refreshDrawableState();        
    }

    @Override
    public void toggle() {
        setChecked(!reversed);
    }
}
