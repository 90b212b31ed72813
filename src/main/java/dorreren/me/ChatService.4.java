package dorreren.me;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.codebutler.android_websockets.WebSocketClient;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.ExecutorService;
import org.json.JSONException;
import org.json.JSONObject;

import toasty.Toasty;
import dorreren.me.db.ChatDB;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {
    public static String CFG_DEVICE_ID = "deviceId";
    public static String CFG_GUID = "guid";
    public static String CFG_LOGIN = "username";
    public static String CFG_NICKNAME = "nickname";
    public static String CFG_SESS = "sess";
    public static String CFG_USER_ID = "userId";
    public static String ruid = "request_id"; // request ID key
    private static MainActivity act; // active activity
    private WebSocketClient client;
    private Logger log;
    private ExecutorService executer;
    private Handler dbHandler;
    private ChatDB db;
    private RsaUtils rsaUtils;
    private SharedPreferences pref;

    private String guid;
    private int currentDevice;
    private int userId;
    private String nickName;
    private String login;
    private String sessionKey;
    private String homeKey;
    private boolean newDevicesAllowed;
    private Handler handler;

    /**
     * Writes the session, identity and, when saveKeys is set, the key material in one commit, then
     * reloads the keys. A guid already in preferences wins and overwrites the field; otherwise the
     * current field is stored.
     */
    private void saveAuthorizationInfo(boolean saveKeys) {
        Application app = Application.getContext();
        pref = AppSettings.getInstance().getSharedPreferences();
        String savedGuid = pref.getString(CFG_GUID, null);
        if (savedGuid == null) {
            log.w("There are no guid in the prefs. Will be used ChatService.guid [%s]", guid);
            savedGuid = guid;
        } else {
            guid = savedGuid;
        }
        // Everything, including the keys added below, goes into this one editor, so a single
        // commit() writes it all together.
        SharedPreferences.Editor edit = pref.edit().putString(CFG_SESS, sessionKey)
                .putString(CFG_NICKNAME, nickName).putString(CFG_LOGIN, login)
                .putInt(CFG_DEVICE_ID, currentDevice).putString(CFG_GUID, savedGuid).putInt(CFG_USER_ID, userId);
        if (saveKeys) {
            rsaUtils.saveKeys((RSAPrivateCrtKey) app.getRsaPair().first, (RSAPublicKey) app.getRsaPair().second, homeKey,
                    (byte[]) app.getEddsaPair().first, (byte[]) app.getEddsaPair().second, edit);
            // The generated pair is cleared only after saveKeys has added it to the editor, but
            // before that editor is committed.
            Application.getContext().clearGeneratedKeys(false);
        }
        edit.commit();
        // This fallback changes only the in-memory nickname; the empty value was already committed
        // to preferences.
        if (nickName.isEmpty()) {
            nickName = login;
        }
        // Runs after commit() so the reinitialised key store reads preferences that already hold
        // the keys just written. Both private keys are then loaded using homeKey as hex bytes.
        if (saveKeys) {
            rsaUtils.setSharedPreferences(pref);
            rsaUtils.reInit();
            rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey));
            rsaUtils.getPrivateEdDSAKey(Utils.hexToBytes(homeKey));
        }
        // The nickname refresh is posted to handler, and act is checked when it runs, since no
        // activity may be attached by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.updateNickName();
                }
            }
        });
    }

    // Dispatches an incoming server event to its handler by the event name.
    private void inputHandler(final JSONObject json) {
        // optString yields an empty string for a missing "event", which falls through to the
        // unknown-event log.
        String eventId = json.optString("event");
        switch (eventId) {
            case "message_edited":
            {
                messageEdited(json);
                return;
            }
            case "contact_removed":
            {
                contactRemoved(json);
                return;
            }
            case "signing_key_updated":
                signingKeyUpdated(json);
                return;
            case "keys_updated":
                keysUpdated(json);
                return;
            case "passkey_changed":
                passkeyChanged(json);
                return;
            case "nickname_set":
                nicknameSet(json);
                return;
            case "pin_set":
                pinSet(json);
                return;
            case "pin_deleted":
                pinDeleted(json);
                return;
            case "destruction_pin_set":
                destructionPinSet(json);
                return;
            case "destruction_pin_deleted":
                destructionPinDeleted(json);
                return;
            case "device_locale_set":
                deviceLocaleSet(json);
                return;
            case "device_info_set":
                deviceinfoSet(json);
                return;
            case "new_devices_allowed":
                newDevicesAllowed(json);
                return;
            case "new_devices_disallowed":
                newDevicesDisallowed(json);
                return;
            case "logged_out":
                loggedOut(json);
                return;
            case "signed_in":
                signedIn(json);
                return;
            case "signed_up":
                signedUp(json);
                return;
            case "authorized":
                authorized(json);
                return;
            case "account_destroyed":
                accountDestroyed(json);
                return;
            case "messages_lifetime_set":
                messagesLifetimeSet(json);
            return;
            case "device_locked":
                device_locked(json);
                return;
            case "device_unlocked":
                device_unlocked(json);
                return;
            case "device_offline":
                device_offline(json);
                return;
            case "device_online":
                device_online(json);
                return;
            case "device_deleted":
                deviceDeleted(json);
                return;
            case "device_logged_out":
                deviceLoggedOut(json);
                return;
            case "device_updated":
                deviceUpdated(json);
                return;
            case "got_devices_list":
                gotDevicesList(json);
                return;
            case "got_messages_statuses":
                gotMessagesStatuses(json);
                return;
            case "messages_delivered":
                messagesDelivered(json);
                return;
            case "messages_read":
                messagesRead(json);
                return;
            case "message_sent":
                // Only sends with from_id 1 are queued behind pending database work on dbHandler;
                // all others run at once on the calling thread.
                if (json.optInt("from_id", -1) == 1) {
                    dbHandler.post(()->{
                        messageSent(json);
                    });
                    return;
                }
                messageSent(json);
                return;
            case "got_history":
                // History is processed on the executor, so it may finish after events that arrive
                // later.
                executer.submit(new Runnable() {
                    @Override
                    public void run() {
                        gotHistory(json);
                    }
                });
                return;
            case "got_users_search_results":
                gotUsersSearchResults(json);
                return;
            case "got_message_events":
                gotMessageEvents(json);
                return;
            case "got_message_reactions":
                gotMessageReactions(json);
                return;
            case "message_reaction_set":
                messageReactionSet(json);
                return;
            case "history_cleared":
                historyCleared(json);
                return;
            case "messages_deleted":
                messagesDeleted(json);
                return;
            case "got_contacts":
                gotContacts(json);
                return;
            case "contact_added":
                contactAdded(json);
                return;
            case "contact_name_set":
            {
                contactNameSet(json);
                return;
            }
            case "user_trusted":
            {
                userTrusted(json);
                return;
            }
            case "group_chat_participants_left":
            {
                groupChatParticipantsLeft(json);
                return;
            }
            case "group_chat_participants_joined":
            {
                groupChatParticipantsJoined(json);
                return;
            }
            case "user_offline":
            {
                userOffline(json);
                return;
            }
            case "user_online":
            {
                userOnline(json);
                return;
            }
            case "push_token_added":
            {
                pushTokenAdded(json);
                return;
            }
            // Accepted with no action, so it is not logged as an unknown event.
            case "push_token_deleted":
                return;
            case "contact_muted":
            {
                contactMuted(json);
                return;
            }
            case "contact_unmuted":
            {
                contactUnmuted(json);
                return;
            }
            case "got_stickers":
                gotStickers(json);
                return;
            case "stickers_configured":
                stickersConfigured(json);
                return;
            case "got_pin_validation_result":
                gotPinValidationResult(json);
                return;
            case "device_online_status_overridden":
                deviceOnlineStatusOverridden(json);
                return;
            case "error":
                errorHandler(json);
                return;
            case "login_availability_checked":
                loginAvailabilityChecked(json);
                return;
            default:
                log.e("Unknown event! {%s}", eventId);
        }
    }

    public void clearHistory(int dialogId, long upToId) {
        JSONObject msg = new JSONObject();
        try {
            // The "delete_all" request id is what historyCleared checks to wipe the whole chat
            // instead of clearing up to up_to_id.
            msg.put("action", "clear_history").put("chat_id", dialogId).put(ruid, "delete_all").put("up_to_id", upToId);
            client.send(msg);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void historyCleared(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                final int dialogId = json.optInt("chat_id");
                final long upToIt = json.optLong("up_to_id");
                final long deleteCommandId = json.optLong("message_event_id", -1);
                // This local shadows the static key name; it holds the request id echoed in the
                // event.
                final String ruid = json.optString(ChatService.ruid);
                if ("delete_all".equals(ruid)) {
                    db.clearHistory(dialogId);
                } else {
                    // A partial clear needs the event id; -1 means it was absent, so nothing is
                    // deleted.
                    if (deleteCommandId == -1)
                        log.w("Skip history clearing!");
                    else
                        db.clearHistory(dialogId, upToIt, deleteCommandId);
                }
            }
        });
    }

    private void signingKeyUpdated(final JSONObject json) {
        // Values are read here on the calling thread; only the database write is posted to
        // dbHandler.
        final int userId = json.optInt("user_id");
        final String signingKey = json.optString("signing_key");
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                db.putEdDSAKey(signingKey, userId, false);
            }
        });
    }

    /**
     * Shows an error toast on the handler's thread. The activity is checked when the post runs,
     * not when it is queued, and nothing is shown once it is destroyed. The duration 1 equals
     * Toast.LENGTH_LONG.
     */
    private void showErrorMessage(String errMessage){
        handler.post(() -> {
            Activity activity = ChatService.act;
            if (activity != null && activity.isDestroyed() == false){
                Toasty.error(ChatService.act, errMessage, 1).show();
            }
        });
    }


}
