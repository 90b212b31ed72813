package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * At sign-in: the password was changed on another device, so the server's signing key is not
 * the one this device holds; signing in with the new password makes the keys again and keeps them.
 * Two phones are played by one app: phone 1's stored data is set aside while phone 2 is used.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyConsistencyTest {

    @Test
    public void takesTheSigningKeyChangedOnAnotherDevice() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "kim" + System.nanoTime() % 100000;
        Application app = Application.getContext();
        File prefs = new File(app.getFilesDir().getParent(), "shared_prefs/" + login + ".xml");
        File db = app.getDatabasePath(login + ".db");

        Host.signUp(activity, login, "secret-pass-1");
        int phone1 = ChatService.getInstance().getMyDeviceId();
        Host.logOut(activity);
        byte[] phone1Prefs = Files.readAllBytes(prefs.toPath()), phone1Db = Files.readAllBytes(db.toPath());
        app.deleteSharedPreferences(login);
        db.delete();

        Host.logIn(activity, login, "secret-pass-1");
        assertNotEquals(phone1, ChatService.getInstance().getMyDeviceId());
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        String oldKey = pref.getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null);
        // what ChangePasswordDialog's button does once its fields are checked
        Application.getWorkerHandler().post(() -> ChatService.getInstance().changePasskey(
                Utils.calcPasskey(login, "secret-pass-1"), Utils.calcPasskey(login, "secret-pass-2"), "secret-pass-2"));
        Host.await("the new signing key", 120000,
                () -> !oldKey.equals(pref.getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null)));
        String newKey = pref.getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null);
        Host.logOut(activity);

        app.deleteSharedPreferences(login);
        Files.write(prefs.toPath(), phone1Prefs);
        Files.write(db.toPath(), phone1Db);
        assertEquals(oldKey.trim(), app.getSharedPreferences(login, Context.MODE_MULTI_PROCESS)
                .getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null).trim());
        Host.logIn(activity, login, "secret-pass-2");
        assertEquals(phone1, ChatService.getInstance().getMyDeviceId());
        assertEquals(newKey.trim(), AppSettings.getInstance().getSharedPreferences()
                .getString(RsaUtils.CFG_MY_EDDSA_PUBLIC_KEY, null).trim());
    }
}
