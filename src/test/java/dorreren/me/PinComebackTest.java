package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * With a PIN set, the app started again asks for the PIN before its stored session is let in; the
 * right PIN (also after a wrong one) ends on the contacts screen, online, with the pad gone from
 * the back stack and the contacts below it kept, every time.
 */
@RunWith(RobolectricTestRunner.class)
public class PinComebackTest {

    @Test
    public void theRightPinLeadsBackToTheContacts() throws Exception {
        Host.startServer();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(controller.get(), "pinc" + System.nanoTime() % 100000, "secret-pass-1");
        Host.setPinInSettings(controller.get(), false, "1357", "secret-pass-1");

        for (String wrong : new String[] {null, "0000", null, "0000", null}) {
            // a new process: the activity and the PIN that was typed are gone, the session stays stored
            controller.pause().stop().destroy();
            ChatService.getInstance().setLastPin(null);
            ChatService.getInstance().restartConnection();
            Host.await("the connection to drop", 20000, () -> !ChatService.getInstance().isOnline());
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            Host.awaitLive("the PIN pad", 20000, () -> activity.getCurrentAppScreen() == AppScreen.PINCODE
                    && activity.findViewById(R.id.pin0) != null && activity.findViewById(R.id.pin0).isShown());
            if (wrong != null) {
                Host.typePin(activity, wrong);
                Host.await("the wrong-PIN message", 20000, () -> activity.findViewById(R.id.pinError).isShown());
            }
            Host.typePin(activity, "1357");
            FragmentManager fm = activity.getSupportFragmentManager();
            ChatService service = ChatService.getInstance();
            Host.await("online, the PIN checked", 20000, () -> service.isOnline()
                    && !(Boolean) ReflectionHelpers.getField(service, "validatePinFlag")
                    && !(Boolean) ReflectionHelpers.getField(service, "validatePinSent")
                    && !(fm.findFragmentById(R.id.container) instanceof PincodeFragment));
            Host.pass(1000);
            assertEquals(AppScreen.CONTACTS, activity.getCurrentAppScreen());
            assertTrue("nothing below the pad", fm.getBackStackEntryCount() > 0);
            assertEquals(AppScreen.CONTACTS.name(), fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
        }
    }
}
