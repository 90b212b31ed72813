/*
 * Binds ChangePasswordDialog's eleven view fields by id when the dialog calls ButterKnife.bind in
 * onStart, and sets them to null again in unbind, called from onDestroyView.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class ChangePasswordDialog_ViewBinding implements Unbinder {
    private ChangePasswordDialog target;

    @UiThread
    public ChangePasswordDialog_ViewBinding(ChangePasswordDialog target, View source) {
        this.target = target;

        target.errorText = Utils.findRequiredViewAsType(source, R.id.errorText, "field 'errorText'", TextView.class);
        // Field cancel gets the view with id change, and field change gets the view with id
        // cancel. The dialog's onClick branches on view ids, so each button's action follows its
        // id.
        target.cancel = Utils.findRequiredViewAsType(source, R.id.change, "field 'cancel'", Button.class);
        target.change = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'change'", Button.class);
        target.oldTIL = Utils.findRequiredViewAsType(source, R.id.oldTIL, "field 'oldTIL'", TextInputLayout.class);
        target.repeatNewTIL = Utils.findRequiredViewAsType(source, R.id.repeatNewTIL, "field 'repeatNewTIL'", TextInputLayout.class);
        target.repeatNewPass = Utils.findRequiredViewAsType(source, R.id.repeatNewPass, "field 'repeatNewPass'", EditText.class);
        target.newTIL = Utils.findRequiredViewAsType(source, R.id.newTIL, "field 'newTIL'", TextInputLayout.class);
        target.oldPass = Utils.findRequiredViewAsType(source, R.id.oldPass, "field 'oldPass'", EditText.class);
        target.newPass = Utils.findRequiredViewAsType(source, R.id.newPass, "field 'newPass'", EditText.class);

        target.creatingKeys = Utils.findRequiredViewAsType(source, R.id.creatingKeys, "field 'creatingKeys'", LinearLayout.class);
        target.waitingMessage = Utils.findRequiredViewAsType(source, R.id.waitingMessage, "field 'waitingMessage'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ChangePasswordDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.errorText = null;
        target.cancel = null;
        target.change = null;
        target.oldTIL = null;
        target.repeatNewTIL = null;
        target.repeatNewPass = null;
        target.newTIL = null;
        target.oldPass = null;
        target.newPass = null;
        target.creatingKeys = null;
        target.waitingMessage = null;
    }
}
