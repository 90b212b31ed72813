/*
 * Connects the views of a LoginFragment's layout to the fragment's fields and sends clicks on the
 * sign-in button, the register link and the restore view to login(), registration() and restore().
 * The constructor calls the superclass first, so errorText is bound before these fields. unbind()
 * clears these fields and listeners before handing off to the superclass. Each binding object is
 * meant to be unbound once.
 */
package dorreren.me;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class LoginFragment_ViewBinding extends LoginRegisterFragmentBase_ViewBinding {
  /**
   * unbind() sets this to null, and a null value marks the bindings as already cleared.
   */
  private LoginFragment target;

  /**
   * The clicked views are kept so unbind() can detach their listeners.
   */
  private View signInView;

  private View linkRegView;

  private View restoreView;

  public LoginFragment_ViewBinding(LoginFragment target, View source) {
    super(target, source);

    this.target = target;

    target.userName = Utils.findRequiredViewAsType(source, R.id.login, "field 'userName'", EditText.class);
    target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
    target.loginTextInput = Utils.findRequiredViewAsType(source, R.id.loginTextInput, "field 'loginTextInput'", TextInputLayout.class);
    target.passwordLayout = Utils.findRequiredViewAsType(source, R.id.passwordLayout, "field 'passwordLayout'", TextInputLayout.class);
    // findRequiredView throws with this description when the id is absent, so the layout must
    // contain signIn, linkReg, restore and every other id used here.
    View view = Utils.findRequiredView(source, R.id.signIn, "field 'loginButton' and method 'login'");
    target.loginButton = Utils.castView(view, R.id.signIn, "field 'loginButton'", Button.class);
    signInView = view;
    // ButterKnife's debouncing listener drops further clicks that arrive in quick succession, so
    // one tap calls login() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.linkReg, "field 'linkReg' and method 'registration'");
    target.linkReg = Utils.castView(view, R.id.linkReg, "field 'linkReg'", TextView.class);
    linkRegView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.registration();
      }
    });
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    // The restore view gets a click handler but no field on the fragment.
    view = Utils.findRequiredView(source, R.id.restore, "method 'restore'");
    restoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.restore();
      }
    });
  }

  @Override
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind() throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.userName = null;
    target.password = null;
    target.loginTextInput = null;
    target.passwordLayout = null;
    target.loginButton = null;
    target.linkReg = null;
    target.scrollView = null;

    signInView.setOnClickListener(null);
    signInView = null;
    linkRegView.setOnClickListener(null);
    linkRegView = null;
    restoreView.setOnClickListener(null);
    restoreView = null;

    // Called last, so errorText is cleared after this class's own fields.
    super.unbind();
  }
}
