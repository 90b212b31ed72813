package dorreren.me;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.LinkedList;
import java.util.List;

import dorreren.me.addfile.FileFragment;
import dorreren.me.addfile.Photo;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.ContactListMode;
import dorreren.me.files.LoadingState;
import dorreren.me.files.Uploader;

/**
 * Screen of ImportFileActivity once it is unlocked: lists the chats, and sends the shared text and
 * files to the chat picked, showing the uploads until all of them have ended.
 */
public class ImportFileFragment extends Fragment implements ContactSelectedListener {

    @BindView(R.id.cancel)
    Button cancel;
    @BindView(R.id.fileHandling)
    ViewGroup fileHandling;
    @BindView(R.id.noUser)
    ViewGroup noUser;
    @BindView(R.id.noContactsFrame)
    ViewGroup noContactsFrame;
    @BindView(R.id.loadingContacts)
    ViewGroup loadingContacts;
    @BindView(R.id.loginMessage)
    TextView message;
    @BindView(R.id.contacts)
    RecyclerView contacts;
    @BindView(R.id.currentFile)
    TextView currentFile;
    @BindView(R.id.currentFileProgress)
    ProgressBar currentFileProgress;
    @BindView(R.id.totalFiles)
    TextView totalFiles;
    @BindView(R.id.totalFilesProgress)
    ProgressBar totalFilesProgress;

    private final Logger log = Logger.getInstanse();
    private final Handler handler = Application.getHandler();
    private Unbinder unbinder;

    private List uris = new LinkedList();
    private String texts = "";
    private boolean inProgress;

    private ContactListAdapter adapter;
    /**
     * The shared contact list's mode before this screen set FILE_SEND; it is put back on leaving.
     */
    private ContactListMode prevMode;
    /**
     * Uploader id of the first shared file. The files get the ids that follow it, in the order
     * their uploads start.
     */
    private int firstLoaderId;

    public void setData(List uris) {
        this.uris = uris;
    }

    public void setData(String texts) {
        this.texts = texts;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_import_file, container, false);
        unbinder = ButterKnife.bind(this, v);

        adapter = ChatService.getContactListAdapter();
        prevMode = adapter.getListMode();
        adapter.setListMode(ContactListMode.FILE_SEND);
        adapter.setContactSelectedListener(this);
        adapter.notifyDataSetChanged();
        contacts.setLayoutManager(new LinearLayoutManager(getActivity()));
        contacts.setAdapter(adapter);

        // Leaving while files upload stops them, as the home button's "interrupt" does.
        cancel.setOnClickListener(view -> ((ImportFileActivity) requireActivity()).smartFinish());

        fileHandling.setVisibility(View.GONE);
        noUser.setVisibility(View.GONE);
        ChatService.registerFragment(this);
        // Without a login there are no chats to send to.
        if (ChatService.getInstance().getLogin() == null) {
            showNoUser();
        } else {
            setListVisibility();
        }
        return v;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(showProgress);
        ChatService.registerFragment((ImportFileFragment) null);
        contacts.setAdapter(null);
        adapter.setContactSelectedListener(null);
        adapter.setListMode(prevMode);
        adapter.notifyDataSetChanged();
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Until the contact list has been loaded only the loading frame shows.
     */
    private void setListVisibility() {
        if (!adapter.isInitialized()) {
            loadingContacts.setVisibility(View.VISIBLE);
            noContactsFrame.setVisibility(View.GONE);
            contacts.setVisibility(View.GONE);
            return;
        }
        loadingContacts.setVisibility(View.GONE);
        boolean empty = adapter.getItemCount() == 0;
        noContactsFrame.setVisibility(empty ? View.VISIBLE : View.GONE);
        contacts.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * The session is gone, so nothing can be sent.
     */
    public void showNoUser() {
        if (noUser == null) {
            return;
        }
        noUser.setVisibility(View.VISIBLE);
        loadingContacts.setVisibility(View.GONE);
        noContactsFrame.setVisibility(View.GONE);
        contacts.setVisibility(View.GONE);
        fileHandling.setVisibility(View.GONE);
    }

    /**
     * The contact list has been loaded.
     */
    public void onContactAvailable() {
        if (contacts == null || inProgress || noUser.getVisibility() == View.VISIBLE) {
            return;
        }
        setListVisibility();
    }

    /**
     * Sends the text, then starts an upload of every file, the way ChatFragment sends files
     * picked from the device.
     */
    @Override
    public void onContactSelected(Chat chat) {
        if (inProgress) {
            return;
        }
        inProgress = true;
        log.d("Sharing %d file(s) and %d chars of text", uris.size(), texts.length());
        contacts.setVisibility(View.GONE);
        noContactsFrame.setVisibility(View.GONE);
        loadingContacts.setVisibility(View.GONE);
        fileHandling.setVisibility(View.VISIBLE);

        int chatId = chat.getChatId();
        // Uploads add their message to the chat's message list, so it must exist even if the chat
        // was never opened.
        ChatDB.getInstance(Application.getContext()).getChatAdapter(chatId, true);
        if (!texts.isEmpty()) {
            ChatService.getInstance().sendMessage(texts, chat);
        }
        firstLoaderId = ChatService.getInstance().getCurrentUploaderId();
        for (Object uri : uris) {
            sendFile((Uri) uri, chatId);
        }
        totalFilesProgress.setMax(uris.size());
        showProgress.run();
    }

    private void sendFile(Uri uri, int chatId) {
        if (Utils.isImageFile(uri)) {
            Photo ph = new Photo();
            ph.path = uri.toString();
            FileFragment.sendPhoto(ph, chatId, true);
        } else {
            ChatMessage newMessage = new ChatMessage(System.currentTimeMillis(),
                    uri.toString(), chatId, null);
            newMessage.setSignCorrect(true);
            newMessage.setChatContactId(ChatService.getInstance().getUserId());
            FileFragment.sendFile(newMessage, null, chatId, null, true);
        }
    }

    /**
     * Shows the first running upload and the count of ended ones, until every shared file's
     * upload has ended; then the activity closes. The shared files can only be read while it is
     * open.
     */
    private final Runnable showProgress = new Runnable() {
        @Override
        public void run() {
            if (currentFile == null) {
                return;
            }
            int total = uris.size();
            int done = 0;
            Uploader current = null;
            for (int id = firstLoaderId; id < firstLoaderId + total; id++) {
                Uploader uploader = ChatService.getInstance().getUploader(id);
                if (uploader == null) {
                    continue;
                }
                if (uploader.getState() == LoadingState.COMPLETED || uploader.getState() == LoadingState.ERROR) {
                    done++;
                } else if (current == null) {
                    current = uploader;
                }
            }
            totalFiles.setText(done + " / " + total);
            totalFilesProgress.setProgress(done);
            if (current != null) {
                currentFile.setText(current.getFileName());
                currentFileProgress.setProgress(current.getProgress());
            }
            if (done < total) {
                handler.postDelayed(this, 300);
                return;
            }
            inProgress = false;
            ((ImportFileActivity) requireActivity()).smartFinish();
        }
    };
}
