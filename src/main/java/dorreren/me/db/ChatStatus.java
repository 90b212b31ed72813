/*
 * Maps chat statuses to numeric codes and to the status strings read from JSON, with lookups in
 * both directions that return null for unknown input.
 */
package dorreren.me.db;

public enum ChatStatus {
    /**
     * Codes do not follow declaration order (UNAUTH_OUT is 1, UNAUTH_IN is 2), so store getCode()
     * rather than ordinal().
     */
    CONTACT(0, "active"),
    UNAUTH_IN(2, "incoming_request"),
    UNAUTH_OUT(1, "outgoing_request"),
    SEARCH_RESULT(3, "search_result");

    private int code;
    private String name;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    public int getCode() {
        return code;
    }

    public static ChatStatus getByCode(int code) {
        for (ChatStatus status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }
        return null;
    }

    public static ChatStatus getByName(String name) {
        for (ChatStatus status : values()) {
            if (status.name.equals(name)) {
                return status;
            }
        }
        return null;
    }

    ChatStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
