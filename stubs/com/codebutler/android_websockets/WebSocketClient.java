// Stand-in for the changed form of com.codebutler.android_websockets.WebSocketClient that no registry
// serves, written from ChatService's calls only. The socket work is handed on to OkHttp's WebSocket
// (TLS through the default trust). Listener calls arrive on OkHttp's reader thread; after a close or
// failure onDisconnect is called once and ChatService reconnects with a new client.
package com.codebutler.android_websockets;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String data, WebSocketClient client);

        void onDisconnect(int code, String reason);
    }

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final AtomicInteger COUNTER = new AtomicInteger();
    // Field names whose values are kept out of the log.
    private static final Set<String> PRIVATE_FIELDS = new HashSet<>(Arrays.asList("password", "passkey",
            "old_passkey", "new_passkey", "pin", "destruction_pin", "session_key", "home_key", "key", "token"));

    private final URI uri;
    private final int clientNumber = COUNTER.incrementAndGet();
    private volatile Listener listener;
    private volatile WebSocket socket;
    private volatile boolean connected;

    public WebSocketClient(URI uri, Listener listener) {
        this.uri = uri;
        this.listener = listener;
    }

    public int getClientNumber() {
        return clientNumber;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Opens the socket unless one is open or opening. */
    public synchronized void connect() {
        if (socket == null) {
            socket = HTTP.newWebSocket(new Request.Builder().url(uri.toString()).build(), new Events());
        }
    }

    /** Drops the socket at once; onDisconnect follows from the reader thread. */
    public void disconnect() {
        connected = false;
        WebSocket ws = socket;
        if (ws != null) {
            ws.cancel();
        }
    }

    /** Drops the socket; OkHttp's shared threads end by themselves when idle. */
    public void destroy() {
        disconnect();
    }

    public void send(JSONObject json) {
        WebSocket ws = socket;
        if (ws != null) {
            ws.send(json.toString());
        }
    }

    /** Removes the private fields (at any depth) from the given object. */
    public void removePrivateData(JSONObject json) {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String name = it.next();
            if (PRIVATE_FIELDS.contains(name) || name.contains("private")) {
                names.add(name);
            } else {
                removePrivateData(json.opt(name));
            }
        }
        for (String name : names) {
            json.remove(name);
        }
    }

    private void removePrivateData(Object value) {
        if (value instanceof JSONObject) {
            removePrivateData((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                removePrivateData(array.opt(i));
            }
        }
    }

    private synchronized void ended(WebSocket ws, int code, String reason) {
        if (ws != socket) return;
        socket = null;
        connected = false;
        Listener l = listener;
        if (l != null) l.onDisconnect(code, reason);
    }

    private class Events extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            if (ws != socket) return;
            connected = true;
            Listener l = listener;
            if (l != null) l.onConnect();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            Listener l = listener;
            if (ws == socket && l != null) l.onMessage(text, WebSocketClient.this);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            ended(ws, code, reason);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            ended(ws, response != null ? response.code() : 0, String.valueOf(t));
        }
    }
}
