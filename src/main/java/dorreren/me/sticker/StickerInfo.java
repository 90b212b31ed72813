/*
 * Describes one sticker by pack id and sticker id, with full and preview dimensions and a local
 * file path, and maps it to and from the sticker table columns. Equality, hashing and the id, text
 * and URL strings all derive from the two ids alone.
 */
package dorreren.me.sticker;

import android.content.ContentValues;
import android.database.Cursor;

import dorreren.me.db.ChatDB;

public class StickerInfo {

  private int packId, stickerId;
  private int width, height, widthPreview, heightPreview;
  /**
   * Null until it is set through setLocalPath or read from the cursor.
   */
  private String localPath;

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public StickerInfo(int packId, int stickerId) {
    this.packId = packId;
    this.stickerId = stickerId;
  }

  public StickerInfo(Cursor c) {
    packId = c.getInt(c.getColumnIndex(ChatDB.FIELD_STICKER_GROUP_ID));
    stickerId = c.getInt(c.getColumnIndex(ChatDB.FIELD_STICKER_ID));
    width = c.getInt(c.getColumnIndex(ChatDB.FIELD_STICKER_WIDTH));
    height = c.getInt(c.getColumnIndex(ChatDB.FIELD_STICKER_HEIGHT));
    localPath = c.getString(c.getColumnIndex(ChatDB.FIELD_STICKER_PATH));
    widthPreview = c.getInt(c.getColumnIndex(ChatDB.FIELD_STICKER_PREVIEW_WIDTH));
    heightPreview = c.getInt(c.getColumnIndex(ChatDB.FIELD_STICKER_PREVIEW_HEIGHT));
  }

  public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();
    cv.put(ChatDB.FIELD_STICKER_GROUP_ID, packId);
    cv.put(ChatDB.FIELD_STICKER_ID, stickerId);
    cv.put(ChatDB.FIELD_STICKER_WIDTH, width);
    cv.put(ChatDB.FIELD_STICKER_HEIGHT, height);
    cv.put(ChatDB.FIELD_STICKER_PREVIEW_WIDTH, widthPreview);
    cv.put(ChatDB.FIELD_STICKER_PREVIEW_HEIGHT, heightPreview);
    cv.put(ChatDB.FIELD_STICKER_PATH, localPath);
    return cv;
  }

  /**
   * The arguments come in the order width, height, then the preview pair.
   */
  public void setSizes(int width, int height, int previewWidth, int previewHeight) {
    this.width = width;
    this.height = height;
    this.heightPreview = previewHeight;
    this.widthPreview = previewWidth;
  }

  public String getLocalPath() {
    return localPath;
  }

  public int getPackId() {
    return packId;
  }

  public int getStickerId() {
    return stickerId;
  }

  @Override
  public String toString() {
    return "[ Sticker " + getFullStickerId() + " ]";
  }

  /**
   * Pack 2, sticker 5 gives "2-5"; getStickerText wraps the same pair as "**2-5**".
   */
  public String getFullStickerId() {
    return packId + "-" + stickerId;
  }

  /**
   * Puts the pack id, then the sticker id, into the two path segments.
   */
  public String getStickerUrl() {
    return String.format("https://app-host.example/sticker/%s/%s", packId, stickerId);
  }

  /**
   * Two stickers are equal when their pack and sticker ids match; sizes and local path are
   * ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    StickerInfo that = (StickerInfo) o;

    if (packId != that.packId) {
      return false;
    }
    return stickerId == that.stickerId;
  }

  @Override
  public int hashCode() {
    // Consistent with equals; pack 2, sticker 5 hashes to 2*31+5 = 67.
    return packId * 31 + stickerId;
  }

  public String getStickerText() {
    return "**" + packId + "-" + stickerId + "**";
  }
}
