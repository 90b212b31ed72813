/*
 * Serves image queries from the static PICTURES list, as a content provider whose rows a caller
 * can read as a device gallery. The query method answers only the external images URI with no
 * selection, giving one row per file with the list read from its end, so the file added last comes
 * first. Any other URI, or any selection, gets an empty cursor with the requested columns. The
 * write and type methods change nothing and return null or 0.
 */
package dorreren.me;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's media store (authority "media"): the pictures of its gallery, newest first, each with
 * its id, its bucket "Camera", its path and the time taken. Videos: none.
 */
public class HostGallery extends ContentProvider {

    /** The gallery's pictures. */
    public static final List<File> PICTURES = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || selection != null) return cursor;
        // Walking backwards while the id stays i + 1 gives three files the rows with ids 3, 2, 1,
        // so each file keeps one id whatever its position; RowBuilder.add by column name fills
        // only the columns the projection asked for.
        for (int i = PICTURES.size() - 1; i >= 0; i--) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.Images.Media._ID, i + 1L);
            row.add(MediaStore.Images.Media.BUCKET_ID, 1L);
            row.add(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
            row.add(MediaStore.Images.Media.DATA, PICTURES.get(i).getAbsolutePath());
            row.add(MediaStore.Images.Media.DATE_TAKEN, PICTURES.get(i).lastModified());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
