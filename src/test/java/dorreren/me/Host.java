package dorreren.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the app under Robolectric: the replacement server, the main looper, and a
 * plain description of what a screen shows.
 */
public final class Host {

    private Host() {
    }

    /**
     * Starts the replacement server in this JVM, outside Robolectric's sandbox, unless one runs
     * already as a process of its own (-Dstubserver.external=true).
     */
    public static void startServer() throws Exception {
        if (Boolean.getBoolean("stubserver.external")) return;
        ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("start").invoke(null);
    }

    /**
     * Runs the main looper until the condition holds; fails after the timeout.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Signs a new user up from the login screen, as the sign-up form does once its fields are valid,
     * and waits for the contacts screen with the app online. The form's own check can't pass: the
     * login pattern in Utils.getLoginError is a blank literal, which no login matches.
     */
    public static void signUp(MainActivity activity, String login, String password) throws InterruptedException {
        activity.findViewById(R.id.linkReg).performClick();
        await("the sign-up screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.SIGN_UP);
        SignupFragment signup = (SignupFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        signup.login.setText(login);
        signup.password.setText(password);
        signup.loginString = login;
        signup.passwordString = password;
        signup.service.generateRandomGuid();
        ChatService.getInstance().checkLoginAvailability(login);
        await("the contacts screen, online", 120000,
                () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS && ChatService.getInstance().isOnline());
    }

    /**
     * Signs a user in from the login screen, as LoginFragment.login does once its fields are valid
     * (the blank login pattern stops the form's own check), and waits for the contacts screen.
     */
    public static void logIn(MainActivity activity, String login, String password) throws InterruptedException {
        LoginFragment form = (LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        form.userName.setText(login);
        form.password.setText(password);
        form.loginString = login;
        form.passwordString = password;
        AppSettings.init(Application.getContext(), login);
        SharedPreferences pref = AppSettings.getInstance().getSharedPreferences();
        RsaUtils rsaUtils = RsaUtils.getInstance(Application.getContext());
        rsaUtils.setSharedPreferences(pref);
        String key = rsaUtils.getPublicKeyString();
        Application.getWorkerHandler().post(() -> {
            if (key == null) {
                form.service.generateRandomGuid();
                ChatService.getInstance().checkLoginAndPassword(login, password);
            } else {
                ChatService.getInstance().setPref(pref);
                form.service.signIn(login, password, key);
            }
        });
        await("the contacts screen, online", 120000,
                () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS && ChatService.getInstance().isOnline());
    }

    /**
     * Logs out with the settings screen's button and waits for the login screen.
     */
    public static void logOut(MainActivity activity) throws InterruptedException {
        activity.switchScreen(AppScreen.SETTINGS);
        await("the settings screen", 5000, () -> activity.findViewById(R.id.logout) != null);
        activity.findViewById(R.id.logout).performClick();
        await("the login screen", 20000, () -> activity.getCurrentAppScreen() == AppScreen.LOGIN
                && activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    /**
     * The title and every shown text and control of the activity's window, one per line.
     */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
            sb.append("title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        describe(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                sb.append(kind).append(": ").append(shown).append('\n');
        } else if (view.isClickable() && view.getContentDescription() != null) {
            sb.append("control: ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), sb);
    }

    /**
     * Like await, but the device's clock moves on with the real time waited, so delayed tasks (the
     * 100 ms before a message is sent, the draft saver, self-destruct timers) run as on a device.
     */
    public static void awaitLive(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Taps the contacts screen's row of the one-to-one chat with the user, as the user does (a tap
     * opens a contact's chat or accepts an incoming request), and returns that chat.
     */
    public static dorreren.me.db.Chat tapContact(MainActivity activity, int userId) throws InterruptedException {
        await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        dorreren.me.db.ContactListAdapter contacts = ChatService.getContactListAdapter();
        await("the chat with user " + userId, 20000, () -> contacts.getChatByUserId(userId) != null);
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.contactList);
        dorreren.me.db.Chat chat = contacts.getChatByUserId(userId);
        list.scrollToPosition(contacts.getContacts().indexOf(chat));
        await("the chat's row", 5000, () -> list.findViewHolderForAdapterPosition(contacts.getContacts().indexOf(chat)) != null);
        list.findViewHolderForAdapterPosition(contacts.getContacts().indexOf(chat)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /**
     * Makes two new users contacts of each other: the first signs up; the second signs up and adds
     * the first, as the search result's dialog does; the first logs in again and accepts with a tap.
     * Returns {first user id, second user id}; the first user stays logged in.
     */
    public static int[] twoContacts(MainActivity activity, String first, String second, String password) throws InterruptedException {
        signUp(activity, first, password);
        int firstId = ChatService.getInstance().getUserId();
        logOut(activity);
        signUp(activity, second, password);
        int secondId = ChatService.getInstance().getUserId();
        ChatService.getInstance().addContact(firstId, "add_contact");
        await("the outgoing request", 20000, () -> ChatService.getContactListAdapter().getChatByUserId(firstId) != null);
        logOut(activity);
        logIn(activity, first, password);
        tapContact(activity, secondId);
        await("the accepted contact", 20000, () -> {
            dorreren.me.db.Chat c = ChatService.getContactListAdapter().getChatByUserId(secondId);
            return c != null && c.getStatus() == dorreren.me.db.ChatStatus.CONTACT;
        });
        return new int[] {firstId, secondId};
    }

    /**
     * Opens the chat with the user from the contacts screen and returns its fragment.
     */
    public static ChatFragment openChat(MainActivity activity, int userId) throws InterruptedException {
        tapContact(activity, userId);
        await("the chat screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT
                && activity.getChatFragment() != null && activity.getChatFragment().chatList != null);
        return activity.getChatFragment();
    }

    /**
     * Types the text into the chat's field and taps Send; waits until the server has taken it (the
     * message has its server id) and returns the message.
     */
    public static dorreren.me.db.ChatMessage sendText(ChatFragment chat, String text) throws InterruptedException {
        chat.msgText.setText(text);
        chat.sendMsgBtn.performClick();
        dorreren.me.db.ChatListAdapter list = (dorreren.me.db.ChatListAdapter) chat.chatList.getAdapter();
        dorreren.me.db.ChatMessage[] sent = new dorreren.me.db.ChatMessage[1];
        awaitLive("\"" + text + "\" sent", 20000, () -> {
            for (int i = list.getItemCount() - 1; i >= 0; i--) {
                dorreren.me.db.ChatMessage m = list.getMessageByIndex(i);
                if (text.equals(m.getText()) && m.getServerId() != null) {
                    sent[0] = m;
                    return true;
                }
            }
            return false;
        });
        return sent[0];
    }

    /**
     * The messages a chat screen holds, oldest first, left out those deleted on this device.
     */
    public static java.util.List<dorreren.me.db.ChatMessage> messages(ChatFragment chat) {
        dorreren.me.db.ChatListAdapter list = (dorreren.me.db.ChatListAdapter) chat.chatList.getAdapter();
        java.util.List<dorreren.me.db.ChatMessage> result = new java.util.ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            if (!list.getMessageByIndex(i).isRemoved()) result.add(list.getMessageByIndex(i));
        }
        return result;
    }

    /**
     * Long-presses the row of the message in the chat's list, as the user does to open the
     * message's context menu (and the reaction picker).
     */
    public static void longPress(ChatFragment chat, dorreren.me.db.ChatMessage message) throws InterruptedException {
        dorreren.me.db.ChatListAdapter list = (dorreren.me.db.ChatListAdapter) chat.chatList.getAdapter();
        int position = list.getPositionByServerId(message.getServerId());
        chat.chatList.scrollToPosition(position);
        await("the message's row", 5000, () -> chat.chatList.findViewHolderForAdapterPosition(position) != null);
        chat.chatList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves the chat screen with Back and, a few seconds later on the device's clock (as a user
     * takes to reach the settings), logs out. The chat saves its draft on the DB thread 2 s after
     * the field last changed (sending clears it); a logout before that closes the database under
     * the saver, whose NullPointerException ends the DB thread.
     */
    public static void leaveChatAndLogOut(MainActivity activity) throws InterruptedException {
        activity.onBackPressed();
        await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        for (int s = 0; s < 3; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        boolean[] ran = new boolean[1];
        ChatService.getInstance().getDbHandler().post(() -> ran[0] = true);
        await("the DB thread's pending work", 5000, () -> ran[0]);
        logOut(activity);
    }

    /**
     * Taps the item of the toolbar's menu (in its overflow or as an icon), which must be shown.
     */
    public static void tapMenuItem(Activity activity, int itemId) {
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        android.view.MenuItem item = menu.findItem(itemId);
        if (item == null || !item.isVisible()) throw new AssertionError("The menu shows no " + activity.getResources().getResourceEntryName(itemId));
        menu.performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the shown text in a window over the activity (a popup such as the reaction picker).
     */
    public static void tapInPopup(Activity activity, String text) {
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                activity.getSystemService(android.view.WindowManager.class));
        for (View window : windows.getViews()) {
            if (window == activity.getWindow().getDecorView()) continue;
            View found = findText(window, text);
            if (found != null) {
                found.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No popup shows " + text);
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Taps the item of the context toolbar (action mode) shown over the activity: as an icon, or
     * in the list its overflow button opens. The item must be shown and enabled.
     */
    public static void tapActionItem(Activity activity, int itemId) {
        View bar = findView(activity.getWindow().getDecorView(), androidx.appcompat.widget.ActionBarContextView.class);
        View item = bar == null ? null : findMenuItemView(bar, itemId);
        View overflow = bar == null ? null : findView(bar, androidx.appcompat.widget.ActionMenuView.class);
        if (item == null && overflow != null) {
            ViewGroup icons = (ViewGroup) overflow;
            icons.getChildAt(icons.getChildCount() - 1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                    activity.getSystemService(android.view.WindowManager.class));
            for (View window : windows.getViews()) {
                if (item == null && window != activity.getWindow().getDecorView()) item = findMenuItemView(window, itemId);
            }
        }
        if (item == null) throw new AssertionError("The context toolbar shows no " + activity.getResources().getResourceEntryName(itemId));
        if (item.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            item.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The menu of the context toolbar (action mode) shown over the activity, shown items or not.
     */
    public static android.view.Menu actionMenu(Activity activity) {
        View bar = findView(activity.getWindow().getDecorView(), androidx.appcompat.widget.ActionBarContextView.class);
        View icons = bar == null ? null : findView(bar, androidx.appcompat.widget.ActionMenuView.class);
        if (icons == null) throw new AssertionError("No context toolbar is shown");
        return ((androidx.appcompat.widget.ActionMenuView) icons).getMenu();
    }

    private static View findView(View view, Class<?> type) {
        if (!view.isShown()) return null;
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static View findMenuItemView(View view, int itemId) {
        if (!view.isShown()) return null;
        if (view instanceof androidx.appcompat.view.menu.MenuView.ItemView) {
            androidx.appcompat.view.menu.MenuItemImpl data = ((androidx.appcompat.view.menu.MenuView.ItemView) view).getItemData();
            if (data != null && data.getItemId() == itemId && data.isVisible() && data.isEnabled()) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findMenuItemView(((ViewGroup) view).getChildAt(i), itemId);
                if (found != null) return found;
            }
        return null;
    }
}
