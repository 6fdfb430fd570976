/*
 * Base class for the app's Robolectric tests. Before each test it puts every static field that
 * carries state between tests back to its starting value, using reflection for the private ones.
 * After each test it waits on the SDK controller's worker. Its helpers launch the activity, grant
 * the location permission and poll the main looper until a condition holds.
 */
package ch.garvavan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import ch.garvavan.gps.LocationHandler;
import ch.garvavan.model.Coupon;
import ch.garvavan.model.TreasureHunt;
import ch.garvavan.stubs.ReplacementServer;
import ch.garvavan.ui.CouponFragment;
import ch.garvavan.ui.LaunchActivity;
import ch.garvavan.util.HistorySingleton;
import ch.garvavan.util.SyncUtil;
import ch.garvavan.util.TreasureHunterSingleton;

import com.ixtanix.android.vdarsdk.VDARRemoteController;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Runs each test on a fresh app: the static state of the app and of the SDK stand-in is reset,
 * and the app's settings point at the replacement server from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Static, so one server is created on first use and shared by every test class that extends
     * this one. Subclasses build their URLs from its url().
     */
    protected static ReplacementServer server;

    @Before
    public void freshApp() throws IOException {
        if (server == null) {
            server = new ReplacementServer(new File("stubs/data"), 0);
        }
        // Redone for each test because each test gets a fresh Robolectric application, and with it
        // fresh settings.
        server.pointAppAtThis();
        // Static fields outlive a single test, so each singleton is nulled here and nothing from
        // an earlier test's instance stays reachable.
        ReflectionHelpers.setStaticField(VDARSDKController.class, "instance", null);
        ReflectionHelpers.setStaticField(VDARRemoteController.class, "instance", null);
        ReflectionHelpers.setStaticField(HistorySingleton.class, "instance", null);
        // The sync list gets a new empty list, not null.
        ReflectionHelpers.setStaticField(SyncUtil.class, "syncList", new ArrayList<String>());
        ReflectionHelpers.setStaticField(TreasureHunterSingleton.class, "file", null);
        ReflectionHelpers.setStaticField(TreasureHunterSingleton.class, "loadRetries", 0);
        ReflectionHelpers.setStaticField(LocationHandler.class, "mLocationHandler", null);
        ReflectionHelpers.setStaticField(LaunchActivity.class, "shouldSync", true);
        LaunchActivity.locationPermJustGranted = false;
        LaunchActivity.storagePermissionJustGranted = false;
        LaunchActivity.shouldShowGps = true;
        // The coupon and hunt lists are replaced with new empty lists, so entries from an earlier
        // test do not stay.
        CouponFragment.unused = new ArrayList<Coupon>();
        CouponFragment.used = new ArrayList<Coupon>();
        CouponFragment.couponID = new ArrayList<String>();
        CouponFragment.hunts = new ArrayList<TreasureHunt>();
    }

    /** Lets the SDK stand-in's background work of this test end here, not in the next test. */
    @After
    public void finishBackgroundWork() throws Exception {
        ExecutorService worker = ReflectionHelpers.getStaticField(VDARRemoteController.class, "worker");
        // get() blocks until the empty task has run on the worker, and rethrows if that task
        // failed.
        worker.submit(() -> { }).get();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the app as the launcher does and waits for its first sync and the hunts file. */
    protected static ActivityController<LaunchActivity> launch() {
        // setup() runs create, start and resume in one go. The wait then covers the sync that this
        // launch begins.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        waitFor(() -> !activity.syncInProgress && TreasureHunterSingleton.getFile() != null);
        return controller;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        // A ten-second limit from the first call. A condition still false after that fails the
        // test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the callbacks that background threads have posted, so the check
            // sees their effects. The 20 ms sleep leaves those threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
