/*
 * Turns off sign-in from new devices on the devices screen and checks the result three ways: the
 * menu title, the account flag on the server, and a sign-in from a swapped-in phone. A wrong
 * password leaves the dialog open with its error and the flag unchanged; the right one closes the
 * dialog and clears the flag. swapPhone hands back the first phone so it can be restored, and from
 * that phone the flag is set again; that step enters no password.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The devices screen's menu item that allows or disallows new devices: disallowing asks for the
 * password (a wrong one is shown on the dialog), and a phone the account was never used on then
 * can't sign in, while the known one still can.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceNewDevicesTest {

    @Test
    public void disallowedNewDevicesKeepAFreshPhoneOut() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "nd" + System.nanoTime() % 100000;
        Host.signUp(activity, login, DevicesTest.PASSWORD);

        DevicesTest.openDevices(activity);
        // The title names the action the item will take, so it reads Disallow while new devices
        // are allowed.
        assertEquals("Disallow new devices", menuTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.allowNewDevices);
        Dialog dialog = DevicesTest.enterPassword("not-the-password");
        TextView pwd = dialog.findViewById(R.id.pwd);
        Host.await("the error", 20000, () -> pwd.getError() != null);
        assertEquals("Wrong password", pwd.getError().toString());
        assertTrue(dialog.isShowing());
        // The flag is still true, because the wrong password changed nothing on the server.
        assertEquals(true, Host.serverAccount(login).get("new_devices_allowed"));

        pwd.setText(DevicesTest.PASSWORD);
        dialog.findViewById(R.id.ok).performClick();
        Host.await("the dialog to close", 20000, () -> !dialog.isShowing());
        assertEquals("Allow new devices", menuTitle(activity));
        assertEquals(false, Host.serverAccount(login).get("new_devices_allowed"));

        Host.logOut(activity);
        // The phone handed back is kept for swapping back later; null puts in a phone the account
        // was never used on.
        Host.Phone first = Host.swapPhone(login, null);
        Host.startLogIn(activity, login, DevicesTest.PASSWORD);
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The error line is read from the login fragment left on screen, with up to 30 s for it to
        // show.
        Host.await("the sign-in error", 30000, () -> form.errorText.isShown());
        assertEquals("Logging in from new devices is not allowed for this account. Allow it on one of your devices.",
                form.errorText.getText().toString());

        Host.swapPhone(login, first);
        Host.logIn(activity, login, DevicesTest.PASSWORD);
        DevicesTest.openDevices(activity);
        assertEquals("Allow new devices", menuTitle(activity));
        shadowOf(activity).clickMenuItem(R.id.allowNewDevices);
        Host.await("new devices allowed", 20000, () -> "Disallow new devices".equals(menuTitle(activity)));
        assertEquals(true, Host.serverAccount(login).get("new_devices_allowed"));
    }

    /**
     * Runs the main looper's pending work first, so the toolbar menu reflects the latest change
     * before its title is read; String.valueOf turns a null title into the text null rather than
     * throwing.
     */
    static String menuTitle(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(activity.toolbar.getMenu().findItem(R.id.allowNewDevices).getTitle());
    }
}
