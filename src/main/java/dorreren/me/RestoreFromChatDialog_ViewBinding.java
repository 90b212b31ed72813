/*
 * Assigns the eight views RestoreFromChatDialog works with from the given view into its fields,
 * and clears them all on unbind. Every lookup is required, so binding fails with an exception
 * naming the field when a view id is missing or has another type.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class RestoreFromChatDialog_ViewBinding implements Unbinder {
  private RestoreFromChatDialog target;

  /**
   * The target is kept only so that unbind can later null the same fields.
   */
  public RestoreFromChatDialog_ViewBinding(RestoreFromChatDialog target, View source) {
    this.target = target;

    // Assignments follow the field order of the dialog, and unbind clears the same eight fields in
    // the same order.
    target.dlgTitle = Utils.findRequiredViewAsType(source, R.id.dlgTitle, "field 'dlgTitle'", TextView.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", Button.class);
    target.startRestore = Utils.findRequiredViewAsType(source, R.id.startRestore, "field 'startRestore'", Button.class);
    target.exitApp = Utils.findRequiredViewAsType(source, R.id.exitApp, "field 'exitApp'", Button.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    target.passwordInputLayout = Utils.findRequiredViewAsType(source, R.id.passwordLayout, "field 'passwordInputLayout'", TextInputLayout.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", ViewGroup.class);
    target.contentDone = Utils.findRequiredViewAsType(source, R.id.content_done, "field 'contentDone'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    RestoreFromChatDialog target = this.target;
    // Unbind works once; the cleared target makes a repeated call throw instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dlgTitle = null;
    target.cancel = null;
    target.startRestore = null;
    target.exitApp = null;
    target.password = null;
    target.passwordInputLayout = null;
    target.content = null;
    target.contentDone = null;
  }
}
