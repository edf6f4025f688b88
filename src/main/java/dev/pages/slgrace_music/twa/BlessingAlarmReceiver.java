package dev.pages.slgrace_music.twa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires the daily Morning Blessing notification, then re-arms the alarm. */
public class BlessingAlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent){
        try{
            // An alarm firing after the blessing was turned off is cancelled without posting.
            if(!Blessing.isOn(ctx)){ BlessingAlarm.cancel(ctx); return; }
            BlessingAlarm.post(ctx);
            BlessingAlarm.ensure(ctx); // re-arm from the current settings
        }catch(Throwable ignore){}
    }
}
