/*
 * Holds one row of the messages table and converts it between the database and memory. The Cursor
 * constructor reads a stored row, and toContentValues writes one back. The other constructors
 * build messages that were sent, received or generated as events, and derive the MessageType from
 * direction, text shape, meta and any quoted message. That type then decides which optional data
 * is read or used: sticker info, image preview columns, the quote prefix and file info. Reactions
 * are kept at most one per user by applyReaction, and compareTo orders messages by server id with
 * a null id first.
 */
package dorreren.me.db;

import static dorreren.me.MessageType.*;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorreren.me.AppSettings;
import dorreren.me.ChatService;
import dorreren.me.Logger;
import dorreren.me.MessageType;
import dorreren.me.Utils;
import dorreren.me.files.FileInfo;
import dorreren.me.sticker.StickerInfo;

/*
 * Simple POJO class that represents a row in the messages database.
 */
public class ChatMessage implements Comparable<ChatMessage> {
	/**
	 * One logger shared by all instances; the JSON-parsing constructors and setMsgReadTime write
	 * to it.
	 */
	private static Logger log = Logger.getInstanse();
	private Long id;
	private String text;
	private MessageType type;
	private Long time;
	private MessageState state;
	/**
	 * Stays 0 unless the cursor column or an event constructor sets it.
	 */
	private Integer chatContactId = 0;// id of the another user
										// in chat ---> used for
										// mapping to chats db
	private Integer contactId;// id from contacts db
	/**
	 * Long.MAX_VALUE marks a locally created message with no server id yet. getServerId reports it
	 * as null, while compareTo and toContentValues use the raw value, so such a message sorts
	 * after every real server id.
	 */
	private Long serverId; // Server MID
	private long msgReadTime; // message read time
	private Integer loader;
	private boolean removed;
	private String filelocalPath;
	private boolean selected;
	private boolean stickerError;
	private int imgPreviewHeight;
	private int imgPreviewWidth;
	private String previewPath; // for images
	private StickerInfo stickerInfo;
	/**
	 * May be null; getAttachments(false) hands back this exact list, not a copy.
	 */
	private List<Attachment> attachments;
	private boolean hasAttachments;
	private int msgLifetime;
	/**
	 * Written to the meta column as a JSON string only when non-null.
	 */
	private JSONObject meta;
	private boolean isFileEncr;
	private String decrFilePath;
	private boolean tmpFlag;
	/**
	 * Serialised into the temporary file info column by toContentValues when non-null, and rebuilt
	 * from it by the Cursor constructor.
	 */
	public FileInfo tmpFileInfo;
	private boolean fileSentByMe;
	private boolean isEdited;
	private QuotedMessage quotedMessage;
	/**
	 * setReactions swaps a null argument for a fresh empty list.
	 */
	private List<MessageReaction> reactions = new ArrayList<>();

	/** Whether the message is an event rather than a regular message. */
	private boolean event;
	/**
	 * Both event constructors set this to true, and so does the Cursor constructor for rows
	 * flagged as events.
	 */
	private boolean isSignCorrect;
	public ChatMessage(long time, String text, int cnctId) {
		this(time, text, cnctId, null);
	}

	/**
	 * Builds a local upload placeholder: FILE_UPLOADING type, UNSENT state and the Long.MAX_VALUE
	 * server id sentinel until the server assigns a real id.
	 */
	public ChatMessage(long time, String text, int cnctId, JSONObject meta) {
		this.type = MessageType.FILE_UPLOADING;
		this.state = MessageState.UNSENT;
		this.text = text;
		this.contactId = cnctId;
		this.time = time;
		this.serverId = Long.MAX_VALUE;
		this.meta = meta;
	}
	
	public ChatMessage(Cursor cursor) {
		// These two reads sit in their own try blocks, so a failure leaves serverId null and
		// chatContactId 0 instead of aborting the whole row.
		try {
			this.serverId = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_SRV_MSG_ID));
		} catch (Exception e) {
		}
		try {
			this.chatContactId = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_CHAT_CONTACT));
		} catch (Exception e) {
		}
		String metaString = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_META));
		// A meta string that fails to parse is logged and meta stays null.
		if(metaString != null) {
			try {
				this.meta = new JSONObject(metaString);
			} catch (JSONException e) {
				log.e("Can't parse JSON", e);
			}
		}
		
		this.msgReadTime = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_READ_TIME));
		this.id = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_ID));
		this.time = cursor.getLong(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TIME));
		this.text = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TEXT));
		this.contactId = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_CONTACT));
		// Type and state come back from their stored integer codes, matching the CODE values
		// written by toContentValues.
		this.type = MessageType.getByCode(cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_MSG_TYPE)));
		this.state = MessageState.getByCode(cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_STATE)));
		this.filelocalPath = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_FILE_LOCAL_PATH));
		this.msgLifetime  = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TIMER));

		// Sticker info is not stored as a column; for sticker types it is rebuilt from the text
		// when the sticker pattern matches it, with groups 1 and 2 parsed as group and sticker id.
		if (type == MessageType.STICKER_OUT || type == MessageType.STICKER_IN) {
			Matcher m = Pattern.compile("") 
			        .matcher(text);
			if (m.matches()) {
			    int stickerGroup = Integer.parseInt(m.group(1));
			    int stickerId = Integer.parseInt(m.group(2));
			    stickerInfo = new StickerInfo(stickerGroup, stickerId);
			}
		}
		// Preview columns are read only for image, quote-image and uploading types; every other
		// type keeps a null path and zero sizes.
		if (type == IMAGE_IN || type == IMAGE_OUT || type == QUOTE_IMAGE_IN || type == QUOTE_IMAGE_OUT || type == FILE_UPLOADING) {
			previewPath = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_PATH));
			imgPreviewHeight = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_HEIGHT));
			imgPreviewWidth = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_WIDTH));
		}
		
		// Flag columns hold 1 for true; any other value, including 0, reads as false.
		this.hasAttachments = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_HAS_ATTACHMENTS)) == 1;
		
		this.isFileEncr = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_FILE_ENCR)) == 1;
		boolean event = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_EVENT)) == 1;
		this.event = event;
		// Events are always treated as correctly signed, so their signature column is ignored.
		if(event) {
			this.isSignCorrect=true;
		} else {
			this.isSignCorrect=cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_IS_SIGN_CORRECT))==1;
		}
		this.decrFilePath = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_DECR_FILE_PATH));
		this.fileSentByMe = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_FILE_SENT_BY_ME)) == 1;
		this.isEdited = cursor.getInt(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_EDITED)) == 1;
		this.quotedMessage = QuotedMessage.parse(cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_QUOTED_MESSAGE)));
		this.reactions = MessageReaction.fromJsonString(cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_REACTIONS)));
		
		// The temporary file info column is parsed only when not NULL; a parse failure is printed
		// and tmpFileInfo stays null.
		if (!cursor.isNull(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TMP_FILE_INFO))) {
			String fileInfo = cursor.getString(cursor.getColumnIndex(ChatDB.FIELD_MESSAGES_TMP_FILE_INFO));
			try {
				tmpFileInfo = new FileInfo(new JSONObject(fileInfo), "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	public ChatMessage(MessageState state, String text, long time, int cnctId, boolean isOut, Long serverId) {
		this(state, text, time, cnctId, isOut, serverId, null);
	}
	

	/**
	 * Resolves the message type in a fixed order: a voice type from meta or from file JSON wins,
	 * otherwise a fallback table picks by direction, then file vs non-file, then image or sticker.
	 * State is taken as given.
	 */
	public ChatMessage(MessageState state, String text, long time, int cnctId, boolean isOut, Long serverId, JSONObject meta) {
		this.time = time;
		this.text = text;
		this.meta = meta;
		this.contactId = cnctId;
		this.serverId = serverId;

		// Only file texts check the image extension and read the file encryption preference, which
		// defaults to true when unset.
		boolean isFile = text.startsWith("");
		boolean isImage = false;
		
		Matcher m = Pattern.compile("") 
				.matcher(text);
		if (m.matches()) {
			// A match whose groups do not parse as integers is ignored, leaving stickerInfo null.
			try {
				int stickerGroup = Integer.parseInt(m.group(1));
				int stickerId = Integer.parseInt(m.group(2));
				stickerInfo = new StickerInfo(stickerGroup, stickerId);
			} catch (Exception ex) {
			}	
		}

		if (isFile) {
			isImage = Utils.isImageFile(text);
			this.isFileEncr = AppSettings.getInstance().getSharedPreferences().getBoolean(ChatService.CFG_ENCR_FILES, true);
		}

		// With meta supplied, only type "voice" sets the type here and forces encryption; any
		// other meta type leaves type null for the fallback table.
		if (meta != null) {
			String type = meta.optString("type", "");
			
			switch (type) {
			case "voice":
				this.type = isOut ? VOICE_OUT : VOICE_IN;
				isFileEncr = true;
				break;
			}
			
		}else if (isFile) {
			// Without meta, a file text has its prefix stripped and the rest parsed as JSON. Only
			// the local parameter changes, so this.text keeps the original string. For a voice
			// file a new meta is built holding type, volume_peaks and duration.
			try {
				JSONObject json = new JSONObject();
				text = text.replace("", "");
				JSONObject e = new JSONObject(text);
				
				String type = e.optString("type", "");
				switch (type) {
				case "voice":
					this.type = isOut ? VOICE_OUT : VOICE_IN;
					json.put("type", type);
					json.put("volume_peaks",  e.optJSONArray("volume_peaks"));
					json.put("duration", e.optInt("duration"));
					this.meta = json;
					
					isFileEncr = true;
					break;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		// Fallback example: outgoing, not a file, sticker info present gives STICKER_OUT. A file
		// is checked before a sticker, so file text never becomes a sticker type.
		if (type == null) {
			if (isOut) { 
				if (isFile) { 
					if (isImage) {
						type = MessageType.IMAGE_OUT;
					} else {
						type = MessageType.FILE_OUT;
					}
				} else {
					if (stickerInfo != null) {
						type = MessageType.STICKER_OUT;
					} else {
						type = MessageType.TEXT_OUT;				
					}
				}
			} else {
				if (isFile) {
					if (isImage) {
						type = MessageType.IMAGE_IN;
					} else {
						type = MessageType.FILE_IN;
					}
				} else {
					if (stickerInfo != null) {
						type = STICKER_IN;
					} else {
						type = TEXT_IN;	
					}
				}
			}
		}
		
		this.state = state;

	}

	public ChatMessage(MessageState state, String text, long time, int cnctId, boolean isOut, Long serverId, JSONObject meta, QuotedMessage quotedMessage) {
		// The full type resolution runs first, then an image or text quote overrides the type. Any
		// other quoted message keeps the derived type.
		this(state, text, time, cnctId, isOut, serverId, meta);
		this.quotedMessage = quotedMessage;
		if (quotedMessage != null && quotedMessage.isImage()) {
			type = isOut ? QUOTE_IMAGE_OUT : QUOTE_IMAGE_IN;
		} else if (quotedMessage != null && quotedMessage.isText()) {
			type = isOut ? QUOTE_TEXT_OUT : QUOTE_TEXT_IN;
		}
	}

	public ChatMessage(String text, long time, long mid, int chatContactId, int contactId, boolean isMine) {
		// Server events count as correctly signed. Their state comes from the "status" field of
		// the JSON text, and falls back to READ when that field is absent or the text is not JSON.
		this.isSignCorrect=true;
		if (isMine) {
			this.type = MessageType.EVENT_OUT;
		} else {
			this.type = MessageType.EVENT_IN;
		}
		this.text = text;
		this.time = time;
		this.serverId = mid;
		try {
			JSONObject json = new JSONObject(text);
			String eventState = json.optString("status", null);
			if (eventState != null) {
				this.state = MessageState.getByString(eventState);
			} else {
				this.state = MessageState.READ;
			}
		} catch (JSONException e) {
			this.state = MessageState.READ;
			log.e("Can't parse JSON", e);
		}
		this.chatContactId = chatContactId;
		this.contactId = contactId;
	}

	public ChatMessage(boolean outgoing, int contactId, int chatContactId, String ev, long mid, Integer msgLifeTime, Collection<Integer> ids) {
		// Builds a local event stamped with the current time and DELIVERED state. Its text is a
		// JSON object with type, messages_lifetime and, when ids is non-null, participant_ids,
		// e.g. ids 3 and 5 give [3,5]. A null lifetime leaves that key out, because org.json
		// removes a key put with null. If building the JSON fails, text stays null.
		this.chatContactId = chatContactId;
		this.contactId = contactId;
		this.time = System.currentTimeMillis();
		this.serverId = mid;
		this.state = MessageState.DELIVERED;
        if (outgoing) {
            this.type = EVENT_OUT;
        } else {
            this.type = EVENT_IN;
        }
        JSONObject eventJson = new JSONObject();
        try {
			eventJson.put("type", ev);
			eventJson.put("messages_lifetime", msgLifeTime);

			if (ids != null) {
				JSONArray array = new JSONArray();
				for (int id : ids)
					array.put(id);
				eventJson.put("participant_ids", array);
			}
			this.text = eventJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean isEdited() {
		return isEdited;
	}

	public void setEdited(boolean isEdited) {
		this.isEdited = isEdited;
	}

	public boolean isStickerError() {
		return stickerError;
	}
	public void setStickerError(boolean stickerError) {
		this.stickerError = stickerError;
	}
	public int getImgPreviewHeight() {
		return imgPreviewHeight;
	}
	public void setImgPreviewHeight(int imgPreviewHeight) {
		this.imgPreviewHeight = imgPreviewHeight;
	}
	public boolean isFileSentByMe() {
		return fileSentByMe;
	}
	
	public void setFileSentByMe(boolean fileSentByMe) {
		this.fileSentByMe = fileSentByMe;
	}
	
	public int getImgPreviewWidth() {
		return imgPreviewWidth;
	}

	public void setImgPreviewWidth(int imgPreviewWidth) {
		this.imgPreviewWidth = imgPreviewWidth;
	}

	public String getPreviewPath() {
		return previewPath;
	}

	public void setPreviewPath(String previewPath) {
		this.previewPath = previewPath;
	}

	public StickerInfo getStickerInfo() {
		return stickerInfo;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSignCorrect() {
		return isSignCorrect;
	}

	public void setSignCorrect(boolean isSignCorrect) {
		this.isSignCorrect = isSignCorrect;
	}

	public int getMsgLifetime() {
		return msgLifetime;
	}

	public void setMsgLifetime(int msgLifetime) {
		this.msgLifetime = msgLifetime;
	}

	public String getFilelocalPath() {
		return filelocalPath;
	}

	public void setFilelocalPath(String filelocalPath) {
		this.filelocalPath = filelocalPath;
	}

	public Integer getLoader() {
		return loader;
	}

	public void setLoaderId(Integer loader) {
		this.loader = loader;
	}

	public Integer getChatContactId() {
		return chatContactId;
	}

	public void setChatContactId(Integer chatContactId) {
		this.chatContactId = chatContactId;
	}
	
	public boolean fromMe() {
		// Outgoing types plus FILE_UPLOADING count as mine; incoming types and a null type give
		// false.
		return type == FILE_OUT || type == TEXT_OUT || type == STICKER_OUT || type == IMAGE_OUT || type == EVENT_OUT || type == VOICE_OUT || type == VIDEO_OUT_ENCR || type == FILE_UPLOADING || type == QUOTE_IMAGE_OUT || type == QUOTE_TEXT_OUT;
	}

	@Override
	public String toString() {
		return toString(false);
	}
	
	/**
	 * hideText swaps the message body for a placeholder so the result can be logged; every other
	 * field is printed as is.
	 */
	public String toString(boolean hideText) {
		StringBuilder sb = new StringBuilder();
		sb.append("ChatMessage{");
		sb.append("id=");
		sb.append(id);
		sb.append(", serverId=");
		sb.append(serverId);
		sb.append(", text='");
		sb.append(hideText ? "<HIDDEN>" : text);
		sb.append('\'');
		sb.append(", type=");
		sb.append(type);
		sb.append(", time=");
		sb.append(time);
		sb.append(", state=");
		sb.append(state);
		sb.append(", chatContactId=");
		sb.append(chatContactId);
		sb.append(", contactId=");
		sb.append(contactId);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Builds the row for insert or update. Columns for preview, meta, temporary file info, quote
	 * and reactions are put only when those values exist, so an update leaves their stored values
	 * untouched.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(ChatDB.FIELD_MESSAGES_READ_TIME, msgReadTime);
		values.put(ChatDB.FIELD_MESSAGES_IS_SIGN_CORRECT, isSignCorrect ? 1 : 0);
		values.put(ChatDB.FIELD_MESSAGES_TIME, time);
		values.put(ChatDB.FIELD_MESSAGES_TEXT, text);
		values.put(ChatDB.FIELD_MESSAGES_CONTACT, contactId);
		values.put(ChatDB.FIELD_MESSAGES_ID, id);
		// A null server id always stores UNSENT whatever the state field holds; the Long.MAX_VALUE
		// sentinel is non-null, so its real state is stored.
		if(serverId == null) {
			values.put(ChatDB.FIELD_MESSAGES_STATE, MessageState.UNSENT.CODE);			
		} else {
			values.put(ChatDB.FIELD_MESSAGES_STATE, state.CODE);
		}
		values.put(ChatDB.FIELD_MESSAGES_SRV_MSG_ID, serverId);
		// type must be set before this call, since its CODE is read directly.
		values.put(ChatDB.FIELD_MESSAGES_MSG_TYPE, type.CODE);
		values.put(ChatDB.FIELD_MESSAGES_CHAT_CONTACT, chatContactId);
		values.put(ChatDB.FIELD_MESSAGES_FILE_LOCAL_PATH, filelocalPath);
		values.put(ChatDB.FIELD_MESSAGES_TIMER, msgLifetime);
		if(previewPath != null) {
			values.put(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_HEIGHT, imgPreviewHeight);
			values.put(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_WIDTH, imgPreviewWidth);
			values.put(ChatDB.FIELD_MESSAGES_IMG_PREVIEW_PATH, previewPath);
		}
		if (meta != null) {
			values.put(ChatDB.FIELD_MESSAGES_META, meta.toString());
		}
		values.put(ChatDB.FIELD_MESSAGES_HAS_ATTACHMENTS, hasAttachments ? 1 : 0);
		values.put(ChatDB.FIELD_MESSAGES_FILE_ENCR, isFileEncr ? 1 : 0);
		values.put(ChatDB.FIELD_MESSAGES_DECR_FILE_PATH, decrFilePath);
		values.put(ChatDB.FIELD_MESSAGES_FILE_SENT_BY_ME, fileSentByMe ? 1 : 0);
		values.put(ChatDB.FIELD_MESSAGES_EDITED, isEdited ? 1 : 0);
		if (tmpFileInfo != null) {
			values.put(ChatDB.FIELD_MESSAGES_TMP_FILE_INFO, tmpFileInfo.toJsonString(null));
		}
		if (quotedMessage != null) {
			values.put(ChatDB.FIELD_MESSAGES_QUOTED_MESSAGE, quotedMessage.toJsonString());
		}
		if (!reactions.isEmpty()) {
			values.put(ChatDB.FIELD_MESSAGES_REACTIONS, MessageReaction.toJsonString(reactions));
		}
		return values;
	}

	public String getDecrFilePath() {
		return decrFilePath;
	}

	public void setDecrFilePath(String decrFilePath) {
		this.decrFilePath = decrFilePath;
	}

	public boolean isFileEncr() {
		return isFileEncr;
	}

	public void setFileEncr(boolean isFileEncr) {
		this.isFileEncr = isFileEncr;
	}

	public boolean isEvent() {
		return event;
	}

	public void setEvent(boolean event) {
		this.event = event;
	}

	public Integer getContactId() {
		return contactId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getServerId() {
		// Hides the Long.MAX_VALUE sentinel set by the upload constructor, so callers see null
		// until a real id is set.
		if (this.serverId != null && this.serverId == Long.MAX_VALUE) {
			return null;
		}
		return serverId;
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Staging slot for an edit: setNewText(String) stores it and setNewText() copies it into text.
	 * Calling the second without the first sets text to null.
	 */
	private String newText;

	public void setNewText() {
		this.text = newText;
	}

	public void setNewText(String newText) {
		this.newText = newText;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public MessageState getState() {
		return state;
	}

	public void setState(MessageState state) {
		this.state = state;
	}

	@Override
	public int compareTo(ChatMessage another) {
		// Two null ids, or equal ids, compare as 0. A null id sorts before any non-null one, and
		// otherwise ids compare numerically, e.g. 5 against 7 gives -1.
		if (another.serverId == null ? serverId == null : another.serverId.equals(serverId)) {
			return 0; 
		}
		if ((another.serverId == null) && (serverId != null)) {
			return 1;
		}
		if ((another.serverId != null) && (serverId == null)) {
			return -1;
		}
		if (another.serverId < serverId) {
			return 1;
		} else {
			return -1;
		}
	}
	
	public long getMsgReadTime() {
		return msgReadTime;
	}

	public void setMsgReadTime(long msgReadTime) {
		this.msgReadTime = msgReadTime;
		// Null ids are logged as -1.
		log.d("Message (%d : %d) read", this.id == null ? -1L : this.id, this.serverId == null ? -1L : this.serverId);
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	public boolean hasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	
	public List<Attachment> getUnloadedAttachments() {
		// Returns a new list holding only the NOT_STARTED attachments; attachments must be set
		// before calling.
		List<Attachment> list = new LinkedList<Attachment>();
		for (Attachment a: attachments) {
			if (a.getState() == AttachmentState.NOT_STARTED) {
				list.add(a);
			}
		}
		return list;
	}
	
	public List<Attachment> getAttachments(boolean getOnlyImages) {
		// The image filter returns a new list of loaded images only. Otherwise the stored list
		// itself comes back, possibly null, and changes to it affect this message.
		if (getOnlyImages && attachments != null) {
			List<Attachment> list = new LinkedList<Attachment>();
			for (Attachment a: attachments) {
				if (a.getType() == AttachmentType.IMAGE && a.getState() == AttachmentState.LOADED) {
					list.add(a);
				}
			}
			return list;
		}
		return attachments;
	}
	
	public List<Attachment> getAttachments() {
		return getAttachments(false);
	}

	public JSONObject getMeta() {
		return meta;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public boolean isTmpFlag() {
		return tmpFlag;
	}

	public void setTmpFlag(boolean tmpFlag) {
		this.tmpFlag = tmpFlag;
	}

	public QuotedMessage getQuotedMessage() {
		return quotedMessage;
	}

	public void setQuotedMessage(QuotedMessage quotedMessage) {
		this.quotedMessage = quotedMessage;
	}

	/** The plain type a quote message becomes when its quote is dropped. */
	public static MessageType typeWithoutQuote(boolean fromMe, String text) {
		// Sticker-shaped text gives a sticker type and anything else a text type; file, image and
		// voice types are never returned.
		if (parseStickerInfo(text) != null) {
			return fromMe ? STICKER_OUT : STICKER_IN;
		}
		return fromMe ? TEXT_OUT : TEXT_IN;
	}

	private static StickerInfo parseStickerInfo(String text) {
		// Shared by typeWithoutQuote and refreshStickerInfo; no match, or groups that fail to
		// parse, give null.
		Matcher m = Pattern.compile("") 
				.matcher(text);
		if (m.matches()) {
			try {
				return new StickerInfo(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
			} catch (Exception ex) {
			}
		}
		return null;
	}

	public void refreshStickerInfo() {
		// Call after text changes, so the cached sticker info matches the new text.
		stickerInfo = parseStickerInfo(text);
	}

	/** The leading ">" lines and the blank line after them that a quote message starts with. */
	public String getQuotePrefix() {
		// Example: a quote message with text "> a\n> b\n\nhi" takes the loop to index 8 after both
		// ">" lines, then past the blank line to 9, giving the prefix "> a\n> b\n\n". A last ">"
		// line without a newline makes the whole text the prefix. Non-quote messages and a null
		// type or text give "".
		if (text == null || type == null || !type.isQuote()) {
			return "";
		}
		int end = 0;
		while (text.startsWith(">", end)) {
			int nl = text.indexOf('\n', end);
			end = nl == -1 ? text.length() : nl + 1;
		}
		if (end > 0 && text.startsWith("\n", end)) {
			end++;
		}
		return text.substring(0, end);
	}

	public String getVisibleText() {
		// The body after the quote prefix; the full text for non-quote messages, and null when
		// text is null.
		return text == null ? null : text.substring(getQuotePrefix().length());
	}

	/** An image quote shows the quoted picture; other messages carry their file info as text. */
	public String getFileInfoJson() {
		// For other types text must be non-null, since the prefix is stripped from it directly.
		if (type != null && type.isQuoteImage() && quotedMessage != null) {
			return quotedMessage.FILE_INFO_JSON;
		}
		return text.replace("", "");
	}

	public List<MessageReaction> getReactions() {
		return reactions;
	}

	public void setReactions(List<MessageReaction> reactions) {
		this.reactions = reactions == null ? new ArrayList<>() : reactions;
	}

	public boolean hasReactions() {
		return !reactions.isEmpty();
	}

	/** One reaction per user: a new emoji replaces the user's old one, a null emoji removes it. */
	public void applyReaction(int userId, String emoji, long time) {
		// Every earlier reaction of this user is removed first, so duplicates collapse to one. An
		// empty emoji acts like null and only removes, e.g. user 7 reacting twice leaves one entry
		// and reacting with null leaves none.
		for (Iterator<MessageReaction> i = reactions.iterator(); i.hasNext(); ) {
			if (i.next().getUserId() == userId) {
				i.remove();
			}
		}
		if (emoji != null && !emoji.isEmpty()) {
			reactions.add(new MessageReaction(userId, emoji, time));
		}
	}

	public String getMyReactionEmoji(int userId) {
		// Returns the first emoji found for the user, or null if the user has not reacted.
		for (MessageReaction r : reactions) {
			if (r.getUserId() == userId) {
				return r.getEmoji();
			}
		}
		return null;
	}

	public void applyEdit(ChatMessage edited) {
		// Copies only content fields, including the edited flag as the edited message holds it.
		// Ids, time, state, meta, attachments, reactions and preview data stay as they were.
		this.text = edited.text;
		this.type = edited.type;
		this.quotedMessage = edited.quotedMessage;
		this.isEdited = edited.isEdited;
		this.stickerInfo = edited.stickerInfo;
	}
	

}
