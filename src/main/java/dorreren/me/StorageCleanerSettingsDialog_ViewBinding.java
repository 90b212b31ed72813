/*
 * Fills the cleanup settings dialog's fields from a view: the two option blocks, their switches,
 * the three number inputs and the close button, each of which must exist with the declared type.
 * unbind nulls all eight fields and may run once; a second call throws IllegalStateException.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;

public class StorageCleanerSettingsDialog_ViewBinding implements Unbinder {
  private StorageCleanerSettingsDialog target;

  /**
   * Lookups run in field order and stop at the first missing or mistyped view with an
   * IllegalStateException that names the field.
   */
  public StorageCleanerSettingsDialog_ViewBinding(StorageCleanerSettingsDialog target, View source) {
    this.target = target;

    target.deleteByTimeBlock = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deleteByTimeBlock, "field 'deleteByTimeBlock'", ViewGroup.class);
    target.deleteByTime = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deleteByTime, "field 'deleteByTime'", SwitchCompat.class);
    target.inputFileDays = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.inputFileDays, "field 'inputFileDays'", EditText.class);
    target.deleteByTimeAndSizeBlock = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deleteByTimeAndSizeBlock, "field 'deleteByTimeAndSizeBlock'", ViewGroup.class);
    target.deleteByTimeAndSize = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deleteByTimeAndSize, "field 'deleteByTimeAndSize'", SwitchCompat.class);
    target.inputFileDays2 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.inputFileDays2, "field 'inputFileDays2'", EditText.class);
    target.inputFileSize = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.inputFileSize, "field 'inputFileSize'", EditText.class);
    // R.id.close is also used for StorageFragment's hint button, but each lookup searches only its
    // own source view, so the two do not collide.
    target.close = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.close, "field 'close'", Button.class);
  }

  @Override
  public void unbind() {
    StorageCleanerSettingsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.deleteByTimeBlock = null;
    target.deleteByTime = null;
    target.inputFileDays = null;
    target.deleteByTimeAndSizeBlock = null;
    target.deleteByTimeAndSize = null;
    target.inputFileDays2 = null;
    target.inputFileSize = null;
    target.close = null;
  }
}
