/*
 * Handles app broadcasts. Each of three reminder actions posts a notification whose text is looked
 * up in PZLang by a fixed key. The VPN check action is passed on to NthbeVpnService with the same
 * action string. Broadcasts with no intent or no action are ignored.
 */
package com.evvivo.nthbe.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calrito.lib.util.ImageUtils;
import com.evvivo.nthbe.android.R;
import com.evvivo.nthbe.android.application.NthbeDataManager;
import com.evvivo.nthbe.android.constant.PZLang;
import com.evvivo.nthbe.android.core.NthbeVpnService;
import com.evvivo.nthbe.android.core.log.PZLogger;
import com.evvivo.nthbe.android.modules.connect.activity.PZConnectActivity;

/**
 * Shows reminder notifications and forwards VPN check broadcasts to the VPN service.
 */
public class PZDataReceiver extends BroadcastReceiver {

    private void notification(Context context, String message) {
        String title = "Nthbe";
        Intent resultIntent = new Intent(context, PZConnectActivity.class);
        // Tapping the notification opens the connect screen.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bitmap bitmap;
        Drawable drawable = context.getResources().getDrawable(R.mipmap.ic_launcher);
        bitmap = ImageUtils.drawableToBitmap(drawable);

        // The notification id is the current time modulo 100000, so a later reminder usually gets
        // a new id and appears beside earlier ones. For example, a time of 1234567 gives id 34567.
        int requestID = (int) ((NthbeDataManager.getCurrentTime())%100000);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT means every reminder shares one PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0,resultIntent,flags);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "nthbe_reminders";
        // Notification channels exist only from Android O, and a notification posted there must
        // name one. Creating the same channel id again on each call is allowed and does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // On Android O and later the channel's importance decides how the notification behaves. On
        // older versions the priority, vibration and sound set here do.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[]{2000,2000,0})
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentText(message);

        notificationManager.notify(requestID, builder.build());

        PZLogger.info("PZDataReceiver notification message=%s",message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this check, the action comparisons below would throw on a missing intent or
        // action.
        if((intent == null) || (intent.getAction() == null)) return;

        PZLogger.info("PZDataReceiver onReceive action: %s", intent.getAction());
        if (intent.getAction().equals("com.evvivo.nthbe.android.notify.last2Day")) {
            notification(context, PZLang.forKey("NOTI_LAST2DAY"));
        } else if (intent.getAction().equals("com.evvivo.nthbe.android.notify.lastDay18")) {
            notification(context, PZLang.forKey("NOTI_LASTDAY18"));
        } else if (intent.getAction().equals("com.evvivo.nthbe.android.notify.lastDayTen")) {
            notification(context, PZLang.forKey("NOTI_LASTDAY"));
        } else if (intent.getAction().equals("com.evvivo.nthbe.android.notify.vpncheck")) {
            // goto vpn service
            Intent vpnServiceIntent = new Intent(context, NthbeVpnService.class);
            // The service is started with the check action so it knows why it was started.
            vpnServiceIntent.setAction("com.evvivo.nthbe.android.notify.vpncheck");
            context.startService(vpnServiceIntent);

        }
    }
}
