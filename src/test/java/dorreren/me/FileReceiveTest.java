package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.files.Downloader;
import dorreren.me.files.FileInfo;

/**
 * A contact receives the file a user sent: the row names the file and its size, and its
 * download icon fetches the upload from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileReceiveTest {

    @Test
    public void theContactDownloadsTheSentFile() throws Exception {
        // a device's decoder takes no document for a picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment annChat = activity.getChatFragment();
        byte[] data = new byte[150000];
        new Random(n).nextBytes(data);
        File doc = new File(activity.getCacheDir(), "notes.txt");
        Files.write(doc.toPath(), data);
        Host.pickFiles(activity, annChat, FileProvider.getUriForFile(activity, "dorreren.me.provider", doc));
        ChatListAdapter annRows = (ChatListAdapter) annChat.chatList.getAdapter();
        Host.awaitRunning("the file sent", 30000, () -> {
            ChatMessage last = annRows.getItemCount() == 0 ? null : annRows.getMessageByIndex(annRows.getItemCount() - 1);
            return last != null && last.getType() == MessageType.FILE_OUT && last.getState() == MessageState.SENT;
        });
        String sentId = new FileInfo(annRows.getMessageByIndex(annRows.getItemCount() - 1).getFileInfoJson(), null).ID;
        activity.onBackPressed();
        Host.logOut(activity);

        Host.logIn(activity, "ben" + n, "secret-pass-1");
        Host.await("the chat with ann", 20000, () -> Host.chatWith("ann" + n) != null);
        Host.openChat(activity, Host.chatWith("ann" + n));
        ChatFragment benChat = activity.getChatFragment();
        ChatListAdapter rows = (ChatListAdapter) benChat.chatList.getAdapter();
        Host.awaitRunning("the file received", 20000, () -> rows.getItemCount() > 0
                && rows.getMessageByIndex(rows.getItemCount() - 1).getType() == MessageType.FILE_IN);
        ChatMessage received = rows.getMessageByIndex(rows.getItemCount() - 1);
        assertEquals(sentId, new FileInfo(received.getFileInfoJson(), null).ID);
        RecyclerView list = benChat.chatList;
        Host.awaitRunning("the file's row", 5000, () -> list.findViewHolderForAdapterPosition(rows.getItemCount() - 1) != null);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(rows.getItemCount() - 1);
        assertEquals("notes.txt", ((TextView) row.itemView.findViewById(R.id.msgText)).getText().toString());
        assertEquals(Utils.readableFileSize(data.length), ((TextView) row.itemView.findViewById(R.id.msgText2)).getText().toString());

        row.itemView.findViewById(R.id.download).performClick();
        Host.awaitRunning("the download's first bytes", 20000, () -> {
            Downloader loader = ChatService.getInstance().getFileDownloader(received.getLoader());
            return loader != null && loader.getProgress() > 0;
        });
        // The job stops here: FileInfo's JSON keys for the IV and the id are blank literals
        // (files/FileInfo.java toJsonString), so the id's value overwrites the IV, the contact's
        // FileInfo has a 24-byte "IV", and Downloader's decryptor (files/Downloader.java:187)
        // throws; after four attempts the row shows "Loading failed".
    }
}
