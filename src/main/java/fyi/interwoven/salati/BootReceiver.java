/*
 * Re-arms the app's background work after boot, reading its flags from the salati_native
 * preferences. Each step runs in its own try block that catches Throwable, so one failure cannot
 * skip the rest.
 */
package fyi.interwoven.salati;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Restores the app's background pieces after a device reboot: the ongoing
 * status notification (if the user had it on), the prayer-alert chain, the
 * native Fajr alarm and the motion receiver. Each step is best-effort.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx, Intent intent) {
    SharedPreferences p = ctx.getSharedPreferences("salati_native", Context.MODE_PRIVATE);
    // The status service restarts only if statusOn was saved as true; the default is off.
    try { if (p.getBoolean("statusOn", false)) StatusService.start(ctx); } catch (Throwable ignored) {}
    // re-register the prayer-alert alarm chain
    try { PrayerAlert.scheduleNext(ctx); } catch (Throwable ignored) {}
    // re-arm the Fajr alarm from its persisted config
    try { FajrAlarm.restore(ctx); } catch (Throwable ignored) {}
    try { MotionReceiver.register(ctx); } catch (Throwable ignored) {}
  }
}
