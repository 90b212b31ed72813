/*
 * Shows a chat attachment picker: a grid of device photos and videos grouped into albums, a camera
 * shortcut, and a send or cancel button. onCreateView puts a path label and an album spinner into
 * the action bar, then fetchInfo queries MediaStore for album counts and previews and posts
 * adapter setup to the main handler. Camera captures go through dispatchCameraIntent, which
 * records the target path in mCurrentPhotoPath for onActivityResult to read. The static sendPhoto
 * re-encodes, optionally encrypts and previews an image on the worker handler, then sendFile
 * stores the message and posts list updates and the upload to the main handler. Selected photos
 * and files live in the Application context and are cleared once sending is queued.
 */
package dorreren.me.addfile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONObject;

import toasty.Toasty;

import dorreren.me.AppScreen;
import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.BaseFragment;
import dorreren.me.ChatFragment;
import dorreren.me.ChatService;
import dorreren.me.DevicesFragment;
import dorreren.me.Logger;
import dorreren.me.MainActivity;
import dorreren.me.MessageType;
import dorreren.me.R;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.VideoCompressDialog;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatDB;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;
import dorreren.me.db.QuotedMessage;
import dorreren.me.files.CipherOutputStreamEx;
import dorreren.me.files.FileInfo;

/**
 * Listens for clicks on the send or cancel group and for album spinner selections; chatId must be
 * set through setChatId, or restored from saved state, before anything is sent.
 */
public class FileFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener{

    /**
     * Separate request codes let onActivityResult tell a captured photo from a captured video.
     */
    private final int REQUEST_TAKE_PHOTO = 43;
    private final int REQUEST_TAKE_VIDEO = 44;
    /**
     * Keys for the saved-instance Bundle written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private final String PHOTO_PATH = "photoPath";
    private final String CHAT_ID = "chat_id";
    private final String CAPTURED_PHOTOS = "captured_photos";
    private final String SELECTED_ALBUM_ID = "selectedAlbumID";
    private final String SELECTED_ALBUM_TYPE = "selectedAlbumType";

    RecyclerView imagesRecyclerView;
    /**
     * Absolute path of the file the camera app writes into; set in createImageFile, saved across
     * recreation, and set to null once a successful capture has been handed off.
     */
    private String mCurrentPhotoPath;
    private TextView pathTextView;
    private CustomSpinner albumSelector;
    @BindView(R.id.pager) ViewPager pager;
    @BindView(R.id.galleryLoading) ProgressBar galleryLoading;
    @BindView(R.id.cancelGroup) View cancelGroup;
    @BindView(R.id.cancelButton) TextView cancelButton;
    @BindView(R.id.counter) TextView counter;
    private Dialog dlg;
    private SharedPreferences pref;
    private Resources res;
    private Logger log = Logger.getInstanse();
    /**
     * Raw list saved as a parcelable list and replaced wholesale from the Bundle on recreation.
     */
    private ArrayList capturedPhoto = new ArrayList();

    /**
     * Stays 0 unless setChatId or a restored Bundle supplies a value.
     */
    private int chatId;
    /**
     * Main-thread handler, assigned in onCreateView; both the scroll listener and fetchInfo post
     * to it.
     */
    private Handler handler;

    private GalleryAdapter galleryAdapter;
    private AlbumSelectorAdapter albumAdapter;
    /**
     * Spinner positions index this list directly: All photos is inserted at 0, then All videos if
     * any video exists, then the app album if it is non-empty.
     */
    private List<Album> albumsList = new LinkedList<>();

    private Uri photoURI;

    /**
     * Posted with a delay after removing any pending copy, so a burst of scroll events asks the
     * adapter for more items only once they pause for 100 ms.
     */
    Runnable loadMoreData = new Runnable() {
        @Override
        public void run() {
            galleryAdapter.loadMoreData();
        }
    };

    /**
     * fetchInfo replaces this with a fresh Album; onClick deletes the files of any of its photos
     * flagged beDeleted.
     */
    private Album allPhotos = new Album();

    /**
     * Creates the output file first, grants every matching camera activity read and write access
     * to its content URI, then launches the capture. If file creation throws IOException it is
     * logged, photoFile stays null and no camera is started; any other exception shows an error
     * toast.
     */
    public void dispatchCameraIntent(boolean isVideo) {
        Intent cameraIntent = new Intent(isVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            try {
                photoFile = createImageFile(isVideo);
                // This local URI shadows the field and serves only the grant loop below.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        "dorreren.me.provider",
                        photoFile);
                // Grants go to every package that resolves the intent because the user may pick
                // any of them, and without a grant the camera could not write to the provider URI.
                List<ResolveInfo> cameraActivities = getContext().getPackageManager().
                        queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo activity : cameraActivities) {
                    String packageName = activity.activityInfo.packageName;
                    getContext().grantUriPermission(packageName, photoURI,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (IOException ex) {
                log.e("can't create file", ex);
            }
            if (photoFile != null) {
                // The field keeps the URI handed over as EXTRA_OUTPUT, so the camera writes the
                // full-size result into photoFile instead of returning a thumbnail.
                photoURI = FileProvider.getUriForFile(getActivity(),
                "dorreren.me.provider",
                photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The ignore-lock flag on ChatService is set just before control leaves for the
                // external camera activity.
                ChatService.setIgnoreLock(true);
                startActivityForResult(cameraIntent, isVideo?REQUEST_TAKE_VIDEO:REQUEST_TAKE_PHOTO);
            }
        } catch (Exception e) {
            Toasty.error(requireActivity(), R.string.wtf_error).show();
            log.e("Can't take photo", e);
        }
    }
    /**
     * Files go to the Application's temp directory when encryption is on (the default), otherwise
     * to the public DCIM/Camera folder. Photo names end in .jpg, while nothing is added after the
     * video timestamp. createNewFile leaves an empty placeholder, and any IOException reaches the
     * inner catch in dispatchCameraIntent.
     */
    private File createImageFile(boolean isVideo) throws IOException {
        // Create an image file name
        boolean fileEncr = AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_ENCR_FILES, true);
        String timeStamp = new SimpleDateFormat("", Application.getContext().getLocale()).format(new Date());
        String fileName;
        if (isVideo == true) {
            fileName = "DorrerenVideo_" + timeStamp + "";
        } else{
            fileName = "DorrerenPhoto_" + timeStamp + ".jpg";
        }

        // The public camera folder is created if missing, before the target directory is chosen.
        File defDir = new File(Environment.getExternalStorageDirectory(), "/DCIM/Camera/");
        if (!defDir.exists()) {
            defDir.mkdirs();
        }

        File image;
        if (fileEncr) {
            File cacheDir = Application.getContext().getTmpDir();
            image = new File(cacheDir, fileName);
        } else {
             image = new File(defDir, fileName);
        }

        image.createNewFile();
        // The only place outside state restore that sets the path onActivityResult reads.
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * Saves the chat id, the pending camera path and the current album; onCreateView reads them
     * all back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CHAT_ID, chatId);
        if(mCurrentPhotoPath != null)
            outState.putString(PHOTO_PATH, mCurrentPhotoPath);
        if (galleryAdapter != null) {
            // A null album id is saved as -1, which onCreateView turns back into null.
            Long albumID = galleryAdapter.getAlbumId();
            if(albumID == null)
                albumID = -1L;
            // The album type is saved by enum name, and fetchInfo restores it with valueOf.
            outState.putString(SELECTED_ALBUM_TYPE, galleryAdapter.getAlbumType().toString());
            outState.putLong(SELECTED_ALBUM_ID, albumID);
        }
        outState.putParcelableArrayList(CAPTURED_PHOTOS, capturedPhoto);
    }

    /**
     * Re-sends a photo already stored as message msgId. Its file, and unless it is an encrypted
     * outgoing video its preview, are copied into this chat's content folder, and a new message
     * whose text is the FileInfo JSON is stored and sent. The copies always go under the internal
     * files directory and the new message is always marked encrypted.
     */
    private void sendPhoto(FileInfo fileInfo, long msgId){
        final ChatService chatService = ChatService.getInstance();
        final Chat chat = ChatService.getContactListAdapter().getChatById(chatId);
        ChatDB db = ChatDB.getInstance(getContext());

        ChatMessage cm = db.getChatMessageById(msgId);

        cm.setServerId(null);
        cm.setId(null);
        cm.setState(MessageState.UNSENT);
        cm.setMsgLifetime(chat.getMessagesLifetime());

        // The message body is the FileInfo JSON, so the receiver gets the file description rather
        // than a path.
        final ChatMessage newMsg = new ChatMessage(MessageState.UNSENT, "" + fileInfo.toJsonString(null),
                System.currentTimeMillis(), chat.getChatId(), true, Long.MAX_VALUE, null);
        newMsg.setChatContactId(ChatService.getInstance().getUserId());
        newMsg.setSignCorrect(true);
        newMsg.setMsgLifetime(chat.getMessagesLifetime());

        // Layout is filesDir/<login>/chat_content/<chatId>, with previews in a preview subfolder.
        File fileLogDir = new File(getContext().getFilesDir(), ChatService.getInstance().getLogin());
        File fileDir = new File(fileLogDir, "chat_content");

        File chatFileDir = new File(fileDir, Integer.toString(chatId));

        File chatPreviewDir = new File(chatFileDir, "preview");

        if (!chatFileDir.exists()) chatFileDir.mkdirs();

        if (!chatFileDir.exists())
            chatFileDir.mkdirs();

        // Both copies are named after fileInfo.NAME and are resolved through
        // Utils.getNonExistenFilename.
        File nonExistentFile = Utils.getNonExistenFilename(new File(chatFileDir, fileInfo.NAME));
        File newPreviewFile = Utils.getNonExistenFilename(new File(chatPreviewDir, fileInfo.NAME));

        try {
            FileUtils.copyFile(new File(cm.getFilelocalPath()), nonExistentFile);
            // Encrypted outgoing videos have only their main file copied.
            if (cm.getType() != MessageType.VIDEO_OUT_ENCR)
                FileUtils.copyFile(new File(cm.getPreviewPath()), newPreviewFile);
        } catch (Exception e) {
            // A failed copy returns before anything is stored or sent, so no half-built message
            // appears.
            log.e("Can't create file copy", e);
            return;
        }

        newMsg.setPreviewPath(newPreviewFile.getAbsolutePath());
        newMsg.setFilelocalPath(nonExistentFile.getAbsolutePath());
        newMsg.setFileEncr(true);
        newMsg.setImgPreviewHeight(cm.getImgPreviewHeight());
        newMsg.setImgPreviewWidth(cm.getImgPreviewWidth());

        // Stored first, then handed to ChatService for sending.
        db.addMessage(false, chatId, newMsg);

        chatService.sendMessage(newMsg, chat, true, false);

        // Scrolls only when the open chat screen shows this same chat.
        final MainActivity mainActivity = ChatService.getMainActivity();
        if (mainActivity != null) {
            ChatFragment chatFragment = mainActivity.getChatFragment();
            if (chatFragment != null) {
                Chat currentChat = chatFragment.getChat();
                if (currentChat != null && currentChat.getChatId() == chatId)
                    chatFragment.scrollChat(true);
            }
        }
    }

    /**
     * Treats photo.path as a plain file path.
     */
    public static void sendPhoto(Photo photo, final int chatId) {
        sendPhoto(photo, chatId, false);
    }

    /**
     * All decoding, encoding and encryption run on the worker handler, off the main thread. Videos
     * are passed to sendFile unchanged. Images are decoded and rotated at the configured
     * resolution, re-encoded into the chat folder, given a preview, and sent through sendFile. On
     * IOException the photo is logged and not sent.
     */
    public static void sendPhoto(final Photo photo, final int chatId, final boolean byUri) {
        final Handler workerHandler = Application.getWorkerHandler();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    FileInfo fileInfo = null;
                    ChatMessage newMsg;

                    String photoName;
                    long photoSize;

                    if (byUri) {
                        // For content URIs, size and display name come from the OpenableColumns
                        // row; if no row is returned, the IOException thrown here is caught below,
                        // so nothing is sent.
                        Cursor cursor = Application.getContext().getContentResolver().query(Uri.parse(photo.path), null, null, null, null);
                        if (cursor != null && cursor.moveToNext()) {
                            photoSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                            photoName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            cursor.close();
                        } else {
                            throw new IOException("Can' obtain photo data for uri: " + photo.path);
                        }
                    } else {
                        File file = new File(photo.path);
                        photoSize = file.length();
                        photoName = file.getName();
                    }

                    // Both settings default to true when never set.
                    boolean compress = AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_PHOTO_COMPRESSION, true);
                    boolean fileEncr = AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_ENCR_FILES, true);

                    ChatService.getInstance();
                    Context context = Application.getContext();
                    // Encrypted output goes to private internal storage, plain output to the app's
                    // external files folder, each under <login>/chat_content/<chatId>.
                    File fileLogDir = new File(fileEncr ? context.getFilesDir() : context.getExternalFilesDir(null), ChatService.getInstance().getLogin());
                    File fileDir = new File(fileLogDir, "chat_content");

                    File chatFileDir = new File(fileDir, Integer.toString(chatId));
                    if (!chatFileDir.exists())
                        chatFileDir.mkdirs();

                    File previewDir = new File(chatFileDir, "preview");
                    if (!previewDir.exists())
                        previewDir.mkdirs();

                    // The message text is the original path and no FileInfo is passed, so the
                    // video is uploaded from where it already lies.
                    if (photo.isVideo == true) {
                        newMsg = new ChatMessage(System.currentTimeMillis(), photo.path, chatId, null);
                        newMsg.setSignCorrect(true);
                        newMsg.setChatContactId(ChatService.getInstance().getUserId());
                        sendFile(newMsg, null, chatId, null);
                        return;
                    } else {
                        Bitmap photoData;
                        // The image is decoded and re-encoded here rather than copied, so the
                        // stored bytes come from this bitmap.
                        photoData = Utils.rotateBitmap(photo.path, AppSettings.getInstance().getSharedPreferences().getInt(ChatService.CFG_PHOTO_RESOLUTION, 0), byUri);

                        String fileExt = Utils.getFileExtension(photoName);

                        int previewWidth, previewHeight;
                        // Used only when the bitmap is wider than the preview width, so it is
                        // below 1; for a preview width of 400 and a 1600-pixel photo it is 0.25,
                        // which yields a 400-pixel-wide preview.
                        float scaleRatio = (float) ChatListAdapter.getImagePreviewWidth() / photoData.getWidth();

                        // The main file and preview share the photo's name, in the chat folder and
                        // its preview subfolder.
                        File nonExistentFile = Utils.getNonExistenFilename(new File(chatFileDir, photoName));
                        File newPreviewFile = Utils.getNonExistenFilename(new File(previewDir, photoName));
                        if (!fileEncr) {

                            // A png extension stays PNG; every other extension is re-encoded as
                            // JPEG at 80 when compression is on, else 100.
                            if ("png".equals(fileExt))
                                photoData.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(nonExistentFile, false));
                            else
                                photoData.compress(Bitmap.CompressFormat.JPEG, compress ? 80 : 100, new FileOutputStream(nonExistentFile, false));

                            // Only images wider than the preview width get a scaled preview file;
                            // narrower ones use the main file as their preview at full size.
                            if (photoData.getWidth() > ChatListAdapter.getImagePreviewWidth()) {
                                final Pair<Integer, Integer> resizedDimens = Utils.
                                        resizeAndSaveBitmap(photoData, scaleRatio, new FileOutputStream(newPreviewFile), false);
                                previewWidth = resizedDimens.first;
                                previewHeight = resizedDimens.second;
                            } else {
                                newPreviewFile = nonExistentFile;
                                previewWidth = photoData.getWidth();
                                previewHeight = photoData.getHeight();
                            }
                        } else {

                            // Each photo gets a fresh random 32-byte key and 16-byte IV, and the
                            // same pair is used for the photo and its preview stream.
                            RsaUtils rsaUtils = RsaUtils.getInstance(Application.getContext());
                            byte[] iv = Utils.getRandomData(16);
                            byte[] key = Utils.getRandomData(32);
                            CipherOutputStreamEx encrStream = rsaUtils.encryptFile(nonExistentFile.getAbsolutePath(), key, iv);
                            CipherOutputStreamEx previewEncrStream = rsaUtils.encryptFile(newPreviewFile.getAbsolutePath(), key, iv);

                            if ("png".equals(fileExt))
                                photoData.compress(Bitmap.CompressFormat.PNG, 100, encrStream);
                            else
                                photoData.compress(Bitmap.CompressFormat.JPEG, compress ? 80 : 100, encrStream);
                            // Closed before getWritten is read for the FileInfo size below.
                            encrStream.close();

                            if (photoData.getWidth() > ChatListAdapter.getImagePreviewWidth()) {
                                final Pair<Integer, Integer> resizedDimens = Utils.
                                        resizeAndSaveBitmap(photoData, scaleRatio, previewEncrStream, false);
                                previewWidth = resizedDimens.first;
                                previewHeight = resizedDimens.second;
                            } else {
                                newPreviewFile = nonExistentFile;
                                previewWidth = photoData.getWidth();
                                previewHeight = photoData.getHeight();
                            }

                            // FileInfo records the name, bytes written, key, IV, a random
                            // 32-character lowercase alphanumeric string and the local path; its
                            // JSON becomes the message text.
                            fileInfo = new FileInfo(photoName, encrStream.getWritten(), key, iv,
                                    RandomStringUtils.randomAlphanumeric(32).toLowerCase(),
                                    nonExistentFile.getAbsolutePath());
                        }
                        // Logs the source size next to the re-encoded file size to show the effect
                        // of compression.
                        Logger.getInstanse().d("Before compression: %d after compression: %d", photoSize, nonExistentFile.length());

                        // Encrypted messages carry the FileInfo JSON as text and the local output
                        // path via setDecrFilePath, which sendFile uploads from; plain messages
                        // carry the path itself as text.
                        if (fileEncr) {
                            newMsg = new ChatMessage(System.currentTimeMillis(), "" + fileInfo.toJsonString(null), chatId);
                            newMsg.setDecrFilePath(nonExistentFile.getAbsolutePath());
                        } else {
                            newMsg = new ChatMessage(System.currentTimeMillis(), nonExistentFile.getAbsolutePath(), chatId);
                        }
                        newMsg.setFileEncr(fileEncr);
                        newMsg.setSignCorrect(true);
                        newMsg.setChatContactId(ChatService.getInstance().getUserId());
                        newMsg.setPreviewPath(newPreviewFile.getAbsolutePath());
                        newMsg.setImgPreviewWidth(previewWidth);
                        newMsg.setImgPreviewHeight(previewHeight);

                        // beDeleted marks temporary sources, such as encrypted camera captures,
                        // whose original file is removed below.
                        newMsg.setFileSentByMe(photo.beDeleted);

                        sendFile(newMsg, fileInfo, chatId, null);

                        // The source can go because the upload reads the new copy in the chat
                        // folder, never photo.path.
                        if (photo.beDeleted)
                            new File(photo.path).delete();
                    }
                } catch (IOException e) {
                    // Only IOException is caught here.
                    Logger.getInstanse().e("can't send photo", e);
                }
            }
        });
    }

    /**
     * Sends text quoting a downloaded picture; the new message shows that picture from its local file.
     */
    public static void sendQuotedImage(ChatMessage quoted, int chatId, String text, Runnable onDone) {
        // The new message points at the quoted message's own file and preview, so both share the
        // same files on disk. If the chat is unknown the method returns without running onDone;
        // otherwise onDone is posted to the main handler once the message has been handed to
        // sendMessage.
        final Chat chat = ChatService.getContactListAdapter().getChatById(chatId);
        if (chat == null)
            return;
        ChatService chatService = ChatService.getInstance();
        ChatMessage newMsg = new ChatMessage(MessageState.UNSENT, text, System.currentTimeMillis(), chatId, true,
                Long.MAX_VALUE, null, QuotedMessage.fromImageMessage(quoted));
        newMsg.setMsgLifetime(chat.getMessagesLifetime());
        newMsg.setSignCorrect(true);
        newMsg.setChatContactId(chatService.getUserId());
        newMsg.setFilelocalPath(quoted.getFilelocalPath());
        newMsg.setPreviewPath(quoted.getPreviewPath());
        newMsg.setImgPreviewWidth(quoted.getImgPreviewWidth());
        newMsg.setImgPreviewHeight(quoted.getImgPreviewHeight());
        newMsg.setFileEncr(quoted.isFileEncr());
        ChatDB.getInstance(Application.getContext()).addMessage(false, chatId, newMsg);
        chatService.sendMessage(newMsg, chat, true, false);
        Application.getHandler().post(onDone);
    }

    /**
     * Treats the message's file reference as a plain path.
     */
    public static void sendFile(ChatMessage msg, FileInfo fileInfo, int chatId, JSONObject contactInfo) {
        sendFile(msg, fileInfo, chatId, contactInfo, false);
    }

    /**
     * Stores the message on the calling thread, then posts to the main handler the list insert, a
     * scroll to the bottom when this chat is open, and the upload start. It returns without
     * storing anything if the chat id matches no chat.
     */
    public static void sendFile(final ChatMessage msg, final FileInfo fileInfo, final int chatId, final JSONObject contactInfo, final boolean byUri) {
        final Chat chat = ChatService.getContactListAdapter().getChatById(chatId);
        if (chat == null)
            return;
        final ChatDB db = ChatDB.getInstance(Application.getContext());
        // The database write happens before the UI runnable is queued; that runnable later passes
        // msg.getId() to the uploader.
        db.addMessage(true, chat.getChatId(), msg);

        final Handler handler = Application.getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The uploader id is read when the runnable runs on the main thread, not when
                // sendFile is called.
                msg.setLoaderId(ChatService.getInstance().getCurrentUploaderId());
                ChatListAdapter chatAdapter = db.getChatAdapter(chatId, false);
                // addMessage returns the insert position, so only that row is animated in.
                chatAdapter.notifyItemInserted(chatAdapter.addMessage(msg));
                final MainActivity mainActivity = ChatService.getMainActivity();
                if (mainActivity != null) {
                    ChatFragment chatFragment = mainActivity.getChatFragment();
                    if (chatFragment != null) {
                        Chat currentChat = chatFragment.getChat();
                        if (currentChat != null && currentChat.getChatId() == chatAdapter.getContactId())
                            chatFragment.scrollChat(true);
                    }
                }
                // The upload source is the local output path for encrypted messages and the
                // message text otherwise; a FileInfo already held in msg.tmpFileInfo wins over the
                // argument.
                ChatService.getInstance().startFileUploading(msg.isFileEncr() ? msg.getDecrFilePath() : msg.getText(), chatAdapter, msg.getId(), contactInfo, msg.tmpFileInfo == null ? fileInfo : msg.tmpFileInfo, byUri);
            }
        });
    }

    /**
     * Handles only the two capture request codes. On success it builds a Photo from
     * mCurrentPhotoPath, marks it for deletion when encryption is on, registers plain captures
     * with the media scanner so they show in the gallery, then sends it or opens the video
     * compression dialog. Either way the shared selection is cleared and this screen is popped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_TAKE_VIDEO) && resultCode == Activity.RESULT_OK) {
            // Defaults: encryption and compression on, quality 0, size limit 1080.
            boolean encrypt = AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_ENCR_FILES, true);
            boolean compress = AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_VIDEO_COMPRESSION, true);
            int quality = AppSettings.getInstance().getSharedPreferences().getInt(ChatService.CFG_VIDEO_QUALITY, 0);
            int sizeLimit = AppSettings.getInstance().getSharedPreferences().getInt(ChatService.CFG_VIDEO_SIZE, 1080);

            // After recreation this path comes from the saved Bundle, which is why
            // onSaveInstanceState stores it.
            File file = new File(mCurrentPhotoPath);

            Photo photo = new Photo();
            photo.checked = true;
            // Encrypted captures sit in the temp directory, so after re-encoding the source is
            // deleted; plain captures stay in DCIM.
            photo.beDeleted = encrypt;
            photo.isVideo = requestCode == REQUEST_TAKE_VIDEO;

            if (!encrypt) {
                final String mime = Utils.getMimeType(file.getAbsolutePath());
                MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, new String[]{mime}, new MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        log.d("Scan completed! %s added", mime);
                    }
                });
            }

            photo.path = mCurrentPhotoPath;

            // Cleared so the canceled branch below cannot delete a capture that was just handed
            // off.
            mCurrentPhotoPath = null;

            // Videos with encryption or compression on go to VideoCompressDialog with the path and
            // settings; for example, a video taken with both off goes to sendPhoto, which hands it
            // straight to sendFile.
            if ((encrypt || compress) && photo.isVideo) {
                Bundle args = new Bundle();
                args.putString("path", photo.path);
                args.putBoolean("encr_file", encrypt);
                args.putInt("chat_id", chatId);
                args.putInt("quality", quality);
                args.putInt("size", sizeLimit);
                args.putBoolean("compress", compress);
                VideoCompressDialog dialog = new VideoCompressDialog();

                dialog.setArguments(args);
                dialog.show(getParentFragmentManager(), null);

                Application.getContext().clearPhotoData();
                getFragmentManager().popBackStack();

            } else {
                sendPhoto(photo, chatId);

                Application.getContext().clearPhotoData();
                getFragmentManager().popBackStack();
            }
        }

        // On cancel, the empty placeholder made by createImageFile is deleted.
        if ((requestCode == REQUEST_TAKE_PHOTO || requestCode == REQUEST_TAKE_VIDEO) && resultCode == Activity.RESULT_CANCELED) {
            if (mCurrentPhotoPath != null)
                new File(mCurrentPhotoPath).delete();
        }
    }

    /**
     * Restores saved state, puts a custom action bar view holding the path label and album spinner
     * in place, inflates and binds the main layout, and builds a three-column grid inside a
     * ViewPager. The album list and gallery adapter are then filled by fetchInfo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        handler = Application.getHandler();
        String selectedAlbumType = null;
        long selectedAlbumID = -1;
        if (savedInstanceState != null) {
            // The list is replaced by the one saved in onSaveInstanceState.
            capturedPhoto = new ArrayList();
            capturedPhoto = savedInstanceState.getParcelableArrayList(CAPTURED_PHOTOS);
            mCurrentPhotoPath = savedInstanceState.getString(PHOTO_PATH, null);
            chatId = savedInstanceState.getInt(CHAT_ID, 0);
        }

        final MainActivity mainActivity = (MainActivity) getActivity();

        // This first inflation feeds only the action bar, so its views are looked up by hand;
        // ButterKnife binds the second inflation, which is the returned view.
        View rootView = inflater.inflate(R.layout.file_frg_toolbar, null);
        pathTextView = (TextView) rootView.findViewById(R.id.path);
        albumSelector = (CustomSpinner) rootView.findViewById(R.id.album);

        // The grid is created in code and handed to FilePageAdapter rather than taken from a
        // layout.
        imagesRecyclerView = new RecyclerView(mainActivity);

        res = Application.getContext().getResources();

        mainActivity.setTitle(null);
        mainActivity.setSubTitle(null);
        mainActivity.getSupportActionBar().setCustomView(rootView);
        mainActivity.getSupportActionBar().setDisplayShowCustomEnabled(true);

        rootView = inflater.inflate(R.layout.frg_files, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        mainActivity.setFragment(this);

        setHasOptionsMenu(true);

        hideKeyboard(mainActivity.getCurrentFocus());

        cancelGroup.setOnClickListener(this);

        galleryAdapter = new GalleryAdapter(Application.getContext(), this);
        final GridLayoutManager mLayoutManager = new GridLayoutManager(Application.getContext(), 3);
        imagesRecyclerView.setLayoutManager(mLayoutManager);
        imagesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // More items are requested only while scrolling down once position 10 is visible; in a
        // three-column grid that is the fourth row.
        imagesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    if (mLayoutManager.findLastVisibleItemPosition() >= 10) {
                        handler.removeCallbacks(loadMoreData);
                        handler.postDelayed(loadMoreData, 100);
                     }
                }
            }
        });

        pref = AppSettings.getInstance().getSharedPreferences();

        // The -1 sentinel saved for a missing album id becomes null again.
        Long selectedAlbum = null;
        if (savedInstanceState != null) {
            selectedAlbumType = savedInstanceState.getString(SELECTED_ALBUM_TYPE);
            selectedAlbumID = savedInstanceState.getLong(SELECTED_ALBUM_ID, -1);
            selectedAlbum = selectedAlbumID != -1 ? selectedAlbumID : null;
        }

        FilePageAdapter pageAdapter = new FilePageAdapter(Application.getContext(), imagesRecyclerView);
        pager.setAdapter(pageAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                log.d("Page %d selected", i);
                boolean showPath = i == 0;
                switchTitle(showPath);
                if (i == 1) {
                    albumSelector.onDetachedFromWindow();

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        fetchInfo(selectedAlbumType, selectedAlbum);

        return rootView;
    }

    /**
     * true shows the album spinner and hides the path label; false does the opposite.
     */
    private void switchTitle(boolean showPath) {
        View visible = showPath ? albumSelector : pathTextView;
        View gone = showPath ? pathTextView : albumSelector;

        crossfade(gone, visible);
    }

    /**
     * Fades one view in and the other out over 150 ms. The shown view starts at alpha 0 and
     * VISIBLE, and its listener is cleared so an earlier hide animation on it cannot set it
     * invisible when this one ends. The hidden view becomes INVISIBLE, keeping its layout space.
     */
    private void crossfade(View viewToHide, View viewToShow) {
        int shortAnimationDuration = 150;

        viewToShow.setAlpha(0f);
        viewToShow.setVisibility(View.VISIBLE);

        viewToShow.animate()
                .alpha(1f)
                .setDuration(shortAnimationDuration)
                .setListener(null);

        viewToHide.animate()
                .alpha(0f)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        viewToHide.setVisibility(View.INVISIBLE);
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves no activity options on this screen.
        menu.clear();
    }

    /**
     * Must be called before sending; the value is also saved and restored with instance state.
     */
    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    public void setOnline(boolean connected) {
    }

    /**
     * Dismisses whatever dialog dlg holds so it is not left showing while paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (dlg != null)
            dlg.dismiss();
    }

    /**
     * Marks the current screen, calls startService, and refreshes the button from the shared
     * selection, which other screens may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setCurrenAppScreen(AppScreen.FILE);
        startService();
        updateSelectedPhotos();
    }

    /**
     * Adapters are detached here and reattached in onStart. The devices adapter's fragment is
     * cleared and a null DevicesFragment is registered with ChatService.
     */
    @Override
    public void onStop() {
        super.onStop();

        imagesRecyclerView.setAdapter(null);
        albumSelector.setAdapter(null);

        final ChatService cs = ChatService.getInstance();

        if (cs != null) cs.getDevicesAdapter().setFragment(null);

        ChatService.registerFragment((DevicesFragment) null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null checks cover views and adapters not yet created.
        if (imagesRecyclerView != null) imagesRecyclerView.setAdapter(galleryAdapter);
        if (albumSelector != null) albumSelector.setAdapter(albumAdapter);
    }

    /**
     * Counts selected photos and files together: 2 photos and 1 file show the send label and a
     * counter of 3, while zero shows cancel and hides the counter. It returns early if the bound
     * views are absent.
     */
    public void updateSelectedPhotos() {
        final Set<Photo> selectedPhotos = Application.getContext().getSelectedPhotos();
        final Set<File> selectedFiles = Application.getContext().getSelectedFiles();
        if (cancelButton == null) {
            log.e("Can't update selected photos! CHECK_ME");
            return;
        }
        if (selectedPhotos.size() + selectedFiles.size() > 0) {
            cancelButton.setText(R.string.send_photo);
            counter.setVisibility(View.VISIBLE);
            counter.setText(Integer.toString(selectedPhotos.size() + selectedFiles.size()));

            cancelButton.setTextColor(Utils.getColorFromAttr(requireActivity(), R.attr.send_voice_backgr));
        } else {
            cancelButton.setText(R.string.cancel);
            counter.setVisibility(View.GONE);

            cancelButton.setTextColor(Utils.getColorFromAttr(requireActivity(), R.attr.black_0));

        }
    }

    /**
     * The send or cancel group sends everything selected. Photos with a FileInfo come from the app
     * album and are re-sent by message id; others are re-encoded through the static sendPhoto.
     * Image files also go through sendPhoto, other files through sendFile unchanged. Flagged
     * temporary files are then deleted on the worker, the grid adapter is detached, the activity
     * goes back and the selection is cleared.
     */
    @Override
    public void onClick(View v) {
        final MainActivity mainActivity = (MainActivity) getActivity();

        if (v.getId() == R.id.cancelGroup) {
            final Set<Photo> selectedPhotos = Application.getContext().getSelectedPhotos();
            final Set<File> selectedFiles = Application.getContext().getSelectedFiles();
            if (selectedPhotos.size() > 0) {
                for (Photo photo : selectedPhotos)
                    if (photo.fileInfo != null)
                        sendPhoto(photo.fileInfo, photo.id);
                    else
                        sendPhoto(photo, chatId);
            }
            for (File file : selectedFiles) {
                if(Utils.isImageFile(file)) {
                    Photo photo=new Photo();
                    photo.path = file.getAbsolutePath();
                    sendPhoto(photo, chatId);
                } else {
                    // Non-image files are sent as-is, with their path as the message text.
                    final ChatMessage newMsg = new ChatMessage(System.currentTimeMillis(), file.getAbsolutePath(), chatId, null);
                    newMsg.setSignCorrect(true);
                    newMsg.setChatContactId(ChatService.getInstance().getUserId());
                    sendFile(newMsg, null, chatId, null);
                }
            }


            // Deletion runs on the worker handler; the static sendPhoto calls above also run there
            // and were posted earlier.
            Application.getWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (Photo photo : allPhotos.photos)
                        if (photo.beDeleted)
                            new File(photo.path).delete();
                }
            });
            imagesRecyclerView.setAdapter(null);
            if (mainActivity != null) mainActivity.goBack();
            Application.getContext().clearPhotoData();
        }
    }

    /**
     * Counts every row in the external images or videos collection, and returns 0 if the query
     * gives no cursor.
     */
    private int getMediaCount(boolean video) {
        Uri mediaUri = video?MediaStore.Video.Media.EXTERNAL_CONTENT_URI:MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = Application.getContext().getContentResolver().query(mediaUri, null, null, null, null);
        if(cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Rebuilds the album list: All photos always (preview from the newest image), All videos only
     * if a video exists, and the app album only if it is non-empty. Any Throwable is logged,
     * keeping the albums added so far. Adapter attachment and the restored selection are posted to
     * the main handler, and run only if the views still exist.
     */
    private void fetchInfo(String selectedAlbumType, Long selectedAlbum) {
        allPhotos = new Album();
        albumsList.clear();
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] imageProjection = {
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        try {
            Album videoAlbum;

            Cursor imagesCursor;

            // On API 26+ the row limit and sort order go in the query Bundle; older versions
            // append LIMIT 1 to the sort clause. Either way only the newest image by date taken is
            // read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.Media.DATE_TAKEN + " DESC");

                imagesCursor = Application.getContext().getContentResolver().query(
                        imagesUri, imageProjection, queryArgs,
                        null);
            } else {
                imagesCursor = Application.getContext().getContentResolver().query(imagesUri, imageProjection, null, null,
                        MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 1");
            }

            String previewUri = null;
            if (imagesCursor != null) {
                if (imagesCursor.moveToNext()) {
                    previewUri = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                } else {
                    log.w("No photos");
                }
                imagesCursor.close();
            } else {
                log.e("Can't get photo albums information");
            }

            // The count covers the whole image collection, while the preview is the single newest
            // image.
            videoAlbum = new Album(getString(R.string.allPhotos), getMediaCount(false), previewUri, null, null, GalleryAdapter.AlbumType.ALL_PHOTOS);
            albumsList.add(0, videoAlbum);

            Cursor videoCursor;
            // The Images column constants are used for the video query as well.
            String[] videoProjection = {MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.Media.DATE_TAKEN + " DESC");

                videoCursor = Application.getContext().getContentResolver().query(
                        videoUri, videoProjection, queryArgs,
                        null);
            } else {
                videoCursor = Application.getContext().getContentResolver().query(videoUri, videoProjection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC LIMIT 1");
            }
            // If no video row exists, no All videos album is added and the failure is logged.
            if (videoCursor != null && videoCursor.moveToFirst()) {
                int dateColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                int bucketIdColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                int nameColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int idColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);

                long date = videoCursor.getLong(dateColumn);
                long bucketId = videoCursor.getLong(bucketIdColumn);
                String bucketName = videoCursor.getString(nameColumn);

                previewUri = videoCursor.getString(idColumn);
                int videoCount = getMediaCount(true);
                videoAlbum = new Album(getString(R.string.allVideos), videoCount, previewUri, null, null, GalleryAdapter.AlbumType.ALL_VIDEOS);
                albumsList.add(videoAlbum);
                videoCursor.close();
            } else {
                log.e("Can't get video albums information");
            }

            // The app album's preview is the FileInfo of the last photo returned; both calls honor
            // the show-all-photos setting, defaulting to true.
            LinkedList<Photo> dorrerenPhotos = db.getAllPhotos(null, 1, pref.getBoolean(ChatService.CFG_SHOW_ALL_PHOTOS, true));
            FileInfo previewFileInfo = dorrerenPhotos.size() > 0 ? dorrerenPhotos.getLast().fileInfo : null;
            int dorrerenAlbumSize = db.getDorrerenAlbumSize(pref.getBoolean(ChatService.CFG_SHOW_ALL_PHOTOS, true));
            Album dorrerenAlbum = new Album(getString(R.string.dorrerenAlbum),
                                        dorrerenAlbumSize,
                                        null, null, previewFileInfo, GalleryAdapter.AlbumType.DORREREN);
            if (dorrerenAlbumSize > 0) {
                albumsList.add(dorrerenAlbum);
            }
        } catch (Throwable e) {
            log.e(">>>", e);
        }
        albumAdapter = new AlbumSelectorAdapter(albumsList);

        // This replaces the gallery adapter created in onCreateView, and its album is set inside
        // the posted runnable.
        galleryAdapter = new GalleryAdapter(Application.getContext(), this);
        final String selectedAlbumTypeFinal = selectedAlbumType;
        final Long selectedAlbumFinal = selectedAlbum;
        handler.post(() -> {
            if (imagesRecyclerView != null && galleryLoading != null && albumSelector != null) {
                albumSelector.setAdapter(albumAdapter);
                if (selectedAlbumTypeFinal != null) {
                    // For a restored app album or All videos the entry is matched by type;
                    // otherwise by id. A restored All photos entry has a null id, matches nothing
                    // and leaves the spinner at position 0, which is All photos.
                    galleryAdapter.setAlbumId(selectedAlbumFinal, GalleryAdapter.AlbumType.valueOf(selectedAlbumTypeFinal));
                    for (int i = 0; i < albumsList.size(); i++) {
                        if (galleryAdapter.getAlbumType() == GalleryAdapter.AlbumType.DORREREN &&
                                albumsList.get(i).type == GalleryAdapter.AlbumType.DORREREN) {
                            albumSelector.setSelection(i);
                            break;
                        } else if (galleryAdapter.getAlbumType() == GalleryAdapter.AlbumType.ALL_VIDEOS &&
                                albumsList.get(i).type == GalleryAdapter.AlbumType.ALL_VIDEOS) {
                            albumSelector.setSelection(i);
                            break;
                        } else if (selectedAlbumFinal != null && selectedAlbumFinal.equals(albumsList.get(i).id)) {
                            albumSelector.setSelection(i);
                            break;
                        }
                    }
                } else {
                    // With nothing restored, the grid shows all photos.
                    galleryAdapter.setAlbumId(null, GalleryAdapter.AlbumType.ALL_PHOTOS);
                }

                imagesRecyclerView.setAdapter(galleryAdapter);

                // The selection listener is attached after the adapter and restored selection are
                // set.
                albumSelector.setOnItemSelectedListener(FileFragment.this);

                galleryLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The position indexes albumsList, the same list given to the spinner adapter, and the grid is
     * fully refreshed for the new album.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        Album selectedAlbum = albumsList.get(position);
        galleryAdapter.setAlbumId(selectedAlbum.id, selectedAlbum.type);
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }
}
