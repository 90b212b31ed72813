package dorreren.me;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.codebutler.android_websockets.WebSocketClient;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatEvent;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.ContactListMode;
import dorreren.me.db.MessageReaction;
import dorreren.me.db.MessageState;
import dorreren.me.db.QuotedMessage;
import dorreren.me.db.User;

/**
 * Handles chat events arriving over the websocket: it decrypts incoming messages, checks their
 * signatures, writes them to the database and updates the adapters. Database work is posted to
 * dbHandler, and adapter updates are posted to handler.
 */
public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {
    private final ReentrantLock lock;
    private WebSocketClient client;
    private ChatDB db;
    private Logger log;
    private ChatState state;
    private int userId;
    private RsaUtils rsaUtils;
    private Handler handler;
    private Handler dbHandler;

    private static ChatFragment chatFragment;
    private static MainActivity act;
    public static int EVENTS_LIMIT = 100;

    private static ContactListAdapter contactListAdapter =
            new ContactListAdapter();

    /**
     * Events collected per chat id across history pages. A chat's set stays here until a page
     * shorter than EVENTS_LIMIT arrives; then the whole set is applied and removed.
     */
    private Map<Integer, Set<ChatEvent>> eventsMap;

    /**
     * Applies a page of chat events. A full page asks for the next one and returns; a shorter page
     * applies everything collected for the chat in one sorted pass.
     */
    private void gotMessageEvents(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                // The response must carry the request object under ruid, because optJSONObject
                // returns null when it is missing. Its "empty" flag is passed on as
                // noMissingParts.
                JSONObject reqObj = json.optJSONObject(ruid);
                final int chatId = reqObj.optInt("chat_id");
                final boolean noMissingParts = reqObj.optBoolean("empty");
                JSONArray events = json.optJSONArray("events");
                // optJSONArray returns null when "events" is absent, so the response must contain
                // the array.
                if (events.length() == 0) {
                    // The chat must contain at least 1 event!
                    log.e("Must be at least 1 event!");
                    return;
                }
                List<ChatEvent> eventList = new LinkedList<ChatEvent>();
                for (int i = 0; i < events.length(); i++) {
                    eventList.add(new ChatEvent(events.optJSONObject(i), chatId));
                }
                Set<ChatEvent> eventsSet = eventsMap.get(chatId);

                if (eventsSet == null) {
                    eventsSet = new HashSet<ChatEvent>();
                    eventsMap.put(chatId, eventsSet);
                }
                eventsSet.addAll(eventList);

                // A full page means more events may follow, so request the next one
                if (eventList.size() >= EVENTS_LIMIT) {
                    // The first event's id anchors the next page. With EVENTS_LIMIT 100, a page of
                    // 100 events fetches again and a page of 99 ends loading. The collected set
                    // stays in eventsMap for the next call.
                    getMessageEvents(chatId, eventList.get(0).getId(), noMissingParts);
                    return;
                }

                if (eventsMap.get(chatId) == null) {
                    log.e("There are no events for chat %d !", chatId);
                    return;
                }
                log.d("Missing events (%d) were loaded for chat %d", eventsMap.get(chatId).size(), chatId);
                List<Long> deletedIds = new LinkedList<>();
                List<ChatMessage> updatedMessages = new LinkedList<>();

                // Sorting the union of all pages gives handleEvents ChatEvent's natural order,
                // whatever order the pages came in. The last element after sorting is stored as
                // the last handled event id.
                List<ChatEvent> evList = new LinkedList<>(eventsMap.get(chatId));
                Collections.sort(evList);

                db.handleEvents(evList, deletedIds, updatedMessages);
                // Remember the id of the last handled event
                db.setLastChatEventId(chatId, evList.get(evList.size()-1).getId());
                // Dropping the set means the next load for this chat starts empty.
                eventsMap.remove(chatId);
                // deletedIds and updatedMessages are filled by handleEvents before this post, and
                // only read inside it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                        // The chat must be in contactListAdapter; it is used below without a null
                        // check.
                        Chat chat = contactListAdapter.getChatById(chatId);

                        ChatMessage last = chat.getLastMessage();
                        Long lastMessageId = null;
                        if (last != null) {
                            lastMessageId = last.getServerId();
                        }
                        boolean chatNeedUpdate = false;
                        for (Long id : deletedIds) {
                            if (chatAdapter != null) {
                                ChatMessage m = chatAdapter.getMessageByServerId(id);
                                if (m != null) {
                                    m.setRemoved(true);
                                }
                            }
                            // A deleted last message makes the chat reload its last message from
                            // the database. An edited one is patched in place, and the row only
                            // needs a notify.
                            if (null != lastMessageId && lastMessageId.equals(id)) {
                                chatNeedUpdate = true;
                            }
                        }
                        boolean chatNeedNotify = false;
                        for (ChatMessage msg : updatedMessages) {
                            if (chatAdapter != null) {
                                ChatMessage m = chatAdapter.getMessageByServerId(msg.getServerId());
                                if (m != null) {
                                    m.applyEdit(msg);
                                }
                            }
                            if (null != lastMessageId && lastMessageId.equals(msg.getServerId())) {
                                chatNeedNotify = true;
                                last.applyEdit(msg);
                            }
                        }

                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                        if (chatNeedUpdate) {
                            chat.setLastMessage(db.getLastChatMessage(chatId, false));
                            contactListAdapter.notifyChatChanged(chatId);
                        } else if (chatNeedNotify) {
                            contactListAdapter.notifyChatChanged(chatId);
                        }
                    }
                });
            }
        });
    }

    private boolean logContacts = true;


    public static String ruid = "request_id";
    private Set<Integer> sentHistoryRequests;


    /**
     * The id is narrowed to int because sentHistoryRequests holds int chat ids.
     */
    public boolean isHistoryLoading(long chatId){
        return sentHistoryRequests.contains((int) chatId);
    }

    public boolean sendGetHistory(
            final int chatId, final Long messageId, final int limit) {
        return sendGetHistory(chatId, messageId, limit, null, false, false);
    }

    /**
     * Returns false only when a request for this chat is already in sentHistoryRequests. A null
     * messageId requests from the newest message, with relative_to set to Long.MAX_VALUE.
     */
    public boolean sendGetHistory(
            final int chatId, final Long messageId, final int limit, Long boundedBy,
            final boolean loadAll, final boolean noMissingParts) {
        Long relativeTo = messageId;
        final boolean initialRequest = ((relativeTo) == null);
        if (initialRequest) {
            relativeTo = Long.MAX_VALUE; // Load from the last message
        }
        try {
            if (sentHistoryRequests.contains(chatId)) {
                return false;
            }
            if (logContacts) {
                if (boundedBy == null) {
                    log.d("Fetching history from server for uid %d messageId = %d limit: %d",
                            chatId, relativeTo, limit);
                } else {
                    log.d("[NEW] Fetching history  for uid %d messageId = %d limit: %d boundedBy: %d",
                            chatId, relativeTo, limit, boundedBy);
                }
            }
            // The id is added before sending; this entry is what makes a second call for the same
            // chat return false.
            sentHistoryRequests.add(chatId);
            // The loading indicator is shown only when the open chat is the one being fetched. act
            // is checked again inside the post because it can be cleared before the runnable runs.
            if (chatFragment != null && act != null && chatFragment.getChat().getChatId() == chatId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act != null) {
                            act.setHistoryLoading(true);
                        }
                    }
                });
            }
            JSONObject requestObj = new JSONObject();
            requestObj.put("initialRequest", initialRequest);
            requestObj.put("chat_id", chatId);
            requestObj.put("limit", limit);
            requestObj.put("loadAll", loadAll);
            requestObj.put("noMissingParts", noMissingParts);

            JSONObject obj = new JSONObject();
            // With org.json, putting a null bounded_by removes that key, so unbounded requests
            // omit it. The message at relative_to itself is excluded because "inclusive" is false.
            obj.put("action", "get_history").put("chat_id", chatId)
                    .put("relative_to", relativeTo).put("inclusive", false)
                    .put("position", "above").put("order", "older_first")
                    .put("bounded_by", boundedBy).put(ruid, requestObj)
                    .put("amount", limit).put("include_reactions", true);
            client.send(obj);
            return true;
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
        return true;
    }

    private void messagesDelivered(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                int chatId = json.optInt("chat_id");
                // The "ids" array must be present; optJSONArray returns null otherwise.
                JSONArray idsJson = json.optJSONArray("ids");
                List<Long> ids = new LinkedList<>();
                for (int i = 0; i < idsJson.length(); i++) {
                    ids.add(idsJson.optLong(i));
                }
                db.setMessageState(chatId, MessageState.DELIVERED, ids);
            }
        });
    }


    private void messagesRead(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                final int chatId = json.optInt("chat_id");
                int readerId = json.optInt("by_id");
                // When the reader is the current user, the chat's unread marks are also cleared in
                // the contact list.
                if (readerId == userId) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            contactListAdapter.markAllAsRead(chatId);
                        }
                    });
                }
                JSONArray idsJson = json.optJSONArray("ids");
                final List<Long> ids = new LinkedList<>();
                for (int i = 0; i < idsJson.length(); i++) {
                    ids.add(idsJson.optLong(i));
                }
                db.setMessageState(chatId, MessageState.READ, ids);
                // The read time is the local time of handling. startTimers later takes its own,
                // slightly later timestamp.
                db.setMessageReadTime(ids, System.currentTimeMillis());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                        if (chatAdapter != null) {
                            chatAdapter.startTimers(ids, System.currentTimeMillis());
                        }
                    }
                });
            }
        });
    }



    public void setMessagesRead(Long messageId, final int chatId) {
        List<Long> messages = new LinkedList<>();
        messages.add(messageId);
        setMessagesRead(messages, chatId);
    }

    /**
     * An empty collection sends nothing. The request id names the chat, e.g.
     * "set_messages_read_42" for chat 42.
     */
    public void setMessagesRead(Collection<Long> messageIds, final int chatId) {
        if (messageIds.size() == 0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "set_messages_read");
            JSONArray array = new JSONArray();
            for (Long id: messageIds) {
                array.put(id);
            }
            obj.put(ruid, "set_messages_read_" + chatId);
            obj.put("ids", array);
            client.send(obj);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    public void setMessagesDelivered(Long messageId) {
        List<Long> messages = new LinkedList<>();
        messages.add(messageId);
        setMessagesDelivered(messages);
    }

    public void setMessagesDelivered(Collection<Long> messageIds) {
        if (messageIds.size() == 0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "set_messages_delivered");
            JSONArray array = new JSONArray();
            for (Long id: messageIds) {
                array.put(id);
            }
            obj.put("ids", array);
            client.send(obj);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The decoded field is a 16-byte IV followed by AES ciphertext; 48 decoded bytes give a
     * 16-byte IV and a 32-byte body. Fewer than 16 bytes makes the second copyOfRange throw
     * IllegalArgumentException.
     */
    private String decryptField(String b64Field, byte[] key)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encField = Utils.fromBase64(b64Field);
        byte[] encFieldIV = Arrays.copyOfRange(encField, 0, 16);
        byte[] encFieldBody = Arrays.copyOfRange(encField, 16, encField.length);
        return new String(rsaUtils.aesDecrypt(encFieldBody, key, encFieldIV), "utf-8");
    }

    /**
     * A fresh random 16-byte IV is prepended on every call, which is the layout decryptField
     * expects.
     */
    private String encryptField(String field, Chat chat) throws UnsupportedEncodingException {
        byte[] iv = Utils.getRandomData(16);
        return Utils.toBase64(Utils.concatenate(iv, rsaUtils.aesEncrypt(field.getBytes("utf-8"), chat.getAesKey(), iv)));
    }

    /**
     * Returns null when the quote is JSON null, absent, empty or undecryptable. It is decrypted
     * with the same key as the message, and a failure is only logged.
     */
    private QuotedMessage parseQuotedMessage(JSONObject json, byte[] key, long messageId) {
        if (json.isNull("quoted_message")) {
            return null;
        }
        String q_messageField = json.optString("quoted_message", null);
        if (q_messageField != null && !q_messageField.isEmpty()) {
            try {
                return QuotedMessage.parse(decryptField(q_messageField, key));
            } catch (Exception e) {
                log.w("Can't decrypt quoted message of %d", messageId);
            }
        }
        return null;
    }

    /**
     * Builds a message from history JSON. A decryption failure still yields a message, with
     * placeholder text carrying the id. The signature is checked over the decoded IV plus
     * ciphertext, not the plaintext.
     */
    private ChatMessage createMessage(JSONObject json, Chat chat, String keyB64) {
        long idLong = json.optLong("id");
        int senderId = json.optInt("from_id");
        long time = json.optLong("time");
        int lifetime = json.optInt("lifetime", 0);
        MessageState state = MessageState.getByString(json.optString("status"));

        byte[] finalText = Utils.fromBase64(json.optString("text"));

        byte[] iv = Arrays.copyOfRange(finalText, 0, 16);
        byte[] encText = Arrays.copyOfRange(finalText, 16, finalText.length);
        byte[] msgKey = getKey(Utils.fromBase64(keyB64));

        String msg;
        try {
            msg = new String(rsaUtils.aesDecrypt(encText, msgKey, iv), "utf-8");
        } catch (Exception e) {
            msg = "[Decryption error! MessageID: " + idLong + "]";
            log.w("Can't decrypt message %d ", idLong);
        }

        ChatMessage message = new ChatMessage(state, msg, time, chat.getChatId(), (senderId == userId),
                idLong, null, parseQuotedMessage(json, msgKey, idLong));

        message.setReactions(
                MessageReaction.fromJsonArray(
                        json.optJSONArray("reactions")));

        message.setMsgLifetime(lifetime);
        message.setChatContactId(senderId);

        // A READ message with a lifetime gets its read time set at load, so its timer counts from
        // now.
        if (state == MessageState.READ && lifetime != 0) {
            message.setMsgReadTime(System.currentTimeMillis());
        }

        String signature = json.optString("signature", null);
        // signCorrect stays false when there is no signature or the sender's key is missing.
        message.setSignCorrect(false);
        if (signature != null) {
            if (senderId == userId) {
                byte[] selfEdDSAPublicKey = rsaUtils.getPublicEdDSAKey();
                message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                        finalText, selfEdDSAPublicKey, true));
            } else {
                // The sender must be in contactListAdapter. A key missing from the user is loaded
                // from the database once and cached on the user.
                User user = contactListAdapter.getUser(senderId);
                byte[] eddsaPublicKey = user.getEddsaPublicKey();
                if (eddsaPublicKey == null) {
                    eddsaPublicKey = db.getEddsaKey(senderId);
                    user.setEddsaPublicKey(eddsaPublicKey);
                }
                if (!user.isKeyMissing()) {
                    message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                            finalText, eddsaPublicKey, true));
                }
            }
        }
        return message;
    }

    /**
     * A payload with "text" is a new message, from this user or another. Without "text" it
     * acknowledges a message this client sent, matched by client_message_id from the ruid object;
     * that id stays -1 when ruid is absent.
     */
    private void messageSent(final JSONObject json) {
        long idLong = json.optLong("id");
        long clientMessageId = -1;
        boolean resend = false;
        if (json.has(ruid)) {
            resend = json.optJSONObject(ruid).optBoolean("resend", false);
            clientMessageId = json.optJSONObject(ruid).optLong("client_message_id");
        }
        int senderId = json.optInt("from_id");
        int chatId = json.optInt("chat_id", 0);
        final long time = json.optLong("time");
        int lifetime = json.optInt("lifetime", 0);

        final Chat chat = contactListAdapter.getChatById(chatId);

        if (json.has("text")) {
            byte[] finalText = Utils.fromBase64(json.optString("text"));

            byte[] iv = Arrays.copyOfRange(finalText, 0, 16);
            byte[] encText = Arrays.copyOfRange(finalText, 16, finalText.length);
            byte[] msgKey = getKey(Utils.fromBase64(json.optString("key")));

            String msg;
            try {
                msg = new String(rsaUtils.aesDecrypt(encText, msgKey, iv), "utf-8");
            } catch (Exception e) {
                msg = "[Decryption error! MessageID: " + idLong + "]";
                log.w("Can't decrypt message %d ", idLong);
            }

            final ChatMessage message = new ChatMessage(MessageState.SENT, msg, time, chatId, (senderId == userId),
                    idLong, null, parseQuotedMessage(json, msgKey, idLong));

            String signature = json.optString("signature", null);
            message.setSignCorrect(false);
            if (signature != null) {
                if (senderId == userId) {
                    byte[] selfEdDSAPublicKey = rsaUtils.getPublicEdDSAKey();
                    message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                            finalText, selfEdDSAPublicKey));
                } else {
                    User user = contactListAdapter.getUser(senderId);
                    byte[] eddsaPublicKey = user.getEddsaPublicKey();
                    if (eddsaPublicKey == null) {
                        eddsaPublicKey = db.getEddsaKey(senderId);
                        user.setEddsaPublicKey(eddsaPublicKey);
                    }
                    if (!user.isKeyMissing()) {
                        message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                                finalText, eddsaPublicKey));
                    }
                }
            }

            message.setMsgLifetime(lifetime);
            message.setChatContactId(senderId);

            lock.lock();
            lock.unlock();
            // Returns only after decryption and signature checks have run; the message is then
            // dropped.
            if (chat == null) {
                log.e("Unexpected behavior! Contact %d is missing in the contact list !",
                        (logContacts ? chatId : -424242));
                return;
            }
            // A message in the chat with oneself counts as read at once
            if (!chat.isGroup() && chat.getUserId() == userId) {
                message.setState(MessageState.READ);
                message.setMsgReadTime(System.currentTimeMillis());
            }

            log.d("New message %d from %s",
                    message.getServerId(), (logContacts ? chat.getLoginForLogs() : "some user"));
            // The check and the parking run under the chat's monitor. While initial history loads,
            // the message goes to the chat's pending list and skips storage and notifications.
            synchronized (chat) {
                if (!chat.isInitialHistoryLoaded() && chat.isHistoryRequestNeeded()) {
                    log.d("Initial history loading is in progress for %s. Skip message %d",
                            (logContacts ? chat.getLoginForLogs() : "some user"),
                            message.getServerId());
                    chat.addPendingMessage(message);
                    return;
                }
            }

            List<String> links = Utils.getAllLinks(message.getText());
            // A null result means the text has no links.
            if (links != null) {
                message.setHasAttachments(true);
                Utils.addAttachments(links, message, db);
            }
            if (!message.fromMe()) {
                notifyUser(0, true, chatId);
            }
            final int chatIdForPost = chatId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    db.addMessage(false, chatIdForPost, message);
                    ChatListAdapter chatAdapter = db.getChatAdapter(chatIdForPost, false);
                    if (chatAdapter != null) {
                        if (!chat.isGroup() && chat.getUserId() == userId) {
                            chatAdapter.startTimer(message.getServerId());
                        }
                    }
                    if (chatFragment != null) {
                        if (chatFragment.getChat().getChatId() == chatIdForPost) {
                            // The fragment is checked again after the 150 ms delay because it may
                            // be gone by then.
                            handler.postDelayed(() -> {
                                if (chatFragment != null) {
                                    chatFragment.scrollChat();
                                }
                            }, 150);
                            // A message from someone else is marked read at once only when its
                            // chat is open. Otherwise it is marked delivered and the chat's unread
                            // counter grows. This user's own message marks the chat as read.
                            if (!message.fromMe()) {
                                setMessagesRead(idLong, chatIdForPost);
                            }
                        } else {
                            if (!message.fromMe()) {
                                setMessagesDelivered(idLong);
                                contactListAdapter.incUnreadCounter(chatIdForPost);
                                contactListAdapter.getContactPosition(chatIdForPost);
                            } else {
                                contactListAdapter.markAllAsRead(chatIdForPost);
                            }
                        }
                    } else {
                        if (!message.fromMe()) {
                            setMessagesDelivered(idLong);
                            contactListAdapter.incUnreadCounter(chatIdForPost);
                        } else {
                            contactListAdapter.markAllAsRead(chatIdForPost);
                        }
                    }
                    // The chat is looked up again at run time; this local hides the captured chat.
                    Chat chat = contactListAdapter.getChatById(chatIdForPost);
                    if (null != chat) {
                        chat.setLastActive();
                        chat.setLastMessage(message);
                        // Search mode needs sortAndNotify; other modes only sortList.
                        if (contactListAdapter.getListMode() == ContactListMode.SEARCH) {
                            contactListAdapter.sortAndNotify();
                        } else {
                            contactListAdapter.sortList();
                        }
                    }
                }
            });

        } else {
            final long clientId = clientMessageId;
            final boolean isResend = resend;
            final long id = idLong;
            final int chatIdForPost = chatId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MessageState state = MessageState.SENT;
                    // An acknowledgement in the chat with oneself goes straight to READ.
                    if (!chat.isGroup() && chat.getUserId() == userId) {
                        state = MessageState.READ;
                    }
                    long sentTime = System.currentTimeMillis();
                    ChatMessage lastMessage = contactListAdapter.getLastMessageByClientId(clientId);
                    if (lastMessage != null) {
                        lastMessage.setServerId(id);
                        // On a resend, the local send time replaces the message time in the
                        // contact list, the adapter and the database. The database gets null when
                        // it is not a resend.
                        if (isResend) {
                            lastMessage.setTime(sentTime);
                        }
                        lastMessage.setState(state);
                        contactListAdapter.addLastMessage(lastMessage);
                        contactListAdapter.notifyDataSetChanged();
                    }

                    ChatListAdapter chatAdapter = db.getChatAdapter(chatIdForPost, false);
                    if (chatAdapter != null) {
                        // The id must be swapped before getMessageByServerId, which would
                        // otherwise find nothing. The adapter must hold a message with clientId,
                        // since newMsg is not null-checked.
                        chatAdapter.updateMessageId(clientId, id);

                        ChatMessage newMsg = chatAdapter.getMessageByServerId(id);
                        List<String> links = Utils.getAllLinks(newMsg.getText());
                        if (links != null) {
                            newMsg.setHasAttachments(true);
                            Utils.addAttachments(links, newMsg, db);
                        }
                        newMsg.setState(state);
                        if (!chat.isGroup() && chat.getUserId() == userId) {
                            newMsg.setMsgReadTime(System.currentTimeMillis());
                            chatAdapter.startTimer(id);
                        }
                        if (isResend) {
                            newMsg.setTime(sentTime);
                        }
                        chatAdapter.notifyDataSetChanged();
                    }

                    db.updateMessageId(clientId, id, isResend ? sentTime : null, state);
                }
            });
        }
    }

    public void sendMessage(String message, Chat chat) {
        sendMessage(message, chat, null, true);
    }

}
