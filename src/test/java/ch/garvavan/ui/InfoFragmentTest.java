/*
 * Robolectric test of the Info tab, driven through LaunchActivity. After switching to the tab, it
 * checks that the WebView loads the home URL and that the loading indicator hides at full
 * progress. It then feeds URLs straight to the page's WebViewClient to cover each routing case:
 * mail links, external links, ordinary page links, links that open another tab, and the back
 * button's return to the home page.
 */
package ch.garvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.garvavan.AppTestSupport;
import ch.garvavan.R;

import org.junit.Test;

public class InfoFragmentTest extends AppTestSupport {

    @Test
    public void infoTabShowsTheHomePageAndRoutesItsLinks() {
        LaunchActivity activity = launch().get();
        activity.onTabChanged("Info");
        // onTabChanged commits a fragment transaction on the main looper, so the looper has to
        // idle before the Info fragment and its view can be looked up.
        shadowOf(Looper.getMainLooper()).idle();
        InfoFragment info = (InfoFragment) activity.getSupportFragmentManager().findFragmentByTag("Info");
        WebView page = info.getView().findViewById(R.id.webView1);
        assertEquals(app().getString(R.string.home_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, info.getView().findViewById(R.id.loading).getVisibility());
        // Calling the chrome client with progress 100 simulates a finished load, and that is what
        // hides the loading indicator.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.INVISIBLE, info.getView().findViewById(R.id.loading).getVisibility());
        WebViewClient links = shadowOf(page).getWebViewClient();

        // A mailto link is consumed (true) and becomes an ACTION_SEND intent: the address goes
        // into the EXTRA_EMAIL array and the subject query parameter into EXTRA_SUBJECT.
        assertTrue(links.shouldOverrideUrlLoading(page, "mailto:info@arapp.example?subject=Hallo"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@arapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The "external" prefix is stripped, and the remaining https URL is opened as the data of
        // a new activity.
        assertTrue(links.shouldOverrideUrlLoading(page, "externalhttps://www.example.org/x"));
        assertEquals("https://www.example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link back to the home URL, even with a query string added, returns false and so loads
        // inside the WebView.
        assertFalse(links.shouldOverrideUrlLoading(page, app().getString(R.string.home_url) + "?page=2"));

        // An openAlive- link opens the tab named after the dash, here Coupons.
        assertTrue(links.shouldOverrideUrlLoading(page, "http://www.arapp.example/openAlive-Coupons"));
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Coupons").isDetached());
        // Switching tabs detaches the Info fragment and destroys its view, so the fragment and its
        // WebView are fetched again before the next link is fed in.
        activity.onTabChanged("Info");
        shadowOf(Looper.getMainLooper()).idle();
        info = (InfoFragment) activity.getSupportFragmentManager().findFragmentByTag("Info");
        page = info.getView().findViewById(R.id.webView1);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.arapp.example/openAlive-AR"));
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Alive").isDetached());

        // The back button is visible by now; a click reloads the home URL whatever page is
        // showing, then hides the button again.
        assertEquals(View.VISIBLE, info.back.getVisibility());
        page.loadUrl("http://www.arapp.example/elsewhere");
        info.back.performClick();
        assertEquals(app().getString(R.string.home_url), shadowOf(page).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, info.back.getVisibility());
    }
}
