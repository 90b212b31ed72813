package dorreren.me;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.codebutler.android_websockets.WebSocketClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import dorreren.me.db.ChatStatus;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.MessageReaction;
import dorreren.me.db.User;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    private static ChatFragment chatFragment;
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();
    private static ContactSearchFragment contactSearchFragment;
    public static String ruid = "request_id";
    private WebSocketClient client;
    private Logger log;
    private int userId;
    private String nickName;
    private String login;
    private int currentDevice;

    private ChatDB db;
    private RsaUtils rsaUtils;
    private Map users;
    private Set initialHistoryRequests;

    private String lastPin;

    private Handler handler;
    private Handler dbHandler;
    private boolean reactionsSupported;
    private int myChatId = -1;

    public void addContact(long user_id, String key) {
        try {
            JSONObject req = new JSONObject();
            req.put("action", "add_contact").put(ruid, key).put("user_id", user_id);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }
    private void contactAdded(final JSONObject json) {
        // The parsing and key storage run on dbHandler. Anything that touches the adapters or
        // fragments is posted back to handler.
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                final int chatId = json.optInt("chat_id");
                final long chatEventId = json.optLong("chat_event_id", -1);
                final String ruid = json.optString(ChatService.ruid);
                // A reply tagged "accept" only promotes an already listed chat to CONTACT. The UI
                // work is posted to handler, and no participants, keys or history are processed.
                if ("accept".equals(ruid)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Chat contact = contactListAdapter.getChatById(chatId);
                            if (contact != null) {
                                contact.setStatus(ChatStatus.CONTACT);
                            }
                            contactListAdapter.notifyChatChanged(chatId);
                        }
                    });
                    return;
                }

                JSONObject participants = json.optJSONObject("chat_participants");
                if (participants != null) {
                JSONArray ids = participants.names();
                JSONObject pk;
                if (ids != null) {
                    for (int i = 0; i < ids.length(); i++) {

                        JSONObject p = participants.optJSONObject(ids.optString(i));
                        // Participant keys are user ids as decimal strings. A non-numeric key
                        // throws NumberFormatException out of this runnable.
                        int user_id = Integer.parseInt(ids.optString(i));
                        Map publicKeys = new HashMap();
                        JSONObject publicKeysJson =  p.optJSONObject("public_keys");
                        if (publicKeysJson != null) {
                            JSONArray devices;
                            devices = publicKeysJson.names();
                            JSONObject pks = p.optJSONObject("public_key_signatures");
                            // signing_key is hex. When it is absent, null is passed to updateKeys.
                            byte[] sk = p.has("signing_key")?Utils.hexToBytes(p.optString("signing_key")):null;
                            if (devices != null) {
                                for (int j = 0; j < devices.length(); j++) {
                                    int device_id = Integer.parseInt(devices.optString(j));
                                    pk = publicKeysJson;
                                    String pkValue = pk.optString(devices.optString(j));
                                    publicKeys.put(device_id, pkValue);
                                }
                                // For the own account, the entry for the current device is
                                // overwritten with the local RSA public key, whatever the server
                                // listed.
                                if (user_id == userId) {
                                    publicKeys.put(currentDevice, rsaUtils.getPublicKeyString());
                                }
                                db.updateKeys(user_id, publicKeys, pks, sk);
                            }
                        }
                        users.put(user_id, new User(p, user_id));
                    }
                }
                }
                final int addedById = json.optInt("added_by_id", -1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Chat tmpChat = contactListAdapter.getChatById(json.optInt("chat_id"));
                        // A chat in UNAUTH_IN state keeps its object and is only promoted to
                        // CONTACT. Any other chat is rebuilt from the JSON and replaces the listed
                        // one.
                        if (tmpChat == null || tmpChat.getStatus() != ChatStatus.UNAUTH_IN) {
                            Chat existingChat = tmpChat;
                            tmpChat = new Chat(json.optInt("chat_id"), json, users, db.getLastChatMessage(json.optInt("chat_id"), true));
                            // -1 means added_by_id was absent. Unread counts change only when
                            // someone else added the contact.
                            if (addedById != userId && addedById != -1) {
                                // A chat that already existed is treated as read when no chat is
                                // open or when the open chat is this one. The open fragment is
                                // then rebound to the rebuilt object.
                                if (existingChat != null && (chatFragment == null || chatFragment.getChat().getChatId() == tmpChat.getChatId())) {
                                    tmpChat.setUnreadMessages(0);
                                    if (chatFragment != null) {
                                        chatFragment.setChat(tmpChat);
                                        chatFragment.setChatRecovered();
                                    }
                                } else {
                                    tmpChat.setUnreadMessages(1);
                                }
                            }
                            // A one-to-one chat without a peer user is the chat with oneself. Its
                            // id is kept in myChatId.
                            if (!tmpChat.isGroup() && tmpChat.getUser() == null) {
                                User user_db = new User(userId, login, true, null);
                                user_db.setNickname(nickName);
                                tmpChat.setUser(user_db);
                                myChatId = tmpChat.getChatId();
                            }
                            contactListAdapter.addContact(tmpChat);
                        } else {
                            tmpChat.setStatus(ChatStatus.CONTACT);
                        }
                        contactListAdapter.notifyDataSetChanged();
                        // -1 is the default when chat_event_id is missing, so no
                        // "participants_joined" message is stored.
                        if (chatEventId != -1) {
                            List<Integer> chatIds = new LinkedList<Integer>();
                            chatIds.add(userId);

                            ChatMessage message = new ChatMessage(userId == addedById, chatId, addedById, "participants_joined", chatEventId, null, chatIds);
                            db.addMessage(false, chatId, message);
                            tryToScroll(chatId);
                        }
                        final Chat finalTmpChat = tmpChat;
                        if (tmpChat.hasLastMessage()) {
                            // call() runs off the handler thread. Only its result is applied
                            // there, through setLastMessage, and a failure is only logged.
                            new Thread() {
                                public void run() {
                                    try {
                                        finalTmpChat.call();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                finalTmpChat.setLastMessage();

                                                contactListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    } catch (Exception e) {
                                        log.e("Can't decrypt last message after contact added", e);
                                    }
                                }
                            }.start();
                        }
                        if (finalTmpChat.isHistoryRequestNeeded()) {
                            dbHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The id is recorded in initialHistoryRequests before the
                                    // 15-message history request is sent, and both happen on
                                    // dbHandler.
                                    initialHistoryRequests.add(finalTmpChat.getChatId());
                                    log.d("Id %d added to initialHistoryRequests", finalTmpChat.getChatId());
                                    sendGetHistory(finalTmpChat.getChatId(), null, 15);
                                }
                            });

                        } else {
                            finalTmpChat.setInitialHistoryLoaded(true);
                        }
                        // A request tagged "add_myself" created the self chat so the backup can be
                        // sent. It is sent only after the chat is in the adapter.
                        if ("add_myself".equals(json.optString(ChatService.ruid))) {
                            log.d("Created chat with myself to send backup file");
                            sendBackupToMeInternal();
                        }
                    }
                });
            }
        });
    }

    public void searchUsers(String query) {
        try {
            JSONObject req = new JSONObject();
            req.put("action", "search_users").put("query", query);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }


    private void gotUsersSearchResults(JSONObject json) {
        final JSONArray users = json.optJSONArray("users");
        log.d("Search completed. Found %d user(s)", users.length());
        // Results arriving while no search fragment is attached are dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contactSearchFragment != null) {
                    contactSearchFragment.onSearchResult(users);
                }
            }
        });
    }

    private void tryToScroll(int chatId) {
        if (chatFragment != null && chatFragment.getChat() != null && chatFragment.getChat().getChatId() == chatId) {
            chatFragment.scrollChat();
        }
    }

    public void setLastPin(String pin) {
        lastPin = pin;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Reactions need the feature flag and a server id, so a message not yet acknowledged by the
     * server cannot be reacted to.
     */
    public boolean canReact(ChatMessage message) {
        return reactionsSupported &&
                message != null &&
                message.getServerId() != null &&
                message.getType() != null &&
                message.getType().canHaveReactions();
    }

    public void toggleMessageReaction(ChatMessage message, String emoji) {
        if (!canReact(message) || emoji == null) {
            return;
        }
        String currentEmoji = message.getMyReactionEmoji(userId);
        // Choosing the emoji that is already set clears the reaction, which is sent as null.
        String nextEmoji = emoji.equals(currentEmoji) ? null : emoji;
        setMessageReaction(message.getContactId(), message.getServerId(), nextEmoji);
    }

    public void setMessageReaction(int chatId, long messageId, String emoji) {
        if (!reactionsSupported || client == null || !isOnline()) {
            return;
        }
        // The local state changes before the request is sent and is not rolled back if the send
        // fails.
        applyReactionLocally(chatId, messageId, userId, emoji, System.currentTimeMillis());
        try {
            JSONObject originRuid = new JSONObject();
            originRuid.put("type", "set_message_reaction");
            originRuid.put("chat_id", chatId);
            originRuid.put("message_id", messageId);
            JSONObject req = new JSONObject();
            req.put("action", "set_message_reaction");
            req.put("message_id", messageId);
            // JSONObject.NULL keeps the key in the request, because putting a Java null would
            // remove it.
            req.put("emoji", emoji == null ? JSONObject.NULL : emoji);
            // The ruid object is echoed back, letting the reply be matched to this chat and
            // message.
            req.put(ruid, originRuid);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't set message reaction", e);
        }
    }

    public void requestMessageReactions(int chatId, Collection messageIds) {
        if (!reactionsSupported || client == null || !isOnline() || messageIds == null || messageIds.isEmpty()) {
            return;
        }
        List batch = new ArrayList();
        // Ids are sent in batches of at most 500. For example, 1200 usable ids give requests of
        // 500, 500 and 200.
        for (Iterator i = messageIds.iterator(); i.hasNext(); ) {
            Object value = i.next();
            // Null ids and Long.MAX_VALUE are skipped. Elements must be Long, or the cast throws
            // ClassCastException.
            if (value != null && ((Long) value).longValue() != Long.MAX_VALUE) {
                batch.add((Long) value);
            }
            if (batch.size() == 500) {
                sendGetMessageReactions(chatId, batch);
                batch = new ArrayList();
            }
        }
        if (!batch.isEmpty()) {
            sendGetMessageReactions(chatId, batch);
        }
    }

    private void sendGetMessageReactions(int chatId, List messageIds) {
        try {
            JSONArray ids = new JSONArray();
            JSONArray originIds = new JSONArray();
            for (Iterator i = messageIds.iterator(); i.hasNext(); ) {
                Long id = (Long) i.next();
                ids.put(id);
                originIds.put(id);
            }
            JSONObject originRuid = new JSONObject();
            originRuid.put("type", "get_message_reactions");
            originRuid.put("chat_id", chatId);
            // The requested ids travel in the ruid so the reply can update ids that have no
            // reactions in the response.
            originRuid.put("ids", originIds);
            JSONObject req = new JSONObject();
            req.put("action", "get_message_reactions");
            req.put("chat_id", chatId);
            req.put("message_ids", ids);
            req.put(ruid, originRuid);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't request message reactions", e);
        }
    }

    private void messageReactionSet(JSONObject json) {
        applyReactionLocally(
                json.optInt("chat_id"),
                json.optLong("message_id"),
                json.optInt("user_id"),
                json.isNull("emoji") ? null : json.optString("emoji", null),
                json.optLong("time", System.currentTimeMillis()));
    }

    private void gotMessageReactions(JSONObject json) {
        final int chatId = json.optInt("chat_id");
        final JSONObject reactions = json.optJSONObject("reactions");
        final JSONObject originRuid = json.optJSONObject(ruid);
        final JSONArray originIds = originRuid == null ? null : originRuid.optJSONArray("ids");
        handler.post(() -> {
                ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                // When the requested ids are echoed, every one of them is updated, including ids
                // absent from "reactions". If "reactions" is missing, each id gets an empty list.
                if (originIds != null) {
                    for (int i = 0; i < originIds.length(); i++) {
                        long id = originIds.optLong(i);
                        String key = Long.toString(id);
                        List set = reactions == null ? new ArrayList() :
                                MessageReaction.fromJsonArray(reactions.optJSONArray(key));
                        if (adapter != null) {
                            ChatMessage message = adapter.getMessageByServerId(id, false);
                            if (message != null) {
                                message.setReactions(set);
                                adapter.notifyMessageChanged(id);
                            }
                        }
                        final long messageId = id;
                        final List messageReactions = set;
                        // The database write goes through dbHandler so it stays off the handler
                        // thread.
                        dbHandler.post(() -> db.saveMessageReactions(messageId, messageReactions));
                    }
                } else if (reactions != null) {
                    JSONArray keys = reactions.names();
                    if (keys == null) {
                        return;
                    }
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.optString(i);
                        long id = Long.parseLong(key);
                        List set = MessageReaction.fromJsonArray(reactions.optJSONArray(key));
                        if (adapter != null) {
                            ChatMessage message = adapter.getMessageByServerId(id, false);
                            if (message != null) {
                                message.setReactions(set);
                                adapter.notifyMessageChanged(id);
                            }
                        }
                        final long messageId = id;
                        final List messageReactions = set;
                        dbHandler.post(() -> db.saveMessageReactions(messageId, messageReactions));
                    }
                }
        });
    }

    private void applyReactionLocally(final int chatId, final long messageId, final int userId,
                                      final String emoji, final long time) {
        handler.post(() -> {
            // Runs on handler because it mutates adapter-held messages.
            ChatListAdapter adapter = db.getChatAdapter(chatId, false);
            if (adapter != null) {
                ChatMessage message = adapter.getMessageByServerId(messageId, false);
                if (message != null) {
                    message.applyReaction(userId, emoji, time);
                    adapter.notifyMessageChanged(messageId);
                    // The merged list is copied on this thread before the database write, so later
                    // in-memory changes do not reach that write.
                    final List reactions = new ArrayList(message.getReactions());
                    dbHandler.post(() -> db.saveMessageReactions(messageId, reactions));
                    return;
                }
            }
            // When the message is not loaded in an adapter, the single reaction change is applied
            // to the stored data instead.
            dbHandler.post(() -> db.applyMessageReaction(messageId, userId, emoji, time));
        });
    }

    public boolean isWebSocketOnline() {
        return client.isConnected();
    }

}
