// Stand-in for com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration (no registry serves
// it), written from VideoCompressViewModel: names the file a video is written to.
package com.abedelazizshe.lightcompressorlibrary.config;

import android.content.Context;

import java.io.File;

public interface StorageConfiguration {

    /** videoFile: the input video as a File (null when its Uri is not a file Uri); fileName: from
     *  Configuration.videoNames; shouldSave: VideoCompressor.start's isStreamable flag. */
    File createFileToSave(Context context, File videoFile, String fileName, boolean shouldSave);
}
