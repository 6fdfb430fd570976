/*
 * Tests the coupon and hunt lists of the Coupons tab, the coupon detail screen and how coupons are
 * stored. Coupons come from vouchers built by the voucher helper, from save requests for a
 * context, or from direct construction. They land in the static lists unused, used and couponID,
 * which the tests read back. Tabs are opened through the activity and the main looper is drained
 * before the fragment is fetched, so its view exists.
 */
package ch.garvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ch.garvavan.AppTestSupport;
import ch.garvavan.R;
import ch.garvavan.model.Coupon;
import ch.garvavan.model.VoucherDto;
import ch.garvavan.util.TreasureHunterSingleton;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class CouponFragmentTest extends AppTestSupport {

    /**
     * Gson's default lenient parsing accepts the single-quoted JSON; voucher("v1", "2099-01-01")
     * is named Gutschein v1 and valid to 2099-01-01T00:00:00Z.
     */
    static VoucherDto voucher(String id, String validTo) {
        return new Gson().fromJson("{'publicID':'" + id + "','name':'Gutschein " + id + "','description':'d',"
                + "'validTo':'" + validTo + "T00:00:00Z','notificationMessage':'Push1'}", VoucherDto.class);
    }

    /**
     * Draining the main looper lets the tab's fragment transaction run before the fragment is
     * looked up by its tag.
     */
    private static CouponFragment openCoupons(LaunchActivity activity) {
        activity.onTabChanged("Coupons");
        shadowOf(Looper.getMainLooper()).idle();
        return (CouponFragment) activity.getSupportFragmentManager().findFragmentByTag("Coupons");
    }

    private static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void couponsTabListsUnusedCouponsAndOpensOneInTheDetail() {
        LaunchActivity activity = launch().get();
        // createCoupon returns true for a voucher that is new and still valid.
        assertTrue(CouponFragment.createCoupon(voucher("v1", "2099-01-01"), activity));
        CouponFragment coupons = openCoupons(activity);
        ListView list = coupons.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // While a coupon is listed, the tutorial page stays hidden.
        assertEquals(View.GONE, coupons.getView().findViewById(R.id.tutorial_webview).getVisibility());

        shadowOf(list).performItemClick(0);
        // Clicking a row starts DetailActivity with the coupon as a Serializable extra.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("v1", ((Coupon) detail.getSerializableExtra("coupon")).id);
    }

    @Test
    public void withoutCouponsTheActiveHuntsShowAndEachListHasItsEmptyText() {
        LaunchActivity activity = launch().get();
        CouponFragment coupons = openCoupons(activity);
        TextView empty = coupons.getView().findViewById(R.id.coupon_empty_text);
        assertEquals(app().getString(R.string.nocouponssaved), empty.getText().toString());
        WebView tutorial = coupons.getView().findViewById(R.id.tutorial_webview);
        // With no coupons, the tutorial loads from the app's assets.
        assertEquals("file:///android_asset/coupon_tutorial/index.html", shadowOf(tutorial).getLastLoadedUrl());
        ((RadioGroup) coupons.getView().findViewById(R.id.toggle)).check(R.id.toggle_hunts);
        // Checking the hunts toggle switches the empty text to the hunts message.
        assertEquals(app().getString(R.string.nohuntssaved), empty.getText().toString());

        // After a find is recorded in a hunt while the tab is away, reopening makes the fragment
        // pick the hunts toggle by itself and list that one hunt.
        activity.onTabChanged("Alive");
        TreasureHunterSingleton.foundInTreasureHunt("ctx_park");
        coupons = openCoupons(activity);
        assertEquals(R.id.toggle_hunts, ((RadioGroup) coupons.getView().findViewById(R.id.toggle)).getCheckedRadioButtonId());
        assertEquals(1, coupons.getListView().getAdapter().getCount());
    }

    @Test
    public void aHuntOpensItsPageAndDeletingItClearsItsProgress() {
        LaunchActivity activity = launch().get();
        TreasureHunterSingleton.foundInTreasureHunt("ctx_park");
        CouponFragment coupons = openCoupons(activity);
        // ctx_park belongs to hunt 2, so its row loads the hunt page with id=2.
        shadowOf(coupons.getListView()).performItemClick(0);
        WebView page = coupons.getView().findViewById(R.id.th_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.url() + "hunt.html?id=2"));
        assertEquals(View.VISIBLE, coupons.th_layout.getVisibility());

        // Deletion waits for confirmation; afterwards no hunt is active and the page layout
        // becomes INVISIBLE, not GONE.
        coupons.th_delete.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TreasureHunterSingleton.getActiveHunts().isEmpty());
        assertEquals(View.INVISIBLE, coupons.th_layout.getVisibility());
    }

    @Test
    public void huntPageSavesACouponOfItsContext() {
        LaunchActivity activity = launch().get();
        // The sync makes ctx_hunt1 a known context before the page saves a coupon for it.
        activity.synchronize(new ArrayList<>(Arrays.asList(new com.ixtanix.android.vdarsdk.VDARTagPrior("schatzsuche"))));
        waitFor(() -> !activity.syncInProgress);
        CouponFragment coupons = openCoupons(activity);
        Object page = shadowOf((WebView) coupons.getView().findViewById(R.id.th_webview)).getJavascriptInterface("Android");
        // The page's JavaScript interface is called by reflection with one String argument, as
        // page script would; idling lets what it posts reach the main thread.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(page, "saveCoupon",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class,
                        "['ctx_hunt1','_schatz','Schatz gefunden','2099-12-31','Push1','Gutschein der Schatzsuche']"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ctx_hunt1_schatz", CouponFragment.couponID.get(0));
        assertEquals(app().getString(R.string.couponsaved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming the saved dialog selects the coupons toggle.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.id.toggle_coupons, ((RadioGroup) coupons.getView().findViewById(R.id.toggle)).getCheckedRadioButtonId());
        // The fragment's own onSaveCoupon also accepts a double-quoted array whose name holds an
        // apostrophe.
        coupons.onSaveCoupon("[\"ctx_hunt2\",\"_turm\",\"Turm's Schatz\",\"2099-12-31\",\"Push1\",\"Gutschein\"]");
        assertEquals("Turm's Schatz", CouponFragment.unused.get(1).name);
    }

    @Test
    public void aVoucherCouponsScanTimeIsOnA24HourClock() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Chooses an offset that puts local time at 14 o'clock now: UTC hour 9 gives GMT+5 and UTC
        // hour 23 gives GMT-9. A 24-hour scan time then shows 14 where a 12-hour one would show
        // 02.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
        try {
            // Characters 11 and 12 of scanDate are the hour in the yyyy-MM-dd HH:mm:ss form; the
            // >= 12 check still holds if the hour passes 14 before the coupon is built.
            String hour = new Coupon(voucher("v1", "2099-01-01")).scanDate.substring(11, 13);
            assertTrue(hour, Integer.parseInt(hour) >= 12);
        } finally {
            // The default time zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void createCouponRefusesDuplicatesAndExpiredCoupons() {
        LaunchActivity activity = launch().get();
        assertTrue(CouponFragment.createCoupon(voucher("v1", "2099-01-01"), activity));
        // Refused in turn: the same id, a validTo in the past, and the context overload with a
        // 2020 date as its last argument.
        assertFalse(CouponFragment.createCoupon(voucher("v1", "2099-01-01"), activity));
        assertFalse(CouponFragment.createCoupon(voucher("v2", "2020-01-01"), activity));
        assertFalse(CouponFragment.createCoupon(com.ixtanix.android.vdarsdk.VDARSDKController.getInstance().getContext("ctx_park"),
                activity, "_x", "t", "d", "Push1", "2020-01-01"));
        assertEquals(Arrays.asList("v1"), CouponFragment.couponID);
        assertEquals(1, CouponFragment.unused.size());
    }

    @Test
    public void expiredCouponsLeaveTheListAndTheIdsOnResume() {
        LaunchActivity activity = launch().get();
        // One coupon expired in 2020 and one runs to 2099; both go straight into the static lists,
        // bypassing createCoupon's checks.
        Coupon old = new Coupon("old", "Alt", "2020-01-01 10:00:00", "d", null, "Push1", "2020-01-01");
        Coupon valid = new Coupon("new", "Neu", "2020-01-01 10:00:00", "d", null, "Push1", "2099-01-01");
        CouponFragment.unused.addAll(Arrays.asList(old, valid));
        CouponFragment.couponID.addAll(Arrays.asList("old", "new"));
        // Resuming the Coupons fragment drops the expired coupon from the list and its id from
        // couponID.
        openCoupons(activity);
        assertEquals(Arrays.asList(valid), CouponFragment.unused);
        assertEquals(Arrays.asList("new"), CouponFragment.couponID);
    }

    @Test
    public void couponsRoundTripAndAMissingOrEmptyFileGivesAnEmptyList() throws Exception {
        LaunchActivity activity = launch().get();
        ArrayList<Coupon> list = new ArrayList<>(Arrays.asList(new Coupon("a", "A", "s", "d", "1", "Push1", "2099-01-01")));
        // saveCoupons writes the list to an app-private file of that name and loadCoupons reads it
        // back; the full id is the id followed by the fifth constructor argument, a plus 1.
        CouponFragment.saveCoupons(list, "unusedcoupons", activity);
        assertEquals("a1", ((Coupon) CouponFragment.loadCoupons("unusedcoupons", activity).get(0)).getFullId());
        // The same pair stores plain string lists, the form used for the id list.
        CouponFragment.saveCoupons(new ArrayList<>(Arrays.asList("x")), "couponids", activity);
        assertEquals(Arrays.asList("x"), CouponFragment.loadCoupons("couponids", activity));
        // A missing file and a zero-length file both load as an empty list rather than failing.
        assertTrue(CouponFragment.loadCoupons("nothing-here", activity).isEmpty());
        // Mode 0 is MODE_PRIVATE; closing at once leaves the file empty.
        activity.openFileOutput("empty", 0).close();
        assertTrue(CouponFragment.loadCoupons("empty", activity).isEmpty());
    }

    @Test
    public void detailRedeemsOnceDeletesAndGoesBack() {
        LaunchActivity activity = launch().get();
        CouponFragment.createCoupon(voucher("v1", "2099-01-01"), activity);
        CouponFragment.createCoupon(voucher("v2", "2099-01-01"), activity);
        openCoupons(activity);
        // The detail screen receives the coupon and its list position as extras.
        Intent intent = new Intent(activity, DetailActivity.class).putExtra("coupon", CouponFragment.unused.get(0)).putExtra("position", 0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Gutschein v1", ((TextView) detail.findViewById(R.id.title)).getText().toString());

        // Redeeming after confirmation moves v1 from unused to used and shows the detail image.
        detail.findViewById(R.id.deinloesen).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("v1", CouponFragment.used.get(0).id);
        assertEquals(1, CouponFragment.unused.size());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detailImage).getVisibility());
        // Deleting a coupon that has been redeemed is refused with the failure dialog.
        detail.findViewById(R.id.delete).performClick();
        assertEquals(app().getString(R.string.failure), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Back finishes the screen, and v2 is now at position 0.
        detail.findViewById(R.id.back).performClick();
        assertTrue(detail.isFinishing());
        assertEquals("v2", CouponFragment.unused.get(0).id);

        Intent second = new Intent(activity, DetailActivity.class).putExtra("coupon", CouponFragment.unused.get(0)).putExtra("position", 0);
        DetailActivity other = Robolectric.buildActivity(DetailActivity.class, second).setup().get();
        // Deleting an unused coupon after confirmation removes it from unused and from couponID,
        // and finishes the screen.
        other.findViewById(R.id.delete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(CouponFragment.unused.isEmpty());
        assertFalse(CouponFragment.couponID.contains("v2"));
        assertTrue(other.isFinishing());

        Intent third = new Intent(activity, DetailActivity.class).putExtra("coupon", CouponFragment.used.get(0)).putExtra("position", 0);
        DetailActivity back = Robolectric.buildActivity(DetailActivity.class, third).setup().get();
        // The detail of a used coupon returns to the list through the backtocoup button.
        back.findViewById(R.id.backtocoup).performClick();
        assertTrue(back.isFinishing());
    }
}
