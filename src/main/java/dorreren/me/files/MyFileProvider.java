/*
 * Content provider that serves decrypted chat attachments addressed by message id. The URI path,
 * with every slash removed, is parsed as a client message id and looked up in ChatDB. getType
 * reports the MIME type of the stored local file, query returns a one-row cursor with the name and
 * size from the message's file info JSON, and openFile decrypts the local file and streams it
 * through a pipe filled by a TransferThread. Each entry point first checks that the database is
 * ready. When it isn't, or the message is missing, getType returns octet-stream, query returns
 * null and openFile throws FileNotFoundException.
 */
package dorreren.me.files;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;

import dorreren.me.Application;
import dorreren.me.Logger;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatMessage;

public class MyFileProvider extends FileProvider {

    private Logger log = Logger.getInstanse();

    /**
     * Default columns used when a caller passes no projection.
     */
    private static final String[] COLUMNS = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        ChatDB chatDB = ChatDB.getInstance(Application.getContext());
        if (!chatDB.isReady()) {
            log.e("DB is not ready");
            // Falls back to the generic binary type while the database can't be read.
            return "application/octet-stream";
        }

        // Every slash is stripped before parsing, so "/42" gives id 42 and so does "/4/2". A path
        // with any non-digit throws NumberFormatException.
        long msgId = Long.parseLong(uri.getPath().replace("/", ""));
        ChatMessage msg = chatDB.getChatMessageByClientId(msgId);

        if (msg == null) {
            log.e("Msg %d is missing in the DB", msgId);
            return "application/octet-stream";
        }

        return Utils.getMimeType(msg.getFilelocalPath());
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal cancellationSignal) {
        // Both older query overloads drop selection, sort order and cancellation, and delegate to
        // the Bundle variant, which does the work.
        return query(uri, projection, null, null);
    }


    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return query(uri, projection, null, null);
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable Bundle queryArgs, @Nullable CancellationSignal cancellationSignal) {

        ChatDB chatDB = ChatDB.getInstance(Application.getContext());
        if (!chatDB.isReady()) {
            log.e("DB is not ready");
            return null;
        }

        long msgId = Long.parseLong(uri.getPath().replace("/", ""));
        ChatMessage msg = chatDB.getChatMessageByClientId(msgId);

        if (msg == null) {
            log.e("Msg %d is missing in the DB", msgId);
            return null;
        }

        FileInfo info;

        try {
            // The local path is passed here along with the JSON, while openFile passes null.
            info = new FileInfo(msg.getFileInfoJson(), msg.getFilelocalPath());
        } catch (JSONException e) {
            log.e("Can't parse fileinfo", e);
            return null;
        }

        if (projection == null) {
            projection = COLUMNS;
        }

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Columns other than name and size are skipped rather than filled with null, so i counts
        // only the matches. For example, the projection {_data, size} yields one column, size.
        for (String col : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = info.NAME;
            } else if (OpenableColumns.SIZE.equals(col)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = info.SIZE;
            }
        }

        // The arrays are trimmed to the matched count so the cursor gets no null column names.
        cols = copyOf(cols, i);
        values = copyOf(values, i);

        // The initial capacity is one row, which is the only row ever added.
        final MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        return cursor;
    }

    /**
     * Copies the first newLength entries. newLength must not exceed original.length, or arraycopy
     * throws.
     */
    private static String[] copyOf(String[] original, int newLength) {
        final String[] result = new String[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

    private static Object[] copyOf(Object[] original, int newLength) {
        final Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }


    @Nullable
    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {

        ChatDB chatDB = ChatDB.getInstance(Application.getContext());

        if (!chatDB.isReady()) {
            log.e("DB is not ready");
            throw new FileNotFoundException();
        }

        long msgId = Long.parseLong(uri.getPath().replace("/", ""));
        ChatMessage msg = chatDB.getChatMessageByClientId(msgId);

        if (msg == null) {
            log.e("Msg %d is missing in the DB", msgId);
            throw new FileNotFoundException();
        }

        RsaUtils rsa = RsaUtils.getInstance(Application.getContext());


        FileInfo info = null;
        try {
            // Only the key and vector are read from this FileInfo, so no local path is given.
            info = new FileInfo(msg.getFileInfoJson(), null);
        } catch(JSONException e) {
            log.w("Can't parse JSON", e);
            throw new FileNotFoundException();
        }

        File file = new File(msg.getFilelocalPath());
        // The decrypted stream is handed to the transfer thread, which reads it and closes it.
        InputStream in = rsa.decryptFile(file, info.FILE_AES_KEY, info.VECTOR);

        ParcelFileDescriptor[] pipe;
        try {
            // createPipe returns the read end at index 0 and the write end at index 1. The write
            // end is wrapped so that closing the stream also closes its descriptor.
            pipe = ParcelFileDescriptor.createPipe();
            new TransferThread(in, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])).start();
        } catch (IOException e) {
            log.e("Exception opening pipe", e);
            throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
        }

        // The read end is returned before copying finishes. The reader sees end of file once
        // TransferThread closes the write side.
        return pipe[0];
    }

    /**
     * Copies one stream into another on its own thread and closes both streams afterwards, whether
     * the copy succeeds or fails.
     */
    static class TransferThread extends Thread {

        Logger log = Logger.getInstanse();

        InputStream in;
        OutputStream out;

        TransferThread(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }


        @Override
        public void run() {
            byte[] buf = new byte[8192];
            int len;
            try {
                // Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (IOException e) {
                log.e("Exception transferring file", e);
            } finally {
                // Both streams are closed even after a failed copy. Closing out closes the pipe's
                // write end, which lets the reading side finish.
                try {
                    in.close();
                } catch (IOException e) {
                    log.e("Exception closing input", e);
                }
                try {
                    out.close();
                } catch (IOException e) {
                    log.e("Exception closing pipe", e);
                }
            }
        }
    }
}
