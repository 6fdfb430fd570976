/*
 * Downloads a treasure hunt file as JSON on a background task and merges it into the copy stored
 * through StorageUtil. The result is kept in static state that the other methods share. loadData
 * must run first: it sets the activity used for storage, and file stays null until the task's
 * onPostExecute calls compareVersions. getTreasureHunts, getActiveHunts, foundInTreasureHunt and
 * clearTreasureHunt dereference file, and their scan changes stay in memory until saveData writes
 * them. buildUrlForTreasureHunt turns a hunt's progress into a link with query parameters.
 */
package ch.garvavan.util;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import ch.garvavan.model.TreasureHunt;
import ch.garvavan.model.TreasureHuntFile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TreasureHunterSingleton {

    public static final String TREASURE_FILE_NAME = "treasure";
    /**
     * Counts failed downloads across successive LoadJSON runs until compareVersions resets it.
     */
    private static int loadRetries = 0;
    private static TreasureHuntFile file;
    /**
     * Supplies the Context for storage; saveData does nothing until loadData has set it.
     */
    private static Activity activity;

    public static void loadData(Activity a) {
        activity = a;
        LoadJSON json = new LoadJSON();
        json.execute();
    }

    public static void saveData() {
        if (activity != null && file != null) {
            StorageUtil.saveList(file, TREASURE_FILE_NAME, activity);
        }
    }

    /**
     * Only the first hunt whose model ids contain modelUid gets the id added to its scanned set,
     * which is created if null. Returns null when no hunt lists the model.
     */
    public static TreasureHunt foundInTreasureHunt(String modelUid) {
        Set<String> scannedModels;

        for (TreasureHunt hunt : file.getTreasureHunts()) {
            if (hunt.getModelIds().contains(modelUid)) {
                scannedModels = hunt.getScannedModels() == null ? new HashSet<String>() : hunt.getScannedModels();
                scannedModels.add(modelUid);
                hunt.setScannedModels(scannedModels);
                return hunt;
            }
        }

        return null;
    }

    private static void compareVersions(TreasureHuntFile fileFromServer) {
        // With no stored copy, the server file is taken as is; if both are missing, file becomes
        // null and no retry is made.
        TreasureHuntFile storeFile = (TreasureHuntFile) StorageUtil.loadList(TreasureHunterSingleton.TREASURE_FILE_NAME, activity);
        if (storeFile == null) {
            file = fileFromServer;
            return;
        }

        if (fileFromServer == null) {
            // A failed download is retried at most three times, then the counter resets for the
            // next load and the stored copy is used as it is.
            if (loadRetries < 3) {
                loadRetries++;
                new LoadJSON().execute();
            } else {
                loadRetries = 0;
                file = storeFile;
            }
            return;
        }

        // Server hunts not already in the stored list (by TreasureHunt.equals) are appended, so
        // stored hunts keep their scan progress. For example, stored [A,B] plus server [B,C] gives
        // [A,B,C] with B's stored scans.
        for (TreasureHunt treasureHunt : fileFromServer.getTreasureHunts()) {
            if (!storeFile.getTreasureHunts().contains(treasureHunt)) {
                storeFile.getTreasureHunts().add(treasureHunt);
            }
        }

        file = storeFile;
    }

    public static TreasureHuntFile getFile() {
        return file;
    }

    public static List<TreasureHunt> getTreasureHunts() {
        return file.getTreasureHunts();
    }

    public static List<TreasureHunt> getActiveHunts() {
        List<TreasureHunt> activeHunts = new ArrayList<>();
        for(TreasureHunt currentHunt: file.getTreasureHunts()){
            // A hunt counts as active once at least one model has been scanned.
            if (currentHunt.getScannedModels() != null && currentHunt.getScannedModels().size() > 0) {
                activeHunts.add(currentHunt);
            }
        }
        return activeHunts;
    }

    public static void clearTreasureHunt(TreasureHunt selectedTreasureHunt) {
        for(TreasureHunt currentHunt: file.getTreasureHunts()){
            // Every hunt equal to the selected one has its progress reset to an empty set.
            if (currentHunt.equals(selectedTreasureHunt)) {
                currentHunt.setScannedModels(new HashSet<String>());
            }
        }
    }

    private static class LoadJSON extends AsyncTask<Void, Void, TreasureHuntFile> {
        @Override
        protected TreasureHuntFile doInBackground(Void... params) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // the system property "treasurehunt.url" points the download at another server
                return mapper.readValue(new URL(System.getProperty("treasurehunt.url",
                        "https://www.hunt-service.example/apps/arApp/treasureHunt/treasureHunt.json")), TreasureHuntFile.class);
            } catch (IOException e) {
                e.printStackTrace();
                // Null here is what compareVersions treats as a failed download, starting a retry.
                return null;
            }
        }

        @Override
        protected void onPostExecute(TreasureHuntFile file) {
            super.onPostExecute(file);
            // Runs on the UI thread after the download, so file is only assigned once the task has
            // finished.
            compareVersions(file);
        }
    }

    public static URL buildUrlForTreasureHunt(TreasureHunt currentHunt, String trigger) {
        String scannedModelIds = null;
        ObjectMapper mapper = new ObjectMapper();
        URL url = null;
        try {
            // Jackson writes the scanned set as a JSON array string; a null set becomes "null".
            scannedModelIds = mapper.writeValueAsString(currentHunt.getScannedModels());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }

        // The hunt's link gets id, scannedModelIds, validUntil, the device language code and
        // trigger appended as encoded query parameters.
        Uri uri = Uri.parse(currentHunt.getLink())
                .buildUpon()
                .appendQueryParameter("id", Integer.toString(currentHunt.getId()))
                .appendQueryParameter("scannedModelIds", scannedModelIds)
                .appendQueryParameter("validUntil", currentHunt.getValidUntil() )
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .appendQueryParameter("trigger", trigger)
                .build();

        try {
            url = new URL(uri.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        return url;
    }
}
