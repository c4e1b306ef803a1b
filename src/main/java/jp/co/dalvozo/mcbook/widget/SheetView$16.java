/*
 * Runnable that redraws its SheetView's sheet, but only while the view's meclWrapper reports
 * enabled.
 */
package jp.co.dalvozo.mcbook.widget;

final class SheetView$16 implements Runnable {
    final SheetView this$0;

    SheetView$16(SheetView view) {
        this.this$0 = view;
    }

    @Override
    public final void run() {
        if (this.this$0.meclWrapper.isEnabled()) {
            this.this$0.redrawSheet();
        }
    }
}
