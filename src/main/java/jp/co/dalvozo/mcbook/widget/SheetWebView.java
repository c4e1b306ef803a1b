/*
 * A WebView that installs its own WebViewClient and WebChromeClient once in the constructor, then
 * intercepts setWebViewClient and setWebChromeClient so that clients supplied from outside are
 * only stored in fields. Each callback of the installed clients reads the matching field when it
 * fires. It passes the call to that client, or falls back to the base WebViewClient or
 * WebChromeClient behaviour when the field is null, so replacing or clearing a client takes effect
 * on the next callback. A static flag picks which chrome forwarder is installed. The view also
 * sends the back key to page history and trackball events to an optional listener.
 */
package jp.co.dalvozo.mcbook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dalvozo.mcbook.ViewerUtils;

class SheetWebView extends WebView {
    /**
     * Read once when the class is loaded. When true, the constructor installs VideoChromeClient,
     * which forwards the video, storage, geolocation, console and history callbacks on top of
     * those ForwardingChromeClient covers. When false, those extra callbacks never reach
     * customChromeClient and keep the base behaviour.
     */
    private static final boolean useVideoChromeClient = ViewerUtils.checkWebChromeClient();

    /**
     * Optional; while null, trackball events go straight to the WebView handling in
     * onTrackballEvent.
     */
    private SheetWebView.OnTrackballListener trackballListener;
    
    /**
     * Client passed to setWebViewClient. Null, the initial value, makes forwardingViewClient fall
     * back to the base WebViewClient behaviour for every callback.
     */
    private WebViewClient customViewClient;

    /**
     * Client passed to setWebChromeClient, read by both chrome forwarders on each callback; null
     * means base WebChromeClient behaviour.
     */
    private WebChromeClient customChromeClient;

    // Forwards every callback to the client set from outside, or falls back to the default behaviour.
    private WebViewClient forwardingViewClient = new WebViewClient() {

        // Each override is final and checks customViewClient anew, so a client swapped in during a
        // page load receives only the callbacks that fire after the swap.
        @Override
        public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.doUpdateVisitedHistory(view, url, isReload);
            } else {
                super.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public final void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onFormResubmission(view, dontResend, resend);
            } else {
                super.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onLoadResource(view, url);
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onReceivedError(view, errorCode, description,
                        failingUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        // With no outside client, the base WebViewClient cancels the authentication request, so
        // the page receives no credentials from this view.
        @Override
        public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                String host, String realm) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onReceivedHttpAuthRequest(view, handler, host,
                        realm);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public final void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onScaleChanged(view, oldScale, newScale);
            } else {
                super.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public final void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
            } else {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        @Override
        public final void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (SheetWebView.this.customViewClient != null) {
                SheetWebView.this.customViewClient.onUnhandledKeyEvent(view, event);
            } else {
                super.onUnhandledKeyEvent(view, event);
            }
        }

        // The outside client's boolean is returned as is; with no client, the base answer of false
        // lets WebView process the key itself.
        @Override
        public final boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (SheetWebView.this.customViewClient != null) {
                return SheetWebView.this.customViewClient.shouldOverrideKeyEvent(view, event);
            }
            return super.shouldOverrideKeyEvent(view, event);
        }

        // Returning true stops WebView from loading the URL. With no outside client the base
        // returns false, so links load inside this view.
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (SheetWebView.this.customViewClient != null) {
                return SheetWebView.this.customViewClient.shouldOverrideUrlLoading(view, url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Lets the owner consume trackball motion before WebView sees it; returning true marks the
     * event as handled.
     */
    public interface OnTrackballListener {
        public boolean onTrackball(MotionEvent event);
    }

    /**
     * Both shorter constructors end in the three-argument one, so the client and focus setup runs
     * however the view is created, including from layout XML with attrs.
     */
    public SheetWebView(Context context) {
        this(context, null, 0);
    }

    public SheetWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SheetWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Makes the view focusable and takes focus in both key and touch mode, so key events such
        // as the back key handled in onKeyUp reach it. requestFocusFromTouch comes after
        // setFocusableInTouchMode because a view not focusable in touch mode cannot take focus
        // that way.
        this.setFocusable(true);
        this.requestFocus();
        this.setFocusableInTouchMode(true);
        this.requestFocusFromTouch();

        // super is called directly because the overridden setWebViewClient only stores into
        // customViewClient. forwardingViewClient is already non-null here, since instance field
        // initializers run right after the superclass constructor returns.
        super.setWebViewClient(this.forwardingViewClient);

        // A new inner instance is created per view because each one reads the customChromeClient
        // of its own enclosing view.
        if (useVideoChromeClient)
            super.setWebChromeClient(new VideoChromeClient());
        else
            super.setWebChromeClient(new ForwardingChromeClient());

        // Works together with getSolidColor below, which gives the colour these vertical edges
        // fade into.
        this.setVerticalFadingEdgeEnabled(true);
    }

    /**
     * Returns a non-zero colour, so View draws the fading edges enabled in the constructor as a
     * black gradient.
     */
    @Override
    public int getSolidColor() {
        return Color.BLACK;
    }

    /**
     * Does not replace the installed forwarder. Passing null restores default handling for every
     * forwarded callback.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        this.customViewClient = client;
    }

    /**
     * Same pattern as setWebViewClient. Which callbacks reach the stored client depends on whether
     * the constructor installed VideoChromeClient or ForwardingChromeClient.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        this.customChromeClient = client;
    }

    /**
     * The back key goes back one history entry and counts as handled whenever history exists. It
     * reaches the default key handling, and so outer handlers, only when canGoBack is false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && this.canGoBack())
            this.goBack();
        else
            handled = super.onKeyUp(keyCode, event);

        return handled;
    }

    public final void setTrackballListener(SheetWebView.OnTrackballListener listener) {
        this.trackballListener = listener;
    }

    /**
     * The listener gets the first chance. If it returns true, WebView never sees the event; if it
     * is null or returns false, the default trackball handling decides the result.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return ((this.trackballListener != null && this.trackballListener.onTrackball(event)) ? true
                : super.onTrackballEvent(event));
    }

    /**
     * Installed when the static flag is false, and also the base of VideoChromeClient. Every
     * override reads customChromeClient at call time.
     */
    private class ForwardingChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView view) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onCloseWindow(view);
            } else {
                super.onCloseWindow(view);
            }
        }

        /**
         * Whoever returns true must handle resultMsg. With no outside client the base returns
         * false, so no new window is created.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture,
                Message resultMsg) {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.onCreateWindow(view, isDialog, userGesture, resultMsg);
            }
            return super.onCreateWindow(view, isDialog, userGesture, resultMsg);
        }

        /**
         * For the JavaScript dialog callbacks, a false result leaves WebView to show its own
         * dialog, while an outside client returning true takes over confirming or cancelling the
         * JsResult.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.onJsAlert(view, url, message, result);
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.onJsBeforeUnload(view, url, message,
                        result);
            }
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.onJsConfirm(view, url, message, result);
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.onJsPrompt(view, url, message,
                        defaultValue, result);
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onProgressChanged(view, newProgress);
            } else {
                super.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onReceivedIcon(view, icon);
            } else {
                super.onReceivedIcon(view, icon);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onReceivedTitle(view, title);
            } else {
                super.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onRequestFocus(WebView view) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onRequestFocus(view);
            } else {
                super.onRequestFocus(view);
            }
        }
    }

    /**
     * Forwards all of the ForwardingChromeClient callbacks plus the ones below. It is used only
     * when useVideoChromeClient was true at class load.
     */
    private final class VideoChromeClient extends ForwardingChromeClient {

        @Override
        public final View getVideoLoadingProgressView() {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.getVideoLoadingProgressView();
            }
            return super.getVideoLoadingProgressView();
        }

        @Override
        public final Bitmap getDefaultVideoPoster() {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.getDefaultVideoPoster();
            }
            return super.getDefaultVideoPoster();
        }

        /**
         * The QuotaUpdater is passed on untouched to whichever client receives the call, the
         * outside one or the base class.
         */
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onExceededDatabaseQuota(url,
                        databaseIdentifier, currentQuota, estimatedSize, totalUsedQuota,
                        quotaUpdater);
            } else {
                super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize,
                        totalUsedQuota, quotaUpdater);
            }
        }

        @Override
        public final void onGeolocationPermissionsHidePrompt() {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onGeolocationPermissionsHidePrompt();
            } else {
                super.onGeolocationPermissionsHidePrompt();
            }
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onGeolocationPermissionsShowPrompt(origin,
                        callback);
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public final void onHideCustomView() {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onHideCustomView();
            } else {
                super.onHideCustomView();
            }
        }

        /**
         * The boolean goes back to WebView unchanged; with no outside client the base class answer
         * applies.
         */
        @Override
        public final boolean onJsTimeout() {
            if (SheetWebView.this.customChromeClient != null) {
                return SheetWebView.this.customChromeClient.onJsTimeout();
            }
            return super.onJsTimeout();
        }

        @Override
        public final void onReachedMaxAppCacheSize(long requiredStorage, long currentQuota,
                WebStorage.QuotaUpdater quotaUpdater) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onReachedMaxAppCacheSize(requiredStorage,
                        currentQuota, quotaUpdater);
            } else {
                super.onReachedMaxAppCacheSize(requiredStorage, currentQuota, quotaUpdater);
            }
        }

        @Override
        public final void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
            } else {
                super.onReceivedTouchIconUrl(view, url, precomposed);
            }
        }

        @Override
        public final void onShowCustomView(View view, CustomViewCallback callback) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onShowCustomView(view, callback);
            } else {
                super.onShowCustomView(view, callback);
            }
        }

        @Override
        public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.onConsoleMessage(message, lineNumber, sourceID);
            } else {
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        }

        @Override
        public final void getVisitedHistory(ValueCallback<String[]> callback) {
            if (SheetWebView.this.customChromeClient != null) {
                SheetWebView.this.customChromeClient.getVisitedHistory(callback);
            } else {
                super.getVisitedHistory(callback);
            }
        }
    }
}
