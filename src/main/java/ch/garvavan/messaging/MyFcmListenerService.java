package ch.garvavan.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ch.garvavan.R;
import ch.garvavan.util.PreferenceUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixtanix.android.vdarsdk.VDARSDKController;

import java.util.Map;

/**
 * Notification ids are whole seconds elapsed since a fixed reference instant, so two pushes
 * arriving within the same second share an id and the later replaces the earlier.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private final static String TAG = MyFcmListenerService.class.getName();

    private static final String CHANNEL_ID = "pixlive_push_channel";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New Token received");
        // The token is stored even when the SDK is not running yet; in that case this preference
        // is the only place it is kept.
        PreferenceUtil.putString(getBaseContext(), getString(R.string.pref_firebase_token), token);

        VDARSDKController controller = VDARSDKController.getInstance();
        if(controller != null){
            Log.d(TAG, "Sending token to SDKController");
            controller.updatePushNotificationToken(token);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get the map of the push
        Map<String, String> data = remoteMessage.getData();

        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.w(TAG, "NotificationManager is null");
            return;
        }

        // Get the notification id
        String notificationId = data.get("nid");

        // Get the message
        String message = data.get("message");

        // Check the result
        if ((notificationId == null || notificationId.length() == 0) || (message == null || message.length() == 0)) {
            // Both "nid" and "message" must be present and non-empty; otherwise nothing is shown.
            Log.w(TAG, "Invalid push data");
            return;
        }

        // Get the launch intent of the app
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            Log.w(TAG, "Launch intent not found");
            return;
        }

        // Put the notification id into the intent extra data so that pixlive
        // can use it to open the notification
        launchIntent.putExtra("nid", notificationId);
        launchIntent.putExtra("remote", true);

        // Create the pending intent that use the launch intent; the nid's request code gives each
        // notification its own PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite the others.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId.hashCode() /* Request code */, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the notification channel
        createNotificationChannel(notificationManager);

        // Create the notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); // Sound

        // Present the notification
        notificationManager.notify((int) ((System.currentTimeMillis() - 1419120000000L) / 1000L), notificationBuilder.build());

    }

    private void createNotificationChannel(NotificationManager notificationManager) {
        // Notification channels exist from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every message keeps a single channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "PixLive", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notification about latest news");

            notificationManager.createNotificationChannel(channel);
        }
    }
}
