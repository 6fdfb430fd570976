/*
 * Drives LaunchActivity and its camera fragment through channel management, recognised QR codes,
 * entering contexts, tag-triggered sync, coupon saving, and the GPS and screenshot buttons. Each
 * test launches the activity, calls its callbacks or clicks its views directly, and answers
 * dialogs through ShadowAlertDialog, draining the main looper so posted work has run before
 * asserting. Results are read from shared state: the activity's priors, HistorySingleton,
 * TreasureHunterSingleton and the static coupon lists. Syncs end asynchronously, so tests that
 * need synced contexts wait for syncInProgress to drop first.
 */
package ch.garvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import ch.garvavan.AppTestSupport;
import ch.garvavan.R;
import ch.garvavan.gps.LocationHandler;
import ch.garvavan.util.HistorySingleton;
import ch.garvavan.util.TreasureHunterSingleton;

import com.ixtanix.android.vdarsdk.VDARCode;
import com.ixtanix.android.vdarsdk.VDARPrior;
import com.ixtanix.android.vdarsdk.VDARSDKController;
import com.ixtanix.android.vdarsdk.VDARTagPrior;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CameraFragmentTest extends AppTestSupport {

    /**
     * Returns null when no fragment carries the "Alive" tag.
     */
    private static CameraFragment camera(LaunchActivity activity) {
        return (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("Alive");
    }

    /**
     * Presses a button of the newest alert dialog and drains the main looper, so work the click
     * handler posts has run before the caller asserts.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Throws a NullPointerException if no alert dialog has been shown yet.
     */
    private static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * True only for an exact message under the VDARSDKController tag; partial matches do not
     * count.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("VDARSDKController").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void channelDialogAddsATypedChannelOnceAndDeletesAfterConfirmation() {
        ActivityController<LaunchActivity> controller = launch();
        LaunchActivity activity = controller.get();
        activity.priors.add(new VDARTagPrior("schatzsuche"));
        camera(activity).mChannel.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ChannelFragment channels = (ChannelFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView list = channels.getView().findViewById(android.R.id.list);
        // One row, not two: the launch already put the sample prior into priors, and the list
        // leaves it out.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("schatzsuche", list.getAdapter().getItem(0));

        channels.getView().findViewById(R.id.plus).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText("museum");
        // The add dialog's view is its EditText; confirming adds the typed name as a prior, and
        // the open list must grow to 2 without being reopened.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.findPrior("museum"));
        assertEquals("the list view is told", 2, list.getCount());
        // The first add starts a sync; waiting for its end keeps the second attempt from
        // overlapping it.
        waitFor(() -> !activity.syncInProgress);
        channels.getView().findViewById(R.id.plus).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(again).getView()).setText("museum");
        click(DialogInterface.BUTTON_POSITIVE);
        // The repeated name adds nothing, leaving aliveSamples, schatzsuche and museum.
        assertEquals(3, activity.priors.size());

        // list [schatzsuche, museum] behind the hidden aliveSamples: position 0 is priors[1]
        shadowOf(list).performItemClick(0);
        // Confirming removes schatzsuche, the channel at list position 0, while the hidden sample
        // prior stays.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.findPrior("schatzsuche"));
        assertTrue(activity.findPrior("aliveSamples"));
        assertEquals(Arrays.asList("museum"), Arrays.asList(list.getAdapter().getItem(0)));

        // zoo goes straight into priors without the dialog, so only the pause/resume cycle reloads
        // the list: museum and zoo make 2, with the sample prior still hidden.
        activity.priors.add(new VDARTagPrior("zoo"));
        controller.pause().resume();
        assertEquals(2, list.getCount());
    }

    @Test
    public void deletingWithoutTheSamplePriorFirstRemovesThatPosition() {
        LaunchActivity activity = launch().get();
        // Clearing and refilling fixes an order in which the sample prior sits between the two
        // listed channels.
        activity.priors.clear();
        activity.priors.add(new VDARTagPrior("a"));
        activity.priors.add(new VDARTagPrior("aliveSamples"));
        activity.priors.add(new VDARTagPrior("b"));
        // Opens the channel dialog through the activity instead of the camera's button.
        activity.onChannelButtonClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        ChannelFragment channels = (ChannelFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // With the sample prior not in front, list position 0 must map to the first prior, a,
        // rather than to the next index.
        shadowOf((ListView) channels.getView().findViewById(android.R.id.list)).performItemClick(0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.findPrior("a"));
        assertTrue(activity.findPrior("b"));
    }

    @Test
    public void channelQrCodeOffersTheChannelOrSaysItIsThere() {
        LaunchActivity activity = launch().get();
        // A code of the form pixliveplayer/<name> is read as a channel offer.
        activity.onCodesRecognized(new ArrayList<>(Arrays.asList(new VDARCode("pixliveplayer/schatzsuche", false))));
        assertEquals(app().getString(R.string.c_recognized), latestTitle());
        // Accepting adds the channel and starts a sync, after which the SDK knows ctx_hunt1.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.findPrior("schatzsuche"));
        waitFor(() -> !activity.syncInProgress);
        assertNotNull(VDARSDKController.getInstance().getContext("ctx_hunt1"));

        // Scanning the code again once the channel exists brings the "already" dialog instead of a
        // second offer.
        activity.onCodesRecognized(new ArrayList<>(Arrays.asList(new VDARCode("pixliveplayer/schatzsuche", false))));
        assertEquals(app().getString(R.string.c_already), latestTitle());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(camera(activity).couponOpen);
    }

    @Test
    public void otherQrTextOpensItsFirstUrl() {
        LaunchActivity activity = launch().get();
        activity.onCodesRecognized(new ArrayList<>(Arrays.asList(new VDARCode("Besuchen Sie www.example.org oder https://example.com/b", false))));
        assertEquals(app().getString(R.string.qr_code), latestTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.example.org", opened.getDataString());

        // Text with no link still gets the QR dialog, but its open button is hidden.
        activity.onCodesRecognized(new ArrayList<>(Arrays.asList(new VDARCode("nur Text", false))));
        assertEquals("no link, no open button", View.GONE,
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void recognisedHuntContextIsRememberedAndOpensTheHuntPageUntilClosed() {
        LaunchActivity activity = launch().get();
        // Syncing the schatzsuche channel and waiting for the end makes ctx_hunt1 available to
        // getContext.
        activity.synchronize(new ArrayList<>(Arrays.<VDARPrior>asList(new VDARTagPrior("schatzsuche"))));
        waitFor(() -> !activity.syncInProgress);
        CameraFragment camera = camera(activity);
        // Entering a hunt context records it in three places: at the head of the history, in the
        // first hunt's scanned models, and by showing the hunt page.
        activity.onEnterContext(VDARSDKController.getInstance().getContext("ctx_hunt1"));

        assertEquals("ctx_hunt1", HistorySingleton.getItem(0).getContextId());
        assertTrue(TreasureHunterSingleton.getTreasureHunts().get(0).getScannedModels().contains("ctx_hunt1"));
        WebView hunt = activity.findViewById(R.id.hunt_webview);
        // The page is shown asynchronously, hence the wait before its URL is read.
        waitFor(() -> hunt.getVisibility() == View.VISIBLE);
        String url = shadowOf(hunt).getLastLoadedUrl();
        // Only the prefix and the trigger suffix are checked; the scanned model ids between them
        // are left unchecked.
        assertTrue(url, url.startsWith(server.url() + "hunt.html?id=1&scannedModelIds="));
        assertTrue(url, url.endsWith("&trigger=ctx_hunt1"));

        // Closing hides the page, loads about:blank into it and makes the SDK unload its content.
        camera.mClose.performClick();
        assertEquals(View.GONE, hunt.getVisibility());
        assertEquals("about:blank", shadowOf(hunt).getLastLoadedUrl());
        assertTrue(logged("content unloaded"));

        // The views are set by hand so the page's close call has something visible to undo: it
        // must hide the page and show the scan button again.
        hunt.setVisibility(View.VISIBLE);
        camera.mScan.setVisibility(View.GONE);
        Object page = shadowOf(hunt).getJavascriptInterface("Android");
        // The object registered under the name Android is invoked by reflection, as page script
        // would call it; idling lets any work it posts to the main looper run.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(page, "close");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hunt.getVisibility());
        assertEquals(View.VISIBLE, camera.mScan.getVisibility());
    }

    @Test
    public void tagTriggerOffersOnlyNewChannels() {
        LaunchActivity activity = launch().get();
        // aliveSamples is already a prior, so this request offers nothing and no dialog appears.
        activity.onRequireSynchronization(new ArrayList<>(Arrays.<VDARPrior>asList(new VDARTagPrior("aliveSamples"))));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // New tags bring offer dialogs; pressing the positive button of every shown dialog accepts
        // them all before the looper is drained once.
        activity.onRequireSynchronization(new ArrayList<>(Arrays.<VDARPrior>asList(new VDARTagPrior("park"), new VDARTagPrior("zoo"))));
        assertEquals(app().getString(R.string.c_recognized), latestTitle());
        for (Dialog offer : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findPrior("park"));
        assertTrue(activity.findPrior("zoo"));
        assertFalse("QR codes are read again", camera(activity).couponOpen);
    }

    @Test
    public void saveCouponEventFetchesTheVoucherOnceAndShowsIt() {
        LaunchActivity activity = launch().get();
        CameraFragment camera = camera(activity);
        // The saveCoupon event fetches the ctx_museum voucher from the server asynchronously, so
        // the test waits for the resulting dialog.
        camera.onReceiveContentEvent("saveCoupon", "ctx_museum");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.couponsaved), latestTitle());
        assertEquals("Eintritt zum halben Preis", CouponFragment.unused.get(0).name);
        assertEquals(Arrays.asList("ctx_museum"), CouponFragment.couponID);
        // The positive button switches to the Coupons tab, so that fragment must be attached.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("Coupons").isDetached());

        // Forgetting the latest dialog makes the next wait see only a newly shown one.
        ShadowAlertDialog.reset();
        // A second save of the same voucher is refused with the hint dialog.
        camera.onReceiveContentEvent("saveCoupon", "ctx_museum");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.hint), latestTitle());
        ShadowAlertDialog.reset();
        // summer2020 is answered with the hint dialog too, and neither refusal adds to the unused
        // list.
        camera.onReceiveContentEvent("saveCoupon", "summer2020");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app().getString(R.string.hint), latestTitle());
        assertEquals(1, CouponFragment.unused.size());
    }

    @Test
    public void contentCanSaveACouponOfASyncedContext() {
        LaunchActivity activity = launch().get();
        // The argument is an array with single quotes; its first two entries join into the coupon
        // id ctx_park_1 and the third is the name. The dialog is checked at once, with no wait.
        camera(activity).onSaveCoupon("['ctx_park','_1','Parkkaffee','2099-12-31','Push1','Kaffee im Park']");
        assertEquals(app().getString(R.string.couponsaved), latestTitle());
        assertEquals("Parkkaffee", CouponFragment.unused.get(0).name);
        assertEquals("ctx_park_1", CouponFragment.couponID.get(0));
        // The same id again gets the hint dialog.
        camera(activity).onSaveCoupon("['ctx_park','_1','Parkkaffee','2099-12-31','Push1','Kaffee im Park']");
        assertEquals(app().getString(R.string.hint), latestTitle());
        // Double quotes let the name hold an apostrophe, which must come through unchanged in the
        // second unused coupon.
        camera(activity).onSaveCoupon("[\"ctx_park\",\"_2\",\"Peter's Kaffee\",\"2099-12-31\",\"Push1\",\"Kaffee im Park\"]");
        assertEquals("Peter's Kaffee", CouponFragment.unused.get(1).name);
    }

    @Test
    public void gpsButtonAsksPermissionThenSettingsThenScansForFiveSeconds() {
        LaunchActivity activity = launch().get();
        CameraFragment camera = camera(activity);
        assertEquals("shown after the start sync", View.VISIBLE, camera.mGps.getVisibility());
        // Without location permission the click only requests it, with the FINE_LOCATION_PERMITTED
        // code.
        camera.mGps.performClick();
        assertEquals(LaunchActivity.FINE_LOCATION_PERMITTED, shadowOf(activity).getLastRequestedPermission().requestCode);

        grantLocation();
        // With permission granted but location mode off, the click opens the location settings
        // screen instead.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        camera.mGps.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // In high-accuracy mode the click starts the location handler, which then holds two
        // points.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        camera.mGps.performClick();
        assertTrue(LocationHandler.isInitialized());
        assertEquals(2, LocationHandler.getPoints().size());

        // A denial delivered to the permission callback hides the GPS button, as seen once the
        // next sync has ended.
        activity.onRequestPermissionsResult(LaunchActivity.FINE_LOCATION_PERMITTED,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.synchronize(activity.priors);
        waitFor(() -> !activity.syncInProgress);
        assertEquals("refused for good", View.GONE, camera.mGps.getVisibility());
    }

    @Test
    public void screenButtonSavesAScreenshotAndSharesIt() {
        LaunchActivity activity = launch().get();
        // Without storage permission the click only requests it.
        camera(activity).mScreen.performClick();
        assertEquals(LaunchActivity.WRITE_STORAGE_PERMITTED, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Once it is granted, the screenshot is written to this fixed path and shared through a
        // chooser whose inner intent sends an image/jpeg.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera(activity).mScreen.performClick();
        File shot = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/alive_ar.jpeg");
        assertTrue(shot.length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
    }
}
