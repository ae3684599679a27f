/*
 * The prayer-alert chain. scheduleNext() arms one exact alarm for the next stored prayer time;
 * onReceive posts that prayer's alert and arms the one after it, so the chain keeps itself going.
 * BootReceiver and MainActivity's Save start it again from pa_times.
 */
package fyi.interwoven.salati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class PrayerAlert extends BroadcastReceiver {
  static final String CH = "salati_prayer";
  static final int NOTE = 8170, REQ = 8171;

  /**
   * The next prayer after now from pa_times (name → "HH:mm"): the earliest of today's still
   * ahead, else tomorrow's first. Null with no usable times.
   */
  static Map.Entry<String, Long> next(Context c) {
    JSONObject times;
    try { times = new JSONObject(FajrAlarm.prefs(c).getString("pa_times", "{}")); }
    catch (Exception e) { return null; }
    long now = System.currentTimeMillis(), best = Long.MAX_VALUE;
    String name = null;
    for (Iterator<String> k = times.keys(); k.hasNext(); ) {
      String n = k.next();
      try {
        String[] hm = times.getString(n).trim().split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= now) cal.add(Calendar.DAY_OF_MONTH, 1);
        if (cal.getTimeInMillis() < best) { best = cal.getTimeInMillis(); name = n; }
      } catch (Exception e) { /* not "HH:mm": that prayer is left out */ }
    }
    return name == null ? null : new AbstractMap.SimpleEntry<>(name, best);
  }

  static void scheduleNext(Context c) {
    Map.Entry<String, Long> n = next(c);
    // set() with an equal PendingIntent replaces the armed one; with no times none stays armed.
    if (n == null) { FajrAlarm.am(c).cancel(pi(c, new Intent(c, PrayerAlert.class))); return; }
    FajrAlarm.exact(c, n.getValue(), pi(c, new Intent(c, PrayerAlert.class)
      .putExtra("name", n.getKey()).putExtra("at", n.getValue())));
  }

  static PendingIntent pi(Context c, Intent i) {
    return PendingIntent.getBroadcast(c, REQ, i,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** "name · time" in the config's language. */
  static String label(Context c, String name, long at) {
    boolean ar = FajrAlarm.cfg(c).optBoolean("ar", true);
    return name + " · " + (ar ? FajrAlarm.clock(c, at) : FajrAlarm.clockEn(at));
  }

  @Override public void onReceive(Context c, Intent in) {
    try {
      NotificationManager nm = FajrAlarm.nm(c);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && nm.getNotificationChannel(CH) == null)
        nm.createNotificationChannel(new NotificationChannel(CH,
          "Prayer times · مواقيت الصلاة", NotificationManager.IMPORTANCE_DEFAULT));
      nm.notify(NOTE, FajrAlarm.builder(c, CH)
        .setContentTitle("🕌 " + label(c, in.getStringExtra("name"),
          in.getLongExtra("at", System.currentTimeMillis())))
        .setCategory(Notification.CATEGORY_REMINDER).setAutoCancel(true).build());
      // The status line moves on to the prayer after this one.
      if (FajrAlarm.prefs(c).getBoolean("statusOn", false)) StatusService.start(c);
    } catch (Throwable ignored) { /* a missed alert must not end the chain */ }
    scheduleNext(c);
  }
}
