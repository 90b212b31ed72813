// Stand-in for com.abedelazizshe.lightcompressorlibrary.config.VideoResizer (no registry serves it),
// written from VideoCompressViewModel: the size limit asked for. The stand-in VideoCompressor does not
// transcode, so it is only kept.
package com.abedelazizshe.lightcompressorlibrary.config;

public class VideoResizer {

    public static final Companion Companion = new Companion();

    public final double limit;

    private VideoResizer(double limit) {
        this.limit = limit;
    }

    public static final class Companion {
        private Companion() {
        }

        /** The longer side at most limit pixels. */
        public VideoResizer limitSize(double limit) {
            return new VideoResizer(limit);
        }
    }
}
