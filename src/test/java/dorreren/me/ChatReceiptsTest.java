/*
 * Follows one message from ben to ann through its three delivery states, by switching accounts on
 * a single activity. Ann logging in without opening the chat makes it delivered; ann opening the
 * chat makes it read. After each step, ben reopens the chat and waits for the new state. tick then
 * reads which drawable the message's row shows.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;

/**
 * B's message shows one tick when sent, "delivered" once A's phone has fetched it, and
 * "read" once A has opened the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatReceiptsTest {

    @Test
    public void ticksFollowTheMessageToAPhoneAndEyes() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        ChatMessage sent = Host.sendText(chat, "Did you get this?");
        // Right after sending, the state is SENT and the row shows the not-delivered drawable.
        assertEquals(MessageState.SENT, sent.getState());
        assertEquals(R.drawable.ic_not_delivered_msg, tick(chat, sent));
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        // An unread count of 1 shows ann's phone has fetched the message without opening the chat,
        // which should turn it delivered rather than read.
        Host.await("the unread message", 20000, () -> ChatService.getContactListAdapter().getChatByUserId(ids[0]).getUnreadMessages() == 1);
        Host.logOut(activity);
        Host.logIn(activity, "ben" + n, "secret-pass-1");
        chat = Host.openChat(activity, ids[1]);
        // Copied into a variable that is never reassigned, because chat is reassigned and so
        // cannot be used inside the lambda.
        ChatFragment delivered = chat;
        Host.awaitLive("the delivered tick", 20000, () -> Host.messages(delivered).get(0).getState() == MessageState.DELIVERED);
        assertEquals(R.drawable.ic_delivered_msg, tick(chat, Host.messages(chat).get(0)));
        Host.leaveChatAndLogOut(activity);

        Host.logIn(activity, "ann" + n, "secret-pass-1");
        Host.openChat(activity, ids[0]);
        // Opening the chat brings the unread count to 0; this is the step the read state depends
        // on.
        Host.await("the chat read", 20000, () -> ChatService.getContactListAdapter().getChatByUserId(ids[0]).getUnreadMessages() == 0);
        Host.leaveChatAndLogOut(activity);
        Host.logIn(activity, "ben" + n, "secret-pass-1");
        ChatFragment read = Host.openChat(activity, ids[1]);
        Host.awaitLive("the read tick", 20000, () -> Host.messages(read).get(0).getState() == MessageState.READ);
        assertEquals(R.drawable.ic_read_msg, tick(read, Host.messages(read).get(0)));
    }

    /** The drawable shown as the delivery state of the message's row. */
    private static int tick(ChatFragment chat, ChatMessage message) throws InterruptedException {
        // The message is located in the adapter by its server id, not by its list position.
        ChatListAdapter list = (ChatListAdapter) chat.chatList.getAdapter();
        int position = list.getPositionByServerId(message.getServerId());
        // The row's view holder can be missing until the RecyclerView has laid it out, so the test
        // waits for it.
        Host.awaitLive("the row", 5000, () -> chat.chatList.findViewHolderForAdapterPosition(position) != null);
        ImageView state = chat.chatList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deliveryState);
        // Robolectric's drawable shadow gives the resource id the drawable was created from, which
        // is compared with R.drawable values.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }
}
