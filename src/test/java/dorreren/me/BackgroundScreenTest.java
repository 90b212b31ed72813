package dorreren.me;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The screen turned off takes the user offline for their contacts within two
 * seconds (not the minute of a plain switch away).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundScreenTest {

    @Test
    public void screenOffShowsTheUserOffline() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "otto" + System.nanoTime() % 100000, "secret-pass-1");
        int me = ChatService.getInstance().getUserId();
        assertTrue(Host.serverSaysOnline(me));

        // The screen goes off: the activity stops, then the broadcast comes.
        controller.pause().stop();
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.awaitRunning("offline on the server", 10000, () -> !Host.serverSaysOnline(me));
    }
}
