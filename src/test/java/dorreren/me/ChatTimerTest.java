/*
 * Tests the self-destruct timer across both accounts. Ben picks the second entry in the timer
 * dialog, which produces an outgoing event row, and then sends a message that carries a 5-second
 * lifetime. Ann receives the event and the message, and the message disappears about 5 seconds
 * after being shown. Ben, logging back in, then sees only the event. texts flattens a row's views
 * into one string, used both for the assertion and for its failure message.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dorreren.me.db.ChatMessage;

/**
 * B sets the chat's self-destruct timer to 5 seconds from the timer dialog; the chat shows
 * the change, B's next message carries it, A's copy goes 5 seconds after A has read it, and B's
 * when B comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTimerTest {

    @Test
    public void aMessageGoesFiveSecondsAfterItIsRead() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        Host.tapMenuItem(activity, R.id.timer);
        Host.await("the timer dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView timers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks that entry 1 is "5 seconds" before clicking it, so that the click picks 5
        // seconds.
        assertEquals("5 seconds", ((TextView) timers.getChildAt(1)).getText().toString());
        timers.performItemClick(timers.getChildAt(1), 1, 1);
        // The timer change itself is the first message in the chat, of type EVENT_OUT.
        Host.awaitLive("the timer event", 20000, () -> !Host.messages(chat).isEmpty()
                && Host.messages(chat).get(0).getType() == MessageType.EVENT_OUT);
        Host.awaitLive("the event's row", 5000, () -> chat.chatList.getChildCount() == 1);
        assertTrue(texts(chat.chatList.getChildAt(0)), texts(chat.chatList.getChildAt(0)).contains("Self-destroy timer: 5 seconds"));
        ChatMessage sent = Host.sendText(chat, "This goes in 5 seconds");
        // The lifetime is in seconds: 5 for the "5 seconds" entry.
        assertEquals(5, sent.getMsgLifetime());
        assertEquals("5 s", chat.timerInterval.getText().toString());
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment received = Host.openChat(activity, ids[0]);
        // Two messages: the timer event first, then the text message.
        Host.awaitLive("the message", 20000, () -> Host.messages(received).size() == 2);
        // Taken once the message is present; the elapsed time is checked after it disappears.
        long shown = System.currentTimeMillis();
        assertEquals("This goes in 5 seconds", Host.messages(received).get(1).getText());
        Host.awaitLive("the message gone", 20000, () -> Host.messages(received).size() == 1);
        // Requires at least 4000 ms between seeing the message and its removal, which leaves 1000
        // ms of slack below the 5-second lifetime.
        assertTrue(System.currentTimeMillis() - shown >= 4000);
        // Only the event is left; the timer does not remove it.
        assertEquals(MessageType.EVENT_IN, Host.messages(received).get(0).getType());

        // B, back online, hears that the message was read and its lifetime is over: B's copy goes too
        Host.leaveChatAndLogOut(activity);
        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment mine = Host.openChat(activity, ids[1]);
        // Ben's own copy is removed too, again leaving just the event.
        Host.awaitLive("the sender's copy gone", 20000, () -> Host.messages(mine).size() == 1);
        assertEquals(MessageType.EVENT_OUT, Host.messages(mine).get(0).getType());
    }

    /**
     * Recurses depth first: a TextView gives its text plus "|", a ViewGroup joins its children's
     * results in order, and any other view gives "". For example, two TextViews "a" and "b" give
     * "a|b|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
