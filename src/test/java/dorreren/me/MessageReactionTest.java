/*
 * One user reacts to the other's message through the long-press picker. The test checks the
 * reaction both in the message data and in the chip row drawn under the message, first on the
 * reacting side and then, after the other user logs in, on the sender's side. chip finds the
 * message's list row by server id and joins the text of its chip views.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;

/**
 * A long-presses B's message and picks 👍 in the reaction picker; the chip shows under the
 * message, and B sees A's reaction on it after logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageReactionTest {

    @Test
    public void aReactionPickedByAShowsToB() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        // ids[0] is the first login's user id and ids[1] the second's, as the later openChat and
        // getMyReactionEmoji calls use them.
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        Host.sendText(Host.openChat(activity, ids[1]), "React to this");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[0]);
        Host.awaitLive("the message", 20000, () -> !Host.messages(chat).isEmpty());
        ChatMessage message = Host.messages(chat).get(0);
        Host.longPress(chat, message);
        Host.tapInPopup(activity, "👍");
        // Waits on the message's data rather than the view: the reaction counts as accepted once
        // it is stored under the reacting user's id, ids[1].
        Host.awaitLive("the server's answer", 20000, () -> "👍".equals(message.getMyReactionEmoji(ids[1])));
        assertEquals("👍", chip(chat, message));
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment own = Host.openChat(activity, ids[1]);
        Host.awaitLive("the reaction", 20000, () -> !Host.messages(own).isEmpty() && Host.messages(own).get(0).hasReactions());
        ChatMessage reacted = Host.messages(own).get(0);
        assertEquals(1, reacted.getReactions().size());
        // The single reaction carries the reacting user's id, so the server kept the picker with
        // it.
        assertEquals(ids[1], reacted.getReactions().get(0).getUserId());
        assertEquals("👍", chip(own, reacted));
    }

    /** The text of the reaction chips under the message's row. */
    private static String chip(ChatFragment chat, ChatMessage message) throws InterruptedException {
        ChatListAdapter list = (ChatListAdapter) chat.chatList.getAdapter();
        int position = list.getPositionByServerId(message.getServerId());
        // Right after the data changes the row may not be laid out yet, and
        // findViewHolderForAdapterPosition returns null until it is.
        Host.awaitLive("the row", 5000, () -> chat.chatList.findViewHolderForAdapterPosition(position) != null);
        MessageReactionsView reactions = chat.chatList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.reactions);
        assertEquals(View.VISIBLE, reactions.getVisibility());
        StringBuilder sb = new StringBuilder();
        // Chips are joined in child order with no separator, so one 👍 reaction gives "👍" and two
        // chips would give both emoji run together.
        for (int i = 0; i < reactions.getChildCount(); i++) sb.append(((TextView) reactions.getChildAt(i)).getText());
        return sb.toString();
    }
}
