/*
 * Tests clearing a chat's history in two ways: from the chat menu, and as a raw clear_history
 * request sent from a second sign-in. The first half runs as ben: two messages are sent, the chat
 * is cleared, and one more message follows. The second half runs as ann, who must see only that
 * later message. Ann then replies, and the second connection clears up to ben's message, so only
 * the reply may remain.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dorreren.me.db.ChatMessage;

/**
 * B clears the chat's history from the menu; the chat empties on B's phone and on the
 * server, so A later sees only what B wrote afterwards. When B, on another phone, clears it up to
 * that message, A's open chat keeps only what came after it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatClearTest {

    @Test
    public void clearingEmptiesTheChat() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        // As the calls below use them, ids[1] opens the chat from ben's side and ids[0] opens it
        // from ann's side.
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        Host.sendText(chat, "first");
        Host.sendText(chat, "second");
        Host.tapMenuItem(activity, R.id.clearChat);
        Host.await("the confirmation", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the message data and the RecyclerView's rows must be empty, so the check covers the
        // view as well as the list behind it.
        Host.awaitLive("the chat emptied", 20000, () -> Host.messages(chat).isEmpty() && chat.chatList.getChildCount() == 0);
        Host.sendText(chat, "after clearing");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment seen = Host.openChat(activity, ids[0]);
        Host.awaitLive("the new message", 20000, () -> !Host.messages(seen).isEmpty());
        List<ChatMessage> messages = Host.messages(seen);
        // One message proves the server dropped "first" and "second" too, since ann's phone never
        // held them.
        assertEquals(1, messages.size());
        assertEquals("after clearing", messages.get(0).getText());

        Host.sendText(seen, "reply");
        WebSocket elsewhere = Host.signInElsewhere("ben" + n, "secret-pass-1");
        // up_to_id is the server id of "after clearing", so this request asks to clear through
        // ben's last message.
        elsewhere.send(new JSONObject().put("action", "clear_history").put("chat_id", seen.getChat().getChatId())
                .put("up_to_id", messages.get(0).getServerId()).toString());
        // A size of 1 means "after clearing" was removed and "reply", which came after it, was
        // kept.
        Host.awaitLive("the chat cleared up to B's message", 20000, () -> Host.messages(seen).size() == 1);
        assertEquals("reply", Host.messages(seen).get(0).getText());
        // 1000 is the WebSocket normal-closure code.
        elsewhere.close(1000, null);
    }
}
