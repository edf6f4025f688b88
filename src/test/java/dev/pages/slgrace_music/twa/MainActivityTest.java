package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startFromTheReminderShowsTheBlessingAndPlaysTodaysSong() throws Exception {
        Host.backend();
        PlaybackService svc = Host.device();

        Intent open = new Intent(Host.app(), MainActivity.class).putExtra("open_blessing", "1");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, open).setup();
        LinearLayout col = Host.column(c.get());
        // The play button (index 3) only becomes visible after the blessing arrives, so Host.until
        // pumps the main looper until the fetch thread's post has run.
        Host.until(() -> col.getChildAt(3).getVisibility() == View.VISIBLE);
        assertEquals("Good morning.", ((TextView) col.getChildAt(0)).getText().toString());
        assertTrue(((TextView) col.getChildAt(1)).getText().toString().startsWith("But I will sing of thy power"));
        assertEquals("S L G R A C E", ((TextView) ((FrameLayout) col.getChildAt(5)).getChildAt(0)).getText().toString());
        // A first open from the reminder leaves the blessing streak at 1.
        assertEquals(1, Blessing.streak(Host.app()));

        Button play = (Button) col.getChildAt(3);
        play.performClick();
        // Playback starts asynchronously, so the looper is pumped until the service reports
        // playing; the button label then reads Pause.
        Host.until(svc::isPlaying);
        assertEquals("Sing Aloud in the Morning", svc.current().title);
        assertEquals("Pause", play.getText().toString());

        CheckBox on = (CheckBox) col.getChildAt(2);
        AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // ShadowAlarmManager keeps the scheduled alarms: checking the box must schedule one and
        // unchecking must cancel it.
        on.setChecked(true);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        on.setChecked(false);
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test public void theReminderIntoAnOpenPageShowsTodaysDevotionOnceTheServerIsBack() throws Exception {
        Host.serve().stop();
        Host.device();
        Intent open = new Intent(Host.app(), MainActivity.class).putExtra("open_blessing", "1");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, open).setup();
        // Waiting for the named fetch thread to end means the assertions see the failed fetch's
        // outcome rather than racing it; the play button stays GONE.
        Host.threadEnds("sgm-blessing-fetch");
        LinearLayout col = Host.column(c.get());
        assertFalse(((TextView) col.getChildAt(1)).getText().toString().startsWith("But I will sing"));
        assertEquals(View.GONE, col.getChildAt(3).getVisibility());

        Host.backend();
        // Pause, newIntent with the same extra, then resume, as when the reminder is tapped while
        // the page is already open; the page fetches again and now succeeds.
        c.pause().newIntent(open).resume();
        Host.until(() -> col.getChildAt(3).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) col.getChildAt(1)).getText().toString().startsWith("But I will sing"));
    }
}
