/*
 * Checks pieces that the app ships but that no screen of it hosts: the home and tour fragments,
 * the image loader, preferences, stored lists with the sync list, and the logging wrapper.
 * Fragments are placed in a bare FragmentActivity. Asynchronous image loads are awaited by polling
 * the looper with waitFor.
 */
package ch.garvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.garvavan.model.Coupon;
import ch.garvavan.ui.HomeFragment;
import ch.garvavan.ui.TourFragment;
import ch.garvavan.util.LoadImage;
import ch.garvavan.util.Log;
import ch.garvavan.util.PreferenceUtil;
import ch.garvavan.util.StorageUtil;
import ch.garvavan.util.SyncUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

/** Parts no screen of the app hosts, used as a library would be. */
public class LibraryPartsTest extends AppTestSupport {

    private static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its view exists when this method returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void homeAndTourFragmentsShowTheirPages() {
        HomeFragment home = new HomeFragment();
        host(home);
        WebView page = home.getView().findViewById(R.id.homeView);
        // The page loaded must be the URL held in the home_url string resource.
        assertEquals(app().getString(R.string.home_url), shadowOf(page).getLastLoadedUrl());
        TourFragment tour = new TourFragment();
        host(tour);
        assertNotNull(tour.getView());
    }

    @Test
    public void loadImageShowsTheTaggedImageOrHidesTheView() {
        // The hosted activity serves only as the context for the image views below.
        FragmentActivity activity = host(new TourFragment());
        ImageView found = new ImageView(activity);
        // LoadImage takes its URL from the view's tag. An image the server has must end up drawn,
        // and a missing one must set the view to GONE.
        found.setTag(server.url() + "images/voucher.png");
        new LoadImage(found).execute();
        ImageView missing = new ImageView(activity);
        missing.setTag(server.url() + "images/none.png");
        new LoadImage(missing).execute();
        waitFor(() -> found.getDrawable() != null && missing.getVisibility() == View.GONE);
    }

    @Test
    public void fetchAndUpdateBooleanIsFalseOnlyTheFirstTime() {
        // The first call returns false and records the key. Each later call returns true.
        assertFalse(PreferenceUtil.fetchAndUpdateBoolean(app(), "seen"));
        assertTrue(PreferenceUtil.fetchAndUpdateBoolean(app(), "seen"));
        assertTrue(PreferenceUtil.fetchBoolean(app(), "seen"));
    }

    @Test
    public void storedListsRoundTripAndAMissingSyncListIsEmpty() {
        // A list saved under "sync" is what SyncUtil.init reads back. A name never saved loads as
        // null. Once the file is deleted, init starts from a list without "ctx_a".
        StorageUtil.saveList(new ArrayList<>(Arrays.asList("ctx_a")), "sync", app());
        assertEquals(Arrays.asList("ctx_a"), StorageUtil.loadList("sync", app()));
        SyncUtil.init(app());
        assertTrue(SyncUtil.contains("ctx_a"));
        assertNull(StorageUtil.loadList("nothing", app()));
        app().deleteFile("sync");
        SyncUtil.init(app());
        assertFalse(SyncUtil.contains("ctx_a"));
    }

    @Test
    public void logForwardsFromItsLevelUpAndNeverDebug() {
        // Log.LEVEL is a static field shared by all tests, so it is restored in finally.
        int level = Log.LEVEL;
        try {
            Log.LEVEL = android.util.Log.WARN;
            Log.i("lib", "info");
            Log.w("lib", "warn");
            Log.d("lib", "debug");
            Log.LEVEL = android.util.Log.VERBOSE;
            Log.v("lib", "verbose");
            Log.d("lib", "debug");
            // At WARN only w passes, and at VERBOSE v passes. d is dropped at both levels, so only
            // "warn" and "verbose" reach the log.
            assertEquals(Arrays.asList("warn", "verbose"), ShadowLog.getLogsForTag("lib").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList()));
        } finally {
            Log.LEVEL = level;
        }
    }
}
