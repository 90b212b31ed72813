/*
 * Signs up, adds a chat so the contact list has a row, sets a PIN, and then sends MainActivity to
 * the background and brings it back. A touch is then dispatched through the decor view at the
 * row's place on screen, and a listener on the row records whether the touch arrived. The wrong
 * and right PINs that follow go into the same pad, so the counter seen after one wrong entry
 * belongs to this single lock.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * With a PIN set, the app comes back from the background locked (timeout "Immediately");
 * the pad hides the list beneath and keeps its taps; a wrong PIN shows the attempts left, the right
 * one unlocks.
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
        // Without this chat the contact list would have no row at index 0 for the touch check
        // below.
        Host.addOwnChat();
        Host.setPinInSettings(activity, false, "1357", "secret-pass-1");
        activity.switchScreen(AppScreen.CONTACTS);
        Host.await("the contacts screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);

        controller.pause().stop();
        Host.passTime(Duration.ofSeconds(2));
        controller.restart().resume();
        Host.await("the PIN screen", 5000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
        assertEquals(PinMode.ENTER, activity.getPincodeFragment().getMode());

        // the pad covers the contact list in the screen's background, and a tap on its empty part
        // doesn't reach the chat row beneath
        View pad = activity.getPincodeFragment().getView();
        // The cast fails if the pad's background is not a plain ColorDrawable; its color must
        // equal the theme's dorrerenBackgr.
        assertEquals(Utils.getColorFromAttr(activity, R.attr.dorrerenBackgr), ((ColorDrawable) pad.getBackground()).getColor());
        View row = ((RecyclerView) activity.findViewById(R.id.contactList)).getChildAt(0);
        // The lambda can only capture effectively final locals, so the flag it sets is held in an
        // AtomicBoolean.
        AtomicBoolean touched = new AtomicBoolean();
        row.setOnTouchListener((v, event) -> {
            touched.set(true);
            // Returning false leaves the event unconsumed, so the listener only records the touch.
            return false;
        });
        int[] at = new int[2];
        row.getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The point lies 5 px in from the row's left edge and halfway down it: for example, a
            // row at (0, 300) with a height of 80 gets (5, 340), in the window coordinates that
            // the decor view dispatches from.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + row.getHeight() / 2f, 0));
        }
        assertFalse(touched.get());

        Host.typePin(activity, "0000");
        Host.await("the wrong-PIN message", 10000, () -> activity.findViewById(R.id.pinError).isShown()
                && "Wrong PIN".contentEquals(((TextView) activity.findViewById(R.id.errorTitle)).getText()));
        assertEquals("4 attempts left", ((TextView) activity.findViewById(R.id.pinCounts)).getText().toString());

        Host.typePin(activity, "1357");
        Host.await("the contacts screen, unlocked", 10000, () -> activity.getCurrentAppScreen() == AppScreen.CONTACTS);
    }
}
