/*
 * Builds an account and a chat with a first MainActivity, then destroys that activity and stops
 * the server so that the app's WebSocket is lost. Once the app reports offline, the server starts
 * again and a new MainActivity is launched from an intent shaped like a notification tap. The
 * connection therefore has to be made again from scratch behind the launch.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dorreren.me.db.Chat;
import dorreren.me.fcm.MyFirebaseMessagingService;

/**
 * MainActivity started from a notification's tap, with no activity left and the connection
 * lost meanwhile: the app connects, authorizes, loads the contact list and opens the push's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PushLaunchTest {

    @Test
    public void launchFromANotificationOpensItsChat() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(first.get(), "lena" + System.nanoTime() % 100000, "secret-pass-1");
        Chat chat = Host.addOwnChat();
        first.pause().stop().destroy();
        Host.stopServer();
        Host.await("the app offline", 20000, () -> !ChatService.getInstance().isWebSocketOnline());
        Host.startServer();

        // USER_ID_EXTRA carries the chat's id, the same value the last assertion compares with the
        // open chat; TIME_EXTRA is simply 1L.
        Intent tap = new Intent(first.get(), MainActivity.class)
                .putExtra(MyFirebaseMessagingService.USER_ID_EXTRA, chat.getChatId())
                .putExtra(MyFirebaseMessagingService.TIME_EXTRA, 1L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Two seconds are let pass before the wait for the chat screen starts.
        Host.pass(2000);
        Host.await("the chat screen", 20000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        assertEquals(chat.getChatId(), activity.getChatFragment().getChat().getChatId());
    }
}
