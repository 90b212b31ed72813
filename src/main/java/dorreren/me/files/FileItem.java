/*
 * Wraps one listed file with a selection flag and a parent-directory-row flag, and orders items
 * for display.
 */
package dorreren.me.files;

import java.io.File;

class FileItem implements Comparable<FileItem> {

    boolean selected;
    boolean prevDirectory;

    File file;

    FileItem(File file) {
        this.file = file;
    }

    @Override
    public int compareTo(FileItem item) {
        // Directories come first, then names in descending order, so "b" sorts before "a".
        if (item.file.isDirectory() && !file.isDirectory())
            return 1;
        else if (!item.file.isDirectory() && file.isDirectory())
            return -1;
        else
            return item.file.getName().compareTo(file.getName());
    }
}
