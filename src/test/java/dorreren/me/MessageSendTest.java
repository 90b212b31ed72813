/*
 * Sends one text from one user to the other and checks both sides. The sender's input field is
 * emptied, and the receiver, logged in later, first sees an unread count of one for that chat. In
 * the chat, the receiver then sees the one message with the same text, server id and contact,
 * marked as not sent by them.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatMessage;

/**
 * B types a text in the chat with A and taps Send; A logs in later, sees the chat's unread
 * counter and, in the chat, the message decrypted from B.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSendTest {

    @Test
    public void aTextSentByBReachesA() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        ChatMessage sent = Host.sendText(chat, "Hello Ann, how are you?");
        // The input field is expected to be emptied once the message has gone out.
        assertEquals("", chat.msgText.getText().toString());
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        // Waiting on the adapter's chat entry first lets the count arrive; the TextView is then
        // read in its displayed form, "1".
        Host.await("the unread counter", 20000, () -> ChatService.getContactListAdapter().getChatByUserId(ids[0]).getUnreadMessages() == 1);
        TextView counter = activity.findViewById(R.id.unreadCounter);
        assertEquals("1", counter.getText().toString());
        ChatFragment received = Host.openChat(activity, ids[0]);
        Host.awaitLive("the message", 20000, () -> !Host.messages(received).isEmpty());
        List<ChatMessage> messages = Host.messages(received);
        assertEquals(1, messages.size());
        ChatMessage message = messages.get(0);
        assertEquals("Hello Ann, how are you?", message.getText());
        // The same server id ties the received row to the sent one, beyond matching text.
        assertEquals(sent.getServerId(), message.getServerId());
        assertEquals(ids[0], (int) message.getChatContactId());
        assertFalse(message.fromMe());
    }
}
