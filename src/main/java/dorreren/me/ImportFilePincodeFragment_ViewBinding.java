/*
 * Binds the views of an inflated pin-code layout onto the fields of an ImportFilePincodeFragment
 * and later releases them, as ButterKnife's Unbinder. The constructor looks each view up by id
 * inside the source view and assigns it straight to the fragment's fields, so it must run after
 * the layout exists. unbind reverses this by nulling the same fields. A binding object is
 * single-use: unbind may run once, and a second call throws.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;

public class ImportFilePincodeFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; set to null on unbind, which also marks the binding as
   * already cleared.
   */
  private ImportFilePincodeFragment target;

  /**
   * Each lookup is a required one: if an id is missing from source, or a typed lookup finds a view
   * of another class, the constructor throws and the fragment keeps only the fields assigned
   * before the failure.
   */
  public ImportFilePincodeFragment_ViewBinding(ImportFilePincodeFragment target, View source) {
    this.target = target;

    target.pinTopBlock = butterknife.internal.Utils.findRequiredView(source, R.id.pinTopBlock, "field 'pinTopBlock'");
    target.imageLogo = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.imageLogo, "field 'imageLogo'", ImageView.class);
    // The ten keypad keys and the logout and clear keys are taken as plain Views with no type
    // check, unlike the typed lookups below.
    target.pin0 = butterknife.internal.Utils.findRequiredView(source, R.id.pin0, "field 'pin0'");
    target.pin1 = butterknife.internal.Utils.findRequiredView(source, R.id.pin1, "field 'pin1'");
    target.pin2 = butterknife.internal.Utils.findRequiredView(source, R.id.pin2, "field 'pin2'");
    target.pin3 = butterknife.internal.Utils.findRequiredView(source, R.id.pin3, "field 'pin3'");
    target.pin4 = butterknife.internal.Utils.findRequiredView(source, R.id.pin4, "field 'pin4'");
    target.pin5 = butterknife.internal.Utils.findRequiredView(source, R.id.pin5, "field 'pin5'");
    target.pin6 = butterknife.internal.Utils.findRequiredView(source, R.id.pin6, "field 'pin6'");
    target.pin7 = butterknife.internal.Utils.findRequiredView(source, R.id.pin7, "field 'pin7'");
    target.pin8 = butterknife.internal.Utils.findRequiredView(source, R.id.pin8, "field 'pin8'");
    target.pin9 = butterknife.internal.Utils.findRequiredView(source, R.id.pin9, "field 'pin9'");
    target.pinLogout = butterknife.internal.Utils.findRequiredView(source, R.id.pinLogout, "field 'pinLogout'");
    target.pinClear = butterknife.internal.Utils.findRequiredView(source, R.id.pinClear, "field 'pinClear'");
    // The four digit indicators must be ImageViews, while pinError, pinPanel and fakeAb are
    // accepted as any ViewGroup.
    target.digit0 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.digit0, "field 'digit0'", ImageView.class);
    target.digit1 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.digit1, "field 'digit1'", ImageView.class);
    target.digit2 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.digit2, "field 'digit2'", ImageView.class);
    target.digit3 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.digit3, "field 'digit3'", ImageView.class);
    target.pinError = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pinError, "field 'pinError'", ViewGroup.class);
    target.pinCounts = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pinCounts, "field 'pinCounts'", TextView.class);
    target.errorTitle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.errorTitle, "field 'errorTitle'", TextView.class);
    target.pinPanel = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.pinPanel, "field 'pinPanel'", ViewGroup.class);
    target.title = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.fakeAb = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fakeAb, "field 'fakeAb'", ViewGroup.class);
    // The field name backButton differs from its layout id back_button; the description string
    // carries the field name, which is what appears in a lookup failure message.
    target.backButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backButton'", AppCompatImageButton.class);
    target.connectingProgress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.connectingProgress, "field 'connectingProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ImportFilePincodeFragment target = this.target;
    // A second unbind finds target already null and throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding stops referencing the fragment once this call
    // ends.
    this.target = null;

    target.pinTopBlock = null;
    target.imageLogo = null;
    target.pin0 = null;
    target.pin1 = null;
    target.pin2 = null;
    target.pin3 = null;
    target.pin4 = null;
    target.pin5 = null;
    target.pin6 = null;
    target.pin7 = null;
    target.pin8 = null;
    target.pin9 = null;
    target.pinLogout = null;
    target.pinClear = null;
    target.digit0 = null;
    target.digit1 = null;
    target.digit2 = null;
    target.digit3 = null;
    target.pinError = null;
    target.pinCounts = null;
    target.errorTitle = null;
    target.pinPanel = null;
    target.title = null;
    target.fakeAb = null;
    target.backButton = null;
    target.connectingProgress = null;
  }
}
