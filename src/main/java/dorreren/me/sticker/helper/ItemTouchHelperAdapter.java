package dorreren.me.sticker.helper;

/**
 * An adapter whose rows SimpleItemTouchHelperCallback moves (drag) or dismisses (swipe).
 */
public interface ItemTouchHelperAdapter {

    /**
     * Returns true when the row was moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
