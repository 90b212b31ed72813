// Stand-in for com.abedelazizshe.lightcompressorlibrary.VideoCompressor (no registry serves it),
// written from VideoCompressViewModel. It does not transcode: each video is copied unchanged (through
// the ContentResolver) to the file StorageConfiguration names, on a background thread, reporting
// through CompressionListener on the main thread. Configuration's quality and size limit are not applied.
package com.abedelazizshe.lightcompressorlibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Each start call spawns its own thread, which copies the listed videos one by one in list order
 * and posts every listener call through one shared main-thread Handler. Only the latest thread is
 * kept in worker, so cancel interrupts only that run, and the copy checks the interrupt between 64
 * KiB chunks.
 */
public class VideoCompressor {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile Thread worker;

    public static void start(Context context, List<Uri> uris, boolean isStreamable, StorageConfiguration storage,
                             Configuration configuration, CompressionListener listener) {
        Thread thread = new Thread("VideoCompressor") {
            @Override
            public void run() {
                for (int i = 0; i < uris.size() && !isInterrupted(); i++) {
                    String name = configuration.videoNames != null && i < configuration.videoNames.size()
                            ? configuration.videoNames.get(i) : uris.get(i).getLastPathSegment();
                    copy(context, i, uris.get(i), storage, name, isStreamable, listener);
                }
            }
        };
        worker = thread;
        thread.start();
    }

    /** Stops the running copy; its partial output is deleted and onCancelled follows. */
    public static void cancel() {
        Thread thread = worker;
        if (thread != null) thread.interrupt();
    }

    private static void copy(Context context, int index, Uri uri, StorageConfiguration storage, String name,
                             boolean isStreamable, CompressionListener listener) {
        MAIN.post(() -> listener.onStart(index));
        File input = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        File output = null;
        try {
            output = storage.createFileToSave(context, input, name, isStreamable);
            // A video already at the output path is its own result (copying it onto itself would empty it).
            if (input != null && input.getCanonicalFile().equals(output.getCanonicalFile())) {
                report(index, output, listener);
                return;
            }
            long total = input != null ? input.length() : -1;
            long done = 0;
            int shown = -1;
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(output)) {
                byte[] buf = new byte[65536];
                int len;
                while ((len = in.read(buf)) != -1) {
                    if (Thread.currentThread().isInterrupted()) break;
                    out.write(buf, 0, len);
                    done += len;
                    int percent = total > 0 ? (int) (done * 100 / total) : -1;
                    if (percent != shown) {
                        shown = percent;
                        MAIN.post(() -> listener.onProgress(index, percent));
                    }
                }
            }
            if (Thread.currentThread().isInterrupted()) {
                output.delete();
                MAIN.post(() -> listener.onCancelled(index));
                return;
            }
            report(index, output, listener);
        } catch (Exception e) {
            if (output != null && !output.equals(input)) output.delete();
            MAIN.post(() -> listener.onFailure(index, String.valueOf(e)));
        }
    }

    private static void report(int index, File output, CompressionListener listener) {
        long size = output.length();
        String path = output.getAbsolutePath();
        MAIN.post(() -> listener.onSuccess(index, size, path));
    }
}
