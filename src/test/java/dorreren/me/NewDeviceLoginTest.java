package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * On a new device: the login's keys are not on this device, so the password is probed
 * (check_password) before keys are made and the device is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDeviceLoginTest {

    @Test
    public void signsInOnANewDevice() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "nadia" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        int userId = ChatService.getInstance().getUserId();
        int firstDevice = ChatService.getInstance().getMyDeviceId();
        Host.logOut(activity);
        // another phone: nothing of this login's is stored here
        Application.getContext().deleteSharedPreferences(login);
        Application.getContext().getDatabasePath(login + ".db").delete();

        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.startLogIn(activity, login, "secret-pass-2");
        Host.await("the error", 20000, () -> form.errorText.isShown());
        assertEquals("Wrong login or password", form.errorText.getText().toString());

        Host.logIn(activity, login, "secret-pass-1");
        assertEquals(userId, ChatService.getInstance().getUserId());
        assertNotEquals(firstDevice, ChatService.getInstance().getMyDeviceId());
        assertNotNull(AppSettings.getInstance().getSharedPreferences().getString(RsaUtils.CFG_MY_PUBLIC_KEY, null));
    }
}
