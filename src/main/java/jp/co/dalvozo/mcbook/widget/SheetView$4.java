/*
 * Runnable that removes its SheetView's webLayout child, but only while the view's meclWrapper
 * reports enabled.
 */
package jp.co.dalvozo.mcbook.widget;

final class SheetView$4 implements Runnable {
    final SheetView this$0;

    SheetView$4(SheetView view) {
        this.this$0 = view;
    }

    @Override
    public final void run() {
        if (this.this$0.meclWrapper.isEnabled()) {
            this.this$0.removeView(this.this$0.webLayout);
            // Clearing the field drops the view's reference to the removed layout.
            this.this$0.webLayout = null;
        }
    }
}
