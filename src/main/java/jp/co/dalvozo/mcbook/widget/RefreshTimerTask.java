/*
 * Runs on the Timer's background thread and hands each tick to the Handler, removing any pending
 * refreshTask first so at most one step waits on the view's thread.
 */
package jp.co.dalvozo.mcbook.widget;

import android.os.Handler;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    private final Handler handler;
    final CurlCurrentPageView owner;

    RefreshTimerTask(CurlCurrentPageView view, Handler handler) {
        super();

        owner = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.removeCallbacks(owner.refreshTask);
        handler.post(owner.refreshTask);
    }
}
