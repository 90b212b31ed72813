/*
 * Callback for the sticker service's busy flag and for changes to its sticker groups.
 */
package dorreren.me.sticker;

public interface StickerServiceListener {

  void serviceStateChanged(boolean busy);
  void stickersGroupChanged();
}
