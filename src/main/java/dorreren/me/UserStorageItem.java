/*
 * Row model for one chat on the storage screen; its state starts at WAITING.
 */
package dorreren.me;

class UserStorageItem implements Comparable {
    public String chatName;
    public UserStorageState state = UserStorageState.WAITING;
    public int chatColor;
    public int chatId;
    public long dataSize;

    public UserStorageItem(String chatName, int chatColor, int chatId) {
        this.chatName = chatName;
        this.chatColor = chatColor;
        this.chatId = chatId;
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable bridge used by Collections.sort; an argument of any other type throws
        // ClassCastException.
        return compareTo((UserStorageItem)o);
    }

    // Larger data size sorts first
    public int compareTo(UserStorageItem item) {
        if (item.dataSize == dataSize) return 0;
        // Example: this has 10 and the other item has 20, so it returns 1 and this item sorts
        // after the bigger one.
        return item.dataSize > dataSize ? 1 : -1;
    }
}
