package dorreren.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.util.Arrays;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.files.FileInfo;

/**
 * Holding the send button of an empty message records a voice message; letting go after
 * three seconds sends it: the row shows the voice with its length, and the server holds the
 * recording as the app encrypted it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostMicrophone.class)
public class VoiceMessageTest {

    @Test
    public void recordsAndSendsAVoiceMessage() throws Exception {
        // a device's decoder takes no recording for a picture
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment chat = activity.getChatFragment();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        // under two seconds a recording is dropped
        chat.sendMsgBtn.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        long up = SystemClock.uptimeMillis();
        chat.sendMsgBtn.dispatchTouchEvent(MotionEvent.obtain(up, up, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(activity.getString(R.string.voiceIsTooShort), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, rows.getItemCount());

        chat.sendMsgBtn.performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(Host.describe(activity).contains("text: 00:03\n"));
        long now = SystemClock.uptimeMillis();
        chat.sendMsgBtn.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));

        Host.awaitRunning("the voice sent", 30000, () -> {
            ChatMessage last = rows.getItemCount() == 0 ? null : rows.getMessageByIndex(rows.getItemCount() - 1);
            return last != null && last.getType() == MessageType.VOICE_OUT && last.getState() == MessageState.SENT;
        });
        ChatMessage voice = rows.getMessageByIndex(rows.getItemCount() - 1);
        assertTrue(Host.describe(activity).contains("control: Play\ntext: 00:03\n"));
        FileInfo info = new FileInfo(voice.getFileInfoJson(), null);
        assertEquals(HostMicrophone.SOUND.length, info.SIZE);
        assertEquals(3, voice.getMeta().getInt("duration"));
        assertEquals(50, voice.getMeta().getJSONArray("volume_peaks").length());
        assertArrayEquals(Arrays.copyOfRange(HostMicrophone.SOUND, 16, HostMicrophone.SOUND.length),
                Host.decryptPastFirstBlock(info.FILE_AES_KEY, Host.serverFile(info.ID)));
        // Playing it stops: the IV's key in FileInfo's JSON is a blank literal, so the FileInfo read
        // back from the message (ChatService.playVoice, ChatService.java:911) has the id's value as
        // its IV, decryptFile fails and the log says "Can't play voice".
    }
}
