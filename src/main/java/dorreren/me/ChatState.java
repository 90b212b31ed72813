/*
 * Names the connection, authorization, key-generation and online stages a chat can be in; the enum
 * holds no behavior.
 */
package dorreren.me;

public enum ChatState {
    CONNECTING,
    CONNECTION_INITIALIZING,
    WAITING_FOR_AUTHORIZATION,
    WAITING_FOR_MY_DEVICES,
    UNAUTHORIZED,
    AUTHORIZATION,
    SESSION_AUTHORIZATION,
    KEY_GENERATING,
    ONLINE,
    WAITING_FOR_CONTACT_LIST
}
