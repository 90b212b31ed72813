package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dorreren.me.db.ChatMessage;

/**
 * B clears the chat's history from the menu; the chat empties on B's phone and on the
 * server, so A later sees only what B wrote afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatClearTest {

    @Test
    public void clearingEmptiesTheChat() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        Host.sendText(chat, "first");
        Host.sendText(chat, "second");
        Host.tapMenuItem(activity, R.id.clearChat);
        Host.await("the confirmation", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.awaitLive("the chat emptied", 20000, () -> Host.messages(chat).isEmpty() && chat.chatList.getChildCount() == 0);
        Host.sendText(chat, "after clearing");
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment seen = Host.openChat(activity, ids[0]);
        Host.awaitLive("the new message", 20000, () -> !Host.messages(seen).isEmpty());
        List<ChatMessage> messages = Host.messages(seen);
        assertEquals(1, messages.size());
        assertEquals("after clearing", messages.get(0).getText());
    }
}
