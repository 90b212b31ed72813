/*
 * Lists chat event kinds with numeric codes and finds one by name, ignoring case.
 */
package dorreren.me.db;

public enum EventType {
    EDITED(0), DELETED(1), HISTORY_CLEARED_UP_TO(2);
    public final int CODE;
    EventType(int code) {
        CODE = code;
    }
    /**
     * For example deleted gives DELETED; null or unknown strings give null.
     */
    public static EventType getByString(String str){
        for (EventType state : values()) {
            if (state.name().equalsIgnoreCase(str)) {
                return state;
            }
        }
        return null;
    }
}
