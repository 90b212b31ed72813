package dorreren.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Text typed in a chat and left unsent is saved with the chat and is back in the
 * field when the chat is opened again, after logging out and in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDraftTest {

    @Test
    public void anUnsentTextWaitsInTheChat() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        chat.msgText.setText("Half a thought");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment again = Host.openChat(activity, ids[1]);
        assertEquals("Half a thought", again.msgText.getText().toString());
    }
}
