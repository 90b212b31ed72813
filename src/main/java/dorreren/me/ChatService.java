package dorreren.me;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.User;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.sticker.StickerService;

public class ChatService implements WebSocketClient.Listener, PingListener, SensorEventListener {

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

    static private MainActivity act;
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

    static private ChatService instance;

    private static Long lastMinimizeTime;

    public static String
        ruid = "request_id";

    private static ContactListAdapter contactListAdapter = new ContactListAdapter();

    static private boolean lockedByTimeOut = false;

    static private boolean ignoreLock = false;

    public static int EVENTS_LIMIT = 100;

    private ActivityManager activityManager;
    private File backupFile;
    private ChangePasswordDialog changePasswordDialog;
    private boolean cleanerStarted;
    private WebSocketClient client;
    private ConnectivityManager cm;
    private long contactListTime;
    private int currentDevice;
    private String currentLocale;
    private ChatDB db;
    private Handler dbHandler;
    private DevicesAdapter devicesAdapter;
    private String errorString;
    private FirebaseAnalytics fba;
    private boolean gotoPin;
    private String guid;
    private boolean hasPin;
    private boolean hasPinDestroy;
    private String homeKey;
    private boolean inited;
    private Long lastHeartBeatRx;
    private String lastPin;
    private String login;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private MediaPlayer mediaPlayer;
    private boolean newDevicesAllowed;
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
    private Integer readAllInThisChat;
    private RsaUtils rsaUtils;
    private SensorManager sensorManager;
    private byte[] sess;
    private String sessionKey;
    private Handler sleepHandler;
    private SoundPool sp;
    private StickerService ss;
    private ChatState state;
    Thread threadGenerator;
    private File tmpFile;
    private String tmpLogin;
    private String tmpPassword;
    private String tmpPin;
    private byte[] tmpPrivateEdDSAKey;
    private byte[] tmpPublicEdDSAKey;
    private boolean updateKeysFlag;
    private int userId;
    private boolean validatePinFlag;
    private Vibrator vibro;
    private int voiceDuration;

    private Map historyTime = new ConcurrentHashMap();
    private boolean contactListLoaded = false;
    private boolean logContacts = true;
    private AppSettings appSettings = AppSettings.getInstance();
    /**
     * A 24-hour clock, e.g. 14:05:09. SimpleDateFormat is not thread-safe, so only one thread may
     * use this instance at a time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Application.getContext().getLocale());
    /**
     * addFileStat appends here, so the initial placeholder stays at the front.
     */
    private StringBuffer stat = new StringBuffer("Нет статистики");
    /**
     * -1 means the moment has not been recorded yet.
     */
    private long connectTime = -1;
    private long authTime = -1;
    private long keyTime = -1;
    private int myChatId = -1;

    private final int QUEUE_SIZE;
    private BlockingQueue queue;
    private ExecutorService executer;
    private ExecutorService loaderExecuter;
    private ExecutorService imageLoaderExecuter;
    private final int PROTOCOL_VERSION;
    private final String SERVER_URL;
    private Logger log;
    private final boolean DEBUG_IO;
    private boolean reactionsSupported;
    private Handler handler;
    private HistoryLoader historyLoader;
    private final int HEARTBEAT_TIMEOUT;
    private long heartbeatCounter;
    private Map myDevices;
    private int[] sounds;
    private Set soundsToBePlayed;
    private Runnable ignoreDisabler;
    private final ReentrantLock lock;
    Thread watchdog;
    private float lastValue;
    private Runnable playerUpdater;
    private MediaPlayer.OnCompletionListener mediaListener;
    private final Runnable markAllAsReadRunnable;
    private String lastState;
    private final int RESTARTER_DELAY;
    private Runnable restarter;
    private final int MEMORY_INFO_DELAY;
    private final int THREAD_INFO_DELAY;
    private long startTime;
    Runnable memoryInfoDumper;
    private StackTraceElement[] lastStacktrace;
    private Runnable threadStateDumper;
    Map downloaders;
    Map uploaders;
    private int nextUpoaderId;
    private int nextDownLoaderId;
    private final int INITIAL_RECONNECT_TIMEOUT;
    private Runnable initialConnectFailed;
    private Handler autoReconnect;
    private final int RECONNECT_ID;
    private boolean waitForActivity;
    private boolean debugWatchdog;
    private Map users;
    private boolean getDevList;
    private boolean validatePinSent;
    private boolean isAuthorizeSend;
    boolean hasPinError;
    long client_message_id;
    private final int OFFLINE_DELAY;
    private final int OFFLINE_DELAY_SCREEN_OFF;
    private Runnable onlineOverrider;
    private Set knownUsers;
    public boolean hasActualContacts;
    private Map cache;
    private Map eventsMap;
    private Set sentHistoryRequests;
    private Set initialHistoryRequests;
    private boolean doLogout;
    private Application context;

    ChatService(Application context) {
        // Keep equal to the capacity given to the queue on the next line.
        QUEUE_SIZE = 150;
        queue = new ArrayBlockingQueue<>(150);
        // Pool sizes cap concurrency: five general tasks, three loaders and three image loaders at
        // once.
        executer = Executors.newFixedThreadPool(5);
        loaderExecuter = Executors.newFixedThreadPool(3);
        imageLoaderExecuter = Executors.newFixedThreadPool(3);
        PROTOCOL_VERSION = 10;
        SERVER_URL = "wss://chat.example:443";
        log = Logger.getInstanse();
        DEBUG_IO = false;
        reactionsSupported = true;
        // The no-argument Handler binds to the constructing thread's Looper, so this constructor
        // must run on a thread that has one.
        handler = new Handler();
        historyLoader = new HistoryLoader(this);
        HEARTBEAT_TIMEOUT = 5000;
        heartbeatCounter = 0;
        myDevices = new HashMap<>();
        sounds = new int[3];
        soundsToBePlayed = new HashSet<>();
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
                    // Copied to a local so the null check and the subtraction see the same value
                    // while other threads update the field.
                    Long lastHeartBeatRx = ChatService.this.lastHeartBeatRx;
                    if (lastHeartBeatRx != null) {
                        // elapsedRealtime is monotonic and counts deep sleep, so lastHeartBeatRx
                        // must come from the same clock.
                        long currentTime = SystemClock.elapsedRealtime();
                        long diff = currentTime - lastHeartBeatRx;
                        // While keys are generated, the watchdog is re-armed through
                        // updateWatchdog and this loop ends here.
                        if (ChatService.this.state == ChatState.KEY_GENERATING) {
                            ChatService.this.log.d("Key generating is in progress. Skip watchdog event");
                            updateWatchdog();
                            return;
                        }
                        // 60000 ms is one minute: a heartbeat at 100000 checked at 160001 gives
                        // diff 60001 and drops the link. HEARTBEAT_TIMEOUT is not used for this
                        // limit.
                        if (diff > 60000) {
                            ChatService.this.log.d("currentTime = %d, lastHeartBeat = %d, diff = %d",
                                    currentTime, lastHeartBeatRx, diff);
                            ChatService.this.client.disconnect();
                            stopWatchdog();
                            // Reconnecting is posted so it runs on the handler's thread rather
                            // than the watchdog thread.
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
                        // Polling once a second means a timeout is noticed up to one second late.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        lastValue = -1.0F;
        // Redraws the playing row every 500 ms while a player exists; it stops re-posting once
        // mediaListener sets mediaPlayer to null.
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
        // On completion the player is released and cleared, the row redrawn, updates and the
        // proximity sensor stopped, and the temp audio file deleted.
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
        markAllAsReadRunnable = new Runnable() {
            @Override
            public void run() {
                // Marks the open chat read only when no activity is attached or the chat screen is
                // showing.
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
                // Re-posts itself every 5000 ms, matching RESTARTER_DELAY, so restarts repeat
                // until the runnable is removed.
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
                // Takes a snapshot of all live threads and looks only at the one named "main".
                for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                    Thread thread = entry.getKey();
                    if (thread.getName().equals("main") && thread.getState() != Thread.State.RUNNABLE) {
                        log.w(">>>> Main thread: %s", thread.getState());
                        // A stack equal to the last logged one is skipped so a main thread stuck
                        // in one place is dumped only once.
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
                // Re-posts itself every 50 ms, matching THREAD_INFO_DELAY, until removed from the
                // worker handler.
                Application.getWorkerHandler().postDelayed(threadStateDumper, 50);
            }
        };
        downloaders = new HashMap<>();
        uploaders = new HashMap<>();
        nextUpoaderId = 1;
        nextDownLoaderId = 1;
        // Same value as the literal delay posted in autoReconnect; change both together.
        INITIAL_RECONNECT_TIMEOUT = 13000;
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
                log.d("An attempt to establish connection");
                // Clears queued reconnect messages so duplicates do not start further attempts
                // after this one.
                autoReconnect.removeMessages(12345670);
                // The previous timeout is cancelled before a new 13 s one is armed, so only one is
                // ever pending.
                handler.removeCallbacks(initialConnectFailed);
                recreateClient();
                setChatState(ChatState.CONNECTING);
                client.connect();
                // Wall-clock milliseconds, not comparable with the elapsedRealtime values the
                // watchdog uses.
                connectTime = System.currentTimeMillis();
                handler.postDelayed(initialConnectFailed, 13000);
            }
        };
        // Must equal the literal removed in autoReconnect, or queued reconnect messages are not
        // cleared.
        RECONNECT_ID = 12345670;
        waitForActivity = false;
        debugWatchdog = true;
        users = new HashMap<>();
        getDevList = false;
        validatePinSent = false;
        isAuthorizeSend = false;
        hasPinError = false;
        client_message_id = -1;
        // Sixty seconds normally, two seconds with the screen off.
        OFFLINE_DELAY = 60000;
        OFFLINE_DELAY_SCREEN_OFF = 2000;
        onlineOverrider = new Runnable() {
            @Override
            public void run() {
                overrideDeviceOnlineStatusInternal(false);
            }
        };
        knownUsers = new HashSet<>();
        hasActualContacts = false;
        // Holds at most 50 entries, evicting the least recently used.
        cache = Utils.createLRUMap(50);
        eventsMap = new HashMap<>();
        // Keeps insertion order; iterating either set requires synchronizing on it.
        sentHistoryRequests = Collections.synchronizedSet(new LinkedHashSet<>());
        initialHistoryRequests = Collections.synchronizedSet(new LinkedHashSet<>());
        doLogout = false;
        this.context = context;
        // Published to the static methods only after every field above is assigned.
        instance = this;
    }

    /**
     * A timeStamp of 0 never schedules the reset and cancels one that is pending.
     */
    public static void setIgnoreLock(boolean ignore) {
        setIgnoreLock(ignore, 0);
    }

    /**
     * With a PIN set, ignore true and a non-zero timeStamp, ignoreDisabler is scheduled to clear
     * ignoreLock later; any other call cancels a pending reset. ignoreLock is assigned even when
     * no instance exists yet.
     */
    public static void setIgnoreLock(boolean ignore, long timeStamp) {
        if (instance!=null) {
            instance.log.v("setIgnoreLock %b", ignore);

            if (instance.hasPin && ignore && (timeStamp!=0)) {
                // The PIN timeout is stored in seconds, e.g. 30 becomes 30000 ms; the product is
                // int arithmetic, so values above 2147483 seconds overflow before widening to
                // long.
                long timeOutMillis = instance.pref.getInt(AppSettings.CFG_PIN_TIMEOUT, 0) * 1000;

                long awakeTime = timeStamp + timeOutMillis;

                // Removing first keeps at most one pending reset.
                Application.getHandler().removeCallbacks(instance.ignoreDisabler);
                // postDelayed takes a delay from now, not a clock time, so awakeTime is used as a
                // length: timeStamp 1000 with a 30 s timeout fires 31000 ms after this call.
                Application.getHandler().postDelayed(instance.ignoreDisabler, awakeTime);
            } else {
                Application.getHandler().removeCallbacks(instance.ignoreDisabler);
            }
        }
        ignoreLock = ignore;
    }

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
     * Key generation runs off the handler's thread; all dialog updates are posted back to the
     * handler.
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
                // On failure the dialog is dismissed and the user logged out, but only when a
                // dialog is registered.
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
                    // first is the private signing key, second the public one.
                    updateKeysAfterPasswordChanged((byte[])newEddsaKeys.first, (byte[])newEddsaKeys.second);
                }
                // Cleared when done, so a non-null value means generation is still running.
                threadGenerator = null;
            }
        };
        threadGenerator.start();
    }

    /**
     * Signs with the new private key the own RSA public key, the EdDSA key of each trusted contact
     * and the RSA key of each own device, then sends them in one update_keys request. A
     * JSONException means nothing is sent.
     */
    private void updateKeysAfterPasswordChanged(byte[] edSK, byte[] edPK) {
        JSONObject pkSignatures = new JSONObject();
        JSONObject trustSignatures = new JSONObject();

        try {
            // The key string is signed as UTF-8 bytes, so verification must use the same encoding.
            byte[] rsaSignature = rsaUtils.signData(rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")), edSK);
            for (User u : (Collection<User>) contactListAdapter.getUsers()) {
                if (u.isTrusted()) {
                    byte[] userEddsaPublic = db.getEddsaKey(u.getId());
                    // Trusted contacts without a stored EdDSA key are logged and left out of
                    // trust_signatures.
                    if (userEddsaPublic == null) {
                        log.e("userEddsaPublic == null for user %s", u.getLogin());
                    } else {
                        byte[] signature = rsaUtils.signData(userEddsaPublic, edSK);
                        // Keyed by the user id as a decimal string, with a base64 signature as
                        // value.
                        trustSignatures.put(Integer.toString(u.getId()), Utils.toBase64(signature));
                    }
                }
            }

            for (Device d : (Collection<Device>) db.getAllDevices(userId)) {
                byte[] signature = rsaUtils.signData(d.getRsaKey().getBytes(Charset.forName("utf-8")), edSK);
                // Keyed by the device id as a decimal string.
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
}
