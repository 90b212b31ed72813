/*
 * Builds DebugActivity and taps its image twice: the first tap hides the toolbar and sets
 * FLAG_FULLSCREEN on the window, and the second shows the toolbar again.
 */
package dorreren.me;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The standalone image viewer: a tap on the image goes full screen (no toolbar), another comes
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void tapTogglesFullScreen() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.imageView).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        // The flag is tested with a bit mask, because the window's flags hold other bits too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        activity.findViewById(R.id.imageView).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
