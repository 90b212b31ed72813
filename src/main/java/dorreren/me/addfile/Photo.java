/*
 * Carries one gallery item, built from either a MediaStore image or video row or a chat message
 * row, depending on the album type. Selection and error state live in mutable public fields that
 * the adapter flips in place. Items sort newest-first by date, and only path, checked, id and date
 * survive parceling.
 */
package dorreren.me.addfile;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.json.JSONException;

import dorreren.me.MessageType;
import dorreren.me.db.ChatDB;
import dorreren.me.db.QuotedMessage;
import dorreren.me.files.FileInfo;

public class Photo implements Comparable<Photo>, Parcelable {
    public String path;
    public boolean beDeleted, checked, hasPreviewError;
    public long id;
    public long date;
    public FileInfo fileInfo;
    public boolean isVideo;


    public Photo() {
    }


    /**
     * Reads columns by name, so the cursor must carry the ones for the given album type. For chat
     * rows, id is the server message id, and fileInfo is parsed from the message text or, for a
     * quoted-image type, from the quoted message's file info. A JSON error leaves fileInfo null,
     * and a null message type leaves isVideo false.
     */
    public Photo(Cursor cursor, GalleryAdapter.AlbumType albumType) {
        switch (albumType) {

            case PHOTOS:
            case ALL_PHOTOS:
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
                break;
            case VIDEOS:
            case ALL_VIDEOS:
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                date = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN));
                isVideo = true;
                break;
            case DORREREN:
                MessageType msgType = MessageType.getByCode(cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_MSG_TYPE)));
                if (msgType == MessageType.VIDEO_OUT_ENCR)
                    isVideo = true;
                String MSGText = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TEXT));
                if (msgType != null && msgType.isQuoteImage()) {
                    QuotedMessage quotedMessage = QuotedMessage.parse(cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_QUOTED_MESSAGE)));
                    if (quotedMessage != null)
                        MSGText = quotedMessage.FILE_INFO_JSON;
                }
                String previewPath = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_PATH));
                id = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_SRV_MSG_ID));
                date = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TIME));
                try {
                    fileInfo = new FileInfo(MSGText, previewPath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public int compareTo(Photo p) {
        if (p.date == date)
            return 0;
        return p.date > date ? 1 : -1;
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(checked ? 1 : 0);
        dest.writeLong(id);
        dest.writeLong(date);
    }

    public static final Parcelable.Creator<Photo> CREATOR
            = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            Photo p = new Photo();
            p.path = in.readString();
            p.checked = in.readInt() == 1;
            p.id = in.readLong();
            p.date = in.readLong();
            return p;
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
