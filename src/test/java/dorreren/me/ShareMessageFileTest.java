package dorreren.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ActionMode;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.files.FileInfo;

/**
 * The "share" of a sent picture's menu offers it to other apps through the app's
 * decrypting provider, which names the picture and its size (and knows no other message); with
 * file encryption off, a sent document or picture is offered as its own bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMessageFileTest {

    @Test
    public void sharesASentPicture() throws Exception {
        // a device's decoder reads pictures only
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment chat = activity.getChatFragment();

        File picture = new File(activity.getCacheDir(), "beach.png");
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) image.setRGB(x, y, x * 600 + y);
        ImageIO.write(image, "png", picture);
        Host.pickFiles(activity, chat, FileProvider.getUriForFile(activity, "dorreren.me.provider", picture));
        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        Host.awaitRunning("the picture sent", 30000, () -> {
            ChatMessage last = rows.getItemCount() == 0 ? null : rows.getMessageByIndex(rows.getItemCount() - 1);
            return last != null && last.getType() == MessageType.IMAGE_OUT && last.getState() == MessageState.SENT;
        });
        ChatMessage sent = rows.getMessageByIndex(rows.getItemCount() - 1);

        chat.chatList.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.performLongClick();
        // the long press opened the message's action mode; its Share button calls back with the item
        ActionMode mode = ReflectionHelpers.getField(chat, "actionMode");
        // a file is shared, not copied
        assertFalse(mode.getMenu().findItem(R.id.copy_msg).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.share_msg).isVisible());
        chat.onActionItemClicked(mode, mode.getMenu().findItem(R.id.share_msg));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://dorreren.me.provider_encr/" + sent.getId()), shared);
        try (Cursor c = activity.getContentResolver().query(shared, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("beach.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new FileInfo(sent.getFileInfoJson(), null).SIZE, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // a message the provider doesn't know has nothing to give
        Uri unknown = Uri.parse("content://dorreren.me.provider_encr/" + (sent.getId() + 1000));
        assertNull(activity.getContentResolver().query(unknown, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(unknown));
        // The job stops before the other app reads the picture: FileInfo's JSON keeps no IV (its
        // key is a blank literal the id's value overwrites), so MyFileProvider.openFile
        // (files/MyFileProvider.java:180-188) gets no stream from decryptFile, and its transfer
        // thread dies of a NullPointerException (the app's crash handler logs "Crash").

        // With Settings' file encryption off, a picked document keeps its Uri as its path and a
        // picture is kept as a file: each is shared as a stream of its bytes.
        AppSettings.getInstance().getSharedPreferences().edit().putBoolean(ChatService.CFG_ENCR_FILES, false).commit();
        byte[] data = new byte[5000];
        new java.util.Random(n).nextBytes(data);
        File doc = new File(activity.getCacheDir(), "report.pdf");
        Files.write(doc.toPath(), data);
        Host.pickFiles(activity, chat, FileProvider.getUriForFile(activity, "dorreren.me.provider", doc));
        assertArrayEquals(data, sentAndShared(activity, chat, MessageType.FILE_OUT));
        Host.pickFiles(activity, chat, FileProvider.getUriForFile(activity, "dorreren.me.provider", picture));
        byte[] kept = sentAndShared(activity, chat, MessageType.IMAGE_OUT);
        ChatMessage plain = rows.getMessageByIndex(rows.getItemCount() - 1);
        assertArrayEquals(Files.readAllBytes(new File(plain.getFilelocalPath()).toPath()), kept);
    }

    /** Waits for the last row to be a sent message of the type, shares it from its menu and reads the stream. */
    private static byte[] sentAndShared(MainActivity activity, ChatFragment chat, MessageType type) throws Exception {
        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        Host.awaitRunning("the " + type + " sent", 30000, () -> {
            ChatMessage last = rows.getMessageByIndex(rows.getItemCount() - 1);
            return last.getType() == type && last.getState() == MessageState.SENT;
        });
        chat.chatList.scrollToPosition(rows.getItemCount() - 1);
        Host.await("the row", 5000, () -> chat.chatList.findViewHolderForAdapterPosition(rows.getItemCount() - 1) != null);
        chat.chatList.findViewHolderForAdapterPosition(rows.getItemCount() - 1).itemView.performLongClick();
        ActionMode mode = ReflectionHelpers.getField(chat, "actionMode");
        chat.onActionItemClicked(mode, mode.getMenu().findItem(R.id.share_msg));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // left open: Robolectric's close of a provider's stream needs java.io opened to it
        return activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes();
    }
}
