/*
 * Builds the settings screen: onCreateView reads stored preferences into switches, labels and
 * radio buttons, then registers this fragment as the listener for toggles (onCheckedChanged) and
 * taps (onClick). Toggle changes are written back to the shared preferences or AppSettings, while
 * taps open dialogs or switch MainActivity to other screens such as PIN entry, storage or devices.
 * The PIN switches are kept in step with ChatService: their listeners are detached in onPause and
 * reattached after onResume sets their state, and programmatic changes detach the listener first
 * so they never start the PIN flow. The history loader's LiveData drives the bulk-download
 * controls, and dismissAll closes the dialogs this fragment tracks when it is destroyed.
 */
package dorreren.me;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import toasty.Toasty;

import dorreren.me.fcm.MyFirebaseMessagingService;
import dorreren.me.files.VideoQualityDialog;
import dorreren.me.historyLoader.HistoryLoader;
import dorreren.me.historyLoader.HistoryLoaderState;

/**
 * Acts as the shared check-change and click listener for its controls, so both callbacks branch on
 * the view id.
 */
public class SettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    @BindView(R.id.setPinSwitch)
    SwitchCompat setPinSwitch;
    @BindView(R.id.setPinDestroySwitch)
    SwitchCompat setPinDestroySwitch;
    @BindView(R.id.msgSoundNotif)
    SwitchCompat soundNotif;
    @BindView(R.id.msgVibroNotif)
    SwitchCompat vibroNotif;
    @BindView(R.id.saveAllPhotos)
    SwitchCompat saveAllPhotos;
    @BindView(R.id.imageCompression)
    SwitchCompat imageCompression;
    @BindView(R.id.nickname)
    TextView nickname;
    @BindView(R.id.checkForUpdates)
    SwitchCompat checkForUpdates;
    @BindView(R.id.autoLoadImages)
    SwitchCompat autoLoadImages;
    @BindView(R.id.disablePreview)
    SwitchCompat disablePreview;
    @BindView(R.id.autoLoadInternetImages)
    SwitchCompat autoLoadInternetImages;
    @BindView(R.id.photoRes)
    TextView photoRes;
    @BindView(R.id.useGallerySwitch)
    SwitchCompat useGallerySwitch;
    @BindView(R.id.animations)
    SwitchCompat animations;
    @BindView(R.id.login)
    TextView login;
    @BindView(R.id.pinTimeOutValue)
    TextView pinTimeOutValue;
    @BindView(R.id.videoQuality)
    TextView videoQuality;
    @BindView(R.id.protocolA)
    RadioButton protocolA;
    @BindView(R.id.protocolB)
    RadioButton protocolB;
    @BindView(R.id.configureNotification)
    TextView configureNotification;
    /**
     * Index into timeouts and timeoutStrings currently chosen in the PIN time-out dialog; set when
     * the dialog opens, updated by the picker and read by the Save button.
     */
    private int newVal;
    private RenameDialog renameDialog;
    /**
     * Parallel arrays parsed from R.array.pinTimeOuts in onCreateView: timeoutStrings[i] is the
     * label shown for the stored value timeouts[i].
     */
    private String[] timeoutStrings;
    private int[] timeouts;
    private SharedPreferences pref;
    /**
     * Counts taps on the version label and is reset to zero on every fifth tap.
     */
    private int clickCounter = 0;
    @BindView(R.id.setPin)
    View setPin;
    @BindView(R.id.version)
    TextView version;
    @BindView(R.id.setPinDestroy)
    View setPinDestroy;
    @BindView(R.id.backup)
    TextView backup;

    @BindView(R.id.loadPhotoLabel)
    TextView loadPhotoLabel;
    @BindView(R.id.startLoadingAllPhotos)
    View startLoadingAllPhotos;
    @BindView(R.id.loadPhotoCancel)
    View loadPhotoCancel;
    @BindView(R.id.loadPhotoStart)
    View loadPhotoStart;
    @BindView(R.id.loadPhotoProgress)
    View loadPhotoProgress;
    @BindView(R.id.loadWithMedia)
    SwitchCompat loadWithMedia;
    private AlertDialog pinIntervalDialog;
    @BindView(R.id.changePass)
    TextView changePass;
    /**
     * Set when OK is pressed in the password dialog, so its dismiss listener can tell a confirmed
     * removal from a cancel and restore the switch only in the cancel case.
     */
    private boolean okPressed;
    private Dialog askPwdDialog;
    @BindView(R.id.devices)
    TextView devices;
    @BindView(R.id.logout)
    TextView logout;
    @BindView(R.id.lang)
    TextView lang;
    @BindView(R.id.logoutAndRemove)
    TextView logoutAndRemove;
    @BindView(R.id.stickerSettings)
    TextView stickerSettings;
    @BindView(R.id.writeLogs3)
    SwitchCompat ffffuuu;
    @BindView(R.id.videoCompression)
    SwitchCompat videoCompression;
    @BindView(R.id.videoQualityBtn)
    View videoQualityBtn;
    @BindView(R.id.storage)
    ViewGroup storage;
    @BindView(R.id.pinDestrTextGroup)
    ViewGroup pinDestrTextGroup;
    @BindView(R.id.setTimeOut)
    ViewGroup setTimeOut;
    @BindView(R.id.changeNickname)
    ViewGroup changeNickname;
    @BindView(R.id.setPhotoResolution)
    View setPhotoResolution;
    @BindView(R.id.msgPushNotif)
    SwitchCompat pushNotif;
    @BindView(R.id.darkMode)
    View darkMode;
    @BindView(R.id.sendReport)
    TextView sendReport;
    private Dialog logsDialog;
    private Dialog langDlg;
    private AlertDialog darkModeDialog;
    @BindView(R.id.notifSettingsNew)
    ViewGroup notifSettingsNew;
    @BindView(R.id.notifSettingsOld)
    ViewGroup notifSettingsOld;

    /**
     * Used to post work after the current message, such as reattaching the PIN switch listeners in
     * onResume and showing the keyboard for the password dialog.
     */
    private Handler handler = Application.getHandler();

    /**
     * Linear search for the index whose time-out value equals val; returns the first match, or -1
     * when no entry matches.
     */
    private int getTimeOutIndexByValue(int val) {
        int i;
        for (i = 0; i < timeouts.length; i++) {
            if (timeouts[i] == val) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Each pinTimeOuts entry has the form label;value, so an entry such as "Label;30" yields
        // label "Label" at index i and value 30 at the same index; Integer.parseInt throws if the
        // second part is not a number.
        String[] freshTimeoutStrings = getResources().getStringArray(R.array.pinTimeOuts);
        timeoutStrings = new String[freshTimeoutStrings.length];
        timeouts = new int[freshTimeoutStrings.length];

        int i = 0;
        for (String timeOut : freshTimeoutStrings) {
            String[] _timeOut = timeOut.split(";");
            int val = Integer.parseInt(_timeOut[1]);
            timeoutStrings[i] = _timeOut[0];
            timeouts[i] = val;
            i++;
        }

        // Registers this fragment with the hosting activity and sets the title bar; the cast means
        // the fragment must be attached to a MainActivity.
        MainActivity main = (MainActivity) getActivity();
        main.setFragment(this);
        main.setCurrenAppScreen(AppScreen.SETTINGS);
        main.setSubTitle(null);
        main.setTitle(getString(R.string.settings));


        pref = AppSettings.getInstance().getSharedPreferences();
        View root = inflater.inflate(R.layout.frg_settings, container, false);
        // Binds the @BindView fields to the inflated layout; every view access below depends on
        // this having run.
        unbinder = ButterKnife.bind(this, root);

        // Time-out and destruction-PIN controls are only usable while a PIN exists.
        boolean hasPin = ChatService.getInstance().hasPin();
        setTimeOutUIstate(hasPin);

        // Protocol A is checked when the key is unset; listeners are attached only after the
        // initial check, so restoring the state writes nothing back.
        if (pref.getBoolean(ChatService.CFG_USE_PROTOCOL_A, true)) {
            protocolA.setChecked(true);
        } else {
            protocolB.setChecked(true);
        }
        protocolA.setOnCheckedChangeListener(this);
        protocolB.setOnCheckedChangeListener(this);

        boolean compressVideoEnabled = pref.getBoolean(ChatService.CFG_VIDEO_COMPRESSION, true);
        videoCompression.setChecked(compressVideoEnabled);

        // The label joins the quality name and height, e.g. quality 2 with size 720 shows the
        // medium-quality text followed by " ● 720p"; the defaults are quality 0 and 1080.
        int vSize = pref.getInt(ChatService.CFG_VIDEO_SIZE, 1080);
        videoQuality.setText(getString(getQualityString(pref.getInt(ChatService.CFG_VIDEO_QUALITY, 0))) + " ● " + vSize + "p");
        videoQualityBtn.setEnabled(compressVideoEnabled);
        videoQualityBtn.setOnClickListener(this);
        // Switch states are set here before their listeners are attached further down, so loading
        // them does not fire onCheckedChanged and rewrite the same preferences.
        disablePreview.setChecked(pref.getBoolean(ChatService.CFG_HIDE_PREVIEW, false));
        animations.setChecked(pref.getBoolean(ChatService.CFG_ANIMATION, true));
        soundNotif.setChecked(pref.getBoolean(ChatService.CFG_NOTIF_SOUND, true));
        vibroNotif.setChecked(pref.getBoolean(ChatService.CFG_NOTIF_VIBRO, false));
        pushNotif.setChecked(pref.getBoolean(ChatService.CFG_NOTIF_PUSH, true));
        useGallerySwitch.setChecked(pref.getBoolean(ChatService.CFG_ENCR_FILES, true));
        autoLoadImages.setChecked(pref.getBoolean(ChatService.CFG_IMAGE_AUTOLOAD, true));
        loadWithMedia.setChecked(pref.getBoolean(ChatService.CFG_LOAD_IMAGES_WITH_HISTORY, false));
        imageCompression.setChecked(pref.getBoolean(ChatService.CFG_PHOTO_COMPRESSION, true));
        autoLoadInternetImages.setChecked(pref.getBoolean(ChatService.CFG_IMAGE_INTERNET_AUTOLOAD, true));
        saveAllPhotos.setChecked(pref.getBoolean(ChatService.CFG_SHOW_ALL_PHOTOS, true));
        ffffuuu.setChecked(AppSettings.getInstance().areLogsEnabled());
        checkForUpdates.setChecked(AppSettings.getInstance().checkForUpdates());
        checkForUpdates.setOnCheckedChangeListener(this);
        ffffuuu.setOnCheckedChangeListener(this);

        backup.setOnClickListener(this);

        videoCompression.setOnCheckedChangeListener(this);
        soundNotif.setOnCheckedChangeListener(this);
        disablePreview.setOnCheckedChangeListener(this);
        vibroNotif.setOnCheckedChangeListener(this);
        animations.setOnCheckedChangeListener(this);
        darkMode.setOnClickListener(this);
        imageCompression.setOnCheckedChangeListener(this);
        startLoadingAllPhotos.setOnClickListener(this);
        pushNotif.setOnCheckedChangeListener(this);
        autoLoadImages.setOnCheckedChangeListener(this);
        loadWithMedia.setOnCheckedChangeListener(this);
        saveAllPhotos.setOnCheckedChangeListener(this);
        autoLoadInternetImages.setOnCheckedChangeListener(this);
        useGallerySwitch.setOnCheckedChangeListener(this);
        setPhotoResolution.setOnClickListener(this);
        storage.setOnClickListener(this);
        // The stored resolution is an index into R.array.photoRes, the same array the resolution
        // dialog offers.
        photoRes.setText(getResources().getTextArray(R.array.photoRes)[pref.getInt(ChatService.CFG_PHOTO_RESOLUTION, 0)]);
        // Shows the label whose parsed value equals the stored time-out, defaulting to 0.
        pinTimeOutValue.setText(timeoutStrings[getTimeOutIndexByValue(pref.getInt(AppSettings.CFG_PIN_TIMEOUT, 0))]);
        login.setText(pref.getString(ChatService.CFG_LOGIN, "Unknown name"));

        // An unset or empty nickname shows the create-nickname prompt instead of a blank label.
        String nick = pref.getString(ChatService.CFG_NICKNAME, "");
        if (nick.isEmpty()) {
            nickname.setText(R.string.createNickname);
        } else {
            nickname.setText(nick);
        }
        setPin.setOnClickListener(this);
        setPinDestroy.setOnClickListener(this);
        logout.setOnClickListener(this);
        logoutAndRemove.setOnClickListener(this);
        devices.setOnClickListener(this);
        changePass.setOnClickListener(this);
        changeNickname.setOnClickListener(this);
        sendReport.setOnClickListener(this);
        stickerSettings.setOnClickListener(this);
        setTimeOut.setOnClickListener(this);
        lang.setOnClickListener(this);
        version.setText(getString(R.string.version, "2.6.0-release"));
        // Five taps on the version toggle the debug section
        version.setOnClickListener(v -> {
            // Taps 5, 10, 15 and so on each flip the debug flag; the taps in between only count.
            clickCounter++;
            if (clickCounter == 5) {
                clickCounter = 0;
                // The current flag is read once; the toast reports the new state, and both
                // MainActivity and AppSettings receive its negation.
                boolean debugVisible = AppSettings.getInstance().debugVisible();
                if (AppSettings.getInstance().debugVisible()) {
                    Toasty.info(requireActivity(), R.string.debug_disabled).show();
                } else {
                    Toasty.info(requireActivity(), R.string.debug_enabled).show();
                }
                ((MainActivity) requireActivity()).setDebugVisible(!debugVisible);
                AppSettings.getInstance().setDebugVisible(!debugVisible);
            }
        });

        // WORKING and WAITING both count as loading; the observers are bound to the view
        // lifecycle, so they stop once the view is destroyed and never touch unbound views.
        service.getHistoryLoader().getStateLiveData().observe(getViewLifecycleOwner(), value -> setHistoryLoading(value == HistoryLoaderState.WORKING || value == HistoryLoaderState.WAITING));

        // The label under the download controls shows whatever name the loader's chat-state
        // LiveData emits.
        service.getHistoryLoader().getChatState().observe(getViewLifecycleOwner(), name -> loadPhotoLabel.setText(name));
        // Notification channels exist from Android O, so the per-channel settings entry is shown
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifSettingsNew.setVisibility(View.VISIBLE);
            configureNotification.setOnClickListener(v -> {
                try {
                    // Creating the channel first ensures the system page has a channel to open;
                    // any exception, such as no activity handling the intent, shows an error toast
                    // instead of crashing.
                    MyFirebaseMessagingService.createChanelIfNeeded();
                    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, MyFirebaseMessagingService.CHANNEL_ID);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
                    startActivity(intent);
                    ChatService.setIgnoreLock(true);
                } catch (Exception e) {
                    Toasty.error(requireActivity(), R.string.wtf_error).show();
                }
            });
        } else {
            notifSettingsNew.setVisibility(View.GONE);
        }
        return root;
    }

    /**
     * Enables or disables the time-out row, the destruction-PIN switch and its text group
     * together, since all of them depend on a PIN being set.
     */
    private void setTimeOutUIstate(boolean hasPin) {
        Utils.setViewState(hasPin, setTimeOut);
        setPinDestroySwitch.setEnabled(hasPin);
        Utils.setViewState(hasPin, pinDestrTextGroup);
    }


    /**
     * Updates the label in the same format as onCreateView and stores quality and size together
     * with a synchronous commit().
     */
    public void onSetVideoQuality(int quality, int size) {
        videoQuality.setText(getString(getQualityString(quality)) + " ● " + size + "p");
        pref.edit()
            .putInt(ChatService.CFG_VIDEO_QUALITY, quality)
            .putInt(ChatService.CFG_VIDEO_SIZE, size)
            .commit();
        log.d("Video compression changed: %d size: %d", quality, size);
    }

    /**
     * destruct selects the destruction-PIN switch and row, otherwise the main PIN ones, which also
     * toggle the time-out UI. Returns early while the views are unbound. The listener is removed
     * around setChecked so the change does not open the PIN screen or the password dialog.
     */
    public void setPinSwitchState(boolean destruct, boolean enabled) {
        SwitchCompat _switch = destruct ? setPinDestroySwitch : setPinSwitch;
        View view = destruct ? setPinDestroy : setPin;
        if (_switch == null) {
            return;
        }
        if (!destruct) setTimeOutUIstate(enabled);
        view.setEnabled(enabled);
        _switch.setOnCheckedChangeListener(null);
        _switch.setChecked(enabled);
        _switch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts into options-menu callbacks so onCreateOptionsMenu can clear the activity's items
        // while this screen shows.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    /**
     * Asks for the account password before removing the PIN (CHANGE_PIN) or the destruction PIN
     * (CHANGE_DESTROY_PIN); okPressed starts false for each new dialog.
     */
    private void showDialog(PinMode mode, MainActivity activity) {
        okPressed = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.pinEnterPassword);
        builder.setMessage(R.string.pinRemove);

        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_ask_pwd_for_pin, null);
        EditText input = layout.findViewById(R.id.pwd);
        Button okBtn = layout.findViewById(R.id.ok);
        Button cancelBtn = layout.findViewById(R.id.cancel);
        View waiting = layout.findViewById(R.id.waiting);

        builder.setView(layout);

        // Restore the switch if the dialog was closed without confirming
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a dialog closed without OK restores the switch; the listener is removed
                // around setChecked so the restore does not re-enter onCheckedChanged and reopen
                // this dialog.
                if (!okPressed) {
                    if (mode == PinMode.CHANGE_DESTROY_PIN) {
                        // The null checks cover a dismiss that arrives after the views were
                        // unbound.
                        if (setPinDestroy != null) {
                            setPinDestroy.setEnabled(true);
                            setPinDestroySwitch.setOnCheckedChangeListener(null);
                            setPinDestroySwitch.setChecked(true);
                            setPinDestroySwitch.setOnCheckedChangeListener(SettingsFragment.this);
                        }
                    } else if (mode == PinMode.CHANGE_PIN) {
                        if (setPin != null) {
                            setPin.setEnabled(true);
                            setPinSwitch.setOnCheckedChangeListener(null);
                            setPinSwitch.setChecked(true);
                            setPinSwitch.setOnCheckedChangeListener(SettingsFragment.this);
                            setTimeOutUIstate(true);
                        }
                    }
                }
            }
        });
        // Posted so the keyboard request runs after this method has built and shown the dialog.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(2, 0);
            }
        });
        askPwdDialog = builder.create();
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs and buttons are disabled and the waiting view shown, so the request
                // cannot be sent twice while the worker runs.
                okBtn.setEnabled(false);
                cancelBtn.setEnabled(false);
                input.setEnabled(false);
                okPressed = true;
                waiting.setVisibility(View.VISIBLE);
                hideKeyboard(input);
                Application.getWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The passkey is derived from the login and the typed password on the
                        // worker thread; if the dialog was closed meanwhile, for example by
                        // dismissAll, nothing is deleted.
                        String pwd = Utils.calcPasskey(ChatService.getInstance().getLogin(), input.getText().toString());
                        if (!askPwdDialog.isShowing()) {
                            return;
                        }
                        if (mode == PinMode.CHANGE_PIN) {
                            ChatService.getInstance().deletePin(pwd);
                        } else if (mode == PinMode.CHANGE_DESTROY_PIN) {
                            ChatService.getInstance().deleteDestructionPin(pwd);
                        }
                        // okPressed is already true here, so the dismiss listener leaves the
                        // switch off.
                        askPwdDialog.dismiss();
                    }
                });
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() also fires the dismiss listener, which restores the switch because
                // okPressed is still false; the keyboard is hidden in a later post once focus has
                // settled.
                askPwdDialog.cancel();
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        View v = activity.getCurrentFocus();
                        hideKeyboard(v);
                    }
                });
            }
        });
        askPwdDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean b) {
        // One editor per call; it is committed at the end even by branches that put nothing into
        // it.
        SharedPreferences.Editor editor = pref.edit();

        // main is null when the fragment is detached; only the PIN branches check it.
        MainActivity main = (MainActivity) getActivity();
        switch (button.getId()) {
            case R.id.writeLogs3:
                AppSettings.getInstance().enableLogs(b);
                log.enableFileLogging(b);
                log.enableLogCatLogging(b);
                break;
            case R.id.checkForUpdates:
                AppSettings.getInstance().setCheckForUpdates(b);
                break;
            case R.id.disablePreview:
                editor.putBoolean(ChatService.CFG_HIDE_PREVIEW, b);
                // FLAG_SECURE hides the window content from screenshots and the recent-apps
                // preview; it is applied to the current window at once, not only on the next
                // start.
                if (b) {
                    requireActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                log.d("Hide app preview: %b", b);
                break;
            case R.id.loadWithMedia:
                editor.putBoolean(ChatService.CFG_LOAD_IMAGES_WITH_HISTORY, b);
                break;
            case R.id.videoCompression:
                editor.putBoolean(ChatService.CFG_VIDEO_COMPRESSION, b);
                // The quality button only matters while compression is on, so it follows this
                // switch.
                videoQualityBtn.setEnabled(b);
                break;
            case R.id.setPinSwitch:
                // Turning on enables the row and time-out UI and opens the PIN screen in
                // CHANGE_PIN mode; turning off disables them at once and asks for the password,
                // and that dialog restores them if not confirmed.
                if (main != null) {
                    setPin.setEnabled(b);
                    setTimeOutUIstate(b);
                    if (b) {
                        ((MainActivity) getActivity()).getPincodeFragment().setMode(PinMode.CHANGE_PIN);
                        main.switchScreen(AppScreen.PINCODE);
                    } else {
                        showDialog(PinMode.CHANGE_PIN, main);
                    }
                }
                break;
            case R.id.setPinDestroySwitch:
                // Same flow for the destruction PIN, without the time-out UI.
                if (main != null) {
                    setPinDestroy.setEnabled(b);
                    if (b) {
                        ((MainActivity) getActivity()).getPincodeFragment().setMode(PinMode.CHANGE_DESTROY_PIN);
                        main.switchScreen(AppScreen.PINCODE);
                    } else {
                        showDialog(PinMode.CHANGE_DESTROY_PIN, main);
                    }
                }
                break;
            case R.id.msgSoundNotif:
                editor.putBoolean(ChatService.CFG_NOTIF_SOUND, b);
                break;
            case R.id.msgVibroNotif:
                editor.putBoolean(ChatService.CFG_NOTIF_VIBRO, b);
                break;
            case R.id.msgPushNotif:
                editor.putBoolean(ChatService.CFG_NOTIF_PUSH, b);
                break;
            case R.id.imageCompression:
                editor.putBoolean(ChatService.CFG_PHOTO_COMPRESSION, b);
                break;
            case R.id.saveAllPhotos:
                editor.putBoolean(ChatService.CFG_SHOW_ALL_PHOTOS, b);
                break;
            case R.id.autoLoadImages:
                editor.putBoolean(ChatService.CFG_IMAGE_AUTOLOAD, b);
                break;
            case R.id.autoLoadInternetImages:
                editor.putBoolean(ChatService.CFG_IMAGE_INTERNET_AUTOLOAD, b);
                break;
            case R.id.useGallerySwitch:
                log.d("Use file encryption changed to: %b", b);
                editor.putBoolean(ChatService.CFG_ENCR_FILES, b);
                break;
            case R.id.animations:
                editor.putBoolean(ChatService.CFG_ANIMATION, b);
                break;
            // When the selection moves, both radio buttons fire, one with false; only the newly
            // checked one writes, so the key ends true for A and false for B.
            case R.id.protocolA:
                if (b) {
                    editor.putBoolean(ChatService.CFG_USE_PROTOCOL_A, true);
                    log.d("Protocol changed to HTTP");
                }
                break;
            case R.id.protocolB:
                if (b) {
                    editor.putBoolean(ChatService.CFG_USE_PROTOCOL_A, false);
                    log.d("Protocol changed to HTTPS");
                }
                break;
        }
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * While loading, the start control is replaced by cancel and progress, and the with-media
     * switch is locked so the option passed to downloadAll cannot change mid-run.
     */
    private void setHistoryLoading(boolean loading) {
        if (loading) {
            loadWithMedia.setEnabled(false);
            loadPhotoCancel.setVisibility(View.VISIBLE);
            loadPhotoProgress.setVisibility(View.VISIBLE);
            loadPhotoStart.setVisibility(View.GONE);
        } else {
            loadWithMedia.setEnabled(true);
            loadPhotoCancel.setVisibility(View.GONE);
            loadPhotoProgress.setVisibility(View.GONE);
            loadPhotoStart.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        MainActivity main = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.sendReport:
                // Dialog fragments here are shown with their class simple name as the tag, which
                // dismissAll uses to find and close them.
                new SendLogsDialog().show(getParentFragmentManager(), SendLogsDialog.class.getSimpleName());
                break;
            case R.id.storage:
                main.switchScreen(AppScreen.STORAGE);
                break;
            case R.id.videoQualityBtn:
                // The dialog receives the current quality and size as arguments, with the same
                // defaults as onCreateView.
                Bundle bundle = new Bundle();
                bundle.putInt("quality", pref.getInt(ChatService.CFG_VIDEO_QUALITY, 0));
                bundle.putInt("size", pref.getInt(ChatService.CFG_VIDEO_SIZE, 1080));
                DialogFragment fragment = new VideoQualityDialog();
                fragment.setArguments(bundle);
                fragment.show(getParentFragmentManager(), VideoQualityDialog.class.getSimpleName());
                break;
            case R.id.startLoadingAllPhotos:
                // The same button toggles: a running loader is stopped; otherwise loading starts
                // only when the service is online and ready, using the saved with-media choice.
                HistoryLoader historyLoader = service.getHistoryLoader();
                if (historyLoader.isRunning()) {
                    historyLoader.stopLoading();
                    return;
                }
                if (!service.isOnline()) {
                    Toasty.error(requireActivity(), R.string.no_server_connection).show();
                    return;
                }
                if (!service.isReadyToLoadAllHistory()) {
                    Toasty.warning(requireActivity(), R.string.try_again_later).show();
                    return;
                }
                historyLoader.downloadAll(pref.getBoolean(ChatService.CFG_LOAD_IMAGES_WITH_HISTORY, false));
                break;
            case R.id.backup:
                new BackupDialog().show(getParentFragmentManager(), BackupDialog.class.getSimpleName());
                break;
            case R.id.devices:
                main.switchScreen(AppScreen.DEVICES);
                break;
            case R.id.logout:
                service.performLogout(true, null);
                break;
            case R.id.stickerSettings:
                main.switchScreen(AppScreen.STICKER_SETTINGS);
                break;
            case R.id.logoutAndRemove:
                new LogoutAndWipeDialog().show(getParentFragmentManager(), LogoutAndWipeDialog.class.getSimpleName());
                break;
            case R.id.setPinDestroy:
                ((MainActivity) getActivity()).getPincodeFragment().setMode(PinMode.CHANGE_DESTROY_PIN);
                main.switchScreen(AppScreen.PINCODE);
                break;
            case R.id.setPin:
                ((MainActivity) getActivity()).getPincodeFragment().setMode(PinMode.CHANGE_PIN);
                main.switchScreen(AppScreen.PINCODE);
                break;
            case R.id.changePass:
                new ChangePasswordDialog().show(getParentFragmentManager(), ChangePasswordDialog.class.getSimpleName());
                break;
            case R.id.lang:
                showLangDlg();
                break;
            case R.id.changeNickname:
                // The RenameDialog instance is reused across taps and kept for dismissAll; the
                // callback updates the label and sends the new name to the service.
                if (renameDialog == null) {
                    renameDialog = new RenameDialog();
                }
                renameDialog.show(
                    getFragmentManager(),
                    "",
                    pref.getString(ChatService.CFG_NICKNAME, ""),
                    new DialogListener() {

                        @Override
                        public void onNameChanged(String name) {
                            setNickname(name);
                            service.setNickname(name);
                        }
                    });
                break;
            case R.id.setTimeOut:
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                View view = getLayoutInflater().inflate(R.layout.dialog_pin_timeout, null);
                builder.setTitle(R.string.pinTimeOutTitle);
                builder.setView(view);
                // Picker positions run from 0 to timeouts.length - 1, e.g. four entries give 0 to
                // 3, and the formatter shows timeoutStrings[position] instead of the number.
                NumberPicker picker = view.findViewById(R.id.dialog_number_picker);
                picker.setMaxValue(timeouts.length - 1);
                picker.setMinValue(0);
                picker.setFormatter(new NumberPicker.Formatter() {

                    @Override
                    public String format(int value) {
                        return timeoutStrings[value];
                    }
                });
                // The wheel starts at the stored value's index; newVal then tracks the wheel and
                // is read on Save.
                newVal = getTimeOutIndexByValue(pref.getInt(AppSettings.CFG_PIN_TIMEOUT, 0));

                picker.setValue(newVal);
                // Without wrapping, scrolling past the last entry does not jump back to the first.
                picker.setWrapSelectorWheel(false);
                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int val) {
                        newVal = val;
                    }
                });

                builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Stores the time-out value rather than the picker index, in preferences
                        // and in ChatService, then shows its label.
                        pref.edit().putInt(AppSettings.CFG_PIN_TIMEOUT, timeouts[newVal]).commit();
                        ChatService.getInstance().setPinTimeOut(timeouts[newVal]);
                        pinTimeOutValue.setText(timeoutStrings[newVal]);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                // Kept in a field so dismissAll can close it.
                pinIntervalDialog = builder.create();
                pinIntervalDialog.show();
                break;
            case R.id.setPhotoResolution:
                AlertDialog.Builder resolutionBuilder = new AlertDialog.Builder(getActivity());

                resolutionBuilder.setItems(R.array.photoRes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is stored directly as the index, matching how
                        // onCreateView reads it back.
                        pref.edit().putInt(ChatService.CFG_PHOTO_RESOLUTION, which).commit();
                        photoRes.setText(getResources().getTextArray(R.array.photoRes)[which]);
                    }
                })
                    .setTitle(getString(R.string.change_resolution))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                break;
            case R.id.darkMode:
                new ThemeDialog().show(getParentFragmentManager(), ThemeDialog.class.getSimpleName());
                break;
        }
    }

    /**
     * Entries of R.array.langs are name;code pairs, and the escaped semicolon splits the same way
     * as a plain one. The list starts with nothing checked (-1), and choosing an item switches the
     * app language to codes[which] and closes the dialog.
     */
    private void showLangDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setNegativeButton(R.string.cancel, null);
        String[] strings =  getResources().getStringArray(R.array.langs);
        String[] names = new String[strings.length];
        String[] codes = new String[strings.length];

        for (int i = 0; i < strings.length; i++) {

            String[] s = strings[i].split("\\;");
            names[i] = s[0];
            codes[i] = s[1];
        }

        builder.setTitle(getString(R.string.lang))
            .setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Application.getContext().switchLang(codes[which]);
                    dialog.dismiss();
                }
            });
        langDlg = builder.create();
        langDlg.show();
    }


    public void setNickname(String nickname) {
        // The label may be unbound when this is called, so the update is skipped then; null or
        // empty text shows the create-nickname prompt.
        if (this.nickname != null) this.nickname.setText((nickname == null) || nickname.isEmpty() ? getString(R.string.createNickname) : nickname);
    }

    public void setOnline(boolean online) {
    }

    @Override
    protected void dismissAll() {
        // Closes the dialogs held in fields, then looks up the dialog fragments by the class-name
        // tags they were shown with; the manager is null once the fragment is detached.
        super.dismissAll();
        if (darkModeDialog != null) {
            darkModeDialog.dismiss();
        }
        if (langDlg != null) {
            langDlg.dismiss();
        }
        if (renameDialog != null) {
            renameDialog.dismiss();
        }
        if (pinIntervalDialog != null) {
            pinIntervalDialog.dismiss();
        }
        if (logsDialog != null) {
            logsDialog.dismiss();
        }
        if (askPwdDialog != null) {
            askPwdDialog.dismiss();
        }
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            ChangePasswordDialog dialog = (ChangePasswordDialog) manager.findFragmentByTag(ChangePasswordDialog.class.getSimpleName());
            if (dialog != null) {
                dialog.dismiss();
            }
            VideoQualityDialog qualityDialog = (VideoQualityDialog) manager.findFragmentByTag(VideoQualityDialog.class.getSimpleName());
            if (qualityDialog != null) {
                qualityDialog.dismiss();
            }
            BackupDialog backupDialog = (BackupDialog) manager.findFragmentByTag(BackupDialog.class.getSimpleName());
            if (backupDialog != null) {
                backupDialog.dismiss();
            }
            ThemeDialog themeDialog = (ThemeDialog) manager.findFragmentByTag(ThemeDialog.class.getSimpleName());
            if (themeDialog != null) {
                themeDialog.dismiss();
            }
            SendLogsDialog sendLogsDialog = (SendLogsDialog) manager.findFragmentByTag(SendLogsDialog.class.getSimpleName());
            if (sendLogsDialog != null) {
                sendLogsDialog.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super so the tracked dialogs do not outlive the fragment.
        dismissAll();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a ChatService instance the screen is popped and nothing else runs.
        ChatService service = ChatService.getInstance();
        if (service == null) {
            getFragmentManager().popBackStack();
            return;
        }
        ((MainActivity) getActivity()).setCurrenAppScreen(AppScreen.SETTINGS);
        // Switch states are synced from the service while their listeners are absent (removed in
        // onPause, never added by onCreateView), so the sync cannot start the PIN screen or
        // password dialog.
        setPinDestroySwitch.setChecked(service.hasPinDestroy());
        setPinSwitch.setChecked(service.hasPin());
        setPin.setEnabled(service.hasPin());
        setPinDestroy.setEnabled(service.hasPinDestroy());
        startService();
        // Listeners are reattached in a posted runnable, after the state sync above has fully run.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // The views may be unbound by the time the post runs.
                if (setPinDestroySwitch != null) {
                    setPinDestroySwitch.setOnCheckedChangeListener(SettingsFragment.this);
                    setPinSwitch.setOnCheckedChangeListener(SettingsFragment.this);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detached here so state changes while paused, and the next onResume sync, do not fire the
        // PIN flow.
        setPinDestroySwitch.setOnCheckedChangeListener(null);
        setPinSwitch.setOnCheckedChangeListener(null);

    }

    @Override
    public void onStop() {
        super.onStop();
        // The cast picks the SettingsFragment overload of registerFragment, which is passed null
        // on stop.
        ChatService.registerFragment((SettingsFragment) null);
    }

    /**
     * Maps 0 to very high, 1 to high, 2 to medium and 3 to low; any other value, negative or above
     * 3, maps to very low.
     */
    private int getQualityString(int quality) {
        int strId;
        switch (quality) {
            case 0:
                strId = R.string.quality_very_high;
                break;
            case 1:
                strId = R.string.quality_high;
                break;
            case 2:
                strId = R.string.quality_medium;
                break;
            case 3:
                strId = R.string.quality_low;
                break;
            default:
                strId = R.string.quality_very_low;
                break;
        }
        return strId;
    }
}
