package dorreren.me.sticker.helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag of the row whose handle was pressed.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
