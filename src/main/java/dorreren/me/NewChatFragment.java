/*
 * Screen for picking contacts to start a group chat. onCreateView takes the shared contact list
 * adapter from ChatService, attaches it to the RecyclerView and registers an observer, so each
 * adapter change reruns setListVisibility. That method switches between a loading state, an empty
 * placeholder and the list. Pressing the floating button collects the selected contacts' user ids
 * and hands them to NewGroupChatDialog under "ids". The observer is unregistered in onDestroyView,
 * and onStop passes null to ChatService.registerFragment.
 */
package dorreren.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import dorreren.me.db.Chat;
import dorreren.me.db.ContactListAdapter;

public class NewChatFragment extends BaseFragment {

    @BindView(R.id.contactList)
    RecyclerView contactList;
    @BindView(R.id.noContactsFrame)
    FrameLayout noContactsFrame;
    @BindView(R.id.loadingContacts)
    FrameLayout loadingContacts;
    @BindView(R.id.fab)
    FloatingActionButton addContact;

    private ContactListAdapter adapter;

    public void setOnline(boolean online) {}

    /**
     * Shows the loading frame and hides the floating button when visible, and does the reverse
     * otherwise, so the two are never shown together.
     */
    public void setInprogressVisibility(boolean visible) {
        if (visible) {
            addContact.setVisibility(View.GONE);
            loadingContacts.setVisibility(View.VISIBLE);
        } else {
            loadingContacts.setVisibility(View.GONE);
            addContact.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Until the adapter reports it is initialized, only the loading state changes and the list and
     * placeholder keep their current visibility. After that, an item count of zero shows the
     * placeholder instead of the list.
     */
    private void setListVisibility() {
        if (!adapter.isInitialized()) {
            setInprogressVisibility(true);
            return;
        }
        setInprogressVisibility(false);
        int size = adapter.getItemCount();
        if (size == 0) {
            noContactsFrame.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        } else {
            noContactsFrame.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only onChanged is overridden, so a notifyDataSetChanged call refreshes the visibility but
     * item range notifications do not.
     */
    private RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            setListVisibility();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The cast requires the hosting activity to be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.setFragment(this);
        View view = inflater.inflate(R.layout.frg_new_chat, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The adapter is taken from ChatService rather than created here, so the observer
        // registered below has to be removed in onDestroyView.
        adapter = ChatService.getContactListAdapter();
        adapter.setFragment(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        contactList.setLayoutManager(layoutManager);
        contactList.setAdapter(adapter);
        adapter.registerAdapterDataObserver(observer);
        // Runs once now, because the observer only fires on later changes.
        setListVisibility();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        activity.setCurrenAppScreen(AppScreen.NEW_CHAT);
        activity.setSubTitle(getString(R.string.selectUsers));
        activity.setTitle(R.string.newChat);
        startService();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before the view goes away stops the RecyclerView from holding on
        // to the shared adapter.
        contactList.setAdapter(null);
        super.onDestroyView();
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ChatService.registerFragment((NewChatFragment) null);
    }

    @OnClick(R.id.fab)
    public void createChat() {
        // An empty selection only shows a toast. Otherwise each selected contact's user id is
        // copied, in list order, into the list the dialog reads back under "ids".
        List<Chat> selected = adapter.getSelectedContacts();
        if (selected.size() == 0) {
            Toast.makeText(getActivity(), R.string.noUsersToAdd, Toast.LENGTH_LONG).show();
        } else {
            ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < selected.size(); ++i) {
                ids.add(selected.get(i).getUserId());
            }
            Bundle args = new Bundle();
            args.putIntegerArrayList("ids", ids);
            NewGroupChatDialog dialog = new NewGroupChatDialog();
            dialog.setArguments(args);
            dialog.show(getParentFragmentManager(), NewGroupChatDialog.class.getSimpleName());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes all menu items, so this screen shows no options menu entries.
        menu.clear();
    }

}
