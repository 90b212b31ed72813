/*
 * Holds the resume point of one upload and turns it into and out of a row of the files table. The
 * Cursor constructor reads a row back by ChatDB's column names, and toContentValues writes the
 * same six columns, so a saved and reloaded object keeps every value. Between saves, the caller
 * moves bytes and the vector forward through the setters, and sets the initial vector on its own.
 */
package dorreren.me.files;

import android.content.ContentValues;
import android.database.Cursor;

import dorreren.me.db.ChatDB;

/**
 * State of an unfinished upload, one row of the files table keyed by the local message id: bytes
 * sent so far, the current CBC vector, the key, the initial vector and the server file id.
 */
public class LoadingInfo {

    /**
     * Row key, written as FIELD_FILES_ID and read back from it, so it must stay the same for the
     * life of the upload's row.
     */
    private long id;
    private long bytes;
    private byte[] vector;
    private byte[] initialVector;
    private byte[] password;
    private String fileId;

    /**
     * Leaves initialVector null, so unless setInitialVector is called first, toContentValues
     * writes a null initial vector column.
     */
    public LoadingInfo(long id, long bytes, byte[] vector, byte[] password, String fileId) {
        this.id = id;
        this.bytes = bytes;
        this.vector = vector;
        this.password = password;
        this.fileId = fileId;
    }

    /**
     * Columns are looked up by name, so their order in the query does not matter; the cursor must
     * already be on the row to read.
     */
    public LoadingInfo(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_FILES_ID));
        fileId = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_FILES_FILE_ID));
        bytes = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_FILES_BYTES));
        password = cursor.getBlob(cursor.getColumnIndex(ChatDB.FIELD_FILES_PASSWORD));
        initialVector = cursor.getBlob(cursor.getColumnIndex(ChatDB.FIELD_FILES_INITIAL_VECTOR));
        vector = cursor.getBlob(cursor.getColumnIndex(ChatDB.FIELD_FILES_VECTOR));
    }

    /**
     * The id is written as well, so the values name the row they belong to.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(ChatDB.FIELD_FILES_ID, id);
        cv.put(ChatDB.FIELD_FILES_FILE_ID, fileId);
        cv.put(ChatDB.FIELD_FILES_BYTES, bytes);
        cv.put(ChatDB.FIELD_FILES_PASSWORD, password);
        cv.put(ChatDB.FIELD_FILES_INITIAL_VECTOR, initialVector);
        cv.put(ChatDB.FIELD_FILES_VECTOR, vector);
        return cv;
    }

    public long getId() {
        return id;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public byte[] getVector() {
        return vector;
    }

    public void setVector(byte[] vector) {
        this.vector = vector;
    }

    public byte[] getInitialVector() {
        return initialVector;
    }

    public void setInitialVector(byte[] initialVector) {
        this.initialVector = initialVector;
    }

    public byte[] getPassword() {
        return password;
    }

    public String getFileId() {
        return fileId;
    }
}
