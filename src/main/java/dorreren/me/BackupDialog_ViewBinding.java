/*
 * Binds BackupDialog's four view fields by id from the dialog's view tree when ButterKnife.bind
 * creates this object, and clears them again in unbind.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class BackupDialog_ViewBinding implements Unbinder {
    private BackupDialog target;

    @UiThread
    public BackupDialog_ViewBinding(BackupDialog target, View source) {
        this.target = target;

        target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", Button.class);
        target.startBackup = Utils.findRequiredViewAsType(source, R.id.startBackup, "field 'startBackup'", Button.class);

        target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
        target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.passwordLayout, "field 'passwordInputLayout'", TextInputLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        BackupDialog target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cancel = null;
        target.startBackup = null;

        target.password = null;
        target.passwordInputLayout = null;
    }
}
