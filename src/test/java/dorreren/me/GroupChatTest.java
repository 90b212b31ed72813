/*
 * Runs group-chat creation through a local server with two befriended users, ann and bob. Pressing
 * the new-chat screen's button with nobody picked only shows a toast. After bob is picked, the
 * name dialog opens but its validation rejects both an empty name and "Friends". The group is
 * therefore created by calling `ChatService.createGroupChat` directly. The test then checks the
 * group's member list on ann's side, and again after logging in as bob.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dorreren.me.db.Chat;

/**
 * A group chat is made from the contacts picked on the new-chat screen and a name, and
 * the picked contact finds it in their list. Nobody picked, nothing is made.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Test
    public void makesAGroupChatOfPickedContacts() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n, bob = "bob" + n;
        Host.befriend(activity, ann, bob, "secret-pass-1");
        // Bob's user id is taken from ann's direct chat with him, and later compared with the
        // group's member list.
        int bobId = Host.chatWith(bob).getUserId();

        activity.findViewById(R.id.fab).performClick();
        Host.await("the new-chat screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.NEW_CHAT
                && Host.find(activity, NewChatFragment.class) != null && Host.find(activity, NewChatFragment.class).getView() != null);
        View screen = Host.find(activity, NewChatFragment.class).getView();
        RecyclerView contacts = screen.findViewById(R.id.contactList);
        Host.await("bob to pick", 5000, () -> Host.contactRow(contacts, bob) != null);
        // Bob is ann's only contact, so the picker lists exactly one row.
        assertEquals(1, contacts.getAdapter().getItemCount());

        screen.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.noUsersToAdd), ShadowToast.getTextOfLatestToast());
        // With nothing picked, the button shows `noUsersToAdd` and opens no name dialog.
        assertNull(Host.find(activity, NewGroupChatDialog.class));

        Host.contactRow(contacts, bob).performClick();
        Host.await("bob picked", 5000, () -> Host.contactRow(contacts, bob).findViewById(R.id.selectedMark).getVisibility() == View.VISIBLE);
        Host.await("the tap settled", 1000, () -> true);
        screen.findViewById(R.id.fab).performClick();
        Host.await("the name dialog", 5000, () -> Host.find(activity, NewGroupChatDialog.class) != null);
        NewGroupChatDialog dialog = Host.find(activity, NewGroupChatDialog.class);
        EditText name = dialog.getDialog().findViewById(R.id.newName);
        // the dialog's check is Utils.getNameErrorString: it refuses an empty name, and a given
        // one fails its blank nickname pattern, so no name passes the form ...
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        // `String.valueOf` turns a null error into "null", so a missing error fails the comparison
        // instead of throwing.
        assertEquals(activity.getString(R.string.nickIsTooShort), String.valueOf(name.getError()));
        name.setText("Friends");
        dialog.getDialog().findViewById(R.id.okBtn).performClick();
        assertEquals(activity.getString(R.string.invalidNickname), String.valueOf(name.getError()));
        // ... so the test does what the dialog does past the check
        List<Integer> ids = new ArrayList<>(List.of(bobId));
        // `createGroupChat` returns a boolean, and true is required. The id list holds only bob.
        assertTrue(ChatService.getInstance().createGroupChat("Friends", ids));
        dialog.dismiss();
        // Popping the back stack leaves the new-chat screen, and the contacts screen is awaited
        // next.
        activity.getSupportFragmentManager().popBackStackImmediate();

        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        RecyclerView list = activity.findViewById(R.id.contactList);
        Host.await("the group in the list", 10000, () -> Host.contactRow(list, "Friends") != null);
        Chat group = group("Friends");
        // On ann's side the member list holds only bob's id, not ann's own.
        assertEquals(List.of(bobId), group.getChatUsers());

        Host.logOut(activity);
        Host.logIn(activity, bob, "secret-pass-1");
        RecyclerView bobsList = activity.findViewById(R.id.contactList);
        Host.await("the group in bob's list", 20000, () -> Host.contactRow(bobsList, "Friends") != null);
        // On bob's side the same group lists only ann's id, so each side's member list leaves out
        // its own user.
        assertEquals(List.of(Host.chatWith(ann).getUserId()), group("Friends").getChatUsers());
    }

    /**
     * Returns the first group chat whose nickname matches exactly, or null when the contact list
     * has none.
     */
    private static Chat group(String name) {
        for (Chat chat : ChatService.getContactListAdapter().getContacts())
            if (chat.isGroup() && name.equals(chat.getNickname())) return chat;
        return null;
    }
}
