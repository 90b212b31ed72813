package dorreren.me;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.widget.Toast;

import com.codebutler.android_websockets.WebSocketClient;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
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
import dorreren.me.db.QuotedMessage;
import dorreren.me.db.User;

/**
 * Adapters are changed only inside handler posts, and database writes go through dbHandler. Server
 * replies are dispatched to the private handlers below by action.
 */
public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    static public String CFG_NICKNAME = "nickname";
    static public String CFG_MUTED = "muted";
    private static MainActivity act;
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();
    /**
     * This is the key under which requests carry an id. Responses that carry it answer this
     * client's own requests.
     */
    public static String ruid = "request_id";
    private Logger log;
    private ChatDB db;
    private Handler handler;
    private Handler dbHandler;
    private int myChatId = -1;
    private String lastPin;
    private String tmpPin;
    private static boolean lockedByTimeOut = false;
    private boolean getDevList;
    private boolean validatePinSent;
    private boolean hasPin;
    private boolean hasPinDestroy;
    private SharedPreferences pref;
    private WebSocketClient client;
    private Map myDevices;
    private DevicesAdapter devicesAdapter;
    private int userId;
    private RsaUtils rsaUtils;
    private static ImportFileActivity importAct;
    private static ChatFragment chatFragment;
    private static SettingsFragment settingsFragment;
    private static PincodeFragment pincodeFragment;

    private void messageEdited(JSONObject json){
        int chatId = json.optInt("chat_id");
        final long id = json.optLong("id");
        final long messageEventId = json.optLong("message_event_id");
        // A reply carrying the request id answers this client's own edit. The new text is already
        // held by the message and is applied with setNewText. Without the request id, the edit
        // came from another client and arrives encrypted.
        if(json.has(ruid)){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                    if(adapter != null) {
                        final ChatMessage msg = adapter.getMessageByServerId(id);
                        msg.setNewText();
                        msg.setEdited(true);
                        adapter.notifyDataSetChanged();
                        dbHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                db.updateMessageText(id, msg.getText());
                                if(messageEventId != -1) db.setLastChatEventId(chatId, messageEventId);
                            }
                        });
                    }
                    Chat chat = contactListAdapter.getChatById(chatId);
                    if(chat != null){
                        ChatMessage lmsg = chat.getLastMessage();
                        if(lmsg != null) {
                            if (lmsg.getServerId() == id) {
                                contactListAdapter.notifyChatChanged(chatId);
                            }
                        }
                    }
                }
            });
        } else {
            //message from other client changed
            final String text = json.optString("text");
            // The edited text is Base64 of a 16-byte IV followed by the AES ciphertext. For
            // example, 48 decoded bytes give bytes 0 to 15 as the IV and bytes 16 to 47 as the
            // 32-byte cipher.
            final byte[] textBytes = Utils.fromBase64(text);
            final byte[] iv = Arrays.copyOfRange(textBytes, 0, 16);
            final byte[] cipher = Arrays.copyOfRange(textBytes, 16, textBytes.length);
            final byte[] key = getKey(Utils.fromBase64(json.optString("key")));
            String newText;
            try {
                newText = new String(rsaUtils.aesDecrypt(cipher, key, iv), "utf-8");
            } catch (Exception e){
                // When decryption fails, a placeholder text replaces the message and it is still
                // marked edited, both in the list and in the database.
                newText = "[Decryption error! MessageID: " + id + "]";
                log.w("Can't decrypt message %d ", id);
            }
            final String finalNewText = newText;
            final QuotedMessage quotedMessage = parseQuotedMessage(json, key, id);
            // The quote is removed only when "quoted_message" is present and explicitly null. When
            // the key is absent, the quote stays as it is.
            final boolean quoteRemoved = json.has("quoted_message") && json.isNull("quoted_message");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                    if(adapter != null) {
                        ChatMessage msg = adapter.getMessageByServerId(id);
                        if(msg != null) {
                            msg.setText(finalNewText);
                            msg.setEdited(true);
                            applyQuotedMessage(msg, quotedMessage, quoteRemoved);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    Chat chat = contactListAdapter.getChatById(chatId);
                    if(chat != null){
                        ChatMessage lmsg = chat.getLastMessage();
                        if(lmsg != null){
                            Long sId = lmsg.getServerId();
                            // getServerId returns a Long. Checking for null before comparing with
                            // the primitive id avoids unboxing a null.
                            if(sId != null) {
                                if (sId == id) {
                                    lmsg.setText(finalNewText);
                                    lmsg.setEdited(true);
                                    applyQuotedMessage(lmsg, quotedMessage, quoteRemoved);
                                    contactListAdapter.notifyChatChanged(chatId);
                                }
                            }
                        }
                    }
                }
            });
            dbHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This stays null unless the quote changed. The stored message is read only
                    // then, because the new quote type depends on whether the message is our own.
                    MessageType newQuoteType = null;
                    if (quotedMessage != null || quoteRemoved) {
                        ChatMessage oldMessage = db.getChatMessageById(id);
                        boolean fromMe = oldMessage != null && oldMessage.fromMe();
                        if (quotedMessage != null) {
                            newQuoteType = getQuoteType(quotedMessage, fromMe);
                        } else if (oldMessage != null && oldMessage.getType().isQuote()) {
                            newQuoteType = ChatMessage.typeWithoutQuote(fromMe, finalNewText);
                        }
                    }
                    db.updateMessageText(id, finalNewText, quotedMessage, newQuoteType);
                    if (messageEventId != -1) db.setLastChatEventId(chatId, messageEventId);
                }
            });
        }
    }

    /**
     * This returns null for a quote that is neither image nor text. Callers then keep the current
     * type.
     */
    private MessageType getQuoteType(QuotedMessage quotedMessage, boolean fromMe) {
        if (quotedMessage == null) return null;
        if (quotedMessage.isImage()) return fromMe ? MessageType.QUOTE_IMAGE_OUT : MessageType.QUOTE_IMAGE_IN;
        if (quotedMessage.isText()) return fromMe ? MessageType.QUOTE_TEXT_OUT : MessageType.QUOTE_TEXT_IN;
        return null;
    }

    /**
     * There are three cases. A new quote replaces the old one and, when it is an image or text,
     * sets the matching quote type. A removed quote clears a quoted type. Otherwise the message is
     * left untouched.
     */
    private void applyQuotedMessage(ChatMessage msg, QuotedMessage quotedMessage, boolean quoteRemoved) {
        if (quotedMessage == null) {
            if (quoteRemoved && msg.getType().isQuote()) {
                boolean fromMe = msg.fromMe();
                msg.setQuotedMessage(null);
                msg.setType(ChatMessage.typeWithoutQuote(fromMe, msg.getText()));
                // The type was recomputed from the text, so the sticker info is refreshed to match
                // it.
                msg.refreshStickerInfo();
            }
        } else {
            msg.setQuotedMessage(quotedMessage);
            MessageType newQuoteType = getQuoteType(quotedMessage, msg.fromMe());
            if (newQuoteType != null) msg.setType(newQuoteType);
        }
    }

    public void deleteMessage(Long messageId, boolean forEveryone){
        // This wraps a single id into the bulk delete request.
        List messageIds = new LinkedList();
        messageIds.add(messageId);
        deleteMessages(messageIds, forEveryone);
    }

    public void deleteMessages(Collection ids, boolean forEveryone){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "delete_messages")
                    .put(ruid, "delete_messages")
                    .put("for_everyone", forEveryone)
                    .put("ids", Utils.longListToJson(ids))
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void messagesDeleted(JSONObject json){
        final int chatId = json.optInt("chat_id");
        // Defaults to -1 when absent, so the last chat event id is not overwritten.
        final long messageEventId = json.optLong("message_event_id", -1);
        final Collection ids = Utils.jsonToLongList(json.optJSONArray("ids"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Chat chat = contactListAdapter.getChatById(chatId);
                // The last message's server id is captured before the database removal. This makes
                // it possible to tell afterwards whether the shown preview was deleted.
                final Long lastServerId;
                if(chat != null){
                    ChatMessage lmsg = chat.getLastMessage();
                    if(lmsg != null){
                        lastServerId = lmsg.getServerId();
                    } else lastServerId = null;
                } else lastServerId = null;
                ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                if(adapter != null){
                    Iterator it = ids.iterator();
                    while(it.hasNext()){
                        Long id = (Long) it.next();
                        ChatMessage msg = adapter.getMessageByServerId(id);
                        if(msg != null) msg.setRemoved(true);
                    }
                    adapter.notifyDataSetChanged();
                }
                // This runs on dbHandler after removeMessagesByID. The replacement preview is
                // therefore read from the database without the deleted rows.
                dbHandler.post(() -> {
                    db.removeMessagesByID(ids);
                    // The preview is reloaded, and the list re-sorted, only when the deleted ids
                    // include the chat's last message.
                    if(chat != null && lastServerId != null && ids.contains(lastServerId)){
                        ChatMessage shownMsg = db.getLastChatMessage(chatId, true);
                        handler.post(() -> {
                            contactListAdapter.decUnreadCounter(chatId);
                            chat.setLastMessage(shownMsg);
                            if (shownMsg != null) chat.setLastActive(shownMsg.getTime());
                            contactListAdapter.sortList();
                            contactListAdapter.notifyChatChanged(chatId);
                        });
                    }
                    if(messageEventId != -1) db.setLastChatEventId(chatId, messageEventId);
                });
            }
        });
    }

    public void setNickname(String nickname){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "set_nickname")
                    .put("nickname", nickname != null && !nickname.isEmpty() ? nickname : JSONObject.NULL)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void nicknameSet(JSONObject json){
        // isNull is checked first, so a JSON null becomes a Java null rather than a string.
        final String nick = !json.isNull("nickname") ? json.optString("nickname", null) : null;
        pref.edit().putString(CFG_NICKNAME, nick).commit();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(settingsFragment != null) {
                    settingsFragment.setNickname(nick);
                }
                if(act != null) act.updateNickName();
            }
        });
    }

    public void setPin(String pin, String passkey){
        try{
            // The pin is held until the server confirms. It becomes lastPin only on this client's
            // own confirmation in handlePinChanges.
            tmpPin = pin;
            JSONObject json = new JSONObject();
            json
                    .put("action", "set_pin")
                    .put("pin", pin)
                    .put(ruid, "set_pin")
                    .put("passkey", passkey)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void pinSet(JSONObject json){
        // The request id is present only when this client sent set_pin. Otherwise the change was
        // made from another device.
        handlePinChanges(true, json.has(ruid));
    }

    /**
     * Own actions switch to settings and show a toast. Changes from elsewhere only update the
     * destruction-pin switch, and only while settings is visible.
     */
    private void handleDestructionPin(final boolean hasPin, final boolean isOwnAction){
        handler.post(new Runnable() {
            @Override
            public void run() {
                hasPinDestroy = hasPin;
                log.v("PinDestroy state: %b", hasPin);
                if(act != null) {
                    if (isOwnAction) {
                        act.switchScreen(AppScreen.SETTINGS);
                        Toast.makeText(act, hasPin ? R.string.pinDestroyChanged : R.string.pinDestroyRemoved, Toast.LENGTH_SHORT).show();
                    } else {
                        if (act.getCurrentAppScreen() == AppScreen.SETTINGS) {
                            act.getSettingsFragment().setPinSwitchState(true, hasPin);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same as handleDestructionPin, for the regular pin. The first argument of setPinSwitchState
     * selects which switch is updated.
     */
    private void handlePinChanges(final boolean state, final boolean ownAction){
        handler.post(new Runnable() {
            @Override
            public void run() {
                hasPin = state;
                log.v("Pin state: %b", state);
                if(act != null) {
                    if (ownAction) {
                        if (state) lastPin = tmpPin;
                        act.switchScreen(AppScreen.SETTINGS);
                        Toast.makeText(act, state ? R.string.pinChanged : R.string.pinRemoved, Toast.LENGTH_SHORT).show();
                    } else {
                        if (act.getCurrentAppScreen() == AppScreen.SETTINGS) {
                            act.getSettingsFragment().setPinSwitchState(false, state);
                        }
                    }
                }
            }
        });
    }

    public void trustUser(int userId, String signature){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "trust_user")
                    .put(ruid, "trust_user")
                    .put("trust_signature", signature)
                    .put("user_id", userId)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void userTrusted(JSONObject json){
        int userId = json.optInt("user_id");
        String signature = json.optString("trust_signature");
        User user = contactListAdapter.getUser(userId);
        if(user != null){
            byte[] edDsaKey = db.getEddsaKey(userId);
            if(edDsaKey == null) {
                log.e("EdDSA key is missing for user %d", userId);
                return;
            }
            byte[] edSign = Utils.fromBase64(signature);
            // The user is marked trusted only if the signature checks out against the user's
            // stored EdDSA key and this client's public EdDSA key. A missing key aborts before any
            // change.
            boolean state = rsaUtils.isSignValid(edSign, edDsaKey, rsaUtils.getPublicEdDSAKey());
            user.setTrusted(state);
            if(!state) log.e("Signature is not valid for user %d", userId);
            final int uid = userId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Chat chat = contactListAdapter.getChatByUserId(uid);
                    if(chat != null) contactListAdapter.notifyChatChanged(chat.getChatId());
                }
            });
        } else {
            log.e("User %d is missing", userId);
        }
    }

    public void deletePin(String passkey){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "delete_pin")
                    .put(ruid, "delete_pin")
                    .put("passkey", passkey)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void pinDeleted(JSONObject json){
        boolean ownAction = json.has(ruid);
        handlePinChanges(false, ownAction);
        // Deleting the pin also clears the destruction-pin state. It is passed as not own, so no
        // second screen switch or toast happens.
        handleDestructionPin(false, false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(act != null) {
                    lockedByTimeOut = false;
                    if(act.getCurrentAppScreen() == AppScreen.PINCODE) act.goBack();
                }
            }
        });
        // This runs on the calling thread, while the posted UI updates above may still be pending.
        lastPin = null;
    }

    public void getDevicesList(){
        try{
            getDevList = true;
            JSONObject json = new JSONObject();
            json.put("action", "get_devices_list");
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void gotDevicesList(final JSONObject json){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The map is cleared before refilling, so devices missing from the reply
                // disappear.
                myDevices.clear();
                // Device ids arrive as the numeric string keys of "devices". A non-numeric key
                // makes parseInt throw.
                JSONArray sKeys = json.optJSONObject("devices").names();
                for(int i = 0; i < sKeys.length(); i++){
                    String sKey = sKeys.optString(i);
                    JSONObject sObj = json.optJSONObject("devices").optJSONObject(sKey);
                    int id = Integer.parseInt(sKey);
                    Device device =new Device(sObj, id);
                    myDevices.put(id, device);
                }
                devicesAdapter.createList();
                devicesAdapter.notifyDataSetChanged();
            }
        });
    }

    public void muteChat(int chatId, boolean muted){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", muted ? "mute_contact" : "unmute_contact")
                    .put("chat_id", chatId)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void contactUnmuted(JSONObject json){
        final int chatId = json.optInt("chat_id");
        // Muted chats are kept in preferences as a set of chat ids written as strings.
        Set<String> muted = pref.getStringSet(CFG_MUTED, null);
        if(muted != null){
            // copy: the set returned by the preferences must not be modified in place
            muted = new HashSet<String>(muted);
            muted.remove(Integer.toString(chatId));
            pref.edit().putStringSet(CFG_MUTED, muted).commit();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.getChatById(chatId).setMuted(false);
                contactListAdapter.notifyChatChanged(chatId);
            }
        });
    }

    private void contactMuted(JSONObject json){
        final int chatId = json.optInt("chat_id");
        Set<String> muted = pref.getStringSet(CFG_MUTED, null);
        // A copy is also made when adding, for the same reason as in contactUnmuted.
        if(muted == null) muted = new HashSet<String>();
        else muted = new HashSet<String>(muted);
        muted.add(Integer.toString(chatId));
        pref.edit().putStringSet(CFG_MUTED, muted).commit();
        handler.post(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.getChatById(chatId).setMuted(true);
                contactListAdapter.notifyChatChanged(chatId);
            }
        });
    }

    public void setDestructionPin(String pin, String passkey){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "set_destruction_pin")
                    .put("destruction_pin", pin)
                    .put(ruid, "set_destruction_pin")
                    .put("passkey", passkey)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private  void destructionPinSet(JSONObject json){
        handleDestructionPin(true, json.has(ruid));
    }

    public void deleteDestructionPin(String passkey){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "delete_destruction_pin")
                    .put(ruid, "delete_destruction_pin")
                    .put("passkey", passkey);
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void destructionPinDeleted(JSONObject json){
        handleDestructionPin(false, json.has(ruid));
    }

    /**
     * Only one validate_pin request may be outstanding. The flag is cleared when a result arrives.
     * The return value is the connection state right after sending.
     */
    public boolean validatePin(String pin, boolean forImport){
        log.printCaller();
        if(validatePinSent) {
            log.w("Skip validate_pin request (already sent)");
            return false;
        }
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "validate_pin")
                    .put(ruid, "validate_pin" + (forImport ? "_import" : ""))
                    .put("pin", pin)
            ;
            client.send(json);
            validatePinSent = true;
            return client.isConnected();
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    private void gotPinValidationResult(final JSONObject json){
        // The flag is cleared before anything else, so a retry can be sent whatever the result.
        validatePinSent = false;
        final boolean result = json.optBoolean("pin_valid");
        final int attemptsLeft = json.optInt("attempts_left");
        final boolean forImport = json.optString(ruid).equals("validate_pin_import");
        if(result){
            if(forImport) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(importAct != null) importAct.switchScreen(false);
                    }
                });
            } else {
                overrideDeviceOnlineStatus(true, false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act != null) {
                            if (pincodeFragment != null) pincodeFragment.pinRequestHandled();
                            lockedByTimeOut = false;
                            if(act.getCurrentAppScreen() == AppScreen.PINCODE) act.goBack();
                        }
                    }
                });
            }
        } else {
            if(forImport){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(importAct != null) importAct.getImportFilePincodeFragment().setError(attemptsLeft, null);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(act != null) act.getPincodeFragment().setError(attemptsLeft, null);
                    }
                });
            }
        }
    }

    public void removeContact(int chatId){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "remove_contact")
                    .put("remove_contact", chatId)
                    .put("chat_id", chatId)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void contactRemoved(JSONObject json){
        final int chatId = json.optInt("chat_id");
        final long chatEventId = json.optLong("chat_event_id", -1);
        final int removedById = json.optInt("removed_by_id");
        // A removal counts as our own when this client requested it, or when the remover is this
        // user, for example from another device.
        final boolean removedByMe = json.has(ruid) || removedById == userId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (removedByMe) {
                    contactListAdapter.deleteContact(chatId);
                } else {
                    Chat chat = contactListAdapter.getChatById(chatId);
                    if (chat != null) {
                        chat.setRemoved(true);
                    }
                    //handle removal of unauthorized users
                    if (chat != null && chat.getStatus() == ChatStatus.UNAUTH_IN) {
                        contactListAdapter.deleteContact(chatId);
                        contactListAdapter.notifyDataSetChanged();
                        return;
                    }
                    if(chatFragment != null) {
                        Chat visibleChat = chatFragment.getChat();
                        if (visibleChat != null && visibleChat.getChatId() == chatId)
                            chatFragment.setChatDeleted();
                    }
                    // When the event id is present, a "participants_left" message for the current
                    // user is added and marked read up to that event.
                    if (chatEventId != -1) {
                        //record that the current user left the chat
                        List participantIds = new LinkedList();
                        participantIds.add(userId);
                        ChatMessage unknownChatMsg = new ChatMessage(userId == removedById, chatId, removedById, "participants_left", chatEventId, null, participantIds);
                        db.addMessage(false, chatId, unknownChatMsg);

                        tryToScroll(chatId);
                        setMessagesRead(chatEventId, chatId);
                    }
                }
                contactListAdapter.notifyDataSetChanged();
                // -1 marks that there is no own chat id.
                if(chatId == myChatId) myChatId = -1;
            }
        });
    }

    public void removeParticipantFromGroupChat(int chatId, int userId){
        List participantIds = new LinkedList();
        participantIds.add(userId);
        removeParticipantsFromGroupChat(chatId, participantIds);
    }
}
