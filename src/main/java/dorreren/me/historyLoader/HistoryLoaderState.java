/*
 * Overall loader state: idle, paused until reconnection, or loading.
 */
package dorreren.me.historyLoader;

public enum HistoryLoaderState {

    STOP, WAITING, WORKING
}
