package dorreren.me;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.SystemClock;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.MessageState;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.sticker.StickerService;

/**
 * Handles the server protocol over the WebSocket: sign-in and sign-up, device management, message
 * statuses and lifetimes. Replies are matched to requests by the value echoed under ruid. UI work
 * is posted to handler and database work to dbHandler.
 */
public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    /**
     * Rows for this device id are removed from the database even when the event is for another
     * user. The adapter is only touched for this user's own devices.
     */
    private void deviceDeleted(JSONObject json) {
        final int userId = json.optInt("user_id");
        final int deviceId = json.optInt("device_id");
        if (userId == this.userId) {
            handler.post(() -> {
                devicesAdapter.deleteDevice(deviceId);
                devicesAdapter.notifyDataSetChanged();
                // A ruid in the event means this client asked for the deletion, so the password
                // dialog it opened is closed.
                if (json.has(ruid) && devicesFragment != null) {
                    devicesFragment.dismissPwdDlg();
                }
            });
        }
        dbHandler.post(() -> db.deleteDevice(userId, deviceId, true));
    }

    private void completeLogin() {
        // The database must be decrypted with the home key before the message start id is written
        // into it.
        db.decryptDb(homeKey, login, false);
        if (client_message_id != -1L) {
            db.setMessageStartId(client_message_id);
            client_message_id = -1L;
        }
        saveAuthorizationInfo(false);

        handler.post(() -> {
            // If no activity is attached yet, the flag lets MainActivity switch to contacts when
            // it appears.
            if (act != null) {
                act.switchScreen(AppScreen.CONTACTS);
                act.updateNickName();
            } else {
                MainActivity.setCompleteLoginFlag(true);
            }
        });

        ss = StickerService.getInstance(login);
        setChatState(ChatState.ONLINE);

        getContacts(true);

        getStickers();  //  to get the list of All Stickers
        if (!login.equals(AppSettings.getInstance().getLastLogin())) {
            AppSettings.getInstance().addUser(login);
        }

        // Loading both private keys with the home key proves the key is usable. On failure the
        // connection is rebuilt and the user is logged out with a message.
        try {
            rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey));
            rsaUtils.getPrivateEdDSAKey(Utils.hexToBytes(homeKey));
            updateToken();
        } catch (Exception ex) {
            recreateClient();
            client.connect();
            handler.post(() -> performLogout(false, "Восстановление не удалось", true));
        }
    }

    private void signedIn(final JSONObject response) {

        // This is the reply to checkLoginAndPassword's probe, not a real login. The probe session
        // is closed silently, and the real sign-in only starts if new devices are allowed.
        if (response.optString(ruid).equalsIgnoreCase("check_password")) {
            logOut(true);
            final boolean isNewDeviceAllowed = response.optBoolean("new_devices_allowed");
            handler.post(() -> {
                if (loginFragment != null) {
                    if (isNewDeviceAllowed) loginFragment.startLogin();
                    else {
                        loginFragment.clearPassword();
                        loginFragment.setUiStateEnabled(true);
                        loginFragment.showError(getAuthError("malformed_request.guid.invalid.new_devices_not_allowed"));
                    }
                }
            });
            return;
        }

        // -1 means the server sent no start id. completeLogin applies a real value once and then
        // resets it to -1.
        client_message_id = response.optLong("client_message_id", -1L);
        validatePinFlag = false;

        fba.logEvent("signed_in", null);
        // elapsedRealtime is monotonic, so the measured duration ignores wall-clock changes.
        final long l_stat = SystemClock.elapsedRealtime() - authTime;
        stat.append("Авторизация ").append(l_stat).append(" мСек\n");
        int time_difference = response.optInt("time_difference");
        homeKey = response.optString("home_key", null);

        newDevicesAllowed = response.optBoolean("new_devices_allowed");
        userId = response.optInt("user_id");
        currentDevice = response.optInt("device_id");
        nickName = response.optString("nickname", "");
        sessionKey = response.optString("session_key");
        hasPin = response.optBoolean("pin_set");
        hasPinDestroy = response.optBoolean("destruction_pin_set");
        checkAndUpdateLocale(response.optString("device_locale", ""));

        FirebaseCrashlytics.getInstance().setUserId(login != null ? login : "");
        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", currentDevice);

        boolean myServerSideKeySigned = response.optBoolean("public_key_signed");
        String signingKey = response.optString("signing_key", null);
        // A missing flag counts as updated, so keys are regenerated only when the server
        // explicitly says false.
        boolean keysUpdated = response.optBoolean("signing_key_updated", true);
        boolean needToGenerateKeys = !keysUpdated;
        String publRsaKeyHash = response.optString("public_key_hash", null);

        rsaUtils.setSharedPreferences(AppSettings.getInstance().getSharedPreferences());
        // Without a local public key the stored keys can't be reused. A fresh random home key is
        // made and the keys are re-sent; the second argument is true only when the server has no
        // signing key.
        if (rsaUtils.getPublicKeyString() == null) {
            log.d("Public key is null");
            homeKey = Utils.bytesToHex(Utils.getRandomData(32));
            updateKeys(homeKey, !(signingKey != null));
            return;
        }
        // With no local EdDSA key the literal text "null" is compared, so a hex signing key from
        // the server never matches it.
        String device_sign_key = rsaUtils.getPublicEdDSAKey() == null ? "null" : Utils.bytesToHex(rsaUtils.getPublicEdDSAKey());
        // Key generation is posted to the worker handler. Only the waiting message goes to the UI
        // thread, and login completes from the worker.
        if (!myServerSideKeySigned) {
            log.w("My RSA key is not signed!");
            Application.getWorkerHandler().post(() -> {
                handler.post(() -> {
                    if (act != null && loginFragment != null) {
                        loginFragment.setWaitingMessage(context.getString(R.string.eddsa_keys_creating));
                    }
                });
                Pair pair = rsaUtils.generateEdDSAKeys(tmpLogin, tmpPassword);
                if (pair == null) {
                    handler.post(() -> {
                        logOut(true);
                        performLogout(false, context.getString(R.string.eddsaGenError));
                    });
                    return;
                }
                // The second key is uploaded only when the server has no signing key yet.
                updateEdDSAKeys((byte[]) pair.first, signingKey == null ? (byte[]) pair.second : null);
            });
        } else if (!(signingKey != null && signingKey.equals(device_sign_key) && keysUpdated)) {
            String finalDevice_sign_key = device_sign_key;
            Application.getWorkerHandler().post(() -> {
                handler.post(() -> {
                    if (act != null && loginFragment != null) {
                        loginFragment.setWaitingMessage(context.getString(R.string.eddsa_keys_creating));
                    }
                });
                newEddsaKeys = rsaUtils.generateEdDSAKeys(tmpLogin, tmpPassword);
                if (newEddsaKeys == null) {
                    handler.post(() -> {
                        logOut(true);
                        performLogout(false, context.getString(R.string.eddsaGenError));
                    });
                    return;
                }
                // Same key but not updated, or an explicit regenerate request: mark all keys for
                // re-signing. Otherwise the server and device keys differ, and the new keys are
                // only stored locally.
                if ((signingKey != null && signingKey.equals(finalDevice_sign_key)) || needToGenerateKeys) {
                    log.w("All RSA keys will be resigned!");
                    updateKeysFlag = true;
                } else {
                    log.w("EDDSA keys on server and this device are different!");
                    SharedPreferences.Editor editor = pref.edit();
                    rsaUtils.saveKeys(homeKey, (byte[]) newEddsaKeys.first, (byte[]) newEddsaKeys.second, editor);
                    // commit() writes synchronously, so the keys are on disk before completeLogin
                    // reads them.
                    editor.commit();
                }
                completeLogin();
            });
        } else {
            completeLogin();
        }
    }

    public void checkLoginAndPassword(String login, String password) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "sign_in")
                    .put("platform", "android")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("client_time", System.currentTimeMillis())
                    .put("login", login)
                    .put(ruid, "check_password")
                    .put("passkey", Utils.calcPasskey(login, password))
                    .put("require_pin", true)
                    .put("guid", getGuid());
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Repeats the last sign-in with the stored credentials plus a PIN. It always returns true; the
     * result arrives asynchronously.
     */
    public boolean signIn(String pin) {
        signIn(tmpLogin, tmpPassword, publicKeyTmp, pin);
        return true;
    }

    /**
     * 32 random bytes give a 64-character hex guid.
     */
    public void generateRandomGuid() {
        guid = Utils.bytesToHex(Utils.getRandomData(32));
    }

    public void signIn(String login, String password, String publicKey) {
        signIn(login, password, publicKey, null);
    }

    /**
     * authTime starts the timer that signedIn or signedUp reports in stat.
     */
    public void signIn(String tmpLogin, String tmpPassword, String publicKeyTmp, String pin) {
        authTime = SystemClock.elapsedRealtime();
        this.tmpPassword = tmpPassword;
        this.tmpLogin = tmpLogin;
        try {
            this.publicKeyTmp = publicKeyTmp;
            login = tmpLogin;
            JSONObject object = new JSONObject();
            // The pin field is sent only when one was given.
            if (pin != null) {
                object.put("pin", pin);
            }
            object.put("action", "sign_in")
                    .put("platform", "android")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("client_time", System.currentTimeMillis())
                    .put("login", tmpLogin)
                    .put(ruid, "sign_in")
                    .put("require_pin", true)
                    .put("passkey", Utils.calcPasskey(tmpLogin, tmpPassword))
                    .put("guid", getGuid());
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    public void sendGetMsgStatus(Set ids, int chatId) {
        // Empty id sets are not sent, and neither are requests for myChatId.
        if (ids.size() != 0 && myChatId != chatId) {
            log.v("Get status of %s chat: %d", ids, chatId);
            try {
                JSONObject object = new JSONObject();
                object.put("action", "get_messages_statuses")
                        .put("ids", Utils.longListToJson(ids))
                        .put(ruid, chatId);
                client.send(object);
            } catch (JSONException e) {
                log.e("Can't create JSON object", e);
            }
        }
    }

    private void gotMessagesStatuses(JSONObject json) {
        dbHandler.post(() -> {
            long currentTime = System.currentTimeMillis();
            // The chat id comes back under ruid because sendGetMsgStatus sent it there.
            int chatId = json.optInt(ruid);
            JSONObject statuses = json.optJSONObject("statuses");
            JSONObject lifetimes = json.optJSONObject("lifetimes");
            // Status keys are server message ids as decimal strings. With no keys there is nothing
            // to apply, so nothing is posted to the UI.
            JSONArray ids = statuses.names();
            if (ids == null) {
                return;
            }
            List states = new LinkedList<>();
            List idAndReadTimes = new LinkedList<>();
            List timerIds = new LinkedList<>();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i);
                long messageId = Long.parseLong(id);
                MessageState state = MessageState.getByString(statuses.optString(id));
                if (state == MessageState.READ) {
                    // Read messages expire once their lifetime (in seconds) has passed
                    long expireTime = lifetimes.optInt(id) * 1000 + currentTime;
                    idAndReadTimes.add(new Pair<>(messageId, expireTime));
                    timerIds.add(messageId);
                }
                states.add(new Pair<>(messageId, state));
            }
            db.setMessageStates(states, chatId);
            db.setMessageReadTime(idAndReadTimes);
            handler.post(() -> {
                ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                if (chatAdapter != null) {
                    for (Object item : idAndReadTimes) {
                        Pair pair = (Pair) item;
                        ChatMessage message = chatAdapter.getMessageByServerId((Long) pair.first);
                        if (message == null) {
                            continue;
                        }
                        int msgLifetime = message.getMsgLifetime();
                        // Example: msgLifetime 60 s, expireTime = now + 30000. Read time = now -
                        // (60000 - 30000) = now - 30000, which is 30 s ago.
                        long expireTime = (Long) pair.second;
                        // Derive the read time from the remaining lifetime
                        message.setMsgReadTime(currentTime - (msgLifetime * 1000 - (expireTime - currentTime)));
                    }
                    // Only READ messages get timers, since only they carry an expiry.
                    chatAdapter.startTimers(timerIds);
                }
            });
        });
    }

    public void signUp(String login, String password, String nickname, String publicKeyTmp) {
        authTime = SystemClock.elapsedRealtime();
        nickName = nickname == null ? "" : nickname;
        try {
            this.publicKeyTmp = publicKeyTmp;
            this.login = login;
            JSONObject object = new JSONObject();
            object.put("action", "sign_up")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("platform", "android")
                    .put("client_time", System.currentTimeMillis())
                    .put("login", login)
                    .put(ruid, "sign_up")
                    .put("passkey", Utils.calcPasskey(login, password))
                    .put("nickname", nickname)
                    .put("public_key", publicKeyTmp)
                    .put("guid", getGuid());
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void signedUp(JSONObject response) {
        validatePinFlag = false;

        fba.logEvent("signed_up", null);
        final long l_stat = SystemClock.elapsedRealtime() - authTime;
        stat.append("Авторизация ").append(l_stat).append(" мСек\n");
        userId = response.optInt("user_id");
        FirebaseCrashlytics.getInstance().setUserId(login != null ? login : "");

        newDevicesAllowed = true;
        // A new account gets a fresh random 64-hex-character home key, and all keys are uploaded.
        homeKey = Utils.bytesToHex(Utils.getRandomData(32));

        // Send MY Keys to the server
        updateKeys(homeKey, true);
        {
			// A new account has no contacts to load.
			contactListLoaded = true;
		}
        if (!login.equals(AppSettings.getInstance().getLastLogin())) {
            AppSettings.getInstance().addUser(login);
        }
        checkAndUpdateLocale("");
    }

    public void setMessagesLifetime(int chatId, int lifetime) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "set_messages_lifetime")
                    .put("messages_lifetime", lifetime == 0 ? JSONObject.NULL : Integer.valueOf(lifetime))
                    .put("chat_id", chatId);
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void messagesLifetimeSet(JSONObject response) {
        final int chatId = response.optInt("chat_id");
        final int byId = response.optInt("by_id");
        final long chatEventId = response.optInt("chat_event_id");
        final int messagesLifetime = response.isNull("messages_lifetime") ? 0 : response.optInt("messages_lifetime");
        handler.post(() -> {
            Chat chat = contactListAdapter.getChatById(chatId);
            db.getChatAdapter(chatId, false);
            ChatMessage message = new ChatMessage(userId == byId, chatId, byId, "messages_lifetime_updated",
                    chatEventId, (Integer) messagesLifetime, null);
            // In a non-group chat whose user is this user, the event message is marked read at
            // once.
            if (chat != null && !chat.isGroup() && chat.getUserId() == userId) {
                message.setState(MessageState.READ);
            }
            db.addMessage(false, chatId, message);
            // The unread counter grows only for others' events in a chat that is not open.
            if (!message.fromMe() && (chatFragment == null || chatFragment.getChat().getChatId() != chatId)) {
                contactListAdapter.incUnreadCounter(chatId);
                contactListAdapter.notifyChatChanged(chatId);
            }
            tryToScroll(chatId);
            if (chat != null) {
                chat.setMessagesLifetime(messagesLifetime);
                if (chatFragment != null && chatFragment.getChat().getChatId() == chatId) {
                    chatFragment.lifeTimeChanged(messagesLifetime);
                }
            }
        });
    }

    /**
     * With silent set, ruid is "do_nothing" so loggedOut skips all UI handling for this reply.
     */
    public void logOut(boolean silent) {
        try {
            JSONObject object = new JSONObject();
            if (silent) {
                object.put(ruid, "do_nothing");
            }
            object.put("action", "log_out");
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void deviceLoggedOut(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        handler.post(() -> {
            ((Device) myDevices.get(deviceId)).setOnline(false);
            devicesAdapter.notifyDataSetChanged();
        });
    }

    private void loggedOut(JSONObject response) {
        final String reason = response.optString("reason", null);
        String ruid = response.optString(ChatService.ruid);
        handler.post(() -> {
            if (!ruid.equals("do_nothing")) {
                // Another login elsewhere only restarts the connection; any other reason logs out.
                if ("authorized_from_another_location".equals(reason)) {
                    restartConnection();
                } else {
                    performLogout(false, getAuthError(reason));
                    // When this device was deleted, all local preferences and the database file
                    // are wiped after logout.
                    if ("device_deleted".equals(reason)) {
                        pref.edit().clear().commit();
                        if (db.getDatabaseFile() != null) db.getDatabaseFile().delete();
                    }
                }
            }
        });
    }

    private static MainActivity act;
    private static ChatFragment chatFragment;
    private static DevicesFragment devicesFragment;
    private static LoginFragment loginFragment;

    private Handler dbHandler;
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();
    private DevicesAdapter devicesAdapter;
    private WebSocketClient client;
	
    private StringBuffer stat = new StringBuffer("Нет статистики");
    private FirebaseAnalytics fba;
    /**
     * Key under which request ids are sent and echoed back.
     */
    public static String ruid = "request_id";

    private long authTime = -1;

    private String login;
    private String tmpLogin;
    private String tmpPassword;
    private String publicKeyTmp;
    private String guid;

    private boolean newDevicesAllowed = false;

    private int userId;
    private int currentDevice = 0;
    private String nickName;
    private String sessionKey;
    private String homeKey;

    private boolean hasPin = false;
    private boolean hasPinDestroy = false;
    private boolean updateKeysFlag = false;
    private boolean contactListLoaded = false;

    private Logger log;

    private Application context;

    private ChatDB db;
    private SharedPreferences pref;
    private StickerService ss;
    private Map myDevices;

    /**
     * -1 means no chat id is set.
     */
    private int myChatId = -1;
    long client_message_id;

    private Pair newEddsaKeys;
    private String currentLocale;
    private RsaUtils rsaUtils;
    private HistoryLoader historyLoader;
    private boolean validatePinFlag;

    public void logDeviceOut(int deviceId) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "log_device_out").put("device_id", deviceId);
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The passkey is sent only for locking. The return value is the online state when sent, not
     * the server's answer.
     */
    public boolean setDeviceLock(boolean lock, int deviceId, String passkey) {
        try {
            JSONObject object = new JSONObject();
            if (lock) {
                object.put("passkey", passkey);
            }
            object.put("action", lock ? "lock_device" : "unlock_device")
                    .put(ruid, lock ? "lock_device" : "unlock_device")
                    .put("device_id", deviceId);
            client.send(object);
            return isOnline();
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    private void device_unlocked(JSONObject request) {
        final int deviceId = request.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setBlocked(false);
                devicesAdapter.notifyDataSetChanged();
            }
            // A ruid marks a reply to this client's own lock request, so its password dialog is
            // closed.
            if (request.has(ruid) && devicesFragment != null) devicesFragment.dismissPwdDlg();
        });
    }

    private void device_locked(JSONObject request) {
        final int deviceId = request.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setBlocked(true);
                devicesAdapter.notifyDataSetChanged();
            }
            if (request.has(ruid) && devicesFragment != null) devicesFragment.dismissPwdDlg();
        });
    }

    private void device_online(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setOnline(true);
                devicesAdapter.notifyDataSetChanged();
            }
        });
    }

    private void device_offline(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setOnline(false);
                devicesAdapter.notifyDataSetChanged();
            }
        });
    }

    public HistoryLoader getHistoryLoader() {
        return historyLoader;
    }

    private Handler handler;

    private void checkAndUpdateLocale(String locale) {
        // Sends this device's locale whenever the server's stored locale differs.
        if (!currentLocale.equals(locale)) {
            setDeviceLocale(currentLocale);
        }
    }

}
