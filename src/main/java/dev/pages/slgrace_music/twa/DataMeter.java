package dev.pages.slgrace_music.twa;

import android.content.Context;
import android.content.SharedPreferences;

/** Running total of the data this app has downloaded, kept in the app's preferences. */
public final class DataMeter {

    private DataMeter(){}

    /** Adds a finished download's bytes to the total. */
    public static synchronized void addDownloaded(Context c, long bytes){
        SharedPreferences sp = c.getSharedPreferences("sgm", Context.MODE_PRIVATE);
        sp.edit().putLong("meter_downloaded_bytes", sp.getLong("meter_downloaded_bytes", 0) + bytes).apply();
    }
}
