/*
 * Checks that a signed-up session survives closing the app and losing the connection. The first
 * activity signs up and records the device id, then is destroyed. The connection of the shared
 * `ChatService.getInstance()` is restarted, and the test waits until it reports offline. A second
 * activity must open straight on contacts, come online through the stored session and keep the
 * same device id.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app is closed and its connection drops; started again, it authorizes with the stored
 * session and shows the contacts without the login form.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionResumeTest {

    @Test
    public void theStoredSessionAuthorizesOnConnect() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The suffix is `nanoTime` modulo 100000, a number from 0 to 99999, so repeated runs
        // against the same server rarely reuse a login.
        String login = "sam" + System.nanoTime() % 100000;
        Host.signUp(first.get(), login, "secret-pass-1");
        int deviceId = ChatService.getInstance().getMyDeviceId();
        first.pause().stop().destroy();
        ChatService.getInstance().restartConnection();
        // Waiting until the service is offline makes the second activity start unauthorized, so
        // reaching online later depends on the stored session.
        Host.await("the connection to drop", 20000, () -> !ChatService.getInstance().isOnline());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Checked before the looper is idled, so the contacts screen comes from stored state, not
        // from a server reply.
        assertEquals(AppScreen.CONTACTS, second.getCurrentAppScreen());
        // Advances the main looper's clock by three seconds so delayed posts, such as a reconnect,
        // get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.await("authorized", 20000, () -> ChatService.getInstance().isOnline());
        assertEquals(AppScreen.CONTACTS, second.getCurrentAppScreen());
        assertFalse(second.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        // An unchanged device id shows the old session was resumed rather than a new device
        // registered.
        assertEquals(deviceId, ChatService.getInstance().getMyDeviceId());
    }
}
