/*
 * The ongoing status notification: the next prayer and its time, from the same lookup as the
 * prayer-alert chain. Started by MainActivity's checkbox and at boot while statusOn is set;
 * each PrayerAlert starts it again so the line moves on.
 */
package fyi.interwoven.salati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.util.Map;

public class StatusService extends Service {
  static final String CH = "salati_status";
  static final int NOTE = 8172;

  static void start(Context c) {
    Intent i = new Intent(c, StatusService.class);
    // As AlarmService.start: a background start from API 26 needs startForegroundService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
    else c.startService(i);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    boolean ar = FajrAlarm.cfg(this).optBoolean("ar", true);
    Map.Entry<String, Long> n = PrayerAlert.next(this);
    foreground(this, CH, "Status · الحالة", NOTE, n == null
      ? (ar ? "مفيش مواقيت" : "No prayer times")
      : (ar ? "الصلاة الجاية: " : "Next: ") + PrayerAlert.label(this, n.getKey(), n.getValue()));
    return START_STICKY;
  }

  /** An ongoing, quiet notification on its own channel, posted by startForeground. */
  static void foreground(Service s, String ch, String chName, int note, String title) {
    NotificationManager nm = FajrAlarm.nm(s);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && nm.getNotificationChannel(ch) == null)
      nm.createNotificationChannel(new NotificationChannel(ch, chName,
        NotificationManager.IMPORTANCE_LOW));
    Notification n = FajrAlarm.builder(s, ch).setContentTitle(title).setOngoing(true).build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      s.startForeground(note, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else
      s.startForeground(note, n);
  }

  @Override public IBinder onBind(Intent i) { return null; }
}
