/*
 * Runnable that starts a page animation on its SheetView from the current page. It requires both
 * an enabled meclWrapper and a non-null pageAnimator.
 */
package jp.co.dalvozo.mcbook.widget;

final class SheetView$23 implements Runnable {
    final SheetView this$0;

    SheetView$23(SheetView view) {
        this.this$0 = view;
    }

    @Override
    public final void run() {
        if (this.this$0.meclWrapper.isEnabled() && this.this$0.pageAnimator != null) {
            // Preparation runs first so the animator starts from a prepared state.
            SheetView.prepareAnimation(this.this$0);
            this.this$0.pageAnimator.startAnimation(this.this$0.pageManager.getCurrentPage());
        }
    }
}
