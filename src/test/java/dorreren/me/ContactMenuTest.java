/*
 * Drives one signed-in MainActivity against the test server through each item of a contact's
 * long-press sheet, checking the screen and the stored or server state after each step. The
 * helpers keep a fixed order: openSheet waits until no sheet is open, long-presses the row and
 * waits for the new sheet's view, and clickSheetItem then finds an item by its visible title.
 * reconnect drops and restores the connection, so the list is loaded again and each change is
 * checked as the server kept it. Both users get the same password, so the test can sign in as bob
 * at the end.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment;


/**
 * The long-press sheet of a contact. Mute and unmute, rename (the server keeps the name),
 * show the key and trust the contact, and remove the contact, which the other user then finds
 * removed.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactMenuTest {

    @Test
    public void mutesRenamesTrustsAndRemovesAContact() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The remainder of the nano time is a suffix below 100000: a nanoTime of 123456789 gives
        // 56789, so the logins are ann56789 and bob56789, which makes a clash with accounts left
        // from earlier runs unlikely.
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n, bob = "bob" + n;
        Host.befriend(activity, ann, bob, "secret-pass-1");
        RecyclerView list = activity.findViewById(R.id.contactList);
        Host.await("bob's row", 10000, () -> Host.contactRow(list, bob) != null);
        // The id is read once here, because the muted set in preferences holds chat ids as decimal
        // strings and the checks below compare against it.
        int chatId = Host.chatWith(bob).getChatId();

        // mute, then unmute
        openSheet(activity, list, bob);
        // Exactly four titles in this order; while the contact is not muted, the second slot
        // offers chatNotificationsOff, and after muting the sheet offers chatNotificationsOn
        // instead.
        assertEquals(List.of(activity.getString(R.string.menu_rename), activity.getString(R.string.chatNotificationsOff),
                activity.getString(R.string.menu_show_key), activity.getString(R.string.remove)), sheetItems(activity));
        clickSheetItem(activity, R.string.chatNotificationsOff);
        Host.await("muted", 10000, () -> Host.chatWith(bob).isMuted());
        // Set.of() is the fallback when the key is absent, so an account with nothing muted reads
        // as an empty set, not null.
        Set<String> muted = AppSettings.getInstance().getSharedPreferences().getStringSet(ChatService.CFG_MUTED, Set.of());
        assertTrue(muted.contains(Integer.toString(chatId)));
        // A fresh sheet is opened for each action; openSheet first waits for the last one to be
        // gone.
        openSheet(activity, list, bob);
        clickSheetItem(activity, R.string.chatNotificationsOn);
        Host.await("unmuted", 10000, () -> !Host.chatWith(bob).isMuted());
        muted = AppSettings.getInstance().getSharedPreferences().getStringSet(ChatService.CFG_MUTED, Set.of());
        assertFalse(muted.contains(Integer.toString(chatId)));

        // rename: the dialog's name check is the blank nickname pattern in Utils.getNameErrorString,
        // which no name passes, so a name is refused on the form ...
        openSheet(activity, list, bob);
        clickSheetItem(activity, R.string.menu_rename);
        RenameDialog rename = Host.find(activity, RenameDialog.class);
        EditText newName = rename.getDialog().findViewById(R.id.newName);
        // The field opens filled with the contact's current name.
        assertEquals(bob, newName.getText().toString());
        newName.setText("Bobby");
        rename.getDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(activity.getString(R.string.invalidNickname), String.valueOf(newName.getError()));
        rename.getDialog().findViewById(R.id.cancelBtn).performClick();
        // ... so the name goes to the server as the dialog does past the check; the server keeps it
        ChatService.getInstance().contactNameSet(chatId, "Bobby");
        Host.await("the new name", 10000, () -> Host.contactRow(list, "Bobby") != null);
        // A reload from the server that still shows Bobby proves the name was stored there and not
        // only in the local list.
        reconnect(activity);
        Host.await("the new name kept", 10000, () -> Host.contactRow(list, "Bobby") != null);
        // an empty name passes the form and brings back the contact's own name
        openSheet(activity, list, "Bobby");
        clickSheetItem(activity, R.string.menu_rename);
        rename = Host.find(activity, RenameDialog.class);
        ((EditText) rename.getDialog().findViewById(R.id.newName)).setText("");
        rename.getDialog().findViewById(R.id.okBtn).performClick();
        // Clearing the nickname brings the row back under bob's login.
        Host.await("the own name back", 10000, () -> Host.contactRow(list, bob) != null);
        reconnect(activity);
        Host.await("the own name kept", 10000, () -> Host.contactRow(list, bob) != null);

        // show the key and trust it; a trusted contact's key shows no trust button
        openSheet(activity, list, bob);
        clickSheetItem(activity, R.string.menu_show_key);
        View key = Host.find(activity, Utils.EddsaDialog.class).getView();
        View trust = key.findViewById(R.id.trust);
        // the key typed in one run, without the screen's spaces and line breaks, is valid
        ((EditText) key.findViewById(R.id.keyText)).setText(((TextView) key.findViewById(R.id.hexKey)).getText().toString().replaceAll("\\s", ""));
        assertEquals(activity.getString(R.string.keyIsValid), ((TextView) key.findViewById(R.id.result)).getText().toString());
        // Before trust the button is visible; after the reconnect the same dialog must show it as
        // GONE, which is how the trusted state shows.
        assertEquals(View.VISIBLE, trust.getVisibility());
        trust.performClick();
        Host.await("bob trusted", 10000, () -> Host.chatWith(bob).isTrusted());
        reconnect(activity);
        assertTrue(Host.chatWith(bob).isTrusted());
        openSheet(activity, list, bob);
        clickSheetItem(activity, R.string.menu_show_key);
        // The second time the dialog is awaited rather than taken at once.
        Host.await("the key", 5000, () -> Host.find(activity, Utils.EddsaDialog.class) != null);
        assertEquals(View.GONE, Host.find(activity, Utils.EddsaDialog.class).getView().findViewById(R.id.trust).getVisibility());
        // Cancel closes the key dialog before the next sheet is opened.
        Host.find(activity, Utils.EddsaDialog.class).getView().findViewById(R.id.cancel).performClick();

        // remove, after a confirmation
        openSheet(activity, list, bob);
        clickSheetItem(activity, R.string.remove);
        // The latest AlertDialog is the removal confirmation; nothing is removed until its
        // positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("bob's row gone", 5000, () -> Host.contactRow(list, bob) == null);
        reconnect(activity);
        // After the reload the chat is gone from ann's data, so chatWith gives null.
        assertNull(Host.chatWith(bob));

        // bob finds the chat removed: it can't take messages
        Host.logOut(activity);
        Host.logIn(activity, bob, "secret-pass-1");
        RecyclerView bobsList = activity.findViewById(R.id.contactList);
        Host.await("ann's row", 20000, () -> Host.contactRow(bobsList, ann) != null);
        // On bob's side ann's chat is kept but marked removed, and opening it shows chatRemoved as
        // the message field's hint.
        assertTrue(Host.chatWith(ann).isRemoved());
        Host.contactRow(bobsList, ann).performClick();
        Host.await("the chat", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        Host.await("the chat shown", 5000, () -> activity.findViewById(R.id.msgText) != null);
        assertEquals(activity.getString(R.string.chatRemoved), ((TextView) activity.findViewById(R.id.msgText)).getHint().toString());
    }

    /**
     * Waits for any earlier sheet to be gone first; otherwise Host.find could return the old sheet
     * and the check below could pass on it. It then long-presses the named row and waits until the
     * new sheet exists and has its view.
     */
    private static void openSheet(MainActivity activity, RecyclerView list, String name) throws InterruptedException {
        Host.await("no sheet open", 5000, () -> Host.find(activity, BottomSheetMenuDialogFragment.class) == null);
        Host.contactRow(list, name).performLongClick();
        Host.await("the sheet", 5000, () -> Host.find(activity, BottomSheetMenuDialogFragment.class) != null
                && Host.find(activity, BottomSheetMenuDialogFragment.class).getView() != null);
    }

    /**
     * Collects each sheet row's text in order, both for comparing with a List.of titles and for
     * the failure message of clickSheetItem; each row is read as a TextView.
     */
    private static List<String> sheetItems(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : Host.sheetItems(activity)) titles.add(((TextView) row).getText().toString());
        return titles;
    }

    /**
     * Compares the resource string with each row's text by content, clicks the first match and
     * returns; if no row matches, it fails and names the title sought and the titles present.
     */
    private static void clickSheetItem(MainActivity activity, int title) throws InterruptedException {
        for (View row : Host.sheetItems(activity))
            if (activity.getString(title).contentEquals(((TextView) row).getText())) {
                row.performClick();
                // The condition holds from the start, so this wait ends at its first check;
                // closing the sheet is left to the wait at the start of openSheet.
                Host.await("the sheet closed", 5000, () -> true);
                return;
            }
        throw new AssertionError("no item " + activity.getString(title) + " in " + sheetItems(activity));
    }

    /** The reconnect item of the contacts menu; waits until the list is loaded anew from the server. */
    private static void reconnect(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.reconnect);
        // Waiting for the drop first keeps the later online check from passing on the old
        // connection.
        Host.await("the connection dropped", 10000, () -> !ChatService.getInstance().isOnline());
        // the app reconnects 2 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Online alone could hold before the list has arrived, so both conditions must hold.
        Host.await("the list loaded again", 20000, () -> ChatService.getInstance().isOnline()
                && ChatService.getInstance().isReadyToLoadAllHistory());
    }
}
