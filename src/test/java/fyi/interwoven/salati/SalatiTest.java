/*
 * Base for the Robolectric tests. setUp takes the application, its preferences through
 * FajrAlarm.prefs, and shadow alarm and notification managers, clears MotionReceiver.on, and
 * shifts the default time zone so the current instant reads as exactly local noon; tearDown puts
 * the zone back. Helpers build config JSON, find armed alarms, deliver alarms or actions and drain
 * the main looper, and read the next started or stopped service. Subclasses rely on the fields
 * setUp fills.
 */
package fyi.interwoven.salati;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** The app under Robolectric, with the system's alarms, notifications and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class SalatiTest {
  static final long MIN = 60_000L, HOUR = 60 * MIN;
  Application app;
  SharedPreferences prefs;
  ShadowAlarmManager am;
  ShadowNotificationManager nm;
  /**
   * Captured once per test, and every expected trigger time is computed from it.
   */
  long now;
  private TimeZone zone;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = FajrAlarm.prefs(app);
    am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    // The field is static and survives between tests. register() returns early while it is
    // non-null, so it is cleared here.
    MotionReceiver.on = null;
    // Local noon now, so "HH:mm" a few minutes either side stays on today's date.
    zone = TimeZone.getDefault();
    now = System.currentTimeMillis();
    // now % day is the time since UTC midnight, and the offset moves it to 12:00. For example, at
    // 15:00 UTC the offset is -3 h. The offset stays within ±12 h, so it fits an int.
    TimeZone.setDefault(new SimpleTimeZone((int) (12 * HOUR - now % (24 * HOUR)), "noon"));
  }

  @After public void tearDown() { TimeZone.setDefault(zone); }

  static JSONObject cfg(Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    // Keys sit at even indexes with their values after them. An odd count throws on kv[i + 1].
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  /** The armed alarm whose intent has this action or receiver class, or null. */
  ShadowAlarmManager.ScheduledAlarm alarm(String key) {
    // Returns the first match in the shadow's order.
    for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
      Intent i = shadowOf(a.operation).getSavedIntent();
      // FajrAlarm intents are matched by action and PrayerAlert's by component class.
      if (key.equals(i.getAction()) || key.equals(i.getComponent().getClassName())) return a;
    }
    return null;
  }

  /**
   * fireAlarm sends the PendingIntent, and idle() runs the receiver it queues.
   */
  void fire(String key) { am.fireAlarm(alarm(key)); idle(); }

  void send(String action) {
    // An explicit intent to FajrAlarm, sent whether or not any alarm for this action is armed.
    app.sendBroadcast(new Intent(app, FajrAlarm.class).setAction(action));
    idle();
  }

  /**
   * Runs only tasks due now. Delayed ones need idleFor.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /**
   * Each call consumes one entry from the shadow's queue, so repeated calls walk through the
   * starts in order, then return null.
   */
  String started() { return name(shadowOf(app).getNextStartedService()); }
  String stopped() { return name(shadowOf(app).getNextStoppedService()); }
  static String name(Intent i) { return i == null ? null : i.getComponent().getClassName(); }

  /** Lets the default alarm sound play; the slot gets its player once AlarmService makes one. */
  ShadowMediaPlayer[] player() {
    // Registers the default alarm URI with a 600 000 ms duration and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(600_000, 0));
    // A one-element array lets the lambda store the shadow. It is filled only when a MediaPlayer
    // is created, after this method returns.
    ShadowMediaPlayer[] p = {null};
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> p[0] = shadow);
    return p;
  }
}
