/*
 * Shows one conversation and drives everything done from it: the message list, the text and voice
 * input bar, the sticker panel, quoting, editing, search and the per-message context menu with its
 * reaction picker. onCreateView takes the last selected chat from the contact list adapter and
 * gets its ChatListAdapter from db. It also builds the toolbar, the list's layout manager and all
 * listeners. onStart puts the saved draft back into the input and attaches the text watcher.
 * onResume registers the data observer and can reopen a context menu that was open before. The
 * send button's onClick sends a quoted image, applies an edit or sends plain text, depending on
 * shared state. That state is msgToBeRemoved (the message under the context menu, which is also
 * the edit target), msgEditFlag, quotedImageMsg, quotedTextMsg, and mr, which is non-null exactly
 * while a voice recording runs.
 */
package dorreren.me;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PointF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toasty.Toasty;

import dorreren.me.addfile.FileFragment;
import dorreren.me.addfile.Photo;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.db.QuotedMessage;
import dorreren.me.files.BaseLoader;
import dorreren.me.files.FileInfo;
import dorreren.me.sticker.StickerGroupInfo;
import dorreren.me.sticker.StickerInfo;
import dorreren.me.sticker.StickerService;
import dorreren.me.sticker.StickerServiceListener;
import dorreren.me.sticker.StickersAdapter;

public class ChatFragment extends BaseFragment implements View.OnClickListener, StickerServiceListener,
        AdapterView.OnItemClickListener, TabLayout.OnTabSelectedListener, ActionMode.Callback {

    /**
     * Request codes for permissions and the document picker. They must differ so
     * onRequestPermissionsResult and onActivityResult can tell which request came back.
     */
    private final int PERMISSIONS_REQUEST = 123;
    private final int FILES_REQUEST = 126;
    private final int VOICE_PERMISSIONS_REQUEST = 120;

    /**
     * Bundle key for the chat id in onSaveInstanceState. onCreateView reads it back when the last
     * selected chat is missing.
     */
    private final String CHAT_ID = "chatId";

    @BindView(R.id.chatList)
    RecyclerView chatList;
    @BindView(R.id.msgText)
    EditText msgText;
    @BindView(R.id.voiceRecord)
    ImageView voiceRecord;
    @BindView(R.id.lock)
    ImageView lock;
    @BindView(R.id.arrowUp)
    View arrowUp;
    @BindView(R.id.recordInProgress)
    View voiceCancel2;
    @BindView(R.id.cancelText)
    TextView cancelText;
    @BindView(R.id.swipeToCancelHint)
    ImageView swipeToCancelHint;
    @BindView(R.id.sendMsgBtn)
    ImageView sendMsgBtn;
    @BindView(R.id.lockVoiceRecording)
    View lockVoiceRecording;
    @BindView(R.id.attachFile)
    ImageView attachFile;
    @BindView(R.id.send_sticker)
    View sendSticker;
    @BindView(R.id.closeStickers)
    View closeStickers;
    @BindView(R.id.closeStickers2)
    View closeStickers2;
    @BindView(R.id.stickerSettings)
    View stickerSettings;
    @BindView(R.id.stickerSettings2)
    View stickerSettings2;
    @BindView(R.id.stickersFrame)
    ViewGroup stickersFrame;
    @BindView(R.id.noStickersFrame)
    ViewGroup noStickersFrame;
    @BindView(R.id.newMessagePopup)
    View newMessagePopup;
    @BindView(R.id.stickersGrid)
    GridView stickersGrid;
    @BindView(R.id.writeSomething)
    TextView writeSomething;
    @BindView(R.id.groupTab)
    TabLayout groupTab;
    @BindView(R.id.no_messages)
    ViewGroup noMessages;
    @BindView(R.id.root)
    ViewGroup root;
    @BindView(R.id.voiceTime)
    TextView voiceTime;
    @BindView(R.id.timerInterval)
    TextView timerInterval;
    @BindView(R.id.searchCancel)
    Button searchCancel;
    @BindView(R.id.stickers_container)
    ViewGroup stickersContainer;
    @BindView(R.id.chatInput)
    ViewGroup chatInput;
    @BindView(R.id.text_msg)
    ViewGroup textMsgFrame;
    @BindView(R.id.voice_msg)
    ViewGroup voiceMsgFrame;
    @BindView(R.id.quoteImagePanel)
    ViewGroup quoteImagePanel;
    @BindView(R.id.quoteImageThumb)
    ImageView quoteImageThumb;
    @BindView(R.id.quoteImageCancel)
    View quoteImageCancel;
    @BindView(R.id.searchMessage)
    View searchMessage;

    private View searchPanel;
    private View contactInfo;
    private View roottitle;
    private TextView title;
    private TextView subTitle;
    private ImageView icon;
    private Handler handler = new Handler();
    private LinearLayoutManager layoutManager;
    private EditText searchText;
    private ItemTouchHelper itemTouchhelper;
    private Resources res;
    /**
     * Active voice recorder. Several methods treat a non-null value as "recording in progress":
     * quoteMessage refuses to quote, and updateSendIcon leaves the button alone. stopVoiceRecord
     * sets it back to null.
     */
    private MediaRecorder mr;
    /**
     * Target file of the finished voice message, written encrypted by stopVoiceRecord. Its name is
     * made unique in the chat's voice_messages folder before recording starts.
     */
    private File voiceMsg;
    private Chat chat;
    private ChatListAdapter adapter;
    /**
     * Message the context menu was opened for. The same field holds the message being edited while
     * msgEditFlag is set, and it is handed to the adapter across view recreation.
     */
    private ChatMessage msgToBeRemoved;
    /**
     * Image message being quoted. While non-null and not editing, the send button sends a quoted
     * image instead of text, and the send icon stays in send mode even with empty text.
     */
    private ChatMessage quotedImageMsg;
    /**
     * Message a text quote refers to. buildOutgoingTextQuote turns it into a QuotedMessage only if
     * the typed text still has quote lines.
     */
    private ChatMessage quotedTextMsg;
    /**
     * True while editing a quote-image message whose image panel the user has not cancelled. When
     * it is false at send time, the edit turns the message into an unquoted one.
     */
    private boolean keepQuoteOnEdit;
    private boolean msgEditFlag;
    private Menu menu;
    /**
     * Tracks the "new message" popup so its show and hide animations run only on a real change of
     * state.
     */
    private boolean popupVisible;
    private StickerService ss;
    private ClipboardManager clipboard;
    private StickersAdapter stickersAdapter;
    private Vibrator vibrator;
    /**
     * Last hint toast shown. It is cancelled before a new one is shown, so repeated taps don't
     * queue toasts.
     */
    private Toast lastToast;
    private MessageSwipeController messageSwipeController;
    private ActionMode actionMode;
    private Toast lastSearchToast;
    private ReactionPickerPopup reactionPicker;


    /**
     * Popup menu above the attach button with two entries: the app's own media screen, and the
     * system document picker for any file.
     */
    private class AttachMenu {

        private int leftMargin;
        private int bottomMargin;
        private PopupWindow popupWindow;
        private int height;
        private View anchorView;

        AttachMenu(View anchorView) {
            Context context = anchorView.getContext();
            this.anchorView = anchorView;
            View popupView = LayoutInflater.from(context).inflate(R.layout.icon_menu, null, false);

            leftMargin = (int) context.getResources().getDimension(R.dimen.menu_start_margin);
            bottomMargin = (int) context.getResources().getDimension(R.dimen.menu_bottom_margin);
            popupWindow = new PopupWindow(popupView);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setElevation(9f);

            // Two menu-item heights. show() uses this to lift the popup above the anchor, since
            // the menu layout holds two entries.
            height = (int) (context.getResources().getDimension(R.dimen.menu_item_height) * 2);
            popupView.findViewById(R.id.menu_media).setOnClickListener(view -> {
                popupWindow.dismiss();
                MainActivity activity = (MainActivity) requireActivity();
                FileFragment fragment = activity.getFileFragment();
                fragment.setChatId(chat.getChatId());
                activity.switchScreen(AppScreen.FILE);
            });

            popupView.findViewById(R.id.menu_file).setOnClickListener(view -> {
                popupWindow.dismiss();
                // The service is flagged with setIgnoreLock before an external activity takes the
                // screen. The share action does the same.
                ChatService.setIgnoreLock(true);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Multiple selection plus persistable read grants. The picked Uris are kept as
                // message paths and reopened later, and sendFile(Uri) calls
                // takePersistableUriPermission on each one. The result arrives in onActivityResult
                // under FILES_REQUEST.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                intent.setType("*/*");
                startActivityForResult(intent, FILES_REQUEST);
            });
        }

        public void show() {
            // showAsDropDown would place the popup below the anchor, so the y offset moves it up
            // by its own height, the anchor's height and a margin. For example, item height 48 px,
            // anchor 40 px and margin 8 px give 96 + 40 + 8, so the offset is -144.
            popupWindow.showAsDropDown(anchorView, leftMargin, -height + -anchorView.getHeight() + -bottomMargin, Gravity.LEFT);
        }

        public void dismiss() {
            popupWindow.dismiss();
        }
    }
    private AttachMenu attachMenu;

    /**
     * Runs only when the popup is shown, so the slide-down animation isn't replayed on every
     * scroll that reaches the bottom.
     */
    private void hideNewMsgPopup() {
        if (popupVisible) {
            Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_down);
            newMessagePopup.startAnimation(an);
            newMessagePopup.setVisibility(View.GONE);
            popupVisible = false;
        }
    }

    public void updateTitles() {
        updateTitles(false);
    }

    /**
     * The forced flag is passed to updateStatus, which otherwise changes the subtitle only while
     * the chat screen is current.
     */
    public void updateTitles(boolean forced) {
        MainActivity activity = (MainActivity) getActivity();
        if (chat != null && activity != null) {
            title.setText(chat.getNickname());
            updateStatus(chat.isOnline(), activity, forced);
        }
    }

    /**
     * Show the context menu with options for a single message (like quote, delete...).
     * If available, also show a reactions bar
     */
    public void openContextMenu(ChatMessage msg) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Starting the action mode takes focus from the input field. The focus is noted first and
        // given back at the end, so the soft keyboard keeps working.
        boolean storeFocus = msgText != null && msgText.hasFocus();
        // Must be set before startActionMode or invalidate, because onCreateActionMode and
        // onPrepareActionMode build the menu from this message.
        msgToBeRemoved = msg;
        showReactionPicker(msg);
        // A second long press while the mode is open only calls invalidate, which reruns
        // onPrepareActionMode for the new message instead of stacking another mode.
        if (actionMode == null) {
            actionMode = activity.startActionMode(this);
        } else {
            actionMode.invalidate();
        }

        //If the edittext has focus before, return it here (otherwise can't use the soft keyboard)
        if (storeFocus) {
            msgText.requestFocus();
        }
    }

    /**
     * Replaces any open picker. It gives up when the activity is gone or finishing, when there is
     * no adapter, or when the service says the message can't take reactions. The popup is anchored
     * to the message's row if that row is on screen, and to the whole list otherwise. Picking an
     * emoji toggles the reaction and closes the menu.
     */
    private void showReactionPicker(ChatMessage msg) {
        dismissReactionPicker();
        Activity activity = getActivity();
        ChatService cs = ChatService.getInstance();
        if (activity == null || activity.isFinishing() || adapter == null || !cs.canReact(msg)) {
            return;
        }

        int adapterPosition = adapter.getPositionByServerId(msg.getServerId());
        RecyclerView.ViewHolder holder = adapterPosition >= 0 ? chatList.findViewHolderForAdapterPosition(adapterPosition) : null;
        reactionPicker = ReactionPickerPopup.show(
                activity,
                holder != null ? holder.itemView : chatList,
                msg.getMyReactionEmoji(cs.getUserId()),
                emoji -> {
                    cs.toggleMessageReaction(msg, emoji);
                    closeActionMode();
                }
        );
    }

    /**
     * Also cancels a pending restoreContextMenu post, so a picker dismissed during resume is not
     * reopened by that delayed runnable.
     */
    private void dismissReactionPicker() {
        if (getView() != null) {
            getView().removeCallbacks(restoreContextMenu);
        }
        if (reactionPicker != null) {
            reactionPicker.dismiss();
            reactionPicker = null;
        }
    }

    /**
     * Asks the service for reactions on every server id the adapter has loaded. Called when the
     * view is created and when the connection comes back.
     */
    private void requestVisibleReactions() {
        if (chat == null || adapter == null) {
            return;
        }
        ChatService.getInstance().requestMessageReactions(chat.getChatId(), adapter.getLoadedServerIds());
    }


    /**
     * Quoting is refused while recording. Any edit in progress is dropped first. An image is
     * quoted as an image when its file is on the device. Otherwise a toast asks to download it,
     * and the method goes on to quote it as text.
     */
    public void quoteMessage(ChatMessage msg) {
        if (mr != null) { //Voice recording is in progress
            Toasty.warning(requireActivity(), R.string.stop_recording_before, Toast.LENGTH_SHORT).show();
            return;
        }

        if (msgEditFlag) {
            stopEditing();
        }

        quotedTextMsg = null;
        MessageType mt = msg.getType();
        if (mt == MessageType.IMAGE_IN || mt == MessageType.IMAGE_OUT) {
            if (quoteImage(msg)) {
                return;
            } else {
                Toasty.info(requireActivity(), R.string.download_before_sharing).show();
            }
        }

        // Only one kind of quote is active at a time, so an image quote is cleared before a text
        // quote is written.
        cancelImageQuoting();
        quotedTextMsg = msg.getType().isText() ? msg : null;
        String quoted = buildQuotePrefix(msg);
        msgText.setText(quoted);
        // While the sticker panel is open the input bar is hidden, so focus and the keyboard are
        // requested only when the panel is not visible.
        if (stickersContainer.getVisibility() != View.VISIBLE) {
            msgText.requestFocus();
            msgText.setSelection(quoted.length());
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(msgText, 0);
        }
    }

    /**
     * Date prefix for quote headers, for example "(dd-MM-yy HH:mm) " with a trailing space. The
     * locale is fixed to English so the digits don't depend on the device locale.
     */
    private SimpleDateFormat quoteDateFormat = new SimpleDateFormat("(dd-MM-yy HH:mm) ", Locale.ENGLISH);

    /**
     * Builds the quote header and body. For an incoming message from user X with text "hi\nthere",
     * the result is ">>(date) : X :\n>>hi\n>>there\n\n". For one's own message the author part is
     * empty. Every original line gets the ">>" marker, and the blank line at the end leaves the
     * cursor below the quote.
     */
    private String buildQuotePrefix(ChatMessage msg) {
        String author = msg.fromMe() ? "" :
                ChatService.getContactListAdapter().getUserName((int) msg.getChatContactId()) + " :";

        String quoteText = getQuotedText(msg);
        return ">>" + quoteDateFormat.format(new Date(msg.getTime())) +
                ": " + author + "\n>>" + quoteText.replace("\n", "\n>>") + "\n\n";
    }

    /**
     * Chooses the text that represents a message inside a quote: a placeholder string for
     * stickers, the file name for images, files and voice, the visible text for quoted messages,
     * and otherwise the raw text.
     */
    private String getQuotedText(ChatMessage msg) {
        switch (msg.getType()) {
            case STICKER_IN:
            case STICKER_OUT:
                return getString(R.string.sticker);

            // A quote-image message with no text of its own has no break here. It falls through to
            // the file-info branch below, so its image's file name is quoted.
            case QUOTE_IMAGE_IN:
            case QUOTE_IMAGE_OUT:
                String message = msg.getVisibleText();
                if (message != null && !message.isEmpty()) {
                    return message;
                }
            case IMAGE_IN:
            case IMAGE_OUT:
            case FILE_IN:
            case FILE_OUT:
            case VOICE_IN:
            case VOICE_OUT:
                // File name from the stored file-info JSON. If that can't be parsed, the raw text
                // is used so the quote is never empty.
                try {
                    FileInfo info = new FileInfo(msg.getFileInfoJson(), null);
                    return info.NAME;
                } catch (Exception e) {
                    log.e("Can't parse fileInfo", e);
                    return msg.getText();
                }
            // Tries the visible text first, then the text this message itself quoted, then the raw
            // text.
            case QUOTE_TEXT_IN:
            case QUOTE_TEXT_OUT:
                String visibleText = msg.getVisibleText();
                if (visibleText != null && !visibleText.isEmpty()) {
                    return visibleText;
                }
                QuotedMessage qm = msg.getQuotedMessage();
                if (qm != null && qm.QUOTE_TEXT != null && !qm.QUOTE_TEXT.isEmpty()) {
                    return qm.QUOTE_TEXT;
                }
                return msg.getText();
            default:
                return msg.getText();
        }
    }

    /**
     * Returns false without changing state when no local thumbnail can be shown. The caller then
     * falls back to a text quote. On success the send icon switches to send mode, because an image
     * quote can be sent with empty text.
     */
    private boolean quoteImage(ChatMessage msg) {
        if (!loadQuoteThumbnail(msg)) {
            return false;
        }
        quotedImageMsg = msg;
        showQuoteImagePanel(true);
        updateSendIcon(false);
        if (stickersContainer.getVisibility() != View.VISIBLE) {
            msgText.requestFocus();
            ((InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(msgText, 0);
        }
        return true;
    }

    /**
     * Shows an image quote again after the view was recreated, without animation. The quote is
     * dropped if its file has gone from the device.
     */
    private void restoreImageQuoting() {
        if (quotedImageMsg == null) {
            return;
        }
        if (loadQuoteThumbnail(quotedImageMsg)) {
            showQuoteImagePanel(false);
        } else {
            quotedImageMsg = null;
        }
    }

    /**
     * The full local file must exist even when a preview path is used for display. A message whose
     * original was deleted can't be quoted as an image.
     */
    private boolean loadQuoteThumbnail(ChatMessage msg) {
        String path = msg.getFilelocalPath();
        if (path == null || !new File(path).exists()) {
            return false;
        }
        if (msg.getPreviewPath() != null) {
            path = msg.getPreviewPath();
        }
        try {
            FileInfo info = new FileInfo(msg.getFileInfoJson(), path);
            // Encrypted files are handed to Glide as a FileInfo built from the file-info JSON and
            // the path. Plain files are handed over as a path.
            Glide.with(Application.getContext()).load(msg.isFileEncr() ? info : path).into(quoteImageThumb);
            return true;
        } catch (Exception e) {
            log.e("Can't parse fileInfo", e);
            return false;
        }
    }

    /**
     * clearAnimation stops a running hide animation, whose end handler would otherwise set the
     * panel to GONE. The show animation plays only when the panel was not visible already.
     */
    private void showQuoteImagePanel(boolean animated) {
        boolean wasVisible = quoteImagePanel.getVisibility() == View.VISIBLE;
        quoteImagePanel.clearAnimation();
        quoteImagePanel.setVisibility(View.VISIBLE);
        if (animated && !wasVisible) {
            Animation an = AnimationUtils.loadAnimation(requireContext(), R.anim.quote_panel_show);
            quoteImagePanel.startAnimation(an);
        }
    }

    /**
     * Returns whether an image quote was active.
     */
    public boolean cancelImageQuoting() {
        if (quotedImageMsg == null) {
            return false;
        }
        quotedImageMsg = null;
        Animation an = AnimationUtils.loadAnimation(requireContext(), R.anim.quote_panel_hide);
        an.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // quotedImageMsg is checked again at the end, so an image quote started while the
                // hide animation was running keeps the panel visible.
                if (quotedImageMsg == null) {
                    quoteImagePanel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        quoteImagePanel.startAnimation(an);
        // Once the image quote is gone, an empty input means the microphone icon comes back.
        updateSendIcon(msgText.getText().length() == 0);
        return true;
    }

    /**
     * Gives a quote only when a source message is set and QuotedMessage.extractQuoteText still
     * finds quote text in what was typed. If the user deleted the ">>" lines, the result is null
     * and the message goes out unquoted.
     */
    private QuotedMessage buildOutgoingTextQuote(final String fullText) {
        if (quotedTextMsg == null) {
            return null;
        }
        String quoteText = QuotedMessage.extractQuoteText(fullText);
        if (quoteText != null && !quoteText.isEmpty()) {
            return QuotedMessage.fromTextMessage(quotedTextMsg, quoteText);
        }
        return null;
    }

    /**
     * Rebuilds a minimal source message (read state, time, server id and author) from a stored
     * quote. Editing a message that already quotes text can then rebuild the quote through
     * buildOutgoingTextQuote.
     */
    private ChatMessage quotedTextSourceFrom(QuotedMessage qm) {
        ChatMessage source = new ChatMessage(MessageState.READ, "", qm.TIME,
                chat.getChatId(), false, qm.SERVER_ID);
        source.setChatContactId(qm.USER_ID);
        return source;
    }

    /**
     * The clipboard service is looked up on first use and kept for later copies.
     */
    private void copyText(String s) {
        if (clipboard == null) {
            clipboard = (ClipboardManager) Application.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        clipboard.setText(s);
    }

    /**
     * Returning false when the fragment is detached cancels the action mode before it shows.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        } else {
            activity.getMenuInflater().inflate(R.menu.chat_context_menu, menu);
            updateContextMenu(menu);
            return true;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        updateContextMenu(menu);
        return true;
    }

    /**
     * Fits the inflated menu to the current message. Edit is shown only for outgoing text and
     * quote types. Copy is shown whenever there is text to copy, including a quote image with a
     * caption. Share is shown for files and images, and Quote as isQuoteAvailable allows.
     */
    private void updateContextMenu(Menu menu) {
        if (msgToBeRemoved == null) {
            return;
        }

        MessageType type = msgToBeRemoved.getType();
        boolean quoteImageWithText;
        String msgText = msgToBeRemoved.getVisibleText();
        quoteImageWithText = type.isQuoteImage() && msgText != null && !msgText.isEmpty();

        MenuItem edit = menu.findItem(R.id.edit_msg);
        edit.setVisible(type == MessageType.TEXT_OUT || type == MessageType.QUOTE_IMAGE_OUT || type == MessageType.QUOTE_TEXT_OUT);
        MenuItem copy = menu.findItem(R.id.copy_msg);
        copy.setVisible(type == MessageType.TEXT_OUT || type == MessageType.TEXT_IN || type.isQuoteText() || quoteImageWithText);
        boolean shareEnabled = type == MessageType.FILE_IN || type == MessageType.FILE_OUT || type.isImage();
        MenuItem shareMenuItem = menu.findItem(R.id.share_msg);
        shareMenuItem.setVisible(shareEnabled);
        menu.findItem(R.id.quote_msg).setVisible(isQuoteAvailable(type));
    }

    /**
     * messageSwipeController is null in the chat with user id 1, so quoting is hidden there along
     * with swipe-to-quote. Uploads in progress, events and outgoing encrypted video can't be
     * quoted anywhere.
     */
    private boolean isQuoteAvailable(MessageType msgType) {
        if (messageSwipeController == null) {
            return false;
        }
        return msgType != MessageType.FILE_UPLOADING
                && msgType != MessageType.EVENT_IN
                && msgType != MessageType.EVENT_OUT
                && msgType != MessageType.VIDEO_OUT_ENCR;
    }

    /**
     * Read by the layout manager's canScrollVertically, so callers can freeze list scrolling
     * without detaching the list.
     */
    private boolean scrollingEnabled = true;

    public void setChatListEnable(boolean enable) {
        scrollingEnabled = enable;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int itemId = item.getItemId();
        ChatService service = ChatService.getInstance();
        // The selection is cleared first, so onResume's restoreContextMenu won't reopen the menu
        // after any action.
        adapter.selectedMsg = null;
        switch (itemId) {
            case R.id.copy_msg:
                // A message made only of a quote has no visible text of its own, so the quoted
                // text is copied instead.
                String copiedText = msgToBeRemoved.getVisibleText();
                if (copiedText == null || copiedText.isEmpty()) {
                    if (msgToBeRemoved.getQuotedMessage() != null) {
                        copiedText = msgToBeRemoved.getQuotedMessage().QUOTE_TEXT;
                    }
                }
                copyText(copiedText);
                Toast.makeText(getActivity(), R.string.textCopied, Toast.LENGTH_SHORT).show();
                mode.finish();
                return true;
            case R.id.delete_msg:
                // Before deleting, any running download or upload for the message is cancelled,
                // and voice playback of it is stopped. Otherwise they would keep working on a
                // removed row.
                switch (msgToBeRemoved.getType()) {
                    case QUOTE_IMAGE_IN:
                    case QUOTE_IMAGE_OUT:
                    case IMAGE_IN:
                    case IMAGE_OUT:
                    case FILE_IN:
                    case FILE_OUT:
                        BaseLoader dl = null;
                        if (msgToBeRemoved.getLoader() != null) {
                            dl = service.getFileDownloader(msgToBeRemoved.getLoader());
                        }
                        if (dl != null) {
                            dl.cancel();
                        }
                        break;

                    case VOICE_IN:
                    case VOICE_OUT:
                        ChatService.getInstance().stopPlayingIfNeeded(msgToBeRemoved);
                        break;

                    case FILE_UPLOADING:
                        Integer uploaderId = msgToBeRemoved.getLoader();
                        BaseLoader uploader = null;
                        if (uploaderId != null) {
                            uploader = service.getUploader(uploaderId);
                        }
                        if (uploader != null) {
                            uploader.cancel();
                        }
                        break;
                }

                // The message is removed locally first: it is marked, the row is deleted by client
                // id, the list is refreshed and the contact list's last-message preview is
                // updated. Only then is the server asked, and only if the message has a server id.
                // The search is cancelled because list positions have changed.
                msgToBeRemoved.setRemoved(true);
                db.removeMessageByClientID(msgToBeRemoved.getId());
                adapter.notifyDataSetChanged();
                ChatService.getContactListAdapter().updateLastMessage(chat.getChatId(), msgToBeRemoved.getServerId());

                //Delete on the server if possible
                Long serverId = msgToBeRemoved.getServerId();
                if (serverId != null) {
                    ChatService.getInstance().deleteMessage(serverId, true);
                }
                adapter.cancelSearch();
                mode.finish();
                return true;
            case R.id.edit_msg:
                cancelImageQuoting();
                quotedTextMsg = null;
                // Editing reuses the input field. Quote state is reset, and the message stays in
                // msgToBeRemoved until the send button applies the edit or stopEditing ends it.
                msgEditFlag = true;
                MessageType type = msgToBeRemoved.getType();
                QuotedMessage qm = msgToBeRemoved.getQuotedMessage();
                // A message quoting text is loaded with its full text, including the ">>" lines,
                // and the quote source is rebuilt, so the quote survives the edit unless the user
                // deletes those lines. Other messages load only their visible text.
                if (type.isQuoteText() && qm != null && qm.isText()) {
                    quotedTextMsg = quotedTextSourceFrom(qm);
                    msgText.setText(msgToBeRemoved.getText());
                } else {
                    msgText.setText(msgToBeRemoved.getVisibleText());
                }

                boolean editImage = type.isQuoteImage();
                // For a quote-image message the image panel is shown again and its quote kept.
                // Tapping the panel's cancel clears keepQuoteOnEdit, which makes the edit drop the
                // image quote.
                keepQuoteOnEdit = editImage;
                if (editImage) {
                    quoteImage(msgToBeRemoved);
                }
                // During editing the attach button shows a close icon and acts as "cancel edit" in
                // onClick. The sticker button is hidden and the sticker panel closed.
                attachFile.setImageResource(R.drawable.ic_close);
                sendSticker.setVisibility(View.GONE);
                chatInput.setVisibility(View.VISIBLE);
                stickersContainer.setVisibility(View.GONE);
                msgText.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(msgText, 0);
                mode.finish();
                return true;
            case R.id.quote_msg:
                quoteMessage(msgToBeRemoved);
                mode.finish();
                return true;
            case R.id.share_msg:
                ChatService.setIgnoreLock(true, 10000);
                Intent intent = new Intent(Intent.ACTION_SEND);
                String path = msgToBeRemoved.getFilelocalPath();
                // Sharing needs a local file. Messages not yet downloaded only show a toast.
                if (path == null) {
                    Toasty.info(requireActivity(), R.string.download_before_sharing).show();
                    mode.finish();
                    return true;
                }
                File file = new File(path);
                String mimeType = Utils.getMimeType(file.getAbsolutePath());
                intent.setType(mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Context context = requireActivity();
                String appId = context.getPackageName();
                // Encrypted files are shared through the provider_encr authority, keyed by client
                // id. A plain file sent from a picked Uri keeps that Uri as its path, and is shared as it;
                // other plain files use FileProvider with the package name plus ".provider".
                Uri uri = msgToBeRemoved.isFileEncr()
                        ? Uri.parse("content://" + appId + ".provider_encr/" + msgToBeRemoved.getId())
                        : path.startsWith("content") ? Uri.parse(path)
                        : FileProvider.getUriForFile(context, appId + ".provider", new File(msgToBeRemoved.getFilelocalPath()));

                intent.putExtra(Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(intent, null));
                mode.finish();
                break;
        }
        return false;
    }

    /**
     * Returns whether the search panel was open. If it was, the search is cleared and cancelled.
     */
    public boolean closeSearch() {
        if (searchPanel.getVisibility() == View.VISIBLE) {
            searchText.setText(null);
            adapter.cancelSearch();
            return true;
        }
        return false;
    }

    /**
     * Returns whether the sticker panel was open. If it was, the panel is closed and the input bar
     * shown again.
     */
    public boolean closeStickers() {
        if (stickersContainer != null && stickersContainer.getVisibility() != View.GONE) {
            chatInput.setVisibility(View.VISIBLE);
            stickersContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Dismiss the reaction picker and close the floating action mode toolbar.
     * Each component should safely handle the case where it isn't opened.
     */
    public void closeActionMode() {
        dismissReactionPicker();
        if (actionMode != null) {
            actionMode.finish();
        }
        // The timer dialog is found by the same tag showTimerDlg uses when it shows it.
        TimerDialog dlg = (TimerDialog) getParentFragmentManager().findFragmentByTag(TimerDialog.class.getSimpleName());
        if (dlg != null) {
            dlg.dismiss();
        }
    }

    /**
     * Called however the mode ends. The selection and the reference are cleared so openContextMenu
     * starts a fresh mode next time.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        dismissReactionPicker();
        adapter.selectedMsg = null;
        actionMode = null;
    }

    /**
     * Posted from onResume when the view has no window token yet. It reopens the menu only if the
     * fragment is still resumed and a message is still selected when it runs.
     */
    private final Runnable restoreContextMenu = () -> {
        if (isResumed() && adapter != null && adapter.selectedMsg != null) {
            openContextMenu(adapter.selectedMsg);
        }
    };

    /**
     * Timestamp used in voice file names, giving "voice-HH-mm-ss-yyyy-MM-dd.mp4". Duplicates
     * within one second are renamed by getNonExistenFilename.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH-mm-ss-yyyy-MM-dd", Locale.getDefault());
    /**
     * Long-pressing the microphone starts recording, or first asks for the microphone permission.
     * After permission is granted the user has to long-press again, because
     * onRequestPermissionsResult only handles a denial for this request.
     */
    private View.OnLongClickListener startRecordListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int pr = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
            if (pr != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        VOICE_PERMISSIONS_REQUEST);
            } else {
                startVoiceRecord();
            }
            return true;
        }
    };

    /**
     * Starts a voice recording and turns the send button into a drag handle. Stopping is done by
     * stopVoiceRecord, reached from the drag listener, the lock controls or cancelVoiceRecord.
     */
    private void startVoiceRecord() {
        Animation slideRight = AnimationUtils.loadAnimation(requireContext(),
                R.anim.fab_open);
        lockVoiceRecording.startAnimation(slideRight);
        slideRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                arrowUp.setVisibility(View.VISIBLE);
                lockVoiceRecording.setBackgroundResource(R.drawable.lock_voice_background);
                lock.setImageResource(R.drawable.ic_lock_2);
                lock.setImageTintList(ColorStateList.valueOf(Utils.getColorFromAttr(lock, R.attr.black_0)));
                lockVoiceRecording.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        Application.getContext().vibrate(50);
        // Counters and peak samples are reset for this recording. readPeak and stopVoiceRecord use
        // them.
        recordTime = 0;
        peakData = new LinkedList();
        String pathToChatDir = ChatService.getInstance().getLogin() + "/chat_content/" +
                chat.getChatId() + "/voice_messages/";
        File dir = new File(Application.getContext().getFilesDir(), pathToChatDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String newFileName = "voice-" + dateFormat.format(new Date()) + ".mp4";
        mr = new MediaRecorder();
        // The final encrypted file goes in the chat's voice_messages folder. The recorder itself
        // writes to a temporary file in a separate tmp folder.
        voiceMsg = Utils.getNonExistenFilename(new File(dir, newFileName));
        File pathToTmpFile = new File(Application.getContext().getFilesDir(), "dorreren_tmp");
        if (!pathToTmpFile.exists()) {
            pathToTmpFile.mkdirs();
        }
        pathToTmpFile = Utils.getNonExistenFilename(new File(pathToTmpFile, "tmp"));
        mr.setOutputFile(pathToTmpFile.getAbsolutePath());
        mr.setAudioSource(MediaRecorder.AudioSource.MIC);
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // AAC in an MPEG-4 container at 22050 Hz, with a requested bit rate of 352800.
        mr.setAudioEncodingBitRate(352800);
        mr.setAudioSamplingRate(22050);
        try {
            mr.prepare();
            // A stream is opened on the temporary file and the file's name is deleted right away.
            // stopVoiceRecord reads the recording back through voiceInputStream and copies it,
            // encrypted, into voiceMsg.
            voiceInputStream = new FileInputStream(pathToTmpFile);
            pathToTmpFile.delete();
            mr.start();
        } catch (IOException e) {
            log.e("Can't init MediaRecorder", e);
            mr.release();
            mr = null;
            pathToTmpFile.delete();
            lockVoiceRecording.clearAnimation();
            lockVoiceRecording.setVisibility(View.INVISIBLE);
            return;
        }

        voiceTime.setText(Utils.secToFormatedString(recordTime));
        // Two timers start: the elapsed time updates once a second, and amplitude sampling runs at
        // once and then every 500 ms.
        handler.postDelayed(updateRecordTime, 1000);
        handler.post(readPeak);
        // The reset runs before the posted readPeak does, so its first run only sets the range to
        // zero and records no sample.
        minPeak = -1;
        maxPeak = -1;
        // The click listener is removed before the fake ACTION_UP, so ending the long press on the
        // button does not count as a send click.
        sendMsgBtn.setOnClickListener(null);
        MotionEvent event = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                0,
                0,
                0
        );
        sendMsgBtn.dispatchTouchEvent(event);
        // The drag listener starts with isDragging true, so the MOVE events of the finger that did
        // the long press are handled at once, without a new DOWN. The input bar's width is its
        // horizontal range.
        sendMsgBtn.setOnTouchListener(new DragExperimentTouchListener(sendMsgBtn, chatInput.getWidth()));
        voiceMsgFrame.setVisibility(View.VISIBLE);
        textMsgFrame.setVisibility(View.GONE);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Until recording ends, the drawer is locked, rotation is locked so the fragment isn't
            // recreated mid-recording, the screen is kept on and swipe-to-quote is disabled.
            // stopVoiceRecord and switchUiToInitialState undo this.
            activity.setDrawerLockState(true);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        messageSwipeController.setSwipeEnabled(false);
    }

    /**
     * Reschedules itself every second while the view is bound. It stops once voiceTime is null
     * after unbinding, or when stopVoiceRecord removes it.
     */
    private Runnable updateRecordTime = new Runnable() {
        @Override
        public void run() {
            if (voiceTime != null) {
                voiceTime.setText(Utils.secToFormatedString(++recordTime));
                handler.postDelayed(this, 1000);
            }
        }
    };
    private int recordTime;
    private int maxPeak = -1;
    private int minPeak = -1;
    private byte[] vector;
    private byte[] key;
    /**
     * Samples the recorder's maximum amplitude since the last call. The first run only sets min
     * and max to 0. Later runs widen the range and store the sample. For example, readings 300,
     * 1200 and 800 after the first tick give peakData [300, 1200, 800] with max 1200 and min 0.
     */
    private Runnable readPeak = new Runnable() {
        @Override
        public void run() {
            int ps = mr.getMaxAmplitude();
            if (maxPeak == -1 || minPeak == -1) {
                maxPeak = 0;
                minPeak = 0;
            } else {
                if (maxPeak < ps) {
                    maxPeak = ps;
                }
                if (minPeak > ps) {
                    minPeak = ps;
                }
                peakData.add(ps);
            }
            handler.postDelayed(this, 500);
        }
    };
    private LinkedList peakData;
    private InputStream voiceInputStream;

    private void closeVoiceInputStream() {
        try {
            voiceInputStream.close();
        } catch (IOException e) {
            log.e("Can't close voice stream", e);
        }
    }

    /**
     * Does nothing unless a recording is running. The view reset is skipped when the views are
     * already unbound, for example when called after the view was destroyed.
     */
    public void cancelVoiceRecord(boolean interrupted) {
        if (mr != null) {
            stopVoiceRecord(interrupted);
            if ((voiceCancel2 != null)) {
                switchUiToInitialState();
                voiceCancel2.setVisibility(View.GONE);
                lockVoiceRecording.clearAnimation();
                lockVoiceRecording.setVisibility(View.INVISIBLE);
                cancelText.setVisibility(View.GONE);
                swipeToCancelHint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ends the recording and either discards it or encrypts and sends it. The UI locks set at
     * start are released first, even when no recorder is running.
     */
    private void stopVoiceRecord(boolean interrupted) {
        messageSwipeController.setSwipeEnabled(true);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (sendMsgBtn != null) {
            sendMsgBtn.setOnLongClickListener(startRecordListener);
        }
        if (lockVoiceRecording != null) {
            lockVoiceRecording.setOnClickListener(null);
        }
        if (mr == null) {
            return;
        }
        handler.removeCallbacks(updateRecordTime);
        handler.removeCallbacks(readPeak);
        try {
            // stop() fails when the recorder captured no valid data, which happens with a very
            // short press. In that case the target file and the stream are dropped, a "too short"
            // toast is shown and nothing is sent.
            mr.stop();
            mr.release();
        } catch (Exception e) {
            Toasty.warning(getActivity(), getString(R.string.voiceIsTooShort), Toast.LENGTH_SHORT).show();
            voiceMsg.delete();
            mr.release();
            closeVoiceInputStream();
            mr = null;
            log.e("Can't stop record!");
            return;
        }

        // Recordings under 2 whole seconds of recordTime are discarded as too short, the same as a
        // cancel.
        if (!interrupted && recordTime < 2) {
            interrupted = true;
            Toasty.warning(getActivity(), getString(R.string.voiceIsTooShort), Toast.LENGTH_SHORT).show();
        }

        if (interrupted) {
            voiceMsg.delete();
            closeVoiceInputStream();
        } else {
            JSONObject metaData = new JSONObject();
            try {
                // With no peak samples, a flat list of 50 ones is used so the waveform metadata is
                // never empty.
                if (peakData.size() == 0) {
                    log.w("No voice peaks. Fill the list ");
                    maxPeak = 1;
                    minPeak = 1;
                    for (int i = 0; i < 50; i++) {
                        peakData.add(1);
                    }
                }
                // Metadata sent with the file: type "voice", the duration in seconds, and
                // volume_peaks, which is the peak list normalised to 50 points and each scaled
                // from [minPeak, maxPeak] to 0..255.
                metaData.put("type", "voice");
                metaData.put("duration", recordTime);
                JSONArray ja = new JSONArray();
                List normalisePeakData = Utils.normalizePeakData(peakData, 50);
                for (int i = 0; i < normalisePeakData.size(); i++) {
                    ja.put((int) scale((int) normalisePeakData.get(i), minPeak, maxPeak, 0, 255));
                }
                metaData.put("volume_peaks", ja);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RsaUtils rs = RsaUtils.getInstance(Application.getContext());
            // A fresh random 16-byte vector and 32-byte key for each voice message. encryptFile
            // returns a stream that writes the encrypted voiceMsg. Both values go into FileInfo
            // for the receiver.
            vector = Utils.getRandomData(16);
            key = Utils.getRandomData(32);
            OutputStream encOutput = rs.encryptFile(voiceMsg.getAbsolutePath(), key, vector);

            // The recording is copied in 10 KB chunks. allBytesWritten counts the bytes of the
            // unencrypted audio and becomes the size stored in FileInfo.
            int allBytesWritten = 0;
            try {
                byte[] buffer = new byte[1024 * 10];
                int n = voiceInputStream.read(buffer);
                while (n != -1) {
                    allBytesWritten += n;
                    encOutput.write(buffer, 0, n);
                    n = voiceInputStream.read(buffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    encOutput.close();
                    voiceInputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Random 32-character lowercase alphanumeric identifier stored in the FileInfo with
            // the name, size, key and vector.
            String iden = RandomStringUtils.randomAlphanumeric(32).toLowerCase();
            FileInfo info = new FileInfo(voiceMsg.getName(), allBytesWritten, key, vector, iden);
            sendFile(voiceMsg, false, metaData, info);
        }
        // Clearing the recorder marks recording as finished. updateSendIcon and quoteMessage stop
        // treating the button as busy.
        mr = null;
    }

    /**
     * Maps valueIn linearly from [baseMin, baseMax] to [limitMin, limitMax]. For example, 600 in
     * [0, 1200] mapped to [0, 255] gives 127.5, which the caller casts to 127.
     */
    public static double scale(final double valueIn, final double baseMin, final double baseMax, final double limitMin, final double limitMax) {
        return ((limitMax - limitMin) * (valueIn - baseMin) / (baseMax - baseMin)) + limitMin;
    }

    TextWatcher textChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change is copied to the adapter's draft field at once. The database save is
            // delayed instead.
            if (adapter != null) {
                adapter.setMessage(s.toString());

                //save draft msg to db after 2 seconds
                Handler h = ChatService.getInstance().getDbHandler();
                // Drafts are saved 2 seconds after the last change: each keystroke removes the
                // pending save and posts it again. Typing "a" and then "ab" within a second gives
                // a single save of "ab".
                h.removeCallbacks(messageSaver);
                messageSaver.setMessage(s.toString());
                h.postDelayed(messageSaver, 2000);
                // Microphone mode only when the text is empty and no image quote is pending.
                updateSendIcon(s.toString().isEmpty() && quotedImageMsg == null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Switches the button between microphone mode, where a tap shows a hint and a long press
     * records, and send mode, where a tap goes to onClick. While recording the button is the drag
     * handle, so it is left alone.
     */
    private void updateSendIcon(boolean isEmpty) {

        if (mr != null) {
            return;
        }

        Activity a = getActivity();

        if (isEmpty) {
            sendMsgBtn.setImageResource(R.drawable.ic_micro);
            sendMsgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lastToast != null) {
                        lastToast.cancel();
                    }
                    lastToast = Toast.makeText(a, R.string.holdToRecord, Toast.LENGTH_SHORT);
                    lastToast.show();
                }
            });
            sendMsgBtn.setOnLongClickListener(startRecordListener);
        } else {
            // The drag listener from a previous recording is cleared so the button gets normal
            // clicks again.
            sendMsgBtn.setOnTouchListener(null);
            sendMsgBtn.setImageResource(R.drawable.send_button);
            sendMsgBtn.setOnClickListener(this);
            sendMsgBtn.setOnLongClickListener(null);
        }
    }

    /**
     * Puts the button back to its resting size and places it at the right edge of the input bar,
     * since dragging moved it. The voice frame is swapped back for the text frame in microphone
     * mode.
     */
    void switchUiToInitialState() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setDrawerLockState(false);
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) sendMsgBtn.getLayoutParams();

        lp.width = (int) res.getDimension(R.dimen.initial_send_btn_size);
        lp.height = (int) res.getDimension(R.dimen.initial_send_btn_size);
        sendMsgBtn.setLayoutParams(lp);
        sendMsgBtn.setX(chatInput.getWidth() - sendMsgBtn.getWidth());
        if (voiceMsgFrame != null) {
            voiceMsgFrame.setVisibility(View.GONE);
            textMsgFrame.setVisibility(View.VISIBLE);
            sendMsgBtn.setOnTouchListener(null);
            sendMsgBtn.setBackgroundResource(R.drawable.clickable_background);
            sendMsgBtn.setImageResource(R.drawable.ic_micro);
            sendMsgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity a = ChatFragment.this.getActivity();
                    if (a != null) {
                        if (lastToast != null) {
                            lastToast.cancel();
                        }
                        lastToast = Toast.makeText(a, R.string.holdToRecord, Toast.LENGTH_SHORT);
                        lastToast.show();
                    }
                }
            });
        }
    }

    private int dpToPx(int dp) {
        return Utils.dpToPx(requireContext(), dp);
    }

    /**
     * Touch handling of the send button during a recording. Dragging left past half the bar puts
     * it in cancel state, and releasing then discards the recording. Dragging onto the lock
     * control locks the recording, which is then sent or cancelled by taps. screenWidth holds the
     * input bar's width passed in by startVoiceRecord.
     */
    class DragExperimentTouchListener implements View.OnTouchListener {
        private ImageView view;
        private float deltaX;
        private boolean isDragging = true;
        private int screenWidth;
        /**
         * Subtracted on each move so the button does not jump under the finger by its own offset.
         */
        private int btnOffset = (int) res.getDimension(R.dimen.voice_msg_offset);
        private boolean isCaneledState = false;
        boolean recordingLocked = false;

        public DragExperimentTouchListener(ImageView view, int screenWidth) {
            this.view = view;
            this.screenWidth = screenWidth;
        }

        private void startHiddingAnim() {
            voiceCancel2.setVisibility(View.GONE);
            Animation slideRight = AnimationUtils.loadAnimation(requireContext(), R.anim.fab_close);
            lockVoiceRecording.startAnimation(slideRight);
            slideRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    lockVoiceRecording.setVisibility(View.INVISIBLE);
                    cancelText.setVisibility(View.GONE);
                    swipeToCancelHint.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView view = (ImageView) v;
            final int action = event.getAction();
            // A new DOWN is only taken when a previous drag ended. The first gesture starts
            // already dragging.
            if (action == MotionEvent.ACTION_DOWN && !isDragging) {
                isDragging = true;
                deltaX = event.getX();
                return true;
            } else if (isDragging) {
                if (action == MotionEvent.ACTION_MOVE) {
                    // The button follows the finger's movement within the view. For example, x
                    // 300, finger at local x 30, deltaX 0 and offset 20 give a new x of 310.
                    view.setX(view.getX() + event.getX() - deltaX - btnOffset);
                    view.setY(view.getY());
                    // Raw screen coordinates are compared with the lock view's on-screen bounds.
                    // Once locked, this branch is not taken again.
                    if (!recordingLocked && isViewContains(lockVoiceRecording, (int) event.getRawX(), (int) event.getRawY())) {
                        arrowUp.setVisibility(View.GONE);
                        lock.setImageResource(R.drawable.ic_close);
                        lock.setImageTintList(ColorStateList.valueOf(Utils.getColorFromAttr(lock, R.attr.inTextMsgColor)));
                        cancelText.setVisibility(View.VISIBLE);
                        lockVoiceRecording.setBackgroundResource(R.drawable.lock_voice_background_cancel);
                        Application.getContext().vibrate(50);
                        recordingLocked = true;
                        voiceCancel2.setVisibility(View.VISIBLE);
                        // In locked state the button is pinned to the right edge as a 40 dp round
                        // send button. Recording continues without holding the finger down.
                        view.setX(screenWidth - (view.getWidth() + dpToPx(3)));
                        view.setImageResource(R.drawable.ic_send_vector);

                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        lp.setMarginEnd(dpToPx(2));

                        lp.width = dpToPx(40);
                        lp.height = dpToPx(40);
                        view.setLayoutParams(lp);
                        view.setBackgroundResource(R.drawable.send_voice_circle);
                        // In locked state, tapping the button sends the recording (not
                        // interrupted). Tapping the lock control, which now shows a close icon,
                        // discards it.
                        view.setOnClickListener((View vi) -> {
                            startHiddingAnim();
                            stopVoiceRecord(false);
                            switchUiToInitialState();
                        });
                        view.setOnLongClickListener(null);
                        lockVoiceRecording.setOnClickListener((View vi) -> {
                            startHiddingAnim();
                            stopVoiceRecord(true);
                            switchUiToInitialState();
                        });
                        // The drag listener is removed, so the rest of this gesture no longer
                        // moves the button.
                        view.setOnTouchListener(null);
                        swipeToCancelHint.setVisibility(View.GONE);
                        ((ViewGroup.MarginLayoutParams) voiceRecord.getLayoutParams()).leftMargin = 12;
                        return true;
                    }

                    // The left half of the bar is the cancel zone. With a bar 1080 px wide, x 540
                    // or less shows the stop icon and releasing there discards the recording.
                    if (view.getX() > screenWidth / 2) {
                        view.setImageResource(R.drawable.ic_micro_white);
                        view.setBackgroundResource(R.drawable.orange_oval);
                        voiceRecord.setVisibility(View.VISIBLE);
                        voiceTime.setText(Utils.secToFormatedString(ChatFragment.this.recordTime));
                        isCaneledState = false;
                    } else {
                        view.setImageResource(R.drawable.ic_micro_stop);
                        view.setBackgroundResource(R.drawable.red_oval);
                        voiceRecord.setVisibility(View.GONE);
                        voiceTime.setText(R.string.cancelVoiceREcord);
                        isCaneledState = true;
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    // In locked state, lifting the finger only detaches the listener and recording
                    // goes on. Otherwise releasing ends the recording, and isCaneledState decides
                    // whether it is sent.
                    if (recordingLocked) {
                        view.setOnTouchListener(null);
                        return true;
                    }
                    startHiddingAnim();
                    onDragEnded(isCaneledState);
                    return true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture always discards an unlocked recording.
                    if (recordingLocked) {
                        view.setOnTouchListener(null);
                        return true;
                    }
                    startHiddingAnim();
                    onDragEnded(true);
                    return true;
                }
            }
            return false;
        }


        /**
         * isDragging is cleared so a later gesture needs a fresh DOWN. Then the recording is
         * stopped and the input bar reset.
         */
        private void onDragEnded(boolean interrupted) {
            isDragging = false;
            handler.removeCallbacks(updateRecordTime);
            handler.removeCallbacks(readPeak);
            stopVoiceRecord(interrupted);
            switchUiToInitialState();
        }

        /**
         * Tests whether a screen point lies in the view, edges included. With the view at (100,
         * 200) and 50 x 50 in size, (150, 250) is inside and (151, 250) is not.
         */
        private boolean isViewContains(View view, int rx, int ry) {
            int[] l = new int[2];
            view.getLocationOnScreen(l);
            int x = l[0];
            int y = l[1];
            int w = view.getWidth();
            int h = view.getHeight();
            if (rx < x || rx > x + w || ry < y || ry > y + h) {
                return false;
            }
            return true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (chat != null) {
            // The adapter keeps the edit target and the search text across view recreation.
            // onCreateView reads them back through getMessageToBeEdited and tmpSearchText.
            outState.putInt(CHAT_ID, chat.getChatId());
            if (msgEditFlag) {
                adapter.setMsgToBeEdited(msgToBeRemoved);
            } else {
                adapter.setMsgToBeEdited(null);
            }
        }
        if (searchText != null) {
            adapter.tmpSearchText = searchText.getText().toString();
        }
    }

    /**
     * Custom toolbar view with title, subtitle, avatar and search field. onCreateView installs it
     * in the activity's action bar.
     */
    public View getTitle() {
        return roottitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        res = getResources();

        vibrator = requireActivity().getSystemService(Vibrator.class);
        if (ChatService.getInstance() != null) {
            ss = StickerService.getInstance(ChatService.getInstance().getLogin());
        }
        final MainActivity activity = (MainActivity) getActivity();

        // The toolbar layout is inflated here and set as the action bar's custom view, in place of
        // the activity's own title and subtitle.
        roottitle = inflater.inflate(R.layout.chat_frg_toolbar, null);
        searchPanel = roottitle.findViewById(R.id.searchPanel);
        contactInfo = roottitle.findViewById(R.id.contactInfo);
        searchText = roottitle.findViewById(R.id.searchText);
        title = roottitle.findViewById(R.id.title);
        subTitle = roottitle.findViewById(R.id.subtitle);
        icon = roottitle.findViewById(R.id.avatar);
        activity.setTitle(null);
        activity.setSubTitle(null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        activity.getSupportActionBar().setCustomView(roottitle, lp);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        activity.setFragment(this);

        View rootView = inflater.inflate(R.layout.frg_chat, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        newMessagePopup.setVisibility(View.GONE);
        popupVisible = false;

        // The fragment always shows the contact list's last selected chat. Without one it goes
        // back to the contacts screen and returns no view.
        chat = ChatService.getContactListAdapter().getLastSelectedContact();
        if (chat == null) {
            log.d("Contact is null!");
            activity.switchScreen(AppScreen.CONTACTS);
            return null;
        }

        adapter = db.getChatAdapter(chat.getChatId(), true, chat.isGroup());
        CircleAvatar drawable;
        // The chat with user id 1 gets a plain avatar and its own empty-chat text, and no
        // swipe-to-quote controller. A null messageSwipeController also hides Quote in the context
        // menu.
        if (chat.getUser() != null && chat.getUser().getId() == 1L) {
            drawable = new CircleAvatar(chat.getColor(requireActivity()));
            writeSomething.setText(R.string.dorrerenNoMessages);
        } else {
            // One-to-one chats show the first letter of the nickname in the avatar. Groups show no
            // text.
            String text = chat.isGroup() ? null : chat.getNickname().substring(0, 1);
            drawable = new CircleAvatar(chat.getColor(requireActivity()), text, false);
            messageSwipeController = new MessageSwipeController(adapter, requireContext()) {
                @Override
                public void onQuote(int index) {
                    // A swipe to quote calls this with the row index, or -1 when there is no row.
                    if (index != (-1)) {
                        ChatMessage msg = adapter.getMessageByIndex(index);
                        quoteMessage(msg);
                    }
                }
            };
            itemTouchhelper = new ItemTouchHelper(messageSwipeController);
            itemTouchhelper.attachToRecyclerView(chatList);
        }
        icon.setImageDrawable(drawable);
        if (chat == null) {
            log.w("LastSelectedContact is null!");
            if (savedInstanceState != null) {
                int id = savedInstanceState.getInt(CHAT_ID, -1);
                if (id != -1) {
                    MainActivity.setPendingContactId(id);
                }
            }
            return null;
        }
        searchText.setText(adapter.tmpSearchText);
        searchText.setOnClickListener(v -> closeStickers());

        // Edit state saved on the adapter is restored, including the close icon on the attach
        // button and the hidden sticker button.
        msgToBeRemoved = adapter.getMessageToBeEdited();
        msgEditFlag = msgToBeRemoved != null;
        if (msgEditFlag) {
            attachFile.setImageResource(R.drawable.ic_close);
            sendSticker.setVisibility(View.GONE);
        } else {
            attachFile.setImageResource(R.drawable.ic_attach_file);
            sendSticker.setVisibility(View.VISIBLE);
        }

        // The adapter is set only when it differs, so reusing the same adapter does not reset the
        // list.
        RecyclerView.Adapter oldAdapter = chatList.getAdapter();
        if (oldAdapter != adapter) {
            chatList.setAdapter(adapter);
        }
        chatList.setItemAnimator(null);
        changeVisibility();

        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Smooth scrolls run at 60/densityDpi ms per pixel, 2.4 times slower than
                        // the 25 ms per inch that LinearSmoothScroller uses by default. At 420 dpi
                        // that is about 0.14 ms per pixel.
                        return 60f / displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }

            @Override
            public boolean canScrollVertically() {
                return scrollingEnabled && super.canScrollVertically();
            }
        };
        // The list fills from the bottom, so short chats sit above the input bar and the newest
        // message is at the end.
        layoutManager.setStackFromEnd(true);
        chatList.setLayoutManager(layoutManager);

        sendMsgBtn.setOnClickListener(this);
        attachFile.setOnClickListener(this);
        sendSticker.setOnClickListener(this);
        newMessagePopup.setOnClickListener(this);
        closeStickers.setOnClickListener(this);
        closeStickers2.setOnClickListener(this);
        stickerSettings.setOnClickListener(this);
        stickerSettings2.setOnClickListener(this);
        timerInterval.setOnClickListener(this);
        searchCancel.setOnClickListener(this);
        quoteImageCancel.setOnClickListener(this);

        // An image quote survives recreation only if it belongs to the chat now shown. A quote
        // from another chat is dropped before restoreImageQuoting runs.
        Integer quotedImageChatId = quotedImageMsg == null ? null : quotedImageMsg.getContactId();
        if (quotedImageChatId == null || quotedImageChatId != chat.getChatId()) {
            quotedImageMsg = null;
        }
        restoreImageQuoting();

        // The first scroll to the end waits 200 ms so the list has been laid out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollChat(true);
            }
        }, 200);

        final float size = getResources().getDimension(R.dimen.loadingBarHeight);

        updateTitles();
        chatList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int newLeft, int newTop, int newRight, int newBottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only logs when the list shrinks by more than the loading bar's height.
                if (newBottom < oldBottom && oldBottom - newBottom > size) {
                    log.w("Keyboard open");
                }
            }
        });
        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // While scrolling up within 10 rows of the top, the adapter loads the next older
                // page. The loaded rows are inserted at index 0.
                if (dy < 0) {
                    if (layoutManager.findFirstVisibleItemPosition() <= 10) {
                        int loaded = adapter.loadMoreData(false);
                        if (loaded > 0) {
                            ChatMessage firstMsg = adapter.getMessageByIndex(0);
                            ChatMessage lastMsg = adapter.getMessageByIndex(loaded - 1);
                            log.d(">>>>>> Loader callback. count: %d first: %d last: %d",
                                    adapter.getItemCount(), firstMsg.getId(), lastMsg.getId());
                            adapter.notifyItemRangeInserted(0, loaded);
                            // The row that was first before the insert, now at index loaded, is
                            // refreshed.
                            if (adapter.getItemCount() > loaded) {
                                adapter.notifyItemChanged(loaded);
                            }

                            // Reactions are requested only for the newly loaded messages that have
                            // a server id and a type that can have reactions.
                            List<Long> reactableIds = new ArrayList<>();
                            for (int i = 0; i < loaded; i++) {
                                ChatMessage msg = adapter.getMessageByIndex(i);
                                if (msg != null
                                        && msg.getServerId() != null
                                        && msg.getType() != null
                                        && msg.getType().canHaveReactions()) {
                                    reactableIds.add(msg.getServerId());
                                }
                            }
                            ChatService.getInstance().requestMessageReactions(chat.getChatId(), reactableIds);
                        }
                    }
                }
                // Reaching the last row means the new messages are on screen, so the popup goes
                // away.
                if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    hideNewMsgPopup();
                }
            }
        });

        if (ss != null) {
            reloadStickerGroups();
            stickersAdapter = ss.getStickersAdapter();
            stickersGrid.setAdapter(stickersAdapter);
            stickersGrid.setOnItemClickListener(this);
            stickersGrid.setOnScrollListener(stickerScrollListener);
            groupTab.addOnTabSelectedListener(this);
        }
        hideKeyboard(activity.getCurrentFocus());
        // Created before onStart attaches the text watcher that uses it. It stays bound to this
        // chat's id.
        messageSaver = new MessageSaver(chat.getChatId());

        // One-time scroll request stored on the chat. The flag is cleared after the scroll runs.
        if (chat.isScrollThisChat()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollChat(true);
                    chat.setScrollThisChat(false);
                }
            });
        }

        msgText.setOnClickListener((View v) -> {
            if (adapter != null) {
                // Tapping the input refreshes the list on the next loop pass.
                handler.post(() -> adapter.notifyDataSetChanged());
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key starts a search with no direction.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString(), null);
                    adapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        log.d("Chat %s is showing now", chat.getLoginForLogs());
        requestVisibleReactions();
        return rootView;
    }

    /**
     * Queries under 2 characters only set an error on the field. Longer ones go to the adapter in
     * lowercase, starting from the last fully visible row. backward is null from the keyboard,
     * true for the up menu item and false for the down one.
     */
    private void search(String SS, Boolean backward) {
        if (SS.length() <= 1) {
            searchText.setError(getString(R.string.short_text));
        } else {
            adapter.search(SS.toLowerCase(), backward, layoutManager.findLastCompletelyVisibleItemPosition());
            adapter.notifyDataSetChanged();
            hideKeyboard(searchText);
        }
    }

    /**
     * The options menu may not exist yet, and some items may be missing, so each lookup is checked
     * before use.
     */
    private void setupMenuItemsVisibility(boolean up, boolean down, boolean text) {
        if (menu != null) {
            MenuItem searchUp = menu.findItem(R.id.search_up);
            if (searchUp != null) searchUp.setVisible(up);
            MenuItem searchDown = menu.findItem(R.id.search_down);
            if (searchDown != null) searchDown.setVisible(down);
            MenuItem searchText = menu.findItem(R.id.search_text);
            if (searchText != null) searchText.setVisible(text);
        }
    }

    private void setSearchVisible(boolean visible) {
        if (visible) {
            searchMessage.setVisibility(View.VISIBLE);
        } else {
            // While hidden, the progress view's bottom margin is set to centre it vertically for
            // the next show. With a root 1600 px high and a view 100 px high, the margin is 750.
            searchMessage.setVisibility(View.GONE);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) searchMessage.getLayoutParams();
            lp.bottomMargin = root.getHeight() / 2 - searchMessage.getHeight() / 2;
            searchMessage.setLayoutParams(lp);
        }
    }

    /**
     * Drives the toolbar from the adapter's search state: the contact header or the search field,
     * the up/down or search menu items, the progress view, keyboard focus and scrolling to the
     * current hit. The observer follows the view's lifecycle.
     */
    private void subscribe() {
        adapter.searchState.observe(getViewLifecycleOwner(), s -> {
            log.w(">>>>> Search state: %s searchPosition: %d", s, adapter.searchPosition);
            switch ((SearchState) s) {
                case NO_SEARCH:
                    searchPanel.setVisibility(View.GONE);
                    contactInfo.setVisibility(View.VISIBLE);
                    setupMenuItemsVisibility(false, false, true);
                    setSearchVisible(false);
                    hideKeyboard(searchText);
                    // notFoundShown lets the "not found" toast show only once per search. Every
                    // state other than NOT_FOUND clears it.
                    adapter.notFoundShown = false;
                    break;

                case NOT_STARTED:
                    hideKeyboard(searchText);
                    // The keyboard is forced open on the next loop pass, after the panel has
                    // become visible, and focus goes to the search field.
                    handler.post(() -> {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        if (searchText != null) {
                            searchText.requestFocus();
                        }
                    });
                    searchPanel.setVisibility(View.VISIBLE);
                    contactInfo.setVisibility(View.GONE);
                    setupMenuItemsVisibility(true, true, false);
                    setSearchVisible(false);
                    adapter.notFoundShown = false;
                    break;

                case SEARCH_IN_PROGRESS:
                    searchPanel.setVisibility(View.VISIBLE);
                    contactInfo.setVisibility(View.GONE);
                    setupMenuItemsVisibility(true, true, false);
                    setSearchVisible(true);
                    adapter.notFoundShown = false;
                    break;

                case FOUND:
                    searchPanel.setVisibility(View.VISIBLE);
                    contactInfo.setVisibility(View.GONE);
                    setupMenuItemsVisibility(true, true, false);
                    setSearchVisible(false);
                    chatList.scrollToPosition(adapter.searchPosition);
                    adapter.notFoundShown = false;
                    break;

                case NOT_FOUND:
                    if (!adapter.notFoundShown) {
                        adapter.notFoundShown = true;
                        if (lastSearchToast != null) {
                            lastSearchToast.cancel();
                        }
                        lastSearchToast = Toasty.warning(getActivity(), R.string.not_found);
                        lastSearchToast.show();
                    }

                    searchPanel.setVisibility(View.VISIBLE);
                    contactInfo.setVisibility(View.GONE);
                    setupMenuItemsVisibility(true, true, false);
                    setSearchVisible(false);
                    chatList.scrollToPosition(adapter.searchPosition);
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * Rebuilds the group tabs from the enabled sticker groups and fills tabs with group id to tab.
     * The scroll sync and the last-sticker restore use that map. The sticker frame shows only when
     * the service is ready and has at least one group.
     */
    private void reloadStickerGroups() {
        if (ss.isServiceReady()) {
            tabs.clear();
            groupTab.removeAllTabs();
            List<StickerGroupInfo> groups = ss.getEnabledGroups();
            for (StickerGroupInfo group : groups) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_tab_groups, null);
                ((ImageView) view.findViewById(R.id.img)).setImageDrawable(group.getIcon());
                TabLayout.Tab tab = groupTab.newTab();
                tab.setCustomView(view).setTag(group.getGroupId());
                groupTab.addTab(tab);
                tabs.put(group.getGroupId(), tab);
            }
            if (groupTab.getTabCount() > 0) {
                setStickersFrameVisibility(true);
            } else {
                setStickersFrameVisibility(false);
            }
        } else {
            setStickersFrameVisibility(false);
        }
    }

    public void updateStatus(boolean isOnline, MainActivity activity) {
        updateStatus(isOnline, activity, false);
    }

    /**
     * Group chats show a member count: the chat's users plus oneself, unless the chat was removed.
     * 3 users give "4 " and the plural word chosen by getNumEnding. The chat with user id 1 shows
     * a fixed subtitle, and others show online or offline.
     */
    public void updateStatus(boolean isOnline, MainActivity activity, boolean forced) {
        if (activity.getCurrentAppScreen() != AppScreen.CHAT && !forced) {
            return;
        }

        if (chat.isGroup()) {
            int users = chat.getChatUsers().size();
            if (!chat.isRemoved()) {
                users++; //add myself
            }
            String format = users + " " + Utils.getNumEnding(users, getResources().getStringArray(R.array.chatUsers));
            subTitle.setText(format);
        } else if (chat.getUser() != null && chat.getUserId() == 1L) {
            subTitle.setText(R.string.srvNotifications);
        } else {
            subTitle.setText(isOnline ? R.string.contactOnline : R.string.contactOffline);
        }
    }

    @Override
    public void registerService(ChatService chatService) {
        super.registerService(chatService);
    }

    public Chat getChat() {
        return chat;
    }

    public void clearChat() {
        chat = null;
    }

    public void setChat(Chat contactChat) {
        this.chat = contactChat;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            updateStatus(contactChat.isOnline(), activity);
        }
    }

    public ChatListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the "no messages" placeholder exactly when the adapter is empty. The data observer
     * calls it on changes.
     */
    private void changeVisibility() {
        if (adapter.getItemCount() == 0) {
            noMessages.setVisibility(View.VISIBLE);
        } else {
            noMessages.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    /**
     * Applies the connection state on the chat screen. Normal chats show the input bar and enable
     * attaching only when online and not removed. The chat with user id 1 hides the input bar and
     * drops the list's bottom margin.
     */
    public void setOnline(boolean isOnline) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity.getCurrentAppScreen() != AppScreen.CHAT) {
            return;
        }
        if (chat == null) {
            getFragmentManager().popBackStack();
            return;
        }
        if (chat.isGroup() || chat.getUserId() != 1L) {
            chatInput.setVisibility(View.VISIBLE);
            if (menu != null) {
                MenuItem attach = menu.findItem(R.id.attachFile);
                if (attach != null) {
                    if (chat.isRemoved()) {
                        attach.setEnabled(false);
                    } else {
                        attach.setEnabled(isOnline);
                    }
                }
            }
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chatList.getLayoutParams();
            lp.bottomMargin = 0;
            chatList.setLayoutParams(lp);
            chatInput.setVisibility(View.GONE);
            if (menu != null) {
                MenuItem attach = menu.findItem(R.id.attachFile);
                if (attach != null) {
                    attach.setEnabled(false);
                }
            }
        }
        if (!isOnline) {
            updateStatus(false, activity);
        }
        // The adapter remembers the last state, so the hint change and the reaction request run
        // only on a real transition. Coming back online requests reactions missed while offline.
        if (adapter.getLastOnlineState() != isOnline) {
            adapter.setLastOnlineState(isOnline);
            if (isOnline) {
                requestVisibleReactions();
            }

            if (isOnline) {
                msgText.setHint(R.string.textInputHint);
            } else {
                msgText.setHint(R.string.noConnection);
            }
        }
        if (chat.isRemoved()) {
            setChatDeleted();
        }
    }

    /**
     * Re-enables the sticker and attach buttons and the timer item, resets the hint and text, and
     * refreshes the subtitle as online. Returns early if the views are not bound.
     */
    public void setChatRecovered() {
        if (msgText == null) return;
        sendSticker.setEnabled(true);
        attachFile.setEnabled(true);
        msgText.setHint(R.string.textInputHint);
        msgText.setText(null);
        Utils.setViewState(false, chatInput);
        if (menu != null) {
            MenuItem timer = menu.findItem(R.id.timer);
            if (timer != null) {
                timer.setEnabled(true);
            }
        }
        updateStatus(true, (MainActivity) getActivity());
    }

    /**
     * Disables sending controls and the timer item, and shows a "removed" hint and an offline
     * subtitle. Returns early if the views are not bound.
     */
    public void setChatDeleted() {
        if (msgText == null) return;
        sendSticker.setEnabled(false);
        attachFile.setEnabled(false);
        subTitle.setText(R.string.contactOffline);
        msgText.setHint(R.string.chatRemoved);
        msgText.setText(null);
        Utils.setViewState(false, chatInput);
        if (menu != null) {
            MenuItem timer = menu.findItem(R.id.timer);
            if (timer != null) {
                timer.setEnabled(false);
            }
        }
    }

    public void lifeTimeChanged(int newLifeTime) {
        // A lifetime of 0 hides the timer label. Other values are shown as text from
        // Utils.getLifeTimeString.
        if (newLifeTime == 0) {
            timerInterval.setVisibility(View.GONE);
        } else {
            timerInterval.setVisibility(View.VISIBLE);
            String lifeTimeString = Utils.getLifeTimeString(newLifeTime, Application.getContext());
            timerInterval.setText(lifeTimeString);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first because the fragment inflates the whole menu itself each time.
        menu.clear();
        // The chat with user id 1 gets the menu without report, clear-chat and timer items.
        if (chat != null && chat.getUser() != null && chat.getUser().getId() == 1L) {
            inflater.inflate(R.menu.text_chat_menu, menu);
            this.menu = menu;
            menu.findItem(R.id.sendReport).setVisible(false);
            menu.findItem(R.id.clearChat).setVisible(false);
            menu.findItem(R.id.timer).setVisible(false);
            subscribe();
            return;
        }

        inflater.inflate(R.menu.text_chat_menu, menu);
        this.menu = menu;
        if (chat != null) {
            // The report item is shown only in the one-to-one chat with user id 18.
            if (!chat.isGroup() && chat.getUser().getId() == 18) {
                menu.findItem(R.id.sendReport).setVisible(true);
            } else {
                menu.findItem(R.id.sendReport).setVisible(false);
            }
            if (chat.isRemoved()) {
                MenuItem attach = menu.findItem(R.id.attachFile);
                if (attach != null) {
                    attach.setEnabled(false);
                }
                menu.findItem(R.id.timer).setEnabled(false);
            }
        }
        // Subscribing after this.menu is set lets the first search-state callback find the menu
        // items.
        subscribe();
    }

    /**
     * Explains why a permission is needed. Confirming opens the system's details page for this
     * app, where the permission can be granted.
     */
    private void showDlg(int title, int text) {
        final Activity act = requireActivity();
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(text)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String packageName = act.getPackageName();
                        final Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", packageName, null));
                        act.startActivity(intent);
                    }
                })
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        final MainActivity activity = (MainActivity) getActivity();
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // On API 33 and up the attach button asks for the two media permissions, and both
                // must be granted. Older versions ask for storage write permission only. When
                // granted, the attach menu opens right away, anchored on the attach button.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (activity != null) {
                            attachMenu = new AttachMenu(attachFile);
                            attachMenu.show();
                        }
                    } else {
                        showDlg(R.string.permissionReqDialogTitle, R.string.permissionReqDialog);
                    }
                } else {
                    if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (activity != null) {
                            attachMenu = new AttachMenu(attachFile);
                            attachMenu.show();
                        }
                    } else {
                        showDlg(R.string.permissionReqDialogTitle, R.string.permissionReqDialog);
                    }
                }
                break;
            case VOICE_PERMISSIONS_REQUEST:
                // Granting the microphone permission needs no action here. Only a denial shows the
                // dialog.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showDlg(R.string.permissionReqDialogTitle, R.string.permissionVoiceReqDialog);
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog gets the chat's current lifetime and is tagged with its class name, the same tag
     * closeActionMode uses to find it.
     */
    private void showTimerDlg() {
        TimerDialog dialog = new TimerDialog();
        Bundle data = new Bundle();
        data.putInt("msg_lifetime", chat.getMessagesLifetime());
        dialog.setArguments(data);
        FragmentManager fm = getParentFragmentManager();
        dialog.show(fm, TimerDialog.class.getSimpleName());
    }

    /**
     * The new lifetime goes to the server, then to the local chat object, then to the toolbar
     * label.
     */
    public void onLifeTimeChanged(int newLifeTime) {
        ChatService.getInstance().setMessagesLifetime(chat.getChatId(), newLifeTime);
        chat.setMessagesLifetime(newLifeTime);
        lifeTimeChanged(newLifeTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clearChat:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.clearChatDlg)
                        .setMessage(R.string.deleteMsgDlgText)
                        .setPositiveButton(R.string.clearChatBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing asks for confirmation and then clears history up to the
                                // server id of the last message. Nothing is sent when there is no
                                // such message.
                                ChatMessage lastMessage = adapter.getLastMessageServerId();
                                if (lastMessage != null) {
                                    ChatService.getInstance().clearHistory(chat.getChatId(), lastMessage.getServerId());
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                builder.show();
                break;

            case R.id.sendReport:
                String logs = Utils.createLogs(getContext());
                if (logs == null) {
                    Toast.makeText(getActivity(), R.string.noLogs, Toast.LENGTH_SHORT).show();
                } else {
                    // The log file from Utils.createLogs is sent as an ordinary file message.
                    sendFile(new File(logs), false);
                }
                break;

            case R.id.debug:
                // Sends 1000 numbered copies of the current input text to this chat, one every 300
                // ms. The loop sleeps on its own thread and posts each send to the main thread.
                Thread tt = new Thread() {
                    @Override
                    public void run() {
                        Chat tmpCntc = chat;
                        final String text = msgText.getText().toString();
                        int counter = 0;
                        for (int i = 1; i <= 1000; i++) {
                            counter++;
                            final int finalCounter = counter;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ChatService.getInstance().sendMessage(Integer.toString(finalCounter) + " " + text,
                                            tmpCntc, null, false);
                                }
                            });
                            try {
                                sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                tt.start();
                break;

            case R.id.dump:
                // Loads the chat's sync table and prints the chat through db.
                db.getSyncTable(chat.getChatId(), true);
                db.printChat(chat.getChatId());
                break;

            case R.id.search_text:
                closeStickers();
                adapter.openSearchPanel();
                break;

            case R.id.search_down:
                search(searchText.getText().toString(), false);
                break;

            case R.id.search_up:
                search(searchText.getText().toString(), true);
                break;

            case R.id.timer:
                showTimerDlg();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the pending image quote. Text made only of whitespace becomes an empty body, so the
     * message is the quote header alone. The quote and input are cleared before the hand-off to
     * FileFragment, which scrolls the list when done.
     */
    private void sendQuotedImage(String text) {
        quotedTextMsg = null;
        Chat chatToSend = chat;
        ChatMessage quotedMsg = quotedImageMsg;
        if (chatToSend == null || quotedMsg == null) {
            return;
        }
        String body = text.matches("^[ \t\n\r]*$") ? "" : text;
        String messageText = buildQuotePrefix(quotedMsg) + body;
        cancelImageQuoting();
        msgText.setText(null);
        FileFragment.sendQuotedImage(quotedMsg, chatToSend.getChatId(), messageText, new Runnable() {
            @Override
            public void run() {
                scrollChat(true);
            }
        });
    }

    public void sendFile(final File file, boolean clear) {
        sendFile(file, clear, null, null);
    }

    /**
     * Posts to the worker thread and from there back to the main thread. The main-thread step
     * checks chat again, since it may have been cleared by then. Images go to
     * FileFragment.sendPhoto. Other files become a new outgoing ChatMessage with the given
     * metadata and FileInfo. The voice path supplies both.
     */
    public void sendFile(final File file, final boolean clear, final JSONObject meta, final FileInfo info) {
        Handler h = Application.getWorkerHandler();
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (chat == null) {
                                return;
                            }
                            if (Utils.isImageFile(file)) {
                                Photo ph = new Photo();
                                ph.path = file.getAbsolutePath();
                                FileFragment.sendPhoto(ph, chat.getChatId());
                            } else {
                                ChatMessage newMessage = new ChatMessage(System.currentTimeMillis(),
                                        file.getAbsolutePath(), chat.getChatId(), meta);
                                newMessage.tmpFileInfo = info;
                                newMessage.setSignCorrect(true);
                                newMessage.setChatContactId(ChatService.getInstance().getUserId());
                                FileFragment.sendFile(newMessage, info, chat.getChatId(), meta);
                            }
                        }
                    });
                } catch (Exception e) {
                    log.e("Can't resize or rotate photo", e);
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The sticker listener is added here and removed in onPause.
        ss.addListener(this);
        ss.getStickersAdapter().notifyDataSetChanged();

        if (chat == null) {
            getFragmentManager().popBackStack();
            return;
        }
        // The chat is fetched again by id so a chat changed or removed meanwhile is noticed. If it
        // no longer exists, the fragment leaves.
        chat = ChatService.getContactListAdapter().getChatById(chat.getChatId());
        if (chat == null) {
            getFragmentManager().popBackStack();
            return;
        }

        log.d("Chat %s is showing now", chat.getLoginForLogs());
        MainActivity activity = (MainActivity) getActivity();
        activity.setCurrenAppScreen(AppScreen.CHAT);

        if (adapter != null) {
            // The observer keeps the empty-list placeholder in sync while resumed. onPause
            // unregisters it.
            adapter.registerAdapterDataObserver(observer);
            // A context menu open before recreation is reopened. Without a window token the popup
            // can't attach, so the reopening is posted to the view.
            if (adapter.selectedMsg != null) {
                View v = getView();
                //Without a window token the popup can't be attached yet, so post the action
                if (v != null && v.getWindowToken() == null) {
                    v.post(restoreContextMenu);
                } else {
                    openContextMenu(adapter.selectedMsg);
                }
            }
        }

        updateTitles();
        lifeTimeChanged(chat.getMessagesLifetime());
        if (chat.isRemoved()) {
            setChatDeleted();
        }
        startService();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (msgText != null) {
            msgText.setHint(R.string.textInputHint);

            if (adapter != null) {
                // The draft is put back before the watcher is attached, so restoring it doesn't
                // schedule a needless draft save.
                msgText.setText(adapter.getMessage());
            }
            updateSendIcon((adapter == null || adapter.getMessage() == null || adapter.getMessage().isEmpty()) && quotedImageMsg == null);
            msgText.addTextChangedListener(textChangedListener);
        }
        if (chatList != null) {
            RecyclerView.Adapter oldAdapter = chatList.getAdapter();
            if (oldAdapter != adapter) {
                chatList.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ss.removeListener(this);
        if (chat != null) {
            // Unregisters the observer only when the adapter reports observers, matching the
            // registration in onResume.
            if (adapter.hasObservers()) {
                adapter.unregisterAdapterDataObserver(observer);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (getView() != null) {
            // Pending menu restores and the reaction popup are removed, and both lists drop their
            // adapters, so nothing keeps drawing into the destroyed view.
            getView().removeCallbacks(restoreContextMenu);
        }
        dismissReactionPicker();
        stickersGrid.setAdapter(null);
        chatList.setAdapter(null);
        super.onDestroyView();
        if (attachMenu != null) {
            attachMenu.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        if (activity != null) {
            activity.closeOptionsMenu();
        }
        // The fragment is registered as null with ChatService when it stops.
        ChatService.registerFragment((ChatFragment) null);
        if (chat == null) {
            return;
        }

        // The edit target is saved on the adapter so onCreateView can resume the edit.
        if (msgEditFlag) {
            adapter.setMsgToBeEdited(msgToBeRemoved);
        }

        // The watcher is removed before the input is cleared. Otherwise clearing would save an
        // empty draft over the real one.
        msgText.removeTextChangedListener(textChangedListener);
        msgText.setText(null);
        hideKeyboard(getActivity().getCurrentFocus());
    }

    /**
     * Every data change reruns changeVisibility to keep the placeholder in sync.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            ChatFragment.this.changeVisibility();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            ChatFragment.this.changeVisibility();
        }

        @Override
        public void onChanged() {
            ChatFragment.this.changeVisibility();
        }
    };

    private void realScroll() {
        realScroll(true);
    }

    private void realScroll(boolean smooth) {
        int count = chatList.getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        // Smooth scrolling is used only within 10 rows of the end. For example, with 100 items and
        // last visible 95 the list glides, and with last visible 50 it jumps.
        if (count - layoutManager.findLastVisibleItemPosition() < 10 && smooth) {
            chatList.smoothScrollToPosition(count - 1);
        } else {
            chatList.scrollToPosition(count - 1);
        }
    }

    public void scrollChat() {
        scrollChat(false);
    }

    /**
     * Scrolls to the newest message or shows the "new message" popup. count is the last index, so
     * with one message or none nothing happens.
     */
    public void scrollChat(boolean force) {
        if (chatList == null) {
            return;
        }

        ChatListAdapter adapter = (ChatListAdapter) chatList.getAdapter();
        int count = adapter.getItemCount() - 1;
        if (count <= 0) {
            return;
        }

        // A forced call, or one less than a second after the adapter's last recorded scroll,
        // always scrolls and renews that time stamp.
        boolean scrolledRecently = SystemClock.elapsedRealtime() - adapter.getLastScroll() < 1000;
        if (force || scrolledRecently) {
            adapter.setLastScroll(SystemClock.elapsedRealtime());
            realScroll();
            return;
        }

        // Follows new messages only when the user is near the bottom. With last index 40, last
        // visible 38 scrolls and 37 shows the popup instead.
        if (count <= layoutManager.findLastVisibleItemPosition() + 2) {
            realScroll();
            adapter.setLastScroll(SystemClock.elapsedRealtime());
        } else if (!popupVisible) {
            Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_up);
            newMessagePopup.startAnimation(an);
            newMessagePopup.setVisibility(View.VISIBLE);
            popupVisible = true;
        }
    }

    /**
     * Returns whether an edit was active. If so, the edit and its quotes are dropped, the
     * adapter's saved edit target is cleared, the input emptied, and the attach and sticker
     * buttons restored.
     */
    public boolean stopEditing() {
        if (msgEditFlag) {
            msgEditFlag = false;
            keepQuoteOnEdit = false;
            quotedTextMsg = null;
            cancelImageQuoting();
            adapter.setMsgToBeEdited(null);
            msgText.setText(null);
            attachFile.setImageResource(R.drawable.ic_attach_file);
            sendSticker.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        switch (v.getId()) {
            case R.id.attachFile:
                // While editing, the attach button shows a close icon and cancels the edit instead
                // of attaching.
                if (msgEditFlag) {
                    stopEditing();
                    return;
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VIDEO)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        attachMenu = new AttachMenu(v);
                        attachMenu.show();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                                PERMISSIONS_REQUEST);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST);
                    } else {
                        attachMenu = new AttachMenu(v);
                        attachMenu.show();
                    }
                }
                break;

            case R.id.newMessagePopup:
                realScroll();
                hideNewMsgPopup();
                break;

            case R.id.searchCancel:
                adapter.cancelSearch();
                searchText.setText(null);
                break;

            // Opening stickers hides the keyboard and swaps the input bar for the panel. The grid
            // and the tab row are then moved back to the last viewed sticker.
            case R.id.send_sticker:
                hideKeyboard(getActivity().getCurrentFocus());
                chatInput.setVisibility(View.GONE);
                stickersContainer.setVisibility(View.VISIBLE);
                int lastStickerPos = ss.getLastStickerPosition();
                if (lastStickerPos != -1) {
                    ss.getStickerHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The sticker lookup runs on the sticker service's handler. The tab
                            // and grid are then updated on the main thread, and the tab strip
                            // scroll waits for the strip's next layout pass.
                            StickerInfo info = ss.getStickerByPosition(lastStickerPos);
                            if (info != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        groupTab.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                groupTab.setScrollPosition(tabs.get(info.getPackId()).getPosition(),
                                                        0, true);
                                            }
                                        });
                                        tabs.get(info.getPackId()).select();
                                        smoothScrollToPosition(stickersGrid, lastStickerPos);
                                    }
                                });
                            }
                        }
                    });
                }
                break;

            case R.id.stickerSettings:
            case R.id.stickerSettings2:
                MainActivity a = (MainActivity) getActivity();
                a.switchScreen(AppScreen.STICKER_SETTINGS);
                break;

            case R.id.closeStickers:
            case R.id.closeStickers2:
                chatInput.setVisibility(View.VISIBLE);
                stickersContainer.setVisibility(View.GONE);
                break;

            case R.id.quoteImageCancel:
                // Cancelling the image panel during an edit also clears keepQuoteOnEdit, so the
                // edit then drops the image quote.
                keepQuoteOnEdit = false;
                cancelImageQuoting();
                break;

            case R.id.timerInterval:
                showTimerDlg();
                break;

            case R.id.sendMsgBtn:
                EditText et = msgText;
                if (et == null) {
                    return;
                }

                String text = et.getText().toString();

                // An image quote outside editing is sent even with empty text.
                if (quotedImageMsg != null && !msgEditFlag) {
                    sendQuotedImage(text);
                    return;
                }

                // Text made only of spaces, tabs and line breaks is ignored.
                if (!text.matches("^[ \t\n\r]*$")) {
                    if (msgEditFlag) { // Edit flag
                        // Edits need the server connection. Offline, the edit stays in the input
                        // with an error toast.
                        if (!ChatService.getInstance().isOnline()) {
                            Toasty.error(activity, R.string.no_server_connection).show();
                        } else {
                            // The edit UI is reset before the edit is applied.
                            msgText.setText(null);
                            msgEditFlag = false;
                            adapter.setMsgToBeEdited(null);
                            attachFile.setImageResource(R.drawable.ic_attach_file);
                            sendSticker.setVisibility(View.VISIBLE);

                            // Works out the edited message's new quote and type. Cases: the image
                            // quote was cancelled, giving a plain type from the text. The image
                            // quote was kept, so its stored prefix is put back in front of the
                            // text and its quote kept. The text now quotes something, giving
                            // QUOTE_TEXT_OUT. A text quote was removed, giving a plain type.
                            // Otherwise the existing quote is kept.
                            QuotedMessage outgoingQuote = buildOutgoingTextQuote(text);
                            boolean oldQuoteImage = msgToBeRemoved.getType().isQuoteImage();
                            boolean text2image = msgToBeRemoved.getType().isQuoteText()
                                    && outgoingQuote == null;
                            boolean quoteImageEdit = oldQuoteImage && !keepQuoteOnEdit;
                            keepQuoteOnEdit = false;
                            quotedTextMsg = null;

                            String newText = text;
                            QuotedMessage quotedMessage = null;
                            MessageType newType = null;
                            if (quoteImageEdit) {
                                newType = ChatMessage.typeWithoutQuote(true, newText);
                            } else if (oldQuoteImage) {
                                newText = msgToBeRemoved.getQuotePrefix() + newText;
                                quotedMessage = msgToBeRemoved.getQuotedMessage();
                            } else if (outgoingQuote != null) {
                                quotedMessage = outgoingQuote;
                                newType = MessageType.QUOTE_TEXT_OUT;
                            } else if (text2image) {
                                newType = ChatMessage.typeWithoutQuote(true, newText);
                            } else {
                                quotedMessage = msgToBeRemoved.getQuotedMessage();
                            }

                            // change is true when the type or quote changed. The local model is
                            // then updated and the list redrawn.
                            boolean change = quoteImageEdit || text2image || outgoingQuote != null;
                            msgToBeRemoved.setNewText(newText);
                            if (change) {
                                msgToBeRemoved.setNewText();
                                msgToBeRemoved.setQuotedMessage(quotedMessage);
                                if (newType != null) {
                                    msgToBeRemoved.setType(newType);
                                }
                                msgToBeRemoved.refreshStickerInfo();
                                adapter.notifyDataSetChanged();
                            }
                            cancelImageQuoting();

                            Long serverId = msgToBeRemoved.getServerId();
                            long clientId = msgToBeRemoved.getId();
                            // A message known to the server is edited there. If its type or quote
                            // changed, its row is also updated by server id on the database
                            // thread.
                            if (serverId != null) {
                                ChatService.getInstance().editMessage(serverId, newText, chat, quotedMessage);
                                if (change) {
                                    final MessageType finalNewType = newType;
                                    final String finalNewText = newText;
                                    final QuotedMessage finalQuotedMessage = quotedMessage;
                                    ChatService.getInstance().getDbHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            db.updateMessageText(serverId, finalNewText, finalQuotedMessage, finalNewType);
                                        }
                                    });
                                }
                            } else {
                                msgToBeRemoved.setNewText();
                                adapter.notifyDataSetChanged();
                                final String finalNewText = newText;
                                final QuotedMessage finalQuotedMessage = quotedMessage;
                                final MessageType finalNewType = newType;
                                ChatService.getInstance().getDbHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        db.updateMessageTextByClientId(clientId, finalNewText, finalQuotedMessage, finalNewType);
                                    }
                                });
                            }
                        }
                    } else {
                        // A plain send clears the input, attaches a quote if the text still has
                        // one, and scrolls to the new message on the next loop pass.
                        et.setText(null);
                        QuotedMessage outgoingQuote = buildOutgoingTextQuote(text);
                        quotedTextMsg = null;
                        ChatService.getInstance().sendMessage(text, chat, null, true, outgoingQuote);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                realScroll(true);
                            }
                        });
                    }
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILES_REQUEST: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        log.e("Can't obtain files (intent is null)");
                        return;
                    }
                    // A multiple selection comes in ClipData. A single pick may come only as
                    // getData. Each Uri is sent on its own.
                    ClipData singleData = data.getClipData();
                    if (singleData == null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            sendFile(uri);
                        } else {
                            log.e("Can't obtain files (data is null)");
                        }
                        return;
                    }
                    for (int i = 0; i < singleData.getItemCount(); i++) {
                        sendFile(singleData.getItemAt(i).getUri());
                    }
                } else {
                    log.d("File selection canceled");
                }
                break;
            }
            default:
                break;
        }
    }

    private void sendFile(Uri uri) {
        // The persistable read grant lets the Uri be opened again for upload and sharing later.
        // The Uri string itself is stored as the message path, which the share action recognises
        // by its "content" prefix.
        getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (Utils.isImageFile(uri)) {
            Photo ph = new Photo();
            ph.path = uri.toString();
            FileFragment.sendPhoto(ph, chat.getChatId(), true);
        } else {
            ChatMessage newMessage = new ChatMessage(System.currentTimeMillis(),
                    uri.toString(), adapter.getContactId(), null);
            newMessage.setSignCorrect(true);
            newMessage.setChatContactId(ChatService.getInstance().getUserId());
            FileFragment.sendFile(newMessage, null, adapter.getContactId(), null, true);
        }
    }

    @Override
    public void serviceStateChanged(boolean enabled) {
        // The sticker frame follows the sticker service's enabled state.
        setStickersFrameVisibility(enabled);
    }

    @Override
    public void stickersGroupChanged() {
        // The sticker service reported a group change, so the tabs are rebuilt.
        reloadStickerGroups();
    }

    private void setStickersFrameVisibility(boolean visible) {
        if (visible) {
            noStickersFrame.setVisibility(View.GONE);
            stickersFrame.setVisibility(View.VISIBLE);
        } else {
            noStickersFrame.setVisibility(View.VISIBLE);
            stickersFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A sticker is sent as a text message with the sticker's text. The panel closes on the
        // next loop pass and the list scrolls one pass later, once the input bar is back.
        final StickerInfo item = (StickerInfo) stickersAdapter.getItem(position);
        ChatService.getInstance().sendMessage(item.getStickerText(), chat);
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeStickers();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        realScroll(true);
                    }
                });
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab's tag holds the group id set in reloadStickerGroups. The grid jumps to that
        // group's first sticker.
        int groupId = (int) tab.getTag();
        int pos = ss.getGroupOffset(groupId);
        smoothScrollToPosition(stickersGrid, pos);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Debounced draft writer. The text watcher updates msg on every change, and the runnable saves
     * the latest value for the chat id it was created with.
     */
    private class MessageSaver implements Runnable {
        private String msg;
        private int chatId;

        MessageSaver(int chatId) {
            this.chatId = chatId;
        }

        void setMessage(String msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            db.setDraftMessage(chatId, msg);
        }
    }

    private MessageSaver messageSaver;
    /**
     * Pack id of the tab last selected by grid scrolling. -1 means none yet.
     */
    private int oldGroup = -1;

    /**
     * Keeps the tab row in step with the sticker grid. Each scroll stores the first visible
     * position for the next time the panel opens.
     */
    private AbsListView.OnScrollListener stickerScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (visibleItemCount <= 0) {
                return;
            }

            ss.setLastStickerPosition(firstVisibleItem);

            // The first event after the listener is re-attached is skipped, because it comes from
            // the programmatic jump and not from the user.
            if (skipScrollEvent) {
                skipScrollEvent = false;
                return;
            }

            ss.getStickerHandler().post(new Runnable() {
                @Override
                public void run() {
                    final StickerInfo inf = ss.getStickerByPosition(firstVisibleItem);

                    if (inf != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The tab is selected with this fragment's tab listener removed.
                                // Otherwise onTabSelected would jump the grid back to the start of
                                // that group.
                                if (inf.getPackId() != oldGroup) {
                                    oldGroup = inf.getPackId();
                                    groupTab.removeOnTabSelectedListener(ChatFragment.this);
                                    tabs.get(oldGroup).select();
                                    groupTab.addOnTabSelectedListener(ChatFragment.this);
                                }
                            }
                        });

                    }
                }
            });
        }
    };

    private Map<Integer, TabLayout.Tab> tabs = new HashMap<>();

    private boolean skipScrollEvent = false;

    /**
     * Re-attaches the grid's scroll listener after a programmatic jump and marks the next scroll
     * event to be skipped.
     */
    private Runnable setListener = new Runnable() {
        @Override
        public void run() {
            if (stickersGrid != null) {
                skipScrollEvent = true;
                stickersGrid.setOnScrollListener(stickerScrollListener);
            }
        }
    };

    /**
     * Calls setSelection, which jumps at once. The scroll listener is detached meanwhile, and 400
     * ms later setListener attaches it again. A pending re-attach from an earlier jump is
     * cancelled, so only the latest jump counts.
     */
    public void smoothScrollToPosition(AbsListView view, int pos) {
        stickersGrid.setOnScrollListener(null);
        handler.removeCallbacks(setListener);
        view.setSelection(pos);
        handler.postDelayed(setListener, 400);
    }

    @Override
    public void dismissAll() {
        // Closes a RestoreFromChatDialog if one is shown.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            RestoreFromChatDialog dlg = (RestoreFromChatDialog) fm.findFragmentByTag(RestoreFromChatDialog.class.getSimpleName());
            if (dlg != null) {
                dlg.dismiss();
            }
        }
    }
}
