/*
 * Shows a chat's nickname, login, user id and chat id, each with a copy button that puts the value
 * on the clipboard. The contact is normally given through setContact before the view is created.
 * After recreation, onCreateView reloads it by the chat id that onSaveInstanceState stored, and
 * onResume pops the fragment off the back stack when no contact could be restored. updateTitles
 * sets the activity's screen, title and subtitle, using chat or user wording depending on whether
 * the contact is a group.
 */
package dorreren.me;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import dorreren.me.db.Chat;

public class UserFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle key under which the contact's chat id is saved and read back.
     */
    private final String CONTACT_ID = "contactId";

    @BindView(R.id.userName)
    TextView userName;
    @BindView(R.id.login)
    TextView login;
    @BindView(R.id.userId)
    TextView userId;

    @BindView(R.id.copyUserName)
    View copyUserName;
    @BindView(R.id.copyLogin)
    View copyLogin;
    @BindView(R.id.copyId)
    View copyId;

    @BindView(R.id.userIdLabel)
    TextView userIdLabel;
    @BindView(R.id.copyChatId)
    View copyChatId;
    @BindView(R.id.chatId)
    TextView chatId;

    /**
     * Set through setContact or restored from saved state; null means there is nothing to show,
     * and onResume then leaves the screen.
     */
    private Chat contact;
    private ClipboardManager clipboard;

    public UserFragment() {
    }

    public void setContact(Chat contact) {
        this.contact = contact;
    }

    private void updateTitles() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setCurrenAppScreen(AppScreen.USER_INFO);
            if (this.contact.isGroup()) {
                activity.setSubTitle(getString(R.string.chatInfo));
            } else {
                activity.setSubTitle(getString(R.string.userInfo));
            }
            activity.setTitle(contact.getNickname());
        }
    }

    public void setOnline(boolean updated) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setFragment(this);
        // Restores only when no contact was set directly. A missing id (-1), or an id no longer
        // found in the contact list, returns null with no view, and onResume then pops the back
        // stack.
        if (contact == null && savedInstanceState != null) {
            int chatId = savedInstanceState.getInt(CONTACT_ID, -1);
            if (chatId == -1) {
                return null;
            }
            contact = ChatService.getContactListAdapter().getChatById(chatId);
            if (contact == null) {
                return null;
            }
        }
        updateTitles();
        View view = inflater.inflate(R.layout.frg_user_info, container, false);
        // unbinder is inherited from the base class; the bound view fields can be used only after
        // this call.
        unbinder = ButterKnife.bind(this, view);

        login.setText(contact.getUser().getLogin());
        String nickname = contact.getNickname();
        // An empty nickname shows an italic placeholder rather than blank text.
        if (nickname.isEmpty()) {
            userName.setTypeface(null, Typeface.ITALIC);
            userName.setText(R.string.nicknameNotSet);
        } else {
            userName.setTypeface(null, Typeface.NORMAL);
            userName.setText(nickname);
        }
        chatId.setText(Integer.toString(contact.getChatId()));
        userId.setText(Long.toString(contact.getUserId()));

        copyUserName.setOnClickListener(this);
        copyId.setOnClickListener(this);
        copyLogin.setOnClickListener(this);
        copyChatId.setOnClickListener(this);

        // Group contacts get the chat-id label wording, others the user-id wording.
        if (contact.isGroup()) {
            userIdLabel.setText(R.string.chatId);
        } else {
            userIdLabel.setText(R.string.userId);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Required for onCreateOptionsMenu to be called, and that method clears the menu so this
        // screen shows no options.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (contact != null) {
            outState.putInt(CONTACT_ID, contact.getChatId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contact == null) {
            getFragmentManager().popBackStack();
        } else {
            updateTitles();
            MainActivity activity = (MainActivity) getActivity();
            activity.setCurrenAppScreen(AppScreen.USER_INFO);
            startService();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null unregisters this screen; the cast selects the UserFragment overload of
        // registerFragment.
        ChatService.getInstance().registerFragment((UserFragment) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public void onClick(View view) {
        String text = null;
        switch (view.getId()) {
            case R.id.copyLogin:
                text = contact.getUser().getLogin();
                break;
            case R.id.copyId:
                text = Long.toString(contact.getUserId());
                break;
            case R.id.copyUserName:
                text = contact.getNickname();
                break;
            case R.id.copyChatId:
                text = Long.toString(contact.getChatId());
                break;
        }
        // Null text (a view id not listed above) or an empty value copies nothing and shows no
        // toast.
        if (text != null && !text.isEmpty()) {
            copyText(text);
            Toast.makeText(getActivity(), R.string.textCopied, Toast.LENGTH_SHORT).show();
        }
    }

    private void copyText(String text) {
        // The clipboard service is fetched on the first copy and reused after that.
        if (clipboard == null) {
            clipboard = (ClipboardManager) Application.getContext().getSystemService(
                    Context.CLIPBOARD_SERVICE);
        }
        clipboard.setText(text);
    }
}
