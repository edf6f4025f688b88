package dev.pages.slgrace_music.twa;

import java.util.TimeZone;

/** Day numbers for the daily picks: whole days since 1970-01-01, each starting at Lagos midnight. */
public final class DailyPick {

    private DailyPick(){}

    private static final TimeZone LAGOS = TimeZone.getTimeZone("Africa/Lagos");

    /** Example: day 3 is Sunday 4 January 1970. floorDiv keeps times before 1970 on negative days. */
    public static long dayNumber(long epochMs){
        return Math.floorDiv(epochMs + LAGOS.getOffset(epochMs), 24L*60*60*1000);
    }
}
