/*
 * Callbacks from the photo pager for a finished dismiss drag and a tap on the image.
 */
package dorreren.me.db;

public interface PhotoViewerInterface {

	void onSwipeDown();

	void onImageClick();
}
