// Stand-in for com.abedelazizshe.lightcompressorlibrary.config.Configuration (no registry serves it),
// written from VideoCompressViewModel: the settings of one compression run. The stand-in VideoCompressor
// copies videos unchanged, so it reads only videoNames.
package com.abedelazizshe.lightcompressorlibrary.config;

import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

import java.util.List;

public class Configuration {

    public final VideoQuality quality;
    public final boolean isMinBitrateCheckEnabled;
    public final Integer videoBitrateInMbps;
    public final boolean disableAudio;
    public final VideoResizer resizer;
    public final List<String> videoNames;

    public Configuration(VideoQuality quality, boolean isMinBitrateCheckEnabled, Integer videoBitrateInMbps,
                         boolean disableAudio, VideoResizer resizer, List<String> videoNames) {
        this.quality = quality;
        this.isMinBitrateCheckEnabled = isMinBitrateCheckEnabled;
        this.videoBitrateInMbps = videoBitrateInMbps;
        this.disableAudio = disableAudio;
        this.resizer = resizer;
        this.videoNames = videoNames;
    }
}
