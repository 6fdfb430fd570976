/*
 * Tests the history tab, the nearby tab with its map and list, and the sectioned adapter behind
 * the nearby list. History entries come from entering SDK contexts. Nearby rows come from location
 * updates pushed straight into the static listener that LocationHandler holds, read by reflection.
 * Both lists are checked for row reuse: a recycled row bound to an item without a thumbnail must
 * lose its old image. Selecting an entry in either list previews its context in the camera tab,
 * which the tests confirm through the SDK log.
 */
package ch.garvavan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ch.garvavan.AppTestSupport;
import ch.garvavan.R;
import ch.garvavan.gps.LocationHandler;
import ch.garvavan.model.LocationItem;
import ch.garvavan.ui.adapters.SeparatedListAdapter;
import ch.garvavan.util.HistorySingleton;

import com.google.android.gms.location.LocationListener;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

public class HistoryAndNearbyTest extends AppTestSupport {

    /**
     * True only if the SDK controller logged a preview of exactly this context id.
     */
    private static boolean previewed(String id) {
        return ShadowLog.getLogsForTag("VDARSDKController").stream().anyMatch(l -> l.msg.equals("previewing context " + id));
    }

    /**
     * Tab names are also fragment tags; draining the looper puts the fragment in place, and the
     * unchecked cast yields whatever type the caller assigns to.
     */
    private static <T> T open(LaunchActivity activity, String tab) {
        activity.onTabChanged(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tab);
    }

    /**
     * Finds the row showing the label and returns its description text, which holds the formatted
     * distance.
     */
    private static String distanceShown(ListView list, String label) {
        return ((TextView) shadowOf(list).findItemContainingText(label).findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstWithoutRepeatsPresentsAnItemAndClears() {
        LaunchActivity activity = launch().get();
        VDARSDKController sdk = VDARSDKController.getInstance();
        // Entering park, museum and park again leaves two entries, with the repeated park moved to
        // the front.
        activity.onEnterContext(sdk.getContext("ctx_park"));
        activity.onEnterContext(sdk.getContext("ctx_museum"));
        activity.onEnterContext(sdk.getContext("ctx_park"));

        HistoryFragment history = open(activity, "Verlauf");
        ListView list = history.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Parkbank", ((TextView) shadowOf(list).findItemContainingText("Parkbank").findViewById(R.id.name)).getText().toString());
        assertEquals("ctx_museum", HistorySingleton.getItem(1).getContextId());
        // A row is given an image and then rebound to item 1, whose thumbnail path is null;
        // binding must set the museum description and clear the image.
        View reused = list.getAdapter().getView(0, null, list);
        ((ImageView) reused.findViewById(R.id.thumbnail)).setImageResource(R.drawable.forw);
        HistorySingleton.getItem(1).setImgThumbPath(null);
        assertEquals("Die Geschichte des Hauses in 3D", ((TextView) list.getAdapter().getView(1, reused, list).findViewById(R.id.description)).getText().toString());
        assertNull("no image of the row's earlier item", ((ImageView) reused.findViewById(R.id.thumbnail)).getDrawable());

        // Selecting the museum entry previews its context in the attached camera tab and shows the
        // close bar.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(previewed("ctx_museum"));
        CameraFragment camera = (CameraFragment) activity.getSupportFragmentManager().findFragmentByTag("Alive");
        assertTrue(!camera.isDetached());
        assertEquals(View.VISIBLE, camera.mCloseBar.getVisibility());
        assertNull(activity.checkHistoryForward());
        // Closing the preview shows the history and GPS buttons again.
        camera.mClose.performClick();
        assertEquals(View.VISIBLE, camera.mHistory.getVisibility());
        assertEquals(View.VISIBLE, camera.mGps.getVisibility());

        history = open(activity, "Verlauf");
        // Clear empties the shared history and the list, and hides the clear button itself.
        history.getView().findViewById(R.id.clear).performClick();
        assertTrue(HistorySingleton.getHistory().isEmpty());
        assertEquals(0, history.getListView().getAdapter().getCount());
        assertEquals(View.GONE, history.getView().findViewById(R.id.clear).getVisibility());
    }

    @Test
    public void nearbyListShowsBeaconAndGpsSectionsWithDistancesAndRefreshes() {
        LaunchActivity activity = launch().get();
        // Opening the nearby tab asks for fine location; granting it starts the location handler
        // and shows the map first.
        NearbyFragment nearby = open(activity, "Umgebung");
        assertEquals(LaunchActivity.FINE_LOCATION_PERMITTED, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantLocation();
        activity.onRequestPermissionsResult(LaunchActivity.FINE_LOCATION_PERMITTED,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(LocationHandler.isInitialized());
        assertTrue(nearby.getChildFragmentManager().findFragmentById(R.id.nearby_content_parent) instanceof NearbyMapFragment);
        Location fix = new Location("fused");
        fix.setLatitude(47.3601);
        fix.setLongitude(8.5501);
        // This static field holds the listener that receives fused location updates, so calling it
        // stands for a new position.
        LocationListener locationService = ReflectionHelpers.getStaticField(LocationHandler.class, "mLocationHandler");
        locationService.onLocationChanged(fix); // reaches the map before it is ready

        // The switch puts the list fragment in place of the map in the same container.
        nearby.getView().findViewById(R.id.nearby_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NearbyListFragment listFragment = (NearbyListFragment) nearby.getChildFragmentManager().findFragmentById(R.id.nearby_content_parent);
        ListView list = listFragment.getView().findViewById(R.id.nearby_list);
        SeparatedListAdapter adapter = (SeparatedListAdapter) list.getAdapter();
        // Five rows: the Beacon header, one beacon item, the In der Nähe header and two GPS items,
        // with Stadtpark 13 m from the first position.
        assertEquals(5, adapter.getCount());
        assertEquals("Beacon", adapter.getItem(0));
        assertEquals("Museumstafel", ((LocationItem) adapter.getItem(1)).getLabel());
        assertEquals("In der Nähe", adapter.getItem(2));
        assertEquals("13 m", distanceShown(list, "Stadtpark"));
        // A second grant leaves the nearby fragment itself as the registered listener.
        activity.onRequestPermissionsResult(LaunchActivity.FINE_LOCATION_PERMITTED,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame("fixes reach whichever of list and map is shown", nearby, ReflectionHelpers.getStaticField(LocationHandler.class, "listener"));

        // Google Play services hands a new fix to the registered listener
        long syncs = ShadowLog.getLogsForTag("LaunchActivity").stream().filter(l -> l.msg.equals("Starting sync")).count();
        Location moved = new Location(fix);
        // Moving 0.0009 degrees north makes Stadtpark the first GPS row, 111 m away, and starts
        // exactly one more sync.
        moved.setLatitude(47.3610);
        locationService.onLocationChanged(moved);
        shadowOf(Looper.getMainLooper()).idle();
        LocationItem nearest = (LocationItem) adapter.getItem(3);
        assertEquals("Stadtpark", nearest.getLabel());
        assertEquals("111 m", distanceShown(list, "Stadtpark"));
        assertEquals("the position reaches the SDK, which resyncs", syncs + 1,
                ShadowLog.getLogsForTag("LaunchActivity").stream().filter(l -> l.msg.equals("Starting sync")).count());

        SwipeRefreshLayout swipe = listFragment.getView().findViewById(R.id.nearby_swipe);
        // The refresh listener is private to SwipeRefreshLayout and is fetched by reflection; four
        // seconds of looper time let the refresh end and stop the spinner.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(!swipe.isRefreshing());

        ArrayAdapter<?> gps = (ArrayAdapter<?>) adapter.sections.get("In der Nähe");
        // The history list's row reuse check, repeated on the GPS section's adapter.
        View row = gps.getView(0, null, list);
        ((ImageView) row.findViewById(R.id.thumbnail)).setImageResource(R.drawable.forw);
        // the rows show the adapter's own list, which a refresh replaces (getItem keeps the first)
        ReflectionHelpers.<ArrayList<LocationItem>>getField(gps, "data").get(1).imgThumbPath = null;
        // Rebinding the row to the second GPS item, now without a thumbnail path, must clear the
        // image.
        assertNull(((ImageView) gps.getView(1, row, list).findViewById(R.id.thumbnail)).getDrawable());

        // pulled again, then the screen is left before the refresh ends
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Item 3 is Stadtpark, whose selection previews ctx_park.
        shadowOf(list).performItemClick(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(previewed("ctx_park"));
        // The pending end of the refresh then runs after the list screen was left; the test only
        // needs it to run without throwing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    @Test
    public void sectionsMapPositionsTypesAndEmptyTexts() {
        LaunchActivity activity = launch().get();
        // Section A is empty and B holds two strings, so position 0 is header A, 1 header B, 2 b1
        // and 3 b2, a count of 4.
        SeparatedListAdapter adapter = new SeparatedListAdapter(activity);
        adapter.addSection("A", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()));
        adapter.addSection("B", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("b1", "b2"))));
        assertEquals(4, adapter.getCount());
        assertEquals("B", adapter.getItem(1));
        assertEquals("b2", adapter.getItem(3));
        // Past the end, getItem returns null and the view type is -1.
        assertNull(adapter.getItem(4));
        assertEquals(SeparatedListAdapter.TYPE_SECTION_HEADER, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(2));
        assertEquals(-1, adapter.getItemViewType(4));
        // Headers cannot be selected; items can.
        assertTrue(!adapter.isEnabled(0) && adapter.isEnabled(3));
        ViewGroup parent = new FrameLayout(activity);
        // The header of an empty first section shows the beacon empty text.
        TextView empty = adapter.getView(0, null, parent).findViewById(R.id.list_header_emptytext);
        assertEquals(app().getString(R.string.beacon_empty_text), empty.getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Header B has items, so its empty text is hidden.
        assertEquals(View.GONE, adapter.getView(1, null, parent).findViewById(R.id.list_header_emptytext).getVisibility());

        // Here the second section is empty, and its header at position 2 shows the GPS empty text.
        SeparatedListAdapter gpsEmpty = new SeparatedListAdapter(activity);
        gpsEmpty.addSection("A", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList("a"))));
        gpsEmpty.addSection("B", new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>()));
        TextView second = gpsEmpty.getView(2, null, parent).findViewById(R.id.list_header_emptytext);
        assertEquals(app().getString(R.string.gps_empty_text), second.getText().toString());
    }
}
