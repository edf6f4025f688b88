/*
 * Keeps one repeating system alarm in step with the blessing settings and posts the reminder
 * notification when it fires. ensure() arms the alarm for the next occurrence of the stored
 * minutes, or cancels it when the feature is off; BlessingAlarmReceiver calls post() and then
 * ensure() again. Every alarm operation builds the same broadcast PendingIntent through
 * alarmIntent, so re-arming replaces the existing alarm and cancel() finds it.
 */
package dev.pages.slgrace_music.twa;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * The daily Morning Blessing reminder — a device-side notification driven
 * by one inexact repeating alarm. Tapping it opens the app on the blessing.
 */
public final class BlessingAlarm {

    private BlessingAlarm(){}

    /**
     * Fixed request codes keep the alarm intent and the tap intent apart.
     */
    private static final int ALARM_REQUEST = 7513;
    private static final int OPEN_REQUEST = 7514;
    private static final int NOTIFY_ID = 7515;
    public static final String CHANNEL = "morning_blessing";

    /**
     * Same request code, target and flags each time give back the same PendingIntent, which lets
     * cancel() and re-arming reach the alarm already set.
     */
    private static PendingIntent alarmIntent(Context c){
        Intent i = new Intent(c, BlessingAlarmReceiver.class);
        return PendingIntent.getBroadcast(c, ALARM_REQUEST, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arm (or cancel) the daily alarm to match current settings. */
    public static void ensure(Context c){
        try{
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if(am == null) return;
            if(!Blessing.isOn(c)){ am.cancel(alarmIntent(c)); return; }
            int m = Blessing.minutes(c);
            // Uses the device's default zone, unlike the Lagos-based birthday check in Blessing.
            Calendar when = Calendar.getInstance();
            when.set(Calendar.HOUR_OF_DAY, m/60);
            when.set(Calendar.MINUTE, m%60);
            when.set(Calendar.SECOND, 0);
            when.set(Calendar.MILLISECOND, 0);
            // Example: at 7:00 with 390 minutes stored, 6:30 today has passed, so the first
            // trigger is 6:30 tomorrow.
            if(when.getTimeInMillis() <= System.currentTimeMillis())
                when.add(Calendar.DAY_OF_YEAR, 1); // next occurrence of that clock time
            // Inexact + repeating: no exact-alarm permission required.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, alarmIntent(c));
        }catch(Throwable ignore){}
    }

    public static void cancel(Context c){
        try{
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if(am != null) am.cancel(alarmIntent(c));
        }catch(Throwable ignore){}
    }

    /** Posts the day's blessing reminder (called from BlessingAlarmReceiver). */
    public static void post(Context c){
        try{
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if(nm == null) return;
            // Channels exist only from API 26 on; creating a channel whose ID already exists is
            // allowed, so this runs on every post.
            if(Build.VERSION.SDK_INT >= 26){
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "Morning Blessing", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Your Morning Blessing, every morning");
                nm.createNotificationChannel(ch);
            }
            // Open the app on the blessing.
            Intent open = new Intent(c, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top instead of
            // stacking a new one; the extra marks the launch as coming from the blessing reminder.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            open.putExtra("open_blessing", "1");
            PendingIntent pi = PendingIntent.getActivity(c, OPEN_REQUEST, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String name = Blessing.name(c);
            // The name is added only when one is set, as in greetingText.
            String title = name.length()>0 ? "Good morning, "+name+" \uD83C\uDF05" : "Good morning \uD83C\uDF05";
            Notification n = new Notification.Builder(c, CHANNEL)
                .setContentTitle(title)
                .setContentText("Your Morning Blessing is ready \u2014 a word, a blessing, and today's song.")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
            // The channel tag plus a fixed ID mean each day's post replaces an earlier one still
            // showing.
            nm.notify(CHANNEL, NOTIFY_ID, n);
        }catch(Throwable ignore){}
    }
}
