/*
 * Draws a thin rounded track along the bottom edge with a fixed-width thumb. The thumb sits at
 * progress/max of the track width, mirrored from the right when fillMode is 1. The bar starts
 * invisible, and fadeOut plays a two-second alpha fade.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * ページ進行プログレスバー
 */
final class PageProgressBar extends View {
    private static final int trackColor = Color.argb(96, 128, 128, 128);
    private static final int thumbColor = Color.argb(222, 128, 128, 128);

    /**
     * Only the value 1 reverses the thumb's direction; setFillMode stores its int argument as a
     * float.
     */
    private float fillMode = 1.f;

    private int progress = 0;
    /**
     * Used as the divisor in onDraw, so it must not be 0.
     */
    private int max = 1;

    private Paint paint;
    private AlphaAnimation fadeAnimation;


    public PageProgressBar(Context context) {
        super(context);
        this.setVisibility(INVISIBLE);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(2000);

        this.setDrawingCacheEnabled(true);

    }


    public final void setProgress(int progress) {
        this.progress = progress;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    public final void setFillMode(int fillMode) {
        this.fillMode = fillMode;
    }


    @Override
    protected final void onDraw(Canvas canvas) {
        int margin = SheetPainter.applyScale(1);
        int padding = SheetPainter.applyScale(4);
        int thumbMinWidth = SheetPainter.applyScale(16);
        float round = SheetPainter.applyScale(2);

        int baseWidth = this.getWidth() - margin * 2;
        // Integer arithmetic: a base width of 200 with progress 3 and max 10 gives 60, and with
        // fillMode 1 this becomes 140, so the thumb advances from right to left.
        int thumbOffset = progress * baseWidth / max;

        if (fillMode == 1.f) {
            thumbOffset = baseWidth - thumbOffset;
        }

        RectF rect = new RectF();

        paint.setColor(trackColor);
        rect.set(margin,
                 this.getHeight() - padding - margin,
                 this.getWidth() - margin,
                 this.getHeight() - margin);
        canvas.drawRoundRect(rect, round, round, paint);

        paint.setColor(thumbColor);
        // When the thumb would run past the end of the track it is pinned to the right edge,
        // keeping the same width.
        if (thumbOffset + thumbMinWidth > baseWidth) {
            rect.set((this.getWidth() - thumbMinWidth) + margin,
                     this.getHeight() - padding - margin,
                     this.getWidth() - margin,
                     this.getHeight() - margin);
        }
        else {
            rect.set(thumbOffset + margin,
                     this.getHeight() - padding - margin,
                     thumbOffset + thumbMinWidth - margin,
                     this.getHeight() - margin);
        }
        canvas.drawRoundRect(rect, round, round, paint);
    }


    /**
     * Leaves visibility unchanged. fillAfter is not set, so once the fade ends the view is drawn
     * at full opacity again.
     */
    public final void fadeOut() {
        this.startAnimation(fadeAnimation);
    }

}
