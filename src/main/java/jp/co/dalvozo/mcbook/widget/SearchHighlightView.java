/*
 * Overlays search hits on a sheet page. setHighlight stores a character range, copies of the hit
 * rectangles and the page size, then posts to the UI thread to set a dimming background and to
 * redraw if the range changed. onDraw passes this state to the static drawHighlight, which paints
 * rounded boxes scaled by targetWidth/256 and then draws the sheet's pixels for the range over
 * them, using the process-wide SharedBuffer. The static paint, RangeColor and RectF are shared by
 * all instances and are used only while highlightPaint is locked.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import jp.co.dalvozo.mcbook.SharedBuffer;
import jp.co.dalvozo.mecl.RangeColor;
import jp.co.dalvozo.mecl.SheetInfo;

/**
 * ハイライトレイヤ
 */
final class SearchHighlightView extends View {
    /**
     * -1 means no range; drawHighlight draws nothing while either end is -1 or rects is null.
     */
    private int rangeStart = -1;
    private int rangeEnd = -1;
    private Rect[] rects = null;
    private int pageWidth = 0;
    private int pageHeight = 0;
    private SheetInfo sheetInfo = null;
    private boolean highlighted = false;

    private static Paint highlightPaint = new Paint();
    private static RangeColor rangeColor = new RangeColor();
    private static RectF tempRect = new RectF();

    public SearchHighlightView(Context context) {
        super(context);
    }

    /**
     * 表示準備
     */
    public final synchronized void setHighlight(final int start, final int end, Rect[] rects,
                              int width, int height,
                              SheetInfo sheetInfo, boolean highlighted) {
        // The old range is captured before it is overwritten, so the posted runnable can tell
        // whether a redraw is needed.
        final int oldStart = this.rangeStart;
        final int oldEnd = this.rangeEnd;

        this.rangeStart = start;
        this.rangeEnd = end;
        this.pageWidth = width;
        this.pageHeight = height;
        this.sheetInfo = sheetInfo;
        this.highlighted = highlighted;

        // Each Rect is copied, so the caller may reuse its array after this returns.
        this.rects = null;
        if (rects != null) {
            int len = rects.length;
            this.rects = new Rect[len];
            for (int i = 0; i < len; i++) {
                this.rects[i] = new Rect(rects[i]);
            }
        }

        // Background changes run on the UI thread through post. When only the highlighted flag
        // changes, the redraw comes from setBackgroundColor.
        this.post(new Runnable() {
            @Override
            public void run() {
                if (SearchHighlightView.this.highlighted) {
                    setBackgroundColor(Color.argb(64, 0, 0, 0));
                }
                else {
                    setBackgroundColor(Color.argb(0, 0, 0, 0));
                }

                if (rangeStart != oldStart || rangeEnd != oldEnd) {
                    postInvalidate();
                }
            }
        });
    }


    /**
     * ハイライトされているか
     */
    public final boolean isHighlighted() {
        return highlighted;
    }


    @Override
    protected final void onDraw(Canvas canvas) {
        // drawBase is passed as the colour for the range's pixels and rangeHighlight as the box
        // colour. A targetWidth of 256 at offset 0,0 keeps the rects at their stored scale.
        int drawBase = this.highlighted ? 0xff0000 : 0xffffff;
        int rangeHighlight = this.highlighted ? 0xffffffff : 0xff0060ff;
        drawHighlight(canvas, this.sheetInfo, this.pageWidth, this.pageHeight,
                      this.rangeStart, this.rangeEnd, this.rects, 
                      drawBase, rangeHighlight, 0, 0, 256);
        super.onDraw(canvas);
    }


    static void drawHighlight(Canvas canvas, SheetInfo sheetInfo, int pageWidth, int pageHeight,
                              int rangeStart, int rangeEnd, Rect[] rects, int drawBase, int rangeHighlight,
                              int drawLeft, int drawTop, int targetWidth) {
        if (rangeStart == -1 || rangeEnd == -1 || rects == null) {
            return;
        }

        // The corner radius is 2 scaled by targetWidth/256 in integer math, so targetWidth 128
        // gives 1 before applyScale and anything below 128 gives 0.
        int rectCurve = SheetPainter.applyScale(2 * targetWidth / 256);

        synchronized (highlightPaint) {
            highlightPaint.setAntiAlias(true);
            highlightPaint.setColor(rangeHighlight);

            for (int i = 0; i < rects.length; i++) {
                // Each edge is divided separately in integers, so a left of 100 at targetWidth 128
                // becomes 50.
                tempRect.set(rects[i].left * targetWidth / 256,
                             rects[i].top * targetWidth / 256,
                             rects[i].right * targetWidth / 256,
                             rects[i].bottom * targetWidth / 256);
                tempRect.offset(drawLeft, drawTop);
                canvas.drawRoundRect(tempRect, rectCurve, rectCurve, highlightPaint);
            }

            // The buffer is a shared singleton, so it stays locked from fill to draw. Its size is
            // pageWidth*pageHeight ints.
            SharedBuffer sharedBuffer = SharedBuffer.getInstance();
            synchronized (sharedBuffer) {
                int bufferSize = pageWidth * pageHeight;
                int[] rasterizeBuffer = sharedBuffer.getRasterizeBuffer(bufferSize);

                // A single-entry array around the shared RangeColor, refilled on each call under
                // the highlightPaint lock.
                RangeColor[] c = { rangeColor };
                c[0].mStart = rangeStart;
                c[0].mEnd = rangeEnd;
                c[0].mColor = drawBase;

                // On OutOfMemoryError the pixel layer is skipped, and the boxes already drawn
                // remain.
                try {
                    sheetInfo.getPixels(rasterizeBuffer,
                                        pageWidth, pageHeight,
                                        drawLeft, drawTop, targetWidth,
                                        c,
                                        true);

                    // Draws the int array as ARGB pixels with a stride of pageWidth, at the canvas
                    // origin regardless of drawLeft and drawTop.
                    canvas.drawBitmap(rasterizeBuffer,
                                      0, pageWidth,
                                      0, 0, pageWidth, pageHeight,
                                      true, null);
                }
                catch (OutOfMemoryError e) {
                }
            }


        }

    }

}
