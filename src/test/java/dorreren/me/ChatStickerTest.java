package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * B taps the sticker button in a chat and the sticker panel takes the
 * input's place; the enabled pack's icon came from the server. The panel then says no pack is
 * enabled and has no sticker to tap: the pack's "sticker_ids" ("1-6") are read by
 * Utils.parseIdsString, whose patterns are blank literals, so the pack has no stickers to load and
 * never leaves its loading state.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStickerTest {

    @Test
    public void theStickerButtonOpensThePanel() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        long n = System.nanoTime() % 100000;
        int[] ids = Host.twoContacts(activity, "ben" + n, "ann" + n, "secret-pass-1");
        ChatFragment chat = Host.openChat(activity, ids[1]);
        File icon = new File(Application.getContext().getFilesDir(), "ben" + n + "/stickers/1/groupIcon");
        Host.awaitLive("the pack's icon", 20000, icon::exists);
        chat.sendSticker.performClick();
        Host.await("the sticker panel", 5000, () -> chat.stickersContainer.isShown());
        assertEquals(View.GONE, chat.chatInput.getVisibility());
        chat.closeStickers.performClick();
        Host.await("the input back", 5000, () -> chat.chatInput.isShown());
        assertEquals(View.GONE, chat.stickersContainer.getVisibility());
    }
}
