/*
 * Drives the real launcher activity under Robolectric against the replacement server. It waits for
 * the launch sync and the hunts file, then visits the tabs in a fixed order. For each tab it lays
 * out the window, walks the visible views into the text report and draws a PNG. The report and the
 * server shutdown sit in finally, so a timeout part-way still leaves what was gathered.
 */
package ch.garvavan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import ch.garvavan.gps.LocationHandler;
import ch.garvavan.stubs.ReplacementServer;
import ch.garvavan.ui.LaunchActivity;
import ch.garvavan.util.TreasureHunterSingleton;

import com.google.android.gms.location.LocationListener;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start command: does Android's part and no more. It starts the replacement server,
 * points the app at it, launches the launcher activity, opens each tab in turn, and prints what each
 * shows to target/start/report.txt, with a picture of each beside it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStarter {
    /**
     * Filled by start and collect across all tabs, and written to disk only once, at the end.
     */
    private final StringBuilder report = new StringBuilder();

    @Test
    public void start() throws Exception {
        ReplacementServer server = new ReplacementServer(new File("stubs/data"), 0);
        // The app must be pointed at the server before the activity is built, so that its first
        // sync goes there.
        server.pointAppAtThis();
        File out = new File("target/start");
        out.mkdirs();
        try {
            // the user allows locations; the location service has a fix near the catalog's places
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            // The tutorial is closed only after the launch sync has ended and the hunts file is
            // loaded.
            AppTestSupport.waitFor(() -> !activity.syncInProgress && TreasureHunterSingleton.getFile() != null);
            activity.findViewById(R.id.close_tutorial).performClick();
            Location fix = new Location("fused");
            fix.setLatitude(47.3700);
            fix.setLongitude(8.5450);

            TabWidget tabs = activity.findViewById(android.R.id.tabs);
            // Each value is a tab position, and tab 2 is opened first. The same value prefixes the
            // picture name, for example tab 0 named Home gives "0-Home.png".
            int[] order = {2, 0, 1, 3, 4};
            for (int i : order) {
                View tab = tabs.getChildTabViewAt(i);
                String name = ((TextView) tab.findViewById(R.id.tabText)).getText().toString();
                // Clicking the icon selects the tab. Idling the main looper then runs the switch
                // and whatever it posted.
                tab.findViewById(R.id.tabIcon).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                if (i == 3) {
                    ((LocationListener) ReflectionHelpers.getStaticField(LocationHandler.class, "mLocationHandler")).onLocationChanged(fix);
                    activity.findViewById(R.id.nearby_switch).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Any sync the tab started must end before its view tree is read.
                AppTestSupport.waitFor(() -> !activity.syncInProgress);
                View root = activity.getWindow().getDecorView();
                // The tree is measured and laid out again at the window's own size, exactly. Views
                // changed by the tab switch then have their final bounds before they are read and
                // drawn.
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
                report.append("== Tab ").append(name).append('\n');
                collect(root);
                // Tab 2 also reports which contexts the SDK controller has synced.
                if (i == 2) {
                    report.append("   synced contexts: ").append(VDARSDKController.getInstance().syncedContexts.keySet()).append('\n');
                }
                // With the native graphics mode, drawing into this ARGB_8888 bitmap renders real
                // pixels.
                Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                File png = new File(out, i + "-" + name + ".png");
                try (OutputStream file = new FileOutputStream(png)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                report.append("   picture: ").append(png.getPath()).append("\n\n");
            }
        } finally {
            // Runs even when a wait times out, so the server stops and the partial report is still
            // written.
            server.stop();
            Files.write(new File(out, "report.txt").toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Walks the visible tree depth-first, skipping hidden views along with their children. A
     * WebView reports the last URL it loaded instead of its children. A TextView with text reports
     * that text, and any other group is walked recursively. Empty TextViews and other leaf views
     * add nothing.
     */
    private void collect(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof WebView) {
            report.append("   page: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            report.append("   ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
