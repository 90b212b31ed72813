/*
 * ButterKnife view binding for PincodeFragment. The constructor looks up each view by id in the
 * inflated layout and stores it into the matching fragment field. findRequiredView fails when an
 * id is missing, and findRequiredViewAsType also fails when the view has the wrong type. unbind
 * nulls every field again, which is what the fragment's null checks on errorTitle, pinError and
 * pinPanel detect after the view is gone.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;

public class PincodeFragment_ViewBinding implements Unbinder {
  /**
   * The bound fragment; null after unbind, marking the binding as released.
   */
  private PincodeFragment target;

  /**
   * Runs once per inflated view, so every field refers to the current layout.
   */
  public PincodeFragment_ViewBinding(PincodeFragment target, View source) {
    this.target = target;

    target.imageLogo = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.imageLogo, "field 'imageLogo'", ImageView.class);
    target.pinTopBlock = butterknife.internal.Utils.findRequiredView(source, R.id.pinTopBlock, "field 'pinTopBlock'");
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
    target.backButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.back_button, "field 'backButton'", AppCompatImageButton.class);
    target.connectingProgress = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.connectingProgress, "field 'connectingProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    PincodeFragment target = this.target;
    // A second unbind throws instead of silently clearing an already released fragment.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field bound in the constructor, so no released view stays referenced by the
    // fragment.
    target.imageLogo = null;
    target.pinTopBlock = null;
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
