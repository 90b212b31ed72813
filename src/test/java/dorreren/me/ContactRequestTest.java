/*
 * Builds a contact request between two fresh accounts and plays its whole course in one activity.
 * Bob sends it, and ann sees it as an incoming request, checks its sheet, accepts it and opens the
 * chat; bob, signed in again, finds ann as a contact. The activity signs out between users, so
 * each sign-in loads that user's list from the server.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment;

import dorreren.me.db.ChatStatus;

/**
 * After signing in, the contact list comes from the
 * server with a request another user sent; a tap accepts it, and a tap on the contact opens the
 * chat. The sender then finds the request accepted. A request's menu offers no rename.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRequestTest {

    @Test
    public void listsARequestAcceptsItAndOpensTheChat() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n, bob = "bob" + n;
        Host.signUp(activity, ann, "secret-pass-1");
        // The id is read right after ann's sign-up, while she is the signed-in user, because bob's
        // request needs it as its target.
        int annId = ChatService.getInstance().getUserId();
        Host.logOut(activity);
        Host.signUp(activity, bob, "secret-pass-2");
        // what the search screen's "add" answer calls (ContactSearchTest goes through it)
        ChatService.getInstance().addContact(annId, "add_contact");
        // The chat showing up in bob's data proves the request went out before he signs out.
        Host.await("the request sent", 10000, () -> Host.chatWith(ann) != null);
        Host.logOut(activity);

        Host.logIn(activity, ann, "secret-pass-1");
        RecyclerView list = activity.findViewById(R.id.contactList);
        Host.await("bob's request in the list", 20000, () -> Host.contactRow(list, bob) != null);
        View row = Host.contactRow(list, bob);
        // An incoming request's row shows contactRequestIn in the last-message slot.
        assertEquals(activity.getString(R.string.contactRequestIn), lastMessage(row));

        // a request can't be renamed yet
        row.performLongClick();
        Host.await("the sheet", 5000, () -> Host.find(activity, BottomSheetMenuDialogFragment.class) != null
                && Host.find(activity, BottomSheetMenuDialogFragment.class).getView() != null);
        List<String> items = new ArrayList<>();
        for (View item : Host.sheetItems(activity)) items.add(((TextView) item).getText().toString());
        // The same sheet as for a contact, but without rename: three items, beginning with
        // chatNotificationsOff.
        assertEquals(List.of(activity.getString(R.string.chatNotificationsOff), activity.getString(R.string.menu_show_key),
                activity.getString(R.string.remove)), items);
        // The sheet is dismissed by hand and awaited gone before the row is tapped.
        Host.find(activity, BottomSheetMenuDialogFragment.class).dismiss();
        Host.await("the sheet closed", 5000, () -> Host.find(activity, BottomSheetMenuDialogFragment.class) == null);

        // The first tap accepts the request and stays on the contacts screen, as checked below;
        // only the next tap opens the chat.
        row.performClick();
        Host.await("the request accepted", 10000, () -> Host.chatWith(bob).getStatus() == ChatStatus.CONTACT);
        // Once the request is accepted, the row's last-message text is empty instead of the
        // request label.
        Host.await("the row redrawn", 5000, () -> lastMessage(Host.contactRow(list, bob)).isEmpty());
        assertEquals(AppScreen.CONTACTS, activity.getCurrentAppScreen());

        Host.contactRow(list, bob).performClick();
        Host.await("the chat", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        assertEquals(bob, ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.switchScreen(AppScreen.CONTACTS);
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        Host.logOut(activity);
        Host.logIn(activity, bob, "secret-pass-2");
        Host.await("ann in bob's list", 20000, () -> Host.chatWith(ann) != null);
        // Bob sees ann as CONTACT, the accepted state, not as a pending request.
        assertEquals(ChatStatus.CONTACT, Host.chatWith(ann).getStatus());
        assertNotNull(Host.contactRow(activity.findViewById(R.id.contactList), ann));
    }

    /**
     * Reads the text of the row's lastMessage view.
     */
    private static String lastMessage(View row) {
        return ((TextView) row.findViewById(R.id.lastMessage)).getText().toString();
    }
}
