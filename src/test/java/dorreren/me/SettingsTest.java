/*
 * Signs up, creates a chat with oneself, and sends one message to confirm the sent sound plays. It
 * then flips the Settings switches for hide preview, sound, push notifications and protocol. The
 * test checks the window is secured, reads the login's preferences, sends a silent message, and
 * reopens Settings to see the switches restored. Recreating the activity must secure the new
 * window from the stored flag. Finally, with the activity in the background, a push is dropped
 * while push notifications are off and shown once the preference is set. Helpers: `sendInOwnChat`
 * runs a send round trip from contacts, `openSettings` waits for the settings views, and `secured`
 * tests the window flag.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import dorreren.me.db.Chat;
import dorreren.me.fcm.MyFirebaseMessagingService;

/**
 * Settings switches are kept in the login's preferences, shown again when the screen reopens and
 * read where they act: "hide preview" secures the window, also on the next start; with Sound off a
 * sent message is silent, with Push notifications off no push is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void switchesAreKeptAndApplied() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "set" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        Chat own = Host.addOwnChat();
        // The `SoundPool` is read from `ChatService`'s `sp` field and wrapped in its Robolectric
        // shadow, which records every resource played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(ChatService.getInstance(), "sp"));
        sendInOwnChat(activity, own, "with sound");
        assertTrue(sounds.wasResourcePlayed(R.raw.message_sent));
        // Clears the record so the later `assertFalse` sees only sounds played after the switch
        // change.
        sounds.clearPlayed();

        SettingsFragment settings = openSettings(activity);
        // Sound, Vibration and Push notifications are shown beside the notification channel's entry
        assertEquals(View.VISIBLE, settings.notifSettingsNew.getVisibility());
        assertEquals(View.VISIBLE, settings.notifSettingsOld.getVisibility());
        assertFalse(settings.disablePreview.isChecked());
        // Each click toggles its switch. Hide preview starts off and goes on, sound goes off, push
        // goes off, and the protocol B button selects B.
        settings.disablePreview.performClick();
        settings.soundNotif.performClick();
        settings.pushNotif.performClick();
        settings.protocolB.performClick();
        // `FLAG_SECURE` is set at once, without leaving the screen.
        assertTrue(secured(activity));

        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check. For example, hide preview defaults to false here and must read true.
        assertTrue(pref.getBoolean(ChatService.CFG_HIDE_PREVIEW, false));
        assertFalse(pref.getBoolean(ChatService.CFG_NOTIF_SOUND, true));
        assertFalse(pref.getBoolean(ChatService.CFG_USE_PROTOCOL_A, true));

        activity.onBackPressed();
        sendInOwnChat(activity, own, "silent");
        assertFalse(sounds.wasResourcePlayed(R.raw.message_sent));
        settings = openSettings(activity);
        // A fresh `SettingsFragment` is built on reopening, so these states are read back from the
        // stored preferences.
        assertTrue(settings.disablePreview.isChecked());
        assertFalse(settings.soundNotif.isChecked());
        assertTrue(settings.protocolB.isChecked());
        assertFalse(settings.protocolA.isChecked());

        // A new MainActivity, as on the next start, secures its window from the stored switch.
        controller.recreate();
        MainActivity recreated = controller.get();
        // A non-null screen is the sign that the recreated activity finished its setup.
        Host.await("the recreated activity", 5000, () -> recreated.getCurrentAppScreen() != null);
        assertTrue(secured(recreated));

        // in the background, a push for this account is shown only once Push notifications is on again
        shadowOf(recreated.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) recreated.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing and stopping puts the app in the background, the state this push check is about.
        controller.pause().stop();
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        RemoteMessage push = new RemoteMessage.Builder("fcm").addData("message", "1 new message")
                .addData("userid", Integer.toString(ChatService.getInstance().getUserId()))
                .addData("fromid", Integer.toString(own.getChatId())).build();
        fcm.onMessageReceived(push);
        Host.pass(1000);
        // With push notifications off, the first push posts nothing.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // `commit` writes synchronously, so the next `onMessageReceived` already sees the switch
        // on.
        pref.edit().putBoolean(ChatService.CFG_NOTIF_PUSH, true).commit();
        fcm.onMessageReceived(push);
        Host.pass(1000);
        // Exactly one notification: the second push posted it, and the first added none.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Starts from contacts, opens the own chat, and waits for `chatList` to exist, because the
     * fragment's views are created after it opens. It then sends, goes back and waits for contacts
     * again, so the next step starts from the same screen.
     */
    static void sendInOwnChat(MainActivity activity, Chat own, String text) throws InterruptedException {
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        Host.openChat(activity, own);
        Host.await("the chat's views", 5000, () -> activity.getChatFragment().chatList != null);
        Host.sendText(activity.getChatFragment(), text);
        activity.onBackPressed();
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
    }

    static boolean secured(MainActivity activity) {
        // `FLAG_SECURE` is a bit in the window's flags, so a non-zero mask means it is set.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static SettingsFragment openSettings(MainActivity activity) throws InterruptedException {
        activity.switchScreen(AppScreen.SETTINGS);
        // The fragment can be attached before its views exist, so the wait also needs
        // `disablePreview` before the fragment is returned.
        Host.await("the settings screen", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment
                && activity.findViewById(R.id.disablePreview) != null);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
