/*
 * After sign-up, opens sticker settings from the Settings screen and waits until the list shows
 * two pack rows whose icons have loaded as bitmaps. The first row, Colours, shows its name in the
 * loading layout with a visible progress view. The second, Greys, shows its plain name and a load
 * button. Clicking that button starts a download, shown by its loading view, and clicking it again
 * cancels it. `hasIcon` and `text` read a row's icon and a text view.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sticker settings after sign-up: the server's packs are listed with their icons, the enabled one
 * loading and the other offering a download, which can be started and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerSettingsTest {

    @Test
    public void listsTheServersPacks() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "st" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");

        activity.switchScreen(AppScreen.SETTINGS);
        Host.await("the settings screen", 5000, () -> activity.findViewById(R.id.stickerSettings) != null);
        activity.findViewById(R.id.stickerSettings).performClick();
        Host.await("the sticker settings", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof StickerSettingsFragment);
        StickerSettingsFragment fragment = (StickerSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        RecyclerView list = fragment.stickerGroupsList;
        // Icons load asynchronously, so the wait needs exactly two rows and a loaded bitmap in
        // each, for up to 30 s.
        Host.await("two packs with icons", 30000, () -> list.getChildCount() == 2 && hasIcon(list.getChildAt(0)) && hasIcon(list.getChildAt(1)));

        View colours = list.getChildAt(0), greys = list.getChildAt(1);
        // The enabled pack shows its name in `groupNameLoading` rather than `groupName`, together
        // with the loading view.
        assertEquals("Colours", text(colours, R.id.groupNameLoading));
        assertEquals(View.VISIBLE, colours.findViewById(R.id.loading).getVisibility());
        assertEquals("Greys", text(greys, R.id.groupName));
        assertEquals(View.VISIBLE, greys.findViewById(R.id.loadBtn).getVisibility());

        greys.findViewById(R.id.loadBtn).performClick();
        // The row is fetched again from the list, since it may be rebound after the click, and its
        // loading view must become visible.
        Host.await("the download", 5000, () -> list.getChildAt(1).findViewById(R.id.loading).getVisibility() == View.VISIBLE);
        // The same load button on the downloading row cancels, which hides the loading view again.
        list.getChildAt(1).findViewById(R.id.loadBtn).performClick();
        Host.await("the cancel", 5000, () -> list.getChildAt(1).findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    static boolean hasIcon(View row) {
        ImageView icon = row.findViewById(R.id.groupIcon);
        // A plain placeholder drawable does not count; only a `BitmapDrawable` that holds a bitmap
        // does.
        return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
    }

    static String text(View row, int id) {
        // The view at `id` is cast to `TextView`, so it must be one.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
