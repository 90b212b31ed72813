package dorreren.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import com.kennyc.bottomsheet.BottomSheetMenuDialogFragment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import dorreren.me.db.Chat;
import dorreren.me.db.ChatStatus;

/**
 * The host's part for the app under Robolectric: the replacement server, the main looper, and a
 * plain description of what a screen shows.
 */
public final class Host {

    private Host() {
    }

    /**
     * The least time a wait gives: on a loaded machine of two cores, the server's answers and the
     * app's worker threads can take many times as long as on a free one.
     */
    static final long ROOM = 60000;

    /**
     * Starts the replacement server in this JVM, outside Robolectric's sandbox, unless one runs
     * already as a process of its own (-Dstubserver.external=true).
     */
    public static void startServer() throws Exception {
        if (Boolean.getBoolean("stubserver.external")) return;
        ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("start").invoke(null);
    }

    /**
     * Runs the main looper until the condition holds; fails after the timeout, or after ROOM where
     * that is longer.
     */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, ROOM);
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
        startLogIn(activity, login, password);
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
        if (!signedIn.await(ROOM, TimeUnit.MILLISECONDS)) throw new AssertionError("Timed out signing " + login + " in elsewhere");
        return socket;
    }

    /**
     * Starts signing in from the login screen as Host.logIn does, without waiting for the outcome
     * (for a sign-in the server refuses).
     */
    public static void startLogIn(MainActivity activity, String login, String password) {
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

    /**
     * The app state one phone keeps for a login: its preferences (keys, guid, device id) and its
     * database files.
     */
    public static final class Phone {
        final Map<String, Object> prefs = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
    }

    /**
     * Hands the user another phone with the app on it, while logged out: this login's state on the
     * current one (preferences and database files) is taken out and returned, and the given
     * phone's state is put in its place (null: a phone the account was never used on). The app
     * makes a guid for a login with no state, so each phone signs in as a device of its own.
     */
    @SuppressWarnings("unchecked")
    public static Phone swapPhone(String login, Phone other) throws IOException {
        Context context = Application.getContext();
        SharedPreferences pref = context.getSharedPreferences(login, Context.MODE_PRIVATE);
        Phone taken = new Phone();
        taken.prefs.putAll(pref.getAll());
        SharedPreferences.Editor edit = pref.edit().clear();
        for (Map.Entry<String, Object> e : other == null ? Collections.<String, Object>emptyMap().entrySet() : other.prefs.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) edit.putString(e.getKey(), (String) v);
            else if (v instanceof Integer) edit.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Long) edit.putLong(e.getKey(), (Long) v);
            else if (v instanceof Float) edit.putFloat(e.getKey(), (Float) v);
            else if (v instanceof Boolean) edit.putBoolean(e.getKey(), (Boolean) v);
            else if (v instanceof Set) edit.putStringSet(e.getKey(), (Set<String>) v);
        }
        edit.commit();
        File dir = context.getDatabasePath(login + ".db").getParentFile();
        File[] files = dir.listFiles((d, name) -> name.startsWith(login + ".db"));
        for (File f : files == null ? new File[0] : files) {
            taken.files.put(f.getName(), Files.readAllBytes(f.toPath()));
            Files.delete(f.toPath());
        }
        if (other != null) {
            for (Map.Entry<String, byte[]> e : other.files.entrySet()) {
                Files.write(new File(dir, e.getKey()).toPath(), e.getValue());
            }
        }
        return taken;
    }

    /**
     * What the replacement server keeps of a login's account (stubserver.ChatHub.account): its
     * new-devices setting and devices. Only for a server in this JVM.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> serverAccount(String login) throws Exception {
        return (Map<String, Object>) ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer")
                .getMethod("account", String.class).invoke(null, login);
    }

    /**
     * Clicks the shown view under root whose text is the given one, as the user taps it.
     */
    public static void clickText(View root, CharSequence text) {
        View view = findText(root, text.toString());
        if (view == null) throw new AssertionError("No \"" + text + "\" shown in:\n" + describeView(root));
        view.performClick();
    }

    /**
     * The shown view under root whose text is the given one, or null.
     */
    public static View findText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Every shown text and control under root, one per line, as Host.describe gives a window's.
     */
    public static String describeView(View root) {
        StringBuilder sb = new StringBuilder();
        describe(root, sb);
        return sb.toString();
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
        long last = System.currentTimeMillis(), end = last + Math.max(timeoutMs, ROOM);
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

    /**
     * Taps the given digits on the PIN pad shown in the activity's window, one by one.
     */
    public static void typePin(Activity activity, String digits) {
        for (char c : digits.toCharArray()) {
            int id = activity.getResources().getIdentifier("pin" + c, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Types the password into the PIN pad's or the settings' "enter your password" dialog, taps OK
     * and waits until the dialog has closed (the passkey is computed on the worker thread first).
     */
    public static void confirmPassword(String password) throws InterruptedException {
        await("the password dialog", 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pwd) != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwd)).setText(password);
        dialog.findViewById(R.id.ok).performClick();
        await("the password dialog to close", 30000, () -> !dialog.isShowing());
    }

    /**
     * Sets the PIN (or the destruction PIN) from the settings screen as the user does: turns the
     * switch on, types the PIN on the pad and confirms with the account password. Waits until the
     * server's answer has brought the settings screen back.
     */
    public static void setPinInSettings(MainActivity activity, boolean destruction, String pin, String password)
            throws InterruptedException {
        if (activity.getCurrentAppScreen() != AppScreen.SETTINGS) activity.switchScreen(AppScreen.SETTINGS);
        await("the settings screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.SETTINGS
                && activity.findViewById(R.id.setPinSwitch) != null);
        activity.findViewById(destruction ? R.id.setPinDestroySwitch : R.id.setPinSwitch).performClick();
        await("the PIN pad", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        typePin(activity, pin);
        confirmPassword(password);
        await("the settings screen after the PIN was set", 20000, () -> activity.getCurrentAppScreen() == AppScreen.SETTINGS
                && (destruction ? ChatService.getInstance().hasPinDestroy() : ChatService.getInstance().hasPin()));
    }

    /**
     * Lets time pass on the device's clock in one-second steps, running the main looper and giving
     * the app's background threads a moment at each step. One jump of more than 15 s would look
     * like deep sleep to ChatService's sleep watchdog, which then drops the connection.
     */
    public static void passTime(java.time.Duration time) throws InterruptedException {
        for (long s = 0; s < time.getSeconds(); s++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends files from the chat as its attach menu's "File" does: taps the attach button (the media
     * permissions granted) and "File", and answers the document picker with the Uris.
     */
    public static void pickFiles(MainActivity activity, ChatFragment chat, android.net.Uri... uris) {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        chat.attachFile.performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_file).performClick();
        android.content.Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        android.content.Intent result = new android.content.Intent();
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            android.content.ClipData clip = android.content.ClipData.newRawUri(null, uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new android.content.ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /**
     * What the replacement server stores under the file id, read through its download address.
     */
    public static byte[] serverFile(String fileId) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://files.example/file-download/" + fileId).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * The file's bytes after the first 16, decrypted from AES-CBC with the key alone: in CBC only
     * the first block needs the IV, and FileInfo's JSON keeps none (the IV's key there is a blank
     * literal, whose value the id's overwrites).
     */
    public static byte[] decryptPastFirstBlock(byte[] key, byte[] encrypted) throws Exception {
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.IvParameterSpec(new byte[16]));
        byte[] plain = aes.doFinal(encrypted);
        return java.util.Arrays.copyOfRange(plain, 16, plain.length);
    }

    /**
     * Like await, but the device's clock moves on with the real time waited, so delayed tasks (the
     * 100 ms before a message is sent, the draft saver, self-destruct timers) run as on a device.
     */
    public static void awaitLive(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + Math.max(timeoutMs, ROOM);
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

    /**
     * Opens the chat with the user from the contacts screen and returns its fragment.
     */
    public static ChatFragment openChat(MainActivity activity, int userId) throws InterruptedException {
        tapContact(activity, userId);
        await("the chat screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CHAT
                && activity.getChatFragment() != null && activity.getChatFragment().chatList != null);
        return activity.getChatFragment();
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
