/*
 * Schedules reminder notifications before a coupon expires, and as the BroadcastReceiver those
 * alarms target, it also posts them. scheduleNotifications first cancels the coupon's earlier
 * alarms, then sets one to three RTC alarms depending on the coupon's push type. Each alarm's
 * PendingIntent is keyed by the hash of the coupon id as request code and by an action of
 * "EXPIRATION0", "MIDDLE0" or "MIDDLE1", and cancelAlarms rebuilds those same three keys.
 * onReceive checks that the coupon is still in the stored "unusedcoupons" list: if it is gone, the
 * coupon's alarms are cancelled; otherwise a notification opens the app with the alarm bundle.
 */
package ch.garvavan.util;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ch.garvavan.R;
import ch.garvavan.model.Coupon;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScheduleUtil extends BroadcastReceiver {

    public static final String ALARM_BUNDLE = "alarm";
    private static final String TAG = "ScheduleUtil";

    public static void scheduleNotifications(Context context, Coupon coupon) {
        // Cancelling first means rescheduling a coupon never leaves its older alarms behind,
        // because the same id hash is used later as the request code.
        cancelAlarms(context, coupon.id.hashCode());
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // Coupons from an SDK context carry their end only in validity (yyyy-MM-dd).
        DateTime expiration = coupon.validTo != null ? new DateTime(coupon.validTo)
                : DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(coupon.validity);
        DateTime currDate = new DateTime();
        List<DateTime> alarmDates = new ArrayList<>();
        // Counts whole days and drops the remainder. For an expiration at midnight on day 25 and a
        // current time of noon on day 0, this gives 24.
        int diffInDays = Days.daysBetween(currDate, expiration).getDays();
        Log.d(TAG, String.format("Days between today and validity: %d", diffInDays));
        Log.d(TAG, "release");

        // No reminders when the coupon expires within 5 days
        if (diffInDays <= 5)
            return;
        // A string switch: a null push throws, and any value other than the three cases schedules
        // nothing.
        switch (coupon.push) {
            case "Push1":
                // Fires 09:00 five days before an expiration that falls at midnight.
                alarmDates.add(new DateTime(expiration.minusDays(5).plusHours(9)));
                setupAlarm(context, coupon, alarmDates.get(0).getMillis(), AlarmType.EXPIRATION, 0);
                Log.d(TAG, String.format("Type was '%s' scheduled Alarm Date is: %s", coupon.push, fmt.print(alarmDates.get(0))));

                break;

            case "Push2":
                alarmDates.add(new DateTime(expiration.minusDays(5).plusHours(9)));
                setupAlarm(context, coupon, alarmDates.get(0).getMillis(), AlarmType.EXPIRATION, 0);
                Log.d(TAG, String.format("Type was '%s' scheduled Alarm Date is: %s", coupon.push, fmt.print(alarmDates.get(0))));
                if (diffInDays > 15) {
                    // Puts the middle alarm halfway between now and the first alarm. With
                    // expiration at midnight on day 25 and now at noon on day 0, the first alarm
                    // is 09:00 on day 20, 19 whole days away; 19/2 = 9, so the middle alarm is
                    // 09:00 on day 11.
                    int middleday = Days.daysBetween(currDate, alarmDates.get(0)).getDays() / 2;
                    alarmDates.add(new DateTime(alarmDates.get(0).minusDays(middleday)));
                    setupAlarm(context, coupon, alarmDates.get(1).getMillis(), AlarmType.MIDDLE, 0);
                }
                break;

            case "Push3":
                alarmDates.add(new DateTime(expiration.minusDays(5).plusHours(9)));
                setupAlarm(context, coupon, alarmDates.get(0).getMillis(), AlarmType.EXPIRATION, 0);
                Log.d(TAG, String.format("Type was '%s' scheduled Alarm Date is: %s", coupon.push, fmt.print(alarmDates.get(0))));
                if (diffInDays > 15) {
                    // Splits the time to the first alarm into thirds. In the same case, 19/3 = 6,
                    // which puts alarms on day 14 and day 8 at 09:00.
                    int middlesday = Days.daysBetween(currDate, alarmDates.get(0)).getDays() / 3;
                    alarmDates.add(new DateTime(alarmDates.get(0).minusDays(middlesday)));
                    alarmDates.add(new DateTime(alarmDates.get(1).minusDays(middlesday)));
                    setupAlarm(context, coupon, alarmDates.get(1).getMillis(), AlarmType.MIDDLE, 0);
                    // Identifiers 0 and 1 give the actions MIDDLE0 and MIDDLE1. Both alarms share
                    // a request code, so without distinct actions the second would replace the
                    // first.
                    setupAlarm(context, coupon, alarmDates.get(2).getMillis(), AlarmType.MIDDLE, 1);
                }
                break;
        }
        Log.d(TAG, "Listing all scheduled dates:");
        for (DateTime alarmDate : alarmDates)
            Log.d(TAG, String.format("\t%s", fmt.print(alarmDate)));
    }

    /**
     * Builds an alarm whose bundle carries everything onReceive needs. A PendingIntent is matched
     * by request code, component and action but not by extras, so FLAG_UPDATE_CURRENT makes a
     * repeat call for the same coupon and action update that alarm instead of adding another.
     */
    private static void setupAlarm(Context context, Coupon coupon, long dateInMillis, AlarmType alarmType, int identifier) {
        Bundle bundle = new Bundle();
        bundle.putString("modelId", coupon.id);
        bundle.putString("name", coupon.name);
        bundle.putInt("alarmId", coupon.id.hashCode());
        bundle.putString("alarmType", alarmType.name());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ScheduleUtil.class);
        i.putExtra(ALARM_BUNDLE, bundle);
        i.setAction(alarmType.name() + identifier);
        PendingIntent pi = PendingIntent.getBroadcast(context, bundle.getInt("alarmId"), i, PendingIntent.FLAG_UPDATE_CURRENT);

        // setExact is used from KitKat on, where set may be delivered late. RTC does not wake a
        // sleeping device, so the alarm fires once the device wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC, dateInMillis, pi);
        else
            am.set(AlarmManager.RTC, dateInMillis, pi);
        Log.d(TAG, String.format("Scheduling Alarm for %s", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(dateInMillis)));
    }

    /**
     * Cancels all three keys that setupAlarm can create, whatever the coupon's push type.
     */
    private static void cancelAlarms(Context context, int alarmId) {
        cancelAlarm(context, alarmId, AlarmType.EXPIRATION.name() + "0");
        cancelAlarm(context, alarmId, AlarmType.MIDDLE.name() + "0");
        cancelAlarm(context, alarmId, AlarmType.MIDDLE.name() + "1");
        Log.d(TAG, String.format("Canceling Alarms for hash %d", alarmId));
    }

    private static void cancelAlarm(Context context, int alarmId, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ScheduleUtil.class);
        i.setAction(action);
        // Matching works because the component, action and request code are the same as in
        // setupAlarm; the missing bundle does not affect the match.
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, i, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
        pi.cancel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Expects the bundle that setupAlarm attached.
        Bundle alarmBundle = intent.getExtras().getBundle(ALARM_BUNDLE);
        String modelId = alarmBundle.getString("modelId");
        int alarmId = alarmBundle.getInt("alarmId");
        AlarmType alarmtype = AlarmType.valueOf(alarmBundle.getString("alarmType"));
        List<Coupon> unUsedCoupons = (List<Coupon>) StorageUtil.loadList("unusedcoupons", context);
        boolean exists = false;
        for (Coupon cpn : unUsedCoupons)
            if (cpn.id.equals(modelId)) {
                exists = true;
                break;
            }
        Log.d(TAG, String.format("Received broadcast for coupon '%s' with intent-action '%s'", alarmBundle.getString("name"), intent.getAction()));
        // An alarm for a coupon that is no longer stored cancels the coupon's remaining alarms
        // instead of notifying.
        if (!exists) {
            Log.d(TAG, String.format("Coupon '%s' does not exists anymore, cancelling all alarms for it", alarmBundle.getString("name")));
            cancelAlarms(context, alarmId);
            return;
        }
        Log.d(TAG, String.format("Showing notification for coupon '%s'", alarmBundle.getString("name")));
        String timing = "";
        if (alarmtype == AlarmType.EXPIRATION) {
            timing = context.getResources().getString(R.string.expirationAlarm);
        } else if (alarmtype == AlarmType.MIDDLE) {
            timing = context.getResources().getString(R.string.middleAlarm);
        }

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Passes the alarm bundle to the launched activity so it can tell which coupon was tapped.
        launchIntent.putExtra(ALARM_BUNDLE, alarmBundle);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(alarmBundle.getString("name"))
                        .setContentText(timing)
                        .setContentIntent(resultPendingIntent)
                        .setLights(ContextCompat.getColor(context, R.color.tab_highlight), 500, 25)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true);

        // Gives each notification an id from the seconds since a fixed instant, so notifications
        // posted in different seconds do not replace each other.
        int notifyID = (int) ((System.currentTimeMillis() - 1419120000000L) / 1000L);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyID, builder.build());
    }

    /**
     * The names serve as action prefixes and as bundle values read back with valueOf, so renaming
     * a constant breaks alarms that are already pending.
     */
    private enum AlarmType {
        MIDDLE,
        EXPIRATION
    }
}
