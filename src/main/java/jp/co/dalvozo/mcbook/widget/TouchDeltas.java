/*
 * Returns the x or y distance from the first pointer to the second in a MotionEvent, so the event
 * must contain at least two pointers.
 */
package jp.co.dalvozo.mcbook.widget;

import android.view.MotionEvent;

/**
 * MotionEvent から dx, dy を求める為のヘルパクラス
 */
final class TouchDeltas {
    public static float getDeltaX(MotionEvent event) {
        return event.getX(0 + 1) - event.getX(0);
    }

    public static float getDeltaY(MotionEvent event) {
        return event.getY(0 + 1) - event.getY(0);
    }
}
