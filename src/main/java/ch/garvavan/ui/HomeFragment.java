/*
 * Shows a fixed web page in a WebView as the home tab, loading infoURL when the view is created
 * and again on every resume. A plain WebViewClient keeps link navigation inside the WebView. The
 * wide-viewport and overview settings fit the page to the screen width while still allowing zoom.
 */
package ch.garvavan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import ch.garvavan.R;

public class HomeFragment extends Fragment {
    protected static final String infoURL = "http://www.arapp.example/apps/ar/home/index.php";

    protected WebView webView;
    private ViewGroup mContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = container;

        if (container == null) {
            // Without a containing frame there is no view hierarchy to create.
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        webView = view.findViewById(R.id.homeView);

        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.loadUrl(infoURL);

        return view;
    }

    public void onResume() {
        super.onResume();
        // Reloading on each resume brings the tab back to infoURL, whatever page was open before.
        webView.loadUrl(infoURL);
    }

}
