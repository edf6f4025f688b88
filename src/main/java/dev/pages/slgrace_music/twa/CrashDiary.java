package dev.pages.slgrace_music.twa;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A diary of crashes and caught failures, appended to a file in the app's private files dir.
 * Neither call ever throws.
 */
public final class CrashDiary {

    private CrashDiary(){}

    public static final String FILE = "crash_diary.txt";
    private static boolean installed = false;

    /** Once per process: write any uncaught crash to the diary, then hand it to the earlier handler. */
    public static synchronized void install(Context c){
        try{
            if(installed) return;
            installed = true;
            final Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
                report(app, e);
                if(before != null) before.uncaughtException(th, e);
            });
        }catch(Throwable ignore){}
    }

    /** Appends the time and the stack trace. */
    public static synchronized void report(Context c, Throwable t){
        try{
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("---- " + new Date());
            if(t != null) t.printStackTrace(pw);
            pw.flush();
            FileOutputStream fos = new FileOutputStream(new File(c.getFilesDir(), FILE), true);
            fos.write(sw.toString().getBytes(StandardCharsets.UTF_8));
            fos.close();
        }catch(Throwable ignore){}
    }
}
