package dorreren.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.files.FileInfo;
import dorreren.me.files.LoadingInfo;
import dorreren.me.files.LoadingState;
import dorreren.me.files.Uploader;

/**
 * An upload that breaks off keeps what was sent in the files table; the row offers a retry, which
 * sends only the rest, and the server then holds the whole file. A part that the server refuses
 * breaks the upload off the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class FileResumeTest {

    @Test
    public void anInterruptedUploadResumes() throws Exception {
        // a device's decoder takes no document for a picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment chat = activity.getChatFragment();

        byte[] data = new byte[200000];
        new Random(n).nextBytes(data);
        File doc = new File(activity.getCacheDir(), "video.bin");
        Files.write(doc.toPath(), data);
        Uri uri = FileProvider.getUriForFile(activity, "dorreren.me.provider", doc);
        // while the document's source is broken (a drive gone away), reading breaks off after
        // 100000 bytes; otherwise its provider serves it
        boolean[] broken = {true};
        int[] opened = {0};
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            opened[0]++;
            if (!broken[0]) return null;
            return new FilterInputStream(new ByteArrayInputStream(data)) {
                int read;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (read >= 100000) throw new IOException("the source is gone");
                    int got = super.read(b, off, Math.min(len, 100000 - read));
                    read += got;
                    return got;
                }
            };
        });
        Host.pickFiles(activity, chat, uri);

        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        RecyclerView list = chat.chatList;
        Host.awaitRunning("the upload's error", 30000, () -> {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(rows.getItemCount() - 1);
            return row != null && row.itemView.findViewById(R.id.msgText2).isShown()
                    && ((TextView) row.itemView.findViewById(R.id.msgText2)).getText().toString().equals(activity.getString(R.string.fileLoadingError));
        });
        ChatMessage uploading = rows.getMessageByIndex(rows.getItemCount() - 1);
        // the first block of 65552 bytes went through before the source broke
        LoadingInfo sent = ChatDB.getInstance(activity).getLoadingInfo(uploading.getId());
        assertEquals(65552, sent.getBytes());

        // while the server can't store the file (a folder in its place), it refuses the next part:
        // the upload breaks off again and keeps its offset
        Path held = SettingsSendLogsTest.logsDir().resolveSibling("files").resolve(sent.getFileId());
        byte[] firstBlock = Files.readAllBytes(held);
        Files.delete(held);
        Files.createDirectory(held);
        broken[0] = false;
        Uploader uploader = ChatService.getInstance().getUploader(uploading.getLoader());
        int before = opened[0];
        list.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.findViewById(R.id.download).performClick();
        Host.awaitRunning("the refused part", 30000, () -> opened[0] > before && uploader.getState() == LoadingState.ERROR);
        assertEquals(65552, ChatDB.getInstance(activity).getLoadingInfo(uploading.getId()).getBytes());
        assertEquals(MessageType.FILE_UPLOADING, rows.getMessageByIndex(rows.getItemCount() - 1).getType());

        Files.delete(held);
        Files.write(held, firstBlock);
        list.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.findViewById(R.id.download).performClick();
        Host.awaitRunning("the file sent", 30000, () -> {
            ChatMessage last = rows.getMessageByIndex(rows.getItemCount() - 1);
            return last.getType() == MessageType.FILE_OUT && last.getState() == MessageState.SENT;
        });
        assertNull(ChatDB.getInstance(activity).getLoadingInfo(uploading.getId()));
        FileInfo info = new FileInfo(rows.getMessageByIndex(rows.getItemCount() - 1).getFileInfoJson(), null);
        assertArrayEquals(sent.getPassword(), info.FILE_AES_KEY);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sent.getPassword(), "AES"), new IvParameterSpec(sent.getInitialVector()));
        assertArrayEquals(data, aes.doFinal(Host.serverFile(info.ID)));
    }
}
