/*
 * Signs up, sets a lock PIN, sends the app to the background and back so the PIN pad appears, then
 * types a wrong PIN five times. The first four must each show the error and the remaining count.
 * The fifth must end on the login screen with the stored session removed.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The lock screen counts wrong PINs down; when none are left the device is logged out and the
 * session is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAttemptsTest {

    @Test
    public void theLastWrongPinLogsTheDeviceOut() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "pinw" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");
        activity.switchScreen(AppScreen.CONTACTS);

        // Stopping, letting 2 s pass and restarting is what brings up the lock screen on return.
        controller.pause().stop();
        Host.passTime(Duration.ofSeconds(2));
        controller.restart().resume();
        Host.await("the PIN screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        for (int left = 4; left >= 1; left--) {
            // Counts from 4 down: left 4 gives "4 attempts left", left 1 gives the singular "1
            // attempt left".
            String attempts = left + (left == 1 ? " attempt left" : " attempts left");
            Host.typePin(activity, "0000");
            Host.await(attempts, 10000, () -> attempts.contentEquals(((TextView) activity.findViewById(R.id.pinCounts)).getText())
                    && activity.findViewById(R.id.pinError).isShown());
        }
        // The fifth wrong PIN, with no attempts left, logs the device out.
        Host.typePin(activity, "0000");
        Host.await("the login screen", 20000, () -> activity.getCurrentAppScreen() == AppScreen.LOGIN
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertEquals("This device was logged out", ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
        // CFG_SESS reading null shows the session was removed from the preferences.
        assertEquals(null, AppSettings.getInstance().getSharedPreferences().getString(ChatService.CFG_SESS, null));
    }
}
