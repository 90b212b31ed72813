/*
 * Opens the devices screen for a fresh account, signs the same account in from a second client
 * that is a bare WebSocket, and waits for the screen to add that device's row, online and with its
 * name. The client sends the server's JSON actions directly, through connect and ask from
 * PasswordChangedElsewhereTest, and the server's events are gathered in one queue that both
 * requests share.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The devices screen is open while the account signs in on a new phone: the phone's row comes
 * with its name, online.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSignInTest {

    @Test
    public void aNewPhoneShowsOnlineWhileTheScreenIsOpen() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "nw" + System.nanoTime() % 100000;
        Host.signUp(activity, login, DevicesTest.PASSWORD);
        DevicesFragment devices = DevicesTest.openDevices(activity);
        assertEquals(List.of("this device"), DevicesTest.states(devices));

        // the new phone, as a plain WebSocket: it signs in and sends its keys and name
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        WebSocket phone = PasswordChangedElsewhereTest.connect(events);
        // A random 32-byte id in hex names the new device, and the same guid in both requests ties
        // the keys to that sign-in.
        String guid = Utils.bytesToHex(Utils.getRandomData(32));
        PasswordChangedElsewhereTest.ask(phone, events, "signed_in", new JSONObject().put("action", "sign_in")
                .put("request_id", "sign_in").put("platform", "android").put("protocol", 10).put("login", login)
                .put("passkey", Utils.calcPasskey(login, DevicesTest.PASSWORD)).put("guid", guid));
        PasswordChangedElsewhereTest.ask(phone, events, "keys_updated", new JSONObject().put("action", "update_keys")
                .put("request_id", "update_keys").put("public_key", "the new phone's key").put("guid", guid)
                .put("public_key_signature", "-").put("home_key", Utils.bytesToHex(Utils.getRandomData(32)))
                .put("device_name", "Tablet"));
        // Two rows mean the new device was added; its row is then found by the index of online
        // among the states.
        Host.awaitLive("the new phone's row", 20000, () -> DevicesTest.states(devices).size() == 2);
        Host.awaitLive("the new phone online", 20000, () -> DevicesTest.states(devices).contains("online"));
        TextView name = devices.deviceList.getChildAt(DevicesTest.states(devices).indexOf("online")).findViewById(R.id.deviceName);
        assertEquals("Tablet", name.getText().toString());
        // Closing with code 1000 ends the extra connection normally.
        phone.close(1000, null);
    }
}
