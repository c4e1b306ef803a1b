/*
 * Draws a gesture hint: a frame with a background drawable and a grey ring, overlaid by a child
 * view that draws white arc arrows for chosen directions and an optional caption. All geometry is
 * laid out in a box of WIDTH×HEIGHT units passed through SheetPainter.applyScale and centred on
 * that box, not on the view's measured size. setInfo passes the caption, its alignment and the
 * direction bits to the overlay, whose next draw uses them.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.dalvozo.mcbook.R;

public class GestureGuideView extends FrameLayout {

    private static final int arrowColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
    private static final int circleColor = Color.argb(0xFF, 0x80, 0x80, 0x80);
    private static final int textColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);

    /**
     * Design size of the guide box in unscaled units; both draw methods centre their shapes at
     * half of it.
     */
    public static final int HEIGHT = 180;
    public static final int WIDTH = 180;

    // ガイドの表示フラグ
    public static final int SHOW_FLAG_LEFT = 0x01;
    /**
     * With SHOW_FLAG_LEFT these are bits for setInfo's direction argument; the overlay tests the
     * same values, and they combine, as LEFT | RIGHT gives 0x05.
     */
    public static final int SHOW_FLAG_TOP = 0x02;
    public static final int SHOW_FLAG_RIGHT = 0x04;
    public static final int SHOW_FLAG_BOTTOM = 0x08;

    private GuideOverlay foreground = null;

    /**
     * ガイドの矢印とテキストを描く。
     */
    private final class GuideOverlay extends View {

        private String text = "";
        /**
         * Values other than 1, 2 or 4 draw no caption.
         */
        private int textPos = 2; // 1 : left , 2 : center ,  4 : right
        private int directions = 0;

        public GuideOverlay(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public final void setGuideInfo(String aText, int aPos, int aDir) {
            text = aText;
            textPos = aPos;
            directions = aDir;
        }

        @Override
        protected final void onDraw(Canvas canvas) {

            int bmp_width = SheetPainter.applyScale(WIDTH), bmp_height = SheetPainter.applyScale(HEIGHT);
            Paint paint = new Paint();
            Paint paintArrow = new Paint();

            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(SheetPainter.applyScale(6));
            paint.setStrokeCap(Paint.Cap.SQUARE);

            paintArrow.setAntiAlias(true);
            paintArrow.setStyle(Paint.Style.FILL);
            paintArrow.setColor(arrowColor);

            // A 128-unit square centred in the box, so the arcs follow the same radius-64 circle
            // as the parent's ring.
            RectF rect = new RectF(0.0f, 0.0f, SheetPainter.applyScale(64) * 2, SheetPainter.applyScale(64) * 2);

            rect.offset(bmp_width / 2 - rect.width() / 2.0f, bmp_height / 2 - rect.height()
                    / 2.0f);

            paint.setColor(arrowColor);

            // Each direction draws a 90° arc over its quarter of the ring plus a filled triangle
            // with its base 70 units from centre and its tip at 81. Angles run clockwise from
            // three o'clock, so 135–225° is the left quarter.
            if ((directions & 0x01) != 0) {
                Path path;

                // 左
                canvas.drawArc(rect, 135.0f, 90.0f, false, paint);
                path = new Path();

                path.moveTo(bmp_width / 2 - SheetPainter.applyScale(70), bmp_height / 2 - SheetPainter.applyScale(22) / 2);
                path.lineTo(bmp_width / 2 - SheetPainter.applyScale(70), bmp_height / 2 + SheetPainter.applyScale(22) / 2);
                path.lineTo(bmp_width / 2 - SheetPainter.applyScale(81), bmp_height / 2);

                canvas.drawPath(path, paintArrow);
            }

            // Top quarter, 225–315°.
            if ((directions & 0x02) != 0) {
                Path path;

                canvas.drawArc(rect, 225.0f, 90.0f, false, paint);

                path = new Path();

                path.moveTo(bmp_width / 2 - SheetPainter.applyScale(22) / 2, bmp_height / 2 - SheetPainter.applyScale(70));
                path.lineTo(bmp_width / 2 + SheetPainter.applyScale(22) / 2, bmp_height / 2 - SheetPainter.applyScale(70));
                path.lineTo(bmp_width / 2 , bmp_height / 2 - SheetPainter.applyScale(81));
                canvas.drawPath(path, paintArrow);
            }

            // Right quarter, 315° through 45°, crossing zero.
            if ((directions & 0x04) != 0) {
                Path path;

                canvas.drawArc(rect, 315.0f, 90.0f, false, paint);

                path = new Path();
                path.moveTo(bmp_width / 2 + SheetPainter.applyScale(70), bmp_height / 2 - SheetPainter.applyScale(22) / 2);
                path.lineTo(bmp_width / 2 + SheetPainter.applyScale(70), bmp_height / 2 + SheetPainter.applyScale(22) / 2);
                path.lineTo(bmp_width / 2 + SheetPainter.applyScale(81), bmp_height / 2);
                canvas.drawPath(path, paintArrow);
            }

            // Bottom quarter, 45–135°.
            if ((directions & 0x08) != 0) {
                Path path;

                canvas.drawArc(rect, 45.0f, 90.0f, false, paint);

                path = new Path();
                path.moveTo(bmp_width / 2 - SheetPainter.applyScale(22) / 2, bmp_height / 2 + SheetPainter.applyScale(70));
                path.lineTo(bmp_width / 2 + SheetPainter.applyScale(22) / 2, bmp_height / 2 + SheetPainter.applyScale(70));
                path.lineTo(bmp_width / 2, bmp_height / 2 + SheetPainter.applyScale(81));
                canvas.drawPath(path, paintArrow);
            }

            if (!TextUtils.isEmpty(text)) {

                Paint.FontMetrics fm;

                // Reset drops the stroke style so the caption is filled.
                paint.reset();
                paint.setAntiAlias(true);
                paint.setColor(textColor);

                if (textPos == 2) {

                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(SheetPainter.applyScale(14));
                    fm = paint.getFontMetrics();

                    // Centred caption sits 40 units above the ring centre; subtracting half the
                    // ascent and the descent moves the baseline so the glyphs sit roughly centred
                    // on that point.
                    canvas.drawText(text, bmp_width / 2, bmp_height / 2
                            + SheetPainter.applyScale(-40) - fm.ascent / 2
                            - fm.descent, paint);
                }
                else if (textPos == 1) {

                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTextSize(SheetPainter.applyScale(14));
                    fm = paint.getFontMetrics();

                    // Left-aligned caption starts 50 units left of centre, at the ring's vertical
                    // middle.
                    canvas.drawText(text, bmp_width / 2
                            + SheetPainter.applyScale(-50), bmp_height / 2 - fm.ascent
                            / 2 - fm.descent, paint);
                }
                else if (textPos == 4) {

                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setTextSize(SheetPainter.applyScale(14));
                    fm = paint.getFontMetrics();

                    // Right-aligned caption ends 50 units right of centre.
                    canvas.drawText(text, bmp_width / 2
                            + SheetPainter.applyScale(50), bmp_height / 2 - fm.ascent
                            / 2 - fm.descent, paint);
                }
            }

            super.onDraw(canvas);
        }
    }

    /**
     * コンストラクタ.
     * 
     */
    public GestureGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The drawable paints under the ring from onDraw, and the overlay child draws above both.
        setBackgroundResource(R.drawable.mor_gesture_guide_bg);

        foreground = new GuideOverlay(context, attrs, defStyle);
        // -1 for both sizes is MATCH_PARENT, so the overlay covers the whole frame and shares its
        // coordinates.
        addView(foreground, -1, -1);
    }

    /**
     * テキスト・表示位置・矢印の向きを設定
     * 
     */
    public void setInfo(String aText, int aPos, int aDir) {

        // テキスト設定
        foreground.setGuideInfo(aText, aPos, aDir);
    }

    /**
     * 前景ビューを取得する.
     * 
     */
    public View getForeGround() {

        // Hands out the overlay itself, so callers can act on it directly, such as invalidating it
        // after setInfo.
        return foreground;
    }

    /**
     * 本体描画処理.
     * 
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Ring of radius 64 units and 6-unit stroke, centred in the scaled box, drawn before super
        // so the children paint over it.
        int bmp_width = SheetPainter.applyScale(WIDTH), bmp_height = SheetPainter.applyScale(HEIGHT);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(SheetPainter.applyScale(6));
        paint.setColor(circleColor);

        // 円描画
        canvas.drawCircle(bmp_width / 2, bmp_height / 2, SheetPainter.applyScale(64), paint);
        super.onDraw(canvas);
    }
}
