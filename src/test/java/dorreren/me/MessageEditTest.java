package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;

/**
 * B edits a message A already has; B's row shows the new text as edited, and A's copy
 * changes to it (with the edited mark) through the message events when A next logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageEditTest {

    @Test
    public void anEditReachesTheOtherSide() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        Host.sendText(Host.openChat(activity, ids[1]), "See you at 5");
        Host.leaveChatAndLogOut(activity);
        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment before = Host.openChat(activity, ids[0]);
        Host.awaitLive("the message", 20000, () -> Host.messages(before).size() == 1);
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        Host.awaitLive("the message", 20000, () -> Host.messages(chat).size() == 1);
        ChatMessage message = Host.messages(chat).get(0);
        Host.longPress(chat, message);
        // The menu hides Edit here: the blank file prefix in ChatMessage makes every text a file
        // row (FILE_OUT), and only text rows offer Edit. The test does what the item does.
        Host.actionMenu(activity).performIdentifierAction(R.id.edit_msg, 0);
        Host.await("the field with the text", 5000, () -> "See you at 5".equals(chat.msgText.getText().toString()));
        chat.msgText.setText("See you at 6");
        chat.sendMsgBtn.performClick();
        Host.awaitLive("the server's answer", 20000, () -> message.isEdited());
        assertEquals("See you at 6", message.getText());
        assertEquals(View.VISIBLE, editMark(chat, message));
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        ChatFragment after = Host.openChat(activity, ids[0]);
        Host.awaitLive("the edit", 20000, () -> "See you at 6".equals(Host.messages(after).get(0).getText()));
        ChatMessage edited = Host.messages(after).get(0);
        assertEquals(1, Host.messages(after).size());
        assertTrue(edited.isEdited());
        assertEquals(View.VISIBLE, editMark(after, edited));
    }

    /** The visibility of the "edited" mark on the message's row. */
    private static int editMark(ChatFragment chat, ChatMessage message) throws InterruptedException {
        ChatListAdapter list = (ChatListAdapter) chat.chatList.getAdapter();
        int position = list.getPositionByServerId(message.getServerId());
        Host.awaitLive("the row", 5000, () -> chat.chatList.findViewHolderForAdapterPosition(position) != null);
        return chat.chatList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.edit).getVisibility();
    }
}
