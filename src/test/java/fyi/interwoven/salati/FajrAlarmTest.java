/*
 * Drives FajrAlarm through its broadcast actions and checks the stored fa_ preferences, armed
 * alarms, notifications and service starts and stops. send() delivers an action whether or not an
 * alarm is armed, while fire() triggers an armed one. AlarmService runs under a ServiceController,
 * so the main looper can be advanced through its volume ramp and its stop at sunrise. Each test
 * first stores a config with FajrAlarm.save, because the actions read it.
 */
package fyi.interwoven.salati;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The first commit's Fajr jobs, driven by the broadcasts the system would send. */
public class FajrAlarmTest extends SalatiTest {
  static final String ALARM = AlarmService.class.getName(), SLEEP = SleepTrack.class.getName();

  @Test public void ringStartsTheAlarmButNotAfterSunrise() throws Exception {
    FajrAlarm.save(app, cfg("at", now + HOUR, "remindAt", now + MIN));
    // Ringing clears fa_next and fa_bedNext, drops the bed alarm, stops SleepTrack and starts
    // AlarmService, in that order in the queues read by stopped() and started().
    fire(FajrAlarm.RING);
    assertEquals(0, prefs.getLong("fa_next", -1));
    assertEquals(0, prefs.getLong("fa_bedNext", -1));
    assertNull(alarm(FajrAlarm.BED));
    assertEquals(SLEEP, stopped());
    assertEquals(ALARM, started());

    // The ring alarm was spent by the firing above, so the action is sent directly. With sunrise 1
    // ms ago, it starts nothing.
    FajrAlarm.save(app, cfg("at", now + HOUR, "sunrise", now - 1));
    send(FajrAlarm.RING);
    assertNull(started());
  }

  @Test public void alarmServiceRingsRisesAndEndsAtSunrise() throws Exception {
    FajrAlarm.save(app, cfg("at", now + HOUR, "sunrise", now + MIN));
    // Called before the service is built, so the create listener catches the service's
    // MediaPlayer.
    ShadowMediaPlayer[] player = player();
    ServiceController<AlarmService> s = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    Notification ring = nm.getNotification(AlarmService.NOTE);
    assertEquals(AlarmActivity.class.getName(), name(shadowOf(ring.fullScreenIntent).getSavedIntent()));
    assertEquals(2, nm.getNotification(AlarmService.NOTE_WATCH).actions.length);  // snooze, I'm up
    assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
    // Volume starts at .05 and reaches .13 after 5 s.
    assertEquals(.05f, player[0].getLeftVolume(), 1e-4);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(.13f, player[0].getLeftVolume(), 1e-4);
    // Destroying the service ends the player, removes the watch notification and clears
    // AlarmService.live.
    s.destroy();
    assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    assertNull(nm.getNotification(AlarmService.NOTE_WATCH));
    assertNull(AlarmService.live);

    // Sunrise is a minute away, so after the looper advances one minute the service has stopped
    // itself.
    Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    assertEquals(ALARM, stopped());
  }

  @Test public void snoozeSpendsTheBudgetWithinSnoozeUntil() throws Exception {
    // With a budget of one 5-minute snooze, a single snooze leaves 0. The 2000 ms tolerance covers
    // time elapsed between now and the broadcast.
    FajrAlarm.save(app, cfg("at", now + HOUR, "snoozeMax", 1, "snoozeMin", 5));
    send(FajrAlarm.SNOOZE);
    assertEquals(0, prefs.getInt("fa_snoozeLeft", -1));
    assertEquals(now + 5 * MIN, alarm(FajrAlarm.RING).getTriggerAtMs(), 2000);

    // Spent: the watch offers only "I'm up", and another snooze moves nothing.
    Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    // One watch action instead of two: snoozing is no longer offered.
    assertEquals(1, nm.getNotification(AlarmService.NOTE_WATCH).actions.length);
    long next = prefs.getLong("fa_next", 0);
    send(FajrAlarm.SNOOZE);
    assertEquals(next, prefs.getLong("fa_next", 0));

    // Budget left, but the snooze would end after snoozeUntil.
    FajrAlarm.save(app, cfg("at", now + 2 * HOUR, "snoozeUntil", now + MIN));
    // The new alarm time resets the budget, to 2 with no snoozeMax. A snooze would end at now + 5
    // min, after snoozeUntil at now + 1 min, so it is refused and fa_next stays at the ring.
    send(FajrAlarm.SNOOZE);
    assertEquals(2, prefs.getInt("fa_snoozeLeft", -1));
    assertEquals(now + 2 * HOUR, prefs.getLong("fa_next", 0));
  }

  @Test public void wakeCheckRingsAgainWhenUnansweredBeforeSunrise() throws Exception {
    FajrAlarm.save(app, cfg("at", now + HOUR, "sunrise", now + 2 * HOUR));
    // Answering "awake" records fa_wokeAt and arms the wake check three minutes later.
    send(FajrAlarm.AWAKE);
    assertTrue(prefs.getLong("fa_wokeAt", 0) > 0);
    assertEquals(now + 3 * MIN, alarm(FajrAlarm.CHECK).getTriggerAtMs(), 2000);
    // The check posts its notification and gives one minute to answer before the timeout.
    fire(FajrAlarm.CHECK);
    assertNotNull(nm.getNotification(FajrAlarm.NOTE_CHECK));
    assertEquals(now + MIN, alarm(FajrAlarm.CHECK_TIMEOUT).getTriggerAtMs(), 2000);
    send(FajrAlarm.CHECK_OK);
    assertNull(alarm(FajrAlarm.CHECK_TIMEOUT));
    assertNull(nm.getNotification(FajrAlarm.NOTE_CHECK));
    send(FajrAlarm.CHECK_TIMEOUT);  // delivered anyway: answered, so silent
    assertNull(started());

    // Unanswered, with sunrise two hours off, the timeout starts the alarm again.
    send(FajrAlarm.CHECK);
    send(FajrAlarm.CHECK_TIMEOUT);
    assertEquals(ALARM, started());

    // After sunrise, an unanswered check stays silent.
    FajrAlarm.save(app, cfg("at", now + HOUR, "sunrise", now - 1));
    send(FajrAlarm.CHECK);
    send(FajrAlarm.CHECK_TIMEOUT);
    assertNull(started());
  }

  @Test public void bedNagRepeatsUntilAsleepOrNearTheAlarm() throws Exception {
    // The ring is 2 h 45 min 30 s away, and the reminder text shows 2 h 45 min.
    long at = now + 2 * HOUR + 45 * MIN + 30_000;
    // Bedtime is an hour ahead, which gives two actions and a nag repeating every 10 minutes.
    FajrAlarm.save(app, cfg("at", at, "remindAt", now, "bedAt", now + HOUR, "ar", false));
    send(FajrAlarm.BED);
    Notification n = nm.getNotification(FajrAlarm.NOTE_BED);
    assertEquals(2, n.actions.length);  // asleep, review my day
    assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith("sleep now: 2 h 45 min"));
    assertEquals(now + 10 * MIN, alarm(FajrAlarm.BED).getTriggerAtMs(), 2000);

    // Once bedtime has passed, only one action remains.
    FajrAlarm.save(app, cfg("at", at, "remindAt", now, "bedAt", now - 1));  // past bedtime
    send(FajrAlarm.BED);
    assertEquals(1, nm.getNotification(FajrAlarm.NOTE_BED).actions.length);

    // The earlier notification is removed first, so the null check below reflects only this BED.
    // With the ring 20 minutes off, nothing is posted.
    FajrAlarm.nm(app).cancel(FajrAlarm.NOTE_BED);
    FajrAlarm.save(app, cfg("at", now + 20 * MIN, "remindAt", now));
    send(FajrAlarm.BED);
    assertNull(nm.getNotification(FajrAlarm.NOTE_BED));

    // Asleep drops the bed alarm, and a BED delivered afterwards posts nothing.
    FajrAlarm.save(app, cfg("at", at, "remindAt", now - MIN));
    send(FajrAlarm.ASLEEP);
    assertNull(alarm(FajrAlarm.BED));
    send(FajrAlarm.BED);
    assertNull(nm.getNotification(FajrAlarm.NOTE_BED));
  }

  @Test public void upKeepsTheRingBeforeFajrOrBeyondNinetyMinutes() throws Exception {
    // Fajr is still a minute ahead, so UP records fa_upAt but keeps the ring.
    FajrAlarm.save(app, cfg("at", now + HOUR, "fajr", now + MIN));
    send(FajrAlarm.UP);
    assertTrue(prefs.getLong("fa_upAt", 0) > 0);
    assertNotNull(alarm(FajrAlarm.RING));
    // Fajr has passed, but the ring is two hours off, beyond the ninety minutes. The ring stays
    // and no wake check is armed.
    FajrAlarm.save(app, cfg("at", now + 2 * HOUR, "fajr", now - MIN));
    send(FajrAlarm.UP);
    assertNotNull(alarm(FajrAlarm.RING));
    assertNull(alarm(FajrAlarm.CHECK));

    FajrAlarm.cancel(app);  // no ring ahead: asleep tracks nothing
    send(FajrAlarm.ASLEEP);
    assertNull(started());
  }

  @Test public void saveKeepsTheBudgetForSameTimesAndHonoursBedRemind() throws Exception {
    FajrAlarm.save(app, cfg("at", now + HOUR, "remindAt", now + MIN, "snoozeMax", 3));
    // Simulates a partly spent budget and a sleep marker from an earlier night.
    prefs.edit().putInt("fa_snoozeLeft", 1).putLong("fa_sleptAt", now - 4 * HOUR).apply();
    // Same ring and reminder times, so the budget of 1 survives. bedRemind false clears fa_bedNext
    // and makes BED post nothing.
    FajrAlarm.save(app, cfg("at", now + HOUR, "remindAt", now + MIN, "bedRemind", false));
    assertEquals(1, prefs.getInt("fa_snoozeLeft", -1));
    assertEquals(0, prefs.getLong("fa_bedNext", -1));
    assertFalse(prefs.contains("fa_sleptAt"));  // last night's marker
    send(FajrAlarm.BED);
    assertNull(nm.getNotification(FajrAlarm.NOTE_BED));
  }
}
