/*
 * Checks paged loading of chat history. Ben sends 40 numbered messages; then ann opens the chat.
 * Ann's first view must hold fewer than 40 messages, ending with the newest. Scrolling up must
 * then bring in the rest in send order.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatMessage;

/**
 * A opens a chat that holds more history on the server than on the phone; scrolling up
 * brings the older messages from the server, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

    @Test
    public void scrollingUpLoadsOlderHistoryFromTheServer() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        List<String> sent = new ArrayList<>();
        // Forty messages are enough that the first page cannot hold them all, as the assertion
        // below requires.
        for (int i = 1; i <= 40; i++) {
            sent.add("message " + i);
            Host.sendText(chat, "message " + i);
        }
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment history = Host.openChat(activity, ids[0]);
        Host.awaitLive("the latest messages", 20000, () -> !Host.messages(history).isEmpty());
        int shown = Host.messages(history).size();
        assertTrue("only the latest page at first: " + shown, shown < 40);
        assertEquals("message 40", Host.messages(history).get(shown - 1).getText());
        // Each check scrolls the list up by 5000 px before counting, so repeated checks keep
        // pulling older pages until all 40 are present.
        Host.awaitLive("the older messages", 30000, () -> {
            history.chatList.scrollBy(0, -5000);
            return Host.messages(history).size() == 40;
        });
        List<String> texts = new ArrayList<>();
        for (ChatMessage m : Host.messages(history)) texts.add(m.getText());
        // Comparing whole lists checks the order and also rules out gaps or duplicates between
        // pages.
        assertEquals(sent, texts);
    }
}
