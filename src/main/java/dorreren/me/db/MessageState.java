/*
 * Lists message delivery states with increasing codes 0 to 3 and finds a state by case-insensitive
 * name or by code.
 */
package dorreren.me.db;

public enum MessageState {
    UNSENT(0), SENT(1), DELIVERED(2), READ(3);
    public final int CODE;

    public int getCode() {
        return CODE;
    }

    MessageState(int code) {
        CODE = code;
    }

    /**
     * For example read gives READ; null or unknown input returns null.
     */
    public static MessageState getByString(String str){
        for (MessageState state : values()) {
            if (state.name().equalsIgnoreCase(str)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Codes outside 0 to 3 return null.
     */
    public static MessageState getByCode(int status) {
        for (MessageState state : values()) {
            if (state.getCode() == status) {
                return state;
            }
        }
        return null;
    }
}
