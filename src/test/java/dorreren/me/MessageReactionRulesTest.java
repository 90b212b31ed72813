/*
 * Drives one user's reaction picks on two of their own messages and checks what the other user
 * later loads from the server. Each pick goes through react, which waits until the picker's own
 * reaction on that message changes, so the next pick starts from a settled state. The first
 * message ends with no reaction after a replace and a take-back, and the second keeps one. The
 * other user must see exactly that.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatMessage;

/**
 * The reaction rules: a user has one reaction per message, a new pick replaces it,
 * and picking the current one again takes it back; the server keeps what the picker left.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageReactionRulesTest {

    @Test
    public void oneReactionPerUserAndASecondTapTakesItBack() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The remainder, 0 to 99999, makes this run's two logins differ from other runs'.
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        ChatMessage first = Host.sendText(chat, "first");
        ChatMessage second = Host.sendText(chat, "second");

        react(activity, chat, first, "👍");
        react(activity, chat, first, "🔥");
        assertEquals(1, first.getReactions().size());
        assertEquals("🔥", first.getMyReactionEmoji(ids[0]));
        // Tapping the current emoji again: before is 🔥, so react returns once the reaction is no
        // longer 🔥.
        react(activity, chat, first, "🔥");
        assertFalse(first.hasReactions());
        react(activity, chat, second, "👍");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment seen = Host.openChat(activity, ids[0]);
        // The first message has no reaction to wait for, so the second message's reaction marks
        // that the server's state has arrived.
        Host.awaitLive("the reaction", 20000, () -> Host.messages(seen).size() == 2 && Host.messages(seen).get(1).hasReactions());
        List<ChatMessage> messages = Host.messages(seen);
        assertFalse(messages.get(0).hasReactions());
        assertEquals("👍", messages.get(1).getMyReactionEmoji(ids[0]));
    }

    /** Long-presses the message, taps the emoji in the picker and waits for the change. */
    private static void react(MainActivity activity, ChatFragment chat, ChatMessage message, String emoji) throws InterruptedException {
        // Read before the tap so the wait below has something to compare with; a pick that left
        // the reaction as it was would make that wait time out.
        String before = message.getMyReactionEmoji(ChatService.getInstance().getUserId());
        Host.longPress(chat, message);
        Host.tapInPopup(activity, emoji);
        Host.awaitLive("the reaction changed", 10000, () -> !java.util.Objects.equals(before,
                message.getMyReactionEmoji(ChatService.getInstance().getUserId())));
    }
}
