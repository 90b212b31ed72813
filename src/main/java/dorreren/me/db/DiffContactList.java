/*
 * Supplies RecyclerView's DiffUtil with the comparison rules for two chat lists: rows are matched
 * by chat id and count as changed only when last activity time or unread count differ. Other
 * edits, such as a new name or color, are not reported as content changes.
 */
package dorreren.me.db;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import dorreren.me.Logger;

public class DiffContactList extends DiffUtil.Callback {
    private List<Chat> dataOld;
    private List<Chat> dataNew;
    private Logger log = Logger.getInstanse();

    public DiffContactList(List<Chat> dataOld, List<Chat> dataNew) {
        this.dataNew = dataNew;
        this.dataOld = dataOld;
    }

    @Override
    public int getOldListSize() {
        return dataOld.size();
    }

    @Override
    public int getNewListSize() {
        return dataNew.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Chat itemOld = dataOld.get(oldItemPosition);
        Chat itemNew = dataNew.get(newItemPosition);

        // Identity is the chat id alone, so a chat rebuilt as a new object still matches its old
        // row.
        return itemOld.getChatId() == itemNew.getChatId();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Chat itemOld = dataOld.get(oldItemPosition);
        Chat itemNew = dataNew.get(newItemPosition);

        return itemOld.getLastActive() == itemNew.getLastActive() &&
                itemOld.getUnreadMessages() == itemNew.getUnreadMessages();
    }
}
