/*
 * Robolectric tests of TreasureHunterSingleton's static state. They cover asynchronous loading of
 * the hunts file from the test server, saving progress and merging it back on reload, and keeping
 * stored hunts while adding new ones from the server. They also check three retries of a failed
 * download before falling back to the stored file, and the query parameters of a hunt URL.
 * loadData works in the background, so each test polls getFile or drains the main looper before
 * asserting.
 */
package ch.garvavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import ch.garvavan.AppTestSupport;
import ch.garvavan.model.TreasureHunt;
import ch.garvavan.model.TreasureHuntFile;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashSet;

public class TreasureHunterSingletonTest extends AppTestSupport {

    /**
     * A plain activity is enough to serve as the context for loading and storage.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Parses hunt JSON into the file model so it can be stored as earlier progress.
     */
    private static TreasureHuntFile stored(String json) throws Exception {
        return new ObjectMapper().readValue(json, TreasureHuntFile.class);
    }

    @Test
    public void loadsTheHuntsFileFromItsServerAndSavesItsProgress() throws Exception {
        Activity activity = activity();
        TreasureHunterSingleton.loadData(activity);
        waitFor(() -> TreasureHunterSingleton.getFile() != null);
        assertEquals(2, TreasureHunterSingleton.getTreasureHunts().size());
        // ctx_hunt2 belongs to the hunt with id 1. ctx_museum is in no hunt, so the lookup gives
        // null.
        assertEquals(1, TreasureHunterSingleton.foundInTreasureHunt("ctx_hunt2").getId());
        assertNull(TreasureHunterSingleton.foundInTreasureHunt("ctx_museum"));
        assertEquals(Arrays.asList(TreasureHunterSingleton.getTreasureHunts().get(0)), TreasureHunterSingleton.getActiveHunts());
        TreasureHunterSingleton.saveData();

        // Clearing the static file forces a full reload. That reload must merge the saved
        // progress, so the first hunt lists ctx_hunt2 as scanned.
        ReflectionHelpers.setStaticField(TreasureHunterSingleton.class, "file", null);
        TreasureHunterSingleton.loadData(activity);
        waitFor(() -> TreasureHunterSingleton.getFile() != null);
        assertEquals(new HashSet<>(Arrays.asList("ctx_hunt2")), TreasureHunterSingleton.getTreasureHunts().get(0).getScannedModels());
        assertEquals(2, TreasureHunterSingleton.getTreasureHunts().size());
    }

    @Test
    public void mergeKeepsStoredProgressAndAddsNewHunts() throws Exception {
        Activity activity = activity();
        // The stored file holds hunt 1 under the name "alt". After merging, the stored entry keeps
        // its name, and the server's second hunt, Parkrallye, is appended.
        StorageUtil.saveList(stored("{\"treasureHunts\":[{\"id\":1,\"name\":\"alt\",\"modelIds\":[\"ctx_hunt1\"],\"scannedModels\":[\"ctx_hunt1\"]}]}"),
                TreasureHunterSingleton.TREASURE_FILE_NAME, activity);
        TreasureHunterSingleton.loadData(activity);
        waitFor(() -> TreasureHunterSingleton.getFile() != null);
        assertEquals(2, TreasureHunterSingleton.getTreasureHunts().size());
        assertEquals("alt", TreasureHunterSingleton.getTreasureHunts().get(0).getName());
        assertEquals("Parkrallye", TreasureHunterSingleton.getTreasureHunts().get(1).getName());

        // Clearing the one hunt with progress leaves no active hunts.
        TreasureHunterSingleton.clearTreasureHunt(TreasureHunterSingleton.getTreasureHunts().get(0));
        assertTrue(TreasureHunterSingleton.getActiveHunts().isEmpty());
    }

    @Test
    public void aFailedDownloadIsRetriedThreeTimesThenTheStoredFileIsUsed() throws Exception {
        Activity activity = activity();
        StorageUtil.saveList(stored("{\"treasureHunts\":[{\"id\":1,\"name\":\"alt\",\"modelIds\":[\"ctx_hunt1\"]}]}"),
                TreasureHunterSingleton.TREASURE_FILE_NAME, activity);
        // The URL is pointed at a file the test server does not have, so every download attempt
        // fails.
        System.setProperty("treasurehunt.url", server.url() + "missing.json");
        // AsyncTasks run inline, so each attempt and its retry land as tasks on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TreasureHunterSingleton.loadData(activity);
        List<Integer> retries = new ArrayList<>(Arrays.asList(0));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time, and each change of loadRetries is recorded. Expected: 1, 2 and
        // 3 retries, then a reset to 0 once the stored file is used instead.
        while (!main.isIdle()) {
            main.runOneTask();
            int now = ReflectionHelpers.getStaticField(TreasureHunterSingleton.class, "loadRetries");
            if (now != retries.get(retries.size() - 1)) {
                retries.add(now);
            }
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 0), retries);
        assertEquals("alt", TreasureHunterSingleton.getTreasureHunts().get(0).getName());
    }

    @Test
    public void huntUrlCarriesIdScannedModelsValidityLanguageAndTrigger() throws Exception {
        TreasureHunt hunt = new ObjectMapper().readValue("{\"id\":7,\"link\":\"http://h.example/p\",\"validUntil\":\"2099-12-31\","
                + "\"modelIds\":[\"m1\"],\"scannedModels\":[\"m1\"]}", TreasureHunt.class);
        // The trigger model is passed separately from the scanned models.
        URL url = TreasureHunterSingleton.buildUrlForTreasureHunt(hunt, "m1");
        Uri uri = Uri.parse(url.toString());
        assertEquals("7", uri.getQueryParameter("id"));
        // Scanned models are sent as a JSON array string; lang follows the default locale, English
        // here.
        assertEquals("[\"m1\"]", uri.getQueryParameter("scannedModelIds"));
        assertEquals("2099-12-31", uri.getQueryParameter("validUntil"));
        assertEquals("en", uri.getQueryParameter("lang"));
        assertEquals("m1", uri.getQueryParameter("trigger"));
    }
}
