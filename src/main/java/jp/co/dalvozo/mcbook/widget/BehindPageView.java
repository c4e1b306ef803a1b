/*
 * Draws the page that lies under the part of a sheet being turned. Each onDraw clips the canvas to
 * the four-corner back region held in pageFlip, then copies the matching top-left area of the page
 * bitmap into it. It then lays a linear-gradient shadow over the clipped area. The flip geometry
 * is read from the shared CurlPageFlip object on every draw, so the view only matches the current
 * turn if that object is updated before the view is invalidated. lightShadow chooses a white or a
 * black shadow and can be changed between draws.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * めくられている領域の背後のページを表示する為のビュー
 */
final class BehindPageView extends View {
    private static boolean debugEnabled = false;
    private static String logTag = "BehindPageView";

    /**
     * Shared flip state. backRegion gives the clip corners and frontShadow gives the gradient's
     * start and direction, and both are read anew in each draw.
     */
    private CurlPageFlip pageFlip;
    private Bitmap pageBitmap;
    private boolean lightShadow;

    /**
     * Copied in the constructor, so later changes to the caller's RectF do not affect this view.
     * Its width and height size the bitmap copy, and the shadow fills it.
     */
    public RectF bounds;
    /**
     * Reused across draws; onDraw replaces its shader each time.
     */
    private Paint paint = new Paint();

    public BehindPageView(Context context, RectF bounds, CurlPageFlip pageFlip, Bitmap pageBitmap, boolean lightShadow) {
        super(context);

        this.bounds = new RectF(bounds);
        this.pageFlip = pageFlip;
        this.pageBitmap = pageBitmap;
        this.lightShadow = lightShadow;
    }


    public final void setLightShadow(boolean lightShadow) {
        this.lightShadow = lightShadow;
    }


    /**
     * ページ描画処理
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        // The clip comes first, so both the bitmap and the shadow rectangle below are confined to
        // the turned-back quadrilateral, whose outline follows corners p1 to p4 in order.
        clipToPolygon(canvas, new PointF[] { new PointF(pageFlip.backRegion.p1.x, pageFlip.backRegion.p1.y),
                                             new PointF(pageFlip.backRegion.p2.x, pageFlip.backRegion.p2.y),
                                             new PointF(pageFlip.backRegion.p3.x, pageFlip.backRegion.p3.y),
                                             new PointF(pageFlip.backRegion.p4.x, pageFlip.backRegion.p4.y) }
        );

        // 背後ページを描画
        if (pageBitmap != null) {
            // Locks on the bitmap object itself, so other code that writes its pixels under the
            // same lock cannot change it in the middle of a draw.
            synchronized (pageBitmap) {
                // Source and destination are the same rect anchored at 0,0, so the bitmap is drawn
                // unscaled. The casts truncate, so a width of 300.7 copies 300 pixels.
                Rect pageRect = new Rect();
                pageRect.left   = 0;
                pageRect.top    = 0;
                pageRect.right  = (int)bounds.width();
                pageRect.bottom = (int)bounds.height();

                canvas.drawBitmap(pageBitmap, pageRect, pageRect, null);
            }
        }

        // 奥下のページに影をつける
        PointF pointFrom = new PointF(pageFlip.frontShadow.from.x, pageFlip.frontShadow.from.y);
        // pointTo mirrors frontShadow.to through frontShadow.from, so the gradient runs the
        // opposite way at the same length: from (100,50) and to (80,50) give pointTo (120,50).
        PointF pointTo   = new PointF(pageFlip.frontShadow.from.x + (pageFlip.frontShadow.from.x - pageFlip.frontShadow.to.x),
                                      pageFlip.frontShadow.from.y + (pageFlip.frontShadow.from.y - pageFlip.frontShadow.to.y)
        );

        // Each gradient starts at alpha 80 and fades to fully transparent. CLAMP keeps the end
        // colours outside the from-to span, so past pointTo the shadow adds nothing.
        LinearGradient lgShadow;
        if (pageFlip.twoPage == false) {
            if (lightShadow) {
                lgShadow = new LinearGradient(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y, 
                                              Color.argb(80, 255, 255, 255),
                                              Color.argb(0, 255, 255, 255),
                                              Shader.TileMode.CLAMP);
            }
            else {
                lgShadow = new LinearGradient(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y, 
                                              Color.argb(80, 0, 0, 0),
                                              Color.argb(0, 0, 0, 0),
                                              Shader.TileMode.CLAMP);
            }
        }
        else {
            if (lightShadow) {
                lgShadow = new LinearGradient(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y, 
                                              Color.argb(80, 255, 255, 255),
                                              Color.argb(0, 255, 255, 255),
                                              Shader.TileMode.CLAMP);
            }
            else {
                lgShadow = new LinearGradient(pointFrom.x, pointFrom.y, pointTo.x, pointTo.y, 
                                              Color.argb(80, 0, 0, 0),
                                              Color.argb(0, 0, 0, 0),
                                              Shader.TileMode.CLAMP);
            }
        }

        paint.setShader(lgShadow);
        // Fills the whole bounds, but the earlier clip limits the visible shadow to the back
        // region.
        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, paint);

    }


    /**
     * 多角形クリッピング
     */
    private static void clipToPolygon(Canvas canvas, PointF points[]) {
        // A null array skips clipping and leaves the whole canvas drawable, while an empty array
        // gives an empty path that clips everything away. The open path is closed implicitly when
        // it is used as a region.
        if (points != null) {
            Path path = new Path();
            for (int i = 0; i < points.length; i++) {
                if (i == 0) {
                    path.moveTo(points[i].x, points[i].y);
                }
                else {
                    path.lineTo(points[i].x, points[i].y);
                }
            }

            canvas.clipPath(path);
        }
    }

}
