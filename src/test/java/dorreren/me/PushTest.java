/*
 * Signs up, adds a chat, grants the notification permission and stops the activity, then hands a
 * RemoteMessage straight to a MyFirebaseMessagingService set up by Robolectric. The content intent
 * of the posted notification is taken out and delivered back to the same activity through
 * newIntent, restart and resume. That is the path a tap takes while the app is still alive in the
 * background.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;

import dorreren.me.db.Chat;
import dorreren.me.fcm.MyFirebaseMessagingService;

/**
 * A push for a chat while the app is in the background is shown as a notification;
 * tapping it opens that chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushShowsANotificationThatOpensTheChat() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "paul" + System.nanoTime() % 100000, "secret-pass-1");
        Chat chat = Host.addOwnChat();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The activity is stopped before the push, because a push while the app is in front posts
        // nothing.
        controller.pause().stop();

        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("fcm").addData("message", "1 new message")
                .addData("userid", Integer.toString(ChatService.getInstance().getUserId()))
                .addData("fromid", Integer.toString(chat.getChatId())).build());
        // One second passes so the message's handling can post its notification before it is
        // counted.
        Host.pass(1000);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The title must be the app name, and the text must be the push's message unchanged.
        assertEquals("Dorreren", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1 new message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap goes to the same activity instance, so the checks below read the activity that
        // received it.
        controller.newIntent(tap).restart().resume();
        Host.await("the chat screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        assertEquals(chat.getChatId(), activity.getChatFragment().getChat().getChatId());
    }
}
