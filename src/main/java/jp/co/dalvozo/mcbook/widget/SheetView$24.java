/*
 * Runnable that runs SheetView.findAnchor on its view, but only while the view's meclWrapper
 * reports enabled.
 */
package jp.co.dalvozo.mcbook.widget;

final class SheetView$24 implements Runnable {
    final SheetView this$0;

    SheetView$24(SheetView view) {
        this.this$0 = view;
    }

    @Override
    public final void run() {
        if (this.this$0.meclWrapper.isEnabled()) {
            SheetView.findAnchor(this.this$0);
        }
    }
}
