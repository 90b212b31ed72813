package dorreren.me;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatMessage;

/**
 * A quotes B's message from its context menu; the field gets the quote
 * block (time, B's name, the quoted text), A's answer goes out under it, and B reads it. The quote
 * travels as text only: every text is a file row (the blank file prefix in ChatMessage), and only
 * text rows are quoted as a QuotedMessage (ChatFragment.quoteMessage), so no quoted_message is
 * sent and the answer is no quote row.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageQuoteTest {

    @Test
    public void anAnswerCarriesTheQuotedText() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        Host.sendText(Host.openChat(activity, ids[1]), "Lunch at noon?");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[0]);
        Host.awaitLive("the message", 20000, () -> Host.messages(chat).size() == 1);
        ChatMessage question = Host.messages(chat).get(0);
        Host.longPress(chat, question);
        Host.tapActionItem(activity, R.id.quote_msg);
        String quote = ">>" + new SimpleDateFormat("(dd-MM-yy HH:mm) ", Locale.ENGLISH).format(new Date(question.getTime()))
                + ": ben" + n + " :\n>>Lunch at noon?\n\n";
        assertEquals(quote, chat.msgText.getText().toString());
        // A types the answer under the quote block and taps Send.
        ChatMessage answer = Host.sendText(chat, quote + "Yes, see you there");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment own = Host.openChat(activity, ids[1]);
        Host.awaitLive("the answer", 20000, () -> Host.messages(own).size() == 2);
        assertEquals(answer.getServerId(), Host.messages(own).get(1).getServerId());
        assertEquals(quote + "Yes, see you there", Host.messages(own).get(1).getText());
    }
}
