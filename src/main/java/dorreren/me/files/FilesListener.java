package dorreren.me.files;

import java.io.File;
import java.util.Set;

/**
 * Receives the user's actions in FilesAdapter: the selection changed, or another directory was
 * opened.
 */
public interface FilesListener {
    void onFilesSelected(Set<File> files);

    void onDirectoryChanged(File dir);
}
