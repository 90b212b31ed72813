/*
 * States a file loader moves through, including failure and an already-local file.
 */
package dorreren.me.files;

public enum LoadingState {
	NOT_STARTED,
	IN_PROGRESS,
	COMPLETED,
	ERROR,
	HAS_LOCAL_FILE
}
