/*
 * Search screen that puts an EditText into the action bar and filters ChatService's shared contact
 * list adapter as the user types, while also asking the service to search users on the server.
 * Each text change posts a local filter at once and reschedules the server search 300 ms later, so
 * a burst of typing sends only its final text. onSearchResult turns the server's JSON users that
 * are not already contacts into Chat entries and hands them to the same adapter. The results list
 * or the not-found panel is shown depending on whether server results arrived and whether the
 * filtered list is empty.
 */
package dorreren.me;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;

public class ContactSearchFragment extends BaseFragment {
    /**
     * Application-wide handler used both to debounce searches and to delay showing the keyboard.
     */
    Handler handler = Application.getHandler();

    EditText userName;
    private MenuItem close;

    @BindView(R.id.userNotFoundName)
    TextView userNotFoundName;
    @BindView(R.id.userNotFound)
    View userNotFound;
    @BindView(R.id.results)
    RecyclerView results;
    private View searchPanel;
    /**
     * lastSentText is the query actually passed to the service; lastText is the newest typed text,
     * which may not have been sent yet.
     */
    private String lastSentText;
    private String lastText;

    /**
     * Server results always show the list; otherwise the not-found panel, naming the last sent
     * query, appears only when the filtered adapter has no items.
     */
    private void setSearchResultVisibility(boolean serverSearchResults) {
        if (serverSearchResults) {
            userNotFound.setVisibility(View.GONE);
            results.setVisibility(View.VISIBLE);
        }
        else if (ChatService.getContactListAdapter().getItemCount() == 0) {
            userNotFound.setVisibility(View.VISIBLE);
            userNotFoundName.setText(lastSentText);
            results.setVisibility(View.GONE);
        }
        else {
            userNotFound.setVisibility(View.GONE);

            results.setVisibility(View.VISIBLE);
        }
    }

    private List data = new LinkedList();

    Runnable localSearcher = new Runnable() {
        @Override
        public void run() {
            ChatService.getContactListAdapter().setNameFilter(lastText);
            ChatService.getContactListAdapter().hasFilteredData();

            ChatService.getContactListAdapter().notifyDataSetChanged();

        }
    };

    /**
     * Copies lastText before calling the service, so the not-found panel and getLastFilter report
     * the query that was sent.
     */
    Runnable searcher = new Runnable() {
        @Override
        public void run() {
            lastSentText = lastText;
            service.searchUsers(lastText);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        MainActivity activity = ((MainActivity) getActivity());

        // Inflated without a parent because it becomes the action bar's custom view rather than
        // part of this fragment's layout.
        searchPanel = inflater.inflate(R.layout.search_frg_toolbar, null);
        userName = searchPanel.findViewById(R.id.userName);

        data.clear();
        activity.setTitle(null);
        activity.setSubTitle(null);
        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT
                );
        activity.getSupportActionBar().setCustomView(searchPanel, layoutParams);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);

        activity.setFragment(this);

        View ret = inflater.inflate(R.layout.frg_search_contact, container, false);
        // The @BindView fields stay null until this binding, so nothing above may touch results or
        // the not-found views.
        unbinder = ButterKnife.bind(this, ret);

        LinearLayoutManager contactListLayoutManager = new LinearLayoutManager(activity);
        results.setLayoutManager(contactListLayoutManager);
        // The adapter is shared through ChatService, so filter changes made here persist outside
        // this screen until they are reset.
        results.setAdapter(ChatService.getContactListAdapter());

        setHasOptionsMenu(true);

        userName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // The search key only hides the keyboard; searching is already driven by text
                // changes.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard(getActivity().getCurrentFocus());
                    return true;
                }
                return false;
            }
        });

        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable sable) {
                String string = sable.toString();

                // The menu may not exist yet; onCreateOptionsMenu applies the same visibility rule
                // when it does.
                if (close != null) {
                    close.setVisible(!string.isEmpty());
                }

                // Removing both pending runnables keeps a delayed search from refilling the list
                // after the field is cleared.
                if (string.length() < 1) {
                    ChatService.getContactListAdapter().setNameFilter(null);
                    ChatService.getContactListAdapter().notifyDataSetChanged();
                    setSearchResultVisibility(false);
                    handler.removeCallbacks(searcher);
                    handler.removeCallbacks(localSearcher);
                } else {
                    lastText = string;
                    // Typing "a", "ab", "abc" within 300 ms cancels the first two server searches
                    // and sends only "abc", while each local filter runs right away.
                    handler.removeCallbacks(searcher);
                    handler.postDelayed(searcher, 300);
                    handler.post(localSearcher);
                }
            }
        });
        // Clears filter state left in the shared adapter and in this fragment from an earlier use
        // of the screen.
        ChatService.getContactListAdapter().setNameFilter(null);
        lastText = null;
        lastSentText = null;
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items left by other screens before adding this menu's clear item.
        menu.clear();

        inflater.inflate(R.menu.usersearch_menu, menu);

        close = menu.findItem(R.id.clear);
        if (userName != null) {
            close.setVisible(!(userName.getText().toString().isEmpty()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.clear:
                lastSentText = null;
                // Setting empty text triggers afterTextChanged, which also cancels pending
                // searches; lastSentText is cleared first so the not-found panel shows no stale
                // query.
                userName.setText(null);
                data.clear();
                ChatService.getContactListAdapter().setNameFilter(null);
                ChatService.getContactListAdapter().notifyDataSetChanged();
                setSearchResultVisibility(false);
                item.setVisible(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onSearchResult(JSONArray users) {

        // idx cycles through ChatDB.colors: with 3 colors, new users get colors 0, 1, 2, 0. Users
        // already in the contact list are skipped and use no color.
        List list = new LinkedList();
        int idx = 0;

        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            int id = user.optInt("id");
            boolean online = user.optBoolean("online");
            String name = user.optString("login");
            String nickname = user.optString("nickname");

            // optString returns an empty string for a missing key, so the login is kept unless a
            // non-empty nickname exists.
            if (!nickname.isEmpty()) {
                name = nickname;
            }

            if (ChatService.getContactListAdapter().getChatByUserId(id) == null) {
                list.add(new Chat(id, name, ChatDB.colors[idx++], online));
                idx %= ChatDB.colors.length;
            }


        }

        ChatService.getContactListAdapter().setSearchResults(list);
        ChatService.getContactListAdapter().notifyDataSetChanged();
        // Kept so getLastResults can return the latest server list.
        lastServerResults = list;
        // Server results count only if at least one user was new; otherwise visibility falls back
        // to whether the filtered list is empty.
        setSearchResultVisibility(list.size() > 0);
    }

    private List lastServerResults = new LinkedList();

    /**
     * Posted 800 ms after onResume and removed in onStop, so it never runs for a stopped screen.
     */
    private Runnable showKeyboard = new Runnable() {
        @Override
        public void run() {
            if (userName != null) {
                userName.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userName, InputMethodManager.SHOW_FORCED);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCurrenAppScreen(AppScreen.SEARCH);
        handler.postDelayed(showKeyboard, 800);
        startService();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cast sets the static type of the null argument passed to registerFragment.
        ChatService.registerFragment((ContactSearchFragment) null);
        handler.removeCallbacks(showKeyboard);
    }

    public void setOnline(boolean b) {

    }

    public View getSearchPanel() {
        return searchPanel;
    }

    /**
     * Returns the last query sent to the server, not the latest text typed.
     */
    public String getLastFilter() {
        return lastSentText;
    }

    public List getLastResults() {
        return lastServerResults;
    }
}
