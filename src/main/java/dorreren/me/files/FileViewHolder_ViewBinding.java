/*
 * Assigns the holder's three view fields by looking up each required id in the row view, and
 * clears them again on unbind, which may run only once.
 */
package dorreren.me.files;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dorreren.me.R;

public class FileViewHolder_ViewBinding implements Unbinder {

    private FileViewHolder target;

    public FileViewHolder_ViewBinding(FileViewHolder target, View source) {
        this.target = target;

        // Each lookup fails with the quoted field name if the id is absent or the view is of
        // another type.
        target.filename = Utils.findRequiredViewAsType(source, R.id.filename, "field 'filename'", TextView.class);
        target.fileinfo = Utils.findRequiredViewAsType(source, R.id.fileinfo, "field 'fileinfo'", TextView.class);
        target.fileIcon = Utils.findRequiredViewAsType(source, R.id.fileIcon, "field 'fileIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        FileViewHolder holder = this.target;

        if (holder == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        holder.filename = null;
        holder.fileinfo = null;
        holder.fileIcon = null;
    }
}
