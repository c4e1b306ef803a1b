/*
 * A menu panel that draws a scaled shadow frame, inset by MARGIN, behind its children and consumes
 * every touch that reaches it.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SelectMenuView extends RelativeLayout {
    public static final int MARGIN = 10;

    private boolean nega = false;

    public SelectMenuView(Context context) {
        this(context, null);
    }

    public SelectMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SelectMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNega(boolean flag) {
        nega = flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final RectF bounds = new RectF(SheetPainter.applyScale(MARGIN), SheetPainter.applyScale(MARGIN), getWidth() - SheetPainter.applyScale(MARGIN), getHeight() - SheetPainter.applyScale(MARGIN));
        // The frame is drawn before the children so they appear over it; nega is passed through to
        // choose the shadow style.
        SheetPainter.drawShadow(canvas, bounds, nega);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
