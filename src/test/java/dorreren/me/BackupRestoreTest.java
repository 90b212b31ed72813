/*
 * Runs the key backup on one device from start to end. It signs up, writes an encrypted backup
 * through BackupDialog into a file returned as the document picker's result, and logs out. A
 * restore is then tried while the login's preferences still exist, and it is refused. Next the
 * login's preferences and database are deleted, a wrong and then the right password are tried, and
 * the user signs in. The device id must match, and the restored preferences must hold the public
 * key but no session.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * A key backup saved to a document, restored on the login screen (after the hint,
 * whose "don't show again" holds), and a sign-in on the restored keys as the same device.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backsUpAndRestoresTheKeys() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "bea" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        int deviceId = ChatService.getInstance().getMyDeviceId();
        Application app = Application.getContext();
        // pick hands back this cache file's Uri as the picked document.
        File backup = new File(app.getCacheDir(), "picked-backup.bin");

        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.backup) != null);
        activity.findViewById(R.id.backup).performClick();
        Dialog d = dialog(activity, BackupDialog.class).getDialog();
        ((EditText) d.findViewById(R.id.password)).setText("abc");
        // A long press starts the backup to a document, while BackupToChatTest's plain click sends
        // it to the chat instead. With the three-letter "abc" the layout shows passwordIsTooShort.
        d.findViewById(R.id.startBackup).performLongClick();
        assertEquals(app.getString(R.string.passwordIsTooShort),
                ((TextInputLayout) d.findViewById(R.id.passwordLayout)).getError().toString());
        ((EditText) d.findViewById(R.id.password)).setText("backup-pass");
        d.findViewById(R.id.startBackup).performLongClick();
        // The valid password opens the create-document picker, and pick answers it with the cache
        // file.
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, backup);
        // The dialog closes once the backup is written, and only then are the toast and the file's
        // size checked.
        Host.await("the backup", 5000, () -> !d.isShowing());
        assertEquals("Backup created", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.length() > 0);

        Host.logOut(activity);
        // restored onto the device that holds the login: refused
        activity.findViewById(R.id.restore).performClick();
        Dialog hint = dialog(activity, RestoreDialogHint.class).getDialog();
        ((CheckBox) hint.findViewById(R.id.dontShow)).setChecked(true);
        hint.findViewById(R.id.close).performClick();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, backup);
        restore(activity, "backup-pass");
        // The preferences named after the login still exist, so the restore is refused with this
        // toast.
        assertEquals(login + " is already logged in on this device", ShadowToast.getTextOfLatestToast());

        // a new phone: nothing of the login's here; no hint this time
        app.deleteSharedPreferences(login);
        // With the preferences file named after the login and its login.db gone, nothing of the
        // login is left on the device.
        app.getDatabasePath(login + ".db").delete();
        activity.findViewById(R.id.restore).performClick();
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, backup);
        // The restore dialog appears only after the file is picked, so it is awaited after pick.
        Dialog r = dialog(activity, RestoreDialog.class).getDialog();
        ((EditText) r.findViewById(R.id.password)).setText("wrong-pass");
        r.findViewById(R.id.startRestore).performClick();
        // A wrong password leaves the dialog open with this error, and restore then fills in the
        // same dialog.
        assertEquals("Incorrect password", ((TextInputLayout) r.findViewById(R.id.passwordLayout)).getError().toString());
        restore(activity, "backup-pass");
        assertEquals("Restored. Log in with your password.", ShadowToast.getTextOfLatestToast());
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(login, form.userName.getText().toString());
        // The restored preferences file is named after the login and holds the public key.
        assertNotNull(app.getSharedPreferences(login, android.content.Context.MODE_MULTI_PROCESS).getString(RsaUtils.CFG_MY_PUBLIC_KEY, null));
        // No session comes back with the keys, so a log-in with the account password is still
        // needed.
        assertNull(app.getSharedPreferences(login, android.content.Context.MODE_MULTI_PROCESS).getString(ChatService.CFG_SESS, null));

        Host.logIn(activity, login, "secret-pass-1");
        // Signing in on the restored keys must reuse the device id from sign-up.
        assertEquals(deviceId, ChatService.getInstance().getMyDeviceId());
    }

    /**
     * Finds the fragment by its class's simple name used as the tag, so each dialog must be shown
     * under that tag. It waits up to 5000 ms until the dialog is showing and then returns the
     * fragment.
     */
    private static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> type) throws InterruptedException {
        Host.await(type.getSimpleName(), 5000, () -> {
            T f = type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The system's document picker: the user picks the given file. */
    private static void pick(MainActivity activity, String action, File file) throws InterruptedException {
        // The oldest activity started for a result must be the picker of the expected action, and
        // it is answered with RESULT_OK and the file's Uri as the intent's data.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The condition is true at once, so this returns as soon as Host.await first checks it.
        Host.await("the picked file", 5000, () -> true);
    }

    /**
     * Used for both the refused restore and the accepted one, since the dialog closes in each case
     * and the toast tells them apart afterwards.
     */
    private static void restore(MainActivity activity, String password) throws InterruptedException {
        Dialog r = dialog(activity, RestoreDialog.class).getDialog();
        ((EditText) r.findViewById(R.id.password)).setText(password);
        r.findViewById(R.id.startRestore).performClick();
        Host.await("the restore dialog to close", 5000, () -> !r.isShowing());
    }
}
