/*
 * Renders one file-list row as a name, a size line and an icon, which is a folder, a parent arrow,
 * a selection check, a rounded thumbnail for png and jpg files, or a generic file icon. The shared
 * Glide options and icon padding are read from resources once, when the class loads, so the
 * application context must already exist by then. Rows are recycled, so bind first clears the
 * icon's Glide load, padding and background, and then sets only what the item's case needs.
 */
package dorreren.me.files;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import dorreren.me.Application;
import dorreren.me.R;
import dorreren.me.Utils;

class FileViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.filename) TextView filename;
    @BindView(R.id.fileinfo) TextView fileinfo;
    @BindView(R.id.fileIcon) ImageView fileIcon;

    private static RequestOptions requestOptions;
    private static int defaultPadding;

    static {
        Resources res = Application.getContext().getResources();

        // Center-crop runs before the rounding, so the corners are cut from the already cropped
        // image.
        requestOptions = new RequestOptions()
                .transform(
                        new CenterCrop(),
                        new RoundedCorners(
                                (int) res.getDimension(R.dimen.file_round_corner)
                        )
                );

        defaultPadding = (int) res.getDimension(R.dimen.file_icon_padding);
    }

    public FileViewHolder(View itemView) {
        super(itemView);
        // Fills filename, fileinfo and fileIcon from itemView, and bind relies on all three.
        ButterKnife.bind(this, itemView);
    }

    void bind(FileItem item) {

        File file = item.file;

        // Drop any modifications of fileIcon, and a thumbnail still loading into it
        Glide.with(itemView.getContext()).clear(fileIcon);
        // Thumbnails zero the padding, so restoring it here keeps a reused row's drawable icons
        // inset.
        fileIcon.setPadding(
                defaultPadding,
                defaultPadding,
                defaultPadding,
                defaultPadding
        );
        // Set default fileIcon background (set placeholder)
        fileIcon.setBackgroundResource(R.drawable.file_icon_placeholder);

        // Set previous(directory up) item cell
        if (item.prevDirectory) {
            // The parent row shows no size and returns before the file's own name could overwrite
            // "..".
            fileinfo.setVisibility(View.GONE);
            fileIcon.setImageResource(R.drawable.ic_folder_up);
            filename.setText("..");
            return;
        }

        // Set filename
        filename.setText(file.getName());

        if (file.isDirectory()) {
            // Set directory item cell
            fileinfo.setVisibility(View.GONE);
            fileIcon.setImageResource(R.drawable.ic_folder);
        } else {
            // Set file info
            fileinfo.setVisibility(View.VISIBLE);
            // Made visible again here because a recycled row may have hidden it for a directory.
            fileinfo.setText(Utils.readableFileSize(file.length()));

            // Try to set file icon
            if (item.selected) {
                // A selected file shows the check on the dark background instead of any thumbnail,
                // and returns before its extension is looked at.
                fileIcon.setBackgroundResource(R.drawable.file_icon_placeholder_dark);
                fileIcon.setImageResource(R.drawable.ic_white_check);
                return;
            }

            String ext = Utils.getFileExtension(file.getName());

            if (ext == null) {
                fileIcon.setImageResource(R.drawable.ic_file);
                return;
            }

            // Matching is exact, so only the strings "png" and "jpg", as getFileExtension returns
            // them, get thumbnails.
            switch (ext) {
                case "png":
                case "jpg":
                    fileIcon.setPadding(0, 0, 0, 0);
                    Glide.with(itemView.getContext())
                            .load(file)
                            .apply(requestOptions)
                            .into(fileIcon);
                    break;
                default:
                    fileIcon.setImageResource(R.drawable.ic_file);
            }
        }
    }
}
