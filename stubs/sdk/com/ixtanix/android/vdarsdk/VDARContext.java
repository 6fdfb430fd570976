/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixtanix.android.vdarsdk.geopoint.VDARGPSPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * One AR context of the catalog: {"id", "name", "description", "tags": [...], "files": [...],
 * "gps": [{"lat", "lon", "label"}], "beacon"}. Its files lie beside the catalog in
 * contexts/&lt;id&gt;/.
 */
public class VDARContext {
    private static final String TAG = "VDARContext";

    private final String remoteID, name, description;
    final List<String> tags = new ArrayList<>();
    private final ArrayList<String> files = new ArrayList<>();
    /** Public for the SDK's geopoint package. */
    public final List<VDARGPSPoint> gpsPoints = new ArrayList<>();
    final String beacon;
    private final URL base;

    private VDARContext(JSONObject json, URL catalog) throws JSONException, IOException {
        remoteID = json.getString("id");
        name = json.getString("name");
        description = json.optString("description", "");
        beacon = json.optString("beacon", null);
        base = new URL(catalog, "contexts/" + remoteID + "/");
        JSONArray array = json.optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        array = json.optJSONArray("files");
        for (int i = 0; array != null && i < array.length(); i++) {
            files.add(array.getString(i));
        }
        array = json.optJSONArray("gps");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject point = array.getJSONObject(i);
            gpsPoints.add(new VDARGPSPoint(point.getDouble("lat"), point.getDouble("lon"), point.getString("label"), remoteID, -1));
        }
    }

    static List<VDARContext> readCatalog(URL catalog) throws IOException, JSONException {
        JSONArray contexts = new JSONObject(new String(read(catalog), StandardCharsets.UTF_8)).getJSONArray("contexts");
        List<VDARContext> result = new ArrayList<>();
        for (int i = 0; i < contexts.length(); i++) {
            result.add(new VDARContext(contexts.getJSONObject(i), catalog));
        }
        return result;
    }

    private static byte[] read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public String getRemoteID() {
        return remoteID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getContextFiles() {
        return files;
    }

    /** Downloads the file into the SDK's models folder and hands the observer its local path. */
    public void getContextFile(final String fileName, final Observer observer) {
        VDARRemoteController.worker.execute(() -> {
            File local = new File(VDARSDKController.getInstance().modelsDir, remoteID + "/" + fileName);
            try {
                byte[] data = read(new URL(base, fileName));
                local.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(local)) {
                    out.write(data);
                }
                VDARRemoteController.mainThread.post(() -> observer.update(null, new ContextObserverUpdateInfo(local.getAbsolutePath())));
            } catch (IOException e) {
                Log.e(TAG, "context file not fetched: " + e);
            }
        });
    }

    public void getContextImageThumbnailAsynchronously(final Observer observer) {
        VDARRemoteController.worker.execute(() -> {
            try {
                byte[] data = read(new URL(base, "thumbnail.jpg"));
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    VDARRemoteController.mainThread.post(() -> observer.update(null, bitmap));
                }
            } catch (IOException e) {
                Log.e(TAG, "thumbnail not fetched: " + e);
            }
        });
    }

    @Override
    public String toString() {
        return name;
    }

    /** What getContextFile hands its observer. */
    public static class ContextObserverUpdateInfo {
        private final String downloadedFilePath;

        ContextObserverUpdateInfo(String downloadedFilePath) {
            this.downloadedFilePath = downloadedFilePath;
        }

        public String getDownloadedFilePath() {
            return downloadedFilePath;
        }
    }
}
