/*
 * Computes and clears each chat's on-disk storage for a storage screen and publishes the result
 * through LiveData. start runs on the worker handler: it wraps each chat in a UserStorageItem,
 * fills in folder sizes from getChatSize, sorts the items largest first and posts a StorageAdapter
 * to the main thread. The adapter's delete callback posts deleteData back to the worker handler.
 * deleteData empties both folders of one chat, clears its stored paths and updates the row state
 * on the main thread. The state field and the cleared flag are the guards these steps share.
 */
package dorreren.me;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;

public class StorageFragmentViewModel extends ViewModel {
    private Logger log = Logger.getInstanse();

    /**
     * NOT_STARTED lets start run, RUNNING always blocks it, and DONE blocks it unless forced; DONE
     * is written from a main-handler post, only after the adapter has been published.
     */
    private State state = State.NOT_STARTED;

    /**
     * Written with setValue inside a main-handler post, because LiveData.setValue must be called
     * on the main thread.
     */
    MutableLiveData<StorageAdapter> adapter = new MutableLiveData();
    /**
     * Set by onCleared; deleteData checks it only on entry, so a deletion that has already passed
     * that check runs to the end.
     */
    private boolean cleared = false;

    /**
     * Adds the sizes of prefs/chat_content/<chatId> under the external and internal files
     * directories; a folder that does not exist counts as 0, so 5 MB external with no internal
     * folder gives 5 MB.
     */
    public long getChatSize(String prefs, int chatId) {
        Context context = Application.getContext();
        File external = new File(new File(context.getExternalFilesDir(null), prefs),
                                 "chat_content/" + chatId);
        long extSize = 0;
        if (external.exists()) extSize = Utils.folderSize(external);

        File internal = new File(new File(context.getFilesDir(), prefs),
                                 "chat_content/" + chatId);
        long intSize = 0;
        if (internal.exists()) intSize = Utils.folderSize(internal);

        return extSize + intSize;
    }

    public void start(boolean forced, String prefs, List chats) {
        if (state == State.RUNNING || (state == State.DONE && !forced)) {
            log.w("Skip start (state = %s, forced = %b)", state, forced);
            return;
        }
        this.state = State.RUNNING;

        Runnable showChatsAndCalculateSize = () -> {
            log.d("Calculating storage size ...");

            List<UserStorageItem> items = new LinkedList<>();
            // Each element of the raw list is cast to Chat, so an element of any other type throws
            // ClassCastException on the worker thread.
            for (Object iterator : chats) {
                Chat next = (Chat) iterator;
                items.add(new UserStorageItem(next.getNickname(),
                        next.getColor(), next.getChatId()));
            }

            StorageAdapter storageAdapter = new StorageAdapter(items,
                    chatId -> {
                        log.d("delete data for chat %d", chatId);
                        Application.getWorkerHandler().post(() -> deleteData(chatId, prefs));
                    });

            for (UserStorageItem item : items) {
                item.dataSize = getChatSize(prefs, item.chatId);
                item.state = UserStorageState.DONE;
            }

            // Ordering comes from UserStorageItem.compareTo, so it depends on the sizes filled in
            // by the loop above.
            Collections.sort(items);

            Application.getHandler().post(() -> {
                adapter.setValue(storageAdapter);
                this.state = State.DONE;
            });
        };

        Application.getWorkerHandler().post(showChatsAndCalculateSize);
    }

    @Override
    protected void onCleared() {
        cleared = true;
    }

    private void deleteData(int chatId, String prefs) {
        if (cleared) return;

        Application.getHandler().post(() -> {
            StorageAdapter adapterVal = (StorageAdapter) adapter.getValue();
            if (adapterVal != null) adapterVal.setState(chatId, UserStorageState.RUNNING);
        });

        Context context = Application.getContext();
        ChatDB chatDB = ChatDB.getInstance(context);

        File external = new File(new File(context.getExternalFilesDir(null), prefs),
                                 "chat_content/" + chatId);

        File internal = new File(new File(context.getFilesDir(), prefs),
                                 "chat_content/" + chatId);
        // Each folder gets its own try, so a failure on the external folder does not stop the
        // internal folder from being cleared.
        try {
            if (external.exists()) Utils.clearFolder(external);
        } catch (Exception e) {
            log.e("Can't clear external directory " + chatId, e);
        }

        try {
            if (internal.exists()) Utils.clearFolder(internal);
        } catch (Exception e) {
            log.e("Can't clear internal directory " + chatId, e);
        }

        // Runs even if clearing either folder failed.
        chatDB.clearLocalPath(chatId);

        Application.getHandler().post(() -> {
            ChatListAdapter adapterVal = chatDB.getChatAdapter(chatId, false);
            if (adapterVal != null) {
                adapterVal.markAllFilesAsUnloaded();
                adapterVal.notifyDataSetChanged();
            }
            StorageAdapter adapterVal2 = (StorageAdapter) adapter.getValue();
            if (adapterVal2 != null) adapterVal2.setState(chatId, UserStorageState.DONE);
        });
    }

    private enum State {
        NOT_STARTED, RUNNING, DONE
    }
}
