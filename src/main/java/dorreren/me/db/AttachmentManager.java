/*
 * Downloads image attachments of chat messages into an attachments folder and records each outcome
 * in ChatDB. loadAttachments queues a message with unchecked attachments on ContentChecker, which
 * classifies each one by a HEAD request and then starts AttachmentsLoader; a message already
 * holding LOADING attachments goes straight to the loader. The workers share a ten-thread pool and
 * post in-memory updates through the application handler, while the inProgress set of server ids
 * keeps a message from being queued twice.
 */
package dorreren.me.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorreren.me.Application;
import dorreren.me.Logger;
import dorreren.me.Utils;

public class AttachmentManager {
    private final boolean DEBUG = false;
    private static AttachmentManager instanse;
    private Context context;
    private Logger log;
    private ChatDB db;
    private Handler handler;
    /**
     * Downloaded files live here, named by attachment id; the constructor creates the folder when
     * it is missing.
     */
    private static File attachmentsDir = new File(Application.getContext().getFilesDir(), "attachments");
    private Set inProgress = Collections.synchronizedSet(new HashSet());
    ExecutorService executer = Executors.newFixedThreadPool(10);

    private AttachmentManager(){
        context = Application.getContext();
        log = Logger.getInstanse();
        handler = Application.getHandler();
        db = ChatDB.getInstance(context);
        if(!attachmentsDir.exists())
            attachmentsDir.mkdir();
    }

    public synchronized static AttachmentManager getInstanse() {
        if (instanse == null) {
            instanse = new AttachmentManager();
        }

        return instanse;
    }


    /**
     * Returns true when a task was queued, and false when the message is already in progress or
     * has nothing to load. The server id is claimed first, so repeat calls return false until a
     * worker removes it.
     */
    public boolean loadAttachments(ChatMessage chatMessage) {
        Long serverId = chatMessage.getServerId();
        serverId.longValue();
        if(!inProgress.contains(serverId)){
            inProgress.add(serverId);
        }else {
            return false;
        }

        // Unchecked attachments go first, since the checker may turn some into LOADING and then
        // starts the loader itself.
        if(chatMessage.getUnloadedAttachments().size() > 0) {
            executer.submit(new ContentChecker(chatMessage));
            return true;

        }else{
            for (Attachment attachment : chatMessage.getAttachments()) {
                if (attachment.getState() == AttachmentState.LOADING) {
                    executer.submit(new AttachmentsLoader(chatMessage));
                    return true;
                }
            }
        }
        // Nothing to do, so the claim is released.
        inProgress.remove(chatMessage.getServerId());
        return false;
    }

    /**
     * Each entry is deleted separately, logging failures and carrying on; a null listing, when the
     * folder cannot be read, ends the call.
     */
    public void deleteAllFiles() {
        File[] files = attachmentsDir.listFiles();
        if (files == null)
            return;
        for(File f : files)
            try {
                Utils.delete(f);
            }catch(Exception e) {
                log.e("Can't remove attachments directory", e);
            }
    }

    private class ContentChecker implements Runnable {
        ChatMessage message;

        ContentChecker(ChatMessage message){
            this.message = message;
        }

        @Override
        public void run() {
            // Fresh rows from the database, not the message's own list; the posted callback later
            // swaps them into the message.
            List<Attachment> attachments = db.getAttachments(message.getServerId());
            boolean isLoadingNeeded = false;
            for (Attachment attachment : attachments) {
                try {
                    if (attachment.getState() != AttachmentState.NOT_STARTED)
                        continue;

                    HttpURLConnection conn = (HttpURLConnection) new URL(attachment.getRemotePath()).openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.connect();

                    final AttachmentType type;
                    final AttachmentState state;

                    // Needs both an image content type and a 200 response; anything else becomes
                    // UNSUPPORTED so it is not probed again. A missing content type throws here
                    // and is only logged, leaving the attachment NOT_STARTED.
                    if (conn.getContentType().toLowerCase().startsWith("image") && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        type = AttachmentType.IMAGE;
                        state = AttachmentState.LOADING;
                        isLoadingNeeded = true;
                    } else {
                        type = AttachmentType.UNKNOWN;
                        state = AttachmentState.UNSUPPORTED;
                    }

                    attachment.setType(type);
                    attachment.setState(state);
                    db.setAttachmentTypeAndState(attachment.getId(), type, state);

                } catch (Exception e) {
                    log.e("Can't retrieve headers ", e);
                }
            }
            boolean finalIsLoadingNeeded = isLoadingNeeded;
            // The message is updated on the handler; the id is released there only when no
            // attachment needs downloading.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (attachments.size() > 0) {
                        message.setAttachments(attachments);
                        if (finalIsLoadingNeeded){
                            executer.submit(new AttachmentsLoader(message));
                        } else {
                            inProgress.remove(message.getServerId());
                        }
                    }
                }
            });
        }
    }

    private class AttachmentsLoader implements Runnable {
        ChatMessage message;

        AttachmentsLoader(ChatMessage chatMessage){
            message = chatMessage;
        }
        @Override
        public void run() {

            // Each IMAGE attachment is fetched in turn, and the contact's chat adapter is
            // refreshed on the handler after each success.
            for (Attachment attachment : message.getAttachments()) {
                if (attachment.getType() == AttachmentType.IMAGE) {
                    try {
                        loadImage(attachment, message);
                        handler.post(() -> {
                                RecyclerView.Adapter adapter = db.getChatAdapter(message.getContactId().intValue(), false);
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                        });
                    } catch (Throwable e) {
                        // Only the in-memory attachment is marked; its database state stays
                        // unchanged.
                        attachment.setState(AttachmentState.UNSUPPORTED);
                    }
                }
            }
            inProgress.remove(message.getServerId());
        }
    }
    

    /**
     * Saves the response body to a file named by the attachment id and decodes it as a bitmap.
     * When that works, it posts LOADED with path and size to the object and writes both to ChatDB;
     * an undecodable file is stored as UNSUPPORTED.
     */
    private void loadImage(Attachment attachment, ChatMessage message) throws Exception {
        String path = null;
        int height = 0, width = 0;

        HttpURLConnection conn = (HttpURLConnection) new URL(attachment.getRemotePath()).openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.connect();
        conn.getResponseCode();
        // Content length is -1 when the server sends none, which passes this check; the running
        // total in the copy loop enforces the same 10485760-byte limit.
        int len = conn.getContentLength();
        // files above 10 MB are rejected
        if (len > 10 * 1024 * 1024) throw new Exception("File size is too large " + len);

        File file = new File(attachmentsDir, Long.toString(attachment.getId()));
        InputStream is = conn.getInputStream();
        FileOutputStream os = new FileOutputStream(file, false);

        byte[] buff = new byte[8192];
        int r;
        long total = 0;
        while ((r = is.read(buff)) != -1) {
            total += r;
            // Once the total passes the limit mid-stream, both streams are closed and the partial
            // file is deleted before throwing.
            if (total > 10 * 1024 * 1024) {
                os.close();
                is.close();
                file.delete();
                throw new Exception("File size is too large " + total);
            }
            os.write(buff, 0, r);
        }
        os.close();
        is.close();

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // wide images are scaled down in place to the preview width
            if (width > ChatListAdapter.getImagePreviewWidth()){
                path = file.getAbsolutePath();
                // The scale factor is preview width over image width: a 300 preview and a
                // 1200-wide image give 0.25. The resized bitmap overwrites the same file, and the
                // returned pair supplies the new width and height.
                float k = (float)ChatListAdapter.getImagePreviewWidth()/width;
                Pair<Integer, Integer> p = Utils.resizeAndSaveBitmap(bitmap, k, new FileOutputStream(path), true);
                width = p.first;
                height = p.second;
            }else {
                path = file.getAbsolutePath();
            }
        }

        if(path != null) {
            String finalPath = path;
            int finalHeight = height;
            int finalWidth = width;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    attachment.setState(AttachmentState.LOADED);
                    attachment.setLocalPath(finalPath);
                    attachment.setHeight(finalHeight);
                    attachment.setWidth(finalWidth);
                }
            });

            db.setAttachmentTypeAndState(attachment.getId(), null, AttachmentState.LOADED);
            db.setAttachmentPreview(attachment.getId(), width, height, path);
        }else{
            db.setAttachmentTypeAndState(attachment.getId(), null, AttachmentState.UNSUPPORTED);
        }
    }
}
