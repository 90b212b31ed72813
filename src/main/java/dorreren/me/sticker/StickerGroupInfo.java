/*
 * Holds one sticker group's row. It is built from a database cursor or from explicit values,
 * written back through toContenValues, and sorted by compareTo so that enabled and disabled groups
 * come before loading and unloaded ones. The stored name may be a JSON map of language codes to
 * names; getGroupName resolves it once and caches the result in realName. The icon Drawable and
 * the resolved name live only in memory and are never written to ContentValues.
 */
package dorreren.me.sticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.db.ChatDB;

/**
 * Stores information about the group of stickers.
 */
public class StickerGroupInfo implements Comparable<StickerGroupInfo> {

  private int groupId;
  private String groupName;
  /**
   * Can be null when the cursor holds a code that StickerGroupState.getByCode does not recognise.
   */
  private StickerGroupState state;
  /**
   * Cache of the locale-resolved name, filled on the first getGroupName call; groupName has no
   * setter, so the cache is not reset after construction.
   */
  private String realName;
  private int loadingProgress;
  private int count;
  private String stickerIds;
  private Drawable icon;
  /**
   * Position among loaded groups; StickerManagerAdapter.reorderGroups renumbers it from 1, and
   * onItemMove swaps it between rows.
   */
  private int order;
  private String iconPath;

  public StickerGroupInfo(Cursor cursor) {
    this.groupId = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_ID));
    this.groupName = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_NAME));
    this.state = StickerGroupState.getByCode(
        cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_STATE)));
    this.loadingProgress = cursor
        .getInt(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_LOADING_PROGRESS));
    this.count = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_COUNT));
    this.order = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_ORDER));
    this.iconPath = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_PREVIEW));
    this.stickerIds = cursor
        .getString(cursor.getColumnIndex(ChatDB.FIELD_STICKER_GROUPS_STICKER_IDS));
  }

  public StickerGroupInfo(int groupId, String groupName, StickerGroupState state,
      int loadingProgress, int count, int order, String iconPath, String stickersString) {
    this.groupId = groupId;
    this.groupName = groupName;
    this.state = state;
    this.loadingProgress = loadingProgress;
    this.count = count;
    this.order = order;
    this.iconPath = iconPath;
    this.stickerIds = stickersString;
  }

  public ContentValues toContenValues() {
    ContentValues cv = new ContentValues();
    cv.put(ChatDB.FIELD_STICKER_GROUPS_ID, groupId);
    cv.put(ChatDB.FIELD_STICKER_GROUPS_NAME, groupName);
    // The enum's integer code is stored, matching what the cursor constructor decodes with
    // getByCode.
    cv.put(ChatDB.FIELD_STICKER_GROUPS_STATE, state.CODE);
    cv.put(ChatDB.FIELD_STICKER_GROUPS_LOADING_PROGRESS, loadingProgress);
    cv.put(ChatDB.FIELD_STICKER_GROUPS_COUNT, count);
    cv.put(ChatDB.FIELD_STICKER_GROUPS_ORDER, getOrder());
    cv.put(ChatDB.FIELD_STICKER_GROUPS_PREVIEW, iconPath);
    cv.put(ChatDB.FIELD_STICKER_GROUPS_STICKER_IDS, stickerIds);
    return cv;
  }

  public int getGroupId() {
    return groupId;
  }

  /**
   * Resolution order is the default locale's language key, then "en", then the raw string. For
   * {"en":"Cats","de":"Katzen"}, a German locale yields Katzen and a French one yields Cats; text
   * that is not JSON is returned unchanged.
   */
  public String getGroupName() {
    if (realName == null) {
      try {
        JSONObject names = new JSONObject(groupName);
        String def = Locale.getDefault().getLanguage();
        realName = names.optString(def, null);
        if (realName == null) {
          realName = names.optString("en", groupName);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        realName = groupName;
      }
    }
    return realName;
  }

  public StickerGroupState getState() {
    return state;
  }

  public void setState(StickerGroupState state) {
    this.state = state;
  }

  public int getLoadingProgress() {
    return loadingProgress;
  }

  public void setLoadingProgress(int loadingProgress) {
    this.loadingProgress = loadingProgress;
  }

  public int getCount() {
    return count;
  }

  public String getStickerIds() {
    return stickerIds;
  }

  public void setStickerIds(String stickerIds) {
    this.stickerIds = stickerIds;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  /**
   * Sorts by descending state code, giving ENABLED(3), DISABLED(2), LOADING(1), NOT_LOADED(0);
   * within a state by ascending order; on equal order by resolved name in reverse, because the
   * operands are swapped.
   */
  @Override
  public int compareTo(StickerGroupInfo o2) {
    if (o2.state.CODE > state.CODE) {
      return 1;
    } else if (o2.state.CODE < state.CODE) {
      return -1;
    } else {
      if (o2.getOrder() > getOrder()) {
        return -1;
      } else if (o2.getOrder() < getOrder()) {
        return 1;
      } else {
        return o2.getGroupName().compareTo(getGroupName());
      }
    }
  }

  @Override
  public String toString() {
    // Uses the raw stored name, not the resolved one, so log lines show the JSON text.
    return "[" + order + "] " + state + " " + groupName + " id=" + groupId;
  }

  public Drawable getIcon() {
    return icon;
  }

  public void setIcon(Drawable icon) {
    this.icon = icon;
  }
}
