// Stand-in for com.abedelazizshe.lightcompressorlibrary.VideoQuality (no registry serves it): the
// qualities VideoCompressDialog offers. The stand-in VideoCompressor does not transcode, so none
// changes the output.
package com.abedelazizshe.lightcompressorlibrary;

public enum VideoQuality {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
