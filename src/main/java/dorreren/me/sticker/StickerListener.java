/*
 * Callback for a loaded sticker bitmap and for loading counts.
 */
package dorreren.me.sticker;

import android.graphics.Bitmap;

public interface StickerListener {
  void onStickerLoaded(Bitmap bitmap, boolean original);
  void onLoadingStarted(int loadedCount, int totalCount);
}
