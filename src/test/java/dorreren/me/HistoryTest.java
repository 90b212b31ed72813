/*
 * Sets up two users who are contacts, then has ann send SENT messages to bob. When bob logs in,
 * only the newest messages are stored, and the test shows that the Settings button then fills the
 * store back to ann's first message. The contact request and the acceptance are made with
 * ChatService calls across logouts and logins, not through screens. The helpers count messages
 * with a server id, and find the lowest one, among the chat adapter's items. The offline part runs
 * last, after the server is stopped.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;

/**
 * A user who gets only the latest messages of a chat when signing in loads the whole
 * history into the device's store with Settings' "load all"; offline, it is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * This count must exceed the number of latest messages bob gets on login; otherwise the check
     * that bob's earliest stored message is newer than ann's first one would fail.
     */
    private static final int SENT = 20;

    @Test
    public void loadAllBringsTheWholeHistory() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String bob = "bob" + System.nanoTime() % 100000, ann = "ann" + System.nanoTime() % 100000;
        Host.signUp(activity, bob, "secret-pass-1");
        int bobId = ChatService.getInstance().getUserId();
        Host.logOut(activity);
        Host.signUp(activity, ann, "secret-pass-2");
        int annId = ChatService.getInstance().getUserId();
        ChatService.getInstance().addContact(bobId, "add_contact");
        Host.await("the request sent", 20000, () -> !ChatService.getContactListAdapter().getContacts().isEmpty());
        Host.logOut(activity);
        Host.logIn(activity, bob, "secret-pass-1");
        Host.await("ann's request", 20000, () -> !ChatService.getContactListAdapter().getContacts().isEmpty());
        ChatService.getInstance().addContact(annId, "accept");
        // Lets the acceptance run on the app's clock before the logout closes bob's session.
        Host.pass(1000);
        Host.logOut(activity);

        Host.logIn(activity, ann, "secret-pass-2");
        // Ann's only contact is the chat with bob, which the loops below read by id.
        Chat chat = ChatService.getContactListAdapter().getContacts().get(0);
        Host.openChat(activity, chat);
        EditText text = activity.findViewById(R.id.msgText);
        // Each click sends whatever is in the field at that moment. The delayed send needs the
        // running clock of awaitRunning below, not await.
        for (int i = 1; i <= SENT; i++) {
            text.setText("message " + i);
            activity.findViewById(R.id.sendMsgBtn).performClick();
        }
        // Both conditions are required: the local unsent queue must be empty, and all SENT rows
        // must carry a server id.
        Host.awaitRunning("every message sent", 30000, () -> ChatDB.getInstance(activity).getAllUnsentMsgs().isEmpty()
                && onServer(activity.getChatFragment().getAdapter()) == SENT);
        long first = firstOnServer(activity.getChatFragment().getAdapter());
        activity.onBackPressed();
        Host.logOut(activity);

        Host.logIn(activity, bob, "secret-pass-1");
        ChatDB db = ChatDB.getInstance(activity);
        // the contact list is loaded a moment before the chats' first history requests are queued
        Host.awaitRunning("the latest messages", 20000, () -> ChatService.getInstance().isReadyToLoadAllHistory()
                && db.getFirstChatMessage(chat.getChatId()) != null);
        // The earliest message stored after a plain login has a higher server id than ann's first
        // message, so the older history is missing.
        assertTrue(db.getFirstChatMessage(chat.getChatId()).getServerId() > first);
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.startLoadingAllPhotos) != null);
        // The click starts the history loader, and the next wait lasts until its isRunning turns
        // false.
        activity.findViewById(R.id.startLoadingAllPhotos).performClick();
        Host.awaitRunning("the loader done", 30000, () -> !ChatService.getInstance().getHistoryLoader().isRunning());
        // After the load, the earliest stored message is exactly ann's first one.
        assertEquals(first, (long) db.getFirstChatMessage(chat.getChatId()).getServerId());

        // Offline, "load all" says so and loads nothing.
        Host.stopServer();
        Host.await("the app offline", 20000, () -> !ChatService.getInstance().isOnline());
        activity.findViewById(R.id.startLoadingAllPhotos).performClick();
        // Without a connection the click only shows this toast and the loader is never started.
        assertEquals("No connection to the server", ShadowToast.getTextOfLatestToast());
        assertFalse(ChatService.getInstance().getHistoryLoader().isRunning());
    }

    /** The lowest server id of the chat's messages. */
    private static long firstOnServer(ChatListAdapter chat) {
        // Returns Long.MAX_VALUE when no item has a server id yet.
        long first = Long.MAX_VALUE;
        for (int i = 0; i < chat.getItemCount(); i++) {
            ChatMessage m = chat.getMessageByIndex(i);
            if (m != null && m.getServerId() != null) first = Math.min(first, m.getServerId());
        }
        return first;
    }

    /** The chat's messages that came from the server. */
    private static int onServer(ChatListAdapter chat) {
        // Items still waiting to be sent have no server id and are not counted.
        int n = 0;
        for (int i = 0; i < chat.getItemCount(); i++) {
            ChatMessage m = chat.getMessageByIndex(i);
            if (m != null && m.getServerId() != null) n++;
        }
        return n;
    }
}
