/*
 * Signs up and checks the colour that `dorrerenGreen` resolves to in the starting theme. `pick`
 * opens Settings' appearance dialog and clicks a choice. The choice recreates the activity, which
 * the test detects when `controller.get()` returns a different instance. Each new instance is
 * checked for its `dorrerenGreen` colour and its `dayTheme` flag: theme 2 stays a day theme, and
 * dark mode then turns `dayTheme` off with another colour. `dialog` returns the tagged dialog
 * fragment only while its dialog is showing.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The appearance dialog of Settings: picking the second colour theme, then dark mode, recreates
 * the screen in that theme (the blue accent, then the night colours).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {

    @Test
    public void themeAndDarkModeRecreateTheScreen() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "th" + System.nanoTime() % 100000;
        Host.signUp(controller.get(), login, "secret-pass-1");
        MainActivity first = controller.get();
        assertEquals(Color.parseColor("#2E9E5B"), Utils.getColorFromAttr(first, R.attr.dorrerenGreen));

        pick(first, R.id.theme2);
        // `recreate` replaces the controller's activity, so a changed reference means the theme
        // change has been applied.
        Host.await("the activity in theme 2", 10000, () -> controller.get() != first);
        MainActivity second = controller.get();
        assertEquals(Color.parseColor("#2F6FD0"), Utils.getColorFromAttr(second, R.attr.dorrerenGreen));
        // Theme 2 alone changes the accent colour; it is still a day theme until dark mode is
        // picked.
        assertTrue(Utils.getBooleanFromAttr(second, R.attr.dayTheme));

        pick(second, R.id.darkThemeOn);
        Host.await("the activity in dark mode", 10000, () -> controller.get() != second);
        MainActivity third = controller.get();
        assertFalse(Utils.getBooleanFromAttr(third, R.attr.dayTheme));
        assertEquals(Color.parseColor("#5B93E6"), Utils.getColorFromAttr(third, R.attr.dorrerenGreen));
    }

    /** Opens Settings, then its appearance dialog, and taps a choice. */
    static void pick(MainActivity activity, int choice) throws InterruptedException {
        if (activity.getCurrentAppScreen() != AppScreen.SETTINGS) activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.darkMode) != null);
        // Reuses an appearance dialog already present under the `ThemeDialog` tag. Only when none
        // exists is `darkMode` clicked to open one.
        DialogFragment open = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ThemeDialog");
        if (open == null) {
            activity.findViewById(R.id.darkMode).performClick();
            Host.await("the appearance dialog", 5000, () -> dialog(activity) != null);
        }
        // The clicked choice id is looked up inside the dialog's own view tree, not the
        // activity's.
        dialog(activity).getDialog().findViewById(choice).performClick();
    }

    static DialogFragment dialog(MainActivity activity) {
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ThemeDialog");
        // Returns null unless the fragment, its dialog and the dialog's showing state are all
        // present, so `Host.await` keeps polling until the dialog is really up.
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
    }
}
