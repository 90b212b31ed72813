/*
 * Collects a four-digit PIN from ten digit buttons inside ImportFileActivity and submits it to
 * ChatService. Each tap stores the digit in pin at the current pinCounter and advances the count,
 * and setDigits lights that many of the four indicators. At the fourth digit pinPanel is passed to
 * setViewState with false, the digits are joined into pinString, and a posted task either
 * validates the PIN online or stores it and calls authorize offline. A delayed runnable then shows
 * a connecting message, setError reports a failed attempt and resets the entry, and onResume
 * restarts entry for a PIN that was already submitted.
 */
package dorreren.me;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

public class ImportFilePincodeFragment extends Fragment implements View.OnClickListener {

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

    @BindView(R.id.pinTopBlock)
    View pinTopBlock;

    @BindView(R.id.digit0)
    ImageView digit0;

    @BindView(R.id.digit1)
    ImageView digit1;

    @BindView(R.id.digit2)
    ImageView digit2;

    @BindView(R.id.digit3)
    ImageView digit3;

    @BindView(R.id.pinLogout)
    View pinLogout;

    @BindView(R.id.back_button)
    AppCompatImageButton backButton;

    @BindView(R.id.pinClear)
    View pinClear;

    @BindView(R.id.pinPanel)
    ViewGroup pinPanel;

    @BindView(R.id.pinError)
    ViewGroup pinError;

    @BindView(R.id.pinCounts)
    TextView pinCounts;

    @BindView(R.id.connectingProgress)
    ProgressBar connectingProgress;

    @BindView(R.id.imageLogo)
    ImageView imageLogo;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.fakeAb)
    ViewGroup fakeAb;

    /**
     * Plural forms for the remaining-attempts text, loaded in onCreateView; getNumEnding picks one
     * of them.
     */
    private String[] attemptsString;
    /**
     * Set when the posted validation task runs; setError ignores calls while it is false, and
     * onResume restarts the entry while it is true.
     */
    private boolean pinEntered;

    /**
     * Digits entered so far, indexed by pinCounter; only the first pinCounter entries belong to
     * the current entry.
     */
    private int[] pin = new int[4];

    @BindView(R.id.errorTitle)
    TextView errorTitle;

    /**
     * Number of digits entered, from 0 to 4; it decides which indicators setDigits selects.
     */
    private int pinCounter = 0;

    private Handler handler = Application.getHandler();

    /**
     * The submitted PIN as text, for example pin {1,2,3,4} gives "1234"; empty before the fourth
     * digit and after clearPin.
     */
    private String pinString = "";

    private Unbinder unbinder;

    /**
     * Shows the connecting message with a spinner; the null check skips this once the views have
     * been unbound.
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

        ImportFileActivity activity = (ImportFileActivity)getActivity();

        View v = inflater.inflate(R.layout.frg_pincode, container, false);
        unbinder = ButterKnife.bind(this, v);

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
        // The logout button gets a click listener but is hidden on this screen, and onClick has no
        // case for it.
        pinLogout.setVisibility(View.INVISIBLE);

        attemptsString = getResources().getStringArray(R.array.pinAttempts);

        connectingProgress.getIndeterminateDrawable().setColorFilter(Utils.getColorFromAttr(requireActivity(), R.attr.dorrerenGreen), PorterDuff.Mode.SRC_IN);

        // Only the top inset is applied, and only to pinTopBlock, keeping its other padding; the
        // activity leaves root unpadded while locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(v, (vv, insets) -> {
                Insets it = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());

                pinTopBlock.setPadding(pinTopBlock.getPaddingLeft(), it.top, pinTopBlock.getPaddingRight(),pinTopBlock.getPaddingBottom());

                return insets;
            });
        }

        return v;
    }


    public String getPinString() {
        return pinString;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUiVisibility();

        // Returning to a screen whose PIN was already submitted starts over: digits and pinString
        // are cleared, the validation flag is reset with setValidatePinFlag(false, null), and the
        // pending waiting message and error are removed.
        if (pinEntered) {
            clearPin();
            ChatService.getInstance().setValidatePinFlag(false, null);
            setDigits();
            pinEntered = false;
            Utils.setViewState(true, pinPanel);
            handler.removeCallbacks(waitingRunnable);
            pinError.setVisibility(View.INVISIBLE);
            connectingProgress.setVisibility(View.GONE);
        }

    }



    /**
     * Selects the first pinCounter indicators and deselects the rest, so 2 selects digit0 and
     * digit1; any value outside 0 to 4 leaves them unchanged.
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
     * Acts only for a PIN that was submitted and not yet cleared. It replaces the waiting message
     * with the wrong-PIN title and the attempts count formatted into the pattern getNumEnding
     * picks, resets the entry and vibrates for 200 ms.
     */
    public void setError(Integer attempts, String error) {
        if (!pinEntered || pinString.isEmpty())
            return;

        pinError.setVisibility(View.VISIBLE);
        connectingProgress.setVisibility(View.GONE);
        String att = String.format(Utils.getNumEnding((int) attempts, attemptsString), attempts);
        errorTitle.setText(R.string.wrongPin);
        handler.removeCallbacks(waitingRunnable);
        pinCounts.setText(att);
        clearPin();
        setDigits();
        Utils.setViewState(true, pinPanel);

        Vibrator v = (Vibrator) Application.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);
    }

    /**
     * Any earlier posting is dropped first; a successful start of validation delays the waiting
     * message by 5000 ms, otherwise it is posted with no delay.
     */
    private void scheduleWaitingMessage(boolean validateSuccessful) {
        handler.removeCallbacks(waitingRunnable);
        handler.postDelayed(waitingRunnable, validateSuccessful ? 5000 : 0);
    }

    public boolean isPinEntered() {
        return pinEntered;
    }

    private void incPinCounter() {
        if (pinCounter == 4) {
            return;
        }
        pinError.setVisibility(View.INVISIBLE);
        pinCounter++;
        setDigits();
        // The fourth digit completes the PIN and triggers submission.
        if (pinCounter == 4) {
            Utils.setViewState(false, pinPanel);
            // Digits are appended in entry order, so taps 7, 0, 0, 1 give "7001".
            for (int i : pin) {
                pinString += Integer.toString(i);
            }
            // The service call runs in a later message on the application handler rather than
            // inside this tap handler.
            Application.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ChatService service = ChatService.getInstance();
                    pinEntered = true;

                    boolean validating;
                    // Online the PIN goes to validatePin; offline it is stored as the last PIN and
                    // authorize is tried. Either boolean result sets the delay of the waiting
                    // message.
                    if (service.isOnline()) {
                        validating = service.validatePin(pinString, true);
                    } else {
                        service.setLastPin(pinString);
                        validating = service.authorize();
                    }
                    scheduleWaitingMessage(validating);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending waiting message before the views it touches are unbound.
        handler.removeCallbacks(waitingRunnable);
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /**
     * Steps back one digit but never below zero; the old digit stays in pin until the next tap
     * overwrites it.
     */
    private void decPinCounter() {
        if (pinCounter != 0) {
            pinCounter -= 1;
        }
        setDigits();
    }

    /**
     * Resets the count and the joined text while pin keeps its old digits, which new taps
     * overwrite; callers refresh the indicators with setDigits afterward.
     */
    public void clearPin() {
        pinCounter = 0;
        pinString = "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("pin", pin);
        outState.putInt("pinCounter", pinCounter);
    }

    @Override
    public void onClick(View v) {
        ImportFileActivity activity = (ImportFileActivity) getActivity();

        // Each digit button writes its value at the current position and advances the count; back
        // finishes the host activity, and pinClear removes the last digit.
        switch (v.getId()) {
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
            case R.id.back_button:
                activity.finish();
                break;
            case R.id.pinClear:
                decPinCounter();
                break;
        }
    }

    /**
     * Shows the logo and hides the title and the fake action bar; onResume calls this every time.
     */
    public void setUiVisibility() {
        imageLogo.setVisibility(View.VISIBLE);
        title.setVisibility(View.GONE);
        fakeAb.setVisibility(View.GONE);
    }
}
