package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlessingTest {
    private final Context app = Host.app();
    private final SharedPreferences sp = app.getSharedPreferences("sgm", Context.MODE_PRIVATE);
    private final long today = Blessing.todayNumber();

    @Test public void todayShowsTheBankOrTodaysCachedDevotion() {
        Blessing.Content bank = Blessing.today(app);
        assertFalse(bank.fromPlatform);
        assertEquals(Blessing.blessingLine(app, today), bank.line);
        assertEquals(bank.verse + " — " + bank.ref + ". " + bank.line, Blessing.bodyText(app));

        // Today's cached verse wins; its empty reference is left out.
        sp.edit().putLong("blessing_cache_day", today).putString("blessing_cache", "{\"verse\":\"Jesus wept.\",\"ref\":\"\"}").commit();
        assertTrue(Blessing.today(app).fromPlatform);
        assertEquals("Jesus wept. " + bank.line, Blessing.bodyText(app));
        // A cache from another day does not count.
        sp.edit().putLong("blessing_cache_day", today - 1).commit();
        assertEquals(bank.verse, Blessing.today(app).verse);
    }

    @Test public void lineFollowsTheDaySundayFromLagosMidnightAndBirthday() {
        // 00:30 on Sunday 20 December 2026 in Lagos is still Saturday in UTC.
        assertTrue(Blessing.isSunday(DailyPick.dayNumber(Instant.parse("2026-12-19T23:30:00Z").toEpochMilli())));
        assertFalse(Blessing.isSunday(DailyPick.dayNumber(Instant.parse("2026-12-19T22:30:00Z").toEpochMilli())));
        // Day 17 picks the bank's second entry, and is a Sunday.
        assertEquals("May fresh mercy find you this morning, and may His faithfulness carry you through the day."
                + " And because today is the Lord's day, may your heart rest, may your song rise, and may His house be glad to see you.",
                Blessing.blessingLine(app, 17));

        Blessing.setBirthday(app, DateTimeFormatter.ofPattern("MM-dd").format(ZonedDateTime.now(ZoneId.of("Africa/Lagos"))));
        assertTrue(Blessing.blessingLine(app, 17).startsWith("And today we thank God for the gift of your life."));
        assertFalse(Blessing.blessingLine(app, 17).contains("Lord's day"));
    }

    @Test public void refreshFillsTodaysCacheFromTheDevotionPost() throws Exception {
        Host.backend();
        refresh();
        Blessing.Content t = Blessing.today(app);
        assertTrue(t.fromPlatform);
        assertTrue(t.verse.startsWith("But I will sing of thy power;"));
        assertEquals("Psalm 59:16", t.ref);
        assertEquals("Sing Aloud in the Morning", t.title);
        assertEquals("devotion/sing-aloud.mp3", t.audioKey);
    }

    @Test public void refreshKeepsNoPostFromAnotherDay() throws Exception {
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Host.serve("posts/old.json", "{\"slug\":\"old\",\"category\":\"devotion\",\"created_at\":" + twoDaysAgo
                + ",\"body\":\"“Jesus wept.”\\n— John 11:35 (KJV)\"}");
        refresh();
        assertEquals(today, sp.getLong("blessing_fetch_day", -1));
        assertEquals(-1, sp.getLong("blessing_cache_day", -1));
        assertFalse(Blessing.today(app).fromPlatform);
    }

    private void refresh() throws InterruptedException {
        Host.threadEnds("sgm-blessing-fetch");
        Blessing.refresh(app);
        Host.threadEnds("sgm-blessing-fetch");
    }

    @Test public void readVerseFindsTheQuotedVerseAndItsReference() {
        assertArrayEquals(new String[]{"Jesus wept.", "John 11:35"}, Blessing.readVerse("\"Jesus wept.\"\n— John 11:35"));
        assertArrayEquals(new String[]{"Jesus wept.", "Lamentations 3:22-23"},
                Blessing.readVerse("“Jesus wept.”\n— John 11:35\n— Lamentations 3:22-23 (KJV)"));
        assertArrayEquals(new String[]{"Jesus wept.", "Lamentations 3:22-23"},
                Blessing.readVerse("“Jesus wept.”\n- Lamentations 3:22-23 (KJV)"));
        assertNull(Blessing.readVerse("“Jesus wept.\n— John 11:35"));
    }

    @Test public void settingsAreKeptAndTheTimeLabelled() {
        Blessing.setName(app, "  Ada ");
        assertEquals("Good morning, Ada.", Blessing.greetingText(app));
        Blessing.setName(app, "   ");
        assertFalse(Blessing.hasName(app));
        assertEquals("Good morning.", Blessing.greetingText(app));
        Blessing.setBirthday(app, "02-29");
        assertEquals("02-29", Blessing.birthday(app));
        Blessing.setOn(app, true);
        assertTrue(Blessing.isOn(app));

        assertEquals("6:30 AM", Blessing.timeLabel(app));
        Blessing.setMinutes(app, 0);
        assertEquals("12:00 AM", Blessing.timeLabel(app));
        Blessing.setMinutes(app, 750);
        assertEquals(750, Blessing.minutes(app));
        assertEquals("12:30 PM", Blessing.timeLabel(app));
    }

    @Test public void streakGrowsDayByDayAndRestartsAfterAGap() {
        Blessing.markHeard(app);
        assertEquals(1, Blessing.streak(app));
        sp.edit().putLong("blessing_last_day", today - 1).putInt("blessing_streak", 4).commit();
        Blessing.markHeard(app);
        assertEquals(5, Blessing.streak(app));
        Blessing.markHeard(app);
        assertEquals(5, Blessing.streak(app));
        sp.edit().putLong("blessing_last_day", today - 3).commit();
        Blessing.markHeard(app);
        assertEquals(1, Blessing.streak(app));
    }
}
