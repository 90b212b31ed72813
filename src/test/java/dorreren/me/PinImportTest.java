/*
 * Drives MainActivity through sign-up and setting a PIN, stops it, then starts ImportFileActivity
 * with a plain-text ACTION_SEND intent and checks that the PIN pad stands between the share and
 * the chat picker. The two activities share state only through ChatService's single instance and
 * the app's stored settings, so the PIN must be saved before the share activity is built. Each
 * step waits on a labelled condition with Host.await and a time limit in milliseconds instead of
 * asserting at once.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipData;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The share flow with a PIN set: ImportFileActivity opens on its PIN pad (ImportFilePincodeFragment);
 * a wrong PIN shows the attempts left, the right one opens the chat picker.
 */
@RunWith(RobolectricTestRunner.class)
public class PinImportTest {

    @Test
    public void sharingAsksForThePinFirst() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The nanoTime suffix, below 100000, gives each run its own login, for example pini48213.
        Host.signUp(main.get(), "pini" + System.nanoTime() % 100000, "secret-pass-1");
        Host.setPinInSettings(main.get(), false, "1357", "secret-pass-1");
        // Pausing and stopping the main activity puts the app in the background before the share
        // arrives.
        main.pause().stop();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        // The text is set both as EXTRA_TEXT and as ClipData, so whichever of the two the activity
        // reads holds "hello".
        share.setClipData(ClipData.newPlainText("text", "hello"));
        ImportFileActivity activity = Robolectric.buildActivity(ImportFileActivity.class, share).setup().get();
        Host.await("the PIN pad", 5000, () -> activity.getImportFilePincodeFragment() != null
                && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());

        // One wrong try, after which the counter must read 4 attempts left.
        Host.typePin(activity, "0000");
        Host.await("the wrong-PIN message", 10000, () -> activity.findViewById(R.id.pinError).isShown()
                && "Wrong PIN".contentEquals(((TextView) activity.findViewById(R.id.errorTitle)).getText()));
        assertEquals("4 attempts left", ((TextView) activity.findViewById(R.id.pinCounts)).getText().toString());

        // The right PIN must bring up ImportFileFragment, which is looked up by its simple class
        // name as the tag.
        Host.typePin(activity, "1357");
        Host.await("the chat picker", 10000, () -> activity.getSupportFragmentManager()
                .findFragmentByTag(ImportFileFragment.class.getSimpleName()) != null);
        assertNotNull(activity.findViewById(R.id.contacts));
    }
}
