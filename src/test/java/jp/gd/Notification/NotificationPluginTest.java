/*
 * Tests NotificationPlugin's alarm scheduling and the notifications that DoActionReceiver posts
 * under Robolectric. @Before sets up the host, initializes the plug-in with it and calls Cancele,
 * so each test starts with no plug-in alarms and with request codes counting from 0. The tests
 * fire alarms and inspect the notification and its tap intent. They also check a repeating alarm's
 * interval and start, and cancelling across a simulated restart. Finally, the receiver must post
 * nothing when fields are missing.
 */
package jp.gd.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationPluginTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        context = UnityPlayer.currentActivity;
        NotificationPlugin.Initialize(UnityPlayer.currentActivity);
        NotificationPlugin.Cancele();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playSetsOneAlarmEachAndTheLatestFiringIsTheOneNotification() {
        // The plug-in reads the clock itself, so each trigger time is bounded by readings taken
        // before and after; for a 60000 ms delay it must fall between before+60000 and the later
        // reading plus 60000.
        long before = System.currentTimeMillis();
        // The two-argument Play fires at the current time, as the bound on the earlier alarm
        // asserts below.
        NotificationPlugin.Play("first", "tick 1");
        NotificationPlugin.Play("second", "tick 2", 60000);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // ScheduledAlarm orders by trigger time, so index 0 is the immediate alarm and index 1 the
        // delayed one.
        Collections.sort(scheduled);
        ScheduledAlarm now = scheduled.get(0);
        ScheduledAlarm later = scheduled.get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, later.type);
        assertTrue(now.triggerAtTime >= before && now.triggerAtTime <= System.currentTimeMillis());
        assertTrue(later.triggerAtTime >= before + 60000 && later.triggerAtTime <= System.currentTimeMillis() + 60000);

        // Both alarms fire, yet only one notification remains, carrying the second call's text, so
        // the later posting replaces the earlier one.
        alarms.fireAlarm(now);
        alarms.fireAlarm(later);
        shadowOf(context.getMainLooper()).idle();

        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        // The title is always "Unity Plugins"; the first Play argument becomes the text and the
        // second the ticker.
        assertEquals("Unity Plugins", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("tick 2", n.tickerText);
        // The small icon is looked up by name as drawable "notify" in the app's own package.
        assertEquals(context.getResources().getIdentifier("notify", "drawable", context.getPackageName()),
                n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, n.defaults);

        // contentIntent is a PendingIntent, and the shadow exposes the Intent inside it. A tap
        // reopens the Unity activity with the single-top flag, so a running instance is reused,
        // and it carries the text as the "infoText" extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerNativeActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("activity", tap.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.getFlags());
        assertEquals("second", tap.getStringExtra("infoText"));
    }

    @Test
    public void repeatPlaySetsARepeatingAlarmFromNowPlusDelta() {
        long before = System.currentTimeMillis();
        // The arguments run interval then delay: a repeat every 3600000 ms, with the first firing
        // 5000 ms from now.
        NotificationPlugin.RepeatPlay("daily", "tick", 3600000, 5000);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(3600000, alarm.interval);
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000);
    }

    @Test
    public void canceleRemovesEveryAlarmEvenAfterARestartAndRestartsRequestCodes() throws Exception {
        NotificationPlugin.Play("a", "a", 1000);
        Field code = NotificationPlugin.class.getDeclaredField("f_requestCode");
        code.setAccessible(true);
        // Resetting the private static counter mimics a new process: codes start over at 0 while
        // the earlier alarm stays set.
        code.setInt(null, 0); // a new process, where Unity initializes again
        NotificationPlugin.Initialize(UnityPlayer.currentActivity);
        NotificationPlugin.RepeatPlay("b", "b", 60000);
        // Both alarms stay set after the reset, one from before it and one after.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The alarm set before the reset must go too, so Cancele cannot rely only on the current
        // counter value.
        NotificationPlugin.Cancele();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        NotificationPlugin.Play("c", "c", 1000);
        // The next Play uses request code 0, showing that Cancele restarted the counter.
        assertEquals(0, shadowOf(alarms.getNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void broadcastWithoutInfoTextOrExtrasPostsNothing() {
        // The first broadcast has a ticker and a package but no infoText, and the second has no
        // extras at all; the receiver must post nothing for either.
        Bundle noInfo = new Bundle();
        noInfo.putString("tickerText", "tick");
        noInfo.putString("packageName", context.getPackageName());
        new DoActionReceiver().onReceive(context, new Intent().putExtras(noInfo));
        new DoActionReceiver().onReceive(context, new Intent());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
