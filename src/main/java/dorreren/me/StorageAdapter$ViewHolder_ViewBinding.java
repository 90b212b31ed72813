/*
 * Attaches one storage row's avatar, chat name, size text, progress bar and clear button to a
 * StorageAdapter.ViewHolder. unbind clears them again and throws if it is called a second time.
 */
package dorreren.me;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

public class StorageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StorageAdapter.ViewHolder target;

  public StorageAdapter$ViewHolder_ViewBinding(StorageAdapter.ViewHolder target, View source) {
    this.target = target;

    target.avatar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", ImageView.class);
    target.chatName = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.chatName, "field 'chatName'", TextView.class);
    // Field names and view ids differ from here on: dataSize reads R.id.size, progressBar reads
    // R.id.progress and clearButton reads R.id.clear. Renaming either side must keep these pairs
    // together.
    target.dataSize = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.size, "field 'dataSize'", TextView.class);
    target.progressBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.clearButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.clear, "field 'clearButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    StorageAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.chatName = null;
    target.dataSize = null;
    target.progressBar = null;
    target.clearButton = null;
  }
}
