// Stand-in for com.abedelazizshe.lightcompressorlibrary.CompressionListener (no registry serves it),
// written from VideoCompressViewModel. index is the position of the video in the list passed to
// VideoCompressor.start; every call arrives on the main thread.
package com.abedelazizshe.lightcompressorlibrary;

public interface CompressionListener {

    void onStart(int index);

    /** size: bytes written; path: the output file. */
    void onSuccess(int index, long size, String path);

    void onFailure(int index, String failureMessage);

    /** percent: 0..100. */
    void onProgress(int index, float percent);

    void onCancelled(int index);
}
