/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Synchronises the contexts from the content catalog: a JSON file or URL named by the system
 * property "vdarsdk.catalog" (default stubs/data/catalog.json).
 */
public class VDARRemoteController {
    private static final String TAG = "VDARRemoteController";
    private static VDARRemoteController instance;

    static final ExecutorService worker = Executors.newSingleThreadExecutor();
    static final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<VDARRemoteControllerListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized VDARRemoteController getInstance() {
        if (instance == null) {
            instance = new VDARRemoteController();
        }
        return instance;
    }

    public void addProgressListener(VDARRemoteControllerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeProgressListener(VDARRemoteControllerListener listener) {
        listeners.remove(listener);
    }

    static URL catalogUrl() throws IOException {
        String setting = System.getProperty("vdarsdk.catalog", "stubs/data/catalog.json");
        return setting.contains("://") ? new URL(setting) : new File(setting).getAbsoluteFile().toURI().toURL();
    }

    /** Keeps the catalog's contexts that match one of the priors, off the main thread. */
    public void syncRemoteContextsAsynchronouslyWithPriors(ArrayList<VDARPrior> priors, final Observer observer) {
        final List<VDARPrior> wanted = new ArrayList<>(priors);
        worker.execute(() -> {
            progress(0f, false, null);
            List<VDARContext> fetched = new ArrayList<>();
            try {
                List<VDARContext> catalog = VDARContext.readCatalog(catalogUrl());
                for (VDARContext context : catalog) {
                    for (VDARPrior prior : wanted) {
                        if (matches(prior, context.tags)) {
                            fetched.add(context);
                            progress(100f * fetched.size() / (catalog.size() + 1), true, context.getName());
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "catalog not read: " + e);
            }
            final ArrayList<String> ids = new ArrayList<>();
            for (VDARContext context : fetched) {
                ids.add(context.getRemoteID());
            }
            mainThread.post(() -> {
                VDARSDKController sdk = VDARSDKController.getInstance();
                sdk.syncedContexts.clear();
                for (VDARContext context : fetched) {
                    sdk.syncedContexts.put(context.getRemoteID(), context);
                }
                for (VDARRemoteControllerListener listener : listeners) {
                    listener.onSyncProgress(this, 100f, false, null);
                }
                observer.update(null, new ObserverUpdateInfo(ids));
            });
        });
    }

    private void progress(float value, boolean download, String name) {
        mainThread.post(() -> {
            for (VDARRemoteControllerListener listener : listeners) {
                listener.onSyncProgress(this, value, download, name);
            }
        });
    }

    static boolean matches(VDARPrior prior, Collection<String> tags) {
        if (prior instanceof VDARTagPrior) {
            return tags.contains(((VDARTagPrior) prior).getTag());
        }
        if (prior instanceof VDARIntersectionPrior) {
            for (VDARPrior part : ((VDARIntersectionPrior) prior).priors) {
                if (!matches(part, tags)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** What a finished sync hands its observer. */
    public static class ObserverUpdateInfo {
        private final ArrayList<String> fetchedContexts;

        ObserverUpdateInfo(ArrayList<String> fetchedContexts) {
            this.fetchedContexts = fetchedContexts;
        }

        public boolean isCompleted() {
            return true;
        }

        public ArrayList<String> getFetchedContexts() {
            return fetchedContexts;
        }
    }
}
