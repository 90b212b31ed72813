/*
 * Progress of one storage row: waiting, being processed, or done.
 */
package dorreren.me;

enum UserStorageState {
    WAITING, RUNNING, DONE
}
