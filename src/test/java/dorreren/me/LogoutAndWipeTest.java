/*
 * Checks that the settings screen's log-out-and-remove dialog refuses a wrong word and, given
 * "delete", clears the login's prefs, removes its database, files folder and entry in the users
 * set, and returns to an empty login form. The test signs up a fresh login against the started
 * server, then runs the dialog first with "keep" and then with "delete", checking the files after
 * each. wipe drives one pass of the dialog, and dialog finds its fragment by tag.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * "log out and remove" goes ahead only with the confirmation word, and then leaves nothing
 * of the login on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutAndWipeTest {

    @Test
    public void wipesTheLoginOnlyWithTheWord() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The nanoTime suffix, 0 to 99999 after the modulo, gives each run a new login on the same
        // server.
        String login = "walt" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        Application app = Application.getContext();
        File prefs = new File(app.getFilesDir().getParent(), "shared_prefs/" + login + ".xml");
        File db = app.getDatabasePath(login + ".db");
        // The prefs file and database are named after the login, so these two paths are what the
        // wipe must remove.
        assertTrue(prefs.exists() && db.exists());

        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.logoutAndRemove) != null);
        wipe(activity, "keep");
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(AppScreen.SETTINGS, activity.getCurrentAppScreen());
        assertTrue(prefs.exists() && db.exists());

        wipe(activity, "delete");
        Host.await("the login screen", 20000, () -> activity.getCurrentAppScreen() == AppScreen.LOGIN);
        // the server's logged_out reply runs the logout once more, which writes the (empty) prefs again
        assertTrue(app.getSharedPreferences(login, android.content.Context.MODE_MULTI_PROCESS).getAll().isEmpty());
        assertFalse(db.exists());
        assertFalse(new File(app.getFilesDir(), login).exists());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getStringSet("users", java.util.Collections.emptySet()).contains(login));
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("", form.userName.getText().toString());
    }

    private static void wipe(MainActivity activity, String word) throws InterruptedException {
        activity.findViewById(R.id.logoutAndRemove).performClick();
        // The fragment can be found before its dialog is built, so both are awaited before any of
        // the dialog's views are read.
        Host.await("the dialog", 5000, () -> dialog(activity) != null && dialog(activity).getDialog() != null);
        Dialog d = dialog(activity).getDialog();
        ((EditText) d.findViewById(R.id.text)).setText(word);
        d.findViewById(R.id.wipe).performClick();
        // A null tag lookup means the fragment was dismissed, so the checks that follow see the
        // screen the button left.
        Host.await("the dialog to close", 5000, () -> dialog(activity) == null);
    }

    /**
     * Null when no dialog with the tag equal to its simple class name is showing.
     */
    private static LogoutAndWipeDialog dialog(MainActivity activity) {
        return (LogoutAndWipeDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(LogoutAndWipeDialog.class.getSimpleName());
    }
}
