/*
 * Signs up and waits for the status label to read online, then stops the server and waits until
 * ChatService is offline and the label reads "Connecting…". The server is then started again. The
 * checks at the end compare the user id and the screen with those from before the drop, so the app
 * must return to the same account and the contact list without a new login.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server drops the connection (it restarts); the app reconnects by itself and
 * authorizes again with its stored session.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void reconnectsAndAuthorizesAfterTheServerRestarts() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "rita" + System.nanoTime() % 100000, "secret-pass-1");
        int userId = ChatService.getInstance().getUserId();
        TextView status = activity.findViewById(R.id.connectionStatus);
        Host.await("online shown", 5000, () -> status.getText().toString().equals("online"));

        Host.stopServer();
        Host.await("the app offline", 20000, () -> !ChatService.getInstance().isOnline());
        Host.await("connecting shown", 5000, () -> status.getText().toString().equals("Connecting…"));

        Host.startServer();
        // Two seconds are let pass before the wait for the connection to return.
        Host.pass(2000);
        Host.await("the app online again", 20000, () -> ChatService.getInstance().isOnline());
        Host.await("online shown", 5000, () -> status.getText().toString().equals("online"));
        assertEquals(userId, ChatService.getInstance().getUserId());
        // Staying on CONTACTS shows that the reconnect did not route through the login screen.
        assertEquals(AppScreen.CONTACTS, activity.getCurrentAppScreen());
    }
}
