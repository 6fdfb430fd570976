/*
 * Tests push handling. An incoming message becomes a notification that opens the launcher
 * activity, and the activity hands the message's nid to the SDK controller. Invalid messages post
 * nothing, and new tokens are stored and forwarded. Effects on the SDK side are checked through
 * the lines the controller logs under its own tag.
 */
package ch.garvavan.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.garvavan.AppTestSupport;
import ch.garvavan.R;
import ch.garvavan.ui.LaunchActivity;
import ch.garvavan.util.PreferenceUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.ixtanix.android.vdarsdk.NotificationFactory;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class MyFcmListenerServiceTest extends AppTestSupport {

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("VDARSDKController").stream().anyMatch(l -> l.msg.equals(message));
    }

    /**
     * Builds a RemoteMessage from a bundle. A null argument leaves that key out, so tests can send
     * messages lacking a nid or a message.
     */
    private static RemoteMessage push(String nid, String message) {
        Bundle data = new Bundle();
        if (nid != null) data.putString("nid", nid);
        if (message != null) data.putString("message", message);
        return new RemoteMessage(data);
    }

    @Test
    public void pushPostsANotificationThatOpensTheAppWhichHandsTheNidToTheSdk() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        service.onMessageReceived(push("n-42", "Neue Inhalte im Museum"));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // A second push comes after the first notification is taken, and the first must keep its
        // own text and intent.
        service.onMessageReceived(push("n-43", "Neue Inhalte im Park"));
        assertEquals("Neue Inhalte im Museum", shadowOf(shown).getContentText().toString());
        // The saved intent inside the pending intent is what a tap would send.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());

        // Starting the activity with that intent is what hands n-42 to the SDK, logged as a remote
        // notification.
        Robolectric.buildActivity(LaunchActivity.class, opens).setup();
        assertTrue(logged("processing notification n-42 (remote)"));
    }

    @Test
    public void invalidPushPostsNothing() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // A missing nid and an empty message are each rejected.
        service.onMessageReceived(push(null, "Text"));
        service.onMessageReceived(push("n-1", ""));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsStoredAndGivenToARunningSdk() {
        MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // Before any launch the token is only stored in preferences. After launch, the next token
        // is also passed to the running SDK.
        service.onNewToken("t-1");
        assertEquals("t-1", PreferenceUtil.fetchString(app(), app().getString(R.string.pref_firebase_token)));
        launch();
        service.onNewToken("t-2");
        assertTrue(logged("push token t-2"));
    }

    @Test
    public void sdkNotificationsOpenTheAppWithTheirNid() {
        ActivityController<LaunchActivity> controller = launch();
        // Reads the factory the SDK controller holds after launch.
        NotificationFactory factory = ReflectionHelpers.getField(VDARSDKController.getInstance(), "notificationFactory");
        Notification notification = factory.createNotification("Museum", "Neue Tafel", "n-9");
        // A second notification exists, so the check shows the tap carries the first one's own
        // nid, n-9.
        factory.createNotification("Park", "Neues Gedicht", "n-10");
        assertEquals("Museum", shadowOf(notification).getContentTitle().toString());
        PendingIntent tap = notification.contentIntent;
        // The tap's intent reaches the already running activity through newIntent, not through a
        // new launch, and must be logged as local.
        controller.newIntent(shadowOf(tap).getSavedIntent());
        assertTrue(logged("processing notification n-9 (local)"));
    }
}
