/*
 * Lists storage usage per chat, one row per UserStorageItem, and lets the user clear a chat's
 * files. Each row's look comes from its item's state: WAITING and RUNNING show a spinner, while
 * DONE shows the size with a clear button or a no-files note. Tapping clear asks the
 * OnClearStorageListener to delete and marks the item WAITING. Later progress arrives through
 * setState, which finds the item by chat id and refreshes that row.
 */
package dorreren.me;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

class StorageAdapter extends RecyclerView.Adapter<StorageAdapter.ViewHolder> {

    static public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.avatar)
        ImageView avatar;
        @BindView(R.id.chatName)
        TextView chatName;
        @BindView(R.id.size)
        TextView dataSize;
        @BindView(R.id.progress)
        ProgressBar progressBar;
        @BindView(R.id.clear)
        ImageView clearButton;

        ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, itemView);
        }

    }

    /**
     * Holds the caller's list itself rather than a copy, so the state changes made here are seen
     * by whoever built the list.
     */
    private List data;
    private OnClearStorageListener listener;

    StorageAdapter(List<UserStorageItem> data, OnClearStorageListener listener) {
        this.data = data;
        this.listener = listener;
    }

    //Initialize the requisites as required for the ViewHolder
    @NonNull
    @Override
    public StorageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_storage_list, parent, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    /**
     * Updates only the first item whose chatId matches, and DONE also zeroes its size so the row
     * shows the no-files text. Example: for items with chat ids 5 and 9, setState(9, DONE) sets
     * the second item's size to 0 and refreshes position 1. An unknown id changes nothing.
     */
    public void setState(int userId, UserStorageState state) {
        for(int i = 0; i < data.size(); i++) {
            UserStorageItem item = (UserStorageItem) data.get(i);
            if(((UserStorageItem)data.get(i)).chatId == userId) {
                if(state == UserStorageState.DONE)
                    item.dataSize = 0;
                item.state = state;
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        UserStorageItem item = (UserStorageItem)data.get(position);
        // The avatar letter is the first character of the chat name, so chatName must be
        // non-empty.
        CircleAvatar ca = new CircleAvatar(Utils.getThemedColor(holder.itemView, item.chatColor),
                                           item.chatName.substring(0, 1),
                                           false,
                                           20);
        holder.avatar.setImageDrawable(ca);
        holder.chatName.setText(item.chatName);

        switch (item.state) {
            case WAITING:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.GONE);
                holder.dataSize.setText(R.string.waiting);
                break;
            case RUNNING:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.clearButton.setVisibility(View.GONE);
                holder.dataSize.setText(R.string.deleting_files);
                break;
            case DONE:
                holder.progressBar.setVisibility(View.GONE);
                if(item.dataSize > 0) {
                    holder.clearButton.setVisibility(View.VISIBLE);
                    holder.dataSize.setText(Utils.readableFileSize(item.dataSize));
                } else {
                    holder.clearButton.setVisibility(View.GONE);
                    holder.dataSize.setText(R.string.no_files);
                }
                break;
            default:
                break;
        }

        // Reads getAdapterPosition at click time rather than the bound position, because the row
        // may have moved since binding. NO_POSITION means the row is being removed, so no refresh
        // is made.
        holder.clearButton.setOnClickListener(v -> {
            listener.deleteData(item.chatId);
            item.state = UserStorageState.WAITING;
            int pos = holder.getAdapterPosition();
            if(pos != RecyclerView.NO_POSITION)
                notifyItemChanged(pos);
        });
    }


    @Override
    public int getItemCount() {
        return data.size();
    }
}
