package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules behind setting and removing PINs: the account password must be right, and the
 * destruction PIN can't be the PIN. Each refusal is shown, and nothing changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PinSettingsErrorsTest {

    private static final String PASSWORD = "secret-pass-1";

    @Test
    public void refusalsAreShownAndChangeNothing() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "pine" + System.nanoTime() % 100000, PASSWORD);

        // a wrong password when setting the PIN: the pad says so and stays for another try
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.setPinSwitch) != null);
        activity.findViewById(R.id.setPinSwitch).performClick();
        Host.await("the PIN pad", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE);
        Host.typePin(activity, "1357");
        Host.confirmPassword("wrong-pass-1");
        Host.await("the wrong-password message", 20000, () -> "Wrong password".equals(shown(activity, R.id.errorTitle)));
        assertEquals("Try again", shown(activity, R.id.pinCounts));
        assertFalse(ChatService.getInstance().hasPin());
        Host.typePin(activity, "1357");
        Host.confirmPassword(PASSWORD);
        Host.await("the PIN set", 20000, () -> ChatService.getInstance().hasPin()
                && activity.getCurrentAppScreen() == AppScreen.SETTINGS);

        // the destruction PIN may not be the PIN
        activity.findViewById(R.id.setPinDestroySwitch).performClick();
        Host.await("the PIN pad", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE);
        Host.typePin(activity, "1357");
        Host.confirmPassword(PASSWORD);
        Host.await("the incorrect-PIN message", 20000, () -> "Incorrect PIN".equals(shown(activity, R.id.errorTitle)));
        assertEquals("This PIN cannot be used. Choose another one.", shown(activity, R.id.pinCounts));
        assertFalse(ChatService.getInstance().hasPinDestroy());

        // a wrong password when removing the PIN: the switch goes back on, the PIN stays
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.SETTINGS);
        SwitchCompat pinSwitch = activity.findViewById(R.id.setPinSwitch);
        pinSwitch.performClick();
        assertFalse(pinSwitch.isChecked());
        Host.confirmPassword("wrong-pass-1");
        Host.await("the switch back on", 20000, () -> pinSwitch.isChecked());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(ChatService.getInstance().hasPin());
    }

    /** The text of the view if it is shown, else null. */
    private static String shown(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view != null && view.isShown() ? view.getText().toString() : null;
    }
}
