/*
 * Rings the Fajr alarm as a foreground service. start() launches it, and onStartCommand makes sure
 * the channels exist, posts the ongoing ring notification and an optional watch notification, then
 * runs begin() once per player. begin() holds a wakelock, picks a sound, starts the volume rise
 * and vibration, and schedules a stop at sunrise. The volume and quiet fields are combined only in
 * applyVolume, and the static live reference lets setQuiet reach the running instance. onDestroy
 * undoes everything begin() set up.
 */
package fyi.interwoven.salati;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONObject;

/**
 * The Fajr alarm itself — a foreground service on the `salati_alarm` channel
 * with a full-screen intent to AlarmActivity.
 *
 * It plays the chosen sound as an alarm, vibrates, and holds a partial
 * WakeLock. Volume can rise gently from a low start. At Sunrise it stops
 * itself. It also posts a separate vibrating notification meant for a paired
 * watch.
 */
public class AlarmService extends Service {
  static final String CH = "salati_alarm";
  static final String CH_WATCH = "salati_alarm_watch"; // wrist vibration
  /**
   * NOTE is both the foreground notification id and the request code of the full-screen
   * PendingIntent.
   */
  static final int NOTE = 8160, NOTE_WATCH = 8161;
  /**
   * Runs on the main looper and carries both the rise steps and the sunrise stop, so onDestroy can
   * drop them all at once.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private Vibrator vibrator;
  private PowerManager.WakeLock wake;
  /**
   * Rise level from 0 to 1, before the quiet cap is applied.
   */
  private float volume = 0.05f;
  private boolean quiet = false;
  /**
   * Set in onStartCommand and cleared in onDestroy, so it is null whenever no alarm is running.
   */
  static AlarmService live;

  static void start(Context c) {
    Intent i = new Intent(c, AlarmService.class);
    // From API 26 a background start needs startForegroundService, which obliges onStartCommand to
    // call startForeground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
  }
  static void stop(Context c) {
    c.stopService(new Intent(c, AlarmService.class));
    // Cancels both notifications even when the service is not running.
    FajrAlarm.nm(c).cancel(NOTE);
    FajrAlarm.nm(c).cancel(NOTE_WATCH);
  }
  // "quiet" caps the ringing volume of the running alarm.
  static void setQuiet(boolean q) {
    // With no running alarm this does nothing; a new instance always starts with quiet false.
    if (live == null) return;
    live.quiet = q; live.applyVolume();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    live = this;
    JSONObject cfg = FajrAlarm.cfg(this);
    channels();
    Notification n = ringNote(cfg);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else
      startForeground(NOTE, n);
    // also notify the paired watch — a wrist vibration on its own notification.
    if (cfg.optBoolean("watch", true)) { try { FajrAlarm.nm(this).notify(NOTE_WATCH, watchNote(cfg)); } catch (Exception ignored) {} }
    if (player == null) begin(cfg); // a repeat command shouldn't restart the player
    // If the system kills the service, it is not recreated.
    return START_NOT_STICKY;
  }

  private void begin(JSONObject cfg) {
    // partial wakelock — the CPU stays on for the ring. Self-limits (40m);
    // onDestroy() also releases it.
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "salati:fajr");
    // 40 × 60 × 1000 = 2,400,000 ms.
    wake.acquire(40 * 60 * 1000L);

    Uri sound = null;
    String chosen = cfg.optString("sound", "");
    if (!chosen.isEmpty()) { try { sound = Uri.parse(chosen); } catch (Exception ignored) {} }
    // An empty or unparseable choice falls back to the default alarm, then the default ringtone.
    if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    // an Athan sound rings only from Fajr time on; before that the default
    // alarm rings instead. The Athan plays once, any other sound loops.
    boolean adhan = "adhan".equals(cfg.optString("soundKind", ""));
    // If the config has no fajr time, the default of 0 lets the Athan ring at any time.
    if (adhan && System.currentTimeMillis() < cfg.optLong("fajr", 0)) {
      sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      adhan = false;
    }

    // When play fails because the URI is null or an exception is thrown, the looping default alarm
    // takes its place.
    if (!play(sound, cfg, /*loop*/!adhan)) {
      play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), cfg, true); // fallback
    } else if (adhan) {
      // non-looping Athan finished → don't go silent: keep ringing the default
      // alarm until the user acts.
      if (player != null) player.setOnCompletionListener(p -> {
        // The volume field keeps its risen value here, so the default alarm carries on at that
        // level.
        try { p.release(); } catch (Exception ignored) {}
        player = null;
        play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), cfg, true);
      });
    }

    // gentle rise
    if (cfg.optBoolean("rise", true)) rise();

    // vibration — repeating waveform with alarm usage.
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    // No delay, 800 ms on, 600 ms off, repeated from index 0.
    long[] pattern = {0, 800, 600};
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
      else
        vibrator.vibrate(pattern, 0);
    } catch (Exception ignored) {}

    // stop the alarm at Sunrise
    long sunrise = cfg.optLong("sunrise", 0);
    // A missing sunrise (0) or one already past gives wait ≤ 0, and no automatic stop is
    // scheduled.
    long wait = sunrise - System.currentTimeMillis();
    // stop() ends the service through stopService, so onDestroy does the cleanup.
    if (wait > 0) h.postDelayed(() -> stop(this), wait);
  }

  /**
   * Sets the player field as a side effect; on failure it releases the player and leaves the field
   * null.
   */
  private boolean play(Uri uri, JSONObject cfg, boolean loop) {
    if (uri == null) return false;
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
      player.setDataSource(this, uri);
      player.setLooping(loop);
      player.prepare();
      // The first play with rise on gives .05, and with rise off gives 1; a volume of .53 left by
      // a rise is kept.
      // don't overwrite a rise already in progress (the completion listener
      // calls play() again after the Athan ends); honor the gentle-rise
      // choice for the opening volume
      if (volume <= .05f) volume = cfg.optBoolean("rise", true) ? .05f : 1f;
      // Applied before start() so the first sound already has the right level and honors quiet.
      applyVolume();
      player.start();
      return true;
    } catch (Exception e) {
      try { if (player != null) player.release(); } catch (Exception ignored) {}
      player = null;
      return false;
    }
  }

  /**
   * Adds .08 every 5 s: .05 → .13 → .21 …, reaching 1 after 12 steps (about 60 s); it ends early
   * once the player is gone.
   */
  private void rise() {
    h.postDelayed(new Runnable() { @Override public void run() {
      if (player == null) return;
      volume = Math.min(1f, volume + .08f);
      applyVolume();
      if (volume < 1f) h.postDelayed(this, 5000);
    }}, 5000);
  }

  private void applyVolume() {
    if (player == null) return;
    // With quiet on, a volume of .53 plays at .08, while .05 stays at .05.
    float v = quiet ? Math.min(volume, .08f) : volume; // quiet caps the volume
    try { player.setVolume(v, v); } catch (Exception ignored) {}
  }

  private Notification ringNote(JSONObject cfg) {
    // CLEAR_TOP brings a running AlarmActivity to the front instead of stacking a new one.
    Intent screen = new Intent(this, AlarmActivity.class)
        .putExtra("mode", "ring")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // UPDATE_CURRENT refreshes the extras on the PendingIntent already registered under the same
    // request code.
    PendingIntent full = PendingIntent.getActivity(this, NOTE, screen,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Arabic text is the default unless ar is false.
    boolean ar = cfg.optBoolean("ar", true);
    return FajrAlarm.builder(this, CH)
        // composite headline: "صلاة الفجر · 6:06 AM" (prayer + wall-clock time)
        .setContentTitle(ar
            ? "🕌 صلاة الفجر · " + FajrAlarm.clock(this, System.currentTimeMillis())
            : "🕌 Fajr · alarm")
        .setContentText(ar ? "قوم اسكته" : "Get up to stop it")
        .setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOngoing(true)                     // can't swipe it away mid-alarm
        .setContentIntent(full)               // tap → AlarmActivity
        .setFullScreenIntent(full, true)      // fullscreen alarm screen
        .build();
  }

  // the at-Fajr vibration on the paired watch — NO sound (the ring is on the phone),
  // just a vibrating notification with snooze / awake actions.
  private Notification watchNote(JSONObject cfg) {
    boolean ar = cfg.optBoolean("ar", true);
    Notification.Builder b = FajrAlarm.builder(this, CH_WATCH)
        .setContentTitle(ar ? "⏰ الفجر" : "⏰ Fajr")
        .setContentText(ar ? "الشروق " + FajrAlarm.clock(this, cfg.optLong("sunrise", 0)) : "Sunrise soon")
        .setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
        .setGroup(CH_WATCH)
        .setAutoCancel(true);
    // The snooze label shows snoozeMin, default 5, e.g. "Snooze 5 min".
    if (FajrAlarm.canSnooze(this))
      b.addAction(FajrAlarm.action(this, FajrAlarm.SNOOZE,
          (ar ? "غفوة " : "Snooze ") + cfg.optInt("snoozeMin", 5) + (ar ? " د" : " min")));
    b.addAction(FajrAlarm.action(this, FajrAlarm.AWAKE,
        ar ? "صحيت ✓" : "I'm up ✓"));
    return b.build();
  }

  private void channels() {
    // Channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = FajrAlarm.nm(this);
    // Settings are applied only when the channel is first created, so later edits here do not
    // reach an existing channel.
    if (nm.getNotificationChannel(CH) == null) {
      NotificationChannel ch = new NotificationChannel(CH, "Fajr alarm · منبه الفجر", NotificationManager.IMPORTANCE_HIGH);
      ch.setBypassDnd(true);          // rings through Do Not Disturb
      ch.setSound(null, null);         // AlarmService plays the audio itself
      ch.enableVibration(false);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(ch);
    }
    // wrist vibration, also through Do Not Disturb
    if (nm.getNotificationChannel(CH_WATCH) == null) {
      NotificationChannel ch = new NotificationChannel(CH_WATCH, "Fajr alarm on the watch · المنبه على الساعة", NotificationManager.IMPORTANCE_HIGH);
      ch.setBypassDnd(true);
      ch.setSound(null, null);
      ch.enableVibration(true);
      // No delay, then three 1000 ms pulses separated by 500 ms gaps.
      ch.setVibrationPattern(new long[]{0, 1000, 500, 1000, 500, 1000});
      nm.createNotificationChannel(ch);
    }
  }

  /**
   * Started only, never bound.
   */
  @Override public IBinder onBind(Intent i) { return null; }

  @Override public void onDestroy() {
    live = null;
    // Removes pending rise steps and the sunrise stop so they cannot touch a released player.
    h.removeCallbacksAndMessages(null);
    try { if (player != null) { player.stop(); player.release(); } } catch (Exception ignored) {}
    player = null;
    try { if (vibrator != null) vibrator.cancel(); } catch (Exception ignored) {}
    // The timed lock may already have run out after 40 minutes, hence the isHeld check.
    try { if (wake != null && wake.isHeld()) wake.release(); } catch (Exception ignored) {}
    // drop the wrist notification along with the alarm
    FajrAlarm.nm(this).cancel(NOTE_WATCH);
    // Lets an open alarm screen react to the alarm ending.
    if (AlarmActivity.live != null) AlarmActivity.live.onAlarmStopped();
    super.onDestroy();
  }
}
