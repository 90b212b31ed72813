/*
 * Signs up, sets a PIN, logs out and logs in again with the same login and password, so the PIN
 * pad is reached from sign-in rather than from settings. The user id read right after sign-up is
 * kept and compared at the end, which shows that the PIN leads back into the same account.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in of an account with a PIN: the server asks for the PIN, the PIN pad opens, a wrong PIN
 * shows the attempts left, the right one signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class PinSignInTest {

    @Test
    public void signsInWithThePinTheServerAsksFor() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The login is kept in a variable because the second sign-in needs it again.
        String login = "pins" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        int userId = ChatService.getInstance().getUserId();
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");
        Host.logOut(activity);

        Host.startLogIn(activity, login, "secret-pass-1");
        Host.await("the PIN pad", 30000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        // The pad opened by this sign-in must have signInFlag set.
        assertTrue(activity.getPincodeFragment().signInFlag);

        Host.typePin(activity, "0000");
        Host.await("the wrong-PIN message", 30000, () -> activity.findViewById(R.id.pinError).isShown()
                && "Wrong PIN".contentEquals(((TextView) activity.findViewById(R.id.errorTitle)).getText()));
        assertEquals("4 attempts left", ((TextView) activity.findViewById(R.id.pinCounts)).getText().toString());

        Host.typePin(activity, "1357");
        // Both conditions must hold: the contacts screen is showing and ChatService reports
        // online.
        Host.await("the contacts screen, online", 60000,
                () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS && ChatService.getInstance().isOnline());
        assertEquals(userId, ChatService.getInstance().getUserId());
    }
}
