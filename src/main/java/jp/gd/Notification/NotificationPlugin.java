/*
 * Schedules one-shot or repeating alarms that broadcast to DoActionReceiver, and cancels them in
 * bulk. Initialize must run first: it stores the activity and its AlarmManager and restores the
 * request-code counter from shared preferences. Each Play or RepeatPlay uses the counter as the
 * pending intent's request code, then increments and saves it, so every alarm gets its own pending
 * intent. Cancele walks codes 0 up to the counter, cancels each pending intent that still exists
 * along with its alarm, and resets the counter to 0.
 */
package jp.gd.Notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.Calendar;

public class NotificationPlugin extends Activity {
    private static AlarmManager f_alarmManager = null;
    private static Activity f_activity = null;
    /**
     * Next unused request code, which is also the number of alarms scheduled since the last
     * Cancele.
     */
    private static int f_requestCode = 0;

    public static void Initialize(Activity activity) {
        f_activity = activity;
        f_alarmManager = (AlarmManager) f_activity.getSystemService(ALARM_SERVICE);
        // Restores the counter so alarms scheduled before the process restarted still fall inside
        // Cancele's range.
        f_requestCode = f_activity.getSharedPreferences("NotificationPlugin", MODE_PRIVATE).getInt("requestCode", 0);
    }

    // Keeps f_requestCode across process restarts, so that Cancele still reaches earlier alarms.
    private static void saveRequestCode() {
        // commit writes synchronously, so the saved value is on disk before the alarm is set.
        f_activity.getSharedPreferences("NotificationPlugin", MODE_PRIVATE).edit().putInt("requestCode", f_requestCode).commit();
    }

    public static void Play(String infoText,
                            String tickerText) {

        Play(infoText, tickerText, 0);
    }

    public static void Play(String infoText,
                            String tickerText,
                            long delta) {
        Calendar cal = Calendar.getInstance();
        // delta is in milliseconds from now; 0 fires at once and 60000 fires one minute later.
        cal.setTimeInMillis(System.currentTimeMillis() + delta);

        Intent intent = new Intent(f_activity, DoActionReceiver.class);
        intent.putExtra("infoText",  infoText);
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("packageName", f_activity.getPackageName());
        // Intents that differ only in extras count as equal for pending intents, so a distinct
        // request code is what keeps this alarm from overwriting an earlier one.
        PendingIntent sender
            = PendingIntent.getBroadcast(f_activity,
                                         f_requestCode,
                                         intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT);
        f_requestCode++;
        saveRequestCode();

        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        f_alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    }

    public static void RepeatPlay(String infoText,
                                  String tickerText,
                                  long interval) {

        RepeatPlay(infoText, tickerText, interval, 0);
    }

    public static void RepeatPlay(String infoText,
                                  String tickerText,
                                  long interval,
                                  long delta) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() + delta);

        Intent intent = new Intent(f_activity, DoActionReceiver.class);
        intent.putExtra("infoText",  infoText);
        intent.putExtra("tickerText", tickerText);
        intent.putExtra("packageName", f_activity.getPackageName());
        PendingIntent sender
            = PendingIntent.getBroadcast(f_activity,
                                         f_requestCode,
                                         intent,
                                         PendingIntent.FLAG_UPDATE_CURRENT);
        f_requestCode++;
        saveRequestCode();

        // First fires at now plus delta, then every interval milliseconds until cancelled.
        f_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), interval, sender);
    }

    public static void Cancele() {
        for (int i = 0; i < f_requestCode; ++i) {
            Intent intent = new Intent(f_activity, DoActionReceiver.class);
            // FLAG_NO_CREATE returns null when no pending intent exists for code i, so gaps are
            // skipped; extras are ignored in matching, so this bare intent finds alarms scheduled
            // with text.
            PendingIntent tmpPendingIntent = PendingIntent.getBroadcast(f_activity, i, intent, PendingIntent.FLAG_NO_CREATE);
            if (tmpPendingIntent != null) {
                tmpPendingIntent.cancel();
                f_alarmManager.cancel(tmpPendingIntent);
            }
        }

        // After cancelling, codes start again from 0 for the next scheduled alarm.
        f_requestCode = 0;
        saveRequestCode();
    }
}
