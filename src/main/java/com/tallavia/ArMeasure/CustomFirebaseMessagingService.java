/*
 * Turns each incoming Firebase data message into one system notification that opens ArActivity
 * when tapped. The title, message and action come from the data map. Up to eight optional hex code
 * points are turned into characters and placed around the title and message. The action travels to
 * the activity as an intent extra. On Android O and later the channel is created before the
 * notification is posted.
 */
package com.tallavia.ArMeasure;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Everything runs inside one catch-all, so any failure, such as a malformed hex value,
        // ends the handler before notify and before the log event, and nothing is shown.
        try {
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String action = remoteMessage.getData().get("action");

            // Slot order matters: slots 3 to 5 go before the title, 0 to 2 after it, and 6 to 7
            // before the message text.
            String[] code_emoji = {remoteMessage.getData().get("emoji"),
                    remoteMessage.getData().get("emoji_title_last_1"),
                    remoteMessage.getData().get("emoji_title_last_2"),
                    remoteMessage.getData().get("emoji_title_first_0"),
                    remoteMessage.getData().get("emoji_title_first_1"),
                    remoteMessage.getData().get("emoji_title_first_2"),
                    remoteMessage.getData().get("emoji_message_first_0"),
                    remoteMessage.getData().get("emoji_message_first_1")};
            for (int i = 0; i < code_emoji.length; i++) {
                // Only values starting with "0x" are decoded; anything else, including a missing
                // key, becomes an empty string and adds nothing. For example, "0x41" decodes to 65
                // and becomes "A", and code points above 0xFFFF give a two-char surrogate pair.
                if (code_emoji[i] != null && code_emoji[i].matches("0x.*")) {
                    code_emoji[i] = new String(Character.toChars(Integer.decode(code_emoji[i])));
                } else {
                    code_emoji[i] = "";
                }
            }

            // インテント生成
            Intent intent = new Intent(this, ArActivity.class);
            intent.putExtra("action", action);
            intent.putExtra("from", "notification");
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // FLAG_CANCEL_CURRENT with the fixed request code 0 replaces any earlier pending
            // intent, so a tap carries the newest action extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_notification")
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVibrate(new long[]{0, 200, 100, 200})
                    .setAutoCancel(true).setColor(Color.RED).setSmallIcon(R.drawable.ic_system_update_white_24dp)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setContentTitle(code_emoji[3] + code_emoji[4] + code_emoji[5] + title + code_emoji[0] + code_emoji[1] + code_emoji[2])
                    .setContentText(code_emoji[6] + code_emoji[7] + message).setContentIntent(pendingIntent);


            NotificationManager remoteNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from O on, and the builder's channel id must match this one; on
            // those versions the channel's settings govern instead of the builder's sound and
            // vibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.notification);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                // 通知チャネルの生成
                NotificationChannel mChannel = new NotificationChannel("channel_notification", name, importance);

                mChannel.setShowBadge(true);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mChannel.enableVibration(true);

                // Android 通知チャネルの作成
                remoteNotificationManager.createNotificationChannel(mChannel);
            }

            // 通知の生成
            remoteNotificationManager.notify(0, notificationBuilder.build());
            ((App) this.getApplication()).logEvent("notification", "action", "receive");

        } catch (Throwable e) {

        }
    }
}
