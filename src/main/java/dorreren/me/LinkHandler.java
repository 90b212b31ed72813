/*
 * Link movement method that can swallow one tap on a link. While disableClick is set, the next
 * finger-up is consumed instead of opening a link, and the flag resets. One shared instance is
 * handed out by getInstance.
 */
package dorreren.me;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkHandler extends LinkMovementMethod {
    private static LinkHandler instance;
    private Logger log = Logger.getInstanse();

    public boolean disableClick = false;

    @Override
    public boolean onTouchEvent(TextView widget,
                                Spannable buffer,
                                MotionEvent event) {
        int action = event.getActionMasked();

        // Down and move events still pass to the superclass; only the up event, where a link click
        // fires, is consumed, so one set of the flag blocks exactly one tap.
        if (action == MotionEvent.ACTION_UP && disableClick) {
            disableClick = false;
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public static LinkHandler getInstance() {
        if (instance == null) {
            instance = new LinkHandler();
        }
        return instance;
    }
}
