/*
 * Represents one user's emoji reaction on a message and converts reactions to and from JSON
 * objects, arrays and strings. Parsing is lenient: entries without an emoji are dropped, and bad
 * input yields an empty list instead of an exception.
 */
package dorreren.me.db;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageReaction {
    private int userId;
    private String emoji;
    private long time;

    public MessageReaction(int userId, String emoji, long time) {
        this.userId = userId;
        this.emoji = emoji;
        this.time = time;
    }

    public int getUserId() {
        return userId;
    }

    public String getEmoji() {
        return emoji;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            json.put("emoji", emoji);
            json.put("time", time);
        } catch (Exception e) {
        }
        return json;
    }

    public static MessageReaction fromJson(JSONObject json) {
        if (json == null) return null;
        String emoji = json.optString("emoji", null);
        // A missing or empty emoji rejects the entry; missing user_id and time default to 0.
        if (emoji == null || emoji.isEmpty()) return null;
        return new MessageReaction(
                json.optInt("user_id"),
                emoji,
                json.optLong("time", 0)
        );
    }

    public static List<MessageReaction> fromJsonArray(JSONArray array) {
        List<MessageReaction> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            MessageReaction reaction = fromJson(array.optJSONObject(i));
            // Rejected entries and non-object elements are skipped rather than stored as null.
            if (reaction != null) list.add(reaction);
        }
        return list;
    }

    public static String toJsonString(List<MessageReaction> reactions) {
        JSONArray array = new JSONArray();
        if (reactions != null) {
            for (MessageReaction r : reactions) {
                array.put(r.toJson());
            }
        }
        return array.toString();
    }

    public static List<MessageReaction> fromJsonString(String json) {
        // Null, empty or unparsable strings all give an empty list; toJsonString(null) produces an
        // empty array, which parses back to an empty list.
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            return fromJsonArray(new JSONArray(json));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
