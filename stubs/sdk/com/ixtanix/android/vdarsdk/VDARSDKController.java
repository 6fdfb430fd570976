/*
 * Stand-in for the AR SDK (com.ixtanix.android.vdarsdk), which no registry serves: see README.md.
 */
package com.ixtanix.android.vdarsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one SDK instance. It keeps the contexts the last sync fetched; the camera, the recogniser
 * and the renderer are not here, so what they would show is only logged under the tag
 * "VDARSDKController", and their events come from whoever calls the registered receivers.
 */
public class VDARSDKController {
    private static final String TAG = "VDARSDKController";
    private static final List<String> ENGINE_ABIS = Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64");
    private static VDARSDKController instance;

    final Context context;
    final File modelsDir;
    /** The contexts of the last sync, by id; public for the SDK's geopoint package. */
    public final Map<String, VDARContext> syncedContexts = new ConcurrentHashMap<>();
    private final List<VDARSDKControllerEventReceiver> eventReceivers = new CopyOnWriteArrayList<>();
    private final List<VDARContentEventReceiver> contentEventReceivers = new CopyOnWriteArrayList<>();
    private Activity activity;
    private boolean codesRecognition, notificationsSupport, preventNotification;
    private NotificationFactory notificationFactory;
    private String pushToken;

    private VDARSDKController(Context context, File modelsDir) {
        this.context = context;
        this.modelsDir = modelsDir;
    }

    public static VDARSDKController getInstance() {
        return instance;
    }

    public static synchronized void startSDK(Context context, String modelsPath, String licenseKey) {
        if (instance == null) {
            instance = new VDARSDKController(context.getApplicationContext(), new File(modelsPath));
            log(Log.INFO, TAG, "SDK started, models in " + modelsPath);
        }
    }

    /** The engine's native code exists for these processor kinds only. */
    public static boolean isDeviceSupported() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (ENGINE_ABIS.contains(abi)) {
                return true;
            }
        }
        return false;
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEnableCodesRecognition(boolean enable) {
        codesRecognition = enable;
    }

    public void setNotificationsSupport(boolean support) {
        notificationsSupport = support;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        notificationFactory = factory;
    }

    public void updatePushNotificationToken(String token) {
        pushToken = token;
        log(Log.INFO, TAG, "push token " + token);
    }

    public void setPreventNotification(boolean prevent) {
        preventNotification = prevent;
    }

    public void releaseMemory() {
        log(Log.INFO, TAG, "memory released");
    }

    public void registerEventReceiver(VDARSDKControllerEventReceiver receiver) {
        if (receiver != null && !eventReceivers.contains(receiver)) {
            eventReceivers.add(receiver);
        }
    }

    public void unregisterEventReceiver(VDARSDKControllerEventReceiver receiver) {
        eventReceivers.remove(receiver);
    }

    public void registerContentEventReceiver(VDARContentEventReceiver receiver) {
        if (receiver != null && !contentEventReceivers.contains(receiver)) {
            contentEventReceivers.add(receiver);
        }
    }

    public void unregisterContentEventReceiver(VDARContentEventReceiver receiver) {
        contentEventReceivers.remove(receiver);
    }

    /** The SDK has loaded once startSDK returned, so the task runs at once. */
    public void addNewAfterLoadingTask(Runnable task) {
        task.run();
    }

    public void processNotification(String nid, boolean remote) {
        log(Log.INFO, TAG, "processing notification " + nid + (remote ? " (remote)" : " (local)"));
    }

    /** A context of the last sync, or null. */
    public VDARContext getContext(String contextId) {
        return contextId == null ? null : syncedContexts.get(contextId);
    }

    public void previewContext(String contextId, Observer observer) {
        log(Log.INFO, TAG, "previewing context " + contextId);
    }

    public void unloadAll() {
        log(Log.INFO, TAG, "content unloaded");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log(Log.INFO, TAG, "permission result " + requestCode);
    }

    /** Hands the position to the event receivers that take positions. */
    public void refreshNearbyList(float lat, float lon) {
        for (VDARSDKControllerEventReceiver receiver : eventReceivers) {
            if (receiver instanceof VDARLocalizationManagerEventReceiver) {
                ((VDARLocalizationManagerEventReceiver) receiver).onLocalizationUpdate(lat, lon, 0f);
            }
        }
    }

    public void presentNearbyList(float lat, float lon) {
        log(Log.INFO, TAG, "nearby list at " + lat + ", " + lon);
    }

    /** Ids of the synced contexts whose beacon is in range; every catalog beacon counts as in range. */
    public ArrayList<String> getNearbyBeacons() {
        ArrayList<String> ids = new ArrayList<>();
        for (VDARContext context : syncedContexts.values()) {
            if (context.beacon != null) {
                ids.add(context.getRemoteID());
            }
        }
        return ids;
    }

    public String getNearbyStatus() {
        return getNearbyBeacons().size() + " beacons near by";
    }
}
