package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings switches are kept in the login's preferences, shown again when the screen reopens and
 * read where they act: "hide preview" secures the window, also on the next start.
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

        SettingsFragment settings = openSettings(activity);
        // from Android 8 the notification channel decides sound and vibration: its entry is shown, not their switches
        assertEquals(View.VISIBLE, settings.notifSettingsNew.getVisibility());
        assertEquals(View.GONE, settings.notifSettingsOld.getVisibility());
        assertFalse(settings.disablePreview.isChecked());
        settings.disablePreview.performClick();
        settings.soundNotif.performClick();
        settings.protocolB.performClick();
        assertTrue(secured(activity));

        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        assertTrue(pref.getBoolean(ChatService.CFG_HIDE_PREVIEW, false));
        assertFalse(pref.getBoolean(ChatService.CFG_NOTIF_SOUND, true));
        assertFalse(pref.getBoolean(ChatService.CFG_USE_PROTOCOL_A, true));

        activity.onBackPressed();
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        settings = openSettings(activity);
        assertTrue(settings.disablePreview.isChecked());
        assertFalse(settings.soundNotif.isChecked());
        assertTrue(settings.protocolB.isChecked());
        assertFalse(settings.protocolA.isChecked());

        // A new MainActivity, as on the next start, secures its window from the stored switch.
        controller.recreate();
        MainActivity recreated = controller.get();
        Host.await("the recreated activity", 5000, () -> recreated.getCurrentAppScreen() != null);
        assertTrue(secured(recreated));
    }

    static boolean secured(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    static SettingsFragment openSettings(MainActivity activity) throws InterruptedException {
        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment
                && activity.findViewById(R.id.disablePreview) != null);
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
