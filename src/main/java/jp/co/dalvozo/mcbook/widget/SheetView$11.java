/*
 * Runnable bound to one SheetView. While the view's meclWrapper is enabled, it refreshes the
 * view's pages and then runs the optional callback.
 */
package jp.co.dalvozo.mcbook.widget;

final class SheetView$11 implements Runnable {
    final SheetView this$0;
    private final Runnable val$callback;

    SheetView$11(SheetView view, Runnable runnable) {
        this.this$0 = view;
        this.val$callback = runnable;
    }

    @Override
    public final void run() {
        // When disabled, neither the refresh nor the callback runs.
        if (this.this$0.meclWrapper.isEnabled()) {
            SheetView.refreshPages(this.this$0);
            if (this.val$callback != null) {
                this.val$callback.run();
            }
        }
    }
}
