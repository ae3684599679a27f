/*
 * Covers the background pieces: the PrayerAlert chain and its notification, the StatusService
 * line, what a boot broadcast restores, and SleepTrack with MotionReceiver turning a step into UP.
 * Steps come from a step-detector sensor added to the shadow SensorManager.
 * MotionReceiver.register finds no sensor until stepDetector() has run, and step() delivers an
 * event to every registered listener.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Prayer alerts, the status notification, boot and sleep tracking. Local time is noon. */
public class BackgroundTest extends SalatiTest {
  /**
   * PrayerAlert intents carry no action, so alarm() finds them by receiver class name.
   */
  static final String PRAYER = PrayerAlert.class.getName();

  ShadowSensorManager sensors() { return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)); }

  Sensor stepDetector() {
    // Without addSensor, getDefaultSensor yields null and MotionReceiver.register returns early,
    // leaving MotionReceiver.on null.
    Sensor s = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
    sensors().addSensor(s);
    return s;
  }

  void step(Sensor s) {
    // The value 1 is never read: onSensorChanged only compares fa_sleptAt with fa_upAt. idle()
    // then runs any broadcast it sent.
    sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
      .setSensor(s).setValues(new float[]{1}).setTimestamp(1).build());
    idle();
  }

  @Test public void prayerChainArmsTheNextAndGoesOn() throws Exception {
    // Local time is exactly 12:00:00.000, so 11:58 has passed and 12:02 is exactly two minutes
    // ahead, which allows an exact assertEquals. ar false makes the later title English.
    prefs.edit().putString("pa_times", "{\"Fajr\": \"11:58\", \"Asr\": \"12:02\", \"Isha\": \"19:30\"}")
      .putBoolean("statusOn", true).putString("fa_cfg", cfg("ar", false).toString()).apply();
    PrayerAlert.scheduleNext(app);
    assertEquals(now + 2 * MIN, alarm(PRAYER).getTriggerAtMs());

    // Both times are past, so each moves to tomorrow. The earliest is 11:58, which is 24 h minus 2
    // min from now.
    prefs.edit().putString("pa_times", "{\"Isha\": \"11:59\", \"Fajr\": \"11:58\"}").apply();
    PrayerAlert.scheduleNext(app);  // all of today's past: tomorrow's first
    assertEquals(now + 24 * HOUR - 2 * MIN, alarm(PRAYER).getTriggerAtMs());
    fire(PRAYER);
    assertEquals("🕌 Fajr · 11:58 AM",
      nm.getNotification(PrayerAlert.NOTE).extras.getString(Notification.EXTRA_TITLE));
    // statusOn is set, so the alert restarts StatusService. The next assertion shows the chain
    // re-armed itself after firing.
    assertEquals(StatusService.class.getName(), started());
    assertNotNull(alarm(PRAYER));
  }

  @Test public void statusShowsTheNextPrayer() {
    prefs.edit().putString("pa_times", "{\"Fajr\": \"11:58\", \"Asr\": \"12:02\"}").apply();
    // No fa_cfg is stored, so "ar" defaults to true and the line is Arabic, with Arabic-Indic
    // digits from FajrAlarm.clock.
    StatusService s = Robolectric.buildService(StatusService.class).create().startCommand(0, 1).get();
    assertEquals("الصلاة الجاية: Asr · ١٢:٠٢ م",
      shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void bootRestoresStatusPrayersAlarmAndMotion() throws Exception {
    // The ring is an hour ahead and the bed reminder a minute ahead.
    FajrAlarm.save(app, cfg("at", now + HOUR, "remindAt", now + MIN));
    prefs.edit().putBoolean("statusOn", true).putString("pa_times", "{\"Asr\": \"12:02\"}").apply();
    // A reboot drops every alarm; the prefs stay.
    am.getScheduledAlarms().forEach(a -> FajrAlarm.am(app).cancel(a.operation));
    Sensor steps = stepDetector();
    // The assertions show what boot restores: StatusService, the prayer alarm, the ring at its
    // saved time, the bed alarm, and the step listener on the sensor added above.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertEquals(StatusService.class.getName(), started());
    assertNotNull(alarm(PRAYER));
    assertEquals(now + HOUR, alarm(FajrAlarm.RING).getTriggerAtMs());
    assertNotNull(alarm(FajrAlarm.BED));
    assertTrue(sensors().hasListener(MotionReceiver.on, steps));
  }

  @Test public void asleepTracksUntilTheFirstStepWakesAfterFajr() throws Exception {
    Sensor steps = stepDetector();
    // The ring is an hour away, while bedtime reminder and Fajr are both a minute past.
    FajrAlarm.save(app, cfg("at", now + HOUR, "remindAt", now - MIN, "fajr", now - MIN));
    fire(FajrAlarm.BED);
    nm.getNotification(FajrAlarm.NOTE_BED).actions[0].actionIntent.send();  // Asleep
    idle();
    // The Asleep action started SleepTrack. Building it from that same intent runs onStartCommand,
    // which goes foreground and registers MotionReceiver.
    Intent track = shadowOf(app).getNextStartedService();
    assertEquals(SleepTrack.class.getName(), name(track));
    SleepTrack s = Robolectric.buildService(SleepTrack.class, track).create().startCommand(0, 1).get();
    assertNotNull(shadowOf(s).getLastForegroundNotification());

    // fa_sleptAt is now later than fa_upAt, so this step sends UP. With Fajr past and the ring
    // only an hour off, UP drops the ring, stops SleepTrack and arms the wake check.
    step(steps);
    assertTrue(prefs.getLong("fa_upAt", 0) > 0);
    assertEquals(SleepTrack.class.getName(), stopped());
    assertEquals(0, prefs.getLong("fa_next", -1));  // the ring 1 h away is dropped
    assertNull(alarm(FajrAlarm.RING));
    assertNotNull(alarm(FajrAlarm.CHECK));
  }

  @Test public void stepsSendNothingWhileAwakeOrWithoutADetector() {
    // No detector has been added yet, so nothing registers.
    MotionReceiver.register(app);
    assertNull(MotionReceiver.on);
    Sensor steps = stepDetector();
    // This registration succeeds, but fa_sleptAt and fa_upAt are both 0, so 0 > 0 fails and the
    // step broadcasts nothing.
    MotionReceiver.register(app);
    step(steps);
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }
}
