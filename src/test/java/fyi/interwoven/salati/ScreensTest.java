/*
 * Opens AlarmActivity with the intents stored as the fullScreenIntent of the ring and check
 * notifications, and drives MainActivity through its buttons. Results are checked in the
 * preferences, armed alarms and service starts and stops. AlarmActivity.live points at the newest
 * screen, so the last ring screen is the one AlarmService closes when destroyed.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The alarm screen as the ring and check notifications open it, and the launcher screen. */
public class ScreensTest extends SalatiTest {
  /**
   * setup() runs the lifecycle through resume, so onCreate's listeners are attached before any
   * click.
   */
  AlarmActivity screen(Intent i) { return Robolectric.buildActivity(AlarmActivity.class, i).setup().get(); }

  @Test public void ringScreenQuietsSnoozesAndWakes() throws Exception {
    // ar false gives English labels, and snoozeMax 1 allows a single snooze.
    FajrAlarm.save(app, cfg("at", now + HOUR, "snoozeMax", 1, "ar", false));
    ShadowMediaPlayer[] player = player();
    ServiceController<AlarmService> s = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    Intent full = shadowOf(nm.getNotification(AlarmService.NOTE).fullScreenIntent).getSavedIntent();
    AlarmActivity a = screen(full);
    // Thirty seconds of ramp, then Quiet, leave the volume at .08.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    a.findViewById(R.id.quiet).performClick();
    assertEquals(.08f, player[0].getLeftVolume(), 1e-4);

    Button snooze = a.findViewById(R.id.snooze);
    // No snoozeMin is saved, so the label uses the default 5.
    assertEquals("Snooze 5 min", snooze.getText().toString());
    snooze.performClick();
    assertEquals(now + 5 * MIN, prefs.getLong("fa_next", 0), 2000);
    // The snooze also stops AlarmService.
    assertEquals(AlarmService.class.getName(), stopped());

    AlarmActivity b = screen(full);  // budget spent
    // canSnooze is false, so the button is hidden.
    assertEquals(View.GONE, b.findViewById(R.id.snooze).getVisibility());
    b.findViewById(R.id.up).performClick();
    assertTrue(prefs.getLong("fa_wokeAt", 0) > 0);
    assertEquals(AlarmService.class.getName(), stopped());

    AlarmActivity c = screen(full);
    s.destroy();  // sunrise, or an answer on the watch
    // c is AlarmActivity.live, the newest screen, so the service's onDestroy finishes it.
    assertTrue(c.isFinishing());
  }

  @Test public void checkScreenConfirmsAndCloses() {
    send(FajrAlarm.CHECK);
    // This intent has mode=check, so only the "up" button is shown and it calls checkOk.
    AlarmActivity a = screen(shadowOf(nm.getNotification(FajrAlarm.NOTE_CHECK).fullScreenIntent).getSavedIntent());
    a.findViewById(R.id.up).performClick();
    assertTrue(prefs.getBoolean("fa_checkOk", false));
    assertNull(alarm(FajrAlarm.CHECK_TIMEOUT));
    assertTrue(a.isFinishing());
  }

  @Test public void mainScreenSavesOnlyValidJsonAndCancels() throws Exception {
    MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
    EditText config = m.findViewById(R.id.cfg), times = m.findViewById(R.id.times);
    // Invalid JSON: json() sets the field error and returns null, so Save arms nothing.
    config.setText("{\"at\": ");
    m.findViewById(R.id.save).performClick();
    assertNotNull(config.getError());
    assertTrue(am.getScheduledAlarms().isEmpty());

    config.setText(cfg("at", now + HOUR, "remindAt", now + MIN).toString());
    times.setText("{\"Asr\": \"12:02\"}");
    m.findViewById(R.id.save).performClick();
    // The ring is armed as an alarm clock, so AlarmClockInfo is present.
    assertNotNull(alarm(FajrAlarm.RING).getAlarmClockInfo());
    assertEquals(now + HOUR, alarm(FajrAlarm.RING).getTriggerAtMs());
    assertEquals(now + MIN, alarm(FajrAlarm.BED).getTriggerAtMs());
    // Save also restarted the prayer chain from the times field.
    assertNotNull(alarm(PrayerAlert.class.getName()));

    m.findViewById(R.id.cancel).performClick();
    assertNull(alarm(FajrAlarm.RING));
    assertNull(alarm(FajrAlarm.BED));
  }

  @Test public void mainScreenTestsTheRingAndSwitchesStatus() {
    MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
    // RING_TEST starts AlarmService but leaves fa_next at 0.
    m.findViewById(R.id.test).performClick();
    idle();
    assertEquals(AlarmService.class.getName(), started());
    assertEquals(0, prefs.getLong("fa_next", 0));  // the schedule is left alone

    // Each click toggles the checkbox, and its listener stores statusOn and starts the service;
    // the second click stops it.
    m.findViewById(R.id.status).performClick();
    assertTrue(prefs.getBoolean("statusOn", false));
    assertEquals(StatusService.class.getName(), started());
    m.findViewById(R.id.status).performClick();
    assertEquals(StatusService.class.getName(), stopped());
  }
}
