package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The devices screen of an account used on two phones: the other phone's device is listed, locked
 * (it can't sign in then), unlocked, logged out and removed from the long-press sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    static final String PASSWORD = "secret-pass-1";

    @Test
    public void listsLocksUnlocksLogsOutAndRemovesTheOtherPhone() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "dev" + System.nanoTime() % 100000;
        Host.signUp(activity, login, PASSWORD);
        Host.logOut(activity);
        Host.Phone first = Host.swapPhone(login, null);
        Host.logIn(activity, login, PASSWORD);

        DevicesFragment devices = openDevices(activity);
        assertEquals(List.of("offline", "this device"), states(devices));

        pickOnSheet(activity, devices, 0, "Lock");
        enterPassword(PASSWORD);
        Host.await("the lock", 20000, () -> states(devices).equals(List.of("offline, locked", "this device")));

        // The locked phone can't sign in.
        Host.logOut(activity);
        Host.Phone second = Host.swapPhone(login, first);
        Host.startLogIn(activity, login, PASSWORD);
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.await("the sign-in error", 30000, () -> form.errorText.isShown());
        assertEquals("This device is locked. Unlock it on another of your devices.", form.errorText.getText().toString());
        assertEquals(AppScreen.LOGIN, activity.getCurrentAppScreen());

        Host.swapPhone(login, second);
        Host.logIn(activity, login, PASSWORD);
        DevicesFragment again = openDevices(activity);
        Host.await("the list", 10000, () -> states(again).equals(List.of("offline, locked", "this device")));
        pickOnSheet(activity, again, 0, "Unlock");
        Host.await("the unlock", 20000, () -> states(again).equals(List.of("offline", "this device")));

        // The other phone had signed out to hand over (one app at a time), so logging it out
        // changes nothing to see; this runs the request and its reply through the app.
        pickOnSheet(activity, again, 0, "Log out this device");
        Host.await("the log-out", 20000, () -> states(again).equals(List.of("offline", "this device")));

        pickOnSheet(activity, again, 0, "Remove");
        enterPassword(PASSWORD);
        Host.await("the removal", 20000, () -> states(again).equals(List.of("this device")));
        assertEquals(1, ((List<?>) Host.serverAccount(login).get("devices")).size());

        // The device in hand can't be managed from here.
        again.deviceList.getChildAt(0).performLongClick();
        assertEquals("This is the device you are using", ShadowToast.getTextOfLatestToast());
        assertNull(sheet(activity));
    }

    /** Opens Settings, then Devices, and waits for the server's list. */
    static DevicesFragment openDevices(MainActivity activity) throws InterruptedException {
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.devices) != null);
        activity.findViewById(R.id.devices).performClick();
        Host.await("the devices screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.DEVICES
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment);
        DevicesFragment devices = (DevicesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.await("the devices list", 20000, () -> !states(devices).isEmpty());
        return devices;
    }

    /** The state line of each shown device row, top to bottom. */
    static List<String> states(DevicesFragment devices) {
        List<String> states = new ArrayList<>();
        RecyclerView list = devices.deviceList;
        for (int i = 0; i < list.getChildCount(); i++) {
            states.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceState)).getText().toString());
        }
        return states;
    }

    /** Long-presses a device row and taps an item of the sheet that opens. */
    static void pickOnSheet(MainActivity activity, DevicesFragment devices, int row, String item) throws InterruptedException {
        devices.deviceList.getChildAt(row).performLongClick();
        Host.await("the sheet", 5000, () -> sheet(activity) != null && sheet(activity).getDialog() != null
                && sheet(activity).getDialog().isShowing());
        Host.clickText(sheet(activity).getDialog().getWindow().getDecorView(), item);
        Host.await("the sheet to close", 5000, () -> sheet(activity) == null);
    }

    static DialogFragment sheet(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BottomSheetMenuDialogFragment");
    }

    /** Types the password into the open password dialog and presses OK. */
    static Dialog enterPassword(String password) throws InterruptedException {
        Host.await("the password dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pwd) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.pwd)).setText(password);
        View ok = dialog.findViewById(R.id.ok);
        ok.performClick();
        return dialog;
    }
}
