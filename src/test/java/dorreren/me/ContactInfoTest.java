/*
 * Tests the contact details screen for a one-to-one chat. Ann and bob become contacts, and bob's
 * row in the contact list opens the chat. A tap on the toolbar switches to USER_INFO, where the
 * login, nickname, user id and chat id must match bob's Chat. The copy buttons for the id and the
 * login each put their value on the clipboard.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dorreren.me.db.Chat;

/**
 * One-to-one: a tap on the open chat's toolbar shows the contact's login, nickname, user
 * id and chat id, each of which can be copied.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    @Test
    public void showsAndCopiesAContactsDetails() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n, bob = "bob" + n;
        // Sets up ann and bob as contacts, with the activity left signed in as the account whose
        // list shows bob's row.
        Host.befriend(activity, ann, bob, "secret-pass-1");
        RecyclerView list = activity.findViewById(R.id.contactList);
        Host.await("bob's row", 10000, () -> Host.contactRow(list, bob) != null);
        // Fetched before opening the chat, so the ids shown on the details screen can be compared
        // with it.
        Chat chat = Host.chatWith(bob);
        Host.contactRow(list, bob).performClick();
        Host.await("the chat", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);

        activity.findViewById(R.id.toolbar).performClick();
        // Waits for both the screen switch and its views, because the login view may not exist yet
        // when the screen changes.
        Host.await("the contact's details", 10000, () -> activity.getCurrentAppScreen() == AppScreen.USER_INFO
                && activity.findViewById(R.id.login) != null);
        assertEquals(bob, text(activity, R.id.login));
        // The test expects the name field to equal the login, since no other nickname is given.
        assertEquals(bob, text(activity, R.id.userName));
        assertEquals(Integer.toString(chat.getUserId()), text(activity, R.id.userId));
        assertEquals(Integer.toString(chat.getChatId()), text(activity, R.id.chatId));

        // copyId copies the user id, not the chat id; a toast confirms the copy.
        activity.findViewById(R.id.copyId).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Integer.toString(chat.getUserId()), clipboard.getText().toString());
        assertEquals(activity.getString(R.string.textCopied), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.copyLogin).performClick();
        // A second copy replaces the clipboard's content with the login.
        assertEquals(bob, clipboard.getText().toString());
    }

    private static String text(MainActivity activity, int id) {
        // Assumes the view with this id is a TextView; any other type throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
