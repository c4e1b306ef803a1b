/*
 * Hosts one SheetView as the bottom child of a frame and passes its page-update callbacks on to
 * outside listeners. The constructor builds the sheet white and invisible and registers this
 * layout as its page listener, so callers must register through setOnPageUpdatedListener here
 * rather than on the sheet. Each page update goes first to the page listener and then fires the
 * position listener. A configuration change also fires the position listener.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PageControlLayout extends FrameLayout implements SheetView.OnPageUpdatedListener {
    private SheetView sheetView = null;
    private OnUpdatePositionListener positionListener = null;
    private SheetView.OnPageUpdatedListener pageUpdatedListener = null;

    public interface OnUpdatePositionListener {
        public void onUpdatePosition();
    }

    public PageControlLayout(Context context) {
        this(context, null, 0);
    }

    public PageControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageControlLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        sheetView = new SheetView(getContext());
        sheetView.setBackgroundColor(Color.WHITE);
        sheetView.setOnPageUpdatedListener(this);
        sheetView.setVisibility(View.INVISIBLE);
        // Index 0 keeps the sheet beneath any children added later, such as those inflated from
        // XML.
        addView(sheetView, 0);
    }

    public void setOnUpdatePositionListener(OnUpdatePositionListener listener) {
        positionListener = listener;
    }

    public SheetView getSheetView() {
        return sheetView;
    }

    public void setOnPageUpdatedListener(SheetView.OnPageUpdatedListener listener) {
        pageUpdatedListener = listener;
    }

    @Override
    public synchronized void onPageUpdated(SheetView view, int selected, int position, int count) {
        if (pageUpdatedListener != null) {
            pageUpdatedListener.onPageUpdated(view, selected, position, count);
        }
        if (positionListener != null) {
            positionListener.onUpdatePosition();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (positionListener != null) {
            positionListener.onUpdatePosition();
        }
    }
}
