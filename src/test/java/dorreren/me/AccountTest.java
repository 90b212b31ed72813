package dorreren.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void signsUpLogsOutAndSignsInAgain() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "alice" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");
        int userId = ChatService.getInstance().getUserId();
        Host.logOut(activity);
        Host.logIn(activity, login, "secret-pass-1");
        assertEquals(userId, ChatService.getInstance().getUserId());
        assertEquals(login, ChatService.getInstance().getLogin());
    }
}
