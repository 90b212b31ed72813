package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.MessageState;

/**
 * B opens the search from the chat's menu, a one-letter query is
 * refused with a hint, a longer one is searched through the chat up to its first row, and Back
 * closes the search. A word of a text message is never found: every text is a file row (the blank
 * file prefix in ChatMessage), and ChatListAdapter's search matches file rows by their file name
 * only, so the chat begins with a file.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest {

    @Test
    public void theSearchPanelSearchesTheChat() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        ChatListAdapter list = (ChatListAdapter) chat.chatList.getAdapter();
        File doc = new File(activity.getCacheDir(), "march-minutes.txt");
        Files.write(doc.toPath(), new byte[1000]);
        Host.pickFiles(activity, chat, FileProvider.getUriForFile(activity, "dorreren.me.provider", doc));
        Host.awaitRunning("the file sent", 30000, () -> list.getItemCount() == 1
                && list.getMessageByIndex(0).getType() == MessageType.FILE_OUT
                && list.getMessageByIndex(0).getState() == MessageState.SENT);
        Host.sendText(chat, "The minutes of March");

        Host.tapMenuItem(activity, R.id.search_text);
        View panel = chat.getTitle().findViewById(R.id.searchPanel);
        EditText query = chat.getTitle().findViewById(R.id.searchText);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, chat.getTitle().findViewById(R.id.contactInfo).getVisibility());

        query.setText("m");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(activity.getString(R.string.short_text), String.valueOf(query.getError()));
        assertEquals(SearchState.NOT_STARTED, list.searchState.getValue());

        query.setText("minutes");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.awaitLive("the search's end", 10000, () -> list.searchState.getValue() == SearchState.FOUND
                || list.searchState.getValue() == SearchState.NOT_FOUND);
        assertEquals(SearchState.FOUND, list.searchState.getValue());
        assertEquals(0, list.searchPosition);
        assertEquals(View.VISIBLE, panel.getVisibility());

        activity.onBackPressed();
        Host.await("the search closed", 5000, () -> panel.getVisibility() == View.GONE);
        assertEquals(AppScreen.CHAT, activity.getCurrentAppScreen());
        assertEquals(View.VISIBLE, chat.getTitle().findViewById(R.id.contactInfo).getVisibility());
        assertEquals(0, query.getText().length());
    }
}
