/*
 * Checks that deleting a message through the long-press menu removes it from the sender's chat
 * and, once the recipient logs back in, from the recipient's as well. One app plays both users by
 * logging out and in; ids[1] is the chat ben opens and ids[0] the one ann opens.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatMessage;

/**
 * B deletes one of two messages A already has, with the context menu's Delete; the message
 * goes from B's chat, and from A's when A next logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDeleteTest {

    @Test
    public void aDeletedMessageGoesOnBothSides() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        Host.sendText(chat, "keep this");
        Host.sendText(chat, "delete this");
        Host.leaveChatAndLogOut(activity);
        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment before = Host.openChat(activity, ids[0]);
        // Ann's two messages are awaited before the deletion, so her later count of one shows a
        // removal and not a message that never arrived.
        Host.awaitLive("both messages", 20000, () -> Host.messages(before).size() == 2);
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment own = Host.openChat(activity, ids[1]);
        Host.awaitLive("both messages", 20000, () -> Host.messages(own).size() == 2);
        // Index 1 is "delete this", the second one sent; the assert after the removal confirms
        // that the other message stayed.
        Host.longPress(own, Host.messages(own).get(1));
        Host.tapActionItem(activity, R.id.delete_msg);
        Host.awaitLive("the message gone", 5000, () -> Host.messages(own).size() == 1);
        assertEquals("keep this", Host.messages(own).get(0).getText());
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment after = Host.openChat(activity, ids[0]);
        // Ann's count drops from two to one only when the deletion reaches her side after this
        // login.
        Host.awaitLive("the deletion", 20000, () -> Host.messages(after).size() == 1);
        List<ChatMessage> messages = Host.messages(after);
        assertEquals("keep this", messages.get(0).getText());
    }
}
