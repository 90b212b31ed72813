package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9: with a PIN set, the app comes back from the background locked (timeout "Immediately");
 * a wrong PIN shows the attempts left, the right one unlocks.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    @Test
    public void locksOnResumeAndUnlocksWithTheRightPin() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "pinl" + System.nanoTime() % 100000, "secret-pass-1");
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");
        activity.switchScreen(AppScreen.CONTACTS);
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);

        controller.pause().stop();
        Host.passTime(Duration.ofSeconds(2));
        controller.restart().resume();
        Host.await("the PIN screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        assertEquals(PinMode.ENTER, activity.getPincodeFragment().getMode());

        Host.typePin(activity, "0000");
        Host.await("the wrong-PIN message", 10000, () -> activity.findViewById(R.id.pinError).isShown()
                && "Wrong PIN".contentEquals(((TextView) activity.findViewById(R.id.errorTitle)).getText()));
        assertEquals("4 attempts left", ((TextView) activity.findViewById(R.id.pinCounts)).getText().toString());

        Host.typePin(activity, "1357");
        Host.await("the contacts screen, unlocked", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
    }
}
