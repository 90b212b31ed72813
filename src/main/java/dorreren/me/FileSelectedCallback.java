/*
 * Callback contract that receives a selected file as a File.
 */
package dorreren.me;

import java.io.File;

public interface FileSelectedCallback {
    void onFileSelected(File file);
}
