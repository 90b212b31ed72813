package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import okhttp3.WebSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of sessions: the device signs in elsewhere (its guid, a new session), the server
 * tells this app so, the app connects again, and its old session is refused at authorize: the
 * login screen says why.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRefusedTest {

    @Test
    public void aSessionTakenElsewhereEndsHere() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "eve" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");

        WebSocket elsewhere = Host.signInElsewhere(login, "secret-pass-1");
        for (int i = 0; i < 600 && activity.getCurrentAppScreen() != AppScreen.LOGIN; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        elsewhere.close(1000, null);
        assertEquals(AppScreen.LOGIN, activity.getCurrentAppScreen());
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.await("the error", 5000, () -> form.errorText.isShown());
        assertEquals("Your session has expired. Please log in again.", form.errorText.getText().toString());
        assertFalse(AppSettings.getInstance().getSharedPreferences().contains(ChatService.CFG_SESS));
    }
}
