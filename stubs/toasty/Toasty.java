// Stand-in for toasty.Toasty (no registry serves it), written from the project's calls only: each
// kind of message is a plain android.widget.Toast; the kind only names the call.
package toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * Unlike the Toasty library, which tints each kind's background and adds a matching icon, these
 * methods give an untinted Toast with no icon, so error, warning, success and info look identical
 * on screen.
 */
public class Toasty {

    public static Toast error(Context context, int message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast error(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, int message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast warning(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, int message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, int message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast success(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, String message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast info(Context context, int message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
