/*
 * Feeds one conversation's messages to a RecyclerView: the list data holds one ChatMessage per
 * row, and each message is also indexed by server id and by client id. Pages come from ChatDB
 * through loadFistMessages and loadMoreData; when the database yields nothing, fetchFromServer
 * asks ChatService for history, and syncIds later resets the paging anchor. onBindViewHolder
 * switches on MessageType to fill each row and wires its buttons to ChatService loaders, uploaders
 * and voice playback. startTimer posts the delayed removal of read messages that have a lifetime.
 * A search runnable on the worker handler scans data from searchPosition and requests larger pages
 * as it moves up.
 */
package dorreren.me.db;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rm.com.audiowave.AudioWaveView;

import toasty.Toasty;

import dorreren.me.AppScreen;
import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatFragment;
import dorreren.me.ChatService;
import dorreren.me.CircleAvatar;
import dorreren.me.Connectivity;
import dorreren.me.DebugFragment;
import dorreren.me.LinkHandler;
import dorreren.me.Logger;
import dorreren.me.MainActivity;
import dorreren.me.MessageReactionsView;
import dorreren.me.MessageType;
import dorreren.me.R;
import dorreren.me.RestoreFromChatDialog;
import dorreren.me.SearchState;
import dorreren.me.Utils;
import dorreren.me.files.BaseLoader;
import dorreren.me.files.DecryptFileDialog;
import dorreren.me.files.FileInfo;
import dorreren.me.files.LoadingState;
import dorreren.me.files.Uploader;
import dorreren.me.sticker.StickerInfo;
import dorreren.me.sticker.StickerService;

/**
 * Synchronized methods and the searcher's synchronized block share this instance's monitor, so a
 * page load or insert and a search scan never overlap. Unsynchronized readers such as
 * onBindViewHolder do not take the lock.
 */
public class ChatListAdapter extends RecyclerView.Adapter {
    /**
     * One AttachmentManager serves every adapter. attachImages asks it to start loading a
     * message's unloaded attachments, and tags the row with a downloader id when it accepts.
     */
    private static AttachmentManager attachmentManager = AttachmentManager.getInstanse();

    /**
     * Click handlers for the signature-error icon, created once per adapter in the constructor and
     * shared by all rows. Each builds its AlertDialog on the first click and reuses it after that.
     */
    private View.OnClickListener showWrongSign;
    private View.OnClickListener showWrongSignUntrusted;

    /**
     * Server ids whose removal timer was started, or which were read with no lifetime. startTimer
     * returns early for ids already here, so a message is not scheduled twice while its timer is
     * pending, and reInitAllData clears the set.
     */
    private Set<Long> timers;
    private StickerService stickerService;
    private AlertDialog wrongSign;
    private AlertDialog wrongSignUntrusted;
    /**
     * Cached for the whole process by getImagePreviewWidth and shared by every adapter instance.
     */
    private static Integer imagePreviewWidth;
    /**
     * Tint for the progress bars of outgoing file and voice rows. It is read from a theme
     * attribute by the first such holder built while the field is null.
     */
    private static Integer progressColor;
    /**
     * Filled together by getIntervalName from R.array.timers: entry i of strings is the label for
     * timerValues[i] seconds.
     */
    private static String[] strings;
    private static int[] timerValues;

    /**
     * Corner radii in pixels for RoundedImageView previews, loaded on the first setCorners call.
     * noRoundCorner is zero.
     */
    private static Float roundCorner;
    private static Float noRoundCorner;
    /**
     * Placeholder size in pixels for image previews that have no picture yet.
     * setImageContainerDefaultSize reads it from dimensions on first use.
     */
    private static Float defaultImageContainerWidth;
    private static Float defaultImageContainerHeight;

    /**
     * Playback speed in percent, keyed by message client id. An absent entry means 100, and
     * switchVoiceSpeed steps through 125, 150, 175 and 200 before returning to 100.
     */
    private Map voiceSpeed;
    /**
     * Messages whose sticker failed to load in Glide. onConnectionRestored clears their error flag
     * so the next bind tries again.
     */
    private Set<ChatMessage> notLoadedStickers;
    /**
     * Formats the time shown on every bound row.
     */
    private SimpleDateFormat formatter;
    /**
     * Full date and time, used only in timer log lines.
     */
    private SimpleDateFormat timerFormater;
    public static int MESSAGES_PER_SCREEN = 50;
    /**
     * Set true in the constructor. When it is true, log lines look the contact up in
     * contactListAdapter; otherwise they print a placeholder name.
     */
    private boolean logContacts;
    private Context context;
    /**
     * Messages in display order, so an index here is the RecyclerView adapter position. ids and
     * clientIds point at the same objects, and every insert or removal has to keep all three in
     * step.
     */
    private LinkedList<ChatMessage> data;
    /**
     * Maps server id to message. An entry is added when a message is inserted, and again when
     * updateMessageId receives the id the server assigned.
     */
    private Map<Long, ChatMessage> ids;
    /**
     * Maps client (local database) id to message. replaceLoader moves an entry from the
     * placeholder's id to the id of its replacement.
     */
    private Map<Long, ChatMessage> clientIds;
    /**
     * Server ids of own messages not yet READ. Ids from each database page are merged in, and
     * getAllUnread prunes them.
     */
    private HashSet<Long> unreadIds;
    private Logger log = Logger.getInstanse();
    /**
     * Application handler used to post removal timers, Glide callback work and the searcher's page
     * requests.
     */
    private Handler handler;
    private int contactId;
    /**
     * Copy of lastMsgId taken before each database page. fetchFromServer uses it as the history
     * anchor when the sync table is empty, and syncIds restores lastMsgId from it.
     */
    private Long lastNonZeroMsgId;
    /**
     * Server id of the last list entry after the first page, set once in the constructor.
     */
    private Long lastLocalId;
    /**
     * Paging anchor returned by ChatDB.loadData. While it is null, loadMoreData skips the database
     * and goes straight to fetchFromServer.
     */
    private Long lastMsgId;
    private boolean isChat;
    /**
     * Set by syncIds(true) to mark that the server has no older history. fetchFromServer and
     * upward searches stop on it.
     */
    private boolean isHistoryTopReached;
    /**
     * Guards loadMoreData against a second page request while one is pending. A request that goes
     * to the server leaves it true until setLoading(false) comes from syncIds(true) or from
     * loadMoreData(true).
     */
    private boolean loading;
    private ContactListAdapter contactListAdapter;
    private ChatDB db;
    private SharedPreferences pref;
    /**
     * Draft text for this contact. It is loaded from the database at construction and replaced
     * through setMessage.
     */
    private String message;
    /**
     * Message chosen for editing, held only for callers through the accessors.
     */
    private ChatMessage messageToBeEdited;
    private Resources res;
    private boolean lastOnlineState;
    /**
     * Uploaders that are run again from the retry button of a failed upload row are appended here.
     */
    public LinkedList<Uploader> uploaders;
    private long lastScroll;

    public long getLastScroll() {
        return lastScroll;
    }

    public void setLastScroll(long lastScroll) {
        this.lastScroll = lastScroll;
    }


    /**
     * Returns five sixths of the default display width in pixels. It is computed on the first call
     * and cached for every adapter; for example, a 720 px wide display gives about 600 px.
     */
    public static int getImagePreviewWidth() {
        if (imagePreviewWidth == null) {
            Display display = ((WindowManager)Application.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            // 0.8333333 is about 5/6, and intValue truncates toward zero.
            imagePreviewWidth = Float.valueOf(0.8333333f * width).intValue();
        }
        return imagePreviewWidth;
    }

    /**
     * Builds the indexes, the signature dialogs' listeners and the timer set, then reads the draft
     * and the first database page. contactId is assigned before loadFistMessages because that
     * method queries by it. context and res are set only afterwards, and the loading path does not
     * use them.
     */
    ChatListAdapter(Context context, int contactId, boolean isChat) {

        logContacts = true;
        appSettings = AppSettings.getInstance();

        voiceSpeed = new HashMap<Long, Integer>();
        // Sticker lookups are scoped to the logged-in user's login.
        stickerService = StickerService.getInstance(ChatService.getInstance().getLogin());
        notLoadedStickers = new HashSet<ChatMessage>();


        // Zero until the first loadMoreData copies lastMsgId into it.
        lastNonZeroMsgId = 0L;

        data = new LinkedList<>();
        ids = new HashMap<>();
        clientIds = new HashMap<>();
        unreadIds = new HashSet<>();

        formatter = new SimpleDateFormat("", Application.getContext().getLocale());

        timerFormater = new SimpleDateFormat("dd.MM.yyyy H:mm:ss", Application.getContext().getLocale());
        // Synchronized because the posted removal runnable removes ids without holding the adapter
        // lock, while startTimer adds them under it.
        timers = Collections.synchronizedSet(new LinkedHashSet<>());

        uploaders = new LinkedList<>();
        // ChatService.getChatFragment() is dereferenced without a check, so a chat fragment must
        // exist when the icon is clicked. A fragment with no activity simply ignores the click.
        showWrongSign = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity;
                ChatFragment fragment = ChatService.getChatFragment();
                activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }
                // The dialog is built once, with the first activity seen, and then reused. The
                // local Builder shadows the field, hence the explicit ChatListAdapter.this on the
                // assignment.
                if (wrongSign == null) {
                    AlertDialog.Builder wrongSign = new AlertDialog.Builder(activity);
                    ChatListAdapter.this.wrongSign = wrongSign.setMessage(R.string.msgWrongSign).setTitle(R.string.msgWrongSignTitle).setNegativeButton(R.string.pinOk, null).create();
                }
                ChatListAdapter.this.wrongSign.show();
            }
        };
        // Same flow as showWrongSign, with its own cached dialog and a different message string.
        showWrongSignUntrusted = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity;
                ChatFragment fragment = ChatService.getChatFragment();
                activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }
                if (ChatListAdapter.this.wrongSignUntrusted == null) {
                    AlertDialog.Builder wrongSign = new AlertDialog.Builder(activity);
                    ChatListAdapter.this.wrongSignUntrusted = wrongSign.setMessage(R.string.msgNotTrusted).setTitle(R.string.msgWrongSignTitle).setNegativeButton(R.string.pinOk, null).create();
                }
                ChatListAdapter.this.wrongSignUntrusted.show();
            }
        };


        this.pref = AppSettings.getInstance().getSharedPreferences();
        this.db = ChatDB.getInstance(context);
        // Draft text left for this contact, read back by getMessage.
        this.message = db.getDraftMessage(contactId);
        this.handler = Application.getHandler();
        this.contactListAdapter = ChatService.getContactListAdapter();
        this.contactId = contactId;

        // Fills data, ids, clientIds and unreadIds from the database and sets lastMsgId.
        loadFistMessages();
        // A non-null anchor is taken to mean the page was not empty, since the last list element
        // is read without a size check.
        if (lastMsgId != null) {
            lastLocalId = data.get(data.size() - 1).getServerId();
        }
        this.isHistoryTopReached = false;
        this.loading = false;
        this.isChat = isChat;
        this.context = context;
        this.res = context.getResources();
        log.d("Adapted [%d] created. Size: %d", contactId, data.size());

        // postValue hands the value to the main thread later. Until it is applied,
        // searchState.getValue() returns null, and openSearchPanel does nothing.
        searchState.postValue(SearchState.NO_SEARCH);
    }

    /**
     * Empties only the list; ids, clientIds, unreadIds and timers keep their entries.
     * reInitAllData is the full reset.
     */
    public synchronized void clearChat() {
        data.clear();
    }

    /**
     * Drops every message up to and including the one whose server id equals endServerId, and
     * keeps the rest as a new list. With server ids [5, 7, 9, 12] and endServerId 9, the list
     * becomes [12]. If no message matches, nothing changes, and the id maps are left as they are.
     */
    public synchronized void clearChat(long endServerId) {
        for (int i = 0; i <data.size(); i++) {
            if (endServerId == data.get(i).getServerId()) {
                data = new LinkedList<>(data.subList(i + 1, data.size()));
                log.d("New list size: %d", data.size());
                break;
            }
        }
    }


    /**
     * Returns the newest-positioned message that has a server id, not the id itself, scanning back
     * from the end. Returns null when no message has one, which includes an empty list.
     */
    public ChatMessage getLastMessageServerId() {
        for (int i = data.size() - 1; i != -1; i--) {
            ChatMessage m = data.get(i);
            if (m.getServerId() != null) {
                return m;
            }
        }
        return null;
    }

    /**
     * Called when the connection returns. Clears the sticker error flag on each failed message so
     * the next bind tries Glide again, and returns true when there were any, telling the caller a
     * refresh has work to do.
     */
    public boolean onConnectionRestored() {
        boolean res = !notLoadedStickers.isEmpty();
        for (ChatMessage msg: notLoadedStickers) {
            msg.setStickerError(false);
        }
        notLoadedStickers.clear();
        return res;
    }

    /**
     * Schedules removal of a read message once its lifetime has run out. msgId must be in ids,
     * because the lookup result is used without a null check. An unread message (read time 0) gets
     * no timer and is not recorded, so a later call can still start one.
     */
    public synchronized void startTimer(final long msgId) {
        if (timers.contains(msgId)) {
            return;
        }
        final ChatMessage msg = (ChatMessage) ids.get(msgId);
        long msgReadTime = msg.getMsgReadTime();
        if (msgReadTime == 0) {
            log.w("Message is not read %d can't start timer", msgId);
            return;
        }
        // Recorded before the lifetime check, so a read message with lifetime 0 is also kept here
        // and skipped by later calls, with nothing scheduled.
        timers.add(msgId);
        if (msg.getMsgLifetime() == 0) {
            return;
        }

        // The remaining time is the lifetime minus the time elapsed since reading. With a 30 s
        // lifetime and a read 10 s ago this gives 30000 - 10000 = 20000 ms. A message read 40 s
        // ago gives -10000, which is clamped to 0 so it goes at once.
        long delay = (msg.getMsgLifetime() * 1000L) - (System.currentTimeMillis() - msg.getMsgReadTime());
        if (delay < 0) {
            delay = 0;
        }

        String removeTime = timerFormater.format(new Date(msg.getMsgReadTime() + delay));
        String currentTime = timerFormater.format(new Date());
        log.d("Timer for message %d has been started.\nRemove at: %s Current time: %s", msgId, removeTime, currentTime);

        // The message stays in data and in the maps. It is flagged removed and deleted from the
        // database by server id, so the row then binds as a hidden, zero-size item. The contact
        // list's last message for this contact is also updated.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                log.d("Time to remove message %d", msg.getServerId());
                // Freed first, so the set only holds timers still pending.
                timers.remove(msgId);
                msg.setRemoved(true);
                db.removeMessageByID(msg.getServerId());
                ChatService.getContactListAdapter().updateLastMessage(contactId, msg.getServerId());
                notifyDataSetChanged();
            }
        }, delay);
    }

    /**
     * Maps a loader id to the message it is attached to. Returns null when no message carries it
     * or the index is past the end.
     */
    public ChatMessage getMessageByLoaderId(int loaderId) {
        Integer idx =  findLoader(loaderId);
        if (idx == null) {
            return null;
        }
        if (idx > data.size() - 1) {
            return null;
        }
        return (ChatMessage) data.get(idx);
    }

    /**
     * resyncAll rebinds every row. Otherwise only the row carrying loaderId is rebound, and an
     * unknown loader is only logged.
     */
    public void notifyLoaderChanged(int loaderId, boolean resyncAll) {
        if (resyncAll) {
            notifyDataSetChanged();
        }else {
            Integer idx = findLoader(loaderId);
            if (idx != null) {
                notifyItemChanged(idx);
            } else {
                log.e("Can't find loader!");
            }
        }
    }

    /**
     * Clears each stored local or decrypted path whose file no longer exists on disk. The next
     * bind then sees no local file and offers the download again rather than opening a path that
     * is gone.
     */
    public void markAllFilesAsUnloaded() {
        for (ChatMessage m : data) {
            String fileLocalPath = m.getFilelocalPath();
            if (fileLocalPath != null) {
                File file = new File(fileLocalPath);
                if (!file.exists()) {
                    m.setFilelocalPath(null);
                }
            }

            String decrFilePath = m.getDecrFilePath();
            if (decrFilePath != null) {
                File file = new File(decrFilePath);
                if (!file.exists()) {
                    m.setDecrFilePath(null);
                }
            }
        }
    }

    /**
     * Swaps the placeholder row tagged with loaderId for the message the server confirmed, at the
     * same position. The loader must be present, because findLoader's result is unboxed into the
     * index. The old client id is dropped from clientIds and from the database before the new
     * message is written.
     */
    public synchronized void replaceLoader(int loaderId, ChatMessage newMsg) {
        Integer idx = findLoader(loaderId);
        ChatMessage oldMsg = (ChatMessage) data.get(idx);
        log.d("Replace loader (%d). loaderMessage: %s", loaderId, oldMsg.toString(true));

        long oldId = oldMsg.getId();
        clientIds.remove(oldId);
        data.set(idx, newMsg);
        // The confirmed message is treated like any own send and stays unread until READ.
        if (newMsg.fromMe() && newMsg.getServerId() != null && !(newMsg.getState() == MessageState.READ)) {
            unreadIds.add(newMsg.getServerId());
        }

        // Update db
        db.removeMessageByClientID(oldId);
        // The client id is cleared before the insert and read back afterwards, so clientIds is
        // keyed by whatever id the database insert leaves on the message.
        newMsg.setId(null);
        db.addMessage(true, contactId, newMsg);

        ids.put(newMsg.getServerId(), newMsg);
        clientIds.put(newMsg.getId(), newMsg);
        notifyItemChanged(idx);
    }

    /**
     * Scans from the end and returns the highest index whose message carries loaderId, or null
     * when none does. Messages without a loader are skipped.
     */
    private Integer findLoader(int loaderId) {
        int idx = data.size() - 1;

        while (idx >= 0) {
            Integer val = ((ChatMessage) data.get(idx)).getLoader();
            if (val == null) {
                idx--;
                continue;
            }
            if (val.equals(loaderId)) {
                return idx;
            }
            idx--;
        }
        return null;
    }

    /**
     * Tags the message at idx with loaderId; idx must be a valid position in data.
     */
    public void addLoader(int loaderId, int idx) {
        log.printCaller(true);
        ChatMessage m = (ChatMessage) data.get(idx);
        m.setLoaderId(loaderId);
        log.d("Loader (%d) added. Item: (%d)", loaderId, idx);
    }

    /**
     * Adds with logging on; see the two-argument form.
     */
    public int addMessage(ChatMessage msg) {
        return addMessage(msg, true);
    }

    /**
     * Appends msg at the end without sorting and returns its index. The message is registered in
     * ids and clientIds, and in unreadIds when it is an own message with a server id that is not
     * READ. The log parameter shadows the logger field, hence this.log.
     */
    public synchronized int addMessage(ChatMessage msg, boolean log) {
        if (log) {
            this.log.d("Msg %d inserted to %s", msg.getServerId(), logContacts ? contactListAdapter.getChatById(contactId).getLoginForLogs() : "some adapter");
        }
        if (msg.getServerId() != null && msg.fromMe() && !(msg.getState() == MessageState.READ)) {
            unreadIds.add(msg.getServerId());
        }
        data.add(msg);
        int idx = data.size() - 1;

        ids.put(msg.getServerId(), msg);
        clientIds.put(msg.getId(), msg);

        // A message that already carries a loader id goes through addLoader, which sets the same
        // id again and logs the index where the loader now sits.
        Integer loaderId = msg.getLoader();
        if (loaderId != null) {
            addLoader(loaderId, idx);
        }
        return idx;
    }

    /**
     * Drops all cached messages, indexes, unread ids and timer records, resets the paging state,
     * then reloads the first page from the database.
     */
    public synchronized void reInitAllData() {
        isHistoryTopReached = false;
        timers.clear();
        lastNonZeroMsgId = 0L;
        data.clear();
        ids.clear();
        clientIds.clear();
        unreadIds.clear();
        loadFistMessages();
    }

    /**
     * Prunes ids whose message is now READ or is an outgoing event. It then returns the adapter's
     * own set rather than a copy, so later adds and prunes show through to the caller. Ids that
     * are not loaded in ids stay in the set.
     */
    public Set getAllUnread() {
        StringBuffer removedSb = new StringBuffer();
        Iterator i = unreadIds.iterator();
        while (i.hasNext()) {
            Long id = (Long) i.next();
            ChatMessage tmp = getMessageByServerId(id);
            if (tmp != null && (tmp.getState() == MessageState.READ || tmp.getType() == MessageType.EVENT_OUT)) {
                i.remove();
                removedSb.append(id);
                removedSb.append(' ');
            }
        }
        log.d("Adapter [%d] Unread messages: %s Removed messages: %s",  contactId, unreadIds, removedSb.toString());
        return unreadIds;
    }


    /**
     * Also writes the new state to the log along with the contact's login.
     */
    public void setLoading(boolean state) {
        log.d("New state of loading %b. Contact: %s", state,
                logContacts ? contactListAdapter.getChatById(contactId).getLoginForLogs() : "some_contact");

        loading = state;
    }

    /**
     * Bounds-checked lookup that returns null for any index outside 0..size-1.
     */
    public ChatMessage getMessageByIndex (int index) {
        if (index >= 0 && index < data.size()) {
            return data.get(index);
        }
        return null;
    }

    private void setLastMsgId(Long msgId) {
        lastMsgId = msgId;
    }

    /**
     * Records the server id the server assigned to a message known by its client id. The message
     * is indexed under that id and marked unread when it is an own message not yet READ. When it
     * is the only message in the list, it also becomes the paging anchor. An unknown client id is
     * logged with the current keys and ignored.
     */
    public void updateMessageId(long clientId, long serverId) {
        ChatMessage m = clientIds.get(clientId);
        if (m == null) {
            String missingClientIdsStr = clientIds.keySet().toString();
            log.wtf("Id %d is missing in the clientIds. Current clientIds=%s", clientId, missingClientIdsStr);
            return;
        }
        m.setServerId(Long.valueOf(serverId));
        if (data.size() == 1) {
            setLastMsgId(m.getServerId());
        }
        ids.put(serverId, m);
        if(m.fromMe() && !(m.getState() == MessageState.READ)) {
            unreadIds.add(m.getServerId());
        }
    }


    public int getContactId() {
        return contactId;
    }

    /**
     * Same as the two-argument form, with a log warning when the id is not loaded.
     */
    public ChatMessage getMessageByServerId(long serverId) {
        return getMessageByServerId(serverId, true);
    }

    /**
     * reportError false lets callers probe for a message without writing a warning to the log.
     */
    public ChatMessage getMessageByServerId(long serverId, boolean reportError) {
        ChatMessage msg = (ChatMessage) ids.get(serverId);
        if (msg == null && reportError) {
            log.w("Message (srvId: %d adapter: %d) does not exist", serverId, contactId);
        }
        return msg;
    }

    /**
     * Writes a warning to the log when the client id is not indexed.
     */
    public ChatMessage getMessageByClientId(long clientId) {
        ChatMessage msg = (ChatMessage) clientIds.get(clientId);
        if (msg == null) {
            log.w("Message (clientId: %d adapter: %d) does not exist", clientId, contactId);
        }
        return msg;
    }

    /**
     * Server ids of every loaded message in list order, skipping messages that have none yet. A
     * new list is built on each call.
     */
    public Collection<Long> getLoadedServerIds() {
        List<Long> result = new ArrayList<>();
        for (ChatMessage m : data) {
            if (m.getServerId() != null) {
                result.add(m.getServerId());
            }
        }
        return result;
    }

    /**
     * Scans from the end and returns the highest matching index. A null serverId ends the loop at
     * once and yields -1.
     */
    public int getPositionByServerId(Long serverId) {
        for (int i = data.size() - 1; i >= 0 && serverId != null; i--) {
            if (serverId.equals(data.get(i).getServerId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebinds the row for serverId if that message is loaded; otherwise does nothing.
     */
    public void notifyMessageChanged(long serverId) {
        int position = getPositionByServerId(serverId);
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Contact color for this conversation; getChatById must return a chat for contactId.
     */
    private int getColor(View view) {
        return ChatService.getContactListAdapter().getChatById(contactId).getColor(view);
    }

    /**
     * Reads the first page with a null anchor, which fills data and the three indexes and returns
     * the next anchor. Timers are started for read messages that have a lifetime. The server is
     * asked for the status of own unread messages before their ids are merged into unreadIds.
     */
    public synchronized void loadFistMessages() {
        // Local sets collect this page's ids; only the unread ones are merged into the field.
        Set unreadIds = new HashSet();
        Set<Long> timerMsgIds = new HashSet<>();
        Long res = this.db.loadData(ids, data, contactId, null, unreadIds, timerMsgIds, clientIds);
        startTimers(timerMsgIds);
        setLastMsgId(res);
        ChatService.getInstance().sendGetMsgStatus(unreadIds, contactId);
        this.unreadIds.addAll(unreadIds);
    }

    /**
     * Starts timers only for messages that already have a read time, because startTimer requires
     * one.
     */
    public void startTimers(final Collection<Long> timerMessages) {
        startTimers(timerMessages, null);
    }

    /**
     * When readTime is given, it is written to the database on the database handler. It is also
     * copied into each in-memory message whose read time is still 0 before that message's timer
     * starts. Ids not present in ids are skipped.
     */
    public void startTimers(final Collection<Long> timerMessages, final Long readTime) {
        if (readTime != null) {
            ChatService.getInstance().getDbHandler().post(new Runnable() {
                @Override
                public void run() {
                    db.setMessageReadTime(timerMessages, readTime);
                }
            });
        }
        for (Long msgId: timerMessages) {
            ChatMessage msg = ids.get(msgId);
            if (msg == null) {
                continue;
            }
            if (readTime != null && msg.getMsgReadTime() == 0) {
                msg.setMsgReadTime(readTime);
            }
            startTimer(msgId);
        }
    }

    /**
     * Called once a history page has arrived from the server. cancelLoading true means there is
     * nothing older: loading is released, and a search waiting for more data is resumed. In either
     * case lastMsgId is set back to lastNonZeroMsgId, the anchor saved by the last loadMoreData,
     * so the next call reads the database from there.
     */
    public synchronized void syncIds(boolean cancelLoading) {
        // set before the searcher is posted: it reads the flag on the worker thread
        isHistoryTopReached = cancelLoading;
        if (cancelLoading) {
            setLoading(false);
            if (continueSearch) {
                Application.getWorkerHandler().post(searcher);
            }
        }
        log.d("New history messages received!");
        setLastMsgId(lastNonZeroMsgId);
    }
    /**
     * Same as loadMoreData(cancelLoading, false), which loads a default-sized page.
     */
    public synchronized int loadMoreData(boolean cancelLoading) {
        return loadMoreData(cancelLoading, false);
    }
    /**
     * Loads the next page from the database and returns how many messages it added. It returns 0
     * when a load is pending, when there is no anchor, or when the database had nothing; the last
     * two cases go to the server instead. cancelLoading true forces the loading flag off and
     * proceeds even if a load is pending. bigChunk asks for 250 rows instead of the default page.
     */
    public synchronized int loadMoreData(boolean cancelLoading, boolean bigChunk) {
        if (!cancelLoading) {
            if (this.loading) {
                return 0;
            }
            setLoading(true);
        } else {
            setLoading(false);
        }

        if (lastMsgId != null) {
            int size = data.size();
            Set unreadIds = new HashSet();
            // Saved before loadData replaces lastMsgId, so fetchFromServer and syncIds can still
            // use the anchor this page started from.
            lastNonZeroMsgId = lastMsgId;


            Set<Long> timerMsgIds = new HashSet<>();
            if (bigChunk) {
                Long res = db.loadData(ids, data, contactId, lastMsgId, unreadIds, timerMsgIds, clientIds, 250);
                setLastMsgId(res);
            } else {
                Long res = db.loadData(ids, data, contactId, lastMsgId, unreadIds, timerMsgIds, clientIds);
                setLastMsgId(res);
            }

            startTimers(timerMsgIds);
            ChatService.getInstance().sendGetMsgStatus(unreadIds, contactId);
            this.unreadIds.addAll(unreadIds);
            // Number of rows added by this page. The searcher announces these rows as inserted at
            // position 0, so searchPosition is shifted by the same count to keep pointing at the
            // same message: position 3 with 50 new rows becomes 53.
            int res = data.size() - size;
            log.d("Loaded %d messages from DB. ChatId: %d", res, contactId);
            // Nothing is left locally, so the server is asked instead. loading stays set unless
            // fetchFromServer finds the history top already reached.
            if (res == 0) {
                fetchFromServer();
            } else {
                setLoading(false);
                searchPosition += res;
                if (continueSearch) {
                    Application.getWorkerHandler().post(searcher);
                }
            }
            return res;
        }
        fetchFromServer();
        return 0;
    }

    /**
     * Inserts messages delivered by the server, skipping any whose server id is already indexed,
     * then sorts data by ChatMessage's natural order. Each new message with a lifetime gets the
     * current time as its read time. With handeTimers true, its timer starts from that same
     * instant and the time is saved to the database.
     */
    public synchronized void addAndSort(List<ChatMessage>newMessages, boolean handeTimers) {
        Set<Long> timerMesssageIds = new HashSet<>();
        long readTime = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer("Messages were inserted to ");
        sb.append(logContacts ? contactListAdapter.getChatById(contactId).getLoginForLogs() : "some_contact");
        sb.append(":\n");

        for (ChatMessage msg : newMessages) {

            if (this.ids.containsKey(msg.getServerId())) {
                log.w("The Adapter (%d) has message (%d) already", logContacts ? contactId : -424242, msg.getServerId());
                continue;
            }

            addMessage(msg, false);
            if (msg.getMsgLifetime() > 0) {
                timerMesssageIds.add(msg.getServerId());
                msg.setMsgReadTime(readTime);
            }
            sb.append(msg.getServerId());
            sb.append(' ');
        }
        sb.append('\n');
        log.d("", sb.toString());
        if (handeTimers) {
            startTimers(timerMesssageIds, readTime);
        }

        Collections.sort(data);
    }

    /**
     * Asks the server for 50 history messages, unless the history top is already known, in which
     * case loading is just released. If the sync table has entries for the contact, the anchor is
     * the bottom of the last bundle, and the request needs both the initial history and current
     * contacts. Without entries, lastNonZeroMsgId is the anchor and only the initial history is
     * needed. A skipped request leaves loading set.
     */
    private void fetchFromServer() {
        Connectivity.isConnectedFast(context);
        if (isHistoryTopReached) {
            log.d("All entries already loaded for uid %d", logContacts ? contactId : -424242);
            setLoading(false);
        } else {
            boolean initialHistoryLoaded = ChatService.getContactListAdapter().getChatById(contactId).isInitialHistoryLoaded();
            boolean hasActualContacts = ChatService.getInstance().hasActualContacts;

            List<SyncBundle> syncTable = db.getSyncTable(contactId, false);
            if (syncTable.size() > 0) {
                SyncBundle sb = syncTable.get(syncTable.size() - 1);
                log.d("syncTable has elements");
                if (initialHistoryLoaded && hasActualContacts) {
                    ChatService.getInstance().sendGetHistory(contactId, sb.getBottom(), 50);
                } else {
                    log.w("Fetch from server skipped. initialHistoryLoaded: %b hasActualContacts: %b", initialHistoryLoaded, hasActualContacts);
                }
            } else if (initialHistoryLoaded) {
                ChatService.getInstance().sendGetHistory(contactId, lastNonZeroMsgId, 50);
            } else {
                log.w("Fetch from server skipped. initialHistoryLoaded: %b hasActualContacts: %b", initialHistoryLoaded, hasActualContacts);
            }
        }
    }

    /**
     * Inflates the layout for a view type code, decoded back into a MessageType. Quoted and plain
     * text share one layout per direction, and uploads and encrypted outgoing video use the
     * outgoing file layout. A type with no case returns null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (MessageType.getByCode(viewType)) {
            case QUOTE_TEXT_IN:
            case TEXT_IN: {
                View view = inflater.inflate(R.layout.item_chat_list_msg_in_new, parent, false);
                return new InTextMessageViewHolder(view);
            }
            case QUOTE_TEXT_OUT:
            case TEXT_OUT: {
                View view = inflater.inflate(R.layout.item_chat_list_msg_out_new, parent, false);
                return new OutTextMessageViewHolder(view);
            }
            case FILE_IN: {
                View view = inflater.inflate(R.layout.item_chat_list_file_in, parent, false);
                return new InFileMessageViewHolder(view);
            }
            case FILE_OUT:
            case FILE_UPLOADING:
            case VIDEO_OUT_ENCR:{
                View view = inflater.inflate(R.layout.item_chat_list_file_out, parent, false);
                return new OutFileMessageViewHolder(view);
            }
            case STICKER_IN: {
                View view = inflater.inflate(R.layout.item_chat_list_sticker_in, parent, false);
                return new InStickerViewHolder(view);
            }

            case STICKER_OUT: {
                View view = inflater.inflate(R.layout.item_chat_list_sticker_out, parent, false);
                return new OutStickerViewHolder(view);
            }

            case IMAGE_IN: {
                View view = inflater.inflate(R.layout.item_chat_list_image_in, parent, false);
                return new InImageViewHolder(view);
            }

            case IMAGE_OUT: {
                View view = inflater.inflate(R.layout.item_chat_list_image_out, parent, false);
                return new OutImageViewHolder(view);
            }

            case QUOTE_IMAGE_IN: {
                View view = inflater.inflate(R.layout.item_chat_list_quote_image_in, parent, false);
                return new InQuoteImageViewHolder(view);
            }

            case QUOTE_IMAGE_OUT: {
                View view = inflater.inflate(R.layout.item_chat_list_quote_image_out, parent, false);
                return new OutQuoteImageViewHolder(view);
            }

            case EVENT_IN:
            case EVENT_OUT: {
                View view = inflater.inflate(R.layout.item_chat_list_event, parent, false);
                return new EventViewHolder(view);
            }

            case VOICE_OUT: {
                View view = inflater.inflate(R.layout.item_chat_list_voice_out, parent, false);
                return new OutVoiceMessageViewHolder(view);
            }

            case VOICE_IN: {
                View view = inflater.inflate(R.layout.item_chat_list_voice_in, parent, false);
                return new InVoiceMessageViewHolder(view);
            }


            default:
                return null;
        }
    }

    /**
     * Opens a content URI with an external viewer. The MIME type comes from the content resolver
     * when it knows one. Read and write access is granted to every activity that can handle the
     * intent before it starts, since a receiver needs that grant to open another app's content
     * URI. Any failure is only logged.
     */
    private void openUri(String path) {
        try {
            Uri uri = Uri.parse(path);
            MainActivity activity = ChatService.getMainActivity();
            if (activity == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            String mime = context.getContentResolver().getType(uri);
            if (mime != null) {
                intent.setDataAndType(uri, mime);
            } else {
                intent.setData(uri);
            }

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            log.e("Can't open file by uri", e);
        }

    }

    /**
     * An encrypted, non-image file with no decrypted copy goes to DecryptFileDialog, with its
     * server id, chat id and path. Otherwise the decrypted copy is opened as a plain file if one
     * exists; if not, the stored file is opened with the encrypted flag taken from the message.
     */
    private void openFile(File file, ChatMessage msg) {
        MainActivity activity = ChatService.getMainActivity();
        if (activity == null) {
            return;
        }
        boolean imageMessage = msg.getType() == MessageType.IMAGE_IN || msg.getType() == MessageType.IMAGE_OUT;

        if (msg.isFileEncr() && msg.getDecrFilePath() == null && !imageMessage) {
            Bundle args = new Bundle();
            args.putLong("msg_id", msg.getServerId());
            args.putInt("chat_id", msg.getContactId());
            args.putString("filename", file.toString());
            DecryptFileDialog dlg = new DecryptFileDialog();
            dlg.setArguments(args);
            FragmentManager fm = activity.getSupportFragmentManager();
            dlg.show(fm, DecryptFileDialog.class.getSimpleName());
            return;
        }

        String decrPath = msg.getDecrFilePath();
        if (decrPath != null) {
            file = new File(decrPath);
            realOpenFile(file, msg, activity, false);
        } else {
            realOpenFile(file, msg, activity, msg.isFileEncr());
        }
    }

    /**
     * Hands a file to an external viewer. An unencrypted file named like a backup opens the
     * restore dialog, and an APK only shows an explanation dialog with its path. Encrypted files
     * are served by the app's provider_encr authority under the message's client id; plain files
     * get a FileProvider URI. After the viewer starts, ChatService.setIgnoreLock is called with 10
     * 000 ms. If no app handles the type, a warning toast is shown.
     */
    public void realOpenFile(File file, ChatMessage msg, MainActivity activity, boolean encrypted) {
        if (!encrypted) { // backup files are only recognised when not encrypted
            // The whole name must match: the backup prefix, anything, then .bin. A name with that
            // prefix but another extension is opened normally.
            if (file.getName().matches("dorreren-backup-.*\\.bin")) {
                log.d("Click on dorreren backup file");
                RestoreFromChatDialog dlg = new RestoreFromChatDialog();
                Bundle arguments = new Bundle();
                arguments.putString("path", file.getAbsolutePath());
                dlg.setArguments(arguments);
                FragmentManager fm = activity.getSupportFragmentManager();
                dlg.show(fm, RestoreFromChatDialog.class.getSimpleName());
                return;
            }
        }

        log.d("Try to open file %s", file.getAbsolutePath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        String mime = Utils.getMimeType(file.getAbsolutePath());
        // A null activity falls back to the adapter's context, which needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity.
        Context context = activity != null ? activity : this.context;
        if (activity == null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        String appName = context.getPackageName();

        Uri uri;
        if (encrypted) {
            uri =  Uri.parse("content://"+appName+".provider_encr/" + msg.getId());
        } else {
            uri = FileProvider.getUriForFile(context, appName + ".provider", file);
        }

        if ("application/vnd.android.package-archive".equals(mime)) {
            String dialogMsg = null;
            // Shows the path relative to shared external storage. With that root at
            // /storage/emulated/0, the file /storage/emulated/0/Download/a.apk is shown as
            // Download/a.apk. Files outside that root show no path.
            String emulatedPath = Environment.getExternalStorageDirectory().getPath();
            if (file.getAbsolutePath().startsWith(emulatedPath)) {
                dialogMsg = file.getAbsolutePath().replace(emulatedPath, "");
                if (dialogMsg.startsWith("/") && dialogMsg.length() > 1) {
                    dialogMsg = dialogMsg.substring(1);
                }
            }

            String msg1 = activity.getString(R.string.install_apk_impossible);
            if (dialogMsg != null) {
                msg1 = msg1 + "\n\n" + context.getString(R.string.path_to_file) + " " + dialogMsg;
            }

            AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.install_apk);
            alertDialogBuilder.setIcon(R.drawable.ic_warning);
            alertDialogBuilder.setMessage(msg1);
            alertDialogBuilder.setPositiveButton(R.string.close, null);
            alertDialogBuilder.show();

            return;
        } else {
            intent.setDataAndType(uri, mime);
        }

        try {
            context.startActivity(intent);
            ChatService.setIgnoreLock(true, 10_000L);
        } catch (ActivityNotFoundException e) {
            Toasty.warning(activity, R.string.noApps, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the sender label above an incoming chat message. A known chat shows its nickname and
     * opens the user's profile on click; otherwise the label is a user name from the contact list,
     * or User followed by the id. A message with no sender id gets a fixed text. Each label ends
     * with a colon.
     */
    private void setChatUserName(TextView tv, ChatMessage m) {
        tv.setVisibility(View.VISIBLE);
        Integer chatContactId = m.getChatContactId();
        if (chatContactId == null) {
            tv.setText("UnknownUser:");
            return;
        }
        Chat author = contactListAdapter.getChatByUserId(chatContactId);
        if (author != null) {
            tv.setText(author.getNickname() + ":");
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChatService.openUserInfo(author);
                }
            });
        } else {
            String userName = contactListAdapter.getUserName(chatContactId);
            if (userName != null) {
                tv.setText(userName + ":");
            } else {
                tv.setText("User" + chatContactId + ":");
            }
        }
    }

    /**
     * Colors the bubble and shapes its corners from the neighbours at pos - 1 and pos + 1. A
     * bubble is stuck when the next message comes from the same sender, which squares its corners
     * on the sender's side. In chats, the name label is hidden when the previous message has the
     * same sender. For sender ids [4, 4, 7]: row 0 is stuck; row 1 is not stuck and hides its
     * name; row 2 is not stuck and shows its name.
     */
    private void assignBackground(View view, int pos, View userName) {
        ChatMessage message = (ChatMessage) data.get(pos);
        ChatMessage nextMessage = null;
        ChatMessage prevMessage = null;
        if (pos < data.size() - 1) {
            nextMessage = (ChatMessage) data.get(pos + 1);
        }
        if (pos > 0) {
            prevMessage = (ChatMessage) data.get(pos - 1);
        }

        // Determine the userId of the current sender and the surrounding items
        // if this is a chat, then use the message sender's user id
        long id;
        Integer nextContactId = null;
        Integer prevContactId = null;
        if (isChat) {
            // In chats the sender id is unboxed here, so every message in a chat needs a chat
            // contact id.
            id = message.getChatContactId();
            if (nextMessage != null) {
                nextContactId = nextMessage.getChatContactId();
            }
            if (prevMessage != null) {
                prevContactId = prevMessage.getChatContactId();
            }
        } else {
            id = message.getContactId();
            if (nextMessage != null) {
                nextContactId = nextMessage.getContactId();
            }
            if (prevMessage != null) {
                prevContactId = prevMessage.getContactId();
            }
        }

        // Messages from other users get the sender's color
        Integer color = null;
        // Own messages keep a null color, which setCorners turns into the theme's outgoing
        // background. Other messages get the sender's color in chats and the contact's color
        // otherwise.
        if (!message.fromMe()) {
            if (isChat) {
                color = getChatColor(message.getChatContactId(), view);
            } else {
                color = getColor(view);
            }
        }

        // A text made only of emoji gets color 0, a fully transparent ARGB value, so the emoji
        // show without a visible bubble.
        if ((message.getType() == MessageType.TEXT_OUT || message.getType() == MessageType.TEXT_IN) && Utils.emodjiOnly(message.getText())) {
            color = 0;
        }


        boolean stuck;
        if (isChat) {
            // Stuck is false if have a different chat id or no chat id next
            stuck = !(nextContactId == null || nextContactId.intValue() != id);
        } else {
            // outside a chat, stuck when the next message goes in the same direction
            stuck = !(nextMessage == null || nextMessage.fromMe() != message.fromMe());
        }

        boolean hideUserName;
        if (isChat) {
            // Hide user name if the previous chat id is the same
            hideUserName = prevContactId != null && prevContactId.intValue() == id;
        } else {
            hideUserName = true;
        }

        // Outgoing rows pass null for userName, so only incoming rows change the label's
        // visibility.
        if (userName != null) {
            if (hideUserName) {
                userName.setVisibility(View.GONE);
            } else {
                userName.setVisibility(View.VISIBLE);
            }
        }

        setCorners(color, stuck, view);
    }

    /**
     * Falls back to gray for a sender not in the contact list.
     */
    private int getChatColor(Integer chatContactId, View view) {
        Chat chat = contactListAdapter.getChatByUserId(chatContactId);
        return chat != null ? chat.getColor(view) : Color.GRAY;
    }

    /**
     * Reuses the view's TextMessageBackground when it already has one, updating its parameters
     * rather than allocating a new drawable on every bind.
     */
    private void setBackground(View view, Integer color, boolean stuck, boolean fromMe) {
        Drawable drawable = view.getBackground();
        if (drawable instanceof TextMessageBackground) {
            TextMessageBackground tmb = (TextMessageBackground) drawable;
            tmb.setParameters(color, stuck, fromMe);
        } else {
            view.setBackground(new TextMessageBackground(color, stuck, fromMe));
        }
    }

    /**
     * Shapes a bubble from its color and stuck flag. A null color selects the own-message shape;
     * any other value, including 0, selects the other side's shape. RoundedImageView previews get
     * per-corner radii in the library's top-left, top-right, bottom-left, bottom-right order.
     * Every other view gets a TextMessageBackground.
     */
    private void setCorners(Integer color, boolean stuck, View view) {
        RoundedImageView round;
        if (view instanceof RoundedImageView) {
            round = (RoundedImageView) view;
        } else {
            round = null;
        }

        // Loaded once into static fields and shared by every adapter afterwards.
        if (roundCorner == null || noRoundCorner == null) {
            // Set corner radius.
            Resources resources = res;
            roundCorner = resources.getDimension(R.dimen.msgRound);
            noRoundCorner = 0.0f;
        }

        view.getResources();

        if (color == null) {
            color = Utils.getColorFromAttr(view, R.attr.out_msg_background);
            // Own message: both right corners are squared when stuck, and only the top-right
            // corner otherwise.
            if (stuck) {
                if (round != null) {
                    round.setCornerRadius(roundCorner, noRoundCorner, roundCorner, noRoundCorner);
                } else {
                    setBackground(view, color, stuck, true);
                }
            } else {
                if (round != null) {
                    round.setCornerRadius(roundCorner, noRoundCorner, roundCorner, roundCorner);
                } else {
                    setBackground(view, color, stuck, true);
                }
            }
        } else if (stuck) {
            if (round != null) {
                round.setCornerRadius(noRoundCorner, roundCorner, noRoundCorner, roundCorner);
            } else {
                setBackground(view, color, stuck, false);
            }
        } else {
            if (round != null) {
                round.setCornerRadius(noRoundCorner, roundCorner, roundCorner, roundCorner);
            } else {
                setBackground(view, color, stuck, false);
            }
        }
    }

    /**
     * Sizes are read from dimensions already in pixels, so COMPLEX_UNIT_PX keeps them from being
     * scaled a second time.
     */
    private void setTextSize(TextView textView, boolean bigEmoji) {
        if (bigEmoji) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.emojiMsgSize));
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.textMsgSize));
        }
    }

    /**
     * Restores the fixed placeholder size, replacing any preview size the recycled view had when
     * it last showed a loaded picture.
     */
    private void setImageContainerDefaultSize(RoundedImageView container) {
        if (defaultImageContainerWidth == null || defaultImageContainerHeight == null) {
            defaultImageContainerHeight = res.getDimension(R.dimen.imageContainerHeight);
            defaultImageContainerWidth = res.getDimension(R.dimen.imageContainerWidth);
        }
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.height = defaultImageContainerHeight.intValue();
        params.width = defaultImageContainerWidth.intValue();
        container.setLayoutParams(params);
    }


    // search stuff
    private long imgClickTime = 0;
    /**
     * Current query. While it is non-null, bound rows highlight its first occurrence.
     */
    private String textSearch;
    /**
     * true walks toward index 0, false toward the end of the list.
     */
    private boolean searchUp = true;
    /**
     * Set by cancelSearch and checked on every step of the searcher's loop, which resets it when
     * it stops.
     */
    private boolean interruptSearchFlag;
    /**
     * true while an upward search is waiting for more rows. loadMoreData and syncIds re-post the
     * searcher when it is set.
     */
    private boolean continueSearch;
    /**
     * Index of the last hit, or of the visible row a search started from; the next scan begins one
     * row beyond it.
     */
    public int searchPosition;
    /**
     * Flag exposed to callers; search resets it on each call.
     */
    public boolean notFoundShown = false;
    /**
     * Search progress for observers. The searcher publishes it with postValue from the worker
     * thread.
     */
    public final MutableLiveData<SearchState> searchState = new MutableLiveData<>();
    public String tmpSearchText;

    /**
     * Moves from NO_SEARCH to NOT_STARTED only, so opening a panel that is already open keeps the
     * current state.
     */
    public void openSearchPanel() {
        if (searchState.getValue() == SearchState.NO_SEARCH) {
            searchState.setValue(SearchState.NOT_STARTED);
        }
    }

    /**
     * Resets the query and position and raises interruptSearchFlag, which stops a searcher that is
     * still running. All rows are rebound to clear highlights.
     */
    public void cancelSearch() {
        searchState.setValue(SearchState.NO_SEARCH);
        textSearch = null;
        tmpSearchText = null;
        continueSearch = false;
        interruptSearchFlag = true;
        searchPosition = 0;
        this.notifyDataSetChanged();
        this.log.d("Cancel search clicked");
    }

    /**
     * Runs on the worker handler. Under the adapter lock, it walks one row at a time from
     * searchPosition in the chosen direction and stops at the first message checkText accepts,
     * storing its index. Going up without a hit, it sets continueSearch and asks for a 250-row
     * page. loadMoreData then re-posts this runnable, or asks the server, after which
     * syncIds(true) re-posts it once the top is reached.
     */
    private Runnable searcher = new Runnable() {
        @Override
        public void run() {
            log.d(">>> Searcher started! ");
            // Reported before scanning. An upward search waiting for more rows stays in this state
            // until a later pass posts FOUND or NOT_FOUND.
            searchState.postValue(SearchState.SEARCH_IN_PROGRESS);
            boolean found = false;
            // data is changed on the main thread, under the adapter's lock
            synchronized (ChatListAdapter.this) {
                // Going up from row 0 there is nothing to scan, but the code after this block
                // still asks for more data.
                if (searchUp) {
                    if (searchPosition - 1 >= 0) {
                        for (int i = searchPosition - 1; i >= 0; i--) {
                            if (interruptSearchFlag) {
                                log.w(" >>> Search interrupted! (up)");
                                searchState.postValue(SearchState.NO_SEARCH);
                                interruptSearchFlag = false;
                                return;
                            }

                            ChatMessage msg = data.get(i);
                            if (checkText(msg)) {
                                found = true;
                                searchState.postValue(SearchState.FOUND);
                                searchPosition = i;
                                break;
                            }
                        }
                    } else {
                        log.w(">>>> No data above!!!");
                    }
                } else {
                    // A downward search never requests more rows, so running off the end gives
                    // NOT_FOUND.
                    if (searchPosition + 1 < data.size()) {
                        for (int i = searchPosition + 1; i < data.size(); i++) {
                            if (interruptSearchFlag) {
                                log.w(" >>> Search interrupted! (down)");
                                searchState.postValue(SearchState.NO_SEARCH);
                                interruptSearchFlag = false;
                                return;
                            }
                            ChatMessage msg = data.get(i);
                            if (checkText(msg)) {
                                found = true;
                                searchState.postValue(SearchState.FOUND);
                                searchPosition = i;
                                break;
                            }
                        }
                    } else {
                        log.w(">> >> > > >No data below!!!");
                        searchState.postValue(SearchState.NOT_FOUND);
                    }
                }
            }

            // If the top was reached while a continued search was pending, the search gives up
            // with NOT_FOUND. Otherwise continueSearch is cleared, and set again only when another
            // page is requested.
            if (searchUp) {
                if (isHistoryTopReached && continueSearch) {
                    continueSearch = false;
                    log.d("Stop search. History top reached!");
                    searchState.postValue(SearchState.NOT_FOUND);

                } else {
                    continueSearch = false;
                    if (!found && !isHistoryTopReached) {
                        log.i( " > > > > Not found. Load more data ....");
                        continueSearch = true;
                        // Requested through handler. loadMoreData(false, true) asks for 250 rows;
                        // when it finds some, they are announced at position 0 and the runnable is
                        // posted again.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                int res = loadMoreData(false, true);
                                if (res > 0) {
                                    notifyItemRangeInserted(0, res);
                                }
                            }
                        });
                    } else if (!found) {
                        searchState.postValue(SearchState.NOT_FOUND);
                    }

                }
            } else {
                if (!found ) {
                    searchState.postValue(SearchState.NOT_FOUND);
                }
            }

        }

        // Accepts text messages by their text, and file or image messages by the file name parsed
        // from their JSON. Removed messages, other types and JSON that fails to parse do not
        // match. Message text is lowercased before contains(), while the query is used as stored.
        private boolean checkText(ChatMessage msg) {
            String searchStr = textSearch;
            String msgText = msg.getText();
            MessageType type = msg.getType();
            if (msg.isRemoved()) {
                return false;
            }
            if (msgText != null  && searchStr != null) {
                if (type == MessageType.FILE_IN || type == MessageType.FILE_OUT || type == MessageType.IMAGE_IN || type == MessageType.IMAGE_OUT) {
                    try {
                        FileInfo fileInfo = new FileInfo(msgText, null);
                        if (fileInfo.NAME.toLowerCase().contains(searchStr)) {
                            return true;
                        }
                    } catch (Exception e) {
                    }
                } else if (type == MessageType.TEXT_IN || type == MessageType.TEXT_OUT) {
                    if (msgText.toLowerCase().contains(searchStr)) {
                        return true;
                    }
                }
            }
            return false;
        }
    };

    /**
     * Starts or continues a search. With no rows the result is NOT_FOUND at once. From NOT_STARTED
     * it begins at lastVisiblePos and goes up unless up says otherwise. After FOUND or NOT_FOUND
     * it continues from the last hit, restarting at lastVisiblePos only when the text changed, and
     * keeps the old direction when up is null. In any other state, with rows present, it only
     * resets notFoundShown.
     */
    public void search(String searchText, Boolean up, int lastVisiblePos) {
        log.d("Search started. up = %s lastVisiblePos = %d", up, lastVisiblePos);
        SearchState state = searchState.getValue();
        notFoundShown = false;

        if (data.size() == 0) {
            searchState.postValue(SearchState.NOT_FOUND);
            return;
        }

        if (state == SearchState.NOT_STARTED) {
            searchPosition = lastVisiblePos;
            if (up == null) {
                searchUp = true;
            } else {
                searchUp = up;
            }
            this.textSearch = searchText;
            interruptSearchFlag = false;
            Application.getWorkerHandler().post(searcher);
            return;
        }

        if (state == SearchState.FOUND || state == SearchState.NOT_FOUND) {
            // A changed query restarts at lastVisiblePos rather than continuing from the previous
            // hit.
            if (!searchText.equals(textSearch)) {
                log.e(" > > > > Search request changed!!!");
                searchPosition = lastVisiblePos;
            }

            if (up != null) {
                searchUp = up;
            }
            this.textSearch = searchText;
            interruptSearchFlag = false;
            Application.getWorkerHandler().post(searcher);
        }
    }

    /**
     * Debounces opening images. A call is accepted only if more than 500 ms have passed since the
     * last accepted one, as recorded in imgClickTime. elapsedRealtime does not jump when the wall
     * clock is changed. With the last accept at 10 000 ms, a call at 10 400 is refused, and a call
     * at 10 600 is accepted and becomes the new reference.
     */
    private boolean isImageOpenAvailable() {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - imgClickTime > 500L) {
            imgClickTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * Binds the message at position into its holder. Shared parts come first: the edited mark, the
     * long-click menu, hiding of removed or expired messages, debug ids, the signature warning and
     * the date header. A switch on the message type then fills the type-specific views, and quote
     * text and reactions are applied last. Listeners capture message and filePath from this bind,
     * so each rebind of a recycled holder installs new ones.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final SharedPreferences prefs = pref;
        // Debug setting that prints position, client id and server id on each row.
        final boolean showIdDebug = prefs.getBoolean(DebugFragment.CFG_DEBUG_SHOW_IDS, false);


        MessageType.getByCode(holder.getItemViewType());
        final ChatMessage message = (ChatMessage) data.get(position);
        // Captured by the click listeners below, which act on the path as it was at bind time. A
        // rebind after a download supplies the new path.
        final String filePath = message.getFilelocalPath();
        final String decryptedPreviewPath = message.getPreviewPath();

        final BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
        baseViewHolder.edit.setVisibility(message.isEdited() ? View.VISIBLE : View.GONE);

        // long click for all elements
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int adapterPosition = baseViewHolder.getAdapterPosition();
                if (adapterPosition != -1) {
                    selectedMsg = (ChatMessage) data.get(adapterPosition);
                    ChatService.getChatFragment().openContextMenu(selectedMsg);
                    Application.getContext().vibrate(45);
                }
                return true;
            }
        };

        baseViewHolder.itemView.setOnLongClickListener(longClickListener);


        // hide/show/unhide

        boolean showBottomPadding = false;
        // Only plain text rows get the vertical margins that setVisibility adds.
        if (message.getType() == MessageType.TEXT_IN || message.getType() == MessageType.TEXT_OUT) {
            showBottomPadding = true;
        }

        int lifeTime = message.getMsgLifetime();
        long readTime = message.getMsgReadTime();
        if (lifeTime > 0) {
            log.v("Msg %d lifeTime: %d readTime: %s", message.getServerId(), lifeTime, timerFormater.format(new Date(readTime)));
        }

        // A message is hidden when it is flagged removed, or when it has both a lifetime and a
        // read time and the current time is past readTime + lifetime * 1000. A message read at 1
        // 000 000 ms with a 60 s lifetime is hidden from 1 060 001 ms on, even if its removal
        // timer has not fired yet.
        if (message.isRemoved() || (!(lifeTime <= 0 || readTime <= 0) && System.currentTimeMillis() > readTime + (lifeTime * 1000L))) {
            baseViewHolder.setVisibility(false, showBottomPadding);
            log.v("Hide item  %d", message.getServerId());
        } else {
            baseViewHolder.setVisibility(true, showBottomPadding);
        }

        if (showIdDebug) {
            baseViewHolder.msgId.setVisibility(View.VISIBLE);
            baseViewHolder.msgId.setText("pos: " + position + "" + message.getId() + "" + message.getServerId());
        } else {
            baseViewHolder.msgId.setVisibility(View.GONE);
        }

        // Check wrong signature
        baseViewHolder.signError.setVisibility(View.VISIBLE);
        // The warning icon starts visible. For own messages, and for senders the contact list
        // knows, it is hidden when the signature checks out. Otherwise a click opens the
        // wrong-sign dialog, and known senders also get the not-delivered icon.
        if (ChatService.getInstance().getUserId() == message.getChatContactId()) {
            if (message.isSignCorrect()) {
                baseViewHolder.signError.setVisibility(View.GONE);
            } else {
                baseViewHolder.signError.setOnClickListener(showWrongSign);
            }
        } else if (contactListAdapter.getUser(message.getChatContactId()) != null) {
            boolean correctSign = message.isSignCorrect();
            if (!correctSign) {
                baseViewHolder.signError.setOnClickListener(showWrongSign);
                baseViewHolder.signError.setImageResource(R.drawable.ic_not_delivered);
            }
            if (correctSign) {
                baseViewHolder.signError.setVisibility(View.GONE);
            }
        }

        // A date header appears on the first row, and wherever this message falls on a later
        // calendar day than the previous row. Both times are cut to local midnight: a previous
        // message at 23:50 and this one at 00:10 the next day give different midnights, so the
        // header shows, while two messages on the same day share one header.
        Long time = null;
        if (position > 0) {
            ChatMessage m = (ChatMessage) data.get(position - 1);
            time = Long.valueOf(m.getTime());
        }

        Calendar calendar4 = Calendar.getInstance();
        calendar4.setTimeInMillis(message.getTime());
        calendar4.set(Calendar.HOUR_OF_DAY, 0);
        calendar4.set(Calendar.MINUTE, 0);
        calendar4.set(Calendar.SECOND, 0);
        calendar4.set(Calendar.MILLISECOND, 0);
        long indexTime = calendar4.getTimeInMillis();

        if (time != null) {
            Calendar calendar5 = Calendar.getInstance();
            calendar5.setTimeInMillis(time.longValue());
            calendar5.set(Calendar.HOUR_OF_DAY, 0);
            calendar5.set(Calendar.MINUTE, 0);
            calendar5.set(Calendar.SECOND, 0);
            calendar5.set(Calendar.MILLISECOND, 0);
            long time3 = calendar5.getTimeInMillis();

            if (time3 >= indexTime) {
                baseViewHolder.date.setVisibility(View.GONE);
            } else {
                baseViewHolder.date.setText(Utils.getDateString(indexTime).toUpperCase());
                baseViewHolder.date.setVisibility(View.VISIBLE);
            }
        } else {
            baseViewHolder.date.setText(Utils.getDateString(indexTime).toUpperCase());
            baseViewHolder.date.setVisibility(View.VISIBLE);
        }

        // The name shown in file rows, and the text the search highlight is applied to.
        String strForSearchEnd = "";

        switch (message.getType()) {
            case QUOTE_TEXT_IN:
            case TEXT_IN: {
                // Incoming text: sender label in chats, bubble shape, image attachments, time,
                // emoji sizing, italic quote lines and the search highlight.
                InTextMessageViewHolder holder1 = (InTextMessageViewHolder) holder;
                if (isChat) {
                    setChatUserName(holder1.userName, message);
                } else {
                    holder1.userName.setVisibility(View.GONE);
                }
                assignBackground(holder1.msgText, position, holder1.userName);
                attachImages(holder1.msgText, holder1.attachments, message, position);
                holder1.msgTime.setText(formatter.format(new Date(message.getTime())));
                setTextSize(holder1.msgText, Utils.emodjiOnly(message.getText()));
                Spannable spannable = formatText(message.getText());

                if (textSearch != null) {
                    // Both sides are lowercased, so the first match is found regardless of case,
                    // and it is highlighted over the query's length.
                    int pos = message.getText().toLowerCase().indexOf(textSearch.toLowerCase());
                    if (pos != -1) {
                        spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), pos, pos + textSearch.length(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                holder1.msgText.setMovementMethod(LinkHandler.getInstance());
                holder1.msgText.setText(spannable);
                final View.OnLongClickListener listener = longClickListener;
                // Raises LinkHandler's disableClick flag, then delegates to the shared long-click
                // handler.
                holder1.msgText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        LinkHandler.getInstance().disableClick = true;
                        return listener.onLongClick(view);
                    }
                });
            }
            break;

            case QUOTE_TEXT_OUT:
            case TEXT_OUT: {
                // Outgoing text: the same steps as incoming text plus the delivery state icon. The
                // not-delivered marker is hidden here unconditionally.
                OutTextMessageViewHolder holder1 = (OutTextMessageViewHolder) holder;
                holder1.notDelivered.setVisibility(View.GONE);
                assignBackground(holder1.msgText, position, null);
                attachImages(holder1.msgText, holder1.attachments, message, position);
                setDeliveryState(message.getState(), holder1.deliveryState);
                holder1.msgTime.setText(formatter.format(new Date(message.getTime())));
                setTextSize(holder1.msgText, Utils.emodjiOnly(message.getText()));
                Spannable spannable = formatText(message.getText());

                if (textSearch != null) {
                    int pos = message.getText().toLowerCase().indexOf(textSearch.toLowerCase());
                    if (pos != -1) {
                        spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), pos, pos + textSearch.length(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
                holder1.msgText.setMovementMethod(LinkHandler.getInstance());
                holder1.msgText.setText(spannable);
                final View.OnLongClickListener listener = longClickListener;
                holder1.msgText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        LinkHandler.getInstance().disableClick = true;
                        return listener.onLongClick(view);
                    }
                });
            }
            break;

            // The file state comes from the active downloader when there is one; otherwise it is
            // COMPLETED if a local path is stored, and NOT_STARTED if not. IN_PROGRESS, ERROR, and
            // COMPLETED without a stored path therefore only arise from a live downloader, whose
            // progress can then be read.
            case FILE_IN:
                try {
                    InFileMessageViewHolder inFileHolder = (InFileMessageViewHolder) holder;
                    if (isChat) {
                        setChatUserName(inFileHolder.userName, message);
                    } else {
                        inFileHolder.userName.setVisibility(View.GONE);
                    }
                    assignBackground(inFileHolder.fileBody, position, inFileHolder.userName);
                    inFileHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                    String json = message.getText().replace("", "");
                    JSONObject jsonObject = new JSONObject(json);
                    // The hint mentions the sender label set just above, so the label has to be
                    // filled first.
                    String hint = context.getString(R.string.fileFromUser, inFileHolder.userName.getText());
                    final FileInfo fileInfo = new FileInfo(jsonObject, hint);

                    LoadingState state = LoadingState.NOT_STARTED;
                    Integer loader = message.getLoader();
                    BaseLoader baseLoader = ChatService.getInstance().getFileDownloader(loader);
                    if (baseLoader != null) {
                        state = baseLoader.getState();
                    } else if (message.getFilelocalPath() != null) {
                        state = LoadingState.COMPLETED;
                    }

                    inFileHolder.fileBody.setOnLongClickListener(longClickListener);
                    switch (state) {
                        case NOT_STARTED:
                            inFileHolder.progress2.setVisibility(View.GONE);
                            inFileHolder.download.setImageResource(R.drawable.ic_download_file);
                            inFileHolder.download.setVisibility(View.VISIBLE);
                            inFileHolder.progress.setVisibility(View.GONE);

                            inFileHolder.msgText2.setVisibility(View.VISIBLE);
                            String sizeSuffix = Utils.readableFileSize(fileInfo.SIZE);
                            inFileHolder.msgText2.setText(sizeSuffix);
                            strForSearchEnd = fileInfo.NAME;
                            break;

                        case IN_PROGRESS:
                            inFileHolder.progress2.setVisibility(View.VISIBLE);
                            inFileHolder.msgText2.setVisibility(View.GONE);

                            inFileHolder.download.setVisibility(View.GONE);
                            inFileHolder.progress.setVisibility(View.VISIBLE);
                            updateProgress(baseLoader.getProgress(), inFileHolder.progress);
                            strForSearchEnd = fileInfo.NAME;
                            break;

                        case COMPLETED:
                            inFileHolder.progress2.setVisibility(View.GONE);
                            if (filePath != null) {
                                inFileHolder.fileBody.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        File file = new File(filePath);
                                        openFile(file, message);
                                    }
                                });
                                inFileHolder.download.setImageResource(R.drawable.ic_done);
                                inFileHolder.progress.setVisibility(View.GONE);
                                inFileHolder.download.setVisibility(View.VISIBLE);
                                inFileHolder.msgText2.setVisibility(View.VISIBLE);
                                String sizeSuffix2 = Utils.readableFileSize(fileInfo.SIZE);
                                inFileHolder.msgText2.setText(sizeSuffix2);
                            } else {
                                inFileHolder.download.setImageResource(R.drawable.ic_download_file);
                                inFileHolder.download.setVisibility(View.GONE);
                                inFileHolder.progress.setVisibility(View.VISIBLE);
                                updateProgress(baseLoader.getProgress(), inFileHolder.progress);
                            }
                            strForSearchEnd = fileInfo.NAME;
                            break;

                        case ERROR:
                            inFileHolder.progress2.setVisibility(View.GONE);
                            inFileHolder.download.setImageResource(R.drawable.ic_restart_uploader);
                            inFileHolder.download.setVisibility(View.VISIBLE);
                            inFileHolder.progress.setVisibility(View.GONE);
                            inFileHolder.msgText2.setVisibility(View.VISIBLE);
                            inFileHolder.msgText2.setText(R.string.fileLoadingError);
                            strForSearchEnd = fileInfo.NAME;
                            break;
                    }
                    inFileHolder.msgText.setText(strForSearchEnd);

                    if (textSearch != null) {
                        int pos = strForSearchEnd.toLowerCase().indexOf(textSearch.toLowerCase());
                        if (pos != -1) {
                            Spannable spannable = new SpannableString(strForSearchEnd);
                            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), pos, pos + textSearch.length(),
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            inFileHolder.msgText.setText(spannable);
                        }
                    }
                    // With no local file, a click starts a download unless one is already running:
                    // a new download id is set on the message and the row is rebound to show
                    // progress. When offline, a toast explains instead. With a local file, the
                    // click opens it.
                    inFileHolder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (filePath == null) {
                                if (ChatService.getInstance().getLoadingState(message) == LoadingState.IN_PROGRESS) {
                                    log.w("Loading of %s is already in progress", message.getType());
                                    return;
                                }
                                ChatService chatService = ChatService.getInstance();
                                if (chatService.isOnline()) {
                                    int loaderId = chatService.getCurrentDownloadeId();
                                    message.setLoaderId(loaderId);
                                    chatService.startFileLoading(fileInfo, inFileHolder.getAdapterPosition(), ChatListAdapter.this, message);
                                    notifyItemChanged(inFileHolder.getAdapterPosition());
                                } else {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }
                            } else {
                                openFile(new File(filePath), message);
                            }
                        }
                    });

                } catch (JSONException e3) {
                    e3.printStackTrace();
                }
                break;


            // Outgoing file, also used for encrypted outgoing video. The state rules are the same
            // as for incoming files. A tap on the body opens a stored content URI through openUri
            // and a file path through openFile.
            case FILE_OUT:
            case VIDEO_OUT_ENCR:
                try {
                    OutFileMessageViewHolder outFileHolder = (OutFileMessageViewHolder) holder;
                    outFileHolder.notDelivered.setVisibility(View.GONE);
                    setDeliveryState(message.getState(), outFileHolder.deliveryState);
                    assignBackground(outFileHolder.fileBody, position, null);
                    outFileHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                    String json = message.getText().replace("", "");
                    JSONObject jsonObject = new JSONObject(json);
                    String hint = context.getString(R.string.fileFromMyself);
                    final FileInfo fileInfo = new FileInfo(jsonObject, hint);
                    LoadingState state = LoadingState.NOT_STARTED;
                    Integer loader = message.getLoader();

                    BaseLoader baseLoader = ChatService.getInstance().getFileDownloader(loader);
                    if (baseLoader != null) {
                        state = baseLoader.getState();
                    } else if (filePath != null) {
                        state = LoadingState.COMPLETED;
                    }

                    outFileHolder.fileBody.setOnLongClickListener(longClickListener);

                    switch (state) {
                        case NOT_STARTED:
                            outFileHolder.progress2.setVisibility(View.GONE);
                            outFileHolder.download.setImageResource(R.drawable.ic_download_black);
                            outFileHolder.download.setVisibility(View.VISIBLE);
                            outFileHolder.progress.setVisibility(View.GONE);

                            String sizeSuffix = Utils.readableFileSize(fileInfo.SIZE);
                            outFileHolder.msgText2.setVisibility(View.VISIBLE);
                            outFileHolder.msgText2.setText(sizeSuffix);
                            strForSearchEnd = fileInfo.NAME;
                            break;

                        case IN_PROGRESS :
                            outFileHolder.msgText2.setVisibility(View.GONE);
                            outFileHolder.progress2.setVisibility(View.VISIBLE);
                            outFileHolder.download.setVisibility(View.GONE);
                            outFileHolder.progress.setVisibility(View.VISIBLE);
                            updateProgress(baseLoader.getProgress(), outFileHolder.progress);
                            strForSearchEnd = fileInfo.NAME;
                            break;
                        case COMPLETED:

                        if (filePath != null) {

                            outFileHolder.fileBody.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Paths that start with content are URIs from a content
                                    // provider rather than files on disk.
                                    if (filePath.startsWith("content")) {
                                        openUri(filePath);
                                    } else {
                                        File file = new File(filePath);
                                        openFile(file, message);
                                    }
                                }
                            });
                            outFileHolder.download.setImageResource(R.drawable.ic_file_completed_black);
                            outFileHolder.progress.setVisibility(View.GONE);
                            outFileHolder.progress2.setVisibility(View.GONE);
                            outFileHolder.download.setVisibility(View.VISIBLE);
                            String sizeSuffix2 = Utils.readableFileSize(fileInfo.SIZE);
                            outFileHolder.msgText2.setVisibility(View.VISIBLE);
                            outFileHolder.msgText2.setText(sizeSuffix2);
                        } else {
                            outFileHolder.progress2.setVisibility(View.GONE);
                            outFileHolder.download.setImageResource(R.drawable.ic_download_black);
                            outFileHolder.download.setVisibility(View.GONE);
                            outFileHolder.msgText2.setVisibility(View.GONE);
                            outFileHolder.progress.setVisibility(View.VISIBLE);
                            updateProgress(baseLoader.getProgress(), outFileHolder.progress);
                        }
                        strForSearchEnd = fileInfo.NAME;
                        break;
                        case ERROR:
                            outFileHolder.progress2.setVisibility(View.GONE);
                            outFileHolder.msgText2.setVisibility(View.VISIBLE);
                            outFileHolder.download.setImageResource(R.drawable.ic_restart_loader_black);
                            outFileHolder.download.setVisibility(View.VISIBLE);
                            outFileHolder.progress.setVisibility(View.GONE);
                            strForSearchEnd = fileInfo.NAME;
                            outFileHolder.msgText2.setText(R.string.fileLoadingError);
                            break;
                    }
                    outFileHolder.msgText.setText(strForSearchEnd);
                    if (textSearch != null) {
                        int pos = strForSearchEnd.toLowerCase().indexOf(textSearch.toLowerCase());
                        if (pos != -1) {
                            Spannable spannable = new SpannableString(strForSearchEnd);
                            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), pos, pos + textSearch.length(),
                                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            outFileHolder.msgText.setText(spannable);
                        }
                    }
                    outFileHolder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (filePath == null) {
                                if (ChatService.getInstance().getLoadingState(message) == LoadingState.IN_PROGRESS) {
                                    log.w("Loading of %s is already in progress", message.getType());
                                    return;
                                }

                                ChatService chatService = ChatService.getInstance();
                                if (chatService.isOnline()) {
                                    int loaderId = chatService.getCurrentDownloadeId();
                                    message.setLoaderId(loaderId);
                                    chatService.startFileLoading(fileInfo, outFileHolder.getAdapterPosition(), ChatListAdapter.this, message);
                                    notifyItemChanged(outFileHolder.getAdapterPosition());
                                } else {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }
                            } else {
                                openFile(new File(filePath), message);
                            }
                        }
                    });
                } catch (JSONException e4) {
                    e4.printStackTrace();
                }
                break;


            // Outgoing upload placeholder. Its state comes from the uploader registered under the
            // message's loader id. With no loader id the state is ERROR and there is no uploader;
            // a loader id is expected to have a registered uploader, because the lookup result is
            // dereferenced directly. IN_PROGRESS and COMPLETED show the uploader's progress and
            // file name.
            case FILE_UPLOADING: {
                final OutFileMessageViewHolder uplFileHolder = (OutFileMessageViewHolder) holder;
                setDeliveryState(message.getState(), uplFileHolder.deliveryState);
                uplFileHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                LoadingState state = LoadingState.ERROR;
                Uploader uploader = null;
                Integer loaderId = message.getLoader();
                if (loaderId != null) {
                    uploader = ChatService.getInstance().getUploader(loaderId);
                    state = uploader.getState();
                }
                assignBackground(uplFileHolder.fileBody, position, null);
                uplFileHolder.fileBody.setOnLongClickListener(longClickListener);
                switch (state) {
                    case IN_PROGRESS:
                        uplFileHolder.progress2.setVisibility(View.GONE);
                        uplFileHolder.download.setVisibility(View.INVISIBLE);
                        uplFileHolder.progress.setVisibility(View.VISIBLE);
                        updateProgress(uploader.getProgress(), uplFileHolder.progress);
                        strForSearchEnd = uploader.getFileName();
                        uplFileHolder.msgText2.setVisibility(View.GONE);
                        break;

                    case COMPLETED:
                        uplFileHolder.progress2.setVisibility(View.GONE);
                        uplFileHolder.download.setVisibility(View.GONE);
                        uplFileHolder.progress.setVisibility(View.VISIBLE);
                        uplFileHolder.msgText2.setVisibility(View.GONE);
                        updateProgress(uploader.getProgress(), uplFileHolder.progress);
                        strForSearchEnd = uploader.getFileName();
                        break;

                    case ERROR:
                        uplFileHolder.progress2.setVisibility(View.GONE);
                        uplFileHolder.download.setImageResource(R.drawable.ic_restart_loader_black);
                        uplFileHolder.download.setVisibility(View.VISIBLE);
                        uplFileHolder.progress.setVisibility(View.GONE);
                        uplFileHolder.msgText2.setVisibility(View.VISIBLE);
                        uplFileHolder.msgText2.setText(R.string.fileLoadingError);
                        uplFileHolder.msgText2.setOnLongClickListener(longClickListener);

                        // With no uploader, the name comes from the message: encrypted uploads
                        // store FileInfo JSON in the text, and plain ones store a path or URI
                        // whose last segment is shown.
                        if (uploader == null) {
                            if (message.isFileEncr()) {
                                try {
                                    String text = message.getText();
                                    FileInfo fileInfo = new FileInfo(text, null);
                                    strForSearchEnd = fileInfo.NAME;
                                }  catch (JSONException e) {
                                    log.e("Can't parse json", e);
                                }

                            } else {
                                String text = message.getText();
                                File f = new File(text);
                                strForSearchEnd = f.getName();
                            }
                        } else {
                            strForSearchEnd = uploader.getFileName();
                        }
                        final Uploader finalUploader = uploader;
                        // Retry handler. When offline, it shows a toast. Without an uploader, a
                        // new uploader id is set on the message and tagged on the row. An existing
                        // uploader is added to uploaders and run again on a new thread. Otherwise
                        // a new upload starts: encrypted files from the decrypted copy with parsed
                        // FileInfo, content URIs through the overload with the extra true flag,
                        // and other paths with tmpFileInfo.
                        uplFileHolder.download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                log.d("Click on retry upload file (msg clientId: %s)", message.getId());
                                ChatService chatService = ChatService.getInstance();
                                if (chatService.isOnline()) {
                                    if (finalUploader == null) {
                                        message.setLoaderId(chatService.getCurrentUploaderId());
                                        addLoader(message.getLoader(), uplFileHolder.getAdapterPosition());
                                    }
                                    if (finalUploader != null) {
                                        log.d("Uploader already exists (msg clientId: %s)", message.getId());
                                        uploaders.add(finalUploader);
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                finalUploader.upload();
                                            }
                                        }.start();
                                    } else {
                                        if (message.isFileEncr()) {
                                            try {
                                                FileInfo fileInfo = new FileInfo(message.getText(), null);
                                                chatService.startFileUploading(message.getDecrFilePath(), ChatListAdapter.this, message.getId(), message.getMeta(), fileInfo);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            String text = message.getText();
                                            if (text != null) {
                                                if (text.startsWith("content")) {
                                                    chatService.startFileUploading(
                                                            message.getText(),
                                                            ChatListAdapter.this,
                                                            message.getId(),
                                                            message.getMeta(),
                                                            null,
                                                            true);
                                                } else {
                                                    chatService.startFileUploading(
                                                            message.getText(),
                                                            ChatListAdapter.this,
                                                            message.getId(),
                                                            message.getMeta(),
                                                            message.tmpFileInfo);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    log.d("Can't upload file. No connection");
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }
                            }
                        });
                        break;
                }
                uplFileHolder.msgText.setText(strForSearchEnd);
                break;
            }


            // Incoming sticker. A message flagged with a sticker error shows the error view
            // without loading. Otherwise, a sticker found in the sticker database loads from its
            // local file with no fade. A sticker not found there loads from its URL behind the
            // loading view and fades in. A failure flags the message and records it in
            // notLoadedStickers for onConnectionRestored.
            case STICKER_IN: {
                final InStickerViewHolder inStickerViewHolder = (InStickerViewHolder) holder;
                if (isChat) {
                    setChatUserName(inStickerViewHolder.userName, message);
                } else {
                    inStickerViewHolder.userName.setVisibility(View.GONE);
                }
                inStickerViewHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                inStickerViewHolder.sticker.setOnLongClickListener(longClickListener);

                boolean tmp;
                final Object data;
                if (message.isStickerError()) {
                    data = null;
                    tmp = false;
                    setStickerState(StickerState.ERROR, inStickerViewHolder, tmp);
                } else {
                    StickerInfo stickerFromDb = stickerService.getStickerFromDb(message.getStickerInfo());
                    if (stickerFromDb != null) {
                        String localPath = stickerFromDb.getLocalPath();
                        data = new File(localPath);
                        tmp = false;
                    } else {
                        data = Uri.parse(message.getStickerInfo().getStickerUrl());
                        // The loading view appears without animation; the fade is saved for the
                        // sticker itself when it arrives.
                        setStickerState(StickerState.LOADING, inStickerViewHolder, false);
                        tmp = true;
                    }
                    final boolean useAnimation = tmp;

                    // Both callbacks post their view changes through handler and return false,
                    // which lets Glide go on to set the image or the failure drawable itself.
                    Glide.with(Application.getContext()).load(data).listener(new RequestListener() {
                        // RequestListener is used as a raw type, so this bridge casts the resource
                        // to Drawable and calls the typed overload below.
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    log.e("Can't load sticker (IN)", e);
                                    setStickerState(StickerState.ERROR, inStickerViewHolder, false);
                                    message.setStickerError(true);
                                    notLoadedStickers.add(message);
                                }
                            });
                            return false;
                        }

                        public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setStickerState(StickerState.READY, inStickerViewHolder, useAnimation);
                                    message.setStickerError(false);
                                }
                            });
                            return false;
                        }
                    }).into(((InStickerViewHolder) holder).sticker);
                }
                break;
            }


            // Outgoing sticker: the same loading rules as incoming stickers, plus the delivery
            // state icon.
            case STICKER_OUT: {
                final OutStickerViewHolder outStickerViewHolder = (OutStickerViewHolder) holder;
                outStickerViewHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                setDeliveryState(message.getState(), outStickerViewHolder.deliveryState);
                outStickerViewHolder.sticker.setOnLongClickListener(longClickListener);
                final boolean useAnimation;
                Object data;

                if (message.isStickerError()) {
                    useAnimation = false;
                    data = null;
                    setStickerState(StickerState.ERROR, outStickerViewHolder, false);
                } else {

                    StickerInfo localSticker = stickerService.getStickerFromDb(message.getStickerInfo());
                    if (localSticker != null) {
                        String localPath = localSticker.getLocalPath();
                        data = new File(localPath);
                        useAnimation = false;
                    } else {
                        data = Uri.parse(message.getStickerInfo().getStickerUrl());
                        setStickerState(StickerState.LOADING, outStickerViewHolder, false);
                        useAnimation = true;
                    }

                    Glide.with(Application.getContext()).load(data).listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            return onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    log.e("Can't load sticker (OUT)", e);
                                    setStickerState(StickerState.ERROR, outStickerViewHolder, false);
                                    message.setStickerError(true);
                                    notLoadedStickers.add(message);
                                }
                            });
                            return false;
                        }

                        public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setStickerState(StickerState.READY, outStickerViewHolder, useAnimation);
                                    message.setStickerError(false);
                                }
                            });
                            return false;
                        }

                    }).into(((OutStickerViewHolder) holder).sticker);
                }
                break;
            }

            // Incoming image, quoted or plain; both bind through InImageViewHolder, which
            // InQuoteImageViewHolder extends. File metadata comes from getFileInfoJson, and the
            // state rules match those of file rows. When automatic image loading is on, a row
            // still in NOT_STARTED triggers its own download click during bind.
            case QUOTE_IMAGE_IN:
            case IMAGE_IN:
                try {
                    boolean autoLoad = prefs.getBoolean(ChatService.CFG_IMAGE_AUTOLOAD, true);
                    InImageViewHolder inImgHolder = (InImageViewHolder) holder;
                    if (isChat) {
                        setChatUserName(inImgHolder.userName, message);
                    } else {
                        inImgHolder.userName.setVisibility(View.GONE);
                    }
                    inImgHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                    String json = message.getFileInfoJson();
                    JSONObject jsonObject = new JSONObject(json);
                    String hint = context.getString(R.string.fileFromUser, inImgHolder.userName.getText());
                    final FileInfo fileInfo = new FileInfo(jsonObject, hint);
                    LoadingState state = LoadingState.NOT_STARTED;
                    Integer loader = message.getLoader();
                    BaseLoader baseLoader = ChatService.getInstance().getFileDownloader(loader);
                    if (baseLoader != null) {
                        state = baseLoader.getState();
                    } else if (message.getFilelocalPath() != null) {
                        state = LoadingState.COMPLETED;
                    }
                    switch (state) {
                        case NOT_STARTED:
                            assignBackground(inImgHolder.fileBody, position, inImgHolder.userName);
                            setImageContainerDefaultSize(inImgHolder.image);
                            inImgHolder.download.setImageResource(R.drawable.ic_download_image);
                            inImgHolder.download.setVisibility(View.VISIBLE);
                            inImgHolder.progress.setVisibility(View.GONE);
                            inImgHolder.image.setVisibility(View.INVISIBLE);
                            break;

                        case IN_PROGRESS:
                            assignBackground(inImgHolder.fileBody, position, inImgHolder.userName);
                            setImageContainerDefaultSize(inImgHolder.image);
                            inImgHolder.download.setImageResource(R.drawable.ic_image_loading);
                            inImgHolder.download.setVisibility(View.VISIBLE);
                            inImgHolder.progress.setVisibility(View.VISIBLE);
                            inImgHolder.image.setVisibility(View.INVISIBLE);
                            inImgHolder.progress.setProgress(baseLoader.getProgress());
                            break;

                        case COMPLETED:
                            // A loaded image shapes the picture itself and drops the container's
                            // background. The other states shape the container around a
                            // placeholder.
                            assignBackground(inImgHolder.image, position, inImgHolder.userName);
                            inImgHolder.fileBody.setBackground(null);
                            inImgHolder.download.setVisibility(View.GONE);
                            inImgHolder.progress.setVisibility(View.GONE);
                            inImgHolder.image.setVisibility(View.VISIBLE);
                            // The preview is as wide as getImagePreviewWidth and as tall as the
                            // stored preview height, capped at three quarters of the width. With a
                            // width of 600 the cap is 450, so an 800 px preview is shown 450 tall
                            // and a 300 px one stays 300 tall.
                            if (decryptedPreviewPath != null) {
                                message.getImgPreviewWidth();
                                int height = message.getImgPreviewHeight();
                                int maxheight = (int) (getImagePreviewWidth() * 0.75f);
                                if (height > maxheight) {
                                    height = maxheight;
                                }
                                inImgHolder.image.setLayoutParams(new FrameLayout.LayoutParams(getImagePreviewWidth(), height));
                                inImgHolder.image.setOnLongClickListener(longClickListener);
                                FileInfo fileInfo1 = new FileInfo(message.getFileInfoJson(), decryptedPreviewPath);
                                // Encrypted images load through a FileInfo model pointing at the
                                // preview, and plain ones load straight from the preview path.
                                Glide.with(Application.getContext()).load(message.isFileEncr() ? (Object) fileInfo1 : (Object) decryptedPreviewPath).listener(new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        return onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                    }

                                    public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        // When this row is the last one and this adapter is the
                                        // one the chat fragment shows, the chat is scrolled after
                                        // the image arrives.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // getAdapterPosition() + 1 equals the size only for
                                                // the last row. A detached holder gives -1 + 1 = 0,
                                                // which matches only an empty list.
                                                int pos = inImgHolder.getAdapterPosition() + 1;
                                                if (pos == data.size()) {
                                                    ChatFragment fragment = ChatService.getChatFragment();
                                                    if (fragment != null && (fragment.getAdapter() == ChatListAdapter.this)) {
                                                        fragment.scrollChat();
                                                    }
                                                }
                                            }
                                        });
                                        return false;
                                    }
                                }).into(inImgHolder.image);
                                // Opens the photo screen. It passes the decoded source bitmap when
                                // the drawable is a RoundedDrawable, and null otherwise.
                                // isImageOpenAvailable drops repeat taps within 500 ms.
                                inImgHolder.image.setOnClickListener(v -> {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    if (!isImageOpenAvailable()) {
                                        return;
                                    }
                                    Bitmap bitmap;
                                    if (inImgHolder.image.getDrawable() instanceof RoundedDrawable) {
                                        bitmap = ((RoundedDrawable) inImgHolder.image.getDrawable()).getSourceBitmap();
                                    } else {
                                        bitmap = null;
                                    }
                                    activity.getPhotoFragment().setMessage(message, bitmap);
                                    activity.switchScreen(AppScreen.PHOTO);
                                });
                            } else {
                                assignBackground(inImgHolder.fileBody, position, inImgHolder.userName);
                                setImageContainerDefaultSize(inImgHolder.image);
                                inImgHolder.download.setImageResource(R.drawable.ic_image_failed_white);
                                inImgHolder.download.setVisibility(View.VISIBLE);
                                inImgHolder.download.setOnClickListener(null);
                                inImgHolder.progress.setVisibility(View.GONE);
                                inImgHolder.image.setVisibility(View.INVISIBLE);
                            }
                            break;

                        case ERROR:
                            assignBackground(inImgHolder.fileBody, position, inImgHolder.userName);
                            setImageContainerDefaultSize(inImgHolder.image);
                            inImgHolder.download.setImageResource(R.drawable.ic_restart_uploader);
                            inImgHolder.download.setVisibility(View.VISIBLE);
                            inImgHolder.progress.setVisibility(View.GONE);
                            inImgHolder.image.setVisibility(View.INVISIBLE);
                            break;
                    }
                    // This listener replaces any set above, including the null set in the failed
                    // branch. It downloads when there is no local file, and otherwise opens the
                    // photo screen the same way as a tap on the picture.
                    inImgHolder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ChatService.getInstance().getLoadingState(message) == LoadingState.IN_PROGRESS) {
                                log.w("Loading of %s is already in progress", message.getType());
                                return;
                            }

                            if (filePath == null) {
                                ChatService chatService = ChatService.getInstance();
                                if (chatService.isOnline()) {
                                    int loaderId = chatService.getCurrentDownloadeId();
                                    message.setLoaderId(loaderId);
                                    chatService.startFileLoading(fileInfo, inImgHolder.getAdapterPosition(), ChatListAdapter.this, message);
                                } else {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }
                            } else {
                                MainActivity activity = ChatService.getMainActivity();
                                if (activity == null) {
                                    return;
                                }
                                if (!isImageOpenAvailable()) {
                                    return;
                                }
                                Bitmap bitmap;
                                if (inImgHolder.image.getDrawable() instanceof RoundedDrawable) {
                                    bitmap = ((RoundedDrawable) inImgHolder.image.getDrawable()).getSourceBitmap();
                                } else {
                                    bitmap = null;
                                }
                                activity.getPhotoFragment().setMessage(message, bitmap);
                                activity.switchScreen(AppScreen.PHOTO);
                            }
                        }
                    });

                    // Auto-load runs the download click during bind, so a NOT_STARTED image starts
                    // loading as soon as its row is bound, provided the service is online.
                    if (autoLoad) {
                        if (state == LoadingState.NOT_STARTED) {
                            inImgHolder.download.callOnClick();
                        }
                    }

                } catch (JSONException e5) {
                    e5.printStackTrace();
                }
                break;


            // Outgoing image: the same flow as incoming images, with the delivery state and dark
            // icons. The COMPLETED fallback uses the captured filePath.
            case QUOTE_IMAGE_OUT:
            case IMAGE_OUT:
                try {
                    boolean autoLoad = prefs.getBoolean(ChatService.CFG_IMAGE_AUTOLOAD, true);
                    OutImageViewHolder outImgHolder = (OutImageViewHolder) holder;
                    setDeliveryState(message.getState(), outImgHolder.deliveryState);
                    outImgHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                    String json = message.getFileInfoJson();
                    JSONObject jsonObject = new JSONObject(json);
                    String hint = context.getString(R.string.fileFromMyself);
                    final FileInfo fileInfo = new FileInfo(jsonObject, hint);
                    LoadingState state = LoadingState.NOT_STARTED;
                    Integer loaderId = message.getLoader();
                    BaseLoader baseLoader = ChatService.getInstance().getFileDownloader(loaderId);
                    if (baseLoader != null) {
                        state = baseLoader.getState();
                    } else if (filePath != null) {
                        state = LoadingState.COMPLETED;
                    }
                    switch (state) {
                        case NOT_STARTED:
                            assignBackground(outImgHolder.fileBody, position, null);
                            setImageContainerDefaultSize(outImgHolder.image);
                            outImgHolder.download.setImageResource(R.drawable.ic_download_image_black);
                            outImgHolder.download.setVisibility(View.VISIBLE);
                            outImgHolder.progress.setVisibility(View.GONE);
                            outImgHolder.image.setVisibility(View.INVISIBLE);
                            break;

                        case IN_PROGRESS:
                            assignBackground(outImgHolder.fileBody, position, null);
                            setImageContainerDefaultSize(outImgHolder.image);
                            outImgHolder.download.setImageResource(R.drawable.ic_image_loading_black);
                            outImgHolder.download.setVisibility(View.VISIBLE);
                            outImgHolder.progress.setVisibility(View.VISIBLE);
                            outImgHolder.image.setVisibility(View.INVISIBLE);
                            outImgHolder.progress.setProgress(baseLoader.getProgress());
                            break;

                        case COMPLETED:
                            outImgHolder.fileBody.setBackground(null);
                            assignBackground(outImgHolder.image, position, null);
                            outImgHolder.download.setVisibility(View.GONE);
                            outImgHolder.progress.setVisibility(View.GONE);
                            outImgHolder.image.setVisibility(View.VISIBLE);
                            if (decryptedPreviewPath != null) {
                                message.getImgPreviewWidth();
                                int height = message.getImgPreviewHeight();
                                int maxheight = (int) (getImagePreviewWidth() * 0.75f);
                                if (height > maxheight) {
                                    height = maxheight;
                                }
                                outImgHolder.image.setLayoutParams(new FrameLayout.LayoutParams(getImagePreviewWidth(), height));
                                outImgHolder.image.setOnLongClickListener(longClickListener);
                                FileInfo fileInfo1 = new FileInfo(message.getFileInfoJson(), decryptedPreviewPath);
                                Glide.with(Application.getContext()).load(message.isFileEncr() ? (Object) fileInfo1 : (Object) decryptedPreviewPath).listener(new RequestListener() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        return onResourceReady((Drawable) resource, model, target, dataSource, isFirstResource);
                                    }

                                    public boolean onResourceReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                int pos = outImgHolder.getAdapterPosition() + 1;
                                                if (pos == data.size()) {
                                                    ChatFragment fragment = ChatService.getChatFragment();
                                                    if (fragment != null && (fragment.getAdapter() == ChatListAdapter.this)) {
                                                        fragment.scrollChat();
                                                    }
                                                }
                                            }
                                        });
                                        return false;
                                    }
                                }).into(outImgHolder.image);
                                outImgHolder.image.setOnClickListener(v -> {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    if (!isImageOpenAvailable()) {
                                        return;
                                    }
                                    Bitmap bitmap;
                                    if (outImgHolder.image.getDrawable() instanceof RoundedDrawable) {
                                        bitmap = ((RoundedDrawable) outImgHolder.image.getDrawable()).getSourceBitmap();
                                    } else {
                                        bitmap = null;
                                    }
                                    activity.getPhotoFragment().setMessage(message, bitmap);
                                    activity.switchScreen(AppScreen.PHOTO);
                                });
                            } else {
                                assignBackground(outImgHolder.fileBody, position, null);
                                setImageContainerDefaultSize(outImgHolder.image);
                                outImgHolder.download.setImageResource(R.drawable.ic_image_failed);
                                outImgHolder.download.setVisibility(View.VISIBLE);
                                outImgHolder.download.setOnClickListener(null);
                                outImgHolder.progress.setVisibility(View.GONE);
                                outImgHolder.image.setVisibility(View.INVISIBLE);
                            }
                            break;

                        case ERROR:
                            assignBackground(outImgHolder.fileBody, position, null);
                            setImageContainerDefaultSize(outImgHolder.image);
                            outImgHolder.download.setImageResource(R.drawable.ic_restart_loader_black);
                            outImgHolder.download.setVisibility(View.VISIBLE);
                            outImgHolder.progress.setVisibility(View.GONE);
                            outImgHolder.image.setVisibility(View.INVISIBLE);
                            break;
                    }
                    outImgHolder.download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ChatService.getInstance().getLoadingState(message) == LoadingState.IN_PROGRESS) {
                                log.w("Loading of %s is already in progress", message.getType());
                                return;
                            }

                            if (filePath == null) {
                                ChatService chatService = ChatService.getInstance();
                                if (chatService.isOnline()) {
                                    int loaderId = chatService.getCurrentDownloadeId();
                                    message.setLoaderId(loaderId);
                                    chatService.startFileLoading(fileInfo, outImgHolder.getAdapterPosition(), ChatListAdapter.this, message);
                                } else {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }
                            } else {
                                MainActivity activity = ChatService.getMainActivity();
                                if (activity == null) {
                                    return;
                                }
                                if (!isImageOpenAvailable()) {
                                    return;
                                }
                                Bitmap bitmap;
                                if (outImgHolder.image.getDrawable() instanceof RoundedDrawable) {
                                    bitmap = ((RoundedDrawable) outImgHolder.image.getDrawable()).getSourceBitmap();
                                } else {
                                    bitmap = null;
                                }
                                activity.getPhotoFragment().setMessage(message, bitmap);
                                activity.switchScreen(AppScreen.PHOTO);
                            }
                        }
                    });

                    if (autoLoad) {
                        if (state == LoadingState.NOT_STARTED) {
                            outImgHolder.download.callOnClick();
                        }
                    }

                } catch (JSONException e6) {
                    e6.printStackTrace();
                    break;
                }
                break;

            // Event row. The JSON type picks the icon: none for creation, the first participant's
            // avatar for joins and leaves, and a timer for lifetime changes. getEventText builds
            // the sentence.
            case EVENT_IN:
            case EVENT_OUT: {
                EventViewHolder eventViewHolder = (EventViewHolder) holder;

                try {
                    String text = message.getText();
                    JSONObject jsonObject = new JSONObject(text);
                    String type = jsonObject.optString("type");
                    int typeName = -1;
                    switch (type) {
                        case "created": typeName = 0; break;
                        case "participants_joined": typeName = 1; break;
                        case "participants_left": typeName = 2; break;
                        case "messages_lifetime_updated": typeName = 3; break;
                    }

                    switch (typeName) {

                        case 0:
                            eventViewHolder.icon.setVisibility(View.GONE);
                            break;
                        case 1:
                        case 2:
                            JSONArray jsonArray = jsonObject.getJSONArray("participant_ids");
                            // Only the first participant id supplies the avatar. Without a known
                            // avatar, a gray circle is drawn with the first letter of the own
                            // nickname, the contact's nick, or User-<id>.
                            int id = jsonArray.getInt(0);
                            CircleAvatar icon = contactListAdapter.getIconByUserId(id);

                            String displayName;
                            if (icon == null) {
                                if (id == ChatService.getInstance().getUserId()) {
                                    displayName = ChatService.getInstance().getMyNickname();
                                } else {
                                    if (contactListAdapter.getUser(id) != null) {
                                        displayName = contactListAdapter.getUser(id).getNick();
                                    } else {
                                        displayName = "User-" + id;
                                    }
                                }
                                displayName = displayName.substring(0, 1);
                                icon = new CircleAvatar(Color.GRAY, displayName, false, 20);
                            }
                            int color = icon.getColor();
                            String name = icon.getText();
                            // The contact's avatar is copied into a new size-20 CircleAvatar
                            // rather than reused.
                            CircleAvatar avatar =  new CircleAvatar(color, name, false, 20);
                            eventViewHolder.icon.setImageDrawable(avatar);
                            eventViewHolder.icon.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            eventViewHolder.icon.setVisibility(View.VISIBLE);
                            eventViewHolder.icon.setImageResource(R.drawable.ic_timer);
                            break;
                    }
                    String eventText = getEventText(message, jsonObject);
                    eventViewHolder.msgText.setText(eventText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            // Outgoing voice message. Sets the bubble, the delivery state and a speed chip tinted
            // with the contact color, then the waveform from the meta's volume peaks and the play,
            // download or retry controls for the loading state. A NOT_STARTED voice message starts
            // downloading during bind when online.
            case VOICE_OUT: {
                final ChatService chatService = ChatService.getInstance();
                final OutVoiceMessageViewHolder outVoiceHolder  = (OutVoiceMessageViewHolder) holder;
                outVoiceHolder.notDelivered.setVisibility(View.GONE);
                setDeliveryState(message.getState(), outVoiceHolder.deliveryState);
                assignBackground(outVoiceHolder.fileBody, position, null);
                outVoiceHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                outVoiceHolder.speed.setVisibility(voiceSpeedVisibility);
                outVoiceHolder.speed.setText(getVoiceSpeedString(message.getId()));
                outVoiceHolder.speed.setBackgroundTintList(ColorStateList.valueOf( getColor(holder.itemView)));
                outVoiceHolder.speed.setOnClickListener(view -> {
                    switchVoiceSpeed(outVoiceHolder.speed, message.getId());
                });

                try {
                    String text = message.getText().replace("", "");
                    JSONObject jsonObject = new JSONObject(text);
                    String hint = context.getString(R.string.fileFromMyself);
                    final FileInfo fileInfo = new FileInfo(jsonObject, hint);
                    JSONObject meta = message.getMeta();
                    int duration = meta.optInt("duration");
                    JSONArray volumes = meta.optJSONArray("volume_peaks");
                    // A 65-byte waveform: the meta peaks go through Utils.normalizePeakData with
                    // that length, and any bytes beyond the returned list stay zero.
                    final byte[] data = new byte[65];
                    List<Integer> peaks = new LinkedList<>();
                    for (int i = 0; i < volumes.length(); i++) {
                        Integer val = volumes.getInt(i);
                        peaks.add(val);
                    }
                    peaks = Utils.normalizePeakData(peaks, data.length);
                    for (int i = 0; i < peaks.size(); i++) {
                        data[i] = peaks.get(i).byteValue();
                    }
                    outVoiceHolder.voiceTime.setText(Utils.secToFormatedString(duration));
                    // Unlike file rows, the state here comes from ChatService.getLoadingState. The
                    // loader looked up next supplies progress for IN_PROGRESS and for COMPLETED
                    // without a path.
                    LoadingState state = ChatService.getInstance().getLoadingState(message);
                    final BaseLoader baseLoader = ChatService.getInstance().getFileDownloader(message.getLoader());
                    // The body's click is set only for a completed file, so the listener left by a
                    // previous bind is removed first.
                    outVoiceHolder.fileBody.setOnClickListener(null);
                    outVoiceHolder.playButton.setOnClickListener(null);
                    outVoiceHolder.fileBody.setOnLongClickListener(longClickListener);
                    outVoiceHolder.wave.setOnLongClickListener(longClickListener);
                    switch (state) {
                        case NOT_STARTED:
                            outVoiceHolder.progress2.setVisibility(View.GONE);
                            chatService.assignButtonIcon(outVoiceHolder.playButton, message);
                            outVoiceHolder.playButton.setVisibility(View.VISIBLE);
                            outVoiceHolder.progress.setVisibility(View.GONE);
                            Utils.readableFileSize(fileInfo.SIZE);
                            // noPeaksData draws a flat waveform until the file is available.
                            outVoiceHolder.wave.setScaledData(noPeaksData);

                            ChatService loadingService = ChatService.getInstance();
                            if (loadingService.isOnline()) {
                                int loaderId = loadingService.getCurrentDownloadeId();
                                message.setLoaderId(loaderId);
                                loadingService.startFileLoading(fileInfo, outVoiceHolder.getAdapterPosition(), this, message);
                            }

                            break;

                        case IN_PROGRESS:
                            outVoiceHolder.progress2.setVisibility(View.VISIBLE);
                            outVoiceHolder.playButton.setVisibility(View.GONE);
                            outVoiceHolder.progress.setVisibility(View.VISIBLE);
                            outVoiceHolder.wave.setVisibility(View.GONE);
                            updateProgress(baseLoader.getProgress(), outVoiceHolder.progress);
                            break;

                        case COMPLETED:
                            if (filePath != null) {
                                outVoiceHolder.fileBody.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        ChatService.getInstance()
                                                .playVoice(
                                                        message,
                                                        ChatListAdapter.this,
                                                        outVoiceHolder.getAdapterPosition(),
                                                        getVoiceSpeed(message.getId()));
                                    }
                                });
                                chatService.assignButtonIcon(outVoiceHolder.playButton, message, outVoiceHolder.voiceTime, outVoiceHolder.wave);
                                outVoiceHolder.progress.setVisibility(View.GONE);
                                outVoiceHolder.progress2.setVisibility(View.GONE);
                                outVoiceHolder.playButton.setVisibility(View.VISIBLE);
                                outVoiceHolder.wave.setVisibility(View.VISIBLE);
                                outVoiceHolder.wave.setScaledData(data);
                                // Seeks only when the user drags; changes not made by the user are
                                // ignored. The lambda returns Unit.INSTANCE because the waveform
                                // view takes a Kotlin function.
                                outVoiceHolder.wave.setOnProgressChanged(((progress, byUser) -> {
                                    if (byUser) {
                                        ChatService.getInstance().seekTo(message, progress, outVoiceHolder.voiceTime);
                                    }
                                    return Unit.INSTANCE;
                                }));


                            } else {
                                outVoiceHolder.progress2.setVisibility(View.GONE);
                                chatService.assignButtonIcon(outVoiceHolder.playButton, message);
                                outVoiceHolder.playButton.setVisibility(View.GONE);
                                outVoiceHolder.progress.setVisibility(View.VISIBLE);
                                updateProgress(baseLoader.getProgress(), outVoiceHolder.progress);
                            }
                            break;

                        case ERROR:
                            outVoiceHolder.progress2.setVisibility(View.GONE);
                            outVoiceHolder.playButton.setImageResource(R.drawable.ic_restart_loader_black);
                            outVoiceHolder.playButton.setVisibility(View.VISIBLE);
                            outVoiceHolder.progress.setVisibility(View.GONE);
                            outVoiceHolder.wave.setVisibility(View.VISIBLE);
                            outVoiceHolder.wave.setScaledData(noPeaksData);
                            break;
                    }

                    // Play button. Without a local file it starts a download unless one is
                    // running, or shows a toast when offline. With a file, it plays the message at
                    // its speed from voiceSpeed.
                    outVoiceHolder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LoadingState loadingState = ChatService.getInstance().getLoadingState(message);
                            if (filePath == null) {
                                if (loadingState == LoadingState.IN_PROGRESS) {
                                    log.w("Loading of %s is already in progress", message.getType());
                                    return;
                                }

                                ChatService chatService = ChatService.getInstance();
                                if (chatService.isOnline()) {
                                    int loaderId = chatService.getCurrentDownloadeId();
                                    message.setLoaderId(loaderId);
                                    chatService.startFileLoading(fileInfo, outVoiceHolder.getAdapterPosition(), ChatListAdapter.this, message);
                                } else {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }

                            } else {
                                ChatService.getInstance()
                                        .playVoice(message,
                                                ChatListAdapter.this,
                                                outVoiceHolder.getAdapterPosition(),
                                                getVoiceSpeed(message.getId()));
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;


            // Incoming voice message: the same flow as outgoing, with the sender label in chats.
            // The speed text is colored with the sender's or contact's color instead of getting a
            // tinted background.
            case VOICE_IN : {
                final InVoiceMessageViewHolder inVoiceHolder = (InVoiceMessageViewHolder) holder;
                if (isChat) {
                    setChatUserName(inVoiceHolder.userName, message);
                } else {
                    inVoiceHolder.userName.setVisibility(View.GONE);
                }

                assignBackground(inVoiceHolder.fileBody, position, inVoiceHolder.userName);
                inVoiceHolder.msgTime.setText(formatter.format(new Date(message.getTime())));
                try {
                    String json = message.getText().replace("", "");
                    JSONObject jsonObject = new JSONObject(json);
                    String hint = context.getString(R.string.fileFromMyself);
                    final FileInfo fileInfo = new FileInfo(jsonObject, hint);
                    JSONObject meta = message.getMeta();
                    int duration = meta.optInt("duration");
                    JSONArray volumes = meta.optJSONArray("volume_peaks");
                    final byte[] data = new byte[65];
                    List<Integer> peaks = new LinkedList<>();
                    for (int i = 0; i < volumes.length(); i++) {
                        Integer val = volumes.getInt(i);
                        peaks.add(val);
                    }
                    peaks = Utils.normalizePeakData(peaks, data.length);
                    for (int i = 0; i < peaks.size(); i++) {
                        data[i] = peaks.get(i).byteValue();
                    }
                    inVoiceHolder.voiceTime.setText(Utils.secToFormatedString(duration));
                    LoadingState state = ChatService.getInstance().getLoadingState(message);
                    final BaseLoader baseLoader = ChatService.getInstance().getFileDownloader(message.getLoader());
                    inVoiceHolder.fileBody.setOnClickListener(null);
                    inVoiceHolder.playButton.setOnClickListener(null);
                    inVoiceHolder.fileBody.setOnLongClickListener(longClickListener);

                    inVoiceHolder.speed.setVisibility(voiceSpeedVisibility);
                    inVoiceHolder.speed.setText(getVoiceSpeedString(message.getId()));
                    if (isChat) {
                        int color3 = getChatColor(message.getChatContactId(), holder.itemView);
                        inVoiceHolder.speed.setTextColor(ColorStateList.valueOf(color3));
                    } else {
                        int color = getColor(holder.itemView);
                        inVoiceHolder.speed.setTextColor(ColorStateList.valueOf(color));
                    }
                    inVoiceHolder.speed.setOnClickListener(view -> {
                        switchVoiceSpeed(inVoiceHolder.speed, message.getId());
                    });

                    switch (state) {
                        case NOT_STARTED:
                            inVoiceHolder.progress2.setVisibility(View.GONE);
                            ChatService.getInstance().assignButtonIcon(inVoiceHolder.playButton, message);
                            inVoiceHolder.playButton.setVisibility(View.VISIBLE);
                            inVoiceHolder.progress.setVisibility(View.GONE);
                            inVoiceHolder.wave.setVisibility(View.VISIBLE);
                            inVoiceHolder.wave.setScaledData(noPeaksData);

                            // Incoming voice also starts downloading during bind when online,
                            // without waiting for a tap.
                            ChatService chatService = ChatService.getInstance();
                            if (chatService.isOnline()) {
                                int loaderId = chatService.getCurrentDownloadeId();
                                message.setLoaderId(loaderId);
                                log.d("Let's load voice message (srvId: %s fileId: %s). LoaderId = %s", message.getServerId(), fileInfo.ID, loaderId);
                                chatService.startFileLoading(fileInfo, inVoiceHolder.getAdapterPosition(), this, message);
                            }
                            break;

                        case IN_PROGRESS:
                            inVoiceHolder.wave.setVisibility(View.GONE);
                            inVoiceHolder.progress2.setVisibility(View.VISIBLE);
                            inVoiceHolder.playButton.setVisibility(View.GONE);
                            inVoiceHolder.progress.setVisibility(View.VISIBLE);

                            updateProgress(baseLoader.getProgress(), inVoiceHolder.progress);
                            break;

                        case COMPLETED:
                            inVoiceHolder.progress2.setVisibility(View.GONE);
                            if (filePath != null) {
                                inVoiceHolder.fileBody.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        ChatService chatService1 = ChatService.getInstance();
                                        chatService1
                                                .playVoice(message,
                                                        ChatListAdapter.this,
                                                        inVoiceHolder.getAdapterPosition(),
                                                        getVoiceSpeed(message.getId()));
                                    }
                                });

                                ChatService.getInstance()
                                        .assignButtonIcon(inVoiceHolder.playButton, message, inVoiceHolder.voiceTime, inVoiceHolder.wave);
                                inVoiceHolder.progress.setVisibility(View.GONE);
                                inVoiceHolder.playButton.setVisibility(View.VISIBLE);
                                inVoiceHolder.wave.setScaledData(data);

                                inVoiceHolder.wave.setOnProgressChanged(((progress, byUser) -> {
                                    if (byUser) {
                                        ChatService.getInstance().seekTo(message, progress, inVoiceHolder.voiceTime);
                                    }
                                    return Unit.INSTANCE;
                                }));
                            } else {
                                ChatService.getInstance().assignButtonIcon(inVoiceHolder.playButton, message);
                                inVoiceHolder.playButton.setVisibility(View.GONE);
                                inVoiceHolder.progress.setVisibility(View.VISIBLE);
                                updateProgress(baseLoader.getProgress(), inVoiceHolder.progress);
                            }
                            inVoiceHolder.wave.setVisibility(View.VISIBLE);
                            break;

                        case ERROR:
                            inVoiceHolder.progress2.setVisibility(View.GONE);
                            inVoiceHolder.playButton.setImageResource(R.drawable.ic_restart_uploader);
                            inVoiceHolder.playButton.setVisibility(View.VISIBLE);
                            inVoiceHolder.progress.setVisibility(View.GONE);
                            inVoiceHolder.wave.setVisibility(View.VISIBLE);
                            inVoiceHolder.wave.setScaledData(noPeaksData);
                            break;
                    }

                    inVoiceHolder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (filePath == null) {
                                ChatService chatService = ChatService.getInstance();
                                if (chatService.getLoadingState(message) == LoadingState.IN_PROGRESS) {
                                    log.w("Loading of %s is already in progress", message.getType());
                                    return;
                                }

                                ChatService chatService1 = ChatService.getInstance();
                                if (chatService1.isOnline()) {
                                    int loaderId = chatService1.getCurrentDownloadeId();
                                    message.setLoaderId(loaderId);
                                    chatService1.startFileLoading(fileInfo, inVoiceHolder.getAdapterPosition(), ChatListAdapter.this, message);
                                } else {
                                    MainActivity activity = ChatService.getMainActivity();
                                    if (activity != null) {
                                        Toasty.error(activity, R.string.fileNotConnected).show();
                                    }
                                }

                            } else {
                                ChatService.getInstance()
                                        .playVoice(message,
                                                ChatListAdapter.this,
                                                inVoiceHolder.getAdapterPosition(),
                                                getVoiceSpeed(message.getId()));
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // An image quote shows its text, quote lines included, under the quoted picture.
        if (holder instanceof InQuoteImageViewHolder) {
            ((InQuoteImageViewHolder) holder).msgText.setText(formatText(message.getText()));
        } else if (holder instanceof OutQuoteImageViewHolder) {
            ((OutQuoteImageViewHolder) holder).msgText.setText(formatText(message.getText()));
        }

        // Only layouts that include the reactions view bind it. Each reacting user's color comes
        // from their chat color, a tap passes the emoji to ChatService.toggleMessageReaction, and
        // a long press opens the same context menu as the row.
        if (baseViewHolder.reactions != null) {
            baseViewHolder.reactions.bind(message, ChatService.getInstance().getUserId(), message.fromMe(),
                    userId -> getChatColor(userId, baseViewHolder.itemView), new MessageReactionsView.Listener() {
                        @Override
                        public void onReactionClick(String emoji) {
                            ChatService.getInstance().toggleMessageReaction(message, emoji);
                        }

                        @Override
                        public void onReactionLongClick(String emoji, List<MessageReaction> reactions) {
                            longClickListener.onLongClick(baseViewHolder.itemView);
                        }
                    });
        }
    }

    /**
     * Italicizes quote lines: each span runs from a >> marker to the next newline or to the end of
     * the text. For "hi\n>>quoted\nok", only ">>quoted" is italic. A marker in the middle of a
     * line also starts a span there.
     */
    private Spannable formatText(String text) {
        Spannable result = new SpannableString(text);

        int pos = 0;
        while (pos < text.length()) {
            int tagStart = text.indexOf(">>", pos);
            if (tagStart == -1) {
                break;
            }
            int tagEnd = text.indexOf('\n', tagStart);
            if (tagEnd == -1) {
                tagEnd = text.length();
            }
            result.setSpan(new StyleSpan(Typeface.ITALIC), tagStart, tagEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            pos = tagEnd;
        }
        return result;
    }

    /**
     * Joins participant names for event sentences. One id gives its name, and two use the
     * chatTwoUsers template. Three or more give a comma list with the andString word before the
     * last name: names A, B and C become "A, B, and C" when that word is "and". An empty list
     * yields an empty string.
     */
    private String getUsernamesText(List<Integer> ids) {
        String text = "";
        if (ids.size() == 1) {
            String user = contactListAdapter.getUserName(ids.get(0));
            text = user;
        } else if (ids.size() == 2) {
            String user1 = contactListAdapter.getUserName(ids.get(0));
            String user2 = contactListAdapter.getUserName(ids.get(1));
            text = context.getString(R.string.chatTwoUsers, user1, user2);
        } else {
            int strId = R.string.andString;
            String separator = context.getString(strId);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ids.size(); i++) {
                boolean isLast = i == ids.size() - 1;
                String user = contactListAdapter.getUserName(ids.get(i));
                if (isLast) {
                    sb.append(separator);
                    sb.append(' ');
                    sb.append(user);
                } else {
                    sb.append(user);
                    sb.append(", ");
                }
            }
            text = sb.toString();
        }

        return text;
    }

    /**
     * Builds the sentence for an event message from its JSON type, naming the actor by the chat
     * contact id. Creation and membership events change wording depending on whether the event is
     * the user's own. Lifetime changes name the actor only in chats. An unknown type returns the
     * raw message text.
     */
    public String getEventText (ChatMessage msg, JSONObject json) {

        Context context =  Application.getContext();
        String body = msg.getText();
        boolean fromMe = msg.fromMe();
        String user = contactListAdapter.getUserName(msg.getChatContactId());
        String type = json.optString("type");
        switch (type) {
            case "created":
                body = fromMe ? context.getString(R.string.chatCreated) : context.getString(R.string.chatCreatedByOther,
                        user);
                break;

            case "participants_joined": {
                JSONArray participantIds = json.optJSONArray("participant_ids");
                List<Integer> ids = Utils.jsonToIntList(participantIds);
                body = fromMe ? context.getString(R.string.addedToChatByYou, getUsernamesText(ids)) : context.getString(R.string.addedToChatByOther,
                        getUsernamesText(ids),
                        user);
                break;
            }

            case "participants_left": {
                JSONArray participantIds = json.optJSONArray("participant_ids");
                List<Integer> ids = Utils.jsonToIntList(participantIds);
                body = fromMe ? context.getString(R.string.removedFromChatByYou, getUsernamesText(ids)) : context.getString(R.string.removedFromChatByOther,
                        getUsernamesText(ids),
                        user);
                break;
            }

            case "messages_lifetime_updated": {
                int timer = 0;
                // A null or absent lifetime counts as 0, which reads as the timer being turned
                // off.
                if (!json.isNull("messages_lifetime")) {
                    timer = json.optInt("messages_lifetime");
                }

                if (isChat) {
                    if (fromMe) {
                        if (timer == 0) {
                            body = context.getString(R.string.timerOffByMe);
                        } else {
                            String timerName = getIntervalName(timer);
                            body = context.getString(R.string.timerOnByMe, timerName);
                        }
                    } else {
                        if (timer == 0) {
                            body = context.getString(R.string.timerOffByOther, user);
                        } else {
                            String timerName = getIntervalName(timer);
                            body = context.getString(R.string.timerOnByOther, user, timerName);
                        }
                    }
                } else {
                    if (timer == 0) {
                        body = context.getString(R.string.timerOff);
                    } else {
                        String timerName = getIntervalName(timer);
                        body = context.getString(R.string.timerOn, timerName);
                    }
                }
                break;
            }
        }
        return body;
    }





    /**
     * Playback speed in percent: 100 for a null id or for a message whose speed was never changed.
     */
    private int getVoiceSpeed(Long id) {
        if (id == null) {
            return 100;
        }
        Integer speed = (Integer) voiceSpeed.get(id);
        if (speed == null) {
            speed = 100;
        }
        return speed;
    }

    /**
     * Label for the speed chip, built from the stored percent divided by 100. Returns an empty
     * string for a null id.
     */
    private String getVoiceSpeedString(Long id) {
        if (id == null) {
            return "";
        }
        Integer speed = (Integer) voiceSpeed.get(id);
        if (speed == null) {
            speed = 100;
        }
        return String.format(Locale.US, "", speed.intValue() / 100.0f);
    }

    /**
     * Steps the speed from 100 to 125, 150, 175, 200 and back to 100, stores it, updates the label
     * and passes it to ChatService.setVoiceSpeed. A stored value outside these five is kept as it
     * is.
     */
    private void switchVoiceSpeed(TextView speedTv, Long msgId) {
        if (msgId == null) {
            log.w("Can't set voice message speed. MsgId is null");
            return;
        }
        Integer val = (Integer) voiceSpeed.get(msgId);
        if (val == null) {
            val = 100;
        }

        switch (val) {
            case 100:
                val = 125;
                break;
            case 125:
                val = 150;
                break;
            case 150:
                val = 175;
                break;
            case 175:
                val = 200;
                break;
            case 200:
                val = 100;
                break;
        }
        voiceSpeed.put(msgId, val);
        String valStr = String.format(Locale.US, "", val.intValue() / 100.0f);
        speedTv.setText(valStr);
        log.d("Set speed of voice message (%d) to %d", msgId, val);
        ChatService.getInstance().setVoiceSpeed(val, msgId);

    }

    /**
     * Label for a lifetime in seconds. The R.array.timers entries are parsed once into strings and
     * timerValues; each entry is a label and a number of seconds separated by a semicolon. An
     * exact match returns that label; any other value returns the text from
     * Utils.getLifeTimeString.
     */
    private String getIntervalName(int seconds) {
        String readable = Utils.getLifeTimeString(seconds, Application.getContext());
        if (timerValues == null) {
            String[] timers = Application.getContext().getResources().getStringArray(R.array.timers);
            strings = new String[timers.length];
            timerValues = new int[timers.length];
            for (int i = 0; i < timers.length; i++) {
                String str = timers[i];
                String[] spl = str.split("\\;");
                strings[i] = spl[0];
                timerValues[i] = Integer.parseInt(spl[1]);
            }
        }

        for (int i = 0; i < timerValues.length; i++) {
            int val = timerValues[i];
            if (val == seconds) {
                return strings[i];
            }
        }
        return readable;
    }

    /**
     * Shows image attachments under a text bubble when internet image autoload is on. Unloaded
     * attachments are handed to attachmentManager, and the row gets a downloader id when it
     * accepts them. At most five are shown: rows of two squares, each half the preview width, plus
     * an odd last image at full width. That last image's height is capped at three quarters of the
     * width.
     */
    private void attachImages(TextView msgText, LinearLayout pics, ChatMessage message, int position) {
        boolean autoLoad = pref.getBoolean(ChatService.CFG_IMAGE_INTERNET_AUTOLOAD, true);
        if (!autoLoad) {
            return;
        }

        if (message.hasAttachments()) {
            ViewGroup.LayoutParams params = msgText.getLayoutParams(); // Fit text width to image width
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            msgText.setLayoutParams(params);

            pics.setVisibility(View.VISIBLE);

            if (message.fromMe()) {
                pics.setGravity(Gravity.RIGHT);
            } else {
                pics.setGravity(Gravity.LEFT);
            }

            List<Attachment> attachments = message.getAttachments(true);
            if (message.getUnloadedAttachments().size() > 0) {
                if (attachmentManager.loadAttachments(message)) {
                    int downloaderId = ChatService.getInstance().getCurrentDownloadeId(true);
                    message.setLoaderId(downloaderId);
                    addLoader(downloaderId, position);
                }
            }
            if (attachments != null) {
                int padding = (int) res.getDimension(R.dimen.imageMargin);
                // Old views are removed first, since the holder may have shown another message's
                // attachments.
                pics.removeAllViews();
                // With 5 attachments, rows = 5 / 2 = 2, and 5 > 4 sets isOddNumber to 1; with 4,
                // rows is 2 and there is no odd image; with 1, rows is 0 and only the wide image
                // is shown.
                int attachmentsNum = attachments.size() > 5 ? 5 : attachments.size();
                int rows = attachmentsNum / 2;

                int isOddNumber = attachmentsNum > rows * 2 ? 1 : 0;
                int width = getImagePreviewWidth();
                int singlePicSize = width / 2;
                int iter = 0;
                for (int i = 0; i < rows; i++) {
                    LinearLayout item = new LinearLayout(context);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width, singlePicSize);
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setLayoutParams(params1);

                    // iter walks the attachment list across rows: each row takes two entries, and
                    // the odd image uses the next index after them.
                    final Attachment att1 = (Attachment) attachments.get(iter++);
                    ImageView img1 = new ImageView(context);
                    img1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openUrl(att1.getRemotePath());
                        }
                    });
                    img1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(Application.getContext()).load(att1.getLocalPath()).into(img1);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(singlePicSize, singlePicSize);
                    // The left square keeps a gap on its right and both squares have a top gap, so
                    // a pair sits padding apart.
                    params2.setMargins(0, padding, padding, 0);
                    img1.setLayoutParams(params2);
                    item.addView(img1);

                    final Attachment att2 = (Attachment) attachments.get(iter++);
                    ImageView img2 = new ImageView(context);
                    img2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openUrl(att2.getRemotePath());
                        }
                    });
                    img2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    Glide.with(Application.getContext()).load(att2.getLocalPath()).into(img2);

                    params2 = new LinearLayout.LayoutParams(singlePicSize, singlePicSize);
                    params2.setMargins(0, padding, 0, 0);
                    img2.setLayoutParams(params2);
                    item.addView(img2);

                    pics.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (isOddNumber != 0) {
                    final Attachment att3 = attachments.get(iter);
                    ImageView img3 = new ImageView(context);

                    int imgHeight = att3.getHeight();

                    img3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // With a preview width of 600, an attachment 1000 px tall is shown 450 px
                    // tall; any height up to 450 is used as stored.
                    if (imgHeight > (int) (getImagePreviewWidth() * 0.75f)) {
                        imgHeight = (int) (getImagePreviewWidth() * 0.75f);
                    }
                    img3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.openUrl(att3.getRemotePath());
                        }
                    });
                    LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(width, imgHeight);
                    params3.setMargins(0, padding, 0, padding);
                    img3.setLayoutParams(params3);
                    Glide.with(Application.getContext()).load(att3.getLocalPath()).into(img3);
                    pics.addView(img3);
                }
            }
        } else {
            pics.setVisibility(View.GONE);
        }

    }

    /**
     * Draws the delivery state icon on a light gray circle, creating an oval GradientDrawable when
     * the view has no background; a background of any other drawable type fails the cast. The
     * circle is reset to gray on each bind, and READ recolors it with the contact color.
     */
    private void setDeliveryState(MessageState state, ImageView deliveryState) {
        GradientDrawable drawable = (GradientDrawable) deliveryState.getBackground();
        if (drawable == null) {
            drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            deliveryState.setBackground(drawable);
        }
        drawable.setColor(0xFFEAE8E9);
        switch ( state) {
            case UNSENT: {
                int res = R.drawable.ic_unsend_msg;
                deliveryState.setImageResource(res);
                break;
            }
            case SENT: {
                int res = R.drawable.ic_not_delivered_msg;
                deliveryState.setImageResource(res);
                break;
            }
            case DELIVERED: {
                int res = R.drawable.ic_delivered_msg;
                deliveryState.setImageResource(res);
                break;
            }
            case READ: {
                int res = R.drawable.ic_read_msg;
                deliveryState.setImageResource(res);
                int color = getColor(deliveryState);
                drawable.setColor(color);
                break;
            }
        }
    }

    private void updateProgress(int progress, ProgressBar bar) {
        bar.setProgress(progress);
    }

    /**
     * The type's CODE is the view type, which onCreateViewHolder decodes again with
     * MessageType.getByCode, so each code needs a case there.
     */
    @Override
    public int getItemViewType(int position) {
        return ((ChatMessage)this.data.get(position)).getType().CODE;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    private AppSettings appSettings;
    private final int voiceSpeedVisibility = View.VISIBLE;
    /**
     * Message last long-pressed, set just before the context menu opens.
     */
    public ChatMessage selectedMsg;
    /**
     * 55 zero bytes, drawn as a flat waveform for voice messages whose peaks are not shown yet.
     */
    private byte[] noPeaksData = new byte[15 * 3 + 10];

    public boolean getLastOnlineState() {
        return this.lastOnlineState;
    }

    public void setLastOnlineState(boolean lastOnlineState) {
        this.lastOnlineState = lastOnlineState;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMsgToBeEdited(ChatMessage messageToBeEdited) {this.messageToBeEdited = messageToBeEdited;}

    public ChatMessage getMessageToBeEdited() {return this.messageToBeEdited;}

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Switches a sticker row between its loading, content and error views. animate adds a fade-in
     * to the incoming view and, for READY, a fade-out to the loading view.
     */
    private void setStickerState(StickerState state, StickerViewHolder holder, boolean animate) {
        switch (state) {
            case LOADING:
                holder.content.setVisibility(View.GONE);
                holder.error.setVisibility(View.GONE);
                if (animate) {
                    holder.loading.startAnimation(AnimationUtils.loadAnimation(Application.getContext(), R.anim.fade_in));
                }
                holder.loading.setVisibility(View.VISIBLE);
                break;
            case READY:
                if (animate) {
                    holder.content.startAnimation(AnimationUtils.loadAnimation(Application.getContext(), R.anim.fade_in));
                }
                holder.content.setVisibility(View.VISIBLE);
                holder.error.setVisibility(View.GONE);
                if (animate) {
                    holder.loading.startAnimation(AnimationUtils.loadAnimation(Application.getContext(), R.anim.fade_out));
                }
                holder.loading.setVisibility(View.GONE);
                break;
            case ERROR:
                holder.content.setVisibility(View.GONE);
                holder.error.setVisibility(View.VISIBLE);
                holder.loading.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * States a sticker row can show.
     */
    enum StickerState {
        LOADING,
        READY,
        ERROR
    }

    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.date)
        TextView date;

        @BindView(R.id.edit)
        ImageView edit;

        @BindView(R.id.msgId)
        TextView msgId;

        @BindView(R.id.signError)
        ImageView signError;

        @BindView(R.id.reactions) @Nullable
        MessageReactionsView reactions;

        /**
         * Shows the row at wrap-content height and full width, with bottomPadding as its top and
         * bottom margins when fromText is set. Hiding sets GONE and zeroes size and margins, so
         * the row takes no space but keeps its position in the adapter.
         */
        public void setVisibility(boolean show, boolean fromText) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            if (show) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                if (fromText) {
                    params.topMargin = params.bottomMargin = (int) itemView.getContext().getResources().getDimension(R.dimen.bottomPadding);
                } else {
                    params.topMargin = 0;
                    params.bottomMargin = 0;
                }
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                params.height = 0;
                params.width = 0;
                params.topMargin = 0;
                params.bottomMargin = 0;
            }
            itemView.setLayoutParams(params);
        }

        BaseViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    class InTextMessageViewHolder extends BaseViewHolder {
        @BindView(R.id.msgText)
        TextView msgText;

        @BindView(R.id.msgTime)
        TextView msgTime;

        @BindView(R.id.userName)
        TextView userName;

        @BindView(R.id.attachments)
        LinearLayout attachments;

        InTextMessageViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Sticker layouts share the content, error and loading views that setStickerState toggles.
     */
    abstract class StickerViewHolder extends BaseViewHolder {
        @BindView(R.id.content)
        View content;

        @BindView(R.id.error)
        View error;

        @BindView(R.id.loading)
        View loading;

        @BindView(R.id.loadingImg)
        View loadingImg;

        public StickerViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }

    }

    class OutTextMessageViewHolder extends BaseViewHolder {
        @BindView(R.id.deliveryState)
        ImageView deliveryState;

        @BindView(R.id.msgTime)
        TextView msgTime;

        @BindView(R.id.msgText)
        TextView msgText;

        @BindView(R.id.notDelivered)
        ImageView notDelivered;

        @BindView(R.id.attachments)
        LinearLayout attachments;

        OutTextMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }
    }

    class InStickerViewHolder extends StickerViewHolder {

        @BindView(R.id.msgTime) TextView msgTime;

        @BindView(R.id.userName) TextView userName;

        @BindView(R.id.sticker) ImageView sticker;

        InStickerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class OutStickerViewHolder extends StickerViewHolder {

        @BindView(R.id.msgTime) TextView msgTime;

        @BindView(R.id.deliveryState) ImageView deliveryState;

        @BindView(R.id.notDelivered) ImageView notDelivered;

        @BindView(R.id.sticker) ImageView sticker;

        OutStickerViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class InImageViewHolder extends BaseViewHolder {
        @BindView(R.id.msgTime)
        TextView msgTime;

        @BindView(R.id.userName)
        TextView userName;

        @BindView(R.id.fileBody)
        ViewGroup fileBody;

        @BindView(R.id.download)
        ImageView download;

        @BindView(R.id.progress)
        CircularProgressBar progress;

        @BindView(R.id.image)
        RoundedImageView image;

        InImageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class OutImageViewHolder extends BaseViewHolder {
        @BindView(R.id.msgTime)
        TextView msgTime;

        @BindView(R.id.deliveryState)
        ImageView deliveryState;

        @BindView(R.id.fileBody)
        ViewGroup fileBody;

        @BindView(R.id.download)
        ImageView download;

        @BindView(R.id.progress)
        CircularProgressBar progress;

        @BindView(R.id.image)
        RoundedImageView image;

        OutImageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Quote image rows reuse the image holder and add the quote text view, which is filled at the
     * end of onBindViewHolder.
     */
    class InQuoteImageViewHolder extends InImageViewHolder {
        @BindView(R.id.msgText)
        TextView msgText;

        InQuoteImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    class OutQuoteImageViewHolder extends OutImageViewHolder {
        @BindView(R.id.msgText)
        TextView msgText;

        OutQuoteImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    class InFileMessageViewHolder extends BaseViewHolder {
        @BindView(R.id.msgTime)
        TextView msgTime;

        @BindView(R.id.userName)
        TextView userName;

        @BindView(R.id.fileBody)
        ViewGroup fileBody;

        @BindView(R.id.download)
        ImageView download;

        @BindView(R.id.msgText)
        TextView msgText;

        @BindView(R.id.msgText2)
        TextView msgText2;

        @BindView(R.id.progress2)
        ProgressBar progress2;

        @BindView(R.id.progress)
        ProgressBar progress;

        InFileMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Incoming file progress bars are tinted white.
            progress2.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            progress.getProgressDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

        }
    }

    class OutFileMessageViewHolder extends BaseViewHolder {

        @BindView(R.id.msgTime) TextView msgTime;

        @BindView(R.id.deliveryState) ImageView deliveryState;

        @BindView(R.id.fileBody) ViewGroup fileBody;

        @BindView(R.id.download) ImageView download;

        @BindView(R.id.msgText) TextView msgText;

        @BindView(R.id.msgText2) TextView msgText2;

        @BindView(R.id.progress2) ProgressBar progress2;

        @BindView(R.id.progress) ProgressBar progress;

        @BindView(R.id.notDelivered) ImageView notDelivered;

        View root;

        OutFileMessageViewHolder(View itemView) {
            super(itemView);

            // The tint is read from the theme once, by the first outgoing file or voice holder
            // built, and later holders reuse it.
            if (progressColor == null) {
                progressColor = Utils.getColorFromAttr(itemView, R.attr.voiceMsgOutTextColor);
            }

            ButterKnife.bind(this, itemView);
            progress2.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            progress.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            root = itemView;
        }

    }

    /**
     * Event rows hold only the text and an optional icon.
     */
    class EventViewHolder extends BaseViewHolder {

        @BindView(R.id.msgText)
        TextView msgText;

        @BindView(R.id.icon)
        ImageView icon;

        EventViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }


    /**
     * Voice layouts share the speed chip and the waveform view.
     */
    public abstract class VoiceMessageBase extends BaseViewHolder {

        @BindView(R.id.speed)
        public TextView speed;

        @BindView(R.id.wave)
        public AudioWaveView wave;

        public VoiceMessageBase(View root) {
            super(root);
            ButterKnife.bind(this, root);
        }
    }


    class InVoiceMessageViewHolder extends VoiceMessageBase {

        @BindView(R.id.msgTime) TextView msgTime;

        @BindView(R.id.voiceTime) TextView voiceTime;

        @BindView(R.id.fileBody) ViewGroup fileBody;

        @BindView(R.id.playButton) ImageView playButton;

        @BindView(R.id.progress2) ProgressBar progress2;

        @BindView(R.id.progress) ProgressBar progress;

        @BindView(R.id.userName) TextView userName;

        InVoiceMessageViewHolder(View root) {
            super(root);
            ButterKnife.bind(this, root);
            progress2.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            progress.getProgressDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }

    }

    class OutVoiceMessageViewHolder extends VoiceMessageBase {

        @BindView(R.id.msgTime) TextView msgTime;

        @BindView(R.id.voiceTime) TextView voiceTime;

        @BindView(R.id.deliveryState) ImageView deliveryState;

        @BindView(R.id.fileBody) ViewGroup fileBody;

        @BindView(R.id.playButton) ImageView playButton;

        @BindView(R.id.progress2) ProgressBar progress2;

        @BindView(R.id.progress) ProgressBar progress;

        @BindView(R.id.notDelivered) ImageView notDelivered;

        View root;

        OutVoiceMessageViewHolder(View root) {
            super(root);

            if (progressColor == null) {
                progressColor = Utils.getColorFromAttr(root, R.attr.black_0);
            }

            ButterKnife.bind(this, root);

            progress.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            progress2.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            this.root = root;
        }
    }





    /**
     * Bubble background for text, file and voice rows: a rounded rectangle in the paint color,
     * with one side or corner squared off by an overdrawn rectangle. Stuck bubbles get a
     * full-height strip on the sender's side; others get a small square at that side's top corner.
     * Own messages use the right side with the msgNoRoundOut width, and others the left side with
     * msgNoRoundIn.
     */
    class TextMessageBackground extends Drawable {

        private Paint paint;

        /**
         * The dimensions are read from the adapter's res when the drawable is created.
         */
        private float rouned = res.getDimension(R.dimen.msgRound);

        private float noRoundedIn = res.getDimension(R.dimen.msgNoRoundIn);

        private float noRoundedOut = res.getDimension(R.dimen.msgNoRoundOut);

        private boolean fromMe;
        private boolean stuck;

        /**
         * Lets setBackground reuse this drawable for a recycled row.
         */
        public void setParameters (int color, boolean stuck, boolean fromMe) {
            this.paint.setColor(color);
            this.fromMe = fromMe;
            this.stuck = stuck;
        }

        public TextMessageBackground(int color, boolean stuck, boolean fromMe) {
            this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            this.fromMe = fromMe;
            this.stuck = stuck;
        }

        /**
         * With width 300 and a 10 px out inset, a stuck own bubble overdraws x 290 to 300 over the
         * full height, squaring both right corners. When not stuck, it overdraws only the 10 by 10
         * square at the top right.
         */
        @Override
        public void draw(@NonNull Canvas canvas) {
            int width = getBounds().width();
            int height = getBounds().height();
            RectF rect = new RectF(0, 0, width, height);
            canvas.drawRoundRect(rect, rouned, rouned, paint);
            RectF rect2;
            if (stuck) {
                if (fromMe) {
                    rect2 = new RectF(width - noRoundedOut, 0, width, height);
                } else {
                    rect2 = new RectF(0, 0, noRoundedIn, height);
                }
            } else {
                if (fromMe) {
                    rect2 = new RectF(width - noRoundedOut, 0, width, noRoundedOut);
                } else {
                    rect2 = new RectF(0, 0, noRoundedIn, noRoundedIn);
                }
            }
            canvas.drawRect(rect2, paint);
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }
    }
}
