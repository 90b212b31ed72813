/*
 * Checks the language the server stores for the account's device against the app's locale at three
 * points. changeLanguage copies the current configuration, sets the locale on the copy and passes
 * it to the application's onConfigurationChanged, while locale reads the account record from the
 * server. In the last step the language changes while signed out, so only the next sign-in can
 * carry it.
 */
package dorreren.me;


import android.content.res.Configuration;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server learns the device's language: on sign-up, when the language changes, and on the next
 * sign-in after a change made while signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocaleTest {

    @Test
    public void theServerFollowsTheDeviceLanguage() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "loc" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        Host.await("the locale of sign-up", 10000, () -> "en".equals(locale(login)));

        changeLanguage(activity, Locale.GERMAN);
        Host.await("the new locale", 10000, () -> "de".equals(locale(login)));

        Host.logOut(activity);
        changeLanguage(activity, Locale.FRENCH);
        Host.logIn(activity, login, "secret-pass-1");
        Host.await("the locale changed while signed out", 10000, () -> "fr".equals(locale(login)));
    }

    /** The system's call on a change of the device language. */
    static void changeLanguage(MainActivity activity, Locale locale) {
        // The change is made on a copy, not on the activity's own configuration object.
        Configuration conf = new Configuration(activity.getResources().getConfiguration());
        conf.setLocale(locale);
        Application.getContext().onConfigurationChanged(conf);
    }

    @SuppressWarnings("unchecked")
    static String locale(String login) {
        try {
            List<Map<String, Object>> devices = (List<Map<String, Object>>) Host.serverAccount(login).get("devices");
            // Only the first device's locale is read; an account with no devices gives null, which
            // none of the expected languages matches.
            return devices.isEmpty() ? null : (String) devices.get(0).get("locale");
        } catch (Exception e) {
            // Any failure reading the account fails the test and keeps the cause.
            throw new AssertionError(e);
        }
    }
}
