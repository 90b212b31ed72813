/*
 * Runs sign-up, log-out, a taken login, a wrong password and a sign-in again as one sequence
 * against a server started through Host. Each asynchronous result is waited for with Host.await
 * before the next step. The user id and device id read after sign-up are compared with those after
 * the last sign-in, so signing in again on this device must give back the same device id.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * This device holds the login's keys: sign up, log out, a taken login, a wrong
 * password, sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signsUpLogsOutAndSignsInAgain() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // A suffix below 100000 taken from nanoTime, giving for example alice42817, keeps logins
        // apart between runs against the same server.
        String login = "alice" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        int userId = ChatService.getInstance().getUserId();
        int deviceId = ChatService.getInstance().getMyDeviceId();
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        // Sign-up must leave a session stored in the preferences.
        assertNotNull(pref.getString(ChatService.CFG_SESS, null));

        Host.logOut(activity);
        // Log-out must remove the session key itself, not just empty it.
        assertFalse(pref.contains(ChatService.CFG_SESS));

        // the sign-up form's button past its blank login pattern (as Host.signUp), with a taken login
        activity.findViewById(R.id.linkReg).performClick();
        Host.await("the sign-up screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.SIGN_UP);
        SignupFragment signup = (SignupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        signup.service.generateRandomGuid();
        // The login from the first sign-up is checked again, and the server must now report it as
        // taken.
        ChatService.getInstance().checkLoginAvailability(login);
        Host.await("the error", 20000, () -> signup.errorText.isShown());
        assertEquals("This login is already taken", signup.errorText.getText().toString());
        activity.goBack();
        Host.await("the login screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.LOGIN);

        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // After going back, the login form is already filled with the last login.
        assertEquals(login, form.userName.getText().toString());

        // A password other than the sign-up one must be refused with the error checked below.
        Host.startLogIn(activity, login, "secret-pass-2");
        Host.await("the error", 20000, () -> form.errorText.isShown());
        assertEquals("Wrong login or password", form.errorText.getText().toString());

        Host.logIn(activity, login, "secret-pass-1");
        // The same account and the same device as at sign-up.
        assertEquals(userId, ChatService.getInstance().getUserId());
        assertEquals(deviceId, ChatService.getInstance().getMyDeviceId());
        assertEquals(login, ChatService.getInstance().getLogin());
    }
}
