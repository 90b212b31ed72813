/*
 * Mutable holder for one text value, shared within this package.
 */
package dorreren.me.historyLoader;

public class HistoryLoaderUIState {
    /**
     * Package-private and never initialized here, so it starts null.
     */
    String loadingMessage;

}
