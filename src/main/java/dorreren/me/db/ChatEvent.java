package dorreren.me.db;

import org.json.JSONObject;

/**
 * One entry of the "events" array of got_message_events: an edit, a deletion or a history clear
 * of chat chatId. Events are ordered, and equal, by their event id.
 */
public class ChatEvent implements Comparable<ChatEvent> {

    private long id;
    private long msgId;
    private int chatId;
    private EventType type;
    private String text;
    private String key;
    private String quotedMessage;
    private boolean quoteRemoved;

    /**
     * For an edit, text and key are the message's new Base64 text and wrapped key. The quote is
     * removed only when "quoted_message" is present and null, as in message_edited.
     */
    public ChatEvent(JSONObject json, int chatId) {
        this.chatId = chatId;
        id = json.optLong("id");
        type = EventType.getByString(json.optString("type"));
        msgId = json.optLong("message_id");
        text = json.optString("text", null);
        key = json.optString("key", null);
        quoteRemoved = json.has("quoted_message") && json.isNull("quoted_message");
        quotedMessage = quoteRemoved ? null : json.optString("quoted_message", null);
    }

    public long getId() {
        return id;
    }

    public long getMsgId() {
        return msgId;
    }

    public int getChatId() {
        return chatId;
    }

    public EventType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getKey() {
        return key;
    }

    public String getQuotedMessage() {
        return quotedMessage;
    }

    public boolean isQuoteRemoved() {
        return quoteRemoved;
    }

    @Override
    public int compareTo(ChatEvent o) {
        return Long.compare(id, o.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id == ((ChatEvent) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
