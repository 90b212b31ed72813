/*
 * Sets a lock PIN and, with the true flag, a second PIN, then returns from the background to the
 * PIN pad and types that second PIN. The test then checks the local side: the login screen shows,
 * the database file is gone, and no stored session or public key remains. It checks the server
 * side with a log-in under the old password that must fail with the wrong-login message.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The destruction PIN typed on the lock screen destroys the account; the app logs out,
 * forgets the account's settings and deletes its database, and the login no longer exists.
 */
@RunWith(RobolectricTestRunner.class)
public class PinDestroyTest {

    @Test
    public void theDestructionPinDestroysTheAccount() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "pind" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");
        Host.setPinInSettings(activity, true, "2468", "secret-pass-1");
        activity.switchScreen(AppScreen.CONTACTS);
        // The database file is checked to exist first, so its absence later shows it was deleted.
        assertTrue(activity.getDatabasePath(login + ".db").exists());

        // Stopping, letting 2 s pass and restarting brings up the lock screen on return.
        controller.pause().stop();
        Host.passTime(Duration.ofSeconds(2));
        controller.restart().resume();
        Host.await("the PIN screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        Host.typePin(activity, "2468");

        Host.await("the login screen", 20000, () -> activity.getCurrentAppScreen() == AppScreen.LOGIN
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertFalse(activity.getDatabasePath(login + ".db").exists());
        // Both keys are read from the preferences file named after the login; each must be gone.
        assertNull(activity.getSharedPreferences(login, Context.MODE_PRIVATE).getString("sess", null));
        assertNull(activity.getSharedPreferences(login, Context.MODE_PRIVATE).getString("publicKey", null));

        Host.startLogIn(activity, login, "secret-pass-1");
        TextView error = activity.findViewById(R.id.errorText);
        // A longer 30 s wait, since the log-in must reach the server and be refused.
        Host.await("the login error", 30000, () -> error.isShown());
        assertEquals("Wrong login or password", error.getText().toString());
    }
}
