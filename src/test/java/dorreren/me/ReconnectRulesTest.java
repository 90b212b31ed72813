package dorreren.me;

import static org.junit.Assert.assertFalse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules that reconnecting rests on: after the device slept the app makes a new connection; a connection
 * lost in the background is made again only once the app is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectRulesTest {

    @Test
    public void reconnectsAfterSleepAndOnlyInFront() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "sara" + System.nanoTime() % 100000, "secret-pass-1");

        // 20 s of deep sleep: the connection is not trusted any more and is made again.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(20));
        Host.pass(1000);
        Host.await("the app offline after sleep", 20000, () -> !ChatService.getInstance().isOnline());
        Host.pass(2000);
        Host.await("the app online again", 20000, () -> ChatService.getInstance().isOnline());

        // In the background a lost connection waits for the app to come to the front.
        controller.pause().stop();
        Host.stopServer();
        Host.await("the app offline", 20000, () -> !ChatService.getInstance().isWebSocketOnline());
        Host.startServer();
        Host.pass(10000);
        Thread.sleep(1000); // time for a connection, were one made
        assertFalse(ChatService.getInstance().isWebSocketOnline());
        controller.restart().resume();
        Host.pass(2000);
        Host.await("the app online in front", 20000, () -> ChatService.getInstance().isOnline());
    }
}
