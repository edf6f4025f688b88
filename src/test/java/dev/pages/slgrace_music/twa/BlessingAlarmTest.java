package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BlessingAlarmTest {
    private final Context app = Host.app();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test public void reminderPostsWithTheNameReArmsAndOpensTheBlessing() {
        Blessing.setOn(app, true);
        Blessing.setName(app, "Ada");
        new BlessingAlarmReceiver().onReceive(app, new Intent());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Good morning, Ada"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("open_blessing"));
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
    }

    @Test public void ensureArmsTheNextOccurrenceOrCancels() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Blessing.setOn(app, true);

        Blessing.setMinutes(app, (minute + 2) % 1440);
        BlessingAlarm.ensure(app);
        long ahead = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 3 * 60000);

        Blessing.setMinutes(app, (minute + 1438) % 1440);
        BlessingAlarm.ensure(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        long passed = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(passed > 23 * 3600000L && passed < 24 * 3600000L);

        Blessing.setOn(app, false);
        BlessingAlarm.ensure(app);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test public void receiverWhenOffCancelsWithoutPosting() {
        Blessing.setOn(app, true);
        BlessingAlarm.ensure(app);
        Blessing.setOn(app, false);
        new BlessingAlarmReceiver().onReceive(app, new Intent());
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
