package dorreren.me;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The host's microphone for MediaRecorder. A device's recorder writes the recording into its output
 * file from prepare() on; Robolectric's writes nothing. This one creates the file at prepare() and
 * writes SOUND into it at stop(); the loudness it reports rises by 1000 at every call.
 */
@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {

    /** What every recording holds. */
    public static final byte[] SOUND = new byte[20000];

    static {
        new java.util.Random(7).nextBytes(SOUND);
    }

    private FileOutputStream out;
    private int amplitude;

    @Implementation
    @Override
    protected void prepare() {
        super.prepare();
        try {
            out = new FileOutputStream(getOutputPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            out.write(SOUND);
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected int getMaxAmplitude() {
        return amplitude += 1000;
    }
}
