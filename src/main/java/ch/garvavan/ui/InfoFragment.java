/*
 * Shows the page at URL in a JavaScript-enabled WebView with a loading spinner, and intercepts
 * certain links to act in the app. The WebViewClient turns mailto links into a send intent, opens
 * the two site home addresses and externalhttp links in an outside viewer, and maps openAlive-
 * links to tab switches on the hosting LaunchActivity. All other links load in place. The back
 * button reloads URL and hides itself; onResume shows the spinner and reloads URL. The
 * WebChromeClient hides the spinner once progress reaches 100.
 */
package ch.garvavan.ui;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import ch.garvavan.R;

public class InfoFragment extends Fragment {
    /**
     * Static, so every instance reads the same address at each load.
     */
    protected static String URL = "";

    protected WebView webView;
    ProgressBar loading;

    public ImageButton back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            // Without a containing frame there is no view hierarchy to create.
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_info, container, false);
        loading = view.findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        back = view.findViewById(R.id.bthome);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(URL);
                back.setVisibility(View.INVISIBLE);
            }
        });

        webView = view.findViewById(R.id.webView1);

        // setup webview
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                // Only the final 100 step hides the spinner; intermediate progress values leave it
                // showing.
                if (progress == 100) {
                    loading.setVisibility(View.INVISIBLE);
                }
            }
        };

        webView.setWebChromeClient(webChromeClient);

        // handle special links
        WebViewClient webClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open a mail app, the site's home pages open in the device's browser
                if (url.startsWith("mailto:")) {
                    // MailTo.parse supplies the recipient, subject, cc and body. The cc extra is
                    // added only when one is present, and the page reloads after the send intent
                    // starts.
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    getActivity().startActivity(i);
                    view.reload();
                    // Returning true tells the WebView not to load the URL itself.
                    return true;
                } else if (url.equals("http://www.arapp.example/") || url.equals("http://www.arapp.example/de/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // "openAlive-" links keep the app open and switch to the named tab
                if (url.contains("openAlive-")) {
                    // Takes the text after the marker; for example, a link ending in
                    // openAlive-Coupons gives "Coupons", which switches to the coupons tab.
                    String tab = url.split("openAlive-")[1];
                    // The cast requires the host activity to be a LaunchActivity.
                    LaunchActivity activity = (LaunchActivity) InfoFragment.this.getActivity();
                    switch (tab) {
                        case "AR":
                            activity.onTabChanged(getContext().getString(R.string.tab_alive));
                            break;
                        case "Coupons":
                            activity.onTabChanged(getContext().getString(R.string.tab_coupons));
                            break;
                        // "Channels" and any unlisted name change nothing, but the link is still
                        // consumed by the return below.
                        case "Channels":
                            break;
                    }

                    return true;
                }

                if (url.startsWith("externalhttp")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("external", "")));
                    view.getContext().startActivity(intent);
                    return true;
                }
                // Any other URL gets the default WebViewClient handling and loads inside this
                // WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webClient);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // JavaScript is enabled for the loaded pages; the zoom settings above turn off both pinch
        // zoom and the zoom buttons.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(URL);
        return view;
    }


    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Shows the spinner again before the reload, so it stays visible until the new load
        // reports 100.
        loading.setVisibility(View.VISIBLE);
        webView.loadUrl(URL);
    }
}
