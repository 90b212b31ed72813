package dorreren.me.db;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.Application;
import dorreren.me.BackButtonIcon;
import dorreren.me.BaseFragment;
import dorreren.me.ChatService;
import dorreren.me.CircleAvatar;
import dorreren.me.ContactSelectedListener;
import dorreren.me.ContactsFragment;
import dorreren.me.R;
import dorreren.me.Utils;

/**
 * The chat list ChatService keeps once for the whole app. It holds every chat and user of the
 * contact list, the unread counters (shown on the back button badge too) and the rows of the
 * current ContactListMode: all chats, one-to-one contacts to pick for a group (NEW_CHAT,
 * EDIT_CHAT), the name-filtered chats plus the server's search results (SEARCH), and the chats a
 * shared file can go to (FILE_SEND).
 */
public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Delivery-state icons of an outgoing last message, indexed by MessageState.CODE.
     */
    private static final int[] STATE_ICONS = {R.drawable.ic_unsend_msg, R.drawable.ic_not_delivered_msg,
            R.drawable.ic_delivered_msg, R.drawable.ic_read_msg};

    private Map<Integer, Chat> chats = new HashMap<>();
    private Map<Integer, User> users = new HashMap<>();
    private List<Chat> contacts = new ArrayList<>();
    private List<Chat> data = new ArrayList<>();
    private List<Chat> searchResults = new LinkedList<>();
    private List<Integer> hiddenContacts = new LinkedList<>();
    private String nameFilter;
    private ContactListMode listMode = ContactListMode.CONTACTTS;
    private boolean initialized;
    private Chat lastSelectedContact;
    private ContactsFragment contactsFragment;
    private ContactSelectedListener contactSelectedListener;
    private BackButtonIcon backButtonIcon;
    private AlertDialog addContactDialog;

    class ContactHolder extends RecyclerView.ViewHolder {
        ImageView icon, deliveryState, selectedMark;
        TextView name, lastMessage, time, unreadCounter;

        ContactHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.contactIcon);
            name = v.findViewById(R.id.contactName);
            lastMessage = v.findViewById(R.id.lastMessage);
            time = v.findViewById(R.id.lastMessageTime);
            deliveryState = v.findViewById(R.id.deliveryState);
            unreadCounter = v.findViewById(R.id.unreadCounter);
            selectedMark = v.findViewById(R.id.selectedMark);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION)
                    onItemClick(view, data.get(position), position);
            });
            v.setOnLongClickListener(view -> {
                int position = getAdapterPosition();
                // Only the contacts screen has a menu for a chat.
                if (position == RecyclerView.NO_POSITION || listMode != ContactListMode.CONTACTTS
                        || contactsFragment == null)
                    return false;
                contactsFragment.onLongItemClick(data.get(position));
                return true;
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ContactHolder h = (ContactHolder) holder;
        Chat chat = data.get(position);
        Context context = h.itemView.getContext();
        h.icon.setImageDrawable(getIcon(chat));
        h.name.setText(chat.getNickname());
        ChatMessage msg = chat.getLastMessage();
        if (msg != null) {
            h.lastMessage.setText(getLastMessageText(context, chat, msg));
            h.time.setText(DateUtils.isToday(msg.getTime())
                    ? DateFormat.getTimeFormat(context).format(new Date(msg.getTime()))
                    : Utils.getDateString(msg.getTime()));
        } else {
            // A contact request with no messages says which way it goes; a tap accepts an incoming one.
            h.lastMessage.setText(chat.getStatus() == ChatStatus.UNAUTH_IN ? context.getString(R.string.contactRequestIn)
                    : chat.getStatus() == ChatStatus.UNAUTH_OUT ? context.getString(R.string.contactRequestOut) : null);
            h.time.setText(null);
        }
        if (msg != null && msg.fromMe() && msg.getState() != null) {
            h.deliveryState.setImageResource(STATE_ICONS[msg.getState().CODE]);
            h.deliveryState.setVisibility(View.VISIBLE);
        } else {
            h.deliveryState.setVisibility(View.GONE);
        }
        int unread = chat.getUnreadMessages();
        h.unreadCounter.setText(Integer.toString(unread));
        h.unreadCounter.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        boolean selecting = listMode == ContactListMode.NEW_CHAT || listMode == ContactListMode.EDIT_CHAT;
        h.selectedMark.setVisibility(selecting && chat.isSelected() ? View.VISIBLE : View.GONE);
    }

    private String getLastMessageText(Context context, Chat chat, ChatMessage msg) {
        switch (msg.getType()) {
            case TEXT_IN:
            case TEXT_OUT:
            case QUOTE_TEXT_IN:
            case QUOTE_TEXT_OUT:
                return msg.getText();
            case STICKER_IN:
            case STICKER_OUT:
                return context.getString(R.string.sticker);
            case EVENT_IN:
            case EVENT_OUT:
                // Event texts are worded by the chat's message adapter, when that chat has one.
                ChatListAdapter chatAdapter = ChatDB.getInstance(context).getChatAdapter(chat.getChatId(), false);
                try {
                    return chatAdapter == null ? null : chatAdapter.getEventText(msg, new JSONObject(msg.getText()));
                } catch (JSONException e) {
                    return null;
                }
            default:
                return context.getString(R.string.contactListFile);
        }
    }

    private CircleAvatar getIcon(Chat chat) {
        // The icon is kept on the chat until the chat changes (see notifyChatChanged).
        if (chat.getBackground() == null)
            chat.setBackground(chat.createIcon());
        return (CircleAvatar) chat.getBackground();
    }

    /**
     * A tap opens the chat (through ContactsFragment), toggles the selection of a contact to add
     * to a group, offers to add a search result as a contact, or hands the chat to the file
     * sharing screen, depending on the mode.
     */
    private void onItemClick(View view, Chat chat, int position) {
        switch (listMode) {
            case NEW_CHAT:
            case EDIT_CHAT:
                chat.setSelected(!chat.isSelected());
                notifyItemChanged(position);
                break;
            case FILE_SEND:
                if (contactSelectedListener != null)
                    contactSelectedListener.onContactSelected(chat);
                break;
            case SEARCH:
                if (chat.getStatus() == ChatStatus.SEARCH_RESULT) {
                    showAddContactDialog(view.getContext(), chat);
                    break;
                }
                // A chat of the contact list opens as on the contacts screen.
            default:
                if (contactsFragment != null && contactsFragment.onItemClick(chat))
                    lastSelectedContact = chat;
        }
    }

    /**
     * A search result's chat id is the found user's id.
     */
    private void showAddContactDialog(Context context, Chat chat) {
        addContactDialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.addContactDlg, chat.getNickname()))
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        ChatService.getInstance().addContact(chat.getChatId(), "add_contact"))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void dismissAll() {
        if (addContactDialog != null)
            addContactDialog.dismiss();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Replaces all chats and users with a fresh contact list. The users map is kept, not copied,
     * so users ChatService adds to it later are found too.
     */
    public void updateData(Map<Integer, Chat> dataMap, Map<Integer, User> users) {
        chats = new HashMap<>(dataMap);
        this.users = users;
        initialized = true;
        rebuild();
        updateCounter();
    }

    public void addContact(Chat chat) {
        chats.put(chat.getChatId(), chat);
        rebuild();
        updateCounter();
    }

    public void deleteContact(int chatId) {
        chats.remove(chatId);
        rebuild();
        updateCounter();
    }

    /**
     * All chats, sorted by Chat's order, whatever the mode shows.
     */
    public List<Chat> getContacts() {
        return contacts;
    }

    public Chat getChatById(Integer chatId) {
        return chats.get(chatId);
    }

    /**
     * The one-to-one chat with the user (the chat with oneself for the own id), or null.
     */
    public Chat getChatByUserId(int userId) {
        for (Chat chat : chats.values()) {
            if (!chat.isGroup() && chat.getUser() != null && chat.getUser().getId() == userId)
                return chat;
        }
        return null;
    }

    /**
     * Ids of the one-to-one chat with the user and of every group the user is in.
     */
    public List<Integer> getChatsByUserId(int userId) {
        List<Integer> ids = new LinkedList<>();
        for (Chat chat : chats.values()) {
            if (chat.isGroup() ? chat.getChatUsers().contains(userId)
                    : chat.getUser() != null && chat.getUser().getId() == userId)
                ids.add(chat.getChatId());
        }
        return ids;
    }

    public CircleAvatar getIconByUserId(int userId) {
        Chat chat = getChatByUserId(userId);
        return chat == null ? null : getIcon(chat);
    }

    public User getUser(Integer userId) {
        return users.get(userId);
    }

    public Collection<User> getUsers() {
        return users.values();
    }

    public String getUserName(Integer userId) {
        User user = getUser(userId);
        return user == null ? null : user.getNick();
    }

    /**
     * Position of the chat among the rows shown, or -1.
     */
    public int getContactPosition(int chatId) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getChatId() == chatId)
                return i;
        }
        return -1;
    }

    /**
     * Redraws the chat's row, with a new icon, since name or online state may have changed.
     */
    public void notifyChatChanged(int chatId) {
        Chat chat = chats.get(chatId);
        if (chat != null)
            chat.setBackground(null);
        int position = getContactPosition(chatId);
        if (position != -1)
            notifyItemChanged(position);
    }

    public void setUserOnline(boolean online, int userId) {
        User user = getUser(userId);
        if (user != null)
            user.setIsOnline(online);
        Chat chat = getChatByUserId(userId);
        if (chat != null)
            notifyChatChanged(chat.getChatId());
    }

    public void setAllOffline() {
        for (User user : users.values())
            user.setIsOnline(false);
        for (Chat chat : chats.values()) {
            if (chat.getUser() != null)
                chat.getUser().setIsOnline(false);
            chat.setBackground(null);
        }
    }

    public void clearKeySentAll() {
        for (Chat chat : chats.values())
            chat.setKeySent(false);
    }

    public void incUnreadCounter(int chatId) {
        Chat chat = chats.get(chatId);
        if (chat != null)
            chat.setUnreadMessages(chat.getUnreadMessages() + 1);
        updateCounter();
    }

    public void decUnreadCounter(int chatId) {
        Chat chat = chats.get(chatId);
        if (chat != null && chat.getUnreadMessages() > 0)
            chat.setUnreadMessages(chat.getUnreadMessages() - 1);
        updateCounter();
    }

    public void markAllAsRead(int chatId) {
        markAllAsRead(chatId, true);
    }

    /**
     * Clears the chat's unread counter; with sort, the list is re-sorted since unread chats come
     * first.
     */
    public void markAllAsRead(int chatId, boolean sort) {
        Chat chat = chats.get(chatId);
        if (chat == null)
            return;
        chat.setUnreadMessages(0);
        updateCounter();
        if (sort)
            sortList();
        notifyChatChanged(chatId);
    }

    public int getTotalUnreadCounter() {
        int total = 0;
        for (Chat chat : chats.values())
            total += chat.getUnreadMessages();
        return total;
    }

    public BackButtonIcon getBackButtonIcon() {
        if (backButtonIcon == null) {
            backButtonIcon = new BackButtonIcon(Application.getContext().getResources().getDisplayMetrics());
            backButtonIcon.setCounter(getTotalUnreadCounter());
        }
        return backButtonIcon;
    }

    private void updateCounter() {
        getBackButtonIcon().setCounter(getTotalUnreadCounter());
    }

    /**
     * Makes the message the last one of its chat and moves the chat to its place.
     */
    public void addLastMessage(ChatMessage msg) {
        Chat chat = chats.get(msg.getContactId());
        if (chat != null) {
            chat.setLastMessage(msg);
            sortList();
        }
    }

    /**
     * The last message of any chat with this client-side id, or null.
     */
    public ChatMessage getLastMessageByClientId(long clientId) {
        for (Chat chat : chats.values()) {
            ChatMessage msg = chat.getLastMessage();
            if (msg != null && Long.valueOf(clientId).equals(msg.getId()))
                return msg;
        }
        return null;
    }

    /**
     * Called after a message was removed: when it was the chat's last message, the newest stored
     * one takes its place.
     */
    public void updateLastMessage(int chatId, Long removedServerId) {
        Chat chat = chats.get(chatId);
        if (chat == null || chat.getLastMessage() == null
                || !Objects.equals(chat.getLastMessage().getServerId(), removedServerId))
            return;
        chat.setLastMessage(ChatDB.getInstance(Application.getContext()).getLastChatMessage(chatId, true));
        notifyChatChanged(chatId);
    }

    /**
     * Sorts the chats and tells the list only which rows moved, came or went.
     */
    public void sortList() {
        List<Chat> old = data;
        rebuild();
        DiffUtil.calculateDiff(new DiffContactList(old, data)).dispatchUpdatesTo(this);
    }

    public void sortAndNotify() {
        rebuild();
        notifyDataSetChanged();
    }

    public Chat getLastSelectedContact() {
        return lastSelectedContact;
    }

    public void setLastSelectedContact(Chat chat) {
        lastSelectedContact = chat;
    }

    public ContactListMode getListMode() {
        return listMode;
    }

    /**
     * A new mode starts with no selected and no hidden contacts. The caller notifies the list.
     */
    public void setListMode(ContactListMode mode) {
        listMode = mode;
        hiddenContacts = new LinkedList<>();
        for (Chat chat : chats.values())
            chat.setSelected(false);
        rebuild();
    }

    /**
     * Chat ids that EDIT_CHAT leaves out (the group's current members).
     */
    public void setHiddenContacts(List<Integer> chatIds) {
        hiddenContacts = chatIds;
        rebuild();
    }

    public List<Chat> getSelectedContacts() {
        List<Chat> selected = new LinkedList<>();
        for (Chat chat : data) {
            if (chat.isSelected())
                selected.add(chat);
        }
        return selected;
    }

    /**
     * Filters the chats SEARCH shows by name or login. Null shows all of them and drops the server
     * results.
     */
    public void setNameFilter(String filter) {
        nameFilter = filter == null ? null : filter.toLowerCase(Locale.getDefault());
        if (filter == null)
            searchResults = new LinkedList<>();
        rebuild();
    }

    /**
     * Whether any chat of the contact list passes the name filter.
     */
    public boolean hasFilteredData() {
        for (Chat chat : data) {
            if (chat.getStatus() != ChatStatus.SEARCH_RESULT)
                return true;
        }
        return false;
    }

    /**
     * Users the server found, as chats built by ContactSearchFragment. SEARCH shows them after the
     * matching chats.
     */
    public void setSearchResults(List<Chat> results) {
        searchResults = results;
        rebuild();
    }

    /**
     * The contacts screen opens the chats and shows their menu; the taps of the other screens are
     * handled here. The contacts screen stays under the others, so only it is kept.
     */
    public void setFragment(BaseFragment fragment) {
        if (fragment instanceof ContactsFragment)
            contactsFragment = (ContactsFragment) fragment;
    }

    public void setContactSelectedListener(ContactSelectedListener listener) {
        contactSelectedListener = listener;
    }

    private void rebuild() {
        contacts = new ArrayList<>(chats.values());
        Collections.sort(contacts);
        List<Chat> rows = new ArrayList<>();
        for (Chat chat : contacts) {
            if (isShown(chat))
                rows.add(chat);
        }
        if (listMode == ContactListMode.SEARCH) {
            for (Chat result : searchResults) {
                // A found user who has become a contact is shown as the contact.
                if (getChatByUserId(result.getChatId()) == null)
                    rows.add(result);
            }
        }
        data = rows;
    }

    private boolean isShown(Chat chat) {
        switch (listMode) {
            case NEW_CHAT:
            case EDIT_CHAT:
                return !chat.isGroup() && !chat.isRemoved() && chat.getStatus() == ChatStatus.CONTACT
                        && chat.getUserId() != ChatService.getInstance().getUserId()
                        && !hiddenContacts.contains(chat.getChatId());
            case SEARCH:
                return nameFilter == null || chat.getNickname().toLowerCase(Locale.getDefault()).contains(nameFilter)
                        || chat.getLogin() != null && chat.getLogin().toLowerCase(Locale.getDefault()).contains(nameFilter);
            case FILE_SEND:
                return !chat.isRemoved() && chat.getStatus() == ChatStatus.CONTACT;
            default:
                return true;
        }
    }
}
