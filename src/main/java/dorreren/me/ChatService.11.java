package dorreren.me;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.os.SystemClock;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    private static MainActivity act;
    private static ChatFragment chatFragment;
    private static DebugFragment debugFragment;

    private Application context;
    private WebSocketClient client;
    private boolean contactListLoaded = false;
    private boolean logContacts = true;
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();
    private ChatDB db;
    private RsaUtils rsaUtils;
    private String homeKey;
    private int userId;
    private Logger log;
    private Handler dbHandler;
    private Handler handler;
    private Map cache;

    private Set sentHistoryRequests;
    private Set initialHistoryRequests;
    private HistoryLoader historyLoader;

    private SharedPreferences pref;
    public static String CFG_TOKEN_SENT = "tokenSent";
    private String currentLocale;


    /**
     * Wraps a byte array so that hashing and equality use the array content instead of the array
     * identity, which lets it act as a map key.
     */
    private class BinData {
        public final byte[] DATA;

        BinData(byte[] data) {
            if (data == null) {
                log.e("UNEXPECTED NULL !!");
                new Exception().printStackTrace();
            }
            DATA = data;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(DATA);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == null) return false;
            return Arrays.equals(((BinData) o).DATA, DATA);
        }

        @Override
        public String toString() {
            return Utils.bytesToHex(DATA);
        }
    }

    private void gotHistory(JSONObject msg) {
        JSONObject jRuid = msg.optJSONObject(ruid);

        boolean initialRequest = jRuid.optBoolean("initialRequest");
        boolean msgEventsPresent = false;
        boolean loadAllWasSet = jRuid.optBoolean("loadAll");
        boolean noMissingParts = jRuid.optBoolean("noMissingParts");
        int chatId = jRuid.optInt("chat_id");
        int limit = jRuid.optInt("limit");
        // The thread is renamed so that log lines and traces show which chat's history is being
        // processed.
        Thread.currentThread().setName("History of " + chatId);

        final Set undelivered = new HashSet();
        final Set unreadAndUndelivered = new HashSet();

        final Chat contact = contactListAdapter.getChatById(chatId);

        JSONArray jMsgs = msg.optJSONArray("messages");
        JSONArray jMessageEvents = msg.optJSONArray("chat_events");
        if (jMsgs.length() > 0 || jMessageEvents.length() > 0) {
            msgEventsPresent = true;

            StringBuffer stringBuffer = new StringBuffer("\n* * * Message history  ");
            stringBuffer.append(logContacts && contact != null ? contact.getLoginForLogs() : "");
            stringBuffer.append('\n');

            LinkedList chatMessages = new LinkedList();

            long startedTime = SystemClock.elapsedRealtime();

            for (int i = 0; i < jMessageEvents.length(); i++) {
                JSONObject jObj = jMessageEvents.optJSONObject(i);

                long serverId = jObj.optLong("id");
                // The id, time and sender fields are removed so that only the event payload
                // remains as the message text.
                jObj.remove("id");

                long serverTime = jObj.optLong("time");
                jObj.remove("time");

                int fromId = jObj.optInt("induced_by_id");
                jObj.remove("induced_by_id");

                // An event counts as my own when the user who caused it is the current user.
                ChatMessage chatMessage = new ChatMessage(jObj.toString(), serverTime, serverId, fromId, chatId, (fromId == userId));

                stringBuffer.append(chatMessage.getServerId());
                stringBuffer.append('-');
                stringBuffer.append(chatMessage.getState());
                stringBuffer.append(' ');

                chatMessages.add(chatMessage);
            }

            final Set read = new LinkedHashSet();
            final Set delivered = new LinkedHashSet();
            Map cryptoKeys = new HashMap();
            for (int i = 0; i < jMsgs.length(); i++) {
                JSONObject jObj = jMsgs.optJSONObject(i);
                int fromId = jObj.optInt("from_id");
                // A message's key is sent only when it differs from the sender's previous one, so
                // a missing key falls back to the last key seen from the same sender in this
                // bundle. This depends on iterating the array in order.
                String decryptedKey = jObj.optString("key", null);
                if (decryptedKey == null)
                    decryptedKey = (String) cryptoKeys.get(fromId);
                else {
                    cryptoKeys.put(fromId, decryptedKey);
                }

                ChatMessage chatMessage = createMessage(jObj, contact, decryptedKey);

                chatMessages.add(chatMessage);

                // My own messages that the peer has delivered or read have their stored state
                // updated before insertion.
                if (chatMessage.fromMe()) {
                    if (chatMessage.getState() == MessageState.DELIVERED) delivered.add(chatMessage.getServerId());
                    else if (chatMessage.getState() == MessageState.READ) read.add(chatMessage.getServerId());
                }

                stringBuffer.append(chatMessage.getServerId());
                // Incoming messages still in SENT state need a delivery acknowledgement. Those in
                // SENT or DELIVERED state can be marked read if the chat is open.
                if (!chatMessage.fromMe()) {
                    if (chatMessage.getState() == MessageState.SENT) {
                        undelivered.add(chatMessage.getServerId());
                        unreadAndUndelivered.add(chatMessage.getServerId());
                    }
                    if (chatMessage.getState() == MessageState.DELIVERED) unreadAndUndelivered.add(chatMessage.getServerId());
                }

                stringBuffer.append('-');
                stringBuffer.append(chatMessage.getState());
                stringBuffer.append(' ');
            }
            stringBuffer.append(" * * *\n");
            log.d("%s", stringBuffer.toString());

            // With no known chat, the bundle is dropped. The request is still cleared so that it
            // can be sent again.
            if(contact == null) {
                log.w("Can't handle history bundle, contact is null %d",
                         logContacts? chatId : -424242 );
                sentHistoryRequests.remove(chatId);
                return;
            }

            final long decrDiff = SystemClock.elapsedRealtime() - startedTime;
            final boolean msgEvents = msgEventsPresent;
            final int finalChatId = chatId;
            final boolean loadAllFinal = loadAllWasSet;
            final boolean finalInitialRequest = initialRequest;
            dbHandler.post(new Runnable() {
                @Override
                public void run() {
                    // All database and adapter work for this bundle runs while holding the
                    // contact's lock, together with its pending messages.
                    synchronized (contact) {
                        db.setMessageState(finalChatId, MessageState.DELIVERED, delivered, false);
                        db.setMessageState(finalChatId, MessageState.READ, read, false);
                        long dbStartedTime = SystemClock.elapsedRealtime();

                        List<ChatMessage> pendingMessages = contact.getPendingMessages();
                        if (pendingMessages.size() > 0) {
                            if(logContacts)
                                log.d("%s has %d pending messages", contact.getLoginForLogs(), pendingMessages.size() );
                            else
                                log.d("Contact has %d pending messages", pendingMessages.size() );
                            chatMessages.addAll(pendingMessages);
                        }

                        // Pending local messages are merged in, then everything is ordered by
                        // server id ascending before insertion.
                        Collections.sort(chatMessages, new Comparator<ChatMessage>() {
                            @Override
                            public int compare(ChatMessage obj1, ChatMessage obj2) {
                                if (obj1.getServerId() > obj2.getServerId())  return 1;
                                else if (obj1.getServerId() < obj2.getServerId()) return -1;
                                else return 0;
                            }
                        });
                        List<Long> insertedIds = db.addMessages(chatMessages, finalChatId, finalInitialRequest, limit);

                        // A load-all request never touches the visible adapter, so no adapter is
                        // fetched. The later branch then only flags the initial history as loaded.
                        ChatListAdapter chatListAdapter = loadAllFinal ? null :
                                db.getChatAdapter(finalChatId, false);
                        Set insertedIdsSet = new HashSet(insertedIds);

                        // When this chat is open, new incoming messages are marked read. Otherwise
                        // they are only confirmed as delivered.
                        if ( (chatFragment != null) && (chatFragment.getChat() != null)
                                && (chatFragment.getChat().getChatId() == finalChatId)) {
                            // Only newly inserted ids are acknowledged, so messages already stored
                            // from an earlier bundle are not marked read or delivered a second
                            // time.
                            unreadAndUndelivered.retainAll(insertedIdsSet);
                            setMessagesRead(unreadAndUndelivered, finalChatId);
                        } else {
                            undelivered.retainAll(insertedIdsSet);
                            setMessagesDelivered(undelivered);
                        }
                        log.d("History bundle for %d has been saved! Decryption time: %d  mSec DB time: %d mSec Count %d ",
                                logContacts? finalChatId: -424242, decrDiff, SystemClock.elapsedRealtime() - dbStartedTime, insertedIds.size());

                        final boolean VERBOSE_LOG = logContacts;
                        synchronized (contact) {
                            if(chatListAdapter != null) {
                                if (contact.isInitialHistoryLoaded()) {
                                    final ChatListAdapter adapterTmp = chatListAdapter;
                                    handler.post(() -> {
                                        if (act != null)
                                            act.getChatFragment().setChatListEnable(false);
                                        // The nested post runs only after the list has been
                                        // disabled, and re-enabling is posted after loading, so
                                        // the list stays disabled while older items are prepended.
                                        handler.post(() -> {
                                            if (VERBOSE_LOG)
                                                log.d("Initial loading already done for \"%s\"", contact.getLoginForLogs());

                                            adapterTmp.syncIds(false);

                                            // Older messages are inserted at position 0. The item
                                            // that was first before, now at index addedItemsCount,
                                            // is redrawn. With 5 added to 20, the old head at
                                            // index 5 is refreshed.
                                            int addedItemsCount = adapterTmp.loadMoreData(true);

                                            if(addedItemsCount > 0){
                                                adapterTmp.notifyItemRangeInserted(0, addedItemsCount);

                                                // redraw oldest message
                                                if(adapterTmp.getItemCount() > addedItemsCount)
                                                    adapterTmp.notifyItemChanged(addedItemsCount);
                                            }

                                            handler.post(() -> {
                                                if (act != null)
                                                    act.getChatFragment().setChatListEnable(true);
                                            });
                                        });
                                    });
                                } else {
                                    // Pass the messages that were actually inserted into the database to the adapter
                                    final ChatListAdapter adapterTmp = chatListAdapter;
                                    final List<ChatMessage> tmpList = new LinkedList();

                                    StringBuffer sb = new StringBuffer();
                                    // chatMessages is sorted by server id, so this keeps only the
                                    // inserted messages in ascending order, and getLast() later
                                    // yields the highest server id.
                                    for(ChatMessage chatMsg :  (LinkedList<ChatMessage>) chatMessages){
                                        Long servId = chatMsg.getServerId();
                                        if(insertedIds.contains(servId) ){
                                            tmpList.add(chatMsg);
                                            if (VERBOSE_LOG) {
                                                sb.append(chatMsg.getServerId());
                                                sb.append(' ');
                                            }
                                        }
                                    }
                                    if (VERBOSE_LOG)
                                        log.d("Msgs to be inserted into adapter %s \n%s\n", contact.getLoginForLogs(), sb.toString());
                                    contact.setInitialHistoryLoaded(true);

                                    // A bundle that reaches the request limit rebuilds the adapter
                                    // from the database. A smaller one is merged into the current
                                    // items.
                                    if (tmpList.size() >= limit) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VERBOSE_LOG)
                                                    log.d("First BIG history bundle \"%s\"", contact.getLoginForLogs());

                                                adapterTmp.reInitAllData();

                                                adapterTmp.notifyDataSetChanged();
                                                if ((chatFragment != null) && (chatFragment.getChat().getChatId() == finalChatId)) {
                                                    chatFragment.scrollChat(true);
                                                }
                                            }
                                        });
                                    } else if (tmpList.size() > 0){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VERBOSE_LOG)
                                                    log.d("First little history bundle \"%s\"", contact.getLoginForLogs());

                                                boolean chatIsOpen = ((chatFragment != null) && (chatFragment.getChat().getChatId() == finalChatId));
                                                adapterTmp.addAndSort(tmpList, chatIsOpen);

                                                adapterTmp.notifyDataSetChanged();

                                                if (chatIsOpen) {
                                                    chatFragment.scrollChat(finalInitialRequest);
                                                }
                                            }
                                        });
                                    }
                                    handler.post(() -> {
                                        Chat chat = contactListAdapter.getChatById(finalChatId);
                                        if (chat != null) {
                                            // The list cannot be empty here: this branch needs at
                                            // least one message or event, and each one was added
                                            // to chatMessages.
                                            chat.setLastMessage((ChatMessage) chatMessages.getLast());
                                        }
                                    });
                                }
                            } else {
                                contact.setInitialHistoryLoaded(true);
                            }
                        }
                    }

                    // This is called on the database thread after the bundle has been stored.
                    if(finalInitialRequest) {
                        onInitialHistoryLoaded(finalChatId);
                    }
                    handler.post(() -> {
                        if(loadAllFinal) {
                            historyLoader.historyLoaded(finalChatId, msgEvents, noMissingParts);
                        }
                    });
                }
            });
        } else {   // Empty history bundle received
            // With an empty bundle, only the adapter's ids are synced, and the chat is flagged as
            // loaded so later bundles take the incremental path.
            final ChatListAdapter chatListAdapter = db.getChatAdapter(chatId, false);

            if(chatListAdapter != null && !loadAllWasSet) {
                chatListAdapter.syncIds(true);
            }
            contact.setInitialHistoryLoaded(true);
            if(initialRequest){
                final int fChatId = chatId;
                dbHandler.post( () -> onInitialHistoryLoaded(fChatId));
            }
            final int fChatId = chatId;
            final boolean msgEvents = msgEventsPresent;
            handler.post(() -> {
                if (loadAllWasSet) {
                    historyLoader.historyLoaded(fChatId, msgEvents, noMissingParts);
                }
            });
         }
         // This runs before the posted database work finishes, so a new request for this chat can
         // be sent while the previous bundle is still being saved.
         sentHistoryRequests.remove(chatId);
        final int fChatId = chatId;
         handler.post(new Runnable() {
             @Override
             public void run() {
                 if(chatFragment != null && act != null){
                     if(chatFragment.getChat().getChatId() == fChatId){
                         act.setHistoryLoading(false);
                         contactListAdapter.markAllAsRead(fChatId);
                     }
                 }
             }
         });
    }

    /**
     * When the last outstanding initial request finishes, the history loader is notified on the
     * main handler. That happens once per emptying of the set.
     */
    private void onInitialHistoryLoaded(int finished){
        initialHistoryRequests.remove(finished);
        if(initialHistoryRequests.size() == 0)
            handler.post( () -> historyLoader.onInitialHistoryLoaded());
    }

    /**
     * Loading all history may start only after every initial request has been answered and the
     * contact list has loaded.
     */
    public boolean isReadyToLoadAllHistory(){
        return initialHistoryRequests.isEmpty() && contactListLoaded;
    }

    public void updateToken() {
        if (pref != null) {

            // check DorrerenPhone
            if (context.isDorrerenPhone()) {
                // On this device the token is requested by broadcast to an explicit receiver
                // component, and the answer arrives elsewhere asynchronously.
                if (pref.getBoolean(CFG_TOKEN_SENT, false))
                    return;
                Intent intent = new Intent("get_token");
                intent.setClassName("phone.dorreren.vpnmanager", "phone.dorreren.vpnmanager.GetTokenReceiver");
                context.sendBroadcast(intent);
                return;
            }

            // check Firebase
            String newToken = FirebaseInstanceId.getInstance().getToken();
            // A token that has changed clears the sent flag before the new token is sent. The flag
            // becomes true again only when the server confirms in pushTokenAdded.
            if (pref.getBoolean(CFG_TOKEN_SENT, false)) {
                if(!AppSettings.getInstance().getToken().equals(newToken)){
                    pref.edit().putBoolean(CFG_TOKEN_SENT, false).commit();
                    addPushToken(newToken, false);
                }
            } else if (newToken != null) {
                addPushToken(newToken, false);
            }
        }
    }

    public void onConfigurationChanged(Configuration conf) {
        String locale = conf.locale.getLanguage();
        // Only a change of language is sent. currentLocale is updated even when the socket is
        // down, so that change is not resent by this method later.
        if (!locale.equals(currentLocale)) {
            currentLocale = locale;
            setDeviceLocale(currentLocale);
        }
    }

    public void setDeviceLocale(String locale) {
        // Without a connected socket, nothing is sent.
        if (client == null || !client.isConnected())
            return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "set_device_locale");
            obj.put("locale", locale);
            client.send(obj);
        } catch(Exception exc){
            log.e("Can't send locale", exc);
        }

    }

    public void addPushToken(String token, boolean isDorrerenPhone) {
        if(token == null) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "add_push_token");
            obj.put("provider", isDorrerenPhone? "tukanphone" : "fcm");
            obj.put("token", token);
            client.send(obj);
            // The token is stored locally right after sending, before the server has confirmed it.
            AppSettings.getInstance().setToken(token);
            log.d("FCM token sent  %s", token);
        } catch (Exception ex) {
            log.e("Can't send token", ex);
        }
    }

    public void deletePushToken(String token) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "delete_push_token");
            obj.put("token", token);
            client.send(obj);
        } catch (JSONException exc) {
            log.e("Can't create JSON obj", exc);
        }
    }


    private void pushTokenAdded(final JSONObject msg) {
        log.d("FCM token accepted by server!");
        pref.edit().putBoolean(CFG_TOKEN_SENT, true).commit();
    }

    static public int EVENTS_LIMIT = 100;

    static public String ruid ="request_id";

    private StringBuffer stat = new StringBuffer("Нет статистики");

    public String getStatistics(){
        return stat.toString();
    }

    @Override
    public void onPingEvent(String logsPrint, String statisticsMessage) {
        // Fragment updates are posted to the main handler because this callback may arrive on
        // another thread.
        handler.post(new Runnable() {
            public void run() {
                if(debugFragment!=null){
                    debugFragment.setLog(logsPrint);
                }
            }
        });
        log.w(statisticsMessage);
    }

    private synchronized void putKeysToCache(BinData key, BinData decryptedKey) {
        cache.put(key, decryptedKey);
    }

    public byte[] getKey(byte[] encryptedKeyBIN) {
        byte[] decryptedKey = null;
        BinData bd;

        // Keys are looked up by the content of the encrypted bytes. BinData wraps the array so two
        // equal arrays map to the same entry.
        bd = (BinData) cache.get(new BinData(encryptedKeyBIN));
        if (bd != null)
            decryptedKey =  bd.DATA;
        if (decryptedKey != null)
            return decryptedKey;

        // A failed decryption is cached as a wrapper around null. Its lookup gives null data, so
        // decryption is tried again on the next call instead of returning a cached failure.
        decryptedKey = rsaUtils.decryptData(encryptedKeyBIN, rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey)));
        if (decryptedKey == null)
            log.e("Can't decrypt AES key!");
        putKeysToCache(new BinData(encryptedKeyBIN), new BinData(decryptedKey));
        return decryptedKey;
    }

    public void markAllAsRead(final int chatId) {
        // Unread ids are read and acknowledged on the database thread, and the visible counter is
        // cleared on the main handler.
        dbHandler.post(() -> {
            Set unread = db.getAllUnread(chatId);
            if (unread.size() > 0) setMessagesRead(unread, chatId);
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.markAllAsRead(chatId);
            }
        });
    }

    public void getMessageEvents(int chatId, long fromServerId, boolean initialRequest) {
        try {
            JSONObject jRUID = new JSONObject();
            jRUID.put("chat_id", chatId);
            // gotHistory reads chat_id and its flags back from the reply's request_id object.
            jRUID.put("empty", initialRequest);

            JSONObject obj = new JSONObject();
            obj.put("action", "get_message_events")
                .put("chat_id", chatId)
                .put("relative_to", fromServerId)
                .put("inclusive", initialRequest)
                .put("position", initialRequest? "above": "below")
                .put("amount", EVENTS_LIMIT)
                .put( ruid, jRUID)
                .put("order", "older_first");
            client.send(obj);
        } catch (JSONException exc) {
            log.e("Can't create JSON object", exc);
        }
    }
}
