package dorreren.me.sticker.helper;

/**
 * A row told when a drag picks it up and when it is dropped.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
