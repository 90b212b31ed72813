/*
 * Enumerates five contact-list modes; the constants carry no data or behavior.
 */
package dorreren.me.db;

public enum ContactListMode {
    CONTACTTS, NEW_CHAT, EDIT_CHAT, SEARCH, FILE_SEND
}
