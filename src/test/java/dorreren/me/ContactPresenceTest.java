/*
 * Opens ann's chat with bob in the app, then signs bob in and out over a separate WebSocket,
 * checking that the chat's subtitle and bob's stored user both follow each change. The subtitle
 * view is looked up once and kept, so every wait reads the same view as it updates.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import okhttp3.WebSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * With a contact's chat open, the contact going online and offline shows in the chat's
 * subtitle and on the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPresenceTest {

    @Test
    public void showsAContactGoingOnlineAndOffline() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n, bob = "bob" + n;
        Host.befriend(activity, ann, bob, "secret-pass-1");
        RecyclerView list = activity.findViewById(R.id.contactList);
        Host.await("bob's row", 10000, () -> Host.contactRow(list, bob) != null);
        Host.contactRow(list, bob).performClick();
        Host.await("the chat", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        Host.await("the subtitle", 5000, () -> activity.findViewById(R.id.subtitle) != null);
        TextView subtitle = activity.findViewById(R.id.subtitle);
        assertEquals(activity.getString(R.string.contactOffline), subtitle.getText().toString());
        assertFalse(Host.chatWith(bob).getUser().isOnline());

        // A second connection as bob, made outside the app, makes him online to ann; closing it
        // with code 1000, the normal WebSocket closure, takes him offline again.
        WebSocket bobElsewhere = Host.signInElsewhere(bob, "secret-pass-1");
        // The wait ends only when both the subtitle text and the stored user have changed; either
        // one alone is not enough.
        Host.await("bob online", 10000, () -> activity.getString(R.string.contactOnline).contentEquals(subtitle.getText())
                && Host.chatWith(bob).getUser().isOnline());

        bobElsewhere.close(1000, null);
        Host.await("bob offline", 10000, () -> activity.getString(R.string.contactOffline).contentEquals(subtitle.getText())
                && !Host.chatWith(bob).getUser().isOnline());
    }
}
