/*
 * A four-digit PIN keypad screen with three modes: ENTER submits the PIN to ChatService, while
 * CHANGE_PIN and CHANGE_DESTROY_PIN ask for the account password and then set a new PIN or
 * destruction PIN. Digit clicks store into pin at slot pinCounter and advance the counter. At the
 * fourth digit, incPinCounter joins the digits into pinString and posts a task that submits it or
 * opens the password dialog. Outcomes come back through setError, pinRequestHandled, setOnline and
 * clearPinEnteredFlag, which all read the shared pinCounter, pinString, pinEntered and mode.
 * setMode must run before the view is created, because onCreateView, onResume and
 * onSaveInstanceState switch on or dereference mode, which throws while it is null.
 */
package dorreren.me;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

public class PincodeFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.imageLogo)
    ImageView imageLogo;
    /**
     * When true, an ENTER submission calls signIn and stores the last PIN instead of authorizing
     * or validating; it survives recreation under "signFlag".
     */
    public boolean signInFlag = false;
    @BindView(R.id.pinTopBlock)
    View pinTopBlock;
    @BindView(R.id.pin0)
    View pin0;
    @BindView(R.id.pin1)
    View pin1;
    @BindView(R.id.pin2)
    View pin2;
    @BindView(R.id.pin3)
    View pin3;
    @BindView(R.id.pin4)
    View pin4;
    @BindView(R.id.pin5)
    View pin5;
    @BindView(R.id.pin6)
    View pin6;
    @BindView(R.id.pin7)
    View pin7;
    @BindView(R.id.pin8)
    View pin8;
    @BindView(R.id.pin9)
    View pin9;
    @BindView(R.id.pinLogout)
    View pinLogout;
    @BindView(R.id.pinClear)
    View pinClear;
    @BindView(R.id.digit0)
    ImageView digit0;
    @BindView(R.id.digit1)
    ImageView digit1;
    @BindView(R.id.digit2)
    ImageView digit2;
    @BindView(R.id.digit3)
    ImageView digit3;
    @BindView(R.id.pinError)
    ViewGroup pinError;
    @BindView(R.id.pinCounts)
    TextView pinCounts;
    @BindView(R.id.errorTitle)
    TextView errorTitle;
    @BindView(R.id.pinPanel)
    ViewGroup pinPanel;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.fakeAb)
    ViewGroup fakeAb;
    @BindView(R.id.back_button)
    AppCompatImageButton backButton;
    @BindView(R.id.connectingProgress)
    ProgressBar connectingProgress;

    /**
     * Digits typed so far; only the first pinCounter entries are current, and later slots keep
     * stale digits until overwritten.
     */
    private int[] pin = new int[4];
    /**
     * Number of digits entered, from 0 to 4; reaching 4 triggers the submission in incPinCounter.
     */
    private int pinCounter = 0;
    /**
     * Shared application handler on which waitingRunnable is posted and removed.
     */
    private Handler handler = Application.getHandler();

    private PinMode mode;
    /**
     * The four digits as text, built only when the fourth is entered and emptied by clearPin;
     * ENTER-mode setError and setOnline ignore events while it is empty.
     */
    private String pinString = "";
    /**
     * Password dialog for the change modes; setMode dismisses it when the mode changes, and the OK
     * worker task drops its result once it is no longer showing.
     */
    private AlertDialog askPwdDlg;
    /**
     * True from a submission until its outcome; in ENTER mode setError only reacts while it is
     * set, and onResume resets the keypad when it finds it set.
     */
    private boolean pinEntered;
    /**
     * Plural forms for the remaining-attempts text, picked by Utils.getNumEnding in setError.
     */
    private String attemptsString[];

    /**
     * Shows the "connecting, please wait" status with the spinner; the errorTitle check skips it
     * once unbind has nulled the views.
     */
    private Runnable waitingRunnable = new Runnable() {
        @Override
        public void run() {
            if (errorTitle != null) {
                errorTitle.setText(R.string.pinConnecting);
                pinCounts.setText(R.string.pinPleaeWAit);
                pinError.setVisibility(View.VISIBLE);
                connectingProgress.setVisibility(View.VISIBLE);
                pinError.invalidate();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        MainActivity activity = (MainActivity) getActivity();
        activity.dismissAll();
        // Registers this fragment with the activity after dismissing whatever dialogs it tracks.
        activity.setFragment(this);

        View view = inflater.inflate(R.layout.frg_pincode, container, false);
        unbinder = ButterKnife.bind(this, view);
        pin0.setOnClickListener(this);
        pin1.setOnClickListener(this);
        pin2.setOnClickListener(this);
        pin3.setOnClickListener(this);
        pin4.setOnClickListener(this);
        pin5.setOnClickListener(this);
        pin6.setOnClickListener(this);
        pin7.setOnClickListener(this);
        pin8.setOnClickListener(this);
        pin9.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backButton.setImageDrawable(ChatService.getContactListAdapter().getBackButtonIcon());
        pinLogout.setOnClickListener(this);
        pinClear.setOnClickListener(this);
        attemptsString = getResources().getStringArray(R.array.pinAttempts);
        // Only restores when pinCounter was saved; mode is rebuilt from its enum name. For
        // example, counter 2 with pin {5,1,0,0} selects two indicators. pinString is not saved, so
        // a partial PIN is restored only as digits in the array.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("pinCounter")) {
                pinCounter = savedInstanceState.getInt("pinCounter");
                mode = PinMode.valueOf(savedInstanceState.getString("pinMode"));
                if (pinCounter != 4) {
                    pin = savedInstanceState.getIntArray("pin");
                    setDigits();
                } else {
                    pinEntered = true; // пин был введён полностью до сохранения состояния
                }
            }
            signInFlag = savedInstanceState.getBoolean("signFlag", false);
        }
        // Tints the indeterminate spinner with the theme's green colour.
        connectingProgress.getIndeterminateDrawable().setColorFilter(Utils.getColorFromAttr(requireActivity(), R.attr.dorrerenGreen), PorterDuff.Mode.SRC_IN);
        setUiVisibility();

        // From Android 15 onward the top block is padded by the top inset of system bars, cutout
        // and IME, keeping its other paddings; the insets are returned unconsumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
                pinTopBlock.setPadding(pinTopBlock.getPaddingLeft(), insets.top, pinTopBlock.getPaddingRight(), pinTopBlock.getPaddingBottom());
                return windowInsets;
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        ActionBar bar = activity.getSupportActionBar();
        // ENTER hides the action bar; the change modes show it blank with a green background.
        if (mode == PinMode.ENTER) {
            bar.hide();
        } else {
            bar.show();
            activity.setTitle(null);
            activity.setSubTitle(null);
            bar.setBackgroundDrawable(new ColorDrawable(Utils.getColorFromAttr(requireActivity(), R.attr.dorrerenGreen)));
        }
        setUiVisibility();
        activity.setCurrenAppScreen(AppScreen.PINCODE);
        startService();
        // A full PIN submitted before the pause or recreation is not awaited: the keypad is
        // cleared, the validate flag is reset, the panel is re-enabled and any pending waiting
        // message is cancelled.
        if (pinEntered) {
            clearPin();
            ChatService.getInstance().setValidatePinFlag(false, null);
            setDigits();
            pinEntered = false;
            Utils.setViewState(true, pinPanel, R.id.pinLogout);
            handler.removeCallbacks(waitingRunnable);
            pinError.setVisibility(View.INVISIBLE);
            connectingProgress.setVisibility(View.GONE);
        }
    }

    /**
     * When the connection comes back in ENTER mode with a completed PIN pending, it asks
     * ChatService to validate it; a null pinError means the views are unbound.
     */
    public void setOnline(boolean online) {
        if (pinError == null)
            return;
        if (mode != PinMode.ENTER)
            return;
        if (online && !pinString.isEmpty())
            ChatService.getInstance().setValidatePinFlag(true, pinString);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the menu so this screen shows no options.
        menu.clear();
    }

    /**
     * Selects the first pinCounter indicators; for example, 3 selects digit0 to digit2 and clears
     * digit3. Any value outside 0 to 4 leaves them unchanged.
     */
    private void setDigits() {
        switch (pinCounter) {
            case 0:
                digit0.setSelected(false);
                digit1.setSelected(false);
                digit2.setSelected(false);
                digit3.setSelected(false);
                break;
            case 1:
                digit0.setSelected(true);
                digit1.setSelected(false);
                digit2.setSelected(false);
                digit3.setSelected(false);
                break;
            case 2:
                digit0.setSelected(true);
                digit1.setSelected(true);
                digit2.setSelected(false);
                digit3.setSelected(false);
                break;
            case 3:
                digit0.setSelected(true);
                digit1.setSelected(true);
                digit2.setSelected(true);
                digit3.setSelected(false);
                break;
            case 4:
                digit0.setSelected(true);
                digit1.setSelected(true);
                digit2.setSelected(true);
                digit3.setSelected(true);
                break;
        }
    }

    /**
     * Lets outside code end the pending state so ENTER-mode errors are ignored and onResume skips
     * its reset.
     */
    public void clearPinEnteredFlag() {
        pinEntered = false;
    }

    /**
     * In ENTER mode, errors with no pending submission are dropped. Otherwise the remaining-tries
     * text is chosen by plural form and then formatted with tries, so tries=2 picks a form from
     * attemptsString and substitutes 2. In the change modes, errorCode is switched on, so it must
     * be non-null there; unknown codes are shown raw. In every case the keypad is cleared, the
     * whole panel is re-enabled, and the device vibrates for 200 ms.
     */
    public void setError(Integer tries, String errorCode) {
        String text;
        if (mode == PinMode.ENTER && (!pinEntered || pinString.isEmpty()))
            return;
        pinError.setVisibility(View.VISIBLE);
        connectingProgress.setVisibility(View.GONE);
        if (mode == PinMode.ENTER) {
            text = Utils.getNumEnding(tries, attemptsString);
            text = String.format(text, tries);
            errorTitle.setText(R.string.wrongPin);
            handler.removeCallbacks(waitingRunnable);

        } else {
            switch (errorCode) {
                case "malformed_request.destruction_pin.invalid":
                case "malformed_request.pin.invalid":
                    text = getString(R.string.incorrectPinHint);
                    errorTitle.setText(R.string.incorrectPin);
                    break;
                case "malformed_request.passkey.invalid":
                    text = getString(R.string.tryAgain);
                    errorTitle.setText(R.string.wrongPassword);
                    break;
                default:
                    text = errorCode;
                    errorTitle.setText(R.string.unknownPinError);
                    break;
            }
        }
        pinCounts.setText(text);
        clearPin();
        setDigits();
        Utils.setViewState(true, pinPanel);
        Vibrator v = (Vibrator) Application.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }


    /**
     * A true reply delays the waiting message by 5000 ms, while false shows it at once; any
     * earlier pending message is replaced.
     */
    private void scheduleWaitingMessage(boolean reply) {
        handler.removeCallbacks(waitingRunnable);
        int delay = reply ? 5000 : 0;
        handler.postDelayed(waitingRunnable, delay);
    }

    /**
     * The caller has already written the digit into pin[pinCounter]; nothing happens once four are
     * entered.
     */
    private void incPinCounter() {
        if (pinCounter == 4)
            return;
        log.d("Pin button click");
        pinError.setVisibility(View.INVISIBLE);
        pinCounter++;
        setDigits();
        // The panel is disabled and the digits joined in order, so pin {1,2,3,4} gives "1234".
        // This relies on clearPin having emptied pinString, since += appends. The submission runs
        // in a task posted after this click returns.
        if (pinCounter == 4) {
            Utils.setViewState(false, pinPanel, R.id.pinLogout);
            for (int digit : pin) {
                pinString += Integer.toString(digit);
            }
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    switch (mode) {
                        case ENTER: {
                            ChatService service = ChatService.getInstance();
                            pinEntered = true;
                            boolean reply;
                            // signIn is used when signInFlag is set. Otherwise an offline service
                            // stores the PIN and authorizes, and an online one validates it; the
                            // returned reply sets the waiting-message delay.
                            if (signInFlag) {
                                reply = service.signIn(pinString);
                                service.setLastPin(pinString);
                            } else {
                                if (!service.isOnline()) {
                                    service.setLastPin(pinString);
                                    reply = service.authorize();
                                } else
                                    reply = service.validatePin(pinString, false);
                            }
                            // Logout stays disabled while the submission is outstanding.
                            pinLogout.setEnabled(false);
                            scheduleWaitingMessage(reply);
                            break;
                        }
                        case CHANGE_PIN:
                        case CHANGE_DESTROY_PIN: {
                            MainActivity act = (MainActivity) getActivity();
                            // No dialog is built when the fragment is detached, since getActivity
                            // returns null.
                            if (act != null) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.pinEnterPassword);
                                builder.setMessage(R.string.pinChangeTip);

                                View layout = LayoutInflater.from(act).inflate(R.layout.dialog_ask_pwd_for_pin, null);

                                final EditText input = layout.findViewById(R.id.pwd);
                                final Button okBtn = layout.findViewById(R.id.ok);
                                final Button cancelBtn = layout.findViewById(R.id.cancel);
                                final View waiting = layout.findViewById(R.id.waiting);
                                input.requestFocus();

                                builder.setView(layout);
                                askPwdDlg = builder.create();
                                askPwdDlg.setCanceledOnTouchOutside(false);
                                // Every way the dialog closes resets the keypad, and the keyboard
                                // is hidden 500 ms later.
                                askPwdDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        clearPin();
                                        setDigits();
                                        Utils.setViewState(true, pinPanel, R.id.pinLogout);
                                        Application.getHandler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                android.view.View currentFocus = act.getCurrentFocus();
                                                hideKeyboard(currentFocus);
                                            }
                                        }, 500);
                                    }
                                });

                                // Locks the dialog and shows its progress view. The passkey is
                                // then derived on the worker handler from the login and typed
                                // password. If the dialog was closed meanwhile, the result is
                                // dropped. Otherwise the PIN for the current mode is set and the
                                // dialog cancelled, which also fires the dismiss listener.
                                okBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        okBtn.setEnabled(false);
                                        cancelBtn.setEnabled(false);
                                        input.setEnabled(false);
                                        hideKeyboard(input);
                                        Utils.setViewState(true, pinPanel, R.id.pinLogout);
                                        waiting.setVisibility(View.VISIBLE);
                                        Application.getWorkerHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String loginPwd = Utils.calcPasskey(ChatService.getInstance().getLogin(), input.getText().toString());
                                                if (!askPwdDlg.isShowing())
                                                    return;
                                                pinEntered = true;
                                                if (mode == PinMode.CHANGE_PIN)
                                                    ChatService.getInstance().setPin(pinString, loginPwd);
                                                else
                                                if (mode == PinMode.CHANGE_DESTROY_PIN)
                                                    ChatService.getInstance().setDestructionPin(pinString, loginPwd);
                                                askPwdDlg.cancel();
                                            }
                                        });
                                    }
                                });
                                // Cancel closes the dialog and resets the keypad directly as well
                                // as through the dismiss listener.
                                cancelBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        input.setEnabled(false);
                                        askPwdDlg.cancel();
                                        clearPin();
                                        setDigits();
                                        Utils.setViewState(true, pinPanel, R.id.pinLogout);
                                    }
                                });
                                // The soft keyboard request is posted before show() and runs 400
                                // ms later, once the dialog is up.
                                Application.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(input, 0);

                                    }
                                }, 400);
                                askPwdDlg.show();
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Works as backspace: it lowers the count but never below 0, and the next digit overwrites the
     * freed slot.
     */
    private void decPinCounter() {
        if (pinCounter != 0)
            pinCounter--;
        setDigits();
    }

    /**
     * Called when the outcome of a submission arrives, so the waiting message is not shown
     * afterwards.
     */
    public void pinRequestHandled() {
        handler.removeCallbacks(waitingRunnable);
    }

    /**
     * Keys match those read back in onCreateView; mode.name() requires mode to be set.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // store the current state
        savedInstanceState.putIntArray("pin", pin);
        savedInstanceState.putInt("pinCounter", pinCounter);
        savedInstanceState.putString("pinMode", mode.name());
        savedInstanceState.putBoolean("signFlag", signInFlag);
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity) getActivity();
        // Digit buttons write their value into the next free slot before advancing the counter.
        switch (v.getId()) {
            case R.id.back_button:
                activity.goBack();
                break;
            case R.id.pin0:
                pin[pinCounter] = 0;
                incPinCounter();
                break;
            case R.id.pin1:
                pin[pinCounter] = 1;
                incPinCounter();
                break;
            case R.id.pin2:
                pin[pinCounter] = 2;
                incPinCounter();
                break;
            case R.id.pin3:
                pin[pinCounter] = 3;
                incPinCounter();
                break;
            case R.id.pin4:
                pin[pinCounter] = 4;
                incPinCounter();
                break;
            case R.id.pin5:
                pin[pinCounter] = 5;
                incPinCounter();
                break;
            case R.id.pin6:
                pin[pinCounter] = 6;
                incPinCounter();
                break;
            case R.id.pin7:
                pin[pinCounter] = 7;
                incPinCounter();
                break;
            case R.id.pin8:
                pin[pinCounter] = 8;
                incPinCounter();
                break;
            case R.id.pin9:
                pin[pinCounter] = 9;
                incPinCounter();
                break;
            // Logs out only after the user confirms in a dialog.
            case R.id.pinLogout:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.pinLogout);
                builder.setMessage(R.string.pinExitConfirm);
                builder.setNegativeButton(R.string.No, null);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatService.getInstance().performLogout(true, null);
                    }
                });
                builder.create().show();
                break;
            case R.id.pinClear:
                decPinCounter();
                break;
        }
    }

    public PinMode getMode() {
        return mode;
    }

    /**
     * ENTER shows the logo and logout. The change modes show the fake action bar and a
     * mode-specific title, and logout is INVISIBLE so it still takes its layout space.
     */
    public void setUiVisibility() {
        switch (mode) {
            case ENTER:
                imageLogo.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                pinLogout.setVisibility(View.VISIBLE);
                fakeAb.setVisibility(View.GONE);
                break;
            case CHANGE_PIN:
                imageLogo.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                pinLogout.setVisibility(View.INVISIBLE);
                fakeAb.setVisibility(View.VISIBLE);
                title.setText(R.string.enterPin);
                break;
            case CHANGE_DESTROY_PIN:
                imageLogo.setVisibility(View.GONE);
                title.setVisibility(View.VISIBLE);
                pinLogout.setVisibility(View.INVISIBLE);
                fakeAb.setVisibility(View.VISIBLE);
                title.setText(R.string.enterPinDestroy);
                break;
        }
    }

    /**
     * Resets only the counter and text; callers follow it with setDigits to update the indicators.
     */
    public void clearPin() {
        pinCounter = 0;
        pinString = "";
    }

    /**
     * On an actual change, the password dialog is dismissed and, if views are bound, the keypad is
     * reset; visibility is applied later by setUiVisibility in onCreateView and onResume.
     */
    public void setMode(PinMode mode) {
        if (this.mode != mode) {
            if (askPwdDlg != null)
                askPwdDlg.dismiss();
            if (pinPanel != null) {
                Utils.setViewState(true, pinPanel, R.id.pinLogout);
                clearPin();
                setDigits();
            }
        }
        this.mode = mode;
    }
}
