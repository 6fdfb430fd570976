/*
 * Robolectric tests of LaunchActivity, the host of the five tabs. They cover first and repeated
 * start-up, the tutorial overlay, tab switching, launch intents from notifications and alarms, the
 * unsupported-device and no-network dialogs, context synchronisation filtered by language,
 * persistence of priors, and the presented-context history. SDK and sync effects are observed
 * through the VDARSDKController log tag, SyncUtil.contains and VDARSDKController.getInstance.
 */
package ch.garvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ch.garvavan.AppTestSupport;
import ch.garvavan.R;
import ch.garvavan.util.PreferenceUtil;
import ch.garvavan.util.SyncUtil;

import com.ixtanix.android.vdarsdk.VDARIntersectionPrior;
import com.ixtanix.android.vdarsdk.VDARPrior;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.VDARTagPrior;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchActivityTest extends AppTestSupport {

    /**
     * Returns the first tag, in tab order, whose fragment exists and is not detached, or null if
     * there is none. Index 0 is Info and index 4 is Verlauf, the same order the tab widget uses.
     */
    private static String shownTab(LaunchActivity activity) {
        for (String tag : Arrays.asList("Info", "Coupons", "Alive", "Umgebung", "Verlauf")) {
            androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (f != null && !f.isDetached()) {
                return tag;
            }
        }
        return null;
    }

    @Test
    public void startShowsFiveTabsWithTheCameraFirstAndTheTutorialUntilPriorsAreSaved() {
        // The token is stored before launch, so the activity can pass it to the SDK; the log line
        // checked below shows that it did.
        PreferenceUtil.putString(app(), app().getString(R.string.pref_firebase_token), "token-1");
        ActivityController<LaunchActivity> controller = launch();
        LaunchActivity activity = controller.get();

        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Alive", shownTab(activity));
        // The aliveSamples prior is present from the first launch, and syncing it brings in
        // ctx_museum.
        assertTrue(activity.findPrior("aliveSamples"));
        assertTrue(ShadowLog.getLogsForTag("VDARSDKController").stream().anyMatch(l -> l.msg.equals("push token token-1")));
        assertTrue(SyncUtil.contains("ctx_museum"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_tutorial).getVisibility());
        activity.findViewById(R.id.close_tutorial).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_tutorial).getVisibility());

        // The first activity is taken through its full lifecycle before a second one starts on the
        // same app data. The second must then neither show the tutorial nor lose the aliveSamples
        // prior.
        controller.pause().stop().destroy();
        LaunchActivity second = launch().get();
        assertEquals(View.GONE, second.findViewById(R.id.overlay_tutorial).getVisibility());
        assertTrue(second.findPrior("aliveSamples"));
        assertTrue(SyncUtil.contains("ctx_park"));
    }

    @Test
    public void tutorialLinkEndingInCloseTutorialClosesIt() {
        LaunchActivity activity = launch().get();
        android.webkit.WebView tutorial = activity.findViewById(R.id.webview_tutorial);
        assertEquals("file:///android_asset/tutorial/index.html", shadowOf(tutorial).getLastLoadedUrl());
        // Only a URL ending in closeTutorial is intercepted and hides the overlay; any other
        // tutorial page returns false and loads normally.
        assertFalse(shadowOf(tutorial).getWebViewClient().shouldOverrideUrlLoading(tutorial, "file:///android_asset/tutorial/next"));
        assertTrue(shadowOf(tutorial).getWebViewClient().shouldOverrideUrlLoading(tutorial, "file:///android_asset/tutorial/closeTutorial"));
        assertEquals(View.GONE, activity.findViewById(R.id.overlay_tutorial).getVisibility());
    }

    @Test
    public void tabIconsSwitchFragmentsDetachingTheOldOneAndHighlightTheNewTab() {
        LaunchActivity activity = launch().get();
        TabWidget tabs = activity.findViewById(android.R.id.tabs);
        CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("Alive");

        // The click goes to the icon inside the tab view. Child 4 is Verlauf and child 2 is Alive,
        // and only the selected tab's text takes the highlight colour.
        tabs.getChildTabViewAt(4).findViewById(R.id.tabIcon).performClick();
        assertEquals("Verlauf", shownTab(activity));
        assertTrue(camera.isDetached());
        int highlight = ContextCompat.getColor(activity, R.color.tab_highlight);
        int normal = ContextCompat.getColor(activity, R.color.tab_normal);
        assertEquals(highlight, ((TextView) tabs.getChildTabViewAt(4).findViewById(R.id.tabText)).getCurrentTextColor());
        assertEquals(normal, ((TextView) tabs.getChildTabViewAt(2).findViewById(R.id.tabText)).getCurrentTextColor());

        tabs.getChildTabViewAt(2).findViewById(R.id.tabIcon).performClick();
        assertEquals("Alive", shownTab(activity));
        // Returning to Alive must reattach the same CameraFragment instance, not build a new one.
        assertTrue(camera == activity.getSupportFragmentManager().findFragmentByTag("Alive"));
        assertFalse(camera.isDetached());
    }

    @Test
    public void launchIntentHandsItsNidToTheSdkAndAnAlarmOpensTheCoupons() {
        Bundle alarm = new Bundle();
        alarm.putString("modelId", "ctx_museum");
        // The nid and remote extras are expected to reach the SDK as "processing notification n-7
        // (remote)". The alarm bundle makes the activity open Coupons instead of the default Alive
        // tab.
        Intent intent = new Intent(app(), LaunchActivity.class).putExtra("nid", "n-7").putExtra("remote", true).putExtra("alarm", alarm);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        assertTrue(ShadowLog.getLogsForTag("VDARSDKController").stream().anyMatch(l -> l.msg.equals("processing notification n-7 (remote)")));
        assertEquals("Coupons", shownTab(activity));
    }

    @Test
    public void unsupportedDeviceGetsOnlyTheDialog() {
        // SUPPORTED_ABIS is a static field shared by every test in the JVM, so it is saved here
        // and restored in the finally block.
        String[] abis = Build.SUPPORTED_ABIS;
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"mips"});
        try {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app().getString(R.string.device_support_title), shadowOf(dialog).getTitle().toString());
            // On an unsupported device the activity stops after the dialog: no tab host is
            // inflated and no SDK controller is created.
            assertNull(activity.findViewById(android.R.id.tabhost));
            assertNull(VDARSDKController.getInstance());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    @Test
    public void warnsWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity see no connection, which brings up the network
        // warning.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(app().getString(R.string.network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void synchronizeIntersectsEachPriorWithTheLanguageAndDropsASecondCall() {
        LaunchActivity activity = launch().get();
        List<ArrayList<VDARPrior>> sent = new ArrayList<>();
        ArrayList<VDARPrior> priors = new ArrayList<>(Arrays.asList(new VDARTagPrior("schatzsuche"), new VDARTagPrior("aliveSamples")));
        // The first call sets syncInProgress. The second call, made while that flag is still set,
        // is expected to be dropped. waitFor polls until the flag clears.
        activity.synchronize(priors);
        assertTrue(activity.syncInProgress);
        activity.synchronize(new ArrayList<>(Arrays.asList(new VDARTagPrior("nothing"))));
        waitFor(() -> !activity.syncInProgress);
        assertTrue(SyncUtil.contains("ctx_hunt1"));
        assertTrue(SyncUtil.contains("ctx_museum"));
        assertNotNull(VDARSDKController.getInstance().getContext("ctx_hunt2"));

        // With a French locale, aliveSamples is intersected with a French language tag that no
        // context carries, so ctx_museum is no longer synced.
        java.util.Locale.setDefault(java.util.Locale.FRENCH);
        try {
            activity.synchronize(new ArrayList<>(Arrays.asList(new VDARTagPrior("aliveSamples"))));
            waitFor(() -> !activity.syncInProgress);
            assertFalse("no context carries lang_fr", SyncUtil.contains("ctx_museum"));
        } finally {
            // The locale is reset to US because other tests, such as the hunt URL's lang=en check,
            // depend on English.
            java.util.Locale.setDefault(java.util.Locale.US);
        }
    }

    @Test
    public void priorsRoundTripAndFindPriorMatchesWholeTags() {
        LaunchActivity activity = launch().get();
        activity.priors.add(new VDARTagPrior("museum"));
        // savePriors writes the list to the named file. After the clear, findPrior fails until
        // loadPriors reads the file back.
        activity.savePriors("test-priors");
        activity.priors.clear();
        assertFalse(activity.findPrior("museum"));
        activity.loadPriors("test-priors");
        assertTrue(activity.findPrior("museum"));
        assertTrue(activity.findPrior("aliveSamples"));
        // findPrior compares whole tags, so the prefix "muse" does not match "museum".
        assertFalse(activity.findPrior("muse"));
        // Loading a missing file leaves the list as it was: the museum and aliveSamples priors, 2
        // in all.
        activity.loadPriors("missing-file");
        assertEquals(2, activity.priors.size());
    }

    @Test
    public void checkHistoryForwardReturnsThePresentedContextOnce() {
        LaunchActivity activity = launch().get();
        // A presented context is returned once by checkHistoryForward; the second call gets null,
        // so reading the entry consumes it.
        activity.getPresentContextListener().presentContext("ctx_park");
        assertEquals("ctx_park", activity.checkHistoryForward());
        assertNull(activity.checkHistoryForward());
    }
}
