/*
 * Connects a SignupFragment to its inflated layout. The constructor first lets the base binding
 * fill the inherited fields, then looks up the login and password inputs, their two
 * TextInputLayout wrappers and the sign-up button, and sends button clicks to onClickSignUp.
 * unbind works in reverse: it clears this class's fields and the click listener, then hands over
 * to the base unbind, and it may run only once.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.internal.DebouncingOnClickListener;

import com.google.android.material.textfield.TextInputLayout;

public class SignupFragment_ViewBinding extends LoginRegisterFragmentBase_ViewBinding {
  private SignupFragment target;

  /**
   * Keeps the sign-up button so unbind can detach its click listener after the fragment's own
   * field has been nulled.
   */
  private View view7f0902a4;

  public SignupFragment_ViewBinding(final SignupFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.login = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.login, "field 'login'", EditText.class);
    target.password = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    // Looked up as a plain View first because the same view serves both the signUp field and the
    // click handler.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.signUp, "field 'signUp' and method 'onClickSignUp'");
    target.signUp = butterknife.internal.Utils.castView(view, R.id.signUp, "field 'signUp'", Button.class);
    view7f0902a4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSignUp();
      }
    });
    target.passwordLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.passwordLayout, "field 'passwordLayout'", TextInputLayout.class);
    target.loginLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.loginLayout, "field 'loginLayout'", TextInputLayout.class);
  }

  @Override
  public void unbind() {
    SignupFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.login = null;
    target.password = null;
    target.signUp = null;
    target.passwordLayout = null;
    target.loginLayout = null;

    view7f0902a4.setOnClickListener(null);
    view7f0902a4 = null;

    super.unbind();
  }
}
