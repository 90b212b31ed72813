/*
 * Phases one chat's task moves through while HistoryLoader loads it.
 */
package dorreren.me.historyLoader;

public enum HistoryLoaderTaskState {

    NOT_STARTED, RUNNING, LOADING_IMAGES, DONE
}
