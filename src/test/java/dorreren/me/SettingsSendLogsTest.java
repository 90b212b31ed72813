/*
 * Exercises the send-logs dialog that `openSendLogs` opens from Settings. After sign-up, a report
 * with a description is sent; the dialog closing marks success. The stub server's logs directory,
 * reached through `logsDir`, must then hold one zip named for the login whose entries, listed by
 * `entries`, are not empty and include no `.lck` file. After the logs are cleared, a second send
 * must leave the dialog open with its error text, and the directory still holds only the first
 * zip.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings' "send report": the app's log files go to the logs server as one zip named for the
 * login; with no log files left there is nothing to send, and the dialog says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSendLogsTest {

    @Test
    public void sendsTheLogsAndFailsWithoutAny() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "logs" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");

        Dialog dialog = openSendLogs(activity);
        ((EditText) dialog.findViewById(R.id.descr)).setText("no sound");
        dialog.findViewById(R.id.send).performClick();
        // The dialog dismissing itself is the only sign that the upload finished, so the wait
        // polls `isShowing` for up to 30 s.
        Host.await("the logs sent", 30000, () -> !dialog.isShowing());
        assertEquals("Logs sent", ShadowToast.getTextOfLatestToast());
        File[] bundles = logsDir().toFile().listFiles();
        assertEquals(1, bundles.length);
        // Only the `-login.zip` ending is checked; whatever precedes the dash in the name is not.
        assertTrue(bundles[0].getName().endsWith("-" + login + ".zip"));
        List<String> entries = entries(bundles[0]);
        // The list itself is the failure message, so a failing run prints the entry names it
        // found.
        assertTrue(entries.toString(), !entries.isEmpty() && entries.stream().noneMatch(n -> n.endsWith(".lck")));

        // The debug screen's "remove logs" leaves nothing to send.
        Logger.getInstanse().clearLogsAndStop();
        Dialog again = openSendLogs(activity);
        again.findViewById(R.id.send).performClick();
        // The visible error text is what marks the failed send; the wait fails if it never
        // appears.
        Host.await("the failure", 30000, () -> again.findViewById(R.id.errorText).isShown());
        assertTrue(again.isShowing());
        // The count is unchanged at one, so the failed send stored nothing on the server.
        assertEquals(1, logsDir().toFile().listFiles().length);
    }

    static Dialog openSendLogs(MainActivity activity) throws InterruptedException {
        // Switches only when needed; the second call arrives already on Settings from the first
        // send.
        if (activity.getCurrentAppScreen() != AppScreen.SETTINGS) activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.sendReport) != null);
        activity.findViewById(R.id.sendReport).performClick();
        // The fragment is added asynchronously, so the wait needs three things in turn: the
        // fragment exists, its dialog exists, and the dialog is showing.
        Host.await("the send-logs dialog", 5000, () -> {
            DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SendLogsDialog");
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        // Returns the `Dialog` rather than the fragment because callers click views inside it.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SendLogsDialog")).getDialog();
    }

    static Path logsDir() throws Exception {
        // `StubServer` is loaded through the system class loader and its static `logsDir` is
        // called by reflection, returning the server's directory as a `Path`.
        return (Path) ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("logsDir").invoke(null);
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Reads entry headers until `getNextEntry` returns null; only names are collected, and
            // no contents are read.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }
}
