package dorreren.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.files.FileInfo;

/**
 * A user picks a document with the attach menu's "File" and it goes to a contact: the row
 * becomes a sent file that opens with a tap, and the server holds the whole document, encrypted
 * with the key the message carries.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSendTest {

    @Test
    public void sendsAPickedDocument() throws Exception {
        // a device's decoder takes no document for a picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment chat = activity.getChatFragment();

        byte[] data = new byte[300000];
        new Random(n).nextBytes(data);
        File doc = new File(activity.getCacheDir(), "report.pdf");
        Files.write(doc.toPath(), data);
        // the picker hands back a content Uri, whose path names no file on this device
        Uri uri = FileProvider.getUriForFile(activity, "dorreren.me.provider", doc);
        Host.pickFiles(activity, chat, uri);

        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        Host.awaitRunning("the file sent", 30000, () -> {
            ChatMessage last = rows.getItemCount() == 0 ? null : rows.getMessageByIndex(rows.getItemCount() - 1);
            return last != null && last.getType() == MessageType.FILE_OUT && last.getState() == MessageState.SENT;
        });
        assertTrue(Host.describe(activity).contains("text: report.pdf\n"));
        // a tap on the row opens the sent document through its Uri
        chat.chatList.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.findViewById(R.id.fileBody).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        FileInfo info = new FileInfo(rows.getMessageByIndex(rows.getItemCount() - 1).getFileInfoJson(), null);
        assertEquals("report.pdf", info.NAME);
        assertEquals(data.length, info.SIZE);
        assertArrayEquals(Arrays.copyOfRange(data, 16, data.length), Host.decryptPastFirstBlock(info.FILE_AES_KEY, Host.serverFile(info.ID)));
    }
}
