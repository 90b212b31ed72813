/*
 * Runs the storage flow through the real app: Host.startServer, sign-up and a chat with yourself
 * come first, then a 300000-byte file is written into that chat's content folder before the
 * storage screen is opened. The test waits for the chat's row to show that size, clears it, and
 * checks that the file is gone and the clear button hidden. It then opens the cleaner settings
 * from the menu and checks how closing the dialog is refused or allowed. The steps after clicks
 * poll with Host.await because their effects arrive later. The two helpers at the end find the
 * shown cleaner dialog and read a row's text.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The storage screen shows what a chat's files take and clears them; its menu opens the cleaner
 * settings, which refuse a day count that is not positive in a rule turned on and keep the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void showsAndClearsAChatsFilesAndKeepsCleanerSettings() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // nanoTime % 100000 leaves at most five digits, e.g. "sto4217", so each run most likely
        // signs up a login not used before on the same server.
        String login = "sto" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        ChatService service = ChatService.getInstance();
        // The chat with yourself, made as the backup's send makes it (ChatService.sendBackupToMe).
        service.addContact(service.getUserId(), "add_myself");
        // Exactly one contact is expected (the chat with yourself), so index 0 below is that chat
        // and its id names the content folder.
        Host.await("the chat with yourself", 20000, () -> ChatService.getContactListAdapter().getContacts().size() == 1);
        int chatId = ChatService.getContactListAdapter().getContacts().get(0).getChatId();
        // A file downloaded into that chat.
        File content = new File(new File(Application.getContext().getFilesDir(), login), "chat_content/" + chatId);
        // Creates filesDir/<login>/chat_content/<chatId> with any missing parents; the result is
        // not checked, so a failure would show up at the write below.
        content.mkdirs();
        File photo = new File(content, "photo.jpg");
        // 300000 zero bytes; the expected text comes from the same Utils.readableFileSize call
        // below, so the test does not depend on how sizes are formatted.
        Files.write(photo.toPath(), new byte[300000]);

        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.storage) != null);
        activity.findViewById(R.id.storage).performClick();
        Host.await("the storage screen", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StorageFragment);
        StorageFragment storage = (StorageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = storage.storageUsageList;
        // The size is computed after the row appears, so the wait needs both one row and the size
        // text; an empty or different text keeps polling until the 20 s limit.
        Host.await("the chat's size", 20000, () -> list.getChildCount() == 1
                && Utils.readableFileSize(300000).equals(text(list.getChildAt(0), R.id.size)));

        list.getChildAt(0).findViewById(R.id.clear).performClick();
        // Clearing keeps the row and only changes its size text, so the same child at index 0 is
        // read again.
        Host.await("the files cleared", 20000, () -> "No files".equals(text(list.getChildAt(0), R.id.size)));
        assertFalse(photo.exists());
        // With nothing left to clear, the row hides its clear button entirely (GONE, not
        // INVISIBLE).
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.clear).getVisibility());

        // Robolectric's activity shadow fires the options item R.id.setting as if it had been
        // picked from the menu.
        shadowOf(activity).clickMenuItem(R.id.setting);
        Host.await("the cleaner settings", 5000, () -> cleanerDialog(storage) != null);
        Dialog dialog = cleanerDialog(storage);
        // Turns the delete-by-time rule on, so its day field is checked when the dialog closes.
        dialog.findViewById(R.id.deleteByTime).performClick();
        EditText days = dialog.findViewById(R.id.inputFileDays);
        // 0 is not positive, so the close below must be refused: the field gets "Wrong value" and
        // the dialog stays shown.
        days.setText("0");
        dialog.findViewById(R.id.close).performClick();
        Host.await("the check", 5000, () -> days.getError() != null);
        assertEquals("Wrong value", days.getError().toString());
        assertTrue(dialog.isShowing());
        // a rule turned off can be turned on, and once off again is not checked, whatever its
        // fields hold
        assertTrue(dialog.findViewById(R.id.deleteByTimeAndSize).isEnabled());
        // Turns the second rule on and empties its day field, then the click at 80 turns it off
        // again. Closing then succeeds, which shows that a rule that is off is not checked.
        dialog.findViewById(R.id.deleteByTimeAndSize).performClick();
        ((EditText) dialog.findViewById(R.id.inputFileDays2)).setText("");
        dialog.findViewById(R.id.deleteByTimeAndSize).performClick();
        days.setText("7");
        dialog.findViewById(R.id.close).performClick();
        Host.await("the dialog to close", 5000, () -> !dialog.isShowing());
        // Each getter's default differs from the expected value for the first two checks (false vs
        // true, 60 vs 7), so those asserts only pass if the dialog wrote the keys. The third
        // expects false, which is also its default.
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        assertTrue(pref.getBoolean("cleaner_by_date", false));
        assertEquals(7, pref.getInt("cleaner_by_date_interval", 60));
        assertFalse(pref.getBoolean("cleaner_by_date_and_size", false));
    }

    /**
     * Looks in the storage fragment's child manager by tag. It gives null while the fragment or
     * its dialog is absent or not yet showing, so Host.await can poll on it.
     */
    static Dialog cleanerDialog(StorageFragment storage) {
        DialogFragment d = (DialogFragment) storage.getChildFragmentManager().findFragmentByTag("StorageCleanerSettingsDialog");
        return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d.getDialog() : null;
    }

    /**
     * Casts the view with that id inside the row to TextView; a missing id gives a
     * NullPointerException and a non-TextView a ClassCastException.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
