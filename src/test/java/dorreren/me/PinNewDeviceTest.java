package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in of an account with a PIN on a device without its keys (here: after "log out and
 * remove"): the password probe takes "PIN missing" as a right password, keys are made, and the
 * sign-in asks for the PIN. A wrong password is still refused first.
 */
@RunWith(RobolectricTestRunner.class)
public class PinNewDeviceTest {

    @Test
    public void aNewDeviceSignsInWithPasswordThenPin() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "pinn" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        int userId = ChatService.getInstance().getUserId();
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");
        // what LogoutAndWipeDialog does once the user has typed the confirming word
        ChatService.getInstance().performLogout(true, null, true);
        Host.await("the login screen", 20000, () -> activity.getCurrentAppScreen() == AppScreen.LOGIN
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);

        Host.startLogIn(activity, login, "wrong-pass-1");
        TextView error = activity.findViewById(R.id.errorText);
        Host.await("the login error", 30000, () -> error.isShown());
        assertEquals("Wrong login or password", error.getText().toString());

        Host.startLogIn(activity, login, "secret-pass-1");
        Host.await("the PIN pad", 120000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        Host.typePin(activity, "1357");
        Host.await("the contacts screen, online", 60000,
                () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS && ChatService.getInstance().isOnline());
        assertEquals(userId, ChatService.getInstance().getUserId());
    }
}
