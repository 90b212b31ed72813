/*
 * States of a sticker group, each with an integer code; StickerGroupInfo stores the code and sorts
 * groups by it, highest first.
 */
package dorreren.me.sticker;

public enum StickerGroupState {

  NOT_LOADED(0),
  LOADING(1),
  ENABLED(3),
  DISABLED(2);

  public final int CODE;

  StickerGroupState(int CODE) {
    this.CODE = CODE;
  }

  @Override
  public String toString() {
    return name() + "-" + CODE;
  }

  public int getCode() {
    return CODE;
  }

  /**
   * Returns null for a code that no constant has, such as 4.
   */
  public static StickerGroupState getByCode(int code) {
    for (StickerGroupState st : StickerGroupState.values()) {
      if (st.getCode() == code) {
        return st;
      }
    }
    return null;
  }
}
