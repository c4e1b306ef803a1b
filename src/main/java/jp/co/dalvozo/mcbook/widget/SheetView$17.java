/*
 * Runnable that refreshes its SheetView's overlay, but only while the view's meclWrapper reports
 * enabled.
 */
package jp.co.dalvozo.mcbook.widget;

final class SheetView$17 implements Runnable {
    final SheetView this$0;

    SheetView$17(SheetView view) {
        this.this$0 = view;
    }

    @Override
    public final void run() {
        if (this.this$0.meclWrapper.isEnabled()) {
            this.this$0.refreshOverlay();
        }
    }
}
