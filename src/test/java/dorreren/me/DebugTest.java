/*
 * Signs up a fresh account, turns debug mode on from the version field in Settings, and works the
 * debug screen it unlocks. Five taps turn it on, with a toast saying so; after going back, five
 * more turn it off. The drawer item is read once and its visibility is checked after each toggle,
 * and openSettings comes from SettingsTest.
 */
package dorreren.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Five taps on the version in Settings put the debug screen in the drawer (five more take it out);
 * its switches are kept and its buttons act: database statistics, removing the logs.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void debugScreenFromTheVersionTaps() throws Exception {
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        String login = "dbg" + System.nanoTime() % 100000;
        Host.signUp(activity, login, "secret-pass-1");

        // The same MenuItem object is checked after both toggles.
        MenuItem debugItem = activity.navigationView.getMenu().findItem(R.id.debug);
        assertFalse(debugItem.isVisible());
        SettingsFragment settings = SettingsTest.openSettings(activity);
        for (int i = 0; i < 5; i++) settings.version.performClick();
        assertEquals("Debug mode is on", ShadowToast.getTextOfLatestToast());
        assertTrue(debugItem.isVisible());

        // Selects the item as the drawer would, then waits until the container holds a
        // DebugFragment and its views exist.
        activity.onNavigationItemSelected(debugItem);
        Host.await("the debug screen", 5000, () -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DebugFragment);
        DebugFragment debug = (DebugFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        Host.await("its views", 5000, () -> activity.findViewById(R.id.showDbStats) != null);

        debug.showMsgIds.performClick();
        // The switch stores its state in shared preferences under CFG_DEBUG_SHOW_IDS; false is the
        // default when the key is unset, so reading true proves the click stored it.
        assertTrue(AppSettings.getInstance().getSharedPreferences().getBoolean(DebugFragment.CFG_DEBUG_SHOW_IDS, false));

        activity.findViewById(R.id.showDbStats).performClick();
        AlertDialog stats = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(stats.isShowing());
        // The dialog's whole view tree is described as text, which is then searched for the title
        // and for a table name.
        String table = String.valueOf(Host.describeView(stats.getWindow().getDecorView()));
        assertTrue(table, table.contains("Database statistics") && table.contains("messages"));
        stats.dismiss();
        // ButterKnife takes one click per main-loop turn.
        shadowOf(Looper.getMainLooper()).idle();

        // Logs must exist first, so that a count of zero afterwards shows the button removed them.
        assertTrue(Logger.getInstanse().getLogDir().list().length > 0);
        activity.findViewById(R.id.removeLogs).performClick();
        assertEquals(0, Logger.getInstanse().getLogDir().list().length);

        // Back leaves the debug screen before Settings is opened again.
        activity.onBackPressed();
        settings = SettingsTest.openSettings(activity);
        for (int i = 0; i < 5; i++) settings.version.performClick();
        assertEquals("Debug mode is off", ShadowToast.getTextOfLatestToast());
        assertFalse(debugItem.isVisible());
    }
}
