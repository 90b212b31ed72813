/*
 * Stores one user's chat data in an encrypted SQLCipher database: messages, sync gaps between
 * loaded pages, per-device RSA keys with their hashes, EdDSA user keys, chat settings, stickers,
 * attachments and file-loading records. Many writes are also copied into the cached
 * ChatListAdapter objects and the contact list. decryptDb must run first; it opens or creates the
 * file named after the user id and then builds or upgrades the schema. Some methods return early
 * while db is null and the rest rely on it being open. Batch methods wrap per-row helpers in one
 * transaction, and UI refreshes are posted to a Handler so they run after the database work.
 */
package dorreren.me.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zetetic.database.DatabaseUtils;
import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.AppSettings;
import dorreren.me.Application;
import dorreren.me.ChatService;
import dorreren.me.Device;
import dorreren.me.Logger;
import dorreren.me.MessageType;
import dorreren.me.R;
import dorreren.me.RsaUtils;
import dorreren.me.Utils;
import dorreren.me.addfile.GalleryAdapter;
import dorreren.me.addfile.Photo;
import dorreren.me.files.LoadingInfo;
import dorreren.me.sticker.StickerGroupInfo;
import dorreren.me.sticker.StickerGroupState;
import dorreren.me.sticker.StickerInfo;
import dorreren.me.sticker.StickerService;

/**
 * Process-wide singleton obtained through getInstance. It owns the open database handle, the cache
 * of per-chat adapters and the key material of the last opened database.
 */
public class ChatDB {

    /**
     * Palette that getNextColor picks from, and the fallback that getChatColor returns when the
     * database is closed or a lookup fails.
     */
    public static int[] colors = {-1417644, -620989, -1528777, -16733612, -13718881, -11959871, -8233292, -1608547};
    /**
     * Created on the first getInstance call and never replaced, so the Context given first is the
     * one kept.
     */
    private static ChatDB instance;
    private AppSettings appSettings = AppSettings.getInstance();
    /**
     * Null until decryptDb opens the file, and set back to null by closeDb. isReady checks both
     * that it is non-null and open.
     */
    private SQLiteDatabase db;
    private Logger log = Logger.getInstanse();
    /**
     * Table and column names used to build every SQL string in this class. They are public and not
     * final. Changing one changes what onCreate builds, but databases that already exist only get
     * new columns through the onUpgrade steps.
     */
    public static String TABLE_MESSAGES = "messages";
    public static String FIELD_MESSAGES_ID = "id";
    public static String FIELD_MESSAGES_SRV_MSG_ID = "server_id";
    public static String FIELD_MESSAGES_TEXT = "text";
    public static String FIELD_MESSAGES_MSG_TYPE = "msg_type";
    public static String FIELD_MESSAGES_TIME = "time";
    public static String FIELD_MESSAGES_CONTACT = "contact";
    public static String FIELD_MESSAGES_STATE = "state";
    public static String FIELD_MESSAGES_IS_SIGN_CORRECT = "sign_correct";
    public static String FIELD_MESSAGES_CHAT_CONTACT = "chat_contact";
    public static String FIELD_MESSAGES_FILE_LOCAL_PATH = "file_path";
    public static String FIELD_MESSAGES_TIMER = "timer";
    public static String FIELD_MESSAGES_READ_TIME = "read_time";
    public static String FIELD_MESSAGES_IMG_PREVIEW_PATH = "preview_path";
    public static String FIELD_MESSAGES_IMG_PREVIEW_WIDTH = "preview_width";
    public static String FIELD_MESSAGES_IMG_PREVIEW_HEIGHT = "preview_height";
    public static String FIELD_MESSAGES_HAS_ATTACHMENTS = "attachments";
    public static String FIELD_MESSAGES_ATTACHMENTS_STATE = "attachments_state";
    public static String FIELD_MESSAGES_EVENT = "event";
    public static String FIELD_MESSAGES_META = "meta";
    public static String FIELD_MESSAGES_EDITED = "edited";
    public static String FIELD_MESSAGES_FILE_ENCR = "encrypted";
    public static String FIELD_MESSAGES_DECR_FILE_PATH = "decr_file_path";
    public static String FIELD_MESSAGES_FILE_SENT_BY_ME = "sent_by_me";
    public static String FIELD_MESSAGES_FILE_TIME = "file_time";
    public static String FIELD_MESSAGES_FILE_SIZE = "file_size";
    public static String FIELD_MESSAGES_TMP_FILE_INFO = "tmp_file_info";
    public static String FIELD_MESSAGES_QUOTED_MESSAGE = "quoted_message";
    public static String FIELD_MESSAGES_REACTIONS = "reactions";
    public static String TABLE_SYNC = "sync";
    public static String FIELD_SYNC_ID = "id";
    public static String FIELD_SYNC_CONTACT = "contact";
    public static String FIELD_SYNC_TOP = "top";
    public static String FIELD_SYNC_BOTTOM = "bottom";

    /**
     * onCreate builds the user column of this table from FIELD_KEYS_HASH_USER and the key_hash
     * table from FIELD_KEYS_USER. Both hold "user_id", so queries written with either constant hit
     * the same column.
     */
    public static String TABLE_KEYS = "keys";
    public static String FIELD_KEYS_ENTRY_ID = "id";
    public static String FIELD_KEYS_USER = "user_id";
    public static String FIELD_KEYS_DEVICE = "device_id";
    public static String FIELD_KEYS_SIGN = "sign";
    public static String FIELD_KEYS_KEY = "key";

    /**
     * Holds one SHA-1 digest per user, kept by setKeyHash as a single row per user. The blob is
     * compared elsewhere through getAllHashes.
     */
    public static String TABLE_KEYS_HASH = "key_hash";
    public static String FIELD_KEYS_HASH_ENTRY_ID = "id";
    public static String FIELD_KEYS_HASH_USER = "user_id";
    public static String FIELD_KEYS_HASH_HASH = "hash";

    /**
     * Per-chat settings row holding the avatar color, the last handled chat event id and a draft
     * text. Rows are inserted only by getChatColor; the draft and event setters only update rows
     * that already exist.
     */
    public static String TABLE_CHATS = "chats";
    public static String FIELD_CHATS_ID = "id";
    public static String FIELD_CHATS_COLOR = "color";
    public static String FIELD_CHATS_LAST_EVENT_ID = "lastEventId";
    public static String FIELD_CHATS_MSG_DRAFT = "message";

    /**
     * Maps user id to a hex EdDSA public key and a trusted flag stored as 0 or 1. Row id 0 is used
     * by calcEddsaHash for a digest over all other rows.
     */
    public static String TABLE_USERS = "users";
    public static String FIELD_USERS_ID = "id";
    public static String FIELD_USERS_EDDSA_KEY = "key";
    public static String FIELD_USERS_EDDSA_TRUSTED = "trusted";

    /**
     * Sticker groups are keyed by id with ON CONFLICT REPLACE. The order column drives the listing
     * order in getAllStickerGroups and getAllKnownStickerGroups.
     */
    public static String TABLE_STICKER_GROUPS = "sticker_groups";
    public static String FIELD_STICKER_GROUPS_ID = "id";
    public static String FIELD_STICKER_GROUPS_NAME = "name";
    public static String FIELD_STICKER_GROUPS_ORDER = "group_order";
    public static String FIELD_STICKER_GROUPS_STATE = "state";
    public static String FIELD_STICKER_GROUPS_LOADING_PROGRESS = "progress";
    public static String FIELD_STICKER_GROUPS_PREVIEW = "preview";
    public static String FIELD_STICKER_GROUPS_COUNT = "count";
    public static String FIELD_STICKER_GROUPS_STICKER_IDS = "ids";

    public static String TABLE_STICKER = "sticker";
    public static String FIELD_STICKER_ID = "id";
    public static String FIELD_STICKER_GROUP_ID = "group_id";
    public static String FIELD_STICKER_PATH = "path";
    public static String FIELD_STICKER_HEIGHT = "height";
    public static String FIELD_STICKER_WIDTH = "width";
    public static String FIELD_STICKER_PREVIEW_HEIGHT = "preview_height";
    public static String FIELD_STICKER_PREVIEW_WIDTH = "preview_width";

    /**
     * Attachment rows are linked to messages through msg_id. loadData fills it with server message
     * ids when it reloads attachments.
     */
    public static String TABLE_ATTACHMENTS = "attachments";
    public static String FIELD_ATTACHMENTS_ID = "id";
    public static String FIELD_ATTACHMENTS_MSG_ID = "msg_id";
    public static String FIELD_ATTACHMENTS_TYPE = "type";
    public static String FIELD_ATTACHMENTS_STATE = "state";
    public static String FIELD_ATTACHMENTS_LOCAL_PATH = "local_path";
    public static String FIELD_ATTACHMENTS_REMOTE_PATH = "remote_path";
    public static String FIELD_ATTACHMENTS_PREVIEW_WIDTH = "preview_width";
    public static String FIELD_ATTACHMENTS_PREVIEW_HEIGHT = "preview_height";

    /**
     * One row per file transfer, read and written whole through LoadingInfo.
     */
    public static String TABLE_FILES = "files";
    public static String FIELD_FILES_ID = "id";
    public static String FIELD_FILES_VECTOR = "vector";
    public static String FIELD_FILES_INITIAL_VECTOR = "initialVector";
    public static String FIELD_FILES_BYTES = "bytes";
    public static String FIELD_FILES_PASSWORD = "password";
    public static String FIELD_FILES_FILE_ID = "file_id";


    /**
     * Cache of ChatListAdapter objects keyed by Integer chat id. Lookups autobox an int, so
     * callers holding a long id must convert it, as clearChat does. closeDb clears the cache.
     */
    private HashMap adapters = new HashMap();
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * first built the singleton. Every adapter and contact-list refresh in this class is posted
     * through it.
     */
    private Handler handler = new Handler();
    private Map unreadMessages = new HashMap();
    private Context context;
    private RsaUtils rsaUtils;
    /**
     * The raw key of the currently open database. decryptDb returns early when the same key
     * arrives for a database that is already open.
     */
    private byte[] lastKey;
    /**
     * Target schema version. decryptDb stamps it after onCreate or after onUpgrade brings an older
     * file up to it.
     */
    private final int DB_VERSION = 26;
    /**
     * Set by decryptDb to the file in the app's database directory named after the user id. It is
     * null before the first decryptDb call.
     */
    private File databaseFile;
    private Map photoAdapters = new HashMap();

    /**
     * Image types, including quoted ones, used through msgTypeIn to select the photo rows of a
     * chat.
     */
    private static final MessageType[] PHOTO_TYPES = new MessageType[]
            {MessageType.IMAGE_IN, MessageType.IMAGE_OUT, MessageType.QUOTE_IMAGE_IN, MessageType.QUOTE_IMAGE_OUT};
    /**
     * Static count of chats per color, built from the chats table on the first getNextColor call
     * and only updated in memory afterwards. It survives closeDb and a switch to another user's
     * database.
     */
    private static Map colorsMap;

    /**
     * Private so that all callers go through getInstance. RsaUtils is used here for signing,
     * signature checks and AES decryption of edited messages.
     */
    private ChatDB(Context context) {
        this.context = context;
        rsaUtils = RsaUtils.getInstance(context);
    }

    public boolean isReady() {
        return db != null && db.isOpen();
    }

    /**
     * Sets the AUTOINCREMENT counter of the messages table so that the next local id SQLite hands
     * out follows startId, unless a larger id already exists in the table.
     */
    public void setMessageStartId(long startId) {
        if (db == null) return;
        db.beginTransaction();
        // This UPDATE only changes anything when sqlite_sequence already has a row for the
        // messages table.
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = " + startId + "  WHERE name = '" + TABLE_MESSAGES + "' ; ");
        // changes() reports the rows touched by the UPDATE above. If it touched none, the subquery
        // is empty, NOT EXISTS holds, and a fresh counter row is inserted. If it touched one, the
        // subquery returns rows and nothing is inserted, so the table never ends up with two rows.
        db.execSQL("INSERT INTO sqlite_sequence (name,seq) " +
                "SELECT '" + TABLE_MESSAGES + "', " + startId + " " +
                "WHERE NOT EXISTS (SELECT changes() AS change FROM sqlite_sequence WHERE change <> 0);");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the full schema at DB_VERSION for a new or wiped file. The messages columns here must
     * match the sum of every ALTER in onUpgrade, so that new and upgraded databases end up with
     * the same layout. decryptDb calls it only when forceRecreate is set.
     */
    public void onCreate() {
        String create = "create table " + TABLE_MESSAGES + " ( "
                + FIELD_MESSAGES_ID + " integer primary key autoincrement, "
                + FIELD_MESSAGES_SRV_MSG_ID + " integer, "
                + FIELD_MESSAGES_TEXT + " text, "
                + FIELD_MESSAGES_CHAT_CONTACT + " integer, "
                + FIELD_MESSAGES_MSG_TYPE + " integer, "
                + FIELD_MESSAGES_TIME + " integer, "
                + FIELD_MESSAGES_STATE + " integer, "
                + FIELD_MESSAGES_TIMER + " integer, "
                + FIELD_MESSAGES_READ_TIME + " integer, "
                + FIELD_MESSAGES_IS_SIGN_CORRECT + " integer, "
                + FIELD_MESSAGES_IMG_PREVIEW_PATH + " text, "
                + FIELD_MESSAGES_IMG_PREVIEW_WIDTH + " integer, "
                + FIELD_MESSAGES_IMG_PREVIEW_HEIGHT + " integer, "
                + FIELD_MESSAGES_FILE_LOCAL_PATH + " text, "
                + FIELD_MESSAGES_HAS_ATTACHMENTS + " integer, "
                + FIELD_MESSAGES_ATTACHMENTS_STATE + " integer, "
                + FIELD_MESSAGES_EVENT + " integer, "
                + FIELD_MESSAGES_FILE_TIME + " integer, "
                + FIELD_MESSAGES_FILE_SIZE + " integer, "
                + FIELD_MESSAGES_META + " text, "
                + FIELD_MESSAGES_DECR_FILE_PATH + " text, "
                + FIELD_MESSAGES_FILE_ENCR + " integer, "
                + FIELD_MESSAGES_FILE_SENT_BY_ME + " integer, "
                + FIELD_MESSAGES_EDITED + " integer, "
                + FIELD_MESSAGES_TMP_FILE_INFO + " text, "
                + FIELD_MESSAGES_QUOTED_MESSAGE + " text, "
                + FIELD_MESSAGES_REACTIONS + " text, "
                + FIELD_MESSAGES_CONTACT + " integer);";
        // The message indexes reference file_size and file_time, so they can only be created after
        // this table exists with those columns.
        db.execSQL(create);
        // Both index helpers use plain CREATE INDEX, so calling them again on the same database
        // would fail. onUpgrade only runs them for versions below 21 and 23.
        createFileIndexes();
        createMsgIndexes();

        // Each sync row records a gap in a chat's server message ids between a top and a bottom
        // bound. addMessages, clearHistory and loadData all work on these rows.
        String createSync = "create table " + TABLE_SYNC + " ( "
                + FIELD_SYNC_ID + " integer primary key autoincrement, "
                + FIELD_SYNC_CONTACT + " integer, "
                + FIELD_SYNC_TOP + " integer, "
                + FIELD_SYNC_BOTTOM + " integer);";
        db.execSQL(createSync);


        // One row per device of a user, holding its RSA public key and the EdDSA signature over
        // that key. updateKeys stores only rows whose signature checked out.
        String sql = "create table " + TABLE_KEYS + " ( "
                + FIELD_KEYS_ENTRY_ID + " integer primary key autoincrement, "
                + FIELD_KEYS_HASH_USER + " integer, "
                + FIELD_KEYS_DEVICE + " integer, "
                + FIELD_KEYS_SIGN + " text, "
                + FIELD_KEYS_KEY + " text);";
        db.execSQL(sql);

        // The hash column is a blob because setKeyHash writes the raw SHA-1 bytes.
        sql = "create table " + TABLE_KEYS_HASH + " ( "
                + FIELD_KEYS_HASH_ENTRY_ID + " integer primary key autoincrement, "
                + FIELD_KEYS_USER + " integer, "
                + FIELD_KEYS_HASH_HASH + " blob);";
        db.execSQL(sql);

        // The order matters: createChatTable also creates the index on the attachments table, so
        // the attachments table has to exist before that call.
        creatStickersTable();
        createAttachmentsTable();
        createChatTable();
        createFilesTable();
        createUsersTable();
        if (Application.DEBUG_DB) {
            log.d("Database created. Version %d", DB_VERSION);
        }
    }

    /**
     * msg_id is indexed by createAttachmentsIndexes, which createChatTable and the version 22
     * upgrade step run.
     */
    private void createAttachmentsTable() {
        String sql = "create table " + TABLE_ATTACHMENTS + " ( "
                + FIELD_ATTACHMENTS_ID + " integer primary key autoincrement, "
                + FIELD_ATTACHMENTS_MSG_ID + " integer, "
                + FIELD_ATTACHMENTS_TYPE + " integer, "
                + FIELD_ATTACHMENTS_STATE + " integer, "
                + FIELD_ATTACHMENTS_PREVIEW_HEIGHT + " integer, "
                + FIELD_ATTACHMENTS_PREVIEW_WIDTH + " integer, "
                + FIELD_ATTACHMENTS_LOCAL_PATH + " text, "
                + FIELD_ATTACHMENTS_REMOTE_PATH + " text);";
        db.execSQL(sql);
    }


    /**
     * The group id uses ON CONFLICT REPLACE, and the sticker table has a composite key (id,
     * group_id) with REPLACE. A plain insert of an existing key therefore overwrites the row
     * instead of failing.
     */
    private void creatStickersTable() {
        String sql = "create table " + TABLE_STICKER_GROUPS + " ( "
                + FIELD_STICKER_GROUPS_ID + " integer UNIQUE ON CONFLICT REPLACE PRIMARY KEY, "
                + FIELD_STICKER_GROUPS_NAME + " text, "
                + FIELD_STICKER_GROUPS_PREVIEW + " text, "
                + FIELD_STICKER_GROUPS_ORDER + " integer, "
                + FIELD_STICKER_GROUPS_LOADING_PROGRESS + " integer, "
                + FIELD_STICKER_GROUPS_COUNT + " integer, "
                + FIELD_STICKER_GROUPS_STICKER_IDS + " text, "
                + FIELD_STICKER_GROUPS_STATE + " integer );";
        db.execSQL(sql);


        // Sticker ids are only unique inside a group, which is why every lookup and delete below
        // matches both columns.
        sql = "create table " + TABLE_STICKER + " ( "
                + FIELD_STICKER_ID + " integer NOT NULL, "
                + FIELD_STICKER_GROUP_ID + " integer NOT NULL, "
                + FIELD_STICKER_PATH + " text, "
                + FIELD_STICKER_HEIGHT + " integer, "
                + FIELD_STICKER_WIDTH + " integer, "
                + FIELD_STICKER_PREVIEW_HEIGHT + " integer, "
                + FIELD_STICKER_PREVIEW_WIDTH + " integer, "
                + "PRIMARY KEY ( " + FIELD_STICKER_ID + ", " + FIELD_STICKER_GROUP_ID + ") ON CONFLICT REPLACE);";

        db.execSQL(sql);
    }

    /**
     * A plain insert is enough to update an existing sticker because the table's primary key
     * replaces the row on conflict. There is no null check, so db must be open.
     */
    public void saveSticker(StickerInfo info) {
        ContentValues values = info.toContentValues();
        db.insert(TABLE_STICKER, null, values);
    }

    /**
     * The composite key allows at most one matching row, so any delete count other than 1 means
     * the sticker was not stored.
     */
    public void removeSticker(int groupId, int stickerId) {
        if (db == null) return;
        String where = FIELD_STICKER_ID + "=? AND " + FIELD_STICKER_GROUP_ID + " =?";
        String[] whereArgs = new String[]{
                Integer.toString(stickerId),
                Integer.toString(groupId)
        };
        int result = db.delete(TABLE_STICKER, where, whereArgs);
        // The log prints groupId before stickerId, the reverse of the parameter order used in the
        // WHERE arguments above.
        if (1 == result) {
            log.d("Sticker %d-%d has been removed!", groupId, stickerId);
        } else {
            log.e("Can't remove sticker %d-%d", groupId, stickerId);
        }
    }


    /**
     * Returns the stickers of one group ordered by sticker id. If the query throws, for example
     * because db is null or the table is missing, an empty list comes back instead.
     */
    public List<StickerInfo> getStickers(int groupId) {
        List<StickerInfo> result = new LinkedList<StickerInfo>();
        String where = FIELD_STICKER_GROUP_ID + " = ?";
        String[] whereArgs = new String[]{Integer.toString(groupId)};
        Cursor cursor = null;
        // Only the query sits inside the try; an exception while reading rows still propagates.
        try {
            cursor = db.query(TABLE_STICKER, null, where, whereArgs, null, null, FIELD_STICKER_ID);
        } catch (Throwable e) {
            return result;
        }
        // A cursor with no rows yields the empty LinkedList.
        if (cursor.moveToFirst()) {
            do {
                StickerInfo info = new StickerInfo(cursor);
                result.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    /**
     * Convenience overload; note that it passes the sticker id first and the pack id as the group
     * id.
     */
    public StickerInfo getSticker(StickerInfo info) {
        return getSticker(info.getStickerId(), info.getPackId());
    }

    /**
     * Returns null when the database is closed or when no sticker has this id pair. The loop keeps
     * the last row, but the composite key allows at most one.
     */
    public StickerInfo getSticker(int stickerId, int groupId) {
        if (db == null) {
            return null;
        }
        StickerInfo sticker = null;
        String where = FIELD_STICKER_ID + " =? AND " + FIELD_STICKER_GROUP_ID + " = ?";
        String[] whereArgs = new String[]{Integer.toString(stickerId), Integer.toString(groupId)};
        Cursor cursor = db.query(TABLE_STICKER, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                sticker = new StickerInfo(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sticker;
    }


    /**
     * Lazy singleton without synchronization. A Context passed after the first call is ignored.
     */
    public static ChatDB getInstance(Context context) {
        if (instance == null) {
            return instance = new ChatDB(context);
        }
        return instance;
    }

    /**
     * Deletes by server message id inside one transaction. If any delete throws, the error is
     * logged and setTransactionSuccessful is skipped, so none of the deletes are kept.
     */
    public void removeMessagesByID(Collection<Long> msgIds) {
        try {
            db.beginTransaction();
            for (long msgId : msgIds) {
                removeMessageByID(msgId);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't remove messages from db", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Matches the local row id, not the server id, and unlike updateMessageText it leaves the
     * edited flag untouched.
     */
    public void updateMessageTextByClientId(long clientid, String newTxt,
                                            QuotedMessage quote, MessageType type) {
        String where = FIELD_MESSAGES_ID + "=?";
        String[] args = new String[]{Long.toString(clientid)};
        ContentValues values = new ContentValues();
        values.put(FIELD_MESSAGES_TEXT, newTxt);
        putQuote(values, quote, type);
        // update returns the number of rows changed; the local id is the primary key, so 1 is the
        // only success value.
        long res = db.update(TABLE_MESSAGES, values, where, args);
        if (res == 1) {
            log.d("Message %d has been updated", clientid);
        } else {
            log.e("Can't update message %d", clientid);
        }
    }

    public void updateMessageText(long msgId, String newTxt) {
        updateMessageText(msgId, newTxt, null, null);
    }

    /**
     * Stores an edit that arrived from the server: it matches by server id, sets edited to 1, and
     * lets putQuote decide the type and quote columns. It does nothing while the database is
     * closed.
     */
    public void updateMessageText(long msgId, String newTxt, QuotedMessage quote, MessageType newType) {
        if (db == null) {
            return;
        }
        String where = FIELD_MESSAGES_SRV_MSG_ID + "=?";
        String[] args = new String[]{Long.toString(msgId)};
        ContentValues values = new ContentValues();
        // The edited flag is set even when only the quote or type changes, because every call
        // through this path is an edit.
        values.put(FIELD_MESSAGES_EDITED, 1);
        values.put(FIELD_MESSAGES_TEXT, newTxt);
        putQuote(values, quote, newType);
        long res = db.update(TABLE_MESSAGES, values, where, args);
        if (Application.DEBUG_DB) {
            if (res == 1) {
                log.d("Message %d has been updated", msgId);
            } else {
                log.e("Can't update message %d", msgId);
            }
        }
    }

    /**
     * Adds type and quote columns to an update. A new type is always written. A quote replaces the
     * stored JSON. With no quote and a non-quote type, the stored quote is cleared. With no quote
     * and a quote type, or with no type at all, the stored quote stays.
     */
    private void putQuote(ContentValues values, QuotedMessage quote, MessageType newType) {
        if (newType != null) {
            values.put(FIELD_MESSAGES_MSG_TYPE, newType.CODE);
        }
        // Example: quote null and newType QUOTE_TEXT_IN keeps the old quote JSON, while quote null
        // and newType TEXT_OUT nulls the column.
        if (quote != null) {
            values.put(FIELD_MESSAGES_QUOTED_MESSAGE, quote.toJsonString());
        } else if (newType != null) {
            if (!newType.isQuote()) {
                values.putNull(FIELD_MESSAGES_QUOTED_MESSAGE);
            }//else  keep message as is
        }//else keep message as is

    }

    /**
     * Deletes by server id. It is called inside the transactions of removeMessagesByID and
     * handleEvents, so it opens no transaction of its own.
     */
    public void removeMessageByID(long msgID) {
        String where = FIELD_MESSAGES_SRV_MSG_ID + "=?";
        String[] args = new String[]{Long.toString(msgID)};
        long res = db.delete(TABLE_MESSAGES, where, args);
        if (Application.DEBUG_DB) {
            if (res == 1) {
                log.d("Message %d has been removed from DB", msgID);
            } else {
                log.e("Can't remove message %d from DB", msgID);
            }
        }
    }

    /**
     * Same as removeMessageByID but keyed by the local autoincrement id, and it always logs the
     * result.
     */
    public void removeMessageByClientID(long msgID) {
        String where = FIELD_MESSAGES_ID + "=?";
        String[] args = new String[]{Long.toString(msgID)};
        long res = db.delete(TABLE_MESSAGES, where, args);
        if (res == 1) {
            log.d("Message %d has been removed from DB", msgID);
        } else {
            log.e("Can't remove message %d from DB", msgID);
        }
    }


    /**
     * Drops cached adapters, nulls db at once so isReady and the null checks see the database as
     * gone, and closes the old handle later on the worker handler.
     */
    public void closeDb() {
        adapters.clear();
        if (Application.DEBUG_DB) {
            log.i("Database has been closed!");
        }
        if (db != null) {
            // The handle is copied to a final local so the posted lambda can close it after the
            // field has already been set to null.
            final SQLiteDatabase sqLiteDatabase = db;
            Application.getWorkerHandler().post(() -> {
                try {
                    sqLiteDatabase.close();
                } catch (Throwable e) {
                    log.e("Can't close db", e);
                }
            });

        }
        // Runs right after the close is posted, before it executes, so no later call in this class
        // picks up the closing handle.
        db = null;
    }


    public void decryptDb(String key, String uid, boolean forceRecreate) {
        byte[] rawKey = Utils.hexToBytes(key);
        decryptDb(rawKey, uid, forceRecreate);
    }

    public File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * Opens the database for uid with rawKey, rebuilding it when forceRecreate is set or the file
     * does not exist. Opening has three stages: a normal open, an open with a cipher_migrate hook,
     * and finally deleting the file and creating a fresh one. It then creates the schema or
     * upgrades it to DB_VERSION and logs row counts.
     */
    public void decryptDb(byte[] rawKey, String uid, boolean forceRecreate) {
        // The native SQLCipher library has to be loaded before any database class below touches
        // native code.
        System.loadLibrary("sqlcipher");

        // Each user id gets its own file in the app's database directory.
        databaseFile = context.getDatabasePath(uid + ".db");

        byte[] emptyKey = Utils.getRandomData(32, (byte) 0);
        if (Arrays.equals(rawKey, emptyKey)) {
            forceRecreate = true;
        }

        // mkdirs on the file path creates any missing parent directories plus a directory at the
        // path itself, and delete then removes that directory or an old file. This leaves the
        // parents in place and no file at the path, so the open below creates a new one.
        if (!databaseFile.exists() || forceRecreate) {
            databaseFile.mkdirs();
            databaseFile.delete();
            forceRecreate = true;
        }
        // Reopening with the same key is skipped. This check comes after the recreate step above.
        if (db != null && db.isOpen() && Arrays.equals(lastKey, rawKey)) {
            return;
        }
        // Stored before opening, so the early-return check above compares against the key
        // currently being used.
        lastKey = rawKey;
        if (db != null && db.isOpen()) {
            db.close();
        }
        log.d("Database %s size %d", databaseFile, databaseFile.length());
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteConnection connection) {
                // do nothing
            }

            @Override
            public void postKey(SQLiteConnection connection) {
                log.d("Start cipher_migrate");
                handler.post(() -> {
                    ChatService.setContactListMessage(R.string.db_update_in_progress);

                });
                String version = connection.executeForString("PRAGMA cipher_migrate", null, null);
                log.d("cipher_migrate completed! Result: %s", version);
            }
        };


        // The raw key bytes are passed as their Base64 text, so the same encoding has to be used
        // on every open or the file will not decrypt.
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, Base64.encodeToString(rawKey, Base64.DEFAULT), null, null);
        } catch (Exception e) {
            log.e("Unable to open database. Try to migrate", e);
            // The second attempt repeats the open with the migration hook.
            try {
                db = SQLiteDatabase.openOrCreateDatabase(databaseFile, Base64.encodeToString(rawKey, Base64.DEFAULT), null, null, hook);
            } catch (Exception e2) {
                log.e("Can't open db after migration!", e2);
                // If migration also fails, the file is deleted and recreated empty. forceRecreate
                // is set so onCreate builds the schema, which means the old data is lost.
                SQLiteDatabase.deleteDatabase(databaseFile);
                db = SQLiteDatabase.openOrCreateDatabase(databaseFile, Base64.encodeToString(rawKey, Base64.DEFAULT), null, null);
                forceRecreate = true;
            }
        }
        // Turns off the library's own Java-level locking for this handle.
        db.setLockingEnabled(false);
        // A new file gets the version stamp before onCreate. An existing file goes through
        // onUpgrade only when needUpgrade reports a version below DB_VERSION. For example, stored
        // version 20 leads to onUpgrade(20, 26) and then version 26 is stored.
        if (forceRecreate) {
            db.setVersion(DB_VERSION);
            onCreate();
        } else {
            // The old version is read before onUpgrade runs, because setVersion overwrites it
            // afterwards.
            int version = db.getVersion();
            if (db.needUpgrade(DB_VERSION)) {
                onUpgrade(version, DB_VERSION);
                db.setVersion(DB_VERSION);
            }
        }

        // Diagnostic dump only: one line per table with its row count, padded to 30 characters.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Database stats:\n");
        Map<String, Integer> stats = getTableStats();
        for (String table : stats.keySet()) {
            int size = stats.get(table);
            buffer.append(String.format("%-30s:" + " %d\n", table, size));
        }
        log.d(buffer.toString());
    }


    /**
     * Counts rows in each of the ten known tables with one COUNT(*) query per table. A missing
     * table makes rawQuery throw; nothing here catches it.
     */
    public Map<String, Integer> getTableStats() {
        String[] tables = {
                TABLE_CHATS,
                TABLE_ATTACHMENTS,
                TABLE_FILES,
                TABLE_KEYS,
                TABLE_KEYS_HASH,
                TABLE_MESSAGES,
                TABLE_STICKER,
                TABLE_STICKER_GROUPS,
                TABLE_SYNC,
                TABLE_USERS};
        Map<String, Integer> result = new HashMap<>();
        for (String table : tables) {
            // COUNT(*) always yields exactly one row, so the loop runs once per table.
            Cursor cursor = db.rawQuery("select count(*) as counter from " + table, null);
            if (cursor.moveToFirst()) {
                do {
                    int rows = cursor.getInt(cursor.getColumnIndex("counter"));
                    result.put(table, rows);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Records where the decrypted copy of a file was written, keyed by local message id.
     */
    public void setDecrFilePath(String decrFilePath, long clientID) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_MESSAGES_DECR_FILE_PATH, decrFilePath);
        db.update(TABLE_MESSAGES, cv, FIELD_MESSAGES_ID + " =?", new String[]{Long.toString(clientID)});
        if (Application.DEBUG_DB) {
            log.d("DecrFilePath (%s) has been assigned for message %d", decrFilePath, clientID);
        }
    }

    /**
     * Nulls file_path for each given local id inside one transaction and logs how many rows
     * actually changed compared with how many ids were given. It returns at once when db is null.
     */
    public void clearLocalPath(Set<Long> msgIds) {
        log.d("Clearing local paths for %s", msgIds);
        if (this.db == null) return;
        ContentValues cv = new ContentValues();
        cv.putNull(FIELD_MESSAGES_FILE_LOCAL_PATH);
        int changes = 0;
        try {
            this.db.beginTransaction();
            for (long msgId : msgIds) {
                // Each update matches the primary key, so result is 0 or 1 and changes ends up as
                // the number of ids that exist.
                long result = this.db.update(TABLE_MESSAGES, cv, FIELD_MESSAGES_ID + " =?", new String[]{Long.toString(msgId)});
                changes += result;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            log.e("Can't clear paths", e);
        } finally {
            this.db.endTransaction();
        }
        log.d("Local path has been cleared for %d attachments (input size %d)", changes, msgIds.size());

    }

    /**
     * Nulls both the file path and the decrypted path for every message of the chat in a single
     * UPDATE.
     */
    public void clearLocalPath(int chatId) {
        if (db == null) return;

        ContentValues cv = new ContentValues();
        cv.putNull(FIELD_MESSAGES_FILE_LOCAL_PATH);
        cv.putNull(FIELD_MESSAGES_DECR_FILE_PATH);
        long result = db.update(TABLE_MESSAGES, cv,
                FIELD_MESSAGES_CONTACT + " =?", new String[]{Integer.toString(chatId)});
        log.d("Local path has been cleared for %d attachments in the chat %d", result, chatId);
    }


    /**
     * Records a finished file for a message and the type it now has. The WHERE clause matches
     * clientId against the server id column. The preview columns are only written when previewPath
     * is non-null, so an earlier preview survives an update that has none.
     */
    public void setFileLocalPath(long clientId, String filePath, String previewPath,
                                 int previewW, int previewH,
                                 MessageType type, long msgDate, long fileSize) {
        if (db == null) return;
        ContentValues cv = new ContentValues();
        cv.put(FIELD_MESSAGES_FILE_LOCAL_PATH, filePath);
        cv.put(FIELD_MESSAGES_MSG_TYPE, type.CODE);
        cv.put(FIELD_MESSAGES_FILE_SIZE, fileSize);
        cv.put(FIELD_MESSAGES_FILE_TIME, msgDate);
        // Width and height are only meaningful together with a preview path, so all three are
        // written or none.
        if (previewPath != null) {
            cv.put(FIELD_MESSAGES_IMG_PREVIEW_PATH, previewPath);
            cv.put(FIELD_MESSAGES_IMG_PREVIEW_HEIGHT, previewH);
            cv.put(FIELD_MESSAGES_IMG_PREVIEW_WIDTH, previewW);
        }
        // The update count is not checked; a message without this server id is silently left
        // alone.
        db.update(TABLE_MESSAGES, cv, FIELD_MESSAGES_SRV_MSG_ID + " =?", new String[]{Long.toString(clientId)});
        if (Application.DEBUG_DB) {
            log.d("FilePath (%s) has been assigned for message %d", filePath, clientId);
        }
    }


    /**
     * The generated row id is written back into the bundle, because updateSyncBundle and
     * removeSyncBundle later match on that id.
     */
    public void addSyncBundle(SyncBundle bundle) {
        long id = db.insert(TABLE_SYNC, null, bundle.toContentValues());
        // insert returns -1 on failure, and that value would then be stored in the bundle.
        bundle.setId(id);
        log.w("addSyncBundle: %d", id);
    }

    /**
     * Removes every gap row of a chat. clearHistory calls it when the whole history is dropped.
     */
    public void removeAllSyncBundles(long chatContact) {
        int result = db.delete(TABLE_SYNC, FIELD_SYNC_CONTACT + "=?", new String[]{Long.toString(chatContact)});
        log.w("removeAllSyncBundles: %d", result);
    }

    public void removeSyncBundle(long syncId) {
        int result = db.delete(TABLE_SYNC, FIELD_SYNC_ID + "=?", new String[]{Long.toString(syncId)});
        log.w("removeSyncBundle: %d", result);
    }

    /**
     * Rewrites the whole row from the bundle's content values, matched by the id that
     * addSyncBundle stored.
     */
    public void updateSyncBundle(SyncBundle bundle) {
        int result = db.update(TABLE_SYNC, bundle.toContentValues(), FIELD_SYNC_ID + "=?",
                new String[]{Long.toString(bundle.getId())});
        log.w("updateSyncBundle: %d", result);
    }

    /**
     * Returns a chat's gap rows sorted by top and then bottom. loadData relies on this order and
     * treats the last element as the gap with the highest top. With printTable set, the rows are
     * also written to the log.
     */
    public LinkedList<SyncBundle> getSyncTable(int chatContact, boolean printTable) {
        LinkedList<SyncBundle> result = new LinkedList<>();
        StringBuffer debugTable = printTable ? new StringBuffer() : null;
        if (printTable) {
            debugTable.append("* * * * * SYNC TABLE FOR ").append(chatContact).append(" * * * * *\n");
        }
        // The sort is done in SQL; the LinkedList keeps that order.
        Cursor cursor = db.query(TABLE_SYNC, null, FIELD_SYNC_CONTACT + "=?", new String[]{Integer.toString(chatContact)},
                null, null, FIELD_SYNC_TOP + ", " + FIELD_SYNC_BOTTOM);
        if (cursor.moveToFirst()) {
            do {
                SyncBundle bundle = new SyncBundle(cursor);
                result.add(bundle);
                if (printTable) {
                    debugTable.append(String.format("%s", bundle.toString()));
                }
            } while (cursor.moveToNext());
        }
        if (printTable) {
            debugTable.append("* * * * * END SYNC TABLE * * * * *\n");
        }
        if (printTable) {
            log.d("%s", debugTable.toString());
        }
        cursor.close();
        return result;
    }


    /**
     * Inserts without checking for duplicates. updateKeys clears the user's rows first and calls
     * this only for keys whose signature verified.
     */
    private void saveRsaKey(long uid, long deviceId, String key, String sign) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_KEYS_USER, uid);
        cv.put(FIELD_KEYS_DEVICE, deviceId);
        cv.put(FIELD_KEYS_KEY, key);
        cv.put(FIELD_KEYS_SIGN, sign);
        db.insert(TABLE_KEYS, null, cv);
    }


    /**
     * Empties both sticker tables but keeps their schema.
     */
    public void removeAllStickers() {
        db.execSQL("delete from " + TABLE_STICKER);
        db.execSQL("delete from " + TABLE_STICKER_GROUPS);
    }

    /**
     * A null uid wipes every device key and every hash and removes the stored RSA hash preference;
     * commit writes that preference synchronously. Otherwise only the rows of that one user are
     * deleted from both tables.
     */
    public void removeAllRsaKeys(Integer uid) {
        if (uid == null) {
            log.w("All RSA keys were removed!");
            // The preference is cleared together with the tables so that no stored hash remains
            // for keys that are gone.
            AppSettings.getInstance().getSharedPreferences().edit().remove(ChatService.CFG_RSA_HASH).commit();
            db.execSQL("delete from " + TABLE_KEYS);
            db.execSQL("delete from " + TABLE_KEYS_HASH);
            return;
        }
        String where = ChatDB.FIELD_KEYS_USER + "=?";
        String[] whereArgs = new String[]{Long.toString(uid)};
        int result = db.delete(TABLE_KEYS, where, whereArgs);
        if (appSettings.logContacts()) {
            log.v("All devices (%d) were removed for contact %d", result, uid);
        }
        where = FIELD_KEYS_HASH_USER + "=?";
        result = db.delete(TABLE_KEYS_HASH, where, whereArgs);
        if (appSettings.logContacts()) {
            log.v("RSA hash were removed (result=%d) for contact %d", result, uid);
        }
    }

    /**
     * Builds a Device from each stored key row of the user. No order is requested, and a user with
     * no stored rows gets an empty list.
     */
    public Collection<Device> getAllDevices(long uid) {
        String where = ChatDB.FIELD_KEYS_USER + "=?";
        String[] whereArgs = new String[]{Long.toString(uid)};
        Cursor cursor = db.query(ChatDB.TABLE_KEYS, null, where, whereArgs, null, null, null);
        List<Device> result = new LinkedList<>();
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_KEYS_KEY));
                int deviceId = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_KEYS_DEVICE));
                Device device = new Device(deviceId, key);
                result.add(device);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes one device key of a user and recomputes the user's key hash from the devices that
     * remain. It returns that hash, or null when the device was not stored or an error happened.
     * calcHash decides whether the hash is also saved.
     */
    public byte[] deleteDevice(long uid, long deviceId, boolean calcHash) {
        byte[] hash = null;
        try {
            db.beginTransaction();
            String where = ChatDB.FIELD_KEYS_USER + "=? AND " + ChatDB.FIELD_KEYS_DEVICE + "=?";
            String[] whereArgs = new String[]{Long.toString(uid), Long.toString(deviceId)};
            // Returning from inside the try still runs the finally block, which ends the
            // transaction without success, so nothing is written.
            int result = db.delete(ChatDB.TABLE_KEYS, where, whereArgs);
            if (result < 1) {
                return null;
            }
            if (appSettings.logContacts()) {
                log.v("Device %d  has been removed from db for user %d ", deviceId, uid);
            }
            // getAllDevices runs inside the same transaction, so it no longer sees the row deleted
            // above.
            Collection<Device> devices = getAllDevices(uid);
            Map keys = new HashMap();
            for (Device device : devices) {
                keys.put(device.getDeviceId(), device.getRsaKey());
            }
            // For the own account, the current device's public key is added to the map because the
            // hash has to cover it as well.
            if (uid == ChatService.getInstance().getUserId()) {
                keys.put(ChatService.getInstance().getMyDeviceId(), rsaUtils.getPublicKeyString());
            }
            // Sorting by device id makes the digest independent of map order. Example: devices 7
            // with key "A" and 3 with key "B" hash the UTF-8 bytes of "3B7A".
            LinkedList<Integer> allDevices = new LinkedList<>(keys.keySet());
            Collections.sort(allDevices);
            StringBuffer buffer = new StringBuffer();
            for (int devId : allDevices) {
                String key = (String) keys.get(devId);
                buffer.append(devId).append(key);
            }
            // This hash covers ids and keys only, while updateKeys also mixes in the signature
            // bytes.
            hash = DigestUtils.getSha1Digest().digest(buffer.toString().getBytes("utf-8"));
            // The hash is computed either way so the caller gets it back even when it is not
            // stored.
            if (calcHash) {
                setKeyHash(uid, hash);
            }
            db.setTransactionSuccessful();
            if (appSettings.logContacts()) {
                log.v("User %d has following devices %s hash: %s", uid, allDevices, Utils.bytesToHex(hash));
            }
        } catch (Throwable e) {
            log.e("Can't remove RSA key from DB", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return hash;
    }

    /**
     * Replaces a user's device keys with the given map. It first stores the user's EdDSA key if it
     * changed. Each key is saved only when its signature verifies against eddsaPubKey. A SHA-1
     * over all devices is then stored with setKeyHash. Any error rolls back the key replacement.
     */
    public void updateKeys(Integer uid, Map keys, JSONObject existedSign, byte[] eddsaPubKey) {
        try {
            long time = SystemClock.elapsedRealtime();
            JSONObject deviceSign = existedSign;
            // Without a public EdDSA key no signature can be checked, so no device key of this
            // user will be saved, though the hash below is still written.
            if (eddsaPubKey == null) {
                log.e("User %d has no public EDDSA key!", uid);
            } else {
                modifyEdDSAKey(uid, Utils.bytesToHex(eddsaPubKey));
            }
            // For the own account, a signature for the current device is made with the private
            // EdDSA key over the device's own RSA public key string and added to the sign map, so
            // the own key passes the check below.
            ChatService chatService = ChatService.getInstance();
            if (uid == chatService.getUserId()) {
                if (deviceSign == null) {
                    deviceSign = new JSONObject();
                }
                int myDeviceId = ChatService.getInstance().getMyDeviceId();
                byte[] mySign = rsaUtils.signData(
                        rsaUtils.getPublicKeyString().getBytes(Charset.forName("utf-8")),
                        rsaUtils.getPrivateEdDSAKey(null));
                try {
                    deviceSign.put(Integer.toString(myDeviceId), Utils.toBase64(mySign));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Device ids are sorted so the bytes fed into the hash come in a fixed order.
            LinkedList<Integer> allDevices = new LinkedList<Integer>(keys.keySet());
            Collections.sort(allDevices);
            ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
            // The transaction starts here, after the EdDSA key update and the signing above, so
            // those steps are not rolled back with the key rows.
            db.beginTransaction();
            // With a non-null uid this deletes only the user's key and hash rows; both are rebuilt
            // in the loop and by setKeyHash below.
            removeAllRsaKeys(uid);
            int hashSize = 0;
            for (int deviceId : allDevices) {
                String key = (String) keys.get(deviceId);
                // Signatures are looked up by the decimal device id as the JSON field name; a
                // device without one is logged and left unverified.
                String sign = deviceSign.optString(Integer.toString(deviceId), null);
                if (sign == null) {
                    log.e("Device %d of user %d has no sign!", deviceId, uid);
                }
                boolean isSignOk = false;
                // isSignOk stays false when either the signature or the public key is missing, so
                // such keys are skipped but still hashed.
                if (sign != null && eddsaPubKey != null) {
                    byte[] source = Utils.fromBase64(sign);
                    byte[] data = key.getBytes(Charset.forName("utf-8"));
                    isSignOk = rsaUtils.isSignValid(source, data, eddsaPubKey);
                    if (!isSignOk) {
                        log.e("Invalid sign for RSA key. Device %d User %d", deviceId, uid);
                    }
                }
                if (isSignOk) {
                    saveRsaKey(uid, deviceId, key, sign);
                }

                // For each device, in id order, the hash input gets the decimal id bytes, the
                // key's UTF-8 bytes and, if present, the decoded signature. Example: device 5 with
                // key "K" and signature bytes S contributes "5", "K", S.
                byte[] tmp = Integer.toString(deviceId).getBytes("utf-8");
                bytesList.add(tmp);
                hashSize += tmp.length;
                tmp = key.getBytes("utf-8");
                bytesList.add(tmp);
                hashSize += tmp.length;
                if (sign != null) {
                    tmp = Utils.fromBase64(sign);
                    hashSize += tmp.length;
                    bytesList.add(tmp);
                }

            }
            // hashSize was summed in the loop, so the array is filled exactly with no gaps.
            byte[] toHash = new byte[hashSize];
            int offset = 0;
            for (int index = 0; index < bytesList.size(); index++) {
                byte[] tmp = bytesList.get(index);
                for (int i = 0; i < tmp.length; i++) {
                    toHash[offset++] = tmp[i];
                }
            }

            // SHA-1 through commons-codec; setKeyHash replaces the user's previous digest.
            byte[] hash = DigestUtils.getSha1Digest().digest(toHash);
            setKeyHash(uid, hash);
            db.setTransactionSuccessful();
            long totalTime = SystemClock.elapsedRealtime() - time;
            log.v("Keys of user %d were saved. Time %d mSec. Devices %s ", uid, totalTime, allDevices);

        } catch (Throwable e) {
            log.e("Can't write keys to DB", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the palette color with the fewest chats and counts it as used, so new chats spread
     * over the palette. On ties, the first entry met in HashMap iteration wins, because only a
     * strictly smaller count replaces the current pick.
     */
    public int getNextColor() {
        // Built once: each palette color starts at 0, and then the counts grouped from the chats
        // table overwrite those entries.
        if (colorsMap == null) {
            colorsMap = new HashMap();
            for (int color : colors) {
                colorsMap.put(color, 0);
            }
            // GROUP BY yields one row per stored color value, with its number of chats in the cntr
            // column.
            String sql = "SELECT " + FIELD_CHATS_COLOR + " , count(" + FIELD_CHATS_COLOR + ") as cntr" + " FROM " + TABLE_CHATS
                    + " group by " + FIELD_CHATS_COLOR + " ;";
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    int color = cursor.getInt(cursor.getColumnIndex(FIELD_CHATS_COLOR));
                    int colorCount = cursor.getInt(cursor.getColumnIndex("cntr"));
                    colorsMap.put(color, colorCount);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Example: if every palette color has count 1 except one with 0, that color is returned
        // and its count becomes 1.
        Map.Entry curValue = null;
        Set<Map.Entry> entries = colorsMap.entrySet();
        for (Map.Entry entry : entries) {
            if (curValue == null || ((int) curValue.getValue() > (int) entry.getValue())) {
                curValue = entry;
            }
        }
        int resultColor = (int) curValue.getKey();
        // Only the in-memory count changes here; getChatColor writes the row that makes it
        // persistent.
        colorsMap.put((int) curValue.getKey(), ((int) curValue.getValue()) + 1);
        return resultColor;
    }

    /**
     * Delete then insert keeps exactly one hash row per user. Both callers run it inside their own
     * transaction.
     */
    private void setKeyHash(long uid, byte[] hash) {
        String where = FIELD_KEYS_HASH_USER + "=?";
        String[] whereArgs = new String[]{Long.toString(uid)};
        db.delete(TABLE_KEYS_HASH, where, whereArgs);
        ContentValues cv = new ContentValues();
        cv.put(FIELD_KEYS_HASH_USER, uid);
        cv.put(FIELD_KEYS_HASH_HASH, hash);
        db.insert(TABLE_KEYS_HASH, null, cv);
        if (appSettings.logContacts()) {
            log.v("Keys hash updated for contact %d", uid);
        }
    }

    /**
     * Returns every stored (user id, digest) pair. If the query throws, for example when db is
     * null, an empty list comes back.
     */
    public List<Pair<Integer, byte[]>> getAllHashes() {
        List<Pair<Integer, byte[]>> hashList = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_KEYS_HASH, null, null, null, null, null, null);
        } catch (Exception e) {
            return hashList;
        }
        if (cursor.moveToFirst()) {
            do {
                byte[] hash = cursor.getBlob(cursor.getColumnIndex(FIELD_KEYS_HASH_HASH));
                int uid = cursor.getInt(cursor.getColumnIndex(FIELD_KEYS_HASH_USER));
                Pair<Integer, byte[]> pair = new Pair<Integer, byte[]>(uid, hash);
                hashList.add(pair);
            } while (cursor.moveToNext());
        } else {
            if (appSettings.logContacts()) {
                log.i("There are no saved hashes");
            }
        }
        cursor.close();
        return hashList;
    }


    /**
     * Matches only the device id and not the user, so if several users share a device id the last
     * row read wins. Returns null when nothing matches.
     */
    public String getKeySign(int deviceId) {
        String where = FIELD_KEYS_DEVICE + "=?";
        String[] whereArgs = new String[]{Integer.toString(deviceId)};
        Cursor cursor = db.query(TABLE_KEYS, null, where, whereArgs, null, null, null);
        String result = null;
        if (cursor.moveToFirst()) {
            do {
                result = cursor.getString(cursor.getColumnIndex(FIELD_KEYS_SIGN));
            } while (cursor.moveToNext());
        } else {
            if (appSettings.logContacts()) {
                log.w("Signature is missing for device %d", deviceId);
            }
        }
        cursor.close();
        return result;
    }


    /**
     * Insert-or-replace on the group id. Any exception is swallowed, so the caller gets no signal
     * that the write failed.
     */
    public void putStickerGroup(StickerGroupInfo info) {
        try {
            db.insertWithOnConflict(TABLE_STICKER_GROUPS, null, info.toContenValues(), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable e) {
            ;
        }
    }

    /**
     * Sets every group's order to 0 and then numbers the listed groups 1, 2, 3 in list order.
     * Groups left out of the list keep 0 and so sort first. A listed id with no row makes
     * getStickerGroup return null; the setOrder call then throws and the whole transaction is
     * rolled back.
     */
    public void reinitOrder(List<Integer> groups) {
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(FIELD_STICKER_GROUPS_ORDER, 0);
            // A null WHERE clause updates every row of the table.
            db.update(TABLE_STICKER_GROUPS, values, null, null);
            int order = 0;
            // Pre-increment makes the first listed group get order 1.
            for (int groupId : groups) {
                StickerGroupInfo info = getStickerGroup(groupId);
                info.setOrder(++order);
                putStickerGroup(info);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't reinit order!", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Swaps the order values of two groups in one transaction. If either group is missing, the
     * early return ends the transaction without success, so nothing changes.
     */
    public void swapGroupOrder(int id1, int id2) {
        try {
            db.beginTransaction();
            StickerGroupInfo groupInfo1 = getStickerGroup(id1);
            StickerGroupInfo groupInfo2 = getStickerGroup(id2);
            if (groupInfo1 == null) {
                log.e("Group %d is missing!", id1);
                return;
            }
            if (groupInfo2 == null) {
                log.e("Group %d is missing!", id2);
                return;
            }
            // The first value is held in a local because groupInfo1 is overwritten before
            // groupInfo2 gets it.
            int order = groupInfo1.getOrder();
            groupInfo1.setOrder(groupInfo2.getOrder());
            groupInfo2.setOrder(order);
            putStickerGroup(groupInfo1);
            putStickerGroup(groupInfo2);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't swap order of groups!", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * Returns the highest group_order value. The MAX aggregate always yields exactly one row, so
     * the loop reads a single value.
     */
    public int getMaxStickerGroup() {
        String query = "SELECT MAX(" + FIELD_STICKER_GROUPS_ORDER + ") FROM " + TABLE_STICKER_GROUPS + " ;";
        Cursor cursor = db.rawQuery(query, null);
        int maxOrder = 0;
        if (cursor.moveToFirst()) {
            do {
                maxOrder = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return maxOrder;
    }

    /**
     * Returns the group with this id or null. The id is the primary key, so the loop sees at most
     * one row.
     */
    public StickerGroupInfo getStickerGroup(int packId) {
        StickerGroupInfo info = null;
        String where = FIELD_STICKER_GROUPS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(packId)};
        Cursor cursor = db.query(TABLE_STICKER_GROUPS, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                info = new StickerGroupInfo(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return info;
    }

    /**
     * Returns group ids sorted by their order column. With enablesOnly, groups in the LOADING
     * state are included as well as ENABLED ones. A query failure gives an empty list.
     */
    public List<Integer> getAllKnownStickerGroups(boolean enablesOnly) {
        List<Integer> result = new LinkedList<>();
        String where = null;
        String[] whereArgs = null;
        // The state codes are bound as string parameters.
        if (enablesOnly) {
            where = FIELD_STICKER_GROUPS_STATE + "=? OR " + FIELD_STICKER_GROUPS_STATE + "=?";
            whereArgs = new String[]{Integer.toString(StickerGroupState.ENABLED.CODE),
                    Integer.toString(StickerGroupState.LOADING.CODE)};
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_STICKER_GROUPS, new String[]{FIELD_STICKER_GROUPS_ID},
                    where, whereArgs, null, null, FIELD_STICKER_GROUPS_ORDER);
        } catch (Throwable ignored) {
            return result;
        }
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    /**
     * Deletes the group row and all of its stickers, outside any transaction and without a null
     * check on db.
     */
    public void removeStickerGroup(int groupId) {
        String where = FIELD_STICKER_GROUPS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(groupId)};
        long result = db.delete(TABLE_STICKER_GROUPS, where, whereArgs);
        where = FIELD_STICKER_GROUP_ID + "=?";
        long result2 = db.delete(TABLE_STICKER, where, whereArgs);
        log.d("Group removed %d Stickers removed: %d", result, result2);
    }


    /**
     * Returns full group records sorted by order. Unlike getAllKnownStickerGroups, enablesOnly
     * here keeps only ENABLED groups. A closed database or any failure gives an empty list.
     */
    public List<StickerGroupInfo> getAllStickerGroups(boolean enablesOnly) {
        List<StickerGroupInfo> result = new LinkedList<>();
        try {
            if (db == null) {
                return result;
            }
            String where = null;
            String[] whereArgs = null;
            // Only one state code is bound, matching the single placeholder in the WHERE clause.
            if (enablesOnly) {
                where = FIELD_STICKER_GROUPS_STATE + "=?";
                whereArgs = new String[]{Integer.toString(StickerGroupState.ENABLED.CODE)};
            }
            Cursor cursor = db.query(TABLE_STICKER_GROUPS, null, where, whereArgs, null, null, FIELD_STICKER_GROUPS_ORDER);
            if (cursor.moveToFirst()) {
                do {
                    StickerGroupInfo info = new StickerGroupInfo(cursor);
                    result.add(info);
                } while (cursor.moveToNext());
            }
            cursor.close();
            return result;
        } catch (Throwable ignored) {
            log.e("can't obtain allStickerGroups");
            return result;
        }
    }



    /**
     * Walks an older database up to the current schema. Each block runs when curVersion is below
     * its number, and most blocks then raise curVersion so the later blocks also apply. For
     * example, a file at version 22 runs the blocks for 23, 24, 25 and 26.
     */
    public void onUpgrade(int oldVersion, int newVersion) {
        log.d("Start upgrade DB from version %d to version %d", oldVersion, newVersion);

        int curVersion = oldVersion;

        // Version 10 files get the sticker tables; the next three blocks then drop and rebuild
        // them again.
        if (curVersion < 11) {
            //sticker support
            creatStickersTable();
            curVersion++;
        }

        // Blocks 12 to 14 each drop both sticker tables, delete the stored sticker data through
        // StickerService, and rebuild the tables with the current layout, so old sticker rows
        // never outlive a sticker schema change.
        if (curVersion < 12) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER_GROUPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER);
            StickerService.deleteStickerGroup(null);
            creatStickersTable();
            curVersion++;
        }

        if (curVersion < 13) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER_GROUPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER);
            StickerService.deleteStickerGroup(null);
            creatStickersTable();
            curVersion++;
        }

        if (curVersion < 14) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER_GROUPS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_STICKER);
            StickerService.deleteStickerGroup(null);
            creatStickersTable();
            curVersion++;
        }

        // Adds the three preview columns to messages.
        if (curVersion < 15) {
            //message preview
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IMG_PREVIEW_WIDTH + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IMG_PREVIEW_HEIGHT + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IMG_PREVIEW_PATH + " text;");
            curVersion++;
        }

        // Adds attachment columns to messages and creates the attachments table.
        if (curVersion < 16) {
            // attachments support
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_HAS_ATTACHMENTS + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_ATTACHMENTS_STATE + " integer;");
            createAttachmentsTable();
            curVersion++;
        }


        // If the preview path column is still missing, the three preview columns are added again,
        // each in its own try so a column that already exists does not stop the others. Attachment
        // files and rows, messages and sync rows are then deleted.
        if (curVersion < 17) {
            //cleanup
            if (!isFieldExist(TABLE_MESSAGES, FIELD_MESSAGES_IMG_PREVIEW_PATH)) {
                try {
                    db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IMG_PREVIEW_WIDTH + " integer;");
                } catch (Throwable e) {
                    ;
                }
                try {
                    db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IMG_PREVIEW_PATH + " text;");
                } catch (Throwable e) {
                    ;
                }
                try {
                    db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IMG_PREVIEW_HEIGHT + " integer;");
                } catch (Throwable e) {
                    ;
                }

                // Files are deleted before the attachment rows, while the rows are still there.
                AttachmentManager.getInstanse().deleteAllFiles();
                removeAttachments();
                dropTables();
            }
            curVersion++;
        }


        // Clears messages, sync gaps, device keys, key hashes and sticker groups before adding
        // columns. Messages and keys are therefore fetched and verified again after this step.
        if (curVersion < 18) {
            db.execSQL("delete from " + TABLE_MESSAGES);
            db.execSQL("delete from " + TABLE_SYNC);
            db.execSQL("delete from " + TABLE_KEYS);
            db.execSQL("delete from " + TABLE_KEYS_HASH);
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_EVENT + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_IS_SIGN_CORRECT + " integer;");

            db.execSQL("delete from " + TABLE_STICKER_GROUPS);
            db.execSQL("ALTER TABLE " + TABLE_KEYS + " ADD COLUMN " + FIELD_KEYS_SIGN + " text;");

            // Sticker tables built by creatStickersTable already contain the ids column, so this
            // ALTER can fail; the error is ignored.
            try {
                db.execSQL("ALTER TABLE " + TABLE_STICKER_GROUPS + " ADD COLUMN " + FIELD_STICKER_GROUPS_STICKER_IDS + " text;");
            } catch (Throwable ignored) {
            }

            // These three tables first appear at version 18. createChatTable also adds the
            // attachments index.
            createChatTable();
            createFilesTable();
            createUsersTable();
            curVersion++;
        }

        if (curVersion < 19) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_META + " text;");
            curVersion++;
        }

        if (curVersion < 20) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_FILE_ENCR + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_DECR_FILE_PATH + " text;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_FILE_SENT_BY_ME + " integer;");
            curVersion++;
        }

        // The message indexes are created only here and in onCreate, because CREATE INDEX without
        // IF NOT EXISTS fails when an index already exists.
        if (curVersion < 21) {
            //optimization
            createMsgIndexes();
            curVersion++;
        }

        // The attachments index uses IF NOT EXISTS, so it does not fail even though the version 18
        // step may already have created it through createChatTable.
        if (curVersion < 22) {
            //edit current msg
            createAttachmentsIndexes();
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_EDITED + " integer;");
            curVersion++;
        }

        // The columns are added before createFileIndexes, which indexes them.
        if (curVersion < 23) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_FILE_SIZE + " integer;");
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_FILE_TIME + " integer;");
            createFileIndexes();
            curVersion++;
        }

        if (curVersion < 24) {
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_TMP_FILE_INFO + " text;");
            curVersion++;
        }

        if (curVersion < 25) {
            //quotes
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_QUOTED_MESSAGE + " text;");
        }

        if (curVersion < 26) {
            //reactions
            db.execSQL("ALTER TABLE " + TABLE_MESSAGES + " ADD COLUMN " + FIELD_MESSAGES_REACTIONS + " text;");
        }

        log.d("Database has been upgraded from version %d to version %d", curVersion, newVersion);
    }

    /**
     * Creates four indexes on messages covering the contact, server id and time lookups used by
     * the queries below, then rebuilds them and logs how long it took.
     */
    private void createMsgIndexes() {
        long time = SystemClock.elapsedRealtime();
        db.execSQL("CREATE INDEX msg_index_1 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_CONTACT + "," + FIELD_MESSAGES_SRV_MSG_ID
                + "," + FIELD_MESSAGES_TIME + "); ");
        db.execSQL("CREATE INDEX msg_index_2 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_SRV_MSG_ID + "); ");
        db.execSQL("CREATE INDEX msg_index_3 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_CONTACT + "); ");
        db.execSQL("CREATE INDEX msg_index_4 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_TIME + "); ");
        // REINDEX rebuilds every index of the messages table.
        db.execSQL("REINDEX " + TABLE_MESSAGES);
        log.d("Index has been created! Time %d msec", SystemClock.elapsedRealtime() - time);
    }

    /**
     * Indexes that serve the file-cleanup queries filtering on file size and file time.
     */
    private void createFileIndexes() {
        db.execSQL("CREATE INDEX msg_index_5 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_FILE_SIZE + "); ");
        db.execSQL("CREATE INDEX msg_index_6 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_FILE_TIME + "); ");
        db.execSQL("CREATE INDEX msg_index_7 ON " + TABLE_MESSAGES + " (" + FIELD_MESSAGES_FILE_TIME + ","
                + FIELD_MESSAGES_FILE_SIZE + "); ");
    }

    /**
     * IF NOT EXISTS makes this one safe to call from both createChatTable and the upgrade step.
     */
    private void createAttachmentsIndexes() {
        db.execSQL("CREATE INDEX IF NOT EXISTS att_index ON " + TABLE_ATTACHMENTS + " (" + FIELD_ATTACHMENTS_MSG_ID + " ); ");
    }

    /**
     * Finds messages whose file time is at or before creationTime and that still have a local
     * file. handleResult returns their local ids and the file paths to delete.
     */
    public Pair<Set<Long>, List<String>> getFilesToBeDeleted(long creationTime) {
        String[] columns = new String[]{FIELD_MESSAGES_ID, FIELD_MESSAGES_IMG_PREVIEW_PATH, FIELD_MESSAGES_FILE_LOCAL_PATH};
        String selection = FIELD_MESSAGES_FILE_TIME + " <=? AND "
                + FIELD_MESSAGES_FILE_LOCAL_PATH + " IS NOT NULL;";
        String[] selectionArgs = new String[]{Long.toString(creationTime)};
        Cursor cursor = db.query(TABLE_MESSAGES, columns, selection, selectionArgs, null, null, null);
        return handleResult(cursor);
    }

    /**
     * Same as the overload above, but only files at least fileSize large.
     */
    public Pair<Set<Long>, List<String>> getFilesToBeDeleted(long creationTime, long fileSize) {
        String[] columns = new String[]{FIELD_MESSAGES_ID, FIELD_MESSAGES_IMG_PREVIEW_PATH, FIELD_MESSAGES_FILE_LOCAL_PATH};
        String selection = FIELD_MESSAGES_FILE_SIZE + " >=? AND "
                + FIELD_MESSAGES_FILE_TIME + " <=? AND "
                + FIELD_MESSAGES_FILE_LOCAL_PATH + " IS NOT NULL;";
        String[] selectionArgs = new String[]{Long.toString(fileSize), Long.toString(creationTime)};
        Cursor cursor = db.query(TABLE_MESSAGES, columns, selection, selectionArgs, null, null, null);
        return handleResult(cursor);
    }

    /**
     * Collects the local ids of the matching rows into the first set and the file paths into the
     * second list. A preview path is added only when it differs from the original. Example: a row
     * whose original and preview are both "/a" adds "/a" once.
     */
    private Pair<Set<Long>, List<String>> handleResult(Cursor cursor) {
        Pair<Set<Long>, List<String>> result = new Pair<>(new HashSet<Long>(), new LinkedList<String>());
        if (cursor.moveToFirst()) {
            do {
                Long msgId = cursor.getLong(cursor.getColumnIndex(FIELD_MESSAGES_ID));
                String original = cursor.getString(cursor.getColumnIndex(FIELD_MESSAGES_FILE_LOCAL_PATH));
                String preview = cursor.getString(cursor.getColumnIndex(FIELD_MESSAGES_IMG_PREVIEW_PATH));
                result.first.add(msgId);
                result.second.add(original);
                // The original path is always added; the query requires file_path to be non-null.
                if (preview != null && !preview.equals(original)) {
                    result.second.add(preview);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    private boolean isFieldExist(String table, String fieldName) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean result = false;
        if (c.moveToFirst()) {
            do {
                if (c.getString(c.getColumnIndex("name")).equals(fieldName)) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }


    /**
     * Writes only the arguments that are non-null, so passing null for type or state leaves that
     * column as it is.
     */
    public void setAttachmentTypeAndState(long attachmentId, AttachmentType type, AttachmentState state) {
        ContentValues cv = new ContentValues();
        if (type != null) {
            cv.put(FIELD_ATTACHMENTS_TYPE, type.getCode());
        }
        if (state != null) {
            cv.put(FIELD_ATTACHMENTS_STATE, state.getCode());
        }
        String where = FIELD_ATTACHMENTS_ID + "=?";
        String[] whereArgs = new String[]{Long.toString(attachmentId)};
        db.update(TABLE_ATTACHMENTS, cv, where, whereArgs);
    }

    /**
     * Stores the preview size and the local file path of one attachment, keyed by attachment id.
     */
    public void setAttachmentPreview(long attId, int w, int h, String localPath) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_ATTACHMENTS_PREVIEW_WIDTH, w);
        cv.put(FIELD_ATTACHMENTS_PREVIEW_HEIGHT, h);
        cv.put(FIELD_ATTACHMENTS_LOCAL_PATH, localPath);
        String where = FIELD_ATTACHMENTS_ID + "=?";
        String[] whereArgs = new String[]{Long.toString(attId)};
        db.update(TABLE_ATTACHMENTS, cv, where, whereArgs);
    }


    /**
     * Loads attachments of many messages with one IN query and groups them by msg_id, each list in
     * attachment id order. Messages without attachments get no map entry.
     */
    public Map<Long, List<Attachment>> getAllAttachments(Collection<Long> msgIds) {
        String ids = StringUtils.join(msgIds, ", ");
        Map<Long, List<Attachment>> map = new HashMap<>();
        // The ids are joined into the SQL text rather than bound, which works because the
        // collection holds Long values.
        String sql = "select * from " + TABLE_ATTACHMENTS + " where " +
                FIELD_ATTACHMENTS_MSG_ID + " in ( " + ids + " ) order by " + FIELD_ATTACHMENTS_ID;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment(cursor);
                List<Attachment> attachments = map.get(attachment.getMsgId());
                if (attachments == null) {
                    attachments = new LinkedList<>();
                    map.put(attachment.getMsgId(), attachments);
                }
                attachments.add(attachment);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    /**
     * Single-message version of getAllAttachments, ordered by attachment id.
     */
    public List<Attachment> getAttachments(long msgId) {
        List<Attachment> list = new LinkedList<>();
        String where = FIELD_ATTACHMENTS_MSG_ID + "=?";
        String[] whereArgs = new String[]{Long.toString(msgId)};
        Cursor cursor = db.query(TABLE_ATTACHMENTS, null, where, whereArgs, null, null, FIELD_ATTACHMENTS_ID);
        if (cursor.moveToFirst()) {
            do {
                Attachment attachment = new Attachment(cursor);
                list.add(attachment);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Inserts all attachments in one transaction. An exception rolls back every insert of the
     * batch and is only logged.
     */
    public void putAttachments(List<Attachment> attachments) {
        db.beginTransaction();
        try {
            for (Attachment attachment : attachments) {
                db.insert(TABLE_ATTACHMENTS, null, attachment.toContentValues());
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't save attachments", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }


    /**
     * Returns the user's EdDSA public key decoded from hex, or null when there is no row for the
     * user.
     */
    public byte[] getEddsaKey(int userId) {
        String where = FIELD_USERS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(userId)};
        Cursor cursor = db.query(TABLE_USERS, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            String key = cursor.getString(cursor.getColumnIndex(FIELD_USERS_EDDSA_KEY));
            cursor.close();
            return Utils.hexToBytes(key);
        }
        cursor.close();
        return null;
    }

    /**
     * Writes the key only when the user has no row or the stored hex differs. A changed key is
     * saved with trusted set to false, so trust must be granted again.
     */
    private void modifyEdDSAKey(int userId, String newValue) {
        String where = FIELD_USERS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(userId)};
        Cursor cursor = db.query(TABLE_USERS, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String item = cursor.getString(cursor.getColumnIndex(FIELD_USERS_EDDSA_KEY));
                // A key that is unchanged leaves the existing row and its trusted flag untouched.
                if (!newValue.equals(item)) {
                    putEdDSAKey(newValue, userId, false);
                }
            } while (cursor.moveToNext());
        } else {
            putEdDSAKey(newValue, userId, false);
        }
        cursor.close();
    }

    /**
     * Stores many keys in one transaction, keeping the trusted flag each bundle carries.
     */
    public void putEdDSAKeys(List<EddaDataBundle> values) {
        try {
            db.beginTransaction();
            for (EddaDataBundle value : values) {
                putEdDSAKey(value.key, value.userId, value.trusted);
            }
            db.setTransactionSuccessful();

        } catch (Throwable e) {
            log.e("Can't save eddsa keys", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Insert-or-replace on the user id. The id is an INTEGER PRIMARY KEY, so the returned row id
     * equals userId on success.
     */
    public void putEdDSAKey(String value, int userId, boolean trusted) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_USERS_EDDSA_KEY, value);
        cv.put(FIELD_USERS_ID, userId);
        cv.put(FIELD_USERS_EDDSA_TRUSTED, trusted ? 1 : 0);
        long result = db.insertWithOnConflict(TABLE_USERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure, which differs from every valid user id, so
        // the mismatch check catches it.
        if (result != userId) {
            log.e("Can't put EdDSA key! %d ", userId);
        }
    }

    /**
     * Builds one digest over all stored EdDSA keys and saves it as the hex key of user row 0. For
     * each user, in id order, it appends the id, the trusted flag (0 or 1) and the key. Example:
     * user 5, trusted, key "ab" appends "51ab".
     */
    public void calcEddsaHash() {
        try {
            if (db == null) {
                return;
            }
            Cursor cursor = db.query(TABLE_USERS, null, null, null, null, null, FIELD_USERS_ID);
            StringBuffer sb = new StringBuffer();
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex(FIELD_USERS_EDDSA_KEY));
                    int userId = cursor.getInt(cursor.getColumnIndex(FIELD_USERS_ID));
                    int trusted = cursor.getInt(cursor.getColumnIndex(FIELD_USERS_EDDSA_TRUSTED));
                    // Row 0 holds the previous digest and is skipped so the hash does not include
                    // itself.
                    if (userId != 0) {
                        sb.append(userId).append(trusted).append(key);
                    }
                } while (cursor.moveToNext());
            }
            String keys = sb.toString();
            byte[] hash = DigestUtils.getSha1Digest().digest(keys.getBytes(Charset.forName("utf-8")));
            String uniqueKey = Utils.bytesToHex(hash);
            ContentValues cv = new ContentValues();
            cv.put(FIELD_USERS_EDDSA_KEY, uniqueKey);
            // The trusted flag of the digest row is always 0.
            cv.put(FIELD_USERS_ID, 0);
            cv.put(FIELD_USERS_EDDSA_TRUSTED, 0);
            db.insertWithOnConflict(TABLE_USERS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            cursor.close();
        } catch (Throwable e) {
            log.e("can't calc eddsa hash", e);
        }
    }




    /**
     * The id is an INTEGER PRIMARY KEY, so it is also the row id that putEdDSAKey compares
     * against.
     */
    private void createUsersTable() {
        String sql = "create table " + TABLE_USERS + " ( "
                + FIELD_USERS_ID + " integer primary key, "
                + FIELD_USERS_EDDSA_TRUSTED + " integer, "
                + FIELD_USERS_EDDSA_KEY + " text);";
        db.execSQL(sql);
    }


    /**
     * Decodes the quoted part of an edit event. The data is Base64, with the first 16 bytes used
     * as the AES IV and the rest as ciphertext under the chat key, and the plain text is JSON.
     * Returns null when the event has no quote or when any step fails.
     */
    private QuotedMessage decryptQuotedMessage(ChatEvent event, byte[] aesKey) {
        String quotedMessage = event.getQuotedMessage();
        if (quotedMessage == null || quotedMessage.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Utils.fromBase64(quotedMessage);
            // Example: 48 decoded bytes give a 16-byte IV and 32 bytes of ciphertext.
            byte[] initVector = Arrays.copyOfRange(data, 0, 16);
            data = Arrays.copyOfRange(data, 16, data.length);
            String json = new String(rsaUtils.aesDecrypt(data, aesKey, initVector), "utf-8");
            return QuotedMessage.parse(json);
        } catch (Throwable e) {
            log.w("Can't decrypt quoted message of %d", event.getMsgId());
            return null;
        }
    }

    /**
     * Picks the message type to store after an edit, or null to keep the stored one. A quoted
     * image or text gives the matching quote type for an outgoing or incoming message. A removed
     * quote on a quote-typed message gives the plain type for the edited text. It also returns
     * null when the message is not stored.
     */
    private MessageType resolveEditedType(ChatEvent event, QuotedMessage qm, String editedText) {
        if ((qm == null || !(qm.isImage() || qm.isText())) && !event.isQuoteRemoved()) {
            return null;
        }
        // The stored message is needed to know whether it is outgoing and what its current type
        // is.
        ChatMessage msg = getChatMessageById(event.getMsgId());
        if (msg == null) {
            return null;
        }
        if (qm != null && qm.isImage()) {
            if (msg.fromMe()) {
                return MessageType.QUOTE_IMAGE_OUT;
            } else {
                return MessageType.QUOTE_IMAGE_IN;
            }
        } else if (qm != null && qm.isText()) {
            if (msg.fromMe()) {
                return MessageType.QUOTE_TEXT_OUT;
            } else {
                return MessageType.QUOTE_TEXT_IN;
            }
        } else if (msg.getType().isQuote()) {
            // Reached when the quote was removed and the stored message still has a quote type.
            return ChatMessage.typeWithoutQuote(msg.fromMe(), editedText);
        }
        return null;
    }

    /**
     * Applies server events in one transaction: edits rewrite text, quote and type; deletes remove
     * rows; history clears drop older messages. Deleted ids and re-read edited messages are added
     * to the caller's collections. An exception rolls back everything applied so far, but entries
     * already added to those collections stay.
     */
    public void handleEvents(Collection<ChatEvent> events, Collection<Long> deletedMsgIds, Collection<ChatMessage> editedMsgs) {
        try {
            db.beginTransaction();
            for (ChatEvent event : events) {
                switch (event.getType()) {
                    case EDITED: {
                        String decrText;
                        // The edited text is Base64 with a 16-byte IV in front of the AES
                        // ciphertext, the same layout as the quote.
                        String src = event.getText();
                        byte[] data = Utils.fromBase64(src);
                        byte[] initVector = Arrays.copyOfRange(data, 0, 16);
                        data = Arrays.copyOfRange(data, 16, data.length);
                        byte[] key = Utils.fromBase64(event.getKey());
                        // The event carries an encoded key that ChatService turns into the AES key
                        // used for both the text and the quote.
                        byte[] aesKey = ChatService.getInstance().getKey(key);

                        try {
                            // A failed decryption stores a readable error text instead of
                            // aborting, so the remaining events in the batch are still applied.
                            decrText = new String(rsaUtils.aesDecrypt(data, aesKey, initVector), "utf-8");
                        } catch (Throwable e) {
                            decrText = "[Decryption error! MessageID: " + event.getMsgId() + "]";
                            log.w("Can't REdecrypt message %d ", event.getMsgId());
                        }
                        // The type is resolved after decrypting both parts because the choice
                        // depends on the new quote and the new text.
                        QuotedMessage qm = decryptQuotedMessage(event, aesKey);
                        updateMessageText(event.getMsgId(), decrText, qm, resolveEditedType(event, qm, decrText));
                        // The row is read back so the caller gets the stored result with its
                        // updated type and quote.
                        ChatMessage newMsg = getChatMessageById(event.getMsgId());
                        if (newMsg != null) {
                            editedMsgs.add(newMsg);
                        }
                    }
                    break;
                    // The id is reported even when no row existed, so the UI can drop the message
                    // anyway.
                    case DELETED: {
                        deletedMsgIds.add(event.getMsgId());
                        removeMessageByID(event.getMsgId());
                    }
                    break;
                    // Uses the nested transaction of clearHistory; if it fails, the whole batch
                    // ends without success.
                    case HISTORY_CLEARED_UP_TO:
                        clearHistory(event.getChatId(), event.getMsgId(), event.getId());
                        break;
                    default:
                        log.w("Unexpected event! (%s)", event.getType().toString());
                        break;
                }
            }
            // Only reached when every event was handled without an exception.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't handle events!", e);
        } finally {
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Throwable e2) {
                log.e("Can't end transaction", e2);
            }
        }
    }


    /**
     * Input for putEdDSAKeys: one user's hex key together with its trusted flag.
     */
    public static class EddaDataBundle {
        public final String key;
        public final int userId;
        public final boolean trusted;

        public EddaDataBundle(String key, int userId, boolean trusted) {
            this.key = key;
            this.userId = userId;
            this.trusted = trusted;
        }
    }


    /**
     * The chat id is an INTEGER PRIMARY KEY, so the insert-or-replace in getChatColor replaces a
     * chat's row instead of adding a second one.
     */
    private void createChatTable() {
        String sql = "create table " + TABLE_CHATS + " ( "
                + FIELD_CHATS_ID + " integer primary key, "
                + FIELD_CHATS_MSG_DRAFT + " text,"
                + FIELD_CHATS_LAST_EVENT_ID + " integer,"
                + FIELD_CHATS_COLOR + " integer);";
        db.execSQL(sql);
        createAttachmentsIndexes();
    }
    /**
     * Stores file transfer state: file id, byte count, and password and vector blobs.
     */
    private void createFilesTable() {
        String sql = "create table " + TABLE_FILES + " ( "
                + FIELD_FILES_ID + " integer primary key, "
                + FIELD_FILES_FILE_ID + " text, "
                + FIELD_FILES_BYTES + " integer, "
                + FIELD_FILES_PASSWORD + " blob, "
                + FIELD_FILES_INITIAL_VECTOR + " blob, "
                + FIELD_FILES_VECTOR + " blob);";
        db.execSQL(sql);
    }

    /**
     * Returns the record for this id or null; the id is the primary key, so at most one row
     * matches.
     */
    public LoadingInfo getLoadingInfo(long id) {
        LoadingInfo result = null;
        String where = FIELD_FILES_ID + "=?";
        String[] whereArgs = new String[]{Long.toString(id)};
        Cursor cursor = db.query(TABLE_FILES, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result = new LoadingInfo(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public void deleteLoadingInfo(long id) {
        String where = FIELD_FILES_ID + "=?";
        String[] whereArgs = new String[]{Long.toString(id)};
        db.delete(TABLE_FILES, where, whereArgs);
    }

    /**
     * Insert-or-replace keyed by the id inside the content values; the where string built here is
     * not passed to the database.
     */
    public void updateLoadingInfo(LoadingInfo info) {
        String where = Long.toString(info.getId());
        db.insertWithOnConflict(TABLE_FILES, null, info.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Updates only an existing chat row, so a draft for a chat that getChatColor has not created
     * yet is not stored.
     */
    public void setDraftMessage(int chatId, String message) {
        ContentValues values = new ContentValues();
        values.put(FIELD_CHATS_MSG_DRAFT, message);
        String where = FIELD_CHATS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(chatId)};
        // The REPLACE conflict mode matters only for constraint conflicts; it does not turn the
        // update into an insert.
        db.updateWithOnConflict(TABLE_CHATS, values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getDraftMessage(int chatId) {
        String message = null;
        String where = FIELD_CHATS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(chatId)};
        Cursor cursor = db.query(TABLE_CHATS, null, where, whereArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                message = cursor.getString(cursor.getColumnIndex(FIELD_CHATS_MSG_DRAFT));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return message;
    }

    /**
     * Like setDraftMessage, this only updates an existing chat row.
     */
    public void setLastChatEventId(int chatId, long eventId) {
        ContentValues values = new ContentValues();
        values.put(FIELD_CHATS_LAST_EVENT_ID, eventId);
        String where = FIELD_CHATS_ID + "=?";
        String[] whereArgs = new String[]{Integer.toString(chatId)};
        db.updateWithOnConflict(TABLE_CHATS, values, where, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the last handled event id of a chat, or null when the database is closed, the chat
     * has no row, the stored value is 0, or the query fails.
     */
    public Long getChatLastEventId(int chatId) {
        if (db == null) {
            return null;
        }
        Long result = null;
        try {
            String where = FIELD_CHATS_ID + "=?";
            String[] whereArgs = new String[]{Integer.toString(chatId)};
            Cursor cursor = db.query(TABLE_CHATS, null, where, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getLong(cursor.getColumnIndex(FIELD_CHATS_LAST_EVENT_ID));
                    // removeChatEvents writes 0, which is read back here as no event.
                    if (result == 0) {
                        result = null;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Throwable e) {
            log.e("Can't obtain last event id", e);
        }
        return result;
    }

    /**
     * Returns the chat's stored color. If the chat has no row yet, it takes the least used color
     * from getNextColor and inserts the row, which also gives setDraftMessage and
     * setLastChatEventId a row to update. A closed database or an error gives the first palette
     * color.
     */
    public int getChatColor(int chatId) {
        if (db == null) {
            return colors[0];
        }
        int result = 0;
        try {
            boolean wasColor = false;
            String where = FIELD_CHATS_ID + "=?";
            String[] whereArgs = new String[]{Integer.toString(chatId)};
            Cursor cursor = db.query(TABLE_CHATS, null, where, whereArgs, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getInt(cursor.getColumnIndex(FIELD_CHATS_COLOR));
                    wasColor = true;
                } while (cursor.moveToNext());
            }
            // wasColor tells a missing row apart from a stored value of 0.
            if (!wasColor) {
                result = getNextColor();
                ContentValues values = new ContentValues();
                values.put(FIELD_CHATS_ID, chatId);
                values.put(FIELD_CHATS_COLOR, result);
                db.insertWithOnConflict(TABLE_CHATS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            cursor.close();
        } catch (Throwable e) {
            log.e("Can't get chat color", e);
            result = colors[0];
        }
        return result;
    }

    /**
     * Checks by server id with a one-column projection; any number of matching rows counts as
     * existing.
     */
    public boolean isMsgExist(long msgId) {
        String[] projection = {FIELD_MESSAGES_SRV_MSG_ID};
        String selection = FIELD_MESSAGES_SRV_MSG_ID + "=?";
        String[] selectionArgs = {Long.toString(msgId)};
        Cursor cursor = db.query(TABLE_MESSAGES, projection, selection, selectionArgs, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public ChatListAdapter getChatAdapter(int contactId, boolean createIfNull) {
        return getChatAdapter(contactId, createIfNull, false);
    }

    /**
     * Returns the cached adapter for the chat and, with createIfNull, creates and caches one. A
     * chat known to the contact list supplies its own group flag; otherwise the isGroup argument
     * is used.
     */
    public ChatListAdapter getChatAdapter(int contactId, boolean createIfNull, Boolean isGroup) {
        ChatListAdapter adapter = (ChatListAdapter) adapters.get(contactId);
        if (adapter == null && createIfNull) {

            // The contactId autoboxes to an Integer key, the same key type clearChat removes with.
            Chat chat = ChatService.getContactListAdapter().getChatById(contactId);
            if (chat != null) {
                synchronized (chat) {
                    adapter = new ChatListAdapter(context, contactId, chat.isGroup());
                    adapters.put(contactId, adapter);
                }
            } else {
                adapter = new ChatListAdapter(context, contactId, isGroup);
                adapters.put(contactId, adapter);
            }
        }
        return adapter;
    }

    /**
     * Both methods return live views of the cache map, so they change when adapters are added or
     * closeDb clears it.
     */
    public Collection getAllChatAdapters() {
        return adapters.values();
    }

    public Collection getAllChatAdapterIds() {
        return adapters.keySet();
    }

    public void removeAttachments() {
        db.execSQL("delete from " + TABLE_ATTACHMENTS);
    }

    /**
     * Resets the last event id to 0, which getChatLastEventId reports as null, for one chat or,
     * with a null chatId, for every chat.
     */
    public void removeChatEvents(Integer chatId) {
        ContentValues cv = new ContentValues();
        cv.put(FIELD_CHATS_LAST_EVENT_ID, 0);
        String where = null;
        String[] whereArgs = null;
        if (chatId != null) {
            where = FIELD_CHATS_ID + "=?";
            whereArgs = new String[]{Integer.toString(chatId)};
        }
        db.update(TABLE_CHATS, cv, where, whereArgs);
    }

    /**
     * Despite the name, only the rows of messages and sync are deleted; the tables themselves
     * stay.
     */
    public void dropTables() {
        db.execSQL("delete from " + TABLE_MESSAGES);
        db.execSQL("delete from " + TABLE_SYNC);
    }

    /**
     * Deletes all messages of the chat and drops its cached adapter. Sync rows are left alone,
     * unlike clearHistory.
     */
    public void clearChat(long chatContact) {
        int result = db.delete(TABLE_MESSAGES, FIELD_MESSAGES_CONTACT + "=?", new String[]{Long.toString(chatContact)});
        if (appSettings.logContacts()) {
            log.d("History for %d was removed. Result: %d", chatContact, result);
        }
        // adapters are keyed by Integer chat ids
        adapters.remove(Integer.valueOf((int) chatContact));
    }

    /**
     * Deletes all messages and sync gaps of the chat in one transaction, then posts a UI refresh
     * that empties the adapter and clears the chat's last message.
     */
    public void clearHistory(final int chatContact) {

        try {
            db.beginTransaction();
            int result = db.delete(TABLE_MESSAGES, FIELD_MESSAGES_CONTACT + "=?", new String[]{Integer.toString(chatContact)});
            log.d("All history cleared for chat %d. Removed %d messages!", chatContact, result);
            // Nested inside this method's transaction, so the message delete and the gap delete
            // commit together.
            removeAllSyncBundles(chatContact);
            db.setTransactionSuccessful();
            // Posted after setTransactionSuccessful but before endTransaction; it runs later on
            // the handler's thread, normally after the commit.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = getChatAdapter(chatContact, false);
                    if (adapter != null) {
                        adapter.clearChat();
                        adapter.notifyDataSetChanged();
                    }
                    Chat chat = ChatService.getContactListAdapter().getChatById(chatContact);
                    if (chat != null) {
                        chat.setLastMessage(null);
                        ChatService.getContactListAdapter().notifyChatChanged(chatContact);
                    }
                }
            });

        } catch (Throwable e) {
            log.e("Can't clear history", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes the chat's messages with server ids up to msgId and the gap rows whose bottom is at
     * or below msgId, and records eventId as the last handled event. The posted UI update clears
     * the chat's last message only when that message is the one at msgId.
     */
    public void clearHistory(final int chatContact, final long msgId, long eventId) {
        try {
            db.beginTransaction();
            // Example: msgId 500 deletes server ids 1 through 500 of this chat and keeps 501 and
            // above.
            String where = FIELD_MESSAGES_CONTACT + "=? AND " + FIELD_MESSAGES_SRV_MSG_ID + " <=?";
            String[] whereArgs = new String[]{Integer.toString(chatContact), Long.toString(msgId)};
            long result = db.delete(TABLE_MESSAGES, where, whereArgs);
            List<SyncBundle> bundles = getSyncTable(chatContact, false);
            Set<Long> idsToRemoved = new HashSet<>();
            for (SyncBundle bundle : bundles) {
                // A gap with bottom 480 lies wholly inside the cleared range for msgId 500 and is
                // removed; a gap with bottom 520 stays.
                if (bundle.getBottom() <= msgId) {
                    idsToRemoved.add(bundle.getId());
                }
            }
            for (long id : idsToRemoved) {
                removeSyncBundle(id);
            }

            log.w("History cleared for chat %d up to %d. Removed %d messages!", chatContact, msgId, result);
            // Runs in the same transaction, so the event counts as handled only if the deletes
            // also commit.
            setLastChatEventId(chatContact, eventId);
            db.setTransactionSuccessful();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = getChatAdapter(chatContact, false);
                    if (adapter != null) {
                        adapter.clearChat(msgId);
                        adapter.notifyDataSetChanged();
                    }
                    Chat chat = ChatService.getContactListAdapter().getChatById(chatContact);
                    if (chat != null) {
                        ChatMessage lastMessage = chat.getLastMessage();
                        if (lastMessage == null) {
                            log.e("Last message is missing in the chat %s", chat.getLoginForLogs());
                        } else if (lastMessage.getServerId() != msgId) {
                            log.e("Unexpected (%d) last message id. Expected: %d", lastMessage.getServerId(), msgId);
                        }
                        // Checked separately from the logging above so the last message is only
                        // cleared when it is exactly the cleared boundary.
                        if (lastMessage != null && lastMessage.getServerId() == msgId) {
                            chat.setLastMessage(null);
                            ChatService.getContactListAdapter().notifyChatChanged(chatContact);
                        }
                    } else {
                        log.e("Can't clear missing chat %d", chatContact);
                    }
                }
            });

        } catch (Throwable e) {
            log.e("Can't clear history", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Saves each message's new state without any per-message notification and updates the matching
     * in-memory messages of the chat's adapter right away. One UI refresh is then posted that also
     * updates the contact list entry when its last message is among the changed ids.
     */
    public void setMessageStates(List<Pair<Long, MessageState>> msgStates, final int chatId) {
        try {
            db.beginTransaction();
            final Map<Long, MessageState> msgIds = new HashMap<>();
            long time = SystemClock.elapsedRealtime();
            final ChatListAdapter adapter = getChatAdapter(chatId, false);
            for (final Pair<Long, MessageState> state : msgStates) {
                msgIds.put(state.first, state.second);
                // With notify false, the DELIVERED state still stamps read_time inside
                // setMessageState, but no runnable is posted per message.
                setMessageState(state.first, state.second, null, false);
                if (adapter != null) {
                    // These objects are changed on the calling thread, before the posted refresh
                    // runs.
                    ChatMessage chatMessage = adapter.getMessageByServerId(state.first);
                    if (chatMessage != null) {
                        chatMessage.setState(state.second);
                    }
                }

            }
            // msgIds is final and fully built before posting, so the runnable reads a finished
            // map.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    ContactListAdapter contactListAdapter = ChatService.getContactListAdapter();
                    int position = contactListAdapter.getContactPosition(chatId);
                    if (position != -1) {
                        Chat chat = contactListAdapter.getChatById(chatId);
                        ChatMessage lastMessage = chat.getLastMessage();
                        if (lastMessage != null) {
                            MessageState newState = msgIds.get(lastMessage.getServerId());
                            if (newState != null && newState != lastMessage.getState()) {
                                lastMessage.setState(newState);
                                contactListAdapter.notifyItemChanged(position);
                            }
                        }
                    }
                }
            });


            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't save message state to DB", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores a page of messages for a chat and keeps the sync gaps consistent. New messages are
     * inserted with link attachments; existing ones only get their reactions refreshed. Gaps
     * covered by the page are removed or shortened, and a new gap is added between the newest
     * stored id and the page when they are not adjacent. Returns the server ids actually inserted.
     */
    public List addMessages(List<ChatMessage> messages, Integer contactId, boolean history, int pageSize) {
        // A history page shorter than the page size has no older messages beyond it, so no gap is
        // recorded. Example: pageSize 50 with 20 messages sets this flag.
        boolean doNotCreateSyncBundle = messages.size() < pageSize && history;
        List addedMsgIds = new LinkedList();
        try {
            db.beginTransaction();

            // Read before inserting anything, so lastId is the highest server id that was stored
            // before this page arrived, or -1 for an empty chat.
            ChatMessage lastMessage = getLastChatMessage(contactId, true);
            long lastId = lastMessage != null ? lastMessage.getServerId() : -1;

            for (ChatMessage message : messages) {
                // Duplicates are not inserted again; only their reactions are saved and pushed to
                // the adapter.
                boolean msgExist = isMsgExist(message.getServerId());
                if (msgExist) {
                    saveMessageReactions(message.getServerId(), message.getReactions());
                    ChatListAdapter adapter = getChatAdapter(contactId, false);
                    if (adapter != null) {
                        long msgId = message.getServerId();
                        // The reaction list is copied so the posted runnable does not share the
                        // message's own list.
                        List<MessageReaction> reactions = new ArrayList<>(message.getReactions());
                        Runnable r = () -> {
                            ChatMessage msg = adapter.getMessageByServerId(msgId, false);
                            if (msg != null) {
                                msg.setReactions(reactions);
                                adapter.notifyMessageChanged(msgId);
                            }
                        };
                        handler.post(r);
                    }
                } else {
                    // A message counts as having attachments when link extraction returns a
                    // non-null list.
                    List<String> links = Utils.getAllLinks(message.getText());
                    message.setHasAttachments(links != null);
                    // addMessage returns -1 when the server id already exists, so only new rows
                    // are counted and get attachments.
                    long rowId = addMessage(true, contactId, message);
                    if (-1 != rowId) {
                        addedMsgIds.add(message.getServerId());
                        Utils.addAttachments(links, message, ChatDB.this);
                    }
                }
            }
            // Top is the server id of the first message in the page and bottom that of the last.
            // Gaps whose top is at or above the page top are removed. Other gaps whose bottom lies
            // beyond the page bottom get their bottom moved to the page top.
            if (messages.size() != 0) {
                Long firstId = messages.get(0).getServerId();
                long top = firstId;
                Long lastServerId = messages.get(messages.size() - 1).getServerId();
                long bottom = lastServerId;
                List<SyncBundle> syncTable = getSyncTable(contactId, false);
                boolean syncExist = false;
                Iterator<SyncBundle> iterator = syncTable.iterator();

                while (iterator.hasNext()) {
                    SyncBundle bundle = iterator.next();
                    if (bundle.getTop() >= top) {
                        removeSyncBundle(bundle.getId());
                        syncExist = true;
                    } else if (bundle.getBottom() > bottom) {
                        // The shortened gap is written back at once, and the table is re-read
                        // below so the duplicate check sees the change.
                        bundle.setBottom(top);
                        updateSyncBundle(bundle);
                        syncExist = true;
                    }
                }
                // Re-read only when something changed, to avoid a second query.
                if (syncExist) {
                    syncTable = getSyncTable(contactId, false);
                }
                log.d("History bundle has been saved to DB. Top: %d Bottom: %d lastMessageId: %d dontCreateSyncBundle: %b",
                        firstId, lastServerId, lastId, doNotCreateSyncBundle);

                // An empty chat has nothing below the page to be out of step with, so no gap is
                // created.
                if (lastId != -1 && !doNotCreateSyncBundle) {
                    // Example: lastId 100 and page top 150 differ by more than 1, so a gap built
                    // from 100 and 150 is added unless an equal one exists; lastId 149 with top
                    // 150 adds nothing.
                    if (top - lastId > 1) {
                        SyncBundle bundle = new SyncBundle(lastId, top, contactId);
                        boolean isExist = false;
                        for (SyncBundle item : syncTable) {
                            if (item.equals(bundle)) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            addSyncBundle(bundle);
                        } else {
                            log.w("SyncBundle already exists! (%s)", bundle.toString());
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            log.e("Can't save history to DB", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
        return addedMsgIds;
    }


    /**
     * Inserts one message unless its server id is already stored, in which case it returns -1. A
     * message without a server id is always inserted. Unless silent, it also adds the message to
     * the chat's adapter and makes it the chat's last message in the contact list, directly on the
     * calling thread.
     */
    public long addMessage(boolean silent, int contactId, ChatMessage message) {
        if (message.getServerId() != null) {
            boolean msgExist = isMsgExist(message.getServerId());
            if (msgExist) {
                return -1;
            }
        }
        long rowId = db.insert(TABLE_MESSAGES, null, message.toContentValues());
        // The generated local id is stored in the message, which later updates by local id rely
        // on.
        message.setId(rowId);
        // These UI calls are not posted to the handler, so a non-silent call has to come from the
        // thread that owns the adapters.
        if (!silent) {
            ChatListAdapter adapter = getChatAdapter(contactId, false);
            if (adapter != null) {
                int position = adapter.addMessage(message);
                adapter.notifyItemInserted(position);
                // The item above is refreshed as well because a new neighbour can change how it is
                // drawn.
                if (position > 0) {
                    adapter.notifyItemChanged(position - 1);
                }
            }
            ContactListAdapter contactListAdapter = ChatService.getContactListAdapter();
            Chat chat = contactListAdapter.getChatById(contactId);
            if (chat != null) {
                chat.setLastMessage(message);
                chat.setLastActive();
                contactListAdapter.addLastMessage(message);

                contactListAdapter.notifyChatChanged(chat.getChatId());
            } else {
                if (appSettings.logContacts()) {
                    log.w("Can't set last message. Contact %d is missing", contactId);
                }
            }
        }
        return rowId;
    }

    /**
     * Closes the database and copies its file to the same path with ".back" added. db keeps the
     * closed handle, so isReady is false afterwards and decryptDb must reopen the database before
     * further use.
     */
    public void backupDb() {
        String path = db.getPath();
        if (db.isOpen()) {
            db.close();
        }
        try {
            Utils.copy(path, path + ".back");
        } catch (IOException e) {
            log.d("Can't copy database", e);
        }
        log.d("Backup is done %s", path);
    }

    /**
     * Closes the database and copies the ".back" file over the live one. The copy is reopened by
     * the next decryptDb, which sees the closed handle and opens the file again.
     */
    public void restoreDb() {
        String path = db.getPath();
        if (db.isOpen()) {
            db.close();
        }
        try {
            Utils.copy(path + ".back", path);
        } catch (IOException e) {
            log.d("Can't copy database", e);
        }
        log.d("Restore is done %s", path);
    }

    /**
     * Debug helper that logs server id, local id and text of every message in the chat, ordered by
     * server id.
     */
    public void printChat(int contactId) {
        Cursor cursor = db.query(TABLE_MESSAGES, null, FIELD_MESSAGES_CONTACT + "=?",
                new String[]{Integer.toString(contactId)}, null, null, FIELD_MESSAGES_SRV_MSG_ID);
        if (cursor.moveToFirst()) {
            do {
                ChatMessage message = new ChatMessage(cursor);
                log.d("%-7s %-7s %s", message.getServerId(), message.getId(), message.getText());
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Stores reactions as JSON keyed by server id; a null or empty list clears the column. It does
     * nothing while the database is closed.
     */
    public void saveMessageReactions(long msgId, List<MessageReaction> reactions) {
        if (db == null) return;
        ContentValues values = new ContentValues();
        if (reactions == null || reactions.isEmpty()) {
            values.putNull(FIELD_MESSAGES_REACTIONS);
        } else {
            values.put(FIELD_MESSAGES_REACTIONS, MessageReaction.toJsonString(reactions));
        }
        db.update(TABLE_MESSAGES, values, FIELD_MESSAGES_SRV_MSG_ID + "=?", new String[]{Long.toString(msgId)});
    }

    /**
     * Read-modify-write on the stored message: the reaction is applied to the loaded object and
     * the whole list is saved again. An unknown message id is ignored.
     */
    public void applyMessageReaction(long msgId, int senderId, String reaction, long eventTime) {
        ChatMessage msg = getChatMessageById(msgId);
        if (msg == null) return;
        msg.applyReaction(senderId, reaction, eventTime);
        saveMessageReactions(msgId, msg.getReactions());
    }

    /**
     * Looks a message up by server id and returns the first matching row or null.
     */
    public ChatMessage getChatMessageById(long id) {
        Cursor cursor = db.query(TABLE_MESSAGES, null, FIELD_MESSAGES_SRV_MSG_ID + " =?",
                new String[]{Long.toString(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            ChatMessage message = new ChatMessage(cursor);
            cursor.close();
            return message;
        }
        cursor.close();
        return null;
    }

    /**
     * Looks a message up by local row id, the primary key.
     */
    public ChatMessage getChatMessageByClientId(long internalId) {
        Cursor cursor = db.query(TABLE_MESSAGES, null, FIELD_MESSAGES_ID + " =?",
                new String[]{Long.toString(internalId)}, null, null, null);
        if (cursor.moveToFirst()) {
            ChatMessage message = new ChatMessage(cursor);
            cursor.close();
            return message;
        }
        cursor.close();
        return null;
    }

    /**
     * Builds a "( msg_type IN (...) )" clause from the type codes, joined with commas. The codes
     * are written into the SQL text, not bound, and the parentheses let callers join it with AND
     * safely.
     */
    private static String msgTypeIn(MessageType...types){
        StringBuilder builder= new StringBuilder("( "+FIELD_MESSAGES_MSG_TYPE+" IN (");
        for(int index=0; index<types.length;index++){
            if(index>0){
                builder.append(',');
            }
            builder.append(types[index].CODE);
        }
        builder.append(") )");
        return builder.toString();
    }

    /**
     * Returns the photo messages of a chat that have no local file yet, in server id order.
     */
    public List getAllUnloadedPhotos(int contactId) {
        List<ChatMessage> result =  new LinkedList<>();
        long time = SystemClock.elapsedRealtime();

        String selection =  msgTypeIn(PHOTO_TYPES)+" AND "+
                FIELD_MESSAGES_CONTACT+" =? AND "+
                FIELD_MESSAGES_FILE_LOCAL_PATH+" IS NULL";

        String[] selectionArgs = new String[]{Integer.toString(contactId)};
        Cursor cursor = db.query(TABLE_MESSAGES, null, selection, selectionArgs, null, null, FIELD_MESSAGES_SRV_MSG_ID);
        if (cursor.moveToFirst()) {
            do {
                ChatMessage message = new ChatMessage(cursor);
                result.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        log.d("Chat %d has %d unloaded photos. Time %d msec", contactId, result.size(), SystemClock.elapsedRealtime()-time);
        return result;
    }

    /**
     * Returns the message with the lowest server id in the chat, skipping rows whose server id is
     * Long.MAX_VALUE. Null when the chat is empty or the query fails.
     */
    public ChatMessage getFirstChatMessage(int contactId){
        long time = SystemClock.elapsedRealtime();
        ChatMessage result = null;
        try {
            Cursor cursor = db.query(TABLE_MESSAGES, null,
                    FIELD_MESSAGES_CONTACT + "=? AND " + FIELD_MESSAGES_SRV_MSG_ID + " !=? ",
                    new String[]{Integer.toString(contactId), Long.toString(Long.MAX_VALUE)}, null,
                    null, FIELD_MESSAGES_SRV_MSG_ID, "1");
            if (cursor.moveToFirst()) {
                result = new ChatMessage(cursor);
            }
            cursor.close();
        } catch (Throwable e) {
            log.e("Can't obtain last message");
        }

        return result;
    }

    /**
     * With serverIdOnly, returns the message with the highest server id, skipping Long.MAX_VALUE.
     * Otherwise it returns the newest by time, including messages that have no server id yet. Null
     * when nothing matches or the query fails.
     */
    public ChatMessage getLastChatMessage(long contactId, boolean serverIdOnly) {
        long time = SystemClock.elapsedRealtime();
        ChatMessage result = null;
        try {
            Cursor cursor;
            // addMessages uses the server id mode, because gap tracking only concerns
            // server-assigned ids.
            if (serverIdOnly) {
                cursor = db.query(TABLE_MESSAGES, null,
                        FIELD_MESSAGES_CONTACT + "=? AND " + FIELD_MESSAGES_SRV_MSG_ID + " !=? ",
                        new String[]{Long.toString(contactId), Long.toString(Long.MAX_VALUE)}, null,
                        null, FIELD_MESSAGES_SRV_MSG_ID + " DESC", "1");
            } else {
                cursor = db.query(TABLE_MESSAGES, null, FIELD_MESSAGES_CONTACT + "=?",
                        new String[]{Long.toString(contactId)}, null,
                        null, FIELD_MESSAGES_TIME + " DESC", "1");
            }

            if (cursor.moveToFirst()) {
                result = new ChatMessage(cursor);
            }
            cursor.close();
        } catch (Throwable e) {
            log.e("Can't obtain last message");
        }

        return result;
    }

    /**
     * Returns the contact column of the message with this server id, or null when it is not
     * stored.
     */
    public Integer getContactIdByMessageId(long id) {
        String[] projection = {FIELD_MESSAGES_CONTACT, FIELD_MESSAGES_CHAT_CONTACT};
        String selection = FIELD_MESSAGES_SRV_MSG_ID + "=?";
        String[] selectionArgs = new String[]{Long.toString(id)};
        Cursor cursor = db.query(TABLE_MESSAGES, projection, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            int contactId = cursor.getInt(cursor.getColumnIndex(FIELD_MESSAGES_CONTACT));
            cursor.close();
            return contactId;
        }
        cursor.close();
        return null;
    }

    /**
     * Counts encrypted images and videos across all chats. The outgoing count requires messages
     * sent from this device. The incoming count also includes outgoing image types but requires a
     * preview path instead.
     */
    public int getDorrerenAlbumSize(boolean incoming) {
        int result = 0;
        String where;
        // The two filters match the ones getAllPhotos uses, so this count agrees with what that
        // method can page through.
        if(!incoming){
            where =  msgTypeIn(MessageType.IMAGE_OUT, MessageType.QUOTE_IMAGE_OUT, MessageType.VIDEO_OUT_ENCR)+
            " AND "+FIELD_MESSAGES_FILE_ENCR+"=1 AND "+FIELD_MESSAGES_FILE_SENT_BY_ME+"=1";
        }else {
            where = msgTypeIn(MessageType.IMAGE_IN, MessageType.IMAGE_OUT,MessageType.QUOTE_IMAGE_IN,
                    MessageType.QUOTE_IMAGE_OUT, MessageType.VIDEO_OUT_ENCR)+" AND "+
                    FIELD_MESSAGES_FILE_ENCR+"=1 AND " + FIELD_MESSAGES_IMG_PREVIEW_PATH + " IS NOT NULL";
        }

        Cursor cursor = db.query(TABLE_MESSAGES, new String[]{"count(*) as album_size"}, where, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result = cursor.getInt(cursor.getColumnIndex("album_size"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Returns all photos of a chat that have a local file, in server id order, plus the index of
     * the one whose local id equals msgId. When msgId is not found, the index is the last
     * position. Example: 5 photos and no match give 4; no photos give -1.
     */
    public Pair<List<ChatMessage>, Integer> getAllPhotosInAlbum(int contactId, long msgId) {
        LinkedList<ChatMessage> result = new LinkedList<>();
        long time = SystemClock.elapsedRealtime();
        String where = msgTypeIn(PHOTO_TYPES)+ " AND " +
                "" + FIELD_MESSAGES_CONTACT + " =? AND " +
                FIELD_MESSAGES_FILE_LOCAL_PATH + " IS NOT NULL";
        String[] whereArgs = new String[]{Integer.toString(contactId)};
        Cursor cursor = db.query(TABLE_MESSAGES, null, where, whereArgs, null, null, FIELD_MESSAGES_SRV_MSG_ID);
        int startIndex = -1;
        if (cursor.moveToFirst()) {
            int index = 0;
            do {
                ChatMessage message = new ChatMessage(cursor);
                result.add(message);
                // Compared with the local id, not the server id.
                if (message.getId() == msgId) {
                    startIndex = index;
                }
                index++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Falls back to the newest photo so a viewer opens at the end of the album.
        if (startIndex == -1) {
            startIndex = result.size() - 1;
        }
        log.d("Chat %d has %d photos. Time %d msec", contactId, result.size(), SystemClock.elapsedRealtime()-time);
        return new Pair<List<ChatMessage>, Integer>(result, startIndex);
    }

    /**
     * Pages through the album newest first: up to limit rows with server ids below msgId, or the
     * newest rows when msgId is null. The inComing flag picks the same filters as
     * getDorrerenAlbumSize.
     */
    public LinkedList<Photo> getAllPhotos(Long msgId, int limit, boolean inComing) {
        LinkedList<Photo> result = new LinkedList<>();
        String where;
        String[] whereArgs = null;
        String outgoing = msgTypeIn(MessageType.IMAGE_OUT, MessageType.QUOTE_IMAGE_OUT, MessageType.VIDEO_OUT_ENCR);
        String incoming = msgTypeIn(MessageType.IMAGE_IN, MessageType.IMAGE_OUT,
                MessageType.QUOTE_IMAGE_IN, MessageType.QUOTE_IMAGE_OUT, MessageType.VIDEO_OUT_ENCR);
        // msgId acts as an exclusive cursor, so passing the smallest id of the last page returns
        // the next older page.
        if (msgId != null) {
            whereArgs = new String[]{Long.toString(msgId)};
            if(!inComing) {

                where = outgoing + " AND "+FIELD_MESSAGES_FILE_ENCR+"=1 AND "+FIELD_MESSAGES_FILE_SENT_BY_ME+"=1 AND "
                        + FIELD_MESSAGES_SRV_MSG_ID + "<?";
            }else {
                where = incoming + " AND "+FIELD_MESSAGES_FILE_ENCR+"=1 AND " + FIELD_MESSAGES_SRV_MSG_ID
                        + "<? AND " + FIELD_MESSAGES_IMG_PREVIEW_PATH + " IS NOT NULL";
            }

        } else {
            if(!inComing){
                where = outgoing+ " AND "+FIELD_MESSAGES_FILE_ENCR+"=1 AND "+FIELD_MESSAGES_FILE_SENT_BY_ME+"=1";
            }else {
                where = incoming+" AND "+FIELD_MESSAGES_FILE_ENCR+"=1 AND "+FIELD_MESSAGES_IMG_PREVIEW_PATH + " IS NOT NULL";
            }
        }
        // The limit is appended to the ORDER BY text because this query call takes no separate
        // limit argument.
        Cursor cursor = db.query(TABLE_MESSAGES, null, where, whereArgs, null, null,
                FIELD_MESSAGES_SRV_MSG_ID + " DESC LIMIT " + limit);
        if (cursor.moveToFirst()) {
            do {
                Photo photo = new Photo(cursor, GalleryAdapter.AlbumType.DORREREN);
                result.add(photo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }


    /**
     * Writes read times keyed by server id in one transaction.
     */
    public void setMessageReadTime(List<Pair<Long, Long>> readTimes) {
        db.beginTransaction();
        for (Pair<Long, Long> time : readTimes) {
            long id = time.first;
            long readTime = time.second;
            setMessageReadTime(id, readTime);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void setMessageReadTime(Collection<Long> msgIds, long time) {
        db.beginTransaction();
        for (long msgId : msgIds) {
            setMessageReadTime(msgId, time);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Updates read_time of one message matched by server id.
     */
    public void setMessageReadTime(long msgId, long readTime) {
        ContentValues values = new ContentValues();
        values.put(FIELD_MESSAGES_READ_TIME, readTime);
        String where = ChatDB.FIELD_MESSAGES_SRV_MSG_ID + "=?";
        String[] whereArgs = new String[]{Long.toString(msgId)};
        db.update(TABLE_MESSAGES, values, where, whereArgs);
    }

    /**
     * Uses one screen of messages plus 10 as the page size.
     */
    public Long loadData(Map<Long, ChatMessage> messagesMap, List<ChatMessage> messages, int chatId, Long fromId,
                         Set<Long> pendingList, Set<Long> timerList,
                         Map<Long, ChatMessage> unsentMessages) {
        return loadData(messagesMap, messages, chatId, fromId, pendingList, timerList, unsentMessages,
                ChatListAdapter.MESSAGES_PER_SCREEN+10);
    }


    /**
     * Loads one page of a chat into the caller's collections and returns the oldest server id
     * loaded, which the next call passes as fromId. Returns null without loading when fromId
     * reaches the bottom of the newest gap, meaning older messages must be fetched from the server
     * first. It also fills the pending, timer and unsent collections and attaches stored
     * attachments.
     */
    public Long loadData(Map<Long, ChatMessage> messagesMap, List<ChatMessage> messages, int chatId, Long fromId,
                         Set<Long> pendingList, Set<Long> timerList,
                         Map<Long, ChatMessage> unsentMessages, int limit) {
        String limitString = Integer.toString(limit);
        Long top = null;
        Long bottom = null;
        // Only the last gap is used, which in getSyncTable's order is the one with the highest
        // top, the gap nearest the newest messages.
        List<SyncBundle> syncList = getSyncTable(chatId, false);
        if (syncList.size() > 0) {
            SyncBundle bundle = syncList.get(syncList.size() - 1);
            bottom = bundle.getBottom();
            top = bundle.getTop();
            // The page below this id is missing locally, so the caller must fill the gap before
            // paging further.
            if (fromId != null && fromId.longValue() == bottom) {
                log.d("Missing part detected! ");
                return null;
            }
        }
        Cursor cursor;
        String uid= Long.toString(chatId);
        // First page: every message of the chat sorted ascending, skipping all but the last limit
        // rows. Example: 100 messages and limit 30 give offset 70 and rows 71 to 100. A negative
        // offset, when the chat has fewer rows than limit, is treated by SQLite as 0.
        if (fromId == null) {
            // last page of the chat
            String query =  "SELECT * FROM "+TABLE_MESSAGES+" WHERE "+ FIELD_MESSAGES_CONTACT+"=? "+
                    " ORDER BY " + FIELD_MESSAGES_SRV_MSG_ID+ ", "+FIELD_MESSAGES_ID+
                    " LIMIT ? OFFSET (SELECT COUNT(*) FROM "+TABLE_MESSAGES+" WHERE "+ FIELD_MESSAGES_CONTACT+"=?)-? ;";
            // Both placeholders of each pair are bound separately, which is why uid and
            // limitString appear twice.
            cursor = db.rawQuery(query, new String[]{uid , limitString, uid, limitString});
        } else {
            //get before
            String query =
                    "SELECT * FROM (SELECT * FROM (" +
                    "SELECT * FROM "+TABLE_MESSAGES+" WHERE "+ FIELD_MESSAGES_CONTACT+"=? AND "
                            + FIELD_MESSAGES_SRV_MSG_ID +" < ? "+
                            " ORDER BY " + FIELD_MESSAGES_SRV_MSG_ID+ ", "+FIELD_MESSAGES_ID+
                    ") LIMIT ? OFFSET (SELECT COUNT(*) FROM "+TABLE_MESSAGES+" WHERE "+ FIELD_MESSAGES_CONTACT+"=? AND "
                    + FIELD_MESSAGES_SRV_MSG_ID +" < ?)-?)"+
                    " ORDER BY " + FIELD_MESSAGES_SRV_MSG_ID+"  DESC, "+FIELD_MESSAGES_ID + " DESC ;";

            // Older page: the last limit rows below fromId, re-sorted descending so that adding
            // each at position 0 leaves the caller's list ascending.
            cursor = db.rawQuery(query, new String[]{uid,Long.toString(fromId),limitString, uid, Long.toString(fromId),limitString });
        }
        if (Application.DEBUG_DB && appSettings.logContacts()) {
            log.d("uid: %s Total msgs: %d", uid, cursor.getCount());
            DatabaseUtils.dumpCursor(cursor);
        }
        Long newFromId = null;
        long time = System.currentTimeMillis();
        Set<Long> toReloadAttachmentsList = new HashSet<>();
        if (cursor.moveToFirst()) {
            do {
                long msgId = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_MESSAGES_SRV_MSG_ID));
                String text = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_MESSAGES_TEXT));

                // On the first page only messages at or above the newest gap's bottom are kept. On
                // older pages only those above its top. Rows on the other side of the gap are left
                // for a later load.
                if ((fromId == null && (bottom == null || msgId >= bottom))
                        || (fromId != null && (top == null || msgId > top))
                ) {
                    // The first page is read ascending, so its first kept id is the oldest. The
                    // older page is read descending, so its last kept id is the oldest. Either way
                    // newFromId ends as the smallest id, ignoring Long.MAX_VALUE.
                    if(fromId == null) {
                        if (newFromId == null && msgId != Long.MAX_VALUE) {
                            newFromId = msgId;
                        }
                    }else if (msgId != Long.MAX_VALUE) {
                        newFromId = msgId;
                    }
                    ChatMessage message = new ChatMessage(cursor);

                    // Uploads in progress and outgoing texts without a server id are reported as
                    // unsent, keyed by local id.
                    if(message.getType()==MessageType.FILE_UPLOADING || ((message.getType() == MessageType.TEXT_OUT
                            || message.getType() == MessageType.QUOTE_TEXT_OUT) && message.getServerId() == null)){
                        unsentMessages.put(message.getId(), message);
                    }

                    // Own messages with a server id that are not yet read are tracked as pending;
                    // outgoing events are excluded.
                    if (message.fromMe() && message.getState() != MessageState.READ
                            && message.getServerId() != null && message.getType() != MessageType.EVENT_OUT) {
                        pendingList.add(message.getServerId());
                    }
                    // Collects the ids whose attachments are fetched after the loop.
                    if (message.hasAttachments() || message.getServerId()!=null) {
                        toReloadAttachmentsList.add(message.getServerId());
                    }
                    // Messages with a lifetime that have already been read are handed to the timer
                    // list.
                    if(message.getMsgLifetime()>0 && message.getMsgReadTime()>0){
                        timerList.add(message.getServerId());
                    }
                    // The older page arrives newest first, so prepending keeps the final list in
                    // ascending order.
                    if (fromId != null) {
                        messages.add(0, message);//append elem to the top
                    } else {
                        messages.add(message);//append elem to the end
                    }
                    messagesMap.put(message.getServerId(), message);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Attachment msg_id values are server ids, so each group maps back to its message through
        // messagesMap.
        Map<Long, List<Attachment>> res =   getAllAttachments(toReloadAttachmentsList);

        Iterator<Map.Entry<Long, List<Attachment>>> iterator = res.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Attachment>> pair = iterator.next();
            ChatMessage message = messagesMap.get(pair.getKey());
            message.setAttachments(pair.getValue());
        }
        return newFromId;
    }

    public void setMessageState(int contactId, MessageState state, Collection<Long> ids) {
        setMessageState(contactId, state, ids, true);
    }




    /**
     * Sets one state on many messages in a transaction and posts a refresh of the adapter and the
     * chat's last message. A DELIVERED update never overwrites a READ row or a READ in-memory
     * message, so a late delivery report cannot move a message backwards.
     */
    public void setMessageState(final int contactId, final MessageState state, final Collection<Long> ids, final boolean enableLog) {
        try {
            db.beginTransaction();
            List<String> args = new LinkedList<>();
            for (final long msgId : ids) {
                ContentValues values = new ContentValues();
                values.put(FIELD_MESSAGES_STATE, state.CODE);
                MessageState prevState = MessageState.DELIVERED;
                // Only DELIVERED takes this path; the extra condition leaves READ rows alone.
                if (state == prevState) {//read->delivered
                    String where = FIELD_MESSAGES_SRV_MSG_ID + "=? AND " + ChatDB.FIELD_MESSAGES_STATE + "!=?";
                    String[] whereArgs = new String[]{Long.toString(msgId),
                            Integer.toString(MessageState.READ.CODE)
                    };
                    int result = db.update(ChatDB.TABLE_MESSAGES, values, where, whereArgs);
                    if (result == 0) {
                        this.log.w("Server bug. Message %d has \"read\" state or missing in the DB", msgId);
                    }
                } else {
                    db.update(ChatDB.TABLE_MESSAGES, values,
                            FIELD_MESSAGES_SRV_MSG_ID + "=?",
                            new String[]{Long.toString(msgId)}
                    );
                }
            }
            // The ids collection is captured and read later on the handler's thread, so the caller
            // must not change it afterwards.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChatListAdapter adapter = getChatAdapter(contactId, false);
                    if (adapter != null) {
                        for (long msgId : ids) {
                            ChatMessage msg = adapter.getMessageByServerId(msgId, enableLog);
                            if (msg != null) {
                                // Same downgrade rule as the SQL above, applied to the objects in
                                // memory.
                                if (msg.getState() == MessageState.READ
                                        && state == MessageState.DELIVERED) {
                                    continue;
                                }
                                msg.setState(state);
                            } else if (enableLog) {
                                ChatDB.this.log.d("Msg %d not found! Can't update status", msgId);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    ContactListAdapter caListAdapter = ChatService.getContactListAdapter();
                    Chat item = caListAdapter.getChatById(contactId);
                    if (item != null) {
                        ChatMessage lastMessage = item.getLastMessage();
                        if (lastMessage != null) {
                            boolean exists = ids.contains(lastMessage.getServerId());
                            if (exists) {
                                if (lastMessage.getState() == MessageState.READ
                                        && state == MessageState.DELIVERED) {
                                    //invalid state
                                } else {
                                    lastMessage.setState(state);
                                    caListAdapter.notifyChatChanged(item.getChatId());
                                }
                            }
                        }
                    }
                }
            });
            db.setTransactionSuccessful();

        } catch (Throwable e) {
            log.d("Can't update status of the messages", e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Sets one message's state by server id. DELIVERED also stamps read_time with the current
     * time. With notify false it only writes the row. Otherwise it refreshes the message in its
     * chat adapter, looking up the contact when none is given, and refreshes the contact list.
     */
    public void setMessageState(final long msgId, final MessageState state, Integer contactId, boolean notify) {
        ContentValues values = new ContentValues();
        values.put(FIELD_MESSAGES_STATE, state.CODE);
        // The read_time stamp happens for every DELIVERED write, including the batch calls from
        // setMessageStates.
        if(state==MessageState.DELIVERED){
            values.put(FIELD_MESSAGES_READ_TIME, System.currentTimeMillis());
        }
        db.update(TABLE_MESSAGES, values,
                FIELD_MESSAGES_SRV_MSG_ID + "=?",
                new String[]{Long.toString(msgId)}
        );
        // Batch callers pass false and post a single refresh of their own.
        if (!notify) {
            return;
        }
        if (contactId == null) {
            contactId = getContactIdByMessageId(msgId);
        }
        if (contactId != null) {
            final ChatListAdapter adapter = getChatAdapter(contactId, false);
            if (adapter != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatMessage msg = adapter.getMessageByServerId(msgId);
                        if (msg != null) {
                            msg.setState(state);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                ChatService.getContactListAdapter().notifyDataSetChanged();
            }
        });
    }


    /**
     * Gives a locally stored message its server id, state and optionally the server time, matched
     * by local id. Returns the message's contact id, or -1 when the row is not found.
     */
    public long updateMessageId(long internalId, long messageId, Long msgTime, MessageState state) {
        ContentValues values = new ContentValues();
        if (msgTime != null) {
            values.put(FIELD_MESSAGES_TIME, msgTime);
        }
        values.put(FIELD_MESSAGES_SRV_MSG_ID, messageId);
        values.put(FIELD_MESSAGES_STATE, state.CODE);
        int result = db.update(TABLE_MESSAGES, values, FIELD_MESSAGES_ID + "=?", new String[]{Long.toString(internalId)});
        if (Application.DEBUG_DB && result != 1) {
            log.w("Message id (%d) was not updated", internalId);
        } else {
            if (Application.DEBUG_DB) {
                log.v("updateMessageId (internalId=%d msgId=%d) result [%d]", internalId, messageId, result);
            }
        }
        // The contact is read in a second query because update does not return any column values.
        Cursor cursor = db.query(TABLE_MESSAGES, new String[]{FIELD_MESSAGES_CONTACT},
                FIELD_MESSAGES_ID + "=?", new String[]{Long.toString(internalId)}, null, null, null);
        long contactId = -1;
        if (cursor.moveToFirst()) {
            do {
                contactId = cursor.getLong(cursor.getColumnIndex(FIELD_MESSAGES_CONTACT));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return contactId;
    }



    /**
     * Returns UNSENT messages grouped by contact id, each list in local id order, so messages can
     * be resent in the order they were written. A query failure gives what was collected so far.
     */
    public Map getAllUnsentMsgs() {
        Map<Integer, List<ChatMessage>> unsentMessages = new HashMap<>();
        try {
            Cursor cursor = db.query(TABLE_MESSAGES, null, FIELD_MESSAGES_STATE + "=?",
                    new String[]{Long.toString(MessageState.UNSENT.CODE)}, null, null, FIELD_MESSAGES_ID);
            if (cursor.moveToFirst()) {
                do {

                    ChatMessage message = new ChatMessage(cursor);
                    List<ChatMessage> messages = unsentMessages.get(message.getContactId());
                    if (messages == null) {
                        messages = new LinkedList<>();
                        unsentMessages.put(message.getContactId(), messages);
                    }
                    messages.add(message);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Throwable e) {
            log.e("Can't read unsent msgs", e);
        }
        return unsentMessages;
    }


    /**
     * Returns server ids of incoming messages in the chat that are not READ, covering text, file,
     * sticker, image, quote, event and voice types.
     */
    public Set<Long> getAllUnread(long contactId) {
        Set<Long> result = new HashSet<>();
        String incoming =
                msgTypeIn(MessageType.TEXT_IN, MessageType.FILE_IN, MessageType.STICKER_IN, MessageType.IMAGE_IN,
                        MessageType.QUOTE_IMAGE_IN, MessageType.QUOTE_TEXT_IN, MessageType.EVENT_IN,MessageType.VOICE_IN);

        String selection = FIELD_MESSAGES_CONTACT + "=? AND " +
                FIELD_MESSAGES_STATE + "!=? AND "+incoming;
        String[] selectionArgs = new String[]{Long.toString(contactId),

                Long.toString(MessageState.READ.CODE)};
        Cursor cursor = db.query(TABLE_MESSAGES, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                result.add(cursor.getLong(cursor.getColumnIndex(FIELD_MESSAGES_SRV_MSG_ID)));
            } while (cursor.moveToNext());
        }
        // Any id of -1 is dropped from the result.
        result.remove(-1L);
        cursor.close();
        return result;
    }


}
