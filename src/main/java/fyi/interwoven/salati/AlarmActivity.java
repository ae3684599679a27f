/*
 * The full-screen alarm and wake-check screen, opened by AlarmService's ring notification
 * (mode=ring) and by FajrAlarm.check (mode=check). Its buttons call the same FajrAlarm steps as
 * the notification actions, in the same wording, so either way of answering counts.
 */
package fyi.interwoven.salati;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;

public class AlarmActivity extends Activity {
  /** This screen while it exists, so AlarmService.onDestroy can close it. */
  static AlarmActivity live;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    live = this;
    setContentView(R.layout.activity_alarm);
    JSONObject cfg = FajrAlarm.cfg(this);
    boolean ar = cfg.optBoolean("ar", true);
    TextView title = findViewById(R.id.title);
    Button up = findViewById(R.id.up), snooze = findViewById(R.id.snooze);
    CheckBox quiet = findViewById(R.id.quiet);
    if ("check".equals(getIntent().getStringExtra("mode"))) {
      title.setText(ar ? "\uD83C\uDF05 صاحي؟" : "\uD83C\uDF05 Awake?");
      up.setText(ar ? "أيوه صاحي" : "Yes, I'm up");
      up.setOnClickListener(v -> { FajrAlarm.checkOk(this); finish(); });
      snooze.setVisibility(View.GONE);
      quiet.setVisibility(View.GONE);
      return;
    }
    title.setText(ar ? "🕌 صلاة الفجر · " + FajrAlarm.clock(this, System.currentTimeMillis())
                     : "🕌 Fajr · alarm");
    up.setText(ar ? "صحيت ✓" : "I'm up ✓");
    // Each answer stops the alarm; the screen closes too in case none was running.
    up.setOnClickListener(v -> { FajrAlarm.awake(this); finish(); });
    snooze.setText((ar ? "غفوة " : "Snooze ") + cfg.optInt("snoozeMin", 5) + (ar ? " د" : " min"));
    snooze.setVisibility(FajrAlarm.canSnooze(this) ? View.VISIBLE : View.GONE);
    snooze.setOnClickListener(v -> { FajrAlarm.snooze(this); finish(); });
    quiet.setText(ar ? "بهدوء" : "Quiet");
    quiet.setOnCheckedChangeListener((v, on) -> AlarmService.setQuiet(on));
  }

  /** The alarm ended (sunrise, snooze, an action on the watch, cancel): nothing left to answer. */
  void onAlarmStopped() { finish(); }

  @Override protected void onDestroy() {
    if (live == this) live = null;
    super.onDestroy();
  }
}
