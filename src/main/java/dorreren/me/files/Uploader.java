/*
 * Uploads one file or content Uri in blocks, one HTTPS POST per block with a Content-Range, then
 * posts a chat message describing the file. upload drives the loop, and each sendPart call reads
 * up to a block of input, writes it, and returns whether more remains and how many input bytes it
 * used. Without a FileInfo the content is AES-encrypted with a random key and vector, chaining the
 * cipher across requests through the last 16 output bytes. With a FileInfo, the bytes go out as
 * read under its ID. Offset, key and vector are saved per localId between blocks so that a later
 * upload can resume.
 */
package dorreren.me.files;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONObject;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.DebugFragment;
import dorreren.me.Logger;
import dorreren.me.MessageType;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.db.Chat;
import dorreren.me.db.ChatListAdapter;
import dorreren.me.db.ChatMessage;
import dorreren.me.db.MessageState;

public class Uploader extends BaseLoader {

    /**
     * Log tool
     */
    private Logger log = Logger.getInstanse();

    /**
     * Size of a block sent in one request
     */
    private final int BLOCK_SIZE;

    /**
     * Read buffer size, half of the block size
     */
    private final int BUFF_SIZE;

    /**
     * File to upload
     */
    private File fileName;

    /**
     * Bytes have been sent
     */
    private long bytesSent;

    /**
     * This is the key for the stored resume record, and it becomes the id of the finished chat
     * message.
     */
    private long localId;

    private FileInfo fileInfo;

    private JSONObject metadata;

    private ChatMessage chatMessage;

    private boolean removeOnComplete;

    /**
     * Read once per uploader; when set, every written chunk is logged with its bytes and MD5.
     */
    private boolean debug = AppSettings
            .getInstance()
            .getSharedPreferences()
            .getBoolean(DebugFragment.CFG_DEBUG_FILES, false);

    private static final String URL = "https://files.example/file-upload/";

    /**
     * Content to upload when it is given as a Uri, else null
     */
    private Uri uri;

    /**
     * Size of the content to upload: a content Uri's path names no file, so its provider tells it
     */
    private final long length;

    public Uploader(Uri uri, ChatListAdapter adapter, int loaderId, long localId, JSONObject metadata, FileInfo fileInfo) {
        // The File built from the Uri's path only supplies the name and, when no provider answers,
        // the size; reading goes through the content resolver because uri is set.
        this(new File(uri.getPath()), getSize(uri), adapter, loaderId, localId, metadata, fileInfo);
        this.uri = uri;
    }

    public Uploader(File file, ChatListAdapter adapter, int loaderId, long localId, JSONObject metadata, FileInfo fileInfo) {
        this(file, file.length(), adapter, loaderId, localId, metadata, fileInfo);
    }

    private Uploader(File file, long length, ChatListAdapter adapter, int loaderId, long localId, JSONObject metadata, FileInfo fileInfo) {
        this.length = length;
        // The block size is fixed per uploader from the total length, and each request reads its
        // input in chunks of half a block.
        BLOCK_SIZE = getNear(Utils.calcBufferSize(600 * 1024, 64 * 1024, length, 10 ));
        BUFF_SIZE = BLOCK_SIZE / 2;
        this.loaderId = loaderId;
        this.adapter = adapter;
        this.fileName = file;
        this.localId = localId;
        this.metadata = metadata;
        this.fileInfo = fileInfo;
        state = LoadingState.IN_PROGRESS;
        // The adapter must already hold a message for loaderId, because it is dereferenced right
        // away and its preview fields are copied on completion.
        chatMessage = adapter.getMessageByLoaderId(loaderId);
        log.d("Uploader [%d] created. Msg: %s ", loaderId, chatMessage.toString(true));
    }

    public String getFileName() {
        return fileName.getName();
    }

    /**
     * The size the Uri's provider reports (as FileFragment.sendPhoto reads it); a file Uri, which
     * has no provider, names its file
     */
    private static long getSize(Uri uri) {
        Cursor cursor = Application.getContext().getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
        // A null cursor falls back to the Uri's path as a local file, and an empty cursor gives a
        // size of 0.
        if (cursor == null)
            return new File(uri.getPath()).length();
        long size = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return size;
    }

    /**
     * Sends one block of plain input starting at offset and returns a non-null marker while input
     * remains, paired with the number of bytes read. Example with BLOCK_SIZE 100, BUFF_SIZE 50,
     * fileSize 230 and full reads: at offset 0 it reads 50 and 50, stops at 100 and returns the
     * marker and 100. At offset 200 it reads 30, reaches the end of input, counts as the last
     * iteration and returns null and 30.
     */
    private Pair<byte[], Long> sendPart(String fileId, InputStream is
            , int validBlockSize, long fileSize, long offset, long limit) throws Exception
    {
        int buffSize = BUFF_SIZE;
        // upload passes BLOCK_SIZE, which is twice BUFF_SIZE rounded down, so buffSize is normally
        // a full block read as two buffer-sized chunks.
        if (validBlockSize >= BUFF_SIZE)
            buffSize = validBlockSize;
        if (limit > fileSize)
            limit = fileSize;
        long rangeEnd = limit;
        long contentLength = rangeEnd - offset;
        // A file no larger than one block goes out in a single request that covers its whole size.
        if (fileSize <= buffSize)
            contentLength = rangeEnd = fileSize;
        boolean lastIteration = fileSize - offset <= buffSize;
        HttpsURLConnection conn = (HttpsURLConnection) new URL(URL + fileId).openConnection();
        conn.setSSLSocketFactory(socketFactory);
        conn.setRequestMethod("POST");
        // Only the last request's length and range end, and every request's total size, pass
        // through getNear.
        String len = lastIteration ? Long.toString(getNear(contentLength)) : Long.toString(contentLength);
        String contentRange = "bytes " + offset + "-"
                + Long.toString((lastIteration ? getNear(rangeEnd) : rangeEnd) - 1) + "/"
                + getNear(fileSize);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("Content-Length", len);
        conn.setRequestProperty("Content-Range", contentRange);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStream os = conn.getOutputStream();
        byte[] buff = new byte[BUFF_SIZE];
        int read = is.read(buff);
        int skip = 0;
        long totalRead = read + 0L;
        boolean nextIteration = (totalRead + offset) < fileSize;
        while (read != -1) {
            skip += read;
            os.write(buff, 0, read);
            if (debug) {
                byte[] data = Arrays.copyOf(buff, read);
                log.d("Send data [%s] skip: %d md5: %s contentRange: %s lastIteration: %b fileId: %s"
                        , arrayToString(data)
                        , skip + offset
                        , getMd5(data)
                        , contentRange
                        , lastIteration
                        , fileId
                );
            }

            // Stops once a block's worth has been read, leaving the rest of the stream for the
            // next call.
            if (buffSize <= totalRead)
                break;
            read = is.read(buff);
            // End of input leaves totalRead and nextIteration unchanged, and the loop condition
            // then exits.
            if (read > 0) {
                totalRead += read;
                nextIteration = (totalRead + offset) < fileSize;
            }
        }
        os.flush();

        Pair<byte[], Long> result = new Pair<>((nextIteration ? new byte[]{1} : null), totalRead);
        // The body is sent before the status is read; anything other than 200 or 201 becomes an
        // IOException, which upload turns into the ERROR state.
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK)
            throw new IOException("Can't upload file. Server response: " + conn.getResponseMessage());

        return result;
    }

    /**
     * Uses the same block framing as the plain variant, but each chunk passes through an AES
     * cipher built from password and vector before it is written, and the first element of the
     * pair is the next vector rather than a marker.
     */
    private Pair<byte[], Long> sendPart(String fileId, InputStream is
            , byte[] vector, byte[] password, int validBlockSize, long fileSize, long offset, long limit) throws Exception
    {
        int buffSize = BUFF_SIZE;
        if (validBlockSize >= BUFF_SIZE)
            buffSize = validBlockSize;
        if (limit > fileSize)
            limit = fileSize;
        long rangeEnd = limit;
        long contentLength = rangeEnd - offset;
        if (fileSize <= buffSize)
            contentLength = rangeEnd = fileSize;
        boolean lastIteration = fileSize - offset <= buffSize;

        Cipher cipher = RsaUtils.getInstance(Application.getContext()).getAesEncryptor(password, vector);

        HttpsURLConnection conn = (HttpsURLConnection) new URL(URL + fileId).openConnection();
        conn.setSSLSocketFactory(socketFactory);
        conn.setRequestMethod("POST");
        String len = lastIteration ? Long.toString(getNear(contentLength)) : Long.toString(contentLength);
        String contentRange = "bytes " + offset + "-"
                + Long.toString((lastIteration ? getNear(rangeEnd) : rangeEnd) - 1) + "/"
                + getNear(fileSize);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setRequestProperty("Content-Length", len);
        conn.setRequestProperty("Content-Range", contentRange);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        OutputStream os = conn.getOutputStream();
        byte[] buff = new byte[BUFF_SIZE];
        int read = is.read(buff);
        int skip = 0;
        long totalRead = read + 0L;
        boolean nextIteration = (totalRead + offset) < fileSize;
        byte[] trueVector = null;
        while (read != -1) {
            byte[] data;
            // Chunks before the end go through update and keep the last 16 output bytes; the final
            // chunk goes through doFinal, whose output length may differ from the bytes read.
            if (nextIteration) {
                data = cipher.update(buff, 0, read);
                trueVector = Arrays.copyOfRange(data, data.length - 16, data.length);
            } else {
                data = cipher.doFinal(buff, 0, read);
            }
            // skip counts output bytes and feeds only the debug log, while totalRead counts input
            // bytes and so sets the next offset.
            skip += data.length;
            os.write(data);
            if (debug) {
                log.d("Send data [%s] skip: %d md5: %s contentRange: %s lastIteration: %b fileId: %s"
                        , arrayToString(data)
                        , skip + offset
                        , getMd5(data)
                        , contentRange
                        , lastIteration
                        , fileId
                );
            }

            if (buffSize <= totalRead)
                break;
            read = is.read(buff);
            if (read > 0) {
                totalRead += read;
                nextIteration = (totalRead + offset) < fileSize;
            }
        }
        os.flush();

        // upload passes this vector back as the next call's vector, so the next request's cipher
        // continues from this request's last output bytes.
        Pair<byte[], Long> result = new Pair<>((nextIteration ? trueVector : null), totalRead);
        int responseCode = conn.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK)
            throw new IOException("Can't upload file. Server response: " + conn.getResponseMessage());

        return result;
    }

    /**
     * Runs the whole upload on the calling thread, blocking on network I/O, and hands the building
     * of the message to handler.
     */
    public void upload() {
        boolean encrypted = fileInfo != null;
        // An existing FileInfo supplies the ID; otherwise a random 32-character lowercase ID names
        // the upload, unless a stored resume record overrides it below.
        String fileId = encrypted ? fileInfo.ID : RandomStringUtils.randomAlphanumeric(32).toLowerCase();
        log.d("Try to upload %s file %s (size: %d | BUFF_SIZE: %d | BLOCK_SIZE %d) " +
                        "for chat %d fileId: %s"
                , encrypted ? "_ENCR_" : ""
                , fileName
                , length
                , BUFF_SIZE
                , BLOCK_SIZE
                , appSettings.logContacts() ?	adapter.getContactId() : -424242
                , fileId
        );
        long startTime = System.currentTimeMillis();
        setState(LoadingState.IN_PROGRESS);
        long fileSize = encrypted ? fileInfo.SIZE : length;
        try {
            // A fresh key and vector are made on every call, and they are replaced below when a
            // resume record exists.
            byte[] initialVector = Utils.getRandomData(16);
            byte[] password = Utils.getRandomData(32);
            byte[] vector = initialVector;
            InputStream fis = uri != null ? Application.getContext().getContentResolver().openInputStream(uri) : new FileInputStream(fileName);
            int blockSize = BLOCK_SIZE;
            LoadingInfo loadingInfo = db.getLoadingInfo(localId);

            // Resuming restores the offset, chaining vector, key, ID and initial vector, and skips
            // the input by the saved offset, which counts input bytes rather than encrypted
            // output.
            if (loadingInfo != null) {
                bytesSent = loadingInfo.getBytes();
                vector = loadingInfo.getVector();
                fis.skip(bytesSent);
                password = loadingInfo.getPassword();
                fileId = loadingInfo.getFileId();
                initialVector = loadingInfo.getInitialVector();
                log.d("Resume uploading (%s) Skip %d bytes", fileId, bytesSent);
            }

            Pair<byte[], Long> result;
            // A FileInfo selects the plain sendPart; without one, the bytes are AES-encrypted with
            // the key made here.
            if (encrypted)
                result = sendPart(fileId, fis, blockSize, fileSize, bytesSent, bytesSent + blockSize);
            else
                result = sendPart(fileId, fis, vector, password, blockSize, fileSize, bytesSent, bytesSent + blockSize);
            bytesSent += result.second;
            byte[] vec = result.first;
            // A null first element means the last part was accepted. Otherwise the offset reached
            // so far is saved before the next part is sent, so a failure mid-part resumes from the
            // last accepted block.
            while (result.first != null) {
                if (loadingInfo == null) {
                    loadingInfo = new LoadingInfo(localId, bytesSent, vec, password, fileId);
                    loadingInfo.setInitialVector(initialVector);
                } else {
                    loadingInfo.setBytes(bytesSent);
                    loadingInfo.setVector(result.first);
                }
                db.updateLoadingInfo(loadingInfo);

                if (encrypted)
                    result = sendPart(fileId, fis, blockSize, fileSize, bytesSent, bytesSent + blockSize);
                else
                    result = sendPart(fileId, fis, result.first, password, blockSize, fileSize, bytesSent, bytesSent + blockSize);
                vec = result.first;
                // Progress is taken before this part's bytes are added: 250 of 1000 bytes gives
                // 1000/100 = 10 and 250/10 = 25 percent, and the UI updates only when the value
                // changes.
                int percents = (int)(bytesSent / ((float)fileSize / 100));
                if (progress != percents) {
                    progress = percents;
                    updateUi();
                }
                bytesSent += result.second;
                // Cancellation is checked after each part sent in the loop; it drops the resume
                // record and returns without changing state.
                if (canceled) {
                    log.d("Uploading canceled! File %s", fileName.getAbsolutePath());
                    db.deleteLoadingInfo(localId);
                    return;
                }
            }
            // Once finished, the resume record is removed, so a later upload with this localId
            // starts from zero with a new key.
            db.deleteLoadingInfo(localId);

            // Without a FileInfo, one is built from the key, initial vector and ID that were used,
            // and getFileString serializes it into the message body.
            if (fileInfo == null)
                fileInfo = new FileInfo(fileName.getName(), fileSize, password, initialVector, fileId);
            String len = Utils.readableFileSize(fileSize);
            long deltaTime = (System.currentTimeMillis() - startTime) / 1000;
            // Under one second, deltaTime is 0, so the whole size stands in for the rate instead
            // of dividing by zero.
            String speed = (deltaTime == 0) ? "" + Utils.readableFileSize(fileSize) : Utils.readableFileSize(fileSize / deltaTime);
            String statMsg = String.format("",
                    fileName.getName(), len, deltaTime, speed);
            chatService.addFileStat(statMsg);
            log.d("Uploading completed. FileId: %s", fileId);

            progress = 100;
            setState(LoadingState.COMPLETED);
            boolean isEncr = encrypted;
            // The message is built in a posted task. It copies the preview path, preview size and
            // sender flag from the loader's placeholder message and replaces that row by loaderId.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Chat chat = ChatService.getContactListAdapter().getChatById(
                            Uploader.this.adapter.getContactId()
                    );
                    ChatMessage msgToSend = new ChatMessage(
                            MessageState.UNSENT,
                            getFileString(),
                            System.currentTimeMillis(),
                            chat.getChatId(),
                            true,
                            Long.MAX_VALUE,
                            Uploader.this.metadata
                    );
                    msgToSend.setChatContactId(ChatService.getInstance().getUserId());

                    msgToSend.setFileEncr(isEncr);
                    // Don't forget to set correct preview path
                    msgToSend.setPreviewPath(chatMessage.getPreviewPath());
                    // Set image preview width and height
                    msgToSend.setImgPreviewWidth(chatMessage.getImgPreviewWidth());
                    msgToSend.setImgPreviewHeight(chatMessage.getImgPreviewHeight());

                    msgToSend.setFileSentByMe(chatMessage.isFileSentByMe());

                    // Set lifetime
                    chat.setLastActive();
                    msgToSend.setMsgLifetime(chat.getMessagesLifetime());

                    // content from a Uri is opened through the Uri (ChatListAdapter's FILE_OUT row)
                    msgToSend.setFilelocalPath(uri != null ? uri.toString() : fileName.getAbsolutePath());
                    // The sent message takes localId as its id, the same key that the resume
                    // record used.
                    msgToSend.setId(localId);

                    msgToSend.setSignCorrect(true);
                    // Placeholders that carry the tmp flag are sent typed as VIDEO_OUT_ENCR.
                    if (chatMessage.isTmpFlag()) {
                        msgToSend.setType(MessageType.VIDEO_OUT_ENCR);
                    }

                    adapter.replaceLoader(loaderId, msgToSend);

                    ChatService.getContactListAdapter().addLastMessage(msgToSend);

                    ChatService.getContactListAdapter().notifyDataSetChanged();

                    chatService.sendMessage(msgToSend, chat,
                            true, false);
                }
            });
        } catch (Exception e) {
            // Any failure, including a rejected status, resets progress and offset and marks
            // ERROR. It keeps the resume record, so a later upload continues from the last saved
            // block.
            log.e("Error during uploading", e);
            progress = 0;
            bytesSent = 0;
            setState(LoadingState.ERROR);
        }
    }

    public String getFileString() {
        // Needs fileInfo, which exists only when one was given or after a completed upload.
        return "" + fileInfo.toJsonString(metadata);
    }
}
