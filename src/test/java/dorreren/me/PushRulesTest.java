/*
 * Each rule is tried through push, which hands a RemoteMessage to a service set up once in the
 * test and lets a second pass before the posted notifications are counted. The checks share state
 * and run in order: the activity is in front only for the first push and stopped for the rest, and
 * the chat is muted and unmuted around the third. No earlier push posts anything, so the single
 * notification counted after the receiver's broadcast is that broadcast's own.
 */
package dorreren.me;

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
import org.robolectric.android.controller.ActivityController;

import dorreren.me.db.Chat;
import dorreren.me.fcm.MyFirebaseMessagingService;

/**
 * The rules that pushes rest on: no notification while the app is in front, for another account or
 * for a muted chat; a count of 0 takes the shown one away; the phone's push broadcasts (a token,
 * a message) are handled like FCM's.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    /**
     * Set in the test before the first call to push, which reads it.
     */
    private MyFirebaseMessagingService fcm;

    @Test
    public void notificationsFollowTheRules() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "mona" + System.nanoTime() % 100000, "secret-pass-1");
        Chat chat = Host.addOwnChat();
        int me = ChatService.getInstance().getUserId();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        fcm = Robolectric.setupService(MyFirebaseMessagingService.class);

        // The phone's token broadcast registers the token with the server.
        activity.sendBroadcast(new Intent("token").putExtra("token", "phone-token-1"));
        // The default of false means this passes only once the flag has been stored as true.
        Host.await("the token confirmed", 20000,
                () -> AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_TOKEN_SENT, false));

        push("1 new message", me, chat.getChatId());
        assertEquals("shown while the app is in front", 0, shadowOf(nm).getAllNotifications().size());

        controller.pause().stop();
        // me + 1 is a user id other than the signed-in one.
        push("1 new message", me + 1, chat.getChatId());
        assertEquals("shown for another account", 0, shadowOf(nm).getAllNotifications().size());

        ChatService.getInstance().muteChat(chat.getChatId(), true);
        // The wait lasts until the contact list's copy of the chat reports muted, so the push
        // below meets the muted state.
        Host.await("the chat muted", 20000, () -> ChatService.getContactListAdapter().getChatById(chat.getChatId()).isMuted());
        push("1 new message", me, chat.getChatId());
        assertEquals("shown for a muted chat", 0, shadowOf(nm).getAllNotifications().size());
        ChatService.getInstance().muteChat(chat.getChatId(), false);
        // Unmuting is awaited too, so the broadcast below is not held back by the mute.
        Host.await("the chat unmuted", 20000, () -> !ChatService.getContactListAdapter().getChatById(chat.getChatId()).isMuted());

        // A message from the phone's push broadcast, explicit to the receiver.
        activity.sendBroadcast(new Intent().setClassName(activity, "dorreren.me.fcm.PushReceiver")
                .putExtra("message", "2 new messages").putExtra("userid", me).putExtra("fromid", chat.getChatId()));
        // One second passes so the receiver's handling runs before the notifications are counted.
        Host.pass(1000);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("2 new messages", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent saved in the notification must carry the chat's id under USER_ID_EXTRA;
        // the default of -1 makes a missing extra fail the check.
        assertEquals(chat.getChatId(), shadowOf(shown.contentIntent).getSavedIntent()
                .getIntExtra(MyFirebaseMessagingService.USER_ID_EXTRA, -1));

        push("0 new messages", me, chat.getChatId());
        // A push whose text gives a count of 0 must remove the one notification shown above.
        assertTrue("not taken away at 0", shadowOf(nm).getAllNotifications().isEmpty());
    }

    /**
     * Builds the message with the fields message, userid and fromid, the ids as decimal strings,
     * and lets a second pass so the message's handling can run before the caller counts.
     */
    private void push(String message, int userId, int chatId) {
        fcm.onMessageReceived(new RemoteMessage.Builder("fcm").addData("message", message)
                .addData("userid", Integer.toString(userId)).addData("fromid", Integer.toString(chatId)).build());
        Host.pass(1000);
    }
}
