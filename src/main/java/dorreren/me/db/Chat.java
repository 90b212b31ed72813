/*
 * Holds one chat's state for the chat list, built either from a search hit or from a server JSON
 * object plus the newest locally stored message. The JSON constructor parses participants, status
 * and the last message or last chat event, decides whether history must be requested, and may
 * queue a message-state update to the local database. Running call(), as a Callable on a worker
 * thread, then turns the stored last-message data into finalChatMessage, decrypting it when
 * needed. setLastMessage() with no argument copies that result into lastMessage. compareTo sorts
 * chats with unread messages first, newest activity first.
 */
package dorreren.me.db;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.CircleAvatar;
import dorreren.me.Logger;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;

public class Chat implements Comparable<Chat>, Callable<Chat> {
    private static Logger log = Logger.getInstanse();
    private String name;
    private User user;
    private String chatName;
    /**
     * Participant ids in JSON order; for a one-to-one chat the last id in the array becomes user.
     */
    private List<Integer> chatParticipantIds = new LinkedList<>();
    private List<Integer> chatFormerParticipantIds = new LinkedList<>();
    private int unreadMessages;
    private long lastActive;
    private int color;
    private Drawable backgroundDrawable;
    private int chatId;
    private boolean removed;
    private int messagesLifetime;
    private ChatStatus status;
    private boolean isGroup;
    private byte[] aesKey;
    private boolean initialHistoryLoaded;
    /**
     * Starts empty so call() has an array to hand to RSA decryption when the last message JSON
     * carries no key.
     */
    private byte[] lastKey = new byte[0];
    private boolean isKeySent;
    private List<User> users = new LinkedList<>();
    private ChatDB db = ChatDB.getInstance(Application.getContext());
    private RsaUtils rsaUtils = RsaUtils.getInstance(Application.getContext());
    /**
     * Messages buffered by addPendingMessage; the list is emptied when
     * setInitialHistoryLoaded(true) is called.
     */
    private List<ChatMessage> pendingMessages = new LinkedList<>();
    private boolean muted;
    private long lastMsgId;
    private boolean hasLastMessage;
    private boolean hadMessages;
    private boolean isHistoryRequestNeeded;
    /**
     * Boxed so that null can mean the JSON had no last_message_event_id.
     */
    private Long lastMessageEventId;
    private boolean scrollThisChat;
    /**
     * Fields lastUserId through lastMsgTime, with lastLifetime, hold the raw last message or event
     * from the JSON constructor until call() turns them into finalChatMessage.
     */
    private int lastUserId;
    private String lastEventText;
    private byte[] lastText;
    private MessageState lastState;
    private long lastMsgTime;
    /**
     * Result of call(); stays null until call() has run.
     */
    private ChatMessage finalChatMessage;
    private ChatMessage dbChatMessage;
    private ChatMessage lastMessage;
    private int lastLifetime;
    private boolean selected;
    /**
     * Online flag for the avatar when no User is attached; always true for chats built from JSON.
     */
    private boolean searchResultUserOnline;

    public byte[] getAesKey() {
        return aesKey;
    }

    /**
     * A removed chat is offline even if its user is online, and groups always count as online.
     * Non-group chats need a non-null user here.
     */
    public boolean isOnline() {
        if (isRemoved()) {
            return false;
        }
        if (isGroup) return true;
        return user.isOnline();
    }

    /**
     * Non-group icons use the first character of getNickname(), so that nickname must be
     * non-empty; a group passes no letter. The online mark comes from the user or, with no user,
     * from searchResultUserOnline.
     */
    public CircleAvatar createIcon() {
        // user with id 1 gets an avatar without a letter or online mark
        if (user != null && user.getId() == 1)
            return new CircleAvatar(color);
        return new CircleAvatar(color, isGroup ? null : getNickname().substring(0, 1),
                user == null ? searchResultUserOnline : user.isOnline());
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public boolean isScrollThisChat() {
        return scrollThisChat;
    }

    public void setScrollThisChat(boolean scrollThisChat) {
        this.scrollThisChat = scrollThisChat;
    }

    public boolean hasLastMessage() {
        return hasLastMessage;
    }

    public Long getLastMessageEventId() {
        return lastMessageEventId;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Only meaningful after call() has set finalChatMessage; before that it sets lastMessage to
     * null.
     */
    public void setLastMessage() {
        lastMessage = finalChatMessage;
    }

    public void setLastMessage(ChatMessage msg) {
        lastMessage = msg;
    }

    public User getUser() {
        return user;
    }

    public void setOnline(boolean online) {
    }

    public boolean isKeySent() {
        return isKeySent;
    }

    public void setKeySent(boolean keySent) {
        isKeySent = keySent;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Requires an attached user; group chats and search-result chats have none unless setUser was
     * called.
     */
    public int getUserId() {
        return user.getId();
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public void setLastActive() {
        this.lastActive = System.currentTimeMillis();
    }

    public int getChatId() {
        return chatId;
    }

    public int getSearchSortingField() {
        return 0;
    }

    public void setSearchSortingField(int sortingField) {
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public ChatStatus getStatus() {
        return status;
    }

    public int getColor() {
        return color;
    }

    public int getColor(Activity context) {
        return Utils.getThemedColor(context, color);
    }

    public int getColor(final View view) {
        return Utils.getThemedColor(view, color);
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setBackground(Drawable background) {
        this.backgroundDrawable = background;
    }

    public Drawable getBackground() {
        return backgroundDrawable;
    }

    /**
     * For example a group chat with id 42 gives groupchat-42, and a direct chat with that id gives
     * chat-42.
     */
    public String getLoginForLogs() {
        return (isGroup ? "groupchat" : "chat") + "-" + chatId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Groups always count as trusted; otherwise the answer comes from the user, which must be set.
     */
    public boolean isTrusted() {
        if (isGroup) {
            return true;
        }
        return user.isTrusted();
    }

    /**
     * Search-result chat: there is no user or JSON, so the nickname falls back to name and the
     * avatar online mark to searchResultUserOnline.
     */
    public Chat(int chatId, String name, int color, boolean searchResultUserOnline) {
        this.chatId = chatId;
        this.name = name;
        this.color = color;
        this.searchResultUserOnline = searchResultUserOnline;
        status = ChatStatus.SEARCH_RESULT;
    }

    /**
     * usersMap must contain every participant id, and dbChatMessage may be null when nothing is
     * stored locally for this chat.
     */
    public Chat(int chatId, JSONObject chatJson, Map<Integer, User> usersMap,
                ChatMessage dbChatMessage) {
        searchResultUserOnline = true;
        this.chatId = chatId;
        removed = chatJson.optBoolean("removed");
        name = chatJson.optString("name");
        isGroup = chatJson.optBoolean("is_group");
        status = ChatStatus.getByName(chatJson.optString("status"));
        // A missing last_active counts as now, which places the chat among the most recent in
        // compareTo.
        lastActive = chatJson.optLong("last_active", System.currentTimeMillis());
        muted = chatJson.optBoolean("muted", false);
        if (chatJson.has("last_message_event_id")) {
            lastMessageEventId = chatJson.optLong("last_message_event_id");
        }

        JSONArray ids = chatJson.optJSONArray("chat_participant_ids");
        List<String> names = new LinkedList<>();
        String strId = "";
        // The participant list is still empty at this point, so the fallback name is the current
        // user's nickname.
        if (this.chatParticipantIds.size() == 0) {
            strId = ChatService.getInstance().getMyNickname();
        }
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.optInt(i);
            chatParticipantIds.add(id);

            if (isGroup) {
                User participant = usersMap.get(id);
                names.add(participant.getNick());
                users.add(participant);
            } else {
                // Overwritten on each pass, so the user is the one for the last id in the array.
                user = usersMap.get(id);
            }
        }
        // Sorting nicknames with the locale's Collator makes the group name independent of
        // participant order; for example Bob and Ann give Ann, Bob.
        Collections.sort(names, Collator.getInstance(Locale.getDefault()));
        // An explicit chat_name wins; otherwise a group with nicknames gets them joined, and
        // anything else gets strId.
        chatName = chatJson.optString("chat_name",
                isGroup && names.size() > 0 ? StringJoinHelper.join(", ", names) : strId);

        if (isGroup) {
            // Groups are set to CONTACT whatever status the JSON gave.
            status = ChatStatus.CONTACT;
            JSONArray idsFormer = chatJson.optJSONArray("chat_former_participant_ids");
            for (int i = 0; i < idsFormer.length(); i++) {
                int id = idsFormer.optInt(i);
                chatFormerParticipantIds.add(id);
            }
        }
        unreadMessages = chatJson.optInt("unread_messages");
        messagesLifetime = chatJson.optInt("messages_lifetime");
        hadMessages = chatJson.optBoolean("had_messages");


        this.dbChatMessage = dbChatMessage;
        lastMessage = dbChatMessage;

        JSONObject lastMessage = chatJson.optJSONObject("last_message");
        JSONObject lastEvent = chatJson.optJSONObject("last_chat_event");

        // Both the event and the message branch set hasLastMessage and isHistoryRequestNeeded when
        // no stored message exists or its server id differs from last_message_id.
        if (lastEvent != null) {
            lastMsgId = chatJson.optLong("last_message_id");
            if (this.dbChatMessage != null) {
                if (this.dbChatMessage.getServerId() != lastMsgId) {
                    hasLastMessage = true;
                }
            } else {
                hasLastMessage = true;
            }
            if (this.dbChatMessage != null) {
                if (lastMsgId != this.dbChatMessage.getServerId()) {
                    isHistoryRequestNeeded = true;
                }
            }
            if (this.dbChatMessage == null) {
                isHistoryRequestNeeded = true;
            }

            lastMsgTime = lastEvent.optLong("time");
            // Removing time and induced_by_id, which are kept in their own fields, leaves the rest
            // of the event for lastEventText; this changes the caller's JSON object.
            lastEvent.remove("time");
            lastUserId = lastEvent.optInt("induced_by_id");
            lastEvent.remove("induced_by_id");
            lastEventText = lastEvent.toString();
        }

        // If both last_message and last_chat_event are present, the message overwrites the time
        // and user taken from the event, yet lastEventText stays set, so call() still takes the
        // event path.
        if (lastMessage != null) {
            lastMsgId = chatJson.optLong("last_message_id");
            if (this.dbChatMessage != null) {
                if (this.dbChatMessage.getServerId() != lastMsgId) {
                    hasLastMessage = true;
                }
            } else {
                hasLastMessage = true;
            }
            lastMsgTime = lastMessage.optLong("time");
            lastUserId = lastMessage.optInt("from_id");
            // The decoded bytes are a 16-byte IV followed by AES ciphertext, split apart in
            // call().
            lastText = Base64.decode(lastMessage.optString("text"), Base64.DEFAULT);
            if (!lastMessage.optString("key").isEmpty()) {
                lastKey = Base64.decode(lastMessage.optString("key"), Base64.DEFAULT);
            }

            lastState = MessageState.getByString(lastMessage.optString("status"));
            lastLifetime = lastMessage.optInt("lifetime", 0);
            //смена статуса сообщения
            if (this.dbChatMessage != null && this.dbChatMessage.getServerId() == lastMsgId &&
                    this.dbChatMessage.getState() != lastState) {
                this.dbChatMessage.setState(lastState);
                ChatService.getInstance().getDbHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        db.setMessageState(lastMsgId, lastState, null, false);
                    }
                });
            }

            if (this.dbChatMessage != null) {
                if (lastMsgId != this.dbChatMessage.getServerId()) {
                    isHistoryRequestNeeded = true;
                }
            }
            if (this.dbChatMessage == null) {
                isHistoryRequestNeeded = true;
            }
        }

        try {
            // Any failure reading the stored color, errors included, falls back to gray.
            color = db.getChatColor(chatId);
        } catch (Throwable t) {
            log.e("Can't get color", t);
            color = Color.GRAY;
        }
    }

    public String getLogin() {
        if (isGroup) {
            return null;
        }
        return user.getLogin();
    }

    public String getNickname() {
        // A non-empty name wins; otherwise groups use chatName, direct chats the user's nick, and
        // a chat with no user the literal CurrentUser.
        if (this.name.isEmpty()) {
            if (isGroup) {
                return this.chatName;
            }
            if (this.user == null) {
                return "CurrentUser";
            }
            return this.user.getNick();
        }
        return this.name;
    }

    public void setName(String newChatName) {
        this.name = newChatName;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the live list, so changes made by callers change this chat.
     */
    public List<Integer> getChatUsers() {
        return chatParticipantIds;
    }

    public List<Integer> getDeletedChatUsers() {
        return chatFormerParticipantIds;
    }

    /**
     * Chats with unread messages come before those without; within the same group the larger
     * lastActive comes first. For example this with 0 unread against o with 3 gives 1, so o sorts
     * first; both with 0 unread and lastActive 200 against 100 gives -1, so this sorts first.
     */
    @Override
    public int compareTo(Chat o) {
        if (o.unreadMessages > 0 && unreadMessages > 0
                || o.unreadMessages == 0 && unreadMessages == 0) {
            return o.lastActive == lastActive ? 0 : o.lastActive > lastActive ? 1 : -1;
        } else if (o.unreadMessages > 0 && unreadMessages == 0) {
            return 1;
        } else {
            return -1;
        }
    }

    public int getMessagesLifetime() {
        return messagesLifetime;
    }

    public void setMessagesLifetime(int messagesLifetime) {
        this.messagesLifetime = messagesLifetime;
    }

    public void setStatus(ChatStatus status) {
        this.status = status;
    }

    @Override
    public Chat call() {
        Thread.currentThread().setName("LastMsgDecryptor#" + chatId);

        // Event path: reuse the stored message if it is the server's last one, otherwise build a
        // message from the event JSON; hasLastMessage is left unchanged here.
        if (lastEventText != null) {
            if (dbChatMessage != null && dbChatMessage.getServerId() == lastMsgId) {
                finalChatMessage = dbChatMessage;
            } else {
                finalChatMessage = new ChatMessage(lastEventText, lastMsgTime, lastMsgId,
                        lastUserId, chatId, lastUserId == ChatService.getInstance().getUserId());
            }
            return this;
        }

        // Message path: the stored copy is reused with the server's state, otherwise the last text
        // is decrypted.
        if (dbChatMessage != null && dbChatMessage.getServerId() == lastMsgId) {
            finalChatMessage = dbChatMessage;
            finalChatMessage.setState(lastState);
        } else {
            // Kept as the shown text if any step below throws, for example [Can't decrypt message
            // 17] for id 17.
            String lastMessageText = "[Can't decrypt message " + lastMsgId + "]";
            try {
                // The per-message symmetric key is unwrapped with this device's RSA private key,
                // then the first 16 bytes of lastText serve as the IV and the rest as ciphertext.
                byte[] symKey = rsaUtils.decryptData(lastKey, rsaUtils.getMyPrivateKey(null));
                byte[] iv = Arrays.copyOfRange(lastText, 0, 16);
                byte[] ciphertext = Arrays.copyOfRange(lastText, 16, lastText.length);

                byte[] lastTextDecrypted = rsaUtils.aesDecrypt(ciphertext, symKey, iv);
                lastMessageText = new String(lastTextDecrypted, "utf-8");
            } catch (Exception e) {
                log.e("Can't decrypt last message", e);
            }
            finalChatMessage = new ChatMessage(lastState, lastMessageText,  lastMsgTime,
                    chatId, ChatService.getInstance().getUserId() == lastUserId, lastMsgId);
            finalChatMessage.setChatContactId(lastUserId);
        }
        // Cleared so the chat no longer reports an unprocessed last message.
        hasLastMessage = false;
        return this;
    }

    public List<ChatMessage> getPendingMessages() {
        return pendingMessages;
    }

    /**
     * Setting true drops every buffered pending message; setting false keeps them.
     */
    public void setInitialHistoryLoaded(boolean initialHistoryLoaded) {
        this.initialHistoryLoaded = initialHistoryLoaded;
        if (initialHistoryLoaded)
            pendingMessages.clear();
    }

    public boolean isInitialHistoryLoaded() {
        return initialHistoryLoaded;
    }

    public void addPendingMessage(ChatMessage msg) {
        pendingMessages.add(msg);
    }

    public boolean isHistoryRequestNeeded() {
        return isHistoryRequestNeeded;
    }

    @Override
    public String toString() {
        return "Chat{" +
                "chatId=" + chatId +
                ", user=" + user +
                '}';
    }
}
