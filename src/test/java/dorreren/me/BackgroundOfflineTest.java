package dorreren.me;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rule with the screen on: the app in the background stays online for a minute, so
 * a short switch away shows nothing to contacts; after a minute the user is offline, and online
 * again once the app is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundOfflineTest {

    @Test
    public void backgroundGoesOfflineOnlyAfterAMinute() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(controller.get(), "ivan" + System.nanoTime() % 100000, "secret-pass-1");
        int me = ChatService.getInstance().getUserId();

        controller.pause().stop();
        Host.pass(50000);
        Thread.sleep(500); // time for a request, were one sent
        assertTrue("offline before a minute", Host.serverSaysOnline(me));
        Host.pass(10000);
        Host.await("offline on the server", 10000, () -> !Host.serverSaysOnline(me));

        controller.restart().resume();
        Host.await("online on the server", 10000, () -> Host.serverSaysOnline(me));
    }
}
