package dorreren.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.MessageState;
import dorreren.me.files.FileInfo;

/**
 * Another app shares a file, then a text, into the app: the share screen lists the chats,
 * a tap on one sends what was shared there, and the screen closes once it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    @Test
    public void sharesAFileAndATextIntoAChat() throws Exception {
        // a device's decoder takes no document for a picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        main.pause().stop();

        byte[] data = new byte[100000];
        new Random(n).nextBytes(data);
        File doc = new File(activity.getCacheDir(), "minutes.pdf");
        Files.write(doc.toPath(), data);
        Uri uri = FileProvider.getUriForFile(activity, "dorreren.me.provider", doc);
        share(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri), "ben" + n);
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see page 2"), "ben" + n);

        main.start().resume();
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment chat = activity.getChatFragment();
        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        Host.awaitRunning("both sent", 20000, () -> rows.getItemCount() == 2
                && rows.getMessageByIndex(1).getState() == MessageState.SENT && rows.getMessageByIndex(0).getState() == MessageState.SENT);
        FileInfo info = new FileInfo(rows.getMessageByIndex(0).getFileInfoJson(), null);
        assertEquals("minutes.pdf", info.NAME);
        assertArrayEquals(Arrays.copyOfRange(data, 16, data.length), Host.decryptPastFirstBlock(info.FILE_AES_KEY, Host.serverFile(info.ID)));
        assertEquals("see page 2", rows.getMessageByIndex(1).getText());
        // The text's row shows no text: the file-message prefix is a blank literal
        // (db/ChatMessage.java:163 startsWith("")), so the text message is a FILE_OUT whose row
        // can't read a FileInfo from it.
    }

    /**
     * Starts the share screen as Android does for the intent, taps the chat with the login, and
     * waits for the screen to close (then ends it as Android ends a finished activity).
     */
    private static void share(Intent intent, String login) throws InterruptedException {
        // starting an activity moves the shared stream and text into the intent's ClipData
        intent.migrateExtraStreamToClipData(Application.getContext());
        ActivityController<ImportFileActivity> share = Robolectric.buildActivity(ImportFileActivity.class, intent).setup();
        RecyclerView list = share.get().findViewById(R.id.contacts);
        Host.await("the chat " + login + " listed", 10000, () -> Host.contactRow(list, login) != null);
        // left and back again, the screen keeps what it shows
        Fragment shown = share.get().getSupportFragmentManager().findFragmentById(R.id.container);
        share.pause().resume();
        share.get().getSupportFragmentManager().executePendingTransactions();
        assertSame(shown, share.get().getSupportFragmentManager().findFragmentById(R.id.container));
        Host.contactRow(list, login).performClick();
        Host.awaitRunning("the share screen closed", 30000, () -> share.get().isFinishing());
        share.pause().stop().destroy();
    }
}
