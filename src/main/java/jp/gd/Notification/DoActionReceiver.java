/*
 * Receives the alarm broadcasts that NotificationPlugin schedules and turns each into a status-bar
 * notification. It reads the infoText, tickerText and packageName extras, builds a pending intent
 * that reopens the Unity activity with those same extras, and posts the notification under id 0
 * after clearing all others. A null context, intent, extras bundle or infoText makes it return
 * without posting.
 */
package jp.gd.Notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class DoActionReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if ((context == null) || (intent == null)) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        
        String infoText   = extras.getString("infoText");
        String tickerText = extras.getString("tickerText");
        String packageName = extras.getString("packageName");
        
        Resources res = context.getResources();
        
        String tmpTitle = "";

        if (infoText != null) {
            Intent tmpIntent = new Intent();
            // Targets the Unity activity by class name; SINGLE_TOP reuses the instance already on
            // top instead of stacking a new one, and the copied extras reach it.
            tmpIntent.setClassName(context.getApplicationContext(), "com.unity3d.player.UnityPlayerNativeActivity");
            tmpIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            tmpIntent.putExtras(extras);
            tmpIntent.setAction("activity");
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one pending
            // intent whose extras are replaced by the latest ones.
            PendingIntent tmpPendingIntent = PendingIntent.getActivity(context, 0, tmpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Resource lookups need the app's package name; without it the title stays empty and
            // no small icon is set.
            if( res != null && packageName != null ) {
                tmpTitle = context.getString(res.getIdentifier("app_name","string", packageName));
            }
            
            NotificationCompat.Builder tmpBuilder = new NotificationCompat.Builder(context.getApplicationContext());
            tmpBuilder.setContentIntent(tmpPendingIntent);
            tmpBuilder.setTicker(tickerText);
            if( res != null && packageName != null ) {
                tmpBuilder.setSmallIcon(res.getIdentifier("notify", "drawable", packageName));
                tmpBuilder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier("app_icon", "drawable", packageName)));
            }
            tmpBuilder.setContentTitle(tmpTitle);
            tmpBuilder.setContentText(infoText);
            tmpBuilder.setWhen(System.currentTimeMillis());
            tmpBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            tmpBuilder.setAutoCancel(true);

            NotificationManager tmpManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clearing everything and then always posting id 0 leaves only the newest notification
            // visible.
            tmpManager.cancelAll();
            tmpManager.notify(0, tmpBuilder.build());
        }
    }
}
