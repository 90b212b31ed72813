/*
 * Signs up, opens the chat with yourself and then stops the server, so the message is written
 * while ChatService reports offline. The message must still be UNSENT after a second of Host time.
 * After the server is started again, the test waits until ChatDB holds no unsent messages. It then
 * looks the message up by its client id and expects a server id and a state other than UNSENT.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;

/**
 * A message written while the app is offline stays unsent, and is sent once the app is
 * online again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundResendTest {

    @Test
    public void messageWrittenOfflineIsSentWhenOnline() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "ugo" + System.nanoTime() % 100000, "secret-pass-1");
        Chat chat = Host.addOwnChat();
        Host.openChat(activity, chat);

        // Stopping the server is what takes the app offline, and the wait makes sure ChatService
        // has seen it before the send.
        Host.stopServer();
        Host.await("the app offline", 20000, () -> !ChatService.getInstance().isOnline());
        EditText text = activity.findViewById(R.id.msgText);
        text.setText("written offline");
        activity.findViewById(R.id.sendMsgBtn).performClick();
        ChatListAdapter messages = activity.getChatFragment().getAdapter();
        Host.awaitRunning("the message in the chat", 5000, () -> messages.getItemCount() > 0);
        ChatMessage message = messages.getMessageByIndex(messages.getItemCount() - 1);
        // A second passes, so the message would have left if a send were attempted; it must still
        // be UNSENT.
        Host.pass(1000);
        assertEquals(MessageState.UNSENT, message.getState());

        Host.startServer();
        Host.pass(2000);
        Host.awaitRunning("the message sent", 20000,
                () -> ChatDB.getInstance(activity).getAllUnsentMsgs().isEmpty());
        // The client id stays the same from the offline write to the send, while the server id
        // checked below only appears after the send.
        ChatMessage sent = activity.getChatFragment().getAdapter().getMessageByClientId(message.getId());
        assertNotEquals(MessageState.UNSENT, sent.getState());
        assertNotNull(sent.getServerId());
    }
}
