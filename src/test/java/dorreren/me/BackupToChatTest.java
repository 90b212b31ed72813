/*
 * Signs up, waits until the first history load is ready, and then starts a backup with a plain
 * click, which sends it to the chat with yourself instead of a document. The test polls until that
 * chat exists and holds one sent message with a local file. It then opens the chat from the
 * contact list and taps the file's download button, which opens RestoreFromChatDialog. After a
 * wrong and then the right password, the dialog asks the user to leave the app, and the decrypted
 * preferences are kept in the temp directory as XML without the session.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The backup's tap sends it to the chat with yourself; a tap on it there decrypts it
 * for the next start and asks the user to leave the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupToChatTest {

    @Test
    public void sendsTheBackupToTheChatWithYourselfAndRestoresFromIt() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "bex" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        Host.await("the first history", 20000, () -> ChatService.getInstance().isReadyToLoadAllHistory());

        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.backup) != null);
        activity.findViewById(R.id.backup).performClick();
        // This file's dialog helper returns null until the dialog is showing, so it can serve
        // directly as the wait condition.
        Host.await("the backup dialog", 5000, () -> dialog(activity, BackupDialog.class) != null);
        Dialog d = dialog(activity, BackupDialog.class);
        ((EditText) d.findViewById(R.id.password)).setText("backup-pass");
        d.findViewById(R.id.startBackup).performClick();
        assertEquals("The backup was sent to the chat with yourself", ShadowToast.getTextOfLatestToast());

        // the self chat is made, the file uploaded, and its message sent (the send waits 100 ms)
        Host.await("the chat with yourself", 20000, () -> ChatService.getContactListAdapter().getContacts().size() == 1);
        Chat self = ChatService.getContactListAdapter().getContacts().get(0);
        ChatListAdapter messages = ChatDB.getInstance(Application.getContext()).getChatAdapter(self.getChatId(), false);
        // At most 600 rounds, each moving the main looper's clock 200 ms and sleeping 100 ms of
        // real time, which is about a minute of real time and two minutes of looper time. The
        // send's 100 ms delay runs on that looper, so it must be advanced.
        for (int i = 0; i < 600 && !sent(messages); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
        assertTrue(sent(messages));

        activity.goBack();
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        RecyclerView contacts = activity.findViewById(R.id.contactList);
        Host.await("the chat's row", 5000, () -> contacts.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is the self chat, the only contact.
        contacts.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.await("the chat", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
        RecyclerView chat = activity.findViewById(R.id.chatList);
        Host.await("the file's row", 5000, () -> chat.findViewHolderForAdapterPosition(0) != null);
        // The backup file is the chat's only message, at row 0.
        chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.download).performClick();
        Host.await("the restore dialog", 5000, () -> dialog(activity, RestoreFromChatDialog.class) != null);

        Dialog r = dialog(activity, RestoreFromChatDialog.class);
        ((EditText) r.findViewById(R.id.password)).setText("wrong-pass");
        r.findViewById(R.id.startRestore).performClick();
        // A wrong password keeps the dialog open with this error, so the same dialog is used
        // again.
        assertEquals("Incorrect password", ((TextInputLayout) r.findViewById(R.id.passwordLayout)).getError().toString());
        ((EditText) r.findViewById(R.id.password)).setText("backup-pass");
        r.findViewById(R.id.startRestore).performClick();
        // On success the dialog does not close: it switches to its exit state, showing the exit
        // button and the almost_done title.
        assertTrue(r.findViewById(R.id.exitApp).isShown());
        assertEquals(activity.getString(R.string.almost_done), ((TextView) r.findViewById(R.id.dlgTitle)).getText().toString());
        // what Application.restoreKey copies into shared_prefs on the next start
        File kept = new File(Application.getContext().getTmpDir(), login + ".xml");
        assertTrue(kept.exists());
        String xml = org.apache.commons.io.FileUtils.readFileToString(kept, java.nio.charset.StandardCharsets.UTF_8);
        // The login is written as a plain string entry of the kept preferences.
        assertTrue(xml.contains("<string name=\"" + ChatService.CFG_LOGIN + "\">" + login + "</string>"));
        assertTrue(xml.contains("name=\"" + RsaUtils.CFG_MY_PUBLIC_KEY + "\""));
        // The session is left out, so the next start needs a log-in.
        assertFalse(xml.contains("name=\"" + ChatService.CFG_SESS + "\""));
    }

    /**
     * The backup counts as sent only when the chat holds exactly one message, its state is past
     * UNSENT and its local file path is set. With no messages, or two or more, this returns false.
     */
    private static boolean sent(ChatListAdapter messages) {
        ChatMessage m = messages.getItemCount() == 1 ? messages.getMessageByIndex(0) : null;
        return m != null && m.getState() != MessageState.UNSENT && m.getFilelocalPath() != null;
    }

    private static Dialog dialog(MainActivity activity, Class<? extends androidx.fragment.app.DialogFragment> type) {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        // Returns null unless the dialog exists and is showing, and unlike BackupRestoreTest's
        // helper it does not wait.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f.getDialog() : null;
    }
}
