/*
 * Hosts the messenger's whole UI in one activity: a navigation drawer, a toolbar, and a container
 * where each screen is a fragment added to the back stack under its AppScreen name. switchScreen
 * builds the fragment transaction for a requested screen. When the stack changes,
 * onBackStackChanged reads the top entry's name, sets titles and calls setCurrenAppScreen. That
 * method registers the screen's fragment with ChatService, restyles the bars, toolbar and drawer
 * lock from the old and new screen, and only then stores the new screen. Static fields carry state
 * across activity instances: a pending contact id from push notifications, one-shot update-check
 * and popup flags, and a login-completion flag that onResume consumes. onCreate and onNewIntent
 * turn notification extras into opening a chat, and put the pincode screen on top when the service
 * reports a lock.
 */
package dorreren.me;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnimRes;
import androidx.annotation.AnimatorRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;

import me.leolin.shortcutbadger.ShortcutBadger;

import toasty.Toasty;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.Chat;
import dorreren.me.db.ContactListAdapter;
import dorreren.me.db.ContactListMode;
import dorreren.me.fcm.MyFirebaseMessagingService;

/**
 * Acts as its own drawer menu listener, back-stack listener and drawer listener, so menu taps,
 * fragment stack changes and drawer movement all come back into this class's screen state.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener, DrawerLayout.DrawerListener {
    private final boolean DEBUG_LIFECYCLE = true;
    @BindView(R.id.container)
    FrameLayout container;
    @BindView(R.id.coordinator)
    CoordinatorLayout coordinator;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.historyLoading)
    ProgressBar historyLoading;

    private final int CHECK_FOR_UPDATE_REQUEST_CODE = 2170;
    private final int REQUEST_CODE_IN_APP_UPDATE = 1234;
    /**
     * Static, so it lasts as long as the process: checkForUpdates clears it before doing anything
     * else, and onCreate only calls checkForUpdates while it is true, so the Play update check
     * runs at most once per process.
     */
    private static boolean checkForUpdateFlag = true;
    /**
     * Cleared only inside the remote-config completion callback, so every onCreate fetches again
     * until one fetch has completed.
     */
    private static boolean popupMessageFlag = true;
    /**
     * Set from outside through setCompleteLoginFlag. onResume consumes it by switching to CONTACTS
     * after 500 ms and then clearing it. The pincode-to-contacts path in switchScreen takes a copy
     * of it to decide whether to reopen the pincode screen.
     */
    private static boolean completeLoginFlag;
    /**
     * -1 means no pending contact. onCreate fills it from the launch intent only while it is still
     * -1. onNewIntent sets it when the notified chat is not in the list yet. getPendingContactId
     * hands it out once and resets it.
     */
    private static int switchToContact = -1;
    /**
     * Raised around the in-app update flow and while a notification opens a chat under the lock.
     * Lowered again right after the pincode screen is requested in onNewIntent.
     */
    public boolean skipLock = false;
    /**
     * Mirrors the mode last applied by setFullscreenMode, which returns early when the requested
     * mode already equals this value. handleInsets reads it to drop the top padding for a
     * full-screen photo.
     */
    private boolean isFullScreen;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @BindView(R.id.nav_view_root)
    NavigationView navigationViewRoot;
    @BindView(R.id.nav_view)
    NavigationView navigationView;
    TextView username;
    ImageView myIcon;
    TextView connectionStatus;
    @BindView(R.id.version)
    TextView version;
    @BindView(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    /**
     * Holds the values that tryToShowDialog reads after fetchAndActivate completes in onCreate.
     */
    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    private ActionBarDrawerToggle drawerToggle;
    /* Fragments */
    private LoginFragment loginFragment = new LoginFragment();
    /**
     * Each screen reuses a single fragment instance for every transaction and every ChatService
     * registration. The setFragment overloads below swap which instance is used from then on.
     */
    private ContactsFragment contactsFragment = new ContactsFragment();
    private SettingsFragment settingsFragment = new SettingsFragment();
    private ChatFragment chatFragment = new ChatFragment();
    private DebugFragment debugFragment = new DebugFragment();
    private ContactSearchFragment contactSearchFragment = new ContactSearchFragment();
    private DevicesFragment devicesFragment = new DevicesFragment();
    private NewChatFragment newChatFragment = new NewChatFragment();
    private UserFragment userFragment = new UserFragment();
    private GroupChatInfoFragment groupChatInfoFragment = new GroupChatInfoFragment();
    private StickerSettingsFragment stickerSettingsFragment = new StickerSettingsFragment();
    private PincodeFragment pincodeFragment = new PincodeFragment();
    private PhotoFragment photoFragment = new PhotoFragment();
    /**
     * Every back stack query and transaction in this class goes through this manager. Entry names
     * are always AppScreen names, which onBackStackChanged relies on when it parses them back with
     * valueOf.
     */
    private FragmentManager fm = getSupportFragmentManager();
    private FileFragment fileFragment = new FileFragment();
    private SignupFragment signupFragment = new SignupFragment();
    /**
     * The current screen. It is null on a fresh start until the first back stack change, and it is
     * written only at the very end of setCurrenAppScreen. switchScreen therefore compares requests
     * against the screen that was current before its own transaction lands.
     */
    private AppScreen screen;
    private Logger log = Logger.getInstanse();
    private ChatService service;
    /**
     * Keys for the saved-state bundle: onSaveInstanceState writes both values and onCreate reads
     * them back.
     */
    private String APP_SCREEN = "appScreen";
    private String LAST_INTENT_TIME = "lastIntent";
    private Handler handler = new Handler();
    /**
     * TIME_EXTRA of the last notification intent acted on. onNewIntent ignores an intent carrying
     * the same time, and the value survives recreation through the saved bundle so a redelivered
     * intent is not handled twice.
     */
    private long lastHandledPushIntent = 0;
    private SharedPreferences pref;
    /**
     * Re-applies the cached insets. applyInsets posts it and onStop removes any pending run.
     */
    private Runnable applyInsetsRunnable = new Runnable() {
        @Override
        public void run() {
            handleInsets(lastInsets);
        }
    };
    /**
     * The last insets delivered to the decor view listener, which is only installed on API 35 and
     * above. It stays null until the first dispatch, and handleInsets logs and ignores a null
     * value.
     */
    private WindowInsetsCompat lastInsets;

    /**
     * Only stores the flag and logs it; this class raises it before the update flow and during a
     * locked notification open.
     */
    public void setSkipLock(boolean skipLock) {
        log.d("skipLock set to %b", skipLock);
        this.skipLock = skipLock;
    }

    public static void setCompleteLoginFlag(boolean flag) {
        completeLoginFlag = flag;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void setCutoutMode(int cutoutMode) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = cutoutMode;
        getWindow().setAttributes(lp);
    }

    /**
     * Shows or hides the debug entry in the drawer menu. onCreate drives it from
     * AppSettings.debugVisible; a separate debug2 item is always hidden.
     */
    public void setDebugVisible(boolean debugVisible) {

        navigationView.getMenu().findItem(R.id.debug).setVisible(debugVisible);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setLightNavigationBar(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (enable)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        else
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Same read-modify-write as the navigation-bar variant, toggling only the light status bar
     * bit. Unlike that variant it has no version check.
     */
    public void setLightStatusBar(boolean enable) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (enable)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * The early return makes repeated calls with the same mode do nothing, so isFullScreen must
     * always match what was last applied. Enabling hides the status and navigation bars in sticky
     * immersive mode, lays content under them and into short-edge cutouts on API 28 and above, and
     * hides the toolbar. Disabling clears exactly those bits, including LAYOUT_STABLE, restores
     * the default cutout mode and shows the toolbar again.
     */
    public void setFullscreenMode(boolean fullscreenMode) {
        log.d("%s fullscreen mode", fullscreenMode ? "Enable" : "Disable");
        if (isFullScreen == fullscreenMode)
            return;
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        if (fullscreenMode) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            }
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            toolbar.setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            toolbar.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setCutoutMode(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
            }
            newUiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            newUiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }

        // All bits are computed from the value read at the start and then written once, so
        // unrelated bits such as the light status bar flag are carried over unchanged.
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        // Recorded only after the window has been changed; an early return above leaves it
        // untouched.
        isFullScreen = fullscreenMode;
    }

    public PincodeFragment getPincodeFragment() {
        return pincodeFragment;
    }

    public SettingsFragment getSettingsFragment() {
        return settingsFragment;
    }

    public FileFragment getFileFragment() {
        return fileFragment;
    }

    /**
     * The setFragment overloads only replace the stored instance. A fragment already in the
     * container keeps running, and later transactions and ChatService registrations use the new
     * one.
     */
    public void setFragment(StickerSettingsFragment fragment) {
        stickerSettingsFragment = fragment;
    }

    public void setFragment(SignupFragment fragment) {
        signupFragment = fragment;
    }

    public void setFragment(FileFragment fragment) {
        fileFragment = fragment;
    }

    public void setFragment(ChatFragment fragment) {
        chatFragment = fragment;
    }

    public void setFragment(LoginFragment fragment) {
        loginFragment = fragment;
    }

    public void setFragment(ContactsFragment fragment) {
        contactsFragment = fragment;
    }

    public void setFragment(SettingsFragment fragment) {
        settingsFragment = fragment;
    }

    public void setFragment(DebugFragment fragment) {
        debugFragment = fragment;
    }

    public void setFragment(ContactSearchFragment fragment) {
        contactSearchFragment = fragment;
    }

    public void setFragment(DevicesFragment fragment) {
        devicesFragment = fragment;
    }

    public void setFragment(NewChatFragment fragment) {
        newChatFragment = fragment;
    }

    public void setFragment(UserFragment fragment) {
        userFragment = fragment;
    }

    public void setFragment(GroupChatInfoFragment fragment) {
        groupChatInfoFragment = fragment;
    }

    public void setFragment(PhotoFragment fragment) {
        photoFragment = fragment;
    }

    public PhotoFragment getPhotoFragment() {
        return photoFragment;
    }

    public void setFragment(PincodeFragment fragment) {
        pincodeFragment = fragment;
    }

    /**
     * Prepares the login fragment first, clearing the password and showing the reason text, so the
     * screen appears with the message. Toolbar hiding and drawer locking are done here as well
     * because switchScreen returns early when the screen is already LOGIN, and the action bar is
     * otherwise only hidden later from the back-stack callback.
     */
    public void logout(String text) {
        log.printCaller(false);
        loginFragment.clearPassword();
        loginFragment.showError(text);
        switchScreen(AppScreen.LOGIN);
        toolbar.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Falls back to "User" when the stored login is missing or empty, so substring(0, 1) always
     * has a character: "alice" gives an avatar with the letter "a". When there are no preferences,
     * only the name is cleared and the icon keeps its previous drawable.
     */
    public void updateNickName() {
        pref = AppSettings.getInstance().getSharedPreferences();
        if (pref != null) {
            String nickName = pref.getString(ChatService.CFG_LOGIN, null);
            if (nickName == null || nickName.isEmpty()) {
                nickName = "User";
            }
            username.setText(nickName);
            int color = Utils.getColorFromAttr(this, R.attr.myIconColor);
            myIcon.setImageDrawable(new CircleAvatar(color, nickName.substring(0, 1), false, 41));
        } else {
            username.setText(null);
        }

    }

    /**
     * Stores a chat id to open later; onNewIntent uses it when the notified chat is not in the
     * contact list yet.
     */
    public static void setPendingContactId(int userId) {
        switchToContact = userId;
    }

    /**
     * One-shot read: the finally block resets the id after the return value is taken. After
     * setPendingContactId(42), the first call returns 42 and the next returns -1.
     */
    public static int getPendingContactId() {
        try {
            return switchToContact;
        } finally {
            switchToContact = -1;
        }

    }

    /**
     * Hides the soft keyboard first, then acts only while the chat screen is showing. Group chats
     * go to the group info screen and one-to-one chats to the user info screen, each given the
     * chat before the switch so it renders that chat. The toolbar click in onCreate calls this
     * with the last selected contact.
     */
    public void openContactInfo(final Chat chat) {
        View focusView = MainActivity.this.getCurrentFocus();
        if (focusView != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        if (screen == AppScreen.CHAT) {
            if (chat.isGroup()) {
                groupChatInfoFragment.setChat(chat);
                switchScreen(AppScreen.GROUP_CHAT_INFO);
            } else {
                userFragment.setContact(chat);
                switchScreen(AppScreen.USER_INFO);
            }
        }
    }

    /**
     * Theme and local night mode are applied before super.onCreate so that every view inflated
     * afterwards uses them. A theme id of 1 selects Theme2; any other value selects Theme1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pref = AppSettings.getInstance().getSharedPreferences();
        int theme = AppSettings.getInstance().getThemeId();
        if (theme == 1)
            setTheme(R.style.Theme2);
        else
            setTheme(R.style.Theme1);

        int mode = AppSettings.getInstance().getDarkMode();

        getDelegate().setLocalNightMode(mode);

        super.onCreate(savedInstanceState);

        // On API 26 and above the navigation bar takes the theme background colour, and both bars
        // get light icons when the theme's dayTheme attribute is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setNavigationBarColor(Utils.getColorFromAttr(this, R.attr.dorrerenBackgr));
            setLightNavigationBar(Utils.getBooleanFromAttr(this, R.attr.dayTheme));
            setLightStatusBar(Utils.getBooleanFromAttr(MainActivity.this, R.attr.dayTheme));
        }
        ChatService.getInstance().onCreate();
        // Tints the shared back-button drawable with the theme's front colour; setCurrenAppScreen
        // turns it white for PHOTO and back again when leaving.
        ChatService.getContactListAdapter().getBackButtonIcon().setColor(Utils.getColorFromAttr(this, R.attr.black_0));
        // Restoring the screen makes it non-null, so the first-screen choice below is skipped and
        // the fragment manager's own restored stack is kept.
        if (savedInstanceState != null) {
            lastHandledPushIntent = savedInstanceState.getLong(LAST_INTENT_TIME);
            String screenStr = savedInstanceState.getString(APP_SCREEN, null);
            if (screenStr != null)
                screen = AppScreen.valueOf(screenStr);
        }

        byte[] hash = Utils.hexToBytes("1C1CFCD48237300932E94027F50EFE19");
        try {
            PackageManager info = getPackageManager();
            PackageInfo packageInfo = info.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // The comparison result is not acted upon
                Arrays.equals(hash, Utils.md5(signature.toByteArray()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (DEBUG_LIFECYCLE)
            log.i("# # # onCreate");

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Dismisses all notifications and resets the launcher badge to 0 on launch; onResume does
        // the same on every return to the foreground.
        ShortcutBadger.applyCount(getApplicationContext(), 0);
        // The launch intent's user id is taken only when no pending id is already set, so an id
        // left by setPendingContactId is not overwritten; -1 stands for none.
        Intent intent = getIntent();
        if (intent != null)
            if (switchToContact == -1) {
                switchToContact = intent.getIntExtra(MyFirebaseMessagingService.USER_ID_EXTRA, -1);
                log.d("switchToContact %d", switchToContact);
            }
        // Views must be inflated before ButterKnife binds the annotated fields; until then every
        // bound field is null.
        setContentView(R.layout.activity_main_new);
        ButterKnife.bind(this);

        // When the hide-preview preference is on, FLAG_SECURE blocks screenshots and the
        // recent-apps thumbnail; otherwise the flag is cleared explicitly.
        if (pref != null && pref.getBoolean(ChatService.CFG_HIDE_PREVIEW, false))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // With the toolbar as action bar, a tap on it opens the info screen for the last selected
        // contact, which openContactInfo only acts on from CHAT.
        super.setSupportActionBar(toolbar);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactInfo(ChatService.getContactListAdapter().getLastSelectedContact());
            }
        });
        // The drawer header views are looked up from header 0. updateNickName and setOnline write
        // to them, so they must be assigned before updateNickName runs below.
        username = navigationView.getHeaderView(0).findViewById(R.id.userName);
        myIcon = navigationView.getHeaderView(0).findViewById(R.id.myIcon);
        connectionStatus = navigationView.getHeaderView(0).findViewById(R.id.connectionStatus);

        // Registered before the first switchScreen, so the first committed transaction already
        // reaches onBackStackChanged, which is what sets screen.
        fm.addOnBackStackChangedListener(this);
        updateNickName();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);

        drawerLayout.addDrawerListener(this);

        // Used when the drawer indicator is off and the toolbar shows the back arrow. On CONTACTS
        // it opens the drawer. On CHAT the first of closing search, stickers, editing or image
        // quoting that reports success consumes the tap; only when none applies is the chat
        // popped. On PHOTO the fragment is cleaned up before an immediate pop.
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (screen == AppScreen.CONTACTS) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } else {

                    if (screen == AppScreen.CHAT) {
                        if (chatFragment.closeSearch())
                            return;
                        if (chatFragment.closeStickers())
                            return;
                        if (chatFragment.stopEditing())
                            return;
                        if (chatFragment.cancelImageQuoting())
                            return;
                        fm.popBackStack();
                    } else if (screen == AppScreen.PHOTO) {
                        photoFragment.cleanUp();
                        fm.popBackStackImmediate();
                    } else
                        fm.popBackStackImmediate();

                }
            }
        });
        // A fresh start with no saved screen: a stored session key sends the user to CONTACTS,
        // otherwise the toolbar is hidden, the drawer locked and LOGIN shown.
        if (screen == null) {
            if (pref != null && pref.contains(ChatService.CFG_SESS)) {
                switchScreen(AppScreen.CONTACTS);
            } else {
                toolbar.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                switchScreen(AppScreen.LOGIN);
            }
        }

        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        MenuItem debug = menu.findItem(R.id.debug2);
        debug.setVisible(false);

        // Turns off splitting of multi-touch events inside the drawer menu's first child, so two
        // menu items cannot be pressed at the same moment.
        if (navigationView.getChildCount() > 0) {
            View v = navigationView.getChildAt(0);
            if (v instanceof ViewGroup) {
                ((ViewGroup) v).setMotionEventSplittingEnabled(false);
            }
        }
        // Sets the initial hamburger or back-arrow state from whatever the back stack holds right
        // now.
        updateIconState();
        version.setText(getString(R.string.version, "2.6.0"));
        setDebugVisible(AppSettings.getInstance().debugVisible());

        // Runs the update check only once per process and only when the user setting allows it.
        if (checkForUpdateFlag && AppSettings.getInstance().checkForUpdates()) {
            checkForUpdates();
        }

        // The listener is tied to this activity, so it is dropped if the activity stops. The
        // completion callback runs on success or failure, then tries the popup and clears the
        // flag, so the fetch is not repeated in this process after one completion.
        if (popupMessageFlag)
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            tryToShowDialog();
                            popupMessageFlag = false;
                        }
                    });
        // Only on API 35 and above, the decor view's insets are turned into padding by hand and
        // cached for later reapplication. The insets are returned unconsumed so child views still
        // receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
                handleInsets(insets);
                lastInsets = insets;
                return insets;
            });
        }
    }

    /**
     * Posting defers handleInsets until setCurrenAppScreen has finished. That way it reads the new
     * screen value, which is assigned only at the end of that method.
     */
    private void applyInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            handler.post(applyInsetsRunnable);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private void handleInsets(WindowInsetsCompat insets) {
        if (insets == null) {
            log.e("Can't apply insets (lastInsets is null)");
            return;
        }
        Insets mixedInset =
                insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()
                        | WindowInsetsCompat.Type.ime());
        if ((screen == AppScreen.PHOTO && isFullScreen) || screen == AppScreen.PINCODE) {
            coordinator.setPadding(mixedInset.left, 0, mixedInset.right, mixedInset.bottom);
        } else {
            coordinator.setPadding(mixedInset.left, mixedInset.top, mixedInset.right, mixedInset.bottom);
        }
        navigationViewRoot.setPadding(mixedInset.left, mixedInset.top, 0, mixedInset.bottom);
    }

    /**
     * Shows the dialog only when show_popup is true and at least one of title or message is
     * non-empty; the image value is passed along as fetched, even when empty.
     */
    private void tryToShowDialog() {
        boolean isPopUpShow = firebaseRemoteConfig.getBoolean("show_popup");
        String title = firebaseRemoteConfig.getString("popup_title");
        String message = firebaseRemoteConfig.getString("popup_message");
        String image = firebaseRemoteConfig.getString("popup_image");
        if (!(!isPopUpShow || (title.isEmpty() && message.isEmpty())))
            new PopupMessageDialog(title, message, image).show(getSupportFragmentManager(), PopupMessageDialog.class.getSimpleName());
    }

    /**
     * The flag is cleared before the request, so a failed or unanswered check is not retried in
     * this process. No failure listener is attached, so an error simply shows nothing. Only
     * updates that are available and allowed as IMMEDIATE start the flow, and the result comes
     * back in onActivityResult under CHECK_FOR_UPDATE_REQUEST_CODE.
     */
    private void checkForUpdates() {
        checkForUpdateFlag = false;
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(Application.getContext());
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                    log.d("New version is available (%d)", result.availableVersionCode());
                    try {
                        appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.IMMEDIATE, MainActivity.this, CHECK_FOR_UPDATE_REQUEST_CODE);
                        setSkipLock(true);
                    } catch (IntentSender.SendIntentException e) {
                        log.e("Can't start update flow", e);
                    }
                } else
                    log.d("No new version");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHECK_FOR_UPDATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_CANCELED)
                Toasty.info(this, R.string.remind_next_time).show();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the background of the title text views and the action menu, so the black toolbar
     * background set for PHOTO shows through them.
     */
    public void makeToolbarTransparent() {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);

            if (child instanceof AppCompatTextView)
                child.setBackgroundColor(Color.TRANSPARENT);

            if (child instanceof ActionMenuView)
                child.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Static, so the low-space dialog appears at most once per process; every later call shows an
     * error toast instead.
     */
    private static boolean lowSpaceDlgShown = false;

    public void onLowDiskSpace() {
        onLowDiskSpace(R.string.out_of_disk_space);
    }

    /**
     * The free-space figure is block size times available blocks, for example 4096 × 250000 =
     * 1,024,000,000 bytes. It is only logged; the dialog-or-toast choice depends solely on
     * lowSpaceDlgShown.
     */
    public void onLowDiskSpace(int msgId) {
        StatFs stat = new StatFs(Application.getContext().getFilesDir().getAbsolutePath());
        long bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        log.d("Free: %s", Utils.readableFileSize(bytesAvailable));
        if (lowSpaceDlgShown)
            Toasty.error(this, msgId, Toast.LENGTH_LONG).show();
        else {
            lowSpaceDlgShown = true;
            new LowDiskSpace().show(getSupportFragmentManager(), LowDiskSpace.class.getSimpleName());
        }
    }

    /**
     * Guarded because the bound progress bar is null until onCreate binds the views.
     */
    public void setHistoryLoading(boolean historyLoading) {
        if (this.historyLoading != null) {
            if (historyLoading)
                this.historyLoading.setVisibility(View.VISIBLE);
            else
                this.historyLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the contacts, devices, settings and chat fragments to dismiss what they show, then
     * closes the options and context menus.
     */
    public void dismissAll() {
        contactsFragment.dismissAll();
        devicesFragment.dismissAll();
        settingsFragment.dismissAll();
        chatFragment.dismissAll();
        closeOptionsMenu();
        closeContextMenu();
    }

    public void goBack() {
        fm.popBackStack();
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    /**
     * The drawer toggle has to see configuration changes to keep its indicator in sync.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Stores the service used by the pincode-to-contacts path in switchScreen to check hasPin.
     * setCurrenAppScreen uses its own local ChatService.getInstance() instead.
     */
    public void registerService(ChatService service) {
        if (service == this.service)
            return;
        this.service = service;
    }

    public void setTitle(String text) {
        toolbar.setTitle(text);
    }

    @Override
    public void setTitle(int id) {
        toolbar.setTitle(id);
    }

    public void setSubTitle(String text) {
        toolbar.setSubtitle(text);
    }

    public void setSubTitle(int id) {
        toolbar.setSubtitle(id);
    }

    /**
     * The drawer header shows the online string when connected and the connection string
     * otherwise.
     */
    public void setOnline(boolean online) {
        if (online)
            connectionStatus.setText(R.string.contactOnline);
        else
            connectionStatus.setText(R.string.connection);
    }

    public AppScreen getCurrentAppScreen() {
        return screen;
    }

    /**
     * Registration comes before the same-screen check, so the fragment is re-registered with
     * ChatService even when the screen has not changed. Entering CHAT clears chatFragmentFlag,
     * which releases the guard that switchScreen raises while a chat transaction is pending.
     * Entering CONTACTS also starts ChatService as a started service. From here on, every
     * this.screen test refers to the previous screen, because screen is replaced only on the last
     * line.
     */
    public void setCurrenAppScreen(AppScreen newScreen) {
        switch (newScreen) {
            case LOGIN:
                ChatService.registerFragment(loginFragment);
                break;
            case CHAT:
                ChatService.registerFragment(chatFragment);
                chatFragmentFlag = false;
                break;
            case CONTACTS:
                ChatService.registerFragment(contactsFragment);
                Intent intent = new Intent(this, ChatService.class);
                startService(intent);
                break;
            case NEW_CHAT:
                ChatService.registerFragment(newChatFragment);
                break;
            case SETTINGS:
                ChatService.registerFragment(settingsFragment);
                break;
            case PINCODE:
                ChatService.registerFragment(pincodeFragment);
                break;
            case DEBUG:
                ChatService.registerFragment(debugFragment);
                break;
            case SEARCH:
                ChatService.registerFragment(contactSearchFragment);
                break;
            case DEVICES:
                ChatService.registerFragment(devicesFragment);
                break;
            case STICKER_SETTINGS:
                ChatService.registerFragment(stickerSettingsFragment);
                break;
            case USER_INFO:
                ChatService.registerFragment(userFragment);
                break;
            case GROUP_CHAT_INFO:
                ChatService.registerFragment(groupChatInfoFragment);
                break;
            case FILE:
                ChatService.registerFragment(fileFragment);
                break;
            case SIGN_UP:
                ChatService.registerFragment(signupFragment);
                break;
            default:
                break;
        }
        if (newScreen == screen)
            return;

        log.v("Screen changed. %s ---> %s", screen, newScreen);
        ChatService service = ChatService.getInstance();
        int statusBarColor = Utils.getColorFromAttr(this, R.attr.dorrerenGreen);
        int colorFront = Utils.getColorFromAttr(this, R.attr.black_0);

        ContactListAdapter contactListAdapter = ChatService.getContactListAdapter();
        // The shared contact list adapter changes mode per screen: SEARCH restores the search
        // fragment's last filter and results, and NEW_CHAT switches mode and redraws.
        if (newScreen == AppScreen.SEARCH) {
            contactListAdapter.setListMode(ContactListMode.SEARCH);
            contactListAdapter.setNameFilter(contactSearchFragment.getLastFilter());
            contactListAdapter.setSearchResults(contactSearchFragment.getLastResults());
            contactListAdapter.notifyDataSetChanged();
        } else if (newScreen == AppScreen.CONTACTS) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            // The adapter is reattached only when the mode actually changes, so returning to
            // contacts from a screen that kept the CONTACTTS mode does not rebind the list.
            if (contactListAdapter.getListMode() != ContactListMode.CONTACTTS) {
                contactListAdapter.setListMode(ContactListMode.CONTACTTS);
                contactsFragment.reassignAdapter();
            }
            getSupportActionBar().show();
            // With unread messages present, the contacts list is forced to the top when the user
            // comes back to it.
            if (ChatService.getContactListAdapter().getTotalUnreadCounter() > 0)
                contactsFragment.forcedScrollToTop();
        } else if (newScreen == AppScreen.NEW_CHAT) {
            contactListAdapter.setListMode(ContactListMode.NEW_CHAT);
            contactListAdapter.notifyDataSetChanged();
        }

        // Syncs both pin switches in settings with the service's current pin state: the destroy
        // pin first, then the regular pin.
        if (newScreen == AppScreen.SETTINGS && service != null) {
            settingsFragment.setPinSwitchState(true, service.hasPinDestroy());
            settingsFragment.setPinSwitchState(false, service.hasPin());
            setSubTitle(null);
            setTitle(getString(R.string.settings));
        }

        //Clear status bar from login
        if (this.screen == AppScreen.LOGIN) {
            // Leaving LOGIN restores the light status bar setting, the white status bar colour and
            // the themed navigation bar that the login screen overrode.
            setLightStatusBar(Utils.getBooleanFromAttr(this, R.attr.dayTheme));
            setStatusBarColor(Utils.getColorFromAttr(this, R.attr.statusBarWhiteNew));
            getWindow().setNavigationBarColor(Utils.getColorFromAttr(this, R.attr.dorrerenBackgr));
            setLightNavigationBar(Utils.getBooleanFromAttr(this, R.attr.dayTheme));
        }

        // Entering LOGIN locks the drawer, hides the action bar, clears the open chat and paints
        // both system bars with the theme's green colour.
        if (newScreen == AppScreen.LOGIN) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().hide();
            chatFragment.clearChat();
            setLightStatusBar(Utils.getBooleanFromAttr(this, R.attr.dayTheme));
            getWindow().setNavigationBarColor(statusBarColor);
            setStatusBarColor(statusBarColor);
        }

        if (newScreen == AppScreen.SIGN_UP) {
            getSupportActionBar().show();
            setTitle(getString(R.string.reg_title));
            setSubTitle(null);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            setStatusBarColor(Utils.getColorFromAttr(this, R.attr.statusBarWhiteNew));
            toolbar.setBackgroundColor(Utils.getColorFromAttr(this, R.attr.toolbarBackground));
        }

        // Leaving the pincode screen for anything but LOGIN shows the action bar again, because
        // entering PINCODE hid it.
        if (this.screen == AppScreen.PINCODE && newScreen != AppScreen.LOGIN)
            getSupportActionBar().show();

        if (newScreen == AppScreen.DEVICES) {
            setTitle(R.string.app_name);
            setSubTitle(R.string.devicesTitle);
        }

        if (newScreen == AppScreen.DEBUG) {
            setTitle(R.string.app_name);
            setSubTitle(R.string.debug);
        }


        // Entering PINCODE hides the action bar. The drawer is locked only in ENTER mode, and the
        // status bar is painted only below API 35; on newer versions handleInsets drops the top
        // padding instead.
        if (newScreen == AppScreen.PINCODE) {
            getSupportActionBar().hide();
            if (pincodeFragment.getMode() == PinMode.ENTER)
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
                setStatusBarColor(statusBarColor);

        } else {
            // Leaving PINCODE restores the status bar below API 35 and the toolbar colour, and
            // unlocks the drawer unless the next screen is LOGIN.
            if (this.screen == AppScreen.PINCODE) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM)
                    setStatusBarColor(Utils.getColorFromAttr(this, R.attr.statusBarWhiteNew));
                toolbar.setBackgroundColor(Utils.getColorFromAttr(this, R.attr.toolbarBackground));
                if (newScreen != AppScreen.LOGIN)
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        // Leaving PINCODE re-applies insets, so the top padding that handleInsets withheld for
        // PINCODE comes back. The posted run sees the new screen.
        if (this.screen == AppScreen.PINCODE) {
            applyInsets();
        }
        // Leaving PHOTO undoes its full-screen mode and black styling: bar colours, light status
        // and navigation bars, toolbar and title colours, and the back icon tint. Going from PHOTO
        // to PINCODE keeps the drawer locked and the action bar hidden; any other destination
        // unlocks the drawer.
        if (this.screen == AppScreen.PHOTO) {
            setStatusBarColor(Utils.getColorFromAttr(this, R.attr.statusBarWhiteNew));
            setFullscreenMode(false);
            if (this.screen == AppScreen.PHOTO) {
                if (newScreen == AppScreen.PINCODE) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    getSupportActionBar().hide();
                    setStatusBarColor(statusBarColor);
                } else
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            setLightStatusBar(Utils.getBooleanFromAttr(this, R.attr.dayTheme));
            toolbar.setBackgroundColor(Utils.getColorFromAttr(this, R.attr.toolbarBackground));
            toolbar.setTitleTextColor(colorFront);
            toolbar.setSubtitleTextColor(colorFront);
            contactListAdapter.getBackButtonIcon().setColor(colorFront);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Utils.getColorFromAttr(this, R.attr.dorrerenBackgr));
                setLightNavigationBar(Utils.getBooleanFromAttr(this, R.attr.dayTheme));
            }
        }

        // Entering PHOTO goes full screen with a black toolbar, white titles and back icon, dark
        // system bars, and the drawer locked.
        if (newScreen == AppScreen.PHOTO) {
            makeToolbarTransparent();
            setStatusBarColor(Color.BLACK);
            setFullscreenMode(true);
            setLightStatusBar(false);
            toolbar.setBackgroundColor(Color.BLACK);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setSubtitleTextColor(Color.WHITE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            contactListAdapter.getBackButtonIcon().setColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().setNavigationBarColor(Color.BLACK);
                setLightNavigationBar(false);
            }
        }


        // Leaving CHAT for user info, group info or contacts cancels any voice recording, releases
        // the orientation lock and clears keep-screen-on.
        if (this.screen == AppScreen.CHAT)
            if (newScreen == AppScreen.USER_INFO || newScreen == AppScreen.CONTACTS || newScreen == AppScreen.GROUP_CHAT_INFO) {
                chatFragment.cancelVoiceRecord(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        // The contact name filter is cleared when leaving SEARCH for anything except CHAT, so
        // returning from a chat opened from search shows the same filtered list.
        if (this.screen == AppScreen.SEARCH && newScreen != AppScreen.CHAT) {
            contactListAdapter.setNameFilter(null);
            contactListAdapter.notifyDataSetChanged();
        }

        // Returning from FILE to CHAT puts the chat fragment's title view back as the action bar's
        // custom view.
        if (this.screen == AppScreen.FILE && newScreen == AppScreen.CHAT) {
            getSupportActionBar().setCustomView(chatFragment.getTitle());
        }

        // Going from CHAT to SEARCH installs the search panel as the action bar's custom view.
        if (this.screen == AppScreen.CHAT && newScreen == AppScreen.SEARCH) {
            getSupportActionBar().setCustomView(contactSearchFragment.getSearchPanel());
        }

        // Returning to a chat from these screens marks it read both in the service and in the
        // list. The scroll to the bottom is skipped when coming back from user or group chat info.
        if ((this.screen == AppScreen.PINCODE || this.screen == AppScreen.SETTINGS || this.screen == AppScreen.USER_INFO || this.screen == AppScreen.GROUP_CHAT_INFO || this.screen == AppScreen.DEVICES || this.screen == AppScreen.DEBUG || this.screen == AppScreen.FILE) && newScreen == AppScreen.CHAT) {
            Chat chat = chatFragment.getChat();
            // USER_INFO → CHAT: messages are marked read but the scroll position is kept. SETTINGS
            // → CHAT: messages are marked read and the chat scrolls to the bottom.
            boolean needScrollDown = this.screen != AppScreen.USER_INFO && this.screen != AppScreen.GROUP_CHAT_INFO;
            if (chat != null) {
                ChatService.getInstance().markAllAsRead(chat.getChatId());
                contactListAdapter.markAllAsRead(chat.getChatId());
                if (needScrollDown)
                    chatFragment.scrollChat(true);
            }
        }

        // The custom view is shown only on CHAT, SEARCH and FILE. Those screens also clear the
        // standard title and subtitle, so only the custom view is visible.
        if (newScreen != AppScreen.CHAT && newScreen != AppScreen.SEARCH && newScreen != AppScreen.FILE) {
            getSupportActionBar().setDisplayShowCustomEnabled(false);
        } else {
            getSupportActionBar().setSubtitle(null);
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
        }

        // The chat is refreshed from the adapter by id so the fragment shows the list's current
        // copy; the old object is kept when the id is no longer in the list. The history spinner
        // follows the service's loading state for that chat and is hidden on every other screen.
        if (newScreen == AppScreen.CHAT) {
            Chat oldChat = chatFragment.getChat();
            if (oldChat != null) {
                Chat newChat = ChatService.getContactListAdapter().getChatById(oldChat.getChatId());
                if (newChat == null)
                    newChat = oldChat;
                chatFragment.setChat(newChat);
                chatFragment.updateTitles(true);
                setHistoryLoading(ChatService.getInstance().isHistoryLoading(newChat.getChatId()));
            } else
                setHistoryLoading(false);
        } else
            setHistoryLoading(false);

        // Assigned last so that every transition check above could compare the previous screen
        // with the new one.
        screen = newScreen;
    }

    /**
     * Safe to call before views are bound: the lock change is skipped while drawerLayout is null.
     */
    public void setDrawerLockState(boolean islocked) {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(islocked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The drawer layout's background is painted with the same colour, so the area behind the
     * status bar matches it.
     */
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        drawerLayout.setBackgroundColor(color);
    }

    /**
     * Animations are on unless the preference turns them off; with no preferences they default to
     * on. SIGN_UP, CHAT and PHOTO pass 0 as pop-exit animation. The method never sets screen
     * itself; the change lands through onBackStackChanged once the commit runs.
     * commitAllowingStateLoss lets a switch go through even after state has been saved, at the
     * risk of losing it on restore.
     */
    public void switchScreen(final AppScreen newScreen) {
        log.printCaller();
        boolean animateTransactions = pref == null || pref.getBoolean(ChatService.CFG_ANIMATION, true);

        @AnimRes @AnimatorRes final int enter = animateTransactions ? R.anim.slide_in_left : 0;
        @AnimRes @AnimatorRes final int exit = animateTransactions ? R.anim.slide_out_right : 0;
        @AnimRes @AnimatorRes final int popEnter = animateTransactions ? R.anim.slide_in_left : 0;
        @AnimRes @AnimatorRes final int popExit = animateTransactions ? R.anim.slide_out_right : 0;

        log.v("Try to switch screen: this.screen: %s newScreen: %s",
                this.screen, newScreen);
        if (screen == newScreen)
            return;

        // Leaving LOGIN always clears the typed password; leaving CHAT closes any action mode.
        if (screen == AppScreen.LOGIN) {
            loginFragment.clearPassword();
        }

        if (screen == AppScreen.CHAT) {
            chatFragment.closeActionMode();
        }
        switch (newScreen) {
            case LOGIN:
                // When the bottom entry is already LOGIN, a single pop returns to it. Otherwise
                // the whole stack is popped and login is added as the only entry, so back cannot
                // reach earlier screens.
                if (fm.getBackStackEntryCount() > 0 && "LOGIN".equals(fm.getBackStackEntryAt(0).getName())) {
                    toolbar.setSubtitle(null);
                    fm.popBackStack();
                } else {
                    toolbar.setSubtitle(null);
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fm.beginTransaction().
                            add(R.id.container, loginFragment)
                            .addToBackStack(newScreen.name())
                            .commitAllowingStateLoss();
                }
                break;
            case SIGN_UP:
                fm.beginTransaction().
                        addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, 0)
                        .add(R.id.container, signupFragment)
                        .commitAllowingStateLoss();
                break;
            case CHAT:
                // Set after a chat transaction is committed and cleared when setCurrenAppScreen
                // reaches CHAT. A second request in between is refused, so the chat fragment is
                // not added twice.
                if (this.chatFragmentFlag) {
                    log.e("Attempt to open chat, when chat is already open!");
                    return;
                }
                // From USER_INFO only the titles are refreshed; no transaction is made here.
                if (screen == AppScreen.USER_INFO) {
                    chatFragment.updateTitles();
                    return;
                }

                // From these screens the stack is first unwound to the CONTACTS entry (kept, not
                // popped), so the chat lands directly above contacts.
                if (screen == AppScreen.GROUP_CHAT_INFO || screen == AppScreen.SEARCH || screen == AppScreen.FILE || screen == AppScreen.PHOTO)
                    fm.popBackStack(AppScreen.CONTACTS.name(), 0);

                fm.beginTransaction()
                        .setCustomAnimations(enter, exit, popEnter, 0)
                        .addToBackStack(newScreen.name())
                        .add(R.id.container, chatFragment)
                        .commitAllowingStateLoss();
                chatFragmentFlag = true;
                break;
            case PHOTO:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, 0)
                        .add(R.id.container, photoFragment)
                        .commitAllowingStateLoss();
                break;
            case CONTACTS:

                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                toolbar.setVisibility(View.VISIBLE);
                setSubTitle(null);
                setTitle(R.string.contacts);
                // First screen of a fresh start: contacts becomes the bottom entry of the stack.
                if (screen == null) {
                    fm.beginTransaction()
                            .setCustomAnimations(enter, exit, popEnter, popExit)
                            .addToBackStack(newScreen.name())
                            .add(R.id.container, contactsFragment)
                            .commitAllowingStateLoss();
                    break;
                }
                // After a sign-in through the pincode screen, two entries are popped and contacts
                // is added in a posted run, after the queued pops. The login flag is copied now,
                // and the pincode screen is posted again only when the service has a pin and that
                // copy was true.
                if (screen == AppScreen.PINCODE && pincodeFragment.signInFlag) {
                    pincodeFragment.signInFlag = false;
                    fm.popBackStack();
                    fm.popBackStack();
                    final boolean tmpCompleteLoginFlag = completeLoginFlag;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fm.beginTransaction()
                                    .setCustomAnimations(enter, exit, popEnter, popExit)
                                    .addToBackStack(newScreen.name())
                                    .add(R.id.container, contactsFragment)
                                    .commitAllowingStateLoss();
                            if (service.hasPin() && tmpCompleteLoginFlag)
                                handler.post(() -> switchScreen(AppScreen.PINCODE));
                        }
                    });
                    break;
                }

                // From LOGIN or SIGN_UP the stack is cleared and contacts replaces whatever is in
                // the container as the new bottom entry. From the other listed screens the stack
                // is unwound to the existing CONTACTS entry. For screens not listed, no
                // transaction is made.
                switch (screen) {
                    case LOGIN:
                    case SIGN_UP:
                        signupFragment.cleanUp();
                        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        fm.beginTransaction()
                                .addToBackStack(newScreen.name())
                                .replace(R.id.container, contactsFragment)
                                .commitAllowingStateLoss();
                        break;
                    case USER_INFO:
                    case PINCODE:
                    case CHAT:
                    case SETTINGS:
                    case STICKER_SETTINGS:
                    case DEBUG:
                    case SEARCH:
                    case DEVICES:
                    case GROUP_CHAT_INFO:
                    case CONTACTS:
                        fm.popBackStack(AppScreen.CONTACTS.name(), 0);
                        break;
                    case STORAGE:
                        fm.popBackStack(AppScreen.CONTACTS.name(), 0);
                        break;
                }
                break;
            // Pin input state is reset each time. In ENTER mode the same transaction also replaces
            // the container content with contacts and locks the drawer, with no animation; in
            // other modes the pincode screen slides in over the current one.
            case PINCODE:
                pincodeFragment.clearPinEnteredFlag();
                pincodeFragment.clearPin();
                FragmentTransaction ft = fm.beginTransaction();
                if (pincodeFragment.getMode() == PinMode.ENTER) {
                    ft.replace(R.id.container, contactsFragment);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    ft.setCustomAnimations(enter, exit, popEnter, popExit);
                ft.addToBackStack(newScreen.name())
                        .add(R.id.container, pincodeFragment)
                        .commitAllowingStateLoss();
                break;
            case NEW_CHAT:
                // NEW_CHAT is always pushed directly above contacts, unwinding there first when
                // coming from elsewhere.
                if (this.screen != AppScreen.CONTACTS)
                    fm.popBackStack(AppScreen.CONTACTS.name(), 0);
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, newChatFragment)
                        .commitAllowingStateLoss();
                break;
            case FILE:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, fileFragment)
                        .commitAllowingStateLoss();
                break;
            case SETTINGS:
                toolbar.setVisibility(View.VISIBLE);
                // From DEBUG or DEVICES the stack is unwound to contacts before settings is added.
                // From STICKER_SETTINGS, PINCODE or STORAGE the stack pops down to the existing
                // SETTINGS entry and adds nothing. Any other origin pushes settings on top.
                switch (screen) {
                    case DEBUG:
                    case DEVICES:
                        fm.popBackStack(AppScreen.CONTACTS.name(), 0);
                        fm.beginTransaction()
                                .addToBackStack(newScreen.name())
                                .setCustomAnimations(enter, exit, popEnter, popExit)
                                .add(R.id.container, settingsFragment)
                                .commitAllowingStateLoss();
                        break;
                    case STICKER_SETTINGS:
                    case PINCODE:
                    case STORAGE:
                        fm.popBackStack(AppScreen.SETTINGS.name(), 0);
                        break;
                    default:
                        fm.beginTransaction()
                                .addToBackStack(newScreen.name())
                                .setCustomAnimations(enter, exit, popEnter, popExit)
                                .add(R.id.container, settingsFragment)
                                .commitAllowingStateLoss();
                        break;

                }

                break;
            case DEBUG:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, debugFragment)
                        .commitAllowingStateLoss();
                break;
            case DEVICES:
                // From DEBUG the stack is unwound to contacts first; from anywhere else devices is
                // pushed on top of the current screen.
                switch (screen) {
                    case DEBUG:
                        fm.popBackStack(AppScreen.CONTACTS.name(), 0);
                        fm.beginTransaction()
                                .addToBackStack(newScreen.name())
                                .setCustomAnimations(enter, exit, popEnter, popExit)
                                .add(R.id.container, devicesFragment)
                                .commitAllowingStateLoss();
                        break;
                    default:
                        fm.beginTransaction()
                                .addToBackStack(newScreen.name())
                                .setCustomAnimations(enter, exit, popEnter, popExit)
                                .add(R.id.container, devicesFragment)
                                .commitAllowingStateLoss();
                        break;
                }
                break;
            case STICKER_SETTINGS:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, stickerSettingsFragment)
                        .commitAllowingStateLoss();
                break;
            case USER_INFO:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, userFragment)
                        .commitAllowingStateLoss();
                break;
            case GROUP_CHAT_INFO:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, groupChatInfoFragment)
                        .commitAllowingStateLoss();
                break;
            // Search always sits directly above contacts and is added without animation.
            case SEARCH:
                if (screen != AppScreen.CONTACTS) {
                    fm.popBackStack(AppScreen.CONTACTS.name(), 0);
                }
                fm.beginTransaction()
                        .addToBackStack(AppScreen.SEARCH.name())
                        .add(R.id.container, contactSearchFragment)
                        .commitAllowingStateLoss();
                break;
            // Storage gets a new fragment for each visit instead of a stored instance.
            case STORAGE:
                fm.beginTransaction()
                        .addToBackStack(newScreen.name())
                        .setCustomAnimations(enter, exit, popEnter, popExit)
                        .add(R.id.container, new StorageFragment())
                        .commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Hides the container while the activity is stopped; onResume shows it again. Any voice
     * recording is cancelled with false, and a pending insets run is removed so it cannot touch
     * views after the stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG_LIFECYCLE)
            log.i("# # # onStop");
        container.setVisibility(View.INVISIBLE);

        if (chatFragment != null)
            chatFragment.cancelVoiceRecord(false);
        handler.removeCallbacks(applyInsetsRunnable);
    }

    /**
     * Passing null unregisters the activity from ChatService while paused; onResume registers it
     * again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (DEBUG_LIFECYCLE)
            log.i("# # # onPause");
        ChatService.registerActivity((MainActivity) null);
    }

    /**
     * Every return to the foreground clears notifications and the badge and re-registers with
     * ChatService. A pending login completion switches to contacts 500 ms later, clears the flag,
     * and shows the name and toolbar right away. Otherwise the toolbar stays hidden on LOGIN.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ShortcutBadger.applyCount(getApplicationContext(), 0);
        container.setVisibility(View.VISIBLE);
        if (DEBUG_LIFECYCLE) {
            log.i("# # # onResume");
        }

        ChatService.registerActivity(this);

        if (completeLoginFlag) {
            handler.postDelayed(() -> {
                switchScreen(AppScreen.CONTACTS);
                MainActivity.setCompleteLoginFlag(false);
            }, 500);
            updateNickName();
            toolbar.setVisibility(View.VISIBLE);
        } else if (screen == AppScreen.LOGIN)
            toolbar.setVisibility(View.GONE);
    }

    /**
     * An open drawer is closed first. Otherwise: back does nothing on LOGIN, finishes the activity
     * on CONTACTS, and on CHAT runs the same close chain as the toolbar arrow. On PINCODE it pops
     * only outside ENTER mode, so the entry screen cannot be left with back. FILE clears photo
     * data and then falls through into the default pop. PHOTO cleans up before popping.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            switch (screen) {
                case LOGIN:
                    break;
                case CONTACTS:
                    finish();
                    break;
                case CHAT:

                    if (chatFragment.closeSearch())
                        return;
                    if (chatFragment.closeStickers())
                        return;
                    if (chatFragment.stopEditing())
                        return;
                    if (chatFragment.cancelImageQuoting())
                        return;
                    fm.popBackStack();
                    break;
                case PINCODE:
                    if (pincodeFragment.getMode() != PinMode.ENTER)
                        fm.popBackStack();
                    break;
                case FILE:
                    Application.getContext().clearPhotoData();
                default:
                    fm.popBackStack();
                    break;
                case PHOTO:
                    photoFragment.cleanUp();
                    fm.popBackStack();
                    break;
            }
        }
    }

    /**
     * The top entry's name is parsed with AppScreen.valueOf, so every entry must be named after an
     * AppScreen value; a foreign name would throw. Titles are set first, then setCurrenAppScreen
     * applies the screen. With an empty stack only the icon state changes.
     */
    @Override
    public void onBackStackChanged() {
        if (fm.getBackStackEntryCount() > 0) {
            AppScreen fragmentName = AppScreen.valueOf(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            switch (fragmentName) {
                case CHAT:
                    chatFragment.updateTitles(true);
                    break;
                case CONTACTS:
                    setSubTitle(null);
                    setTitle(R.string.contacts);
                    break;
                case NEW_CHAT:
                    setSubTitle(getString(R.string.selectUsers));
                    setTitle(R.string.newChat);
                    break;
                case SETTINGS:
                    setSubTitle(null);
                    setTitle(R.string.settings);
                    break;
                case DEBUG:
                    setTitle(R.string.app_name);
                    setSubTitle(R.string.debug);
                    break;
                case STORAGE:
                    setTitle(R.string.storage_usage);
                    setSubTitle(null);
                    break;
                default:
                    break;
            }
            setCurrenAppScreen(fragmentName);

        }
        updateIconState();
    }

    /**
     * More than one entry shows the back arrow using the shared back icon, except when FILE is on
     * top, where home is hidden entirely. Zero or one entry shows the drawer hamburger. For
     * example, [CONTACTS, CHAT] gives the arrow and [CONTACTS] gives the hamburger.
     */
    private void updateIconState() {
        int backStackCount = fm.getBackStackEntryCount();
        log.d("Backstack: %s", getBackStackString(backStackCount));
        if (backStackCount > 1) {
            if (fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equals(AppScreen.FILE.name())) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowHomeEnabled(false);

            } else {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                drawerToggle.setHomeAsUpIndicator(ChatService.getContactListAdapter().getBackButtonIcon());
            }
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    /**
     * Builds a log line of the stack, for example "[0:CONTACTS] [1:CHAT] ", or "EMPTY" for no
     * entries.
     */
    private String getBackStackString(int backStackCount) {
        StringBuilder sb = new StringBuilder();
        if (backStackCount == 0)
            sb.append("EMPTY");
        for (int entry = 0; entry < backStackCount; entry++) {

            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(entry);
            sb.append("[");
            sb.append(entry);
            sb.append(":");
            sb.append(backStackEntry.getName());
            sb.append("] ");
        }
        return sb.toString();
    }

    /**
     * Acts only when the intent carries a user id and its time differs from the last handled one.
     * A chat missing from the list is stored as the pending id. Otherwise the stack is unwound to
     * contacts, the chat is selected, and CHAT is posted. When the service is locked or the
     * pincode screen is showing, a second post puts the pincode screen in ENTER mode on top of
     * that chat, with skipLock raised until the pincode screen is requested.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int userId = intent.getIntExtra(MyFirebaseMessagingService.USER_ID_EXTRA, -1);
        long time = intent.getLongExtra(MyFirebaseMessagingService.TIME_EXTRA, -1);
        if (userId != -1 && time != lastHandledPushIntent) {
            if (screen == AppScreen.FILE)
                Application.getContext().clearPhotoData();

            log.v("New intent. userId: %d currentScreen: %s", userId, screen);
            ContactListAdapter contactListAdapter = ChatService.getContactListAdapter();
            Chat chat = contactListAdapter.getChatById(userId);
            if (chat != null) {
                log.d("Open \"%s\" dialog", chat.getNickname());
                Integer currentChatId = chatFragment.getChat() != null ? chatFragment.getChat().getChatId() : null;
                boolean isDorrerenLocked = ChatService.isLocked(ChatService.getInstance());
                log.d("Current chatId: %s Target chatId: %d isDorrerenLocked: %b ", currentChatId, chat.getChatId(), isDorrerenLocked);
                if (!isDorrerenLocked && screen != AppScreen.PINCODE) {
                    getSupportFragmentManager().popBackStack(AppScreen.CONTACTS.name(), 0);
                    contactListAdapter.setLastSelectedContact(chat);
                    lastHandledPushIntent = time;
                    handler.post(() -> switchScreen(AppScreen.CHAT));
                } else {
                    getSupportFragmentManager().popBackStack(AppScreen.CONTACTS.name(), 0);
                    contactListAdapter.setLastSelectedContact(chat);
                    lastHandledPushIntent = time;
                    setSkipLock(true);
                    handler.post(() -> {
                        switchScreen(AppScreen.CHAT);

                        handler.post(() -> {
                            getPincodeFragment().setMode(PinMode.ENTER);
                            switchScreen(AppScreen.PINCODE);
                            setSkipLock(false);
                        });
                    });
                }
            } else {
                setPendingContactId(userId);
                log.w("Can't open dialog for contact %d. It's missing in the contact list", userId);
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }

    /**
     * Elapsed-realtime of the last accepted add-contact tap, used to ignore repeats within 2000
     * ms. Taps at 10000 and 11500 ms keep only the first; a tap at 12100 ms is accepted again.
     */
    private long clickTime = 0;

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.createChat:
                switchScreen(AppScreen.NEW_CHAT);
                break;
            case R.id.setting:
                switchScreen(AppScreen.SETTINGS);
                break;
            case R.id.devices:
                switchScreen(AppScreen.DEVICES);
                break;
            case R.id.addContact:
                if ((SystemClock.elapsedRealtime() - clickTime) > 2000) {
                    clickTime = SystemClock.elapsedRealtime();
                    // Raised before opening search so the closing drawer's slide does not hide the
                    // keyboard; onDrawerClosed lowers it again.
                    closeKeyboardFlag = true;
                    switchScreen(AppScreen.SEARCH);
                }
                break;
            case R.id.myKey:
                // Shows the user's own EdDSA public key with the current user id, or a short toast
                // when no key is stored.
                byte[] eddsaKey = RsaUtils.getInstance(Application.getContext()).getPublicEdDSAKey();
                if (eddsaKey != null)
                    Utils.showEddsaKey(true, this, null, eddsaKey, eddsaKey, ChatService.getInstance().getUserId(), false);
                else {
                    Toast.makeText(this, "You have no key", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.buyVpn:
                final String link_href = "https://shop.example/?utm_source=dorreren";
                // Any exception from launching the browser intent, for example when no app can
                // handle it, is only logged.
                Intent intentVpn = new Intent(Intent.ACTION_VIEW);
                intentVpn.setData(Uri.parse(link_href));
                try {
                    startActivity(intentVpn);
                } catch (Exception e) {
                    log.e("Can't open site");
                }
                break;
            case R.id.debug2:
                this.finish();
                break;
            case R.id.debug:
                switchScreen(AppScreen.DEBUG);
                break;
        }

        // The drawer closes after any item, and returning true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Stores the screen name and last push time that onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(APP_SCREEN, this.screen.toString());
        outState.putLong(LAST_INTENT_TIME, lastHandledPushIntent);
    }

    /**
     * Limits keyboard hiding to once per drawer gesture; onDrawerOpened and onDrawerClosed reset
     * it.
     */
    private boolean closeKeyboardFlag;
    private boolean chatFragmentFlag = false;

    /**
     * The first slide movement with a positive offset hides the keyboard for the focused view;
     * later movements in the same gesture skip it.
     */
    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        if (slideOffset > 0) {
            if (!closeKeyboardFlag) {
                closeKeyboardFlag = true;
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = this.getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        closeKeyboardFlag = false;
    }

    /**
     * Back on CONTACTS, the hamburger indicator is restored and the home arrow hidden when the
     * drawer closes.
     */
    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        closeKeyboardFlag = false;
        if (screen == AppScreen.CONTACTS) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * For request code 121, anything other than exactly one granted result shows the
     * no-file-permission toast. super is always called afterwards so fragments still get the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 121:
                if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.noFilePermission, Toast.LENGTH_SHORT).show();
                }
                break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
