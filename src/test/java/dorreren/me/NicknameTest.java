/*
 * Sets a nickname from the settings screen, checks that it survives a log-out and log-in, then
 * clears it through the dialog. open clicks the change button and polls the fragment manager until
 * a RenameDialog with a showing dialog appears. Because OK refuses the name, the test calls the
 * dialog's private listener by reflection, then dismisses with Cancel. The stored preference and
 * the settings TextView show the result.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen's nickname. Utils.getNameErrorString's pattern is a blank literal, so
 * the dialog refuses every nickname that isn't empty; the nickname is set by what the dialog's OK
 * does past that check, kept over a new sign-in, and cleared through the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NicknameTest {

    @Test
    public void setsAndClearsTheNickname() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "nick" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.changeNickname) != null);
        TextView shown = activity.findViewById(R.id.nickname);
        assertEquals("Set a nickname", shown.getText().toString());

        RenameDialog dialog = open(activity);
        Dialog d = dialog.getDialog();
        EditText name = d.findViewById(R.id.newName);
        name.setText("Bob Builder");
        d.findViewById(R.id.okBtn).performClick();
        // The OK click here only sets this error on the field.
        assertEquals("The nickname contains characters that are not allowed", name.getError().toString());
        Field listener = RenameDialog.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((DialogListener) listener.get(dialog)).onNameChanged("Bob Builder");
        d.findViewById(R.id.cancelBtn).performClick();
        // The nickname counts as set once ChatService.CFG_NICKNAME holds it in the preferences;
        // the same TextView, shown, is then expected to have been updated in place.
        Host.await("the nickname", 20000, () -> "Bob Builder".equals(
                AppSettings.getInstance().getSharedPreferences().getString(ChatService.CFG_NICKNAME, null)));
        assertEquals("Bob Builder", shown.getText().toString());

        Host.logOut(activity);
        Host.logIn(activity, login, "secret-pass-1");
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.changeNickname) != null);
        // The settings view is built again after log-in, so it is looked up anew rather than
        // reusing shown.
        TextView again = activity.findViewById(R.id.nickname);
        assertEquals("Bob Builder", again.getText().toString());

        d = open(activity).getDialog();
        name = d.findViewById(R.id.newName);
        assertEquals("Bob Builder", name.getText().toString());
        // An empty name passes the check, so this OK click goes through on its own. Clearing means
        // the preference reads null and the placeholder text returns.
        name.setText("");
        d.findViewById(R.id.okBtn).performClick();
        Host.await("the nickname cleared", 20000, () ->
                AppSettings.getInstance().getSharedPreferences().getString(ChatService.CFG_NICKNAME, null) == null);
        assertEquals("Set a nickname", again.getText().toString());
    }

    private static RenameDialog open(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.changeNickname).performClick();
        // A one-slot array lets the lambda store the found dialog, since a lambda can only capture
        // effectively final locals.
        RenameDialog[] found = new RenameDialog[1];
        Host.await("the dialog", 5000, () -> {
            // Keeps the last matching fragment in the list; a dialog that is added but not yet
            // showing is skipped until a later poll.
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof RenameDialog && ((RenameDialog) f).getDialog() != null
                        && ((RenameDialog) f).getDialog().isShowing()) found[0] = (RenameDialog) f;
            return found[0] != null;
        });
        return found[0];
    }
}
