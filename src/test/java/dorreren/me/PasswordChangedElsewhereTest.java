/*
 * Simulates the same account's other phone with a raw WebSocket that changes the password and
 * signing key, then makes the app reconnect. It checks that the app lands on the login screen with
 * the password-changed message. changePasswordElsewhere sends four requests in order through ask,
 * each waiting for its reply event before the next is sent, over the queue that connect's listener
 * fills. The wait loop drives the main looper by hand so queued main-thread work runs while it
 * waits.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * At authorize, and as another device sees a password change: the password and signing key were
 * changed on another phone, so when this app connects again its signing key is not the server's;
 * it logs out and says the password was changed.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangedElsewhereTest {

    @Test
    public void logsOutWhenTheSigningKeyChangedElsewhere() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "pia" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");

        changePasswordElsewhere(login, "secret-pass-1", "secret-pass-2");
        ChatService.getInstance().restartConnection();
        // Up to 600 rounds: each advances the looper's clock by 500 ms and sleeps 50 ms of real
        // time for other threads. That bounds the wait at about 300 s of looper time and 30 s of
        // sleeping.
        for (int i = 0; i < 600 && activity.getCurrentAppScreen() != AppScreen.LOGIN; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals(AppScreen.LOGIN, activity.getCurrentAppScreen());
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.await("the error", 5000, () -> form.errorText.isShown());
        assertEquals("Your password was changed. Log in with the new password.", form.errorText.getText().toString());
    }

    /**
     * The user's other phone, as a plain WebSocket: it signs in as a new device, changes the
     * passkey and sends its new signing key, as ChangePasswordDialog's flow does there.
     */
    private static void changePasswordElsewhere(String login, String oldPassword, String newPassword) throws Exception {
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        WebSocket ws = connect(events);
        // 32 random bytes as hex give this sign-in a guid of its own, so the server sees a
        // different device; the same guid goes with the first update_keys.
        String guid = Utils.bytesToHex(Utils.getRandomData(32));
        ask(ws, events, "signed_in", new JSONObject().put("action", "sign_in").put("request_id", "sign_in")
                .put("platform", "android").put("protocol", 10).put("login", login)
                .put("passkey", Utils.calcPasskey(login, oldPassword)).put("guid", guid));
        // Registers keys for the newly signed-in device, with a random 32-byte home key.
        ask(ws, events, "keys_updated", new JSONObject().put("action", "update_keys").put("request_id", "update_keys")
                .put("public_key", "the other phone's key").put("guid", guid).put("public_key_signature", "-")
                .put("home_key", Utils.bytesToHex(Utils.getRandomData(32))));
        // Both passkeys are derived from the login and a password, so only the password differs
        // between them.
        ask(ws, events, "passkey_changed", new JSONObject().put("action", "change_passkey").put("request_id", "change_passkey")
                .put("old_passkey", Utils.calcPasskey(login, oldPassword)).put("new_passkey", Utils.calcPasskey(login, newPassword)));
        // The reply is still keys_updated; ask matches the event name and only checks that a
        // request_id is present, so this differing request_id does not matter. The random
        // signing_key leaves the app's key unlike the server's.
        ask(ws, events, "keys_updated", new JSONObject().put("action", "update_keys").put("request_id", "change_password")
                .put("public_key_signatures", new JSONObject()).put("public_key_signature", "-")
                .put("signing_key", Utils.bytesToHex(Utils.getRandomData(32))).put("trust_signatures", new JSONObject()));
        ws.close(1000, null);
    }

    /** A plain WebSocket to the server, as another phone's app; its events go to the queue. */
    static WebSocket connect(BlockingQueue<JSONObject> events) {
        // Each text frame is parsed as JSON and queued; a frame that is not JSON throws
        // AssertionError from the listener.
        return new OkHttpClient().newWebSocket(new Request.Builder().url("wss://ws.chat.example:443").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            events.add(new JSONObject(text));
                        } catch (JSONException e) {
                            throw new AssertionError(e);
                        }
                    }
                });
    }

    static void ask(WebSocket ws, BlockingQueue<JSONObject> events, String reply, JSONObject request) throws Exception {
        ws.send(request.toString());
        while (true) {
            // Waits up to Host.ROOM ms for each event; a timeout gives null and fails with "no "
            // plus the expected reply name.
            JSONObject event = events.poll(Host.ROOM, TimeUnit.MILLISECONDS);
            assertNotNull("no " + reply, event);
            // Any error event fails at once, with the whole event in the message.
            if (event.optString("event").equals("error")) throw new AssertionError(event.toString());
            // Events of another name, or without a request_id, are skipped and the loop polls
            // again.
            if (event.optString("event").equals(reply) && event.has("request_id")) return;
        }
    }
}
