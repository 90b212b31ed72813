/*
 * Six named states for the logs dialog; the enum carries no data or behavior.
 */
package dorreren.me;

enum LogsDialogState {

    READY,
    SENDING,
    ERROR,
    SENT,
    SENT_EMPTY,
    CANCELED;
}
