/*
 * Binds the send-logs dialog's five views from an inflated layout into its fields and clears them
 * again on unbind. findRequiredViewAsType throws when an id is missing or names the wrong view
 * type.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SendLogsDialog_ViewBinding implements Unbinder {
    private SendLogsDialog target;

    public SendLogsDialog_ViewBinding(SendLogsDialog target, View source) {
        this.target = target;

        target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", Button.class);
        target.send = Utils.findRequiredViewAsType(source, R.id.send, "field 'send'", Button.class);
        target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
        // The text field is bound to the view with id descr. Because the two names differ,
        // renaming either one means changing this line.
        target.text = Utils.findRequiredViewAsType(source, R.id.descr, "field 'text'", EditText.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        SendLogsDialog target = this.target;
        // unbind clears target first, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cancel = null;
        target.send = null;
        target.errorText = null;
        target.text = null;
        target.progressBar = null;
    }
}
