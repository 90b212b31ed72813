/*
 * Glide fetcher that turns a FileInfo into a stream of the decrypted local file. The constructor
 * captures the AES key, vector and path, loadData decrypts the file and hands the stream to Glide,
 * and cleanup closes that stream afterwards.
 */
package dorreren.me.files;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dorreren.me.Application;
import dorreren.me.RsaUtils;

public class DorrerenDataFetcher implements DataFetcher {

    private byte[] key;
    private File file;
    private byte[] vector;
    private InputStream stream;

    DorrerenDataFetcher(FileInfo info) {
        this.key = info.FILE_AES_KEY;
        // The FileInfo DESCRIPTION value is used as the path of the encrypted file on disk.
        this.file = new File(info.DESCRIPTION);
        this.vector = info.VECTOR;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback callback) {
        // The path, key and vector captured in the constructor are handed to decryptFile, which
        // yields the plaintext stream.
        InputStream in = RsaUtils.getInstance(Application.getContext()).decryptFile(file, key, vector);
        // The stream is kept so that cleanup() can close it once Glide is done with it;
        // cancel() does nothing.
        stream = in;
        callback.onDataReady(in);
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            // Clearing the field turns a second cleanup() call into a no-op.
            stream = null;
        }
    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // LOCAL tells Glide the data came from the device rather than from a remote source.
        return DataSource.LOCAL;
    }
}
