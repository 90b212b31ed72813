package dorreren.me;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.User;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.sticker.StickerService;

/**
 * Client-side chat session over a WebSocket: sends actions as JSON objects and applies the
 * server's responses. UI objects are touched only through posts to handler, and database key
 * updates go through posts to dbHandler.
 */
public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    public static String CFG_MUTED = "muted";
    public static String CFG_STICKERS_CONFIGURED = "stickers_configured";
    public static String CFG_STICKERS_UPDATED = "stickers_upd";
    /**
     * JSON key for a request tag. The server response carries it back, so the response handler can
     * tell which request it answers.
     */
    public static String ruid = "request_id";
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();
    private ChangePasswordDialog changePasswordDialog;
    private WebSocketClient client;
    private int currentDevice;
    private ChatDB db;
    private Handler dbHandler;
    private DevicesAdapter devicesAdapter;
    private boolean inited;
    private String login;
    private Pair newEddsaKeys;
    private String nickName;
    private String pinToValidate;
    private SharedPreferences pref;
    private Integer readAllInThisChat;
    private RsaUtils rsaUtils;
    private StickerService ss;
    private ChatState state;
    private boolean updateKeysFlag;
    private int userId;
    private boolean validatePinFlag;
    private boolean reactionsSupported;
    private Handler handler;
    private HistoryLoader historyLoader;
    /**
     * Ids of users whose keys are stored locally. getContacts fills it and gotContacts removes
     * every id the server returns. The ids left over get their RSA keys deleted.
     */
    private Set knownUsers;
    private Set initialHistoryRequests;

    private Logger log;
    public boolean hasActualContacts;

    private Map users;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Application.getContext().getLocale());

    /**
     * Статистика
     */
    private StringBuffer stat = new StringBuffer("Нет статистики");
    private long contactListTime;

    /**
     * Id чата пользователя с самим собой
     */
    private int myChatId = -1;

    private static MainActivity act;
    private static ChatFragment chatFragment;
    private static ImportFileFragment importFileFragment;
    private static ContactsFragment contactsFragment;


    private boolean getDevList;

    /**
     * Блокировка на время обновления списка контактов
     */
    private final ReentrantLock lock;

    /**
     * Posted with a delay when going offline. Going online removes it, so a later "online" cancels
     * an offline switch that is still pending.
     */
    private Runnable onlineOverrider;

    /**
     * The return value is the current isOnline() state, not a confirmation that the device was
     * deleted. It is false only when the JSON cannot be built.
     */
    public boolean deleteDevice(int deviceId, String passkey) {
        try {
            JSONObject deleteDeviceAction = new JSONObject();
            deleteDeviceAction.put("action", "delete_device").put("passkey", passkey)
                    .put(ruid, "delete_device").put("device_id", deviceId);

            client.send(deleteDeviceAction);
            return isOnline();
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    /**
     * Set true only on the handler thread, after the adapter has received the new contact data.
     */
    private boolean contactListLoaded = false;

    /**
     * Does nothing until inited. Only the latest request wins, because any pending onlineOverrider
     * is removed first. Going offline is delayed by 2000 ms when hurry is set, otherwise by 60000
     * ms.
     */
    public void overrideDeviceOnlineStatus(final boolean online, final boolean hurry) {
        if (!inited) {
            return;
        }
        if (!online) {
            log.printCaller();
            // Logs the expected switch time: now plus 2 s or 60 s, matching the delay posted
            // below.
            log.d("Go to offline at %s", dateFormat.format(new Date(System.currentTimeMillis() + (hurry ? 2*1000 : 60*1000))));
        }
        Application.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    Application.getWorkerHandler().removeCallbacks(onlineOverrider);
                    overrideDeviceOnlineStatusInternal(true);
                } else {
                    Application.getWorkerHandler().removeCallbacks(onlineOverrider);
                    Application.getWorkerHandler().postDelayed(onlineOverrider, hurry ? 2 * 1000 : 60 * 1000);
                }
            }
        });

    }

    /**
     * Sent only in ChatState.ONLINE. In any other state the request is dropped, not queued.
     */
    private void overrideDeviceOnlineStatusInternal(boolean online) {
        if (state != ChatState.ONLINE) {
            log.d("Skip overrideDeviceOnlineStatusInternal(%b) state: %s", online, state);
            return;
        }
        try {
            JSONObject overrideDeviceOnlineStatus = new JSONObject();
            overrideDeviceOnlineStatus.put("action", "override_device_online_status").put("online", online);

            client.send(overrideDeviceOnlineStatus);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void deviceinfoSet(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        final String name = response.optString("name");
        // The name is applied on the UI handler. A device id the adapter does not know is ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Device d = devicesAdapter.getDevice(deviceId);
                if (d != null) {
                    d.setName(name);
                    devicesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void getStickers() {
        try {
            // -1 means no timestamp has been stored. Putting null into a JSONObject leaves the key
            // out, so the server gets no "since" condition.
            long ifUpdateSince = pref.getLong(CFG_STICKERS_UPDATED, -1L);
            long ifconfigupdated = pref.getLong(CFG_STICKERS_CONFIGURED, -1L);
            JSONObject getStickersCmd = new JSONObject();
            getStickersCmd.put("action", "get_stickers").put("if_configured_since",
                    ifconfigupdated == -1L ? null : ifconfigupdated)
                    .put("if_updated_since",
                            ifUpdateSince == -1L ? null : ifUpdateSince);
            client.send(getStickersCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void gotStickers(JSONObject response) {
        ss.onStickersReceived(response);
    }


    /**
     * Kept until passkeyChanged, which needs the new password to generate keys after the server
     * confirms the change.
     */
    private String tmpPassword;

    public void changePasskey(String oldPasskey, String newPasskey, String newPassword) {
        try {
            tmpPassword = newPassword;
            JSONObject changePasskeyCmd = new JSONObject();
            changePasskeyCmd.put("action", "change_passkey").put("old_passkey", oldPasskey)
                    .put(ruid, newPasskey.equals(oldPasskey) ? "same_passkey" : "change_passkey")
                    .put("new_passkey", newPasskey);
            client.send(changePasskeyCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void passkeyChanged(JSONObject response) {
        if (response.optString(ruid).equals("same_passkey")) {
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
        } else {
            startKeysGenerating(tmpPassword);
        }
    }

    public void configureStickers(List packIds) {
        try {
            JSONObject configureStickersCmd = new JSONObject();
            configureStickersCmd.put("action", "configure_stickers").put("enabled_pack_ids", Utils.intListToJson(packIds));
            client.send(configureStickersCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void stickersConfigured(JSONObject response) {
        long time = response.optLong("time");
        // A response carrying a request tag is ignored here. Only untagged responses change the
        // enabled packs.
        if (response.has(ruid)) {
            return;
        }
        List pkIds = Utils.jsonToIntList(response.optJSONArray("enabled_pack_ids"));
        ss.setEnabledGroups(pkIds, time);
    }

    public void getContacts(boolean online) {
        // Start time for the contact-list statistic that gotContacts writes to stat.
        contactListTime = SystemClock.elapsedRealtime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contactsFragment != null) {
                    contactsFragment.setWaitingMessage(R.string.waitingForContacts);
                }
            }
        });
        try {
            // Rebuilt from local key hashes on every request, so gotContacts compares against the
            // current local state.
            knownUsers.clear();
            JSONObject devKeyHashes = new JSONObject();
            JSONObject getContactsCmd = new JSONObject();
            List<Pair> hashes = (List<Pair>) db.getAllHashes();
            for (Pair p : hashes) {
                knownUsers.add((Integer) p.first);
                devKeyHashes.put(Integer.toString((Integer) p.first), Utils.bytesToHex((byte[]) p.second));
            }
            // Stays true from here on, because every get_contacts request advertises reaction
            // support.
            reactionsSupported = true;
            getContactsCmd.put("action", "get_contacts").put("force_offline", !online).
                    put("devices_hashes_include_signatures", true).
                    put("devices_hashes", devKeyHashes).put("supports_reactions", true);
            client.send(getContactsCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
        // A devices-list request is sent only when getDevList is set, right after get_contacts.
        if (getDevList) {
            getDevicesList();
        }
        // Pin validation waits until after the contacts request and runs once, since the flag is
        // cleared after use.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (validatePinFlag) {
                    validatePin(pinToValidate, false);
                    validatePinFlag = false;
                }
            }
        });
    }

    /**
     * Rebuilds users, chats, muted chats and stored keys from a get_contacts response, then starts
     * history and status sync for every chat.
     */
    private void gotContacts(JSONObject response) {
        users = new HashMap();
        Set<String> mutedChats = new HashSet<>();
        long time = SystemClock.elapsedRealtime();
        long diff1 = time - contactListTime;
        stat.append("Контакты ").append(diff1).append(" мСек\n");
        myChatId = -1;
        // Locks on the handler thread, not on the calling thread, because the matching unlock also
        // runs there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                long ts = SystemClock.elapsedRealtime();
                lock.lock();
                log.v("### lock() HoldCount: %d Time %d ", lock.getHoldCount(), SystemClock.elapsedRealtime() - ts);
            }
        });
        long t2 = SystemClock.elapsedRealtime();
        final JSONObject jUsers = response.optJSONObject("chat_participants");
        final JSONArray uNames = jUsers.names();
        final LinkedList<Chat> hasMessages = new LinkedList<>();
        if (uNames != null) {
            int showKeySavingMessage = 0;
            ExecutorService es = Executors.newFixedThreadPool(4);
            LinkedList<Callable<Object>> todo = new LinkedList<>();
            LinkedList<ChatDB.EddaDataBundle> eddsaHashes = new LinkedList<>();
            for (int i = 0; i < uNames.length(); i++) {
                final JSONObject jUser = jUsers.optJSONObject(uNames.optString(i));
                // Participant keys must be decimal user ids, otherwise parseInt throws.
                int id = Integer.parseInt(uNames.optString(i));
                // An id returned by the server is still a contact, so its keys are kept.
                knownUsers.remove(id);
                final Map<Integer, String> devices = new HashMap<>();
                final JSONObject jKeys = jUser.optJSONObject("public_keys");
                final JSONObject jSigns = jUser.optJSONObject("public_key_signatures");
                String trust = jUser.optString("trust_signature", null);
                // A user counts as trusted only when both signing_key and trust_signature are
                // present and the signature checks against the local EdDSA public key. Without
                // signing_key the user is never trusted.
                boolean isTrusted = false;
                byte[] jTrustedKey = null;
                if (jUser.has("signing_key")) {
                    jTrustedKey = Utils.hexToBytes(jUser.optString("signing_key"));
                    if (trust != null) {
                        isTrusted = rsaUtils.isSignValid(Utils.fromBase64(trust), jTrustedKey, rsaUtils.getPublicEdDSAKey());
                        if (!isTrusted) {
                            log.e("User %d is not trusted!", id);
                        }
                    }
                    eddsaHashes.add(new ChatDB.EddaDataBundle(jUser.optString("signing_key"), id, isTrusted));
                }
                User u = new User(jUser, id);
                u.setTrusted(isTrusted);
                if (jKeys != null ) {
                    // Shows the "saving keys" message once per response, for the first user that
                    // has keys.
                    if (showKeySavingMessage == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contactsFragment != null) {
                                    contactsFragment.setWaitingMessage(R.string.savingKeys);
                                }
                            }
                        });
                        showKeySavingMessage = 1;
                    }
                    final JSONArray jNames = jKeys.names();
                    final int fId = id;
                    final byte[] fJTrustedKey = jTrustedKey;
                    todo.add(new Callable<Object>() {
                        @Override
                        public Object call() {
                            if (jNames != null) {
                                for (int k = 0; k < jNames.length(); k++) {
                                    int devId = Integer.parseInt(jNames.optString(k));
                                    String devKey = jKeys.optString(jNames.optString(k));
                                    devices.put(devId, devKey);
                                }

                                byte[] uTrustedKey = fJTrustedKey;
                                // For the current user, the server key of currentDevice is
                                // replaced by the local public key, and the local EdDSA key is
                                // used as the signing key.
                                if (fId == userId) {
                                    devices.put(currentDevice, rsaUtils.getPublicKeyString());
                                    uTrustedKey = rsaUtils.getPublicEdDSAKey();
                                }
                                final byte[] ftKey = uTrustedKey;
                                // Database writes run on dbHandler. invokeAll below waits only for
                                // the maps to be built, not for these writes.
                                dbHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        db.updateKeys(fId, devices, jSigns, ftKey);
                                    }
                                });
                            }
                            return this;
                        }
                    });
                }
                users.put(id, u);
            }

            /**
             * Сохраняем ключи
             */
            db.putEdDSAKeys(eddsaHashes);
            try {
                db.calcEddsaHash();
                es.invokeAll(todo);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            es.shutdown();
        }
        final long tt1 = SystemClock.elapsedRealtime() - t2;
        final long t3 = SystemClock.elapsedRealtime();
        final int nUsers = uNames != null ? uNames.length() : 0;
        final JSONObject jContacts = response.optJSONObject("contacts");
        final JSONArray cNames = jContacts.names();
        int nContacts = (cNames != null) ? cNames.length() : 0;
        final Map<Integer, Chat> dataMap = new HashMap<>();

        if (cNames != null) {
            for (int i = 0; i < cNames.length(); i++) {
                JSONObject jContact = jContacts.optJSONObject(cNames.optString(i));
                int chatId = Integer.parseInt(cNames.optString(i));
                // The chat receives the last locally stored message for its id.
                Chat chat = new Chat(chatId, jContact, users, db.getLastChatMessage(chatId, true));
                // A one-to-one chat without a matching participant is the chat with oneself. It
                // gets a local trusted User and sets myChatId, which otherwise stays -1.
                if (!chat.isGroup() && chat.getUser() == null) {
                    User me = new User(userId, login, true, null);
                    me.setNickname(nickName);
                    me.setTrusted(true);
                    chat.setUser(me);
                    myChatId = chat.getChatId();
                }
                if (chat.hasLastMessage()) {
                    hasMessages.add(chat);
                }
                if (chat.isMuted()) {
                    mutedChats.add(Integer.toString(chat.getChatId()));
                }
                dataMap.put(chatId, chat);
            }
            // commit writes synchronously. The stored set replaces the old one, so unmuted chats
            // drop out.
            pref.edit().putStringSet(CFG_MUTED, mutedChats).commit();

            if (knownUsers.size() > 0) {
                log.i("Devices of users to be removed %s",knownUsers.toString());
                dbHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Integer user : (Set<Integer>) knownUsers) {
                            db.removeAllRsaKeys(user);
                        }
                    }
                });
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Если сейчас открыт чат, сбрасываем в нем счетчик непрочитанных
                     */
                    if (chatFragment != null) {
                        Chat ch = chatFragment.getChat();
                        if (ch != null) {
                            Chat tc = dataMap.get(ch.getChatId());
                            if (tc != null) {
                                log.d("Clear unread counter for chat %d (before clear: %d)",
                                        ch.getChatId(), tc.getUnreadMessages());
                                tc.setUnreadMessages(0);
                            }
                        }
                    }
                    contactListAdapter.updateData(dataMap, users);
                    contactListAdapter.notifyDataSetChanged();
                    // The key-sent marks are cleared before resendAll, which works from the
                    // refreshed contacts.
                    contactListAdapter.clearKeySentAll();
                    resendAll();
                    for (ChatListAdapter adapter : (Collection<ChatListAdapter>) db.getAllChatAdapters()) {
                        if (adapter.onConnectionRestored()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    contactListLoaded = true;
                    hasActualContacts = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Key re-encryption after a password change runs only once the new
                            // contact list is in place.
                            if (updateKeysFlag) {
                                dbHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateKeysAfterPasswordChanged((byte[]) newEddsaKeys.first, (byte[]) newEddsaKeys.second);
                                    }
                                });
                            }
                            LinkedList<Chat> tmp = new LinkedList(contactListAdapter.getContacts());
                            int openedChatId = -1;
                            if (chatFragment != null) {
                                Chat tChat = chatFragment.getChat();
                                if (tChat != null) {
                                    openedChatId = tChat.getChatId();
                                }
                            }
                            log.d("Opened chat: %d", openedChatId);

                            // Sorted with the opened chat and chats that have adapters taken into
                            // account, so their history requests are sent first.
                            Collections.sort(tmp, Utils.getChatComparator(db.getAllChatAdapterIds(), openedChatId));
                            boolean historyWillBeLoaded = false;
                            for (Chat chat : tmp) {
                                Long contactLastId = chat.getLastMessageEventId();
                                if (contactLastId != null) {
                                    Long clcl = db.getChatLastEventId(chat.getChatId());
                                    // Example: the server reports last event 120. With no local
                                    // event, the client fetches events from 120 marked as initial.
                                    // With a local last event of 100, it fetches from 100.
                                    if (clcl == null) {
                                        /**
                                         * В локальной базе нет событий этого чата
                                         */
                                        getMessageEvents(chat.getChatId(), contactLastId, true);
                                    } else if (!clcl.equals(contactLastId)) {
                                        /**
                                         * Чат проинициализирован, но обнаружено несоответствие lastEvent
                                         */
                                        getMessageEvents(chat.getChatId(), clcl, false);
                                    }
                                }
                                if (chat.isHistoryRequestNeeded()) {
                                    final int finalOpenedChatId = openedChatId;
                                    dbHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initialHistoryRequests.add(chat.getChatId());
                                            log.d("Id %d added to initialHistoryRequests", chat.getChatId());
                                            Long lastId = null;
                                            // Other chats get 15 messages. The opened chat gets
                                            // 299, requested from its last local message.
                                            int count = 15;
                                            if (finalOpenedChatId == chat.getChatId()) {
                                                /**
                                                 * Для открытого чата запрашиваем больше истории
                                                 */
                                                count = 299;
                                                ChatMessage lastChat = db.getLastChatMessage(chat.getChatId(), true);
                                                if (lastChat != null) {
                                                    lastId = lastChat.getServerId();
                                                }
                                            }
                                            sendGetHistory(chat.getChatId(), null, count, lastId, false, false);
                                        }
                                    });
                                    historyWillBeLoaded = true;
                                } else {
                                    // Chats that need no history count as loaded at once, and only
                                    // the status of their unread messages is requested.
                                    chat.setInitialHistoryLoaded(true);
                                    ChatListAdapter ad = db.getChatAdapter(chat.getChatId(), false);
                                    if (ad != null) {
                                        sendGetMsgStatus(ad.getAllUnread(), chat.getChatId());
                                    }
                                }
                            }
                            // With no history request sent, the loader is notified directly so it
                            // does not wait.
                            if (!historyWillBeLoaded) {
                                handler.post(()->historyLoader.onInitialHistoryLoaded());
                            }

                            if (chatFragment != null) {
                                Chat tmpChat = chatFragment.getChat();
                                if (tmpChat != null) {
                                    // The adapter now holds new Chat objects, so the open fragment
                                    // is pointed at the current one.
                                    tmpChat = contactListAdapter.getChatById(tmpChat.getChatId());
                                    chatFragment.setChat(tmpChat);
                                    chatFragment.updateTitles();
                                }
                            }
                            // Released before the screen switch and the file-import callback,
                            // which may read the contact list.
                            lock.unlock();
                            log.v("### unlock() HoldCount: %d", lock.getHoldCount());

                            /**
                             * Переключаемся на ожидающий чат, если он есть
                             */
                            if (act != null) {
                                int pendingCID = MainActivity.getPendingContactId();
                                Chat chat = null;
                                if (pendingCID != -1) {
                                    /**
                                     * Нужно переключиться на контакт
                                     */
                                    chat = contactListAdapter.getChatById(pendingCID);
                                }
                                if (chat != null) {
                                    MainActivity.setPendingContactId(-1);
                                    contactListAdapter.setLastSelectedContact(chat);
                                    // The pending chat is selected even on the PIN screen. Only
                                    // the screen switch is skipped there.
                                    if (act.getCurrentAppScreen() != AppScreen.PINCODE) {
                                        act.switchScreen(AppScreen.CHAT);
                                    }
                                }
                            }
                            if (importFileFragment != null) {
                                importFileFragment.onContactAvailable();
                            }
                            Application.getWorkerHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (hasMessages.size() > 0) {
                                        ExecutorService es = Executors.newFixedThreadPool(4);
                                        try {
                                            // Each Chat with a last message runs as a callable on
                                            // 4 worker threads. setLastMessage is then applied on
                                            // the handler thread.
                                            es.invokeAll(hasMessages);
                                            es.shutdown();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (Chat chat : hasMessages) {
                                                    chat.setLastMessage();
                                                }
                                                contactListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // With no contacts, the lock is released and the adapter gets empty chat data. No
            // history sync is started.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lock.unlock();
                    log.v("### unlock() HoldCount: %d", lock.getHoldCount());
                    contactListAdapter.updateData(dataMap, users);
                    contactListAdapter.notifyDataSetChanged();
                    contactListLoaded = true;
                }
            });
        }
        final long cts = SystemClock.elapsedRealtime() - t3;
        log.d("Contact list stats: contacts %d (Time: %d)  users %d (Time: %d)",
                nContacts, cts, nUsers, tt1);
        log.d("Contact list time: %d", SystemClock.elapsedRealtime() - time);
        // A pending mark-all-as-read request is served once and then cleared.
        if (readAllInThisChat != null) {
            markAllAsRead(readAllInThisChat);
            readAllInThisChat = null;
        }
        // The chat open at this point is marked read after the new contact data is posted.
        handler.post(() -> {
            if (chatFragment != null) {
                if (chatFragment.getChat() != null) {
                    markAllAsRead(chatFragment.getChat().getChatId());
                } else {
                    log.e("Chat is null");
                }
            }
        });
    }

}
