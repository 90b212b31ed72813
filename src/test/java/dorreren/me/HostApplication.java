package dorreren.me;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Application on a device where this version was installed and started before, with its
 * install notice sent. On a fresh install the notice needs Utils.getGuid, whose digest algorithm is
 * a blank literal here, so the worker thread throws on every start while the notice is pending.
 * The package is signed, as an installed one is, and its network named.
 */
public class HostApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        PreferenceManager.getDefaultSharedPreferences(base).edit().putInt("lastVersion", 175).commit();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // A device's active network has a type name; Robolectric's has none (ChatService logs it).
        ReflectionHelpers.setField(getSystemService(ConnectivityManager.class).getActiveNetworkInfo(), "mTypeName", "MOBILE");
        super.onCreate();
    }
}
