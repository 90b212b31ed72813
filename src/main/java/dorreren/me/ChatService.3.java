package dorreren.me;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import toasty.Toasty;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.files.BaseLoader;
import dorreren.me.files.Downloader;
import dorreren.me.files.FileInfo;
import dorreren.me.files.LoadingState;
import dorreren.me.files.Uploader;

/**
 * Socket callbacks never handle messages directly. onMessage only queues the raw text, and one
 * "Message queue" thread started in onCreate parses and handles it. Messages are therefore
 * processed one at a time in arrival order.
 */
public class ChatService implements
        WebSocketClient.Listener,
        PingListener,
        SensorEventListener {
    public static String CFG_MUTED = "muted";
    public static String CFG_GUID = "guid";
    public static String CFG_USER_ID = "userId";
    public static String CFG_NICKNAME = "nickname";
    public static String CFG_LOGIN = "username";
    public static String CFG_DEVICE_ID = "deviceId";
    public static String CFG_SESS = "sess";
    public static String CFG_NOTIF_SOUND = "notif_sound";
    public static String CFG_NOTIF_VIBRO = "notif_vibro";
    private static ContactListAdapter contactListAdapter = new ContactListAdapter();
    private static ChatService instance;
    private static MainActivity act;
    private static PincodeFragment pincodeFragment;
    private static ContactsFragment contactsFragment;
    private static ImportFileActivity importAct;

    public static ContactListAdapter getContactListAdapter() {
        return contactListAdapter;
    }

    private PowerManager mPowerManager;
    private SensorManager sensorManager;
    private ActivityManager activityManager;
    private File backupFile;
    private WebSocketClient client;
    private ConnectivityManager cm;
    private int currentDevice;
    private String currentLocale;
    private ChatDB db;
    private Handler dbHandler;
    private DevicesAdapter devicesAdapter;
    private FirebaseAnalytics fba;
    private String guid;
    private boolean inited;
    private Long lastHeartBeatRx;
    private String lastPin;
    private String login;
    private NotificationManager nm;
    private Pinger pinger;
    private SharedPreferences pref;
    private Sensor proximity;
    private String publicKeyTmp;
    private RsaUtils rsaUtils;
    private String sessionKey;
    private Handler sleepHandler;
    private SoundPool sp;
    private String tmpLogin;
    private String tmpPassword;
    private int userId;
    private Vibrator vibro;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Application.getContext().getLocale());
    private StringBuffer stat = new StringBuffer("Нет статистики");
    private long connectTime = -1L;
    private int myChatId = -1;
    private BlockingQueue queue;
    private ExecutorService loaderExecuter;
    private ExecutorService imageLoaderExecuter;
    private Logger log;
    private Handler handler;
    private Map myDevices;
    private int[] sounds;
    private Set soundsToBePlayed;
    Thread watchdog;
    Runnable memoryInfoDumper;
    private Runnable threadStateDumper;
    Map downloaders;
    Map uploaders;
    private int nextUpoaderId;
    private int nextDownLoaderId;
    private Runnable initialConnectFailed;
    private Handler autoReconnect;
    private boolean waitForActivity;
    private boolean debugWatchdog;
    private boolean isAuthorizeSend;
    private Application context;

    public String getMyNickname() {
        String myLogin = pref.getString(CFG_NICKNAME, null);
        // Falls back to the login, then to "I".
        if (myLogin == null || myLogin.isEmpty()) {
            myLogin = pref.getString(CFG_LOGIN, "I");
        }
        return myLogin;
    }

    public Handler getDbHandler() {
        return dbHandler;
    }

    public void onCreate() {
        // A second call must not start another queue thread, receiver, watchdog and connection.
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
                while (true) {
                    Pair<String, WebSocketClient> pair = null;
                    JSONObject json = null;
                    JSONObject json4log = null;
                    try {
                        // Catches an interrupt that arrives between messages. An interrupt while
                        // blocked in take() ends the thread through InterruptedException.
                        if(isInterrupted()){
                            return;
                        }
                        pair = (Pair<String, WebSocketClient>) queue.take();
                        json = new JSONObject(pair.first);
                        // A second copy is needed because removePrivateData strips fields only
                        // from the copy that is logged. The json passed to inputHandler keeps
                        // them.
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
                        inputHandler(json);

                        final long dtime =  SystemClock.elapsedRealtime() - time;
                        // One slow message delays every message queued behind it, so handling over
                        // 2000 ms is logged as a warning.
                        if(dtime > 2000)
                            log.w("InputHandler time: %d", dtime);
                    } catch (JSONException ex) {
                        // A parse error, or a JSONException thrown out of inputHandler, drops only
                        // this message and the loop continues.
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
                // A non-zero status means the sample failed to load, and it is never played.
                if(i1!= 0) {
                    return;
                }
                // soundsToBePlayed holds sample ids whose play() returned 0 in notifyUser. Such a
                // sample is played once when its own load finishes, if sound is still enabled.
                if (soundsToBePlayed.contains(i)) {
                    soundsToBePlayed.remove(i);
                    if (pref.getBoolean(CFG_NOTIF_SOUND, true)) {
                        int id = sp.play(i, 1, 1, 1, 0, 1);
                        log.w("Sound (%d) replay result : %d", i, id);
                    }
                }
            }
        });
        // Indexes of this array are the id values passed to notifyUser: 0 received, 1 sent, 2 user
        // added.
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
            guid = pref.getString(CFG_GUID, null);
            // Generated only once and stored with commit(), so later starts reuse the same guid.
            if (guid == null) {
                log.d("No guid found. (old will be used)");
                guid = Utils.getGuid();
                pref.edit().putString(CFG_GUID, guid).commit();
            }
            sessionKey = pref.getString(CFG_SESS, null);
            login = pref.getString(CFG_LOGIN, null);
            // -1 means no device or user id has been stored yet.
            currentDevice = pref.getInt(CFG_DEVICE_ID, -1);
            FirebaseCrashlytics.getInstance().setCustomKey("deviceId", currentDevice);
            userId = pref.getInt(CFG_USER_ID, -1);
            FirebaseCrashlytics.getInstance().setUserId(login!=null?login:"");
            if(pref.getBoolean(DebugFragment.CFG_DEBUG_ENABLE_PINGER, false)) {
                startPinger();
            }
            pref.getBoolean(DebugFragment.CFG_DEBUG_THREAD_DUMP, false);
        }
        connectTime = System.currentTimeMillis();
        // If onConnect has not run within 13000 ms, initialConnectFailed runs. stopReconnector
        // removes it once connected.
        handler.postDelayed(initialConnectFailed, 13000);

        watchdog.start();

        // подключаемся
        client.connect();
        // dbHandler is assigned only here, after connect() was called. getDbHandler returns null
        // until this point.
        HandlerThread dbThread = new HandlerThread("DB Thread");
        dbThread.start();
        Looper dbLooper = dbThread.getLooper();
        dbHandler = new Handler(dbLooper);
        HandlerThread sleepThread = new HandlerThread("sleepHandler thread");
        sleepThread.start();
        Looper sleepLooper = sleepThread.getLooper();
        // Ticks every 1000 ms on its own thread. Handler delays stop during deep sleep while
        // elapsedRealtime keeps counting, so a gap over MAX_DELAY means the thread did not run.
        // For example, ticks at 10000 and 27000 give a diff of 17000 > 15000, so the socket is
        // dropped, the watchdog cleared and a reconnect started on the main handler.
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
                // Updated on every tick, so only the gap since the previous tick is measured, not
                // the total time.
                lastTime = now;
                sleepHandler.sendEmptyMessageDelayed(0, 1000);
            }
        };
        // The first tick runs at once, and each tick schedules the next one.
        sleepHandler.sendEmptyMessage(0);
        setChatState(ChatState.CONNECTING);

        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        Application.getWorkerHandler().postDelayed(memoryInfoDumper,20000);
    }

    /**
     * Only guid is re-read. The sessionKey, login and ids read in onCreate keep their old values.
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

    public void startPinger(){
        log.v("Start pinger ");
        // An existing pinger is stopped first, so at most one runs.
        if(pinger!=null) {
            pinger.stop();
            pinger = null;
        }
        pinger = new Pinger("chat.example", 90, this);
        pinger.start();
    }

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
        // -1 means there is no chat with yourself yet. A contact for our own userId is requested
        // and backupFile is kept for sending later. True is returned even though nothing has been
        // sent yet.
        if(myChatId == -1){
            addContact(userId,"add_myself");
            return true;
        }
        sendBackupToMeInternal();
        return true;
    }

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
        // Cleared so the same backup is sent only once. The null check above covers a call with
        // nothing pending.
        backupFile = null;
    }

    public void setThreadLoggerState(final boolean enabled) {
        Application.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                // Removing first means enabling twice does not post two dumpers, and disabling
                // cancels a pending one. This runs on the worker thread, the same one the dumper
                // runs on.
                Application.getWorkerHandler().removeCallbacks(threadStateDumper);
                if(enabled) {
                    Application.getWorkerHandler().post(threadStateDumper);
                }
            }
        });
    }

    private void recreateClient() {
        // The listener is detached before destroy, so late callbacks from the old socket do not
        // reach this service.
        if (client != null) {
            client.disconnect();
            client.setListener(null);
            // убиваем потоки
            client.destroy();
        }
        client = new WebSocketClient(URI.create("wss://ws.chat.example:443"), this);
    }

    public void removeDownloader(Downloader downloader) {
        Integer key = null;
        // Compares by identity. If the same downloader is stored under several keys, only the last
        // key found is removed.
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

    public LoadingState getLoadingState(ChatMessage msg) {
        // The state of an active loader wins. Without a loader, a local path means COMPLETED, and
        // otherwise the state is NOT_STARTED.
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
        } catch (Throwable t) {
            log.e("Can't start image loading", t);
        }
    }

    public void clearImageLoaders() {
        // shutdownNow interrupts running image loads and drops queued ones. The downloaders stay
        // in the map while a fresh pool of 3 takes over.
        imageLoaderExecuter.shutdownNow();
        imageLoaderExecuter = Executors.newFixedThreadPool(3);
    }

    /**
     * Запускаем загрузку файла
     */
    public void startFileLoading(FileInfo fileInfo, int position, ChatListAdapter contactListAdapter, ChatMessage msg) {
        // The adapter, the map and the loader all use the same id. It is advanced only after
        // submitting, so the next call gets a new one.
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
     * Returns the current id and, when asked, reserves it by advancing the counter.
     */
    public int getCurrentDownloadeId(boolean incrementAfter){
        int id = nextDownLoaderId;
        if(incrementAfter){
            nextDownLoaderId++;
        }
        return id;
    }

    public void restartConnection() {
        client.disconnect();
    }

    public void startFileUploading(String pathOrUri, ChatListAdapter contactListAdapter, long fileSize,
                                   JSONObject msg, FileInfo fileInfo) {
        startFileUploading(pathOrUri,contactListAdapter,fileSize,msg,fileInfo,false);
    }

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
        // The uploader is registered in the adapter and the map before its thread starts, and the
        // id is advanced afterwards.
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

    @Override
    public void onConnect() {
        // onConnect arrives on the socket thread, so state changes are moved to the handler
        // thread.
        handler.post(() -> {
            stopReconnector();
            stat = new StringBuffer();
            // Measured from connectTime. For example, 1000 and 1450 give "Подключение 450 мСек".
            long dtime = System.currentTimeMillis() - connectTime;
            stat.append("Подключение ").append(dtime).append(" мСек\n");
            log.v("||| Connection time %d msec",dtime);
            log.d("Connected to %s", "wss://ws.chat.example:443");
            setChatState(ChatState.WAITING_FOR_AUTHORIZATION);
            // Authorization is sent only with a stored session key, and isAuthorizeSend is reset
            // first.
            if (sessionKey != null) {
                isAuthorizeSend = false;
                authorize();
            }
            if (contactsFragment != null) {
                contactsFragment.setWaitingMessage(R.string.auth_in_progress);
            }
            // A sign-in in progress on the pincode screen is resent with the kept credentials and
            // pin.
            if (pincodeFragment!=null && pincodeFragment.signInFlag) {
                signIn(tmpLogin, tmpPassword, publicKeyTmp, lastPin);
            }
        });
    }

    public void notifyUser(Integer id, boolean vibrate, int sourceContactId) {
        Set<String> mutedContacts = pref.getStringSet(CFG_MUTED,null);
        // если помечен в игноре - ничего не проигрываем
        if(mutedContacts!=null && mutedContacts.contains(Integer.toString(sourceContactId))) return;
        boolean shouldPlay = pref.getBoolean(CFG_NOTIF_SOUND, true);
        boolean vibroEnabled = pref.getBoolean(CFG_NOTIF_VIBRO, false);
        // play() returns 0 on failure. playId also stays 0 when sound is off or no activity is
        // shown, so the sample is then queued in soundsToBePlayed.
        int playId = 0;
        if (id!=null && shouldPlay && act!=null) {
            playId = sp.play(sounds[id], 1, 1, 1, 0, 1);
        }
        if(playId==0 && id!=null){
            // будем проигрывать когда он загрузится
            soundsToBePlayed.add(sounds[id]);
        }
        // Vibrates only with an activity and both flags set.
        if(vibrate && vibroEnabled && act!=null) {
            vibro.vibrate(100);
        }
    }

    public DevicesAdapter getDevicesAdapter() {
        return devicesAdapter;
    }

    private void stopReconnector() {
        log.v("Reconnectors  stoped");
        // 12345670 is the message code of the scheduled reconnect attempt, the same one
        // startReconnector checks.
        autoReconnect.removeMessages(12345670);
        handler.removeCallbacks(initialConnectFailed);
    }

    /**
     * Synchronized with the hasMessages check, so only one attempt is ever pending. Without an
     * activity or the debug flag, waitForActivity is set and nothing is scheduled.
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

    private void stopWatchdog(){
        // Null marks the watchdog as cleared. updateWatchdog sets it back to elapsedRealtime.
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
            // Runs on the socket thread. The client is kept so logs show which connection the
            // message came from. An interrupt drops the message after logging.
            queue.put(new Pair(data, client));
        } catch (InterruptedException e) {
            log.e("Can't put message "+ StringUtils.abbreviate(data, 30)+" clientId: "+client.getClientNumber(), e);
        }
    }
}
