package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dorreren.me.db.ChatMessage;

/**
 * The chat screen's rules: turning the timer off again sends messages
 * without a lifetime; a blank text is not sent; an edit needs the server and is kept in the field
 * while the app is offline; messages not yet sent keep their place in the order.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    @Test
    public void theChatScreenKeepsItsRules() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);

        pickTimer(activity, "30 seconds");
        Host.awaitLive("the timer on", 20000, () -> chat.timerInterval.getVisibility() == View.VISIBLE
                && Host.messages(chat).size() == 1);
        pickTimer(activity, "Off");
        Host.awaitLive("the timer off", 20000, () -> chat.timerInterval.getVisibility() == View.GONE
                && Host.messages(chat).size() == 2);

        chat.msgText.setText("  \n ");
        chat.sendMsgBtn.performClick();
        assertEquals("  \n ", chat.msgText.getText().toString());
        ChatMessage sent = Host.sendText(chat, "No timer on this one");
        List<ChatMessage> messages = Host.messages(chat);
        assertEquals(3, messages.size());
        assertEquals(sent, messages.get(2));
        assertEquals(0, sent.getMsgLifetime());

        ChatService.getInstance().restartConnection();
        Host.await("the app offline", 10000, () -> !ChatService.getInstance().isOnline());
        Host.longPress(chat, sent);
        // Edit is hidden on this row (see MessageEditTest); the test does what the item does.
        Host.actionMenu(activity).performIdentifierAction(R.id.edit_msg, 0);
        chat.msgText.setText("Edited offline");
        chat.sendMsgBtn.performClick();
        assertEquals(activity.getString(R.string.no_server_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("Edited offline", chat.msgText.getText().toString());
        assertEquals("No timer on this one", sent.getText());
        assertFalse(sent.isEdited());

        // messages not yet sent have no server id: they sort as equals, after every sent one
        ChatMessage unsent = new ChatMessage(System.currentTimeMillis(), "one", ids[1]);
        ChatMessage unsent2 = new ChatMessage(System.currentTimeMillis(), "two", ids[1]);
        assertEquals(0, unsent.compareTo(unsent2));
        assertEquals(-1, sent.compareTo(unsent));
        assertEquals(1, unsent.compareTo(sent));
        unsent.setServerId(null);
        assertEquals(null, unsent.getServerId());
    }

    /** Opens the timer dialog from the chat's menu and picks the entry. */
    private static void pickTimer(MainActivity activity, String label) throws InterruptedException {
        Host.tapMenuItem(activity, R.id.timer);
        Host.await("the timer dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView timers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < timers.getChildCount(); i++) {
            if (label.equals(((android.widget.TextView) timers.getChildAt(i)).getText().toString())) {
                timers.performItemClick(timers.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("The timer dialog has no " + label);
    }
}
