package ch.garvavan.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.garvavan.ui.LaunchActivity;

/**
 * Web view for the treasure hunt pages. A page calls Android.saveCoupon(message) and
 * Android.close(); the listener hears of them on the activity's UI thread.
 */
public class BasicWebView extends WebView {

    public BasicWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(final LaunchActivity activity, final BasicWebViewListener listener) {
        getSettings().setJavaScriptEnabled(true);
        // links open in this view
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void saveCoupon(final String message) {
                activity.runOnUiThread(() -> listener.onSaveCoupon(message));
            }

            @JavascriptInterface
            public void close() {
                activity.runOnUiThread(listener::closeBasicWebView);
            }
        }, "Android");
    }

    public interface BasicWebViewListener {
        void onSaveCoupon(String message);

        void closeBasicWebView();
    }
}
