/*
 * Holds one gallery album for the file picker: title, item count, a preview path or FileInfo for
 * its cover, id, type and photo list, filled directly by this package.
 */
package dorreren.me.addfile;

import java.util.LinkedList;
import java.util.List;

import dorreren.me.files.FileInfo;

public class Album {
    String title;
    int count;
    String preview;
    Long id;
    FileInfo fileInfo;
    GalleryAdapter.AlbumType type;
    List<Photo> photos = new LinkedList();
    public Album(){}
    public Album(String title, int count, String preview, Long id, FileInfo fileInfo, GalleryAdapter.AlbumType type){
        this.title = title;
        this.count = count;
        this.preview = preview;
        this.id = id;
        this.fileInfo = fileInfo;
        this.type = type;
    }
}
