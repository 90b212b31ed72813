/*
 * Fills the eleven view fields of an ImportFileFragment from its inflated layout and sets them
 * back to null on unbind. Each lookup is required, so a layout lacking any of these ids fails at
 * bind time rather than leaving a field null.
 */
package dorreren.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ImportFileFragment_ViewBinding implements Unbinder {
  private ImportFileFragment target;

  @UiThread
  public ImportFileFragment_ViewBinding(ImportFileFragment target, View source) {
    this.target = target;

    target.cancel = Utils.findRequiredViewAsType(source, R.id.cancel, "field 'cancel'", Button.class);
    target.fileHandling = Utils.findRequiredViewAsType(source, R.id.fileHandling, "field 'fileHandling'", ViewGroup.class);
    target.noUser = Utils.findRequiredViewAsType(source, R.id.noUser, "field 'noUser'", ViewGroup.class);
    target.noContactsFrame = Utils.findRequiredViewAsType(source, R.id.noContactsFrame, "field 'noContactsFrame'", ViewGroup.class);
    target.loadingContacts = Utils.findRequiredViewAsType(source, R.id.loadingContacts, "field 'loadingContacts'", ViewGroup.class);
    // The message field is bound to the view with id loginMessage, not to an id named after the
    // field.
    target.message = Utils.findRequiredViewAsType(source, R.id.loginMessage, "field 'message'", TextView.class);
    target.contacts = Utils.findRequiredViewAsType(source, R.id.contacts, "field 'contacts'", RecyclerView.class);
    target.currentFile = Utils.findRequiredViewAsType(source, R.id.currentFile, "field 'currentFile'", TextView.class);
    target.currentFileProgress = Utils.findRequiredViewAsType(source, R.id.currentFileProgress, "field 'currentFileProgress'", ProgressBar.class);
    target.totalFiles = Utils.findRequiredViewAsType(source, R.id.totalFiles, "field 'totalFiles'", TextView.class);
    target.totalFilesProgress = Utils.findRequiredViewAsType(source, R.id.totalFilesProgress, "field 'totalFilesProgress'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ImportFileFragment target = this.target;
    // A second unbind throws because target was already cleared, so the field nulling below runs
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field releases the fragment's references into a view hierarchy that is being
    // torn down.
    target.cancel = null;
    target.fileHandling = null;
    target.noUser = null;
    target.noContactsFrame = null;
    target.loadingContacts = null;
    target.message = null;
    target.contacts = null;
    target.currentFile = null;
    target.currentFileProgress = null;
    target.totalFiles = null;
    target.totalFilesProgress = null;
  }
}
