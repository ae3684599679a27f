package fyi.interwoven.salati;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Owns the scheduled Fajr state: the ring, snooze, wake check and bedtime nag.
 *
 * The native side keeps its own copy of (config + next fire time) in its own
 * SharedPreferences, so alarms can be re-armed from there at any time.
 */
public class FajrAlarm extends BroadcastReceiver {
  static final String RING         = "fyi.interwoven.salati.FAJR_RING";
  static final String RING_TEST    = "fyi.interwoven.salati.FAJR_RING_TEST";
  static final String SNOOZE       = "fyi.interwoven.salati.FAJR_SNOOZE";
  static final String AWAKE        = "fyi.interwoven.salati.FAJR_AWAKE";
  static final String CHECK        = "fyi.interwoven.salati.FAJR_CHECK";
  static final String CHECK_OK     = "fyi.interwoven.salati.FAJR_CHECK_OK";
  static final String CHECK_TIMEOUT= "fyi.interwoven.salati.FAJR_CHECK_TIMEOUT";
  static final String BED          = "fyi.interwoven.salati.BED_NAG";
  static final String ASLEEP       = "fyi.interwoven.salati.BED_ASLEEP";
  static final String UP           = "fyi.interwoven.salati.SLEEP_UP";

  static final int    REQ_RING = 8100, REQ_CHECK = 8101, REQ_TIMEOUT = 8102,
                      REQ_BED  = 8103, REQ_ACT  = 8110;  // 8110..8149: notification actions
  static final int    NOTE_CHECK = 8151, NOTE_BED = 8150;

  static final String CH_BED   = "salati_bed";
  static final String CH_CHECK = "salati_wake_check";

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("salati_native", Context.MODE_PRIVATE);
  }

  /** Persist + schedule everything from a config JSON. */
  static void save(Context c, JSONObject cfg) {
    SharedPreferences.Editor ed = prefs(c).edit();
    JSONObject old = cfg(c);
    // Re-arming identical times must NOT reset the snooze budget or move the
    // bedtime nag — set fa_next only when the times actually change.
    boolean same = old.optLong("at", -1) == cfg.optLong("at", 0)
        && old.optLong("remindAt", -1) == cfg.optLong("remindAt", 0);
    // The config is always rewritten, even when the times match, so fields such as sunrise and the
    // snooze limits stay current.
    ed.putString("fa_cfg", cfg.toString());
    if (!same) {
      ed.putLong("fa_next", cfg.optLong("at", 0));
      ed.putInt("fa_snoozeLeft", cfg.optInt("snoozeMax", 2));
      // A missing bedRemind counts as true; only an explicit false means
      // "tonight needs no nag".
      ed.putLong("fa_bedNext", cfg.optBoolean("bedRemind", true) ? cfg.optLong("remindAt", 0) : 0);
    } else if (!cfg.optBoolean("bedRemind", true)) {
      // Explicit "this night needs no nag" — pending nags must stop even when
      // the times match a re-arm.
      ed.putLong("fa_bedNext", 0);
    }
    // A stale night's marker from before must not suppress this night's nag/track.
    if (prefs(c).getLong("fa_sleptAt", 0) < cfg.optLong("remindAt", 0) - 3 * 3600000L) ed.remove("fa_sleptAt");
    ed.apply();
    // apply() updates the in-memory prefs at once, so restore() reads the values just written.
    restore(c);
  }

  static void cancel(Context c) {
    // With the times zeroed, a later restore() arms nothing.
    prefs(c).edit().remove("fa_cfg").putLong("fa_next", 0).putLong("fa_bedNext", 0).apply();
    AlarmManager am = am(c);
    am.cancel(pi(c, RING, REQ_RING));
    am.cancel(pi(c, BED, REQ_BED));
    am.cancel(pi(c, CHECK, REQ_CHECK));
    am.cancel(pi(c, CHECK_TIMEOUT, REQ_TIMEOUT));
    AlarmService.stop(c);
    SleepTrack.stop(c);
    nm(c).cancel(NOTE_BED);
  }

  static JSONObject cfg(Context c) {
    // A missing or unparsable fa_cfg gives an empty object, so every opt* read falls back to its
    // default.
    try { return new JSONObject(prefs(c).getString("fa_cfg", "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  /** Re-arm both alarms from stored undelivered times. Called right after
   *  save(); cheap and idempotent (set() replaces). */
  static void restore(Context c) {
    SharedPreferences p = prefs(c);
    long now = System.currentTimeMillis();
    long fajr = p.getLong("fa_next", 0);
    if (fajr > now) {
      PendingIntent show = PendingIntent.getActivity(c, NOTE_BED,
        new Intent(c, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      try {
        // The alarm-clock form is tried first. If it throws, the alarm falls back to exact().
        am(c).setAlarmClock(new AlarmManager.AlarmClockInfo(fajr, show),
          pi(c, RING, REQ_RING));
      } catch (Exception e) { exact(c, fajr, pi(c, RING, REQ_RING)); }
    }
    long bed = p.getLong("fa_bedNext", 0);
    // A nag time that has already passed fires about two seconds from now rather than being set in
    // the past. For example, a stored 22:00 restored at 22:07 fires at 22:07:02.
    if (bed > 0 && p.getLong("fa_sleptAt", 0) == 0)   // already asleep ⇒ no nag
      exact(c, Math.max(bed, now + 2000), pi(c, BED, REQ_BED));
    // Restart sleep tracking only while tonight is active: the ring is still
    // ahead and the user went to sleep without getting up since.
    long sleptAt = p.getLong("fa_sleptAt", 0);
    if (fajr > now && sleptAt > 0 && p.getLong("fa_upAt", 0) < sleptAt
        && cfg(c).optBoolean("track", true))
      SleepTrack.start(c);
  }

  @Override public void onReceive(Context c, Intent in) {
    String a = in.getAction();
    if (a == null) return;
    try {
      switch (a) {
        case RING:      ring(c); break;
        // A test ring only starts the sound; the stored schedule is left untouched.
        case RING_TEST: AlarmService.start(c); break;
        case SNOOZE:    snooze(c); break;
        case AWAKE:     awake(c); break;
        case CHECK:     check(c); break;
        case CHECK_OK:  checkOk(c); break;
        case CHECK_TIMEOUT: checkTimeout(c); break;
        case BED:       bedNag(c); break;
        case ASLEEP:    asleep(c); break;
        case UP:        up(c); break;
      }
    } catch (Throwable ignored) { /* a receiver must never crash the process */ }
  }

  /** The real thing: sound the alarm. */
  static void ring(Context c) {
    JSONObject cfg = cfg(c);
    long now = System.currentTimeMillis();
    // Never start a Fajr alarm for a window that has already closed.
    if (cfg.optLong("sunrise", Long.MAX_VALUE) < now) return;
    // Zeroing fa_next and fa_bedNext first means a later restore() re-arms neither the ring nor
    // the nag for this night.
    prefs(c).edit()
      .putLong("fa_next", 0).putLong("fa_bedNext", 0)
      .putLong("fa_ringAt", now)
      .apply();
    nm(c).cancel(NOTE_BED);
    // Moot by definition now: don't leave a stale nag posted.
    am(c).cancel(pi(c, BED, REQ_BED));
    am(c).cancel(pi(c, RING, REQ_RING));    // drop the backup shot
    SleepTrack.stop(c);
    AlarmService.start(c);
  }

  static boolean canSnooze(Context c) {
    JSONObject cfg = cfg(c);
    // With snoozeMin 5, the snooze must end (now + 300,000 ms) no later than snoozeUntil.
    long until = System.currentTimeMillis() + cfg.optInt("snoozeMin", 5) * 60_000L;
    return prefs(c).getInt("fa_snoozeLeft", 0) > 0
        && until <= cfg.optLong("snoozeUntil", Long.MAX_VALUE);
  }

  static void snooze(Context c) {
    if (!canSnooze(c)) return;
    JSONObject cfg = cfg(c);
    SharedPreferences p = prefs(c);
    long next = System.currentTimeMillis() + cfg.optInt("snoozeMin", 5) * 60_000L;
    // Moving fa_next makes restore() arm the ring again at now + snoozeMin. canSnooze() has
    // already ensured the count is above zero.
    p.edit().putInt("fa_snoozeLeft", p.getInt("fa_snoozeLeft", 1) - 1)
            .putLong("fa_next", next).apply();
    AlarmService.stop(c);
    restore(c);
  }

  /** State + a wake check scheduled three minutes later. */
  static void awake(Context c) {
    AlarmService.stop(c);
    JSONObject cfg = cfg(c);
    prefs(c).edit().putLong("fa_wokeAt", System.currentTimeMillis()).apply();
    if (cfg.optBoolean("check", true))
      exact(c, System.currentTimeMillis() + 3 * 60_000L, pi(c, CHECK, REQ_CHECK));
  }

  static void check(Context c) {
    // Reset first so that a true left over from an earlier check cannot silence this one's
    // timeout.
    prefs(c).edit().putBoolean("fa_checkOk", false).apply();
    channels(c);
    JSONObject cfg = cfg(c);
    boolean ar = cfg.optBoolean("ar", true);
    Intent full = new Intent(c, AlarmActivity.class)
      .putExtra("mode", "check").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent fi = PendingIntent.getActivity(c, 8141, full,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = builder(c, CH_CHECK)
      .setContentTitle(ar ? "\uD83C\uDF05 صاحي؟" : "\uD83C\uDF05 Awake?")
      .setContentText(ar ? "دوس في خلال دقيقة، وإلا المنبه هيرن تاني."
                         : "Tap within a minute, or the alarm rings again.")
      .setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(fi).setFullScreenIntent(fi, true)
      .setTimeoutAfter(70_000)
      .addAction(action(c, CHECK_OK, ar ? "أيوه صاحي" : "Yes, I'm up"));
    nm(c).notify(NOTE_CHECK, b.build());
    // The 60 s matches the "within a minute" text.
    exact(c, System.currentTimeMillis() + 60_000L, pi(c, CHECK_TIMEOUT, REQ_TIMEOUT));
  }

  static void checkOk(Context c) {
    prefs(c).edit().putBoolean("fa_checkOk", true).apply();
    am(c).cancel(pi(c, CHECK_TIMEOUT, REQ_TIMEOUT));
    nm(c).cancel(NOTE_CHECK);
  }

  static void checkTimeout(Context c) {
    nm(c).cancel(NOTE_CHECK);
    // The timeout alarm may already have been delivered when "yes" was tapped, so the flag is
    // checked as well as the alarm being cancelled.
    if (prefs(c).getBoolean("fa_checkOk", false)) return;
    // Unanswered — ring again, unless sunrise has already passed.
    if (cfg(c).optLong("sunrise", Long.MAX_VALUE) < System.currentTimeMillis()) return;
    AlarmService.start(c);
  }

  /** Repeating notification every ten minutes until asleep or shortly before the alarm. */
  static void bedNag(Context c) {
    SharedPreferences p = prefs(c);
    JSONObject cfg = cfg(c);
    long now = System.currentTimeMillis();
    // Returning here without re-arming is what ends the ten-minute chain.
    if (p.getLong("fa_sleptAt", 0) > 0 || p.getLong("fa_bedNext", 0) == 0) return;
    long at = cfg.optLong("at", 0);
    // Example: with the alarm at 05:00, no nag is shown from 04:30 on.
    if (at > 0 && now > at - 30 * 60_000L) return;      // window nearly over, nothing to do
    channels(c);
    // A missing bedAt falls back to now, so "ahead" is false and the "still up" wording is used.
    long bedAt = cfg.optLong("bedAt", now);
    boolean ar = cfg.optBoolean("ar", true);
    // Before bedtime it's a reminder; past it, a "still up" message.
    boolean ahead = now < bedAt;
    String title = ahead
      ? (ar ? "\uD83D\uDE34 وقت النوم الساعة " + clock(c, bedAt) + " · راجع يومك الأول"
            : "\uD83D\uDE34 Bedtime at " + clockEn(bedAt) + " · review your day first")
      : (ar ? "\uD83C\uDF19 لسه صاحي؟ نام دلوقتي" : "\uD83C\uDF19 Still up? Sleep now");
    // Both languages floor. For 7,530,000 ms left, 7,530,000 / 3,600,000 = 2 h and 125 % 60 = 5
    // min.
    String body = ar
      ? "المنبه " + clock(c, at) + " · لو نمت دلوقتي: " + dur(at - now)
      // floor, not round: never promise more sleep than there is.
      : "Alarm " + clockEn(at) + " · sleep now: " + ((at - now) / 3600000L)
          + " h " + (((at - now) / 60000L) % 60) + " min";
    // Before bedtime a tap opens the day review.
    Intent open = ahead
      ? new Intent(Intent.ACTION_VIEW, Uri.parse("salati://review"),
                   c, MainActivity.class)
      : new Intent(c, MainActivity.class);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Notification.Builder b = builder(c, CH_BED)
      .setContentTitle(title).setContentText(body)
      .setCategory(Notification.CATEGORY_REMINDER)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setContentIntent(PendingIntent.getActivity(c, 8143, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
      .addAction(action(c, ASLEEP, ar ? "\uD83D\uDE34 نايم" : "\uD83D\uDE34 Asleep"));
    if (ahead) {
      // A second action alongside "asleep" that opens the day review.
      PendingIntent rvPi = PendingIntent.getActivity(c, 8144, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(new Notification.Action.Builder(null,
        ar ? "\uD83C\uDF19 راجع يومك" : "\uD83C\uDF19 Review my day", rvPi).build());
    }
    nm(c).notify(NOTE_BED, b.build());
    long next = now + 10 * 60_000L;
    // The next slot is stored so that restore() can re-arm the chain from prefs.
    p.edit().putLong("fa_bedNext", next).apply();
    exact(c, next, pi(c, BED, REQ_BED));
  }

  static void asleep(Context c) {
    // fa_sleptAt stops the nag here and in restore(). save() clears it once it is more than 3 h
    // older than the new remindAt.
    prefs(c).edit().putLong("fa_sleptAt", System.currentTimeMillis())
            .putLong("fa_bedNext", 0).apply();
    am(c).cancel(pi(c, BED, REQ_BED));
    nm(c).cancel(NOTE_BED);
    // Tracking starts only while the ring is still ahead.
    if (cfg(c).optBoolean("track", true)
        && prefs(c).getLong("fa_next", 0) > System.currentTimeMillis())
      SleepTrack.start(c);
  }

  static void up(Context c) {
    SharedPreferences p = prefs(c);
    long now = System.currentTimeMillis();
    // Getting up after Fajr and within 90 minutes of the pending ring counts
    // as being awake: the ring is dropped and the wake check follows.
    long fa_next = p.getLong("fa_next", 0);
    // Recorded before anything else; restore() only restarts tracking while fa_upAt < fa_sleptAt.
    p.edit().putLong("fa_upAt", now).apply();
    SleepTrack.stop(c);
    // Example: fajr 04:40, pending ring 05:30, up at 04:50. The ring is 40 min away (≤ 90) and
    // Fajr has begun, so the ring is dropped. Getting up before Fajr keeps it. A missing "fajr"
    // defaults to MAX_VALUE and never matches.
    if (fa_next > now && fa_next - now <= 90 * 60_000L
        && now >= cfg(c).optLong("fajr", Long.MAX_VALUE)) {
      p.edit().putLong("fa_next", 0).putLong("fa_ringAt", now).apply();
      am(c).cancel(pi(c, RING, REQ_RING));
      awake(c);
    }
  }

  // ------------------------------------------------------------------ helpers

  static AlarmManager am(Context c) {
    return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
  }
  static NotificationManager nm(Context c) {
    return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * The same action and request code give back the same PendingIntent, which is how
   * cancel(pi(...)) matches what was set earlier.
   */
  static PendingIntent pi(Context c, String action, int req) {
    return PendingIntent.getBroadcast(c, req,
      new Intent(c, FajrAlarm.class).setAction(action),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static Notification.Action action(Context c, String intentAction, String label) {
    // Maps any action onto 40 request codes, 8110..8149. The remainder of a negative hash lies in
    // -39..0, so abs() keeps it in 0..39 before the offset is added.
    int req = Math.abs(intentAction.hashCode() % 40) + REQ_ACT;
    return new Notification.Action.Builder(null, label, pi(c, intentAction, req)).build();
  }

  /** Exact while-idle delivery when allowed, inexact-but-while-idle otherwise.
   *  Never silently skipped. */
  static void exact(Context c, long at, PendingIntent pi) {
    AlarmManager am = am(c);
    try {
      // Without the exact-alarm permission the alarm is delivered inexactly. Any exception from
      // the exact call also falls back to the inexact form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        return;
      }
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    } catch (Exception e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  static Notification.Builder builder(Context c, String channel) {
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(c, channel) : new Notification.Builder(c);
    return b.setSmallIcon(R.drawable.ic_stat_salati).setColor(Color.parseColor("#2E7D5B"));
  }

  static void channels(Context c) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = nm(c);
    // An existing channel is left as it is, so later changes to these settings do not reach
    // installs that already have the channel.
    if (nm.getNotificationChannel(CH_BED) == null) {
      NotificationChannel ch = new NotificationChannel(CH_BED,
        "Bedtime · وقت النوم", NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      ch.setVibrationPattern(new long[]{0, 200, 150, 200});
      // Vibration only, no sound.
      ch.setSound(null, null);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_CHECK) == null) {
      NotificationChannel ch = new NotificationChannel(CH_CHECK,
        "Awake? · صاحي؟", NotificationManager.IMPORTANCE_HIGH);
      ch.setBypassDnd(true);
      ch.enableVibration(true);
      ch.setVibrationPattern(new long[]{0, 400, 200, 400, 200, 400});
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
  }

  static String clock(Context c, long ms) {
    // Returns "" for a missing or zero time.
    if (ms <= 0) return "";
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ms);
    int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE);
    // h = 0 shows as 12, and h = 13 shows as 1.
    return arDigits((h % 12 == 0 ? 12 : h % 12) + ":" + (m < 10 ? "0" : "") + m
      + (h < 12 ? " ص" : " م"));
  }

  static String clockEn(long ms) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(ms);
    int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE);
    return (h % 12 == 0 ? 12 : h % 12) + ":" + (m < 10 ? "0" : "") + m + (h < 12 ? " AM" : " PM");
  }

  static String dur(long ms) {
    // A negative duration clamps to 0, and the hour part is omitted below one hour.
    long t = Math.max(0, ms / 60000), h = t / 60, m = t % 60;
    return arDigits((h > 0 ? h + " س " : "") + m + " د");
  }

  /** Replaces ASCII digits with Arabic-Indic digits. */
  static String arDigits(String s) {
    StringBuilder b = new StringBuilder();
    for (char ch : s.toCharArray())
      b.append(ch >= '0' && ch <= '9' ? (char) (ch - '0' + 1632) : ch);
    return b.toString();
  }
}
