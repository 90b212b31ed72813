/*
 * Drives the app's media attach flow end to end against a local server. A JPEG is written to disk
 * and served through a gallery content provider, picked from the grid and sent. A camera recording
 * is then faked: the test writes bytes where the camera intent's output Uri points, registers
 * media metadata for the app's copy and returns RESULT_OK. Each send is checked against the
 * server's stored bytes. `openGallery` reopens the attach menu's media screen each time, and
 * `last` reads the newest chat row.
 */
package dorreren.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import dorreren.me.addfile.FileFragment;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.files.FileInfo;

/**
 * Media: the attach menu's "Media" shows the gallery; a picture picked there is sent, and so
 * is a video the camera records, after the video dialog has prepared it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMediaTest {

    @Test
    public void sendsAGalleryPictureAndACameraVideo() throws Exception {
        // a device's decoder reads pictures only
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Host.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());
        // The value lies between 0 and 99999. It keeps user names distinct across runs and seeds
        // the video's random bytes.
        long n = System.nanoTime() % 100000;
        Host.befriend(activity, "ann" + n, "ben" + n, "secret-pass-1");
        Host.openChat(activity, Host.chatWith("ben" + n));
        ChatFragment chat = activity.getChatFragment();

        File picture = new File(activity.getExternalFilesDir(null), "DCIM/IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        // Each pixel gets an RGB value computed from its coordinates, so the image is not one flat
        // colour.
        for (int x = 0; x < 640; x++) for (int y = 0; y < 480; y++) image.setRGB(x, y, x * 300 + y);
        ImageIO.write(image, "jpg", picture);
        HostGallery.PICTURES.add(picture);
        // Registering `HostGallery` under MediaStore's authority routes the gallery's media
        // queries to the picture list filled above.
        Robolectric.setupContentProvider(HostGallery.class, MediaStore.AUTHORITY);

        RecyclerView grid = openGallery(activity, chat);
        // the camera, the video camera, then the gallery's picture
        assertEquals(3, grid.getAdapter().getItemCount());
        // Adapter position 2 is the picture tile. After one pick, the counter shows "1" and the
        // button label becomes `send_photo`.
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.thumbnail).performClick();
        assertEquals(activity.getString(R.string.send_photo), ((TextView) activity.findViewById(R.id.cancelButton)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
        activity.findViewById(R.id.cancelGroup).performClick();
        ChatListAdapter rows = (ChatListAdapter) chat.chatList.getAdapter();
        // `last` returns null while the adapter is empty, so the condition short-circuits instead
        // of indexing -1.
        Host.awaitRunning("the picture sent", 30000, () -> last(rows) != null
                && last(rows).getType() == MessageType.IMAGE_OUT && last(rows).getState() == MessageState.SENT);
        ChatMessage sentPicture = last(rows);
        // the picture went encrypted into the chat's folder, and up as it is there
        assertArrayEquals(Files.readAllBytes(new File(sentPicture.getFilelocalPath()).toPath()),
                Host.serverFile(new FileInfo(sentPicture.getFileInfoJson(), null).ID));

        grid = openGallery(activity, chat);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnail).performClick();
        // Tapping the video camera tile starts an activity for result. The captured intent's
        // `EXTRA_OUTPUT` Uri is where the recording must go.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] video = new byte[120000];
        new Random(n).nextBytes(video);
        // the camera app records into the file the Uri names (FileProvider's "files" root)
        Files.write(new File(activity.getFilesDir(), output.getPath().substring("/files/".length())).toPath(), video);
        // and the device's media framework can read a frame of it wherever the app copies it
        String prepared = new File(activity.getFilesDir(), output.getLastPathSegment()).getAbsolutePath();
        // The metadata is keyed by the path the app copies the recording to. A 320x240, 2000 ms
        // video is described there.
        ShadowMediaMetadataRetriever.addMetadata(prepared, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(prepared, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(prepared, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1000000 microseconds, which is one second into the 2000 ms
        // duration.
        ShadowMediaMetadataRetriever.addFrame(prepared, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Delivering RESULT_OK for the captured intent hands control back to the app, which
        // prepares and sends the video.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Host.awaitRunning("the video sent", 30000, () -> last(rows).getType() == MessageType.VIDEO_OUT_ENCR
                && last(rows).getState() == MessageState.SENT);
        ChatMessage sentVideo = last(rows);
        FileInfo info = new FileInfo(sentVideo.getFileInfoJson(), null);
        // `SIZE` must equal the plaintext length, 120000 bytes, not the encrypted upload's length.
        assertEquals(video.length, info.SIZE);
        // The first 16 bytes are left out of the comparison; everything after them must decrypt
        // back from the server's copy.
        assertArrayEquals(Arrays.copyOfRange(video, 16, video.length), Host.decryptPastFirstBlock(info.FILE_AES_KEY, Host.serverFile(info.ID)));
    }

    /** Taps the attach button and "Media"; returns the gallery's grid once it shows. */
    private static RecyclerView openGallery(MainActivity activity, ChatFragment chat) throws InterruptedException {
        // Both media-read permissions are granted before every opening, so the gallery can list
        // pictures and videos.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO);
        chat.attachFile.performClick();
        // The latest popup window is the attach menu, which opens on the attach button's click.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_media).performClick();
        Host.await("the gallery", 5000, () -> activity.getCurrentAppScreen() == AppScreen.FILE);
        FileFragment files = activity.getFileFragment();
        RecyclerView grid = (RecyclerView) files.getView().findViewWithTag("Item0");
        // Position 1 must have a bound view holder before the caller taps the tiles.
        Host.await("the gallery's tiles", 5000, () -> grid.findViewHolderForAdapterPosition(1) != null);
        return grid;
    }

    private static ChatMessage last(ChatListAdapter rows) {
        return rows.getItemCount() == 0 ? null : rows.getMessageByIndex(rows.getItemCount() - 1);
    }
}
