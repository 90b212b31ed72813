/*
 * Holds one attachment of a chat message: its remote URL, local file path, owning message id,
 * download state, media type and preview size. An instance is built either fresh from a remote
 * path, starting as NOT_STARTED and UNKNOWN, or from a ChatDB cursor row, and toContentValues
 * turns it back into column values for writing.
 */
package dorreren.me.db;

import android.content.ContentValues;
import android.database.Cursor;

public class Attachment {
    private long id;
    private String localPath;
    private long msgId;
    private int height;
    private int width;
    private String remotePath;
    /**
     * These defaults apply only to the path-and-message constructor; the cursor constructor
     * overwrites both.
     */
    private AttachmentState state = AttachmentState.NOT_STARTED;
    private AttachmentType type = AttachmentType.UNKNOWN;

    public Attachment(String remotePath, long msgId){
        this.remotePath = remotePath;
        this.msgId = msgId;
    }


    public Attachment(Cursor c) {
        id = c.getLong(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_ID));
        localPath = c.getString(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_LOCAL_PATH));
        msgId = c.getLong(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_MSG_ID));
        remotePath = c.getString(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_REMOTE_PATH));
        // getByCode returns null for a stored code that matches no constant, so state and type can
        // end up null here.
        state = AttachmentState.getByCode(c.getInt(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_STATE)));
        type = AttachmentType.getByCode(c.getInt(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_TYPE)));
        height = c.getInt(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_PREVIEW_HEIGHT));
        width = c.getInt(c.getColumnIndex(ChatDB.FIELD_ATTACHMENTS_PREVIEW_WIDTH));
    }

    /**
     * State and type are written as their integer codes, for example LOADED as 2; the id and the
     * preview height and width are not included in the values.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        cv.put(ChatDB.FIELD_ATTACHMENTS_LOCAL_PATH, localPath);
        cv.put(ChatDB.FIELD_ATTACHMENTS_MSG_ID, msgId);
        cv.put(ChatDB.FIELD_ATTACHMENTS_REMOTE_PATH, remotePath);
        cv.put(ChatDB.FIELD_ATTACHMENTS_STATE, state.getCode());
        cv.put(ChatDB.FIELD_ATTACHMENTS_TYPE, type.getCode());

        return cv;
    }

    public long getId() {
        return id;
    }



    public long getMsgId() {
        return msgId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public AttachmentState getState() {
        return state;
    }

    public void setState(AttachmentState state) {
        this.state = state;
    }

    public AttachmentType getType() {
        return type;
    }

    public void setType(AttachmentType type) {
        this.type = type;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
