/*
 * Drives one app session under Robolectric against the replacement server: two users become
 * contacts, the first makes a group with the second, and the test then works the group's info
 * screen from the chat's toolbar. Each step checks three things: the members list on screen, the
 * group's member ids in the service's Chat object, and the chat's event lines. The two private
 * helpers read member names from the rows the members RecyclerView currently has laid out as
 * children. The steps must run in order, because each one waits for the result of the one before.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dorreren.me.db.Chat;

/**
 * The group's info screen, opened from the chat's toolbar, lists its
 * members; a member is removed with the row's button and added again by picking the contact,
 * and the chat shows both changes. A message after the change goes with a new chat key, so the
 * member added does not get the key of the messages before.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    @Test
    public void removesAndAddsAMember() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The suffix is in 0..99999, so "ann"+n and "bob"+n are unlikely to clash with logins left
        // on the server by earlier tests.
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n, bob = "bob" + n;
        // befriend leaves ann signed in, so ann is the one who creates the group and later edits
        // it.
        Host.befriend(activity, ann, bob, "secret-pass-1");
        int bobId = Host.chatWith(bob).getUserId();
        // as the new-group dialog does (GroupChatTest goes through the screen)
        ChatService.getInstance().createGroupChat("Friends", new ArrayList<>(List.of(bobId)));
        RecyclerView list = activity.findViewById(R.id.contactList);
        Host.await("the group", 10000, () -> Host.contactRow(list, "Friends") != null);
        // Takes the adapter's first contact as the group. The later awaits poll this object's
        // member lists, so they depend on the app updating it in place.
        Chat group = ChatService.getContactListAdapter().getChatById(ChatService.getContactListAdapter().getContacts().get(0).getChatId());
        Host.contactRow(list, "Friends").performClick();
        Host.await("the chat", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        Host.sendText(Host.find(activity, ChatFragment.class), "Hello all");
        // This is the key the first message went out with, read after sending so that the group
        // has one; the last line compares it with the key after the changes.
        byte[] keyBefore = group.getAesKey();

        activity.findViewById(R.id.toolbar).performClick();
        Host.await("the group's info", 10000, () -> Host.find(activity, GroupChatInfoFragment.class) != null
                && Host.find(activity, GroupChatInfoFragment.class).getView() != null);
        // left and back again, the app still knows the screen it shows
        main.pause().resume();
        assertEquals(AppScreen.GROUP_CHAT_INFO, activity.getCurrentAppScreen());
        RecyclerView members = Host.find(activity, GroupChatInfoFragment.class).getView().findViewById(R.id.usersList);
        // Two rows are expected: ann herself and bob.
        Host.await("the members", 5000, () -> members.getChildCount() == 2);
        assertEquals(List.of(ann, bob), names(members));
        // one can't remove oneself here
        assertEquals(View.INVISIBLE, member(members, ann).findViewById(R.id.removeUser).getVisibility());

        member(members, bob).findViewById(R.id.removeUser).performClick();
        // After removal getChatUsers is empty even though ann is still in the group, so it holds
        // only the other members. For example, it holds [bobId] after the re-add.
        Host.await("bob removed", 10000, () -> group.getChatUsers().isEmpty() && group.getDeletedChatUsers().contains(bobId));
        Host.await("bob's row gone", 5000, () -> names(members).equals(List.of(ann)));

        // The first click switches the same RecyclerView to a contact picker, and the second click
        // below confirms the selected contacts.
        shadowOf(activity).clickMenuItem(R.id.addUser);
        Host.await("contacts to pick", 5000, () -> Host.contactRow(members, bob) != null);
        Host.contactRow(members, bob).performClick();
        Host.await("bob picked", 5000, () -> Host.contactRow(members, bob).findViewById(R.id.selectedMark).getVisibility() == View.VISIBLE);
        shadowOf(activity).clickMenuItem(R.id.addUser);
        Host.await("bob in the group again", 10000, () -> group.getChatUsers().contains(bobId));
        // Exactly [bobId]: bob is back once, with no duplicate, and ann is not listed.
        assertEquals(List.of(bobId), group.getChatUsers());
        Host.await("the members", 5000, () -> members.getChildCount() == 2);
        assertEquals(List.of(ann, bob), names(members));

        // back in the chat, both changes show as events
        activity.onBackPressed();
        Host.await("the chat", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        Host.await("the events", 10000, () -> Host.describe(activity).contains(activity.getString(R.string.removedFromChatByYou, bob))
                && Host.describe(activity).contains(activity.getString(R.string.addedToChatByYou, bob)));
        Host.sendText(Host.find(activity, ChatFragment.class), "Welcome back");
        // The send after the member changes must use a new key, so the re-added bob does not share
        // the key of the earlier messages.
        assertFalse(Arrays.equals(keyBefore, group.getAesKey()));
    }

    private static List<String> names(RecyclerView members) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < members.getChildCount(); i++)
            names.add(((TextView) members.getChildAt(i).findViewById(R.id.userName)).getText().toString());
        return names;
    }

    private static View member(RecyclerView members, String name) {
        for (int i = 0; i < members.getChildCount(); i++)
            if (name.contentEquals(((TextView) members.getChildAt(i).findViewById(R.id.userName)).getText()))
                return members.getChildAt(i);
        // Lists the names that are shown, so a failed lookup reports the whole member list.
        throw new AssertionError("no member " + name + " in " + names(members));
    }
}
