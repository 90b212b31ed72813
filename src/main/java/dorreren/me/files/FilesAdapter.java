/*
 * Lists one directory at a time as rows, starting at external storage, with a ".." row above the
 * sorted entries when a parent exists. Tapping ".." or a directory reloads the list through
 * setDirectory. Tapping a file toggles it in the selected-files set taken from the application
 * context, so choices persist across directories and are marked again when a directory is
 * relisted. The listener hears of each directory change and receives the whole set after every
 * toggle.
 */
package dorreren.me.files;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import dorreren.me.Application;
import dorreren.me.R;

/**
 * Recycler view adapter for showing file list in directory
 * @see RecyclerView.Adapter
 */
public class FilesAdapter extends RecyclerView.Adapter<FileViewHolder> {

    /**
     * Root dir
     */
    private File rootFile = Environment.getExternalStorageDirectory();

    /**
     * Adapter data list
     */
    private List<FileItem> data;

    /**
     * Files listener, which listens user actions
     */
    private FilesListener listener;

    /**
     * This set comes from the application context; the adapter adds files to it and removes them,
     * but never replaces it.
     */
    private Set<File> selectedFiles;
    private Context context;

    /**
     * Current path in opened directory
     */
    private File currentPath;

    /**
     * Create adapter for given listener .
     * @see FilesListener
     *
     * @param filesListener Given files listener
     */
    public FilesAdapter(FilesListener filesListener) {
        this.context = Application.getContext();
        this.selectedFiles = Application.getContext().getSelectedFiles();
        // Assigned before setDirectory, which calls onDirectoryChanged without a null check;
        // selectedFiles must also be set first, because setDirectory reads it.
        this.listener = filesListener;

        // Set list to root
        setDirectory(rootFile);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new FileViewHolder(
                inflater.inflate(R.layout.item_file_list, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final FileItem item = data.get(position);

        holder.bind(item);

        // The flag and the set change together, so a rebind of this row and a later relisting of
        // the directory show the same selection.
        holder.itemView.setOnClickListener(v -> {
            if (item.prevDirectory) {
                setDirectory(item.file);
                // The whole list was replaced, so every row is refreshed.
                notifyDataSetChanged();
                return;
            }

            if (item.file.isDirectory()) {
                setDirectory(item.file);
                notifyDataSetChanged();
                return;
            }

            if (item.selected) {
                item.selected = false;
                selectedFiles.remove(item.file);
            } else {
                item.selected = true;
                selectedFiles.add(item.file);
            }

            notifyItemChanged(position);

            if (listener != null)
                listener.onFilesSelected(selectedFiles);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Set new directory and update file list
     *
     * @param dir Given directory
     */
    public void setDirectory(File dir) {
        data = new LinkedList<>();

        // This is null when dir is not a readable directory; the list then holds at most the ".."
        // row.
        File[] subFiles = dir.listFiles();

        // Check if we can list file in given directory
        if (subFiles != null) {
            for (File f : subFiles) {
                FileItem item = new FileItem(f);
                if(selectedFiles.contains(f)) {
                    item.selected = true;
                }
                data.add(item);
            }
        }

        Collections.sort(data);

        // Added after sorting so ".." stays first; for root/Music it points to root, and none is
        // added at root itself.
        if (!dir.equals(rootFile) && dir.getParentFile() != null) {
            FileItem item = new FileItem(dir.getParentFile());
            item.prevDirectory = true;
            data.add(0, item);
        }

        currentPath = dir;

        listener.onDirectoryChanged(dir);
    }
}
