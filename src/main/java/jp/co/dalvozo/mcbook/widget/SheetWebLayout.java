package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;

import jp.co.dalvozo.mcbook.IPanelController;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetWPageInfo;

/**
 * Webページ表示レイアウト
 * Holds one SheetWebView for each web page of the sheet, loaded from basePath plus the page's
 * file name (its Android version when there is one). In a spread the left and right pages take
 * their half of the view; every other page takes the whole view. Taps on the pages go to the
 * double tap listener in this layout's coordinates.
 */
final class SheetWebLayout extends FrameLayout {
    private String basePath;
    private SheetInfo sheetInfo;
    private ISheetController sheetController;
    private IPanelController panelController;
    private GestureDetector gestureDetector;

    public SheetWebLayout(Context context) {
        super(context);
    }

    public void setBasePath(String path) {
        basePath = path;
    }

    public void setSheetInfo(SheetInfo sheet) {
        sheetInfo = sheet;
    }

    public void setSheetController(ISheetController controller) {
        sheetController = controller;
    }

    public void setPanelController(IPanelController controller) {
        panelController = controller;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(listener);
    }

    /**
     * Replaces the web views with fresh ones for the pages of the current sheet. Needs the layout
     * measured, for the half width of a spread page.
     */
    public void loadWebViews() {
        final SheetWebView[] oldViews = new SheetWebView[getChildCount()];
        for (int i = 0; i < oldViews.length; i++) {
            oldViews[i] = (SheetWebView) getChildAt(i);
        }
        removeAllViews();
        for (SheetWebView oldView : oldViews) {
            oldView.destroy();
        }
        final int count = sheetInfo.getWPageCount();
        for (int i = 0; i < count; i++) {
            SheetWPageInfo page = sheetInfo.getWPageInfo(i);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (sheetController.isMihiraki()) {
                if (page.getPlaceWPage() == SheetWPageInfo.PLACE_MIHIRAKI_LEFT) {
                    params = new LayoutParams(getWidth() / 2, LayoutParams.MATCH_PARENT, Gravity.LEFT);
                } else if (page.getPlaceWPage() == SheetWPageInfo.PLACE_MIHIRAKI_RIGHT) {
                    params = new LayoutParams(getWidth() / 2, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
                }
            }
            SheetWebView webView = new SheetWebView(getContext());
            // stopVideo runs script in the page.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(videoLinks);
            addView(webView, params);
            webView.loadUrl("file://" + basePath + androidName(page.getWPageFileName()));
        }
    }

    /**
     * A link to a video file plays it in the viewer's video screen.
     */
    private final WebViewClient videoLinks = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.matches("(?i).*\\.(mp4|m4v|3gp)")) {
                sheetController.startVideo(url);
                return true;
            }
            return false;
        }
    };

    /**
     * The page made for Android ("p_android.html" for "p.html") when the book has one, else the
     * page itself.
     */
    private String androidName(String fileName) {
        int dot = fileName.lastIndexOf(".");
        String androidName = dot < 0 ? fileName : fileName.substring(0, dot) + "_android" + fileName.substring(dot);
        return new File(basePath + androidName).exists() ? androidName : fileName;
    }

    /**
     * Pauses every video element of the loaded pages.
     */
    public void stopVideo() {
        for (int i = 0; i < getChildCount(); i++) {
            ((SheetWebView) getChildAt(i)).loadUrl(
                    "javascript:(function(){var v=document.getElementsByTagName('video');"
                    + "for(var i=0;i<v.length;i++){v[i].pause();}})()");
        }
    }

    /**
     * Only watches the events; they still reach the web views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return false;
    }
}
