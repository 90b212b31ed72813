package dorreren.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signsUpAndReachesTheContactsScreen() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        Host.signUp(activity, "alice" + System.nanoTime() % 100000, "secret-pass-1");
        System.out.println(Host.describe(activity));
        assertEquals(AppScreen.CONTACTS, activity.getCurrentAppScreen());
    }
}
