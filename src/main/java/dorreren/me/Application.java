/*
 * Sets up process-wide services and holds state shared across the app. attachBaseContext prepares
 * settings and logging and runs version migrations; onCreate then installs a crash handler,
 * creates a main-thread handler and a single background worker thread, restores a preferences
 * backup found in the temp directory, clears that directory and starts the chat service. Key
 * generation alternates between the worker handler for heavy steps and the main handler for state
 * callbacks, tracked in genState. Gallery selections and album lists live here too and are changed
 * by callers through the live collections the getters return.
 */
package dorreren.me;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.util.Pair;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.goterl.lazysodium.SodiumAndroid;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

import dorreren.me.addfile.GalleryAdapter;
import dorreren.me.addfile.Photo;

@SuppressLint("Registered")
public class Application extends AppBase {
    public static boolean DEBUG_DB = false;
    /**
     * Set true by restoreKey only after a backed-up preferences file was copied back into place;
     * package-visible so other classes in the package can read it.
     */
    boolean restoreDoneFlag = false;
    /**
     * Captured in attachBaseContext, so getLocale keeps returning the starting default even after
     * switchLang changes Locale.getDefault().
     */
    private Locale locale;
    /**
     * Created in onCreate on the main thread, so anything posted through it runs on the main
     * looper; key generation delivers its state changes this way.
     */
    private static Handler handler;
    private SodiumAndroid sodiumAndroid;
    private Vibrator vibro;
    private Logger log;
    private Handler workerHandler;
    private FirebaseAnalytics fba;
    /**
     * Results of key generation; clearGeneratedKeys(true) keeps them, so a restarted run reuses a
     * finished pair instead of generating it again.
     */
    private Pair pairRsa;
    private Pair pairEDDSA;
    private onStateChangedListener keysListener;
    /**
     * Only NOT_STARTED lets startKeyGenerating begin, so after COMPLETED or ERROR
     * clearGeneratedKeys must run before another attempt.
     */
    private KeyGenState genState = KeyGenState.NOT_STARTED;
    /**
     * Records which flow the current genState belongs to; getCurrentState reports NOT_STARTED to
     * the other flow.
     */
    private boolean genForReg;
    private Set selectedFiles = new HashSet();
    private LinkedHashSet selectedPhotos = new LinkedHashSet(); //множество фоток, выбранных в галерее для последующей загрузки
    private Map selectedPhotosPaths = new HashMap(); //множество фоток, выбранных в галерее для последующей загрузки
    private LinkedHashSet selectedPhotoIds = new LinkedHashSet(); //множество фоток, выбранных в галерее для последующей загрузки
    private Map allPhotos = new HashMap(); //вся галерея
    private Map albums = new HashMap(); //альбомы
    /**
     * The first two entries are placeholder Photos for the camera and video-recording cells, added
     * in onCreate and again in clearPhotoData.
     */
    private LinkedList allPhotosAlbum = new LinkedList(); // cписок всех фоток для отображения в ui
    private Map videos = new HashMap(); //видеофайлы каталогов
    private LinkedList allVideosAlbum = new LinkedList(); // cписок всех видеофайлов
    private LinkedList dorreren_2 = new LinkedList(); //каталог dorreren_2
    /**
     * Boxed so null means the check has not run yet; isDorrerenPhone() fills it on first call.
     */
    private Boolean isDorrerenPhone;
    @Override
    protected void attachBaseContext(Context base) {
        // AppSettings and Logger must be ready before onUpgrade, which uses both; this runs before
        // onCreate, so onCreate can also rely on them.
        super.attachBaseContext(base);
        locale = Locale.getDefault();
        AppSettings.init(this);
        Logger.init(this);
        boolean enableLogs = AppSettings.getInstance().areLogsEnabled();
        log = Logger.getInstanse();
        // LogCat output is always off here; file logging follows the stored user setting.
        log.enableLogCatLogging(false);
        log.enableFileLogging(enableLogs);
        int lastInstalledVersion = AppSettings.getInstance().getLastVersion();
        // Migrations run whenever the stored version is below 175, passing 175 as the target; a
        // fresh install reads 0, so 0 < 97 and 0 < 163 and every step runs.
        if (175 > lastInstalledVersion) {
            onUpgrade(175, lastInstalledVersion);
        }
        // The local still holds the value read before onUpgrade saved 175, so a first install (0)
        // flags the install notification that onCreate sends.
        if (lastInstalledVersion == 0) {
            AppSettings.getInstance().setInstallNotificationNeeded(true);
        }
    }
    /**
     * Migration steps are keyed on the version upgraded from. The last version is saved at the end
     * whatever steps ran, so a step that fails is not repeated on the next start.
     */
    private void onUpgrade(int newVersion, int oldVersion) {
        if (oldVersion < 97) {
            // shared_prefs sits beside the files directory inside the app's data directory.
            File sharedPrefsDir = new File(getFilesDir().getParentFile(), "shared_prefs");
            File[] files = sharedPrefsDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable, in which case
            // this step does nothing.
            if (files != null) {
                for (File file : files) {
                    try {
                        // Every file, the default one included, is first copied to a ".back" file
                        // beside it.
                        File backFile = new File(file.getAbsolutePath() + ".back");
                        FileUtils.copyFile(file, backFile);
                        String prefName = file.getName().replace(".xml", "");
                        // The default preferences file is left as is; every other file loses its
                        // "sess" and "tokenSent" entries, and commit writes synchronously so the
                        // change is on disk before startup continues.
                        if (!prefName.equals("dorreren.me_preferences")) {//not default preferences
                            SharedPreferences preferences = getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            preferences.edit()
                                    .remove("sess")
                                    .remove("tokenSent")
                                    .commit();
                        }
                    } catch (Throwable t) {
                        // A failure on one file is logged and the loop moves on to the next.
                        log.e("Can't clear sessionId", t);
                    }

                }
            }
        }
        if (oldVersion < 163) {
            // Theme and dark-mode values are read from the raw default preferences with fallbacks
            // 0 and -1 and stored again through the AppSettings setters.
            SharedPreferences defaultPrefs = AppSettings.getInstance().getSharedPreferences();
            if (defaultPrefs != null) {
                int theme = defaultPrefs.getInt("theme", 0);
                int darkMode = defaultPrefs.getInt("dark_mode", -1);
                AppSettings.getInstance().setThemeId(theme);
                AppSettings.getInstance().setDarkMode(darkMode);
                log.d("Theme settings has been migrated");
            }
        }
        AppSettings.getInstance().setLastVersion(newVersion);
        log.i("App has been upgraded from %d to %d", oldVersion, newVersion);
    }

    /**
     * Reads through the static instance, which is only assigned in onCreate.
     */
    public static Handler getWorkerHandler() {
        return instance.workerHandler;
    }

    public void vibrate() {
        vibro.vibrate(200);
    }

    public void vibrate(long duration) {
        vibro.vibrate(duration);
    }

    /**
     * Resets the state so startKeyGenerating can run again; true keeps the listener and any
     * finished pairs so the next run skips those steps, false discards all three.
     */
    public void clearGeneratedKeys(boolean cancelOperation) {
        genState = KeyGenState.NOT_STARTED;
        if (!cancelOperation) {
            keysListener = null;
            pairRsa = null;
            pairEDDSA = null;
        }
    }

    public Pair getRsaPair() {
        return pairRsa;
    }
    public Pair getEddsaPair() {
        return pairEDDSA;
    }

    public void setKeysListener(onStateChangedListener keysListener) {
        this.keysListener = keysListener;
    }

    public void startKeyGenerating(onStateChangedListener listener, final String userNameText, final String passwordText, boolean forReg) {
        // One run per reset: a running, finished or failed generation has to be cleared with
        // clearGeneratedKeys first.
        if (genState != KeyGenState.NOT_STARTED) {
            log.e("Key generating is completed or running or in the error state (%s)", genState.toString());
            return;
        }
        genForReg = forReg;
        keysListener = listener;
        genState = KeyGenState.RSA;
        // The RSA state is reported synchronously on the caller's thread before any work is
        // posted, so listener must be non-null.
        keysListener.onStateChanged(genState);
        // Each step is posted only after the previous one finishes: RSA on the worker, EDDSA state
        // on the main thread, EdDSA keys on the worker, final state on the main thread, so
        // callbacks arrive in the order RSA, EDDSA, then COMPLETED or ERROR.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                RsaUtils rsaUtils = RsaUtils.getInstance(Application.getContext());
                // A pair kept by clearGeneratedKeys(true) is reused here.
                if (pairRsa == null) {
                    pairRsa = rsaUtils.generateKeyPair();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        genState = KeyGenState.EDDSA;
                        // The listener can be cleared by clearGeneratedKeys(false) or replaced by
                        // setKeysListener while the worker runs, so it is checked before each
                        // callback.
                        if (keysListener != null) {
                            keysListener.onStateChanged(genState);
                        }
                        System.gc();
                        workerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (pairEDDSA == null) {
                                    pairEDDSA = rsaUtils.generateEdDSAKeys(userNameText, passwordText);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success depends only on the EdDSA pair; null becomes
                                        // ERROR.
                                        if (pairEDDSA == null) {
                                            genState = KeyGenState.ERROR;
                                        } else {
                                            genState = KeyGenState.COMPLETED;
                                        }
                                        if (keysListener != null) {
                                            keysListener.onStateChanged(genState);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Example: after startKeyGenerating(..., true), getCurrentState(false) returns NOT_STARTED
     * even while RSA runs, and getCurrentState(true) returns the actual state.
     */
    public KeyGenState getCurrentState(boolean forReg) {
        return (forReg == genForReg) ? genState : KeyGenState.NOT_STARTED;
    }

    /**
     * Changes both the JVM default locale and the configuration of the app's resources in place.
     */
    public void switchLang(String lang) {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        Locale newLocale = new Locale(lang);
        Locale.setDefault(newLocale);
        config.setLocale(newLocale);
        res.updateConfiguration(config, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // A plain placeholder is added first and one marked isVideo second; clearPhotoData adds
        // the same pair in the same order.
        allPhotosAlbum.add(new Photo()); //для камеры
        Photo dummyPhoto = new Photo();
        dummyPhoto.isVideo = true;
        allPhotosAlbum.add(dummyPhoto); //так как списки и из сдвигаются здесь просто вставляем два нуллдумми для запуска камеры и записи видео
        // The previous default handler is kept so a crash is logged and then passed on to it; with
        // none, the process exits with status 2.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
                log.e("Crash", paramThrowable);
                if (oldHandler != null) {
                    oldHandler.uncaughtException(paramThread, paramThrowable);
                } else {
                    System.exit(2);
                }
            }
        });
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The starting screen state goes to the logger and Crashlytics; the broadcast receiver
        // keeps both updated afterwards.
        boolean isScreenOn = pm.isScreenOn();
        log.setScreenState(isScreenOn);
        FirebaseCrashlytics.getInstance().setCustomKey("screenEnabled", isScreenOn);
        log.d("Version %s CommitId: %s Huawei: %b", "2.6.0-release", "7acb38a06a70e0ee6e179920c0898da4b11d9620", Boolean.FALSE);
        // Bound to the main looper because onCreate runs there; getContext returns null until
        // instance is assigned on the next line.
        handler = new Handler();
        instance = this;
        registerBroadcastReceiver();
        // One background thread, so tasks posted to workerHandler run one at a time in the order
        // posted.
        HandlerThread handlerThread = new HandlerThread("AppWorker Thread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        workerHandler = new Handler(looper);
        vibro = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        fba = FirebaseAnalytics.getInstance(this);
        // restoreKey must run before the temp directory is cleared, because the backup it restores
        // lives there.
        restoreKey();
        try {
            File tmpDir = getTmpDir();
            // A true result from deleteDirContent is reported to analytics as
            // TMP_DIR_IS_NOT_EMPTY; a failure is only logged.
            if (Utils.deleteDirContent(tmpDir)) {
                fba.logEvent("TMP_DIR_IS_NOT_EMPTY", null);
            }
        } catch (Throwable t) {
            log.e("Can't clear tmp dir", t);
        }
        // The new ChatService is not stored here; other methods reach it through
        // ChatService.getInstance().
        new ChatService(this);
        if (AppSettings.getInstance().isInstallNotificationNeeded()) {
            // The request runs on the worker thread, and the flag is cleared only after it
            // succeeds, so a failed request is tried again on the next start.
            workerHandler.post(() -> {
                Map params = new HashMap();
                params.put("platform", "android");
                params.put("guid", Utils.getGuid());
                try {
                    sendAppInstalledRequest(params);
                    AppSettings.getInstance().setInstallNotificationNeeded(false);
                } catch (Exception e) {
                    log.e("Can't notify server", e);
                }
            });
        }
        FirebaseRemoteConfigSettings.Builder configBuilder = new FirebaseRemoteConfigSettings.Builder();
        // Remote config may fetch at most once every 60 seconds.
        configBuilder.setMinimumFetchIntervalInSeconds(60);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(configBuilder.build());
    }

    /**
     * Handles only the first ".xml" file in the temp directory, as a preferences backup for the
     * user named by the file: "user1.xml" clears that user's files directory, "user1.db" and
     * settings entry, copies the backup into shared_prefs and adds the user again.
     */
    private void restoreKey() {

        for (File keyFile : getTmpDir().listFiles()) {
            String fileName = keyFile.getName();

            if (fileName.endsWith(".xml")) {
                String user = fileName.substring(0, fileName.lastIndexOf(".xml"));
                log.d("Restoring keys from backup. Username: %s", user);
                boolean filesIsDeleted = Utils.deleteDirContent(new File(getFilesDir(), user));
                log.d("Delete user files: %b ", filesIsDeleted);
                boolean dbIsDeleted = getDatabasePath(user + ".db").delete();
                log.d("Delete database: %b ", dbIsDeleted);
                AppSettings.getInstance().deleteUser(user);
                try {
                    File shared_prefsDir = new File(getFilesDir().getParent(), "shared_prefs");
                    String srcPath = keyFile.getAbsolutePath();
                    String destPath = new File(shared_prefsDir, fileName).getAbsolutePath();
                    Utils.copy(srcPath, destPath);
                    log.d("SharedPref file copied");
                    AppSettings.getInstance().addUser(user);
                    restoreDoneFlag = true;
                } catch (IOException e) {
                    log.e("Cant copy file", e);
                }
                // The backup is deleted even if the copy failed, so a failed restore is not
                // retried on the next start.
                boolean isDeleted = keyFile.delete();
                log.d("Done. Backup file removed: %b", isDeleted);
                return;
            }
        }

    }

    /**
     * Keys and values are joined into the query string without URL encoding, e.g.
     * platform=android&guid=X, in HashMap iteration order; every value must be a String or the
     * cast fails.
     */
    private void sendAppInstalledRequest(Map params) throws IOException {
        StringBuilder postData = new StringBuilder();
        boolean isFirst = true;
        for (Object param : params.keySet()) {
            String key = (String) param;
            String value = (String) params.get(key);
            if (isFirst) {
                isFirst = false;
            } else {
                postData.append('&');
            }
            postData.append(key).append('=').append(value);
        }
        URL url = new URL("https://installs.example/installed?" + postData.toString());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // The socket factory comes from an SSL context that Utils builds from the bundled
        // certificate file.
        conn.setSSLSocketFactory(Utils.getSslContextForCertificateFile(getContext(), "new_dorreren_cert.pem").getSocketFactory());
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        // A POST with an empty body; all data travels in the URL.
        conn.setRequestMethod("POST");
        try {
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any status other than 200 throws, so the caller keeps the install flag set;
            // disconnect runs on every path.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Invalid response: " + responseCode);
            }
        } finally {
            conn.disconnect();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // ChatService failures are logged and swallowed, so a configuration change never throws
        // from here.
        try {
            ChatService cs = ChatService.getInstance();
            cs.onConfigurationChanged(config);
        } catch (Throwable t) {
            log.e("Can't call setDeviceLocale", t);
        }
    }

    // Folder that will be used to store temporary files and preferences backups.
    // This folder is cleared on app start if it isn't empty.
    public File getTmpDir() {
        File tmpDir = new File(this.getFilesDir(), "dorreren_tmp");

        if (!tmpDir.exists()) {
            // The mkdirs result is ignored; the directory is created on any call that finds it
            // missing.
            tmpDir.mkdirs();
        }

        return tmpDir;

    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return fba;
    }

    /**
     * Assigned in onCreate; read by the static accessors.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application instance;

    public static Application getContext() {
        return instance;
    }

    public SodiumAndroid getSodium() {
        // Created on first call and reused afterwards.
        if (sodiumAndroid == null) {
            sodiumAndroid = new SodiumAndroid();
        }
        return sodiumAndroid;
    }

    public Locale getLocale() {
        return locale;
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Registered on the application context and never unregistered, so it lives as long as the
     * process.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isScreenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);
                // On screen off, ChatService's ignore-lock flag is reset and the device is
                // reported offline before the logger and Crashlytics are updated; screen on only
                // updates those two.
                if (!isScreenOn) {
                    ChatService.setIgnoreLock(false);
                    ChatService.getInstance().overrideDeviceOnlineStatus(false, true);
                }
                log.setScreenState(isScreenOn);
                if (!isScreenOn) {
                    ChatService.setIgnoreLock(false);
                }
                log.v("Screen state is %s", (isScreenOn ? "ON" : "OFF"));
                FirebaseCrashlytics.getInstance().setCustomKey("screenEnabled", isScreenOn);
            }
        };
        getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Empties every selection and gallery collection, then adds the two leading placeholders again
     * so allPhotosAlbum has the same layout as after onCreate.
     */
    public void clearPhotoData() {
        selectedFiles.clear();
        selectedPhotosPaths.clear();
        selectedPhotos.clear();
        selectedPhotoIds.clear();
        allPhotos.clear();
        albums.clear();
        allPhotosAlbum.clear();
        videos.clear();
        allVideosAlbum.clear();
        dorreren_2.clear();
        allPhotosAlbum.add(new Photo()); //для камеры необходимо вставлять нулл в нулевую позицию, так камера лежит в нулевой позиции
        Photo dummyPhoto = new Photo();
        dummyPhoto.isVideo = true;
        allPhotosAlbum.add(dummyPhoto); //добавим в список всех видеороликов нулл в нулевую позицию иначе сдвигание вправо съест ячйку для камеры
    }

    /**
     * These getters return the live collections, so callers change the shared state directly.
     */
    public Map getAllPhotos() {
        return allPhotos;
    }

    public Set getSelectedPhotoIds() {
        return selectedPhotoIds;
    }

    public Map getSelectedPhotoPaths() {
        return selectedPhotosPaths;
    }

    public Set getSelectedPhotos() {
        return selectedPhotos;
    }

    public Set getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * Позволяет ползователю выбирать тот или иной каталог
     **/

    public LinkedList getAlbumPhotos(Long key, GalleryAdapter.AlbumType albumType) {

        // The three whole-gallery types ignore key and return fixed lists; PHOTOS and VIDEOS
        // create and store an empty list the first time a key is asked for, so later calls with
        // that key return the same list; null is returned for any other type.
        switch (albumType) {
            case ALL_PHOTOS:
                return allPhotosAlbum;
            case ALL_VIDEOS:
                return allVideosAlbum;
            case DORREREN:
                return dorreren_2;
            case PHOTOS:
                LinkedList record = (LinkedList) albums.get(key);

                if (record == null) {
                    record = new LinkedList();
                    albums.put(key, record);
                }

                return record;
            case VIDEOS:
                record = (LinkedList) videos.get(key);

                if (record == null) {
                    record = new LinkedList();
                    videos.put(key, record);
                }

                return record;
        }
        return null;
    }

    /**
     * Receives each KeyGenState change from startKeyGenerating, on the main thread apart from the
     * first RSA call, which runs on the caller's thread.
     */
    interface onStateChangedListener {
        void onStateChanged(KeyGenState state);
    }

    /**
     * The result is cached after the first call; it is true only when package
     * "phone.dorreren.vpnmanager" is installed and Build.MODEL equals "Dorreren Phone" ignoring
     * case, and a failed package lookup gives false.
     */
    public boolean isDorrerenPhone() {
        if(isDorrerenPhone != null){
            return isDorrerenPhone;
        }
        try {
            getPackageManager().getPackageInfo("phone.dorreren.vpnmanager", 0);
            isDorrerenPhone = "Dorreren Phone".equalsIgnoreCase(Build.MODEL);
        } catch (Exception e) {
            isDorrerenPhone = false;
        }
        log.d("Phone is %s", isDorrerenPhone ? "dorrerenPhone" : "NOT dorrerenPhone");
        return isDorrerenPhone;
    }
}
