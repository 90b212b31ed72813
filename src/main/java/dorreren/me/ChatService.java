/*
 * Keeps one WebSocket session to the chat server and acts as the hub between that socket, the
 * local ChatDB and whatever activity and fragments are registered in the static fields. Requests
 * leave as JSON objects through client.send, many tagged under the ruid key, while incoming text
 * is queued by onMessage, parsed on one queue thread and dispatched by its event name in
 * inputHandler to one private handler per event. Handlers post adapter and fragment work to
 * handler and database work to dbHandler, and got_history goes to a thread pool, so these paths
 * run on different threads. Connection state lives in state and changes only through setChatState,
 * and a watchdog thread, a once-a-second sleep detector and the autoReconnect handler drop and
 * recreate the client when it stalls. The constructor only builds fields; onCreate, which runs
 * once, creates the client, the database thread and the queue thread and starts connecting.
 */
package dorreren.me;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rm.com.audiowave.AudioWaveView;
import toasty.Toasty;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatEvent;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ChatStatus;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.ContactListMode;
import dorreren.me.db.MessageReaction;
import dorreren.me.db.MessageState;
import dorreren.me.db.QuotedMessage;
import dorreren.me.db.User;
import dorreren.me.files.BaseLoader;
import dorreren.me.files.Downloader;
import dorreren.me.files.FileInfo;
import dorreren.me.files.LoadingState;
import dorreren.me.files.StorageCleaner;
import dorreren.me.files.Uploader;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.sticker.StickerService;

/**
 * Client-side chat session over a WebSocket: sends actions as JSON objects and applies the
 * server's responses. UI objects are touched only through posts to handler, and database key
 * updates go through posts to dbHandler.
 *
 * Socket callbacks never handle messages directly. onMessage only queues the raw text, and one
 * "Message queue" thread started in onCreate parses and handles it. Messages are therefore
 * processed one at a time in arrival order.
 *
 * Adapters are changed only inside handler posts, and database writes go through dbHandler. Server
 * replies are dispatched to the private handlers below by action.
 *
 * Handles the server protocol over the WebSocket: sign-in and sign-up, device management, message
 * statuses and lifetimes. Replies are matched to requests by the value echoed under ruid. UI work
 * is posted to handler and database work to dbHandler.
 *
 * Handles chat events arriving over the websocket: it decrypts incoming messages, checks their
 * signatures, writes them to the database and updates the adapters. Database work is posted to
 * dbHandler, and adapter updates are posted to handler.
 */
public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

    /**
     * Each constant is a key into the shared preferences returned by AppSettings. This class
     * itself reads or writes the session, login, nickname, device id, user id, guid, muted set,
     * token-sent flag, notification sound and vibration switches and the two sticker timestamps
     * under these keys. The fields are public and not final, so any code holding the class could
     * reassign a key, and reads and writes would then stop matching.
     */
    public static String CFG_ANIMATION = "anim";
    public static String CFG_DEVICE_ID = "deviceId";
    public static String CFG_ENCR_FILES = "encr_files";
    public static String CFG_GUID = "guid";
    public static String CFG_HIDE_PREVIEW = "hide_preview";
    public static String CFG_IMAGE_AUTOLOAD = "img_autoload";
    public static String CFG_IMAGE_INTERNET_AUTOLOAD = "img_internet_autoload";
    public static String CFG_LOAD_IMAGES_WITH_HISTORY = "load_img_with_history";
    public static String CFG_LOGIN = "username";
    public static String CFG_MUTED = "muted";
    public static String CFG_NICKNAME = "nickname";
    public static String CFG_NOTIF_PUSH = "notif_push";
    public static String CFG_NOTIF_SOUND = "notif_sound";
    public static String CFG_NOTIF_VIBRO = "notif_vibro";
    public static String CFG_PHOTO_COMPRESSION = "compression";
    public static String CFG_PHOTO_RESOLUTION = "photo_res";
    public static String CFG_REQUEST_NOTIFICATION_PERM_COUNTER = "request_notif_perm_counter";
    public static String CFG_RSA_HASH = "RSA_HASH";
    public static String CFG_SESS = "sess";
    public static String CFG_SHOW_ALL_PHOTOS = "dorreren_all_photos";
    public static String CFG_SHOW_XIAOMI_TIPS = "xiaomiTips";
    public static String CFG_STICKERS_CONFIGURED = "stickers_configured";
    public static String CFG_STICKERS_UPDATED = "stickers_upd";
    public static String CFG_TOKEN_SENT = "tokenSent";
    public static String CFG_USER_ID = "userId";
    public static String CFG_USE_PROTOCOL_A = "use_http";
    public static String CFG_VIDEO_COMPRESSION = "video_compression";
    public static String CFG_VIDEO_QUALITY = "video_quality";
    public static String CFG_VIDEO_SIZE = "video_size";

    public static int MGS_NOTIFICATION_ID = 10;
    public static int NEW_CONTACT_NOTIFICATION_ID = 20;

    /**
     * Static references to the UI objects that are currently registered. registerActivity and the
     * registerFragment overloads set them, and every fragment overload except the
     * ImportFileFragment one first calls clearAll, so normally at most one of the cleared
     * fragments is non-null at a time. Because the fields are static they outlive a single
     * activity, and server handlers check them for null before most uses.
     */
    static private MainActivity act; // active activity
    static private ImportFileActivity importAct;
    static private ContactSearchFragment contactSearchFragment;
    static private ContactsFragment contactsFragment;
    static private ChatFragment chatFragment;
    static private FileFragment fileFragment;
    static private ImportFileFragment importFileFragment;
    static private LoginFragment loginFragment;
    static private SignupFragment signupFragment;
    static private SettingsFragment settingsFragment;
    static private PincodeFragment pincodeFragment;
    static private DevicesFragment devicesFragment;
    static private DebugFragment debugFragment;
    static private NewChatFragment newChatFragment;
    static private GroupChatInfoFragment groupChatInfoFragment;
    static private UserFragment userFragment;
    static private StickerSettingsFragment stickerSettingsFragment;

    /**
     * Set by the constructor and again by onCreate; getInstance returns it, and the static helpers
     * such as setIgnoreLock and registerActivity reach the live service through it.
     */
    static private ChatService instance;

    /**
     * Elapsed-realtime stamp written by registerActivity when the main activity unregisters.
     * isLocked subtracts it from the current time and compares the result in seconds with the pin
     * timeout; null means the app has not been minimized since the process started.
     */
    private static Long lastMinimizeTime;

    /**
     * This is the key under which requests carry an id. Responses that carry it answer this
     * client's own requests.
     *
     * keysUpdated routes replies by comparing this field with fixed strings, so each value sent
     * under this key must match one of those strings exactly.
     *
     * Key under which request ids are sent and echoed back.
     *
     * JSON key for a request tag. The server response carries it back, so the response handler can
     * tell which request it answers.
     */
    public static String
        ruid = "request_id"; // request ID key

    /**
     * Static, so it survives service recreation, but performLogout replaces it with a new, empty
     * adapter. Code that needs the current list should fetch it through getContactListAdapter each
     * time rather than keep the reference.
     */
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();

    /**
     * Set by registerActivity when the pin pad is shown because the lock timeout passed, and
     * cleared when a pin validates, when the pin is deleted, or when a validate_pin error says the
     * server expects set_pin.
     */
    static private boolean lockedByTimeOut = false;

    /**
     * When true, registerActivity skips the pin pad once and then resets the flag. setIgnoreLock
     * may also schedule ignoreDisabler to clear it after a delay.
     */
    static private boolean ignoreLock = false;

    /**
     * Page size for get_message_events. gotMessageEvents treats a page that reaches this size as
     * possibly incomplete and asks for the next page before handling anything.
     */
    public static int EVENTS_LIMIT = 100;

    private ActivityManager activityManager;
    private File backupFile;
    private ChangePasswordDialog changePasswordDialog;
    private boolean cleanerStarted;
    private WebSocketClient client;
    private ConnectivityManager cm;
    private long contactListTime;
    /**
     * Server id of this device, loaded from preferences with -1 when absent and replaced by
     * signed_in and by a keys_updated reply that carries device_id. It is sent with authorize and
     * added to key maps as this device's own entry.
     */
    private int currentDevice;
    private String currentLocale;
    private ChatDB db;
    private Handler dbHandler;
    private DevicesAdapter devicesAdapter;
    private String errorString;
    private FirebaseAnalytics fba;
    private boolean gotoPin;
    /**
     * Per-install identifier sent with sign in, sign up, authorize and update_keys. onCreate
     * creates and stores one when preferences hold none; performLogout sets it to null and
     * saveAuthorizationInfo takes it back from preferences.
     */
    private String guid;
    private boolean hasPin;
    private boolean hasPinDestroy;
    /**
     * Hex key that unlocks the stored RSA and EdDSA private keys and the local database through
     * decryptDb. It comes from the server in signed_in and authorized, or is 32 random bytes when
     * a new account or a device without keys is set up.
     */
    private String homeKey;
    private boolean inited;
    /**
     * Elapsed-realtime stamp read once a second by the watchdog thread; null switches the timeout
     * check off. Only updateWatchdog and stopWatchdog write it.
     */
    private Long lastHeartBeatRx;
    private String lastPin;
    /**
     * Pin sent with every authorize, so a reconnect can re-authorize without asking for it again.
     * It is filled from tmpPin when our own set_pin succeeds, and cleared by logout, by pin
     * deletion and by every wrong-pin reply.
     */
    private String login;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private MediaPlayer mediaPlayer;
    private boolean newDevicesAllowed;
    /**
     * Pair of private and public EdDSA keys from generateEdDSAKeys. keysUpdated saves it when a
     * change_password reply arrives, and gotContacts uses it to re-sign everything when
     * updateKeysFlag is set.
     */
    private Pair newEddsaKeys;
    private String nickName;
    private NotificationManager nm;
    private int pinTimeOut;
    private String pinToValidate;
    private Pinger pinger;
    private ChatListAdapter playingAdapter;
    private ChatMessage playingMessage;
    private int playingMessagePosition;
    private SharedPreferences pref;
    private Sensor proximity;
    private String publicKeyTmp;
    /**
     * Chat id whose set_messages_read request failed. gotContacts marks that chat read again after
     * the next contact list arrives and then sets the field back to null.
     */
    private Integer readAllInThisChat;
    private RsaUtils rsaUtils;
    private SensorManager sensorManager;
    private byte[] sess;
    private String sessionKey;
    private Handler sleepHandler;
    private SoundPool sp;
    private StickerService ss;
    /**
     * Current connection state. It starts as null and is written only at the end of setChatState,
     * after that method has done the bookkeeping for the new state.
     */
    private ChatState state;
    Thread threadGenerator;
    private File tmpFile;
    private String tmpLogin;
    /**
     * Credentials kept from the last signIn call, so onConnect can repeat the sign-in after a
     * reconnect and signedIn can derive EdDSA keys from them on a worker thread.
     */
    private String tmpPassword;
    private String tmpPin;
    /**
     * New EdDSA key pair held between the update_eddsa_keys request and its keys_updated reply,
     * which edsaKeysUpdated then saves under homeKey.
     */
    private byte[] tmpPrivateEdDSAKey;
    private byte[] tmpPublicEdDSAKey;
    /**
     * Set during sign-in when this device must re-sign every key with new EdDSA keys. The first
     * contact list load afterwards runs updateKeysAfterPasswordChanged, and the change_password
     * reply clears the flag.
     */
    private boolean updateKeysFlag;
    private int userId;
    private boolean validatePinFlag;
    private Vibrator vibro;
    /**
     * Length in milliseconds of the voice clip being played, read after prepare; seekTo and
     * assignButtonIcon turn it into positions and percentages.
     */
    private int voiceDuration;

    private Map historyTime = new ConcurrentHashMap();
    private boolean contactListLoaded = false;
    /**
     * When false, log lines omit contact logins and chat ids.
     */
    private boolean logContacts = true;
    private AppSettings appSettings = AppSettings.getInstance();
    /**
     * HH:mm:ss formatter used only to log when the next reconnect attempt or the delayed offline
     * switch will happen.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Application.getContext().getLocale());
    /**
     * addFileStat appends here, so the initial placeholder stays at the front.
     *
     * Статистика
     */
    private StringBuffer stat = new StringBuffer("Нет статистики");
    /**
     * Start stamps for the timing lines appended to stat. connectTime is wall-clock time; authTime
     * and keyTime are elapsed realtime, so only differences of matching clocks are meaningful.
     */
    private long connectTime = -1;
    private long authTime = -1;
    private long keyTime = -1;
    /**
     * -1 means no chat id is set.
     *
     * Id чата пользователя с самим собой
     */
    private int myChatId = -1;

    /**
     * Holds at most 150 raw messages. Since onMessage uses put, a full queue blocks the socket's
     * callback thread until the queue thread takes one.
     */
    private final int QUEUE_SIZE;
    private BlockingQueue queue;
    /**
     * Five threads that run gotHistory away from the queue thread, so history bundles for
     * different chats can be handled at the same time and finish in any order.
     */
    private ExecutorService executer;
    /**
     * Three threads for downloads started from a chat row; preview downloads use the separate
     * imageLoaderExecuter, which clearImageLoaders can discard.
     */
    private ExecutorService loaderExecuter;
    private ExecutorService imageLoaderExecuter;
    private final int PROTOCOL_VERSION;
    private final String SERVER_URL;
    private Logger log;
    private final boolean DEBUG_IO;
    /**
     * Reset to true by every getContacts, set to false when the server rejects a reaction request
     * as an unknown action. canReact and both reaction request methods return early while it is
     * false.
     */
    private boolean reactionsSupported;
    /**
     * Created in the constructor without a looper argument, so it posts to the looper of the
     * thread that built the service. Adapters and fragments are touched only inside posts to it.
     */
    private Handler handler;
    private HistoryLoader historyLoader;
    private final int HEARTBEAT_TIMEOUT;
    private long heartbeatCounter;
    /**
     * Device id to Device for this account, filled by got_devices_list and shared with
     * devicesAdapter, which builds its rows from the same map.
     */
    private Map myDevices;
    /**
     * SoundPool sample ids: index 0 message received, 1 message sent, 2 user added. notifyUser
     * takes the index as its id argument.
     */
    private int[] sounds;
    /**
     * Sample ids that notifyUser could not play at once; the load listener in onCreate plays and
     * removes each when it finishes loading.
     */
    private Set soundsToBePlayed;
    private Runnable ignoreDisabler;
    /**
     * Блокировка на время обновления списка контактов
     */
    private final ReentrantLock lock;
    Thread watchdog;
    /**
     * Last first value from the proximity sensor; -1 at start, so the first event always counts as
     * a change. Above 0 routes voice playback to the music stream, otherwise to the voice-call
     * stream.
     */
    private float lastValue;
    private Runnable playerUpdater;
    private MediaPlayer.OnCompletionListener mediaListener;
    private final Runnable markAllAsReadRunnable;
    private String lastState;
    /**
     * The restarter disconnects the client and posts itself again on the worker handler every 5000
     * ms for as long as it keeps running.
     */
    private final int RESTARTER_DELAY;
    private Runnable restarter;
    private final int MEMORY_INFO_DELAY;
    private final int THREAD_INFO_DELAY;
    private long startTime;
    Runnable memoryInfoDumper;
    /**
     * Main-thread stack logged last, so an unchanged blocked stack is not written again on every
     * 50 ms check.
     */
    private StackTraceElement[] lastStacktrace;
    private Runnable threadStateDumper;
    /**
     * Loader id to loader. Ids come from nextDownLoaderId and nextUpoaderId, which only grow, so
     * an id is never reused within a session.
     */
    Map downloaders;
    Map uploaders;
    private int nextUpoaderId;
    private int nextDownLoaderId;
    /**
     * If neither onConnect nor an error arrives within 13000 ms after connect,
     * initialConnectFailed starts the reconnector.
     */
    private final int INITIAL_RECONNECT_TIMEOUT;
    private Runnable initialConnectFailed;
    /**
     * Handler on the constructing thread's looper; an empty message with what 12345670 triggers
     * one connection attempt, and startReconnector keeps at most one such message pending.
     */
    private Handler autoReconnect;
    private final int RECONNECT_ID;
    /**
     * Set when startReconnector gave up because no activity was registered; registerActivity
     * clears it and starts the reconnector once an activity appears.
     */
    private boolean waitForActivity;
    private boolean debugWatchdog;
    private Map users;
    /**
     * Becomes true after the first getDevicesList call, and then every getContacts also requests
     * the device list, so the devices screen refreshes after each reconnect.
     */
    private boolean getDevList;
    /**
     * Stops a second validate_pin while one is unanswered. gotPinValidationResult, a move to
     * CONNECTING and performLogout reset it.
     */
    private boolean validatePinSent;
    /**
     * Stops a second authorize while one is unanswered. onConnect clears it before authorizing; an
     * authorize error, performLogout and authorized with an activity registered clear it too.
     */
    private boolean isAuthorizeSend;
    boolean hasPinError;
    /**
     * Message start id taken from the server, -1 when none. It is handed to db.setMessageStartId
     * once and then reset to -1.
     */
    long client_message_id;
    /**
     * Delays in ms before the device is reported offline: 60000 normally, 2000 when hurried.
     * overrideDeviceOnlineStatus uses the same numbers as literals.
     */
    private final int OFFLINE_DELAY;
    private final int OFFLINE_DELAY_SCREEN_OFF;
    /**
     * Posted on the worker handler after a delay; when it runs it reports this device offline,
     * unless the state has left ONLINE.
     */
    private Runnable onlineOverrider;
    /**
     * User ids that had stored device-key hashes when get_contacts was sent. gotContacts removes
     * every user present in the reply, and the keys of those left over are deleted.
     */
    private Set knownUsers;
    public boolean hasActualContacts;
    /**
     * LRU map of at most 50 entries from an encrypted chat key to its RSA-decrypted form, both
     * wrapped in BinData so lookups compare content. Access goes through the synchronized
     * putKeysToCache and getKeyFromCache.
     */
    private Map cache;
    /**
     * Per chat, the events gathered across pages of get_message_events; they are handled and the
     * entry removed only when the last page arrives.
     */
    private Map<Integer, Set<ChatEvent>> eventsMap;
    /**
     * Chats with a get_history request in flight. sendGetHistory refuses a second request for the
     * same chat; gotHistory removes the entry, and a move to ONLINE clears the set.
     */
    private Set<Integer> sentHistoryRequests;
    /**
     * Chats whose first history page is still awaited. When onInitialHistoryLoaded empties it,
     * historyLoader is told, and isReadyToLoadAllHistory needs it empty.
     */
    private Set initialHistoryRequests;
    /**
     * Set when performLogout runs without a registered activity; onStartCommand later calls
     * act.logout with errorString and clears both.
     */
    private boolean doLogout;
    private Application context;

    /**
     * Builds every field but starts nothing: the watchdog thread is created here and started in
     * onCreate, and no socket exists until onCreate calls recreateClient.
     */
    ChatService(Application context) {
        QUEUE_SIZE = 150;
        queue = new ArrayBlockingQueue<>(150);
        executer = Executors.newFixedThreadPool(5);
        loaderExecuter = Executors.newFixedThreadPool(3);
        imageLoaderExecuter = Executors.newFixedThreadPool(3);
        PROTOCOL_VERSION = 10;
        SERVER_URL = "wss://chat.example:443";
        log = Logger.getInstanse();
        DEBUG_IO = false;
        reactionsSupported = true;
        handler = new Handler();
        historyLoader = new HistoryLoader(this);
        HEARTBEAT_TIMEOUT = 5000;
        heartbeatCounter = 0;
        myDevices = new HashMap<>();
        sounds = new int[3];
        soundsToBePlayed = new HashSet<>();
        // Clears ignoreLock when the delay set by setIgnoreLock has passed without the pin pad
        // being skipped.
        ignoreDisabler = new Runnable() {
            @Override
            public void run() {
                log.v("Reset ignoreLock by timeout!");
                ignoreLock = false;
            }
        };
        lock = new ReentrantLock();
        // Drops the connection and starts reconnecting when no heartbeat was received for a minute
        watchdog = new Thread("watchdog") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    Long lastHeartBeatRx = ChatService.this.lastHeartBeatRx;
                    if (lastHeartBeatRx != null) {
                        long currentTime = SystemClock.elapsedRealtime();
                        long diff = currentTime - lastHeartBeatRx;
                        // While keys are being generated the stamp is refreshed instead of
                        // compared, so a long key derivation never counts as a missing heartbeat.
                        if (ChatService.this.state == ChatState.KEY_GENERATING) {
                            ChatService.this.log.d("Key generating is in progress. Skip watchdog event");
                            updateWatchdog();
                            return;
                        }
                        // Example: a stamp of 100000 and a current time of 161000 give a diff of
                        // 61000, above 60000, so the client disconnects and stopWatchdog clears
                        // the stamp so the next pass does nothing. The reconnect is posted to
                        // handler because startReconnector uses the autoReconnect handler.
                        if (diff > 60000) {
                            ChatService.this.log.d("currentTime = %d, lastHeartBeat = %d, diff = %d",
                                    currentTime, lastHeartBeatRx, diff);
                            ChatService.this.client.disconnect();
                            stopWatchdog();
                            ChatService.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    log.e("HEARTBEAT TIMEOUT!!");
                                    log.v("Chat state is %s", state.toString());
                                    startReconnector();
                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        lastValue = -1.0F;
        // While a player exists, redraws the playing row every 500 ms by posting itself again;
        // removing it from handler stops the chain.
        playerUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    log.d("Time to update player");
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                    handler.postDelayed(this, 500);
                }
            }
        };
        // Runs when playback ends: releases the player, clears the playing message, redraws its
        // row, stops the redraw loop, drops the proximity wake lock and deletes the decrypted temp
        // copy of the voice file.
        mediaListener = player -> {
            mediaPlayer.release();
            mediaPlayer = null;
            playingMessage = null;
            playingAdapter.notifyItemChanged(playingMessagePosition);
            handler.removeCallbacks(playerUpdater);
            deactivateSensor();
            File file = tmpFile;
            if (file != null) {
                file.delete();
            }
        };
        // Marks the open chat as read only when no activity is registered or the chat screen is
        // showing; onStartCommand posts it 200 ms after a chat fragment registers.
        markAllAsReadRunnable = new Runnable() {
            @Override
            public void run() {
                if ((act == null || act.getCurrentAppScreen() == AppScreen.CHAT) && chatFragment != null) {
                    Chat chat = chatFragment.getChat();
                    if (chat != null) {
                        markAllAsRead(chat.getChatId());
                    }
                }
            }
        };
        lastState = "";
        RESTARTER_DELAY = 5000;
        restarter = new Runnable() {
            @Override
            public void run() {
                log.w("Restart conection!");
                restartConnection();
                Application.getWorkerHandler().postDelayed(restarter, 5000);
            }
        };
        MEMORY_INFO_DELAY = 20000;
        THREAD_INFO_DELAY = 50;
        startTime = SystemClock.elapsedRealtime();
        memoryInfoDumper = new MemoryDumper();
        lastStacktrace = null;
        // Logs the main thread's stack whenever it is blocked with a stack different from the last one
        threadStateDumper = new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    Thread thread = entry.getKey();
                    // Only the thread named main is examined, and only while it is not RUNNABLE.
                    // Its state is logged on every pass, but the full stack and a dump of all
                    // threads only when the stack differs from the last one logged.
                    if (thread.getName().equals("main") && thread.getState() != Thread.State.RUNNABLE) {
                        log.w(">>>> Main thread: %s", thread.getState());
                        if (lastStacktrace != null && Arrays.equals(lastStacktrace, entry.getValue())) {
                            continue;
                        }
                        lastStacktrace = entry.getValue();
                        StringBuffer buffer = new StringBuffer();
                        for (StackTraceElement element : lastStacktrace) {
                            buffer.append(element.toString());
                            buffer.append("\n");
                        }
                        log.d(buffer.toString());
                        Utils.dumpThreads(log);
                    }
                }
                // Reposts itself every 50 ms on the worker handler until setThreadLoggerState
                // removes it.
                Application.getWorkerHandler().postDelayed(threadStateDumper, 50);
            }
        };
        downloaders = new HashMap<>();
        uploaders = new HashMap<>();
        nextUpoaderId = 1;
        nextDownLoaderId = 1;
        INITIAL_RECONNECT_TIMEOUT = 13000;
        // Fires when a connection attempt produced neither onConnect nor onDisconnect within 13 s.
        initialConnectFailed = new Runnable() {
            @Override
            public void run() {
                log.w("No error & no connection. Recreate WebSocket ...");
                startReconnector();
            }
        };
        autoReconnect = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each attempt drops pending duplicates and the previous timeout, builds a fresh
                // client, connects and arms a new 13 s timeout. Example: an attempt at 0 s that
                // hangs times out at 13 s, startReconnector then schedules the next attempt for 15
                // s.
                log.d("An attempt to establish connection");
                autoReconnect.removeMessages(12345670);
                handler.removeCallbacks(initialConnectFailed);
                recreateClient();
                setChatState(ChatState.CONNECTING);
                client.connect();
                connectTime = System.currentTimeMillis();
                handler.postDelayed(initialConnectFailed, 13000);
            }
        };
        RECONNECT_ID = 12345670;
        waitForActivity = false;
        debugWatchdog = true;
        users = new HashMap<>();
        getDevList = false;
        validatePinSent = false;
        isAuthorizeSend = false;
        hasPinError = false;
        client_message_id = -1;
        OFFLINE_DELAY = 60000;
        OFFLINE_DELAY_SCREEN_OFF = 2000;
        // Sends the offline override once the delay chosen in overrideDeviceOnlineStatus has
        // passed.
        onlineOverrider = new Runnable() {
            @Override
            public void run() {
                overrideDeviceOnlineStatusInternal(false);
            }
        };
        knownUsers = new HashSet<>();
        hasActualContacts = false;
        // Holds 50 decrypted chat keys; MemoryDumper logs its current size.
        cache = Utils.createLRUMap(50);
        eventsMap = new HashMap<>();
        // Synchronized because the queue thread, dbHandler thread, history pool and handler all
        // add, remove or iterate these sets; iteration still needs a synchronized block, as
        // setChatState uses.
        sentHistoryRequests = Collections.synchronizedSet(new LinkedHashSet<>());
        initialHistoryRequests = Collections.synchronizedSet(new LinkedHashSet<>());
        doLogout = false;
        this.context = context;
        instance = this;
    }

    /**
     * A zero timestamp never schedules ignoreDisabler, so this form only cancels a pending one and
     * sets the flag.
     */
    public static void setIgnoreLock(boolean ignore) {
        setIgnoreLock(ignore, 0);
    }

    /**
     * With a pin set, ignore true and a nonzero timeStamp, ignoreDisabler is scheduled with a
     * delay of timeStamp plus the pin timeout in ms: a timeStamp of 5000 and a 30 s timeout give
     * 35000. Otherwise any pending ignoreDisabler is cancelled. The flag itself is set even when
     * no instance exists yet.
     */
    public static void setIgnoreLock(boolean ignore, long timeStamp) {
        if (instance!=null) {
            instance.log.v("setIgnoreLock %b", ignore);

            if (instance.hasPin && ignore && (timeStamp!=0)) {
                long timeOutMillis = instance.pref.getInt(AppSettings.CFG_PIN_TIMEOUT, 0) * 1000;

                long awakeTime = timeStamp + timeOutMillis;

                Application.getHandler().removeCallbacks(instance.ignoreDisabler);
                Application.getHandler().postDelayed(instance.ignoreDisabler, awakeTime);
            } else {
                Application.getHandler().removeCallbacks(instance.ignoreDisabler);
            }
        }
        ignoreLock = ignore;
    }

    /**
     * Synchronized so appends from several threads do not interleave; onConnect and performLogout
     * replace stat with a new buffer.
     */
    public synchronized void addFileStat(String s) {
        stat.append(s);
    }

    public boolean hasPin() {
        return hasPin;
    }

    public boolean hasPinDestroy() {
        return hasPinDestroy;
    }

    public void setPinTimeOut(int pinTimeOut) {
        this.pinTimeOut = pinTimeOut;
    }

    public boolean isOnline() {
        return state == ChatState.ONLINE;
    }

    public Handler getHandler() {
        return handler;
    }

    public String getLogin() {
        return login;
    }

    public int getMyDeviceId() {
        return currentDevice;
    }

    public void registerChangePasswordDialog(ChangePasswordDialog changePasswordDialog) {

        this.changePasswordDialog = changePasswordDialog;

    }

    /**
     * Key derivation from login and password runs on a new thread because generateEdDSAKeys
     * blocks. A null result closes the password dialog and logs out; otherwise the new keys are
     * sent as an update_keys request tagged change_password, whose reply keysUpdated uses to save
     * newEddsaKeys.
     */
    public void startKeysGenerating(String newPwd) {

        threadGenerator = new Thread() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (changePasswordDialog != null) {
                            changePasswordDialog.showProgress(R.string.eddsa_keys_creating);
                        }
                    }
                });
                newEddsaKeys = RsaUtils.getInstance(Application.getContext()).generateEdDSAKeys(login, newPwd);
                if (newEddsaKeys == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (changePasswordDialog != null) {
                                changePasswordDialog.dismiss();
                                performLogout(true, context.getString(R.string.relogingNeeded));
                            }
                        }
                    });
                } else {
                    updateKeysAfterPasswordChanged((byte[])newEddsaKeys.first, (byte[])newEddsaKeys.second);
                }
                threadGenerator = null;
            }
        };
        threadGenerator.start();
    }

    /**
     * Signs with the new private EdDSA key this device's RSA public key string, the stored EdDSA
     * public key of every trusted contact and the RSA key of each stored device of this account,
     * then sends all of it in one update_keys request. Trusted contacts with no stored key are
     * skipped and logged, not signed.
     */
    private void updateKeysAfterPasswordChanged(byte[] edSK, byte[] edPK) {
        JSONObject pkSignatures = new JSONObject();
        JSONObject trustSignatures = new JSONObject();

        try {
            byte[] rsaSignature = rsaUtils.signData(rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")), edSK);
            for (User u : (Collection<User>) contactListAdapter.getUsers()) {
                if (u.isTrusted()) {
                    byte[] userEddsaPublic = db.getEddsaKey(u.getId());
                    if (userEddsaPublic == null) {
                        log.e("userEddsaPublic == null for user %s", u.getLogin());
                    } else {
                        byte[] signature = rsaUtils.signData(userEddsaPublic, edSK);
                        // Trust signatures are keyed by the user id as a decimal string and carry
                        // the base64 signature.
                        trustSignatures.put(Integer.toString(u.getId()), Utils.toBase64(signature));
                    }
                }
            }

            for (Device d : (Collection<Device>) db.getAllDevices(userId)) {
                byte[] signature = rsaUtils.signData(d.getRsaKey().getBytes(Charset.forName("utf-8")), edSK);
                // Device key signatures are keyed by the device id as a decimal string.
                pkSignatures.put(Integer.toString(d.getDeviceId()), Utils.toBase64(signature));
            }

            JSONObject json = new JSONObject();
            json.put("action", "update_keys")
                    .put("public_key_signatures", pkSignatures)
                    .put("public_key_signature", Utils.toBase64(rsaSignature))
                    .put("signing_key", Utils.bytesToHex(edPK))
                    .put("trust_signatures", trustSignatures)
                    .put(ruid, "change_password");
            client.send(json);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    // Proximity sensor: recreate the player on the speaker or the earpiece, keeping position and speed
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] vs = event.values;
        if (vs.length == 0) {
            return;
        }
        float value = vs[0];
        // Only a change of the first reading matters; repeated identical readings leave the player
        // alone.
        if (lastValue != value) {
            lastValue = value;
            if (mediaPlayer != null) {
                boolean playing = mediaPlayer.isPlaying();
                log.i("onSensorChanged >>>> %s", Arrays.toString(event.values));
                int position = mediaPlayer.getCurrentPosition();
                float speed = mediaPlayer.getPlaybackParams().getSpeed();
                mediaPlayer.stop();
                mediaPlayer.release();
                // The stream type has to be chosen before the data source is prepared, so a route
                // change builds a new player and carries the position, speed and playing flag over
                // to it.
                mediaPlayer = new MediaPlayer();
                // Any positive reading routes playback to the music stream, a reading of 0 to the
                // voice-call stream.
                if (value > 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
                try {
                    mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                    mediaPlayer.setOnCompletionListener(mediaListener);
                    mediaPlayer.prepare();
                    mediaPlayer.seekTo(position);
                    if (playing) {
                        mediaPlayer.start();
                    }
                    // Speed is applied again after start, because the new player begins at the
                    // default rate.
                    PlaybackParams pp = mediaPlayer.getPlaybackParams();
                    mediaPlayer.setPlaybackParams(pp.setSpeed(speed));
                } catch (Exception ex) {
                    log.e("Can't start player", ex);
                }
            }
        }
    }

    /**
     * value is a percentage from the wave view. The target is (voiceDuration / 100) * value, with
     * integer division first: a 12345 ms clip and 50 give 123 * 50 = 6150 ms. Only the message now
     * playing can be sought, and the label shows the position the player reports, in whole
     * seconds.
     */
    public void seekTo(ChatMessage item, float value, TextView durationView) {
        if (mediaPlayer != null && item == playingMessage) {
            int targetValue = (voiceDuration / 100) * (int) value;
            log.d("Seek to %d from %d", targetValue, voiceDuration);
            mediaPlayer.seekTo(targetValue);
            durationView.setText(Utils.secToFormatedString(mediaPlayer.getCurrentPosition() / 1000));
        }
    }

    /**
     * The proximity wake lock turns the screen off while something is near the sensor during
     * playback. It is created once and acquired only when not already held, so repeated calls
     * never stack holds that would need matching releases.
     */
    public void activateSensor() {
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getClass().getName());
        }
        if (!mWakeLock.isHeld())
            mWakeLock.acquire();
    }

    public void deactivateSensor() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
    }

    /**
     * A null argument stops whatever is playing; otherwise only the message object that is playing
     * now is stopped. A paused player is left as it is, since only a playing one is stopped and
     * released.
     */
    public void stopPlayingIfNeeded(ChatMessage message) {
        if (message != playingMessage && message != null) return;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                deactivateSensor();
                handler.removeCallbacks(playerUpdater);
                mediaPlayer = null;
                playingMessage = null;
            }
        }
    }

    /**
     * speed is a percentage: 150 becomes a rate of 1.5. Nothing happens unless the id matches the
     * playing message and the player is running.
     */
    public void setVoiceSpeed(int speed, Long messageId) {
        if (playingMessage != null && mediaPlayer != null && playingMessage.getId().longValue() == messageId.longValue()) {
            if (mediaPlayer.isPlaying()) {
                PlaybackParams pp = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(pp.setSpeed((((float)speed)/100f)));
            }
        }
    }

    /**
     * Three cases: no player, so the file is decrypted and played; a player for another message,
     * so it is torn down first and the new one decrypted; the same message, so play and pause
     * toggle. Any exception releases the player and deletes the temp file, leaving nothing
     * half-initialized.
     */
    public void playVoice(ChatMessage file, ChatListAdapter placeToNotifyChanges, int position, int speed) {
        log.d("Play/Pause clicked (msgId: %d position: %d) ", file.getServerId(), position);
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                if (lastValue > 0) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }

                // The message text holds the file description; FileInfo parses the AES key, IV and
                // file ID out of it.
                FileInfo fileInfo = new FileInfo(file.getText(), null);
                byte[] FILE_VECTOR = fileInfo.VECTOR;
                byte[] FILE_AES_KEY = fileInfo.FILE_AES_KEY;

                // The voice file is stored encrypted. It is decrypted into a file under dorreren_tmp,
                // named by the file ID, because the player reads from a path.
                InputStream inputStream = rsaUtils.decryptFile(
                        new File(file.getFilelocalPath()),
                        FILE_AES_KEY,
                        FILE_VECTOR);

                // The temp directory under internal storage is created on demand; the file is
                // named by the file ID, so replaying the same file overwrites its earlier copy.
                File filesDir = new File(Application.getContext().getFilesDir(), "dorreren_tmp");
                if (!filesDir.exists()) {
                    filesDir.mkdirs();
                }
                tmpFile = new File(filesDir, fileInfo.ID);
                OutputStream output = new FileOutputStream(tmpFile);
                IOUtils.copy(inputStream, output);
                inputStream.close();
                output.close();

                mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                mediaPlayer.prepare();
                // Duration is read after prepare and drives seeking and the progress bar.
                voiceDuration = mediaPlayer.getDuration();
                mediaPlayer.start();
                playingMessage = file;
                setVoiceSpeed(speed, file.getId());
                activateSensor();
                mediaPlayer.setOnCompletionListener(mediaListener);
                playingMessagePosition = position;
                playingAdapter = placeToNotifyChanges;
                placeToNotifyChanges.notifyItemChanged(position);
                // Running it once draws the row at once and starts the 500 ms redraw loop.
                playerUpdater.run();
            } else {
                if (playingMessage != file) {
                    // The old player's completion listener is detached first so mediaListener
                    // cannot fire for it and null out the state being set up for the new message.
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    // The previous row is redrawn before the playing fields change, so its icon
                    // falls back to play.
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                    playingMessage = file;
                    playingMessagePosition = position;
                    playingAdapter = placeToNotifyChanges;
                    mediaPlayer = new MediaPlayer();
                    if (lastValue > 0) {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    } else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                    FileInfo fileInfo = new FileInfo(file.getText(), null);
                    byte[] FILE_VECTOR = fileInfo.VECTOR;
                    byte[] FILE_AES_KEY = fileInfo.FILE_AES_KEY;
                    InputStream inputStream = rsaUtils.decryptFile(
                            new File(file.getFilelocalPath()),
                            FILE_AES_KEY,
                            FILE_VECTOR);
                    File filesDir = new File(Application.getContext().getFilesDir(), "dorreren_tmp");
                    if (!filesDir.exists()) {
                        filesDir.mkdirs();
                    }
                    tmpFile = new File(filesDir, fileInfo.ID);
                    OutputStream output = new FileOutputStream(tmpFile);
                    IOUtils.copy(inputStream, output);
                    inputStream.close();
                    output.close();
                    mediaPlayer.setDataSource(tmpFile.getAbsolutePath());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    setVoiceSpeed(speed, playingMessage.getId());
                    voiceDuration = mediaPlayer.getDuration();
                    mediaPlayer.setOnCompletionListener(mediaListener);
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                    // The pending redraw is removed before running it again, so only one loop is
                    // scheduled.
                    handler.removeCallbacks(playerUpdater);
                    playerUpdater.run();
                    activateSensor();
                } else {
                    // Same message: a playing player pauses and drops the wake lock; a paused one
                    // resumes, reapplies the speed and restarts the redraw loop.
                    boolean playing = mediaPlayer.isPlaying();
                    if (playing) {
                        mediaPlayer.pause();
                        deactivateSensor();
                        handler.removeCallbacks(playerUpdater);
                    } else {
                        mediaPlayer.start();
                        setVoiceSpeed(speed, playingMessage.getId());
                        activateSensor();
                        playerUpdater.run();
                    }
                    playingAdapter.notifyItemChanged(playingMessagePosition);
                }
            }
        } catch (Exception ex) {
            // Cleanup releases the player and resets the playing fields even if stop itself
            // throws, then removes the decrypted temp copy.
            log.e("Can't play voice", ex);
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setOnCompletionListener(null);
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch(Throwable th) {
                    log.e("Voice message cleanup failed", th);
                } finally {
                    mediaPlayer = null;
                    playingMessage = null;
                    playingMessagePosition = 0;
                    handler.removeCallbacks(playerUpdater);
                }
                if (tmpFile != null) {
                    tmpFile.delete();
                }
            }
        }
    }

    public void assignButtonIcon(ImageView imageView, ChatMessage file) {
        assignButtonIcon(imageView, file, null, null);
    }

    public void assignButtonIcon(ImageView imageView, ChatMessage file, TextView durationLabel, AudioWaveView durationLine) {
        // The row shows pause only when its message is the one playing and the player is running;
        // a paused player shows the play icon and the wave view stops taking touches.
        boolean playing = playingMessage != null && playingMessage == file && mediaPlayer != null && mediaPlayer.isPlaying();
        if (durationLine != null) {
            if (playing) {
                durationLine.setTouchable(true);
            } else {
                durationLine.setTouchable(false);
            }
        }
        if (file.fromMe()) {
            if (playing) {
                if (durationLabel != null) {
                    // Progress is pos * 100 / voiceDuration: 6150 ms of 12345 ms gives 49.
                    int pos = mediaPlayer.getCurrentPosition();
                    durationLabel.setText(Utils.secToFormatedString(pos / 1000));
                    if (durationLine != null) {
                        durationLine.setProgress((pos * 100) / voiceDuration);
                    }
                }
                imageView.setImageResource(R.drawable.ic_pause);
            } else {
                imageView.setImageResource(R.drawable.ic_play);
            }
        } else {
            if (playing) {
                if (durationLabel != null) {
                    int pos = mediaPlayer.getCurrentPosition();
                    durationLabel.setText(Utils.secToFormatedString(pos / 1000));
                    if (durationLine != null) {
                        durationLine.setProgress((pos * 100) / voiceDuration);
                    }
                }
                imageView.setImageResource(R.drawable.ic_pause);
            } else {
                imageView.setImageResource(R.drawable.ic_play);
            }
        }
    }

    /**
     * Gives every registered fragment and the activity a reference to this service and its online
     * flag. A registered chat fragment gets a mark-as-read after 200 ms, replacing any pending
     * one. A logout that happened with no activity registered is carried out now, and gotoPin
     * opens the pin pad. The return value asks the platform not to restart the service.
     */
    public int onStartCommand() {
        if (groupChatInfoFragment != null) {
            groupChatInfoFragment.registerService(this);
            groupChatInfoFragment.setOnline(state == ChatState.WAITING_FOR_AUTHORIZATION);
        }
        if (fileFragment != null) {
            fileFragment.registerService(this);
            fileFragment.setOnline(state == ChatState.ONLINE);
        }
        if (groupChatInfoFragment != null) {
            groupChatInfoFragment.registerService(this);
            groupChatInfoFragment.setOnline(state == ChatState.ONLINE);
        }
        if (pincodeFragment != null) {
            pincodeFragment.registerService(this);
            if (act != null) {
                if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
                    // The pin pad counts as online while WAITING_FOR_AUTHORIZATION too, because a
                    // pin is entered before authorization completes.
                    pincodeFragment.setOnline(state == ChatState.ONLINE || state == ChatState.WAITING_FOR_AUTHORIZATION);
                }
            }
        }
        if (stickerSettingsFragment != null) {
            stickerSettingsFragment.registerService(this);
            stickerSettingsFragment.setOnline(state == ChatState.ONLINE);
        }
        if (userFragment != null) {
            userFragment.registerService(this);
            userFragment.setOnline(state == ChatState.ONLINE);
        }
        if (newChatFragment != null) {
            newChatFragment.registerService(this);
            newChatFragment.setOnline(state == ChatState.ONLINE);
        }
        if (devicesFragment != null) {
            devicesFragment.registerService(this);
            devicesFragment.setOnline(state == ChatState.ONLINE);
        }
        if (loginFragment != null) {
            loginFragment.registerService(this);
            loginFragment.setOnline(state == ChatState.ONLINE);
        }
        if (chatFragment != null) {
            chatFragment.registerService(this);
            chatFragment.setOnline(state == ChatState.ONLINE);
            handler.removeCallbacks(markAllAsReadRunnable);
            handler.postDelayed(markAllAsReadRunnable, 200);
        }
        if (contactsFragment != null) {
            contactsFragment.registerService(this);
            contactsFragment.setOnline(state == ChatState.ONLINE);
        }
        if (settingsFragment != null) {
            settingsFragment.registerService(this);
            settingsFragment.setOnline(state == ChatState.ONLINE);
        }
        if (debugFragment != null) {
            debugFragment.registerService(this);
            debugFragment.setOnline(state == ChatState.ONLINE);
        }
        if (contactSearchFragment != null) {
            contactSearchFragment.registerService(this);
            contactSearchFragment.setOnline(state == ChatState.ONLINE);
        }
        if (act != null) {
            act.setOnline(state == ChatState.ONLINE);
            act.registerService(this);
            if (doLogout) {
                doLogout = false;
                act.logout(errorString);
                errorString = null;
            }
            if (gotoPin) {
                act.getPincodeFragment().setMode(PinMode.ENTER);
                act.switchScreen(AppScreen.PINCODE);
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each entry of the authErrors string array must read code;message. The matching message is
     * returned, an unmatched code gives "Unknown error " plus the code, and a null code gives
     * null. An entry without a semicolon throws.
     */
    private String getAuthError(String errorCode) {
        if (errorCode != null) {
            String unknownError = "Unknown error " + errorCode;
            String[] errors = context.getResources().getStringArray(R.array.authErrors);
            for (String errorString : errors) {
                String[] errorPair = errorString.split(";");
                String code = errorPair[0];
                String error = errorPair[1];
                if (code.equals(errorCode)) {
                    return error;
                }
            }
            return unknownError;
        }
        return null;
    }

    /**
     * Setting the current state again does nothing. UI updates are posted to handler, but the
     * bookkeeping below runs at once on the calling thread, before the new state is stored.
     */
    private void setChatState(final ChatState newState) {
        if (newState == state) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.setOnline(newState == ChatState.ONLINE);
                }
                if (chatFragment != null) {
                    chatFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (contactsFragment != null) {
                    contactsFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (contactSearchFragment != null) {
                    contactSearchFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (loginFragment != null) {
                    loginFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (debugFragment != null) {
                    debugFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (settingsFragment != null) {
                    settingsFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (pincodeFragment != null) {
                    if (act != null) {
                        if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
                            pincodeFragment.setOnline(newState == ChatState.ONLINE || newState == ChatState.WAITING_FOR_AUTHORIZATION);
                        }
                    }
                }
                if (groupChatInfoFragment != null) {
                    groupChatInfoFragment.setOnline(newState == ChatState.ONLINE);
                }
                if (signupFragment != null) {
                    signupFragment.setOnline(newState == ChatState.ONLINE);
                }
                // On CONNECTING the history loader drops its work, the pending offline override is
                // cancelled and every contact is shown offline until fresh presence events arrive.
                if (newState == ChatState.CONNECTING) {
                    historyLoader.onDisconnect();
                    Application.getWorkerHandler().removeCallbacks(onlineOverrider);
                    contactListAdapter.setAllOffline();
                    contactListAdapter.notifyDataSetChanged();
                }
            }
        });
        if (newState == ChatState.CONNECTING) {
            // state is null only before the first transition in onCreate, which is skipped here.
            if (state != null) {
                MainActivity.setCompleteLoginFlag(false);
                contactListLoaded = false;
                validatePinSent = false;
                if (pinger != null) {
                    pinger.putLog("* * * Disconnect * * *");
                }
            }
        }
        if (newState == ChatState.ONLINE) {
            if (pinger != null) {
                pinger.putLog("* * * ONLINE * * *");
            }
            // Replies to history requests sent before reconnecting will not come, so the loading
            // flag of each such chat is cleared and the set emptied; the lock is needed to iterate
            // a synchronized set.
            synchronized (sentHistoryRequests) {
                for (Integer userId : sentHistoryRequests) {
                    ChatListAdapter chatAdapter = db.getChatAdapter(userId, false);
                    if (chatAdapter != null) {
                        chatAdapter.setLoading(false);
                        log.d("setLoading flag has been cleared for %d", userId);
                    }
                }
                sentHistoryRequests.clear();
            }
            eventsMap.clear();
            // initialHistoryRequests is filled on the dbHandler thread, so it is cleared there
            // too, in the same order as the additions.
            dbHandler.post(new Runnable() {
                @Override
                public void run() {
                    initialHistoryRequests.clear();
                    log.v("initialHistoryRequests cleared!");
                }
            });
        }
        if (newState == ChatState.CONNECTING) {
            heartbeatCounter = 0;
            hasActualContacts = false;
            // Raw messages still queued came through the old socket, so they are dropped rather
            // than handled after the reconnect.
            queue.clear();
        }
        log.v("ChatState changed. %s ---> %s", state, newState);
        state = newState;
    }

    /**
     * Builds a label such as WIFI or MOBILE-LTE, or NO_NETWORK, and logs it only when it differs
     * from the last one; the connectivity receiver and the once-a-second sleep handler both call
     * it.
     */
    private void printNetworkState() {
        NetworkInfo currentNetworkInfo = cm.getActiveNetworkInfo();
        String currentState;
        if (currentNetworkInfo != null) {
            String subTypeName = (currentNetworkInfo.getSubtypeName() != null ? currentNetworkInfo.getSubtypeName() : "");
            currentState = subTypeName.isEmpty()
                    ? currentNetworkInfo.getTypeName()
                    : currentNetworkInfo.getTypeName() + "-" + subTypeName;
        } else {
            currentState = "NO_NETWORK";
        }
        if (!lastState.equals(currentState)) {
            log.i("Network connection changed to [%s]", currentState);
            lastState = currentState;
        }
    }

    public static ContactListAdapter getContactListAdapter() {
        return contactListAdapter;
    }

    /**
     * Falls back from a missing or empty nickname to the login, and to "I" when no login is stored
     * either.
     */
    public String getMyNickname() {
        String myLogin = pref.getString(CFG_NICKNAME, null);
        if (myLogin == null || myLogin.isEmpty()) {
            myLogin = pref.getString(CFG_LOGIN, "I");
        }
        return myLogin;
    }

    public Handler getDbHandler() {
        return dbHandler;
    }

    /**
     * Runs once, guarded by inited. The order matters: the queue thread exists before any message
     * can arrive, preferences are read before connect so authorize has the session and device id,
     * and the 13 s timeout is armed before the first connect.
     */
    public void onCreate() {
        if (inited) return;
        inited = true;
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Application ctx = context;
        log.v("Create service. ContactListAdapter: %s " , contactListAdapter);
        // my locale
        currentLocale = context.getResources().getConfiguration().locale.getLanguage();
        fba = Application.getContext().getFirebaseAnalytics();
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        //Ждем сообщений в очереди и выбираем их чтобы обработать.
        new Thread("Message queue") {
            @Override
            public void run() {
                // Messages are handled one at a time in arrival order. Bad JSON is logged and the
                // loop goes on; an interrupt while waiting ends the thread.
                while (true) {
                    Pair<String, WebSocketClient> pair = null;
                    JSONObject json = null;
                    JSONObject json4log = null;
                    try {
                        if(isInterrupted()){
                            return;
                        }
                        pair = (Pair<String, WebSocketClient>) queue.take();
                        json = new JSONObject(pair.first);
                        // A second parse gives a copy for logging, so removing private fields for
                        // the log never changes the object that is handled.
                        json4log = new JSONObject(pair.first);
                        // убираем данные которые не нужно писать в лог
                        client.removePrivateData(json4log);
                        boolean isError = json.optString("event").equals("error");
                        if (isError) {
                            log.e(" IN <<< %s client %d", json4log.toString(), pair.second.getClientNumber());
                        } else {
                            log.v(" IN  (size:%d) <<< %s client %d", pair.first.length(), json4log.toString(), pair.second.getClientNumber());
                        }

                        final long time = SystemClock.elapsedRealtime();
                        // Handlers run on this thread; the slow ones move their work to handler,
                        // dbHandler or the history pool, and a handler that takes over 2 s is
                        // logged.
                        inputHandler(json);

                        final long dtime =  SystemClock.elapsedRealtime() - time;
                        if(dtime > 2000)
                            log.w("InputHandler time: %d", dtime);
                    } catch (JSONException ex) {
                        log.e("Can't parse JSON", ex);
                        log.e("Input string: %s", pair);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        } .start();
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                printNetworkState();
            }
        },intentFilter);

        devicesAdapter = new DevicesAdapter(myDevices);
        instance = this;
        // 5 параллельных потоков по умолчанию
        sp = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int i, int i1) {
                log.v("Loading completed! sampleId: %d status: %d " , i, i1);
                if(i1!= 0) {
                    return;
                }
                if (soundsToBePlayed.contains(i)) {
                    soundsToBePlayed.remove(i);
                    if (pref.getBoolean(CFG_NOTIF_SOUND, true)) {
                        int id = sp.play(i, 1, 1, 1, 0, 1);
                        log.w("Sound (%d) replay result : %d", i, id);
                    }
                }
            }
        });
        // Load order fixes the indexes notifyUser uses: 0 received, 1 sent, 2 user added.
        sounds[0] = sp.load(context, R.raw.message_received, 1);
        sounds[1] = sp.load(context, R.raw.message_sent, 1);
        sounds[2] = sp.load(context, R.raw.user_added, 1);
        vibro = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        rsaUtils = RsaUtils.getInstance(ctx);
        db = ChatDB.getInstance(ctx);
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        pref = AppSettings.getInstance().getSharedPreferences();
        recreateClient();
        // Чтение настроек
        if (pref != null) {
            // The guid is created once and stored, so later sessions on this install send the same
            // value.
            guid = pref.getString(CFG_GUID, null);
            if (guid == null) {
                log.d("No guid found. (old will be used)");
                guid = Utils.getGuid();
                pref.edit().putString(CFG_GUID, guid).commit();
            }
            sessionKey = pref.getString(CFG_SESS, null);
            login = pref.getString(CFG_LOGIN, null);
            currentDevice = pref.getInt(CFG_DEVICE_ID, -1);
            FirebaseCrashlytics.getInstance().setCustomKey("deviceId", currentDevice);
            userId = pref.getInt(CFG_USER_ID, -1);
            FirebaseCrashlytics.getInstance().setUserId(login!=null?login:"");
            if(pref.getBoolean(DebugFragment.CFG_DEBUG_ENABLE_PINGER, false)) {
                startPinger();
            }
            setThreadLoggerState(pref.getBoolean(DebugFragment.CFG_DEBUG_THREAD_DUMP, false));
        }
        connectTime = System.currentTimeMillis();
        // Armed before connect, so a connect that neither succeeds nor fails still leads to a
        // reconnect.
        handler.postDelayed(initialConnectFailed, 13000);

        watchdog.start();

        // подключаемся
        client.connect();
        // All database posts from handlers go to this dedicated thread, which keeps them in
        // posting order.
        HandlerThread dbThread = new HandlerThread("DB Thread");
        dbThread.start();
        Looper dbLooper = dbThread.getLooper();
        dbHandler = new Handler(dbLooper);
        HandlerThread sleepThread = new HandlerThread("sleepHandler thread");
        sleepThread.start();
        Looper sleepLooper = sleepThread.getLooper();
        // Ticks once a second on its own thread. A gap of more than 15000 ms between ticks, for
        // example a tick at 100000 followed by one at 130000, means the loop was not running on
        // schedule, so the socket is dropped and a reconnect posted.
        sleepHandler = new Handler(sleepLooper) {
            private final int MAX_DELAY = 15000;
            private long lastTime = SystemClock.elapsedRealtime();
            @Override
            public void handleMessage(Message msg) {
                printNetworkState();
                long now = SystemClock.elapsedRealtime();
                final long diff = now - lastTime;
                if (diff > MAX_DELAY) {
                    // wake up!
                    client.disconnect();
                    stopWatchdog();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            log.w("Wake up! Diff %d msec", diff);
                            startReconnector();
                        }
                    });
                }
                lastTime = now;
                sleepHandler.sendEmptyMessageDelayed(0, 1000);
            }
        };
        sleepHandler.sendEmptyMessage(0);
        setChatState(ChatState.CONNECTING);

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Memory use is logged and sent as crash report keys every 20 s from now on.
        Application.getWorkerHandler().postDelayed(memoryInfoDumper,20000);
    }

    /**
     * Replaces the preferences and reloads the guid from them, without writing anything.
     */
    public void setPref(SharedPreferences pref) {
        this.pref = pref;
        guid = pref.getString(CFG_GUID, null);
    }

    public void stopPinger(){
        log.v("Stop pinger ");
        if(pinger!=null) {
            pinger.stop();
            pinger = null;
        }
    }

    /**
     * Any running pinger is stopped before a new one starts, so at most one reports to
     * onPingEvent.
     */
    public void startPinger(){
        log.v("Start pinger ");
        if(pinger!=null) {
            pinger.stop();
            pinger = null;
        }
        pinger = new Pinger("chat.example", 90, this);
        pinger.start();
    }

    /**
     * Refuses unless online and the initial history of every chat has arrived. When no chat with
     * oneself exists yet, an add_contact for this user is sent with the tag add_myself, and
     * contactAdded sends the file once that chat appears; otherwise it is sent now. true means
     * sent or queued.
     */
    public boolean sendBackupToMe(File file) {
        log.d("The attempt to send the backup file to myself %s",file);
        if(!isOnline()){
            log.e("Dorreren is not ready yet (offline)");
            if(act!=null){
                Toasty.error(act, R.string.noConnection, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        if(!isReadyToLoadAllHistory()){
            log.e("Dorreren is not ready yet (not loaded latest msgs)");
            if(act!=null){
                Toasty.error(act, R.string.try_again_later, Toast.LENGTH_LONG).show();
            }
            return false;
        }
        backupFile = file;
        if(myChatId == -1){
            addContact(userId,"add_myself");
            return true;
        }
        sendBackupToMeInternal();
        return true;
    }

    /**
     * The backup path goes out as a file message in the chat with oneself, marked as correctly
     * signed. backupFile is cleared afterwards so a later add_myself reply cannot send it again.
     */
    private void sendBackupToMeInternal() {
        if(backupFile == null){
            log.e("Backup file is null!");
            return;
        }
        ChatListAdapter chatListAdapter = db.getChatAdapter(myChatId, true);
        // сообщение
        ChatMessage chatMessage = new ChatMessage(
                System.currentTimeMillis(), backupFile.getAbsolutePath(),
                chatListAdapter.getContactId(), null);
        chatMessage.setSignCorrect(true);
        chatMessage.setChatContactId(userId);
        FileFragment.sendFile(chatMessage, null, myChatId, null, false);
        backupFile = null;
    }

    /**
     * Runs on the worker handler, which also runs the dumper; the existing chain is always removed
     * first, so toggling never leaves two loops.
     */
    public void setThreadLoggerState(final boolean enabled) {
        Application.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                Application.getWorkerHandler().removeCallbacks(threadStateDumper);
                if(enabled) {
                    Application.getWorkerHandler().post(threadStateDumper);
                }
            }
        });
    }

    /**
     * The old client's listener is detached before it is destroyed, so its late callbacks, such as
     * a disconnect, do not reach this service and start another reconnect.
     */
    private void recreateClient() {
        if (client != null) {
            client.disconnect();
            client.setListener(null);
            // убиваем потоки
            client.destroy();
        }
        client = new WebSocketClient(URI.create("wss://ws.chat.example:443"), this);
    }

    /**
     * Finds the entry by identity of the loader object; if the same loader sat under several ids,
     * the last one found is removed.
     */
    public void removeDownloader(Downloader downloader) {
        Integer key = null;
        for (Object e:downloaders.entrySet()) {
            Map.Entry<Integer, Downloader> entry = (Map.Entry<Integer, Downloader>) e;
            if(entry.getValue() == downloader) {
                key = entry.getKey();
            }
        }
        if(key!=null) {
            log.d("Downloader removed!");
            downloaders.remove(key);
        }
    }

    /**
     * An active loader reports its own state; without one, a message with a local path counts as
     * COMPLETED and any other as NOT_STARTED.
     */
    public LoadingState getLoadingState(ChatMessage msg) {
        LoadingState state = LoadingState.NOT_STARTED;
        BaseLoader fileDownloader = getFileDownloader(msg.getLoader());
        if(fileDownloader!=null) {
            state = fileDownloader.getState();
        } else {
            // файл скачен
            if(msg.getFilelocalPath()!=null) {
                state = LoadingState.COMPLETED;
            }
        }
        return state;
    }

    public Downloader getFileDownloader(Integer loaderId) {
        return (Downloader)downloaders.get(loaderId);
    }

    public Uploader getUploader(int loaderId){
        return (Uploader)uploaders.get(loaderId);
    }

    /**
     * Запускаем загрузку файла для показа
     */
    public void startFileLoading(final ChatMessage msg) {
        // The source label names the sender, or oneself, for the downloaded file. The loader is
        // registered under the current id before the counter moves on, so getFileDownloader finds
        // it while it runs. Any failure is only logged.
        try {
            String fileJson = msg.getFileInfoJson();
            boolean fromMe = msg.fromMe();
            String source = null;
            if(fromMe)
                source = context.getString(R.string.fileFromMyself);
            else
                source = context.getString(R.string.fileFromUser,Integer.toString(msg.getContactId()));
            final FileInfo fileInfo = new FileInfo(new JSONObject(fileJson),source);
            final Downloader loader = new Downloader(fileInfo, nextDownLoaderId,null,msg, true);
            loader.setState(LoadingState.IN_PROGRESS);
            downloaders.put(nextDownLoaderId, loader);
            imageLoaderExecuter.submit(() -> loader.startLoading());
            nextDownLoaderId++;
        } catch (Throwable t) {
            log.e("Can't start image loading", t);
        }
    }

    /**
     * shutdownNow interrupts running preview downloads and drops queued ones; a new pool takes
     * later requests.
     */
    public void clearImageLoaders() {
        imageLoaderExecuter.shutdownNow();
        imageLoaderExecuter = Executors.newFixedThreadPool(3);
    }

    /**
     * Запускаем загрузку файла
     */
    public void startFileLoading(FileInfo fileInfo, int position, ChatListAdapter contactListAdapter, ChatMessage msg) {
        // The adapter maps the loader id to the row position, so the loader's progress reaches the
        // right row.
        contactListAdapter.addLoader(nextDownLoaderId, position);
        final Downloader loader = new Downloader(fileInfo, nextDownLoaderId, contactListAdapter,msg);
        loader.setState(LoadingState.IN_PROGRESS);
        downloaders.put(nextDownLoaderId, loader);
        // TODO: убиваем потоки
        loaderExecuter.submit(()->{
            loader.startLoading();
        });
        nextDownLoaderId++;
    }

    public int getCurrentUploaderId(){
        return nextUpoaderId;
    }

    public int getCurrentDownloadeId(){
        return nextDownLoaderId;
    }

    /**
     * Returns the current id and, when asked, moves the counter on, reserving that id for the
     * caller.
     */
    public int getCurrentDownloadeId(boolean incrementAfter){
        int id = nextDownLoaderId;
        if(incrementAfter){
            nextDownLoaderId++;
        }
        return id;
    }

    /**
     * Only disconnects; the reconnect follows from onDisconnect, which starts the reconnector.
     */
    public void restartConnection() {
        client.disconnect();
    }

    public void startFileUploading(String pathOrUri, ChatListAdapter contactListAdapter, long fileSize,
                                   JSONObject msg, FileInfo fileInfo) {
        startFileUploading(pathOrUri,contactListAdapter,fileSize,msg,fileInfo,false);
    }

    /**
     * readFromStream chooses whether pathOrUri is parsed as a content Uri or opened as a file
     * path. The uploader is listed in the adapter and in uploaders before its own thread starts,
     * so progress lookups find it.
     */
    public void startFileUploading(String pathOrUri, ChatListAdapter contactListAdapter, long fileSize,
                                   JSONObject msg, FileInfo fileInfo, boolean readFromStream) {
        final Uploader uploader;
        if(readFromStream) {
            uploader = new Uploader(Uri.parse(pathOrUri), contactListAdapter,
                    nextUpoaderId, fileSize, msg, fileInfo);
        } else {
            uploader = new Uploader(new File(pathOrUri), contactListAdapter,
                    nextUpoaderId, fileSize, msg, fileInfo);
        }
        contactListAdapter.uploaders.add(uploader);
        uploaders.put(nextUpoaderId, uploader);
        // TODO: убиваем потоки
        // ExecutorService!
        new Thread("FileUploader") {
            @Override
            public void run() {
                uploader.upload();
            }
        }.start();
        nextUpoaderId++;
    }

    /**
     * Runs on handler: cancels reconnect timers, starts fresh timing stats, moves to
     * WAITING_FOR_AUTHORIZATION and authorizes when a session key is stored. If the pin pad was in
     * the middle of a sign-in, that sign-in is repeated with the kept login, password, key and
     * last pin. Example: connectTime 1000 and now 1800 add an 800 ms line.
     */
    @Override
    public void onConnect() {
        handler.post(() -> {
            stopReconnector();
            stat = new StringBuffer();
            long dtime = System.currentTimeMillis() - connectTime;
            stat.append("Подключение ").append(dtime).append(" мСек\n");
            log.v("||| Connection time %d msec",dtime);
            log.d("Connected to %s", "wss://ws.chat.example:443");
            setChatState(ChatState.WAITING_FOR_AUTHORIZATION);
            if (sessionKey != null) {
                isAuthorizeSend = false;
                authorize();
            }
            if (contactsFragment != null) {
                contactsFragment.setWaitingMessage(R.string.auth_in_progress);
            }
            if (pincodeFragment!=null && pincodeFragment.signInFlag) {
                signIn(tmpLogin, tmpPassword, publicKeyTmp, lastPin);
            }
        });
    }

    /**
     * id indexes the sounds array (0 received, 1 sent, 2 user added); null means vibrate only. A
     * muted chat, matched by sourceContactId as a string, gets nothing. Sound and vibration need
     * the settings switched on and a registered activity; any case that leaves playId at 0 queues
     * the sample to play when it loads.
     */
    public void notifyUser(Integer id, boolean vibrate, int sourceContactId) {
        Set<String> mutedContacts = pref.getStringSet(CFG_MUTED,null);
        // если помечен в игноре - ничего не проигрываем
        if(mutedContacts!=null && mutedContacts.contains(Integer.toString(sourceContactId))) return;
        boolean shouldPlay = pref.getBoolean(CFG_NOTIF_SOUND, true);
        boolean vibroEnabled = pref.getBoolean(CFG_NOTIF_VIBRO, false);
        int playId = 0;
        if (id!=null && shouldPlay && act!=null) {
            playId = sp.play(sounds[id], 1, 1, 1, 0, 1);
        }
        if(playId==0 && id!=null){
            // будем проигрывать когда он загрузится
            soundsToBePlayed.add(sounds[id]);
        }
        if(vibrate && vibroEnabled && act!=null) {
            vibro.vibrate(100);
        }
    }

    public DevicesAdapter getDevicesAdapter() {
        return devicesAdapter;
    }

    /**
     * Cancels both the pending attempt and the 13 s connect timeout.
     */
    private void stopReconnector() {
        log.v("Reconnectors  stoped");
        autoReconnect.removeMessages(12345670);
        handler.removeCallbacks(initialConnectFailed);
    }

    /**
     * Synchronized, and a pending attempt makes it return, so only one attempt is ever scheduled.
     * With no activity registered and the debug reconnect switch off it stops and sets
     * waitForActivity; otherwise the next attempt runs in 2000 ms.
     */
    private synchronized void startReconnector() {
       if(autoReconnect.hasMessages(12345670)){
           log.w("Reconnector already started!");
            return;
        }
        boolean debugReconnect = pref != null && pref.getBoolean(DebugFragment.CFG_DEBUG_RECONNECT, false);
        if (importAct == null && act == null && !debugReconnect) {
            waitForActivity = true;
            log.w("The app is in background. Stop reconnection");
            return;
        }
        waitForActivity = false;
        log.v("Reconnector started. Next attempt at %s", dateFormat.format(new Date(System.currentTimeMillis() + 2000)));
        autoReconnect.removeMessages(12345670);
        autoReconnect.sendEmptyMessageDelayed(12345670, 2000);
    }

    @Override
    public void onDisconnect(int i, String s) {
        log.w("Disconnected from server");
        // уничтожаем
        client.disconnect();
        setChatState(ChatState.CONNECTING);
        handler.post(this::startReconnector);
    }

    /**
     * A null stamp switches the watchdog check off until updateWatchdog sets it again.
     */
    private void stopWatchdog(){
        lastHeartBeatRx = null;
        if(debugWatchdog)
            log.d("Watchdog cleared!");
    }

    private void updateWatchdog(){
        updateWatchdog(false);
    }

    private void updateWatchdog(boolean quiet){
        lastHeartBeatRx = SystemClock.elapsedRealtime();
        if(debugWatchdog && !quiet)
            log.d("Watchdog updated!");
    }

    @Override
    public void onMessage(final String data, WebSocketClient client) {
        try {
            queue.put(new Pair(data, client));
        } catch (InterruptedException e) {
            log.e("Can't put message "+ StringUtils.abbreviate(data, 30)+" clientId: "+client.getClientNumber(), e);
        }
    }

    /**
     * Preferences win for the guid when they hold one; otherwise the current guid is written.
     * Session, nickname, login, device and user ids are saved together, and with saveKeys the
     * newly generated keys join the same commit before the generated pair is cleared and the keys
     * are reloaded and unlocked with homeKey. The nickname falls back to the login only after the
     * commit, so an empty nickname is what gets stored.
     */
    private void saveAuthorizationInfo(boolean saveKeys) {
        Application app = Application.getContext();
        pref = AppSettings.getInstance().getSharedPreferences();
        String savedGuid = pref.getString(CFG_GUID, null);
        if (savedGuid == null) {
            log.w("There are no guid in the prefs. Will be used ChatService.guid [%s]", guid);
            savedGuid = guid;
        } else {
            guid = savedGuid;
        }
        SharedPreferences.Editor edit = pref.edit().putString(CFG_SESS, sessionKey)
                .putString(CFG_NICKNAME, nickName).putString(CFG_LOGIN, login)
                .putInt(CFG_DEVICE_ID, currentDevice).putString(CFG_GUID, savedGuid).putInt(CFG_USER_ID, userId);
        if (saveKeys) {
            rsaUtils.saveKeys((RSAPrivateCrtKey) app.getRsaPair().first, (RSAPublicKey) app.getRsaPair().second, homeKey,
                    (byte[]) app.getEddsaPair().first, (byte[]) app.getEddsaPair().second, edit);
            Application.getContext().clearGeneratedKeys(false);
        }
        edit.commit();
        if (nickName.isEmpty()) {
            nickName = login;
        }
        if (saveKeys) {
            rsaUtils.setSharedPreferences(pref);
            rsaUtils.reInit();
            rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey));
            rsaUtils.getPrivateEdDSAKey(Utils.hexToBytes(homeKey));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.updateNickName();
                }
            }
        });
    }

    // Dispatches an incoming server event to its handler by the event name.
    private void inputHandler(final JSONObject json) {
        String eventId = json.optString("event");
        switch (eventId) {
            case "message_edited":
            {
                messageEdited(json);
                return;
            }
            case "contact_removed":
            {
                contactRemoved(json);
                return;
            }
            case "signing_key_updated":
                signingKeyUpdated(json);
                return;
            case "keys_updated":
                keysUpdated(json);
                return;
            case "passkey_changed":
                passkeyChanged(json);
                return;
            case "nickname_set":
                nicknameSet(json);
                return;
            case "pin_set":
                pinSet(json);
                return;
            case "pin_deleted":
                pinDeleted(json);
                return;
            case "destruction_pin_set":
                destructionPinSet(json);
                return;
            case "destruction_pin_deleted":
                destructionPinDeleted(json);
                return;
            case "device_locale_set":
                deviceLocaleSet(json);
                return;
            case "device_info_set":
                deviceinfoSet(json);
                return;
            case "new_devices_allowed":
                newDevicesAllowed(json);
                return;
            case "new_devices_disallowed":
                newDevicesDisallowed(json);
                return;
            case "logged_out":
                loggedOut(json);
                return;
            case "signed_in":
                signedIn(json);
                return;
            case "signed_up":
                signedUp(json);
                return;
            case "authorized":
                authorized(json);
                return;
            case "account_destroyed":
                accountDestroyed(json);
                return;
            case "messages_lifetime_set":
                messagesLifetimeSet(json);
            return;
            case "device_locked":
                device_locked(json);
                return;
            case "device_unlocked":
                device_unlocked(json);
                return;
            case "device_offline":
                device_offline(json);
                return;
            case "device_online":
                device_online(json);
                return;
            case "device_deleted":
                deviceDeleted(json);
                return;
            case "device_logged_out":
                deviceLoggedOut(json);
                return;
            case "device_updated":
                deviceUpdated(json);
                return;
            case "got_devices_list":
                gotDevicesList(json);
                return;
            case "got_messages_statuses":
                gotMessagesStatuses(json);
                return;
            case "messages_delivered":
                messagesDelivered(json);
                return;
            case "messages_read":
                messagesRead(json);
                return;
            case "message_sent":
                // A message_sent whose from_id is 1 is handled on the database thread; any other
                // is handled here on the queue thread.
                if (json.optInt("from_id", -1) == 1) {
                    dbHandler.post(()->{
                        messageSent(json);
                    });
                    return;
                }
                messageSent(json);
                return;
            case "got_history":
                // History bundles can be large and need decrypting, so they run on the five-thread
                // pool and never hold up the queue.
                executer.submit(new Runnable() {
                    @Override
                    public void run() {
                        gotHistory(json);
                    }
                });
                return;
            case "got_users_search_results":
                gotUsersSearchResults(json);
                return;
            case "got_message_events":
                gotMessageEvents(json);
                return;
            case "got_message_reactions":
                gotMessageReactions(json);
                return;
            case "message_reaction_set":
                messageReactionSet(json);
                return;
            case "history_cleared":
                historyCleared(json);
                return;
            case "messages_deleted":
                messagesDeleted(json);
                return;
            case "got_contacts":
                gotContacts(json);
                return;
            case "contact_added":
                contactAdded(json);
                return;
            case "contact_name_set":
            {
                contactNameSet(json);
                return;
            }
            case "user_trusted":
            {
                userTrusted(json);
                return;
            }
            case "group_chat_participants_left":
            {
                groupChatParticipantsLeft(json);
                return;
            }
            case "group_chat_participants_joined":
            {
                groupChatParticipantsJoined(json);
                return;
            }
            case "user_offline":
            {
                userOffline(json);
                return;
            }
            case "user_online":
            {
                userOnline(json);
                return;
            }
            case "push_token_added":
            {
                pushTokenAdded(json);
                return;
            }
            // Nothing to do for a deleted push token.
            case "push_token_deleted":
                return;
            case "contact_muted":
            {
                contactMuted(json);
                return;
            }
            case "contact_unmuted":
            {
                contactUnmuted(json);
                return;
            }
            case "got_stickers":
                gotStickers(json);
                return;
            case "stickers_configured":
                stickersConfigured(json);
                return;
            case "got_pin_validation_result":
                gotPinValidationResult(json);
                return;
            case "device_online_status_overridden":
                deviceOnlineStatusOverridden(json);
                return;
            case "error":
                errorHandler(json);
                return;
            case "login_availability_checked":
                loginAvailabilityChecked(json);
                return;
            default:
                log.e("Unknown event! {%s}", eventId);
        }
    }

    /**
     * The tag delete_all tells historyCleared that this is our own request, so it wipes the whole
     * chat locally.
     */
    public void clearHistory(int dialogId, long upToId) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("action", "clear_history").put("chat_id", dialogId).put(ruid, "delete_all").put("up_to_id", upToId);
            client.send(msg);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Our own request clears the whole chat. Any other needs a message_event_id: with one, history
     * is cleared up to up_to_id and the event recorded; without one, -1, nothing is cleared.
     */
    private void historyCleared(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                final int dialogId = json.optInt("chat_id");
                final long upToIt = json.optLong("up_to_id");
                final long deleteCommandId = json.optLong("message_event_id", -1);
                final String ruid = json.optString(ChatService.ruid);
                if ("delete_all".equals(ruid)) {
                    db.clearHistory(dialogId);
                } else {
                    if (deleteCommandId == -1)
                        log.w("Skip history clearing!");
                    else
                        db.clearHistory(dialogId, upToIt, deleteCommandId);
                }
            }
        });
    }

    /**
     * Stores another user's new public signing key on the database thread.
     */
    private void signingKeyUpdated(final JSONObject json) {
        final int userId = json.optInt("user_id");
        final String signingKey = json.optString("signing_key");
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                db.putEdDSAKey(signingKey, userId, false);
            }
        });
    }

    /**
     * The toast is shown only while the registered activity still exists; a duration of 1 equals
     * Toast.LENGTH_LONG.
     */
    private void showErrorMessage(String errMessage){
        handler.post(() -> {
            Activity activity = ChatService.act;
            if (activity != null && activity.isDestroyed() == false){
                Toasty.error(ChatService.act, errMessage, 1).show();
            }
        });
    }

	/**
	 * Checks run in order and each returns or breaks. The ruid value can be an object, as for
	 * reactions, history and sending, or a string; optString on an object returns its JSON text,
	 * which matches none of the string cases below.
	 */
	private void errorHandler(JSONObject jsonObject) {
		final String errorType = jsonObject.optString("type");
		final String requestId = jsonObject.optString(ruid);
		
		JSONObject associatedRequest = jsonObject.optJSONObject(ruid);
		if (associatedRequest != null) {
			String requestType = associatedRequest.optString("type");
			if (
					"set_message_reaction".equals(requestType) ||
					"get_message_reactions".equals(requestType)
					) {

				// An unknown-action reply means the server has no reactions, so they are switched
				// off. A failed set is followed by fetching that message's real reactions, because
				// the local copy was already changed in setMessageReaction.
				if ("malformed_request.action_unknown".equals(errorType)) {
					reactionsSupported = false;
					log.w("Server does not support reactions");
					return;
				} else if ("set_message_reaction".equals(requestType)) {
					requestMessageReactions(
							associatedRequest.optInt("chat_id"),
							Collections.singletonList(associatedRequest.optLong("message_id"))
					);
					return;
				}
				return;
			}
		}

		// A missing public key while sending new EdDSA keys logs out and removes the database; the
		// error is shown 300 ms later through whichever login fragment is registered by then.
		if ("malformed_request.public_key.missing".equals(errorType) && requestId.equals("update_eddsa_keys")) {
			handler.post(() -> {
				String error = getAuthError(errorType);
				performLogout(true, error, true);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loginFragment != null) {
							loginFragment.showError(error);
						}
					}
				}, 300);
			});
			return;
		}

		// Only history requests made with loadAll notify historyLoader; the handler returns
		// whenever the echoed request object exists.
		if ("malformed_request.chat_id.invalid".equals(errorType)) {
			JSONObject request = jsonObject.optJSONObject(ruid);
			if (request != null) {
				final int chatId = request.optInt("chat_id");
				if (request.optBoolean("loadAll")) {
					handler.post(() -> {
						historyLoader.onHistoryError(chatId);
					});
				}
				return;
			}
		}
		
		// The server already has this client message id, so the local duplicate is deleted from
		// the database and marked removed in the open adapter.
		if ("malformed_request.client_message_id.invalid.message_already_sent".equals(errorType)) {
			JSONObject request = jsonObject.optJSONObject(ruid);
			final int chatId = request.optInt("chat_id");
			final long clientMsgId = request.optLong("client_message_id");
			dbHandler.post(new Runnable() {
				@Override
				public void run() {
					db.removeMessageByClientID(clientMsgId);
				}
			});
			handler.post(new Runnable() {
				@Override
				public void run() {
					ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
					if (chatAdapter != null) {
						ChatMessage msg = chatAdapter.getMessageByClientId(clientMsgId);
						if (msg != null) msg.setRemoved(true);
						chatAdapter.notifyDataSetChanged();
					}
				}
			});
			return;
		}
		
		// editMessage sends the chat id as ruid, so it is read back as a number here; the chat's
		// key-sent flag is cleared so the next send distributes a fresh chat key.
		if ("malformed_request.id.invalid.too_old".equals(errorType)) {
			final int chatId = jsonObject.optInt(ruid);
			handler.post(new Runnable() {
				@Override
				public void run() {
					Chat chat = contactListAdapter.getChatById(chatId);
					if (chat != null) chat.setKeySent(false);
					Toast.makeText(context, R.string.messageIsTooOld, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		
		if (requestId.startsWith("create_group_chat_")) {
			if ("malformed_request.name.malformed".equals(errorType)) {
				showErrorMessage(context.getString(R.string.incorrect_chat_name));
			} else {
				showErrorMessage(context.getString(R.string.wtf_error));
			}
			return;
		} 
		// The chat id is taken from the tag: set_messages_read_42 gives 42, and gotContacts marks
		// that chat read again later.
		if (requestId.startsWith("set_messages_read_")) {
			readAllInThisChat = Integer.parseInt(requestId.replace("set_messages_read_", ""));
			return;
		}
		// This branch covers both tags validate_pin and validate_pin_import. expected.set_pin
		// means the server holds no pin, so the pad is closed or the import screen moves on.
		if (requestId.startsWith("validate_pin")) {
			if ("irrelevant_request.expected.set_pin".equals(errorType)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (requestId.equals("validate_pin_import")) {
							if (importAct != null) {
								importAct.switchScreen(false);
							}
						} else {
							if (act != null) {
								lockedByTimeOut = false;
								if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
									act.goBack();
								}
							}
						}
					}
				});
			}
			return;
		}
		switch (requestId) {
			// The pin switch is put back to the state actually in force, and a wrong password gets
			// its own message.
			case "delete_pin":
			case "delete_destruction_pin":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!(act != null && act.getCurrentAppScreen() == AppScreen.SETTINGS)) return;
						SettingsFragment fragment = act.getSettingsFragment();
						final boolean isDestructionPin = "delete_destruction_pin".equals(requestId);
						if (fragment != null) {
							fragment.setPinSwitchState(isDestructionPin,
									(isDestructionPin) ? hasPinDestroy : hasPin
									);
						}
						if ("malformed_request.passkey.invalid".equals(errorType)) {
							Toast.makeText(act, R.string.pinWrongPassword, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(act, errorType, Toast.LENGTH_SHORT).show();
						}
					}
				});
				break;
			case "change_passkey":
			case "same_passkey":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ("malformed_request.old_passkey.invalid".equals(errorType)) {
							if (changePasswordDialog != null) {
								changePasswordDialog.showError(context.getString(R.string.wrongPassword));
							}
						}
					}
				});
				break;
			case "set_pin":
			case "set_destruction_pin":
				handler.post(new Runnable() {
					@Override
					public void run() {
						PincodeFragment pf = act.getPincodeFragment();
						if (pf != null) {
							pf.setError(null, errorType);
						}
					}
				});
				break;
			// A wrong pin with 0 attempts left logs out. With attempts left the pin error is
			// recorded and shown, or gotoPin is set for when an activity registers. A missing pin
			// opens the pad with signInFlag set, and any other error goes to the login screen.
			case "sign_in":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if ("malformed_request.pin.invalid".equals(errorType)) {
							final int attemptsLeft = jsonObject.optInt("attempts_left");
							if (attemptsLeft == 0) {
								// logout
								handler.post(()-> performLogout(false, getAuthError("malformed_request.session_key.invalid")));
								return;
							}
							
							hasPinError = true;
							hasPin = true;
							lastPin = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (act != null) {
										if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
											pincodeFragment.setMode(PinMode.ENTER);
											pincodeFragment.setError(attemptsLeft, errorType);
											pincodeFragment.setUiVisibility();
										}
									} else {
										gotoPin = true;
									}
								}
							});
						} else if ("malformed_request.pin.missing".equals(errorType)) { 
							if (act != null) {
								act.getPincodeFragment().signInFlag = true;
								act.getPincodeFragment().setMode(PinMode.ENTER);
								act.switchScreen(AppScreen.PINCODE);
							} else {
								LoginFragment.unlockUi = true;
								Application.getContext().clearGeneratedKeys(true);
							}
						} else if ("irrelevant_request.expected.log_out".equals(errorType)) {
								act.switchScreen(AppScreen.CONTACTS);
						} else {
							if (loginFragment != null) {
								loginFragment.clearPassword();
								loginFragment.setUiStateEnabled(true);
								loginFragment.showError(getAuthError(errorType));
							} else {
								LoginFragment.setError(getAuthError(errorType));
							}
						}
					}
				});
				break;
			case "check_login_availability":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (signupFragment != null) {
							signupFragment.setUiStateEnabled(true);
							signupFragment.showError(getAuthError(errorType));
						}
					}
				});
				break;
			case "sign_up":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (signupFragment != null) {
							signupFragment.setUiStateEnabled(true);
							signupFragment.showError(getAuthError(errorType));
						}
					}
				});
				break;
			case "check_password":
				// A missing pin means the password was accepted, so the login continues to the pin
				// step.
				if (errorType.equals("malformed_request.pin.missing")) {
					handler.post(() -> {
						if (loginFragment != null) {
							loginFragment.startLogin();
						} else {
							LoginFragment.unlockUi = true;
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (loginFragment != null) {
								loginFragment.clearPassword();
								loginFragment.setUiStateEnabled(true);
								loginFragment.showError(getAuthError(errorType));
							}
						}
					});
				}
				break;
			// Each device management request carries the password, so its failure is shown as a
			// wrong password.
			case "disallow_new_devices":
			case "allow_new_devices":
			case "unlock_device":
			case "lock_device":
			case "delete_device":
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (devicesFragment != null) {
							devicesFragment.setError(context.getString(R.string.wrongPassword));
						}
					}
				});
				break;

			// New devices are not allowed: the generated keys are discarded, the server session is
			// closed silently and the user is logged out.
			case "update_keys":
				if ("malformed_request.guid.invalid.new_devices_not_allowed".equals(errorType)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// clear generated keys
							Application.getContext().clearGeneratedKeys(false);
							if (loginFragment != null) {
								loginFragment.clearPassword();
								loginFragment.setUiStateEnabled(true);
							}
							logOut(true);
							performLogout(false, getAuthError(errorType));
						}
					});
				}
				break;

			// Every authorize error first allows a new authorize. A missing pin opens the pad, a
			// wrong pin shows the attempts left or logs out at 0, an invalid session logs out, an
			// invalid device id also wipes preferences and the database file, expected.log_out is
			// ignored, and anything else logs out with the device_logged_out message.
			case "authorize":
				handler.post(new Runnable() {
					@Override
					public void run() {
						isAuthorizeSend = false;
					}
				});
				if ("malformed_request.pin.missing".equals(errorType)) {
					hasPinError = true;
					hasPin = true;


					handler.post(new Runnable() {
						@Override
						public void run() {
							if (importAct != null) {
								importAct.switchScreen(true);
							}

							if (act != null) {
								if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
									pincodeFragment.setMode(PinMode.ENTER);
									pincodeFragment.setUiVisibility();
								} else {
									act.getPincodeFragment().setMode(PinMode.ENTER);
									act.switchScreen(AppScreen.PINCODE);
								}
							} else {
								gotoPin = true;
							}
						}
					});
				} else if ("malformed_request.pin.invalid".equals(errorType)) {
					final int attemptsLeft = jsonObject.optInt("attempts_left");
					if (attemptsLeft == 0) {
						// logout
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (importAct != null) {
									importAct.finish();
								}

								performLogout(false, getAuthError("malformed_request.session_key.invalid"));
							}
						});
						return;
					}
					getAuthError(errorType);

					hasPinError = true;
					hasPin = true;
					lastPin = null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (importAct != null) {
								importAct.switchScreen(true);
								importAct.getImportFilePincodeFragment()
										.setError(attemptsLeft, null);
							}

							if (act != null) {
								if (act.getCurrentAppScreen() == AppScreen.PINCODE) {
									pincodeFragment.setMode(PinMode.ENTER);
									pincodeFragment.setError(attemptsLeft, errorType);
									pincodeFragment.setUiVisibility();
								} else {
									act.getPincodeFragment().setMode(PinMode.ENTER);
									act.switchScreen(AppScreen.PINCODE);
								}
							} else {
								gotoPin = true;
							}
						}
					});
				} else if ("malformed_request.session_key.invalid".equals(errorType)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (importFileFragment != null) {
								importFileFragment.showNoUser();
							}

							performLogout(false, getAuthError(errorType));
						}
					});
					log.e("Session authorization failed! %s", errorType);
				} else if ("malformed_request.device_id.invalid".equals(errorType)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							performLogout(false, getAuthError(errorType));
							pref.edit().clear().commit();

							if (db.getDatabaseFile() != null) {
								db.getDatabaseFile().delete();
							}
						}
					});
				} else if ("irrelevant_request.expected.log_out".equals(errorType)) {
					log.w("Ignore irrelevant_request.expected.log_out");
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									performLogout(false, getAuthError("device_logged_out"));
								}
							});
						}
					});
				}

				break;
		}
	}

	/**
	 * Returns whether the service is online, as a hint that the request could be delivered;
	 * newDevicesDisallowed handles the reply.
	 */
	public boolean disallowNewDevices(String passkey) {
		try {
			JSONObject request = new JSONObject();
			request.put("passkey", passkey).put(ruid, "disallow_new_devices").put("action", "disallow_new_devices");
			client.send(request);
			return isOnline();
		} catch (JSONException e) {
			log.e("Can't create JSON object", e);
		}
		return false;
	}

	/**
	 * A reply carrying ruid answers our own request, so the password dialog closes; without it the
	 * change came from another device and only the switch is updated.
	 */
	private void newDevicesDisallowed(final JSONObject jsonObject) {
		newDevicesAllowed = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (devicesFragment != null) {
					devicesFragment.newDevsLockChanged(newDevicesAllowed);
					if (jsonObject.has(ruid)) {
						devicesFragment.dismissPwdDlg();
					}
				}
			}
		});
	}

	public boolean allowNewDevices() {
		try {
			JSONObject request = new JSONObject();
			request.put(ruid, "allow_new_devices").put("action", "allow_new_devices");
			client.send(request);
			return isOnline();
		} catch (JSONException e) {
			log.e("Can't create JSON object", e);
		}
		return false;
	}

	private void newDevicesAllowed(final JSONObject jsonObject) {
		newDevicesAllowed = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (devicesFragment != null) {
					devicesFragment.newDevsLockChanged(newDevicesAllowed);
					if (jsonObject.has(ruid)) {
						devicesFragment.dismissPwdDlg();
					}
				}
			}
		});
	}

	public boolean isNewDevicesAllowed() {
		return newDevicesAllowed;
	}

	/**
	 * Acts only when the destroyed account is this one: logs out with no message, since
	 * getAuthError(null) returns null, clears all preferences and deletes the database file.
	 */
	private void accountDestroyed(JSONObject jsonObject) {
		if (jsonObject.optInt("user_id") == userId) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					performLogout(false, getAuthError(null));
					pref.edit().clear().commit();

					if (db.getDatabaseFile() != null) {
						db.getDatabaseFile().delete();
					}
				}
			});
		}
	}

	/**
	 * Presence updates go to the adapter row and, through updateStatus, to the open chat's header.
	 */
	private void userOnline(JSONObject jsonObject) {
		final int userId = jsonObject.optInt("user_id");
		handler.post(new Runnable() {
			@Override
			public void run() {
				contactListAdapter.setUserOnline(true, userId);
				updateStatus(userId, true);
			}
		});
	}

	/**
	 * A user without a chat in the list is skipped; the open chat's header is updated only when it
	 * shows this chat and an activity is registered.
	 */
	private void updateStatus(int userId, boolean status) {
		Chat chat = contactListAdapter.getChatByUserId(userId);
		if (chat == null) {
			if (logContacts) {
				log.w("Contact %d is not in the list. Skip status update", userId);
			}
			return;
		}
		if (logContacts) {
			log.d("User %s is %s", chat.getLoginForLogs(), status ? "online" : "offline");
		}
		chat.setOnline(status);
		if (chatFragment != null && chat.getChatId() == chatFragment.getChat().getChatId() && act != null) {
			chatFragment.updateStatus(status, act);
		}
	}

	private void userOffline(JSONObject jsonObject) {
		final int userId = jsonObject.optInt("user_id");
		handler.post(new Runnable() {
			@Override
			public void run() {
				contactListAdapter.setUserOnline(false, userId);
				updateStatus(userId, false);
			}
		});
	}

	/**
	 * When the chat key has not been sent, a new 32-byte key is encrypted for every device of the
	 * participants, of this account and of this device itself, and stored on the chat. The text is
	 * AES-encrypted with a fresh 16-byte IV, sent as IV plus ciphertext and signed with this
	 * device's EdDSA key. ruid carries the chat id, which the too_old error path reads back.
	 */
	public void editMessage(long msgId, String msgText, Chat chat, QuotedMessage quotedMessage) {
		try {
			JSONObject keys = null;
			if (!chat.isKeySent()) {
				keys = new JSONObject();
				List<Device> keysToSend = new LinkedList<Device>();
				if (chat.isGroup()) {
					for (int userId : chat.getChatUsers()) {
						keysToSend.addAll(db.getAllDevices(userId));
					}
				} else {
					keysToSend.addAll(db.getAllDevices(chat.getUserId()));
				}
				byte[] encryptionKey = Utils.getRandomData(32);
				Collection<Device> devices = db.getAllDevices(userId);
				devices.add(new Device(currentDevice, this.rsaUtils.getPublicKeyString()));
				keysToSend.addAll(devices);
				for (Device device : keysToSend) {
					byte[] encryptedKey = rsaUtils.encryptData(
							true,
							encryptionKey,
							rsaUtils.parsePublicKey(device.getRsaKey())
							);
					keys.put(Long.toString(device.getDeviceId()), Utils.toBase64(encryptedKey));
				}
				chat.setKeySent(true);
				chat.setAesKey(encryptionKey);
			}
			byte[] iv = Utils.getRandomData(16);
			byte[] encrypted = rsaUtils.aesEncrypt(msgText.getBytes("utf-8"), chat.getAesKey(), iv);
			byte[] data = Utils.concatenate(iv, encrypted);
			byte[] sign = rsaUtils.signData(data, rsaUtils.getPrivateEdDSAKey(null));

			JSONObject object = new JSONObject();
			object.put("action", "edit_message")
				.put("keys", keys)
				.put(ruid, chat.getChatId())
				.put("signature", Utils.toBase64(sign))
				.put("text", Utils.toBase64(data))
				.put("quoted_message", quotedMessage == null ? JSONObject.NULL : encryptField(quotedMessage.toJsonString(), chat))
				.put("id", msgId);
			client.send(object);
		} catch (Exception e) {
			log.e("Can't edit message", e);
		}
	}

    /**
     * A reply with ruid echoes our own edit, so the adapter's copy is updated and its text stored.
     * Without ruid the edit came from elsewhere: the text is decrypted with the chat key from the
     * key field, and a quoted_message field that is present but null means the quote was removed,
     * while a missing field leaves it unchanged.
     */
    private void messageEdited(JSONObject json){
        int chatId = json.optInt("chat_id");
        final long id = json.optLong("id");
        final long messageEventId = json.optLong("message_event_id");
        if(json.has(ruid)){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                    final ChatMessage msg = adapter != null ? adapter.getMessageByServerId(id) : null;
                    if(msg != null) {
                        msg.setNewText();
                        msg.setEdited(true);
                        adapter.notifyDataSetChanged();
                        dbHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                db.updateMessageText(id, msg.getText());
                                if(messageEventId != -1) db.setLastChatEventId(chatId, messageEventId);
                            }
                        });
                    }
                    Chat chat = contactListAdapter.getChatById(chatId);
                    if(chat != null){
                        ChatMessage lmsg = chat.getLastMessage();
                        if(lmsg != null) {
                            if (lmsg.getServerId() == id) {
                                contactListAdapter.notifyChatChanged(chatId);
                            }
                        }
                    }
                }
            });
        } else {
            //message from other client changed
            final String text = json.optString("text");
            // The edited text is IV (first 16 bytes) followed by ciphertext; a failed decryption
            // stores a visible placeholder instead of dropping the edit.
            final byte[] textBytes = Utils.fromBase64(text);
            final byte[] iv = Arrays.copyOfRange(textBytes, 0, 16);
            final byte[] cipher = Arrays.copyOfRange(textBytes, 16, textBytes.length);
            final byte[] key = getKey(Utils.fromBase64(json.optString("key")));
            String newText;
            try {
                newText = new String(rsaUtils.aesDecrypt(cipher, key, iv), "utf-8");
            } catch (Exception e){
                newText = "[Decryption error! MessageID: " + id + "]";
                log.w("Can't decrypt message %d ", id);
            }
            final String finalNewText = newText;
            final QuotedMessage quotedMessage = parseQuotedMessage(json, key, id);
            final boolean quoteRemoved = json.has("quoted_message") && json.isNull("quoted_message");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                    if(adapter != null) {
                        ChatMessage msg = adapter.getMessageByServerId(id);
                        if(msg != null) {
                            msg.setText(finalNewText);
                            msg.setEdited(true);
                            applyQuotedMessage(msg, quotedMessage, quoteRemoved);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    Chat chat = contactListAdapter.getChatById(chatId);
                    if(chat != null){
                        ChatMessage lmsg = chat.getLastMessage();
                        if(lmsg != null){
                            Long sId = lmsg.getServerId();
                            if(sId != null) {
                                if (sId == id) {
                                    lmsg.setText(finalNewText);
                                    lmsg.setEdited(true);
                                    applyQuotedMessage(lmsg, quotedMessage, quoteRemoved);
                                    contactListAdapter.notifyChatChanged(chatId);
                                }
                            }
                        }
                    }
                }
            });
            dbHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The message type is recalculated only when the quote changed: a new quote
                    // gives a quote type, and a removed one turns a quote message back into a
                    // plain type.
                    MessageType newQuoteType = null;
                    if (quotedMessage != null || quoteRemoved) {
                        ChatMessage oldMessage = db.getChatMessageById(id);
                        boolean fromMe = oldMessage != null && oldMessage.fromMe();
                        if (quotedMessage != null) {
                            newQuoteType = getQuoteType(quotedMessage, fromMe);
                        } else if (oldMessage != null && oldMessage.getType().isQuote()) {
                            newQuoteType = ChatMessage.typeWithoutQuote(fromMe, finalNewText);
                        }
                    }
                    db.updateMessageText(id, finalNewText, quotedMessage, newQuoteType);
                    if (messageEventId != -1) db.setLastChatEventId(chatId, messageEventId);
                }
            });
        }
    }

    /**
     * Only image and text quotes have a message type; any other quote gives null and the caller
     * keeps the old type.
     */
    private MessageType getQuoteType(QuotedMessage quotedMessage, boolean fromMe) {
        if (quotedMessage == null) return null;
        if (quotedMessage.isImage()) return fromMe ? MessageType.QUOTE_IMAGE_OUT : MessageType.QUOTE_IMAGE_IN;
        if (quotedMessage.isText()) return fromMe ? MessageType.QUOTE_TEXT_OUT : MessageType.QUOTE_TEXT_IN;
        return null;
    }

    /**
     * A new quote replaces the old one and sets the matching type; a removal clears it and
     * recomputes the plain type from the text, refreshing sticker info because the text may be a
     * sticker; otherwise nothing changes.
     */
    private void applyQuotedMessage(ChatMessage msg, QuotedMessage quotedMessage, boolean quoteRemoved) {
        if (quotedMessage == null) {
            if (quoteRemoved && msg.getType().isQuote()) {
                boolean fromMe = msg.fromMe();
                msg.setQuotedMessage(null);
                msg.setType(ChatMessage.typeWithoutQuote(fromMe, msg.getText()));
                msg.refreshStickerInfo();
            }
        } else {
            msg.setQuotedMessage(quotedMessage);
            MessageType newQuoteType = getQuoteType(quotedMessage, msg.fromMe());
            if (newQuoteType != null) msg.setType(newQuoteType);
        }
    }

    public void deleteMessage(Long messageId, boolean forEveryone){
        List messageIds = new LinkedList();
        messageIds.add(messageId);
        deleteMessages(messageIds, forEveryone);
    }

    /**
     * forEveryone is passed to the server as is; local removal waits for the messages_deleted
     * event.
     */
    public void deleteMessages(Collection ids, boolean forEveryone){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "delete_messages")
                    .put(ruid, "delete_messages")
                    .put("for_everyone", forEveryone)
                    .put("ids", Utils.longListToJson(ids))
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Messages are marked removed in the open adapter at once and deleted from the database on its
     * thread. If the chat's last shown message was among them, the newest remaining one is loaded
     * and the list re-sorted; the event id is recorded either way.
     */
    private void messagesDeleted(JSONObject json){
        final int chatId = json.optInt("chat_id");
        final long messageEventId = json.optLong("message_event_id", -1);
        final Collection ids = Utils.jsonToLongList(json.optJSONArray("ids"));
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Chat chat = contactListAdapter.getChatById(chatId);
                final Long lastServerId;
                if(chat != null){
                    ChatMessage lmsg = chat.getLastMessage();
                    if(lmsg != null){
                        lastServerId = lmsg.getServerId();
                    } else lastServerId = null;
                } else lastServerId = null;
                ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                if(adapter != null){
                    Iterator it = ids.iterator();
                    while(it.hasNext()){
                        Long id = (Long) it.next();
                        ChatMessage msg = adapter.getMessageByServerId(id);
                        if(msg != null) msg.setRemoved(true);
                    }
                    adapter.notifyDataSetChanged();
                }
                dbHandler.post(() -> {
                    db.removeMessagesByID(ids);
                    if(chat != null && lastServerId != null && ids.contains(lastServerId)){
                        ChatMessage shownMsg = db.getLastChatMessage(chatId, true);
                        handler.post(() -> {
                            contactListAdapter.decUnreadCounter(chatId);
                            chat.setLastMessage(shownMsg);
                            if (shownMsg != null) chat.setLastActive(shownMsg.getTime());
                            contactListAdapter.sortList();
                            contactListAdapter.notifyChatChanged(chatId);
                        });
                    }
                    if(messageEventId != -1) db.setLastChatEventId(chatId, messageEventId);
                });
            }
        });
    }

    /**
     * A null or empty nickname is sent as JSON null.
     */
    public void setNickname(String nickname){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "set_nickname")
                    .put("nickname", nickname != null && !nickname.isEmpty() ? nickname : JSONObject.NULL)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * A null or missing nickname field stores null.
     */
    private void nicknameSet(JSONObject json){
        final String nick = !json.isNull("nickname") ? json.optString("nickname", null) : null;
        pref.edit().putString(CFG_NICKNAME, nick).commit();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(settingsFragment != null) {
                    settingsFragment.setNickname(nick);
                }
                if(act != null) act.updateNickName();
            }
        });
    }

    /**
     * The pin is kept in tmpPin; only a successful set_pin copies it to lastPin, which later
     * authorize requests send.
     */
    public void setPin(String pin, String passkey){
        try{
            tmpPin = pin;
            JSONObject json = new JSONObject();
            json
                    .put("action", "set_pin")
                    .put("pin", pin)
                    .put(ruid, "set_pin")
                    .put("passkey", passkey)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void pinSet(JSONObject json){
        handlePinChanges(true, json.has(ruid));
    }

    /**
     * Our own change returns to settings with a toast; a change from another device only moves the
     * switch when settings are showing.
     */
    private void handleDestructionPin(final boolean hasPin, final boolean isOwnAction){
        handler.post(new Runnable() {
            @Override
            public void run() {
                hasPinDestroy = hasPin;
                log.v("PinDestroy state: %b", hasPin);
                if(act != null) {
                    if (isOwnAction) {
                        act.switchScreen(AppScreen.SETTINGS);
                        Toast.makeText(act, hasPin ? R.string.pinDestroyChanged : R.string.pinDestroyRemoved, Toast.LENGTH_SHORT).show();
                    } else {
                        if (act.getCurrentAppScreen() == AppScreen.SETTINGS) {
                            act.getSettingsFragment().setPinSwitchState(true, hasPin);
                        }
                    }
                }
            }
        });
    }

    /**
     * state is the new pin flag. Our own successful set also becomes lastPin, so the next
     * authorize includes it.
     */
    private void handlePinChanges(final boolean state, final boolean ownAction){
        handler.post(new Runnable() {
            @Override
            public void run() {
                hasPin = state;
                log.v("Pin state: %b", state);
                if(act != null) {
                    if (ownAction) {
                        if (state) lastPin = tmpPin;
                        act.switchScreen(AppScreen.SETTINGS);
                        Toast.makeText(act, state ? R.string.pinChanged : R.string.pinRemoved, Toast.LENGTH_SHORT).show();
                    } else {
                        if (act.getCurrentAppScreen() == AppScreen.SETTINGS) {
                            act.getSettingsFragment().setPinSwitchState(false, state);
                        }
                    }
                }
            }
        });
    }

    public void trustUser(int userId, String signature){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "trust_user")
                    .put(ruid, "trust_user")
                    .put("trust_signature", signature)
                    .put("user_id", userId)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The signature is checked as this account's EdDSA signature over the user's stored public
     * signing key, and the user is trusted only when it verifies; a user missing locally or
     * without a stored key is only logged.
     */
    private void userTrusted(JSONObject json){
        int userId = json.optInt("user_id");
        String signature = json.optString("trust_signature");
        User user = contactListAdapter.getUser(userId);
        if(user != null){
            byte[] edDsaKey = db.getEddsaKey(userId);
            if(edDsaKey == null) {
                log.e("EdDSA key is missing for user %d", userId);
                return;
            }
            byte[] edSign = Utils.fromBase64(signature);
            boolean state = rsaUtils.isSignValid(edSign, edDsaKey, rsaUtils.getPublicEdDSAKey());
            user.setTrusted(state);
            if(!state) log.e("Signature is not valid for user %d", userId);
            final int uid = userId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Chat chat = contactListAdapter.getChatByUserId(uid);
                    if(chat != null) contactListAdapter.notifyChatChanged(chat.getChatId());
                }
            });
        } else {
            log.e("User %d is missing", userId);
        }
    }

    public void deletePin(String passkey){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "delete_pin")
                    .put(ruid, "delete_pin")
                    .put("passkey", passkey)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Deleting the pin also drops the destruction pin and closes an open pin pad; lastPin is
     * cleared so authorize stops sending it.
     */
    private void pinDeleted(JSONObject json){
        boolean ownAction = json.has(ruid);
        handlePinChanges(false, ownAction);
        handleDestructionPin(false, false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(act != null) {
                    lockedByTimeOut = false;
                    if(act.getCurrentAppScreen() == AppScreen.PINCODE) act.goBack();
                }
            }
        });
        lastPin = null;
    }

    /**
     * Sets getDevList, so every later getContacts also refreshes the device list.
     */
    public void getDevicesList(){
        try{
            getDevList = true;
            JSONObject json = new JSONObject();
            json.put("action", "get_devices_list");
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The list is rebuilt from scratch; each key of devices is a device id in decimal.
     */
    private void gotDevicesList(final JSONObject json){
        handler.post(new Runnable() {
            @Override
            public void run() {
                myDevices.clear();
                JSONArray sKeys = json.optJSONObject("devices").names();
                for(int i = 0; i < sKeys.length(); i++){
                    String sKey = sKeys.optString(i);
                    JSONObject sObj = json.optJSONObject("devices").optJSONObject(sKey);
                    int id = Integer.parseInt(sKey);
                    Device device =new Device(sObj, id);
                    myDevices.put(id, device);
                }
                devicesAdapter.createList();
                devicesAdapter.notifyDataSetChanged();
            }
        });
    }

    public void muteChat(int chatId, boolean muted){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", muted ? "mute_contact" : "unmute_contact")
                    .put("chat_id", chatId)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The preferences set is copied before editing, so the stored set itself is never modified.
     */
    private void contactUnmuted(JSONObject json){
        final int chatId = json.optInt("chat_id");
        Set<String> muted = pref.getStringSet(CFG_MUTED, null);
        if(muted != null){
            // copy: the set returned by the preferences must not be modified in place
            muted = new HashSet<String>(muted);
            muted.remove(Integer.toString(chatId));
            pref.edit().putStringSet(CFG_MUTED, muted).commit();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.getChatById(chatId).setMuted(false);
                contactListAdapter.notifyChatChanged(chatId);
            }
        });
    }

    /**
     * The chat id is added as a string to a copy of the muted set, which notifyUser then checks.
     */
    private void contactMuted(JSONObject json){
        final int chatId = json.optInt("chat_id");
        Set<String> muted = pref.getStringSet(CFG_MUTED, null);
        if(muted == null) muted = new HashSet<String>();
        else muted = new HashSet<String>(muted);
        muted.add(Integer.toString(chatId));
        pref.edit().putStringSet(CFG_MUTED, muted).commit();
        handler.post(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.getChatById(chatId).setMuted(true);
                contactListAdapter.notifyChatChanged(chatId);
            }
        });
    }

    public void setDestructionPin(String pin, String passkey){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "set_destruction_pin")
                    .put("destruction_pin", pin)
                    .put(ruid, "set_destruction_pin")
                    .put("passkey", passkey)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private  void destructionPinSet(JSONObject json){
        handleDestructionPin(true, json.has(ruid));
    }

    public void deleteDestructionPin(String passkey){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "delete_destruction_pin")
                    .put(ruid, "delete_destruction_pin")
                    .put("passkey", passkey);
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    private void destructionPinDeleted(JSONObject json){
        handleDestructionPin(false, json.has(ruid));
    }

    /**
     * One request at a time: while one is unanswered it returns false. The tag validate_pin_import
     * routes the reply to the import screen, and the return value is the socket's connection
     * state.
     */
    public boolean validatePin(String pin, boolean forImport){
        log.printCaller();
        if(validatePinSent) {
            log.w("Skip validate_pin request (already sent)");
            return false;
        }
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "validate_pin")
                    .put(ruid, "validate_pin" + (forImport ? "_import" : ""))
                    .put("pin", pin)
            ;
            validatePinSent = true;
            client.send(json);
            return client.isConnected();
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    /**
     * A valid pin either moves the import screen on, or reports this device online and closes the
     * pad after pending fragment transactions have run. An invalid one shows the attempts left on
     * whichever pad asked.
     */
    private void gotPinValidationResult(final JSONObject json){
        validatePinSent = false;
        final boolean result = json.optBoolean("pin_valid");
        final int attemptsLeft = json.optInt("attempts_left");
        final boolean forImport = json.optString(ruid).equals("validate_pin_import");
        if(result){
            if(forImport) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(importAct != null) importAct.switchScreen(false);
                    }
                });
            } else {
                overrideDeviceOnlineStatus(true, false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act != null) {
                            if (pincodeFragment != null) pincodeFragment.pinRequestHandled();
                            lockedByTimeOut = false;
                            // A pop already asked for (switchScreen(CONTACTS) on authorized) is carried out first,
                            // so the pad is popped only while it is really showing.
                            act.getSupportFragmentManager().executePendingTransactions();
                            if(act.getCurrentAppScreen() == AppScreen.PINCODE) act.goBack();
                        }
                    }
                });
            }
        } else {
            if(forImport){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(importAct != null) importAct.getImportFilePincodeFragment().setError(attemptsLeft, null);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(act != null) act.getPincodeFragment().setError(attemptsLeft, null);
                    }
                });
            }
        }
    }

    public void removeContact(int chatId){
        try{
            JSONObject json = new JSONObject();
            json
                    .put("action", "remove_contact")
                    .put("remove_contact", chatId)
                    .put("chat_id", chatId)
            ;
            client.send(json);
        } catch(JSONException e){
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Our own removal, by tag or by our user id, drops the chat. Otherwise the chat is flagged
     * removed, incoming unauthorized requests are dropped entirely, and when an event id is
     * present a participants_left entry for this user is added and marked read. Losing the chat
     * with oneself resets myChatId.
     */
    private void contactRemoved(JSONObject json){
        final int chatId = json.optInt("chat_id");
        final long chatEventId = json.optLong("chat_event_id", -1);
        final int removedById = json.optInt("removed_by_id");
        final boolean removedByMe = json.has(ruid) || removedById == userId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (removedByMe) {
                    contactListAdapter.deleteContact(chatId);
                } else {
                    Chat chat = contactListAdapter.getChatById(chatId);
                    if (chat != null) {
                        chat.setRemoved(true);
                    }
                    //handle removal of unauthorized users
                    if (chat != null && chat.getStatus() == ChatStatus.UNAUTH_IN) {
                        contactListAdapter.deleteContact(chatId);
                        contactListAdapter.notifyDataSetChanged();
                        return;
                    }
                    if(chatFragment != null) {
                        Chat visibleChat = chatFragment.getChat();
                        if (visibleChat != null && visibleChat.getChatId() == chatId)
                            chatFragment.setChatDeleted();
                    }
                    if (chatEventId != -1) {
                        //record that the current user left the chat
                        List participantIds = new LinkedList();
                        participantIds.add(userId);
                        ChatMessage unknownChatMsg = new ChatMessage(userId == removedById, chatId, removedById, "participants_left", chatEventId, null, participantIds);
                        db.addMessage(false, chatId, unknownChatMsg);

                        tryToScroll(chatId);
                        setMessagesRead(chatEventId, chatId);
                    }
                }
                contactListAdapter.notifyDataSetChanged();
                if(chatId == myChatId) myChatId = -1;
            }
        });
    }

    public void removeParticipantFromGroupChat(int chatId, int userId){
        List participantIds = new LinkedList();
        participantIds.add(userId);
        removeParticipantsFromGroupChat(chatId, participantIds);
    }

    public void removeParticipantsFromGroupChat(int chatId, Collection chatParticipantIds) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "remove_participants_from_group_chat")
                    .put("participant_ids", Utils.intListToJson(chatParticipantIds))
                    .put("chat_id", chatId);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The removed ids move from the chat's members to its deleted members, a participants_left
     * entry is added, and the unread counter rises when someone else did it and the chat is not
     * open.
     */
    private void groupChatParticipantsLeft(JSONObject js) {
        int chatId = js.optInt("chat_id");
        List chatParticipantIds = Utils.jsonToIntList(js.optJSONArray("chat_participant_ids"));
        int removedById = js.optInt("removed_by_id");
        long chatEventId = js.optInt("chat_event_id");
        Chat chat = contactListAdapter.getChatById(chatId);

        handler.post(new Runnable() {
            @Override
            public void run() {
                chat.setLastActive();
                for (Integer id : (List<Integer>) chatParticipantIds) {
                    chat.getChatUsers().remove((Object) id);
                    chat.getDeletedChatUsers().add(id);
                }
                contactListAdapter.sortList();
                ChatMessage message = new ChatMessage(userId == removedById, chatId, removedById, "participants_left", chatEventId, null, chatParticipantIds);
                db.addMessage(false, chatId, message);
                tryToScroll(chatId);
                if (!message.fromMe() && (chatFragment == null || chatFragment.getChat().getChatId() != chatId)) {
                    contactListAdapter.incUnreadCounter(chatId);
                    contactListAdapter.notifyChatChanged(chatId);
                }
            }
        });
    }

    public void contactNameSet(int chatId, String name) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "set_contact_name")
                    .put("chat_id", chatId)
                    .put("name", name);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Applies the new chat name to the list entry and redraws that row.
     */
    private void contactNameSet(JSONObject js) {
        String name = js.optString("name");
        int chatId = js.optInt("chat_id");

        handler.post(new Runnable() {
            @Override
            public void run() {
                Chat chat = contactListAdapter.getChatById(chatId);
                chat.setName(name);
                contactListAdapter.notifyChatChanged(chatId);
            }
        });
    }

    /**
     * Returns the socket's connection state; the new chat arrives later as an event.
     */
    public boolean createGroupChat(String chatName, List participantIds) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "create_group_chat")
                    .put("participant_ids", Utils.intListToJson(participantIds))
                    .put("name", chatName);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
        return client.isConnected();
    }

    public void addParticipantsToGroupChat(int chatId, Collection chatParticipantIds) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "add_participants_to_group_chat")
                    .put("participant_ids", Utils.intListToJson(chatParticipantIds))
                    .put("chat_id", chatId);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * On the database thread, each participant's device keys, signatures and signing key are
     * stored; for this account, this device's own RSA key and signing key are added. The users are
     * updated on handler, and a final post adds the member ids, clears the key-sent flag so the
     * next message carries the chat key for the new members, and adds a participants_joined entry.
     */
    private void groupChatParticipantsJoined(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                long chatEventId = json.optLong("chat_event_id");
                int chatId = json.optInt("chat_id");
                final List chatParticipantIds = Utils.jsonToIntList(json.optJSONArray("chat_participant_ids"));
                final int addedById = json.optInt("added_by_id");
                JSONObject participants = json.optJSONObject("chat_participants");
                if (participants != null) {
                    JSONArray participantsArray = participants.names();
                    if (participantsArray != null) {
                        for (int i = 0; i < participantsArray.length(); i++) {
                            final JSONObject participantJson = participants.optJSONObject(participantsArray.optString(i));
                            final int id = Integer.parseInt(participantsArray.optString(i));
                            Map cjk = new HashMap();
                            JSONObject publicKeys = participantJson.optJSONObject("public_keys");
                            if (publicKeys != null) {
                                JSONObject publicKeySigns = participantJson.optJSONObject("public_key_signatures");
                                byte[] signKey = participantJson.has("signing_key") ? Utils.hexToBytes(participantJson.optString("signing_key")) : null;
                                JSONArray publicKeysArray = publicKeys.names();
                                if (publicKeysArray != null) {
                                    for (int p = 0; p < publicKeysArray.length(); p++) {
                                        int deviceId = Integer.parseInt(publicKeysArray.optString(p));
                                        String rsaKey = publicKeys.optString(publicKeysArray.optString(p));
                                        cjk.put(deviceId, rsaKey);
                                    }
                                    if (id == userId) {
                                        cjk.put(currentDevice, rsaUtils.getPublicKeyString());
                                        signKey = rsaUtils.getPublicEdDSAKey();
                                    }
                                    db.updateKeys(id, cjk, publicKeySigns, signKey);
                                }
                                chatParticipantIds.remove(Integer.valueOf(chatId));
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    users.put(id, new User(participantJson, id));
                                    // The member ids join the chat once, in the final post below.
                                    // Membership changed, so the chat's key-sent flag is cleared.
                                    contactListAdapter.getChatById(chatId).setKeySent(false);
                                }
                            });
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Chat chat = contactListAdapter.getChatById(chatId);
                        for (Integer id : (List<Integer>) chatParticipantIds) {
                            chat.getChatUsers().add(id);
                        }
                        chat.setKeySent(false);
                        chat.setLastActive();
                        contactListAdapter.sortList();
                        ChatMessage message = new ChatMessage(userId == addedById, chatId, addedById, "participants_joined", chatEventId, null, chatParticipantIds);
                        db.addMessage(false, chatId, message);
                        tryToScroll(chatId);
                        if (!message.fromMe() && (chatFragment == null || chatFragment.getChat().getChatId() != chatId)) {
                            contactListAdapter.incUnreadCounter(chatId);
                            contactListAdapter.notifyChatChanged(chatId);
                        }
                    }
                });
            }
        });
    }

    public void checkLoginAvailability(String login) {
        try {
            JSONObject js = new JSONObject();
            js.put("action", "check_login_availability")
                    .put(ruid, "check_login_availability")
                    .put("login", login);
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * An available login starts registration; a taken one shows the error and unlocks the form.
     */
    private void loginAvailabilityChecked(final JSONObject json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean available = json.optBoolean("available");
                if (signupFragment != null) {
                    if (available) {
                        signupFragment.startRegistration();
                    } else {
                        signupFragment.showError(context.getString(R.string.loginExist));
                        signupFragment.setUiStateEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Skipped, returning true, when an authorize is unanswered or the state is not
     * WAITING_FOR_AUTHORIZATION. Otherwise sends the stored session key, device id, last pin and
     * guid and returns the socket's connection state.
     */
    public boolean authorize() {
        log.printCaller(true);
        if (isAuthorizeSend) {
            log.w("Skip authorize! Waiting for result ...");
            return true;
        } else if (state != ChatState.WAITING_FOR_AUTHORIZATION) {
            log.w("Skip authorize! Invalid state (%s)", state);
            return true;
        }
        authTime = SystemClock.elapsedRealtime();
        try {
            JSONObject js = new JSONObject();
            js.put("action", "authorize")
                    .put("platform", "android")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("client_time", System.currentTimeMillis())
                    .put("device_id", currentDevice)
                    .put("session_key", sessionKey)
                    .put("pin", lastPin)
                    .put(ruid, "authorize")
                    .put("guid", getGuid());
            client.send(js);
            isAuthorizeSend = true;
            return client.isConnected();
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    /**
     * The private keys are unlocked with home_key before anything else, because the local public
     * signing key must match the server's. A mismatch or signing_key_updated false closes the
     * session and logs out; a missing signing key logs out too. On success the database is opened,
     * an unsigned public key is signed, the state becomes ONLINE and contacts, stickers and the
     * push token are requested.
     */
    private void authorized(JSONObject object) {
        long time = SystemClock.elapsedRealtime() - authTime;
        stat.append("Авторизация ").append(time).append(" мСек\n");

        newDevicesAllowed = object.optBoolean("new_devices_allowed");
        object.optInt("time_difference");
        nickName = object.optString("nickname", "");
        hasPin = object.optBoolean("pin_set");
        homeKey = object.optString("home_key");
        String deviceLocale = object.optString("device_locale", "");
        checkAndUpdateLocale(deviceLocale);
        boolean publicKeySigned = object.optBoolean("public_key_signed");
        boolean signingKeyUpdated = object.optBoolean("signing_key_updated", true);
        String signingKey = object.optString("signing_key", null);
        rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey));
        rsaUtils.getPrivateEdDSAKey(Utils.hexToBytes(homeKey));
        final String publicSigningKey = Utils.bytesToHex(rsaUtils.getPublicEdDSAKey());

        handler.post(new Runnable() {
            @Override
            public void run() {
                pref.edit().putString(CFG_NICKNAME, nickName).commit();
            }
        });

        if (nickName.isEmpty()) {
            nickName = this.login;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.updateNickName();
                    isAuthorizeSend = false;
                }
            }
        });

        if ((signingKey != null && !signingKey.equals(publicSigningKey)) || !signingKeyUpdated) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logOut(true);
                    performLogout(false, context.getString(R.string.passwordWasChanged));
                }
            });
            return;
        }

        hasPinDestroy = object.optBoolean("destruction_pin_set");
        db.decryptDb(homeKey, login, false);
        this.client_message_id = object.optLong("client_message_id", -1);

        if (client_message_id != -1) {
            db.setMessageStartId(client_message_id);
            client_message_id = -1;
        }
        if (signingKey == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    performLogout(true, context.getString(R.string.relogingNeeded));
                }
            });
            return;
        } else if (!publicKeySigned) {
            sendPublicKeySignOnly();
        }

        ss = StickerService.getInstance(this.login);

        setChatState(ChatState.ONLINE);
        // Contacts are fetched with force_offline while the pin pad shows or no activity is
        // registered, so a locked device is not reported online.
        getContacts(act != null && act.getCurrentAppScreen() != AppScreen.PINCODE);
        getStickers();
        updateToken();

        if (hasPinError) {
            hasPinError = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (act != null && sessionKey != null) {
                        act.switchScreen(AppScreen.CONTACTS);
                    }
                    if (importAct != null) {
                        importAct.switchScreen(false);
                    }
                }
            });
        } else {
            handler.post(() -> {
                if (importAct != null) {
                    ImportFilePincodeFragment pinFragment = importAct.getImportFilePincodeFragment();
                    if (pinFragment.isPinEntered() && pinFragment.getPinString().equals(lastPin)) {
                        importAct.switchScreen(false);
                    }
                }
            });
        }
        gotoPin = false;

        // The storage cleaner starts once per login session; performLogout resets cleanerStarted.
        if (!cleanerStarted) {
            cleanerStarted = true;
            handler.post(() -> {
                if (contactsFragment != null) {
                    contactsFragment.setWaitingMessage(R.string.removing_files);
                }
            });
            Application.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        StorageCleaner.getInstance().start();
                    } catch (Exception e) {
                        log.e("Can't start cleaner", e);
                    }
                }
            });
        }
    }

    /**
     * Signs this device's RSA public key string with the stored EdDSA key; keysUpdated ignores the
     * reply.
     */
    private void sendPublicKeySignOnly() {
        try {
            byte[] publicKeySignature = rsaUtils.signData(
                    rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")),
                    rsaUtils.getPrivateEdDSAKey(null));
            JSONObject js = new JSONObject();
            js.put("action", "update_keys")
                    .put(ruid, "update_public_key_sign")
                    .put("public_key_signature", Utils.toBase64(publicKeySignature));
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }

    }

    /**
     * The pair is held until the reply; a null publicKey leaves out signing_key, so only the RSA
     * key signature is updated.
     */
    private void updateEdDSAKeys(byte[] privateKey, byte[] publicKey) {
        try {
            this.tmpPrivateEdDSAKey = privateKey;
            this.tmpPublicEdDSAKey = publicKey;
            byte[] publicKeySignature = rsaUtils.signData(
                    rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")),
                    privateKey);
            JSONObject js = new JSONObject();
            js.put("action", "update_keys")
                    .put(ruid, "update_eddsa_keys")
                    .put("guid", getGuid())
                    .put("public_key_signature", Utils.toBase64(publicKeySignature));
            if (publicKey != null) {
                js.put("signing_key", Utils.bytesToHex(publicKey));
            }
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Saves the held EdDSA pair under homeKey and finishes the login.
     */
    private void edsaKeysUpdated(JSONObject js) {
        SharedPreferences.Editor editor = pref.edit();
        rsaUtils.saveKeys(homeKey, tmpPrivateEdDSAKey, tmpPublicEdDSAKey, editor);
        editor.commit();
        completeLogin();
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Registers this device: publicKeyTmp is signed with the freshly generated EdDSA private key
     * and sent with the home key hash, device name and guid. The public signing key is added only
     * when keysToServer is true. publicKeyTmp and the generated pair must already be set.
     */
    public void updateKeys(String homeKeyHash, boolean keysToServer) {
        keyTime = SystemClock.elapsedRealtime();
        Application context = Application.getContext();
        byte[] publicKeySignature = rsaUtils.signData(
                publicKeyTmp.getBytes(Charset.forName("utf-8")),
                (byte[]) context.getEddsaPair().first);
        try {
            JSONObject js = new JSONObject();
            js.put("action", "update_keys")
                    .put("public_key", publicKeyTmp)
                    .put("guid", getGuid())
                    .put("device_description", "Android " + Build.VERSION.RELEASE)
                    .put("device_name", Utils.getDeviceName())
                    .put(ruid, "update_keys")
                    .put("reset_client_message_id", true)
                    .put("public_key_signature", Utils.toBase64(publicKeySignature))
                    .put("home_key", homeKeyHash);
            if (keysToServer) {
                js.put("signing_key", Utils.bytesToHex(((byte[]) context.getEddsaPair().second)));
            }
            client.send(js);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The tag decides the meaning: update_eddsa_keys finishes a sign-in, update_public_key_sign
     * needs nothing, change_password saves the new keys; anything else completes registering this
     * device.
     */
    private void keysUpdated(JSONObject object) {
        if (object.optString(ruid).equals("update_eddsa_keys")) {
            edsaKeysUpdated(object);
            return;
        } else if (object.optString(ruid).equals("update_public_key_sign")) {
            return;
        } else if (object.optString(ruid).equals("change_password")) {
            SharedPreferences.Editor editor = pref.edit();
            rsaUtils.saveKeys(homeKey, (byte[]) newEddsaKeys.first, (byte[]) newEddsaKeys.second, editor);
            updateKeysFlag = false;
            editor.commit();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (changePasswordDialog != null) {
                        changePasswordDialog.dismiss();
                        if (act != null) {
                            Toast.makeText(act, R.string.pwdChanged, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            return;
        }
        long time = SystemClock.elapsedRealtime() - keyTime;
        stat.append("Апдейт ключей ").append(time).append(" мСек\n");

        log.i("Home key updated");

        AppSettings.getInstance().addUser(login);

        // The reply may assign this device a new id and session key; both are saved with the new
        // keys before the database is opened.
        if (object.has("device_id")) {
            currentDevice = object.optInt("device_id");
            FirebaseCrashlytics.getInstance().setCustomKey("deviceId", currentDevice);
        }
        if (object.has("session_key")) {
            sessionKey = object.optString("session_key");
        }
        saveAuthorizationInfo(true);
        db.decryptDb(homeKey, login, true);

        ss = StickerService.getInstance(this.login);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (act != null) {
                    act.switchScreen(AppScreen.CONTACTS);
                } else {
                    MainActivity.setCompleteLoginFlag(true);
                }
            }
        });

        setChatState(ChatState.ONLINE);
        getContacts(true);
        getStickers();
        updateToken();
    }

    private void deviceUpdated(JSONObject json) {
        // A row for our own device is posted here, before the database work, so that the events
        // that follow (its name, online) find it, handled in arrival order.
        if (json.optInt("user_id") == getUserId()) {
            // The row for a device of this account is added on handler here, before the database
            // work below runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Device d = new Device(json.optInt("device_id"), null);
                    devicesAdapter.addDevice(d);
                    devicesAdapter.notifyDataSetChanged();
                }
            });
        }
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                int userId = json.optInt("user_id");
                int deviceId = json.optInt("device_id");
                String publicKey = json.optString("public_key");
                String publicKeySignature = json.optString("public_key_signature");
                // The updated device's row is replaced: a key map of all stored devices, plus this
                // device for our own account, gets the new key, and every device signature is read
                // from the database with the new one added. Afterwards the chat keys must reach
                // the new key, so every chat (own account) or every chat with that user has its
                // key-sent flag cleared.
                db.deleteDevice(userId, deviceId, true);
                Collection<Device> devices = db.getAllDevices(userId);
                Map cjk = new HashMap();
                if (userId == getUserId()) {
                    cjk.put(currentDevice, rsaUtils.getPublicKeyString());
                }
                for (Device d : devices) {
                    cjk.put(d.getDeviceId(), d.getRsaKey());
                }
                cjk.put(deviceId, publicKey);
                byte[] edDSAKey = getUserId() == userId ? rsaUtils.getPublicEdDSAKey() : db.getEddsaKey(userId);
                try {
                    JSONObject signs = new JSONObject();
                    for (Integer dev : (Set<Integer>) cjk.keySet()) {
                        String sign = db.getKeySign(dev);
                        signs.put(Integer.toString(dev), sign);
                    }
                    signs.put(Integer.toString(deviceId), publicKeySignature);
                    db.updateKeys(userId, cjk, signs, edDSAKey);
                } catch (Exception e) {
                    log.e("can't update device", e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getUserId() == userId) {
                            contactListAdapter.clearKeySentAll();
                        } else {
                            List<Integer> contactsByUserId = contactListAdapter.getChatsByUserId(userId);
                            for (Integer id : contactsByUserId) {
                                contactListAdapter.getChatById(id).setKeySent(false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The devices screen changes only for this account's devices; a reply to our own request also
     * closes the password dialog.
     */
    private void deviceDeleted(JSONObject json) {
        final int userId = json.optInt("user_id");
        final int deviceId = json.optInt("device_id");
        if (userId == this.userId) {
            handler.post(() -> {
                devicesAdapter.deleteDevice(deviceId);
                devicesAdapter.notifyDataSetChanged();
                if (json.has(ruid) && devicesFragment != null) {
                    devicesFragment.dismissPwdDlg();
                }
            });
        }
        dbHandler.post(() -> db.deleteDevice(userId, deviceId, true));
    }

    /**
     * Opens the database, applies the server's message start id, saves the session without keys
     * and switches to contacts, or sets the completion flag when no activity is registered. If
     * unlocking the keys fails, the client is rebuilt and the user logged out with the database
     * removed.
     */
    private void completeLogin() {
        db.decryptDb(homeKey, login, false);
        if (client_message_id != -1L) {
            db.setMessageStartId(client_message_id);
            client_message_id = -1L;
        }
        saveAuthorizationInfo(false);

        handler.post(() -> {
            if (act != null) {
                act.switchScreen(AppScreen.CONTACTS);
                act.updateNickName();
            } else {
                MainActivity.setCompleteLoginFlag(true);
            }
        });

        ss = StickerService.getInstance(login);
        setChatState(ChatState.ONLINE);

        getContacts(true);

        getStickers();  //  to get the list of All Stickers
        if (!login.equals(AppSettings.getInstance().getLastLogin())) {
            AppSettings.getInstance().addUser(login);
        }

        try {
            rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey));
            rsaUtils.getPrivateEdDSAKey(Utils.hexToBytes(homeKey));
            updateToken();
        } catch (Exception ex) {
            recreateClient();
            client.connect();
            handler.post(() -> performLogout(false, "Восстановление не удалось", true));
        }
    }

    private void signedIn(final JSONObject response) {

        // A check_password reply only tests the password: the session is closed silently at once,
        // and the login continues only if new devices are allowed.
        if (response.optString(ruid).equalsIgnoreCase("check_password")) {
            logOut(true);
            final boolean isNewDeviceAllowed = response.optBoolean("new_devices_allowed");
            handler.post(() -> {
                if (loginFragment != null) {
                    if (isNewDeviceAllowed) loginFragment.startLogin();
                    else {
                        loginFragment.clearPassword();
                        loginFragment.setUiStateEnabled(true);
                        loginFragment.showError(getAuthError("malformed_request.guid.invalid.new_devices_not_allowed"));
                    }
                }
            });
            return;
        }

        client_message_id = response.optLong("client_message_id", -1L);
        validatePinFlag = false;

        fba.logEvent("signed_in", null);
        final long l_stat = SystemClock.elapsedRealtime() - authTime;
        stat.append("Авторизация ").append(l_stat).append(" мСек\n");
        int time_difference = response.optInt("time_difference");
        homeKey = response.optString("home_key", null);

        newDevicesAllowed = response.optBoolean("new_devices_allowed");
        userId = response.optInt("user_id");
        currentDevice = response.optInt("device_id");
        nickName = response.optString("nickname", "");
        sessionKey = response.optString("session_key");
        hasPin = response.optBoolean("pin_set");
        hasPinDestroy = response.optBoolean("destruction_pin_set");
        checkAndUpdateLocale(response.optString("device_locale", ""));

        FirebaseCrashlytics.getInstance().setUserId(login != null ? login : "");
        FirebaseCrashlytics.getInstance().setCustomKey("deviceId", currentDevice);

        boolean myServerSideKeySigned = response.optBoolean("public_key_signed");
        String signingKey = response.optString("signing_key", null);
        boolean keysUpdated = response.optBoolean("signing_key_updated", true);
        boolean needToGenerateKeys = !keysUpdated;
        String publRsaKeyHash = response.optString("public_key_hash", null);

        rsaUtils.setSharedPreferences(AppSettings.getInstance().getSharedPreferences());
        // No local RSA public key means a new device: a random 32-byte home key is made and the
        // keys are registered, with the signing key included only when the server has none.
        if (rsaUtils.getPublicKeyString() == null) {
            log.d("Public key is null");
            homeKey = Utils.bytesToHex(Utils.getRandomData(32));
            updateKeys(homeKey, !(signingKey != null));
            return;
        }
        String device_sign_key = rsaUtils.getPublicEdDSAKey() == null ? "null" : Utils.bytesToHex(rsaUtils.getPublicEdDSAKey());
        // An unsigned RSA key needs EdDSA keys derived from the kept login and password on the
        // worker handler; the public part is sent only if the server has no signing key.
        if (!myServerSideKeySigned) {
            log.w("My RSA key is not signed!");
            Application.getWorkerHandler().post(() -> {
                handler.post(() -> {
                    if (act != null && loginFragment != null) {
                        loginFragment.setWaitingMessage(context.getString(R.string.eddsa_keys_creating));
                    }
                });
                Pair pair = rsaUtils.generateEdDSAKeys(tmpLogin, tmpPassword);
                if (pair == null) {
                    handler.post(() -> {
                        logOut(true);
                        performLogout(false, context.getString(R.string.eddsaGenError));
                    });
                    return;
                }
                updateEdDSAKeys((byte[]) pair.first, signingKey == null ? (byte[]) pair.second : null);
            });
        } else if (!(signingKey != null && signingKey.equals(device_sign_key) && keysUpdated)) {
            String finalDevice_sign_key = device_sign_key;
            Application.getWorkerHandler().post(() -> {
                handler.post(() -> {
                    if (act != null && loginFragment != null) {
                        loginFragment.setWaitingMessage(context.getString(R.string.eddsa_keys_creating));
                    }
                });
                newEddsaKeys = rsaUtils.generateEdDSAKeys(tmpLogin, tmpPassword);
                if (newEddsaKeys == null) {
                    handler.post(() -> {
                        logOut(true);
                        performLogout(false, context.getString(R.string.eddsaGenError));
                    });
                    return;
                }
                if ((signingKey != null && signingKey.equals(finalDevice_sign_key)) || needToGenerateKeys) {
                    log.w("All RSA keys will be resigned!");
                    updateKeysFlag = true;
                } else {
                    log.w("EDDSA keys on server and this device are different!");
                    SharedPreferences.Editor editor = pref.edit();
                    rsaUtils.saveKeys(homeKey, (byte[]) newEddsaKeys.first, (byte[]) newEddsaKeys.second, editor);
                    editor.commit();
                }
                completeLogin();
            });
        } else {
            completeLogin();
        }
    }

    /**
     * Sends a sign_in tagged check_password, so the reply only confirms the password and signedIn
     * then logs that session out.
     */
    public void checkLoginAndPassword(String login, String password) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "sign_in")
                    .put("platform", "android")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("client_time", System.currentTimeMillis())
                    .put("login", login)
                    .put(ruid, "check_password")
                    .put("passkey", Utils.calcPasskey(login, password))
                    .put("require_pin", true)
                    .put("guid", getGuid());
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Repeats the sign-in with the kept credentials and the entered pin.
     */
    public boolean signIn(String pin) {
        signIn(tmpLogin, tmpPassword, publicKeyTmp, pin);
        return true;
    }

    public void generateRandomGuid() {
        guid = Utils.bytesToHex(Utils.getRandomData(32));
    }

    public void signIn(String login, String password, String publicKey) {
        signIn(login, password, publicKey, null);
    }

    /**
     * Only the value from calcPasskey is sent; the raw password stays in tmpPassword for key
     * derivation after the reply.
     */
    public void signIn(String tmpLogin, String tmpPassword, String publicKeyTmp, String pin) {
        authTime = SystemClock.elapsedRealtime();
        this.tmpPassword = tmpPassword;
        this.tmpLogin = tmpLogin;
        try {
            this.publicKeyTmp = publicKeyTmp;
            login = tmpLogin;
            JSONObject object = new JSONObject();
            if (pin != null) {
                object.put("pin", pin);
            }
            object.put("action", "sign_in")
                    .put("platform", "android")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("client_time", System.currentTimeMillis())
                    .put("login", tmpLogin)
                    .put(ruid, "sign_in")
                    .put("require_pin", true)
                    .put("passkey", Utils.calcPasskey(tmpLogin, tmpPassword))
                    .put("guid", getGuid());
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Skips an empty set and the chat with oneself; ruid carries the chat id, which
     * gotMessagesStatuses reads back.
     */
    public void sendGetMsgStatus(Set ids, int chatId) {
        if (ids.size() != 0 && myChatId != chatId) {
            log.v("Get status of %s chat: %d", ids, chatId);
            try {
                JSONObject object = new JSONObject();
                object.put("action", "get_messages_statuses")
                        .put("ids", Utils.longListToJson(ids))
                        .put(ruid, chatId);
                client.send(object);
            } catch (JSONException e) {
                log.e("Can't create JSON object", e);
            }
        }
    }

    /**
     * A READ message expires at lifetime * 1000 ms after now: a lifetime of 30 gives now + 30000.
     * The adapter then derives the read time as now - (msgLifetime * 1000 - (expire - now)); a
     * message with a 60 s lifetime and 30000 ms left counts as read 30 s ago, and its timer
     * starts.
     */
    private void gotMessagesStatuses(JSONObject json) {
        dbHandler.post(() -> {
            long currentTime = System.currentTimeMillis();
            int chatId = json.optInt(ruid);
            JSONObject statuses = json.optJSONObject("statuses");
            JSONObject lifetimes = json.optJSONObject("lifetimes");
            JSONArray ids = statuses.names();
            if (ids == null) {
                return;
            }
            List states = new LinkedList<>();
            List idAndReadTimes = new LinkedList<>();
            List timerIds = new LinkedList<>();
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.optString(i);
                long messageId = Long.parseLong(id);
                MessageState state = MessageState.getByString(statuses.optString(id));
                if (state == MessageState.READ) {
                    // Read messages expire once their lifetime (in seconds) has passed
                    long expireTime = lifetimes.optInt(id) * 1000 + currentTime;
                    idAndReadTimes.add(new Pair<>(messageId, expireTime));
                    timerIds.add(messageId);
                }
                states.add(new Pair<>(messageId, state));
            }
            db.setMessageStates(states, chatId);
            db.setMessageReadTime(idAndReadTimes);
            handler.post(() -> {
                ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                if (chatAdapter != null) {
                    for (Object item : idAndReadTimes) {
                        Pair pair = (Pair) item;
                        ChatMessage message = chatAdapter.getMessageByServerId((Long) pair.first);
                        if (message == null) {
                            continue;
                        }
                        int msgLifetime = message.getMsgLifetime();
                        long expireTime = (Long) pair.second;
                        // Derive the read time from the remaining lifetime
                        message.setMsgReadTime(currentTime - (msgLifetime * 1000 - (expireTime - currentTime)));
                    }
                    chatAdapter.startTimers(timerIds);
                }
            });
        });
    }

    public void signUp(String login, String password, String nickname, String publicKeyTmp) {
        authTime = SystemClock.elapsedRealtime();
        nickName = nickname == null ? "" : nickname;
        try {
            this.publicKeyTmp = publicKeyTmp;
            this.login = login;
            JSONObject object = new JSONObject();
            object.put("action", "sign_up")
                    .put("protocol", 10)
                    .put("app", Utils.getDeviceName())
                    .put("platform", "android")
                    .put("client_time", System.currentTimeMillis())
                    .put("login", login)
                    .put(ruid, "sign_up")
                    .put("passkey", Utils.calcPasskey(login, password))
                    .put("nickname", nickname)
                    .put("public_key", publicKeyTmp)
                    .put("guid", getGuid());
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * A new account gets a random home key, and its keys, including the signing key, are
     * registered at once. contactListLoaded is set so sending is not held back, and the locale is
     * sent unless the current language is empty.
     */
    private void signedUp(JSONObject response) {
        validatePinFlag = false;

        fba.logEvent("signed_up", null);
        final long l_stat = SystemClock.elapsedRealtime() - authTime;
        stat.append("Авторизация ").append(l_stat).append(" мСек\n");
        userId = response.optInt("user_id");
        FirebaseCrashlytics.getInstance().setUserId(login != null ? login : "");

        newDevicesAllowed = true;
        homeKey = Utils.bytesToHex(Utils.getRandomData(32));

        // Send MY Keys to the server
        updateKeys(homeKey, true);
        {
			contactListLoaded = true;
		}
        if (!login.equals(AppSettings.getInstance().getLastLogin())) {
            AppSettings.getInstance().addUser(login);
        }
        checkAndUpdateLocale("");
    }

    /**
     * A lifetime of 0 is sent as JSON null, meaning messages do not expire.
     */
    public void setMessagesLifetime(int chatId, int lifetime) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "set_messages_lifetime")
                    .put("messages_lifetime", lifetime == 0 ? JSONObject.NULL : Integer.valueOf(lifetime))
                    .put("chat_id", chatId);
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Adds a messages_lifetime_updated entry, already read in the chat with oneself, and passes
     * the new lifetime to the chat and the open chat screen.
     */
    private void messagesLifetimeSet(JSONObject response) {
        final int chatId = response.optInt("chat_id");
        final int byId = response.optInt("by_id");
        final long chatEventId = response.optInt("chat_event_id");
        final int messagesLifetime = response.isNull("messages_lifetime") ? 0 : response.optInt("messages_lifetime");
        handler.post(() -> {
            Chat chat = contactListAdapter.getChatById(chatId);
            db.getChatAdapter(chatId, false);
            ChatMessage message = new ChatMessage(userId == byId, chatId, byId, "messages_lifetime_updated",
                    chatEventId, (Integer) messagesLifetime, null);
            if (chat != null && !chat.isGroup() && chat.getUserId() == userId) {
                message.setState(MessageState.READ);
            }
            db.addMessage(false, chatId, message);
            if (!message.fromMe() && (chatFragment == null || chatFragment.getChat().getChatId() != chatId)) {
                contactListAdapter.incUnreadCounter(chatId);
                contactListAdapter.notifyChatChanged(chatId);
            }
            tryToScroll(chatId);
            if (chat != null) {
                chat.setMessagesLifetime(messagesLifetime);
                if (chatFragment != null && chatFragment.getChat().getChatId() == chatId) {
                    chatFragment.lifeTimeChanged(messagesLifetime);
                }
            }
        });
    }

    /**
     * A silent logout carries the tag do_nothing, so loggedOut ignores the reply.
     */
    public void logOut(boolean silent) {
        try {
            JSONObject object = new JSONObject();
            if (silent) {
                object.put(ruid, "do_nothing");
            }
            object.put("action", "log_out");
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void deviceLoggedOut(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        handler.post(() -> {
            ((Device) myDevices.get(deviceId)).setOnline(false);
            devicesAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Replies to a silent logout are ignored. Being authorized elsewhere only restarts the
     * connection; any other reason logs out, and device_deleted also wipes preferences and the
     * database file.
     */
    private void loggedOut(JSONObject response) {
        final String reason = response.optString("reason", null);
        String ruid = response.optString(ChatService.ruid);
        handler.post(() -> {
            if (!ruid.equals("do_nothing")) {
                if ("authorized_from_another_location".equals(reason)) {
                    restartConnection();
                } else {
                    performLogout(false, getAuthError(reason));
                    if ("device_deleted".equals(reason)) {
                        pref.edit().clear().commit();
                        if (db.getDatabaseFile() != null) db.getDatabaseFile().delete();
                    }
                }
            }
        });
    }

    public void logDeviceOut(int deviceId) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "log_device_out").put("device_id", deviceId);
            client.send(object);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * Only locking needs the passkey. Returns whether the service is online.
     */
    public boolean setDeviceLock(boolean lock, int deviceId, String passkey) {
        try {
            JSONObject object = new JSONObject();
            if (lock) {
                object.put("passkey", passkey);
            }
            object.put("action", lock ? "lock_device" : "unlock_device")
                    .put(ruid, lock ? "lock_device" : "unlock_device")
                    .put("device_id", deviceId);
            client.send(object);
            return isOnline();
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    private void device_unlocked(JSONObject request) {
        final int deviceId = request.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setBlocked(false);
                devicesAdapter.notifyDataSetChanged();
            }
            if (request.has(ruid) && devicesFragment != null) devicesFragment.dismissPwdDlg();
        });
    }

    private void device_locked(JSONObject request) {
        final int deviceId = request.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setBlocked(true);
                devicesAdapter.notifyDataSetChanged();
            }
            if (request.has(ruid) && devicesFragment != null) devicesFragment.dismissPwdDlg();
        });
    }

    private void device_online(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setOnline(true);
                devicesAdapter.notifyDataSetChanged();
            }
        });
    }

    private void device_offline(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        handler.post(() -> {
            Device device = devicesAdapter.getDevice(deviceId);
            if (device != null) {
                device.setOnline(false);
                devicesAdapter.notifyDataSetChanged();
            }
        });
    }

    public HistoryLoader getHistoryLoader() {
        return historyLoader;
    }

    /**
     * Any difference from the server's locale, including an empty one, sends the current locale.
     */
    private void checkAndUpdateLocale(String locale) {
        if (!currentLocale.equals(locale)) {
            setDeviceLocale(currentLocale);
        }
    }

    public boolean deleteDevice(int deviceId, String passkey) {
        try {
            JSONObject deleteDeviceAction = new JSONObject();
            deleteDeviceAction.put("action", "delete_device").put("passkey", passkey)
                    .put(ruid, "delete_device").put("device_id", deviceId);

            client.send(deleteDeviceAction);
            return isOnline();
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
            return false;
        }
    }

    /**
     * Going online is sent at once after cancelling a pending offline switch; going offline is
     * delayed 2000 ms when hurried and 60000 ms otherwise, so a return within that time cancels
     * it. Does nothing before onCreate.
     */
    public void overrideDeviceOnlineStatus(final boolean online, final boolean hurry) {
        if (!inited) {
            return;
        }
        if (!online) {
            log.printCaller();
            log.d("Go to offline at %s", dateFormat.format(new Date(System.currentTimeMillis() + (hurry ? 2*1000 : 60*1000))));
        }
        Application.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    Application.getWorkerHandler().removeCallbacks(onlineOverrider);
                    overrideDeviceOnlineStatusInternal(true);
                } else {
                    Application.getWorkerHandler().removeCallbacks(onlineOverrider);
                    Application.getWorkerHandler().postDelayed(onlineOverrider, hurry ? 2 * 1000 : 60 * 1000);
                }
            }
        });

    }

    /**
     * Presence is only sent while the session is ONLINE.
     */
    private void overrideDeviceOnlineStatusInternal(boolean online) {
        if (state != ChatState.ONLINE) {
            log.d("Skip overrideDeviceOnlineStatusInternal(%b) state: %s", online, state);
            return;
        }
        try {
            JSONObject overrideDeviceOnlineStatus = new JSONObject();
            overrideDeviceOnlineStatus.put("action", "override_device_online_status").put("online", online);

            client.send(overrideDeviceOnlineStatus);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void deviceinfoSet(JSONObject response) {
        final int deviceId = response.optInt("device_id");
        final String name = response.optString("name");
        handler.post(new Runnable() {
            @Override
            public void run() {
                Device d = devicesAdapter.getDevice(deviceId);
                if (d != null) {
                    d.setName(name);
                    devicesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A stored -1 is put as null, which org.json treats as removing the key, so the field is left
     * out and everything is requested.
     */
    public void getStickers() {
        try {
            long ifUpdateSince = pref.getLong(CFG_STICKERS_UPDATED, -1L);
            long ifconfigupdated = pref.getLong(CFG_STICKERS_CONFIGURED, -1L);
            JSONObject getStickersCmd = new JSONObject();
            getStickersCmd.put("action", "get_stickers").put("if_configured_since",
                    ifconfigupdated == -1L ? null : ifconfigupdated)
                    .put("if_updated_since",
                            ifUpdateSince == -1L ? null : ifUpdateSince);
            client.send(getStickersCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void gotStickers(JSONObject response) {
        ss.onStickersReceived(response);
    }

    /**
     * Identical passkeys are tagged same_passkey so the reply only closes the dialog; a real
     * change regenerates the keys from the new password.
     */
    public void changePasskey(String oldPasskey, String newPasskey, String newPassword) {
        try {
            tmpPassword = newPassword;
            JSONObject changePasskeyCmd = new JSONObject();
            changePasskeyCmd.put("action", "change_passkey").put("old_passkey", oldPasskey)
                    .put(ruid, newPasskey.equals(oldPasskey) ? "same_passkey" : "change_passkey")
                    .put("new_passkey", newPasskey);
            client.send(changePasskeyCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void passkeyChanged(JSONObject response) {
        if (response.optString(ruid).equals("same_passkey")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (changePasswordDialog != null) {
                        changePasswordDialog.dismiss();
                        if (act != null) {
                            Toast.makeText(act, R.string.pwdChanged, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            startKeysGenerating(tmpPassword);
        }
    }

    public void configureStickers(List packIds) {
        try {
            JSONObject configureStickersCmd = new JSONObject();
            configureStickersCmd.put("action", "configure_stickers").put("enabled_pack_ids", Utils.intListToJson(packIds));
            client.send(configureStickersCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * A reply carrying ruid is ignored; other events update the enabled packs and their time.
     */
    private void stickersConfigured(JSONObject response) {
        long time = response.optLong("time");
        if (response.has(ruid)) {
            return;
        }
        List pkIds = Utils.jsonToIntList(response.optJSONArray("enabled_pack_ids"));
        ss.setEnabledGroups(pkIds, time);
    }

    /**
     * knownUsers is refilled with every user that has stored key hashes, and those hashes go out
     * with the request. A pin validation deferred by setValidatePinFlag is sent after the request,
     * on handler.
     */
    public void getContacts(boolean online) {
        contactListTime = SystemClock.elapsedRealtime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contactsFragment != null) {
                    contactsFragment.setWaitingMessage(R.string.waitingForContacts);
                }
            }
        });
        try {
            knownUsers.clear();
            JSONObject devKeyHashes = new JSONObject();
            JSONObject getContactsCmd = new JSONObject();
            List<Pair> hashes = (List) db.getAllHashes();
            for (Pair p : hashes) {
                knownUsers.add((Integer) p.first);
                devKeyHashes.put(Integer.toString((Integer) p.first), Utils.bytesToHex((byte[]) p.second));
            }
            reactionsSupported = true;
            getContactsCmd.put("action", "get_contacts").put("force_offline", !online).
                    put("devices_hashes_include_signatures", true).
                    put("devices_hashes", devKeyHashes).put("supports_reactions", true);
            client.send(getContactsCmd);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
        if (getDevList) {
            getDevicesList();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (validatePinFlag) {
                    validatePin(pinToValidate, false);
                    validatePinFlag = false;
                }
            }
        });
    }

    /**
     * The lock is taken inside a post to handler and released by a later post, after the new list
     * is in the adapter. Users are parsed and their trust checked here, their keys stored by a
     * pool of four. The UI post then replaces the list, clears every chat's key-sent flag, resends
     * unsent messages and requests missing events and first history pages.
     */
    private void gotContacts(JSONObject response) {
        users = new HashMap();
        Set<String> mutedChats = new HashSet<>();
        long time = SystemClock.elapsedRealtime();
        long diff1 = time - contactListTime;
        stat.append("Контакты ").append(diff1).append(" мСек\n");
        myChatId = -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                long ts = SystemClock.elapsedRealtime();
                lock.lock();
                log.v("### lock() HoldCount: %d Time %d ", lock.getHoldCount(), SystemClock.elapsedRealtime() - ts);
            }
        });
        long t2 = SystemClock.elapsedRealtime();
        final JSONObject jUsers = response.optJSONObject("chat_participants");
        final JSONArray uNames = jUsers.names();
        final LinkedList<Chat> hasMessages = new LinkedList<>();
        if (uNames != null) {
            int showKeySavingMessage = 0;
            ExecutorService es = Executors.newFixedThreadPool(4);
            LinkedList<Callable<Object>> todo = new LinkedList<>();
            LinkedList<ChatDB.EddaDataBundle> eddsaHashes = new LinkedList<>();
            for (int i = 0; i < uNames.length(); i++) {
                final JSONObject jUser = jUsers.optJSONObject(uNames.optString(i));
                int id = Integer.parseInt(uNames.optString(i));
                knownUsers.remove(id);
                final Map<Integer, String> devices = new HashMap<>();
                final JSONObject jKeys = jUser.optJSONObject("public_keys");
                final JSONObject jSigns = jUser.optJSONObject("public_key_signatures");
                String trust = jUser.optString("trust_signature", null);
                boolean isTrusted = false;
                byte[] jTrustedKey = null;
                if (jUser.has("signing_key")) {
                    jTrustedKey = Utils.hexToBytes(jUser.optString("signing_key"));
                    if (trust != null) {
                        isTrusted = rsaUtils.isSignValid(Utils.fromBase64(trust), jTrustedKey, rsaUtils.getPublicEdDSAKey());
                        if (!isTrusted) {
                            log.e("User %d is not trusted!", id);
                        }
                    }
                    eddsaHashes.add(new ChatDB.EddaDataBundle(jUser.optString("signing_key"), id, isTrusted));
                }
                User u = new User(jUser, id);
                u.setTrusted(isTrusted);
                if (jKeys != null ) {
                    // The saving-keys message is shown once per contact list, on the first user
                    // with keys.
                    if (showKeySavingMessage == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contactsFragment != null) {
                                    contactsFragment.setWaitingMessage(R.string.savingKeys);
                                }
                            }
                        });
                        showKeySavingMessage = 1;
                    }
                    final JSONArray jNames = jKeys.names();
                    final int fId = id;
                    final byte[] fJTrustedKey = jTrustedKey;
                    todo.add(new Callable<Object>() {
                        @Override
                        public Object call() {
                            if (jNames != null) {
                                for (int k = 0; k < jNames.length(); k++) {
                                    int devId = Integer.parseInt(jNames.optString(k));
                                    String devKey = jKeys.optString(jNames.optString(k));
                                    devices.put(devId, devKey);
                                }

                                byte[] uTrustedKey = fJTrustedKey;
                                // The entry for this account also gets this device's own RSA key
                                // and signing key.
                                if (fId == userId) {
                                    devices.put(currentDevice, rsaUtils.getPublicKeyString());
                                    uTrustedKey = rsaUtils.getPublicEdDSAKey();
                                }
                                final byte[] ftKey = uTrustedKey;
                                dbHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        db.updateKeys(fId, devices, jSigns, ftKey);
                                    }
                                });
                            }
                            return this;
                        }
                    });
                }
                users.put(id, u);
            }

            /**
             * Сохраняем ключи
             */
            db.putEdDSAKeys(eddsaHashes);
            try {
                // Key hashes are recalculated before the device key jobs run; the pool is shut
                // down once all have finished.
                db.calcEddsaHash();
                es.invokeAll(todo);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            es.shutdown();
        }
        final long tt1 = SystemClock.elapsedRealtime() - t2;
        final long t3 = SystemClock.elapsedRealtime();
        final int nUsers = uNames != null ? uNames.length() : 0;
        final JSONObject jContacts = response.optJSONObject("contacts");
        final JSONArray cNames = jContacts.names();
        int nContacts = (cNames != null) ? cNames.length() : 0;
        final Map<Integer, Chat> dataMap = new HashMap<>();

        if (cNames != null) {
            for (int i = 0; i < cNames.length(); i++) {
                JSONObject jContact = jContacts.optJSONObject(cNames.optString(i));
                int chatId = Integer.parseInt(cNames.optString(i));
                Chat chat = new Chat(chatId, jContact, users, db.getLastChatMessage(chatId, true));
                // A one-to-one chat without a user is the chat with oneself, so this account is
                // filled in and its id kept in myChatId.
                if (!chat.isGroup() && chat.getUser() == null) {
                    User me = new User(userId, login, true, null);
                    me.setNickname(nickName);
                    me.setTrusted(true);
                    chat.setUser(me);
                    myChatId = chat.getChatId();
                }
                if (chat.hasLastMessage()) {
                    hasMessages.add(chat);
                }
                if (chat.isMuted()) {
                    mutedChats.add(Integer.toString(chat.getChatId()));
                }
                dataMap.put(chatId, chat);
            }
            // The muted set is replaced with the server's, so mutes made on other devices apply
            // here.
            pref.edit().putStringSet(CFG_MUTED, mutedChats).commit();

            // Users still in knownUsers were absent from the reply, so their stored RSA keys are
            // removed on the database thread.
            if (knownUsers.size() > 0) {
                log.i("Devices of users to be removed %s",knownUsers.toString());
                dbHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Integer user : (Set<Integer>) knownUsers) {
                            db.removeAllRsaKeys(user);
                        }
                    }
                });
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    /**
                     * Если сейчас открыт чат, сбрасываем в нем счетчик непрочитанных
                     */
                    if (chatFragment != null) {
                        Chat ch = chatFragment.getChat();
                        if (ch != null) {
                            Chat tc = dataMap.get(ch.getChatId());
                            if (tc != null) {
                                log.d("Clear unread counter for chat %d (before clear: %d)",
                                        ch.getChatId(), tc.getUnreadMessages());
                                tc.setUnreadMessages(0);
                            }
                        }
                    }
                    contactListAdapter.updateData(dataMap, users);
                    contactListAdapter.notifyDataSetChanged();
                    // Clearing every key-sent flag makes the next message in each chat distribute
                    // a new chat key, and resendAll then sends every unsent message.
                    contactListAdapter.clearKeySentAll();
                    resendAll();
                    for (ChatListAdapter adapter : (Collection<ChatListAdapter>) db.getAllChatAdapters()) {
                        if (adapter.onConnectionRestored()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    contactListLoaded = true;
                    hasActualContacts = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (updateKeysFlag) {
                                dbHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateKeysAfterPasswordChanged((byte[]) newEddsaKeys.first, (byte[]) newEddsaKeys.second);
                                    }
                                });
                            }
                            LinkedList<Chat> tmp = new LinkedList(contactListAdapter.getContacts());
                            int openedChatId = -1;
                            if (chatFragment != null) {
                                Chat tChat = chatFragment.getChat();
                                if (tChat != null) {
                                    openedChatId = tChat.getChatId();
                                }
                            }
                            log.d("Opened chat: %d", openedChatId);

                            Collections.sort(tmp, Utils.getChatComparator(db.getAllChatAdapterIds(), openedChatId));
                            boolean historyWillBeLoaded = false;
                            for (Chat chat : tmp) {
                                Long contactLastId = chat.getLastMessageEventId();
                                if (contactLastId != null) {
                                    Long clcl = db.getChatLastEventId(chat.getChatId());
                                    // A chat with no local events asks for events from the
                                    // server's last one on; a different local last event asks for
                                    // the events after it.
                                    if (clcl == null) {
                                        /**
                                         * В локальной базе нет событий этого чата
                                         */
                                        getMessageEvents(chat.getChatId(), contactLastId, true);
                                    } else if (!clcl.equals(contactLastId)) {
                                        /**
                                         * Чат проинициализирован, но обнаружено несоответствие lastEvent
                                         */
                                        getMessageEvents(chat.getChatId(), clcl, false);
                                    }
                                }
                                if (chat.isHistoryRequestNeeded()) {
                                    final int finalOpenedChatId = openedChatId;
                                    dbHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            initialHistoryRequests.add(chat.getChatId());
                                            log.d("Id %d added to initialHistoryRequests", chat.getChatId());
                                            Long lastId = null;
                                            // Each chat's first page asks for 15 messages; the
                                            // open chat asks for 299, bounded by its newest stored
                                            // message.
                                            int count = 15;
                                            if (finalOpenedChatId == chat.getChatId()) {
                                                /**
                                                 * Для открытого чата запрашиваем больше истории
                                                 */
                                                count = 299;
                                                ChatMessage lastChat = db.getLastChatMessage(chat.getChatId(), true);
                                                if (lastChat != null) {
                                                    lastId = lastChat.getServerId();
                                                }
                                            }
                                            sendGetHistory(chat.getChatId(), null, count, lastId, false, false);
                                        }
                                    });
                                    historyWillBeLoaded = true;
                                } else {
                                    chat.setInitialHistoryLoaded(true);
                                    ChatListAdapter ad = db.getChatAdapter(chat.getChatId(), false);
                                    if (ad != null) {
                                        sendGetMsgStatus(ad.getAllUnread(), chat.getChatId());
                                    }
                                }
                            }
                            // No chat needed history, so the loader is told at once that initial
                            // history is complete.
                            if (!historyWillBeLoaded) {
                                handler.post(()->historyLoader.onInitialHistoryLoaded());
                            }

                            if (chatFragment != null) {
                                Chat tmpChat = chatFragment.getChat();
                                if (tmpChat != null) {
                                    tmpChat = contactListAdapter.getChatById(tmpChat.getChatId());
                                    chatFragment.setChat(tmpChat);
                                    chatFragment.updateTitles();
                                }
                            }
                            // Releases the lock taken at the start, on the same handler thread.
                            lock.unlock();
                            log.v("### unlock() HoldCount: %d", lock.getHoldCount());

                            /**
                             * Переключаемся на ожидающий чат, если он есть
                             */
                            if (act != null) {
                                // A chat waiting to be opened, from a notification for example, is
                                // opened once the list has it, unless the pin pad shows.
                                int pendingCID = MainActivity.getPendingContactId();
                                Chat chat = null;
                                if (pendingCID != -1) {
                                    /**
                                     * Нужно переключиться на контакт
                                     */
                                    chat = contactListAdapter.getChatById(pendingCID);
                                }
                                if (chat != null) {
                                    MainActivity.setPendingContactId(-1);
                                    contactListAdapter.setLastSelectedContact(chat);
                                    if (act.getCurrentAppScreen() != AppScreen.PINCODE) {
                                        act.switchScreen(AppScreen.CHAT);
                                    }
                                }
                            }
                            if (importFileFragment != null) {
                                importFileFragment.onContactAvailable();
                            }
                            Application.getWorkerHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Each Chat with a stored last message is run as a task on a
                                    // pool of four, and their last messages are then applied on
                                    // handler.
                                    if (hasMessages.size() > 0) {
                                        ExecutorService es = Executors.newFixedThreadPool(4);
                                        try {
                                            es.invokeAll(hasMessages);
                                            es.shutdown();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (Chat chat : hasMessages) {
                                                    chat.setLastMessage();
                                                }
                                                contactListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
        } else {
            // With no contacts the lock is released here instead.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    lock.unlock();
                    log.v("### unlock() HoldCount: %d", lock.getHoldCount());
                    contactListAdapter.updateData(dataMap, users);
                    contactListAdapter.notifyDataSetChanged();
                    contactListLoaded = true;
                }
            });
        }
        final long cts = SystemClock.elapsedRealtime() - t3;
        log.d("Contact list stats: contacts %d (Time: %d)  users %d (Time: %d)",
                nContacts, cts, nUsers, tt1);
        log.d("Contact list time: %d", SystemClock.elapsedRealtime() - time);
        // A chat whose read request failed earlier is marked read again now.
        if (readAllInThisChat != null) {
            markAllAsRead(readAllInThisChat);
            readAllInThisChat = null;
        }
        handler.post(() -> {
            if (chatFragment != null) {
                if (chatFragment.getChat() != null) {
                    markAllAsRead(chatFragment.getChat().getChatId());
                } else {
                    log.e("Chat is null");
                }
            }
        });
    }

    /**
     * The key string becomes ruid; accept and add_myself change how contactAdded handles the
     * reply.
     */
    public void addContact(long user_id, String key) {
        try {
            JSONObject req = new JSONObject();
            req.put("action", "add_contact").put(ruid, key).put("user_id", user_id);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * An accept reply only turns the chat into a contact. Otherwise the participants' device keys
     * and users are stored on the database thread, and on handler a new chat object replaces the
     * old one, except that an incoming unauthorized request only changes its status. Unread is 1
     * when someone else added us and the chat is not open; the first history page and, for
     * add_myself, the backup follow.
     */
    private void contactAdded(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                final int chatId = json.optInt("chat_id");
                final long chatEventId = json.optLong("chat_event_id", -1);
                final String ruid = json.optString(ChatService.ruid);
                if ("accept".equals(ruid)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Chat contact = contactListAdapter.getChatById(chatId);
                            if (contact != null) {
                                contact.setStatus(ChatStatus.CONTACT);
                            }
                            contactListAdapter.notifyChatChanged(chatId);
                        }
                    });
                    return;
                }

                JSONObject participants = json.optJSONObject("chat_participants");
                if (participants != null) {
                JSONArray ids = participants.names();
                JSONObject pk;
                if (ids != null) {
                    for (int i = 0; i < ids.length(); i++) {

                        JSONObject p = participants.optJSONObject(ids.optString(i));
                        int user_id = Integer.parseInt(ids.optString(i));
                        Map publicKeys = new HashMap();
                        JSONObject publicKeysJson =  p.optJSONObject("public_keys");
                        if (publicKeysJson != null) {
                            JSONArray devices;
                            devices = publicKeysJson.names();
                            JSONObject pks = p.optJSONObject("public_key_signatures");
                            byte[] sk = p.has("signing_key")?Utils.hexToBytes(p.optString("signing_key")):null;
                            if (devices != null) {
                                for (int j = 0; j < devices.length(); j++) {
                                    int device_id = Integer.parseInt(devices.optString(j));
                                    pk = publicKeysJson;
                                    String pkValue = pk.optString(devices.optString(j));
                                    publicKeys.put(device_id, pkValue);
                                }
                                if (user_id == userId) {
                                    publicKeys.put(currentDevice, rsaUtils.getPublicKeyString());
                                }
                                db.updateKeys(user_id, publicKeys, pks, sk);
                            }
                        }
                        users.put(user_id, new User(p, user_id));
                    }
                }
                }
                final int addedById = json.optInt("added_by_id", -1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Chat tmpChat = contactListAdapter.getChatById(json.optInt("chat_id"));
                        if (tmpChat == null || tmpChat.getStatus() != ChatStatus.UNAUTH_IN) {
                            Chat existingChat = tmpChat;
                            tmpChat = new Chat(json.optInt("chat_id"), json, users, db.getLastChatMessage(json.optInt("chat_id"), true));
                            if (addedById != userId && addedById != -1) {
                                if (existingChat != null && (chatFragment == null || chatFragment.getChat().getChatId() == tmpChat.getChatId())) {
                                    tmpChat.setUnreadMessages(0);
                                    if (chatFragment != null) {
                                        chatFragment.setChat(tmpChat);
                                        chatFragment.setChatRecovered();
                                    }
                                } else {
                                    tmpChat.setUnreadMessages(1);
                                }
                            }
                            if (!tmpChat.isGroup() && tmpChat.getUser() == null) {
                                User user_db = new User(userId, login, true, null);
                                user_db.setNickname(nickName);
                                tmpChat.setUser(user_db);
                                myChatId = tmpChat.getChatId();
                            }
                            contactListAdapter.addContact(tmpChat);
                        } else {
                            tmpChat.setStatus(ChatStatus.CONTACT);
                        }
                        contactListAdapter.notifyDataSetChanged();
                        if (chatEventId != -1) {
                            List<Integer> chatIds = new LinkedList<Integer>();
                            chatIds.add(userId);

                            ChatMessage message = new ChatMessage(userId == addedById, chatId, addedById, "participants_joined", chatEventId, null, chatIds);
                            db.addMessage(false, chatId, message);
                            tryToScroll(chatId);
                        }
                        final Chat finalTmpChat = tmpChat;
                        // The last message is prepared on its own thread, and set on handler when
                        // done.
                        if (tmpChat.hasLastMessage()) {
                            new Thread() {
                                public void run() {
                                    try {
                                        finalTmpChat.call();
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                finalTmpChat.setLastMessage();

                                                contactListAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    } catch (Exception e) {
                                        log.e("Can't decrypt last message after contact added", e);
                                    }
                                }
                            }.start();
                        }
                        if (finalTmpChat.isHistoryRequestNeeded()) {
                            dbHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    initialHistoryRequests.add(finalTmpChat.getChatId());
                                    log.d("Id %d added to initialHistoryRequests", finalTmpChat.getChatId());
                                    sendGetHistory(finalTmpChat.getChatId(), null, 15);
                                }
                            });

                        } else {
                            finalTmpChat.setInitialHistoryLoaded(true);
                        }
                        if ("add_myself".equals(json.optString(ChatService.ruid))) {
                            log.d("Created chat with myself to send backup file");
                            sendBackupToMeInternal();
                        }
                    }
                });
            }
        });
    }

    public void searchUsers(String query) {
        try {
            JSONObject req = new JSONObject();
            req.put("action", "search_users").put("query", query);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    private void gotUsersSearchResults(JSONObject json) {
        final JSONArray users = json.optJSONArray("users");
        log.d("Search completed. Found %d user(s)", users.length());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (contactSearchFragment != null) {
                    contactSearchFragment.onSearchResult(users);
                }
            }
        });
    }

    /**
     * Scrolls only when the open chat is the given one.
     */
    private void tryToScroll(int chatId) {
        if (chatFragment != null && chatFragment.getChat() != null && chatFragment.getChat().getChatId() == chatId) {
            chatFragment.scrollChat();
        }
    }

    public void setLastPin(String pin) {
        lastPin = pin;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * Only messages with a server id can get reactions, so unsent ones cannot.
     */
    public boolean canReact(ChatMessage message) {
        return reactionsSupported &&
                message != null &&
                message.getServerId() != null &&
                message.getType() != null &&
                message.getType().canHaveReactions();
    }

    /**
     * Choosing the current emoji again sends null, removing the reaction.
     */
    public void toggleMessageReaction(ChatMessage message, String emoji) {
        if (!canReact(message) || emoji == null) {
            return;
        }
        String currentEmoji = message.getMyReactionEmoji(userId);
        String nextEmoji = emoji.equals(currentEmoji) ? null : emoji;
        setMessageReaction(message.getContactId(), message.getServerId(), nextEmoji);
    }

    /**
     * The reaction is applied locally before sending. ruid is an object with type
     * set_message_reaction, so errorHandler can re-fetch the real state when the request fails.
     */
    public void setMessageReaction(int chatId, long messageId, String emoji) {
        if (!reactionsSupported || client == null || !isOnline()) {
            return;
        }
        applyReactionLocally(chatId, messageId, userId, emoji, System.currentTimeMillis());
        try {
            JSONObject originRuid = new JSONObject();
            originRuid.put("type", "set_message_reaction");
            originRuid.put("chat_id", chatId);
            originRuid.put("message_id", messageId);
            JSONObject req = new JSONObject();
            req.put("action", "set_message_reaction");
            req.put("message_id", messageId);
            req.put("emoji", emoji == null ? JSONObject.NULL : emoji);
            req.put(ruid, originRuid);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't set message reaction", e);
        }
    }

    /**
     * Null ids and Long.MAX_VALUE, the id unsent messages carry, are skipped. Requests go in
     * batches of 500: 1200 ids become 500, 500 and 200.
     */
    public void requestMessageReactions(int chatId, Collection messageIds) {
        if (!reactionsSupported || client == null || !isOnline() || messageIds == null || messageIds.isEmpty()) {
            return;
        }
        List batch = new ArrayList();
        for (Iterator i = messageIds.iterator(); i.hasNext(); ) {
            Object value = i.next();
            if (value != null && ((Long) value).longValue() != Long.MAX_VALUE) {
                batch.add((Long) value);
            }
            if (batch.size() == 500) {
                sendGetMessageReactions(chatId, batch);
                batch = new ArrayList();
            }
        }
        if (!batch.isEmpty()) {
            sendGetMessageReactions(chatId, batch);
        }
    }

    /**
     * The ids are also echoed in ruid, so the reply can clear reactions on messages that have
     * none.
     */
    private void sendGetMessageReactions(int chatId, List messageIds) {
        try {
            JSONArray ids = new JSONArray();
            JSONArray originIds = new JSONArray();
            for (Iterator i = messageIds.iterator(); i.hasNext(); ) {
                Long id = (Long) i.next();
                ids.put(id);
                originIds.put(id);
            }
            JSONObject originRuid = new JSONObject();
            originRuid.put("type", "get_message_reactions");
            originRuid.put("chat_id", chatId);
            originRuid.put("ids", originIds);
            JSONObject req = new JSONObject();
            req.put("action", "get_message_reactions");
            req.put("chat_id", chatId);
            req.put("message_ids", ids);
            req.put(ruid, originRuid);
            client.send(req);
        } catch (JSONException e) {
            log.e("Can't request message reactions", e);
        }
    }

    private void messageReactionSet(JSONObject json) {
        applyReactionLocally(
                json.optInt("chat_id"),
                json.optLong("message_id"),
                json.optInt("user_id"),
                json.isNull("emoji") ? null : json.optString("emoji", null),
                json.optLong("time", System.currentTimeMillis()));
    }

    /**
     * With echoed ids, every requested message gets a list, empty when the reply has none for it,
     * which clears stale reactions; otherwise only the ids in the reply change. Each list is saved
     * on the database thread.
     */
    private void gotMessageReactions(JSONObject json) {
        final int chatId = json.optInt("chat_id");
        final JSONObject reactions = json.optJSONObject("reactions");
        final JSONObject originRuid = json.optJSONObject(ruid);
        final JSONArray originIds = originRuid == null ? null : originRuid.optJSONArray("ids");
        handler.post(() -> {
                ChatListAdapter adapter = db.getChatAdapter(chatId, false);
                if (originIds != null) {
                    for (int i = 0; i < originIds.length(); i++) {
                        long id = originIds.optLong(i);
                        String key = Long.toString(id);
                        List set = reactions == null ? new ArrayList() :
                                MessageReaction.fromJsonArray(reactions.optJSONArray(key));
                        if (adapter != null) {
                            ChatMessage message = adapter.getMessageByServerId(id, false);
                            if (message != null) {
                                message.setReactions(set);
                                adapter.notifyMessageChanged(id);
                            }
                        }
                        final long messageId = id;
                        final List messageReactions = set;
                        dbHandler.post(() -> db.saveMessageReactions(messageId, messageReactions));
                    }
                } else if (reactions != null) {
                    JSONArray keys = reactions.names();
                    if (keys == null) {
                        return;
                    }
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.optString(i);
                        long id = Long.parseLong(key);
                        List set = MessageReaction.fromJsonArray(reactions.optJSONArray(key));
                        if (adapter != null) {
                            ChatMessage message = adapter.getMessageByServerId(id, false);
                            if (message != null) {
                                message.setReactions(set);
                                adapter.notifyMessageChanged(id);
                            }
                        }
                        final long messageId = id;
                        final List messageReactions = set;
                        dbHandler.post(() -> db.saveMessageReactions(messageId, messageReactions));
                    }
                }
        });
    }

    /**
     * If the message is loaded, its full reaction list is updated and saved; otherwise the single
     * change is written to the database.
     */
    private void applyReactionLocally(final int chatId, final long messageId, final int userId,
                                      final String emoji, final long time) {
        handler.post(() -> {
            ChatListAdapter adapter = db.getChatAdapter(chatId, false);
            if (adapter != null) {
                ChatMessage message = adapter.getMessageByServerId(messageId, false);
                if (message != null) {
                    message.applyReaction(userId, emoji, time);
                    adapter.notifyMessageChanged(messageId);
                    final List reactions = new ArrayList(message.getReactions());
                    dbHandler.post(() -> db.saveMessageReactions(messageId, reactions));
                    return;
                }
            }
            dbHandler.post(() -> db.applyMessageReaction(messageId, userId, emoji, time));
        });
    }

    public boolean isWebSocketOnline() {
        return client.isConnected();
    }

    /**
     * Wraps a byte array so that hashing and equality use the array content instead of the array
     * identity, which lets it act as a map key.
     *
     * Wraps a byte array so it compares and hashes by content, for use as a map or set key. A
     * plain array compares by identity.
     */
    private class BinData {
        public final byte[] DATA;

        /**
         * A null array is logged with a stack trace but still wrapped; hashCode and equals accept
         * null content.
         */
        BinData(byte[] data) {
            if (data == null) {
                log.e("UNEXPECTED NULL !!");
                new Exception().printStackTrace();
            }
            DATA = data;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(DATA);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == null) return false;
            return Arrays.equals(((BinData) o).DATA, DATA);
        }

        @Override
        public String toString() {
            return Utils.bytesToHex(DATA);
        }
    }

    /**
     * The echoed ruid object carries the request settings from sendGetHistory. Chat events become
     * system messages, messages are decrypted, and all are saved on the database thread, merged
     * with messages that arrived during the first load. Read and delivery receipts go out only for
     * ids that were newly inserted.
     */
    private void gotHistory(JSONObject msg) {
        JSONObject jRuid = msg.optJSONObject(ruid);

        boolean initialRequest = jRuid.optBoolean("initialRequest");
        boolean msgEventsPresent = false;
        boolean loadAllWasSet = jRuid.optBoolean("loadAll");
        boolean noMissingParts = jRuid.optBoolean("noMissingParts");
        int chatId = jRuid.optInt("chat_id");
        int limit = jRuid.optInt("limit");
        Thread.currentThread().setName("History of " + chatId);

        final Set undelivered = new HashSet();
        final Set unreadAndUndelivered = new HashSet();

        final Chat contact = contactListAdapter.getChatById(chatId);

        JSONArray jMsgs = msg.optJSONArray("messages");
        JSONArray jMessageEvents = msg.optJSONArray("chat_events");
        if (jMsgs.length() > 0 || jMessageEvents.length() > 0) {
            msgEventsPresent = true;

            StringBuffer stringBuffer = new StringBuffer("\n* * * Message history  ");
            stringBuffer.append(logContacts && contact != null ? contact.getLoginForLogs() : "");
            stringBuffer.append('\n');

            LinkedList chatMessages = new LinkedList();

            long startedTime = SystemClock.elapsedRealtime();

            for (int i = 0; i < jMessageEvents.length(); i++) {
                JSONObject jObj = jMessageEvents.optJSONObject(i);

                long serverId = jObj.optLong("id");
                jObj.remove("id");

                long serverTime = jObj.optLong("time");
                jObj.remove("time");

                int fromId = jObj.optInt("induced_by_id");
                jObj.remove("induced_by_id");

                ChatMessage chatMessage = new ChatMessage(jObj.toString(), serverTime, serverId, fromId, chatId, (fromId == userId));

                stringBuffer.append(chatMessage.getServerId());
                stringBuffer.append('-');
                stringBuffer.append(chatMessage.getState());
                stringBuffer.append(' ');

                chatMessages.add(chatMessage);
            }

            final Set read = new LinkedHashSet();
            final Set delivered = new LinkedHashSet();
            Map cryptoKeys = new HashMap();
            for (int i = 0; i < jMsgs.length(); i++) {
                JSONObject jObj = jMsgs.optJSONObject(i);
                int fromId = jObj.optInt("from_id");
                String decryptedKey = jObj.optString("key", null);
                // A message without key reuses the key of the previous message from the same
                // sender: a first message from user 7 carries it, later ones may omit it.
                if (decryptedKey == null)
                    decryptedKey = (String) cryptoKeys.get(fromId);
                else {
                    cryptoKeys.put(fromId, decryptedKey);
                }

                ChatMessage chatMessage = createMessage(jObj, contact, decryptedKey);

                chatMessages.add(chatMessage);

                // Our own messages that the server marks DELIVERED or READ update the local state;
                // incoming SENT messages still need a delivery receipt, and incoming SENT or
                // DELIVERED ones a read receipt.
                if (chatMessage.fromMe()) {
                    if (chatMessage.getState() == MessageState.DELIVERED) delivered.add(chatMessage.getServerId());
                    else if (chatMessage.getState() == MessageState.READ) read.add(chatMessage.getServerId());
                }

                stringBuffer.append(chatMessage.getServerId());
                if (!chatMessage.fromMe()) {
                    if (chatMessage.getState() == MessageState.SENT) {
                        undelivered.add(chatMessage.getServerId());
                        unreadAndUndelivered.add(chatMessage.getServerId());
                    }
                    if (chatMessage.getState() == MessageState.DELIVERED) unreadAndUndelivered.add(chatMessage.getServerId());
                }

                stringBuffer.append('-');
                stringBuffer.append(chatMessage.getState());
                stringBuffer.append(' ');
            }
            stringBuffer.append(" * * *\n");
            log.d("%s", stringBuffer.toString());

            // A chat missing from the list cannot be handled, so the bundle is dropped and the
            // request released.
            if(contact == null) {
                log.w("Can't handle history bundle, contact is null %d",
                         logContacts? chatId : -424242 );
                sentHistoryRequests.remove(chatId);
                return;
            }

            final long decrDiff = SystemClock.elapsedRealtime() - startedTime;
            final boolean msgEvents = msgEventsPresent;
            final int finalChatId = chatId;
            final boolean loadAllFinal = loadAllWasSet;
            final boolean finalInitialRequest = initialRequest;
            dbHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (contact) {
                        db.setMessageState(finalChatId, MessageState.DELIVERED, delivered, false);
                        db.setMessageState(finalChatId, MessageState.READ, read, false);
                        long dbStartedTime = SystemClock.elapsedRealtime();

                        // Messages that arrived during the first load were parked on the chat;
                        // they join the bundle and are sorted with it.
                        List<ChatMessage> pendingMessages = contact.getPendingMessages();
                        if (pendingMessages.size() > 0) {
                            if(logContacts)
                                log.d("%s has %d pending messages", contact.getLoginForLogs(), pendingMessages.size() );
                            else
                                log.d("Contact has %d pending messages", pendingMessages.size() );
                            chatMessages.addAll(pendingMessages);
                        }

                        // Ordered by server id, oldest first.
                        Collections.sort(chatMessages, new Comparator<ChatMessage>() {
                            @Override
                            public int compare(ChatMessage obj1, ChatMessage obj2) {
                                if (obj1.getServerId() > obj2.getServerId())  return 1;
                                else if (obj1.getServerId() < obj2.getServerId()) return -1;
                                else return 0;
                            }
                        });
                        List<Long> insertedIds = db.addMessages(chatMessages, finalChatId, finalInitialRequest, limit);

                        ChatListAdapter chatListAdapter = loadAllFinal ? null :
                                db.getChatAdapter(finalChatId, false);
                        Set insertedIdsSet = new HashSet(insertedIds);

                        if ( (chatFragment != null) && (chatFragment.getChat() != null)
                                && (chatFragment.getChat().getChatId() == finalChatId)) {
                            // An open chat sends read receipts, any other delivery receipts, in
                            // both cases only for ids inserted by this bundle, so stored messages
                            // are not acknowledged again.
                            unreadAndUndelivered.retainAll(insertedIdsSet);
                            setMessagesRead(unreadAndUndelivered, finalChatId);
                        } else {
                            undelivered.retainAll(insertedIdsSet);
                            setMessagesDelivered(undelivered);
                        }
                        log.d("History bundle for %d has been saved! Decryption time: %d  mSec DB time: %d mSec Count %d ",
                                logContacts? finalChatId: -424242, decrDiff, SystemClock.elapsedRealtime() - dbStartedTime, insertedIds.size());

                        final boolean VERBOSE_LOG = logContacts;
                        synchronized (contact) {
                            if(chatListAdapter != null) {
                                // A chat that already has its first page gets older messages
                                // prepended, with the list disabled meanwhile.
                                if (contact.isInitialHistoryLoaded()) {
                                    final ChatListAdapter adapterTmp = chatListAdapter;
                                    handler.post(() -> {
                                        if (act != null)
                                            act.getChatFragment().setChatListEnable(false);
                                        handler.post(() -> {
                                            if (VERBOSE_LOG)
                                                log.d("Initial loading already done for \"%s\"", contact.getLoginForLogs());

                                            adapterTmp.syncIds(false);

                                            int addedItemsCount = adapterTmp.loadMoreData(true);

                                            // After inserting N rows at the top, row N, the former
                                            // first message, is redrawn too: with 20 added, row
                                            // 20.
                                            if(addedItemsCount > 0){
                                                adapterTmp.notifyItemRangeInserted(0, addedItemsCount);

                                                // redraw oldest message
                                                if(adapterTmp.getItemCount() > addedItemsCount)
                                                    adapterTmp.notifyItemChanged(addedItemsCount);
                                            }

                                            handler.post(() -> {
                                                if (act != null)
                                                    act.getChatFragment().setChatListEnable(true);
                                            });
                                        });
                                    });
                                } else {
                                    // Pass the messages that were actually inserted into the database to the adapter
                                    final ChatListAdapter adapterTmp = chatListAdapter;
                                    final List<ChatMessage> tmpList = new LinkedList();

                                    StringBuffer sb = new StringBuffer();
                                    for(ChatMessage chatMsg :  (LinkedList<ChatMessage>) chatMessages){
                                        Long servId = chatMsg.getServerId();
                                        if(insertedIds.contains(servId) ){
                                            tmpList.add(chatMsg);
                                            if (VERBOSE_LOG) {
                                                sb.append(chatMsg.getServerId());
                                                sb.append(' ');
                                            }
                                        }
                                    }
                                    if (VERBOSE_LOG)
                                        log.d("Msgs to be inserted into adapter %s \n%s\n", contact.getLoginForLogs(), sb.toString());
                                    contact.setInitialHistoryLoaded(true);

                                    // A bundle that fills the limit reloads the whole adapter; a
                                    // smaller one is merged in order, and the open chat scrolls.
                                    if (tmpList.size() >= limit) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VERBOSE_LOG)
                                                    log.d("First BIG history bundle \"%s\"", contact.getLoginForLogs());

                                                adapterTmp.reInitAllData();

                                                adapterTmp.notifyDataSetChanged();
                                                if ((chatFragment != null) && (chatFragment.getChat().getChatId() == finalChatId)) {
                                                    chatFragment.scrollChat(true);
                                                }
                                            }
                                        });
                                    } else if (tmpList.size() > 0){
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (VERBOSE_LOG)
                                                    log.d("First little history bundle \"%s\"", contact.getLoginForLogs());

                                                boolean chatIsOpen = ((chatFragment != null) && (chatFragment.getChat().getChatId() == finalChatId));
                                                adapterTmp.addAndSort(tmpList, chatIsOpen);

                                                adapterTmp.notifyDataSetChanged();

                                                if (chatIsOpen) {
                                                    chatFragment.scrollChat(finalInitialRequest);
                                                }
                                            }
                                        });
                                    }
                                    handler.post(() -> {
                                        Chat chat = contactListAdapter.getChatById(finalChatId);
                                        if (chat != null) {
                                            // The last element after sorting, the newest, becomes
                                            // the chat's last message.
                                            chat.setLastMessage((ChatMessage) chatMessages.getLast());
                                        }
                                    });
                                }
                            } else {
                                contact.setInitialHistoryLoaded(true);
                            }
                        }
                    }

                    if(finalInitialRequest) {
                        onInitialHistoryLoaded(finalChatId);
                    }
                    handler.post(() -> {
                        if(loadAllFinal) {
                            historyLoader.historyLoaded(finalChatId, msgEvents, noMissingParts);
                        }
                    });
                }
            });
        } else {   // Empty history bundle received
            // An empty bundle still marks the first load done and lets the adapter sync its ids,
            // unless it was a loadAll request.
            final ChatListAdapter chatListAdapter = db.getChatAdapter(chatId, false);

            if(chatListAdapter != null && !loadAllWasSet) {
                chatListAdapter.syncIds(true);
            }
            if (contact != null) contact.setInitialHistoryLoaded(true);
            if(initialRequest){
                final int fChatId = chatId;
                dbHandler.post( () -> onInitialHistoryLoaded(fChatId));
            }
            final int fChatId = chatId;
            final boolean msgEvents = msgEventsPresent;
            handler.post(() -> {
                if (loadAllWasSet) {
                    historyLoader.historyLoaded(fChatId, msgEvents, noMissingParts);
                }
            });
         }
         // The request is released here, and the loading indicator cleared for the open chat.
         sentHistoryRequests.remove(chatId);
        final int fChatId = chatId;
         handler.post(new Runnable() {
             @Override
             public void run() {
                 if(chatFragment != null && act != null){
                     if(chatFragment.getChat().getChatId() == fChatId){
                         act.setHistoryLoading(false);
                         contactListAdapter.markAllAsRead(fChatId);
                     }
                 }
             }
         });
    }

    /**
     * The last chat to finish tells historyLoader that all first pages are in.
     */
    private void onInitialHistoryLoaded(int finished){
        initialHistoryRequests.remove(finished);
        if(initialHistoryRequests.size() == 0)
            handler.post( () -> historyLoader.onInitialHistoryLoaded());
    }

    /**
     * Loading all history needs every first page and the contact list.
     */
    public boolean isReadyToLoadAllHistory(){
        return initialHistoryRequests.isEmpty() && contactListLoaded;
    }

    /**
     * On one device type the token is requested by a broadcast to another app, once until the
     * server confirms. Otherwise the current token is sent when none was confirmed, or again when
     * it differs from the one stored.
     */
    public void updateToken() {
        if (pref != null) {

            // check DorrerenPhone
            if (context.isDorrerenPhone()) {
                if (pref.getBoolean(CFG_TOKEN_SENT, false))
                    return;
                Intent intent = new Intent("get_token");
                intent.setClassName("phone.dorreren.vpnmanager", "phone.dorreren.vpnmanager.GetTokenReceiver");
                context.sendBroadcast(intent);
                return;
            }

            // check Firebase
            String newToken = FirebaseInstanceId.getInstance().getToken();
            if (pref.getBoolean(CFG_TOKEN_SENT, false)) {
                if(!AppSettings.getInstance().getToken().equals(newToken)){
                    pref.edit().putBoolean(CFG_TOKEN_SENT, false).commit();
                    addPushToken(newToken, false);
                }
            } else if (newToken != null) {
                addPushToken(newToken, false);
            }
        }
    }

    /**
     * Sends the language only when it changed.
     */
    public void onConfigurationChanged(Configuration conf) {
        String locale = conf.locale.getLanguage();
        if (!locale.equals(currentLocale)) {
            currentLocale = locale;
            setDeviceLocale(currentLocale);
        }
    }

    /**
     * Does nothing while the socket is not connected.
     */
    public void setDeviceLocale(String locale) {
        if (client == null || !client.isConnected())
            return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "set_device_locale");
            obj.put("locale", locale);
            client.send(obj);
        } catch(Exception exc){
            log.e("Can't send locale", exc);
        }

    }

    /**
     * The provider name depends on the flag. The token is stored locally when sent, but
     * CFG_TOKEN_SENT is set only when the server confirms it.
     */
    public void addPushToken(String token, boolean isDorrerenPhone) {
        if(token == null) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "add_push_token");
            obj.put("provider", isDorrerenPhone? "tukanphone" : "fcm");
            obj.put("token", token);
            client.send(obj);
            AppSettings.getInstance().setToken(token);
            log.d("FCM token sent  %s", token);
        } catch (Exception ex) {
            log.e("Can't send token", ex);
        }
    }

    public void deletePushToken(String token) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "delete_push_token");
            obj.put("token", token);
            client.send(obj);
        } catch (JSONException exc) {
            log.e("Can't create JSON obj", exc);
        }
    }

    private void pushTokenAdded(final JSONObject msg) {
        log.d("FCM token accepted by server!");
        pref.edit().putBoolean(CFG_TOKEN_SENT, true).commit();
    }

    public String getStatistics(){
        return stat.toString();
    }

    /**
     * The ping log goes to the debug screen and the statistics line to the log.
     */
    @Override
    public void onPingEvent(String logsPrint, String statisticsMessage) {
        handler.post(new Runnable() {
            public void run() {
                if(debugFragment!=null){
                    debugFragment.setLog(logsPrint);
                }
            }
        });
        log.w(statisticsMessage);
    }

    private synchronized void putKeysToCache(BinData key, BinData decryptedKey) {
        cache.put(key, decryptedKey);
    }

    private synchronized BinData getKeyFromCache(BinData key) {
        return (BinData) cache.get(key);
    }

    /**
     * The cache is keyed by the encrypted bytes. On a miss the key is RSA-decrypted with the
     * private key unlocked by homeKey and stored; a failed decryption stores null content, which
     * the next lookup treats as a miss and decrypts again.
     */
    public byte[] getKey(byte[] encryptedKeyBIN) {
        byte[] decryptedKey = null;
        BinData bd;

        bd = getKeyFromCache(new BinData(encryptedKeyBIN));
        if (bd != null)
            decryptedKey =  bd.DATA;
        if (decryptedKey != null)
            return decryptedKey;

        decryptedKey = rsaUtils.decryptData(encryptedKeyBIN, rsaUtils.getMyPrivateKey(Utils.hexToBytes(homeKey)));
        if (decryptedKey == null)
            log.e("Can't decrypt AES key!");
        putKeysToCache(new BinData(encryptedKeyBIN), new BinData(decryptedKey));
        return decryptedKey;
    }

    /**
     * Unread ids are read from the database and marked read, and the list's counter is cleared.
     */
    public void markAllAsRead(final int chatId) {
        dbHandler.post(() -> {
            Set unread = db.getAllUnread(chatId);
            if (unread.size() > 0) setMessagesRead(unread, chatId);
        });

        handler.post(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.markAllAsRead(chatId);
            }
        });
    }

    /**
     * Asks for up to EVENTS_LIMIT events around fromServerId; a first request includes that event
     * and looks above it, others look below it. The ruid flag empty comes back to
     * gotMessageEvents.
     */
    public void getMessageEvents(int chatId, long fromServerId, boolean initialRequest) {
        try {
            JSONObject jRUID = new JSONObject();
            jRUID.put("chat_id", chatId);
            jRUID.put("empty", initialRequest);

            JSONObject obj = new JSONObject();
            obj.put("action", "get_message_events")
                .put("chat_id", chatId)
                .put("relative_to", fromServerId)
                .put("inclusive", initialRequest)
                .put("position", initialRequest? "above": "below")
                .put("amount", EVENTS_LIMIT)
                .put( ruid, jRUID)
                .put("order", "older_first");
            client.send(obj);
        } catch (JSONException exc) {
            log.e("Can't create JSON object", exc);
        }
    }

    /**
     * A full page, for example 100 of 100, asks for the next page relative to this page's first
     * event and stops, so 250 missing events arrive as pages of 100, 100 and 50. The gathered
     * events are then sorted, applied to the database, and the newest one recorded.
     */
    private void gotMessageEvents(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject reqObj = json.optJSONObject(ruid);
                final int chatId = reqObj.optInt("chat_id");
                final boolean noMissingParts = reqObj.optBoolean("empty");
                JSONArray events = json.optJSONArray("events");
                if (events.length() == 0) {
                    // The chat must contain at least 1 event!
                    log.e("Must be at least 1 event!");
                    return;
                }
                List<ChatEvent> eventList = new LinkedList<ChatEvent>();
                for (int i = 0; i < events.length(); i++) {
                    eventList.add(new ChatEvent(events.optJSONObject(i), chatId));
                }
                Set<ChatEvent> eventsSet = eventsMap.get(chatId);

                if (eventsSet == null) {
                    eventsSet = new HashSet<ChatEvent>();
                    eventsMap.put(chatId, eventsSet);
                }
                eventsSet.addAll(eventList);

                // A full page means more events may follow, so request the next one
                if (eventList.size() >= EVENTS_LIMIT) {
                    getMessageEvents(chatId, eventList.get(0).getId(), noMissingParts);
                    return;
                }

                if (eventsMap.get(chatId) == null) {
                    log.e("There are no events for chat %d !", chatId);
                    return;
                }
                log.d("Missing events (%d) were loaded for chat %d", eventsMap.get(chatId).size(), chatId);
                List<Long> deletedIds = new LinkedList<>();
                List<ChatMessage> updatedMessages = new LinkedList<>();

                List<ChatEvent> evList = new LinkedList<>(eventsMap.get(chatId));
                Collections.sort(evList);

                db.handleEvents(evList, deletedIds, updatedMessages);
                // Remember the id of the last handled event
                db.setLastChatEventId(chatId, evList.get(evList.size()-1).getId());
                eventsMap.remove(chatId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Removed messages are marked, edits applied to loaded copies, and the
                        // chat row updated when its last message was removed or edited.
                        ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                        Chat chat = contactListAdapter.getChatById(chatId);

                        ChatMessage last = chat.getLastMessage();
                        Long lastMessageId = null;
                        if (last != null) {
                            lastMessageId = last.getServerId();
                        }
                        boolean chatNeedUpdate = false;
                        for (Long id : deletedIds) {
                            if (chatAdapter != null) {
                                ChatMessage m = chatAdapter.getMessageByServerId(id);
                                if (m != null) {
                                    m.setRemoved(true);
                                }
                            }
                            if (null != lastMessageId && lastMessageId.equals(id)) {
                                chatNeedUpdate = true;
                            }
                        }
                        boolean chatNeedNotify = false;
                        for (ChatMessage msg : updatedMessages) {
                            if (chatAdapter != null) {
                                ChatMessage m = chatAdapter.getMessageByServerId(msg.getServerId());
                                if (m != null) {
                                    m.applyEdit(msg);
                                }
                            }
                            if (null != lastMessageId && lastMessageId.equals(msg.getServerId())) {
                                chatNeedNotify = true;
                                last.applyEdit(msg);
                            }
                        }

                        if (chatAdapter != null) {
                            chatAdapter.notifyDataSetChanged();
                        }
                        if (chatNeedUpdate) {
                            chat.setLastMessage(db.getLastChatMessage(chatId, false));
                            contactListAdapter.notifyChatChanged(chatId);
                        } else if (chatNeedNotify) {
                            contactListAdapter.notifyChatChanged(chatId);
                        }
                    }
                });
            }
        });
    }

    /**
     * True while a get_history request for this chat is unanswered.
     */
    public boolean isHistoryLoading(long chatId){
        return sentHistoryRequests.contains((int) chatId);
    }

    public boolean sendGetHistory(
            final int chatId, final Long messageId, final int limit) {
        return sendGetHistory(chatId, messageId, limit, null, false, false);
    }

    /**
     * A null messageId starts from the newest message, so the request counts as initial. A chat
     * with a request in flight is refused with false. The request settings travel in ruid and come
     * back in got_history.
     */
    public boolean sendGetHistory(
            final int chatId, final Long messageId, final int limit, Long boundedBy,
            final boolean loadAll, final boolean noMissingParts) {
        Long relativeTo = messageId;
        final boolean initialRequest = ((relativeTo) == null);
        if (initialRequest) {
            relativeTo = Long.MAX_VALUE; // Load from the last message
        }
        try {
            if (sentHistoryRequests.contains(chatId)) {
                return false;
            }
            if (logContacts) {
                if (boundedBy == null) {
                    log.d("Fetching history from server for uid %d messageId = %d limit: %d",
                            chatId, relativeTo, limit);
                } else {
                    log.d("[NEW] Fetching history  for uid %d messageId = %d limit: %d boundedBy: %d",
                            chatId, relativeTo, limit, boundedBy);
                }
            }
            sentHistoryRequests.add(chatId);
            if (chatFragment != null && act != null && chatFragment.getChat().getChatId() == chatId) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (act != null) {
                            act.setHistoryLoading(true);
                        }
                    }
                });
            }
            JSONObject requestObj = new JSONObject();
            requestObj.put("initialRequest", initialRequest);
            requestObj.put("chat_id", chatId);
            requestObj.put("limit", limit);
            requestObj.put("loadAll", loadAll);
            requestObj.put("noMissingParts", noMissingParts);

            JSONObject obj = new JSONObject();
            obj.put("action", "get_history").put("chat_id", chatId)
                    .put("relative_to", relativeTo).put("inclusive", false)
                    .put("position", "above").put("order", "older_first")
                    .put("bounded_by", boundedBy).put(ruid, requestObj)
                    .put("amount", limit).put("include_reactions", true);
            client.send(obj);
            return true;
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
        return true;
    }

    /**
     * Marks the ids delivered on the database thread.
     */
    private void messagesDelivered(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                int chatId = json.optInt("chat_id");
                JSONArray idsJson = json.optJSONArray("ids");
                List<Long> ids = new LinkedList<>();
                for (int i = 0; i < idsJson.length(); i++) {
                    ids.add(idsJson.optLong(i));
                }
                db.setMessageState(chatId, MessageState.DELIVERED, ids);
            }
        });
    }

    /**
     * When this user read them elsewhere, the unread counter is cleared. The ids are stored as
     * read with the current time, and their lifetime timers start.
     */
    private void messagesRead(final JSONObject json) {
        dbHandler.post(new Runnable() {
            @Override
            public void run() {
                final int chatId = json.optInt("chat_id");
                int readerId = json.optInt("by_id");
                if (readerId == userId) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            contactListAdapter.markAllAsRead(chatId);
                        }
                    });
                }
                JSONArray idsJson = json.optJSONArray("ids");
                final List<Long> ids = new LinkedList<>();
                for (int i = 0; i < idsJson.length(); i++) {
                    ids.add(idsJson.optLong(i));
                }
                db.setMessageState(chatId, MessageState.READ, ids);
                db.setMessageReadTime(ids, System.currentTimeMillis());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                        if (chatAdapter != null) {
                            chatAdapter.startTimers(ids, System.currentTimeMillis());
                        }
                    }
                });
            }
        });
    }

    public void setMessagesRead(Long messageId, final int chatId) {
        List<Long> messages = new LinkedList<>();
        messages.add(messageId);
        setMessagesRead(messages, chatId);
    }

    /**
     * The chat id in the tag lets errorHandler retry this chat after a failure.
     */
    public void setMessagesRead(Collection<Long> messageIds, final int chatId) {
        if (messageIds.size() == 0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "set_messages_read");
            JSONArray array = new JSONArray();
            for (Long id: messageIds) {
                array.put(id);
            }
            obj.put(ruid, "set_messages_read_" + chatId);
            obj.put("ids", array);
            client.send(obj);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    public void setMessagesDelivered(Long messageId) {
        List<Long> messages = new LinkedList<>();
        messages.add(messageId);
        setMessagesDelivered(messages);
    }

    /**
     * An empty collection sends nothing.
     */
    public void setMessagesDelivered(Collection<Long> messageIds) {
        if (messageIds.size() == 0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("action", "set_messages_delivered");
            JSONArray array = new JSONArray();
            for (Long id: messageIds) {
                array.put(id);
            }
            obj.put("ids", array);
            client.send(obj);
        } catch (JSONException e) {
            log.e("Can't create JSON object", e);
        }
    }

    /**
     * The field is base64 of a 16-byte IV followed by ciphertext, decrypted as UTF-8.
     */
    private String decryptField(String b64Field, byte[] key)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encField = Utils.fromBase64(b64Field);
        byte[] encFieldIV = Arrays.copyOfRange(encField, 0, 16);
        byte[] encFieldBody = Arrays.copyOfRange(encField, 16, encField.length);
        return new String(rsaUtils.aesDecrypt(encFieldBody, key, encFieldIV), "utf-8");
    }

    /**
     * Uses the chat's current AES key with a random 16-byte IV, in the layout decryptField reads.
     */
    private String encryptField(String field, Chat chat) throws UnsupportedEncodingException {
        byte[] iv = Utils.getRandomData(16);
        return Utils.toBase64(Utils.concatenate(iv, rsaUtils.aesEncrypt(field.getBytes("utf-8"), chat.getAesKey(), iv)));
    }

    /**
     * A null or missing field and a failed decryption all give null, so the quote counts as
     * absent.
     */
    private QuotedMessage parseQuotedMessage(JSONObject json, byte[] key, long messageId) {
        if (json.isNull("quoted_message")) {
            return null;
        }
        String q_messageField = json.optString("quoted_message", null);
        if (q_messageField != null && !q_messageField.isEmpty()) {
            try {
                return QuotedMessage.parse(decryptField(q_messageField, key));
            } catch (Exception e) {
                log.w("Can't decrypt quoted message of %d", messageId);
            }
        }
        return null;
    }

    /**
     * Text is a 16-byte IV plus ciphertext, with a placeholder when decryption fails. A READ
     * message with a lifetime gets the current time as read time. The signature over IV and
     * ciphertext is checked with this account's key, or with the sender's key from the user or the
     * database; a missing key leaves it marked incorrect.
     */
    private ChatMessage createMessage(JSONObject json, Chat chat, String keyB64) {
        long idLong = json.optLong("id");
        int senderId = json.optInt("from_id");
        long time = json.optLong("time");
        int lifetime = json.optInt("lifetime", 0);
        MessageState state = MessageState.getByString(json.optString("status"));

        byte[] finalText = Utils.fromBase64(json.optString("text"));

        byte[] iv = Arrays.copyOfRange(finalText, 0, 16);
        byte[] encText = Arrays.copyOfRange(finalText, 16, finalText.length);
        byte[] msgKey = getKey(Utils.fromBase64(keyB64));

        String msg;
        try {
            msg = new String(rsaUtils.aesDecrypt(encText, msgKey, iv), "utf-8");
        } catch (Exception e) {
            msg = "[Decryption error! MessageID: " + idLong + "]";
            log.w("Can't decrypt message %d ", idLong);
        }

        ChatMessage message = new ChatMessage(state, msg, time, chat.getChatId(), (senderId == userId),
                idLong, null, parseQuotedMessage(json, msgKey, idLong));

        message.setReactions(
                MessageReaction.fromJsonArray(
                        json.optJSONArray("reactions")));

        message.setMsgLifetime(lifetime);
        message.setChatContactId(senderId);

        if (state == MessageState.READ && lifetime != 0) {
            message.setMsgReadTime(System.currentTimeMillis());
        }

        String signature = json.optString("signature", null);
        message.setSignCorrect(false);
        if (signature != null) {
            if (senderId == userId) {
                byte[] selfEdDSAPublicKey = rsaUtils.getPublicEdDSAKey();
                message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                        finalText, selfEdDSAPublicKey, true));
            } else {
                User user = contactListAdapter.getUser(senderId);
                byte[] eddsaPublicKey = user.getEddsaPublicKey();
                if (eddsaPublicKey == null) {
                    eddsaPublicKey = db.getEddsaKey(senderId);
                    user.setEddsaPublicKey(eddsaPublicKey);
                }
                if (!user.isKeyMissing()) {
                    message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                            finalText, eddsaPublicKey, true));
                }
            }
        }
        return message;
    }

    /**
     * With text, this is a new message from anyone, including this account's other devices.
     * Without text it confirms our own send: the local message with the echoed client id gets its
     * server id and state, and the resend flag updates its time.
     */
    private void messageSent(final JSONObject json) {
        long idLong = json.optLong("id");
        long clientMessageId = -1;
        boolean resend = false;
        if (json.has(ruid)) {
            resend = json.optJSONObject(ruid).optBoolean("resend", false);
            clientMessageId = json.optJSONObject(ruid).optLong("client_message_id");
        }
        int senderId = json.optInt("from_id");
        int chatId = json.optInt("chat_id", 0);
        final long time = json.optLong("time");
        int lifetime = json.optInt("lifetime", 0);

        final Chat chat = contactListAdapter.getChatById(chatId);

        if (json.has("text")) {
            byte[] finalText = Utils.fromBase64(json.optString("text"));

            byte[] iv = Arrays.copyOfRange(finalText, 0, 16);
            byte[] encText = Arrays.copyOfRange(finalText, 16, finalText.length);
            byte[] msgKey = getKey(Utils.fromBase64(json.optString("key")));

            String msg;
            try {
                msg = new String(rsaUtils.aesDecrypt(encText, msgKey, iv), "utf-8");
            } catch (Exception e) {
                msg = "[Decryption error! MessageID: " + idLong + "]";
                log.w("Can't decrypt message %d ", idLong);
            }

            final ChatMessage message = new ChatMessage(MessageState.SENT, msg, time, chatId, (senderId == userId),
                    idLong, null, parseQuotedMessage(json, msgKey, idLong));

            String signature = json.optString("signature", null);
            message.setSignCorrect(false);
            if (signature != null) {
                if (senderId == userId) {
                    byte[] selfEdDSAPublicKey = rsaUtils.getPublicEdDSAKey();
                    message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                            finalText, selfEdDSAPublicKey));
                } else {
                    User user = contactListAdapter.getUser(senderId);
                    byte[] eddsaPublicKey = user.getEddsaPublicKey();
                    if (eddsaPublicKey == null) {
                        eddsaPublicKey = db.getEddsaKey(senderId);
                        user.setEddsaPublicKey(eddsaPublicKey);
                    }
                    if (!user.isKeyMissing()) {
                        message.setSignCorrect(rsaUtils.isSignValid(Utils.fromBase64(signature),
                                finalText, eddsaPublicKey));
                    }
                }
            }

            message.setMsgLifetime(lifetime);
            message.setChatContactId(senderId);

            // Waits until any contact list update holding the lock has finished, without keeping
            // it.
            lock.lock();
            lock.unlock();
            if (chat == null) {
                log.e("Unexpected behavior! Contact %d is missing in the contact list !",
                        (logContacts ? chatId : -424242));
                return;
            }
            // A message in the chat with oneself counts as read at once
            if (!chat.isGroup() && chat.getUserId() == userId) {
                message.setState(MessageState.READ);
                message.setMsgReadTime(System.currentTimeMillis());
            }

            log.d("New message %d from %s",
                    message.getServerId(), (logContacts ? chat.getLoginForLogs() : "some user"));
            synchronized (chat) {
                // During the first history load, a new message is parked on the chat, and
                // gotHistory merges it in order.
                if (!chat.isInitialHistoryLoaded() && chat.isHistoryRequestNeeded()) {
                    log.d("Initial history loading is in progress for %s. Skip message %d",
                            (logContacts ? chat.getLoginForLogs() : "some user"),
                            message.getServerId());
                    chat.addPendingMessage(message);
                    return;
                }
            }

            // Links in the text are recorded as attachments.
            List<String> links = Utils.getAllLinks(message.getText());
            if (links != null) {
                message.setHasAttachments(true);
                Utils.addAttachments(links, message, db);
            }
            if (!message.fromMe()) {
                notifyUser(0, true, chatId);
            }
            final int chatIdForPost = chatId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    db.addMessage(false, chatIdForPost, message);
                    ChatListAdapter chatAdapter = db.getChatAdapter(chatIdForPost, false);
                    if (chatAdapter != null) {
                        if (!chat.isGroup() && chat.getUserId() == userId) {
                            chatAdapter.startTimer(message.getServerId());
                        }
                    }
                    if (chatFragment != null) {
                        if (chatFragment.getChat().getChatId() == chatIdForPost) {
                            // Scrolls 150 ms later, after the new row is in the list.
                            handler.postDelayed(() -> {
                                if (chatFragment != null) {
                                    chatFragment.scrollChat();
                                }
                            }, 150);
                            if (!message.fromMe()) {
                                setMessagesRead(idLong, chatIdForPost);
                            }
                        } else {
                            if (!message.fromMe()) {
                                setMessagesDelivered(idLong);
                                contactListAdapter.incUnreadCounter(chatIdForPost);
                                contactListAdapter.getContactPosition(chatIdForPost);
                            } else {
                                contactListAdapter.markAllAsRead(chatIdForPost);
                            }
                        }
                    } else {
                        if (!message.fromMe()) {
                            setMessagesDelivered(idLong);
                            contactListAdapter.incUnreadCounter(chatIdForPost);
                        } else {
                            contactListAdapter.markAllAsRead(chatIdForPost);
                        }
                    }
                    Chat chat = contactListAdapter.getChatById(chatIdForPost);
                    if (null != chat) {
                        chat.setLastActive();
                        chat.setLastMessage(message);
                        if (contactListAdapter.getListMode() == ContactListMode.SEARCH) {
                            contactListAdapter.sortAndNotify();
                        } else {
                            contactListAdapter.sortList();
                        }
                    }
                }
            });

        } else {
            final long clientId = clientMessageId;
            final boolean isResend = resend;
            final long id = idLong;
            final int chatIdForPost = chatId;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MessageState state = MessageState.SENT;
                    // In the chat with oneself a sent message is already read, and its lifetime
                    // timer starts.
                    if (!chat.isGroup() && chat.getUserId() == userId) {
                        state = MessageState.READ;
                    }
                    long sentTime = System.currentTimeMillis();
                    ChatMessage lastMessage = contactListAdapter.getLastMessageByClientId(clientId);
                    if (lastMessage != null) {
                        lastMessage.setServerId(id);
                        if (isResend) {
                            lastMessage.setTime(sentTime);
                        }
                        lastMessage.setState(state);
                        contactListAdapter.addLastMessage(lastMessage);
                        contactListAdapter.notifyDataSetChanged();
                    }

                    ChatListAdapter chatAdapter = db.getChatAdapter(chatIdForPost, false);
                    if (chatAdapter != null) {
                        chatAdapter.updateMessageId(clientId, id);

                        ChatMessage newMsg = chatAdapter.getMessageByServerId(id);
                        List<String> links = Utils.getAllLinks(newMsg.getText());
                        if (links != null) {
                            newMsg.setHasAttachments(true);
                            Utils.addAttachments(links, newMsg, db);
                        }
                        newMsg.setState(state);
                        if (!chat.isGroup() && chat.getUserId() == userId) {
                            newMsg.setMsgReadTime(System.currentTimeMillis());
                            chatAdapter.startTimer(id);
                        }
                        if (isResend) {
                            newMsg.setTime(sentTime);
                        }
                        chatAdapter.notifyDataSetChanged();
                    }

                    // The database gets the new send time only for resends.
                    db.updateMessageId(clientId, id, isResend ? sentTime : null, state);
                }
            });
        }
    }

    public void sendMessage(String message, Chat chat) {
        sendMessage(message, chat, null, true);
    }

	/**
	 * Runs on the database thread 100 ms later. When the chat key has not been sent, a new 32-byte
	 * key is encrypted once per device id for all participants and this account. The text is
	 * encrypted with a fresh 16-byte IV and signed, and ruid carries the client id, chat and
	 * resend flag that messageSent and errorHandler read. Before the contact list loads nothing is
	 * sent; the message stays unsent for resendAll.
	 */
	public void sendMessage(final ChatMessage message, final Chat chat, boolean notifyUser, boolean resend)
	{
		log.v("Attempt to send %d (0)", message.getId());
		dbHandler.postDelayed(new Runnable()
		{
			@Override
			public void run() {
				try {
					log.v("Attempt to send %d (1)", message.getId());
					boolean isGroup = chat.isGroup();
					List<Device> keysToSend = new LinkedList<Device>();
					JSONObject jDevKeys = null;
					// The chat key is sent once, encrypted for every device of the participants and of this user
					if (!chat.isKeySent()) {
						jDevKeys = new JSONObject();

						if (isGroup) {
							for (int i : chat.getChatUsers()) {
								keysToSend.addAll(db.getAllDevices(i));
							}
						} else {
							keysToSend.addAll(db.getAllDevices(chat.getUserId()));
						}

						// A new 32-byte chat key is created whenever keys are sent and kept on the
						// chat; later messages reuse it until keys are sent again.
						byte[] symmetricKey = Utils.getRandomData(32);
						chat.setAesKey(symmetricKey);

						Collection<Device> devices = db.getAllDevices(userId);

						devices.add(new Device(currentDevice, rsaUtils.getPublicKeyString()));

						keysToSend.addAll(devices);

						StringBuilder encryptionTimings = new StringBuilder();

						long totalTimeStart = SystemClock.elapsedRealtime();

						// A device already in the map is skipped, so a device listed twice gets
						// one encrypted key.
						for (Device dev : keysToSend) {
							String devId = Long.toString(dev.getDeviceId());

							if (jDevKeys.has(devId)) {
								continue;
							}

							SystemClock.elapsedRealtime();
							jDevKeys.put(devId, Utils.toBase64(rsaUtils.encryptData(true, symmetricKey,
									rsaUtils.parsePublicKey(dev.getRsaKey()))));
						}

						StringBuilder report = new StringBuilder("AES key encryption report (")
								.append(jDevKeys.length())
								.append(" devices):\n")
								.append(encryptionTimings)
								.append("Total time: ").append(SystemClock.elapsedRealtime() - totalTimeStart)
								.append(" msec\n");

						log.d(report.toString());

						chat.setKeySent(true);
					}

					byte[] encryptionSymmetricKey = Utils.getRandomData(16);
					byte[] encryptedMsg = rsaUtils.aesEncrypt(message.getText().getBytes("utf-8"), chat.getAesKey(),
							encryptionSymmetricKey);

					JSONObject cmd = new JSONObject();
					JSONObject requestIdObj = new JSONObject();
					requestIdObj.put("client_message_id", message.getId())
							.put("chat_id", chat.getChatId())
							.put("resend", resend);
					byte[] concatenatedKeyAndMsg = Utils.concatenate(encryptionSymmetricKey, encryptedMsg);
					byte[] sign = rsaUtils.signData(concatenatedKeyAndMsg, rsaUtils.getPrivateEdDSAKey(null));
					QuotedMessage quotedMessage = message.getQuotedMessage();
					cmd.put("action", "send_message")
							.put("chat_id", chat.getChatId())
							.put("client_message_id", message.getId())
							.put("text", Utils.toBase64(concatenatedKeyAndMsg))
							.put("signature", Utils.toBase64(sign))
							.put("quoted_message", quotedMessage != null ? encryptField(quotedMessage.toJsonString(), chat) : null)
							.put(ruid, requestIdObj)
							.put("keys", jDevKeys);
					if (contactListLoaded) {
						client.send(cmd);
					} else {
						log.w("Skip message sending, resend is not completed");
					}
					if (notifyUser) {
						notifyUser(1, false, chat.getChatId());
					}

				} catch (Exception e) {
					log.e("Can't send the message", e);
				}
			}
		}, 100);
	}

	public void sendMessage(String text, Chat chat, String filePath, boolean notifyUser)
	{
		sendMessage(text, chat, filePath, notifyUser, null);
	}

	/**
	 * The message is stored as UNSENT with Long.MAX_VALUE as a temporary server id before sending,
	 * so it survives a failed send and resendAll can retry it; messageSent replaces the id.
	 */
	public void sendMessage(String text, Chat chat, String filePath, boolean notifyUser, QuotedMessage quoted) {
		ChatMessage msg = new ChatMessage(MessageState.UNSENT, text, System.currentTimeMillis(),
				chat.getChatId(), true, Long.MAX_VALUE, null, quoted);
		msg.setMsgLifetime(chat.getMessagesLifetime());
		msg.setFilelocalPath(filePath);
		msg.setSignCorrect(true);
		msg.setChatContactId(this.userId);
		db.addMessage(false, chat.getChatId(), msg);
		sendMessage(msg, chat, notifyUser, false);
	}

	/**
	 * The flag and pin are used by the next getContacts, which then sends validate_pin.
	 */
	public void setValidatePinFlag(boolean mode, String pin) {
		log.d("setValidatePinFlag: %b pin: %s", mode, pin == null ? null : "<hidden>");
		this.validatePinFlag = mode;
		this.pinToValidate = pin;
	}

	public void performLogout(boolean errorWillShow, String error)
	{
		performLogout(errorWillShow, error, false);
	}

	/**
	 * Clears the session and every login flag, asks the server to delete the push token, closes
	 * the database, drops loaders and replaces the contact adapter and history loader. The socket
	 * stays open in WAITING_FOR_AUTHORIZATION. errorWillShow also sends a normal log_out, and
	 * removeDB deletes the database file, the user entry and both user folders.
	 */
	public void performLogout(boolean errorWillShow, String error, boolean removeDB)
	{
		log.printCaller(false);
		sessionKey = null;

		String token = AppSettings.getInstance().getToken();
		if (token != null) {
			deletePushToken(token);
		}
		if (ss != null) {
			ss.destroy();
		}
		client_message_id = -1;
		stat = new StringBuffer();
		pref.edit().remove(CFG_SESS).remove(CFG_TOKEN_SENT).commit();
		stopWatchdog();
		lastPin = null;
		cleanerStarted = false;
		validatePinFlag = false;
		hasPin = false;
		Application.getWorkerHandler().removeCallbacks(onlineOverrider);
		hasPinDestroy = false;
		getDevList = false;
		validatePinSent = false;
		contactListLoaded = false;
		isAuthorizeSend = false;
		contactListAdapter = new ContactListAdapter();
		hasActualContacts = false;
		sess = null;
		guid = null;
		readAllInThisChat = null;
		db.closeDb();
		downloaders.clear();
		uploaders.clear();
		setChatState(ChatState.WAITING_FOR_AUTHORIZATION);
		MainActivity.setPendingContactId(-1);
		historyLoader.cleanup();
		historyLoader = new HistoryLoader(this);
		if (act != null) {
			act.logout(error);
		} else {
			doLogout = true;
			errorString = error;
		}
		if (loginFragment != null) {
			loginFragment.setUiStateEnabled(true);
			loginFragment.setWaitingMessage(null);

		}
		if (errorWillShow) {
			logOut(false);
		}
		Application.getContext().clearGeneratedKeys(false);
		if (removeDB)
		{
			File dbFile = db.getDatabaseFile();
			if (dbFile != null) {
				dbFile.delete();
			}
			AppSettings.getInstance().deleteUser(login);
			try {
				File userDir = new File(context.getFilesDir(), login);
				log.d("Clearing %s ...", userDir);
				Utils.delete(userDir);
				userDir = new File(context.getExternalFilesDir(null), login);
				log.d("Clearing %s ...", userDir);
				if (userDir.exists()) {
					Utils.delete(userDir);
				}
			} catch (Exception e) {
				log.e("Can't clear user data", e);
			}
		}
		stopPlayingIfNeeded(null);
	}

	/**
	 * Leaves the activity, import and sticker settings references alone.
	 */
	private static void clearAll() {
		devicesFragment = null;
		debugFragment = null;
		loginFragment = null;
		contactsFragment = null;
		chatFragment = null;
		settingsFragment = null;
		userFragment = null;
		contactSearchFragment = null;
		newChatFragment = null;
		groupChatInfoFragment = null;
		pincodeFragment = null;
		fileFragment = null;
		signupFragment = null;
	}

	public static void registerFragment(SignupFragment frag) {
		clearAll();
		signupFragment = frag;
	}

	/**
	 * Unlike the other overloads, does not clear the other fragments.
	 */
	public static void registerFragment(ImportFileFragment frag) {
		importFileFragment = frag;
	}

	public static void registerFragment(FileFragment frag) {
		clearAll();
		fileFragment = frag;
	}

	public static void registerFragment(DebugFragment frag) {
		clearAll();
		debugFragment = frag;
	}

	public static void registerFragment(LoginFragment frag) {
		clearAll();
		loginFragment = frag;
	}

	public static void setContactListMessage(int resourceId) {
		if (contactsFragment != null) {
			contactsFragment.setWaitingMessage(resourceId);
		}
	}

	public static void registerFragment(ContactsFragment frag) {
		clearAll();
		contactsFragment = frag;
	}

	public static void registerFragment(ChatFragment frag) {
		clearAll();
		chatFragment = frag;
	}

	public static ChatFragment getChatFragment() {
		return chatFragment;
	}

	public static void registerFragment(SettingsFragment frag) {
		clearAll();
		settingsFragment = frag;
	}

	public static void registerFragment(UserFragment frag) {
		clearAll();
		userFragment = frag;
	}

	public static void registerFragment(GroupChatInfoFragment frag) {
		clearAll();
		groupChatInfoFragment = frag;
	}

	public static void registerFragment(PincodeFragment frag) {
		clearAll();
		pincodeFragment = frag;
	}

	public static void registerFragment(ContactSearchFragment frag) {
		clearAll();
		contactSearchFragment = frag;
	}

	public static void registerFragment(NewChatFragment frag) {
		clearAll();
		newChatFragment = frag;
	}

	public static void openUserInfo(Chat chat)
	{
		if (act != null) {
			act.openContactInfo(chat);
		}
	}

	public static void registerFragment(StickerSettingsFragment frag) {
		clearAll();
		stickerSettingsFragment = frag;
	}

	public static ChatService getInstance() {
		return instance;
	}

	public static MainActivity getMainActivity() {
		return act;
	}

	public static boolean isActivityVisible() {
		return act != null;
	}

	/**
	 * Locked when a pin is set and the app was never minimized, or when the whole seconds since
	 * minimizing exceed the pin timeout: minimized at 100000 ms and now 190000 gives 90 s, above a
	 * 60 s timeout. 60999 ms gives 60, which is not above 60.
	 */
	public static boolean isLocked(ChatService s) {
		if (lastMinimizeTime == null && s.hasPin) {
			Logger.getInstanse().d("lastMinimizeTime == null && srv.hasPin");
			return true;
		}

		long currentTime = SystemClock.elapsedRealtime();
		long timeLeft = (currentTime - lastMinimizeTime) / 1000;
		int timeOut = getInstance().pref.getInt(AppSettings.CFG_PIN_TIMEOUT, 0);
		if (s.hasPin) {
			Logger.getInstanse().v("Time after minimize %s Timeout: %s",
					Utils.msecToFormatedString(timeLeft * 1000),
					Utils.msecToFormatedString(timeOut * 1000));
		}
		return s.hasPin && timeLeft > timeOut;
	}

	/**
	 * Registering an import activity restarts a reconnect that was waiting for an activity.
	 */
	public static void registerActivity(ImportFileActivity act) {
		ChatService instance = getInstance();
		importAct = act;
		if (importAct != null && instance.waitForActivity) {
			instance.waitForActivity = false;
			instance.startReconnector();
		}
	}

	/**
	 * Registering the same activity again does nothing. Registering starts the proximity listener,
	 * resumes a waiting reconnect and decides whether the pin pad shows; unregistering stores the
	 * minimize time, stops the sensor and schedules the 60 s offline switch.
	 */
	public static void registerActivity(MainActivity registeredActivity)
	{
		Logger log = Logger.getInstanse();
		ChatService srv = getInstance();
		if (registeredActivity != null && registeredActivity.equals(act)) {
			return;
		}
		act = registeredActivity;
		log.d("Activity %s",
				(act == null ? "unregistered" : "registered (" + Integer.toHexString(act.hashCode()) + ")"));
		if (srv != null)
		{
			if (act != null)
			{
				srv.sensorManager.registerListener(srv, srv.proximity, SensorManager.SENSOR_DELAY_NORMAL);
				if (srv.waitForActivity) {
					srv.waitForActivity = false;
					srv.startReconnector();
				}

				// On first start with a pin the pad opens; without one, an ONLINE device reports
				// online.
				if (lastMinimizeTime == null || getInstance().pref == null)
				{
					if (lastMinimizeTime == null && srv.hasPin)
					{
						act.getPincodeFragment().setMode(PinMode.ENTER);
						act.switchScreen(AppScreen.PINCODE);
					}
					else
					{
						if (act.getCurrentAppScreen() != AppScreen.PINCODE)
						{
							if (srv.state == ChatState.ONLINE)
								srv.overrideDeviceOnlineStatus(true, false);

						}
					}
					return;
				}
				if (isLocked(srv))
				{
					// ignoreLock skips the pad once and is then reset; otherwise the pad opens
					// unless the activity asked to skip it once.
					if (!ignoreLock)
					{
						lockedByTimeOut = true;
						if (act.getCurrentAppScreen() != AppScreen.PINCODE)
						{
							if (act.skipLock)
								act.setSkipLock(false);
							else
							{
								act.getPincodeFragment().setMode(PinMode.ENTER);
								act.switchScreen(AppScreen.PINCODE);
							}
						}
						else
							act.getPincodeFragment().setMode(PinMode.ENTER);
					}
					else
					{
						log.v("Skip pincode request");
						ignoreLock = false;
						if (srv.state == ChatState.ONLINE)
							srv.overrideDeviceOnlineStatus(true, false);
					}
				}
				else
				{
					if (srv.state == ChatState.ONLINE)
						srv.overrideDeviceOnlineStatus(true, false);
				}
			}
			else
			{
				lastMinimizeTime = SystemClock.elapsedRealtime();
				srv.sensorManager.unregisterListener(srv);
				if (srv.state == ChatState.ONLINE)
					srv.overrideDeviceOnlineStatus(false, false);
			}
		}
	}

	public static void registerFragment(DevicesFragment devicesFragment2) {
		clearAll();
		devicesFragment = devicesFragment2;

	}

	/**
	 * Every unsent message of a chat in the list is sent again as a resend, except FILE_UPLOADING
	 * messages; chats missing from the list are only logged.
	 */
	private void resendAll() {
		SystemClock.elapsedRealtime();
		Map msgMap = db.getAllUnsentMsgs();
		if (msgMap.size() == 0) {
			log.v("Nothing to resend");
			return;
		}
		for (Integer contactId : (Set<Integer>) msgMap.keySet()) {
			Chat chat = contactListAdapter.getChatById(contactId);
			if (chat != null) {
				List<ChatMessage> msgs = (List<ChatMessage>) msgMap.get(contactId);
				StringBuffer msgIds = new StringBuffer();

				for (ChatMessage m : msgs) {
					if (m.getType() == MessageType.FILE_UPLOADING) {
						continue;
					}

					msgIds.append(m.getId()).append(' ');
					sendMessage(m, chat, false, true);
				}
				log.d("%sMessages were resend: %s", logContacts ? "[" + chat.getLoginForLogs() + "] " : "",
						msgIds.toString());
			} else {
				log.w("Can't resend msg. User %d is missing !",
						logContacts ? contactId : -424242);
			}

		}
	}

	/**
	 * Logs Java and native private dirty memory and uptime, stores them as crash report keys and
	 * reposts itself every 20 s while memory info is returned.
	 */
	private class MemoryDumper implements Runnable
	{
		@Override
		public void run() {
			Debug.MemoryInfo[] pids = activityManager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
			if (pids.length > 0)
			{
				Debug.MemoryInfo mi = pids[0];
				String natSize = Utils.readableFileSize(mi.otherPrivateDirty * 1024);
				String jvmSize = Utils.readableFileSize(mi.dalvikPrivateDirty * 1024);
				String uptime = Utils.msecToFormatedString(SystemClock.elapsedRealtime() - startTime);
				FirebaseCrashlytics.getInstance().setCustomKey("memory", String.format("java - %s native - %s ", jvmSize, natSize));
				FirebaseCrashlytics.getInstance().setCustomKey("uptime", uptime);
				log.d("Memory usage:  java - %s native - %s uptime: %s keyCacheSize %d" ,jvmSize, natSize, uptime,
						cache.size());
				Application.getWorkerHandler().postDelayed(memoryInfoDumper, 20000);
			}
		}
	}

	private void deviceLocaleSet(JSONObject msg)
	{
	}

	private void deviceOnlineStatusOverridden(JSONObject msg)
	{
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
