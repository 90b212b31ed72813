/*
 * Prepares a picked video for a chat and reports its status through LiveData fields that a screen
 * can observe. startJob acts once per instance. With auto compression it hands the file to the
 * compressor library, and that library calls back into this object. On success the callback either
 * encrypts the compressed copy or sends it as a plain video. Without compression startJob goes
 * straight to start, which on a background thread writes an encrypted JPEG thumbnail and an
 * encrypted copy of the file into the chat's folder, then builds a ChatMessage for
 * FileFragment.sendFile. fileDecryptor tells cancel which stage is running, and the failure,
 * success and cancel paths post true to isDone.
 */
package dorreren.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.abedelazizshe.lightcompressorlibrary.config.Configuration;
import com.abedelazizshe.lightcompressorlibrary.config.StorageConfiguration;
import com.abedelazizshe.lightcompressorlibrary.config.VideoResizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

import dorreren.me.addfile.FileFragment;
import dorreren.me.addfile.Photo;
import dorreren.me.db.ChatMessage;
import dorreren.me.files.FileInfo;

public class VideoCompressViewModel extends ViewModel implements CompressionListener {

    /**
     * One random source shared by all instances, used only to draw the per-file text keys.
     */
    private static final SecureRandom FILE_KEY_RANDOM = new SecureRandom();

    private Logger log = Logger.getInstanse();

    /**
     * text holds the HTML status line, progress an integer percent and isDone turns true when the
     * job has ended.
     */
    public MutableLiveData<Spanned> text = new MutableLiveData<>();
    public MutableLiveData<Integer> progress = new MutableLiveData<>();
    public MutableLiveData<Boolean> isDone = new MutableLiveData<>();

    private int chatId;
    private boolean encrFile;
    private File inputVideo;
    private File outputFile;
    /**
     * Set by the first startJob call so that later calls return without starting a second job.
     */
    private boolean started;
    private Context context = Application.getContext();
    /**
     * Stays null until start runs; cancel uses this to choose between interrupting encryption and
     * cancelling compression.
     */
    private Thread fileDecryptor;
    /**
     * Last percent posted, so updateProgress posts only when the whole number changes, which is at
     * most about 101 posts for a file of any size.
     */
    private int prevProgress = -1;

    /**
     * setValue here assumes construction on the main thread; later updates use postValue because
     * compressor callbacks and the encryption thread run off it.
     */
    public VideoCompressViewModel() {
        isDone.setValue(false);
        progress.setValue(0);
    }

    /**
     * Draws 32 characters filtered to letters and digits, then lowercases them, so the key holds
     * only a-z and 0-9.
     */
    private static String randomFileKey() {
        return RandomStringUtils.random(32, 0, 0, true, true, null, FILE_KEY_RANDOM).toLowerCase();
    }

    /**
     * videoQuality and sizeLimit only matter when autoCompression is true; encrFile is read later
     * in onSuccess.
     */
    public void startJob(File inputVideo, boolean encrFile, boolean autoCompression, int chatId, VideoQuality videoQuality, int sizeLimit) {
        if (started) return;
        started = true;
        this.inputVideo = inputVideo;
        this.encrFile = encrFile;
        this.chatId = chatId;
        // Same name as the input but inside the app's private files directory; on an unencrypted
        // success it is renamed back over the input.
        outputFile = new File(context.getFilesDir(), this.inputVideo.getName());
        if (autoCompression) {
            log.d("Start compressing video. Quality: %s", videoQuality);
            List<Uri> paths = new LinkedList<>();
            paths.add(Uri.fromFile(inputVideo));
            List<String> inputParams = new LinkedList<>();
            inputParams.add("some-name.mp4");
            VideoResizer videoResizer = VideoResizer.Companion.limitSize(sizeLimit);
            Configuration configuration = new Configuration(videoQuality, false, null, false, videoResizer, inputParams);
            // the compressed video always goes to outputFile
            StorageConfiguration storageConfiguration = new StorageConfiguration() {
                @Override
                public File createFileToSave(Context context, File file, String s, boolean b) {
                    return outputFile;
                }
            };
            // This object is the listener, so results arrive in onProgress, onSuccess, onFailure,
            // onStart and onCancelled.
            VideoCompressor.start(context, paths, false, storageConfiguration, configuration, this);
        } else {
            // Without compression the original file is encrypted directly, with a fresh 16-byte
            // vector, 32-byte AES key and text key for this job.
            byte[] VECTOR = Utils.getRandomData(16);
            byte[] FILE_AES_KEY = Utils.getRandomData(32);
            String FILE_KEY = randomFileKey();
            FileInfo fileInfo = new FileInfo(this.inputVideo.getName(), this.inputVideo.length(), FILE_AES_KEY, VECTOR, FILE_KEY);
            start(fileInfo, this.inputVideo, chatId);
        }
    }

    @Override
    public void onCancelled(int i) {
        // Only logs; on the cancel path, cancel() itself posts isDone.
        log.d("Video compression (%d) canceled", i);
    }

    @Override
    public void onFailure(int i, String s) {
        log.e("Video compression (%d) failed! (%s)", i, s);
        // Ends the job without sending anything.
        isDone.postValue(true);
    }

    @Override
    public void onProgress(int i, float percent) {
        // The percent is truncated for both the text and the bar, so 42.9 shows as 42.
        text.postValue(Html.fromHtml(context.getString(R.string.filepreparing, inputVideo.getName(), (int) percent)));
        progress.postValue((int) percent);
    }

    @Override
    public void onStart(int i) {
        log.d("Video compression (%d) started", i);
    }

    @Override
    public void onSuccess(int i, long l, String s) {
        log.d("Compress completed. Input size: %s Output size: %s", Utils.readableFileSize(inputVideo.length()), Utils.readableFileSize(outputFile.length()));
        // encrFile chooses between encrypting the compressed copy through start and sending it
        // unencrypted as a Photo.
        if (encrFile) {
            byte[] VECTOR = Utils.getRandomData(16);
            byte[] FILE_AES_KEY = Utils.getRandomData(32);
            // Each encryption gets its own vector, key and text key, the same way as the
            // uncompressed branch.
            String FILE_KEY = randomFileKey();
            FileInfo fileInfo = new FileInfo(outputFile.getName(), outputFile.length(), FILE_AES_KEY, VECTOR, FILE_KEY);
            start(fileInfo, outputFile, chatId);
        } else {
            Photo photo = new Photo();
            // The compressed file takes the input's path, so the Photo below points at the
            // compressed video.
            outputFile.renameTo(inputVideo);
            photo.path = inputVideo.getAbsolutePath();
            photo.isVideo = true;
            FileFragment.sendPhoto(photo, chatId);
            MainActivity activity = ChatService.getMainActivity();
            // Pops the file screen only if it is still the one showing.
            if (activity != null && activity.getCurrentAppScreen() == AppScreen.FILE) {
                activity.getSupportFragmentManager().popBackStack();
            }
            isDone.postValue(true);
        }
    }

    /**
     * With an encryption thread running, it only interrupts it, and the thread deletes the source
     * and posts isDone itself. Otherwise it stops the compressor, ends the job and deletes the
     * input.
     */
    public void cancel() {
        log.w("Cancelling compression...");
        if (fileDecryptor != null) {
            fileDecryptor.interrupt();
        } else {
            VideoCompressor.cancel();
            isDone.postValue(true);
            inputVideo.delete();
        }
    }

    /**
     * Posts the status text, then reads f in 10 KB chunks on a new thread and writes them through
     * an encrypting stream, updating progress as it goes.
     */
    public void start(FileInfo fileInfo, File f, int chatId) {
        String fileSizeHR = Utils.readableFileSize(fileInfo.SIZE);
        text.postValue(Html.fromHtml(context.getString(R.string.filedecryption, fileInfo.NAME, fileSizeHR)));
        fileDecryptor = new Thread() {
            long size;
            long read;

            private void updateProgress() {
                // Percent is read divided by one hundredth of size: for example, a size of
                // 2,000,000 and read of 500,000 give 500000 / 20000 = 25.
                int progressI = (int) (read / (size / 100.0F));
                if (prevProgress != progressI) {
                    progress.postValue(progressI);
                    prevProgress = progressI;
                }
            }

            @Override
            public void run() {
                try {
                    size = fileInfo.SIZE;
                    final Context context = Application.getContext();
                    // Files land in <filesDir>/<login>/chat_content/<chatId>/, with the thumbnail
                    // in a preview subfolder.
                    File chatContentDir = new File(new File(context.getFilesDir(), ChatService.getInstance().getLogin()), "chat_content");
                    File chatDir = new File(chatContentDir, Integer.toString(chatId));
                    File previewDir = new File(chatDir, "preview");
                    previewDir.mkdirs();
                    chatDir.mkdirs();
                    // Both outputs keep f's name; the thumbnail adds ".jpg".
                    File encryptedFilePreview = new File(previewDir, f.getName() + ".jpg");
                    File encryptedFile = new File(chatDir, f.getName());
                    Bitmap bMap = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    // The thumbnail's size is kept so the message can lay out the preview before
                    // decrypting it.
                    int previewHeight = bMap.getHeight();
                    int previewWidth = bMap.getWidth();
                    RsaUtils rsaUtils = RsaUtils.getInstance(context);
                    // The thumbnail and the file are encrypted with the same key and vector from
                    // fileInfo; the JPEG is written at quality 40.
                    try (OutputStream foutPreview = rsaUtils.encryptFile(encryptedFilePreview.getAbsolutePath(), fileInfo.FILE_AES_KEY, fileInfo.VECTOR)) {
                        bMap.compress(Bitmap.CompressFormat.JPEG, 40, foutPreview);
                    }
                    try (OutputStream fout = rsaUtils.encryptFile(encryptedFile.getAbsolutePath(), fileInfo.FILE_AES_KEY, fileInfo.VECTOR);
                         InputStream in = new FileInputStream(f)) {
                        int len;
                        byte[] buf = new byte[10240];
                        // The first read happens before the loop, so progress is posted even for
                        // an empty file. The loop ends at end of stream or on interrupt, in which
                        // case the encrypted file is left partly written.
                        len = in.read(buf);
                        if (len != -1) read += len;
                        updateProgress();
                        while (len != -1 && !isInterrupted()) {
                            fout.write(buf, 0, len);
                            len = in.read(buf);
                            if (len != -1) read += len;
                            updateProgress();
                        }
                    }
                    updateProgress();
                    // When interrupted, the source file is deleted and the job ends without a
                    // message.
                    if (isInterrupted()) {
                        f.delete();
                        isDone.postValue(true);
                        return;
                    }
                    // The message points at the encrypted file and preview and is flagged as
                    // temporary, sent by this user, with a correct signature.
                    ChatMessage chatMessage = new ChatMessage(System.currentTimeMillis(), encryptedFile.getAbsolutePath(), chatId, null);
                    chatMessage.setPreviewPath(encryptedFilePreview.getAbsolutePath());
                    chatMessage.setImgPreviewHeight(previewHeight);
                    chatMessage.setImgPreviewWidth(previewWidth);
                    chatMessage.setSignCorrect(true);
                    chatMessage.setTmpFlag(true);
                    chatMessage.setChatContactId(ChatService.getInstance().getUserId());
                    chatMessage.setFileSentByMe(true);
                    FileFragment.sendFile(chatMessage, fileInfo, chatId, null);
                    isDone.postValue(true);
                } catch (Exception e) {
                    log.e("Can't encrypt file", e);
                    isDone.postValue(true);
                }
            }
        };
        fileDecryptor.start();
    }

}
