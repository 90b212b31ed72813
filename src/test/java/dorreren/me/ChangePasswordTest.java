/*
 * Drives the settings screen's password-change dialog against a server started by Host, with a
 * fresh account for each run. The test signs up, keeps the stored public signing key, and opens
 * the dialog from settings. It then submits the same dialog three times: new passwords that
 * differ, a wrong old password, and a correct change. dialog finds the dialog fragment by its
 * class's simple name used as the tag. fill resets all three fields before each submit, so nothing
 * typed in one attempt leaks into the next.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen's password change, its two refusals (new passwords that differ, a
 * wrong old password), new signing keys, and a sign-in with the new password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void changesThePasswordAndSignsInWithIt() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The nanoTime remainder gives the login a suffix that varies between runs, so a rerun
        // against the same server signs up a new account instead of reusing an old one.
        String login = "carl" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        // Saved before the change so that the later check can prove a successful change stores a
        // different key under the same preference.
        String signingKey = pref.getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null);
        assertNotNull(signingKey);

        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.changePass) != null);
        activity.findViewById(R.id.changePass).performClick();
        // The fragment can exist before its Dialog is built, so both must be non-null before any
        // field is looked up in the dialog.
        Host.await("the dialog", 5000, () -> dialog(activity) != null && dialog(activity).getDialog() != null);
        Dialog d = dialog(activity).getDialog();
        EditText oldPass = d.findViewById(R.id.oldPass), newPass = d.findViewById(R.id.newPass),
                repeat = d.findViewById(R.id.repeatNewPass);
        TextView error = d.findViewById(R.id.errorText);

        fill(oldPass, newPass, repeat, "secret-pass-1", "secret-pass-2", "secret-pass-3");
        d.findViewById(R.id.change).performClick();
        // The mismatch is settled without the server: the error is set on the new-password field
        // and is read straight after the click, with no wait.
        assertEquals("The passwords do not match", newPass.getError().toString());

        fill(oldPass, newPass, repeat, "secret-pass-9", "secret-pass-2", "secret-pass-2");
        d.findViewById(R.id.change).performClick();
        // A wrong old password is only known once the server has answered, so this check waits for
        // the error view to show.
        Host.await("the error", 60000, error::isShown);
        assertEquals("Wrong password", error.getText().toString());

        fill(oldPass, newPass, repeat, "secret-pass-1", "secret-pass-2", "secret-pass-2");
        d.findViewById(R.id.change).performClick();
        // A successful change closes the dialog. This is the longest limit in the test, and the
        // toast is read only after the dialog is gone.
        Host.await("the dialog to close", 120000, () -> !d.isShowing());
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertNotEquals(signingKey, pref.getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null));

        Host.logOut(activity);
        Host.logIn(activity, login, "secret-pass-2");
    }

    private static ChangePasswordDialog dialog(MainActivity activity) {
        // Returns null until the dialog fragment has been added under this tag, which is why the
        // wait above checks it before use.
        return (ChangePasswordDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ChangePasswordDialog.class.getSimpleName());
    }

    /**
     * Sets all three fields, so each attempt replaces whatever the previous attempt left in them.
     */
    private static void fill(EditText oldPass, EditText newPass, EditText repeat, String o, String n, String r) {
        oldPass.setText(o);
        newPass.setText(n);
        repeat.setText(r);
    }
}
