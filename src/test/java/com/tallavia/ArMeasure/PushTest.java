/*
 * Feeds RemoteMessages straight into CustomFirebaseMessagingService.onMessageReceived and reads
 * back the notifications the shadow NotificationManager recorded. The data keys supply the title,
 * the message, an action, and emoji given as hex code points placed before or after the title or
 * message. The notification's content intent opens ArActivity, and the first test launches it to
 * check that the update action reaches the store page.
 */
package com.tallavia.ArMeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private List<Notification> receive(RemoteMessage.Builder message) {
        // setupService creates the service and runs onCreate before the message is handed over, as
        // happens for a delivered message.
        Robolectric.setupService(CustomFirebaseMessagingService.class).onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheStorePage() {
        Notification notification = receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New").addData("message", "Update now").addData("action", "update")
                .addData("emoji", "0x1F4CF").addData("emoji_title_first_0", "0x2728")
                .addData("emoji_title_last_1", "plain").addData("emoji_message_first_1", "0x1F44D")).get(0);
        assertEquals("channel_notification", notification.getChannelId());
        // The title gains the emoji_title_first_0 code point in front and the "emoji" code point
        // at the end, each turned into its UTF-16 characters; the non-hex emoji_title_last_1 value
        // leaves no trace.
        assertEquals("\u2728New\uD83D\uDCCF", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("\uD83D\uDC4DUpdate now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent names ArActivity explicitly; launching the activity with that intent
        // carries the action through to the store link.
        assertEquals(ArActivity.class.getName(), tap.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ArActivity activity = Robolectric.buildActivity(ArActivity.class, tap).setup().get();
        // The store page opens only after the topic subscription, in the same try, went through
        // the real FirebaseMessaging.
        assertEquals("market://details?id=com.tallavia.ArMeasure", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void malformedEmojiDropsTheNotification() {
        // A non-hex value under "emoji" makes the service post no notification at all.
        assertTrue(receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "New").addData("message", "Update now").addData("emoji", "0xZZ")).isEmpty());
    }
}
