/*
 * Sets a PIN, picks the second entry in the "Lock after" dialog, and checks both the label and the
 * stored preference before timing two trips to the background. The stored value is in seconds, so
 * the gaps of 30 s and 61 s fall on either side of the 60 s limit. Time is moved on with
 * Host.passTime while the activity is stopped, and each return goes through restart and resume.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The "Lock after" setting picks a PIN timeout from R.array.pinTimeOuts; the app stays
 * unlocked when it comes back within the timeout and locks when it comes back after it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTimeoutTest {

    @Test
    public void locksOnlyAfterTheChosenTimeout() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "pint" + System.nanoTime() % 100000, "secret-pass-1");
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");

        activity.findViewById(R.id.setTimeOut).performClick();
        // The dialog must be an AlertDialog that holds the number picker before the code below
        // casts it and reads the picker.
        Host.await("the timeout dialog", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_number_picker) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.dialog_number_picker);
        // What a scroll of the wheel ends in: the value changes and the listener hears of it.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await("the dialog to close", 5000, () -> !dialog.isShowing());
        assertEquals("1 minute", ((TextView) activity.findViewById(R.id.pinTimeOutValue)).getText().toString());
        // The default of -1 tells a missing key apart from a stored timeout; the picker's value 1
        // must store 60.
        assertEquals(60, AppSettings.getInstance().getSharedPreferences().getInt(AppSettings.CFG_PIN_TIMEOUT, -1));

        // The screen is set to CONTACTS first, so a return without a lock can be told apart from
        // one that shows the PIN screen.
        activity.switchScreen(AppScreen.CONTACTS);
        controller.pause().stop();
        // 30 s is below the 60 s timeout, so this return must not lock.
        Host.passTime(Duration.ofSeconds(30));
        controller.restart().resume();
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
        // One more second passes and the screen is checked again, so a lock that comes shortly
        // after resume would also be caught.
        Host.passTime(Duration.ofSeconds(1));
        assertEquals(AppScreen.CONTACTS, activity.getCurrentAppScreen());

        controller.pause().stop();
        // 61 s is one second past the 60 s timeout, so this return must lock.
        Host.passTime(Duration.ofSeconds(61));
        controller.restart().resume();
        Host.await("the PIN screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE);
    }
}
