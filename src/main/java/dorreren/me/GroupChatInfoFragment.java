/*
 * Shows the participants of one group chat and lets the user remove them or add contacts, sending
 * each change to ChatService. The chat comes from setChat or, after recreation, from the id saved
 * in onSaveInstanceState; onResume leaves the screen when there is none. onCreateView builds a
 * list of User rows, with an entry for the user unless the chat is removed followed by every chat
 * member, sorts it by nick and shows it through ChatUsersAdapter. The addUser menu item switches
 * the same RecyclerView between that adapter and the shared ContactListAdapter for picking
 * contacts, and a second tap adds the contacts that were picked.
 */
package dorreren.me;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import dorreren.me.db.Chat;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.ContactListMode;
import dorreren.me.db.User;

public class GroupChatInfoFragment extends BaseFragment {
    private Chat chat;
    /**
     * Bundle key under which the chat id is saved and restored.
     */
    private final String CHAT_ID = "contactId";
    private ChatUsersAdapter adapter;

    @BindView(R.id.usersList)
    RecyclerView usersList;

    public void setOnline(boolean online) {
    }

    /**
     * Holds the same list the fragment builds, so sorting it or appending to data changes what it
     * shows. A true isChatRemoved hides every remove button.
     */
    class ChatUsersAdapter extends RecyclerView.Adapter {

        List<User> data;
        private LayoutInflater inflater;
        boolean isChatRemoved;

        ChatUsersAdapter(List<User> data, boolean isChatRemoved) {
            this.data = data;
            this.isChatRemoved = isChatRemoved;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is created once from the first parent and then reused.
            if (this.inflater == null)
                this.inflater = LayoutInflater.from(parent.getContext());
            View root = this.inflater.inflate(R.layout.item_group_chat_user, parent, false);
            return new UserHolder(root);
        }

        class UserHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.avatar)
            ImageView avatar;
            @BindView(R.id.userName)
            TextView username;
            @BindView(R.id.removeUser)
            ImageView removeUser;

            View root;

            public UserHolder(View v) {
                super(v);
                root = v;
                ButterKnife.bind(this, v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            User contact = data.get(position);
            var holder1 = (UserHolder) holder;
            holder1.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatService.getContactListAdapter();
                }
            });
            holder1.avatar.setImageDrawable(contact.getIcon());
            holder1.username.setText(contact.getNick());
            // The own entry (id -1) can't be removed
            if (!isChatRemoved && contact.getId() != -1)
                holder1.removeUser.setVisibility(View.VISIBLE);
            else
                holder1.removeUser.setVisibility(View.INVISIBLE);
            // The handler clears its own listener first, so a second tap on the same row can't
            // remove it again. The row leaves the local list at once and the request goes to
            // ChatService.
            holder1.removeUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder1.removeUser.setOnClickListener(null);
                    data.remove(holder1.getAdapterPosition());
                    notifyItemRemoved(holder1.getAdapterPosition());
                    ChatService.getInstance().removeParticipantFromGroupChat(chat.getChatId(), contact.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setFragment(this);
        View root = inflater.inflate(R.layout.frg_group_chat_info, container, false);
        unbinder = ButterKnife.bind(this, root);

        // With no chat set, a saved id restores it from the contact list. A missing id (default
        // -1) or an unknown chat returns no view, and onResume then pops the back stack.
        if (chat == null) {
            if (savedInstanceState != null) {
                int id = savedInstanceState.getInt(CHAT_ID, -1);
                if (id == -1)
                    return null;
                ContactListAdapter adapter = ChatService.getContactListAdapter();
                chat = adapter.getChatById(id);
                if (chat == null)
                    return null;
            }
        }
        updateTitles();

        ContactListAdapter cla = ChatService.getContactListAdapter();
        List<User> data = new LinkedList<>();
        SharedPreferences prefs = AppSettings.getInstance().getSharedPreferences();
        // The user's display name is the nickname if it is non-empty, else the login, else "User";
        // with no preferences at all a fixed fallback is used. Example: login "anna" with an empty
        // nickname gives "anna" and the avatar letter "a".
        String myName;
        int myColor;
        if (prefs != null) {
            myName = prefs.getString(ChatService.CFG_LOGIN, null);
            String nickname = prefs.getString(ChatService.CFG_NICKNAME, null);
            if (nickname != null && !nickname.isEmpty()) {
                myName = nickname;
            } else if (myName == null || myName.isEmpty())
                myName = "User";
        } else {
            myName = "Вы";
        }
        // The user's avatar colour is the theme's myIconColor, unless a chat with the user's own
        // id exists; that chat's colour is used instead.
        Chat myChat = cla.getChatByUserId(ChatService.getInstance().getUserId());
        myColor = Utils.getColorFromAttr(requireActivity(), R.attr.myIconColor);
        if (myChat != null) {
            myColor = myChat.getColor(requireActivity());
        }
        var myIcon = new CircleAvatar(myColor, myName.substring(0, 1), false);
        User me = new User(-1, myName, false, null);
        me.setIcon(myIcon);
        // A removed chat lists only its members, without the user's own entry.
        if (!chat.isRemoved())
            data.add(me);
        for (int userId : (List<Integer>) chat.getChatUsers()) {
            User user = null;
            Chat usrChat = cla.getChatByUserId(userId);
            // Members without their own chat keep the contact list's User object and get a grey
            // avatar. Members with one get a new User built from that chat's nick, colour and
            // online state.
            if (usrChat == null) {
                user = cla.getUser(userId);
                CircleAvatar icon = new CircleAvatar(Color.GRAY, user.getNick().substring(0, 1), user.isOnline());
                user.setIcon(icon);
            } else {
                String nick = usrChat.getNickname();
                userId = usrChat.getUserId();
                int color = usrChat.getColor(requireActivity());
                boolean online = usrChat.isOnline();
                user = new User(userId, nick, online, new CircleAvatar(color, nick.substring(0, 1), online));
            }
            data.add(user);
        }
        adapter = new ChatUsersAdapter(data, chat.isRemoved());
        usersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // String.compareTo is case-sensitive, so "Zoe" sorts before "adam". Sorting after the
        // adapter is created still works because the adapter holds this same list.
        Comparator<User> compar = (u1, u2) -> u1.getNick().compareTo(u2.getNick());
        Collections.sort(data, compar);
        usersList.setAdapter(this.adapter);

        unbinder = ButterKnife.bind(this, root);
        hideKeyboard(mainActivity.getCurrentFocus());
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ContactListAdapter cla = ChatService.getContactListAdapter();
        int id = item.getItemId();
        if (id == R.id.addUser) {
            // Toggles between the participant list and contact selection for adding users
            if (this.usersList.getAdapter() == adapter) {
                // While contacts are being picked, the item shows a done icon and the contact list
                // runs in EDIT_CHAT mode with the direct chats of current members hidden; a member
                // with no such chat isn't hidden.
                item.setIcon(R.drawable.ic_done);
                cla.setListMode(ContactListMode.EDIT_CHAT);
                List<Integer> ids = new LinkedList<>();
                for (Integer id2 : (List<Integer>) chat.getChatUsers()) {
                    Chat usersTalker = cla.getChatByUserId(id2);
                    if (usersTalker != null)
                        ids.add(usersTalker.getChatId());
                }
                cla.setHiddenContacts(ids);
                this.usersList.setAdapter(cla);
                cla.notifyDataSetChanged();
            } else {
                // On the second tap every selected contact becomes a row and its user id goes into
                // a set, so a contact picked twice is sent once.
                List<Chat> addUsers = cla.getSelectedContacts();
                Set<Integer> participantsAdded = new HashSet<>();
                for (var t : addUsers) {
                    int color = t.getColor(requireActivity());
                    int userId = t.getUserId();
                    String nick = t.getNickname();
                    boolean online = t.isOnline();
                    User u = new User(userId, nick, online, new CircleAvatar(color, nick.substring(0, 1), online));
                    participantsAdded.add(userId);
                    this.adapter.data.add(u);
                }
                item.setIcon(R.drawable.ic_unauth);
                // The local rows are added without waiting for the service. The list is then
                // re-sorted by User's natural ordering, not the nick comparator, and the
                // participant adapter is put back.
                ChatService.getInstance().addParticipantsToGroupChat(this.chat.getChatId(), participantsAdded);
                Collections.sort(this.adapter.data);
                this.usersList.setAdapter(adapter);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.group_chat_info_menu, menu);
        // Adding is offered only when a chat exists and isn't removed.
        if (this.chat == null || this.chat.isRemoved())
            menu.findItem(R.id.addUser).setVisible(false);

    }

    /**
     * Skipped while the fragment has no activity; chat must already be set.
     */
    private void updateTitles() {
        var mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.setCurrenAppScreen(AppScreen.GROUP_CHAT_INFO);
            mainActivity.setTitle(chat.getNickname());
            mainActivity.setSubTitle(null);
        }
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu isn't called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the chat id so onCreateView can find the chat again after recreation.
        super.onSaveInstanceState(outState);
        if (chat != null) {
            outState.putInt(CHAT_ID, chat.getChatId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No chat means onCreateView couldn't restore one, so the screen is left.
        if (chat == null) {
            getFragmentManager().popBackStack();
            return;
        }
        updateTitles();
        ((MainActivity) getActivity()).setCurrenAppScreen(AppScreen.GROUP_CHAT_INFO);
        startService();
    }

}
