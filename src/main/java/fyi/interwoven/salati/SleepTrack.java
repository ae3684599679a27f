/*
 * Keeps the process in the foreground while tonight's sleep is tracked, so MotionReceiver can
 * hear the first steps after waking. FajrAlarm starts it on "asleep" (and restore()) and stops
 * it on ring, up and cancel.
 */
package fyi.interwoven.salati;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SleepTrack extends Service {
  static final String CH = "salati_sleep";
  static final int NOTE = 8173;

  static void start(Context c) {
    Intent i = new Intent(c, SleepTrack.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }
  static void stop(Context c) { c.stopService(new Intent(c, SleepTrack.class)); }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    boolean ar = FajrAlarm.cfg(this).optBoolean("ar", true);
    StatusService.foreground(this, CH, "Sleep tracking · تتبع النوم", NOTE,
      ar ? "\uD83D\uDE34 بتابع نومك" : "\uD83D\uDE34 Tracking your sleep");
    MotionReceiver.register(this);
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
