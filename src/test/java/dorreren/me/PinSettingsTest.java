/*
 * Takes one account through four settings changes in a fixed order: set the PIN, set the
 * self-destruct PIN, remove the self-destruct PIN, remove the PIN. Each step is checked by the
 * latest toast and by the switches. The order matters because the self-destruct switch is checked
 * as enabled after the PIN is set and as disabled once the PIN is removed.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The PIN and the destruction PIN are set and removed from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PinSettingsTest {

    private static final String PASSWORD = "secret-pass-1";

    @Test
    public void setsAndRemovesThePinAndTheDestructionPin() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "pina" + System.nanoTime() % 100000, PASSWORD);

        // The second argument picks which PIN is set: false for the PIN and true for the
        // self-destruct PIN, as the toasts that follow show.
        Host.setPinInSettings(activity, false, "1357", PASSWORD);
        assertEquals("PIN set", ShadowToast.getTextOfLatestToast());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.setPinSwitch)).isChecked());
        assertTrue(activity.findViewById(R.id.setPinDestroySwitch).isEnabled());

        Host.setPinInSettings(activity, true, "2468", PASSWORD);
        assertEquals("Self-destruct PIN set", ShadowToast.getTextOfLatestToast());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.setPinDestroySwitch)).isChecked());

        // Removal goes through the same switch, and the password must be confirmed before
        // ChatService drops the self-destruct PIN.
        activity.findViewById(R.id.setPinDestroySwitch).performClick();
        Host.confirmPassword(PASSWORD);
        Host.await("the destruction PIN removed", 20000, () -> !ChatService.getInstance().hasPinDestroy());
        assertEquals("Self-destruct PIN removed", ShadowToast.getTextOfLatestToast());
        // Removing the self-destruct PIN leaves the PIN itself in place.
        assertTrue(ChatService.getInstance().hasPin());

        activity.findViewById(R.id.setPinSwitch).performClick();
        Host.confirmPassword(PASSWORD);
        Host.await("the PIN removed", 20000, () -> !ChatService.getInstance().hasPin());
        assertEquals("PIN removed", ShadowToast.getTextOfLatestToast());
        assertFalse(((SwitchCompat) activity.findViewById(R.id.setPinSwitch)).isChecked());
        assertFalse(activity.findViewById(R.id.setPinDestroySwitch).isEnabled());
    }
}
