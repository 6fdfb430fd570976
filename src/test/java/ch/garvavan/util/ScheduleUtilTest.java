/*
 * Robolectric tests of ScheduleUtil, the coupon reminder alarms. They count the alarms each push
 * type schedules for various validity spans and check that rescheduling a coupon replaces its
 * alarms. They also replay a fired alarm through onReceive: an unused coupon produces a
 * notification that opens its coupon, while a used one produces none and its remaining alarms are
 * cancelled.
 */
package ch.garvavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ch.garvavan.AppTestSupport;
import ch.garvavan.model.Coupon;
import ch.garvavan.ui.CameraFragment;
import ch.garvavan.ui.LaunchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ScheduleUtilTest extends AppTestSupport {

    /**
     * The date passed to the constructor is overwritten. validTo is set to now plus the given days
     * plus one hour, so the run time of the test cannot drop the span below a whole day count; 30
     * gives 30 days 1 hour.
     */
    private static Coupon coupon(String id, String push, int days) {
        Coupon c = new Coupon(id, "Coupon " + id, "2026-01-01 10:00:00", "d", null, push, "2099-01-01");
        c.validTo = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days) + TimeUnit.HOURS.toMillis(1));
        return c;
    }

    /**
     * Gives the number of alarms one scheduleNotifications call adds, as the growth of the
     * shadow's alarm list.
     */
    private static int alarmsFor(Coupon c) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        int before = alarms.getScheduledAlarms().size();
        ScheduleUtil.scheduleNotifications(app(), c);
        return alarms.getScheduledAlarms().size() - before;
    }

    @Test
    public void pushTypesScheduleOneTwoOrThreeRemindersWithMiddleOnesPastFifteenDays() {
        // Worked counts: Push1 at 30 days gives 1 alarm. Push2 gives 2 at 30 days but 1 at 15.
        // Push3 gives 3 at 30 days, 1 at 10 and 0 at 5. Any other push type gives 0.
        assertEquals(0, alarmsFor(coupon("a", "Push3", 5)));
        assertEquals(1, alarmsFor(coupon("b", "Push1", 30)));
        assertEquals(2, alarmsFor(coupon("c", "Push2", 30)));
        assertEquals(1, alarmsFor(coupon("d", "Push2", 15)));
        assertEquals(3, alarmsFor(coupon("e", "Push3", 30)));
        assertEquals(1, alarmsFor(coupon("f", "Push3", 10)));
        assertEquals(0, alarmsFor(coupon("g", "none", 30)));
        // Coupon id "e" already has 3 alarms, so a second scheduling adds none net.
        assertEquals("rescheduling replaces the coupon's alarms", 0, alarmsFor(coupon("e", "Push3", 30)));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        CameraFragment camera = (CameraFragment) launch().get().getSupportFragmentManager().findFragmentByTag("Alive");
        int before = alarms.getScheduledAlarms().size();
        // A coupon saved from AR content arrives as a quoted list. For Push1 it is expected to add
        // one alarm.
        camera.onSaveCoupon("['ctx_park','_1','Parkkaffee','2099-12-31','Push1','Kaffee im Park']");
        assertEquals("a Push1 coupon from AR content ends on its validity day", before + 1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void alarmForAnUnusedCouponNotifiesAndOpensTheCouponsElseCancels() {
        Coupon kept = coupon("kept", "Push2", 30);
        ScheduleUtil.scheduleNotifications(app(), kept);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The intent of the first scheduled alarm is pulled from its PendingIntent so it can be
        // replayed directly into onReceive.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the coupon is in the stored unused list, onReceive posts a notification titled
        // with the coupon name. The notification opens LaunchActivity with the coupon id as
        // modelId in ALARM_BUNDLE.
        StorageUtil.saveList(new ArrayList<>(Arrays.asList(kept)), "unusedcoupons", app());
        new ScheduleUtil().onReceive(app(), fired);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Coupon kept", shadowOf(shown).getContentTitle().toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("kept", opens.getBundleExtra(ScheduleUtil.ALARM_BUNDLE).getString("modelId"));

        // With the unused list empty, the same alarm posts nothing new, and all of the coupon's
        // remaining alarms are cleared.
        StorageUtil.saveList(new ArrayList<Coupon>(), "unusedcoupons", app());
        new ScheduleUtil().onReceive(app(), fired);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
