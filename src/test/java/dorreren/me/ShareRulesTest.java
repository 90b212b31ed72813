package dorreren.me;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The share screen takes file, content and resource Uris only, and closes at once
 * when nothing else was shared; with nobody signed in it lists no chats and asks to sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRulesTest {

    @Test
    public void takesNoWebLinkAsAFileAndNeedsASignedInUser() throws Exception {
        Host.startServer();
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.await("the WebSocket", 20000, () -> ChatService.getInstance().isWebSocketOnline());

        ImportFileActivity link = share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("https://example.org/report.pdf")));
        assertTrue(link.isFinishing());

        File doc = new File(Application.getContext().getCacheDir(), "report.pdf");
        Files.write(doc.toPath(), new byte[1000]);
        ImportFileActivity file = share(new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Application.getContext(), "dorreren.me.provider", doc)));
        assertFalse(file.isFinishing());
        assertTrue(file.findViewById(R.id.noUser).isShown());
        assertFalse(file.findViewById(R.id.contacts).isShown());
        assertTrue(Host.describe(file).contains("Sign in to the app first"));
    }

    /** Starts the share screen as Android does for the intent. */
    private static ImportFileActivity share(Intent intent) {
        // starting an activity moves the shared stream and text into the intent's ClipData
        intent.migrateExtraStreamToClipData(Application.getContext());
        return Robolectric.buildActivity(ImportFileActivity.class, intent).setup().get();
    }
}
