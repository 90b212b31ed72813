package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatStatus;

/**
 * A user finds another by login on the search screen, taps the result and confirms; the
 * found user becomes an outgoing contact request in the list. A login nobody has is reported as
 * not found; a tap on a request not yet accepted opens no chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

    @Test
    public void findsAUserByLoginAndAddsThem() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        String ann = "ann" + n;
        Host.signUp(activity, ann, "secret-pass-1");
        Host.logOut(activity);
        Host.signUp(activity, "bob" + n, "secret-pass-2");

        shadowOf(activity).clickMenuItem(R.id.search);
        Host.await("the search screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.SEARCH);
        ContactSearchFragment search = (ContactSearchFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // a login nobody has: the screen says so, with the query
        String nobody = "nobody" + n;
        search.userName.setText(nobody);
        // the query goes to the server after 300 ms without typing
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.await("not found", 10000, () -> search.userNotFound.getVisibility() == View.VISIBLE
                && nobody.contentEquals(search.userNotFoundName.getText()));

        search.userName.setText(ann);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView results = activity.findViewById(R.id.results);
        Host.await("the search result", 10000, () -> results.getChildCount() == 1);
        assertEquals(ann, ((TextView) results.getChildAt(0).findViewById(R.id.contactName)).getText().toString());

        results.getChildAt(0).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(ann));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Host.await("the request in the list", 10000, () -> {
            for (Chat chat : ChatService.getContactListAdapter().getContacts())
                if (chat.getStatus() == ChatStatus.UNAUTH_OUT && ann.equals(chat.getLogin())) return true;
            return false;
        });
        // the found user now shows as the request, not as a second search result
        Host.await("one row", 5000, () -> results.getChildCount() == 1
                && activity.getString(R.string.contactRequestOut).contentEquals(
                        ((TextView) results.getChildAt(0).findViewById(R.id.lastMessage)).getText()));
        assertEquals(ann, ((TextView) results.getChildAt(0).findViewById(R.id.contactName)).getText().toString());
        assertEquals(View.GONE, search.userNotFound.getVisibility());

        // searched again, the server's answer doesn't offer the contact a second time
        Object answered = search.getLastResults();
        search.userName.setText(ann);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.await("the second answer", 10000, () -> search.getLastResults() != answered);
        assertTrue(search.getLastResults().isEmpty());
        Host.await("the list redrawn", 5000, () -> results.getChildCount() == 1);
        assertEquals(ann, ((TextView) results.getChildAt(0).findViewById(R.id.contactName)).getText().toString());

        // until ann accepts, a tap on the request opens no chat
        results.getChildAt(0).performClick();
        Host.await("the tap handled", 1000, () -> true);
        assertEquals(AppScreen.SEARCH, activity.getCurrentAppScreen());
    }
}
