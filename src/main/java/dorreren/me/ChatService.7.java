package dorreren.me;

import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.User;
import dorreren.me.files.StorageCleaner;
import dorreren.me.sticker.StickerService;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {
    private StringBuffer stat = new StringBuffer("Нет статистики");
    private ChatState state;
    private WebSocketClient client;
    private Logger log;
    public static String CFG_NICKNAME = "nickname";
    /**
     * keysUpdated routes replies by comparing this field with fixed strings, so each value sent
     * under this key must match one of those strings exactly.
     */
    public static String ruid = "request_id";
    private RsaUtils rsaUtils;
    private boolean newDevicesAllowed;
    private String nickName;
    private String homeKey;
    private static ContactListAdapter contactListAdapter;
    private Map users;
    private int userId;
    private String guid;
    private int currentDevice;
    private StickerService ss;
    private Application context;

    static {
        contactListAdapter = new ContactListAdapter();
    }

    private String sessionKey;
    private boolean hasPin;
    private Handler handler;
    private DevicesAdapter devicesAdapter;
    private boolean isAuthorizeSend;
    long client_message_id;
    private boolean updateKeysFlag;
    private Pair newEddsaKeys;
    private boolean hasPinDestroy;
    private static SignupFragment signupFragment;
    private ChangePasswordDialog changePasswordDialog;
    /**
     * -1 until a request is sent; authorized and keysUpdated subtract it from the current
     * elapsedRealtime to get the durations written to stat.
     */
    private long authTime = -1;
    private long keyTime = -1;
    private String login;
    private boolean cleanerStarted;
    private static ChatFragment chatFragment;
    private static ContactsFragment contactsFragment;
    private static MainActivity act;
    private boolean gotoPin;
    private String lastPin;
    private static ImportFileActivity importAct;
    private SharedPreferences pref;
    private byte[] tmpPrivateEdDSAKey;
    private byte[] tmpPublicEdDSAKey;
    private String publicKeyTmp;
    private Handler dbHandler;
    boolean hasPinError;
    private ChatDB db;

    /**
     * On a JSON error this is only logged and nothing is sent.
     */
    public void removeParticipantsFromGroupChat(int chatId, Collection chatParticipantIds) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "remove_participants_from_group_chat")
                    .put("participant_ids", Utils.intListToJson(chatParticipantIds))
                    .put("chat_id", chatId);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void groupChatParticipantsLeft(JSONObject js) {
        int chatId = js.optInt("chat_id");
        List chatParticipantIds = Utils.jsonToIntList(js.optJSONArray("chat_participant_ids"));
        int removedById = js.optInt("removed_by_id");
        long chatEventId = js.optInt("chat_event_id");
        // The chat is looked up before posting, and the posted code assumes it is non-null.
        Chat chat = contactListAdapter.getChatById(chatId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                chat.setLastActive();
                // Ids move from active to deleted users. The Object cast keeps the call on
                // remove(Object), so removal is by value and not by index.
                for (Integer id : (List<Integer>) chatParticipantIds) {
                    chat.getChatUsers().remove((Object) id);
                    chat.getDeletedChatUsers().add(id);
                }
                contactListAdapter.sortList();
                ChatMessage message = new ChatMessage(userId == removedById, chatId, removedById, "participants_left", chatEventId, null, chatParticipantIds);
                db.addMessage(false, chatId, message);
                tryToScroll(chatId);
                // The unread counter is bumped only for events not caused by us, and only when the
                // chat is not the one open in chatFragment.
                if (!message.fromMe() && (chatFragment == null || chatFragment.getChat().getChatId() != chatId)) {
                    contactListAdapter.incUnreadCounter(chatId);
                    contactListAdapter.notifyChatChanged(chatId);
                }
            }
        });
    }

    public void contactNameSet(int chatId, String name) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "set_contact_name")
                    .put("chat_id", chatId)
                    .put("name", name);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void contactNameSet(JSONObject js) {
        String name = js.optString("name");
        int chatId = js.optInt("chat_id");

        handler.post(new Runnable() {
            @Override
            public void run() {
                Chat chat = contactListAdapter.getChatById(chatId);
                chat.setName(name);
                contactListAdapter.notifyChatChanged(chatId);
            }
        });
    }

    /**
     * Returns false only if the JSON cannot be built; otherwise it returns the connection state
     * after send, which says nothing about whether the chat was created.
     */
    public boolean createGroupChat(String chatName, List participantIds) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "create_group_chat")
                    .put("participant_ids", Utils.intListToJson(participantIds))
                    .put("name", chatName);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
        return client.isConnected();
    }

    public void addParticipantsToGroupChat(int chatId, Collection chatParticipantIds) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "add_participants_to_group_chat")
                    .put("participant_ids", Utils.intListToJson(chatParticipantIds))
                    .put("chat_id", chatId);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Parsing and key storage run on dbHandler, while user and chat changes are posted to handler.
     * Each participant's post is queued before the final post on the same handler, so the users
     * are already in the map when the event message is added.
     */
    private void groupChatParticipantsJoined(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                long chatEventId = json.optLong("chat_event_id");
                int chatId = json.optInt("chat_id");
                final List chatParticipantIds = Utils.jsonToIntList(json.optJSONArray("chat_participant_ids"));
                final int addedById = json.optInt("added_by_id");
                JSONObject participants = json.optJSONObject("chat_participants");
                if (participants != null) {
                    JSONArray participantsArray = participants.names();
                    if (participantsArray != null) {
                        for (int i = 0; i < participantsArray.length(); i++) {
                            final JSONObject participantJson = participants.optJSONObject(participantsArray.optString(i));
                            // Participant names are user ids as strings. A non-numeric name throws
                            // NumberFormatException, which ends the rest of this runnable.
                            final int id = Integer.parseInt(participantsArray.optString(i));
                            Map cjk = new HashMap();
                            JSONObject publicKeys = participantJson.optJSONObject("public_keys");
                            if (publicKeys != null) {
                                JSONObject publicKeySigns = participantJson.optJSONObject("public_key_signatures");
                                // Hex-encoded in the message; null when the participant has no
                                // signing key.
                                byte[] signKey = participantJson.has("signing_key") ? Utils.hexToBytes(participantJson.optString("signing_key")) : null;
                                JSONArray publicKeysArray = publicKeys.names();
                                if (publicKeysArray != null) {
                                    for (int p = 0; p < publicKeysArray.length(); p++) {
                                        int deviceId = Integer.parseInt(publicKeysArray.optString(p));
                                        String rsaKey = publicKeys.optString(publicKeysArray.optString(p));
                                        cjk.put(deviceId, rsaKey);
                                    }
                                    // For our own user, the current device's RSA key and our EdDSA
                                    // key come from rsaUtils, replacing the server's values.
                                    if (id == userId) {
                                        cjk.put(currentDevice, rsaUtils.getPublicKeyString());
                                        signKey = rsaUtils.getPublicEdDSAKey();
                                    }
                                    // Keys are stored only when public_keys has at least one
                                    // device entry.
                                    db.updateKeys(id, cjk, publicKeySigns, signKey);
                                }
                                chatParticipantIds.remove(Integer.valueOf(chatId));
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    users.put(id, new User(participantJson, id));
                                    contactListAdapter.getChatById(chatId).getChatUsers().add(id);
                                    // Membership changed, so the chat's key-sent flag is cleared.
                                    contactListAdapter.getChatById(chatId).setKeySent(false);
                                }
                            });
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Chat chat = contactListAdapter.getChatById(chatId);
                        for (Integer id : (List<Integer>) chatParticipantIds) {
                            chat.getChatUsers().add(id);
                        }
                        chat.setKeySent(false);
                        chat.setLastActive();
                        contactListAdapter.sortList();
                        ChatMessage message = new ChatMessage(userId == addedById, chatId, addedById, "participants_joined", chatEventId, null, chatParticipantIds);
                        db.addMessage(false, chatId, message);
                        tryToScroll(chatId);
                        if (!message.fromMe() && (chatFragment == null || chatFragment.getChat().getChatId() != chatId)) {
                            contactListAdapter.incUnreadCounter(chatId);
                            contactListAdapter.notifyChatChanged(chatId);
                        }
                    }
                });
            }
        });
    }

    public void checkLoginAvailability(String login) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "check_login_availability")
                    .put(ruid, "check_login_availability")
                    .put("login", login);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The result is dropped when no signupFragment is attached. When the login is taken, the form
     * is re-enabled so the user can retry.
     */
    private void loginAvailabilityChecked(final JSONObject json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean available = json.optBoolean("available");
                if (signupFragment != null) {
                    if (available) {
                        signupFragment.startRegistration();
                    } else {
                        signupFragment.showError(context.getString(R.string.loginExist));
                        signupFragment.setUiStateEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Returns true without sending when a request is already in flight or the state is not
     * WAITING_FOR_AUTHORIZATION, so callers do not treat a skip as a failure.
     */
    public boolean authorize() {
        log.printCaller(true);
        if (isAuthorizeSend) {
            log.w("Skip authorize! Waiting for result ...");
            return true;
        } else if (state != ChatState.WAITING_FOR_AUTHORIZATION) {
            log.w("Skip authorize! Invalid state (%s)", state);
            return true;
        }
        // Uses elapsedRealtime so the timing stat is not affected by wall-clock changes.
        authTime = SystemClock.elapsedRealtime();
        try {
            JSONObject js = new JSONObject();
            js.put("action", "authorize")
                    .put("platform", "android")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("client_time", System.currentTimeMillis())
                    .put("device_id", currentDevice)
                    .put("session_key", sessionKey)
                    .put("pin", lastPin)
                    .put(ruid, "authorize")
                    .put("guid", getGuid());
            client.send(js);
            // Set only after send. While it stays true, further calls are skipped; authorized()
            // clears it only when an activity is attached.
            isAuthorizeSend = true;
            return client.isConnected();
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    private void authorized(JSONObject object) {
        long time = SystemClock.elapsedRealtime() - authTime;
        stat.append("Авторизация ").append(time).append(" мСек\n");

        newDevicesAllowed = object.optBoolean("new_devices_allowed");
        object.optInt("time_difference");
        nickName = object.optString("nickname", "");
        hasPin = object.optBoolean("pin_set");
        homeKey = object.optString("home_key");
        String deviceLocale = object.optString("device_locale", "");
        checkAndUpdateLocale(deviceLocale);
        boolean publicKeySigned = object.optBoolean("public_key_signed");
        // This defaults to true, so only an explicit false forces the logout below.
        boolean signingKeyUpdated = object.optBoolean("signing_key_updated", true);
        // The null fallback makes a missing key null, and this triggers the relogin branch further
        // down.
        String signingKey = object.optString("signing_key", null);
        // Both private keys are loaded from the home key before the public signing key is derived
        // and compared.
        rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey));
        rsaUtils.getPrivateEdDSAKey(Utils.hexToBytes(homeKey));
        final String publicSigningKey = Utils.bytesToHex(rsaUtils.getPublicEdDSAKey());

        handler.post(new Runnable() {
            @Override
            public void run() {
                pref.edit().putString(CFG_NICKNAME, nickName).commit();
            }
        });

        // An empty server nickname falls back to the login name.
        if (nickName.isEmpty()) {
            nickName = this.login;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.updateNickName();
                    isAuthorizeSend = false;
                }
            }
        });

        // A server signing key that differs from ours, or an explicit signing_key_updated=false,
        // logs out before the database is decrypted.
        if ((signingKey != null && !signingKey.equals(publicSigningKey)) || !signingKeyUpdated) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logOut(true);
                    performLogout(false, context.getString(R.string.passwordWasChanged));
                }
            });
            return;
        }

        hasPinDestroy = object.optBoolean("destruction_pin_set");
        db.decryptDb(homeKey, login, false);
        this.client_message_id = object.optLong("client_message_id", -1);

        // -1 marks the field as missing; a received id is applied once and then cleared.
        if (client_message_id != -1) {
            db.setMessageStartId(client_message_id);
            client_message_id = -1;
        }
        // With no server signing key, the user is logged out only after the database was already
        // decrypted and the message id applied.
        if (signingKey == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    performLogout(true, context.getString(R.string.relogingNeeded));
                }
            });
            return;
        } else if (!publicKeySigned) {
            sendPublicKeySignOnly();
        }

        ss = StickerService.getInstance(this.login);

        setChatState(ChatState.ONLINE);
        // Contacts are requested with false while the PIN screen is showing.
        getContacts(act != null && act.getCurrentAppScreen() != AppScreen.PINCODE);
        getStickers();
        updateToken();

        if (hasPinError) {
            hasPinError = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (act != null && sessionKey != null) {
                        act.switchScreen(AppScreen.CONTACTS);
                    }
                    if (importAct != null) {
                        importAct.switchScreen(false);
                    }
                }
            });
        } else {
            handler.post(() -> {
                if (importAct != null) {
                    ImportFilePincodeFragment pinFragment = importAct.getImportFilePincodeFragment();
                    if (pinFragment.isPinEntered() && pinFragment.getPinString().equals(lastPin)) {
                        importAct.switchScreen(false);
                    }
                }
            });
        }
        gotoPin = false;

        // The cleaner starts at most once per ChatService instance, on the worker handler; its
        // failure is only logged.
        if (!cleanerStarted) {
            cleanerStarted = true;
            handler.post(() -> {
                if (contactsFragment != null) {
                    contactsFragment.setWaitingMessage(R.string.removing_files);
                }
            });
            Application.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        StorageCleaner.getInstance().start();
                    } catch (Exception e) {
                        log.e("Can't start cleaner", e);
                    }
                }
            });
        }
    }

    /**
     * Signs the UTF-8 bytes of our public RSA key string with the current EdDSA private key.
     * keysUpdated ignores the reply.
     */
    private void sendPublicKeySignOnly() {
        try {
            byte[] publicKeySignature = rsaUtils.signData(
                    rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")),
                    rsaUtils.getPrivateEdDSAKey(null));
            JSONObject js = new JSONObject();
            js.put("action", "update_keys")
                    .put(ruid, "update_public_key_sign")
                    .put("public_key_signature", Utils.toBase64(publicKeySignature));
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }

    }

    /**
     * The new pair is kept in the tmp fields until the server confirms it; edsaKeysUpdated then
     * saves them. If publicKey is null, signing_key is left out and only the signature is sent.
     */
    private void updateEdDSAKeys(byte[] privateKey, byte[] publicKey) {
        try {
            this.tmpPrivateEdDSAKey = privateKey;
            this.tmpPublicEdDSAKey = publicKey;
            byte[] publicKeySignature = rsaUtils.signData(
                    rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")),
                    privateKey);
            JSONObject js = new JSONObject();
            js.put("action", "update_keys")
                    .put(ruid, "update_eddsa_keys")
                    .put("guid", getGuid())
                    .put("public_key_signature", Utils.toBase64(publicKeySignature));
            if (publicKey != null) {
                js.put("signing_key", Utils.bytesToHex(publicKey));
            }
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void edsaKeysUpdated(JSONObject js) {
        SharedPreferences.Editor editor = pref.edit();
        rsaUtils.saveKeys(homeKey, tmpPrivateEdDSAKey, tmpPublicEdDSAKey, editor);
        editor.commit();
        completeLogin();
    }

    public String getGuid() {
        return guid;
    }

    /**
     * The temporary public key is signed with the private half of the application's EdDSA pair.
     * signing_key is sent only when keysToServer is true.
     */
    public void updateKeys(String homeKeyHash, boolean keysToServer) {
        keyTime = SystemClock.elapsedRealtime();
        Application context = Application.getContext();
        byte[] publicKeySignature = rsaUtils.signData(
                publicKeyTmp.getBytes(Charset.forName("utf-8")),
                (byte[]) context.getEddsaPair().first);
        try {
            JSONObject js = new JSONObject();
            js.put("action", "update_keys")
                    .put("public_key", publicKeyTmp)
                    .put("guid", getGuid())
                    .put("device_description", "Android " + Build.VERSION.RELEASE)
                    .put("device_name", Utils.getDeviceName())
                    .put(ruid, "update_keys")
                    .put("reset_client_message_id", true)
                    .put("public_key_signature", Utils.toBase64(publicKeySignature))
                    .put("home_key", homeKeyHash);
            if (keysToServer) {
                js.put("signing_key", Utils.bytesToHex(((byte[]) context.getEddsaPair().second)));
            }
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Dispatches on the echoed request id. Only a reply that matches none of the three listed
     * values falls through to the full login completion below.
     */
    private void keysUpdated(JSONObject object) {
        if (object.optString(ruid).equals("update_eddsa_keys")) {
            edsaKeysUpdated(object);
            return;
        } else if (object.optString(ruid).equals("update_public_key_sign")) {
            return;
        } else if (object.optString(ruid).equals("change_password")) {
            SharedPreferences.Editor editor = pref.edit();
            // The change_password reply persists newEddsaKeys under the current home key.
            rsaUtils.saveKeys(homeKey, (byte[]) newEddsaKeys.first, (byte[]) newEddsaKeys.second, editor);
            updateKeysFlag = false;
            editor.commit();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (changePasswordDialog != null) {
                        changePasswordDialog.dismiss();
                        if (act != null) {
                            Toast.makeText(act, R.string.pwdChanged, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            return;
        }
        long time = SystemClock.elapsedRealtime() - keyTime;
        stat.append("Апдейт ключей ").append(time).append(" мСек\n");

        log.i("Home key updated");

        AppSettings.getInstance().addUser(login);

        // device_id and session_key are overwritten only when present, and the authorization info
        // is saved before the database is decrypted.
        if (object.has("device_id")) {
            currentDevice = object.optInt("device_id");
            FirebaseCrashlytics.getInstance().setCustomKey("deviceId", currentDevice);
        }
        if (object.has("session_key")) {
            sessionKey = object.optString("session_key");
        }
        saveAuthorizationInfo(true);
        db.decryptDb(homeKey, login, true);

        ss = StickerService.getInstance(this.login);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no activity attached, a flag is set on MainActivity instead of switching
                // screens.
                if (act != null) {
                    act.switchScreen(AppScreen.CONTACTS);
                } else {
                    MainActivity.setCompleteLoginFlag(true);
                }
            }
        });

        setChatState(ChatState.ONLINE);
        getContacts(true);
        getStickers();
        updateToken();
    }


    private void deviceUpdated(JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                // The local userId shadows the field of the same name, so the own id must come
                // from getUserId() inside this runnable; a bare userId here means the user named
                // in the message.
                int userId = json.optInt("user_id");
                int deviceId = json.optInt("device_id");
                String publicKey = json.optString("public_key");
                String publicKeySignature = json.optString("public_key_signature");
                // The old entry for this device is deleted first so getAllDevices returns only the
                // other devices, and the new key is added last, overriding any stale value for
                // deviceId.
                db.deleteDevice(userId, deviceId, true);
                Collection<Device> devices = db.getAllDevices(userId);
                Map cjk = new HashMap();
                if (userId == getUserId()) {
                    cjk.put(currentDevice, rsaUtils.getPublicKeyString());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Device d = new Device(deviceId, null);
                            devicesAdapter.addDevice(d);
                            devicesAdapter.notifyDataSetChanged();
                        }
                    });
                }
                for (Device d : devices) {
                    cjk.put(d.getDeviceId(), d.getRsaKey());
                }
                cjk.put(deviceId, publicKey);
                byte[] edDSAKey = getUserId() == userId ? rsaUtils.getPublicEdDSAKey() : db.getEddsaKey(userId);
                try {
                    JSONObject signs = new JSONObject();
                    // Each existing signature is looked up by device id alone.
                    for (Integer dev : (Set<Integer>) cjk.keySet()) {
                        String sign = db.getKeySign(dev);
                        signs.put(Integer.toString(dev), sign);
                    }
                    // Set after the loop so the signature from the message replaces whatever the
                    // database held for this device id.
                    signs.put(Integer.toString(deviceId), publicKeySignature);
                    db.updateKeys(userId, cjk, signs, edDSAKey);
                } catch (Exception e) {
                    log.e("can't update device", e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A change to one of our own devices clears the flag on every chat;
                        // otherwise only on chats with that user.
                        if (getUserId() == userId) {
                            contactListAdapter.clearKeySentAll();
                        } else {
                            List<Integer> contactsByUserId = contactListAdapter.getChatsByUserId(userId);
                            for (Integer id : contactsByUserId) {
                                contactListAdapter.getChatById(id).setKeySent(false);
                            }
                        }
                    }
                });
            }
        });
    }
}
