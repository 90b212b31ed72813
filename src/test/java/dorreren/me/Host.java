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
     * Stops the replacement server started by startServer, dropping every connection; its accounts
     * and chats stay for the next startServer, as over a real server's restart.
     */
    public static void stopServer() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("stop").invoke(null);
    }

    /**
     * Lets the given time pass on the app's clock, a second at a time, each looper (main and
     * background) running what falls due before the next, as on a device. Timers (reconnect
     * delays, offline delays) need it.
     */
    public static void pass(long ms) {
        for (long left = ms; left > 0; left -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(left, 1000)));
            for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
    }

    /**
     * Whether the replacement server counts the user online, as their contacts see them.
     */
    public static boolean serverSaysOnline(int userId) {
        try {
            return (Boolean) ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer")
                    .getMethod("userOnline", int.class).invoke(null, userId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the signed-in user's chat with themself, as the contact search's "add" does for a found
     * user, and returns it once it is in the contact list.
     */
    public static dorreren.me.db.Chat addOwnChat() throws InterruptedException {
        ChatService service = ChatService.getInstance();
        service.addContact(service.getUserId(), "add_contact");
        await("the own chat in the contact list", 20000, () -> !ChatService.getContactListAdapter().getContacts().isEmpty());
        return ChatService.getContactListAdapter().getContacts().get(0);
    }

    /**
     * As await, with the app's clock running as fast as real time (for app work that waits on
     * its own timers, such as a delayed send).
     */
    public static void awaitRunning(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long last = System.currentTimeMillis(), end = last + timeoutMs;
        while (true) {
            long now = System.currentTimeMillis();
            pass(now - last);
            last = now;
            if (condition.getAsBoolean()) return;
            if (now > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Opens a chat from the contacts screen with a tap on its row.
     */
    public static void openChat(MainActivity activity, dorreren.me.db.Chat chat) throws InterruptedException {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.contactList);
        await("the chat's row", 5000, () -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ChatService.getContactListAdapter().getContacts().get(list.getChildAdapterPosition(row)).getChatId() == chat.getChatId())
                row.performClick();
        }
        await("the chat screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT);
    }
}
