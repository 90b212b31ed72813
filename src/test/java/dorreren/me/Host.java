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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatStatus;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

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
        submitLogIn(activity, login, password);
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
     * The shown row of a contact list (ContactListAdapter's item_contact) whose name reads the
     * given text, or null.
     */
    public static View contactRow(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.contactName);
            if (shown != null && row.isShown() && name.contentEquals(shown.getText())) return row;
        }
        return null;
    }

    /**
     * The chat of the contact list whose peer has the given login, or null.
     */
    public static Chat chatWith(String login) {
        for (Chat chat : ChatService.getContactListAdapter().getContacts())
            if (!chat.isGroup() && chat.getUser() != null && login.equals(chat.getUser().getLogin())) return chat;
        return null;
    }

    /**
     * Makes a and b contacts: a signs up and logs out; b signs up, sends a a contact request (as
     * the search screen's add answer does) and logs out; a logs in and accepts it (as a tap on
     * the request does). a stays signed in. Returns a's user id.
     */
    public static int befriend(MainActivity activity, String a, String b, String password) throws InterruptedException {
        signUp(activity, a, password);
        int aId = ChatService.getInstance().getUserId();
        logOut(activity);
        signUp(activity, b, password);
        ChatService.getInstance().addContact(aId, "add_contact");
        await("the request sent", 10000, () -> chatWith(a) != null);
        logOut(activity);
        logIn(activity, a, password);
        await("the request received", 10000, () -> chatWith(b) != null);
        ChatService.getInstance().addContact(chatWith(b).getUserId(), "accept");
        await("the request accepted", 10000, () -> chatWith(b).getStatus() == ChatStatus.CONTACT);
        return aId;
    }

    /**
     * The added fragment of the given class (dialogs and sheets included) in the activity, or null.
     */
    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    /**
     * The rows of the open bottom sheet menu (a contact's long-press menu), title by title.
     */
    public static List<View> sheetItems(FragmentActivity activity) {
        ViewGroup items = (ViewGroup) ((ViewGroup) find(activity, BottomSheetMenuDialogFragment.class).getView()).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) rows.add(items.getChildAt(i));
        return rows;
    }

    /**
     * Brings a user of this phone online elsewhere while another user has the app: a plain
     * WebSocket signs in with the login, the password and the guid kept in that user's settings
     * here, as the user's app would on its own phone. Closing the socket takes the user offline.
     */
    public static WebSocket signInElsewhere(String login, String password) throws InterruptedException {
        String guid = Application.getContext().getSharedPreferences(login, 0).getString(ChatService.CFG_GUID, null);
        CountDownLatch signedIn = new CountDownLatch(1);
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://ws.chat.example:443").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        if (text.contains("\"signed_in\"")) signedIn.countDown();
                    }
                });
        try {
            socket.send(new JSONObject().put("action", "sign_in").put("request_id", "sign_in").put("platform", "android")
                    .put("protocol", 10).put("login", login).put("passkey", Utils.calcPasskey(login, password))
                    .put("guid", guid).toString());
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        if (!signedIn.await(20, TimeUnit.SECONDS)) throw new AssertionError("Timed out signing " + login + " in elsewhere");
        return socket;
    }

    /**
     * Submits the login screen's form as LoginFragment.login does once its fields are valid (the
     * blank login pattern stops the form's own check), without waiting for the outcome.
     */
    public static void submitLogIn(MainActivity activity, String login, String password) {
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
    }
}
