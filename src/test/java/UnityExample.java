/*
 * Acts out what a Unity script does with the notification and permission plug-ins under
 * Robolectric, with UnityPlayer.currentActivity as the host and a printed line after each step.
 * The notification part schedules a one-shot alarm and a repeating alarm. It fires each alarm by
 * hand, idles the main looper so the broadcast is handled, and lists the posted notifications
 * before cancelling everything. The permission part then opens a dialog, presses OK, requests a
 * permission and drives the started OverrideUnityActivity to its result. The host activity must be
 * set up first because every plug-in call reads currentActivity.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elvario.PermissionController.OverrideUnityActivity;
import com.elvario.PermissionController.PermissionController;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import jp.gd.Notification.NotificationPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: does what a Unity script does with the plug-ins, with the Unity stand-in activity
 * from stubs/ as the caller, and prints each step. Run with: mvn -B -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        // setup() runs onCreate, which assigns UnityPlayer.currentActivity; every plug-in call
        // below depends on that assignment.
        Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
        Activity unity = UnityPlayer.currentActivity;
        // The shadow records alarms instead of handing them to the system, so the loop below can
        // list them and fire each one itself.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager manager = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationPlugin.Initialize(unity);
        NotificationPlugin.Play("Your stamina is full", "Stamina full", 60000);
        // Going by the argument order checked in the plug-in test, this repeats every 86400000 ms
        // and first fires 3600000 ms from now.
        NotificationPlugin.RepeatPlay("Daily bonus is ready", "Daily bonus", 86400000, 3600000);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm fires, repeating every " + alarm.interval + " ms");
            alarms.fireAlarm(alarm);
            // fireAlarm only queues the alarm's broadcast on the main looper; without idling,
            // nothing would be posted before the listing.
            ShadowLooper.idleMainLooper();
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                System.out.println("  posted: title=" + n.extras.getString(Notification.EXTRA_TITLE)
                        + ", text=" + n.extras.getString(Notification.EXTRA_TEXT) + ", ticker=" + n.tickerText);
            }
        }
        // Cancele removes every alarm the plug-in set, so the count printed below should be 0.
        NotificationPlugin.Cancele();
        System.out.println("after Cancele, alarms set: " + alarms.getScheduledAlarms().size());

        PermissionController.openDialog("Notice", "Welcome back");
        System.out.println("openDialog, getDialogState: " + PermissionController.getDialogState());
        // The click's effect is only visible once the looper is idled, so the state is read after
        // idleMainLooper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("OK pressed, getDialogState: " + PermissionController.getDialogState());

        String camera = Manifest.permission.CAMERA;
        // A fresh Robolectric app holds no runtime grants, so this prints false and the request
        // below takes the dialog path.
        System.out.println("hasPermission(CAMERA): " + PermissionController.hasPermission(camera));
        PermissionController.requestPermission(camera, "Camera", "The camera takes your profile photo.");
        System.out.println("requestPermission, getState: " + PermissionController.getState());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric records the start instead of launching it, so the activity is built here
        // from that intent, which carries the PERMISSION_NAME extra its onCreate reads.
        Intent started = shadowOf(unity).getNextStartedActivity();
        OverrideUnityActivity asking = Robolectric.buildActivity(OverrideUnityActivity.class, started).setup().get();
        PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        System.out.println("OK pressed, Android asks for " + request.requestedPermissions[0]
                + ", getState: " + PermissionController.getState());
        // The grant is recorded before the callback because the callback ignores grantResults and
        // only sets the state to 1; hasPermission then reads the real grant.
        shadowOf(asking.getApplication()).grantPermissions(camera);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        System.out.println("user allowed, getState: " + PermissionController.getState()
                + ", hasPermission(CAMERA): " + PermissionController.hasPermission(camera));
    }
}
