package dorreren.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rule for a new device: an account that allows no new devices answers the password probe
 * so, and the login screen says why.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDevicesDisallowedTest {

    @Test
    public void aNewDeviceIsTurnedAway() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "dora" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        // what the devices screen's lock does once its password is given
        ChatService.getInstance().disallowNewDevices(Utils.calcPasskey(login, "secret-pass-1"));
        Host.await("new devices disallowed", 20000, () -> !ChatService.getInstance().isNewDevicesAllowed());
        Host.logOut(activity);
        Application.getContext().deleteSharedPreferences(login);
        Application.getContext().getDatabasePath(login + ".db").delete();

        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.startLogIn(activity, login, "secret-pass-1");
        Host.await("the error", 20000, () -> form.errorText.isShown());
        assertEquals("Logging in from new devices is not allowed for this account. Allow it on one of your devices.",
                form.errorText.getText().toString());
        assertEquals(AppScreen.LOGIN, activity.getCurrentAppScreen());
    }
}
