/*
 * States of a search, from none requested or not yet started to in progress, found or not found.
 */
package dorreren.me;

public enum SearchState {
    NO_SEARCH,
    NOT_STARTED,
    FOUND,
    SEARCH_IN_PROGRESS,
    NOT_FOUND
}
